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
public class PopEventServiceImpl extends BillCommonServiceImpl<PopEventHeadBean> implements PopEventService,Runnable{
	/*
	 * 组合范围导入:校验每行并写入单据明细
	 */
	public void checkCommon_CombImport3(ServiceSession session, JSONArray array,String billno,String billmoduleid,JSONArray errarray,JSONArray successList,JSONObject impconfig) throws Exception{
		
		int row=0;
		
		JSONObject json = new JSONObject();
		
		json.put("billno", billno);
		// load the existing bill
		PopEventHeadBean bh = doSearchOne(json, PopEventHeadBean.class);
		
		String corpid = bh.getCorpid();
		
		FStorageOperations fso = getStorageOperations();
		
		Criteria cri = new Criteria();
		
		Query query = new Query();
		
		JSONArray bArr = new JSONArray();
		
		// One id is reserved per input row, so ids.get(i) matches row i even when earlier rows
		// were rejected; rejected rows leave their ids unused.
		List<Long> ids =UniqueID.getUniqueIDArray(array.size());
		
		FMybatisTemplate storage = null;
		storage = (FMybatisTemplate)getStorageOperations();
		
		String mktStr = "";
		// When the head has a store set, the bill's store list must exist. The store codes are
		// joined with commas, and the leading comma is dropped by substring(1). For example,
		// stores A and B give "A,B".
		if(bh.getMktid() != null){
			cri = Criteria.where("billno").is(billno);
			query = new Query(cri);
			List<BillMktBean> mktlist =fso.select(query,BillMktBean.class);
			// An empty store list aborts the whole import with an exception, not a row error,
			// because no row can be checked against the store range.
			if(mktlist.size() < 1){
				throw new ServiceException("10000", "导入组合范围前需要先建立门店范围列表！", new Object[0]);
			}
			for(int k=0;k<mktlist.size();k++){
				mktStr = mktStr+","+mktlist.get(k).getMktid();
			}	
			mktStr = mktStr.substring(1);
		}
		
		// The prcmode and fdmode checks below only apply when the import configuration lists those
		// fields. With no configuration, both flags come from an empty field list.
		boolean ibhaveprcmode=ishavefield((impconfig == null)?"":MapUtils.getString(impconfig, "impfields",""),"prcmode");
		
		boolean ibhavefdmode=ishavefield((impconfig == null)?"":MapUtils.getString(impconfig, "impfields",""),"fdmode");
		
		for (int i = 0; i < array.size(); i++) {
			JSONObject jsonObject=new JSONObject(array.getJSONObject(i));
			// Until rowno is read, errors refer to the spreadsheet line: the index plus 2, for one
			// header row and 1-based numbering. For example, index 0 is line 2.
			row = i + 2;
			try{
				// Rows without a row number are rejected before anything else, because later steps
				// use rowno as an integer.
				if(jsonObject.get("rowno") == null || jsonObject.getString("rowno").trim().equalsIgnoreCase("")){
					jsonObject.put("errmsg","导入行号不能为空或有空内容的行!");
					errarray.add(jsonObject);
					continue;
				}
				//组合明细与折扣所需字段非空校验
				if(MapUtils.getString(jsonObject, "popjoinmodel", "N").equalsIgnoreCase("Y")){
					if(ibhaveprcmode && StringUtils.isEmpty(jsonObject.get("prcmode"))){
						jsonObject.put("errmsg","折扣形式不能为空！");
						errarray.add(jsonObject);
						continue;
					}
					if(ibhavefdmode && StringUtils.isEmpty(jsonObject.get("fdmode"))){
						jsonObject.put("errmsg","促销承担方式不能为空！");
						errarray.add(jsonObject);
						continue;
					}
				}
				row  = jsonObject.getInteger("rowno");
				
				String isrepeat = "N";
				int repeatrow = 0;
				// Only existing details of popsetmodel "2" are compared. A match on all five keys,
				// ignoring case and treating null as empty, rejects the row and reports the
				// existing detail's row number.
				List<PopEventDetailBean> pdlist = bh.getPopeventdetail();
				for(int j=0;j<pdlist.size();j++){
					if(pdlist.get(j).getPopsetmodel().equals("2")){
						if(MapUtils.getString(jsonObject, "supid", "").equalsIgnoreCase(Utils.nvl(pdlist.get(j).getSupid(), ""))
						&& MapUtils.getString(jsonObject, "catcode", "").equalsIgnoreCase(Utils.nvl(pdlist.get(j).getCatcode(), ""))
						&& MapUtils.getString(jsonObject, "ppcode", "").equalsIgnoreCase(Utils.nvl(pdlist.get(j).getPpcode(), ""))
						&& MapUtils.getString(jsonObject, "mfid", "").equalsIgnoreCase(Utils.nvl(pdlist.get(j).getMfid(), ""))
						&& MapUtils.getString(jsonObject, "combcode", "").equalsIgnoreCase(Utils.nvl(pdlist.get(j).getCombcode(), ""))){
							repeatrow = pdlist.get(j).getRowno();
							isrepeat = "Y";
							break;
						}
					}
				}
				if(isrepeat.equalsIgnoreCase("Y")){
					jsonObject.put("errmsg","供应商、柜组、品类、品牌、组合码与单据行号["+repeatrow+"]行一致！");
					errarray.add(jsonObject);
					continue;
				}
				
				isrepeat = "N";
				repeatrow = 0;
				// Only rows after this one are compared, so of two equal rows the earlier one is
				// rejected and the later one can still be imported. Here the comparison trims
				// values but is case-sensitive.
				for(int j=i+1;j<array.size();j++){
					JSONObject jsonObject0=new JSONObject(array.getJSONObject(j));
					int row0 = jsonObject0.getInteger("rowno");
					if(MapUtils.getString(jsonObject, "supid", "").trim().equals(MapUtils.getString(jsonObject0, "supid", "").trim())
					&& MapUtils.getString(jsonObject, "catcode", "").trim().equals(MapUtils.getString(jsonObject0, "catcode", "").trim())
					&& MapUtils.getString(jsonObject, "ppcode", "").trim().equals(MapUtils.getString(jsonObject0, "ppcode", "").trim())
					&& MapUtils.getString(jsonObject, "mfid", "").trim().equals(MapUtils.getString(jsonObject0, "mfid", "").trim())
					&& MapUtils.getString(jsonObject, "combcode", "").trim().equals(MapUtils.getString(jsonObject0, "combcode", "").trim())){
						isrepeat = "Y";
						repeatrow = row0;
						break;
					}
				}
				if(isrepeat.equalsIgnoreCase("Y")){
					jsonObject.put("errmsg","供应商、柜组、品类、品牌、组合码与第["+repeatrow+"]行一致！");
					errarray.add(jsonObject);
					continue;
				}
				JSONObject jsonpara = new JSONObject();
				ServiceResponse response = null;
				JSONObject jobj = new JSONObject();
				
				PopEventDetailBean bcomb = new PopEventDetailBean();
				
				if(!StringUtils.isEmpty(jsonObject.get("mktid"))){
					boolean isallmkt = false;
					// "ALL" in any case skips the master-data lookup and stores the literal ALL
					// range.
					if(jsonObject.getString("mktid").trim().toUpperCase().equals("ALL")){
						isallmkt = true;
					}
					if(!isallmkt){
						jsonpara.clear();
						jsonpara.put("code", jsonObject.getString("mktid").trim());
						jsonpara.put("jygs", corpid);
						response = RestClientUtils.getRestUtils().sendRequest(session, "ocm.mdm.org.search", jsonpara.toJSONString());
						jobj = (JSONObject)response.getData();
						// The lookup services report total_results. Exactly one hit is accepted;
						// zero or several hits reject the row.
						if( Double.parseDouble(jobj.get("total_results").toString()) < 1){
							jsonObject.put("errmsg","门店["+jsonObject.getString("mktid")+"]不存在！");
							errarray.add(jsonObject);
							continue;
						}else if(Double.parseDouble(jobj.get("total_results").toString()) > 1){
							jsonObject.put("errmsg","门店["+jsonObject.getString("mktid")+"]在系统中有重复！");
							errarray.add(jsonObject);
							continue;
						}else{
							JSONObject orgdata= (JSONObject) ((JSONArray)jobj.get("organization")).getJSONObject(0);
							bcomb.setMktid(orgdata.get("code").toString());
							bcomb.setMktid_name("["+orgdata.get("code").toString()+"]"+orgdata.get("name").toString());
							// When the head carries a store range, the row's store must also
							// appear in the bill's store list.
							if(!bh.getMktid().equalsIgnoreCase("")){
								cri = Criteria.where("billno").is(billno).and("mktid").is(jsonObject.getString("mktid").trim());
								query = new Query(cri);
								if(fso.select(query,BillMktBean.class).size()<=0){
									jsonObject.put("errmsg","门店["+jsonObject.getString("mktid")+"]不在单据门店范围内！");
									errarray.add(jsonObject);
									continue;
								}
							}
							// After this point mktStr holds this row's store instead of the bill's
							// list. It stays that way for later rows, and it is the org_code sent
							// with the manaframe lookup.
							mktStr = jsonObject.getString("mktid");
						}
					}else{
						bcomb.setMktid("ALL");
						bcomb.setMktid_name("[ALL]所有");
					}
				}
				
				if(!StringUtils.isEmpty(jsonObject.get("supid"))){
					jsonpara.clear();
					jsonpara.put("code", jsonObject.getString("supid").trim());
					jsonpara.put("jygs", corpid);
					response = RestClientUtils.getRestUtils().sendRequest(session, "ocm.mdm.supplier.search", jsonpara.toJSONString());
					jobj = (JSONObject)response.getData();
					if(Double.parseDouble(jobj.get("total_results").toString()) < 1 ){
						jsonObject.put("errmsg","供应商["+jsonObject.getString("supid")+"]不存在！");
						errarray.add(jsonObject);
						continue;
					}else if(Double.parseDouble(jobj.get("total_results").toString()) > 1){
						jsonObject.put("errmsg","供应商["+jsonObject.getString("supid")+"]在系统中有重复！");
						errarray.add(jsonObject);
						continue;
					}else{
						JSONObject supdata = (JSONObject) ((JSONArray)jobj.get("vendor")).getJSONObject(0);
						bcomb.setSupid(MapUtils.getString(supdata, "code", ""));
						bcomb.setSupid_name("["+MapUtils.getString(supdata, "code", "")+"]" + MapUtils.getString(supdata, "name", ""));
					}
				}
				if(!StringUtils.isEmpty(jsonObject.get("mfid")) && !jsonObject.getString("mfid").trim().equals("")){
					jsonpara.clear();
					jsonpara.put("code", jsonObject.getString("mfid").trim());
					// The manaframe lookup is limited to the stores in mktStr.
					jsonpara.put("org_code", mktStr);
					jsonpara.put("jygs", corpid);
					response = RestClientUtils.getRestUtils().sendRequest(session, "ocm.mdm.manaframe.search", jsonpara.toJSONString());
					jobj = (JSONObject)response.getData();
					if(Double.parseDouble(jobj.get("total_results").toString()) < 1){
						jsonObject.put("errmsg","柜组["+jsonObject.getString("mfid")+"]不存在！");
						errarray.add(jsonObject);
						continue;
					}else if(Double.parseDouble(jobj.get("total_results").toString()) > 1){
						jsonObject.put("errmsg","柜组["+jsonObject.getString("mfid")+"]在系统中有重复！");
						errarray.add(jsonObject);
						continue;
					}else{
						JSONObject mfdata = (JSONObject) ((JSONArray)jobj.get("manaframe")).getJSONObject(0);
						bcomb.setMfid(mfdata.get("code").toString());
						bcomb.setMfid_name("["+mfdata.get("code").toString()+"]"+mfdata.get("name").toString());
					}
				}
				if(!StringUtils.isEmpty(jsonObject.get("catcode")) && !jsonObject.getString("catcode").trim().equals("")){
					jsonpara.clear();
					jsonpara.put("code", jsonObject.getString("catcode").trim());
					jsonpara.put("jygs", corpid);
					response = RestClientUtils.getRestUtils().sendRequest(session, "ocm.mdm.manacat.search", jsonpara.toJSONString());
					jobj = (JSONObject)response.getData();
					if(Double.parseDouble(jobj.get("total_results").toString()) < 1){
						jsonObject.put("errmsg","商品类别["+jsonObject.getString("catcode")+"]不存在！");
						errarray.add(jsonObject);
						continue;
					}else if(Double.parseDouble(jobj.get("total_results").toString()) > 1){
						jsonObject.put("errmsg","商品类别["+jsonObject.getString("catcode")+"]在系统中有重复！");
						errarray.add(jsonObject);
						continue;
					}else{
						JSONObject catdata = (JSONObject) ((JSONArray)jobj.get("category")).getJSONObject(0);
						bcomb.setCatcode(catdata.get("code").toString());
						bcomb.setCatcode_name("["+catdata.get("code").toString()+"]"+catdata.get("name").toString());
					}
				}
				if(!StringUtils.isEmpty(jsonObject.get("ppcode")) && !jsonObject.getString("ppcode").trim().equals("")){
					jsonpara.clear();
					jsonpara.put("code", jsonObject.getString("ppcode").trim());
					jsonpara.put("jygs", corpid);
					response = RestClientUtils.getRestUtils().sendRequest(session, "ocm.mdm.brand.search", jsonpara.toJSONString());
					jobj = (JSONObject)response.getData();
					if(Double.parseDouble(jobj.get("total_results").toString()) < 1){
						jsonObject.put("errmsg","品牌["+jsonObject.getString("ppcode")+"]不存在！");
						errarray.add(jsonObject);
						continue;
					}else if(Double.parseDouble(jobj.get("total_results").toString()) > 1){
						jsonObject.put("errmsg","品牌["+jsonObject.getString("ppcode")+"]在系统中有重复！");
						errarray.add(jsonObject);
						continue;
					}else{
						JSONObject ppdata = (JSONObject) ((JSONArray)jobj.get("brand")).getJSONObject(0);
						bcomb.setPpcode(ppdata.get("code").toString());
						bcomb.setPpcode_name("["+ppdata.get("code").toString()+"]"+ppdata.get("name").toString());
					}
				}
				if(!StringUtils.isEmpty(jsonObject.get("combcode"))){
					jsonpara.clear();
					
					jsonpara.put("billno", jsonObject.getString("combcode").trim());
					jsonpara.put("corpid", corpid);
					jsonpara.put("billstatus", "Y");
					jsonpara.put("billmoduleid", "6001102");
					// A combination code must be an approved ("Y") group-code bill of module
					// 6001102 in the same corpid.
					GroupCodeHeadBean bh_comb = doSearchOne(jsonpara,GroupCodeHeadBean.class );// 检查组合码

					if (bh_comb == null) {
						jsonObject.put("errmsg","组合码["+jsonObject.getString("combcode")+"]不存在！");
						errarray.add(jsonObject);
						continue;
					}
					bcomb.setCombcode(bh_comb.getBillno());
					bcomb.setCombcode_name(bh_comb.getPopgroupname());
					
				}
				if(!StringUtils.isEmpty(jsonObject.get("popjoinmodel"))){
					// Only "Y" or "N" after trimming is kept. Any other value, or a missing value,
					// becomes "N".
					if(jsonObject.getString("popjoinmodel").trim().equals("Y")||jsonObject.getString("popjoinmodel").trim().equals("N")){
						bcomb.setPopjoinmodel(jsonObject.getString("popjoinmodel").trim());
					}else{
						bcomb.setPopjoinmodel("N");
					}
				}else{
					bcomb.setPopjoinmodel("N");
				}
				// A cost-sharing value is required whenever fdmode is given. Modes 2, 3, 4 and 6
				// are ratios that must fall within 0 to 1, for example 0.85. Modes 1 and 5 are
				// amounts that must not be negative. Any other mode is rejected.
				if(!StringUtils.isEmpty(jsonObject.get("fdmode"))){
					if(StringUtils.isEmpty(jsonObject.get("popzkfd"))){
						jsonObject.put("errmsg","促销承担值不能为空！");
						errarray.add(jsonObject);
						continue;
					}else{
						if(jsonObject.getString("fdmode").trim().equals("2") || jsonObject.getString("fdmode").trim().equals("3") ||
						   jsonObject.getString("fdmode").trim().equals("4") || jsonObject.getString("fdmode").trim().equals("6") ){
							if(jsonObject.getDouble("popzkfd")<0 || jsonObject.getDouble("popzkfd") > 1){
								String columnname = "";
								if(jsonObject.getString("fdmode").trim().equals("2")){
									columnname = "新扣率";
								}else if(jsonObject.getString("fdmode").trim().equals("3")){
									columnname = "售价承担比例";
								}else if(jsonObject.getString("fdmode").trim().equals("4")){
									columnname = "进价承担比例";
								}else if(jsonObject.getString("fdmode").trim().equals("6")){
									columnname = "新毛利率";
								}
								jsonObject.put("errmsg",columnname + "必须在0-1之间！");
								errarray.add(jsonObject);
								continue;
							}
						}else if(jsonObject.getString("fdmode").trim().equals("1") || jsonObject.getString("fdmode").trim().equals("5") ){
							String columnname = "";
							if(jsonObject.getString("fdmode").trim().equals("1")){
								columnname = "新进价";
							}else if(jsonObject.getString("fdmode").trim().equals("5")){
								columnname = "承担金额";
							}
							if(jsonObject.getDouble("popzkfd") < 0){
								jsonObject.put("errmsg",columnname + jsonObject.getDouble("popzkfd") + "不能小于0！");
								errarray.add(jsonObject);
								continue;
							}
						}else{
							jsonObject.put("errmsg","促销承担方式" + jsonObject.getString("fdmode") + "无效！");
							errarray.add(jsonObject);
							continue;
						}
					}
					bcomb.setFdmode(jsonObject.getString("fdmode").trim());			
					bcomb.setPopzkfd(jsonObject.getDouble("popzkfd"));
				}
				
				// A jfmultiple given as blank text falls back to the head's value for module
				// 6002201 and to 0.0 otherwise. A missing jfmultiple leaves the bean's default.
				if(!StringUtils.isEmpty(jsonObject.get("jfmultiple"))){
					if(!jsonObject.getString("jfmultiple").trim().equals("")){
						bcomb.setJfmultiple(Double.parseDouble(jsonObject.getString("jfmultiple").trim()));
					}else{
						if(bh.getBillmoduleid().equalsIgnoreCase("6002201")){
							bcomb.setJfmultiple(bh.getJfmultiple());
						}else{
							bcomb.setJfmultiple(0.0);
						}
					}
				}

				if(!StringUtils.isEmpty(jsonObject.get("orderlimit")) && !jsonObject.getString("orderlimit").trim().equals("")){
					bcomb.setOrderlimit(jsonObject.getDouble("orderlimit"));
				}

				if(!StringUtils.isEmpty(jsonObject.get("custdaylimit")) && !jsonObject.getString("custdaylimit").trim().equals("")){
					bcomb.setCustdaylimit(Double.parseDouble(jsonObject.getString("custdaylimit").trim()));
				}
				if(!StringUtils.isEmpty(jsonObject.get("custtotlimit")) && !jsonObject.getString("custtotlimit").trim().equals("")){
					bcomb.setCusttotlimit(Double.parseDouble(jsonObject.getString("custtotlimit").trim()));
				}
				
				if(!StringUtils.isEmpty(jsonObject.get("topicdaylimit")) && !jsonObject.getString("topicdaylimit").trim().equals("")){
					bcomb.setTopicdaylimit(Double.parseDouble(jsonObject.getString("topicdaylimit").trim()));
				}
				if(!StringUtils.isEmpty(jsonObject.get("topictotlimit")) && !jsonObject.getString("topictotlimit").trim().equals("")){
					bcomb.setTopictotlimit(Double.parseDouble(jsonObject.getString("topictotlimit").trim()));
				}
				
				
				// The detail keeps the row's own rowno, not its position in the input.
				bcomb.setRowno(jsonObject.getInteger("rowno"));
				
				bcomb.setPh_key(ids.get(i));
				bcomb.setPh_timestamp(new Date());		
				bcomb.setEnt_id(session.getEnt_id());
				bcomb.setBillno(billno);
				bcomb.setPopsetmodel("2");
				// Each valid row is inserted on its own as soon as it passes, so rows accepted
				// before a later failure stay stored.
				storage.insert(bcomb,"PopEventDetail");

				successList.add(jsonObject);
			}catch(Exception e){
				jsonObject.put("errmsg", e.getMessage());
				errarray.add(jsonObject);
			}
		}
	}
}
