package com.calnotor.omp.event.component;

import com.alibaba.fastjson.JSONObject;
import com.calnotor.ocp.common.util.PrecisionUtils;
import com.calnotor.omp.event.entity.calc.CalcOutputBean;
import com.calnotor.omp.event.entity.calc.CalcOutputGiftBean;
import com.calnotor.omp.event.entity.calc.EventCalcRule;
import com.calnotor.omp.event.entity.order.OrderMainBean;
import com.calnotor.omp.event.entity.order.OrderSellDetailBean;
import com.calnotor.omp.event.entity.order.OrderSellPayBean;
import com.calnotor.omp.event.entity.order.OrderSellPopBean;
import com.calnotor.omp.event.intf.OrderSaveService;
import com.calnotor.omp.event.intf.SaleReturnService;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.springframework.util.StringUtils;

public class SaleReturnImpl extends PromotionImpl implements SaleReturnService {

    /**
     * 退货计算
     * 
     * @param calc_order 退货计算订单
     * @param output     计算输出
     * @param nokhzk     为 true 时只计算补退款，不重算促销
     * @param order      退货单，用于判断行是否已在退货单中
     **/
    protected void calcBackRemainderPromotin(OrderMainBean calc_order, CalcOutputBean output, boolean nokhzk,
            OrderMainBean order) throws Exception {

        List<OrderSellDetailBean> gifts = new ArrayList<OrderSellDetailBean>(); // 记录被退的赠品商品

        for (int i = 0; i < calc_order.getSell_details().size(); i++) {

            OrderSellDetailBean sellitem = calc_order.getSell_details().get(i);
            if ("0".equals(sellitem.getFlag())) {

                if (sellitem.getPop_details() != null) {
                    for (int j = 0; j < sellitem.getPop_details().size(); j++) {
                        if ("GIFT".equalsIgnoreCase(sellitem.getPop_details().get(j).getPop_policy_group())) {
                            // A GIFT promotion discounts the whole list amount, so a returned gift
                            // row nets to zero before countDiscount runs.
                            sellitem.getPop_details().get(j).setDiscount_amount(sellitem.getList_amount());
                        }
                    }
                    sellitem.countDiscount();
                }

                gifts.add(sellitem);
                // Flag "0" rows are returned gifts: they leave the list before promotion
                // recalculation and only come back, limited by gift quantity, after it. Removing
                // shifts later rows down, so i is decremented to avoid skipping the next row.
                calc_order.getSell_details().remove(i);
                i--;
                continue;
            }

            if (sellitem.getQty() <= 0) {
                sellitem.setQty(0);
            }

            List<OrderSellPopBean> pops = sellitem.getPop_details();
            if (pops != null && pops.size() > 0) {
                List<Long> poplist = new ArrayList<Long>();

                for (OrderSellPopBean pop : pops) {
                    if ("G".equalsIgnoreCase(pop.getPop_flag()))
                        continue;

                    // Rows with no quantity left keep their promotion entries but carry no
                    // discount.
                    if (sellitem.getQty() <= 0) {
                        pop.setDiscount_amount(0);
                    } else if ("GRANT".equals(pop.getPop_policy_group()) || "RANDOM".equals(pop.getPop_policy_group())) {
                        // 赠送和抽奖按退货数量比例重算折扣，原数量存放在 original_billno 中
                        double amount = pop.getDiscount_amount();
                        // original_billno holds the original quantity as text here; it must parse
                        // as a number or parseDouble throws. It is cleared further down once the
                        // ratio has been used.
                        double sl = PrecisionUtils.doubleConvert(Double.parseDouble(sellitem.getOriginal_billno()), 4);

                        if (sellitem.getQty() > 0 && sl > 0) {

                            boolean lexist = false;
                            for (int m = 0; m < order.getSell_details().size(); m++) {
                                OrderSellDetailBean backitem = order.getSell_details().get(m);
                                if (sellitem.getRowno() == backitem.getOriginal_rowno()) {
                                    lexist = true;
                                }
                            }

                            // 退货单中不存在的行才按比例重算
                            if (!lexist)
                                pop.setDiscount_amount(PrecisionUtils.doubleConvert(amount / sl * sellitem.getQty(), 2));
                        }
                    }
                    poplist.add(Long.valueOf(pop.getPop_seqno()));
                }

                if (poplist != null && poplist.size() > 0) {

                    // 查找行上促销对应的规则
                    List<EventCalcRule> itemrules = doSearchItemPopRule(calc_order, sellitem.getMana_unit(), poplist,
                            output);
                    sellitem.setPop_rules(itemrules);
                }
            }

            // Row numbers are rewritten to be contiguous after gift rows were removed, so later
            // rowno matching sees the new numbering.
            sellitem.setRowno(i + 1);
            sellitem.setOriginal_billno(null);
            sellitem.countDiscount();
        }

        String extcode = null;
        boolean isextjjg = false;

        OrderSaveService ordersave = OrderSaveImpl.getInstance();
        for (int i = 0; i < calc_order.getSell_details().size(); i++) {
            OrderSellDetailBean sellitem = calc_order.getSell_details().get(i);

            // 支持一笔订单做多个场外换购
            if ("B".equals(sellitem.getFlag())) {

                String billno = sellitem.getItemcode();
                // Item codes containing "-" are loaded under the "@SYJH" prefix; others are loaded
                // by the code as is.
                if (sellitem.getItemcode().indexOf("-") > 0)
                    billno = "@SYJH" + billno;

                OrderMainBean ord = ordersave.loadOrder(calc_order.getEnt_id(), billno, false, calc_order.getMarket());

                calc_order.setOriginal_billno(sellitem.getItemcode());

                sellitem.setOrderrule(ord);

                CalcOutputBean output1 = new CalcOutputBean();

                for (OrderSellDetailBean sell : ord.getSell_details()) {
                    List<OrderSellPopBean> pops = sell.getPop_details();
                    if (pops == null)
                        continue;

                    List<Long> poplist = new ArrayList<Long>();
                    for (OrderSellPopBean pop : pops) {
                        poplist.add(Long.valueOf(pop.getPop_seqno()));
                    }

                    if (poplist != null && poplist.size() > 0) {

                        // 查找原订单行上促销对应的规则
                        List<EventCalcRule> itemrules = doSearchItemPopRule(ord, sellitem.getMana_unit(), poplist,
                                output1);
                        sell.setPop_rules(itemrules);
                    }

                    sell.setOrderrule(ord);
                    sell.setOriginal_billno(sellitem.getItemcode());
                    // This is set only when at least one original row has promotions, and only
                    // then are the appended rows removed after recalculation.
                    isextjjg = true;

                    // Rows of the original exchange order are appended to calc_order while this
                    // loop runs, so the loop also visits them. They carry original_billno, so they
                    // never set extcode.
                    calc_order.getSell_details().add(sell);
                }

                sellitem.setItemname("场外换购原订单[" + ord.getBillno() + "]");
                sellitem.setOrderrule(ord);

            } else {

                if (StringUtils.isEmpty(sellitem.getOriginal_billno()) && !"8".equalsIgnoreCase(sellitem.getFlag())) {
                    extcode = sellitem.getItemcode();
                }
            }
        }

        // 计算补退款金额
        calc_order.calcRemainderPay();

        // When nokhzk is true, only the remainder payment is computed. Gift limits, promotion
        // recalculation and the restoring of pay discounts are all skipped.
        if (nokhzk) {
            return;
        }

        // 先记录各行的支付折扣，重算后再加回
        Map<String, List<OrderSellPopBean>> paydiscountmap = null;

        if (calc_order.getSell_details() != null && calc_order.getSell_details().size() > 0) {
            for (int i = 0; i < calc_order.getSell_details().size(); i++) {
                OrderSellDetailBean sellitem = calc_order.getSell_details().get(i);

                List<OrderSellPopBean> pops = sellitem.getPop_details();
                if (pops != null) {
                    for (OrderSellPopBean pop : pops) {

                        if ("PAYDISCOUNT".equalsIgnoreCase(pop.getPop_policy_group())) {
                            if (paydiscountmap == null)
                                paydiscountmap = new HashMap<String, List<OrderSellPopBean>>();

                            // The key is the row index before recalculation. Restoring by index
                            // assumes the same rows sit at the same positions afterwards.
                            String key = String.valueOf(i);
                            if (paydiscountmap.get(key) == null) {
                                paydiscountmap.put(key, new ArrayList<OrderSellPopBean>());
                            }

                            paydiscountmap.get(key).add(pop);
                        }
                    }
                }
            }
        }

        output.setBack_recalc("BACK");
        output.setCalc_scene("COLLECT");
        output.setCalc_result("2");
        output.setCalc_mode("2");

        // 清除汇总促销后重算促销
        clearCollectPromotion("BACK", calc_order);

        calcPromotion(calc_order, output);

        // 按赠品可退数量限制退回的赠品
        if (gifts != null && gifts.size() > 0 && output.getGifts() != null && output.getGifts().size() > 0) {
            for (CalcOutputGiftBean g : output.getGifts()) {

                // Gift entries with no quantity left to return, within 4 decimals, are skipped.
                if (PrecisionUtils.doubleCompare(g.getLimit_qty(), 0, 4) <= 0)
                    continue;

                OrderSellDetailBean lastgft = null;
                for (OrderSellDetailBean gft : gifts) {
                    if (gft.getItemcode().equalsIgnoreCase(g.getCode())) {
                        // At most the limit quantity is returned, and the limit shrinks by the
                        // amount taken. Example: limit 3 with a returned row of 5 gives a quantity
                        // of 3 and a limit of 0.
                        double sl = Math.min(gft.getQty(), g.getLimit_qty());
                        gft.setQty(sl); // 退货数量减少了

                        g.setLimit_qty(PrecisionUtils.doubleConvert(g.getLimit_qty() - sl, 4));

                        lastgft = gft;
                        // Only the first matching gift row per output gift is capped and re-added.
                        // Gift rows that never match stay out of calc_order.
                        break; // 取第一个
                    }
                }

                if (lastgft != null) {
                    // 在促销计算之后加入，不参与折扣分摊
                    calc_order.getSell_details().add(lastgft);
                }
            }
        }

        // 移除场外换购原订单的明细行
        if (isextjjg) {

            boolean havechk = true;
            for (int i = 0; i < calc_order.getSell_details().size(); i++) {
                OrderSellDetailBean sellitem = calc_order.getSell_details().get(i);
                if (!StringUtils.isEmpty(sellitem.getOriginal_billno())) {
                    // This drops every row with an original_billno, which after the first loop
                    // means only rows appended from exchange orders.
                    calc_order.getSell_details().remove(i);
                    i--;
                } else if (!"B".equals(sellitem.getFlag())) {
                    havechk = false;
                }
            }

            // 重算补退款
            calc_order.calcRemainderPay();
        }

        // 把记录的支付折扣加回对应行
        if (paydiscountmap != null) {
            for (String key : paydiscountmap.keySet()) {
                int i = Integer.parseInt(key);
                List<OrderSellPopBean> pops = paydiscountmap.get(key);
                // The saved index is looked up in the list as it stands after gifts were appended
                // and exchange rows removed.
                OrderSellDetailBean sellitem = calc_order.getSell_details().get(i);

                if (sellitem.getPop_details() == null)
                    sellitem.setPop_details(new ArrayList<OrderSellPopBean>());

                for (OrderSellPopBean pop : pops) {
                    sellitem.getPop_details().add(pop);
                }

                sellitem.countDiscount();
            }

            calc_order.calcRemainderPay();
        }
    }

