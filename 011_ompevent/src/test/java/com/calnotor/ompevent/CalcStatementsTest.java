package com.calnotor.ompevent;

import static org.junit.Assert.assertEquals;

import javax.sql.DataSource;

import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.jdbc.core.JdbcTemplate;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

/** Promotion codes, a member's daily total, the no-pay list of gains, cpfcalcjf. */
public class CalcStatementsTest extends OmpeventTestBase {

	@Autowired
	@Qualifier("datasourceEvent")
	DataSource orders;

	/** A member's basket of qty pieces of goods at price, paid in cash when pay > 0. */
	private static JSONObject member(String cid, String goods, double qty, double price, double pay) {
		JSONObject p = basket(billno(), qty, 0, pay);
		p.getJSONObject("bill_detail").put("consumers_id", cid);
		p.getJSONObject("bill_detail").getJSONArray("sell_details").getJSONObject(0).fluentPut("itemcode", goods).fluentPut("barcode", goods)
				.fluentPut("price", price).fluentPut("list_amount", price * qty).put("sale_amount", price * qty);
		return p;
	}

	/** A flag-9 line takes the name of the promotion code it carries (event 9006); calc and saveorder succeed. */
	@Test
	public void flagNineLineIsNamedByItsCode() {
		JSONObject p = basket(billno(), 1, 1, 130);
		p.getJSONObject("bill_detail").getJSONArray("sell_details")
				.add(JSON.parseObject("{'rowno':3,'itemcode':'YHM01','barcode':'YHM01','flag':'9','price':0,'qty':1,'list_amount':0,'sale_amount':0}"));
		JSONObject r = call("calnotor.omp.event.promotion.calc", p);
		assertEquals(r.toJSONString(), "Code YHM01",
				r.getJSONObject("data").getJSONObject("bill_detail").getJSONArray("sell_details").getJSONObject(2).getString("itemname"));
		r = call("calnotor.omp.event.coupongain.saveorder", p);
		assertEquals(r.toJSONString(), "0", r.getString("returncode"));
	}

	/** A member's G012 of the day sums over his orders (event 9008, summode 2): 150 saved, then 100 reaches 200 and gets 30 off. */
	@Test
	public void memberDailyTotalCountsTheFirstOrder() {
		String cid = billno();
		JSONObject r = call("calnotor.omp.event.coupongain.saveorder", member(cid, "G012", 1, 150, 150));
		assertEquals(r.toJSONString(), "0", r.getString("returncode"));
		r = call("calnotor.omp.event.promotion.calc", member(cid, "G012", 1, 100, 0));
		assertEquals(r.toJSONString(), 30d, r.getJSONObject("data").getJSONObject("bill_detail").getDoubleValue("ought_discount"), 0.001);
	}

	/**
	 * A member's 200 of G011 earns coupon 02/B 40 (event 9007) and is saved with its gain draft; paid half with 07,
	 * which event 9007 keeps out of its gains (payexcpispop N), it is saved without one.
	 */
	@Test
	public void gainDraftIsSavedUnlessANoPayPaymentStopsIt() {
		call("EventRuleUtils.flush", "{'keys':'nopay'}");
		JSONObject p = member(billno(), "G011", 2, 100, 200);
		JSONObject r = call("calnotor.omp.event.coupongain.saveorder", p);
		assertEquals(r.toJSONString(), "0", r.getString("returncode"));
		String sql = "select memo from saleorderadditional where billno = ? and addkey = 'GAIN'";
		String memo = new JdbcTemplate(orders).queryForObject(sql, String.class, p.getJSONObject("bill_detail").getString("billno"));
		assertEquals(40d, JSON.parseObject(memo).getDoubleValue("amount"), 0.001);
		p = member(billno(), "G011", 2, 100, 100);
		p.getJSONObject("bill_detail").getJSONArray("sell_payments")
				.add(JSON.parseObject("{'rowno':2,'flag':'1','paytype':'CASH','paycode':'07','payname':'Other','rate':1,'amount':100,'money':100}"));
		r = call("calnotor.omp.event.coupongain.saveorder", p);
		assertEquals(r.toJSONString(), "0", r.getString("returncode"));
		assertEquals(0, new JdbcTemplate(orders).queryForList(sql, p.getJSONObject("bill_detail").getString("billno")).size());
	}

	/** A member's 100 of G013 earns 10 points (event 9009); the shared points summed over the rows (event 9010) find no base points to share. */
	@Test
	public void sharedPointsWithoutABaseAreNone() {
		call("EventRuleUtils.flush", "{'keys':'rule'}");
		JSONObject r = call("calnotor.omp.event.coupongain.saveorder", member(billno(), "G013", 1, 100, 100));
		assertEquals(r.toJSONString(), "0", r.getString("returncode"));
		assertEquals(r.toJSONString(), 10d, r.getJSONObject("data").getJSONObject("bill_detail").getJSONArray("coupon_gains").getJSONObject(0).getDoubleValue("amount"), 0.001);
		assertEquals(1, r.getJSONObject("data").getJSONObject("bill_detail").getJSONArray("coupon_gains").size());
	}

	/** The cpfcalcjf call books a transaction id once; the second time it answers 99999. */
	@Test
	public void cpfcalcjfBooksATransactionOnce() {
		String q = "{'billno':'" + billno() + "','transid':'" + billno() + "','amount':100,'mana_unit':'C001','market':'M001','channel':'POS',"
				+ "'tenantbase':'G001','term_invoiceno':7}";
		JSONObject r = call("calnotor.omp.event.coupongain.cpfcalcjf", q);
		assertEquals(r.toJSONString(), "0", r.getString("returncode"));
		assertEquals("99999", call("calnotor.omp.event.coupongain.cpfcalcjf", q).getString("returncode"));
	}
}
