/*
 * Looks up non-discountable (no-pay) configuration rows for promotion calculation and keeps
 * results in the shared cache. Both getNopaysList variants build the same five match keys from the
 * request map's policy_group, channel and market, each defaulting to "%". The _bak variant sends
 * those keys to select_GetExceptPay_New as an IN list. getNopaysList instead loads every row for
 * an enterprise, corp and sale date through getAllNopay and filters them in memory by each row's
 * memo. getScopePaysList runs select_GetScopePay with the same cache-first pattern as the _bak
 * variant.
 */
package com.calnotor.omp.event.calc;

import com.calnotor.ocp.common.cache.CacheUtils;
import com.calnotor.ocp.common.component.BasicComponent;
import com.calnotor.ocp.common.util.MapUtils;
import com.calnotor.ocp.common.util.SpringBeanFactory;
import com.calnotor.omd.storage.FMybatisTemplate;
import com.calnotor.omd.storage.mybatis.HashMapCase;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.mybatis.spring.SqlSessionTemplate;
import org.springframework.util.StringUtils;

public class NoPayPolicy extends BasicComponent {
	
	/**
	 * When false, getNopaysList_bak removes evt_id and policy_id from the request map before
	 * querying, so the results are not narrowed to one event or policy.
	 */
	boolean EventNoPay = false;	
	/**
	 * Read only by getNopaysList_bak and getScopePaysList; getAllNopay caches whatever this flag
	 * says.
	 */
	boolean EnableCache = true;
	
	
	public boolean isEventNoPay() {
		return EventNoPay;
	}


	public void setEventNoPay(boolean eventNoPay) {
		EventNoPay = eventNoPay;
	}


	public boolean isEnableCache() {
		return EnableCache;
	}


	public void setEnableCache(boolean enableCache) {
		EnableCache = enableCache;
	}


	/**
	 * Resolves the Spring bean named PromotionObject_nopaypolicy, so the flag values come from
	 * that bean's configuration.
	 */
	public static NoPayPolicy getInstance() {
		
		return SpringBeanFactory.getBean("PromotionObject_nopaypolicy",NoPayPolicy.class);
		
	}
	
	/**
	 * Returns defval both when the key is absent and when it maps to null; otherwise returns the
	 * value's toString.
	 */
	public String getMapString(Map map,String key,String defval) {
		if(map.containsKey(key) && map.get(key) != null) {
			return map.get(key).toString();
		}else {
			return defval;
		}	
	}
	
	/**
	 * Appends "-key:value" for every entry in the map's iteration order, e.g. prefix NOPAY with
	 * policy_group=PG1 gives "NOPAY-policy_group:PG1", so the key depends on both the contents and
	 * the order of the map.
	 */
	private String MapKeyValue(String prefix,HashMapCase<String,Object> map) {
	    String result = prefix;
       for(String key:map.keySet()) {
    	   result = result.concat("-").concat(key).concat(":").concat(map.get(key).toString());
       }
      
       return result;
	}
	
	// 1.EventNoPay参数控制是否获取事件的非折扣商品或获取事件&策略的非折扣商品   
	// 2.EnableCache参数控制是否缓存查询结果  
	public List<Map<String,Object>> getNopaysList_bak(SqlSessionTemplate db,HashMapCase<String,Object> map) {
		
        List<Map<String,Object>> result = new ArrayList<>();
		
		// The removal changes the caller's map and happens before the cache key is built, so the
		// key leaves out these entries as well.
		if(!isEventNoPay()) {
			map.remove("evt_id");
        	map.remove("policy_id");
		}
		
		String hashcode = null;	
        if(isEnableCache()) {//优先读取缓存
        	hashcode = MapKeyValue("NOPAY",map);  
		    Object cache = CacheUtils.getCacheUtils().getData(hashcode);
    		// Spring's isEmpty treats only null and "" as empty, so a cached empty list still
    		// counts as a hit.
    		if(!StringUtils.isEmpty(cache)) {
    			result = (List<Map<String, Object>>) cache;
    			return result;
    		}
        }
	
		List<String> match_dimen = new ArrayList<>();
        // 1.	00000--全部商品及优惠
		match_dimen.add("0");
		// 2.	00100-策略组--指定商品或指定优惠
		match_dimen.add("00100-".concat(getMapString(map, "policy_group", "%")));
		// 3.	00110-策略组-渠道--指定商品，不能用BU
		match_dimen.add("00110-".concat(getMapString(map, "policy_group", "%")).concat("-").concat(getMapString(map, "channel", "%")));
		// 4.	00101-策略组-BU--指定商品，所有分销
		match_dimen.add("00101-".concat(getMapString(map, "policy_group", "%")).concat("-").concat(getMapString(map, "market", "%")));
		// 5.	00111-策略组-渠道-BU--指定商品，指定分销
		match_dimen.add("00111-".concat(getMapString(map, "policy_group", "%")).concat("-").concat(getMapString(map, "channel", "%")).concat("-").concat(getMapString(map, "market", "%")));
		
        // Renders the keys as a SQL IN list, e.g. ('0','00100-PG1','00110-PG1-%',...); the list
        // always holds five entries, so setLength always has a trailing comma to drop.
        StringBuffer sb = new StringBuffer();
		sb.append("(");
		for(String key : match_dimen) {
			sb.append("'"+key+"',");
		}
		sb.setLength(sb.length() - 1);
		sb.append(")");
		// Written into the caller's map under match_nopay, which is passed as the statement
		// parameter.
		map.put("match_nopay", sb.toString());
		
		result = db.selectList(FMybatisTemplate.makeFullSqlStatement("event.calc","select_GetExceptPay_New"),map);
		
		// Results, including an empty list, are stored for 30 * 60 = 1800 under the key that was
		// built before match_nopay was added.
		if(isEnableCache() && !StringUtils.isEmpty(hashcode)) {
    	   CacheUtils.getCacheUtils().putData(hashcode, result,30 * 60);
		}
       
        return result;
	}
	
