/*
 * Service for coupon-type bills, built on the generic bill service. On add it fills the tid from a
 * numbering rule and rejects a tid that the remote accnttype service already holds for another
 * bill. On audit it reloads the stored bill, creates the remote coupon type, writes
 * payment-exception rows and turns the bill into a POP event model; on cancel it undoes those
 * three steps in the same order. Excel imports come in through importexcel or importGoodsExcel and
 * are sent by setmode and billmoduleid to per-module checkers, which look up each row in master
 * data and insert baccnttypegoodsdet rows while filling the caller's errarray and successList. The
 * three public comma-separated module lists are the only shared state, and they decide which bills
 * get remote types and event models.
 */
package com.calnotor.omp.work.componet.couponactivity;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.calnotor.ocp.common.billservice.BillAbstractHeadBean;
import com.calnotor.ocp.common.billservice.BillCommonServiceImpl;
import com.calnotor.ocp.common.entity.AbstractEntityBean;
import com.calnotor.ocp.common.entity.ServiceResponse;
import com.calnotor.ocp.common.entity.ServiceSession;
import com.calnotor.ocp.common.exception.ServiceException;
import com.calnotor.ocp.common.util.RestClientUtils;
import com.calnotor.ocp.common.util.SpringBeanFactory;
import com.calnotor.ocp.common.util.UniqueID;
import com.calnotor.ocp.common.util.Utils;
import com.calnotor.omd.storage.FMybatisTemplate;
import com.calnotor.omd.storage.FStorageOperations;
import com.calnotor.omp.work.componet.popmodel.PopEventConvertModel;
import com.calnotor.omp.work.componet.popmodel.UseCouponConvertModel;
import com.calnotor.omp.work.entity.couponactivity.BillAccntTypeGoodsBean;
import com.calnotor.omp.work.entity.couponactivity.BillAccntTypeHeadBean;
import com.calnotor.omp.work.entity.event.PopEventHeadBean;
import com.calnotor.omp.work.entity.event.PopEventRuleBean;
import com.calnotor.omp.work.entity.popmodel.EvtPolicyNopayBean;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.data.mongodb.core.query.Update;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.StringUtils;

import com.alibaba.fastjson.JSONArray;
import com.calnotor.ocp.common.entity.OperationLogBean;
import java.util.Date;
import java.util.Iterator;
import com.calnotor.ocp.common.entity.FileImportObject;
import com.calnotor.ocp.common.util.ExcelUtils;
import com.calnotor.ocp.common.util.PrecisionUtils;
import java.util.HashMap;
import com.calnotor.omp.work.entity.common.BillMktBean;
import java.util.Objects;
import com.calnotor.ocp.common.fileio.FileImportSrvl;
import org.springframework.jdbc.datasource.DataSourceTransactionManager;
import org.springframework.transaction.TransactionDefinition;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.support.DefaultTransactionDefinition;
/**
 * The bean is registered as "omp.work.billaccnttype". saveOperationLog writes its log rows through
 * a bean looked up as "accnt.work.bill.accnttype" of this class, so those writes go through
 * whatever bean that name resolves to.
 */
@Component("omp.work.billaccnttype")
public class BillAccntTypeServiceImpl extends BillCommonServiceImpl<BillAccntTypeHeadBean> implements BillAccntTypeService {

    /**
     * Module ids whose bills get a remote coupon type created, checked and cancelled.
     * needCreateAccnt tests membership with String.indexOf on this text: "6006004" is found at
     * index 24, while "6006009" is not in the text, so package bills skip the remote type.
     */
    public String isCreateAccnt = "6006001,6006002,6006003,6006004,6006005,6006006,6006007,6006008,6006020";
    // 自动生成申请积分规则 ＆ 是否生成SQmodel
    public String isGenSQrule = "6006001,6006002,6006006";
    /**
     * Module ids whose event model goes down the POP-rule path in createPopEvent (rule module
     * 6001205, zkqno "coupon_"+tid). With isGenSQrule it also decides whether refreshUseModel does
     * anything.
     */
    public String isGenPOPrule = "6006004,6006005";

    /**
     * Returns the value as a string only when the key is present and neither null nor "".
     * Otherwise it throws ServiceException 10000 naming the key when checknull is set, or returns
     * defaultval. Example: {"billno":""} with checknull false and default "" returns "".
     */
    protected String getParamWithCheck(JSONObject param,String key,boolean checknull,String defaultval) throws Exception{
        if(param.containsKey(key) && !StringUtils.isEmpty(param.get(key)))
            return param.getString(key);
        if(checknull)
            throw new ServiceException("10000","【{0}】 is Null",new Object[]{key});
        return defaultval;
    }

    /**
     * Fills the bill's tid from a numbering rule before the generic add stores the bean, so the
     * generated code is saved with the row. Non-head beans skip the numbering. Head beans of
     * module 6006001, or of any unlisted module, keep ruleid null and their tid as supplied.
     */
    @Override
    @Transactional(propagation = Propagation.REQUIRED)
    public long doAdd(AbstractEntityBean bean, String id, String... uniques) throws Exception {
        if (bean instanceof BillAbstractHeadBean) {
            BillAccntTypeHeadBean bill = (BillAccntTypeHeadBean)bean;

            String ruleid = null;
            // The head must carry a billmoduleid, because the equals chain calls it on the module
            // id and a null would throw here.
            String moduleid = bill.getBillmoduleid();
            if (moduleid.equals("6006002")) {
                ruleid = "mztid";
            } else if (moduleid.equals("6006003")) {
                ruleid = "lptid";
            } else if (moduleid.equals("6006004")) {
                ruleid = "zktid";
            } else if (moduleid.equals("6006005")) {
                ruleid = "mjtid";
            } else if (moduleid.equals("6006006")) {
                ruleid = "gmtid";
            } else if (moduleid.equals("6006007")) {
                ruleid = "qytid";
            } else if (moduleid.equals("6006008")) {
                ruleid = "thtid";
            } else if (moduleid.equals("6006020")) {
                ruleid = "qbtid";
            } else if (moduleid.equals("6006009")) {
                    ruleid = "tctid";
            }

            String tid = bill.getTid();
            // Numbering happens only when a rule exists and the tid is null or "". A tid typed in
            // by the user, or one assigned earlier, is never replaced.
            if (ruleid != null && (tid == null || "".equals(tid))){
                // The next number comes from the shared "bill.common" bean, keyed by enterprise,
                // rule id and module id, so numbering is shared with other bill types using the
                // same rule.
                tid = SpringBeanFactory.getBean("bill.common",
                        BillCommonServiceImpl.class).doApplyBillNo(bill.getEnt_id(), ruleid, bill.getBillmoduleid(), null, null);
                bill.setTid(tid);
            }

        }

        // The generic add always runs, for heads and details alike, and its id is returned
        // unchanged.
        return super.doAdd(bean, id, uniques);
    }

    /**
     * Tells whether a "globrule" record with the given ruleid exists. It returns retcode "1" if
     * the select finds at least one row and "0" otherwise, including when ruleid is missing or
     * empty.
     */
    public ServiceResponse checkGlobrule(ServiceSession session,JSONObject jsonparam) throws  Exception{
        if(session == null){
            return ServiceResponse.buildFailure(session,"50001");
        }
        // StringUtils.isEmpty(Object) is true only for null or "", so for a JSONObject parameter
        // only null reaches failure 50003.
        if(StringUtils.isEmpty(jsonparam)) {
            return ServiceResponse.buildFailure(session, "50003");
        }
        // The default "0" is returned without a database query when no ruleid is given.
        String result = "0";
        String ruleid = jsonparam.getString("ruleid");
        if(ruleid != null && !"".equals(ruleid)){
            Criteria criteria = Criteria.where("ruleid").is(ruleid);
            Query query = new Query(criteria);
            // The query matches on ruleid alone, with no enterprise filter, so a rule in any
            // enterprise counts as existing.
            List<Map<String,Object>> list = getStorageOperations().select(query,"globrule");
            if(list.size() >0){
                result = "1";
            }
        }
        JSONObject resultJson = new JSONObject();
        resultJson.put("retcode",result);
        return ServiceResponse.buildSuccess(resultJson);
    }

    /**
     * Asks the remote accnttype.get service for the coupon type with this tid and group, fetching
     * only its billno. It throws "编码已经存在" when the type exists under a different bill. When
     * nothing comes back, or the stored billno equals the caller's, it returns quietly, so
     * re-validating the owning bill passes. Example: tid T1 owned by bill B1 and checked from bill
     * B2 throws; checked from B1 it passes.
     */
    public void doCheckAccnttype(long ent_id,String tid,String group_id,String billno) throws Exception{

        JSONObject json = new JSONObject();
        json.put("tid", tid);
        json.put("group_id", group_id);
        // Asking only for billno keeps the reply small, because the comparison below needs nothing
        // else.
        json.put("fields","billno");

        String param = JSON.toJSONString(json);

        ServiceResponse response = null;

        // A fresh session carrying only the enterprise id makes the remote call, so no user
        // identity goes with it.
        ServiceSession session = new ServiceSession();
        session.setEnt_id(ent_id);

        response = RestClientUtils.getRestUtils().sendRequest(session, "calnotor.ocm.accnttype.get", param);

        // The reply data is cast to JSONObject without looking at the return code first; only the
        // presence of "accnt_type" decides whether a conflict check follows.
        JSONObject rtn = (JSONObject)response.getData();
        if(rtn.get("accnt_type") != null){
            JSONObject accnttype = (JSONObject) rtn.get("accnt_type");
            String rtnbillno = accnttype.getString("billno");

            // The comparison is made on the caller's billno, which must not be null.
            // checkAccnttype passes "" when billno is omitted, so any existing type then counts as
            // a conflict.
            if(!billno.equals(rtnbillno)) {
                throw new ServiceException("10000", "[{0}]编码已经存在", new Object[]{tid});
            }
        }

    }

    /**
     * REST entry point for the duplicate-tid check. tid and group_id are required (missing gives
     * ServiceException 10000 from getParamWithCheck); billno is optional and defaults to "".
     * Success with null data means no other bill owns the tid.
     */
    public ServiceResponse checkAccnttype(ServiceSession session,JSONObject jsonparam) throws Exception{
        if(session == null){
            return ServiceResponse.buildFailure(session,"50001");
        }
        if(StringUtils.isEmpty(jsonparam)) {
            return ServiceResponse.buildFailure(session, "50003");
        }

        String tid = getParamWithCheck(jsonparam, "tid",true,"");
        String group_id = getParamWithCheck(jsonparam, "group_id",true,"");
        String billno = getParamWithCheck(jsonparam, "billno",false,"");

        // The session's enterprise id is used, not anything in jsonparam, so the check always runs
        // within the caller's enterprise.
        doCheckAccnttype(session.getEnt_id(), tid, group_id, billno);

        return ServiceResponse.buildSuccess(null);
    }

    public boolean needCreateAccnt(BillAccntTypeHeadBean head){
        // A head's module id must be non-null, since indexOf(null) throws. Any id found as a
        // substring of isCreateAccnt returns true.
        if(isCreateAccnt.indexOf(head.getBillmoduleid()) < 0)
            return false;
        return true;
    }
    @Override
    protected void onAddValid(FStorageOperations storage, AbstractEntityBean bean, String id, String... uniques) throws Exception {
        // The generic validation runs first, so its failures are reported before the remote tid
        // check is called.
        super.onAddValid(storage, bean, id, uniques);

        // Only heads of modules in isCreateAccnt are checked remotely. Detail beans get null here
        // and skip the call.
        BillAccntTypeHeadBean head = isAccntCopHead(bean);
        if(head != null && needCreateAccnt(head)) {
            String tid = head.getTid();

            // The head's own billno is passed, so saving an existing bill with an unchanged tid
            // does not conflict with itself.
            doCheckAccnttype(head.getEnt_id(), tid, head.getGroup_id(), head.getBillno());
        }
    }

    // HEAD＝null表示明细
    protected BillAccntTypeHeadBean isAccntCopHead(AbstractEntityBean bean){
        // instanceof is false for null, so a null bean also gives null and is treated like a
        // detail row by onAddValid.
        if(bean instanceof BillAccntTypeHeadBean){
            return (BillAccntTypeHeadBean)bean;
        }

        return null;
    }

    /**
     * Builds the remote create request from every head field, then overrides the usage text,
     * group/pid by usertype and the promotion type code, and posts it to accnttype.create. The
     * reply is only logged: a non-success return code does not stop the audit that calls this.
     */
    protected void newAccntType(BillAccntTypeHeadBean typehead) throws Exception{

        // Modules outside isCreateAccnt log the cancel message and send nothing.
        if(!needCreateAccnt(typehead)){
            getLogger().info("calnotor.ocm.accnttype.create: cancel");
            return ;
        }

        ServiceSession session = new ServiceSession();
        session.setEnt_id(typehead.getEnt_id());

        // All head fields are copied first, so any key set below replaces the copied value rather
        // than adding alongside it.
        JSONObject pjson = Utils.toNormalJSONObject(typehead);
        pjson.put("simple_usage_desc",typehead.getDescription());
        pjson.put("simple_usage_rule",typehead.getQtname());
        // Detail text preference: detail_describe when non-empty, otherwise detail_usage_desc. The
        // rule below follows the same pattern with detail_explain and detail_usage_rule.
        if(!StringUtils.isEmpty(typehead.getDetail_describe())) {
            pjson.put("detail_usage_desc", typehead.getDetail_describe());
        }else{
            pjson.put("detail_usage_desc",typehead.getDetail_usage_desc());
        }
        if(!StringUtils.isEmpty(typehead.getDetail_explain())) {
            pjson.put("detail_usage_rule", typehead.getDetail_explain());
        }else{
            pjson.put("detail_usage_rule",typehead.getDetail_usage_rule());
        }
        pjson.put("usescope",typehead.getUsescope());

        // usertype must be non-null, since equals is called on it. Mapping: "04" or "05" force
        // group 05 and pid 0501; "08" forces group 08, pid 0801 and validity_mode 1; any other
        // value keeps the group_id and pid copied from the head.
        String usertype = typehead.getUsertype();
        if(usertype.equals("04") || usertype.equals("05")) {
            pjson.put("group_id", "05");
            pjson.put("pid","0501");
        }
        if(usertype.equals("08")){
            pjson.put("group_id",usertype);
            pjson.put("pid","0801");
            pjson.put("validity_mode","1");
        }

        // The promotion type is 01 unless usertype is exactly "04". Example: usertype "05" gets
        // group 05 but promotion 01, while "04" gets group 05 and promotion 02.
        pjson.put("promotion_type_code","01");
        if(usertype.equals("04"))
            pjson.put("promotion_type_code","02");

        String param = JSON.toJSONString(pjson);

        ServiceResponse response = null;
        getLogger().info("calnotor.ocm.accnttype.create:" + param);
        // The call goes out with the enterprise-only session built above, so the remote side sees
        // no user.
        response = RestClientUtils.getRestUtils().sendRequest(session, "calnotor.ocm.accnttype.create", param);

        getLogger().info(response.getReturncode() + ":" + response.getData());
    }

    protected void cancelAccntType(BillAccntTypeHeadBean typehead) throws Exception{

        // The same module gate as newAccntType is used, so only types that could have been created
        // are cancelled.
        if(!needCreateAccnt(typehead)){
            return ;
        }
        ServiceSession session = new ServiceSession();
        session.setEnt_id(typehead.getEnt_id());

        // The remote type is identified by tid and group_id only; no billno is sent.
        JSONObject param = new JSONObject();
        param.put("tid",typehead.getTid());
        param.put("group_id",typehead.getGroup_id());

        String paramstr = JSON.toJSONString(param);

        ServiceResponse response = null;
        // The reply is assigned but never read, so a failure that comes back as a return code
        // rather than an exception goes unnoticed here.
        response = RestClientUtils.getRestUtils().sendRequest(session, "calnotor.ocm.accnttype.cancel", paramstr);
    }

    /**
     * Retires every payment-exception row tied to this coupon type by setting nsta and tmdd. When
     * valid is true it then inserts fresh rows built from each payment definition whose paycode
     * matches the head. The storage handle fetched here is destroyed in finally whatever path is
     * taken.
     */
    @Transactional(propagation = Propagation.REQUIRED)
    protected void refreshPayExcept(BillAccntTypeHeadBean typehead,boolean valid){
        FStorageOperations storage = null;
        try {
            storage = getStorageOperations();

            // 生效时取当前数据库时间戳为基准
            Map<String, Object> map = ((FMybatisTemplate)storage).getSqlSessionTemplate().selectOne("mybatis.sql.select_UNIX_TIMESTAMP");
            // The database clock, not the JVM clock, gives the timestamp, so the retire update and
            // every insert of this run share one server-side tmdd. The mapped statement must
            // return a column named utctime.
            long utctime = Long.parseLong(map.get("utctime").toString());
            // 标记原有渠道例外
            Criteria criteria = Criteria.where("ent_id").is(typehead.getEnt_id());
            // Rows created for this coupon type carry the tid as cop_type, so this pair of
            // conditions finds all of them across bills of the same enterprise.
            criteria = criteria.and("cop_type").is(typehead.getTid());
            Query query = new Query(criteria);

            Update upt = new Update();
            //标记
            upt.set("nsta",2022L);
            upt.set("tmdd",utctime);
            storage.update(query,upt,EvtPolicyNopayBean.class);
            // 积分折扣类例外的cop_type不是券种编码，按单号标记
            for(String discounttype : new String[]{"MERCHANTDISCOUNT","PLATFORMDISCOUNT"}){
                // Discount-point exceptions are stored with cop_type MERCHANTDISCOUNT or
                // PLATFORMDISCOUNT rather than the tid (see the isjf branches below), so only
                // billid plus that cop_type can find them. The same Update object is reused for
                // both kinds.
                criteria = Criteria.where("ent_id").is(typehead.getEnt_id()).and("billid").is(typehead.getBillno()).and("cop_type").is(discounttype);
                storage.update(new Query(criteria),upt,EvtPolicyNopayBean.class);
            }
            //如果是作废不需要重新加入排除
            if(!valid){
                // Cancelling stops after retiring, so no new exceptions exist for a cancelled
                // bill.
                return;
            }
            criteria = Criteria.where("ent_id").is(typehead.getEnt_id()).and("paycode").is(typehead.getPaycode());
            query = new Query(criteria);
            // Payment definitions are looked up by enterprise and the head's paycode. An empty
            // result inserts nothing, but the old rows above are still retired.
            List<Map<String,Object>> paylist = storage.select(query, "poppaymentdef");
            EvtPolicyNopayBean nopay = null;
            for(Map<String,Object> paymap : paylist){
                // ispop "C" (any case) combined with a head is_pop of "N" adds one ISPOP row.
                if("C".equalsIgnoreCase((String)paymap.get("ispop")) && "N".equalsIgnoreCase(typehead.getIs_pop())){
                    nopay = createEvtPolicyNopay(paymap, "ISPOP", typehead,utctime);
                    storage.insert(nopay);
                }
                // 积分本金 POINT 常规积分 MERCHANTDISCOUNT 商户积分 PLATFORMDISCOUNT 平台积分
                if("C".equalsIgnoreCase((String)paymap.get("isjf")) && "N".equalsIgnoreCase(typehead.getIs_jf())){
                    // isjf decides the point rows when the head's is_jf is "N": "C" gives one row
                    // with cop_type = tid, "D" gives both discount rows, "M" only the merchant
                    // one, "P" only the platform one. Example: isjf "d" and is_jf "n" insert two
                    // rows.
                    nopay = createEvtPolicyNopay(paymap, "ISPOINT", typehead,utctime);
                    storage.insert(nopay);
                }
                else if("D".equalsIgnoreCase((String)paymap.get("isjf")) && "N".equalsIgnoreCase(typehead.getIs_jf())){
                    nopay = createEvtPolicyNopay(paymap, "ISPOINT", typehead,utctime);
                    nopay.setCop_type("MERCHANTDISCOUNT");
                    storage.insert(nopay);
                    // The bean inserted just above is reused, so it gets a new seqno before the
                    // second insert, and its cop_type is switched to the platform kind.
                    nopay.setSeqno(UniqueID.getUniqueID());
                    nopay.setCop_type("PLATFORMDISCOUNT");
                    storage.insert(nopay);
                }
                else if("M".equalsIgnoreCase((String)paymap.get("isjf")) && "N".equalsIgnoreCase(typehead.getIs_jf())){
                    nopay = createEvtPolicyNopay(paymap, "ISPOINT", typehead,utctime);
                    nopay.setCop_type("MERCHANTDISCOUNT");
                    storage.insert(nopay);
                }
                else if("P".equalsIgnoreCase((String)paymap.get("isjf")) && "N".equalsIgnoreCase(typehead.getIs_jf())){
                    nopay = createEvtPolicyNopay(paymap, "ISPOINT", typehead,utctime);
                    nopay.setCop_type("PLATFORMDISCOUNT");
                    storage.insert(nopay);
                }
                // isczz is tested on its own, after the isjf chain, so one payment definition can
                // yield up to four rows: ISPOP, two ISPOINT and ISCZZ.
                if("C".equalsIgnoreCase((String)paymap.get("isczz")) && "N".equalsIgnoreCase(typehead.getIs_czz())){
                    nopay = createEvtPolicyNopay(paymap, "ISCZZ", typehead,utctime);
                    storage.insert(nopay);
                }
            }
        }finally {
            if(storage != null) {
                storage.destroy();
            }
        }
    }

