/*
 * Drives the life of a tenant-2 promotion bill through the REST calls: save, audit, delpopdetail,
 * copy, delay, partdelay and partcancel. HEAD checks the resulting head and detail state after
 * each step. Every bill saved here has goods G1 and barcode 690 over January 2030, so a second
 * audited bill always overlaps the first. The steps build on each other: bill a is audited with
 * force first, so that b clashes with it. All later changes are made to a, and each assertion
 * reflects every step before it.
 */
package com.calnotor.ompwork;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import com.alibaba.fastjson.JSON;
import com.calnotor.ocp.test.ProgramRunner;

/** The conflict check of an audit not forced; delay, partial delay, partial cancel; delpopdetail, copy. */
public class PopEventChangeTest extends RestTestBase {
	/**
	 * Gives one line per detail row: head status, head end date, goods, new end date or '-',
	 * cancel flag or '-'. For example, after the last steps it reads "Y 2030-03-31 G1 2030-04-30
	 * Y".
	 */
	static final String E = "omp.work.event.", HEAD = "select concat(h.billstatus, ' ', date(h.edate), ' ', d.gbid, ' ', "
			+ "ifnull(date(d.newend_date), '-'), ' ', ifnull(d.cancelflag, '-')) from popeventhead h join popeventdetail d "
			+ "on d.ent_id = 2 and d.billno = h.billno where h.ent_id = 2 and h.billno = ?";

	/**
	 * force goes into the body as a bare JSON boolean, not a quoted string.
	 */
	String saveAudit(boolean force) throws Exception {
		String b = ok(E + "save", 2, "{'billmoduleid':'6002206','corpid':'C1','tpid':'0','sdate':'2030-01-01','edate':'2030-01-31',"
				+ "'popeventdetail':[{'popsetmodel':'1','popjoinmodel':'Y','gbid':'G1','gbbarcode':'690','popzkfd':8}]}")
				.getJSONArray("data").getJSONObject(0).getString("billno");
		ok(E + "billaudit", 2, "{'billno':'" + b + "','force':" + force + "}");
		return b;
	}

	@Test
	public void conflictDelayPartdelayPartcancel() throws Exception {
		// Clearing these tables keeps the repeat row and the counts limited to this run.
		clear(2, "popeventhead", "popeventdetail", "meventscopeitem", "mevents", "popeventdetailrepeat");
		define("6002206");
		String a = saveAudit(true), b = saveAudit(false);
		// b takes a's goods over the same days: warned (repeat row), left unaudited; the warned line can go
		assertEquals("N 2030-01-31 G1 - -", one(HEAD, b));
		// The repeat row links the warned bill b, as sourcebillno, to the bill a it clashed with.
		assertEquals(a, one("select billno from popeventdetailrepeat where ent_id = 2 and sourcebillno = ?", b));
		ok(E + "delpopdetail", 2, "{'billno':'" + b + "','array':'1'}");
		assertEquals("0", one("select count(*) from popeventdetail where ent_id = 2 and billno = ?", b));
		String c = ok(E + "copy", 2, "{'billno':'" + a + "'}").getJSONArray("data").getJSONObject(0).getString("billno");
		assertEquals("N 2030-01-31 G1 - -", one(HEAD, c));
		String delay = "{'billno':'%s','edate':'2030-03-31','yedate':'2030-01-31','adjdatememo':'m'}";
		// Bill b, still status N, is refused with 10000, while the same delay of the audited bill
		// a succeeds.
		assertEquals("10000", rest(E + "delay", 2, JSON.parse(String.format(delay, b))).getString("returncode"));
		ok(E + "delay", 2, String.format(delay, a));
		assertEquals("Y 2030-03-31 G1 2030-03-31 -", one(HEAD, a));
		// The delay also moves the end_date of a's model events, not only the bill head.
		assertEquals("2030-03-31", one("select max(end_date) from mevents where ent_id = 2 and billid = ?", a));
		// the partial delay also goes to the model service F
		ProgramRunner.start("012_model", 8086);
		// The partial delay for barcode 690 sets only that detail's new end date to 2030-04-30.
		// The head keeps 2030-03-31, as the assertion below shows.
		ok(E + "partdelay", 2, "{'billno':'" + a + "','edate':'2030-04-30','barcode':'690'}");
		ok(E + "partcancel", 2, "{'billno':'" + a + "','popeventdetail':[],'barcode':'690'}");
		assertEquals("Y 2030-03-31 G1 2030-04-30 Y", one(HEAD, a));
		assertEquals("2022", one("select nsta from meventscopeitem where ent_id = 2 and billid = ?", a));
	}
}
