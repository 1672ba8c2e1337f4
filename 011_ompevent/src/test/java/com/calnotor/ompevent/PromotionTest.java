package com.calnotor.ompevent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.calnotor.omp.event.entity.calc.CalcConfig;

/** The promotion engine and its rules. */
public class PromotionTest extends OmpeventTestBase {

	@Autowired
	private CalcConfig calcConfig;

	/** G001 (2 x 100) gets event 9001's special price 80, G002 none. */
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

	/** Calcbatch with no match dimensions configured: only the all-dimension rules count, so G001 keeps its price. */
	@Test
	public void calcbatchWithoutMatchDimensions() {
		List<String> dimens = calcConfig.getMatchDimen();
		calcConfig.setMatchDimen(new ArrayList<String>());
		try {
			JSONObject r = call("calnotor.omp.event.promotion.calcbatch", basket(billno(), 2, 1, 0));
			assertEquals(r.toJSONString(), "0", r.getString("returncode"));
			assertEquals(250d, r.getJSONObject("data").getJSONObject("bill_detail").getDoubleValue("ought_pay"), 0.001);
		} finally {
			calcConfig.setMatchDimen(dimens);
		}
	}

	/** Mutilcalc: G001 asked in two markets gets event 9001 on each market's line. */
	@Test
	public void mutilcalcFindsTheEventInEveryMarket() {
		JSONObject r = call("calnotor.omp.event.promotion.mutilcalc",
				"{'sale_date':'2026-06-01 10:00:00','channel':'POS','mktid':'M001,M002','item_code':'G001','qty':1,'consumers_type':'01','price':100}");
		assertEquals(r.toJSONString(), "0", r.getString("returncode"));
		JSONObject g = r.getJSONArray("data").getJSONObject(0);
		assertEquals("G001", g.getString("itemcode"));
		assertEquals(r.toJSONString(), "B9001 B9001", g.getJSONArray("bills").getJSONObject(0).getString("billno") + " " + g.getJSONArray("bills").getJSONObject(1).getString("billno"));
	}

	/** The item scope of event 9001, grouped by coding mode. */
	@Test
	public void getpromlistListsTheEventGoods() {
		JSONObject r = call("calnotor.omp.event.promotion.getpromlist", "{'event_id':9001,'mana_unit':'C001','sale_date':'2026/06/01'}");
		assertEquals("G001", r.getJSONObject("data").getJSONObject("0000000001").getJSONArray("goods").getJSONObject(0).getString("code"));
		assertEquals("50004", call("calnotor.omp.event.promotion.getpromlist", "{'event_id':9001}").getString("returncode"));
	}

	/** A member's coupon 02/A (balance 50) is usable on G001 at 20 per 100 of it, so 40 of 2 x G001; the discount event stays out. */
	@Test
	public void couponuseLimitsTheCouponByItsRule() {
		String cid = billno();
		grantCoupons(cid, "A");
		JSONObject p = basket(billno(), 2, 1, 0);
		p.getJSONObject("bill_detail").put("consumers_id", cid);
		JSONObject r = call("calnotor.omp.event.couponuse.get", p);
		assertEquals(r.toJSONString(), "0", r.getString("returncode"));
		JSONObject d = r.getJSONObject("data");
		assertEquals(250d, d.getJSONObject("bill_detail").getDoubleValue("ought_pay"), 0.001);
		assertEquals(40d, d.getJSONArray("coupon_uses").getJSONObject(0).getDoubleValue("available"), 0.001);
		// paying 40 with it takes 40 from the account
		r = call("calnotor.omp.event.couponuse.consume", "{'calc_billid':'" + d.getString("calc_billid") + "','billno':'" + billno() + "','channel':'POS','type':'0',"
				+ "'sell_payments':[{'rowno':1,'flag':'1','paytype':'02','paycode':'0402','payname':'Coupon','coupon_group':'02','coptype':'A','consumers_id':'" + cid
				+ "','payno':'0','rate':1,'amount':40,'money':40}]}");
		assertEquals(r.toJSONString(), "0", r.getString("returncode"));
		String left = rest.postForObject("http://127.0.0.1:18090/rest?method=ocm.accnt.get&ent_id=1", "{'cid':'" + cid + "'}", String.class);
		assertEquals(left, 10d, JSON.parseObject(left).getJSONObject("data").getJSONArray("cust_accnts").getJSONObject(0).getDoubleValue("balance"), 0.001);
	}

