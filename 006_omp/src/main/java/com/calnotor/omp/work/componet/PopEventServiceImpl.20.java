package com.calnotor.omp.work.componet;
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

@Component("omp.work.event")
public class PopEventServiceImpl extends BillCommonServiceImpl<PopEventHeadBean> implements PopEventService, Runnable {

	/**
	 * Imports rows into the "baccnttypegoodsdet" table of an account-type bill. Rows are checked
	 * in order, so one row's result never affects the checks on the rows after it. Only an
	 * exception thrown before the loop, such as a missing bill header, stops the whole import.
	 */
	@Override
	public void checkCommon_SupImport1A(ServiceSession session, JSONArray array, String billno, String billmoduleid,
			JSONArray errarray, JSONArray successList, JSONObject impconfig) throws Exception {
		int row = 0;
			
		//取单据表头
		JSONObject json = new JSONObject();
		json.put("billno", billno);
		BillAccntTypeHeadBean bh = (BillAccntTypeHeadBean) this.doSearchOne(json, BillAccntTypeHeadBean.class);
		String corpid = bh.getCorpid();
				
		FStorageOperations fso = getStorageOperations();
		Criteria cri = new Criteria();
		Query query = new Query();
		
		JSONArray parray = new JSONArray();
		List<Long> ids = UniqueID.getUniqueIDArray(array.size());
		
		FMybatisTemplate storage = null;
        storage = (FMybatisTemplate) this.getStorageOperations();
		
		for (int i = 0; i < array.size(); i++) {
			JSONObject item = new JSONObject(array.getJSONObject(i));
			
			// Until rowno is read, error messages use the sheet row: the index plus one for the
			// header plus one for 1-based counting. For example, i=0 gives row 2.
			row =i+2;
            try {
            		
            	//判断导入序号不为空
            	if(item.get("rowno") ==null || item.getString("rowno").trim().equalsIgnoreCase("")) {
            		item.put("errmsg", "导入行号不能为空或有空内容的行！");
                    errarray.add(item);
                    continue;
            	}
            		
            	// From here on, the row number in thrown messages is the importer's own rowno
            	// rather than the sheet position.
            	row = item.getInteger("rowno");
            				
            	//判断单据门店和供应商不为空
            	if(StringUtils.isEmpty(item.getString("supid").trim()) || StringUtils.isEmpty(item.getString("mktid").trim())) {
            		item.put("errmsg", "门店或供应商不能为空！");
                    errarray.add(item);
                    continue;
            	}
            	
            	
            	//判断门店和供应商与单据原有档案是否有重复
            	String isrepeat = "N";
            	int repeatrow = 0;
            	String code = "";      	
            	List<BillAccntTypeGoodsBean> pdlist = bh.getBaccnttypegoodsdet();
                
                // Only existing details with popsetmodel "3" count as duplicates. "ALL" on either
                // side matches every store. A null supid on an existing detail is compared as an
                // empty string.
                for (int j = 0; j < pdlist.size(); j++) {
                	if ((pdlist.get(j).getPopsetmodel().equals("3")) &&
                			(item.getString("mktid").trim().equalsIgnoreCase(pdlist.get(j).getMktid())
                					|| item.getString("mktid").trim().equalsIgnoreCase("ALL")
                					|| pdlist.get(j).getMktid().equalsIgnoreCase("ALL")) &&
                			item.getString("supid").trim()
                			.equalsIgnoreCase((pdlist.get(j).getSupid() == null ? "" : pdlist.get(j).getSupid()))) {
                	
                		repeatrow = pdlist.get(j).getRowno();
                		code = pdlist.get(j).getSupid();
                		isrepeat = "Y";
                		break;
                	}
                }
                if(isrepeat.equalsIgnoreCase("Y")) {
                	item.put("errmsg", "门店和供应商与单据导入行号["+repeatrow+"]行一致！");
                    errarray.add(item);
                    continue;
                }
                
                //判断门店和供应商与单据后续行是否有重复
                isrepeat ="N";
                repeatrow = 0;
                // Only later rows in the same batch are compared, so the earlier row of a
                // duplicate pair is the one rejected. The later row is still checked on its own
                // turn. Unlike the bill check above, supid is compared exactly, without trim or
                // case folding.
                for (int j = (i+1); j < array.size(); j++) {
                	JSONObject item0 = new JSONObject(array.getJSONObject(j)); 
                	// getInteger unboxes to int here, so a later row with no rowno throws. That
                	// exception rejects the current row through the catch.
                	int row0 = item0.getInteger("rowno");
                	if (Objects.equals(item.get("supid"), item0.get("supid")) &&
                			(item.getString("mktid").trim().toUpperCase().equals(item0.getString("mktid").trim().toUpperCase()) 
                					|| item.getString("mktid").trim().equalsIgnoreCase("ALL"))) {
                		isrepeat = "Y";
                		repeatrow = row0;
                		break;
                	}
                }
                if(isrepeat.equalsIgnoreCase("Y")) {
                	item.put("errmsg", "门店和供应商与第["+repeatrow+"]行一致！");
                    errarray.add(item);
                    continue;
                }
			            	
            	//判断门店、供应商、承担方式是否有效
            	JSONObject jsonpara =  new JSONObject();
            	ServiceResponse response = null;
            	JSONObject jobj = new JSONObject();
            	BillAccntTypeGoodsBean bsup = new BillAccntTypeGoodsBean();
            	boolean isallmkt = false;
            	if(item.getString("mktid").trim().toUpperCase().equals("ALL")) {
            		isallmkt = true;
            	}
            	//查询门店信息
                if(!isallmkt){
                	jsonpara.clear();
                    jsonpara.put("code", item.getString("mktid").trim());
                	
                	/* 调用MDM主数据接口查询数据 */
            		response = RestClientUtils.getRestUtils().sendRequest(session, "ocm.mdm.org.search", jsonpara.toJSONString());
                    jobj = (JSONObject) response.getData();
                    // total_results is parsed as a double, so either a numeric or a string count
                    // from the MDM response works. Here only the zero-hit case is rejected, and
                    // the first organization returned is used.
                    if(Double.parseDouble(jobj.get("total_results").toString())<1){
                    	item.put("errmsg", "门店["+item.getString("mktid")+"]不存在！");
                        errarray.add(item);
                        continue;
                    }
                    JSONObject orgdata = (JSONObject) ((JSONArray) jobj.get("organization")).getJSONObject(0);
                    bsup.setMktid(orgdata.get("code").toString());
                    bsup.setMktid_name("["+orgdata.get("code").toString()+ "]" + orgdata.get("name").toString());
                    
                    //判断门店是否在单据范围内
                    if(!bh.getMktid().equalsIgnoreCase("") && !bh.getMktid().equals("%")){
                   	 cri = Criteria.where("billno").is(billno).and("mktid").is(item.getString("mktid").trim());
                        query = new Query(cri);	        
                        if (fso.select(query, BillMktBean.class).size() <=0) {
                       	 	item.put("errmsg", "门店["+item.getString("mktid")+"]不在单据门店范围内！");
                             errarray.add(item);
                             continue;
                   	 	}

                    }
                }else {
                	bsup.setMktid("ALL");
                    bsup.setMktid_name("[ALL]所有");
                }                
                 //查询供应商信息
                jsonpara.clear();
                jsonpara.put("code", item.getString("supid").trim());
                	
        		response = RestClientUtils.getRestUtils().sendRequest(session, "ocm.mdm.supplier.search", jsonpara.toJSONString());
                jobj = (JSONObject) response.getData();
                if(Double.parseDouble(jobj.get("total_results").toString())<1){
                   	item.put("errmsg", "供应商["+item.getString("supid")+"]不存在！");
                    errarray.add(item);
                    continue;
                 }
                JSONObject supdata = (JSONObject) ((JSONArray) jobj.get("vendor")).getJSONObject(0);
                bsup.setSupid(supdata.get("code").toString());
                bsup.setSupid_name("["+supdata.get("code").toString()+ "]" + supdata.get("name").toString());                
            	
                // Any popjoinmodel other than exactly "Y" or "N" after trimming is stored as "N".
                // If the field is absent, nothing is set.
                if (item.get("popjoinmodel") != null ) {
                    if (item.getString("popjoinmodel").trim().equals("Y") ||
                    		item.getString("popjoinmodel").trim().equals("N")) {
                    	bsup.setPopjoinmodel(item.getString("popjoinmodel").trim());
                    }else {
                    	bsup.setPopjoinmodel("N");
                    }
                }
                
                if (item.get("fdmode") != null ) {
                    // Modes 2, 3, 4 and 6 are ratios and must lie between 0 and 1 inclusive. Modes
                    // 1 and 5 are amounts and only need to be at least 0. Any other mode is
                    // rejected. These throws are caught below and reported as the row's errmsg;
                    // they do not stop the import.
                    if (item.getInteger("fdmode").toString().equals("2") || 
                    		item.getInteger("fdmode").toString().equals("3") || 
                    		item.getInteger("fdmode").toString().equals("4") || 
                    		item.getInteger("fdmode").toString().equals("6")) {
                    	// If popzkfd is missing, getDouble returns null and unboxing it throws.
                    	// That exception rejects the row through the catch.
                    	if (item.getDouble("popzkfd") <0 ||  item.getDouble("popzkfd") > 1) {
                    	 	String columnname = "";
                            if (item.getInteger("fdmode").toString().equals("2")) {
                            	columnname = "新扣率";
                            }else if (item.getInteger("fdmode").toString().equals("3")){
                            	columnname = "售价承担比例";
                            }else if(item.getInteger("fdmode").toString().equals("4")){
                            	columnname = "进价承担比例";
                            }else if(item.getInteger("fdmode").toString().equals("6")){
                        		columnname = "新毛利率";
                        	}
                    	throw new ServiceException("10000","第[{0}]行{1}必须在0-1之间！",new Object[]{row,columnname}); 
                    	}
                    }else if (item.getInteger("fdmode").toString().equals("1") || 
                    		item.getInteger("fdmode").toString().equals("5")) {
                    	String columnname = "";
                    	if (item.getInteger("fdmode").toString().equals("1")) {
                        	columnname = "新进价";
                        }else if (item.getInteger("fdmode").toString().equals("5")){
                        	columnname = "承担金额";
                        } 
                    	if (item.getDouble("popzkfd") <0) {                    		
                    	 	 throw new ServiceException("10000","第[{0}]行{1}{2}不能小于0！",new Object[]{row,columnname,item.getDouble("popzkfd")});            	 	 
                    	}

                    }else {
                   	 	throw new ServiceException("10000","第[{0}]行促销承担方式{1}无效！",new Object[]{row,item.getString("fdmode")});            	 	 
                    }

                    bsup.setFdmode(item.getInteger("fdmode").toString());
                }else {
                    throw new ServiceException("10000","第[{0}]行促销承担方式不能为空！",new Object[]{row});
                }
                bsup.setPopzkfd(item.getDouble("popzkfd") );
  
                
                //数据设置
                bsup.setRowno(item.getInteger("rowno"));
                // ids holds one pre-allocated key per input row, indexed by position. Rejected
                // rows simply leave their key unused.
                bsup.setPh_key(ids.get(i));
                bsup.setPh_timestamp(new Date());
                bsup.setEnt_id(session.getEnt_id());
                bsup.setBillno(billno);
                
                // Imported rows are marked with popsetmodel "3", which is the mode the duplicate
                // check above looks for. Later imports into the same bill will therefore see these
                // rows.
                bsup.setPopsetmodel("3");
                
                // Each row is inserted as soon as it passes, with no surrounding rollback. A
                // failure on a later row does not undo the earlier inserts.
                storage.insert(bsup, "baccnttypegoodsdet");
                                               
				successList.add(item);
			}catch (Exception e) {
                item.put("errmsg", e.getMessage());
                errarray.add(item);
                continue;
            }

        }
		
	}

	
	/**
	 * Imports rows into the "PopEventDetail" table of a promotion event bill. The checks are the
	 * same as in the account-type import, except for four differences. MDM lookups are scoped to
	 * the bill's corpid through "jygs". A lookup that returns more than one match is rejected. The
	 * store-range check does not treat "%" as unrestricted. No fdmode or popzkfd is read.
	 */
	@Override
	public void checkCommon_SupImport1(ServiceSession session, JSONArray array, String billno, String billmoduleid,
			JSONArray errarray, JSONArray successList, JSONObject impconfig) throws Exception {
		int row = 0;
			
		//取单据表头
		JSONObject json = new JSONObject();
		json.put("billno", billno);
		PopEventHeadBean bh = (PopEventHeadBean) this.doSearchOne(json, PopEventHeadBean.class);
		String corpid = bh.getCorpid();
				
		FStorageOperations fso = getStorageOperations();
		Criteria cri = new Criteria();
		Query query = new Query();
		
		JSONArray parray = new JSONArray();
		List<Long> ids = UniqueID.getUniqueIDArray(array.size());
		
		FMybatisTemplate storage = null;
        storage = (FMybatisTemplate) this.getStorageOperations();
		
		for (int i = 0; i < array.size(); i++) {
			JSONObject item = new JSONObject(array.getJSONObject(i));
			
			// Until rowno is read, error messages use the sheet position: the index plus 2.
			row =i+2;
            try {
            		
            	//判断导入序号不为空
            	if(item.get("rowno") ==null || item.getString("rowno").trim().equalsIgnoreCase("")) {
            		item.put("errmsg", "导入行号不能为空或有空内容的行！");
                    errarray.add(item);
                    continue;
            	}
            		
            	row = item.getInteger("rowno");
            				
            	//判断单据门店和供应商不为空
            	if(StringUtils.isEmpty(item.getString("supid").trim()) || StringUtils.isEmpty(item.getString("mktid").trim())) {
            		item.put("errmsg", "门店或供应商不能为空！");
                    errarray.add(item);
                    continue;
            	}
            	
            	
            	//判断门店和供应商与单据原有档案是否有重复
            	String isrepeat = "N";
            	int repeatrow = 0;
            	String code = "";      	
            	List<PopEventDetailBean> pdlist = bh.getPopeventdetail();
                
                for (int j = 0; j < pdlist.size(); j++) {
                	// An existing detail counts as a duplicate only if its popsetmodel is "3".
                	// "ALL" on either side matches any store, and a null supid is compared as an
                	// empty string.
                	if ((pdlist.get(j).getPopsetmodel().equals("3")) &&
                			(item.getString("mktid").trim().equalsIgnoreCase(pdlist.get(j).getMktid())
                					|| item.getString("mktid").trim().equalsIgnoreCase("ALL")
                					|| pdlist.get(j).getMktid().equalsIgnoreCase("ALL")) &&
                			item.getString("supid").trim()
                			.equalsIgnoreCase((pdlist.get(j).getSupid() == null ? "" : pdlist.get(j).getSupid()))) {
                	
                		repeatrow = pdlist.get(j).getRowno();
                		code = pdlist.get(j).getSupid();
                		isrepeat = "Y";
                		break;
                	}
                }
                if(isrepeat.equalsIgnoreCase("Y")) {
                	item.put("errmsg", "门店和供应商与单据导入行号["+repeatrow+"]行一致！");
                    errarray.add(item);
                    continue;
                }
                
                //判断门店和供应商与单据后续行是否有重复
                isrepeat ="N";
                repeatrow = 0;
                // Only later rows in the batch are compared, so the earlier row of a duplicate
                // pair is rejected. supid is compared exactly, without trim or case folding.
                for (int j = (i+1); j < array.size(); j++) {
                	JSONObject item0 = new JSONObject(array.getJSONObject(j)); 
                	int row0 = item0.getInteger("rowno");
                	if (Objects.equals(item.get("supid"), item0.get("supid")) &&
                			(item.getString("mktid").trim().toUpperCase().equals(item0.getString("mktid").trim().toUpperCase()) 
                					|| item.getString("mktid").trim().equalsIgnoreCase("ALL"))) {
                		isrepeat = "Y";
                		repeatrow = row0;
                		break;
                	}
                }
                if(isrepeat.equalsIgnoreCase("Y")) {
                	item.put("errmsg", "门店和供应商与第["+repeatrow+"]行一致！");
                    errarray.add(item);
                    continue;
                }
			            	
            	//判断门店、供应商是否有效
            	JSONObject jsonpara =  new JSONObject();
            	ServiceResponse response = null;
            	JSONObject jobj = new JSONObject();
            	PopEventDetailBean bsup = new PopEventDetailBean();
            	boolean isallmkt = false;
            	if(item.getString("mktid").trim().toUpperCase().equals("ALL")) {
            		isallmkt = true;
            	}
            	//查询门店信息
                if(!isallmkt){
                	jsonpara.clear();
                    jsonpara.put("code", item.getString("mktid").trim());
                    // Lookups are limited to the bill's corpid, so a store code that exists only
                    // under another corpid counts as not found.
                    jsonpara.put("jygs", corpid);
                	
                	/* 调用MDM主数据接口查询数据 */
            		response = RestClientUtils.getRestUtils().sendRequest(session, "ocm.mdm.org.search", jsonpara.toJSONString());
                    jobj = (JSONObject) response.getData();
                    if(Double.parseDouble(jobj.get("total_results").toString())<1){
                    	item.put("errmsg", "门店["+item.getString("mktid")+"]不存在！");
                        errarray.add(item);
                        continue;
                    }
                    // With the corpid filter, more than one hit means the code is ambiguous. The
                    // row is rejected instead of taking the first match.
                    if(Double.parseDouble(jobj.get("total_results").toString())>1){
                    	item.put("errmsg", "门店["+item.getString("mktid")+"]在系统中有重复！");
                        errarray.add(item);
                        continue;
                    }
                    JSONObject orgdata = (JSONObject) ((JSONArray) jobj.get("organization")).getJSONObject(0);
                    bsup.setMktid(orgdata.get("code").toString());
                    bsup.setMktid_name("["+orgdata.get("code").toString()+ "]" + orgdata.get("name").toString());
                    
                    //判断门店是否在单据范围内
                    if(!bh.getMktid().equalsIgnoreCase("")){
                   	 cri = Criteria.where("billno").is(billno).and("mktid").is(item.getString("mktid").trim());
                        query = new Query(cri);	        
                        if (fso.select(query, BillMktBean.class).size() <=0) {
                       	 	item.put("errmsg", "门店["+item.getString("mktid")+"]不在单据门店范围内！");
                             errarray.add(item);
                             continue;
                   	 	}

                    }
                }else {
                	bsup.setMktid("ALL");
                    bsup.setMktid_name("[ALL]所有");
                }                
                 //查询供应商信息
                jsonpara.clear();
                jsonpara.put("code", item.getString("supid").trim());
                jsonpara.put("jygs", corpid);
                	
        		response = RestClientUtils.getRestUtils().sendRequest(session, "ocm.mdm.supplier.search", jsonpara.toJSONString());
                jobj = (JSONObject) response.getData();
                if(Double.parseDouble(jobj.get("total_results").toString())<1){
                   	item.put("errmsg", "供应商["+item.getString("supid")+"]不存在！");
                    errarray.add(item);
                    continue;
                 }
                // As with stores, an ambiguous supplier code is rejected instead of being resolved
                // to the first match.
                if(Double.parseDouble(jobj.get("total_results").toString())>1){
                	item.put("errmsg", "供应商["+item.getString("supid")+"]在系统中有重复！");
                    errarray.add(item);
                    continue;
                }
                JSONObject supdata = (JSONObject) ((JSONArray) jobj.get("vendor")).getJSONObject(0);
                bsup.setSupid(supdata.get("code").toString());
                // In this table the supplier name is stored on its own, without the "[code]"
                // prefix used for the store name.
                bsup.setSupid_name(supdata.get("name").toString());                
            	
                // Any popjoinmodel other than exactly "Y" or "N" after trimming is stored as "N".
                // If the field is absent, nothing is set.
                if (item.get("popjoinmodel") != null ) {
                    if (item.getString("popjoinmodel").trim().equals("Y") ||
                    		item.getString("popjoinmodel").trim().equals("N")) {
                    	bsup.setPopjoinmodel(item.getString("popjoinmodel").trim());
                    }else {
                    	bsup.setPopjoinmodel("N");
                    }
                }
                
  
                
                //数据设置
                bsup.setRowno(item.getInteger("rowno"));
                // Keys are pre-allocated per input index. The keys of rejected rows are left
                // unused.
                bsup.setPh_key(ids.get(i));
                bsup.setPh_timestamp(new Date());
                bsup.setEnt_id(session.getEnt_id());
                bsup.setBillno(billno);
                
                // popsetmodel "3" is what the duplicate check looks for, so rows imported here
                // block the same store and supplier pair in later imports.
                bsup.setPopsetmodel("3");
                
                // Each row is inserted on its own as soon as it passes. Earlier inserts remain
                // even if a later row fails.
                storage.insert(bsup, "PopEventDetail");
                                               
				successList.add(item);
			}catch (Exception e) {
                item.put("errmsg", e.getMessage());
                errarray.add(item);
                continue;
            }

        }
		
	}


	

	
}