    /**
     * Builds one payment-exception bean from a poppaymentdef row. Event, schedule and policy ids
     * are zeroed, and the date range is 1970-01-01 to 2099-12-31. nopay_mode and memo record which
     * of channel and store are wildcards. The caller inserts the result; this method only builds
     * it.
     */
    protected EvtPolicyNopayBean createEvtPolicyNopay(Map<String,Object> paymap,String group,BillAccntTypeHeadBean typehead,long tmdd){
        EvtPolicyNopayBean nopay = new EvtPolicyNopayBean();

        // Every bean gets its own seqno from UniqueID, which is why refreshPayExcept reassigns it
        // before inserting the same bean twice.
        nopay.setSeqno(UniqueID.getUniqueID());
        // ent_id is parsed from the map value's text, so the payment definition must hold a
        // numeric ent_id; null would throw here.
        nopay.setEnt_id(Long.parseLong(paymap.get("ent_id").toString()));
        nopay.setCorp_id((String)paymap.get("corpid"));
        // billid ties the row to this bill, which is how refreshPayExcept later finds the discount
        // rows whose cop_type is not the tid.
        nopay.setBillid(typehead.getBillno());
        nopay.setEvt_scd(0L);
        nopay.setEvt_id(0L);
        nopay.setPolicy_id(0L);
        nopay.setPolicy_group(group);
        // 组织渠道
        nopay.setChl_code((String)paymap.get("chid"));
        nopay.setOrg_code((String)paymap.get("mktid"));
        // "ALL" in any case becomes the "%" wildcard before the mode is chosen, so ALL and % are
        // treated alike.
        if("ALL".equalsIgnoreCase(nopay.getChl_code()))
            nopay.setChl_code("%");
        if("ALL".equalsIgnoreCase(nopay.getOrg_code()))
            nopay.setOrg_code("%");

        // Mode table: both wildcards give 00100; a wildcard channel only gives 00101 with the
        // store in the memo; a wildcard store only gives 00110 with the channel; neither gives
        // 00111 with both. Example: chid "ALL", mktid "M01", group "ISCZZ" give chl "%", mode
        // 00101 and memo "00101-ISCZZ-M01".
        if("%".equals(nopay.getChl_code()) && "%".equals(nopay.getOrg_code())) {
            nopay.setNopay_mode("00100");
            nopay.setMemo("00100-".concat(group));
        }
        else if("%".equals(nopay.getChl_code()) && !"%".equals(nopay.getOrg_code())){
            nopay.setNopay_mode("00101");
            nopay.setMemo("00101-".concat(group).concat("-").concat(nopay.getOrg_code()));
        }
        else if(!"%".equals(nopay.getChl_code()) && "%".equals(nopay.getOrg_code())){
            nopay.setNopay_mode("00110");
            nopay.setMemo("00110-".concat(group).concat("-").concat(nopay.getChl_code()));
        }
        else {
            nopay.setNopay_mode("00111");
            nopay.setMemo("00111-".concat(group).concat("-").concat(nopay.getChl_code()).concat("-").concat(nopay.getOrg_code()));
        }
        // joinmode Y and the open date range are fixed; nothing in this method narrows them.
        nopay.setJoinmode("Y");
        nopay.setSta_date("1970-01-01");
        nopay.setEnd_date("2099-12-31");

        // Payment type, code and name come from the definition row, not the head, so they match
        // the definition that caused the exception.
        nopay.setPay_type((String)paymap.get("paytype"));
        nopay.setPay_code((String)paymap.get("paycode"));
        nopay.setPay_name((String)paymap.get("payname"));

        // cop_type defaults to the tid; refreshPayExcept overwrites it for the discount kinds.
        // tmdd is the caller's database time, so it matches the retire update.
        nopay.setCop_type(typehead.getTid());
        nopay.setTmdd(tmdd);

        return nopay;
    }

    /**
     * Turns the head into a PopEventHeadBean by a JSON round trip. The goods and customer detail
     * lists are renamed to the event's list keys, one rule row is added from the head's amounts,
     * and the date range is defaulted. For setmode ALL it first appends a wildcard goods row to
     * the head's own list, so the passed head is changed and calling twice appends twice.
     */
    public PopEventHeadBean createPopEvent(BillAccntTypeHeadBean typehead) throws ParseException {

        // The formatter only parses the fixed default dates below.
        SimpleDateFormat datefmt = new SimpleDateFormat("yyyy-MM-dd");
        // 填充销售目标
        if(typehead.getSetmode().equalsIgnoreCase("ALL")){
            // The wildcard row (gbid and mktid "%", popsetmodel 1, join Y) stands for all goods in
            // all stores, with the head's cost-sharing mode and ratio. setmode must be non-null,
            // since equalsIgnoreCase is called on it.
            BillAccntTypeGoodsBean det = new BillAccntTypeGoodsBean();
            det.setBillno(typehead.getBillno());
            det.setRowno(1);
            det.setPopsetmodel("1");
            det.setGbid("%");
            det.setMktid("%");
            det.setPopjoinmodel("Y");
            det.setFdmode(typehead.getFdmode());
            det.setPopzkfd(typehead.getPopzkfd());
            typehead.getBaccnttypegoodsdet().add(det);
        }

        // Field names must match between the two beans for the copy to carry values. The keys are
        // renamed before toJavaObject so the details land in popeventdetail and popeventcustdet,
        // and the old keys are removed so they are not copied under their head names.
        JSONObject json = (JSONObject)JSONObject.toJSON(typehead);
        json.put("popeventdetail",json.get("baccnttypegoodsdet"));
        json.remove("baccnttypegoodsdet");
        json.put("popeventcustdet",json.get("billcustdetail"));
        json.remove("billcustdetail");
        PopEventHeadBean bh = JSONObject.toJavaObject(json, PopEventHeadBean.class);

        // The rule list is attached before it is filled, so the event holds exactly the one rule
        // added below.
        List<PopEventRuleBean> rulelist = new ArrayList<>();
        bh.setPopeventruledet(rulelist);
        String ruletype = typehead.getUsertype();
        String poprulemoduleid = null,poprulebillno_name = null;
        // POP-rule modules use rule module 6001205, qtname as the rule name and a coupon number
        // "coupon_"+tid. All other modules use the tid itself as rule module id and the head name
        // as rule name.
        if(isGenPOPrule.indexOf(typehead.getBillmoduleid()) > -1){ //转POP规则
            poprulemoduleid = "6001205";
            poprulebillno_name = typehead.getQtname();

            bh.setZkqno("coupon_"+typehead.getTid());
            bh.setZkqname(typehead.getName());
        }else{
            poprulemoduleid = typehead.getTid();
            poprulebillno_name = typehead.getName();
        }
        // Field mapping for the single rule: mje becomes rulecondition, face_val becomes amt,
        // useamtimit becomes maxamt and usenumlimit becomes jf, with rowno 1 and both bill numbers
        // set to the event's billno.
        PopEventRuleBean firstRule = new PopEventRuleBean();
        firstRule.setRowno(1);
        firstRule.setBillno(bh.getBillno());
        firstRule.setPoprulebillno(bh.getBillno());
        firstRule.setPoprulemoduleid(poprulemoduleid);
        firstRule.setPoprulebillno_name(poprulebillno_name);
        // The take type is fixed to "N" and the rule type is the head's usertype, so the event's
        // rule follows the coupon's use category.
        firstRule.setTaketype("N");
        firstRule.setRuletype(ruletype);
        firstRule.setRulecondition(typehead.getMje());
        firstRule.setAmt(typehead.getFace_val());
        firstRule.setMaxamt(typehead.getUseamtimit());
        firstRule.setJf(typehead.getUsenumlimit());
        rulelist.add(firstRule);

        // An empty validity start becomes 1900-01-01. edate is set only when the head has none, to
        // 2099-12-31; otherwise the value copied by the JSON round trip stays.
        if (StringUtils.isEmpty(typehead.getValidity_sdate()))
            bh.setSdate(datefmt.parse("1900-01-01"));
        else
            bh.setSdate(typehead.getValidity_sdate());
        if (typehead.getEdate() == null)
            bh.setEdate(datefmt.parse("2099-12-31"));
        // Both flags are forced to Y whatever the head said.
        bh.setIsjf("Y");
        bh.setIsvipzk("Y");
        return bh;
    }

    /**
     * Builds or cancels the POP event model for this coupon bill. Modules in neither isGenSQrule
     * nor isGenPOPrule return at once. The converter is chosen by the event's billmoduleid (copied
     * from the head by createPopEvent). Any exception is rethrown as ServiceException 10000
     * carrying the billno and the last cause message.
     */
    @Transactional(propagation = Propagation.REQUIRED)
    protected void refreshUseModel(BillAccntTypeHeadBean typehead,boolean valid){
        if(isGenSQrule.indexOf(typehead.getBillmoduleid()) < 0 && isGenPOPrule.indexOf(typehead.getBillmoduleid()) < 0)
            return;
        try {
            // The event is built on every call, including cancel, and for setmode ALL this appends
            // the wildcard goods row to the head.
            PopEventHeadBean bh = createPopEvent(typehead);

            PopEventConvertModel model = null;
            model = PopEventConvertModel.createConvertModel(bh.getBillmoduleid());

            // Only the coupon converter receives the head itself, in addition to the event bean
            // passed to the calls below.
            if(model instanceof UseCouponConvertModel){
                ((UseCouponConvertModel)model).setTypehead(typehead);
            }
            // Activation order is prepare, convert and then take effect. Effect uses the head's
            // ent_id and billno while the first two use the event's, which match after the JSON
            // copy.
            if (valid) {
                model.preConvertModel(bh.getEnt_id(), bh.getBillno());
                model.doConvertModel(bh, true);
                model.doEffectModel(typehead.getEnt_id(), typehead.getBillno(), true);
            } else {
                // Cancel only calls doCancelModel; nothing is converted.
                model.doCancelModel(bh.getEnt_id(), bh.getBillno());
            }
        }catch (Exception ex){
            // Wrapping the cause gives the caller one error code whichever converter step failed,
            // with the bill number for context.
            throw new ServiceException("10000","[{0}]单据转换收券模型异常:{1}",
                    new Object[]{typehead.getBillno(),Utils.getLastExceptionMessage(ex)});
        }
    }

    /**
     * The value is returned unchanged and key is ignored, so names come out as their codes.
     */
    public String getdictName(String key, String value) {
        return value;
    }

    /**
     * Runs before the generic audit. It reloads the stored bill by enterprise and billno, so the
     * remote type and models are built from persisted values rather than the incoming request. It
     * creates the remote coupon type and then, unless setmode is "sd", rebuilds the payment
     * exceptions and the event model. It returns null.
     */
    @Override
    protected Set<String> beforeBillAudit(BillAbstractHeadBean bill) throws Exception {

        JSONObject json = new JSONObject();
        json.put("ent_id", bill.getEnt_id());
        json.put("billno" , bill.getBillno());

        BillAccntTypeHeadBean oribill = doSearchOne(json, BillAccntTypeHeadBean.class);
        // For module 6006007 the face value is set to 0.01 on the reloaded copy only, before the
        // remote create; the stored bill is not changed here.
        if("6006007".equals(oribill.getBillmoduleid()))
            oribill.setFace_val(0.01);
        // The remote type is created before the exceptions and model, so a failure in the later
        // steps comes after the remote create has already been sent.
        newAccntType(oribill);
        // Bills with setmode "sd" still get the remote type but no payment exceptions and no event
        // model.
        if(!"sd".equals(oribill.getSetmode())) {
            // 审核时生成支付例外/优惠券模型
            refreshPayExcept(oribill, true);
            refreshUseModel(oribill, true);
        }
        return null;
    }


	/**
	 * Reverses the audit in the same order: cancel the remote coupon type, retire the payment
	 * exceptions without adding new ones, then cancel the event model. It returns null.
	 */
	@Override
	@Transactional(propagation = Propagation.REQUIRED)
	protected Set<String> beforeBillCancel(BillAbstractHeadBean bill) throws Exception {
		JSONObject json = new JSONObject();
		// The fields list limits which columns the reload returns.
		json.put("fields", "tid,group_id,event_id,billmoduleid,billno");
		json.put("ent_id", bill.getEnt_id());
		json.put("billno", bill.getBillno());
		// Only tid, group_id, event_id, billmoduleid and billno are fetched, so the cancel and refresh steps below must
		// not rely on other columns of oribill.
		BillAccntTypeHeadBean oribill = doSearchOne(json, getBeanClass());

		// 取消券种
		cancelAccntType(oribill);

		// 刷新付款例外
		refreshPayExcept(oribill, false);

		// 刷新使用模式
		refreshUseModel(oribill, false);

		return null;
	}

	/**
	 * Writes operation-log rows for a save. Each record in jsonarray is handled by its flag: "I"
	 * gives one 新增 row; "U" gives one row per changed scalar field plus rows for flagged detail
	 * lines; "D" gives one 删除 row. oldjsonaray is a single old record, compared field by field.
	 * Each record's rows are written in their own importInsertOperationLog call.
	 */
	protected void saveOperationLog(ServiceSession session, JSONArray jsonarray, JSONObject oldjsonaray,
			JSONArray result) throws Exception {
		long starttime = System.currentTimeMillis();
		getLogger().info("insertOperationLog start: " + starttime);
		// Used only to format validity_sdate and validity_edate, so only the date part of those
		// fields is compared.
		SimpleDateFormat datefmt = new SimpleDateFormat("yyyy-MM-dd");
		String flag = "flag";
		// One timestamp is shared by every log row this call writes, so all of them show the same
		// updatadate.
		Date dt = new Date();
		JSONArray array = new JSONArray();
		// beanJson maps field keys to captions, and detail-list keys to nested caption maps; log
		// memos show captions instead of keys.
		JSONObject beanJson = getBeanFiledJson();

		for (int i = 0; i < jsonarray.size(); i++) {
			// array is cleared for each record, so each importInsertOperationLog call writes only
			// that record's rows.
			array.clear();
			JSONObject json = jsonarray.getJSONObject(i);

			// 主档flag是(I,U,D)
			if ("I".equalsIgnoreCase(json.getString(flag))) {
				String phkey = "";
				JSONObject newjson = null;
				// The new ph_key is taken only when exactly one save result came back; with
				// several results phkey stays "", no reload happens and the log row has no billno.
				if (result.size() == 1) {
					phkey = result.getJSONObject(0).getString("ph_key");
				}
				if (!"".equals(phkey)) {
					JSONObject jsonparam = new JSONObject();
					jsonparam.put("ph_key", phkey);

					// 查询数据库中的数据
					ServiceResponse newresponse = super.get(session, jsonparam);
					// The freshly saved head is read back through the generic get, because the
					// generated billno is not in the incoming record.
					newjson = ((JSONObject) newresponse.getData()).getJSONObject("baccnttypehead");
				}
				JSONObject insertjson = new JSONObject();
				insertjson.put("ent_id", session.getEnt_id());
				insertjson.put("ph_key", phkey);
				// The user is written as "[code]name".
				if (session.getUser_code() != "") {
					insertjson.put("usercode", "[" + session.getUser_code() + "]" + session.getUser_name());
				}
				insertjson.put("updatadate", dt);
				insertjson.put("billstatus", "新增");
				insertjson.put("billmoduleid", json.getString("billmoduleid"));
				insertjson.put("tid", json.getString("tid"));
				if (newjson != null) {
					insertjson.put("billno", newjson.getString("billno"));
				}
				// The memo carries the ph_key from the incoming record, while the ph_key column
				// holds the one from the save result.
				insertjson.put("memo", "新增加记录(ent_id:" + session.getEnt_id() + ",ph_key:" + json.getString("ph_key")
						+ ")");
				array.add(insertjson);

				BillAccntTypeServiceImpl service = SpringBeanFactory.getBean(
						"accnt.work.bill.accnttype", BillAccntTypeServiceImpl.class);
				service.importInsertOperationLog(array);
			}

			else if ("U".equalsIgnoreCase(json.getString(flag))) {
				JSONObject updatajson = null;
				// Every key of the record is visited. Scalars that did not change produce no row,
				// and detail arrays are handled by the inner branch.
				Iterator<String> it = json.keySet().iterator();
				while (it.hasNext()) {
					String key = it.next();
					// A new base object per key, so each changed field gets its own log row with
					// the shared bill identifiers.
					updatajson = new JSONObject();
					updatajson.put("ent_id", session.getEnt_id());
					updatajson.put("ph_key", json.getString("ph_key"));
					if (session.getUser_code() != "") {
						updatajson.put("usercode", "[" + session.getUser_code() + "]" + session.getUser_name());
					}
					updatajson.put("updatadate", dt);
					updatajson.put("billstatus", "修改");

					updatajson.put("billno", json.getString("billno"));
					updatajson.put("billmoduleid", json.getString("billmoduleid"));
					updatajson.put("tid", json.getString("tid"));

					// 明细
					if ("flag".equals(key)) {
					} else if (json.get(key) instanceof JSONArray) {
						// Empty arrays, and arrays whose key has no caption map in beanJson,
						// produce no rows.
						JSONArray newdetary = (JSONArray) json.get(key);
						if (newdetary.size() > 0) {
							JSONObject detbeanjson = beanJson.getJSONObject(key);
							if (detbeanjson == null) {
								continue;
							}
							// The old record must hold a list under the same key whenever a new
							// detail row is flagged U, since the loop below walks it.
							JSONArray olddetary = (JSONArray) oldjsonaray.get(key);
							JSONObject detupdatejson, newdetjson, olddetjson;
							for (int j = 0; j < newdetary.size(); j++) {
								newdetjson = newdetary.getJSONObject(j);
								// Each detail row starts from a clone of the field's base row, so
								// the code and status set here do not leak into other rows.
								detupdatejson = updatajson.clone();
								// Goods detail rows are labelled by popsetmodel: "1" is 商品范围 and
								// "3" is 供应商范围; any other value, such as "2", leaves code unset.
								// Rows of other lists use the list key as code.
								if (key.equals("baccnttypegoodsdet")) {
									if (newdetjson.getString("popsetmodel").equals("1")) {
										detupdatejson.put("code", "商品范围");
									} else if (newdetjson.getString("popsetmodel").equals("3")) {
										detupdatejson.put("code", "供应商范围");
									}
								} else {
									detupdatejson.put("code", key);
								}

								// 明细记录
								if (newdetjson.get(flag) == null || StringUtils.isEmpty(newdetjson.getString(flag))) {
									// Detail rows with no flag were not touched by the save and
									// are not logged.
									continue;
								}
								if ("I".equalsIgnoreCase(newdetjson.getString(flag))) {
									// An inserted detail row is logged with all its captioned
									// fields as the memo, via translateJsonKey.
									JSONObject datajson = translateJsonKey(newdetjson, detbeanjson);
									detupdatejson.put("billstatus", "新增");
									detupdatejson.put("memo", datajson.toJSONString());
									array.add(detupdatejson);
								} else if ("U".equalsIgnoreCase(newdetjson.getString(flag))) {
									// An updated detail row is matched to the old row with the
									// same ph_key, and each captioned field other than
									// ph_timestamp whose string value changed gets its own row.
									// Example: popzkfd changing 1.0 to 0.8 logs "供应商分摊比例:
									// 旧值(1.0),新值(0.8)".
									for (int z = 0; z < olddetary.size(); z++) {
										olddetjson = olddetary.getJSONObject(z);
										if (newdetjson.getString("ph_key").equals(olddetjson.getString("ph_key"))) {
											Iterator<String> detit = newdetjson.keySet().iterator();
											while (detit.hasNext()) {
												String fieldkey = detit.next();
												Object fieldname = detbeanjson.get(fieldkey);
												if (fieldname == null) {
													continue;
												}
												if (fieldkey.equals("ph_timestamp")) {
													continue;
												}
												String newvalue = newdetjson.getString(fieldkey);
												String oldvalue = olddetjson.getString(fieldkey);
												if (newvalue.equals(oldvalue)) {
													continue;
												}
												// Each changed field is logged from a clone, because
												// the rows already added to array must keep their
												// own old and new values.
												JSONObject tempJson = detupdatejson.clone();
												tempJson.put("oldvalue", oldvalue);
												tempJson.put("newvalue", newvalue);
												tempJson.put("memo", fieldname + ": 旧值(" + oldvalue + ")," + "新值("
														+ newvalue + ")");
												array.add(tempJson);
											}
										}
									}
								} else if ("D".equalsIgnoreCase(newdetjson.getString(flag))) {
									// A deleted detail row is logged like an insert, with status
									// 删除 and the row's captioned content as memo.
									JSONObject datajson = translateJsonKey(newdetjson, detbeanjson);
									detupdatejson.put("billstatus", "删除");
									detupdatejson.put("memo", datajson.toJSONString());
									array.add(detupdatejson);
								}
							}
						}

						// Array keys always stop here, so they never reach the scalar comparison
						// below.
						continue;
					} else {
						String newvalue = "";
						String oldvalue = "";
						// Both sides are formatted as yyyy-MM-dd, so a change of time within the
						// same day is not logged. SimpleDateFormat.format(Object) accepts a Date
						// or a Number, so these values must be one of those.
						if ("validity_sdate".equals(key) || "validity_edate".equals(key)) {
							newvalue = (json.get(key) != null && json.get(key) != "") ? datefmt.format(json.get(key))
									: "";
							oldvalue = (oldjsonaray.get(key) != null && oldjsonaray.get(key) != "") ? datefmt
									.format(oldjsonaray.get(key)) : "";
						} else {
							// Other fields are compared as strings, with null and "" both treated
							// as "". Example: old null and new "" are equal, so no row is written.
							newvalue = (json.get(key) != null && json.get(key) != "") ? json.get(key).toString() : "";
							oldvalue = (oldjsonaray.get(key) != null && oldjsonaray.get(key) != "") ? oldjsonaray.get(
									key).toString() : "";
						}
						if (newvalue.equals(oldvalue)) {
							continue;
						}
						updatajson.put("code", key);
						updatajson.put("oldvalue", oldvalue);
						updatajson.put("newvalue", newvalue);
						// The memo uses the field's caption; a field missing from beanJson shows
						// as "null" before the colon.
						updatajson.put("memo", beanJson.get(key) + ": 旧值(" + oldvalue + ")," + "新值(" + newvalue + ")");
						array.add(updatajson);
					}

				}
				// The rows for one updated record are written together after all its keys have
				// been compared.
				BillAccntTypeServiceImpl service = SpringBeanFactory.getBean(
						"accnt.work.bill.accnttype", BillAccntTypeServiceImpl.class);
				service.importInsertOperationLog(array);

			} else if ("D".equalsIgnoreCase(json.getString(flag))) { // 删除
				// Delete logging needs only the record's identifiers; no field comparison is done.
				JSONObject deletejson = new JSONObject();
				deletejson.put("ent_id", session.getEnt_id());
				deletejson.put("ph_key", json.getString("ph_key"));
				if (session.getUser_code() != "") {
					deletejson.put("usercode", "[" + session.getUser_code() + "]" + session.getUser_name());
				}
				deletejson.put("usercode", session.getUser_name());
				deletejson.put("billno", json.getString("billno"));
				deletejson.put("billmoduleid", json.getString("billmoduleid"));
				deletejson.put("updatadate", dt);
				deletejson.put("billstatus", "删除");
				// The memo names the tid so the deleted coupon type can be found in the log.
				deletejson.put("memo", "删除记录(ent_id:" + session.getEnt_id() + ",券种编码:" + json.getString("tid") + ")");
				deletejson.put("tid", json.getString("tid"));
				array.add(deletejson);
				BillAccntTypeServiceImpl service = SpringBeanFactory.getBean(
						"accnt.work.bill.accnttype", BillAccntTypeServiceImpl.class);
				service.importInsertOperationLog(array);
			}
		}
		// Elapsed time in milliseconds for the whole call, across all records.
		long endtime = System.currentTimeMillis() - starttime;
		getLogger().info("insertOperationLog end  : " + starttime + " elapsed: " + endtime + " ms");
	}

