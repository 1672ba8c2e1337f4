/*
 * Exercises the membership back office: building memberships with levels, grades and equities,
 * then querying and deleting them; saving and auditing buy-rule and welfare bills; saving, copying
 * and reading day-promotion and consume-rebate bills; finding the memberships a member holds on a
 * date; and keeping membership keys and member tags in the outside tags service. Most tests create
 * their own membership with a code ending in ENT. Results are checked through REST responses,
 * direct queries on db, or service beans taken from ctx.
 */
package com.calnotor.membership;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.calnotor.ocm.membership.component.MembershipCidDetServiceImpl;

/** Memberships, levels, equities, bills and tags. */
public class MembershipSetupTest extends MembershipTestBase {

	@Test
	public void membershipTreeLevelsAndDelete() throws Exception {
		// Base code used only by this test, so the tree, the deletes and the counts below see only
		// its rows.
		String b = "T" + ENT;
		membership(b);
		JSONObject q = json("{'basecode':'" + b + "'}");
		// The tree for this base code answers three entries.
		assertEquals(3, ok("calnotor.ocm.membership.selectMemberTreedata", q).getJSONArray("memberlist").size());
		// getMemBaseByBasecode answers flag 0 while the membership exists and 1 once it is
		// deleted, as checked further down.
		assertEquals(0, ok("calnotor.ocm.membership.getMemBaseByBasecode", q).getIntValue("flag"));
		// Level code L9 was never created, and checkLevel answers flag 1 for it.
		assertEquals(1, ok("calnotor.ocm.membership.checkLevel", json("{'code':'" + b + "L9'}")).getIntValue("flag"));
		// Level L1 has one grade, whose upgrade target is named Gold, and one equity.
		JSONObject l1 = ok("calnotor.ocm.membership.getDatabyCode", json("{'basecode':'" + b + "','code':'" + b + "L1'}"));
		assertEquals("Gold", l1.getJSONArray("grades").getJSONObject(0).getString("up_name"));
		assertEquals(1, l1.getJSONArray("equitys").size());
		assertEquals(1, ok("calnotor.ocm.membership.getDatabyBasecode", q).getJSONArray("membershipbasemktdetail").size());
		// a level goes (dmark 2), then the whole membership with its tag key (dmark 1)
		ok("calnotor.ocm.membership.deleteMembership", json("{'dmark':'2','basecode':'" + b + "','code':'" + b + "L2'}"));
		// Once level L2 is deleted, one level row remains.
		assertEquals(1, ok("calnotor.ocm.membership.selectBasetype", q).getJSONArray("membershipbasetype").size());
		JSONObject del = json("{'dmark':'1','basecode':'" + b + "','code':'" + b + "'}");
		ok("calnotor.ocm.membership.deleteMembership", del);
		assertEquals(1, ok("calnotor.ocm.membership.getMemBaseByBasecode", q).getIntValue("flag"));
		// Deleting the membership also removes its grade rows.
		assertEquals(0, (int) db.queryForObject("select count(*) from membership_basetype_grade where ent_id=? and basecode=?", Integer.class, ENT, b));
		// the tag key is gone too, so a second delete fails
		assertEquals("50000", call("calnotor.ocm.membership.deleteMembership", del).getString("returncode"));
		// a membership saved with two levels keeps the grade of each
		String s = "S" + ENT, lv = "{'basecode':'" + s + "','code':'" + s + "L#','name':'L#','membershipbasetypegrade':[{'basecode':'" + s
				+ "','code':'" + s + "L#','up_code':'" + s + "L9','upgxfje':100,'upgxfcs':1}]}";
		// lv is a template in which # becomes 1 or 2, giving levels L1 and L2 that each upgrade to
		// L9 with upgxfje 100 and upgxfcs 1.
		ok("calnotor.ocm.membership.save", json("{'basecode':'" + s + "','base_name':'Two','membershipbaserange':[],'membershipbasemktdetail':[],"
				+ "'membershipbasetype':[" + lv.replace("#", "1") + "," + lv.replace("#", "2") + "]}"));
		assertEquals(1, ok("calnotor.ocm.membership.getDatabyCode", json("{'basecode':'" + s + "','code':'" + s + "L2'}")).getJSONArray("grades").size());
	}

