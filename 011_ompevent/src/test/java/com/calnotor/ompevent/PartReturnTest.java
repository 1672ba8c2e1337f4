/*
 * Saves a two-line sale and waits for its gain calculation. It then turns the same request into
 * the return of one piece of the second line. Finally it checks how checkreturn splits the
 * answer's payments into a refund and ZKKH.
 */
package com.calnotor.ompevent;

import static org.junit.Assert.assertEquals;

import javax.sql.DataSource;

import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.jdbc.core.JdbcTemplate;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

/** The return of part of a line. */
public class PartReturnTest extends OmpeventTestBase {

	/**
	 * The event database, where saleorders and its invoice_status are read.
	 */
	@Autowired
	@Qualifier("datasourceEvent")
	DataSource orders;

	/**
	 * G005 180 + G006 30 x 2 share event 9005's 30 off (22.5 / 7.5, paid 210). Returning one G006 refunds what it paid
	 * (26.25); the rest (210) still earns the whole 30 off, so the return adds the 3.75 it now earns instead of taking
	 * anything back: 30 in all.
	 */
	@Test
	public void partOfALineIsReturned() throws Exception {
		String billno = billno();
		JSONObject p = basket(billno, 1, 2, 210);
		JSONObject bill = p.getJSONObject("bill_detail");
		JSONArray rows = bill.getJSONArray("sell_details");
		rows.getJSONObject(0).putAll(JSON.parseObject("{'itemcode':'G005','barcode':'690005','price':180,'list_amount':180,'sale_amount':180}"));
		// qty stays 2 from basket, so the line totals 60 = 30 × 2.
		rows.getJSONObject(1).putAll(JSON.parseObject("{'itemcode':'G006','barcode':'690006','price':30,'list_amount':60,'sale_amount':60}"));
		assertEquals("0", call("calnotor.omp.event.coupongain.saveorder", p).getString("returncode"));
		JdbcTemplate db = new JdbcTemplate(orders);
		// Polls up to 100 times at 200 ms (20 s); if status Y never comes, the test goes on
		// anyway.
		for (int i = 0; i < 100 && !"Y".equals(db.queryForObject("select invoice_status from saleorders where billno = ?", String.class, billno)); i++) {
			Thread.sleep(200);
		}
		bill.fluentPut("billno", "R" + billno).fluentPut("invoice_type", "4").fluentPut("original_billno", billno).remove("sell_payments");
		// After row 0 is removed, G006 sits at index 0 but still refers to row 2 of the original
		// bill.
		rows.remove(0);
		rows.getJSONObject(0).fluentPut("rowno", 1).fluentPut("original_billno", billno).fluentPut("original_rowno", 2).fluentPut("qty", 1).fluentPut("list_amount", 30).put("sale_amount", 30);
		JSONObject r = call("calnotor.omp.event.salereturn.checkreturn", p);
		assertEquals(r.toJSONString(), "0", r.getString("returncode"));
		// ZKKH payments are summed apart from all others, which count as the refund.
		double refund = 0, zkkh = 0;
		for (Object o : r.getJSONObject("data").getJSONObject("bill_detail").getJSONArray("sell_payments")) {
			JSONObject pay = (JSONObject) o;
			if ("ZKKH".equals(pay.getString("paytype"))) {
				zkkh += pay.getDoubleValue("money");
			} else {
				refund += pay.getDoubleValue("money");
			}
		}
		// 26.25 = 30 less half of G006's 7.5 share, since one of its two pieces comes back.
		assertEquals(26.25, refund, 0.001);
		assertEquals(3.75, zkkh, 0.001);
	}
}