	/**
	 * Inserts all given log rows with one storage call into the table named by OperationLogBean's
	 * annotation. Null or empty input does nothing, and the storage handle is destroyed in
	 * finally.
	 */
	@Transactional(propagation = Propagation.REQUIRED)
	public void importInsertOperationLog(JSONArray array) throws Exception {
		if (array != null && array.size() > 0) {
			FStorageOperations storage = null;
			try {
				storage = getStorageOperations();
				storage.insert(array, AbstractEntityBean.fetchAnnotationTableName(OperationLogBean.class));
			} finally {
				if (storage != null) {
					storage.destroy();
				}
			}
		}
	}

	// 将json的key值转换为字段说明
	protected JSONObject translateJsonKey(JSONObject json, JSONObject beanJson) {
		// Returns a new object keyed by caption instead of field key, with values as strings.
		// Fields without a caption are dropped. Example: {"gbid":"100","x":1} with the goods
		// caption map gives {"商品编码":"100"}. If two keys share a caption, the later one wins.
		JSONObject returnJson = new JSONObject();
		Iterator<String> jsonkeyit = json.keySet().iterator();
		Object cname;
		String key;
		while (jsonkeyit.hasNext()) {
			key = jsonkeyit.next();
			if ((cname = beanJson.get(key)) == null) {
				continue;
			}
			returnJson.put(cname.toString(), json.getString(key));
		}
		return returnJson;
	}



    /**
     * Builds the caption map used by saveOperationLog. Head fields sit at the top level, and the
     * four detail lists are nested objects, each with a "beanname" entry naming the list. A new
     * object is built on every call, so callers may change it freely.
     */
    @Override
    protected JSONObject getBeanFiledJson() {
        JSONObject beanJson = new JSONObject();
        beanJson.put("ph_key", "物理主键");
        beanJson.put("ph_timestamp", "时间戳");
        beanJson.put("ent_id", "企业ID");
        beanJson.put("billno", "单据编号");
        beanJson.put("billsgno", "手工单号");
        beanJson.put("billmoduleid", "模块编号");
        beanJson.put("billstatus", "单据状态");
        beanJson.put("inputer", "录入人");
        beanJson.put("inputer_name", "录入人名称");
        beanJson.put("inputdate", "录入时间");
        beanJson.put("auditor", "审核人");
        beanJson.put("auditor_name", "审核人名称");
        beanJson.put("auditdate", "审核时间");
        beanJson.put("canceler", "取消人");
        beanJson.put("canceler_name", "取消人名称");
        beanJson.put("canceldate", "取消时间");
        beanJson.put("lastmodby", "最后修改人");
        beanJson.put("lastmodby_name", "最后修改人名称");
        beanJson.put("corpid", "经营公司");
        beanJson.put("mktid", "门店");
        beanJson.put("mktid_name", "门店名称");
        beanJson.put("chid", "渠道");
        beanJson.put("chid_name", "渠道名称");

        // Fields with an empty caption still count as known, so their changes are logged with an
        // empty label before the colon.
        beanJson.put("tpid", "");
        beanJson.put("sdate", "促销开始日期");
        beanJson.put("edate", "促销结束日期");
        beanJson.put("stime", "促销开始时间");
        beanJson.put("etime", "促销结束时间");
        beanJson.put("popsymbol", "");
        beanJson.put("ruleexcettype", "排除类型");
        beanJson.put("excetaccntname", "排除账户名称");
        beanJson.put("excetaccntcode", "排除账户编码");
        beanJson.put("description", "使用规则与说明");

        beanJson.put("group_id", "账户类型");
        beanJson.put("tid", "账户编码");
        beanJson.put("name", "账户名称");
        beanJson.put("qtname", "账户描述");
        beanJson.put("pid", "上级代码");
        beanJson.put("lastflag", "是否末级");
        beanJson.put("return_rate", "退货折现率");
        beanJson.put("is_jf", "是否积分");
        beanJson.put("is_pop", "是否返券");
        beanJson.put("is_czz", "是否计算成长值");
        beanJson.put("media", "1-电子 2-打印");
        beanJson.put("face_mode", "1-余额 2-面值 3-动态面值");
        beanJson.put("face_val", "面值金额");
        beanJson.put("validity_mode", "有效期模式");
        beanJson.put("validity_sdate", "开始日期");
        beanJson.put("validity_edate", "结束日期");
        beanJson.put("validity_days", "有效期天数");
        beanJson.put("return_day", "退货延期天数");
        beanJson.put("usescope", "默认使用范围0-全局通用/1-看活动范围/2-本门店使用/3-本渠道使用/4-本门店本渠道使用");
        beanJson.put("custfqmode", "持卡会员返券模式");
        beanJson.put("nocustfqmode", "非持卡会员返券模式");
        beanJson.put("expire_mode", "过期处理模式 默认1过期失效");
        beanJson.put("usertype", "使用类型 1-规则券 2-现金券 3-礼品券 4-服务券");
        beanJson.put("paycode", "付款方式代码");
        beanJson.put("canbenegative", "是否能为负数 Y-可以 N-不可以 默认N");
        beanJson.put("batch_type", "批次类型 1-不增加批次按类型记录 2-增加批次");
        beanJson.put("predefined", "是否预定义Y/N");
        beanJson.put("memo", "备注说明");
        beanJson.put("status", "状态");

        beanJson.put("category", "部类编码");
        beanJson.put("categoryname", "部类名称");
        beanJson.put("salesarea", "销售大区编码");
        beanJson.put("salesareaname", "销售大区名称");
        beanJson.put("modifytype", "促销分类");
        beanJson.put("paycodename", "付款方式名称");
        beanJson.put("fdresult", "承担结果");
        // Putting fdresult a second time with the same caption leaves the map as it was.
        beanJson.put("fdresult", "承担结果");
        beanJson.put("fdmode", "承担方式");
        beanJson.put("popzkfd", "承担比例");



        // The nested keys must equal the detail array keys in the saved JSON, or saveOperationLog
        // skips those lists.
        JSONObject baccnttypedet = new JSONObject();
        baccnttypedet.put("beanname", "使用规则");
        baccnttypedet.put("ph_key", "物理主键");
        baccnttypedet.put("ph_timestamp", "时间戳");
        baccnttypedet.put("ent_id", "企业代码");
        baccnttypedet.put("billno", "单号");
        baccnttypedet.put("rowno", "行号");
        baccnttypedet.put("accnttype", "券种");
        baccnttypedet.put("face_mode", "面值类型");
        baccnttypedet.put("face_val", "面值");
        baccnttypedet.put("rulecondition", "满金额");
        baccnttypedet.put("amt", "收金额");
        baccnttypedet.put("zs", "收张数");
        baccnttypedet.put("maxzs", "最大消费张数");
        baccnttypedet.put("maxamt", "最大消费金额");
        baccnttypedet.put("jf", "积分");
        baccnttypedet.put("zsbl", "折算比例");
        JSONObject baccnttypegoodsdet = new JSONObject();
        baccnttypegoodsdet.put("beanname", "商品范围");
        baccnttypegoodsdet.put("ph_key", "物理主键");
        baccnttypegoodsdet.put("ph_timestamp", "时间戳");
        baccnttypegoodsdet.put("ent_id", "企业代码");
        baccnttypegoodsdet.put("billno", "单号");
        baccnttypegoodsdet.put("rowno", "行号");
        baccnttypegoodsdet.put("popsetmodel", "设置方式");
        baccnttypegoodsdet.put("popjoinmodel", "参与方式");
        baccnttypegoodsdet.put("gbid", "商品编码");
        baccnttypegoodsdet.put("gbbarcode", "商品条码");
        baccnttypegoodsdet.put("gbname", "商品名称");
        baccnttypegoodsdet.put("goodstype", "商品类型");
        baccnttypegoodsdet.put("wmid", "经营方式");
        baccnttypegoodsdet.put("status", "商品状态");
        baccnttypegoodsdet.put("catcode", "类别");
        baccnttypegoodsdet.put("catcode_name", "类别名称");
        baccnttypegoodsdet.put("ppcode", "品牌");
        baccnttypegoodsdet.put("ppcode_name", "品牌名称");
        baccnttypegoodsdet.put("mfid", "柜组");
        baccnttypegoodsdet.put("mfid_name", "柜组名称");
        baccnttypegoodsdet.put("shopid", "专柜");
        baccnttypegoodsdet.put("shopid_name", "专柜名称");
        baccnttypegoodsdet.put("supid", "供应商");
        baccnttypegoodsdet.put("supid_name", "供应商名称");
        baccnttypegoodsdet.put("combcode", "组合码");
        baccnttypegoodsdet.put("combcode_name", "组合码名称");
        baccnttypegoodsdet.put("popzkfd", "供应商分摊比例");
        baccnttypegoodsdet.put("kksupid", "扣款供应商编码");
        baccnttypegoodsdet.put("kksupid_name", "扣款供应商名称");
        baccnttypegoodsdet.put("popjj", "促销基金");
        baccnttypegoodsdet.put("ispopkk", "是否促销扣款");
        baccnttypegoodsdet.put("fdmode", "承担方式");
        JSONObject billmktdetail = new JSONObject();
        billmktdetail.put("beanname", "门店明细");
        billmktdetail.put("ph_key", "物理主键");
        billmktdetail.put("ph_timestamp", "时间戳");
        billmktdetail.put("ent_id", "企业代码");
        billmktdetail.put("billno", "单号");
        billmktdetail.put("billmoduleid", "模块编号");
        billmktdetail.put("rowno", "行号");
        billmktdetail.put("mktgroup", "门店组");
        billmktdetail.put("mktgroup_name", "门店组名称");
        billmktdetail.put("mktid", "门店编码");
        billmktdetail.put("mktid_name", "门店名称");
        JSONObject billchanneldetail = new JSONObject();
        billchanneldetail.put("beanname", "渠道明细");
        billchanneldetail.put("ph_key", "物理主键");
        billchanneldetail.put("ph_timestamp", "时间戳");
        billchanneldetail.put("ent_id", "企业代码");
        billchanneldetail.put("billno", "单号");
        billchanneldetail.put("billmoduleid", "模块编号");
        billchanneldetail.put("rowno", "行号");
        billchanneldetail.put("chgroup", "渠道组");
        billchanneldetail.put("chgroup_name", "渠道组名称");
        billchanneldetail.put("chid", "渠道编码");
        billchanneldetail.put("chid_name", "渠道编码名称");
        // The nested maps are attached under the same list names the save JSON uses, which is how
        // beanJson.getJSONObject(key) finds them.
        beanJson.put("baccnttypedet", baccnttypedet);
        beanJson.put("baccnttypegoodsdet", baccnttypegoodsdet);
        beanJson.put("billmktdetail", billmktdetail);
        beanJson.put("billchanneldetail", billchanneldetail);

        return beanJson;
    }

    /**
     * 判断使用范围不是门店渠道全空范围 必须有而且不能为零
     */
    @Override
    public ServiceResponse checkaccnttypeyy(ServiceSession session, JSONObject jsonparam) throws Exception {
        // Failure codes follow the same session and parameter checks used by the other entry
        // points.
        if (session == null) return ServiceResponse.buildFailure(session, "50001");
        if (jsonparam == null || jsonparam.equals("")) return ServiceResponse.buildFailure(session, "50003");
        // Runs the mapped statement select_checkdxjfpeyy with the accnttype parameter and returns
        // its single cnt as a long. The statement must return one row with a cnt column; a null
        // row would throw at r.get.
        FMybatisTemplate ft = this.getStorageOperations(FMybatisTemplate.class);
        Map<String, Object> p = new HashMap<>();
        p.put("accnttype", jsonparam.get("accnttype"));
        Map r = ft.getSqlSessionTemplate().selectOne("select_checkdxjfpeyy", p);
        JSONObject respdata = new JSONObject();
        respdata.put("cnt", Long.parseLong(r.get("cnt").toString()));
        return ServiceResponse.buildSuccess(respdata);
    }

    /**
     * 判断券种是否被使用
     */
    public ServiceResponse checkaccnttypeuse(ServiceSession session, JSONObject jsonparam) throws Exception {
        // Same checks and failure codes as checkaccnttypeyy.
        if (session == null) return ServiceResponse.buildFailure(session, "50001");
        if (jsonparam == null || jsonparam.equals("")) return ServiceResponse.buildFailure(session, "50003");
        // Runs select_checkcoupontype for the given accnttype and returns its cnt; the same
        // single-row, cnt-column rule applies.
        FMybatisTemplate ft = this.getStorageOperations(FMybatisTemplate.class);
        Map<String, Object> p = new HashMap<>();
        p.put("accnttype", jsonparam.get("accnttype"));
        Map r = ft.getSqlSessionTemplate().selectOne("select_checkcoupontype", p);
        JSONObject respdata = new JSONObject();
        respdata.put("cnt", Long.parseLong(r.get("cnt").toString()));
        return ServiceResponse.buildSuccess(respdata);
    }


    /**
     * Imports goods rows for a bill from uploaded Excel files. It reads billno and billmoduleid
     * from param, converts the file to a JSON array with ExcelUtils, and passes it to
     * checkCommon_GoodsImport, which records failed rows in errarray. It returns totals and
     * timings. Any exception becomes ServiceException 10000 with the original message.
     */
    @SuppressWarnings({"unchecked"})
    @Override
    @Transactional(propagation = Propagation.REQUIRED)
    public Object importGoodsExcel(ServiceSession session, String param, List<FileImportObject> list) throws Exception {
        try {

            long starttime = System.currentTimeMillis();
            getLogger().info("import start: " + starttime);
            String billno = null;
            String billmoduleid = null;

            // outkey is assigned but not read in this method.
            String outkey = "exceldata";

            String searchParam = null;
            String bjhadjmode = null;

            // 10、解析前台传递过来的参数
            Integer total_success = 0;
            Integer total_failed = 0;
            // Both billno and billmoduleid keys must be present in a non-empty param, since
            // toString is called on each value.
            if (!StringUtils.isEmpty(param)) {
                JSONObject json = JSON.parseObject(param);
                if (!StringUtils.isEmpty(json.get("billno").toString())) {
                    billno = json.getString("billno");
                }
                if (!StringUtils.isEmpty(json.get("billmoduleid").toString())) {
                    billmoduleid = json.getString("billmoduleid");
                }
            }

            JSONArray errarray = new JSONArray();
            JSONArray successList = new JSONArray();
            JSONArray ary = null;

            // The file extension, in any case, picks the parser: ".xlsx" uses XLSX and anything
            // else XLS. billmoduleid is passed so ExcelUtils can map the columns.
            for (FileImportObject fio : list) {
                if (fio.getFilename().toLowerCase().endsWith(".xlsx")) {
                    ary = ExcelUtils.execltoJSONArray(fio.getStream(), "XLSX", billmoduleid);
                } else {
                    ary = ExcelUtils.execltoJSONArray(fio.getStream(), "XLS", billmoduleid);
                }
            }

            // billmoduleid must be non-null here, because the dispatcher calls equals on it. Rows
            // that fail are added to errarray instead of ending the import.
            checkCommon_GoodsImport(session, ary, billno, billmoduleid, errarray, successList);

            long xlstime = System.currentTimeMillis() - starttime;

            getLogger().info("import end  : " + starttime + " excel: " + xlstime + " ms");

            // The totals are the list sizes after checking, so they count the rows handed in, not
            // rows actually stored.
            if (null != successList) {
                total_success = successList.size();
            }

            if (null != errarray) {
                total_failed = errarray.size();
            }

            // These two blocks are empty, so the counts only feed the message below.
            if (total_success > 0) {
            }

            if (total_failed > 0) {
            }

            long endtime = System.currentTimeMillis() - starttime;

            getLogger().info("import end  : " + starttime + " elapsed: " + endtime + " ms");

            StringBuffer sb = new StringBuffer();
            // The total is success plus failure. Example: 8 and 2 give "导入数据合计10条,成功8条，失败2条".
            sb.append("导入数据" + "合计" + (total_success + total_failed) + "条," + "成功" + total_success + "条" + "，" + "失败" + total_failed + "条" + ",<br>");
            // 毫秒转化为秒
            sb.append("主档查询耗时: " + PrecisionUtils.doubleConvert((endtime - xlstime) / 1000.0, 3) + " s  ");
            // Both durations are rounded to three decimals. Example: endtime 2500 ms and xlstime
            // 2400 ms give 0.1 s for the first figure and 2.5 s total.
            sb.append("总耗时: " + PrecisionUtils.doubleConvert((endtime / 1000.0), 3) + " s");

            JSONObject json = new JSONObject();
            json.put("elapsed", sb.toString());
            json.put("billno", billno);
            json.put("errtotal", total_failed);
            // returncode is always 0 once this point is reached; failed rows are reported only
            // through errtotal.
            json.put("returncode", 0);
            return json;
        } catch (Exception e) {
            throw new ServiceException("10000", e.getMessage());
        }

    }