	@Test
	public void basetypesAndEquities() throws Exception {
		String b = "E" + ENT;
		membership(b);
		// page_size 100 so that the equity made for this base code is among the results; it is
		// picked out by a name ending in b.
		JSONArray eqs = ok("calnotor.ocm.membership.equity.search", json("{'status':'Y','page_size':100}")).getJSONArray("membership_equity");
		// a status and a key together
		ok("calnotor.ocm.membership.equity.search", json("{'status':'Y','key':'" + b + "'}"));
		// findFirst().get() fails the test if no such equity is listed.
		long key = eqs.stream().map(e -> (JSONObject) e).filter(e -> e.getString("equity_name").endsWith(b)).findFirst().get().getLongValue("ph_key");
		ok("calnotor.ocm.membership.equity.updateStatus", json("{'ph_key':" + key + ",'status':'N'}"));
		assertEquals("N", ok("calnotor.ocm.membership.equity.get", json("{'ph_key':" + key + "}")).getJSONObject("membership_equity")
				.getString("status"));
		// A status change for ph_key 1 is refused.
		assertEquals("10000", call("calnotor.ocm.membership.equity.updateStatus", json("{'ph_key':1,'status':'N'}")).getString("returncode"));
		// After L1's grades and equities are removed, getDatabyCode finds no grade for it.
		ok("calnotor.ocm.membership.basetype.deleteGradeAndEquity", json("{'basecode':'" + b + "','code':'" + b + "L1'}"));
		assertEquals(0, ok("calnotor.ocm.membership.getDatabyCode", json("{'basecode':'" + b + "','code':'" + b + "L1'}"))
				.getJSONArray("grades").size());
		// the member's memberships come from the member tags service
		outside("ocm.tags.cust.setMembershipTag", json("{'cid':'m" + ENT + "','cust_tags':[{'key':'" + b + "','value':'" + b + "L1'}]}"));
		// The keyword is the member id tagged just above; btcode is the full level code, b plus
		// L1.
		JSONArray list = ok("calnotor.ocm.membership.basetype.searchMember", json("{'id_keyword':'m" + ENT + "'}")).getJSONArray("membershiplist");
		assertEquals(b + "L1", list.getJSONObject(0).getString("btcode"));
		// a search the auth service refuses (no keyword) is a failure, not an empty success
		assertEquals("50000", call("calnotor.ocm.membership.basetype.searchMember", json("{'id_keyword':''}")).getString("returncode"));
	}

	@Test
	public void buyRuleAndWelfareBills() throws Exception {
		// A minimal buy rule with billstatus N: one award of coupon type T1 in group 02 and one
		// channel.
		JSONObject rule = json("{'billmoduleid':'7009121','billstatus':'N','basecode':'R" + ENT + "','code':'L1','act_type':'1',"
				+ "'award_det':[{'billmoduleid':'7009121','group_id':'02','tid':'T1','award_num':1}],"
				+ "'billchannel':[{'billmoduleid':'7009121','chid':'WX'}]}");
		// The save is read through call; its data is a list whose first entry carries the
		// generated bill number.
		JSONArray saved = (JSONArray) call("calnotor.ocm.membership.rule.save", rule).get("data");
		JSONObject billno = json("{'billno':'" + saved.getJSONObject(0).getString("billno") + "'}");
		// get returns the head with its award and channel details nested inside it, one of each.
		JSONObject bill = ok("calnotor.ocm.membership.rule.get", billno).getJSONObject("membership_buy_rules_head");
		assertEquals(1, bill.getJSONArray("award_det").size());
		assertEquals(1, bill.getJSONArray("billchannel").size());
		ok("calnotor.ocm.membership.rule.billaudit", billno);
		assertEquals("Y", ok("calnotor.ocm.membership.rule.get", billno).getJSONObject("membership_buy_rules_head").getString("billstatus"));
		// A bill that is already audited cannot be audited again.
		assertEquals("10000", call("calnotor.ocm.membership.rule.billaudit", billno).getString("returncode"));

		// A welfare bill with only its module and status; searching by that module then counts one
		// bill.
		JSONObject w = json("{'billmoduleid':'7009122','billstatus':'N'}");
		ok("calnotor.ocm.membership.welfare.save", w);
		assertEquals(1, ok("calnotor.ocm.membership.welfare.search", json("{'billmoduleid':'7009122'}")).getIntValue("total_results"));
	}

