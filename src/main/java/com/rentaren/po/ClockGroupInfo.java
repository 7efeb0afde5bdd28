/*
 * Immutable record of a group with an int id, a name and an image string, all set once by the
 * constructor.
 */
package com.rentaren.po;

public class ClockGroupInfo {
	private int groupId;
	private String groupName;
	private String groupImg;

	public ClockGroupInfo(int groupId, String groupName, String groupImg) {
		this.groupId = groupId;
		this.groupName = groupName;
		this.groupImg = groupImg;
	}

	public int getGroupId() {
		return groupId;
	}

	public String getGroupName() {
		return groupName;
	}

	public String getGroupImg() {
		return groupImg;
	}
}
