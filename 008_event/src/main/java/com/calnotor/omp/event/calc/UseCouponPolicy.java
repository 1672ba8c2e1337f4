/*
 * Works out, for one promotion ladder tier, which customer coupons can pay part of an order and up
 * to how much, as a CommonCalc subclass that overrides its coupon step and its item totalling.
 * doCouponGift loads the tier's coupon rules and hands each qualifying one to calcUseCoupon, which
 * turns item amounts (less other coupons' allocations) or item quantities into a tier count, an
 * amount and count limit, and an allocation scale. getMutexArray and checkMutexExclude gather
 * which coupon types exclude each other, from existing payments, from the rule and from item pops.
 * calcUseCoupon then writes a per-item cap into each item's Use_maxje map and marks entries of
 * calc_out's coupon-use list as usable or not, with a reason. State is shared through the
 * inherited order, rule, calcitems and calc_out, and rule beans and use entries are changed in
 * place, including limits carried from one rule to the next; sumRuleItemsTotal drops items whose
 * pops forbid this coupon before the parent totals the group.
 */
package com.calnotor.omp.event.calc;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.calnotor.ocp.common.language.MessageSourceHelper;
import com.calnotor.ocp.common.util.PrecisionUtils;
import com.calnotor.ocp.common.util.Utils;
import com.calnotor.omp.event.entity.calc.CalcOutputCouponUsesBean;
import com.calnotor.omp.event.entity.calc.EventCalcItemGroup;
import com.calnotor.omp.event.entity.event.EvtPolicyLadderBean;
import com.calnotor.omp.event.entity.event.EvtResultCouponBean;
import com.calnotor.omp.event.entity.order.OrderCopUsesAllotBean;
import com.calnotor.omp.event.entity.order.OrderSellDetailBean;
import com.calnotor.omp.event.entity.order.OrderSellPayBean;
import com.calnotor.omp.event.entity.order.OrderSellPopBean;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.springframework.util.StringUtils;

/**
 * 用券算法
 *
 */

public class UseCouponPolicy extends CommonCalc {
    /**
     * 按阶梯下的用券规则计算用券
     *
     * @param ladrule 阶梯规则
     * @param ladbs   阶梯档数
     */
    @Override
    protected boolean doCouponGift(EvtPolicyLadderBean ladrule, int ladbs) {
        // Every coupon rule under this ladder tier is evaluated; a null or empty rule list logs a
        // lost-promotion reason and returns false.
        List<EvtResultCouponBean> coupons = doSearchCouponRule(ladrule);
        if (coupons != null && coupons.size() > 0) {
            // 从后往前循环
            boolean havepay = false;
            // The loop does not stop at the first success: havepay ends true when any rule's
            // calcUseCoupon call succeeds, so every valid rule still writes its own limits and
            // marks.
            for (int i = coupons.size() - 1; i >= 0; i--) {
                EvtResultCouponBean coprule = coupons.get(i);
                // A rule with no pay type borrows its pay code; a rule still lacking a pay type or
                // a coupon type is logged as invalid and skipped.
                if (StringUtils.isEmpty(coprule.getPay_type())) {
                    coprule.setPay_type(coprule.getPay_code());
                }
                if (StringUtils.isEmpty(coprule.getPay_type()) || StringUtils.isEmpty(coprule.getCop_type())) {
                    calc_out.addPopLose("活动[{0}]找到的用券规则无效", rule.getEvent().getEid());
                    continue;
                }

                // 检查是否已使用了相同的优惠券
                boolean exist = false;
                boolean needmutex = false;
                // Only order payments carrying a consumer id, coupon group and coupon type are
                // looked at. exist marks a payment already made with this rule's group and type;
                // needmutex turns true as soon as any such complete coupon payment exists,
                // whatever its type.
                if (order.getSell_payments() != null) {
                    for (OrderSellPayBean pay : order.getSell_payments()) {
                        if (StringUtils.isEmpty(pay.getConsumers_id()) || StringUtils.isEmpty(pay.getCoupon_group()) || StringUtils.isEmpty(pay.getCoptype())) {
                            continue;
                        }

                        if (coprule.getPay_type().equalsIgnoreCase(pay.getCoupon_group()) && coprule
                                .getCop_type().equalsIgnoreCase(pay.getCoptype())) {
                            exist = true;
                        }

                        needmutex = true;
                    }
                }

                // With no matching payment, and either no coupon payments or no mutex setting on
                // the rule, the rule is only evaluated when the output coupon-use list holds an
                // entry with its group and type; otherwise it is skipped. A rule with a mutex
                // setting and some coupon payment goes straight to calculation so its mutex marks
                // get applied.
                if (!exist && (!needmutex || StringUtils.isEmpty(coprule.getUse_mutex()))) {
                    if (calc_out.getCoupon_uses() != null) {
                        for (CalcOutputCouponUsesBean copuse : calc_out.getCoupon_uses()) {
                            if (coprule.getPay_type().equalsIgnoreCase(copuse.getCoupon_group()) && coprule
                                    .getCop_type().equalsIgnoreCase(copuse.getCoupon_type())) {
                                exist = true;
                                break;
                            }
                        }
                    }

                    if (!exist) {
                        continue;
                    }
                }

                // A matching payment or a found use entry both lead here; the result only sets
                // havepay and never ends the loop.
                if (calcUseCoupon(coprule, ladrule, ladbs, coupons)) {
                    havepay = true;
                }
            }

            return havepay;
        } else {
            calc_out.addPopLose("活动[{0}]-[{1}]阶梯找不到用券规则", rule.getEvent().getEid(), ladrule.getLname());
            return false;
        }
    }

    // 找出阶梯下所有用券规则
    protected List<EvtResultCouponBean> doSearchCouponRule(EvtPolicyLadderBean ladrule) {
        // Rule lookup for the ladder is delegated to the shared rule utility; the caller treats a
        // null and an empty result alike.
        return EventRuleUtils.getRuleUtils().loadResultCoupon(ladrule);
    }

    // 获取其它用券的分摊收款金额
    protected double getItemAllotPayEx(OrderSellDetailBean item, EvtResultCouponBean coprule, boolean cond) {
        // Sums what coupons other than the given rule's group and type have already been allocated
        // on one item; an item with no allocation list gives 0.
        List<OrderCopUsesAllotBean> uses = item.getCoupon_uses();
        if (uses == null) {
            return 0;
        }

        double payje = 0;
        for (OrderCopUsesAllotBean use : uses) {
            if (coprule.getPay_type().equalsIgnoreCase(use.getCoupon_group()) && coprule.getCop_type()
                    .equalsIgnoreCase(use.getCoupon_type())) {
                continue;
            }

            // The original amount is used only when it is positive and the scale lies strictly
            // between 0 and 1 (compared to ten decimals); otherwise the stored allocated amount is
            // taken.
            double amount = (use.getOriamount() > 0 && use.getScale() > 0 && PrecisionUtils
                    .doubleCompare(use.getScale(), 1, 10) < 0) ? use.getOriamount() : use.getAmount();
            // With cond set and a positive scale the chosen amount is grossed up by dividing by
            // the scale; otherwise the plain allocated amount is added. For example amount 20,
            // original 0 and scale 0.5 adds 40 when cond is true and 20 when false. The running
            // total is rounded after each allocation.
            payje = PrecisionUtils.doubleConvert(
                    payje + (cond && use.getScale() > 0 ? amount / use.getScale() : use.getAmount()));
        }

        return payje;
    }

