package com.calnotor.omp.work.componet;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.calnotor.ocp.common.billservice.BillCommonServiceImpl;
import com.calnotor.ocp.common.entity.ServiceResponse;
import com.calnotor.ocp.common.entity.ServiceSession;
import com.calnotor.ocp.common.util.RestClientUtils;
import com.calnotor.ocp.common.util.UniqueID;
import com.calnotor.omd.storage.FMybatisTemplate;
import com.calnotor.omd.storage.FStorageOperations;
import com.calnotor.omp.work.entity.common.BillMktBean;
import com.calnotor.omp.work.entity.event.PopEventDetailBean;
import com.calnotor.omp.work.entity.event.PopEventHeadBean;
import com.calnotor.omp.work.service.PopEventService;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.stereotype.Component;
import org.springframework.util.StringUtils;

@Component(value = "omp.work.event")
public class PopEventServiceImpl extends BillCommonServiceImpl<PopEventHeadBean> implements PopEventService,Runnable {
	
	/**
	 * Validates supplier-import rows against bill billno and inserts each valid row as a
	 * popsetmodel "3" detail; rejected rows go to errarray with errmsg, accepted rows to
	 * successList. Rows are handled independently, so earlier rows stay inserted when a later one
	 * fails.
	 */
	public void checkCommon_SupImport2(ServiceSession session, JSONArray array, String billno, String billmoduleid, JSONArray errarray, JSONArray successList, JSONObject impconfig) throws Exception {

		int row = 0;
		JSONObject json = new JSONObject();
		
		json.put("billno", billno);
		
		// 获取单据信息
		PopEventHeadBean bh = (PopEventHeadBean) doSearchOne(json, PopEventHeadBean.class);
		
		String corpid = bh.getCorpid();
		
		// 单据
		FStorageOperations fso = getStorageOperations();
		Criteria cri = new Criteria();
		
		Query query = new Query();

		JSONArray jsarray = new JSONArray();
		// One id per input row, indexed by i, so each inserted detail gets ids.get(i) as its key
		// even when other rows are skipped.
		List<Long> ids = UniqueID.getUniqueIDArray(array.size());
		FMybatisTemplate storage = null;
		
		storage = (FMybatisTemplate) getStorageOperations();
		
		for (int i = 0; i < array.size(); i++) {

			JSONObject item = new JSONObject(array.getJSONObject(i));

			// Default row number before rowno is read; rowno then replaces it.
			row = 2 + i;

			try {

				// A missing or blank rowno rejects the row before any other check, because later
				// duplicate messages report rowno values.
				if(item.get("rowno")==null||item.getString("rowno").trim().equalsIgnoreCase("")){
					
					item.put("errmsg", "导入行号不能为空或有空内容的行！");

					errarray.add(item);
					continue;
				}
				else{
					
					row=item.getInteger("rowno");
				}
				
				// A null supid or mktid throws here on trim, and the catch block records the
				// exception message as the row's error.
				if (!StringUtils.isEmpty(item.getString("supid").trim()) && !StringUtils.isEmpty(item.getString("mktid").trim())) {
					
					// 检查单据明细是否有重复
					
					String isrepeat="N";
					int repeatrow=0;
					String code = ""; 
					List<PopEventDetailBean> pdlist= bh.getPopeventdetail();
					// A row clashes with an existing popsetmodel "3" detail when the supplier
					// matches and the stores match or either side is ALL, so an ALL row conflicts
					// with every store for that supplier.
					for(int j=0 ; j< pdlist.size() ;j++) {
						
						if(pdlist.get(j).getPopsetmodel().equals("3") &&
								(item.getString("mktid").trim().equalsIgnoreCase(pdlist.get(j).getMktid())||
										item.getString("mktid").trim().equalsIgnoreCase("ALL")||pdlist.get(j).getMktid().equalsIgnoreCase("ALL"))
								&& item.getString("supid").trim().equalsIgnoreCase(pdlist.get(j).getSupid()==null?"":pdlist.get(j).getSupid())) {
							
							repeatrow=pdlist.get(j).getRowno();
							code = pdlist.get(j).getSupid();
							isrepeat="Y";
							break;
						}
					}
					
					if(isrepeat.equalsIgnoreCase("Y")) {
						
						item.put("errmsg", "门店和供应商与单据导入行号["+repeatrow+"]行一致！");
						
						errarray.add(item);
						continue;
					}
					
					
					
					isrepeat="N";
					repeatrow=0;
					// Only later rows are scanned, so of two clashing rows the earlier one is
					// rejected and reports the later rowno, while the later one can still be
					// imported. A later row with no rowno throws here and fails this row too.
					for(int j=i+1;j<array.size();j++) {
						 
						JSONObject item0 = new JSONObject(array.getJSONObject(j));
						
						int row0 = item0.getInteger("rowno");
						
						// Supplier comparison here is exact and untrimmed, unlike the trimmed,
						// case-insensitive match against existing details above. Only this row's
						// ALL matches any store; a later ALL row does not flag an earlier specific
						// store.
						if(!(Objects.equals(item.get("supid"), item0.get("supid"))&&
								(item.getString("mktid").trim().toUpperCase().equals(item0.getString("mktid").trim().toUpperCase())
										||item.getString("mktid").trim().equalsIgnoreCase("ALL")							
										))) {
							continue;
						}
						
						isrepeat="Y";
						repeatrow=row0;
						
						break;
					}
					
					if(isrepeat.equalsIgnoreCase("Y")) {
						
						item.put("errmsg", "门店和供应商与第["+repeatrow+"]行一致！");
						errarray.add(item);
						continue;
					}
					
					
					JSONObject jsonpara = new JSONObject();
				
					ServiceResponse response = null;
					JSONObject jobj = new JSONObject();
					PopEventDetailBean bsup = new PopEventDetailBean();
					
					boolean isallmkt = false;
					
					if(item.getString("mktid").trim().toUpperCase().equals("ALL")) {
						
						isallmkt=true;
					}
					
					// 门店
					
					if (!isallmkt) {
						
						jsonpara.clear();
						jsonpara.put("code", item.getString("mktid").trim());
						jsonpara.put("jygs", corpid);
						
						response = RestClientUtils.getRestUtils().sendRequest(session, "ocm.mdm.org.search", jsonpara.toJSONString());
						jobj = (JSONObject)response.getData();
						
						// total_results must be exactly 1; zero means unknown and more than one
						// means ambiguous, and both reject the row.
						if (Double.parseDouble(jobj.get("total_results").toString()) < 1) {
							item.put("errmsg", "门店[" + item.getString("mktid") + "]不存在！");
							
							errarray.add(item);
							continue;
						} else if (Double.parseDouble(jobj.get("total_results").toString()) > 1) {
							item.put("errmsg", "门店[" + item.getString("mktid") + "]在系统中有重复！");

							errarray.add(item);
							continue;
						}
						
						JSONObject orgdata = ((JSONArray) jobj.get("organization")).getJSONObject(0);
						
						bsup.setMktid(orgdata.get("code").toString());
						bsup.setMktid_name("[" + orgdata.get("code").toString() + "]" + orgdata.get("name").toString());
						
						// 判断门店是否在单据门店范围内
						
						if (!bh.getMktid().equalsIgnoreCase("")) {
							
							cri = Criteria.where("billno").is(billno).and("mktid").is(item.getString("mktid").trim());
							query = new Query(cri);

							if (fso.select(query, BillMktBean.class).size() <= 0) {
								item.put("errmsg", "门店[" + item.getString("mktid") + "]不在单据门店范围内！");

								errarray.add(item);
								continue;
							}
						}
					}
					else {
						// An ALL row skips store lookup and the bill store-range check.
						bsup.setMktid("ALL");
						bsup.setMktid_name("[ALL]所有");
					}
					
					// 供应商

					jsonpara.clear();
					jsonpara.put("code", item.getString("supid").trim());
					jsonpara.put("jygs", corpid);
					
					response = RestClientUtils.getRestUtils().sendRequest(session, "ocm.mdm.supplier.search", jsonpara.toJSONString());
					jobj = (JSONObject)response.getData();
					
					if (Double.parseDouble(jobj.get("total_results").toString()) < 1) {
						item.put("errmsg", "供应商[" + item.getString("supid") + "]不存在！");
						errarray.add(item);
						continue;
					} else if (Double.parseDouble(jobj.get("total_results").toString()) > 1) {
						item.put("errmsg", "供应商[" + item.getString("supid") + "]在系统中有重复！");
						errarray.add(item);
						continue;
					}
					
					JSONObject supdata = ((JSONArray) jobj.get("vendor")).getJSONObject(0);
					bsup.setSupid(supdata.get("code").toString());
					bsup.setSupid_name(supdata.get("name").toString());
					
					//是否参与联合促销
					
					if(item.get("popjoinmodel")!=null) {
						
						// Any value other than Y or N is stored as N instead of rejecting the row;
						// an absent value leaves popjoinmodel unset.
						if(!(item.getString("popjoinmodel").trim().equals("Y")) && !(item.getString("popjoinmodel").trim().equals("N"))){
			
							bsup.setPopjoinmodel("N");
						}
						else {
							
							bsup.setPopjoinmodel(item.getString("popjoinmodel").trim());
						}
					}

					//折扣形式判断
					
					if(item.get("prcmode")!=null){
						
						bsup.setPrcmode(item.getString("prcmode").trim());
						
						//折扣率
						
						if(item.getString("prcmode").trim().equals("2")) {
							if(item.get("disrate")==null||item.getString("disrate").trim().equals("")) {
								
								item.put("errmsg", "折扣率不能为空！");

								errarray.add(item);
								continue;
							}
							
							// Discount rate range is inclusive: 0 and 1 pass, 1.2 is rejected.
							if(item.getDouble("disrate")<0||item.getDouble("disrate")>1) {
								
								item.put("errmsg", "折扣率必须在0-1之间！");

								errarray.add(item);
								continue;
							}
							
							bsup.setDisrate(item.getDouble("disrate"));
						}
						else if(item.getString("prcmode").trim().equals("3")){
							
							if(item.get("disamt")==null||item.getString("disamt").trim().equals("")) {
								
								item.put("errmsg", "折扣金额不能为空！");

								errarray.add(item);
								continue;
							}
							
							// Discount amount must be strictly positive, unlike the fdmode 1 and 5
							// values, which accept 0.
							if(item.getDouble("disamt")<=0) {
								
								item.put("errmsg", "折扣金额不能小于或等于0！");

								errarray.add(item);
								continue;
							}
							
							bsup.setDisamt(item.getDouble("disamt"));
						}
						else {
							
							item.put("errmsg", "折扣形式["+item.getString("prcmode")+"]无效！");

							errarray.add(item);
							continue;
						}
						
						//促销承担
						
						if(item.get("fdmode")!=null) {
							
							if(item.get("popzkfd")==null||item.getString("popzkfd").trim().equals("")) {
								
								item.put("errmsg", "促销承担值不能为空！");

								errarray.add(item);
								continue;
							}
							
							// Modes 2, 3, 4 and 6 take a ratio in [0,1]; modes 1 and 5 take a
							// non-negative amount; any other mode rejects the row.
							if(item.getString("fdmode").trim().equals("2")||item.getString("fdmode").trim().equals("3")||item.getString("fdmode").trim().equals("4")||item.getString("fdmode").trim().equals("6")){
								
								if(item.getDouble("popzkfd")<0||item.getDouble("popzkfd")>1) {
									
									String columnname = "";
									
									if(item.getString("fdmode").trim().equals("2")) {
										columnname="新扣率";
									}else if(item.getString("fdmode").trim().equals("3")) {
										columnname="售价承担比例";
									}else if(item.getString("fdmode").trim().equals("4")) {
										columnname="进价承担比例";
									}else if(item.getString("fdmode").trim().equals("6")) {
										columnname="新毛利率";
									}
									
									item.put("errmsg", columnname+"必须在0-1之间！");

									errarray.add(item);
									continue;
								}								
							}
							else if(item.getString("fdmode").trim().equals("1")||item.getString("fdmode").trim().equals("5")){
								
								String columnname = "";
								
								if(item.getString("fdmode").trim().equals("1")) {
									columnname="新进价";
								}else if(item.getString("fdmode").trim().equals("5")) {
									columnname="承担金额";
								}
								
								if(item.getDouble("popzkfd")<0) {
									
									item.put("errmsg", columnname+item.getDouble("popzkfd")+"不能小于0！");

									errarray.add(item);
									continue;
								}	
							}
							else {
								item.put("errmsg", "促销承担方式"+item.getString("fdmode")+"无效！");

								errarray.add(item);
								continue;
							}
							
							bsup.setFdmode(item.getString("fdmode").trim());
							bsup.setPopzkfd(item.getDouble("popzkfd"));
							
							// 限制订货量

							if (item.get("orderlimit") != null && !item.getString("orderlimit").trim().equals("")) {

								// An orderlimit that is not numeric throws, and the row is
								// rejected with the parse message.
								bsup.setOrderlimit(item.getDouble("orderlimit"));
							}

							// 客户单日限量

							if (item.get("custdaylimit") != null && !item.getString("custdaylimit").trim().equals("")) {

								bsup.setCustdaylimit(Double.parseDouble(item.getString("custdaylimit").trim()));
							}
							
							//客户累计限量
							
							if (item.get("custtotlimit") != null && !item.getString("custtotlimit").trim().equals("")) {

								bsup.setCusttotlimit(Double.parseDouble(item.getString("custtotlimit").trim()));
							}
							//专题销售日累计限量
							
							if (item.get("topicdaylimit") != null && !item.getString("topicdaylimit").trim().equals("")) {

								bsup.setTopicdaylimit(Double.parseDouble(item.getString("topicdaylimit").trim()));
							}
							//专题销售累计限量
                            if (item.get("topictotlimit") != null && !item.getString("topictotlimit").trim().equals("")) {

                                bsup.setTopictotlimit(Double.parseDouble(item.getString("topictotlimit").trim()));
                            }

							// 导入行号
							bsup.setRowno(item.getInteger("rowno"));
							
							// 单据信息
							bsup.setPh_key(ids.get(i));
							bsup.setPh_timestamp(new Date());
 
							bsup.setEnt_id(session.getEnt_id());
							bsup.setBillno(billno);
							// Marks the detail as supplier-imported, the same value the duplicate
							// check against existing details looks for.
							bsup.setPopsetmodel("3");

							// 保存明细
							storage.insert(bsup, "PopEventDetail");
							
							// 成功
							successList.add(item);
						}
						else {
							item.put("errmsg", "促销承担方式不能为空！");
							errarray.add(item);
						}
					}
					else {
						item.put("errmsg", "折扣形式不能为空！");
						errarray.add(item);
					}
					
				} else {
					
					item.put("errmsg", "门店或供应商不能为空！");

					errarray.add(item);
				}
			} catch (Exception e) {

				// Every unexpected failure in a row, including null fields and number parsing,
				// becomes that row's error, and the loop goes on.
				item.put("errmsg", e.getMessage());

				errarray.add(item);
			}
		}
	}
}
