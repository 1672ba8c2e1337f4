/*
 * Validates and saves the store allotment of combination barcode products (module 6005102) and the
 * cancellation of such allotments (module 6005103). searchbatch checks each imported row in turn:
 * duplicate combination+store pairs, the combination code in the sales region, the store, and then
 * the goods or the allotment status. It writes a retcode and retmsg onto the row. importexcel
 * passes the file importer's rows to Verifyeffect, which moves rows carrying a known retcode into
 * an error list, and saves the rest as bill detail through importInsertDetail. On audit,
 * beforeBillAudit reads that detail back and either inserts combmkt records or marks existing ones
 * as cancelled.
 */
package com.calnotor.omp.work.componet;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.calnotor.ocp.common.billservice.BillAbstractHeadBean;
import com.calnotor.ocp.common.billservice.BillCommonServiceImpl;
import com.calnotor.ocp.common.entity.FileImportObject;
import com.calnotor.ocp.common.entity.ServiceResponse;
import com.calnotor.ocp.common.entity.ServiceSession;
import com.calnotor.ocp.common.exception.ServiceException;
import com.calnotor.ocp.common.fileio.FileImportSrvl;
import com.calnotor.ocp.common.util.PrecisionUtils;
import com.calnotor.ocp.common.util.RestClientUtils;
import com.calnotor.ocp.common.util.SpringBeanFactory;
import com.calnotor.ocp.common.util.UniqueID;
import com.calnotor.omd.storage.FMybatisTemplate;
import com.calnotor.omd.storage.FStorageOperations;
import com.calnotor.omd.storage.mybatis.HashMapCase;
import com.calnotor.omp.work.entity.common.CombGoodsHeadBean;
import com.calnotor.omp.work.entity.common.ComballotDetailBean;
import com.calnotor.omp.work.entity.common.ComballotHeadBean;
import com.calnotor.omp.work.entity.common.ImpErrLogBean;
import com.calnotor.omp.work.entity.common.ViewCombcancleBean;
import com.calnotor.omp.work.service.ComballotService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.mybatis.spring.SqlSessionTemplate;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.data.mongodb.core.query.Update;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.StringUtils;

