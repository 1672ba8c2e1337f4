package com.calnotor.omp.work.componet;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.calnotor.ocp.common.billservice.BillAbstractHeadBean;
import com.calnotor.ocp.common.billservice.BillCommonServiceImpl;
import com.calnotor.ocp.common.billservice.BillOperLogService;
import com.calnotor.ocp.common.entity.AbstractEntityBean;
import com.calnotor.ocp.common.entity.ServiceResponse;
import com.calnotor.ocp.common.entity.ServiceSession;
import com.calnotor.ocp.common.exception.ServiceException;
import com.calnotor.ocp.common.util.SpringBeanFactory;
import com.calnotor.ocp.common.util.StorageUtils;
import com.calnotor.ocp.common.util.UniqueID;
import com.calnotor.ocp.common.util.Utils;
import com.calnotor.omd.storage.FMybatisTemplate;
import com.calnotor.omd.storage.FStorageOperations;
import com.calnotor.omp.work.componet.popmodel.PopEventConvertModel;
import com.calnotor.omp.work.entity.common.ImpErrLogBean;
import com.calnotor.omp.work.entity.event.ErppricepopdataBean;
import com.calnotor.omp.work.entity.event.ModifyEventDetailBean;
import com.calnotor.omp.work.entity.event.PopEventDetailBean;
import com.calnotor.omp.work.entity.event.PopEventHeadBean;
import com.calnotor.omp.work.entity.event.PopEventRuleBean;
import com.calnotor.omp.work.entity.event.PriceTagBean;
import com.calnotor.omp.work.entity.popmodel.EvtMainBean;
import com.calnotor.omp.work.entity.popmodel.EvtScopeItemBean;
import com.calnotor.omp.work.entity.rule.PopRuleHeadBean;
import com.calnotor.omp.work.service.PopEventService;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.data.mongodb.core.query.Update;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.StringUtils;

