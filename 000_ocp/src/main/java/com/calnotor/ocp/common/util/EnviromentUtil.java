package com.calnotor.ocp.common.util;

import org.springframework.beans.factory.config.BeanFactoryPostProcessor;
import org.springframework.beans.factory.config.ConfigurableListableBeanFactory;
import org.springframework.context.EnvironmentAware;
import org.springframework.core.env.Environment;
import org.springframework.stereotype.Component;

/**
 * Static access to the program's settings (the Spring environment); Java system properties serve
 * when no context runs. Being a bean factory post-processor, it is set up before all other beans,
 * so they can read settings while they initialise.
 */
@Component
public class EnviromentUtil implements EnvironmentAware, BeanFactoryPostProcessor {
	/**
	 * Static so the static readers can reach it; Spring sets it once.
	 */
	private static Environment environment;

	@Override
	public void setEnvironment(Environment env) {
		environment = env;
	}

	/**
	 * Nothing to do; the interface only decides when the bean is created.
	 */
	@Override
	public void postProcessBeanFactory(ConfigurableListableBeanFactory beanFactory) {
	}

	/** The setting, or null when it is not set. */
	public static String getProperty(String key) {
		// Before the environment is set, or outside Spring, Java system properties answer.
		return environment != null ? environment.getProperty(key) : System.getProperty(key);
	}

	public static String getProperty(String key, String defaultValue) {
		String value = getProperty(key);
		// The default applies only when unset; an empty setting is returned as "".
		return value != null ? value : defaultValue;
	}
}
