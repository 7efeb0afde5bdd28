/*
 * Read-only record of one purchasable item, with price, old price, address, buy type and distance
 * all kept as strings. Two int flags are turned into booleans by their accessors, using different
 * rules.
 */
package com.rentaren.po;

public class BuyItemPo {
	String pic = "";
	String commodityId = "";
	String shopId, name, price, oldPrice, addr, buyType, distance;
	int soldCount, isMoreCommodity, isCompareable;

	public BuyItemPo(String shopId, String commodityId, String name,
			String pic, String price, String oldPrice, String addr,
			String buyType, String distance, int soldCount, int isMoreCommodity,
			int isCompareable) {
		this.shopId = shopId;
		this.commodityId = commodityId;
		this.name = name;
		this.pic = pic;
		this.price = price;
		this.oldPrice = oldPrice;
		this.addr = addr;
		this.buyType = buyType;
		this.distance = distance;
		this.soldCount = soldCount;
		this.isMoreCommodity = isMoreCommodity;
		this.isCompareable = isCompareable;
	}

	public String getShopId() {
		return shopId;
	}

	public String getPic() {
		return pic;
	}

	public String getCommodityId() {
		return commodityId;
	}

	public String getPrice() {
		return price;
	}

	public String getName() {
		return name;
	}

	public String getOldPrice() {
		return oldPrice;
	}

	public String getAddr() {
		return addr;
	}

	public String getBuyType() {
		return buyType;
	}

	public String getDistance() {
		return distance;
	}

	public int getSoldCount() {
		return soldCount;
	}
	/**
	 * Any non-zero value counts as true, so 1, 2 and -1 all report more commodities.
	 */
	public boolean isMoreCommodity(){
		return isMoreCommodity != 0;
	}
	/**
	 * Unlike isMoreCommodity, only exactly 1 counts as true; for example, a stored 2 returns
	 * false.
	 */
	public boolean isCompareable(){
		return isCompareable == 1;
	}

}
