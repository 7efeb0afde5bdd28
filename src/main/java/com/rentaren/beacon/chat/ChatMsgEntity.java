package com.rentaren.beacon.chat;

/**
 * One message of the ranking chat. msgType is true for a message from someone else, false for
 * one's own; state is 0 sent, 1 sending, -1 failed.
 */
public class ChatMsgEntity {
	private int id;
	/**
	 * Strings default to "" so a message from the no-argument constructor gives no null from its
	 * getters. Only a setter given null changes that.
	 */
	private String commentId = "";
	private String name = "";
	private String toName = "";
	private String date = "";
	private String message = "";
	private boolean msgType;
	private String headUrl = "";
	/**
	 * With the no-argument constructor, id is 0, msgType false (own message) and state 0 (sent).
	 */
	private int state;

	public ChatMsgEntity() {
	}

	/** id is the sender's user id, toName "" unless the message replies to someone. */
	public ChatMsgEntity(int id, String commentId, String name, String toName, String date, String message,
			boolean msgType, String headUrl, int state) {
		// The arguments are stored as given, so null strings passed here are kept.
		this.id = id;
		this.commentId = commentId;
		this.name = name;
		this.toName = toName;
		this.date = date;
		this.message = message;
		this.msgType = msgType;
		this.headUrl = headUrl;
		this.state = state;
	}

	/**
	 * id and commentId have no setters and are fixed at construction.
	 */
	public int getId() {
		return id;
	}

	public String getCommentId() {
		return commentId;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getToName() {
		return toName;
	}

	public void setToName(String toName) {
		this.toName = toName;
	}

	public String getDate() {
		return date;
	}

	public void setDate(String date) {
		this.date = date;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public boolean getMsgType() {
		return msgType;
	}

	public void setMsgType(boolean msgType) {
		this.msgType = msgType;
	}

	public String getHeadUrl() {
		return headUrl;
	}

	public void setHeadUrl(String headUrl) {
		this.headUrl = headUrl;
	}

	public int getState() {
		return state;
	}

	public void setState(int state) {
		this.state = state;
	}
}
