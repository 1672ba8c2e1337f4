/*
 * Stand-in written from the callers (001_com) for a class of the Taobao WDK SDK that Maven Central does not
 * serve: TOP API alibaba.wdk.marketing.itembuygift.removeitem, with the members the callers use.
 */
package com.taobao.api.request;

import com.taobao.api.response.AlibabaWdkMarketingItembuygiftRemoveitemResponse;

public class AlibabaWdkMarketingItembuygiftRemoveitemRequest extends WdkMarketingRequest<AlibabaWdkMarketingItembuygiftRemoveitemResponse> {
	public AlibabaWdkMarketingItembuygiftRemoveitemRequest() {
		super("alibaba.wdk.marketing.itembuygift.removeitem", AlibabaWdkMarketingItembuygiftRemoveitemResponse.class);
	}

	public void setParam0(ItemBuyGiftSku param0) {
		putParam("param0", param0);
	}

	public void setParam1(CommonActivityParam param1) {
		putParam("param1", param1);
	}

	public static class CommonActivityParam extends BaseActivityParam {
	}

	public static class ItemBuyGiftSku extends BaseSku {
	}
}
