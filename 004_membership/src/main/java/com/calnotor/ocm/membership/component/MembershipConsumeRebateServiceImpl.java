/*
 * Saves and fetches consume-rebate events stored as PopEventHeadBean bills. save passes the parsed
 * payload through ConsumeRebateService.toSave and then runs the inherited bill save, all inside
 * one transaction. get loads one bill, turns its dates into text and passes it through toGet. copy
 * delegates to MembershipDayPromoteServiceImpl.
 */
package com.calnotor.ocm.membership.component;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.calnotor.ocm.membership.entity.PopEventHeadBean;
import com.calnotor.ocm.membership.service.ConsumeRebateService;
import com.calnotor.ocp.common.billservice.BillCommonServiceImpl;
import com.calnotor.ocp.common.entity.ServiceResponse;
import com.calnotor.ocp.common.entity.ServiceSession;
import com.calnotor.ocp.common.exception.ServiceException;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.StringUtils;

/**
 * 消费返利活动
 */
public class MembershipConsumeRebateServiceImpl extends BillCommonServiceImpl<PopEventHeadBean> {

    @Autowired
    ConsumeRebateService consumeRebateService;

    @Autowired
    MembershipDayPromoteServiceImpl membershipDayPromoteServiceImpl;

    @Override
    @Transactional
    public ServiceResponse save(ServiceSession session, String param) throws Exception {
        JSONObject obj = JSON.parseObject(param);
        // toSave returns the object to persist, and its string form, not the original param, goes
        // to the parent save.
        obj = consumeRebateService.toSave(session,obj);
        return super.save(session, obj.toString());
    }

    @Override
    public ServiceResponse get(ServiceSession session, JSONObject jsonparam) throws Exception {

        try {
            // 检查服务会话对象
            if (session == null) {
                // 50001:参数 session 为空 或获取session发生异常
                return ServiceResponse.buildFailure(session, "50001");
            }

            // 检查查询条件
            if (StringUtils.isEmpty(jsonparam)) {
                // 50003:参数 jsonparam 为空
                return ServiceResponse.buildFailure(session, "50003");
            }

            String idkey = this.getIdKey();
            String table = this.getBeanTable();

            // 检查主键值
            if ((!jsonparam.containsKey(idkey) || StringUtils.isEmpty(jsonparam.get(idkey)))
                    && (!jsonparam.containsKey("billno")
                    || StringUtils.isEmpty(jsonparam.get("billno")))) {

                // 50004: {0} {1} is empty
                return ServiceResponse.buildFailure(session, "50004", "{0} {1} is empty",
                        new Object[]{table, idkey});
            }

            // 使用ent_id
            jsonparam.put("ent_id", Long.valueOf(session.getEnt_id()));

            Object obj = null;

            System.out.println(this.getBeanClass());
            // A non-empty fields value selects doSearchOneForMap; otherwise the full bean is
            // loaded with doSearchOne.
            if (StringUtils.isEmpty(jsonparam.get("fields"))) {
                obj = this.doSearchOne(jsonparam, this.getBeanClass());
            } else {
                obj = this.doSearchOneForMap(jsonparam, this.getBeanClass());
            }

            if (obj == null) {
                // 10003:{0} {1} [{2}] does not exist
                return ServiceResponse.buildFailure(session, "10003", "{0} {1} [{2}] does not exist",
                        new Object[]{table, idkey, jsonparam.getLong(idkey)});
            }

            // 过滤非法字段
            obj = this.filter(obj, this.getBeanClass());

            // Round-tripping through JSON turns every date into yyyy-MM-dd text before toGet sees
            // it, so the time of day is dropped.
            String objStr = JSON.toJSONStringWithDateFormat(obj, "yyyy-MM-dd", SerializerFeature.WriteDateUseDateFormat);
            JSONObject jsonObject = JSON.parseObject(objStr);

            jsonObject = consumeRebateService.toGet(session, jsonObject);

            // 返回内容
            JSONObject respdata = new JSONObject();
            respdata.put(table, jsonObject);
            return ServiceResponse.buildSuccess(respdata);
        } catch (ServiceException ex) {
            getLogger().error(ex.getMessage(), ex);
            return ServiceResponse.buildFailure(session, ex.getErrorCode(), ex.getMessage(),
                    ex.getErrorArgs());
        }

    }

    /**
     * The copy is made by the day-promotion service, so it follows that service's rules rather
     * than this class's save path.
     */
    public ServiceResponse copy(ServiceSession session, JSONObject jsonparam) throws Exception {
        return this.membershipDayPromoteServiceImpl.copy(session,jsonparam);
    }
}
