package com.calnotor.ompwork;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import com.alibaba.fastjson.JSONObject;
import com.calnotor.ocp.test.ProgramRunner;

/** The single-item check forwarded to program D; the batch audit of imported bills. */
public class ForwardAuditJobTest extends RestTestBase {

	/**
	 * The check goes to D's calnotor.omp.event.promotion.calcsingle (program D on 8084) for the asked
	 * market, and D's calculation of the basket comes back.
	 */
	@Test
	public void checkForwardedToD() throws Exception {
		// D must be listening on 8084 before the check is forwarded there.
		ProgramRunner.start("011_ompevent", 8084);
		JSONObject bill = ok("omp.work.checkpop.calcsingle", 19, "{'market':'M19','calc_mode':'0','bill_detail':{'billno':'B19',"
				+ "'channel':'POS','market':'M19','term_no':'01','term_invoiceno':1,'term_operator':'OP1','mana_unit':'C1',"
				+ "'invoice_type':'1','sale_date':'2026-06-01 10:00:00','sell_details':[{'rowno':1,'itemcode':'G1','barcode':'G1',"
				+ "'flag':'1','price':12.5,'qty':2,'list_amount':25,'sale_amount':25}]}}").getJSONObject("data").getJSONObject("bill_detail");
		// The body carries no ent_id, so 19 in the result comes from the tenant of the call.
		assertEquals(19, bill.getIntValue("ent_id"));
		// 12.5 x 2 = 25 is the basket's sale amount and comes back as ought_pay.
		assertEquals(25.0, bill.getDoubleValue("ought_pay"), 0);
	}

	/** The unaudited imported bills (tenant 0) of a store and inputer get audited; others stay. */
	@Test
	public void importedBillsAudited() throws Exception {
		clear(0, "popeventhead", "popeventdetail");
		define("6002206");
		String bill = "{'billmoduleid':'6002206','corpid':'C1','tpid':'0','mktid':'%s','sdate':'2030-01-01',"
				+ "'edate':'2030-01-31','popeventdetail':[{'popsetmodel':'1','popjoinmodel':'Y','gbid':'%s','popzkfd':8}]}";
		for (String b : new String[] { "M23 G1", "M23 G2", "M24 G3" }) {
			// Each entry splits into the mktid and gbid of one bill.
			ok("omp.work.event.save", 0, String.format(bill, (Object[]) b.split(" ")));
		}
		JSONObject resp = ok("impBatchAudbill.impPopEventAudit", 0, "{'mkt':'M23','inputer':'T1'}");
		assertEquals(resp.toJSONString(), false, resp.getJSONObject("data").containsKey("errmsg"));
		// Ordered by mktid, so the two M23 rows come before M24's, which lies outside the asked
		// store and stays N.
		assertEquals("M23:Y,M23:Y,M24:N", one("select group_concat(mktid, ':', billstatus order by mktid, billstatus) "
				+ "from popeventhead where ent_id = 0"));
	}
}
