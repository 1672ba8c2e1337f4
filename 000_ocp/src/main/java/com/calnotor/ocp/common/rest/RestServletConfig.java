package com.calnotor.ocp.common.rest;

import org.springframework.boot.web.servlet.ServletRegistrationBean;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * Registers the /rest dispatcher in every program (the starts exclude WebMvc auto-configuration).
 * Found by the com.calnotor scan, and listed in META-INF/spring.factories for contexts that do not scan.
 */
@Configuration
public class RestServletConfig {

	/**
	 * A bean, so Spring hands it the context through setApplicationContext; the static call()
	 * finds its services there.
	 */
	@Bean(name = "ServiceRestReflect")
	public ServiceRestReflect serviceRestReflect() {
		return new ServiceRestReflect();
	}

	@Bean
	public ServletRegistrationBean restServletRegistration(ServiceRestReflect servlet) {
		// Mapped to exactly "/rest", without a wildcard.
		return new ServletRegistrationBean(servlet, "/rest");
	}
}
