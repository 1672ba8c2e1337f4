package com.calnotor.omp.event.component;
import com.calnotor.ocp.common.cache.CacheUtils;
import com.calnotor.ocp.common.entity.ServiceSession;
import com.calnotor.ocp.common.rest.ServiceRestReflect;
import com.calnotor.ocp.common.util.StorageUtils;
import com.calnotor.omd.storage.FMybatisTemplate;
import com.calnotor.omd.storage.mybatis.HashMapCase;
import com.calnotor.omd.storage.parser.QueryExtractor;
import com.calnotor.omp.event.calc.EventRuleUtils;
import com.calnotor.omp.event.entity.calc.CalcOutputBean;
import com.calnotor.omp.event.entity.calc.EventCalcRule;
import com.calnotor.omp.event.entity.calc.EventConsumersData;
import com.calnotor.omp.event.entity.event.EvtScopePayBean;
import com.calnotor.omp.event.entity.order.OrderMainBean;
import com.calnotor.omp.event.entity.order.OrderSellDetailBean;
import com.calnotor.omp.event.entity.order.OrderSellPayBean;
import com.calnotor.omp.event.intf.PromotionService;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.mybatis.spring.SqlSessionTemplate;
import org.springframework.util.StringUtils;

public class PromotionImpl extends PromotionBatch implements PromotionService {

	// 生成SQL字符串常量，单引号按SQL规则重复
	private static String quoteLiteral(String value) {
		// String.valueOf turns null into the text null, so a null value becomes 'null'. Doubling
		// single quotes keeps the literal whole: O'Brien becomes 'O''Brien'.
		return "'" + String.valueOf(value).replace("'", "''") + "'";
	}

