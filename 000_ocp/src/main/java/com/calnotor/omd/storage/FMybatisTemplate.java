package com.calnotor.omd.storage;

import java.lang.reflect.Field;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.ibatis.session.ExecutorType;
import org.apache.ibatis.session.SqlSessionFactory;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.data.mongodb.core.query.Update;
import org.springframework.jdbc.core.ArgumentPreparedStatementSetter;
import org.springframework.jdbc.core.ColumnMapRowMapper;
import org.springframework.jdbc.core.ConnectionCallback;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.PreparedStatementCallback;
import org.springframework.transaction.support.TransactionSynchronizationManager;

import com.alibaba.fastjson.parser.ParserConfig;
import com.alibaba.fastjson.util.TypeUtils;
import com.calnotor.omd.storage.mybatis.FSqlSessionTemplate;
import com.calnotor.omd.storage.mybatis.HashMapCase;
import com.calnotor.omd.storage.mybatis.SqlDbSession;
import com.calnotor.omd.storage.parser.QueryExtractor;
import com.calnotor.omd.storage.parser.QueryExtractor.DBTYPE;
import com.calnotor.omd.storage.parser.QuerySelectExtractor;

/**
 * FStorageOperations on a MyBatis SqlSessionFactory. Mapped statements run through
 * getSqlSessionTemplate() (executor type given at construction, e.g. "BATCH"); the Query-based
 * operations run their generated SQL through JDBC on the same DataSource and Spring transaction,
 * so they return real row counts and generated keys.
 */
public class FMybatisTemplate implements FStorageOperations {
	/** Most rows and parameters one insert statement carries. */
	private static final int MAX_ROWS = 500, MAX_PARAMS = 30000;

	private final SqlSessionFactory factory;
	private final ExecutorType executorType;
	private final FSqlSessionTemplate sqlSessionTemplate;
	private final JdbcTemplate jdbc;
	private volatile DBTYPE dbtype;

	public FMybatisTemplate(SqlSessionFactory factory, String executorType) {
		this.factory = factory;
		this.executorType = ExecutorType.valueOf(executorType.toUpperCase());
		this.sqlSessionTemplate = new FSqlSessionTemplate(factory, this.executorType);
		this.jdbc = new JdbcTemplate(factory.getConfiguration().getEnvironment().getDataSource());
	}

	/** "namespace.id" */
	public static String makeFullSqlStatement(String namespace, String id) {
		return namespace + "." + id;
	}

	public FSqlSessionTemplate getSqlSessionTemplate() {
		return sqlSessionTemplate;
	}

	/** A session held until its close(), joining the current transaction. */
	public SqlDbSession getSqlDbSession() {
		return new SqlDbSession(factory, executorType);
	}

	/** Dialect of the database, read once from the connection. */
	public DBTYPE getDBType() {
		if (dbtype == null) {
			dbtype = DBTYPE.of(jdbc.execute(new ConnectionCallback<String>() {
				@Override
				public String doInConnection(java.sql.Connection con) throws SQLException {
					return con.getMetaData().getDatabaseProductName();
				}
			}));
		}
		return dbtype;
	}

	/** The template is shared and its sessions are released after each call: nothing is held per caller. */
	@Override
	public void destroy() {
	}

	/** A row (column → value) as a bean; names match ignoring case and underscores. */
	public <E> E toJavaObject(Map<String, Object> row, Class<E> clz) {
		return row == null ? null : TypeUtils.castToJavaBean(row, clz);
	}

	@Override
	public <E> List<E> select(Query query, Class<E> clz) {
		return select(query, clz, BeanColumns.tableName(clz));
	}

	public <E> List<E> select(Query query, Class<E> clz, String table) {
		List<E> list = new ArrayList<E>();
		for (Map<String, Object> row : select(query, table)) {
			list.add(toJavaObject(row, clz));
		}
		return list;
	}

	@Override
	public List<Map<String, Object>> select(Query query, String table) {
		return rows(new QuerySelectExtractor(table, query, getDBType()));
	}

	@Override
	public <E> E selectOne(Query query, Class<E> clz) {
		return toJavaObject(selectOne(query, BeanColumns.tableName(clz)), clz);
	}

	@Override
	public Map<String, Object> selectOne(Query query, String table) {
		List<Map<String, Object>> rows = rows(new QuerySelectExtractor(table, query, getDBType()).first());
		return rows.isEmpty() ? null : rows.get(0);
	}

	private List<Map<String, Object>> rows(QuerySelectExtractor x) {
		String sql = x.getSelectSQL();
		return jdbc.query(sql, x.getParams().toArray(), new ColumnMapRowMapper() {
			@Override
			protected Map<String, Object> createColumnMap(int columnCount) {
				return new HashMapCase<String, Object>();
			}
		});
	}

	@Override
	public long count(Query query, Class<?> clz) {
		QueryExtractor x = new QueryExtractor(BeanColumns.tableName(clz), query, getDBType());
		String sql = x.getCountSQL();
		return jdbc.queryForObject(sql, x.getParams().toArray(), Long.class);
	}

	@Override
	public int update(Query query, Update update, Class<?> clz) {
		return update(query, update, BeanColumns.tableName(clz));
	}

	@Override
	public int update(Query query, Update update, String table) {
		QueryExtractor x = new QueryExtractor(table, query, getDBType());
		String sql = x.getUpdateSQL(update);
		return sql == null ? 0 : write(sql, x.getParams());
	}

	@Override
	public int delete(Query query, Class<?> clz) {
		return delete(query, BeanColumns.tableName(clz));
	}

