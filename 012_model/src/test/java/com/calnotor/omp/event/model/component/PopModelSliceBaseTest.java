/*
 * Checks how model rows are routed to slice nodes, using only JVM system properties: two nodes, s1
 * owning store A01 and s2 owning B01. The enable flag decides whether routing happens, and the
 * tests switch it on partway through. Write-side calls return the slices a set of stores needs and
 * keep the rows of one slice, while read-side calls tag map rows with their slice before they are
 * filtered. A last case checks how a scope item gets its default code mode.
 */
package com.calnotor.omp.event.model.component;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.alibaba.fastjson.JSONObject;
import com.calnotor.omp.event.model.entity.EvtScopeItemBean;
import com.calnotor.omp.event.model.entity.EvtScopeOrgBean;

/** Slice routing of model rows and the default code mode of a scope item. */
public class PopModelSliceBaseTest {

	/**
	 * The empty anonymous subclass adds nothing, so calls go straight to the base class's own
	 * slice logic.
	 */
	private final PopModelSliceBase base = new PopModelSliceBase() {
	};

	/**
	 * The enable flag is left unset here, so each test starts with slicing off and turns it on
	 * itself.
	 */
	@Before
	public void slices() {
		System.setProperty("calnotor.slice.nodes", "s1,s2");
		System.setProperty("calnotor.slice.orgs.s1", "A01");
		System.setProperty("calnotor.slice.orgs.s2", "B01");
	}

	/**
	 * System properties are shared by the whole JVM, so they are cleared, including the enable
	 * flag the tests set, to keep them from reaching other tests.
	 */
	@After
	public void clear() {
		for (String k : new String[] { "calnotor.slice.enable", "calnotor.slice.nodes", "calnotor.slice.orgs.s1",
				"calnotor.slice.orgs.s2" }) {
			System.clearProperty(k);
		}
	}

	private static EvtScopeOrgBean org(String code) {
		EvtScopeOrgBean o = new EvtScopeOrgBean();
		o.setOrg_code(code);
		return o;
	}

	private static EvtScopeItemBean item(String org) {
		EvtScopeItemBean i = new EvtScopeItemBean();
		i.setOrg_code(org);
		return i;
	}

	@Test
	public void writeSlicesFollowTheStores() {
		// With slicing off, the answer is the single N/A slice whatever the store.
		assertEquals("[N/A]", base.getSliceList(Arrays.asList(org("A01"))).toString());
		System.setProperty("calnotor.slice.enable", "true");
		assertEquals("[s1]", base.getSliceList(Arrays.asList(org("A01"))).toString());
		// The "%" store is a wildcard, so the event is sent to every configured node.
		assertEquals("[s1, s2]", base.getSliceList(Arrays.asList(org("A01"), org("%"))).toString());
		List<EvtScopeItemBean> items = Arrays.asList(item("A01"), item("B01"), item(null));
		// Of the items for A01, B01 and no org, two stay for s1, while the N/A slice keeps all
		// three.
		assertEquals(2, base.filterItemsSliceData(items, "s1").size());
		assertEquals(3, base.filterItemsSliceData(items, "N/A").size());
		assertEquals(1, base.filterOrgsSliceData(Arrays.asList(org("A01"), org("B01")), "s2").size());
	}

	@Test
	public void readRowsAreTaggedAndFiltered() {
		List<Map<String, Object>> orgs = new ArrayList<Map<String, Object>>();
		for (String code : new String[] { "A01", "C09" }) {
			Map<String, Object> row = new HashMap<String, Object>();
			row.put("org_code", code);
			orgs.add(row);
		}
		// With the flag unset, the rows stay untagged.
		base.fullFillSlice(orgs);
		assertEquals(null, orgs.get(0).get("slice"));
		// The value "read" also turns routing on, at least for tagging the rows that are read.
		System.setProperty("calnotor.slice.enable", "read");
		base.fullFillSlice(orgs);
		assertEquals("s1", orgs.get(0).get("slice"));
		JSONObject data = new JSONObject();
		data.put("m$eventscopeorg", orgs.subList(0, 1));
		assertEquals("[s1]", base.getSliceList(data).toString());
		data.put("m$eventscopeorg", orgs);
		// C09 belongs to no configured slice yet adds s2 to the list, and both s1 (2 rows) and s2
		// (1 row) keep it when filtered.
		assertEquals("[s1, s2]", base.getSliceList(data).toString());
		assertEquals(2, base.filterSliceData(orgs, "s1").size());
		assertEquals(1, base.filterSliceData(orgs, "s2").size());
	}

	@Test
	public void codeModeDefaultsToTheFilledCodes() {
		EvtScopeItemBean i = new EvtScopeItemBean();
		i.setGoods_code("G1");
		// With no code mode set, it is derived from which code fields are filled; a code mode set
		// explicitly wins, as the last check shows.
		assertEquals("0000000001", i.getCodemode());
		i.setGoods_code(null);
		i.setBrand_code("B");
		i.setCate_code("C");
		assertEquals("0000011000", i.getCodemode());
		i.setCodemode("1");
		assertEquals("1", i.getCodemode());
	}
}
