/*
 * Read-only record of one game's picture path, title, description text, time and state, all set
 * once by the constructor and read through getters.
 */
package com.rentaren.po;

/**
 * One treasure-hunt game record.
 */
public class PlayGameInfo {
	private String imgPath = "";
	private String titleName = "";
	private String gameInfo = "";
	private String time = "";
	/**
	 * The state is an integer code kept as given; this class gives its values no meaning.
	 */
	private int state;

	public PlayGameInfo(String imgPath, String titleName, String gameInfo, String time, int state) {
		this.imgPath = imgPath;
		this.titleName = titleName;
		this.gameInfo = gameInfo;
		this.time = time;
		this.state = state;
	}

	public String getImgPath() {
		return imgPath;
	}

	public String getTitleName() {
		return titleName;
	}

	public String getGameInfo() {
		return gameInfo;
	}

	public String getTime() {
		return time;
	}

	public int getState() {
		return state;
	}
}