    /**
     * Sends goods imports to a checker by module id: 6003101_1 and 7005101_1 go to checker 1
     * (company column per row), 6003102_1 to checker 2 (company from the header), 6006002_1 to
     * checker 4 (merges with existing details). Any other id does nothing and leaves both lists
     * empty.
     */
    public void checkCommon_GoodsImport(ServiceSession session, JSONArray array, String billno, String billmoduleid, JSONArray errarray, JSONArray successList) throws Exception {
        if (billmoduleid.equals("6003101_1") || billmoduleid.equals("7005101_1")) {
            //101电子券
            checkCommon_GoodsImport1(session, array, billno, billmoduleid, errarray, successList);
        } else if (billmoduleid.equals("6003102_1")) {
            //102打印券
            checkCommon_GoodsImport2(session, array, billno, billmoduleid, errarray, successList);
        } else if (billmoduleid.equals("6006002_1")) {
            //积分
            checkCommon_GoodsImport4(session, array, billno, billmoduleid, errarray, successList);
        }
    }


    
    /**
     * Replaces the bill's goods rows (popsetmodel 1) with validated rows from the spreadsheet.
     * Each row needs company, store and barcode; must not repeat a later row; must match exactly
     * one company, store and goods record in master data; and its store must be in the bill's
     * store list unless the header store is blank or "%". A failing row gets errmsg and goes to
     * errarray while the others continue.
     */
    public void checkCommon_GoodsImport1(ServiceSession session, JSONArray array,
            String billno, String billmoduleid, JSONArray errarray,JSONArray successList) throws Exception {


        int row = 0;
        
        JSONObject json = new JSONObject();
        json.put("billno", billno);
        // The header is looked up by billno alone. A missing header leaves bh null, and every row
        // then fails at the store-range check.
        BillAccntTypeHeadBean bh = doSearchOne(json,BillAccntTypeHeadBean.class);
        //删除该单据已有的同类型(popsetmodel=1)商品明细
        FStorageOperations fso =this.getStorageOperations();
        // All existing popsetmodel 1 rows of the bill are deleted before any row is checked, so
        // the import replaces them even when every new row fails.
        Criteria cri = Criteria.where("billno").is(billno).and("popsetmodel").is("1");
        Query query = new Query(cri);
        fso.delete(query,BillAccntTypeGoodsBean.class);
        // farray is created but not used below.
        final JSONArray farray = new JSONArray();

        // One key is taken per input row and indexed by i, so a failed row simply leaves its key
        // unused.
        List<Long> ids = UniqueID.getUniqueIDArray(array.size()); 
        FMybatisTemplate storage = null;
    	storage = ( FMybatisTemplate )getStorageOperations();
        for (int i = 0; i < array.size(); i++) {
            final JSONObject item = new JSONObject(array.getJSONObject(i));
            // Reported row numbers are index + 2: the first element of the array is reported as
            // row 2.
            row = i + 2;
            try {
            	//检查公司+门店+商品条码是否唯一
            	if (StringUtils.isEmpty(item.getString("gbbarcode")) || StringUtils.isEmpty(item.getString("mktid")) || StringUtils.isEmpty(item.getString("corpid"))) {
                // A ServiceException thrown inside the try is caught at the bottom of the loop, so
                // this marks only this row as failed.
                throw new ServiceException("10000", "第[{0}]行的经营公司、门店或商品条码不能为空，请输入！", row);
                }
            	// Each row is compared only with later rows, so of two equal rows the earlier one
            	// fails and the later one can still import. Example: rows 3 and 5 equal gives row
            	// 3 "与第[5]行一致" while row 5 is imported.
            	for(int j = i+1; j < array.size(); j++){
            		JSONObject item0 = new JSONObject(array.getJSONObject(j));
            		int row0 = j + 2;
            		if(Objects.equals(item.get("gbbarcode"), item0.get("gbbarcode")) && Objects.equals(item.get("mktid"), item0.get("mktid")) && Objects.equals(item.get("corpid"), item0.get("corpid"))){
            			throw new ServiceException("10000", "第[{0}]行的经营公司、门店和商品条码与第[{1}]行一致！", row,row0);
            		}
            	}
                JSONObject jsonpara = new JSONObject();
                ServiceResponse response = null;
                JSONObject jobj = new JSONObject();
                //通过查询主数据来检查记录是否存在
                final  BillAccntTypeGoodsBean bgoods = new BillAccntTypeGoodsBean();
                
                // The company code is looked up first because its master-data code is passed as
                // jygs to the store and goods lookups.
                jsonpara.put("code", item.get("corpid"));
                response= RestClientUtils.getRestUtils().sendRequest(session,
                        "ocm.mdm.corp.search", jsonpara.toJSONString());
                jobj = (JSONObject) response.getData();
                
                // total_results is parsed through toString, so numeric and string counts both
                // work. Fewer than one means unknown and more than one means ambiguous; only
                // exactly one continues.
                if (Double.parseDouble(jobj.get("total_results").toString()) < 1) {
                    throw new ServiceException("10000", "第[{0}]行经营公司[{1}]不存在！", row, item.get("corpid"));
                }
                if (Double.parseDouble(jobj.get("total_results").toString()) > 1) {
                    throw new ServiceException("10000", "第[{0}]行经营公司[{1}]在系统中有重复！", row, item.get("corpid"));
                }

                JSONObject corpdata =((JSONArray) jobj.get("corp")).getJSONObject(0);                    
                
                // The stored company is the master-data code, and the name is formatted
                // "[code]name", the same pattern used for store, category and brand.
                bgoods.setCorpid( corpdata.get("code").toString() );
                bgoods.setCorpid_name( "[" + corpdata.get("code").toString() + "]" + corpdata.get("name").toString() ); 
                
                String corpid = corpdata.get("code").toString();
                //检查门店
            	jsonpara.clear();
            	jsonpara.put("code", item.get("mktid"));
            	// Stores are searched within the resolved company, so a store code under another
            	// company is reported as missing.
            	jsonpara.put("jygs", corpid);
            	response= RestClientUtils.getRestUtils().sendRequest(session,
            	           "ocm.mdm.org.search", jsonpara.toJSONString());
            	jobj = (JSONObject) response.getData();
            	
            	if (Double.parseDouble(jobj.get("total_results").toString()) < 1) {
            		throw new ServiceException("10000", "第[{0}]行门店[{1}]不存在！", row, item.get("mktid"));
            	}
            	if (Double.parseDouble(jobj.get("total_results").toString()) > 1) {
            		throw new ServiceException("10000", "第[{0}]行门店[{1}]在系统中有重复！", row, item.get("mktid"));
            	}

            	JSONObject orgdata =((JSONArray) jobj.get("organization")).getJSONObject(0);                    
            	
            	bgoods.setMktid( orgdata.get("code").toString() );
            	bgoods.setMktid_name( "[" + orgdata.get("code").toString() + "]" + orgdata.get("name").toString() ); 
                
            	//检查门店是否在单据门店范围内
            	if(bh.getMktid() != null && !bh.getMktid().equals("")  && !bh.getMktid().equals("%")){
            		// The store must appear in the bill's store list (BillMktBean rows for this
            		// billno). A header mktid of null, "" or "%" skips this check.
            		cri = Criteria.where("billno").is(billno).and("mktid").is(item.get("mktid"));
            		query = new Query(cri);
            		if(fso.select(query, BillMktBean.class).size()<=0){
            			throw new ServiceException("10000", "第[{0}]行门店[{1}]不在单据门店范围内！", row, item.get("mktid"));
            		}
            	}
                //检查商品，先按条码查，查不到再按编码查
                jsonpara.clear();
                // The goods lookup is scoped to the row's store and company.
                jsonpara.put("barcode", item.get("gbbarcode"));
                jsonpara.put("org_code", item.get("mktid"));
                jsonpara.put("jygs", corpid);
                response= RestClientUtils.getRestUtils().sendRequest(session,
                        "ocm.mdm.goods.searchbyorg", jsonpara.toJSONString());
                jobj = (JSONObject) response.getData();
                
                // When the barcode search finds nothing, the same text is searched again as an
                // item code, and only when that also finds nothing does the row fail. A result
                // above one after either search fails at the next check.
                if (Double.parseDouble(jobj.get("total_results").toString()) < 1) {
                	jsonpara.clear();
                	jsonpara.put("code", item.get("gbbarcode"));
                	jsonpara.put("org_code", item.get("mktid"));
                	jsonpara.put("jygs", corpid);
                	response= RestClientUtils.getRestUtils().sendRequest(session,
                			"ocm.mdm.goods.searchbyorg", jsonpara.toJSONString());
                	jobj = (JSONObject) response.getData();
                	if (Double.parseDouble(jobj.get("total_results").toString()) < 1) {
                		throw new ServiceException("10000", "第[{0}]行商品[{1}]不存在！", row, item.get("gbbarcode"));
            		}
            	}
                if (Double.parseDouble(jobj.get("total_results").toString()) > 1) {
                    throw new ServiceException("10000", "第[{0}]行商品[{1}]在系统中有重复的条码！", row, item.get("gbbarcode"));
                }

                JSONObject goodsdata =((JSONArray) jobj.get("item_business")).getJSONObject(0);                    
                
                // Goods fields come from the master-data record, so the stored barcode may differ
                // from the spreadsheet text when the match was found by item code.
                bgoods.setGbid( goodsdata.get("item_code").toString() );
                bgoods.setGbbarcode( goodsdata.get("barcode").toString() );
                bgoods.setGbname(goodsdata.get("item_name").toString());
                bgoods.setGoodstype(goodsdata.get("typeid").toString());
                bgoods.setWmid(goodsdata.get("trading_term").toString());
                bgoods.setStatus(goodsdata.get("status").toString());
                bgoods.setCatcode( goodsdata.get("cat_code").toString() );
                bgoods.setCatcode_name("[" + goodsdata.get("cat_code").toString() + "]" + goodsdata.get("cat_name").toString());
                bgoods.setPpcode(goodsdata.get("brand_code").toString());
                bgoods.setPpcode_name("[" + goodsdata.get("brand_code").toString() + "]" + goodsdata.get("brand_name").toString());
               
                // popjoinmodel other than Y or N becomes N; a missing value leaves the bean's
                // default. popzkfd "" becomes 1.0, a number is parsed (a non-number throws and
                // fails the row), and a missing value leaves the default. Example: "0.7" gives
                // 0.7.
                if(item.get("popjoinmodel") != null ){
                	if(!item.get("popjoinmodel").equals("Y") && !item.get("popjoinmodel").equals("N")){
	                    bgoods.setPopjoinmodel("N");
	                }else{
	                    bgoods.setPopjoinmodel(item.get("popjoinmodel").toString());
	                }
                } 

                if(item.get("popzkfd") != null ){
                    if(!item.get("popzkfd").equals("")){
                        bgoods.setPopzkfd(Double.parseDouble(item.get("popzkfd").toString()));
                    }else{
                        bgoods.setPopzkfd(1.0);
                    }
                }
           
                // The key comes from the list taken before the loop; the timestamp is the insert
                // time.
                bgoods.setPh_key(ids.get(i).longValue());
                
                bgoods.setPh_timestamp(new Date());
                
                bgoods.setEnt_id(session.getEnt_id());
                bgoods.setBillno(billno);
                // popsetmodel 1 matches the delete at the start, so running the import again
                // replaces these rows.
                bgoods.setPopsetmodel("1");
                
                storage.insert(bgoods,"baccnttypegoodsdet");
                successList.add(item);
                
            } catch (Exception e) {
                // The exception message becomes the row's errmsg, so failures from master-data
                // calls or parsing also reach the user row by row.
                item.put("errmsg", e.getMessage());
                errarray.add(item);
                continue;
            }
        }
        return ;
    }

    
    /**
     * Same flow as checker 1, but there is no company column: the header's corpid is used as jygs
     * for the store and goods lookups, and a duplicate means the same store plus barcode.
     */
    public void checkCommon_GoodsImport2(ServiceSession session, JSONArray array,
            String billno, String billmoduleid, JSONArray errarray,JSONArray successList) throws Exception {

        int row = 0;

        JSONObject json = new JSONObject();
        json.put("billno", billno);
        BillAccntTypeHeadBean bh = doSearchOne(json,BillAccntTypeHeadBean.class);
        // The header's company scopes every lookup in this import. A missing header throws before
        // the loop, outside the per-row try.
        String corpid = bh.getCorpid();
        //删除该单据已有的同类型(popsetmodel=1)商品明细
        FStorageOperations fso =this.getStorageOperations();
        // Existing popsetmodel 1 rows are removed first, as in checker 1.
        Criteria cri = Criteria.where("billno").is(billno).and("popsetmodel").is("1");
        Query query = new Query(cri);
        fso.delete(query,BillAccntTypeGoodsBean.class);
        final JSONArray farray = new JSONArray();

        List<Long> ids = UniqueID.getUniqueIDArray(array.size()); 
        FMybatisTemplate storage = null;
        storage = ( FMybatisTemplate )getStorageOperations();
        for (int i = 0; i < array.size(); i++) {
            final JSONObject item = new JSONObject(array.getJSONObject(i));
            row = i + 2;
            try {
                //检查门店+商品条码是否唯一
                if (StringUtils.isEmpty(item.getString("gbbarcode")) || StringUtils.isEmpty(item.getString("mktid"))) {
                // Only store and barcode are required because the company comes from the header.
                throw new ServiceException("10000", "第[{0}]行的门店或商品条码不能为空，请输入！", row);
                }
                for(int j = i+1; j < array.size(); j++){
                    JSONObject item0 = new JSONObject(array.getJSONObject(j));
                    int row0 = j + 2;
                    // Rows are compared only with later rows, so the earlier of two duplicates is
                    // the one rejected.
                    if(Objects.equals(item.get("gbbarcode"), item0.get("gbbarcode")) && Objects.equals(item.get("mktid"), item0.get("mktid"))){
                        throw new ServiceException("10000", "第[{0}]行的门店和商品条码与第[{1}]行一致！", row,row0);
                    }
                }
                JSONObject jsonpara = new JSONObject();
                ServiceResponse response = null;
                JSONObject jobj = new JSONObject();
                //通过查询主数据来检查记录是否存在
                final  BillAccntTypeGoodsBean bgoods = new BillAccntTypeGoodsBean();

                //检查门店
                jsonpara.put("code", item.get("mktid"));
                // The header company limits the store search, so stores of other companies are
                // reported as missing.
                jsonpara.put("jygs", corpid);
                response= RestClientUtils.getRestUtils().sendRequest(session,
                           "ocm.mdm.org.search", jsonpara.toJSONString());
                jobj = (JSONObject) response.getData();
                
                if (Double.parseDouble(jobj.get("total_results").toString()) < 1) {
                    throw new ServiceException("10000", "第[{0}]行门店[{1}]不存在！", row, item.get("mktid"));
                }
                if (Double.parseDouble(jobj.get("total_results").toString()) > 1) {
                    throw new ServiceException("10000", "第[{0}]行门店[{1}]在系统中有重复！", row, item.get("mktid"));
                }

                JSONObject orgdata =((JSONArray) jobj.get("organization")).getJSONObject(0);                    
                
                bgoods.setMktid( orgdata.get("code").toString() );
                bgoods.setMktid_name( "[" + orgdata.get("code").toString() + "]" + orgdata.get("name").toString() ); 
                
                //检查门店是否在单据门店范围内
                if(bh.getMktid() != null && !bh.getMktid().equals("")  && !bh.getMktid().equals("%")){
                    // The range check against BillMktBean is skipped when the header mktid is
                    // null, "" or "%".
                    cri = Criteria.where("billno").is(billno).and("mktid").is(item.get("mktid"));
                    query = new Query(cri);
                    if(fso.select(query, BillMktBean.class).size()<=0){
                        throw new ServiceException("10000", "第[{0}]行门店[{1}]不在单据门店范围内！", row, item.get("mktid"));
                    }
                }
                //检查商品，先按条码查，查不到再按编码查
                jsonpara.clear();
                jsonpara.put("barcode", item.get("gbbarcode"));
                jsonpara.put("org_code", item.get("mktid"));
                jsonpara.put("jygs", corpid);
                response= RestClientUtils.getRestUtils().sendRequest(session,
                        "ocm.mdm.goods.searchbyorg", jsonpara.toJSONString());
                jobj = (JSONObject) response.getData();
                
                // Barcode first, then item code, as in checker 1.
                if (Double.parseDouble(jobj.get("total_results").toString()) < 1) {
                    jsonpara.clear();
                    jsonpara.put("code", item.get("gbbarcode"));
                    jsonpara.put("org_code", item.get("mktid"));
                    jsonpara.put("jygs", corpid);
                    response= RestClientUtils.getRestUtils().sendRequest(session,
                            "ocm.mdm.goods.searchbyorg", jsonpara.toJSONString());
                    jobj = (JSONObject) response.getData();
                    if (Double.parseDouble(jobj.get("total_results").toString()) < 1) {
                        throw new ServiceException("10000", "第[{0}]行商品[{1}]不存在！", row, item.get("gbbarcode"));
                    }
                }
                if (Double.parseDouble(jobj.get("total_results").toString()) > 1) {
                    throw new ServiceException("10000", "第[{0}]行商品[{1}]在系统中有重复的条码！", row, item.get("gbbarcode"));
                }

                JSONObject goodsdata =((JSONArray) jobj.get("item_business")).getJSONObject(0);                    
                
                bgoods.setGbid( goodsdata.get("item_code").toString() );
                bgoods.setGbbarcode( goodsdata.get("barcode").toString() );
                bgoods.setGbname(goodsdata.get("item_name").toString());
                bgoods.setGoodstype(goodsdata.get("typeid").toString());
                bgoods.setWmid(goodsdata.get("trading_term").toString());
                bgoods.setStatus(goodsdata.get("status").toString());
                bgoods.setCatcode( goodsdata.get("cat_code").toString() );
                bgoods.setCatcode_name("[" + goodsdata.get("cat_code").toString() + "]" + goodsdata.get("cat_name").toString());
                bgoods.setPpcode(goodsdata.get("brand_code").toString());
                bgoods.setPpcode_name("[" + goodsdata.get("brand_code").toString() + "]" + goodsdata.get("brand_name").toString());
               
                // popjoinmodel and popzkfd columns must be present here: equals on a null value
                // throws, and the row fails with that exception's message.
                if(!item.get("popjoinmodel").equals("Y") && !item.get("popjoinmodel").equals("N")){
                    bgoods.setPopjoinmodel("N");
                }else{
                    bgoods.setPopjoinmodel(item.get("popjoinmodel").toString());
                } 

                if(!item.get("popzkfd").equals("")){
                    bgoods.setPopzkfd(Double.parseDouble(item.get("popzkfd").toString()));
                }else{
                    bgoods.setPopzkfd(1.0);
                }
           
                bgoods.setPh_key(ids.get(i).longValue());
                
                bgoods.setPh_timestamp(new Date());
                
                bgoods.setEnt_id(session.getEnt_id());
                bgoods.setBillno(billno);
                // popsetmodel 1 ties these rows to the delete at the start.
                bgoods.setPopsetmodel("1");
                
                storage.insert(bgoods,"baccnttypegoodsdet");
                successList.add(item);

            } catch (Exception e) {
                // The row is kept with its errmsg, and the loop goes on to the next row.
                item.put("errmsg", e.getMessage());
                errarray.add(item);
                continue;
            }
        }
        return ;
    }

	/**
	 * Same flow as checker 2, with the header company scoping the lookups. Here popzkfd is always
	 * 1.0, and popjoinmodel is compared null-safely, so a missing value becomes N instead of
	 * failing the row.
	 */
	public void checkCommon_GoodsImport3(ServiceSession session, JSONArray array, String billno,
			String billmoduleid, JSONArray errarray, JSONArray successList) throws Exception {
		int row = 0;
		JSONObject json = new JSONObject();
		json.put("billno", billno);
		BillAccntTypeHeadBean bh = this.doSearchOne(json, BillAccntTypeHeadBean.class);
		//单据主体营业公司
		String corpid = bh.getCorpid();
		// The storage handle both deletes old popsetmodel 1 rows and runs the store-range selects.
		FStorageOperations fso = this.getStorageOperations();
		Criteria cri = Criteria.where("billno").is(billno).and("popsetmodel").is("1");
		Query query = new Query(cri);
		fso.delete(query, BillAccntTypeGoodsBean.class);
		JSONArray array2 = new JSONArray();
		List<Long> ids = UniqueID.getUniqueIDArray(array.size());
		FMybatisTemplate storage = null;
		storage = (FMybatisTemplate) this.getStorageOperations();
		for (int i = 0; i < array.size(); i++) {
			JSONObject item = new JSONObject(array.getJSONObject(i));
			row = i + 2;
			try {
				// Row failures are thrown and caught below, so each failing row is reported and
				// the loop continues.
				if (StringUtils.isEmpty(item.getString("gbbarcode")) || StringUtils.isEmpty(item.getString("mktid"))) {
					throw new ServiceException("10000",
							"第[{0}]行的门店或商品条码不能为空，请输入！", new Object[] { row });
				}
				//商品检查重复
				for (int j = i + 1; j < array.size(); j++) {
					JSONObject item0 = new JSONObject(array.getJSONObject(j));
					int row0 = j + 2;
					// Duplicates are store plus barcode, compared only with later rows.
					if (Objects.equals(item.get("gbbarcode"), item0.get("gbbarcode"))
							&& Objects.equals(item.get("mktid"), item0.get("mktid"))) {
						throw new ServiceException("10000",
								"第[{0}]行的门店和商品条码与第[{1}]行一致！", new Object[] { row, row0 });
					}
				}
				JSONObject jsonpara = new JSONObject();
				ServiceResponse response = null;
				JSONObject jobj = new JSONObject();
				BillAccntTypeGoodsBean bgoods = new BillAccntTypeGoodsBean();
				//查询门店信息
				jsonpara.put("code", item.get("mktid"));
				// The header company scopes the store search.
				jsonpara.put("jygs", corpid);
				response = RestClientUtils.getRestUtils().sendRequest(session, "ocm.mdm.org.search",
						jsonpara.toJSONString());
				jobj = (JSONObject) response.getData();
				if (Double.parseDouble(jobj.get("total_results").toString()) < 1) {
					throw new ServiceException("10000",
							"第[{0}]行门店[{1}]不存在！", new Object[] { row, item.get("mktid") });
				}
				if (Double.parseDouble(jobj.get("total_results").toString()) > 1) {
					throw new ServiceException("10000",
							"第[{0}]行门店[{1}]在系统中有重复！", new Object[] { row, item.get("mktid") });
				}
				JSONObject orgdata = ((JSONArray) jobj.get("organization")).getJSONObject(0);
				bgoods.setMktid(orgdata.get("code").toString());
				bgoods.setMktid_name("[" + orgdata.get("code").toString() + "]" + orgdata.get("name").toString());
				//判断门店是否在单据范围内
				if (bh.getMktid() != null && !bh.getMktid().equals("") && !bh.getMktid().equals("%")) {
					// The store-range check applies only when the header mktid is neither null, ""
					// nor "%".
					cri = Criteria.where("billno").is(billno).and("mktid").is(item.get("mktid"));
					query = new Query(cri);
					if (fso.select(query, BillMktBean.class).size() <= 0) {
						throw new ServiceException("10000",
								"第[{0}]行门店[{1}]不在单据门店范围内！", new Object[] { row, item.get("mktid") });
					}
				}
				//查询商品信息
				jsonpara.clear();
				jsonpara.put("barcode", item.get("gbbarcode"));
				jsonpara.put("org_code", item.get("mktid"));
				jsonpara.put("jygs", corpid);
				response = RestClientUtils.getRestUtils().sendRequest(session, "ocm.mdm.goods.searchbyorg",
						jsonpara.toJSONString());
				jobj = (JSONObject) response.getData();
				// 按条码查不到时再按商品编码查询
				if (Double.parseDouble(jobj.get("total_results").toString()) < 1) {
					jsonpara.clear();
					jsonpara.put("code", item.get("gbbarcode"));
					jsonpara.put("org_code", item.get("mktid"));
					jsonpara.put("jygs", corpid);
					response = RestClientUtils.getRestUtils().sendRequest(session, "ocm.mdm.goods.searchbyorg",
							jsonpara.toJSONString());
					jobj = (JSONObject) response.getData();
					if (Double.parseDouble(jobj.get("total_results").toString()) < 1) {
						throw new ServiceException("10000",
								"第[{0}]行商品[{1}]不存在！", new Object[] { row, item.get("gbbarcode") });
					}
				}
				if (Double.parseDouble(jobj.get("total_results").toString()) > 1) {
					throw new ServiceException("10000",
							"第[{0}]行商品[{1}]在系统中有重复的条码！", new Object[] { row, item.get("gbbarcode") });
				}
				JSONObject goodsdata = ((JSONArray) jobj.get("item_business")).getJSONObject(0);
				bgoods.setGbid(goodsdata.get("item_code").toString());
				bgoods.setGbbarcode(goodsdata.get("barcode").toString());
				bgoods.setGbname(goodsdata.get("item_name").toString());
				bgoods.setGoodstype(goodsdata.get("typeid").toString());
				bgoods.setWmid(goodsdata.get("trading_term").toString());
				bgoods.setStatus(goodsdata.get("status").toString());
				bgoods.setCatcode(goodsdata.get("cat_code").toString());
				bgoods.setCatcode_name("[" + goodsdata.get("cat_code").toString() + "]"
						+ goodsdata.get("cat_name").toString());
				bgoods.setPpcode(goodsdata.get("brand_code").toString());
				bgoods.setPpcode_name("[" + goodsdata.get("brand_code").toString() + "]"
						+ goodsdata.get("brand_name").toString());
				// "Y".equals tolerates a missing column, which then falls through to N.
				if (!"Y".equals(item.get("popjoinmodel")) && !"N".equals(item.get("popjoinmodel"))) {
					bgoods.setPopjoinmodel("N");
				} else {
					bgoods.setPopjoinmodel(item.get("popjoinmodel").toString());
				}
				// The cost-sharing ratio is fixed here; any popzkfd column is ignored.
				bgoods.setPopzkfd(1.0);
				bgoods.setPh_key(ids.get(i));
				bgoods.setPh_timestamp(new Date());
				bgoods.setEnt_id(session.getEnt_id());
				bgoods.setBillno(billno);
				bgoods.setPopsetmodel("1");
				storage.insert(bgoods, "baccnttypegoodsdet");
				successList.add(item);
			} catch (Exception e) {
				item.put("errmsg", e.getMessage());
				errarray.add(item);
			}
		}
	}

