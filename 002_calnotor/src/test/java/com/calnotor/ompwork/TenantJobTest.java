package com.calnotor.ompwork;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import com.alibaba.fastjson.JSON;

/**
 * The tenant settlement chain: settlement, its audit, debit note, payment. Open accounts of otype
 * 81 count (jf at the ZX rate 0.5 plus zfje, less the type's tenant rate 0.1 from the member accounts
 * service); other otypes and later days add nothing.
 */
public class TenantJobTest extends RestTestBase {

	@Test
	public void settleDebitPay() throws Exception {
		// Empties these tables for enterprise 13 first, so the sums and counts below see only the
		// rows this test writes.
		clear(13, "accountlist", "tenasettlehead", "tenasettledetail", "debitnotehead", "paymenthead", "paymentdetail", "manapara");
		// The timestamp gives each run a new account type, so the create call never meets one made
		// by an earlier run.
		String tid = "B13T" + System.currentTimeMillis();
		post("http://127.0.0.1:18090/rest?method=calnotor.ocm.accnttype.create&ent_id=13",
				JSON.parse("{'tid':'" + tid + "','group_id':'G','tenantrate':0.1}"));
		jdbc.update("insert into manapara (ph_key, ent_id, mpid, mpvalue) values (1301, 13, 'ZX', '0.5')");
		String ins = "insert into accountlist (ph_key, ent_id, ctid, tid, group_id, otype, mz, zs, jf, zfje, fsdate, isjs) "
				+ "values (?, 13, 1301, ?, 'G', ?, 10, ?, ?, ?, ?, 'N')";
		// Rows 1301 and 1302 count. Row 1303 has otype 99 and row 1304 falls after jsdate
		// 2030-01-31, so neither adds to the settlement.
		jdbc.update(ins, 1301, tid, "81", 3, 100, 20, "2030-01-05");
		jdbc.update(ins, 1302, tid, "81", 1, 0, 10, "2030-01-06");
		jdbc.update(ins, 1303, tid, "99", 5, 50, 50, "2030-01-07");
		jdbc.update(ins, 1304, tid, "81", 1, 0, 10, "2030-02-06");
		ok("omp.work.tenasettle.gensettle", 13, "{'ctid':['1301'],'jsdate':'2030-01-31'}");
		String b = one("select billno from tenasettlehead where ent_id = 13");
		// (100 * 0.5 + 20 + 10) * 0.9 = 72, in 2 detail rows; coupons 10 * 4 = 40
		assertEquals("72 40 72 2", one("select concat(round(h.jsje), ' ', round(h.yqje), ' ', round(sum(d.jsje)), ' ', count(*)) "
				+ "from tenasettlehead h join tenasettledetail d on d.billno = h.billno where h.billno = ?", b));
		ok("omp.work.tenasettle.billaudit", 13, "{'billno':'" + b + "'}");
		// The audit marks three rows settled: the three January rows, including the otype 99 one.
		// The February row stays open.
		assertEquals("3", one("select count(*) from accountlist where ent_id = 13 and isjs = 'Y' and jsbillno = ?", b));
		ok("omp.work.debitnote.genDebitnote", 13, "{'ctid':'1301','chargebillno':['" + b + "']}");
		ok("omp.work.payment.genPayment", 13, "{'ctid':'1301','chargebillno':['" + b + "']}");
		// The debit note and the payment both carry the settled 72.
		assertEquals("72 72", one("select concat(round(h.skje), ' ', round(p.fkje)) from debitnotehead h join paymentdetail p "
				+ "on p.ent_id = h.ent_id where h.ent_id = 13 and p.chargebillno = ?", b));
	}

	/** A payment of two settlements runs from the earliest start to the latest end. */
	@Test
	public void paymentPeriod() throws Exception {
		clear(13, "tenasettlehead", "paymenthead", "paymentdetail");
		String ins = "insert into tenasettlehead (ph_key, ent_id, billno, ctid, billstatus, isfk, jsje, sdate, edate) "
				+ "values (?, 13, ?, '1302', 'Y', 'N', 10, ?, ?)";
		jdbc.update(ins, 1311, "S1302A", "2030-01-01", "2030-01-31");
		jdbc.update(ins, 1312, "S1302B", "2030-02-01", "2030-02-28");
		ok("omp.work.payment.genPayment", 13, "{'ctid':'1302','chargebillno':['S1302A','S1302B']}");
		// The start comes from S1302A (2030-01-01) and the end from S1302B (2030-02-28).
		assertEquals("2030-01-01 2030-02-28", one("select concat(date(sdate), ' ', date(edate)) from paymenthead where ent_id = 13 and ctid = '1302'"));
	}
}
