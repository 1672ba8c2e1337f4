package com.calnotor.ocp.common.entity;

/**
 * Application settings bean ("AppConfig"): the item matching dimensions (comma-separated 0/1
 * patterns) and whether extended promotion definitions are loaded (Y/N).
 */
public class ConfigBean {

	private String[] matchDimen;

	private String enabledPopExtend = "N";

	public void setMatchDimenStr(String matchDimenStr) {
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
}
