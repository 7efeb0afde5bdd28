/*
 * Read-only record of one reply in a purchase comment thread. It holds the comment and record ids,
 * the replier's name, the date and content, and the target's record id, user id and name.
 */
package com.rentaren.po;

public class BuyReplyPo {
	int commentId = 0;
	int recordId = 0;
	int targetUserId = 0;
	int targetRecordId = 0;

	String  name, date, content, targetName;

	public BuyReplyPo(int commentId, int recordId, String name, String date,
			String content, int targetRecordId, int targetUserId,
			String targetName) {
		this.commentId = commentId;
		this.recordId = recordId;
		this.name = name;
		this.date = date;
		this.content = content;
		this.date = date;
		this.targetUserId = targetUserId;
		this.targetRecordId = targetRecordId;
		this.targetName = targetName;
	}

	/**
	 * Converts the comment id to text by concatenation, so commentId 7 yields "7", the same form
	 * BuyCommentPo.getStrId produces.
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

	public String getTargetName() {
		return targetName;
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

	public int getTargetRecordId() {
		return targetRecordId;
	}

	public int getTargetUserId() {
		return targetUserId;
	}
}
