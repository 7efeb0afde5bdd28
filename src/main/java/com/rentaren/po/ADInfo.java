/*
 * Holds one advertisement entry as plain mutable data. The constructor fills all eight fields, and
 * each field then has a getter and setter with no checks or conversion. Shop and commodity
 * identifiers are strings, while the city, sub, image-type and page-type values are ints.
 */
package com.rentaren.po;

public class ADInfo {
	/**
	 * These empty-string defaults are always overwritten by the only constructor, so a null
	 * argument is stored as null.
	 */
	String pic = "";
	String picTitle = "";
	String commodityId = "";
	String shopId = "";
	int cityId;
	int subId;
	int imgType;
	int pageType;

	/**
	 * Parameter order differs from field order (cityId, shopId, commodityId, subId, ...), so
	 * arguments must be matched by position with care.
	 */
	public ADInfo(int cityId,String shopId, String commodityId, int subId,String pic ,String picTitle, int imgType,int pageType) {
		this.cityId = cityId;
		this.subId = subId;
		this.picTitle = picTitle;
		this.imgType = imgType;
		this.pageType = pageType;
		this.pic = pic;
		this.commodityId = commodityId;
		this.shopId = shopId;
	}

	public String getPic() {
		return pic;
	}

	public void setPic(String pic) {
		this.pic = pic;
	}

	public String getCommodityId() {
		return commodityId;
	}

	public void setCommodityId(String commodityId) {
		this.commodityId = commodityId;
	}

	public int getCityId() {
		return cityId;
	}

	public void setCityId(int cityId) {
		this.cityId = cityId;
	}

	public int getImgType() {
		return imgType;
	}

	public void setImgType(int type) {
		this.imgType = type;
	}

	public int getSubId() {
		return subId;
	}

	public void setSubId(int subId) {
		this.subId = subId;
	}

	public int getPageType() {
		return pageType;
	}

	public void setPageType(int pageType) {
		this.pageType = pageType;
	}

	public String getPicTitle() {
		return picTitle;
	}

	public void setPicTitle(String picTitle) {
		this.picTitle = picTitle;
	}

	public String getShopId() {
		return shopId;
	}

	public void setShopId(String shopId) {
		this.shopId = shopId;
	}
}
