/*
 * Manages tenant bills and their tenant account lines. A new bill gets a number from the shared
 * "tenantid" numbering rule. Each of its account lines gets a taid built from that number plus a
 * two-digit sequence, and next_accountseq records where the sequence continues. Later saves use
 * that counter to give taids to new lines. Audit and update first check the stored bill status,
 * then write back the chosen fields by bill number and log the operation; getTenantaccount queries
 * account lines for the caller's enterprise.
 */
package com.calnotor.omp.work.componet;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.calnotor.ocp.common.billservice.BillAbstractHeadBean;
import com.calnotor.ocp.common.billservice.BillCommonServiceImpl;
import com.calnotor.ocp.common.entity.AbstractEntityBean;
import com.calnotor.ocp.common.entity.ServiceResponse;
import com.calnotor.ocp.common.entity.ServiceSession;
import com.calnotor.ocp.common.exception.ServiceException;
import com.calnotor.ocp.common.util.SpringBeanFactory;
import com.calnotor.ocp.common.util.StorageUtils;
import com.calnotor.omp.work.entity.tenant.TenantAccountBean;
import com.calnotor.omp.work.entity.tenant.TenantBaseBean;
import com.calnotor.omp.work.service.TenantBaseService;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.StringUtils;

@Component("omp.work.tenantbase")
public class TenantBaseServiceImpl extends BillCommonServiceImpl<TenantBaseBean> implements TenantBaseService {

    /*
     * 审核单据，返回审核结果信息
     */
    @Override
    @Transactional(propagation = Propagation.REQUIRED)
    public ServiceResponse billaudit(ServiceSession session, JSONObject jsonparam) throws Exception {
        if (session == null) {
            return ServiceResponse.buildFailure(session, "50001");
        } else if (StringUtils.isEmpty(jsonparam)) {
            return ServiceResponse.buildFailure(session, "50003");
        } else if (StringUtils.isEmpty(jsonparam.get("billno"))) {
            return ServiceResponse.buildFailure(session, "50000", "{0} {1} is empty", "",
                    "billno");
        }
        // force is read only when present. It decides whether the audit skips the operation log,
        // and which message is returned.
        boolean force = false;
        if (jsonparam.containsKey("force")) {
            force = jsonparam.getBoolean("force");
        }
        TenantBaseBean bean = StorageUtils.parseBeanObject(jsonparam, getBeanClass());
        // 审核人信息
        bean.initUpdateMember(session);
        Object auditdata = doBillAudit(bean, session, force);
        JSONObject json = new JSONObject();
        // The reconfirm message is used only when force is false and the audit returned data.
        // Otherwise success is reported with just the message.
        if (!force && auditdata != null) {
            json.put("data", auditdata);
            json.put("msg", "[" + jsonparam.get("billno") + "] 单据审核不成功,需再次确认!");
        } else {
            json.put("msg", "[" + jsonparam.get("billno") + "] 单据审核成功!");
        }
        return ServiceResponse.buildSuccess(json);
    }

