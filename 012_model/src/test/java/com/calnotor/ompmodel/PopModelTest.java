/*
 * Checks how a promotion bill becomes model rows: an event in m$events with its item and org scope
 * rows, keyed by the event's eid. createmodel and the disc.goods type method fill defaults from
 * the globpopdefine and dictdetail rows seeded in the base class, and a model built again for a
 * bill puts the earlier rows under status 2022. Later calls change a model that already exists:
 * adding excluded items, moving item end dates, and replacing a store's items through extgoods.
 * Each case uses its own bill id and checks rows through the count helper or direct queries.
 */
package com.calnotor.ompmodel;

import static org.junit.Assert.assertEquals;

import java.util.Map;

import org.junit.Test;

import com.alibaba.fastjson.JSONObject;

/**
 * Model events built from a promotion bill through calnotor.omp.event.popmodel and its type beans;
 * their life cycle (cancel: see ModelSearchTest).
 */
public class PopModelTest extends ModelTestBase {

	@Test
	public void createmodelStoresTheEventWithItsDefinitionDefaults() {
		String billid = "F1C" + ENT;
		// createmodel answers with the new event's eid.
		long eid = ((Number) ok("calnotor.omp.event.popmodel.createmodel", bill(billid, "6001250"))).longValue();
		Map<String, Object> e = db.queryForMap("select * from `m$events` where eid = ?", eid);
		assertEquals(billid, e.get("billid"));
		// etype and egroup come from the definition seeded for 6001250 (etype 90230, group
		// NORMAL).
		assertEquals("90230", e.get("etype"));
		assertEquals("NORMAL", e.get("egroup"));
		assertEquals("COMB", e.get("dimension"));
		assertEquals(2L, count("m$eventscopeitem", billid, 2021));
		assertEquals(1L, count("m$eventscopeorg", billid, 2021));
		// the same bill again replaces the first model (its rows cancelled, nsta 2022)
		ok("calnotor.omp.event.popmodel.createmodel", bill(billid, "6001250"));
		assertEquals(2L, count("m$eventscopeitem", billid, 2022));
		// The first model's two items are now under 2022 and the new model's two under 2021, so
		// nothing is deleted.
		assertEquals(2L, count("m$eventscopeitem", billid, 2021));
	}

	@Test
	public void typeMethodsFillTheirDefaultsAndRejectIncompleteItems() {
		String billid = "F1G" + ENT;
		JSONObject b = bill(billid, "6002203");
		// Without moduleid, the type method's own definition, 6002203, applies.
		b.remove("moduleid");
		ok("calnotor.omp.event.popmodel.disc.goods", b);
		Map<String, Object> e = db.queryForMap("select * from `m$events` where ent_id = ? and billid = ?", ENT, billid);
		assertEquals("SKU", e.get("dimension"));
		// 1209 sits beside the seeded values: definition pri 12 and SKU dimension order 9.
		assertEquals(1209, e.get("pri"));
		// The items' policy_type 01 matches the definition's typeid.
		assertEquals("01", db.queryForObject("select max(policy_type) from `m$eventscopeitem` where evt_id = ?", String.class, e.get("eid")));
		b.getJSONArray("items").getJSONObject(0).remove("goods_code");
		JSONObject r = call("calnotor.omp.event.popmodel.disc.goods", b);
		// An item with no goods code is rejected with 10000.
		assertEquals("10000", r.getString("returncode"));
	}

	@Test
	public void aFailingLaterCodeModeGroupLeavesNoEventOfTheBillBehind() {
		String billid = "F1R" + ENT;
		JSONObject b = bill(billid, "6002203");
		b.remove("moduleid");
		// one event a code mode: G1's is written before G2's fails on its price mode
		b.getJSONArray("items").getJSONObject(1).fluentPut("codemode", "0000000002").put("prcmode", "9");
		assertEquals("10000", call("calnotor.omp.event.popmodel.disc.goods", b).getString("returncode"));
		// No event of the bill is left, so the group already written was undone with the failed
		// one.
		assertEquals(Long.valueOf(0), db.queryForObject("select count(*) from `m$events` where ent_id = ? and billid = ?", Long.class, ENT, billid));
	}

