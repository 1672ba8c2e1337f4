/*
 * Tests FMybatisTemplate against a MariaDB table that setUp drops and recreates. It covers
 * Query-based insert, select, count, update and delete on an annotated bean and on plain maps by
 * table name. It also covers generic statements from the shared MyBatis config, bulk loading
 * through BatchInsService, and mixing the template with raw statements inside one Spring
 * transaction. The DataSource and template are built once per class. clear empties the table
 * before every test, but the auto-increment counter keeps growing, so tests compare generated keys
 * only with each other. The template uses the "BATCH" executor, and the update and delete tests
 * check that it still reports changed row counts.
 */
package com.calnotor.omd.storage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import javax.sql.DataSource;

import org.apache.ibatis.session.RowBounds;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.mybatis.spring.SqlSessionFactoryBean;
import org.springframework.core.io.ClassPathResource;
import org.springframework.data.annotation.Transient;
import org.springframework.data.domain.Sort;
import org.springframework.data.mongodb.core.mapping.Document;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.data.mongodb.core.query.Update;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.datasource.DataSourceTransactionManager;
import org.springframework.jdbc.datasource.DriverManagerDataSource;
import org.springframework.transaction.support.TransactionTemplate;

import com.alibaba.fastjson.JSONObject;
import com.calnotor.ocp.common.util.BatchInsService;
import com.calnotor.ocp.common.util.BeanField;
import com.calnotor.omd.storage.mybatis.HashMapCase;
import com.github.pagehelper.Page;

/** FMybatisTemplate on MariaDB (127.0.0.1:3306, database calnotor_test), with the shared MyBatis settings. */
public class FMybatisTemplateTest {
	static final String T = "omd_test_item";
	static DataSource ds;
	static FMybatisTemplate storage;

	/**
	 * The inherited status field must map to the status column; the insert test reads "N" back, so
	 * superclass fields are persisted too.
	 */
	public static class Base {
		public String status;
	}

	@Document(collection = T)
	public static class Item extends Base {
		/**
		 * The delete test shows what these constants do: deleting an Item uses ph_key, and when
		 * ph_key is 0 it matches by billno instead.
		 */
		static final String ID_KEY = "ph_key";
		static final String[] UNIQUE_KEYS = { "billno" };
		public long ph_key;
		public long ent_id = 1;
		public String billno;
		public int qty;
		public BigDecimal amount;
		public Date sdate;
		@Transient
		public String note = "not a column";
	}

	static Item item(String billno, int qty) {
		Item i = new Item();
		i.billno = billno;
		i.qty = qty;
		return i;
	}

	@BeforeClass
	public static void setUp() throws Exception {
		// createDatabaseIfNotExist lets the first run create calnotor_test; the server must accept
		// root with an empty password.
		ds = new DriverManagerDataSource("jdbc:mysql://127.0.0.1:3306/calnotor_test?createDatabaseIfNotExist=true&useSSL=false", "root", "");
		new JdbcTemplate(ds).execute("drop table if exists " + T);
		// Column order matters: findFieldByTableName is expected to return ph_key at index 0 and
		// sdate (datetime) at index 5, after ent_id, billno, qty and amount.
		new JdbcTemplate(ds).execute("create table " + T + " (ph_key bigint auto_increment primary key, ent_id bigint,"
				+ " billno varchar(20), qty int, amount decimal(10,2), sdate datetime, status varchar(2))");
		SqlSessionFactoryBean f = new SqlSessionFactoryBean();
		f.setDataSource(ds);
		f.setConfigLocation(new ClassPathResource("mybatis-mysql-config.xml"));
		storage = new FMybatisTemplate(f.getObject(), "BATCH");
	}

	@Before
	public void clear() {
		// A delete, not a truncate, so keys keep rising across tests and no test may assume a key
		// starts at 1.
		new JdbcTemplate(ds).execute("delete from " + T);
	}

