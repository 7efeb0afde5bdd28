/*
 * Read-only record of a shop, with id, name, address, phone and distance all held as strings.
 */
package com.rentaren.po;

public class BuyShopPo {
	String shopId = "";
	String name, addr, tel, distance;

	public BuyShopPo(String shopId, String name, String addr, String tel,
			String distance) {
		this.shopId = shopId;
		this.name = name;
		this.addr = addr;
		this.tel = tel;
		this.distance = distance;
	}

	/**
	 * For a non-null id this equals getShopId; if shopId was passed as null, the concatenation
	 * returns the text "null" instead.
	 */
	public String getStrId() {
		return shopId + "";
	}

	public String getShopId() {
		return shopId;
	}

	public String getName() {
		return name;
	}

	public String getAddr() {
		return addr;
	}

	public String getTel() {
		return tel;
	}

	public String getDistance() {
		return distance;
	}

}
