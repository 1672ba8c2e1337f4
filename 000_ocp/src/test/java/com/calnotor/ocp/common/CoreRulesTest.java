/*
 * Checks the platform helpers with plain JUnit and no database: failure texts built from a return
 * code or from a pattern with arguments, the code and arguments a ServiceException carries, unique
 * ids drawn from several threads, rounding and comparison of doubles, request-data lookups and
 * checks, an Excel import through FileImportSrvl, and the mapping of JSON to beans and to Mongo
 * queries. The nested Line and Order beans exist only as target types for the last test. Each test
 * builds its own inputs, so the tests share no state and can run in any order.
 */
package com.calnotor.ocp.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.regex.Pattern;

import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.Test;
import org.springframework.data.annotation.Transient;
import org.springframework.data.mongodb.core.query.Query;

import com.alibaba.fastjson.JSONObject;
import com.calnotor.ocp.common.entity.FileImportObject;
import com.calnotor.ocp.common.entity.ServiceResponse;
import com.calnotor.ocp.common.exception.ServiceException;
import com.calnotor.ocp.common.fileio.FileImportSrvl;
import com.calnotor.ocp.common.util.DataUtils;
import com.calnotor.ocp.common.util.PrecisionUtils;
import com.calnotor.ocp.common.util.StorageUtils;
import com.calnotor.ocp.common.util.UniqueID;
import com.mongodb.DBObject;

/** Rules of the core platform classes: return codes, messages, ids, rounding, request data. */
public class CoreRulesTest {

	/**
	 * Element type of Order.sell_details; jsonToBeanAndQuery expects a nested JSON array to come
	 * back as a list of these.
	 */
	public static class Line {
		private String itemcode;
		private double qty;
		public String getItemcode() { return itemcode; }
		public void setItemcode(String itemcode) { this.itemcode = itemcode; }
		public double getQty() { return qty; }
		public void setQty(double qty) { this.qty = qty; }
	}

	/**
	 * Target type for the bean and query tests: the query built from it is expected to hold
	 * criteria only for ent_id, billno and market, so keys such as other, and control keys such as
	 * fields, order_field and page_no, give no criterion.
	 */
	public static class Order {
		private long ent_id;
		private String billno;
		private String market;
		@Transient
		private String memo;
		private List<Line> sell_details;
		public long getEnt_id() { return ent_id; }
		public void setEnt_id(long ent_id) { this.ent_id = ent_id; }
		public String getBillno() { return billno; }
		public void setBillno(String billno) { this.billno = billno; }
		public String getMarket() { return market; }
		public void setMarket(String market) { this.market = market; }
		public String getMemo() { return memo; }
		public void setMemo(String memo) { this.memo = memo; }
		public List<Line> getSell_details() { return sell_details; }
		public void setSell_details(List<Line> sell_details) { this.sell_details = sell_details; }
	}

	/**
	 * A code alone yields that code's fixed text (50001, 50005 with a null pattern); a pattern has
	 * {0}, {1} filled from the arguments, and the expected texts show 1234567L written without
	 * grouping and 2.50d written as 2.5.
	 */
	@Test
	public void failureMessagesComeFromCodeOrPattern() {
		ServiceResponse r = ServiceResponse.buildFailure(null, "50001");
		assertEquals("50001", r.getReturncode());
		assertEquals("请求错误，会话为空", r.getData().toString());
		r = ServiceResponse.buildFailure(null, "50004", "{0} [{1}] is empty", "order", 1234567L);
		assertEquals("order [1234567] is empty", r.getData());
		assertEquals("请求错误，参数无效", ServiceResponse.buildFailure(null, "50005", null).getData());
		assertEquals("Can't use 2.5", ServiceResponse.buildFailure(null, "10000", "Can't use {0}", 2.50d).getData());
		// The third argument here holds no placeholder, and the expected text is code 50004's own
		// message with channel and the last argument filled in.
		assertEquals("请求错误，参数[channel]为空(is String)",
				ServiceResponse.buildFailure(null, "50004", "checknocashmedia", "channel", "is String").getData());
		assertTrue(ServiceResponse.buildSuccess("x").getReturncode().equals("0"));
	}

