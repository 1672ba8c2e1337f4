/*
 * Groups REST forwarding targets by upstream system as four nested enums. Each constant holds a
 * lookup key, a description and a default URL, exposed through RestserviceParam. All four groups
 * are listed by BeanPropListConfig, and every constant's getNamePrefix returns null.
 */
package com.calnotor.omp.event.config;

import com.calnotor.ocp.common.sysparam.RestserviceParam;

@SuppressWarnings("rawtypes")
public class RestserviceEvent {
	/**
	 * Holds the member-center targets, such as member authentication and goods lookup by
	 * organization.
	 */
	public enum OCM implements RestserviceParam {
		@SuppressWarnings("unchecked")
		CONSUMER_AUTH("ocm.info.main.auth", "会员认证","nacos://ocm-info-webin/rest?method=calnotor.ocm.info.main.auth&ent_id={ent_id}"),
		
		/**
		 * 商品按organ1查询商品
		 */
		GOODS_SEARCHBYORG("omc.mdm.goods.searchbyorg", "按组织机构查询商品","nacos://"),
		
		/**
		 * The lone semicolon after the trailing comma ends the constant list. New constants can
		 * therefore be added above it without touching the punctuation.
		 */
		;

		
		String name;
		
		String desc;
		
		String defaultUrl;
		
		/**
		 * The constructor stores the three values as given. The fields are package-private and are
		 * never reassigned in this code.
		 */
		private OCM(String name,String desc,String defaultUrl) {
			this.name = name;
			this.desc = desc;
			this.defaultUrl = defaultUrl;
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
		
		public String getDefaultUrl() {
			return defaultUrl;
		}
	}

	/**
	 * Holds the targets that a front or offline node uses to reach the upstream event service, per
	 * their descriptions: return checks, order uploads and limit checks. Each default URL carries
	 * an {ent_id} placeholder.
	 */
	public enum OMPEVENT implements RestserviceParam {
		@SuppressWarnings("unchecked")
		CHECKRETURN("omp.salereturn.checkreturn", "前置向上游event做退货检查","nacos://omp-event-webin/rest?method=calnotor.omp.event.salereturn.checkreturn&ent_id={ent_id}"),
		
		@SuppressWarnings("unchecked")
		SAVEORDER("omp.coupongain.chkexchange", "脱机或前置向上游event上传订单","nacos://omp-event-webin/rest?method=calnotor.omp.event.coupongain.calc&ent_id={ent_id}"),
		
		@SuppressWarnings("unchecked")
		LIMITCHECK("omp.limit.check", "前置向上游event检查限量","nacos://omp-event-webin/rest?method=calnotor.omp.event.promotion.limitcheck&ent_id={ent_id}"),
		
		;

		
		String name;
		
		String desc;
		
		String defaultUrl;
		
		/**
		 * Each nested enum repeats the same three fields and accessors, so any change to that
		 * shape must be made in all four.
		 */
		private OMPEVENT(String name,String desc,String defaultUrl) {
			this.name = name;
			this.desc = desc;
			this.defaultUrl = defaultUrl;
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
		
		public String getDefaultUrl() {
			return defaultUrl;
		}
	}
	
	/**
	 * Holds the account-service targets: listing, detail, posting, reversal by transaction or by
	 * order, order check, type list and order rebate activation.
	 */
	public enum OCM_ACCNT implements RestserviceParam {
		@SuppressWarnings("unchecked")
		GET("ocm.accnt.get", "查询账户清单","nacos://ocm-accnt-webin/rest?method=calnotor.ocm.accnt.get&ent_id={ent_id}"),
		GETDETAIL("ocm.accnt.getdetail", "查询账户详情","nacos://ocm-accnt-webin/rest?method=calnotor.ocm.accnt.getdetail&ent_id={ent_id}"),
		CHANGE("ocm.accnt.change", "账户记账","nacos://ocm-accnt-webin/rest?method=calnotor.ocm.accnt.change&ent_id={ent_id}"),
		REVERSE("ocm.accnt.reverse", "按记账事务号冲正","nacos://ocm-accnt-webin/rest?method=calnotor.ocm.accnt.reverse&ent_id={ent_id}"),
		ORDERREVERSE("ocm.accnt.orderreverse", "按订单冲正","nacos://ocm-accnt-webin/rest?method=calnotor.ocm.accnt.reversebyorder&ent_id={ent_id}"),
		ORDERCHECKOP("ocm.accnt.ordercheckop", "检查订单记账","nacos://ocm-accnt-webin/rest?method=calnotor.ocm.accnt.checkorderopexists&ent_id={ent_id}"),
		GETTYPELIST("ocm.accnt.gettypelist", "查询账户类型","nacos://ocm-accnt-webin/rest?method=calnotor.ocm.accnt.gettypelist&ent_id={ent_id}"),
		ACTIVEBYORDER("ocm.accnt.activebyorder", "激活订单返利","nacos://ocm-accnt-webin/rest?method=calnotor.ocm.accnt.activebyorder&ent_id={ent_id}")
		;

		
		String name;
		
		String desc;
		
		String defaultUrl;
		
		private OCM_ACCNT(String name,String desc,String defaultUrl) {
			this.name = name;
			this.desc = desc;
			this.defaultUrl = defaultUrl;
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
		
		public String getDefaultUrl() {
			return defaultUrl;
		}
	}
	
	/**
	 * 新零售中台接口
	 *
	 */
	@SuppressWarnings("unchecked")
	public enum ORDER_ONLINE implements RestserviceParam {
		/**
		 * Unlike the other groups, these defaults use plain http with ent_id fixed at 0 rather
		 * than an {ent_id} placeholder.
		 */
		ORDER_QUERY("order.web.omp.searchDetail", "从订单中心查询订单","http://omni-order-online:8081/rest?method=order.web.omp.searchDetail&ent_id=0"),
		HISTORY_RETUREN_QUERY("order.web.omp.searchReturnDetail", "通过原单查询已退货订单","http://omni-order-online:8081/rest?method=order.web.omp.searchReturnDetail&ent_id=0"),
		;

		
		String name;
		
		String desc;
		
		String defaultUrl;
		
		private ORDER_ONLINE(String name,String desc,String defaultUrl) {
			this.name = name;
			this.desc = desc;
			this.defaultUrl = defaultUrl;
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
		
		public String getDefaultUrl() {
			return defaultUrl;
		}
	}


}
