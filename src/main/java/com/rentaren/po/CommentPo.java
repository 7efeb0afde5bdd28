/*
 * Read-only record of a comment sent to a shop: shop name, send date, content, the shop id as a
 * string and an int comment id, all fixed at construction.
 */
package com.rentaren.po;

public class CommentPo {
	private String shopName;
	private String sendDate;
	private String content;
	private String shopId;
	private int commentId;

	public CommentPo(String shopName, String sendDate, String content,
			String shopId, int commentId) {
		this.shopName = shopName;
		this.sendDate = sendDate;
		this.content = content;
		this.shopId = shopId;
		this.commentId = commentId;
	}

	public String getShopName() {
		return shopName;
	}

	public String getSendDate() {
		return sendDate;
	}

	public String getContent() {
		return content;
	}

	public String getShopId() {
		return shopId;
	}

	public int getCommentId() {
		return commentId;
	}
}
