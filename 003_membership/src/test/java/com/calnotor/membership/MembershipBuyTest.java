/*
 * Drives the membership purchase flow against one enterprise: a buy rule is created and audited
 * once, then members get points, place orders, pay, cancel and have points reversed, with the
 * results checked in the database and through the outside account, tag and notice services. The
 * static rule field is shared by every test of the class, so the bill number made by the first
 * @Before run is reused by the later tests. Each test uses its own member id (a, b, c or d
 * followed by ENT), so the balances they check do not mix. The award and the refunds may land
 * later, so they are polled with waitFor rather than read at once.
 */
package com.calnotor.membership;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.calnotor.ocm.membership.service.MSBuyService;

/** Buying a membership, its award, points reversal and notices. */
public class MembershipBuyTest extends MembershipTestBase {
	/**
	 * Membership base code made per enterprise by appending ENT; its levels are coded B plus L1
	 * and so on.
	 */
	static final String B = "P" + ENT;
	/**
	 * Bill number of the audited buy rule: null until the first setup, and static so that the new
	 * instance JUnit makes for each test still sees it.
	 */
	static String rule;

	/** Membership B with a rule selling level L1 for 30 days at 100 points, awarding 2 of coupon type T<ENT>. */
	@Before
	public void rule() throws Exception {
		// Setup runs only once per class run, so later tests reuse the same membership and rule
		// instead of creating them again.
		if (rule != null) {
			return;
		}
		membership(B);
		// The rule sells level BL1 for points only (sale_amount 0, sale_point 100) on channel WX,
		// and awards 2 of coupon type T plus ENT in account group 02, which buyMembership later
		// reads on the member's 02 account.
		JSONObject r = json("{'billmoduleid':'7009121','billstatus':'N','basecode':'" + B + "','code':'" + B + "L1','act_type':'1',"
				+ "'period_type':'3','sale_amount':0,'sale_point':100,'give_days':2,'description':'month',"
				+ "'award_det':[{'billmoduleid':'7009121','group_id':'02','tid':'T" + ENT + "','award_num':2,'face_mode':'1'}],"
				+ "'billchannel':[{'billmoduleid':'7009121','chid':'WX'}]}");
		// The save answers a list of saved bills; its first entry carries the new bill number, and
		// the rule is audited before any test uses it.
		String billno = ((JSONArray) call("calnotor.ocm.membership.rule.save", r).get("data"))
				.getJSONObject(0).getString("billno");
		ok("calnotor.ocm.membership.rule.billaudit", json("{'billno':'" + billno + "'}"));
		rule = billno;
	}

	/**
	 * Credits n to the member's group 01 account (type 0101, transaction type 01) through the
	 * outside account service; group 01 is the account that orders take points from.
	 */
	void points(String cid, int n) {
		outside("ocm.accnt.change", json("{'cust_accnt_changes':[{'cid':'" + cid + "','group_id':'01','type_id':'0101','trans_type':'01','amount':"
				+ n + "}]}"));
	}

	/**
	 * A member with no account in the group counts as 0, e.g. group 02 before any award has
	 * arrived.
	 */
	double balance(String cid, String group) {
		JSONArray a = ((JSONObject) outside("ocm.accnt.get", json("{'cid':'" + cid + "','group_id':'" + group + "'}"))).getJSONArray("cust_accnts");
		return a.isEmpty() ? 0 : a.getJSONObject(0).getDoubleValue("balance");
	}

	/**
	 * A one-unit order for the shared rule, paid in points only with amount 0.
	 */
	JSONObject order(String cid, int points) {
		return json("{'channel_id':'WX','cid':'" + cid + "','rule_no':'" + rule + "','act_type':'1','period_type':'3','num':1,'amount':0,'points':"
				+ points + "}");
	}

