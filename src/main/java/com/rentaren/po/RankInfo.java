/*
 * Holds one ranking row: target lock record id, target user id, nickname, lock time and head image
 * URL. All five are strings with getters and setters.
 */
package com.rentaren.po;

public class RankInfo {
	/**
	 * The "0" and empty-string defaults are overwritten by the only constructor, so they hold only
	 * when callers pass those same values.
	 */
	String targetLockRecordId = "0";
	String targetUserId = "0";
	String nickName = "";
	String lockTime = "";
	String headUrl = "";

	public RankInfo(String targetLockRecordId, String targetUserId,
			String nickName, String lockTime, String headUrl) {
		this.targetLockRecordId = targetLockRecordId;
		this.targetUserId = targetUserId;
		this.nickName = nickName;
		this.lockTime = lockTime;
		this.headUrl = headUrl;
	}

	public String getTargetLockRecordId() {
		return targetLockRecordId;
	}

	public void setTargetLockRecordId(String targetLockRecordId) {
		this.targetLockRecordId = targetLockRecordId;
	}

	public String getTargetUserId() {
		return targetUserId;
	}

	public void setTargetUserId(String targetUserId) {
		this.targetUserId = targetUserId;
	}

	public String getNickName() {
		return nickName;
	}

	public void setNickName(String nickName) {
		this.nickName = nickName;
	}

	public String getLockTime() {
		return lockTime;
	}

	public void setLockTime(String lockTime) {
		this.lockTime = lockTime;
	}

	public String getHeadUrl() {
		return headUrl;
	}

	public void setHeadUrl(String headUrl) {
		this.headUrl = headUrl;
	}
}
