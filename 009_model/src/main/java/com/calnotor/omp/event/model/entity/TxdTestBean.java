/*
 * Maps a record in the txd_test collection through Spring Data MongoDB, extending
 * AbstractEntityBean and adding fields that plain getters and setters read and write.
 */
package com.calnotor.omp.event.model.entity;

import com.calnotor.ocp.common.entity.AbstractEntityBean;

import java.util.Date;

import javax.validation.constraints.Min;

import org.springframework.data.mongodb.core.mapping.Document;

@Document(collection = "txd_test")
public class TxdTestBean  extends AbstractEntityBean{

	private static final long serialVersionUID = 459190945677165175L;
	/**
	 * Bean Validation rejects values below 1, but only when a validator runs; the unset default of
	 * 0 fails, so the key must be set before validation.
	 */
	@Min(1)
	long ph_key;
	
	/**
	 * These fields have package access, so code in the same package can bypass the setters.
	 */
	String request_content;
	
	String result_content;
	
	long evt_id;
	
	Date ph_timestamp;
	
	String good_code;
	
	String activity_id;
	
	public long getPh_key() {
		return ph_key;
	}

	/**
	 * The parameter name is camelCase, but the field keeps its underscore name, which remains the
	 * document key.
	 */
	public void setPh_key(long phKey) {
		ph_key = phKey;
	}
    
    public long getEvt_id() {
		return evt_id;
	}

	public void setEvt_id(long evtId) {
		evt_id = evtId;
	}
    
    public String getRequest_content() {
		return request_content;
	}

	public void setRequest_content(String requestContent) {
		request_content = requestContent;
	}
	
    public String getResult_content() {
		return result_content;
	}

	public void setResult_content(String resultContent) {
		result_content = resultContent;
	}
	
    public Date getPh_timestamp() {
		return ph_timestamp;
	}

	public void setPh_timestamp(Date phTimestamp) {
		ph_timestamp = phTimestamp;
	}
	
    public String getGood_code() {
		return good_code;
	}

	public void setGood_code(String goodCode) {
		good_code = goodCode;
	}
	
    public String getActivity_id() {
		return activity_id;
	}

	public void setActivity_id(String activityId) {
		activity_id = activityId;
	}

	
}
