/*
 * Read-only record of a group-buy offer: name, picture, price and link as strings plus an int sold
 * count, all set once by the constructor.
 */
package com.rentaren.po;

public class BuyGroupPo {
	String pic = ""; 
	String name, price, url; 
	int soldCount;

	public BuyGroupPo(String name, String pic, String price, String url,
			int soldCount) {
		this.name = name;
		this.pic = pic;
		this.price = price;
		this.url = url;
		this.soldCount = soldCount;
	}

	public String getPic() {
		return pic;
	}

	public String getPrice() {
		return price;
	}

	public String getName() {
		return name;
	}

	public String getUrl() {
		return url;
	}

	public int getSoldCount() {
		return soldCount;
	}

}
