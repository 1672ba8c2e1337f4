/*
 * Drives activity services through their REST methods with the base's ok and fails helpers, where
 * fails yields the refusal text compared against. It covers join-event sign-ups, receipt audits
 * for points, per-topic member limits, and class and position codes. Some steps seed or change
 * tables straight through the injected JdbcTemplate before calling the service. Bill numbers,
 * members and codes carry System.nanoTime so repeated runs do not meet earlier rows.
 */
package com.calnotor.omp.activity;

import static org.junit.Assert.assertEquals;

import com.alibaba.fastjson.JSONObject;

import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;

/** Jobs through /rest: join events, receipts for points, topic limits, classes and positions. */
public class ActivityMoreJobsTest extends ActivityRestBase {

	/**
	 * Used to seed tables and to set states the tests need without a service call.
	 */
	@Autowired
	JdbcTemplate db;

	@Test
	public void memberSignsUpForASessionOfAPublishedJoinEventWithinItsLimits() {
		// Two days of one 10:00–11:00 session with 5 seats each; a member may take at most 3
		// places, and only member type 01 is admitted.
		String billno = publishedJoinEvent("{billmoduleid:'JE',name:'Cooking',type:'0',location:'Hall 2',"
				+ "fixed_strdate:'2099-01-01',fixed_enddate:'2099-01-02',join_max_num:3,join_point:0,join_amount:0,billstatus:'N',"
				+ "billcustdetail:[{rowno:1,custtype:'01',custtype_name:'[01]Gold'}],"
				+ "joineventfixed:[{rowno:1,session_str_time:'10:00',session_end_time:'11:00',max_join:5}]}");

		// sid 2 names the second day's session, as the seat counts below show; num asks for two
		// places.
		JSONObject apply = json("{channel:'WX',cid:'C9',ctype:'01',sid:'2',num:2,name:'Ann',mobile:'1'}").fluentPut("activityid", billno);
		String orderno = ok("calnotor.omp.activity.join.apply", apply).getString("orderno");
		// Repeating the same request would bring the member to 2 + 2 = 4 places, over join_max_num
		// 3.
		assertEquals("参加活动超限", fails("calnotor.omp.activity.join.apply", apply));
		// Type 02 is not in the event's member types, so even one place is refused.
		assertEquals("会员等级不够无法参加", fails("calnotor.omp.activity.join.apply", apply.fluentPut("ctype", "02").fluentPut("num", 1)));

		// getinfo takes the same request object; cust_join_num counts the member's places so far.
		JSONObject info = ok("calnotor.omp.activity.join.getinfo", apply);
		assertEquals("2", info.getString("cust_join_num"));
		// two seats taken of the second day's session
		String left = "";
		// Builds "date=left " for each day from its first time slot.
		for (Object day : info.getJSONArray("session")) {
			left += ((JSONObject) day).getString("date") + "=" + ((JSONObject) day).getJSONArray("times").getJSONObject(0).getString("session_left_join") + " ";
		}
		// The first day keeps all 5 seats; the second has 5 - 2 = 3.
		assertEquals("2099-01-01=5 2099-01-02=3 ", left);
		// The check expects this order first in member C9's list.
		JSONObject listed = ok("calnotor.omp.activity.join.orderlist", json("{channel:'WX',cid:'C9'}")).getJSONArray("list").getJSONObject(0);
		assertEquals(orderno + " Cooking Ann", listed.getString("orderno") + " " + listed.getString("title") + " " + listed.getString("name"));
		// Consuming the order by its number answers status 3.
		assertEquals("3", ok("calnotor.omp.activity.join.consume", json("{channel:'WX'}").fluentPut("orderno", orderno)).getString("status"));
	}

