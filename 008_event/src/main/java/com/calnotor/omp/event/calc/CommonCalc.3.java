package com.calnotor.omp.event.calc;
import com.calnotor.ocp.common.component.BaseService;
import com.calnotor.ocp.common.util.PrecisionUtils;
import com.calnotor.ocp.common.util.SpringBeanFactory;
import com.calnotor.ocp.common.util.Utils;
import com.calnotor.omp.event.entity.calc.CalcConfig;
import com.calnotor.omp.event.entity.calc.EventCalcItemGroup;
import com.calnotor.omp.event.entity.calc.EventCalcRule;
import com.calnotor.omp.event.entity.event.EvtScopeItemBean;
import com.calnotor.omp.event.entity.order.OrderMainBean;
import com.calnotor.omp.event.entity.order.OrderSellDetailBean;
import com.calnotor.omp.event.entity.order.OrderSellPopBean;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import org.springframework.util.StringUtils;

public class CommonCalc extends BaseService implements PromotionObjectIntf {

    protected EventCalcRule rule;

    protected OrderMainBean order;

    CalcConfig calcConfig;

    protected boolean isBindingPop(EvtScopeItemBean item) {

        if ("M".equalsIgnoreCase(item.getCstr4()) || "S".equalsIgnoreCase(item.getCstr4())) {
            return true;
        }

        return false;
    }

    /**
     * Sorts the scope groups, works out how many times each binding group meets its condition, and
     * trims sub rows from calcitemgroup so that the number of sub groups kept never exceeds the
     * master multiple.
     */
    protected void filterBindingPop(List<EvtScopeItemBean> scopegroup, EventCalcItemGroup calcitemgroup) {

        Collections.sort(scopegroup, new Comparator<EvtScopeItemBean>() {
            public int compare(EvtScopeItemBean o1, EvtScopeItemBean o2) {

                // 主副排序为主数量优先
                if ("S".equalsIgnoreCase(o1.getCstr4()) && "M".equalsIgnoreCase(o2.getCstr4())) {
                    return 1;
                }

                int o1idx = -1;
                for (int i = 0; i < calcitemgroup.getItemsCount(); i++) {
                    EventCalcRule sgrule = calcitemgroup.getItemsRuleBean(i);
                    if (sgrule.getItem().getItemgroup() == o1.getItemgroup()
                            && sgrule.getItem().getGrouprow() == o1.getGrouprow()) {
                        o1idx = calcitemgroup.getItemsSellIndex(i);
                    }
                }

                int o2idx = -1;
                for (int i = 0; i < calcitemgroup.getItemsCount(); i++) {
                    EventCalcRule sgrule = calcitemgroup.getItemsRuleBean(i);
                    if (sgrule.getItem().getItemgroup() == o2.getItemgroup()
                            && sgrule.getItem().getGrouprow() == o2.getGrouprow()) {
                        o2idx = calcitemgroup.getItemsSellIndex(i);
                    }
                }

                // Equal indexes also return -1, so the comparator never reports two items as equal
                // and the order of ties is not symmetric.
                if (o2idx < o1idx)
                    return 1;

                return -1;
            }
        });

        // 多个绑定品-商品数量和金额满足任意组合

        int masterbs = -1;
        for (EvtScopeItemBean groupitem : scopegroup) {
            // Cleared first so that a sub group that fails this pass is not still counted from an
            // earlier call.
            groupitem.setGroupcondlist(null);

            // 计算数量金额
            double grpsl = 0;
            double grpje = 0;
            List<Integer> list = new ArrayList<Integer>();
            for (int i = 0; i < calcitemgroup.getItemsCount(); i++) {
                OrderSellDetailBean sg = calcitemgroup.getItemsSellBean(i);
                EventCalcRule sgrule = calcitemgroup.getItemsRuleBean(i);
                if (sgrule.getItem().getItemgroup() == groupitem.getItemgroup()
                        && sgrule.getItem().getGrouprow() == groupitem.getGrouprow()) {
                    grpsl = PrecisionUtils.doubleConvert(grpsl + sg.getQty(), 4);
                    // Self-discount rules measure the amount from sale_amount; other rules start
                    // from the list amount with only non-excluded discounts taken off. Both
                    // subtract the allotted payment.
                    if (isPopZsz(rule)) {
                        double je = PrecisionUtils
                                .doubleConvert(sg.getSale_amount() - getItemAllotPay(sg));
                        grpje = PrecisionUtils.doubleConvert(grpje + je, 2);
                    } else {
                        double je = PrecisionUtils.doubleConvert(
                                getSellUnzszListAmount(sg, 0) - getItemAllotPay(sg));
                        grpje = PrecisionUtils.doubleConvert(grpje + je, 2);
                    }

                    list.add(calcitemgroup.getItemsSellIndex(i));
                }
            }

            // 先计算满足条件的倍数
            int bs = matchGroupCond(groupitem, grpsl, grpje);
            if ("M".equalsIgnoreCase(groupitem.getCstr4())) {
                // 主商品
                if (bs >= 0) {
                    masterbs = bs;
                }
            } else {
                // 副商品
                if (bs >= 0) {
                    groupitem.setGroupcondlist(list);
                } else {
                    // 不满足移除掉
                    for (int i = 0; i < calcitemgroup.getItemsCount(); i++) {
                        EventCalcRule sgrule = calcitemgroup.getItemsRuleBean(i);
                        if (sgrule.getItem().getItemgroup() == groupitem.getItemgroup()
                                && list.contains(Integer.valueOf(calcitemgroup.getItemsSellIndex(i)))) {
                            calcitemgroup.getItems().remove(i);
                            i--;
                        }
                    }
                }
            }
        }

        // 根据主倍数移除副
        List<Integer> list = new ArrayList<Integer>();
        // Each qualifying sub group consumes one unit of the master multiple, in sorted order.
        // With a master multiple of 2 and three matching sub groups, only the first two keep their
        // sell rows; with no matching master, masterbs stays -1 and every sub row is removed
        // below.
        for (EvtScopeItemBean groupitem : scopegroup) {
            if ("S".equalsIgnoreCase(groupitem.getCstr4()) && groupitem.getGroupcondlist() != null && masterbs > 0) {
                list.addAll(groupitem.getGroupcondlist());

                masterbs--;
            }
        }
        for (int i = 0; i < calcitemgroup.getItemsCount(); i++) {
            EventCalcRule sgrule = calcitemgroup.getItemsRuleBean(i);
            if ("S".equalsIgnoreCase(sgrule.getItem().getCstr4())
                    && !list.contains(Integer.valueOf(calcitemgroup.getItemsSellIndex(i)))) {
                calcitemgroup.getItems().remove(i);
                i--;
            }
        }

    }

