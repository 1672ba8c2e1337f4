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

@Component(value="omp.work.event")
public class PopEventServiceImpl extends BillCommonServiceImpl<PopEventHeadBean> implements PopEventService, Runnable{
	
	/**
	 * Validates imported supplier rows (popsetmodel "3") against bill billno and inserts each
	 * passing row as a PopEventDetail record. Rows that fail go to errarray with an errmsg and the
	 * loop moves on, so one bad row never stops the rest; passing rows go to successList after
	 * insertion.
	 */
	public void checkCommon_SupImport3(ServiceSession session, JSONArray array, String billno, String billmoduleid, JSONArray errarray, JSONArray successList, JSONObject impconfig) throws Exception{
		int row=0;
		JSONObject json=new JSONObject();
		json.put("billno", billno);
		PopEventHeadBean bh=(PopEventHeadBean) doSearchOne(json, PopEventHeadBean.class);
		String corpid=bh.getCorpid();
		FStorageOperations fso = getStorageOperations();
		Criteria cri=new Criteria();
		Query query=new Query();
		JSONArray ja=new JSONArray();
		// One id is reserved per input row and picked by index i, so ids.get(i) stays aligned with
		// array even when rows are skipped.
		List<Long> ids=UniqueID.getUniqueIDArray(array.size());
		
		FMybatisTemplate storage=null;
	    storage = (FMybatisTemplate)getStorageOperations();
	    for(int i=0; i<array.size(); i++){
	    	JSONObject item =new JSONObject(array.getJSONObject(i));
	        // Provisional spreadsheet row number (row 0 of the array is sheet row 2 because row 1
	        // is the header); replaced by the row's own rowno once that is known.
	        row=i+2;//第一行为标题行
	    	try{
	            
	    		if(item.get("rowno")==null || (item.getString("rowno").trim().equalsIgnoreCase(""))){
	    			//判断行号不能为空
	    			item.put("errmsg", "导入行号不能为空或有空内容的行！");
	    			errarray.add(item);
	    			continue;
	    		}else{
	    			row=item.getInteger("rowno");
	    		}
	    		// trim() runs before the emptiness test, so a row missing supid or mktid entirely
	    		// throws here and is reported through the catch block with the exception message
	    		// instead of this text.
	    		if(StringUtils.isEmpty(item.getString("supid").trim()) || (StringUtils.isEmpty(item.getString("mktid").trim()))){
	    			//判断门店与供应商是否为空
	    			item.put("errmsg", "门店或供应商不能为空！");
	    			errarray.add(item);
	    			continue;
	    		}
	    		//检查导入单据内是否与已有单据门店和供应商有重复
	            String isrepeat="N";
	            int repeatrow=0;
	            String code="";
	            List<PopEventDetailBean> pdlist=bh.getPopeventdetail();
	            for(int j=0;j<pdlist.size();j++){
	            	// A clash with an existing detail line counts only for popsetmodel "3" lines
	            	// with the same supplier (a null supplier compares as "") and a matching
	            	// store, where "ALL" on either side matches every store.
	            	if(pdlist.get(j).getPopsetmodel().equals("3") && (item.getString("mktid").trim().equalsIgnoreCase(pdlist.get(j).getMktid()) || item.getString("mktid").trim().equalsIgnoreCase("ALL") || pdlist.get(j).getMktid().equalsIgnoreCase("ALL")) && item.getString("supid").trim().equalsIgnoreCase(pdlist.get(j).getSupid()==null?"":pdlist.get(j).getSupid())){
	            		repeatrow=pdlist.get(j).getRowno();
	            		code=pdlist.get(j).getSupid();
	            		isrepeat="Y";
	            		break;
	            	}
	            }
	            if(isrepeat.equalsIgnoreCase("Y")){
	            	//导入门店和供应商与单据已有行号行一致
	    			item.put("errmsg", "门店和供应商与单据导入行号["+repeatrow+"]行一致！");
	    			errarray.add(item);
	    			continue;
	            }
	    		//检查导入单据内是否与导入文件内门店和供应商有重复
	            isrepeat="N";
	            repeatrow=0;
	            // Only later rows are compared, so in a duplicate pair the earlier row is rejected
	            // and the later one can still be imported. supid is compared exactly, while mktid
	            // ignores case; "ALL" on the current row matches any later row with the same
	            // supplier.
	            for(int j=i+1;j<array.size();j++){
	            	JSONObject item0 =new JSONObject(array.getJSONObject(j));
	            	// getInteger on a later row's rowno can fail if that row has no rowno, which
	            	// makes the current row fail through the catch block.
	            	int row0=item0.getInteger("rowno");
	            	if(Objects.equals(item.get("supid"), item0.get("supid")) && (item.getString("mktid").trim().toUpperCase().equals(item0.getString("mktid").trim().toUpperCase()) || item.getString("mktid").trim().equalsIgnoreCase("ALL"))){
	            		isrepeat="Y";
	            		repeatrow=row0;
	            		break;
	            	}
	            }
	            if(isrepeat.equalsIgnoreCase("Y")){
	            	item.put("errmsg", "门店和供应商与第["+repeatrow+"]行一致！");
	    			errarray.add(item);
	    			continue;
	            }
	            
	            
	    		//判断门店
	            JSONObject jsonpara=new JSONObject();
	    		ServiceResponse response=null;
	    		JSONObject jobj=new JSONObject();
	    		PopEventDetailBean bsup=new PopEventDetailBean();
		    	boolean isallmkt=false;
		    	// "ALL" skips the store lookup and the bill-store check and is stored as the
		    	// literal "ALL".
		    	if(item.getString("mktid").trim().toUpperCase().equals("ALL")){
		    		isallmkt=true;
		    	}
		    	if(!isallmkt){
		    		jsonpara.clear();
		    		jsonpara.put("code", item.getString("mktid").trim());
		    		jsonpara.put("jygs", corpid);
		    		response=RestClientUtils.getRestUtils().sendRequest(session, "ocm.mdm.org.search", jsonpara.toJSONString());
		    		jobj=(JSONObject) response.getData();
		    		// The master-data search must return exactly one match: zero means unknown and
		    		// more than one means ambiguous. Either case rejects the row.
		    		if(Double.parseDouble(jobj.get("total_results").toString())<1){
		    			item.put("errmsg", "门店["+item.getString("mktid")+"]不存在！");
		    			errarray.add(item);
		    			continue;
		    		}else if(Double.parseDouble(jobj.get("total_results").toString())>1){
		    			item.put("errmsg", "门店["+item.getString("mktid")+"]在系统中有重复！");
		    			errarray.add(item);
		    			continue;
		    		}
			    	//获取门店
					JSONObject orgdata=(JSONObject) ((JSONArray)jobj.get("organization")).getJSONObject(0);
		    		bsup.setMktid(orgdata.get("code").toString());
		    		bsup.setMktid_name("["+orgdata.get("code").toString()+"]"+orgdata.get("name").toString());
		    		
		    		// A non-empty bill header mktid means the bill is limited to the stores in
		    		// BillMktBean, so the row's store must be listed there for this bill.
		    		if(!bh.getMktid().equalsIgnoreCase("")){
		    			//单据已有门店，则判断是否存在于单据门店中
			        	cri = Criteria.where("billno").is(billno).and("mktid").is(item.getString("mktid").trim());
			        	query = new Query(cri);
			        	if(fso.select(query, BillMktBean.class).size()<=0){
			        		item.put("errmsg", "门店["+item.getString("mktid")+"]不在单据门店范围内！");
			    			errarray.add(item);
			    			continue;
			        	}
		    		}
			    	
		    	}else{
		    		bsup.setMktid("ALL");
		    		bsup.setMktid_name("[ALL]所有");
		    	}
		    	
		    	//判断供应商
                jsonpara.clear();
	    		jsonpara.put("code", item.getString("supid").trim());
	    		jsonpara.put("jygs", corpid);
	    		response=RestClientUtils.getRestUtils().sendRequest(session, "ocm.mdm.supplier.search", jsonpara.toJSONString());
	    		jobj=(JSONObject) response.getData();
	    		if(Double.parseDouble(jobj.get("total_results").toString())<1){
	    			item.put("errmsg", "供应商["+item.getString("supid")+"]不存在！");
	    			errarray.add(item);
	    			continue;
	    		}else if(Double.parseDouble(jobj.get("total_results").toString())>1){
	    			item.put("errmsg", "供应商["+item.getString("supid")+"]在系统中有重复！");
	    			errarray.add(item);
	    			continue;
	    		}
                //获取供应商
	    		JSONObject supdata=(JSONObject) ((JSONArray)jobj.get("vendor")).getJSONObject(0);
	    		
	    		bsup.setSupid(supdata.get("code").toString());
	    		bsup.setSupid_name(supdata.get("name").toString());
	    		
	    		// popjoinmodel accepts only "Y" or "N"; any other value falls back to "N". When
	    		// the column is absent, nothing is set.
	    		if(item.get("popjoinmodel")!=null ){
        			if(item.getString("popjoinmodel").trim().equals("Y") || item.getString("popjoinmodel").trim().equals("N")){
        				bsup.setPopjoinmodel(item.getString("popjoinmodel").trim());
        			}else{
        				bsup.setPopjoinmodel("N");//默认为N
        			}
        		}
	    		
	    		if(item.get("fdmode")==null){
	    			item.put("errmsg", "促销承担方式不能为空！");
	    			errarray.add(item);
	    			continue;
	    		}else{
	    			if(item.get("popzkfd")==null || item.getString("popzkfd").trim().equals("")){
	    				item.put("errmsg", "促销承担值不能为空！");
		    			errarray.add(item);
		    			continue;
	    			}
	    			// Modes 2, 3, 4 and 6 hold ratios and must be in [0,1]. For example, 0.85
	    			// passes and 85 is rejected. Modes 1 and 5 hold amounts and only need to be >=
	    			// 0. Any other mode rejects the row.
	    			if(item.getString("fdmode").trim().equals("2") || item.getString("fdmode").trim().equals("3") ||
	    			   item.getString("fdmode").trim().equals("4") || item.getString("fdmode").trim().equals("6")){
	    				if(item.getDouble("popzkfd")<0 || item.getDouble("popzkfd")>1){
	    					String columnname="";
	    					if(item.getString("fdmode").trim().equals("2")){
	    						columnname="新扣率";
	    					}else if(item.getString("fdmode").trim().equals("3")){
	    						columnname="售价承担比例";
	    					}else if(item.getString("fdmode").trim().equals("4")){
	    						columnname="进价承担比例";
	    					}else if(item.getString("fdmode").trim().equals("6")){
	    						columnname="新毛利率";
	    					}
	    					item.put("errmsg", columnname+"必须在0-1之间！");
	    	    			errarray.add(item);
	    	    			continue;
	    				}
	    			}else if(item.getString("fdmode").trim().equals("1") || item.getString("fdmode").trim().equals("5")){
	    				String columnname="";
	    				if(item.getString("fdmode").trim().equals("1")){
    						columnname="新进价";
    					}else if(item.getString("fdmode").trim().equals("5")){
    						columnname="承担金额";
    					}
	    				if(item.getDouble("popzkfd")<0){
	    					item.put("errmsg", columnname+item.getDouble("popzkfd")+"不能小于0！");
	    	    			errarray.add(item);
	    	    			continue;
	    				}
	    			}else{
	    				item.put("errmsg", "促销承担方式"+item.getString("fdmode")+"无效！");
    					errarray.add(item);
    					continue;
	    			}
	    			
	    			
    				bsup.setFdmode(item.getString("fdmode").trim());
					bsup.setPopzkfd(item.getDouble("popzkfd"));
					//积分倍数
		    		if(item.get("jfmultiple")!=null ){
		    			if(!item.getString("jfmultiple").trim().equals("")){
		    				bsup.setJfmultiple(Double.parseDouble(item.getString("jfmultiple").trim()));
		    			}else{
		    				if(bh.getBillmoduleid().equalsIgnoreCase("6002201")){//取单据头的值
		    					bsup.setJfmultiple(bh.getJfmultiple());
		    				}else{
		    					bsup.setJfmultiple(0D);
		    				}
		    			}
		    		}
		    		//会员每日限购数量
					if(item.get("custdaylimit")!=null ){
						if(!item.getString("custdaylimit").trim().equals("")){
							bsup.setCustdaylimit(Double.parseDouble(item.getString("custdaylimit").trim()));
		    			}
					}
		    		//会员总限购数量
					if(item.get("custtotlimit")!=null ){
						if(!item.getString("custtotlimit").trim().equals("")){
							bsup.setCusttotlimit(Double.parseDouble(item.getString("custtotlimit").trim()));
		    			}
					}
					//每日限购数量
					if(item.get("topicdaylimit")!=null ){
						if(!item.getString("topicdaylimit").trim().equals("")){
							bsup.setTopicdaylimit(Double.parseDouble(item.getString("topicdaylimit").trim()));
		    			}
					}
					//总限购数量
					if(item.get("topictotlimit")!=null ){
						if(!item.getString("topictotlimit").trim().equals("")){
							bsup.setTopictotlimit(Double.parseDouble(item.getString("topictotlimit").trim()));
		    			}
					}
					
					// The stored row number is the one from the file, so later duplicate messages
					// refer to the user's own rows.
					bsup.setRowno(item.getInteger("rowno"));
					bsup.setPh_key(ids.get(i));
        			bsup.setPh_timestamp(new Date());
        			bsup.setEnt_id(session.getEnt_id());
        			bsup.setBillno(billno);
        			bsup.setPopsetmodel("3");
           			// Each row is inserted as soon as it passes. Rows already inserted stay when a
           			// later row fails.
           			storage.insert(bsup, "PopEventDetail");
    				
        			successList.add(item);
	    		}
	
	    	}catch(Exception e){
	    		item.put("errmsg", e.getMessage());
    			errarray.add(item);
    			continue;
	    	}
	    	
	    }
		
	}
	
