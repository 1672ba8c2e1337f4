package com.calnotor.omp.event.component;

import com.calnotor.ocp.common.util.MapUtils;
import com.calnotor.ocp.common.util.PrecisionUtils;
import com.calnotor.ocp.common.util.Utils;
import com.calnotor.omd.storage.FMybatisTemplate;
import com.calnotor.omd.storage.mybatis.HashMapCase;
import com.calnotor.omp.event.calc.EventRuleUtils;
import com.calnotor.omp.event.entity.calc.CalcOutputBean;
import com.calnotor.omp.event.entity.calc.EventCalcRule;
import com.calnotor.omp.event.entity.event.EvtPolicyBean;
import com.calnotor.omp.event.entity.event.EvtPolicyLadderBean;
import com.calnotor.omp.event.entity.event.EvtScopeItemBean;
import com.calnotor.omp.event.entity.order.OrderMainBean;
import com.calnotor.omp.event.entity.order.OrderSellDetailBean;
import com.calnotor.omp.event.entity.order.OrderSellPopBean;
import com.calnotor.omp.event.intf.PromotionService;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.mybatis.spring.SqlSessionTemplate;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.StringUtils;

public class PromotionImpl extends PromotionBatch implements PromotionService {

	// 促销规则过滤器
	protected List<EventCalcRule> filterInvalidRule(List<EventCalcRule> rules, OrderMainBean calc_order,
			OrderSellDetailBean sellitem, CalcOutputBean calc_out) throws Exception {
		for (int i = 0; i < rules.size(); i++) {
			EventCalcRule rule = rules.get(i);
			if (rule.getItem().getJoinmode().equals("E")) { // 排除
				calc_out.addPopLose("商品在活动[{0}]的排除范围内", rule.getItem().getEvt_id());
				// Removing and decrementing i keeps the loop from skipping the next rule, which
				// shifts into slot i; "G" rules only get a lose note and stay in the list.
				rules.remove(i);
				i--;
			}
			if (rule.getItem().getJoinmode().equals("G")) { // 赠品
				calc_out.addPopLose("商品是活动[{0}]的结果集类型", rule.getItem().getEvt_id());
			}
		}

		// 享受最大成交单价限制的判定，只要在限制类型内的被低限量策略限制的规则都可以被排除
		if (!StringUtils.isEmpty(getCalcConfig().getComparejfbs_etype())) {
			String etypes[] = getCalcConfig().getComparejfbs_etype().split(",");
			for (int i = 0; i < rules.size(); i++) {
				EventCalcRule rule = rules.get(i);
				if (!"POINTGAIN".equalsIgnoreCase(rule.getEvent().getEgroup())) { // 非获取积分事件，不处理
					continue;
				}
				if (!Utils.stringArrayContainsKey(etypes, rule.getEvent().getEtype(), false)) { // 非指定获取积分事件，不处理
					continue;
				}

				// A rule whose member has no remaining uses is dropped before the pairwise
				// comparison, so it can never knock out a competing rule.
				if (calcRemainderLimitCs(calc_order, rule) == 0) { // 规则已经达到最大限量，直接加入排除范围
					calc_out.addPopLose("活动[{0}]达到限量被排除", rule.getItem().getEvt_id());
					rules.remove(i);
					i--;
					continue;
				}

				// 判定其它商品是否存在最大成交单价限制促销，且其中一个活动的成交单价要小于等于另外一个活动的时候
				for (int j = 0; j < rules.size(); j++) {
					EventCalcRule rule1 = rules.get(j);
					if (!"POINTGAIN".equalsIgnoreCase(rule1.getEvent().getEgroup())) { // 非获取积分事件，不处理
						continue;
					}

					// Evt_id is compared with ==; a boxed Long type would compare references, so
					// this only behaves as a value match when the getter returns a primitive.
					if (rule.getItem().getEvt_id() == rule1.getItem().getEvt_id()) { // 本商品相同活动，忽略
						continue;
					}

					if (!Utils.stringArrayContainsKey(etypes, rule1.getEvent().getEtype(), false)) { // 非指定获取积分事件，不处理
						continue;
					}

					// Exhausted competitors are skipped as well, so only rules the member can
					// still use can cover another rule.
					if (calcRemainderLimitCs(calc_order, rule1) == 0) {
						continue;
					}

					// Rule i is dropped as soon as any other eligible rule has a poplsj at least
					// as high (two-decimal compare), so when two rules tie, whichever is visited
					// first as rule i is removed and the other survives.
					if (PrecisionUtils.doubleCompare(rule.getItem().getPoplsj(), rule1.getItem().getPoplsj(), 2) <= 0) {
						calc_out.addPopLose("活动[{0}]被倍数高的[{1}]多倍活动覆盖", rule.getItem().getEvt_id(),
								rule1.getItem().getEvt_id());
						// After removal, i-- keeps the outer index on the element that shifted
						// into slot i; the break is required because rule i no longer exists in
						// the list for further j comparisons.
						rules.remove(i);
						i--;
						break;
					}
				}
			}
		}

		return rules;
	}

