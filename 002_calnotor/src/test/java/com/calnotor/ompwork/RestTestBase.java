package com.calnotor.ompwork;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import javax.sql.DataSource;

import org.junit.runner.RunWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.context.embedded.LocalServerPort;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.context.ApplicationContext;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.test.context.junit4.SpringRunner;
import org.springframework.util.StreamUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.calnotor.ocp.common.util.SpringBeanFactory;

/**
 * Program B started from its Application (one context shared by every test class), called through
 * /rest on the hosts of scripts/hosts.sh; jdbc seeds and reads the ompwork database.
 */
@RunWith(SpringRunner.class)
@SpringBootTest(classes = Application.class, webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
public abstract class RestTestBase {
	/**
	 * Filled with the random port of the embedded server.
	 */
	@LocalServerPort
	int port;

	protected JdbcTemplate jdbc;

	/** As Application.main does after the start. */
	@Autowired
	void setContext(ApplicationContext ctx, DataSource ds) {
		// Tests fetch beans through SpringBeanFactory.getBean, which needs this context. Every
		// test instance sets it again to the same shared context.
		SpringBeanFactory.setContext(ctx);
		jdbc = new JdbcTemplate(ds);
	}

	/** The answer of /rest?method=...&ent_id=... to the JSON body. */
	protected JSONObject rest(String method, long ent, Object body) throws Exception {
		// user_code T1 becomes the auditor seen in status "Y:T1".
		return post("http://127.0.0.1:" + port + "/rest?method=" + method + "&ent_id=" + ent + "&user_code=T1&user_name=tester", body);
	}

	/** The answer of /rest to the (single-quoted) JSON body, which must succeed. */
	protected JSONObject ok(String method, long ent, String body) throws Exception {
		// JSON.parse takes the single-quoted body, and post() sends it re-serialized with double
		// quotes.
		JSONObject resp = rest(method, ent, JSON.parse(body));
		// The whole response is the failure message, so a refused call shows its reason.
		org.junit.Assert.assertEquals(resp.toJSONString(), "0", resp.getString("returncode"));
		return resp;
	}

	/** The answer of url to the JSON body. */
	protected static JSONObject post(String url, Object body) throws Exception {
		HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
		con.setRequestMethod("POST");
		con.setDoOutput(true);
		con.setRequestProperty("Content-Type", "application/json");
		try (OutputStream out = con.getOutputStream()) {
			out.write(JSON.toJSONString(body).getBytes(StandardCharsets.UTF_8));
		}
		// getInputStream throws on an HTTP error status, so such an answer fails the test rather
		// than returning JSON.
		try (InputStream in = con.getInputStream()) {
			return JSON.parseObject(StreamUtils.copyToString(in, StandardCharsets.UTF_8));
		}
	}

	/** Deletes the rows of tenant ent from the tables. */
	protected void clear(long ent, String... tables) {
		for (String t : tables) {
			// The table name is pasted into the SQL; only ent_id is bound.
			jdbc.update("delete from " + t + " where ent_id = ?", ent);
		}
	}

	/** The first column of the one row sql finds. */
	protected String one(String sql, Object... args) {
		// queryForObject throws unless exactly one row is found. A null column comes back as null.
		return jdbc.queryForObject(sql, String.class, args);
	}

	/** Bill module as a goods discount in the promotion model's definitions (globpopdefine). */
	protected void define(String module) {
		// Deleting first lets define be called again for the same module.
		jdbc.update("delete from globpopdefine where moduleid = ?", module);
		jdbc.update("insert into globpopdefine (moduleid, pri, typeid, typename, typegroup, etype, popmode) "
				+ "values (?, 10, '90101', 'disc', 'GOODS', '90101', '1')", module);
	}
}
