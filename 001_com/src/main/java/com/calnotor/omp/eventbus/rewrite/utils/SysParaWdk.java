/*
 * Declares three groups of system parameters, each an enum implementing SystemParam, for
 * publishing promotion orders to the WDK platform. Each constant stores an identifier, a lookup
 * key, a Chinese description and a default value. Each enum returns a single fixed prefix from
 * getPreParaStr, shared by all of its constants. WDK_PARA holds connection settings, price-mode
 * mappings and bill module id lists. PUBLISH_CHANNEL names the target channel. EVENT_PUBLISH names
 * the task group, the factory list and the handler for each activity step.
 */
package com.calnotor.omp.eventbus.rewrite.utils;

import com.calnotor.ocp.common.sysparam.SystemParam;

public class SysParaWdk {

	/* 对接WDK平台的参数 */
	public static enum WDK_PARA implements SystemParam{

		/**
		 * The default "N" is a single-letter flag, so test mode is off unless it is configured
		 * otherwise.
		 */
		TESTMODE("TESTMODE", "testMode", "淘鲜达接口测试模式", "N"),
		/**
		 * The three PRCMODE entries map each way of stating a promotion price (fixed price,
		 * discount rate, discount amount) to the activity type name used on the platform.
		 */
		PRCMODE_1("PRCMODE_1", "prcmode.discount_price", "指定价格对应的活动类型", "itemFixPrice"),
		PRCMODE_2("PRCMODE_2", "prcmode.discount_rate", "指定折扣率对应的活动类型", "itemDiscount"),
		PRCMODE_3("PRCMODE_3", "prcmode.discount_amt", "指定折扣金额对应的活动类型", "itemDecreaseMoney"),
		URL("URL", "url", "淘鲜达接口url", "http://gw.api.taobao.com/router/rest"),
		APPKEY("APPKEY", "appkey", "淘鲜达接口appkey", "YOUR_APP_KEY"),
		SECRET("SECRET", "secret", "淘鲜达接口secret", "YOUR_APP_SECRET"),
		SESSIONKEY("SESSIONKEY", "sessionkey", "淘鲜达接口SessionKey", "YOUR_SESSION_KEY"),
		/**
		 * Module id defaults are comma-separated strings, so a caller must split them to get the
		 * individual ids. The id 6002233 appears in both this list and ITEMPOOL_RULEMODULEID.
		 */
		ITEMDISCOUNT_BILLMODULEID("ITEMDISCOUNT_BILLMODULEID", "itemdiscount.billmoduleid", "淘鲜达降价活动-要发布的促销单模块号", "6002233,6002203"),
		FULLGIFT_BILLMODULEID("FULLGIFT_BILLMODULEID", "fullgift.billmoduleid", "淘鲜达买赠活动-要发布的促销单模块号", "6001244"),
		COUPON_BILLMODULEID("COUPON_BILLMODULEID", "coupon.billmoduleid", "淘鲜达满减券活动-要发布的促销单模块号", "6006005"),
		FULLRANGE_BILLMODULEID("FULLRANGE_BILLMODULEID", "fullrange.billmoduleid", "淘鲜达全场活动-要发布的促销单模块号", "6001240"),
		ITEMPOOL_BILLMODULEID("ITEMPOOL_BILLMODULEID", "itempool.billmoduleid", "淘鲜达商品池活动-要发布的促销单模块号", "6001231,6001230,6001232,6001241,6001242,6001243,6001240"),
		/**
		 * getStr returns the first constructor argument, and that argument need not match the
		 * constant's name. Here it is ITEMPOOL_RULE_BILLMODULEID.
		 */
		ITEMPOOL_RULEMODULEID("ITEMPOOL_RULE_BILLMODULEID", "itempool.rulemoduleid", "淘鲜达商品池活动-要发布的促销单模块号", "6002233,6001205,6001209,6002203");

		String key;
		String desc;
		String defaultVal;
		String str;

		/**
		 * The arguments arrive in the order identifier, key, description, default. That differs
		 * from the order the fields are declared in, so add new constants following the
		 * constructor's order.
		 */
		WDK_PARA(String str, String key, String desc, String defaultVal){
			this.str = str;
			this.key = key;
			this.desc = desc;
			this.defaultVal = defaultVal;
		}

		@Override
		public String getStr(){
			return str;
		}

		@Override
		public String getKey() {
			return key;
		}

		@Override
		public String getDesc() {
			return desc;
		}

		@Override
		public String getPreParaStr() {
			// This prefix extends the EVENT_PUBLISH prefix "omp.event.publish" with a ".wdk"
			// segment.
			return "omp.event.publish.wdk";
		}

		@Override
		public String getDefaultVal() {
			return defaultVal;
		}
	}

	/* 发布促销单对接第三方渠道*/
	public static enum PUBLISH_CHANNEL implements SystemParam{

		WDK("WDK", "wdk.code", "淘鲜达", "WDK");

		String key;
		String desc;
		String defaultVal;
		String str;

		PUBLISH_CHANNEL(String str, String key, String desc, String defaultVal){
			this.str = str;
			this.key = key;
			this.desc = desc;
			this.defaultVal = defaultVal;
		}

		@Override
		public String getStr(){
			return str;
		}

