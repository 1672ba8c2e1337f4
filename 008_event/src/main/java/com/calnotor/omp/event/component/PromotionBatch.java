/*
 * Matches promotion rules to the sell lines of an order in one batch, hands the order to the
 * promotion calculator, and also serves cache operations and a readable dump of cached rules.
 * calcbatch parses the order and may load member data. Unless a cache key is given, it then runs
 * doSearchItemPopRuleBatch, then PromotionImpl.doCalc in "COLLECT" mode, and merges the collected
 * trace messages into the result. doSearchItemPopRuleBatch takes each line's rules from preset
 * pop_rules, the rule cache keyed by the line's MD5, or a dimension query against storage. It
 * narrows them by time, weekday, store scope, customer scope, policy group and member exclusions,
 * and records restricted payment codes on the order. calccached and calcruleshow only work on
 * cache entries addressed by calc_billid.
 */
package com.calnotor.omp.event.component;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.calnotor.ocp.common.entity.ServiceResponse;
import com.calnotor.ocp.common.entity.ServiceSession;
import com.calnotor.ocp.common.exception.ServiceException;
import com.calnotor.ocp.common.language.MessageSourceHelper;
import com.calnotor.ocp.common.util.CacheUtils;
import com.calnotor.ocp.common.util.DataUtils;
import com.calnotor.ocp.common.util.DateUtils;
import com.calnotor.ocp.common.util.StorageUtils;
import com.calnotor.ocp.common.util.Utils;
import com.calnotor.omd.storage.FMybatisTemplate;
import com.calnotor.omd.storage.mybatis.HashMapCase;
import com.calnotor.omp.event.calc.EventRuleUtils;
import com.calnotor.omp.event.entity.calc.CalcOutputBean;
import com.calnotor.omp.event.entity.calc.EventCalcRule;
import com.calnotor.omp.event.entity.calc.EventCalcRuleFilter;
import com.calnotor.omp.event.entity.calc.EventConsumersData;
import com.calnotor.omp.event.entity.event.EvtPolicyLadderBean;
import com.calnotor.omp.event.entity.order.OrderMainBean;
import com.calnotor.omp.event.entity.order.OrderSellDetailBean;
import com.calnotor.omp.event.entity.order.OrderSellPayBean;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.mybatis.spring.SqlSessionTemplate;
import org.springframework.util.StringUtils;

/**
 * 小票汇总优惠规则匹配组件
 * 小票商品批量查询促销规则
 * 
 */
public class PromotionBatch extends PromotionBase {

	/**
	 * 批量汇总计算 匹配商品促销规则 并 促销计算
	 * @param session
	 * @param jsonobj
	 * @return
	 * @throws Exception
	 */
	public ServiceResponse calcbatch(ServiceSession session,JSONObject jsonobj) throws Exception {

		// Only ServiceException is caught below. Any other exception from parsing, matching or
		// doCalc propagates to the caller instead of becoming a failure response.
		try
		{
			// There is no session to attach here, so the failure response is built with null.
			if(session == null)return ServiceResponse.buildFailure(null,"50001");
			// Spring's StringUtils.isEmpty(Object) is true for null or an empty String, so for a
			// JSONObject argument this rejects only null.
			if(StringUtils.isEmpty(jsonobj))return ServiceResponse.buildFailure(session,"50003");

			//计算模式标志
			String calc_mode = jsonobj.getString("calc_mode");

			//缓存KEY标识
			String calc_billid = DataUtils.getJsonData(jsonobj,"calc_billid",false,null);

			//缓存KEY模式时，合并计算模式，发券，发积分
			String promotion_type = DataUtils.getJsonData(jsonobj,"promotion_type",false,"1111");

			//小票商品信息
			OrderMainBean ordermain = StorageUtils.parseBeanObject((JSONObject)jsonobj.get("bill_detail"),OrderMainBean.class);
			// The "{0}" placeholder in the message is filled with "bill_detail".
			if(ordermain == null)return ServiceResponse.buildFailure(session,"50000","{0} is invalid","bill_detail");

			// The response is created before matching so each stage can add its elapsed time to
			// it; its data is set only at the end.
			ServiceResponse response = ServiceResponse.buildSuccess(null);
			
			//把企业ID存入订单
			setEntId(session.getEnt_id(), ordermain);
			
			//返回计算对象
			CalcOutputBean out = new CalcOutputBean();
			
			// poplose stays null when calc_billid is supplied, so the merge loop after doCalc is
			// skipped in that case.
			List<String> poplose = null;
			// Member lookup and rule matching run only without a cache key. When calc_billid is
			// present, doCalc receives the key instead of freshly matched lines.
			if(StringUtils.isEmpty(calc_billid))
			{
				//查找会员资料
				long starttime = System.currentTimeMillis();
				// Without a consumer id no member data is attached, but the elapsed entry below is
				// still recorded.
				if(!StringUtils.isEmpty(ordermain.getConsumers_id()))
				{
					Map<String,Object> cons_data = null ;
					
					// Any failure in the lookup is rewrapped as ServiceException "10000" carrying
					// the original message. The outer catch then turns it into a failure response.
					try
					{
						cons_data = doSearchConsumer(ordermain);
					}
					catch(Exception ex)
					{
						throw new ServiceException("10000","查找会员资料失败:{0}",ex.getMessage());
					}
					
					ordermain.setConsumers_data(cons_data);
				}
				response.addElapsed("查找会员耗时",starttime,System.currentTimeMillis());
				
				//匹配商品查询规则
				starttime = System.currentTimeMillis();
				// The call passes policyassign=false and no policy groups. With the optimisation
				// switch on, COUPONUSE and POINTUSE rules are removed from the lines, and every
				// line is marked finduserule=false. eventtypes is null here, so it defaults to
				// "XX".
				doSearchItemPopRuleBatch(session,calc_mode,ordermain,null,out,false,null,null,null);
				// Trace messages gathered during matching are kept here because out is replaced by
				// the result of doCalc on the next statement.
				poplose = out.getPoplose();
				response.addElapsed("批量查询",starttime,System.currentTimeMillis());
			}

			//促销计算
			out = PromotionImpl.getInstance().doCalc(calc_mode,calc_billid,promotion_type,ordermain,"COLLECT",response);
			// The matching messages are re-added to the new output object so they come before
			// pushPopLose is called.
			if(poplose != null && poplose.size()>=0 && out != null)
			{
				for(String s:poplose)out.addPopLose(s);
			}
			
			// The value returned by pushPopLose(response) becomes the response data.
			response.setData(out.pushPopLose(response));
			
			return response;
		}
		catch(ServiceException ex)
		{
			// The error is logged with its stack before being converted, and the original code and
			// arguments are carried into the failure response.
			getLogger().error(ex.getMessage(),ex);
			return ServiceResponse.buildFailure(session,ex.getErrorCode(),ex.getMessage(),ex.getErrorArgs());
		}
	}

