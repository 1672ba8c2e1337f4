/*
 * Stand-in written from the callers (001_com) for a class of the Taobao WDK SDK that Maven Central does not
 * serve: TOP API alibaba.wdk.marketing.fullrange.removeitem, with the members the callers use.
 */
package com.taobao.api.request;

import com.taobao.api.response.AlibabaWdkMarketingFullrangeRemoveitemResponse;

public class AlibabaWdkMarketingFullrangeRemoveitemRequest extends WdkMarketingRequest<AlibabaWdkMarketingFullrangeRemoveitemResponse> {
	public AlibabaWdkMarketingFullrangeRemoveitemRequest() {
		super("alibaba.wdk.marketing.fullrange.removeitem", AlibabaWdkMarketingFullrangeRemoveitemResponse.class);
	}

	public void setParam0(ItemStairSku param0) {
		putParam("param0", param0);
	}

	public void setParam1(CommonActivityParam param1) {
		putParam("param1", param1);
	}

	public static class CommonActivityParam extends BaseActivityParam {
	}

	public static class ItemStairSku extends BaseSku {
	}
}