	/** Event 9011 reckons coupon 02/C on the rest of the order: 100 of G015 is one ladder hit, so 20 of the 100 of G016. */
	@Test
	public void couponuseWithoutConditionKeepsTheLadderHits() {
		String cid = billno();
		grantCoupons(cid, "C");
		JSONObject p = basket(billno(), 1, 2, 0);
		p.getJSONObject("bill_detail").put("consumers_id", cid);
		p.getJSONObject("bill_detail").getJSONArray("sell_details").getJSONObject(0).fluentPut("itemcode", "G015").put("barcode", "G015");
		p.getJSONObject("bill_detail").getJSONArray("sell_details").getJSONObject(1).fluentPut("itemcode", "G016").put("barcode", "G016");
		call("EventRuleUtils.flush", "{'keys':'rule'}");
		JSONObject r = call("calnotor.omp.event.couponuse.get", p);
		assertEquals(r.toJSONString(), 20d, r.getJSONObject("data").getJSONArray("coupon_uses").getJSONObject(0).getDoubleValue("available"), 0.001);
	}

	/** Books 50 of coupon 02/type on the customer's account at the outside account service. */
	private void grantCoupons(String cid, String type) {
		rest.postForObject("http://127.0.0.1:18090/rest?method=ocm.accnt.change&ent_id=1", "{'cust_accnt_changes':[{'cid':'" + cid
				+ "','group_id':'02','type_id':'" + type + "','trans_type':'01','amount':50,'eff_date':'2026-01-01','exp_date':'2099-12-31'}]}", String.class);
	}

	/** The front node's event list holds the events in force on the date. */
	@Test
	public void geteventlistReturnsEventsInForce() {
		JSONObject r = call("calnotor.omp.event.initevent.geteventlist", "{'queryid':'event.init.geteventlist','sale_date':'2026-06-01','billid':'B9001'}");
		assertEquals(9001L, r.getJSONObject("data").getJSONArray("report").getJSONObject(0).getLongValue("eid"));
		r = call("calnotor.omp.event.initevent.geteventlist", "{'queryid':'event.init.geteventlist','sale_date':'2010-06-01','billid':'B9001'}");
		assertEquals(0, r.getJSONObject("data").getJSONArray("report").size());
	}

	/** The session's tenant is queried even when the request names another one. */
	@Test
	public void geteventlistKeepsTheSessionTenant() {
		JSONObject r = call("calnotor.omp.event.initevent.geteventlist", "{'queryid':'event.init.geteventlist','billid':'B9001','ent_id':2}");
		assertEquals(1L, r.getJSONObject("data").getJSONArray("report").getJSONObject(0).getLongValue("ent_id"));
	}

	/** Flushing the rule cache answers the keys it emptied. */
	@Test
	public void flushEmptiesTheRuleCache() {
		JSONObject r = call("EventRuleUtils.flush", "{'keys':'rule,nopay'}");
		assertEquals(r.toJSONString(), "0", r.getString("returncode"));
		assertTrue(r.getJSONObject("data").containsKey("OCP:EventRuleUtils") && r.getJSONObject("data").containsKey("OMP:NPAY:MEM"));
	}

	/** Per goods and customer type, the member discount rate found; goods without one give no row. */
	@Test
	public void custrightsReportsTheVipRate() {
		JSONObject r = call("calnotor.omp.event.report.custrights", "{'channel_id':'POS','custtype':'VIP1','sale_date':'2026-06-01 10:00:00','item_code':'G008,G009'}");
		assertEquals(r.toJSONString(), 1, r.getJSONObject("data").getIntValue("total_results"));
		JSONObject row = r.getJSONObject("data").getJSONArray("datalist").getJSONObject(0);
		assertEquals("G009 VIP1 B9002", row.getString("item_code") + " " + row.getString("custtype") + " " + row.getString("zk_billno"));
		assertEquals(0.9, row.getDoubleValue("zk_rate"), 0.001);
		assertEquals("10000", call("calnotor.omp.event.report.custrights", "{'item_code':'G009'}").getString("returncode"));
	}
}
