/*
 * Stand-in written from the callers (001_com) for a class of the Taobao WDK SDK that Maven Central does not
 * serve: TOP API alibaba.wdk.marketing.itembuygift.deleteactivity, with the members the callers use.
 */
package com.taobao.api.request;

import com.taobao.api.response.AlibabaWdkMarketingItembuygiftDeleteactivityResponse;

public class AlibabaWdkMarketingItembuygiftDeleteactivityRequest extends WdkMarketingRequest<AlibabaWdkMarketingItembuygiftDeleteactivityResponse> {
	public AlibabaWdkMarketingItembuygiftDeleteactivityRequest() {
		super("alibaba.wdk.marketing.itembuygift.deleteactivity", AlibabaWdkMarketingItembuygiftDeleteactivityResponse.class);
	}

	public void setParam(CommonActivityParam param) {
		putParam("param", param);
	}

	public static class CommonActivityParam extends BaseActivityParam {
	}
}