	// 计算按单品匹配中的促销活动
	protected List<EventCalcRule> doSearchItemPopRule(String calc_mode, OrderMainBean calc_order,
			OrderSellDetailBean sellitem, List<OrderSellPayBean> sellpays, CalcOutputBean calc_out,
			boolean policyassign, Map<String, Object> policysuffix, String eventtypes, String... policygroups)
			throws Exception {
		FMybatisTemplate storage = null;
		try {
			// The XX default keeps eventtypes non-null, so the indexOf check in the group filter
			// below never fails on null.
			if (StringUtils.isEmpty(eventtypes)) {
				eventtypes = "XX";
			}
			// 不查收券规则时加上COUPONUSE/POINTUSE分组，加速活动过滤
			String nofinduserule = null;
			StringBuffer userule_list = null;
			if ("Y".equalsIgnoreCase(getCalcConfig().getCalcnofinduserule()) && !"Y"
					.equalsIgnoreCase(((ServiceSession) ServiceRestReflect.getLocale().get()).getDebug_status())) {
				if (policyassign == false) {
					if (policygroups != null && policygroups.length > 0) {
						// The two use groups are appended after the caller's groups. For example,
						// {"A"} becomes {"A","COUPONUSE","POINTUSE"}.
						String[] grps = new String[policygroups.length + 2];
						int i = 0;
						for (String k : policygroups) {
							grps[i++] = k;
						}
						grps[i++] = "COUPONUSE";
						grps[i++] = "POINTUSE";
						policygroups = grps;
					} else {
						policygroups = new String[] { "COUPONUSE", "POINTUSE" };
					}
					nofinduserule = "COUPONUSE,POINTUSE";
				} else if (policyassign == true && policygroups != null && policygroups.length > 0) {
					userule_list = new StringBuffer();
					userule_list.append("(");
					boolean add = false;
					for (String grp : policygroups) {
						userule_list.append(quoteLiteral(grp) + ",");
						// A group with three or more underscore-separated parts, such as
						// COUPONUSE_x_y, also pulls in the plain COUPONUSE group for both the SQL
						// list and the in-memory filter.
						if (add == false && grp.startsWith("COUPONUSE") && grp.split("_").length >= 3) {
							add = true;
						}
					}
					if (add) {
						userule_list.append("'COUPONUSE',");
						String[] grps = new String[policygroups.length + 1];
						int i = 0;
						for (String k : policygroups) {
							grps[i++] = k;
						}
						grps[i++] = "COUPONUSE";
						policygroups = grps;
					}
					// This drops the trailing comma before closing the list, giving for example
					// ('A','COUPONUSE').
					userule_list.setLength(userule_list.length() - 1);
					userule_list.append(")");
				}
			}
			StringBuffer paygain_ptype = null;
			// Payment-type limits are skipped for bills numbered NOCACHED or 0, and in debug
			// sessions.
			if (!"NOCACHED".equalsIgnoreCase(calc_order.getBillno())
					&& !"0".equalsIgnoreCase(calc_order.getBillno()) && getCalcConfig().getPaygain_ptype() != null
					&& getCalcConfig().getPaygain_ptype().size() > 0
					&& !"Y".equalsIgnoreCase(((ServiceSession) ServiceRestReflect.getLocale().get()).getDebug_status())) {
				paygain_ptype = new StringBuffer();
				paygain_ptype.append("(");
				for (String key : getCalcConfig().getPaygain_ptype()) {
					paygain_ptype.append("'" + key + "',");
				}
				paygain_ptype.setLength(paygain_ptype.length() - 1);
				paygain_ptype.append(")");
			}
			long ent_id = calc_order.getEnt_id();
			Date orderdate = calc_order.getSale_date();
			String channel = calc_order.getChannel();
			EventConsumersData cons_data = new EventConsumersData(calc_order);
			SimpleDateFormat datefmt = new SimpleDateFormat("yyyy-MM-dd");
			SimpleDateFormat timefmt = new SimpleDateFormat("HH:mm");
			Calendar c = Calendar.getInstance();
			c.setTime(orderdate);
			String saledate = datefmt.format(orderdate);
			String saletime = timefmt.format(orderdate);
			// 日期+星期同时转换
			String saleweek = String.valueOf(c.get(Calendar.DAY_OF_WEEK) - 1);
			storage = (FMybatisTemplate) getStorageOperations(FMybatisTemplate.class);
			SqlSessionTemplate db = storage.getSqlSessionTemplate();
			if (storage.getDBType() == QueryExtractor.DBTYPE.SQLITE) {
				// 离线数据库时输出版本信息
				printOfflineVersion(calc_order.getBillno());
			}
			calc_out.addPopLose("商品行[{0}]", sellitem.getRowno());
			long start_time = System.currentTimeMillis();
			List<EventCalcRule> rules = new ArrayList<EventCalcRule>();
			HashMapCase<String, Object> map = new HashMapCase<String, Object>();
			List<Long> event_list = new ArrayList<Long>();
			String md5key = null;
			Object ruleobj = null;
			// The cache key is built from the item, the enterprise, the channel and the date only.
			// Time of day and weekday are therefore checked after the lookup, not in the query.
			if (this.getCalcConfig().getRuleCached() > 0) {
				md5key = buildItemMD5(sellitem, String.valueOf(ent_id), channel, saledate);
				ruleobj = CacheUtils.getCacheUtils().getData(md5key);
			}
			// 取缓存的促销规则
			if (ruleobj != null && ((List<EventCalcRule>) ruleobj).size() > 0) {
				rules = (List<EventCalcRule>) ruleobj;
				calc_out.addPopLose("读取促销缓存耗时:{0} ms", System.currentTimeMillis() - start_time);
				start_time = System.currentTimeMillis();
			}
			// 没有缓存时，直接查询数据库
			else {
				map.put("ent_id", ent_id);
				map.put("corp_id", sellitem.getMana_unit());
				map.put("saledate", saledate);
				// Time and weekday go into the query only when rules are not cached. A cached list
				// must serve every time on the same date.
				if (this.getCalcConfig().getRuleCached() <= 0) {
					map.put("saletime", saletime);
					// The weekday is wrapped in % so the query can match it anywhere inside a
					// stored week list.
					map.put("saleweek", "%" + saleweek + "%");
				}
				// 匹配类型必传
				map.put("joinmode", "('Y','E','G')");
				map.put("itemcode", sellitem.getItemcode() == null ? "" : sellitem.getItemcode());
				map.put("barcode", sellitem.getBarcode() == null ? "" : sellitem.getBarcode());
				map.put("unitcode", sellitem.getUnitcode() == null ? "" : sellitem.getUnitcode());
				map.put("gz", sellitem.getGz() == null ? "" : sellitem.getGz());
				map.put("counter", sellitem.getCounter() == null ? "" : sellitem.getCounter());
				map.put("brand", sellitem.getBrand() == null ? "" : sellitem.getBrand());
				map.put("cate", sellitem.getCategory() == null ? "" : sellitem.getCategory());
				map.put("supplier", sellitem.getSupplier() == null ? "" : sellitem.getSupplier());
				map.put("contract", sellitem.getContract() == null ? "" : sellitem.getContract());
				map.put("klm", sellitem.getKlm() == null ? "" : sellitem.getKlm());
				map.put("poptag", sellitem.getPoptag() == null ? "" : sellitem.getPoptag());
				map.put("market", sellitem.getMarket() == null ? "" : sellitem.getMarket());
				// 单品标识
				map.put("sellflag", sellitem.getFlag());
				if (this.getCalcConfig().getMatchLevel().indexOf("GZ") >= 0) {
					matchLevelCondition("GZ", map, storage);
				}
				if (this.getCalcConfig().getMatchLevel().indexOf("CATE") >= 0) {
					matchLevelCondition("CATE", map, storage);
				}
				if (this.getCalcConfig().getMatchLevel().indexOf("COUNTER") >= 0) {
					matchLevelCondition("COUNTER", map, storage);
				}
				if (this.getCalcConfig().getMatchLevel().indexOf("BRAND") >= 0) {
					matchLevelCondition("BRAND", map, storage);
				}
				if (!StringUtils.isEmpty(nofinduserule)) {
					map.put("nofinduserule", nofinduserule);
				} else if (userule_list != null && userule_list.length() > 0) {
					map.put("userule_list", userule_list.toString());
				}
				if (paygain_ptype != null && paygain_ptype.length() > 0) {
					// 取积分促销才会加支付方式限制
					if ("GAIN".equals(calc_out.getCalc_scene())) {
						if (sellpays != null && sellpays.size() > 0) {
							StringBuffer paylist = new StringBuffer();
							paylist.append("(");
							for (OrderSellPayBean sellpay : sellpays) {
								paylist.append(quoteLiteral(sellpay.getPaycode()) + ",");
							}
							paylist.setLength(paylist.length() - 1);
							paylist.append(")");
							if ("RECALC".equalsIgnoreCase(calc_mode)) {
								map.put("paygain_relist", paylist.toString());
							} else {
								map.put("paygain_paylist", paylist.toString());
							}
						}
						// 如果是重算算分则按条件排除
						if ("RECALC".equalsIgnoreCase(calc_mode)) {
							// 只取算分支付方式的算分活动
							map.put("paygain_recalc", paygain_ptype.toString());
						} else {
							// 只取算分支付方式的算分活动
							map.put("paygain_only", paygain_ptype.toString());
						}
					} else {
						// 算优惠时忽略
						map.put("paygain_nofind", paygain_ptype.toString());
					}
				}
				long match_time = System.currentTimeMillis();
				rules = EventRuleUtils.getRuleUtils().matchAndExceptItemRule(storage, ent_id, sellitem, map);
				calc_out.addPopLose("维度匹配和排除语句耗时:{0} ms,{1} total", System.currentTimeMillis() - match_time,
						(rules != null ? rules.size() : 0));
				// 使用缓存提取全部的活动规则
				if (this.getCalcConfig().getRuleCached() > 0) {
					rules = loadEventRule(storage, db, rules, ent_id, calc_order, sellitem, calc_out);
					rules = EventRuleUtils.getRuleUtils().cloneRuleMap(rules);
					// 设置缓存
					CacheUtils.getCacheUtils().putData(md5key, rules, this.getCalcConfig().getRuleCached());
					calc_out.addPopLose("促销规则缓存耗时:{0} ms", System.currentTimeMillis() - start_time);
					start_time = System.currentTimeMillis();
				}
			}
			// 过滤有缓存的时间匹配
			if (this.getCalcConfig().getRuleCached() > 0) {
				for (int i = 0; i < rules.size(); i++) {
					EventCalcRule rule = rules.get(i);
					// 时段匹配
					if (StringUtils.isEmpty(rule.getItem().getSta_time())
							|| StringUtils.isEmpty(rule.getItem().getEnd_time())) {
						continue;
					}
					// 时段匹配
					if (rule.getItem().getSta_time().compareTo(saletime) > 0
							|| rule.getItem().getEnd_time().compareTo(saletime) < 0
							// 星期匹配
							|| (!StringUtils.isEmpty(rule.getItem().getWeeklist())
									&& !"%".equals(rule.getItem().getWeeklist())
									&& rule.getItem().getWeeklist().indexOf(saleweek) < 0)) {
						// After removing an element, stepping the index back keeps the next
						// element from being skipped. The same pattern is used in every filter
						// loop below.
						rules.remove(i);
						i--;
						continue;
					}
				}
			}
			rules = filterSameRule(rules, calc_order);
			calc_out.addPopLose("商品匹配总共耗时:{0} ms,匹配{1}个活动", System.currentTimeMillis() - start_time, rules.size());
			start_time = System.currentTimeMillis();
			int usecnt = 0;

			for (int i = 0; i < rules.size(); i++) {
				// 无分组活动自动丢弃
				EventCalcRule rule = rules.get(i);
				if (StringUtils.isEmpty(rule.getItem().getPolicy_group())) {
					calc_out.addPopLose("活动[{0}]的规则组别无效", rule.getItem().getEvt_id());
					rules.remove(i);
					i--;
					continue;
				}

				// 规则组过滤
				if (policygroups != null && policygroups.length > 0) {
					boolean exist = false;
					if (StringUtils.isEmpty(rule.getItem().getPolicy_group())) {
						exist = policyassign;
					} else {
						String pgroup = rule.getItem().getPolicy_group().toUpperCase();
						for (String k : policygroups) {
							if (!StringUtils.isEmpty(k) && pgroup.startsWith(k)) {
								// When suffixes are supplied and the group has an underscore, the
								// text after the first underscore must prefix one of the suffix
								// keys. Otherwise the group does not count as matched.
								if (policysuffix != null && pgroup.indexOf("_") > 0) {
									// 检查后缀必须满足
									String pg = pgroup.substring(pgroup.indexOf("_") + 1);
									boolean ok = false;
									for (String key : policysuffix.keySet()) {
										if (key.startsWith(pg)) {
											ok = true;
											break;
										}
									}
									if (ok) {
										exist = true;
										break;
									}
								} else {
									// POINTGAIN前缀必须相等，不能包含其它字符
									if (pgroup.length() == k.length() || !k.equalsIgnoreCase("POINTGAIN")) {
										exist = true;
										break;
									}
								}
							}
						}
					}
					// 规则组与指定要求不符
					if ((policyassign && exist == false) || (policyassign == false && exist == true)
							// 积分倍增免返多的需要过滤
							|| ("POINTGAINBASE".equals(rule.getItem().getPolicy_group())
									&& eventtypes.indexOf(rule.getItem().getPolicy_type()) != -1)) {
						calc_out.addPopLose("活动[{0}]的规则组别不匹配", rule.getItem().getEvt_id());
						rules.remove(i);
						i--;
						continue;
					}
				}
				// 此处排除会员类别禁止的活动
				if (cons_data.getCons_excpevt() != null && cons_data.getCons_excpevt().length > 0) {
					boolean exist = false;
					if (!StringUtils.isEmpty(rule.getItem().getPolicy_group())) {
						String pgroup = rule.getItem().getPolicy_group().toUpperCase();
						for (String k : cons_data.getCons_excpevt()) {
							if (pgroup.startsWith(k.toUpperCase())) {
								exist = true;
								break;
							}
						}
					}
					if (exist) {
						calc_out.addPopLose("活动[{0}]被会员类别禁止", rule.getItem().getEvt_id());
						rules.remove(i);
						i--;
						continue;
					}
				}
				// 统计收券/用积分活动数
				if ((!StringUtils.isEmpty(rule.getItem().getPolicy_group()))
						&& (rule.getItem().getPolicy_group().startsWith("COUPONUSE")
								|| rule.getItem().getPolicy_group().startsWith("POINTUSE"))) {
					usecnt++;
				}
			}
			calc_out.addPopLose("过滤指定活动耗时:{0} ms,剩下{1}个活动,其中收券{2}个", System.currentTimeMillis() - start_time, rules.size(),
					usecnt);
			start_time = System.currentTimeMillis();
			// 门店范围过滤(已经查询范围表)
			rules = EventRuleUtils.getRuleUtils().filterScopeOrgFromDB(storage, ent_id, rules, calc_order, sellitem);
			for (int i = 0; i < rules.size(); i++) {
				// The scope filters mark failing rules through isUsed. A true value here means the
				// rule is removed.
				if (rules.get(i).isUsed() == true) {
					calc_out.addPopLose("活动[{0}]不符合渠道门店范围", rules.get(i).getItem().getEvt_id());
					rules.remove(i);
					i--;
					continue;
				}
			}
			calc_out.addPopLose("过滤门店范围耗时:{0} ms,剩下{1}个活动", System.currentTimeMillis() - start_time, rules.size());

			start_time = System.currentTimeMillis();
			// 顾客范围过滤(已经查询范围表)
			rules = EventRuleUtils.getRuleUtils().filterScopeConsFromDB(storage, ent_id, rules, calc_order);
			for (int i = 0; i < rules.size(); i++) {
				if (rules.get(i).isUsed() == true) {
					calc_out.addPopLose("活动[{0}]不符合目标顾客范围", rules.get(i).getItem().getEvt_id());
					rules.remove(i);
					i--;
					continue;
				}
			}
			calc_out.addPopLose("过滤顾客范围耗时:{0} ms,剩下{1}个活动", System.currentTimeMillis() - start_time, rules.size());

			start_time = System.currentTimeMillis();

			// 支付方式过滤(已经查询范围表)
			boolean checkpayscope = "3".equals(calc_mode);
			if (getCalcConfig().getPaygain_ptype() != null && getCalcConfig().getPaygain_ptype().size() > 0
					&& "GAIN".equals(calc_out.getCalc_scene())) {
				checkpayscope = true;
			}
			if (checkpayscope) {
				for (int i = 0; i < rules.size();) {
					event_list.clear();
					int n = 0;
					// Rule ids are sent to the database in batches of getRuleFilter. When the
					// inner loop ends, i points past the batch and n holds its size, so i-n to i
					// is the current batch.
					for (; n < this.getCalcConfig().getRuleFilter() && i < rules.size(); n++, i++) {
						event_list.add(rules.get(i).getItem().getEvt_id());
					}
					// 查询本批中有支付范围的活动
					String eventinlist = convertEventList(event_list);
					map.clear();
					map.put("ent_id", ent_id);
					map.put("event_list", eventinlist);
					if (storage.getDBType() == QueryExtractor.DBTYPE.SQLSERVER) {
						map.put("lock_mode", "nolock");
					}
					List<Map<String, Object>> evts = db.selectList(FMybatisTemplate.makeFullSqlStatement("event.calc",
							"select_DistinctEventScopePay"), map);
					event_list.clear();
					if (evts != null && evts.size() > 0) {
						for (Map<String, Object> m : evts) {
							event_list.add(Long.parseLong(m.get("evt_id").toString()));
						}
					}
					// 有支付范围的活动先标记为待删除
					for (int j = i - n; j < i; j++) {
						rules.get(j).setUsed(false);
						for (Long l : event_list) {
							if (rules.get(j).getItem().getEvt_id() == l.longValue()) {
								rules.get(j).setUsed(true);
								break;
							}
						}
					}

					// 检查支付方式条件
					if (event_list.size() <= 0 || sellpays == null) {
						continue;
					}
					// ori_event_list holds the rules still waiting for a matching payment. It
					// shrinks as payments match them.
					List<Long> ori_event_list = new ArrayList<Long>();
					for (Long l : event_list) {
						ori_event_list.add(l);
					}
					for (OrderSellPayBean sellpay : sellpays) {
						// 有条件的活动
						event_list.clear();
						for (Long l : ori_event_list) {
							event_list.add(l);
						}
						eventinlist = convertEventList(event_list);
						map.clear();
						map.put("ent_id", ent_id);
						map.put("event_list", eventinlist);
						if (storage.getDBType() == QueryExtractor.DBTYPE.SQLSERVER) {
							map.put("lock_mode", "nolock");
						}
						map.put("paytype", sellpay.getPaytype() == null ? "" : sellpay.getPaytype());
						map.put("paycode", sellpay.getPaycode() == null ? "" : sellpay.getPaycode());
						map.put("coptype", sellpay.getCoptype() == null ? "" : sellpay.getCoptype());
						// 先匹配包含的支付范围
						map.put("joinmode", "Y");
						evts = db.selectList(FMybatisTemplate.makeFullSqlStatement("event.calc",
								"select_MatchEventScopePay"), map);
						// 记录匹配当前支付方式的活动
						event_list.clear();
						if (evts != null && evts.size() > 0) {
							for (Map<String, Object> pay : evts) {
								EvtScopePayBean payscope = (EvtScopePayBean) StorageUtils.toJavaObject(pay,
										EvtScopePayBean.class);
								// 检查条件
								if (matchScopeForPayno(sellpay, payscope, true) == true) {
									event_list.add(Long.parseLong(pay.get("evt_id").toString()));
								}
							}
						}
						if (event_list.size() <= 0) {
							continue;
						}
						// 完全匹配全部不参与范围对照
						map.put("joinmode", "N");
						evts = db.selectList(FMybatisTemplate.makeFullSqlStatement("event.calc",
								"select_MatchEventScopePay"), map);
						if (evts != null && evts.size() > 0) {
							for (Map<String, Object> m : evts) {
								long evt_id = Long.parseLong(m.get("evt_id").toString());
								// 排除全部不参与支付
								for (int j = 0; j < event_list.size(); j++) {
									if (event_list.get(j).longValue() == evt_id) {
										event_list.remove(j);
										break;
									}
								}
							}
						}
						// 匹配支付方式的活动取消待删除标记
						for (int j = i - n; j < i; j++) {
							for (Long l : event_list) {
								if (rules.get(j).getItem().getEvt_id() == l.longValue()) {
									rules.get(j).setUsed(false);
									break;
								}
							}
						}
						// 已匹配的活动不再检查
						for (Long l : event_list) {
							for (int j = 0; j < ori_event_list.size(); j++) {
								long l1 = ori_event_list.get(j);
								if (l.longValue() == l1) {
									ori_event_list.remove(j);
									j--;
								}
							}
						}
						// 完全被剔除后不再进行下一个支付方法的检查
						if (ori_event_list.size() <= 0) {
							break;
						}
					}
				}
				for (int i = 0; i < rules.size(); i++) {
					if (rules.get(i).isUsed() == true) {
						calc_out.addPopLose("活动[{0}]不符合支付方式范围", rules.get(i).getItem().getEvt_id());
						rules.remove(i);
						i--;
						continue;
					}
				}
				calc_out.addPopLose("过滤支付范围耗时:{0} ms,剩下{1}个活动", System.currentTimeMillis() - start_time, rules.size());
				start_time = System.currentTimeMillis();
			}

			/*********************
			 * 数据库活动规则<-缓存活动规则
			 **********************************************/
			if (this.getCalcConfig().getRuleCached() <= 0) {
				rules = loadEventRule(storage, db, rules, ent_id, calc_order, sellitem, calc_out);
			}
			rules = filterInvalidRule(rules, calc_order, sellitem, calc_out);
			// 按活动排他设置标记免返多
			for (int i = 0; i < rules.size(); i++) {
				EventCalcRule rule = rules.get(i);
				// An exclusive value of Y or % sets the no-extra-points flag on the item, except
				// for POINTGAINBASE policies. A comma list sets it when it contains POINTGAINBASE
				// or 90261.
				if ("Y".equalsIgnoreCase(rule.getEvent().getIsexclusive())
						|| "%".equalsIgnoreCase(rule.getEvent().getIsexclusive())) {
					if (!"POINTGAINBASE".equalsIgnoreCase(rule.getPolicy().getPgroup())) {
						// 免返多标志
						sellitem.setNojf("Y");
					}
				} else if (!StringUtils.isEmpty(rule.getEvent().getIsexclusive())
						&& !"N".equalsIgnoreCase(rule.getEvent().getIsexclusive())) {
					String[] exclusive = rule.getEvent().getIsexclusive().split(",");
					if (checkExclusiveContains(exclusive, "POINTGAINBASE", true) == true
							|| checkExclusiveContains(exclusive, "90261", true) == true) {
						// 免返多标志
						sellitem.setNojf("Y");
					}
				}

				// 检查消券免支付例外支付方式
				if (!StringUtils.isEmpty(rule.getPolicy().getPayexcpispop())
						&& !"0".equals(rule.getPolicy().getPayexcpispop())) {
					// 消券免支付例外生效
					List<String> gainnopays = calc_order.getGainnopays();
					// The list is created on the order once and shared by all rules, so entries
					// build up across items.
					if (gainnopays == null) {
						gainnopays = new ArrayList<String>();
						calc_order.setGainnopays(gainnopays);
					}
					map.clear();
					map.put("order_no", calc_order.getBillno());
					map.put("ent_id", calc_order.getEnt_id());
					// 优先使用订单中的门店获取支付方式
					map.put("corp_id",
							(!StringUtils.isEmpty(calc_order.getMana_unit())) ? calc_order.getMana_unit()
									: rule.getItem().getCorp_id());
					map.put("saledate", saledate);
					map.put("evt_id", rule.getEvent().getEid());
					map.put("policy_id", rule.getPolicy().getPid());
					map.put("policy_group", StringUtils.isEmpty(rule.getPolicy().getCstr2()) ? rule.getPolicy().getPgroup()
							: rule.getPolicy().getCstr2());
					map.put("channel", calc_order.getChannel() == null ? "" : calc_order.getChannel());
					map.put("market", calc_order.getMarket());

					List<Map<String, Object>> nopays = EventRuleUtils.getRuleUtils().getNopaysList(map);
					if (nopays != null && nopays.size() > 0) {
						String lastpay = null;
						for (Map<String, Object> nopay : nopays) {
							if (StringUtils.isEmpty(nopay.get("pay_code"))) {
								continue;
							}
							// Rows are skipped when they repeat the key of the previous row. Only
							// the first row of each consecutive pay_code/cop_type run is
							// considered, and it is ignored if its joinmode is N.
							String paykey = nopay.get("pay_code") + "-"
									+ (StringUtils.isEmpty(nopay.get("cop_type")) ? "%" : nopay.get("cop_type"));
							if (lastpay != null && lastpay.equals(paykey)) {
								continue;
							}
							lastpay = paykey;
							// 方式为不包含时跳过
							if (nopay.containsKey("joinmode") && "N".equalsIgnoreCase((String) nopay.get("joinmode"))) {
								continue;
							}

							// Entries are stored as the pay code alone, or as "code,coptype".
							// contains() prevents duplicates.
							String s = nopay.get("pay_code")
									+ (StringUtils.isEmpty(nopay.get("cop_type")) ? "" : "," + nopay.get("cop_type"));
							if (!gainnopays.contains(s)) {
								gainnopays.add(s);
							}
						}
					}

				}
			}
			calc_out.addPopLose("查询活动信息耗时:{0} ms,剩下{1}个活动", System.currentTimeMillis() - start_time, rules.size());
			start_time = System.currentTimeMillis();
			// 排序
			EventRuleUtils.getRuleUtils().sortRules(rules);

			calc_out.addPopLose("排序活动资料耗时:{0} ms", System.currentTimeMillis() - start_time);
			return rules;
		} finally {
			// The storage template is released in finally, so it is freed on both success and
			// exceptions.
			if (storage != null) {
				storage.destroy();
			}
		}
	}
}
