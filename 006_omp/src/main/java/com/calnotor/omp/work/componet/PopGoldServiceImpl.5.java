package com.calnotor.omp.work.componet;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.calnotor.ocp.common.billservice.BillCommonServiceImpl;
import com.calnotor.ocp.common.entity.ServiceResponse;
import com.calnotor.ocp.common.entity.ServiceSession;
import com.calnotor.ocp.common.util.PrecisionUtils;
import com.calnotor.ocp.common.util.SpringBeanFactory;
import com.calnotor.ocp.common.util.StorageUtils;
import com.calnotor.ocp.common.util.UniqueID;
import com.calnotor.omd.storage.FStorageOperations;
import com.calnotor.omp.work.entity.common.ImpErrLogBean;
import com.calnotor.omp.work.entity.event.PopEventDetailBean;
import com.calnotor.omp.work.entity.event.PopEventHeadBean;
import com.calnotor.omp.work.entity.event.PopGoldHeadBean;
import com.calnotor.omp.work.service.PopGoldService;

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

@Component("omp.work.goldpro")
public class PopGoldServiceImpl extends BillCommonServiceImpl<PopGoldHeadBean> implements PopGoldService {

	/**
	 * Validates a rate discount row by row, adding passing rows to successList and failing ones to
	 * errarray with their rowno.
	 */
	public void checkDisrate(String prcprecision, int billmktlength, String modifytype, List<PopEventDetailBean> list,
			String editvalue, JSONArray successList, JSONArray errarray) {
		// 折扣率为整型或者浮点型
		if (!isInteger(editvalue) && !isDecimal(editvalue)) {
			JSONObject errItem = new JSONObject();
			errItem.put("retmsg", "折扣率必须为整型或者浮点型！");
			errarray.add(errItem);
			return;
		}
		// A null list is treated as empty: no rows are checked and nothing is added to either
		// array.
		for (int i = 0; list != null && i < list.size(); i++) {
			PopEventDetailBean item = list.get(i);
			String mfid = list.get(i).getMfid();
			String popsetmodel = list.get(i).getPopsetmodel();
			double newjj = list.get(i).getNewjj();
			double oldprice = list.get(i).getOldprice();
			// 根据扩展小数位数来优惠价格
			float disprice = (float) (oldprice * Double.parseDouble(editvalue));
			disprice = priceConvert(disprice, prcprecision);
			// Modify types 3 and 4 skip the rule that the discounted price may not fall below the
			// new cost price newjj.
			if (!modifytype.equals("3") && !modifytype.equals("4") && disprice < newjj) {
				int rowno = list.get(i).getRowno();
				JSONObject errItem = new JSONObject();
				errItem.put("rowno", rowno);
				errItem.put("retmsg", "行号为" + rowno + "的折后价小于商品新进价！");
				errarray.add(errItem);
				continue;
			}
			// For mode 1 a price above oldprice is rejected only when the row names a single mfid,
			// or when the bill covers exactly one store.
			if (popsetmodel.equals("1") && (!mfid.toUpperCase().equals("ALL") || billmktlength == 1)
					&& disprice > oldprice) {
				int rowno = list.get(i).getRowno();
				JSONObject errItem = new JSONObject();
				errItem.put("rowno", rowno);
				errItem.put("retmsg", "行号为" + rowno + "的新售价高于原售价！");
				errarray.add(errItem);
				continue;
			}
			// Each row stops at its first failed rule through continue, so it lands in at most one
			// of errarray or successList.
			if (disprice <= 0) {
				int rowno = list.get(i).getRowno();
				JSONObject errItem = new JSONObject();
				errItem.put("rowno", rowno);
				errItem.put("retmsg", "行号为" + rowno + "的新售价不允许小于等于0！");
				errarray.add(errItem);
				continue;
			} else {
				successList.add(item);
			}

		}
	}

