package com.calnotor.ompevent;

import java.util.UUID;

import org.junit.runner.RunWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.test.context.jdbc.Sql;
import org.springframework.test.context.jdbc.SqlConfig;
import org.springframework.test.context.junit4.SpringRunner;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

/**
 * Program D's context (one for all its tests) on the hosts of scripts/hosts.sh; jobs are reached
 * through /rest. The model events of events.sql are (re)written before each test.
 */
@RunWith(SpringRunner.class)
@SpringBootTest(classes = Application.class, webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
@Sql(scripts = "/events.sql", config = @SqlConfig(dataSource = "datasourceEvent", transactionManager = "transactionManagerEvent"))
public abstract class OmpeventTestBase {

	/**
	 * Bound to the random port the test context listens on.
	 */
	@Autowired
	protected TestRestTemplate rest;

	/** The answer of /rest?method=...&ent_id=1 to the JSON body. */
	protected JSONObject call(String method, Object body) {
		// Every call is made for enterprise 1.
		return post("/rest?method=" + method + "&ent_id=1", body);
	}

	/** The answer of url (a path of this program or another program's address) to the JSON body. */
	protected JSONObject post(String url, Object body) {
		HttpHeaders h = new HttpHeaders();
		h.setContentType(MediaType.APPLICATION_JSON);
		// A String body goes out as it is, so the single-quoted JSON the tests write is sent
		// unchanged; any other body is serialized by fastjson.
		String json = body instanceof String ? (String) body : JSON.toJSONString(body);
		return JSON.parseObject(rest.postForObject(url, new HttpEntity<String>(json, h), String.class));
	}

	/** A basket of qty pieces of G001 (price 100) and G002 (price 50) on 2026-06-01, paid in cash when pay > 0. */
	protected static JSONObject basket(String billno, double qty1, double qty2, double pay) {
		// Amounts are price times quantity: qty1 2 gives 200 for G001.
		String items = "[{'rowno':1,'itemcode':'G001','barcode':'690001','gz':'GZ1','category':'CAT1','brand':'BR1','flag':'1','price':100,'qty':" + qty1
				+ ",'list_amount':" + 100 * qty1 + ",'sale_amount':" + 100 * qty1 + "}"
				+ (qty2 > 0 ? ",{'rowno':2,'itemcode':'G002','barcode':'690002','gz':'GZ1','category':'CAT1','brand':'BR1','flag':'1','price':50,'qty':" + qty2
						+ ",'list_amount':" + 50 * qty2 + ",'sale_amount':" + 50 * qty2 + "}" : "") + "]";
		JSONObject bill = JSON.parseObject("{'billno':'" + billno + "','channel':'POS','market':'M001','term_no':'01','term_invoiceno':1,"
				+ "'term_operator':'OP1','mana_unit':'C001','sale_date':'2026-06-01 10:00:00','invoice_type':'1','sell_details':" + items + "}");
		// Without pay there is no sell_payments key at all, not an empty list.
		if (pay > 0) {
			bill.put("sell_payments", JSON.parseArray("[{'rowno':1,'flag':'1','paytype':'CASH','paycode':'01','payname':'Cash','rate':1,'amount':" + pay + ",'money':" + pay + "}]"));
		}
		JSONObject p = new JSONObject();
		p.put("calc_mode", "0");
		p.put("bill_detail", bill);
		return p;
	}

	protected static String billno() {
		// T plus 12 hex digits of a random UUID, 13 characters, so tests do not see each other's
		// orders.
		return "T" + UUID.randomUUID().toString().replace("-", "").substring(0, 12);
	}
}
