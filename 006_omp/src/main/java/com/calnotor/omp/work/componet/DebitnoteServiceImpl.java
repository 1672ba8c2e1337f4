/*
 * Builds a receipt bill for a tenant from its audited, unpaid charge bills, and marks those charge
 * bills as paid once the receipt is audited. genDebitnote checks the request and passes it to
 * dogenDebitnote. dogenDebitnote refuses while the tenant has an open receipt bill, reserves one
 * bill number, then writes one detail row per charge bill through drawbilldetail and one head row
 * through drawbillhead. Each helper opens its own storage handle and destroys it in finally. After
 * the inherited audit succeeds, doDebitnoteAudit sets isfk to Y on every charge bill named in the
 * note's detail rows.
 */
package com.calnotor.omp.work.componet;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.calnotor.ocp.common.billservice.BillAbstractHeadBean;
import com.calnotor.ocp.common.billservice.BillCommonServiceImpl;
import com.calnotor.ocp.common.entity.ServiceResponse;
import com.calnotor.ocp.common.entity.ServiceSession;
import com.calnotor.ocp.common.exception.ServiceException;
import com.calnotor.ocp.common.util.UniqueID;
import com.calnotor.omd.storage.FMybatisTemplate;
import com.calnotor.omp.work.entity.settle.DebitnoteDetailBean;
import com.calnotor.omp.work.entity.settle.DebitnoteHeadBean;
import com.calnotor.omp.work.entity.settle.TenasettleHeadBean;
import com.calnotor.omp.work.entity.tenant.TenantBaseBean;
import com.calnotor.omp.work.service.DebitnoteService;

import java.util.Date;
import java.util.List;

import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.data.mongodb.core.query.Update;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.StringUtils;

@Component("omp.work.debitnote")
public class DebitnoteServiceImpl extends BillCommonServiceImpl<DebitnoteHeadBean> implements DebitnoteService {

	/**
	 * rollbackFor = Exception.class makes checked exceptions roll the transaction back too, not
	 * only unchecked ones.
	 */
	@Transactional(propagation = Propagation.REQUIRED, rollbackFor = Exception.class)
	public ServiceResponse genDebitnote(ServiceSession session, JSONObject jsonparam) throws Exception {

		if (session == null) {
			return ServiceResponse.buildFailure(session, "50001");
		}

		// StringUtils.isEmpty is true only for null or an empty string, and a JSONObject never
		// equals an empty string, so in effect this rejects a null parameter.
		if (StringUtils.isEmpty(jsonparam)) {

			return ServiceResponse.buildFailure(session, "50003");
		}

		// A ctid that is present but not a string, such as a number, passes this test and is
		// turned into a string later.
		if (StringUtils.isEmpty(jsonparam.get("ctid"))) {

			return ServiceResponse.buildFailure(session, "50000", "{0} {1} is empty", "", "ctid");
		}
		// 检查账单号
		if (StringUtils.isEmpty(jsonparam.get("chargebillno"))) {

			// dogenDebitnote casts this value to JSONArray, so a single string here fails later as
			// a ClassCastException, which is rewrapped as code 10000.
			return ServiceResponse.buildFailure(session, "50000", "{0} {1} is empty", "", "chargebillno");
		}

		// Holds one status object per requested charge bill. It is null when the array was empty,
		// and that still gives a success response.
		JSONArray result = dogenDebitnote(session, jsonparam);

		return ServiceResponse.buildSuccess(result);
	}

	@Transactional(propagation = Propagation.REQUIRED)
	public JSONArray dogenDebitnote(ServiceSession session, JSONObject json) throws Exception {
		JSONArray json_rerult = new JSONArray();
		FMybatisTemplate storage = null;

		try {
			String ctid = json.get("ctid").toString();

			JSONArray ja_chargebillno = (JSONArray) json.get("chargebillno");
			// An empty list returns before any storage handle is opened or any bill number is
			// reserved.
			if (ja_chargebillno.size() <= 0) {
				return null;
			}

			storage = (FMybatisTemplate) getStorageOperations();

			// 判断是否存在未审核的收款单，不能生成新的收款单
			Criteria criteria = Criteria.where("ctid").is(ctid).and("billstatus").is("N");
			Query query = new Query(criteria);
			DebitnoteHeadBean debitbill = storage.selectOne(query, DebitnoteHeadBean.class);

			// A tenant may have only one unaudited receipt bill, so generating again fails until
			// that bill is deleted.
			if (debitbill != null) {
				throw new ServiceException("10000", "商户" + ctid + "存在未审核的收款单" + debitbill.getBillno() + "，请删除后再生成",
						new Object[] {});
			}

			// The number is reserved once and shared by every detail row and the head, which is
			// how they are linked; the same module id 6006202 is written into the head's
			// billmoduleid.
			String billno = doApplyBillNo(session.getEnt_id(), "billno", "6006202", null, null);
			 
			// A missing, unaudited or already paid bill comes back as a recode 1 row, not an
			// exception, so the other bills still get detail rows; e.g. for [A, B] where B is
			// unaudited, only A gets a row and the result holds A with recode 0 and B with recode
			// 1.
			for (int i = 0; i < ja_chargebillno.size(); i++) {
				JSONObject json_row = new JSONObject();
				json_row = drawbilldetail(billno, ja_chargebillno.get(i).toString(), ctid, session);
				json_rerult.add(json_row);
			}

			// The head is built after the details and queries the eligible charge bills again, so
			// its totals do not depend on the detail results.
			JSONObject json_head = drawbillhead(billno, ctid, ja_chargebillno, session);

			// recode 1 here means that no requested bill was eligible. Throwing turns this into a
			// failure instead of returning the per-bill rows.
			if (!json_head.getString("recode").equals("0")) {
				throw new ServiceException("10000", json_head.getString("msg"), new Object[] {});
			}

		} catch (Exception e) {

			// Every failure, including the ServiceExceptions thrown above, is rewrapped with code
			// 10000, and only the original message is kept.
			throw new ServiceException("10000", e.getMessage(), new Object[] {});
		} finally {
			if (storage != null) {
				storage.destroy();
			}
		}

		return json_rerult;
	}