	/**
	 * Validates an amount discount row by row, adding passing rows to successList and failing ones
	 * to errarray with their rowno.
	 */
	public void checkDisamt(String prcprecision, int billmktlength, String modifytype, List<PopEventDetailBean> list,
			String editvalue, JSONArray successList, JSONArray errarray) {
		// 折扣金额为整型或者浮点型
		if (!isInteger(editvalue) && !isDecimal(editvalue)) {
			JSONObject errItem = new JSONObject();
			errItem.put("retmsg", "折扣金额必须为整型或者浮点型！");
			errarray.add(errItem);
			return;
		}
		for (int i = 0; list != null && i < list.size(); i++) {
			PopEventDetailBean item = list.get(i);
			String mfid = list.get(i).getMfid();
			String popsetmodel = list.get(i).getPopsetmodel();
			double newjj = list.get(i).getNewjj();
			double oldprice = list.get(i).getOldprice();
			// 根据扩展小数位数来优惠价格
			float disprice = (float) (oldprice - Double.parseDouble(editvalue));
			disprice = priceConvert(disprice, prcprecision);
			if (!modifytype.equals("3") && !modifytype.equals("4") && disprice < newjj) {
				int rowno = list.get(i).getRowno();
				JSONObject errItem = new JSONObject();
				errItem.put("rowno", rowno);
				errItem.put("retmsg", "行号为" + rowno + "的折后价小于商品新进价！");
				errarray.add(errItem);
				continue;
			}
			if (popsetmodel.equals("1") && (!mfid.toUpperCase().equals("ALL") || billmktlength == 1)
					&& disprice > oldprice) {
				int rowno = list.get(i).getRowno();
				JSONObject errItem = new JSONObject();
				errItem.put("rowno", rowno);
				errItem.put("retmsg", "行号为" + rowno + "的新售价高于原售价！");
				errarray.add(errItem);
				continue;
			}
			if (disprice <= 0) {
				int rowno = list.get(i).getRowno();
				JSONObject errItem = new JSONObject();
				errItem.put("rowno", rowno);
				errItem.put("retmsg", "行号为" + rowno + "的新售价不允许小于等于0！");
				errarray.add(errItem);
				continue;
			} else {
				successList.add(item);
			}

		}
	}

