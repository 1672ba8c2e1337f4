/*
 * Runs the membership service end to end against its live database, broker and job executor. Each
 * test creates a membership through the REST helpers of MembershipTestBase and writes member rows
 * straight into membership_cid_det. It then feeds a sale or a job run and reads back the level,
 * the upgrade record or the reminder. Sales arrive as a published SALEORDERS task, as a message
 * posted to a debug method, or as a manual re-run that reads the order from program D. Each test
 * puts its own letter before ENT in its codes, so tests in one run stay apart.
 */
package com.calnotor.membership;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.datasource.DriverManagerDataSource;

import com.alibaba.fastjson.JSONObject;
import com.calnotor.ocp.taskcore.service.TaskProducer;
import com.calnotor.ocp.test.ProgramRunner;
import com.calnotor.stubs.xxljob.XxlJobAdmin;

/** Membership upgrades from sales, manual re-runs, expiry reminders. */
public class MembershipTaskTest extends MembershipTestBase {

	/** A member of membership b at level L1 (tag synced), valid from yesterday to exp. */
	void member(String b, String cid, String exp) {
		// The exp argument is spliced into the SQL text unquoted, so callers pass an SQL
		// expression such as "curdate() + interval 30 day" or a quoted literal such as
		// "'2030-12-31'". ph_key comes from System.nanoTime() modulo 10^12, not from a sequence.
		db.update("insert into membership_cid_det (ph_key, ent_id, cid, basecode, base_name, code, name, sta_date, exp_date, sendStatus) "
				+ "values (?, ?, ?, ?, 'Gold', ?, 'Silver', curdate() - interval 1 day, " + exp + ", '1')", System.nanoTime() % 1000000000000L,
				ENT, cid, b, b + "L1");
	}

	/**
	 * queryForObject needs exactly one row, so this only works for a cid with a single membership.
	 */
	String level(String cid) {
		return db.queryForObject("select code from membership_cid_det where ent_id=? and cid=?", String.class, ENT, cid);
	}

	/** A sale of amount by cid, as program D sends it on SALEORDERS. */
	static JSONObject sale(String cid, String billno, double amount) {
		// json() turns the single quotes into double quotes. The amount is concatenated as a
		// double, so 150 becomes 150.0. Market M001 matches the market membership() saves.
		return json("{'saleorders':[{'ent_id':" + ENT + ",'billno':'" + billno + "','consumers_id':'" + cid + "','invoice_type':'1',"
				+ "'sale_date':'2030-01-02','mana_unit':'C001','market':'M001','sell_details':[{'ent_id':" + ENT + ",'billno':'" + billno
				+ "','rowno':1,'barcode':'69001','sale_amount':" + amount + "}]}]}");
	}

	@Test
	public void upgradeOnSale() throws Exception {
		String b = "U" + ENT, cid = "u" + ENT;
		membership(b);
		member(b, cid, "curdate() + interval 30 day");
		TaskProducer.produce(ENT, "SALEORDERS", "SALE", "S1" + ENT, sale(cid, "S1" + ENT, 150));
		// The task is consumed asynchronously, so the level is polled: a single 150 sale passes
		// the 100 threshold of L1.
		assertTrue(waitFor(() -> (b + "L2").equals(level(cid))));
		JSONObject log = new JSONObject(db.queryForMap("select * from membership_upgrade_recording where ent_id=? and cid=?", ENT, cid));
		assertEquals(150, log.getDoubleValue("current_cumulative"), 0.001);
		assertEquals(b + "L2", log.getString("membership_level"));
	}

	@Test
	public void upgradeOnSaleWithARangeMembership() throws Exception {
		String r = "Q" + ENT, b = "W" + ENT, cid = "w" + ENT;
		// membership r counts only barcode 69001; membership b counts the whole sale
		ok("calnotor.ocm.membership.save", json("{'basecode':'" + r + "','base_name':'Range','upgrade_flag':'Y','upgrade_mode':'2',"
				+ "'membershipbaserange':[{'basecode':'" + r + "','gbid':'69001'}],'membershipbasemktdetail':[]}"));
		membership(b);
		member(r, cid, "curdate() + interval 30 day");
		member(b, cid, "curdate() + interval 30 day");
		// Membership r sees only the 30 on barcode 69001, below 100. Membership b sees 30 + 90 =
		// 120 and reaches L2.
		JSONObject order = sale(cid, "S4" + ENT, 30);
		order.getJSONArray("saleorders").getJSONObject(0).getJSONArray("sell_details")
				.add(json("{'ent_id':" + ENT + ",'billno':'S4" + ENT + "','rowno':2,'barcode':'69002','sale_amount':90}"));
		JSONObject msg = json("{'ent_id':" + ENT + ",'event':'SALE'}");
		msg.put("data", order.toJSONString());
		ok("membershipUpgradeTask.debug", msg);
		// The query filters by basecode because this cid holds two rows, one per membership.
		assertEquals(b + "L2", db.queryForObject("select code from membership_cid_det where ent_id=? and cid=? and basecode=?", String.class, ENT, cid, b));
	}