	/**
	 * Adds goods rows to the bill without deleting existing ones. Each row is checked against the
	 * bill's current goods details (popsetmodel 1 or 7), not against other rows of the file. The
	 * store may be ALL. Lookups run without a company scope. Failures are recorded directly with
	 * continue, and reported row numbers are index + 1.
	 */
	public void checkCommon_GoodsImport4(ServiceSession session, JSONArray array, String billno,
			String billmoduleid, JSONArray errarray, JSONArray successList) throws Exception {
		int row = 0;
		JSONObject json = new JSONObject();
		json.put("billno", billno);
		BillAccntTypeHeadBean bh = this.doSearchOne(json, BillAccntTypeHeadBean.class);
		// These are used only for the store-range check; no rows are deleted in this import.
		FStorageOperations fso = this.getStorageOperations();
		Criteria cri = new Criteria();
		Query query = new Query();
		JSONArray array2 = new JSONArray();
		List<Long> ids = UniqueID.getUniqueIDArray(array.size());
		FMybatisTemplate storage = null;
		storage = (FMybatisTemplate) this.getStorageOperations();

		for (int i = 0; i < array.size(); i++) {
			JSONObject item = new JSONObject(array.getJSONObject(i));
			row = i + 1;
			try {
				// Store and barcode are both required; without them the row is rejected before any
				// lookup.
				if (StringUtils.isEmpty(item.getString("gbbarcode")) || StringUtils.isEmpty(item.getString("mktid"))) {
					item.put("errmsg", "第[" + row + "]行的门店或商品条码不能为空，请输入！");
					errarray.add(item);
					continue;
				}
				//商品检查重复
				String isrepeat = "N";
				int repeatrow = 0;
				String code = "";
				// The details come from the header fetched once before the loop, so rows inserted
				// earlier in this same import are not part of the comparison.
				List<BillAccntTypeGoodsBean> pdlist = bh.getBaccnttypegoodsdet();
				for (int j = 0; j < pdlist.size(); j++) {
					// A match needs popsetmodel 1 or 7, the same store or ALL on either side, and
					// the barcode equal (ignoring case) to the existing gbid or gbbarcode.
					// Example: existing row at list position 3 with mktid ALL and gbid "100"
					// rejects store M1 with barcode "100".
					if ((pdlist.get(j).getPopsetmodel().equals("1") || pdlist.get(j).getPopsetmodel().equals("7"))
							&& (item.getString("mktid").trim().equalsIgnoreCase(pdlist.get(j).getMktid())
									|| item.getString("mktid").trim().equalsIgnoreCase("ALL")
									|| pdlist.get(j).getMktid().equalsIgnoreCase("ALL"))
							&& (item.getString("gbbarcode").trim()
									.equalsIgnoreCase(
											pdlist.get(j).getGbid() == null ? "" : pdlist.get(j).getGbid())
									|| item.getString("gbbarcode").trim()
											.equalsIgnoreCase(pdlist.get(j).getGbbarcode() == null ? ""
													: pdlist.get(j).getGbbarcode()))) {
						// The reported row is the list position plus one, not the detail's stored
						// rowno.
						repeatrow = j + 1;
						code = pdlist.get(j).getGbid();
						isrepeat = "Y";
						break;
					}
				}

				if (isrepeat.equalsIgnoreCase("Y")) {
					// The 供应商 wording is added only when the row has a supid column.
					item.put("errmsg", "门店、商品条码" + (item.get("supid") == null ? "" : "、供应商") + "与单据行号[" + repeatrow + "]行一致！");
					errarray.add(item);
					continue;
				}
				JSONObject jsonpara = new JSONObject();
				ServiceResponse response = null;
				JSONObject jobj = new JSONObject();
				BillAccntTypeGoodsBean bgoods = new BillAccntTypeGoodsBean();
				if (!StringUtils.isEmpty(item.get("mktid"))) {
					boolean isallmkt = false;
					String singermkt = "";
					// "ALL" after trimming, in any case, skips the store lookup and range check.
					if (item.getString("mktid").trim().toUpperCase().equals("ALL")) {
						isallmkt = true;
					}
					if (!isallmkt) {
						jsonpara.put("code", item.getString("mktid").trim());
						response = RestClientUtils.getRestUtils().sendRequest(session, "ocm.mdm.org.search",
								jsonpara.toJSONString());
						jobj = (JSONObject) response.getData();
						if (Double.parseDouble(jobj.get("total_results").toString()) < 1) {
							item.put("errmsg", "门店[" + item.getString("mktid") + "]不存在！");
							errarray.add(item);
							continue;
						}
						if (Double.parseDouble(jobj.get("total_results").toString()) > 1) {
							item.put("errmsg", "门店[" + item.getString("mktid") + "]在系统中有重复！");
							errarray.add(item);
							continue;
						}
						JSONObject orgdata = ((JSONArray) jobj.get("organization")).getJSONObject(0);
						bgoods.setMktid(orgdata.get("code").toString());
						bgoods.setMktid_name("[" + orgdata.get("code").toString() + "]"
								+ orgdata.get("name").toString());
						//判断门店是否在单据范围内
						if (!bh.getMktid().equalsIgnoreCase("")) {
							// Only an empty header mktid skips this check, so a header of "%"
							// still requires the store in the bill's BillMktBean rows. A null
							// header mktid would throw and fail the row.
							cri = Criteria.where("billno").is(billno).and("mktid")
									.is(item.getString("mktid").trim());
							query = new Query(cri);
							if (fso.select(query, BillMktBean.class).size() <= 0) {
								item.put("errmsg", "门店[" + item.getString("mktid") + "]不在单据门店范围内！");
								errarray.add(item);
								continue;
							}

						}
						singermkt = item.getString("mktid").trim();

					} else {
						//门店=ALL
						if (!(bh.getMktid().equals("") || bh.getMktid().equals("%") || bh.getMktid().equals("00"))) {
							// An ALL row takes the header's store when the header names a specific
							// one (not "", "%" or "00"); otherwise the row is stored as "ALL" with
							// name "[ALL]所有".
							singermkt = bh.getMktid();
							bgoods.setMktid(bh.getMktid());
							bgoods.setMktid_name(bh.getMktid_name());
						} else {
							bgoods.setMktid("ALL");
							bgoods.setMktid_name("[ALL]所有");
						}

					}

				}

				//查询商品信息
				jsonpara.clear();
				// The goods search is scoped by the row's raw mktid, which may still be "ALL", not
				// by the store resolved above.
				jsonpara.put("barcode", item.get("gbbarcode"));
				// No jygs is sent, so these goods lookups are not limited to a company.
				jsonpara.put("org_code", item.get("mktid"));
				response = RestClientUtils.getRestUtils().sendRequest(session, "ocm.mdm.goods.searchbyorg",
						jsonpara.toJSONString());
				jobj = (JSONObject) response.getData();
				// 按条码查不到时再按商品编码查询
				if (Double.parseDouble(jobj.get("total_results").toString()) < 1) {
					jsonpara.clear();
					jsonpara.put("code", item.get("gbbarcode"));
					jsonpara.put("org_code", item.get("mktid"));
					response = RestClientUtils.getRestUtils().sendRequest(session, "ocm.mdm.goods.searchbyorg",
							jsonpara.toJSONString());
					jobj = (JSONObject) response.getData();
					if (Double.parseDouble(jobj.get("total_results").toString()) < 1) {
						item.put("errmsg", "第[" + row + "]行商品[" + item.get("gbbarcode") + "]不存在！");
						errarray.add(item);
						continue;
					}
				}
				if (Double.parseDouble(jobj.get("total_results").toString()) > 1) {
					item.put("errmsg", "第[" + row + "]行商品[" + item.get("gbbarcode") + "]在系统中有重复的条码！");
					errarray.add(item);
					continue;
				}
				JSONObject goodsdata = ((JSONArray) jobj.get("item_business")).getJSONObject(0);
				bgoods.setGbid(goodsdata.get("item_code").toString());
				bgoods.setGbbarcode(goodsdata.get("barcode").toString());
				bgoods.setGbname(goodsdata.get("item_name").toString());
				bgoods.setGoodstype(goodsdata.get("typeid").toString());
				bgoods.setWmid(goodsdata.get("trading_term").toString());
				bgoods.setStatus(goodsdata.get("status").toString());
				bgoods.setCatcode(goodsdata.get("cat_code").toString());
				bgoods.setCatcode_name("[" + goodsdata.get("cat_code").toString() + "]"
						+ goodsdata.get("cat_name").toString());
				bgoods.setPpcode(goodsdata.get("brand_code").toString());
				bgoods.setPpcode_name("[" + goodsdata.get("brand_code").toString() + "]"
						+ goodsdata.get("brand_name").toString());
				if (!"Y".equals(item.get("popjoinmodel")) && !"N".equals(item.get("popjoinmodel"))) {
					bgoods.setPopjoinmodel("N");
				} else {
					bgoods.setPopjoinmodel(item.get("popjoinmodel").toString());
				}
				// The cost-sharing ratio is fixed at 1.0 for this import.
				bgoods.setPopzkfd(1.0);
				bgoods.setPh_key(ids.get(i));
				bgoods.setPh_timestamp(new Date());
				bgoods.setEnt_id(session.getEnt_id());
				bgoods.setBillno(billno);
				bgoods.setPopsetmodel("1");
				// The row is stored as popsetmodel 1, alongside the existing details it was
				// compared with.
				storage.insert(bgoods, "baccnttypegoodsdet");
				successList.add(item);
			} catch (Exception e) {
				item.put("errmsg", e.getMessage());
				errarray.add(item);
			}
		}
	}


	/**
	 * Sends supplier imports to a checker by module id: 6003101_3 and 7005101_3 go to checker 1
	 * (company per row), 6003102_3 to checker 2 (company from the header). Any other id does
	 * nothing.
	 */
	public void checkCommon_SupImport(ServiceSession session, JSONArray array, String billno,String billmoduleid,
			JSONArray errarray, JSONArray successList)throws Exception {
		if (billmoduleid.equals("6003101_3") || billmoduleid.equals("7005101_3")) {
			checkCommon_SupImport1(session, array, billno, billmoduleid, errarray, successList);
		}
		if (billmoduleid.equals("6003102_3")) {
			checkCommon_SupImport2(session, array, billno, billmoduleid, errarray, successList);
		}
	}



	/**
	 * Replaces the bill's supplier rows (popsetmodel 3). There is no per-row try: the first
	 * invalid row throws out of the method and ends the loop, so errarray is never filled here.
	 * Rows inserted before that point stay in the current transaction, and importexcel rolls it
	 * back when this throws.
	 */
	public void checkCommon_SupImport1(ServiceSession session, JSONArray array, String billno, String billmoduleid, JSONArray errarray, JSONArray successList) throws Exception {
		int row = 0;
		
		JSONObject json = new JSONObject();
		json.put("billno", billno);
		BillAccntTypeHeadBean bh = doSearchOne(json,BillAccntTypeHeadBean.class);
		
		FStorageOperations fso = getStorageOperations();
		// Old popsetmodel 3 rows are deleted before any row is checked.
		Criteria cri = Criteria.where("billno").is(billno).and("popsetmodel").is("3");
		Query query = new Query(cri);
		fso.delete(query, BillAccntTypeGoodsBean.class);
		
		JSONArray limititem = new JSONArray();

		List<Long> ids = UniqueID.getUniqueIDArray(array.size());
		
		FMybatisTemplate storage = null;
		storage = (FMybatisTemplate) getStorageOperations();

		for (int i = 0; i < array.size(); i++) {
			JSONObject item = new JSONObject(array.getJSONObject(i));
			row = i + 2;
			// Supplier, store and company are all required for each row.
			if (StringUtils.isEmpty(item.getString("supid")) || StringUtils.isEmpty(item.getString("mktid")) || StringUtils.isEmpty(item.getString("corpid"))) {
				throw new ServiceException("10000", "第[{0}]行的门店或供应商不能为空，请输入！", new Object[] { row });
			}
			
			//校验是否存在重复
			for (int j = i + 1; j < array.size(); j++) {
				JSONObject item0 = new JSONObject(array.getJSONObject(j));
				int row0 = j + 2;
				// A duplicate means the same supplier, store and company as a later row; the
				// earlier row's number is reported first.
				if (Objects.equals(item.get("supid"), item0.get("supid")) && Objects.equals(item.get("mktid"), item0.get("mktid")) && Objects.equals(item.get("corpid"), item0.get("corpid"))) {
					throw new ServiceException("10000", "第[{0}]行的门店和供应商与第[{1}]行一致！", new Object[] { row, row0 });
				}
			}

			// 校验经营公司、门店和供应商
			JSONObject jsonpara = new JSONObject();
			ServiceResponse response = null;
			JSONObject jobj = new JSONObject();
			BillAccntTypeGoodsBean bsup = new BillAccntTypeGoodsBean();
			
			//解析经营公司
			jsonpara.put("code", item.get("corpid"));
			// The resolved company code scopes the store and supplier lookups that follow.
			response = RestClientUtils.getRestUtils().sendRequest(session, "ocm.mdm.corp.search", jsonpara.toJSONString());
			jobj = (JSONObject) response.getData();
			if (Double.parseDouble(jobj.get("total_results").toString()) < 1) {
				throw new ServiceException("10000", "第[{0}]行经营公司[{1}]不存在！", new Object[] { row, item.get("corpid") });
			} else if (Double.parseDouble(jobj.get("total_results").toString()) > 1) {
				throw new ServiceException("10000", "第[{0}]行经营公司[{1}]在系统中有重复！", new Object[] { row, item.get("corpid") });
			}
			JSONObject corpdata = ((JSONArray) jobj.get("corp")).getJSONObject(0);
			bsup.setCorpid(corpdata.get("code").toString());
			bsup.setCorpid_name("[" + corpdata.get("code").toString() + "]" + corpdata.get("name").toString());
			String corpid = corpdata.get("code").toString();

			//解析门店
			jsonpara.clear();
			jsonpara.put("code", item.get("mktid"));
			jsonpara.put("jygs", corpid);
			response = RestClientUtils.getRestUtils().sendRequest(session, "ocm.mdm.org.search", jsonpara.toJSONString());
			jobj = (JSONObject) response.getData();
			if (Double.parseDouble(jobj.get("total_results").toString()) < 1) {
				throw new ServiceException("10000", "第[{0}]行门店[{1}]不存在！", new Object[] { row, item.get("mktid") });
			} else if (Double.parseDouble(jobj.get("total_results").toString()) > 1) {
				throw new ServiceException("10000", "第[{0}]行门店[{1}]在系统中有重复！", new Object[] { row, item.get("mktid") });
			}
			JSONObject orgdata = ((JSONArray) jobj.get("organization")).getJSONObject(0);
			bsup.setMktid(orgdata.get("code").toString());
			bsup.setMktid_name("[" + orgdata.get("code").toString() + "]" + orgdata.get("name").toString());
			
			//校验门店是否存在单据门店范围中
			if(bh.getMktid()!=null && !bh.getMktid().equals("") && !bh.getMktid().equals("%")) {
				// The store must be in the bill's BillMktBean rows unless the header mktid is
				// null, "" or "%".
				cri = Criteria.where("billno").is(billno).and("mktid").is(item.get("mktid"));
				query = new Query(cri);
				if(fso.select(query,BillMktBean.class).size()<=0) {
					throw new ServiceException("10000", "第[{0}]行门店[{1}]不在单据门店范围内！", new Object[] { row, item.get("mktid") });
				}
			}
			
			//校验供应商是否存在
			jsonpara.clear();
			// The supplier lookup is limited to the resolved company.
			jsonpara.put("code", item.get("supid"));
			jsonpara.put("jygs", corpid);
			response = RestClientUtils.getRestUtils().sendRequest(session, "ocm.mdm.supplier.search", jsonpara.toJSONString());
			jobj = (JSONObject) response.getData();
			if (Double.parseDouble(jobj.get("total_results").toString()) < 1) {
				throw new ServiceException("10000", "第[{0}]行供应商[{1}]不存在！", new Object[] { row, item.get("supid") });
			} else if (Double.parseDouble(jobj.get("total_results").toString()) > 1) {
				throw new ServiceException("10000", "第[{0}]行供应商[{1}]在系统中有重复！", new Object[] { row, item.get("supid") });
			}
			JSONObject supdata = ((JSONArray) jobj.get("vendor")).getJSONObject(0);
			bsup.setSupid(supdata.get("code").toString());
			// The supplier name is stored as given, without the "[code]" prefix used for company
			// and store names.
			bsup.setSupid_name(supdata.get("name").toString());
			
			//工扣
			if(item.get("popjoinmodel") != null ) {
				// popjoinmodel other than Y or N becomes N; a missing column leaves the default.
				if(item.get("popjoinmodel").equals("Y") || item.get("popjoinmodel").equals("N")) {
					bsup.setPopjoinmodel(item.get("popjoinmodel").toString());
				}else {
					bsup.setPopjoinmodel("N");
				}
			}
			
			//折扣
			if(item.get("popzkfd") != null) {
				// popzkfd "" becomes 1.0, a number is parsed and stored; a missing column leaves
				// the default.
				if(!item.get("popzkfd").equals("")) {
					bsup.setPopzkfd(Double.parseDouble(item.get("popzkfd").toString()));
				}else {
					bsup.setPopzkfd(1.0);
				}
			}
			
			bsup.setPh_key(ids.get(i));
			bsup.setPh_timestamp(new Date());
			bsup.setEnt_id(session.getEnt_id());
			bsup.setBillno(billno);
			// popsetmodel 3 ties these rows to the delete at the start.
			bsup.setPopsetmodel("3");
			storage.insert(bsup, "baccnttypegoodsdet");
		
			successList.add(item);			
			
		}
	}
	
