/*
 * Stand-in written from the callers (001_com) for a class of the Taobao WDK SDK that Maven Central does not
 * serve: TOP API alibaba.wdk.marketing.itembuygift.createactivity, with the members the callers use.
 */
package com.taobao.api.request;

import com.taobao.api.response.AlibabaWdkMarketingItembuygiftCreateactivityResponse;

public class AlibabaWdkMarketingItembuygiftCreateactivityRequest extends WdkMarketingRequest<AlibabaWdkMarketingItembuygiftCreateactivityResponse> {
	public AlibabaWdkMarketingItembuygiftCreateactivityRequest() {
		super("alibaba.wdk.marketing.itembuygift.createactivity", AlibabaWdkMarketingItembuygiftCreateactivityResponse.class);
	}

	public void setParam(ItemBuyGiftActivity param) {
		putParam("param", param);
	}

	public static class ItemBuyGiftActivity extends BaseActivity {
		private Long memberLimit;

		public void setMemberLimit(Long memberLimit) { this.memberLimit = memberLimit; }
	}
}
