package com.calnotor.omp.work.componet;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.calnotor.ocp.common.billservice.BillCommonServiceImpl;
import com.calnotor.ocp.common.entity.AbstractEntityBean;
import com.calnotor.ocp.common.entity.ServiceResponse;
import com.calnotor.ocp.common.entity.ServiceSession;
import com.calnotor.ocp.common.exception.ServiceException;
import com.calnotor.ocp.common.util.RestClientUtils;
import com.calnotor.ocp.common.util.UniqueID;
import com.calnotor.omd.storage.FMybatisTemplate;
import com.calnotor.omd.storage.FStorageOperations;
import com.calnotor.omp.work.entity.common.BillMktBean;
import com.calnotor.omp.work.entity.common.ImpErrLogBean;
import com.calnotor.omp.work.entity.event.PopEventDetailBean;
import com.calnotor.omp.work.entity.event.PopEventHeadBean;
import com.calnotor.omp.work.entity.event.PopGoldHeadBean;
import com.calnotor.omp.work.service.PopGoldService;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.mybatis.spring.SqlSessionTemplate;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.StringUtils;

@Component("omp.work.goldpro") @SuppressWarnings({ "unchecked", "rawtypes" })
public class PopGoldServiceImpl extends BillCommonServiceImpl<PopGoldHeadBean> implements PopGoldService{

	/**
	 * 插入错误日志
	 * @throws Exception
	 */
	@Transactional(propagation = Propagation.REQUIRED)
	public void genImperrlog(JSONArray array,long ent_id,String billno,String popsetmode,String person,String inputername,String billmoduleid) throws Exception{
		// A null or empty array does nothing, so earlier error logs for the bill are kept.
		if(array != null && array.size()>0)
		{
			FStorageOperations storage = null;
			try
			{
				storage = getStorageOperations();
				
				// Earlier error logs for the same bill and popsetmode are removed first, so each
				// import leaves only its own errors.
				Criteria criteria = Criteria.where("billno").is(billno).and("popsetmode").is(popsetmode);
				Query query = new Query(criteria);
				storage.delete(query, ImpErrLogBean.class);
				
				JSONObject errjson ;
				JSONObject json ;
				JSONArray errarray = new JSONArray();
				for(Object obj:array){
					errjson = new JSONObject();
					json = (JSONObject)obj;
					errjson.put("ent_id",ent_id);
					errjson.put("ent_id",ent_id);
					errjson.put("billno",billno);
					errjson.put("popsetmode",popsetmode);
					// billmoduleid must be at least 7 characters long, or substring throws;
					// "6002201_1" is stored as "6002201".
					errjson.put("billmoduleid",billmoduleid.substring(0,7));
					errjson.put("inputer",person);
					// inputer_name is filled from person, so the inputername parameter is not
					// used.
					errjson.put("inputer_name",person);
					errjson.put("inputdate",new Date());
					
					errjson.put("rowno",json.get("rowno"));
					errjson.put("retcode",json.get("retcode"));
					errjson.put("retmsg",json.get("retmsg"));		
					
					if(json.get("item_code") != null && !json.get("item_code").equals(""))
					errjson.put("gbid",json.get("item_code"));
					
					if(json.get("barcode") != null && !json.get("barcode").equals(""))
					errjson.put("barcode",json.get("barcode"));
					
					if(json.get("mfid") != null && !json.get("mfid").equals(""))
					errjson.put("mfid",json.get("mfid"));
					
					if(json.get("mfid_name") != null && !json.get("mfid_name").equals(""))
					errjson.put("mfid_name",json.get("mfid_name"));
								
					if(json.get("vendor_id") != null && !json.get("vendor_id").equals(""))
					errjson.put("supid",json.get("vendor_id"));
					
					if(json.get("vendor_name") != null && !json.get("vendor_name").equals(""))
					errjson.put("supid_name",json.get("vendor_name"));
									
					if(json.get("brand_code") != null && !json.get("brand_code").equals(""))
					errjson.put("ppcode",json.get("brand_code"));
					
					if(json.get("brand_name") != null && !json.get("brand_name").equals(""))
					errjson.put("ppcode_name",json.get("brand_name"));
					
					if(json.get("cat_code") != null && !json.get("cat_code").equals(""))
					errjson.put("catcode",json.get("cat_code"));
					
					if(json.get("cat_name") != null && !json.get("cat_name").equals(""))
					errjson.put("catcode_name",json.get("cat_name"));
					
					// gbid from the input is used only when item_code did not supply one, so
					// item_code takes priority.
					if((errjson.get("gbid") == null || errjson.get("gbid").equals("")) && json.get("gbid") != null && !json.get("gbid").equals(""))
					errjson.put("gbid",json.get("gbid"));
									
					errarray.add(errjson);
				}
				
				storage.insert(errarray, AbstractEntityBean.fetchAnnotationTableName(ImpErrLogBean.class));
				
				
			}
			finally
			{
				// storage is released even when the delete or the insert throws.
				if (storage != null)
				{
					storage.destroy();
				}
			}
		}
				
	}
	
	
	/**
	 * 插入原始明细
	 * @param implist
	 * @param billmoudleid
	 */
	@Transactional(propagation = Propagation.REQUIRED)
	public void insdet(List<Map<String,Object>> implist,String billmoudleid)
	{
		// This works only when the storage is MyBatis-backed; the cast fails for any other
		// FStorageOperations.
		SqlSessionTemplate sst = ((FMybatisTemplate)getStorageOperations()).getSqlSessionTemplate();
		// The statement id is built from the module id, so a mapper statement named
		// batch_insert_popdet_<module> must exist for each module passed in.
		sst.insert("batch_insert_popdet_"+billmoudleid,implist);
	}
	/**
	 * 插入错误信息
	 * @param errlist
	 */	
	@Transactional(propagation = Propagation.REQUIRED)
	public void inserrlog(List<Map<String,Object>> errlist)
	{
		SqlSessionTemplate sst = ((FMybatisTemplate)getStorageOperations()).getSqlSessionTemplate();
		sst.insert("batch_insert_errlog",errlist);
	}
	