	/*
	 * 返回剩余可参加促销的次数
	 */
	@Transactional(value = "transactionManagerOrder", propagation = Propagation.REQUIRED)
	public int calcRemainderLimitCs(OrderMainBean calc_order, EventCalcRule rule) throws Exception {
		// Default of one remaining use: it is returned for anonymous orders (empty consumers_id)
		// and when no log row is found.
		int remaindercs = 1;
		if (StringUtils.isEmpty(calc_order.getConsumers_id())) {
			return remaindercs;
		}
		FMybatisTemplate storage = null;
		try {
			storage = EventRuleUtils.getRuleUtils().getOrderDBTemplate();
			SqlSessionTemplate db = storage.getSqlSessionTemplate();
			HashMapCase<String, Object> map = new HashMapCase<String, Object>();
			// 查询最大购买量,这里对时间进行了限制
			Calendar overtime = Calendar.getInstance();
			// Only log records affirmed within the last thirty minutes feed the query; e.g. at
			// 10:00 the cutoff is 09:30.
			overtime.add(Calendar.MINUTE, -30);
			map.put("affirm_time", overtime.getTime());
			SimpleDateFormat datefmt = new SimpleDateFormat("yyyy-MM-dd");
			map.put("ent_id", calc_order.getEnt_id());
			map.put("consumers_id", calc_order.getConsumers_id());
			map.put("market", calc_order.getMarket());
			map.put("evt_id", rule.getEvent().getEid());
			map.put("policy_id", rule.getItem().getPolicy_id());
			// 已用次数。
			List<Map<String, Object>> limit = db.selectList(
					FMybatisTemplate.makeFullSqlStatement("event.calc", "select_EventLimitLogByCs"), map);
			if (limit != null && limit.size() > 0) {
				for (Iterator iterator = limit.iterator(); iterator.hasNext();) {
					Map<String, Object> mp = (Map<String, Object>) iterator.next();
					int cons_popcs = Integer.parseInt(mp.get("cons_popcs").toString());
					int popcs = Integer.parseInt(mp.get("popcs").toString());
					// Only the first returned row is used: remaining = cons_popcs - popcs, e.g. 3
					// - 5 = -2, which is then clamped to 0 below.
					remaindercs = cons_popcs - popcs;
					break;
				}
			}
			if (remaindercs < 0) {
				remaindercs = 0;
			}
		} finally {
			// The template obtained for the order database is destroyed on every exit path,
			// including when the query or the integer parsing throws.
			if (storage != null) {
				storage.destroy();
			}
		}
		return remaindercs;
	}

	private boolean checkExclusiveContains(String[] array, String etype, boolean ignorePri) {
		return checkExclusiveContains(array, etype, null, ignorePri, 0, 0);
	}

	private boolean checkExclusiveContains(String[] array, String etype, String subject, boolean ignorePri) {
		return checkExclusiveContains(array, etype, subject, ignorePri, 0, 0);
	}

