/*
 * Reads and updates customer membership detail records of type MembershipCidDetBean. Each method
 * opens its own storage handle, casts it to FMybatisTemplate and destroys it in finally, so no
 * handle outlives a call; a handle of another type makes the cast throw ClassCastException. The
 * two reads keep only records whose sta_date to exp_date span contains a given day.
 */
package com.calnotor.ocm.membership.component;

import com.alibaba.fastjson.JSONObject;
import com.calnotor.ocm.membership.entity.MembershipCidDetBean;
import com.calnotor.ocm.membership.intf.MembershipCidDetService;
import com.calnotor.ocp.common.component.BasicComponent;
import com.calnotor.ocp.common.entity.ServiceSession;
import com.calnotor.omd.storage.FMybatisTemplate;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.data.mongodb.core.query.Update;

public class MembershipCidDetServiceImpl extends BasicComponent implements MembershipCidDetService {


    @Override
    public List<MembershipCidDetBean> getCidHaveMembership(Long ent_id, String cid) throws Exception {
        FMybatisTemplate storage = null;
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        // Dates are matched as yyyy-MM-dd strings, whose text order equals date order, so lte and
        // gte include records that start or end today.
        String today = sdf.format(new Date());

        try {
            storage = (FMybatisTemplate) getStorageOperations();
            Criteria criteria = Criteria.where("ent_id").is(ent_id)
                    .and("cid").is(cid)
                    .and("sta_date").lte(today)
                    .and("exp_date").gte(today);
            Query query = new Query(criteria);
            return storage.select(query, MembershipCidDetBean.class);
        } finally {
            if (storage != null) {
                storage.destroy();
            }
        }
    }

    @Override
    public MembershipCidDetBean selectMembership(ServiceSession session, JSONObject jsonparam) throws Exception {
        FMybatisTemplate storage = null;
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        // DateFormat.format accepts a Date or a Number of epoch milliseconds. Any other sale_date
        // value, null included, throws IllegalArgumentException before storage is opened.
        String orderTime = sdf.format(jsonparam.get("sale_date"));
        try {
            storage = (FMybatisTemplate) getStorageOperations();
            // Unlike getCidHaveMembership, this query also filters by basecode and reads a single
            // record through selectOne.
            Criteria criteria = Criteria.where("ent_id").is(session.getEnt_id())
                    .and("cid").is(jsonparam.getString("cid"))
                    .and("basecode").is(jsonparam.getString("basecode"))
                    .and("sta_date").lte(orderTime)
                    .and("exp_date").gte(orderTime);
            Query query = new Query(criteria);
            return storage.selectOne(query, MembershipCidDetBean.class);
        } finally {
            if (storage != null) {
                storage.destroy();
            }
        }
    }

    @Override
    public void modifyCidinformation(Query query, Update upt) throws Exception {
        FMybatisTemplate storage = null;
        try {
            storage = (FMybatisTemplate) getStorageOperations();
            storage.update(query, upt, MembershipCidDetBean.class);
        } finally {
            if (storage != null) {
                storage.destroy();
            }
        }

    }
}
