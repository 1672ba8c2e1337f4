/*
 * Stand-in written from the callers (001_com) for a class of the Taobao WDK SDK that Maven Central does not
 * serve: TOP API alibaba.wdk.marketing.fullrange.deleteactivity, with the members the callers use.
 */
package com.taobao.api.request;

import com.taobao.api.response.AlibabaWdkMarketingFullrangeDeleteactivityResponse;

public class AlibabaWdkMarketingFullrangeDeleteactivityRequest extends WdkMarketingRequest<AlibabaWdkMarketingFullrangeDeleteactivityResponse> {
	public AlibabaWdkMarketingFullrangeDeleteactivityRequest() {
		super("alibaba.wdk.marketing.fullrange.deleteactivity", AlibabaWdkMarketingFullrangeDeleteactivityResponse.class);
	}

	public void setParam(CommonActivityParam param) {
		putParam("param", param);
	}

	public static class CommonActivityParam extends BaseActivityParam {
	}
}
