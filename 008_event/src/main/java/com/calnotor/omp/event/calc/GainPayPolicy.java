/*
 * Deduction-payment policy: it turns matched gift ladders into a "DK" payment row on the order and
 * splits that amount over the calculation items as coupon-use records. doCouponGift loads the
 * coupon result rules for the ladder and sums the calculated amount of each pending gift ladder.
 * Exchange type "4" subtracts the purchase price and caps by what is still payable. The total is
 * capped by the policy maximum, then calcPayResult is tried rule by rule until one reports
 * success. calcPayResult enforces calc-mode exclusivity, appends the payment and allocates it with
 * per-item limits. In calc mode "3", checkCalcItemGroup requires an existing payment with the code
 * taken from the event type.
 */
package com.calnotor.omp.event.calc;

import com.calnotor.ocp.common.util.PrecisionUtils;
import com.calnotor.ocp.common.util.UniqueID;
import com.calnotor.omp.event.entity.event.EvtPolicyLadderBean;
import com.calnotor.omp.event.entity.event.EvtResultCouponBean;
import com.calnotor.omp.event.entity.order.OrderCopUsesAllotBean;
import com.calnotor.omp.event.entity.order.OrderSellDetailBean;
import com.calnotor.omp.event.entity.order.OrderSellPayBean;
import com.calnotor.omp.event.entity.order.OrderSellPopBean;

import java.util.ArrayList;
import java.util.List;

import org.springframework.util.StringUtils;

/**
 * 抵扣付款策略
 */
public class GainPayPolicy extends CommonCalc {

    @Override
    protected boolean doCouponGift(EvtPolicyLadderBean ladrule, int ladbs) {
        // 检索抵扣付款规则
        List<EvtResultCouponBean> pays = doSearchCouponRule(ladrule);
        // With no rules, a loss reason is recorded and false is returned.
        if (pays == null || pays.size() <= 0) {
            calc_out.addPopLose("活动[{0}]-[{1}]阶梯找不到抵扣付款", rule.getEvent().getEid(), ladrule.getLname());
            return false;
        }

        // 计算扣减金额/可送金额
        boolean havepay = false;
        // Each rule recomputes the amount from zero, and the loop stops at the first rule for
        // which calcPayResult returns true.
        for (int i = 0; i < pays.size(); i++) {
            EvtResultCouponBean pay = pays.get(i);

            popresult.setPopje(0.0);
            // Sums what earlier ladders of this rule already took, including purchase price, so
            // each later ladder is capped by what is still left to pay.
            double hjdkje = 0.0;
            // 逐个计算阶梯, 全部规则处理完毕后统一移除
            for (int j = 0; j < popresult.getGiftLadderCount(); j++) {
                EvtPolicyLadderBean ladr = popresult.getGiftLadderRule(j);
                int bs = popresult.getGiftLadderBs(j);

                // 计算优惠金额
                double popje = ladr.getCalcladerje();

                // 兑券
                if ("4".equals(pay.getResulttype())) {
                    // Exchange value is the ladder amount minus the price paid; for example
                    // calcladerje 100, condje 30 and bs 2 give 40.
                    popje = PrecisionUtils.doubleConvert(popje - ladr.getCondje() * bs);
                    // 逐项退回时按商品剩余金额计算
                    if( "BACK".equalsIgnoreCase(calc_out.getBack_recalc())) {
                        double hjcxje = 0.0;
                        for (int n = 0; n < order.getSell_details().size(); n++) {
                            OrderSellDetailBean sg = order.getSell_details().get(n);
                            double calccjj = sg.getSale_amount();
                            double calcpay = getItemAllotPay(sg, true);
                            hjcxje += PrecisionUtils.doubleConvert(calccjj - calcpay);
                        }
                        popje = Math.min(popje, PrecisionUtils.doubleConvert(hjcxje - ladr.getCondje() * bs));
                    }else{
                        popje = Math.min(popje, PrecisionUtils.doubleConvert(order.calcRemainderPay() - hjdkje - ladr.getCondje() * bs));
                        hjdkje += popje + ladr.getCondje() * bs;
                    }

                }

                popje = PrecisionUtils.doubleConvert(popresult.getPopje() + popje);
                popresult.setPopje(popje);
            }

            // 计算最大优惠控制
            if (rule.getPolicy().getMaxpopje() > 0.0 && popresult.getPopje() > rule.getPolicy().getMaxpopje()) {
                popresult.setPopje(rule.getPolicy().getMaxpopje());
            }

            // A true result also comes from the mode-exclusivity early return, which likewise ends
            // the loop without a payment.
            if (calcPayResult(pay, ladrule, ladbs, pays)) {
                havepay = true;
            }

            if (havepay) {
                break;
            }
        }

        // 移除已计算的阶梯
        popresult.getLaddergitfs().clear();

        return havepay;
    }

