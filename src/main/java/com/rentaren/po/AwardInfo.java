/*
 * Read-only record of one winner's avatar path, nickname, time and award name, set by the
 * constructor and read through getters.
 */
package com.rentaren.po;

/**
 * One lottery winner.
 */
public class AwardInfo {
	private String headPath = "";
	private String nickName = "";
	/**
	 * The time is stored as given and is not parsed here.
	 */
	private String time = "";
	private String awardName = "";

	public AwardInfo(String headPath, String nickName, String time, String awardName) {
		this.headPath = headPath;
		this.nickName = nickName;
		this.time = time;
		this.awardName = awardName;
	}

	public String getHeadPath() {
		return headPath;
	}

	public String getNickName() {
		return nickName;
	}

	public String getTime() {
		return time;
	}

	public String getAwardName() {
		return awardName;
	}
}
