/*
 * Enforces count, quantity and amount caps on promotions and coupon gains of an order, using a
 * limit log table as the record of what was already consumed. The order's limit_events map has
 * keys of the form mode_evt_policy_level_coptype_membership_popmode and values "limit
 * count,qty,amount", to which calcRemainderLimit appends "|consumed count,qty,amount" summed from
 * the log. checkPromotionLimit sends a GAIN scene to doGainLimit, which trims or zeroes gains and
 * their per-row allotments, and a COLLECT scene to doCollectLimit, which switches promotions off;
 * both can append log rows. clearPromotionLimit and affirmPromotionLimit delete or confirm a
 * bill's log rows, and insertEventLimitLogs and selectEventLimitLogs write and read the log
 * directly. When transpond is set, check, clear, affirm and remainder calls are also sent as JSON
 * carrying a limit_method name to that remote endpoint.
 */
package com.calnotor.omp.event.calc;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.calnotor.ocp.common.entity.ServiceResponse;
import com.calnotor.ocp.common.entity.ServiceSession;
import com.calnotor.ocp.common.language.MessageSourceHelper;
import com.calnotor.ocp.common.util.MapUtils;
import com.calnotor.ocp.common.util.PrecisionUtils;
import com.calnotor.ocp.common.util.RestClientUtils;
import com.calnotor.ocp.common.util.SpringBeanFactory;
import com.calnotor.ocp.common.util.UniqueID;
import com.calnotor.omd.storage.FMybatisTemplate;
import com.calnotor.omd.storage.mybatis.HashMapCase;
import com.calnotor.omp.event.entity.calc.EventCalcGain;
import com.calnotor.omp.event.entity.order.OrderCopGainAllotBean;
import com.calnotor.omp.event.entity.order.OrderMainBean;
import com.calnotor.omp.event.entity.order.OrderSellDetailBean;
import com.calnotor.omp.event.entity.order.OrderSellPopBean;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.mybatis.spring.SqlSessionTemplate;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.StringUtils;

/**
 * 促销执行控制策略
 */
public class LimitCheckPolicy {

	/**
	 * Target handed to RestClientUtils.sendRequest. When it is empty, no method forwards anything
	 * and all work is done on the local limit log.
	 */
	String transpond;

	public String getTranspond() {
		return transpond;
	}

	public void setTranspond(String transpond) {
		this.transpond = transpond;
	}

	public static LimitCheckPolicy getInstance() {
		return SpringBeanFactory
				.getBean("LimitCheckPolicy", LimitCheckPolicy.class);
	}

	/**
	 * 检查策略是否有限量 有返回剔除后的data,没有返回null按照原来返回
	 * @param calc_order  单据
	 * @param scene       场景 GAIN/COLLECT
	 * @param market      市场 CENTER/null 市内/跨市
	 * @return
	 * @throws Exception 
	 */
	@Transactional(value="transactionManagerOrder",propagation=Propagation.REQUIRED)
	public OrderMainBean checkPromotionLimit(OrderMainBean calc_order,String scene,String market) throws Exception {

	    // No limit keys means nothing to check; null tells the caller to keep the order as it is,
	    // the same convention the other branches use for no change.
	    if(calc_order.getLimit_events() == null || calc_order.getLimit_events().size()<=0) return null;
	    
	    // Holds the order sent back by the remote endpoint; stays null when no remote call is made
	    // or the reply has no calc_order entry.
	    OrderMainBean order = null;
	    if (!StringUtils.isEmpty(transpond)){

	      // Orders flagged limit_onlyinmarket skip the remote check and are handled only by the
	      // local pass below.
	      if (!calc_order.isLimit_onlyinmarket()){
	        // 要是transpond不为空则走远程接口
	        // 清楚规则实体，防止大数据包
	        for (OrderSellDetailBean sellitem : calc_order.getSell_details()) {
	          // Rule objects are nulled on every sell row to keep the request body small; this
	          // changes calc_order itself, so the local pass below also sees rows without rules.
	          sellitem.setPop_rules(null);
	        }
	        
	        JSONObject param = new JSONObject();
	        param.put("limit_method","checkPromotionLimit");
	        param.put("calc_order",calc_order);
	        param.put("scene",scene);
	        // The remote request always carries market GLOBAL, the value that doGainLimit and
	        // doCollectLimit treat as the cross-market pass, whatever market the caller passed.
	        param.put("market","GLOBAL");   // 检查市内限量,先传市场替换为全局
	        
	        String paramstr = param.toJSONString();
	        // The response data is cast straight to JSONObject; a calc_order entry is parsed into
	        // a new OrderMainBean holding the remote side's gains and limit_events.
	        ServiceResponse response = RestClientUtils.getRestUtils().sendRequest(calc_order.getEnt_id(),transpond,paramstr);
	        JSONObject json = (JSONObject)response.getData();
	        if (json != null && json.containsKey("calc_order")){
	          order = json.getObject("calc_order",OrderMainBean.class);
	          // 限量后返回更新事件得到取值
	        }else{
	          order = null;
	        }
	      }
	      
	      // 市场是做整单运算
	      market = calc_order.getMarket();    
	    }
  
	    // GAIN: with a remote order, the local check runs on that order and, when it cuts nothing
	    // (null), the remote order is returned as is. affirm is always true here, so doGainLimit
	    // also writes log rows.
	    if ("GAIN".equalsIgnoreCase(scene)){
	      if (order != null){
	        // 返回成功则退出
	        OrderMainBean ord = doGainLimit(order,true,market);
	        if (ord != null) return ord;
	        return order;
	      }else{
	        return doGainLimit(calc_order,true,market);
	      }
	    }else if ("COLLECT".equalsIgnoreCase(scene)){
	      if (order != null){
	        return order;
	      }else{
	        return doCollectLimit(calc_order,true,market);
	      }
	    }
		 
	    // Any other scene is ignored and reported as no change.
	    return null;
	}
	
	/**
	 * 取消使事件
	 * @param ent_id
	 * @param calc_billid
	 * @param onlymarket  true -只选市场限量  false -远程接口
	 * @throws Exception
	 */
	@Transactional(value="transactionManagerOrder",propagation=Propagation.REQUIRED)
	public void clearPromotionLimit(long ent_id,String calc_billid,boolean onlymarket) throws Exception {
	    // The remote call comes first and its reply is ignored; with onlymarket true only the
	    // local log rows are removed.
	    if (!StringUtils.isEmpty(transpond) && !onlymarket){
	      // 要是transpond不为空则走远程接口
	      JSONObject param = new JSONObject();
	      param.put("limit_method","clearPromotionLimit");
	      param.put("ent_id",ent_id);
	      param.put("calc_billid",calc_billid);
	
	      String paramstr = param.toJSONString();
	      RestClientUtils.getRestUtils().sendRequest(ent_id,transpond,paramstr);
	    }

	    FMybatisTemplate storage = null;
	    try{
	      // Each method opens its own order-database template and calls destroy() in finally, so
	      // destroy() runs even when a statement throws.
	      storage = EventRuleUtils.getRuleUtils().getOrderDBTemplate();
	      SqlSessionTemplate db = storage.getSqlSessionTemplate();
   
	      // 删除BILL据限量日志
	      HashMapCase<String,Object>  map = new HashMapCase<String,Object>();
	      map.put("ent_id",ent_id);
	      map.put("calc_billid",calc_billid);
	      // Removes the log rows chosen by ent_id and calc_billid through the delete_EventLimitLog
	      // statement of the event.calc namespace.
	      db.delete(FMybatisTemplate.makeFullSqlStatement("event.calc", "delete_EventLimitLog"), map);
	
	    }finally{
	      if (storage != null) storage.destroy();
	    }
	}

	/**
	 * 确定使用事件
	 * @param ent_id
	 * @param calc_billid
	 * @param billno
	 * @param onlymarket
	 * @throws Exception
	 */
	  @Transactional(value="transactionManagerOrder",propagation=Propagation.REQUIRED)
	  public void affirmPromotionLimit(long ent_id,String calc_billid,String billno,boolean onlymarket) throws Exception {
		// Same order as clearPromotionLimit: the remote affirm first with its reply ignored, then
		// the local update.
		if (!StringUtils.isEmpty(transpond) && !onlymarket){
			// 要是transpond不为空则走远程接口
			JSONObject param = new JSONObject();
			param.put("limit_method","affirmPromotionLimit");
  
			param.put("ent_id",ent_id);
			param.put("calc_billid",calc_billid);
			param.put("billno",billno);
  
			String paramstr = param.toJSONString();
			RestClientUtils.getRestUtils().sendRequest(ent_id,transpond,paramstr);
		}
  
		FMybatisTemplate storage = null;
		try{
			storage = EventRuleUtils.getRuleUtils().getOrderDBTemplate();
			SqlSessionTemplate db = storage.getSqlSessionTemplate();

			// 更新BILL据限量日志
			HashMapCase<String,Object>  map = new HashMapCase<String,Object>();
			map.put("ent_id",ent_id);
			map.put("calc_billid",calc_billid);
			map.put("billno",billno);
			// Rows chosen by ent_id and calc_billid get the final billno, the current time as
			// affirm_time and status Y, the status doGainLimit writes directly and doCollectLimit
			// writes as N.
			map.put("affirm_time",new Date());
			map.put("affirm_status","Y");
	  	   
			db.update(FMybatisTemplate.makeFullSqlStatement("event.calc", "update_EventLimitLog"), map);
  	
		}finally{
			if (storage != null) storage.destroy();
		}
	}
	
