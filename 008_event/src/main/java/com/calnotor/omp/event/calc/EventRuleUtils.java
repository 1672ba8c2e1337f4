/*
 * Provides the promotion engine's rule helpers: data-source and cache upkeep, matching of sale
 * lines against rule dimensions, and loading, filtering and ordering of promotion rules. In the
 * batch path, matchAndExceptBatchItemRule turns scope-item rows into unused rules per sale line,
 * loadEventRule_1 attaches event, policy and ladder beans, and loadEventRule_2 drops ignored,
 * overridden, cancelled, excluded and shared rules and attaches limits. The store and member scope
 * filters mark rules used or unused in chunks sized by calcConfig. Cached loaders are called
 * through getRuleUtils(), the Spring bean, rather than through this. Shared state is calcConfig
 * plus in-memory caches under CacheKeys, which the PostConstruct loaders fill and flush clears.
 */
package com.calnotor.omp.event.calc;

import com.alibaba.druid.pool.DruidDataSource;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.calnotor.ocp.common.annotation.AutoCache;
import com.calnotor.ocp.common.annotation.AutoCacheAspect;
import com.calnotor.ocp.common.annotation.CheckRepeatAnnotation;
import com.calnotor.ocp.common.cache.CacheUtils;
import com.calnotor.ocp.common.component.BasicComponent;
import com.calnotor.ocp.common.entity.AbstractEntityBean;
import com.calnotor.ocp.common.entity.ServiceResponse;
import com.calnotor.ocp.common.entity.ServiceSession;
import com.calnotor.ocp.common.rest.ServiceLogs;
import com.calnotor.ocp.common.slice.filter.SliceBase;
import com.calnotor.ocp.common.util.DataUtils;
import com.calnotor.ocp.common.util.EnviromentUtil;
import com.calnotor.ocp.common.util.MapUtils;
import com.calnotor.ocp.common.util.PrecisionUtils;
import com.calnotor.ocp.common.util.SpringBeanFactory;
import com.calnotor.ocp.common.util.StorageUtils;
import com.calnotor.ocp.common.util.Utils;
import com.calnotor.omd.storage.FMybatisTemplate;
import com.calnotor.omd.storage.FStorageOperations;
import com.calnotor.omd.storage.mybatis.HashMapCase;
import com.calnotor.omd.storage.parser.QueryExtractor;
import com.calnotor.omp.event.component.PromotionImpl;
import com.calnotor.omp.event.entity.calc.CalcConfig;
import com.calnotor.omp.event.entity.calc.CalcOutputBean;
import com.calnotor.omp.event.entity.calc.EventCalcRule;
import com.calnotor.omp.event.entity.calc.EventCalcRuleFilter;
import com.calnotor.omp.event.entity.calc.EventConsumersData;
import com.calnotor.omp.event.entity.event.EvtBaseBean;
import com.calnotor.omp.event.entity.event.EvtMainBean;
import com.calnotor.omp.event.entity.event.EvtPolicyBean;
import com.calnotor.omp.event.entity.event.EvtPolicyLadderBean;
import com.calnotor.omp.event.entity.event.EvtPolicyLimitBean;
import com.calnotor.omp.event.entity.event.EvtResultCouponBean;
import com.calnotor.omp.event.entity.event.EvtResultGiftBean;
import com.calnotor.omp.event.entity.event.EvtScopeItemBean;
import com.calnotor.omp.event.entity.event.EvtScopeTagBean;
import com.calnotor.omp.event.entity.order.OrderCopUsesAllotBean;
import com.calnotor.omp.event.entity.order.OrderMainBean;
import com.calnotor.omp.event.entity.order.OrderSellDetailBean;

import jakarta.annotation.PostConstruct;

import java.io.File;
import java.lang.reflect.Field;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.mybatis.spring.SqlSessionTemplate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.support.DefaultListableBeanFactory;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.data.domain.Sort;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.util.StringUtils;

/**
 * getStorageOperations, inherited, supplies the event storage that most loaders here use; the
 * class keeps no per-order state apart from the two configured fields.
 */
public class EventRuleUtils extends BasicComponent {

	private static final Logger logger = LoggerFactory.getLogger(EventRuleUtils.class);

	/**
	 * Read without a null check by SQL building, level matching, the scope filters and the
	 * priority helpers, so it must be set before any of them run.
	 */
	CalcConfig calcConfig; // 促销引擎配置

	/**
	 * Held only for callers; apart from its accessors nothing in this class reads it.
	 */
	String backupService; // 备份服务

	public CalcConfig getCalcConfig() {
		return calcConfig;
	}

	public void setCalcConfig(CalcConfig calcConfig) {
		this.calcConfig = calcConfig;
	}

	public String getBackupService() {
		return backupService;
	}

	public void setBackupService(String svc) {
		backupService = svc;
	}


	public String getBackupServiceSuffix() {
		return "_backup";
	}

	/**
	 * Returns the bean registered as "EventRuleUtils". Loaders annotated with AutoCache are
	 * invoked through it instead of through this, so the call passes through the Spring-managed
	 * bean.
	 */
	public static EventRuleUtils getRuleUtils() {

		return SpringBeanFactory.getBean("EventRuleUtils",EventRuleUtils.class);
	}

	/**
	 * NOPAY, TAGRELY and SLICE live in the "OBJ" in-memory cache, while RULES lives in the general
	 * cache; flush deletes entries in batches by these keys.
	 */
	interface CacheKeys {

	  	static final String NOPAY = "OMP:NPAY:".concat("MEM");

	  	static final String TAGRELY = "OMP:TAGRELY:".concat("MEM");

		static final String RULES =  "OCP:EventRuleUtils";

		static final String SLICE =  "OCP:Slice";
	}

	/**
	 * Accepted values of reload's dbkey parameter: ORDER selects the order data-source candidates,
	 * and any other value selects the event ones.
	 */
	interface DBKeys {

		static final String EVENT = "ompevent";

		static final String ORDER = "omporder";
	}

	/**
	 * Hook applied to every query parameter map just before a load. It returns the map unchanged
	 * here, so a subclass can add conditions without touching the callers.
	 */
	protected HashMapCase<String,Object> CompleteMap(HashMapCase<String, Object> map) {

		return map;
	}
	
	/**
	 * Same hook for Criteria-based queries, used by loadEventMain, loadPolicy and
	 * loadPolicyLadder.
	 */
	public Criteria CompleteMap(Criteria cri) {
		
		return cri;
	}
	
	/**
	 * Sale-line field names aligned index by index with RULE_DIMENSION. Position k of a codemode
	 * flag string compares RULE_DIMENSION[k] of the rule with SELL_DIMENSION[k] of the line, e.g.
	 * brand_code with brand and goods_code with itemcode.
	 */
	public String [] SELL_DIMENSION = new String [] {"barcode","poptag","klm","contract","supplier","category","brand","gz","counter","itemcode" };

	public String [] RULE_DIMENSION = new String [] {"tag_code5","tag_code4","tag_code3","tag_code2","tag_code1","cate_code","brand_code","gz_code","counter_code","goods_code" };

	/**
	 * Empty methods with underscore names only split the class into sections; nothing in this
	 * class calls them.
	 */
	private void P_______DataBase_______() { }


	/**
	 * Bean name of an optional separate order storage, checked on each call to getOrderDBTemplate.
	 */
	private final String StorageOperationByOrder = "StorageOperationByOrder";

	/**
	 * Casts the inherited storage to FMybatisTemplate, so a storage of another type fails here
	 * with a ClassCastException.
	 */
	public FMybatisTemplate getEventDBTemplate() {

		return (FMybatisTemplate) getStorageOperations();
	}

	public SqlSessionTemplate getEventSqlSession() {

		return getEventDBTemplate().getSqlSessionTemplate();
	}

	public FMybatisTemplate getOrderDBTemplate() {

		// When no order storage bean is defined, order queries fall back to the event template, so
		// both then use the same database.
		if (SpringBeanFactory.containsBean(StorageOperationByOrder))
			return (FMybatisTemplate) getStorageOperations(StorageOperationByOrder);

		return getEventDBTemplate();
	}
	
	public SqlSessionTemplate getOrderSqlSession() {

		return getOrderDBTemplate().getSqlSessionTemplate();
	}

	/**
	 * Clears caches named in the comma-separated "keys" parameter (nopay, tagrely, rule, slice, in
	 * any case). Example: keys="rule,slice" clears only RULES and SLICE, and unknown names are
	 * ignored. The result maps each cache key to what deleteBatch returned; on the selective path
	 * only a failing slice deletion is caught, and its message is put in that entry instead.
	 */
	@CheckRepeatAnnotation(KeyArgIndex=0)
	public ServiceResponse flush(ServiceSession session, JSONObject jsonparam) throws Exception {

		JSONObject result = new JSONObject();
		// A missing parameter defaults to "", which splits into one empty element; the check below
		// treats that case as a request to clear all four caches.
		String [] keys = DataUtils.getJsonData(jsonparam, "keys", false, "").split(",");
		if(keys != null && keys.length > 0 && !StringUtils.isEmpty(keys[0])) {
			for (String ss :keys) {
				if (ss.equalsIgnoreCase("nopay")) {
					result.put(CacheKeys.NOPAY, CacheUtils.getInMemUtils("OBJ").deleteBatch(CacheKeys.NOPAY));
				}
				if (ss.equalsIgnoreCase("tagrely")) {
					result.put(CacheKeys.TAGRELY, CacheUtils.getInMemUtils("OBJ").deleteBatch(CacheKeys.TAGRELY));
				}
				if (ss.equalsIgnoreCase("rule")) {
					result.put(CacheKeys.RULES,CacheUtils.getCacheUtils().deleteBatch(CacheKeys.RULES));
				}
				if (ss.equalsIgnoreCase("slice")) {
					try {
						result.put(CacheKeys.SLICE, CacheUtils.getInMemUtils("OBJ").deleteBatch(CacheKeys.SLICE));
					}catch(Exception ex) {
						result.put(CacheKeys.SLICE, ex.getMessage());
					}
				}
			}
		}else {
			result.put(CacheKeys.NOPAY, CacheUtils.getInMemUtils("OBJ").deleteBatch(CacheKeys.NOPAY));
			result.put(CacheKeys.TAGRELY, CacheUtils.getInMemUtils("OBJ").deleteBatch(CacheKeys.TAGRELY));
			result.put(CacheKeys.RULES,CacheUtils.getCacheUtils().deleteBatch(CacheKeys.RULES));
			result.put(CacheKeys.SLICE, CacheUtils.getInMemUtils("OBJ").deleteBatch(CacheKeys.SLICE));
		}
		return ServiceResponse.buildSuccess(result);
	}
	
	public String printSlice() {
		return SliceBase.print();
	}
	
	/**
	 * Points a SQLite data-source bean at another database file at run time. It takes the first
	 * candidate bean present in the context, clones it with a jdbc:sqlite URL for dbfile, and
	 * registers the clone under the same bean name. Non-SQLite or absent data sources give "N/A";
	 * an empty or missing file gives a success response carrying a message rather than an error.
	 */
	public ServiceResponse reload(ServiceSession session, JSONObject jsonparam) throws Exception {

		String dbkey = DataUtils.getJsonData(jsonparam, "dbkey", false, DBKeys.EVENT);
		String dbfile = DataUtils.getJsonData(jsonparam, "dbfile", false, "");

		JSONObject result = new JSONObject();

		DruidDataSource master = null;
		String curds = "";
		List<String> list_ds;
		// Candidate bean names in priority order; the loop below stops at the first one the
		// context contains, and curds keeps that name for the re-registration.
		if(DBKeys.ORDER.equalsIgnoreCase(dbkey))
			list_ds = Arrays.asList(new String[] {"datasourceOrder","sqlDSByOrder","sqlDS"});
		else
			list_ds = Arrays.asList(new String[] {"datasourceEvent","sqlDS"});
		for (String ds : list_ds) {
			if(SpringBeanFactory.getContext().containsBean(ds)) {
				curds = ds;
				master = (DruidDataSource) SpringBeanFactory.getContext().getBean(curds);
				break;
			}
		}
		if (master != null && "SQLITE".equalsIgnoreCase(master.getDbType())) {
			DruidDataSource newds = null;
			if(!StringUtils.isEmpty(dbfile)) {
				if(!new File(dbfile).exists())
					return ServiceResponse.buildSuccess("文件["+dbfile+"]不存在");	
				newds = master.cloneDruidDataSource();
				newds.setUrl("jdbc:sqlite:".concat(dbfile));
			}else {
				return ServiceResponse.buildSuccess("参数[dbfile]为空");
			}
			ServiceLogs.debuglog("switch-new-db", newds.getUrl(), 0);
			// A cloned pool can come back closed, so it is restarted here. A failed restart is
			// only printed, and the clone is still registered.
			if(newds.isClosed()) {
				try {
					newds.restart();
					ServiceLogs.debuglog("switch-restart-db", newds.getUrl(), 0);
				}catch(Exception ex) {
					ex.printStackTrace();
				}
			}
			// 切换DB
            ConfigurableApplicationContext configurableContext = (ConfigurableApplicationContext) SpringBeanFactory.getContext();
            DefaultListableBeanFactory dlbf = (DefaultListableBeanFactory) configurableContext.getBeanFactory();
            // A bean backed by a definition is removed. One held only as a singleton, such as a
            // clone registered by an earlier reload, is destroyed instead, so that
            // registerSingleton does not meet an existing name.
            if (dlbf.containsBeanDefinition(curds)) {
                dlbf.removeBeanDefinition(curds);		// 先清空
                ServiceLogs.debuglog("switch-remove-db", curds, 0);
            }else {
            	if(dlbf.containsSingleton(curds)) {
            		dlbf.destroySingleton(curds);
            		ServiceLogs.debuglog("switch-destroy-db", curds, 0);
            	}
            }
            dlbf.registerSingleton(curds, newds);
			ServiceLogs.debuglog("switch-db-success", newds.getUrl(), 0);
			result.put("bean", curds);
			result.put("oldurl", master.getUrl());
			result.put("newurl", newds.getUrl());
			// Identity hashes of the old and new pools let a caller confirm that a different
			// object now sits behind the bean name.
			result.put("oldds", System.identityHashCode(master));
			result.put("newds", System.identityHashCode(newds));
			return ServiceResponse.buildSuccess(result);
		}
		return ServiceResponse.buildSuccess("N/A");
	}

