package com.calnotor.omp.work.componet;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.calnotor.ocp.common.billservice.BillAbstractHeadBean;
import com.calnotor.ocp.common.billservice.BillCommonServiceImpl;
import com.calnotor.ocp.common.entity.ServiceSession;
import com.calnotor.ocp.common.exception.ServiceException;
import com.calnotor.omd.storage.FMybatisTemplate;
import com.calnotor.omd.storage.FStorageOperations;
import com.calnotor.omp.work.entity.common.BillChannelBean;
import com.calnotor.omp.work.entity.common.BillMktBean;
import com.calnotor.omp.work.entity.event.PopEventCustBean;
import com.calnotor.omp.work.entity.event.PopEventDateBean;
import com.calnotor.omp.work.entity.event.PopEventDetailBean;
import com.calnotor.omp.work.entity.event.PopEventHeadBean;
import com.calnotor.omp.work.entity.event.PopEventPayBean;
import com.calnotor.omp.work.entity.event.PopEventRuleBean;
import com.calnotor.omp.work.entity.event.PopGoldHeadBean;
import com.calnotor.omp.work.entity.popmodel.EvtMainBean;
import com.calnotor.omp.work.entity.popmodel.EvtPolicyBean;
import com.calnotor.omp.work.entity.popmodel.EvtScopeConsBean;
import com.calnotor.omp.work.entity.popmodel.EvtScopeItemBean;
import com.calnotor.omp.work.entity.popmodel.EvtScopeOrgBean;
import com.calnotor.omp.work.entity.popmodel.EvtScopePayBean;
import com.calnotor.omp.work.service.PopGoldService;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.data.mongodb.core.query.Update;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.StringUtils;

/**
 * Bill service for gold promotion bills; the partial-cancel path below works on PopEventHeadBean
 * data and syncs each detail change into the Evt scope tables in one transaction.
 */
@Component("omp.work.goldpro")
public class PopGoldServiceImpl extends BillCommonServiceImpl<PopGoldHeadBean> implements PopGoldService {

