package com.calnotor.ompwork;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

/** Dictionaries and parameters; rule codes; topics. */
public class DictJobTest extends RestTestBase {
	/**
	 * Tenant 16 for every test here; ph_keys start with 16.
	 */
	static final long ENT = 16;

	/** A tenant's own rows of a group win; a group the tenant lacks comes from ent_id 0. */
	@Test
	public void dictionaryGroupsTenantFirst() throws Exception {
		clear(ENT, "dictdetail");
		// clear removes only tenant 16's rows, so the shared ent_id 0 rows of the test groups go
		// here.
		jdbc.update("delete from dictdetail where ent_id = 0 and dtcode in ('b16pay', 'b16unit')");
		String ins = "insert into dictdetail (ph_key, ent_id, dtcode, ddcode, ddname, ddorderno) values (?, ?, ?, ?, ?, ?)";
		// Inserted out of order, so ddorderno decides the order: 01 (1) before 02 (2).
		jdbc.update(ins, 1601, 0, "b16pay", "02", "card", 2);
		jdbc.update(ins, 1602, 0, "b16pay", "01", "cash", 1);
		jdbc.update(ins, 1603, 0, "b16unit", "KG", "kilo", 1);
		// The tenant's own b16unit row replaces ent 0's KG row entirely, leaving one row.
		jdbc.update(ins, 1604, ENT, "b16unit", "PC", "piece", 1);
		JSONObject data = rest("omp.work.dict.getbydictgroupcode", ENT,
				JSONObject.parseObject("{\"dict_group_code\":\"b16pay,b16unit\"}")).getJSONObject("data");
		JSONArray pay = data.getJSONArray("b16pay"), unit = data.getJSONArray("b16unit");
		assertEquals("01,02", pay.getJSONObject(0).getString("code") + "," + pay.getJSONObject(1).getString("code"));
		assertEquals(1, unit.size());
		assertEquals("PC", unit.getJSONObject(0).getString("code"));
		// without a group the request is refused
		assertEquals("50000", rest("omp.work.dict.getbydictgroupcode", ENT, JSONObject.parseObject("{\"a\":1}"))
				.getString("returncode"));
	}

	/** The leaf categories of the master data keep their parent chains under the match level cate; a leaf without parent none. */
	@Test
	public void categoryChains() throws Exception {
		// Keys are tenant, then jygs, then the rest, so this clears only J16's rows for tenant 16.
		jdbc.update("delete from mtagrely where tag_key like ?", ENT + ".J16.%");
		post("http://127.0.0.1:18090/rest?method=stub.mdm.save&ent_id=" + ENT, JSON.parse("{'method':'ocm.mdm.manacat.search','rows':["
				+ "{'code':'K1','parent_id':'0','is_parent':1,'jygs':'J16'},{'code':'K11','parent_id':'K1','is_parent':0,'jygs':'J16'},"
				+ "{'code':'K2','parent_id':'0','is_parent':0,'jygs':'J16'}]}"));
		JSONObject cate = ok("omp.work.dict.synccategoryrely", ENT, "{}").getJSONObject("data").getJSONObject("CATE");
		// Three rows are read and one is updated: only K11, a leaf with a parent. K1 is a parent,
		// and K2 is a leaf without one.
		assertEquals("3 1", cate.getString("total") + " " + cate.getString("update"));
		// The chain lists the leaf first, then its parents upward.
		assertEquals("K11,K1", one("select tag_rely from mtagrely where tag_key = ?", ENT + ".J16.cate.%.K11"));
	}

	/** Asked for codes, the leaf among them keeps its parent chain from the master data's category tree; the parents none. */
	@Test
	public void categoryChainOfCodes() throws Exception {
		jdbc.update("delete from mtagrely where tag_key like ?", ENT + ".J17.%");
		JSONObject cate = ok("omp.work.dict.synccategoryrely", ENT, "{'code':'Q7,Q701,Q70105','jygs':'J17'}").getJSONObject("data").getJSONObject("CATE");
		assertEquals("3 1", cate.getString("total") + " " + cate.getString("update"));
		assertEquals("Q70105,Q701,Q7", one("select group_concat(tag_rely) from mtagrely where tag_key like ?", ENT + ".J17.cate.%"));
	}

