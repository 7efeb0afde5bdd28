/*
 * Holds one comment on a purchase record: comment and record ids, author name, picture, content,
 * date and reply count. Only replyCount can be changed after construction; every other field is
 * read-only.
 */
package com.rentaren.po;

public class BuyCommentPo {
	String pic = "";
	int commentId = 0;
	int recordId = 0;
	int replyCount = 0;
	String name;
	String content, date;

	public BuyCommentPo(int commentId, int recordId, String name, String pic,
			String content, String date, int replyCount) {
		this.commentId = commentId;
		this.recordId = recordId;
		this.name = name;
		this.pic = pic;
		this.content = content;
		this.date = date;
		this.replyCount = replyCount;
	}

	public String getPic() {
		return pic;
	}

	/**
	 * Converts the comment id to decimal text by concatenation, e.g. commentId 42 gives "42".
	 */
	public String getStrId() {
		return commentId + "";
	}

	public int getCommentId() {
		return commentId;
	}

	public int getRecordId() {
		return recordId;
	}
	
	public String getName() {
		return name;
	}

	public String getContent() {
		return content;
	}

	public String getDate() {
		return date;
	}

	public int getReplyCount() {
		return replyCount;
	}

	public void setReplyCount(int replyCount) {
		this.replyCount = replyCount;
	}

}
