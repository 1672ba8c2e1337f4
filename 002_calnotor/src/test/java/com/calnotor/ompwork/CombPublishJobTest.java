package com.calnotor.ompwork;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

/** Publish registration and modify-event bills; combination store allocation. */
public class CombPublishJobTest extends RestTestBase {

	String save(String bean, String body) throws Exception {
		// Saves for tenant 12 and returns the billno of the first data row.
		return ok(bean + ".save", 12, body).getJSONArray("data").getJSONObject(0).getString("billno");
	}

	String audit(String billno) throws Exception {
		// Returns the code instead of asserting, so refusals (50000) can be compared.
		return rest("omp.work.comballo.billaudit", 12, JSON.parse("{'billno':'" + billno + "'}")).getString("returncode");
	}

	int stores() throws Exception {
		// The number of stores combination B12A is assigned to.
		return ok("omp.work.combsearch.mktSearch", 12, "{'combcode':'B12A'}").getJSONObject("data").getJSONArray("mkt").size();
	}

	/** A pcid with a publish record is published, another not; an audited modify bill gets a PromNo. */
	@Test
	public void publishedAndModifyAudit() throws Exception {
		clear(12, "poppublishhead", "modifyeventhead");
		// PC1 gets a publish record; PC2 gets none, hence "YN" below.
		jdbc.update("insert into poppublishhead (ph_key, ent_id, billno, pcid) values (1201, 12, 'PB12', 'PC1')");
		String isfb = "omp.work.poppublish.isfb", m = save("omp.work.modify", "{'billmoduleid':'6002301','corpid':'C1','sdate':"
				+ "'2030-01-01','edate':'2030-01-31','modifyeventdetail':[{'popsetmodel':'1','popjoinmodel':'Y'}]}");
		assertEquals("YN", ok(isfb, 12, "{'type':'pcid','pcid':'PC1'}").getJSONObject("data").getString("isfb")
				+ ok(isfb, 12, "{'type':'pcid','pcid':'PC2'}").getJSONObject("data").getString("isfb"));
		ok("omp.work.modify.billaudit", 12, "{'billno':'" + m + "'}");
		// The promno > 0 condition makes the same check also require a PromNo.
		assertEquals("Y", one("select billstatus from modifyeventhead where ent_id = 12 and billno = ? and promno > 0", m));
	}

	/** The published heads' events, by their list and sold-out flags; an unpublished head's not. */
	@Test
	public void publishDefinitions() throws Exception {
		clear(12, "poppublishhead");
		String ins = "insert into poppublishhead (ph_key, ent_id, billno, event_id, status, show_in_list, iszd) values (?, 12, ?, ?, ?, ?, ?)";
		// PD1 is listed, PD2 is flagged sold out, and PD3 has status N, so event 503 appears in
		// neither list.
		jdbc.update(ins, 1211, "PD1", "501", "Y", "Y", "N");
		jdbc.update(ins, 1212, "PD2", "502", "Y", "N", "Y");
		jdbc.update(ins, 1213, "PD3", "503", "N", "Y", "Y");
		JSONObject def = ok("omp.work.poppublish.getPopPublishDef", 12, "{'ent_id':12}").getJSONObject("data");
		assertEquals("[{\"event_id\":\"501\"}] [{\"event_id\":\"502\"}]", def.getString("showActivityDay") + " " + def.getString("showSoldOut"));
	}

	/**
	 * An allocation (6005102) of a combination in force assigns it to the store once: a second
	 * and one of a missing combination are refused; a cancel (6005103) takes it off (its status says so), a second is refused.
	 */
	@Test
	public void comboAllocation() throws Exception {
		clear(12, "comballothead", "comballotdetail", "combgoodshead");
		// Earlier runs' store assignments of the B12 codes are removed so the first allocation
		// starts with no store.
		jdbc.update("delete from combmkt where combcode like 'B12%'");
		jdbc.update("insert into combgoodshead (ph_key, ent_id, billno, combcode, billstatus) values (1202, 12, 'CG12', 'B12A', 'Y')");
		String alloc = "{'billmoduleid':'%s','corpid':'C1','comballotdetail':[{'combcode':'%s','mktid':'M1'}]}";
		String a = save("omp.work.comballo", String.format(alloc, "6005102", "B12A"));
		String b = save("omp.work.comballo", String.format(alloc, "6005102", "B12A"));
		String x = save("omp.work.comballo", String.format(alloc, "6005102", "B12X"));
		// a assigns (0), b repeats it (50000), x names the missing B12X (50000), and one store
		// remains.
		assertEquals("0 50000 50000 1", audit(a) + " " + audit(b) + " " + audit(x) + " " + stores());
		String c = save("omp.work.comballo", String.format(alloc, "6005103", "B12A"));
		String d = save("omp.work.comballo", String.format(alloc, "6005103", "B12A"));
		// c cancels (0), d repeats the cancel (50000), and no store is left.
		assertEquals("0 50000 0", audit(c) + " " + audit(d) + " " + stores());
		assertEquals("Y", ok("omp.work.comballo.statusSearch", 12, "{'combcode':'B12A'}").getJSONObject("data").getJSONArray("data")
				.getJSONObject(0).getString("iscancel"));
	}
}