	@Test
	public void insertWritesPersistedFieldsAndSetsGeneratedKey() {
		Item a = item("B1", 3);
		a.status = "N";
		a.amount = new BigDecimal("1.50");
		// The single-bean insert returns 1 and writes the generated key back into a.ph_key.
		assertEquals(1, storage.insert(a));
		assertTrue(a.ph_key > 0);
		Item b = item("B2", 5);
		// An explicit key is kept, and auto-increment then continues past it. For example, a = 1
		// gives b = 101 and c = 102, so c > b.
		b.ph_key = a.ph_key + 100;
		Item c = item("B3", 7);
		assertEquals(2, storage.insert(Arrays.asList(b, c)));
		assertTrue(c.ph_key > b.ph_key);

		Item got = storage.selectOne(new Query(Criteria.where("billno").is("B1")), Item.class);
		assertEquals(a.ph_key, got.ph_key);
		assertEquals("N", got.status);
		// compareTo ignores scale, whereas BigDecimal.equals would also compare the scale the
		// decimal(10,2) column returns.
		assertEquals(0, new BigDecimal("1.50").compareTo(got.amount));
		// All three rows keep the default ent_id of 1.
		assertEquals(3, storage.count(new Query(Criteria.where("ent_id").is(1)), Item.class));
		// A lookup by table name that finds nothing returns null rather than throwing.
		assertNull(storage.selectOne(new Query(Criteria.where("billno").is("none")), T));
	}

	@Test
	public void updateAndDeleteReturnRowsChangedUnderBatchExecutor() {
		Item a = item("B1", 3), b = item("B2", 5), c = item("B3", 7);
		storage.insert(Arrays.asList(a, b, c));
		Query big = new Query(Criteria.where("ent_id").is(1).and("qty").gte(5));
		// Only B2 (5) and B3 (7) match qty >= 5. Setting status Y and adding 1 gives quantities 6
		// and 8 in ascending order.
		assertEquals(2, storage.update(big, new Update().set("status", "Y").inc("qty", 1), Item.class));
		assertEquals(Arrays.asList(6, 8), qtys(storage.select(new Query(Criteria.where("status").is("Y")).with(new Sort("qty")), Item.class)));
		assertEquals(1, storage.delete(a)); // by ID_KEY
		c.ph_key = 0;
		assertEquals(1, storage.delete(c)); // no key value: by UNIQUE_KEYS (billno)
		// After the two bean deletes only B2 is left, so an empty Query removes exactly one row.
		assertEquals(1, storage.delete(new Query(), T));
		// The table is empty now, so the same criteria change 0 rows.
		assertEquals(0, storage.update(big, new Update().set("status", "N"), T));
	}

	@Test
	public void mapRowsByTableNameIgnoreKeyCaseAndPage() {
		List<Object> rows = new ArrayList<Object>();
		for (int q = 1; q <= 5; q++) {
			// Upper-case QTY still fills the qty column, so map keys are matched to columns
			// without regard to case.
			rows.add(new JSONObject().fluentPut("billno", "M" + q).fluentPut("QTY", q));
		}
		assertEquals(5, storage.insert(rows, T));
		// Descending qty gives 5,4,3,2,1; skipping 1 and taking 2 leaves M4 and M3. The returned
		// maps answer to both BILLNO and qty.
		List<Map<String, Object>> page = storage.select(new Query().with(new Sort(Sort.Direction.DESC, "qty")).skip(1).limit(2), T);
		assertEquals(2, page.size());
		assertEquals("M4", page.get(0).get("BILLNO"));
		assertEquals(3, ((Number) page.get(1).get("qty")).intValue());
	}

	@Test
	public void genericStatementsAndPagingTotal() {
		storage.insert(Arrays.asList(item("B1", 1), item("B2", 2), item("B3", 3)));
		// RowBounds(1, 1) means offset 1, limit 1. Ordered B1, B2, B3, the page is B2, while the
		// PageHelper Page total still counts all 3 rows.
		List<?> rows = storage.getSqlSessionTemplate().selectList("mybatis.sql.select", "select billno from " + T + " order by billno", new RowBounds(1, 1));
		assertEquals(3, ((Page<?>) rows).getTotal());
		assertEquals("B2", ((Map<?, ?>) rows.get(0)).get("billno"));
		Map<String, Object> now = storage.getSqlSessionTemplate().selectOne("mybatis.sql.select_UNIX_TIMESTAMP");
		// Database time and JVM time must agree within 60 seconds.
		assertTrue(Math.abs(((Number) now.get("utctime")).longValue() - System.currentTimeMillis() / 1000) < 60);
		Map<String, Object> p = new HashMapCase<String, Object>();
		p.put("TableName", T);
		List<Map<String, Object>> cols = storage.getSqlSessionTemplate().selectList("mybatis.sql.findFieldByTableName", p);
		// The table name gives the same column list whether passed inside a HashMapCase under
		// TableName or as a bare string.
		assertEquals(cols, storage.getSqlSessionTemplate().selectList("mybatis.sql.findFieldByTableName", T));
		assertEquals("ph_key", cols.get(0).get("column_name"));
		assertEquals("datetime", cols.get(5).get("data_type"));
	}