    /**
     * 多动促销单中间部分取消
     *
     * @param bill    单据
     * @param session 会话
     */
    @Transactional(propagation = Propagation.REQUIRED)
    public void doPartCancel(PopEventHeadBean bill, ServiceSession session) throws Exception {

        /* 取原件 */
        BillAbstractHeadBean oribill = checkBillStatus(bill);
        // 判断原单状态
        if ("C".equalsIgnoreCase(oribill.getBillstatus())) {
            // The cancelled check runs before the approved check so an already cancelled bill gets
            // its own message instead of the generic "not approved" one.
            throw new ServiceException("10000", "[{0}]单据已取消,不能重复取消!", new Object[]{oribill.getBillno()});
        }
        // Only approved bills (status Y) may be partly cancelled; any other status is rejected
        // before storage is touched.
        if (!"Y".equalsIgnoreCase(oribill.getBillstatus())) {
            throw new ServiceException("10000", "[{0}]单据不是已审核单据,不能取消!", new Object[]{oribill.getBillno()});
        }

        // Declared outside the try so the finally block can release it even when
        // getStorageOperations or a later update throws.
        FStorageOperations storage = null;
        try {
            storage = getStorageOperations();

            // Set once any detail row is handled; the scope main table timestamp is only refreshed
            // when this is true, so an empty request leaves EvtMainBean untouched.
            boolean updatestatus = false;
            // 更新主表数据
            Criteria criteria = Criteria.where("ent_id").is(bill.getEnt_id()).and("billno").is(bill.getBillno());
            Query query = new Query(criteria);
            Update upt = new Update();
            // The head row is matched on ent_id and billno; ph_timestamp and the canceler fields
            // are copied from the incoming bill, and only canceldate uses the server clock.
            upt.set("ph_timestamp", bill.getPh_timestamp());
            upt.set("canceler", bill.getLastmodby());
            upt.set("canceler_name", bill.getLastmodby_name());
            upt.set("canceldate", new Date());
            upt.set("lastmodby", bill.getLastmodby());
            upt.set("lastmodby_name", bill.getLastmodby_name());
            storage.update(query, upt, PopEventHeadBean.class);

            //处理detail里面的数据
            // 商品明细
            if (bill.getPopeventdetail() != null && bill.getPopeventdetail().size() > 0) {
                for (PopEventDetailBean det : bill.getPopeventdetail()) {
                    // Each detail row is matched by ph_key, and its cancelflag is written as sent,
                    // so the same call can cancel a row (Y) or restore it (any other value).
                    criteria = Criteria.where("ent_id").is(bill.getEnt_id()).and("billno").is(bill.getBillno()).and("ph_key").is(det.getPh_key());
                    query = new Query(criteria);
                    upt = new Update();
                    upt.set("cancelflag", det.getCancelflag());
                    storage.update(query, upt, PopEventDetailBean.class);

                    //优惠券取消逻辑
                    if ("6002201".equals(oribill.getBillmoduleid()) || "6002206".equals(oribill.getBillmoduleid()) || "6002208".equals(oribill.getBillmoduleid())) {
                        if (!StringUtils.isEmpty(det.getZkqno())) {
                            // The cast relies on the original bill being a PopEventHeadBean for
                            // these modules.
                            PopEventHeadBean head = (PopEventHeadBean) oribill;
                            if (!StringUtils.isEmpty(head.getZkqtype())) {
                                // Direction depends on cancelflag: Y moves the coupon from
                                // accnt_coupon into accnt_coupon_arc; any other value moves it
                                // back from the archive to the live table.
                                String srctable = "accnt_coupon", arctable = "accnt_coupon_arc";
                                if (!"Y".equalsIgnoreCase(det.getCancelflag())) {
                                    srctable = "accnt_coupon_arc";
                                    arctable = "accnt_coupon";
                                }
                                criteria = Criteria.where("ent_id").is(head.getEnt_id()).and("billno").is(head.getBillno()).and("type_id").is(head.getZkqtype()).and("accnt_no").is(det.getZkqno());
                                query = new Query(criteria);
                                // Rows are read before the delete so they can be reinserted into
                                // the other table; nothing is deleted when the select finds no
                                // rows.
                                List<Map<String, Object>> list = storage.select(query, srctable);
                                if (list != null && list.size() > 0) {
                                    storage.delete(query, srctable);
                                    Date dt = new Date();
                                    for (Map<String, Object> map : list) {
                                        // Archived rows get an arc_date stamp; restored rows drop
                                        // arc_date and arc_cid so the live table does not keep
                                        // archive fields.
                                        if (arctable.equalsIgnoreCase("accnt_coupon_arc")) {
                                            map.put("arc_date", dt);
                                        } else {
                                            map.remove("arc_date");
                                            map.remove("arc_cid");
                                        }
                                        storage.insert(map, arctable);
                                    }
                                }
                            }
                        }
                    }

                    //更新筛选范围商品明细数据
                    criteria = Criteria.where("ent_id").is(bill.getEnt_id()).and("billid").is(bill.getBillno()).and("tcrd").is(det.getPh_key());
                    query = new Query(criteria);
                    upt = new Update();
                    // Only a Y cancelflag sets nsta to 2022; every other value, including null,
                    // sets 2021.
                    upt.set("nsta", "Y".equalsIgnoreCase(det.getCancelflag()) ? 2022L : 2021L);
                    storage.update(query, upt, EvtScopeItemBean.class);
                    updatestatus = true;
                }
            }

            // 内部政策数据
            if (bill.getPopeventruledet() != null && bill.getPopeventruledet().size() > 0) {
                for (PopEventRuleBean det : bill.getPopeventruledet()) {
                    criteria = Criteria.where("ent_id").is(bill.getEnt_id()).and("billno").is(bill.getBillno()).and("ph_key").is(det.getPh_key());
                    query = new Query(criteria);
                    upt = new Update();
                    upt.set("cancelflag", det.getCancelflag());
                    storage.update(query, upt, PopEventRuleBean.class);

                    //更新规则满足条件数据
                    criteria = Criteria.where("ent_id").is(bill.getEnt_id()).and("billid").is(bill.getBillno()).and("pid").is(det.getPoprulebillno());
                    query = new Query(criteria);
                    upt = new Update();
                    upt.set("nsta", "Y".equalsIgnoreCase(det.getCancelflag()) ? 2022L : 2021L);
                    storage.update(query, upt, EvtPolicyBean.class);

                    //更新筛选范围规则明细数据
                    criteria = Criteria.where("ent_id").is(bill.getEnt_id()).and("billid").is(bill.getBillno()).and("policy_id").is(det.getPoprulebillno());
                    query = new Query(criteria);
                    upt = new Update();
                    upt.set("nsta", "Y".equalsIgnoreCase(det.getCancelflag()) ? 2022L : 2021L);
                    storage.update(query, upt, EvtScopeItemBean.class);
                    updatestatus = true;
                }
            }

            // 支付明细
            if (bill.getPopeventpaydet() != null && bill.getPopeventpaydet().size() > 0) {
                for (PopEventPayBean det : bill.getPopeventpaydet()) {
                    criteria = Criteria.where("ent_id").is(bill.getEnt_id()).and("billno").is(bill.getBillno()).and("ph_key").is(det.getPh_key());
                    query = new Query(criteria);
                    upt = new Update();
                    upt.set("cancelflag", det.getCancelflag());
                    storage.update(query, upt, PopEventPayBean.class);

                    //更新筛选范围支付明细数据
                    criteria = Criteria.where("ent_id").is(bill.getEnt_id()).and("billid").is(bill.getBillno()).and("pay_code").is(det.getPaycode());
                    query = new Query(criteria);
                    upt = new Update();
                    upt.set("nsta", "Y".equalsIgnoreCase(det.getCancelflag()) ? 2022L : 2021L);
                    storage.update(query, upt, EvtScopePayBean.class);

                    // A pay line updates the pay scope table and also item scope rows whose cstr3
                    // holds the same pay code.
                    criteria = Criteria.where("ent_id").is(bill.getEnt_id()).and("billid").is(bill.getBillno()).and("cstr3").is(det.getPaycode());
                    query = new Query(criteria);
                    upt = new Update();
                    upt.set("nsta", "Y".equalsIgnoreCase(det.getCancelflag()) ? 2022L : 2021L);
                    storage.update(query, upt, EvtScopeItemBean.class);
                    updatestatus = true;
                }
            }

            // 用户卡等级明细
            if (bill.getPopeventcustdet() != null && bill.getPopeventcustdet().size() > 0) {
                for (PopEventCustBean det : bill.getPopeventcustdet()) {
                    criteria = Criteria.where("ent_id").is(bill.getEnt_id()).and("billno").is(bill.getBillno()).and("ph_key").is(det.getPh_key());
                    query = new Query(criteria);
                    upt = new Update();
                    upt.set("cancelflag", det.getCancelflag());
                    storage.update(query, upt, PopEventCustBean.class);

                    //更新筛选范围用户卡明细数据
                    criteria = Criteria.where("ent_id").is(bill.getEnt_id()).and("billid").is(bill.getBillno()).and("cons_rak").is(det.getCusttype());
                    query = new Query(criteria);
                    upt = new Update();
                    upt.set("nsta", "Y".equalsIgnoreCase(det.getCancelflag()) ? 2022L : 2021L);
                    storage.update(query, upt, EvtScopeConsBean.class);
                    updatestatus = true;
                }
            }

            // 时效 促销时间
            if (bill.getPopeventdatedet() != null && bill.getPopeventdatedet().size() > 0) {
                for (PopEventDateBean det : bill.getPopeventdatedet()) {
                    criteria = Criteria.where("ent_id").is(bill.getEnt_id()).and("billno").is(bill.getBillno()).and("ph_key").is(det.getPh_key());
                    query = new Query(criteria);
                    upt = new Update();
                    upt.set("cancelflag", det.getCancelflag());
                    storage.update(query, upt, PopEventDateBean.class);

                    //更新筛选范围时间明细数据
                    criteria = Criteria.where("ent_id").is(bill.getEnt_id()).and("billid").is(bill.getBillno()).and("sta_time").is(det.getPopstime()).and("end_time").is(det.getPopetime());
                    query = new Query(criteria);
                    upt = new Update();
                    upt.set("nsta", "Y".equalsIgnoreCase(det.getCancelflag()) ? 2022L : 2021L);
                    storage.update(query, upt, EvtScopeItemBean.class);
                    updatestatus = true;
                }
            }

            // 组织机构
            if (bill.getBillmktdetail() != null && bill.getBillmktdetail().size() > 0) {
                for (BillMktBean det : bill.getBillmktdetail()) {
                    criteria = Criteria.where("ent_id").is(bill.getEnt_id()).and("billno").is(bill.getBillno()).and("ph_key").is(det.getPh_key());
                    query = new Query(criteria);
                    upt = new Update();
                    upt.set("cancelflag", det.getCancelflag());
                    storage.update(query, upt, BillMktBean.class);

                    //更新筛选范围组织明细数据
                    criteria = Criteria.where("ent_id").is(bill.getEnt_id()).and("billid").is(bill.getBillno()).and("org_code").is(det.getMktid());
                    query = new Query(criteria);
                    upt = new Update();
                    upt.set("nsta", "Y".equalsIgnoreCase(det.getCancelflag()) ? 2022L : 2021L);
                    storage.update(query, upt, EvtScopeOrgBean.class);
                    updatestatus = true;
                }
            }

            // 渠道
            if (bill.getBillchanneldetail() != null && bill.getBillchanneldetail().size() > 0) {
                for (BillChannelBean det : bill.getBillchanneldetail()) {
                    criteria = Criteria.where("ent_id").is(bill.getEnt_id()).and("billno").is(bill.getBillno()).and("ph_key").is(det.getPh_key());
                    query = new Query(criteria);
                    upt = new Update();
                    upt.set("cancelflag", det.getCancelflag());
                    storage.update(query, upt, BillChannelBean.class);

                    //更新筛选范围渠道明细数据
                    criteria = Criteria.where("ent_id").is(bill.getEnt_id()).and("billid").is(bill.getBillno()).and("chl_code").is(det.getChid());
                    query = new Query(criteria);
                    upt = new Update();
                    upt.set("nsta", "Y".equalsIgnoreCase(det.getCancelflag()) ? 2022L : 2021L);
                    // Channel scope rows are stored in the same table as organisation rows, told
                    // apart by chl_code versus org_code.
                    storage.update(query, upt, EvtScopeOrgBean.class);
                    updatestatus = true;
                }
            }

            if (updatestatus) {
                //更新筛选范围主表
                Map<String, Object> map = ((FMybatisTemplate) storage).getSqlSessionTemplate().selectOne("mybatis.sql.select_UNIX_TIMESTAMP");
                // The result map must hold a utctime entry whose text parses as a long, or this
                // throws and the transaction rolls back.
                long utctime = Long.parseLong(map.get("utctime").toString());
                criteria = Criteria.where("ent_id").is(bill.getEnt_id()).and("billid").is(bill.getBillno());
                query = new Query(criteria);
                upt = new Update();
                upt.set("tmdd", utctime);
                storage.update(query, upt, EvtMainBean.class);
            }
        } finally {
            // Storage is released on every path, including when an update throws.
            if (storage != null) {
                storage.destroy();
            }
        }
    }

