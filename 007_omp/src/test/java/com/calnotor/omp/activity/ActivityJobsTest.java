package com.calnotor.omp.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.calnotor.ocp.common.util.HttpUtils;

import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;

/** Jobs through /rest: activity definitions, member lists and grabbing, buying coupons, pay data. */
public class ActivityJobsTest extends ActivityRestBase {

	@Autowired
	JdbcTemplate db;

	@Test
	public void activityIsCreatedWithItsQuotasShownAndCancelled() {
		assertEquals("billno is NULL ", fails("calnotor.omp.activity.newactivity", json("{event_eff_date:'2020-01-01',event_exp_date:'2099-01-01'}")));
		long id = newActivity("2", "{totnum:5,totnum_day:9}");
		JSONObject def = stored(id);
		// the daily quota is capped at the total; what is left starts at the quotas
		assertEquals(5, def.getIntValue("totnum_day"));
		assertEquals(5, def.getIntValue("restnum"));
		assertTrue(listed("C11").contains(String.valueOf(id)));

		ok("calnotor.omp.activity.cancel", json("{}").fluentPut("event_id", id));
		// a cancelled activity is retired: no longer live, listed nor found
		assertNull(stored(id));
		assertFalse(listed("C11").contains(String.valueOf(id)));
		assertEquals("活动不存在或者已经取消", ok("calnotor.omp.activities.getinfo", json("{channel_id:'WX'}").fluentPut("event_id", id)).getString("value"));
	}

	@Test
	public void activityKeepsItsMerchantCodeAndRate() {
		JSONObject def = stored(newActivity("2", "{merchant_code:'M01',zxrate:0.8}"));
		assertEquals("M01 0.8", def.getString("merchant") + " " + def.getDoubleValue("zxrate"));
	}

	@Test
	public void previewShowsTheDraftOnlyAndDelayPutsTheActivityOff() {
		long id = newActivity("2", "{cust:[{type:'%'}]}");
		ok("calnotor.omp.activity.preview", json("{channel:[{channel_id:'PV'}],status:'Y',detail_usage_desc:'draft'}").fluentPut("event_id", id));
		JSONObject info = json("{channel_id:'PV',preview:'Y'}").fluentPut("event_id", id);
		assertEquals("draft", ok("calnotor.omp.activities.getinfo", info).getString("detail_usage_desc"));
		assertEquals("活动不存在或者已经取消", ok("calnotor.omp.activities.getinfo", info.fluentPut("preview", "N")).getString("value"));
		// delayed to a start still to come: waiting (N) until then
		ok("calnotor.omp.activity.delay", json("{event_eff_date:'2098-01-01',event_exp_date:'2099-06-30'}").fluentPut("event_id", id));
		assertEquals("N", stored(id).getString("status"));
		assertEquals("活动未开始", fails("calnotor.omp.activities.obtaincoupon", json("{channel_id:'WX',cid:'C12',ctype:'01'}").fluentPut("event_id", id)));
	}

	@Test
	public void activitiesAreResortedStoppedAndTheirLimitsRead() {
		long a = newActivity("2", "{totnum:5,cust:[{type:'%'}]}"), b = newActivity("2", "{}");
		ok("calnotor.omp.activities.obtaincoupon", json("{channel_id:'WX',cid:'C13',ctype:'01'}").fluentPut("event_id", a));
		JSONObject limits = ok("calnotor.omp.activities.delJoinLimitOrFlush", json("{cid:'C13'}").fluentPut("id", a).fluentPut("ent_id", ENT))
				.getJSONObject("限量详情");
		assertEquals("1/4", limits.get("已抢张数") + "/" + limits.get("总剩余张数"));
		ok("calnotor.omp.activities.delJoinLimitByEntId", json("{}").fluentPut("ent_id", ENT));
		// the first of the new order comes first
		String ids = listed("C13");
		assertTrue(ids.indexOf(String.valueOf(a)) < ids.indexOf(String.valueOf(b)));
		ok("calnotor.omp.activities.againsort", json("{}").fluentPut("orderlist", JSON.parseArray("[{order_seq:2,event_id:" + a + "},{order_seq:1,event_id:" + b + "}]")));
		ids = listed("C13");
		assertTrue(ids.indexOf(String.valueOf(b)) < ids.indexOf(String.valueOf(a)));
		// stopped (O) by id or by bill number (program B)
		ok("calnotor.omp.activities.stopactivity", json("{}").fluentPut("eventid", a));
		ok("calnotor.omp.activities.stopactivitybybillno", json("{}").fluentPut("event_id", b).fluentPut("billno", stored(b).get("billno")));
		assertEquals("O/O", stored(a).get("status") + "/" + stored(b).get("status"));
	}

