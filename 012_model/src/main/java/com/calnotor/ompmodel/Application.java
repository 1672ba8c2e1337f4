package com.calnotor.ompmodel;

import com.calnotor.ocp.common.util.SpringBeanFactory;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.autoconfigure.data.mongo.MongoDataAutoConfiguration;
import org.springframework.boot.autoconfigure.mongo.MongoAutoConfiguration;
import org.springframework.boot.autoconfigure.web.WebMvcAutoConfiguration;
import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.ImportResource;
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
public class Application {

	public static void main(String[] args) {
		// The RocketMQ client reads this property when its classes load.
		System.setProperty("rocketmq.client.log.loadconfig", "false");
		ApplicationContext context = SpringApplication.run(Application.class, args);
		SpringBeanFactory.setContext(context);
	}
}
