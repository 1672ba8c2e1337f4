package com.calnotor.ompmodel;

import static org.junit.Assert.assertEquals;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.calnotor.ocp.test.ProgramRunner;
import com.xxl.job.core.executor.XxlJobExecutor;

/** SendStatis (a front node reports its model counts to D) and compare (the IDC checks them against its own). */
public class StatisTest extends ModelTestBase {

	@Test
	public void frontCountsAreReportedAndComparedWithTheIdc() throws Exception {
		String store = "F6" + ENT;
		ok("calnotor.omp.event.popmodel.createmodel", JSON.parseObject(bill("F6S" + ENT, "6001250").toJSONString().replace("M001", store)));
		// the report goes to the order service, program D (8084), which stores it in dbstatus (the database both share)
		ProgramRunner.start("011_ompevent", 8084);
		XxlJobExecutor.loadJobHandler("SendStatis").execute("{'ent_id':" + ENT + ",'store':'" + store + "'}");
		Map<String, String> sent = new HashMap<>();
		for (Map<String, Object> row : db.queryForList("select sys, ver from dbstatus where market = ?", store)) {
			sent.put((String) row.get("sys"), (String) row.get("ver"));
		}
		assertEquals("1", sent.get("m$events"));
		assertEquals("2", sent.get("m$eventscopeitem"));
		assertEquals("1", sent.get("today_m$events"));
		// the front's item count differs from the IDC's
		db.update("update dbstatus set ver = '3' where market = ? and sys = 'm$eventscopeitem'", store);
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
