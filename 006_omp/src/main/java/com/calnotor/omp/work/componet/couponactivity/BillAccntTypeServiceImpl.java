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

@Component("omp.work.billaccnttype")
public class BillAccntTypeServiceImpl extends BillCommonServiceImpl<BillAccntTypeHeadBean> implements BillAccntTypeService {

    public String isCreateAccnt = "6006001,6006002,6006003,6006004,6006005,6006006,6006007,6006008,6006020";
    // 自动生成申请积分规则 ＆ 是否生成SQmodel
    public String isGenSQrule = "6006001,6006002,6006006";
    public String isGenPOPrule = "6006004,6006005";

    protected String getParamWithCheck(JSONObject param,String key,boolean checknull,String defaultval) throws Exception{
        // A present key with an empty value counts as missing, so it either throws or returns the
        // default.
        if(param.containsKey(key) && !StringUtils.isEmpty(param.get(key)))
            return param.getString(key);
        if(checknull)
            throw new ServiceException("10000","【{0}】 is Null",new Object[]{key});
        return defaultval;
    }

    @Override
    @Transactional(propagation = Propagation.REQUIRED)
    public long doAdd(AbstractEntityBean bean, String id, String... uniques) throws Exception {
        if (bean instanceof BillAbstractHeadBean) {
            BillAccntTypeHeadBean bill = (BillAccntTypeHeadBean)bean;

            String ruleid = null;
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
            // A bill number is applied for only when the module maps to a rule and no tid was
            // supplied, so a caller-given tid is kept. A null module id throws at the equals chain
            // above.
            if (ruleid != null && (tid == null || "".equals(tid))){
                tid = (((BillCommonServiceImpl) SpringBeanFactory.getBean("bill.common",
                        BillCommonServiceImpl.class)).doApplyBillNo(bill.getEnt_id(), ruleid, bill.getBillmoduleid(), null, null));
                bill.setTid(tid);
            }

        }

        return super.doAdd(bean, id, uniques);
    }

    public ServiceResponse checkGlobrule(ServiceSession session,JSONObject jsonparam) throws  Exception{
        if(session == null){
            return ServiceResponse.buildFailure(session,"50001");
        }
        if(StringUtils.isEmpty(jsonparam)) {
            return ServiceResponse.buildFailure(session, "50003");
        }
        String result = "0";
        String ruleid = jsonparam.getString("ruleid");
        // retcode is "1" only when a globrule row with this ruleid exists, and stays "0" for an
        // empty or missing ruleid.
        if(ruleid != null && !"".equals(ruleid)){
            Criteria criteria = Criteria.where("ruleid").is(ruleid);
            Query query = new Query(criteria);
            List<Map<String,Object>> list = getStorageOperations().select(query,"globrule");
            if(list.size() >0){
                result = "1";
            }
        }
        JSONObject resultJson = new JSONObject();
        resultJson.put("retcode",result);
        return ServiceResponse.buildSuccess(resultJson);
    }

    public void doCheckAccnttype(long ent_id,String tid,String group_id,String billno) throws Exception{

        JSONObject json = new JSONObject();
        json.put("tid", tid);
        json.put("group_id", group_id);
        json.put("fields","billno");

        String param = JSON.toJSONString(json);

        ServiceResponse response = null;

        ServiceSession session = new ServiceSession();
        session.setEnt_id(ent_id);

        response = RestClientUtils.getRestUtils().sendRequest(session, "calnotor.ocm.accnttype.get", param);

        JSONObject rtn = (JSONObject)response.getData();
        // No accnt_type in the response means the code is free. A null data object would throw at
        // rtn.get.
        if(rtn.get("accnt_type") != null){
            JSONObject accnttype = (JSONObject) rtn.get("accnt_type");
            String rtnbillno = accnttype.getString("billno");

            // The type already exists and belongs to another bill, so this is a duplicate code. A
            // null billno throws here, and a bill number that matches counts as the same record
            // being saved again.
            if(!billno.equals(rtnbillno)) {
                throw new ServiceException("10000", "[{0}]编码已经存在", new Object[]{tid});
            }
        }

    }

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

        doCheckAccnttype(session.getEnt_id(), tid, group_id, billno);

