/*
 * Calls JdCall, MtCall, SdgCall and DuoDianCall against a channel service reached over HTTP. For
 * each, it checks the parsed answer, the ServiceException raised on a failing answer, and which
 * requests the service recorded. The class setup puts the channel URLs into System properties
 * before any test runs. Each test then uses an id or code unique to its run, so sent() filters
 * what received() returns down to that test's own requests. Order matters inside each test: an
 * activity is created before it is changed, and it is cancelled twice so that the second cancel
 * fails.
 */
package com.calnotor.omp.eventbus.rewrite.utils;

import static com.calnotor.omp.eventbus.app.EventbusTestBase.received;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.calnotor.ocp.common.exception.ServiceException;
import com.calnotor.omp.eventbus.rewrite.dto.duodian.DuodianRequestDto;
import com.calnotor.omp.eventbus.rewrite.dto.duodian.SingleSpecialPriceProInfo;
import com.calnotor.omp.eventbus.rewrite.dto.jd.LspCancelSku;
import com.calnotor.omp.eventbus.rewrite.dto.sdg.SdgSingleRebateProInfo;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.stream.Collectors;

import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.core.io.ClassPathResource;
import org.springframework.core.io.support.PropertiesLoaderUtils;

/**
 * The channel calls against the channel stand-in on 18090: what they send, which answers pass and which fail.
 */
public class ChannelCallTest {

	/** Without a Spring context the settings are read from System properties: Program A's own channel URLs. */
	@BeforeClass
	public static void settings() throws Exception {
		// putIfAbsent lets a value given with -D on the command line win over the file. A key
		// missing from the file makes putIfAbsent throw NullPointerException, because Properties
		// rejects null values.
		Properties program = PropertiesLoaderUtils.loadProperties(new ClassPathResource("application.properties"));
		for (String k : new String[] { "jd", "mt", "sdg", "duodian" }) {
			System.getProperties().putIfAbsent("omp.event.publish." + k + ".url", program.getProperty("omp.event.publish." + k + ".url"));
		}
	}

	/**
	 * Passes only on a ServiceException with code 70001 whose message contains text. fail() throws
	 * an AssertionError, which this catch does not take, and any other exception type also
	 * propagates.
	 */
	static void assertFails(Runnable call, String text) {
		try {
			call.run();
			fail("no error, expected " + text);
		} catch (ServiceException e) {
			assertEquals("70001", e.getErrorCode());
			assertTrue(e.getMessage(), e.getMessage().contains(text));
		}
	}

	/** "api query" of each request platform got whose JSON body has key = value, in order. */
	static List<String> sent(String platform, String key, Object value) {
		// Compares the value as a string, so a long id 42 matches a body field "42". Bodies that
		// parse to something other than a JSON object, such as an array, are dropped before the
		// key is read.
		return received(String.valueOf(value)).stream().map(JSONObject.class::cast).filter(r -> platform.equals(r.getString("platform"))
				&& JSON.parse(r.getString("body")) instanceof JSONObject && String.valueOf(value).equals(JSON.parseObject(r.getString("body")).getString(key)))
				.map(r -> r.getString("api") + " " + r.getString("query")).collect(Collectors.toList());
	}

