package com.calnotor.omp.event.component;

import com.calnotor.ocp.common.util.PrecisionUtils;
import com.calnotor.omp.event.entity.calc.EventCalcAllotGroup;
import com.calnotor.omp.event.entity.calc.EventCalcItemGroup;
import com.calnotor.omp.event.entity.calc.EventCalcRule;
import com.calnotor.omp.event.entity.event.EvtPolicyLadderBean;
import com.calnotor.omp.event.entity.order.OrderCopUsesAllotBean;
import com.calnotor.omp.event.entity.order.OrderMainBean;
import com.calnotor.omp.event.entity.order.OrderSellDetailBean;
import com.calnotor.omp.event.entity.order.OrderSellPayBean;
import java.util.List;

import org.springframework.util.StringUtils;

/**
 * 券核销实现基类
 */
public class CouponUseBase extends PromotionImpl
{

    /**
     * 按配置的分摊分组计算
     * @param payftje 支付方式平摊金额
     * @param calc_order 订单上下文
     * @param pay 订单支付行
     * @param calcallots 券明细
     */
    public double calcAllotGroup(OrderSellPayBean pay, double payftje, List<EventCalcAllotGroup> calcallots, OrderMainBean calc_order)
    {

        return calcAllotGroup(pay, payftje, calcallots, calc_order, getCalcConfig().getAllotGroup());
    }

