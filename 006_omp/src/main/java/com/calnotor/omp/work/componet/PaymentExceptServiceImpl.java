/*
 * Maintains payment-method exception settings (PaymentExceptBean) and keeps a derived set of
 * EvtPolicyNopayBean rows in step with them. doAdd, doDelete and doUpdate run the inherited
 * persistence call and then refreshPaymentExcept. That method retires the nopay rows matching the
 * setting's enterprise, corp, channel, org and pay code, and for a live setting inserts fresh rows
 * for the return (ISPOP), points (ISPOINT) and top-up (ISCZZ) groups. Flags C, and D, M or P for
 * points, are expanded per account type fetched from the calnotor.ocm.accnt.gettypelist service.
 * uptPaymode and uptPaymodename apply batch deletes and renames keyed by ph_key, refreshing the
 * nopay rows of each entry.
 */
package com.calnotor.omp.work.componet;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.calnotor.ocp.common.component.BasicComponentService;
import com.calnotor.ocp.common.entity.AbstractEntityBean;
import com.calnotor.ocp.common.entity.ServiceResponse;
import com.calnotor.ocp.common.entity.ServiceSession;
import com.calnotor.ocp.common.util.RestClientUtils;
import com.calnotor.ocp.common.util.UniqueID;
import com.calnotor.omd.storage.FMybatisTemplate;
import com.calnotor.omd.storage.FStorageOperations;
import com.calnotor.omp.work.entity.common.PaymentExceptBean;
import com.calnotor.omp.work.entity.popmodel.EvtPolicyNopayBean;
import com.calnotor.omp.work.service.PaymentExceptService;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.Set;

import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.data.mongodb.core.query.Update;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.StringUtils;

/**
 * Registered under the bean name omp.work.payexcept; persistence, doSearchOne and
 * getStorageOperations come from BasicComponentService.
 */
@Component(value = "omp.work.payexcept")
/**
 * @description:付款方式例外支付分类
 */
public class PaymentExceptServiceImpl extends BasicComponentService<PaymentExceptBean> implements PaymentExceptService {

    /**
     * Stores the setting through the base class, then builds its nopay rows; the base result is
     * returned unchanged, and a failed refresh does not fail the add.
     */
    @Transactional(propagation = Propagation.REQUIRED)
    @Override
    public long doAdd(AbstractEntityBean bean, String searchKeyName, String... extendColumns) throws Exception {
        long val = super.doAdd(bean, searchKeyName, extendColumns);

        refreshPaymentExcept((PaymentExceptBean) bean, true);

        return val;
    }

    /**
     * Deletes through the base class, then retires nopay rows using the channel, org and pay code
     * on the bean passed in, so that bean must carry those fields and not just its key;
     * valid=false means nothing is rebuilt.
     */
    @Transactional(propagation = Propagation.REQUIRED)
    @Override
    public Object doDelete(AbstractEntityBean bean, String searchKeyName, String... extendColumns) throws Exception {
        Object val = super.doDelete(bean, searchKeyName, extendColumns);

        refreshPaymentExcept((PaymentExceptBean) bean, false);

        return val;
    }

    @Transactional(propagation = Propagation.REQUIRED)
    @Override
    public Object doUpdate(AbstractEntityBean bean, Set<String> keys, String searchKeyName, String... extendColumns)
            throws Exception {
        // Rows from the old settings are retired first, then rebuilt from the updated
        // bean.
        JSONObject para = new JSONObject();
        para.put("ph_key", ((PaymentExceptBean) bean).getPh_key());
        // The stored row is read before super.doUpdate so the pre-update channel, org and pay code
        // are still known when retiring.
        PaymentExceptBean old = doSearchOne(para, PaymentExceptBean.class);
        Object val = super.doUpdate(bean, keys, searchKeyName, extendColumns);

        // old is null when no stored row matches ph_key; then only the rebuild runs, and its own
        // retire step covers the new key.
        if (old != null) {
            refreshPaymentExcept(old, false);
        }
        // The rebuild retires again before inserting, so when the key fields did not change the
        // rows just retired are updated a second time with a new timestamp.
        refreshPaymentExcept((PaymentExceptBean) bean, true);

        return val;
    }

