/*
 * Talks to a remote point service whose name is the service argument plus ".get", ".reverse" or
 * ".change", logging the service name and request string before each call. get sums the balance of
 * every account in the reply. orderreverse sends either the caller's parameters or a reversal
 * request built from the order, and change wraps the given account changes with the order's
 * channel. Any exception in a method, including one from the remote call, is rethrown as a
 * ServiceException with code "10000" whose message carries the original message.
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
 * O+M集成，Siebel积分接口
 */
public class SiebelPointService implements ExtPointService{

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

            JSONObject param = null;
            // A non-null paramobj is sent as is, so channel_id and consumers_id are then ignored;
            // otherwise a request is built from them, with a null channel_id sent as an empty
            // string.
            if (paramobj != null) {
                param = paramobj;
            } else {
                param = new JSONObject();
                param.put("channel_id", channel_id == null ? "" : channel_id);
                param.put("cid", consumers_id);
            }
            String paramstr = param.toJSONString();

            String svr = service + ".get";

            getLogger().info(svr + ":" + paramstr);

            // get passes Integer 0 as the first argument, whereas orderreverse and change pass the
            // order's ent_id as a Long.
            ServiceResponse response = RestClientUtils.getRestUtils().sendRequest(Integer.valueOf(0), svr, paramstr);

            Object obj = response.getData();
            JSONArray array = null;

            // The reply data may be an object holding a cust_accnts array, or the array itself;
            // any other shape, or null data, leaves array null and the balance at 0.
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
                    // Every account entry must carry balance, since a missing one unboxes null and
                    // ends in the catch below; the running sum goes through doubleConvert after
                    // each addition.
                    jf = PrecisionUtils.doubleConvert(jf + json.getDouble("balance"));
                }
            }

            return jf;
        }
        catch (Exception ex){
            throw new ServiceException("10000","[siebel.point.get]\u8bf7\u6c42\u5931\u8d25:{0}",new Object[]{ex.getMessage()});
        }
    }

    /**
    * Siebel积分冲销方法
     * **/
    @Override
    public void orderreverse(String service, OrderMainBean order, JSONObject paramobj) throws Exception {

        try {
            String paramstr = null;

            // Caller parameters take precedence over the order's fields, as in get.
            if (paramobj != null) {
                paramstr = paramobj.toJSONString();
            } else {
                JSONObject param = new JSONObject();
                param.put("order_no", order.getBillno());
                // An empty or null channel is sent as "system"; occur_date is added only when the
                // order has a sale date, formatted as yyyy-MM-dd with a new SimpleDateFormat per
                // call, since that class is not thread-safe.
                param.put("channel_id", StringUtils.isEmpty(order.getChannel()) ? "system" : order.getChannel());
                if (order.getSale_date() != null) {
                    SimpleDateFormat datefmt = new SimpleDateFormat("yyyy-MM-dd");
                    param.put("occur_date", datefmt.format(order.getSale_date()));
                }
                param.put("op", "01,04,15,17");
                paramstr = param.toJSONString();
            }

            String svr = service + ".reverse";

            getLogger().info(svr + ":" + paramstr);

            // The reply is discarded; only an exception marks failure.
            RestClientUtils.getRestUtils().sendRequest(Long.valueOf(order.getEnt_id()), svr, paramstr);
        }
        catch (Exception ex){
            throw new ServiceException("10000","[siebel.point.reverse]\u8bf7\u6c42\u5931\u8d25:{0}",new Object[]{ex.getMessage()});
        }
    }


    /**
     *
     * @param service
     * @param order
     * @param array [{       "accnt_id": 2,
     *                      "amount": 20
     *               }]
     * @throws Exception
     */
    @Override
    public void change(String service, OrderMainBean order, JSONArray array) throws Exception {

        try {
              JSONObject json = new JSONObject();

              // The channel is not replaced with "system" here, unlike in orderreverse.
              json.put("channel_id",order.getChannel());
              json.put("cust_accnt_changes",array);

              String paramstr = json.toJSONString();
              String svr = service + ".change";

              getLogger().info(svr+":"+paramstr);

              RestClientUtils.getRestUtils().sendRequest(Long.valueOf(order.getEnt_id()),svr,paramstr);
        }
        catch (Exception ex){
            throw new ServiceException("10000","[siebel.point.change]\u8bf7\u6c42\u5931\u8d25:{0}",new Object[]{ex.getMessage()});
        }
    }
}
