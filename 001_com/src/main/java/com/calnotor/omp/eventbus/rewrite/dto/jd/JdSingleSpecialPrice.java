/*
 * Serializable argument object extending JdBaseArgsDto with a long info id, an outside info id and
 * four int limits, set and read only through accessors. The overridden outside-id accessors mean
 * code holding a JdBaseArgsDto reference reads and writes this class's own outInfoId field.
 */
package com.calnotor.omp.eventbus.rewrite.dto.jd;

import java.io.Serializable;

public class JdSingleSpecialPrice extends JdBaseArgsDto implements Serializable {

	private static final long serialVersionUID = 2820246497034501947L;
	
	long infoId;
	String outInfoId;
	/**
	 * Each limit stays 0 until its setter is called.
	 */
	int limitDevice=0;
	int limitPin=0;
	int limitCount=0;
	int limitDaily=0;
	
	public long getInfoId() {
		return infoId;
	}

	public void setInfoId(long infoId) {
		this.infoId = infoId;
	}

	@Override
	public String getOutInfoId() {
		return outInfoId;
	}

	@Override
	public void setOutInfoId(String outInfoId) {
		this.outInfoId = outInfoId;
	}

	public int getLimitDevice() {
		return limitDevice;
	}

	public void setLimitDevice(int limitDevice) {
		this.limitDevice = limitDevice;
	}

	public int getLimitPin() {
		return limitPin;
	}

	public void setLimitPin(int limitPin) {
		this.limitPin = limitPin;
	}

	public int getLimitCount() {
		return limitCount;
	}

	public void setLimitCount(int limitCount) {
		this.limitCount = limitCount;
	}

	public int getLimitDaily() {
		return limitDaily;
	}

	public void setLimitDaily(int limitDaily) {
		this.limitDaily = limitDaily;
	}
	
}