    /*
     * 审核单据，单据状态改为Y
     */
    @Override
    @Transactional(propagation = Propagation.REQUIRED)
    public Object doBillAudit(BillAbstractHeadBean bill, ServiceSession session, boolean force)
            throws Exception {
        // Status checks use the stored bill. Y is rejected, while N, A and C may be audited. W
        // passes only when the incoming bill's billsgno is "asyncaudit". Any other status is
        // rejected.
        BillAbstractHeadBean oribill = checkBillStatus(bill);
        if ("Y".equalsIgnoreCase(oribill.getBillstatus())) {
            throw new ServiceException("10000", "[{0}]单据已审核,不能重复审核!",
                    oribill.getBillno());
        } else if ("N".equalsIgnoreCase(oribill.getBillstatus())) {
            // 单据的状态为新增状态
        } else if ("W".equalsIgnoreCase(oribill.getBillstatus()) && "asyncaudit".equalsIgnoreCase(bill.getBillsgno())) {
            // 已经提交并且是异步审核
        } else if ("W".equalsIgnoreCase(oribill.getBillstatus())) {
            throw new ServiceException("10000", "[{0}]单据已审核,不能重复审核!",
                    oribill.getBillno());
        } else if ("A".equalsIgnoreCase(oribill.getBillstatus())) {
            // 驳回状态的单据
        } else if ("C".equalsIgnoreCase(oribill.getBillstatus())) {
            // 作废状态的单据
        } else {
            throw new ServiceException("10000", "[{0}]单据不是待审核单据,不能审核!",
                    oribill.getBillno());
        }
        // 将模块id赋值
        bill.setBillmoduleid(oribill.getBillmoduleid());
        // billstatus is cleared before beforeBillAudit. Unless that hook sets a status other than
        // N, the bill therefore ends up as Y below.
        bill.setBillstatus(null);
        Set<String> keys = beforeBillAudit(bill);
        // 作废的单据要改回原来的状态
        if ("C".equalsIgnoreCase(oribill.getBillstatus())) {
            bill.setStatus("Y");
        }
        // 提交后的单据转状态为已审核
        if (StringUtils.isEmpty(bill.getBillstatus()) || "N".equalsIgnoreCase(bill.getBillstatus())) {
            bill.setBillstatus("Y");
        }
        // 审核人
        if (StringUtils.isEmpty(bill.getAuditor()) && session != null) {
            // A caller-supplied auditor and auditor name are kept. Otherwise they come from the
            // session user, with the name formatted as "[code]name", e.g. "[u01]name".
            bill.setAuditor(session.getUser_code());
        }
        if (StringUtils.isEmpty(bill.getAuditor_name()) && session != null) {
            bill.setAuditor_name("[" + session.getUser_code() + "]" + session.getUser_name());
        }
        bill.setAuditdate(new Date());
        // 最后修改
        bill.setLastmodby(bill.getAuditor());
        bill.setLastmodby_name(bill.getAuditor_name());

        // 指示要更新的字段
        if (keys == null) {
            keys = new HashSet<String>();
        }
        // These fields are added to whatever keys beforeBillAudit returned, and the bill is then
        // written by billno with execUpdate using only the listed keys.
        keys.add("billstatus");
        keys.add("ph_timestamp");
        keys.add("lastmodby");
        keys.add("lastmodby_name");
        keys.add("auditor");
        keys.add("auditor_name");
        keys.add("auditdate");
        // 保存
        execUpdate(bill, keys, "billno");
        // The operation log is written only for audits that are not forced.
        if (!force) {
            getOperlog().log(bill.getAuditor(), bill.getAuditor_name(), "审核", "", bill);
        }
        // Every audit that gets this far returns null, so billaudit reports plain success.
        return null;
    }

    /*
     * 更新单据，只允许作废、已审核、录入状态的单据修改
     */
    @Override
    @Transactional(propagation = Propagation.REQUIRED)
    public Object doUpdate(final AbstractEntityBean bean, final Set<String> keys, final String id, final String... uniques)
            throws Exception {
        if (bean instanceof BillAbstractHeadBean) {
            BillAbstractHeadBean bill = (BillAbstractHeadBean) bean;
            BillAbstractHeadBean oribill = checkBillStatus(bill);
            // Only stored statuses C, Y and N may be edited; W, A and any other status throw error
            // 10000. Beans that are not bills skip this check and the log.
            if (!"C".equalsIgnoreCase(oribill.getBillstatus())
                    && !"Y".equalsIgnoreCase(oribill.getBillstatus())
                    && !"N".equalsIgnoreCase(oribill.getBillstatus())) {
                throw new ServiceException("10000", "[{0}]单据不是录入状态的单据,不能修改!",
                        oribill.getBillno());
            }
            getOperlog().log("修改", "", bill);
        }
        // The result is the id field's value read from the record that execUpdate returns, or 0
        // when it returns null.
        AbstractEntityBean original = super.execUpdate(bean, keys, id, uniques);
        if (original != null) {
            Field fld = bean.fetchDeclaredField(id);
            return fld.get(original);
        } else {
            return 0;
        }
    }

