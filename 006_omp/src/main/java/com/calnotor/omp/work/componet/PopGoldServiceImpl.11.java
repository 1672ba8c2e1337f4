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
import com.calnotor.omp.work.entity.event.PopEventDetailBean;
import com.calnotor.omp.work.entity.event.PopEventHeadBean;
import com.calnotor.omp.work.entity.event.PopGoldHeadBean;
import com.calnotor.omp.work.service.PopGoldService;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.stereotype.Component;
import org.springframework.util.StringUtils;

@Component("omp.work.goldpro")
public class PopGoldServiceImpl extends BillCommonServiceImpl<PopGoldHeadBean> implements PopGoldService {

	/**
	 * Imports goods rows for the bill as detail rows with popsetmodel "1". Any bad row throws and
	 * stops the import, and rows stored before it stay stored. errarray is never written here.
	 */
	public void checkCommon_GoodsImport2(ServiceSession session, JSONArray array, String billno, String billmoduleid,
			JSONArray errarray, JSONArray successList) throws Exception {
		int row = 0;
		int i, j;
		
		//根据单据号获取单头
		JSONObject json = new JSONObject();
		json.put("billno", billno);
		PopEventHeadBean bh = (PopEventHeadBean) doSearchOne(json,PopEventHeadBean.class);
		
		String corpid = bh.getCorpid();
		FStorageOperations fso = getStorageOperations();
		Criteria cri =Criteria.where("billno").is(billno).and("popsetmodel").is("1");
		Query query= new Query(cri);
		// This drops every earlier popsetmodel "1" detail of this bill before any row is checked,
		// so a failed import leaves fewer rows than before it ran.
		fso.delete(query, PopEventDetailBean.class);
		
		JSONArray inlist = new JSONArray();
		// One key is reserved per input row, and row i always takes ids.get(i).
		List<Long> ids = UniqueID.getUniqueIDArray(array.size());
		FMybatisTemplate  storage =null;
		storage = (FMybatisTemplate) getStorageOperations();
        
		for(i=0;i<array.size();i++)
		{
			JSONObject item = new JSONObject(array.getJSONObject(i));
			// Row numbers in messages are the index plus 2, so array element 0 is reported as row
			// 2.
			row = i+2;
			if(StringUtils.isEmpty(item.getString("gbbarcode"))
					||StringUtils.isEmpty(item.getString("mktid")) )
			{
				throw new ServiceException("10000","第[{0}]行的门店或商品条码不能为空，请输入！", new Object[] {row});
			}
			
			// This pairwise check costs O(n²) over the rows. It compares the raw mktid and
			// gbbarcode values, so "001" and 1 do not count as duplicates.
			for(j = i+1;j<array.size();j++)
			{
				JSONObject item0 = new JSONObject(array.getJSONObject(j));
				int row0 = j+2;
				if(Objects.equals(item.get("gbbarcode"), item0.get("gbbarcode"))
						&&Objects.equals(item.get("mktid"), item0.get("mktid")))
				{
					throw new ServiceException("10000","第[{0}]行的门店和商品条码与第[{1}]行一致！", new Object[] {row,row0});
				}	
			}
			
			JSONObject jsonpara = new JSONObject();
			ServiceResponse response = null;
			JSONObject jobj = new JSONObject();
			PopEventDetailBean bgoods = new PopEventDetailBean();
			
			jsonpara.put("code", item.get("mktid"));
			jsonpara.put("jygs", corpid);
			response = RestClientUtils.getRestUtils().sendRequest(session,"ocm.mdm.org.search", jsonpara.toJSONString());
			jobj = (JSONObject)response.getData();
			// total_results must be exactly 1 for the store to be used. A missing total_results or
			// data field makes this throw a NullPointerException, not a ServiceException.
			if(Double.parseDouble(jobj.get("total_results").toString()) < 1)
			{
				throw new ServiceException("10000","第[{0}]行门店[{1}]不存在！", new Object[] {row,item.get("mktid")});
			}
			if(Double.parseDouble(jobj.get("total_results").toString()) > 1)
			{
				throw new ServiceException("10000","第[{0}]行门店[{1}]在系统中有重复！", new Object[] {row,item.get("mktid")});
			}
			JSONObject orgdata = ((JSONArray) jobj.get("organization")).getJSONObject(0);
			bgoods.setMktid(orgdata.get("code").toString());
			bgoods.setMktid_name("["+orgdata.get("code").toString()+"]"+orgdata.get("name").toString());
			
			//判断该门店是否在该单据有效范围
			if(bh.getMktid() != null && !bh.getMktid().equals("") && !bh.getMktid().equals("%"))
			{
				// This matches the raw input mktid, not the code the lookup returned above.
				cri =Criteria.where("billno").is(billno).and("mktid").is(item.get("mktid"));
				query= new Query(cri);
				if(fso.select(query, BillMktBean.class).size() <= 0)
				{
					throw new ServiceException("10000","第[{0}]行门店[{1}]不在单据门店范围内！", new Object[] {row,item.get("mktid")});
				}
			}
			
			jsonpara.clear();
			jsonpara.put("barcode", item.get("gbbarcode"));
			jsonpara.put("org_code", item.get("mktid"));
			jsonpara.put("jygs", corpid);
			// This throws if the head category is null. Only a non-empty category narrows the
			// goods search through majorid.
			if(!bh.getCategory().equals(""))
				jsonpara.put("majorid", bh.getCategory());
			
			response = RestClientUtils.getRestUtils().sendRequest(session,"ocm.mdm.goods.searchbyall", jsonpara.toJSONString());
			jobj = (JSONObject)response.getData();
			if(Double.parseDouble(jobj.get("total_results").toString()) < 1)
			{
				throw new ServiceException("10000","第[{0}]行商品[{1}]不存在！", new Object[] {row,item.get("gbbarcode")});
			}
			if(Double.parseDouble(jobj.get("total_results").toString()) > 1)
			{
				throw new ServiceException("10000","第[{0}]行商品[{1}]在系统中有重复的条码！", new Object[] {row,item.get("gbbarcode")});				
			}
			JSONObject goodsdata = ((JSONArray) jobj.get("item_business")).getJSONObject(0);
			bgoods.setGbid(goodsdata.get("item_code").toString());        
			bgoods.setGbbarcode(goodsdata.get("barcode").toString());       
			bgoods.setGbname(goodsdata.get("item_name").toString());         
			bgoods.setGoodstype(goodsdata.get("typeid").toString());        
			bgoods.setWmid(goodsdata.get("trading_term").toString()); 
			bgoods.setStatus(goodsdata.get("status").toString());    

			bgoods.setCatcode(goodsdata.get("cat_code").toString());      
			bgoods.setCatcode_name("["+goodsdata.get("cat_code").toString()+"]"+goodsdata.get("cat_name").toString());
			bgoods.setPpcode(goodsdata.get("brand_code").toString());        
			bgoods.setPpcode_name("["+goodsdata.get("brand_code").toString()+"]"+goodsdata.get("brand_name").toString());
			
			bgoods.setSale_cprice(goodsdata.getDouble("sale_cprice"));
			
			// An absent popjoinmodel leaves the field unset. Any value other than "Y" or "N" is
			// stored as "N".
			if(item.get("popjoinmodel") != null )         
			{
				if((item.get("popjoinmodel").equals("Y") || item.get("popjoinmodel").equals("N")))
					bgoods.setPopjoinmodel(item.get("popjoinmodel").toString());
				else
					bgoods.setPopjoinmodel("N");
			}
			// An absent jfrate leaves the field unset, while an empty one becomes 1.0. jfmultiple
			// below is handled the same way, and disrate uses 0.0 instead. A non-numeric value
			// throws NumberFormatException and aborts the import.
			if(item.get("jfrate") != null)              
			{
				if(!item.get("jfrate").equals(""))
					bgoods.setJfrate(Double.parseDouble(item.get("jfrate").toString()));
				else
					bgoods.setJfrate(1.0);
			}
			if(item.get("jfmultiple") != null)          
			{
				if(!item.get("jfmultiple").equals(""))
					bgoods.setJfmultiple(Double.parseDouble(item.get("jfmultiple").toString()));
				else
					bgoods.setJfmultiple(1.0);
			}
			if(item.get("disrate") != null)             
			{
				if(!item.get("disrate").equals(""))
					bgoods.setDisrate(Double.parseDouble(item.get("disrate").toString()));
				else
					bgoods.setDisrate(0.0);
			}
			// The four limits are set only when present and non-empty. They have no default.
			if(item.get("custdaylimit") != null &&!item.get("custdaylimit").equals(""))      
				bgoods.setCustdaylimit(Double.parseDouble(item.get("custdaylimit").toString())); 
			if(item.get("custtotlimit") != null&&!item.get("custtotlimit").equals(""))       
				bgoods.setCusttotlimit(Double.parseDouble(item.get("custtotlimit").toString()));
			if(item.get("topicdaylimit") != null&&!item.get("topicdaylimit").equals(""))     
				bgoods.setTopicdaylimit(Double.parseDouble(item.get("topicdaylimit").toString())); 
			if(item.get("topictotlimit") != null&&!item.get("topictotlimit").equals(""))     
				bgoods.setTopictotlimit(Double.parseDouble(item.get("topictotlimit").toString()));

			
			// Keys, timestamp, enterprise and bill number are set last, so they override anything
			// taken from the row or lookup.
			bgoods.setPh_key(ids.get(i));     
			bgoods.setPh_timestamp(new Date());
			bgoods.setEnt_id(session.getEnt_id());
			bgoods.setBillno(billno);
			bgoods.setPopsetmodel("1");

			storage.insert(bgoods,"PopEventDetail");	
			// successList gets the row copy as it was input, not the stored bean.
			successList.add(item);
		}
	}
	