	/**
	 * 执行匹配商品可参与的促销规则
	 * @param session
	 * @param calc_order
	 * @param sellpays
	 * @param calc_out
	 * @throws Exception
	 */
	public Map<String,List<EventCalcRule>> doSearchItemPopRuleBatch(ServiceSession session,String calc_mode,OrderMainBean calc_order,List<OrderSellPayBean> sellpays,CalcOutputBean calc_out,boolean policyassign,Map<String,Object> policysuffix,String eventtypes,String... policygroups) throws Exception
	{
		//走老的规则查询方式时直接退出
		if("old".equalsIgnoreCase(session.getDebug_status()))
		{
			// With debug status "old" nothing is matched and null is returned. calcbatch ignores
			// the returned map, but other callers must handle null.
			return null;
		}

		// Declared outside the try so the finally block can release it. If an exception occurs
		// before getStorageOperations, it is still null and destroy is skipped.
		FMybatisTemplate storage = null;

		try
		{
			//不指定活动范围时，这里给一个默认值
			if(StringUtils.isEmpty(eventtypes))eventtypes = "XX";

			//查找券时策略组是否同时包含COUPONUSE 和 POINTUSE，用于优化规则查找
			String nofinduserule    = null;
			// Filled only when policyassign is true and groups are given. It then holds an SQL
			// IN-list literal of those groups, passed to the query as "userule_list".
			StringBuffer userule_list = null;
			
			//只有非调试模式，并且开启了匹配优化开关才进行以下优化
			if("Y".equalsIgnoreCase(getCalcConfig().getCalcnofinduserule()) && !"Y".equalsIgnoreCase(session.getDebug_status()))
			{
				//券商品需要查找COUPONUSE 积分商品需要查找POINTUSE
				if(!policyassign)
				{
					//重新构造参数
					if(policygroups != null && policygroups.length>0)
					{
						// Example: groups {"POINTGAIN"} become
						// {"POINTGAIN","COUPONUSE","POINTUSE"}. Because policyassign is false,
						// rules in these groups are later removed rather than kept.
						String[] grps = new String[policygroups.length+2];
						int i = 0;
						for(String k:policygroups)
						{
							grps[i++] = k;
						}
						grps[i++] = "COUPONUSE";
						grps[i++] = "POINTUSE";
						
						policygroups = grps;
					}
					else
					{
						// Without caller groups, only COUPONUSE and POINTUSE are excluded.
						policygroups = new String[] { "COUPONUSE","POINTUSE"};
					}					
				
					// Non-null nofinduserule goes into the query map and, at the end, sets
					// finduserule=false on every line.
					nofinduserule = "COUPONUSE,POINTUSE";
				}
				else if(policyassign && policygroups != null && policygroups.length > 0)
				{
					//构造查询规则SQL优化数据
					userule_list = new StringBuffer();
					// The list text takes the form ('A','B'). The trailing comma is trimmed once
					// all entries are appended.
					userule_list.append("(");
					
					//判断是否存在COUPONUSE_开头的券分组
					boolean add = false;
					for(String grp:policygroups)
					{
						// Single quotes are doubled so a group such as O'X is written as 'O''X'
						// inside the literal.
						userule_list.append("'"+String.valueOf(grp).replace("'","''")+"',");
						
						// Only groups that start with COUPONUSE and split into at least three
						// underscore parts count. "COUPONUSE_A_B" qualifies; "COUPONUSE_A" does
						// not.
						if(!add && grp.startsWith("COUPONUSE") && grp.split("_").length>=3)
						{
							add = true;
						}
					}
					if(add)
					{
						// Plain COUPONUSE is added both to the SQL list and to policygroups, so
						// rules in that group also survive the group filter.
						userule_list.append("'COUPONUSE',");
						
						//存在COUPONUSE_开头的分组时，追加COUPONUSE
						String[] grps = new String[policygroups.length+1];
						int i = 0;
						for(String k:policygroups)
						{
							grps[i++] = k;
						}
						grps[i++] = "COUPONUSE";

						policygroups = grps;
					}
					
					// policygroups is non-empty in this branch, so at least one "'x'," entry
					// exists and removing the last character drops a comma.
					userule_list.setLength(userule_list.length()-1);
					userule_list.append(")");
				}
			}

			//是否调试 标志
			boolean isDebugMode = "Y".equalsIgnoreCase(session.getDebug_status());
			
			//格式化日期和时间
			SimpleDateFormat datefmt = new SimpleDateFormat("yyyy-MM-dd");
			// saletime is "HH:mm" and is compared as a string against rule sta_time and end_time.
			// The comparisons depend on the rule times using the same zero-padded form.
			SimpleDateFormat timefmt = new SimpleDateFormat("HH:mm");

			//订单日期
			Date orderdate = calc_order.getSale_date();
			// The order's sale date must be set, since SimpleDateFormat.format cannot format null.
			String saledate = datefmt.format(orderdate);
			String saletime = timefmt.format(orderdate);
			// The weekday string is later searched for inside each rule's weeklist.
			String saleweek = DateUtils.getWeek(orderdate);

			//构建会员参数
			EventConsumersData cons_data = new EventConsumersData(calc_order);

			//取得当前数据空间
			storage = this.getStorageOperations(FMybatisTemplate.class);
			// The raw session template is needed by loadEventRule_1 and loadEventRule_2 further
			// down.
			SqlSessionTemplate db = storage.getSqlSessionTemplate();

			//记录商品行数
			calc_out.addPopLose("商品共[{0}]行",calc_order.getSell_details().size());
			// This start time is reset after most stages, but the "total" message before caching
			// still measures from here.
			long start_time = System.currentTimeMillis();
			
			// Keyed by line MD5, so lines with the same MD5 share one rule list in the map.
			Map<String,List<EventCalcRule>> ruleMap = new HashMap<String,List<EventCalcRule>>();
			
			List<String> currentrules = new ArrayList<String>();
			// sellitem_keys collects lines to look up in the rule cache. calc_items collects lines
			// that need the storage query.
			List<String> sellitem_keys = new ArrayList<String>();
			List<OrderSellDetailBean> calc_items = new ArrayList<OrderSellDetailBean>();
		
			for (OrderSellDetailBean sellitem : calc_order.getSell_details()) {
				//构造行主键MD5
				sellitem.setMd5key(DataUtils.nvl(sellitem.getMd5key(),buildItemMD5(sellitem, String.valueOf(calc_order.getEnt_id()), sellitem.getMana_unit(),saledate)));

				//不参与促销计算标志
				if (!isJoinPromotion(sellitem)) {
					// Lines outside promotion get no ruleMap entry and receive an empty rule list
					// in the final loop.
					continue;
				}
				else {
					// Null pop_rules means the line has not been matched yet. Preset rules are
					// reused as they are and are never written to the cache, because only
					// calc_maps keys are cached.
					if(sellitem.getPop_rules() == null)
					{
						currentrules = new ArrayList<String>();
						Object ruleobj = null;
						// The cache is used only when ruleCached is positive and the session is
						// not in debug mode; otherwise the line goes straight to the storage
						// query.
						if(getCalcConfig().getRuleCached() > 0 && !isDebugMode) {
							sellitem_keys.add(sellitem.getMd5key());
						} else {
							calc_items.add(sellitem);
						}
					}
					else
					{
						ruleMap.put(sellitem.getMd5key(), sellitem.getPop_rules());
					}
				}
			}

			//读取缓存数据
			if(getCalcConfig().getRuleCached() > 0 && !isDebugMode)
			{
				//批量读取数据
				Map<String,Object> cache_list = CacheUtils.getCacheUtils().getBatchData(sellitem_keys);
				// Cache keys are resolved here only when the batch read returns a map. A key with
				// no cached value sends its line to calc_items for the storage query.
				if(cache_list != null)
				{
					for (OrderSellDetailBean sellitem : calc_order.getSell_details())
					{
						// Only lines queued for cache lookup are handled. Lines sharing an MD5
						// each receive the same cached list.
						if(!sellitem_keys.contains(sellitem.getMd5key()))continue;
						Object ruleobj = cache_list.get(sellitem.getMd5key());
						if(ruleobj != null)
						{
							//检查活动的有效性
							List<EventCalcRule> rules = new ArrayList<EventCalcRule>();
							rules = (List<EventCalcRule>) ruleobj;
							
							for(int i=0;i<rules.size();i++)
							{
								EventCalcRule rule = rules.get(i);
								// A rule is dropped if the sale time is before its start or after
								// its end, or if it has a weeklist other than "%" that does not
								// contain the sale weekday. Example: sta_time "09:00", end_time
								// "21:00", saletime "22:15" gives end < saletime, so the rule is
								// removed.
								if(rule.getItem().getSta_time().compareTo(saletime)>0
										|| rule.getItem().getEnd_time().compareTo(saletime)<0
										|| (!StringUtils.isEmpty(rule.getItem().getWeeklist())
												&& !"%".equals(rule.getItem().getWeeklist())
												&& rule.getItem().getWeeklist().indexOf(saleweek)<0))
								{
									rules.remove(i);
									// Stepping back after a removal keeps the index on the element
									// that shifted into position i.
									i--;
								}
							}

							//排除活动标签对应的规则
							rules = filterSameRule(rules,calc_order);
							
							ruleMap.put(sellitem.getMd5key(), rules);
							
							//找到对应的数据
							sellitem.setPop_rules(rules);
						}
						else
						{
							// A cache miss falls back to the storage query for this line.
							calc_items.add(sellitem);
						}
					}
				}
			}
			
			//构造商品的维度查询数据
			HashMap<String,List<String>> calc_dimens = new HashMap<String,List<String>>();
			// Per-line query parameters keyed by MD5. This map also decides which ruleMap entries
			// are cached afterwards.
			HashMap<String,Map<String,Object>> calc_maps = new HashMap<String,Map<String,Object>>();

			//组合参与查询规则的维度
			if(calc_items.size()>0)
			{
				//统一参数数据
				HashMapCase<String, Object> map = new HashMapCase<String, Object>();
				
				//公共查询条件
				map.put("ent_id",calc_order.getEnt_id());
				// If the order has no corp_id, the first queried line's management unit fills it
				// on the shared map. Every later clone then inherits that value.
				map.put("corp_id",calc_order.getMana_unit());
				map.put("market",calc_order.getMarket());
				
				// The sale date always filters the query; time and weekday are added only when the
				// rule cache is off.
				map.put("saledate",saledate);

				// With caching on, time and weekday are not sent to the query. They are applied in
				// memory afterwards to all entries.
				if(getCalcConfig().getRuleCached() <=0)
				{
					map.put("saletime",saletime);
					// The weekday is wrapped in % on both sides, unlike saletime.
					map.put("saleweek","%"+saleweek+"%");
				}
				
				//计算每行销售的满足候选人活动
				for (OrderSellDetailBean sellitem : calc_items) {

					//组织不存在,用销售档口
					if(StringUtils.isEmpty(map.get("corp_id")))
					{
						// Applies only while corp_id is still empty, so at most the first line's
						// unit is used.
						map.put("corp_id",sellitem.getMana_unit());
					}
					
					//搜索规则
					{
						//辅助查询优化条件
						map.put("sellflag","1");

						//查找规则
						if (!calc_dimens.containsKey(sellitem.getMd5key())) {
							//复制公共条件
							HashMapCase<String, Object> itemmap = cloneMap(map);

							//构造行维度信息
							itemmap.put("itemcode",sellitem.getItemcode()==null?"":sellitem.getItemcode());
							// Null dimension values become "" so the per-line parameter map never
							// holds null for these keys.
							itemmap.put("barcode",sellitem.getBarcode()==null?"":sellitem.getBarcode());
							itemmap.put("unitcode",sellitem.getUnitcode()==null?"":sellitem.getUnitcode());
							itemmap.put("gz",sellitem.getGz()==null?"":sellitem.getGz());
							itemmap.put("counter",sellitem.getCounter()==null?"":sellitem.getCounter());
							itemmap.put("brand",sellitem.getBrand()==null?"":sellitem.getBrand());
							itemmap.put("cate",sellitem.getCategory()==null?"":sellitem.getCategory());
							itemmap.put("supplier",sellitem.getSupplier()==null?"":sellitem.getSupplier());
							itemmap.put("contract",sellitem.getContract()==null?"":sellitem.getContract());
							itemmap.put("klm",sellitem.getKlm()==null?"":sellitem.getKlm());
							itemmap.put("poptag",sellitem.getPoptag()==null?"":sellitem.getPoptag());

							//商品所属市场
							itemmap.put("market",sellitem.getMarket()==null?"":sellitem.getMarket());

							//商品所属标记
							itemmap.put("sellflag",sellitem.getFlag());

							//商品组织信息
							itemmap.put("corp_id",DataUtils.nvl(sellitem.getMana_unit(),calc_order.getMana_unit(),""));

							//按配置的匹配级别补充条件
							if (getCalcConfig().getMatchLevel().indexOf("GZ")>=0)
							{
								// This is a substring test on the configured match level text, so
								// a value such as "GZ,CATE" triggers both the GZ and CATE
								// conditions on this line's map.
								matchLevelCondition("GZ",itemmap, storage);
							}
							if (getCalcConfig().getMatchLevel().indexOf("CATE")>=0)
							{
								matchLevelCondition("CATE",itemmap, storage);
							}
							if (getCalcConfig().getMatchLevel().indexOf("BRAND")>=0)
							{
								matchLevelCondition("BRAND",itemmap, storage);
							}

							//重新组合维度
							List<String> match_dimen = new ArrayList<String>();
							if(getCalcConfig().getMatchDimen() != null && getCalcConfig().getMatchDimen().size()>0)
							{
								for(String dimen:getCalcConfig().getMatchDimen())
								{
									// Each configured dimension is combined from this line's
									// values into match_dimen.
									jointItemDimension(dimen, itemmap, match_dimen);
								}
							}
								
							//增加% 表示全部维度
							match_dimen.add("%");
								
							// "%" is always appended, so every line also matches rules that cover
							// all goods. This also keeps the union below non-empty.
							calc_dimens.put(sellitem.getMd5key(),match_dimen);

							calc_maps.put(sellitem.getMd5key(), itemmap);
						}
					}
				}

				//根据商品的维度统一生成条件
				//取全部维度的并集
				HashSet<String> total_dimens_set = new HashSet<String>();
				// The union of all lines' dimensions feeds one IN-list for the whole batch.
				// calc_dimens keeps each line's own list for per-line matching.
				for(Map.Entry<String,List<String>> es:calc_dimens.entrySet())
				{
					total_dimens_set.addAll(es.getValue());
				}
				
				StringBuffer sb =  new StringBuffer();
				sb.append("(");
				for(String key:total_dimens_set)
				{
					// Example: dimensions {"%","B01"} produce ('%','B01'), in HashSet iteration
					// order.
					sb.append("'"+String.valueOf(key).replace("'","''")+"',");
				}
				sb.setLength(sb.length()-1);
				sb.append(")");
				map.put("match_dimen", sb.toString());
				
				//取得查找的策略规则信息
				if(!StringUtils.isEmpty(nofinduserule))
				{
					// The two hints are mutually exclusive: nofinduserule exists only when
					// policyassign is false, and userule_list only when it is true.
					map.put("nofinduserule", nofinduserule);
				}
				else if(userule_list !=null && userule_list.length()>0)
				{
					map.put("userule_list", userule_list.toString());
				}
				
				///检查规则，按照维度组的模式检查
				long match_time = System.currentTimeMillis();
				// Results for the queried lines are merged into ruleMap next to the preset and
				// cache-hit entries.
				ruleMap.putAll(EventRuleUtils.getRuleUtils().matchAndExceptBatchItemRule(storage,calc_order.getEnt_id(),calc_items,calc_dimens,map,calc_maps));
				
				//打印匹配信息
				calc_out.addPopLose("维度匹配和排除语句耗时:{0} ms,{1} total",System.currentTimeMillis()-match_time,EventRuleUtils.getRuleUtils().statisRuleMap(ruleMap));

				//未开启规则缓存时
				if(getCalcConfig().getRuleCached() <=0)
				{
					//匹配活动标签
					for(Map.Entry<String,List<EventCalcRule>> es: ruleMap.entrySet())
					{
						// Without caching, the activity-tag filter runs here over every entry,
						// including preset ones.
						es.setValue(filterSameRule(es.getValue(),calc_order));
					}
				}

				///重新输出最后计算结果，打印警告信息
				calc_out.addPopLose("商品匹配总共耗时:{0} ms,匹配{1}个活动",System.currentTimeMillis()-start_time,EventRuleUtils.getRuleUtils().statisRuleMap(ruleMap));

				//开启规则缓存时加载并缓存规则
				if(getCalcConfig().getRuleCached() >0)
				{
					//重新加载活动规则
					ruleMap = EventRuleUtils.getRuleUtils().loadEventRule_1(storage,db,ruleMap,calc_order.getEnt_id(),calc_out);

					//缓存全部数据
					for(Map.Entry<String, List<EventCalcRule>> es:ruleMap.entrySet())
					{
						//只缓存本次查询的规则,预设的和缓存读出的规则不再写入
						if(!calc_maps.containsKey(es.getKey()))continue;
						// Only lines queried in this call are cached, with ruleCached as the
						// timeout argument. Cached lists therefore contain rules before the time,
						// scope and group filters below.
						CacheUtils.getCacheUtils().putData(es.getKey(),es.getValue(),getCalcConfig().getRuleCached());
					}

					calc_out.addPopLose("促销规则缓存耗时:{0} ms",System.currentTimeMillis()-start_time);

					//重新记录原始耗时
					start_time = System.currentTimeMillis();
				}
			}
			else if(getCalcConfig().getRuleCached() <=0)
			{
				// With caching off and nothing to query, ruleMap holds only preset entries and is
				// returned without scope filtering. The lines' pop_rules are also left untouched.
				return ruleMap;
			}
			
			// With caching on, every entry is filtered here, cache hits included. The reason is
			// that the query ran without time and weekday.
			if(getCalcConfig().getRuleCached()>0)
			{
				//有效时间过滤
				for(Map.Entry<String,List<EventCalcRule>> es: ruleMap.entrySet())
				{
					List<EventCalcRule> rules = es.getValue();
					
					for(int i=0;i<rules.size();i++)
					{
						EventCalcRule rule = rules.get(i);
						if(rule.getItem().getSta_time().compareTo(saletime)>0
								|| rule.getItem().getEnd_time().compareTo(saletime)<0
								|| (!StringUtils.isEmpty(rule.getItem().getWeeklist())
										&& !"%".equals(rule.getItem().getWeeklist())
										&& rule.getItem().getWeeklist().indexOf(saleweek)<0))
						{
							rules.remove(i);
							i--;
						}
					}
					
					//排除活动标签对应的规则
					es.setValue(filterSameRule(rules,calc_order));
				}
			}

			//匹配门店范围
			List<EventCalcRuleFilter> ruleFilterList = new ArrayList<EventCalcRuleFilter>();
			// Builds one filter entry per distinct event id across all lines, so the scope check
			// runs once per event rather than once per line.
			for (Map.Entry<String, List<EventCalcRule>> es : ruleMap.entrySet()) {
				for (int j = 0; j < es.getValue().size(); j++) {
					boolean exists = false;
					for (int k = 0; k < ruleFilterList.size(); k++) {
						if (ruleFilterList.get(k).getEvent_id() == es.getValue().get(j).getItem().getEvt_id()) {
							exists = true;
							break;
						}
					}
					if (!exists) {
						ruleFilterList.add(new EventCalcRuleFilter(es.getValue().get(j).getItem().getEvt_id()));
					}
				}
			}

			//根据渠道和门店过滤活动
			ruleFilterList = EventRuleUtils.getRuleUtils().filterScopeOrgFromDBFilter(storage,calc_order.getEnt_id(),ruleFilterList,calc_order,null);
			for(int i=0;i<ruleFilterList.size();i++)
			{
				// A filter entry marked used is reported as outside the channel/store scope and
				// then removed.
				if(ruleFilterList.get(i).isUsed())
				{
					calc_out.addPopLose("活动[{0}]不符合渠道门店范围",ruleFilterList.get(i).getEvent_id());

					//去除不满足范围的列表
					for(Map.Entry<String,List<EventCalcRule>> es: ruleMap.entrySet())
					{
						for (int j = 0; j < es.getValue().size(); j++) {
							if(es.getValue().get(j).getItem().getEvt_id() == ruleFilterList.get(i).getEvent_id())
							{
								// The failing event is removed from every line's list, not only
								// from the line where it was found.
								es.getValue().remove(j); j--;
							}
						}
					}
					// After this loop, the remaining filter entries are the events still in play.
					// Their count is reported next.
					ruleFilterList.remove(i);i--;
				}
			}
			calc_out.addPopLose("过滤门店范围耗时:{0} ms,剩下{1}个活动",System.currentTimeMillis()-start_time,ruleFilterList.size());
			start_time = System.currentTimeMillis();

			//匹配目标顾客
			ruleFilterList = EventRuleUtils.getRuleUtils().filterScopeConsFromDBFilter(storage,calc_order.getEnt_id(),ruleFilterList,calc_order);

			//去除不满足目标顾客的列表
			for(int i=0;i<ruleFilterList.size();i++)
			{
				// Same marking as the store filter: a used entry means the event failed the
				// target-customer check.
				if(ruleFilterList.get(i).isUsed())
				{
					calc_out.addPopLose("活动[{0}]不符合目标顾客范围",ruleFilterList.get(i).getEvent_id());
					
					//去除不满足范围的列表
					for(Map.Entry<String,List<EventCalcRule>> es: ruleMap.entrySet())
					{
						for (int j = 0; j < es.getValue().size(); j++) {
							if(es.getValue().get(j).getItem().getEvt_id() == ruleFilterList.get(i).getEvent_id())
							{
								es.getValue().remove(j);j--;
							}
						}
					}
					// Removing the entry keeps the count in the next message equal to the events
					// that passed both scopes.
					ruleFilterList.remove(i);i--;
				}
			}
			calc_out.addPopLose("过滤顾客范围耗时:{0} ms,剩下{1}个活动",System.currentTimeMillis()-start_time,ruleFilterList.size());
			start_time = System.currentTimeMillis();
						
			//开启规则缓存时
			if(getCalcConfig().getRuleCached() >0)
			{
				//重新加载活动规则
				ruleMap = EventRuleUtils.getRuleUtils().loadEventRule_2(storage,db,ruleMap,calc_order.getEnt_id(),calc_out);
			}
			
			///根据策略组和顾客资料过滤规则
			for(Map.Entry<String,List<EventCalcRule>> es: ruleMap.entrySet())
			{
				// Rules are removed from the list in place; an empty policy group is always
				// dropped first.
				List<EventCalcRule> rules = es.getValue();
				for(int i=0;i<rules.size();i++)
				{
					EventCalcRule rule = rules.get(i);
					
					//策略组别不能为空
					if(StringUtils.isEmpty(rule.getItem().getPolicy_group()))
					{
						calc_out.addPopLose("活动[{0}]的规则组别无效",rule.getItem().getEvt_id());
						rules.remove(i);i--;
						continue;
					}

					//分组类型不一致时，排除
					if(policygroups != null && policygroups.length >0) {
						boolean exist = false;
						
						if(StringUtils.isEmpty(rule.getItem().getPolicy_group()))
						{
							exist = policyassign;
						}
						else
						{
							// The group is upper-cased but compared with a case-sensitive
							// startsWith, so caller groups must be given in upper case to match.
							String pgroup = rule.getItem().getPolicy_group().toUpperCase();
							for(String k:policygroups)
							{
								if(pgroup.startsWith(k))
								{
									// With a suffix map and an underscore after the first
									// character, the text after the first underscore must be a
									// prefix of some suffix key. Example: "COUPONUSE_A1" gives
									// "A1", which matches key "A1X".
									if(policysuffix != null && pgroup.indexOf("_") >0 )
									{
										//如果包含了_,要根据后缀重新匹配
										String pg = pgroup.substring(pgroup.indexOf("_")+1);
										boolean ok = false;
										for(String key:policysuffix.keySet())
										{
											if(key.startsWith(pg))
											{
												ok = true;
												break;
											}
										}
										if(ok)
										{
											exist = true;
											break;
										}
									}
									else
									{
										//过滤POINTGAIN开头的组别
										if(pgroup.length() == k.length() || ! k.equalsIgnoreCase("POINTGAIN"))
										{
											exist = true;
											break;
										}
									}
								}
							}
						}

						// When groups are assigned, only rules in those groups are kept.
						if(policyassign && !exist)
						{
							calc_out.addPopLose("活动[{0}]的规则组别不匹配",rule.getItem().getEvt_id());
							rules.remove(i);i--;
							continue;
						}
						// Without assignment, the listed groups act as exclusions, such as
						// COUPONUSE and POINTUSE from the optimisation.
						if(!policyassign && exist)
						{
							calc_out.addPopLose("活动[{0}]的规则组别不匹配",rule.getItem().getEvt_id());
							rules.remove(i);i--;
							continue;
						}
						
						// POINTGAINBASE rules are dropped when eventtypes contains their
						// policy_type as a substring. The default "XX" keeps them unless a type
						// contains "XX".
						if("POINTGAINBASE".equals(rule.getItem().getPolicy_group()) && eventtypes.indexOf(rule.getItem().getPolicy_type())!=-1)
						{
							calc_out.addPopLose("活动[{0}]的规则组别不匹配",rule.getItem().getEvt_id());
							rules.remove(i);i--;
							continue;
						}
					}
					
					//会员类别被限制时，排除
					if(cons_data.getCons_excpevt() !=null && cons_data.getCons_excpevt().length>0)
					{
						boolean exist = false;
						if(!StringUtils.isEmpty(rule.getItem().getPolicy_group()))
						{
							String pgroup = rule.getItem().getPolicy_group().toUpperCase();
							for(String k:cons_data.getCons_excpevt())
							{
								// Member exclusion is a case-insensitive prefix match of the
								// excluded category against the rule's policy group.
								if(pgroup.startsWith(k.toUpperCase()))
								{
									exist = true;break;
								}
							}
						}
						if(exist)
						{
							calc_out.addPopLose("活动[{0}]被会员类别禁止",rule.getItem().getEvt_id());
							rules.remove(i);i--;
						}
					}
				}
				es.setValue(rules);
			}
	
			//打印警告信息
			calc_out.addPopLose("过滤指定活动耗时:{0} ms,剩下{1}个活动",System.currentTimeMillis()-start_time,EventRuleUtils.getRuleUtils().statisRuleMap(ruleMap));
			start_time = System.currentTimeMillis();
			
			//未开启规则缓存时加载活动规则
			if(getCalcConfig().getRuleCached() <=0)
			{
				//重新加载活动规则
				ruleMap = EventRuleUtils.getRuleUtils().loadEventRule_1(storage,db,ruleMap,calc_order.getEnt_id(),calc_out);
				// Without caching, both load steps run here after all filtering, so only surviving
				// rules are loaded.
				ruleMap = EventRuleUtils.getRuleUtils().loadEventRule_2(storage,db,ruleMap,calc_order.getEnt_id(),calc_out);
				
				calc_out.addPopLose("促销规则缓存耗时:{0} ms",System.currentTimeMillis()-start_time);
				
				//记录开始时间
				start_time = System.currentTimeMillis();
			}
			
			//收集活动受限的付款方式
			for(Map.Entry<String,List<EventCalcRule>> es: ruleMap.entrySet())
			{
				List<EventCalcRule> rules = es.getValue();
				for(int i=0;i<rules.size();i++){
					EventCalcRule rule = rules.get(i);
					
					//活动设置了受限付款方式时，装载不参与的付款方式
					if(!StringUtils.isEmpty(rule.getPolicy().getPayexcpispop()) && !"0".equals(rule.getPolicy().getPayexcpispop())){
						// The restricted-pay list lives on the order, is created on first need,
						// and is shared by all lines and rules.
						List<String> gainnopays = calc_order.getGainnopays();
						if(gainnopays == null)
						{
							gainnopays = new ArrayList<String>();
							calc_order.setGainnopays(gainnopays);
						}

						HashMapCase<String, Object> map = new HashMapCase<String, Object>();
						
						map.clear();
						map.put("order_no",calc_order.getBillno());
						map.put("ent_id", calc_order.getEnt_id());
						// This corp_id is replaced by the order's management unit whenever the
						// order has one.
						map.put("corp_id",rule.getItem().getCorp_id());
						
						//订单上的组织优先
						map.put("corp_id", StringUtils.isEmpty(calc_order.getMana_unit())?rule.getItem().getCorp_id():calc_order.getMana_unit());
						
						map.put("saledate",saledate);
						map.put("evt_id", rule.getEvent().getEid());
						map.put("policy_id", rule.getPolicy().getPid());
						// cstr2, when set, stands in for the policy group in the
						// restricted-payment lookup.
						map.put("policy_group", StringUtils.isEmpty(rule.getPolicy().getCstr2())?rule.getPolicy().getPgroup():rule.getPolicy().getCstr2());
						map.put("channel",calc_order.getChannel()==null?"":calc_order.getChannel());
						map.put("market",calc_order.getMarket());

						List<Map<String,Object>> nopays = EventRuleUtils.getRuleUtils().getNopaysList(map);
						if(nopays != null && nopays.size()>0)
						{
							// lastpay skips only consecutive duplicates. Other repeats are caught
							// by the contains check before adding.
							String lastpay = null;
							for(Map<String,Object> nopay:nopays){
								//按照Pay_code 和 cop_type的格式存储
								if(StringUtils.isEmpty(nopay.get("pay_code"))){
									continue;
								}
								// The dedupe key uses "%" for a missing cop_type, e.g. "P1-%" or
								// "P1-C2".
								String paykey = nopay.get("pay_code")+"-"+(StringUtils.isEmpty(nopay.get("cop_type"))?"%":nopay.get("cop_type"));
								if(lastpay !=null && lastpay.equals(paykey))
									continue;
								lastpay = paykey;
								
								// Rows with joinmode "N" are not recorded as restricted.
								if(nopay.containsKey("joinmode") && "N".equalsIgnoreCase((String)nopay.get("joinmode")))
									continue;
							    
								// The stored form is pay_code alone, or pay_code and cop_type
								// joined by a comma, e.g. "P1" or "P1,C2".
								String s = nopay.get("pay_code")+(StringUtils.isEmpty(nopay.get("cop_type"))?"":","+nopay.get("cop_type"));
								
								//未返利的Key放入列表中
								if(!gainnopays.contains(s)) {
									gainnopays.add(s);
								}
							}
						}
					}
				}
				
				//打印警告信息
				calc_out.addPopLose("{0}:查询活动信息耗时:{1} ms,剩下{2}个活动",es.getKey(),System.currentTimeMillis()-start_time,rules.size());
				// The timer is reset per entry, so each message reports only that line's stage
				// time.
				start_time = System.currentTimeMillis();
				
				///重新排序
				EventRuleUtils.getRuleUtils().sortRules(rules);
				
				//打印警告信息
				calc_out.addPopLose("{0}:排序活动资料耗时:{1} ms",es.getKey(),System.currentTimeMillis()-start_time);
			}
			
			//写入订单记录
			for(OrderSellDetailBean item:calc_order.getSell_details())
			{
				// Lines with no entry, such as lines outside promotion, get an empty list so
				// pop_rules is still written.
				List<EventCalcRule> rules = ruleMap.get(item.getMd5key());
				if(rules == null) {
					rules = new ArrayList<EventCalcRule>();
				}

				//购买属性的虚拟商品
				if(isSpecialItem(calc_order, item)) {
					// Special items keep only POINTGAIN and POINTGAINBASE policies. Iterating
					// backwards lets removal happen without adjusting the index.
					for (int i = rules.size()-1; i >= 0; i--) {
						if (!rules.get(i).getPolicy().getPgroup().equals("POINTGAIN") && !rules.get(i).getPolicy().getPgroup().equals("POINTGAINBASE")) {
							rules.remove(i);
						}
					}
				}
				
				///迭代赛选特殊规则情况
				for (int i = rules.size()-1; i >= 0; i--) {
					EventCalcRule rule = rules.get(i);
					
					// isexclusive values other than Y and % set nojf only if their comma list
					// contains POINTGAINBASE or 90261; "N" or empty has no effect. For Y or %,
					// nojf is set unless the policy group is POINTGAINBASE.
					if(!"Y".equalsIgnoreCase(rule.getEvent().getIsexclusive()) && !"%".equalsIgnoreCase(rule.getEvent().getIsexclusive()))
					{
						if(!StringUtils.isEmpty(rule.getEvent().getIsexclusive()) && !"N".equalsIgnoreCase(rule.getEvent().getIsexclusive()))
						{
							String[] exclusive = rule.getEvent().getIsexclusive().split(",");
							if(Utils.stringArrayContainsKey(exclusive,"POINTGAINBASE",true))
							{
								//计算积分时被其他活动排除
							}
							else if(Utils.stringArrayContainsKey(exclusive,"90261",true))
							{
								//计算积分时被其他活动排除
							}
							else
							{
								//不做任何处理
								continue;
							}
							
							//不计算积分标记
							item.setNojf("Y");
						}
					}
					else
					{
						//不计算积分标记
						if(!"POINTGAINBASE".equalsIgnoreCase(rule.getPolicy().getPgroup()))
						{
							item.setNojf("Y");
						}
					}
				}

				//克隆结果集
				item.setPop_rules(EventRuleUtils.getRuleUtils().cloneRuleMap(rules));
				
				//优化模式下查找了券,暂记
				if(StringUtils.isEmpty(nofinduserule))
				{
					// Lines get finduserule=true unless the COUPONUSE/POINTUSE exclusion was
					// applied in this call.
					item.setFinduserule(true);
				}
				else
				{
					item.setFinduserule(false);
				}
			}
			// The returned map holds the filtered, sorted lists, while each line's pop_rules
			// receives the result of cloneRuleMap.
			return ruleMap;
		}
		finally
		{
			//释放数据空间
			if(storage != null)storage.destroy();
		}
	}
	
