/*
 * Mutable bean filled field by field through setters from the login reply, then read by the rest
 * of the app; strings start empty and numbers at 0 until set. Two accessors derive values instead
 * of returning a field: getStrId turns the numeric id into text, and getGender maps the gender
 * code to a localized label. That label needs BeaconApplication.mContext to be set before it is
 * called.
 */
package com.rentaren.po;

import com.rentaren.beacon.BeaconApplication;
import com.rentaren.beacon.R;

/**
 * The signed-in user, as the login reply gives it.
 */
public class UserInfo {
	private int id;
	private String name = "";
	/**
	 * Read the raw code through getIntGender, because getGender returns display text rather than
	 * this number.
	 */
	private int gender;
	private String birthday = "";
	private String mobilePhone = "";
	private String movie = "";
	private String phone = "";
	private String book = "";
	private String mail = "";
	private String district = "";
	private String headPath = "";
	private String openDoor = "";
	private int score;

	public int getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getBirthday() {
		return birthday;
	}

	public String getMobilePhone() {
		return mobilePhone;
	}

	public String getMovie() {
		return movie;
	}

	public String getPhone() {
		return phone;
	}

	public String getBook() {
		return book;
	}

	public String getMail() {
		return mail;
	}

	public String getDistrict() {
		return district;
	}

	public String getHeadPath() {
		return headPath;
	}

	public String getOpenDoor() {
		return openDoor;
	}

	public int getScore() {
		return score;
	}

	public void setId(int id) {
		this.id = id;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setGender(int gender) {
		this.gender = gender;
	}

	public void setBirthday(String birthday) {
		this.birthday = birthday;
	}

	public void setMobilePhone(String mobilePhone) {
		this.mobilePhone = mobilePhone;
	}

	public void setMovie(String movie) {
		this.movie = movie;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}

	public void setBook(String book) {
		this.book = book;
	}

	public void setMail(String mail) {
		this.mail = mail;
	}

	public void setDistrict(String district) {
		this.district = district;
	}

	public void setHeadPath(String headPath) {
		this.headPath = headPath;
	}

	public void setOpenDoor(String openDoor) {
		this.openDoor = openDoor;
	}

	public void setScore(int score) {
		this.score = score;
	}

	/** The id as sent to the server. */
	public String getStrId() {
		// For example, an id of 42 is sent as "42".
		return String.valueOf(id);
	}

	/** 0 man, 1 woman. */
	public int getIntGender() {
		return gender;
	}

	/** The gender as shown. */
	public String getGender() {
		// Any value other than 1 shows as man, including 0 and a gender that was never set.
		return BeaconApplication.mContext.getString(gender == 1 ? R.string.text_woman : R.string.text_man);
	}

	/** Whether the user may open any door: openDoor lists them as "uuid,major,minor;...". */
	public boolean isOpenDoor() {
		// A null or empty value means no door. The text is not parsed, so any non-empty value
		// counts as true.
		return openDoor != null && !openDoor.equals("");
	}
}