	private void P_______CommonState_______() { }

	/**
	 * Builds an SQL IN list: ids 101 and 102 become "(101,102)". Each id is appended with a
	 * trailing comma, and setLength then drops the last character. On an empty list that character
	 * is the "(", so the result is just ")".
	 */
	protected String convertEventList(List<Long> event_list) {

		StringBuffer sb = new StringBuffer();
		sb.append("(");
		for (Long key : event_list)
			sb.append(key + ",");
		sb.setLength(sb.length()-1);
		sb.append(")");

		return sb.toString();
	}

	/**
	 * Checks a rule map against a sale map dimension by dimension. The rule's flag string under
	 * dimenKey is aligned right with ruleDimen, and a '0' flag skips its dimension. Each flagged
	 * dimension needs the rule value to equal the sale value under the same position of sellDimen,
	 * unless the rule value is empty or "%". An empty or "0" flag string matches everything, and
	 * an exception while reading values counts as no match.
	 */
	protected boolean matchCommonDimension(Map<String,Object> rule,Map<String,Object> sell,String dimenKey,String ruleDimen,String sellDimen) {

		String [] selldimension = sellDimen.split(",");	// 订单排序维度
		String [] ruledimension = ruleDimen.split(",");	// 规则维度
		String codemode = MapUtils.getString(rule,dimenKey);

		// 完全不匹配
		if(StringUtils.isEmpty(codemode) ||"0".equals(codemode)) return true;

		// A flag string longer than the dimension list keeps only its rightmost characters: with
		// five dimensions, "0000101" becomes "00101".
		if(codemode.length() > ruledimension.length)
			codemode = codemode.substring(codemode.length()-ruledimension.length);	// 统一以规则的维度为准
		// pos right-aligns a shorter flag string. With five dimensions and flags "101", pos is 2,
		// so the flags cover indexes 2, 3 and 4, and index 3 is skipped because its flag is '0'.
		int pos = ruledimension.length - codemode.length();
		boolean ok = true;
		for(int i = 0 ; i < codemode.length() ; i++) {
			char flag = codemode.charAt(i);
			if(flag == '0') continue;
			String ruleKey = ruledimension[pos + i];	// 规则维度
			// sellDimen is indexed at the same position, so it needs at least as many entries as
			// ruleDimen; this lookup sits outside the try, so an index error here is thrown to the
			// caller.
			String sellKey = selldimension[pos + i];	// 订单维度
			try {
				String ruleval = MapUtils.getString(rule,ruleKey);
				String sellval = MapUtils.getString(sell,sellKey);
				if( StringUtils.isEmpty(ruleval) || "%".equals(ruleval)) { ; }
				else {
					if(!ruleval.equals(sellval)) {
						ok = false; break;
					}
				}
			}catch(Exception ex) {
				ok = false; break;
			}
		}

		return ok;
	}

	/**
	 * Matches one sale line against a scope-item row with the same right-aligned flag scheme over
	 * RULE_DIMENSION and SELL_DIMENSION, reading the line's field by reflection. A mismatch on
	 * gz_code, cate_code or counter_code is forgiven when levelCond holds the rule value at
	 * another level. For each flagged dimension the row's org_code must also equal the line's
	 * market, ignoring case, unless it is empty or "%". Any exception means no match.
	 */
	protected boolean matchItemDimension(OrderSellDetailBean sell,Map<String,Object> map,Map<String,Object> levelCond) {

		String codemode = MapUtils.getString(map,"codemode");

		// 完全不匹配
		if(StringUtils.isEmpty(codemode) ||"0".equals(codemode)) return true;

		if(codemode.length() > RULE_DIMENSION.length)
			codemode = codemode.substring(codemode.length()-RULE_DIMENSION.length);	// 统一以规则的维度为准
		int pos = RULE_DIMENSION.length - codemode.length();
		boolean ok = true;
		for(int i = 0 ; i < codemode.length() ; i++) {
			char flag = codemode.charAt(i);
			if(flag == '0') continue;
			String key = RULE_DIMENSION[pos + i];
			String fieldName = SELL_DIMENSION[pos + i];
			try {
				String ruleval = MapUtils.getString(map,key);
				// SELL_DIMENSION entries must be field names of OrderSellDetailBean; a failed
				// lookup or read lands in the catch below and counts as no match.
				Field sellfld = AbstractEntityBean.fetchDeclaredField(OrderSellDetailBean.class,fieldName);
				// 第一轮匹配
				if( StringUtils.isEmpty(ruleval) || "%".equals(ruleval)) { ; }
				else {
					if(!ruleval.equals(sellfld.get(sell))) {
						ok = false;
						// 尝试sell的其他扫描层次匹配
						if(key.equalsIgnoreCase("gz_code") ||
						   key.equalsIgnoreCase("cate_code") ||
						   key.equalsIgnoreCase("counter_code")) {
							// Takes the prefix before the underscore, so "cate_code" yields
							// "cate", and the level keys tried are cate1, cate2 and so on.
							String type = key.substring(0,key.indexOf("_")).toLowerCase();
							// With a level count of 5 the keys tried are type1 to type4; level 0
							// never takes part.
							for(int j = 1/*0也不参与*/ ; j < calcConfig.getLevelCount() ; j++) {
								if(ruleval.equals(levelCond.get(type + j))) {
									ok = true;break;
								}
							}
						}
						if(!ok) break;
					}
				}
				// 匹配 sell的门店
				Object orgcode = map.get("org_code");
				if ( StringUtils.isEmpty(orgcode) || "%".equals(orgcode)) { ; }
				else {
					if(!((String)orgcode).equalsIgnoreCase(sell.getMarket())) {
						ok = false;break;
					}
				}

				// 单品是否匹配单位
				if(key.equalsIgnoreCase("goods_code")) {
					String unit_code = (String) map.get("unit_code");
					Field unit_fld = AbstractEntityBean.fetchDeclaredField(OrderSellDetailBean.class,"unitcode");

					if (StringUtils.isEmpty(unit_code) || "%".equals(unit_code)) { ; }
					else {
						if (!unit_code.equals(unit_fld.get(sell))) {
							ok = false;break;
						}
					}
				}
			}catch(Exception ex) {
				ok = false;break;
			}
		}

		return ok;
	}


	/**
	 * 规则按优先级从高到低进行排序
	 *
	 * @param rules
	 */
	public void sortRules(List<EventCalcRule> rules) {

		sortRules(rules,null);
	}

	/**
	 * 规则按优先级从高到低进行排序
	 *
	 * @param rules
	 */
	public void sortRules(List<EventCalcRule> rules, OrderMainBean calc_order) {

		if(rules != null && rules.size() > 0) {
			Collections.sort(rules,new Comparator<EventCalcRule>() {

				@Override
				public int compare(EventCalcRule o1, EventCalcRule o2) {

					if(o2.getEvent().getEid() == o1.getEvent().getEid()) {
						if(o2.getPolicy().getPri() > o1.getPolicy().getPri())
							return 1;
						else if(o2.getPolicy().getPri() == o1.getPolicy().getPri()) {
							if(o2.getPolicy().getPid() > o1.getPolicy().getPid())
								return 1;
							else
								return -1;
						}
						else
							return -1;
					}
					if(o2.getEvent().getPri() > o1.getEvent().getPri())
						return 1;
					else
						if(o2.getEvent().getPri() == o1.getEvent().getPri()) {
							if(o2.getEvent().getElevel() < o1.getEvent().getElevel())
								return 1;
							else if(o2.getEvent().getElevel() == o1.getEvent().getElevel()) {
								if(compareEid(o1,o2,calc_order)) {
									return 1;
								}
							}
							return -1;
						}
						else 
							return -1;
				}
			});
		}
	}

	/**
	 * Returns true when o2 should precede o1. If an order is given and both event types are listed
	 * in combobest_etype, each event's discount over the order is estimated and the larger total
	 * wins. Without an order, when either type is unlisted, or when the totals are equal at
	 * precision 2, the higher event id wins.
	 */
	public boolean compareEid(EventCalcRule o1, EventCalcRule o2, OrderMainBean calc_order) {
		
		if(calc_order != null && !StringUtils.isEmpty(getCalcConfig().getCombobest_etype())) {
			String [] types = getCalcConfig().getCombobest_etype().split(",");
			if(Utils.stringArrayIncludeKey(types, o1.getEvent().getEtype(), false) && 
					Utils.stringArrayIncludeKey(types, o2.getEvent().getEtype(), false)) {
				double zke1 = 0, zke2 = 0;
				// Price mode "3" takes the item's poplsj as the event total directly. Other modes
				// sum over every sale line that carries a rule of this event, using that line
				// rule's quantity, value and mode.
				if("3".equals(o1.getItem().getPrcmode()))
					zke1 = o1.getItem().getPoplsj();
				else {
					for(OrderSellDetailBean sellitem : calc_order.getSell_details()) {
						List<EventCalcRule> itemrules = sellitem.getPop_rules();
						if(itemrules == null) continue;
						String prcmode = o1.getItem().getPrcmode();
						double sl = -1;
						double poplsj = 0;
						for(EventCalcRule rule : itemrules) {
							if(rule.getEvent().getEid() == o1.getEvent().getEid()) {
								// A condition quantity of zero or less counts as 1. Mode 2 with
								// price 100, quantity 2 and poplsj 0.8 adds 100*2*(1-0.8) = 40;
								// mode 4 with price 100, poplsj 70 and quantity 1 adds 30.
								sl = PrecisionUtils.doubleCompare(rule.getItem().getCondsl(), 0,4)<=0?1:rule.getItem().getCondsl();	
								poplsj = rule.getItem().getPoplsj();
								prcmode = rule.getItem().getPrcmode();
								break;
							}
						}
						// sl stays -1 when the line carries no rule of this event, so such lines
						// add nothing to the total.
						if(sl > 0) {
							if("1".equals(prcmode)) {//减钱
								zke1 = PrecisionUtils.doubleConvert(zke1+sellitem.getPrice()*sl);
							}else if("2".equals(prcmode) || "5".equals(prcmode)) {//折扣
								zke1 = PrecisionUtils.doubleConvert(zke1+sellitem.getPrice()*sl*(1-poplsj),2);
							}else if("4".equals(prcmode)) {
								zke1 = PrecisionUtils.doubleConvert(zke1+(sellitem.getPrice() - poplsj)*sl,2);
							}else if("6".equals(prcmode))
								zke1 = PrecisionUtils.doubleConvert(zke1+poplsj,2);
						}
					}
					// For mode 1 the summed price of the matching lines is reduced by the item's
					// poplsj. Lines priced 30 and 50, each with quantity 1, and a poplsj of 60
					// give 80-60 = 20.
					if("1".equals(o1.getItem().getPrcmode()))
						zke1 = PrecisionUtils.doubleConvert(zke1 - o1.getItem().getPoplsj());
				}
				// Same estimate for o2; keep the two blocks identical, or the comparison becomes
				// uneven between the two rules.
				if("3".equals(o2.getItem().getPrcmode())) 
					zke2 = o2.getItem().getPoplsj();
				else {
					for(OrderSellDetailBean sellitem : calc_order.getSell_details()) {
						List<EventCalcRule> itemrules = sellitem.getPop_rules();
						if(itemrules == null) continue;
						String prcmode = o2.getItem().getPrcmode();
						double sl = -1;
						double poplsj = 0;
						for(EventCalcRule rule : itemrules) {
							if(rule.getEvent().getEid() == o2.getEvent().getEid()) {
								sl = PrecisionUtils.doubleCompare(rule.getItem().getCondsl(), 0,4)<=0?1:rule.getItem().getCondsl();	
								poplsj = rule.getItem().getPoplsj();
								prcmode = rule.getItem().getPrcmode();
								break;
							}
						}
						if(sl > 0) {
							if("1".equals(prcmode)) {//减钱
								zke2 = PrecisionUtils.doubleConvert(zke2+sellitem.getPrice()*sl);
							}else if("2".equals(prcmode) || "5".equals(prcmode)) {//折扣
								zke2 = PrecisionUtils.doubleConvert(zke2+sellitem.getPrice()*sl*(1-poplsj),2);
							}else if("4".equals(prcmode)) {
								zke2 = PrecisionUtils.doubleConvert(zke2+(sellitem.getPrice() - poplsj)*sl,2);
							}else if("6".equals(prcmode))
								zke2 = PrecisionUtils.doubleConvert(zke2+poplsj,2);
						}
					}
					if("1".equals(o2.getItem().getPrcmode()))
						zke2 = PrecisionUtils.doubleConvert(zke2 - o2.getItem().getPoplsj());
				}
				logger.info("compareEid => ["+o1.getEvent().getEid()+"]活动折扣: "+zke1+" , ["+o2.getEvent().getEid()+"]活动折扣: "+zke2);
				// Totals are compared with doubleCompare at precision 2. A larger o2 total returns
				// true, a smaller one returns false, and only exact equality reaches the event-id
				// rule.
				if(PrecisionUtils.doubleCompare(zke2, zke1,2) > 0)
					return true;
				else if(PrecisionUtils.doubleCompare(zke2, zke1,2) <0)
					return false;
			}
		}
		if(o2.getEvent().getEid() > o1.getEvent().getEid()) 
			return true;
		return false;
	}

	private void P_______TagRely_______() { }

	/**
	 * Loads tag_rely values of all normal-status scope tags, reading only three fields, into a map
	 * keyed "ent_id-tag_key" (for example "7-ABC"), and stores it under TAGRELY with timeout
	 * 21600. It runs after construction and again on a cache miss. Being synchronized on this
	 * bean, concurrent refills run one at a time.
	 */
	@PostConstruct
	public synchronized void initTagRely() {

		Query query = new Query(Criteria.where("nsta").is(EvtBaseBean.Status.NORMAL));
		query.fields().include("ent_id");
		query.fields().include("tag_key");
		query.fields().include("tag_rely");

		List<EvtScopeTagBean> list_tags = getStorageOperations().select(query,EvtScopeTagBean.class);

		Map<String,String> Tagrely_Map = new HashMap<String,String>();
		if(list_tags != null && list_tags.size() > 0) {
			for (EvtScopeTagBean tag : list_tags) {
				Tagrely_Map.put(String.valueOf(tag.getEnt_id()).concat("-").concat(tag.getTag_key()), tag.getTag_rely());
			}
		}
		CacheUtils.getInMemUtils("OBJ").putData(CacheKeys.TAGRELY, Tagrely_Map, 21600);
	}

