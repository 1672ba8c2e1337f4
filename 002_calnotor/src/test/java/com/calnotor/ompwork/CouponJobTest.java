package com.calnotor.ompwork;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.calnotor.ocp.taskcore.service.TaskProducer;

/** A BATCHADDCOUPON message issues a member's coupons; coupon-type checks. */
public class CouponJobTest extends RestTestBase {

	@Test
	public void batchAddCouponMessage() throws Exception {
		clear(24, "baccntadjciddet");
		// Only C24 is named in the message, so C25 must stay N.
		jdbc.update("insert into baccntadjciddet (ph_key, ent_id, billno, cid, status) values (2401, 24, 'CA24', 'C24', 'N'), "
				+ "(2402, 24, 'CA24', 'C25', 'N')");
		// A type id per run means the member accounts service holds no earlier account of this
		// type.
		String tid = "T24" + System.currentTimeMillis();
		TaskProducer.produce(24, "BATCHADDCOUPON", "COUPONACTIVITY", "CA24-C24", JSON.parse("{'ent_id':24,'billno':'CA24',"
				+ "'cid':'C24','tid':'" + tid + "','group_id':'G','face_val':5,'custlimit':2}"));
		String sql = "select group_concat(cid, ':', status order by cid) from baccntadjciddet where ent_id = 24";
		// Waits at most 120 x 500 ms = 60 s, stopping once C24 shows Y.
		for (int i = 0; i < 120 && !one(sql).startsWith("C24:Y"); i++) {
			Thread.sleep(500);
		}
		assertEquals("C24:Y,C25:N", one(sql));
		// the member holds one account of the type, of 2 coupons at 5
		JSONArray accnts = post("http://127.0.0.1:18090/rest?method=calnotor.ocm.accnt.get&ent_id=24", JSON.parse("{'cid':'C24','type_id':'"
				+ tid + "'}")).getJSONObject("data").getJSONArray("cust_accnts");
		// custlimit 2 coupons at face_val 5 give the balance 10.
		assertEquals("1 10", accnts.size() + " " + accnts.getJSONObject(0).getIntValue("balance"));
		// The failed members of the bill, paged
		jdbc.update("update baccntadjciddet set status = 'X' where ph_key = 2402");
		assertEquals(1, ok("omp.work.couponactivity.getciderrlist", 24, "{'billno':'CA24','page_size':20}").getJSONObject("data")
				.getIntValue("page_count"));
	}

	String check(String method, String body, String field) throws Exception {
		return ok("omp.work.billaccnttype." + method, 24, body).getJSONObject("data").getString(field);
	}

	/**
	 * A rule id is known in globrule; a type code held by another bill at the member accounts service
	 * is taken; a type's scope counts its store and channel rows; its use counts the bills on it.
	 */
	@Test
	public void couponTypeChecks() throws Exception {
		// replace keeps the row from failing on a rerun.
		jdbc.update("replace into globrule (ent_id, ruleid, key1, key2) values (24, 'B7R', '', '')");
		// retcode is 1 for the known B7R and 0 for the unknown B7X.
		assertEquals("10", check("checkGlobrule", "{'ruleid':'B7R'}", "retcode") + check("checkGlobrule", "{'ruleid':'B7X'}", "retcode"));
		String t = "B7T" + System.currentTimeMillis(), type = "{'tid':'" + t + "','group_id':'G','billno':'%s'}", ask = "{'accnttype':'" + t + "'}";
		// a code the member accounts service does not hold is free
		ok("omp.work.billaccnttype.checkAccnttype", 24, String.format(type, "AT1"));
		post("http://127.0.0.1:18090/rest?method=calnotor.ocm.accnttype.create&ent_id=24", JSON.parse(String.format(type, "AT1")));
		// Once AT1's code exists at the service, AT1 itself still passes; the next line shows
		// another bill, AT2, is refused with 10000.
		ok("omp.work.billaccnttype.checkAccnttype", 24, String.format(type, "AT1"));
		assertEquals("10000", rest("omp.work.billaccnttype.checkAccnttype", 24, JSON.parse(String.format(type, "AT2"))).getString("returncode"));
		clear(24, "billmktdetail", "billchanneldetail", "popeventhead");
		jdbc.update("replace into baccnttypehead (ph_key, ent_id, billno, tid) values (2403, 24, 'AT1', ?)", t);
		jdbc.update("insert into billmktdetail (ph_key, ent_id, billno, mktid) values (2404, 24, 'AT1', 'M1')");
		jdbc.update("insert into billchanneldetail (ph_key, ent_id, billno, chid, cancelflag) values (2405, 24, 'AT1', 'C1', 'Y')");
		// Scope gives 1 from the store and channel rows; use gives 0 while no event bill names the
		// type.
		assertEquals("10", check("checkaccnttypeyy", ask, "cnt") + check("checkaccnttypeuse", ask, "cnt"));
		// An event bill naming the type in zkqtype counts as one use.
		jdbc.update("insert into popeventhead (ph_key, ent_id, billno, zkqtype) values (2406, 24, 'PE24', ?)", t);
		assertEquals("1", check("checkaccnttypeuse", ask, "cnt"));
	}
}
