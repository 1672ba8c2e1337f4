package com.calnotor.omp.eventbus.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.calnotor.ocp.taskcore.message.Message;
import com.calnotor.omp.event.model.entity.EvtMainBean;
import com.calnotor.omp.event.model.entity.EvtScopeItemBean;
import com.calnotor.omp.eventbus.rewrite.controller.MqConsumerPublish;
import com.calnotor.omp.eventbus.rewrite.dto.EventItemDto;
import com.calnotor.taskflow.TaskComponentFactory;
import com.calnotor.taskflow.entity.Task;

import java.net.URLDecoder;
import java.time.LocalDate;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.rocketmq.common.message.MessageExt;
import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * New flow (omp.event.publish): model events of m$events published through the task flow to the
 * channel stand-in, withdrawn again, and the store mapping it checks.
 */
public class EventPublishTest extends EventbusTestBase {

	@Autowired
	MqConsumerPublish changeListener;

	/** A model event of billtype on stores (org code, channel code) with one scope item per goods code. */
	String event(String billtype, String mkt, String chl, String... goods) {
		long eid = uniq();
		String billid = "EV" + eid;
		insert(ompevent, "m$events", "ent_id", ENT, "eid", eid, "billid", billid, "billtype", billtype, "ename", "test",
				"sta_date", LocalDate.now().toString(), "end_date", LocalDate.now().plusDays(30).toString(), "pri", 5);
		insert(ompevent, "m$eventscopeorg", "ent_id", ENT, "seqno", eid, "evt_id", eid, "billid", billid, "org_code", mkt, "chl_code", chl);
		insert(ompevent, "m$eventpolicy", "ent_id", ENT, "pid", eid, "evt_id", eid, "billid", billid, "ptype", "1", "nsta", 2021);
		for (int i = 0; i < goods.length; i++) {
			insert(ompevent, "m$eventscopeitem", "ent_id", ENT, "seqno", eid + i, "evt_id", eid, "billid", billid, "goods_code", goods[i],
					"org_code", mkt, "prcmode", "1", "poplsj", 9.9, "nsta", 2021);
		}
		return billid;
	}

	static Map<String, List<Map<String, Object>>> byType(List<Map<String, Object>> tasks) {
		return tasks.stream().collect(Collectors.groupingBy(t -> (String) t.get("task_type")));
	}

	List<Map<String, Object>> publish(String billid, int atLeast) throws Exception {
		assertOk(rest("omp.event.publish.executeByBillno", new JSONObject().fluentPut("eventbillno", billid)));
		return tasks(billid, atLeast);
	}

	/**
	 * A WDK item-discount event runs split → create → send item per goods on the stand-in, and the
	 * same event fans out to the DuoDian factories that match it (default channels WDK,DUODIAN).
	 */
	@Test
	public void wdkDiscountEventIsPublishedStepByStepAndFansOut() throws Exception {
		new JdbcTemplate(eventbus).update("insert ignore into wdk_mkt_list values (?, 'M01', 'W01')", ENT);
		assertOk(rest("omp.event.publish.refreshSyncMkt", new JSONObject()));
		String billid = event("6002233", "M01", "O2O", "1001", "1002");
		Map<String, List<Map<String, Object>>> types = byType(publish(billid, 6));
		assertEquals(new HashSet<>(Arrays.asList("PUBLISH_CREATE", "WDK_ITEMDISCOUNT_SPLIT", "WDK_ITEMDISCOUNT_CREATE_ITEM",
				"WDK_ITEMDISCOUNT_SEND_ITEM", "DUODIAN_BARGAIN_CREATE")), types.keySet());
		assertEquals(2, types.get("WDK_ITEMDISCOUNT_SEND_ITEM").size());
		types.values().forEach(l -> l.forEach(t -> assertEquals(t.get("task_type") + " " + t.get("errmsg"), "Y", t.get("status"))));
		String actId = (String) types.get("WDK_ITEMDISCOUNT_CREATE_ITEM").get(0).get("others_billno");
		assertEquals(actId, types.get("WDK_ITEMDISCOUNT_SEND_ITEM").get(1).get("others_billno"));
		assertEquals(actId, query(eventbus, "select publish_billno from publish_billno where ent_id = ? and src_billno = ?", ENT, billid)
				.get(0).get("publish_billno"));
	}

	/** Stores of a customized channel code go to that channel only (JD, Meituan, SDG), each through its flow. */
	@Test
	public void customizedChannelsGetTheirOwnFlow() throws Exception {
		String[][] cases = { { "JDDJ", "JD_BARGAIN_SEND_ITEM", "JD" }, { "MTWM", "MT_BARGAIN_CREATE", "MT" }, { "SDG", "SDG_BARGAIN_CREATE", "SDG" } };
		for (String[] c : cases) {
			String billid = event("6002233", "M01", c[0], "2001");
			List<Map<String, Object>> tasks = publish(billid, 3);
			tasks.forEach(t -> assertEquals(t.get("task_type") + " " + t.get("errmsg"), "Y", t.get("status")));
			assertTrue(c[0], tasks.stream().skip(1).allMatch(t -> ((String) t.get("task_type")).startsWith(c[2] + "_")));
			Map<String, Object> last = byType(tasks).get(c[1]).get(0);
			assertEquals(c[2], query(eventbus, "select ch_id from publish_billno where src_billno = ?", billid).get(0).get("ch_id"));
			assertTrue(Long.parseLong((String) last.get("others_billno")) > 0);
		}
	}