	/**
	 * Reads the tag_rely of one normal-status tag straight from storage, bypassing the shared map;
	 * returns null when no tag matches.
	 */
	@AutoCache(KeyArgIndex = 99,KeyName = "0,1",TimeOut = 18000)
	public String getTagRelyFromDB(long ent_id,String tag_key) {

		String result = null;

		Criteria criteria = Criteria.where("ent_id").is(ent_id).and("tag_key").is(tag_key).and("nsta").is(EvtBaseBean.Status.NORMAL);

		Query query = new Query(criteria);
		query.fields().include("tag_rely");

		EvtScopeTagBean tag = getStorageOperations().selectOne(query,EvtScopeTagBean.class);
		if(tag != null) result = tag.getTag_rely();

		return result;
	}

	/**
	 * Builds the same "ent_id-tag_key" key that initTagRely uses. On a cache miss it reloads once,
	 * and it returns null if the map is still absent.
	 */
	public String getTagRely(long ent_id,String tag_key) {

		String key = String.valueOf(ent_id).concat("-").concat(tag_key);

		Object object = CacheUtils.getInMemUtils("OBJ").getData(CacheKeys.TAGRELY);

		if(object == null) {
			initTagRely();
			object = CacheUtils.getInMemUtils("OBJ").getData(CacheKeys.TAGRELY);
			if(object == null) return null;
		}

		@SuppressWarnings("unchecked")
		Map<String, String> Tagrely_Map = (Map<String, String>) object;

		return  MapUtils.getString(Tagrely_Map,key);
	}

	private void P_______NoPayScopePay_______() { }

	/**
	 * 取不可分摊支付方式
	 */
	@PostConstruct
	public synchronized void initNopayMap() {

		FMybatisTemplate storage = null;

		try {
			storage = (FMybatisTemplate) getStorageOperations();

			List<Map<String, Object>> list = storage.getSqlSessionTemplate().
					selectList(FMybatisTemplate.makeFullSqlStatement("event.calc","select_GetExceptPay_Final"));
			if(list == null) {
				list = new ArrayList<Map<String,Object>>();
			}
			CacheUtils.getInMemUtils("OBJ").putData(CacheKeys.NOPAY, list, 21600);
		}catch(Exception ex) {
			ex.printStackTrace();
		}finally {
			if(storage != null) storage.destroy();
		}
	}

	/**
	 * Keeps cached rows that apply to this sale: same ent_id; corp_id equal, "%" or "0"; and
	 * sta_date and end_date enclosing saledate. The dates are compared as strings, so both sides
	 * must use the same fixed format. Last comes a dimension check driven by nopay_mode. If the
	 * cache is still empty after a reload attempt, the result is an empty list.
	 */
	public List<Map<String, Object>> getNopaysList(HashMapCase<String, Object> map) {

		List<Map<String, Object>> result = new ArrayList<Map<String, Object>>();

		List<Map<String, Object>> LIST_NOPAY = (List<Map<String, Object>>) CacheUtils.getInMemUtils("OBJ").getData(CacheKeys.NOPAY);
		if(LIST_NOPAY == null) {
			initNopayMap();
			LIST_NOPAY = (List<Map<String, Object>>) CacheUtils.getInMemUtils("OBJ").getData(CacheKeys.NOPAY);
		}

		if(LIST_NOPAY != null && LIST_NOPAY.size() > 0) {
			for(Map<String, Object>  nopay : LIST_NOPAY) {

				if(MapUtils.getLongValue(nopay,"ent_id") != MapUtils.getLongValue(map,"ent_id"))
					continue;
				if( (!MapUtils.getString(nopay,"corp_id").equals(MapUtils.getString(map,"corp_id")) &&
						!"%".equals(MapUtils.getString(nopay,"corp_id")) &&
						!"0".equals(MapUtils.getString(nopay,"corp_id"))) )
					continue;
				if(MapUtils.getString(nopay,"sta_date").compareTo(MapUtils.getString(map,"saledate")) > 0)
					continue;

				if(MapUtils.getString(nopay,"end_date").compareTo(MapUtils.getString(map,"saledate")) < 0)
					continue;

				// The five rule fields pair in order with the five sale keys; nopay_mode "00001"
				// compares only org_code with market, and "0" or an empty mode accepts every row.
				if(!getRuleUtils().matchCommonDimension(nopay,map,"nopay_mode","evt_id,policy_id,policy_group,chl_code,org_code","evt_id,policy_id,policy_group,channel,market"))
					continue;

				result.add(nopay);
			}
			return result;
		}

		return result;
	}

	/**
	 * Runs select_GetScopePay on the event session with the given map; results are cached through
	 * the annotation.
	 */
	@AutoCache(KeyArgIndex = 99, KeyName = "0")
	public List<Map<String, Object>> getScopePaysList(HashMapCase<String, Object> map) {

		return getEventSqlSession().selectList(FMybatisTemplate.makeFullSqlStatement("event.calc","select_GetScopePay"),map);
	}

	private void P_______LoadFromDB_______() { }

	/**
	 * loadOrgs and loadEventOrgs run the same statement, as do loadCons and loadEventCons; the
	 * scope filters below call only loadOrgs and loadCons.
	 */
	@AutoCache(KeyArgIndex = 99,KeyName = "1", TimeOut = 14400)
	public List<Map<String,Object>> loadOrgs(FMybatisTemplate storage, Map map) {

		return (List<Map<String,Object>>)storage.getSqlSessionTemplate().selectList(FMybatisTemplate.makeFullSqlStatement("event.calc","select_MatchEventScopeOrg_Final"),map);
	}

	@AutoCache(KeyArgIndex = 99,KeyName = "1", TimeOut = 14400)
	public List<Map<String,Object>> loadCons(FMybatisTemplate storage, Map map) {

		return (List<Map<String,Object>>) storage.getSqlSessionTemplate().selectList(FMybatisTemplate.makeFullSqlStatement("event.calc","select_MatchEventScopeCons_Final"),map);
	}

	/**
	 * Uncached; the statement id comes from the caller, so it can choose between the plain and
	 * _Final variants.
	 */
	public List<Map<String,Object>> loadItems(FMybatisTemplate storage, String matchsql, Map map) {

		return (List<Map<String,Object>>) storage.getSqlSessionTemplate().selectList(FMybatisTemplate.makeFullSqlStatement("event.calc",matchsql),map);
	}

	@AutoCache(KeyArgIndex = 99,KeyName = "1", TimeOut = 14400)
	public List<Map<String,Object>> loadEventOrgs(FMybatisTemplate storage, Map map) {

		return (List<Map<String,Object>>) storage.getSqlSessionTemplate().selectList(FMybatisTemplate.makeFullSqlStatement("event.calc","select_MatchEventScopeOrg_Final"),map);
	}

	@AutoCache(KeyArgIndex = 99,KeyName = "1", TimeOut = 14400)
	public List<Map<String,Object>> loadEventCons(FMybatisTemplate storage, Map map) {

		return (List<Map<String,Object>>) storage.getSqlSessionTemplate().selectList(FMybatisTemplate.makeFullSqlStatement("event.calc","select_MatchEventScopeCons_Final"),map);
	}

	@AutoCache(KeyArgIndex = 99,KeyName = "1", TimeOut = 14400)
	public List<Map<String,Object>> loadPolicyLimitDB(FMybatisTemplate storage, Map map) {

		return (List<Map<String,Object>>) storage.getSqlSessionTemplate().selectList(FMybatisTemplate.makeFullSqlStatement("event.calc","select_EventPolicyLimit_Final"),map);
	}

	/**
	 * Removes evt_id, evt_scd and item_seqno from the caller's map before querying, so the cached
	 * limit query is keyed only by the remaining parameters. It then keeps only POLY rows tied to
	 * this event and ITEM rows whose evt_id matches and whose cop_type equals the item seqno. If
	 * rows came back but none survived, it deletes the cache entry and queries again, for at most
	 * two passes.
	 */
	public List<Map<String,Object>> loadPolicyLimit(FMybatisTemplate storage, Map map) {

		String evt_id = MapUtils.getString(map,"evt_id");
		String evt_scd = MapUtils.getString(map,"evt_scd");
		String item_seqno = MapUtils.getString(map,"item_seqno");
		map.remove("evt_id");
		map.remove("evt_scd");
		map.remove("item_seqno");
		
		int again = 0;
		List<Map<String,Object>> result = null;
		while(again < 2) {
			result = getRuleUtils().loadPolicyLimitDB(storage, map);
			
			// have records whether the query itself returned rows. An empty query result ends the
			// loop at once, since a refresh could not help.
			boolean have = (result.size() > 0);
			for(int i = result.size() - 1 ; i >= 0 ; i--) {
				Map<String,Object> row = result.get(i);
				if(!( ("POLY".equals(MapUtils.getString(row,"limit_mode")) && 
					   (evt_id.equals(MapUtils.getString(row,"evt_id")) ||
					    "0".equals(MapUtils.getString(row, "evt_id")) && evt_scd.equals(MapUtils.getString(row, "evt_id"))) ) || 
					  (  "ITEM".equals(MapUtils.getString(row,"limit_mode")) && 
					     evt_id.equals(MapUtils.getString(row,"evt_id")) &&
					     item_seqno.equals(MapUtils.getString(row, "cop_type"))) )) {
					result.remove(i);
				}
			}
			if(!have || result.size() > 0) {
				break;
			}else {
				again++;
				// 生成key
				String key = AutoCacheAspect.getCachedKey(EventRuleUtils.class.getSimpleName(), "loadPolicyLimitDB", "OCP", "1", "", 99, new Object [] {storage,map});
				CacheUtils.getCacheUtils().deleteData(key);
				logger.info("[{}-{}] loadPolicyLimit cached invalid,refresh again",evt_id,key);
			}
		}
		return result;
	}

	/**
	 * Coupon results of one event policy, ordered by resulttype then seqno, across all ladders;
	 * the ladder filter is applied by the overloads below.
	 */
	@AutoCache(KeyArgIndex = 99,KeyName = "0,1,2",TimeOut = 14400)
	public List<EvtResultCouponBean> loadResultCoupon(long ent_id,long eid,long pid) {

		FStorageOperations storage = null;
		try {
			storage = getStorageOperations();
			Criteria criteria = Criteria.where("ent_id").is(ent_id).and("evt_id").is(eid).and("policy_id").is(pid);

			Query query = new Query(criteria).with(new Sort(Sort.Direction.ASC,"resulttype","seqno"));

			return storage.select(query,EvtResultCouponBean.class);
		}finally {
			if(storage != null) storage.destroy();
		}
	}

	/**
	 * Removes coupons of other ladders from the loaded list, walking backwards so that a removal
	 * does not shift an element that has not yet been checked.
	 */
	public List<EvtResultCouponBean> loadResultCoupon(long ent_id,long eid,long pid,long lid) {

		List<EvtResultCouponBean> result = null;
		result = getRuleUtils().loadResultCoupon(ent_id, eid, pid);
		if(result != null && result.size() > 0) {
			for(int i = result.size() - 1 ; i >=0 ; i--) {
				EvtResultCouponBean bean = result.get(i);
				if(bean.getLadder_id() != lid) {
					result.remove(i);
				}
			}
		}
		return result;
	}

	/**
	 * Tries the ladder's own lid first, then lid 0. A ladder with lid 3 and no coupons of its own
	 * gets the lid-0 coupons, and if those are also absent the empty or null result is returned.
	 */
	public List<EvtResultCouponBean> loadResultCoupon(EvtPolicyLadderBean ladrule) {

		List<EvtResultCouponBean> pays = null;
		long ladder_id = ladrule.getLid();	// 先取lid对应的coupon, 取不到时再取lid=0 的coupon
		while(true) {
			pays = loadResultCoupon(ladrule.getEnt_id(),ladrule.getEvt_id(),ladrule.getPolicy_id(),ladder_id);
			if(pays == null || pays.size() <= 0) {
				if(ladder_id > 0 ) {
					ladder_id = 0;continue;
				}else{
					break;
				}
			}else
				break;
		}
		return pays;
	}

	private void P_______FilterRule_______() { }

	/**
	 * SQL Server gets a "with(nolock)" table hint appended to the table name; other databases get
	 * the bare annotated name.
	 */
	private String getTableName(FMybatisTemplate storage,Class<?> cl) {

		String tablename = AbstractEntityBean.fetchAnnotationTableName(cl);
		if(storage.getDBType() == QueryExtractor.DBTYPE.SQLSERVER)
			tablename += " with(nolock)";
		return tablename;
	}

	/**
	 * Doubles single quotes for inline SQL, turning O'Neil into O''Neil; a null value becomes the
	 * text "null".
	 */
	private static String sqlLiteral(Object value) {

		return String.valueOf(value).replace("'", "''");
	}

