/*
 * Builds tenant settlement bills from unsettled account rows, and marks those rows settled when a
 * bill is audited. gensettle validates the request and passes each ctid to dosettle. dosettle
 * works out where the period starts and replaces any pending (billstatus N) bill for that period
 * while keeping its billno. It then calls drawbillhead, drawbilldetail and uptAccountlist in that
 * order. Account rows get the bill's jsbillno when the bill is generated, but are flagged isjs Y
 * only on audit, so until then a rerun picks the same rows up again.
 */
package com.calnotor.omp.work.componet;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.calnotor.ocp.common.billservice.BillAbstractHeadBean;
import com.calnotor.ocp.common.billservice.BillCommonServiceImpl;
import com.calnotor.ocp.common.entity.ServiceResponse;
import com.calnotor.ocp.common.entity.ServiceSession;
import com.calnotor.ocp.common.exception.ServiceException;
import com.calnotor.ocp.common.util.RestClientUtils;
import com.calnotor.ocp.common.util.UniqueID;
import com.calnotor.omd.storage.FMybatisTemplate;
import com.calnotor.omd.storage.FStorageOperations;
import com.calnotor.omp.work.entity.dict.ManaparaBean;
import com.calnotor.omp.work.entity.settle.AccountlistBean;
import com.calnotor.omp.work.entity.settle.TenasettleDetailBean;
import com.calnotor.omp.work.entity.settle.TenasettleHeadBean;
import com.calnotor.omp.work.entity.tenant.TenantBaseBean;
import com.calnotor.omp.work.service.TenasettleService;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.mybatis.spring.SqlSessionTemplate;
import org.springframework.data.domain.Sort;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.data.mongodb.core.query.Update;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.StringUtils;

@Component("omp.work.tenasettle")
public class TenasettleServiceImpl extends BillCommonServiceImpl<TenasettleHeadBean> implements TenasettleService {
    /**
     * Rejects a request with no session (50001), an empty parameter object (50003) or a missing
     * ctid or jsdate (50000) before touching storage. rollbackFor = Exception.class makes checked
     * exceptions roll back too, which Spring's default would not.
     */
    @Transactional(propagation = Propagation.REQUIRED, rollbackFor = Exception.class)
    public ServiceResponse gensettle(ServiceSession session, JSONObject jsonparam) throws Exception {
        if (session == null) {
            return ServiceResponse.buildFailure(session, "50001");
        }
        if (StringUtils.isEmpty(jsonparam)) {
            return ServiceResponse.buildFailure(session, "50003");
        }
        if (StringUtils.isEmpty(jsonparam.get("ctid"))) {
            return ServiceResponse.buildFailure(session, "50000", "{0} {1} is empty", new Object[]{"", "ctid"});
        }
        if (StringUtils.isEmpty(jsonparam.get("jsdate"))) {
            return ServiceResponse.buildFailure(session, "50000", "{0} {1} is empty", new Object[]{"", "jsdate"});
        }
        // result is null when ctid is an empty array, and a success response is still returned in
        // that case.
        JSONArray result = dogensettle_tena(session, jsonparam);
        return ServiceResponse.buildSuccess(result);
    }