    protected List<EvtResultCouponBean> doSearchCouponRule(EvtPolicyLadderBean ladrule) {
        return EventRuleUtils.getRuleUtils().loadResultCoupon(ladrule);
    }

    /**
     * 生成订单付款 分摊付款 及 明细内抵除金额
     */
    protected boolean calcPayResult(EvtResultCouponBean pay, EvtPolicyLadderBean ladrule, int ladbs, List<EvtResultCouponBean> pays) {
        boolean havepay = false;
        double popje = popresult.getPopje();
        // A zero or negative amount creates nothing and reports false.
        if (popje <= 0.0) {
            return havepay;
        }

        // 扣减付款 兑券同样抵扣金额
        if ("3".equals(pay.getResulttype()) || "4".equals(pay.getResulttype())) {
            // 检查互斥付款
            if (!StringUtils.isEmpty(getPayCode())) {
                // With a payment code in the event type only calc mode "3" goes on; without one
                // only modes "0", "1" and "2" do. Other modes return true without creating a
                // payment.
                if (!"3".equals(calc_out.getCalc_mode())) {
                    return true;
                }
            } else if(!"0".equals(calc_out.getCalc_mode())&&!"1".equals(calc_out.getCalc_mode())&&!"2".equals(calc_out.getCalc_mode())) {
                return true;
            }

            // 创建付款
            List<OrderSellPayBean> sellpays = order.getSell_payments();
            if (sellpays == null) {
                sellpays = new ArrayList<>();
                order.setSell_payments(sellpays);
            }
            OrderSellPayBean sellpay = new OrderSellPayBean();
            // The row number is the list size plus one, and the coupon uses link back to it
            // through pay_rowno and rownoid.
            sellpay.setRowno(sellpays.size() + 1);
            sellpay.setFlag("0");
            sellpay.setPaytype("DK");
            sellpay.setPaycode(pay.getPay_code());
            sellpay.setPayname(pay.getPay_name());
            sellpay.setCoptype("DK");
            sellpay.setRate(1);
            sellpay.setAmount(popje);
            sellpay.setMoney(popje);
            sellpay.setRownoid(String.valueOf(UniqueID.getUniqueID()));
            if ("4".equals(pay.getResulttype())) {
                // Example: condje 30, ladbs 2 and popje 40 give je 60.0 and a memo that names 60.0
                // paid and 100.0 credited.
                double je = PrecisionUtils.doubleConvert(ladrule.getCondje() * ladbs);
                sellpay.setPaymemo("支付 " + je + " 元买换后抵 " + PrecisionUtils.doubleConvert(je + popje) + " 元");
            }
            sellpays.add(sellpay);

            // 计算使用记录
            double ftje = 0.0;
            for (int j = 0; j < calcitems.getItemsCount(); j++) {
                OrderSellDetailBean sg = calcitems.getItemsSellBean(j);

                // Once the full amount is allocated, the remaining items are skipped.
                if (popje - ftje <= 0.0) {
                    continue;
                }

                // 计算倍数分摊比例
                double scale = 1.0;
                // scale limits how much of an item's amount can absorb. Type "4" uses
                // (popje-condje)/popje, so 100 and 30 give 0.7. Modes other than "2"/"6" use
                // popje/condje, so 20 and 100 give 0.2. Modes "2"/"6" use 1-popje.
                if (ladrule.getCondje() > 0.0) {
                    if ("4".equals(pay.getResulttype())) {
                        scale = PrecisionUtils.doubleConvert((ladrule.getPopje() - ladrule.getCondje()) / ladrule.getPopje(), 6);
                    } else if (!"2".equals(ladrule.getPrcmode()) && !"6".equals(ladrule.getPrcmode())) {
                        scale = PrecisionUtils.doubleConvert(ladrule.getPopje() / ladrule.getCondje(), 6);
                    } else {
                        scale = 1.0 - ladrule.getPopje();
                    }
                }
                //条件为件数时,按照件数倍数比例计算分摊比例
                if (ladrule.getCondsl() > 0.0) {
                    // A quantity condition overrides that: item quantity divided by condsl*ladbs,
                    // so 3 items with condsl 2 and ladbs 2 give 0.75. Item quantity is used when
                    // no calc quantity is set.
                    int calcsl = calcitems.getItemsCalcQty(j);
                    if(calcsl<=0){
                        calcsl = (int) sg.getQty();
                    }
                    scale = PrecisionUtils.doubleConvert(calcsl / (ladrule.getCondsl() * (ladbs)), 6);
                }
                // Scales outside 0 to 1 fall back to 1, meaning no limit.
                if (scale < 0.0 || scale > 1.0) {
                    scale = 1.0;
                }

                // 取商品剩余可分摊金额
                double maxje = PrecisionUtils.doubleConvert((sg.getSale_amount() - sg.calcAllotPay()) * scale);

                //件数条件时按商品金额乘分摊比例控制
                if(ladrule.getCondsl() > 0.0){
                    // Under a quantity condition the cap ignores earlier allotments and is the
                    // smaller of sale_amount*scale and popje*scale.
                    maxje = Math.min(PrecisionUtils.doubleConvert(sg.getSale_amount() * scale),popje * scale);
                }
                double payje = PrecisionUtils.doubleConvert(popje - ftje);
                // 最后一笔承担尾差, 不受上限控制
                if (PrecisionUtils.doubleCompare(payje, maxje, 2) > 0 && j != (calcitems.getItemsCount() - 1)) {
                    payje = maxje;
                }
                // Only shares before the last item are rounded to the policy precision.
                if (j != (calcitems.getItemsCount() - 1)) {
                    payje = sg.calcPrecisionDiscount(payje,rule.getPolicy().getPrcprecision());
                }
                if (payje > 0.0) {
                    // No item, the last one included, may have allotted payments above its
                    // sale_amount.
                    if ((sg.getSale_amount() - (sg.calcAllotPay() + payje)) < 0.0) {
                        payje = PrecisionUtils.doubleConvert(sg.getSale_amount() - sg.calcAllotPay(), 2);
                    }

                    // 生成抵扣明细
                    List<OrderCopUsesAllotBean> coupon_uses = sg.getCoupon_uses();
                    if (coupon_uses == null) {
                        coupon_uses = new ArrayList<>();
                        sg.setCoupon_uses(coupon_uses);
                    }

                    // Each use ties the share to the payment row and tags the event and policy.
                    OrderCopUsesAllotBean use = new OrderCopUsesAllotBean();
                    use.setPay_rowno(sellpay.getRowno());
                    use.setPay_code(sellpay.getPaycode());
                    use.setCoupon_group(sellpay.getCoupon_group());
                    use.setCoupon_type(sellpay.getCoptype());
                    use.setCoupon_class(sellpay.getCoupon_is_cash());
                    use.setAmount(payje);
                    use.setOriamount(payje);
                    use.setEvent_id(rule.getEvent().getEid());
                    use.setPolicy_id(rule.getPolicy().getPid());
                    use.setPolicy_symbol(rule.getPolicy().getPsymbol());
                    use.setRownoid(sellpay.getRownoid());
                    use.setFlag("Y");
                    coupon_uses.add(use);
                }
                ftje += payje;
            }
            // Success is reported once the payment row exists, whatever the items absorbed.
            havepay = true;
        }
        return havepay;
    }