	/**
	 * Supplier import scoped by the header company. Any invalid row throws and ends the whole
	 * import. A duplicate means the same supplier and store as a later row.
	 */
	public void checkCommon_SupImport2(ServiceSession session, JSONArray array, String billno, String billmoduleid, JSONArray errarray, JSONArray successList) throws Exception {
		int row = 0;
		
		JSONObject json = new JSONObject();
		json.put("billno", billno);
		BillAccntTypeHeadBean bh = doSearchOne(json,BillAccntTypeHeadBean.class);
		// The header corpid is sent as jygs on every store and supplier lookup.
		String corpid = bh.getCorpid();
		
		FStorageOperations fso = getStorageOperations();
		// Old popsetmodel 3 rows are deleted first.
		Criteria cri = Criteria.where("billno").is(billno).and("popsetmodel").is("3");
		Query query = new Query(cri);
		fso.delete(query, BillAccntTypeGoodsBean.class);
		
		JSONArray limititem = new JSONArray();

		List<Long> ids = UniqueID.getUniqueIDArray(array.size());
		
		FMybatisTemplate storage = null;
		storage = (FMybatisTemplate) getStorageOperations();
		
		
		for (int i = 0; i < array.size(); i++) {
			JSONObject item = new JSONObject(array.getJSONObject(i));
			row = i + 2;
			// Only supplier and store are required, since the company comes from the header.
			if (StringUtils.isEmpty(item.getString("supid")) || StringUtils.isEmpty(item.getString("mktid"))) {
				throw new ServiceException("10000", "第[{0}]行的门店或供应商不能为空，请输入！", new Object[] { row });
			}
			
			//校验是否存在重复
			for (int j = i + 1; j < array.size(); j++) {
				JSONObject item0 = new JSONObject(array.getJSONObject(j));
				int row0 = j + 2;
				if (Objects.equals(item.get("supid"), item0.get("supid")) && Objects.equals(item.get("mktid"), item0.get("mktid"))) {
					throw new ServiceException("10000", "第[{0}]行的门店和供应商与第[{1}]行一致！", new Object[] { row, row0 });
				}
			}

			// 校验门店和供应商
			JSONObject jsonpara = new JSONObject();
			ServiceResponse response = null;
			JSONObject jobj = new JSONObject();
			BillAccntTypeGoodsBean bsup = new BillAccntTypeGoodsBean();
			
			//解析门店
			jsonpara.clear();
			// The store must resolve to exactly one master-data record within the header company.
			jsonpara.put("code", item.get("mktid"));
			jsonpara.put("jygs", corpid);
			response = RestClientUtils.getRestUtils().sendRequest(session, "ocm.mdm.org.search", jsonpara.toJSONString());
			jobj = (JSONObject) response.getData();
			if (Double.parseDouble(jobj.get("total_results").toString()) < 1) {
				throw new ServiceException("10000", "第[{0}]行门店[{1}]不存在！", new Object[] { row, item.get("mktid") });
			} else if (Double.parseDouble(jobj.get("total_results").toString()) > 1) {
				throw new ServiceException("10000", "第[{0}]行门店[{1}]在系统中有重复！", new Object[] { row, item.get("mktid") });
			}
			JSONObject orgdata = ((JSONArray) jobj.get("organization")).getJSONObject(0);
			bsup.setMktid(orgdata.get("code").toString());
			bsup.setMktid_name("[" + orgdata.get("code").toString() + "]" + orgdata.get("name").toString());
			
			//校验门店是否存在单据门店范围中
			if(bh.getMktid()!=null && !bh.getMktid().equals("") && !bh.getMktid().equals("%")) {
				// The range check is skipped for a header mktid of null, "" or "%".
				cri = Criteria.where("billno").is(billno).and("mktid").is(item.get("mktid"));
				query = new Query(cri);
				if(fso.select(query,BillMktBean.class).size()<=0) {
					throw new ServiceException("10000", "第[{0}]行门店[{1}]不在单据门店范围内！", new Object[] { row, item.get("mktid") });
				}
			}
			
			//校验供应商是否存在
			jsonpara.clear();
			jsonpara.put("code", item.get("supid"));
			jsonpara.put("jygs", corpid);
			response = RestClientUtils.getRestUtils().sendRequest(session, "ocm.mdm.supplier.search", jsonpara.toJSONString());
			jobj = (JSONObject) response.getData();
			if (Double.parseDouble(jobj.get("total_results").toString()) < 1) {
				throw new ServiceException("10000", "第[{0}]行供应商[{1}]不存在！", new Object[] { row, item.get("supid") });
			} else if (Double.parseDouble(jobj.get("total_results").toString()) > 1) {
				throw new ServiceException("10000", "第[{0}]行供应商[{1}]在系统中有重复！", new Object[] { row, item.get("supid") });
			}
			JSONObject supdata = ((JSONArray) jobj.get("vendor")).getJSONObject(0);
			bsup.setSupid(supdata.get("code").toString());
			bsup.setSupid_name(supdata.get("name").toString());
			
			//工扣
			if(item.get("popjoinmodel").equals("Y") || item.get("popjoinmodel").equals("N")) {
				// popjoinmodel must be present here; null would throw and end the import.
				bsup.setPopjoinmodel(item.get("popjoinmodel").toString());
			}else {
				bsup.setPopjoinmodel("N");
			}
			
			//折扣
			if(!item.get("popzkfd").equals("")) {
				// popzkfd must be present; "" becomes 1.0, otherwise it is parsed.
				bsup.setPopzkfd(Double.parseDouble(item.get("popzkfd").toString()));
			}else {
				bsup.setPopzkfd(1.0);
			}
			
			bsup.setPh_key(ids.get(i));
			bsup.setPh_timestamp(new Date());
			bsup.setEnt_id(session.getEnt_id());
			bsup.setBillno(billno);
			// Stored as popsetmodel 3, matching the delete at the start.
			bsup.setPopsetmodel("3");
			storage.insert(bsup, "baccnttypegoodsdet");
		
			successList.add(item);		
		}
	}
	
	/**
	 * Same as checker 2 for suppliers, except that popzkfd is always 1.0. Any invalid row still
	 * throws and ends the import.
	 */
	public void checkCommon_SupImport3(ServiceSession session, JSONArray array, String billno, String billmoduleid, JSONArray errarray, JSONArray successList) throws Exception {
		int row = 0;
		
		JSONObject json = new JSONObject();
		json.put("billno", billno);
		BillAccntTypeHeadBean bh = doSearchOne(json,BillAccntTypeHeadBean.class);
		// The header company scopes all lookups.
		String corpid = bh.getCorpid();
		
		FStorageOperations fso = getStorageOperations();
		// Old popsetmodel 3 rows are deleted before validation.
		Criteria cri = Criteria.where("billno").is(billno).and("popsetmodel").is("3");
		Query query = new Query(cri);
		fso.delete(query, BillAccntTypeGoodsBean.class);
		
		JSONArray limititem = new JSONArray();

		List<Long> ids = UniqueID.getUniqueIDArray(array.size());
		
		FMybatisTemplate storage = null;
		storage = (FMybatisTemplate) getStorageOperations();

		for (int i = 0; i < array.size(); i++) {
			JSONObject item = new JSONObject(array.getJSONObject(i));
			row = i + 2;
			// Supplier and store are required.
			if (StringUtils.isEmpty(item.getString("supid")) || StringUtils.isEmpty(item.getString("mktid"))) {
				throw new ServiceException("10000", "第[{0}]行的门店或供应商不能为空，请输入！", new Object[] { row });
			}
			
			//校验是否存在重复
			for (int j = i + 1; j < array.size(); j++) {
				JSONObject item0 = new JSONObject(array.getJSONObject(j));
				int row0 = j + 2;
				// Rows are compared only with later rows, on supplier and store.
				if (Objects.equals(item.get("supid"), item0.get("supid")) && Objects.equals(item.get("mktid"), item0.get("mktid"))) {
					throw new ServiceException("10000", "第[{0}]行的门店和供应商与第[{1}]行一致！", new Object[] { row, row0 });
				}
			}

			// 校验门店和供应商
			JSONObject jsonpara = new JSONObject();
			ServiceResponse response = null;
			JSONObject jobj = new JSONObject();
			BillAccntTypeGoodsBean bsup = new BillAccntTypeGoodsBean();
			
			//解析门店
			jsonpara.clear();
			jsonpara.put("code", item.get("mktid"));
			jsonpara.put("jygs", corpid);
			response = RestClientUtils.getRestUtils().sendRequest(session, "ocm.mdm.org.search", jsonpara.toJSONString());
			jobj = (JSONObject) response.getData();
			if (Double.parseDouble(jobj.get("total_results").toString()) < 1) {
				throw new ServiceException("10000", "第[{0}]行门店[{1}]不存在！", new Object[] { row, item.get("mktid") });
			} else if (Double.parseDouble(jobj.get("total_results").toString()) > 1) {
				throw new ServiceException("10000", "第[{0}]行门店[{1}]在系统中有重复！", new Object[] { row, item.get("mktid") });
			}
			JSONObject orgdata = ((JSONArray) jobj.get("organization")).getJSONObject(0);
			bsup.setMktid(orgdata.get("code").toString());
			bsup.setMktid_name("[" + orgdata.get("code").toString() + "]" + orgdata.get("name").toString());
			
			//校验门店是否存在单据门店范围中
			if(bh.getMktid()!=null && !bh.getMktid().equals("") && !bh.getMktid().equals("%")) {
				cri = Criteria.where("billno").is(billno).and("mktid").is(item.get("mktid"));
				query = new Query(cri);
				if(fso.select(query,BillMktBean.class).size()<=0) {
					throw new ServiceException("10000", "第[{0}]行门店[{1}]不在单据门店范围内！", new Object[] { row, item.get("mktid") });
				}
			}
			
			//校验供应商是否存在
			jsonpara.clear();
			jsonpara.put("code", item.get("supid"));
			jsonpara.put("jygs", corpid);
			response = RestClientUtils.getRestUtils().sendRequest(session, "ocm.mdm.supplier.search", jsonpara.toJSONString());
			jobj = (JSONObject) response.getData();
			if (Double.parseDouble(jobj.get("total_results").toString()) < 1) {
				throw new ServiceException("10000", "第[{0}]行供应商[{1}]不存在！", new Object[] { row, item.get("supid") });
			} else if (Double.parseDouble(jobj.get("total_results").toString()) > 1) {
				throw new ServiceException("10000", "第[{0}]行供应商[{1}]在系统中有重复！", new Object[] { row, item.get("supid") });
			}
			JSONObject supdata = ((JSONArray) jobj.get("vendor")).getJSONObject(0);
			bsup.setSupid(supdata.get("code").toString());
			bsup.setSupid_name(supdata.get("name").toString());
			
			//工扣
			if(item.get("popjoinmodel").equals("Y") || item.get("popjoinmodel").equals("N")) {
				// popjoinmodel must be present; values other than Y or N become N.
				bsup.setPopjoinmodel(item.get("popjoinmodel").toString());
			}else {
				bsup.setPopjoinmodel("N");
			}
			
			//折扣
			bsup.setPopzkfd(1.0);
			
			// One key per input index, taken before the loop.
			bsup.setPh_key(ids.get(i));
			bsup.setPh_timestamp(new Date());
			bsup.setEnt_id(session.getEnt_id());
			bsup.setBillno(billno);
			// popsetmodel 3, as deleted above.
			bsup.setPopsetmodel("3");
			storage.insert(bsup, "baccnttypegoodsdet");
		
			successList.add(item);			
			
		}
	}	
	
	/**
	 * 组合导入
	 */	
	public void checkCommon_CombImport(ServiceSession session, JSONArray array, String billno, String billmoduleid, JSONArray errarray, JSONArray successList) throws Exception {
		// Sends combination imports by module id: 6003101_2 and 7005101_2 go to checker 1,
		// 6003102_2 to checker 2, 6006002_2 to checker 4. Any other id does nothing.
		if(billmoduleid.equals("6003101_2") || billmoduleid.equals("7005101_2")) {
			checkCommon_CombImport1(session, array, billno, billmoduleid,errarray,successList);
		}else if(billmoduleid.equals("6003102_2")) {
			checkCommon_CombImport2(session, array, billno, billmoduleid,errarray,successList);
		}else if(billmoduleid.equals("6006002_2")) {
			checkCommon_CombImport4(session, array, billno, billmoduleid,errarray,successList);
		}
	}
	



    /**
     * Replaces the bill's combination rows (popsetmodel 2). Each row needs a company and store,
     * each resolved to exactly one master-data record, with the store in the bill's store range.
     * mfid, catcode, ppcode and pricetype are each checked only when non-empty. Failures go to
     * errarray with continue, and thrown exceptions are caught per row. Rows are not checked for
     * duplicates.
     */
    public void checkCommon_CombImport1(ServiceSession session, JSONArray array, String billno, String billmoduleid, JSONArray errarray, JSONArray successList) throws Exception {
        //array 需要导入的商品列表  billno 单号 billmoduleid 单据 errarray 验证失败的数据
        int row = 0;
        JSONObject json = new JSONObject();
        json.put("billno", billno);
        BillAccntTypeHeadBean bh = doSearchOne(json, BillAccntTypeHeadBean.class);
        // This header company is replaced by each row's company before it is used, so it serves
        // only as an initial value.
        String corpid = bh.getCorpid();
        FStorageOperations fso = getStorageOperations();
        // All existing popsetmodel 2 rows are deleted before any row is checked.
        Criteria cri = Criteria.where("billno").is(billno).and("popsetmodel").is("2");
        Query query = new Query(cri);
        fso.delete(query, BillAccntTypeGoodsBean.class);
        JSONArray errobj = new JSONArray();
        List<Long> ids = UniqueID.getUniqueIDArray(array.size());
        FMybatisTemplate storage = null;
        storage = (FMybatisTemplate) this.getStorageOperations();
        for (int i = 0; i < array.size(); i++) {
            JSONObject item = new JSONObject(array.getJSONObject(i));
            row = i + 2;
            try {
                //===========================================验证==================================================================
                //最基本的非空验证
                if ((StringUtils.isEmpty(item.getString("corpid"))) || StringUtils.isEmpty(item.getString("mktid"))) {
                    // Rows without company or store are rejected before any remote call.
                    item.put("errmsg", "第[" + row + "]行的经营公司或门店不能为空，请输入！");
                    errarray.add(item);
                    continue;
                }
                JSONObject jsonpara = new JSONObject();
                ServiceResponse response = null;
                JSONObject jobj = new JSONObject();
                BillAccntTypeGoodsBean bcomb = new BillAccntTypeGoodsBean();
                //验证公司===========================================================================================================================
                jsonpara.put("code", item.get("corpid"));
                response = RestClientUtils.getRestUtils().sendRequest(session, "ocm.mdm.corp.search", jsonpara.toJSONString());
                jobj = (JSONObject) response.getData();
                if (Double.parseDouble(jobj.get("total_results").toString()) < 1) {
                    item.put("errmsg", "第[" + row + "]行经营公司[" + item.get("corpid") + "]不存在！");
                    errarray.add(item);
                    continue;
                } else if (Double.parseDouble(jobj.get("total_results").toString()) > 1) {
                    item.put("errmsg", "第[" + row + "]行经营公司[" + item.get("corpid") + "]在系统中有重复！");
                    errarray.add(item);
                    continue;
                } else {
                    JSONObject corpdata = ((JSONArray) jobj.get("corp")).getJSONObject(0);
                    bcomb.setCorpid(corpdata.get("code").toString());
                    bcomb.setCorpid_name("[" + corpdata.get("code").toString() + "]" + corpdata.get("name").toString());
                    // The row's own company is used as jygs for the lookups that follow in this
                    // row.
                    corpid = corpdata.get("code").toString();
                    //验证门店===========================================================================================================================
                    jsonpara.clear();
                    jsonpara.put("code", item.get("mktid"));
                    jsonpara.put("jygs", corpid);
                    response = RestClientUtils.getRestUtils().sendRequest(session, "ocm.mdm.org.search", jsonpara.toJSONString());
                    jobj = (JSONObject) response.getData();
                    if (Double.parseDouble(jobj.get("total_results").toString()) < 1) {
                        item.put("errmsg", "第[" + row + "]行门店[" + item.get("mktid") + "]不存在！");
                        errarray.add(item);
                        continue;
                    } else if (Double.parseDouble(jobj.get("total_results").toString()) > 1) {
                        item.put("errmsg", "第[" + row + "]行门店[" + item.get("mktid") + "]在系统中有重复！");
                        errarray.add(item);
                        continue;
                    } else {
                        JSONObject orgdata = ((JSONArray) jobj.get("organization")).getJSONObject(0);
                        bcomb.setMktid(orgdata.get("code").toString());
                        bcomb.setMktid_name("[" + orgdata.get("code").toString() + "]" + orgdata.get("name").toString());
                        //增加验证，导入的门店是否属于单据门店范围内的===========================================================================
                        if (bh.getMktid() != null && !bh.getMktid().equals("") && !bh.getMktid().equals("%")) {
                            // The store must be in the bill's BillMktBean rows unless the header
                            // mktid is null, "" or "%".
                            cri = Criteria.where("billno").is(billno).and("mktid").is(item.get("mktid"));
                            query = new Query(cri);
                            if (fso.select(query, BillMktBean.class).size() <= 0) {
                                item.put("errmsg", "第[" + row + "]行门店[" + item.get("mktid") + "]不在单据门店范围内！");
                                errarray.add(item);
                                continue;
                            }
                        }
                        //商品管理框架柜组验证====================================================================================================================
                        if (!item.get("mfid").equals("")) {
                            // The mfid, catcode, ppcode and pricetype columns must be present:
                            // equals on a missing value throws, and that row fails. An empty
                            // string means "no constraint" and skips the lookup.
                            jsonpara.clear();
                            jsonpara.put("code", item.get("mfid"));
                            // The counter group is searched within the row's store and company.
                            jsonpara.put("org_code", item.get("mktid"));
                            jsonpara.put("jygs", corpid);
                            response = RestClientUtils.getRestUtils().sendRequest(session, "ocm.mdm.manaframe.search", jsonpara.toJSONString());
                            jobj = (JSONObject) response.getData();
                            if (Double.parseDouble(jobj.get("total_results").toString()) < 1) {
                                item.put("errmsg", "第[" + row + "]行柜组[" + item.get("mfid") + "]不存在！");
                                errarray.add(item);
                                continue;
                            } else if (Double.parseDouble(jobj.get("total_results").toString()) > 1) {
                                item.put("errmsg", "第[" + row + "]行柜组[" + item.get("mfid") + "]在系统中有重复！");
                                errarray.add(item);
                                continue;
                            } else {
                                JSONObject mfdata = ((JSONArray) jobj.get("manaframe")).getJSONObject(0);
                                bcomb.setMfid(mfdata.get("code").toString());
                                bcomb.setMfid_name("[" + mfdata.get("code").toString() + "]" + mfdata.get("name").toString());
                            }
                        }
                        //商品品类====================================================================================================================
                        if (!item.get("catcode").equals("")) {
                            // Category lookups are scoped by company only.
                            jsonpara.clear();
                            jsonpara.put("code", item.get("catcode"));
                            jsonpara.put("jygs", corpid);
                            response = RestClientUtils.getRestUtils().sendRequest(session, "ocm.mdm.manacat.search", jsonpara.toJSONString());
                            jobj = (JSONObject) response.getData();
                            if (Double.parseDouble(jobj.get("total_results").toString()) < 1) {
                                item.put("errmsg", "第[" + row + "]行商品类别[" + item.get("catcode") + "]不存在！");
                                errarray.add(item);
                                continue;
                            } else if (Double.parseDouble(jobj.get("total_results").toString()) > 1) {
                                item.put("errmsg", "第[" + row + "]行商品类别[" + item.get("catcode") + "]在系统中有重复！");
                                errarray.add(item);
                                continue;
                            } else {
                                JSONObject catdata = ((JSONArray) jobj.get("category")).getJSONObject(0);
                                bcomb.setCatcode(catdata.get("code").toString());
                                bcomb.setCatcode_name("[" + catdata.get("code").toString() + "]" + catdata.get("name").toString());
                            }
                        }
                        //商品品牌===============================================================================================================
                        if (!item.get("ppcode").equals("")) {
                            // Brand lookups are scoped by company only.
                            jsonpara.clear();
                            jsonpara.put("code", item.get("ppcode"));
                            jsonpara.put("jygs", corpid);
                            response = RestClientUtils.getRestUtils().sendRequest(session, "ocm.mdm.brand.search", jsonpara.toJSONString());
                            jobj = (JSONObject) response.getData();
                            if (Double.parseDouble(jobj.get("total_results").toString()) < 1) {
                                item.put("errmsg", "第[" + row + "]行品牌[" + item.get("ppcode") + "]不存在！");
                                errarray.add(item);
                                continue;
                            } else if (Double.parseDouble(jobj.get("total_results").toString()) > 1) {
                                item.put("errmsg", "第[" + row + "]行品牌[" + item.get("ppcode") + "]在系统中有重复！");
                                errarray.add(item);
                                continue;
                            } else {
                                JSONObject ppdata = ((JSONArray) jobj.get("brand")).getJSONObject(0);
                                bcomb.setPpcode(ppdata.get("code").toString());
                                bcomb.setPpcode_name("[" + ppdata.get("code").toString() + "]" + ppdata.get("name").toString());
                            }
                        }
                        //价格类型=======================================================================================================
                        if (!item.get("pricetype").equals("")) {
                            // The price type must resolve to exactly one record within the
                            // company.
                            jsonpara.clear();
                            jsonpara.put("code", item.get("pricetype"));
                            jsonpara.put("jygs", corpid);
                            response = RestClientUtils.getRestUtils().sendRequest(session, "ocm.mdm.pricetype.search", jsonpara.toJSONString());
                            jobj = (JSONObject) response.getData();
                            if (Double.parseDouble(jobj.get("total_results").toString()) < 1) {
                                item.put("errmsg", "第[" + row + "]行价格类型[" + item.get("pricetype") + "]不存在！");
                                errarray.add(item);
                                continue;
                            } else if (Double.parseDouble(jobj.get("total_results").toString()) > 1) {
                                item.put("errmsg", "第[" + row + "]行价格类型[" + item.get("pricetype") + "]在系统中有重复！");
                                errarray.add(item);
                                continue;
                            } else {
                                JSONObject ptdata = ((JSONArray) jobj.get("pricetype")).getJSONObject(0);
                                bcomb.setPricetype(ptdata.get("code").toString());
                                bcomb.setPricetype_name("[" + ptdata.get("code").toString() + "]" + ptdata.get("name").toString());
                            }
                        }
                        // popjoinmodel other than Y or N becomes N; a missing value leaves the
                        // default.
                        if (item.get("popjoinmodel") != null) {
                            if (!item.get("popjoinmodel").equals("Y") && !item.get("popjoinmodel").equals("N")) {
                                bcomb.setPopjoinmodel("N");
                            }else{
                                bcomb.setPopjoinmodel(item.get("popjoinmodel").toString());
                            }
                        }
                        // popzkfd "" becomes 1.0, a number is parsed; a missing value leaves the
                        // default.
                        if (item.get("popzkfd") != null) {
                            if (!item.get("popzkfd").equals("")) {
                                bcomb.setPopzkfd(Double.parseDouble(item.get("popzkfd").toString()));
                            } else {
                                bcomb.setPopzkfd(1.0);
                            }
                        }
                        bcomb.setPh_key(ids.get(i));
                        bcomb.setPh_timestamp(new Date());
                        bcomb.setEnt_id(session.getEnt_id());
                        bcomb.setBillno(billno);
                        // popsetmodel 2 marks combination rows and matches the delete at the
                        // start.
                        bcomb.setPopsetmodel("2");
                        storage.insert(bcomb, "baccnttypegoodsdet");
                        successList.add(item);
                    }
                }
            } catch (Exception e) {
                // The exception message becomes errmsg, so rows with missing columns are reported,
                // not lost.
                item.put("errmsg", e.getMessage());
                errarray.add(item);
            }
        }
    }
    


