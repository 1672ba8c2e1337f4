/*
 * Lists this module's system parameters, each with a property key, a description and a default
 * value, exposed through the SystemParam interface. getNamePrefix returns null for every constant.
 * The nested BUG_FIX enum reads one of these parameters per enterprise to decide whether a listed
 * id is switched on.
 */
package com.calnotor.omp.event.config;

import com.calnotor.ocp.common.sysparam.SystemParam;

public enum PropertiesEvent implements SystemParam  {
	
	/**
	 * 打开bug修复的开关,用于测试中的bugFix,使用逗号分隔填写bug编号,等确认没有问题
	 */
	BUG_FIX_SWITCH("calnotor.ompevent.bug_fix_switch","打开bug修复的开关,用于测试中的bugFix,使用逗号分隔填写bug编号,等确认没有问题",""),
	
	/**
	 * 定时器每次计算未返利订单的数量
	 */
	QUARTZ_CALCORDER_NUM("calnotor.ompevent.calcorder.quartznum","定时器每次计算未返利订单的数量","50"),
	
	/**
	 * 定时器每次上送未传订单的数量
	 */
	QUARTZ_SENDORDER_NUM("calnotor.ompevent.sendorder.num","定时器每次上送未传订单的数量","50"),
	
	/**
	 * 券积分核销记录查询时一页读取数据量
	 */
	GETDETAIL_PAGE_NUM("calnotor.ompevent.getdetail.pagesize","券积分核销记录查询读取数据量","99"),
	
	/**
	 * 预售查询时只取指定的billtype,默认 2017,6002301
	 */
	PRESALE_BILLTYPE("calnotor.ompevent.presalesearch.billtype","预售查询时只取指定的billtype","2017,6002301"),
	/**
	 * Ends with a bare semicolon on the next line, so new constants go after this one with a comma
	 * added.
	 */
	CALCLOG_DEBUG("calnotor.ompevent.calclog.debug","是否默认开启debug_status模式","N")
	;
	
	String name;
	
	String desc;
	
	String defaultVal;
	
	PropertiesEvent(String name,String desc,String defaultVal) {
		this.name = name;
		this.desc = desc;
		this.defaultVal = defaultVal;
	}
	
	public String getNamePrefix() {
		return null;
	}
	
	public String getName() {
		return name;
	}
	
	public String getDesc() {
		return desc;
	}

	public String getDefaultVal() {
		return defaultVal;
	}

	public enum BUG_FIX {
		BUG_9078("9078");
		
		String  bugId;

		private BUG_FIX(String bugId) {
			this.bugId = bugId;
		}

		public boolean isOpen(long entId) {
			// This is a substring check on the per-enterprise switch value. With "9078,1234"
			// BUG_9078 is open, and with "1234" it is closed.
			return BUG_FIX_SWITCH.getVal(entId).contains(bugId);
		}
	}
}