	@Test
	public void failedSignUpGivesItsPlacesBack() {
		// Open to all member types, but each sign-up costs 10 points.
		String billno = publishedJoinEvent("{billmoduleid:'JE',name:'Yoga',type:'0',location:'Hall 3',"
				+ "fixed_strdate:'2099-01-01',fixed_enddate:'2099-01-01',join_max_num:3,join_point:10,join_amount:0,billstatus:'N',"
				+ "billcustdetail:[{rowno:1,custtype:'ALL',custtype_name:'All'}],"
				+ "joineventfixed:[{rowno:1,session_str_time:'10:00',session_end_time:'11:00',max_join:3}]}");

		// a guest has no points to pay with: the sign-up fails and its two places stay free
		JSONObject apply = json("{channel:'WX',openid:'O1',sid:'1',num:2,name:'Bob',mobile:'2'}").fluentPut("activityid", billno);
		assertEquals("积分扣减失败", fails("calnotor.omp.activity.join.apply", apply));
		// With 3 seats, had the failed request kept its 2 places only 1 would be left and this
		// member's request for 2 would be refused.
		ok("calnotor.omp.activity.join.apply", apply.fluentPut("openid", "").fluentPut("cid", "C10").fluentPut("ctype", "01"));
	}

	/** Saves and audits the join event (the audit lays out one session per day) and publishes it (status P) outside E. */
	private String publishedJoinEvent(String def) {
		// The saved bill's number is read from the first entry of the answer's value array.
		String billno = ok("calnotor.omp.activity.join.save", json(def)).getJSONArray("value").getJSONObject(0).getString("billno");
		ok("calnotor.omp.activity.join.billaudit", json("{}").fluentPut("billno", billno));
		// Publishing is done by SQL after the audit, scoped by tenant and bill number.
		db.update("update joineventhead set billstatus = 'P' where ent_id = ? and billno = ?", ENT, billno);
		return billno;
	}

	@Test
	public void receiptEarnsPointsOnlyOnce() {
		// Both uploaded bills below carry this one invoice number.
		String inv = "INV" + System.nanoTime();
		for (String billno : new String[] { inv + "a", inv + "b" }) {
			// Each row is a pending receipt of 88.5 for member C6.
			db.update("insert into upload_integral (ent_id, billno, cid, channel_id, term_no, term_invoiceno, shopcode, ought_pay, status, billstatus, load_time)"
					+ " values (?, ?, 'C6', 'WX', 'T1', ?, 'S1', '88.5', 'Y', 'N', now())", ENT, billno, inv);
		}
		assertEquals("审核成功", ok("calnotor.omp.activities.uploadintegralAuto.billaudit", json("{}").fluentPut("billno", inv + "a")).getString("msg"));
		// The duplicate is answered normally, with its refusal given in msg rather than as an
		// error.
		assertEquals("小票已经参与过积分", ok("calnotor.omp.activities.uploadintegralAuto.billaudit", json("{}").fluentPut("billno", inv + "b")).getString("msg"));
		JSONObject rows = ok("calnotor.omp.activities.uploadintegralAuto.getpointlist", json("{cid:'C6',channel_id:'WX'}"));
		String states = "";
		for (Object o : rows.getJSONArray("datalist")) {
			JSONObject r = (JSONObject) o;
			// Only this run's invoice counts; the bill suffix a or b tells the rows apart.
			if (r.getString("term_invoiceno").equals(inv)) {
				// The expected string lists b before a, so it relies on the order of the returned
				// list.
				states += r.getString("billno").substring(inv.length()) + ":" + r.getString("billstatus") + "/" + r.getString("status") + "/" + r.getIntValue("points") + " ";
			}
		}
		// approved: billstatus dropped, status kept, a point per whole unit paid; not approved: shown as status N
		assertEquals("b:null/N/0 a:null/Y/88 ", states);
	}