	/**
	 * Applies one edited field to every matching detail row of a bill, logs rejected rows, and
	 * reports the success and failure counts. Storage is always released in finally.
	 */
	public Object allEdit(ServiceSession session, JSONObject jsonparam) throws Exception {
		long starttime = System.currentTimeMillis();
		getLogger().info("edit start: " + starttime);

		// if session is null
		if (session == null) {
			return ServiceResponse.buildFailure(session, "50001");
		}
		// param required check
		if (StringUtils.isEmpty(jsonparam)) {
			return ServiceResponse.buildFailure(session, "50003");
		}
		if (StringUtils.isEmpty(jsonparam.get("billno"))) {
			return ServiceResponse.buildFailure(session, "50000", "{0} {1} is empty", new Object[] { "", "billno" });
		}
		if (StringUtils.isEmpty(jsonparam.get("billmoduleid"))) {
			return ServiceResponse.buildFailure(session, "50000", "{0} {1} is empty",
					new Object[] { "", "billmoduleid" });
		}
		if (StringUtils.isEmpty(jsonparam.get("grid"))) {
			return ServiceResponse.buildFailure(session, "50000", "{0} {1} is empty", new Object[] { "", "grid" });
		}
		if (StringUtils.isEmpty(jsonparam.get("editobject"))) {
			return ServiceResponse.buildFailure(session, "50000", "{0} {1} is empty",
					new Object[] { "", "editobject" });
		}
		if (StringUtils.isEmpty(jsonparam.get("editvalue"))) {
			return ServiceResponse.buildFailure(session, "50000", "{0} {1} is empty", new Object[] { "", "editvalue" });
		}
		if (StringUtils.isEmpty(jsonparam.get("modifytype"))) {
			return ServiceResponse.buildFailure(session, "50000", "{0} {1} is empty",
					new Object[] { "", "modifytype" });
		}
		if (StringUtils.isEmpty(jsonparam.get("prcprecision"))) {
			return ServiceResponse.buildFailure(session, "50000", "{0} {1} is empty",
					new Object[] { "", "prcprecision" });
		}
		if (StringUtils.isEmpty(jsonparam.get("billmktlength"))) {
			return ServiceResponse.buildFailure(session, "50000", "{0} {1} is empty",
					new Object[] { "", "billmktlength" });
		}
		String grid = jsonparam.get("grid").toString();
		String billno = jsonparam.get("billno").toString();
		String billmoduleid = jsonparam.get("billmoduleid").toString();
		String editobject = jsonparam.get("editobject").toString();
		String editvalue = jsonparam.get("editvalue").toString();
		String modifytype = jsonparam.get("modifytype").toString();
		String prcprecision = jsonparam.get("prcprecision").toString(); // 扩展小数位数
		int billmktlength = Integer.parseInt(jsonparam.get("billmktlength").toString()); // 单据指定门店数量
		FStorageOperations storage = null;
		Criteria criteria = null;
		JSONArray successList = new JSONArray();
		JSONArray errarray = new JSONArray();
		JSONObject errItem = null;
		Integer total_success = 0;
		Integer total_failed = 0;

		try {

			storage = getStorageOperations();
			// 这几项不按价格模式过滤
			boolean clc_rate = (editobject.equals("newjj") || editobject.equals("popjj")
					|| editobject.equals("popzkfd")) ? true : false;
			// 加载要更改的商品
			if (clc_rate == true) {
				criteria = Criteria.where("ent_id").is(session.getEnt_id()).and("billno").is(billno).and("popsetmodel")
						.is(grid);
			} else {
				if (editobject.equals("disprice")) {
					criteria = Criteria.where("ent_id").is(session.getEnt_id()).and("billno").is(billno).and("popsetmodel")
							.is(grid).and("prcmode").is("1");
				} else if (editobject.equals("disrate")) {
					criteria = Criteria.where("ent_id").is(session.getEnt_id()).and("billno").is(billno).and("popsetmodel")
							.is(grid).and("prcmode").is("2");
				} else if (editobject.equals("disamt")) {
					criteria = Criteria.where("ent_id").is(session.getEnt_id()).and("billno").is(billno).and("popsetmodel")
							.is(grid).and("prcmode").is("3");
				}
			}
			// If editobject matches none of the known names, criteria stays null and the query is
			// built without a filter.
			Query query = new Query(criteria);
			List<PopEventDetailBean> detlist = storage.select(query, PopEventDetailBean.class);
			// 判断修改的项目
			if (editobject.equals("newjj")) {
				checkNewjj(modifytype, detlist, editvalue, successList, errarray);
			} else if (editobject.equals("disprice")) {
				checkDisprice(prcprecision, billmktlength, modifytype, detlist, editvalue, successList, errarray);
			} else if (editobject.equals("popjj")) {
				// 指定的特殊的补贴金额是否为整型或者浮点型
				if (!isInteger(editvalue) && !isDecimal(editvalue)) {
					errItem = new JSONObject();
					errItem.put("retmsg", "促销基金必须为整型或者浮点型！");
					errarray.add(errItem);
				} else {
					// popjj and popzkfd have no per-row rule, so every loaded row counts as a
					// success once the value is numeric.
					total_success = detlist.size();
				}
			} else if (editobject.equals("popzkfd")) {
				if (!isInteger(editvalue) && !isDecimal(editvalue)) {
					errItem = new JSONObject();
					errItem.put("retmsg", "供应商折扣分担必须为整型或者浮点型！");
					errarray.add(errItem);
				} else {
					total_success = detlist.size();
				}
			} else if (editobject.equals("disrate")) {
				checkDisrate(prcprecision, billmktlength, modifytype, detlist, editvalue, successList, errarray);
			} else if (editobject.equals("disamt")) {
				checkDisamt(prcprecision, billmktlength, modifytype, detlist, editvalue, successList, errarray);
			}
			// 成功数量
			if (successList.size() > 0) {
				total_success = successList.size();
			}
			// 失败数量
			if (errarray != null) {
				total_failed = errarray.size();
			}
			// 保存更改
			if (total_success > 0) {
				DecimalFormat df = new DecimalFormat("0.00");
				double disamt = 0.0;
				double disrate = 0.0;
				// A single Update object is reused across every row. Each branch sets the same
				// keys on every pass, so later rows overwrite the earlier values instead of adding
				// to them.
				Update upt = new Update();
				if (editobject.equals("newjj")) {
					for (int i = 0; successList != null && i < successList.size(); i++) {
						JSONObject successlt = successList.getJSONObject(i);
						String gbid = successlt.getString("gbid");
						criteria = Criteria.where("ent_id").is(session.getEnt_id()).and("billno").is(billno)
								.and("popsetmodel").is(grid).and("gbid").is(gbid);
						query = new Query(criteria);
						upt.set("newjj", editvalue);
						storage.update(query, upt, PopEventDetailBean.class);
					}
				} else if (editobject.equals("disprice")) {
					// The fixed price is rounded once, before the loop, because it is the same for
					// every row; only disamt and disrate depend on each row's oldprice.
					float disprice = priceConvert(Float.parseFloat(editvalue), prcprecision);
					for (int i = 0; successList != null && i < successList.size(); i++) {
						JSONObject successlt = successList.getJSONObject(i);
						String gbid = successlt.getString("gbid");
						criteria = Criteria.where("ent_id").is(session.getEnt_id()).and("billno").is(billno)
								.and("popsetmodel").is(grid).and("prcmode").is("1").and("gbid").is(gbid);
						query = new Query(criteria);
						double oldprice = successlt.getDoubleValue("oldprice");
						disamt = oldprice - disprice;
						// With oldprice 0 the division is skipped and disrate keeps its earlier
						// value rather than becoming infinite or NaN.
						if (oldprice != 0) {
							disrate = disprice / oldprice;
						}
						upt.set("disprice", disprice);
						upt.set("disamt", df.format(disamt));
						upt.set("disrate", df.format(disrate));
						storage.update(query, upt, PopEventDetailBean.class);
					}
				} else if (editobject.equals("popjj")) {
					// No per-row loop here: the update reuses the query from the initial load, so
					// every detail row matching ent_id, billno and popsetmodel gets the same
					// value.
					upt.set("popjj", editvalue);
					storage.update(query, upt, PopEventDetailBean.class);
				} else if (editobject.equals("popzkfd")) {
					upt.set("popzkfd", editvalue);
					storage.update(query, upt, PopEventDetailBean.class);
				} else if (editobject.equals("disrate")) {
					for (int i = 0; successList != null && i < successList.size(); i++) {
						JSONObject successlt = successList.getJSONObject(i);
						String gbid = successlt.getString("gbid");
						criteria = Criteria.where("ent_id").is(session.getEnt_id()).and("billno").is(billno)
								.and("popsetmodel").is(grid).and("prcmode").is("2").and("gbid").is(gbid);
						query = new Query(criteria);
						double oldprice = successlt.getDoubleValue("oldprice");
						// Same rate formula as checkDisrate, recomputed here from the stored
						// oldprice, so the saved disprice matches the value that passed the check;
						// e.g. oldprice 10.00 and rate 0.85 give 8.50 and disamt 1.50.
						float disprice = (float) (oldprice * Double.parseDouble(editvalue));
						// 根据扩展小数位数来优惠价格
						disprice = priceConvert(disprice, prcprecision);
						disamt = oldprice - disprice;
						upt.set("disprice", df.format(disprice));
						upt.set("disamt", df.format(disamt));
						upt.set("disrate", editvalue);
						storage.update(query, upt, PopEventDetailBean.class);
					}
				} else if (editobject.equals("disamt")) {
					for (int i = 0; successList != null && i < successList.size(); i++) {
						JSONObject successlt = successList.getJSONObject(i);
						String gbid = successlt.getString("gbid");
						criteria = Criteria.where("ent_id").is(session.getEnt_id()).and("billno").is(billno)
								.and("popsetmodel").is(grid).and("prcmode").is("3").and("gbid").is(gbid);
						query = new Query(criteria);
						double oldprice = successlt.getDoubleValue("oldprice");
						// 根据扩展小数位数来优惠价格
						float disprice = (float) (oldprice - Double.parseDouble(editvalue));
						disprice = priceConvert(disprice, prcprecision);
						// disrate is declared outside the loop, so a row with oldprice 0 keeps the
						// rate left over from the previous row, or 0.0 on the first row.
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
			// 数据增加到错误日志表中
			if (total_failed > 0) {
				((PopGoldServiceImpl) SpringBeanFactory.getBean("omp.work.event", PopGoldServiceImpl.class))
						.insertErrlog(session, errarray, billno, billmoduleid, grid);
			}

			// Elapsed milliseconds are measured from starttime, which the start log also prints;
			// the summary converts them to seconds at 3 decimals, e.g. 1534 ms becomes 1.534 s.
			long endtime = System.currentTimeMillis() - starttime;
			getLogger().info("edit end  : " + starttime + " elapsed: " + endtime + " ms");
			StringBuffer sb = new StringBuffer();
			sb.append("修改数据合计" + (total_success + total_failed) + "条," + "成功" + total_success + "条，" + "失败"
					+ total_failed + "条," + "<br>");
			sb.append("总耗时: " + PrecisionUtils.doubleConvert((double) endtime / 1000, 3) + " s");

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

	/**
	 * 数据增加到错误日志表中
	 * 
	 * @param session
	 * @param errarray  错误信息JSON集合
	 * @param billno    单据编码
	 * @param grid
	 */
	@Transactional(propagation = Propagation.REQUIRED)
	public void insertErrlog(ServiceSession session, JSONArray errarray, String billno, String billmoduleid,
			String grid) {
		// The bill's earlier error log is deleted first, so the log only ever holds the errors
		// from the latest edit.
		Criteria criteria = Criteria.where("ent_id").is(session.getEnt_id()).and("billno").is(billno);
		Query query = new Query(criteria);
		// 删除历史错误日志
		getStorageOperations().delete(query, ImpErrLogBean.class);
		int errcnts = 0;
		List<Map<String, Object>> errList = new ArrayList<Map<String, Object>>();
		// One unique ID is reserved per error, so ids.get(i) lines up with errarray index i.
		List<Long> ids = UniqueID.getUniqueIDArray(errarray.size());
		// 将错误数据存到List集合中
		for (int i = 0; i < errarray.size(); i++) {
			JSONObject errtemp = errarray.getJSONObject(i);
			Map<String, Object> det_err = new HashMap<String, Object>();
			det_err.put("ph_key", ids.get(i));
			det_err.put("ent_id", session.getEnt_id());
			det_err.put("billno", billno);
			// billmoduleid must be at least 7 characters long, or substring throws.
			det_err.put("billmoduleid", billmoduleid.substring(0, 7));
			det_err.put("inputer", session.getUser_id());
			det_err.put("inputer_name", session.getUser_id());
			// Errors raised for the whole batch have no rowno, so this stores null for them.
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
			errcnts++;
			// Errors are written in batches of 2000, with the rest flushed after the loop; e.g.
			// 4500 errors are written as 2000, 2000 and 500.
			if (errcnts > 1999) {
				errcnts = 0;
				((PopGoldServiceImpl) SpringBeanFactory.getBean("omp.work.event", PopGoldServiceImpl.class))
						.inserrlog(errList);
				// clear() runs right after inserrlog returns, so the same list object is reused
				// for the next batch.
				errList.clear();
			}
		}
		if (errList.size() > 0) {
			((PopGoldServiceImpl) SpringBeanFactory.getBean("omp.work.event", PopGoldServiceImpl.class))
					.inserrlog(errList);
		}
	}

	@Override
	@Transactional(propagation = Propagation.REQUIRED)
	public ServiceResponse delay(ServiceSession session, JSONObject jsonparam) throws Exception {
		// if session is null
		if (session == null) {
			return ServiceResponse.buildFailure(session, "50001");
		}
		// param required check
		if (StringUtils.isEmpty(jsonparam)) {
			return ServiceResponse.buildFailure(session, "50003");
		}
		if (StringUtils.isEmpty(jsonparam.get("billno"))) {
			return ServiceResponse.buildFailure(session, "50000", "{0} {1} is empty", new Object[] { "", "billno" });
		}
		if (StringUtils.isEmpty(jsonparam.get("edate"))) {
			return ServiceResponse.buildFailure(session, "50000", "{0} {1} is empty", new Object[] { "", "edate" });
		}
		if (StringUtils.isEmpty(jsonparam.get("adjdatememo"))) {
			return ServiceResponse.buildFailure(session, "50000", "{0} {1} is empty", new Object[] { "", "adjdatememo" });
		}
		if (StringUtils.isEmpty(jsonparam.get("yedate"))) {
			return ServiceResponse.buildFailure(session, "50000", "{0} {1} is empty", new Object[] { "", "yedate" });
		}

		// The delay is applied using yedate, while edate is only checked for presence and
		// otherwise travels inside the parsed bean.
		String edate = jsonparam.get("yedate").toString();
		PopEventHeadBean bean = (PopEventHeadBean) StorageUtils.parseBeanObject(jsonparam, PopEventHeadBean.class);

		// Update metadata is stamped from the session before the delay is applied.
		bean.initUpdateMember(session);

		doDelay(bean, session, edate, (String) jsonparam.get("adjdatememo"));

		JSONObject json = new JSONObject();
		json.put("msg", "[" + jsonparam.get("billno") + "] 单据延期成功!");

		return ServiceResponse.buildSuccess(json);
	}

}
