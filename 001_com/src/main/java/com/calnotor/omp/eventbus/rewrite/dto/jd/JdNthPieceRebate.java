/*
 * Serializable argument object extending JdBaseArgsDto with a long info id, an outside info id,
 * four int limits and a trace id. Because the outside-id accessors are overridden, code holding a
 * JdBaseArgsDto reference reads and writes this class's own outInfoId field.
 */
package com.calnotor.omp.eventbus.rewrite.dto.jd;

import java.io.Serializable;

public class JdNthPieceRebate extends JdBaseArgsDto implements Serializable {

	private static final long serialVersionUID = 2820246497034501947L;
	
	long infoId;
	String outInfoId;
	/**
	 * Each limit starts at 0, so an object whose limit setters are never called carries 0 for all
	 * four.
	 */
	int limitDevice=0;
	int limitPin=0;
	int limitCount=0;
	int limitDaily=0;
	
	String          traceId;
	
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

	public String getTraceId() {
		return traceId;
	}

	public void setTraceId(String traceId) {
		this.traceId = traceId;
	}
	
	
	
}
