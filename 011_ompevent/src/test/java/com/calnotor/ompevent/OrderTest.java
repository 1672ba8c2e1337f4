package com.calnotor.ompevent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.rocketmq.client.consumer.DefaultMQPushConsumer;
import org.apache.rocketmq.client.consumer.listener.ConsumeConcurrentlyStatus;
import org.apache.rocketmq.client.consumer.listener.MessageListenerConcurrently;
import org.apache.rocketmq.common.consumer.ConsumeFromWhere;
import org.apache.rocketmq.common.message.MessageExt;
import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.jdbc.core.JdbcTemplate;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import javax.sql.DataSource;

/** Saving orders and what follows. */
public class OrderTest extends OmpeventTestBase {

	/**
	 * Event database, for checking the stored rows.
	 */
	@Autowired
	@Qualifier("datasourceEvent")
	DataSource orders;

	/** The saved order is stored with its promotion and goes out on MQ SALEORDERS. */
	@Test
	public void saveorderStoresTheOrderAndSendsIt() throws Exception {
		BlockingQueue<String> keys = new LinkedBlockingQueue<String>();
		// A new consumer group each run, so offsets kept by an earlier group do not apply.
		DefaultMQPushConsumer consumer = new DefaultMQPushConsumer("OMPEVENT_TEST_" + System.nanoTime());
		consumer.setNamesrvAddr("127.0.0.1:9876");
		consumer.subscribe("SALEORDERS", "*");
		// Only messages sent after start are seen, so the consumer must be started before
		// saveorder.
		consumer.setConsumeFromWhere(ConsumeFromWhere.CONSUME_FROM_LAST_OFFSET);
		consumer.registerMessageListener((MessageListenerConcurrently) (msgs, ctx) -> {
			for (MessageExt m : msgs) {
				// Queued as the message keys plus the data field of the body, matched below by
				// bill number.
				keys.add(m.getKeys() + " " + JSON.parseObject(new String(m.getBody(), StandardCharsets.UTF_8)).getString("data"));
			}
			return ConsumeConcurrentlyStatus.CONSUME_SUCCESS;
		});
		consumer.start();
		try {
			String billno = billno();
			JSONObject r = call("calnotor.omp.event.coupongain.saveorder", basket(billno, 2, 0, 160));
			assertEquals(r.toJSONString(), "0", r.getString("returncode"));
			JdbcTemplate db = new JdbcTemplate(orders);
			assertEquals(160d, db.queryForObject("select ought_pay from saleorders where billno = ?", Double.class, billno), 0.001);
			// 200 of goods paid 160; the promotion stored for it is event 9001.
			assertEquals(9001L, (long) db.queryForObject("select pop_event_id from saleorderpop where billno = ?", Long.class, billno));
			String msg;
			// Skips messages of other bills; stops on 30 seconds without any message.
			do {
				msg = keys.poll(30, TimeUnit.SECONDS);
			} while (msg != null && !msg.startsWith(billno + "-Y"));
			assertTrue("no SALEORDERS message for " + billno, msg != null && msg.contains("\"fact_pay\":160"));
		} finally {
			consumer.shutdown();
		}
	}

	/**
	 * Static because JUnit makes a new instance for each test; the order is saved once per JVM for
	 * all tests that call saved().
	 */
	private static String saved;

	/** Saves the order p and waits for its gain calculation (done apart). */
	private String save(JSONObject p) throws InterruptedException {
		String billno = p.getJSONObject("bill_detail").getString("billno");
		assertEquals("0", call("calnotor.omp.event.coupongain.saveorder", p).getString("returncode"));
		JdbcTemplate db = new JdbcTemplate(orders);
		// Up to 100 polls of 200 ms, 20 seconds, for status Y; after that it returns anyway and a
		// later assertion fails instead.
		for (int i = 0; i < 100 && !"Y".equals(db.queryForObject("select invoice_status from saleorders where billno = ?", String.class, billno)); i++) {
			Thread.sleep(200);
		}
		return billno;
	}

	/** An order of 2 x G001 at 80, saved once for the tests below. */
	private String saved() throws InterruptedException {
		// The first caller saves the order; later tests reuse the same bill.
		if (saved == null) {
			saved = save(basket(billno(), 2, 0, 160));
		}
		return saved;
	}

	/** The return of the first line of p (as sold in order billno), checked. */
	private JSONObject checkreturn(String billno, JSONObject p) {
		JSONObject bill = p.getJSONObject("bill_detail");
		// A return is invoice_type 4 with R before the original number; payments are removed so
		// the answer's payments are the ones checkreturn works out.
		bill.fluentPut("billno", "R" + billno).fluentPut("invoice_type", "4").fluentPut("original_billno", billno).remove("sell_payments");
		JSONArray rows = bill.getJSONArray("sell_details");
		// Keeps only the first line, changing p in place.
		rows.subList(1, rows.size()).clear();
		// The returned line points at row 1 of the original bill.
		rows.getJSONObject(0).fluentPut("original_billno", billno).put("original_rowno", 1);
		JSONObject r = call("calnotor.omp.event.salereturn.checkreturn", p);
		assertEquals(r.toJSONString(), "0", r.getString("returncode"));
		return r.getJSONObject("data").getJSONObject("bill_detail");
	}

	/** Returning one G001 of the saved order refunds the promotion price 80. */
	@Test
	public void checkreturnRefundsThePricePaid() throws Exception {
		// basket(null, ...) only supplies the line, as checkreturn overwrites the billno. 160 paid
		// for 2 pieces is 80 each.
		assertEquals(80d, checkreturn(saved(), basket(null, 1, 0, 0)).getDoubleValue("fact_pay"), 0.001);
	}