	/**
	 * buildException without a code gives 10000, formats the message and keeps the raw arguments;
	 * passing code, formatted message and arguments back into buildFailure gives the same text,
	 * because no placeholders are left to fill.
	 */
	@Test
	public void serviceExceptionCarriesCodeAndArgs() {
		try {
			throw ServiceException.buildException("[{0}] not found", "B1");
		} catch (RuntimeException e) {
			// The cast succeeds, so the value thrown as a RuntimeException is a ServiceException.
			ServiceException ex = (ServiceException) e;
			assertEquals("10000", ex.getErrorCode());
			assertEquals("[B1] not found", ex.getMessage());
			assertEquals(Arrays.asList("B1"), Arrays.asList(ex.getErrorArgs()));
			assertEquals("[B1] not found",
					ServiceResponse.buildFailure(null, ex.getErrorCode(), ex.getMessage(), ex.getErrorArgs()).getData());
		}
	}

	/**
	 * Four threads each draw 6000 ids at the same time; 4 × 6000 = 24000 distinct values means no
	 * id was handed out twice, since one repeat would shrink the set.
	 */
	@Test
	public void uniqueIdsAcrossThreads() throws Exception {
		ExecutorService pool = Executors.newFixedThreadPool(4);
		List<Future<List<Long>>> parts = new ArrayList<Future<List<Long>>>();
		for (int i = 0; i < 4; i++) {
			parts.add(pool.submit(() -> UniqueID.getUniqueIDArray(6000)));
		}
		Set<Long> ids = new HashSet<Long>();
		for (Future<List<Long>> f : parts) {
			ids.addAll(f.get());
		}
		pool.shutdown();
		assertEquals(24000, ids.size());
		// 5000 sixteen-digit numbers drawn on one thread must also be distinct, and each must be
		// exactly 16 digits with no sign or separator.
		List<String> nos = UniqueID.getUniqueNoArray(5000, 16);
		assertEquals(5000, new HashSet<String>(nos).size());
		for (String no : nos) {
			assertTrue(no, no.matches("\\d{16}"));
		}
	}

	@Test
	public void precisionRules() {
		// Without a scale the value is rounded to two places, half up: 1.005 gives 1.01 even
		// though the double nearest 1.005 lies just below it; -1.25 to one place gives -1.3, so
		// halves move away from zero.
		assertEquals(1.01, PrecisionUtils.doubleConvert(1.005), 0);
		assertEquals(-1.3, PrecisionUtils.doubleConvert(-1.25, 1), 0);
		assertEquals(0.8, PrecisionUtils.doubleConvert(0.7 + 0.1, 1, 0), 0); // noise, then cut
		// With a third argument of 0 the value is cut, not rounded: 12.39 becomes 12.3 rather than
		// 12.4.
		assertEquals(12.3, PrecisionUtils.doubleConvert(12.39, 1, 0), 0);
		// The comparison works at the given scale: at two places 0.004 counts as equal to 0, while
		// 0.005 rounds up to 0.01 and counts as greater.
		assertEquals(0, PrecisionUtils.doubleCompare(0.004, 0, 2));
		assertEquals(1, PrecisionUtils.doubleCompare(0.005, 0, 2));
		assertEquals(-1, PrecisionUtils.doubleCompare(1, 2, 2));
		// a division by a zero quantity yields NaN or Infinity: compared as plain doubles, no exception
		assertEquals(1, PrecisionUtils.doubleCompare(Double.POSITIVE_INFINITY, 0, 2));
		assertEquals(1, PrecisionUtils.doubleCompare(0.0 / 0, 5, 2));
		// As plain doubles 0.3 / 0.1 is 2.9999999999999996, which would truncate to 2; the
		// expected 3 and the exact 0.3 from add show decimal arithmetic.
		assertEquals(3, PrecisionUtils.integerDiv(0.3, 0.1));
		assertEquals(0.3, PrecisionUtils.add(0.1, 0.2), 0);
		assertEquals(2, PrecisionUtils.getDoubleScale(0.01));
		assertEquals(0, PrecisionUtils.getDoubleScale(10));
		assertEquals("2", PrecisionUtils.doubleToString(2.0));
		// The fourth argument decides the padding: with true, 3.4 keeps two places as 3.40; with
		// false, 3.404 rounds to 3.40 and drops the trailing zero.
		assertEquals("3.40", PrecisionUtils.doubleToString(3.4, 2, 1, true, 0));
		assertEquals("3.4", PrecisionUtils.doubleToString(3.404, 2, 1, false, 0));
	}

