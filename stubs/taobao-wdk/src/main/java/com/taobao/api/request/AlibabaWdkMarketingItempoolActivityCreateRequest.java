/*
 * Stand-in written from the callers (001_com) for a class of the Taobao WDK SDK that Maven Central does not
 * serve: TOP API alibaba.wdk.marketing.itempool.activity.create, with the members the callers use.
 */
package com.taobao.api.request;

import java.util.List;
import com.taobao.api.TaobaoObject;
import com.taobao.api.response.AlibabaWdkMarketingItempoolActivityCreateResponse;

/**
 * Builds the alibaba.wdk.marketing.itempool.activity.create request from one ItemPoolActivity.
 * That activity holds an ActivityRule, limit and period settings, and lists of logic-group rules
 * and rule stairs; each stair can carry up to three discount-rule objects. The nested types here
 * have setters only, while the SDK's beans also have getters, so in this stub a value cannot be
 * read back from the object once it is set.
 */
public class AlibabaWdkMarketingItempoolActivityCreateRequest extends WdkMarketingRequest<AlibabaWdkMarketingItempoolActivityCreateResponse> {
	public AlibabaWdkMarketingItempoolActivityCreateRequest() {
		super("alibaba.wdk.marketing.itempool.activity.create", AlibabaWdkMarketingItempoolActivityCreateResponse.class);
	}

	/**
	 * Stores the activity object and leaves it as an object for now. The SDK's setParam turns it
	 * into JSON text at once, so edits made to the activity after this call reach the server only
	 * with this stub.
	 */
	public void setParam(ItemPoolActivity param) {
		putParam("param", param);
	}

	public static class ActivityRule extends TaobaoObject {
		private Long ceilingAmount;
		private Long discountFeeMode;
		private Boolean enableMultiple;
		private Boolean isCheckAllCond;
		private Boolean isMultiMix;
		private Boolean itemOverlay;

		public void setCeilingAmount(Long ceilingAmount) { this.ceilingAmount = ceilingAmount; }
		public void setDiscountFeeMode(Long discountFeeMode) { this.discountFeeMode = discountFeeMode; }
		public void setEnableMultiple(Boolean enableMultiple) { this.enableMultiple = enableMultiple; }
		public void setIsCheckAllCond(Boolean isCheckAllCond) { this.isCheckAllCond = isCheckAllCond; }
		public void setIsMultiMix(Boolean isMultiMix) { this.isMultiMix = isMultiMix; }
		public void setItemOverlay(Boolean itemOverlay) { this.itemOverlay = itemOverlay; }
	}

	public static class CapCountDiscountRule extends TaobaoObject {
		private Long capCountDecreaseMoney;
		private Long capCountDiscountRate;
		private Long capCountFixPrice;
		private Boolean isCapCountDecreaseMoney;
		private Boolean isCapCountDiscountRate;
		private Boolean isCapCountFixPrice;

		public void setCapCountDecreaseMoney(Long capCountDecreaseMoney) { this.capCountDecreaseMoney = capCountDecreaseMoney; }
		public void setCapCountDiscountRate(Long capCountDiscountRate) { this.capCountDiscountRate = capCountDiscountRate; }
		public void setCapCountFixPrice(Long capCountFixPrice) { this.capCountFixPrice = capCountFixPrice; }
		public void setIsCapCountDecreaseMoney(Boolean isCapCountDecreaseMoney) { this.isCapCountDecreaseMoney = isCapCountDecreaseMoney; }
		public void setIsCapCountDiscountRate(Boolean isCapCountDiscountRate) { this.isCapCountDiscountRate = isCapCountDiscountRate; }
		public void setIsCapCountFixPrice(Boolean isCapCountFixPrice) { this.isCapCountFixPrice = isCapCountFixPrice; }
	}

	public static class CountAtDiscountRule extends TaobaoObject {
		private Long countAtDecreaseMoney;
		private Long countAtDiscountRate;
		private Long countAtFixPrice;
		private Boolean isCountAtDecreaseMoney;
		private Boolean isCountAtDiscountRate;
		private Boolean isCountAtFixPrice;

		public void setCountAtDecreaseMoney(Long countAtDecreaseMoney) { this.countAtDecreaseMoney = countAtDecreaseMoney; }
		public void setCountAtDiscountRate(Long countAtDiscountRate) { this.countAtDiscountRate = countAtDiscountRate; }
		public void setCountAtFixPrice(Long countAtFixPrice) { this.countAtFixPrice = countAtFixPrice; }
		public void setIsCountAtDecreaseMoney(Boolean isCountAtDecreaseMoney) { this.isCountAtDecreaseMoney = isCountAtDecreaseMoney; }
		public void setIsCountAtDiscountRate(Boolean isCountAtDiscountRate) { this.isCountAtDiscountRate = isCountAtDiscountRate; }
		public void setIsCountAtFixPrice(Boolean isCountAtFixPrice) { this.isCountAtFixPrice = isCountAtFixPrice; }
	}

