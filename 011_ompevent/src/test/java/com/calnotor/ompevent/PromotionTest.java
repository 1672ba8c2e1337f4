package com.calnotor.ompevent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.alibaba.fastjson.JSONObject;

/** D1, D2, D4, D12, D14: the promotion engine and its rules. */
public class PromotionTest extends OmpeventTestBase {

	/** D1: G001 (2 x 100) gets event 9001's special price 80, G002 none. */
	@Test
	public void calcAppliesTheSpecialPrice() {
		JSONObject r = call("calnotor.omp.event.promotion.calc", basket(billno(), 2, 1, 0));
		assertEquals(r.toJSONString(), "0", r.getString("returncode"));
		JSONObject bill = r.getJSONObject("data").getJSONObject("bill_detail");
		assertEquals(210d, bill.getDoubleValue("ought_pay"), 0.001);
		JSONObject g1 = bill.getJSONArray("sell_details").getJSONObject(0);
		assertEquals(40d, g1.getDoubleValue("total_discount"), 0.001);
		assertEquals(9001L, g1.getJSONArray("pop_details").getJSONObject(0).getLongValue("pop_event_id"));
		assertEquals(0d, bill.getJSONArray("sell_details").getJSONObject(1).getDoubleValue("total_discount"), 0.001);
	}

	/** D2: the item scope of event 9001, grouped by coding mode. */
	@Test
	public void getpromlistListsTheEventGoods() {
		JSONObject r = call("calnotor.omp.event.promotion.getpromlist", "{'event_id':9001,'mana_unit':'C001','sale_date':'2026/06/01'}");
		assertEquals("G001", r.getJSONObject("data").getJSONObject("0000000001").getJSONArray("goods").getJSONObject(0).getString("code"));
		assertEquals("50004", call("calnotor.omp.event.promotion.getpromlist", "{'event_id':9001}").getString("returncode"));
	}

	/** D4: the coupon-use calculation looks only for coupon/point use rules, so the discount event stays out. */
	@Test
	public void couponuseGetCalculatesTheBasket() {
		JSONObject p = basket(billno(), 2, 0, 0);
		p.getJSONObject("bill_detail").put("consumers_id", "C1");
		JSONObject r = call("calnotor.omp.event.couponuse.get", p);
		assertEquals(r.toJSONString(), "0", r.getString("returncode"));
		assertEquals("USERULE", r.getJSONObject("data").getString("calc_scene"));
		assertEquals(200d, r.getJSONObject("data").getJSONObject("bill_detail").getDoubleValue("ought_pay"), 0.001);
	}

	/** D12: the front node's event list holds the events in force on the date. */
	@Test
	public void geteventlistReturnsEventsInForce() {
		JSONObject r = call("calnotor.omp.event.initevent.geteventlist", "{'queryid':'event.init.geteventlist','sale_date':'2026-06-01','billid':'B9001'}");
		assertEquals(9001L, r.getJSONObject("data").getJSONArray("report").getJSONObject(0).getLongValue("eid"));
		r = call("calnotor.omp.event.initevent.geteventlist", "{'queryid':'event.init.geteventlist','sale_date':'2010-06-01','billid':'B9001'}");
		assertEquals(0, r.getJSONObject("data").getJSONArray("report").size());
	}

	/** D14: flushing the rule cache answers the keys it emptied. */
	@Test
	public void flushEmptiesTheRuleCache() {
		JSONObject r = call("EventRuleUtils.flush", "{'keys':'rule,nopay'}");
		assertEquals(r.toJSONString(), "0", r.getString("returncode"));
		assertTrue(r.getJSONObject("data").containsKey("OCP:EventRuleUtils") && r.getJSONObject("data").containsKey("OMP:NPAY:MEM"));
	}
}