    // 互斥数组每项格式: [0]券组,[1]券种,[2]互斥券种
    protected JSONObject checkMutexExclude(List<String> mutexarray) {
        // Returns an empty object when nothing applies; otherwise its keys are coupon types (or
        // "%") and its values are per-type count limits.
        JSONObject retjson = new JSONObject();

        // 只检查第一个计算商品上的策略
        if (calcitems.getItemsCount() > 0) {
            // Only pops on the first item of the calculation group are read, so a group whose
            // items carry different pops is judged by its first item alone.
            OrderSellDetailBean sg = calcitems.getItemsSellBean(0);
            List<OrderSellPopBean> pops = sg.getPop_details();
            if (pops == null || pops.size() <= 0) {
                return retjson;
            }

            for (int i = 0; i < pops.size(); i++) {
                OrderSellPopBean pop = pops.get(i);
                // Only pops in policy group SHARE whose memo starts with OVERLAP= or EXCEPTION=
                // are considered.
                if (!("SHARE".equalsIgnoreCase(pop.getPop_policy_group()))) {
                    continue;
                }

                if (StringUtils.isEmpty(pop.getPop_policy_memo()) || (!pop.getPop_policy_memo()
                        .startsWith("OVERLAP=") && !pop.getPop_policy_memo().startsWith("EXCEPTION="))) {
                    continue;
                }

                boolean isexcp = false;
                String popmemo;
                // The prefix is stripped and isexcp records which of the two kinds it was; an
                // empty remainder is skipped.
                if (pop.getPop_policy_memo().startsWith("OVERLAP=")) {
                    popmemo = pop.getPop_policy_memo().substring("OVERLAP=".length());
                    isexcp = false;
                } else {
                    popmemo = pop.getPop_policy_memo().substring("EXCEPTION=".length());
                    isexcp = true;
                }

                if (StringUtils.isEmpty(popmemo)) {
                    continue;
                }

                try {
                    // Turns a memo body of key:value pairs separated by commas into JSON text by
                    // quoting around each colon and comma, so "A:2,B:3" becomes {"A":"2","B":"3"};
                    // getInteger later reads the quoted counts back as numbers. Any parse or
                    // conversion failure is swallowed and that pop is ignored.
                    popmemo = popmemo.replaceAll(":", "\":\"");
                    popmemo = "{\"" + popmemo.replaceAll(",", "\",\"") + "\"}";
                    JSONObject json = JSONObject.parseObject(popmemo);

                    // OVERLAP applies only when every mutex entry's coupon type (its second field)
                    // is a key of the memo; with a null or empty mutex list ok stays true, so the
                    // memo always applies.
                    if (!isexcp) {
                        boolean ok = true;
                        for (int k = 0; mutexarray != null && k < mutexarray.size(); k++) {
                            String[] mtx = mutexarray.get(k).split(",");
                            String type = mtx[1];

                            boolean exist = false;
                            for (String key : json.keySet()) {
                                if (type.equalsIgnoreCase(key)) {
                                    exist = true;
                                    break;
                                }
                            }

                            if (!exist) {
                                ok = false;
                                break;
                            }
                        }

                        // Keys are merged into the result keeping the larger count when several
                        // pops name the same type, e.g. counts 2 then 3 for one type leave 3.
                        if (ok) {
                            for (String key : json.keySet()) {
                                if (!retjson.containsKey(key)) {
                                    retjson.put(key, json.getInteger(key));
                                } else if (retjson.getInteger(key) < json.getInteger(key)) {
                                    retjson.put(key, json.getInteger(key));
                                }
                            }
                        }
                    } else {
                        // 在exception里的券将从互斥数组中剔除掉
                        // 满足条件的券种按指定的数量限制

                        for (int k = 0; mutexarray != null && k < mutexarray.size(); k++) {
                            // Entries whose coupon type or mutex type is a memo key are removed
                            // from the caller's list in place; k is stepped back after each
                            // removal so the element shifted into slot k is not skipped.
                            String[] mtx = mutexarray.get(k).split(",");
                            String type = mtx[1];
                            String mtxtype = mtx[2];
                            if (json.containsKey(mtxtype) || json.containsKey(type)) {
                                mutexarray.remove(k);
                                k--;
                            }
                        }

                        // EXCEPTION counts merge the same way as OVERLAP, keeping the larger value
                        // per key.
                        for (String key : json.keySet()) {
                            if (!retjson.containsKey(key)) {
                                retjson.put(key, json.getInteger(key));
                            } else if (retjson.getInteger(key) < json.getInteger(key)) {
                                retjson.put(key, json.getInteger(key));
                            }
                        }
                        // A "%" key with count 1 is added unless one exists; calcUseCoupon treats
                        // a "%" key as matching any mutex-entry type when deciding whether two
                        // coupons may stack.
                        if (!retjson.containsKey("%")) {
                            retjson.put("%", 1);
                        }
                    }
                } catch (Exception e) {
                }
            }
        }

        return retjson;
    }

    // 获取券互斥以,号拼成数组,为了拼到后面可以直接取用
    // 根据已有的用券支付和当前用券规则的互斥设定，返回互斥券列表，格式: 券组,券种,互斥券种

    protected List<String> getMutexArray(EvtResultCouponBean coprule, String copgrp, String coptyp) {
        // Returns null rather than an empty list when no entry is produced; calcUseCoupon and
        // checkMutexExclude both cope with null.
        List<String> mutexarray = null;

        List<OrderSellPayBean> sell_payments = order.getSell_payments();
        if (sell_payments != null) {
            for (OrderSellPayBean sellpay : sell_payments) {
                // Only payments with consumer id, coupon group and coupon type take part.
                if (StringUtils.isEmpty(sellpay.getConsumers_id()) || StringUtils.isEmpty(sellpay.getCoupon_group())
                        || StringUtils.isEmpty(sellpay.getCoptype())) {
                    continue;
                }

                // A payment contributes its own stored mutex list when it has one; otherwise, if
                // it has this rule's group and type and the rule has a mutex setting, the rule's
                // list is used for it. Each listed item becomes an entry "payment group,payment
                // type,listed item".
                if (!StringUtils.isEmpty(sellpay.getCoupon_mutex()) || (copgrp
                        .equalsIgnoreCase(sellpay.getCoupon_group()) && coptyp
                        .equalsIgnoreCase(sellpay.getCoptype()) && !StringUtils.isEmpty(coprule.getUse_mutex()))) {
                    JSONArray jsonarray = null;
                    if (!StringUtils.isEmpty(sellpay.getCoupon_mutex())) {
                        jsonarray = sellpay.getCoupon_mutex();
                    } else {
                        jsonarray = parseUseMutex(coprule.getUse_mutex());
                    }

                    if (mutexarray == null) {
                        mutexarray = new ArrayList<String>();
                    }
                    for (int i = 0; i < jsonarray.size(); i++) {
                        mutexarray.add(sellpay.getCoupon_group() + "," + sellpay.getCoptype() + "," + jsonarray
                                .getString(i));
                    }
                }

                // 处理规则上的
                if (!StringUtils.isEmpty(coprule.getUse_mutex())) {
                    // The rule's own mutex list is tested against each payment of the same coupon
                    // group: an item of "%", the payment's type, or "TAG_" plus one of the
                    // payment's comma-separated tags matches. A match adds "payment group,payment
                    // type,this rule's type", so the paid coupon's type excludes this rule's type.
                    JSONArray jsonarray = parseUseMutex(coprule.getUse_mutex());
                    if (mutexarray == null) {
                        mutexarray = new ArrayList<String>();
                    }

                    for (int i = 0; i < jsonarray.size(); i++) {
                        if (copgrp.equalsIgnoreCase(sellpay.getCoupon_group())) {
                            boolean match = "%".equalsIgnoreCase(jsonarray.getString(i));
                            if (!match) {
                                match = sellpay.getCoptype().equalsIgnoreCase(jsonarray.getString(i));
                            }
                            // The TAG_ prefix is tested without regard to case and the text after
                            // its four characters is looked up, so "tag_vip" searches for "vip" in
                            // the payment's tag list.
                            if (!match && jsonarray.getString(i).toUpperCase().startsWith("TAG_") && !StringUtils
                                    .isEmpty(sellpay.getCoupon_tag()) && Utils.stringArrayIncludeKey(
                                    sellpay.getCoupon_tag().split(","), jsonarray.getString(i).substring(4), true)) {
                                match = true;
                            }

                            if (match) {
                                mutexarray.add(sellpay.getCoupon_group() + "," + sellpay.getCoptype() + "," + coptyp);
                            }
                        }
                    }
                }
            }
        }

        return mutexarray;
    }