	@Test
	public void requestDataRules() {
		// nvl answers its first argument that is neither null nor empty: "" and null give way to
		// b, and 0.0 and 0 give way to 5.0, so zero counts as empty for numbers.
		assertEquals("b", DataUtils.nvl("", null, "b"));
		assertEquals(5.0, DataUtils.nvl(0.0, 0, 5.0), 0);
		JSONObject json = JSONObject.parseObject("{\"a\":\"12\",\"b\":\"x\",\"c\":\" \"}");
		// The default's type picks the conversion: default 0 turns the text 12 into the int 12. A
		// blank value counts as missing, which gives the default when not required and error 50004
		// when required.
		assertEquals(12, DataUtils.getJsonData(json, "a", true, 0));
		assertEquals(7L, DataUtils.getJsonData(json, "c", false, 7L));
		assertError("50004", "param [c] is empty", () -> DataUtils.getJsonData(json, "c", true, ""));
		// A required value that cannot be converted to the default's type (x as a double) fails
		// with 50005 and names the key and value.
		assertError("50005", "b [x] is invalid", () -> DataUtils.getJsonData(json, "b", true, 0d));
		// A rule is either a comparison (>=0, >0) or a comma list of allowed values; 0 passes >=0
		// and fails >0.
		DataUtils.checkValid(0, "qty", ">=0");
		DataUtils.checkValid(2, "mode", "1,2,3");
		assertError("50005", "qty [0] is invalid", () -> DataUtils.checkValid(0, "qty", ">0"));
		assertError("10000", "billno is NULL ", () -> DataUtils.checkNull("", "billno"));
		// The quotes around the date survive the shift, and one day after the leap day lands on
		// the first of the next month.
		assertEquals("'2024-03-01'", DataUtils.Add_Days(JSONObject.parseObject("{\"d\":\"'2024-02-29'\"}"), "d", 1));
	}

