/*
 * Consumes a queue message and acts only when its event is POINT, compared case-insensitively. In
 * that case it posts the embedded reverseJson object to the service named by the message's url
 * field. A non-success reply is logged with the full response and turned into a ServiceException
 * carrying the reply's code and data. Any other event is left untouched and reported back as
 * handled.
 */
package com.calnotor.ocm.membership.mq.task;

import com.alibaba.fastjson.JSONObject;
import com.calnotor.ocp.common.component.BasicComponent;
import com.calnotor.ocp.common.entity.ServiceResponse;
import com.calnotor.ocp.common.entity.ServiceSession;
import com.calnotor.ocp.common.exception.ServiceException;
import com.calnotor.ocp.common.rest.ServiceLogs;
import com.calnotor.ocp.common.util.RestClientUtils;
import com.calnotor.ocp.taskcore.consumer.ConsumerNode;
import com.calnotor.ocp.taskcore.consumer.IConsumerHandle;
import com.calnotor.ocp.taskcore.message.Message;

public class MembershipPayReverseTask extends BasicComponent implements IConsumerHandle {

    @Override
    public int consume( ConsumerNode nodeconfig, Message msg ) throws Exception {
        ServiceSession session = new ServiceSession();
        //注意这里为了在任务里能用session, 所以要主动set进ent_id
        session.setEnt_id(msg.getEnt_id());
        // The raw message is logged first, so every delivery is recorded whatever its event.
        ServiceLogs.debuglog(session,this.getClass().getSimpleName(), JSONObject.toJSONString( msg ), System.currentTimeMillis(), false );
        String event = msg.getEvent();
        //积分冲正
        if ( event.equalsIgnoreCase("POINT")) {
            JSONObject jsonparam = JSONObject.parseObject(msg.getData());
            String reverse = jsonparam.getString("url");
            String payType = jsonparam.getString("paytype");
            //获取冲正的json
            JSONObject reverseJson = jsonparam.getJSONObject("reverseJson");
            // The request goes out under the session whose ent_id was copied from the message.
            ServiceResponse response = RestClientUtils.getRestUtils().sendRequest( session, reverse, reverseJson.toJSONString());
            if (!response.getReturncode().equalsIgnoreCase(ServiceResponse.SUCCESS)) {
                // The whole response is serialized into the log before throwing, so the reason for
                // the rejection is kept.
                ServiceLogs.debuglog(session,getClass().getSimpleName().concat(".consume"), JSONObject.toJSONString(response), System.currentTimeMillis(), false);
                throw new ServiceException(response.getReturncode(), response.getData().toString());
            }
        }
        // Returned both after a successful reversal and for any event other than POINT.
        return 0;
    }
}
