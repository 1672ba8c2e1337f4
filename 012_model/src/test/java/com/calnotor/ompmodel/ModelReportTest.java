/*
 * Creates promotion models through createmodel, runs the report generators, then reads the report
 * tables through db to check the rendered rows. Each bill id ends in ENT, and every query filters
 * on it, so a test sees only its own rows. Generators always run after the models exist, because
 * they read from them. The day-report test deletes its reporttmdd row before an incr run. The
 * today-report test posts a store list to the service on port 18090 before running the
 * GenModelReport handler once per table.
 */
package com.calnotor.ompmodel;

import static org.junit.Assert.assertEquals;

import java.util.Map;

import org.junit.Test;
import org.springframework.web.client.RestTemplate;

import com.alibaba.fastjson.JSONObject;
import com.xxl.job.core.executor.XxlJobExecutor;

/**
 * The omp.event.model.report gen* methods through /rest and GenModelReport's today reports: report rows of the models the
 * test made, rendered from the outside stand-in's master data (goods, leaf categories, stores).
 */
public class ModelReportTest extends ModelTestBase {

	/** A bill of company J1 for the goods at store M001. */
	static JSONObject bill(String billid, String g1, String g2) {
		// Starts from the base bill for "6001250", then overrides corp_id and the goods of the
		// first two items, so the base bill must carry at least two items.
		JSONObject b = bill(billid, "6001250");
		b.put("corp_id", "J1");
		b.getJSONArray("items").getJSONObject(0).put("goods_code", g1);
		b.getJSONArray("items").getJSONObject(1).put("goods_code", g2);
		return b;
	}

	@Test
	public void promotionReportsHoldTheModelsItemsRendered() {
		String billid = "F7R" + ENT;
		JSONObject b = bill(billid, "R1", "R2");
		// popmemo is a comma-separated key:value list; the row below must show fdmode 1, popzkfd
		// with four decimals (2.5 becomes 2.5000) and fdresult X.
		b.getJSONArray("items").getJSONObject(0).put("popmemo", "fdmode:1,popzkfd:2.5,fdresult:X");
		long eid = ((Number) ok("calnotor.omp.event.popmodel.createmodel", b)).longValue();
		ok("omp.event.model.report.genPromotionreport", json("{'execute':'init'}"));
		Map<String, Object> r = db.queryForMap("select * from promotionreport where ent_id = ? and billid = ? and itemcode = 'R1'", ENT, billid);
		assertEquals(eid, ((Number) r.get("evt_id")).longValue());
		// Store M001 and the date range are not set here, so they come from the base bill.
		assertEquals("M001|J1|2020-01-01|2099-12-31", r.get("mktid") + "|" + r.get("corp_id") + "|" + r.get("sdate") + "|" + r.get("edate"));
		// Name, category and vendor come from master data keyed by goods code: R1 renders as
		// "goods R1", category R1, vendor "vendor VR1".
		assertEquals("goods R1|R1|vendor VR1", r.get("itemname") + "|" + r.get("catcode") + "|" + r.get("supid_name"));
		assertEquals("1|2.5000|X", r.get("fdmode") + "|" + r.get("popzkfd") + "|" + r.get("fdresult"));
		ok("omp.event.model.report.genDaypromotionreport", json("{'execute':'init'}"));
		// Ordering group_concat by itemcode gives a fixed order for both items; logdate >=
		// curdate() keeps only rows dated today or later.
		assertEquals("goods R1,goods R2", db.queryForObject("select group_concat(itemname order by itemcode) from daypromotionreport"
				+ " where ent_id = ? and billid = ? and logdate >= curdate()", String.class, ENT, billid));
	}

	@Test
	public void aFailedDayReportRunLeavesItsStartForTheNextRun() {
		String billid = "F7D" + ENT;
		JSONObject b = bill(billid, "D1", "D2");
		// The popzkfd value here is not a number.
		b.getJSONArray("items").getJSONObject(0).put("popmemo", "fdmode:1,popzkfd:x");
		ok("calnotor.omp.event.popmodel.createmodel", b);
		// With the stored row removed, the count below reflects only what this incr run writes.
		db.update("delete from reporttmdd where ent_id = ? and tablename = 'daypromotionreport'", ENT);
		// call is used instead of ok, so the response is kept and becomes the assertion message.
		JSONObject r = call("omp.event.model.report.genDaypromotionreport", json("{'execute':'incr'}"));
		ok("calnotor.omp.event.popmodel.cancelmodel", json("{'ent_id':" + ENT + ",'billid':'" + billid + "'}"));
		assertEquals(r.toJSONString(), Long.valueOf(0), db.queryForObject("select count(*) from reporttmdd where ent_id = ?"
				+ " and tablename = 'daypromotionreport'", Long.class, ENT));
	}

	@Test
	public void todayReportsHoldTheLastEventOfEachGoodsAtTheStore() throws Exception {
		ok("calnotor.omp.event.popmodel.createmodel", bill("F6T" + ENT, "T1", "T2"));
		// Both bills name T1 and T2 at the same store; only the second event id is kept, because
		// each goods row must carry the later event.
		long eid = ((Number) ok("calnotor.omp.event.popmodel.createmodel", bill("F6U" + ENT, "T1", "T2"))).longValue();
		// Saves an answer for omc.mdm.org.search listing stores 0000 and M001, so the job reads
		// those stores.
		new RestTemplate().postForObject("http://127.0.0.1:18090/rest?method=stub.mdm.save&ent_id=" + ENT,
				json("{'method':'omc.mdm.org.search','rows':[{'code':'0000'},{'code':'M001'}]}").toJSONString(), String.class);
		for (String ver : new String[] { "todaypromotion", "todaypromotion_batch" }) {
			// ver selects the target table, and the query below reads from the table named by ver.
			XxlJobExecutor.loadJobHandler("GenModelReport").execute("{'ver':'" + ver + "','ent_id':'" + ENT + "'}");
			// Each row is code, name, section and evt_id; section equals the goods code.
			assertEquals(ver, "T1 goods T1 T1 " + eid + ",T2 goods T2 T2 " + eid, db.queryForObject("select group_concat(concat_ws(' ',"
					+ " itemcode, itemname, section, evt_id) order by itemcode) from " + ver + " where ent_id = ? and itemcode like 'T%'", String.class, ENT));
		}
	}
}