    /**
     * Rounds a price by precision type. With 12.345: "0" gives 12.35 (two decimals, half up,
     * subject to float error), "1" gives 12.3, "2" floors to 12.3, "3" gives 12, "4" floors to 12,
     * "5" ceils to 12.4, "6" ceils to 13. Any other type returns the price unchanged; a null type
     * throws.
     */
    private float priceConvert(float price, String type) {
        float value;
        if (type.equals("0")) {
            value = Math.round(price * 100) / 100.0F;
        } else if (type.equals("1")) {
            value = Math.round(price * 10) / 10.0F;
        } else if (type.equals("2")) {
            value = (float) (Math.floor(price * 10) / 10.0);
        } else if (type.equals("3")) {
            value = (float) Math.round(price);
        } else if (type.equals("4")) {
            value = (int) Math.floor(price);
        } else if (type.equals("5")) {
            value = (float) (Math.ceil(price * 10) / 10.0);
        } else if (type.equals("6")) {
            value = (int) Math.ceil(price);
        } else {
            value = price;
        }
        return value;
    }

    /**
     * Accepts only one or more ASCII digits, so a sign or a decimal point fails; null and empty
     * return false.
     */
    private boolean isInteger(String str) {
        if (str == null || "".equals(str)) {
            return false;
        }
        Pattern pattern = Pattern.compile("[0-9]+");
        return pattern.matcher(str).matches();
    }

