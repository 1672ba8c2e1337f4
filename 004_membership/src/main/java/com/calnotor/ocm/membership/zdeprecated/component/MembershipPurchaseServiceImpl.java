/*
 * Lists purchase records through the MyBatis statement "searchPurchase". Purchase bill heads are
 * deleted logically by setting billstatus to D, not by removing records. Deletion runs bill by
 * bill: each head in the request gets its own update, matched on the session's ent_id and that
 * head's billno.
 */
package com.calnotor.ocm.membership.zdeprecated.component;

import com.alibaba.fastjson.JSONObject;
import com.calnotor.ocm.membership.zdeprecated.entity.MembershipPurchaseHeadBean;
import com.calnotor.ocm.membership.zdeprecated.intf.MembershipPurchaseService;
import com.calnotor.ocp.common.billservice.BillCommonServiceImpl;
import com.calnotor.ocp.common.entity.ServiceResponse;
import com.calnotor.ocp.common.entity.ServiceSession;
import com.calnotor.omd.storage.FMybatisTemplate;
import com.calnotor.omd.storage.FStorageOperations;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.mybatis.spring.SqlSessionTemplate;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.data.mongodb.core.query.Update;

/**
 * @title 翻牌查询服务
 */
@Deprecated
public class MembershipPurchaseServiceImpl extends BillCommonServiceImpl<MembershipPurchaseHeadBean>
        implements MembershipPurchaseService {

    /**
     * 翻牌查询初始化查询方法
     *
     * @param session
     * @param jsonparam
     * @return
     * @throws Exception
     */
    @Override
    public ServiceResponse searchPurchase(ServiceSession session, JSONObject jsonparam) throws Exception {
        Map<String, Object> map = new HashMap<>();
        FMybatisTemplate template = getStorageOperations(FMybatisTemplate.class);
        SqlSessionTemplate db = template.getSqlSessionTemplate();
        // The request object is the statement parameter, and the rows are returned under
        // purchaseList.
        List result = db.selectList("searchPurchase", jsonparam);
        map.put("purchaseList", result);
        return ServiceResponse.buildSuccess(map);
    }

    /**
     * 逻辑删除翻牌查询
     */
    @Override
    public ServiceResponse deleteBill(ServiceSession session, JSONObject jsonparam) throws Exception {
        // Nothing is ever added to this map, so a successful call returns an empty map.
        Map<String, Object> map = new HashMap<>();
        Criteria criteria = null;
        FStorageOperations storage = null;
        storage = getStorageOperations();
        // billhead is converted to head beans, but only each bean's billno is used; an empty array
        // performs no update.
        List<MembershipPurchaseHeadBean> heads = jsonparam.getJSONArray("billhead").toJavaList(MembershipPurchaseHeadBean.class);
        for (MembershipPurchaseHeadBean membershipPurchaseHeadBean : heads) {
            criteria = Criteria.where("ent_id").is(session.getEnt_id())
                    .and("billno").in(new Object[]{membershipPurchaseHeadBean.getBillno()});
            Query query = new Query(criteria);
            Update update = new Update();
            update.set("billstatus", "D");// D是已删除
            storage.update(query, update, MembershipPurchaseHeadBean.class);
        }
        return ServiceResponse.buildSuccess(map);
    }
}
