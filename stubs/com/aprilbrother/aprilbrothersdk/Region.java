// Stand-in for the AprilBrother beacon SDK's Region: an identifier and optional uuid/major/minor
// filters (null matches any).
package com.aprilbrother.aprilbrothersdk;

public class Region {
	private final String identifier;
	private final String proximityUUID;
	private final Integer major;
	private final Integer minor;

	public Region(String identifier, String proximityUUID, Integer major, Integer minor) {
		this.identifier = identifier;
		this.proximityUUID = proximityUUID;
		this.major = major;
		this.minor = minor;
	}

	boolean matches(Beacon beacon) {
		return (proximityUUID == null || proximityUUID.equalsIgnoreCase(beacon.getProximityUUID()))
				&& (major == null || major.intValue() == beacon.getMajor())
				&& (minor == null || minor.intValue() == beacon.getMinor());
	}

	@Override
	public String toString() {
		return "Region[identifier=" + identifier + ", proximityUUID=" + proximityUUID + ", major="
				+ major + ", minor=" + minor + "]";
	}
}