    // 按用券规则计算可用金额和张数，并设置用券表的可用标志
    protected boolean calcUseCoupon(EvtResultCouponBean coprule, EvtPolicyLadderBean ladrule, int ladbs,
            List<EvtResultCouponBean> coupons) {
        // 可用金额和数量
        double sysl = PrecisionUtils.doubleConvert(calcitems.getHjcxsl(), 4); // 商品数量
        // In forward mode syje sums the calculation items; in reverse mode it sums the order lines
        // outside the group, while lines inside the group feed orije instead.
        double syje = 0; //可用金额
        // calcScale is true when Cstr1 is empty or "N"; it makes getItemAllotPayEx gross up other
        // coupons' allocations by their scale.
        boolean calcScale = StringUtils.isEmpty(coprule.getCstr1()) || "N"
                .equalsIgnoreCase(coprule.getCstr1());

        double orije = 0; // 原始金额
        // forward is true when Cstr3 is empty or "N". Forward walks the calculation items;
        // otherwise every order detail line is visited and looked up in the group by its sell
        // index.
        boolean forward = StringUtils.isEmpty(coprule.getCstr3()) || "N"
                .equalsIgnoreCase(coprule.getCstr3());
        int count = forward ? calcitems.getItemsCount() : order.getSell_details().size();
        for (int i = 0; i < count; i++) {
            OrderSellDetailBean sg = null;
            if (!forward) {
                boolean ok = false;
                for (int j = 0; j < calcitems.getItemsCount(); j++) {
                    if (calcitems.getItemsSellIndex(j) == i) {
                        ok = true;
                        break;
                    }
                }

                // A line that belongs to the group adds its amount, less other coupons'
                // allocations, to orije and moves on; a line outside the group falls through and
                // is added to syje below.
                if (ok) {
                    // 计算原始
                    sg = order.getSell_details().get(i);
                    double calczje = 0; // 总额
                    double calccjj = 0; // 促销后
                    double calcpay = 0; // 跟用券分摊关联
                    calczje = sg.getList_amount(); // 总金额
                    calccjj = sg.getSale_amount(); // 促销后金额
                    calcpay = getItemAllotPayEx(sg, coprule, calcScale); // 收款金额

                    if (isPopZsz(rule)) {
                        // 以商品的销售额为准
                        orije += calccjj - calcpay;
                    } else {
                        orije += calczje - calcpay;
                    }

                    continue;
                } else {
                    sg = order.getSell_details().get(i);
                }
            } else {
                sg = calcitems.getItemsSellBean(i);
            }

            double calczje = 0; // 总额
            double calccjj = 0; // 促销后
            double calcpay = 0; // 跟用券分摊关联
            calczje = sg.getList_amount(); // 总金额
            calccjj = sg.getSale_amount(); // 促销后金额
            calcpay = getItemAllotPayEx(sg, coprule, calcScale); // 收款金额
            // isPopZsz picks the after-promotion sale amount as the base, otherwise the list
            // amount is used; either way other coupons' allocations on the item are subtracted.
            if (isPopZsz(rule)) {
                syje += calccjj - calcpay;
            } else {
                syje += calczje - calcpay;
            }

            // 券组05的付款：扣除其在商品上的分摊，补加付款金额
            if (order.getSell_payments() != null && sg.getPop_details() != null) {
                for (int k = 0; k < order.getSell_payments().size(); k++) {
                    OrderSellPayBean pay = order.getSell_payments().get(k);

                    boolean isft = false;
                    // 找出事件类型与付款券种相同的pop
                    for (OrderSellPopBean pop : sg.getPop_details()) {
                        if (pop.getPop_event_type() != null) {
                            // A pop's event type split on "_" must have exactly three parts; its
                            // third part is compared with the payment's coupon type.
                            String[] ss = pop.getPop_event_type().split("_");
                            if (ss.length == 3) {
                                String event_type = ss[2];
                                // For a non-GRANT pop tied to a group "05" payment with a positive
                                // scale, the pop discount grossed up by that scale is removed,
                                // e.g. a discount of 30 at scale 0.5 removes 60.
                                if (!"GRANT"
                                        .equalsIgnoreCase(pop.getPop_policy_group()) && event_type
                                        .equals(pay.getCoptype()) && pay.getCoupon_group()
                                        .equals("05") && pay.getScale() > 0) {
                                    syje -= pop.getDiscount_amount() / pay.getScale();
                                    isft = true;
                                }
                            }
                        }
                    }

                    // The payment's paymoney is added back once per payment, however many pops
                    // matched it.
                    if (isft) {
                        syje += pay.getPaymoney();
                    }
                }
            }
        }

        syje = PrecisionUtils.doubleConvert(syje);
        // Outside a BACK recalculation the usable amount is capped by what the order still owes
        // after its other payments.
        if (!"BACK".equalsIgnoreCase(calc_out.getBack_recalc()) && order.getSell_payments() != null) {
            double fact_pay = 0;
            for (OrderSellPayBean pay : order.getSell_payments()) {
                // Payments flagged "3", of paytype "05", or of this rule's own group and type are
                // left out; each remaining payment counts its money less overage.
                if ("3".equals(pay.getFlag())) {
                    continue;
                }

                if (pay.getPaytype().equals("05")) {
                    continue;
                }
                // 跳过当前规则的券
                if (coprule.getPay_type().equalsIgnoreCase(pay.getCoupon_group()) && coprule.getCop_type()
                        .equalsIgnoreCase(pay.getCoptype())) {
                    continue;
                }

                fact_pay = PrecisionUtils.doubleConvert(fact_pay + (pay.getMoney() - pay.getOverage()));
            }

            // 应收减去其它付款，做为可用金额的限制
            fact_pay = PrecisionUtils.doubleConvert(order.getOught_pay() - fact_pay);
            // Example: ought_pay 200 and other payments of 150 cap syje at 50; payments above the
            // amount owed clamp the cap to 0 rather than a negative value.
            if (fact_pay < 0) {
                fact_pay = 0;
            }

            syje = Math.min(syje, fact_pay);
        }

        if (forward) {
            // 正算时原始金额即为可用金额
            orije = syje;
        }

        // invalidmsg starts as the plain condition-not-met text; the amount and quantity modes
        // wrap it in a message giving the current value, the threshold (the larger of level and
        // condition amounts) and the shortfall.
        String invalidmsg = MessageSourceHelper.formatMessage("不够用券条件", new Object[]{});
        // 保证券的最低用券金额
        if (coprule.getUse_prclimit() > 0 && PrecisionUtils.doubleCompare(syje, coprule.getUse_prclimit(), 2) < 0) {
            calc_out.addPopLose("活动[{0}]的用券条件限定了最低用券金额:{1}", rule.getEvent().getEid(), coprule.getUse_prclimit());
            return false;
        }

        // Calc modes 1, 2 and 3 keep the ladder's tier count in forward mode and recompute it in
        // reverse mode; modes 5 and 6 count tiers by amount, 7 and 8 by quantity; any other mode
        // marks matching coupons invalid and fails.
        if ("1".equals(coprule.getCalc_mode()) || "2"
                .equals(coprule.getCalc_mode()) || "3"
                .equals(coprule.getCalc_mode())) {
            // 反算时按金额重新计算档数
            if (!forward) {
                // In reverse mode an amount under the level threshold forces zero tiers.
                if (syje >= coprule.getUse_levelje()) {
                    // A positive condition uses plain integer division of the amount, for example
                    // 250 / 100 gives 2 tiers. With no condition amount the ladder's tier count
                    // stands, as in forward mode.
                    if (PrecisionUtils.doubleCompare(coprule.getUse_condje(), 0, 2) > 0) {
                        ladbs = PrecisionUtils.integerDiv(syje, coprule.getUse_condje());
                    }
                } else {
                    ladbs = 0;
                }
            }
        } else if ("5".equals(coprule.getCalc_mode()) || "6"
                .equals(coprule.getCalc_mode())) {
            invalidmsg = MessageSourceHelper.formatMessage("[{0}]活动商品金额为{1}元,条件:{2}元,{3}再加{4}元凑单",
                    new Object[]{ladrule.getLname(), syje,
                    Math.max(coprule.getUse_levelje(), coprule.getUse_condje()), invalidmsg,
                    PrecisionUtils.doubleConvert(
                            Math.max(coprule.getUse_levelje(), coprule.getUse_condje()) - syje)});
            //金额模式
            if (syje >= coprule.getUse_levelje()) {
                // 保证可能有小数点
                if (PrecisionUtils.doubleCompare(coprule.getUse_condje(), 0, 2) <= 0) {
                    // With a condition amount of zero or less, 0.999 is added to the amount before
                    // the integer division; with a positive one, syje 250 and condition 100 give 2
                    // tiers once syje reaches the level amount.
                    ladbs = PrecisionUtils.integerDiv(syje + 0.999, coprule.getUse_condje());
                } else {
                    ladbs = PrecisionUtils.integerDiv(syje, coprule.getUse_condje());
                }
            } else {
                ladbs = 0;
            }
        } else if ("7".equals(coprule.getCalc_mode()) || "8"
                .equals(coprule.getCalc_mode())) {
            // 数量模式
            invalidmsg = MessageSourceHelper.formatMessage("[{0}]活动商品数量为{1}件,条件:{2}件,{3}再加{4}件凑单",
                    new Object[]{ladrule.getLname(), sysl,
                    PrecisionUtils
                            .doubleConvert(Math.max(coprule.getUse_levelje(), coprule.getUse_condje())), invalidmsg,
                    PrecisionUtils.doubleConvert(
                            Math.max(coprule.getUse_levelje(), coprule.getUse_condje()) - sysl)});

            // The same tier rule applied to the item quantity: 5 items with condition 2 give 2
            // tiers; a quantity below the level amount gives 0.
            if (sysl >= coprule.getUse_levelje()) {
                // 保证可能有小数点
                if (PrecisionUtils.doubleCompare(coprule.getUse_condje(), 0, 2) <= 0) {
                    ladbs = PrecisionUtils.integerDiv(sysl + 0.999, coprule.getUse_condje());
                } else {
                    ladbs = PrecisionUtils.integerDiv(sysl, coprule.getUse_condje());
                }
            } else {
                ladbs = 0;
            }
        } else {
            // In ONLYMAX mode coupon-use entries are left untouched and only the lost-promotion
            // reason is logged.
            if (!"ONLYMAX".equalsIgnoreCase(calc_out.getCoupon_uses_only_max())) // 只取最大
            {
                setCouponUseInvalid(coprule, calc_out.getCoupon_uses(), "用券条件无效");
            }
            calc_out.addPopLose("活动[{0}]的用券条件无效", rule.getEvent().getEid());

            return false;
        }

        // No tier reached fails the rule and, outside ONLYMAX, writes the shortfall message onto
        // the matching coupons.
        if (ladbs <= 0) {
            if (!"ONLYMAX".equalsIgnoreCase(calc_out.getCoupon_uses_only_max())) // 只取最大
            {
                setCouponUseInvalid(coprule, calc_out.getCoupon_uses(), invalidmsg);
            }
            calc_out.addPopLose("活动[{0}]的用券条件未达到", rule.getEvent().getEid());

            return false;
        }

        // 到此用券规则已经找到了,针对不同类型,算出限制用券的最高金额和最大使用张数
        double useje = -1; // 最大抵现金额
        int usezs = -1; // 最大使用张数
        double scale = 1; // 分摊比例
        // From here the limits are built on orije, which equals syje in forward mode and holds the
        // in-group amount in reverse mode.
        syje = orije;
        double syruleje = syje; // syje是可用金额总和,syruleje是按规则折算后的可用金额
        // 规则上设置了倍数时乘以倍数
        if (PrecisionUtils.doubleCompare(coprule.getNnum2(), 0, 2) > 0) {
            // Example: orije 100 with multiplier 2 and cash rate 0.5 gives syruleje 400, the
            // amount expressed in coupon face value.
            syruleje = PrecisionUtils.doubleConvert(syruleje * coprule.getNnum2());
        }
        // 计算折现率把可用金额折算成券面值
        if (PrecisionUtils.doubleCompare(coprule.getPot_cashrate(), 0, 6) > 0) {
            syruleje = PrecisionUtils.doubleConvert(syruleje / coprule.getPot_cashrate());
        }
        // Mode 1 limits the amount to coupon amount times tiers; the allocation scale is the
        // coupon amount over the ladder's condition amount, e.g. 20 over 100 gives 0.2.
        if ("1".equals(coprule.getCalc_mode())) {
            // 分摊比例为 每档券金额/阶梯条件金额
            useje = PrecisionUtils.doubleConvert(coprule.getCop_je() * ladbs);
            useje = Math.min(useje, syruleje); // 不超过可用金额
            // 计算每笔可用的分摊比例
            if (ladrule.getCondje() > 0) {
                scale = PrecisionUtils.doubleConvert(coprule.getCop_je() / ladrule.getCondje(), 10);
            } else {
                scale = 1; // 没有条件是100%分摊
            }
        } else if ("3".equals(coprule.getCalc_mode())) {
            // 券金额为0时按面值折算收券比例
            if (PrecisionUtils.doubleCompare(coprule.getCop_je(), 0, 4) == 0
                    && PrecisionUtils.doubleCompare(coprule.getCop_faceval(), 0, 4) > 0
                    && PrecisionUtils.doubleCompare(coprule.getCop_faceval(), 1, 4) <= 0) {
                // Mode 3 reads cop_je as a ratio; when it is zero and the face value lies in
                // (0,1], a face value of 1 gives 1 and 0.8 gives 0.2. The rule bean is changed in
                // place, so later reads of cop_je in this call, including the describe text, see
                // the new value.
                if (PrecisionUtils.doubleCompare(coprule.getCop_faceval(), 1, 4) == 0) {
                    coprule.setCop_je(1D);
                } else {
                    coprule.setCop_je(PrecisionUtils.doubleConvert(1 - coprule.getCop_faceval(), 4));
                }
            }
            // 比例超出0到1时按1计算
            if (coprule.getCop_je() < 0 || coprule.getCop_je() > 1) {
                coprule.setCop_je(1D);
            }

            // 保证可用金额是小于逐单限制后的金额
            syruleje = Math.min(syje, syruleje);
            // Example: syje 300, syruleje 200 and cop_je 0.2 give useje 40, before rounding to the
            // policy's price precision and the optional cop_maxje cap.
            useje = PrecisionUtils.doubleConvert(syruleje * coprule.getCop_je());

            useje = OrderSellDetailBean.calcPrecisionDiscount(useje, rule.getPolicy().getPrcprecision(),
                    "0");

            if (coprule.getCop_maxje() > 0 && PrecisionUtils.doubleCompare(useje, coprule.getCop_maxje(), 2) > 0) {
                useje = coprule.getCop_maxje();
            }

            // With calcScale on, the scale is useje over syruleje, e.g. 40 over 200 gives 0.2.
            if (calcScale) {
                scale = PrecisionUtils.doubleConvert(useje / syruleje, 10); // 计算分摊所占比例
            } else {
                scale = 1;
            }
            // 面值在0到1之间时换算折现率
            if (PrecisionUtils.doubleCompare(coprule.getCop_faceval(), 0, 4) > 0
                    && PrecisionUtils.doubleCompare(coprule.getCop_faceval(), 1, 4) <= 0) {
                //获取券上的面值常规比例
                double hl = PrecisionUtils.doubleConvert((1 - coprule.getCop_je()), 4);
                // hl is 1 minus cop_je unless the rule's face value differs, in which case the
                // face value is used; the rule's cash rate is overwritten with useje over hl and
                // useje is divided by that new rate, so later uses of the cash rate in this call
                // read this value.
                if (PrecisionUtils.doubleCompare(coprule.getCop_faceval(), hl, 4) != 0) {
                    // 不一致时使用规则面值
                    hl = coprule.getCop_faceval();
                }
                coprule.setPot_cashrate(PrecisionUtils.doubleConvert(useje / hl, 6));
                //转换券面值
                useje = PrecisionUtils.doubleConvert(useje / coprule.getPot_cashrate());
            }
        } else if ("2".equals(coprule.getCalc_mode()) || "6"
                .equals(coprule.getCalc_mode()) || "8".equals(coprule.getCalc_mode())) {
            // 按张数计算
            usezs = coprule.getCop_zs() * ladbs;
            // Modes 2, 6 and 8 count coupons: cop_zs per tier times the tier count.
            if (coprule.getCop_faceval() > 0) {
                // 计算出满足条件的总额度并与可用金额比较
                useje = PrecisionUtils.doubleConvert(coprule.getCop_faceval() * usezs);
                // When the face-value total passes syruleje the count is cut. Example: syruleje
                // 250, face 100 and three coupons worth 300: the count becomes 250/100 + 0.9999
                // rounded to zero decimals, 3, or 2 by integer division in a BACK recalculation,
                // and useje becomes face times count.
                if (PrecisionUtils.doubleCompare(useje, syruleje, 2) > 0) {
                    // 款额超过最大额度,重设最大款项
                    // 最大券数向上取整,反算时向下取整
                    int zs = (int) PrecisionUtils
                            .doubleConvert(syruleje / coprule.getCop_faceval() + 0.9999, 0, 0);
                    if ("BACK".equalsIgnoreCase(calc_out.getBack_recalc())) {
                        zs = PrecisionUtils.integerDiv(syruleje, coprule.getCop_faceval());
                    }
                    usezs = Math.min(usezs, zs);
                    useje = PrecisionUtils.doubleConvert(coprule.getCop_faceval() * usezs);
                }

                // 每档面值总额/条件金额作为分摊比例
                if ("2".equals(coprule.getCalc_mode()) ||
                        coprule.getUse_condje() <= 0) {
                    // Mode 2, or no condition amount, allocates fully; otherwise the scale is one
                    // tier's face total over the condition amount, e.g. 2 coupons of 50 over 400
                    // give 0.25.
                    scale = 1;
                } else {
                    scale = PrecisionUtils.doubleConvert(coprule.getCop_faceval() * coprule.getCop_zs() / coprule
                            .getUse_condje(), 10);
                }
            } else {
                scale = 1; // 没有面值是100%分摊
            }
            // A count of zero or less fails the rule without touching the use list.
            if (usezs <= 0) {
                calc_out.addPopLose("活动[{0}]的用券张数为0", rule.getEvent().getEid());
                return false;
            }
        } else if ("5".equals(coprule.getCalc_mode()) || "7"
                .equals(coprule.getCalc_mode())) {
            // 按金额计算
            useje = PrecisionUtils.doubleConvert(coprule.getCop_je() * ladbs);
            // Modes 5 and 7 cap cop_je times tiers by syruleje and scale by cop_je over the
            // condition amount, e.g. 30 over 200 gives 0.15.
            useje = Math.min(useje, syruleje); // 不超过可用金额
            // 计算每笔可用的分摊比例
            if (coprule.getUse_condje() > 0) {
                scale = PrecisionUtils.doubleConvert(coprule.getCop_je() / coprule.getUse_condje(), 10);
            } else {
                scale = 1; // 没有条件是100%分摊
            }
        }

        // Scales outside 0..1 fall back to full allocation; reverse mode then always allocates
        // fully.
        if (scale < 0 || scale > 1) {
            scale = 1;
        }

        if (!forward) {
            // 反算不按比例分摊
            scale = 1;
        }

        // Group and type are trimmed here; the later match against coupon-use entries uses exact,
        // case-sensitive equality with these values.
        String copgrp = coprule.getPay_type().trim();
        String coptyp = coprule.getCop_type().trim();
        int maxusezs = coprule.getCop_maxzs(); // 规则上的单笔最大张数
        // 到此,还要查找Order里已有的用券支付时设置的互斥种类
        List<String> mutexarray = getMutexArray(coprule, copgrp, coptyp);
        List<String> mutexexcep = null; // 商品pop上设定的叠加券种

        // 检查商品pop上设定的OVERLAP/EXCEPTION叠加规则
        JSONObject mutexjson = checkMutexExclude(mutexarray);
        if (mutexjson != null && mutexjson.size() > 0) {
            // A count set by a pop for this rule's type replaces the rule's own maximum count;
            // every key, including "%", is kept as a stackable type.
            if (mutexjson.containsKey(coptyp)) {
                maxusezs = mutexjson.getInteger(coptyp);
            }

            mutexexcep = new ArrayList<String>();
            for (String key : mutexjson.keySet()) {
                mutexexcep.add(key);
            }
        }

        // 限制最大张数
        if (maxusezs > 0 && usezs > maxusezs) {
            usezs = maxusezs;
        }

        if (coprule.getCop_maxje() > 0 && PrecisionUtils.doubleCompare(useje, coprule.getCop_maxje(), 2) > 0) {
            useje = coprule.getCop_maxje();
        }

        String rulekey;
        double maxhj = 0;
        // Each item's per-coupon cap goes into its Use_maxje map under "group-type"; the map is
        // created when absent and an earlier value for the same key is overwritten.
        for (int i = 0; i < calcitems.getItemsCount(); i++) {
            OrderSellDetailBean sg = calcitems.getItemsSellBean(i);
            if (sg.getUse_maxje() == null) {
                sg.setUse_maxje(new HashMap<String, String>());
            }

            String key = copgrp + "-" + coptyp;
            // 数量模式按商品数量计算分摊比例
            if ("7".equals(coprule.getCalc_mode()) || "8"
                    .equals(coprule.getCalc_mode())) {
                // In quantity modes each item's scale is its quantity over condition times tiers,
                // e.g. 2 items, condition 1 and 4 tiers give 0.5; the activity quantity is used
                // when positive, else the item quantity cut to an int.
                int calcsl = calcitems.getItemsCalcQty(i); // 活动使用的数量
                if (calcsl <= 0) {
                    calcsl = (int) sg.getQty(); // 未设置时取商品数量
                }

                scale = PrecisionUtils.doubleConvert(calcsl / (coprule.getUse_condje() * ladbs), 10);
                if (scale < 0 || scale > 1) {
                    scale = 1;
                }
            }

            double calczje = 0; // 总额
            double calccjj = 0; // 促销后
            double calcpay = 0; // 跟用券分摊关联
            calczje = sg.getList_amount(); // 总金额
            calccjj = sg.getSale_amount(); // 促销后金额 (应付)
            calcpay = getItemAllotPayEx(sg, coprule, calcScale); // 分摊到现在的收款金额

            // 计算出可分摊的金额
            double calcje = 0;
            if (isPopZsz(rule)) {
                // 以应付为准
                calcje = calccjj - calcpay;
            } else {
                calcje = calczje - calcpay;
            }

            // maxje is the item's base times scale, capped by its sale amount less all other
            // coupons' raw allocations, which are not grossed up here.
            double maxje = PrecisionUtils.doubleConvert(calcje * scale);
            double syzfe = PrecisionUtils.doubleConvert(sg.getSale_amount() - getItemAllotPayEx(sg, coprule, false));
            // 可用金额不能超过商品应收减去已分摊的收款
            maxje = Math.min(maxje, syzfe);
            // With a positive cash rate the item cap is divided by the scale and by the rate, and
            // syje is divided by the rate on each pass.
            if (PrecisionUtils.doubleCompare(coprule.getPot_cashrate(), 0, 6) > 0) {
                maxje = PrecisionUtils.doubleConvert(maxje / scale / coprule.getPot_cashrate(), 6);
                syje = PrecisionUtils.doubleConvert(syje / coprule.getPot_cashrate());
            }

            // 最后一个商品补足差额
            if (i == calcitems.getItemsCount() - 1 && PrecisionUtils
                    .sub(PrecisionUtils.doubleConvert(maxhj + maxje), useje) < 0) {
                // This only raises the last item's cap: with 70 allocated before it, a last cap of
                // 20 and useje 100, the sum 90 falls short so the cap becomes 30. A sum at or
                // above useje is left as is.
                maxje = PrecisionUtils.sub(useje, maxhj);
            }

            // 累计分摊金额
            maxhj = PrecisionUtils.doubleConvert(maxhj + maxje);
            rulekey = coprule.getEvt_id() + "-" + coprule.getPolicy_id();

            // Value layout is "maxje,rulekey,useje,scale,policy symbol", with rulekey "event
            // id-policy id"; the fields are joined by commas.
            String value = maxje + "," + rulekey + "," + useje + "," + scale + "," + rule.getPolicy().getPsymbol();
            sg.getUse_maxje().put(key, value);
        }

        // ONLYMAX ends here with success once the item caps are written, leaving the coupon-use
        // list alone.
        if ("ONLYMAX".equalsIgnoreCase(calc_out.getCoupon_uses_only_max())) {
            return true;
        }

        List<CalcOutputCouponUsesBean> use_list = calc_out.getCoupon_uses();
        if (use_list == null) {
            return true;
        }

        boolean outpay = false;
        // Only the first entry of the rule's coupon group decides whether freight is added; with
        // outpay set and a positive amount, the order's actual freight joins useje.
        for (CalcOutputCouponUsesBean copuse : use_list) {
            // 不是这种券组跳过
            if (!(copuse.getCoupon_group().equalsIgnoreCase(coprule.getPay_type()))) {
                continue;
            }

            // 券允许支付运费时可用金额包含运费
            if ("Y".equalsIgnoreCase(copuse.getCoupon_allow_outpay())) {
                outpay = true;
            }

            break;
        }
        // 加上运费
        if (outpay && useje > 0) {
            useje = PrecisionUtils.doubleConvert(useje + order.getFreight_fact());
        }
        //可能产生的积分使用
        double maxexch = useje;
        //可能产生的现金抵现
        double maxcash = -1;
        //积分模式转换
        if (useje > 0) {
            // maxcash is useje times the cash rate (1 when the rate is not positive), e.g. 100 at
            // 0.01 gives 1; for result type "6" it is instead useje over cop_je times pot_cashje.
            double hl = coprule.getPot_cashrate();
            if (PrecisionUtils.doubleCompare(hl, 0, 6) <= 0) {
                hl = 1;
            }
            maxcash = PrecisionUtils.doubleConvert(useje * hl);
            // 积分模式处理用券金额，以原始值为准
            if ("6".equals(coprule.getResulttype())) {
                maxcash = PrecisionUtils.doubleConvert(useje / coprule.getCop_je() * coprule.getPot_cashje());
            }
        }

        // 保留初始值，每张券计算前恢复
        double orimaxexch = maxexch;
        double orimaxcash = maxcash;
        double oriuseje = useje;
        int oriusezs = usezs;

        // 前期已经得到用券表,逐个进行判断设置可用标志
        boolean haveuse = false;

        for (CalcOutputCouponUsesBean copuse : use_list) {
            // 跳过已不可用的券
            if ("1".equals(copuse.getMode())) {
                continue;
            }

            // 检查上面拼下来的互斥种类,如果有交叉互斥则不可用
            if (mutexarray != null) {
                String mutexdesc = null;
                for (int i = 0; i < mutexarray.size(); i++) {
                    String[] mtx = mutexarray.get(i).split(",");
                    String group = mtx[0];
                    String type = mtx[1];
                    String mtxtype = mtx[2];

                    // An entry is checked only against mutex entries of its own group whose paid
                    // type differs from its own; it matches when the mutex type is "%", equals its
                    // type, or is TAG_ plus one of its tags.
                    if (copuse.getCoupon_group().equalsIgnoreCase(group) && !copuse.getCoupon_type()
                            .equalsIgnoreCase(type)) {
                        boolean match = "%".equalsIgnoreCase(mtxtype);
                        if (!match) {
                            match = copuse.getCoupon_type().equalsIgnoreCase(mtxtype);
                        }
                        if (!match && mtxtype.toUpperCase().startsWith("TAG_") && !StringUtils
                                .isEmpty(copuse.getCoupon_tag()) && Utils.stringArrayIncludeKey(
                                copuse.getCoupon_tag().split(","), mtxtype.substring(4), true)) {
                            match = true;
                        }

                        // Stacking is allowed, and the match cleared, when the pop keys include
                        // the mutex entry's paid type or "%" and also include the candidate
                        // coupon's type.
                        if (match && mutexexcep != null) {
                            // 引用pop上设定的叠加券种
                            boolean e1 = false;
                            for (String key : mutexexcep) {
                                if (type.equalsIgnoreCase(key) || "%".equals(key)) {
                                    e1 = true;
                                    break;
                                }
                            }

                            boolean e2 = false;
                            for (String key : mutexexcep) {
                                if (copuse.getCoupon_type().equalsIgnoreCase(key)) {
                                    e2 = true;
                                    break;
                                }
                            }

                            if (e1 && e2) {
                                // 这种情况可以叠加,不算互斥
                                match = false;
                            }
                        }

                        if (match) {
                            mutexdesc = MessageSourceHelper
                                    .formatMessage("和券种[{0}-{1}]互斥", new Object[]{group, type});
                            break;
                        }
                    }
                }

                // A mutex hit disables the entry, naming the conflicting group and type in its
                // description.
                if (mutexdesc != null) {
                    copuse.setDescribe(mutexdesc);
                    copuse.setAvailable(0);
                    copuse.setMode("1");
                    continue;
                }
            }

            // 匹配当前规则的券组和券种
            if (copuse.getCoupon_group().equals(copgrp) && copuse.getCoupon_type().equals(coptyp)) {
                //面值不一致时，视为不允许使用
                if (PrecisionUtils.doubleCompare(coprule.getCop_faceval(), 0, 2) > 0
                        && PrecisionUtils.doubleCompare(copuse.getFace_value(), coprule.getCop_faceval(), 2) != 0) {
                    // A face-value mismatch only sets the description; mode and available amount
                    // stay as they were.
                    copuse.setDescribe("规则面值不匹配");
                    continue;
                }

                //校验使用范围
                if ("2".equals(copuse.getMode()) && "1".equals(copuse.getUse_scope())) {
                    // For mode "2" entries with use scope "1", a positive bound event id or
                    // schedule must equal the rule's.
                    if (copuse.getCoupon_event_id() > 0 && copuse.getCoupon_event_id() != coprule.getEvt_id()) {
                        copuse.setDescribe("使用活动不匹配");
                        continue;
                    }

                    if (copuse.getCoupon_event_scd() > 0 && copuse.getCoupon_event_scd() != coprule.getEvt_scd()) {
                        copuse.setDescribe("使用档期不匹配");
                        continue;
                    }
                }

                //获取券面值来进行转换
                if (copuse.getFace_value() > 0 && oriuseje > 0 && oriusezs < 0) {
                    // When the rule set no count limit but an amount, the count is derived by
                    // rounding up amount over face value: 250 over 100 gives 2, then 3 because 200
                    // is short of 250. oriusezs keeps this value for later entries in the loop, so
                    // they skip the derivation.
                    oriusezs = PrecisionUtils.integerDiv(oriuseje, copuse.getFace_value());
                    if (PrecisionUtils.doubleCompare(copuse.getFace_value() * oriusezs, oriuseje, 2) < 0) {
                        oriusezs++;
                    }
                }

                // 张数和金额都无效则跳过
                if (oriusezs <= 0 && oriuseje <= 0) {
                    continue;
                }
                // 在用券表中记录规则信息
                setCouponUseRule(copuse, coprule);

                // 查找禁用此券的商品活动
                OrderSellPopBean pop = null;
                // Every calculation item's pops in mode "0" with an exclusion list are scanned; an
                // item "group|type" (type "%" for any) matches the entry directly, while a bare
                // item matches when the rule's Cstr2 is "%" or lists it.
                for (int j = 0; j < calcitems.getItemsCount(); j++) {
                    OrderSellDetailBean sg = calcitems.getItemsSellBean(j);
                    List<OrderSellPopBean> pops = sg.getPop_details();
                    if (pops == null) {
                        continue;
                    }

                    for (OrderSellPopBean p : pops) {
                        if (!"0".equalsIgnoreCase(p.getPop_mode()) || StringUtils
                                .isEmpty(p.getPop_coupon_exclude())) {
                            continue;
                        }

                        String[] s = p.getPop_coupon_exclude().split(",");
                        for (int i = 0; i < s.length; i++) {
                            if (s[i].indexOf("|") > 0) {
                                // 格式: 券组|券种
                                String[] ss = s[i].split("\\|");
                                if (copuse.getCoupon_group().equalsIgnoreCase(ss[0]) && (
                                        copuse.getCoupon_type().equalsIgnoreCase(ss[1]) || "%"
                                                .equals(ss[1]))) {
                                    pop = p;
                                    break;
                                }
                            } else if (!StringUtils.isEmpty(coprule.getCstr2()) && ("%"
                                    .equals(coprule.getCstr2()) || Utils.stringArrayIncludeKey(coprule.getCstr2().split(","), s[i], true))) {
                                pop = p;
                                break;
                            }
                        }

                        if (pop != null) {
                            break;
                        }
                    }

                    if (pop != null) {
                        break;
                    }
                }

                // A blocking pop disables the entry, naming the pop's event id and description.
                if (pop != null) {
                    // 被活动禁用的券标记为不可用
                    copuse.setDescribe(MessageSourceHelper
                            .formatMessage("被活动[{0}]{1}禁用", new Object[]{pop.getPop_event_id(),
                                    pop.getPop_describe()}));
                    copuse.setAvailable(0);
                    copuse.setMode("1");
                    continue;
                }

                // 检查账户余额是否达到门槛
                if (!"7".equalsIgnoreCase(copuse.getStatus()) && coprule.getNnum1() != 0
                        && PrecisionUtils.doubleCompare(copuse.getBalance(), coprule.getNnum1(), 2) < 0) {
                    // Except for status "7", a nonzero Nnum1 is a minimum balance; a lower balance
                    // disables the entry.
                    copuse.setDescribe(MessageSourceHelper
                            .formatMessage("账户余额[{0}]没有达到活动[{1}]的积分门槛:{2}",
                                    new Object[]{copuse.getBalance(), rule.getEvent().getEid(), coprule.getNnum1()}));
                    copuse.setAvailable(0);
                    copuse.setMode("1");
                    continue;
                }

                // The key adds seqno to event and policy id, so two rules of one policy count as
                // different rules.
                String coprulekey = coprule.getEvt_id() + "-" + coprule.getPolicy_id() + "-" + coprule.getSeqno();
                // 回归原始，防止多次循环累加，错误
                useje = oriuseje;
                usezs = oriusezs;
                maxexch = orimaxexch;
                maxcash = orimaxcash;

                // A different earlier rule's limits are added: its limitje and limit join the
                // current amount and count (a non-positive current value is replaced by the
                // earlier one, or by -1 when that is also not positive) and are saved as lastuseje
                // and lastusezs. Example: an earlier limit of 30 and a current 50 give 80.
                if (!StringUtils.isEmpty(copuse.getLastpolicyid()) && !(coprulekey
                        .equalsIgnoreCase(copuse.getLastpolicyid()))) {
                    // 累加上次规则的额度
                    double lastje = copuse.getLimitje();
                    int lastzs = copuse.getLimit();

                    // 累积可产生的抵现额度
                    if (useje > 0) {
                        useje = PrecisionUtils.doubleConvert(useje + lastje);
                    } else {
                        useje = lastje > 0 ? lastje : -1;
                    }
                    // 最大张数累积
                    if (usezs > 0) {
                        usezs += lastzs;
                    } else {
                        usezs = lastzs > 0 ? lastzs : -1;
                    }

                    // 记录上次规则的额度,重算时使用
                    copuse.setLastuseje(lastje + "");
                    copuse.setLastusezs(lastzs + "");

                    // For result type "6" the earlier rule's point limits are combined the same
                    // way and saved in the *_last fields.
                    if ("6".equals(coprule.getResulttype())) {
                        //单笔券获取允许产生的积分上限
                        double lastexch = 0;
                        double lastcash = 0;

                        if (!StringUtils.isEmpty(copuse.getPoint_maxexch())) {
                            lastexch = Double.parseDouble(copuse.getPoint_maxexch());
                        }

                        if (!StringUtils.isEmpty(copuse.getPoint_maxcash())) {
                            lastcash = Double.parseDouble(copuse.getPoint_maxcash());
                        }

                        if (maxexch > 0) {
                            maxexch = PrecisionUtils.doubleConvert(maxexch + lastexch);
                        } else {
                            maxexch = lastexch > 0 ? lastexch : -1;
                        }

                        if (maxcash > 0) {
                            maxcash = PrecisionUtils.doubleConvert(maxcash + lastcash);
                        } else {
                            maxcash = lastcash > 0 ? lastcash : -1;
                        }
                        //记录之前累积的值
                        copuse.setPoint_maxexch_last(lastexch + "");
                        copuse.setPoint_maxcash_last(lastcash + "");
                    }
                } else {
                    // The same rule running again, or an entry with no earlier rule, adds only the
                    // saved lastuseje and lastusezs, not its own previous limitje, so a rerun
                    // gives 80 again instead of growing; with nothing saved both add 0.
                    double lastje = 0;
                    int lastzs = 0;

                    if (!StringUtils.isEmpty(copuse.getLastuseje())) {
                        lastje = Double.parseDouble(copuse.getLastuseje());
                    }

                    if (!StringUtils.isEmpty(copuse.getLastusezs())) {
                        lastzs = Integer.parseInt(copuse.getLastusezs());
                    }

                    // 累积可产生的抵现额度
                    useje = PrecisionUtils.doubleConvert(useje + lastje);
                    // 最大张数累积
                    usezs += lastzs;

                    // Point limits on a rerun likewise add only the saved *_last values.
                    if ("6".equals(coprule.getResulttype())) {
                        //单笔券获取允许产生的积分上限
                        double lastexch = 0;
                        double lastcash = 0;

                        if (!StringUtils.isEmpty(copuse.getPoint_maxexch_last())) {
                            lastexch = Double.parseDouble(copuse.getPoint_maxexch_last());
                        }

                        if (!StringUtils.isEmpty(copuse.getPoint_maxcash_last())) {
                            lastcash = Double.parseDouble(copuse.getPoint_maxcash_last());
                        }

                        maxexch = PrecisionUtils.doubleConvert(maxexch + lastexch);
                        maxcash = PrecisionUtils.doubleConvert(maxcash + lastcash);
                    }
                }

                // Recording this key makes the next rule see this one as the earlier rule.
                copuse.setLastpolicyid(coprulekey);

                // 检测用描述
                String desc = StringUtils.isEmpty(ladrule.getLname()) ? rule.getPolicy().getPname()
                        : ladrule.getLname();
                if (StringUtils.isEmpty(desc) || "收券规则".equals(desc)) {
                    String describe = StringUtils.isEmpty(desc) ? "" : ":";
                    // Mode 3 shows the discount as (1 - cop_je) times 10, e.g. cop_je 0.2 shows 8.
                    if ("3".equals(coprule.getCalc_mode())) {
                        // 按折扣显示
                        describe += MessageSourceHelper
                                .formatMessage("满{0}元按{1}折收", new Object[]{Math.max(coprule.getUse_levelje(),
                                        coprule.getUse_condje()), PrecisionUtils
                                        .doubleConvert((1 - coprule.getCop_je()) * 10)});
                    } else if ("5".equals(coprule.getCalc_mode())) {
                        describe += MessageSourceHelper
                                .formatMessage("满{0}元收{1}元", new Object[]{Math.max(coprule.getUse_levelje(), coprule
                                        .getUse_condje()), coprule.getCop_je()});
                    } else if ("6".equals(coprule.getCalc_mode())) {
                        describe += MessageSourceHelper
                                .formatMessage("满{0}元收{1}张", new Object[]{Math.max(coprule.getUse_levelje(), coprule
                                        .getUse_condje()), coprule.getCop_zs()});
                    } else if ("7".equals(coprule.getCalc_mode())) {
                        describe += MessageSourceHelper
                                .formatMessage("满{0}件收{1}元", new Object[]{Math.max(coprule.getUse_levelje(), coprule
                                        .getUse_condje()), coprule.getCop_je()});
                    } else if ("8".equals(coprule.getCalc_mode())) {
                        describe += MessageSourceHelper
                                .formatMessage("满{0}件收{1}张", new Object[]{Math.max(coprule.getUse_levelje(), coprule
                                        .getUse_condje()), coprule.getCop_zs()});
                    } else {
                        describe = MessageSourceHelper
                                .formatMessage("用券条件为{0}元", new Object[]{Math.max(coprule.getUse_levelje(),
                                        coprule.getUse_condje())});
                    }

                    // 有上限的情况
                    if (PrecisionUtils.doubleCompare(coprule.getCop_maxzs(), 0, 2) > 0) {
                        describe += MessageSourceHelper
                                .formatMessage(",单笔限收{0}张", new Object[]{coprule.getCop_maxzs()});
                    }
                    desc += describe;
                }
                copuse.setDescribe(desc);
                copuse.setMode("0"); // 可以使用

                // 还需要在优惠券查询规则上加上可用的tag信息
                if (!StringUtils.isEmpty(coprule.getCstr2())) {
                    // The rule's Cstr2 replaces the entry's tag list.
                    copuse.setCoupon_tag(coprule.getCstr2());
                }

                // 状态为7的券
                if ("7".equalsIgnoreCase(copuse.getStatus()))
                {
                    // For status "7" any positive amount limit makes the whole limit available and
                    // stores it as limitje.
                    if (useje > 0) {
                        copuse.setAvailable(useje); // 只要可用额度大于0就允许使用
                        copuse.setLimitje(useje); // 此券所能抵现的最大额度
                    }

                    // A positive count limit then overrides available with the balance, capped by
                    // face value when the entry has both a face value and an account, and stores
                    // the count; when both limits are positive the count branch's value for
                    // available wins.
                    if (usezs > 0) {
                        if (PrecisionUtils.doubleCompare(copuse.getFace_value(), 0, 2) > 0
                                && !StringUtils.isEmpty(copuse.getAccount())) {
                            //有面值时以面值控制最大限度
                            copuse.setAvailable(Math.min(copuse.getFace_value(), copuse.getBalance()));
                        } else {
                            copuse.setAvailable(copuse.getBalance());
                        }

                        copuse.setLimit(usezs);
                    }
                } else {
                    // Other statuses with an amount limit get the balance when they have a face
                    // value and an account, else the smaller of limit and balance.
                    if (useje > 0) {
                        if (PrecisionUtils.doubleCompare(copuse.getFace_value(), 0, 2) > 0
                                && !StringUtils.isEmpty(copuse.getAccount())) {
                            //有面值且有账户时按余额
                            copuse.setAvailable(copuse.getBalance());
                        } else {
                            // 否则取用券额度和余额较小者
                            copuse.setAvailable(Math.min(useje, copuse.getBalance()));
                        }

                        copuse.setLimitje(useje); // 此券所能抵现的最大额度
                    }

                    if (usezs > 0) {
                        if (PrecisionUtils.doubleCompare(copuse.getFace_value(), 0, 2) > 0
                                && !StringUtils.isEmpty(copuse.getAccount())) {
                            // 有面值时以面值控制最大限度
                            copuse.setAvailable(Math.min(copuse.getFace_value(), copuse.getBalance()));
                        } else {
                            copuse.setAvailable(copuse.getBalance());
                        }

                        copuse.setLimit(usezs);
                    }
                }

                // 积分模式需要设置积分兑换信息
                if ("6".equals(coprule.getResulttype())) {
                    // For result type "6" the point limits are stored as strings, and
                    // point_exchange is raised to cop_je, cut to an int, when that is larger.
                    copuse.setPoint_maxexch(String.valueOf(maxexch));
                    copuse.setPoint_maxcash(String.valueOf(maxcash));

                    if (PrecisionUtils.doubleCompare(coprule.getCop_je(), copuse.getPoint_exchange(), 2) > 0) {
                        copuse.setPoint_exchange((int) coprule.getCop_je());
                    }

                    // The rate is maxcash over maxexch, or 1 when maxexch is not positive.
                    if (maxexch > 0) {
                        copuse.setRate(PrecisionUtils.doubleConvert(maxcash / maxexch, 8));
                    } else {
                        copuse.setRate(1);
                    }

                    copuse.setPoint_exchange_money(PrecisionUtils
                            .doubleConvert(copuse.getPoint_exchange() * copuse.getRate()));

                    // 可用额度按兑换单位向下取整
                    if (copuse.getPoint_exchange() > 0) {
                        // Example: an available amount of 157 with an exchange unit of 50 floors
                        // to 150.
                        double ava = PrecisionUtils
                                .doubleConvert(divfloor(copuse.getAvailable(), copuse.getPoint_exchange())
                                        * copuse.getPoint_exchange(), 2);

                        copuse.setAvailable(ava);
                    }
                }

                // haveuse turns true for each entry that reaches the end of the match branch,
                // including ones left with a zero available amount.
                haveuse = true;
            }
        }

        return haveuse;
    }