	/**
	 * The whole G005 line of an order where G005 (150) and G006 (100) shared event 9005's 30 off is returned
	 * (the rest is recalculated with G005 at quantity 0) and refunds what G005 paid: 150 less its share 18.
	 */
	@Test
	public void wholeLineOfAGroupPromotionIsReturned() throws Exception {
		// G005 150 + G006 100 = 250, paid 220 after the 30 off.
		JSONObject p = basket(billno(), 1, 1, 220);
		JSONArray rows = p.getJSONObject("bill_detail").getJSONArray("sell_details");
		rows.getJSONObject(0).putAll(JSON.parseObject("{'itemcode':'G005','barcode':'690005','price':150,'list_amount':150,'sale_amount':150}"));
		rows.getJSONObject(1).putAll(JSON.parseObject("{'itemcode':'G006','barcode':'690006','price':100,'list_amount':100,'sale_amount':100}"));
		String billno = save(p);
		// G005's share of the 30 is 30 × 150 / 250 = 18, so the refund is 150 - 18 = 132.
		assertEquals(132d, checkreturn(billno, p).getDoubleValue("fact_pay"), 0.001);
	}

	/** The account facade returns the member's accounts from the accounts service. */
	@Test
	public void accntaccessGetListsAccounts() {
		// Only the presence of cust_accnts is checked, not its content.
		JSONObject r = call("calnotor.omp.event.accntaccess.get", "{'consumers_id':'C1'}");
		assertEquals(r.toJSONString(), "0", r.getString("returncode"));
		assertTrue(r.getJSONObject("data").containsKey("cust_accnts"));
	}

	/** The saved order as other programs search it. */
	@Test
	public void searchesFindTheSavedOrder() throws Exception {
		String billno = saved();
		JSONObject r = call("calnotor.omp.order.getinfo", "{'billno':'" + billno + "'}");
		assertEquals(160d, r.getJSONObject("data").getJSONObject("saleorders").getDoubleValue("fact_pay"), 0.001);
		r = call("calnotor.omp.order.getlist", "{'billno':'" + billno + "','datakey':'orders'}");
		assertEquals(1L, r.getJSONObject("data").getLongValue("total_results"));
		r = call("omp.event.sale.search", "{'billno':'" + billno + "'}");
		assertEquals(billno, r.getJSONObject("data").getJSONObject("sellhead").getString("billno"));
		// With fields only those columns are asked for; billno and fact_pay must still come back.
		r = call("omp.event.sale.search", "{'billno':'" + billno + "','fields':'billno,fact_pay'}");
		assertEquals(r.toJSONString(), billno, r.getJSONObject("data").getJSONObject("sellhead").getString("billno"));
		assertEquals(160d, r.getJSONObject("data").getJSONObject("sellhead").getDoubleValue("fact_pay"), 0.001);
		r = call("OrderSave.getOrderInfoByMqMsgFormat", "{'billno':'" + billno + "'}");
		// 200 of goods paid 160 gives the discount 40.
		assertEquals(40d, r.getJSONObject("data").getJSONArray("saleorderpop").getJSONObject(0).getDoubleValue("discount_amount"), 0.001);
	}

	/** An order still in status N (its gain calculation not done) is given in the message format as well. */
	@Test
	public void mqFormatOfAnOrderInStatusN() throws Exception {
		String billno = save(basket(billno(), 2, 0, 160));
		// Set back to N after the gain calculation ended, to read an order in that status.
		new JdbcTemplate(orders).update("update saleorders set invoice_status = 'N' where billno = ?", billno);
		JSONObject r = call("OrderSave.getOrderInfoByMqMsgFormat", "{'billno':'" + billno + "'}");
		assertEquals(r.toJSONString(), 40d, r.getJSONObject("data").getJSONArray("saleorderpop").getJSONObject(0).getDoubleValue("discount_amount"), 0.001);
	}

	/** A whole-order return (the original bill number, no lines) is calculated and checked. */
	@Test
	public void wholeOrderReturnIsCalculated() throws Exception {
		String billno = save(basket(billno(), 2, 0, 160));
		// No sell_details: the whole original bill is returned.
		String p = "{'calc_mode':'0','bill_detail':{'billno':'R" + billno + "','invoice_type':'4','original_billno':'" + billno + "','channel':'POS','market':'M001'}}";
		JSONObject r = call("calnotor.omp.event.salereturn.calculate", p);
		assertEquals(r.toJSONString(), "0", r.getString("returncode"));
		r = call("calnotor.omp.event.salereturn.cpfcheckreturn", p);
		assertEquals(r.toJSONString(), "0", r.getString("returncode"));
	}

	/** Limit logs written through the REST method are read back by policy. */
	@Test
	public void limitLogsAreWrittenAndRead() {
		String billno = billno();
		// policy_id and billno are what the select below reads the log back by.
		call("LimitCheckPolicy.insertEventLimitLogs", "{'limitlogs':[{'ent_id':1,'evt_id':9001,'policy_id':9101,'billno':'" + billno
				+ "','popcs':1,'popsl':2,'popje':40,'affirm_status':'Y','limit_mode':'POLY','cop_type':'%'}]}");
		JSONObject r = call("LimitCheckPolicy.selectEventLimitLogs", "{'policy_id':9101,'billno':'" + billno + "'}");
		assertEquals(40d, r.getJSONObject("data").getJSONArray("limitlog").getJSONObject(0).getDoubleValue("popje"), 0.001);
		// A query without policy_id answers 50000.
		assertEquals("50000", call("LimitCheckPolicy.selectEventLimitLogs", "{'billno':'x'}").getString("returncode"));
	}
}
