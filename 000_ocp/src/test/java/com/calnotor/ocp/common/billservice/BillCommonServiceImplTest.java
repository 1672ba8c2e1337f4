/*
 * Runs a head-and-detail bill through BillCommonServiceImpl against a local database: setUp
 * recreates the head, detail, globrule and operationlog tables, puts a MyBatis-backed storage and
 * the component under ocp.test.bill into a Spring context, and clear empties the tables before
 * each test. Bills are saved through the ServiceRestReflect dispatcher or by direct calls, and
 * then read back with plain JDBC, so each check sees what actually reached the tables. Tests that
 * need a rollback wrap a component in a transaction proxy from inTransaction. Every test shares
 * the static session of tenant 7 and user u01.
 */
package com.calnotor.ocp.common.billservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.calnotor.ocp.common.entity.AbstractEntityBean;
import com.calnotor.ocp.common.component.GlobRuleSrv;
import com.calnotor.ocp.common.component.GlobRuleSrvimpl;
import com.calnotor.ocp.common.entity.ServiceResponse;
import com.calnotor.ocp.common.entity.ServiceSession;
import com.calnotor.ocp.common.exception.ServiceException;
import com.calnotor.ocp.common.rest.ServiceRestReflect;
import com.calnotor.ocp.common.util.SpringBeanFactory;
import com.calnotor.omd.storage.FMybatisTemplate;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import javax.sql.DataSource;
import javax.validation.constraints.Min;

import org.hibernate.validator.constraints.NotEmpty;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.mybatis.spring.SqlSessionFactoryBean;
import org.springframework.aop.framework.ProxyFactory;
import org.springframework.context.support.GenericApplicationContext;
import org.springframework.core.io.ClassPathResource;
import org.springframework.data.annotation.Transient;
import org.springframework.data.mongodb.core.mapping.Document;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.datasource.DataSourceTransactionManager;
import org.springframework.jdbc.datasource.DriverManagerDataSource;
import org.springframework.transaction.annotation.AnnotationTransactionAttributeSource;
import org.springframework.transaction.interceptor.TransactionInterceptor;
import org.springframework.transaction.support.TransactionTemplate;

/** A small bill (head + detail rows) through BillCommonServiceImpl on MariaDB (database calnotor_test). */
public class BillCommonServiceImplTest {
	/**
	 * Set once in setUp and used by create, clear and the checks that read the tables directly.
	 */
	static JdbcTemplate jdbc;
	/**
	 * The empty braces make an anonymous subclass, whose generic superclass records TestHead; a
	 * plain new of the generic class would record no type argument.
	 */
	static final BillCommonServiceImpl<TestHead> srv = new BillCommonServiceImpl<TestHead>() {
	};
	/**
	 * Filled in setUp and shared by every test; deleteFlagKeepsTheRowOfAnotherTenant builds a
	 * second session for tenant 8.
	 */
	static final ServiceSession session = new ServiceSession();

	/**
	 * The collection name is the table the head is written to, ID_KEY names its key column, and
	 * UNIQUE_KEYS makes a second bill with the same billno fail with 20000, as the update test
	 * shows.
	 */
	@Document(collection = "ocp_test_billhead")
	public static class TestHead extends BillAbstractHeadBean {
		static final String ID_KEY = "ph_key";
		static final String[] UNIQUE_KEYS = { "billno" };
		@Min(1)
		public long ph_key;
		@NotEmpty
		public String title;
		/**
		 * Not a column of the head table: the detail rows travel in this list on save and come
		 * back in it from get.
		 */
		@Transient
		public List<TestDet> testdet;
	}

	/**
	 * Detail row linked to its head through MASTER_SLAVE_KEY billno; the get test expects each
	 * detail to carry the head's billno.
	 */
	@Document(collection = "ocp_test_billdet")
	public static class TestDet extends BillAbstractBean {
		static final String ID_KEY = "ph_key";
		static final String MASTER_SLAVE_KEY = "billno";
		@Min(1)
		public long ph_key;
		@NotEmpty
		public String billno;
		public String item;
	}