    /**
     * Expects jsdate as yyyy-MM-dd text and ctid as a JSON array; each ctid is settled
     * independently, and its result object is added in input order. Any exception, including a
     * parse failure or a ctid that is not an array, is rethrown as ServiceException 10000 carrying
     * the original message.
     */
    @Transactional(propagation = Propagation.REQUIRED)
    public JSONArray dogensettle_tena(ServiceSession session, JSONObject json) throws Exception {
        FStorageOperations storage = null;
        try {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);
            Date jsdate = sdf.parse(json.get("jsdate").toString());
            JSONArray ja_ctid = (JSONArray) json.get("ctid");
            if (ja_ctid.size() <= 0) {
                return null;
            }
            JSONArray json_rerult = new JSONArray();
            for (int i = 0; i < ja_ctid.size(); i++) {
                JSONObject json_row = new JSONObject();
                json_row = dosettle(jsdate, ja_ctid.get(i).toString(), session);
                json_rerult.add(json_row);
            }
            return json_rerult;
        } catch (Exception e) {
            throw new ServiceException("10000", e.getMessage(), new Object[0]);
        }
    }


    /**
     * Settles one ctid up to jsdate and reports recode 0 with the bill number, or recode 1 when no
     * unsettled account row exists on or before jsdate.
     */
    public JSONObject dosettle(Date jsdate, String ctid, ServiceSession session) throws Exception {
        JSONObject json_rowResult = new JSONObject();
        FMybatisTemplate storage = null;
        storage = (FMybatisTemplate) getStorageOperations();
        Date startdate = null;
        TenasettleHeadBean Tenasettlehead = new TenasettleHeadBean();
        // Only audited bills (billstatus Y) count here; the one with the latest edate fixes where
        // the next period begins.
        Criteria criteria = Criteria.where("ent_id").is(session.getEnt_id()).and("ctid").is(ctid).and("billstatus").is("Y");
        Query query = new Query(criteria);
        Sort order = new Sort(Sort.Direction.DESC, "edate");
        query.with(order);
        Tenasettlehead = storage.selectOne(query, TenasettleHeadBean.class);
        if (Tenasettlehead != null && Tenasettlehead.getEdate() != null) {
            // the new period starts the day after the last audited settlement
            Date edate = Tenasettlehead.getEdate();
            Calendar calendar = new GregorianCalendar();
            calendar.setTime(edate);
            calendar.add(Calendar.DAY_OF_MONTH, 1);
            startdate = calendar.getTime();
        }
        AccountlistBean row_accountlist = new AccountlistBean();
        // Unsettled rows are those with isjs not Y and fsdate on or before jsdate; sorting
        // ascending makes selectOne return the earliest one. uptAccountlist repeats this exact
        // criteria, so the rows summed into the head are the rows it later tags.
        criteria = Criteria.where("ent_id").is(session.getEnt_id()).and("ctid").is(ctid).and("isjs").ne("Y").and("fsdate").lte(jsdate);
        query = new Query(criteria);
        order = new Sort(Sort.Direction.ASC, "fsdate");
        query.with(order);
        row_accountlist = storage.selectOne(query, AccountlistBean.class);

        if (row_accountlist != null && row_accountlist.getFsdate() != null) {
            // With no earlier audited bill, the period starts at the earliest unsettled fsdate.
            if (startdate == null) startdate = row_accountlist.getFsdate();
            // Reuses the same query, so accountlist holds every unsettled row in fsdate order and
            // is not empty at this point.
            List<AccountlistBean> accountlist = storage.select(query, AccountlistBean.class);
            // A pending bill (billstatus N) whose period starts on or after startdate is
            // regenerated: its details and head are deleted and its billno is reused, so repeated
            // runs for the same period keep one bill number.
            criteria = Criteria.where("ent_id").is(session.getEnt_id()).and("ctid").is(ctid).and("billstatus").is("N").and("sdate").gte(startdate);
            query = new Query(criteria);
            TenasettleHeadBean old_head = storage.selectOne(query, TenasettleHeadBean.class);
            String billno = "";
            if (old_head != null) {
                criteria = Criteria.where("ent_id").is(session.getEnt_id()).and("billno").is(old_head.getBillno());
                query = new Query(criteria);
                storage.delete(query, TenasettleDetailBean.class);
                storage.delete(query, TenasettleHeadBean.class);
                billno = old_head.getBillno();
            }
            if (billno.equals("")) {
                // A new number is requested only when no pending bill was found; the module id
                // passed matches the billmoduleid that drawbillhead writes.
                billno = doApplyBillNo(session.getEnt_id(), "billno", "6006201", null, null);
            }
            // Head totals come from accountlist, while detail rows come from the
            // select_tenasettledet statement with the same ctid, ent_id and jsdate; uptAccountlist
            // then stamps the rows with billno.
            drawbillhead(billno, startdate, jsdate, ctid, session, accountlist);
            drawbilldetail(billno, jsdate, ctid, session);
            uptAccountlist(billno, jsdate, ctid, session);
            json_rowResult.put("recode", 0);
            json_rowResult.put("msg", "生成结算单:" + billno);
            json_rowResult.put("ctid", ctid);
            return json_rowResult;
        } else {
            json_rowResult.put("recode", 1);
            json_rowResult.put("msg", "没有结算数据!");
            json_rowResult.put("ctid", ctid);
            return json_rowResult;
        }
    }

    /**
     * Writes one head row with status N that covers startdate to jsdate, with totals summed over
     * accountlist. Only rows whose otype is 81, 84 or 85 add to the totals; other rows are still
     * looked up but contribute nothing. ids is sized to the list but only its first id is used as
     * ph_key, so accountlist must be non-empty.
     */
    public void drawbillhead(String billno, Date startdate, Date jsdate, String ctid, ServiceSession session, List<AccountlistBean> accountlist) throws Exception {
        FMybatisTemplate storage = null;
        storage = (FMybatisTemplate) getStorageOperations();
        List<Long> ids = UniqueID.getUniqueIDArray(accountlist.size()); // 批量取一个long型的id数组
        JSONObject json = new JSONObject();
        json.put("billno", billno);
        json.put("ph_key", ids.get(0));
        json.put("ent_id", session.getEnt_id());
        json.put("ph_timestamp", new Date());
        json.put("billsgno", billno);
        json.put("billmoduleid", "6006201");
        json.put("billstatus", "N");
        json.put("inputer", session.getUser_id());
        json.put("inputer_name", session.getUser_name());
        json.put("inputdate", new Date());
        json.put("lastmodby", session.getUser_id());
        json.put("lastmodby_name", session.getUser_name());
        json.put("sdate", startdate);
        json.put("edate", jsdate);
        json.put("ctid", ctid);
        TenantBaseBean tenantBase = new TenantBaseBean();
        // The tenant is found by matching its billno to ctid; if none is found, the head is
        // inserted without ctid_name, manager or tel.
        Criteria criteria = Criteria.where("ent_id").is(session.getEnt_id()).and("billno").is(ctid);
        Query query = new Query(criteria);
        tenantBase = storage.selectOne(query, TenantBaseBean.class);
        if (tenantBase != null) {
            json.put("ctid_name", "[" + ctid + "]" + tenantBase.getTid_name());
            json.put("manager", tenantBase.getManager());
            json.put("tel", tenantBase.getTel());
        }
        Double yqje = 0.00;
        Double mqje = 0.00;
        Double zxje = 0.00;
        Double jsje = 0.00;
        for (int i = 0; i < accountlist.size(); i++) {
            AccountlistBean row_account = accountlist.get(i);
            Double zxbl = 0.00;
            Double fl = 0.00;
            // The ZX parameter is re-read for each row; when it is missing, zxbl stays 0, so zxje
            // adds nothing and mqje and jsje rest on zfje alone.
            criteria = Criteria.where("ent_id").is(session.getEnt_id()).and("mpid").is("ZX");
            query = new Query(criteria);
            ManaparaBean manapara = storage.selectOne(query, ManaparaBean.class);
            if (manapara != null) {
                zxbl = Double.parseDouble(manapara.getMpvalue());
            }

            JSONObject json_tid = new JSONObject();
            json_tid.put("tid", row_account.getTid());
            json_tid.put("group_id", row_account.getGroup_id());
            String param = JSON.toJSONString(json_tid);
            ServiceResponse response = null;
            // The remote accnttype lookup is keyed by the row's tid and group_id; its tenantrate
            // becomes fl, and fl stays 0 when no accnt_type is returned.
            response = RestClientUtils.getRestUtils().sendRequest(session, "calnotor.ocm.accnttype.get", param);
            JSONObject rtn = (JSONObject) response.getData();

            if (rtn.get("accnt_type") != null) {
                JSONObject accnttype = (JSONObject) rtn.get("accnt_type");
                fl = Double.parseDouble(accnttype.get("tenantrate").toString());
            }

            if (row_account.getOtype().equals("81") || row_account.getOtype().equals("84") || row_account.getOtype().equals("85")) {
                // Example: jf 100, zxbl 0.5, zfje 20, fl 0.1, mz 10 and zs 3 add yqje 30, mqje 70,
                // zxje 50 and jsje (50 + 20) * 0.9 = 63.
                yqje = yqje + row_account.getMz() * row_account.getZs();
                mqje = mqje + (row_account.getJf() * zxbl + row_account.getZfje());
                zxje = zxje + row_account.getJf() * zxbl;
                jsje = jsje + (row_account.getJf() * zxbl + row_account.getZfje()) * (1 - fl);
            }
        }
        json.put("yqje", yqje);
        json.put("mqje", mqje);
        json.put("zxje", zxje);
        json.put("jsje", jsje);
        // Each new head starts with isfk N.
        json.put("isfk", "N");
        storage.insert(json, "tenasettlehead");
    }

    /**
     * Inserts one detail row for each record returned by select_tenasettledet for ctid, ent_id and
     * jsdate, each with its own id from a batch sized to the result. Per-row amounts use the same
     * formulas as drawbillhead, with gmje being the head's mqje term, and the zxbl and fl used are
     * stored alongside them.
     */
    public void drawbilldetail(String billno, Date jsdate, String ctid, ServiceSession session) throws Exception {
        FMybatisTemplate storage = null;
        storage = (FMybatisTemplate) getStorageOperations();
        SqlSessionTemplate db = getStorageOperations(FMybatisTemplate.class).getSqlSessionTemplate();
        Map<String, Object> map = new HashMap<>();
        map.put("ctid", ctid);
        map.put("ent_id", session.getEnt_id());
        map.put("jsdate", jsdate);
        List<Map<String, Object>> list_tenasettledet = db.selectList("select_tenasettledet", map);

        List<Long> ids = UniqueID.getUniqueIDArray(list_tenasettledet.size()); // 批量取N个long型的id数组;

        for (int i = 0; i < list_tenasettledet.size(); i++) {
            JSONObject json = new JSONObject();
            json.put("ph_key", ids.get(i));
            json.put("ph_timestamp", new Date());
            json.put("ent_id", session.getEnt_id());
            json.put("billno", billno);
            json.put("ctid", list_tenasettledet.get(i).get("ctid"));
            json.put("tid", list_tenasettledet.get(i).get("tid"));
            json.put("group_id", list_tenasettledet.get(i).get("group_id"));
            json.put("otype", list_tenasettledet.get(i).get("otype"));
            json.put("sdate", list_tenasettledet.get(i).get("sdate"));
            json.put("edate", list_tenasettledet.get(i).get("edate"));

            Double fl = 0.00;

            JSONObject json_tid = new JSONObject();
            json_tid.put("tid", json.get("tid"));
            json_tid.put("group_id", json.get("group_id"));
            String param = JSON.toJSONString(json_tid);
            ServiceResponse response = null;
            response = RestClientUtils.getRestUtils().sendRequest(session, "calnotor.ocm.accnttype.get", param);
            JSONObject rtn = (JSONObject) response.getData();

            if (rtn.get("accnt_type") != null) {
                JSONObject accnttype = (JSONObject) rtn.get("accnt_type");
                // tid_name and simple_usage_desc are set only when the service returns accnt_type.
                json.put("tid_name", "[" + accnttype.get("tid") + "]" + accnttype.get("name"));
                json.put("simple_usage_desc", accnttype.getString("simple_usage_desc"));
                fl = Double.parseDouble(accnttype.get("tenantrate").toString());
            }

            // mz, jf, zfje and zs are parsed from their string form, so each must be present and
            // numeric in every returned record.
            Double mz = Double.parseDouble(list_tenasettledet.get(i).get("mz").toString());
            json.put("mz", mz);

            Double zxbl = 0.00;
            Criteria criteria = Criteria.where("ent_id").is(session.getEnt_id()).and("mpid").is("ZX");
            Query query = new Query(criteria);
            ManaparaBean manapara = storage.selectOne(query, ManaparaBean.class);
            if (manapara != null) {
                zxbl = Double.parseDouble(manapara.getMpvalue());
            }

            Double jf = Double.parseDouble(list_tenasettledet.get(i).get("jf").toString());
            Double zfje = Double.parseDouble(list_tenasettledet.get(i).get("zfje").toString());
            Double zs = Double.parseDouble(list_tenasettledet.get(i).get("zs").toString());
            Double gmje = 0.00;
            Double zxje = 0.00;
            Double jsje = 0.00;
            Double yqje = 0.00;

            // For other otypes the four amounts stay 0, while jf, zfje and zs are still stored.
            if (list_tenasettledet.get(i).get("otype").toString().equals("81") || list_tenasettledet.get(i).get("otype").toString().equals("84") || list_tenasettledet.get(i).get("otype").toString().equals("85")) {
                gmje = jf * zxbl + zfje;
                zxje = jf * zxbl;
                jsje = (jf * zxbl + zfje) * (1 - fl);
                yqje = mz * zs;
            }
            json.put("jf", jf);
            json.put("zfje", zfje);
            json.put("zs", zs);
            json.put("gmje", gmje);
            json.put("zxje", zxje);
            json.put("jsje", jsje);
            json.put("yqje", yqje);
            json.put("zxbl", zxbl);
            json.put("fl", fl);
            storage.insert(json, "tenasettledetail");
        }
    }

    /**
     * Stamps jsbillno and the current time as jsdate on every row that matches dosettle's
     * unsettled criteria. isjs is left unchanged, so these rows stay eligible for the next
     * generation until the bill is audited.
     */
    public void uptAccountlist(String billno, Date jsdate, String ctid, ServiceSession session) throws Exception {
        FMybatisTemplate storage = null;
        storage = (FMybatisTemplate) getStorageOperations();
        Criteria criteria = Criteria.where("ent_id").is(session.getEnt_id()).and("ctid").is(ctid).and("isjs").ne("Y").and("fsdate").lte(jsdate);
        Query query = new Query(criteria);
        Update update = new Update();
        update.set("jsbillno", billno);
        update.set("jsdate", new Date());
        storage.update(query, update, AccountlistBean.class);
    }


    /**
     * A non-null result from the base audit is returned at once and skips doTenasettleAudit; only
     * a null result marks the account rows settled.
     */
    @Override
    @Transactional(propagation = Propagation.REQUIRED)
    public Object doBillAudit(BillAbstractHeadBean bill, ServiceSession session, boolean force) throws Exception {

        Object auditdata = super.doBillAudit(bill, session, force);
        if (auditdata != null) {
            return auditdata;
        }

        doTenasettleAudit(bill, session);


        return auditdata;
    }

    /**
     * Flags every account row tagged with this bill's number as settled (isjs Y) and overwrites
     * jsdate with the audit time, which keeps those rows out of later generation queries.
     */
    public void doTenasettleAudit(BillAbstractHeadBean bill, ServiceSession session) throws Exception {
        FMybatisTemplate storage = null;
        storage = (FMybatisTemplate) getStorageOperations();

        Criteria criteria = Criteria.where("ent_id").is(session.getEnt_id()).and("jsbillno").is(bill.getBillno());
        Query query = new Query(criteria);
        Update update = new Update();
        update.set("isjs", "Y");
        update.set("jsdate", new Date());
        storage.update(query, update, AccountlistBean.class);
    }
}