	// 先读缓存,没有则查询所有的非折扣配置并缓存一小时
	private List<Map<String, Object>> getAllNopay(SqlSessionTemplate db, HashMapCase<String, Object> map) {
		List<Map<String, Object>> result = new ArrayList<>();
		
		// With ent_id 7, corp_id C1 and sale_date D the key is "OMP:NPAY:-7-C1-D"; missing values
		// fall back to 0, "0" and "####".
		String CacheKey = "OMP:NPAY:";
		CacheKey = CacheKey.concat("-").concat(String.valueOf(MapUtils.getLongValue(map, "ent_id", 0L)));
		CacheKey = CacheKey.concat("-").concat(MapUtils.getString(map, "corp_id", "0"));
		CacheKey = CacheKey.concat("-").concat(MapUtils.getString(map, "sale_date", "####"));

		Object cache = CacheUtils.getCacheUtils().getData(CacheKey);
		if (!StringUtils.isEmpty(cache)) {
			result = (List<Map<String, Object>>) cache;
			return result;
		}

		result = db.selectList(FMybatisTemplate.makeFullSqlStatement("event.calc", "select_GetExceptPay_All"), map);
		// A non-null result is cached for 60 * 60 = 3600, the hour noted above.
		if(result != null) {
		  CacheUtils.getCacheUtils().putData(CacheKey, result, 60 * 60);  
		}
		
		return result;
	}
	
	// 从全部非折扣配置中筛选出与当前策略组、渠道、BU匹配的配置
	public List<Map<String, Object>> getNopaysList(SqlSessionTemplate db, HashMapCase<String, Object> map) {

		List<Map<String, Object>> result = new ArrayList<>();
		
		// Filtering below runs in memory over every row for the enterprise, corp and sale date,
		// and a null load yields an empty list.
		List<Map<String, Object>> all_nopay = getAllNopay(db,map);
		if(all_nopay == null) {
			return result;
		}

		List<String> match_dimen = new ArrayList<>();
		// 全部商品及优惠
		match_dimen.add("0");		
		// 策略组--指定商品或指定优惠
		match_dimen.add("00100-".concat(getMapString(map, "policy_group", "%")));
		// 策略组-渠道--指定商品，不能用BU
		match_dimen.add("00110-".concat(getMapString(map, "policy_group", "%")).concat("-").concat(getMapString(map, "channel", "%")));
		// 策略组-BU--指定商品，所有分销
		match_dimen.add("00101-".concat(getMapString(map, "policy_group", "%")).concat("-").concat(getMapString(map, "market", "%")));
		// 策略组-渠道-BU--指定商品，指定分销
		match_dimen.add("00111-".concat(getMapString(map, "policy_group", "%")).concat("-").concat(getMapString(map, "channel", "%")).concat("-").concat(getMapString(map, "market", "%")));

		// A row is kept once if its memo equals any of the five keys, and break stops it from
		// being added twice; "%" is compared literally here, not as a wildcard, and passing dimen
		// as the default keeps any row whose memo lookup returns that default.
		for (Map<String, Object> row : all_nopay) {
			for (String dimen : match_dimen) {
				if (dimen.equals(MapUtils.getString(row, "memo", dimen))) {
					result.add(row);
					break;
				}
			}
		}

		return result;
	}
	
	
	/**
	 * Keyed by every map entry under prefix OMP:SPAY: and cached for 1800 when EnableCache is on;
	 * unlike the _bak variant, this lookup leaves the caller's map unchanged.
	 */
	public List<Map<String,Object>> getScopePaysList(SqlSessionTemplate db,HashMapCase<String,Object> map) {
		
        List<Map<String,Object>> result = new ArrayList<>();
		
		String hashcode = null;
        if(isEnableCache()) {//优先读取缓存
        	hashcode = MapKeyValue("OMP:SPAY:",map);  
		    Object cache = CacheUtils.getCacheUtils().getData(hashcode);
    		if(!StringUtils.isEmpty(cache)) {
    			result = (List<Map<String, Object>>) cache;
    			return result;
    		}
        }
		
		result = db.selectList(FMybatisTemplate.makeFullSqlStatement("event.calc", "select_GetScopePay"), map);
        if(isEnableCache() && !StringUtils.isEmpty(hashcode)) {
    	   CacheUtils.getCacheUtils().putData(hashcode, result,30 * 60);
		}
       
        return result;
	}
}