	/** A rule code held by a bill that is not cancelled is a duplicate; a free one passes. */
	@Test
	public void ruleCodeDuplicate() throws Exception {
		clear(ENT, "rulecode");
		jdbc.update("insert into rulecode (ph_key, ent_id, billno, ruleid, billstatus) values (1611, ?, 'RC1', 'R1', 'Y')", ENT);
		// RC2 is cancelled (C), so its R2 counts as free.
		jdbc.update("insert into rulecode (ph_key, ent_id, billno, ruleid, billstatus) values (1612, ?, 'RC2', 'R2', 'C')", ENT);
		assertEquals("50000", rest("omp.work.rulecode.checkrulecode", ENT, JSONObject.parseObject("{\"ruleid\":\"R1\"}"))
				.getString("returncode"));
		assertEquals("0", rest("omp.work.rulecode.checkrulecode", ENT, JSONObject.parseObject("{\"ruleid\":\"R2\"}"))
				.getString("returncode"));
		// asked for another bill (RC9), R1 held by RC1 is a duplicate too
		assertEquals("50000", rest("omp.work.rulecode.checkrulecode", ENT, JSONObject.parseObject("{\"ruleid\":\"R1\",\"billno\":\"RC9\"}"))
				.getString("returncode"));
	}

	/** A new dictionary type, in a batch without a row for update, is stored. */
	@Test
	public void dictTypeSaved() throws Exception {
		clear(ENT, "dicttype");
		ok("omp.work.dicttype.save", ENT, "{'flag':'I','dtcode':'b16new','dtname':'new type'}");
		assertEquals("new type", one("select dtname from dicttype where ent_id = ? and dtcode = 'b16new'", ENT));
	}

	/** Topics in force for a market, and all topics but the cancelled, after the "long-term" entry. */
	@Test
	public void topicsInForceAndAll() throws Exception {
		clear(ENT, "topichead", "billmktdetail");
		String ins = "insert into topichead (ph_key, ent_id, billno, topicname, billstatus, sdate, edate) values (?, ?, ?, ?, ?, ?, ?)";
		jdbc.update(ins, 1621, ENT, "T1", "spring", "Y", "2020-01-01", "2999-01-01");
		jdbc.update(ins, 1622, ENT, "T2", "past", "Y", "2020-01-01", "2020-02-01");
		jdbc.update(ins, 1623, ENT, "T3", "draft", "N", "2020-01-01", "2999-01-01");
		jdbc.update(ins, 1624, ENT, "T4", "gone", "C", "2020-01-01", "2999-01-01");
		jdbc.update("insert into billmktdetail (ph_key, ent_id, billno, mktid) values (1625, ?, 'T1', 'M1')", ENT);
		// The "0" long-term entry comes first in every list. T2 has ended, T3 is a draft, and only
		// T1 has store M1.
		assertEquals("0,T1", billnos(rest("omp.work.topic.searchenabletopic", ENT, JSONObject.parseObject("{\"mktid\":\"M1\"}"))));
		// No topic has store M9, so only the long-term entry remains.
		assertEquals("0", billnos(rest("omp.work.topic.searchenabletopic", ENT, JSONObject.parseObject("{\"mktid\":\"M9\"}"))));
		// All topics but T4, which is cancelled (C).
		assertEquals("0,T1,T2,T3", billnos(rest("omp.work.topic.searchalltopic", ENT, new JSONObject())));
	}

	/** A topic's priority line sets the priority of its model events of that dimension; another dimension keeps its own. */
	@Test
	public void topicPriorities() throws Exception {
		clear(ENT, "topichead", "mevents");
		jdbc.update("insert into topichead (ph_key, ent_id, billno, topicname) values (1626, ?, '1626', 'spring')", ENT);
		// Both model events belong to topic 1626 through evt_scd, one per dimension.
		jdbc.update("insert into mevents (eid, ent_id, evt_scd, dimension, pri) values (1627, ?, 1626, 'ALL', 1), (1628, ?, 1626, 'GOODS', 1)", ENT, ENT);
		ok("omp.work.topic.save", ENT, "{'ph_key':1626,'billno':'1626','topicname':'summer','topicprioritydet':[{'rowno':3,'popdimension':'ALL'}]}");
		// Row number 3 of the priority line gives ALL the priority 30; GOODS keeps 1.
		assertEquals("ALL:30,GOODS:1", one("select group_concat(dimension, ':', pri order by dimension) from mevents where ent_id = ?", ENT));
	}

	static String billnos(JSONObject resp) {
		StringBuilder sb = new StringBuilder();
		for (Object o : resp.getJSONObject("data").getJSONArray("topichead")) {
			// Billnos are comma-joined in the order of the answer.
			sb.append(sb.length() > 0 ? "," : "").append(((JSONObject) o).getString("billno"));
		}
		return sb.toString();
	}
}
