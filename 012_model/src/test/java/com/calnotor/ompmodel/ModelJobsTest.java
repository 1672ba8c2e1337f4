/*
 * Runs model sync and the xxl-job handlers against the running service and its database, each case
 * in the run's own enterprise ENT. Sync is pointed back at this same service, so its upstream
 * answer is the model the test has just built. Each job handler is fetched by its registered name
 * and run directly with a JSON parameter, then the database rows are checked. Rows written into
 * shared tables for a second enterprise, ENT + 1, show what a job leaves alone, and the test
 * deletes them itself.
 */
package com.calnotor.ompmodel;

import static org.junit.Assert.assertEquals;

import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

import com.alibaba.fastjson.JSONObject;
import com.xxl.job.core.biz.model.ReturnT;
import com.xxl.job.core.executor.XxlJobExecutor;

/** Model sync from an upstream model service (here F itself) and the xxl jobs, run as the executor runs them. */
public class ModelJobsTest extends ModelTestBase {

	@Test
	public void syncReplacesTheLocalModelByTheUpstreamOne() {
		// The bill id carries ENT, so runs working on the same database never share rows.
		String billid = "F4S" + ENT;
		ok("calnotor.omp.event.popmodel.createmodel", bill(billid, "6001250"));
		JSONObject p = json("{'master_table':'m$events','sub_table':'m$eventscopeitem,m$eventscopeorg,m$eventpolicy','tmdd_col':'tmdd',"
				+ "'store':'M001','billid':'" + billid + "','ent_id':" + ENT + "}");
		// The upstream is this service, so the sync fetches this store's model and writes it over
		// the local copy.
		p.put("remote_url", "http://127.0.0.1:" + port + "/rest?method=ModelMaint.getstoreeventlist&ent_id=" + ENT);
		assertEquals("已同步 1 组数据", ok("SyncModelService.syncmodel", p));
		// One event, two items (G1 and G2) and one org under status 2021 show that the local rows
		// were replaced, not doubled.
		assertEquals(1L, count("m$events", billid, 2021));
		assertEquals(2L, count("m$eventscopeitem", billid, 2021));
		assertEquals(1L, count("m$eventscopeorg", billid, 2021));
	}

	@Test
	public void modelClearJobDeletesExpiredModels() throws Exception {
		String billid = "F6C" + ENT;
		JSONObject b = bill(billid, "6001250");
		// An end date years in the past puts the event well beyond clear_days 1.
		b.put("end_date", "2020-01-31");
		ok("calnotor.omp.event.popmodel.createmodel", b);
		ReturnT<String> r = XxlJobExecutor.loadJobHandler("ModelClear").execute("{'clear_days':1}");
		assertEquals(ReturnT.SUCCESS_CODE, r.getCode());
		assertEquals(0L, count("m$events", billid, 2021));
		// The items go together with their event.
		assertEquals(0L, count("m$eventscopeitem", billid, 2021));
	}

	@Test
	public void reportClearJobDeletesTheEnterprisesOldRows() throws Exception {
		// Two rows for ENT are aged 40 and 5 days and one for ENT + 1 is aged 40 days; with
		// report_days 30, only ENT's 40-day row should go.
		db.update("insert into daypromotionreport (ent_id, seqno, logdate) values (?, 'old', now() - interval 40 day),"
				+ " (?, 'new', now() - interval 5 day), (?, 'other', now() - interval 40 day)", ENT, ENT, ENT + 1);
		ReturnT<String> r = XxlJobExecutor.loadJobHandler("GenModelReport")
				.execute("{'ver':'clearreport','ent_id':'" + ENT + "','tablename':'daypromotionreport','report_days':30}");
		assertEquals(ReturnT.SUCCESS_CODE, r.getCode());
		// group_concat yields "new" alone, so "old" was deleted and "new" kept.
		assertEquals("new", db.queryForObject("select group_concat(seqno) from daypromotionreport where ent_id = ? and seqno in ('old', 'new')",
				String.class, ENT));
		// The update deleting exactly one row proves the other enterprise's row survived; it is
		// removed here because the table is shared.
		assertEquals(1, db.update("delete from daypromotionreport where ent_id = ? and seqno = 'other'", ENT + 1));
	}

	@Test
	public void modelClearJobDeletesTheOldOrdersOfTheNamedEnterpriseOnly() throws Exception {
		String no = "F6O" + ENT;
		// The same bill number is given to two enterprises, both dated 2020, so only order_entid
		// tells them apart.
		db.update("insert into saleorders (billno, sale_date, ent_id) values (?, '2020-01-01', ?), (?, '2020-01-01', ?)", no, ENT, no, ENT + 1);
		// run apart: a loop that never ends fails the case instead of hanging the run
		ReturnT<String> r = Executors.newSingleThreadExecutor().submit(() -> XxlJobExecutor.loadJobHandler("ModelClear")
				.execute("{'order_days':1,'order_entid':" + ENT + "}")).get(60, TimeUnit.SECONDS);
		// get throws a TimeoutException after 60 seconds, which fails the test.
		assertEquals(ReturnT.SUCCESS_CODE, r.getCode());
		assertEquals(Long.valueOf(0), db.queryForObject("select count(*) from saleorders where ent_id = ?", Long.class, ENT));
		assertEquals(1, db.update("delete from saleorders where ent_id = ? and billno = ?", ENT + 1, no));
	}
}
