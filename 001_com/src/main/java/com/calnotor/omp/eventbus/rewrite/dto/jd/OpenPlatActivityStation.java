/*
 * Names one station by an organization name, a long station number and a String outside station
 * number, stored and read through plain accessors; it holds no other state.
 */
package com.calnotor.omp.eventbus.rewrite.dto.jd;

public class OpenPlatActivityStation {

	String 				orgName;
	long                stationNo;
	String              outStationNo;
	public String getOrgName() {
		return orgName;
	}
	public void setOrgName(String orgName) {
		this.orgName = orgName;
	}
	public long getStationNo() {
		return stationNo;
	}
	public void setStationNo(long stationNo) {
		this.stationNo = stationNo;
	}
	public String getOutStationNo() {
		return outStationNo;
	}
	public void setOutStationNo(String outStationNo) {
		this.outStationNo = outStationNo;
	}
	
	
	
}
