/*
 * Caches a per-enterprise map from store id to WDK store code, loaded from the wdk_mkt_list table
 * through the StorageOperation bean. It also offers small helpers that derive publishing values
 * from an EventDto. getWdkMkt calls getSyncMkt, which calls initSyncMkt whenever the cache is null
 * or empty, so no explicit initialisation call is needed.
 */
package com.calnotor.omp.eventbus.rewrite.utils;

import com.calnotor.ocp.common.util.SpringBeanFactory;
import com.calnotor.omd.storage.FMybatisTemplate;
import com.calnotor.omp.event.model.entity.EvtScopeOrgBean;
import com.calnotor.omp.eventbus.rewrite.dto.EventDto;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;

public class WdkUtils {
	/**
	 * Declared volatile so that unsynchronized readers see the map reference assigned at the end
	 * of initSyncMkt. It stays null until the first load.
	 */
	static volatile Map<Long, Map<String, String>> syncMktlist = null;
	
	//获取FMybatisTemplate 模板
	public static FMybatisTemplate getFMybatisTemplate(String sopName) {
		return SpringBeanFactory.getBean(sopName, FMybatisTemplate.class);
	}
	
	//从wdk_mkt_list初始化各企业的门店映射
	public synchronized static void initSyncMkt() {
		// A new map is filled and then published whole, so readers that are not synchronized
		// never see it cleared or half built during a reload.
		Map<Long, Map<String, String>> newList = new HashMap<Long, Map<String, String>>();

		FMybatisTemplate fmyt = getFMybatisTemplate("StorageOperation");
		// The query's only condition is 1 = 1; it filters neither by enterprise nor by store.
		Criteria criteria = Criteria.where("1").is(1);
		Query query = new Query(criteria);

		List<Map<String, Object>> mktList = fmyt.select(query, "wdk_mkt_list");
		for (Map<String, Object> row : mktList) {
			// A null column makes toString throw NullPointerException, and a non-numeric ent_id
			// makes Long.valueOf throw NumberFormatException.
			long ent_id = Long.valueOf(row.get("ent_id").toString());
			String mktId = row.get("mktid").toString();
			String wdk_code = row.get("wdk_code").toString();

			Map<String, String> entMkt = newList.get(ent_id);
			if (entMkt == null){
				entMkt = new HashMap<String, String>();
				newList.put(ent_id, entMkt);
			}
			// If two rows share an enterprise and store id, the later row's code replaces the
			// earlier one.
			entMkt.put(mktId, wdk_code);
		}
		syncMktlist = newList;
	}
	
	//根据企业id和商城id获取平台定义的外部商城id
	public static String getWdkMkt(long ent_id, String mktid) {
		Map<String, String> entMkt = getSyncMkt(ent_id);
		if (entMkt == null) {
			// For an enterprise with no rows, the store id is returned unchanged. For a known
			// enterprise that lacks the store, the next line returns null.
			return mktid;
		}
		return entMkt.get(mktid);
	}
	
	//获取ent_id的商城id
	public static Map<String, String> getSyncMkt(long ent_id) {
		if (syncMktlist == null || syncMktlist.isEmpty()) { // 如果没有铺db，则会一直请求
			initSyncMkt();
		}
		return syncMktlist.get(ent_id);
	}
	
	/**
	 * 获取活动优先级, 取自EvtMainBean.pri
	 */
	public static Long getActPriority(EventDto data){
		// The priority is cast to long and then boxed.
		return (long)data.getEvtMainBean().getPri();
	}
	
	/**
	 *  获取目标客户限购数量
	 */
	public static Long getCustLimit(EventDto data){
		//固定返回-1
		return -1L;
	}
	
	/**
	 * 获取目标终端
	 * @return 终端类型列表
	 */
	public static List<Long> getTerminals(EventDto data){
		// A new list is built on every call, so callers may change it safely.
		List<Long> rtn = new ArrayList<Long>();
		//固定为终端1和2
		rtn.add(1L);
		rtn.add(2L);

		return rtn;
	}
	
	/**
	 * 获取适用门店
	 * @return 去重后的门店列表
	 */
	public static List<String> getShopIds(EventDto data){
		List<EvtScopeOrgBean> evtScopeOrgBeanList = data.getEvtScopeOrgBeans();
		List<String> rtn =new ArrayList<String>();
		for(EvtScopeOrgBean mkt: evtScopeOrgBeanList){
			// contains scans the whole list, which keeps the first-seen order of org codes at
			// quadratic cost.
			if(!rtn.contains(mkt.getOrg_code()))
				rtn.add(mkt.getOrg_code());
		}
		return rtn;
	}

	/**
	 * 将元金额转换为分类型, 四舍五入
	 * @param yun
	 */
	public static Long convertYunToFen(double yun){
		// Rounding absorbs floating-point error: 19.99 * 100 gives 1998.9999999999998, which
		// rounds to 1999. Exact halves round up, so 0.125 gives 13.
		return Math.round(yun*100);
	}

	/**
	 * 将折扣率转换为WDK平台要发布的数值，四舍五入
	 * 8折发布为800
	 */
	public static Long convertDiscountRateToLong(double discountRate){
		// For example, a rate of 0.85 gives 850.
		return Math.round(discountRate*1000);
	}

}
