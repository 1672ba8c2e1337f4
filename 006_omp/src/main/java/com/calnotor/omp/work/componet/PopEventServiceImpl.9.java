package com.calnotor.omp.work.componet;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.calnotor.ocp.common.billservice.BillCommonServiceImpl;
import com.calnotor.ocp.common.entity.ServiceResponse;
import com.calnotor.ocp.common.entity.ServiceSession;
import com.calnotor.ocp.common.util.MapUtils;
import com.calnotor.ocp.common.util.PrecisionUtils;
import com.calnotor.ocp.common.util.SpringBeanFactory;
import com.calnotor.ocp.common.util.StorageUtils;
import com.calnotor.ocp.common.util.UniqueID;
import com.calnotor.omd.storage.FStorageOperations;
import com.calnotor.omp.work.entity.common.ImpErrLogBean;
import com.calnotor.omp.work.entity.event.PopEventDetailBean;
import com.calnotor.omp.work.entity.event.PopEventHeadBean;
import com.calnotor.omp.work.service.PopEventService;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.data.mongodb.core.query.Update;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.StringUtils;

@Component(value = "omp.work.event")
public class PopEventServiceImpl extends BillCommonServiceImpl<PopEventHeadBean> implements PopEventService, Runnable {

    /**
     * 按编辑对象批量修改单据明细
     */
    public Object allEdit(ServiceSession session, JSONObject jsonparam) throws Exception {
        long starttime = System.currentTimeMillis();
        getLogger().info("edit start: " + starttime);
        // The checks return early in this order, so a request reports only the first missing field
        // it finds.
        if (session == null) {
            return ServiceResponse.buildFailure(session, "50001");
        }

        if (StringUtils.isEmpty(jsonparam)) {
            return ServiceResponse.buildFailure(session, "50003");
        }

        if (StringUtils.isEmpty(jsonparam.get("billno"))) {
            return ServiceResponse.buildFailure(session, "50000", "{0} {1} is empty", new Object[]{ "", "billno" });
        }

        if (StringUtils.isEmpty(jsonparam.get("billmoduleid"))) {
            return ServiceResponse.buildFailure(session, "50000", "{0} {1} is empty", new Object[]{ "", "billmoduleid" });
        }

        if (StringUtils.isEmpty(jsonparam.get("grid"))) {
            return ServiceResponse.buildFailure(session, "50000", "{0} {1} is empty", new Object[]{ "", "grid" });
        }

        if (StringUtils.isEmpty(jsonparam.get("editobject"))) {
            return ServiceResponse.buildFailure(session, "50000", "{0} {1} is empty", new Object[]{ "", "editobject" });
        }

        if (StringUtils.isEmpty(jsonparam.get("editvalue"))) {
            return ServiceResponse.buildFailure(session, "50000", "{0} {1} is empty", new Object[]{ "", "editvalue" });
        }

        if (StringUtils.isEmpty(jsonparam.get("modifytype"))) {
            return ServiceResponse.buildFailure(session, "50000", "{0} {1} is empty", new Object[]{ "", "modifytype" });
        }

        if (StringUtils.isEmpty(jsonparam.get("prcprecision"))) {
            return ServiceResponse.buildFailure(session, "50000", "{0} {1} is empty", new Object[]{ "", "prcprecision" });
        }

        if (StringUtils.isEmpty(jsonparam.get("billmktlength"))) {
            return ServiceResponse.buildFailure(session, "50000", "{0} {1} is empty", new Object[]{ "", "billmktlength" });
        }

        String grid = jsonparam.get("grid").toString();
        String billno = jsonparam.get("billno").toString();
        String billmoduleid = jsonparam.get("billmoduleid").toString();
        String editobject = jsonparam.get("editobject").toString();
        String editvalue = jsonparam.get("editvalue").toString();
        String modifytype = jsonparam.get("modifytype").toString();
        String prcprecision = jsonparam.get("prcprecision").toString();
        // billmktlength must parse as an int; a non-numeric value throws NumberFormatException
        // before any storage is opened.
        int billmktlength = Integer.parseInt(jsonparam.get("billmktlength").toString());
        FStorageOperations storage = null;
        Query query = null;
        Criteria criteria = null;
        JSONArray successList = new JSONArray();
        JSONArray errarray = new JSONArray();
        List<PopEventDetailBean> detlist = null;
        Integer total_success = 0;
        Integer total_failed = 0;
        try {
            storage = getStorageOperations();
            // These three fields are edited on every row of the grid, while the price fields are
            // each limited to rows whose prcmode matches the edit: 1 for price, 2 for rate, 3 for
            // amount. Any other editobject leaves criteria null, so the query has no filter.
            if (editobject.equals("newjj") || editobject.equals("popjj") || editobject.equals("popzkfd")) {
                criteria = Criteria.where("ent_id").is(session.getEnt_id()).and("billno").is(billno).and("popsetmodel").is(grid);
            } else {
                if (editobject.equals("disprice")) {
                    criteria = Criteria.where("ent_id").is(session.getEnt_id()).and("billno").is(billno).and("popsetmodel").is(grid).and("prcmode").is("1");
                } else if (editobject.equals("disrate")) {
                    criteria = Criteria.where("ent_id").is(session.getEnt_id()).and("billno").is(billno).and("popsetmodel").is(grid).and("prcmode").is("2");
                } else if (editobject.equals("disamt")) {
                    criteria = Criteria.where("ent_id").is(session.getEnt_id()).and("billno").is(billno).and("popsetmodel").is(grid).and("prcmode").is("3");
                }
            }
            query = new Query(criteria);
            detlist = storage.select(query, PopEventDetailBean.class);

            // 3.对单据数据进行校验
            if (editobject.equals("newjj")) {
                checkNewjj(modifytype, detlist, editvalue, successList, errarray);
            } else if (editobject.equals("disprice")) {
                // 1.2 促销价字段校验
                checkDisprice(prcprecision, billmktlength, modifytype, detlist, editvalue, successList, errarray);
            } else if (editobject.equals("popjj")) {
                // 1.3 促销基金
                if (!isInteger(editvalue) && !isDecimal(editvalue)) {
                    JSONObject errItem = new JSONObject();
                    errItem.put("retmsg", "促销基金必须为整型或者浮点型！");
                    errarray.add(errItem);
                } else {
                    total_success = detlist.size();
                }
            } else if (editobject.equals("popzkfd")) {
                // 1.4 供应商折扣分担
                if (!isInteger(editvalue) && !isDecimal(editvalue)) {
                    JSONObject errItem = new JSONObject();
                    errItem.put("retmsg", "供应商折扣分担必须为整型或者浮点型！");
                    errarray.add(errItem);
                } else {
                    total_success = detlist.size();
                }
            } else if (editobject.equals("disrate")) {
                // 1.5 促销折扣 
                checkDisrate(prcprecision, billmktlength, modifytype, detlist, editvalue, successList, errarray);
            } else if (editobject.equals("disamt")) {
                // 1.6 促销金额 
                checkDisamt(prcprecision, billmktlength, modifytype, detlist, editvalue, successList, errarray);
            }

            // The popjj and popzkfd branches never fill successList, so their count from the row
            // total is kept here; the price branches take their count from the validated list.
            if (successList.size() > 0) {
                total_success = successList.size();
            }
            if (errarray != null) {
                total_failed = errarray.size();
            }
            // 4.对单据编辑内容组装成update对象并更新到数据库中
            if (total_success > 0) {
                DecimalFormat df = new DecimalFormat("0.00");
                // One Update object is reused for every row; each set() replaces the same keys, so
                // a row's update carries only the values set in its own iteration.
                Update upt = new Update();
                if (editobject.equals("newjj")) {
                    for (int i = 0; successList != null && i < successList.size(); i++) {
                        JSONObject successlt = successList.getJSONObject(i);
                        String gbid = successlt.getString("gbid");
                        criteria = Criteria.where("ent_id").is(session.getEnt_id()).and("billno").is(billno).and("popsetmodel").
                                is(grid).and("gbid").is(gbid);
                        query = new Query(criteria);
                        upt.set("newjj", editvalue);
                        storage.update(query, upt, PopEventDetailBean.class);
                    }
                } else if (editobject.equals("disprice")) {
                    // disrate is declared outside the loop, so a row with an old price of 0 reuses
                    // the previous row's rate, or 0 for the first row.
                    double disrate = 0;
                    float disprice = priceConvert(Float.parseFloat(editvalue), prcprecision);
                    for (int i = 0; successList != null && i < successList.size(); i++) {
                        JSONObject successlt = successList.getJSONObject(i);
                        String gbid = successlt.getString("gbid");
                        criteria = Criteria.where("ent_id").is(session.getEnt_id()).and("billno").is(billno).and("popsetmodel").
                                is(grid).and("prcmode").is("1").and("gbid").is(gbid);
                        query = new Query(criteria);
                        // Rows are read from detlist by the same index as successList, so the old
                        // price is only the row's own when every fetched row passed validation, in
                        // the order selected.
                        double oldprice = detlist.get(i).getOldprice();
                        // Example: old price 10.00 and new price 8.00 give disamt 2.00 and disrate
                        // 0.80, both stored as two-decimal strings through df.
                        double disamt = oldprice - disprice;
                        if (oldprice != 0) {
                            disrate = disprice / oldprice;
                        }
                        upt.set("disprice", disprice);
                        upt.set("disamt", df.format(disamt));
                        upt.set("disrate", df.format(disrate));
                        storage.update(query, upt, PopEventDetailBean.class);
                    }
                } else if (editobject.equals("popjj")) {
                    upt.set("popjj", editvalue);
                    // This update runs with the query left by the selection step, so every row
                    // matching ent_id, billno and popsetmodel gets the same value in one call;
                    // total_success here is the row count, not a list of gbids.
                    storage.update(query, upt, PopEventDetailBean.class);
                } else if (editobject.equals("popzkfd")) {
                    upt.set("popzkfd", editvalue);
                    storage.update(query, upt, PopEventDetailBean.class);
                } else if (editobject.equals("disrate")) {
                    for (int i = 0; successList != null && i < successList.size(); i++) {
                        JSONObject successlt = successList.getJSONObject(i);
                        String gbid = successlt.getString("gbid");
                        criteria = Criteria.where("ent_id").is(session.getEnt_id()).and("billno").is(billno).and("popsetmodel").
                                is(grid).and("prcmode").is("2").and("gbid").is(gbid);
                        query = new Query(criteria);
                        double oldprice = detlist.get(i).getOldprice();
                        // Example: old price 10.00 with editvalue 0.85 gives 8.5, then
                        // priceConvert applies prcprecision before disamt is taken from the
                        // rounded price.
                        float disprice = (float) (oldprice * Double.parseDouble(editvalue));
                        disprice = priceConvert(disprice, prcprecision);
                        double disamt = oldprice - disprice;
                        upt.set("disprice", df.format(disprice));
                        upt.set("disamt", df.format(disamt));
                        upt.set("disrate", editvalue);
                        storage.update(query, upt, PopEventDetailBean.class);
                    }
                } else if (editobject.equals("disamt")) {
                    double disrate = 0;
                    for (int i = 0; successList != null && i < successList.size(); i++) {
                        JSONObject successlt = successList.getJSONObject(i);
                        String gbid = successlt.getString("gbid");
                        criteria = Criteria.where("ent_id").is(session.getEnt_id()).and("billno").is(billno).and("popsetmodel").
                                is(grid).and("prcmode").is("3").and("gbid").is(gbid);
                        query = new Query(criteria);
                        double oldprice = detlist.get(i).getOldprice();
                        // Example: old price 10.00 with editvalue 1.5 gives 8.5 before rounding;
                        // the rate is then the rounded price divided by the old price.
                        float disprice = (float) (oldprice - Double.parseDouble(editvalue));
                        disprice = priceConvert(disprice, prcprecision);
                        if (oldprice != 0) {
                            disrate = disprice / oldprice;
                        }
                        upt.set("disprice", df.format(disprice));
                        upt.set("disamt", editvalue);
                        upt.set("disrate", df.format(disrate));
                        storage.update(query, upt, PopEventDetailBean.class);
                    }
                }
            }
            // 5.构造当前单据下错误日志并插入到导入日志表中
            if (total_failed > 0) {
                // insertErrlog is called through the Spring bean rather than this, so its
                // @Transactional setting goes through the proxy; a direct call would skip it.
                PopEventServiceImpl self = (PopEventServiceImpl) SpringBeanFactory.getBean("omp.work.event", PopEventServiceImpl.class);
                self.insertErrlog(session, errarray, billno, billmoduleid, grid);
            }
            // endtime holds the elapsed milliseconds, not a time of day; it is divided by 1000 and
            // rounded to three places for the summary text.
            long endtime = System.currentTimeMillis() - starttime;
            getLogger().info("edit end  : " + starttime + " elapsed: " + endtime + " ms");
            StringBuffer sb = new StringBuffer();
            sb.append("修改数据合计" + (total_success + total_failed) + "条,成功" + total_success + "条，失败" + total_failed + "条,<br>");
            sb.append("总耗时: " + PrecisionUtils.doubleConvert(((double) endtime) / 1000, 3) + " s");
            JSONObject json = new JSONObject();
            json.put("elapsed", sb.toString());
            json.put("billno", billno);
            json.put("popsetmode", grid);
            json.put("errtotal", total_failed);
            return ServiceResponse.buildSuccess(json);
        } finally {
            if (storage != null) {
                storage.destroy();
            }
        }
    }