    /**
     * 从活动类型中取付款代码(下划线后的最后一段)
     */
    protected String getPayCode() {
        // "DK_0501" gives "0501" and "A_B_C" gives "C"; no underscore, or one only at index 0,
        // gives null.
        if (rule.getEvent().getEtype().indexOf("_") > 0) {
            String[] ss = rule.getEvent().getEtype().split("_");
            return ss[ss.length - 1];
        }
        return null;
    }

    @Override
    protected boolean checkCalcItemGroup() throws Exception {
        boolean ok = super.checkCalcItemGroup();
        if (!ok) {
            return ok;
        }
        if ("3".equals(calc_out.getCalc_mode())) {
            String paycode = getPayCode();
            if (paycode != null) {
                ok = false;
                if (order.getSell_payments() != null) {
                    for (OrderSellPayBean pay : order.getSell_payments()) {
                        if (paycode.equalsIgnoreCase(pay.getPaycode())) {
                            ok = true;
                            break;
                        }
                    }
                }
                if (!ok) {
                    for (int i = 0; i < calcitems.getItemsCount(); i++) {
                        OrderSellDetailBean sg = calcitems.getItemsSellBean(i);
                        OrderSellPopBean pop = getSellPopDetail(rule, sg);
                        if (pop != null) {
                            sg.getPop_details().remove(pop);
                        }
                    }
                }
            }
        }
        return ok;
    }


}