    /**
     * Returns -1 when the condition mode is not met, otherwise the multiple. Mode 0 gives 0, mode
     * 1 uses quantity, mode 2 uses amount, and mode 3 takes the smaller of the two. For example,
     * with quantity 7 against condsl 3, and amount 50 against condje 20, mode 3 gives min(2, 2) =
     * 2. A positive popmax caps the result.
     */
    protected int matchGroupCond(EvtScopeItemBean groupitem, double grpsl, double grpje) {

        // 先按条件模式判断是否满足
        if ((("0".equals(groupitem.getCondmode()) && (grpsl > 0 || grpje > 0))
                        || ("1".equals(groupitem.getCondmode()) && grpsl >= groupitem.getCondsl() && groupitem.getCondsl() > 0)
                        || ("2".equals(groupitem.getCondmode()) && grpje >= groupitem.getCondje() && groupitem.getCondje() > 0)
                        || ("3".equals(groupitem.getCondmode()) && grpsl >= groupitem.getCondsl()
                                && groupitem.getCondsl() > 0 && grpje >= groupitem.getCondje()
                                && groupitem.getCondje() > 0))) {

            // 再计算倍数
            int bs = -1;
            if ("1".equals(groupitem.getCondmode())) {
                bs = PrecisionUtils.integerDiv(grpsl, groupitem.getCondsl());
            } else if ("2".equals(groupitem.getCondmode())) {
                bs = PrecisionUtils.integerDiv(grpje, groupitem.getCondje());
            } else if ("3".equals(groupitem.getCondmode())) {
                bs = PrecisionUtils.integerDiv(grpsl, groupitem.getCondsl());
                if (PrecisionUtils.integerDiv(grpje, groupitem.getCondje()) < bs) {
                    bs = PrecisionUtils.integerDiv(grpje, groupitem.getCondje());
                }
            } else {
                bs = 0;
            }

            if (groupitem.getPopmax() > 0 && (groupitem.getPopmax() < bs)) {
                bs = (int) groupitem.getPopmax();
            }

            return bs;
        }

        return -1;
    }

