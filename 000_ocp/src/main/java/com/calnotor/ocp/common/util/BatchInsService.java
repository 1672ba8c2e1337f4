package com.calnotor.ocp.common.util;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.springframework.stereotype.Service;

import com.alibaba.fastjson.util.TypeUtils;
import com.calnotor.omd.storage.BeanColumns;
import com.calnotor.omd.storage.FMybatisTemplate;
import com.calnotor.omd.storage.mybatis.HashMapCase;
import com.calnotor.omd.storage.parser.QueryExtractor.DBTYPE;

/** Inserts many rows at once, in multi-row insert statements. */
@Service
public class BatchInsService {

	/** Inserts the beans into the table of their class; returns rows inserted. */
	public <E> int batchInsert(FMybatisTemplate storage, Class<E> clz, List<E> rows) {
		// A null or empty list returns 0 without calling storage; the table name comes from the
		// bean class.
		return rows == null || rows.isEmpty() ? 0 : storage.insert(rows, BeanColumns.tableName(clz));
	}

	/**
	 * Inserts the rows into the table, batchSize rows a statement. Only the given columns are written
	 * (a row's other keys are not, and a column the row lacks is left to its default); each value is
	 * converted to the column's type ("" is null for non-text columns).
	 */
	public int batchInsert(FMybatisTemplate storage, Set<BeanField> columns, List<Map<String, Object>> rows, String table,
			int batchSize) {
		int n = 0;
		List<Map<String, Object>> batch = new ArrayList<Map<String, Object>>();
		for (Map<String, Object> row : rows) {
			// Case-ignoring map, so a column name reaches storage in one spelling whatever case
			// the row used.
			Map<String, Object> vals = new HashMapCase<String, Object>();
			for (BeanField col : columns) {
				// A key present with a null value is written as null; only an absent key is left
				// to the column default.
				if (row.containsKey(col.getColName())) {
					vals.put(col.getColName(), convert(row.get(col.getColName()), col.getColType()));
				}
			}
			batch.add(vals);
			// Flushes once batchSize rows collect: 250 rows at 100 give statements of 100, 100 and
			// 50. A batchSize of 1 or less sends each row alone.
			if (batch.size() >= batchSize) {
				n += storage.insert(batch, table);
				// The same list is refilled for the next statement.
				batch.clear();
			}
		}
		// Sends the remainder, if any.
		return batch.isEmpty() ? n : n + storage.insert(batch, table);
	}

	private static Object convert(Object v, String colType) {
		// Text columns keep the value as is, "" included; null passes through for every type.
		if ("String".equals(colType) || v == null) return v;
		if ("".equals(v)) return null;
		switch (colType) {
		case "Integer":
			return TypeUtils.castToInt(v);
		case "Long":
			return TypeUtils.castToLong(v);
		case "BigDecimal":
			return TypeUtils.castToBigDecimal(v);
		case "Date":
			return TypeUtils.castToTimestamp(v);
		default:
			// An unknown type name leaves the value unconverted.
			return v;
		}
	}

	/**
	 * The Java type a column's data_type holds: Integer, Long, BigDecimal, Date or String. The type
	 * names of the four dialects map alike (size suffixes such as "(10,2)" ignored).
	 */
	public String convertToColType(DBTYPE dbtype, String dataType) {
		// "DECIMAL(10,2)" becomes "decimal", hence BigDecimal. Locale.ROOT keeps lowercasing the
		// same under every default locale; null falls through to String.
		String t = dataType == null ? "" : dataType.toLowerCase(Locale.ROOT).replaceAll("\\(.*", "").trim();
		switch (t) {
		case "tinyint": case "smallint": case "mediumint": case "int": case "integer":
			return "Integer";
		case "bigint":
			return "Long";
		case "decimal": case "numeric": case "number": case "float": case "double": case "real": case "money":
			return "BigDecimal";
		case "date": case "datetime": case "datetime2": case "smalldatetime": case "timestamp":
			return "Date";
		default:
			return "String";
		}
	}
}
