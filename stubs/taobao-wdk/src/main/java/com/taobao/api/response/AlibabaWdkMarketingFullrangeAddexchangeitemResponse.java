/*
 * Stand-in written from the callers (001_com) for a class of the Taobao WDK SDK that Maven Central does not
 * serve: the answer of TOP API alibaba.wdk.marketing.fullrange.addexchangeitem, with the members the callers use.
 */
package com.taobao.api.response;

import com.taobao.api.TaobaoResponse;
import com.taobao.api.internal.mapping.ApiField;

public class AlibabaWdkMarketingFullrangeAddexchangeitemResponse extends TaobaoResponse {
	@ApiField("result")
	private MarketResult result;

	public MarketResult getResult() {
		return result;
	}

	public void setResult(MarketResult result) {
		this.result = result;
	}

	public static class MarketResult extends WdkMarketResult {
		@ApiField("data")
		private ItemStairSku data;

		public void setData(ItemStairSku data) { this.data = data; }
	}

	public static class ItemStairSku extends WdkMarketResult.BaseSku {
	}
}
