package com.calnotor.omp.event.component;
import com.calnotor.ocp.common.entity.ServiceResponse;
import com.calnotor.ocp.common.util.SpringBeanFactory;
import com.calnotor.ocp.common.util.UniqueID;
import com.calnotor.omp.event.entity.calc.CalcOutputBean;
import com.calnotor.omp.event.entity.calc.EventCalcRule;
import com.calnotor.omp.event.entity.order.OrderMainBean;
import com.calnotor.omp.event.entity.order.OrderSellDetailBean;
import com.calnotor.omp.event.entity.order.OrderSellPayBean;
import com.calnotor.omp.event.intf.PromotionService;
import java.util.List;
import org.springframework.util.StringUtils;

public class PromotionImpl extends PromotionBatch implements PromotionService {

    protected CalcOutputBean calcjfkh(CalcOutputBean output, long ent_id) throws Exception {
        // Returns the input unchanged when the bill has no consumer or its invoice type is not
        // "4"; the coupon calculation runs only in "PRE" mode.
        if(StringUtils.isEmpty(output.getBill_detail().getConsumers_id())) return output;
        if(!"4".equals(output.getBill_detail().getInvoice_type())) return output;
        String calc_mode="PRE";
        String calc_billid= output.getCalc_billid();
        OrderMainBean ordermain = output.getBill_detail();
        ordermain.setEnt_id(ent_id);
        ServiceResponse response = ServiceResponse.buildSuccess(null);
        CouponGainImpl coupongain = (CouponGainImpl) SpringBeanFactory.getBean("calnotor.omp.event.coupongain",CouponGainImpl.class);
        CalcOutputBean out = coupongain.doCalc(calc_mode,calc_billid,ordermain,response);
        List<OrderSellPayBean> pays = out.getBill_detail().getSell_payments();

        // add a reversing "0666" payment for each matching JFKH/SYTK payment
        for(int i=0;pays !=null&& i<pays.size();i++){
            OrderSellPayBean sellpay = pays.get(i);
            if(sellpay.getPaytype().equals("JFKH")&&"01".equals(sellpay.getCoupon_group())&&"3".equals(sellpay.getFlag())){
                if(sellpay.getPaycode().equalsIgnoreCase("SYTK")){
                    OrderSellPayBean paynew = new OrderSellPayBean();
                    // Amount and money are negated so the new row reverses the matched payment's
                    // value.
                    paynew.setAmount(-sellpay.getAmount());
                    paynew.setFlag("2");
                    paynew.setMoney(-sellpay.getMoney());
                    paynew.setOverage(0);
                    paynew.setPaycode("0666");
                    paynew.setPayname(sellpay.getPayname());
                    paynew.setCoupon_group(sellpay.getCoupon_group());
                    paynew.setCoptype(sellpay.getCoptype());
                    paynew.setPayno("");
                    paynew.setPaytype("1");
                    paynew.setRate(sellpay.getRate());
                    // The list grows inside the loop, so each added row takes the current size
                    // plus one; the loop bound also grows, but added rows use paycode "0666" and
                    // paytype "1", so they never match again.
                    paynew.setRowno(pays.size()+1);
                    paynew.setRownoid(String.valueOf(UniqueID.getUniqueID()));
                    pays.add(paynew);
                }
            }
        }

        // keep only the "0666" payments and renumber them
        for(int i=0;pays !=null&& i<pays.size();i++){
            OrderSellPayBean pay = pays.get(i);
            // Rows are renumbered from 0 before filtering, so kept "0666" rows end up numbered by
            // their position at the time they were visited.
            pay.setRowno(i);
            if(!"0666".equals(pay.getPaycode())){
                // Removing by index shifts later entries down, so i is stepped back to revisit the
                // same slot; the list removed from is the same one being iterated, so the
                // renumbering stays in step.
                out.getBill_detail().getSell_payments().remove(i);
                i--;
            }
        }

        return out;
    }

    protected String convertEventList( List<Long> event_list){
        StringBuffer sb= new StringBuffer();
        sb.append("(");
        for(Long key:event_list){
            sb.append(key+",");
        }
        // Drops the trailing comma; with an empty list this removes the "(" instead, giving ")".
        sb.setLength(sb.length()-1);
        sb.append(")");
        return sb.toString();
    }

    public List<EventCalcRule> doSearchAllItemPopRuleByExclude(String calc_mode, OrderMainBean calc_order, OrderSellDetailBean sellitem,
                                                      List<OrderSellPayBean> sellpays, CalcOutputBean calc_out,
                                                      String eventtypes, String... policygroups) throws Exception {
        // Passes false where the specified-item search passes true; both forward a null in the
        // same slot.
        return doSearchItemPopRule(calc_mode,calc_order,sellitem,sellpays,calc_out,false,null,eventtypes,policygroups);
    }

    public List<EventCalcRule> doSearchSpecifiedItemPopRule(String calc_mode, OrderMainBean calc_order, OrderSellDetailBean sellitem,
                                                            List<OrderSellPayBean> sellpays, CalcOutputBean calc_out,
                                                            String eventtypes, String... policygroups) throws Exception {
        return doSearchItemPopRule(calc_mode,calc_order,sellitem,sellpays,calc_out,true,null,eventtypes,policygroups);
    }

}
