/*
 * Stand-in written from the callers (001_com) for a class of the Taobao WDK SDK that Maven Central does not
 * serve: TOP API alibaba.wdk.marketing.itempool.removeitem, with the members the callers use.
 */
package com.taobao.api.request;

import com.taobao.api.response.AlibabaWdkMarketingItempoolRemoveitemResponse;

public class AlibabaWdkMarketingItempoolRemoveitemRequest extends WdkMarketingRequest<AlibabaWdkMarketingItempoolRemoveitemResponse> {
	public AlibabaWdkMarketingItempoolRemoveitemRequest() {
		super("alibaba.wdk.marketing.itempool.removeitem", AlibabaWdkMarketingItempoolRemoveitemResponse.class);
	}

	public void setParam0(ItemPoolSku param0) {
		putParam("param0", param0);
	}

	public void setParam1(CommonActivityParam param1) {
		putParam("param1", param1);
	}

	public static class CommonActivityParam extends BaseActivityParam {
	}

	public static class ItemPoolSku extends BaseSku {
	}
}
