/*
 * Carries the settings of one beacon entry: an interval, a count, a message type, two start/end
 * time string pairs, a code and a distance. The constructor sets every field. Every field except
 * distance has both a getter and a setter.
 */
package com.rentaren.po;

public class BeaconInfo {
	/**
	 * These defaults (-1 interval, zeros, empty strings) are all replaced by the only constructor,
	 * which assigns every field.
	 */
	private int intervalDualration = -1;
	private int times = 0;
	private int msgType = 0;
	private String endTime = "";
	private String startTime = "";
	private String endTime2 = "";
	private String startTime2 = "";
	private String beaconCode = "";
	private double distance = 0;

	/**
	 * Times arrive in start-then-end order for each pair, even though the fields are declared
	 * end-first. All four are plain strings, so swapping two arguments compiles and silently swaps
	 * a window's bounds.
	 */
	public BeaconInfo(int intervalDualration, int times, int msgType,
			String startTime, String endTime, String startTime2,
			String endTime2, String beaconCode, double distance) {
		this.intervalDualration = intervalDualration;
		this.times = times;
		this.msgType = msgType;
		this.startTime = startTime;
		this.startTime2 = startTime2;
		this.endTime = endTime;
		this.endTime2 = endTime2;
		this.beaconCode = beaconCode;
		this.distance = distance;
	}

	public int getIntervalDualration() {
		return intervalDualration;
	}

	public void setIntervalDualration(int intervalDualration) {
		this.intervalDualration = intervalDualration;
	}

	public int getTimes() {
		return times;
	}

	public void setTimes(int times) {
		this.times = times;
	}

	public int getMsgType() {
		return msgType;
	}

	public void setMsgType(int msgType) {
		this.msgType = msgType;
	}

	public String getEndTime() {
		return endTime;
	}

	public void setEndTime(String endTime) {
		this.endTime = endTime;
	}

	public String getStartTime() {
		return startTime;
	}

	public void setStartTime(String startTime) {
		this.startTime = startTime;
	}

	public String getEndTime2() {
		return endTime2;
	}

	public void setEndTime2(String endTime2) {
		this.endTime2 = endTime2;
	}

	public String getStartTime2() {
		return startTime2;
	}

	public void setStartTime2(String startTime2) {
		this.startTime2 = startTime2;
	}

	public String getBeaconCode() {
		return beaconCode;
	}

	public void setBeaconCode(String beaconCode) {
		this.beaconCode = beaconCode;
	}

	/**
	 * Distance is fixed at construction because no setter exists; changing it means building a new
	 * instance.
	 */
	public double getDistance() {
		return distance;
	}

}
