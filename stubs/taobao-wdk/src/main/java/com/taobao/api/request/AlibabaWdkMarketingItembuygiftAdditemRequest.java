/*
 * Stand-in written from the callers (001_com) for a class of the Taobao WDK SDK that Maven Central does not
 * serve: TOP API alibaba.wdk.marketing.itembuygift.additem, with the members the callers use.
 */
package com.taobao.api.request;

import com.taobao.api.response.AlibabaWdkMarketingItembuygiftAdditemResponse;

public class AlibabaWdkMarketingItembuygiftAdditemRequest extends WdkMarketingRequest<AlibabaWdkMarketingItembuygiftAdditemResponse> {
	private ItemBuyGiftSku param0;

	public AlibabaWdkMarketingItembuygiftAdditemRequest() {
		super("alibaba.wdk.marketing.itembuygift.additem", AlibabaWdkMarketingItembuygiftAdditemResponse.class);
	}

	/**
	 * Returns the object itself; the SDK getter returns its JSON text.
	 */
	public ItemBuyGiftSku getParam0() {
		return param0;
	}

	public void setParam0(ItemBuyGiftSku param0) {
		this.param0 = param0;
		putParam("param0", param0);
	}

	public void setParam1(CommonActivityParam param1) {
		putParam("param1", param1);
	}

	public static class CommonActivityParam extends BaseActivityParam {
	}

	public static class ItemBuyGiftSku extends BaseSku {
		private Long buyNum;
		private String giftSkuCode;
		private LimitInfo limitInfo;

		public void setBuyNum(Long buyNum) { this.buyNum = buyNum; }
		public void setGiftSkuCode(String giftSkuCode) { this.giftSkuCode = giftSkuCode; }
		public void setLimitInfo(LimitInfo limitInfo) { this.limitInfo = limitInfo; }
	}

	public static class LimitInfo extends BaseLimitInfo {
	}
}