	/**
	 * Returns the first element, or N/A when the list is null, empty or starts with a null or
	 * empty string. Spring's StringUtils.isEmpty(Object) only tests a List for null, so the size
	 * check is still needed.
	 */
	private String checkList(List<String> list){
		if (StringUtils.isEmpty(list)) return "N/A";
		if (list.size() <= 0) return "N/A";
		if (StringUtils.isEmpty(list.get(0))) return "N/A";
		return list.get(0);
	}
  
	/**
	 * 计算策略剩余限量
	 * @param ent_id
	 * @param sale_date
	 * @param market    CENTER/null 市场
	 * @param limit_events
     * @return 
	 */
	@Transactional(value="transactionManagerOrder",propagation=Propagation.REQUIRED)
	public Map<String,String> calcRemainderLimit(String limit_mode,long ent_id,Date sale_date,String consumers_id,String market,Map<String,String> limit_events,JSONArray consumers_grps) throws Exception{
		// Nothing to look up: the map is returned unchanged, and null stays null.
		if (limit_events == null || limit_events.size() <= 0) return limit_events;
    JSONArray limitconsumers_grps = null;
    // The local path replaces entries of this list with set(), so working on a copy keeps the
    // caller's list of group strings intact.
    if (consumers_grps != null){
      // 对consumers_grps做一次clone,防止损坏原始consumers_grps
      limitconsumers_grps = (JSONArray) consumers_grps.clone();
    }

    // Only the global lookup (empty market) is forwarded; in-market lookups always read the local
    // log. A remote reply without limit_events yields null, which doGainLimit and doCollectLimit
    // store on the order and then return null.
    if (!StringUtils.isEmpty(transpond) && StringUtils.isEmpty(market)){

      // 要是transpond不为空则走远程接口
      JSONObject param = new JSONObject();
      param.put("limit_method","calcRemainderLimit");

      param.put("limit_mode",limit_mode);
      param.put("ent_id",ent_id);
      param.put("sale_date",sale_date);
      param.put("consumers_id",consumers_id);
      param.put("market",market);
      param.put("limit_events",limit_events);
      param.put("cons_data",limitconsumers_grps);

      String paramstr = param.toJSONString();
      ServiceResponse response = RestClientUtils.getRestUtils().sendRequest(ent_id,transpond,paramstr);
      JSONObject json = (JSONObject)response.getData();
      if (json != null && json.containsKey("limit_events")){
        return (Map<String,String>)json.getObject("limit_events",Map.class);
      }
      return null;
    }

    // An empty limit_mode runs the ITEM pass and then the POLY pass on the same map; each pass
    // rewrites only keys of its own mode, so the second pass keeps the first pass's results.
    if (StringUtils.isEmpty(limit_mode)){

      // 全部模式需要分2次调用
      limit_events  = calcRemainderLimit("ITEM",ent_id,sale_date,consumers_id,market,limit_events,limitconsumers_grps);

      limit_events  = calcRemainderLimit("POLY",ent_id,sale_date,consumers_id,market,limit_events,limitconsumers_grps);

      return limit_events;
    }

    // One set of parallel lists per pop_mode (CONSDAY, CONSTOT, EVTSDAY, EVTSTOT) collects event,
    // policy, coupon type and membership of each key that passes the filters; a list stays null
    // when no key has that pop_mode and is sent to the query as null.
    boolean havelimit = false;
    List<Long>    cons_day_evts = null;
    List<Long>    cons_day_plys = null;
    List<String>  cons_day_cops = null;
    List<String>  cons_day_memberships = null;
    List<Long>    cons_tot_evts = null;
    List<Long>    cons_tot_plys = null;
    List<String>  cons_tot_cops = null;
    List<String>  cons_tot_memberships = null;
    List<Long>    evts_day_evts = null;
    List<Long>    evts_day_plys = null;
    List<String>  evts_day_cops = null;
    List<String>  evts_day_memberships = null;
    List<Long>    evts_tot_evts = null;
    List<Long>    evts_tot_plys = null;
    List<String>  evts_tot_cops = null;
    List<String>  evts_tot_memberships = null;

    Map<String,String> cons_day_allcop = null;
    Map<String,String> cons_tot_allcop = null;
    Map<String,String> evts_day_allcop = null;
    Map<String,String> evts_tot_allcop = null;
    
    for (String key : limit_events.keySet()){
      // Key parts after splitting on underscore: 0 mode ITEM or POLY, 1 event id or scd, 2 policy
      // id, 3 event level, 4 coupon type or % for any, 5 membership, 6 pop_mode. E.g.
      // POLY_1001_5_1_%_VIP_CONSDAY gives scd 1001, policy 5, level 1, any coupon type, membership
      // VIP, member daily limit. A key with fewer than seven parts makes the indexing throw.
      String[] ss = key.split("_");
      String mode = ss[0];
      long evt_scd = Long.parseLong(ss[1]);
      long ply_id = Long.parseLong(ss[2]);
      String cop_type = ss[4];
      String pop_mode = ss[6];
      String membership = ss[5];

      // 模式不匹配
      if (!limit_mode.equalsIgnoreCase(mode) || "INMARKET".equalsIgnoreCase(pop_mode)) continue;

      // 市场处理
      String inmarketkey = ss[0]+"_"+ss[1]+"_"+ss[2]+"_"+ss[3]+"_"+ss[4]+"_"+ss[5]+"_INMARKET";
      // A companion key with the same first six parts and pop_mode INMARKET marks the limit as
      // in-market; marker keys are skipped above. Without a market only limits lacking the marker
      // are read, with a market only those having it, so each limit is served by exactly one of
      // the two lookups.
      boolean inmarket = limit_events.keySet().contains(inmarketkey);
      if (StringUtils.isEmpty(market) && inmarket) continue;   // 无选市场且市内的不走
      if (!StringUtils.isEmpty(market) && !inmarket) continue; // 选市场但不是市内的不走
    
      if ("CONSDAY".equalsIgnoreCase(pop_mode)){
        if (cons_day_evts ==  null) cons_day_evts = new ArrayList<Long>();
        if (cons_day_plys ==  null) cons_day_plys = new ArrayList<Long>();
        if (cons_day_cops ==  null) cons_day_cops = new ArrayList<String>();
        if (cons_day_memberships ==  null) cons_day_memberships = new ArrayList<String>();
        cons_day_evts.add(evt_scd);
        cons_day_plys.add(ply_id);
        cons_day_cops.add(cop_type);
        cons_day_memberships.add(membership);
        havelimit = true;
        
        // For POLY keys with coupon type %, the policy id also goes into a per-mode map, so a
        // policy listed twice is sent only once in the allcop list.
        if ("POLY".equalsIgnoreCase(limit_mode) && "%".equals(cop_type)){
          if (cons_day_allcop == null) cons_day_allcop = new HashMap<String,String>();
          cons_day_allcop.put(String.valueOf(ply_id),cop_type);
        }

      }else if ("CONSTOT".equalsIgnoreCase(pop_mode)){
        if (cons_tot_evts ==  null) cons_tot_evts = new ArrayList<Long>();
        if (cons_tot_plys ==  null) cons_tot_plys = new ArrayList<Long>();
        if (cons_tot_cops ==  null) cons_tot_cops = new ArrayList<String>();
        if (cons_tot_memberships ==  null) cons_tot_memberships = new ArrayList<String>();
        
        cons_tot_evts.add(evt_scd);
        cons_tot_plys.add(ply_id);
        cons_tot_cops.add(cop_type);
        cons_tot_memberships.add(membership);
        havelimit = true;
        
        if ("POLY".equalsIgnoreCase(limit_mode) && "%".equals(cop_type)){
          if (cons_tot_allcop == null) cons_tot_allcop = new HashMap<String,String>();
          cons_tot_allcop.put(String.valueOf(ply_id),cop_type);
        }
      }else if ("EVTSDAY".equalsIgnoreCase(pop_mode)){
        if (evts_day_evts ==  null) evts_day_evts = new ArrayList<Long>();
        if (evts_day_plys ==  null) evts_day_plys = new ArrayList<Long>();
        if (evts_day_cops ==  null) evts_day_cops = new ArrayList<String>();
        if (evts_day_memberships ==  null) evts_day_memberships = new ArrayList<String>();
        
        evts_day_evts.add(evt_scd);
        evts_day_plys.add(ply_id);
        evts_day_cops.add(cop_type);
        evts_day_memberships.add(membership);
        havelimit = true;
        
        if ("POLY".equalsIgnoreCase(limit_mode) && "%".equals(cop_type)){
          if (evts_day_allcop == null) evts_day_allcop = new HashMap<String,String>();
          evts_day_allcop.put(String.valueOf(ply_id),cop_type);
        }
      }else if ("EVTSTOT".equalsIgnoreCase(pop_mode)){
        if (evts_tot_evts ==  null) evts_tot_evts = new ArrayList<Long>();
        if (evts_tot_plys ==  null) evts_tot_plys = new ArrayList<Long>();
        if (evts_tot_cops ==  null) evts_tot_cops = new ArrayList<String>();
        if (evts_tot_memberships ==  null) evts_tot_memberships = new ArrayList<String>();
        
        evts_tot_evts.add(evt_scd);
        evts_tot_plys.add(ply_id);
        evts_tot_cops.add(cop_type);
        evts_tot_memberships.add(membership);
        havelimit = true;
        
        if ("POLY".equalsIgnoreCase(limit_mode) && "%".equals(cop_type)){
          if (evts_tot_allcop == null) evts_tot_allcop = new HashMap<String,String>();
          evts_tot_allcop.put(String.valueOf(ply_id),cop_type);
        }
      }
    }
    
    // 没有限量策略
    if (!havelimit) return limit_events;

    FMybatisTemplate storage = null;
    try{
      storage = EventRuleUtils.getRuleUtils().getOrderDBTemplate();
      SqlSessionTemplate db = storage.getSqlSessionTemplate();
      
      // 查询过去30分钟以外消耗的
      HashMapCase<String,Object>  map = new HashMapCase<String,Object>();
      // The cutoff is thirty minutes before now; this first put is dropped by clear() below and
      // the value is put again after the map is rebuilt.
      Calendar overtime = Calendar.getInstance();
      // 查询超过30分钟前待返完成的数据
      overtime.add(Calendar.MINUTE, -30);
      map.put("affirm_time",overtime.getTime());

      //跨天查询，不能无脑拿日期去
      SimpleDateFormat datefmt = new SimpleDateFormat("yyyy-MM-dd");
      // Rebuilds the query parameters: saledate is the sale date as yyyy-MM-dd and a null
      // consumers_id is sent as an empty string.
      map.clear();
      map.put("ent_id",ent_id);
      map.put("saledate",datefmt.format(sale_date));
      map.put("consumers_id",consumers_id==null?"":consumers_id);
      map.put("market",market);
      map.put("cons_day_evts",cons_day_evts);
      map.put("cons_day_plys",cons_day_plys);
      map.put("cons_day_cops",cons_day_cops);
      map.put("cons_tot_evts",cons_tot_evts);
      map.put("cons_tot_plys",cons_tot_plys);
      map.put("cons_tot_cops",cons_tot_cops);
      map.put("evts_day_evts",evts_day_evts);
      map.put("evts_day_plys",evts_day_plys);
      map.put("evts_day_cops",evts_day_cops);
      map.put("evts_tot_evts",evts_tot_evts);
      map.put("evts_tot_plys",evts_tot_plys);
      map.put("evts_tot_cops",evts_tot_cops);

      if (cons_day_memberships ==  null) cons_day_memberships = new ArrayList<String>();
      if (cons_tot_memberships ==  null) cons_tot_memberships = new ArrayList<String>();
      if (evts_day_memberships ==  null) evts_day_memberships = new ArrayList<String>();
      if (evts_tot_memberships ==  null) evts_tot_memberships = new ArrayList<String>();
      
      // Group entries of the form prefix#value are cut to the part after the first #, e.g.
      // VIP#8801 becomes 8801, the same value doGainLimit stores in cstr3; the list is only sent
      // when it has entries.
      if(limitconsumers_grps != null && limitconsumers_grps.size()>0){
          for(int i = 0 ; i < limitconsumers_grps.size() ; i++){
              if (limitconsumers_grps.get(i) != null && limitconsumers_grps.get(i).toString().indexOf("#") != -1){
                  limitconsumers_grps.set(i, limitconsumers_grps.get(i).toString().substring(limitconsumers_grps.get(i).toString().indexOf("#")+1));
              }
          }
          map.put("consumers_grps",limitconsumers_grps==null?"":limitconsumers_grps);
      }
      map.put("affirm_time",overtime.getTime());

      //组装allcop数据
      if (cons_day_allcop != null) map.put("cons_day_allcop",Arrays.asList(cons_day_allcop.keySet().toArray()));
      if (cons_tot_allcop != null) map.put("cons_tot_allcop",Arrays.asList(cons_tot_allcop.keySet().toArray()));
      if (evts_day_allcop != null) map.put("evts_day_allcop",Arrays.asList(evts_day_allcop.keySet().toArray()));
      if (evts_tot_allcop != null) map.put("evts_tot_allcop",Arrays.asList(evts_tot_allcop.keySet().toArray()));

      List<Map<String,Object>> limits = null;
      // POLY limits sum log rows by event scd and the rows carry evt_scd and evt_level; ITEM
      // limits sum by event id and rows carry evt_id. The matching loop below reads the fields
      // that fit each statement.
      if ("POLY".equalsIgnoreCase(limit_mode)){
        // 消耗日志按SCD都进统计
        limits = db.selectList(FMybatisTemplate.makeFullSqlStatement("event.calc", "select_EventLimitLogByScd"), map);
      }else{
        // 消耗按EVT直接统计
        limits = db.selectList(FMybatisTemplate.makeFullSqlStatement("event.calc", "select_EventLimitLogByEvt"), map);
      }
      
      // 处理结果,把策略剩余数填充到
      for (String key : limit_events.keySet()){
        // Second pass over the keys with the same mode and market filters, so exactly the keys
        // that fed the query get their value rewritten.
        String[] ss = key.split("_");
        String mode = ss[0];
        long evt_scd = Long.parseLong(ss[1]);
        long ply_id = Long.parseLong(ss[2]);
        int  evt_level = Integer.parseInt(ss[3]);
        String cop_type = ss[4];
        String pop_mode = ss[6];

        // 模式不匹配
        if (!limit_mode.equalsIgnoreCase(mode) || "INMARKET".equalsIgnoreCase(pop_mode)) continue;
        
        // 市场处理
        String inmarketkey = ss[0]+"_"+ss[1]+"_"+ss[2]+"_"+ss[3]+"_"+ss[4]+"_"+ss[5]+"_INMARKET";
        boolean inmarket = limit_events.keySet().contains(inmarketkey);
        if (StringUtils.isEmpty(market) && inmarket) continue;   // 无选市场且市内的不走
        if (!StringUtils.isEmpty(market) && !inmarket) continue; // 选市场但不是市内的不走
        
        // 格式 lmcs,lmsl,lmje|sycs,sysl,syje
        // 如果已经返回完了可用限量就如果为0
        int sycs = 0;
        // Consumed count, quantity and amount stay zero when no log row matches, which leaves the
        // full limit available.
        double sysl = 0;
        double syje = 0;
        // 查找匹配日志，匹配不到返回可用限量，匹配到要剩的限量	
        if (limits != null && limits.size() > 0){
          // The first row matching event, policy, level (POLY only), pop_mode and coupon type is
          // taken; % in the key or in the row matches any coupon type.
          for (Map<String,Object> mp : limits){
            if ("POLY".equalsIgnoreCase(limit_mode)){
              if ((evt_scd == Long.parseLong(mp.get("evt_scd").toString()))
                  && (ply_id == Long.parseLong(mp.get("policy_id").toString()))
                  && (evt_level == Long.parseLong(mp.get("evt_level").toString()))
                  && ("%".equals(cop_type) || (cop_type.equalsIgnoreCase(mp.get("cop_type").toString())) 
                  || "%".equals(mp.get("cop_type").toString()))
                  && (pop_mode.equalsIgnoreCase(mp.get("popmode").toString())))
              {
                sycs = Integer.parseInt(mp.get("popcs").toString());
                sysl = Double.parseDouble(mp.get("popsl").toString());
                syje = Double.parseDouble(mp.get("popje").toString());
                break;
              }
            }else{
              if ((evt_scd == Long.parseLong(mp.get("evt_id").toString()))
                  && (ply_id == Long.parseLong(mp.get("policy_id").toString()))
                  && ("%".equals(cop_type) || (cop_type.equalsIgnoreCase(mp.get("cop_type").toString())) 
                  || "%".equals(mp.get("cop_type").toString()))
                  && (pop_mode.equalsIgnoreCase(mp.get("popmode").toString())))
              {
                sycs = Integer.parseInt(mp.get("popcs").toString());
                sysl = Double.parseDouble(mp.get("popsl").toString());
                syje = Double.parseDouble(mp.get("popje").toString());
                break;
              }		
            }
          }
        }
            
        // Keeps only the limit part before | and appends the consumed figures, so repeated lookups
        // replace rather than stack them. E.g. 3,0,0 with a row of popcs 2 becomes
        // 3,0,0|2,0.0,0.0, as doubles print with a decimal point. put on an existing key leaves
        // the key set unchanged, so the iteration stays valid.
        StringBuffer sb = new StringBuffer(limit_events.get(key).split("\\|")[0]);
        sb.append("|"); sb.append(sycs);
        sb.append(","); sb.append(sysl);
        sb.append(","); sb.append(syje);
		 	 
        // 重新设置
        limit_events.put(key,sb.toString());

      }
    }finally{
      if (storage != null) storage.destroy();
    }
    return limit_events;
  }
	
