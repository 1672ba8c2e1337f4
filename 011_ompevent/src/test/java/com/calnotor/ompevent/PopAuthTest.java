package com.calnotor.ompevent;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import com.alibaba.fastjson.JSONObject;

/** Promotion auth codes, auth cards and payment limits (rows of events.sql). */
public class PopAuthTest extends OmpeventTestBase {

	/**
	 * Prefix of the popauth methods.
	 */
	private static final String POP = "calnotor.omp.event.popauth.";

	/**
	 * The time of day is always 10:00:00; with flag 6 itemcode is an item holding a grant, as the
	 * tests below use it.
	 */
	private JSONObject check(String item, String flag, String date) {
		return call(POP + "checkpopcode", "{'channel':'POS','mana_unit':'C001','market':'M001','itemcode':'" + item + "','flag':'" + flag
				+ "','sale_date':'" + date + " 10:00:00'}");
	}

	/** A rate code is valid in its period only; granted to an item it is found by the item (flag 6). */
	@Test
	public void popcodeIsGrantedToTheItemWithinItsPeriod() {
		assertEquals("PC1", check("PC1", "4", "2026-06-15").getJSONObject("data").getString("popcode"));
		// July 1 lies outside PC1's period.
		assertEquals("10000", check("PC1", "5", "2026-07-01").getString("returncode"));
		// Before updatepopcode no grant exists for G001.
		assertEquals("10000", check("G001", "6", "2026-06-15").getString("returncode"));
		// %s is the end day; the first grant ends 2026-06-20.
		String up = "{'channel':'POS','mana_unit':'C001','upcodes':[{'popcode':'PC1','market':'M001','gz':'GZ1','counter':'ZG1','itemcode':'G001','start':'2026-06-10','end':'2026-06-%s'}]}";
		JSONObject r = call(POP + "updatepopcode", String.format(up, "20"));
		assertEquals(r.toJSONString(), "0", r.getString("returncode"));
		assertEquals("PC1", check("G001", "6", "2026-06-15").getJSONObject("data").getString("popcode"));
		assertEquals("10000", check("G001", "6", "2026-06-25").getString("returncode"));
		// a grant past the code's period is refused
		assertEquals("10000", call(POP + "updatepopcode", String.format(up.replace("06-%s", "07-%s"), "05")).getString("returncode"));
	}

	/** Codes are granted all or none: a refused later grant leaves the earlier one out too. */
	@Test
	public void updatepopcodeGrantsNoneWhenOneIsRefused() {
		String g = "{'popcode':'PC1','market':'M001','gz':'GZ1','counter':'ZG1','itemcode':'G001','start':'2026-06-10','end':'2026-%s'}";
		// First grant valid, second past the period, so the whole call is refused.
		JSONObject r = call(POP + "updatepopcode", "{'channel':'POS','mana_unit':'C001','upcodes':[" + String.format(g, "06-20") + "," + String.format(g, "07-05") + "]}");
		assertEquals(r.toJSONString(), "10000", r.getString("returncode"));
		// The valid first grant was not kept either.
		assertEquals("10000", check("G001", "6", "2026-06-15").getString("returncode"));
	}

	/** An auth card is found by its track number and store, when its password and dates match. */
	@Test
	public void grantCardNeedsPasswordAndDate() {
		String g = "{'channel':'POS','market':'M001','grant_no':'A100','grant_passwd':'%s','sale_date':'%s 10:00:00'}";
		// Password 123 and a date within the card's period.
		JSONObject r = call(POP + "checkgrantno", String.format(g, "123", "2026-06-01"));
		assertEquals(r.toJSONString(), "Card A100", r.getJSONObject("data").getJSONArray("grant").getJSONObject(0).getString("name"));
		assertEquals("10000", call(POP + "checkgrantno", String.format(g, "999", "2026-06-01")).getString("returncode"));
		assertEquals("10000", call(POP + "checkgrantno", String.format(g, "123", "2027-06-01")).getString("returncode"));
		// paycode comes back as a JSON array and is compared as its text.
		r = call(POP + "checknocashmedia", "{'channel':'POS','mana_unit':'C001','market':'M001','itemcode':'G001'}");
		assertEquals("[05]", r.getJSONObject("data").getString("paycode"));
	}
}