	/**
	 * 初次生成商品促销规则获取SQL
	 * @param storage
	 * @param ent_id
	 * @param map
	 * @param match_dimen_str
	 * @return
	 */
	public String getItemRuleSql(FMybatisTemplate storage, long ent_id, HashMapCase<String, Object> map, String match_dimen_str) {

		String itemsql = null;

		if (calcConfig.getBindVariable() == 0) {
			StringBuffer sql = new StringBuffer();
			sql.append("select ");
			sql.append("seqno,evt_id,corp_id,evt_scd,policy_id,policy_type,policy_group,relation,itemgroup,grouprow,codemode,goods_code,");
			sql.append("counter_code,gz_code,brand_code,cate_code,tag_code1,tag_code2,tag_code3,tag_code4,tag_code5,org_code,unit_code,joinmode,sta_date,");
			sql.append("end_date,sta_time,end_time,weeklist,condmode,condsl,condje,popmax,poszsz,levelzkl,prcmode,poplsj,pophyj,poppfj,");
			sql.append("poplsjfdff,poplsjzkfd,pophyjfdff,pophyjzkfd,poppfjfdff,poppfjzkfd,popmemo,memo,cstr1,cstr2,cstr3,nnum1,nnum2,nnum3 ");
			if("Y".equalsIgnoreCase(calcConfig.getMonthdays()))
				sql.append(",cstr4,cstr5,cstr6,cstr7,cstr8,cstr9,monthdays ");
			sql.append("from ").append("m$eventscopeitem ");
			if (storage.getDBType() == QueryExtractor.DBTYPE.SQLSERVER)
				sql.append("with(nolock) ");
			sql.append("where ");

			// SQLite skips the ent_id and corp_id conditions; other databases accept rows of the
			// given corp or of corp '0'.
			if (storage.getDBType() != QueryExtractor.DBTYPE.SQLITE) {
				sql.append("ent_id = " + ent_id + " ");
				sql.append("and (corp_id = '" + sqlLiteral(MapUtils.getString(map, "corp_id")) + "' or corp_id = '0') and ");
			}
			sql.append("sta_date <= '" + sqlLiteral(MapUtils.getString(map, "saledate")) + "' ");
			sql.append("and end_date >= '" + sqlLiteral(MapUtils.getString(map, "saledate")) + "' ");

			if (calcConfig.getRuleCached() <= 0) {	// 只有在不DB整批缓存时才按时间和weeklist过滤
				// Sale time and weekday are compared as strings, so saletime must use the same
				// format as sta_time and end_time.
				sql.append(" and sta_time <= '" + sqlLiteral(MapUtils.getString(map, "saletime")) + "' ");
				sql.append(" and end_time >= '" + sqlLiteral(MapUtils.getString(map, "saletime")) + "' ");
				sql.append(" and (weeklist = '%' or weeklist is null or weeklist = '' or weeklist like '%" + sqlLiteral(MapUtils.getString(map, "saleweek")) + "%') ");
			}

			// Only rows with nsta 2021 are read; the store filter also passes this same literal as
			// out_filter.
			sql.append("and nsta = 2021 ");
			// This opens a group of alternatives that closes at the ") " appended after the
			// dimension block: rows with cstr2 '0' qualify unless sellflag is 9 or Z.
			sql.append("and ((cstr2 = '0' and '" + sqlLiteral(MapUtils.getString(map, "sellflag")) + "' NOT IN ('9','Z')) ");

			// With dimension keys, rows whose cstr2 is in the key list or equals '%' also qualify.
			// Without keys, only the cstr2 '0' rows remain possible.
			if (!StringUtils.isEmpty(match_dimen_str)) {
				sql.append("or (cstr2 in " + match_dimen_str + " ) ");
				sql.append("or (cstr2 = '%'");

				// On SQLite the '%' rows are narrowed further to those whose codes equal one of
				// the sale values. Each term starts with "or ", and substring(3) removes the first
				// one, so itemcode A1 and brand B2 give " and (goods_code = 'A1' or brand_code =
				// 'B2' )".
				if (storage.getDBType() == QueryExtractor.DBTYPE.SQLITE) {
					StringBuffer sb = new StringBuffer();
					if (!StringUtils.isEmpty(map.get("itemcode")))
						sb.append("or goods_code = '" + sqlLiteral(map.get("itemcode")) + "' ");
					if (!StringUtils.isEmpty(map.get("counter")))
						sb.append("or counter_code = '" + sqlLiteral(map.get("counter")) + "' ");
					if (!StringUtils.isEmpty(map.get("gz"))) {
						sb.append("or gz_code = '" + sqlLiteral(map.get("gz")) + "' ");
						if (!StringUtils.isEmpty(map.get("gz1")))
							sb.append("or gz_code = '" + sqlLiteral(map.get("gz1")) + "' ");
						if (!StringUtils.isEmpty(map.get("gz2")))
							sb.append("or gz_code = '" + sqlLiteral(map.get("gz2")) + "' ");
						if (!StringUtils.isEmpty(map.get("gz3")))
							sb.append("or gz_code = '" + sqlLiteral(map.get("gz3")) + "' ");
						if (!StringUtils.isEmpty(map.get("gz4")))
							sb.append("or gz_code = '" + sqlLiteral(map.get("gz4")) + "' ");
					}
					if (!StringUtils.isEmpty(map.get("brand")))
						sb.append("or brand_code = '" + sqlLiteral(map.get("brand")) + "' ");
					if (!StringUtils.isEmpty(map.get("cate"))) {
						sb.append("or cate_code = '" + sqlLiteral(map.get("cate")) + "' ");

						if (!StringUtils.isEmpty(map.get("cate1")))
							sb.append("or cate_code = '" + sqlLiteral(map.get("cate1")) + "' ");
						if (!StringUtils.isEmpty(map.get("cate2")))
							sb.append("or cate_code = '" + sqlLiteral(map.get("cate2")) + "' ");
						if (!StringUtils.isEmpty(map.get("cate3")))
							sb.append("or cate_code = '" + sqlLiteral(map.get("cate3")) + "' ");
						if (!StringUtils.isEmpty(map.get("cate4")))
							sb.append("or cate_code = '" + sqlLiteral(map.get("cate4")) + "' ");
					}
					if (!StringUtils.isEmpty(map.get("supplier")))
						sb.append("or tag_code1 = '" + sqlLiteral(map.get("supplier")) + "' ");
					if (!StringUtils.isEmpty(map.get("contract")))
						sb.append("or tag_code2 = '" + sqlLiteral(map.get("contract")) + "' ");
					if (!StringUtils.isEmpty(map.get("klm")))
						sb.append("or tag_code3 = '" + sqlLiteral(map.get("klm")) + "' ");
					if (!StringUtils.isEmpty(map.get("poptag")))
						sb.append("or tag_code4 = '" + sqlLiteral(map.get("poptag")) + "' ");
					if (!StringUtils.isEmpty(map.get("barcode")))
						sb.append("or tag_code5 = '" + sqlLiteral(map.get("barcode")) + "' ");

					if (sb.length() > 0)
						sql.append(" and (" + sb.substring(3) + ")");
				}

				sql.append(")");
			}
			sql.append(") ");

			// Only the presence of the key matters; its value is ignored.
			if (map.containsKey("nofinduserule"))  {		// 不查找用券、用积分规则
				sql.append("and policy_group not like 'COUPONUSE%' and policy_group not like 'POINTUSE%' ");
			}
			// The value is inserted as is, so the caller must supply a parenthesised, quoted list.
			if (map.containsKey("userule_list")) {		// 电子券,积分规则
				sql.append("and policy_group in " + MapUtils.getString(map, "userule_list") + " ");
			}

			itemsql = sql.toString();
		}

		return itemsql;
	}

	/**
	 * Collects dimension keys via PromotionImpl for each configured dimension, quotes them into an
	 * IN list, stores it as match_dimen and switches to the _Final statement. Inline SQL from
	 * getItemRuleSql is used when present, ordered by evt_id, policy_type, policy_id, seqno;
	 * otherwise loadItems runs the named statement.
	 */
	public List<Map<String,Object>> matchItemRuleFinal(FMybatisTemplate storage,long ent_id,HashMapCase<String,Object> map) {

		String matchsql = "select_MatchEventScopeItem";
		String match_dimen_str = null;
		if (calcConfig.getMatchDimen() != null && calcConfig.getMatchDimen().size() > 0) {
			List<String> match_dimen = new ArrayList<>();
			for (String dimen : calcConfig.getMatchDimen()) {    // 拼接组合条件扫描
				PromotionImpl.getInstance().jointItemDimension(dimen, map, match_dimen);
			}
			StringBuffer sb  = new StringBuffer();
			sb.append("(");
			for(String key : match_dimen)
				sb.append("'" + sqlLiteral(key) + "',");
			// If no keys were collected, this removes the "(" and match_dimen_str becomes ")".
			sb.setLength(sb.length()-1);		// 去除最后一个分割符
			sb.append(")");
			match_dimen_str = sb.toString();
			map.put("match_dimen", match_dimen_str);
			matchsql += "_Final";
		}
		String itemsql = getItemRuleSql(storage,ent_id, map,match_dimen_str);
		
		// 匹配相关规则
		List<Map<String,Object>> items = null;
		//查询前的预处理
		map.remove("joinmode");
		if(StringUtils.isEmpty(itemsql)) {
			items = getRuleUtils().loadItems(storage, matchsql,CompleteMap(map));
		}
		else {
			StringBuffer execsql = new StringBuffer(itemsql);
			execsql.append(" order by evt_id,policy_type,policy_id,seqno");
			items = storage.getSqlSessionTemplate().selectList("mybatis.sql.select",execsql.toString());
		}
		
		return items;
	}

	/**
	 * 查询商品提供的活动,并判断排除活动
	 *
	 * @param storage
	 * @param sellitem
	 */
	public List<EventCalcRule> matchAndExceptItemRule(FMybatisTemplate storage,long ent_id, OrderSellDetailBean sellitem,HashMapCase<String,Object> map) {
		
		List<EventCalcRule> rules = new ArrayList<EventCalcRule>();

		List<Map<String,Object>> items = getRuleUtils().matchItemRuleFinal(storage, ent_id, map);	// 匹配规则
		// 过滤商品
		PromotionImpl.getInstance().filterItemDimension(sellitem, items, map);

		if(items != null && items.size() > 0) {
			// 先收集需要排除的活动
			List<Long> exceptEvts = new ArrayList<Long> ();
			for(Map<String,Object> item : items) {
				if(MapUtils.getString(item,"joinmode").equals("N")) {
					long evt_id = MapUtils.getLongValue(item,"evt_id");
					exceptEvts.add(evt_id);
				}
			}
			for(Map<String,Object>item : items) {	
				String joinMode = MapUtils.getString(item,"joinmode");
				if(!joinMode.equals("G") &&
					 ((!joinMode.equals("Y") && !joinMode.equals("E")) ||
					  exceptEvts.contains(MapUtils.getLongValue(item,"evt_id")))) {
					continue;
				}
				EventCalcRule rule = new EventCalcRule();
				rule.setUsed(false);
				rule.setItem(storage.toJavaObject(item, EvtScopeItemBean.class));
				rules.add(rule);
			}
		}

		return rules;
	}

	/**
	 * A cons_grp of "%" matches any member, including one with no groups. Any other value matches
	 * only when the member's group list contains it exactly.
	 */
	private boolean matchConsGrp(Map<String, Object> evt, Map<String, Object> map) {

		String evt_cons_grp = MapUtils.getString(evt,"cons_grp");
		List<String> map_cons_grps = new ArrayList<String> ();
		if(map.containsKey("cons_grps")) {
			map_cons_grps = (List<String>) map.get("cons_grps");
		}

		if( "%".equals(evt_cons_grp) && (StringUtils.isEmpty(map_cons_grps) || map_cons_grps.size() <= 0 )) {
			return true;
		}
		else {
			if(!StringUtils.isEmpty(map_cons_grps)) {
				if("%".equals(evt_cons_grp)) return true;

				if(map_cons_grps.contains(evt_cons_grp)) return true;
			}
		}
		return false;
	}

	/**
	 * Non-members (empty rank or NALL) match only rows ranked %, ALL or NALL. A member matches
	 * rows with the same rank or ranked %, ALL or HALL. Example: member rank GOLD matches rows
	 * GOLD or HALL but not NALL.
	 */
	private boolean matchConsRak(Map<String, Object> evt, Map<String, Object> map) {

		String evt_cons_rak = MapUtils.getString(evt,"cons_rak");
		String map_cons_rak = MapUtils.getString(map,"cons_rak");

		if( (evt_cons_rak.equalsIgnoreCase("%") ||
			 evt_cons_rak.equalsIgnoreCase("ALL") ||
			 evt_cons_rak.equalsIgnoreCase("NALL") )&&
		    (StringUtils.isEmpty(map_cons_rak) || map_cons_rak.equalsIgnoreCase("NALL")) )
			return true;
		else {
			if(StringUtils.isEmpty(map_cons_rak) || map_cons_rak.equalsIgnoreCase("NALL"))
				return false;	// 不参与会员和排除的会员不参与,返回false
			if(evt_cons_rak.equalsIgnoreCase(map_cons_rak) ||
			   evt_cons_rak.equalsIgnoreCase("%") ||
			   evt_cons_rak.equalsIgnoreCase("ALL") ||
			   evt_cons_rak.equalsIgnoreCase("HALL"))
				return true;	// 需要此会员等级的会员(或ALL)参与
			return false;
		}
	}

	/**
	 * A row first needs the requested joinmode. cons_mode "0" accepts anyone, and "001" needs an
	 * equal cons_id or a caller cons_id of "%". With scopeMode Y, a mode of "110" passes on either
	 * a rank match or a group match. Otherwise "010" needs the group, "100" needs the rank, and
	 * "110" needs both.
	 */
	private boolean matchConsJoinMode(Map<String, Object> evt, Map<String, Object> map,String joinMode,String scopeMode) {

		String join_mode = MapUtils.getString(evt,"joinmode");

		if(!join_mode.equals(joinMode)) return false;

		String cons_mode = MapUtils.getString(evt,"cons_mode");
		String cons_rak =  MapUtils.getString(evt,"cons_rak");
		String cons_grp =  MapUtils.getString(evt,"cons_grp");
		String evt_cons_id = MapUtils.getString(evt,"cons_id");

		String map_cons_rak = MapUtils.getString(map,"cons_rak");
		String map_cons_id = MapUtils.getString(map,"cons_id");
		List<String> map_cons_grps = new ArrayList<String>();
		if(map.containsKey("cons_grps"))
			map_cons_grps = (List<String>)map.get("cons_grps");

		if(cons_mode.equals("0")) return true;	// 不限会员

		if(cons_mode.equals("001") && (evt_cons_id.equals(map_cons_id) || "%".equals(map_cons_id))) // 指定会员
			return true;

		if("Y".equalsIgnoreCase(scopeMode)) {
			if ((cons_mode.equals("100") || cons_mode.equals("110"))) {
				if (matchConsRak(evt, map))
					return true;
			}
			if ((cons_mode.equals("010") || cons_mode.equals("110"))) {
				if (matchConsGrp(evt, map))
					return true;
			}
		}else {
			if(cons_mode.equals("010")) {
				if(matchConsGrp(evt, map)) return true;
			}

			if (cons_mode.equals("100")) {
				if( matchConsRak(evt, map)) return true;
			}

			if (cons_mode.equals("110")) {	// 等级和分组都需匹配
				if(matchConsRak(evt, map) && matchConsGrp(evt, map)) return true;
			}
		}

		return false;
	}

