package com.calnotor.ompevent;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

/** Promotion limits, counted from the limit log (limitcheck, and calc of a limited policy). */
public class LimitTest extends OmpeventTestBase {

	/** limit key of event 9004's policy 9104 (POLY, scd 0, level 1, all coupon types) */
	private static final String KEY = "POLY_0_9104_1_%_null_";

	/** A basket of one G003 (price 50), which event 9004 sells at 40 once in all. */
	private static JSONObject g003() {
		// qty2 0 leaves a single line, and pay 0 leaves no payment.
		JSONObject p = basket(billno(), 1, 0, 0);
		JSONObject row = p.getJSONObject("bill_detail").getJSONArray("sell_details").getJSONObject(0);
		row.putAll(JSON.parseObject("{'itemcode':'G003','barcode':'690003','price':50,'list_amount':50,'sale_amount':50}"));
		return p;
	}

	/**
	 * The discount of the only line.
	 */
	private static double discount(JSONObject r) {
		return r.getJSONObject("data").getJSONObject("bill_detail").getJSONArray("sell_details").getJSONObject(0).getDoubleValue("total_discount");
	}

	/**
	 * A null market is sent as JSON null, not as the text "null"; events maps limit keys to their
	 * limits.
	 */
	private String used(String market, String events) {
		JSONObject r = call("calnotor.omp.event.promotion.limitcheck", "{'limit_method':'calcRemainderLimit','limit_mode':'POLY','ent_id':1,"
				+ "'sale_date':'2026-06-01','market':" + (market == null ? "null" : "'" + market + "'") + ",'limit_events':" + events + "}");
		// The answer under KEY + EVTSTOT reads limit|used, as the assertions below compare it.
		return r.getJSONObject("data").getJSONObject("limit_events").getString(KEY + "EVTSTOT");
	}

	@Test
	public void usedUpLimitStopsThePromotion() {
		// Before any log the one time is still free: 50 sold at 40 gives 10 off.
		JSONObject r = call("calnotor.omp.event.promotion.calc", g003());
		assertEquals(r.toJSONString(), 10d, discount(r), 0.001);
		// the one time is used (in M001); calc then leaves G003 at its price
		call("LimitCheckPolicy.insertEventLimitLogs", "{'limitlogs':[{'ent_id':1,'evt_id':9004,'evt_scd':0,'evt_level':1,'policy_id':9104,'billno':'"
				+ billno() + "','market':'M001','popcs':1,'popsl':1,'popje':10,'affirm_status':'Y','limit_mode':'POLY','cop_type':'A'}]}");
		// Same basket after the log: the limit is used up, so no discount.
		r = call("calnotor.omp.event.promotion.calc", g003());
		assertEquals(r.toJSONString(), 0d, discount(r), 0.001);
		// limitcheck answers limit|used: used in all markets and in M001, none in M002
		assertEquals("1,0,0|1,1.0,10.0", used(null, "{'" + KEY + "EVTSTOT':'1,0,0'}"));
		// With INMARKET M use is counted per market, so the one log in M001 shows there and not in
		// M002.
		String inmarket = "{'" + KEY + "EVTSTOT':'1,0,0','" + KEY + "INMARKET':'M'}";
		assertEquals("1,0,0|1,1.0,10.0", used("M001", inmarket));
		assertEquals("1,0,0|0,0.0,0.0", used("M002", inmarket));
		// and refuses the promotion line of an order that would use it again
		r = call("calnotor.omp.event.promotion.limitcheck", "{'limit_method':'checkPromotionLimit','scene':'COLLECT','calc_order':{'ent_id':1,'billno':'"
				+ billno() + "','market':'M001','sale_date':'2026-06-01 10:00:00','limit_events':{'" + KEY + "EVTSTOT':'1,0,0'},"
				+ "'sell_details':[{'rowno':1,'flag':'1','qty':1,'pop_details':[{'pop_event_id':9004,'pop_event_scd':0,'pop_event_level':1,"
				+ "'pop_policy_id':9104,'pop_mode':'0','discount_amount':10}]}]}}");
		// pop_mode X marks the refused promotion line.
		assertEquals(r.toJSONString(), "X", r.getJSONObject("data").getJSONObject("calc_order").getJSONArray("sell_details").getJSONObject(0)
				.getJSONArray("pop_details").getJSONObject(0).getString("pop_mode"));
	}
}
