/*
 * Freight-discount policy. It narrows the base ladder match with a region/market/supplier filter
 * taken from cstr3. It then reduces the order's actual freight either by capping it at a fixed
 * amount (prcmode "1") or by adding a per-multiple discount (prcmode "3"). Both modes update
 * order.freight_fact and the freight fields of calc_out. The reduction is then shared out over the
 * calculation items as freight_amount on each item's pop detail, and the method reports 0 as the
 * line discount.
 */
package com.calnotor.omp.event.calc;

import com.calnotor.ocp.common.util.PrecisionUtils;
import com.calnotor.ocp.common.util.Utils;
import com.calnotor.omp.event.entity.event.EvtPolicyLadderBean;
import com.calnotor.omp.event.entity.order.OrderSellDetailBean;
import com.calnotor.omp.event.entity.order.OrderSellPopBean;

import org.springframework.util.StringUtils;

/**
 * 邮费策略
 */
public class FreightPolicy extends CommonCalc {

    @Override
    protected int matchLadderCondition(EvtPolicyLadderBean ladrule) {
        // A negative result from the base check means no match and is passed straight through;
        // otherwise it is the ladder multiple, which is returned if the filters below pass.
        int lbs = super.matchLadderCondition(ladrule);
        if (lbs < 0) {
            return lbs;
        }

        // 判断地区/门店/供应商
        boolean ok = true;
        // The format is "region-markets-suppliers"; every part is optional and a leading "!"
        // negates it. For example "GD-!M1,M2" needs receive_dist GD and a first-item market other
        // than M1 or M2.
        String[] ss = ladrule.getCstr3().split("-");

        // 地区条件可以不填写
        if (ss.length > 0) {
            String s = ss[0].trim();
            if (!StringUtils.isEmpty(s)) {
                if (s.startsWith("!")) {
                    s = s.substring(1);
                    // The region is a single value compared without case against the receiving
                    // district, not a list.
                    if (s.equalsIgnoreCase(order.getReceive_dist())) {
                        ok = false;
                    }
                } else if (!s.equalsIgnoreCase(order.getReceive_dist())) {
                    ok = false;
                }
            }
        }
        if (ss.length > 1) {
            String s = ss[1].trim();
            if (!StringUtils.isEmpty(s)) {
                // Only the first calculation item's market is tested, so item 0 decides for the
                // whole group.
                String key = calcitems.getItemsSellBean(0).getMarket();
                if (s.startsWith("!")) {
                    s = s.substring(1);
                    // The negated form fails only when the key is present and listed, so an empty
                    // key passes; the plain form fails on an empty key.
                    if (!StringUtils.isEmpty(key)
                            && Utils.stringArrayContainsKey(s.split(","), key, true)) {
                        ok = false;
                    }
                } else if (StringUtils.isEmpty(key)
                        || !Utils.stringArrayContainsKey(s.split(","), key, true)) {
                    ok = false;
                }
            }
        }
        if (ss.length > 2) {
            String s = ss[2].trim();
            if (!StringUtils.isEmpty(s)) {
                String key = calcitems.getItemsSellBean(0).getSupplier();
                if (s.startsWith("!")) {
                    s = s.substring(1);
                    if (!StringUtils.isEmpty(key)
                            && Utils.stringArrayContainsKey(s.split(","), key, true)) {
                        ok = false;
                    }
                } else if (StringUtils.isEmpty(key)
                        || !Utils.stringArrayContainsKey(s.split(","), key, true)) {
                    ok = false;
                }
            }
        }
        // Any failed part rejects the ladder with -1 even though the base match succeeded.
        return ok ? lbs : -1;
    }