	// 判断门店/渠道是否匹配
	private boolean matchOrgJoinMode(Map<String, Object> org,String channel,String market,String joinMode) {

		String join_mode = MapUtils.getString(org,"joinmode");	// Y-参与 N-排除
		if(!join_mode.equals(joinMode)) return false;

		boolean match = false;
		if(MapUtils.getString(org,"org_mode").equals("0")) {
			match = true;
		}else if(MapUtils.getString(org,"org_mode").equals("0001") &&
			 	(MapUtils.getString(org,"org_code").equals(market) || MapUtils.getString(org,"org_code").equals("%"))) {
			match = true;
		}else if(MapUtils.getString(org,"org_mode").equals("0010") &&
				(MapUtils.getString(org,"chl_code").equals(channel) || MapUtils.getString(org,"chl_code").equals("%"))) {
			match = true;
		}else if(MapUtils.getString(org,"org_mode").equals("0011") &&
				(MapUtils.getString(org,"chl_code").equals(channel) || MapUtils.getString(org,"chl_code").equals("%")) &&
				(MapUtils.getString(org,"org_code").equals(market) || MapUtils.getString(org,"org_code").equals("%")))
			match = true;
		return match;
	}

	/**
	 * Tests the member date condition in bd_match_mode. Dates arrive as yyyy-MM-dd strings, and a
	 * parse failure throws ParseException, which the caller treats as no match. An empty mode or
	 * an unknown mode matches.
	 */
	private boolean matchConsBDMode(Map<String,Object> con,Date orderdate, String saledate, String cons_birthday, String cons_xfdate, String cons_regdate) throws ParseException {

		SimpleDateFormat datefmt = new SimpleDateFormat("yyyy-MM-dd");

		boolean match = false;
		
		int m = 0;
		// Single-pass loop in which break means matched: break leaves m at 0, while running off
		// the end of the body raises m to 1 and the method returns false.
		for(m = 0 ; m < 1 ; m++) {
			String bd_match_mode = (String)con.get("bd_match_mode");
			if(StringUtils.isEmpty(bd_match_mode)) break;	// 不限制,全部匹配
			// Mode 0: a birthday formatted to 05-12 matches a saledate ending in "05-12"; a member
			// with no birthday never matches.
			if("0".equals(bd_match_mode)) {	// 生日当天
				if(!StringUtils.isEmpty(cons_birthday)) {
					SimpleDateFormat fmt = new SimpleDateFormat("MM-dd");
					String birthday = fmt.format(datefmt.parse(cons_birthday));
					if(saledate.endsWith(birthday)) {
						break;
					}
				}
			}else if("1".equals(bd_match_mode)) {	// 生日在区间

				String bd_stadate = (String)con.get("bd_stadate");
				String bd_enddate = (String)con.get("bd_enddate");

				if(!StringUtils.isEmpty(cons_birthday) && !StringUtils.isEmpty(bd_stadate) && !StringUtils.isEmpty(bd_enddate)) {
					// Mode 1 compares MMdd strings: a range 0501 to 0531 takes birthday 0512. A
					// start later than the end never matches.
					SimpleDateFormat fmt = new SimpleDateFormat("MMdd");
					String birthday = fmt.format(datefmt.parse(cons_birthday));
					if(birthday.compareTo(bd_stadate) >= 0 && birthday.compareTo(bd_enddate) <= 0) {
						break;
					}
				}
			}else if("M".equals(bd_match_mode)) { // 生日当月
				if(!StringUtils.isEmpty(cons_birthday)) {
					// Mode M: the birthday month must equal the sale month.
					SimpleDateFormat fmt = new SimpleDateFormat("MM");
					String birthday = fmt.format(datefmt.parse(cons_birthday));
					String salemonth = fmt.format(datefmt.parse(saledate));	// 销售日期
					if(salemonth.equals(birthday))
						break;
				}
			}else if("W".equals(bd_match_mode)) { // 生日当周
				if(!StringUtils.isEmpty(cons_birthday)) {
					SimpleDateFormat fmt = new SimpleDateFormat("MM-dd");
					// Places this year's birthday by joining saledate's first five characters
					// ("yyyy-") with the birthday's MM-dd.
					String birthday = saledate.substring(0,5) + fmt.format(datefmt.parse(cons_birthday));	// 本年生日当天

		            Calendar cal = Calendar.getInstance();
		            cal.setTime(datefmt.parse(birthday));
		            cal.setFirstDayOfWeek(Calendar.MONDAY);
		            int dayWeek = cal.get(Calendar.DAY_OF_WEEK);
		            // Sunday counts as day 8, so moving back by first-day-of-week minus dayWeek
		            // always lands on the Monday on or before the birthday; a Wednesday birthday
		            // moves back two days.
		            if (dayWeek == 1) dayWeek = 7+1;			// 星期日作为本周最后一天
		            cal.add(Calendar.DATE, cal.getFirstDayOfWeek() - dayWeek);		// 本周第一天
		            String weekBegin = datefmt.format(cal.getTime());

		            // Adds 4 plus Monday's constant 2, that is six days, to reach Sunday; the sale
		            // matches when it falls between that Monday and Sunday.
		            cal.add(Calendar.DATE, 4 + cal.getFirstDayOfWeek());			// 本周最后一天
		            String weekEnd = datefmt.format(cal.getTime());

		            if (saledate.compareTo(weekBegin) >= 0 && saledate.compareTo(weekEnd) <= 0)
		                break;
				}
			}else if("2".equals(bd_match_mode)) {	// 近期消费

				if(StringUtils.isEmpty(cons_xfdate))
					break;
				// Mode 2: no last-purchase date matches. Otherwise the purchase must lie before
				// the order time minus bd_days, which defaults to 1. With bd_days 7, a purchase
				// ten days earlier matches and one three days earlier does not.
				int bd_days =  StringUtils.isEmpty(con.get("bd_days")) ? 1 :  Integer.parseInt(con.get("bd_days").toString());	// 默认一天内

		        Calendar c1 = Calendar.getInstance();
		        c1.setTime(orderdate);
		        c1.add(Calendar.DATE, 0 - bd_days);

		        Date lastdate = c1.getTime();
		        Date xfdate = datefmt.parse(cons_xfdate);
		        if( xfdate.before(lastdate))
		        	break;
			}else if("3".equals(bd_match_mode)) {	// 是否本周消费
				if(StringUtils.isEmpty(cons_xfdate))
					break;
				// Mode 3 matches when there is no purchase date or when the purchase falls in
				// another week of year or another year than the order; weeks start on Monday.
				Calendar c1 = Calendar.getInstance();
				c1.setFirstDayOfWeek(Calendar.MONDAY);
				c1.setTime(orderdate);
				int week = c1.get(Calendar.WEEK_OF_YEAR);
				int year = c1.get(Calendar.YEAR);
		        c1.setTime(datefmt.parse(cons_xfdate));
		        if(c1.get(Calendar.WEEK_OF_YEAR) != week || c1.get(Calendar.YEAR) != year)
		        	break;
			}else if("4".equals(bd_match_mode)) {	// 是否本月消费
				if(StringUtils.isEmpty(cons_xfdate))
					break;
		        // Modes 4, 5 and 6 follow the same pattern with month, quarter (month/3, so months
		        // 0 to 2 form quarter 0) and year.
		        Calendar c1 = Calendar.getInstance();
		        c1.setTime(orderdate);
		        int month = c1.get(Calendar.MONTH);
				int year = c1.get(Calendar.YEAR);
		        c1.setTime(datefmt.parse(cons_xfdate));
		        if(c1.get(Calendar.MONTH) != month || c1.get(Calendar.YEAR) != year)
		        	break;
			}else if("5".equals(bd_match_mode)) {	// 是否本季消费
				if(StringUtils.isEmpty(cons_xfdate))
					break;
		        Calendar c1 = Calendar.getInstance();
		        c1.setTime(orderdate);
		        int quarter = c1.get(Calendar.MONTH) / 3;
				int year = c1.get(Calendar.YEAR);
		        c1.setTime(datefmt.parse(cons_xfdate));
		        if(c1.get(Calendar.MONTH) / 3 != quarter || c1.get(Calendar.YEAR) != year)
		        	break;
			}else if("6".equals(bd_match_mode)) {	// 是否本年消费
				if(StringUtils.isEmpty(cons_xfdate))
					break;
		        Calendar c1 = Calendar.getInstance();
		        c1.setTime(orderdate);
				int year = c1.get(Calendar.YEAR);
		        c1.setTime(datefmt.parse(cons_xfdate));
		        if(c1.get(Calendar.YEAR) != year)
		        	break;
			}else if("7".equals(bd_match_mode)) { // 消费日期区间(MMdd或年月日)

				String bd_stadate = (String)con.get("bd_stadate");
				String bd_enddate = (String)con.get("bd_enddate");

				if(!StringUtils.isEmpty(cons_xfdate) && !StringUtils.isEmpty(bd_stadate) && !StringUtils.isEmpty(bd_enddate)) {
					SimpleDateFormat fmt = null;
					// Mode 7: a start of four characters or fewer is compared as MMdd, otherwise
					// as yyyyMMdd. The match happens when the last purchase lies outside the
					// range, or when there is no purchase date; a purchase with an incomplete
					// range does not match.
					if(bd_stadate.length() <= 4)
						fmt = new SimpleDateFormat("MMdd");
					else
						fmt = new SimpleDateFormat("yyyyMMdd");
					String xfdate = fmt.format(datefmt.parse(cons_xfdate));
					if(xfdate.compareTo(bd_stadate) < 0 || xfdate.compareTo(bd_enddate) > 0) {
						break;
					}
				}else {
					if (StringUtils.isEmpty(cons_xfdate)) {
						break;
					}
				}
			}else if("9".equals(bd_match_mode)) { // 近期内未有消费
				// Mode 9 matches only members with no purchase date; mode 8 also needs
				// registration on the sale date; mode R needs only the registration date.
				if(StringUtils.isEmpty(cons_xfdate)) {
					break;
				}
			}else if("8".equals(bd_match_mode)) { // 入会首单
				if(!StringUtils.isEmpty(cons_regdate) && cons_regdate.equals(saledate) && StringUtils.isEmpty(cons_xfdate)) {
					break;
				}
			}else if("R".equals(bd_match_mode)) { // 入会当天
				if(!StringUtils.isEmpty(cons_regdate) && cons_regdate.equals(saledate)) {
					break;
				}
			}else {
				break;
			}
		}
		if(m < 1) {
			match = true;
		}
		return match;
	}

	/**
	 * 查询门店匹配有效活动
	 *
	 * @param ent_id
	 * @param rules
	 * @param calc_order
	 * @return
	 * @throws Exception
	 */
	public List<EventCalcRule> filterScopeOrgFromDB(FMybatisTemplate storage, long ent_id,List<EventCalcRule> rules, OrderMainBean calc_order, OrderSellDetailBean sellitem) throws Exception {

		List<EventCalcRuleFilter> filters = new ArrayList<EventCalcRuleFilter>();
		for(EventCalcRule  rule : rules) {
			filters.add(new EventCalcRuleFilter(rule.getItem().getEvt_id()));
		}
		filters = filterScopeOrgFromDBFilter(storage,ent_id, filters, calc_order,sellitem);
		filters.stream().forEach( filter-> {	
			rules.stream().filter(rule->filter.getEvent_id() == rule.getItem().getEvt_id()).forEach(rule-> {
	        	rule.setUsed(filter.isUsed());
	        }); 
		});  
		return rules;
	}

	/**
	 * Processes the filters in chunks of ruleFilter event ids, querying store scope rows for each
	 * chunk through loadOrgs. The market comes from the sale line when one is given, else from the
	 * order. The second pass re-checks used rules against the normal-status participation (Y) and
	 * exclusion (N) rows with matchOrgJoinMode.
	 */
	public List<EventCalcRuleFilter> filterScopeOrgFromDBFilter(FMybatisTemplate storage,long ent_id,List<EventCalcRuleFilter> rules, OrderMainBean calc_order,OrderSellDetailBean sellitem) throws Exception {

		String channel = calc_order.getChannel();
		String market = (sellitem != null)?sellitem.getMarket() : calc_order.getMarket();

		List<Map<String,Object>> evts;

		List<Long> event_list = new ArrayList<Long>();

		// 第一次先按组进行分割处理
		HashMapCase<String,Object> map = new HashMapCase<String,Object>();

		int i = 0;
		while(i < rules.size()) {

			event_list.clear();

			int n = 0;
			// After this loop, i is the end of the chunk and n its size, so indexes i-n to i-1
			// cover it. With ruleFilter 50 and 120 filters, the chunks hold 50, 50 and 20.
			for(n = 0 ; n < calcConfig.getRuleFilter() && i < rules.size() ; n++,i++) {
				event_list.add(rules.get(i).getEvent_id());
			}

			String eventinlist = convertEventList(event_list);

			/* 查询活动所属的门店 */
			map.clear();
			map.put("ent_id", ent_id);
			map.put("event_list", eventinlist);
			if(storage.getDBType() == QueryExtractor.DBTYPE.SQLSERVER)
				map.put("lock_mode", "nolock");
			map.put("out_filter", "2021");
			// When forced, the query is narrowed to the current market and every rule in the chunk
			// is marked used before the row checks.
			if(getCalcConfig().isForceorgscopemode())
				map.put("org_code", market);
			//查询前的预处理
			evts = getRuleUtils().loadOrgs(storage,CompleteMap(map));
			event_list.clear();
			if(evts != null && evts.size() > 0) {
				 for(Map<String,Object> m : evts)
					 event_list.add(MapUtils.getLongValue(m, "evt_id"));
			}

			if(getCalcConfig().isForceorgscopemode()) {
				for (int j = i - n; j < i; j++)
					rules.get(j).setUsed(true);
			}else {
				// Otherwise a rule is used only if its event id appears among the returned rows.
				for (int j = i - n; j < i; j++) {
					rules.get(j).setUsed(false);	// 默认未用
					for (Long l : event_list) {
						if (rules.get(j).getEvent_id() == l) {
							rules.get(j).setUsed(true);	// 只有在门店匹配的范围之内才使用
							break;
						}
					}
				}
			}

			// 再执行一次门店是否在之内
			if(event_list.size() <= 0) continue;	// 如果过滤到一个也没有,就不处理
			for(int j = i - n; j < i ; j++) {
				if(rules.get(j).isUsed()) {
					boolean match = false;
					for (Map<String, Object> org : evts) {
						if(MapUtils.getLongValue(org,"evt_id") != rules.get(j).getEvent_id() ||(
							MapUtils.getLongValue(org, "nsta") != EvtBaseBean.Status.NORMAL)) continue;

						// 参与
						match = matchOrgJoinMode(org,channel,market,"Y");
						if(match)
							break;
					}
					if(match) {
						for (Map<String, Object> org : evts) {

							if(MapUtils.getLongValue(org,"evt_id") != rules.get(j).getEvent_id() ||(
								MapUtils.getLongValue(org, "nsta") != EvtBaseBean.Status.NORMAL)) continue;

							// 排除
							match = !matchOrgJoinMode(org,channel,market,"N");
							if(!match)
								break;
						}
						if(match) {
							rules.get(j).setUsed(false);	// 此活动不能参与
						}
					}
				}
			}
		}
		return rules;
	}

