/*
 * Stand-in written from the callers (001_com) for a class of the Taobao WDK SDK that Maven Central does not
 * serve: TOP API alibaba.wdk.marketing.fullrange.createactivity, with the members the callers use.
 */
package com.taobao.api.request;

import java.util.List;
import com.taobao.api.TaobaoObject;
import com.taobao.api.response.AlibabaWdkMarketingFullrangeCreateactivityResponse;

public class AlibabaWdkMarketingFullrangeCreateactivityRequest extends WdkMarketingRequest<AlibabaWdkMarketingFullrangeCreateactivityResponse> {
	public AlibabaWdkMarketingFullrangeCreateactivityRequest() {
		super("alibaba.wdk.marketing.fullrange.createactivity", AlibabaWdkMarketingFullrangeCreateactivityResponse.class);
	}

	public void setParam(FullRangeActivity param) {
		putParam("param", param);
	}

	public static class FullRangeActivity extends BaseActivity {
		private LimitInfo limitInfo;
		private List<Rulestairs> ruleStairs;

		public void setLimitInfo(LimitInfo limitInfo) { this.limitInfo = limitInfo; }
		public void setRuleStairs(List<Rulestairs> ruleStairs) { this.ruleStairs = ruleStairs; }
	}

	public static class LimitInfo extends BaseLimitInfo {
	}

	public static class Rulestairs extends TaobaoObject {
		private Long amount;
		private Long canExtraItemNum;

		public void setAmount(Long amount) { this.amount = amount; }
		public void setCanExtraItemNum(Long canExtraItemNum) { this.canExtraItemNum = canExtraItemNum; }
	}
}
