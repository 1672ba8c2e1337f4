/*
 * Stand-in written from the callers (001_com) for a class of the Taobao WDK SDK that Maven Central does not
 * serve: TOP API alibaba.wdk.marketing.coupon.endactivity, with the members the callers use.
 */
package com.taobao.api.request;

import com.taobao.api.response.AlibabaWdkMarketingCouponEndactivityResponse;

public class AlibabaWdkMarketingCouponEndactivityRequest extends WdkMarketingRequest<AlibabaWdkMarketingCouponEndactivityResponse> {
	public AlibabaWdkMarketingCouponEndactivityRequest() {
		super("alibaba.wdk.marketing.coupon.endactivity", AlibabaWdkMarketingCouponEndactivityResponse.class);
	}

	public void setParam(CommonActivityParam param) {
		putParam("param", param);
	}

	public static class CommonActivityParam extends BaseActivityParam {
	}
}