    // 在用券表中记录规则信息
    protected void setCouponUseRule(CalcOutputCouponUsesBean copuse, EvtResultCouponBean coprule) {
        // The rate is copied only when positive, so the entry keeps its old rate otherwise; the
        // mutex list is copied only when the rule has one and it parses to a non-null array.
        if (PrecisionUtils.doubleCompare(coprule.getPot_cashrate(), 0, 6) > 0) {
            copuse.setRate(coprule.getPot_cashrate());
        }

        copuse.setCoupon_event_id(coprule.getEvt_id());
        copuse.setCoupon_event_scd(coprule.getEvt_scd());
        copuse.setCoupon_policy_id(coprule.getPolicy_id());

        if (!StringUtils.isEmpty(coprule.getUse_mutex())) {
            JSONArray ary = parseUseMutex(coprule.getUse_mutex());
            if (ary != null) {
                copuse.setCoupon_mutex(ary);
            }
        }
    }

    // 找到要使用的用券策略,回填不可用原因
    protected void setCouponUseInvalid(EvtResultCouponBean coprule, List<CalcOutputCouponUsesBean> use_list,
            String errmsg) {
        if (use_list == null) {
            return;
        }

        String copgrp = coprule.getPay_type().trim();
        String coptyp = coprule.getCop_type().trim();
        for (CalcOutputCouponUsesBean copuse : use_list) {
            if ("1".equals(copuse.getMode())) {
                continue;
            }

            //如果使用了固定面值,且面值不匹配,直接跳过
            if (PrecisionUtils.doubleCompare(coprule.getCop_faceval(), 0, 2) > 0
                    || !copuse.getCoupon_group().equals(copgrp)
                    || !copuse.getCoupon_type().equals(coptyp)) {
                //按预设面值比较
                if (PrecisionUtils.doubleCompare(coprule.getCop_faceval(), 0, 2) <= 0
                        || !copuse.getCoupon_group().equals(copgrp)
                        || !copuse.getCoupon_type().equals(coptyp)
                        || PrecisionUtils.doubleCompare(copuse.getFace_value(), coprule.getCop_faceval(), 2) != 0) {
                    // Net effect of both tests: an entry gets the message only when group and type
                    // match exactly and, if the rule sets a face value, the entry's face value
                    // equals it to two decimals.
                    continue;
                }
            }

            // The rule's event, schedule and policy ids are recorded with the message; mode and
            // available amount are not changed.
            copuse.setCoupon_event_id(coprule.getEvt_id());
            copuse.setCoupon_event_scd(coprule.getEvt_scd());
            copuse.setCoupon_policy_id(coprule.getPolicy_id());
            // 回填不可用原因
            copuse.setDescribe(errmsg);
        }
    }

