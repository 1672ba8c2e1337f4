package com.calnotor.ompmodel;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

/** The bean calnotor.omp.event.promotion: the special prices of a store read from the valid model. */
public class PromotionTest extends ModelTestBase {

	@Test
	public void specialPricesOfTheStoreOnTheDayAndWeekday() {
		db.update("insert into globpopdefine (moduleid, typeid, typegroup, typename, etype, pri, prcprecision, popmode)"
				+ " select '6001260', '01', 'PREFE', 'prefe', '90240', 10, '2', '0' from dual where not exists"
				+ " (select 1 from globpopdefine where moduleid = '6001260')");
		JSONObject b = bill("F7P" + ENT, "6001260");
		b.put("end_date", "2024-06-30");
		b.getJSONArray("items").getJSONObject(0).fluentPut("poplsj", 8.456).put("weeklist", "67");
		b.getJSONArray("items").getJSONObject(1).put("poplsj", 3);
		ok("calnotor.omp.event.popmodel.createmodel", b);
		JSONArray sell = ((JSONObject) ok("calnotor.omp.event.promotion.getprefelist",
				json("{'market':'M001','channel':'POS','mana_unit':'C1','sale_date':'2024/05/06'}"))).getJSONArray("sell_details");
		assertEquals(2, sell.size());
		assertEquals(8.46, sell.getJSONObject(0).getDoubleValue("sale_amount"), 0.001);
		// another store, a day after the end
		assertEquals(0, ((JSONObject) ok("calnotor.omp.event.promotion.getprefelist",
				json("{'market':'X99','channel':'POS','mana_unit':'C1','sale_date':'2024-05-06'}"))).getJSONArray("sell_details").size());
		assertEquals(0, ((JSONObject) ok("calnotor.omp.event.promotion.getprefelist",
				json("{'market':'M001','channel':'POS','mana_unit':'C1','sale_date':'2024-07-01'}"))).getJSONArray("sell_details").size());
		// G1 is on weekends only: not on Monday 2024-05-06, on Saturday 2024-05-11
		String tag = "{'erpcode':'C1','shopcode':'M001','goodscode':['G1','G2'],'effectivedate':";
		JSONArray tags = ((JSONObject) ok("calnotor.omp.event.promotion.getprintpricetag", json(tag + "'2024-05-06'}"))).getJSONArray("printpricetag");
		assertEquals(1, tags.size());
		assertEquals("G2", tags.getJSONObject(0).getString("goods_code"));
		tags = ((JSONObject) ok("calnotor.omp.event.promotion.getprintpricetag", json(tag + "'2024-05-11'}"))).getJSONArray("printpricetag");
		assertEquals(2, tags.size());
	}
}
