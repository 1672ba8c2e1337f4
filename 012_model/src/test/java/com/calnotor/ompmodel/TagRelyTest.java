package com.calnotor.ompmodel;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.springframework.web.client.RestTemplate;

import com.alibaba.fastjson.JSONObject;
import com.xxl.job.core.executor.XxlJobExecutor;

/**
 * The parent chains of the leaf codes of a dictionary level (from the outside stand-in) kept in m$tagrely,
 * through TagRely.synctagrely (levels of the enterprise's sysenterprise row) and the xxl job ModelTagRely.
 */
public class TagRelyTest extends ModelTestBase {

	void levels(String rows) {
		levels(ENT, "ocm.mdm.category.search", rows);
	}

	void levels(long ent, String method, String rows) {
		new RestTemplate().postForObject("http://127.0.0.1:18090/rest?method=stub.mdm.save&ent_id=" + ent,
				json("{'method':'" + method + "','rows':" + rows + "}").toJSONString(), String.class);
	}

	String rely(String code) {
		return db.queryForObject("select tag_rely from `m$tagrely` where tag_key = ?", String.class, ENT + ".J1.category.%." + code);
	}

	@Test
	public void leafChainsAreStoredAndFollowTheDictionary() throws Exception {
		levels("[{'code':'C1','parent_id':'0','is_parent':1,'jygs':'J1'},{'code':'C11','parent_id':'C1','is_parent':'true','jygs':'J1'},"
				+ "{'code':'C111','parent_id':'C11','is_parent':0,'jygs':'J1'},{'code':'C2','parent_id':'0','is_parent':'false','jygs':'J1'}]");
		db.update("insert into sysenterprise (ent_id, matchlevel, dicturi, dictkey) values (?, 'category', 'ocm.mdm.category.search', 'category')", ENT);
		try {
			JSONObject r = ((JSONObject) ok("TagRely.synctagrely", new JSONObject())).getJSONObject(ENT + "-category");
			assertEquals(4, r.getIntValue("total"));
			assertEquals(1, r.getIntValue("update")); // C2 has no parent
			assertEquals("C111,C11,C1", rely("C111"));
		} finally {
			db.update("delete from sysenterprise where ent_id = ?", ENT);
		}
		// the job (no sysenterprise row: the levels of its parameters) rewrites a changed chain only
		levels("[{'code':'C1','parent_id':'0','is_parent':1,'jygs':'J1'},{'code':'C111','parent_id':'C1','is_parent':0,'jygs':'J1'}]");
		assertEquals(200, XxlJobExecutor.loadJobHandler("ModelTagRely").execute("{'ent_id':" + ENT
				+ ",'match_key':'category','dict_url':'ocm.mdm.category.search','dict_key':'category'}").getCode());
		assertEquals("C111,C1", rely("C111"));
		assertEquals(1L, (long) db.queryForObject("select count(*) from `m$tagrely` where ent_id = ?", Long.class, ENT));
	}

	@Test
	public void withoutSysenterpriseRowTheBeansLevelsAreSynced() {
		// the bean's levels (CATE: the categories of ocm.mdm.manacat.search), under its default enterprise (0)
		String c = "K" + ENT;
		levels(0, "ocm.mdm.manacat.search", "[{'code':'" + c + "','parent_id':'0','is_parent':1,'jygs':'J1'},{'code':'" + c + "1','parent_id':'" + c
				+ "','is_parent':0,'jygs':'J1'}]");
		JSONObject r = (JSONObject) ok("TagRely.synctagrely", json("{'ent_id':" + ENT + "}"));
		assertEquals(1, r.getJSONObject("0-CATE").getIntValue("update"));
		assertEquals(c + "1," + c, db.queryForObject("select tag_rely from `m$tagrely` where tag_key = ?", String.class, "0.J1.cate.%." + c + "1"));
		db.update("delete from `m$tagrely` where tag_key = ?", "0.J1.cate.%." + c + "1");
	}
}