	/**
	 * Same copy-back as the store filter; it also hands each rule the member scope row that its
	 * event matched.
	 */
	public List<EventCalcRule> filterScopeConsFromDB(FMybatisTemplate storage, long ent_id, List<EventCalcRule> rules, OrderMainBean calc_order) throws Exception {

		List<EventCalcRuleFilter> filters = new ArrayList<EventCalcRuleFilter>();

		for(EventCalcRule rule : rules) {
			filters.add(new EventCalcRuleFilter(rule.getItem().getEvt_id()));
		}
		
		filters = filterScopeConsFromDBFilter(storage, ent_id, filters, calc_order);

		filters.stream().forEach( filter-> {
			rules.stream().filter(rule->filter.getEvent_id() == rule.getItem().getEvt_id()).forEach(rule-> {
	        	rule.setUsed(filter.isUsed());
	        	rule.setCons(filter.getCons());
	        });
		});


		return rules;
	}

	/**
	 * Chunks the filters like the store filter and loads member scope rows through loadCons. A
	 * filter is used only if its event has rows. For each chunk with rows, the member's id, rank
	 * (from cons_type) and groups are added to the map, and the participation rows are tested with
	 * matchConsJoinMode and matchConsBDMode.
	 */
	public List<EventCalcRuleFilter> filterScopeConsFromDBFilter(FMybatisTemplate storage, long ent_id, List<EventCalcRuleFilter> rules, OrderMainBean calc_order) throws Exception {

		Date orderdate = calc_order.getSale_date();
		SimpleDateFormat datefmt = new SimpleDateFormat("yyyy-MM-dd");
		SimpleDateFormat timefmt = new SimpleDateFormat("HH:mm");
		Calendar c = Calendar.getInstance();
		c.setTime(orderdate);
		String saledate = datefmt.format(orderdate);
		String saletime = timefmt.format(orderdate);
		String saleweek = String.valueOf(c.get(Calendar.DAY_OF_WEEK) - 1);

		EventConsumersData cons_data = new EventConsumersData(calc_order);

		List<Long> event_list = new ArrayList<Long>();

		// 第一次先按组进行分割处理
		HashMapCase<String,Object> map = new HashMapCase<String,Object>();

		int i = 0;
		while(i < rules.size()) {

			event_list.clear();

			int n = 0;
			for(n = 0 ; n < calcConfig.getRuleFilter() && i < rules.size() ; n++,i++) {
				event_list.add(rules.get(i).getEvent_id());
			}

			String eventinlist = convertEventList(event_list);

			/* 查询活动所属的会员范围 */
			map.clear();
			map.put("ent_id", ent_id);
			map.put("event_list", eventinlist);
			if(storage.getDBType() == QueryExtractor.DBTYPE.SQLSERVER)
				map.put("lock_mode", "nolock");
			//查询前的预处理
			List<Map<String,Object>> evts = getRuleUtils().loadCons(storage,CompleteMap(map));
			event_list.clear();
			if(evts != null && evts.size() > 0) {
				 for(Map<String,Object> m : evts)
					 event_list.add(MapUtils.getLongValue(m, "evt_id"));
			}

			for(int j = i - n; j < i ; j++) {
				rules.get(j).setUsed(false);
				for(Long l : event_list) {
					if(rules.get(j).getEvent_id() == l) {
						rules.get(j).setUsed(true);	// 只有在会员匹配的范围之内才使用
						break;
					}
				}
			}

			// 再执行一次会员是否在之内
			if(event_list.size() <= 0) continue;	// 如果过滤到一个也没有,就不处理
			map.put("cons_id",DataUtils.nvl(cons_data.getCons_id(),""));
			map.put("cons_rak", cons_data.getCons_type());
			map.put("cons_grps", cons_data.getCons_grps());

			// From here event_list holds the events whose participation rows matched the member,
			// replacing the ids returned by the query.
			event_list.clear();	// 按会员复用
			for (Map<String, Object> con : evts) {

				// 参与
				if(!matchConsJoinMode(con,map,"Y",getCalcConfig().getConsscopemode()))
					continue;

				boolean match = false;
				try {
					match = matchConsBDMode(con,orderdate,saledate,cons_data.getCons_birthday(),cons_data.getCons_xfdate(),cons_data.getCons_regdate());
				}catch(ParseException e) {
					match = false;
				}
				if(match) {	// 满足会员范围
					long eid = Long.parseLong(con.get("evt_id").toString());
					event_list.add(eid);
					for (int j = i-n; j < i; j++) {
						if(rules.get(j).getEvent_id() == eid) {
							// Keeps a copy of the matching row on the first filter of that event;
							// getConsCalcPri later ranks rules by this row.
							rules.get(j).setCons(DataUtils.cloneMap(con));
							break;
							}
					}
				}
			}
			if (event_list.size() <= 0) continue;

			// 排除
			for (Map<String, Object> con : evts) {

				// Exclusion rows that match the member take their event out of the collected list,
				// removing one entry per row.
				if (matchConsJoinMode(con,map,"N",getCalcConfig().getConsscopemode())) {
					/* 排除会员范围内的活动*/
					long evt_id = MapUtils.getLongValue(con, "evt_id");
					for (int j = 0; j < event_list.size(); j++) {
						if (event_list.get(j) == evt_id) {
							event_list.remove(j);
							break;
						}
					}
				}
			}

			for (int j = i-n; j < i; j++) {
				for(Long l : event_list) {
					if (rules.get(j).getEvent_id() == l) {
						rules.get(j).setUsed(false);
						break;
					}
				}
			}
		}
		return rules;
	}

	/**
	 * consumers_excpevt holds comma-separated policy-group prefixes compared case-insensitively:
	 * "COUPON" removes a rule whose group is "CouponUse1". Each removal is logged as a lost
	 * promotion, and i is stepped back so the next rule is not skipped.
	 */
	public List<EventCalcRule> filterConsBanEvent(List<EventCalcRule> rules, OrderMainBean calc_order,CalcOutputBean calc_out) {

		String s;
		String [] cons_excpevt = null;
		if (calc_order.getConsumers_data() != null) {
			s = (String) calc_order.getConsumers_data().get("consumers_excpevt");
			if(!StringUtils.isEmpty(s))
				cons_excpevt = s.split(",");
		}

		// 刨除会员禁止参与的促销
		for (int i = 0; i < rules.size(); i++) {
			EventCalcRule rule = rules.get(i);
			if (cons_excpevt != null && cons_excpevt.length > 0) {
				boolean exist = false;
				if(!StringUtils.isEmpty(rule.getItem().getPolicy_group())) {
					String pgroup =  rule.getItem().getPolicy_group().toUpperCase();
					for(String k : cons_excpevt) {
						if(pgroup.startsWith(k.toUpperCase())) {
							exist = true;
							break;
						}
					}
				}
				if (exist) {
					calc_out.addPopLose("活动[{0}]被会员类别禁止", rule.getItem().getEvt_id());
					rules.remove(i);
					i = i - 1;
				}
			}
		}

		return rules;
	}

	/**
	 * Removes rules barred by the line's item flag, first by event type and then by policy type,
	 * and rules barred by the order's exclusion type. Each config string is parsed at most once
	 * per call. A removal logs the reason and continues with the rule that moved into its slot.
	 */
	public List<EventCalcRule> filterItemFlagBanEvent(List<EventCalcRule> rules,OrderSellDetailBean sellitem,OrderMainBean calc_order, CalcOutputBean calc_out) {

		Map<String,String> expetype = null;
		Map<String,String> expptype = null;
		Map<String,String> oexpetype = null;

		for (int i = 0; i < rules.size(); i++) {
			EventCalcRule rule = rules.get(i);

			// 设置的具体规则
			String etype = rule.getEvent().getEtype();
			// Only the part before the first underscore counts, so "ABC_X" is checked as "ABC"; an
			// underscore at position 0 leaves the type whole.
			if(etype.indexOf("_") > 0) etype = etype.split("_")[0];
			String ptype = rule.getPolicy().getPtype();

			// 刨除商品类型禁止参与的促销(按etype)
			if (!StringUtils.isEmpty(calcConfig.getItemflag_expetype())) {
				if(expetype == null) {
					expetype = getConfigMap(calcConfig.getItemflag_expetype());
				}
				if(isExceptByItemflagExp(expetype,sellitem,etype)) {
					calc_out.addPopLose("活动[{0}]被商品类型etype排除设置排除", rules.get(i).getItem().getEvt_id());
					rules.remove(i);
					i = i - 1;
					continue;
				}
			}
			
			// 刨除商品类型禁止参与的促销(按ptype)
			if (!StringUtils.isEmpty(calcConfig.getItemflag_expptype())) {
				if(expptype == null) {
					expptype = getConfigMap(calcConfig.getItemflag_expptype());
				}
				if(isExceptByItemflagExp(expptype,sellitem,ptype)) {
					calc_out.addPopLose("活动[{0}]被商品类型ptype排除设置排除", rules.get(i).getItem().getEvt_id());
					rules.remove(i);
					i = i - 1;
					continue;
				}
			}
			
			// 刨除订单规则类型
			if(!StringUtils.isEmpty(calc_order.getOrder_expetype()) && !StringUtils.isEmpty(calcConfig.getOrder_expetype())) {
				if(oexpetype == null) {
					oexpetype = getConfigMap(calcConfig.getOrder_expetype());
				}
				// The config key must equal the order's type, and its value lists '|'-separated
				// event types that the order excludes.
				for(String key : oexpetype.keySet()) {
					if(calc_order.getOrder_expetype().equals(key)) {
						String [] exp = oexpetype.get(key).split("\\|");
						if(Utils.stringArrayContainsKey(exp, etype, true)) {
							calc_out.addPopLose("活动[{0}]被订单设置排除", rules.get(i).getItem().getEvt_id());
							rules.remove(i);
							i = i - 1;
							break;
						}
					}
				}
			}
		}
		return rules;
	}

	/**
	 * Parses "A=X|Y,B=%" into {A: "X|Y", B: "%"}. Entries without '=' are skipped, and in "a=b=c"
	 * only "b" is kept. An empty string gives an empty map.
	 */
	public static Map<String,String> getConfigMap(String config) {
		String [] ss;
		String [] sss;
		Map<String,String> expetype = new HashMap<String,String>();
		if(StringUtils.isEmpty(config)) return expetype;
		sss = config.split(",");
		for(int x = 0 ; x < sss.length ; x++) {
			ss = sss[x].split("=");
			if(ss.length > 1) {
				expetype.put(ss[0], ss[1]);
			}
		}
		return expetype;
	}

	/**
	 * Uses flag_assist when present, else flag. A value of "%" alone excludes every type, "%|X|Y"
	 * excludes every type except X and Y, and a plain "X|Y" excludes only X and Y.
	 */
	private boolean isExceptByItemflagExp(Map<String, String> expetype, OrderSellDetailBean sellitem, String type) {
		String [] exp;
		boolean isexp = false;
		if(expetype == null || expetype.size() == 0)
			return isexp;
		String flag = StringUtils.isEmpty(sellitem.getFlag_assist())?sellitem.getFlag():sellitem.getFlag_assist();
		for(String key : expetype.keySet()) {
			if(flag.equals(key)) {
				exp = expetype.get(key).split("\\|");
				if("%".equals(exp[0])) {
					if(exp.length == 1) {
						isexp = true;
					}else {
						if(!Utils.stringArrayContainsKey(exp, type, true)) {
							isexp = true;
						}
					}
				}else {
					if(Utils.stringArrayContainsKey(exp, type, true)) {
						isexp = true;
					}
				}
				if(isexp) break; 
			}
		}

		return isexp;
	}


	private void P_______NewBatch_______() { }

