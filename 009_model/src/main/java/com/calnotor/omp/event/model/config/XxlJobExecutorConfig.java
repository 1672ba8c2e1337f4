/*
 * Builds the xxl-job executor bean from xxl.job.* properties, each with a default, so with nothing
 * set it uses the local admin address, app name omp-model and port 9999.
 */
package com.calnotor.omp.event.model.config;

import com.xxl.job.core.executor.impl.XxlJobSpringExecutor;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * xxl-job 执行器：注册到调度中心并接收其触发，执行 @JobHandler 作业（模型服务用；eventbus 的扫描排除本类）
 */
@Configuration
public class XxlJobExecutorConfig {

	@Value("${xxl.job.admin.addresses:http://127.0.0.1:8080/xxl-job-admin}")
	private String adminAddresses;

	/**
	 * An empty default means no access token is sent.
	 */
	@Value("${xxl.job.accessToken:}")
	private String accessToken;

	@Value("${xxl.job.executor.appname:omp-model}")
	private String appName;

	@Value("${xxl.job.executor.ip:127.0.0.1}")
	private String ip;

	@Value("${xxl.job.executor.port:9999}")
	private int port;

	/**
	 * The default log path sits under the JVM temp directory, and logs are kept 30 days unless
	 * configured.
	 */
	@Value("${xxl.job.executor.logpath:${java.io.tmpdir}/xxl-job/jobhandler}")
	private String logPath;

	@Value("${xxl.job.executor.logretentiondays:30}")
	private int logRetentionDays;

	@Bean
	public XxlJobSpringExecutor xxlJobExecutor() {
		// Each setter copies one injected property unchanged; no value is checked here.
		XxlJobSpringExecutor executor = new XxlJobSpringExecutor();
		executor.setAdminAddresses(adminAddresses);
		executor.setAccessToken(accessToken);
		executor.setAppName(appName);
		executor.setIp(ip);
		executor.setPort(port);
		executor.setLogPath(logPath);
		executor.setLogRetentionDays(logRetentionDays);
		return executor;
	}
}