    /*
     * 重写save方法，taid自动赋值。
     */
    @Override
    @Transactional(propagation = Propagation.REQUIRED)
    public ServiceResponse save(ServiceSession session, String param) throws Exception {
        if (session == null) {
            return ServiceResponse.buildFailure(session, "50001");
        }
        if (StringUtils.isEmpty(param)) {
            return ServiceResponse.buildFailure(session, "50003");
        }

        JSONArray jsonarray = null;
        Object obj = JSON.parse(param);
        // The body may be an array of bills, an object holding the array under the table name, or
        // a single bill object, which is wrapped into a one-element array. Any other JSON value
        // fails with 50003.
        if (obj instanceof JSONArray) {
            jsonarray = (JSONArray) obj;
        } else if (obj instanceof JSONObject) {
            jsonarray = ((JSONObject) obj).getJSONArray(getBeanTable());
            if (jsonarray == null) {
                jsonarray = new JSONArray();
                jsonarray.add(obj);
            }
        }

        if (jsonarray == null) {
            return ServiceResponse.buildFailure(session, "50003");
        }
        // 已有单号时，未赋值的 taid 由 billno + 两位数序列自动生成
        String billno = jsonarray.getJSONObject(0).getString("billno");
        // Only the first bill is examined. Taids are generated only when that bill already has a
        // billno, tenantaccount lines and a next_accountseq.
        if (!StringUtils.isEmpty(billno) && jsonarray.getJSONObject(0).getJSONArray("tenantaccount") != null) {
            JSONArray jsarr = jsonarray.getJSONObject(0).getJSONArray("tenantaccount");
            Iterator<Object> it = jsarr.iterator();
            String next_accountseq = jsonarray.getJSONObject(0).getString("next_accountseq");
            if (!StringUtils.isEmpty(next_accountseq)) {
                // A next_accountseq that is not numeric throws NumberFormatException here.
                int nextSeqNum = Integer.parseInt(next_accountseq);
                while (it.hasNext()) {
                    Object ele = it.next();
                    if (ele instanceof JSONObject) {
                        JSONObject jsobj = (JSONObject) ele;
                        // Lines that already have a taid keep it and do not use up a number.
                        // Example: billno "T1", next_accountseq "3" and two new lines give taids
                        // "T103" and "T104", and next_accountseq is written back as the integer 5.
                        if (StringUtils.isEmpty(jsobj.getString("taid"))) {
                            jsobj.put("taid", billno + seqNum2String(nextSeqNum));
                            nextSeqNum++;
                            jsonarray.getJSONObject(0).put("next_accountseq", nextSeqNum);
                        }
                    }
                }
            }
        }
        JSONArray returnarray = doSave(session, jsonarray);
        return ServiceResponse.buildSuccess(returnarray);
    }

