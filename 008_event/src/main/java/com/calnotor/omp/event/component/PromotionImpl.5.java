package com.calnotor.omp.event.component;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.calnotor.ocp.common.entity.AbstractEntityBean;
import com.calnotor.ocp.common.exception.ServiceException;
import com.calnotor.ocp.common.util.StorageUtils;
import com.calnotor.ocp.common.util.Utils;
import com.calnotor.omd.storage.FMybatisTemplate;
import com.calnotor.omd.storage.mybatis.HashMapCase;
import com.calnotor.omd.storage.parser.QueryExtractor;
import com.calnotor.omp.event.calc.EventRuleUtils;
import com.calnotor.omp.event.entity.calc.CalcOutputBean;
import com.calnotor.omp.event.entity.calc.EventCalcRule;
import com.calnotor.omp.event.entity.event.EvtMainBean;
import com.calnotor.omp.event.entity.event.EvtPolicyBean;
import com.calnotor.omp.event.entity.event.EvtPolicyLadderBean;
import com.calnotor.omp.event.entity.event.EvtPolicyLimitBean;
import com.calnotor.omp.event.entity.event.EvtScopeItemBean;
import com.calnotor.omp.event.entity.order.OrderMainBean;
import com.calnotor.omp.event.entity.order.OrderSellDetailBean;
import com.calnotor.omp.event.intf.PromotionService;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.mybatis.spring.SqlSessionTemplate;
import org.springframework.data.domain.Sort;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.util.StringUtils;

public class PromotionImpl extends PromotionBatch implements PromotionService {

