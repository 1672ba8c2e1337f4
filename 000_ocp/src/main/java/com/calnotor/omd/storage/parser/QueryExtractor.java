package com.calnotor.omd.storage.parser;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.springframework.data.mongodb.core.query.Query;
import org.springframework.data.mongodb.core.query.Update;

import com.alibaba.fastjson.JSON;
import com.mongodb.DBObject;

/**
 * Turns a Mongo-style Query (criteria, sort, fields, skip/limit) into SQL on one table. Values go
 * into getParams() as ? parameters, in the order of the ? marks.
 * <ul>
 * <li>is → =, or is null for null; ne → &lt;&gt;, or is not null; gt/gte/lt/lte; in/nin (an empty
 * list matches nothing / everything); exists(true|false) → is not null / is null; all → = each;
 * not → not (...); andOperator/orOperator/norOperator → and / or / not (or).</li>
 * <li>regex: a pattern containing % is a LIKE pattern; any other is a regular expression
 * (REGEXP).</li>
 * </ul>
 */
public class QueryExtractor {

	/** Database dialect of a storage. */
	public enum DBTYPE {
		MYSQL, ORACLE, SQLITE, SQLSERVER;

		/** The type of a JDBC database product name; MariaDB speaks MySQL. */
		public static DBTYPE of(String productName) {
			String p = productName.toLowerCase();
			if (p.contains("oracle")) return ORACLE;
			if (p.contains("sqlite")) return SQLITE;
			if (p.contains("sql server")) return SQLSERVER;
			if (p.contains("mysql") || p.contains("mariadb")) return MYSQL;
			throw new IllegalArgumentException("unsupported database " + productName);
		}
	}

	protected final String table;
	protected final Query query;
	protected final DBTYPE dbtype;
	protected final List<Object> params = new ArrayList<Object>();

	public QueryExtractor(String table, Query query, DBTYPE dbtype) {
		this.table = table;
		this.query = query;
		this.dbtype = dbtype;
	}

	/** Parameters of the last SQL built. */
	public List<Object> getParams() {
		return params;
	}

	public String getCountSQL() {
		params.clear();
		return "select count(*) from " + table + where();
	}

	public String getDeleteSQL() {
		params.clear();
		return "delete from " + table + where();
	}

	/** update ... set from the Update's $set ($unset → null, $inc → col = col + ?); null if it sets nothing. */
	public String getUpdateSQL(Update update) {
		params.clear();
		List<String> sets = new ArrayList<String>();
		DBObject u = update.getUpdateObject();
		for (String op : u.keySet()) {
			DBObject cols = (DBObject) u.get(op);
			for (String col : cols.keySet()) {
				if ("$set".equals(op)) {
					sets.add(col + " = ?");
					params.add(sqlValue(cols.get(col)));
				} else if ("$inc".equals(op)) {
					sets.add(col + " = " + col + " + ?");
					params.add(sqlValue(cols.get(col)));
				} else if ("$unset".equals(op)) {
					sets.add(col + " = null");
				} else {
					throw new IllegalArgumentException("unsupported update operator " + op);
				}
			}
		}
		return sets.isEmpty() ? null : "update " + table + " set " + String.join(", ", sets) + where();
	}

	/** " where ..." of the query's criteria, or "" when there are none. */
	protected String where() {
		String w = query == null ? "" : criteria(query.getQueryObject());
		return w.isEmpty() ? "" : " where " + w;
	}

	private String criteria(DBObject obj) {
		List<String> parts = new ArrayList<String>();
		for (String key : obj.keySet()) {
			Object v = obj.get(key);
			if ("$and".equals(key) || "$or".equals(key) || "$nor".equals(key)) {
				List<String> subs = new ArrayList<String>();
				for (Object o : (Collection<?>) v) {
					String s = criteria((DBObject) o);
					if (!s.isEmpty()) subs.add("(" + s + ")");
				}
				if (!subs.isEmpty()) {
					String j = "(" + String.join("$and".equals(key) ? " and " : " or ", subs) + ")";
					parts.add("$nor".equals(key) ? "not " + j : j);
				}
			} else if (key.startsWith("$")) {
				throw new IllegalArgumentException("unsupported query operator " + key);
			} else if (isOperators(v)) {
				parts.add(operators(key, (DBObject) v));
			} else {
				parts.add(operator(key, "$eq", v));
			}
		}
		return String.join(" and ", parts);
	}

