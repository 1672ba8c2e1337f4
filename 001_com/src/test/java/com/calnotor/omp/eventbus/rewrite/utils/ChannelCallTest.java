package com.calnotor.omp.eventbus.rewrite.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.alibaba.fastjson.JSONObject;
import com.calnotor.ocp.common.exception.ServiceException;
import com.calnotor.omp.eventbus.rewrite.dto.duodian.DuodianRequestDto;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.util.StreamUtils;

/**
 * The channel calls against a local HTTP server: what they send, which answers pass and which fail.
 */
public class ChannelCallTest {

	static HttpServer server;
	static volatile String answer, lastUri, lastBody;
	static volatile int status = 200;

	@BeforeClass
	public static void start() throws Exception {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", ex -> {
			lastUri = ex.getRequestURI().toString();
			lastBody = StreamUtils.copyToString(ex.getRequestBody(), StandardCharsets.UTF_8);
			byte[] out = answer.getBytes(StandardCharsets.UTF_8);
			ex.sendResponseHeaders(status, out.length);
			ex.getResponseBody().write(out);
			ex.close();
		});
		server.start();
		String base = "http://127.0.0.1:" + server.getAddress().getPort();
		String[] paths = { "/djapi/", "/mt", "/router/rest", "/{channel}/" };
		for (int i = 0; i < KEYS.length; i++) {
			saved.put(KEYS[i], System.getProperty(KEYS[i]));
			System.setProperty(KEYS[i], base + paths[i]);
		}
	}

	static final String[] KEYS = { "omp.event.publish.jd.url", "omp.event.publish.mt.url", "omp.event.publish.sdg.url",
			"omp.event.publish.duodian.url" };
	static final Map<String, String> saved = new HashMap<>();

	/** Gives the settings back, so later tests in this JVM reach the channels their program points at. */
	@AfterClass
	public static void stop() {
		server.stop(0);
		saved.forEach((k, v) -> {
			if (v == null) {
				System.clearProperty(k);
			} else {
				System.setProperty(k, v);
			}
		});
	}

	static void assertFails(Runnable call, String text) {
		try {
			call.run();
			fail("no error for " + answer);
		} catch (ServiceException e) {
			assertEquals("70001", e.getErrorCode());
			assertTrue(e.getMessage(), e.getMessage().contains(text));
		}
	}

	@Test
	public void jdReadsTheInnerResultAndFailsOnEitherCode() {
		status = 200;
		answer = "{\"code\":\"0\",\"data\":\"{\\\"code\\\":\\\"0\\\",\\\"data\\\":77}\"}";
		JSONObject res = JdCall.callCancelOrConfirmPromotion(5L, "/singlePromote/cancelPromotion");
		assertEquals(77L, res.getJSONObject("data").getLongValue("data"));
		assertEquals("/djapi/singlePromote/cancelPromotion", lastUri);
		assertEquals(5L, JSONObject.parseObject(lastBody).getLongValue("infoId"));

		answer = "{\"code\":\"0\",\"data\":{\"code\":\"1\",\"msg\":\"sku unknown\"}}";
		assertFails(() -> JdCall.callRemoveSku(5L, new ArrayList<>(), "/x"), "sku unknown");
		answer = "{\"code\":\"10013\",\"msg\":\"bad token\"}";
		assertFails(() -> JdCall.call(new JSONObject(), "/x"), "bad token");
		status = 500;
		answer = "down";
		assertFails(() -> JdCall.call(new JSONObject(), "/x"), "HTTP 500");
	}

	@Test
	public void mtPassesOkAndFailsOnNg() {
		status = 200;
		answer = "{\"data\":\"ok\",\"success_msg\":\"[{\\\"item_id\\\":9}]\"}";
		JSONObject res = MtCall.callCancelPromotion("S1", "9", "/act/buygifts/delete");
		assertEquals(9L, res.getJSONArray("success_msg").getJSONObject(0).getLongValue("item_id"));
		assertEquals("S1", JSONObject.parseObject(lastBody).getString("app_poi_code"));
		answer = "{\"data\":\"ng\",\"error\":{\"code\":703,\"msg\":\"act overlaps\"}}";
		assertFails(() -> MtCall.call(new JSONObject(), "/act/x"), "act overlaps");
	}

	@Test
	public void sdgAndDuodianAddressTheirRouter() {
		status = 200;
		answer = "{\"code\":\"0\",\"data\":{\"data\":3}}";
		SdgCall.callRemoveOrAddSku("3", "A1", "market.common.activity.fullact.addItem");
		assertEquals("/router/rest?method=market.common.activity.fullact.addItem", lastUri);
		DuodianRequestDto request = new DuodianRequestDto();
		request.setList(Collections.emptyList());
		DuoDianCall.call(request);
		assertEquals("/DUODIAN/", lastUri);
		answer = "{\"code\":\"E2\",\"msg\":\"store closed\"}";
		assertFails(() -> DuoDianCall.call(request), "store closed");
	}
}