	/**
	 * Readable label for the four pop_modes used in the messages below; any other mode gives null.
	 */
	private String getLimitDesc(String pop_mode){
		if ("CONSDAY".equalsIgnoreCase(pop_mode)) return "会员日限量";
		if ("CONSTOT".equalsIgnoreCase(pop_mode)) return "会员总限量";
		if ("EVTSDAY".equalsIgnoreCase(pop_mode)) return "活动日限量";
		if ("EVTSTOT".equalsIgnoreCase(pop_mode)) return "活动总限量";
		return null;
	}

  /**
   * 计算优惠执行  
   * @throws Exception 
   */
  public OrderMainBean doGainLimit(OrderMainBean calc_order,boolean affirm,String market) throws Exception{

    // Works on the order's gain list: refreshes consumed figures, compares what remains of each
    // limit with the matching gains, cuts gains and their row allotments that exceed it, and with
    // affirm true logs the gains still returned. Returns the order when anything was cut,
    // otherwise null.
    Map<String,String> limit_events = calc_order.getLimit_events();
    JSONArray consumers_grps = null;
    // The consumers_grps entry must be a JSONArray for this cast.
    if(calc_order.getConsumers_data()!= null){
    	consumers_grps = (JSONArray)calc_order.getConsumers_data().get("consumers_grps");
    }

    // 可能要多次计算策略剩余的限量    NULL全局/CENTER市场
    if (StringUtils.isEmpty(market) || !"GLOBAL".equalsIgnoreCase(market)){
      // 先查市内剩余限量
      limit_events = calcRemainderLimit("POLY",calc_order.getEnt_id(),calc_order.getSale_date(),calc_order.getConsumers_id(),calc_order.getMarket(),limit_events,consumers_grps);
    }
  
    if (StringUtils.isEmpty(market) || "GLOBAL".equalsIgnoreCase(market)){
      // 再查全局剩余限量
      limit_events = calcRemainderLimit("POLY",calc_order.getEnt_id(),calc_order.getSale_date(),calc_order.getConsumers_id(),null,limit_events,consumers_grps);
    }
  
    // The refreshed map is stored before the empty check, so a null lookup result also clears the
    // order's limit_events.
    calc_order.setLimit_events(limit_events);
    if (limit_events == null || limit_events.size() <= 0) return null;

    boolean change = false;
    // 比较剩余限量跟优惠实际数据
    for (String key : limit_events.keySet()){
      String[] ss = key.split("_");
      long evt_scd = Long.parseLong(ss[1]);
      long ply_id = Long.parseLong(ss[2]);
      int  evt_level = Integer.parseInt(ss[3]);
      String cop_type = ss[4];
      String pop_mode = ss[6];
      
      // Marker keys carry no figures of their own.
      if ("INMARKET".equalsIgnoreCase(pop_mode)) continue;
      
      // 市场处理
      if (!StringUtils.isEmpty(market)){
        String inmarketkey = ss[0]+"_"+ss[1]+"_"+ss[2]+"_"+ss[3]+"_"+ss[4]+"_"+ss[5]+"_INMARKET";
        boolean inmarket = calc_order.getLimit_events().keySet().contains(inmarketkey);
        if ("GLOBAL".equalsIgnoreCase(market)  && inmarket) continue;   // 全局且是市内的不走
        if (!"GLOBAL".equalsIgnoreCase(market) && !inmarket) continue;  // 选市场但不是市内的不走
      }

      // Value layout is limit|consumed, each part count,quantity,amount. A key without a consumed
      // part was not rewritten by a lookup and is not compared.
      String[] sss = calc_order.getLimit_events().get(key).split("\\|");
      // 总跟用跟剩的三组数据
      ss = sss[0].split(",");
      int lmcs = Integer.parseInt(ss[0]); // 限量次数
      double lmsl = Double.parseDouble(ss[1]); // 限量数量
      double lmje = Double.parseDouble(ss[2]); // 限量金额
      
      int  sycs = 0;      // 剩余次数
      double sysl = 0;      // 剩余数量
      double syje = 0;      // 剩余金额
      
      if (sss.length > 1){
        ss = sss[1].split(",");
        sycs = Integer.parseInt(ss[0]);
        sysl = Double.parseDouble(ss[1]);
        syje = Double.parseDouble(ss[2]);

        // Count limit: remaining = limit minus consumed, floored at zero. Each matching gain
        // counts as one use for this bill, so gains are cut only when no use is left; e.g. limit 3
        // with 3 logged leaves 0 and every matching gain is zeroed, while 2 logged leaves 1 and
        // nothing is cut.
        if (lmcs > 0){
          // 有限量次数
          sycs =  lmcs - sycs;
          if (sycs < 0) sycs = 0;
          
          int cs = 0;
          for (int i=0; i<calc_order.getGainslist().size();i++)
          {
            EventCalcGain gain = calc_order.getGainslist().get(i);
            // A gain matches on event scd, policy, level and coupon type, with % in the key
            // matching any type.
            if ((evt_scd == gain.getCoprule().getEvt_scd())
                && (ply_id == gain.getCoprule().getPolicy_id())
                && (evt_level == gain.getCoprule().getEvt_level())
                && ("%".equals(cop_type) || (cop_type.equalsIgnoreCase(gain.getCoprule().getCop_type()))))
            {
              // 本单只计一次
              cs = 1;
              if (cs > sycs){
                // 累计次数超过剩余限量过系数不能再返还卷
                // 存在同一次收银，优惠券跟积分次数会算两次。
                change = true;
                // 积分
                double dje = gain.getGainje();
                // 超出限量的减少goupons列表
                gain.setGaindesc(MessageSourceHelper.formatMessage("活动有[{0}{1}次],只剩{2}次可返",new Object[]{getLimitDesc(pop_mode),lmcs,sycs}));
                // The gain stays with amount zero and an explanatory description; the affirm step
                // logs only positive amounts, so it is not counted.
                gain.setGainje(0);

                // 找到前面是否有此数据,有也不用返回
                for (int j=0;j<i;j++){
                  if (PrecisionUtils.doubleCompare(calc_order.getGainslist().get(j).getGainje(), 0, 2)==0
                      && calc_order.getGainslist().get(j).getCoprule().getPolicy_id() == gain.getCoprule().getPolicy_id()){
                    // 直接删除
                    calc_order.getGainslist().remove(i); i--;
                    break;
                  }
                }
                
                // Allotments on sell rows matching the gain's event id, the policy and the coupon
                // type are reduced by the gain's former amount and dropped at zero or below; j
                // steps back after each removal.
                for (OrderSellDetailBean sell : calc_order.getSell_details()){
                  List<OrderCopGainAllotBean> allots = sell.getCoupon_gains();
                  if (allots == null) continue;
                  for (int j=0;j<allots.size();j++){
                    OrderCopGainAllotBean allot = allots.get(j);
                    if ((gain.getCoprule().getEvt_id() == allot.getEvent_id())
                        && (ply_id == allot.getPolicy_id())
                        && ("%".equals(cop_type) || (cop_type.equalsIgnoreCase(allot.getCoupon_type()))))
                    {
                      allot.setAmount(PrecisionUtils.doubleConvert(allot.getAmount() - dje));
                      if (PrecisionUtils.doubleCompare(allot.getAmount(),0, 2) <= 0){
                        allots.remove(j); j--;
                      }
                    }
                  }
                }
              }
            }
          }
        }
        // 超过限量部分的返还明细全不要;
        
        if (lmsl > 0){
          // 有限量商品数
          sysl = PrecisionUtils.doubleConvert(lmsl - sysl,4);
          // Quantity limit: each matching gain counts as one piece. With limit 5 and 3 logged, 2
          // remain, so the first two matching gains are kept and the third and later are zeroed.
          if (sysl < 0) sysl = 0;
          
          int last = -1;
          double maxje = 0;
          int sl = 0;
          for (int i=0; i<calc_order.getGainslist().size();i++)
          {
            EventCalcGain gain = calc_order.getGainslist().get(i);
            if ((evt_scd == gain.getCoprule().getEvt_scd())
                && (ply_id == gain.getCoprule().getPolicy_id())
                && (evt_level == gain.getCoprule().getEvt_level())
                && ("%".equals(cop_type) || (cop_type.equalsIgnoreCase(gain.getCoprule().getCop_type()))))
            {
              //则累计计数
              sl = sl + 1;
              if (sl > sysl){
                change = true;
                
                double dje = gain.getGainje();
                gain.setGaindesc(MessageSourceHelper.formatMessage("活动有[{0}{1}张],只剩{2}张已返完(本行原返{3}元)",new Object[]{getLimitDesc(pop_mode),(int)lmsl,(int)sysl,gain.getGainje()}));
                gain.setGainje(0);

                // Unlike the count branch, only allotments whose coupon account equals the gain's
                // account are touched, and they are removed whole rather than reduced.
                for (OrderSellDetailBean sell : calc_order.getSell_details()){
                  List<OrderCopGainAllotBean> allots = sell.getCoupon_gains();
                  if (allots == null) continue;
                  for (int j=0;j<allots.size();j++){
                    OrderCopGainAllotBean allot = allots.get(j);
                    if ((gain.getCoprule().getEvt_id() == allot.getEvent_id()) 
                        && (ply_id == allot.getPolicy_id())
                        && ("%".equals(cop_type) || (cop_type.equalsIgnoreCase(allot.getCoupon_type())))
                        && (gain.getAccount().equals(allot.getCoupon_account())))
                    {
                      allots.remove(j); j--;   
                    }
                  }
                }
              }
            }
          }
        }

        // Amount limit: matching gains are summed in list order; those within the remainder
        // (compared to two decimals) are left alone and the one that crosses it is cut by the
        // excess cje, so the running total ends exactly at the remainder. Every later matching
        // gain is then cut to zero, since the total already equals the remainder.
        if (lmje > 0){
          // 有限量商品金额
          syje = PrecisionUtils.doubleConvert(lmje - syje);


          if (syje < 0) syje = 0;
          
          int last = -1;
          double maxje = 0;
          double hjje = 0;
          for (int i=0; i<calc_order.getGainslist().size();i++)
          {
            EventCalcGain gain = calc_order.getGainslist().get(i);
            if ((evt_scd == gain.getCoprule().getEvt_scd())
                && (ply_id == gain.getCoprule().getPolicy_id())
                && (evt_level == gain.getCoprule().getEvt_level())
                && ("%".equals(cop_type) || (cop_type.equalsIgnoreCase(gain.getCoprule().getCop_type()))))
            {
              // E.g. limit 100 with 70 logged leaves 30; gains 20 and 25: 20 fits, then the total
              // 45 is 15 over, so the second gain drops to 10 and the total is set back to 30.
              hjje = PrecisionUtils.doubleConvert(hjje + gain.getGainje());
              //则累计计数
              if (PrecisionUtils.doubleCompare(hjje,syje,2) <= 0) continue;

              change = true;

              double cje = PrecisionUtils.doubleConvert(hjje - syje); hjje = PrecisionUtils.doubleConvert(hjje - cje);
              
              gain.setGaindesc(MessageSourceHelper.formatMessage("活动有[{0}{1}元],只剩{2}元已返完(本行原返{3}元)",new Object[]{getLimitDesc(pop_mode),lmje,syje,gain.getGainje()}));

              gain.setGainje(PrecisionUtils.doubleConvert(gain.getGainje() - cje));
              if (gain.getGainje() <= 0){
                
              }

              // maxje sums the matching allotment amounts across rows and last keeps the row
              // number of the last matching allotment, the base for spreading the excess.
              maxje = 0;

              // 统计分摊基数及最后一行
              for (OrderSellDetailBean sell : calc_order.getSell_details()){
                List<OrderCopGainAllotBean> allots = sell.getCoupon_gains();
                if (allots == null) continue;
                for (int j=0;j<allots.size();j++){
                  OrderCopGainAllotBean allot = allots.get(j);
                  if ((gain.getCoprule().getEvt_id() == allot.getEvent_id())
                      && (ply_id == allot.getPolicy_id())
                      && ("%".equals(cop_type) || (cop_type.equalsIgnoreCase(allot.getCoupon_type()))))
                  {
                    maxje = PrecisionUtils.doubleConvert(maxje + allot.getAmount());
                    last = sell.getRowno();
                  }
                }
              }

              // 超过部分分摊
              double sje = cje;
              // The excess is spread over matching allotments in proportion to their amounts, each
              // capped at its own amount, and the row marked last takes what is left so the parts
              // add up to cje. E.g. excess 15 over allotments 6 and 19: the first gives up 3.6,
              // the last the remaining 11.4, leaving 2.4 and 7.6.
              for(OrderSellDetailBean sell: calc_order.getSell_details()){
                List<OrderCopGainAllotBean> allots = sell.getCoupon_gains();
                if (allots == null) continue;
                for (int j=0;j<allots.size();j++){
                  // 判断领券行   
                  OrderCopGainAllotBean allot = allots.get(j);
                  if ((gain.getCoprule().getEvt_id() == allot.getEvent_id()) 
                      && (ply_id == allot.getPolicy_id())
                      && ("%".equals(cop_type) || (cop_type.equalsIgnoreCase(allot.getCoupon_type()))))
                  {
                    double je = 0;

                    // 最后一行直接分摊
                    if (sell.getRowno() == last){
                      je = sje;
                    }else{
                      je = PrecisionUtils.doubleConvert(cje * allot.getAmount() / maxje);
                    }

                    // 不能大于自己的
                    if (allot.getAmount() < je) je = allot.getAmount();
                    sje = PrecisionUtils.doubleConvert(sje - je);

                    // 都不用再显示本行
                    je = PrecisionUtils.doubleConvert(allot.getAmount() - je);

                    // 设置
                    allot.setAmount(je);

                    // je now holds the allotment's amount after the cut; allotments at zero or
                    // below are removed.
                    if (je <= 0){
                      allots.remove(j); j--;  
                    }
                  }
                }
              }
            }
          }
        }
      }
    }

    // With affirm false nothing is logged; the result only reports whether anything was cut.
    if (!affirm){
      return change?calc_order:null;
    }
    
    FMybatisTemplate storage = null;
    try{
      storage = EventRuleUtils.getRuleUtils().getOrderDBTemplate();
      SqlSessionTemplate db = storage.getSqlSessionTemplate();

      //跨天查询，不能无脑拿日期去
      SimpleDateFormat datefmt = new SimpleDateFormat("yyyy-MM-dd");

      // -- 写日志
      List<Map<String,Object>> insertlist = new ArrayList<Map<String,Object>>();

      // 优惠券每行存放事件值
      for (int i=0;i<calc_order.getGainslist().size();i++){
        // One log row per event, policy, membership and coupon type: each gain with a positive
        // amount after the cuts either adds to an existing row or starts a new one.
        EventCalcGain gain = calc_order.getGainslist().get(i);

        // Gains zeroed above are not logged, so they consume nothing.
        if (gain.getGainje() <= 0) continue;

        // 找到返当前行的事件,以事件计算
        String limit_mode = null;
        String limit_membership = null;
        String limit_membership_phkey = null;
        // The first non-marker key matching the gain supplies limit mode and membership; a gain
        // with no matching key is not logged.
        for (String key : calc_order.getLimit_events().keySet()){
          String[] ss = key.split("_");
          String lmt_mode = ss[0];
          long evt_scd = Long.parseLong(ss[1]);
          long ply_id = Long.parseLong(ss[2]);
          int  evt_level = Integer.parseInt(ss[3]);
          String cop_type = ss[4];
          String pop_mode = ss[6];
          String membership = ss[5];
          
          if ("INMARKET".equalsIgnoreCase(pop_mode)) continue;
          
          if (evt_scd == gain.getCoprule().getEvt_scd()
            && ply_id == gain.getCoprule().getPolicy_id()
            && evt_level == gain.getCoprule().getEvt_level()
            && ("%".equals(cop_type) || (cop_type.equalsIgnoreCase(gain.getCoprule().getCop_type()))))
          {
            limit_mode = lmt_mode;
            limit_membership = membership;
            break;
          }
        }
        
        if (StringUtils.isEmpty(limit_mode)) continue;

        // Group entries have the form membership#value; the value after # of the entry whose
        // prefix equals the limit's membership becomes limit_membership_phkey, and when several
        // match the last one wins.
        if (calc_order.getConsumers_data() != null){
            Map<String,Object> cons_data =calc_order.getConsumers_data();
            if(cons_data.get("consumers_grps")!=null){
            	List<String> cons_grps = new ArrayList<String>((List<String>)cons_data.get("consumers_grps"));
                if(cons_grps!=null && cons_grps.size()>0){
                    for(int xx =0 ;xx < cons_grps.size() ; xx++){
                        if(cons_grps.get(xx)!=null && cons_grps.get(xx).indexOf("#") != -1 && limit_membership.equals(cons_grps.get(xx).subSequence(0, cons_grps.get(xx).indexOf("#")))){
                            limit_membership_phkey = cons_grps.get(xx).substring(cons_grps.get(xx).indexOf("#")+1);
                        }
                    }
                }
            }
        }
        
        Map<String,Object> instmap = null;
        // 找相同数据,如果找到则累计
        for (Map<String,Object> mp : insertlist){
          long evt_id = Long.parseLong(mp.get("evt_id").toString());
          long ply_id = Long.parseLong(mp.get("policy_id").toString());
          String cop_type = mp.get("cop_type").toString();
          String membership = "";
          if (mp.containsKey("cstr3")) membership = mp.get("cstr3").toString();
          
          if (evt_id == gain.getCoprule().getEvt_id()
              && ply_id == gain.getCoprule().getPolicy_id()
              && (StringUtils.isEmpty(limit_membership) && StringUtils.isEmpty(membership)
                  || (!StringUtils.isEmpty(limit_membership) && membership.equals(limit_membership_phkey)))
              && ("%".equals(cop_type) || (cop_type.equalsIgnoreCase(gain.getCoprule().getCop_type()))))
          {
            instmap = mp; break;
          }
        }

        if (instmap != null){
          // Aggregation adds one to popsl and the gain amount to popje while popcs stays 1, so a
          // bill counts as one use however many gains it returns.
          instmap.put("popsl",1+Integer.parseInt(instmap.get("popsl").toString()));
          instmap.put("popje",PrecisionUtils.doubleConvert(gain.getGainje() + Double.parseDouble(instmap.get("popje").toString())));
          continue;
        }
        
        // New rows are written with status Y at once, popcs and popsl 1 and popje the gain amount;
        // cstr2 holds the membership and cstr3 the group value, both left empty when missing or
        // equal to the text null.
        instmap = new HashMapCase<String,Object>();
        instmap.put("seqno",UniqueID.getUniqueID());
        // 不用bill_id
        instmap.put("ent_id",calc_order.getEnt_id());
        instmap.put("evt_id",gain.getCoprule().getEvt_id());
        instmap.put("evt_scd",gain.getCoprule().getEvt_scd());
        instmap.put("evt_level",gain.getCoprule().getEvt_level());
        instmap.put("corp_id",gain.getCoprule().getCorp_id());
        instmap.put("policy_id",gain.getCoprule().getPolicy_id());
        instmap.put("cop_type",gain.getCoprule().getCop_type());
        instmap.put("limit_mode",limit_mode);
        instmap.put("billno",calc_order.getBillno());
        instmap.put("saledate",datefmt.format(calc_order.getSale_date()));
        instmap.put("consumers_id",calc_order.getConsumers_id()==null?"":calc_order.getConsumers_id());
        instmap.put("market",calc_order.getMarket());
        instmap.put("popcs", 1);
        instmap.put("popsl", 1);
        instmap.put("popje", gain.getGainje());
        instmap.put("affirm_time",new Date());
        instmap.put("affirm_status","Y");
        instmap.put("cstr2", "");
        instmap.put("cstr3", "");
        if(limit_membership != null && !"null".equalsIgnoreCase(limit_membership)){
        	instmap.put("cstr2", limit_membership);
        }
        if(limit_membership_phkey != null && !"null".equalsIgnoreCase(limit_membership_phkey)){
        	instmap.put("cstr3", limit_membership_phkey);
        }
        insertlist.add(instmap);
      }
      
      // Each collected row is a separate insert_EventLimitLog insert.
      if (insertlist != null && insertlist.size()>0){
        for (Map<String,Object> mp : insertlist){
          db.insert(FMybatisTemplate.makeFullSqlStatement("event.calc", "insert_EventLimitLog"), mp);
        }				
      }      
    
    }finally{
      if (storage != null) storage.destroy();
    }

    // Returns the order when any gain was cut, whether or not rows were written.
    return change?calc_order:null;
  }