	@Test
	public void topicLimitReachedMarksItsActivitiesForTheMember() {
		String tpid = "TP" + System.nanoTime(), cid = "C7" + System.nanoTime();
		// Caches a limit of one purchase per member for this topic.
		ok("calnotor.omp.activity.topic.setTopicLimitCache", json("{custlimit:1}").fluentPut("tpid", tpid));
		// The replace turns the definition into {cash:1,tpid:'…'}, tying the paid activity to the
		// topic.
		long id = newActivity("1", "{cash:1}".replace("}", ",tpid:'" + tpid + "'}"));
		JSONObject list = json("{channel_id:'WX',ctype:'01'}").fluentPut("cid", cid);
		// Before any purchase the first listed activity is open (Y).
		assertEquals("Y", ok("calnotor.omp.activities.getlist", list).getJSONArray("datalist").getJSONObject(0).getString("status"));
		// One coupon at cash 1 needs amount 1 × 1 = 1; submitting the order uses up the topic
		// limit.
		ok("calnotor.omp.activities.buycoupon.submitorder", json("{channel_id:'WX',ctype:'01',num:1,amount:1}").fluentPut("event_id", id).fluentPut("cid", cid));
		String status = null;
		// Keeps the status of this activity's entry; it stays null if the activity is not listed.
		for (Object o : ok("calnotor.omp.activities.getlist", list).getJSONArray("datalist")) {
			status = ((JSONObject) o).getLongValue("event_id") == id ? ((JSONObject) o).getString("status") : status;
		}
		assertEquals("03", status);
	}

	@Test
	public void topicLimitsNeverCachedAreTheTopicBillsOrNone() {
		// B's topic bill allows one per member; the other topic has no bill: no limit
		String tpid = "TB" + System.nanoTime(), cid = "C8" + System.nanoTime();
		// The topic bill is written directly, allowing 1 per member and 0 per day, and its limit
		// is never cached.
		db.update("insert into ompwork.topichead (ph_key, ent_id, billno, custlimit, custlimit_day) values (?, ?, ?, 1, 0)", System.nanoTime(), ENT, tpid);
		// The second activity's topic has no bill at all.
		long id = newActivity("1", "{cash:1,tpid:'" + tpid + "'}"), free = newActivity("1", "{cash:1,tpid:'" + tpid + "N'}");
		String status = "";
		for (long e : new long[] { id, free }) {
			// Each activity gets its own member, so one purchase does not count against the other.
			JSONObject ask = json("{channel_id:'WX',ctype:'01',num:1,amount:1}").fluentPut("event_id", e).fluentPut("cid", cid + e);
			ok("calnotor.omp.activities.buycoupon.submitorder", ask);
			status += ok("calnotor.omp.activities.getinfo", ask).getString("status") + " ";
			for (Object o : ok("calnotor.omp.activities.getlist", ask).getJSONArray("datalist")) {
				status += ((JSONObject) o).getLongValue("event_id") == e ? ((JSONObject) o).getString("status") + " " : "";
			}
		}
		// Read as: bound activity from getinfo, then from getlist, then the free one from both.
		assertEquals("03 03 Y Y ", status);
	}

	@Test
	public void classesAndPositionsAreKeptUniqueByCode() {
		// The same code is used for a class and for a position.
		String code = "P" + System.nanoTime();
		// The saved class's key is read back from the first entry of the answer's value array.
		long key = ok("calnotor.omp.popclass.save", json("{pcid_name:'Fresh',status:'Y'}").fluentPut("pcid", code))
				.getJSONArray("value").getJSONObject(0).getLongValue("ph_key");
		assertEquals("Fresh", ok("calnotor.omp.popclass.get", json("{}").fluentPut("ph_key", key)).getJSONObject("popclass").getString("pcid_name"));
		// A second class with the same pcid is expected to be refused.
		fails("calnotor.omp.popclass.save", json("{pcid_name:'Again'}").fluentPut("pcid", code));
		// Accepted although a class already uses this code, so uniqueness is kept per kind.
		ok("calnotor.omp.popposition.save", json("{ppid_name:'Top'}").fluentPut("ppid", code));
		fails("calnotor.omp.popposition.save", json("{ppid_name:'Top'}").fluentPut("ppid", code));
	}
}
