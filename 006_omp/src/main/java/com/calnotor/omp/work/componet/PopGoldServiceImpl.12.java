package com.calnotor.omp.work.componet;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.calnotor.ocp.common.billservice.BillCommonServiceImpl;
import com.calnotor.ocp.common.entity.FileImportObject;
import com.calnotor.ocp.common.entity.ServiceResponse;
import com.calnotor.ocp.common.entity.ServiceSession;
import com.calnotor.ocp.common.exception.ServiceException;
import com.calnotor.ocp.common.util.ExcelUtils;
import com.calnotor.ocp.common.util.PrecisionUtils;
import com.calnotor.ocp.common.util.RestClientUtils;
import com.calnotor.ocp.common.util.UniqueID;
import com.calnotor.omd.storage.FMybatisTemplate;
import com.calnotor.omd.storage.FStorageOperations;
import com.calnotor.omp.work.entity.common.BillMktBean;
import com.calnotor.omp.work.entity.common.GroupCodeHeadBean;
import com.calnotor.omp.work.entity.event.PopEventDetailBean;
import com.calnotor.omp.work.entity.event.PopEventHeadBean;
import com.calnotor.omp.work.entity.event.PopGoldHeadBean;
import com.calnotor.omp.work.service.PopGoldService;
import java.util.Date;
import java.util.List;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.StringUtils;

/**
 * Bean registered as "omp.work.goldpro"; imports spreadsheet rows into promotion-gold detail
 * records through the checkCommon_*Import handlers chosen by importexcel.
 */
@Component(value="omp.work.goldpro")
public class PopGoldServiceImpl extends BillCommonServiceImpl<PopGoldHeadBean> implements PopGoldService{
	