	@Test
	public void buyMembership() throws Exception {
		String cid = "a" + ENT;
		// 500 points, so after one 100-point order the points account reads 500 - 100 = 400.
		points(cid, 500);
		// getrule lists the memberships on sale on channel WX; the first carries the shared rule
		// and one equity.
		JSONObject level = ok("calnotor.ocm.membership.buy.getrule", json("{'channel_id':'WX','cid':'" + cid + "','act_type':'1','ctype':'X'}"))
				.getJSONArray("member_list").getJSONObject(0);
		assertEquals(rule, level.getJSONArray("rules").getJSONObject(0).getString("rule_no"));
		assertEquals(1, level.getJSONArray("equity").size());
		assertEquals("10000", call("calnotor.ocm.membership.buy.getrule", json("{'channel_id':'WX','cid':'1','act_type':'1'}")).getString("returncode"));
		// the points must be the rule's price
		assertEquals("10000", call("calnotor.ocm.membership.buy.submitorder", order(cid, 50)).getString("returncode"));
		// The accepted order takes its 100 points at submission. The returned order number is also
		// the ph_key of membership_order, as the later queries show.
		String no = ok("calnotor.ocm.membership.buy.submitorder", order(cid, 100)).getString("order_no");
		assertEquals(400, balance(cid, "01"), 0.001);
		// A second identical order by the same member is refused.
		assertEquals("10000", call("calnotor.ocm.membership.buy.submitorder", order(cid, 100)).getString("returncode"));

		// another member at that level, not yet synced
		db.update("insert into membership_cid_det (ent_id, cid, basecode, code, sendStatus) values (?, ?, ?, ?, '0')", ENT, "o" + ENT, B, B + "L1");
		// Payment notice for the order: pay code 02 and total_fee 0, since the order costs no
		// money.
		JSONObject done = json("{'channel_id':'WX','order_no':'" + no + "','paycode':'02','payname':'WX','out_trade_no':'T1','total_fee':0}");
		JSONObject paid = ok("calnotor.ocm.membership.buy.orderdone", done);
		// Paying leaves other holders of the level unsynced (sendStatus stays 0); only the buyer's
		// row becomes 1, as checked below.
		assertEquals("0", db.queryForObject("select sendStatus from membership_cid_det where ent_id=? and cid=?", String.class, ENT, "o" + ENT));
		assertEquals(B + "L1", paid.getString("code"));
		assertEquals("Y", db.queryForObject("select status from membership_order where ph_key=?", String.class, no));
		assertEquals("1", db.queryForObject("select sendStatus from membership_cid_det where ent_id=? and cid=?", String.class, ENT, cid));
		assertEquals(2, (int) db.queryForObject("select count(*) from membership_orders_pay where orderno=?", Integer.class, no));
		// orderdone can be repeated: a second call with the same notice answers exactly the same
		// data.
		assertEquals(paid, ok("calnotor.ocm.membership.buy.orderdone", done));
		// A paid order can no longer be cancelled.
		assertEquals("10000", call("calnotor.ocm.membership.buy.cancelorder", json("{'channel_id':'WX','cid':'" + cid + "','order_no':'" + no + "'}"))
				.getString("returncode"));
		// The refused submissions left no order, so only the one accepted order is listed.
		assertEquals(1, ok("calnotor.ocm.membership.buy.getorderlist", json("{'channel_id':'WX','cid':'" + cid + "','page_no':1,'page_size':10}"))
				.getIntValue("total_results"));
		// the award goes out on MEMBERSHIP_BUY_AWARD and lands on the member's coupon account
		assertTrue(waitFor(() -> balance(cid, "02") == 2));
		// the purchase notice goes out on tp-membership-order
		assertTrue(sent("tp-membership-order", ENT + "-" + cid + "-" + no));
	}

