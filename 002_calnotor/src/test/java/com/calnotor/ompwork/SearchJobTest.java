package com.calnotor.ompwork;

import static org.junit.Assert.assertEquals;

import java.io.FileInputStream;

import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

/** Jobs answered by the generic search of their beans. */
public class SearchJobTest extends RestTestBase {
	static final long ENT = 21;

	JSONObject search(String method, String cond) throws Exception {
		JSONObject resp = rest(method, ENT, JSONObject.parseObject(cond));
		assertEquals(resp.toJSONString(), "0", resp.getString("returncode"));
		return resp.getJSONObject("data");
	}

	/**
	 * Member types received (new codes keyed by the database, a known one updated with its rates) are searched by their
	 * outside name ctcode, answered in the outside shape.
	 */
	@Test
	public void custTypes() throws Exception {
		clear(ENT, "custtype");
		search("omp.work.cust.receivecusttype", "{'custtype':[{'code':'VIP','name':'silver'},{'code':'STD','name':'std'}]}");
		search("omp.work.cust.receivecusttype", "{'custtype':{'code':'VIP','name':'gold','disrate':0,'jfrate':0}}");
		assertEquals("1", one("select count(*) from custtype where ent_id = ? and disrate = 0 and jfrate = 0", ENT));
		JSONArray rows = search("omp.work.custtype.search", "{\"ctcode\":\"VIP\"}").getJSONArray("custtype");
		assertEquals(1, rows.size());
		assertEquals("gold", rows.getJSONObject(0).getString("ctname"));
	}

	/** A member type's code is taken once per enterprise: a second type saved with it is refused. */
	@Test
	public void custTypeCodeOncePerEnterprise() throws Exception {
		clear(ENT, "custtype");
		ok("omp.work.custtype.save", ENT, "{'code':'GLD','name':'gold'}");
		assertEquals("20000", rest("omp.work.custtype.save", ENT, JSONObject.parseObject("{'code':'GLD','name':'other'}"))
				.getString("returncode"));
		assertEquals("1", one("select count(*) from custtype where ent_id = ? and code = 'GLD'", ENT));
	}

	/** Market settings of a centre market. */
	@Test
	public void marketConfig() throws Exception {
		clear(ENT, "mktconfig");
		jdbc.update("insert into mktconfig (ph_key, ent_id, mktid, centermktid) values (2111, ?, 'M1', 'C1'), (2112, ?, 'M2', 'C2')", ENT, ENT);
		JSONArray rows = search("omp.work.mktconfig.search", "{\"centermktid\":\"C2\"}").getJSONArray("mktconfig");
		assertEquals("M2", rows.getJSONObject(0).getString("mktid"));
	}

	/** A report of a statement's rows as an Excel file under the titles fields_name. */
	@Test
	public void reportExcel() throws Exception {
		clear(ENT, "billmktdetail");
		jdbc.update("insert into billmktdetail (ph_key, ent_id, billno, rowno, mktid, mktid_name) values (2113, ?, 'R21', 1, 'M1', 'north'), "
				+ "(2114, ?, 'R21', 2, 'M2', 'south')", ENT, ENT);
		JSONObject resp = rest("omp.work.report.reportExcel", ENT, JSONObject.parseObject("{'sqlid':'select_popbillmkt','billno':'R21',"
				+ "'fields':'mktid,mktid_name','fields_name':'Store,Name'}"));
		assertEquals(resp.toJSONString(), "0", resp.getString("returncode"));
		try (XSSFWorkbook book = new XSSFWorkbook(new FileInputStream(resp.getString("data")))) {
			Sheet s = book.getSheetAt(0);
			assertEquals("Store M1 south", s.getRow(0).getCell(0).getStringCellValue() + " " + s.getRow(1).getCell(0).getStringCellValue()
					+ " " + s.getRow(2).getCell(1).getStringCellValue());
		}
	}

	/** The operation log of a bill, paged; the total counts every match. */
	@Test
	public void operationLogPaged() throws Exception {
		clear(ENT, "operation_log");
		for (int i = 0; i < 3; i++) {
			jdbc.update("insert into operation_log (ph_key, ent_id, billno, billstatus) values (?, ?, 'L1', ?)", 2121 + i, ENT, "s" + i);
		}
		JSONObject data = search("ocm.work.operationlog.search", "{\"billno\":\"L1\",\"page_no\":1,\"page_size\":2}");
		assertEquals(3, data.getIntValue("total_results"));
		assertEquals(2, data.getJSONArray("operation_log").size());
	}
}