	public static class CoverAllDiscountRule extends TaobaoObject {
		private Long coverAllDecreaseMoney;
		private Long coverAllDiscountRate;
		private Long coverAllFixPrice;
		private Boolean isCoverAllDecreaseMoney;
		private Boolean isCoverAllDiscountRate;
		private Boolean isCoverAllFixPrice;

		public void setCoverAllDecreaseMoney(Long coverAllDecreaseMoney) { this.coverAllDecreaseMoney = coverAllDecreaseMoney; }
		public void setCoverAllDiscountRate(Long coverAllDiscountRate) { this.coverAllDiscountRate = coverAllDiscountRate; }
		public void setCoverAllFixPrice(Long coverAllFixPrice) { this.coverAllFixPrice = coverAllFixPrice; }
		public void setIsCoverAllDecreaseMoney(Boolean isCoverAllDecreaseMoney) { this.isCoverAllDecreaseMoney = isCoverAllDecreaseMoney; }
		public void setIsCoverAllDiscountRate(Boolean isCoverAllDiscountRate) { this.isCoverAllDiscountRate = isCoverAllDiscountRate; }
		public void setIsCoverAllFixPrice(Boolean isCoverAllFixPrice) { this.isCoverAllFixPrice = isCoverAllFixPrice; }
	}

	public static class ItemPoolActivity extends BaseActivity {
		private ActivityRule activityRule;
		private LimitInfo limitInfo;
		private List<OpenLogicGroupRule> logicGroupRules;
		private Long memberLimit;
		private PeriodConfig periodConfig;
		private Long priorityValue;
		private List<OpenPromotionRuleStair> ruleStairs;

		public void setActivityRule(ActivityRule activityRule) { this.activityRule = activityRule; }
		public void setLimitInfo(LimitInfo limitInfo) { this.limitInfo = limitInfo; }
		public void setLogicGroupRules(List<OpenLogicGroupRule> logicGroupRules) { this.logicGroupRules = logicGroupRules; }
		public void setMemberLimit(Long memberLimit) { this.memberLimit = memberLimit; }
		public void setPeriodConfig(PeriodConfig periodConfig) { this.periodConfig = periodConfig; }
		public void setPriorityValue(Long priorityValue) { this.priorityValue = priorityValue; }
		public void setRuleStairs(List<OpenPromotionRuleStair> ruleStairs) { this.ruleStairs = ruleStairs; }
	}

	public static class LimitInfo extends BaseLimitInfo {
	}

	public static class OpenLogicGroupRule extends TaobaoObject {
		private Long amount;
		private Long canExtraItemNum;
		private Long count;
		private String exchangeGroupName;
		private Long exchangeGroupOrder;
		private Boolean isEffectiveGroup;
		private Long logicGroupType;
		private Long number;

		public void setAmount(Long amount) { this.amount = amount; }
		public void setCanExtraItemNum(Long canExtraItemNum) { this.canExtraItemNum = canExtraItemNum; }
		public void setCount(Long count) { this.count = count; }
		public void setExchangeGroupName(String exchangeGroupName) { this.exchangeGroupName = exchangeGroupName; }
		public void setExchangeGroupOrder(Long exchangeGroupOrder) { this.exchangeGroupOrder = exchangeGroupOrder; }
		public void setIsEffectiveGroup(Boolean isEffectiveGroup) { this.isEffectiveGroup = isEffectiveGroup; }
		public void setLogicGroupType(Long logicGroupType) { this.logicGroupType = logicGroupType; }
		public void setNumber(Long number) { this.number = number; }
	}

	public static class OpenPromotionRuleStair extends TaobaoObject {
		private Long amount;
		private CapCountDiscountRule capCountDiscountRule;
		private Long count;
		private CountAtDiscountRule countAtDiscountRule;
		private CoverAllDiscountRule coverAllDiscountRule;
		private Boolean isAmount;
		private Boolean isCount;
		private Long number;

		public void setAmount(Long amount) { this.amount = amount; }
		public void setCapCountDiscountRule(CapCountDiscountRule capCountDiscountRule) { this.capCountDiscountRule = capCountDiscountRule; }
		public void setCount(Long count) { this.count = count; }
		public void setCountAtDiscountRule(CountAtDiscountRule countAtDiscountRule) { this.countAtDiscountRule = countAtDiscountRule; }
		public void setCoverAllDiscountRule(CoverAllDiscountRule coverAllDiscountRule) { this.coverAllDiscountRule = coverAllDiscountRule; }
		public void setIsAmount(Boolean isAmount) { this.isAmount = isAmount; }
		public void setIsCount(Boolean isCount) { this.isCount = isCount; }
		public void setNumber(Long number) { this.number = number; }
	}

	public static class PeriodConfig extends BasePeriodConfig {
	}
}