        return ServiceResponse.buildSuccess(null);
    }

    public boolean needCreateAccnt(BillAccntTypeHeadBean head){
        // indexOf on the comma-joined list is a substring test, so any module id that appears
        // inside the list text matches, and a null module id throws. An empty module id also
        // matches, because indexOf("") is 0.
        if(isCreateAccnt.indexOf(head.getBillmoduleid()) < 0)
            return false;
        return true;
    }
    @Override
    protected void onAddValid(FStorageOperations storage, AbstractEntityBean bean, String id, String... uniques) throws Exception {
        super.onAddValid(storage, bean, id, uniques);

        // Only head beans are checked; for detail rows isAccntCopHead returns null and the check
        // is skipped.
        BillAccntTypeHeadBean head = isAccntCopHead(bean);
        if(head != null && needCreateAccnt(head)) {
            String tid = head.getTid();

            doCheckAccnttype(head.getEnt_id(), tid, head.getGroup_id(), head.getBillno());
        }
    }

    // HEAD＝null表示明细
    protected BillAccntTypeHeadBean isAccntCopHead(AbstractEntityBean bean){
        if(bean instanceof BillAccntTypeHeadBean){
            BillAccntTypeHeadBean head = (BillAccntTypeHeadBean)bean;
            return head;
        }

        return null;
    }

    protected void newAccntType(BillAccntTypeHeadBean typehead) throws Exception{

        // Account types are created remotely only for the modules in isCreateAccnt.
        if(!needCreateAccnt(typehead)){
            getLogger().info("calnotor.ocm.accnttype.create: cancel");
            return ;
        }

        ServiceSession session = new ServiceSession();
        session.setEnt_id(typehead.getEnt_id());

        JSONObject pjson = (JSONObject) Utils.toNormalJSONObject(typehead);
        pjson.put("simple_usage_desc",typehead.getDescription());
        pjson.put("simple_usage_rule",typehead.getQtname());
        // The detail text prefers detail_describe or detail_explain and falls back to the
        // detail_usage fields when those are empty.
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

        String usertype = typehead.getUsertype();
        // User types 04 and 05 both go to group 05 and 08 goes to group 08; any other type keeps
        // the group copied from the bill. A null usertype throws here.
        if(usertype.equals("04") || usertype.equals("05")) {
            pjson.put("group_id", "05");
            pjson.put("pid","0501");
        }
        if(usertype.equals("08")){
            pjson.put("group_id",usertype);
            pjson.put("pid","0801");
            pjson.put("validity_mode","1");
        }

        pjson.put("promotion_type_code","01");
        // The promotion type defaults to "01", and only user type 04 gets "02".
        if(usertype.equals("04"))
            pjson.put("promotion_type_code","02");

        String param = JSON.toJSONString(pjson);

        ServiceResponse response = null;
        getLogger().info("calnotor.ocm.accnttype.create:" + param);
        response = RestClientUtils.getRestUtils().sendRequest(session, "calnotor.ocm.accnttype.create", param);

        getLogger().info(response.getReturncode() + ":" + response.getData());
    }

    protected void cancelAccntType(BillAccntTypeHeadBean typehead) throws Exception{

        // Cancelling is skipped for the same modules that never create an account type.
        if(!needCreateAccnt(typehead)){
            return ;
        }
        ServiceSession session = new ServiceSession();
        session.setEnt_id(typehead.getEnt_id());

        JSONObject param = new JSONObject();
        param.put("tid",typehead.getTid());
        param.put("group_id",typehead.getGroup_id());

        String paramstr = JSON.toJSONString(param);

        ServiceResponse response = null;
        response = RestClientUtils.getRestUtils().sendRequest(session, "calnotor.ocm.accnttype.cancel", paramstr);
    }

    @Transactional(propagation = Propagation.REQUIRED)
    protected void refreshPayExcept(BillAccntTypeHeadBean typehead,boolean valid){
        FStorageOperations storage = null;
        try {
            storage = getStorageOperations();

            // 生效时取当前数据库时间戳为基准
            Map<String, Object> map = ((FMybatisTemplate)storage).getSqlSessionTemplate().selectOne("mybatis.sql.select_UNIX_TIMESTAMP");
            long utctime = Long.parseLong(map.get("utctime").toString());
            // 标记原有渠道例外
            Criteria criteria = Criteria.where("ent_id").is(typehead.getEnt_id());
            criteria = criteria.and("cop_type").is(typehead.getTid());
            Query query = new Query(criteria);

            Update upt = new Update();
            //标记
            upt.set("nsta",2022L);
            upt.set("tmdd",utctime);
            storage.update(query,upt,EvtPolicyNopayBean.class);
            //如果是作废不需要重新加入排除
            if(!valid){
                return;
            }
            criteria = Criteria.where("ent_id").is(typehead.getEnt_id()).and("paycode").is(typehead.getPaycode());
            query = new Query(criteria);
            List<Map<String,Object>> paylist = storage.select(query, "poppaymentdef");
            EvtPolicyNopayBean nopay = null;
            // Each payment definition may add several rows: ISPOP, one ISPOINT variant chosen by
            // isjf (C, D, M or P, checked in that order), and ISCZZ, each only when the bill sets
            // the matching flag to N.
            for(Map<String,Object> paymap : paylist){
                if("C".equalsIgnoreCase((String)paymap.get("ispop")) && "N".equalsIgnoreCase(typehead.getIs_pop())){
                    nopay = createEvtPolicyNopay(paymap, "ISPOP", typehead,utctime);
                    storage.insert(nopay);
                }
                // 积分本金 POINT 常规积分 MERCHANTDISCOUNT 商户积分 PLATFORMDISCOUNT 平台积分
                if("C".equalsIgnoreCase((String)paymap.get("isjf")) && "N".equalsIgnoreCase(typehead.getIs_jf())){
                    nopay = createEvtPolicyNopay(paymap, "ISPOINT", typehead,utctime);
                    storage.insert(nopay);
                }
                else if("D".equalsIgnoreCase((String)paymap.get("isjf")) && "N".equalsIgnoreCase(typehead.getIs_jf())){
                    nopay = createEvtPolicyNopay(paymap, "ISPOINT", typehead,utctime);
                    nopay.setCop_type("MERCHANTDISCOUNT");
                    storage.insert(nopay);
                    // The same bean is inserted twice, once per discount type; a new seqno is
                    // drawn before the second insert so the two rows get distinct keys.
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

    protected EvtPolicyNopayBean createEvtPolicyNopay(Map<String,Object> paymap,String group,BillAccntTypeHeadBean typehead,long tmdd){
        EvtPolicyNopayBean nopay = new EvtPolicyNopayBean();

        nopay.setSeqno(UniqueID.getUniqueID());
        nopay.setEnt_id(Long.parseLong(paymap.get("ent_id").toString()));
        nopay.setCorp_id((String)paymap.get("corpid"));
        nopay.setBillid(typehead.getBillno());
        nopay.setEvt_scd(0L);
        nopay.setEvt_id(0L);
        nopay.setPolicy_id(0L);
        nopay.setPolicy_group(group);
        // 组织渠道
        nopay.setChl_code((String)paymap.get("chid"));
        nopay.setOrg_code((String)paymap.get("mktid"));
        if("ALL".equalsIgnoreCase(nopay.getChl_code()))
            nopay.setChl_code("%");
        if("ALL".equalsIgnoreCase(nopay.getOrg_code()))
            nopay.setOrg_code("%");

        // A "%" in both channel and org means the exclusion covers every channel and org; the mode
        // and memo encode which of the two were wildcards, e.g. channel "%" with org "M1" gives
        // mode 00101 and memo "00101-ISPOINT-M1".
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
        nopay.setJoinmode("Y");
        nopay.setSta_date("1970-01-01");
        nopay.setEnd_date("2099-12-31");

        nopay.setPay_type((String)paymap.get("paytype"));
        nopay.setPay_code((String)paymap.get("paycode"));
        nopay.setPay_name((String)paymap.get("payname"));

        nopay.setCop_type(typehead.getTid());
        nopay.setTmdd(tmdd);

        return nopay;
    }

    public PopEventHeadBean createPopEvent(BillAccntTypeHeadBean typehead) throws ParseException {

        SimpleDateFormat datefmt = new SimpleDateFormat("yyyy-MM-dd");
        // 填充销售目标
        if(typehead.getSetmode().equalsIgnoreCase("ALL")){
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

        // The bill is turned into a POP event by renaming the goods and customer lists to the
        // event detail names before the JSON is mapped back to a bean.
        JSONObject json = (JSONObject)JSONObject.toJSON(typehead);
        json.put("popeventdetail",json.get("baccnttypegoodsdet"));
        json.remove("baccnttypegoodsdet");
        json.put("popeventcustdet",json.get("billcustdetail"));
        json.remove("billcustdetail");
        PopEventHeadBean bh = (PopEventHeadBean)JSONObject.toJavaObject(json, PopEventHeadBean.class);

        List<PopEventRuleBean> rulelist = new ArrayList<>();
        bh.setPopeventruledet(rulelist);
        String ruletype = typehead.getUsertype();
        String poprulemoduleid = null,poprulebillno_name = null;
        // Same substring test as needCreateAccnt; modules 6006004 and 6006005 go to a POP rule
        // under module 6001205 named by qtname, and every other module uses its tid as the rule
        // module id.
        if(isGenPOPrule.indexOf(typehead.getBillmoduleid()) > -1){ //转POP规则
            poprulemoduleid = "6001205";
            poprulebillno_name = typehead.getQtname();

            bh.setZkqno("coupon_"+typehead.getTid());
            bh.setZkqname(typehead.getName());
        }else{
            poprulemoduleid = typehead.getTid();
            poprulebillno_name = typehead.getName();
        }
        PopEventRuleBean firstRule = new PopEventRuleBean();
        firstRule.setRowno(1);
        firstRule.setBillno(bh.getBillno());
        firstRule.setPoprulebillno(bh.getBillno());
        firstRule.setPoprulemoduleid(poprulemoduleid);
        firstRule.setPoprulebillno_name(poprulebillno_name);
        firstRule.setTaketype("N");
        firstRule.setRuletype(ruletype);
        firstRule.setRulecondition(typehead.getMje());
        firstRule.setAmt(typehead.getFace_val());
        firstRule.setMaxamt(typehead.getUseamtimit());
        firstRule.setJf(typehead.getUsenumlimit());
        rulelist.add(firstRule);

        // An empty start date becomes 1900-01-01. The end date is set to 2099-12-31 only when the
        // bill has none; otherwise it is whatever the JSON copy carried over.
        if (StringUtils.isEmpty(typehead.getValidity_sdate()))
            bh.setSdate(datefmt.parse("1900-01-01"));
        else
            bh.setSdate(typehead.getValidity_sdate());
        if (typehead.getEdate() == null)
            bh.setEdate(datefmt.parse("2099-12-31"));
        bh.setIsjf("Y");
        bh.setIsvipzk("Y");
        return bh;
    }

    @Transactional(propagation = Propagation.REQUIRED)
    protected void refreshUseModel(BillAccntTypeHeadBean typehead,boolean valid){
        // Only the modules listed in isGenSQrule or isGenPOPrule get a use model; all others
        // return without changes.
        if(isGenSQrule.indexOf(typehead.getBillmoduleid()) < 0 && isGenPOPrule.indexOf(typehead.getBillmoduleid()) < 0)
            return;
        try {
            PopEventHeadBean bh = createPopEvent(typehead);

            PopEventConvertModel model = null;
            model = PopEventConvertModel.createConvertModel(bh.getBillmoduleid());

            if(model instanceof UseCouponConvertModel){
                ((UseCouponConvertModel)model).setTypehead(typehead);
            }
            // When the bill is valid the model is prepared, converted and then made effective in
            // that order; when it is voided the model is cancelled instead.
            if (valid) {
                model.preConvertModel(bh.getEnt_id(), bh.getBillno());
                model.doConvertModel(bh, true);
                model.doEffectModel(typehead.getEnt_id(), typehead.getBillno(), true);
            } else {
                model.doCancelModel(bh.getEnt_id(), bh.getBillno());
            }
        }catch (Exception ex){
            throw new ServiceException("10000","[{0}]单据转换收券模型异常:{1}",
                    new Object[]{typehead.getBillno(),Utils.getLastExceptionMessage(ex)});
        }
    }

    public String getdictName(String key, String value) {
        return value;
    }

    @Override
    protected Set<String> beforeBillAudit(BillAbstractHeadBean bill) throws Exception {

        JSONObject json = new JSONObject();
        json.put("ent_id", bill.getEnt_id());
        json.put("billno" , bill.getBillno());

        // The bill is read back from storage so the audit works on the saved state rather than the
        // caller's bean.
        BillAccntTypeHeadBean oribill = (BillAccntTypeHeadBean)doSearchOne(json, BillAccntTypeHeadBean.class);
        // Module 6006007 always creates its account type with a face value of 0.01, whatever the
        // stored bill holds.
        if("6006007".equals(oribill.getBillmoduleid()))
            oribill.setFace_val(0.01);
        newAccntType(oribill);
        // Bills with setmode "sd" create only the account type, with no payment exceptions and no
        // use model.
        if(!"sd".equals(oribill.getSetmode())) {
            // 审核时生成支付例外/优惠券模型
            refreshPayExcept(oribill, true);
            refreshUseModel(oribill, true);
        }
        return null;
    }

}
