package com.calnotor.omp.work.componet.couponactivity;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.calnotor.ocp.common.billservice.BillCommonServiceImpl;
import com.calnotor.ocp.common.entity.ServiceResponse;
import com.calnotor.ocp.common.entity.ServiceSession;
import com.calnotor.ocp.common.exception.ServiceException;
import com.calnotor.ocp.common.util.RestClientUtils;
import com.calnotor.ocp.common.util.UniqueID;
import com.calnotor.omd.storage.FMybatisTemplate;
import com.calnotor.omd.storage.FStorageOperations;
import com.calnotor.omp.work.entity.common.BillMktBean;
import com.calnotor.omp.work.entity.couponactivity.BillAccntTypeGoodsBean;
import com.calnotor.omp.work.entity.couponactivity.BillAccntTypeHeadBean;
import java.util.Date;
import java.util.List;
import java.util.Objects;

import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.stereotype.Component;
import org.springframework.util.StringUtils;

@Component(value = "omp.work.billaccnttype")
public class BillAccntTypeServiceImpl extends BillCommonServiceImpl<BillAccntTypeHeadBean> implements BillAccntTypeService {
	public void checkCommon_GoodsImport3(ServiceSession session, JSONArray array, String billno,
			String billmoduleid, JSONArray errarray, JSONArray successList) throws Exception {
		int row = 0;
		JSONObject json = new JSONObject();
		json.put("billno", billno);
		BillAccntTypeHeadBean bh = (BillAccntTypeHeadBean) this.doSearchOne(json, BillAccntTypeHeadBean.class);
		//单据主体营业公司
		String corpid = bh.getCorpid();
		FStorageOperations fso = this.getStorageOperations();
		// Re-importing replaces earlier imported lines: every goods line of this bill with
		// popsetmodel "1" is deleted before any row is checked, so rows rejected below are not
		// restored.
		Criteria cri = Criteria.where("billno").is(billno).and("popsetmodel").is("1");
		Query query = new Query(cri);
		fso.delete(query, BillAccntTypeGoodsBean.class);
		JSONArray array2 = new JSONArray();
		// One key is reserved per input row and picked by the row index, so a rejected row leaves
		// its key unused rather than shifting the keys of later rows.
		List<Long> ids = UniqueID.getUniqueIDArray(array.size());
		FMybatisTemplate storage = null;
		storage = (FMybatisTemplate) this.getStorageOperations();
		for (int i = 0; i < array.size(); i++) {
			JSONObject item = new JSONObject(array.getJSONObject(i));
			// Reported row numbers are offset by two, so the first array element is shown as row
			// 2.
			row = i + 2;
			try {
				if (StringUtils.isEmpty(item.getString("gbbarcode")) || StringUtils.isEmpty(item.getString("mktid"))) {
					throw new ServiceException("10000",
							"第[{0}]行的门店或商品条码不能为空，请输入！", new Object[] { row });
				}
				//商品检查重复
				for (int j = i + 1; j < array.size(); j++) {
					JSONObject item0 = new JSONObject(array.getJSONObject(j));
					int row0 = j + 2;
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
				jsonpara.put("jygs", corpid);
				response = RestClientUtils.getRestUtils().sendRequest(session, "ocm.mdm.org.search",
						jsonpara.toJSONString());
				jobj = (JSONObject) response.getData();
				// total_results is parsed as a number. Below 1 means the store is unknown and
				// above 1 means it is ambiguous, so only an exact single match reaches
				// getJSONObject(0).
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
				// Any popjoinmodel other than exactly "Y" or "N", including a missing one, is
				// stored as "N".
				if (!"Y".equals(item.get("popjoinmodel")) && !"N".equals(item.get("popjoinmodel"))) {
					bgoods.setPopjoinmodel("N");
				} else {
					bgoods.setPopjoinmodel(item.get("popjoinmodel").toString());
				}
				bgoods.setPopzkfd(1.0);
				bgoods.setPh_key(ids.get(i));
				bgoods.setPh_timestamp(new Date());
				bgoods.setEnt_id(session.getEnt_id());
				bgoods.setBillno(billno);
				// Imported lines are always written with popsetmodel "1", which is the value the
				// delete at the start of this method clears.
				bgoods.setPopsetmodel("1");
				storage.insert(bgoods, "baccnttypegoodsdet");
				successList.add(item);
			} catch (Exception e) {
				item.put("errmsg", e.getMessage());
				errarray.add(item);
			}
		}
	}

	public void checkCommon_GoodsImport4(ServiceSession session, JSONArray array, String billno,
			String billmoduleid, JSONArray errarray, JSONArray successList) throws Exception {
		int row = 0;
		JSONObject json = new JSONObject();
		json.put("billno", billno);
		BillAccntTypeHeadBean bh = (BillAccntTypeHeadBean) this.doSearchOne(json, BillAccntTypeHeadBean.class);
		FStorageOperations fso = this.getStorageOperations();
		Criteria cri = new Criteria();
		Query query = new Query();
		JSONArray array2 = new JSONArray();
		List<Long> ids = UniqueID.getUniqueIDArray(array.size());
		FMybatisTemplate storage = null;
		storage = (FMybatisTemplate) this.getStorageOperations();

		for (int i = 0; i < array.size(); i++) {
			JSONObject item = new JSONObject(array.getJSONObject(i));
			// Unlike the other import, row numbers here start at 1, and validation failures are
			// recorded directly with continue instead of being thrown.
			row = i + 1;
			try {
				if (StringUtils.isEmpty(item.getString("gbbarcode")) || StringUtils.isEmpty(item.getString("mktid"))) {
					item.put("errmsg", "第[" + row + "]行的门店或商品条码不能为空，请输入！");
					errarray.add(item);
					continue;
				}
				//商品检查重复
				String isrepeat = "N";
				int repeatrow = 0;
				String code = "";
				// Duplicates are checked only against the lines already stored on the bill head,
				// and only those with popsetmodel "1" or "7". Stores match when they are equal or
				// when either side is "ALL". The barcode matches the line's gbid or gbbarcode,
				// trimmed and case-insensitive.
				List<BillAccntTypeGoodsBean> pdlist = bh.getBaccnttypegoodsdet();
				for (int j = 0; j < pdlist.size(); j++) {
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
						repeatrow = j + 1;
						code = pdlist.get(j).getGbid();
						isrepeat = "Y";
						break;
					}
				}

				if (isrepeat.equalsIgnoreCase("Y")) {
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
					// The store value "ALL", in any case and with surrounding spaces ignored,
					// skips the store lookup and the scope check.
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
				jsonpara.put("barcode", item.get("gbbarcode"));
				// The goods lookup sends the row's raw mktid, so for an "ALL" row the text "ALL"
				// is passed as org_code.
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


	public void checkCommon_SupImport(ServiceSession session, JSONArray array, String billno,String billmoduleid,
			JSONArray errarray, JSONArray successList)throws Exception {
		// The module checks are independent ifs; a module id that matches neither branch imports
		// nothing and reports no error.
		if (billmoduleid.equals("6003101_3") || billmoduleid.equals("7005101_3")) {
			checkCommon_SupImport1(session, array, billno, billmoduleid, errarray, successList);
		}
		if (billmoduleid.equals("6003102_3")) {
			checkCommon_SupImport2(session, array, billno, billmoduleid, errarray, successList);
		}
	}

}
