/*
 * Pairs a beacon identifier with its sensing range, both held as strings and exposed through
 * getters and setters without parsing or validation.
 */
package com.rentaren.po;

public class BeaconTraceInfo {

	String beacon_id="";
	String sensing_range="";
	
	public BeaconTraceInfo(String beacon_id,String sensing_range){
		this.beacon_id=beacon_id;
		this.sensing_range=sensing_range;
		
	}

	public String getBeacon_id() {
		return beacon_id;
	}

	public void setBeacon_id(String beacon_id) {
		this.beacon_id = beacon_id;
	}

	public String getSensing_range() {
		return sensing_range;
	}

	public void setSensing_range(String sensing_range) {
		this.sensing_range = sensing_range;
	}
	
	
}
