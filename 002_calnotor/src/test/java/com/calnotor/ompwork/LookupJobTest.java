package com.calnotor.ompwork;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

/** Org scopes of a channel; the province / city / store tree; rule search without module; event info. */
public class LookupJobTest extends RestTestBase {

	/** Only the scope rows of the asked channel. */
	@Test
	public void orgScopeOfChannel() throws Exception {
		clear(17, "meventscopeorg");
		// Only S2 must come back, from the asked channel B17B.
		jdbc.update("insert into meventscopeorg (ent_id, evt_id, chl_code, org_code) values (17, 1, 'B17A', 'S1'), (17, 1, 'B17B', 'S2')");
		JSONArray rows = ok("omp.work.evtscopeorg.orgSearch", 17, "{'chl_code':'B17B'}").getJSONObject("data").getJSONArray("eventscopeorg");
		assertEquals("1 S2", rows.size() + " " + rows.getJSONObject(0).getString("org_code"));
	}

	/** The stores of one wechat account; stores of one centre store collapse into the main one; "[code]" goes. */
	@Test
	public void locationTree() throws Exception {
		clear(17, "mktconfig");
		// A wechat account per run keeps earlier rows out of the tree.
		String w = "W" + System.currentTimeMillis(), ins = "insert into mktconfig (ph_key, ent_id, wechat, province, province_name, city, "
				+ "mktid, mktid_name, centermktid, ismain) values (?, 17, ?, 'P1', '[P1]North', ?, ?, ?, ?, ?)";
		jdbc.update(ins, 1701, w, "C1", "M1", "[M1]First", "R1", "N");
		// M1 and M2 share centre store R1, and M2 is the main one. M3 has no centre store, and M4
		// belongs to another account.
		jdbc.update(ins, 1702, w, "C1", "M2", "[M2]Main", "R1", "Y");
		jdbc.update(ins, 1703, w, "C2", "M3", "[M3]Third", "", "N");
		jdbc.update(ins, 1704, "other", "C3", "M4", "[M4]Other", "", "N");
		JSONArray tree = ok("omp.work.mktconfig.getLocation", 17, "{'state':'" + w + "'}").getJSONArray("data");
		JSONArray cities = tree.getJSONObject(0).getJSONArray("sub");
		JSONObject store = cities.getJSONObject(0).getJSONArray("sub").getJSONObject(0);
		// One province named North once "[P1]" is removed, two cities, and one store in C1,
		// because M1 collapses into M2.
		assertEquals("1 North 2 1 M2 Main", tree.size() + " " + tree.getJSONObject(0).getString("name") + " " + cities.size() + " "
				+ cities.getJSONObject(0).getJSONArray("sub").size() + " " + store.getString("code") + " " + store.getString("name"));
	}

	/** The stores joined to a store under its centre store; a store without a centre store has none. */
	@Test
	public void joinedStores() throws Exception {
		clear(17, "mktconfig");
		jdbc.update("insert into mktconfig (ph_key, ent_id, mktid, centermktid) values (1705, 17, 'M1', 'R1'), (1706, 17, 'M2', 'R1'), "
				+ "(1707, 17, 'M3', 'R2'), (1708, 17, 'M4', null)");
		// M2's centre store R1 gives "M1,M2". M4 has no centre store and gives an empty string,
		// hence the trailing space.
		assertEquals("M1,M2 ", ok("omp.work.mktconfig.getJoinmkt", 17, "{'mktid':'M2'}").getString("data") + " "
				+ ok("omp.work.mktconfig.getJoinmkt", 17, "{'mktid':'M4'}").getString("data"));
	}

