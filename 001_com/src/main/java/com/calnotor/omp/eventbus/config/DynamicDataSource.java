/*
 * A routing data source that picks its target on each connection request from the current thread's
 * key in DatabaseContextHolder, using the map and default that DatasourceConfig supplies.
 */
package com.calnotor.omp.eventbus.config;

import javax.sql.DataSource;

import org.springframework.jdbc.datasource.lookup.AbstractRoutingDataSource;

public class DynamicDataSource extends AbstractRoutingDataSource{

	public String url = "jdbc:mysql://172.17.12.41:3306/ompconfig?useUnicode=true&amp;characterEncoding=UTF-8&amp;zeroDateTimeBehavior=convertToNull";
	
	@Override
	protected Object determineCurrentLookupKey() {
		return DatabaseContextHolder.getDatabaseType();
	}
	
	/**
	 * Returns the pool that the current thread's key resolves to.
	 */
	public DataSource getdatasource() {
		return super.determineTargetDataSource();
	}

}
