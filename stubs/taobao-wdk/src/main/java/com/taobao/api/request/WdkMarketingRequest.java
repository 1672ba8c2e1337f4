/*
 * Stand-in written from the callers (001_com) for the Taobao WDK SDK, whose marketing classes Maven Central
 * does not serve: the common base of the AlibabaWdkMarketing*Request classes and their shared parameter types.
 */
package com.taobao.api.request;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.PropertyNamingStrategy;
import com.alibaba.fastjson.serializer.SerializeConfig;
import com.taobao.api.BaseTaobaoRequest;
import com.taobao.api.TaobaoObject;
import com.taobao.api.TaobaoResponse;
import com.taobao.api.internal.util.TaobaoHashMap;

/**
 * A TOP request whose parameters (param, param0, param1) are sent as JSON text with snake_case names.
 */
public abstract class WdkMarketingRequest<T extends TaobaoResponse> extends BaseTaobaoRequest<T> {

	private static final SerializeConfig PARAM_JSON = new SerializeConfig(true);
	static {
		PARAM_JSON.propertyNamingStrategy = PropertyNamingStrategy.SnakeCase;
	}

	private final String apiMethodName;
	private final Class<T> responseClass;
	private final Map<String, Object> params = new LinkedHashMap<String, Object>();

	protected WdkMarketingRequest(String apiMethodName, Class<T> responseClass) {
		this.apiMethodName = apiMethodName;
		this.responseClass = responseClass;
	}

	/** the parameter objects are turned into text when the request is sent, so later changes to them count */
	protected void putParam(String name, Object value) {
		params.put(name, value);
	}

	@Override
	public String getApiMethodName() {
		return apiMethodName;
	}

	public Map<String, String> getTextParams() {
		TaobaoHashMap txtParams = new TaobaoHashMap();
		for (Map.Entry<String, Object> e : params.entrySet()) {
			if (e.getValue() != null) {
				// The SDK's own request setters write the object to JSON once, when set, not here
				// at send time.
				txtParams.put(e.getKey(), JSON.toJSONString(e.getValue(), PARAM_JSON));
			}
		}
		if (udfParams != null) {
			txtParams.putAll(udfParams);
		}
		return txtParams;
	}

	public Class<T> getResponseClass() {
		return responseClass;
	}

	public void check() {
	}

	/** activity id on the platform and the caller's own activity number */
	public abstract static class BaseActivityParam extends TaobaoObject {
		private Long activityId;
		private String outActId;

		public void setActivityId(Long activityId) { this.activityId = activityId; }
		public void setOutActId(String outActId) { this.outActId = outActId; }
	}

	public abstract static class BaseSku extends TaobaoObject {
		private String skuCode;

		public void setSkuCode(String skuCode) { this.skuCode = skuCode; }
	}

	/** a sku bought at an exchange price (full-range exchange items, item-pool stair gifts) */
	public abstract static class BaseExchangeSku extends BaseSku {
		private Long exchangePrice;
		private Long exchangeTotalLimit;

		public void setExchangePrice(Long exchangePrice) { this.exchangePrice = exchangePrice; }
		public void setExchangeTotalLimit(Long exchangeTotalLimit) { this.exchangeTotalLimit = exchangeTotalLimit; }
	}

	public abstract static class BaseLimitInfo extends TaobaoObject {
		private Long dailyLimitCnt;
		private Long totalLimitCnt;
		private Long userDailyLimitCnt;
		private Long userLimitCnt;

		public void setDailyLimitCnt(Long dailyLimitCnt) { this.dailyLimitCnt = dailyLimitCnt; }
		public void setTotalLimitCnt(Long totalLimitCnt) { this.totalLimitCnt = totalLimitCnt; }
		public void setUserDailyLimitCnt(Long userDailyLimitCnt) { this.userDailyLimitCnt = userDailyLimitCnt; }
		public void setUserLimitCnt(Long userLimitCnt) { this.userLimitCnt = userLimitCnt; }
	}

	public abstract static class BasePeriodConfig extends TaobaoObject {
		private List<String> everyDayPeriods;
		private List<Long> weekdays;

		public void setEveryDayPeriods(List<String> everyDayPeriods) { this.everyDayPeriods = everyDayPeriods; }
		public void setWeekdays(List<Long> weekdays) { this.weekdays = weekdays; }
	}

	/** what every activity creation carries */
	public abstract static class BaseActivity extends TaobaoObject {
		private String activityName;
		private String description;
		private Long startTime;
		private Long endTime;
		private String outActId;
		private List<String> shopIds;
		private List<Long> terminals;

		public void setActivityName(String activityName) { this.activityName = activityName; }
		public void setDescription(String description) { this.description = description; }
		public void setStartTime(Long startTime) { this.startTime = startTime; }
		public void setEndTime(Long endTime) { this.endTime = endTime; }
		public void setOutActId(String outActId) { this.outActId = outActId; }
		public void setShopIds(List<String> shopIds) { this.shopIds = shopIds; }
		public void setTerminals(List<Long> terminals) { this.terminals = terminals; }
	}
}
