/*
 * Holds one door's id, name, open flag, address and coordinates, all set once by the constructor;
 * only the name and address can be read back.
 */
package com.rentaren.po;

/**
 * One door the user may open.
 */
public class AccessControlPo {
	private int id;
	private String name = "";
	private boolean open;
	private String address = "";
	/**
	 * Coordinates are kept as text, not numbers.
	 */
	private String longitude = "";
	private String latitude = "";

	public AccessControlPo(int id, String name, boolean open, String address, String longitude, String latitude) {
		this.id = id;
		this.name = name;
		this.open = open;
		this.address = address;
		this.longitude = longitude;
		this.latitude = latitude;
	}

	public String getName() {
		return name;
	}

	public String getAddress() {
		return address;
	}
}
