package com.calnotor.ompwork;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.List;

import org.apache.rocketmq.client.producer.DefaultMQProducer;
import org.apache.rocketmq.common.message.MessageExt;
import org.junit.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.calnotor.ocp.test.ProgramRunner;

/** Promotion bill save, audit (MQ POST_POPEVENT_AUDIT), cancel; model regeneration through F. */
public class PopEventJobTest extends RestTestBase {
	static final long ENT = 1;

	String save(String module) throws Exception {
		return save(module, "");
	}

	String save(String module, String line) throws Exception {
		JSONObject resp = rest("omp.work.event.save", ENT, JSON.parse("{\"billmoduleid\":\"" + module
				+ "\",\"corpid\":\"C1\",\"tpid\":\"0\",\"sdate\":\"2030-01-01\",\"edate\":\"2030-01-31\",\"popeventdetail\":"
				+ "[{\"popsetmodel\":\"1\",\"popjoinmodel\":\"Y\",\"gbid\":\"G1\",\"mktid\":\"M1\",\"popzkfd\":8" + line + "}]}"));
		assertEquals(resp.toJSONString(), "0", resp.getString("returncode"));
		return resp.getJSONArray("data").getJSONObject(0).getString("billno");
	}

	String status(String billno) {
		return jdbc.queryForObject("select concat(billstatus, ':', ifnull(auditor, '')) from popeventhead where billno = ?",
				String.class, billno);
	}

	/** A saved bill gets number and status N; the audit sets Y and tells program A; the cancel sets C. */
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

	/** A line of a combination code gives the audited bill's model one event of dimension COMBO per group of the code. */
	@Test
	public void combinationLine() throws Exception {
		clear(ENT, "groupcodehead", "groupcodedetail");
		jdbc.update("insert into groupcodehead (ph_key, ent_id, billno, corpid, grouprelation) values (101, 1, 'GC1', 'C1', 'AND')");
		jdbc.update("insert into groupcodedetail (ph_key, ent_id, billno, rowno, groupno, groupsetmodel, gbid) values "
				+ "(102, 1, 'GC1', 1, 1, '1', 'G1'), (103, 1, 'GC1', 2, 2, '1', 'G2'), (104, 1, 'GC1', 3, 2, '1', 'G3')");
		define("6002203");
		String billno = save("6002203", ",\"combcode\":\"GC1\"");
		assertEquals("0", rest("omp.work.event.billaudit", ENT, JSON.parseObject("{\"billno\":\"" + billno + "\",\"force\":true}"))
				.getString("returncode"));
		assertEquals("COMBO:2", one("select concat(group_concat(distinct dimension), ':', count(*)) from mevents where ent_id = ? and billid = ?",
				ENT, billno));
	}

	/** The audited model of a payment gift-coupon bill (6001229) defined as a payment discount keeps its policy. */
	@Test
	public void payGiftCouponBillKeepsPolicy() throws Exception {
		jdbc.update("delete from globpopdefine where moduleid = '6001229'");
		jdbc.update("insert into globpopdefine (moduleid, pri, typeid, typename, typegroup, etype, popmode) "
				+ "values ('6001229', 10, '90301', 'pay', 'PAYDISCOUNT', '90301', '1')");
		String billno = ok("omp.work.event.save", ENT, "{'billmoduleid':'6001229','billmodulecode':'6001229','paycode':'P1',"
				+ "'corpid':'C1','tpid':'0','sdate':'2030-01-01','edate':'2030-01-31','popeventdetail':[{'popsetmodel':'1',"
				+ "'popjoinmodel':'Y','gbid':'G1','mktid':'M1','popzkfd':8}],'popruledetail':[{'rowno':1,'rulecondition':100}]}").getJSONArray("data").getJSONObject(0).getString("billno");
		assertEquals("0", rest("omp.work.event.billaudit", ENT, JSON.parseObject("{\"billno\":\"" + billno + "\",\"force\":true}"))
				.getString("returncode"));
		assertEquals("PAYDISCOUNT", one("select group_concat(pgroup) from meventpolicy where ent_id = ? and billid = ?", ENT, billno));
	}

	/**
	 * The audit of a set-amount bill (6001252) sends its model under billno-2 to F's combination price, which keeps
	 * it as an event of the bill, of type 90251_billno-2, with the bill's goods as its gifts.
	 */
	@Test
	public void setAmountBillGoesToCombinationPrice() throws Exception {
		ProgramRunner.start("012_model", 8086);
		define("6001252");
		// F's definition of the special-price events its combination price makes
		jdbc.update("insert into ompevent.globpopdefine (moduleid, typeid, typegroup, typename, etype, pri, prcprecision, popmode) "
				+ "select '6001202', '02', 'NORMAL', 'special', '90251', 10, '2', '0' from dual where not exists "
				+ "(select 1 from ompevent.globpopdefine where moduleid = '6001202')");
		String billno = save("6001252");
		assertEquals("0", rest("omp.work.event.billaudit", ENT, JSON.parseObject("{\"billno\":\"" + billno + "\",\"force\":true}"))
				.getString("returncode"));
		String sql = "select concat(e.billid, ' ', g.goods_code) from ompevent.`m$events` e join ompevent.`m$eventresultgift` g "
				+ "on g.evt_id = e.eid where e.ent_id = ? and e.etype = ?";
		for (int i = 0; i < 40 && jdbc.queryForList(sql, ENT, "90251_" + billno + "-2").isEmpty(); i++) {
			Thread.sleep(250);
		}
		assertEquals(billno + " G1", one(sql, ENT, "90251_" + billno + "-2"));
	}

	/**
	 * The audit of a model-type bill (6001250) sends its model events to program F (model.disc.goods) under billno-2
	 * in a thread, then marks the bill audited; F keeps the bill's goods line in its model.
	 */
	@Test
	public void modelBillGoesToModelService() throws Exception {
		ProgramRunner.start("012_model", 8086);
		define("6001250");
		jdbc.update("insert into ompevent.globpopdefine (moduleid, typeid, typegroup, typename, etype, pri, prcprecision, popmode) "
				+ "select '6001250', '01', 'NORMAL', 'disc', '90230', 10, '2', '0' from dual where not exists "
				+ "(select 1 from ompevent.globpopdefine where moduleid = '6001250')");
		String billno = save("6001250", ",\"prcmode\":\"1\"");
		assertEquals("0", rest("omp.work.event.billaudit", ENT,
				JSON.parseObject("{\"billno\":\"" + billno + "\",\"force\":true}")).getString("returncode"));
		String sql = "select concat(e.billtype, ' ', i.goods_code) from ompevent.`m$events` e join ompevent.`m$eventscopeitem` i "
				+ "on i.evt_id = e.eid where e.ent_id = ? and e.billid = ?";
		for (int i = 0; i < 40 && jdbc.queryForList(sql, ENT, billno).isEmpty(); i++) {
			Thread.sleep(250);
		}
		assertEquals("6001250 G1", one(sql, ENT, billno));
		assertEquals("Y:T1", status(billno));
	}
}
