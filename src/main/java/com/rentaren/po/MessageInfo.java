/*
 * Read-only record of one message's id, title, time and type, set by the constructor.
 */
package com.rentaren.po;

/**
 * One message in the message list.
 */
public class MessageInfo {
	private int msgId;
	private String msgTitle = "";
	private String msgTime = "";
	/**
	 * The type is an integer code passed through unchanged; no values are defined here.
	 */
	private int msgType;

	public MessageInfo(int msgId, String msgTitle, String msgTime, int msgType) {
		this.msgId = msgId;
		this.msgTitle = msgTitle;
		this.msgTime = msgTime;
		this.msgType = msgType;
	}

	public int getMsgId() {
		return msgId;
	}

	public int getMsgType() {
		return msgType;
	}

	public String getMsgTime() {
		return msgTime;
	}

	public String getMsgTitle() {
		return msgTitle;
	}
}
