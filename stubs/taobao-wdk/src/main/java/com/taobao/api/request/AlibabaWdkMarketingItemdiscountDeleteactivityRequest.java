/*
 * Stand-in written from the callers (001_com) for a class of the Taobao WDK SDK that Maven Central does not
 * serve: TOP API alibaba.wdk.marketing.itemdiscount.deleteactivity, with the members the callers use.
 */
package com.taobao.api.request;

import com.taobao.api.response.AlibabaWdkMarketingItemdiscountDeleteactivityResponse;

public class AlibabaWdkMarketingItemdiscountDeleteactivityRequest extends WdkMarketingRequest<AlibabaWdkMarketingItemdiscountDeleteactivityResponse> {
	public AlibabaWdkMarketingItemdiscountDeleteactivityRequest() {
		super("alibaba.wdk.marketing.itemdiscount.deleteactivity", AlibabaWdkMarketingItemdiscountDeleteactivityResponse.class);
	}

	public void setParam(CommonActivityRequest param) {
		putParam("param", param);
	}

	public static class CommonActivityRequest extends BaseActivityParam {
	}
}