	/**
	 * 定义排序规则
	 * @param ja
	 * @param field
	 * @param isAsc	true为升序，false为降序
	 */
	private static void sortArray(List<JSONObject> ja, final String field, boolean isAsc) {
	     Collections.sort(ja,new Comparator<JSONObject>(){
	          @Override
	          public int compare(JSONObject o1, JSONObject o2) {
	               Object f1 = o1.get(field);
	               Object f2 = o2.get(field);
	               
	               // A null or empty field sorts as "0", which places it among the zero values.
	               if(f1 == null || f1.equals(""))
	            	   f1 = "0";
	               if(f2 == null || f2.equals(""))
	            	   f2 = "0";
	               
	               // rowno is compared as an integer, so row 10 comes after row 9; every other
	               // field is compared as text, where "10" sorts before "9". Subtracting the two
	               // values is exact only while row numbers stay far from the int limits.
	               if(field.equals("rowno"))
	            	   return Integer.parseInt(f1.toString()) - Integer.parseInt(f2.toString());
	               else
	            	   return f1.toString().compareTo(f2.toString());
	          }
	     });
	     // Descending order is made by reversing the ascending result, so rows with equal keys
	     // also come out in reverse order.
	     if(!isAsc){
	          Collections.reverse(ja);
	     } 
	}
	
	/**
	 * 导入数据校验
	 * @param session
	 * @param array
	 * @param billno
	 * @param billmoduleid
	 * @param errarray
	 * @param successList
	 * @throws Exception
	 */
	public void checkCommon_GoodsImport(ServiceSession session, JSONArray array, String billno, String billmoduleid,JSONArray errarray,JSONArray successList) throws Exception{
		
		// Only modules 6002201_1 and 6002204_1 go to the store-range check, and 6002203_1 goes to
		// checkCommon_GoodsImport2; any other module id returns without checking, so errarray and
		// successList stay as passed in.
		if (billmoduleid.equals("6002201_1") || billmoduleid.equals("6002204_1"))
			checkCommon_GoodsImport1(session, array, billno, billmoduleid, errarray, successList);
		else if(billmoduleid.equals("6002203_1"))
			checkCommon_GoodsImport2(session, array, billno, billmoduleid, errarray, successList);
	}
	
