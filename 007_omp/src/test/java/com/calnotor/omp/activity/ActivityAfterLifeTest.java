package com.calnotor.omp.activity;

import static org.junit.Assert.assertEquals;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.calnotor.ocp.common.util.HttpUtils;

import org.junit.Test;

/** After the purchase: delivery, cancel, online refund and offline reversal of bought coupons. */
public class ActivityAfterLifeTest extends ActivityRestBase {
	static final String BUY = "calnotor.omp.activities.buycoupon.";

	/** A new member's order on channel of num coupons (2.5 each, face value 10) of a new activity, keys order_no, saleno. */
	JSONObject order(String channel, int num) {
		// Each coupon costs 2.5 and has a face value of 10, so two bought coupons give a balance
		// of 20.
		long id = newActivity("1", "{cash:2.5,facevalue:10,totnum:100}");
		// A fresh cid starts with no orders and no balance. The amount must equal 2.5 × num, or
		// submitorder refuses it.
		JSONObject buy = json("{ctype:'01'}").fluentPut("channel_id", channel).fluentPut("event_id", id).fluentPut("cid", "C3" + System.nanoTime())
				.fluentPut("num", num).fluentPut("amount", 2.5 * num).fluentPut("saleno", "S" + System.nanoTime());
		// WX orders go through submitorder and every other channel through submitorderoffline.
		return buy.fluentPut("order_no", ok(BUY + ("WX".equals(channel) ? "submitorder" : "submitorderoffline"), buy).getLongValue("order_no"));
	}

	String status(JSONObject order) {
		return ok(BUY + "getorderdetail", order).getString("order_status");
	}

	/** The member's coupon balance at the stand-in. */
	double balance(String cid) throws Exception {
		String a = HttpUtils.request("POST", env.getProperty("outside.url") + "/rest?method=ocm.accnt.get&ent_id=" + ENT,
				"{\"cid\":\"" + cid + "\"}", 2000, 5000);
		double sum = 0;
		// This sums the balances of all the member's accounts.
		for (Object o : JSON.parseObject(a).getJSONObject("data").getJSONArray("cust_accnts")) {
			sum += ((JSONObject) o).getDoubleValue("balance");
		}
		return sum;
	}

	@Test
	public void unpaidOrderIsCancelledOrDelivered() {
		JSONObject o = order("WX", 1);
		ok(BUY + "cancelorder", o);
		assertEquals("C", status(o));
		// nothing unpaid is left: the member orders again, and that order is handed over
		o.put("order_no", ok(BUY + "submitorder", o).getLongValue("order_no"));
		ok(BUY + "deliveronline", json("{tenantcode:'T9'}").fluentPutAll(o));
		assertEquals("Y", status(o));
	}

	@Test
	public void paidCouponIsRefundedOnlineOneByOne() throws Exception {
		JSONObject o = order("WX", 2);
		ok(BUY + "done", o);
		String cid = o.getString("cid");
		assertEquals(20, balance(cid), 0.001);
		// the coupons may be returned, at a unit cost of 2.5
		JSONObject comb = ok(BUY + "checkReverseComb", json("{accnt_no:'0'}").fluentPut("cid", cid).fluentPut("event_id", o.get("event_id"))
				.fluentPut("orderno", o.get("order_no")).fluentPut("combcouponcode", ok(BUY + "getorderdetail", o).get("coupon_type_code")));
		assertEquals("Y/2.5", comb.get("canreturn") + "/" + comb.get("cost_amount"));
		JSONObject r = json("{channel_id:'WX',accntno:'0'}").fluentPut("cid", cid).fluentPut("original_billno", o.getString("order_no"));
		// The first application is withdrawn. Then one coupon goes back online: cancling gives the
		// reverseKey that cancleOk needs.
		ok(BUY + "refund_apply", r);
		ok(BUY + "refund_cancel", r);
		String key = ok(BUY + "reverseorderonline_cancling", r).getString("reverseKey");
		ok(BUY + "reverseorderonline_cancleOk", r.fluentPut("reverseKey", key));
		assertEquals("E", status(o));
		assertEquals(10, balance(cid), 0.001);
		// A second refund needs a new reverseKey from a fresh application. After refund_done the
		// status is F and the balance is 0.
		ok(BUY + "refund_done", r.fluentPut("reverseKey", ok(BUY + "refund_apply", r).getString("reverseKey")));
		assertEquals("F", status(o));
		assertEquals(0, balance(cid), 0.001);
		// Applying after the full refund still succeeds, but the answer is this message.
		assertEquals("已退款完成!", ok(BUY + "refund_apply", r).getString("value"));
	}

	@Test
	public void offlineReturnIsReversedAndTheSaleRestored() throws Exception {
		// The return is a clone with num -1 and amount -2.5, so the original order keeps its own
		// count.
		JSONObject o = order("POS", 2), back = ((JSONObject) o.clone()).fluentPut("num", -1).fluentPut("amount", -2.5);
		// one of the two coupons is returned at the till, then that return is reversed
		ok(BUY + "submitorderoffline", back.fluentPut("original_billno", o.get("saleno")).fluentPut("saleno", "R" + o.get("saleno")));
		assertEquals("E", status(o));
		assertEquals(10, balance(o.getString("cid")), 0.001);
		// The reversal points at the return's saleno, which brings the sale back to Y and the
		// balance back to 20.
		ok(BUY + "reverseorderoffline", back.fluentPut("original_billno", back.get("saleno")));
		assertEquals("Y", status(o));
		assertEquals(20, balance(o.getString("cid")), 0.001);
	}
}