	// 设置了例外的事件需要考虑优先级
	// 优先级相同时，需要互相判定例外，如果是互例外情况，是可以共享的
	private boolean checkExclusiveContains(String[] array, String etype, String subject, boolean ignorePri, int pri1,
			int pri) {
		if (array == null) {
			return false;
		}
		for (String key : array) {
			String[] keys = null;
			// A key found in the exclalias map expands to its comma-separated aliases; otherwise
			// the key is matched as written.
			if (getCalcConfig().getExclalias() != null && getCalcConfig().getExclalias().containsKey(key)) {
				keys = ((String) getCalcConfig().getExclalias().get(key)).split(",");
			} else {
				keys = new String[1];
				keys[0] = key;
			}
			for (String k : keys) {
				// A key "-X" matches whenever the subject equals X, whatever the etype or
				// priority.
				if (k.startsWith("-") && !StringUtils.isEmpty(subject) && subject.equalsIgnoreCase(k.substring(1))) {
					return true;
				}
				// A key "T-X" only applies when the subject equals X; T is then matched against
				// etype with the same prefix rules as a plain key.
				if (k.indexOf("-") > 0 && !StringUtils.isEmpty(subject)) {
					String s[] = k.split("-");
					if (!subject.equalsIgnoreCase(s[1])) {
						continue;
					}

					// "%T" covers etype T regardless of priority.
					if (s[0].startsWith("%") && etype.equalsIgnoreCase(s[0].substring(1))) { // 指定类型覆盖
						return true;
					} else if (s[0].startsWith("#") && etype.equalsIgnoreCase(s[0].substring(1))) { // 非指定优先级覆盖
						if (ignorePri) {
							return true;
						} else if (pri1 > pri) {
							return true;
						}
					} else if (etype.equalsIgnoreCase(s[0])) { // 指定优先级覆盖
						if (ignorePri) {
							return true;
						} else if (pri1 >= pri) {
							return true;
						}
					}

				} else {
					if (k.startsWith("%") && etype.equalsIgnoreCase(k.substring(1))) { // 指定类型覆盖
						return true;
					} else if (k.startsWith("#") && etype.equalsIgnoreCase(k.substring(1))) { // 非指定优先级覆盖
						if (ignorePri) {
							return true;
						} else if (pri1 > pri) {
							return true;
						}
					} else if (etype.equalsIgnoreCase(k)) { // 指定优先级覆盖
						if (ignorePri) {
							return true;
						} else if (pri1 >= pri) {
							return true;
						}
					}

				}
			}
		}
		return false;
	}

