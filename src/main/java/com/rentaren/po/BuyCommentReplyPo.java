/*
 * Extends the purchase comment with its replies, passing the shared fields to the parent
 * constructor and storing the given list reference directly.
 */
package com.rentaren.po;

import java.util.List;

public class BuyCommentReplyPo extends BuyCommentPo {
	List<BuyReplyPo> listReply;

	public BuyCommentReplyPo(int commentId, int recordId, String name,
			String pic, String content, String date, int replyCount,
			List<BuyReplyPo> listReply) {
		super(commentId, recordId, name, pic, content, date, replyCount);
		this.listReply = listReply;
	}

	public List<BuyReplyPo> getListReply() {
		return listReply;
	}

	public void setListReply(List<BuyReplyPo> listReply) {
		this.listReply = listReply;
	}

}