	/**
	 * 导入数据校验,门店商品范围校验
	 * @param session
	 * @param array
	 * @param billno
	 * @param billmoduleid
	 * @param errarray
	 * @param successList
	 * @throws Exception
	 */
	public void checkCommon_GoodsImport1(ServiceSession session, JSONArray array, String billno, String billmoduleid,JSONArray errarray,JSONArray successList) throws Exception{
		int row=0;
		
		JSONObject json = new JSONObject();
		json.put("billno", billno);
		PopEventHeadBean bh = (PopEventHeadBean)doSearchOne(json,PopEventHeadBean.class);
		String corpid = bh.getCorpid();
		FStorageOperations fso = getStorageOperations();
		// Existing detail rows with popsetmodel "1" for this bill are deleted before the new rows
		// are validated, so a row that fails partway leaves the bill with only the rows already
		// inserted in this run.
		Criteria cri = Criteria.where("billno").is(billno).and("popsetmodel").is("1");
		Query query = new Query(cri);
		fso.delete(query, PopEventDetailBean.class);
		
		JSONArray errlist = new JSONArray();
		
		// One key is taken per input row up front, and row i uses ids.get(i) as its ph_key, so the
		// list size must match array.size().
		List<Long> ids = UniqueID.getUniqueIDArray(array.size());
		
		//数据校验
		FMybatisTemplate storage = null;
		storage = (FMybatisTemplate)this.getStorageOperations();
		for (int i = 0; i < array.size(); i++)
		{
			JSONObject item = new JSONObject(array.getJSONObject(i));
			
			//基础数据检查
			row = i+2;
			if(StringUtils.isEmpty(item.getString("gbbarcode")) || StringUtils.isEmpty(item.getString("mktid")))
				throw new ServiceException("10000", "第[{0}]行的门店或商品条码不能为空，请输入！", new Object[]{row});
			
			// Each row is compared only with the rows after it, so every pair is checked once, at
			// a cost of n*(n-1)/2 comparisons; the first clash stops the whole import.
			for (int j=i+1;j < array.size();j++)
			{
				JSONObject item0 = new JSONObject(array.getJSONObject(j));
				int row0 = j+2;
				if(Objects.equals(item.get("gbbarcode"), item0.get("gbbarcode")) && Objects.equals(item.get("mktid"), item0.get("mktid")))
					throw new ServiceException("10000", "第[{0}]行的门店和商品条码与第[{1}]行一致！", new Object[]{row,row0});
			}
			
			JSONObject jsonpara = new JSONObject();
			ServiceResponse response = null;
			JSONObject jobj = new JSONObject();
			PopEventDetailBean bgoods = new PopEventDetailBean();
			//查询门店是否存在，并转换成编号名称格式
		    jsonpara.put("code", item.get("mktid"));
		    jsonpara.put("jygs",corpid);
		    response = RestClientUtils.getRestUtils().sendRequest(session, "ocm.mdm.org.search", jsonpara.toJSONString());
		    
		    jobj = (JSONObject)response.getData();
		    // total_results is parsed as a double because the service may return it as a number or
		    // as a string; exactly one match is required, and zero and many are rejected
		    // separately.
		    if(Double.parseDouble(jobj.get("total_results").toString()) < 1)
		    {
		    	throw new ServiceException("10000", "第[{0}]行门店[{1}]不存在！", new Object[]{row,item.get("mktid")});	
		    }
		    else if(Double.parseDouble(jobj.get("total_results").toString()) > 1)
		    {
		    	throw new ServiceException("10000", "第[{0}]行门店[{1}]在系统中有重复！", new Object[]{row,item.get("mktid")});	
		    }
		    JSONObject orgdata = ((JSONArray)jobj.get("organization")).getJSONObject(0);
		    bgoods.setMktid(orgdata.get("code").toString());
		    bgoods.setMktid_name("["+orgdata.get("code").toString()+"]"+orgdata.get("name").toString());			    
			    
			// The store-range check runs only when the head names specific stores; an empty value
			// or "%" means every store is allowed.
			if(bh.getMktid() != null && !bh.getMktid().equals("") && !bh.getMktid().equals("%"))
			{
				cri = Criteria.where("billno").is(billno).and("mktid").is(item.get("mktid"));
				query = new Query(cri);
				List<BillMktBean> bmlist = fso.select(query,BillMktBean.class);
				if(bmlist.size() <= 0)
				{
					throw new ServiceException("10000", "第[{0}]行门店[{1}]不在单据门店范围内！", new Object[]{row,item.get("mktid")});
				}
			}				    
			
			//查询商品是否存在，并转换成编号名称格式
		    jsonpara.clear();
		    jsonpara.put("barcode", item.get("gbbarcode"));
		    jsonpara.put("org_code",item.get("mktid"));
		    jsonpara.put("jygs",corpid);
		    response = RestClientUtils.getRestUtils().sendRequest(session, "ocm.mdm.goods.searchbyorg", jsonpara.toJSONString());
		    jobj = (JSONObject)response.getData();
		    // The first lookup is by barcode; only when it finds nothing is the same value tried
		    // again as an item code, and the duplicate check below applies to whichever lookup
		    // answered.
		    if(Double.parseDouble(jobj.get("total_results").toString()) < 1)
		    {
			    jsonpara.clear();
			    jsonpara.put("code", item.get("gbbarcode"));
			    jsonpara.put("org_code",item.get("mktid"));
			    jsonpara.put("jygs",corpid);
			    response = RestClientUtils.getRestUtils().sendRequest(session, "ocm.mdm.goods.searchbyorg", jsonpara.toJSONString());
			    jobj = (JSONObject)response.getData();
			    if(Double.parseDouble(jobj.get("total_results").toString()) < 1) 
			    	throw new ServiceException("10000", "第[{0}]行商品[{1}]不存在！", new Object[]{row,item.get("gbbarcode")});
		    }
		    if(Double.parseDouble(jobj.get("total_results").toString()) > 1) 
		    	throw new ServiceException("10000", "第[{0}]行商品[{1}]在系统中有重复的条码！", new Object[]{row,item.get("gbbarcode")});
		    
		    JSONObject goodsdata = ((JSONArray)jobj.get("item_business")).getJSONObject(0);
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

		    //活动叠加类型只允许Y/N，其他值按N处理
		    if(item.get("popjoinmodel") != null)
		    {
				if(!item.get("popjoinmodel").equals("Y") && !item.get("popjoinmodel").equals("N"))
				{
					bgoods.setPopjoinmodel("N");
				}
				else
				{
					bgoods.setPopjoinmodel(item.get("popjoinmodel").toString());	
				}
		    }    
			
			// For jfrate, popzkfd and jfmultiple an empty string means 1.0, and for disrate it
			// means 0.0; an absent key leaves the bean's default; any other text must parse as a
			// number or the import fails.
			if(item.get("jfrate") != null)
			{
				if(!item.get("jfrate").equals(""))
					bgoods.setJfrate(Double.parseDouble(item.get("jfrate").toString()));
				else
					bgoods.setJfrate(1.0);
			}
			
			if(item.get("popzkfd") != null)
			{
				if(!item.get("popzkfd").equals(""))
					bgoods.setPopzkfd(Double.parseDouble(item.get("popzkfd").toString()));
				else
					bgoods.setPopzkfd(1.0);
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
			
			// Limit fields are set only when present and non-empty, and otherwise keep the bean's
			// default.
			if(item.get("custdaylimit") != null  && !item.get("custdaylimit").equals(""))
				bgoods.setCustdaylimit(Double.parseDouble(item.get("custdaylimit").toString()));
			
			if(item.get("custtotlimit") != null && !item.get("custtotlimit").equals(""))
				bgoods.setCusttotlimit(Double.parseDouble(item.get("custtotlimit").toString()));
			
			if(item.get("topicdaylimit") !=null && !item.get("topicdaylimit").equals(""))
				bgoods.setTopicdaylimit(Double.parseDouble(item.get("topicdaylimit").toString()));
			
			if(item.get("topictotlimit") !=null && !item.get("topictotlimit").equals(""))
				bgoods.setTopictotlimit(Double.parseDouble(item.get("topictotlimit").toString()));
						
			bgoods.setPh_key(ids.get(i));
			bgoods.setPh_timestamp(new Date());
			bgoods.setEnt_id(session.getEnt_id());
			bgoods.setBillno(billno);
			bgoods.setPopsetmodel("1");
			storage.insert(bgoods, "PopEventDetail");
			
			// successList gets the input row as it was read, not the bean enriched from the
			// lookups.
			successList.add(item);
		} 
	}
}
