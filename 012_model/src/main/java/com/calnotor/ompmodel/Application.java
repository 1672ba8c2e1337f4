/*
 * Starts the model service as a Spring Boot application without the Web MVC and Mongo
 * auto-configurations, scanning every com.calnotor package, importing each
 * applicationContext-*.xml found on the classpath and reading three property files from
 * config.path or the classpath, where a missing file is skipped. Spring hands the context to
 * setApplicationContext while it builds the beans, before run returns, so beans that look others
 * up statically can find them. @EnableAsync turns on @Async methods in the scanned beans.
 */
package com.calnotor.ompmodel;

import com.calnotor.ocp.common.util.SpringBeanFactory;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.autoconfigure.data.mongo.MongoDataAutoConfiguration;
import org.springframework.boot.autoconfigure.mongo.MongoAutoConfiguration;
import org.springframework.boot.autoconfigure.web.WebMvcAutoConfiguration;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.ImportResource;
import org.springframework.context.annotation.PropertySource;
import org.springframework.scheduling.annotation.EnableAsync;

/**
 * 模型服务启动入口：009_model 的模型生成、维护、同步 bean（含 eventbus 排除的 PopModelServiceBase 系列）
 * 与 xxl-job 执行器（XxlJobExecutorConfig）在此运行
 */
@EnableAsync
@SpringBootApplication(exclude = { WebMvcAutoConfiguration.class, MongoAutoConfiguration.class,
		MongoDataAutoConfiguration.class })
@ComponentScan("com.calnotor")
@ImportResource(locations = { "classpath*:**/applicationContext-*.xml" })
@PropertySource(value = { "${config.path:classpath:}dataSource.properties", "${config.path:classpath:}model-restservice.ini",
		"${config.path:classpath:}model.properties" }, ignoreResourceNotFound = true)
public class Application implements ApplicationContextAware {

	/** Set while the context starts: 009's @PostConstruct methods look beans up through SpringBeanFactory. */
	@Override
	public void setApplicationContext(ApplicationContext context) {
		// The context is kept statically, so every static lookup made before this point fails;
		// Spring calls this during refresh because the start class is itself a bean.
		SpringBeanFactory.setContext(context);
	}

	public static void main(String[] args) {
		// The RocketMQ client reads this property when its classes load.
		System.setProperty("rocketmq.client.log.loadconfig", "false");
		// Comes after the property is set, since the setting has no effect once the RocketMQ
		// classes have loaded.
		SpringApplication.run(Application.class, args);
	}
}
