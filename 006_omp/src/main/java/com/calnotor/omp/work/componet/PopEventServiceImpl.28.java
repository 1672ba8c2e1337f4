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
public class PopEventServiceImpl extends BillCommonServiceImpl<PopEventHeadBean> implements PopEventService,
Runnable {

	/*
	 * 校验组合范围导入数据：合格的行写入促销明细并记入successList，不合格的行记入errarray。
	 */
	public void checkCommon_CombImport5(ServiceSession session, JSONArray array, String billno, String billmoduleid,
			JSONArray errarray, JSONArray successList,JSONObject impconfig) throws Exception {
		int row = 0;
		JSONObject json = new JSONObject();
		json.put("billno", billno);
		
		PopEventHeadBean bh = (PopEventHeadBean) doSearchOne(json, PopEventHeadBean.class);
		String corpid = bh.getCorpid();

		FStorageOperations fso = getStorageOperations();
	
		Criteria cri = new Criteria();
		Query query = new Query();
		// One key is taken for every input row, including rows that are rejected later. Each
		// inserted detail uses the key at its own input index, so keys stay unique within the call
		// even though some go unused.
		List<Long> ids = UniqueID.getUniqueIDArray(array.size());
		FMybatisTemplate storage =null;
		
		storage = (FMybatisTemplate)getStorageOperations();
		
		String mktStr = "";
		//若定义了活动门店范围，则取出单据的门店范围列表
		if(bh.getMktid() != null){ 
			cri = Criteria.where("billno").is(billno);
			query = new Query(cri);		
			List<BillMktBean> mktlist = fso.select(query, BillMktBean.class);
			
			if(mktlist.size() < 1){
				throw new ServiceException("10000","导入组合范围前需要先建立门店范围列表！");
			}
			
			for(int k=0; k<mktlist.size();k++){
				mktStr = mktStr + "," + mktlist.get(k).getMktid();
			}
			// This strips the leading comma. For stores A and B, ",A,B" becomes "A,B", which is
			// the org_code used to scope the manaframe search.
			mktStr = mktStr.substring(1);
		}
		
		boolean ibhaveprcmode = false;
		// prcmode and fdmode are required for a general-activity row only when the import's field
		// list includes them.
		ibhaveprcmode =ishavefield(impconfig==null?"":MapUtils.getString(impconfig, "impfields",""),"prcmode");
		boolean ibhavefdmode = false;
		ibhavefdmode =ishavefield(impconfig==null?"":MapUtils.getString(impconfig, "impfields",""),"fdmode");
		for(int i = 0; i < array.size(); i++){
			
			// The row is copied, so errmsg and any other changes go into the copy that is added to
			// errarray or successList, not into the input array.
			JSONObject item = new JSONObject(array.getJSONObject(i));
			// Spreadsheet row 1 is the header, so input index 0 is row 2 until rowno is read. The
			// row-number message at line 366 uses whatever value row holds at that point.
			row = i + 2;
			
			try {
				if(item.get("rowno") == null || item.getString("rowno").trim().equalsIgnoreCase("")){
					item.put("errmsg", "导入行号不能为空或有空内容的行!");
					errarray.add(item);
					continue;
				}
				/*判断是否通用活动*/
				if(MapUtils.getString(item, "popjoinmodel","N").equalsIgnoreCase("Y")) {
					if(ibhaveprcmode && StringUtils.isEmpty(item.get("prcmode"))) {
						item.put("errmsg", "折扣形式不能为空！");
						errarray.add(item);
						continue;
					}
					if(ibhavefdmode && StringUtils.isEmpty(item.get("fdmode"))) {
						item.put("errmsg", "促销承担方式不能为空！");
						errarray.add(item);
						continue;
					}
				}
				// From here on row is the rowno written in the file. A rowno that is not an
				// integer throws and is reported through the catch below.
				row = item.getInteger("rowno");	

				String isrepeat = "N";
				int repeatrow = 0;
				String code = "";
				
				//判断导入的数据是否与原有数据重复
				List<PopEventDetailBean> pdlist = bh.getPopeventdetail();
				// Only existing details with popsetmodel "2", which are the combination-range
				// rows, count as duplicates. A detail whose popsetmodel is null throws here.
				for(int j=0; j<pdlist.size();j++) {
					if(pdlist.get(j).getPopsetmodel().equals("2")) {
						if(MapUtils.getString(item, "supid","").equalsIgnoreCase(Utils.nvl(pdlist.get(j).getSupid(),""))
								&& MapUtils.getString(item, "catcode","").equalsIgnoreCase(Utils.nvl(pdlist.get(j).getCatcode(),""))
								&& MapUtils.getString(item, "ppcode","").equalsIgnoreCase(Utils.nvl(pdlist.get(j).getPpcode(),""))
								&& MapUtils.getString(item, "mfid","").equalsIgnoreCase(Utils.nvl(pdlist.get(j).getMfid(),""))
								&& MapUtils.getString(item, "combcode","").equalsIgnoreCase(Utils.nvl(pdlist.get(j).getCombcode(),""))) {
							//供应商、柜组、品类、品牌、组合码相同，则判定为重复数据。
							repeatrow = pdlist.get(j).getRowno();
							code = pdlist.get(j).getSupid();
							isrepeat = "Y";
							break;
						}
					}
				}
				
				if(isrepeat.equalsIgnoreCase("Y")){					
					item.put("errmsg", "供应商、柜组、品类、品牌、组合码与单据导入行号["+repeatrow+"]行一致！");
					errarray.add(item);
					continue;
				}
				
				//判断导入的数据是否与导入后面的数据重复
				isrepeat = "N";
				repeatrow = 0;
				// A row is compared only with the rows after it, so of two equal rows the earlier
				// one is rejected, naming the later one, and the last copy passes through. For
				// example, if rows 5 and 9 match, row 5 fails with "第[9]行" and row 9 goes on.
				// Values here are trimmed and case-sensitive, unlike the case-insensitive check
				// against existing details above.
				for(int j=i+1; j<array.size();j++){
					JSONObject item0 = new JSONObject(array.getJSONObject(j));
					// getInteger is called on every later row, even one whose own rowno is blank.
					// An error thrown here is charged to the current row.
					int row0 = item0.getInteger("rowno");	
					if(MapUtils.getString(item, "supid","").trim().equals(MapUtils.getString(item0, "supid","").trim())
							&& MapUtils.getString(item, "catcode","").trim().equals(MapUtils.getString(item0, "catcode","").trim())
							&& MapUtils.getString(item, "ppcode","").trim().equals(MapUtils.getString(item0, "ppcode","").trim())
							&& MapUtils.getString(item, "mfid","").trim().equals(MapUtils.getString(item0, "mfid","").trim())
							&& MapUtils.getString(item, "combcode","").trim().equals(MapUtils.getString(item0, "combcode","").trim())) {
						//供应商、柜组、品类、品牌、组合码相同，则判定为重复数据。
						isrepeat = "Y";
						repeatrow = row0;
						break;
					}
				}
				if(isrepeat.equalsIgnoreCase("Y")){
					item.put("errmsg", "供应商、柜组、品类、品牌、组合码与第["+repeatrow+"]行一致！");
					errarray.add(item);
					continue;
				}
//fill in data				
				JSONObject jsonpara = new JSONObject();
				ServiceResponse response = null;
				JSONObject jobj = new JSONObject();
				PopEventDetailBean bcomb = new PopEventDetailBean();
				
					if (!StringUtils.isEmpty(item.get("mktid"))) {
						boolean isallmkt = false;
						// "ALL", in any case and with spaces around it, skips the store lookup and
						// stores the literal ALL.
						if (item.getString("mktid").trim().toUpperCase().equals("ALL")) {
							isallmkt = true;
						}
						if (!isallmkt) {
							jsonpara.clear();
							jsonpara.put("code", item.getString("mktid").trim());
							jsonpara.put("jygs", corpid);

							response = RestClientUtils.getRestUtils().sendRequest(session,
									"ocm.mdm.org.search", jsonpara.toJSONString());
							jobj = (JSONObject) response.getData();
							// total_results arrives as a string or number. Zero matches and more
							// than one match are both rejected, so each code must resolve to
							// exactly one master record. The same rule holds for the lookups
							// below.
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
							bcomb.setMktid(orgdata.get("code").toString());
							bcomb.setMktid_name("[" + orgdata.get("code").toString() + "]" + orgdata.get("name").toString());
							//单据定义了门店范围时，导入的门店必须在范围内
							if (bh.getMktid() != null && !bh.getMktid().equalsIgnoreCase("")) {
								cri = Criteria.where("billno").is(billno).and("mktid").is(item.getString("mktid").trim());
								query = new Query(cri);
								if (fso.select(query, BillMktBean.class).size() <= 0) {
									item.put("errmsg", "门店[" + item.getString("mktid") + "]不在单据门店范围内！");
									errarray.add(item);
									continue;
								}
							}
							// mktStr now holds this row's store and is not reset for the rows that
							// follow. A later row with no mktid sends this store, not the bill's
							// store list, to the manaframe search.
							mktStr = item.getString("mktid");
						} else {
							bcomb.setMktid("ALL");
							bcomb.setMktid_name("[ALL]所有");
						}
					}
				
					if (!StringUtils.isEmpty(item.get("supid"))) {
						jsonpara.clear();
						jsonpara.put("code", item.getString("supid").trim());
						jsonpara.put("jygs", corpid);

						response = RestClientUtils.getRestUtils().sendRequest(session,
								"ocm.mdm.supplier.search", jsonpara.toJSONString());
						jobj = (JSONObject) response.getData();
						if (Double.parseDouble(jobj.get("total_results").toString()) < 1) {
							item.put("errmsg", "供应商[" + item.getString("supid") + "]不存在！");
							errarray.add(item);
							continue;
						} else {
							if (Double.parseDouble(jobj.get("total_results").toString()) > 1) {
								item.put("errmsg", "供应商[" + item.getString("supid") + "]在系统中有重复！");
								errarray.add(item);
								continue;
							} else {
								JSONObject supdata = ((JSONArray) jobj.get("vendor")).getJSONObject(0);
								bcomb.setSupid(MapUtils.getString(supdata, "code", ""));
								bcomb.setSupid_name("[" + MapUtils.getString(supdata, "code", "") + "]"
										+ MapUtils.getString(supdata, "name", ""));
							}
						}
					}
					
					// mfid, catcode and ppcode skip blank strings made only of spaces; mktid,
					// supid, combcode and ptcode only skip empty values.
					if (!StringUtils.isEmpty(item.get("mfid")) && !item.getString("mfid").trim().equals("")) {
						jsonpara.clear();
						jsonpara.put("code", item.getString("mfid").trim());
						jsonpara.put("org_code", mktStr);
						jsonpara.put("jygs", corpid);

						response = RestClientUtils.getRestUtils().sendRequest(session,
								"ocm.mdm.manaframe.search", jsonpara.toJSONString());
						jobj = (JSONObject) response.getData();
						if (Double.parseDouble(jobj.get("total_results").toString()) < 1) {
							item.put("errmsg", "柜组[" + item.getString("mfid") + "]不存在！");
							errarray.add(item);
							continue;
						} else {
							if (Double.parseDouble(jobj.get("total_results").toString()) > 1) {
								item.put("errmsg", "柜组[" + item.getString("mfid") + "]在系统中有重复！");
								errarray.add(item);
								continue;
							} else {
								JSONObject mfdata = ((JSONArray) jobj.get("manaframe")).getJSONObject(0);
								bcomb.setMfid(mfdata.get("code").toString());
								bcomb.setMfid_name("[" + mfdata.get("code").toString() + "]" + mfdata.get("name").toString());
							}
						}
					}
					if (!StringUtils.isEmpty(item.get("catcode")) && !item.getString("catcode").trim().equals("")) {
						jsonpara.clear();
						jsonpara.put("code", item.getString("catcode").trim());
						jsonpara.put("jygs", corpid);

						response = RestClientUtils.getRestUtils().sendRequest(session,
								"ocm.mdm.manacat.search", jsonpara.toJSONString());
						jobj = (JSONObject) response.getData();
						if (Double.parseDouble(jobj.get("total_results").toString()) < 1) {
							item.put("errmsg", "商品类别[" + item.getString("catcode") + "]不存在！");
							errarray.add(item);
							continue;
						} else {
							if (Double.parseDouble(jobj.get("total_results").toString()) > 1) {
								item.put("errmsg", "商品类别[" + item.getString("catcode") + "]在系统中有重复！");
								errarray.add(item);
								continue;
							} else {
								JSONObject catdata = ((JSONArray) jobj.get("category")).getJSONObject(0);
								bcomb.setCatcode(catdata.get("code").toString());
								bcomb.setCatcode_name("[" + catdata.get("code").toString() + "]" + catdata.get("name").toString());
							}
						}
					}
					if (!StringUtils.isEmpty(item.get("ppcode")) && !item.getString("ppcode").trim().equals("")) {
						jsonpara.clear();
						jsonpara.put("code", item.getString("ppcode").trim());
						jsonpara.put("jygs", corpid);

						response = RestClientUtils.getRestUtils().sendRequest(session,
								"ocm.mdm.brand.search", jsonpara.toJSONString());
						jobj = (JSONObject) response.getData();
						if (Double.parseDouble(jobj.get("total_results").toString()) < 1) {
							item.put("errmsg", "品牌[" + item.getString("ppcode") + "]不存在！");
							errarray.add(item);
							continue;
						} else {
							if (Double.parseDouble(jobj.get("total_results").toString()) > 1) {
								item.put("errmsg", "品牌[" + item.getString("ppcode") + "]在系统中有重复！");
								errarray.add(item);
								continue;
							} else {
								JSONObject ppdata = ((JSONArray) jobj.get("brand")).getJSONObject(0);
								bcomb.setPpcode(ppdata.get("code").toString());
								bcomb.setPpcode_name("[" + ppdata.get("code").toString() + "]" + ppdata.get("name").toString());
							}
						}
					}
					if (!StringUtils.isEmpty(item.get("combcode"))) {
						jsonpara.clear();
						jsonpara.put("billno", item.getString("combcode").trim());
						jsonpara.put("corpid", corpid);
						jsonpara.put("billstatus", "Y");
						// A combination code must be an approved bill (billstatus Y) of this
						// module belonging to the same corp.
						jsonpara.put("billmoduleid", "6001102");

						GroupCodeHeadBean bh_comb = (GroupCodeHeadBean) doSearchOne(jsonpara, GroupCodeHeadBean.class);
						if (bh_comb == null) {
							item.put("errmsg", "组合码[" + item.getString("combcode") + "]不存在！");
							errarray.add(item);
							continue;
						} else {
							bcomb.setCombcode(bh_comb.getBillno());
							bcomb.setCombcode_name(bh_comb.getPopgroupname());
						}
					}					
					if (!StringUtils.isEmpty(item.get("ptcode"))) {
						jsonpara.clear();
						jsonpara.put("code", item.getString("ptcode").trim());
						jsonpara.put("jygs", corpid);

						response = RestClientUtils.getRestUtils().sendRequest(session,
								"ocm.mdm.pricetype.search", jsonpara.toJSONString());
						jobj = (JSONObject) response.getData();
						if (Double.parseDouble(jobj.get("total_results").toString()) < 1) {
							item.put("errmsg", "活动码[" + item.getString("ptcode") + "]不存在！");
							errarray.add(item);
							continue;
						} else {
							if (Double.parseDouble(jobj.get("total_results").toString()) > 1) {
								item.put("errmsg", "活动码[" + item.getString("ptcode") + "]在系统中有重复！");
								errarray.add(item);
								continue;
							} else {
								JSONObject ptdata = ((JSONArray) jobj.get("ptcode")).getJSONObject(0);
								bcomb.setPtcode(ptdata.get("code").toString());
								bcomb.setPtcode_name("[" + ptdata.get("code").toString() + "]" + ptdata.get("name").toString());
							}
						}
					}
					// Any popjoinmodel other than exactly "Y" or "N" after trimming is saved as
					// "N".
					if (!StringUtils.isEmpty(item.get("popjoinmodel"))) {
						if (item.getString("popjoinmodel").trim().equals("Y")
								|| item.getString("popjoinmodel").trim().equals("N")) {
							bcomb.setPopjoinmodel(item.getString("popjoinmodel").trim());
						} else {
							bcomb.setPopjoinmodel("N");
						}
					} else {
						bcomb.setPopjoinmodel("N");
					}
					
					if (!StringUtils.isEmpty(item.get("prcmode"))) {
						bcomb.setPrcmode(item.getString("prcmode").trim());
						if (item.getString("prcmode").trim().equals("1")) {
							if(StringUtils.isEmpty(item.get("disprice"))) {
								item.put("errmsg", "折后价不能为空！");
								errarray.add(item);
								continue;
							}
							// A value that cannot be read as a number throws, and the catch
							// reports it as a row error.
							if(item.getDouble("disprice") <= 0d) {
								item.put("errmsg", "折后价不能小于或等于0！");
								errarray.add(item);
								continue;
							}else {
								bcomb.setDisprice(item.getDouble("disprice"));
							}
						} else if (item.getString("prcmode").trim().equals("2")) {
							if(StringUtils.isEmpty(item.get("disrate"))) {
								// An empty disrate under prcmode 2 throws instead of filling
								// errmsg; the catch below turns that message into this row's error
								// and the import goes on.
								throw new ServiceException("10000","第[{0}]行折扣率不能为空！",new Object[] {row});
							}
							if(item.getDouble("disrate") < 0 || item.getDouble("disrate") > 1) {
								item.put("errmsg", "折扣率必须在0-1之间！");
								errarray.add(item);
								continue;
							}else {
								bcomb.setDisrate(item.getDouble("disrate"));
							}
						} else if (item.getString("prcmode").trim().equals("3")) {
							if(StringUtils.isEmpty(item.get("disamt"))) {
								item.put("errmsg", "折扣金额不能为空！");
								errarray.add(item);
								continue;
							}
							if(item.getDouble("disamt") <= 0d) {
								item.put("errmsg", "折扣金额不能小于或等于0！");
								errarray.add(item);
								continue;
							}else {
								bcomb.setDisamt(item.getDouble("disamt"));
							}
						} else {
							item.put("errmsg", "折扣形式[" + item.getString("prcmode") + "]无效！");
							errarray.add(item);
							continue;
						}
					}
					if (!StringUtils.isEmpty(item.get("jfrate"))) {
						// An item value of exactly "" has already been excluded by isEmpty, so the
						// 1.0 default only covers whatever isEmpty lets through.
						if (!item.get("jfrate").equals("")) {
							bcomb.setJfrate(Double.parseDouble(item.getString("jfrate").trim()));
						} else {
							bcomb.setJfrate(1.0);
						}
					}
					if (!StringUtils.isEmpty(item.get("fdmode"))) {
						
						if(StringUtils.isEmpty(item.get("popzkfd"))) {
							item.put("errmsg", "促销承担值不能为空！");
							errarray.add(item);
							continue;
						}
						// Modes 2, 3, 4 and 6 are ratios bounded to [0,1]. Modes 1 and 5 are
						// amounts that only need to be at least 0. Every other mode is rejected.
						if(!item.getString("fdmode").trim().equals("2")
								&& !item.getString("fdmode").trim().equals("3")
								&& !item.getString("fdmode").trim().equals("4")
								&& !item.getString("fdmode").trim().equals("6")
								) {
							if(!item.getString("fdmode").trim().equals("1")
								&& !item.getString("fdmode").trim().equals("5")) {
								
								item.put("errmsg", "促销承担方式"+item.getString("fdmode")+"无效！");
								errarray.add(item);
								continue;
							}
							String columnname = "";
							if(item.getString("fdmode").trim().equals("1")) {
								columnname = "新进价";
							}else if(item.getString("fdmode").trim().equals("5")) {
								columnname = "承担金额";
							}
							if(item.getDouble("popzkfd") < 0) {
								item.put("errmsg", columnname+item.getDouble("popzkfd") +"不能小于0！");
								errarray.add(item);
								continue;
							}
						}else if(item.getDouble("popzkfd") < 0 || item.getDouble("popzkfd") > 1) {
							String columnname = "";
							if(item.getString("fdmode").trim().equals("2")) {
								columnname = "新扣率";
							}else if(item.getString("fdmode").trim().equals("3")) {
								columnname = "售价承担比例";
							}else if(item.getString("fdmode").trim().equals("4")) {
								columnname = "进价承担比例";
							}else if(item.getString("fdmode").trim().equals("6")) {
								columnname = "新毛利率";
							}
							item.put("errmsg", columnname+"必须在0-1之间！");
							errarray.add(item);
							continue;
						}
						bcomb.setFdmode(item.getString("fdmode").trim());
						bcomb.setPopzkfd(item.getDouble("popzkfd"));
					}
					//可售上下限
					if (!StringUtils.isEmpty(item.get("orderlimit")) && !item.getString("orderlimit").trim().equals("")) 
						bcomb.setOrderlimit(item.getDouble("orderlimit"));
					
					
					if (!StringUtils.isEmpty(item.get("custdaylimit")) && !item.getString("custdaylimit").trim().equals("")) 
						bcomb.setCustdaylimit(Double.parseDouble(item.getString("custdaylimit").trim()));
					
					if (!StringUtils.isEmpty(item.get("custtotlimit")) && !item.getString("custtotlimit").trim().equals("")) 
						bcomb.setCusttotlimit(Double.parseDouble(item.getString("custtotlimit").trim()));
					if (!StringUtils.isEmpty(item.get("topicdaylimit")) && !item.getString("topicdaylimit").trim().equals("")) 
						bcomb.setTopicdaylimit(Double.parseDouble(item.getString("topicdaylimit").trim()));
					if (!StringUtils.isEmpty(item.get("topictotlimit")) && !item.getString("topictotlimit").trim().equals("")) 
						bcomb.setTopictotlimit(Double.parseDouble(item.getString("topictotlimit").trim()));
					// rowno is copied from the file, so the inserted detail keeps the spreadsheet
					// row number. The duplicate check uses it to point back at this row.
					bcomb.setRowno(item.getInteger("rowno"));
					bcomb.setPh_key(ids.get(i));
					bcomb.setPh_timestamp(new Date());
					bcomb.setEnt_id(session.getEnt_id());
					bcomb.setBillno(billno);
					// popsetmodel "2" marks the row as a combination-range detail, the same value
					// the duplicate check filters on.
					bcomb.setPopsetmodel("2");
					
					storage.insert(bcomb, "PopEventDetail");
					
					// A row goes into successList only after its insert succeeds.
					successList.add(item);
				
			} catch (Exception e) {
				item.put("errmsg", e.getMessage());
				errarray.add(item);
				continue;
			}
		}	
	}

}