	/**
	 * Sends the import to the validator for the given bill module. Any id not listed, including
	 * the explicit group just above the else, goes to checkCommon_CombImport5.
	 */
	public void checkCommon_CombImport(ServiceSession session, JSONArray array,String billno,String billmoduleid, JSONArray errarray,JSONArray successList,JSONObject impconfig) throws Exception{
		
		//按单据模块分派到对应的导入校验
		if(billmoduleid.equals("6002204_2")){
			checkCommon_CombImport1(session, array, billno, billmoduleid, errarray, successList,impconfig);
		}else if(billmoduleid.equals("6006004_2")
				|| billmoduleid.equals("6006005_2") ){
			checkCommon_CombImport1A(session, array, billno, billmoduleid, errarray, successList,impconfig);
		}else if(billmoduleid.equals("6002203_2") || billmoduleid.equals("6002233_2") || billmoduleid.equals("6002206_2")
				|| billmoduleid.equals("6002208_2") || billmoduleid.equals("6001230_2") || billmoduleid.equals("6001231_2")
				|| billmoduleid.equals("6001232_2") || billmoduleid.equals("6001233_2") || billmoduleid.equals("6001234_2")
				|| billmoduleid.equals("6001235_2") || billmoduleid.equals("6001236_2") || billmoduleid.equals("6001236_2")
				|| billmoduleid.equals("6001238_2")
				 ){ 
			checkCommon_CombImport2(session, array, billno, billmoduleid, errarray, successList,impconfig);
		}else if(billmoduleid.equals("6002201_2") || billmoduleid.equals("6002205_2")
				|| billmoduleid.equals("6002207_2") || billmoduleid.equals("6002214_2")
				 ){  
			checkCommon_CombImport3(session, array, billno, billmoduleid, errarray, successList,impconfig);
		}else if(billmoduleid.equals("6006004_2_huiGo")
				|| billmoduleid.equals("6006005_2_huiGo")
				|| billmoduleid.equals("6006002_2_huiGo")
				 ){  
			checkCommon_huiGo_Import(session, array, billno, billmoduleid, errarray, successList,impconfig);
		}else if(billmoduleid.equals("6002202_2")){  
			checkCommon_CombImport4(session, array, billno, billmoduleid, errarray, successList,impconfig);
		}else if(billmoduleid.equals("6001221_2") 
				|| (billmoduleid.equals("6001222_2") | billmoduleid.equals("6001223_2") 
				|| billmoduleid.equals("6001224_2") || billmoduleid.equals("6001225_2") | billmoduleid.equals("6001226_2") 
				|| billmoduleid.equals("6001227_2") || billmoduleid.equals("6001228_2") || billmoduleid.equals("6001229_2")
				|| billmoduleid.equals("6006106_2")) ){
			checkCommon_CombImport5(session, array, billno, billmoduleid, errarray, successList,impconfig);
		}else{
			checkCommon_CombImport5(session, array, billno, billmoduleid, errarray, successList,impconfig);
		}
	}
	
	
}
