// Stand-in for the Baidu location SDK's LocationClientOption: keeps the settings it is given.
package com.baidu.location;

public class LocationClientOption {
	private boolean openGps;
	private String coorType = "bd09ll";
	private int scanSpan;

	public void setOpenGps(boolean openGps) {
		this.openGps = openGps;
	}

	/**
	 * Kept only; reported positions are never converted to this coordinate type.
	 */
	public void setCoorType(String coorType) {
		this.coorType = coorType;
	}

	public void setScanSpan(int scanSpan) {
		this.scanSpan = scanSpan;
	}

	public int getScanSpan() {
		return scanSpan;
	}
}
