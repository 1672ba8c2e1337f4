/*
 * Drives one gold promotion bill of tenant 4 through the goldpro /rest methods in the order the
 * lifecycle needs: save returns the bill number that audit, part cancel, delay, search and cancel
 * all reuse. HEAD reads the head's status and mks with its scope item's nsta, so each lifecycle
 * step is checked in both tables.
 */
package com.calnotor.ompwork;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** A gold promotion bill, kept as a promotion head, through save, audit, partial cancel, delay, cancel. */
public class PopGoldJobTest extends RestTestBase {
	/**
	 * one() runs this through queryForObject, so the bill must have exactly one scope item row.
	 */
	static final String G = "omp.work.goldpro.", HEAD = "select concat(h.billstatus, ' ', h.mks, ' ', i.nsta) from popeventhead h "
			+ "join meventscopeitem i on i.ent_id = h.ent_id and i.billid = h.billno where h.ent_id = 4 and h.billno = ?";

	@Test
	public void goldLifeCycle() throws Exception {
		clear(4, "popeventhead", "popeventdetail", "meventscopeitem");
		define("6002206");
		// Seeds the symbol that getdefaultsymbol must later return.
		jdbc.update("replace into billmain (billid, popsymbol) values ('6002206', 'B4SYM')");
		String b = ok(G + "save", 4, "{'billmoduleid':'6002206','corpid':'C1','tpid':'0','sdate':'2030-01-01','edate':'2030-01-31',"
				+ "'mks':100,'popeventdetail':[{'popsetmodel':'1','popjoinmodel':'Y','gbid':'G4','popzkfd':8}]}")
				.getJSONArray("data").getJSONObject(0).getString("billno");
		ok(G + "billaudit", 4, "{'billno':'" + b + "','force':true}");
		assertEquals("Y 100 2021", one(HEAD, b));
		assertEquals(100, ok(G + "search", 4, "{'billno':'" + b + "'}").getJSONObject("data").getJSONArray("popgoldhead")
				.getJSONObject(0).getIntValue("mks"));
		// Partcancel picks lines by ph_key; the save sent one detail line, so one row is found.
		String key = one("select ph_key from popeventdetail where ent_id = 4 and billno = ?", b);
		ok(G + "partcancel", 4, "{'billno':'" + b + "','popeventdetail':[{'ph_key':" + key + ",'cancelflag':'Y'}]}");
		ok(G + "delay", 4, "{'billno':'" + b + "','edate':'2030-02-28','yedate':'2030-01-31','adjdatememo':'m'}");
		assertEquals("Y 2030-02-28", one("select concat(d.cancelflag, ' ', date(h.edate)) from popeventhead h join popeventdetail d "
				+ "on d.ent_id = 4 and d.billno = h.billno where h.ent_id = 4 and h.billno = ?", b));
		assertEquals("B4SYM", ok(G + "getdefaultsymbol", 4, "{'billmoduleid':'6002206'}").getJSONObject("data").getString("popsymbol"));
		ok(G + "billcancel", 4, "{'billno':'" + b + "'}");
		// Cancel keeps mks at 100 while status goes Y to C and nsta 2021 to 2022.
		assertEquals("C 100 2022", one(HEAD, b));
	}
}
