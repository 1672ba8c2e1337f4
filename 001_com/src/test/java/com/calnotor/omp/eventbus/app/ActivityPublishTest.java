package com.calnotor.omp.eventbus.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSONObject;
import com.calnotor.ocp.common.util.CacheUtils;
import com.calnotor.ocp.taskcore.service.TaskProducer;

import java.net.URLDecoder;
import java.time.LocalDate;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.springframework.jdbc.core.JdbcTemplate;

/** Old flow (omp.activity.publish): ompwork promotion bills published to WDK, by REST and by MQ. */
public class ActivityPublishTest extends EventbusTestBase {

	/** An item-discount bill (module 6002203) of store M01 with one price-mode-1 row per goods code. */
	String bill(String... goods) {
		// Writes a head, one store row for M01 and goods rows numbered from 1. The bill runs from
		// today for 10 days.
		String billno = "PE" + uniq();
		insert(ompwork, "popeventhead", "ph_key", uniq(), "ent_id", ENT, "billno", billno, "billmoduleid", "6002203", "memo", "test",
				"sdate", LocalDate.now().toString(), "edate", LocalDate.now().plusDays(10).toString(), "auditdate", new java.util.Date());
		insert(ompwork, "billmktdetail", "ph_key", uniq(), "ent_id", ENT, "billno", billno, "mktid", "M01");
		for (int i = 0; i < goods.length; i++) {
			insert(ompwork, "popeventdetail", "ph_key", uniq() + i, "ent_id", ENT, "billno", billno, "rowno", i + 1, "gbid", goods[i], "gbname", "g" + goods[i],
					"prcmode", "1", "disprice", 8.5);
		}
		// insert ignore lets every test map M01 to W01 again without a duplicate-key error. The
		// mapping is seen only after refreshSyncMkt.
		new JdbcTemplate(eventbus).update("insert ignore into wdk_mkt_list values (?, 'M01', 'W01')", ENT);
		return billno;
	}

	void assertPublished(List<Map<String, Object>> tasks, int items) {
		tasks.forEach(t -> assertEquals(t.get("task_type") + " " + t.get("errmsg"), "Y", t.get("status")));
		// There must be exactly one send-item task per goods row. Each holds the platform's
		// activity id, a positive number, in others_billno.
		assertEquals(items, tasks.stream().filter(t -> "WDK_ITEMDISCOUNT_SEND_ITEM".equals(t.get("task_type"))).count());
		assertTrue(tasks.stream().filter(t -> "WDK_ITEMDISCOUNT_SEND_ITEM".equals(t.get("task_type")))
				.allMatch(t -> Long.parseLong((String) t.get("others_billno")) > 0));
	}

	/** After the store mapping reload the bill matches WDK and runs master → create → send per row; the delete withdraws it. */
	@Test
	public void billIsPublishedByRestAndWithdrawn() throws Exception {
		String billno = bill("3001", "3002");
		assertOk(rest("omp.activity.publish.refreshSyncMkt", new JSONObject()));
		assertOk(rest("omp.activity.publish.executeByBillno", new JSONObject().fluentPut("popeventbillno", billno)));
		assertPublished(tasks(billno, 5), 2);

		JSONObject del = new JSONObject().fluentPut("billno", billno).fluentPut("channel", "wdk").fluentPut("act_type", "itempool");
		CacheUtils.getCacheUtils().deleteData("srcBillno:" + ENT + ":" + billno); // as once the cached channel number expired
		assertOk(rest("omp.activity.publish.delete", del));
		// Deleting the same bill again answers 80014, and act_type none answers 10000.
		assertEquals("80014", rest("omp.activity.publish.delete", del).getString("returncode"));
		assertEquals("10000", rest("omp.activity.publish.delete", del.fluentPut("act_type", "none")).getString("returncode"));
	}

	/** A special price such as 0.29, whose double times 100 is 28.99…, goes to WDK as 29 cents, not 28. */
	@Test
	public void specialPriceIsSentInRoundedCents() throws Exception {
		String goods = String.valueOf(uniq() % 100000000);
		String billno = bill(goods);
		new JdbcTemplate(ompwork).update("update popeventdetail set disprice = 0.29 where billno = ?", billno);
		assertOk(rest("omp.activity.publish.refreshSyncMkt", new JSONObject()));
		assertOk(rest("omp.activity.publish.executeByBillno", new JSONObject().fluentPut("popeventbillno", billno)));
		assertPublished(tasks(billno, 4), 1);
		// WDK bodies arrive URL-encoded, so they are decoded before the search.
		assertTrue(URLDecoder.decode(received(goods).toJSONString(), "UTF-8").contains("\"value\":29"));
	}

	/** The audit message of program B publishes the bill it names. */
	@Test
	public void auditMessagePublishesTheBill() throws Exception {
		String billno = bill("3101");
		assertOk(rest("omp.activity.publish.refreshSyncMkt", new JSONObject()));
		TaskProducer.produce(ENT, "POST_POPEVENT_AUDIT", "AUDIT", billno, new JSONObject().fluentPut("popeventbillno", billno));
		// Polls at most 100 times at 200 ms, about 20 s, until the audit message has produced a
		// task for the bill.
		for (int i = 0; i < 100 && tasks(billno, 0).isEmpty(); i++) {
			Thread.sleep(200);
		}
		assertPublished(tasks(billno, 4), 1);
	}
}