    // 促销金生效组合范围导入
   	public void checkCommon_CombImport1(ServiceSession session,JSONArray array,String billno,String billmoduleid,JSONArray errarray,JSONArray successList) throws Exception {
   	    int row=0;
   	        
   	    JSONObject json=new JSONObject();
   	    json.put("billno", billno);
   	    // The event head must exist for billno; its corpid scopes every master-data lookup below,
   	    // and a missing head fails at getCorpid.
   	    PopEventHeadBean bh=(PopEventHeadBean) doSearchOne(json,PopEventHeadBean.class);  
   	    String corpid=bh.getCorpid();
	    FStorageOperations fso = getStorageOperations();	
	    // 清空导入表数据
	    Criteria cri = Criteria.where("billno").is(billno).and("popsetmodel").is("2");
		Query query = new Query(cri);
		// The old rows are deleted before any input row is checked, so a later failure leaves the
		// bill empty unless the caller's transaction rolls back.
		fso.delete(query, PopEventDetailBean.class);
		
		// 批量导入
	    JSONArray array_comb = new JSONArray();	
	    // One unique id is reserved per input row up front; ids.get(i) pairs each id with row i.
	    List<Long> ids=UniqueID.getUniqueIDArray(array.size()) ; 
	    FMybatisTemplate storage = null;
	    storage=(FMybatisTemplate) getStorageOperations();	
	    
	    // 获取门店范围字符串
	    String mktStr="";
	    // The store list is read only when the head carries a mktid. Otherwise mktStr stays "" and
	    // the counter lookup is sent with an empty org_code.
	    if(bh.getMktid()!=null) {
	    	cri = Criteria.where("billno").is(billno);
			query = new Query(cri);
			List<BillMktBean> mktlist = fso.select(query, BillMktBean.class);
			if(mktlist.size()<1) 
				throw new ServiceException("10000","导入组合范围前需要先建立门店范围列表！");
			for(int k=0;k<mktlist.size();k++) {
				mktStr=mktStr+","+mktlist.get(k).getMktid();
			}
			// Drops the leading comma, e.g. stores 01 and 02 give ",01,02" and then "01,02".
			mktStr=mktStr.substring(1);
	    }
				
		for(int i=0;i<array.size();i++) {
		    JSONObject item=new JSONObject(array.getJSONObject(i));	
		    // Error messages number rows from 2, so item 0 is reported as row 2.
		    row=i+2;
            JSONObject jsonpara=new JSONObject();	 
			//新建促销金组合对象
			ServiceResponse response = null;
			JSONObject jobj =new JSONObject();
			PopEventDetailBean bcomb = new PopEventDetailBean();
			
			//处理促销金柜组编码
			if (!item.get("mfid").equals("")) {
					jsonpara.clear();
					jsonpara.put("code", item.get("mfid"));
					jsonpara.put("org_code",mktStr);
					jsonpara.put("jygs",corpid);
					response = RestClientUtils.getRestUtils().sendRequest(session, "ocm.mdm.manaframe.search", jsonpara.toJSONString());
					jobj=(JSONObject) response.getData(); 

					// total_results is parsed as a number, so "1" and "1.0" both pass. Zero
					// matches and more than one match each abort the whole import.
					if(Double.parseDouble(jobj.get("total_results").toString())<1f)
						throw new ServiceException("10000", "第[{0}]行柜组[{1}]不存在！", new Object[] {row,item.get("mfid")});

					if(Double.parseDouble(jobj.get("total_results").toString())>1f)
						throw new ServiceException("10000", "第[{0}]行柜组[{1}]在系统中有重复！", new Object[] {row,item.get("mfid")});

					//柜组不为空做格式化
					JSONObject mfdata = ((JSONArray) jobj.get("manaframe")).getJSONObject(0);	
					// The stored name takes the form "[code]name", e.g. code 101 named Shoes gives
					// "[101]Shoes".
					bcomb.setMfid(mfdata.get("code").toString());
					bcomb.setMfid_name("["+mfdata.get("code").toString()+"]"+mfdata.get("name").toString());
			}
			
			//处理商品类别编码
			if (!item.get("catcode").equals("")) {
					jsonpara.clear();
					jsonpara.put("code", item.get("catcode"));
					jsonpara.put("jygs",corpid);
					response = RestClientUtils.getRestUtils().sendRequest(session, "ocm.mdm.manacat.search", jsonpara.toJSONString());
					jobj=(JSONObject) response.getData(); 

					if(Double.parseDouble(jobj.get("total_results").toString())<1f)
						throw new ServiceException("10000", "第[{0}]行商品类别[{1}]不存在！", new Object[] {row,item.get("catcode")});

					if(Double.parseDouble(jobj.get("total_results").toString())>1f)
						throw new ServiceException("10000", "第[{0}]行商品类别[{1}]在系统中有重复！", new Object[] {row,item.get("catcode")});

					JSONObject catdata = ((JSONArray) jobj.get("category")).getJSONObject(0);	
					bcomb.setCatcode(catdata.get("code").toString());
					bcomb.setCatcode_name("["+catdata.get("code").toString()+"]"+catdata.get("name").toString());
			}

			//处理品牌编码
			if (!item.get("ppcode").equals("")) {
					jsonpara.clear();
					jsonpara.put("code", item.get("ppcode"));
					jsonpara.put("jygs",corpid);
					response = RestClientUtils.getRestUtils().sendRequest(session, "ocm.mdm.brand.search", jsonpara.toJSONString());
					jobj=(JSONObject) response.getData(); 

					if(Double.parseDouble(jobj.get("total_results").toString())<1f)
						throw new ServiceException("10000", "第[{0}]行品牌[{1}]不存在！", new Object[] {row,item.get("ppcode")});

					if(Double.parseDouble(jobj.get("total_results").toString())>1f)
						throw new ServiceException("10000", "第[{0}]行品牌[{1}]在系统中有重复！", new Object[] {row,item.get("ppcode")});

					JSONObject ppdata = ((JSONArray) jobj.get("brand")).getJSONObject(0);	
					bcomb.setPpcode(ppdata.get("code").toString());
					bcomb.setPpcode_name("["+ppdata.get("code").toString()+"]"+ppdata.get("name").toString());
			}
			
			//处理组合码编码
			if (!item.get("combcode").equals("")) {
				jsonpara.clear();
				// A combination code is matched only against approved (billstatus Y) group-code
				// bills of module 6001102 in the same corpid.
				jsonpara.put("billno", item.get("combcode"));
				jsonpara.put("corpid",corpid);
				jsonpara.put("billstatus","Y");
				jsonpara.put("billmoduleid","6001102");
				GroupCodeHeadBean bh_comb=(GroupCodeHeadBean) doSearchOne(jsonpara,GroupCodeHeadBean.class);
												
				if(bh_comb==null) 
					throw new ServiceException("10000", "第[{0}]行组合码[{1}]不存在！", new Object[] {row,item.get("combcode")});
						
				bcomb.setCombcode(bh_comb.getBillno());
				bcomb.setCombcode_name(bh_comb.getPopgroupname());
			}
			
			//处理价格类型编码
			if (!item.get("pricetype").equals("")) {
				jsonpara.clear();
				jsonpara.put("code", item.get("pricetype"));
				jsonpara.put("jygs",corpid);
				response = RestClientUtils.getRestUtils().sendRequest(session, "ocm.mdm.pricetype.search", jsonpara.toJSONString());
				jobj=(JSONObject) response.getData(); 

				if(Double.parseDouble(jobj.get("total_results").toString())<1f)
					throw new ServiceException("10000", "第[{0}]行价格类型[{1}]不存在！", new Object[] {row,item.get("pricetype")});

				if(Double.parseDouble(jobj.get("total_results").toString())>1f)
					throw new ServiceException("10000", "第[{0}]行价格类型[{1}]在系统中有重复！", new Object[] {row,item.get("pricetype")});

				JSONObject ptdata = ((JSONArray) jobj.get("pricetype")).getJSONObject(0);	
				bcomb.setPtcode(ptdata.get("code").toString());
				bcomb.setPtcode_name("["+ptdata.get("code").toString()+"]"+ptdata.get("name").toString());
			}	
				
				
			// Any popjoinmodel other than Y or N, including "", becomes N. If the key is absent,
			// the field is not set at all.
			if (item.get("popjoinmodel")!=null) {
				if(item.get("popjoinmodel").equals("Y")||item.get("popjoinmodel").equals("N")) {
					bcomb.setPopjoinmodel(item.get("popjoinmodel").toString());
				}
				else {
					bcomb.setPopjoinmodel("N");
				}
			}
				
			//处理jfrate，为空默认1
			if (item.get("jfrate")!=null) {
				if(!item.get("jfrate").equals("")) {
					bcomb.setJfrate(Double.parseDouble(item.get("jfrate").toString()));
				}
				else {
					bcomb.setJfrate(1d);
				}
			}
				
			//处理popzkfd，为空默认1
			if (item.get("popzkfd")!=null) {
				if(!item.get("popzkfd").equals("")) {
					bcomb.setPopzkfd(Double.parseDouble(item.get("popzkfd").toString()));
				}
				else {
					bcomb.setPopzkfd(1d);
				}
			}
				
			//处理jfmultiple，为空默认1
			if (item.get("jfmultiple")!=null) {
				if(!item.get("jfmultiple").equals("")) {
					bcomb.setJfmultiple(Double.parseDouble(item.get("jfmultiple").toString()));
				}
				else {
					bcomb.setJfmultiple(1d);
				}
			}
			//处理disrate，为空默认0
			if (item.get("disrate")!=null) {
				if(!item.get("disrate").equals("")) {
					bcomb.setDisrate(Double.parseDouble(item.get("disrate").toString()));
				}
				else {
					bcomb.setDisrate(0d);
				}
			}
			//处理客户日限额
			if (item.get("custdaylimit")!=null) {
				if(!item.get("custdaylimit").equals("")) {
					bcomb.setCustdaylimit(Double.parseDouble(item.get("custdaylimit").toString()));
				}
			}
				
			//处理客户累计限额
			if (item.get("custtotlimit")!=null) {
				if(!item.get("custtotlimit").equals("")) {
					bcomb.setCusttotlimit(Double.parseDouble(item.get("custtotlimit").toString()));
				}
			}
				
			//处理topicdaylimit
			if (item.get("topicdaylimit")!=null) {
				if(!item.get("topicdaylimit").equals("")) {
					bcomb.setTopicdaylimit(Double.parseDouble(item.get("topicdaylimit").toString()));
				}
			}
				
			//处理topictotlimit
			if (item.get("topictotlimit")!=null) {
				if(!item.get("topictotlimit").equals("")) {
					bcomb.setTopictotlimit(Double.parseDouble(item.get("topictotlimit").toString()));
				}
			}
				
			bcomb.setPh_key(ids.get(i).longValue());
			bcomb.setPh_timestamp(new Date());
			bcomb.setEnt_id(session.getEnt_id());
			bcomb.setBillno(billno);
			// popsetmodel "2" marks these as combination-scope rows, matching the delete criterion
			// above.
			bcomb.setPopsetmodel("2");
			storage.insert(bcomb, "PopEventDetail");	
					
			// Items are added only after a successful insert, so successList counts the rows
			// written.
			successList.add(item);
		}
	}
	
