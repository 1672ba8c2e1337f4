/*
 * Starts the Spring Boot application with scheduling and async execution switched on and Mongo
 * auto-configuration left out. Component scanning covers the shared package root but skips three
 * listed classes. After the context is running, main hands it to the static SpringBeanFactory so
 * code outside Spring can look up beans.
 */
package com.calnotor.omp.eventbus.app;

import com.calnotor.ocp.common.util.SpringBeanFactory;
import com.calnotor.omp.event.model.component.PopModelServiceBase;
import com.calnotor.omp.event.model.component.ext.PopModelServiceAccnt;
import com.calnotor.omp.event.model.config.XxlJobExecutorConfig;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.autoconfigure.data.mongo.MongoDataAutoConfiguration;
import org.springframework.boot.autoconfigure.mongo.MongoAutoConfiguration;
import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.FilterType;
import org.springframework.scheduling.annotation.EnableAsync;
import org.springframework.scheduling.annotation.EnableScheduling;

@EnableScheduling // springboot 自带定时器需打开此注解
@EnableAsync
@SpringBootApplication(exclude = { MongoAutoConfiguration.class, MongoDataAutoConfiguration.class })
@ComponentScan(value = { "com.calnotor" }, excludeFilters = @ComponentScan.Filter(type = FilterType.ASSIGNABLE_TYPE, classes = {
		PopModelServiceBase.class, PopModelServiceAccnt.class, XxlJobExecutorConfig.class}))
public class Application {

	/**
	 * 主函数，系统启动入口
	 */
	public static void main(String[] args) {

		// This is a JVM system property set before SpringApplication.run, so any bean that reads
		// it while the context is starting already sees false.
		System.setProperty("rocketmq.client.log.loadconfig", "false");
		ApplicationContext context = SpringApplication.run(Application.class, args);
		// MainBusiListeners already stores this context during refresh; this call stores it again
		// once run has returned.
		SpringBeanFactory.setContext(context);
	}
}
