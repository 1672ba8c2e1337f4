package com.calnotor.omp.event.model.common;

import org.springframework.util.StringUtils;

public class Utils {

	/**
	 * 字符串空值判断赋值
	 */
	public String nvl(String BeanVal, String DefaultVal) {
		if (StringUtils.isEmpty(BeanVal)) {
			return DefaultVal;
		} else {
			return BeanVal;
		}
	}

	/**
	 * 数值空值判断赋值
	 */
	public double nvl(double BeanVal, double DefaultVal) {
		// The double is boxed and is never null or "", so the check never passes and BeanVal is
		// always returned. The int overload below behaves the same way.
		if (StringUtils.isEmpty(BeanVal)) {
			return DefaultVal;
		} else {
			return BeanVal;
		}
	}

	/**
	 * 整型空值判断赋值
	 */
	public int nvl(int BeanVal, int DefaultVal) {
		if (StringUtils.isEmpty(BeanVal)) {
			return DefaultVal;
		} else {
			return BeanVal;
		}
	}
	
}