	/**
	 * 缓存方式计算
	 * calc_mode 访问缓存方式  
	 *      read 从缓存中获取， show 从缓存中获取根据加上参数显示  
	 *      add 缓存对象  OMP:ORD: 开头缓存订单对象，其他缓存JSON参数
	 *      delete 删除缓存
	 *      其他     保存订单
	 */
	public ServiceResponse calccached(ServiceSession session,JSONObject jsonobj) throws Exception {

		try
		{
			if(session == null)return ServiceResponse.buildFailure(null,"50001");
			if(StringUtils.isEmpty(jsonobj))return ServiceResponse.buildFailure(session,"50003");

			String calc_mode = jsonobj.getString("calc_mode");
			String calc_billid = DataUtils.getJsonData(jsonobj,"calc_billid",false,null);
			
			//读取缓存时的扩展信息
			ServiceResponse response = ServiceResponse.buildSuccess(null);
			// The elapsed list must exist before the cache calls below, because they append timing
			// entries to it.
			response.setElapsed(new ArrayList<>());

			if("read".equalsIgnoreCase(calc_mode))
			{
				com.calnotor.ocp.common.cache.CacheUtils.getCacheUtils().getDataByElapsed(calc_billid,response.getElapsed());
			}
			else if("show".equalsIgnoreCase(calc_mode))
			{	
				// Any non-empty fields value casts the cached object to OrderMainBean, so the key
				// must address a stored order.
				Object obj = com.calnotor.ocp.common.cache.CacheUtils.getCacheUtils().getDataByElapsed(calc_billid,response.getElapsed());
				String fld = jsonobj.getString("fields");

				if(StringUtils.isEmpty(fld))
				{
					response.setData(obj);
				}
				else if(obj != null)
				{
					OrderMainBean ord = (OrderMainBean) obj;
					
					// "sell_payments" nulls details, additional rows, coupon gains, gains list and
					// restricted pays before returning. Other field values return the order as
					// read.
					if("sell_payments".equalsIgnoreCase(fld))
					{
						ord.setSell_details(null);
						ord.setSell_additional(null);
						ord.setCoupon_gains(null);
						ord.setGainslist(null);
						ord.setGainnopays(null);
					}
					
					response.setData(ord);
				}
			}
			else if("delete".equalsIgnoreCase(calc_mode))
			{
				com.calnotor.ocp.common.cache.CacheUtils.getCacheUtils().deleteData(calc_billid);
			}
			else if("add".equalsIgnoreCase(calc_mode))
			{
				// timeout defaults to 0 when absent and is passed unchanged to putData.
				int timeout = DataUtils.getJsonData(jsonobj,"timeout",false,0);
				// Keys with the "OMP:ORD:" prefix are stored as OrderMainBean, which is what
				// "show" and calcruleshow cast to. Other keys store the raw JSON data.
				if(calc_billid.startsWith("OMP:ORD:")) {
					OrderMainBean ord = JSONObject.toJavaObject(jsonobj.getJSONObject("data"),OrderMainBean.class);
					com.calnotor.ocp.common.cache.CacheUtils.getCacheUtils().putData(calc_billid,ord,timeout);
				}
				else
				{
					com.calnotor.ocp.common.cache.CacheUtils.getCacheUtils().putData(calc_billid,jsonobj.getJSONObject("data"),timeout);
				}
			}
			else
			{
				//读取缓存数据
				Object obj = com.calnotor.ocp.common.cache.CacheUtils.getCacheUtils().getDataByElapsed(calc_billid,response.getElapsed());
				
				//获取订单KEY
				String key = com.calnotor.ocp.common.cache.CacheUtils.getCacheUtils().buildCachedKey("OMP:ORD:");
				// Any other mode copies the object read from calc_billid to a freshly built
				// "OMP:ORD:" key with the order cache time. The new key becomes the response data.
				com.calnotor.ocp.common.cache.CacheUtils.getCacheUtils().putDataByElapsed(key,obj,getOrderCacheTime(),response.getElapsed());
				
				response.setData(key);
			}
		    return response;
		}
		catch(ServiceException ex)
		{
			getLogger().error(ex.getMessage(),ex);
			return ServiceResponse.buildFailure(session,ex.getErrorCode(),ex.getMessage(),ex.getErrorArgs());
		}
	}
	
