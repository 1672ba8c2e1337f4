/*
 * Stand-in written from the callers (001_com) for a class of the Taobao WDK SDK that Maven Central does not
 * serve: TOP API alibaba.wdk.marketing.coupon.additem, with the members the callers use.
 */
package com.taobao.api.request;

import com.taobao.api.response.AlibabaWdkMarketingCouponAdditemResponse;

public class AlibabaWdkMarketingCouponAdditemRequest extends WdkMarketingRequest<AlibabaWdkMarketingCouponAdditemResponse> {
	private ItemCouponSku param0;

	public AlibabaWdkMarketingCouponAdditemRequest() {
		super("alibaba.wdk.marketing.coupon.additem", AlibabaWdkMarketingCouponAdditemResponse.class);
	}

	public ItemCouponSku getParam0() {
		return param0;
	}

	public void setParam0(ItemCouponSku param0) {
		this.param0 = param0;
		putParam("param0", param0);
	}

	public void setParam1(CommonActivityParam param1) {
		putParam("param1", param1);
	}

	public static class CommonActivityParam extends BaseActivityParam {
	}

	public static class ItemCouponSku extends BaseSku {
	}
}
