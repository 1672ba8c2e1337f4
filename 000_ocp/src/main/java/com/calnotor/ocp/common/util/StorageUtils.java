package com.calnotor.ocp.common.util;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.springframework.data.domain.Sort;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.util.TypeUtils;
import com.calnotor.ocp.common.exception.ServiceException;
import com.calnotor.omd.storage.BeanColumns;

/** JSON ↔ bean conversion and JSON search parameters → storage Query. */
public class StorageUtils {
	/** Search parameters that are not column criteria. */
	private static final List<String> RESERVED = Arrays.asList("fields", "page_no", "page_size", "order_field",
			"order_direction");
	private static final int DEFAULT_PAGE_SIZE = 100;

	/** JSON (with nested detail lists) → bean; names match ignoring case and underscores. */
	public static <E> E parseBeanObject(JSONObject json, Class<E> clz) {
		try {
			return json == null ? null : json.toJavaObject(clz);
		} catch (JSONException e) {
			// JSON that does not fit clz becomes ServiceException 50005, naming the class and the
			// parser message.
			throw new ServiceException("50005", "{0} is not JSONObject ", clz.getSimpleName() + ": " + e.getMessage());
		}
	}

	public static <E> E parseBeanObject(String json, Class<E> clz) {
		try {
			return json == null ? null : JSON.parseObject(json, clz);
		} catch (JSONException e) {
			throw new ServiceException("50005", "{0} is not JSONObject ", clz.getSimpleName() + ": " + e.getMessage());
		}
	}

	/** A row (column → value) → bean. */
	public static <E> E toJavaObject(Map<String, Object> row, Class<E> clz) {
		return row == null ? null : TypeUtils.castToJavaBean(row, clz);
	}

	public static Query createQueryFormJson(JSONObject json, Class<?> clz) {
		return createQueryFormJson(json, clz, true);
	}

	/**
	 * Builds the query of a search request:
	 * <ul>
	 * <li>every key naming a column of clz (BeanColumns) with a non-empty value
	 * is a criterion: an operator object ($gt, $gte, $lt, $lte, $ne, $in, $nin, like) → those, a list/array
	 * value → in, a text with % → like (a regex Pattern whose text is
	 * the LIKE pattern), anything else → equals; other keys are ignored;</li>
	 * <li>"fields": comma separated columns to return ("*" or empty: all);</li>
	 * <li>"order_field": comma separated columns, each optionally followed by asc/desc, else
	 * "order_direction" (default asc);</li>
	 * <li>paging (when paged): "page_size" (default 100) and "page_no" (from 1, default 1).</li>
	 * </ul>
	 */
	public static Query createQueryFormJson(JSONObject json, Class<?> clz, boolean paged) {
		Criteria criteria = null;
		// Only keys that name columns of clz are read. Any other key in json is ignored, whatever
		// its value.
		for (Field col : BeanColumns.columns(clz)) {
			String key = col.getName();
			Object v = json.get(key);
			// A column named like a reserved parameter is never a criterion. An empty text is
			// skipped, but an empty list is not.
			if (RESERVED.contains(key) || v == null || "".equals(v)) {
				continue;
			}
			// Each column appears once: the first one starts the criteria and the rest are and-ed
			// to it.
			criteria = criteria == null ? Criteria.where(key) : criteria.and(key);
			if (v instanceof Map) {
				// an operator object: {"$gte": a, "$lt": b, "$ne": c, "$in": [...], ...}
				for (Map.Entry<?, ?> op : ((Map<?, ?>) v).entrySet()) {
					Object ov = op.getValue();
					switch (String.valueOf(op.getKey())) {
					case "$gt": criteria.gt(ov); break;
					case "$gte": criteria.gte(ov); break;
					case "$lt": criteria.lt(ov); break;
					case "$lte": criteria.lte(ov); break;
					case "$ne": criteria.ne(ov); break;
					case "$in": // a list, or a comma separated text
						// Text items are split without trimming, so "a, b" gives "a" and " b".
						criteria.in(ov instanceof Collection ? (Collection<?>) ov : Arrays.asList(String.valueOf(ov).split(","))); break;
					// Needs a list; any other value fails the cast.
					case "$nin": criteria.nin((Collection<?>) ov); break;
					case "like": criteria.regex(Pattern.compile(String.valueOf(ov), Pattern.LITERAL)); break;
					// An unknown operator key is read as equals on its value.
					default: criteria.is(ov);
					}
				}
			} else if (v instanceof Collection || v.getClass().isArray()) {
				criteria.in(v instanceof Collection ? (Collection<?>) v : Arrays.asList((Object[]) v));
			} else if (v instanceof String && ((String) v).contains("%")) {
				criteria.regex(Pattern.compile((String) v, Pattern.LITERAL));
			} else {
				criteria.is(v);
			}
		}
		Query query = criteria == null ? new Query() : new Query(criteria);

		String fields = json.getString("fields");
		if (fields != null && !fields.trim().isEmpty() && !"*".equals(fields.trim())) {
			// Blank items between commas are skipped. Names are not checked against clz.
			for (String col : fields.split(",")) {
				if (!col.trim().isEmpty()) {
					query.fields().include(col.trim());
				}
			}
		}

		String orderField = json.getString("order_field");
		if (orderField != null && !orderField.trim().isEmpty()) {
			Sort.Direction dir = "desc".equalsIgnoreCase(Utils.nvl(json.getString("order_direction"), "").trim())
					? Sort.Direction.DESC : Sort.Direction.ASC;
			List<Sort.Order> orders = new ArrayList<Sort.Order>();
			for (String item : orderField.split(",")) {
				// "name desc, id" gives name DESC, then id in order_direction. A word other than
				// asc/desc makes fromString throw.
				String[] p = item.trim().split("\\s+");
				if (!p[0].isEmpty()) {
					orders.add(new Sort.Order(p.length > 1 ? Sort.Direction.fromString(p[1]) : dir, p[0]));
				}
			}
			query.with(new Sort(orders));
		}

		if (paged) {
			// fastjson gives 0 for a missing value, so a missing, zero or negative size falls back
			// to the default.
			int size = json.getIntValue("page_size") > 0 ? json.getIntValue("page_size") : DEFAULT_PAGE_SIZE;
			int no = Math.max(1, json.getIntValue("page_no"));
			// Pages count from 1: page_no 3 with page_size 20 gives skip 40, limit 20.
			query.skip((no - 1) * size).limit(size);
		}
		return query;
	}
}
