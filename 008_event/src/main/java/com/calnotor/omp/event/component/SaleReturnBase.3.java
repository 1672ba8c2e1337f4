package com.calnotor.omp.event.component;
import com.calnotor.ocp.common.util.MapUtils;
import com.calnotor.ocp.common.util.PrecisionUtils;
import com.calnotor.ocp.common.util.UniqueID;
import com.calnotor.omp.event.entity.calc.CalcOutputBean;
import com.calnotor.omp.event.entity.calc.EventCalcItemGroup;
import com.calnotor.omp.event.entity.calc.EventConstant;
import com.calnotor.omp.event.entity.order.OrderCopUsesAllotBean;
import com.calnotor.omp.event.entity.order.OrderMainBean;
import com.calnotor.omp.event.entity.order.OrderSellDetailBean;
import com.calnotor.omp.event.entity.order.OrderSellPayBean;
import com.calnotor.omp.event.entity.order.OrderSellPopBean;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class SaleReturnBase extends PromotionImpl {

    /**
     * 已返还优惠卷处理
     *
     * @param order 原订单
     * @param output 计算
     * @param already_back_uses 本笔前优惠卷总金额
     * @param history_back_yqkh 已使用的用券
     * @param current_back_uses 现在退订的用券
     * @param original_order  原始订单
     * @param calc_order 按最终退订试算的结果
     * @param orderpays 找原支付方式
     * @param sytkpay 实有现金支付对象
     */
    protected void calcBackYQKH(OrderMainBean order, CalcOutputBean output,
                                Map<String, Double> already_back_uses,
                                Map<String, Double> history_back_yqkh,
                                Map<String, Double> current_back_uses,
                                OrderMainBean original_order, OrderMainBean calc_order,
                                List<OrderSellPayBean> orderpays,
                                OrderSellPayBean sytkpay) throws Exception {
        double orije = 0;
        double newje = 0;
        double newmoney = 0;

        Map<String, Double> oriuses = getUseCouponAmount(original_order.getSell_details());
        if (oriuses == null || oriuses.size() <= 0) return; // 没有用劵

        // 用新订单按已经退的金额进行试算，以便得到新的需要使用的劵和支付方式金额
        List<OrderSellPayBean> old_pays = new ArrayList<OrderSellPayBean>();
        for (OrderSellPayBean pay : calc_order.getSell_payments()) {
            if (PromotionImpl.isGainPayDetail(pay)) {
                old_pays.add(pay); // 获得支付明细，而不是用掉的支付明细
            }
        }

        output.setCalc_scene("USERULE");

        // 向新订单重新用券进行用券试算
        CouponUseImpl couponuse = CouponUseImpl.getInstance();
        couponuse.allotAccountPay(old_pays, calc_order, output, true);

        // 重新计算额度
        Map<String, Double> newuses = getUseCouponAmount(calc_order.getSell_details());

        for (String key : oriuses.keySet()) {
            if (key.startsWith("RMB-") || key.startsWith("05-")
                    || isMZZKCoupon(key, null)) {
                continue; // 这些券不做扣回处理
            }

            // 券对应的找零金额键
            String keyzs = "RMB-".concat(key);

            int sep = key.indexOf("-");
            // The key must contain "-"; a key without one makes indexOf return -1 and substring
            // throws. The part before the first "-" is the coupon group and the rest is the coupon
            // type, so "02-A-B" gives group "02" and type "A-B".
            String cop_group = key.substring(0, sep);
            String cop_type = key.substring(sep + 1);

            // 新旧用券金额比较，少的部分需要补款
            newje = 0;
            if (newuses != null && newuses.containsKey(key)) {
                newje = newuses.get(key);
            }

            double overage = 0;
            for (int i = 0; i < original_order.getSell_payments().size(); i++) {
                OrderSellPayBean pay = original_order.getSell_payments().get(i);
                if (cop_group.equalsIgnoreCase(pay.getCoupon_group()) && cop_type.equalsIgnoreCase(pay.getCoptype())) {
                    if (pay.getOverage() > 0) {
                        overage = PrecisionUtils.doubleConvert(overage + pay.getOverage());
                    }
                }
            }

            // 如果本单用券抵消了一部分原券金额，则原券的用掉部分含找零
            if (PrecisionUtils.doubleCompare(newje, 0, 2) > 0) { // 新单如果还有钱用，则找零部分不用退
                overage = 0;
            } else if (PrecisionUtils.doubleCompare(oriuses.get(key) - MapUtils.getDouble(current_back_uses, key), 0, 2) <= 0) {
                overage = 0; // 本单不足以找零退则，本单找零部分不用退
            }
            // orije is the original coupon usage for this account plus any change it produced. For
            // example, 50 used with 5 overage gives orije 55, unless the overage was cleared
            // above.
            orije = oriuses.get(key) + overage;

            // 一个券账户的应退款=该账户用券合计 减去 新单该账户用券合计（需要补的券）+已进行资金退回的券 减去 已发生退款退回的券
            double already_back_yqkh = 0.0; // 已使用退回券
            double already_back_yqmoney = 0.0; // 已使用退回券的找零额

            already_back_yqkh = PrecisionUtils.doubleConvert(already_back_yqkh + MapUtils.getDouble(already_back_uses, key));
            already_back_yqkh = PrecisionUtils.doubleConvert(already_back_yqkh + MapUtils.getDouble(history_back_yqkh, key));
            already_back_yqkh = PrecisionUtils.doubleConvert(already_back_yqkh + MapUtils.getDouble(current_back_uses, key));

            already_back_yqmoney = PrecisionUtils.doubleConvert(already_back_yqmoney + MapUtils.getDouble(already_back_uses, keyzs));
            already_back_yqmoney = PrecisionUtils.doubleConvert(already_back_yqmoney + MapUtils.getDouble(history_back_yqkh, keyzs));
            already_back_yqmoney = PrecisionUtils.doubleConvert(already_back_yqmoney + MapUtils.getDouble(current_back_uses, keyzs));

            // 经过本单后，该券账户还有的未掉不用券的用券总额
            newje = PrecisionUtils.doubleConvert(orije - newje - already_back_yqkh);

            // 经过本单后，该券账户还有的未掉不用券的找零总额
            newmoney = PrecisionUtils.doubleConvert(MapUtils.getDouble(oriuses, keyzs) + overage
                    - MapUtils.getDouble(newuses, keyzs) - already_back_yqmoney);

            // 没有差额，且本次退货未全部退回该券时，无需处理
            if (!(Math.abs(newje) > 0)
                    && (current_back_uses == null || !current_back_uses.containsKey(key)
                    || already_back_uses == null || !already_back_uses.containsKey(key)
                    || PrecisionUtils.doubleCompare(orije - already_back_uses.get(key), 0, 2) > 0)) {
                continue;
            }

            EventCalcItemGroup itemgroup = new EventCalcItemGroup();
            itemgroup.setOrder(order);

            // 放入退券使用的商品ITEM记录
            for (int i = 0; i < order.getSell_details().size(); i++) {
                List<OrderCopUsesAllotBean> uses = order.getSell_details().get(i).getCoupon_uses();
                if (uses == null) continue;

                // 记录包含的ITEM明细
                for (OrderCopUsesAllotBean use : uses) {
                    if (cop_group.equalsIgnoreCase(use.getCoupon_group())
                            && cop_type.equalsIgnoreCase(use.getCoupon_type())) {
                        itemgroup.addItems(-1, i, 0, order.getSell_details().get(i).getSale_amount());
                        itemgroup.setHjcjj(PrecisionUtils.doubleConvert(itemgroup.getHjcjj() + order.getSell_details().get(i).getSale_amount()));
                        break;
                    }
                }
            }
            if (itemgroup.getItemsCount() <= 0) {
                itemgroup = getAllotAllItemGroup(order);
            }

            String payusename = "用券";
            if ("01".equalsIgnoreCase(cop_group)) {
                payusename = "积分消费";
            } else if ("03".equalsIgnoreCase(cop_group)) {
                payusename = "余额";
            }

            // This branch claws the value back from refunds. The else branch returns coupon value
            // to the customer from the original coupon payments.
            if (newje <= 0) {
                // =0表示券全部用完，无钱可退，属于未退商品不足用券条件
                // <0表示存在用券冲账后仍有，属于未退商品不足用券条件
                String msg = "";
                double khje = 0;

                if (newje < 0) {
                    // 冲账部分等于券部分未退部分
                    khje = Math.abs(newje);
                    msg = "未退商品还够" + payusename + "条件";
                } else {
                    // 已经全部退回过，按本次退货的用券金额处理
                    khje = current_back_uses.get(key);
                    msg = payusename + "已经全部退回";
                }

                // 找原退款
                OrderSellPayBean tkpay = null;
                for (int i = 0; i < orderpays.size(); i++) {
                    OrderSellPayBean pay = orderpays.get(i);
                    if (cop_group.equalsIgnoreCase(pay.getCoupon_group())
                            && cop_type.equalsIgnoreCase(pay.getCoptype())) {
                        tkpay = pay;
                        break;
                    }
                }

                String desc = "扣回" + payusename + "退款不退" + payusename + "(" + msg + ")";
                String khtype = EventConstant.AccountRefundTypeUse.get(cop_group);
                OrderSellPayBean khpay = createReturnKHPay(khtype, "扣回" + payusename + "退款", desc, khje);
                khpay.setCoupon_group(cop_group);
                khpay.setCoptype(cop_type);

                // When an original refund line exists, its rate converts the amount to money, and
                // that money becomes the compensation amount used below.
                if (tkpay != null) {
                    khpay.setRate(tkpay.getRate());
                    khpay.setMoney(PrecisionUtils.doubleConvert(khpay.getAmount() * khpay.getRate()));
                    khje = khpay.getMoney();
                    // 优先扣券原退款
                    khpay = chargeReturnKHPay(orderpays, tkpay.getPaycode(), tkpay.getCoupon_group(), tkpay.getCoptype(), itemgroup, khpay);
                } else {
                    // 看有无其它券退款可以最先退回
                    khpay = chargeReturnKHPay(orderpays, null, cop_group, cop_type, itemgroup, khpay);
                }

                // chargeReturnKHPay returns the part it could not cover. Whatever remains after
                // the coupon refunds is charged to the real refund.
                if (khpay.getMoney() > 0) {
                    // 优先实有退款退回
                    String paycode = "SYTK";
                    if (sytkpay != null) {
                        paycode = sytkpay.getPaycode();
                    }

                    chargeReturnKHPay(orderpays, paycode, null, null, itemgroup, khpay);
                }

                // 生成一笔补偿退款
                desc = "扣回" + payusename + "退款补偿(" + msg + ")";

                // 初始化成实有退款
                if (sytkpay != null) {
                    // The compensation line copies the real refund's payment code and rate when
                    // one exists. Flag "1" and the refund type are set afterwards, so these fields
                    // always override the copy.
                    khpay = (OrderSellPayBean) sytkpay.clone();
                } else {
                    khpay = new OrderSellPayBean();
                    khpay.setPaycode("SYTK");
                    khpay.setPaytype("SYTK");
                }
                khpay.setFlag("1");
                khpay.setPaytype(khtype);
                khpay.setPayname("扣回" + payusename + "退款补偿");
                khpay.setPaymemo(desc);
                // A rate of 0 or less is forced to 1 so that the division below cannot divide by
                // zero.
                if (khpay.getRate() <= 0) {
                    khpay.setRate(1);
                }
                khpay.setMoney(khje);
                khpay.setAmount(PrecisionUtils.doubleConvert(khpay.getMoney() / khpay.getRate()));
                khpay.setRemain_charge(khpay.getMoney());
                khpay.setRownoid(String.valueOf(UniqueID.getUniqueID()));
                orderpays.add(khpay);
                khpay.setRowno(orderpays.size());
                allotReturnKHPay(khpay, itemgroup);
            } else {
                // khje is the part of the clawback that is not covered by the change refund. If it
                // is 0 or less, only the overage portion is being returned.
                double khje = PrecisionUtils.doubleConvert(newje - overage); // 找零部分不退

                // 找原订单用券，并退回，本部分属于未退商品不够退回用券条件
                OrderSellPayBean tkpay = null;
                // The loop walks the original payments from last to first, so the most recent
                // coupon payments are returned first, until newje is used up.
                for (int i = original_order.getSell_payments().size() - 1; i >= 0; i--) {
                    OrderSellPayBean pay = original_order.getSell_payments().get(i);
                    if (cop_group.equalsIgnoreCase(pay.getCoupon_group()) && cop_type.equalsIgnoreCase(pay.getCoptype())) {
                        tkpay = pay;

                        // 直接退回使用券
                        OrderSellPayBean paynew = (OrderSellPayBean) pay.clone();

                        // 金额=本单还必须退的金额
                        if (paynew.getAmount() > newje) {
                            paynew.setAmount(newje);
                        }
                        paynew.setMoney(newmoney);

                        // 退货时，原始单据用券
                        paynew.setFlag("5");

                        // 溢余未处理时，放在这一笔处理
                        if (overage > 0 && PrecisionUtils.doubleCompare(paynew.getMoney(), overage, 2) >= 0) {
                            paynew.setOverage(overage);
                            overage = 0;

                            newmoney = PrecisionUtils.doubleConvert(newmoney - paynew.getOverage());
                        } else {
                            paynew.setOverage(0);
                        }
                        paynew.setOverpay(0);

                        // 设置退货剩余未用完的金额
                        paynew.setRemain_charge(paynew.getMoney());
                        paynew.setCoupon_pay_token(null); // 本笔用券退回，不需要解冻
                        paynew.setCoupon_trace_seqno(0L); // 本笔用券退回，无需通知调用接口方

                        if (khje > 0) {
                            paynew.setPaymemo("退回多收的" + payusename + "(未退商品不够" + payusename + "条件)");
                        } else {
                            paynew.setPayname(paynew.getPayname() + "(溢余部分)");
                            paynew.setPaymemo("退回多收的" + payusename + "(溢余部分)");
                        }

                        // 按退券比例计算退回发生费用
                        if (pay.getMoney() == 0) {
                            paynew.setCash_cost(0);
                        } else {
                            paynew.setCash_cost(pay.getCash_cost() * paynew.getMoney() / pay.getMoney());
                        }

                        paynew.setRownoid(String.valueOf(UniqueID.getUniqueID()));
                        orderpays.add(paynew);
                        paynew.setRowno(orderpays.size());

                        allotReturnKHPay(paynew, itemgroup);

                        newje = PrecisionUtils.doubleConvert(newje - paynew.getAmount());

                        // 需退的金额已经处理完
                        if (newje <= 0) break;
                    }
                }

                // 当前单据金还不够来退单的券退款，需要全部扣真实钱的退款
                if (khje > 0) {
                    String desc = payusename + "扣回需补现(未退商品不够" + payusename + "条件)";
                    String khtype = EventConstant.AccountRefundTypeUse.get(cop_group);
                    OrderSellPayBean khpay = createReturnKHPay(khtype, payusename + "扣回", desc, khje);
                    khpay.setCoupon_group(cop_group);
                    khpay.setCoptype(cop_type);
                    if (tkpay != null) {
                        khpay.setRate(tkpay.getRate());

                        // 剩余部分再扣溢余的汇率
                        khpay.setMoney(newmoney - PrecisionUtils.doubleConvert(overage * khpay.getRate()));
                        khje = khpay.getMoney();
                    }

                    // 优先实有退款退回
                    String paycode = "SYTK";
                    if (sytkpay != null) {
                        paycode = sytkpay.getPaycode();
                    }

                    chargeReturnKHPay(orderpays, paycode, null, null, itemgroup, khpay);
                }
            }
        }
    }

    /**
     * 处理折扣扣回，需找找原折扣，然后进行对比，先优惠券，再现金退款，再实有款
     * 分商品行处理时，不处理商品行品种的折扣，把未处理的折扣金额统一处理
     *
     * @param order 源单
     * @param output        计算引擎输出
     * @param already_back_cjj 已经退过的销售额
     * @param already_back_zkkh 已经退过的折扣
     * @param original_order 原订单
     * @param calc_order 计算后的订单
     * @param orderpays 找原支付方式
     * @param sytkpay 实有退款
     */
    protected void calcBackZKKH(OrderMainBean order, CalcOutputBean output,
                                double already_back_cjj, double already_back_zkkh,
    		OrderMainBean original_order, OrderMainBean calc_order,
    		List<OrderSellPayBean> orderpays,
    		OrderSellPayBean sytkpay, double already_back_giftkh) throws Exception{
        // bccjj is this return's net payable, excluding freight actually charged and rounding
        // overage. sycjj and orcjj apply the same measure to the trial and original orders.
        double bccjj = PrecisionUtils.doubleConvert(order.getOught_pay() - order.getFreight_fact() - order.getSswr_overage());
        double sycjj = PrecisionUtils.doubleConvert(calc_order.getOught_pay() - calc_order.getFreight_fact() - calc_order.getSswr_overage()); //新差价
        double orcjj = PrecisionUtils.doubleConvert(original_order.getOught_pay() - original_order.getFreight_fact() - original_order.getSswr_overage()); //原差价
        // A positive zkkh means discount must be clawed back; a negative one means compensation is
        // owed. For example, already returned 30, this return 20, trial 40, original 100, with 5
        // discount already clawed gives -15, so compensation is due.
        double zkkh = PrecisionUtils.doubleConvert(already_back_cjj + bccjj + sycjj - orcjj - already_back_zkkh);
        
        // 本笔退货退单中赠品折扣合计
        double bcgiftzk = 0;
        for(int i = 0; i < order.getSell_details().size(); i++){
        	OrderSellDetailBean sell = order.getSell_details().get(i);
        	if(sell.getPop_details() == null) continue;
            for (int j = 0; j < sell.getPop_details().size(); j++) {
                OrderSellPopBean pop = sell.getPop_details().get(j);
                if("GIFT".equalsIgnoreCase(pop.getPop_policy_group())){
                	bcgiftzk += pop.getDiscount_amount();
                }
            }
        }
    	// Gift discount still to settle is the amount already clawed for gifts minus the gift
    	// discount on this return.
    	double giftzkkh = PrecisionUtils.doubleConvert(already_back_giftkh - bcgiftzk);
    	// 需要补折扣或者需要扣回折扣
        if(Math.abs(zkkh) > 0 || Math.abs(giftzkkh) > 0){
            EventCalcItemGroup itemgroup = new EventCalcItemGroup();
            itemgroup.setOrder(order);

            // 放入打折使用商品明细
            for (int i = 0; i < order.getSell_details().size(); i++) {
                List<OrderSellPopBean> pops = order.getSell_details().get(i).getPop_details();
                if (pops == null || pops.size() <= 0) continue;

                // 条件为：1、条件行不退：会员,打折方案、满赠方案
                boolean exist = false;
                for (OrderSellPopBean pop : pops) {
                    if ("VIP".equalsIgnoreCase(pop.getPop_policy_group())
                            || EventConstant.POLICY_DISCOUNT.containsKey(pop.getPop_policy_group())
                            || "GRANT".equalsIgnoreCase(pop.getPop_policy_group())) {
                        continue;
                    }
                    // 2、构成其它营销条件的行条件行不退
                    if (PrecisionUtils.doubleCompare(pop.getDiscount_amount(), 0d, 2) > 0) {
                        exist = true;
                        break;
                    }
                }

                if (exist) {
                    itemgroup.addItems(-1, i, 0, order.getSell_details().get(i).getSale_amount());
                    itemgroup.setHjcjj(PrecisionUtils.doubleConvert(itemgroup.getHjcjj() + order.getSell_details().get(i).getSale_amount()));
                }
            }
            if (itemgroup.getItemsCount() <= 0) {
                itemgroup = getAllotAllItemGroup(order);
            }
            
            // 赠品折扣折扣和其它折扣分开处理，优先处理赠品折扣部分
        	double otherzkkh = PrecisionUtils.doubleConvert(zkkh - giftzkkh);
        	for(int i = 0; i < 2; i++){
        		if (i == 0){
        			zkkh = giftzkkh;
        		}else{
        			zkkh = otherzkkh;
        		}
        		if(zkkh > 0){
                    String desc = i == 0 ? "赠品折扣扣回" : "折扣扣回冲抵退款(未退商品不够折扣条件)";
                    OrderSellPayBean khpay = createReturnKHPay("ZKKH", "折扣扣回", desc, zkkh);
                    // 优先扣折扣退回
                    khpay = chargeReturnKHPay(orderpays, null, "02", null, itemgroup, khpay);

                    if (khpay.getMoney() > 0) {
                        khpay = chargeReturnKHPay(orderpays, null, "03", null, itemgroup, khpay);
                    }

                    if (khpay.getMoney() > 0) {
                        // 优先实有退款退回
                        String paycode = "SYTK";
                        if (sytkpay != null) {
                            paycode = sytkpay.getPaycode();
                        }

                        chargeReturnKHPay(orderpays, paycode, null, null, itemgroup, khpay);
                    }
        		}else if (zkkh < 0) {
                    // 未退商品还够折扣条件，生成一笔实有补偿退款
                    String desc = i == 0 ? "赠品折扣补偿退款" : "折扣扣回补偿退款(未退商品还够折扣条件)";
                    OrderSellPayBean khpay = null;
                    if (sytkpay != null) {
                        khpay = (OrderSellPayBean) sytkpay.clone();
                    } else {
                        khpay = new OrderSellPayBean();
                        khpay.setPaycode("SYTK");
                    }
                    khpay.setFlag("1");
                    khpay.setPaytype("ZKKH");
                    khpay.setPayname(i == 0 ? "赠品折扣补偿" : "折扣补偿");
                    khpay.setPaymemo(desc);
                    // A rate of 0 or less is forced to 1 so that the amount division cannot divide
                    // by zero.
                    if (khpay.getRate() <= 0) {
                        khpay.setRate(1);
                    }
                    khpay.setMoney(Math.abs(zkkh));
                    khpay.setAmount(PrecisionUtils.doubleConvert(khpay.getMoney() / khpay.getRate()));
                    khpay.setRownoid(String.valueOf(UniqueID.getUniqueID()));
                    orderpays.add(khpay);
                    khpay.setRowno(orderpays.size());
                    allotReturnKHPay(khpay, itemgroup);
                }
        	}
        }
    }
    
    /**
     * 处理运费扣回，需找原单运费，没有，则本次退的商品都进行扣回
     *
     * @param order 源单
     * @param output 计算引擎输出
     * @param already_back_yfkh 已经退过的运费
     * @param original_order 原订单
     * @param calc_order 计算后的订单
     * @param orderpays 找原支付方式
     * @param sytkpay 实有退款
     */
    protected void calcBackYFKH(OrderMainBean order, CalcOutputBean output,
                                double already_back_yfkh,
                                OrderMainBean original_order, OrderMainBean calc_order,
                                List<OrderSellPayBean> orderpays,
                                OrderSellPayBean sytkpay) throws Exception{
        // This is the freight reduction granted on the original order. Without a reduction there
        // is nothing to claw back.
        double yfjm = PrecisionUtils.doubleConvert(original_order.getFreight() - original_order.getFreight_fact());
        if(yfjm <= 0) return;
        
        double newjm = 0;
        newjm = PrecisionUtils.doubleConvert(calc_order.getFreight() - calc_order.getFreight_fact());
        
        // The clawback is the reduction the trial order loses. A gain in the reduction is treated
        // as 0, and a full return claws nothing back.
        newjm = PrecisionUtils.doubleConvert(yfjm - newjm);
        if(newjm < 0) newjm = 0;
        if(calc_order.getSell_details() == null || calc_order.getSell_details().size() <= 0) newjm = 0; // 全退单
        
        // Amounts clawed back on earlier returns are subtracted, so the same freight is never
        // charged twice.
        newjm = PrecisionUtils.doubleConvert(newjm - already_back_yfkh); // 新单扣除的运费
        if(newjm > 0){
            EventCalcItemGroup itemgroup = new EventCalcItemGroup();
            itemgroup.setOrder(order);

            // 放入运费减免使用商品明细
            for (int i = 0; i < order.getSell_details().size(); i++) {
                List<OrderSellPopBean> pops = order.getSell_details().get(i).getPop_details();
                if (pops == null || pops.size() <= 0) continue;

                boolean exist = false;
                for (OrderSellPopBean pop : pops) {
                    if ("FREIGHT".equalsIgnoreCase(pop.getPop_policy_group())) {
                        exist = true;
                        break;
                    }
                }
                if (exist) {
                    itemgroup.addItems(-1, i, 0, order.getSell_details().get(i).getSale_amount());
                    itemgroup.setHjcjj(PrecisionUtils.doubleConvert(itemgroup.getHjcjj() + order.getSell_details().get(i).getSale_amount()));
                }
            }
            if (itemgroup.getItemsCount() <= 0) {
                itemgroup = getAllotAllItemGroup(order);
            }
            
            String desc = "运费扣回冲抵退款(未退商品不够运费条件)";
            OrderSellPayBean khpay = createReturnKHPay("YFKH", "运费扣回", desc, newjm);

            // 优先扣折扣退回
            khpay = chargeReturnKHPay(orderpays, null, "02", null, itemgroup, khpay);

            if (khpay.getMoney() > 0) {
                khpay = chargeReturnKHPay(orderpays, null, "03", null, itemgroup, khpay);
            }

            if (khpay.getMoney() > 0) {
                // 优先实有退款退回
                String paycode = "SYTK";
                if (sytkpay != null) {
                    paycode = sytkpay.getPaycode();
                }

                chargeReturnKHPay(orderpays, paycode, null, null, itemgroup, khpay);
            }
        }
    }
}