    /**
     * 换购类型订单，按退货数量比例生成换购商品的退货明细订单
     * 
     * @param order
     * @param calc_order
     * @return
     */
    protected OrderMainBean toExchangeOriginalSellOrder(OrderMainBean order, OrderMainBean calc_order) {

        // This carries only enterprise, bill number, invoice type and consumer. Its sell_details
        // stays null when no back row matches.
        OrderMainBean sim_order = new OrderMainBean();

        sim_order.setEnt_id(order.getEnt_id());
        sim_order.setBillno(order.getBillno());
        sim_order.setInvoice_type(order.getInvoice_type());
        sim_order.setConsumers_id(order.getConsumers_id());

        order.setExchange_salebillno(calc_order.getExchange_salebillno());
        order.setReceive_address("EXCHANGE_BACK");

        // 按退货数量比例换算换购商品数量
        for (OrderSellDetailBean backitem : order.getSell_details()) {

            // Cleared first, so back rows without a matching calc row end with no exchange link.
            backitem.setExchange_salerowno(null);

            for (int i = 0; i < calc_order.getSell_details().size(); i++) {
                OrderSellDetailBean sellitem = calc_order.getSell_details().get(i);
                if (backitem.getOriginal_rowno() == sellitem.getRowno()) {

                    if (sim_order.getSell_details() == null)
                        sim_order.setSell_details(new ArrayList<OrderSellDetailBean>());

                    // exchange_salerowno is a JSON object keyed by original row number. Each value
                    // holds itemcode, unitcode and qty.
                    JSONObject json = JSONObject.parseObject(sellitem.getExchange_salerowno());
                    for (String key : json.keySet()) {

                        JSONObject jsonp = json.getJSONObject(key);
                        double sl = PrecisionUtils
                                .doubleConvert(Double.parseDouble(sellitem.getOriginal_billno()), 4);

                        // Example: exchange qty 2, original qty 4 (from original_billno) and 1
                        // returned gives 2 * (1 / 4) = 0.5.
                        sl = PrecisionUtils.doubleConvert(jsonp.getDoubleValue("qty") * (backitem.getQty() / sl), 4);

                        OrderSellDetailBean item = new OrderSellDetailBean();
                        item.setItemcode(jsonp.getString("itemcode"));
                        item.setUnitcode(jsonp.getString("unitcode"));
                        item.setQty(sl);
                        item.setOriginal_billno(calc_order.getExchange_salebillno());
                        // The key must be an integer string, or parseInt throws.
                        item.setOriginal_rowno(Integer.parseInt(key));

                        sim_order.getSell_details().add(item);
                    }

                    // 记录关联单品行标志
                    backitem.setExchange_salerowno(sellitem.getExchange_salerowno());
                    // Each back row takes its exchange items from the first calc row with the same
                    // row number only.
                    break;
                }
            }
        }

        return sim_order;
    }

