package com.calnotor.ompmodel;

import static org.junit.Assert.assertEquals;

import javax.sql.DataSource;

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
import com.alibaba.fastjson.JSONObject;
import com.calnotor.ocp.common.util.SpringBeanFactory;

/**
 * Program F started from its own start class (random web port, xxl executor on 19986) on the hosts
 * of scripts/hosts.sh (MariaDB database ompevent, shared with program D). Every run works in an
 * enterprise of its own (ENT).
 */
@RunWith(SpringRunner.class)
@SpringBootTest(classes = Application.class, webEnvironment = WebEnvironment.RANDOM_PORT, properties = "xxl.job.executor.port=19986")
public abstract class ModelTestBase {
	/**
	 * Milliseconds mod 100000000, plus 1000: 1700000012345 gives 12345 + 1000 = 13345. The range
	 * is 1000 to 100000999.
	 */
	static final long ENT = System.currentTimeMillis() % 100000000L + 1000;

	@Autowired
	ApplicationContext ctx;
	@Autowired
	DataSource ds;
	@LocalServerPort
	int port;
	JdbcTemplate db;

	/**
	 * The pop definitions the tests' bills name and the dimension of code mode 0000000001 (SKU, order 9):
	 * configuration shared by all runs.
	 */
	@Before
	public void bind() {
		// The bean holder is static, so it is set again before each test.
		SpringBeanFactory.setContext(ctx);
		db = new JdbcTemplate(ds);
		// Each entry holds moduleid, typeid, typegroup, etype and pri. These rows give the etype
		// and egroup values that PopModelTest checks.
		for (String d : new String[] { "6001250,01,NORMAL,90230,10", "6002203,01,NORMAL,90232,12" }) {
			String[] v = d.split(",");
			// The insert happens only when the moduleid is absent. An existing row, such as one
			// from program D or an earlier run, keeps its own values.
			db.update("insert into globpopdefine (moduleid, typeid, typegroup, typename, etype, pri, prcprecision, popmode)"
					+ " select ?, ?, ?, 'disc', ?, ?, '2', '0' from dual where not exists"
					+ " (select 1 from globpopdefine where moduleid = ?)", v[0], v[1], v[2], v[3], Integer.valueOf(v[4]), v[0]);
		}
		// The SKU dimension is added once and shared by all runs.
		db.update("insert into dictdetail (dtcode, ddcode, ddvalue, ddorderno) select 'popdimension', 'SKU', '0000000001', 9"
				+ " from dual where not exists (select 1 from dictdetail where dtcode = 'popdimension' and ddcode = 'SKU')");
	}

	/** The whole answer of POST /rest?method=...&ent_id=ENT. */
	JSONObject call(String method, Object body) {
		HttpHeaders h = new HttpHeaders();
		h.setContentType(MediaType.APPLICATION_JSON_UTF8);
		String url = "http://127.0.0.1:" + port + "/rest?method=" + method + "&ent_id=" + ENT + "&user_code=t1";
		// The answer is parsed whole, even on error, so callers can check returncode themselves.
		return JSON.parseObject(new RestTemplate().postForObject(url, new HttpEntity<>(JSON.toJSONString(body), h), String.class));
	}

	/** The data of a successful call. */
	Object ok(String method, Object body) {
		JSONObject r = call(method, body);
		// The whole answer is the failure message.
		assertEquals(r.toJSONString(), "0", r.getString("returncode"));
		return r.get("data");
	}

	static JSONObject json(String text) {
		// Single quotes become double quotes, so the JSON in Java strings needs no escaping. An
		// apostrophe inside a value is turned into a quote too.
		return JSON.parseObject(text.replace('\'', '"'));
	}

	/** A promotion bill as B sends it (events nested with items, orgs and policy): goods G1, G2 at store M001. */
	static JSONObject bill(String billid, String moduleid) {
		// ent_id travels in the body as well as in the URL.
		return json("{'ent_id':" + ENT + ",'billid':'" + billid + "','billtype':'" + moduleid + "','moduleid':'" + moduleid + "','ename':'e','sta_date':'2020-01-01',"
				+ "'end_date':'2099-12-31','items':[{'goods_code':'G1','org_code':'M001','codemode':'0000000001','joinmode':'Y','prcmode':'1'},"
				+ "{'goods_code':'G2','org_code':'M001','codemode':'0000000001','joinmode':'Y','prcmode':'1'}],"
				+ "'orgs':[{'org_code':'M001'}],'policy':[{'pname':'p'}]}");
	}

	long count(String table, String billid, long nsta) {
		// Counts only this run's rows.
		return db.queryForObject("select count(*) from `" + table + "` where ent_id = ? and billid = ? and nsta = ?", Long.class, ENT, billid, nsta);
	}
}