	/**
	 * The tables are dropped and recreated on each run, so the schema always matches these
	 * definitions. The head table holds the columns the saves and audits write: status, plus
	 * inputer, auditor, canceler and lastmodby with their names and dates.
	 */
	@BeforeClass
	public static void setUp() throws Exception {
		DataSource ds = new DriverManagerDataSource(
				"jdbc:mysql://127.0.0.1:3306/calnotor_test?createDatabaseIfNotExist=true&useSSL=false", "root", "");
		jdbc = new JdbcTemplate(ds);
		String bill = "ph_key bigint primary key, ent_id bigint, ph_timestamp datetime, billno varchar(40), ";
		String user = " varchar(40), ";
		create("ocp_test_billhead", bill + "billmoduleid varchar(20), billstatus varchar(2), billsgno varchar(40), "
				+ "inputer" + user + "inputer_name" + user + "inputdate datetime, auditor" + user + "auditor_name" + user
				+ "auditdate datetime, canceler" + user + "canceler_name" + user + "canceldate datetime, lastmodby" + user
				+ "lastmodby_name" + user + "title varchar(40)");
		create("ocp_test_billdet", bill + "item varchar(20)");
		// The primary key over all four keys makes the second of two concurrent first inserts fail
		// with a duplicate key, which GlobRuleSrvimpl catches in order to count on.
		create("globrule", "ent_id bigint, ruleid varchar(40), key1 varchar(40), key2 varchar(40), curval bigint, "
				+ "primary key (ent_id, ruleid, key1, key2)");
		create("operationlog", bill.replace("ph_timestamp datetime, ", "") + "billmoduleid varchar(20), "
				+ "billstatus varchar(20), usercode" + user + "username" + user + "updatadate datetime, code" + user
				+ "oldvalue varchar(200), newvalue varchar(200), tid" + user + "memo varchar(200)");
		SqlSessionFactoryBean f = new SqlSessionFactoryBean();
		f.setDataSource(ds);
		f.setConfigLocation(new ClassPathResource("mybatis-mysql-config.xml"));
		GenericApplicationContext ctx = new GenericApplicationContext();
		// Registered by name so that SpringBeanFactory lookups made by the components find this
		// storage.
		ctx.getBeanFactory().registerSingleton("StorageOperation", new FMybatisTemplate(f.getObject(), "BATCH"));
		// The dispatcher call ocp.test.bill.save in saveBill reaches this bean's save.
		ctx.getBeanFactory().registerSingleton("ocp.test.bill", srv);
		ctx.refresh();
		// Both contexts are set after refresh and before any test runs, because the components and
		// the dispatcher look beans up through them.
		SpringBeanFactory.setContext(ctx);
		new ServiceRestReflect().setApplicationContext(ctx);
		session.setEnt_id(7);
		session.setUser_code("u01");
		session.setUser_name("Tester");
	}

	static void create(String table, String columns) {
		jdbc.execute("drop table if exists " + table);
		jdbc.execute("create table " + table + " (" + columns + ")");
	}

	@Before
	public void clear() {
		// Emptying globrule as well makes each test's first bill number end in 00001 again.
		for (String t : new String[] { "ocp_test_billhead", "ocp_test_billdet", "globrule", "operationlog" }) {
			jdbc.execute("delete from " + t);
		}
	}

	/** Saves a new bill with two detail rows through the /rest dispatcher; answers its billno. */
	static String saveBill(String title) throws Exception {
		JSONObject head = new JSONObject();
		head.put("billmoduleid", "9001");
		head.put("title", title);
		head.put("testdet", JSONArray.parseArray("[{\"item\":\"A\"},{\"item\":\"B\"}]"));
		// The response data is a JSONArray of the saved heads, and the billno in it was assigned
		// by the service.
		ServiceResponse resp = ServiceRestReflect.call("ocp.test.bill.save", session, head.toJSONString());
		assertEquals("0", resp.getReturncode());
		return ((JSONArray) resp.getData()).getJSONObject(0).getString("billno");
	}

