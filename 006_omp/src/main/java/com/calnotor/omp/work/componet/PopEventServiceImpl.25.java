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

@Component("omp.work.event")
public class PopEventServiceImpl extends BillCommonServiceImpl<PopEventHeadBean> implements PopEventService, Runnable {

    /**
     * Import check for combination rows: validates each imported row against the
     * header and the existing detail lines, resolves master data through remote
     * searches, and inserts the accepted rows.
     */
    public void checkCommon_CombImport2(ServiceSession session, JSONArray array, String billno, String billmoduleid, JSONArray errarray, JSONArray successList, JSONObject impconfig) throws Exception {

		//查询导入必要信息
		JSONObject json = new JSONObject();
		json.put("billno", billno);
		PopEventHeadBean bh = doSearchOne(json, PopEventHeadBean.class);
		int row = 0;	//行号

		String corpid = bh.getCorpid();

		FStorageOperations fso = this.getStorageOperations();
		Criteria cri = new Criteria();
		Query query = new Query();
		JSONArray data = new JSONArray();

		//为每行生成唯一ID
		List<Long> ids = UniqueID.getUniqueIDArray(array.size());

		/**
		 * 创建对象处理
		 */
		FMybatisTemplate storage = null;
		// Inserts go through the MyBatis template, so the storage operations must be an
		// FMybatisTemplate at runtime.
		storage = (FMybatisTemplate)this.getStorageOperations();

		String mktStr = "";

		if (bh.getMktid() != null) {
			cri = Criteria.where("billno").is(billno);
			query = new Query(cri);
			List<BillMktBean> mktlist = fso.select(query, BillMktBean.class);
			// This throw is outside the per-row try, so it aborts the whole import before any row
			// is processed.
			if (mktlist.size() < 1) {
				throw new ServiceException("10000", "导入组合范围前需要先建立门店范围列表！", new Object[0]);
			} else {
				for (int k = 0; k < mktlist.size(); k++) {
					mktStr += "," + mktlist.get(k).getMktid();
				}
				// Drops the leading comma of the joined list. For example, ",M1,M2" becomes
				// "M1,M2", which is then sent as org_code in the counter search.
				mktStr = mktStr.substring(1);
			}
		}

		// 导入模板中是否有折扣形式
		boolean ibhaveprcmode = ishavefield(impconfig == null ? "" : MapUtils.getString(impconfig, "impfields", ""), "prcmode");
		// 导入模板中是否有承担方式
		boolean ibhavefdmode = ishavefield(impconfig == null ? "" : MapUtils.getString(impconfig, "impfields", ""), "fdmode");

		for(int i = 0; i < array.size(); i++) {
			JSONObject item = new JSONObject(array.getJSONObject(i));
            // Placeholder row number (index plus 2, assuming a header line and 1-based rows) used
            // until the row's own rowno is read below.
            row = i+2;
            try {

                if(item.get("rowno")==null || item.getString("rowno").trim().equalsIgnoreCase("")) {
                    item.put("errmsg", "导入行号不能为空或有空内容的行!");
                    errarray.add(item);
                } else {

                    // The discount form and the sharing mode are mandatory only when the row joins
                    // (popjoinmodel Y) and the template actually has that column.
                    if (MapUtils.getString(item, "popjoinmodel", "N").equalsIgnoreCase("Y")) {
                        // 折扣形式
                        if (ibhaveprcmode && StringUtils.isEmpty(item.get("prcmode"))) {
                            item.put("errmsg", "折扣形式不能为空！");
                            errarray.add(item);
                            continue;
                        }

                        // 承担方式
                        if (ibhavefdmode && StringUtils.isEmpty(item.get("fdmode"))) {
                            item.put("errmsg", "促销承担方式不能为空！");
                            errarray.add(item);
                            continue;
                        }
                    }

					// From here on, row holds the row's own rowno. That is the number reported by
					// the ServiceException on an empty discount rate.
					row = item.getInteger("rowno");

                    //导入模板行是否重复检验
					//1.对比单据和导入数据是否有重复行
					String isrepeat = "N";//是否重复
					int repeatrow = 0; //重复行
					String code = "";//重复行供应商
					List<PopEventDetailBean> pdlist = bh.getPopeventdetail();
					// Only existing lines with popsetmodel "2" (combination lines) count as
					// duplicates. The detail list was loaded once before the loop, so rows
					// inserted in this run are not in it. Duplicates within the file are caught by
					// the second check instead.
					for (int j = 0; j < pdlist.size(); j++) {
						if(pdlist.get(j).getPopsetmodel().equals("2")) {
							if (MapUtils.getString(item, "supid", "").equalsIgnoreCase(Utils.nvl(pdlist.get(j).getSupid(), "")) && MapUtils.getString(item, "catcode", "").equalsIgnoreCase(Utils.nvl(pdlist.get(j).getCatcode(), "")) &&
									MapUtils.getString(item, "ppcode", "").equalsIgnoreCase(Utils.nvl(pdlist.get(j).getPpcode(), "")) && MapUtils.getString(item, "mfid", "").equalsIgnoreCase(Utils.nvl(pdlist.get(j).getMfid(), "")) &&
									MapUtils.getString(item, "combcode", "").equalsIgnoreCase(Utils.nvl(pdlist.get(j).getCombcode(), ""))) {
								repeatrow = pdlist.get(j).getRowno();
								code = pdlist.get(j).getSupid();
								isrepeat = "Y";
								break;
							}
						}
					}

					if(isrepeat.equalsIgnoreCase("Y")) {
						item.put("errmsg", "供应商、柜组、品类、品牌、组合码与单据导入行号[" + repeatrow + "]行一致！");
						errarray.add(item);
						continue;
					}

					//2.对比导入数据之间是否有重复行
					isrepeat = "N";//是否重复
					repeatrow = 0; //重复行
					// Compares only with later rows in the file. For a duplicated pair, the
					// earlier row is rejected and the later one is still checked on its own, so
					// the last occurrence can be inserted. This check trims and is case-sensitive,
					// unlike the comparison with existing bill lines above.
					for (int j = i+1; j < array.size(); j++) {
						JSONObject item0 = new JSONObject(array.getJSONObject(j));
						int row0 = item0.getInteger("rowno");
						if (MapUtils.getString(item, "supid", "").trim().equals(MapUtils.getString(item0, "supid", "").trim()) && MapUtils.getString(item, "catcode", "").trim().equals(MapUtils.getString(item0, "catcode", "").trim()) &&
								MapUtils.getString(item, "ppcode", "").trim().equals(MapUtils.getString(item0, "ppcode", "").trim()) && MapUtils.getString(item, "mfid", "").trim().equals(MapUtils.getString(item0, "mfid", "").trim()) &&
								MapUtils.getString(item, "combcode", "").trim().equals(MapUtils.getString(item0, "combcode", "").trim())) {
							isrepeat = "Y";
							repeatrow = row0;
							break;
						}
					}

					if(isrepeat.equalsIgnoreCase("Y")) {
						item.put("errmsg", "供应商、柜组、品类、品牌、组合码与第["+ repeatrow + "]行一致！");
						errarray.add(item);
						continue;
					}

					JSONObject jsonpara = new JSONObject();
					ServiceResponse response = null;
					JSONObject jobj = new JSONObject();
					PopEventDetailBean bcomb = new PopEventDetailBean();

					//2 判断门店、供应商、柜组、品类、品牌、组合吗是否为空
					// 2.1.门店
					if(!StringUtils.isEmpty(item.get("mktid"))){

						boolean isallmkt = false;
						// "ALL" is matched case-insensitively after trimming. It skips both the
						// remote lookup and the bill store-range check.
						if(item.getString("mktid").trim().toUpperCase().equals("ALL")) {
							isallmkt=true;
						}

						if(isallmkt==false) {
							jsonpara.clear();
							jsonpara.put("code", item.getString("mktid").trim());
							jsonpara.put("jygs", corpid);
							response = RestClientUtils.getRestUtils().sendRequest(session, "ocm.mdm.org.search", jsonpara.toJSONString());
							jobj = (JSONObject)response.getData();
							// total_results is read as a number. Only exactly one match is
							// accepted. Zero means not found, and more than one is reported as a
							// duplicate in master data.
							if(Double.parseDouble(jobj.get("total_results").toString())<1) {
								item.put("errmsg", "门店[" + item.getString("mktid") + "]不存在！");
								errarray.add(item);
								continue;
							} else if(Double.parseDouble(jobj.get("total_results").toString())>1) {
								item.put("errmsg", "门店[" + item.getString("mktid") + "]在系统中有重复！");
								errarray.add(item);
								continue;
							} else {
								JSONObject orgdata = (JSONObject)(((JSONArray)jobj.get("organization")).getJSONObject(0));
								bcomb.setMktid(orgdata.get("code").toString());
								bcomb.setMktid_name("[" + orgdata.get("code").toString() + "]" + orgdata.get("name").toString());

                                // The store-range check applies only when the header carries a
                                // store. Otherwise any existing store is accepted.
                                if(bh.getMktid() != null && !bh.getMktid().equalsIgnoreCase("")){
                                    cri = Criteria.where("billno").is(billno).and("mktid").is(item.getString("mktid").trim());
                                    query = new Query(cri);
                                    if(fso.select(query, BillMktBean.class).size()<=0) {
                                        item.put("errmsg", "门店[" + item.getString("mktid") + "]不在单据门店范围内！");
                                        errarray.add(item);
                                        continue;
                                    }
                                }

								// mktStr is declared outside the loop and is overwritten here.
								// Every later row's counter lookup uses this store until another
								// row names a specific store. Rows with "ALL" or no store keep
								// whatever value came before.
								mktStr = item.getString("mktid");
							}
						} else {
							bcomb.setMktid("ALL");
							bcomb.setMktid_name("[ALL]所有");
						}
					}

					// 2.2.供应商
					if(!StringUtils.isEmpty(item.get("supid"))){
						jsonpara.clear();
						jsonpara.put("code", item.getString("supid").trim());
						jsonpara.put("jygs", corpid);
						response = RestClientUtils.getRestUtils().sendRequest(session, "ocm.mdm.supplier.search", jsonpara.toJSONString());
						jobj = (JSONObject)response.getData();
						if(Double.parseDouble(jobj.get("total_results").toString())<1) {
							item.put("errmsg", "供应商[" + item.getString("supid") + "]不存在！");
							errarray.add(item);
							continue;
						} else if(Double.parseDouble(jobj.get("total_results").toString())>1) {
							item.put("errmsg", "供应商[" + item.getString("supid") + "]在系统中有重复！");
							errarray.add(item);
							continue;
						} else {
							JSONObject supdata = (JSONObject)(((JSONArray)jobj.get("vendor")).getJSONObject(0));
                            bcomb.setSupid(MapUtils.getString(supdata, "code", ""));
                            bcomb.setSupid_name("[" + MapUtils.getString(supdata, "code", "") + "]" + MapUtils.getString(supdata, "name", ""));
						}
					}

					// 2.3.柜组
					if(!StringUtils.isEmpty(item.get("mfid")) && !item.getString("mfid").trim().equals("")){
						jsonpara.clear();
						jsonpara.put("code", item.getString("mfid").trim());
						jsonpara.put("org_code", mktStr);
						jsonpara.put("jygs", corpid);
						response = RestClientUtils.getRestUtils().sendRequest(session, "ocm.mdm.manaframe.search", jsonpara.toJSONString());
						jobj = (JSONObject)response.getData();
						if(Double.parseDouble(jobj.get("total_results").toString())<1) {
							item.put("errmsg", "柜组[" + item.getString("mfid") + "]不存在！");
							errarray.add(item);
							continue;
						} else if(Double.parseDouble(jobj.get("total_results").toString())>1) {
							item.put("errmsg", "柜组[" + item.getString("mfid") + "]在系统中有重复！");
							errarray.add(item);
							continue;
						} else {

							JSONObject mfdata = (JSONObject)(((JSONArray)jobj.get("manaframe")).getJSONObject(0));
							bcomb.setMfid(mfdata.get("code").toString());
							bcomb.setMfid_name("[" + mfdata.get("code").toString() + "]" + mfdata.get("name").toString());
						}
					}

					// 2.4.品类
					if(!StringUtils.isEmpty(item.get("catcode")) && !item.getString("catcode").trim().equals("")){
						jsonpara.clear();
						jsonpara.put("code", item.getString("catcode").trim());
						jsonpara.put("jygs", corpid);
						response = RestClientUtils.getRestUtils().sendRequest(session, "ocm.mdm.manacat.search", jsonpara.toJSONString());
						jobj = (JSONObject)response.getData();
						if(Double.parseDouble(jobj.get("total_results").toString())<1) {
							item.put("errmsg", "商品类别[" + item.getString("catcode") + "]不存在！");
							errarray.add(item);
							continue;
						} else if(Double.parseDouble(jobj.get("total_results").toString())>1) {
							item.put("errmsg", "商品类别[" + item.getString("catcode") + "]在系统中有重复！");
							errarray.add(item);
							continue;
						} else {
							JSONObject catdata = (JSONObject)(((JSONArray)jobj.get("category")).getJSONObject(0));
							bcomb.setCatcode(catdata.get("code").toString());
							bcomb.setCatcode_name("[" + catdata.get("code").toString() + "]" + catdata.get("name").toString());
						}
					}

					// 2.5.品牌
					if(!StringUtils.isEmpty(item.get("ppcode")) && !item.getString("ppcode").trim().equals("")){
						jsonpara.clear();
						jsonpara.put("code", item.getString("ppcode").trim());
						jsonpara.put("jygs", corpid);
						response = RestClientUtils.getRestUtils().sendRequest(session, "ocm.mdm.brand.search", jsonpara.toJSONString());
						jobj = (JSONObject)response.getData();
						if(Double.parseDouble(jobj.get("total_results").toString())<1) {
							item.put("errmsg", "品牌[" + item.getString("ppcode") + "]不存在！");
							errarray.add(item);
							continue;
						} else if(Double.parseDouble(jobj.get("total_results").toString())>1) {
							item.put("errmsg", "品牌[" + item.getString("ppcode") + "]在系统中有重复！");
							errarray.add(item);
							continue;
						} else {
							JSONObject ppdata = (JSONObject)(((JSONArray)jobj.get("brand")).getJSONObject(0));
							bcomb.setPpcode(ppdata.get("code").toString());
							bcomb.setPpcode_name("[" + ppdata.get("code").toString() + "]" + ppdata.get("name").toString());
						}
					}

					// 2.6.组合码
					if(!StringUtils.isEmpty(item.get("combcode"))) {
						jsonpara.clear();
						jsonpara.put("billno", item.getString("combcode").trim());
						jsonpara.put("corpid", corpid);
						jsonpara.put("billstatus", "Y");//已审核的
						jsonpara.put("billmoduleid", "6001102");
						GroupCodeHeadBean bh_comb = doSearchOne(jsonpara, GroupCodeHeadBean.class);
						if (bh_comb == null) {
							item.put("errmsg", "组合码[" + item.getString("combcode") + "]不存在！");
							errarray.add(item);
							continue;
						} else {
							bcomb.setCombcode(bh_comb.getBillno());
							bcomb.setCombcode_name(bh_comb.getPopgroupname());
						}
					}

					// 2.7.多供应商折扣分担
					if(!StringUtils.isEmpty(item.get("supzkfd"))){

						boolean ibchecksupzkfd = true;
						String supzkfd = item.getString("supzkfd");
						// The pattern "[|]" splits on a literal pipe. An expected value looks like
						// "S1#0.6|S2#0.4". Java's split drops trailing empty pieces, so "S1#0.6|"
						// passes, while a leading or inner empty piece is rejected.
						for(String sups : supzkfd.split("[|]")) {

							if(!ibchecksupzkfd) {
								break;
							}

							if(StringUtils.isEmpty(sups)) {
								item.put("errmsg", "多供应商折扣分担[" + supzkfd + "]格式不对！");
								errarray.add(item);
								ibchecksupzkfd = false;
								break;
							}

							// Each piece must have exactly a supplier and a rate. "S1#" splits to
							// one element and "S1#0.5#x" to three, and both are rejected. The
							// rates are not summed or range-checked here.
							if(sups.split("#").length != 2) {
								item.put("errmsg", "多供应商折扣分担[" + supzkfd + "]格式不对！");
								errarray.add(item);
								ibchecksupzkfd = false;
								break;
							}

							String supid_row = sups.split("#")[0];
							if(StringUtils.isEmpty(supid_row)) {
								item.put("errmsg", "多供应商折扣分担[" + supzkfd + "]格式不对！");
								errarray.add(item);
								ibchecksupzkfd = false;
								break;
							}

							String rate = sups.split("#")[1];
							if(!this.isNumber(rate)) {
								item.put("errmsg", "多供应商折扣分担[" + supzkfd + "]格式不对！");
								errarray.add(item);
								ibchecksupzkfd = false;
								break;
							}

                            jsonpara.clear();
                            jsonpara.put("code", supid_row);
                            jsonpara.put("jygs", corpid);
                            response = RestClientUtils.getRestUtils().sendRequest(session, "ocm.mdm.supplier.search", jsonpara.toJSONString());
                            jobj = (JSONObject)response.getData();
                            if(Double.parseDouble(jobj.get("total_results").toString())<1) {
                                item.put("errmsg", "供应商[" + supid_row + "]不存在！");
                                errarray.add(item);
                                ibchecksupzkfd = false;
                                break;
                            }
                        }

						// The inner loop can only break, so this skips the row once any piece
						// failed. Its error was already recorded inside the loop.
						if(!ibchecksupzkfd) {
							continue;
                        }

						bcomb.setSupzkfd(item.getString("supzkfd"));
					}

					// 2.7.参与容联判断
					if(!StringUtils.isEmpty(item.get("popjoinmodel"))) {
					    // Anything other than an exact "Y" or "N" after trimming is stored as "N".
					    if(item.getString("popjoinmodel").trim().equals("Y") || item.getString("popjoinmodel").trim().equals("N")) {
                            bcomb.setPopjoinmodel(item.getString("popjoinmodel").trim());
                        } else {
                            bcomb.setPopjoinmodel("N");
                        }
                    } else {
                        bcomb.setPopjoinmodel("N");
                    }

					// 2.8.折扣形式
                    if(!StringUtils.isEmpty(item.get("prcmode"))) {
					    bcomb.setPrcmode(item.getString("prcmode").trim());

					    // Each discount form requires its own value: 1 needs disprice above 0, 2
					    // needs disrate in 0..1 inclusive, and 3 needs disamt above 0. Any other
					    // code rejects the row.
					    if(MapUtils.getString(item, "prcmode", "").trim().equals("1")) {	// 促销价
                            if(StringUtils.isEmpty(item.get("disprice"))) {
                                item.put("errmsg", "折后价不能为空！");
                                errarray.add(item);
                                continue;
                            }

                            if(item.getDouble("disprice")<=0) {
                                item.put("errmsg", "折后价不能小于或等于0！");
                                errarray.add(item);
                                continue;
                            }
                            bcomb.setDisprice(item.getDouble("disprice"));
                        } else if(MapUtils.getString(item, "prcmode", "").trim().equals("2")) {	// 折扣率

                            if(StringUtils.isEmpty(item.get("disrate"))) {
                                throw new ServiceException("10000", "第[{0}]行折扣率不能为空！", new Object[]{row});
                            }

                            if(item.getDouble("disrate")<0 || item.getDouble("disrate")>1) {
                                item.put("errmsg", "折扣率必须在0-1之间！");
                                errarray.add(item);
                                continue;
                            }

                            bcomb.setDisrate(item.getDouble("disrate"));
                        } else if(MapUtils.getString(item, "prcmode", "").trim().equals("3")) {	// 折扣金额

                            if(StringUtils.isEmpty(item.get("disamt"))) {
                                item.put("errmsg", "折扣金额不能为空！");
                                errarray.add(item);
                                continue;
                            }

                            if(item.getDouble("disamt")<=0) {
                                item.put("errmsg", "折扣金额不能小于或等于0！");
                                errarray.add(item);
                                continue;
                            }

                            bcomb.setDisamt(item.getDouble("disamt"));
                        } else {
                            item.put("errmsg", "折扣形式[" + item.getString("prcmode") + "]无效！");
                            errarray.add(item);
                            continue;
                        }
                    }

                    // 2.9.承担方式
                    if(!StringUtils.isEmpty(item.get("fdmode"))) {

					    // 承担值
                        if(StringUtils.isEmpty(item.get("popzkfd"))) {
                            item.put("errmsg", "促销承担值不能为空！");
                            errarray.add(item);
                            continue;
                        }

                        // Codes 2, 3, 4 and 6 are ratios and must lie in 0..1 inclusive. Codes 1
                        // and 5 are amounts and must not be negative. popzkfd is required whenever
                        // a sharing mode is given.
                        if(item.getString("fdmode").trim().equals("2") || item.getString("fdmode").trim().equals("3") || item.getString("fdmode").trim().equals("4") || item.getString("fdmode").trim().equals("6")) {	// 新扣率，售价承担比例，进价承担比例，新毛利率

                            if(item.getDouble("popzkfd")<0 || item.getDouble("popzkfd")>1) {
                                String columnname = "";
                                if(item.getString("fdmode").trim().equals("2")) { columnname = "新扣率"; } else if(item.getString("fdmode").trim().equals("3")) { columnname = "售价承担比例"; } else if(item.getString("fdmode").trim().equals("4")) { columnname = "进价承担比例"; } else if(item.getString("fdmode").trim().equals("6")) { columnname = "新毛利率"; }

                                item.put("errmsg", columnname + "必须在0-1之间！");
                                errarray.add(item);
                                continue;
                            }

                        } else if(item.getString("fdmode").trim().equals("1") || item.getString("fdmode").trim().equals("5")) {	// 新进价，承担金额

                            String columnname = "";
                            if(item.getString("fdmode").trim().equals("1")) { columnname = "新进价"; } else if(item.getString("fdmode").trim().equals("5")) { columnname = "承担金额"; }

                            if(item.getDouble("popzkfd")<0) {
                                item.put("errmsg", columnname + item.getDouble("popzkfd") + "不能小于0！");
                                errarray.add(item);
                                continue;
                            }
                        } else {
                            item.put("errmsg", "促销承担方式" + item.getString("fdmode") + "无效！");
                            errarray.add(item);
                            continue;
                        }

                        bcomb.setFdmode(item.getString("fdmode").trim());
                        bcomb.setPopzkfd(item.getDouble("popzkfd"));
                    }

					//3 判断订货限量
					if(!StringUtils.isEmpty(item.get("orderlimit"))&&!item.getString("orderlimit").trim().equals("")) {
						bcomb.setOrderlimit(item.getDouble("orderlimit"));
					}

					//4 判断会员单日限量
					if(!StringUtils.isEmpty(item.get("custdaylimit"))&&!item.getString("custdaylimit").trim().equals("")) {
						// Limits are parsed as doubles. A non-numeric value throws and is recorded
						// by the catch below as that row's error.
						bcomb.setCustdaylimit(Double.parseDouble(item.getString("custdaylimit").trim()));
					}

					//4 判断会员累计限量
					if(!StringUtils.isEmpty(item.get("custtotlimit"))&&!item.getString("custtotlimit").trim().equals("")) {
						bcomb.setCusttotlimit(Double.parseDouble(item.getString("custtotlimit").trim()));
					}

					//5 判断单日限量(topicdaylimit)
					if(!StringUtils.isEmpty(item.get("topicdaylimit"))&&!item.getString("topicdaylimit").trim().equals("")) {
						bcomb.setTopicdaylimit(Double.parseDouble(item.getString("topicdaylimit").trim()));
					}

					//6 判断累计限量(topictotlimit)
					if(!StringUtils.isEmpty(item.get("topictotlimit"))&&!item.getString("topictotlimit").trim().equals("")) {
						bcomb.setTopictotlimit(Double.parseDouble(item.getString("topictotlimit").trim()));
					}

					//其他初始化
					//7 行号
					bcomb.setRowno(item.getInteger("rowno"));
					//8 key值
					bcomb.setPh_key(ids.get(i));
					//9 时间戳
					bcomb.setPh_timestamp(new Date());
					//10 租户id
					bcomb.setEnt_id(session.getEnt_id());
					// 11 设置单据号
					bcomb.setBillno(billno);
					//设置组合模式
					bcomb.setPopsetmodel("2");
					/**
					 * 插入
					 */
					storage.insert(bcomb, "PopEventDetail");

					//将成功的返回前台
					successList.add(item);
				}
			}
			catch (Exception e) {
                item.put("errmsg", e.getMessage());
                errarray.add(item);
			}
		}

	}


}
