/*
 * Stand-in written from the callers (001_com) for a class of the Taobao WDK SDK that Maven Central does not
 * serve: TOP API alibaba.wdk.marketing.itemdiscount.removeitem, with the members the callers use.
 */
package com.taobao.api.request;

import com.taobao.api.response.AlibabaWdkMarketingItemdiscountRemoveitemResponse;

public class AlibabaWdkMarketingItemdiscountRemoveitemRequest extends WdkMarketingRequest<AlibabaWdkMarketingItemdiscountRemoveitemResponse> {
	public AlibabaWdkMarketingItemdiscountRemoveitemRequest() {
		super("alibaba.wdk.marketing.itemdiscount.removeitem", AlibabaWdkMarketingItemdiscountRemoveitemResponse.class);
	}

	public void setParam0(ItemDiscountSku param0) {
		putParam("param0", param0);
	}

	public void setParam1(CommonActivityParam param1) {
		putParam("param1", param1);
	}

	public static class CommonActivityParam extends BaseActivityParam {
	}

	public static class ItemDiscountSku extends BaseSku {
	}
}