	/**
	 * Builds an xlsx in memory with a header row (code, qty) and two data rows, every cell written
	 * as text; no fields are sent, so the header names the columns, and maxrow is absent, so
	 * toJSONArray reads every row.
	 */
	@Test
	public void importWithHeaderNamesChecksDeclaredTypes() throws Exception {
		XSSFWorkbook wb = new XSSFWorkbook();
		Sheet sheet = wb.createSheet();
		String[][] cells = { { "code", "qty" }, { "A1", "2" }, { "A2", "many" } };
		for (int r = 0; r < cells.length; r++) {
			// The first cell of each row creates the Row and the second fetches it, so both cells
			// land in the same row.
			for (int c = 0; c < 2; c++) {
				(c == 0 ? sheet.createRow(r) : sheet.getRow(r)).createCell(c).setCellValue(cells[r][c]);
			}
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		wb.write(out);
		JSONObject r = new FileImportSrvl().beforeFileImport(null, JSONObject.parseObject("{\"fields_datatype\":\"string,number\"}"),
				Arrays.asList(new FileImportObject("a.xlsx", new ByteArrayInputStream(out.toByteArray()))));
		// The text 2 under the number type is replaced by Double.valueOf, giving 2.0; the text
		// many cannot be parsed and sends row A2 to errList.
		assertEquals(2.0, r.getJSONArray("imparray").getJSONObject(0).get("qty"));
		assertEquals("[qty]不是数字: many", r.getJSONArray("errList").getJSONObject(0).getString("errmsg"));
	}

	/**
	 * Runs the action and expects a ServiceException with that code and message; when nothing is
	 * thrown, fail raises an AssertionError, which this catch does not swallow, and any other
	 * exception ends the test as an error.
	 */
	private static void assertError(String code, String msg, Runnable r) {
		try {
			r.run();
			fail("no error");
		} catch (ServiceException e) {
			assertEquals(code, e.getErrorCode());
			assertEquals(msg, e.getMessage());
		}
	}

	@Test
	public void jsonToBeanAndQuery() {
		// A nested JSON array of objects must arrive as a typed List of Line.
		Order o = StorageUtils.parseBeanObject(JSONObject.parseObject(
				"{\"billno\":\"B1\",\"sell_details\":[{\"itemcode\":\"I1\",\"qty\":2}]}"), Order.class);
		assertEquals("I1", o.getSell_details().get(0).getItemcode());
		Map<String, Object> row = new HashMap<String, Object>();
		row.put("BILLNO", "B2");
		// The map key BILLNO still fills billno, so names are matched without regard to case.
		assertEquals("B2", StorageUtils.toJavaObject(row, Order.class).getBillno());

		JSONObject p = JSONObject.parseObject("{\"ent_id\":1,\"billno\":[\"B1\",\"B2\"],\"market\":\"%01%\","
				+ "\"memo\":\"m\",\"other\":\"o\",\"fields\":\"billno,market\",\"order_field\":\"billno desc,market\","
				+ "\"page_no\":3}");
		// An array value becomes $in, a text with % becomes a regex whose pattern is the text
		// unchanged, fields becomes the projection, and order_field maps desc to -1 and a bare
		// name to 1. page_no 3 with a page of 100 skips (3 - 1) × 100 = 200 rows.
		Query q = StorageUtils.createQueryFormJson(p, Order.class);
		DBObject c = q.getQueryObject();
		assertEquals(new HashSet<String>(Arrays.asList("ent_id", "billno", "market")), c.keySet());
		assertEquals(1, c.get("ent_id"));
		assertEquals(Arrays.asList("B1", "B2"), ((DBObject) c.get("billno")).get("$in"));
		assertEquals("%01%", ((Pattern) c.get("market")).pattern());
		assertEquals(new HashSet<String>(Arrays.asList("billno", "market")), q.getFieldsObject().keySet());
		assertEquals(-1, q.getSortObject().get("billno"));
		assertEquals(1, q.getSortObject().get("market"));
		assertEquals(200, q.getSkip());
		assertEquals(100, q.getLimit());
		p.put("market", "");
		// With false the query gets limit 0, meaning no paging, and the empty market gives no
		// criterion.
		q = StorageUtils.createQueryFormJson(p, Order.class, false);
		assertEquals(0, q.getLimit());
		assertNull(q.getQueryObject().get("market"));
		// An object of operators is passed through as a range on that field rather than matched as
		// a value.
		p.put("ent_id", JSONObject.parseObject("{\"$gte\":1,\"$lt\":5}"));
		DBObject range = (DBObject) StorageUtils.createQueryFormJson(p, Order.class).getQueryObject().get("ent_id");
		assertEquals(1, range.get("$gte"));
		assertEquals(5, range.get("$lt"));
		// An empty request yields a query with no criteria at all.
		assertEquals(Collections.emptyList(), new ArrayList<Object>(StorageUtils
				.createQueryFormJson(new JSONObject(), Order.class).getQueryObject().keySet()));
	}
}