	/**
	 * 读取缓存中的规则信息
	 * calc_mode 读取哪个活动的规则信息
	 */
	public ServiceResponse calcruleshow(ServiceSession session,JSONObject jsonobj) throws Exception {

		try
		{
			if(session == null)return ServiceResponse.buildFailure(null,"50001");
			if(StringUtils.isEmpty(jsonobj))return ServiceResponse.buildFailure(session,"50003");

			//计算模式标志
			String calc_mode = jsonobj.getString("calc_mode");

			//缓存KEY标识
			String calc_billid = DataUtils.getJsonData(jsonobj,"calc_billid",false,null);

			
			//读取缓存时的扩展信息
			ServiceResponse response = ServiceResponse.buildSuccess(null);
			response.setElapsed(new ArrayList<>());


			// Each map turns a stored code into a label, rendered as "[code]label". A code missing
			// from a map gets no label.
			Map<String,String> relationMap = new HashMap<String,String>(){{
				put("0","组之间or组内and");
				put("1","组之间and组内or"); 
				}};
			Map<String,String> popmodeMap = new HashMap<String,String>(){{
				put("0","购买集合促销");
				put("1","阶梯条件促销");
				put("2","赠送集合促销");
				put("3","返券集合促销"); 
				put("N","后单取消不促销"); 
				put("C","后单无效取前单"); 
				put("Z","促销标签规则"); 
				}};
			Map<String,String> prcprecisionMap = new HashMap<String,String>(){{
				put("0","精确到分");
				put("1","四舍五入到角");
				put("2","截断到角");
				put("3","四舍五入到元"); 
				put("4","截断到元"); 
				put("5","进位到角"); 
				put("6","进位到元"); 
				}};
			Map<String,String> selmodeMap = new HashMap<String,String>(){{
				put("0","单行任选");
				put("1","全场任选");
				put("2","全选"); 
				}};
			Map<String,String> summodeMap = new HashMap<String,String>(){{
				put("0","不累计");
				put("1","单笔同规则累计");
				put("2","当天同规则累计");
				put("3","档期同规则累计");
				put("4","单笔同活动同规则累计"); 
				}};
			Map<String,String> condtypeMap = new HashMap<String,String>(){{
				put("0","每满循环(循环阶梯,超出部分参与下档计算)");
				put("1","够满不循环(不循环阶梯,超出部分不参与下档计算)");
				put("2","数量阶梯全部打折(不循环阶梯,全部打折)");
				put("3","数量阶梯分档打折(不循环阶梯,超出部分原价不参与下档计算)"); 
				put("4","数量阶梯本档打折(不循环阶梯,只有阶梯档商品打折,超出部分原价不参与下档计算)");
				put("5","数量阶梯区间打折(不循环阶梯,只有本档与下档数量之间商品打折,超出部分参与下档计算)");
				}};
			Map<String,String> condmodeMap = new HashMap<String,String>(){{
				put("0","无达到条件");
				put("1","达到数量条件");
				put("2","达到金额条件");
				put("3","同时达到数量金额条件"); 
				put("4","达到数量超量");
				put("5","达到数量整箱");
				put("6","达到数量N件");
				}};
			Map<String,String> payexcpispopMap = new HashMap<String,String>(){{
				put("0","无受限支付方式");
				put("Y","按受限支付方式外的金额计算促销");
				put("N","有受限支付方式则整笔不促销");
				}};
			Map<String,String> prcmodeMap = new HashMap<String,String>(){{
				put("0","取商品范围设置的折扣形式");
				put("1","指定的促销金额是总促销价格");
				put("2","指定的促销金额是打折比率");
				put("3","指定的促销金额总减价金额"); 
				put("4","指定的促销金额是单个商品促销价格"); 
				put("5","指定的促销金额是单个商品的打折比率");
				put("6","指定的促销金额是单个商品的减价金额");
				}};
			Map<String,String> cstr2Map = new HashMap<String,String>(){{
				put("2","分摊到全部活动商品");
				put("3","分摊到自身");
				}};
			
			//返回JSON对象
			JSONObject json = new JSONObject();
			
			//读取订单缓存
			OrderMainBean cache_order = (OrderMainBean) com.calnotor.ocp.common.cache.CacheUtils.getCacheUtils().getData(calc_billid);
			
			//遍历订单明细项			
			if(cache_order !=null){
				// The cached order must have sell details; each line is output with its own JSON
				// object of events.
				for(int i=0;i<cache_order.getSell_details().size();i++) {
					List<EventCalcRule> rules = cache_order.getSell_details().get(i).getPop_rules();
					JSONObject jsonitem = new JSONObject();
					if(rules!=null){
						for(int j=0;j<rules.size();j++) {
							EventCalcRule rule = rules.get(j);
							String eid = String.valueOf(rule.getEvent().getEid());
							String ename = rule.getEvent().getEname();
							
							if(!json.containsKey(eid)){
								//满足calc_mode指定的活动ID
								if(StringUtils.isEmpty(calc_mode) || calc_mode.equalsIgnoreCase(eid)){
									JSONObject jsn = new JSONObject();
									JSONObject evt = new JSONObject();
									evt.put("01-[billid]活动单号",rule.getEvent().getBillid());
									evt.put("02-[eid]活动ID",rule.getEvent().getEid());
									evt.put("03-[corp_id]经营公司",rule.getEvent().getCorp_id());
									evt.put("04-[ename]活动名称",rule.getEvent().getEname());
									evt.put("05-[evt_scd]促销档期",rule.getEvent().getEvt_scd());
									evt.put("06-[evt_scd_name]促销名称",rule.getEvent().getEvt_scd_name());
									evt.put("07-[sta_date]开始日期",rule.getEvent().getSta_date());
									evt.put("08-[end_date]结束日期",rule.getEvent().getEnd_date());
									evt.put("09-[pri]活动优先级",rule.getEvent().getPri());
									evt.put("10-[elevel]活动级别",rule.getEvent().getElevel());
									evt.put("11-[etype]活动类型",rule.getEvent().getEtype());
									evt.put("12-[egroup]活动大类",rule.getEvent().getEgroup());
									evt.put("13-[isexclusive]是否排他",rule.getEvent().getIsexclusive());
									evt.put("14-[ispoint]是否积点",rule.getEvent().getIspoint());
									evt.put("15-[memo]备用",rule.getEvent().getMemo());
									evt.put("16-[billtype]单据类型",rule.getEvent().getBilltype());
									evt.put("17-[dimension]活动维度",rule.getEvent().getDimension());
									evt.put("18-[yhcode]印花码",rule.getEvent().getYhcode());
									evt.put("19-[region]促销主题",rule.getEvent().getRegion());
									jsn.put("1-m$events",evt);
									
									JSONObject item = new JSONObject();
									item.put("01-[policy_id]策略ID",rule.getItem().getPolicy_id());
									item.put("02-[policy_type]策略类型",rule.getItem().getPolicy_type());
									item.put("03-[policy_group]策略分组",rule.getItem().getPolicy_group());
									item.put("04-[relation]购买集合关系",MessageSourceHelper.formatMessage("[{0}]{1}",rule.getItem().getRelation(),relationMap.get(rule.getItem().getRelation())));
									item.put("05-[itemgroup]商品分组号",rule.getItem().getItemgroup());
									item.put("06-[grouprow]商品组内号",rule.getItem().getGrouprow());
									
									String codemodeStr = "";
									// codemode flags are right-aligned to these names. Example:
									// "101" gives pos 7, so m=0 selects "gz" and m=2 selects
									// "itemcode", producing "gz,itemcode".
									String[] dimension = new String[]{ "barcode","poptag","klm","contract","supplier","category","brand","gz","counter","itemcode"};
									String codemode = rule.getItem().getCodemode();
									if(!StringUtils.isEmpty(codemode)){
										if("0".equals(codemode)){
											codemodeStr = "全部";
										}else{
											// Codes longer than the name list keep only their last
											// ten characters, so pos never goes below zero.
											if(codemode.length()>dimension.length){codemode = codemode.substring(codemode.length() - dimension.length);}
											for(int m=0,pos = dimension.length-codemode.length();m<codemode.length();m++){
												char flag = codemode.charAt(m);
												if(flag !='0'){
													codemodeStr = codemodeStr + (codemodeStr==""?dimension[pos+m]:","+dimension[pos+m]);
												}
											}
										}
									}
									item.put("07-[codemode]参与维度",MessageSourceHelper.formatMessage("[{0}]{1}",codemode,codemodeStr));
									item.put("08-[goods_code]商品编码",rule.getItem().getGoods_code());			
									item.put("09-[counter_code]专柜",rule.getItem().getCounter_code());
									item.put("10-[gz_code]柜组",rule.getItem().getGz_code());
									item.put("11-[brand_code]品牌",rule.getItem().getBrand_code());
									item.put("12-[cate_code]品类",rule.getItem().getCate_code());
									item.put("13-[tag_code1]供应商",rule.getItem().getTag_code1());
									item.put("14-[tag_code2]合同",rule.getItem().getTag_code2());
									item.put("15-[tag_code3]扣率码",rule.getItem().getTag_code3());
									item.put("16-[tag_code4]促销标签",rule.getItem().getTag_code4());
									item.put("17-[tag_code5]条码",rule.getItem().getTag_code5());
									item.put("18-[org_code]门店编码",rule.getItem().getOrg_code());
									item.put("19-[unit_code]单位码",rule.getItem().getUnit_code());
									item.put("20-[joinmode]参加方式",rule.getItem().getJoinmode());
									item.put("21-[sta_date]开始日期",rule.getItem().getSta_date());
									item.put("22-[end_date]结束日期",rule.getItem().getEnd_date());
									item.put("23-[sta_time]开始时间",rule.getItem().getSta_time());					
									item.put("24-[end_time]结束时间",rule.getItem().getEnd_time());
									item.put("25-[weeklist]星期列表",DataUtils.nvl(rule.getItem().getWeeklist(),new String[0]));
									item.put("26-[condmode]分组内消费条件方式", MessageSourceHelper.formatMessage("[{0}]{1}",rule.getItem().getCondmode(),condmodeMap.get(rule.getItem().getCondmode())));
									item.put("27-[condsl]分组内数量条件",rule.getItem().getCondsl());
									item.put("28-[condje]分组内金额条件",rule.getItem().getCondje());
									item.put("29-[popmax]单笔限量",rule.getItem().getPopmax());
									item.put("30-[poszsz]促销是否折上折",rule.getItem().getPoszsz());
									item.put("31-[levelzkl]折扣门槛",rule.getItem().getLevelzkl());
									item.put("32-[prcmode]促销价格形式", !StringUtils.isEmpty(rule.getItem().getPrcmode()) ? MessageSourceHelper.formatMessage("[{0}]{1}",rule.getItem().getPrcmode(),prcmodeMap.get(rule.getItem().getPrcmode())) : null);
									item.put("33-[poplsj]促销价",rule.getItem().getPoplsj());
									item.put("34-[pophyj]特价积分率",rule.getItem().getPophyj());
									item.put("35-[poppfj]特价积分折扣",rule.getItem().getPoppfj());
									item.put("36-[poplsjfdff]零售价分担方法",rule.getItem().getPoplsjfdff());
									item.put("37-[poplsjzkfd]零售价折扣分担",rule.getItem().getPoplsjzkfd());
									item.put("38-[pophyjfdff]会员价分担方法",rule.getItem().getPophyjfdff());
									item.put("39-[pophyjzkfd]会员价折扣分担",rule.getItem().getPophyjzkfd());
									item.put("40-[poppfjfdff]批发价分担方法",rule.getItem().getPoppfjfdff());
									item.put("41-[poppfjzkfd]批发价折扣分担",rule.getItem().getPoppfjzkfd());
									item.put("42-[popmemo]促销的备注信息",rule.getItem().getPopmemo());
									item.put("43-[memo]备注",rule.getItem().getMemo());
									item.put("44-[cstr1]印花码",rule.getItem().getCstr1());
									item.put("45-[cstr2]维度关键字",rule.getItem().getCstr2());
									item.put("46-[cstr3]商品属性关键字",rule.getItem().getCstr3());
									jsn.put("2-m$eventscopeitem", item);
									
									JSONObject policy = new JSONObject();
									policy.put("01-[pname]策略描述",rule.getPolicy().getPname());
									policy.put("02-[pri]优先级",rule.getPolicy().getPri());
									policy.put("03-[ptype]策略类型",rule.getPolicy().getPtype());
									policy.put("04-[pgroup]策略分类",rule.getPolicy().getPgroup());
									policy.put("05-[psymbol]策略符号",rule.getPolicy().getPsymbol());
									policy.put("06-[popmode]促销形式",MessageSourceHelper.formatMessage("[{0}]{1}",rule.getPolicy().getPopmode(),popmodeMap.get(rule.getPolicy().getPopmode())));
									policy.put("07-[prcprecision]价格精度",MessageSourceHelper.formatMessage("[{0}]{1}",rule.getPolicy().getPrcprecision(),prcprecisionMap.get(rule.getPolicy().getPrcprecision())));
									policy.put("08-[selmode]同活动中多个规则的模式",MessageSourceHelper.formatMessage("[{0}]{1}",rule.getPolicy().getSelmode(),selmodeMap.get(rule.getPolicy().getSelmode())));
									policy.put("09-[summode]活动累计模式",MessageSourceHelper.formatMessage("[{0}]{1}",rule.getPolicy().getSummode(),summodeMap.get(rule.getPolicy().getSummode())));
									
									String sumflagStr = "";
									// The same right-aligned scheme over seven names, with "0" and
									// "1" as whole-value special cases. Example: "0011" gives pos
									// 3 and selects "counter,itemcode".
									dimension = new String[]{"unitcode","market","category","brand","gz","counter","itemcode"};
									String sumflag = rule.getPolicy().getSumflag();
									if(!StringUtils.isEmpty(sumflag)){
										if("0".equals(sumflag)){
											sumflagStr = "同规则";
										}else if("1".equals(sumflag)){
											sumflagStr = "同参与维度";
										}else{
											if(sumflag.length()>dimension.length){sumflag = sumflag.substring(sumflag.length() - dimension.length);}
											for(int m=0,pos = dimension.length-sumflag.length();m<sumflag.length();m++){
												char flag = sumflag.charAt(m);
												if(flag !='0'){
													sumflagStr = sumflagStr + (sumflagStr==""?dimension[pos+m]:","+dimension[pos+m]);
												}
											}
										}
									}
									policy.put("10-[sumflag]累计维度",MessageSourceHelper.formatMessage("[{0}]{1}",rule.getPolicy().getSumflag(),sumflagStr));
									policy.put("11-[condtype]阶梯条件类型",MessageSourceHelper.formatMessage("[{0}]{1}",rule.getPolicy().getCondtype(),condtypeMap.get(rule.getPolicy().getCondtype())));
									policy.put("12-[condmode]消费条件方式",MessageSourceHelper.formatMessage("[{0}]{1}",rule.getPolicy().getCondmode(),condmodeMap.get(rule.getPolicy().getCondmode())));
									policy.put("13-[calcmaxje]最大参与计算金额",rule.getPolicy().getCalcmaxje());
									// "0" and "1" get fixed labels; any other value is shown as it
									// is.
									policy.put("14-[islowrule]返券返积分就低规则","0".equals(rule.getPolicy().getIslowrule())?"不就低":"1".equals(rule.getPolicy().getIslowrule())?"就低":rule.getPolicy().getIslowrule());
									policy.put("15-[payexcpispop]除外付款是否促销",!StringUtils.isEmpty(rule.getPolicy().getPayexcpispop()) ? MessageSourceHelper.formatMessage("[{0}]{1}",rule.getPolicy().getPayexcpispop(),payexcpispopMap.get(rule.getPolicy().getPayexcpispop())) : null);
									policy.put("16-[paypopcheck]检查促销支付范围",rule.getPolicy().getPaypopcheck());
									policy.put("17-[maxpopsl]单笔交易封顶数量",rule.getPolicy().getMaxpopsl());
									policy.put("18-[maxpopje]单笔交易封顶金额",rule.getPolicy().getMaxpopje());
									policy.put("19-[cstr1]活动排除券种",rule.getPolicy().getCstr1());
									policy.put("20-[cstr2]受限付款方式的分组类型",rule.getPolicy().getCstr2());
									policy.put("21-[cstr3]是否存在限量数据",rule.getPolicy().getCstr3());
									policy.put("22-[nnum1]活动力度",rule.getPolicy().getNnum1());
									jsn.put("3-m$eventpolicy", policy);
									
									JSONArray ladders = new JSONArray();
									// The ladders key is added only when the rule has at least one
									// ladder.
									if(rule.getLadders()!=null && rule.getLadders().size()>0){
										for(int k=0;k<rule.getLadders().size();k++){
											EvtPolicyLadderBean la = rule.getLadders().get(k);
											JSONObject lad = new JSONObject();
											lad.put("01-[lname]阶梯描述",la.getLname());
											lad.put("02-[pri]优先级",la.getPri());
											lad.put("03-[levelsl]门槛数量",la.getLevelsl());
											lad.put("04-[levelje]门槛金额",la.getLevelje());
											lad.put("05-[condsl]数量条件",la.getCondsl());
											lad.put("06-[condje]金额条件",la.getCondje());
											lad.put("07-[levelminus]是否除开门槛计算满足条件",la.getLevelminus());
											lad.put("08-[prcmode]促销价格形式",MessageSourceHelper.formatMessage("[{0}]{1}",la.getPrcmode(),prcmodeMap.get(la.getPrcmode())));
											lad.put("09-[popje]促销价格形式对应的促销金额",la.getPopje());
											lad.put("10-[maxfb]阶梯翻倍倍数",la.getMaxfb());
											lad.put("11-[maxsl]数量限制",la.getMaxsl());
											lad.put("12-[maxje]金额限制",la.getMaxje());
											lad.put("13-[cstr1]印花码",la.getCstr1());
											lad.put("14-[cstr2]折扣分摊方式",!StringUtils.isEmpty(la.getCstr2()) ? MessageSourceHelper.formatMessage("[{0}]{1}",la.getCstr2(),cstr2Map.get(la.getCstr2())) : null);
											lad.put("15-[cstr3]运费促销的配送方式",la.getCstr3());
											ladders.add(lad);
										}
										jsn.put("4-m$eventladders",ladders);
									}
									
									// A two-digit index keeps keys sortable: j=0 gives "01", j=8
									// gives "09", and j=9 gives 10.
									jsonitem.put(MessageSourceHelper.formatMessage("{0}-[{1}]{2}",j<9?"0"+(j+1):j+1,eid,ename),jsn);
								}								
							}
							
							// Written after each rule, so a line with null or no rules never
							// appears in the output.
							json.put(MessageSourceHelper.formatMessage("{0}-[{1}]{2}",i+1,cache_order.getSell_details().get(i).getItemcode(),cache_order.getSell_details().get(i).getItemname()), jsonitem);
						}
					}
				}
			}
			
			// An unknown calc_billid yields an empty JSON object rather than a failure.
			response.setData(json);
		    return response;
		}
		catch(ServiceException ex)
		{
			getLogger().error(ex.getMessage(),ex);
			return ServiceResponse.buildFailure(session,ex.getErrorCode(),ex.getMessage(),ex.getErrorArgs());
		}
	}
}