    /**
     * 换购类型订单，原订单退款补退款重算订单
     * 
     * @param order
     * @param back_order
     * @param sytkpay
     * @return
     */
    protected OrderMainBean toExchangeBackSellOrder(OrderMainBean order, OrderMainBean back_order,
            OrderSellPayBean sytkpay) {

        // 合并换购退货单上对应行的券
        for (OrderSellDetailBean backitem : order.getSell_details()) {

            if (StringUtils.isEmpty(backitem.getExchange_salerowno()))
                continue;

            JSONObject json = JSONObject.parseObject(backitem.getExchange_salerowno());

            for (int i = 0; i < back_order.getSell_details().size(); i++) {
                OrderSellDetailBean sellitem = back_order.getSell_details().get(i);
                // The back_order rows whose original row number appears in this row's exchange
                // JSON are merged into it.
                if (json.containsKey(String.valueOf(sellitem.getOriginal_rowno()))) {
                    if (backitem.getCoupon_gains() == null) {
                        // When the back row has no list, it takes the sellitem's coupon list as
                        // its own. Later addAll calls then extend that shared list.
                        backitem.setCoupon_gains(sellitem.getCoupon_gains());
                    } else if (sellitem.getCoupon_gains() != null) {
                        backitem.getCoupon_gains().addAll(sellitem.getCoupon_gains());
                    }

                    if (backitem.getCoupon_uses() == null)
                        backitem.setCoupon_uses(sellitem.getCoupon_uses());
                    else if (sellitem.getCoupon_uses() != null)
                        backitem.getCoupon_uses().addAll(sellitem.getCoupon_uses());
                }
            }
        }

        // Payments are taken over from back_order before the remainder is computed, and the
        // remainder payment below is appended to that same list.
        order.setSell_payments(back_order.getSell_payments());

        // 计算补退款金额
        if (order.calcRemainderPay() > 0) {
            List<OrderSellPayBean> orderpays = order.getSell_payments();
            if (sytkpay != null) {
                // A zero or negative rate is forced to 1.0 so that the division by rate below
                // stays defined.
                if (sytkpay.getRate() <= 0)
                    sytkpay.setRate(1.0);
                sytkpay.setMoney(order.getRemain_pay());
                sytkpay.setAmount(PrecisionUtils.doubleConvert(sytkpay.getMoney() / sytkpay.getRate()));

                orderpays.add(sytkpay);
                // The row number is set after adding, so it equals the new list size and is
                // 1-based.
                sytkpay.setRowno(orderpays.size());
            } else {
                OrderSellPayBean pay = new OrderSellPayBean();
                pay.setFlag("2");
                pay.setPaytype("SYTK");
                pay.setPaycode("SYTK");
                pay.setPayname("剩余退款");
                pay.setRate(1.0);
                pay.setAmount(order.getRemain_pay());
                pay.setMoney(order.getRemain_pay());

                orderpays.add(pay);
                pay.setRowno(orderpays.size());
            }

            // The memo goes on the last payment, which is always the one just appended.
            orderpays.get(orderpays.size() - 1).setPaymemo("换货退款补差");

            // This recalculates so remain_pay reflects the added refund.
            order.calcRemainderPay();
        }

        return order;
    }

}
