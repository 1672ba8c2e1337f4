/*
 * Stand-in written from the callers (001_com) for a class of the Taobao WDK SDK that Maven Central does not
 * serve: TOP API alibaba.wdk.marketing.coupon.createactivity, with the members the callers use.
 */
package com.taobao.api.request;

import java.util.List;
import com.taobao.api.response.AlibabaWdkMarketingCouponCreateactivityResponse;

public class AlibabaWdkMarketingCouponCreateactivityRequest extends WdkMarketingRequest<AlibabaWdkMarketingCouponCreateactivityResponse> {
	public AlibabaWdkMarketingCouponCreateactivityRequest() {
		super("alibaba.wdk.marketing.coupon.createactivity", AlibabaWdkMarketingCouponCreateactivityResponse.class);
	}

	public void setParam(CouponActivity param) {
		putParam("param", param);
	}

	public static class CouponActivity extends BaseActivity {
		private Long amount;
		private List<String> applyChannels;
		private String discountType;
		private LimitInfo limitInfo;
		private String rangeType;
		private String sendType;
		private Long startFee;
		private Long validDays;

		public void setAmount(Long amount) { this.amount = amount; }
		public void setApplyChannels(List<String> applyChannels) { this.applyChannels = applyChannels; }
		public void setDiscountType(String discountType) { this.discountType = discountType; }
		public void setLimitInfo(LimitInfo limitInfo) { this.limitInfo = limitInfo; }
		public void setRangeType(String rangeType) { this.rangeType = rangeType; }
		public void setSendType(String sendType) { this.sendType = sendType; }
		public void setStartFee(Long startFee) { this.startFee = startFee; }
		public void setValidDays(Long validDays) { this.validDays = validDays; }
	}

	public static class LimitInfo extends BaseLimitInfo {
	}
}
