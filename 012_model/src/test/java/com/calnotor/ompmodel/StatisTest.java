package com.calnotor.ompmodel;

import static org.junit.Assert.assertEquals;

import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.springframework.util.StreamUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpServer;
import com.xxl.job.core.executor.XxlJobExecutor;

/** F6 SendStatis (a front node reports its model counts) and F7 compare (the IDC checks them against its own). */
public class StatisTest extends ModelTestBase {

	@Test
	public void frontCountsAreReportedAndComparedWithTheIdc() throws Exception {
		String store = "F6" + ENT;
		ok("calnotor.omp.event.popmodel.createmodel", JSON.parseObject(bill("F6S" + ENT, "6001250").toJSONString().replace("M001", store)));
		// the report reaches the receiver named by sendUrl (here one of the test's own)
		JSONObject[] got = new JSONObject[1];
		HttpServer srv = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		srv.createContext("/", ex -> {
			got[0] = JSON.parseObject(StreamUtils.copyToString(ex.getRequestBody(), java.nio.charset.StandardCharsets.UTF_8));
			byte[] b = "{\"returncode\":\"0\"}".getBytes();
			ex.sendResponseHeaders(200, b.length);
			ex.getResponseBody().write(b);
			ex.close();
		});
		srv.start();
		try {
			XxlJobExecutor.loadJobHandler("SendStatis").execute("{'ent_id':" + ENT + ",'store':'" + store + "','sendUrl':'http://127.0.0.1:"
					+ srv.getAddress().getPort() + "/rest'}");
		} finally {
			srv.stop(0);
		}
		assertEquals("VERSION", got[0].getString("calc_mode"));
		JSONObject report = got[0].getJSONObject("bill_detail");
		Map<String, String> sent = new HashMap<>();
		for (Object o : report.getJSONArray("sell_details")) {
			sent.put(((JSONObject) o).getString("itemcode"), ((JSONObject) o).getString("barcode"));
		}
		assertEquals("1", sent.get("m$events"));
		assertEquals("2", sent.get("m$eventscopeitem"));
		assertEquals("1", sent.get("today_m$events"));
		// stored as the order service stores it, the item count changed on the way
		for (Map.Entry<String, String> e : sent.entrySet()) {
			db.update("insert into dbstatus (market, ip, sys, ver, senddate) values (?, ?, ?, ?, now())", store, report.get("billno"), e.getKey(),
					"m$eventscopeitem".equals(e.getKey()) ? "3" : e.getValue());
		}
		db.update("insert into dbconfig (market, market_name) values (?, 'front one')", store);
		JSONObject node = ((JSONObject) ok("calnotor.omp.event.popmodel.statis.compare", json("{'front_id':'" + store + "'}")))
				.getJSONArray("idcFront").getJSONObject(0);
		assertEquals("front one", node.getString("front_name"));
		Map<String, String> match = new HashMap<>();
		for (Object o : node.getJSONArray("model")) {
			match.put(((JSONObject) o).getString("compare_key"), ((JSONObject) o).getString("model_is_match"));
		}
		assertEquals("Y", match.get("m$events"));
		assertEquals("N", match.get("m$eventscopeitem"));
		assertEquals("Y", match.get("m$eventscopeorg"));
		assertEquals(store, ((JSONObject) ok("calnotor.omp.event.popmodel.statis.getFrontNodes", json("{'market':'" + store + "','market_name':'one'}")))
				.getJSONArray("idcFront").getJSONObject(0).getString("market"));
	}
}
