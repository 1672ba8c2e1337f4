package com.calnotor.omp.eventbus.app;

import static org.junit.Assert.assertEquals;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

import org.junit.runner.RunWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.boot.context.embedded.LocalServerPort;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.test.context.junit4.SpringRunner;
import org.springframework.web.client.RestTemplate;

/**
 * Program A's context on the hosts (MariaDB, RocketMQ, the channel stand-in on 18090), shared by its
 * test classes: calls /rest, writes the bills the jobs read and waits for the task flow.
 */
@RunWith(SpringRunner.class)
@SpringBootTest(classes = Application.class, webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
public abstract class EventbusTestBase {

	/** The jobs run for an enterprise other than 0, which the channel-number rows (PublishBillnoBean) must keep. */
	static final long ENT = 77;

	@LocalServerPort
	int port;

	@Autowired
	@Qualifier("ompeventDataSource")
	DataSource ompevent;

	@Autowired
	@Qualifier("ompworkDataSource")
	DataSource ompwork;

	@Autowired
	@Qualifier("taskDataSource")
	DataSource eventbus;

	/** A number no earlier run used. */
	static long uniq() {
		// Times ten leaves the last digit for a random 0 to 9: 1700000000000 ms gives
		// 17000000000000 to 17000000000009, so two calls in one millisecond match one time in ten.
		return System.currentTimeMillis() * 10 + (long) (Math.random() * 10);
	}

	JSONObject rest(String method, Object body) {
		// Every call goes out for tenant ENT, with the body sent as JSON text.
		String url = "http://127.0.0.1:" + port + "/rest?method=" + method + "&ent_id=" + ENT;
		return JSON.parseObject(new RestTemplate().postForObject(url, JSON.toJSONString(body), String.class));
	}

	/** The requests the channel stand-in received whose text contains has. */
	public static JSONArray received(String has) {
		return JSON.parseObject(new RestTemplate().getForObject("http://127.0.0.1:18090/channel/received?has={h}", String.class, has))
				.getJSONArray("received");
	}

	void assertOk(JSONObject res) {
		// The whole answer is the failure message, so a refused call shows why it was refused.
		assertEquals(res.toJSONString(), "0", res.getString("returncode"));
	}

	static void insert(DataSource ds, String table, Object... kv) {
		StringBuilder cols = new StringBuilder(), marks = new StringBuilder();
		Object[] vals = new Object[kv.length / 2];
		for (int i = 0; i < kv.length; i += 2) {
			// kv alternates column name and value, and an odd count throws on the last name. Names
			// become SQL text; only the values are bound as parameters.
			cols.append(i == 0 ? "" : ",").append(kv[i]);
			marks.append(i == 0 ? "?" : ",?");
			vals[i / 2] = kv[i + 1];
		}
		new JdbcTemplate(ds).update("insert into " + table + " (" + cols + ") values (" + marks + ")", vals);
	}

	List<Map<String, Object>> query(DataSource ds, String sql, Object... args) {
		return new JdbcTemplate(ds).queryForList(sql, args);
	}

	/** The tasks of the bill once none waits any more (at most 30 s), oldest first. */
	List<Map<String, Object>> tasks(String srcBillno, int atLeast) throws InterruptedException {
		// 150 tries at 200 ms each is the 30 s limit. A timeout returns an empty list, so the
		// caller's size check fails instead of hanging.
		for (int i = 0; i < 150; i++) {
			List<Map<String, Object>> rows = query(eventbus, "select * from taskflow_task where src_billno = ? order by ph_key", srcBillno);
			// Waiting for atLeast rows keeps a task that is not yet written from being missed
			// while the others are already done.
			if (rows.size() >= atLeast && rows.stream().noneMatch(r -> "N".equals(r.get("status")))) {
				return rows;
			}
			Thread.sleep(200);
		}
		return Collections.emptyList();
	}
}