    @Override
    protected double calcLadderResult(double popje, EvtPolicyLadderBean ladrule, int laderbs, boolean loopladder, double sysl, double syje) {

        // There is nothing to discount once the actual freight is already zero or below.
        if (order.getFreight_fact() <= 0) {
            return 0.0;
        }

        // Only mode "1" with popje >= 0 (a cap, where 0 means free freight) or mode "3" with a
        // positive popje goes on.
        if (!(("1".equals(ladrule.getPrcmode()) && ladrule.getPopje() >= 0) || ("3".equals(ladrule.getPrcmode()) && ladrule.getPopje() > 0))) {
            return 0.0;
        }

        // 计算运费优惠金额
        popje = 0.0;

        // 统一按照最终邮费级别计算
        if ("1".equals(ladrule.getPrcmode())) {
            // 邮费金额级别计算
            if (PrecisionUtils.doubleCompare(order.getFreight_fact(), ladrule.getPopje(), 2) > 0) {
                calc_out.setFreight_pop_mode("1");
                calc_out.setFreight_pop_amount(PrecisionUtils.doubleConvert(ladrule.getPopje()));
                popje = PrecisionUtils.doubleConvert(order.getFreight_fact() - calc_out.getFreight_pop_amount());
                order.setFreight_fact(calc_out.getFreight_pop_amount());
            }
        } else if ("3".equals(ladrule.getPrcmode())) {
            // 邮费折扣级别计算
            double je = 0.0;
            // After an earlier mode-1 cap, the discount so far is freight minus freight_fact;
            // otherwise it is the running total kept in freight_pop_amount.
            if ("1".equals(calc_out.getFreight_pop_mode())) {
                je = PrecisionUtils.doubleConvert(order.getFreight() - order.getFreight_fact());
            } else {
                je = calc_out.getFreight_pop_amount();
            }
            double lastje = je;
            // Example: freight 10, prior discount 2, popje 3, laderbs 2 give je 8, new popje 6,
            // and freight_fact 8-6 = 2. The total never exceeds the original freight, and
            // freight_fact is clamped at 0.
            je = PrecisionUtils.doubleConvert(je + ladrule.getPopje() * laderbs);
            if (PrecisionUtils.doubleCompare(je, order.getFreight(), 2) > 0) {
                je = order.getFreight();
            }
            // Mode "0" with the running total lets a later mode-3 ladder keep adding to this
            // discount.
            calc_out.setFreight_pop_mode("0");
            calc_out.setFreight_pop_amount(je);
            popje = PrecisionUtils.doubleConvert(je - lastje);
            je = PrecisionUtils.doubleConvert(order.getFreight_fact() - popje);
            if (je < 0) {
                je = 0.0;
            }
            order.setFreight_fact(je);
        } else {
            // 不处理
            return 0.0;
        }

        if (popje < 0) {
            popje = 0.0;
        }

        // 按照商品占比分摊运费优惠金额
        if (popje > 0.0) {

            // 标识存在商品行优惠
            calcitems.setExistpop(true);
            double ftje = 0.0;

            // 首先对商品排序
            allotSortItems(calcitems);

            // 然后计算商品分摊运费优惠金额
            for (int j = 0; j < calcitems.getItemsCount(); j++) {

                OrderSellDetailBean sg = calcitems.getItemsSellBean(j);

                double zke = 0.0;
                // 存在剩余金额
                if (PrecisionUtils.doubleCompare(popje - ftje, 0.0, 2) > 0) {
                    // allotScaleDiscount gives item j its share of popje, given the ftje already
                    // handed out.
                    zke = allotScaleDiscount(calcitems, j, sg, popje, ftje, 0.0,isPopZsz(rule));
                }

                // 控制不能超过剩余分摊金额
                if (zke > 0.0) {
                    // Shares before the last item are rounded to the policy precision, and every
                    // share is clamped to what is left, so the shares never sum above popje.
                    if (j != (calcitems.getItemsCount() - 1)) {
                        zke = OrderSellDetailBean.calcPrecisionDiscount(zke, rule.getPolicy().getPrcprecision(), "0");
                    }
                    if (PrecisionUtils.doubleCompare(zke, popje - ftje, 2) > 0) {
                        zke = PrecisionUtils.doubleConvert(popje - ftje);
                    }
                }

                // 创建优惠明细
                OrderSellPopBean pop = addSellPopDetail(sg, 0.0, rule.getItem().getPoplsjzkfd());

                // 累加运费优惠金额
                pop.setFreight_amount(PrecisionUtils.doubleConvert(pop.getFreight_amount() + zke));
                ftje += zke;
            }
        }
        // Always 0: the freight saving is recorded on the freight fields and not as a line
        // discount.
        return 0.0;
    }
}