    /**
     * Retires and, when valid is true, recreates the nopay rows for one setting; a null payexcept
     * fails on the first field read inside the try and is handled like any other error.
     */
    @Transactional(propagation = Propagation.REQUIRED)
    protected void refreshPaymentExcept(PaymentExceptBean payexcept, boolean valid) {

        FStorageOperations storage = null;

        try {
            // 查询统一时间戳
            storage = getStorageOperations();
            // One database timestamp, read from the utctime column, is reused as tmdd for the
            // retire update and for every row inserted below, so all rows touched by one refresh
            // share it.
            Map<String, Object> utcmap =
                    (Map<String, Object>) ((FMybatisTemplate) storage).getSqlSessionTemplate().selectOne("mybatis.sql.select_UNIX_TIMESTAMP");
            long utctime = Long.parseLong(utcmap.get("utctime").toString());

            // 先删除相关支付方式的不允许积分，不允许退货，不允许充值的记录
            Criteria criteria = Criteria.where("ent_id").is(payexcept.getEnt_id())
                    .and("corp_id").is(payexcept.getCorpid());
            // "ALL" is matched in the "%" form that createEvtPolicyNopay stores.
            String chl = "ALL".equalsIgnoreCase(payexcept.getChid()) ? "%" : payexcept.getChid();
            String org = "ALL".equalsIgnoreCase(payexcept.getMktid()) ? "%" : payexcept.getMktid();
            criteria = criteria.and("chl_code").is(chl)
                    .and("org_code").is(org);
            criteria = criteria.and("pay_code").is(payexcept.getPaycode());
            // The criteria have no policy_group or nsta condition, so rows of all three groups for
            // this pay code, including ones already retired, are matched.
            Query query = new Query(criteria);

            Update upt = new Update();
            // Rows are retired in place rather than deleted: nsta becomes 2022 and tmdd the shared
            // timestamp.
            upt.set("nsta", 2022L);
            upt.set("tmdd", utctime);

            storage.update(query, upt, EvtPolicyNopayBean.class);

            // Only a live setting gets new rows; with valid=false the method stops after the
            // retire.
            if (valid) {
                // 创建不可积分，不可退货，不可充值的记录（不限定账户类型）
                if (!"C".equalsIgnoreCase(payexcept.getIspop())) {
                    // 不可退货
                    EvtPolicyNopayBean nopay = createEvtPolicyNopay(payexcept, "ISPOP", null, utctime);
                    // A group-wide row with a null cop_type is written for any flag value other
                    // than the per-account-type code; e.g. ispop Y gives joinmode N and ispop N
                    // gives joinmode Y.
                    storage.insert(nopay);
                }

                // Points have four per-account-type codes, C, D, M and P; any other isjf value
                // yields one group-wide ISPOINT row.
                if (!"C".equalsIgnoreCase(payexcept.getIsjf())
                        && !"D".equalsIgnoreCase(payexcept.getIsjf())
                        && !"M".equalsIgnoreCase(payexcept.getIsjf())
                        && !"P".equalsIgnoreCase(payexcept.getIsjf())) {
                    // 不可积分
                    EvtPolicyNopayBean nopay = createEvtPolicyNopay(payexcept, "ISPOINT", null, utctime);
                    storage.insert(nopay);
                }

                if (!"C".equalsIgnoreCase(payexcept.getIsczz())) {
                    // 不可充值
                    EvtPolicyNopayBean nopay = createEvtPolicyNopay(payexcept, "ISCZZ", null, utctime);
                    storage.insert(nopay);
                }

                // 按账户类型创建记录
                if ("C".equalsIgnoreCase(payexcept.getIspop()) || "C".equalsIgnoreCase(payexcept.getIsczz())
                        || "C".equalsIgnoreCase(payexcept.getIsjf()) || "D".equalsIgnoreCase(payexcept.getIsjf())
                        || "M".equalsIgnoreCase(payexcept.getIsjf()) || "P".equalsIgnoreCase(payexcept.getIsjf())) {

                    Date edate = null;
                    String strdate = "";
                    SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd");
                    edate = fmt.parse(fmt.format(new Date()));
                    // strdate is today in yyyy-MM-dd form and is sent as the lower bound for
                    // edate.
                    strdate = fmt.format(new Date());

                    JSONObject param = new JSONObject();
                    ServiceSession session = new ServiceSession();
                    session.setEnt_id(payexcept.getEnt_id());

                    // 条件限制
                    JSONArray arr = new JSONArray();
                    JSONArray arr1 = new JSONArray();
                    JSONObject json1 = new JSONObject();
                    JSONObject json3 = new JSONObject();
                    JSONObject json4 = new JSONObject();
                    JSONObject json5 = new JSONObject();

                    json4.put("$ne", "03");
                    json5.put("usertype", json4);
                    json3.put("$gte", strdate);
                    json1.put("edate", json3);

                    arr.add(json1);
                    JSONObject json2 = new JSONObject();
                    json2.put("edate", "");
                    arr.add(json2);
                    arr1.add(json5);

                    // The filter asks for account types whose edate is today or later or is empty,
                    // and whose usertype is not 03, for this enterprise and pay code.
                    param.put("$or", arr);
                    param.put("$and", arr1);

                    param.put("ent_id", payexcept.getEnt_id());
                    param.put("paycode", payexcept.getPaycode());

                    // 是否允许退货 N:无 Y:有
                    if ("C".equals(payexcept.getIspop())) {
                        param.put("is_pop", "N");
                    }

                    // 是否有积分 N:无 Y:有
                    if ("C".equals(payexcept.getIsjf()) || "D".equals(payexcept.getIsjf()) || "M".equals(payexcept.getIsjf()) || "P".equals(payexcept.getIsjf())) {
                        param.put("is_jf", "N");
                    }

                    // 是否允许充值 N:无 Y:有
                    if ("C".equals(payexcept.getIsczz())) {
                        param.put("is_czz", "N");
                    }

                    // Requests a single page of up to 99999 entries, restricted to status Y.
                    param.put("page_size", 99999);
                    param.put("page_no", 1);
                    param.put("status", "Y");

                    // The session carries only ent_id. The response data must be a JSONObject
                    // holding an accnt_type array; otherwise the cast or the null array throws,
                    // and the refresh ends after the group-wide inserts.
                    ServiceResponse resp =
                            RestClientUtils.getRestUtils().sendRequest(session, "calnotor.ocm.accnt.gettypelist",
                                    param.toJSONString());

                    JSONArray orgs = ((JSONObject) resp.getData()).getJSONArray("accnt_type");

                    if (orgs.size() > 0) {
                        for (int i = 0; i < orgs.size(); i++) {
                            // Each entry is re-parsed from its string form; its is_pop, is_jf and
                            // is_czz are checked again here, and its tid is passed as the row's
                            // cop_type.
                            JSONObject object = JSONObject.parseObject(orgs.get(i).toString());

                            EvtPolicyNopayBean nopay = null;
                            // 不可退货状态修改
                            if ("C".equalsIgnoreCase(payexcept.getIspop())) {
                                // A row is written only when both the setting and this account
                                // type mark the flag; e.g. ispop C and is_pop N give one ISPOP row
                                // whose cop_type is the tid.
                                if ("N".equalsIgnoreCase(object.getString("is_pop"))) {
                                    // 不可退货
                                    nopay =
                                            createEvtPolicyNopay(payexcept, "ISPOP", object.getString("tid"), utctime);
                                    storage.insert(nopay);
                                }
                            }

                            // 不可积分状态修改
                            if ("C".equalsIgnoreCase(payexcept.getIsjf())) {

                                if ("N".equalsIgnoreCase(object.getString("is_jf"))) {

                                    // 不可积分（全部）
                                    nopay =
                                            createEvtPolicyNopay(payexcept, "ISPOINT", object.getString("tid"), utctime);
                                    storage.insert(nopay);
                                }
                            }else if ("D".equalsIgnoreCase(payexcept.getIsjf())) {
                                if ("N".equalsIgnoreCase(object.getString("is_jf"))) {

                                    // 不可积分（商家）
                                    nopay =
                                            createEvtPolicyNopay(payexcept, "ISPOINT", object.getString("tid"), utctime);
                                    // For D the tid passed in is overwritten: cop_type becomes
                                    // MERCHANTDISCOUNT, and the same object is then reused for the
                                    // platform row.
                                    nopay.setCop_type("MERCHANTDISCOUNT");
                                    storage.insert(nopay);

                                    // 不可积分（平台）
                                    nopay.setSeqno(UniqueID.getUniqueID());
                                    nopay.setCop_type("PLATFORMDISCOUNT");
                                    storage.insert(nopay);
                                }
                            }else if ("M".equalsIgnoreCase(payexcept.getIsjf())) {
                                if ("N".equalsIgnoreCase(object.getString("is_jf"))) {

                                    // 不可积分（商家）
                                    nopay =
                                            createEvtPolicyNopay(payexcept, "ISPOINT", object.getString("tid"), utctime);
                                    // M writes only the merchant row, and P below writes only the
                                    // platform row.
                                    nopay.setCop_type("MERCHANTDISCOUNT");
                                    storage.insert(nopay);
                                }
                            }else if ("P".equalsIgnoreCase(payexcept.getIsjf())) {
                                if ("N".equalsIgnoreCase(object.getString("is_jf"))) {

                                    // 不可积分（平台）
                                    nopay =
                                            createEvtPolicyNopay(payexcept, "ISPOINT", object.getString("tid"), utctime);
                                    nopay.setCop_type("PLATFORMDISCOUNT");
                                    storage.insert(nopay);
                                }
                            }

                            // 不可充值状态修改
                            if ("C".equalsIgnoreCase(payexcept.getIsczz())) {

                                if ("N".equalsIgnoreCase(object.getString("is_czz"))) {

                                    // 不可充值
                                    nopay =
                                            createEvtPolicyNopay(payexcept, "ISCZZ", object.getString("tid"), utctime);
                                    storage.insert(nopay);
                                }
                            }

                        }
                    }


                }
            }
        } catch (Exception e1) {
            // Failures are only printed and not rethrown, so the calling add, update, delete or
            // batch method continues normally.
            e1.printStackTrace();
        } finally {
            if (storage != null) {
                // The handle is destroyed whether or not the refresh succeeded.
                storage.destroy();
            }
        }

    }

