/*
 * Declares three Spring beans under the names held in its constants: a database source, a REST
 * source and the filter service that the components fetch by nameFilterSrv. The two sources are
 * lazy, so they are created on first request. Each bean has its init method called after
 * construction.
 */
package com.calnotor.ocp.entity.filter;

import com.calnotor.ocp.entity.filter.source.EntityDBSource;
import com.calnotor.ocp.entity.filter.source.EntityRestSource;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Lazy;

@Configuration
public class EntityFilterConfig {

	public static final String nameDBSource = "ocp.filter.comm.db";
	
	public static final String nameRESTSource = "ocp.filter.comm.rest";
	
	public static final String nameFilterSrv  = "ocp.filter.virtual.srv";
	
	@Bean(name=nameDBSource,initMethod = "init")
	@Lazy
	public EntityDBSource filterDBSource() {
		return new EntityDBSource();
	}
	
	@Bean(name=nameRESTSource,initMethod = "init")
	@Lazy
	public EntityRestSource filterRestSource() {
		return new EntityRestSource();
	}
	
	/**
	 * Not marked lazy, unlike the two sources.
	 */
	@Bean(name=nameFilterSrv,initMethod = "init")
	public IEntityFilterService filerVirtualSrv() {
		return new EntityFilterService();
	}
}
