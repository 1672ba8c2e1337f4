/*
 * Wraps the standard coupon-gain calc and recalc for the DOS channel, logging the input and output
 * around each superclass call and reshaping the result. calc reads payments cached under "DOS_"
 * plus calc_billid, which DosSaleReturnImpl.checkreturn stores after a return, and turns each one
 * into a coupon_back entry with media "2". When bill_detail has invoice_type "4", calc also merges
 * the bill's own payments into that list and writes the list back into the request before the
 * standard calc runs. On success only calc_billid, coupon_gain and any coupon_back are returned;
 * on failure the response message is truncated to 200 characters.
 */
package com.calnotor.omp.event.component.ext.dos;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.calnotor.ocp.common.cache.CacheUtils;
import com.calnotor.ocp.common.entity.ServiceResponse;
import com.calnotor.ocp.common.entity.ServiceSession;
import com.calnotor.ocp.common.util.DataUtils;
import com.calnotor.ocp.common.util.StorageUtils;
import com.calnotor.ocp.common.util.Utils;
import com.calnotor.omp.event.component.CouponGainImpl;
import com.calnotor.omp.event.entity.calc.CalcOutputBean;
import com.calnotor.omp.event.entity.calc.CalcOutputCouponGainBean;
import com.calnotor.omp.event.entity.order.OrderMainBean;
import com.calnotor.omp.event.entity.order.OrderSellPayBean;
import com.calnotor.omp.event.intf.CouponGainService;

import java.util.ArrayList;
import java.util.List;

import org.springframework.util.StringUtils;

public class DosCouponGainImpl extends CouponGainImpl implements CouponGainService,Runnable{

