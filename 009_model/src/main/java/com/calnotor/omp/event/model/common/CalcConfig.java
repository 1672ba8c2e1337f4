/*
 * Holds calculation settings as a mutable bean of getters and setters. Each field keeps its
 * default until a setter replaces it: rule filter threshold 80, match level "CATE", resend true,
 * and the rest zero, false or null. Only the dimension-list setter does more than assign; it
 * flattens comma-separated entries.
 */
package com.calnotor.omp.event.model.common;

import java.util.ArrayList;
import java.util.List;

public class CalcConfig {

	/**
	 * Four int codes from 0 to 3, declared as public constants; nothing in this class reads them.
	 */
	public static final int KHALL = 0;
	public static final int KHNOZK = 1;
	public static final int KHNOZKYQ = 2;
	public static final int KHONLYMSG = 3;

	/*
	 * 规则过滤最低条件， 小于该条件的规则，需要考虑进行优化
	 */
	int ruleFilter = 80;

	/*
	 * 规则是否缓存起来 默认不缓存
	 */
	int ruleCached = 0;

	/*
	 * 指定会员卡对应的商圈服务
	 */
	String custService = null;

	/*
	 * 指定平台服务
	 */
	String pointService = null;

	int returnMode = 0;

	int splitCached = 0;

	List<String> matchDimen = null;

	int bindVariable = 0;

	int couponAllot = 0;

	String matchLevel = "CATE";

	int iscompare = 0;
	
	boolean ismatchscd = false;
	
	//是否需要重新发送
	boolean resend = true;

	public boolean isResend() {
		return resend;
	}

	public void setResend(boolean resend) {
		this.resend = resend;
	}

	public int getRuleFilter() {
		return ruleFilter;
	}

	public void setRuleFilter(int ruleFilter) {
		this.ruleFilter = ruleFilter;
	}

	public int getRuleCached() {
		return ruleCached;
	}

	public void setRuleCached(int ruleCached) {
		this.ruleCached = ruleCached;
	}

	public String getCustService() {
		return custService;
	}

	public void setCustService(String custService) {
		this.custService = custService;
	}

	public String getPointService() {
		return pointService;
	}

	public void setPointService(String pointService) {
		this.pointService = pointService;
	}

	public int getReturnMode() {
		return returnMode;
	}

	public void setReturnMode(int returnMode) {
		this.returnMode = returnMode;
	}

	public List<String> getMatchDimen() {
		return matchDimen;
	}

	/**
	 * Builds a fresh list instead of keeping the caller's. Each entry is split on commas and the
	 * pieces are appended in order, so ["A,B", "C"] becomes [A, B, C]. An empty input gives an
	 * empty list, and each call replaces the previous list.
	 */
	public void setMatchDimen(List<String> matchDimenStr) {
		if (matchDimenStr != null) {
			matchDimen = new ArrayList<String>();

			for (String key : matchDimenStr) {
				String[] ss = key.split(",");

				for (String s : ss) {
					this.matchDimen.add(s);
				}
			}

		} else {
			// A null argument sets the field back to null rather than to an empty list.
			this.matchDimen = matchDimenStr;
		}
	}

	public int getSplitCached() {
		return splitCached;
	}

	public void setSplitCached(int splitCached) {
		this.splitCached = splitCached;
	}

	public int getBindVariable() {
		return bindVariable;
	}

	public void setBindVariable(int bindVariable) {
		this.bindVariable = bindVariable;
	}

	public int getCouponAllot() {
		return couponAllot;
	}

	public void setCouponAllot(int couponAllot) {
		this.couponAllot = couponAllot;
	}

	public String getMatchLevel() {
		return matchLevel;
	}

	public void setMatchLevel(String matchLevel) {
		this.matchLevel = matchLevel;
	}

	public int getIscompare() {
		return iscompare;
	}

	public void setIscompare(int iscompare) {
		this.iscompare = iscompare;
	}

	/**
	 * Uses the get prefix on a boolean, so bean introspection sees the property as ismatchscd.
	 */
	public boolean getIsmatchscd() {
		return ismatchscd;
	}

	public void setIsmatchscd(boolean ismatchscd) {
		this.ismatchscd = ismatchscd;
	}
}