    /**
     * Builds one unsaved nopay row: group is ISPOP, ISPOINT or ISCZZ, coptype is an account type
     * id or null, and tmdd is the shared timestamp. A channel or org of ALL becomes %, and the
     * pair selects nopay_mode and memo; e.g. chid ALL, mktid M01 and group ISPOP give mode 00101
     * and memo 00101-ISPOP-M01.
     */
    protected EvtPolicyNopayBean createEvtPolicyNopay(PaymentExceptBean payexcept, String group, String coptype,
            long tmdd) {
        EvtPolicyNopayBean nopay = new EvtPolicyNopayBean();

        // Each call draws a fresh seqno.
        nopay.setSeqno(UniqueID.getUniqueID());
        nopay.setEnt_id(payexcept.getEnt_id());
        nopay.setCorp_id(payexcept.getCorpid());
        nopay.setBillid(String.valueOf(payexcept.getPh_key()));

        // 例外支付方式
        nopay.setEvt_scd(0L);
        nopay.setEvt_id(0L);
        nopay.setPolicy_id(0L);
        nopay.setPolicy_group(group);
        nopay.setChl_code(payexcept.getChid());
        nopay.setOrg_code(payexcept.getMktid());
        if ("ALL".equalsIgnoreCase(nopay.getChl_code())) nopay.setChl_code("%");
        if ("ALL".equalsIgnoreCase(nopay.getOrg_code())) nopay.setOrg_code("%");

        // Both % gives 00100 with memo 00100-ISPOINT; both specific, e.g. C1 and M01, gives
        // 00111-ISPOINT-C1-M01.
        if ("%".equals(nopay.getChl_code()) && "%".equals(nopay.getOrg_code())) {
            nopay.setNopay_mode("00100");
            nopay.setMemo("00100-".concat(group));
        } else if ("%".equals(nopay.getChl_code()) && !"%".equals(nopay.getOrg_code())) {
            nopay.setNopay_mode("00101");
            nopay.setMemo("00101-".concat(group).concat("-").concat(nopay.getOrg_code()));
        } else if (!"%".equals(nopay.getChl_code()) && "%".equals(nopay.getOrg_code())) {
            nopay.setNopay_mode("00110");
            nopay.setMemo("00110-".concat(group).concat("-").concat(nopay.getChl_code()));
        } else {
            nopay.setNopay_mode("00111");
            nopay.setMemo("00111-".concat(group).concat("-").concat(nopay.getChl_code()).concat("-").concat(nopay
                    .getOrg_code()));
        }

        // joinmode is N when the group's own flag is exactly Y, else Y; a group outside the three
        // listed keeps Y.
        String jmode = "Y";
        if ("ISPOP".equals(group)) {
            if ("Y".equals(payexcept.getIspop())) {
                jmode = "N";
            } else {
                jmode = "Y";
            }
        } else if ("ISPOINT".equals(group)) {
            if ("Y".equals(payexcept.getIsjf())) {
                jmode = "N";
            } else {
                jmode = "Y";
            }
        } else if ("ISCZZ".equals(group)) {
            if ("Y".equals(payexcept.getIsczz())) {
                jmode = "N";
            } else {
                jmode = "Y";
            }
        }
        nopay.setJoinmode(jmode);

        // Validity spans a fixed 1970-01-01 to 2099-12-31 range instead of dates from the setting.
        nopay.setSta_date("1970-01-01");
        nopay.setEnd_date("2099-12-31");

        nopay.setPay_type(payexcept.getPaytype());
        nopay.setPay_code(payexcept.getPaycode());
        nopay.setPay_name(payexcept.getPayname());
        nopay.setCop_type(coptype);

        nopay.setTmdd(tmdd);

        return nopay;
    }

