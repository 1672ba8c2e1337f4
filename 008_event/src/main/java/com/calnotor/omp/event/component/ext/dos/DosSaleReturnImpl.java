/*
 * Adapts the standard sale-return check and confirmation for the DOS channel. checkreturn runs the
 * superclass check and then scans the returned bill's payments. Flag "3" payments whose paytype
 * ends in "KH" and differs from paycode are summed into khje and listed in khlist, and isReturnPay
 * decides which payments are shown. Every payment is cached under "DOS_" plus calc_billid for
 * getOrderCacheTime(), so DosCouponGainImpl.calc can reissue them. affirmreturn only calls the
 * superclass and returns calc_billid, and on failure both methods truncate the message to 200
 * characters.
 */
package com.calnotor.omp.event.component.ext.dos;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.calnotor.ocp.common.cache.CacheUtils;
import com.calnotor.ocp.common.entity.ServiceResponse;
import com.calnotor.ocp.common.entity.ServiceSession;
import com.calnotor.ocp.common.util.PrecisionUtils;
import com.calnotor.ocp.common.util.Utils;
import com.calnotor.omp.event.component.SaleReturnImpl;
import com.calnotor.omp.event.entity.calc.CalcOutputBean;
import com.calnotor.omp.event.entity.order.OrderSellPayBean;
import com.calnotor.omp.event.intf.SaleReturnService;

import java.util.ArrayList;
import java.util.List;

public class DosSaleReturnImpl extends SaleReturnImpl implements SaleReturnService {

    /**
     * Decides whether a payment appears in the return list. With any flag other than "3", a
     * payment passes unless its paycode is "SYTK". With flag "3", a non-SYTK paycode passes only
     * when it differs from paytype, and SYTK passes only for paytype YQKH, YJKH or DKKH. For
     * example, ("3","SYTK","YJKH") is true, while ("1","SYTK","X") and ("3","0101","0101") are
     * false.
     */
    @Override
    public boolean isReturnPay(String flag, String paycode, String paytype) {
        if (!flag.equals("3") && !paycode.equals("SYTK")) {
            return true;
        }
        if (flag.equals("3") && !paycode.equals("SYTK") && !paycode.equals(paytype)) {
            return true;
        }
        if (flag.equals("3") && paycode.equals("SYTK") && !paycode.equals(paytype)) {
            if (paytype.equals("YQKH") || paytype.equals("YJKH") || paytype.equals("DKKH")) {
                return true;
            }
        }
        return false;
    };


    @Override
    public ServiceResponse checkreturn(ServiceSession session, JSONObject jsonparam) throws Exception {
        getLogger().info("DOS.salereturn.checkreturn.Input:" + jsonparam.toJSONString());
        // 2.调用标准接口,获取数据并返回
        ServiceResponse resp = super.checkreturn(session, jsonparam);
        getLogger().info("DOS.salereturn.checkreturn.Output:" + JSON.toJSONString(Utils.toNormalJSONObject(resp)));


        // 3.结果封装
        if (ServiceResponse.SUCCESS.equals(resp.getReturncode())) {
            CalcOutputBean retdata = (CalcOutputBean) resp.getData();
            JSONObject ret = new JSONObject();
            ret.put("calc_billid", retdata.getCalc_billid());
            // khje accumulates through PrecisionUtils.add; for example, two matching payments with
            // money 20 and 5 give 25.
            double khje = 0;
            JSONArray khlist = new JSONArray();

            List<OrderSellPayBean> returnpay = new ArrayList<OrderSellPayBean>();// 用于显示的数据

            // This list holds every payment, whether isReturnPay accepted it or not, and it is
            // what gets cached for a later calc.
            List<OrderSellPayBean> khpay = new ArrayList<OrderSellPayBean>();// 用于后续退换货,需要重启展示和取出的操作

            // When the bill has no payments, khje, khlist and sell_payments are all left out of
            // the reply and nothing is cached.
            if ((retdata.getBill_detail().getSell_payments() != null) && retdata.getBill_detail().getSell_payments().size() > 0) {// 只处理支付的结果
                for (int i = 0; i < retdata.getBill_detail().getSell_payments().size(); i++) {
                    OrderSellPayBean pay = retdata.getBill_detail().getSell_payments().get(i);
                    // 1.找到要补偿的金额(C券金额之和)
                    if ("3".equals(pay.getFlag()) && (pay.getPaytype().endsWith("KH"))
                            && !pay.getPaycode().equals(pay.getPaytype())) {
                        khje = PrecisionUtils.add(khje, (pay.getMoney()));
                        JSONObject kh = new JSONObject();
                        kh.put("coptype", pay.getCoptype());
                        kh.put("copname", pay.getPayname());
                        kh.put("money", pay.getMoney());
                        kh.put("amount",pay.getAmount());
                        khlist.add(kh);

                    }
                    // 2.返回最终展示的paylist(需要按照对应的原则过滤)
                    if (isReturnPay(pay.getFlag(), pay.getPaycode(), pay.getPaytype())) {
                        returnpay.add(pay);
                    }
                    khpay.add(pay);
                }

                ret.put("khje", khje);
                ret.put("khlist", khlist);
                // sell_payments is left out when isReturnPay rejected every payment.
                if (returnpay.size() > 0) {
                    ret.put("sell_payments", returnpay);
                }
            }
            // 3.重置pos后要支持续单(发新码)
            if (khpay.size() > 0) {
                // This key must match the "DOS_" plus calc_billid form that DosCouponGainImpl.calc
                // reads, or the reissue finds nothing.
                String key = "DOS_".concat(retdata.getCalc_billid());
                CacheUtils.getCacheUtils().putData(key, khpay, getOrderCacheTime());
            }
            return ServiceResponse.buildSuccess(ret);
        } else {
            // Failure data is cast to String and cut to 200 characters by truncateMessage before
            // the superclass response is returned.
            resp.setData(truncateMessage((String) resp.getData(), 200));
            return resp;
        }

    }


    @Override
    public ServiceResponse affirmreturn(ServiceSession session, JSONObject jsonparam) throws Exception {
        getLogger().info("DOS.salereturn.affirmreturn.Input:" + jsonparam.toJSONString());
        // 2.调用标准接口,获取数据并返回
        ServiceResponse resp = super.affirmreturn(session, jsonparam);
        getLogger().info("DOS.salereturn.affirmreturn.Output:" + JSON.toJSONString(Utils.toNormalJSONObject(resp)));


        // 3.结果封装
        if (ServiceResponse.SUCCESS.equals(resp.getReturncode())) {
            CalcOutputBean retdata = (CalcOutputBean) resp.getData();
            JSONObject ret = new JSONObject();
            // Only calc_billid is returned; the rest of the superclass output is dropped.
            ret.put("calc_billid", retdata.getCalc_billid());

            return ServiceResponse.buildSuccess(ret);
        } else {
            resp.setData(truncateMessage((String) resp.getData(), 200));
            return resp;
        }

    }

}