    /**
     * Builds the list of rules that can apply to one sale line. Steps run in order: add the line's
     * pinned (grant) policies, expand rules with no policy into one rule per policy, reuse events
     * and policies locked in the returned order, load the rest from storage, then drop rules by
     * ban scope, same-type cover, popmode, exclusivity and SHARE merging. Every removal is
     * recorded through calc_out.addPopLose. The steps after loading call getPolicy() and
     * getEvent() on every rule, so the loading steps must leave both non-null or throw.
     */
    protected List<EventCalcRule> loadEventRule(FMybatisTemplate storage, SqlSessionTemplate db,
                                              List<EventCalcRule> rules, long ent_id, OrderMainBean calc_order,
                                              OrderSellDetailBean sellitem, CalcOutputBean calc_out) throws Exception {
        // 商品明细有定格的促销策略时，加入定格商品策略
        if (sellitem.getPop_details() != null && !"BACK".equalsIgnoreCase(calc_out.getBack_recalc())) {
            if (rules == null) rules = new ArrayList<EventCalcRule>();
            rules.addAll(genGrantPopRule(sellitem.getPop_details(), rules, "N"));  // 生成定格商品策略
        }

        // 先找出满足订单/商品清单的预选策略列表
        List<Long> event_list = new ArrayList<Long>();
        for (int i = 0; i < rules.size(); i++) {
            EventCalcRule rule = rules.get(i);
            if (rule.getItem().getPolicy_id() <= 0 || StringUtils.isEmpty(rule.getItem().getPolicy_type())) {
                // 从主体查询关联的多个策略
                Criteria criteria = Criteria.where("ent_id").is(ent_id).and("evt_id").is(rule.getItem().getEvt_id());
                Query query = new Query(criteria);
                Sort sort = Sort.by(Sort.Direction.ASC, "pri", "pid");
                query.with(sort);
                String tablename = AbstractEntityBean.fetchAnnotationTableName(EvtPolicyBean.class);
                if (storage.getDBType() == QueryExtractor.DBTYPE.SQLSERVER)
                    tablename += " with(nolock)";
                List<EvtPolicyBean> policys = storage.select(query, EvtPolicyBean.class, tablename);
                if (policys == null) {
                    // 找不到策略，失效处理
                    calc_out.addPopLose("活动[{0}]找不到策略主体", rule.getItem().getEvt_id());
                    // Remove the rule and step i back so the element that moved into slot i is
                    // still checked.
                    rules.remove(i);
                    i--;
                    continue;
                } else {
                    int j = 0;
                    for (EvtPolicyBean policy : policys) {
                        if (j == 0) {
                            rule.getItem().setPolicy_id(policy.getPid());
                            rule.getItem().setPolicy_type(policy.getPtype());
                        } else {
                            // 增加新的关联策略
                            EvtScopeItemBean itemrule = rule.getItem().clone();
                            itemrule.setPolicy_id(policy.getPid());
                            itemrule.setPolicy_type(policy.getPtype());
                            EventCalcRule newrule = new EventCalcRule();
                            newrule.setUsed(false);
                            newrule.setItem(itemrule);
                            // Each extra policy is inserted at index i, which pushes the earlier
                            // ones to the right. Policies come in ascending pri, pid order, so
                            // they end up in the list in reverse order. The inserted rules already
                            // carry a policy_id, so later passes of this loop do not expand them
                            // again.
                            rules.add(i, newrule);  // 添加新的策略
                        }
                        j++;
                    }
                    // Re-read the rule because index i now holds the rule for the last policy
                    // inserted, not the original one.
                    rule = rules.get(i);
                }
            }

            long key = rule.getItem().getEvt_id();
            // event_list keeps each event id once. It collects only events that were not found
            // locked in the order, and only those are loaded from storage below.
            if (!event_list.contains(key)) {
                // 资源本地化，检查订单返回时是否已经锁定活动
                EventCalcRule calcrule = null;
                for (OrderSellDetailBean sell : calc_order.getSell_details()) {
                    if (sell.getPop_rules() == null) continue;
                    for (EventCalcRule r : sell.getPop_rules()) {
                        if (r.getEvent() == null || r.getPolicy() == null) continue;
                        // A policy marked as changed is not reused, so its event is reloaded
                        // fresh.
                        if (r.getPolicy().isChanged()) continue;
                        if (r.getPolicy().getEvt_id() == rule.getItem().getEvt_id() &&
                                r.getPolicy().getPid() == rule.getItem().getPolicy_id()) {
                            calcrule = r;
                            break;
                        }
                    }
                    if (calcrule != null) break;
                }
                if (calcrule == null) {
                    event_list.add(key);
                } else {
                    // oldpri is set by the VIP step further down when it lowers pri. Restoring it
                    // here stops a recalculation from lowering the priority a second time.
                    if (calcrule.getEvent().getOldpri() > 0) {
                        EvtMainBean newevt = calcrule.getEvent().clone();
                        newevt.setPri(newevt.getOldpri());  // 取原pri级别
                        rule.setEvent(newevt);
                    } else
                        rule.setEvent(calcrule.getEvent().clone());
                    // These are clones, so changes made during this calculation do not touch the
                    // beans held in the order's pop_rules.
                    rule.setPolicy(calcrule.getPolicy().clone());
                    if (calcrule.getLadders() != null && calcrule.getLadders().size() > 0) {
                        List<EvtPolicyLadderBean> ladders = new ArrayList<EvtPolicyLadderBean>();
                        for (EvtPolicyLadderBean ladder : calcrule.getLadders()) {
                            EvtPolicyLadderBean newladder = (EvtPolicyLadderBean) ladder.clone();
                            ladders.add(newladder);
                        }
                        rule.setLadders(ladders);
                    }
                }
            }
        }

        // One map is reused for every mapped query, so it is cleared before each use.
        HashMapCase<String, Object> map = new HashMapCase();

        if (event_list.size() > 0) {
            // 查询加载一次性的主体/策略
            Criteria criteria = Criteria.where("ent_id").is(ent_id).and("eid").in(event_list);
            Query query = new Query(criteria);
            String tablename = AbstractEntityBean.fetchAnnotationTableName(EvtMainBean.class);
            if (storage.getDBType() == QueryExtractor.DBTYPE.SQLSERVER)
                tablename += " with(nolock)";
            List<EvtMainBean> evt_mains = storage.select(query, EvtMainBean.class, tablename);
            for (int i = 0; i < rules.size(); i++) {
                EventCalcRule rule = rules.get(i);
                if (rule.getEvent() == null) {
                    if (evt_mains != null) {
                        for (EvtMainBean evt : evt_mains) {
                            if (rule.getItem().getEvt_id() == evt.getEid()) {
                                rule.setEvent(evt.clone());
                                break;
                            }
                        }
                    }
                    if (rule.getEvent() == null) {
                        calc_out.addPopLose("活动[{0}]找不到活动主体", rule.getItem().getEvt_id());
                        rules.remove(i);
                        i--;
                        // A missing event aborts the whole load with an exception after the loss
                        // has been recorded.
                        throw new ServiceException("88888", "活动[{0}]找不到活动主体", new Object[]{rule.getItem().getEvt_id()});
                    }
                }
            }
            List<EvtPolicyBean> evt_policys = null;
            String sqlid = "select_EventPolicy";
            if (storage.getDBType() == QueryExtractor.DBTYPE.SQLSERVER)
                sqlid += "_SQLServer";
            // SQLite reads policies through a plain query. The other databases use the mapped
            // statement, which also filters by sale date, channel and market. A null channel or
            // market is passed as an empty string.
            if (storage.getDBType() == QueryExtractor.DBTYPE.SQLITE) {
                criteria = Criteria.where("ent_id").is(ent_id).and("evt_id").in(event_list);
                query = new Query(criteria);
                evt_policys = storage.select(query, EvtPolicyBean.class);
            } else {
                String eventinlist = convertEventList(event_list);
                map.clear();
                map.put("ent_id", ent_id);
                map.put("event_list", eventinlist);
                if (storage.getDBType() == QueryExtractor.DBTYPE.SQLSERVER)
                    map.put("lock_mode", "nolock");
                // 日期，渠道， 地点用与过滤策略
                map.put("saledate", calc_order.getSale_date());
                map.put("channel", calc_order.getChannel() == null ? "" : calc_order.getChannel());
                map.put("market", calc_order.getMarket() == null ? "" : calc_order.getMarket());
                List<Map<String, Object>> plys = db.selectList(FMybatisTemplate.makeFullSqlStatement("event.calc", sqlid), map);
                if (plys != null && plys.size() > 0) {
                    evt_policys = new ArrayList<EvtPolicyBean>();
                    for (Map<String, Object> ply : plys)
                        evt_policys.add((EvtPolicyBean) StorageUtils.toJavaObject(ply, EvtPolicyBean.class));
                }
            }
            for (int i = 0; i < rules.size(); i++) {
                EventCalcRule rule = rules.get(i);
                if (rule.getPolicy() == null) {
                    if (evt_policys != null) {
                        for (EvtPolicyBean policy : evt_policys) {
                            if (rule.getItem().getEvt_id() == policy.getEvt_id() &&
                                    rule.getItem().getPolicy_id() == policy.getPid()) {
                                rule.setPolicy(policy.clone());
                                break;
                            }
                        }
                    }
                    if (rule.getPolicy() == null) {
                        calc_out.addPopLose("活动[{0}]找不到策略主体[{1}]", rule.getItem().getEvt_id(), rule.getItem().getPolicy_id());
                        rules.remove(i);
                        i--;
                        throw new ServiceException("88888", "活动[{0}]找不到策略主体[{1}]", new Object[]{rule.getItem().getEvt_id(), rule.getItem().getPolicy_id()});
                    }
                }
                // Compares only neighbouring rules of the same event and swaps them when the
                // current one has higher pri, or equal pri and higher pid. This is a single pass,
                // so each rule moves at most one place per step.
                if (i > 0 && rule.getItem().getEvt_id() == rules.get(i - 1).getItem().getEvt_id()) {
                    EventCalcRule prerule = rules.get(i - 1);
                    // 排列同一活动下的多个策略执行顺序
                    if (rule.getPolicy().getPri() > prerule.getPolicy().getPri() ||
                            (rule.getPolicy().getPri() == prerule.getPolicy().getPri() && rule.getPolicy().getPid() > prerule.getPolicy().getPid())) {
                        // 交换一下两个位置
                        rules.set(i - 1, rule);
                        rules.set(i, prerule);
                    }
                }
            }
        }
        // 根据不参与范围过滤
        rules = EventRuleUtils.getRuleUtils().filterItemFlagBanEvent(rules, sellitem, calc_order, calc_out);

        // 同类型同级别的不同活动之间相互覆盖，优先级高的排除优先级低的
        for (int i = rules.size() - 1; i >= 0; i--) {
            EventCalcRule rule = rules.get(i);
            if ("C".equalsIgnoreCase(rule.getPolicy().getPopmode())) {
                calc_out.addPopLose("活动[{0}]被忽略", rule.getItem().getEvt_id());
                rules.remove(i);
                // Setting i to the new size restarts the backward scan from the end after a
                // removal, because indexes have shifted.
                i = rules.size();
                continue;
            }
            // The cover check runs only where the previous rule belongs to a different event.
            // Rules of the same event never cover each other.
            if (i - 1 >= 0 && rules.get(i - 1).getEvent().getEid() != rule.getEvent().getEid()) {
                // 其他活动
                boolean exist = false;
                for (int j = i - 1; j >= 0; j--) {
                    EventCalcRule rule1 = rules.get(j);
                    // Only events with the same non-empty etype (case-insensitive) and the same
                    // elevel can cover each other.
                    if (StringUtils.isEmpty(rule.getEvent().getEtype()) || !rule.getEvent().getEtype().equalsIgnoreCase(rule1.getEvent().getEtype()) ||
                            rule.getEvent().getElevel() != rule1.getEvent().getElevel()) {
                        continue;
                    }

                    if (rule.getItem().getJoinmode().equals("E") && !StringUtils.isEmpty(rule.getEvent().getEname()) && rule.getEvent().getEname().startsWith("CANCEL:")) {
                        // "CANCEL:" is 7 characters, so for an event named "CANCEL: B01" this
                        // gives "B01". That value is matched against the other event's billid, and
                        // on a match the other event is removed.
                        String billid = rule.getEvent().getEname().substring(7).trim();
                        if (billid.equals(rule1.getEvent().getBillid())) {
                            calc_out.addPopLose("活动[{0}]被[{1}]活动覆盖", rule1.getItem().getEvt_id(), rule.getItem().getEvt_id());
                            rules.remove(j);
                            exist = true;
                            break;
                        }
                    } else {
                        //如果关闭同企业优先条件，则都可以继续匹配
                        boolean cover = true;
                        // With the zbcover_corp list configured, events of the same corp_id whose
                        // corp is in that list do not cover each other.
                        if (!StringUtils.isEmpty(getCalcConfig().getZbcover_corp()) && !StringUtils.isEmpty(rule.getEvent().getCorp_id()) &&
                                rule.getEvent().getCorp_id().equalsIgnoreCase(rule1.getEvent().getCorp_id())) {
                            //相同企业ID
                            String[] ss = getCalcConfig().getZbcover_corp().split(",");
                            if (Utils.stringArrayContainsKey(ss, rule.getEvent().getCorp_id(), true))
                                cover = false;//说明属于相同企业，且指定了可以重新匹配
                        }
                        // Corpcover is reset on both events before each comparison, so only the
                        // last comparison decides the flag.
                        rule.getEvent().setCorpcover(false);
                        rule1.getEvent().setCorpcover(false);

                        //默认相互覆盖，除非企业配置不使用单一活动
                        if (cover || rule.getEvent().getEgroup().equals("PREFE") || rule.getEvent().getEgroup().equals("VIP")) {
                            //限量活动套限量活动处理
                            String[] limitnext = null;
                            if (!StringUtils.isEmpty(getCalcConfig().getLimitfindnext()))
                                limitnext = getCalcConfig().getLimitfindnext().split(",");
                            // A true result means rule1 wins. A limited-quantity policy whose
                            // etype is listed in limitfindnext does not cover the other event, so
                            // the next event can still be used.
                            if (compareEventPriority(rule1, rule)) {// rule1 优先级高
                                if (limitnext != null && Utils.stringArrayContainsKey(limitnext, rule1.getEvent().getEtype(), true)
                                        && EventRuleUtils.getRuleUtils().isLimitPolicy(rule1.getPolicy())) {
                                    calc_out.addPopLose("活动[{0}]未被[{1}]限量活动覆盖", rule.getItem().getEvt_id(), rule1.getItem().getEvt_id());
                                } else {
                                    calc_out.addPopLose("活动[{0}]被[{1}]活动覆盖", rule.getItem().getEvt_id(), rule1.getItem().getEvt_id());
                                    rules.remove(i);
                                    exist = true;
                                    break;
                                }
                            } else {
                                if (limitnext != null && Utils.stringArrayContainsKey(limitnext, rule.getEvent().getEtype(), true)
                                        && EventRuleUtils.getRuleUtils().isLimitPolicy(rule.getPolicy())) {
                                    calc_out.addPopLose("活动[{0}]未被[{1}]限量活动覆盖", rule1.getItem().getEvt_id(), rule.getItem().getEvt_id());
                                } else {
                                    calc_out.addPopLose("活动[{0}]被[{1}]活动覆盖", rule1.getItem().getEvt_id(), rule.getItem().getEvt_id());
                                    rules.remove(j);
                                    exist = true;
                                    break;
                                }
                            }
                        } else {
                            // 同企业活动，而且存在单一活动配置的可以覆盖的话，则都可以参与
                            rule.getEvent().setCorpcover(true);
                            rule1.getEvent().setCorpcover(true);
                        }
                    }
                }
                // After a cover removal, restart the backward scan from the end.
                if (exist)
                    i = rules.size();
            }
        }
        // 如果有不使用任何活动的，这些策略将不能使用
        for (int i = 0; i < rules.size(); i++) {
            EventCalcRule rule = rules.get(i);
            if ("N".equalsIgnoreCase(rule.getPolicy().getPopmode())) {
                calc_out.addPopLose("活动[{0}]被取消", rule.getItem().getEvt_id());
                rules.remove(i);
                i--;
            } else if ("VIP".equalsIgnoreCase(rule.getPolicy().getPgroup())) {
                for (EventCalcRule r : rules) {
                    if ("V".equalsIgnoreCase(r.getPolicy().getIslowrule())) {
                        // The new priority sits just below the "V" low rule. For example, pri 50
                        // gives 49, while pri 1200 or higher drops by 100, so 1200 gives 1100. The
                        // VIP event is changed only if its pri is above that value, and oldpri
                        // keeps the value it had before.
                        int newpri = r.getEvent().getPri() - 1;
                        if (r.getEvent().getPri() >= 1000) newpri = r.getEvent().getPri() - 100;
                        if (rule.getEvent().getPri() > newpri) {
                            // The event is cloned so the lowered pri does not change a bean shared
                            // with other rules.
                            EvtMainBean newevent = rule.getEvent().clone();
                            newevent.setOldpri(newevent.getPri());     // 取原pri级别
                            newevent.setPri(newpri);                   // 最特殊的VIP 优先处理
                            rule.setEvent(newevent);
                        }
                    }
                }
            }
        }
        // 如果有设置了排斥属性的，进行排斥
        // Y/% 完全排斥，YEP 排斥积分活动以外的活动，其他为逗号分隔的排斥类型列表
        for (int i = rules.size() - 1; i >= 0; i--) {
            EventCalcRule rule = rules.get(i);
            if ("Y".equalsIgnoreCase(rule.getEvent().getIsexclusive()) || "%".equalsIgnoreCase(rule.getEvent().getIsexclusive())) {
                // Y 完全排斥类型
                for (int j = 0; j < rules.size(); j++) {
                    EventCalcRule rule1 = rules.get(j);
                    // With excByLevel on, only events of the same elevel exclude each other. The
                    // event never excludes its own rules.
                    if (rule1.getEvent().getEid() != rule.getEvent().getEid() &&
                            (!getCalcConfig().isExcByLevel() || rule1.getEvent().getElevel() == rule.getEvent().getElevel())) {
                        String etype = rule1.getEvent().getEtype();
                        // Only the part before the first underscore is compared, so "A_B" becomes
                        // "A". A leading underscore (index 0) leaves the etype unchanged.
                        if (etype.indexOf("_") > 0)
                            etype = etype.split("_")[0];
                        if (!inExclusiveExcep("Y", etype, rule1.getPolicy().getPgroup())) {
                            calc_out.addPopLose("活动[{0}]被[{1}]活动排除", rule1.getItem().getEvt_id(), rule.getItem().getEvt_id());
                            rules.remove(j);
                            j--;
                            // A removal can shift rules under i, so the outer backward scan
                            // restarts from the end.
                            i = rules.size();
                        }
                    }
                }
            } else if ("YEP".equalsIgnoreCase(rule.getEvent().getIsexclusive())) {
                // YEP 完全排斥类型，积分活动除外
                for (int j = 0; j < rules.size(); j++) {
                    EventCalcRule rule1 = rules.get(j);
                    // YEP does not exclude point-gain events, whether POINTGAIN or POINTGAINBASE.
                    if (rule1.getEvent().getEgroup().equals("POINTGAIN") || rule1.getEvent().getEgroup().equals("POINTGAINBASE"))
                        continue;						//积分得分, 积分扩展活动
                    if (rule1.getEvent().getEid() != rule.getEvent().getEid() &&
                            (!getCalcConfig().isExcByLevel() || rule1.getEvent().getElevel() == rule.getEvent().getElevel())) {
                        String etype = rule1.getEvent().getEtype();
                        if (etype.indexOf("_") > 0)
                            etype = etype.split("_")[0];
                        if (!inExclusiveExcep("YEP", etype, rule1.getPolicy().getPgroup())) {
                            calc_out.addPopLose("活动[{0}]被[{1}]活动排除", rule1.getItem().getEvt_id(), rule.getItem().getEvt_id());
                            rules.remove(j);
                            j--;
                            i = rules.size();
                        }
                    }
                }
            } else if (!StringUtils.isEmpty(rule.getEvent().getIsexclusive()) && !"N".equalsIgnoreCase(rule.getEvent().getIsexclusive())) {
                // For any other value, isexclusive is a comma list of types or pgroups to exclude.
                // Each rule is matched by its etype prefix first, then by its pgroup.
                String exclusive[] = rule.getEvent().getIsexclusive().split(",");
                for (int j = 0; j < rules.size(); j++) {
                    EventCalcRule rule1 = rules.get(j);
                    if (rule1.getEvent().getEid() != rule.getEvent().getEid() &&
                            (!getCalcConfig().isExcByLevel() || rule1.getEvent().getElevel() == rule.getEvent().getElevel())) {
                        String etype = rule1.getEvent().getEtype();
                        if (etype.indexOf("_") > 0)
                            etype = etype.split("_")[0];
                        boolean inexcl = checkExclusiveContains(exclusive, etype, rule1.getEvent().getRegion(), false, rule1.getEvent().getPri(), rule.getEvent().getPri());
                        if (!inexcl)
                            inexcl = checkExclusiveContains(exclusive, rule1.getPolicy().getPgroup(), rule1.getEvent().getRegion(), false, rule1.getEvent().getPri(), rule.getEvent().getPri());
                        if (inexcl) {
                            // 如果此策略锁定之前的策略，同时也允许之前的策略叠加使用，则无需锁定
                            boolean excl = false;
                            // Rules earlier in the list are always excluded. A later rule is
                            // excluded only if its own exclusive list does not allow this event's
                            // type or pgroup.
                            if (j < i)
                                excl = true;    // 在前面的策略类型都排除
                            else {
                                // 从后面排除前面的
                                if (!StringUtils.isEmpty(rule1.getEvent().getIsexclusive()) && !"N".equalsIgnoreCase(rule1.getEvent().getIsexclusive())) {
                                    // 对方也有排斥设置时，对方未允许当前活动才排除
                                    exclusive = rule1.getEvent().getIsexclusive().split(",");
                                    etype = rule.getEvent().getEtype();
                                    if (etype.indexOf("_") > 0)
                                        etype = etype.split("_")[0];
                                    if (!checkExclusiveContains(exclusive, etype, rule.getEvent().getRegion(), true) &&
                                            !checkExclusiveContains(exclusive, rule.getPolicy().getPgroup(), true))
                                        excl = true;
                                } else
                                    excl = true;      // 之前的策略没定义排斥属性，则可以后面的策略类型排斥
                            }
                            if (excl) {
                                calc_out.addPopLose("活动[{0}]被[{1}]活动排除", rule1.getItem().getEvt_id(), rule.getItem().getEvt_id());
                                rules.remove(j);
                                j--;
                                i = rules.size();
                            }
                        }
                    }
                }
            }
        }

        if (event_list.size() > 0) {
            // 加载策略阶梯
            Criteria criteria = Criteria.where("ent_id").is(ent_id).and("evt_id").in(event_list);
            Query query = new Query(criteria);
            // Sorted descending, so each rule's ladders come out in descending pri, lid order.
            Sort sort = Sort.by(Sort.Direction.DESC, "evt_id", "policy_id", "pri", "lid");
            query.with(sort);
            String tablename = AbstractEntityBean.fetchAnnotationTableName(EvtPolicyLadderBean.class);
            if (storage.getDBType() == QueryExtractor.DBTYPE.SQLSERVER)
                tablename += " with(nolock)";
            List<EvtPolicyLadderBean> evt_ladders = storage.select(query, EvtPolicyLadderBean.class, tablename);
            for (int i = 0; i < rules.size(); i++) {
                EventCalcRule rule = rules.get(i);
                // Rules that already got ladders from the locked order keep them.
                if (evt_ladders != null && rule.getLadders() == null) {
                    List<EvtPolicyLadderBean> ladders = new ArrayList<EvtPolicyLadderBean>();
                    for (EvtPolicyLadderBean ladder : evt_ladders) {
                        if (rule.getItem().getEvt_id() == ladder.getEvt_id() &&
                                rule.getItem().getPolicy_id() == ladder.getPolicy_id()) {
                            EvtPolicyLadderBean newladder = (EvtPolicyLadderBean) ladder.clone();
                            ladders.add(newladder);
                        }
                    }
                    rule.setLadders(ladders);
                }
            }
        }


        for (int i = 0; i < rules.size(); i++) {
            EventCalcRule rule = rules.get(i);
            if (EventRuleUtils.getRuleUtils().isLimitPolicy(rule.getPolicy())) {
                // 加载限量策略的限额
                map.clear();
                map.put("ent_id", ent_id);
                map.put("corp_id", rule.getItem().getCorp_id());
                map.put("evt_scd", rule.getItem().getEvt_scd());
                map.put("evt_id", rule.getItem().getEvt_id());
                map.put("policy_id", rule.getItem().getPolicy_id());
                // The item seqno is passed as a string key for the limit lookup.
                map.put("item_seqno", String.valueOf(rule.getItem().getSeqno()));

                List<Map<String, Object>> limits = EventRuleUtils.getRuleUtils().loadPolicyLimit(storage, map);

                if (limits != null && limits.size() > 0) {
                    List<EvtPolicyLimitBean> evt_limits = new ArrayList<EvtPolicyLimitBean>();
                    for (Map<String, Object> lmt : limits) {
                        EvtPolicyLimitBean lt = (EvtPolicyLimitBean) storage.toJavaObject(lmt, EvtPolicyLimitBean.class);
                        // inmarket is set on every loaded limit according to whether the policy
                        // counts its limit by market.
                        if (EventRuleUtils.getRuleUtils().isLimitPolicyMarket(rule.getPolicy())) {
                            lt.setInmarket(true);
                        } else
                            lt.setInmarket(false);
                        evt_limits.add(lt);
                    }
                    rule.setLimits(evt_limits);
                }
            }
        }

        for (int i = 0; i < rules.size(); i++) {
            EventCalcRule rule = rules.get(i);
            if ("SHARE".equalsIgnoreCase(rule.getPolicy().getPgroup()) && !StringUtils.isEmpty(rule.getItem().getPopmemo())) {
                // 判断是否包含借用票据的 分享标记, 如果有则同步登记到借用票据的策略备注中
                String[] ss = rule.getEvent().getEtype().split("_");
                if (ss.length > 1) {
                    boolean exist = false;
                    String oribillno = ss[1];
                    // popmemo is stored as JSON members without the outer braces, so it is wrapped
                    // to parse. Keys from the SHARE rule overwrite the target's keys, and the
                    // braces are stripped again before saving.
                    JSONObject json = JSON.parseObject("{" + rule.getItem().getPopmemo() + "}");
                    for (int j = 0; j < rules.size(); j++) {
                        EventCalcRule rule1 = rules.get(j);
                        if ("SHARE".equalsIgnoreCase(rule1.getPolicy().getPgroup())) continue;
                        if (oribillno.equalsIgnoreCase(rule1.getEvent().getBillid())) {
                            String jsonstr = "{" + rule1.getItem().getPopmemo() + "}";
                            JSONObject json1 = StringUtils.isEmpty(jsonstr) ? new JSONObject() : JSON.parseObject(jsonstr);
                            for (String key : json.keySet()) json1.put(key, json.get(key));
                            rule1.getItem().setPopmemo(json1.toJSONString().replace("{", "").replace("}", ""));
                            exist = true;
                        }
                    }
                    // Once its memo has been merged into a borrowed rule, the SHARE rule itself is
                    // removed. Step i back so the element that moved into slot i is not skipped.
                    if (exist) {
                        rules.remove(i);
                        i--;
                    }
                }
            }
        }
        return rules;
    }

}