    private JSONArray parseUseMutex(String mutex) {
        // The whole setting is lower-cased first, so the object form must use the key "cop_type"
        // and every returned type is lower case; mutex comparisons elsewhere ignore case.
        mutex = mutex.toLowerCase();
        // Three forms are accepted: a JSON object holding a cop_type array, a JSON array, or a
        // plain comma list, so "a,b" gives ["a","b"].
        if (mutex.startsWith("{") && mutex.endsWith("}")) {
            JSONObject jsonobj = JSON.parseObject(mutex);
            return jsonobj.getJSONArray("cop_type");
        } else if (mutex.startsWith("[") && mutex.endsWith("]")) {
            return JSON.parseArray(mutex);
        } else {
            JSONArray jsonarray = new JSONArray();
            String[] ss = mutex.split(",");
            for (int i = 0; i < ss.length; i++) {
                jsonarray.add(ss[i]);
            }

            return jsonarray;
        }
    }

    private static double divfloor(double v1, double v2) {
        // Going through Double.toString makes the BigDecimal hold the printed decimal rather than
        // the binary expansion; rounding mode 3 is ROUND_FLOOR at zero scale, so 7.5 over 2 gives
        // 3.
        BigDecimal b1 = new BigDecimal(Double.toString(v1));
        BigDecimal b2 = new BigDecimal(Double.toString(v2));
        return b1.divide(b2, 0, 3).doubleValue();
    }

