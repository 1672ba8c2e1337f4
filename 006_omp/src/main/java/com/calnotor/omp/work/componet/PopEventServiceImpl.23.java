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
public class PopEventServiceImpl extends BillCommonServiceImpl<PopEventHeadBean> implements PopEventService,Runnable {
	
	/**
	 * 活动组合码抽象导入
	 */
	public void checkCommon_CombImport1(ServiceSession session, JSONArray detArray, String billno,
			String moduleid, JSONArray errarray, JSONArray successList, JSONObject paramjson) throws Exception {
		int len = detArray.size();
		JSONObject dwhere = new JSONObject();
        dwhere.put("billno", billno);
		// bh is not null-checked, so an unknown billno fails here with an exception and no row is
		// handled.
		PopEventHeadBean bh = (PopEventHeadBean) doSearchOne(dwhere,PopEventHeadBean.class);
		
		String corpid = bh.getCorpid();		//集团ID		
		
        FStorageOperations mysqlstorage = getStorageOperations();
        
		Criteria where = new Criteria();
		Query dbquery = new Query();
		
		// One ID is reserved per input row and taken by the row's index i, so skipped rows leave
		// unused IDs rather than shifting later ones.
		List<Long> ids = UniqueID.getUniqueIDArray(len);				
		FMybatisTemplate inserttemplate = null;
		// This cast assumes the storage behind getStorageOperations is a MyBatis template; any
		// other storage fails here with ClassCastException.
		inserttemplate = (FMybatisTemplate) getStorageOperations();
		String mktidstr = "";
        // Both flags are false when paramjson is null or impfields lacks the name, which turns off
        // the prcmode and fdmode checks below.
        boolean ibhaveprcmode = ishavefield(paramjson==null?"":MapUtils.getString(paramjson, "impfields", ""),"prcmode");
        boolean ibhavefdmode = ishavefield(paramjson==null?"":MapUtils.getString(paramjson, "impfields", ""),"fdmode");
		
		// A non-null header mktid requires the bill's store list to exist, and its ids are joined
		// as the default store filter for the counter lookup, e.g. stores 1 and 2 give "1,2".
		if (bh.getMktid() != null) {
			//获取主单门店
			where = Criteria.where("billno").is(billno);
			dbquery = new Query(where);
			List<BillMktBean> listMkt = mysqlstorage.select(dbquery,BillMktBean.class);	
			if (listMkt.size() < 1) {
				throw new ServiceException("10000","导入组合范围前需要先建立门店范围列表！",new Object[0]);
			}
		
			for (int k = 0; k < listMkt.size(); k++) {
				mktidstr = mktidstr +","+listMkt.get(k).getMktid();	
			}
			
			// Removes the leading comma; the size check above guarantees the string is not empty
			// here.
			mktidstr = mktidstr.substring(1);					
		}
		for(int i = 0; i < detArray.size(); i++) {
		
			JSONObject detObj = new JSONObject(detArray.getJSONObject(i));
			// rowno is only a default; the row's own rowno replaces it once the row passes the
			// empty check.
			int rowno = i+2;
	 		try {
	 			if (detObj.get("rowno")==null || detObj.getString("rowno").trim().equalsIgnoreCase("")) {
	 				detObj.put("errmsg","导入行号不能为空或有空内容的行！");
	 				errarray.add(detObj);
	 				continue;
	 			}else if (MapUtils.getString(detObj,"popjoinmodel","N").equalsIgnoreCase("Y")) {
					// prcmode and fdmode are required only for rows that join the rights
					// calculation and only when the import declares those columns.
					if (ibhaveprcmode && StringUtils.isEmpty(detObj.get("prcmode"))) {
						detObj.put("errmsg","折扣形式不能为空！");
	 					errarray.add(detObj);
	 					continue;
					}
						
					if (ibhavefdmode && StringUtils.isEmpty(detObj.get("fdmode"))) {
						detObj.put("errmsg","促销承担方式不能为空！");
	 					errarray.add(detObj);
	 					continue;
					}
					
				}
	 			rowno = detObj.getInteger("rowno");
	 			//校验重复
				String validrepeat = "N";
				int repeatrow = 0;
				String repeatcode = "";
				List<PopEventDetailBean> detList = bh.getPopeventdetail();
	 			for (int j = 0; j < detList.size(); j++) {
					// Rows already on the bill count as duplicates only when their popsetmodel is
					// "2", the value this import writes, and all five keys match
					// case-insensitively, with null treated as empty.
					if (detList.get(j).getPopsetmodel().equals("2") &&
							MapUtils.getString(detObj,"supid","").equalsIgnoreCase(Utils.nvl(detList.get(j).getSupid(),"")) && 
							MapUtils.getString(detObj,"catcode","").equalsIgnoreCase(Utils.nvl(detList.get(j).getCatcode(),""))
							 && MapUtils.getString(detObj,"ppcode","").equalsIgnoreCase(Utils.nvl(detList.get(j).getPpcode(),""))
							 && MapUtils.getString(detObj,"mfid","").equalsIgnoreCase(Utils.nvl(detList.get(j).getMfid(),""))
							 && MapUtils.getString(detObj,"combcode","").equalsIgnoreCase(Utils.nvl(detList.get(j).getCombcode(),""))){
						repeatrow = detList.get(j).getRowno();
						repeatcode = detList.get(j).getSupid();
						validrepeat = "Y";
						break;
					}	
				}
	 			if (validrepeat.equalsIgnoreCase("Y")) {
	 				detObj.put("errmsg","供应商、柜组、品类、品牌、组合码与单据导入行号["+ repeatrow +"]行一致！");
	 				errarray.add(detObj);
	 				continue;
	 			}
	 			validrepeat = "N";
				repeatrow = 0;
 				// Only later rows are compared, so within a duplicate pair only the earlier row is
 				// rejected and the later one can still be inserted; this comparison is trimmed and
 				// case-sensitive.
 				for (int j = i+1; j < detArray.size();j++) {
 					JSONObject detObj1 = new JSONObject(detArray.getJSONObject(j));
 					// A later row with no rowno makes getInteger return null and unboxing throws,
 					// which rejects the current row through the catch.
 					int rowno1 = detObj1.getInteger("rowno");
 					if (MapUtils.getString(detObj,"supid","").trim().equals(MapUtils.getString(detObj1,"supid","").trim()) &&
 							MapUtils.getString(detObj,"catcode","").trim().equals(MapUtils.getString(detObj1,"catcode","").trim())&&
 							MapUtils.getString(detObj,"ppcode","").trim().equals(MapUtils.getString(detObj1,"ppcode","").trim())&&
 							MapUtils.getString(detObj,"mfid","").trim().equals(MapUtils.getString(detObj1,"mfid","").trim())&&
 							MapUtils.getString(detObj,"combcode","").trim().equals(MapUtils.getString(detObj1,"combcode","").trim())) {
 						
 						   	repeatrow = rowno1;
 							validrepeat = "Y";
 						   	break;
 					}
 				}
 				if (validrepeat.equalsIgnoreCase("Y")) {
 					detObj.put("errmsg","供应商、柜组、品类、品牌、组合码与第["+ repeatrow +"]行一致！");
	 				errarray.add(detObj);
	 				continue;
	 			}
	 			//校验具体档案 
 				JSONObject paramjbers  = new JSONObject();
				ServiceResponse rm = null;
 				JSONObject bill = new JSONObject(); 				
 				PopEventDetailBean pbill = new PopEventDetailBean();
 				
	 			//门店验证
				if (!StringUtils.isEmpty(detObj.get("mktid"))) {
					boolean billallmkt = false;
					// "ALL", in any case, skips the store lookup and the store-range check.
					if (detObj.getString("mktid").trim().toUpperCase().equals("ALL")) {//全门店促销单据
						billallmkt = true;
					}
					
					if (!billallmkt) {
						//根据门店编号查询门店信息
						paramjbers.clear();
						paramjbers.put("code", detObj.getString("mktid").trim());
						paramjbers.put("jygs", corpid);						
						rm = RestClientUtils.getRestUtils().sendRequest(session, "ocm.mdm.org.search", paramjbers.toJSONString());
			 			bill = (JSONObject) rm.getData();
						// total_results is parsed as a double, so both 1 and "1.0" mean exactly
						// one match; zero and many are each rejected.
						if (Double.parseDouble(bill.get("total_results").toString()) < 1) {
							detObj.put("errmsg","门店["+ detObj.getString("mktid") +"]不存在！");
			 				errarray.add(detObj);
			 				continue;
						}
						if (Double.parseDouble(bill.get("total_results").toString()) > 1) {
							detObj.put("errmsg","门店["+ detObj.getString("mktid") +"]在系统中有重复！");
			 				errarray.add(detObj);
			 				continue;
						}
						JSONObject bill0 = ((JSONArray) bill.get("organization")).getJSONObject(0);
		 				pbill.setMktid(bill0.get("code").toString());
		 				pbill.setMktid_name("["+bill0.get("code").toString()+"]"+bill0.get("name").toString());
		 				
						//判断改行门店是否存在于主单门店范围内
						if (!bh.getMktid().equalsIgnoreCase("")) {
							where = Criteria.where("billno").is(billno).and("mktid").is(detObj.getString("mktid").trim());
							dbquery = new Query(where);
							
							List<BillMktBean> supList = mysqlstorage.select(dbquery,BillMktBean.class);
							if (supList.size() <= 0) {
								detObj.put("errmsg","门店["+ detObj.getString("mktid") +"]不在单据门店范围内！");
				 				errarray.add(detObj);
				 				continue;
							}
						}
						
						// Overrides the joined store list, so the counter lookup for this row is
						// limited to its own store; the value stays for the rows that follow.
						mktidstr = detObj.getString("mktid");
					}
					else {
						pbill.setMktid("ALL");
						pbill.setMktid_name("[ALL]所有");
					}
					
				}				
 				
				if (!StringUtils.isEmpty(detObj.get("supid"))) {
					//供货商验证
					paramjbers.clear();
					paramjbers.put("code", detObj.getString("supid").trim());
					paramjbers.put("jygs", corpid);	
					
					rm = RestClientUtils.getRestUtils().sendRequest(session, "ocm.mdm.supplier.search", paramjbers.toJSONString());
		 			bill = (JSONObject) rm.getData();		 			
					if (Double.parseDouble(bill.get("total_results").toString()) < 1) {
						detObj.put("errmsg","供应商["+detObj.getString("supid")+"]不存在！");
						errarray.add(detObj);
						continue;
					}
					if (Double.parseDouble(bill.get("total_results").toString()) > 1) {
						detObj.put("errmsg","供应商["+detObj.getString("supid")+"]在系统中有重复！");
						errarray.add(detObj);
						continue;
					}
					
					JSONObject bill0 = ((JSONArray) bill.get("vendor")).getJSONObject(0);
	 				pbill.setSupid(MapUtils.getString(bill0, "code",""));
	 				pbill.setSupid_name("["+MapUtils.getString(bill0, "code","")+"]"+MapUtils.getString(bill0, "name",""));
				}								
 				
				if (!StringUtils.isEmpty(detObj.get("mfid")) && !detObj.getString("mfid").trim().equals("")) {
					//柜组验证				
					paramjbers.clear();
					paramjbers.put("code", detObj.getString("mfid").trim());
					// The counter code is resolved inside mktidstr, which can be the bill's store
					// list, this row's store or a store left by an earlier row.
					paramjbers.put("org_code", mktidstr);
					paramjbers.put("jygs", corpid);	
					
					rm = RestClientUtils.getRestUtils().sendRequest(session, "ocm.mdm.manaframe.search", paramjbers.toJSONString());
		 			bill = (JSONObject) rm.getData();
					if (Double.parseDouble(bill.get("total_results").toString()) < 1) {
						detObj.put("errmsg","柜组["+ detObj.getString("mfid") +"]不存在！");
						errarray.add(detObj);
						continue;
					}
					if (Double.parseDouble(bill.get("total_results").toString()) > 1) {
						detObj.put("errmsg","柜组["+ detObj.getString("mfid") +"]在系统中有重复！");
						errarray.add(detObj);
						continue;
					}
					JSONObject bill0 = ((JSONArray) bill.get("manaframe")).getJSONObject(0);
	 				pbill.setMfid(bill0.get("code").toString());
	 				pbill.setMfid_name("["+bill0.get("code").toString()+"]"+bill0.get("name").toString());
				}			
 				
				if (!StringUtils.isEmpty(detObj.get("catcode")) && !detObj.getString("catcode").trim().equals("")) {
					//品类验证
					paramjbers.clear();
					paramjbers.put("code", detObj.getString("catcode").trim());
					paramjbers.put("jygs", corpid);	
								
					rm = RestClientUtils.getRestUtils().sendRequest(session, "ocm.mdm.manacat.search", paramjbers.toJSONString());
		 			bill = (JSONObject) rm.getData();
					if (Double.parseDouble(bill.get("total_results").toString()) < 1) {
						detObj.put("errmsg","商品类别["+detObj.getString("catcode")+"]不存在！");
						errarray.add(detObj);
						continue;
					}
					if (Double.parseDouble(bill.get("total_results").toString()) > 1) {
						detObj.put("errmsg","商品类别["+detObj.getString("catcode")+"]在系统中有重复！");
						errarray.add(detObj);
						continue;
					}
					JSONObject bill0 = ((JSONArray) bill.get("category")).getJSONObject(0);
	 				pbill.setCatcode(bill0.get("code").toString());
	 				pbill.setCatcode_name("["+bill0.get("code").toString()+"]"+bill0.get("name").toString());
				}		
	 			
				if (!StringUtils.isEmpty(detObj.get("ppcode")) && !detObj.getString("ppcode").trim().equals("")) {
					//品牌验证				
					paramjbers.clear();
					paramjbers.put("code", detObj.getString("ppcode").trim());
					paramjbers.put("jygs", corpid);
					
					rm = RestClientUtils.getRestUtils().sendRequest(session, "ocm.mdm.brand.search", paramjbers.toJSONString());
		 			bill = (JSONObject) rm.getData();
					if (Double.parseDouble(bill.get("total_results").toString()) < 1) {
						detObj.put("errmsg","品牌["+detObj.getString("ppcode")+"]不存在！");
						errarray.add(detObj);
						continue;
					}
					if (Double.parseDouble(bill.get("total_results").toString()) > 1) {
						detObj.put("errmsg","品牌["+detObj.getString("ppcode")+"]在系统中有重复！");
						errarray.add(detObj);
						continue;
					}
					JSONObject bill0 = ((JSONArray) bill.get("brand")).getJSONObject(0);
	 				pbill.setPpcode(bill0.get("code").toString());
	 				pbill.setPpcode_name("["+bill0.get("code").toString()+"]"+bill0.get("name").toString());
				}
				
				if (!StringUtils.isEmpty(detObj.get("combcode"))) {
					//组合码验证				
					paramjbers.clear();
					paramjbers.put("billno", detObj.getString("combcode").trim());
					paramjbers.put("corpid", corpid);
					paramjbers.put("billstatus", "Y");
					// The combination code has to be an existing bill of module 6001102 in status
					// Y for the same corp.
					paramjbers.put("billmoduleid", "6001102");
					GroupCodeHeadBean bh_comb = (GroupCodeHeadBean) doSearchOne(paramjbers,GroupCodeHeadBean.class);

					if (bh_comb==null) {
						detObj.put("errmsg","组合码["+detObj.getString("combcode")+"]不存在！");
						errarray.add(detObj);
						continue;
					}
					pbill.setCombcode(bh_comb.getBillno());
					pbill.setCombcode_name(bh_comb.getPopgroupname());
				}
				
				//是否接入权益计算
				if (!StringUtils.isEmpty(detObj.get("popjoinmodel"))) {
					// Values other than exactly "Y" or "N" after trimming are stored as "N"; the
					// earlier prcmode and fdmode check matched "y" as well.
					if (detObj.getString("popjoinmodel").trim().equals("Y")||
							detObj.getString("popjoinmodel").trim().equals("N")) {
						pbill.setPopjoinmodel(detObj.getString("popjoinmodel").trim());
					}
					else {
						pbill.setPopjoinmodel("N");
					}
				}
				else {
					pbill.setPopjoinmodel("N");
				}			
				
				if (detObj.get("custdaylimit") != null && !detObj.getString("custdaylimit").trim().equals("")) {
					// A non-numeric limit throws NumberFormatException, and the catch records it
					// as the row's error.
					pbill.setCustdaylimit(Double.parseDouble(detObj.getString("custdaylimit").trim()));
				}
				
				if (detObj.get("custtotlimit") != null && !detObj.getString("custtotlimit").trim().equals("")) {
					pbill.setCusttotlimit(Double.parseDouble(detObj.getString("custtotlimit").trim()));
				}
				if (detObj.get("topicdaylimit") != null && !detObj.getString("topicdaylimit").trim().equals("")) {
					pbill.setTopicdaylimit(Double.parseDouble(detObj.getString("topicdaylimit").trim()));
				}
				if (detObj.get("topictotlimit") != null && !detObj.getString("topictotlimit").trim().equals("")) {
					pbill.setTopictotlimit(Double.parseDouble(detObj.getString("topictotlimit").trim()));
				}

				pbill.setRowno(detObj.getInteger("rowno"));
				pbill.setPh_key(ids.get(i));
				pbill.setPh_timestamp(new Date());
				pbill.setEnt_id(session.getEnt_id());
				pbill.setBillno(billno);
				// The literal "2" is the popsetmodel the duplicate check above looks for, so the
				// two have to match.
				pbill.setPopsetmodel("2");
				
				// Each row is inserted on its own as soon as it passes, so earlier inserts stay in
				// place when later rows fail.
				inserttemplate.insert(pbill, "PopEventDetail");

				successList.add(detObj);
		 		
	 		} catch(Exception e) {
				// Any exception, including a null lookup response or a failed insert, rejects only
				// this row, using the exception message as the error text.
				detObj.put("errmsg",e.getMessage());
				errarray.add(detObj);
			}
		}

	}
}