	/**
	 * 生成收款单明细
	 * 
	 * @param billno
	 * @param chargebillno
	 * @param ctid
	 * @param session
	 * @return
	 * @throws Exception
	 */
	public JSONObject drawbilldetail(String billno, String chargebillno, String ctid, ServiceSession session)
			throws Exception {
		JSONObject json_result = new JSONObject();

		// The charge bill number is set first, so every return path, success or rejection, shows
		// which bill the row is about.
		json_result.put("chargebillno", chargebillno);
		FMybatisTemplate storage = null;
		try {
			storage = (FMybatisTemplate) getStorageOperations();

			// 判断账单是否存在,以及是否经过审核
			Criteria criteria = Criteria.where("ctid").is(ctid).and("billno").is(chargebillno);
			Query query = new Query(criteria);
			// Looked up by tenant and bill number only. The checks below run in order: a missing
			// bill is reported before its status, and an unaudited bill before its paid flag.
			TenasettleHeadBean chargebill = storage.selectOne(query, TenasettleHeadBean.class);
			if (chargebill == null) {
				json_result.put("recode", "1");
				json_result.put("msg", "单据[" + chargebillno + "]未找到，不能收款!");
				return json_result;
			} else if (!chargebill.getBillstatus().equals("Y")) {
				json_result.put("recode", "1");
				json_result.put("msg", "单据[" + chargebillno + "]未审核，不能收款!");
				return json_result;
			} else if (!chargebill.getIsfk().equals("N")) {
				json_result.put("recode", "1");
				json_result.put("msg", "单据[" + chargebillno + "]已收款，不能再次收款!");
				return json_result;
			}

			// One fresh id becomes the row's key, ph_key.
			List<Long> ids = UniqueID.getUniqueIDArray(1);

			JSONObject json = new JSONObject();
			json.put("ph_key", ids.get(0));
			json.put("ent_id", Long.valueOf(session.getEnt_id()));
			json.put("ph_timestamp", new Date());

			json.put("billno", billno);
			json.put("ctid", ctid);
			json.put("chargebillno", chargebillno);
			json.put("sdate", chargebill.getSdate());
			json.put("edate", chargebill.getEdate());
			// The receipt amount skje copies the charge bill's amount jsje, and the period copies
			// its sdate and edate.
			json.put("skje", chargebill.getJsje());

			storage.insert(json, "debitnotedetail");

			json_result.put("recode", "0");
			json_result.put("msg", "生成收款单" + billno);

			return json_result;
		} finally {
			if (storage != null) {
				storage.destroy();
			}
		}
	}

