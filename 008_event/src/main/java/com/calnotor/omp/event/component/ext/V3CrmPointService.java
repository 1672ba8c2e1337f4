/*
 * Talks to a remote point service named by the service argument plus ".get", ".reverse" or
 * ".change", logging each request first, in the same way as SiebelPointService. The difference is
 * that get and orderreverse always build their request themselves, from channel_id and
 * consumers_id or from the order, and never read paramobj. Every failure is rethrown as a
 * ServiceException with code "10000" whose message carries the original one, tagged V3CRM.
 */
package com.calnotor.omp.event.component.ext;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.calnotor.ocp.common.entity.ServiceResponse;
import com.calnotor.ocp.common.exception.ServiceException;
import com.calnotor.ocp.common.util.PrecisionUtils;
import com.calnotor.ocp.common.util.RestClientUtils;
import com.calnotor.omp.event.entity.order.OrderMainBean;

import java.text.SimpleDateFormat;

import org.apache.log4j.Logger;
import org.springframework.util.StringUtils;

/**
 * O+M集成，V3crm积分接口
 */
public class V3CrmPointService implements ExtPointService{

    protected Logger logger  = null;

    public Logger getLogger(){
        if(logger == null){
            logger = Logger.getLogger(getClass().getName());
        }
        return logger;
    }

    @Override
    public double get(String service,String channel_id,String consumers_id,JSONObject paramobj) throws Exception{
        try {

            // paramobj is not used; the request always has channel_id (an empty string when null)
            // and cid.
            JSONObject param = new JSONObject();
            param.put("channel_id", channel_id == null ? "" : channel_id);
            param.put("cid", consumers_id);

            String paramstr = param.toJSONString();
            String svr = service + ".get";

            getLogger().info(svr + ":" + paramstr);

            // Integer 0 goes as the first argument here, while the order-based calls pass the
            // order's ent_id as a Long.
            ServiceResponse response = RestClientUtils.getRestUtils().sendRequest(Integer.valueOf(0), svr, paramstr);

            Object obj = response.getData();
            JSONArray array = null;

            // Accepts either an object holding cust_accnts or a bare array; anything else yields a
            // balance of 0.
            if (obj != null) {
                if (obj instanceof JSONObject) {
                    param = (JSONObject) obj;
                    if (param.containsKey("cust_accnts"))
                        array = param.getJSONArray("cust_accnts");
                } else {
                    if (obj instanceof JSONArray) {
                        array = (JSONArray) obj;
                    }
                }
            }

            double jf = 0.00;
            if (array != null) {
                for (int i = 0; i < array.size(); i++) {
                    JSONObject json = array.getJSONObject(i);
                    // A missing balance unboxes null and ends in the catch below; the sum is
                    // passed through doubleConvert after each account.
                    jf = PrecisionUtils.doubleConvert(jf + json.getDouble("balance"));
                }
            }

            return jf;
        }
        catch (Exception ex){
            throw new ServiceException("10000","[V3CRM.point.get]\u8bf7\u6c42\u5931\u8d25:{0}",new Object[]{ex.getMessage()});
        }
    }

    @Override
    public void orderreverse(String service, OrderMainBean order, JSONObject paramobj) throws Exception {

        try {
            // Built from the order only: order_no, channel_id defaulting to "system" when empty,
            // occur_date as yyyy-MM-dd when a sale date exists, and the fixed op list.
            JSONObject param = new JSONObject();
            param.put("order_no", order.getBillno());
            param.put("channel_id", StringUtils.isEmpty(order.getChannel()) ? "system" : order.getChannel());
            if (order.getSale_date() != null) {
                // A new formatter per call, since SimpleDateFormat is not thread-safe.
                SimpleDateFormat datefmt = new SimpleDateFormat("yyyy-MM-dd");
                param.put("occur_date", datefmt.format(order.getSale_date()));
            }
            param.put("op", "01,04,15,17");

            String paramstr = param.toJSONString();
            String svr = service + ".reverse";

            getLogger().info(svr + ":" + paramstr);

            // The reply is ignored; success means no exception was thrown.
            RestClientUtils.getRestUtils().sendRequest(Long.valueOf(order.getEnt_id()), svr, paramstr);
        }
        catch (Exception ex){
            throw new ServiceException("10000","[V3CRM.point.reverse]\u8bf7\u6c42\u5931\u8d25:{0}",new Object[]{ex.getMessage()});
        }
    }

    @Override
    public void change(String service, OrderMainBean order, JSONArray array) throws Exception {

        try {
              JSONObject json = new JSONObject();

              // channel_id is the order's channel as is, with no "system" default.
              json.put("channel_id",order.getChannel());
              json.put("cust_accnt_changes",array);

              String paramstr = json.toJSONString();
              String svr = service + ".change";

              getLogger().info(svr+":"+paramstr);

              RestClientUtils.getRestUtils().sendRequest(Long.valueOf(order.getEnt_id()),svr,paramstr);
        }
        catch (Exception ex){
            // Wraps any failure, including a ServiceException from the request itself.
            throw new ServiceException("10000","[V3CRM.point.change]\u8bf7\u6c42\u5931\u8d25:{0}",new Object[]{ex.getMessage()});
        }
    }
}