    public EventCalcAllotGroup addCalcAllotGroup(OrderSellPayBean pay, OrderMainBean calc_order, OrderSellDetailBean sg,
                                           List<EventCalcAllotGroup> calcallots, String pgroup)
    {
        boolean nopay = isCouponGainNoPay(calc_order.getGainnopays(), pay.getPaycode(), pay.getCoptype());
        //首先寻找匹配的组
        String sgsumkey = "NOGAIN";
        // -1 marks "no matching rule found"; a rule with ratio 0 still replaces it because 0 > -1.
        double sgpri = -1;
        double sgpopbase = -1;
        double sgjfbs = -1;

        if(nopay){
            if(StringUtils.isEmpty(pgroup)){
                pgroup = "COUPONGAIN";
            }
            List<EventCalcRule> rules = sg.getPop_rules();
            for (int k = 0; rules != null && k < rules.size(); k++)
            {
                EventCalcRule sgrule = rules.get(k);

                if(pgroup.equalsIgnoreCase(sgrule.getPolicy().getPgroup())){
                    double crpri = 0;
                    if("POINTGAINBASE".equalsIgnoreCase(pgroup)){
                        crpri = sgrule.getItem().getPoplsj();
                    }else{
                        crpri = sgrule.getPolicy().getNnum1();
                    }

                    // 规则没有比例，则取首档的比例
                    if(crpri <=0 && sgrule.getLadders()!= null && sgrule.getLadders().size()>0 && ((EvtPolicyLadderBean) sgrule.getLadders().get(0)).getCondje() >0){
                        // Example: a first ladder of condje 100 and popje 10 gives a ratio of 0.1.
                        crpri = PrecisionUtils.doubleConvert(((EvtPolicyLadderBean) sgrule.getLadders().get(0)).getPopje()/((EvtPolicyLadderBean) sgrule.getLadders().get(0)).getCondje());
                    }
                    // Only a strictly higher ratio replaces the chosen rule, so among equal ratios
                    // the first rule in pop_rules wins.
                    if(crpri > sgpri){
                        sgpri = crpri;
                        sgsumkey = sgrule.getEvent().getEvt_scd() + "_" + sgrule.getEvent().getElevel() + "_" + sgrule.getPolicy().getPid();
                        if(sgrule.getLadders()!= null && sgrule.getLadders().size()>0 ){
                            sgpopbase = ((EvtPolicyLadderBean) sgrule.getLadders().get(0)).getCondje();
                        }
                    }
                }else if(pgroup.equals("POINTGAINBASE") && "POINTGAIN".equals(sgrule.getPolicy().getPgroup())&& sgjfbs <0 && sgpri >0 && sgrule.getItem().getPoplsj()>0){
                    sgjfbs = sgrule.getItem().getPoplsj()*sgpri;
                }
            }
            // The ratio or multiplier is part of the sum key, so the same rule with a different
            // ratio forms a separate group.
            if(sgjfbs >0){
                sgsumkey += "_"+String.valueOf(sgjfbs);
            }else{
                sgsumkey += "_"+String.valueOf(sgpri);
            }
        }

        boolean exist = true;
        EventCalcAllotGroup existgroup = null;
        for (int i = 0; i < calcallots.size(); i++)
        {
            // With couponAllot equal to 2 every line joins the first existing group regardless of
            // sum key, so only one group is ever created.
            if (sgsumkey.equals(calcallots.get(i).getSumkey()) || getCalcConfig().getCouponAllot() == 2)
            {
                existgroup = calcallots.get(i);
                break;
            }
        }
        if (existgroup == null)
        {
            exist = false;
            existgroup = new EventCalcAllotGroup();

            existgroup.setSumkey(sgsumkey);
            existgroup.setPoppri(sgpri);
            existgroup.setPopbase(sgpopbase);
            existgroup.setItems(new EventCalcItemGroup());
            existgroup.getItems().setOrder(calc_order);
            existgroup.setJfbs(sgjfbs);
        }
        // 加入均摊行，并且需要加入到正确的优先级
        int x = sortCalcItemGroup(sg, sg.getPop_rules(), existgroup.getItems());
        // A position at or past the end appends; otherwise the line is inserted at that priority
        // slot.
        if (x >= existgroup.getItems().getItemsCount())
        {
            existgroup.getItems().addItems(-1, calc_order.getSell_details().indexOf(sg), 0);
        }
        else
        {
            existgroup.getItems().addItems(-1, -1, calc_order.getSell_details().indexOf(sg), 0, x);
        }

        // 重新计算优惠券可获得消费金额
        double ye = 0;
        if (existgroup.getPopbase() > 0)
        {
            // Amount paid by gain-excluded coupons is removed before accumulating.
            existgroup.setCxje(PrecisionUtils.doubleConvert(existgroup.getCxje() + (sg.getSale_amount() - getAllotGainNoPay(sg, calc_order))));
            // Remainder below the threshold step; e.g. cxje 250 with popbase 100 leaves 50.
            ye = PrecisionUtils.doubleConvert(existgroup.getPopbase()
                    * PrecisionUtils.integerDiv(existgroup.getCxje(), existgroup.getPopbase()));
            ye = PrecisionUtils.doubleConvert(existgroup.getCxje() - ye);
        }
        else if ("POINTGAINBASE".equalsIgnoreCase(pgroup))
        {
            // Points base subtracts all allotted payments, not only the excluded ones.
            existgroup.setCxje(PrecisionUtils.doubleConvert(existgroup.getCxje() + (sg.getSale_amount() - sg.calcAllotPay())));
            ye = existgroup.getCxje();
        }
        else
        {
            ye = 0;
        }
        existgroup.setCxye(ye);

        // 该分组已经添加，不需要再重新排序
        if (exist)
            return existgroup;

        // 添加新的分组，按照比例排序
        int n = 0;
        if(pgroup != null && pgroup.equals("POINTGAINBASE")){
            while (n < calcallots.size())
            {
                EventCalcAllotGroup allotgroup = calcallots.get(n);

                double rgpri = allotgroup.getPoppri();
                double rgjfbs = allotgroup.getJfbs();

                // Stops at the first group with a higher multiplier or ratio, keeping the list
                // ascending; equal values go after existing ones.
                if (sgjfbs < rgjfbs || sgpri < rgpri)
                {
                    break;
                }
                n++;
            }
        }else{
            while (n < calcallots.size())
            {
                EventCalcAllotGroup allotgroup = calcallots.get(n);

                double rgpri = allotgroup.getPoppri();

                if (sgpri < rgpri)
                {
                    break;
                }
                n++;
            }
        }
        // n equal to size means no larger group exists, so append at the end.
        if (n >= calcallots.size())
        {
            calcallots.add(existgroup);
        }
        else
        {
            calcallots.add(n, existgroup);
        }
        return existgroup;
    }
    /**
     * Sums coupon use amounts on this line whose payment row is a gain-excluded payment; returns 0
     * when no exclusion list or no uses exist.
     */
    protected double getAllotGainNoPay(OrderSellDetailBean item, OrderMainBean calc_order)
    {

        if(calc_order.getGainnopays() == null)
            return 0;
        // 优惠券未使用
        List<OrderCopUsesAllotBean> uses = item.getCoupon_uses();
        if (uses == null)
            return 0;
        double payje = 0;
        for (OrderCopUsesAllotBean use : uses)
        {
            for (OrderSellPayBean pay : calc_order.getSell_payments())
            {
                // Payments without a rownoid are matched by numeric row number, otherwise by
                // rownoid.
                if (StringUtils.isEmpty(pay.getRownoid())){
                    if (use.getPay_rowno() == pay.getRowno())
                    {
                        if (isCouponGainNoPay(calc_order.getGainnopays(), pay.getPaycode(), pay.getCoptype()))
                        {
                            payje = PrecisionUtils.doubleConvert(payje + use.getAmount());
                            // Each use counts at most once: the first matching excluded payment
                            // ends the inner loop.
                            break;
                        }
                    }
                }else{
                    if (use.getRownoid().equals(pay.getRownoid()))
                    {
                        if (isCouponGainNoPay(calc_order.getGainnopays(), pay.getPaycode(), pay.getCoptype()))
                        {
                            payje = PrecisionUtils.doubleConvert(payje + use.getAmount());
                            break;
                        }
                    }
                }
            }
        }
        return payje;
    }

    /**
     * True when any entry matches the pay code, and, if the entry names a coupon type, also that
     * type; comparisons ignore case. A null list gives false.
     */
    protected boolean isCouponGainNoPay(List<String> nopaylist, String paycode, String coptype)
    {

        boolean nopay = false;
        if (nopaylist != null)
        {
            for (String s : nopaylist)
            {
                // 格式: 支付方式编码[,券类型]
                String[] ss = s.split(",");
                if (ss[0].equalsIgnoreCase(paycode) && (ss.length <= 1 || ss.length > 1 && ss[1].equalsIgnoreCase(coptype)))
                {
                    nopay = true;
                    break;
                }
            }
        }
        return nopay;
    }

}