    /**
     * Accepts digits with at most one dot anywhere, e.g. "12.5", "12." and ".5"; null and empty
     * return false.
     */
    private boolean isDecimal(String str) {
        if (str == null || "".equals(str)) {
            return false;
        }
        Pattern pattern = Pattern.compile("[0-9]*(\\.?)[0-9]*");
        return pattern.matcher(str).matches();
    }

    /**
     * Errors are appended to errarray and passing rows to successList; nothing is thrown for a
     * failed row, so the caller must inspect both arrays.
     */
    public void checkNewjj(String modifytype, List<PopEventDetailBean> list, String editvalue, JSONArray successList, JSONArray errarray) {
        if (!isInteger(editvalue) && !isDecimal(editvalue)) {
            JSONObject errItem = new JSONObject();
            errItem.put("retmsg", "新近价必须为整型或者浮点型！");
            errarray.add(errItem);
        }
        // For modifytype 3 or 4 no row is checked, so successList stays empty for that call.
        if (!modifytype.equals("3") && !modifytype.equals("4")) {
            for (int i = 0; (list != null) && (i < list.size()); i++) {
                PopEventDetailBean item = list.get(i);
                double shoujia = list.get(i).getDisprice();
                // A row passes only when the new value is not above its discounted price and not
                // above its old value; e.g. disprice 10, oldjj 8, editvalue 9 fails the second
                // check.
                if (shoujia < Double.parseDouble(editvalue)) {
                    int rowno = list.get(i).getRowno();
                    JSONObject errItem = new JSONObject();
                    errItem.put("rowno", rowno);
                    errItem.put("retmsg", "行号为" + rowno + "的折后价小于商品新进价！");
                    errarray.add(errItem);
                } else {
                    double oldjj = list.get(i).getOldjj();
                    if (Double.parseDouble(editvalue) > oldjj) {
                        int rowno = list.get(i).getRowno();
                        JSONObject errItem = new JSONObject();
                        errItem.put("rowno", rowno);
                        errItem.put("retmsg", "行号为" + rowno + "的新进价高于原进价！");
                        errarray.add(errItem);
                    } else {
                        successList.add(item);
                    }
                }
            }
        }
    }

