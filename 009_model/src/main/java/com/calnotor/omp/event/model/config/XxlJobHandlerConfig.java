/*
 * Registers three job handler beans under the names ModelSync, ModelTagRely and ModelClear, but
 * only when the XxlJobExecutor class is on the classpath; otherwise none of the three exists in
 * the context.
 */
package com.calnotor.omp.event.model.config;

import com.calnotor.omp.event.model.jobs.ClearModelJobHandle;
import com.calnotor.omp.event.model.jobs.SyncModelJobHandle;
import com.calnotor.omp.event.model.jobs.TagRelyJobHandle;
import com.xxl.job.core.executor.XxlJobExecutor;

import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
@ConditionalOnClass(XxlJobExecutor.class)
public class XxlJobHandlerConfig {
	
	/**
	 * Each method builds its handler with the no-argument constructor, and Spring keeps that one
	 * instance as a singleton.
	 */
	@Bean(name = "ModelSync")
	public SyncModelJobHandle syncModelJobHandle() {
		return new SyncModelJobHandle();
	}
	
	@Bean(name = "ModelTagRely")
	public TagRelyJobHandle tagRelyJobHandle() {
		return new TagRelyJobHandle();
	}
	
	@Bean(name = "ModelClear")
	public ClearModelJobHandle clearModelJobHandle() {
		return new ClearModelJobHandle();
	}	
}