	@Test
	public void dayPromoteAndConsumeRebateBills() throws Exception {
		// A day promotion for January 2030 on weekdays 1 and 3. It has two gbgrid rows, of which
		// only G1 joins, and one joined mfgrid row.
		JSONObject bill = json("{'flag':'I','billmoduleid':'7009124','billstatus':'N','mktid':'M001','chid':'WX','custtype':'1',"
				+ "'validity_sdate':'2030-01-01','validity_edate':'2030-01-31','popall':'1','week':'1,3',"
				+ "'gbgrid':[{'popjoinmodel':'Y','gbid':'G1'},{'popjoinmodel':'N','gbid':'G2'}],'mfgrid':[{'popjoinmodel':'Y','mfid':'F1'}]}");
		JSONArray saved = (JSONArray) call("calnotor.ocm.membership.dayPromote.save", bill).get("data");
		JSONObject key = json("{'billno':'" + saved.getJSONObject(0).getString("billno") + "'}");
		// a new bill may come without a flag
		JSONObject noflag = json(bill.toJSONString());
		noflag.remove("flag");
		// The same body saved without a flag also succeeds as a new bill.
		ok("calnotor.ocm.membership.dayPromote.save", noflag);
		JSONObject got = ok("calnotor.ocm.membership.dayPromote.get", key).getJSONObject("popeventhead");
		// the details come back split into the grid of their setting mode; rows not joined were not saved
		assertEquals("G1", got.getJSONArray("gbgrid").getJSONObject(0).getString("gbid"));
		assertEquals(1, got.getJSONArray("gbgrid").size());
		assertEquals(1, got.getJSONArray("mfgrid").size());
		// the validity settings come back from their detail rows, in the copy too
		assertEquals("1", got.getString("popall"));
		assertEquals("2030-01-01", got.getString("validity_sdate"));
		assertEquals("1", got.getString("billcust"));
		// The copy answers a new bill number in the same shape as a save; the copy starts at
		// status N and keeps the source's settings.
		String copy = ((JSONArray) call("calnotor.ocm.membership.dayPromote.copy", key).get("data")).getJSONObject(0).getString("billno");
		assertNotEquals(key.getString("billno"), copy);
		JSONObject copied = ok("calnotor.ocm.membership.dayPromote.get", json("{'billno':'" + copy + "'}")).getJSONObject("popeventhead");
		assertEquals("N", copied.getString("billstatus"));
		// week comes back with a comma after each day, so 1,3 reads back as 1,3, here.
		assertEquals("1,3,", copied.getString("week"));
		assertEquals("2030-01-31", copied.getString("validity_edate"));
		// saved again with a date list: the detail rows named in kv are updated, not added
		got.put("flag", "U");
		got.put("popall", "2");
		got.put("date_list", "2030-01-05,2030-01-12");
		ok("calnotor.ocm.membership.dayPromote.save", got);
		got = ok("calnotor.ocm.membership.dayPromote.get", key).getJSONObject("popeventhead");
		// Both dates are kept in a single popeventdatedet row, and the market detail stays at one
		// row.
		assertEquals("2030-01-05,2030-01-12", got.getString("date_list"));
		assertEquals(1, got.getJSONArray("popeventdatedet").size());
		assertEquals(1, got.getJSONArray("billmktdetail").size());

		// The same body, still flagged I, gets rebate fields and is saved as a consume rebate
		// bill, then saved again without the flag.
		bill.put("accnttype", "A1");
		bill.put("face_val", 5);
		bill.put("ratio", 0.5);
		bill.put("periodlimit", 300);
		bill.put("orderlimit", 100);
		saved = (JSONArray) call("calnotor.ocm.membership.consumeRebate.save", bill).get("data");
		bill.remove("flag");
		ok("calnotor.ocm.membership.consumeRebate.save", bill);
		got = ok("calnotor.ocm.membership.consumeRebate.get", json("{'billno':'" + saved.getJSONObject(0).getString("billno") + "'}"))
				.getJSONObject("popeventhead");
		assertEquals(1, got.getJSONArray("gbgrid").size());
		// the rebate and its limits come back from their account-type rows
		assertEquals(5, got.getDoubleValue("face_val"), 0);
		assertEquals(0.5, got.getDoubleValue("ratio"), 0);
		assertEquals(300, got.getDoubleValue("periodlimit"), 0);
		assertEquals(100, got.getDoubleValue("orderlimit"), 0);
		assertEquals("A1", got.getString("accnttype"));
		assertEquals("2030-01-31", got.getString("validity_edate"));
	}

