/*
 * Tests model search, detail paging, event lookup by date, rank and store, market statistics and a
 * master-data list. Each test creates models through createmodel and calls the methods through ok.
 * A search hit is checked together with a miss: after cancellation, or with a key that does not
 * match. sendbymkt is checked against the tmdd column of m$events. The brand test inserts rows for
 * ENT and ENT + 1 directly, so the list must filter by enterprise.
 */
package com.calnotor.ompmodel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.alibaba.fastjson.JSONObject;

/** Model search, the statistics sent to the front nodes, master-data look-ups. */
public class ModelSearchTest extends ModelTestBase {

	@Test
	public void searchFindsValidEventsAndTheirDetails() {
		String billid = "F7S" + ENT;
		long eid = ((Number) ok("calnotor.omp.event.popmodel.createmodel", bill(billid, "6001250"))).longValue();
		// Searching by billid returns an m$events array holding exactly the created event.
		JSONObject r = (JSONObject) ok("calnotor.omp.event.model.search.search", json("{'billid':'" + billid + "'}"));
		assertEquals(1, r.getJSONArray("m$events").size());
		assertEquals(eid, r.getJSONArray("m$events").getJSONObject(0).getLongValue("eid"));
		// Page 2 of size 1 over the eventscopeitem rows: total_results counts both items of the
		// base bill (2), and the page holds one.
		r = (JSONObject) ok("calnotor.omp.event.model.search.queryDetail",
				json("{'evt_id':" + eid + ",'eventscopeitem':1,'page_no':2,'page_size':1}"));
		assertEquals(2, r.getIntValue("total_results"));
		assertEquals(1, r.getJSONArray("eventscopeitem").size());
		// get by eid returns m$events as a single object, not an array.
		r = (JSONObject) ok("calnotor.omp.event.model.search.get", json("{'eid':" + eid + "}"));
		assertEquals(billid, r.getJSONObject("m$events").getString("billid"));
		// a cancelled model is no longer found
		ok("calnotor.omp.event.popmodel.cancelmodel", json("{'ent_id':" + ENT + ",'billid':'" + billid + "'}"));
		// After cancelmodel, the same search returns an empty array.
		r = (JSONObject) ok("calnotor.omp.event.model.search.search", json("{'billid':'" + billid + "'}"));
		assertEquals(0, r.getJSONArray("m$events").size());
	}

	@Test
	public void searchByStoreAndGoodsFindsTheEventsMatchingBoth() {
		String store = "S" + ENT;
		long eid = 0;
		// Two bills at the same store differ only in their first goods; eid ends as the Q2 bill's.
		for (String g : new String[] { "Q1", "Q2" }) {
			JSONObject b = bill("F7B" + g + ENT, "6001250");
			b.getJSONArray("orgs").getJSONObject(0).put("org_code", store);
			b.getJSONArray("items").getJSONObject(0).put("goods_code", g);
			eid = ((Number) ok("calnotor.omp.event.popmodel.createmodel", b)).longValue();
		}
		// Store and barcode must both match: Q2 finds the second bill only, and Q3 finds nothing.
		JSONObject r = (JSONObject) ok("calnotor.omp.event.model.search.search", json("{'mktid':'" + store + "','barcode':'Q2'}"));
		assertEquals(1, r.getJSONArray("m$events").size());
		assertEquals(eid, r.getJSONArray("m$events").getJSONObject(0).getLongValue("eid"));
		r = (JSONObject) ok("calnotor.omp.event.model.search.search", json("{'mktid':'" + store + "','barcode':'Q3'}"));
		assertEquals(0, r.getJSONArray("m$events").size());
	}

	@Test
	public void eventsearchFindsTheBillsInForceByDateRankAndStore() {
		String billid = "F7E" + ENT;
		JSONObject b = bill(billid, "6001250");
		// putAll replaces end_date, cons and orgs as whole values, giving rank V1 and store M +
		// ENT.
		b.putAll(json("{'end_date':'2030-12-31','cons':[{'cons_rak':'V1'}],'orgs':[{'org_code':'M" + ENT + "'}]}"));
		ok("calnotor.omp.event.popmodel.createmodel", b);
		// the answer is cached by the body less its date: every search here differs in another key
		String q = "'cons':[{'rak':'%s'}],'orgs':[{'chl_code':'POS','org_code':'%s'}],'date':'%s'";
		// A date with a time part falls between the bill's start and 2030-12-31, so one bill is in
		// force.
		JSONObject r = (JSONObject) ok("calnotor.omp.event.popmodel.eventsearch", json("{" + String.format(q, "V1", "M" + ENT, "2025-06-01,10:00") + "}"));
		assertEquals(1, r.getIntValue("total_results"));
		assertEquals(billid, r.getJSONArray("events").getJSONObject(0).getString("billid"));
		// The misses use the wrong rank, the wrong store and a date after end_date; the third adds
		// billid, since without it only its date would differ from the hit above.
		for (String miss : new String[] { String.format(q, "V2", "M" + ENT, "2025-06-01"), String.format(q, "V1", "X" + ENT, "2025-06-01"),
				String.format(q, "V1", "M" + ENT, "2031-01-01") + ",'billid':'" + billid + "'" }) {
			r = (JSONObject) ok("calnotor.omp.event.popmodel.eventsearch", json("{" + miss + "}"));
			// A miss answers with this text in data, and the miss string is the assertion message.
			assertEquals(miss, "未找到数据", r.getString("data"));
		}
	}

	@Test
	public void sendByMarketMarksTheStoresValidEventsChanged() {
		String billid = "F7M" + ENT;
		long eid = ((Number) ok("calnotor.omp.event.popmodel.createmodel", bill(billid, "6001250"))).longValue();
		// Setting tmdd to 0 first means the check below can only pass if sendbymkt raised it.
		db.update("update `m$events` set tmdd = 0 where eid = ?", eid);
		JSONObject r = (JSONObject) ok("calnotor.omp.event.popmodel.statis.sendbymkt", json("{'mktid':'M001'}"));
		assertEquals(1, r.getIntValue("market"));
		assertTrue(db.queryForObject("select tmdd from `m$events` where eid = ?", Long.class, eid) > 0);
		// An unknown store yields an event count of 0.
		r = (JSONObject) ok("calnotor.omp.event.popmodel.statis.sendbymkt", json("{'mktid':'X99'}"));
		assertEquals(0, r.getIntValue("event"));
	}

	@Test
	public void masterDataListsAreReadPerEnterprise() {
		// One brand per enterprise; the list for ENT must return only B1, limited to the requested
		// fields.
		db.update("insert into v_brand (ent_id, brand_code, brand_name) values (?, 'B1', 'Brand one'), (?, 'B2', 'other')", ENT, ENT + 1);
		JSONObject r = (JSONObject) ok("calnotor.omp.mdm.brand.searchlist", json("{'fields':'brand_code,brand_name'}"));
		assertEquals(1, r.getJSONArray("brand").size());
		assertEquals("Brand one", r.getJSONArray("brand").getJSONObject(0).getString("brand_name"));
	}
}