	static JSONObject billno(String billno) {
		JSONObject json = new JSONObject();
		json.put("billno", billno);
		return json;
	}

	@Test
	public void saveNumbersTheBillAndGetAndPagedSearchReadItBack() throws Exception {
		String day = new SimpleDateFormat("yyMMdd").format(new Date());
		// The number is the module id 9001, the day as yyMMdd, then a five-digit counter, so the
		// third save of the day ends in 00003.
		assertEquals("9001" + day + "00001", saveBill("first"));
		saveBill("second");
		String third = saveBill("third");
		assertEquals("9001" + day + "00003", third);

		ServiceResponse got = srv.get(session, billno(third));
		// get keys its result by the head's table name; the head comes back with status N, the
		// inputer written as [code]name, and the tenant of the session.
		TestHead head = (TestHead) ((JSONObject) got.getData()).get("ocp_test_billhead");
		assertEquals("third", head.title);
		assertEquals("N", head.getBillstatus());
		assertEquals("[u01]Tester", head.getInputer_name());
		assertEquals(7, head.getEnt_id());
		assertEquals(2, head.testdet.size());
		assertEquals(third, head.testdet.get(0).billno);

		JSONObject cond = new JSONObject();
		cond.put("page_no", 2);
		cond.put("page_size", 2);
		cond.put("order_field", "billno");
		// Page 2 of size 2, ordered by billno, holds only the third bill, while total_results
		// still counts all three.
		JSONObject page = (JSONObject) srv.search(session, cond).getData();
		assertEquals(3L, page.get("total_results"));
		List<?> rows = (List<?>) page.get("ocp_test_billhead");
		assertEquals(1, rows.size());
		assertEquals(third, ((TestHead) rows.get(0)).getBillno());

		// 10003 is the answer for a billno that does not exist.
		assertEquals("10003", srv.get(session, billno("nosuchbill")).getReturncode());
	}

	@Test
	public void updateWritesSentColumnsAndDetailRowsByFlag() throws Exception {
		String no = saveBill("old");
		TestHead head = (TestHead) ((JSONObject) srv.get(session, billno(no)).getData()).get("ocp_test_billhead");
		JSONObject upd = new JSONObject();
		upd.put("flag", "U");
		upd.put("ph_key", head.ph_key);
		upd.put("title", "new");
		JSONArray dets = new JSONArray();
		dets.add(JSONObject.parseObject("{\"flag\":\"D\",\"ph_key\":" + head.testdet.get(0).ph_key + "}"));
		dets.add(JSONObject.parseObject("{\"flag\":\"U\",\"ph_key\":" + head.testdet.get(1).ph_key + ",\"item\":\"B2\"}"));
		dets.add(JSONObject.parseObject("{\"flag\":\"I\",\"item\":\"C\"}"));
		upd.put("testdet", dets);
		assertEquals("0", srv.save(session, upd.toJSONString()).getReturncode());

		Map<String, Object> row = jdbc.queryForMap("select title, billstatus, inputer from ocp_test_billhead");
		assertEquals("new", row.get("title"));
		assertEquals("N", row.get("billstatus"));
		assertEquals("u01", row.get("inputer"));
		assertEquals("B2,C", jdbc.queryForObject("select group_concat(item order by item) from ocp_test_billdet"
				+ " where billno = ? and ent_id = 7", String.class, no));

		JSONObject dup = JSONObject.parseObject("{\"billmoduleid\":\"9001\",\"title\":\"x\",\"billno\":\"" + no + "\"}");
		// A new head that repeats an existing billno is refused with 20000 through UNIQUE_KEYS.
		assertEquals("20000", srv.save(session, dup.toJSONString()).getReturncode());
	}