  // 是否参与统计
  protected boolean isJoinLimit(OrderSellDetailBean sellitem){
    // Sell rows flagged Z, B or 9, in any case, neither count toward limits nor get checked
    // against them.
    if ("Z".equalsIgnoreCase(sellitem.getFlag())) return false;
    if ("B".equalsIgnoreCase(sellitem.getFlag())) return false;
    if ("9".equalsIgnoreCase(sellitem.getFlag())) return false;
    return true;
  }

  // 是否参加限量统计的促销
  protected boolean isLimitPop(OrderSellPopBean pop){
    // Only promotions with pop_mode 0 take part; doCollectLimit sets X on those it switches off,
    // which keeps them out of later passes and of the log.
    if ("0".equals(pop.getPop_mode())) return true;
    return false;
  }

  /**
   * 计算收银执行  
   * @throws Exception 
   */
  protected OrderMainBean doCollectLimit(OrderMainBean calc_order,boolean affirm,String market) throws Exception{

    // Works on the promotions of the sell rows rather than on gains: limits are refreshed for ITEM
    // and POLY keys, promotions that would exceed a limit are switched off, and log rows are
    // written only when affirm is true and nothing had to be switched off.
    Map<String,String> limit_events = calc_order.getLimit_events();
    JSONArray consumers_grps = null;
    if(calc_order.getConsumers_data()!= null){
    	consumers_grps = (JSONArray) calc_order.getConsumers_data().get("consumers_grps");
    }

    // 可能要多次计算策略剩余的限量
    if (StringUtils.isEmpty(market) || !"GLOBAL".equalsIgnoreCase(market)){
      // 先查市内剩余限量
      limit_events = calcRemainderLimit(null,calc_order.getEnt_id(),calc_order.getSale_date(),calc_order.getConsumers_id(),calc_order.getMarket(),limit_events,consumers_grps);
    }
  
    // The lookups pass a null limit_mode, so both ITEM and POLY keys are refreshed; the market
    // choice works as in doGainLimit.
    if (StringUtils.isEmpty(market) || "GLOBAL".equalsIgnoreCase(market)){
      // 再查全局剩余限量
      limit_events = calcRemainderLimit(null,calc_order.getEnt_id(),calc_order.getSale_date(),calc_order.getConsumers_id(),null,limit_events,consumers_grps);
    }
  
    calc_order.setLimit_events(limit_events);
    if (limit_events == null || limit_events.size() <= 0) return null;

    boolean change = false;
    // 比较剩余限量跟优惠实际数据
    for (String key : limit_events.keySet()){
      String[] ss = key.split("_");
      String mode = ss[0];
      // For ITEM keys field 1 is compared with the promotion's event id, for POLY keys with its
      // event scd.
      long evt_id = Long.parseLong(ss[1]);
      long ply_id = Long.parseLong(ss[2]);
      int  evt_level = Integer.parseInt(ss[3]);
      String cop_type = ss[4];
      String pop_mode = ss[6];
      
      if ("INMARKET".equalsIgnoreCase(pop_mode)) continue;
      
      // 市场处理
      if (!StringUtils.isEmpty(market)){
        String inmarketkey = ss[0]+"_"+ss[1]+"_"+ss[2]+"_"+ss[3]+"_"+ss[4]+"_"+ss[5]+"_INMARKET";
        boolean inmarket = calc_order.getLimit_events().keySet().contains(inmarketkey);
        if ("GLOBAL".equalsIgnoreCase(market)  && inmarket) continue;   // 全局且是市内的不走
        if (!"GLOBAL".equalsIgnoreCase(market) && !inmarket) continue;  // 选市场但不是市内的不走
      }

      String[] sss = calc_order.getLimit_events().get(key).split("\\|");
      // 总跟用跟剩的三组数据
      ss = sss[0].split(",");
      int lmcs = Integer.parseInt(ss[0]); // 限量次数
      double lmsl = Double.parseDouble(ss[1]); // 限量数量
      double lmje = Double.parseDouble(ss[2]); // 限量金额
      
      int  sycs = 0;      // 剩余次数
      double sysl = 0;      // 剩余数量
      double syje = 0;      // 剩余金额
      
      if (sss.length > 1){
        ss = sss[1].split(",");
        sycs = Integer.parseInt(ss[0]);
        sysl = Double.parseDouble(ss[1]);
        syje = Double.parseDouble(ss[2]);

        // Count limit: once any row has a matching promotion, cs becomes 1 and stays 1, which
        // exceeds the remainder only when no use is left; then the first matching promotion on
        // each row is switched off.
        if (lmcs > 0){
          // 有限量次数
          sycs =  lmcs - sycs;
          if (sycs < 0) sycs = 0;
          
          int cs = 0;
          
          List<OrderSellDetailBean> sellitems = calc_order.getSell_details();
          for(OrderSellDetailBean sell: sellitems){
            if (!isJoinLimit(sell)) continue;
            List<OrderSellPopBean> pops = sell.getPop_details();
            if (pops == null) continue;

            // Per sell row only the first matching active promotion is considered.
            OrderSellPopBean lastpop = null;
            for (OrderSellPopBean pop : pops){
              if (!isLimitPop(pop)) continue;

              boolean is = false;
              // ITEM keys match event id, policy and coupon type against the promotion's sequence
              // number; POLY keys match event scd, policy, level and coupon type against its limit
              // key. % matches any.
              if ("ITEM".equalsIgnoreCase(mode) && evt_id == pop.getPop_event_id() 
                  && ply_id == pop.getPop_policy_id() 
                  && ("%".equals(cop_type) || cop_type.equalsIgnoreCase(String.valueOf(pop.getPop_seqno()))))
              {
                is = true;
              }else if ("POLY".equalsIgnoreCase(mode) && evt_id == pop.getPop_event_scd()
                  && ply_id == pop.getPop_policy_id()
                  && evt_level == pop.getPop_event_level()
                  && ("%".equals(cop_type) || (cop_type.equalsIgnoreCase(pop.getPop_limit_key()))))
              {
                is = true;
              }

              if (is){
                cs = 1; lastpop = pop; break;
              }
            }
            
            if (lastpop != null && cs > sycs){
              // 累计次数超过剩余限量过系数不能再返还卷
              // 存在同一次收银，优惠券跟积分次数会算两次。
              change = true;
              
              // 其它字段不变
              // 设置为不参与统计
              lastpop.setPop_mode("X");

              // 附加提醒
              String msg = MessageSourceHelper.formatMessage("{0};活动有[{1}{2}次],只剩{3}次可促销",new Object[]{lastpop.getPop_describe(),getLimitDesc(pop_mode),lmcs,sycs});
              // The limit reason is appended to the promotion's own description after a semicolon.
              lastpop.setPop_describe(msg);
            }
          }
        }
        
        // Quantity limit: matched quantities add up across rows, using pop_qty when positive and
        // the row quantity otherwise, truncated to int. E.g. 4 remaining and rows of 2, 2 and 1
        // give totals 2, 4, 5, so the third row's promotion and those of any later matching rows
        // are switched off.
        if (lmsl > 0){
          // 有限量商品数
          sysl = PrecisionUtils.doubleConvert(lmsl - sysl,4);
          if (sysl < 0) sysl = 0;
          
          int sl = 0;
          
          List<OrderSellDetailBean> sellitems = calc_order.getSell_details();
          for(OrderSellDetailBean sell: sellitems){
            if (!isJoinLimit(sell)) continue;
            List<OrderSellPopBean> pops = sell.getPop_details();
            if (pops == null) continue;

            OrderSellPopBean lastpop = null;
            for (OrderSellPopBean pop : pops){
              if (!isLimitPop(pop)) continue;

              boolean is = false;
              if ("ITEM".equalsIgnoreCase(mode) && evt_id == pop.getPop_event_id() 
                  && ply_id == pop.getPop_policy_id() 
                  && ("%".equals(cop_type) || cop_type.equalsIgnoreCase(String.valueOf(pop.getPop_seqno()))))
              {
                is = true;
              }else if ("POLY".equalsIgnoreCase(mode) && evt_id == pop.getPop_event_scd()
                  && ply_id == pop.getPop_policy_id()
                  && evt_level == pop.getPop_event_level()
                  && ("%".equals(cop_type) || (cop_type.equalsIgnoreCase(pop.getPop_limit_key()))))
              {
                is = true;
              }
              
              if (!is) continue;
              
              // 把单据全部用累加
              if (pop.getPop_qty() > 0) sl = (int)(sl + pop.getPop_qty());
              else sl = (int)(sl + sell.getQty());
              
              //优惠参与赠送某一品项达到N件属性
              if(pop.getPop_grp() > 0){
                  // A positive pop_grp replaces the running total instead of adding to it.
                  sl = (int) pop.getPop_grp();
              }
              lastpop = pop; break;
            }
            
            // Promotions switched off here still count toward sl for later rows.
            if (lastpop != null && sl > sysl){
              change = true;
                
              // 设置为不参与统计
              lastpop.setPop_mode("X");

              // 附加提醒
              String msg = MessageSourceHelper.formatMessage("{0};活动有[{1}{2}件],只剩{3}件可促销",new Object[]{lastpop.getPop_describe(),getLimitDesc(pop_mode),(int)lmsl,(int)sysl});
              lastpop.setPop_describe(msg);
            }
          }
        }

        // Amount limit: discount amounts of matched promotions add up across rows, and each row
        // whose running total exceeds the remainder at two decimals has its promotion switched
        // off; switched-off amounts stay in the total.
        if (lmje > 0){
          // 有限量商品金额
          syje = PrecisionUtils.doubleConvert(lmje - syje);
          if (syje < 0) syje = 0;

          double hjzk = 0;          
          
          List<OrderSellDetailBean> sellitems = calc_order.getSell_details();
          for(OrderSellDetailBean sell: sellitems){
            if (!isJoinLimit(sell)) continue;
            
            List<OrderSellPopBean> pops = sell.getPop_details();
            if (pops == null) continue;

            OrderSellPopBean lastpop = null;
            for (OrderSellPopBean pop : pops){
              if (!isLimitPop(pop)) continue;

              boolean is = false;
              if ("ITEM".equalsIgnoreCase(mode) && evt_id == pop.getPop_event_id() 
                  && ply_id == pop.getPop_policy_id() 
                  && ("%".equals(cop_type) || cop_type.equalsIgnoreCase(String.valueOf(pop.getPop_seqno()))))
              {
                is = true;
              }else if ("POLY".equalsIgnoreCase(mode) && evt_id == pop.getPop_event_scd()
                  && ply_id == pop.getPop_policy_id()
                  && evt_level == pop.getPop_event_level()
                  && ("%".equals(cop_type) || (cop_type.equalsIgnoreCase(pop.getPop_limit_key()))))
              {
                is = true;
              }

              if (is){
                hjzk = hjzk + pop.getDiscount_amount(); lastpop = pop; break;
                
              }
            }
            
            if (lastpop != null  && PrecisionUtils.doubleCompare(hjzk, syje,2) > 0){
              change = true;

              // 设置为不参与统计
              lastpop.setPop_mode("X");

              // 附加提醒
              String msg = MessageSourceHelper.formatMessage("{0};活动有[{1}{2}元],只剩{3}元可促销",new Object[]{lastpop.getPop_describe(),getLimitDesc(pop_mode),lmje,syje});
              lastpop.setPop_describe(msg);
            }
          }
        }
      }
    }

    // Any switched-off promotion returns the order at once without logging, so rows are written
    // only for an order that fits every limit.
    if (change) return calc_order;
    if (!affirm) return null;

    FMybatisTemplate storage = null;
    try{
      storage = EventRuleUtils.getRuleUtils().getOrderDBTemplate();
      SqlSessionTemplate db = storage.getSqlSessionTemplate();

      //跨天查询，不能无脑拿日期去
      SimpleDateFormat datefmt = new SimpleDateFormat("yyyy-MM-dd");

      // -- 写日志
      List<Map<String,Object>> insertlist = new ArrayList<Map<String,Object>>();

      // 循环单据构成临时统计数据
      List<OrderSellDetailBean> sellitems = calc_order.getSell_details();
      // Builds one log row per limit: each active promotion on each counted row is matched to its
      // first non-marker key and either added to an existing row or starts a new one.
      for(OrderSellDetailBean sell: sellitems){
        // 排除无效货品
        if (!isJoinLimit(sell)) continue;
        
        List<OrderSellPopBean> pops = sell.getPop_details();
        if (pops == null) continue;

        for (OrderSellPopBean pop : pops){
          if (!isLimitPop(pop)) continue;
            
          // 找到返当前行的事件,以事件计算
          String limit_mode = null;
          for (String key : calc_order.getLimit_events().keySet()){
            String[] ss = key.split("_");
            String mode = ss[0];
            long evt_id = Long.parseLong(ss[1]);
            long ply_id = Long.parseLong(ss[2]);
            int  evt_level = Integer.parseInt(ss[3]);
            String cop_type = ss[4];
            String pop_mode = ss[6];
            
            if ("INMARKET".equalsIgnoreCase(pop_mode)) continue;
            
            boolean is = false;
            if ("ITEM".equalsIgnoreCase(mode) && evt_id == pop.getPop_event_id() 
                && ply_id == pop.getPop_policy_id() 
                && ("%".equals(cop_type) || cop_type.equalsIgnoreCase(String.valueOf(pop.getPop_seqno()))))
            {
              is = true;
            }else if ("POLY".equalsIgnoreCase(mode) && evt_id == pop.getPop_event_scd()
                && ply_id == pop.getPop_policy_id()
                && evt_level == pop.getPop_event_level()
                && ("%".equals(cop_type) || (cop_type.equalsIgnoreCase(pop.getPop_limit_key()))))
            {
              is = true;
            }

            if (is){
              limit_mode = mode; break;
            }
          }
          
          if (StringUtils.isEmpty(limit_mode)) continue;
          
          Map<String,Object> instmap = null;
          
          // 找相同数据,如果找到则累计
          for (Map<String,Object> mp : insertlist){
             // Existing rows are compared by the same ITEM or POLY rules, reading evt_id for ITEM
             // rows and evt_scd for POLY rows.
             String mode = mp.get("limit_mode").toString();
             long evt_id = "ITEM".equalsIgnoreCase(mode)?Long.parseLong(mp.get("evt_id").toString()):Long.parseLong(mp.get("evt_scd").toString());
             long ply_id = Long.parseLong(mp.get("policy_id").toString());
             int  evt_level = Integer.parseInt(mp.get("evt_level").toString());
             String cop_type = mp.get("cop_type").toString();
            
             boolean is = false;
             if ("ITEM".equalsIgnoreCase(mode) && evt_id == pop.getPop_event_id() 
                 && ply_id == pop.getPop_policy_id() 
                 && ("%".equals(cop_type) || cop_type.equalsIgnoreCase(String.valueOf(pop.getPop_seqno()))))
             {
               is = true;
             }else if ("POLY".equalsIgnoreCase(mode) && evt_id == pop.getPop_event_scd()
                 && ply_id == pop.getPop_policy_id()
                 && evt_level == pop.getPop_event_level()
                 && ("%".equals(cop_type) || cop_type.equalsIgnoreCase(pop.getPop_limit_key())))
             {
               is = true;
             }
             
             if (is){
               instmap = mp; break;
             }
          }

          // 优惠参与赠送某一品项达到N件属性
          double popsl = 0;
          //，同一个品项赠送，需要去重赠品信息；
          if (pop.getPop_qty() > 0) popsl = pop.getPop_qty();
          else popsl = sell.getQty();
          
          // A group size is counted once per log row: the first promotion with pop_grp sets it and
          // later ones add nothing. E.g. two promotions with pop_grp 3 give popsl 3, not 6.
          if(pop.getPop_grp() > 0){
            /**
             * 验证是同一品项时，只需截断一次；
             */
            if(instmap != null){
                popsl = 0;
            }else{
                popsl = pop.getPop_grp();
            }
          }
         
          // Aggregation adds quantity and discount amount; popcs stays 1.
          if (instmap != null){
             instmap.put("popsl", PrecisionUtils.doubleConvert(popsl + Double.parseDouble(instmap.get("popsl").toString()),4));
             instmap.put("popje", PrecisionUtils.doubleConvert(pop.getDiscount_amount()+ Double.parseDouble(instmap.get("popje").toString())));
             continue;
          }

          instmap = new HashMapCase<String,Object>();
          instmap.put("seqno",UniqueID.getUniqueID());
          instmap.put("ent_id",calc_order.getEnt_id());
          instmap.put("evt_id",pop.getPop_event_id());
          instmap.put("evt_scd",pop.getPop_event_scd());
          instmap.put("evt_level",pop.getPop_event_level());
          instmap.put("corp_id",sell.getMana_unit());					
          instmap.put("policy_id",pop.getPop_policy_id());
          // ITEM rows store the sequence number as coupon type, POLY rows the limit key or % when
          // it is empty, the values the remainder lookup compares against.
          if ("ITEM".equalsIgnoreCase(limit_mode)) instmap.put("cop_type",pop.getPop_seqno());
          else instmap.put("cop_type",StringUtils.isEmpty(pop.getPop_limit_key())?"%":pop.getPop_limit_key());
          instmap.put("limit_mode",limit_mode);
          instmap.put("billno",calc_order.getBillno());
          instmap.put("saledate",datefmt.format(calc_order.getSale_date()));
          instmap.put("consumers_id",calc_order.getConsumers_id()==null?"":calc_order.getConsumers_id());
          instmap.put("market",calc_order.getMarket());
          instmap.put("popcs", 1);
          instmap.put("popsl", popsl);
          instmap.put("popje", pop.getDiscount_amount());
          instmap.put("affirm_time",new Date());
          instmap.put("cstr2", "");
          instmap.put("cstr3", "");
          // Collect rows start with affirm_status N, unlike gain rows, which start at Y.
          instmap.put("affirm_status","N");
          insertlist.add(instmap);
        }
      }

      if (insertlist != null && insertlist.size()>0){
        for (Map<String,Object> mp : insertlist){
          double popsl = Double.parseDouble(mp.get("popsl").toString());
          double popje = Double.parseDouble(mp.get("popje").toString());
          // Rows with neither quantity nor amount are skipped.
          if (popsl <= 0 && popje <= 0) continue;
          db.insert(FMybatisTemplate.makeFullSqlStatement("event.calc", "insert_EventLimitLog"), mp);
        }				
      }      
    
    }finally{
      if (storage != null) storage.destroy();
    }
    // Reached only when nothing was switched off, so null reports no change.
    return null;
  }

