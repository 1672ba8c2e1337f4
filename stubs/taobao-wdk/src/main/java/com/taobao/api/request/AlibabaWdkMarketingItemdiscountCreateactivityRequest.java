/*
 * Stand-in written from the callers (001_com) for a class of the Taobao WDK SDK that Maven Central does not
 * serve: TOP API alibaba.wdk.marketing.itemdiscount.createactivity, with the members the callers use.
 */
package com.taobao.api.request;

import com.taobao.api.response.AlibabaWdkMarketingItemdiscountCreateactivityResponse;

public class AlibabaWdkMarketingItemdiscountCreateactivityRequest extends WdkMarketingRequest<AlibabaWdkMarketingItemdiscountCreateactivityResponse> {
	public AlibabaWdkMarketingItemdiscountCreateactivityRequest() {
		super("alibaba.wdk.marketing.itemdiscount.createactivity", AlibabaWdkMarketingItemdiscountCreateactivityResponse.class);
	}

	public void setParam(ItemDiscountActivityRequest param) {
		putParam("param", param);
	}

	public static class ItemDiscountActivityRequest extends BaseActivity {
		private Boolean coverBefore;
		private String discountType;
		private Long memberLimit;
		private PeriodConfig periodConfig;
		private Long priorityValue;

		public void setCoverBefore(Boolean coverBefore) { this.coverBefore = coverBefore; }
		public void setDiscountType(String discountType) { this.discountType = discountType; }
		public void setMemberLimit(Long memberLimit) { this.memberLimit = memberLimit; }
		public void setPeriodConfig(PeriodConfig periodConfig) { this.periodConfig = periodConfig; }
		public void setPriorityValue(Long priorityValue) { this.priorityValue = priorityValue; }
	}

	public static class PeriodConfig extends BasePeriodConfig {
	}
}
