package com.calnotor.omp.activity;

import com.calnotor.ocp.common.util.SpringBeanFactory;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.autoconfigure.data.mongo.MongoDataAutoConfiguration;
import org.springframework.boot.autoconfigure.data.mongo.MongoRepositoriesAutoConfiguration;
import org.springframework.boot.autoconfigure.jmx.JmxAutoConfiguration;
import org.springframework.boot.autoconfigure.mongo.MongoAutoConfiguration;
import org.springframework.boot.autoconfigure.web.ErrorMvcAutoConfiguration;
import org.springframework.boot.autoconfigure.web.WebMvcAutoConfiguration;
import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.ImportResource;
import org.springframework.context.annotation.PropertySource;
import org.springframework.transaction.annotation.EnableTransactionManagement;

/**
 * Start of the activity service (program E). The platform serves /rest, so Web MVC is left out, and
 * so is Mongo (only its query classes are used; the storage is MariaDB).
 */
@EnableTransactionManagement
@SpringBootApplication(exclude = { WebMvcAutoConfiguration.class, ErrorMvcAutoConfiguration.class,
		JmxAutoConfiguration.class, MongoAutoConfiguration.class, MongoDataAutoConfiguration.class,
		MongoRepositoriesAutoConfiguration.class })
@ComponentScan("com.calnotor")
@ImportResource(locations = { "classpath*:**/applicationContext-*.xml" })
@PropertySource(value = { "${config.path:classpath:}dataSource.properties",
		"${config.path:classpath:}portal.properties",
		"${config.path:classpath:}activity-restservice.ini",
		"${config.path:classpath:}activity.properties" }, ignoreResourceNotFound = true)
public class Application {

	// Order matters: the RocketMQ property first, then the context, then handing it to
	// SpringBeanFactory.
	public static void main(String[] args) {
		// RocketMQ clients read this when they first load, so it is set before the context starts.
		System.setProperty("rocketmq.client.log.loadconfig", "false");
		// Arguments reach Spring Boot, so --config.path=dir/ picks where the property files above
		// are read from. The value is prefixed as is, so it needs a trailing separator.
		ApplicationContext context = SpringApplication.run(Application.class, args);
		// Runs only after run has returned, so anything reaching beans through SpringBeanFactory
		// while the context starts runs before this line.
		SpringBeanFactory.setContext(context);
	}
}
