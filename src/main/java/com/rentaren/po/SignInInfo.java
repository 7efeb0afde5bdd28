/*
 * Holds one sign-in entry: an int lock type and lock status, a lock time string and a text, all
 * mutable through getters and setters.
 */
package com.rentaren.po;

public class SignInInfo {
	private int lockType;
	private String lockTime;
	private int lockStatus;

	private String text;

	/**
	 * Arguments come in the order type, time, status, text. Type and status are both ints, so
	 * swapping them compiles without complaint.
	 */
	public SignInInfo(int lockType, String lockTime, int lockStatus,
			String text) {
		this.lockType = lockType;
		this.lockTime = lockTime;
		this.lockStatus = lockStatus;
		this.text = text;
	}

	public String getLockTime() {
		return lockTime;
	}

	public void setLockTime(String lockTime) {
		this.lockTime = lockTime;
	}

	public int getLockType() {
		return lockType;
	}

	public void setLockType(int lockType) {
		this.lockType = lockType;
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	public int getLockStatus() {
		return lockStatus;
	}

	public void setLockStatus(int lockStatus) {
		this.lockStatus = lockStatus;
	}
}
