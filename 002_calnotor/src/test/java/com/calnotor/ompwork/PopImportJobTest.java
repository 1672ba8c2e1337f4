package com.calnotor.ompwork;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.calnotor.ocp.common.entity.ServiceSession;
import com.calnotor.ocp.common.entity.ServiceResponse;

import com.calnotor.ocp.common.util.SpringBeanFactory;
import com.calnotor.omp.work.componet.PopEventServiceImpl;
import com.calnotor.omp.work.componet.couponactivity.BillActivityServiceImpl;

/** Import error log and detail import (batch_insert_errlog, batch_insert_popdet_*); member import (batch_insert_impcid). */
public class PopImportJobTest extends RestTestBase {
	static final long ENT = 33;

	/** A batch edit (allEdit, not a /rest method) whose value is no number logs its error for the bill, replacing the old log. */
	@Test
	public void editErrorIsLogged() throws Exception {
		// Two bills may log under B3E, so the table is emptied first and the count below starts
		// from 0.
		clear(ENT, "implog");
		ServiceSession session = new ServiceSession();
		session.setEnt_id(ENT);
		// 'x' is no number for popzkfd, which gives one error.
		JSONObject body = JSON.parseObject("{'billno':'B3E','billmoduleid':'6002201_1','grid':'1','editobject':'popzkfd',"
				+ "'editvalue':'x','modifytype':'1','prcprecision':'2','billmktlength':'1'}");
		PopEventServiceImpl pop = SpringBeanFactory.getBean("omp.work.event", PopEventServiceImpl.class);
		// Runs the same edit twice. The count of 1 below shows the second log replaced the first
		// instead of being added.
		for (int i = 0; i < 2; i++) {
			assertEquals(1, ((JSONObject) ((ServiceResponse) pop.allEdit(session, body)).getData()).getIntValue("errtotal"));
		}
		// The log keeps the module without its _1 suffix, and retcode -1.
		assertEquals("1:6002201:1:-1", one("select concat(count(*), ':', max(billmoduleid), ':', max(popsetmode), ':', max(retcode)) "
				+ "from implog where ent_id = ? and billno = 'B3E'", ENT));
	}

	/** The import log a screen sends is kept with the tenant and the time, by the promotion and the gold bills alike. */
	@Test
	public void importLogIsKept() throws Exception {
		clear(ENT, "commonlog");
		// billno is set to the bean name, so the two rows differ and their order by billno is
		// fixed.
		for (String bean : new String[] { "omp.work.event", "omp.work.goldpro" }) {
			assertEquals("2", ok(bean + ".importcommonlog", ENT, "{'billno':'" + bean + "','filename':'a.xlsx'}").getJSONObject("data")
					.getString("flag"));
		}
		assertEquals("omp.work.event:a.xlsx,omp.work.goldpro:a.xlsx", one("select group_concat(billno, ':', filename order by billno) "
				+ "from commonlog where ent_id = ? and operatingdate is not null", ENT));
	}

	/**
	 * Builds a map from alternating key, value arguments. An odd count throws
	 * ArrayIndexOutOfBoundsException, and a key that is not a String throws ClassCastException.
	 */
	Map<String, Object> row(Object... kv) {
		Map<String, Object> m = new HashMap<String, Object>();
		for (int i = 0; i < kv.length; i += 2) {
			m.put((String) kv[i], kv[i + 1]);
		}
		return m;
	}

	/** The checked rows of an import go to the module's detail table; imported members wait unissued (N). */
	@Test
	public void importedRowsAreStored() throws Exception {
		clear(ENT, "popeventdetail", "modifyeventdetail", "baccntadjciddet");
		PopEventServiceImpl pop = SpringBeanFactory.getBean("omp.work.event", PopEventServiceImpl.class);
		// Module 6002203_1 goes to popeventdetail, and module 6002210 (line below) to
		// modifyeventdetail.
		pop.insdet(Arrays.asList(row("ph_key", 3301L, "ent_id", ENT, "billno", "B3I", "popsetmodel", "1", "gbid", "G1", "popzkfd", 8)), "6002203_1");
		pop.insdet(Arrays.asList(row("ph_key", 3302L, "ent_id", ENT, "billno", "B3M", "gbid", "G2", "newjj", 3)), "6002210");
		assertEquals("B3I:G1:8", one("select concat(billno, ':', gbid, ':', round(popzkfd)) from popeventdetail where ent_id = ?", ENT));
		assertEquals("3", one("select round(newjj) from modifyeventdetail where ent_id = ? and gbid = 'G2'", ENT));
		BillActivityServiceImpl act = SpringBeanFactory.getBean("omp.work.couponactivity", BillActivityServiceImpl.class);
		// Both members land in baccntadjciddet with status N.
		act.inscid(Arrays.asList(row("transno", 3303L, "ent_id", ENT, "billno", "CA33", "cid", "C1"),
				row("transno", 3304L, "ent_id", ENT, "billno", "CA33", "cid", "C2")));
		assertEquals("C1:N,C2:N", one("select group_concat(cid, ':', status order by cid) from baccntadjciddet where ent_id = ?", ENT));
	}
}