    protected boolean isCalcItemsDetail(OrderSellDetailBean sg) {
        // 有效商品明细
        if ("0".equalsIgnoreCase(sg.getFlag()) || "8".equalsIgnoreCase(sg.getFlag())
                || "9".equalsIgnoreCase(sg.getFlag())) {
            return false;
        }

        return true;
    }

    /**
     * When sl is 0 or less, the whole row is used; otherwise the unit price is scaled to sl units.
     * Discounts whose event type prefix, taken before the first "_", is listed in unzsz_etype are
     * not subtracted here, but untyped discounts are. For example, a price of 10 with qty 4, a
     * non-excluded discount of 8 and sl 2 gives (10 - 8/4) * 2 = 16.
     */
    protected double getSellUnzszListAmount(OrderSellDetailBean sg, double sl) {

        if (!StringUtils.isEmpty(getCalcConfig().getUnzsz_etype())) {
            // 自定义不折扣促销项

            // 计算基准折扣金额
            String[] unzsz = getCalcConfig().getUnzsz_etype().split(",");
            double basezk = 0;
            // This loop does not check pop_details for null, unlike getSellUnzszEtypeDiscount.
            for (OrderSellPopBean pop : sg.getPop_details()) {
                if (pop.getDiscount_amount() > 0) {
                    if (StringUtils.isEmpty(pop.getPop_event_type())) {
                        basezk = PrecisionUtils.doubleConvert(basezk + pop.getDiscount_amount());
                    } else {
                        String[] ss = pop.getPop_event_type().split("_");
                        if (!Utils.stringArrayContainsKey(unzsz, ss[0], false)) {
                            basezk = PrecisionUtils.doubleConvert(basezk + pop.getDiscount_amount());
                        }
                    }
                }
            }

            if (sl <= 0) {
                return PrecisionUtils.doubleConvert(sg.getList_amount() - basezk);
            } else {
                return PrecisionUtils.doubleConvert((sg.getPrice() - basezk / sg.getQty()) * sl);
            }
        } else {
            if (sl <= 0) {
                return sg.getList_amount();
            } else {
                return PrecisionUtils.doubleConvert(sg.getPrice() * sl);
            }
        }
    }

    /**
     * Returns the sum of the discounts whose type is in the excluded list; if no list is
     * configured, the row's total discount is returned instead.
     */
    protected double getSellUnzszEtypeDiscount(OrderSellDetailBean sg) {

        if (!StringUtils.isEmpty(getCalcConfig().getUnzsz_etype())) {
            // 自定义不折扣促销项

            // 计算基准折扣金额
            String[] unzsz = getCalcConfig().getUnzsz_etype().split(",");
            double basezk = 0;
            if (sg.getPop_details() != null) {
                for (OrderSellPopBean pop : sg.getPop_details()) {
                    if (pop.getDiscount_amount() <= 0 || StringUtils.isEmpty(pop.getPop_event_type()))
                        continue;
                    String[] ss = pop.getPop_event_type().split("_");
                    if (Utils.stringArrayContainsKey(unzsz, ss[0], false)) {
                        basezk = PrecisionUtils.doubleConvert(basezk + pop.getDiscount_amount());
                    }
                }
            }

            return basezk;
        } else {
            return sg.getTotal_discount();
        }
    }

    protected String[] getSellUnzszEtypeList() {
        String[] unzsz = null;
        if (!StringUtils.isEmpty(getCalcConfig().getUnzsz_etype())) {
            unzsz = getCalcConfig().getUnzsz_etype().split(",");
        }
        return unzsz;
    }

    protected void sumRuleItemsTotal(EventCalcItemGroup calcitemgroup) {
        sumRuleItemsTotal(calcitemgroup, false);
    }