	/**
	 * 参加方式选择商品导入分析
	 */
	@Override
	public void checkCommon_CombImport2(ServiceSession session, JSONArray query, String billno, String billmoduleid, JSONArray errarray, JSONArray successList) throws Exception {
		// Replaces the bill's combination rows (popsetmodel 2) using only counter group, category,
		// brand and price type columns; there is no store column. Counter groups are searched
		// against all stores in the bill's store list. When the header has a store, an empty store
		// list stops the whole import before any row is read.
		int row = 0;
		JSONObject json = new JSONObject();
		json.put("billno", billno);
		BillAccntTypeHeadBean bh = this.doSearchOne(json, BillAccntTypeHeadBean.class);
		// The header company is the jygs for every lookup in this import.
		String corpid = bh.getCorpid();
		//清除已导入的组合商品明细
		FStorageOperations fso = this.getStorageOperations();
		Criteria cri = Criteria.where("billno").is(billno).
				and("popsetmodel").is("2");//参加方式
		Query query2 = new Query(cri);
		// The delete runs before the store-list check, so the old combination rows are gone even
		// if the import then stops.
		fso.delete(query2, BillAccntTypeGoodsBean.class);

		JSONArray ba = new JSONArray();
		List<Long> keyList = UniqueID.getUniqueIDArray(query.size());// 获取主键

		// 保存单据明细
		FMybatisTemplate storage = null;
		storage = (FMybatisTemplate) this.getStorageOperations();
		//判断表头的门店范围
		String mktStr = "";
		// Example: store rows M1 and M2 build ",M1,M2", and substring(1) gives "M1,M2". When the
		// header mktid is null the list stays "" and counter lookups send an empty org_code.
		if (bh.getMktid() != null ) {
			//先查询门店范围
			cri = Criteria.where("billno").is(billno);// 单据号
			query2 = new Query(cri);
			List<BillMktBean> mktlist = fso.select(query2, BillMktBean.class);
			// This exception is thrown outside the row loop, so it ends the method and is not
			// recorded as a row error.
			if (mktlist.size()<1) {
				throw new ServiceException("10000","导入组合范围前需要先建立门店范围列表！", new Object[0]);
			}
			for(int k=0;k<mktlist.size();k++) {
				mktStr = mktStr +","+ mktlist.get(k).getMktid();
			}
			mktStr = mktStr.substring(1);//将门店串起来
		}
		// 导入分析
		for (int i = 0; i < query.size(); i++) {
			// Reported row numbers are index + 2.
			JSONObject item = new JSONObject(query.getJSONObject(i));
			row = i + 2;
			try {
				//获取并判断主数据是否存在
				JSONObject jsonpara = new JSONObject();
				ServiceResponse response = null;
				JSONObject jobj = new JSONObject();
				BillAccntTypeGoodsBean bcomb = new BillAccntTypeGoodsBean();
					//判断柜组是否存在
					if (!item.get("mfid").equals("")) {
						jsonpara.clear();
						jsonpara.put("code", item.get("mfid"));
						// The comma-joined store list is sent as one org_code, so the counter
						// group may belong to any store of the bill.
						jsonpara.put("org_code", mktStr);//表头门店范围（多个）
						jsonpara.put("jygs", corpid);
						response = RestClientUtils.getRestUtils().sendRequest(session, "ocm.mdm.manaframe.search",jsonpara.toJSONString());
						jobj = (JSONObject) response.getData();
						if (Double.parseDouble(jobj.get("total_results").toString()) < 1) {
							item.put("errmsg", "第[" + row + "]行柜组[" + item.get("mfid")+ "]不存在！");
							errarray.add(item);
							continue;
						}
						else if (Double.parseDouble(jobj.get("total_results").toString()) > 1) {
							item.put("errmsg", "第[" + row + "]行柜组[" + item.get("mfid")+ "]在系统中有重复！");
							errarray.add(item);
							continue;
						}
						JSONObject mfdata = ((JSONArray) jobj.get("manaframe")).getJSONObject(0);
						bcomb.setMfid(mfdata.get("code").toString());
						bcomb.setMfid_name("[" + mfdata.get("code").toString()+"]"+ mfdata.get("name").toString());
					}					
					//判断商品类别是否存在
					if (!item.get("catcode").equals("")) {
						// Category lookups need the catcode column present; "" skips the check.
						jsonpara.clear();
						jsonpara.put("code", item.get("catcode"));
						jsonpara.put("jygs", corpid);
						response = RestClientUtils.getRestUtils().sendRequest(session, "ocm.mdm.manacat.search",jsonpara.toJSONString());
						jobj = (JSONObject) response.getData();
						if (Double.parseDouble(jobj.get("total_results").toString()) < 1) {
							item.put("errmsg", "第[" + row + "]行商品类别[" + item.get("catcode")+ "]不存在！");
							errarray.add(item);
							continue;
						}
						else if (Double.parseDouble(jobj.get("total_results").toString()) > 1) {
							item.put("errmsg", "第[" + row + "]行商品类别[" + item.get("catcode")+ "]在系统中有重复！");
							errarray.add(item);
							continue;
						}
						JSONObject catdata = ((JSONArray) jobj.get("category")).getJSONObject(0);
						bcomb.setCatcode(catdata.get("code").toString());
						bcomb.setCatcode_name("[" + catdata.get("code").toString()+"]"+ catdata.get("name").toString());
					}					
					//判断品牌是否存在
					if (!item.get("ppcode").equals("")) {
						// Brand lookups need the ppcode column present; "" skips the check.
						jsonpara.clear();
						jsonpara.put("code", item.get("ppcode"));
						jsonpara.put("jygs", corpid);
						response = RestClientUtils.getRestUtils().sendRequest(session, "ocm.mdm.brand.search",jsonpara.toJSONString());
						jobj = (JSONObject) response.getData();
						if (Double.parseDouble(jobj.get("total_results").toString()) < 1) {
							item.put("errmsg", "第[" + row + "]行品牌[" + item.get("ppcode")+ "]不存在！");
							errarray.add(item);
							continue;
						}
						else if (Double.parseDouble(jobj.get("total_results").toString()) > 1) {
							item.put("errmsg", "第[" + row + "]行品牌[" + item.get("ppcode")+ "]在系统中有重复！");
							errarray.add(item);
							continue;
						}
						JSONObject ppdata = ((JSONArray) jobj.get("brand")).getJSONObject(0);
						bcomb.setPpcode(ppdata.get("code").toString());
						bcomb.setPpcode_name("[" + ppdata.get("code").toString()+"]"+ ppdata.get("name").toString()); 
					}					
					//判断价格类型是否存在
					if (!item.get("pricetype").equals("")) {
						// Price type lookups need the pricetype column present; "" skips the
						// check.
						jsonpara.clear();
						jsonpara.put("code", item.get("pricetype"));
						jsonpara.put("jygs", corpid);
						response = RestClientUtils.getRestUtils().sendRequest(session, "ocm.mdm.pricetype.search",jsonpara.toJSONString());
						jobj = (JSONObject) response.getData();
						if (Double.parseDouble(jobj.get("total_results").toString()) < 1) {
							item.put("errmsg", "第[" + row + "]行价格类型[" + item.get("pricetype")+ "]不存在！");
							errarray.add(item);
							continue;
						}
						else if (Double.parseDouble(jobj.get("total_results").toString()) > 1) {
							item.put("errmsg", "第[" + row + "]行价格类型[" + item.get("pricetype")+ "]在系统中有重复！");
							errarray.add(item);
							continue;
						}
						JSONObject ptdata = ((JSONArray) jobj.get("pricetype")).getJSONObject(0);
						bcomb.setPricetype(ptdata.get("code").toString());
						bcomb.setPricetype_name("[" + ptdata.get("code").toString()+"]"+ ptdata.get("name").toString()); 
					}				
					//判断价格参与方式，默认为N:不参加；Y参加营销，N不参加营销
					if(item.get("popjoinmodel").equals("Y") || item.get("popjoinmodel").equals("N")) {
						// popjoinmodel must be present; values other than Y or N become N.
						bcomb.setPopjoinmodel(item.get("popjoinmodel").toString());
					}
					else {
						bcomb.setPopjoinmodel("N");
					}
					//促销折扣
					if(!item.get("popzkfd").equals("")) {
						// popzkfd must be present; "" becomes 1.0, otherwise it is parsed.
						bcomb.setPopzkfd(Double.parseDouble(item.get("popzkfd").toString()));
					}
					else {
						bcomb.setPopzkfd(1.00);
					}
					// Keys are taken from the list fetched before the loop, one per input index.
					bcomb.setPh_key(keyList.get(i));
					bcomb.setPh_timestamp(new Date());
					bcomb.setEnt_id(session.getEnt_id());
					bcomb.setBillno(billno);
					bcomb.setPopsetmodel("2");//参加方式
				
				// 保存商品数据
				storage.insert(bcomb, "baccnttypegoodsdet");
				// Only rows that pass every lookup and insert are counted as successes.
				successList.add(item);
			} catch (Exception e) {
				// Any exception, including one from a missing column, fails only this row.
				item.put("errmsg", e.getMessage());
				errarray.add(item);
			}
		}
	}
	
	/**
	 * Like checker 2, but each row carries its own store. The store is looked up, checked against
	 * the bill's store range, and used to scope the counter-group search. popzkfd is fixed at 1.
	 * Failures are thrown inside the per-row try, so each is recorded and the loop continues.
	 */
	@Override
	public void checkCommon_CombImport3(ServiceSession session, JSONArray query, String billno, String billmoduleid, JSONArray errarray, JSONArray successList) throws Exception {
		int row = 0;
		JSONObject json = new JSONObject();
		json.put("billno", billno);
		BillAccntTypeHeadBean bh = this.doSearchOne(json, BillAccntTypeHeadBean.class);
		// The header company scopes all lookups.
		String corpid = bh.getCorpid();
		//清除已导入的组合商品明细
		FStorageOperations fso = this.getStorageOperations();
		Criteria cri = Criteria.where("billno").is(billno).
				and("popsetmodel").is("2");//参加方式
		Query query2 = new Query(cri);
		// Existing popsetmodel 2 rows are deleted before the rows are read.
		fso.delete(query2, BillAccntTypeGoodsBean.class);

		JSONArray ba = new JSONArray();
		List<Long> keyList = UniqueID.getUniqueIDArray(query.size());// 获取主键

		// 保存单据明细
		FMybatisTemplate storage = null;
		storage = (FMybatisTemplate) this.getStorageOperations();
		// 导入分析
		for (int i = 0; i < query.size(); i++) {
			// Reported row numbers are index + 2.
			JSONObject item = new JSONObject(query.getJSONObject(i));
			row = i + 2;
			try {
				//获取并判断主数据是否存在
				JSONObject jsonpara = new JSONObject();
				ServiceResponse response = null;
				JSONObject jobj = new JSONObject();
				BillAccntTypeGoodsBean bcomb = new BillAccntTypeGoodsBean();
					//判断门店是否存在,存在则判断时候在单据的门店范围内
					jsonpara.clear();
					// The store must resolve to exactly one master-data record within the header
					// company.
					jsonpara.put("code", item.get("mktid"));
					jsonpara.put("jygs", corpid);
					response = RestClientUtils.getRestUtils().sendRequest(session, "ocm.mdm.org.search",jsonpara.toJSONString());
					jobj = (JSONObject) response.getData();
					if (Double.parseDouble(jobj.get("total_results").toString()) < 1) {
						throw new ServiceException("10000", "第[{0}]行门店[{1}]不存在！",new Object[] { row,item.get("mktid") });
					}
					else if (Double.parseDouble(jobj.get("total_results").toString()) > 1) {
						throw new ServiceException("10000", "第[{0}]行门店[{1}]在系统中有重复！",new Object[] { row,item.get("mktid") });
					}
					JSONObject orgdata = ((JSONArray) jobj.get("organization")).getJSONObject(0);
					bcomb.setMktid(orgdata.get("code").toString());
					bcomb.setMktid_name("[" + orgdata.get("code").toString()+"]"+ orgdata.get("name").toString()); 
					//表头区分门店范围全门店和选择门店
					if (bh.getMktid() != null && !bh.getMktid().equals("") && !bh.getMktid().equals("%")) {
						//判断是否在门店范围内
						cri = Criteria.where("billno").is(billno).and("mktid").is(item.get("mktid"));// 单据号
						// The store must be in the bill's BillMktBean rows unless the header mktid
						// is null, "" or "%".
						query2 = new Query(cri);
						if (fso.select(query2, BillMktBean.class).size() <= 0) {
							throw new ServiceException("10000", "第[{0}]行门店[{1}]不在单据门店范围内！",new Object[] { row,item.get("mktid") });
						}
					}
					//判断柜组是否存在
					if (!item.get("mfid").equals("")) {
						jsonpara.clear();
						jsonpara.put("code", item.get("mfid"));
						// Unlike checker 2, the counter group is searched only in the row's own
						// store.
						jsonpara.put("org_code", item.get("mktid"));//当前门店
						jsonpara.put("jygs", corpid);
						response = RestClientUtils.getRestUtils().sendRequest(session, "ocm.mdm.manaframe.search",jsonpara.toJSONString());
						jobj = (JSONObject) response.getData();
						if (Double.parseDouble(jobj.get("total_results").toString()) < 1) {
							throw new ServiceException("10000", "第[{0}]行柜组[{1}]不存在！",new Object[] { row,item.get("mfid") });
						}
						else if (Double.parseDouble(jobj.get("total_results").toString()) > 1) {
							throw new ServiceException("10000", "第[{0}]行柜组[{1}]在系统中有重复！",new Object[] { row,item.get("mfid") });
						}
						JSONObject mfdata = ((JSONArray) jobj.get("manaframe")).getJSONObject(0);
						bcomb.setMfid(mfdata.get("code").toString());
						bcomb.setMfid_name("[" + mfdata.get("code").toString()+"]"+ mfdata.get("name").toString());
					}					
					//判断商品类别是否存在
					if (!item.get("catcode").equals("")) {
						jsonpara.clear();
						jsonpara.put("code", item.get("catcode"));
						jsonpara.put("jygs", corpid);
						response = RestClientUtils.getRestUtils().sendRequest(session, "ocm.mdm.manacat.search",jsonpara.toJSONString());
						jobj = (JSONObject) response.getData();
						if (Double.parseDouble(jobj.get("total_results").toString()) < 1) {
							throw new ServiceException("10000", "第[{0}]行商品类别[{1}]不存在！",new Object[] { row,item.get("catcode") });
						}
						else if (Double.parseDouble(jobj.get("total_results").toString()) > 1) {
							throw new ServiceException("10000", "第[{0}]行商品类别[{1}]在系统中有重复！",new Object[] { row,item.get("catcode") });
						}
						JSONObject catdata = ((JSONArray) jobj.get("category")).getJSONObject(0);
						bcomb.setCatcode(catdata.get("code").toString());
						bcomb.setCatcode_name("[" + catdata.get("code").toString()+"]"+ catdata.get("name").toString());
					}					
					//判断品牌是否存在
					if (!item.get("ppcode").equals("")) {
						jsonpara.clear();
						jsonpara.put("code", item.get("ppcode"));
						jsonpara.put("jygs", corpid);
						response = RestClientUtils.getRestUtils().sendRequest(session, "ocm.mdm.brand.search",jsonpara.toJSONString());
						jobj = (JSONObject) response.getData();
						if (Double.parseDouble(jobj.get("total_results").toString()) < 1) {
							throw new ServiceException("10000", "第[{0}]行品牌[{1}]不存在！",new Object[] { row,item.get("ppcode") });
						}
						else if (Double.parseDouble(jobj.get("total_results").toString()) > 1) {
							throw new ServiceException("10000", "第[{0}]行品牌[{1}]在系统中有重复！",new Object[] { row,item.get("ppcode") });
						}
						JSONObject ppdata = ((JSONArray) jobj.get("brand")).getJSONObject(0);
						bcomb.setPpcode(ppdata.get("code").toString());
						bcomb.setPpcode_name("[" + ppdata.get("code").toString()+"]"+ ppdata.get("name").toString()); 
					}					
					//判断价格类型是否存在
					if (!item.get("pricetype").equals("")) {
						jsonpara.clear();
						jsonpara.put("code", item.get("pricetype"));
						jsonpara.put("jygs", corpid);
						response = RestClientUtils.getRestUtils().sendRequest(session, "ocm.mdm.pricetype.search",jsonpara.toJSONString());
						jobj = (JSONObject) response.getData();
						if (Double.parseDouble(jobj.get("total_results").toString()) < 1) {
							throw new ServiceException("10000", "第[{0}]行价格类型[{1}]不存在！",new Object[] { row,item.get("pricetype") });
						}
						else if (Double.parseDouble(jobj.get("total_results").toString()) > 1) {
							throw new ServiceException("10000", "第[{0}]行价格类型[{1}]在系统中有重复！",new Object[] { row,item.get("pricetype") });
						}
						JSONObject ptdata = ((JSONArray) jobj.get("pricetype")).getJSONObject(0);
						bcomb.setPricetype(ptdata.get("code").toString());
						bcomb.setPricetype_name("[" + ptdata.get("code").toString()+"]"+ ptdata.get("name").toString()); 
					}	
					//判断价格参与方式，默认为N:不参加；Y参加营销，N不参加营销
					if(item.get("popjoinmodel").equals("Y") || item.get("popjoinmodel").equals("N")) {
						bcomb.setPopjoinmodel(item.get("popjoinmodel").toString());
					}
					else {
						bcomb.setPopjoinmodel("N");
					}
					//促销折扣:固定为1
					bcomb.setPopzkfd(1.00);
					// One preallocated key per input index.
					bcomb.setPh_key(keyList.get(i));
					bcomb.setPh_timestamp(new Date());
					bcomb.setEnt_id(session.getEnt_id());
					bcomb.setBillno(billno);
					bcomb.setPopsetmodel("2");//参加方式
				
				// 保存商品数据
				storage.insert(bcomb, "baccnttypegoodsdet");
				// Successes are counted only after the insert.
				successList.add(item);
			} catch (Exception e) {
				item.put("errmsg", e.getMessage());
				errarray.add(item);
			}
		}
	}



