package com.calnotor.ocp.common.billservice;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.calnotor.ocp.common.component.GlobRuleSrv;
import com.calnotor.ocp.common.component.GlobRuleSrvimpl;
import com.calnotor.ocp.common.component.MasterSlaveComponent;
import com.calnotor.ocp.common.entity.AbstractEntityBean;
import com.calnotor.ocp.common.entity.FileImportObject;
import com.calnotor.ocp.common.entity.ServiceResponse;
import com.calnotor.ocp.common.entity.ServiceSession;
import com.calnotor.ocp.common.exception.ServiceException;
import com.calnotor.ocp.common.util.SpringBeanFactory;
import com.calnotor.ocp.common.util.StorageUtils;
import com.calnotor.omd.storage.BeanColumns;
import com.calnotor.omd.storage.FStorageOperations;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.StringUtils;

/**
 * Bill component over the head bean T and its detail lists. Life cycle: a new bill gets its number
 * and status N; billsubmit turns N/A into W; billaudit turns N, A, C or an asynchronously audited W
 * into Y; billcancel turns any bill but a cancelled one into C. Each step records who did it and
 * writes the operation log.
 */
public class BillCommonServiceImpl<T extends BillAbstractHeadBean> extends MasterSlaveComponent<T>
		implements BillCommonService {

	/**
	 * Both are looked up on first use and then kept for this instance.
	 */
	private BillOperLogService operlog;

	private GlobRuleSrv globrulesrv;

	/** Head keys a copy leaves out, so the copy is a new bill. */
	private static final List<String> COPY_CLEARED = Arrays.asList("billno", "billsgno", "billstatus", "ph_timestamp",
			"auditor", "auditor_name", "auditdate", "canceler", "canceler_name", "canceldate", "inputer",
			"inputer_name", "inputdate", "lastmodby", "lastmodby_name");

	/** The program's "operlog" bean, else a BillOperLogSrvImpl. */
	public BillOperLogService getOperlog() {
		if (operlog == null) {
			operlog = SpringBeanFactory.containsBean("operlog")
					? SpringBeanFactory.getBean("operlog", BillOperLogService.class) : new BillOperLogSrvImpl();
		}
		return operlog;
	}

	private GlobRuleSrv getGlobrulesrv() {
		if (globrulesrv == null) {
			// If the context holds more than one GlobRuleSrv bean, getBean by type throws.
			globrulesrv = SpringBeanFactory.getContext().getBeansOfType(GlobRuleSrv.class).isEmpty()
					? new GlobRuleSrvimpl() : SpringBeanFactory.getContext().getBean(GlobRuleSrv.class);
		}
		return globrulesrv;
	}

	/** Numbering rule of the bills of a module. */
	protected String getBillNoRuleID(String billmoduleid) {
		// Every module uses the rule "billno" unless a subclass overrides this.
		return "billno";
	}

	/**
	 * A bill number: prefix (the module id when null) + date part (today as yyMMdd when null) + a
	 * five-digit sequence of the rule that restarts for every prefix and date part.
	 */
	public String doApplyBillNo(long ent_id, String ruleid, String billmoduleid, String prefix, String datepart) {
		return doApplyBillNoBatch(ent_id, ruleid, billmoduleid, prefix, datepart, 1).get(0);
	}

	public List<String> doApplyBillNoBatch(long ent_id, String ruleid, String billmoduleid, String prefix,
			String datepart, int num) {
		// Only null falls back; an empty prefix stays empty. Module "PO", datepart "ab" and
		// sequence 12 give "POab00012". Sequence 123456 gives "POab123456", so the width is not
		// fixed.
		String pre = prefix != null ? prefix : (billmoduleid == null ? "" : billmoduleid);
		// yyMMdd is taken in the server's default time zone.
		String date = datepart != null ? datepart : new SimpleDateFormat("yyMMdd").format(new Date());
		List<String> list = new ArrayList<String>(num);
		// One getnext call per number. num 0 gives an empty list, and a negative num throws when
		// the list is created.
		for (int i = 0; i < num; i++) {
			list.add(pre + date + String.format("%05d", getGlobrulesrv().getnext(ent_id, ruleid, pre, date)));
		}
		return list;
	}

	/** A head without number gets one from its module's rule before it is added. */
	@Override
	public long doAdd(AbstractEntityBean bean, String id, String... uniques) throws Exception {
		if (bean instanceof BillAbstractHeadBean) {
			BillAbstractHeadBean bill = (BillAbstractHeadBean) bean;
			// A number given by the caller is kept as is; nothing here checks that it is unused.
			if (StringUtils.isEmpty(bill.getBillno())) {
				bill.setBillno(doApplyBillNo(bill.getEnt_id(), getBillNoRuleID(bill.getBillmoduleid()),
						bill.getBillmoduleid(), null, null));
			}
		}
		return super.doAdd(bean, id, uniques);
	}

	/** The stored bill of that number; 10003 when there is none. */
	public BillAbstractHeadBean checkBillStatus(BillAbstractHeadBean bill) {
		FStorageOperations storage = getStorageOperations();
		try {
			// The search is by number within the bill's enterprise only.
			BillAbstractHeadBean oribill = storage.selectOne(new Query(Criteria.where("billno").is(bill.getBillno())
					.and("ent_id").is(bill.getEnt_id())), bill.getClass());
			if (oribill == null) {
				throw new ServiceException("10003", "{0} {1} [{2}] does not exist",
						AbstractEntityBean.fetchAnnotationTableName(bill.getClass()), "billno", bill.getBillno());
			}
			return oribill;
		} finally {
			// The storage is released even when the bill is missing.
			storage.destroy();
		}
	}

	@Override
	@Transactional(rollbackFor = Exception.class)
	public ServiceResponse billaudit(ServiceSession session, JSONObject jsonparam) throws Exception {
		return billStep(session, jsonparam, "审核");
	}

	@Override
	@Transactional(rollbackFor = Exception.class)
	public ServiceResponse billcancel(ServiceSession session, JSONObject jsonparam) throws Exception {
		return billStep(session, jsonparam, "取消");
	}

	@Override
	@Transactional(rollbackFor = Exception.class)
	public ServiceResponse billsubmit(ServiceSession session, JSONObject jsonparam) throws Exception {
		return billStep(session, jsonparam, "提交");
	}

	/**
	 * Runs one life-cycle step on the bill named by "billno"; with "force" false a step that needs
	 * confirmation answers its data instead of the success message.
	 */
	private ServiceResponse billStep(ServiceSession session, JSONObject jsonparam, String step) throws Exception {
		try {
			if (session == null) {
				return ServiceResponse.buildFailure(session, "50001");
			} else if (StringUtils.isEmpty(jsonparam)) {
				return ServiceResponse.buildFailure(session, "50003");
			} else if (StringUtils.isEmpty(jsonparam.get("billno"))) {
				return ServiceResponse.buildFailure(session, "50000", "{0} {1} is empty", "", "billno");
			}
			// An absent force counts as false.
			boolean force = jsonparam.containsKey("force") && jsonparam.getBooleanValue("force");
			// The bean holds only what the request sent. initUpdateMember sets the last modifier
			// from the session before the step runs.
			T bean = StorageUtils.parseBeanObject(jsonparam, getBeanClass());
			bean.initUpdateMember(session);
			// The step text selects the operation, and any text but the two named ones submits.
			Object data = "审核".equals(step) ? doBillAudit(bean, session, force)
					: "取消".equals(step) ? doBillCancel(bean, session, force) : doBillSubmit(bean, session);
			JSONObject json = new JSONObject();
			// The do* methods here always return null, so the confirmation answer only comes from
			// an override that returns data.
			if (!force && data != null) {
				json.put("data", data);
				json.put("msg", "[" + jsonparam.get("billno") + "] 单据" + step + "不成功,需再次确认!");
			} else {
				json.put("msg", "[" + jsonparam.get("billno") + "] 单据" + step + "成功!");
			}
			return ServiceResponse.buildSuccess(json);
		} catch (ServiceException ex) {
			// Only ServiceException becomes a failure answer. Other exceptions leave the method
			// and roll back through rollbackFor.
			getLogger().error(ex.getMessage(), ex);
			// a step that failed after writing must not commit: its transaction is rolled back
			markRollbackOnly();
			return ServiceResponse.buildFailure(session, ex.getErrorCode(), ex.getMessage(), ex.getErrorArgs());
		}
	}

	/** Audits the bill (status Y, auditor and date set); null when done. */
	public Object doBillAudit(BillAbstractHeadBean bill, ServiceSession session, boolean force) throws Exception {
		BillAbstractHeadBean oribill = checkBillStatus(bill);
		String status = oribill.getBillstatus();
		// A W bill is auditable only when the request's billsgno is "asyncaudit". Otherwise W
		// counts as already audited.
		boolean async = "W".equalsIgnoreCase(status) && "asyncaudit".equalsIgnoreCase(bill.getBillsgno());
		if (!(async || "N".equalsIgnoreCase(status) || "A".equalsIgnoreCase(status) || "C".equalsIgnoreCase(status))) {
			throw new ServiceException("10000", "Y".equalsIgnoreCase(status) || "W".equalsIgnoreCase(status)
					? "[{0}]单据已审核,不能重复审核!" : "[{0}]单据不是待审核单据,不能审核!", oribill.getBillno());
		}
		// The module comes from the stored bill, since the request may lack it. The status is
		// cleared so the hook can choose it.
		bill.setBillmoduleid(oribill.getBillmoduleid());
		bill.setBillstatus(null);
		Set<String> keys = beforeBillAudit(bill);
		// A status the hook set, other than empty or N, is kept.
		if (StringUtils.isEmpty(bill.getBillstatus()) || "N".equalsIgnoreCase(bill.getBillstatus())) {
			bill.setBillstatus("Y");
		}
		// An auditor sent in the request is kept; otherwise the session's user is used.
		if (StringUtils.isEmpty(bill.getAuditor()) && session != null) {
			bill.setAuditor(session.getUser_code());
			bill.setAuditor_name(BillAbstractHeadBean.userName(session));
		}
		bill.setAuditdate(new Date());
		// The auditor replaces the last modifier that initUpdateMember set.
		bill.setLastmodby(bill.getAuditor());
		bill.setLastmodby_name(bill.getAuditor_name());
		updateStep(bill, keys, "auditor", "auditor_name", "auditdate");
		// With force, no operation log is written; submit always writes one.
		if (!force) {
			getOperlog().log(bill.getAuditor(), bill.getAuditor_name(), "审核", "", bill);
		}
		return null;
	}

	/** Extra columns the audit writes, set on the bill here; none by default. */
	protected Set<String> beforeBillAudit(BillAbstractHeadBean bill) throws Exception {
		return null;
	}

	/** Cancels the bill (status C, canceler and date set); null when done. */
	public Object doBillCancel(BillAbstractHeadBean bill, ServiceSession session, boolean force) throws Exception {
		BillAbstractHeadBean oribill = checkBillStatus(bill);
		if ("C".equalsIgnoreCase(oribill.getBillstatus())) {
			throw new ServiceException("10000", "[{0}]单据已取消,不能重复取消!", oribill.getBillno());
		}
		bill.setBillmoduleid(oribill.getBillmoduleid());
		// The status is set before the hook, so the hook sees C and may change it.
		bill.setBillstatus("C");
		Set<String> keys = beforeBillCancel(bill);
		// Unlike audit, the session's user always replaces a canceler sent in the request.
		if (session != null) {
			bill.setCanceler(session.getUser_code());
			bill.setCanceler_name(BillAbstractHeadBean.userName(session));
		}
		bill.setCanceldate(new Date());
		updateStep(bill, keys, "canceler", "canceler_name", "canceldate");
		if (!force) {
			getOperlog().log("取消", "", bill);
		}
		return null;
	}

	/** Extra columns the cancel writes, set on the bill here; none by default. */
	protected Set<String> beforeBillCancel(BillAbstractHeadBean bill) throws Exception {
		return null;
	}

	/** Submits a new or rejected bill for audit (status W). */
	private Object doBillSubmit(T bill, ServiceSession session) throws Exception {
		BillAbstractHeadBean oribill = checkBillStatus(bill);
		if (!"N".equalsIgnoreCase(oribill.getBillstatus()) && !"A".equalsIgnoreCase(oribill.getBillstatus())) {
			throw new ServiceException("10000", "[{0}]单据不是录入状态的单据,不能提交!", oribill.getBillno());
		}
		JSONObject cond = new JSONObject();
		cond.put("billno", bill.getBillno());
		cond.put("ent_id", bill.getEnt_id());
		// Submit reloads the whole stored bill, so the hook sees every column. Request content
		// other than the number is not written.
		T full = doSearchOne(cond, getBeanClass());
		full.initUpdateMember(session);
		full.setBillstatus("W");
		updateStep(full, beforeBillsubmit(session, full));
		getOperlog().log("提交", "", full);
		return null;
	}

	/** Extra columns the submit writes, set on the (fully loaded) bill here; none by default. */
	public Set<String> beforeBillsubmit(ServiceSession session, BillAbstractHeadBean bill) {
		return null;
	}

	/** Writes the status, last-modifier and step columns (plus the extra keys) of the bill by its number. */
	private void updateStep(BillAbstractHeadBean bill, Set<String> keys, String... stepKeys) throws Exception {
		// A hook's set is extended in place, so hooks must return a new modifiable set.
		Set<String> all = keys == null ? new HashSet<String>() : keys;
		all.addAll(Arrays.asList("billstatus", "ph_timestamp", "lastmodby", "lastmodby_name"));
		all.addAll(Arrays.asList(stepKeys));
		// Each step writes a fresh timestamp.
		bill.setPh_timestamp(new Date());
		// Rows are matched by billno as the update key.
		doUpdate(bill, all, "billno");
	}

	/** Partial cancel of an audited bill: the bill components that allow it implement it. */
	public void doPartCancel(T bill, ServiceSession session) throws Exception {
		throw unsupported("doPartCancel");
	}

	/** Adds a new bill (status N, new number) with the content and details of the one given by key or billno. */
	@Override
	@Transactional
	public ServiceResponse copy(ServiceSession session, JSONObject jsonparam) throws Exception {
		// A failure answer from get is passed back unchanged.
		ServiceResponse resp = get(session, jsonparam);
		if (!ServiceResponse.SUCCESS.equals(resp.getReturncode())) {
			return resp;
		}
		// The bill sits in data under the bean's table name.
		JSONObject bill = (JSONObject) JSON.toJSON(((JSONObject) resp.getData()).get(getBeanTable()));
		for (String key : COPY_CLEARED) {
			bill.remove(key);
		}
		// The key is removed too, so the save adds a row instead of changing the source.
		bill.remove(getIdKey());
		for (Field fld : detailFields(getBeanClass())) {
			JSONArray rows = bill.getJSONArray(fld.getName());
			for (int i = 0; rows != null && i < rows.size(); i++) {
				// Detail keys and timestamps are removed so every detail row is added as new.
				rows.getJSONObject(i).remove(BeanColumns.constant(detailClass(fld), "ID_KEY"));
				rows.getJSONObject(i).remove("ph_timestamp");
			}
		}
		JSONArray array = new JSONArray();
		array.add(bill);
		return ServiceResponse.buildSuccess(doSave(session, array));
	}

	/** Field name → description of the bean's columns, for field-change logs; the name by default. */
	protected JSONObject getBeanFiledJson() {
		JSONObject json = new JSONObject();
		for (Field fld : BeanColumns.columns(getBeanClass())) {
			// Overrides give descriptions; by default each name maps to itself.
			json.put(fld.getName(), fld.getName());
		}
		return json;
	}

	public ServiceResponse statusSearch(ServiceSession session, JSONObject jsonparam) throws Exception {
		// This throws rather than answering a failure, so callers receive the ServiceException.
		throw unsupported("statusSearch");
	}

	public ServiceResponse searchbatch(ServiceSession session, JSONObject jsonparam) throws Exception {
		throw unsupported("searchbatch");
	}

	public ServiceResponse batchadjdet(ServiceSession session, JSONObject jsonparam) throws Exception {
		throw unsupported("batchadjdet");
	}

	public Object importexcel(ServiceSession session, String param, List<FileImportObject> list) throws Exception {
		throw unsupported("importexcel");
	}

	public Object importGoodsExcel(ServiceSession session, String param, List<FileImportObject> list)
			throws Exception {
		throw unsupported("importGoodsExcel");
	}

	public void checkCommon_CombImport2(ServiceSession session, JSONArray array, String billno, String billmoduleid,
			JSONArray errarray, JSONArray successList) throws Exception {
		throw unsupported("checkCommon_CombImport2");
	}

	public void checkCommon_CombImport3(ServiceSession session, JSONArray array, String billno, String billmoduleid,
			JSONArray errarray, JSONArray successList) throws Exception {
		throw unsupported("checkCommon_CombImport3");
	}

	public void checkCommon_SupImport1(ServiceSession session, JSONArray array, String billno, String billmoduleid,
			JSONArray errarray, JSONArray successList, JSONObject impconfig) throws Exception {
		throw unsupported("checkCommon_SupImport1");
	}

	public void checkCommon_SupImport1A(ServiceSession session, JSONArray array, String billno, String billmoduleid,
			JSONArray errarray, JSONArray successList, JSONObject impconfig) throws Exception {
		throw unsupported("checkCommon_SupImport1A");
	}

	/** Operations only some bill components have answer 10000 on the others. */
	private ServiceException unsupported(String op) {
		return new ServiceException("10000", "{0} does not support {1}", getClass().getSimpleName(), op);
	}
}