  /**
	 * 记录限量日志
	 * @throws Exception 
	 */
	public ServiceResponse insertEventLimitLogs(ServiceSession session,JSONObject jsonparam) throws Exception{
		// Writes caller-supplied log rows: every element of limitlogs must be a map and must be
		// present, and each gets a new seqno, a saledate and the current affirm_time before being
		// inserted as it is.
		List<Map<String,Object>> insertlist = new ArrayList<Map<String,Object>>();

		JSONArray limitlogs = jsonparam.getJSONArray("limitlogs");
		//跨天查询，不能无脑拿日期去
		SimpleDateFormat datefmt = new SimpleDateFormat("yyyy-MM-dd");

		Map<String, Object> map;
		for(Object obj: limitlogs){
			// The element map itself is modified, so the caller's array sees the added fields.
			map = (Map<String, Object>) obj;
			map.put("seqno",UniqueID.getUniqueID());
			//跨天查询，不能无脑拿日期去
			map.put("saledate",MapUtils.getString(map, "sale_date",datefmt.format(new Date())));
			map.put("affirm_time",new Date());
			
			insertlist.add(map);
		}
		
		// Adds up the counts returned by each insert for the success message.
		int succount = 0;
		FMybatisTemplate storage = null;
		try{
			storage = EventRuleUtils.getRuleUtils().getOrderDBTemplate();
			SqlSessionTemplate db = storage.getSqlSessionTemplate();

			if (insertlist != null && insertlist.size()>0){
				for (Map<String,Object> mp : insertlist){
					int count = db.insert(FMybatisTemplate.makeFullSqlStatement("event.calc", "insert_EventLimitLog"), mp);
					succount += count;
				}				
			}
		}finally{
		  if (storage != null) storage.destroy();
		}
		return ServiceResponse.buildSuccess("成功写入["+succount+"]条");
	}
	