	/**
	 * The channel's delete bean withdraws every activity of the bill; a second withdrawal fails on the platform.
	 * SDG's offline handle answers as sdg.bargain.delete and takes the activity offline at the stand-in.
	 */
	@Test
	public void deleteWithdrawsThePublishedActivity() throws Exception {
		new JdbcTemplate(eventbus).update("insert ignore into wdk_mkt_list values (?, 'M01', 'W01')", ENT);
		assertOk(rest("omp.event.publish.refreshSyncMkt", new JSONObject()));
		String billid = event("6002233", "M01", "O2O", "4001");
		publish(billid, 5);
		JSONObject del = new JSONObject().fluentPut("billno", billid).fluentPut("channel", "wdk").fluentPut("act_type", "discount");
		assertOk(rest("omp.event.publish.delete", del));
		assertEquals("80014", rest("omp.event.publish.delete", del).getString("returncode"));
		assertEquals("10000", rest("omp.event.publish.delete", del.fluentPut("channel", "none")).getString("returncode"));

		String sdg = event("6002233", "M01", "SDG", "4002");
		String actId = (String) byType(publish(sdg, 3)).get("SDG_BARGAIN_CREATE").get(0).get("others_billno");
		assertOk(rest("omp.event.publish.delete", del.fluentPut("billno", sdg).fluentPut("channel", "sdg").fluentPut("act_type", "bargain")));
		assertTrue(received(actId).toJSONString().contains("market.common.activity.offline"));
	}

	/** Withdrawing a JD or Meituan activity the platform no longer holds fails instead of reporting success. */
	@Test
	public void withdrawalFailsWhenThePlatformRefuses() throws Exception {
		for (String[] c : new String[][] { { "JDDJ", "jd" }, { "MTWM", "mt" } }) {
			String billid = event("6002233", "M01", c[0], "4101");
			publish(billid, 3);
			JSONObject del = new JSONObject().fluentPut("billno", billid).fluentPut("channel", c[1]).fluentPut("act_type", "bargain");
			assertOk(rest("omp.event.publish.delete", del));
			assertEquals(c[0], "70001", rest("omp.event.publish.delete", del).getString("returncode"));
		}
	}

	/** A special price such as 0.57, whose double times 100 is 56.99…, goes to WDK as 57 cents, not 56. */
	@Test
	public void wdkSpecialPriceIsSentInRoundedCents() throws Exception {
		new JdbcTemplate(eventbus).update("insert ignore into wdk_mkt_list values (?, 'M01', 'W01')", ENT);
		assertOk(rest("omp.event.publish.refreshSyncMkt", new JSONObject()));
		String goods = String.valueOf(uniq() % 100000000);
		String billid = event("6002233", "M01", "O2O", goods);
		new JdbcTemplate(ompevent).update("update m$eventscopeitem set poplsj = 0.57 where billid = ?", billid);
		publish(billid, 5);
		assertTrue(URLDecoder.decode(received(goods).toJSONString(), "UTF-8").contains("\"value\":57"));
	}

	/** Both flows reload the store mapping from wdk_mkt_list on request. */
	@Test
	public void storeMappingReloadsOnRequest() {
		String mkt = "R" + uniq() % 100000;
		new JdbcTemplate(eventbus).update("insert into wdk_mkt_list values (?, ?, ?)", ENT, mkt, "W" + mkt);
		assertOk(rest("omp.event.publish.refreshSyncMkt", new JSONObject()));
		assertEquals("W" + mkt, com.calnotor.omp.eventbus.rewrite.utils.WdkUtils.getWdkMkt(ENT, mkt));
		assertOk(rest("omp.activity.publish.refreshSyncMkt", new JSONObject()));
		assertEquals("W" + mkt, com.calnotor.omp.eventbus.publish.wdk.WdkUtils.getWdkMkt(ENT, mkt));
	}

	/** A model-event change message is taken and acknowledged without publishing anything. */
	@Test
	public void eventChangeMessageDoesNotPublish() {
		String billid = event("6002233", "M01", "O2O", "5001");
		Message msg = new Message();
		msg.setData(new JSONObject().fluentPut("eventbillno", billid).toJSONString());
		MessageExt ext = new MessageExt();
		ext.setTopic("POST_MEVENT_CHANGE");
		ext.setBody(JSON.toJSONBytes(msg));
		changeListener.onMessage(ext);
		assertTrue(query(eventbus, "select * from taskflow_task where src_billno = ?", billid).isEmpty());
	}

	/** A queued step runs on its executer; a platform refusal is stored on the task, not thrown. */
	@Test
	public void queuedStepRunsAndStoresThePlatformError() throws Exception {
		EventItemDto item = new EventItemDto();
		item.setEvtMainBean(new EvtMainBean());
		item.setEvtScopeItemBean(JSON.parseObject("{\"goods_code\":\"6001\",\"prcmode\":\"1\",\"poplsj\":5}", EvtScopeItemBean.class));
		Task task = new Task();
		task.setPh_key(uniq());
		task.setBillno("STEP-" + task.getPh_key());
		task.setSrc_billno(task.getBillno());
		task.setTask_group("EVENT_PUBLISH");
		task.setTask_type("WDK_ITEMDISCOUNT_SEND_ITEM");
		task.setOthers_billno("1"); // no such activity on the platform
		task.setData(item);
		TaskComponentFactory.getTaskWorkerFactory().getWorker("EVENT_PUBLISH", "WDK_ITEMDISCOUNT_SEND_ITEM").receiveTask(task);
		Map<String, Object> row = tasks(task.getBillno(), 1).get(0);
		assertEquals("E", row.get("status"));
		assertTrue((String) row.get("errmsg"), ((String) row.get("errmsg")).contains("ACTIVITY_NOT_EXIST"));
	}
}
