package com.calnotor.ocp.taskcore.service;

import java.net.InetAddress;
import java.net.UnknownHostException;

import org.springframework.context.EnvironmentAware;
import org.springframework.core.env.Environment;
import org.springframework.stereotype.Component;

/**
 * Facts about this task node: its address and web port, and the program's settings for the task
 * layer (kept from the Spring environment when the context starts).
 */
@Component
public class TaskUtils implements EnvironmentAware {

	/**
	 * Static so that the static getters work. Spring sets it through setEnvironment; it is null
	 * before that.
	 */
	private static Environment environment;

	@Override
	public void setEnvironment(Environment env) {
		environment = env;
	}

	/** A setting of the program, or defaultVal when it is unset or no context has started. */
	static String getProperty(String key, String defaultVal) {
		// Package-private: TaskProducer reads its producer settings through it.
		return environment == null ? defaultVal : environment.getProperty(key, defaultVal);
	}

	/** The address of this host, null when it cannot be resolved. */
	public static String getHostAddress() {
		try {
			return InetAddress.getLocalHost().getHostAddress();
		} catch (UnknownHostException e) {
			return null;
		}
	}

	/** Setting server.port; when unset, Boot's 8080 if useDefault, else null. */
	public static String getServerPort(boolean useDefault) {
		// Reads only the setting itself. Boot's own default is not looked up, so "8080" is
		// assumed.
		return getProperty("server.port", useDefault ? "8080" : null);
	}
}