	/**
	 * 生成收款单据头
	 * 
	 * @param billno
	 * @param ctid
	 * @param chargebillno
	 * @param session
	 * @return
	 * @throws Exception
	 */
	public JSONObject drawbillhead(String billno, String ctid, JSONArray chargebillno, ServiceSession session)
			throws Exception {
		JSONObject json_result = new JSONObject();
		FMybatisTemplate storage = null;
		try {
			storage = (FMybatisTemplate) getStorageOperations();

			List<Long> ids = UniqueID.getUniqueIDArray(1);

			JSONObject json = new JSONObject();
			json.put("billno", billno);
			json.put("ph_key", ids.get(0));
			json.put("ent_id", Long.valueOf(session.getEnt_id()));
			json.put("ph_timestamp", new Date());
			// billsgno repeats the bill number. Status N marks the new note as unaudited, which is
			// the state dogenDebitnote's duplicate check looks for.
			json.put("billsgno", billno);
			json.put("billmoduleid", "6006202");
			json.put("billstatus", "N");
			json.put("inputer", Long.valueOf(session.getUser_id()));
			json.put("inputer_name", session.getUser_name());
			json.put("inputdate", new Date());
			json.put("lastmodby", Long.valueOf(session.getUser_id()));
			json.put("lastmodby_name", session.getUser_name());

			json.put("ctid", ctid);

			// The tenant name is optional; if no tenant record matches, the head is written
			// without ctid_name.
			TenantBaseBean tenantBase = new TenantBaseBean();
			Criteria criteria = Criteria.where("ent_id").is(session.getEnt_id()).and("tid").is(ctid);
			Query query = new Query(criteria);
			tenantBase = storage.selectOne(query, TenantBaseBean.class);

			if (tenantBase != null) {
				json.put("ctid_name", "[" + ctid + "]" + tenantBase.getTid_name());
			}

			// Unlike the detail lookup, this also filters on ent_id, billstatus Y and isfk N, so
			// the head counts only audited, unpaid bills of this enterprise.
			criteria = Criteria.where("ent_id").is(session.getEnt_id()).and("ctid").is(ctid).and("billno").in(chargebillno)
					.and("billstatus").is("Y").and("isfk").is("N");
			query = new Query(criteria);

			List<TenasettleHeadBean> tensettlelist = storage.select(query, TenasettleHeadBean.class);
			Date sdate = null;
			Date edate = null;
			Double skje = 0.00;

			if (tensettlelist.size() <= 0) {
				json_result.put("recode", "1");
				json_result.put("msg", "不存在待收款的单据!");
				return json_result;
			}
			// The period runs from the earliest sdate to the latest edate, and the amount is the
			// sum of jsje; e.g. periods 3–10 and 1–5 with amounts 100 and 50 give sdate 1, edate
			// 10 and skje 150.
			for (int i = 0; i < tensettlelist.size(); i++) {
				if (i == 0) {
					sdate = tensettlelist.get(i).getSdate();
					edate = tensettlelist.get(i).getEdate();
				} else {
					if (sdate.getTime() > tensettlelist.get(i).getSdate().getTime())
						sdate = tensettlelist.get(i).getSdate();

					if (edate.getTime() < tensettlelist.get(i).getEdate().getTime())
						edate = tensettlelist.get(i).getEdate();
				}

				skje += tensettlelist.get(i).getJsje();
			}

			json.put("sdate", sdate);
			json.put("edate", edate);
			json.put("skje", skje);

			storage.insert(json, "debitnotehead");
			json_result.put("recode", "0");

			return json_result;
		} finally {
			if (storage != null) {
				storage.destroy();
			}
		}
	}

	/*
	 * 对收款单的审核方法重写，审核后更新掉账单单的收款标志为：Y
	 * 
	 * (non-Javadoc)
	 * 
	 * @see com.calnotor.ocp.common.billservice.BillCommonServiceImpl#doBillAudit(
	 * com.calnotor.ocp.common.billservice.BillAbstractHeadBean,
	 * com.calnotor.ocp.common.entity.ServiceSession, boolean)
	 */
	@Override
	@Transactional(propagation = Propagation.REQUIRED)
	public Object doBillAudit(BillAbstractHeadBean bill, ServiceSession session, boolean force) throws Exception {

		// A non-null result from the inherited audit stops here, so charge bills are marked paid
		// only after a successful audit.
		Object auditdata = super.doBillAudit(bill, session, force);
		// 表示异常
		if (auditdata != null) {
			return auditdata;
		}

		doDebitnoteAudit(bill, session);

		// Reaching this line means the inherited result was null, so a successful audit returns
		// null.
		return auditdata;
	}

	/**
	 * Matches charge bills by enterprise and bill number only. The tenant filter used when the
	 * note was generated is not applied here.
	 */
	public void doDebitnoteAudit(BillAbstractHeadBean bill, ServiceSession session) throws Exception {
		FMybatisTemplate storage = null;
		try {
			storage = (FMybatisTemplate) getStorageOperations();

			Criteria criteria = Criteria.where("ent_id").is(session.getEnt_id()).and("billno").is(bill.getBillno());
			Query query = new Query(criteria);

			List<DebitnoteDetailBean> debitdet = storage.select(query, DebitnoteDetailBean.class);

			// If the note has no detail rows, nothing is updated.
			if (debitdet.size() > 0) {
				for (int i = 0; i < debitdet.size(); i++) {
					criteria = Criteria.where("ent_id").is(session.getEnt_id()).and("billno")
							.is(debitdet.get(i).getChargebillno());
					Query updateQuery = new Query(criteria);

					Update update = new Update();
					update.set("isfk", "Y");
					// Each charge bill gets its own update. A bill number with no matching charge
					// bill leaves nothing changed.
					storage.update(updateQuery, update, TenasettleHeadBean.class);
				}

			}
		} finally {
			if (storage != null) {
				storage.destroy();
			}
		}
	}
}
