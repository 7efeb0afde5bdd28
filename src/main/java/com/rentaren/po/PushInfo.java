/*
 * Carries one pushed or collected message as a flat record whose fields are set once by the
 * constructor and read through getters. Implementing Serializable lets the whole record be written
 * out or passed as one object, provided every field stays serializable, as the strings and ints
 * here are.
 */
package com.rentaren.po;

import java.io.Serializable;

/**
 * One pushed or collected message: type 0 commodity, 3 QR code, 4 clock-in, 5 article, 9 lottery.
 */
public class PushInfo implements Serializable {
	/**
	 * A fixed serial version keeps serialized copies readable while the fields stay compatible;
	 * change it when a change to the fields breaks that.
	 */
	private static final long serialVersionUID = 1L;
	private int messageId;
	/**
	 * Prices are held as text, so no rounding or number formatting happens here.
	 */
	private String currentPrice = "";
	private String pic = "";
	private int commodityId;
	private int type;
	private String commodityName = "";
	/**
	 * The same spelling is used in the getter, so callers must use getOraginalPrice.
	 */
	private String oraginalPrice = "";
	private int amount;
	private String sendDate = "";
	private int isInRange;
	private String title = "";
	private String summary = "";
	private String publishedTime = "";

	public PushInfo(int messageId, String currentPrice, String pic, int commodityId, int type,
			String commodityName, String oraginalPrice, int amount, String sendDate, int isInRange, String title,
			String summary, String publishedTime) {
		this.messageId = messageId;
		this.currentPrice = currentPrice;
		this.pic = pic;
		this.commodityId = commodityId;
		this.type = type;
		this.commodityName = commodityName;
		this.oraginalPrice = oraginalPrice;
		this.amount = amount;
		this.sendDate = sendDate;
		this.isInRange = isInRange;
		this.title = title;
		this.summary = summary;
		this.publishedTime = publishedTime;
	}

	public int getMessageId() {
		return messageId;
	}

	public String getCurrentPrice() {
		return currentPrice;
	}

	public String getPic() {
		return pic;
	}

	public int getCommodityId() {
		return commodityId;
	}

	public int getType() {
		return type;
	}

	public String getCommodityName() {
		return commodityName;
	}

	public String getOraginalPrice() {
		return oraginalPrice;
	}

	public String getSendDate() {
		return sendDate;
	}

	public int getIsInRange() {
		return isInRange;
	}

	public String getTitle() {
		return title;
	}

	public String getSummary() {
		return summary;
	}

	public String getPublishedTime() {
		return publishedTime;
	}
}
