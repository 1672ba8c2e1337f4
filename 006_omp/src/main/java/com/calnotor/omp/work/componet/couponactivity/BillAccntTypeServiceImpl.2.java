package com.calnotor.omp.work.componet.couponactivity;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.calnotor.ocp.common.billservice.BillAbstractHeadBean;
import com.calnotor.ocp.common.billservice.BillCommonServiceImpl;
import com.calnotor.ocp.common.entity.AbstractEntityBean;
import com.calnotor.ocp.common.entity.OperationLogBean;
import com.calnotor.ocp.common.entity.ServiceResponse;
import com.calnotor.ocp.common.entity.ServiceSession;
import com.calnotor.ocp.common.util.SpringBeanFactory;
import com.calnotor.omd.storage.FStorageOperations;
import com.calnotor.omp.work.entity.couponactivity.BillAccntTypeHeadBean;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.Set;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.StringUtils;

@Component("omp.work.billaccnttype")
public class BillAccntTypeServiceImpl extends
		BillCommonServiceImpl<BillAccntTypeHeadBean> implements BillAccntTypeService {

	@Override
	@Transactional(propagation = Propagation.REQUIRED)
	protected Set<String> beforeBillCancel(BillAbstractHeadBean bill) throws Exception {
		JSONObject json = new JSONObject();
		json.put("fields", "tid,group_id,event_id");
		json.put("ent_id", bill.getEnt_id());
		json.put("billno", bill.getBillno());
		// Only tid, group_id and event_id are fetched, so the cancel and refresh steps below must
		// not rely on other columns of oribill.
		BillAccntTypeHeadBean oribill = (BillAccntTypeHeadBean) doSearchOne(json, getBeanClass());

		// 取消券种
		cancelAccntType(oribill);

		// 刷新付款例外
		refreshPayExcept(oribill, false);

		// 刷新使用模式
		refreshUseModel(oribill, false);

		// A null set is returned to the base cancel flow.
		return null;
	}

	/**
	 * Writes one batch of operation-log rows per master record, by its flag: I (insert), U
	 * (update) or D (delete). Records with any other flag are not logged.
	 */
	protected void saveOperationLog(ServiceSession session, JSONArray jsonarray, JSONObject oldjsonaray,
			JSONArray result) throws Exception {
		long starttime = System.currentTimeMillis();
		getLogger().info("insertOperationLog start: " + starttime);
		SimpleDateFormat datefmt = new SimpleDateFormat("yyyy-MM-dd");
		String flag = "flag";
		Date dt = new Date();
		JSONArray array = new JSONArray();
		JSONObject beanJson = getBeanFiledJson();

		for (int i = 0; i < jsonarray.size(); i++) {
			// The buffer is reused, so it is cleared per master record. Each record's rows are
			// written in their own batch.
			array.clear();
			JSONObject json = jsonarray.getJSONObject(i);

			// 主档flag是(I,U,D)
			if ("I".equalsIgnoreCase(json.getString(flag))) {
				String phkey = "";
				JSONObject newjson = null;
				// The new ph_key is taken from the result only when exactly one row was saved.
				// Otherwise phkey stays empty, no lookup is made and billno is left out.
				if (result.size() == 1) {
					phkey = result.getJSONObject(0).getString("ph_key");
				}
				if (!"".equals(phkey)) {
					JSONObject jsonparam = new JSONObject();
					jsonparam.put("ph_key", phkey);

					// 查询数据库中的数据
					ServiceResponse newresponse = super.get(session, jsonparam);
					newjson = ((JSONObject) newresponse.getData()).getJSONObject("baccnttypehead");
				}
				JSONObject insertjson = new JSONObject();
				insertjson.put("ent_id", session.getEnt_id());
				insertjson.put("ph_key", phkey);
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
				insertjson.put("memo", "新增加记录(ent_id:" + session.getEnt_id() + ",ph_key:" + json.getString("ph_key")
						+ ")");
				array.add(insertjson);

				// The bean comes from the Spring container rather than through this, so the
				// @Transactional on importInsertOperationLog goes through the proxy. A call on
				// this would bypass it.
				BillAccntTypeServiceImpl service = (BillAccntTypeServiceImpl) SpringBeanFactory.getBean(
						"accnt.work.bill.accnttype", BillAccntTypeServiceImpl.class);
				service.importInsertOperationLog(array);
			}

			else if ("U".equalsIgnoreCase(json.getString(flag))) {
				JSONObject updatajson = null;
				// Every key of the master record is visited. Each key gets a fresh updatajson, so
				// rows for different fields do not share state.
				Iterator<String> it = json.keySet().iterator();
				while (it.hasNext()) {
					String key = it.next();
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
						JSONArray newdetary = (JSONArray) json.get(key);
						if (newdetary.size() > 0) {
							// Detail lists with no field descriptions in the bean metadata are not
							// logged.
							JSONObject detbeanjson = beanJson.getJSONObject(key);
							if (detbeanjson == null) {
								continue;
							}
							JSONArray olddetary = (JSONArray) oldjsonaray.get(key);
							JSONObject detupdatejson, newdetjson, olddetjson;
							for (int j = 0; j < newdetary.size(); j++) {
								newdetjson = newdetary.getJSONObject(j);
								// Each detail row starts from a copy of the master's common
								// fields: ent_id, ph_key, user, date, billno, module and tid.
								detupdatejson = (JSONObject) updatajson.clone();
								if (key.equals("baccnttypegoodsdet")) {
									// For goods details, popsetmodel 1 is labelled as the goods
									// range and 3 as the supplier range. Other values leave code
									// unset.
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
									continue;
								}
								if ("I".equalsIgnoreCase(newdetjson.getString(flag))) {
									JSONObject datajson = translateJsonKey(newdetjson, detbeanjson);
									detupdatejson.put("billstatus", "新增");
									detupdatejson.put("memo", datajson.toJSONString());
									array.add(detupdatejson);
								} else if ("U".equalsIgnoreCase(newdetjson.getString(flag))) {
									for (int z = 0; z < olddetary.size(); z++) {
										olddetjson = olddetary.getJSONObject(z);
										// An updated detail is matched to its old row by ph_key.
										// One log row is written per changed, described field.
										if (newdetjson.getString("ph_key").equals(olddetjson.getString("ph_key"))) {
											Iterator<String> detit = newdetjson.keySet().iterator();
											while (detit.hasNext()) {
												String fieldkey = detit.next();
												Object fieldname = detbeanjson.get(fieldkey);
												if (fieldname == null) {
													continue;
												}
												// ph_timestamp changes on every save, so it is left
												// out of the field diff.
												if (fieldkey.equals("ph_timestamp")) {
													continue;
												}
												String newvalue = newdetjson.getString(fieldkey);
												String oldvalue = olddetjson.getString(fieldkey);
												if (newvalue.equals(oldvalue)) {
													continue;
												}
												JSONObject tempJson = (JSONObject) detupdatejson.clone();
												tempJson.put("oldvalue", oldvalue);
												tempJson.put("newvalue", newvalue);
												tempJson.put("memo", fieldname + ": 旧值(" + oldvalue + ")," + "新值("
														+ newvalue + ")");
												array.add(tempJson);
											}
										}
									}
								} else if ("D".equalsIgnoreCase(newdetjson.getString(flag))) {
									JSONObject datajson = translateJsonKey(newdetjson, detbeanjson);
									detupdatejson.put("billstatus", "删除");
									detupdatejson.put("memo", datajson.toJSONString());
									array.add(detupdatejson);
								}
							}
						}

						continue;
					} else {
						String newvalue = "";
						String oldvalue = "";
						// Validity dates are compared only as yyyy-MM-dd. For example, 2020-01-01
						// 08:00 and 2020-01-01 18:00 both become 2020-01-01, so they log nothing.
						if ("validity_sdate".equals(key) || "validity_edate".equals(key)) {
							newvalue = (json.get(key) != null && json.get(key) != "") ? datefmt.format(json.get(key))
									: "";
							oldvalue = (oldjsonaray.get(key) != null && oldjsonaray.get(key) != "") ? datefmt
									.format(oldjsonaray.get(key)) : "";
						} else {
							newvalue = (json.get(key) != null && json.get(key) != "") ? json.get(key).toString() : "";
							oldvalue = (oldjsonaray.get(key) != null && oldjsonaray.get(key) != "") ? oldjsonaray.get(
									key).toString() : "";
						}
						// Unchanged fields add no row. Empty and null values both count as "".
						if (newvalue.equals(oldvalue)) {
							continue;
						}
						updatajson.put("code", key);
						updatajson.put("oldvalue", oldvalue);
						updatajson.put("newvalue", newvalue);
						updatajson.put("memo", beanJson.get(key) + ": 旧值(" + oldvalue + ")," + "新值(" + newvalue + ")");
						array.add(updatajson);
					}

				}
				BillAccntTypeServiceImpl service = (BillAccntTypeServiceImpl) SpringBeanFactory.getBean(
						"accnt.work.bill.accnttype", BillAccntTypeServiceImpl.class);
				service.importInsertOperationLog(array);

			} else if ("D".equalsIgnoreCase(json.getString(flag))) { // 删除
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
				deletejson.put("memo", "删除记录(ent_id:" + session.getEnt_id() + ",券种编码:" + json.getString("tid") + ")");
				deletejson.put("tid", json.getString("tid"));
				array.add(deletejson);
				BillAccntTypeServiceImpl service = (BillAccntTypeServiceImpl) SpringBeanFactory.getBean(
						"accnt.work.bill.accnttype", BillAccntTypeServiceImpl.class);
				service.importInsertOperationLog(array);
			}
		}
		long endtime = System.currentTimeMillis() - starttime;
		getLogger().info("insertOperationLog end  : " + starttime + " elapsed: " + endtime + " ms");
	}

	@Transactional(propagation = Propagation.REQUIRED)
	public void importInsertOperationLog(JSONArray array) throws Exception {
		// A null or empty array is a no-op. The storage handle is released in finally, even when
		// the insert throws.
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

}
