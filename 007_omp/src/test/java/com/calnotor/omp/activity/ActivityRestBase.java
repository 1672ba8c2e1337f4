package com.calnotor.omp.activity;

import static org.junit.Assert.assertEquals;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.calnotor.ocp.common.util.SpringBeanFactory;
import com.calnotor.ocp.test.ProgramRunner;

import java.util.Random;

import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.context.ApplicationContext;
import org.springframework.core.env.Environment;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.test.context.junit4.SpringRunner;

/**
 * E's context on a random port (one for all test classes) on the hosts of scripts/hosts.sh: MariaDB,
 * Redis, memcached, RocketMQ and the outside-services stand-in (which also holds members' groups), with
 * program B on 8082. Every run works in an enterprise of its own.
 */
@RunWith(SpringRunner.class)
@SpringBootTest(classes = Application.class, webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
public abstract class ActivityRestBase {
	/**
	 * The enterprise is random in 700000 to 799998, so runs on shared hosts keep their data apart.
	 * It is static, so every test class in the JVM uses the same one.
	 */
	protected static final long ENT = 700000 + new Random().nextInt(99999);

	/** Program B on its port (ompwork.url): E's market config and pop publish look-ups. */
	@BeforeClass
	public static void programB() throws Exception {
		// Program B is started once before E's context, for the look-ups E makes at ompwork.url.
		ProgramRunner.start("002_calnotor", 8082);
	}

	@Autowired
	protected TestRestTemplate http;
	@Autowired
	protected Environment env;

	/** What Application.main does after the start: the static bean look-ups get the context. */
	@Autowired
	void publish(ApplicationContext ctx) {
		SpringBeanFactory.setContext(ctx);
	}

	/** The /rest answer of method for the body (user u1 of the run's enterprise). */
	protected JSONObject call(String method, Object body) {
		String url = "/rest?user_code=u1&ent_id=" + ENT + "&method=" + method;
		HttpHeaders h = new HttpHeaders();
		// Bodies are sent as UTF-8 JSON, so Chinese text arrives intact.
		h.setContentType(MediaType.APPLICATION_JSON_UTF8);
		return JSON.parseObject(http.postForObject(url, new HttpEntity<String>(JSON.toJSONString(body), h), String.class));
	}

	/** The data of a successful call. */
	protected JSONObject ok(String method, Object body) {
		JSONObject r = call(method, body);
		// The whole answer is the assertion message, so a failure shows retmsg.
		assertEquals(r.toJSONString(), "0", r.getString("returncode"));
		// When data is an array or a plain value, it is wrapped under "value". That is why callers
		// read getJSONArray("value") or getString("value").
		return r.get("data") instanceof JSONObject ? r.getJSONObject("data") : new JSONObject().fluentPut("value", r.get("data"));
	}

	/** The message of a failed call. */
	protected String fails(String method, Object body) {
		JSONObject r = call(method, body);
		// Any returncode other than "0" counts as a failure.
		assertEquals(r.toJSONString(), false, "0".equals(r.getString("returncode")));
		return r.getString("retmsg");
	}

	protected static JSONObject json(String text) {
		return JSON.parseObject(text);
	}

	/** An activity of the type on channel WX, shown there; extra keys of the definition from more. */
	protected long newActivity(String type, String more) {
		JSONObject def = json("{moduleid:'M',event_type_name:'t',coupon_type_name:'coupon',facevalue:10,coupon_name:'c',"
				+ "promotion_type_code:'01',promotion_type_name:'face',validity_mode:'2',validity_days:30,group_id:'01',"
				+ "event_eff_date:'2020-01-01',event_exp_date:'2099-12-31',cash:0,points:0,status:'Y',channel:[{channel_id:'WX'}]}");
		// more overrides the defaults above. event_type_code and billno are set after it, so more
		// cannot change them.
		def.putAll(json(more));
		def.put("event_type_code", type);
		def.put("billno", "A" + System.nanoTime());
		// putIfAbsent lets more choose the coupon type, as the topic tests need. Otherwise each
		// activity gets a fresh one.
		def.putIfAbsent("coupon_type_code", "T" + System.nanoTime());
		long id = ok("calnotor.omp.activity.newactivity", def).getLongValue("event_id");
		// Showing the activity on WX with order_seq 1 makes getlist list it there.
		ok("calnotor.omp.activity.show", json("{channel:[{channel_id:'WX'}],status:'Y',order_seq:1}").fluentPut("event_id", id));
		return id;
	}

	/** The activity as stored (getalllist). */
	protected JSONObject stored(long eventId) {
		for (Object o : ok("calnotor.omp.activities.getalllist", json("{all:1}")).getJSONArray("datalist")) {
			if (((JSONObject) o).getLongValue("event_id") == eventId) {
				return (JSONObject) o;
			}
		}
		// null means getalllist does not list the activity, as after cancel.
		return null;
	}

	/** The event ids getlist shows the member on channel WX. */
	protected String listed(String cid) {
		JSONArray ids = new JSONArray();
		for (Object o : ok("calnotor.omp.activities.getlist", json("{channel_id:'WX',ctype:'01'}").fluentPut("cid", cid)).getJSONArray("datalist")) {
			ids.add(((JSONObject) o).getLong("event_id"));
		}
		// The ids stay in getlist order, which the resort test compares with indexOf.
		return ids.toJSONString();
	}
}