    @Override
    public ServiceResponse calc(ServiceSession session, JSONObject jsonparam) throws Exception {
        // 1.参数校验
        if(session == null){
            return ServiceResponse.buildFailure(session,"50001");
        }
        // This checks whether the whole JSONObject is empty, so a request with no keys is rejected
        // with 50003 before calc_billid is read.
        if(StringUtils.isEmpty(jsonparam)){
            return ServiceResponse.buildFailure(session,"50003");
        }
        // calc_billid may be absent at this point; only the invoice_type "4" path rejects a
        // missing value, with code 10000.
        String calc_billid = DataUtils.getJsonData(jsonparam, "calc_billid",false,null);
        
        OrderMainBean ordermain =null;       
        List<CalcOutputCouponGainBean> coupon_back= new ArrayList<CalcOutputCouponGainBean>();
        if(jsonparam.containsKey("bill_detail")) {        
            // With no invoice_type in bill_detail, the check below falls through to the
            // standard calc.
            ordermain=StorageUtils.parseBeanObject((JSONObject)jsonparam.get("bill_detail"),OrderMainBean.class); 
            // The session's enterprise id replaces any ent_id on the parsed bean; the raw
            // bill_detail JSON passed to super.calc is not changed by this line.
            ordermain.setEnt_id(session.getEnt_id());
            if("4".equals(ordermain.getInvoice_type())) {//门店生成的自定义C券需要带过来,记录回去
                    if(StringUtils.isEmpty(calc_billid)) {
                        return ServiceResponse.buildFailure(session,"10000","calc_billid is Null");
                    }
                    String key="DOS_".concat(calc_billid);
                    // These are the payments that checkreturn cached for the returned bill; a null
                    // or empty list skips the merge and leaves coupon_back empty.
                    List<OrderSellPayBean> sellpay=(List<OrderSellPayBean>) CacheUtils.getCacheUtils().getData(key);    
                    if(!StringUtils.isEmpty(sellpay)) { 
                        // The bill's payments are appended to the cached list itself, and the
                        // combined list replaces sell_payments in the request, so the standard
                        // calc sees both. The loop below therefore builds coupon_back from cached
                        // and incoming payments alike: for example, 2 cached and 1 incoming
                        // payment give 3 entries.
                        sellpay.addAll(ordermain.getSell_payments());  
                        ((JSONObject)jsonparam.get("bill_detail")).put("sell_payments", sellpay);  
                        for(int i=0;i<sellpay.size();i++) {
                            CalcOutputCouponGainBean bean=new CalcOutputCouponGainBean();
                            bean.setCoupon_group(sellpay.get(i).getCoupon_group());
                            bean.setCoupon_name(sellpay.get(i).getPayname());
                            bean.setAccount(sellpay.get(i).getPayno());
                            bean.setAmount(sellpay.get(i).getAmount());
                            bean.setCoupon_type(sellpay.get(i).getCoptype());
                            bean.setGain_event_id(sellpay.get(i).getCoupon_event_id());//捆绑规则用于回退
                            bean.setGain_policy_id(sellpay.get(i).getCoupon_policy_id());
                            bean.setMedia("2");//扫码
                            coupon_back.add(bean);
                        }                        
                    }
                }                                                
            }
         else {
            // 2.如果传入的bill_detail为空,则去缓存里取(发新码)
                String key="DOS_" + calc_billid;
                // Unlike the branch above, nothing is merged into the request here; the cached
                // payments only feed coupon_back.
                List<OrderSellPayBean> sellpay=(List<OrderSellPayBean>) CacheUtils.getCacheUtils().getData(key);    
                //转换成对应的返回对象
                if(!StringUtils.isEmpty(sellpay)) {            
                    for(int i=0;i<sellpay.size();i++) {
                        CalcOutputCouponGainBean bean=new CalcOutputCouponGainBean();
                        bean.setCoupon_group(sellpay.get(i).getCoupon_group());
                        bean.setCoupon_name(sellpay.get(i).getPayname());
                        bean.setAccount(sellpay.get(i).getPayno());
                        bean.setAmount(sellpay.get(i).getAmount());
                        bean.setCoupon_type(sellpay.get(i).getCoptype());
                        bean.setGain_event_id(sellpay.get(i).getCoupon_event_id());//捆绑规则用于回退
                        bean.setGain_policy_id(sellpay.get(i).getCoupon_policy_id());
                        bean.setMedia("2");//扫码
                        coupon_back.add(bean);
                    }
                }
    
            }
        // The input is logged after the merge, so for invoice_type "4" the log shows the combined
        // sell_payments.
        getLogger().info("DOS.coupongain.calc.Input:" + jsonparam.toJSONString());
        // 3.调用标准接口
        ServiceResponse resp = super.calc(session, jsonparam);
        getLogger().info("DOS.coupongain.calc.Output:" + JSON.toJSONString(Utils.toNormalJSONObject(resp)));
        
        // 4.结果封装
        if (ServiceResponse.SUCCESS.equals(resp.getReturncode())) {
            // A success response is expected to carry a CalcOutputBean; everything in it other
            // than calc_billid and coupon_gain is dropped from the reply.
            CalcOutputBean out = (CalcOutputBean) resp.getData();
            JSONObject ret = new JSONObject();
            ret.put("calc_billid", out.getCalc_billid());
            ret.put("coupon_gain", out.getCoupon_gain());    
            // coupon_back is left out, rather than sent empty, when no cached payments were found.
            if(coupon_back.size()>0) {
                ret.put("coupon_back", coupon_back);
            }

            return ServiceResponse.buildSuccess(ret);
        } else {
            // Failure data is cast to String for this step, so a failed superclass response must
            // carry its message as a String.
            resp.setData(truncateMessage((String)resp.getData(),200));          
            return resp;
        }
    }

    @Override
    public ServiceResponse recalc(ServiceSession session, JSONObject jsonparam) throws Exception {
        // 1.参数校验
        if(session == null){
            return ServiceResponse.buildFailure(session,"50001");
        }
        if(StringUtils.isEmpty(jsonparam)){
            return ServiceResponse.buildFailure(session,"50003");
        }
        
        // recalc logs under the calc labels, so these log lines cannot be told apart from calc
        // lines by their prefix alone.
        getLogger().info("DOS.coupongain.calc.Input:" + jsonparam.toJSONString());
        // 2.调用标准接口
        ServiceResponse resp = super.recalc(session, jsonparam);
        getLogger().info("DOS.coupongain.calc.Output:" + JSON.toJSONString(Utils.toNormalJSONObject(resp)));
        
        // 3.结果封装
        if (ServiceResponse.SUCCESS.equals(resp.getReturncode())) {
            JSONObject ret = new JSONObject();

            // On success an empty object is returned, and the standard recalc's data is not passed
            // on.
            return ServiceResponse.buildSuccess(ret);
        } else {
            resp.setData(truncateMessage((String)resp.getData(),200));          
            return resp;
        }
    }

    
    


}