    /**
     * 剔除禁止使用本规则券的商品后再汇总
     */
    @Override
    protected void sumRuleItemsTotal(EventCalcItemGroup calcitemgroup) {
        // Rules for the event and policy are loaded on first need and reused for later items.
        List<EvtResultCouponBean> coupons = null;
        for (int j = 0; j < calcitemgroup.getItemsCount(); j++) {
            OrderSellDetailBean sg = calcitemgroup.getItemsSellBean(j);
            List<OrderSellPopBean> pops = sg.getPop_details();
            if (pops == null) {
                continue;
            }

            boolean isexclu = false;
            // The label lets any match, or a failed rule load, leave all pops of the current item
            // at once.
            exclu:
            for (OrderSellPopBean p : pops) {
                if (!"0"
                        .equalsIgnoreCase(p.getPop_mode()) || StringUtils.isEmpty(p.getPop_coupon_exclude())) {
                    continue;
                }

                String[] s = p.getPop_coupon_exclude().split(",");
                for (int i = 0; i < s.length; i++) {
                    if (s[i].indexOf("|") > 0) {
                        // 格式: 券组|券种
                        String[] ss = s[i].split("\\|");

                        // With a "group|type" entry, a rule-item policy group of at least three
                        // "_" parts supplies the coupon group (second part) and type (third part);
                        // "%" as the type matches any.
                        String pg = rule.getItem().getPolicy_group();
                        if (!StringUtils.isEmpty(pg) && pg.split("\\_").length > 2) {
                            // 第二段为券组,第三段为券种
                            String[] pgs = pg.split("\\_");
                            if (!StringUtils.isEmpty(pgs[1]) && pgs[1].equalsIgnoreCase(ss[0]) && (
                                    (!StringUtils.isEmpty(pgs[2]) && pgs[2].equalsIgnoreCase(ss[1]))
                                            || "%".equals(ss[1]))) {
                                isexclu = true;
                                break exclu;
                            }
                        } else {
                            // Without such a policy group the loaded coupon rules are tested
                            // instead: same pay type and either the same coupon type or "%".
                            if (coupons == null) {
                                coupons = EventRuleUtils.getRuleUtils()
                                        .loadResultCoupon(rule.getEvent().getEnt_id(), rule.getEvent().getEid(),
                                                rule.getPolicy().getPid());
                                // A failed load leaves the item in the group; an empty list is
                                // kept so later items don't reload it, while a null result is
                                // loaded again for the next item.
                                if (coupons == null || coupons.size() <= 0) {
                                    break exclu;
                                }
                            }

                            for (EvtResultCouponBean coupon : coupons) {
                                if (StringUtils.isEmpty(coupon.getPay_type()) || !coupon.getPay_type()
                                        .equalsIgnoreCase(ss[0])) {
                                    continue;
                                }

                                if ((StringUtils.isEmpty(coupon.getCop_type()) || !coupon.getCop_type()
                                        .equalsIgnoreCase(ss[1])) && !"%".equals(ss[1])) {
                                    continue;
                                }

                                isexclu = true;
                                break exclu;
                            }
                        }
                    } else {
                        // A bare entry is a tag, matched against each loaded rule's Cstr2 list, or
                        // against any rule whose Cstr2 is "%".
                        if (coupons == null) {
                            coupons = EventRuleUtils.getRuleUtils()
                                    .loadResultCoupon(rule.getEvent().getEnt_id(), rule.getEvent().getEid(),
                                            rule.getPolicy().getPid());
                            if (coupons == null || coupons.size() <= 0) {
                                break exclu;
                            }
                        }

                        // 按规则上的券标签匹配
                        for (EvtResultCouponBean coupon : coupons) {
                            if (!StringUtils.isEmpty(coupon.getCstr2()) && ("%".equals(coupon.getCstr2())
                                    || Utils.stringArrayIncludeKey(coupon.getCstr2().split(","), s[i], true))) {
                                isexclu = true;
                                break exclu;
                            }
                        }
                    }
                }
            }

            if (isexclu) {
                // 排除被禁用用券的商品
                calcitemgroup.getItems().remove(j);
                j--;
            }
        }

        // The parent's totalling then runs on the reduced group.
        super.sumRuleItemsTotal(calcitemgroup);
    }
}