	public void checkCommon_SupImport(ServiceSession session, JSONArray array, String billno, String billmoduleid,
			JSONArray errarray, JSONArray successList) throws Exception {
		// Only modules 6002201_3 and 6002204_3 import suppliers. Any other module id makes this a
		// no-op, and a null billmoduleid throws.
		if (billmoduleid.equals("6002201_3") || billmoduleid.equals("6002204_3"))
			checkCommon_SupImport1(session, array, billno, billmoduleid, errarray, successList);
			
	}
	
	
	/**
	 * Same flow as the goods import, but keyed on store plus supplier, stored with popsetmodel
	 * "3", and with popzkfd also read.
	 */
	public void checkCommon_SupImport1(ServiceSession session, JSONArray array, String billno, String billmoduleid,
			JSONArray errarray, JSONArray successList) throws Exception {
		int row = 0;
		int i, j;
		
		//根据单据号获取单头
		JSONObject json = new JSONObject();
		json.put("billno", billno);
		PopEventHeadBean bh = (PopEventHeadBean) doSearchOne(json,PopEventHeadBean.class);
		
		String corpid = bh.getCorpid();
		FStorageOperations fso = getStorageOperations();
		Criteria cri =Criteria.where("billno").is(billno).and("popsetmodel").is("3");
		Query query= new Query(cri);
		// This drops all popsetmodel "3" details of the bill up front, before any row is
		// validated.
		fso.delete(query, PopEventDetailBean.class);
		
		JSONArray inlist = new JSONArray();
		List<Long> ids = UniqueID.getUniqueIDArray(array.size());
		FMybatisTemplate  storage =null;
		storage = (FMybatisTemplate) getStorageOperations();
		
		for(i=0;i<array.size();i++)
		{
			JSONObject item = new JSONObject(array.getJSONObject(i));
			// Reported row numbers are the index plus 2, the same as in the goods import.
			row = i+2;
			
			if(StringUtils.isEmpty(item.getString("supid"))
					||StringUtils.isEmpty(item.getString("mktid")) )
			{
				// The message echoes both values, so a row missing only one of them shows which
				// one.
				throw new ServiceException("10000","第[{0}]行的门店[{1}]或供应商[{2}]不能为空，请输入！", new Object[] {row,item.getString("mktid"),item.getString("supid")});
			}
			
			for(j = i+1;j<array.size();j++)
			{
				JSONObject item0 = new JSONObject(array.getJSONObject(j));
				int row0 = j+2;
				if(Objects.equals(item.get("supid"), item0.get("supid"))
						&&Objects.equals(item.get("mktid"), item0.get("mktid")))
				{
					throw new ServiceException("10000","第[{0}]行的门店和供应商与第[{1}]行一致！", new Object[] {row,row0});
				}	
			}
			
			ServiceResponse response = null;
			JSONObject jsonpara = new JSONObject();
				
			//校验门店是否在基础资料中，并检验是否在单据范围内
			JSONObject jobj = new JSONObject();
			PopEventDetailBean bsup = new PopEventDetailBean();
			
			jsonpara.clear();
			jsonpara.put("code", item.get("mktid"));
			jsonpara.put("jygs", corpid);
			response = RestClientUtils.getRestUtils().sendRequest(session,"ocm.mdm.org.search", jsonpara.toJSONString());
			
			jobj = (JSONObject)response.getData();
			if(Double.parseDouble(jobj.get("total_results").toString()) < 1)
			{
				throw new ServiceException("10000","第[{0}]行门店[{1}]不存在！", new Object[] {row,item.get("mktid")});
			}
			if(Double.parseDouble(jobj.get("total_results").toString()) > 1)
			{
				throw new ServiceException("10000","第[{0}]行门店[{1}]在系统中有重复！", new Object[] {row,item.get("mktid")});
			}
			JSONObject orgdata = ((JSONArray) jobj.get("organization")).getJSONObject(0);
			bsup.setMktid(orgdata.get("code").toString());
			bsup.setMktid_name("["+orgdata.get("code").toString()+"]"+orgdata.get("name").toString());
			
			//判断该门店是否在该单据有效范围
			if(bh.getMktid() != null && !bh.getMktid().equals("") && !bh.getMktid().equals("%"))
			{
				// This checks the raw input mktid against the bill's store list. It runs only when
				// the head mktid limits the store range.
				cri =Criteria.where("billno").is(billno).and("mktid").is(item.get("mktid"));
				query= new Query(cri);
				if(fso.select(query, BillMktBean.class).size() <= 0)
				{
					throw new ServiceException("10000","第[{0}]行门店[{1}]不在单据门店范围内！", new Object[] {row,item.get("mktid")});
				}
			}

			jsonpara.clear();
			jsonpara.put("code", item.get("supid"));           
			jsonpara.put("jygs", corpid);
			
			// The supplier lookup also requires exactly one match, read from the "vendor" array.
			response = RestClientUtils.getRestUtils().sendRequest(session,"ocm.mdm.supplier.search", jsonpara.toJSONString());
			jobj = (JSONObject)response.getData();
			if(Double.parseDouble(jobj.get("total_results").toString()) < 1)
			{
				throw new ServiceException("10000","第[{0}]行供应商[{1}]不存在！", new Object[] {row,item.get("supid")});
			}
			if(Double.parseDouble(jobj.get("total_results").toString()) > 1)
			{
				throw new ServiceException("10000","第[{0}]行供应商[{1}]在系统中有重复！", new Object[] {row,item.get("supid")});
			}
			JSONObject supdata = ((JSONArray) jobj.get("vendor")).getJSONObject(0);
			
			bsup.setSupid(supdata.get("code").toString());
			// Unlike the store and goods names, the supplier name is stored without the "[code]"
			// prefix.
			bsup.setSupid_name(supdata.get("name").toString());

			if(item.get("popjoinmodel") != null )         
			{
				if((item.get("popjoinmodel").equals("Y") || item.get("popjoinmodel").equals("N")))
					bsup.setPopjoinmodel(item.get("popjoinmodel").toString());
				else
					bsup.setPopjoinmodel("N");
			}
			if(item.get("jfrate") != null)              
			{
				if(!item.get("jfrate").equals(""))
					bsup.setJfrate(Double.parseDouble(item.get("jfrate").toString()));
				else
					bsup.setJfrate(1.0);
			}
			// An empty popzkfd defaults to 1.0, and an absent one leaves the field unset.
			if(item.get("popzkfd") != null)
			{
				if(!item.get("popzkfd").equals(""))
					bsup.setPopzkfd(Double.parseDouble(item.get("popzkfd").toString()));
				else
					bsup.setPopzkfd(1.0);
		
			}
			if(item.get("jfmultiple") != null)          
			{
				if(!item.get("jfmultiple").equals(""))
					bsup.setJfmultiple(Double.parseDouble(item.get("jfmultiple").toString()));
				else
					bsup.setJfmultiple(1.0);
			}
			if(item.get("disrate") != null)             
			{
				if(!item.get("disrate").equals(""))
					bsup.setDisrate(Double.parseDouble(item.get("disrate").toString()));
				else
					bsup.setDisrate(0.0);
			}
			if(item.get("custdaylimit") != null &&!item.get("custdaylimit").equals(""))      
				bsup.setCustdaylimit(Double.parseDouble(item.get("custdaylimit").toString())); 
			if(item.get("custtotlimit") != null&&!item.get("custtotlimit").equals(""))       
				bsup.setCusttotlimit(Double.parseDouble(item.get("custtotlimit").toString()));
			if(item.get("topicdaylimit") != null&&!item.get("topicdaylimit").equals(""))     
				bsup.setTopicdaylimit(Double.parseDouble(item.get("topicdaylimit").toString())); 
			if(item.get("topictotlimit") != null&&!item.get("topictotlimit").equals(""))     
				bsup.setTopictotlimit(Double.parseDouble(item.get("topictotlimit").toString()));
			
			bsup.setPh_key(ids.get(i));     
			bsup.setPh_timestamp(new Date());
			bsup.setEnt_id(session.getEnt_id());
			bsup.setBillno(billno);
			bsup.setPopsetmodel("3");

			storage.insert(bsup,"PopEventDetail");	
				
			successList.add(item);
		
		}
	}

	public void checkCommon_CombImport(ServiceSession session, JSONArray array, String billno, String billmoduleid,
			JSONArray errarray, JSONArray successList) throws Exception {
		// Only modules 6002201_2 and 6002204_2 run the combination import. Other ids do nothing.
		if (billmoduleid.equals("6002201_2") || billmoduleid.equals("6002204_2"))
			checkCommon_CombImport1(session, array, billno, billmoduleid, errarray, successList);
			
	}
	
}