	private static boolean isOperators(Object v) {
		if (!(v instanceof DBObject) || v instanceof Collection || ((DBObject) v).keySet().isEmpty()) return false;
		for (String k : ((DBObject) v).keySet()) {
			if (!k.startsWith("$")) return false;
		}
		return true;
	}

	private String operators(String col, DBObject ops) {
		List<String> parts = new ArrayList<String>();
		for (String op : ops.keySet()) {
			if (!"$options".equals(op)) parts.add(operator(col, op, ops.get(op)));
		}
		return String.join(" and ", parts);
	}

	private String operator(String col, String op, Object v) {
		switch (op) {
		case "$eq":
		case "$regex":
			if (v == null) return col + " is null";
			if (v instanceof Pattern || "$regex".equals(op)) {
				String p = v instanceof Pattern ? ((Pattern) v).pattern() : v.toString();
				params.add(p);
				return col + (p.contains("%") ? " like ?" : " regexp ?");
			}
			return bind(col + " = ?", v);
		case "$ne":
			return v == null ? col + " is not null" : bind(col + " <> ?", v);
		case "$gt":
			return bind(col + " > ?", v);
		case "$gte":
			return bind(col + " >= ?", v);
		case "$lt":
			return bind(col + " < ?", v);
		case "$lte":
			return bind(col + " <= ?", v);
		case "$in":
		case "$nin":
			Collection<?> list = values(v);
			if (list.isEmpty()) return "$in".equals(op) ? "1 = 0" : "1 = 1";
			for (Object o : list) params.add(sqlValue(o));
			return col + ("$in".equals(op) ? " in (" : " not in (") + String.join(", ", Collections.nCopies(list.size(), "?")) + ")";
		case "$exists":
			return col + (Boolean.TRUE.equals(v) ? " is not null" : " is null");
		case "$all":
			List<String> eqs = new ArrayList<String>();
			for (Object o : values(v)) eqs.add(bind(col + " = ?", o));
			return eqs.isEmpty() ? "1 = 1" : String.join(" and ", eqs);
		case "$not":
			return "not (" + (isOperators(v) ? operators(col, (DBObject) v) : operator(col, "$eq", v)) + ")";
		default:
			throw new IllegalArgumentException("unsupported query operator " + op + " on " + col);
		}
	}

	private String bind(String sql, Object v) {
		params.add(sqlValue(v));
		return sql;
	}

	private static Collection<?> values(Object v) {
		return v instanceof Collection ? (Collection<?>) v : Arrays.asList((Object[]) v);
	}

	/** " order by ..." of the query's sort, or "". */
	protected String orderBy() {
		DBObject sort = query == null ? null : query.getSortObject();
		if (sort == null || sort.keySet().isEmpty()) return "";
		List<String> cols = new ArrayList<String>();
		for (String col : sort.keySet()) {
			cols.add(col + (((Number) sort.get(col)).intValue() < 0 ? " desc" : " asc"));
		}
		return " order by " + String.join(", ", cols);
	}

	/** A Java value as a JDBC parameter: dates as timestamps, enums by name, maps/lists as JSON text. */
	public static Object sqlValue(Object v) {
		if (v instanceof Date && !(v instanceof java.sql.Date) && !(v instanceof Timestamp)) return new Timestamp(((Date) v).getTime());
		if (v instanceof Enum) return ((Enum<?>) v).name();
		if (v instanceof Character) return v.toString();
		if (v instanceof Map || v instanceof Collection || (v != null && v.getClass().isArray() && !(v instanceof byte[]))) return JSON.toJSONString(v);
		return v;
	}

	/** The SQL with each ? replaced by its parameter written as a literal of this dialect. */
	protected String inline(String sql) {
		StringBuilder sb = new StringBuilder();
		int p = 0;
		for (char c : sql.toCharArray()) {
			if (c == '?') sb.append(literal(params.get(p++)));
			else sb.append(c);
		}
		return sb.toString();
	}

	private String literal(Object v) {
		if (v == null) return "null";
		if (v instanceof BigDecimal) return ((BigDecimal) v).toPlainString();
		if (v instanceof Number) return v.toString();
		if (v instanceof Boolean) return (Boolean) v ? "1" : "0";
		String s = v instanceof Date ? new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format((Date) v) : v.toString();
		if (dbtype == DBTYPE.MYSQL) s = s.replace("\\", "\\\\");
		return "'" + s.replace("'", "''") + "'";
	}
}
