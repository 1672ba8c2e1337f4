package com.calnotor.ocp.common.util;

/** Bean lookup by name in the program's context (the one SpringBeanFactory holds). */
public class OcpApplicationContext {
	private static final OcpApplicationContext instance = new OcpApplicationContext();

	public static OcpApplicationContext getInstance() {
		return instance;
	}

	public Object getBean(String name) {
		// An unknown name throws; contains checks first.
		return SpringBeanFactory.getContext().getBean(name);
	}

	public boolean contains(String name) {
		return SpringBeanFactory.containsBean(name);
	}
}