	// excel导入入口
	@Transactional(propagation=Propagation.REQUIRED)
	public Object importexcel(ServiceSession session,String param, List<FileImportObject> list) throws Exception {
		long starttime=System.currentTimeMillis();
		
		getLogger().info("import start: "+starttime);
	
        String outkey="exceldata";
        String fields=null;
        String setmode="";
        String billno="";
        String billmoduleid="";
        long maxrow=-1;
        
		if(!StringUtils.isEmpty(param)) {
			JSONObject json=JSON.parseObject(param);
			//设置输入数据数组key
			if(!StringUtils.isEmpty(json.get("outkey").toString())) {
				outkey=json.getString("outkey");
			}
			// 设置读取字段
			if(!StringUtils.isEmpty(json.get("fields").toString())) {
				fields=json.getString("fields");
			}
			// 设置读取最大行
			if(!StringUtils.isEmpty(json.get("maxrow").toString())) {
				// maxrow stays -1 when not supplied and is passed as is to the Excel readers.
				maxrow=Long.parseLong(json.get("maxrow").toString());
			}
			// 设置导入模式(goods/sup/comb)
			if(!StringUtils.isEmpty(json.get("setmode").toString())) {
				setmode=json.getString("setmode");
			}
			// 设置单号
			if(!StringUtils.isEmpty(json.get("billno").toString())) {
				billno=json.getString("billno");
			}
			// 设置模块ID
			if(!StringUtils.isEmpty(json.get("billmoduleid").toString())) {
				billmoduleid=json.getString("billmoduleid");
			}		
		}

		JSONArray errarray=new JSONArray();   // 错误数据
		JSONArray successList =new JSONArray();  // 成功数据

		JSONArray ary = null;
		JSONArray array = null;
		
        // 读取数据
		for(FileImportObject fio:list) {
			// The file type is chosen by extension only: .xlsx in any case goes to the XLSX
			// reader, and every other file goes to the XLS reader.
			if(fio.getFilename().toLowerCase().endsWith(".xlsx")) {
				ary=ExcelUtils.XLSXtoJSONArray(fio.getStream(),fields,maxrow);
			}
			else {
				ary=ExcelUtils.XLStoJSONArray(fio.getStream(),fields,maxrow);
			}
			
			// Rows from all files are appended into the first file's array in list order.
			if(array!=null) {
				array.addAll(ary);
			}
			else {
				array=ary;
			}
		}
		
		// An unknown or empty setmode runs no handler, and the result then reports zero rows.
		if(setmode.equals("goods")) {
			checkCommon_GoodsImport(session,array,billno,billmoduleid,errarray,successList);
		}
		else if(setmode.equals("sup")) {
			checkCommon_SupImport(session,array,billno,billmoduleid,errarray,successList);
		}
		else if(setmode.equals("comb")) {
			checkCommon_CombImport(session,array,billno,billmoduleid,errarray,successList);
		}
		
		// 解析结束时间戳
		long xlstime=System.currentTimeMillis()-starttime;
		getLogger().info("import end  : "+starttime+" excel: "+xlstime+" ms");
		
		Integer total_success=0;
		Integer total_failed=0;
				
		if(successList!=null) {
			total_success=successList.size();
		}

		if(errarray!=null) {
			total_failed=errarray.size();
		}

		if(total_success>0) {
		}
		
		if(total_failed>0) {		
		}
		
		long endtime=System.currentTimeMillis()-starttime;
		getLogger().info("import end  : "+starttime+" elapsed: "+endtime+" ms");
			
		StringBuffer sb=new StringBuffer();
		sb.append("导入数据合计"+(total_success+total_failed)+"条,成功"+total_success+"条，失败"+total_failed+"条,<br>");
		// Because endtime and xlstime are both taken after the handler, this figure covers only
		// the time between the two clock reads, not the lookups.
		sb.append("主档查询耗时: "+PrecisionUtils.doubleConvert((double)(endtime-xlstime)/1000d,3)+" s  ");
		sb.append("总耗时: "+PrecisionUtils.doubleConvert((double)(endtime)/1000d,3)+" s");
		
		JSONObject json=new JSONObject();
		json.put("elapsed", sb.toString());
		json.put("billno", billno);
		json.put("errtotal", total_failed);
        // returncode is always 0. Failures reach the caller as exceptions, not through this
        // object.
        json.put("returncode",0);
        
		return json;
	}
}
