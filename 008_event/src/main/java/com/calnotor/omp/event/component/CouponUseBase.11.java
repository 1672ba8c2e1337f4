package com.calnotor.omp.event.component;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.calnotor.ocp.common.exception.ServiceException;
import com.calnotor.ocp.common.util.PrecisionUtils;
import com.calnotor.omp.event.entity.calc.CalcOutputBean;
import com.calnotor.omp.event.entity.calc.CalcOutputCouponUsesBean;
import com.calnotor.omp.event.entity.calc.EventCalcRule;
import com.calnotor.omp.event.entity.order.OrderMainBean;
import com.calnotor.omp.event.entity.order.OrderSellDetailBean;
import com.calnotor.omp.event.entity.order.OrderSellPayBean;
import com.calnotor.omp.event.entity.order.OrderSellPopBean;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.springframework.util.StringUtils;

/**
 * 会员券/积分信息登记
 */
public class CouponUseBase extends PromotionImpl
{
    public CalcOutputBean doPay(String calc_billid, long ent_id, String channel_id, String consumers_id, String coupon_group, String coupon_type, String accnt_no,
    String paycode, String status, OrderMainBean ordermain, OrderSellPayBean sellpay, JSONObject coupon)
            throws Exception
    {
        CalcOutputBean output = new CalcOutputBean();

        // 订单数据
        OrderMainBean calc_order = null;

        // 订单版本
        StringBuffer cache_timestamp = new StringBuffer();

        // 记录原来订单中的支付明细
        List<OrderSellPayBean> old_pays = new ArrayList<OrderSellPayBean>();

        // An Order object is accepted because StringUtils.isEmpty is true for null or "". When no
        // order is passed in, the order must come from the cache under calc_billid.
        if (StringUtils.isEmpty(ordermain))
        {
            // 校验一次calcbillid是否存在
            if (StringUtils.isEmpty(calc_billid)) throw new ServiceException("88888", "[{0}] 订单计算数据不存在!", new Object[]{calc_billid});

            Object obj = null;

            obj = getOrderCacheData(calc_billid, cache_timestamp);
            if (obj == null) throw new ServiceException("88888", "[{0}] 订单计算数据不存在!", new Object[]{calc_billid});

            calc_order = (OrderMainBean) obj;
            for (OrderSellPayBean pays : calc_order.getSell_payments())
            {
                // The payments are cloned so that old_pays stays a snapshot of the cached payments
                // while later steps change the live payment list.
                old_pays.add((OrderSellPayBean) pays.clone());
            }
        }
        else
        {
            if (StringUtils.isEmpty(calc_billid))
                calc_order = ordermain; // 如果calc_billid不存在，则采用订单数据
            else
            {
                Object obj = null;

                obj = getOrderCacheData(calc_billid, cache_timestamp);
                if (obj == null) throw new ServiceException("88888", "[{0}] 订单计算数据不存在!", new Object[]{calc_billid});
                calc_order = (OrderMainBean) obj;

                // 缓存中没有支付明细时采用订单数据
                if (calc_order.getSell_payments() == null || calc_order.getSell_payments().size() == 0)
                {
                    // If the cached copy has no payment rows, the caller's order is used as the
                    // whole calculation order. The cached detail rows are then not used.
                    calc_order = ordermain;
                }
                if (calc_order.getSell_payments() != null)
                {
                    for (OrderSellPayBean pays : calc_order.getSell_payments())
                    {
                        old_pays.add((OrderSellPayBean) pays.clone());
                    }
                }
            }

            if (StringUtils.isEmpty(ordermain.getSell_payments()))
            {
                ordermain.setSell_payments(new ArrayList<>());
            }
            // The payment list and the per-row coupon_uses lists are shared by reference with
            // ordermain, not copied. Any change made to calc_order below is therefore also seen in
            // the caller's order.
            calc_order.setSell_payments(ordermain.getSell_payments()); // 采用订单中的支付明细
            for (int i = 0; i < calc_order.getSell_details().size(); i++)
            {
                // Coupon uses are linked only for row indexes that exist in both orders. Rows
                // beyond the length of ordermain's detail list keep their own coupon_uses.
                if (ordermain.getSell_details().size() > i)
                {
                    if (StringUtils.isEmpty(ordermain.getSell_details().get(i).getCoupon_uses()))
                    {
                        ordermain.getSell_details().get(i).setCoupon_uses(new ArrayList<>());
                    }
                    calc_order.getSell_details().get(i).setCoupon_uses(ordermain.getSell_details().get(i).getCoupon_uses());
                }
            }
        }

        // 只展示用券结果
        output.setCalc_scene("COLLECT");
        String calc_mode = "A";
        output.setCalc_result(calc_mode);
        output.setCalc_mode(calc_mode);

        // 循环商品行
        for (int i = 0; i < calc_order.getSell_details().size(); i++)
        {
            // 订单商品
            OrderSellDetailBean sellitem = calc_order.getSell_details().get(i);
            // Row numbers are rebuilt as 1-based positions on every call. A removed row therefore
            // shifts the numbers of the rows after it.
            sellitem.setRowno(i + 1);

            if ("9".equals(sellitem.getFlag()) && StringUtils.isEmpty(sellitem.getItemname())) // 取优惠码名称
            {
                String name = doSearchYhmName(calc_order, sellitem);
                if (StringUtils.isEmpty(name))
                {
                    sellitem.setItemname(null);
                }
                else
                {
                    sellitem.setItemname(name);
                }
            }

            if (!isJoinPromotion(sellitem))
            {
                continue;
            }
            List<EventCalcRule> itemrules = null;

            if (sellitem.getPop_rules() != null) itemrules = sellitem.getPop_rules();
            else
            {
                String[] policygroups = null;

                if (isSpecialItem(calc_order, sellitem)) // 特定商品
                {
                    // 增加积分价使用规则,否则退货计算不准了
                    // 增加会员日积分价/过期积分价格规则,否则退货计算不准了
                    if ("4".equalsIgnoreCase(calc_order.getInvoice_type())) policygroups = buildUseRulePolicyGroup(null, "COUPONUSE_03", "POINTGAINBASE",
                    "POINTGAIN");
                    else
                        policygroups = buildUseRulePolicyGroup(null, "COUPONUSE_03", "POINTGAINBASE");
                    itemrules = doSearchSpecifiedItemPopRule(calc_mode, calc_order, sellitem, ordermain.getSell_payments(), output, null, policygroups);
                    // true means the specific-item use rules have already been searched.
                    // needFindUseRule later relies on this flag to decide whether to search again.
                    sellitem.setFinduserule(true); // 已经预先找过了;
                }
                else
                { // 全场商品
                    policygroups = buildUseRulePolicyGroup(null, "COUPONUSE", "POINTUSE");
                    itemrules = doSearchAllItemPopRuleByExclude(calc_mode, calc_order, sellitem, ordermain.getSell_payments(), output, null, policygroups);
                    sellitem.setFinduserule(false);
                }

                sellitem.setPop_rules(itemrules);
            }

            // 如果不存在非用券规则,从订单商品行里删除该条
            if ("2".equals(sellitem.getFlag()))
            {
                boolean exist = false;

                if (itemrules != null)
                {
                    // 查找是否存在非用券规则
                    for (EventCalcRule rule : itemrules)
                    {
                        if (!isUseRule(rule.getPolicy().getPgroup()) && !("VIP".equalsIgnoreCase(rule.getPolicy().getPgroup()) || "POINTGAINBASE".equalsIgnoreCase(rule
                        .getPolicy().getPgroup())))
                        {
                            exist = true;

                            break;
                        }
                    }
                }

                if (!exist)
                {
                    // A flag "2" row is kept only if it has a rule that is not a use rule and not
                    // VIP or POINTGAINBASE. Decrementing i after the removal makes the loop
                    // revisit the same index, so the row that moved into it is not skipped.
                    calc_order.getSell_details().remove(i);

                    i--;
                }
            }
        }

        // 只用指定券的算
        if (!StringUtils.isEmpty(calc_billid) && StringUtils.isEmpty(sellpay.getPaytype()) == false && sellpay.getPaytype().equals("05"))
        {

            // 1:清空订单可能存在的早期折扣券信息
            for (int i = 0; i < calc_order.getSell_details().size(); i++)
            {
                OrderSellDetailBean sg = calc_order.getSell_details().get(i);
                List<OrderSellPopBean> pops = sg.getPop_details();
                for (int j = 0; pops != null && j < pops.size(); j++)
                {
                    OrderSellPopBean pop = pops.get(j);
                    // Only fixed-mode ("0") discounts of a coupon-code event type are reset. Their
                    // amounts are zeroed so that calcPromotion can apply them again from scratch.
                    if ("0".equals(pop.getPop_mode()) && !StringUtils.isEmpty(isYHMEtype(pop.getPop_event_type())))
                    {
                        pop.setPop_mode("1"); //1:改成均摊
                        pop.setDiscount_amount(0.0);
                        pop.setDiscount_share(0.0);
                        pop.setPop_qty(0.0);
                    }
                }
                // The row discount totals are recomputed because the pop amounts above were just
                // zeroed.
                sg.countDiscount();
            }

            //2:计算该折扣券可以参加的活动
            this.calcPromotion(calc_order, output);
            if (StringUtils.isEmpty(sellpay.getPaytype()) == false && sellpay.getPaytype().equals("05"))
            {
                boolean have = false;
                for (int i = 0; i < calc_order.getSell_details().size(); i++)
                {
                    OrderSellDetailBean sg = calc_order.getSell_details().get(i);
                    List<OrderSellPopBean> pops = sg.getPop_details();

                    if (pops != null)
                    {
                        // 每个商品只标记第一条匹配的优惠
                        for (OrderSellPopBean pop : pops)
                        {
                            String cop_type = isYHMEtype(pop.getPop_event_type());

                            if (("0".equals(pop.getPop_mode()) && !StringUtils.isEmpty(cop_type) && cop_type.equals(sellpay.getCoptype())))
                            {
                                have = true;
                                pop.setPop_yhm_flag("Y");
                                break;
                            }
                        }
                    }
                }

                if (have == false && sellpay.getPaytype().equals("05"))
                {
                    // The current coupon payment is taken to be the last entry in the payment
                    // list. It is removed before the error is thrown, so the rejected payment does
                    // not stay in the order.
                    calc_order.getSell_payments().remove(calc_order.getSell_payments().size() - 1);
                    throw new ServiceException("50000", "券码:{0}不符合使用条件,", new Object[]{accnt_no});
                }
            }

        }

        // 订单不允许付款
        if (isExceptPay(output))
        {
            for (OrderSellDetailBean item : calc_order.getSell_details())
            {
                item.setCoupon_uses(null); // 清空使用规则涉及的正常业务逻辑
            }
        }

        // An order whose bill number is NOCACHED is never written to the cache in this step.
        if (!"NOCACHED".equalsIgnoreCase(calc_order.getBillno())) // 防止流程过程中误存
        {
            // 保存最新订单计算数据
            if (StringUtils.isEmpty(calc_billid)) calc_billid = setOrderCacheData(null, (OrderMainBean) calc_order.clone(), null);
            // When calc_billid was given, no new cache entry is written here. When it was empty, a
            // failed save throws before any use rule is evaluated.
            if (StringUtils.isEmpty(calc_billid)) throw new ServiceException("10000", "订单计算数据缓存失败!", new Object[0]);
            output.setCalc_billid(calc_billid);
        }

        // 订单异常直接返回
        if (isExceptPay(output))
        {
            // Result "2" marks an order that is not allowed to pay, and it is returned without
            // coupon or point calculation.
            output.setCalc_result("2");
            return output;
        }

        // 清空订单上的活动描述
        calc_order.setPop_describe(null);

        // 销售单: 查找商品可用的券/积分使用规则
        if ("1".equals(calc_order.getInvoice_type()))
        {
            for (int i = 0; i < calc_order.getSell_details().size(); i++)
            {
                // 订单商品
                OrderSellDetailBean sellitem = calc_order.getSell_details().get(i);

                // 不能参与任何活动
                if (!isJoinPromotion(sellitem))
                {
                    continue;
                }

                String[] policygroups = null;

                if (isSpecialItem(calc_order, sellitem)) // 特定商品
                {
                    policygroups = buildUseRulePolicyGroup(null, "COUPONUSE_03");
                }
                else
                { // 全场商品,区分积分/其他券使用
                    if ("Y".equalsIgnoreCase(getCalcConfig().getCalcnofinduserule()) && sellpay != null && !StringUtils.isEmpty(sellpay.getCoupon_group()) && !StringUtils
                    .isEmpty(sellpay.getCoptype()))
                    {
                        String prefix = "POINTUSE";
                        if ("02".equals(sellpay.getCoupon_group()))
                        {
                            // A coupon payment (group "02") narrows the search to that group and
                            // type, for example COUPONUSE_02_<coptype>. Any other group falls back
                            // to POINTUSE, except group "07", which builds a POINTUSE_07_<coptype>
                            // prefix.
                            prefix = "COUPONUSE_" + sellpay.getCoupon_group() + "_" + sellpay.getCoptype();
                        }
                        // 增加会员日积分价过期积分价规则的使用
                        if ("07".equals(sellpay.getCoupon_group()))
                            prefix = "POINTUSE_" + sellpay.getCoupon_group() + "_" + sellpay.getCoptype();
                        policygroups = buildUseRulePolicyGroup(null, prefix);
                    }
                    else
                    {
                        policygroups = buildUseRulePolicyGroup(null);
                    }
                }

                if (needFindUseRule(sellitem, policygroups))
                {
                    List<EventCalcRule> itemrules = doSearchSpecifiedItemPopRule("0", calc_order, sellitem, calc_order.getSell_payments(), output,
                    null, policygroups);
                    sellitem.setFinduserule(true);

                    // 如果找到了数据,并且不为空,就加到商品列表
                    if (itemrules != null) attachNewUseRule(sellitem, itemrules, false);
                }

                // 积分加购规则
                if ("7".equals(sellitem.getFlag()))
                {
                    filterJJGHItemUseRule(sellitem);
                }
            }
        }

        // 计算平台传递过来的券
        boolean debug_status = false;
        // DEBUG is only a mode switch. paycode is set to null so that it does not act as a real
        // pay-code filter in doPreCheckAccnt, and invalid use rules are kept in the output.
        if ("DEBUG".equalsIgnoreCase(paycode))
        {
            debug_status = true;
            paycode = null;
        }

        if (StringUtils.isEmpty(consumers_id) && calc_order != null)
        {
            consumers_id = calc_order.getConsumers_id();
        }

        // 会员ID为空且未输入支付码时不查询会员权益
        if ((!StringUtils.isEmpty(consumers_id) && !"0".equals(consumers_id)) || !StringUtils.isEmpty(sellpay.getPayno()))
        {
            try
            {
                // 业务参数校验
                boolean isReturnBack = false;
                if (calc_order != null && !"1".equals(calc_order.getInvoice_type()) && !StringUtils.isEmpty(calc_order.getOriginal_billno()))
                    isReturnBack = true;
                // For a return against an original bill, status defaults to "5" so that only the
                // query document is fetched, for returning member benefits.
                if (isReturnBack && StringUtils.isEmpty(status)) { status = "5"; } // 如果是普通退货只获取查询单据,用于会员权益退回

                if (StringUtils.isEmpty(channel_id))
                {
                    channel_id = calc_order != null ? calc_order.getChannel() : channel_id;
                }

                JSONArray array = new JSONArray();

                // Only the single coupon object passed in is processed. The array exists so the
                // loop below can share the multi-account handling.
                array.add(coupon);

                List<CalcOutputCouponUsesBean> use_list = output.getCoupon_uses();
                if (use_list == null)
                {
                    use_list = new ArrayList<>();
                    output.setCoupon_uses(use_list);
                }

                SimpleDateFormat datefmt = new SimpleDateFormat("yyyy-MM-dd");
                datefmt.format(new Date());

                // 以内部数据结构，处理返回结果
                for (int i = 0; i < array.size(); i++)
                {
                    JSONObject json = array.getJSONObject(i);
                    if (doPreCheckAccnt(json, coupon_group, coupon_type, paycode, accnt_no, true))
                    {
                        CalcOutputCouponUsesBean copuse = doInitCalcOut(calc_order, json, true, accnt_no, true);
                        if (copuse == null) continue;

                        boolean exist = false;
                        for (CalcOutputCouponUsesBean use : use_list)
                        {

                            // Entries with a face value above zero never merge. Merging needs the
                            // same group, type, mode, scope, event schedule and event id.
                            if (use.getCoupon_group().equals(copuse.getCoupon_group()) && use.getCoupon_type().equals(copuse.getCoupon_type()) && use.getMode().equals(
                            copuse.getMode()) && use.getUse_scope().equals(copuse.getUse_scope())
                                    // 有面值的券不合并
                                    && use.getFace_value() <= 0 && copuse.getFace_value() <= 0 && use.getCoupon_event_scd() == copuse.getCoupon_event_scd() && use
                                    .getCoupon_event_id() == copuse.getCoupon_event_id())
                            {

                                exist = true;

                                // 同一类型券累加
                                use.setBalance(PrecisionUtils.doubleConvert(use.getBalance() + copuse.getBalance()));

                                break;
                            }
                        }
                        use_list.add(copuse);
                    }
                }
            }
            catch (Exception ex)
            {
                getLogger().error(ex.getMessage(), ex);

                throw new ServiceException("10000", "查找会员账户失败:{0}", new Object[]{ex.getMessage()});
            }
        }

        output.setCalc_scene("USERULE"); // 输出会员券/积分信息

        // 积分抵现/券分摊
        allotAccountPay(old_pays, calc_order, output, false);
        this.calcPromotion(calc_order, output);

        // 重新计算可用金额
        calcRemainAvailable(calc_order, output.getCoupon_uses());

        boolean exists = false;

        String coupon_desc = null;
        // 松散判定是否含有支付信息
        if (output.getCoupon_uses() != null)
        {
            for (CalcOutputCouponUsesBean use : output.getCoupon_uses())
            {
                if (use.getCoupon_group().equals(sellpay.getCoupon_group()) && use.getCoupon_type().equals(sellpay.getCoptype()) && use.getAccount().equals(sellpay
                .getPayno()) && use.getAvailable() >= sellpay.getAmount())
                {
                    exists = true;
                    // 刷新支付比例
                    sellpay.setRate(use.getRate());

                    // 重新刷新回金额
                    sellpay.setMoney(PrecisionUtils.doubleConvert(sellpay.getAmount() * sellpay.getRate(), 2));

                    sellpay.setCoupon_tag(use.getCoupon_tag()); // 把优惠券标记刷新下
                }
                else
                {
                    coupon_desc = use.getDescribe();
                }
            }
        }

        // 如果输入支付码,但并未找到,则查券如果找到,则更新金额;否则形成错误提示
        if (!StringUtils.isEmpty(accnt_no) && !"0".equals(accnt_no))
        {
            if (!exists && !StringUtils.isEmpty(accnt_no))
            {
                if (!StringUtils.isEmpty(sellpay.getPayno()) && sellpay.getPaytype().equals("05") == false)
                {
                    // 统计对应券的描述
                    String describe = "";
                    if (output.getCoupon_uses() != null)
                    {
                        for (CalcOutputCouponUsesBean use : output.getCoupon_uses())
                        {
                            if (use.getCoupon_group().equals(sellpay.getCoupon_group()) && use.getCoupon_type().equals(sellpay.getCoptype()) && use.getAccount().equals(
                            sellpay.getPayno()))
                            {
                                describe = use.getDescribe() + ",";
                            }
                        }
                    }

                    if (!StringUtils.isEmpty(describe))
                    {
                        // This drops the trailing comma added after the description.
                        describe = describe.substring(0, describe.length() - 1);
                    }
                    throw new ServiceException("10000", "本笔交易不能使用该券,{0}", new Object[]{describe});
                }
            }
            else
            {
                if (StringUtils.isEmpty(accnt_no) || (!StringUtils.isEmpty(sellpay.getPayno()) && sellpay.getPaytype().equals("05") == false))
                {
                    // old_pays is re-taken before sellpay is appended. allotAccountPay then sees
                    // the new payment as the only difference between the old and the current list.
                    List<OrderSellPayBean> sell_payments = new ArrayList<>();
                    sell_payments.addAll((calc_order.getSell_payments()));
                    old_pays = sell_payments;
                    // sellpay is appended only when it has a pay number. A code-discount ("05")
                    // payment reaches this branch only when accnt_no is empty.
                    if (!StringUtils.isEmpty(sellpay.getPayno())) calc_order.getSell_payments().add(sellpay);
                    allotAccountPay(old_pays, calc_order, output, false);
                    this.calcPromotion(calc_order, output);

                    // 重新计算可用金额
                    calcRemainAvailable(calc_order, output.getCoupon_uses());
                }
            }
        }
        else if ("0".equals(accnt_no))
        {
            // Account number "0" stands for an unknown card code and requires a matching use.
            // Without one the payment is rejected before it is added.
            if (!exists)
            {
                // 统计对应券的描述
                String describe = "";
                if (output.getCoupon_uses() != null)
                {
                    for (CalcOutputCouponUsesBean use : output.getCoupon_uses())
                    {
                        if (use.getCoupon_group().equals(sellpay.getCoupon_group()) && use.getCoupon_type().equals(sellpay.getCoptype()) && use.getAccount().equals(
                        sellpay.getPayno()))
                        {
                            describe = "," + use.getDescribe();
                        }
                    }
                }
                // 输入了未知卡支付码0，但是未找到该券的优惠
                throw new ServiceException("10000", "券[{0}]未找到匹配的使用规则:{1}", new Object[]{accnt_no, describe});
            }

            List<OrderSellPayBean> sell_payments = new ArrayList<>();
            sell_payments.addAll((calc_order.getSell_payments()));
            old_pays = sell_payments;
            // Here sellpay is always appended, with no check on its pay number.
            calc_order.getSell_payments().add(sellpay);
            allotAccountPay(old_pays, calc_order, output, false);
            this.calcPromotion(calc_order, output);

            // 重新计算可用金额
            calcRemainAvailable(calc_order, output.getCoupon_uses());
        }

        // 调试模式不清除
        if (!debug_status)
        {
            clearInvalidUseRule(calc_order, output.getCoupon_uses(), accnt_no);
        }

        if (StringUtils.isEmpty(sellpay.getPayno()) == false && sellpay.getPaytype().equals("05")) //量折券处理
        {
            // popzk is the total discount produced on all rows by events whose coupon-code type
            // equals the current payment's coptype.
            double popzk = 0d; //单据优惠总额
            for (int i = 0; i < calc_order.getSell_details().size(); i++)
            {
                OrderSellDetailBean sellitem = calc_order.getSell_details().get(i);
                if (sellitem.getPop_details() != null)
                {
                    for (OrderSellPopBean pop : sellitem.getPop_details())
                    {
                        String cop_type = isYHMEtype(pop.getPop_event_type());
                        if (StringUtils.isEmpty(cop_type) == false && cop_type.equals(sellpay.getCoptype()))
                        {
                            popzk = PrecisionUtils.add(popzk, pop.getDiscount_amount());
                        }
                    }
                }
            }

            double paymoney = 0;
            for (int i = 0; calc_order.getSell_payments() != null && i < calc_order.getSell_payments().size(); i++)
            {
                OrderSellPayBean pay = calc_order.getSell_payments().get(i);
                if (StringUtils.isEmpty(pay.getCoptype()) == false)
                {
                    // Earlier payments of the same coptype are summed. The last payment, taken to
                    // be the current one, is handled separately below.
                    if (i < calc_order.getSell_payments().size() - 1 && pay.getCoptype().equals(sellpay.getCoptype())) //只统计非当前支付的同类券
                    {
                        paymoney = PrecisionUtils.add(paymoney, pay.getPaymoney());
                    }
                    else if (i == calc_order.getSell_payments().size() - 1 && sellpay.getPaytype().equals("05")) //补上这次未分摊的量折券
                    {
                        // If earlier same-type payments already cover the whole discount, the
                        // current coupon adds nothing. It is removed and an error is raised. For
                        // example, popzk 30 against earlier payments of 30 is rejected.
                        if (PrecisionUtils.doubleCompare(popzk, 0d, 2) > 0 && PrecisionUtils.doubleCompare(popzk, paymoney, 2) == 0)
                        {
                            // 当前券已支付，抛异常取消本次支付
                            calc_order.getSell_payments().remove(calc_order.getSell_payments().size() - 1);
                            throw new ServiceException("50000", "券码:{0}已存在相同类型的券，不需再使用,", new Object[]{accnt_no});
                        }
                        // The current payment takes only the part not yet covered. For example,
                        // popzk 30 minus earlier payments of 20 gives 10.
                        pay.setPaymoney(PrecisionUtils.sub(popzk, paymoney));
                    }

                    if (pay.getPaytype().equals("05") && PrecisionUtils.doubleCompare(pay.getAmount(), pay.getMoney(), 2) == 0)
                    {
                        // There is no overage when the amount equals the money to 2 decimal
                        // places.
                        pay.setOverage(0d);
                    }
                }
            }
        }

        // 默认采用cache数据返回
        output.setSell_payments(calc_order.getSell_payments());

        // 只返回最后一笔支付
        if (output.getSell_payments() != null && output.getSell_payments().size() > 0)
        {
            // Only the last payment, the one just processed, is returned to the caller. The full
            // list is kept in the cache.
            int size = output.getSell_payments().size();
            List<OrderSellPayBean> sellpayment = new ArrayList<OrderSellPayBean>();
            sellpayment.add(output.getSell_payments().get(size - 1));
            output.setSell_payments(sellpayment);
        }

        // 保存最新订单计算数据
        calc_billid = setOrderCacheData(calc_billid, (OrderMainBean) calc_order.clone(), cache_timestamp);
        if (StringUtils.isEmpty(calc_billid)) throw new ServiceException("10000", "订单用券数据缓存失败!", new Object[0]);

        output.setCalc_billid(calc_billid);
        output.setBill_detail(null);
        return output;
    }

}
