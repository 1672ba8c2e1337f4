/*
 * Adds steps to the base bill cancel and audit for this bill type, both working on
 * ErppromotionshareBean rows linked to the bill through its billno and ent_id. Cancel updates the
 * linked share rows after the base cancel runs; audit generates share rows through a mapped
 * statement after the base audit runs. Each method opens storage and releases it with destroy in a
 * finally block.
 */
package com.calnotor.omp.work.componet;

import com.alibaba.fastjson.JSONObject;
import com.calnotor.ocp.common.billservice.BillAbstractHeadBean;
import com.calnotor.ocp.common.billservice.BillCommonServiceImpl;
import com.calnotor.ocp.common.entity.ServiceSession;
import com.calnotor.omd.storage.FMybatisTemplate;
import com.calnotor.omd.storage.FStorageOperations;
import com.calnotor.omp.work.entity.event.ErppromotionshareBean;
import com.calnotor.omp.work.entity.event.TktbGoodsfqHeadBean;
import com.calnotor.omp.work.service.TktbGoodsfqDetailService;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.mybatis.spring.SqlSessionTemplate;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.data.mongodb.core.query.Update;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

@Component("mss.base.tktbgoodsfqhead")
public class TktbGoodsfqHeadServiceImpl extends BillCommonServiceImpl<TktbGoodsfqHeadBean> implements TktbGoodsfqDetailService {
    @Override
    @Transactional(propagation = Propagation.REQUIRED)
    public Object doBillCancel(BillAbstractHeadBean bill, ServiceSession session, boolean force) throws Exception {
        // The bill number is read before the base cancel runs, and canceldata is returned whatever
        // the share updates do.
        String billno = bill.getBillno();
        Object canceldata = super.doBillCancel(bill, session, force);
        FStorageOperations storage = null;
        try {
            storage = getStorageOperations();
            Criteria criteria = Criteria.where("tgffbillno").is(billno).and("ent_id").is(bill.getEnt_id());
            Query query = new Query(criteria);
            List<ErppromotionshareBean> det = storage.select(query, ErppromotionshareBean.class);
            if (det.size() > 0) {
                // The timestamp is fetched from the database once, from the utctime column of
                // select_UNIX_TIMESTAMP, so every share row gets the same tmdd.
                Map<String, Object> map = ((FMybatisTemplate) storage).getSqlSessionTemplate().selectOne("mybatis.sql.select_UNIX_TIMESTAMP");
                long utctime = Long.parseLong(map.get("utctime").toString());
                for (int i = 0; i < det.size(); i++) {
                    ErppromotionshareBean d = det.get(i);
                    // Each share row is matched by bill ent_id plus its TGFFSEQNO. The lookup
                    // above filters on tgffbillno and ent_id.
                    criteria = Criteria.where("ent_id").is(bill.getEnt_id()).and("TGFFSEQNO").is(d.getTGFFSEQNO());
                    query = new Query(criteria);
                    Update upt = new Update();
                    upt = new Update();
                    // Each matched row gets the fixed NSTA value and that timestamp; nothing is
                    // updated when no share rows exist.
                    upt.set("NSTA", "2022");
                    upt.set("tmdd", utctime);
                    storage.update(query, upt, ErppromotionshareBean.class);
                }
            }
        } finally {
            if (storage != null) storage.destroy();
        }
        return canceldata;
    }

    @Override
    @Transactional(propagation = Propagation.REQUIRED)
    public Object doBillAudit(BillAbstractHeadBean bill, ServiceSession session, boolean force) throws Exception {

        // The base result is not checked: share generation runs whatever super.doBillAudit
        // returns, and that result is returned unchanged.
        Object auditdata = super.doBillAudit(bill, session, force);

        JSONObject selhead = new JSONObject();
        selhead.put("ent_id", bill.getEnt_id());
        selhead.put("billno", bill.getBillno());
        // The head is reloaded by ent_id and billno to read its two detail lists.
        TktbGoodsfqHeadBean head = this.doSearchOne(selhead, TktbGoodsfqHeadBean.class);

        FStorageOperations storage = null;
        try {
            storage = getStorageOperations();
            SqlSessionTemplate db = getStorageOperations(FMybatisTemplate.class).getSqlSessionTemplate();
            // gen_erppromotionshare runs only when at least one of the two detail lists is
            // non-empty, with billno and ent_id as its parameters.
            if (head.getTktbgoodsfqdetail().size() > 0 || head.getBillcoupontypedetail().size() > 0) {
                Map<String, Object> map = new HashMap<>();
                map.put("billno", bill.getBillno());
                map.put("ent_id", bill.getEnt_id());
                db.update("gen_erppromotionshare", map);
            }
        } finally {
            if (storage != null) storage.destroy();
        }


        return auditdata;
    }
}
