package com.calnotor.omp.event.component;

import com.calnotor.ocp.common.util.PrecisionUtils;
import com.calnotor.ocp.common.util.Utils;
import com.calnotor.omp.event.calc.CommonCalc;
import com.calnotor.omp.event.calc.EventRuleUtils;
import com.calnotor.omp.event.entity.calc.CalcOutputBean;
import com.calnotor.omp.event.entity.calc.CalcOutputCouponUsesBean;
import com.calnotor.omp.event.entity.calc.CalcOutputExceptPayBean;
import com.calnotor.omp.event.entity.calc.EventCalcRule;
import com.calnotor.omp.event.entity.calc.EventConstant;
import com.calnotor.omp.event.entity.event.EvtPolicyBean;
import com.calnotor.omp.event.entity.order.OrderCopUsesAllotBean;
import com.calnotor.omp.event.entity.order.OrderMainBean;
import com.calnotor.omp.event.entity.order.OrderSellDetailBean;
import com.calnotor.omp.event.entity.order.OrderSellPayBean;
import com.calnotor.omp.event.entity.order.OrderSellPopBean;
import com.calnotor.omp.event.intf.PromotionService;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.springframework.util.StringUtils;

public class PromotionImpl extends PromotionBatch implements PromotionService {

    /**
     * 判断订单是否存在多种可选的促销
     * 
     * @param calc_order
     * @param scene
     * @param again
     * @return
     * @throws Exception
     */
    protected boolean checkComboPromotion(OrderMainBean calc_order, String scene, StringBuffer again)
            throws Exception {

        // Combo pops from every line are collected in order; cmbselist holds the selmode at the
        // same index as each entry in cmblist, so the two lists must always be appended together.
        List<OrderSellPopBean> cmblist = null;

        List<String> cmbselist = null;

        String cmbfix = "任选规则-";

        boolean selcomb = false;

        for (int i = 0; i < calc_order.getSell_details().size(); i++) {
            OrderSellDetailBean sellitem = calc_order.getSell_details().get(i);
            List<EventCalcRule> rules = (List<EventCalcRule>) sellitem.getPop_rules();
            if (rules != null) {
                boolean item_selcomb = false;

                Map<String, List<EventCalcRule>> ruleselmap = new HashMap<String, List<EventCalcRule>>();

                for (int j = 0; j < rules.size(); j++) {
                    EventCalcRule rule = rules.get(j);

                    // 不可用规则,直接移除
                    EvtPolicyBean policy = rule.getPolicy();
                    if (!"2".equals(policy.getSelmode())
                            && "4".equalsIgnoreCase(calc_order.getInvoice_type())) {
                        // On an invoice_type "4" order, only selmode "2" rules are kept. Removing
                        // at j and stepping j back keeps the index on the rule that shifted into
                        // this slot.
                        rules.remove(j);
                        j--;
                        continue;
                    }

                    // 符合任选规则,进行任选判断
                    if (matchSceneSelMode(scene, rule.getPolicy().getSelmode()) && (j + 1 < rules.size()
                            && rules.get(j + 1).getEvent().getEid() == rule.getEvent().getEid()
                            || j - 1 >= 0 && rules.get(j - 1).getEvent().getEid() == rule.getEvent().getEid())) {
                        // 提前计算,判断是否能成
                        if ("COLLECT".equalsIgnoreCase(scene)) { // 整单场景去掉不能享受的任选促销
                            CalcOutputBean calc_out = new CalcOutputBean();
                            calc_out.setCalc_selpop("SELPOP");
                            // In the COLLECT scene the rule is trial-calculated with calc_selpop
                            // "SELPOP" on a fresh output. A rule that yields no promotion is
                            // dropped, along with its pop detail, so it is not offered as a
                            // choice.
                            boolean havepop = calcPromotion(rule, calc_order, i, j, calc_out);
                            if (!havepop) {
                                if (again != null) {
                                    // The buffer is cleared before "AGAIN" is written, so it holds
                                    // exactly "AGAIN" however many rules fail. A null buffer skips
                                    // the signal but the rule is still removed.
                                    again.delete(0, again.length());
                                    again.append("AGAIN");
                                }
                                OrderSellPopBean pop = CommonCalc.getSellPopDetail(rule, sellitem);
                                if (pop != null) {
                                    sellitem.getPop_details().remove(pop);
                                }
                                rules.remove(j);
                                j--;
                                continue;
                            }
                        }

                        // Rules sharing an event id and selmode are grouped under one key such as
                        // "1001_2"; a second rule landing on an existing key marks the line as
                        // having more than one optional combination.
                        String key = String.valueOf(rule.getEvent().getEid()) + "_" + rule.getPolicy().getSelmode();
                        List<EventCalcRule> selrules = ruleselmap.get(key);
                        if (selrules == null) {
                            selrules = new ArrayList<EventCalcRule>();
                            selrules.add(rule);
                            ruleselmap.put(key, selrules);
                        } else {
                            item_selcomb = true;
                            selrules.add(rule);
                        }
                    }
                }

                // 判断本行是否存在多种组合情况
                if (item_selcomb) {
                    // Only lines with at least two rules under one key get here, but every grouped
                    // rule on such a line is prefixed and reported, including single-rule keys.
                    for (String key : ruleselmap.keySet()) {
                        List<EventCalcRule> selrules = ruleselmap.get(key);
                        for (EventCalcRule rule : selrules) {
                            OrderSellPopBean pop = CommonCalc.getSellPopDetail(rule, sellitem);
                            if (pop != null) {
                                pop.setPop_select(rule.getPolicy().getSelmode());
                                pop.setPop_describe(cmbfix + pop.getPop_describe());
                                if (cmblist == null) {
                                    cmblist = new ArrayList<OrderSellPopBean>();
                                    cmbselist = new ArrayList<String>();
                                }
                                cmblist.add(pop);
                                cmbselist.add(rule.getPolicy().getSelmode());
                            }
                            selcomb = true;
                        }
                    }
                }
            }
        }

        // 有任选规则的交易,补齐任选描述
        if (selcomb && null != cmblist) {
            for (int i = 0; i < cmblist.size(); i++) {
                OrderSellPopBean pop = cmblist.get(i);
                // The startsWith check keeps the prefix from being added twice to a pop already
                // prefixed in the per-line pass. An empty description still gets the prefix.
                if (StringUtils.isEmpty(pop.getPop_describe()) || !pop.getPop_describe().startsWith(cmbfix)) {
                    pop.setPop_select(cmbselist.get(i));
                    pop.setPop_describe(cmbfix + pop.getPop_describe());
                }
            }
        }
        // selcomb is true only when some line had two or more rules in the same event/selmode
        // group.
        return selcomb;
    }

