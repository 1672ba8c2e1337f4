/*
 * Consumes a queue message that carries a target service url, order details and a list of account
 * changes. It stamps each account change with a fresh transaction number and forwards the rest of
 * the payload to that url. If the call throws or answers with a non-success code, it sends a
 * reversal request to "ocm.accnt.orderreverse", built from the channel, date and order number, and
 * then throws a ServiceException so the failure still reaches the consumer framework. The message
 * data is parsed once, and that same JSON object is both edited and sent.
 */
package com.calnotor.ocm.membership.mq.task;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.calnotor.ocp.common.component.BasicComponent;
import com.calnotor.ocp.common.entity.ServiceResponse;
import com.calnotor.ocp.common.entity.ServiceSession;
import com.calnotor.ocp.common.exception.ServiceException;
import com.calnotor.ocp.common.rest.ServiceLogs;
import com.calnotor.ocp.common.util.RestClientUtils;
import com.calnotor.ocp.common.util.UniqueID;
import com.calnotor.ocp.taskcore.consumer.ConsumerNode;
import com.calnotor.ocp.taskcore.consumer.IConsumerHandle;
import com.calnotor.ocp.taskcore.message.Message;

import java.util.List;

/***
 * @function 购买会籍返利,发送失败时调用冲正接口
 */

public class MembershipBuyAwardTask extends BasicComponent implements IConsumerHandle {

    @Override
    public int consume(ConsumerNode nodeconfig,Message msg) throws Exception {
        ServiceSession session = new ServiceSession();
        //注意这里为了在任务里能用session, 所以要主动set进ent_id
        session.setEnt_id(msg.getEnt_id());
        // The raw message is logged before any parsing, so it is on record even when parsing
        // fails.
        ServiceLogs.debuglog(session,this.getClass().getSimpleName(), JSONObject.toJSONString( msg ), System.currentTimeMillis(), false );
        String event = msg.getEvent();

        JSONObject jsonparam = JSONObject.parseObject(msg.getData());
        String url = jsonparam.getString("url");
        String occur_date = jsonparam.getString("occur_date");
        String order_no = jsonparam.getString("order_no");
        JSONArray custAccntChanges = jsonparam.getJSONArray("cust_accnt_changes");

        // One ID is fetched per account change and assigned by index, so a message with three
        // changes gets a list of three IDs and the i-th change takes transNo.get(i).
        List<Long> transNo = UniqueID. getUniqueIDArray( custAccntChanges.size());
        for ( int i = 0; i < custAccntChanges.size(); i++ ) {
            JSONObject accntLog = custAccntChanges.getJSONObject(i);
            accntLog.put( "trans_no" ,transNo.get(i)  );
        }
        // url, occur_date and order_no were copied into locals above before removal, because the
        // forwarded body must not carry them but the reversal below still needs occur_date and
        // order_no.
        jsonparam.remove("url" );
        jsonparam.remove("occur_date" );
        jsonparam.remove("order_no" );
        try {
            ServiceResponse response = RestClientUtils.getRestUtils().sendRequest(session. getEnt_id(), url,
                    jsonparam.toJSONString(),"购买会籍返利");

            if ( !response.getReturncode().equalsIgnoreCase(ServiceResponse.SUCCESS)) {
                ServiceLogs.debuglog(session,this.getClass().getSimpleName(), "会籍奖励赠送失败",  System.currentTimeMillis(), true );
                // Throwing here sends a non-success reply into the catch block below, so a
                // transport error and a rejected request both trigger the reversal.
                throw new ServiceException(response.getReturncode(),response.getData().toString());
            }
            ServiceLogs.debuglog(this.getClass().getSimpleName(),"会籍奖励赠送成功",System.currentTimeMillis());
        } catch (Exception e){
            //会员购物冲正接口
            String reverse = "ocm.accnt.orderreverse";
            JSONObject map = new JSONObject();
            map.put("ent_id",session. getEnt_id());
            // channel_id is still present in jsonparam because only url, occur_date and order_no
            // were removed from it.
            map.put("channel_id",jsonparam.getString("channel_id"));
            map.put("op","86");
            map.put("occur_date",occur_date);
            map.put("order_no",order_no);
            // The reversal's own reply is not inspected; if this call itself throws, that
            // exception propagates instead of the one below.
            RestClientUtils.getRestUtils().sendRequest(session. getEnt_id(), reverse,
                    map.toJSONString(),"购买会籍返利冲正");
            throw new ServiceException("50000","会籍奖励赠送失败:{0}",e.getMessage());
        }
        // Reached only after a success reply; every failure path leaves by exception.
        return 0;
    }
}
