package com.calnotor.omd.storage.mybatis;

import java.util.List;
import java.util.Map;

import org.apache.ibatis.session.ExecutorType;
import org.apache.ibatis.session.SqlSession;
import org.apache.ibatis.session.SqlSessionFactory;
import org.mybatis.spring.SqlSessionUtils;

import com.calnotor.omd.storage.FMybatisTemplate;

/**
 * A MyBatis session of the storage's factory held for a run of statements. It joins the current
 * Spring transaction when there is one; close() releases it.
 */
public class SqlDbSession {
	private final SqlSessionFactory factory;
	private final SqlSession session;

	public SqlDbSession(SqlSessionFactory factory, ExecutorType executorType) {
		this.factory = factory;
		this.session = SqlSessionUtils.getSqlSession(factory, executorType, null);
	}

	/** Rows of statement namespace.statementId. */
	public List<Map<String, Object>> selectList(String namespace, String statementId, Map<String, Object> param) {
		return session.selectList(FMybatisTemplate.makeFullSqlStatement(namespace, statementId), param);
	}

	public void close() {
		SqlSessionUtils.closeSqlSession(session, factory);
	}
}