    /**
     * Batch removal: paylist is a JSON array string of objects with ph_key. For each entry the
     * setting is loaded, its nopay rows retired, then the setting row deleted. A null session
     * gives failure 50001. Other errors are rethrown after the handle is destroyed, with earlier
     * entries already handled.
     */
    @Override
    public ServiceResponse uptPaymode(ServiceSession session, JSONObject jsonparam) throws Exception {
        if (session == null) {
            return ServiceResponse.buildFailure(session, "50001");
        }
        // Spring's StringUtils.isEmpty on an object is true only for null or an empty string, so
        // this rejects a null jsonparam.
        if (StringUtils.isEmpty(jsonparam)) {
            return ServiceResponse.buildFailure(session, "50003");
        }
        FStorageOperations storage = null;
        try {
            storage = getStorageOperations();
            String paylist = jsonparam.getString("paylist");
            JSONArray array = JSONArray.parseArray(paylist);
            for (int i = 0; i < array.size(); i++) {
                JSONObject json = (JSONObject) array.get(i);
                JSONObject para = new JSONObject();
                Criteria criteria = Criteria.where("ph_key").is(json.get("ph_key"));
                Query query = new Query(criteria);
                Update upt = new Update();

                //收银支付方式同步删除
                para.put("ph_key", json.get("ph_key"));
                // If no setting matches, pay is null; refreshPaymentExcept then prints the error
                // and returns, and the delete below still runs.
                PaymentExceptBean pay = doSearchOne(para, PaymentExceptBean.class);
                refreshPaymentExcept(pay, false);

                // Any exception in the loop ends processing of later entries. It is passed on to
                // the caller.
                storage.delete(query, PaymentExceptBean.class);
            }
        }catch (Exception ex){
            throw ex;
        } finally {
            if (storage != null) {
                storage.destroy();
            }
        }

        return ServiceResponse.buildSuccess("");
    }