    /**
     * When onlysum is true, the totals are recalculated without clearing or adding the secondary
     * VIP discounts. A calc quantity of 0 or less means the whole row is used, and the row's own
     * qty is counted.
     */
    protected void sumRuleItemsTotal(EventCalcItemGroup calcitemgroup, boolean onlysum) {

        // 重新计算成交总金额和总成交价,成交数
        double hjzje = 0, hjcjj = 0, hjcxsl = 0, hjcxje = 0;

        for (int i = 0; i < calcitemgroup.getItemsCount(); i++) {
            OrderSellDetailBean sg = calcitemgroup.getItemsSellBean(i);
            if (this.isCalcItemsDetail(sg)) {

                if (!onlysum) {
                    // 清除商品上面次要类型的VIPZK折扣
                    clearCYVipzkPop(rule, sg);
                }

                double calcsl = calcitemgroup.getItemsCalcQty(i); // 表单数量
                double calczje = 0, calccjj = 0, calcpay = 0; // 表单金额

                if (calcsl <= 0) {
                    calczje = getSellUnzszListAmount(sg, calcsl); // 不折扣的列表
                    calccjj = sg.getSale_amount();
                    calcpay = this.getItemAllotPay(sg);
                    calcsl = sg.getQty();
                } else {
                    calczje = getSellUnzszListAmount(sg, calcsl); // 不折扣的列表
                    // Partial quantities prorate the amount and payment by calcsl/qty. For
                    // example, an amount of 100 over qty 4 with calcsl 1 gives 25.
                    calccjj = PrecisionUtils.doubleConvert(
                            (sg.getList_amount() - sg.Discountdelcomb()) / sg.getQty() * calcsl);
                    calcpay = PrecisionUtils.doubleConvert(this.getItemAllotPay(sg) / sg.getQty() * calcsl);
                }

                // 指定了计算成交价时不超过该成交价
                if (calcitemgroup.getItemsCalcCjj(i) > 0) {
                    calczje = Math.min(calczje, calcitemgroup.getItemsCalcCjj(i));
                    calccjj = Math.min(calccjj, calcitemgroup.getItemsCalcCjj(i));
                }

                hjzje = PrecisionUtils.doubleConvert(hjzje + calczje, 2);
                hjcjj = PrecisionUtils.doubleConvert(hjcjj + calccjj, 2);
                hjcxsl = PrecisionUtils.doubleConvert(hjcxsl + calcsl, 4);

                // 是否自身折扣
                boolean zszmode = isPopZsz(rule);

                // A GIFT event group with no excluded type list is also treated as self discount.
                if (!zszmode) {
                    if ("GIFT".equals(rule.getEvent().getEgroup())
                            && StringUtils.isEmpty(getCalcConfig().getUnzsz_etype())) {
                        zszmode = true;
                    }
                }

                if (zszmode) {
                    hjcxje = PrecisionUtils.doubleConvert(hjcxje + PrecisionUtils.doubleConvert(calccjj - calcpay),
                            2);

                    if (!onlysum && calcConfig.getVipzk_corpid_etype() != null
                            && calcConfig.getVipzk_corpid_etype().size() > 0) {
                        double vipzke = getCYVipzkAmount(rule, sg, -1);
                        if (PrecisionUtils.doubleCompare(vipzke, 0, 2) > 0) {
                            hjcxje = PrecisionUtils.doubleConvert(hjcxje + vipzke);
                        }
                    }

                } else {
                    hjcxje = PrecisionUtils.doubleConvert(hjcxje + PrecisionUtils.doubleConvert(calczje - calcpay),
                            2);
                }

                if ("POINTGAINBASE".equals(rule.getPolicy().getPgroup())) {
                    // 积分获取基数-分摊结果
                    sg.setPointcalc(PrecisionUtils.doubleConvert(calccjj - calcpay));
                }
            }
        }

        calcitemgroup.setHjcxsl(hjcxsl);
        calcitemgroup.setHjcxje(hjcxje);
        calcitemgroup.setHjzje(hjzje);
        calcitemgroup.setHjcjj(hjcjj);
    }

    /**
     * Multi-order summing applies only under summode 2 or 3, when there is a consumer id and the
     * invoice type is "1".
     */
    protected boolean isMoreOrderTotal() {
        // 计算多订单条件
        if (("2".equals(rule.getPolicy().getSummode()) || "3".equals(rule.getPolicy().getSummode()))
                && !StringUtils.isEmpty(order.getConsumers_id()) && "1".equals(order.getInvoice_type())) {
            return true;
        }

        return false;
    }

    /**
     * The StorageOperationByOrder bean is used when it is registered; otherwise it falls back to
     * StorageOperation.
     */
    public <T> T getOrderStorage(Class<T> clazz) {
        String ordStorage = "StorageOperationByOrder";
        if (SpringBeanFactory.containsBean(ordStorage)) {
            return (T) SpringBeanFactory.getBean(ordStorage, clazz);
        }
        return (T) SpringBeanFactory.getBean("StorageOperation", clazz);
    }

}
