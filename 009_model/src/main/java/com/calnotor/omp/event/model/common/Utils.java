/*
 * Provides helpers for empty bean values: a static builder of a ten-character code mode from a
 * scope item, plus instance nvl overloads that return a default in place of the given value.
 */
package com.calnotor.omp.event.model.common;

import org.springframework.util.StringUtils;

import com.calnotor.omp.event.model.entity.EvtScopeItemBean;

public class Utils {

	/**
	 * 默认条件模式：每个编码维度一位（顺序同 PopModelServiceBase.mapDimension，tag_code5 在前、goods_code 在后），
	 * 该行填了编码的维度为'1'，否则为'0'
	 */
	public static String getDefaultCodeMode(EvtScopeItemBean item) {
		String[] codes = { item.getTag_code5(), item.getTag_code4(), item.getTag_code3(), item.getTag_code2(),
				item.getTag_code1(), item.getCate_code(), item.getBrand_code(), item.getGz_code(),
				item.getCounter_code(), item.getGoods_code() };
		StringBuilder mode = new StringBuilder();
		for (String code : codes) {
			// Null and empty strings both count as unset; for example, filling only cate_code and
			// goods_code gives "0000010001".
			mode.append(StringUtils.isEmpty(code) ? '0' : '1');
		}
		return mode.toString();
	}

	/**
	 * 字符串空值判断赋值
	 */
	public String nvl(String BeanVal, String DefaultVal) {
		// DefaultVal is returned when BeanVal is null or "".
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
