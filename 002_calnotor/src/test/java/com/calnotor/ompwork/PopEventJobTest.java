package com.calnotor.ompwork;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.rocketmq.client.producer.DefaultMQProducer;
import org.apache.rocketmq.common.message.MessageExt;
import org.junit.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpServer;

/** B1 promotion bill save, audit (MQ POST_POPEVENT_AUDIT), cancel; B25 model regeneration through F. */
public class PopEventJobTest extends RestTestBase {
	static final long ENT = 1;

	String save(String module) throws Exception {
		JSONObject resp = rest("omp.work.event.save", ENT, JSON.parse("{\"billmoduleid\":\"" + module
				+ "\",\"corpid\":\"C1\",\"tpid\":\"0\",\"sdate\":\"2030-01-01\",\"edate\":\"2030-01-31\",\"popeventdetail\":"
				+ "[{\"popsetmodel\":\"1\",\"popjoinmodel\":\"1\",\"gbid\":\"G1\",\"mktid\":\"M1\",\"popzkfd\":8}]}"));
		assertEquals(resp.toJSONString(), "0", resp.getString("returncode"));
		return resp.getJSONArray("data").getJSONObject(0).getString("billno");
	}

	String status(String billno) {
		return jdbc.queryForObject("select concat(billstatus, ':', ifnull(auditor, '')) from popeventhead where billno = ?",
				String.class, billno);
	}

	/** B1: a saved bill gets number and status N; the audit sets Y and tells program A; the cancel sets C. */
	@Test
	public void saveAuditCancel() throws Exception {
		long start = System.currentTimeMillis();
		String billno = save("6002201");
		assertTrue(billno.startsWith("6002201"));
		assertEquals("N:", status(billno));
		JSONObject audit = JSON.parseObject("{\"billno\":\"" + billno + "\",\"force\":true}");
		assertEquals("0", rest("omp.work.event.billaudit", ENT, audit).getString("returncode"));
		assertEquals("Y:T1", status(billno));
		// a second audit is refused
		assertEquals("10000", rest("omp.work.event.billaudit", ENT, audit).getString("returncode"));
		DefaultMQProducer mq = new DefaultMQProducer("B1_TEST_" + start);
		mq.setNamesrvAddr("127.0.0.1:9876");
		mq.start();
		try {
			List<MessageExt> found = null;
			for (int i = 0; i < 20 && (found == null || found.isEmpty()); i++, Thread.sleep(500)) {
				try {
					found = mq.queryMessage("POST_POPEVENT_AUDIT", billno, 1, start - 1000, System.currentTimeMillis() + 1000)
							.getMessageList();
				} catch (Exception e) {
					// the index is written after the message; ask again
				}
			}
			String body = new String(found.get(0).getBody(), StandardCharsets.UTF_8);
			assertEquals(billno, JSON.parseObject(JSON.parseObject(body).getString("data")).getString("popeventbillno"));
		} finally {
			mq.shutdown();
		}
		assertEquals("0", rest("omp.work.event.billcancel", ENT, audit).getString("returncode"));
		assertEquals("C", status(billno).substring(0, 1));
	}

	/**
	 * B25: the audit of a model-type bill (6001250) sends its model events to program F
	 * (model.disc.goods) under billno-2 in a thread, then marks the bill audited. F is another
	 * program: here the test itself answers on F's port 8086.
	 */
	@Test
	public void modelBillGoesToModelService() throws Exception {
		define("6001250");
		List<String> calls = new CopyOnWriteArrayList<String>();
		HttpServer f = answer(8086, calls, "{\"returncode\":\"0\",\"data\":{}}");
		try {
			String billno = save("6001250");
			assertEquals("0", rest("omp.work.event.billaudit", ENT,
					JSON.parseObject("{\"billno\":\"" + billno + "\",\"force\":true}")).getString("returncode"));
			for (int i = 0; i < 40 && calls.isEmpty(); i++) {
				Thread.sleep(250);
			}
			assertEquals(1, calls.size());
			assertTrue(calls.get(0).startsWith("method=calnotor.omp.event.popmodel.disc.goods&ent_id=1"));
			JSONObject event = JSON.parseObject(calls.get(0).substring(calls.get(0).indexOf(' ') + 1));
			assertEquals(billno + "-2", event.getString("billid"));
			JSONObject item = event.getJSONArray("items").getJSONObject(0);
			assertEquals("G1", item.getString("goods_code"));
			assertEquals(8.0, item.getDoubleValue("poplsjzkfd"), 0);
			Thread.sleep(500);
			assertEquals("Y:T1", status(billno));
		} finally {
			f.stop(0);
		}
	}
}