    /*
     * 重写doAdd, 新单据申请单号，并按顺序生成taid
     */
    @Override
    @Transactional(propagation = Propagation.REQUIRED)
    public long doAdd(AbstractEntityBean bean, String id, String... uniques) throws Exception {
        if (bean instanceof BillAbstractHeadBean) {
            BillAbstractHeadBean bill = (BillAbstractHeadBean) bean;
            // Numbers are assigned only when the bill has none yet and names a module. The number
            // comes from the "bill.common" service using the "tenantid" rule.
            if (StringUtils.isEmpty(bill.getBillno()) && !StringUtils.isEmpty(bill.getBillmoduleid())) {
                String ruleid = "tenantid";
                // 编码
                String billno = SpringBeanFactory
                        .getBean("bill.common", BillCommonServiceImpl.class)
                        .doApplyBillNo(bill.getEnt_id(), ruleid, bill.getBillmoduleid(), null, null);
                bill.setBillno(billno);
                if (bean instanceof TenantBaseBean) {
                    TenantBaseBean base = (TenantBaseBean) bean;
                    List<TenantAccountBean> tenantAccountBeans = base.getTenantaccount();
                    // Account lines are numbered from 1 in list order. For example, three lines on
                    // bill "T1" get "T101", "T102" and "T103", and next_accountseq becomes 4,
                    // which is where save continues.
                    List<String> accountIdSeqs = genAccountIdSeq(1, tenantAccountBeans.size());
                    for (int i = 0; i < tenantAccountBeans.size(); i++) {
                        TenantAccountBean account = tenantAccountBeans.get(i);
                        account.setTaid(billno + accountIdSeqs.get(i));
                    }
                    base.setNext_accountseq(tenantAccountBeans.size() + 1);
                }
            }
            // billsgno defaults to the bill number when empty, including a number assigned just
            // above.
            if (StringUtils.isEmpty(bill.getBillsgno())) {
                bill.setBillsgno(bill.getBillno());
            }
            // 录入日期
            bill.setInputdate(new Date());
            // 最后修改
            bill.setLastmodby(bill.getInputer());
            bill.setLastmodby_name(bill.getInputer_name());

            // The add is logged under the inputer before the bean is handed to super.doAdd.
            getOperlog().log(bill.getInputer(), bill.getInputer_name(), "新增", "", bill);
        }
        return super.doAdd(bean, id, uniques);
    }

    /**
     * 传入int类型变量，转换成至少2位的字符串
     */
    private String seqNum2String(int accountSeq) {
        // Pads to at least two digits: 7 gives "07", 12 gives "12", 123 gives "123".
        if (accountSeq < 10) {
            return "0" + accountSeq;
        } else {
            return accountSeq + "";
        }
    }

    /**
     * 账户序号取值
     */
    private List<String> genAccountIdSeq(int beginSeq, int count) {
        // Produces count consecutive numbers starting at beginSeq, padded as in seqNum2String. For
        // example, (1, 3) gives "01", "02", "03", and a count of 0 gives an empty list.
        List<String> list = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            if (beginSeq < 10) {
                list.add("0" + beginSeq);
            } else {
                list.add(String.valueOf(beginSeq));
            }
            beginSeq++;
        }
        return list;
    }

    /*
     * 租户账户查询
     */
    public ServiceResponse getTenantaccount(ServiceSession session, JSONObject jsonparam) throws Exception {
        // Only ServiceException is logged and turned into a failure response. Other exceptions
        // propagate to the caller.
        try {
            if (session == null) {
                return ServiceResponse.buildFailure(session, "50001");
            } else if (StringUtils.isEmpty(jsonparam)) {
                return ServiceResponse.buildFailure(session, "50003");
            }
            // ent_id is always taken from the session, replacing any value the caller sent.
            jsonparam.put("ent_id", session.getEnt_id());
            StringBuffer total = new StringBuffer();
            List<?> list = null;
            // Without a fields entry, whole TenantAccountBean objects are returned; with one, a
            // map for each record is returned. Either search fills total, which is parsed as the
            // result count.
            if (StringUtils.isEmpty(jsonparam.get("fields"))) {
                list = doSearch(jsonparam, TenantAccountBean.class, total);
            } else {
                list = doSearchForMap(jsonparam, TenantAccountBean.class, total);
            }
            JSONObject respdata = new JSONObject();
            respdata.put("total_results", Long.parseLong(total.toString()));
            // The account list is keyed by getBeanTable(), the table name of this service's bean.
            respdata.put(getBeanTable(), list);
            return ServiceResponse.buildSuccess(respdata);
        } catch (ServiceException ex) {
            // 打印日志
            getLogger().error(ex.getMessage(), ex);
            // 应答数据包
            return ServiceResponse.buildFailure(session, ex.getErrorCode(), ex.getMessage(), ex.getErrorArgs());
        }
    }
}