	/**
	 * key和etype同时例外
	 */
	private boolean inExclusiveExcep(String key, String etype, String pgroup) {
		// True when the exclexcep entry for key lists either the etype or the policy group.
		if (getCalcConfig().getExclexcep() != null && getCalcConfig().getExclexcep().containsKey(key)) {
			String[] array = ((String) getCalcConfig().getExclexcep().get(key)).split(",");
			if (Utils.stringArrayContainsKey(array, etype, true)) {
				return true;
			} else if (Utils.stringArrayContainsKey(array, pgroup, true)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * 计算会员优先级策略
	 */
	private int getConsCalcPri(List<String> CONS_PRIS, Map<String, Object> cons) {
		String result = "0";
		// CONS_PRIS must hold at least five entries, indexed by member mode and rank; any
		// combination not listed keeps priority 0. Each entry must parse as an integer or this
		// throws NumberFormatException.
		if ("001".equals(MapUtils.getString(cons, "cons_mode"))) {
			result = CONS_PRIS.get(0);
		} else if ("010".equals(MapUtils.getString(cons, "cons_mode"))) {
			result = CONS_PRIS.get(1);
		} else if ("110".equals(MapUtils.getString(cons, "cons_mode"))) {
			result = CONS_PRIS.get(1);
		} else if ("100".equals(MapUtils.getString(cons, "cons_mode"))
				&& !"ALL".equalsIgnoreCase(MapUtils.getString(cons, "cons_rak"))
				&& !"NALL".equalsIgnoreCase(MapUtils.getString(cons, "cons_rak"))
				&& !"HALL".equalsIgnoreCase(MapUtils.getString(cons, "cons_rak"))) {
			result = CONS_PRIS.get(2);
		} else if ("100".equals(MapUtils.getString(cons, "cons_mode"))
				&& ("NALL".equalsIgnoreCase(MapUtils.getString(cons, "cons_rak"))
						|| "HALL".equalsIgnoreCase(MapUtils.getString(cons, "cons_rak")))) {
			result = CONS_PRIS.get(3);
		} else if ("100".equals(MapUtils.getString(cons, "cons_mode"))
				&& "ALL".equalsIgnoreCase(MapUtils.getString(cons, "cons_rak"))) {
			result = CONS_PRIS.get(4);
		} else if ("0".equals(MapUtils.getString(cons, "cons_mode"))
				&& "%".equalsIgnoreCase(MapUtils.getString(cons, "cons_rak"))) {
			result = CONS_PRIS.get(4);
		}
		return Integer.parseInt(result);
	}

    /**
     * 比较优先级大小
     */
    protected boolean compareEventPriority(EventCalcRule rule1, EventCalcRule rule2) {
        // 忽略会员级别类的分类策略单独设置, POINTGAIN比较特殊,每个积分规则都会视为一条单独的规则，单独进行比较，所以不参与会员策略优先级的设置
        // 选择级别高的
        int conspri1 = 0;
        int conspri2 = 0;
        // Conspri is split on every call; a missing config value throws a NullPointerException.
        List<String> CONS_PRIS = Arrays.asList(getCalcConfig().getConspri().split(","));
        // Member priority is compared first, and the event priority decides only when member
        // priorities are equal; VIP and POINTGAINBASE groups skip straight to event priority.
        // Equal event priority returns false, so rule1 never wins a full tie.
        if (!"VIP".equalsIgnoreCase(rule1.getItem().getPolicy_group())
                && !"POINTGAINBASE".equalsIgnoreCase(rule1.getItem().getPolicy_group())) {
            // 先比较是否存在会员的优先级
            if (rule1.getCons() != null) {
                conspri1 = getConsCalcPri(CONS_PRIS, rule1.getCons());
            }
            if (rule2.getCons() != null) {
                conspri2 = getConsCalcPri(CONS_PRIS, rule2.getCons());
            }
            if (conspri1 > conspri2) {
                return true;
            } else if (conspri1 < conspri2) {
                return false;
            }
        }
        // 再选择优先级高的
        if (rule1.getEvent().getPri() > rule2.getEvent().getPri()) {
            return true;
        }
        return false;
    }

    protected List<EventCalcRule> doSearchItemPopRule(OrderMainBean calc_order, OrderSellDetailBean sellitem,
                                                      List<Long> itemlist, CalcOutputBean calc_out) throws Exception {
        FMybatisTemplate storage = null;
        try {
            SimpleDateFormat datefmt = new SimpleDateFormat("yyyy-MM-dd");
            String saledate = datefmt.format(calc_order.getSale_date());
            storage = (FMybatisTemplate) getStorageOperations(FMybatisTemplate.class);
            SqlSessionTemplate db = storage.getSqlSessionTemplate();
            List<EventCalcRule> rules = new ArrayList<EventCalcRule>();
            long ent_id = calc_order.getEnt_id();
            /**** 选出与商品相关的促销活动,直接根据商品来选择 */
            HashMapCase<String, Object> map = new HashMapCase<String, Object>();
            map.put("ent_id", ent_id);
            map.put("corp_id", sellitem.getMana_unit());
            map.put("item_list", itemlist);
            // Pass 0 reads the current scope table and pass 1 reads the history table with the
            // same parameters; both result sets are appended to one list, so an item found in both
            // yields two rules.
            for (int i = 0; i < 2; i++) {
                List<Map<String, Object>> items = null;
                if (i == 0) {
                    items = db.selectList(FMybatisTemplate.makeFullSqlStatement("event.calc", "select_EventScopeItem"),
                            map);
                } else {
                    items = db.selectList(
                            FMybatisTemplate.makeFullSqlStatement("event.calc", "select_EventScopeItem_his"), map);
                }
                if (items != null) {
                    for (Map<String, Object> item : items) {
                        EventCalcRule rule = new EventCalcRule();
                        rule.setUsed(false);
                        rule.setItem((EvtScopeItemBean) storage.toJavaObject(item, EvtScopeItemBean.class));
                        rules.add(rule);
                    }
                }
            }
            /**** 选择促销规则的其他所有需要与条件相关的数据 */
            rules = loadEventRule(storage, db, rules, ent_id, calc_order, sellitem, calc_out);
            // 规则过滤,主要是一些适用性的过滤,还没有涉及到金额的限制
            rules = filterInvalidRule(rules, calc_order, sellitem, calc_out);

            // 获取需要历史例外影响促销的信息
            for (int i = 0; i < rules.size(); i++) {
                EventCalcRule rule = rules.get(i);
                // Only policies with payexcpispop set and not "0" contribute payment exclusions.
                if (StringUtils.isEmpty(rule.getPolicy().getPayexcpispop()) || "0".equals(rule.getPolicy().getPayexcpispop())) {
                    continue;
                }

                List<String> gainnopays = calc_order.getGainnopays();
                if (gainnopays == null) {
                    gainnopays = new ArrayList<String>();
                    calc_order.setGainnopays(gainnopays);
                }
                map.clear();
                map.put("order_no", calc_order.getBillno());
                map.put("ent_id", calc_order.getEnt_id());
                map.put("corp_id",
                        !StringUtils.isEmpty(calc_order.getMana_unit()) ? calc_order.getMana_unit()
                                : rule.getItem().getCorp_id());
                map.put("saledate", saledate);
                map.put("evt_id", rule.getEvent().getEid());
                map.put("policy_id", rule.getPolicy().getPid());
                map.put("policy_group",
                        StringUtils.isEmpty(rule.getPolicy().getCstr2()) ? rule.getPolicy().getPgroup()
                                : rule.getPolicy().getCstr2());
                map.put("channel", calc_order.getChannel() == null ? "" : calc_order.getChannel());
                map.put("market", calc_order.getMarket());
                List<Map<String, Object>> nopays = EventRuleUtils.getRuleUtils().getNopaysList(map);
                if (nopays != null && nopays.size() > 0) {
                    // Only consecutive duplicate pay_code/cop_type pairs are skipped; the
                    // contains() check below removes the rest.
                    String lastpay = null; // 过滤重复记录
                    for (Map<String, Object> nopay : nopays) {
                        if (StringUtils.isEmpty(nopay.get("pay_code"))) {
                            continue;
                        }
                        String paykey = nopay.get("pay_code") + "-"
                                + (StringUtils.isEmpty(nopay.get("cop_type")) ? "%" : nopay.get("cop_type"));
                        if (lastpay != null && lastpay.equals(paykey)) {
                            continue;
                        }
                        lastpay = paykey;
                        if (nopay.containsKey("joinmode") && "N".equalsIgnoreCase((String) nopay.get("joinmode"))) {// 只对排除的进行处理
                            continue;
                        }
                        // Entries are stored as "pay_code" or "pay_code,cop_type", e.g. "01,A".
                        String s = nopay.get("pay_code")
                                + (StringUtils.isEmpty(nopay.get("cop_type")) ? "" : ("," + nopay.get("cop_type")));
                        if (!gainnopays.contains(s)) {
                            gainnopays.add(s);
                        }
                    }
                }
            }
            return rules;
        } finally {
            if (storage != null) {
                storage.destroy();
            }
        }
    }

    /**
     * 规则复次过滤
     * 阶梯类的过滤
     */
    protected List<EventCalcRule> ruleSecondFilter(OrderMainBean order, List<EventCalcRule> rules) {
        if (rules == null) {
            return rules;
        }


        // 自定义阶梯复次过滤
        if (order != null && order.getLadders() != null) {
            for (EventCalcRule rule : rules) {
                EvtPolicyBean policy = rule.getPolicy();
                if (rule.getLadders() != null) {
                    for (Iterator<EvtPolicyLadderBean> it = rule.getLadders().iterator(); it.hasNext();) {
                        EvtPolicyLadderBean ruleladder = it.next();
                        boolean ibfindpolicy = false,ibfindladder = false;
                        for (EvtPolicyLadderBean ladder : order.getLadders()) {
                            // A rule ladder is removed only when the order lists ladders for this
                            // policy and none of them has the same lid; policies absent from the
                            // order's ladders keep every ladder.
                            if (policy.getPid() == ladder.getPolicy_id()) {
                                ibfindpolicy = true;
                                if (ruleladder.getLid() == ladder.getLid()) {
                                    ibfindladder = true;
                                    break;
                                }
                            }
                        }
                        if(ibfindpolicy && !ibfindladder){
                            it.remove();
                        }
                    }
                }
            }
        }
        return rules;
    }

    protected void affirmComboPromotion(OrderMainBean calc_order, String scene) {
        for (OrderSellDetailBean sellitem : calc_order.getSell_details()) {
            List<EventCalcRule> rules = sellitem.getPop_rules();
            if (rules == null) {
                continue;
            }
            // 收集推荐规则
            List<Map<String, Object>> selrules = new ArrayList<Map<String, Object>>();
            for (int i = 0; i < rules.size(); i++) {
                EventCalcRule rule = rules.get(i);
                EvtPolicyBean policy = rule.getPolicy();
                // Only rules already applied to this item (same seqno, event and policy in
                // pop_details) become selected; each selection then trims its own combination.
                if (!matchSceneSelMode(scene, policy.getSelmode())) {
                    continue;
                }
                // 已参与的规则作为选中规则
                boolean select = false;
                List<OrderSellPopBean> pop_details = sellitem.getPop_details();
                if (pop_details != null) {
                    for (OrderSellPopBean pop : pop_details) {
                        if (pop.getPop_seqno() == rule.getItem().getSeqno()
                                && pop.getPop_event_id() == rule.getEvent().getEid()
                                && pop.getPop_policy_id() == policy.getPid()) {
                            select = true;
                            break;
                        }
                    }
                }
                if (select) {
                    Map<String, Object> map = new HashMap<String, Object>();
                    map.put("event_id", rule.getEvent().getEid());
                    map.put("policy_id", policy.getPid());
                    map.put("selmode", rule.getPolicy().getSelmode());
                    selrules.add(map);
                }
            }
            if (selrules == null || selrules.size() <= 0) {
                continue;
            }
            // 选择组合规则
            for (Map<String, Object> selrule : selrules) {
                long event_id = (Long) selrule.get("event_id");
                long policy_id = (Long) selrule.get("policy_id");
                String selmode = (String) selrule.get("selmode");
                // 删除其他同组合主规则不一致的规则,同一组合主只有一个规则参与促销
                for (int i = 0; i < rules.size(); i++) {
                    EventCalcRule rule = rules.get(i);
                    if (!matchSceneSelMode(scene, rule.getPolicy().getSelmode())) {
                        continue;
                    }
                    if (!rule.getPolicy().getSelmode().equals(selmode)) {
                        continue;
                    }
                    // 优惠组合过滤，只保留一个主优惠
                    if (rule.getEvent().getEid() == event_id) {
                        if (rule.getPolicy().getPid() != policy_id) {
                            rules.remove(i);
                            i--;
                        } else {
                            // 单品场景下用策略的分组、类型和优先级覆盖活动的对应值
                            if ("SINGLE".equalsIgnoreCase(scene)) {
                                // In SINGLE scene this rewrites the shared event object, so later
                                // code sees the policy's group, type and priority.
                                rule.getEvent().setEgroup(rule.getPolicy().getPgroup());
                                rule.getEvent().setEtype(rule.getPolicy().getPtype());
                                rule.getEvent().setPri(rule.getPolicy().getPri());
                            }
                        }
                    }
                }
            }
        }
    }
}
