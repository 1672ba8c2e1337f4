package com.calnotor.membership;

import static org.junit.Assert.assertEquals;

import java.util.Set;
import java.util.concurrent.Callable;

import javax.sql.DataSource;

import org.apache.rocketmq.client.consumer.DefaultMQPullConsumer;
import org.apache.rocketmq.client.consumer.PullResult;
import org.apache.rocketmq.client.consumer.PullStatus;
import org.apache.rocketmq.client.exception.MQClientException;
import org.apache.rocketmq.common.message.MessageExt;
import org.apache.rocketmq.common.message.MessageQueue;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.context.embedded.LocalServerPort;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.context.SpringBootTest.WebEnvironment;
import org.springframework.context.ApplicationContext;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.test.context.junit4.SpringRunner;
import org.springframework.web.client.RestTemplate;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.calnotor.ocp.common.entity.ServiceSession;
import com.calnotor.ocp.common.util.SpringBeanFactory;

/**
 * Program C started from its own start class (random web port, xxl executor on 19983) on the hosts
 * of scripts/hosts.sh: MariaDB (database membership), RocketMQ and the outside-services stand-in.
 * Every run works in an enterprise of its own (ENT) with codes of its own, so runs do not meet.
 */
@RunWith(SpringRunner.class)
@SpringBootTest(classes = Application.class, webEnvironment = WebEnvironment.RANDOM_PORT, properties = {
		"xxl.job.executor.port=19983" })
public abstract class MembershipTestBase {
	// Time in ms modulo 10^8 plus 1000: at least 1000, and it repeats only after about 27.8 hours
	// (10^8 ms).
	static final long ENT = System.currentTimeMillis() % 100000000L + 1000;
	static final String OUTSIDE = "http://127.0.0.1:18090/rest?method=";

	@Autowired
	ApplicationContext ctx;
	@Autowired
	DataSource ds;
	@LocalServerPort
	int port;
	JdbcTemplate db;

	@Before
	public void bind() {
		// Puts this test's context in the static bean factory before each test, for code that
		// looks beans up statically.
		SpringBeanFactory.setContext(ctx);
		db = new JdbcTemplate(ds);
	}

	ServiceSession session() {
		ServiceSession s = new ServiceSession();
		s.setEnt_id(ENT);
		s.setUser_code("t1");
		return s;
	}

	/** The whole answer of POST /rest?method=...&ent_id=ENT. */
	JSONObject call(String method, Object body) {
		HttpHeaders h = new HttpHeaders();
		h.setContentType(MediaType.APPLICATION_JSON_UTF8);
		// user_code t1 matches the session() user.
		String url = "http://127.0.0.1:" + port + "/rest?method=" + method + "&ent_id=" + ENT + "&user_code=t1";
		return JSON.parseObject(new RestTemplate().postForObject(url, new HttpEntity<>(JSON.toJSONString(body), h), String.class));
	}

	/** The data of a successful call. */
	JSONObject ok(String method, Object body) {
		JSONObject r = call(method, body);
		// On failure the message is the whole answer.
		assertEquals(r.toJSONString(), "0", r.getString("returncode"));
		Object d = r.get("data");
		// Data that is an array or absent gives an empty object; callers needing the array use
		// call().
		return d instanceof JSONObject ? (JSONObject) d : new JSONObject();
	}

	/** A call of the outside-services stand-in. */
	Object outside(String method, Object body) {
		HttpHeaders h = new HttpHeaders();
		h.setContentType(MediaType.APPLICATION_JSON_UTF8);
		JSONObject r = JSON.parseObject(new RestTemplate().postForObject(OUTSIDE + method + "&ent_id=" + ENT,
				new HttpEntity<>(JSON.toJSONString(body), h), String.class));
		assertEquals(r.toJSONString(), "0", r.getString("returncode"));
		return r.get("data");
	}

	static JSONObject json(String text) {
		// Single quotes become double quotes so JSON can be written inline. An apostrophe inside a
		// value is turned too.
		return JSON.parseObject(text.replace('\'', '"'));
	}

	/**
	 * Membership base (upgrade by rule: L1 to L2 at 100 spent in 1 order) with levels L1 and L2 and
	 * equity E (enabled) on L1, saved through /rest.
	 */
	void membership(String base) throws Exception {
		// The equity save takes an array of equities.
		String eq = JSON.toJSONString(new Object[] { json("{'equity_name':'parking " + base + "','equity_tag_pic':'p.png'}") });
		String code = ((JSONArray) call("calnotor.ocm.membership.equity.save", JSON.parseArray(eq)).get("data")).getJSONObject(0)
				.getString("equity_code");
		String m = "{'basecode':'" + base + "','base_name':'Gold " + base + "','upgrade_flag':'Y','upgrade_mode':'1',"
				+ "'membershipbaserange':[],'membershipbasemktdetail':[{'basecode':'" + base + "','mktid':'M001'}],'membershipbasetype':[{'basecode':'" + base
				+ "','code':'" + base + "L1','name':'Silver','membershipbasetypegrade':[{'basecode':'" + base + "','code':'" + base
				+ "L1','up_code':'" + base + "L2','upgxfje':100,'upgxfcs':1}],'membershipbaseequity':[{'basecode':'" + base
				+ "','code':'" + base + "L1','equity_code':'" + code + "'}]}]}";
		ok("calnotor.ocm.membership.save", json(m));
		// L2 is saved after the base, since the base save brings only L1.
		ok("calnotor.ocm.membership.basetype.saveBasetype", json("{'basecode':'" + base + "','code':'" + base + "L2','name':'Gold'}"));
	}

	/** Waits up to 60 s (a consumer of a topic new to the broker finds it within 30 s). */
	static boolean waitFor(Callable<Boolean> cond) throws Exception {
		// 300 tries, 200 ms apart, is 60 s.
		for (int i = 0; i < 300; i++, Thread.sleep(200)) {
			if (cond.call()) {
				return true;
			}
		}
		return false;
	}

	/** Whether the broker holds a message of that key on the topic. */
	static boolean sent(String topic, String key) throws Exception {
		// A consumer group of this run's own.
		DefaultMQPullConsumer c = new DefaultMQPullConsumer("MEMBERSHIP_TEST_" + ENT);
		c.setNamesrvAddr("127.0.0.1:9876");
		c.start();
		try {
			Set<MessageQueue> queues;
			try {
				queues = c.fetchSubscribeMessageQueues(topic);
			} catch (MQClientException e) { // no such topic yet
				return false;
			}
			for (MessageQueue q : queues) {
				// Reads each queue from its lowest offset, 32 at a time, until a pull finds
				// nothing more.
				for (long off = c.minOffset(q);;) {
					PullResult r = c.pull(q, "*", off, 32);
					if (r.getPullStatus() != PullStatus.FOUND) {
						break;
					}
					for (MessageExt m : r.getMsgFoundList()) {
						if (key.equals(m.getKeys())) {
							return true;
						}
					}
					off = r.getNextBeginOffset();
				}
			}
			return false;
		} finally {
			// Shut down on every path, the early returns included.
			c.shutdown();
		}
	}
}