@Component("omp.work.comballo")
public class ComballoServiceImpl extends BillCommonServiceImpl<ComballotHeadBean> 
			implements  ComballotService{
	
	

	/**
	 * Looks up allotment status rows for one store and combination code through the MyBatis
	 * statement select_combcanSta, and returns them as {"data": [...]}; searchbatch uses it to
	 * check cancel rows.
	 */
	@Override
	public ServiceResponse statusSearch(ServiceSession session, JSONObject jsonparam) throws Exception {
		if (session == null) {
			return ServiceResponse.buildFailure(session, "10000", "{0} is NULL ", new Object[] { "session" });
		}
		// A null or empty param object fails here, before any query is built.
		if (StringUtils.isEmpty(jsonparam)) {
			return ServiceResponse.buildFailure(session, "10000", "{0} is NULL ", new Object[] { "param" });
		}
		Map<String, Object> map = new HashMapCase();
		map.put("mktid", jsonparam.get("mkt"));
		map.put("combcode", jsonparam.get("combcode"));
		// The module id is fixed to 6005102 whatever the caller sends, so the status is always
		// read against the allotment module.
		map.put("billmoduleid","6005102");
		JSONObject json= new JSONObject();
		
		SqlSessionTemplate db = getStorageOperations(FMybatisTemplate.class).getSqlSessionTemplate();
		json.put("data", db.selectList("select_combcanSta", map));
		
		return ServiceResponse.buildSuccess(json);
	}
		
	/**
	 * Turns an uploaded file into bill detail rows. Valid rows replace the bill's previous detail,
	 * and the returned JSON holds the valid rows, the errors, timing text and the error count.
	 */
	public Object importexcel(ServiceSession session, String param, List<FileImportObject> list) throws Exception {

		
		
		
		
		long starttime = System.currentTimeMillis();
		getLogger().info("import start: " + starttime);
		
		// 查询excel组装json
		JSONObject jsonparam = JSON.parseObject(param);
		String setmode="";
		String billno ="";
		String billmoduleid ="";
		String searchParam="";
		String outkey = "exceldata";
		// Valid rows are returned under "exceldata" unless the request names another key in
		// outkey.
		if( ! StringUtils.isEmpty(jsonparam.get("outkey")) ) {
			outkey =  jsonparam.getString("outkey");
		}
		if( ! StringUtils.isEmpty(jsonparam.get("setmode")) ) {
			setmode =  jsonparam.getString("setmode");
		}
		if( ! StringUtils.isEmpty(jsonparam.get("billno")) ) {
			billno =  jsonparam.getString("billno");
		}
		if( ! StringUtils.isEmpty(jsonparam.get("billmoduleid")) ) {
			billmoduleid =  jsonparam.getString("billmoduleid");
		}
		if( ! StringUtils.isEmpty(jsonparam.get("searchParam")) ) {
			searchParam =  jsonparam.getString("searchParam");
		}
		getLogger().info("import start: " + starttime + " billno:"+billno+" billtype:popevent");
		
		JSONArray errarray = null;
		JSONArray successList = null;

		//从excel中获得数据源
		FileImportSrvl fileimport = new FileImportSrvl();
		// The file importer supplies the parsed rows (imparray), its own row errors (errList) and
		// the import config; missing arrays become empty ones below.
		JSONObject beforeimp = fileimport.beforeFileImport(session,jsonparam,list);
	
		//获得配置
		JSONObject impconfig  =beforeimp.getJSONObject("impconfig");
		String esubmit = StringUtils.isEmpty(impconfig.get("esubmit")) ? "N" : impconfig.getString("esubmit");
		
		
		JSONArray ary = StringUtils.isEmpty(beforeimp.get("imparray")) ? new JSONArray(): beforeimp.getJSONArray("imparray");
		//错误提示
		errarray = StringUtils.isEmpty(beforeimp.get("errList")) ? new JSONArray() : beforeimp.getJSONArray("errList");
		//成功数量
		successList = new JSONArray() ;
		//返回结果数据
		JSONArray itemarray = null;
		Integer total_success = 0;
		Integer total_failed  = 0;
		// Verifyeffect splits the rows by retcode; its itemarray key is absent when no row is
		// valid, so itemarray can be null here and total_success then counts 0.
		JSONObject rtnjson = Verifyeffect(billmoduleid, billno, searchParam, ary);
		itemarray = rtnjson.getJSONArray("itemarray");
		if (rtnjson.containsKey("errarray")) {
			errarray.addAll(rtnjson.getJSONArray("errarray"));
		}
		// total_failed counts both the file importer's errors and the rows Verifyeffect rejected;
		// e.g. 2 parse errors plus 3 rejected rows gives 5.
		total_success = itemarray == null ? 0 : itemarray.size();
		total_failed = errarray.size();
		
		String popsetmode = "";

		// xlstime covers everything up to and including validation; the later difference endtime -
		// xlstime is the time spent writing detail.
		long xlstime = System.currentTimeMillis() - starttime;
		getLogger().info("import end  : " + starttime + " excel: " + xlstime + " ms");
		// Detail is written only when at least one row is valid and a bill number was given;
		// otherwise the bill's stored detail is left as it was.
		if( itemarray != null && itemarray.size() > 0 && StringUtils.isEmpty(billno) == false ){
			//将itemarray的数据写入商品详细表

			//查询申请id。并写入数据
			List<Long> ids = UniqueID.getUniqueIDArray(itemarray.size());
			// All rows of one import share this timestamp, while each row gets its own ph_key from
			// the batch of ids reserved above, matched by index.
			Date dt = new Date();
			for ( int i = 0 ; i < itemarray.size(); i++ ) {
				JSONObject json =       itemarray.getJSONObject(i);
				json.put("ent_id", session.getEnt_id());
				json.put("ph_timestamp", dt);
				json.put("ph_key", ids.get(i));
				json.put("billno" ,billno);				
			}			
			//清除原有数据，写入当前数据
			ComballoServiceImpl comballoservice = SpringBeanFactory.getBean("omp.work.comballo",ComballoServiceImpl.class);
			// Going through the Spring bean, not a plain this-call, passes through Spring's proxy,
			// so the REQUIRED transaction on importInsertDetail applies.
			comballoservice.importInsertDetail(itemarray,"comballotdetail");
		}
		
		// 计算执行用时
		long endtime = System.currentTimeMillis() - starttime;
		getLogger().info("import end  : " + starttime + " elapsed: " + endtime + " ms");
		
		// 处理结果和消息汇总
		StringBuffer sb = new StringBuffer();
		 sb.append("导入数据合计"+( total_success + total_failed)+"条,成功"+total_success+"条，失败"+total_failed+"条,<br>");
		 // For example, with xlstime 1200 ms and endtime 2000 ms, the first figure is built from
		 // 0.8 and the total from 2.0, each passed to PrecisionUtils.doubleConvert with 3.
		 sb.append("主档查询耗时: "+PrecisionUtils.doubleConvert((endtime-xlstime)/1000.0,3)+" s  ");
		 sb.append("总耗时: "+PrecisionUtils.doubleConvert(endtime/1000.0,3)+" s");		
		JSONObject json = new JSONObject();
		// itemarray may be null when no row was valid; errgoodsdetail is always set, since
		// errarray is never null at this point.
		json.put(outkey, itemarray);
		if(rtnjson != null && errarray != null){
			json.put("errgoodsdetail", errarray);
		}
		json.put("elapsed", sb.toString());
		json.put("popsetmode", popsetmode);
		json.put("errtotal", total_failed);
		return json;
	}
	
	
	
	// ja代表JSONObject列表
	private static void sortArray(List<JSONObject> ja, final String field, boolean isAsc) {
		// 排序
		Collections.sort(ja, new Comparator<JSONObject>() {

			@Override
			public int compare(JSONObject o1, JSONObject o2) {
				// The comparator reads the same field from both objects; the field may hold
				// numbers or strings depending on how the row was parsed.
				Object f1 = o1.get(field);
				Object f2 = o2.get(field);

				// Missing or empty values sort as "0", so such rows come first in ascending order.
				if (f1 == null || f1.equals(""))
					f1 = "0";

				if (f2 == null || f2.equals(""))
					f2 = "0";

				// 通过行号排序
				if (field.equals("rowno")) {
					// rowno is compared as an integer so that row 10 sorts after row 9; a Double
					// such as 3.0 is truncated to 3, and any other value must parse as an int or
					// the sort throws.
					int temp1 = 0, temp2 = 0;
					if (f1 instanceof Double) {
						temp1 = ((Double) f1).intValue();
					} else {
						temp1 = Integer.parseInt(f1.toString());
					}

					if (f2 instanceof Double) {
						temp2 = ((Double) f2).intValue();
					} else {
						temp2 = Integer.parseInt(f2.toString());
					}

					return temp1 - temp2;
				}

				// Other fields compare as text, so "10" sorts before "9"; Collections.sort is
				// stable, so equal keys keep their input order.
				return f1.toString().compareTo(f2.toString());
			}
		});

		// 降序
		if (!isAsc) {
			// Descending order is made by reversing the ascending result, which also reverses the
			// order of equal keys.
			Collections.reverse(ja);
		}
	}
	
	//组合条码批量促销设置导入查询主档
	@Override
	public ServiceResponse searchbatch(ServiceSession session, JSONObject jsonparam) throws Exception {
		// Checks every imported row against master data and marks failures in place with retcode
		// and retmsg. It returns the same rows, all of them, sorted back by rowno.
		if (session == null) {
			return ServiceResponse.buildFailure(session, "50001");
		}
		if (StringUtils.isEmpty(jsonparam)) {
			return ServiceResponse.buildFailure(session, "50003");
		}
		if (StringUtils.isEmpty(jsonparam.get("saleregion"))) {// 销售大区
			return ServiceResponse.buildFailure(session, "10000", "{0}不能为空！", new Object[] { "saleregion" });
		}
		if (jsonparam.containsKey("rows") == false) {// 行存在
			return ServiceResponse.buildFailure(session, "10000", "{0}不能为空！", new Object[] { "rows" });
		}
		
		
		FStorageOperations storage = getStorageOperations();
		
		String saleregion = jsonparam.getString("saleregion");// 销售大区
		// 门店列名
		String org_col = jsonparam.getString("org_col");
		// 商品列名
		String item_col = jsonparam.getString("item_col");
		// 单据模块
		String billmoduleid = jsonparam.getString("billmoduleid");// 单据模块
		// 申请单号
		String billno = jsonparam.getString("billno");
		
		//删除排错消息数据
		if (billmoduleid!=null||billmoduleid=="6005102") {
			// Import error log entries of this enterprise, bill and module are cleared before the
			// rows are checked again.
			Criteria criteria_log = Criteria.where("ent_id").is(session.getEnt_id()).and("billno").is(billno).and("billmoduleid")
					.is(billmoduleid);
			Query query = new Query(criteria_log);			
			storage.delete(query, ImpErrLogBean.class);			
		}
		

		// excle的所有数据

		List<JSONObject> item_list = (List<JSONObject>) jsonparam.get("rows");
		// rows is cast unchecked to a list of JSONObject; any element of another type fails when
		// it is first read as one.
		int total = item_list.size();
		// Rows are checked grouped by store column; for a duplicate pair, the first row in this
		// order stays valid and the later ones are marked.
		sortArray(item_list, org_col, true);

		String orgcode = null; // 门店编码
		String combcode = null; // 组合编码

		// 组合条码+门店是否重复
		boolean b_batch = false;
		// 平台规则校验，true 存在错误，false 不存在错误
		boolean flag = false;

		// 定义一个数组存放组合条码+门店
		JSONArray item_batch = new JSONArray();
		for (int p = 0; p < total; p++) {
			
			// A Double row number such as 5.0 is replaced by the int 5, so later sorting and
			// messages use the whole number.
			if ((item_list.get(p).get("rowno") instanceof Double)) {
				int rowno = item_list.get(p).getDouble("rowno").intValue();
				item_list.get(p).remove("rowno");
				item_list.get(p).put("rowno", rowno);
			} 
			

			// 验证是否重复
			if (item_list.get(p).containsKey("retcode") == false|| item_list.get(p).getIntValue("retcode") == 0) {
				// The duplicate flag is reset for each row; only rows with no retcode or a retcode
				// of 0 are checked at all.
				b_batch = false;
				// The pair key is combination code, a space, then store code, e.g. "C001 M01";
				// item_batch keeps every key seen so far in this request.
				String str = item_list.get(p).getString(item_col) + " " + item_list.get(p).getString(org_col);
				if (item_batch.contains(str) == false) {
					item_batch.add(str);
				} else {
					b_batch = true;
					item_list.get(p).put("retcode", "0");
					item_list.get(p).put("retmsg", "组合条码+门店重复");
				}
				
				//组合条码在组合条码档案中是否存在查询
			    combcode =  item_list.get(p).getString(item_col);   //获取组合编码
				
				// A duplicate row skips all master-data checks, so it keeps retcode "0" from the
				// duplicate test.
				if (b_batch == false) {// 不重复
					flag = false;
					if (StringUtils.isEmpty(combcode) == false) {
						String table= "";
						ServiceResponse response = null;
						JSONObject search = new JSONObject();  //初始化查询json
						// Only allotment searches require billstatus Y on the combination head;
						// cancel searches do not filter on status.
						if (billmoduleid.equals("6005102")) {//组合条码查询条件写入
							search.put("billstatus", "Y");
						}
						search.put("areaid", saleregion);   	//组合大区
						search.put("combcode", combcode);		//组合编码
						//生效日期，截至日期查询判断
						JSONObject temp= new JSONObject();
						// Only combinations whose end date is after the current time are found, so
						// expired ones fail as not present in the region.
						temp.put(">", new Date());              // > 当前时间
						search.put("edate", temp);
						
						// Each module reads from its own service, and the result list sits under a
						// different key: combgoodshead for allotment, view_combcancle for cancel.
						if (billmoduleid.equals("6005102")) {//组合条码
							CombGoodsServiceImpl combGood = new CombGoodsServiceImpl();  //初始化查询组合条码商品
							response = combGood.search(session, search) ;             //获得查询结果
							table = "combgoodshead";
						}else if (billmoduleid.equals("6005103")) {//组合取消
							CombCodeServiceImpl combGood = new CombCodeServiceImpl();
							response = combGood.search(session, search) ;
							table = "view_combcancle";
						}
						JSONObject json =((JSONObject)response.getData());   //数据转换成json类型
						
						ArrayList<Object> list = (ArrayList<Object>) json.get(table); //获取查询成json，table是组建表，组合条码-6005102对应的table=combgoodshead，组合取消-6005103对应的table=view_combcancle							
						// retcode "1" means the combination was not found in the sales region;
						// flag then skips the store and goods checks.
						if(list.size()==0) {
							flag = true;
							item_list.get(p).put("retcode", "1");
							item_list.get(p).put("retmsg", "组合条码在销销售大区不存在");
						}else{//获取组建表中的组合条码编码，组合条码名称保存在excle，组合条码排错取excle中内容赋值给list中
							if (billmoduleid.equals("6005102")) {//组合条码
								// Only the first match is used; its master values overwrite
								// whatever the file held for name, price, unit, spec and region.
								CombGoodsHeadBean row=(CombGoodsHeadBean)list.get(0);   //获取查询到的第一条
								item_list.get(p).put("combcode", row.getCombcode()); 
								item_list.get(p).put("combname", row.getCombname()); 
								item_list.get(p).put("price", row.getPrice()); 
								item_list.get(p).put("sourcebillno", row.getBillno()); 
								item_list.get(p).put("unit", row.getUnit()); 
								item_list.get(p).put("spec", row.getSpec()); 
								item_list.get(p).put("areaid", row.getAreaid()); 					
							}else if (billmoduleid.equals("6005103")) {  //组合取消
								ViewCombcancleBean row=(ViewCombcancleBean)list.get(0);   //获取查询到的第一条
								item_list.get(p).put("combcode", row.getCombcode()); 
								item_list.get(p).put("combname", row.getCombname()); 
								item_list.get(p).put("price", row.getPrice()); 
								item_list.get(p).put("unit", row.getUnit()); 
								item_list.get(p).put("spec", row.getSpec()); 
								item_list.get(p).put("areaid", row.getAreaid()); 
							}
						}
					}
					
					// 判断门店是否在主档档案中存在,
					 orgcode = item_list.get(p).getString(org_col);  // 获取门店编码
					// An empty combination code leaves flag false, so the store check still runs
					// for that row.
					if (flag == false) {
						
						String orgname = getmktsBySaleregion(session, saleregion, orgcode);
						// A store error, retcode "2", needs a non-empty store code with no name
						// found; an empty store code instead gets an empty mktid_name.
						if (StringUtils.isEmpty(orgcode) != true && StringUtils.isEmpty(orgname) == true) {// 门店编码
							flag = true;
							item_list.get(p).put("retcode", "2");
							item_list.get(p).put("retmsg", "门店在销销售大区不存在");
						}else {
							//excel中不需要门店名称，因此将查找主档档案的门店名称赋值给list
							item_list.get(p).put("mktid_name", orgname);
						}				
					}
					
					//商品在商品方为是否存在
					if (flag == false && billmoduleid.equals("6005102")) {
						// For allotment rows the goods of the combination must be found for the
						// store; an empty omp_dmplan result gives retcode "4".
						JSONObject search1= new JSONObject();
						search1.put("saleregion", saleregion);
						search1.put("orgcode", orgcode);
						search1.put("combcode", combcode);
						search1.put("billno", billno);
						search1.put("billmoduleid", billmoduleid);
						// The goods service is taken as a Spring bean here, while the combination
						// search above uses an instance created with new.
						CombGoodsServiceImpl combgoodsimpl =  SpringBeanFactory.getBean("omp.work.combgoods",CombGoodsServiceImpl.class);
						ServiceResponse response1 = combgoodsimpl.searchgoods(session, search1);
						JSONObject json =(JSONObject)response1.getData();
						JSONArray omp=json.getJSONArray("omp_dmplan");
						if (omp.size()==0) {
							item_list.get(p).put("retcode", "4");
							item_list.get(p).put("retmsg", "不存在!");
						}										
					}
					
					//门店分配情况校验
					if (flag ==false&&billmoduleid.equals("6005103")) {
						JSONObject search2= new JSONObject();
						search2.put("mkt", orgcode);
						search2.put("combcode", combcode);
						// For cancel rows, the store must hold an allotment of this combination;
						// any status row with billstatus Y counts.
						ServiceResponse response2 = statusSearch(session, search2);
						JSONObject json =(JSONObject)response2.getData();
						JSONArray data=json.getJSONArray("data");
						boolean tempflag=false;
						for (int i = 0; i < data.size(); i++) {
							JSONObject temp =data.getJSONObject(i);
							if (temp.getString("billstatus").equals("Y")) {
								tempflag = true;
								break;
							}
						}
						
						// No row with status Y, including no rows at all, gives retcode "3".
						if (tempflag==false) {
							item_list.get(p).put("retcode", "3");
							item_list.get(p).put("retmsg", "不存在或此门店中没有分配此组合商品");
						}
					}
					
				}
			}
		}
		
		// Restores file order by numeric row number after the store-grouped pass.
		sortArray(item_list, "rowno", true);// 排序通过rowno

		return ServiceResponse.buildSuccess(item_list);
	}

	// 根据销售大区获取门店名称
	public String getmktsBySaleregion(ServiceSession session, String saleregion, String org_code) {

		// Only organizations flagged lastflag Y are searched, by code within the given sales
		// region.
		JSONObject jsonpara = new JSONObject();
		jsonpara.put("saleregion", saleregion);
		jsonpara.put("code", org_code);
		jsonpara.put("lastflag", "Y");
		String name ="";
		try {
			// The store lookup goes through the REST service ocm.mdm.org.search rather than local
			// storage.
			ServiceResponse response = RestClientUtils.getRestUtils().sendRequest(session, "ocm.mdm.org.search",jsonpara.toJSONString());
		
			JSONObject json = ((JSONObject) response.getData());
			if( json != null && json.containsKey("organization") ){
				JSONArray array =  json.getJSONArray("organization");
				if( array != null && array.size() > 0 ){
						JSONObject org = array.getJSONObject(0);
						// The first match is formatted as "[code]name", e.g. "[M01]Central";
						// callers treat an empty result as not found.
						name = "["+org.get("code")+"]"+org.get("name");
				}
			}
		} catch (Exception e) {
			// Any failure of the remote call is printed and swallowed, so the method returns ""
			// and the caller reports the store as missing.
			e.printStackTrace();
		}		
		return name;
	}
	
	/**
	 * Finds the name of a unit code in the "unit" dictionary group; returns "" when nothing
	 * matches, and the first match when several do.
	 */
	public String getUnitName(ServiceSession session ,String unit) throws Exception {
		JSONObject jsonpara = new JSONObject();
		jsonpara.put("fields", "code,name");
		jsonpara.put("dict_group_code", "unit"); 
		jsonpara.put("code", unit); 
		String uninname ="";
		DictServiceImpl dict = new DictServiceImpl();
		ServiceResponse response = dict.search(session,jsonpara);
		 
		JSONObject json = ((JSONObject)response.getData()); 
		if ( json != null && json.containsKey("view_dictdetail") && json.getJSONArray("view_dictdetail").size() > 0 ){
			JSONObject temp =  (JSONObject) json.getJSONArray("view_dictdetail").get(0);
			uninname =temp.getString("name");
		}
		return uninname;
	}

	/*
	 * 错误信息处理返回
	 */
	public JSONObject Verifyeffect( String billmoudleid,String billno,String searchParam,JSONArray array){
		
		// Errors and valid rows are returned under separate keys, and each key is present only
		// when its array is not empty.
		JSONArray errarray = new JSONArray();
		JSONArray rtnarray = new JSONArray();
		FStorageOperations storage = getStorageOperations();
		// Every row starts in the valid list and is removed from it once a recognised error code
		// is found; rows without a retcode or with an unlisted code stay valid.
		rtnarray.addAll(array);
		if (array != null && array.size() > 0) {
			for(int i=0;i<array.size();i++) {
				JSONObject item = array.getJSONObject(i);
				// Codes "0", "-1", "1", "2", "3" and "4" are the ones searchbatch and the importer
				// set; each gets a message prefixed with its row number, e.g. row 5, code "1",
				// combination C1 gives "第5行组合条码[C1]" plus the old message.
				if( item.getString("retcode") != null ){
					if (item.getString("retcode").equals("0")) {
						item.put("retmsg", "第"+item.get("rowno")+"行组合条码["+item.get("combcode")+"]门店["+item.get("mktid")+"]"+item.get("retmsg"));
						errarray.add(item);
						rtnarray.remove(item);
					}
				
					if (item.getString("retcode").equals("-1")) {
						item.put("retmsg", "第"+item.get("rowno")+"行 "+item.get("retmsg"));
						errarray.add(item);
						rtnarray.remove(item);
					}
					if (item.getString("retcode").equals("1")) {
						item.put("retmsg", "第"+item.get("rowno")+"行组合条码["+item.get("combcode")+"]"+item.get("retmsg"));
						errarray.add(item);
						rtnarray.remove(item);
					}
					if (item.getString("retcode").equals("2")) {
						item.put("retmsg", "第"+item.get("rowno")+"行门店["+item.get("mktid")+"]"+item.get("retmsg"));
						errarray.add(item);
						rtnarray.remove(item);
					}
					if (item.getString("retcode").equals("3")) {
						item.put("retmsg", "第"+item.get("rowno")+"行组合条码["+item.get("combcode")+"]门店["+item.get("mktid")+"]"+item.get("retmsg"));
						errarray.add(item);
						rtnarray.remove(item);
					}
					if (item.getString("retcode").equals("4")) {
						item.put("retmsg", "第"+item.get("rowno")+"行组合条码["+item.get("combcode")+"]中的商品在门店["+item.get("mktid")+"]"+item.get("retmsg"));
						// Code "4" also writes its message into the import error log entries of
						// this bill and module whose mfid equals the row's mktid.
						errarray.add(item);
						//将错误提示更新到导入错误日志ImpErrLogBean
						Criteria criteria_log = Criteria.where("billno").is(billno).and("billmoduleid")
								.is(billmoudleid).and("mfid")
								.is(item.get("mktid"));
						Query query = new Query(criteria_log);
						Update update = new Update();
						update.set("retmsg", item.get("retmsg"));
						storage.update(query, update,ImpErrLogBean.class);
						rtnarray.remove(item);
					}
				}
			}
		}
		JSONObject rtnjson = new JSONObject();
		// When every row failed, itemarray is left out, and importexcel then reports zero
		// successes and writes no detail.
		if(rtnarray!=null&&rtnarray.size()>0) {
			rtnjson.put("itemarray", rtnarray);
		}
		if(errarray!=null&&errarray.size()>0) {
			rtnjson.put("errarray", errarray);
		}
		return rtnjson;
		
	}
	/**
	 * Replaces all detail of one bill in the named table; it runs in a REQUIRED transaction when
	 * called through the Spring bean.
	 */
	@Transactional(propagation = Propagation.REQUIRED)		
	public void importInsertDetail(JSONArray array,String table) throws Exception {
		if (array != null && array.size() > 0) {
			FStorageOperations storage = null;
			try {
			//根据申请单号删除数据
				storage = getStorageOperations();  
				// The enterprise and bill number of the first row decide what is deleted, so all
				// rows are expected to carry the same ent_id and billno, as importexcel sets them.
				Criteria criteria = Criteria.where("ent_id").is(array.getJSONObject(0).get("ent_id"))
						.and("billno").is(array.getJSONObject(0).get("billno"));
				Query query = new Query(criteria);
				// Deleting before inserting makes a repeated import of the same bill replace its
				// detail instead of adding to it.
				storage.delete(query,table);
				storage.insert(array, table);
			}  finally {
				// The storage handle is released even when the delete or insert throws, and the
				// exception still propagates.
				if( storage != null ) {
					storage.destroy();
				}
			}
		}
	}
	
	
	/**
	 * ------------------------------------------<br>
	 * 入库处理<br>
	 * ------------------------------------------<br>
	 * @param bill
	 * @throws Exception
	 */
	@Transactional(propagation = Propagation.REQUIRED)
	@Override
	protected Set<String> beforeBillAudit(BillAbstractHeadBean bill) throws Exception {
		// Runs before a bill is audited and writes its effect on the combination store table
		// combmkt; any check failure throws ServiceException and stops the audit.
		String billmoduleid = bill.getBillmoduleid();
		
		// 取单据商品
		Criteria detail_criteria = Criteria.where("billno").is(bill.getBillno());
		Query detail_query = new Query(detail_criteria);
		// Detail is selected by bill number alone, the same key importInsertDetail wrote it under
		// together with ent_id.
		List<ComballotDetailBean> detaillist = getStorageOperations().select(detail_query, ComballotDetailBean.class);
		SqlSessionTemplate db = getStorageOperations(FMybatisTemplate.class).getSqlSessionTemplate();
		JSONArray itemarray = new JSONArray();
		Date date = new Date();
		FStorageOperations storage = getStorageOperations();
		// Allotment: every detail row must name a live combination not yet allotted to its store;
		// if so, one new combmkt record is prepared for it.
		if("6005102".equals(billmoduleid)) {//组合条码 
			//保存到组合门店表combmkt，判断重复条码+门店 ，存在重复 提示
			for(int i = 0 ; i < detaillist.size() ; i++){
				ComballotDetailBean tempdetail = detaillist.get(i);
				Map<String, Object> map = new HashMapCase();
				map.put("combcode", tempdetail.getCombcode());
				List<Map<String, Object>> list = db.selectList("select_checkcomb", map);
				// select_checkcomb is expected to return one row with a count column sum; a count
				// of 0 means expired or missing.
				if("0".equals(list.get(0).get("sum").toString())){
					throw new ServiceException("50000","[{0}]组合商品已经过期或不存在，请检查",
							new Object[] { tempdetail.getCombcode() });
				}
				map = new HashMapCase();
				map.put("combcode", tempdetail.getCombcode());
				map.put("mktid", tempdetail.getMktid());
				map.put("flag", "1");
				// flag "1" is passed to select_checkcombmkt here, and any returned row means the
				// pair is already allotted.
				list = db.selectList("select_checkcombmkt", map);
				if (list.size()>0) {
					throw new ServiceException("50000","[{0}]组合商品已经分配过[{1}]门店，请检查",
							new Object[] { tempdetail.getCombcode(),tempdetail.getMktid() });
				}
				// The new record links the combination and store to this bill through allotbillno
				// and gets a fresh ph_key.
				JSONObject json = new JSONObject();
				json.put("ph_key", UniqueID.getUniqueID());
				json.put("inputdate", date);
				json.put("allotbillno", bill.getBillno());
				json.put("combcode", tempdetail.getCombcode());
				json.put("mktid", tempdetail.getMktid());
								
				//查询出取消的记录如果存在将里面的数据删除
				Criteria criteria = Criteria.where("combcode").is(tempdetail.getCombcode())
									.and("mktid").is(tempdetail.getMktid())
									.and("iscancel").is("Y");
				// A cancelled record for the same pair, iscancel Y, is removed so the pair can be
				// allotted again; only the first match is deleted.
				Query query = new Query(criteria);
				List<Map<String, Object>> combmkt = getStorageOperations().select(query, "combmkt");
				if(combmkt.size()>0) {
					//查询取消记录的phkey
					String ph_key=combmkt.get(0).get("ph_key").toString();
					//删除取消的数据
					Criteria  criteria_comb = Criteria.where("ph_key").is(ph_key);
					Query query_comb = new Query(criteria_comb);
					storage.delete(query_comb, "combmkt");
				}
				itemarray.add(json);					
			}
			//保存到combmkt表
			if(itemarray.size()>0) {
				// All new records are inserted together after the loop, so a check failing on a
				// later row throws before any of them are written.
				storage.insert(itemarray, "combmkt");
			}
			
			
		}else if("6005103".equals(billmoduleid)) {//组合取消 
			//校验组合门店表combmkt中的分配记录，并标记为取消
			for(int i = 0 ; i < detaillist.size() ; i++){
				ComballotDetailBean tempdetail = detaillist.get(i);
				Map<String, Object> map = new HashMapCase();				
				map.put("combcode", tempdetail.getCombcode());
				map.put("mktid", tempdetail.getMktid());
				// Cancel: without the flag, the statement must still find an allotment of this
				// combination for the store, or the audit fails.
				List<Map<String, Object>> list = db.selectList("select_checkcombmkt", map);
				if (list.size()==0) {
					throw new ServiceException("50000","[{0}]不存在或此门店中没有分配此组合商品，请检查",
							new Object[] { tempdetail.getMktid() });
				}
				// Only the first returned record is checked and updated; if it is already
				// cancelled, the audit fails rather than cancelling it twice.
				if ("Y".equals(list.get(0).get("iscancel"))) {
					throw new ServiceException("50000","[{0}]组合方案在[{1}]门店中已经取消，请检查",
							new Object[] { tempdetail.getCombcode(),tempdetail.getMktid() });
				}
				//修改combmkt表 iscancel  cancelbillno 为Y和申请单号取消
				String ph_key=list.get(0).get("ph_key").toString();
				// The record is marked by its ph_key with iscancel Y and this bill's number, so
				// the allotment is kept as history and not deleted.
				Criteria criteria = Criteria.where("ph_key").is(ph_key);
				Query query = new Query(criteria);
				Update upt = new Update();
				upt.set("iscancel", "Y");
				upt.set("cancelbillno", bill.getBillno());				
				storage.update(query, upt, "combmkt");
				
			}			
		} 

		// Always returns null after the module-specific work; for other module ids nothing is
		// written.
		return null;
	}
}