	/** A rule search without billmoduleid searches the rule bills; 700 buys level 300 twice (its dearer gift 8 x 2 each), then level 50 twice. */
	@Test
	public void ruleSearchAndGifts() throws Exception {
		clear(17, "poprulehead", "popruledetail", "poprulezpdet");
		jdbc.update("insert into poprulehead (ph_key, ent_id, billno, billmoduleid) values (1711, 17, 'R17', '6001203')");
		assertEquals("R17", ok("omp.work.rule.search", 17, "{}").getJSONObject("data").getJSONArray("poprulehead")
				.getJSONObject(0).getString("billno"));
		jdbc.update("insert into popruledetail (ph_key, ent_id, billno, rowno, rulecondition) values (1712, 17, 'R17', 1, 50), (1713, 17, 'R17', 2, 300)");
		jdbc.update("insert into poprulezpdet (ph_key, ent_id, billno, rowno, price, zsnum) values (1714, 17, 'R17', 1, 5, 1), "
				+ "(1715, 17, 'R17', 2, 8, 2), (1716, 17, 'R17', 2, 3, 1)");
		// From 700, level 300 twice uses 600 and gives the dearer row-2 gift 8 x 2 = 16 each, 32
		// in all. The 100 left buys level 50 twice at 5 x 1 each, 10 more: 42.
		assertEquals(42, ok("omp.work.rule.getMaxGiftInfo", 17, "{'bills':['R17'],'maxamount':700}").getJSONObject("data")
				.getIntValue("maxallowzpje"));
		// maxrowno 1 limits the list to the row-1 gift.
		assertEquals(1, ok("omp.work.rule.getGiftList", 17, "{'billno':'R17','maxrowno':1}").getJSONObject("data").getIntValue("total_results"));
		// with bill R18 (level 100, gift 20 x 1) each level takes its own bill's gift: 32 + 20
		jdbc.update("insert into popruledetail (ph_key, ent_id, billno, rowno, rulecondition) values (1717, 17, 'R18', 1, 100)");
		jdbc.update("insert into poprulezpdet (ph_key, ent_id, billno, rowno, price, zsnum) values (1718, 17, 'R18', 1, 20, 1)");
		// The 100 left after two 300 levels buys R18's level 100 once (20) instead of R17's level
		// 50 twice (10).
		assertEquals(52, ok("omp.work.rule.getMaxGiftInfo", 17, "{'bills':['R17','R18'],'maxamount':700}").getJSONObject("data")
				.getIntValue("maxallowzpje"));
	}

	/** The audit lists a gross-restore bill's rows with its module and dates; the cancel is recorded. */
	@Test
	public void grossRestoreAuditAndCancel() throws Exception {
		clear(17, "grossrestorehead", "grossrestoredet", "grossrestorelist", "grossrestorecancel");
		String b = ok("omp.work.grossresotre.save", 17, "{'billmoduleid':'6002501','corpid':'C1','tpid':'0','sdate':'2030-01-01','edate':'2030-01-31',"
				+ "'grossrestoredet':[{'rowno':1,'gbid':'G1','storevalue':5},{'rowno':2,'gbid':'G2','storevalue':1}]}")
				.getJSONArray("data").getJSONObject(0).getString("billno");
		ok("omp.work.grossresotre.billaudit", 17, "{'billno':'" + b + "'}");
		// max() folds the rows' module and end date into one value; round drops the decimals of
		// storevalue.
		assertEquals("6002501 2030-01-31 G1:5,G2:1", one("select concat(max(billmoduleid), ' ', date(max(edate)), ' ', "
				+ "group_concat(gbid, ':', round(storevalue) order by rowno)) from grossrestorelist where ent_id = 17 and billno = ?", b));
		ok("omp.work.grossresotre.billcancel", 17, "{'billno':'" + b + "'}");
		assertEquals("1", one("select count(*) from grossrestorecancel where ent_id = 17 and billno = ?", b));
	}

	/** A bill by its promotion type and number with its topic's name, stores and channels; another status finds none. */
	@Test
	public void eventInfo() throws Exception {
		clear(17, "popeventhead", "topichead", "billmktdetail", "billchanneldetail");
		define("6002217");
		jdbc.update("insert into popeventhead (ph_key, ent_id, billno, billmoduleid, billstatus, tpid) values (1721, 17, 'EV17', '6002217', 'Y', 'TP')");
		jdbc.update("insert into topichead (ph_key, ent_id, billno, topicname) values (1722, 17, 'TP', 'Spring')");
		jdbc.update("insert into billmktdetail (ph_key, ent_id, billno, mktid) values (1723, 17, 'EV17', 'M1')");
		// This channel row has cancelflag Y, and ch comes back empty with it.
		jdbc.update("insert into billchanneldetail (ph_key, ent_id, billno, chid, cancelflag) values (1724, 17, 'EV17', 'C1', 'Y')");
		String ask = "{'ruletype':'90101','billno':'EV17','billstatus':'%s'}";
		JSONObject info = ok("omp.work.grossresotre.geteventinfo", 17, String.format(ask, "Y")).getJSONObject("data");
		assertEquals("Spring M1 0", info.getString("topcname") + " " + info.getJSONArray("mkt").getJSONObject(0).getString("mktid")
				+ " " + info.getJSONArray("ch").size());
		// Asked for status N, the Y bill is not found, and the call is refused with 10000.
		assertEquals("10000", rest("omp.work.grossresotre.geteventinfo", 17, JSONObject.parseObject(String.format(ask, "N")))
				.getString("returncode"));
	}
}