	@Override
	public int delete(Query query, String table) {
		QueryExtractor x = new QueryExtractor(table, query, getDBType());
		return write(x.getDeleteSQL(), x.getParams());
	}

	@Override
	public int delete(Object bean) {
		Class<?> clz = bean.getClass();
		Map<String, Object> keys = new LinkedHashMap<String, Object>();
		Object idKey = BeanColumns.constant(clz, "ID_KEY");
		Field id = idKey == null ? null : BeanColumns.column(clz, (String) idKey);
		if (id != null && !BeanColumns.unset(BeanColumns.get(id, bean))) {
			keys.put(id.getName(), BeanColumns.get(id, bean));
		} else if (BeanColumns.constant(clz, "UNIQUE_KEYS") != null) {
			for (String k : (String[]) BeanColumns.constant(clz, "UNIQUE_KEYS")) {
				keys.put(k, BeanColumns.get(BeanColumns.column(clz, k), bean));
			}
		} else {
			for (Field f : BeanColumns.columns(clz)) {
				if (BeanColumns.get(f, bean) != null) keys.put(f.getName(), BeanColumns.get(f, bean));
			}
		}
		Criteria c = null;
		for (Map.Entry<String, Object> k : keys.entrySet()) {
			c = (c == null ? Criteria.where(k.getKey()) : c.and(k.getKey())).is(k.getValue());
		}
		if (c == null) throw new IllegalArgumentException(clz.getSimpleName() + " has no value to find its row by");
		return delete(new Query(c), BeanColumns.tableName(clz));
	}

	@Override
	public int insert(Object beanOrList) {
		if (beanOrList instanceof Collection) {
			int n = 0;
			for (Object o : (Collection<?>) beanOrList) {
				n += insert(o);
			}
			return n;
		}
		return insert(beanOrList, BeanColumns.tableName(beanOrList.getClass()));
	}

	/**
	 * A bean gives its persisted fields; when its ID_KEY field holds no value the column is left to
	 * the database and the generated key is set back on the bean. A map gives its entries.
	 */
	@Override
	public int insert(Object row, String table) {
		List<Object> rows = row instanceof Collection ? new ArrayList<Object>((Collection<?>) row) : Collections.singletonList(row);
		int n = 0, from = 0;
		while (from < rows.size()) {
			// consecutive rows with the same columns go into one multi-row insert
			List<Map<String, Object>> group = new ArrayList<Map<String, Object>>();
			List<Object> beans = new ArrayList<Object>();
			Field id = null;
			for (; from < rows.size(); from++) {
				Object r = rows.get(from);
				Field rid = null;
				Map<String, Object> vals;
				if (r instanceof Map) {
					vals = new LinkedHashMap<String, Object>();
					for (Map.Entry<?, ?> e : ((Map<?, ?>) r).entrySet()) {
						vals.put(String.valueOf(e.getKey()), QueryExtractor.sqlValue(e.getValue()));
					}
				} else {
					vals = BeanColumns.values(r);
					Object idKey = BeanColumns.constant(r.getClass(), "ID_KEY");
					if (idKey != null && vals.containsKey(idKey) && BeanColumns.unset(vals.get(idKey))) {
						vals.remove(idKey);
						rid = BeanColumns.column(r.getClass(), (String) idKey);
					}
				}
				if (!group.isEmpty() && (!vals.keySet().equals(group.get(0).keySet()) || rid != id || group.size() >= MAX_ROWS
						|| (group.size() + 1) * vals.size() > MAX_PARAMS)) {
					break;
				}
				id = rid;
				group.add(vals);
				beans.add(r);
			}
			n += insertGroup(table, group, id == null ? null : beans, id);
		}
		return n;
	}

	private int insertGroup(String table, List<Map<String, Object>> group, final List<Object> beans, final Field id) {
		List<String> cols = new ArrayList<String>(group.get(0).keySet());
		String marks = "(" + String.join(", ", Collections.nCopies(cols.size(), "?")) + ")";
		String q = getDBType() == DBTYPE.MYSQL ? "`" : ""; // columns may be reserved words (e.g. describe)
		String sql = "insert into " + table + " (" + q + String.join(q + ", " + q, cols) + q + ") values "
				+ String.join(", ", Collections.nCopies(group.size(), marks));
		final List<Object> params = new ArrayList<Object>();
		for (Map<String, Object> vals : group) {
			for (String c : cols) {
				params.add(vals.get(c));
			}
		}
		if (beans == null) return write(sql, params);
		int n = jdbc.execute(con -> con.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS), new PreparedStatementCallback<Integer>() {
			@Override
			public Integer doInPreparedStatement(PreparedStatement ps) throws SQLException {
				new ArgumentPreparedStatementSetter(params.toArray()).setValues(ps);
				int rows = ps.executeUpdate();
				try (ResultSet keys = ps.getGeneratedKeys()) {
					for (int i = 0; i < beans.size() && keys.next(); i++) {
						try {
							id.set(beans.get(i), TypeUtils.cast(keys.getObject(1), id.getType(), ParserConfig.getGlobalInstance()));
						} catch (IllegalAccessException e) {
							throw new IllegalStateException(e);
						}
					}
				}
				return rows;
			}
		});
		cleared();
		return n;
	}

	private int write(String sql, List<Object> params) {
		int n = jdbc.update(sql, params.toArray());
		cleared();
		return n;
	}

	/** After a write beside the transaction's MyBatis session, its cached selects are stale. */
	private void cleared() {
		if (TransactionSynchronizationManager.hasResource(factory)) {
			sqlSessionTemplate.clearCache();
		}
	}
}