	@Test
	public void activityOfAMemberTypeIsCountedAndCheckedForThatType() {
		long id = newActivity("2", "{cust:[{type:'VIP'}]}");
		// shown on a channel of its own, so the counts are this activity's
		String channel = "CH" + System.nanoTime();
		ok("calnotor.omp.activity.show", json("{status:'Y',order_seq:1}").fluentPut("event_id", id)
				.fluentPut("channel", JSON.parseArray("[{channel_id:'" + channel + "'}]")));
		JSONObject count = json("{cid:'C14',ctype:'VIP'}").fluentPut("channel_id", channel);
		JSONObject vip = ok("calnotor.omp.activities.getnumgroupbystatus", count).getJSONArray("datalist").getJSONObject(0);
		assertEquals("Y/1", vip.getString("status") + "/" + vip.getIntValue("num"));
		assertTrue(ok("calnotor.omp.activities.getnumgroupbystatus", count.fluentPut("ctype", "01")).getJSONArray("datalist").isEmpty());
		// no label given: the member of the type is checked against every label; a member of another type asking next is refused
		JSONObject check = json("{ctype:'VIP'}").fluentPut("event_id", id).fluentPut("coupontype", stored(id).get("coupon_type_code"));
		ok("calnotor.omp.activities.checkObtaincoupon", check);
		assertEquals("不符合活动条件", fails("calnotor.omp.activities.checkObtaincoupon", check.fluentPut("ctype", "01")));
	}

	@Test
	public void memberOfTheActivitysGroupSeesItAndGrabsWithinItsLimit() throws Exception {
		// the member's tag LEVEL=GOLD puts it in group LEVELGOLD (the stand-in's groups): only that group takes part, once each
		String cid = "C2" + System.nanoTime();
		HttpUtils.request("POST", env.getProperty("outside.url") + "/rest?method=ocm.tags.cust.settags&ent_id=" + ENT,
				"{\"cid\":\"" + cid + "\",\"cust_tags\":[{\"key\":\"LEVEL\",\"value\":\"GOLD\"}]}", 2000, 5000);
		long id = newActivity("2", "{custlimit:1,cust:[{type:'LEVELGOLD'}]}");
		assertTrue(listed(cid).contains(String.valueOf(id)));
		assertFalse(listed(cid + "X").contains(String.valueOf(id)));

		JSONObject grab = json("{channel_id:'WX',ctype:'01'}").fluentPut("cid", cid).fluentPut("event_id", id);
		assertEquals(1, ok("calnotor.omp.activities.obtaincoupon", grab).getJSONArray("accntlist").size());
		assertEquals("用户已达当日活动上限", fails("calnotor.omp.activities.obtaincoupon", grab));
		assertEquals("01", ok("calnotor.omp.activities.getinfo", grab).getString("status"));
	}

	@Test
	public void memberWhoseLimitIsUsedUpGrabsNoMore() {
		// two in all and two a day: one grab yesterday and one today (on another node) use up the member's limit
		String cid = "C5" + System.nanoTime();
		long id = newActivity("2", "{custlimit:2,custlimit_day:2,cust:[{type:'%'}]}");
		for (String day : new String[] { "now() - interval 1 day", "now()" }) {
			db.update("insert into activitycustlog (ent_id, event_id, cid, num, ph_timestamp) values (?, ?, ?, 1, " + day + ")", ENT, id, cid);
		}
		assertEquals("用户已达当日活动上限", fails("calnotor.omp.activities.obtaincoupon", json("{channel_id:'WX',ctype:'01'}").fluentPut("cid", cid).fluentPut("event_id", id)));
	}

	@Test
	public void boughtCouponsWaitForPaymentAndAreDeliveredWhenDone() throws Exception {
		String cid = "C3" + System.nanoTime();
		long id = newActivity("1", "{cash:2.5,facevalue:10,totnum:100}");
		JSONObject buy = json("{channel_id:'WX',ctype:'01',num:2}").fluentPut("event_id", id).fluentPut("cid", cid);
		assertEquals("活动买券金额不匹配", fails("calnotor.omp.activities.buycoupon.submitorder", buy.fluentPut("amount", 4)));
		long order = ok("calnotor.omp.activities.buycoupon.submitorder", buy.fluentPut("amount", 5)).getLongValue("order_no");
		assertEquals("存在有未支付的订单,请先支付未完成的订单后再试!", fails("calnotor.omp.activities.buycoupon.submitorder", buy));

		JSONObject of = json("{channel_id:'WX'}").fluentPut("cid", cid).fluentPut("order_no", order);
		assertEquals("N", ok("calnotor.omp.activities.buycoupon.getorderdetail", of).getString("order_status"));
		ok("calnotor.omp.activities.buycoupon.done", of);
		JSONObject listed = ok("calnotor.omp.activities.buycoupon.getorderlist", of).getJSONArray("datalist").getJSONObject(0);
		assertEquals("Y", listed.getString("order_status"));
		assertEquals(5, listed.getIntValue("amount"));
		// the paid order is among the day's pay data and found by its key
		assertEquals(String.valueOf(order), ok("calnotor.omp.activity.reportfactory.getPayattachValid", json("{}"))
				.getJSONArray("payattach").getJSONObject(0).getString("orderid"));
		assertEquals(cid, ok("calnotor.omp.activity.reportfactory.activityorderSearch", json("{}").fluentPut("ph_key", String.valueOf(order)))
				.getJSONArray("activityorders").getJSONObject(0).getString("cid"));
		// the member's account of the coupon type holds the two coupons' face value
		String accnts = HttpUtils.request("POST", env.getProperty("outside.url") + "/rest?method=ocm.accnt.get&ent_id=" + ENT,
				"{\"cid\":\"" + cid + "\"}", 2000, 5000);
		assertEquals(20, JSON.parseObject(accnts).getJSONObject("data").getJSONArray("cust_accnts").getJSONObject(0).getIntValue("balance"));
	}
}