	/**
	 * Runs one query for all lines, then for each line keeps rows whose cstr2 is among that line's
	 * dimension keys or is '0' or '%', and that pass matchItemDimension. calc_dimens and calc_maps
	 * must hold an entry for every line's md5key. Unlike matchAndExceptItemRule, only Y and E rows
	 * become rules here; G rows are dropped.
	 */
	public Map<String,List<EventCalcRule>> matchAndExceptBatchItemRule(FMybatisTemplate storage,long ent_id,List<OrderSellDetailBean> calc_items, HashMap<String,List<String>> calc_dimens,HashMapCase<String,Object> map, HashMap<String,Map<String,Object>> calc_maps) {

		Map<String,List<EventCalcRule>> ruleMap = new HashMap<String,List<EventCalcRule>>();

		List<Map<String,Object>> items = getRuleUtils().loadItems(storage,"select_MatchEventScopeItem_Final",CompleteMap(map));


		if(items != null && items.size() > 0) {
			for(OrderSellDetailBean sellitem : calc_items) {
				List<Map<String,Object>> this_items = new ArrayList<Map<String,Object>>();
				for(Map<String,Object> item : items) {
					String dimKey = MapUtils.getString(item,"cstr2");
					if(!(calc_dimens.get(sellitem.getMd5key()).contains(dimKey) || "0".equals(dimKey) || "%".equals(dimKey)))
							continue;		// 快速过滤
					if(matchItemDimension(sellitem,item,calc_maps.get(sellitem.getMd5key()))) {
						this_items.add(item);
					}
				}
				
				List<EventCalcRule> rules = new ArrayList<EventCalcRule> ();
				List<Long> exceptEvts = new ArrayList<Long> ();
				// Walks backwards so that removing N rows does not skip elements; their event ids
				// then block that line's Y and E rows of the same event.
				for(int i = this_items.size() - 1 ; i >= 0 ; i--) {
					Map<String,Object> item = this_items.get(i);
					if(MapUtils.getString(item,"joinmode").equals("N")) {
						exceptEvts.add(MapUtils.getLongValue(item,"evt_id"));
						this_items.remove(i);
					}
				}
				for(Map<String,Object> item : this_items) {
					if((!MapUtils.getString(item,"joinmode").equals("Y") &&
						 !MapUtils.getString(item,"joinmode").equals("E")) ||
						  exceptEvts.contains(MapUtils.getLongValue(item,"evt_id"))) {	// 在排除中跳过
						continue;
					}
					EventCalcRule rule = new EventCalcRule();
					rule.setUsed(false);
					rule.setItem(storage.toJavaObject(item,EvtScopeItemBean.class));
					rules.add(rule);
				}
				ruleMap.put(sellitem.getMd5key(),rules);
			}
			return ruleMap;
		}
		return ruleMap;
	}

	/**
	 * Maps a member scope row to a configured priority: index 0 for a specific member, 1 for group
	 * modes 010 and 110, 2 for a named rank, 3 for NALL or HALL, 4 for ALL, and 0 otherwise. The
	 * list needs five integer strings.
	 */
	private int getConsCalcPri(Map<String,Object> cons) {
		
		List<String> CONS_PRIS = calcConfig.getConspriList();
		
		String result = "0";

		if ("001".equals(MapUtils.getString(cons,"cons_mode")))
			result = CONS_PRIS.get(0);
		else if ("010".equals(MapUtils.getString(cons,"cons_mode"))) 
			result = CONS_PRIS.get(1);
		else if ("110".equals(MapUtils.getString(cons,"cons_mode"))) 
			result = CONS_PRIS.get(1);
		else if ("100".equals(MapUtils.getString(cons,"cons_mode")) &&
			 		!"ALL".equalsIgnoreCase(MapUtils.getString(cons,"cons_rak")) &&
			 		!"NALL".equalsIgnoreCase(MapUtils.getString(cons,"cons_rak")) &&
			 		!"HALL".equalsIgnoreCase(MapUtils.getString(cons,"cons_rak"))) 
			result = CONS_PRIS.get(2);
		else if ("100".equals(MapUtils.getString(cons,"cons_mode")) && 
					("NALL".equalsIgnoreCase(MapUtils.getString(cons,"cons_rak")) ||
		    	 "HALL".equalsIgnoreCase(MapUtils.getString(cons,"cons_rak")))) 
			result = CONS_PRIS.get(3);
		else if ("100".equals(MapUtils.getString(cons,"cons_mode")) && "ALL".equalsIgnoreCase(MapUtils.getString(cons,"cons_rak")))
			result = CONS_PRIS.get(4);
		
		return Integer.parseInt(result);
	}
	
	/**
	 * True when rule1 outranks rule2. Unless rule1's policy group is VIP or POINTGAINBASE,
	 * member-scope priority is compared first, counting a missing row as 0. Ties fall to event
	 * priority, and equal priority returns false.
	 */
	protected boolean compareEventPriority(EventCalcRule rule1,EventCalcRule rule2) {

    	// 是否参与Vip等级活动排序 
		int conspri1 = 0,conspri2 = 0;
		if(!"VIP".equalsIgnoreCase(rule1.getItem().getPolicy_group()) && !"POINTGAINBASE".equalsIgnoreCase(rule1.getItem().getPolicy_group())) {
	    	if(rule1.getCons() != null) 
	    		conspri1 = getConsCalcPri(rule1.getCons());
	    	if(rule2.getCons() != null)
	    		conspri2 = getConsCalcPri(rule2.getCons());
	    	if(conspri1 > conspri2) 
	    		return true;
	    	else if(conspri1 < conspri2) 
	    		return false;
		}
    	if(rule1.getEvent().getPri() > rule2.getEvent().getPri())
    		return true;
		return false;
	}

	/**
	 * Collects distinct event ids across all lines and loads mains, policies and ladders once for
	 * all of them; policies are loaded only when the mains list is non-null, ladders only when
	 * policies exist. Each rule then gets clones of its event, its policy and its ladder list. A
	 * rule without a main or a policy is removed and logged.
	 */
	public Map<String,List<EventCalcRule>> loadEventRule_1(FMybatisTemplate storage,SqlSessionTemplate db,Map<String,List<EventCalcRule>> ruleMap,long ent_id,CalcOutputBean calc_out) throws Exception {

		HashSet<Long> event_set = new HashSet<Long>();
		for(Map.Entry<String,List<EventCalcRule>> es : ruleMap.entrySet()) {
			for(EventCalcRule rule : es.getValue())
				event_set.add(rule.getItem().getEvt_id());
		}

		List<Long> event_list = new ArrayList<Long>(event_set);

		if(event_list.size() > 0) {
			/* 查询活动主体*/
			List<EvtMainBean> evt_mains = getRuleUtils().loadEventMain(storage, ent_id, event_list);

			List<EvtPolicyBean> evt_policys = new ArrayList<EvtPolicyBean>();
			List<EvtPolicyLadderBean> evt_ladders = new ArrayList<EvtPolicyLadderBean>();
			if(evt_mains != null && evt_mains.size() >= 0) {
				/* 查询策略主体*/
				evt_policys = getRuleUtils().loadPolicy(storage, ent_id, event_list);
				if(evt_policys != null && evt_policys.size() > 0) {
					/* 查询策略梯度*/
					evt_ladders = getRuleUtils().loadPolicyLadder(storage, ent_id, event_list);
				}
			}

			// 填充活动和策略
			for(Map.Entry<String,List<EventCalcRule>> es : ruleMap.entrySet()) {

				List<EventCalcRule> rules = es.getValue();
				for(int i = 0 ; i < rules.size() ; i++) {
					EventCalcRule rule = rules.get(i);
					// 活动主体
					if(rule.getEvent() == null) {
						if(evt_mains != null) {
							for(EvtMainBean evt : evt_mains) {
								if(rule.getItem().getEvt_id() == evt.getEid()) {
									// Clones are used so that later edits to one rule's event,
									// such as the VIP priority change, do not reach other rules or
									// the loaded list.
									rule.setEvent(evt.clone());
									break;
								}
							}
						}
						if(rule.getEvent() == null) {
							calc_out.addPopLose("活动[{0}]找不到活动主体", rule.getItem().getEvt_id());
							rules.remove(i);
							i = i - 1;
							continue;
						}
					}
					// 策略主体
					if(rule.getPolicy() == null) {
						if(evt_policys != null) {
							for(EvtPolicyBean policy : evt_policys) {
								if(rule.getItem().getEvt_id() == policy.getEvt_id() && rule.getItem().getPolicy_id() == policy.getPid()) {
									rule.setPolicy(policy.clone());
									break;
								}
							}
						}
						if(rule.getPolicy() == null) {
							calc_out.addPopLose("活动[{0}]找不到策略主体[{1}]", rule.getEvent().getEid(),rule.getItem().getPolicy_id());
							rules.remove(i);
							i = i - 1;
							continue;
						}
					}
					// 策略梯度
					if(evt_ladders != null && rule.getLadders() == null) {
						List<EvtPolicyLadderBean> ladders = new ArrayList<EvtPolicyLadderBean> ();
						for(EvtPolicyLadderBean ladder : evt_ladders) {
							if(rule.getItem().getEvt_id() == ladder.getEvt_id() && rule.getItem().getPolicy_id() == ladder.getPolicy_id()) {
								EvtPolicyLadderBean newladder = (EvtPolicyLadderBean) ladder.clone();
								ladders.add(newladder);
							}
						}
						rule.setLadders(ladders);
					}
					/* 若活动ID相同 则按照策略的优先级将优先级高的规则排在前面*/
					if(i > 0 && rule.getItem().getEvt_id() == rules.get(i - 1).getItem().getEvt_id()) {
						EventCalcRule prerule = rules.get(i - 1);
						if(rule.getPolicy().getPri() > prerule.getPolicy().getPri() ||
								rule.getPolicy().getPri() == prerule.getPolicy().getPri() && rule.getPolicy().getPid() > prerule.getPolicy().getPid()) {
							rules.set(i - 1, rule);
							rules.set(i, prerule);
						}
					}
				}
				es.setValue(rules);
			}
		}
		return ruleMap;
	}

	/**
	 * cstr3以Y或G开头的为限定策略
	 * @param poly
	 * @return
	 */
	public boolean isLimitPolicy(EvtPolicyBean poly) {

		// 满足条件
		if(!StringUtils.isEmpty(poly.getCstr3()) &&
				(poly.getCstr3().startsWith("Y") || poly.getCstr3().startsWith("G")))
			return true;
		return false;
	}

	/**
	 * Narrower than isLimitPolicy: only cstr3 starting with "Y" counts, and loadEventRule_2 stores
	 * the result as each limit's inmarket flag.
	 */
	public boolean isLimitPolicyMarket(EvtPolicyBean poly) {

		// 满足条件
		if(!StringUtils.isEmpty(poly.getCstr3()) && poly.getCstr3().startsWith("Y"))
			return true;
		return false;
	}

