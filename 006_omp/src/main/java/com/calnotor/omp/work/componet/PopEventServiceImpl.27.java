package com.calnotor.omp.work.componet;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.calnotor.ocp.common.billservice.BillCommonServiceImpl;
import com.calnotor.ocp.common.entity.ServiceResponse;
import com.calnotor.ocp.common.entity.ServiceSession;
import com.calnotor.ocp.common.exception.ServiceException;
import com.calnotor.ocp.common.util.MapUtils;
import com.calnotor.ocp.common.util.RestClientUtils;
import com.calnotor.ocp.common.util.UniqueID;
import com.calnotor.ocp.common.util.Utils;
import com.calnotor.omd.storage.FMybatisTemplate;
import com.calnotor.omd.storage.FStorageOperations;
import com.calnotor.omp.work.entity.common.BillMktBean;
import com.calnotor.omp.work.entity.common.GroupCodeHeadBean;
import com.calnotor.omp.work.entity.event.PopEventDetailBean;
import com.calnotor.omp.work.entity.event.PopEventHeadBean;
import com.calnotor.omp.work.service.PopEventService;
import java.util.Date;
import java.util.List;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.stereotype.Component;
import org.springframework.util.StringUtils;

@Component(value = "omp.work.event")
public class PopEventServiceImpl extends BillCommonServiceImpl<PopEventHeadBean>
		implements PopEventService, Runnable {

	/**
	 * Validates an imported batch of combination rows for a promotion bill and inserts each valid
	 * row as a detail with popsetmodel "2". A bad row is copied into errarray with an errmsg and
	 * the loop moves on, so one bad row never stops the rest. Rows that pass go to successList.
	 */
	public void checkCommon_CombImport4(ServiceSession session, JSONArray array, String billno, String billmoduleid,
			JSONArray errarray, JSONArray successList, JSONObject impconfig) throws Exception {
		int row = 0;
		// 查询单头
		JSONObject json = new JSONObject();
		json.put("billno", billno);
		PopEventHeadBean bh = (PopEventHeadBean) doSearchOne(json, PopEventHeadBean.class);
		String corpid = bh.getCorpid();
		FStorageOperations fso = getStorageOperations();
		// 定义查询数据
		Criteria cri = new Criteria();
		Query query = new Query();
		JSONArray jb = new JSONArray();
		// One key is taken per input row, and a row uses the key at its own index i. Skipped rows
		// leave their key unused, and the list must be at least as long as array.
		List<Long> ids = UniqueID.getUniqueIDArray(array.size());
		FMybatisTemplate storage = null;
		storage = (FMybatisTemplate) getStorageOperations();

		String mktStr = "";
		// 获取单据门店范围
		if (bh.getMktid() != null) {
			cri = Criteria.where("billno").is(billno);
			query = new Query(cri);
			List<BillMktBean> mktlist = fso.select(query, BillMktBean.class);
			if (mktlist.size() < 1) {
				throw new ServiceException("10000", "导入组合范围前需要先建立门店范围列表！", new Object[0]);
			}

			for (int k = 0; k < mktlist.size(); k++) {
				mktStr = mktStr + "," + mktlist.get(k).getMktid();
			}
			// This drops the leading comma. For bill stores 001 and 002 the loop builds
			// ",001,002", and the result here is "001,002".
			mktStr = mktStr.substring(1);
		}

		// 折扣形式对应列
		String prccoulm = "prcmode";
		// 判断是否包含列
		boolean ibhaveprcmode = this.ishavefield(
				impconfig == null ? "" : MapUtils.getString(impconfig, "impfields", ""), prccoulm);

		// 促销承担方式对应列
		String fdcoulm = "fdmode";
		// 判断是否包含列
		boolean ibhavefdmode = this.ishavefield(
				impconfig == null ? "" : MapUtils.getString(impconfig, "impfields", ""), fdcoulm);
		// Every exception inside the try ends up as the row's errmsg. The only things that abort
		// the whole import are the checks before this loop and the failures outside the try.
		for (int i = 0; i < array.size(); i++) {
			JSONObject item = new JSONObject(array.getJSONObject(i));
			// Until rowno is parsed, row holds the spreadsheet row, counting the header as row 1.
			// For example, index 0 gives row 2.
			row = i + 2;
			try {
				if ((item.get("rowno") == null) || (item.getString("rowno").trim().equalsIgnoreCase(""))) {
					item.put("errmsg", "导入行号不能为空或有空内容的行!");
					errarray.add(item);
					continue;
				}
				// prcmode is required only when the row's popjoinmodel is "Y" and impfields in
				// impconfig lists the prcmode column. A missing popjoinmodel counts as "N".
				if(MapUtils.getString(item, "popjoinmodel", "N").equalsIgnoreCase("Y") && ibhaveprcmode) { 
					if(StringUtils.isEmpty(item.get("prcmode"))) {
						item.put("errmsg", "折扣形式不能为空！");
						errarray.add(item);
						continue;
					}
				}
				
				if(MapUtils.getString(item, "popjoinmodel", "N").equalsIgnoreCase("Y") && ibhavefdmode) {
					if(StringUtils.isEmpty(item.get("fdmode"))) {
						item.put("errmsg", "促销承担方式不能为空！");
						errarray.add(item);
						continue;
					}
				}
				
				// row is used by the disrate exception message further down.
				row = item.getInteger("rowno");
				String isrepeat = "N";
				int repeatrow = 0;
				String supid="";
				List<PopEventDetailBean> pdlist = bh.getPopeventdetail();
				// This compares the row with the bill's existing combination details (popsetmodel
				// "2") on all five keys, ignoring case. A blank on either side only matches a
				// blank or null on the other side.
				for (int j = 0; j < pdlist.size(); j++) {
				if (pdlist.get(j).getPopsetmodel().equals("2")) {
					if (MapUtils.getString(item, "supid", "")
							.equalsIgnoreCase(Utils.nvl(pdlist.get(j).getSupid(), ""))
							&& MapUtils.getString(item, "catcode", "")
									.equalsIgnoreCase(Utils.nvl(pdlist.get(j).getCatcode(), ""))
							&& MapUtils.getString(item, "ppcode", "")
									.equalsIgnoreCase(Utils.nvl(pdlist.get(j).getPpcode(), ""))
							&& MapUtils.getString(item, "mfid", "")
									.equalsIgnoreCase(Utils.nvl(pdlist.get(j).getMfid(), ""))
							&& MapUtils.getString(item, "combcode", "")
									.equalsIgnoreCase(Utils.nvl(pdlist.get(j).getCombcode(), ""))) {
						repeatrow = pdlist.get(j).getRowno();
						supid=pdlist.get(j).getSupid();
						isrepeat = "Y";
						break;
					}
				}
			    }
				if (isrepeat.equalsIgnoreCase("Y")) {
					item.put("errmsg", "供应商、柜组、品类、品牌、组合码与单据导入行号[" + repeatrow + "]行一致！");
					errarray.add(item);
					continue;
				}
				isrepeat = "N";
				repeatrow = 0;
				// Duplicates inside the batch are checked only against later rows, using trimmed,
				// case-sensitive comparison. The earlier row of a pair is rejected and the last
				// one can still be imported. Every later row must have a numeric rowno, or this
				// row fails.
				for (int j = i + 1; j < array.size(); j++) {
					JSONObject item0 = new JSONObject(array.getJSONObject(j));
					int row0 = item0.getInteger("rowno");
					if (MapUtils.getString(item, "supid", "").trim()
							.equals(MapUtils.getString(item0, "supid", "").trim())
							&& MapUtils.getString(item, "catcode", "").trim()
									.equals(MapUtils.getString(item0, "catcode", "").trim())
							&& MapUtils.getString(item, "ppcode", "").trim()
									.equals(MapUtils.getString(item0, "ppcode", "").trim())
							&& MapUtils.getString(item, "mfid", "").trim()
									.equals(MapUtils.getString(item0, "mfid", "").trim())
							&& MapUtils.getString(item, "combcode", "").trim()
									.equals(MapUtils.getString(item0, "combcode", "").trim())) {
						isrepeat = "Y";
						repeatrow = row0;
						break;
					}
				}
				if (isrepeat.equalsIgnoreCase("Y")) {
					item.put("errmsg", "供应商、柜组、品类、品牌、组合码与第[" + repeatrow + "]行一致！");
					errarray.add(item);
					continue;
				}
				JSONObject jsonpara = new JSONObject();
				ServiceResponse response = null;
				JSONObject jobj = new JSONObject();
				// 写入明细表
				PopEventDetailBean bcomb = new PopEventDetailBean();
				if (!StringUtils.isEmpty(item.get("mktid"))) {
					boolean isallmkt = false;
					// Anything other than "ALL" in any case is looked up as a real store under the
					// bill's corpid.
					if (item.getString("mktid").trim().toUpperCase().equals("ALL")) {
						isallmkt = true;
					}
					if (!isallmkt) {
						jsonpara.clear();
						jsonpara.put("code", item.getString("mktid").trim());
						jsonpara.put("jygs", corpid);
						response = RestClientUtils.getRestUtils().sendRequest(session, "ocm.mdm.org.search",
								jsonpara.toJSONString());
						jobj = (JSONObject) response.getData();
						// Master-data lookups must return exactly one match. Zero or more than one
						// rejects the row.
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

						JSONObject orgdata = (JSONObject) ((JSONArray) jobj.get("organization")).getJSONObject(0);
						bcomb.setMktid(orgdata.get("code").toString());
						bcomb.setMktid_name("[" + orgdata.get("code").toString() + "]" + orgdata.get("name").toString());

						// When the bill header has a store, the row's store must also appear in
						// the bill's store list.
						if (bh.getMktid() != null && !bh.getMktid().equalsIgnoreCase("")) {
							cri = Criteria.where("billno").is(billno).and("mktid")
									.is(item.getString("mktid").trim());
							query = new Query(cri);
							if (fso.select(query, BillMktBean.class).size() <= 0) {
								item.put("errmsg", "门店[" + item.getString("mktid") + "]不在单据门店范围内！");
								errarray.add(item);
								continue;
							}
						}
						// This narrows the counter-group lookup below to this row's store. mktStr
						// is not reset between rows, so a later row without mktid uses the last
						// value set here.
						mktStr = item.getString("mktid");
					} else {
						bcomb.setMktid("ALL");
						bcomb.setMktid_name("[ALL]所有");
					}
				}

				// 供应商
				if (!StringUtils.isEmpty(item.get("supid"))) {
					jsonpara.clear();
					jsonpara.put("code", item.getString("supid").trim());
					jsonpara.put("jygs", corpid);
					response = RestClientUtils.getRestUtils().sendRequest(session, "ocm.mdm.supplier.search",
							jsonpara.toJSONString());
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
					JSONObject supdata = (JSONObject) ((JSONArray) jobj.get("vendor")).getJSONObject(0);
					// 供应商编码
					bcomb.setSupid(MapUtils.getString(supdata, "code", ""));
					bcomb.setSupid_name(
							"[" + MapUtils.getString(supdata, "code", "") + "]" + MapUtils.getString(supdata, "name", ""));

				}

				// 柜组
				if (!(StringUtils.isEmpty(item.get("mfid"))) && !(item.getString("mfid").trim().equals(""))) {
					jsonpara.clear();
					jsonpara.put("code", item.getString("mfid").trim());
					jsonpara.put("org_code", mktStr);
					jsonpara.put("jygs", corpid);
					response = RestClientUtils.getRestUtils().sendRequest(session, "ocm.mdm.manaframe.search",
							jsonpara.toJSONString());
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
					JSONObject mfdata = (JSONObject) ((JSONArray) jobj.get("manaframe")).getJSONObject(0);
					bcomb.setMfid(mfdata.get("code").toString());
					bcomb.setMfid_name("[" + mfdata.get("code").toString() + "]" + mfdata.get("name").toString());
				}

				// 品类
				if (!(StringUtils.isEmpty(item.get("catcode"))) && !(item.getString("catcode").trim().equals(""))) {
					jsonpara.clear();
					jsonpara.put("code", item.getString("catcode").trim());
					jsonpara.put("jygs", corpid);
					response = RestClientUtils.getRestUtils().sendRequest(session, "ocm.mdm.manacat.search",
							jsonpara.toJSONString());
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
					JSONObject catdata = (JSONObject) ((JSONArray) jobj.get("category")).getJSONObject(0);
					bcomb.setCatcode(catdata.get("code").toString());
					bcomb.setCatcode_name("[" + catdata.get("code").toString() + "]" + catdata.get("name").toString());
				}

				// 品牌
				if (!(StringUtils.isEmpty(item.get("ppcode"))) && !(item.getString("ppcode").trim().equals(""))) {
					jsonpara.clear();
					jsonpara.put("code", item.getString("ppcode").trim());
					jsonpara.put("jygs", corpid);
					response = RestClientUtils.getRestUtils().sendRequest(session, "ocm.mdm.brand.search",
							jsonpara.toJSONString());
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

					JSONObject ppdata = (JSONObject) ((JSONArray) jobj.get("brand")).getJSONObject(0);
					bcomb.setPpcode(ppdata.get("code").toString());
					bcomb.setPpcode_name("[" + ppdata.get("code").toString() + "]" + ppdata.get("name").toString());
				}
				
				//组合码
				if (!StringUtils.isEmpty(item.get("combcode"))) {
					jsonpara.clear();
					// The combination code is searched as the bill number of an approved
					// (billstatus "Y") bill of module 6001102 in the same corpid.
					jsonpara.put("billno", item.getString("combcode").trim());
					jsonpara.put("corpid", corpid);
					jsonpara.put("billstatus", "Y");
					jsonpara.put("billmoduleid", "6001102");
					GroupCodeHeadBean bh_comb = (GroupCodeHeadBean) doSearchOne(jsonpara, GroupCodeHeadBean.class);
					if (bh_comb == null) {
						item.put("errmsg", "组合码[" + item.getString("combcode") + "]不存在！");
						errarray.add(item);
						continue;
					}
					// 组合码信息
					bcomb.setCombcode(bh_comb.getBillno());
					bcomb.setCombcode_name(bh_comb.getPopgroupname());
				}

				// A value other than "Y" or "N" is stored as "N". An empty value leaves the field
				// unset.
				if (!StringUtils.isEmpty(item.get("popjoinmodel"))) {
					if (item.getString("popjoinmodel").trim().equals("Y")
							|| item.getString("popjoinmodel").trim().equals("N")) {
						bcomb.setPopjoinmodel(item.getString("popjoinmodel").trim());
					} else {
						bcomb.setPopjoinmodel("N");
					}
				}

				if (!StringUtils.isEmpty(item.get("prcmode"))) {
					bcomb.setPrcmode(item.getString("prcmode").trim());
					// prcmode "1" needs a disprice above 0. "2" needs a disrate from 0 to 1
					// inclusive. "3" needs a disamt above 0. Any other value rejects the row.
					if (item.getString("prcmode").trim().equals("1")) {
						if (StringUtils.isEmpty(item.get("disprice"))) {
							item.put("errmsg", "折后价不能为空！");
							errarray.add(item);
							continue;
						} else if (item.getDouble("disprice") <= 0) {
							item.put("errmsg", "折后价不能小于或等于0！");
							errarray.add(item);
							continue;
						} else {
							bcomb.setDisprice(item.getDouble("disprice"));
						}
					} else {
						if (item.getString("prcmode").trim().equals("2")) {
							if (StringUtils.isEmpty(item.get("disrate"))) {
								// The message includes the row number. Because this exception is
								// caught below, it still only rejects this row.
								throw new ServiceException("10000", "第[{0}]行折扣率不能为空！", row);
							}
							if (item.getDouble("disrate") < 0 || item.getDouble("disrate") > 1) {
								item.put("errmsg", "折扣率必须在0-1之间！");
								errarray.add(item);
								continue;
							} else {
								bcomb.setDisrate(item.getDouble("disrate"));
							}
						} else {
							if (item.getString("prcmode").trim().equals("3")) {
								if (StringUtils.isEmpty(item.get("disamt"))) {
									item.put("errmsg", "折扣金额不能为空！");
									errarray.add(item);
									continue;
								} else if (item.getDouble("disamt") <= 0) {
									item.put("errmsg", "折扣金额不能小于或等于0！");
									errarray.add(item);
									continue;
								} else {
									bcomb.setDisamt(item.getDouble("disamt"));
								}
							} else {
								item.put("errmsg", "折扣形式[" + item.getString("prcmode") + "]无效！");
								errarray.add(item);
								continue;
							}
						}
					}
				}

				// Each limit is set only when it is present and not blank. A value that is not a
				// number throws, and the catch below records the row as an error.
				if (!StringUtils.isEmpty(item.get("orderlimit"))
						&& !(item.getString("orderlimit").trim().equals(""))) {
					bcomb.setOrderlimit(item.getDouble("orderlimit"));
				}
				if (!StringUtils.isEmpty(item.get("custdaylimit"))
						&& !(item.getString("custdaylimit").trim().equals(""))) {
					bcomb.setCustdaylimit(Double.parseDouble(item.getString("custdaylimit").trim()));
				}
				if (!StringUtils.isEmpty(item.get("custtotlimit"))
						&& !(item.getString("custtotlimit").trim().equals(""))) {
					bcomb.setCusttotlimit(Double.parseDouble(item.getString("custtotlimit").trim()));
				}
				if (!StringUtils.isEmpty(item.get("topicdaylimit"))
						&& !(item.getString("topicdaylimit").trim().equals(""))) {
					bcomb.setTopicdaylimit(Double.parseDouble(item.getString("topicdaylimit").trim()));
				}
				if (!StringUtils.isEmpty(item.get("topictotlimit"))
						&& !(item.getString("topictotlimit").trim().equals(""))) {
					bcomb.setTopictotlimit(Double.parseDouble(item.getString("topictotlimit").trim()));
				}

				// 行号
				bcomb.setRowno(item.getInteger("rowno"));

				bcomb.setPh_key(ids.get(i));
				bcomb.setPh_timestamp(new Date());
				bcomb.setEnt_id(session.getEnt_id());
				bcomb.setBillno(billno);
				bcomb.setPopsetmodel("2");
				// The row is counted as a success only after the insert succeeds. A failed insert
				// goes to errarray through the catch.
				storage.insert(bcomb, "PopEventDetail");
				successList.add(item);
			} catch (Exception e) {
				item.put("errmsg", e.getMessage());
				errarray.add(item);
				continue;
			}

		}
	}
	

}