	@Test
	public void auditSetsStatusAndAuditorAndLogsOnceOnly() throws Exception {
		String no = saveBill("to audit");
		// Audit sets status Y, fills the auditor fields and lastmodby, and writes one operationlog
		// row for the tenant, module and user.
		ServiceResponse resp = srv.billaudit(session, billno(no));
		assertEquals("0", resp.getReturncode());
		Map<String, Object> row = jdbc.queryForMap("select billstatus, auditor, auditor_name, auditdate, lastmodby"
				+ " from ocp_test_billhead where billno = ?", no);
		assertEquals("Y", row.get("billstatus"));
		assertEquals("u01", row.get("auditor"));
		assertEquals("[u01]Tester", row.get("auditor_name"));
		assertTrue(row.get("auditdate") != null);
		assertEquals("u01", row.get("lastmodby"));
		Map<String, Object> log = jdbc.queryForMap("select ent_id, billmoduleid, usercode, billstatus from operationlog"
				+ " where billno = ?", no);
		assertEquals(7L, ((Number) log.get("ent_id")).longValue());
		assertEquals("9001", log.get("billmoduleid"));
		assertEquals("u01", log.get("usercode"));
		assertEquals("审核", log.get("billstatus"));

		// A second audit of the same bill fails with 10000 and a missing bill with 10003; the log
		// count staying at 1 shows that neither failure writes a log row.
		assertEquals("10000", srv.billaudit(session, billno(no)).getReturncode());
		assertEquals("10003", srv.billaudit(session, billno("nosuchbill")).getReturncode());
		assertEquals(1, jdbc.queryForObject("select count(*) from operationlog", Integer.class).intValue());
	}

	/** A bill component whose audit hook fails after the base audit has written status Y. */
	public static class FailingAudit extends BillCommonServiceImpl<TestHead> {
		@Override
		public Object doBillAudit(BillAbstractHeadBean bill, ServiceSession ss, boolean force) throws Exception {
			// The base audit runs first, so status Y is already written when the exception is
			// thrown; only a rollback can restore N.
			super.doBillAudit(bill, ss, force);
			throw new ServiceException("10000", "[{0}] conversion failed", bill.getBillno());
		}
	}

	@Test
	public void auditWhoseHookFailsLeavesTheBillUnaudited() throws Exception {
		String no = saveBill("fails");
		// The failure comes back as return code 10000 rather than as an exception, and status N
		// shows that the proxy's transaction was rolled back.
		assertEquals("10000", inTransaction(new FailingAudit()).billaudit(session, billno(no)).getReturncode());
		assertEquals("N", jdbc.queryForObject("select billstatus from ocp_test_billhead where billno = ?", String.class, no));
	}

	/** The component behind a transaction proxy, as the programs call it. */
	@SuppressWarnings("unchecked")
	private <T> T inTransaction(T bill) {
		// setProxyTargetClass builds a subclass proxy, so the result can be cast to concrete
		// classes such as FailingAudit; AnnotationTransactionAttributeSource applies the
		// @Transactional settings of the called methods.
		ProxyFactory pf = new ProxyFactory(bill);
		pf.setProxyTargetClass(true);
		pf.addAdvice(new TransactionInterceptor(new DataSourceTransactionManager(jdbc.getDataSource()),
				new AnnotationTransactionAttributeSource()));
		return (T) pf.getProxy();
	}

	/** A plain bill component. */
	public static class TxBill extends BillCommonServiceImpl<TestHead> {
	}