	@Test
	public void manualRuns() throws Exception {
		String b = "V" + ENT, cid = "v" + ENT;
		membership(b);
		member(b, cid, "'2030-12-31'");
		// too little for the upgrade: the spending is recorded, the level stays
		JSONObject msg = json("{'ent_id':" + ENT + ",'event':'SALE'}");
		// 40 is below the threshold of 100.
		msg.put("data", sale(cid, "S2" + ENT, 40).toJSONString());
		ok("membershipUpgradeTask.debug", msg);
		assertEquals(b + "L1", level(cid));
		ok("membercaclconsumer.debug", msg);
		// A call with empty data is expected to answer returncode "10000", not "0", so it goes
		// through call() instead of ok().
		assertEquals("10000", call("membercaclconsumer.debug", json("{'data':'{}'}")).getString("returncode"));
		// the re-run reads the order from program D (8084), which holds it in its database ompevent
		ProgramRunner.start("011_ompevent", 8084);
		JdbcTemplate d = new JdbcTemplate(new DriverManagerDataSource("jdbc:mysql://127.0.0.1:3306/ompevent?useSSL=false", "root", ""));
		d.update("insert into saleorders (ent_id, billno, consumers_id, invoice_type, sale_date, market) values (?, ?, ?, '1', '2030-01-02', 'M001')",
				ENT, "S3" + ENT, cid);
		// The re-run reads this 70 sale from ompevent; it is not sent here.
		d.update("insert into saleorderdetail (ent_id, billno, rowno, barcode, sale_amount) values (?, ?, 1, '69001', 70)", ENT, "S3" + ENT);
		ok("membershipUpgradeTask.manualRecalculate", json("{'billno':'S3" + ENT + "','basecode':'" + b + "'}"));
		// 40 earlier plus 70 gives 110, which passes the threshold of 100.
		assertEquals(b + "L2", level(cid));
		assertEquals(110, db.queryForObject("select max(current_cumulative) from membership_upgrade_recording where ent_id=? and cid=?",
				Double.class, ENT, cid), 0.001);
	}

	@Test
	public void expiryReminders() throws Exception {
		String cid = "x" + ENT;
		member("X" + ENT, cid, "curdate() + interval 2 day");
		// The send_status query needs exactly one list row for the cid, so only one of these two
		// members is expected to be listed.
		member("Y" + ENT, cid, "curdate() + interval 20 day");
		String param = "{\"cid\":\"" + cid + "\"}", sql = "select send_status from membership_remind_list where ent_id=? and cid=?";
		// Job 1 builds the list, and waitIdle lets it finish before the row is read; "N" is the
		// state before sending.
		assertEquals(200, XxlJobAdmin.run("127.0.0.1:19983", null, 1, "RemindListGenJobHandler", param).getCode());
		assertTrue(XxlJobAdmin.waitIdle("127.0.0.1:19983", null, 1, 30000));
		assertEquals("N", db.queryForObject(sql, String.class, ENT, cid));
		// Job 2 sends the reminder and sets the row to "Y". The broker message key is
		// ENT-cid-ph_key of that row.
		assertEquals(200, XxlJobAdmin.run("127.0.0.1:19983", null, 2, "RemindJobHandler", param).getCode());
		assertTrue(XxlJobAdmin.waitIdle("127.0.0.1:19983", null, 2, 30000));
		assertEquals("Y", db.queryForObject(sql, String.class, ENT, cid));
		long key = db.queryForObject("select ph_key from membership_remind_list where ent_id=? and cid=?", Long.class, ENT, cid);
		assertTrue(sent("tp-membership-expire", ENT + "-" + cid + "-" + key));
	}
}
