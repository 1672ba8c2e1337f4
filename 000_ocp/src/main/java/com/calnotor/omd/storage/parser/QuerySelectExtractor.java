package com.calnotor.omd.storage.parser;

import java.util.ArrayList;
import java.util.List;

import org.springframework.data.mongodb.core.query.Query;

import com.mongodb.DBObject;

/** The select statement of a Query: its fields (or *), criteria, sort and skip/limit. */
public class QuerySelectExtractor extends QueryExtractor {
	/**
	 * Row cap of the select; 0 or less means no cap. first() overrides whatever the query set.
	 */
	private int limit;

	public QuerySelectExtractor(String table, Query query) {
		this(table, query, DBTYPE.MYSQL);
	}

	public QuerySelectExtractor(String table, Query query, DBTYPE dbtype) {
		super(table, query, dbtype);
		this.limit = query == null ? 0 : query.getLimit();
	}

	/** Reads only the first row of the query. */
	public QuerySelectExtractor first() {
		limit = 1;
		return this;
	}

	/** The select with ? parameters (see getParams()). */
	public String getSelectSQL() {
		params.clear();
		String sql = "select " + columns() + " from " + table + where() + orderBy();
		int skip = query == null ? 0 : query.getSkip();
		// With neither skip nor a cap, no paging clause is added at all.
		if (skip <= 0 && limit <= 0) return sql;
		if (dbtype == DBTYPE.MYSQL || dbtype == DBTYPE.SQLITE) {
			// MySQL accepts offset only after a limit, so a skip without a cap uses Long.MAX_VALUE
			// as "all rows"; SQLite takes -1 for that. Example: skip 20, no cap on MySQL gives
			// "limit 9223372036854775807 offset 20".
			return sql + " limit " + (limit > 0 ? limit : dbtype == DBTYPE.MYSQL ? Long.MAX_VALUE : -1) + (skip > 0 ? " offset " + skip : "");
		}
		// SQL Server accepts offset/fetch only after an order by; "(select null)" supplies one
		// without imposing an order.
		if (dbtype == DBTYPE.SQLSERVER && orderBy().isEmpty()) sql += " order by (select null)";
		return sql + " offset " + Math.max(skip, 0) + " rows" + (limit > 0 ? " fetch next " + limit + " rows only" : "");
	}

	/** The select as plain SQL text, values written in as literals (for callers that run SQL text). */
	public String getQueryForSQL() {
		return inline(getSelectSQL());
	}

	private String columns() {
		DBObject fields = query == null ? null : query.getFieldsObject();
		List<String> cols = new ArrayList<String>();
		if (fields != null) {
			for (String f : fields.keySet()) {
				Object v = fields.get(f);
				// A field is selected only when its value is a non-zero number or true. Exclusions
				// (0 or false) are dropped, so a query that only excludes fields selects *.
				if (v instanceof Number && ((Number) v).intValue() != 0 || Boolean.TRUE.equals(v)) cols.add(f);
			}
		}
		return cols.isEmpty() ? "*" : String.join(", ", cols);
	}
}