	@Test
	public void jdReadsTheInnerResultAndFailsOnEitherCode() {
		// The created id sits two levels deep, under data.data. It is reused as outSkuId and
		// infoId, so every later request of this test carries it.
		long id = JdCall.call(new JSONObject(), "/singlePromote/createPromotionInfos").getJSONObject("data").getLongValue("data");
		LspCancelSku sku = new LspCancelSku();
		sku.setOutSkuId("S" + id);
		JSONObject add = new JSONObject().fluentPut("infoId", id).fluentPut("skus", Arrays.asList(sku));
		assertEquals(1, JdCall.callSendSku(add, "/singlePromote/createPromotionSku").getJSONObject("data").getIntValue("data"));
		// Removing the sku just added gives an inner data of 0, where the add gave 1.
		assertEquals(0, JdCall.callRemoveSku(id, Arrays.asList(sku), "/singlePromote/cancelPromotionSku").getJSONObject("data").getIntValue("data"));
		JdCall.callCancelOrConfirmPromotion(id, "/singlePromote/cancelPromotion");
		// The first cancel has already removed activity id, so the repeat fails and the message
		// quotes the id.
		assertFails(() -> JdCall.callCancelOrConfirmPromotion(id, "/singlePromote/cancelPromotion"), "activity [" + id + "] does not exist");
		// The create call sent an empty body without infoId, so only four requests match. Each
		// recorded api gets the /jd/djapi prefix, and with no query parameters the query shows as
		// {}.
		assertEquals(Arrays.asList("/jd/djapi/singlePromote/createPromotionSku {}", "/jd/djapi/singlePromote/cancelPromotionSku {}",
				"/jd/djapi/singlePromote/cancelPromotion {}", "/jd/djapi/singlePromote/cancelPromotion {}"), sent("jd", "infoId", id));
		// a body the platform cannot read fails on the outer code
		assertFails(() -> JdCall.call(Collections.emptyList(), "/singlePromote/createPromotionInfos"), "错误码[500]");
	}

	@Test
	public void mtPassesOkAndFailsOnNg() {
		// nanoTime makes the store code unique per run, so sent() by app_poi_code sees only this
		// run's three calls.
		String poi = "P" + System.nanoTime();
		JSONObject res = MtCall.call(new JSONObject().fluentPut("app_poi_code", poi), "/act/buygifts/batchsave");
		String id = res.getJSONArray("success_msg").getJSONObject(0).getString("item_id");
		MtCall.callCancelPromotion(poi, id, "/act/buygifts/delete");
		assertFails(() -> MtCall.callCancelPromotion(poi, id, "/act/buygifts/delete"), "act [" + id + "] does not exist");
		// Only the two delete bodies carry act_ids; batchsave does not, so it shows up only in the
		// lookup by store code below.
		assertEquals(Arrays.asList("/mt/api/v1/act/buygifts/delete {}", "/mt/api/v1/act/buygifts/delete {}"), sent("mt", "act_ids", id));
		assertEquals(Arrays.asList("/mt/api/v1/act/buygifts/batchsave {}", "/mt/api/v1/act/buygifts/delete {}",
				"/mt/api/v1/act/buygifts/delete {}"), sent("mt", "app_poi_code", poi));
	}

	@Test
	public void sdgAndDuodianAddressTheirRouter() {
		// Every SDG call goes to the single path /sdg/router/rest, with the method name as a query
		// parameter. The batchAdd body holds no activityId, so it does not appear in the list
		// below.
		long id = SdgCall.call(Arrays.asList(new SdgSingleRebateProInfo()), "market.common.activity.discount.batchAdd").getJSONObject("data").getLongValue("data");
		assertEquals(2, SdgCall.callRemoveOrAddSku(String.valueOf(id), "A1,A2", "market.common.activity.fullact.addItem").getJSONObject("data").getIntValue("data"));
		SdgCall.callCancelOrConfirmPromotion(id, "market.common.activity.offline");
		assertEquals(Arrays.asList("/sdg/router/rest {method=market.common.activity.fullact.addItem}",
				"/sdg/router/rest {method=market.common.activity.offline}"), sent("sdg", "activityId", id));
		assertFails(() -> SdgCall.call(Collections.emptyList(), "market.common.activity.fullact.add"), "no activity given");

		DuodianRequestDto request = new DuodianRequestDto();
		request.setTraceId("T" + System.nanoTime());
		request.setList(Arrays.asList(new SingleSpecialPriceProInfo(), new SingleSpecialPriceProInfo()));
		// The count in the answer equals the two items in the list.
		assertEquals(2, DuoDianCall.call(request).getJSONObject("data").getIntValue("count"));
		assertEquals(Arrays.asList("/duodian/DUODIAN/ {}"), sent("duodian", "traceId", request.getTraceId()));
		// Reuses the same traceId with a null list, which the service refuses.
		request.setList(null);
		assertFails(() -> DuoDianCall.call(request), "list is required");
	}
}
