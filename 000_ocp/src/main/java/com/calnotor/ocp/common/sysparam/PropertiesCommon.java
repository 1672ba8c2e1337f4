/*
 * Builds one Properties from every enumerable property source of the environment and hands it to
 * each PropertiesAware bean, once per data id. Each value is taken through env.getProperty, so
 * placeholders in it are already resolved. CONFIG is the shared setting, read through SystemParam.
 */
package com.calnotor.ocp.common.sysparam;

import java.util.Properties;

import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationListener;
import org.springframework.context.event.ContextRefreshedEvent;
import org.springframework.core.env.ConfigurableEnvironment;
import org.springframework.core.env.EnumerablePropertySource;
import org.springframework.core.env.PropertySource;
import org.springframework.stereotype.Component;

import com.calnotor.ocp.common.util.SpringBeanFactory;

/**
 * Settings every program shares, and the delivery of settings to PropertiesAware beans: once the
 * context is up, each of them gets propertiesChanged(dataid, all settings) for every data id in
 * setting calnotor.properties.dataid (comma-separated; default spring.application.name).
 */
@Component
public class PropertiesCommon implements ApplicationListener<ContextRefreshedEvent> {

	/**
	 * getKey is left null, so getParaName is the name exactly as given, e.g. calnotor.saas.mode.
	 */
	public enum CONFIG implements SystemParam {
		/** Settings are read per enterprise (EnterpriseProxy bean "entconfig"). */
		SAAS_MODE("calnotor.saas.mode", "SaaS模式,按企业读取配置", "false");

		String name;

		String desc;

		String defaultVal;

		CONFIG(String name, String desc, String defaultVal) {
			this.name = name;
			this.desc = desc;
			this.defaultVal = defaultVal;
		}

		@Override
		public String getName() {
			return name;
		}

		@Override
		public String getDesc() {
			return desc;
		}

		@Override
		public String getDefaultVal() {
			return defaultVal;
		}
	}

	@Override
	public void onApplicationEvent(ContextRefreshedEvent event) {
		ApplicationContext ctx = event.getApplicationContext();
		ConfigurableEnvironment env = (ConfigurableEnvironment) ctx.getEnvironment();
		// A list such as "a, b" gives the data ids "a" and "b" once trimmed.
		String dataids = env.getProperty("calnotor.properties.dataid", env.getProperty("spring.application.name", ""));
		if (dataids.trim().isEmpty() || ctx.getBeansOfType(PropertiesAware.class).isEmpty()) {
			return;
		}
		// Sets SpringBeanFactory's context, only when it has none yet, before any bean is told its
		// settings.
		if (SpringBeanFactory.getContext() == null) {
			SpringBeanFactory.setContext(ctx);
		}
		Properties prop = new Properties();
		for (PropertySource<?> ps : env.getPropertySources()) {
			if (ps instanceof EnumerablePropertySource) {
				for (String name : ((EnumerablePropertySource<?>) ps).getPropertyNames()) {
					String value;
					try {
						value = env.getProperty(name);
					} catch (IllegalArgumentException e) {
						// A value whose placeholder cannot be resolved falls back to the source's
						// raw value as text.
						value = String.valueOf(ps.getProperty(name));
					}
					// A name found in several sources is stored once, from the first source
					// listed.
					if (value != null && !prop.containsKey(name)) {
						prop.setProperty(name, value);
					}
				}
			}
		}
		for (PropertiesAware aware : ctx.getBeansOfType(PropertiesAware.class).values()) {
			for (String dataid : dataids.split(",")) {
				try {
					aware.propertiesChanged(dataid.trim(), prop);
				} catch (Exception e) {
					// The exception leaves this listener, so beans and data ids not yet reached
					// are not told.
					throw new IllegalStateException("settings of " + dataid + " not taken: " + e.getMessage(), e);
				}
			}
		}
	}
}