@Component(value = "omp.work.event")
public class PopEventServiceImpl extends BillCommonServiceImpl<PopEventHeadBean> implements PopEventService,
		Runnable {

	@Autowired
	private BillOperLogService operlog;
	
	@Transactional(propagation = Propagation.REQUIRED)
	public void doDelay(PopEventHeadBean bill, ServiceSession session, String edate, String adjmemo) throws Exception {

		// Only approved bills (status "Y", any case) can have their end date extended.
		BillAbstractHeadBean oribill = this.checkBillStatus(bill);
		if (!"Y".equalsIgnoreCase(oribill.getBillstatus()))
			throw new ServiceException("10000", "[{0}]单据不是已审核单据,不能延期!", new Object[] { oribill.getBillno() });
		// 查询数据源
		FStorageOperations storage = null;
		try {
			storage = this.getStorageOperations();

			// A single database timestamp is read once and written as tmdd on every related
			// record, so all of them share the same modification time.
			Map<String, Object> utcmap = ((FMybatisTemplate) storage).getSqlSessionTemplate()
					.selectOne("mybatis.sql.select_UNIX_TIMESTAMP");

			// Throws if the query returns no row or no utctime, and nothing is updated in that
			// case.
			long utctime = Long.parseLong(utcmap.get("utctime").toString());
			// 修改单据有效期
			{
				Criteria criteria = Criteria.where("ent_id").is(bill.getEnt_id()).and("billno").is(bill.getBillno());
				Query query = new Query(criteria);
				final Update upt = new Update();
				upt.set("edate", bill.getEdate());
				upt.set("ph_timestamp", bill.getPh_timestamp());
				upt.set("lastmodby", bill.getLastmodby());
				upt.set("lastmodby_name", bill.getLastmodby_name());
				storage.update(query, upt, PopEventHeadBean.class);
			}
			// 修改POP明细有效期
			{
				final SimpleDateFormat datefmt = new SimpleDateFormat("yyyy-MM-dd");
				Map<String, Object> map = new HashMap<String, Object>();
				map.put("ent_id", session.getEnt_id());
				map.put("billno", bill.getBillno());
				// The detail SQL receives the new end date as a yyyy-MM-dd string, while the head
				// update stores the date object.
				map.put("edate", datefmt.format(bill.getEdate()));
				((FMybatisTemplate) this.getStorageOperations(FMybatisTemplate.class)).getSqlSessionTemplate()
						.update("bill.work.upt_newenddate_popeventdetail", map);
			}
			// 修改兑换SKU和集营项目有效期
			{
				// These collections are keyed by billid, not billno, but both are given the bill
				// number.
				Criteria criteria = Criteria.where("ent_id").is(bill.getEnt_id()).and("billid").is(bill.getBillno());
				Query query = new Query(criteria);
				final Update upt = new Update();
				upt.set("tmdd", utctime);
				final SimpleDateFormat datefmt = new SimpleDateFormat("yyyy-MM-dd");
				upt.set("end_date", datefmt.format(bill.getEdate()));
				// 修改兑换SKU信息
				storage.update(query, upt, EvtScopeItemBean.class);
				// 修改集营项目信息
				storage.update(query, upt, EvtMainBean.class);
			}

			// 修改价签和POP价格 有效期
			{
				Criteria criteria = Criteria.where("ent_id").is(bill.getEnt_id()).and("billid").is(bill.getBillno());
				Query query = new Query(criteria);
				final Update upt = new Update();
				upt.set("tmdd", utctime);
				final SimpleDateFormat datefmt = new SimpleDateFormat("yyyy-MM-dd");
				upt.set("end_date", datefmt.format(bill.getEdate()));
				// 修改价签信息
				storage.update(query, upt, PriceTagBean.class);
				// ERP POP价格档案
				storage.update(query, upt, ErppricepopdataBean.class);
			}

			{
				// For modules 6002201, 6002206 and 6002208 with a zkqtype set, the coupons issued
				// under this bill are extended. Only batches that still have a positive balance
				// get the new expiry date.
				if ("6002201".equals(oribill.getBillmoduleid()) || "6002206".equals(oribill.getBillmoduleid())
						|| "6002208".equals(oribill.getBillmoduleid())) {
					PopEventHeadBean head = (PopEventHeadBean) oribill;
					if (!StringUtils.isEmpty(head.getZkqtype())) {

						Criteria criteria = Criteria.where("ent_id").is(head.getEnt_id()).and("billno")
								.is(head.getBillno()).and("type_id").is(head.getZkqtype());
						Query query = new Query(criteria);
						Update upt = new Update();
						upt.set("exp_date", bill.getEdate());
						upt.set("act_before", bill.getEdate());
						storage.update(query, upt, "accnt_coupon");
						criteria = Criteria.where("ent_id").is(head.getEnt_id()).and("src_workno").is(head.getBillno())
								.and("type_id").is(head.getZkqtype()).and("balance").gt(0);
						query = new Query(criteria);
						upt = new Update();
						upt.set("exp_date", bill.getEdate());
						storage.update(query, upt, "accnt_batch");

					}
				}
			}

			{
				// For module 6002201, each linked rule of module 6001203 may have its own coupon
				// type. That rule's coupons and open batches are extended to the same date.
				if ("6002201".equals(oribill.getBillmoduleid())) {
					{
						Criteria criteria = Criteria.where("ent_id").is(bill.getEnt_id()).and("billno")
								.is(bill.getBillno()).and("poprulemoduleid").is("6001203");
						Query query = new Query(criteria);
						List<PopEventRuleBean> list = storage.select(query, PopEventRuleBean.class);
						if (list != null) {
							for (PopEventRuleBean rule : list) {

								criteria = Criteria.where("ent_id").is(bill.getEnt_id()).and("billno")
										.is(rule.getPoprulebillno());
								query = new Query(criteria);
								PopRuleHeadBean head = storage.selectOne(query, PopRuleHeadBean.class);
								// selectOne's result is used without a null check, so a linked
								// rule bill that is missing stops the whole extension.
								if (!StringUtils.isEmpty(head.getZkqtype())) {
									criteria = Criteria.where("ent_id").is(head.getEnt_id()).and("billno")
											.is(head.getBillno()).and("type_id").is(head.getZkqtype());
									query = new Query(criteria);
									Update upt = new Update();
									upt.set("exp_date", bill.getEdate());
									upt.set("act_before", bill.getEdate());
									storage.update(query, upt, "accnt_coupon");
									criteria = Criteria.where("ent_id").is(head.getEnt_id()).and("src_workno")
											.is(head.getBillno()).and("type_id").is(head.getZkqtype()).and("balance")
											.gt(0);
									query = new Query(criteria);
									upt = new Update();
									upt.set("exp_date", bill.getEdate());
									storage.update(query, upt, "accnt_batch");
								}
							}
						}
					}
				}
			}

			// The log records the old end date as passed in by the caller next to the new one, and
			// also records the reason.
			this.operlog.log(session.getEnt_id(), oribill.getLastmodby(), oribill.getLastmodby_name(),
					oribill.getBillmoduleid(), oribill.getBillno(), "活动有效期调整",
					"单据原有效期:" + edate + "，调整后有效期:"
							+ new SimpleDateFormat("yyyy-MM-dd").format(bill.getEdate()) + "，调整原因:" + adjmemo + "");
		} finally {
			// The storage handle is released even when an update throws.
			if (storage != null) {
				storage.destroy();
			}
		}
	}

	@Transactional(propagation = Propagation.REQUIRED)
	@Override
	public ServiceResponse receive(ServiceSession session, JSONObject jsonparam) throws Exception {

		if (session == null)
			return ServiceResponse.buildFailure(session, "50001");
		if (StringUtils.isEmpty(jsonparam))
			return ServiceResponse.buildFailure(session, "50003");

		if (jsonparam.get("popeventhead") == null)
			return ServiceResponse.buildFailure(session, "50000", "{0} {1} is empty",
					new Object[] { "", "popeventhead" });

		// popeventhead may hold one object or an array of them, and the result has one entry per
		// bill.
		return ServiceResponse.buildSuccess(this.doReceive(session, jsonparam.get("popeventhead")));
	}

	@Transactional(propagation = Propagation.REQUIRED)
	public JSONArray doReceive(ServiceSession session, Object obj) throws Exception {

		JSONArray array = null;
		// Any other input type leaves array null, and the loop below then throws a
		// NullPointerException.
		if (obj instanceof JSONArray)
			array = (JSONArray) obj;
		else if (obj instanceof JSONObject) {
			array = new JSONArray();
			array.add(obj);
		}

		JSONArray returnarray = new JSONArray();
		for (int i = 0; i < array.size(); i++) {
			JSONObject json = array.getJSONObject(i);
			PopEventHeadBean bill = (PopEventHeadBean) StorageUtils.parseBeanObject(json, PopEventHeadBean.class);
			bill.initUpdateMember(session);

			JSONObject retjson = new JSONObject();
			retjson.put("billno", bill.getBillno());
			try {
				PopEventConvertModel model = PopEventConvertModel.createConvertModel(bill.getBillmoduleid());

				// Flag "D" only cancels the bill. Otherwise sync-mode models cancel and other
				// models delete before the bill is converted again, so a bill received twice does
				// not duplicate its data.
				if (json.containsKey("flag") && "D".equalsIgnoreCase(json.getString("flag"))) {
					// 先作废单据
					model.doCancelModel(bill.getEnt_id(), bill.getBillno());

				} else {
					if (model.isSyncmode()) {
						// 先作废单据
						model.doCancelModel(bill.getEnt_id(), bill.getBillno());
					} else // 删除数据
						model.doDeleteModel(bill.getEnt_id(), bill.getBillno());

					// 再转换单据
					model.doConvertModel(bill, true);
				}
				// A failure is caught per bill, so the other bills in the batch are still
				// processed, and the result carries error 10000 with the message.
				retjson.put("success", "0");
			} catch (Exception ex) {

				retjson.put("error", "10000");
				retjson.put("msg", "转换模型数据异常:" + Utils.getLastExceptionMessage(ex));
			}

			returnarray.add(retjson);
		}

		return returnarray;
	}

	// 导入活动明细
	@Transactional(propagation = Propagation.REQUIRED)
	public void importInsertDetail(JSONArray array, String popsetmode) throws Exception {
		if (array == null || array.size() <= 0)
			return;

		FStorageOperations storage = null;
		try {
			storage = this.getStorageOperations();

			// The bill is identified by the first element only; all rows are assumed to belong to
			// the same ent_id and billno.
			Criteria criteria = Criteria.where("ent_id").is(array.getJSONObject(0).get("ent_id")).and("billno")
					.is(array.getJSONObject(0).get("billno")).and("popsetmodel").is(popsetmode);
			Query query = new Query(criteria);
			// Rows are replaced, not merged: existing details of this setting mode are deleted
			// before the new rows are inserted.
			storage.delete(query, PopEventDetailBean.class);

			storage.insert(array, AbstractEntityBean.fetchAnnotationTableName(PopEventDetailBean.class));
		} finally {
			if (storage != null) {
				storage.destroy();
			}
		}
	}

	// 导入活动明细
	@Transactional(propagation = Propagation.REQUIRED)
	public void importInsertDetail(JSONArray array) throws Exception {
		if (array == null || array.size() <= 0)
			return;

		FStorageOperations storage = null;
		try {
			storage = this.getStorageOperations();

			Criteria criteria = Criteria.where("ent_id").is(array.getJSONObject(0).get("ent_id")).and("billno")
					.is(array.getJSONObject(0).get("billno"));
			Query query = new Query(criteria);
			// This variant removes every detail row of the bill, whatever its setting mode.
			storage.delete(query, PopEventDetailBean.class);

			storage.insert(array, AbstractEntityBean.fetchAnnotationTableName(PopEventDetailBean.class));
		} finally {
			if (storage != null) {
				storage.destroy();
			}
		}
	}

	/*
	 * 导入活动明细Verifyeffect校验方法
	 */
	@Transactional(propagation = Propagation.REQUIRED)
	public JSONObject Verifyeffect(String billmoudleid, String billno, String popsetmode, Long ent_id, String userid,
			String searchParam, JSONArray array, JSONArray errarray) {
		int success_count = 0;
		int failed_count = 0;
		List<Map<String, Object>> implist = new ArrayList<Map<String, Object>>();
		List<Map<String, Object>> errlist = new ArrayList<Map<String, Object>>();

		Map<String, Object> det = new HashMap<String, Object>();
		int errcnts = 0;

		Criteria criteria_log = Criteria.where("billno").is(billno).and("popsetmode").is(popsetmode);
		Query query_log = new Query(criteria_log);
		// Old error log rows for this bill and setting mode are removed before the new results are
		// written, so the log holds only the latest import.
		this.getStorageOperations().delete(query_log, ImpErrLogBean.class);// 清空错误数据
		// Rows that failed earlier are appended to the rows to check, so they are reported
		// together. array is dereferenced here, so it must not be null even though it is tested
		// afterwards.
		array.addAll(errarray);
		if (array == null || array.size() <= 0)
			;
		else {
			for (int i = 0; i < array.size(); i++) {

				JSONObject item = array.getJSONObject(i);
				// A row with a non-zero retcode was already rejected when it was read, so it goes
				// straight to the error list without the module check.
				if (item.getString("retcode") != null && !item.getString("retcode").equals("0")) {
					// 整行都读取校验错误，不再检查
					Map<String, Object> det_err = new HashMap<String, Object>();
					det_err.put("ent_id", ent_id);
					det_err.put("billno", billno);
					det_err.put("popsetmodel", popsetmode);
					// billmoudleid must be at least 7 characters long; the suffix such as "_1" is
					// dropped, so "6002203_1" is stored as "6002203".
					det_err.put("billmoduleid", billmoudleid.substring(0, 7));
					det_err.put("inputer", userid);
					det_err.put("inputer_name", userid);
					det_err.put("rowno", item.getInteger("rowno"));
					det_err.put("retcode", item.getString("retcode"));
					det_err.put("retmsg", "第" + item.getInteger("rowno") + "行" + item.get("retmsg"));
					det_err.put("gbid", item.get("item_code") == null ? "" : item.getString("item_code"));
					det_err.put("barcode", item.get("barcode") == null ? "" : item.getString("barcode"));
					det_err.put("mfid", item.get("mfid") == null ? "" : item.getString("mfid"));
					det_err.put("mfid_name", item.get("mfid") == null ? "" : item.getString("mfid"));
					det_err.put("supid", item.get("vendor_id") == null ? "" : item.getString("vendor_id"));
					det_err.put("supid_name", item.get("vendor_name") == null ? "" : item.getString("vendor_name"));
					det_err.put("ppcode", item.get("brand_code") == null ? "" : item.getString("brand_code"));
					det_err.put("ppcode_name", item.get("brand_name") == null ? "" : item.getString("brand_name"));
					det_err.put("catcode", item.get("cat_code") == null ? "" : item.getString("cat_code"));
					det_err.put("catcode_name", item.get("cat_name") == null ? "" : item.getString("cat_name"));

					// The condition asks for gbid to be both empty and non-empty, so this put
					// never runs.
					if ((det.get("gbid") == null || det.get("gbid").equals("")) && det.get("gbid") != null
							&& !det.get("gbid").equals("")) {
						det.put("gbid", item.get("gbid"));
					}
					errlist.add(det_err);
					failed_count++;
					// Errors are written in batches of 2000: errcnts reaches 2000 on the 2000th
					// row, the list is flushed and cleared, and counting starts again from zero.
					if ((++errcnts) > 1999) {
						errcnts = 0;
						// Calls through the Spring bean rather than this, so the call goes through
						// the container proxy and any transactional setting on inserrlog applies;
						// a direct self-call would skip it.
						PopEventServiceImpl popevent = SpringBeanFactory.getBean("omp.work.event",
								PopEventServiceImpl.class);
						popevent.inserrlog(errlist);// 插入错误表
						errlist.clear();
					}
				} else {
					JSONObject para = JSONObject.parseObject(searchParam);
					// 按单据类型选择校验方法
					if (billmoudleid.equals("6002203_1") || billmoudleid.equals("6002201_1")
							|| billmoudleid.equals("6002206_1") || billmoudleid.equals("6002207_1")
							|| billmoudleid.equals("6002214_1")) {
						det = Verifyeffect6002203_1(item, para, billmoudleid, billno, ent_id);

					} else if (billmoudleid.equals("6002203_2") || billmoudleid.equals("6002201_2")
							|| billmoudleid.equals("6002206_2") || billmoudleid.equals("6002207_2")
							|| billmoudleid.equals("6002214_2")) {
						det = Verifyeffect6002203_2(item, para, billmoudleid, billno, ent_id);

					} else if (billmoudleid.equals("6002203_3") || billmoudleid.equals("6002201_3")
							|| billmoudleid.equals("6002206_3") || billmoudleid.equals("6002207_3")
							|| billmoudleid.equals("6002214_3")) {
						det = Verifyeffect6002203_3(item, para, billmoudleid, billno, ent_id);

					} else if (billmoudleid.equals("6002210")) {
						det = Verifyeffect6002210(item, para, billmoudleid, billno, ent_id);

					} else if (billmoudleid.equals("6002212")) {
						det = Verifyeffect6002212(item, para, billmoudleid, billno, ent_id);

					}
					// det keeps the value from the previous row when billmoudleid matches none of
					// the branches, and it starts as an empty map, so a missing retcode counts as
					// success.
					if (det.get("retcode") == null || det.get("retcode").toString().equals("0")) {

						// 表示执行成功，put数据到list，统一insert
						det.put("ph_key", UniqueID.getUniqueID());
						implist.add(det);
						success_count++;

					} else {

						StringBuffer msg = new StringBuffer();
						msg.append("第" + item.getInteger("rowno") + "行");

						// The message layout depends on the module suffix: "_1", 6002210 and
						// 6002212 name store and item, "_2" names store, category and brand, and
						// "_3" names store and supplier.
						if (billmoudleid.indexOf("_1") > 0 || billmoudleid.equals("6002210")
								|| billmoudleid.equals("6002212")) {
							msg.append("门店[" + item.get("mfid") + "]");

							if (det.get("barcode") != null && !det.get("barcode").toString().equals("")) {
								msg.append("商品编码[" + item.get("item_code") + "]");
								msg.append("商品条码[" + item.get("barcode") + "]");
							} else {
								msg.append("商品[" + item.get("gbid") + "]");
							}

						} else if (billmoudleid.indexOf("_2") > 0) {

							if (item.get("mfid") != null && !item.get("mfid").equals("")) {
								msg.append("门店[" + item.get("mfid") + "]");
							}

							if (item.get("catcode") != null && !item.get("catcode").equals("")) {
								msg.append("商品类别[" + item.get("catcode") + "]");
							}

							if (item.get("ppcode") != null && !item.get("ppcode").equals("")) {
								msg.append("商品品牌[" + item.get("ppcode") + "]");
							}

						} else if (billmoudleid.indexOf("_3") > 0) {

							if (item.get("mfid") != null && !item.get("mfid").equals("")) {
								msg.append("门店[" + item.get("mfid") + "]");
							}

							if (item.get("supid") != null && !item.get("supid").equals("")) {
								msg.append("供应商编码[" + item.get("supid") + "]");
							}

						}

						msg.append(det.get("retmsg"));

						det.put("retcode", det.get("retcode"));
						det.put("retmsg", msg.toString());
						det.put("billmoduleid", billmoudleid.substring(0, 7));
						det.put("inputer", userid);
						det.put("inputer_name", userid);
						det.put("gbid", det.get("gbid") == null ? "" : det.get("gbid"));
						// The error row takes its barcode from gbbarcode, which the check result
						// fills in, and not from the barcode key.
						det.put("barcode", det.get("gbbarcode") == null ? "" : det.get("gbbarcode"));
						det.put("mfid", det.get("mfid") == null ? "" : det.get("mfid"));
						det.put("mfid_name", det.get("mfid") == null ? "" : det.get("mfid"));
						det.put("supid", det.get("supid") == null ? "" : det.get("supid"));
						det.put("supid_name", det.get("supid_name") == null ? "" : det.get("supid_name"));
						det.put("ppcode", det.get("ppcode") == null ? "" : det.get("ppcode"));
						det.put("ppcode_name", det.get("ppcode_name") == null ? "" : det.get("ppcode_name"));
						det.put("catcode", det.get("catcode") == null ? "" : det.get("catcode"));
						det.put("catcode_name", det.get("catcode_name") == null ? "" : det.get("catcode_name"));
						errlist.add(det);
						failed_count++;

						if ((++errcnts) > 1999) {
							errcnts = 0;
							PopEventServiceImpl popevent = SpringBeanFactory.getBean("omp.work.event",
									PopEventServiceImpl.class);
							popevent.inserrlog(errlist);
							errlist.clear();
						}
					}

				}

			}

		}

		// Flushes the remaining errors; errcnts counts only since the last flush, so it is zero
		// right after a batch of exactly 2000 and errlist is then empty too.
		if (errcnts > 0) {
			PopEventServiceImpl popevent = SpringBeanFactory.getBean("omp.work.event", PopEventServiceImpl.class);
			popevent.inserrlog(errlist);
		}

		List<Map<String, Object>> intemp = new ArrayList<Map<String, Object>>();

		// Existing detail rows for this bill and setting mode are deleted only when at least one
		// row passed, so an import with no valid rows leaves the old details in place.
		if (success_count > 0) {
			// Module 6002210 keeps its details in ModifyEventDetailBean; every other module uses
			// PopEventDetailBean.
			if (billmoudleid.equals("6002210")) {
				Criteria criteria_det = Criteria.where("ent_id").is(ent_id).and("billno").is(billno).and("popsetmodel")
						.is(popsetmode);
				Query query_det = new Query(criteria_det);
				this.getStorageOperations().delete(query_det, ModifyEventDetailBean.class);

			} else {

				Criteria criteria_det = Criteria.where("ent_id").is(ent_id).and("billno").is(billno).and("popsetmodel")
						.is(popsetmode);
				Query query_det = new Query(criteria_det);
				this.getStorageOperations().delete(query_det, PopEventDetailBean.class);
			}

			for (int i = 0; i < implist.size(); i++) {
				intemp.add(implist.get(i));
				// Inserts detail rows in batches of 2000: with 4500 rows, i = 1999 and 3999
				// trigger inserts of 2000 each, and the remaining 500 are written after the loop.
				if ((i + 1) % 2000 == 0) {
					PopEventServiceImpl popevent = (PopEventServiceImpl) SpringBeanFactory.getBean("omp.work.event",
							PopEventServiceImpl.class);
					popevent.insdet(intemp, billmoudleid);
					intemp.clear();
				}
			}
			if (intemp.size() > 0) {
				PopEventServiceImpl popevent = (PopEventServiceImpl) SpringBeanFactory.getBean("omp.work.event",
						PopEventServiceImpl.class);
				popevent.insdet(intemp, billmoudleid);
			}
		}

		JSONObject rtnjson = new JSONObject();
		rtnjson.put("total_success", success_count);
		rtnjson.put("total_failed", failed_count);
		return rtnjson;

	}
	
}