	@Test
	public void batchInsertWritesOnlyTableColumnsConvertedToTheirTypes() {
		BatchInsService svc = new BatchInsService();
		// A TreeSet, so BeanField instances are ordered; colID follows the column order from
		// findFieldByTableName.
		Set<BeanField> fields = new TreeSet<BeanField>();
		int i = 0;
		List<Map<String, Object>> cols = storage.getSqlSessionTemplate().selectList("mybatis.sql.findFieldByTableName", T);
		for (Map<String, Object> col : cols) {
			BeanField bf = new BeanField();
			bf.setColID(i++);
			bf.setColName((String) col.get("column_name"));
			// Maps the database type name to a column type for the template's database kind.
			bf.setColType(svc.convertToColType(storage.getDBType(), (String) col.get("data_type")));
			fields.add(bf);
		}
		List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
		for (int q = 1; q <= 3; q++) {
			// Every value is a string, amount is empty and extra is not a column. The load must
			// convert "2" to int 2, turn "" into null, parse sdate into a datetime and drop extra.
			rows.add(new JSONObject().fluentPut("billno", "X" + q).fluentPut("qty", "" + q).fluentPut("amount", "")
					.fluentPut("sdate", "2024-01-02 03:04:05").fluentPut("extra", "no such column"));
		}
		assertEquals(3, svc.batchInsert(storage, fields, rows, T, 2));
		Item x = storage.selectOne(new Query(Criteria.where("billno").is("X2")), Item.class);
		assertEquals(2, x.qty);
		assertNull(x.amount);
		// SimpleDateFormat uses the JVM default time zone, so the round trip holds while database
		// and JVM agree on local time.
		assertEquals("2024-01-02 03:04:05", new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(x.sdate));
	}

	@Test
	public void batchTemplateWritesReturnCountsAndBothPathsSeeEachOtherInATransaction() {
		storage.insert(Arrays.asList(item("B1", 1), item("B2", 2), item("B3", 3)));
		String cnt = "select count(*) c from " + T;
		// Inside one transaction, the raw mapper statements and the template calls each see the
		// other's deletes, which shows they share the transaction's connection.
		new TransactionTemplate(new DataSourceTransactionManager(ds)).execute(s -> {
			assertEquals(1, storage.getSqlSessionTemplate().delete("mybatis.sql.delete", "delete from " + T + " where billno = 'B1'"));
			assertEquals(2, storage.count(new Query(), Item.class));
			// The driver returns count(*) as a Long, hence 2L.
			assertEquals(2L, storage.getSqlSessionTemplate().<Map<String, Object>> selectOne("mybatis.sql.select", cnt).get("c"));
			storage.delete(new Query(Criteria.where("billno").is("B2")), Item.class);
			assertEquals(1L, storage.getSqlSessionTemplate().<Map<String, Object>> selectOne("mybatis.sql.select", cnt).get("c"));
			return null;
		});
		// After commit only B3 is left, so the unconditional delete reports 1 row.
		assertEquals(1, storage.getSqlSessionTemplate().update("mybatis.sql.delete", "delete from " + T));
	}

	/**
	 * Collects quantities in list order for comparing sorted selects.
	 */
	static List<Integer> qtys(List<Item> items) {
		List<Integer> l = new ArrayList<Integer>();
		for (Item i : items) {
			l.add(i.qty);
		}
		return l;
	}
}