		@Override
		public String getKey() {
			return key;
		}

		@Override
		public String getDesc() {
			return desc;
		}

		@Override
		public String getPreParaStr() {
			// Unlike the other two enums, this prefix does not start with "omp.".
			return "event.publish";
		}

		@Override
		public String getDefaultVal() {
			return defaultVal;
		}
	}

	/* 为不同活动配置事件处理器 */
	public static enum  EVENT_PUBLISH implements SystemParam{

		EVENT_TASK_GROUP("EVENT_GROUP", "event.group", "默认任务分组", "EVENT_PUBLISH"),
		/**
		 * The default is empty, so no factories are listed unless the value is configured.
		 */
		EVENT_TASK_FACTORYS("EVENT_FACTORYS", "event.factorys", "促销活动分发初始任务创建工厂名称列表,使用逗号分隔", ""),

		/**
		 * Every handler entry below defaults to an empty string, so each step's handler name must
		 * come from configuration.
		 */
		WDK_ITEMPOOL_SPLIT("WDK_ITEMPOOL_SPLIT", "wdk.event.itempool.split", "淘鲜达商品池活动-按淘鲜达规则拆分活动", ""),
		WDK_ITEMPOOL_CREATE("WDK_ITEMPOOL_CREATE", "wdk.event.itempool.create", "淘鲜达商品池活动-创建淘鲜达活动单", ""),
		WDK_ITEMPOOL_ADDITEM("WDK_ITEMPOOL_ADDITEM", "wdk.event.itempool.additem", "淘鲜达商品池活动-添加活动商品", ""),
		WDK_ITEMPOOL_ADDGIFT("WDK_ITEMPOOL_ADDGIFT", "wdk.event.itempool.addgift", "淘鲜达商品池活动-添加活动加价换品", ""),

		WDK_ITEMDISCOUNT_SPLIT("WDK_ITEMDISCOUNT_SPLIT", "wdk.discount.split", "淘鲜达降价活动-按淘鲜达规则拆分活动", ""),
		WDK_ITEMDISCOUNT_CREATE_MASTER("WDK_ITEMDISCOUNT_CREATE_MASTER", "wdk.discount.createmaster", "淘鲜达降价活动-创建活动主体", ""),
		WDK_ITEMDISCOUNT_CREATE_ITEM("WDK_ITEMDISCOUNT_CREATE_ITEM", "wdk.discount.create", "淘鲜达降价活动-创建商品任务", ""),
		WDK_ITEMDISCOUNT_SEND_ITEM("WDK_ITEMDISCOUNT_SEND_ITEM", "wdk.discount.senditem", "淘鲜达降价活动-发布商品", ""),

		WDK_FULLGIFT_SPLIT("WDK_FULLGIFT_SPLIT", "wdk.fullGift.split", "淘鲜达买赠活动-按淘鲜达规则拆分活动", ""),
		WDK_FULLGIFT_CREATE_ITEM("WDK_FULLGIFT_CREATE_ITEM", "wdk.fullGift.create", "淘鲜达买赠活动-创建商品任务", ""),
		WDK_FULLGIFT_SEND_ITEM("WDK_FULLGIFT_SEND_ITEM", "wdk.fullGift.senditem", "淘鲜达买赠活动-发布商品", ""),

		WDK_COUPON_SPLIT("WDK_COUPON_SPLIT", "wdk.event.coupon.split", "淘鲜达满减券活动-按淘鲜达规则拆分活动", ""),
		WDK_COUPON_CREATE("WDK_COUPON_CREATE", "wdk.event.coupon.create", "淘鲜达满减券活动-创建淘鲜达活动单", ""),
		WDK_COUPON_ADDITEM("WDK_COUPON_ADDITEM", "wdk.event.coupon.additem", "淘鲜达满减券活动-添加活动商品", ""),

		WDK_FULLRANGE_SPLIT("WDK_FULLRANGE_SPLIT", "wdk.event.fullrange.split", "淘鲜达加价换购 -按淘鲜达规则拆分活动", ""),
		WDK_FULLRANGE_CREATE("WDK_FULLRANGE_CREATE", "wdk.event.fullrange.create", "淘鲜达全场活动-创建淘鲜达活动单", ""),
		WDK_FULLRANGE_ADDGIFT("WDK_FULLRANGE_ADDGIFT", "wdk.event.fullrange.addgift", "淘鲜达全场活动-添加活动换购品", ""),

		//通用
		SPLIT_HANDLE("SPLIT_HANDLE", "split", "活动分解对象", ""),
		SEND_HANDLE("SEND_HANDLE", "send", "转换并发送第三方对象", "");

		String key;
		String desc;
		String defaultVal;
		String str;

		EVENT_PUBLISH(String str, String key, String desc, String defaultVal){
			this.str = str;
			this.key = key;
			this.desc = desc;
			this.defaultVal = defaultVal;
		}

		@Override
		public String getStr(){
			return str;
		}

		@Override
		public String getKey() {
			return key;
		}

		@Override
		public String getDesc() {
			return desc;
		}

		@Override
		public String getPreParaStr() {
			return "omp.event.publish";
		}

		@Override
		public String getDefaultVal() {
			return defaultVal;
		}
	}
}
