/*
 * Stand-in written from the callers (001_com) for a class of the Taobao WDK SDK that Maven Central does not
 * serve: TOP API alibaba.wdk.marketing.itempool.stair.additem, with the members the callers use.
 */
package com.taobao.api.request;

import com.taobao.api.response.AlibabaWdkMarketingItempoolStairAdditemResponse;

public class AlibabaWdkMarketingItempoolStairAdditemRequest extends WdkMarketingRequest<AlibabaWdkMarketingItempoolStairAdditemResponse> {
	private ItemPoolSku param0;

	public AlibabaWdkMarketingItempoolStairAdditemRequest() {
		super("alibaba.wdk.marketing.itempool.stair.additem", AlibabaWdkMarketingItempoolStairAdditemResponse.class);
	}

	/**
	 * Returns the object itself; the SDK getter returns its JSON text.
	 */
	public ItemPoolSku getParam0() {
		return param0;
	}

	public void setParam0(ItemPoolSku param0) {
		this.param0 = param0;
		putParam("param0", param0);
	}

	public void setParam1(CommonActivityParam param1) {
		putParam("param1", param1);
	}

	public static class CommonActivityParam extends BaseActivityParam {
	}

	public static class ItemPoolSku extends BaseExchangeSku {
	}
}
