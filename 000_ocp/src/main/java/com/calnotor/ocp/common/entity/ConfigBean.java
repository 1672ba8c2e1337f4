package com.calnotor.ocp.common.entity;

/**
 * Application settings bean ("AppConfig"): the item matching dimensions (comma-separated 0/1
 * patterns), whether extended promotion definitions are loaded and whether a VIP discount bill is
 * compared with the member discount rate (Y/N).
 */
public class ConfigBean {

	private String[] matchDimen;

	/**
	 * N applies when the setting is never set.
	 */
	private String enabledPopExtend = "N";

	private String isCompareVipDiscount = "N";

	public void setMatchDimenStr(String matchDimenStr) {
		// Blank or null gives null, not an empty array. Items are trimmed around commas, so " 10,
		// 01 " gives ["10", "01"].
		this.matchDimen = matchDimenStr == null || matchDimenStr.trim().isEmpty() ? null
				: matchDimenStr.trim().split("\\s*,\\s*");
	}

	public String[] getMatchDimen() {
		return matchDimen;
	}

	public String getEnabledPopExtend() {
		return enabledPopExtend;
	}

	public void setEnabledPopExtend(String enabledPopExtend) {
		this.enabledPopExtend = enabledPopExtend;
	}

	public String getIsCompareVipDiscount() {
		return isCompareVipDiscount;
	}

	public void setIsCompareVipDiscount(String isCompareVipDiscount) {
		this.isCompareVipDiscount = isCompareVipDiscount;
	}
}
