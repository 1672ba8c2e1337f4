/*
 * Exercises model maintenance over HTTP: the lists front nodes pull, moving expired models to
 * history, clearing them, and deleting old orders. Every case builds its bills through createmodel
 * under the run's enterprise, then checks row counts per table and status. expired gives a bill
 * whose event and items all ended in 2020, so the maintenance calls running with days 1 pick it up
 * while a current bill built beside it stays.
 */
package com.calnotor.ompmodel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.alibaba.fastjson.JSONObject;

/** Model maintenance (ModelMaint) and the lists the front nodes pull. */
public class ModelMaintTest extends ModelTestBase {

	/** A bill whose items and event ended on 2020-01-31. */
	private String expired(String billid) {
		JSONObject b = bill(billid, "6001250");
		b.put("end_date", "2020-01-31");
		for (int i = 0; i < 2; i++) {
			// Items carry dates of their own, so their end date is set as well as the event's.
			b.getJSONArray("items").getJSONObject(i).put("end_date", "2020-01-31");
		}
		ok("calnotor.omp.event.popmodel.createmodel", b);
		return billid;
	}

	@Test
	public void frontNodesGetTheEventsOfTheirStoreWithTheirRows() {
		String billid = "F3L" + ENT;
		ok("calnotor.omp.event.popmodel.createmodel", bill(billid, "6001250"));
		// With tmdd and maxtmdd at 0, the query is tied to store M001 and this bill.
		JSONObject q = json("{'tmdd':0,'maxtmdd':0,'store':'M001','billid':'" + billid + "'}");
		JSONObject r = (JSONObject) ok("ModelMaint.getstoreeventlist", q);
		assertEquals(billid, r.getJSONArray("m$events").getJSONObject(0).getString("billid"));
		assertEquals(2, r.getJSONArray("m$eventscopeitem").size());
		// The metadata gives, for each sub table, the column that links its rows to the event; for
		// items this is evt_id.
		assertEquals("evt_id", r.getJSONObject("metadata").getString("m$eventscopeitem"));
		q.put("store", "X99");
		// A store with no events gets no m$events key at all, not an empty list.
		assertEquals(null, ((JSONObject) ok("ModelMaint.getstoreeventlist", q)).get("m$events"));
		// Without a store, the whole event list of the bill comes back with its org rows.
		r = (JSONObject) ok("ModelMaint.geteventlist", json("{'tmdd':0,'maxtmdd':0,'billid':'" + billid + "'}"));
		assertEquals(1, r.getJSONArray("m$events").size());
		assertEquals(1, r.getJSONArray("m$eventscopeorg").size());
	}

	@Test
	public void expiredModelsMoveToHistoryThenAreCleared() {
		String old = expired("F3M" + ENT), cur = "F3N" + ENT;
		ok("calnotor.omp.event.popmodel.createmodel", bill(cur, "6001250"));
		// MoveModel moves the expired bill's item rows into the _his table and leaves the current
		// bill's rows where they are.
		ok("ModelMaint.MoveModel", json("{'days':1}"));
		assertEquals(0L, count("m$eventscopeitem", old, 2021));
		assertEquals(2L, count("m$eventscopeitem_his", old, 2021));
		assertEquals(2L, count("m$eventscopeitem", cur, 2021));
		// ClearModel then deletes the expired event and its history rows, while the current event
		// stays.
		ok("ModelMaint.ClearModel", json("{'days':1}"));
		assertEquals(0L, count("m$events", old, 2021));
		assertEquals(0L, count("m$eventscopeitem_his", old, 2021));
		assertEquals(1L, count("m$events", cur, 2021));
	}

	@Test
	public void oldOrdersAreDeletedWithTheirRows() {
		String no = "F3O" + ENT;
		// Two orders for ENT, one from 2020 and one from today, and a detail row for the old one
		// only.
		db.update("insert into saleorders (billno, sale_date, ent_id) values (?, '2020-01-01', ?), (?, now(), ?)", no, ENT, no + "b", ENT);
		db.update("insert into saleorderdetail (billno, ent_id) values (?, ?)", no, ENT);
		ok("ModelMaint.ClearHisOrders", json("{'clear_days':1}"));
		assertEquals(Long.valueOf(1), db.queryForObject("select count(*) from saleorders where ent_id = ?", Long.class, ENT));
		assertEquals(Long.valueOf(0), db.queryForObject("select count(*) from saleorderdetail where ent_id = ?", Long.class, ENT));
		// Without clear_days, the call fails with a return code other than "0".
		assertTrue(call("ModelMaint.ClearHisOrders", json("{'x':1}")).getString("returncode").length() > 1);
	}
}