    @Transactional(propagation = Propagation.REQUIRED)
    public void insertErrlog(ServiceSession session, JSONArray errarray, String billno, String billmoduleid, String grid) {
        // All existing error logs for this bill are deleted first, so the log holds only the
        // errors from the latest edit.
        Criteria criteria = Criteria.where("ent_id").is(session.getEnt_id()).and("billno").is(billno);
        Query query = new Query(criteria);
        getStorageOperations().delete(query, ImpErrLogBean.class);
        int errcnts = 0;
        List<Map<String, Object>> errList = new ArrayList<>();
        // One unique id is fetched per error up front, so ids.get(i) lines up with the error at
        // the same index.
        List<Long> ids = UniqueID.getUniqueIDArray(errarray.size());
        for (int i = 0; i < errarray.size(); i++) {
            JSONObject errtemp = errarray.getJSONObject(i);
            Map<String, Object> det_err = new HashMap<>();
            det_err.put("ph_key", ids.get(i));
            det_err.put("ent_id", session.getEnt_id());
            det_err.put("billno", billno);
            // billmoduleid must be at least seven characters or substring throws
            // StringIndexOutOfBoundsException.
            det_err.put("billmoduleid", billmoduleid.substring(0, 7));  // 导入日志基于表头，模块id取前七位
            det_err.put("inputer", session.getUser_id());
            det_err.put("inputer_name", session.getUser_id());
            // Errors built by the popjj and popzkfd checks carry no rowno, so their log rows store
            // null here.
            det_err.put("rowno", errtemp.getInteger("rowno"));
            det_err.put("retcode", "-1");
            det_err.put("retmsg", errtemp.get("retmsg"));
            det_err.put("popsetmodel", grid);
            det_err.put("gbid", "");
            det_err.put("barcode", "");
            det_err.put("mfid", "");
            det_err.put("mfid_name", "");
            det_err.put("supid", "");
            det_err.put("supid_name", "");
            det_err.put("ppcode", "");
            det_err.put("ppcode_name", "");
            det_err.put("catcode", "");
            det_err.put("catcode_name", "");
            errList.add(det_err);
            // Errors are written in batches of 2000 to bound the size of each insert; the counter
            // resets after each flush, and the remainder is written below.
            if (++errcnts > 1999) {
                errcnts = 0;
                PopEventServiceImpl self = (PopEventServiceImpl) SpringBeanFactory.getBean("omp.work.event", PopEventServiceImpl.class);
                self.inserrlog(errList);
                errList.clear();
            }
        }
        if (errList.size() > 0) {
            PopEventServiceImpl self = (PopEventServiceImpl) SpringBeanFactory.getBean("omp.work.event", PopEventServiceImpl.class);
            self.inserrlog(errList);
        }
    }

