/*
 * Stand-in written from the callers (001_com) for a class of the Taobao WDK SDK that Maven Central does not
 * serve: TOP API alibaba.wdk.marketing.itemdiscount.additem, with the members the callers use.
 */
package com.taobao.api.request;

import com.taobao.api.response.AlibabaWdkMarketingItemdiscountAdditemResponse;

/**
 * Builds the alibaba.wdk.marketing.itemdiscount.additem request. The SDK class turns each
 * parameter into JSON text inside its setter, and its getParam0 returns that text. This stub keeps
 * the objects instead, and getParam0 returns the ItemDiscountSku itself.
 */
public class AlibabaWdkMarketingItemdiscountAdditemRequest extends WdkMarketingRequest<AlibabaWdkMarketingItemdiscountAdditemResponse> {
	private ItemDiscountSku param0;

	public AlibabaWdkMarketingItemdiscountAdditemRequest() {
		super("alibaba.wdk.marketing.itemdiscount.additem", AlibabaWdkMarketingItemdiscountAdditemResponse.class);
	}

	public ItemDiscountSku getParam0() {
		return param0;
	}

	public void setParam0(ItemDiscountSku param0) {
		this.param0 = param0;
		putParam("param0", param0);
	}

	public void setParam1(CommonActivityParam param1) {
		putParam("param1", param1);
	}

	public static class CommonActivityParam extends BaseActivityParam {
	}

	public static class ItemDiscountSku extends BaseSku {
		private Long conditionNum;
		private Long conditionType;
		private LimitInfo limitInfo;
		private String skuName;
		private Long value;

		public void setConditionNum(Long conditionNum) { this.conditionNum = conditionNum; }
		public void setConditionType(Long conditionType) { this.conditionType = conditionType; }
		public void setLimitInfo(LimitInfo limitInfo) { this.limitInfo = limitInfo; }
		public void setSkuName(String skuName) { this.skuName = skuName; }
		public void setValue(Long value) { this.value = value; }
	}

	public static class LimitInfo extends BaseLimitInfo {
		private String dailyLimitCntDouble;
		private String totalLimitCntDouble;
		private String userDailyLimitCntDouble;
		private String userLimitCntDouble;

		public void setDailyLimitCntDouble(String dailyLimitCntDouble) { this.dailyLimitCntDouble = dailyLimitCntDouble; }
		public void setTotalLimitCntDouble(String totalLimitCntDouble) { this.totalLimitCntDouble = totalLimitCntDouble; }
		public void setUserDailyLimitCntDouble(String userDailyLimitCntDouble) { this.userDailyLimitCntDouble = userDailyLimitCntDouble; }
		public void setUserLimitCntDouble(String userLimitCntDouble) { this.userLimitCntDouble = userLimitCntDouble; }
	}
}