    /**
     * Main spreadsheet import. FileImportSrvl parses the files into imparray and pre-validation
     * errors (errList) and supplies impconfig. A REQUIRES_NEW transaction is opened on the
     * "transactionManager" bean, and the rows go to the goods, sup or comb dispatcher by setmode.
     * An exception rolls back and is rethrown. Otherwise the transaction commits, unless rows
     * failed and esubmit is "Y". The result holds totals, error rows and field config. For six
     * module ids the bill is then re-saved.
     */
    @Transactional(propagation = Propagation.REQUIRED)
    public Object importexcel(ServiceSession session,String param,List<FileImportObject> imptaskids)throws Exception {

        long starttime = System.currentTimeMillis();
        getLogger().info("import start: "+starttime);
        // param must be valid JSON; each of the three keys is optional and defaults to "".
        JSONObject jsonparam = JSON.parseObject(param);
        String setmode = "";//导入方式
        String billno = "";//单号
        String billmoduleid = "";//单据模块
        if(!StringUtils.isEmpty(jsonparam.get("setmode"))){
            setmode = jsonparam.getString("setmode");
        }
        if(!StringUtils.isEmpty(jsonparam.get("billno"))){
            billno = jsonparam.getString("billno");
        }
        if(!StringUtils.isEmpty(jsonparam.get("billmoduleid"))){
            billmoduleid = jsonparam.getString("billmoduleid");
        }

        // Log line only; the "popevent" text is fixed and does not reflect the bill type.
        getLogger().info("import start: "+starttime+" billno:"+billno+" billtype:popevent");

        // 定义校验异常返回单据
        JSONArray errarray = null;
        JSONArray successList = null;
        FileImportSrvl fileimport = new FileImportSrvl();
        // Pre-validation errors from the file parser seed errarray, so they count toward
        // total_failed and toward the esubmit rollback.
        JSONObject beforeimp = fileimport.beforeFileImport(session, jsonparam, imptaskids);
        // ---------------------------------------------------------------------
        // 导入统一配置
        //    esubmit: 为Y时有校验错误则回滚
        //   ，   fields：导入字段, field_name: 导入字段名字
        // ---------------------------------------------------------------------
        JSONObject impconfig = beforeimp.getJSONObject("impconfig");
        // esubmit defaults to N, which commits the good rows even when some rows failed.
        String esubmit = StringUtils.isEmpty(impconfig.get("esubmit")) ? "N" : impconfig.getString("esubmit");
        // 导入主提单据
        JSONArray ary = StringUtils.isEmpty(beforeimp.get("imparray")) ? new JSONArray() : beforeimp.getJSONArray("imparray");
        // 返回校验异常单据
        errarray = StringUtils.isEmpty(beforeimp.get("errList")) ? new JSONArray() : beforeimp.getJSONArray("errList");
        // 校验通过导入单据
        successList = new JSONArray();

        getLogger().info("ary1:"+ary+"..................................................................."  );
        getLogger().info("errarray1:"+errarray+"..................................................................."  );
        //手动控制事务
        DataSourceTransactionManager tran =
                SpringBeanFactory.getBean("transactionManager", DataSourceTransactionManager.class);
        DefaultTransactionDefinition def = new DefaultTransactionDefinition();
        // REQUIRES_NEW suspends any surrounding transaction, so this import commits or rolls back
        // on its own, apart from the method's annotated transaction.
        def.setPropagationBehavior(TransactionDefinition.PROPAGATION_REQUIRES_NEW);
        TransactionStatus status = tran.getTransaction(def);
        try {
            // An unknown setmode calls no checker; with no pre-validation errors the empty
            // transaction then commits.
            if (setmode.equals("goods")) {
                checkCommon_GoodsImport(session,ary,billno,billmoduleid,errarray,successList);
            }else if (setmode.equals("sup")) {
                checkCommon_SupImport(session,ary,billno,billmoduleid,errarray,successList);
            }else if (setmode.equals("comb")) {
                checkCommon_CombImport(session,ary,billno,billmoduleid,errarray,successList);
            }
        } catch (Exception e) {
            // Checkers that throw on the first bad row (such as the supplier imports) end up here,
            // which undoes the deletes and inserts they had already made.
            tran.rollback(status);
            throw e;
        }
        getLogger().info("ary2:"+ary+"..................................................................."  );
        getLogger().info("errarray2:"+errarray+"..................................................................."  );
        getLogger().info("successList2:"+successList+"..................................................................."  );

        long xlstime = System.currentTimeMillis() - starttime;
        getLogger().info("import end  : "+starttime+" excel: "+xlstime + " ms");

        // The counts are the list sizes, with pre-validation errors included in the failures.
        Integer total_success = 0;
        Integer total_failed = 0;
        if(successList != null) {
            total_success = successList.size();
        }
        if (errarray != null){
            total_failed = errarray.size();
        }
        if (total_success > 0) {
        }
        // Example: 10 rows with 2 failures and esubmit Y roll back all 8 inserted rows; with
        // esubmit N those 8 are committed.
        if (total_failed > 0) {
            if(esubmit.equals("Y")) {
                tran.rollback(status);
            }else{
                tran.commit(status);
            }
        }else{
            tran.commit(status);
        }

        long endtime = System.currentTimeMillis() - starttime;
        getLogger().info("import end  : "+starttime+" elapsed: "+endtime + " ms");

        StringBuffer sb = new StringBuffer();
        sb.append("导入数据合计"+(total_success + total_failed) + "条,成功" + total_success + "条，失败" + total_failed + "条,<br>");
        // Both durations are rounded to three decimals, as in importGoodsExcel.
        sb.append("主档查询耗时: " + PrecisionUtils.doubleConvert((endtime - xlstime)/1000.0, 3) + " s  ");
        sb.append("总耗时: " + PrecisionUtils.doubleConvert(endtime/1000.0, 3) + " s");

        JSONObject json =  new JSONObject();
        json.put("elapsed", sb.toString());
        json.put("billno", billno);
        json.put("errtotal", total_failed);
        // The failed rows go back with their errmsg, so the client can show them against the
        // import fields below.
        json.put("errarray", errarray);
        // The field names, captions and data types come from impconfig as given by FileImportSrvl.
        json.put("fields", impconfig.getString("impfields"));
        json.put("fields_name", impconfig.getString("impfields_name"));
        json.put("fields_datatype", impconfig.getString("impfields_datatype"));
        json.put("returncode", 0);
        // 指定单据模块导入后重新保存单据
        if(billmoduleid.equals("6003101_1")||billmoduleid.equals("6003101_2")||billmoduleid.equals("6003101_3")
                ||billmoduleid.equals("7005101_1")||billmoduleid.equals("7005101_2")||billmoduleid.equals("7005101_3")){
            // The bill is reloaded by billno alone and re-saved through doSave with flag "U". This
            // happens after the import transaction has been committed or rolled back, and it runs
            // even after a rollback.
            JSONObject jsonobject = new JSONObject();
            jsonobject.put("billno",billno);
            BillAccntTypeHeadBean bh = doSearchOne(jsonobject, BillAccntTypeHeadBean.class);
            JSONArray jsonbill = new JSONArray();
            jsonbill.add(bh);
            jsonobject.clear();
            // The JSONArray round trip turns the header bean into a JSONObject so the "U" flag can
            // be added for doSave.
            jsonobject = new JSONObject(jsonbill.getJSONObject(0));
            jsonobject.put("flag","U");
            jsonbill.clear();
            jsonbill.add(jsonobject);
            this.doSave(session,jsonbill);
        }

        return json;
    }

    /**
     * usertype code constants with their captions. newAccntType compares against the literals
     * "04", "05" and "08" directly rather than these names.
     */
    public interface usetype{
        public final static String cash="01"; //现金券
        public final static String rule="02"; //手工优惠券
        public final static String gift="03"; //实物券
        public final static String dis="04"; //折扣券
        public final static String mj="05"; //满减券
        public final static String legal="06"; //合法化提示券
        public final static String qb="08"; //全币券
        public final static String th="09"; //团惠
        public final static String tc="90"; //套餐
    }
    /**
     * Module id constants. Each is one of the ids in isCreateAccnt except tc ("6006009"), which
     * appears only in doAdd's numbering chain; "6006020" is in isCreateAccnt but has no constant
     * here.
     */
    public interface billmodule{
        public final static String cash="6006001"; //现金券
        public final static String rule="6006002"; //手工优惠券
        public final static String gift="6006003"; //实物券
        public final static String dis="6006004"; //折扣券
        public final static String mj="6006005"; //满减券
        public final static String pubm="6006006"; //公共币管理
        public final static String legal="6006007"; //合法化提示券
        public final static String th="6006008"; //团惠
        public final static String tc="6006009"; //套餐
    }
    /**
     * Adds combination rows (popsetmodel 2) without deleting existing ones. A row is rejected when
     * it equals an existing combination detail or a later row of the file on supplier, category,
     * brand, counter group and combination code. It then goes through optional checks of store
     * (ALL allowed), supplier, counter group (against the bill's store list), category and brand.
     * Failures go to errarray with continue, and popzkfd is fixed at 1.
     */
    public void checkCommon_CombImport4(ServiceSession session, JSONArray array, String billno, String billmoduleid, JSONArray errarray,
                                       JSONArray successList) throws Exception {


        int row = 0;
        JSONObject json = new JSONObject();
        json.put("billno",billno);
        // The existing details are read once from this header, so rows inserted during this import
        // are not compared with later rows through this list.
        BillAccntTypeHeadBean bh = doSearchOne(json, BillAccntTypeHeadBean.class);
        FStorageOperations fso = this.getStorageOperations();
        Criteria cri = new Criteria();
        Query query = new Query();
        JSONArray jsonarr = new JSONArray();
        // One key per input row, indexed by i.
        List<Long> ids = UniqueID.getUniqueIDArray(array.size());//获取array大小的id数组

        FMybatisTemplate storage = null;
        storage = (FMybatisTemplate) this.getStorageOperations();
        //获取当前的billno的所有的mktid
        String mktStr = "";
        // The store list is joined as in checker 2 of the combination imports. An empty list
        // throws before the loop and ends the import.
        if (bh.getMktid() != null){//处理有门店范围时
            cri = Criteria.where("billno").is(billno);
            query = new Query(cri);
            List<BillMktBean> mktlist = fso.select(query, BillMktBean.class);
            if (mktlist.size() < 1){
                throw new ServiceException("10000","导入组合范围前需要先建立门店范围列表！" );
            }
            for (int k = 0; k < mktlist.size(); k++) {
                mktStr = mktStr + "," + mktlist.get(k).getMktid();
            }
            mktStr = mktStr.substring(1);
        }

        for (int i = 0; i < array.size(); i++) {
            JSONObject item = new JSONObject(array.getJSONObject(i));

            // Reported row numbers for the loop are index + 2, but file duplicates report the
            // later row's own rowno value.
            row =  i + 2;
            getLogger().info("point1............................................");
            try {
                //1- 判断一：判断导入组合是否在单据内重复(判断是否传一样的)
                String isrepeat = "N";//重复判断
                int repeatrow = 0;
                String code = "";
                List<BillAccntTypeGoodsBean> pdlist = bh.getBaccnttypegoodsdet();
                //对标头的list和导入的listobj对比
                for (int j = 0; j < pdlist.size(); j++) {
                    // Only existing combination rows (popsetmodel 2) are compared. Every one of
                    // the five fields must match, ignoring case, with a missing value treated as
                    // "". Example: an existing row with only catcode "C1" rejects an imported row
                    // whose only value is catcode "c1".
                    if(pdlist.get(j).getPopsetmodel().equals("2")) {
                        if (!(StringUtils.isEmpty(item.get("supid"))?"":item.getString("supid").trim()).equalsIgnoreCase(pdlist.get(j).getSupid()==null?"":pdlist.get(j).getSupid()))
                            continue;
                        if (!(item.get("catcode") == null ? "" : item.getString("catcode").trim()).equalsIgnoreCase(pdlist.get(j).getCatcode() == null ? "" : pdlist.get(j).getCatcode()))
                            continue;
                        if (!(item.get("ppcode") == null ? "" : item.getString("ppcode").trim()).equalsIgnoreCase(pdlist.get(j).getPpcode() == null ? "" : pdlist.get(j).getPpcode()))
                            continue;
                        if (!(item.get("mfid") == null ? "" : item.getString("mfid").trim()).equalsIgnoreCase(pdlist.get(j).getMfid() == null ? "" : pdlist.get(j).getMfid()))
                            continue;
                        if (!(item.get("combcode") == null ? "" : item.get("combcode").toString()).equalsIgnoreCase(pdlist.get(j).getCombcode() == null ? "" : pdlist.get(j).getCombcode()))
                            continue;
                        // The message uses the existing detail's stored rowno, unlike the goods
                        // checker 4, which reports the list position.
                        repeatrow = pdlist.get(j).getRowno();
                        code = pdlist.get(j).getSupid();
                        isrepeat = "Y";
                        break;
                    }
                }
                if (isrepeat.equalsIgnoreCase("Y")) {
                    //发现重复
                    item.put("errmsg", "供应商、柜组、品类、品牌、组合码与单据导入行号[" + repeatrow + "]行一致！");
                    errarray.add(item);
                    continue;
                }
                //2-判断二：判断导入组合是否在excel范围内重复(判断是否传一样的)
                isrepeat = "N";//重复判断
                // The second check compares with later rows of the file using Objects.equals, so
                // here case and spaces matter and null equals only null.
                repeatrow = 0;
                //b.判断是否和导入表内的重复
                JSONObject item0 = null;
                int row0=0;
                for (int j = i + 1; j < array.size(); j++) {
                    item0 = new JSONObject(array.getJSONObject(j));
                    // Each later item must carry a "rowno" value: getInteger returns null when it
                    // is absent, unboxing then throws, and the current row fails with that
                    // exception.
                    row0 = item0.getInteger("rowno");
                    if(!Objects.equals(item.get("supid"), item0.get("supid")))
                        continue;
                    if(!Objects.equals(item.get("catcode"), item0.get("catcode")))
                        continue;
                    if(!Objects.equals(item.get("ppcode"), item0.get("ppcode")))
                        continue;
                    if(!Objects.equals(item.get("mfid"), item0.get("mfid")))
                        continue;
                    if(!Objects.equals(item.get("combcode"), item0.get("combcode")))
                        continue;
                    isrepeat = "Y";
                    repeatrow = row0;
                    break;
                }
                if (isrepeat.equalsIgnoreCase("Y")) {
                    //发现重复
                    item.put("errmsg", "供应商、柜组、品类、品牌、组合码与第[" + repeatrow + "]行一致！");
                    errarray.add(item);
                    continue;
                }
                // 判断是否重复结束
                getLogger().info("point2............................................");
                //参数构：code
                JSONObject jsonpara = new JSONObject();
                ServiceResponse response = null;
                JSONObject jobj = new JSONObject();
                BillAccntTypeGoodsBean bcomb = new BillAccntTypeGoodsBean();
        /*参照有效性判断和复制区域*/
                if (!StringUtils.isEmpty(item.get("mktid"))) {
                        boolean isallmkt = false;
                        // "ALL" after trimming, in any case, skips the store lookup and range
                        // check, and the row is stored as "ALL".
                        if (item.getString("mktid").trim().toUpperCase().equals("ALL"))
                            isallmkt = true;
                        if (!isallmkt) {
                            jsonpara.clear();
                            jsonpara.put("code",item.getString("mktid").trim());
                            response = RestClientUtils.getRestUtils().sendRequest(session, "ocm.mdm.org.search", jsonpara.toJSONString());
                            jobj = (JSONObject) response.getData();
                            if (Double.parseDouble(jobj.get("total_results").toString()) < 1) {
                                item.put("errmsg", "门店[" + item.getString("mktid") + "]不存在！");
                                errarray.add(item);
                                continue;
                            }
                            if (Double.parseDouble(jobj.get("total_results").toString()) > 1) {
                                item.put("errmsg", "门店[" + item.getString("mktid") + "]在系统中有重复！");
                                errarray.add(item);
                                continue;
                            }
                            JSONObject orgdata = ((JSONArray) jobj.get("organization")).getJSONObject(0);
                            bcomb.setMktid(orgdata.get("code").toString());
                            bcomb.setMktid_name("["+orgdata.get("code").toString()+"]"+orgdata.get("name").toString());
                            //判断是否存在mktid存在的情况
                            if(!bh.getMktid().equalsIgnoreCase("")){
                                // Only an empty header mktid skips this check, so a header of "%"
                                // still requires the store in the bill's BillMktBean rows.
                                cri = Criteria.where("billno").is(billno).and("mktid").is(item.getString("mktid").trim());
                                query = new Query(cri);
                                if (fso.select(query, BillMktBean.class).size()<=0){
                                    item.put("errmsg", "门店["+item.getString("mktid")+"]不在单据门店范围内！");
                                    errarray.add(item);
                                    continue;
                                }
                            }
                        }else{
                            bcomb.setMktid("ALL");
                            bcomb.setMktid_name("[ALL]所有");
                        }
                }
                getLogger().info("point3............................................");
                // Supplier lookups run without a company scope.
                if( !StringUtils.isEmpty(item.get("supid")) ) {
                    jsonpara.clear();
                    jsonpara.put("code",item.getString("supid").trim());
                    response = RestClientUtils.getRestUtils().sendRequest(session, "ocm.mdm.supplier.search", jsonpara.toJSONString());
                    jobj = (JSONObject) response.getData();
                    if (Double.parseDouble(jobj.get("total_results").toString()) < 1) {
                        item.put("errmsg", "供应商[" + item.getString("supid") + "]不存在！");
                        errarray.add(item);
                        continue;
                    }
                    if (Double.parseDouble(jobj.get("total_results").toString()) > 1) {
                        item.put("errmsg", "供应商[" + item.getString("supid") + "]在系统中有重复！");
                        errarray.add(item);
                        continue;
                    }
                    JSONObject supdata = ((JSONArray) jobj.get("vendor")).getJSONObject(0);
                    bcomb.setSupid(supdata.get("code").toString());
                    bcomb.setSupid_name(supdata.get("name").toString());
                }
                getLogger().info("point3............................................");
                if(!StringUtils.isEmpty(item.get("mfid")) && !item.getString("mfid").trim().equals("")){
                    jsonpara.clear();
                    jsonpara.put("code",item.getString("mfid").trim());//柜组
                    // The counter group is searched against the whole joined store list, not the
                    // row's store.
                    jsonpara.put("org_code", mktStr);//门店范围
                    response = RestClientUtils.getRestUtils().sendRequest(session, "ocm.mdm.manaframe.search", jsonpara.toJSONString());
                    jobj = (JSONObject) response.getData();
                    if (Double.parseDouble(jobj.get("total_results").toString()) < 1) {
                        item.put("errmsg", "柜组[" + item.getString("mfid") + "]不存在！");
                        errarray.add(item);
                        continue;
                    }
                    if (Double.parseDouble(jobj.get("total_results").toString()) > 1) {
                        item.put("errmsg", "柜组[" + item.getString("mfid") + "]在系统中有重复！");
                        errarray.add(item);
                        continue;
                    }
                    JSONObject mfdata = ((JSONArray) jobj.get("manaframe")).getJSONObject(0);
                    bcomb.setMfid(mfdata.get("code").toString());
                    bcomb.setMfid_name("[" + mfdata.get("code").toString() + "]" + mfdata.get("name").toString());
                }
                getLogger().info("point4............................................");
                // Category lookups run only when the trimmed value is non-empty and are not
                // limited to a company.
                if( !StringUtils.isEmpty(item.get("catcode")) && !item.getString("catcode").trim().equals("")) {
                    jsonpara.clear();
                    jsonpara.put("code",item.getString("catcode").trim());//品类
                    response = RestClientUtils.getRestUtils().sendRequest(session, "ocm.mdm.manacat.search", jsonpara.toJSONString());
                    jobj = (JSONObject) response.getData();
                    if (Double.parseDouble(jobj.get("total_results").toString()) < 1) {
                        item.put("errmsg", "商品类别[" + item.getString("catcode") + "]不存在！");
                        errarray.add(item);
                        continue;
                    }
                    if (Double.parseDouble(jobj.get("total_results").toString()) > 1) {
                        item.put("errmsg", "商品类别[" + item.getString("catcode") + "]在系统中有重复！");
                        errarray.add(item);
                        continue;
                    }
                    JSONObject catdata = ((JSONArray) jobj.get("category")).getJSONObject(0);
                    bcomb.setCatcode(catdata.get("code").toString());
                    bcomb.setCatcode_name("["+catdata.get("code").toString()+"]"+catdata.get("name").toString());
                }
                getLogger().info("point5............................................");
                // Brand lookups follow the same rule as categories.
                if( !StringUtils.isEmpty(item.get("ppcode")) && !item.getString("ppcode").trim().equals("")) {
                    jsonpara.clear();
                    jsonpara.put("code",item.getString("ppcode").trim());//品牌
                    response = RestClientUtils.getRestUtils().sendRequest(session, "ocm.mdm.brand.search", jsonpara.toJSONString());
                    jobj = (JSONObject) response.getData();
                    if (Double.parseDouble(jobj.get("total_results").toString()) < 1) {
                        item.put("errmsg", "品牌[" + item.getString("ppcode") + "]不存在！");
                        errarray.add(item);
                        continue;
                    }
                    if (Double.parseDouble(jobj.get("total_results").toString()) > 1) {
                        item.put("errmsg", "品牌[" + item.getString("ppcode") + "]在系统中有重复！");
                        errarray.add(item);
                        continue;
                    }
                    JSONObject ppdata = ((JSONArray) jobj.get("brand")).getJSONObject(0);
                    bcomb.setPpcode(ppdata.get("code").toString());
                    bcomb.setPpcode_name("["+ppdata.get("code").toString()+"]"+ppdata.get("name").toString());
                }
                getLogger().info("point6............................................");
                // A missing or other popjoinmodel becomes N; values are trimmed before comparing.
                if (!StringUtils.isEmpty(item.get("popjoinmodel"))){
                    if (item.getString("popjoinmodel").trim().equals("Y") || item.getString("popjoinmodel").trim().equals("N"))
                        bcomb.setPopjoinmodel(item.getString("popjoinmodel").trim());
                    else
                        bcomb.setPopjoinmodel("N");
                }else
                    bcomb.setPopjoinmodel("N");
                getLogger().info("point7............................................");
                // The ratio is fixed at 1.00 for combination rows added through this import.
                bcomb.setPopzkfd(1.00);
                bcomb.setPh_key(ids.get(i));
                bcomb.setPh_timestamp(new Date());
                bcomb.setEnt_id(session.getEnt_id());
                bcomb.setBillno(billno);
                bcomb.setPopsetmodel("2");
                // The row is added alongside existing details; nothing was deleted first.
                storage.insert(bcomb, "baccnttypegoodsdet");
                successList.add(item);
            } catch (Exception e) {
                // Exceptions fail only this row; the loop moves on to the next one.
                item.put("errmsg", e.getMessage());
                errarray.add(item);
                continue;
            }
        }
    }
}
