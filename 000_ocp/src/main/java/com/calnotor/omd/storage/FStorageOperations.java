package com.calnotor.omd.storage;

import java.util.List;
import java.util.Map;

import org.springframework.data.mongodb.core.query.Query;
import org.springframework.data.mongodb.core.query.Update;

/**
 * Mongo-style storage over SQL tables: a bean class stands for its table (see BeanColumns), or the
 * table is named; Query/Update say which rows and what to change. Errors are unchecked.
 */
public interface FStorageOperations {

	<E> List<E> select(Query query, Class<E> entityClass);

	/** Rows of the table as maps whose keys ignore case. */
	List<Map<String, Object>> select(Query query, String table);

	/** The first row, or null. */
	<E> E selectOne(Query query, Class<E> entityClass);

	Map<String, Object> selectOne(Query query, String table);

	/** Rows matching the query's criteria (sort, skip and limit ignored). */
	long count(Query query, Class<?> entityClass);

	/** Inserts a bean, or each element of a collection of beans, into its class's table; returns rows inserted. */
	int insert(Object beanOrList);

	/** Inserts a bean, a map (column → value), or a collection (JSONArray, list) of them into the table. */
	int insert(Object row, String table);

	/** Updates every matching row; returns rows changed. */
	int update(Query query, Update update, Class<?> entityClass);

	int update(Query query, Update update, String table);

	/** Deletes every matching row; returns rows deleted. */
	int delete(Query query, Class<?> entityClass);

	int delete(Query query, String table);

	/** Deletes the bean's row: by ID_KEY when it holds a value, else by UNIQUE_KEYS, else by all its non-null fields. */
	int delete(Object bean);

	/** Releases what the caller took from this storage. */
	void destroy();
}