	@Test
	public void batchSaveWhoseLaterRowFailsLeavesNoRow() throws Exception {
		String no = saveBill("first");
		String rows = "[{\"billmoduleid\":\"9001\",\"title\":\"new\"},{\"billmoduleid\":\"9001\",\"title\":\"dup\",\"billno\":\"" + no + "\"}]";
		// The first row is valid and the second repeats a billno; the count staying at 1 shows
		// that the valid row was rolled back together with the failing one.
		assertEquals("20000", inTransaction(new TxBill()).save(session, rows).getReturncode());
		assertEquals(1, jdbc.queryForObject("select count(*) from ocp_test_billhead", Integer.class).intValue());
	}

	@Test
	public void concurrentFirstNumbersOfARuleAreDistinct() throws Exception {
		GlobRuleSrv rule = inTransaction(new GlobRuleSrvimpl());
		ExecutorService pool = Executors.newFixedThreadPool(2);
		List<Future<Long>> b = new ArrayList<Future<Long>>();
		// the first number of key A, in a transaction kept open while two first numbers of key B are taken
		assertEquals(1L, new TransactionTemplate(new DataSourceTransactionManager(jdbc.getDataSource())).execute(s -> {
			// Key A's first number is taken inside the outer transaction, and two calls for key B
			// then run on pool threads, each in its own proxy transaction.
			long a = rule.getnext(7, "R", "A", "#");
			for (int i = 0; i < 2; i++) {
				b.add(pool.submit(() -> rule.getnext(7, "R", "B", "#")));
			}
			// Busy-waits until both B calls have finished or both are seen running their insert,
			// so the outer transaction is still open while they race.
			while (!(b.get(0).isDone() && b.get(1).isDone()) && jdbc.queryForObject("select count(*) from information_schema"
					+ ".processlist where info like 'insert into globrule%'", Integer.class) < 2) {
			}
			return a;
		}).longValue());
		// One B insert wins with 1; the other hits the duplicate key, increments the row and reads
		// 2, so the two results are distinct.
		assertEquals(new HashSet<Long>(Arrays.asList(1L, 2L)), new HashSet<Long>(Arrays.asList(b.get(0).get(), b.get(1).get())));
	}

	@Test
	public void deleteFlagKeepsTheRowOfAnotherTenant() throws Exception {
		String no = saveBill("tenant 7");
		long key = jdbc.queryForObject("select ph_key from ocp_test_billhead where billno = ?", Long.class, no);
		ServiceSession other = new ServiceSession();
		other.setEnt_id(8);
		// A session of tenant 8 sends a delete for a row of tenant 7 and names ent_id 7 in the
		// body; the row remaining shows that the delete does not remove the other tenant's row.
		srv.save(other, "{\"flag\":\"D\",\"ph_key\":" + key + ",\"ent_id\":7}");
		assertEquals(1, jdbc.queryForObject("select count(*) from ocp_test_billhead where billno = ?", Integer.class, no).intValue());
	}

	@Test
	public void validateBeanRejectsMissingRequiredAndTooSmallValues() throws Exception {
		TestHead head = new TestHead();
		head.ph_key = 5;
		try {
			// A missing @NotEmpty field gives 50004 with the field's name, and a value below @Min
			// gives 50005; the static and the instance form apply the same checks.
			AbstractEntityBean.validateBean(head);
			fail("title is required");
		} catch (ServiceException ex) {
			assertEquals("50004", ex.getErrorCode());
			assertTrue(ex.getMessage().contains("title"));
		}
		head.title = "t";
		head.ph_key = 0;
		try {
			head.validateBean();
			fail("ph_key must be at least 1");
		} catch (ServiceException ex) {
			assertEquals("50005", ex.getErrorCode());
		}
		head.ph_key = 1;
		head.validateBean();

		JSONObject noTitle = JSONObject.parseObject("{\"billmoduleid\":\"9001\"}");
		// save validates the head before writing, so a head without title is refused with 50004
		// and no row reaches the table.
		assertEquals("50004", srv.save(session, noTitle.toJSONString()).getReturncode());
		assertEquals(0, jdbc.queryForObject("select count(*) from ocp_test_billhead", Integer.class).intValue());
	}
}