	@Test
	public void cancelAndPurchaseRecords() throws Exception {
		String cid = "b" + ENT;
		// 300 points: 100 are taken at submission and come back on cancel, so the balance returns
		// to 300.
		points(cid, 300);
		String no = ok("calnotor.ocm.membership.buy.submitorder", order(cid, 100)).getString("order_no");
		JSONObject cancel = json("{'channel_id':'WX','cid':'" + cid + "','order_no':'" + no + "'}");
		ok("calnotor.ocm.membership.buy.cancelorder", cancel);
		assertEquals("C", db.queryForObject("select status from membership_order where ph_key=?", String.class, no));
		// the points paid at submission come back
		assertTrue(waitFor(() -> balance(cid, "01") == 300));
		// Payment of a cancelled order is refused.
		assertEquals("10000", call("calnotor.ocm.membership.buy.orderdone", json("{'channel_id':'WX','order_no':'" + no
				+ "','paycode':'02','payname':'WX','out_trade_no':'T1','total_fee':0}")).getString("returncode"));

		// The purchase route takes the same order body plus ori_price.
		JSONObject buy = order(cid, 100);
		buy.put("ori_price", 0);
		ok("calnotor.ocm.membership.purchase.doneorder", buy);
		JSONObject list = ok("calnotor.ocm.membership.purchase.getorderlist", json("{'channel_id':'WX','cid':'" + cid + "','page_no':1,'page_size':10}"));
		// The total of 2 counts both of this member's orders, the cancelled one and the one just
		// done; the first listed has status Y.
		assertEquals(2, list.getIntValue("total_results"));
		assertEquals("Y", list.getJSONArray("order").getJSONObject(0).getString("status"));
		// A list request without a member id is refused.
		assertEquals("50000", call("calnotor.ocm.membership.purchase.getorderlist", json("{'channel_id':'WX'}")).getString("returncode"));
		JSONObject rec = ok("calnotor.ocm.membership.purchase.searchBmemberByBillno", json("{'billno':'" + rule + "','code':'" + B + "L1','basecode':'" + B + "'}"));
		// the bill number alone finds the awards (of every enterprise numbering bills alike)
		assertTrue(rec.getJSONArray("membershipBuyRulesAwards").toJSONString().contains("T" + ENT));
		assertEquals(1, rec.getJSONArray("membershipBasetypeGrades").size());
	}

	@Test
	public void memberCentre() throws Exception {
		String cid = "c" + ENT;
		// Level BL1 is given to the member directly through the tags service, with no order, from
		// 2030-01-01 to 2030-01-31.
		outside("ocm.tags.cust.setMembershipTag", json("{'cid':'" + cid + "','cust_tags':[{'key':'" + B + "','value':'" + B
				+ "L1','sta_date':'2030-01-01','end_date':'2030-01-31'}]}"));
		JSONObject m = ok("calnotor.ocm.membership.center.profile", json("{'channel_id':'WX','cid':'" + cid + "'}")).getJSONArray("member_list")
				.getJSONObject(0);
		// The name and equity picture come from the level made by membership(B); the dates come
		// from the tag, and 2030-01-01 to 2030-01-31 counts 30 days.
		assertEquals("Silver", m.getString("name"));
		assertEquals("2030-01-31", m.getString("exp_date"));
		assertEquals(30, m.getIntValue("total_days"));
		assertEquals("/res/p.png", m.getJSONArray("equity").getJSONObject(0).getString("equity_tag_pic"));
	}

	@Test
	public void pointsReversal() throws Exception {
		String cid = "d" + ENT;
		points(cid, 200);
		// The service bean is called directly, not through a REST method.
		MSBuyService buy = ctx.getBean(MSBuyService.class);
		JSONObject use = json("{'channel_id':'WX','cid':'" + cid + "','points':50,'rule_no':'" + rule + "','memo':'m','order_no':'R" + ENT + "'}");
		// usePoint takes 50 of the 200 points and returns the account log, whose trans_no ties the
		// reversal to this debit.
		JSONObject log = buy.usePoint(session(), use);
		assertEquals(150, balance(cid, "01"), 0.001);
		// The reversal names the order and the debit's transaction id, and also carries the whole
		// log under accntlog.
		JSONObject pay = json("{'paytype':'01','order_no':'R" + ENT + "','transaction_id':'" + log.get("trans_no") + "'}");
		pay.put("accntlog", log);
		buy.reverseOrderPay(session(), pay);
		// The refund may land later, so the balance is polled until it is back at 200.
		assertTrue(waitFor(() -> balance(cid, "01") == 200));
	}
}