	/**
	 * Runs ordered passes over each line's rules. First it drops ignored (C) rules and resolves
	 * same-type, same-level clashes, then drops cancelled (N) rules and lowers VIP priority. Next
	 * it applies exclusive events, attaches limits, merges SHARE memos, and finally drops E rules.
	 * Each pass sees the list the previous one left, so reordering passes changes results.
	 */
	public Map<String,List<EventCalcRule>> loadEventRule_2(FMybatisTemplate storage,SqlSessionTemplate db,Map<String,List<EventCalcRule>> ruleMap,long ent_id,CalcOutputBean calc_out) throws Exception {

		// 扫描规则,计算优先级
		for (Map.Entry<String, List<EventCalcRule>> es : ruleMap.entrySet()) {

			List<EventCalcRule> rules = es.getValue();

			// 过滤掉忽略的规则和被覆盖的规则
			for (int i = rules.size() - 1; i >= 0; i--) {
				EventCalcRule rule = rules.get(i);
				if ("C".equalsIgnoreCase(rule.getPolicy().getPopmode())) {
					// 判断是否被忽略规则,则忽略规则去除
					calc_out.addPopLose("活动[{0}]被忽略", rule.getItem().getEvt_id());
					rules.remove(i);
					// Setting i to the new size makes the loop restart from the end after every
					// removal.
					i = rules.size();
				}else {
					// 除去同类型的低优先级规则
					if (i - 1 >= 0 && rules.get(i-1).getEvent().getEid() != rule.getEvent().getEid()) {
						// At the first rule of an event group, the earlier rule with the same type
						// and level decides: compareEventPriority(earlier, current) true removes
						// the current rule, otherwise the earlier one goes. The scan then
						// restarts.
						boolean exist = false;
						for (int j = i-1; j >= 0; j--) {
							EventCalcRule rule1 = rules.get(j);
							if (!StringUtils.isEmpty(rule.getEvent().getEtype()) &&
									rule.getEvent().getEtype().equalsIgnoreCase(rule1.getEvent().getEtype()) &&
									rule.getEvent().getElevel() == rule1.getEvent().getElevel()) {
								if (compareEventPriority(rule1, rule)) {
									calc_out.addPopLose("活动[{0}]被[{1}]活动覆盖,{2},{3}", rule.getItem().getEvt_id(), rule1.getItem().getEvt_id(),rule.getEvent().getPri(),rule1.getEvent().getPri());
									rules.remove(i);
									exist = true;
								}else {
									calc_out.addPopLose("活动[{0}]被[{1}]活动覆盖,{2},{3}", rule1.getItem().getEvt_id(), rule.getItem().getEvt_id(),rule1.getEvent().getPri(),rule.getEvent().getPri());
									rules.remove(j);
									exist = true;
								}
								break;
							}
						}
						if (exist) i = rules.size();
					}
				}
			}

			// 过滤掉不参与
			for (int i = 0; i < rules.size(); i++) {
				EventCalcRule rule = rules.get(i);
				if ("N".equalsIgnoreCase(rule.getPolicy().getPopmode())) {
					calc_out.addPopLose("活动[{0}]被取消", rule.getItem().getEvt_id());
					rules.remove(i);
					i = i - 1;
				}else {
					if("VIP".equalsIgnoreCase(rule.getPolicy().getPgroup())) {
						// VIP规则的优先级调整到islowrule为V的规则之后
						for(EventCalcRule r : rules) {
							if("V".equalsIgnoreCase(r.getPolicy().getIslowrule())) {
								// Each islowrule V rule gives a ceiling of its priority minus 1,
								// or minus 100 at 1000 and above. A VIP rule at 1500 beside a V
								// rule at 1200 drops to 1100, with oldpri keeping 1500.
								int newpri = r.getEvent().getPri()-1;
								if(r.getEvent().getPri() >= 1000)
									newpri = r.getEvent().getPri()-100;
								if(rule.getEvent().getPri() > newpri) {
									EvtMainBean newevent = rule.getEvent().clone();
									newevent.setOldpri(newevent.getPri());
									newevent.setPri(newpri);
									rule.setEvent(newevent);
								}
							}
						}
					}
				}
			}

			// 再过滤掉排除的规则
			for (int i = rules.size() - 1; i >= 0; i--) {
				EventCalcRule rule = rules.get(i);

				// Y or "%" removes every rule of another event, and i = -1 stops the scan after
				// this pass, so the first exclusive rule found from the end that removes anything
				// wins.
				if ("Y".equalsIgnoreCase(rule.getEvent().getIsexclusive()) ||
					"%".equalsIgnoreCase(rule.getEvent().getIsexclusive()) ) {
					for (int j = 0; j < rules.size(); j++) {
						EventCalcRule rule1 = rules.get(j);
						if (rule1.getEvent().getEid() != rule.getEvent().getEid()) {
							calc_out.addPopLose("活动[{0}]被[{1}]活动排除", rule1.getItem().getEvt_id(),rule.getItem().getEvt_id());
							rules.remove(j);
							j = j - 1;
							i = -1;
						}
					}
				}else if ("YEP".equalsIgnoreCase(rule.getEvent().getIsexclusive())) {
					// YEP works the same way but spares events whose egroup is POINTGAIN or
					// POINTGAINBASE.
					for (int j = 0; j < rules.size(); j++) {
						EventCalcRule rule1 = rules.get(j);
						if(!rule1.getEvent().getEgroup().equals("POINTGAIN") && !rule1.getEvent().getEgroup().equals("POINTGAINBASE")) 
							if (rule1.getEvent().getEid() != rule.getEvent().getEid()) {
								calc_out.addPopLose("活动[{0}]被[{1}]活动排除", rule1.getItem().getEvt_id(), rule.getItem().getEvt_id());
								rules.remove(j);
								j = j - 1;
								i = -1;
							}
					}
					
				} else if (!StringUtils.isEmpty(rule.getEvent().getIsexclusive()) && !"N".equalsIgnoreCase(rule.getEvent().getIsexclusive())) {
					// Any other non-N value is a comma list: other events of equal or higher
					// priority whose event type or policy group is listed are removed. With "A,B",
					// an etype-A rule of lower priority survives.
					String[] exclusive = rule.getEvent().getIsexclusive().split(",");
					for (int j = 0; j < rules.size(); j++) {
						EventCalcRule rule1 = rules.get(j);
						if (rule1.getEvent().getEid() != rule.getEvent().getEid() &&
							rule1.getEvent().getPri() >= rule.getEvent().getPri() &&
							(Utils.stringArrayContainsKey(exclusive, rule1.getEvent().getEtype(), true) ||
							Utils.stringArrayContainsKey(exclusive, rule1.getPolicy().getPgroup(), true))) {
							calc_out.addPopLose("活动[{0}]被[{1}]活动排除", rule1.getItem().getEvt_id(),rule.getItem().getEvt_id());
							rules.remove(j);
							j = j - 1;
							i = -1;
						}
					}
				}
			}

			// 加载限定策略的限定信息
			for (int i = 0; i < rules.size(); i++) {
				EventCalcRule rule = rules.get(i);
				if(isLimitPolicy(rule.getPolicy())) {
					// A fresh map is built for each rule because loadPolicyLimit strips evt_id,
					// evt_scd and item_seqno from the map it receives.
					HashMapCase <String,Object> map = new HashMapCase<String,Object>();
					/* 查询活动限定信息*/
					map.clear();
					map.put("ent_id", ent_id);
					map.put("corp_id", rule.getItem().getCorp_id());
					map.put("evt_scd", rule.getItem().getEvt_scd());	// 子活动
					map.put("evt_id", rule.getItem().getEvt_id());
					map.put("policy_id", rule.getItem().getPolicy_id());
					map.put("item_seqno", String.valueOf(rule.getItem().getSeqno()));	// 此商品判断
					List<Map<String,Object>> limits = getRuleUtils().loadPolicyLimit(storage,CompleteMap(map));
					if(limits != null && limits.size() > 0) {
						List<EvtPolicyLimitBean> evt_limits = new ArrayList<EvtPolicyLimitBean>();
						for(Map<String,Object> lmt : limits) {
							EvtPolicyLimitBean lt = storage.toJavaObject(lmt, EvtPolicyLimitBean.class);
							if(isLimitPolicyMarket(rule.getPolicy()))
								lt.setInmarket(true);
							else
								lt.setInmarket(false);
							evt_limits.add(lt);
						}
						rule.setLimits(evt_limits);
					}
				}
			}

			// 共享规则: 将popmemo合并到单据号匹配的规则中,并剔除此共享规则
			for (int i = 0; i < rules.size(); i++) {
				EventCalcRule rule = rules.get(i);
				if("SHARE".equalsIgnoreCase(rule.getPolicy().getPgroup()) && !StringUtils.isEmpty(rule.getItem().getPopmemo())) {
					// A SHARE rule's etype looks like "X_bill": the part after the first
					// underscore is matched case-insensitively against other rules' billid.
					String [] ss = rule.getEvent().getEtype().split("_");
					if(ss.length > 1) {
						boolean exist = false;
						String oribillno = ss[1];
						// Popmemo holds a JSON body without braces. Keys of the SHARE memo
						// overwrite those of each target, so "a":1 merged into "b":2 gives both
						// keys. Every brace is stripped afterwards, nested ones included. The
						// SHARE rule is removed only if at least one target existed.
						JSONObject json = JSON.parseObject("{"+rule.getItem().getPopmemo()+"}");
						for(int j = 0 ; j < rules.size() ; j++) {
							EventCalcRule rule1 = rules.get(j);
							if(!"SHARE".equalsIgnoreCase(rule1.getPolicy().getPgroup()) && 
									oribillno.equalsIgnoreCase(rule1.getEvent().getBillid()) ) {
								String jsonstr = "{"+rule1.getItem().getPopmemo()+"}";
								JSONObject json1 = (StringUtils.isEmpty(jsonstr))?new JSONObject():JSON.parseObject(jsonstr);
								for(String key : json.keySet()) {
									json1.put(key, json.get(key));
								}
								rule1.getItem().setPopmemo(json1.toJSONString().replace("{", "").replace("}", ""));
								exist = true;
							}
						}
						if(exist) {
							rules.remove(i);
							i = i - 1;
						}
					}
				}
			}

			/* 去除排除范围内的活动 */
			for (int i = 0; i < rules.size(); i++) {
				EventCalcRule rule = rules.get(i);
				// E rules took part in the passes above, for instance by overriding or excluding
				// others, and are removed only here.
				if (rule.getItem().getJoinmode().equals("E")) {
					calc_out.addPopLose("活动[{0}]在排除范围内", rule.getItem().getEvt_id());
					rules.remove(i);
					i = i - 1;
				}
			}

			es.setValue(rules);
		}
		return ruleMap;
	}

	/**
	 * Total rule count across all lines; a null list counts as 0.
	 */
	public int statisRuleMap(Map<String,List<EventCalcRule>> ruleMap) {

		int size = 0;

		for(Map.Entry<String,List<EventCalcRule>> es : ruleMap.entrySet()) {
			if(es.getValue() != null )
				size += es.getValue().size();
		}
		return size;
	}



	/**
	 * 克隆规则列表
	 *
	 * @param rules
	 * @return
	 * @throws CloneNotSupportedException
	 */
	public List<EventCalcRule> cloneRuleMap(List<EventCalcRule> rules) throws CloneNotSupportedException {

		List<EventCalcRule> result = new ArrayList<EventCalcRule> ();

		if(rules != null && rules.size() > 0) {
			for(int i = 0 ; i < rules.size() ; i++) {
				result.add(rules.get(i).clone());
			}
		}
		return result;
	}

	/**
	 * Same per-element cloning for allotment beans, giving an empty list for null or empty input.
	 */
	public List<OrderCopUsesAllotBean> cloneUses(List<OrderCopUsesAllotBean> src) {

		List<OrderCopUsesAllotBean> result = new ArrayList<OrderCopUsesAllotBean> ();
		if(src != null && src.size() > 0) {
			for(int i = 0 ; i < src.size() ; i++) {
				result.add((OrderCopUsesAllotBean) src.get(i).clone());
			}
		}

		return result;
	}

	private void P_______EventInfo_______() { }

	/**
	 * Normal-status event mains for the given ids, read through getTableName so SQL Server gets
	 * the nolock hint.
	 */
	@AutoCache(KeyArgIndex = 99,KeyName = "1,2")
	public List<EvtMainBean> loadEventMain(FMybatisTemplate storage,long ent_id,List<Long> event_list) {

		Criteria criteria = Criteria.where("ent_id").is(ent_id).and("eid").in(event_list).and("nsta").is(EvtBaseBean.Status.NORMAL);

		Query query = new Query(CompleteMap(criteria));

		return storage.select(query,EvtMainBean.class,getTableName(storage,EvtMainBean.class));
	}

	@AutoCache(KeyArgIndex = 99,KeyName = "1,2")
	public List<EvtPolicyBean> loadPolicy(FMybatisTemplate storage,long ent_id,List<Long> event_list) {

		List<EvtPolicyBean> evt_policys = null;;
		String policysqlid = "select_EventPolicy";
		
		if(storage.getDBType() == QueryExtractor.DBTYPE.SQLSERVER)
			policysqlid += "_SQLServer";

		if(storage.getDBType() == QueryExtractor.DBTYPE.SQLITE) {
			Criteria criteria = Criteria.where("ent_id").is(ent_id).and("evt_id").in(event_list).and("nsta").is(EvtBaseBean.Status.NORMAL);
			Query query = new Query(CompleteMap(criteria));
			evt_policys = storage.select(query,EvtPolicyBean.class);
		}else {
			String eventinlist = convertEventList(event_list);

			HashMapCase<String,Object> map = new HashMapCase<String,Object>();
			map.put("ent_id", ent_id);
			map.put("event_list", eventinlist);
			if(storage.getDBType() == QueryExtractor.DBTYPE.SQLSERVER)
				map.put("lock_mode", "nolock");
			List<Map<String,Object>> plys = storage.getSqlSessionTemplate().selectList(FMybatisTemplate.makeFullSqlStatement("event.calc",policysqlid),CompleteMap(map));
			if(plys != null && plys.size() > 0) {
				evt_policys = new ArrayList<EvtPolicyBean> ();
				for(Map<String,Object> ply : plys)
					evt_policys.add(StorageUtils.toJavaObject(ply,EvtPolicyBean.class));
			}
		}

		return evt_policys;
	}

	@AutoCache(KeyArgIndex = 99,KeyName = "1,2")
	public List<EvtPolicyLadderBean> loadPolicyLadder(FMybatisTemplate storage,long ent_id,List<Long> event_list) {

		Criteria criteria = Criteria.where("ent_id").is(ent_id).and("evt_id").in(event_list).and("nsta").is(EvtBaseBean.Status.NORMAL);

		Query query = new Query(CompleteMap(criteria));

		Sort sort = new Sort(Sort.Direction.DESC,"evt_id","policy_id","pri","lid");
		query.with(sort);

		return storage.select(query,EvtPolicyLadderBean.class,getTableName(storage,EvtPolicyLadderBean.class));
	}

	@AutoCache(KeyArgIndex = 99,KeyName = "0,1,2,3,4")
	public List<EvtScopeItemBean> loadItemScopeGroup(long ent_id,long evt_id,long policy_id,String relation,int group) {

		List<EvtScopeItemBean> scopegroup = new ArrayList<EvtScopeItemBean> ();

		while(true) {
			Criteria criteria = Criteria.where("ent_id").is(ent_id).and("evt_id").is(evt_id).and("policy_id").is(policy_id).and("relation").is(relation).and("joinmode").is("Y");
			if(group >= 0) {
				criteria = criteria.and("itemgroup").is(group);
			}

			Query query = new Query(criteria);
			Sort sort = new Sort(Sort.Direction.ASC,"itemgroup","grouprow","seqno");
			query.with(sort);

			scopegroup = getEventDBTemplate().select(query,EvtScopeItemBean.class);
			if((scopegroup == null || scopegroup.size() <= 0) && policy_id > 0){
				policy_id = 0;	// 取和0的对应关系
			}else {
				break;
			}
		}
		return scopegroup;
	}

	@AutoCache(KeyArgIndex = 99,KeyName = "0,1,2,3")
	public List<EvtResultGiftBean> loadGiftScopeGroup(long ent_id,long evt_id,long policy_id,long ladder_id) {

		List<EvtResultGiftBean> gifts = new ArrayList<EvtResultGiftBean> ();


		while(true) {
			Criteria criteria = Criteria.where("ent_id").is(ent_id).and("evt_id").is(evt_id).and("policy_id").is(policy_id).and("ladder_id").is(ladder_id);

			Query query = new Query(criteria);
			Sort sort = new Sort(Sort.Direction.ASC,"gifttype","giftgroup","seqno");
			query.with(sort);

			gifts = getEventDBTemplate().select(query,EvtResultGiftBean.class);
			if((gifts == null || gifts.size() <= 0) && ladder_id > 0)
				ladder_id = 0;
			else
				break;
		}
		return gifts;
	}

	@AutoCache(KeyArgIndex = 99,KeyName = "0,1,2,3,4")
	public List<EvtResultGiftBean> loadGiftScopeGroup(long ent_id,long evt_id,long policy_id,String billid,String goods_code) {

		Criteria criteria = Criteria.where("ent_id").is(ent_id).and("evt_id").is(evt_id).and("policy_id").is(policy_id).and("billid").is(billid).and("goods_code").is(goods_code);

		Query query = new Query(criteria);
		Sort sort = new Sort(Sort.Direction.ASC,"gifttype","giftgroup","seqno");
		query.with(sort);

		return getEventDBTemplate().select(query,EvtResultGiftBean.class);
	}

	private void P_______GRANT_______() { }

	// 获取配置的发券策略组
	public static List<String> getGrantGroups(){
		return Arrays.asList(EnviromentUtil.getProperty("calnotor.ompevent.grantgroup","").split(","));
	}

	public static int getGrantPri(String grantGroup){
		return EventCalcRule.getGrantPri(grantGroup);
	}

	/**
	 * Returns the scene list configured for the rule's policy group when that group is a grant
	 * group; otherwise a new empty list.
	 */
	public static List<String> getGrantGroupScene(EventCalcRule rule){
		if(EventRuleUtils.getGrantGroups().contains(rule.getPolicy().getPgroup()))
			return Arrays.asList(EnviromentUtil.getProperty("calnotor.ompevent.grantscene.".concat(rule.getPolicy().getPgroup()),"").split(","));
		return new ArrayList<>();
	}
}
