/*
 * Holds one treasure entry: image path, title, validity text and an int state, each readable and
 * writable.
 */
package com.rentaren.po;

public class TreasureInfo {
	/**
	 * These empty-string and zero defaults are overwritten by the only constructor, so a null
	 * argument ends up stored as null.
	 */
	private String imgPath = "";
	private String titleName = "";
	private String validity = "";
	private int state = 0;

	public TreasureInfo(String imgPath, String titleName, String validity,
			int state) {
		this.imgPath = imgPath;
		this.titleName = titleName;
		this.validity = validity;
		this.state = state;
	}

	public String getImgPath() {
		return imgPath;
	}

	public void setImgPath(String imgPath) {
		this.imgPath = imgPath;
	}

	public String getTitleName() {
		return titleName;
	}

	public void setTitleName(String titleName) {
		this.titleName = titleName;
	}

	public String getValidity() {
		return validity;
	}

	public void setValidity(String validity) {
		this.validity = validity;
	}

	public int getState() {
		return state;
	}

	public void setState(int state) {
		this.state = state;
	}
}
