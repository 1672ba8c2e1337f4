package com.calnotor.ompwork;

import static org.junit.Assert.assertEquals;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpServer;

/** B19 the single-item check forwarded to program D; B23 the batch audit of imported bills. */
public class ForwardAuditJobTest extends RestTestBase {

	/**
	 * B19: the check goes to D's calnotor.omp.event.promotion.calcsingle for the asked market, the body
	 * without it, and D's answer comes back. D is another program: the test answers on D's port 8084.
	 */
	@Test
	public void checkForwardedToD() throws Exception {
		List<String> calls = new CopyOnWriteArrayList<String>();
		HttpServer d = answer(8084, calls, "{\"returncode\":\"0\",\"data\":{\"popprice\":7.5}}");
		try {
			assertEquals("7.5", ok("omp.work.checkpop.calcsingle", 19, "{'market':'M19','goods_code':'G1'}").getJSONObject("data")
					.getString("popprice"));
		} finally {
			d.stop(0);
		}
		String call = calls.get(0);
		assertEquals(true, call.matches("method=calnotor.omp.event.promotion.calcsingle&ent_id=19.*market=M19.*"));
		assertEquals("{\"goods_code\":\"G1\"}", JSON.parseObject(call.substring(call.indexOf(' ') + 1)).toJSONString());
	}

	/** B23: the unaudited imported bills (tenant 0) of a store and inputer get audited; others stay. */
	@Test
	public void importedBillsAudited() throws Exception {
		clear(0, "popeventhead", "popeventdetail");
		define("6002206");
		String bill = "{'billmoduleid':'6002206','corpid':'C1','tpid':'0','mktid':'%s','sdate':'2030-01-01',"
				+ "'edate':'2030-01-31','popeventdetail':[{'popsetmodel':'1','popjoinmodel':'Y','gbid':'%s','popzkfd':8}]}";
		for (String b : new String[] { "M23 G1", "M23 G2", "M24 G3" }) {
			ok("omp.work.event.save", 0, String.format(bill, (Object[]) b.split(" ")));
		}
		JSONObject resp = ok("impBatchAudbill.impPopEventAudit", 0, "{'mkt':'M23','inputer':'T1'}");
		assertEquals(resp.toJSONString(), false, resp.getJSONObject("data").containsKey("errmsg"));
		assertEquals("M23:Y,M23:Y,M24:N", one("select group_concat(mktid, ':', billstatus order by mktid, billstatus) "
				+ "from popeventhead where ent_id = 0"));
	}
}