	@Test
	public void heldMemberships() throws Exception {
		// Two rows for member h1: HB runs from yesterday to tomorrow, and HC ran from nine days
		// ago until yesterday. ph_keys ENT*10 and ENT*10+1 keep them apart from other enterprises'
		// rows.
		db.update("insert into membership_cid_det (ph_key, ent_id, cid, basecode, code, sta_date, exp_date, sendStatus) values "
				+ "(?, ?, 'h1', 'HB', 'L1', curdate() - interval 1 day, curdate() + interval 1 day, '1'),"
				+ "(?, ?, 'h1', 'HC', 'L1', curdate() - interval 9 day, curdate() - interval 1 day, '1')", ENT * 10, ENT, ENT * 10 + 1, ENT);
		MembershipCidDetServiceImpl det = ctx.getBean(MembershipCidDetServiceImpl.class);
		// Only a membership valid today counts as held, so HB is returned and HC is left out.
		assertEquals("HB", det.getCidHaveMembership(ENT, "h1").get(0).getBasecode());
		assertEquals(1, det.getCidHaveMembership(ENT, "h1").size());
		JSONObject sale = json("{'cid':'h1','basecode':'HC'}");
		// 5 * 86400000 ms is five days back, which lies inside HC's range from nine days ago to
		// yesterday, so selectMembership still finds HC.
		sale.put("sale_date", new java.util.Date(System.currentTimeMillis() - 5 * 86400000L));
		assertEquals("HC", det.selectMembership(session(), sale).getBasecode());
	}

	@Test
	public void membershipTags() throws Exception {
		String b = "G" + ENT;
		// The tags service bean is called by method name; the tag it keeps for a level is the base
		// code joined with the level code, b plus L1.
		ok("membershipTagsServiceImpl.saveMembership", json("{'basecode':'" + b + "','base_name':'Tagged'}"));
		ok("membershipTagsServiceImpl.saveMembershipType", json("{'basecode':'" + b + "','code':'L1','name':'One'}"));
		JSONObject tags = (JSONObject) outside("ocm.tags.rctags.search", json("{'ckey':'" + b + "'}"));
		assertEquals(b + "L1", tags.getJSONArray("rctags").getJSONObject(0).getString("ntag"));
		ok("membershipTagsServiceImpl.setCustTags", json("{'channel_id':'WX','cid':'g" + ENT + "','basecode':'" + b
				+ "','code':'L1','sta_date':'2030-01-01','end_date':'2030-12-31','order_no':'1'}"));
		JSONObject ms = (JSONObject) outside("ocm.tags.cust.getmembershiptag", json("{'cid':'g" + ENT + "'}"));
		assertEquals("L1", ms.getJSONArray("membershiplist").getJSONObject(0).getString("btcode"));
		// every field of a member tag is required
		assertEquals("50000", call("membershipTagsServiceImpl.setCustTags", json("{'channel_id':'WX','cid':'g1'}")).getString("returncode"));
		// The level is deleted first, then the membership; afterwards the key search is empty and
		// a second delete is refused.
		ok("membershipTagsServiceImpl.deleteMembershipType", json("{'basecode':'" + b + "','code':'L1'}"));
		ok("membershipTagsServiceImpl.deleteMembership", json("{'basecode':'" + b + "'}"));
		JSONObject keys = (JSONObject) outside("ocm.tags.rckeys.search", json("{'ckey':'" + b + "'}"));
		assertTrue(keys.getJSONArray("rckeys").isEmpty());
		assertEquals("50000", call("membershipTagsServiceImpl.deleteMembership", json("{'basecode':'" + b + "'}")).getString("returncode"));
	}
}
