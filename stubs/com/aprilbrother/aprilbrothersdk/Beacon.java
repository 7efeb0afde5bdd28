// Stand-in for the AprilBrother beacon SDK's Beacon: one beacon seen in a scan.
package com.aprilbrother.aprilbrothersdk;

public class Beacon {
	private final String proximityUUID;
	private final int major;
	private final int minor;
	private final double distance;
	private final String macAddress;

	public Beacon(String proximityUUID, int major, int minor, double distance, String macAddress) {
		this.proximityUUID = proximityUUID;
		this.major = major;
		this.minor = minor;
		this.distance = distance;
		this.macAddress = macAddress;
	}

	public String getProximityUUID() {
		return proximityUUID;
	}

	public int getMajor() {
		return major;
	}

	public int getMinor() {
		return minor;
	}

	public double getDistance() {
		return distance;
	}

	public String getMacAddress() {
		return macAddress;
	}

	@Override
	public String toString() {
		return "Beacon[" + proximityUUID + "," + major + "," + minor + ", distance=" + distance
				+ ", mac=" + macAddress + "]";
	}
}