    /**
     * Batch rename: for each paylist entry, payname is written to the setting matching ph_key,
     * then the setting is reloaded and its nopay rows rebuilt so their pay_name carries the new
     * name. The null checks and error handling match uptPaymode.
     */
    @Override
    public ServiceResponse uptPaymodename(ServiceSession session, JSONObject jsonparam) throws Exception {
        if (session == null) {
            return ServiceResponse.buildFailure(session, "50001");
        }
        if (StringUtils.isEmpty(jsonparam)) {
            return ServiceResponse.buildFailure(session, "50003");
        }
        FStorageOperations storage = null;

        try {
            storage = getStorageOperations();
            String paylist = jsonparam.getString("paylist");
            JSONArray array = JSONArray.parseArray(paylist);
            for (int i = 0; i < array.size(); i++) {
                JSONObject json = (JSONObject) array.get(i);
                JSONObject para = new JSONObject();
                Criteria criteria = Criteria.where("ph_key").is(json.get("ph_key"));
                Query query = new Query(criteria);

                Update upt = new Update();
                upt.set("payname", json.get("payname"));

                // The update must come before the reload so doSearchOne returns the renamed
                // setting.
                storage.update(query, upt, PaymentExceptBean.class);

                //收银支付方式同步修改支付名称
                para.put("ph_key", json.get("ph_key"));
                PaymentExceptBean pay = doSearchOne(para, PaymentExceptBean.class);
                refreshPaymentExcept(pay, true);

            }
        }catch (Exception ex){
            throw ex;
        } finally {
            if (storage != null) {
                storage.destroy();
            }
        }

        return ServiceResponse.buildSuccess("");

    }

}