    /**
     * 单据延期
     */
    @Override
    @Transactional(propagation = Propagation.REQUIRED)
    public ServiceResponse delay(ServiceSession session, JSONObject jsonparam) throws Exception {
        if (session == null) {
            return ServiceResponse.buildFailure(session, "50001");
        }
        if (StringUtils.isEmpty(jsonparam)) {
            return ServiceResponse.buildFailure(session, "50003");
        }
        if (StringUtils.isEmpty(jsonparam.get("billno"))) {
            return ServiceResponse.buildFailure(session, "50000", "{0} {1} is empty", new Object[]{ "", "billno" });
        }
        if (StringUtils.isEmpty(jsonparam.get("edate"))) {
            return ServiceResponse.buildFailure(session, "50000", "{0} {1} is empty", new Object[]{ "", "edate" });
        }
        if (StringUtils.isEmpty(jsonparam.get("adjdatememo"))) {
            return ServiceResponse.buildFailure(session, "50000", "{0} {1} is empty", new Object[]{ "", "adjdatememo" });
        }
        if (StringUtils.isEmpty(jsonparam.get("yedate"))) {
            return ServiceResponse.buildFailure(session, "50000", "{0} {1} is empty", new Object[]{ "", "yedate" });
        }
        // The new end date, taken from edate, is only recorded in the operation log; the delay
        // itself is handed the previous end date from yedate.
        String newedate = MapUtils.getString(jsonparam, "edate", "");
        String edate = jsonparam.get("yedate").toString();
        PopEventHeadBean bean = (PopEventHeadBean) StorageUtils.parseBeanObject(jsonparam, PopEventHeadBean.class);
        // Update members such as the modifier are filled from the session before the delay is
        // applied.
        bean.initUpdateMember(session);
        doDelay(bean, session, edate, (String) jsonparam.get("adjdatememo"));
        JSONObject json = new JSONObject();
        json.put("ent_id", Long.valueOf(session.getEnt_id()));
        json.put("billno", jsonparam.getString("billno"));
        // The head is read again after the delay so the log gets the stored ph_key; a bill that is
        // not found makes eventhead null and the log call throws.
        PopEventHeadBean eventhead = (PopEventHeadBean) this.doSearchOne(json, PopEventHeadBean.class);
        // The operation log records the bill, its key, the new end date and the memo under type
        // codes G and B.
        PopOperLogServiceImpl.getInstance().insertlog(session, eventhead.getBillno(), "G", "B", String.valueOf(eventhead.getPh_key()), newedate, MapUtils.getString(jsonparam, "adjdatememo", ""));
        json.put("msg", "[" + jsonparam.get("billno") + "] 单据延期成功!");
        return ServiceResponse.buildSuccess(json);
    }
}