	@Test
	public void increaseitemAddsExcludedItemsUnderTheEventsRule() {
		String billid = "F2I" + ENT;
		JSONObject b = bill(billid, "6002203");
		b.remove("moduleid");
		ok("calnotor.omp.event.popmodel.disc.goods", b);
		ok("calnotor.omp.event.popmodel.increaseitem", json("{'ent_id':" + ENT + ",'billid':'" + billid
				+ "','items':[{'goods_code':'G3','org_code':'M001','codemode':'0000000001'}]}"));
		Map<String, Object> i = db.queryForMap("select * from `m$eventscopeitem` where ent_id = ? and billid = ? and goods_code = 'G3'", ENT, billid);
		// The added item takes joinmode N, the event's policy type and the event's end date
		// 2099-12-31.
		assertEquals("N|01|2099-12-31", i.get("joinmode") + "|" + i.get("policy_type") + "|" + i.get("end_date"));
		// The new item is linked to the existing event's eid.
		assertEquals(db.queryForObject("select eid from `m$events` where ent_id = ? and billid = ?", Long.class, ENT, billid), i.get("evt_id"));
	}

	@Test
	public void partialDelayMovesTheEndOfTheNamedItemsOnly() {
		String billid = "F2D" + ENT;
		JSONObject b = bill(billid, "6001250");
		for (int i = 0; i < 2; i++) {
			b.getJSONArray("items").getJSONObject(i).fluentPut("sta_date", "2020-01-01").put("end_date", "2030-12-31");
		}
		ok("calnotor.omp.event.popmodel.createmodel", b);
		// Only G1 is named, and the period's end date becomes G1's new end.
		ok("calnotor.omp.event.popmodel.delaymodelsingle", json("{'ent_id':" + ENT + ",'billid':'" + billid
				+ "','items':[{'codemode':'0000000001','goods_code':'G1','org_code':'M001'}],'period':[{'end_date':'2031-06-30'}]}"));
		assertEquals("2031-06-30", db.queryForObject("select end_date from `m$eventscopeitem` where ent_id = ? and billid = ? and goods_code = 'G1' and nsta = 2021",
				String.class, ENT, billid));
		assertEquals("2030-12-31", db.queryForObject("select end_date from `m$eventscopeitem` where ent_id = ? and billid = ? and goods_code = 'G2'",
				String.class, ENT, billid));
	}

	@Test
	public void oldSingleDelayWithSeveralPeriodsReplacesTheItemByOneRowPerPeriod() {
		String billid = "F2P" + ENT;
		ok("calnotor.omp.event.popmodel.createmodel", bill(billid, "6001250"));
		// The answer 2 matches the two periods given.
		assertEquals(2, ((Number) ok("calnotor.omp.event.popmodel.delaymodelsingle_OLD", json("{'ent_id':" + ENT + ",'billid':'" + billid
				+ "','items':[{'codemode':'0000000001','goods_code':'G1'}],'period':[{'end_date':'2031-06-30'},{'end_date':'2031-12-31'}]}"))).intValue());
		// G1 is left with one row under 2021 for each period end.
		assertEquals("2031-06-30,2031-12-31", db.queryForObject("select group_concat(end_date order by end_date) from `m$eventscopeitem`"
				+ " where ent_id = ? and billid = ? and goods_code = 'G1' and nsta = 2021", String.class, ENT, billid));
	}

	@Test
	public void exceptgoodsReplacesTheStoresItemsByCopiesOfItsCatchAllRow() {
		String billid = "F1X" + ENT, corp = "C" + ENT;
		JSONObject b = bill(billid, "6001250");
		// A catch-all item ALL with code mode 0000000000 replaces G2.
		b.getJSONArray("items").getJSONObject(1).fluentPut("goods_code", "ALL").put("codemode", "0000000000");
		long eid = ((Number) ok("calnotor.omp.event.popmodel.createmodel", b)).longValue();
		// The extgoods row ties the corp, at every market ("%"), to this event, and exceptgoods
		// finds the event through it.
		db.update("insert into extgoods (corpid, mktid, eid) values (?, '%', ?)", corp, String.valueOf(eid));
		ok("calnotor.omp.event.popmodel.accnt.exceptgoods", json("{'items':[{'corp_id':'" + corp + "','org_code':'M001','goods_code':'G5','join_mode':'Y','poplsj':0.8},"
				+ "{'corp_id':'" + corp + "','org_code':'M001','goods_code':'%','join_mode':'N'}]}"));
		String q = "select %s from `m$eventscopeitem` where evt_id = ? and goods_code = ? and nsta = ?";
		// G1's row now sits under 2022, so the store's earlier item was set aside.
		assertEquals(Long.valueOf(1), db.queryForObject(String.format(q, "count(*)"), Long.class, eid, "G1", 2022));
		// G5's poplsj is stored as 1.25, which equals 1/0.8, from the 0.8 sent.
		assertEquals(1.25, db.queryForObject(String.format(q, "poplsj"), Double.class, eid, "G5", 2021), 0.000001);
		// an item whose only dimension is the wildcard matches every goods: key "0"
		assertEquals("0", db.queryForObject(String.format(q, "cstr2"), String.class, eid, "%", 2021));
	}
}
