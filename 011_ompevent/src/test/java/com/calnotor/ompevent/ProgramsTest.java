package com.calnotor.ompevent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.sql.DataSource;

import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.jdbc.core.JdbcTemplate;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.calnotor.ocp.test.ProgramRunner;

/** Program D with the programs it shares the database ompevent with: B's bills through F's model events to D and A. */
public class ProgramsTest extends OmpeventTestBase {

	/**
	 * The database shared with B, F and A; ompwork tables are reached through the same connection.
	 */
	@Autowired
	@Qualifier("datasourceEvent")
	DataSource ompevent;

	/**
	 * B → F → D → A: a buy-gift bill (6001244: buy 2 of the goods in store M1, get the gift goods at 1) saved and
	 * audited on B becomes F's model events, which D applies to a basket of the goods and A publishes to the channels.
	 */
	@Test
	public void auditedBillIsCalculatedAndPublished() throws Exception {
		// B on 8082 and A on 8081 are called directly below; F on 8086 is reached only through B's
		// audit.
		ProgramRunner.start("002_calnotor", 8082);
		ProgramRunner.start("012_model", 8086);
		ProgramRunner.start("001_com", 8081);
		JdbcTemplate db = new JdbcTemplate(ompevent);
		// the bill type's definition in B's database and in F's (F takes the ladders' prcmode from it)
		String define = "select '6001244', 10, '99145', 'gift', 'GIFT', '99145', '2', '1', '1', '2' from dual";
		String cols = " (moduleid, pri, typeid, typename, typegroup, etype, popmode, prcmode, condmode, prcprecision) ";
		// Delete before insert, so a rerun does not add a second definition row.
		db.update("delete from ompwork.globpopdefine where moduleid = '6001244'");
		db.update("insert into ompwork.globpopdefine" + cols + define);
		db.update("delete from globpopdefine where moduleid = '6001244'");
		db.update("insert into globpopdefine" + cols + define);
		// A random goods code per run, so older events and channel data cannot match; the gift is
		// the same code followed by G.
		String goods = billno(), b = "http://127.0.0.1:8082/rest?ent_id=1&user_code=T1&method=omp.work.event.";
		JSONObject r = post(b + "save", "{'billmoduleid':'6001244','corpid':'C1','tpid':'0','sdate':'2030-01-01','edate':'2030-01-31',"
				+ "'popeventdetail':[{'popsetmodel':'1','popjoinmodel':'Y','gbid':'" + goods + "','mktid':'M1'}],"
				+ "'popruledetail':[{'rulethresholds':2,'rulecondition':2}],'poprulezpdet':[{'groupsetmodel':'1','zpcode':'" + goods + "G','zsnum':1,'popprice':1}]}");
		String billno = r.getJSONArray("data").getJSONObject(0).getString("billno");
		r = post(b + "billaudit", "{'billno':'" + billno + "','force':true}");
		assertEquals(r.toJSONString(), "0", r.getString("returncode"));
		// Waits up to 60 × 250 ms = 15 seconds for rows of this bill with nsta 2021, then goes on
		// either way.
		String sql = "select count(*) from `m$events` where ent_id = 1 and billid = ? and nsta = 2021";
		for (int i = 0; i < 60 && db.queryForObject(sql, Long.class, billno) == 0; i++) {
			Thread.sleep(250);
		}
		// D: 2 x 100 of the goods and the gift (50) in M1 during the bill
		JSONObject p = basket(billno(), 2, 1, 0);
		JSONObject bill = p.getJSONObject("bill_detail").fluentPut("market", "M1").fluentPut("mana_unit", "C1").fluentPut("sale_date", "2030-01-15 10:00:00");
		for (int i = 0; i < 2; i++) {
			bill.getJSONArray("sell_details").getJSONObject(i).fluentPut("itemcode", goods + (i == 0 ? "" : "G")).fluentPut("market", "M1").put("mana_unit", "C1");
		}
		r = call("calnotor.omp.event.promotion.calc", p);
		assertEquals(r.toJSONString(), 201d, r.getJSONObject("data").getJSONObject("bill_detail").getDoubleValue("ought_pay"), 0.001);
		// The gift line's promotion names the audited bill.
		assertEquals(billno, r.getJSONObject("data").getJSONObject("bill_detail").getJSONArray("sell_details").getJSONObject(1)
				.getJSONArray("pop_details").getJSONObject(0).getString("pop_event_billid"));
		// A: the channels get the goods
		r = post("http://127.0.0.1:8081/rest?method=omp.event.publish.executeByBillno&ent_id=1", "{'eventbillno':'" + billno + "'}");
		assertEquals(r.toJSONString(), "0", r.getString("returncode"));
		JSONArray got = new JSONArray();
		// The sleep is in the loop's update part, so it runs after every try, the successful one
		// too; up to 60 × 500 ms = 30 seconds.
		for (int i = 0; i < 60 && got.isEmpty(); i++, Thread.sleep(500)) {
			// Port 18090 answers what the channels received, filtered by has.
			got = JSON.parseObject(rest.getForObject("http://127.0.0.1:18090/channel/received?has=" + goods, String.class)).getJSONArray("received");
		}
		assertTrue("no channel got " + goods, !got.isEmpty());
	}
}