	/**
	 * 取限量日志
	 * 
	 * @param session
	 * @param jsonparam
	 * @return
	 * @throws Exception
	 */
	public ServiceResponse selectEventLimitLogs(ServiceSession session,JSONObject jsonparam) throws Exception {
		// 用户校验
		if (session == null)
		  return ServiceResponse.buildFailure(session, "50001");
		// 验证参数
		if (StringUtils.isEmpty(jsonparam))
		  return ServiceResponse.buildFailure(session, "50003");
		// 验证必传参数
		if (StringUtils.isEmpty(jsonparam.get("policy_id")))
		  return ServiceResponse.buildFailure(session, "50000", "{0} {1} is empty",
					new Object[] { "", "policy_id" });

		// ent_id comes from the request when present, else from the session; policy_id is
		// required, while billno, cop_type and nsta are optional filters copied only when given.
		Map<String,Object> map = new HashMap<String,Object>();

		if(jsonparam.containsKey("ent_id"))
			map.put("ent_id", jsonparam.get("ent_id"));
		else
			map.put("ent_id", session.getEnt_id());

		map.put("policy_id", jsonparam.get("policy_id"));

		if(jsonparam.containsKey("billno")){
			map.put("billno", jsonparam.get("billno"));
		}

		if(jsonparam.containsKey("cop_type")){
			map.put("cop_type", jsonparam.get("cop_type"));
		}

		if(jsonparam.containsKey("nsta")){
			map.put("nsta", jsonparam.get("nsta"));
		}
		
		List<Map<String,Object>> limits = new ArrayList<Map<String,Object>>();
		FMybatisTemplate storage = null;
		try{
			storage = EventRuleUtils.getRuleUtils().getOrderDBTemplate();
			SqlSessionTemplate db = storage.getSqlSessionTemplate();

			// If the query throws, destroy() still runs and the exception reaches the caller.
			limits = db.selectList(FMybatisTemplate.makeFullSqlStatement("event.calc", "select_EventLimitLog"), map);
		
		}finally{
			if (storage != null) storage.destroy();
		}

		// The rows are returned under the limitlog key.
		JSONObject result = new JSONObject();
		result.put("limitlog", limits);
  
		return ServiceResponse.buildSuccess(result);
		
	}

}