    /**
     * Same error and success reporting as checkNewjj; each failing row adds one entry carrying its
     * rowno.
     */
    public void checkDisprice(String prcprecision, int billmktlength, String modifytype, List<PopEventDetailBean> list, String editvalue, JSONArray successList, JSONArray errarray) {
        if (!isInteger(editvalue) && !isDecimal(editvalue)) {
            JSONObject errItem = new JSONObject();
            errItem.put("retmsg", "折后价必须为整型或者浮点型！");
            errarray.add(errItem);
        }
        if (Double.parseDouble(editvalue) <= 0.0D) {
            JSONObject errItem = new JSONObject();
            errItem.put("retmsg", "折后价不允许小于等于0！");
            errarray.add(errItem);
        }
        // The edited price is rounded by prcprecision first, so every comparison below uses the
        // rounded value.
        float disprice = priceConvert(Float.parseFloat(editvalue), prcprecision);
        for (int i = 0; (list != null) && (i < list.size()); i++) {
            PopEventDetailBean item = list.get(i);
            String mfid = list.get(i).getMfid();
            String popsetmodel = list.get(i).getPopsetmodel();
            double newjj = list.get(i).getNewjj();
            double oldprice = list.get(i).getOldprice();
            // The check against newjj is skipped for modifytype 3 or 4.
            if ((!modifytype.equals("3")) && (!modifytype.equals("4")) && (disprice < newjj)) {
                int rowno = list.get(i).getRowno();
                JSONObject errItem = new JSONObject();
                errItem.put("rowno", rowno);
                errItem.put("retmsg", "行号为" + rowno + "的折后价小于商品新进价！");
                errarray.add(errItem);
            } else {
                // Only rows with popsetmodel "1" and either a specific mfid or a single-market
                // bill are compared to oldprice; other rows go to neither list.
                if ((popsetmodel.equals("1")) && ((!"ALL".equals(mfid.toUpperCase())) || (billmktlength == 1))) {
                    if (disprice > oldprice) {
                        int rowno = list.get(i).getRowno();
                        JSONObject errItem = new JSONObject();
                        errItem.put("rowno", rowno);
                        errItem.put("retmsg", "行号为" + rowno + "的新售价高于原售价！");
                        errarray.add(errItem);
                    } else {
                        successList.add(item);
                    }
                }
            }
        }
    }
}