    protected boolean isExceptPay(CalcOutputBean output) {
        if (null != output.getExcept_pays() && output.getExcept_pays().size() > 0
                && "0".equals(((CalcOutputExceptPayBean) output.getExcept_pays().get(0)).getMode())) {
            return true;
        }
        return false;
    }

    /**
     * 判断一个付款明细是否为 积分,优惠券赠送
     *
     * @param pay
     * @return
     */
    public static boolean isGainPayDetail(OrderSellPayBean pay) {
        if ("DK".equalsIgnoreCase(pay.getPaytype())) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * 判断策略是否为 积分,优惠券赠送
     *
     * @param group
     * @return
     */
    public static boolean isGainEvent(String group) {
        if ("COUPONGAIN".equalsIgnoreCase(group)
                || "POINTGAIN".equalsIgnoreCase(group)
                || "POINTGAINBASE".equalsIgnoreCase(group)) {
            return true;
        } else {
            return false;
        }
    }

    public static boolean isUseRule(String group) {
        if ("COUPONUSE".equalsIgnoreCase(group)
                || "POINTUSE".equalsIgnoreCase(group)) {
            return true;
        } else {
            return false;
        }
    }

    public static boolean keepTermGifts(String calc_mode) {
        // Calc modes "3" through "7" keep line-level gifts; any other mode, including null, lets
        // clearCollectPromotion remove them.
        if (!"3".equals(calc_mode) && !"4".equals(calc_mode)
                && !"5".equals(calc_mode) && !"6".equals(calc_mode)
                && !"7".equals(calc_mode)) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * 判断 单号是否 要 过滤赠送
     *
     * @param status
     * @return
     */
    protected boolean isOrderStatusNoGain(String status) {
        if ("N".equalsIgnoreCase(status)
                || "E".equalsIgnoreCase(status)) {
            return true;
        }
        return false;
    }

    /**
     * 判断单号是否已取消
     *
     * @param status
     * @return
     */
    protected boolean isOrderStatusCancel(String status) {
        if ("C".equalsIgnoreCase(status)) {
            return true;
        }
        return false;
    }

    protected boolean isOrderBackOriginal(OrderMainBean order) {
        if ("4".equalsIgnoreCase(order.getInvoice_type())
                && !StringUtils.isEmpty(order.getOriginal_billno())) {
            return true;
        }
        return false;
    }

    /**
     * 清除整単提示
     * 
     * @param calc_mode
     * @param calc_order
     */
    protected void clearCollectPromotion(String calc_mode, OrderMainBean calc_order) {
        // 默认实付运费等于规则后运费
        calc_order.setFreight_fact(calc_order.getFreight());

        boolean havegift = false;

        for (OrderSellDetailBean sellitem : calc_order.getSell_details()) {
            // 套组商品还原,清除多余的积分赠送提示
            if ("7".equals(sellitem.getFlag())) {
                List<EventCalcRule> rules = sellitem.getPop_rules();
                for (int i = 0; null != rules && i < rules.size(); i++) {
                    EventCalcRule rule = rules.get(i);
                    if (!"POINTEXCH".equalsIgnoreCase(rule.getPolicy().getPgroup())
                            && !"POINTGAINBASE".equalsIgnoreCase(rule.getPolicy().getPgroup())) {
                        rules.remove(i);
                        i = i - 1;
                    }
                }
            }

            // 不计算模式,保留原优惠
            if ("7".equals(calc_mode) || "8".equals(calc_mode)) {
                continue;
            }

            if ("0".equals(sellitem.getFlag())) {
                if (null != sellitem.getPop_details() && sellitem.getPop_details().size() > 0) {
                    // 实销金额更新
                    sellitem.getPop_details().get(0)
                            .setDiscount_amount(PrecisionUtils.doubleConvert(sellitem.getPrice() * sellitem.getQty()));
                    sellitem.getPop_details().get(0).setPop_qty(sellitem.getQty());
                }
                sellitem.countDiscount();
                // Any gift line makes havegift true, and later lets clearGifts drop gift rows when
                // keepTermGifts is false.
                havegift = true; // 单品赠品
                continue;
            }

            List<OrderSellPopBean> pops = sellitem.getPop_details();
            for (int i = 0; null != pops && i < pops.size(); i++) {

                OrderSellPopBean pop = pops.get(i);

                // 赠券类策略转为赠送
                if (EventConstant.POLICY_GRANT.containsKey(pop.getPop_policy_group())) {
                    pop.setGiftallot_amount(pop.getDiscount_amount());
                    pop.setDiscount_amount(0.0);
                    pop.setPop_mode("1"); // 标记为赠送

                } else if ("AEONGRANTZK".equalsIgnoreCase(pop.getPop_policy_group())
                        || "AEONCOUPONZK".equalsIgnoreCase(pop.getPop_policy_group())
                ) {
                    continue;
                } else if ("RANDOM".equalsIgnoreCase(pop.getPop_policy_group())
                        && !"0".equals(calc_mode)) { // 随机券
                    pop.setGiftallot_amount(pop.getDiscount_amount());
                    pop.setDiscount_amount(0.0);
                } else if (EventRuleUtils.getGrantGroups().contains(pop.getPop_policy_group())) { // 赠券策略组统一为赠送
                    pop.setGiftallot_amount(pop.getDiscount_amount());
                    pop.setDiscount_amount(0.0);
                    pop.setPop_mode("1"); // 标记为赠送
                } else if ("7".equals(sellitem.getFlag())
                        && !"POINTEXCH".equalsIgnoreCase(pop.getPop_policy_group())
                        && !"POINTGAINBASE".equalsIgnoreCase(pop.getPop_policy_group())) {
                    // The post-decrement removes the pop and steps back, so the next pop that
                    // shifted into index i is not skipped.
                    pops.remove(i--);
                } else if ("7".equals(sellitem.getFlag())
                        && "POINTEXCH".equalsIgnoreCase(pop.getPop_policy_group())
                        && ("3".equals(calc_mode)
                                || "6".equals(calc_mode))) {
                    continue;
                } else if ("0".equals(pop.getPop_mode()) && isUseRule(pop.getPop_policy_group())) {
                    continue; // 优惠模式的用券规则保留
                } else {
                    // 只处理品牌促销、VIP折扣、会员价、不处理其他的
                    if (EventConstant.POLICY_PREFE.containsKey(pop.getPop_policy_group())
                            || EventConstant.POLICY_VIP.containsKey(pop.getPop_policy_group())
                            || EventRuleUtils.getGrantGroups().contains(pop.getPop_policy_group())
                            || "ERPVIP".equalsIgnoreCase(pop.getPop_policy_group())) {

                        boolean exist = false; // Y 品牌VIP已优惠 ; N 品牌VIP未优惠

                        // 判断是否存在品牌VIP优惠, ERPVIP 暂不判断
                        if ("Y".equalsIgnoreCase(sellitem.getTermpopvip())
                                || "ERPVIP".equalsIgnoreCase(pop.getPop_policy_group())) {
                            exist = true;
                        } else {
                            // 判断是否存在品牌VIP优惠
                            List<EventCalcRule> pop_rules = (List<EventCalcRule>) sellitem.getPop_rules();
                            if (pop_rules != null) {
                                for (EventCalcRule rule : pop_rules) {
                                    if (pop.getPop_event_id() == rule.getEvent().getEid()
                                            && pop.getPop_policy_id() == rule.getPolicy().getPid()) {
                                        pop.setDiscount_amount(0d);
                                        pop.setPop_mode("1");
                                        exist = true;
                                        break;
                                    }
                                }
                            }
                        }

                        if (exist) {
                            continue;
                        }
                    }
                    // Any pop not kept by an earlier branch is removed, so the collect pass keeps
                    // only the pop groups it explicitly lists.
                    pops.remove(i--);
                }
            }

            // 重新换算订单优惠金额
            sellitem.countDiscount();
        }

        if (!keepTermGifts(calc_mode) && havegift) {
            clearGifts(calc_order);
        }

        // 去除赠送付款
        if ("0".equals(calc_mode)
                || "1".equals(calc_mode) || "2".equals(calc_mode)) {
            clearGainPays(calc_order);
        }
    }

    /**
     * 清除赠品
     * 
     * @param calc_order
     */
    protected void clearGifts(OrderMainBean calc_order) {
        // Gift rows are removed in place, and rowno is reset to i + 1 on the remaining rows, so
        // the row numbers stay continuous starting at 1.
        for (int i = 0; i < calc_order.getSell_details().size(); i++) {
            OrderSellDetailBean sellitem = calc_order.getSell_details().get(i);
            if ("0".equals(sellitem.getFlag())) {
                calc_order.getSell_details().remove(i);
                i = i - 1;
            } else {
                sellitem.setRowno(i + 1);
            }
        }
    }

    /**
     * 清除赠送付款
     * 
     * @param calc_order
     */
    protected void clearGainPays(OrderMainBean calc_order) {
        List<OrderSellPayBean> pays = calc_order.getSell_payments();
        for (int i = 0; null != pays && i < pays.size(); i++) {
            OrderSellPayBean pay = pays.get(i);
            if (!isGainPayDetail(pay)) {
                continue;
            }

            // 清除页面展示的优惠券| 积分 促销优惠金额
            for (OrderSellDetailBean item : calc_order.getSell_details()) {
                if (null == item.getCoupon_uses()) {
                    continue;
                }

                for (int j = 0; j < item.getCoupon_uses().size(); j++) {
                    OrderCopUsesAllotBean use = item.getCoupon_uses().get(j);
                    // 清除优惠券,积分使用明细
                    if (StringUtils.isEmpty(pay.getRownoid())) {
                        if (use.getPay_rowno() == pay.getRowno()) {
                            item.getCoupon_uses().remove(j);
                            j = j - 1;
                        }
                    } else if (use.getRownoid().equals(pay.getRownoid())) {
                        item.getCoupon_uses().remove(j);
                        j = j - 1;
                    }
                }

            }
            // The payment is removed only after its coupon uses are cleared on every line.
            // Stepping i back keeps the loop on the next payment.
            calc_order.getSell_payments().remove(i);
            i = i - 1;
        }
    }

    /**
     * 判断策略赠送是否符合场景
     * 
     * @param rule
     * @param scene
     * @return
     */
    public boolean matchGrantGroupScene(EventCalcRule rule, String scene) {
        List<String> grantScenes = EventRuleUtils.getGrantGroupScene(rule);
        // A rule with no configured grant scenes matches every scene.
        if (null != grantScenes && grantScenes.size() > 0) {
            return grantScenes.contains(scene);
        } else {
            return true;
        }
    }

    /**
     * 判断策略组是否在此场景内
     * 
     * @param calc_order
     * @param sellitem
     * @param rule
     * @param calc_out
     * @return
     */
    protected boolean matchSecneEvent(OrderMainBean calc_order, OrderSellDetailBean sellitem, EventCalcRule rule,
            CalcOutputBean calc_out) {

        String group = rule.getPolicy().getPgroup();
        String scene = calc_out.getCalc_scene();
        String ptype = rule.getPolicy().getPtype();

        if ("SINGLE".equalsIgnoreCase(scene)) {
            // PREFE VIP PRICE VIPE DISCOUNT 只有在没有品牌优惠时候才参与
            if ("PREFE".equalsIgnoreCase(group) || "VIP".equalsIgnoreCase(group)
                    || "PRICE".equalsIgnoreCase(group) || "VIPE".equalsIgnoreCase(group)
                    || "DISCOUNT".equalsIgnoreCase(group)) {

                boolean exist = false;
                // Price-type groups (PREFE, VIP, PRICE, VIPE, DISCOUNT) are blocked in SINGLE when
                // the line already has termpopvip "Y" or an active pop (mode "0") for this same
                // event and policy.
                if ("Y".equalsIgnoreCase(sellitem.getTermpopvip())) {
                    exist = true;
                } else {
                    // 判断是否存在品牌VIP优惠
                    List<OrderSellPopBean> pop_details = sellitem.getPop_details();
                    if (pop_details != null) {
                        for (OrderSellPopBean pop : pop_details) {
                            if (pop.getPop_event_id() == rule.getEvent().getEid()
                                    && pop.getPop_policy_id() == rule.getPolicy().getPid()
                                    && "0".equals(pop.getPop_mode())) {
                                exist = true;
                                break;
                            }
                        }
                    }
                }
                if (exist) {
                    return false;
                }

                // 判断是否存在牵制规则
                boolean ok = true;
                // A VIP rule is also blocked when any rule on the line has islowrule "V".
                if ("VIP".equalsIgnoreCase(group)) {
                    List<EventCalcRule> itemrules = (List<EventCalcRule>) sellitem.getPop_rules();
                    if (itemrules != null) {
                        for (EventCalcRule r : itemrules) {
                            if ("V".equalsIgnoreCase(r.getPolicy().getIslowrule())) {
                                ok = false;
                                break;
                            }
                        }
                    }
                }
                return ok;
            } else if (EventRuleUtils.getGrantGroupScene(rule).contains(scene)) {
                return true;
            }

        } else if ("COLLECT".equalsIgnoreCase(scene)) {
            // 已经享受过品牌VIP优惠的商品,不再参与整単优惠
            if ("PREFE".equalsIgnoreCase(group) || "VIP".equalsIgnoreCase(group)
                    || "PRICE".equalsIgnoreCase(group) || "VIPE".equalsIgnoreCase(group)
                    || "DISCOUNT".equalsIgnoreCase(group)) {

                boolean exist = false;
                if ("Y".equalsIgnoreCase(sellitem.getTermpopvip())) {
                    exist = true;
                } else {
                    // 判断是否存在品牌VIP优惠
                    List<OrderSellPopBean> pop_details = sellitem.getPop_details();
                    if (pop_details != null) {
                        for (OrderSellPopBean pop : pop_details) {
                            if (pop.getPop_event_id() == rule.getEvent().getEid()
                                    && pop.getPop_policy_id() == rule.getPolicy().getPid()
                                    && "0".equals(pop.getPop_mode())) {
                                exist = true;
                                break;
                            }
                        }
                    }
                }
                // In COLLECT, a price-type group already applied to the line falls through and
                // returns false.
                if (!exist) {
                    return true;
                }
            } else if (!matchGrantGroupScene(rule, scene)) {
                // 赠送策略组不符合场景,不参与
                return false;
            } else if (!isUseRule(group)) {
                // 非使用规则可参加
                return true;
            }
        } else if ("GAIN".equalsIgnoreCase(scene)) {
            // 赠送类规则
            if (isGainEvent(group)) {

                // The billno prefix filter runs only when the config map exists and the order has
                // a billno. The first prefix that matches decides: the rule passes the filter only
                // if its ptype is listed for that prefix. A ptype listed under a prefix that does
                // not match is rejected.
                if (!(null == getCalcConfig().getSpecgain_ptype() || StringUtils.isEmpty(calc_order.getBillno()))) {
                    // 按单号前缀配置的规则类型过滤
                    for (Map.Entry<String, String> map : getCalcConfig().getSpecgain_ptype().entrySet()) {
                        String[] array = map.getValue().split(",");
                        if (calc_order.getBillno().startsWith(map.getKey())) {
                            // 匹配成功,跳过
                            if (Utils.stringArrayContainsKey(array, ptype, true)) {
                                break;
                            }
                            return false;
                        } else if (Utils.stringArrayContainsKey(array, ptype, true)) {
                            // 不匹配,不让参与
                            return false;
                        }
                    }
                }

                // After the filter, gain rules always take part on invoice_type "1" orders. On
                // other orders only POINTGAINBASE or ptype "97162" take part.
                if ("1".equalsIgnoreCase(calc_order.getInvoice_type())) {
                    return true;
                }

                // 基础赠送规则参与
                if ("POINTGAINBASE".equalsIgnoreCase(group)) {
                    return true;
                }

                // 指定类型规则参与
                if ("97162".equals(ptype)) {
                    return true;
                }

            }
        } else if ("USERULE".equalsIgnoreCase(scene)) {
            // 券策略 判断使用 优惠卷使用
            if (isUseRule(group)) {
                String pgroup = rule.getItem().getPolicy_group();
                // The policy group's text after the first "_" is compared as a prefix against
                // "group_type" coupon keys. A group with no "_", or with "_" as its first
                // character, takes the unconfigured path and always takes part.
                if (!StringUtils.isEmpty(pgroup) && pgroup.indexOf("_") > 0) {
                    String pg = pgroup.substring(pgroup.indexOf("_") + 1);
                    boolean ok = false;

                    if (null != calc_out.getCoupon_uses()) {
                        // 当前有参加的使用券
                        for (CalcOutputCouponUsesBean use : calc_out.getCoupon_uses()) {
                            // Coupon uses already in this calculation are checked first, then
                            // payments that have a consumer id, coupon group and coptype all set.
                            String key = use.getCoupon_group() + "_" + use.getCoupon_type();
                            if (key.startsWith(pg)) {
                                ok = true;
                                break;
                            }
                        }
                    }

                    if (ok) {
                        return true;
                    } else if (null != calc_order.getSell_payments()) {
                        // 判断付款中是否已使用该券组
                        for (OrderSellPayBean pay : calc_order.getSell_payments()) {
                            if (StringUtils.isEmpty(pay.getConsumers_id()) || StringUtils.isEmpty(pay.getCoupon_group())
                                    || StringUtils.isEmpty(pay.getCoptype())) {
                                continue;
                            }
                            String key = pay.getCoupon_group() + "_" + pay.getCoptype();
                            if (key.startsWith(pg)) {
                                ok = true;
                                break;
                            }
                        }
                    }

                    if (ok) {
                        return true;
                    }
                } else {
                    return true; // 未配置券组,直接参与
                }
            }
        }
        return false;
    }

}
