/*
 * Plain holder for an activity's long id and outside id, two lists of OpenPlatActivitySku, a trace
 * id and an operator. It has no logic and is not Serializable; callers fill it through setters and
 * read it back through getters.
 */
package com.calnotor.omp.eventbus.rewrite.dto.jd;

import java.util.ArrayList;
import java.util.List;

public class CreateOpenActivityXySku {
	
	long 		  	activityId;
	String 		 	outActivityId;
	/**
	 * Both SKU lists start empty, and the setters keep the caller's list object, so adding through
	 * a getter changes the list the caller passed in.
	 */
	List<OpenPlatActivitySku> activitySkuList= new ArrayList<OpenPlatActivitySku>();
	List<OpenPlatActivitySku> activityOutSkuList=new ArrayList<OpenPlatActivitySku>();
	
	String 			traceId;
	/**
	 * Defaults to "system" when no operator is set.
	 */
	String 			operator="system";
	
	
	public long getActivityId() {
		return activityId;
	}
	public void setActivityId(long activityId) {
		this.activityId = activityId;
	}
	public String getOutActivityId() {
		return outActivityId;
	}
	public void setOutActivityId(String outActivityId) {
		this.outActivityId = outActivityId;
	}
	public List<OpenPlatActivitySku> getActivitySkuList() {
		return activitySkuList;
	}
	public void setActivitySkuList(List<OpenPlatActivitySku> activitySkuList) {
		this.activitySkuList = activitySkuList;
	}
	public List<OpenPlatActivitySku> getActivityOutSkuList() {
		return activityOutSkuList;
	}
	public void setActivityOutSkuList(List<OpenPlatActivitySku> activityOutSkuList) {
		this.activityOutSkuList = activityOutSkuList;
	}
	public String getTraceId() {
		return traceId;
	}
	public void setTraceId(String traceId) {
		this.traceId = traceId;
	}
	public String getOperator() {
		return operator;
	}
	public void setOperator(String operator) {
		this.operator = operator;
	}
	

}
