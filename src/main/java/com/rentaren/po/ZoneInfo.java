package com.rentaren.po;

/**
 * One shopping zone of the city; parentId is the city id, or the zone it lies in.
 */
public class ZoneInfo {
	private String zoneName = "";
	private int zoneId;
	private int parentId;
	private String zoneType = "";

	/**
	 * The arguments are stored as given. zoneType has no getter, and parentId is not checked
	 * against any city or zone.
	 */
	public ZoneInfo(String zoneName, int zoneId, int parentId, String zoneType) {
		this.zoneName = zoneName;
		this.zoneId = zoneId;
		this.parentId = parentId;
		this.zoneType = zoneType;
	}

	public int getZoneId() {
		return zoneId;
	}

	public String getZoneName() {
		return zoneName;
	}

	public int getParentId() {
		return parentId;
	}
}
