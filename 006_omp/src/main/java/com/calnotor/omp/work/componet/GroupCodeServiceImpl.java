/*
 * Imports spreadsheet rows that define the item groups of a group-code bill, checks them, and
 * stores the rows that pass as detail records. importexcel drives the flow: the file is parsed,
 * checkCommon checks format and consistency within each group, checkData looks up goods, brands
 * and categories in master data, and InsertSucData replaces the bill's detail rows in batches of
 * 2000. Rows that fail are moved from the success list into errarray with an errmsg, so the two
 * arrays together hold every parsed row. Calls to the @Transactional methods go through the bean
 * fetched from SpringBeanFactory rather than through this, so they pass through the Spring proxy
 * that applies the annotation. search serves the head records of the bill.
 */
package com.calnotor.omp.work.componet;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.calnotor.ocp.common.billservice.BillCommonServiceImpl;
import com.calnotor.ocp.common.entity.AbstractEntityBean;
import com.calnotor.ocp.common.entity.FileImportObject;
import com.calnotor.ocp.common.entity.ServiceResponse;
import com.calnotor.ocp.common.entity.ServiceSession;
import com.calnotor.ocp.common.exception.ServiceException;
import com.calnotor.ocp.common.fileio.FileImportSrvl;
import com.calnotor.ocp.common.util.PrecisionUtils;
import com.calnotor.ocp.common.util.SpringBeanFactory;
import com.calnotor.ocp.common.util.UniqueID;
import com.calnotor.omd.storage.FMybatisTemplate;
import com.calnotor.omd.storage.FStorageOperations;
import com.calnotor.omp.work.entity.common.GroupCodeDetailBean;
import com.calnotor.omp.work.entity.common.GroupCodeHeadBean;
import com.calnotor.omp.work.entity.common.ImpErrLogBean;
import com.calnotor.omp.work.entity.dict.ManaparaBean;
import com.calnotor.omp.work.service.GroupCodeService;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.mybatis.spring.SqlSessionTemplate;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.StringUtils;

/**
 * Registered under the bean name "omp.work.groupcode"; importexcel, InsertSucData and insertErrlog
 * look themselves up by this exact name, so renaming the component breaks those lookups.
 */
@Component("omp.work.groupcode")
public class GroupCodeServiceImpl extends BillCommonServiceImpl<GroupCodeHeadBean> implements GroupCodeService{

	/**
	 * Every module id maps to the same bill-number rule, so all group-code bills share one
	 * numbering sequence.
	 */
	@Override
	protected String getBillNoRuleID(String billmoduleid) {
		return "groupcode" ;
	}
	
	/**
	 * Replaces the bill's detail rows with the given array. The delete key is taken only from the
	 * first element, so every element must carry the same ent_id and billno, or rows of other
	 * bills are left untouched while these are still inserted. A null or empty array returns
	 * before anything is deleted.
	 */
	@Transactional(propagation = Propagation.REQUIRED)
	public void importInsertDetail(JSONArray array) throws Exception {
		
		if (array == null || array.size() <= 0) {
			return;
		}
		FStorageOperations storage = null;
		
		try{
			// The storage handle is released in the finally block even when the delete or insert
			// throws, so the handle cannot leak on failure.
			storage = this.getStorageOperations();
			
			Criteria criteria = Criteria.where("ent_id").is(array.getJSONObject(0).get("ent_id"))
					.and("billno").is(array.getJSONObject(0).get("billno"));
					
			Query query = new Query(criteria);
			// Deleting first makes a repeated import replace the earlier rows instead of adding a
			// second copy of them.
			storage.delete(query, GroupCodeDetailBean.class);
			
			storage.insert(array, AbstractEntityBean.fetchAnnotationTableName(GroupCodeDetailBean.class));
			
		}finally {
			if (storage != null)
				storage.destroy();
		}
	}
	
	/**
	 * Runs a paged query on head records for the session's enterprise. With no "fields" parameter
	 * it returns full beans; otherwise doSearchForMap returns maps limited to the named fields.
	 * Only ServiceException becomes a failure response; any other exception propagates to the
	 * caller.
	 */
	@Override
	public ServiceResponse search(ServiceSession session, JSONObject jsonparam) throws Exception {

		try {
			
			//1.检查
			if (session == null) {
				// The failure response is built with the null session itself, since there is no
				// session to read.
				return ServiceResponse.buildFailure(session ,"50001");
			} 
			if(StringUtils.isEmpty(jsonparam)){
				return ServiceResponse.buildFailure(session ,"50003");
			}
			
			// Overwrites any ent_id sent by the caller, so a search can only see the logged-in
			// enterprise's records.
			jsonparam.put("ent_id", session.getEnt_id());
			
			// The search methods fill this buffer with the total count as text, which is parsed
			// into a long below.
			StringBuffer total = new StringBuffer();
			
			List<?> list = null;
			if (StringUtils.isEmpty(jsonparam.get("fields"))) {
				list = this.doSearch(jsonparam, GroupCodeHeadBean.class, total);
			}else {
				list = this.doSearchForMap(jsonparam, GroupCodeHeadBean.class, total);
			}
			
			JSONObject respdata = new JSONObject();
			respdata.put("total_results", Long.parseLong(total.toString()));
			respdata.put(this.getBeanTable(), list);
				
			return ServiceResponse.buildSuccess(respdata);
		}catch(ServiceException ex) {
			this.getLogger().error(ex.getMessage(), ex);
			return ServiceResponse.buildFailure(session, ex.getErrorCode(), ex.getMessage(), ex.getErrorArgs());
		}
	}
	
	/**
	 * Imports a file for one bill. param is a JSON string that may carry billno, billmoduleid and
	 * searchParam; searchParam is itself a JSON string whose grouprelation ("AND" or otherwise)
	 * selects which conditions are checked and stored, and whose corpid is passed to the goods
	 * lookup. Returns a summary with counts, timings, the failed rows and the import field layout
	 * from impconfig.
	 */
	public Object importexcel(ServiceSession session, String param, List<FileImportObject> list) throws Exception {
		long starttime = System.currentTimeMillis();
		getLogger().info("import start: " + starttime );
		long endtime ;
		
		JSONObject jsonparam = JSON.parseObject(param);
		
		String setmode = "";
		String billno = "";
		String billmoduleid = "";
		String searchParam = null;
		String grouprelation = null;
		
		if(!StringUtils.isEmpty(jsonparam.get("setmode"))) {
			setmode = jsonparam.getString("setmode");
		}
		
		if(!StringUtils.isEmpty(jsonparam.get("billno"))) {
			billno = jsonparam.getString("billno");
		}
		if(!StringUtils.isEmpty(jsonparam.get("billmoduleid"))) {
			billmoduleid = jsonparam.getString("billmoduleid");
		}
		if(!StringUtils.isEmpty(jsonparam.get("searchParam"))) {
			searchParam = jsonparam.getString("searchParam");
			JSONObject temp = JSONObject.parseObject(searchParam);
			// grouprelation stays null when searchParam is absent; checkCommon calls equals on it
			// for every row that reaches the relation checks.
			grouprelation = temp.getString("grouprelation");
		}
		
		getLogger().info("import start: " + starttime +" billno:" +billno +" billtype:groupcode");
		
		JSONArray ary = null ;
		JSONArray errarray = null;
		JSONArray successList = null;

		//=========处理处理文件==========
		FileImportSrvl fileimport = new FileImportSrvl();
		// beforeFileImport returns impconfig plus the parsed rows under imparray and parser-level
		// failures under errList; either list may be missing and is then replaced by an empty
		// array.
		JSONObject beforeimp = fileimport.beforeFileImport(session, jsonparam, list);

		JSONObject impconfig = beforeimp.getJSONObject("impconfig");
		String esubmit = StringUtils.isEmpty(impconfig.get("esubmit"))?"N":impconfig.getString("esubmit");

		ary = StringUtils.isEmpty(beforeimp.get("imparray"))?new JSONArray():beforeimp.getJSONArray("imparray");
		errarray = StringUtils.isEmpty(beforeimp.get("errList"))?new JSONArray():beforeimp.getJSONArray("errList");
		
		successList = new JSONArray();
		
		Integer total_success = 0;
		Integer total_failed = 0;
		
		// Time spent reading and parsing the file; it is subtracted from the total later to report
		// the time taken by the checks and master-data lookups.
		long xlstime = System.currentTimeMillis() - starttime;
		getLogger().info("import end  : " + starttime + " excel: " + xlstime + " ms");
		
		//处理公共字段
		this.checkCommon(ary, errarray, successList,grouprelation);
		// The master-data lookups are skipped when no row passed the format checks, which also
		// skips the second parse of searchParam.
		if(successList.size()>0) {
			JSONObject jsonpara = new JSONObject();
			jsonpara.put("jygs", JSONObject.parseObject(searchParam).get("corpid"));
			//校验数据
			this.checkData(session,errarray,successList,jsonpara);
		}
		
		// Counts are taken after both check passes, because checkData moves rows from successList
		// into errarray.
		if(successList != null) {
			total_success = successList.size();
		}
		if(errarray != null) {
			total_failed = errarray.size();
		}
		
		//处理成功
		if(total_success>0) {
			// Fetched from the Spring context so InsertSucData runs with its @Transactional
			// behaviour; calling it on this would skip the proxy.
			GroupCodeServiceImpl tmpserv = SpringBeanFactory.getBean("omp.work.groupcode",GroupCodeServiceImpl.class);
			tmpserv.InsertSucData(session, successList, billno ,grouprelation);
		}
		
		if(total_failed>0) {
		}
		
		// Example: xlstime 1200 ms and endtime 3450 ms give a lookup time of (3450-1200)/1000 =
		// 2.25 s and a total of 3.45 s in the message below.
		endtime = System.currentTimeMillis() - starttime;
		getLogger().info("import end  : " + starttime + " elapsed: " + endtime + " ms");
		
		StringBuffer sb = new StringBuffer();
		sb.append("导入数据合计"+ (total_success+total_failed) +"条,成功"+total_success+"条，失败"+total_failed+"条,<br>");
		sb.append("主档查询耗时: "+ PrecisionUtils.doubleConvert(((endtime-xlstime)/1000.00),3)+" s  ");
		sb.append("总耗时: "+ PrecisionUtils.doubleConvert((endtime/1000.00),3)+" s");
		
		JSONObject json = new JSONObject();
		json.put("returncode", "0");
		json.put("elapsed", sb.toString());
		json.put("billno", billno);
		json.put("errtotal", total_failed);
		json.put("errarray", errarray);
		json.put("fields", impconfig.getString("impfields"));
		json.put("fields_name", impconfig.getString("impfields_name"));
		json.put("fields_datatype", impconfig.getString("impfields_datatype"));
		json.put("returncode", 0);
		
		return json;
	}

	/**
	 * First check pass. Each parsed row is copied, given a 1-based rowno, and either appended to
	 * errarray with an errmsg or, after all checks pass, to successList. Besides per-field rules
	 * it enforces two cross-row rules: a goods code, brand or category may appear only once in the
	 * same group, and all rows of a group must agree on its conditions. The lists built here live
	 * only for one call.
	 */
	public void checkCommon(JSONArray array, JSONArray errarray, JSONArray successList,String grouprelation) {
		
		JSONObject item;
		
		int row = 0;
		String no;
		JSONArray gbbarcodeList = new JSONArray();
		JSONArray catcodeList = new JSONArray();
		JSONArray ppcodeList = new JSONArray();
		JSONArray kklist = new JSONArray();
		JSONArray rownolist = new JSONArray();
		JSONObject catcodeItem;
		JSONObject ppcodetem;
		JSONObject gbbarcodeItem;
		JSONObject groupItem;
		
		for(int i=0; i<array.size(); i++) {
			
			// Works on a copy, so the defaults and normalised values set below never touch the
			// parser's array.
			item = new JSONObject(array.getJSONObject(i));
			
			row = i+1;
			item.put("rowno", row);
			
			//解析原异常
			if(!StringUtils.isEmpty(item.get("retcode"))&& !item.get("retcode").toString().equals("0")) {
				item.put("errmsg", item.get("errmsg"));
				errarray.add(item);
				continue;
			}
			//分组号为空
			if(StringUtils.isEmpty(item.getString("groupno"))) {
				item.put("errmsg", "分组号不能为空，请输入");
				errarray.add(item);
				continue;
			}
			
			//处理分组号数字后缀问题
			item.put("groupno", getIntValue(item.getString("groupno")));
			//判断字符串是否为纯数字
			if(!isInteger(item.getString("groupno"))) {      
				item.put("errmsg", "分组号必须为整数,请输入");
				errarray.add(item);
				continue;
			}
			//设置方式必须为1,2,3,4,6,7
			if(StringUtils.isEmpty(item.getString("groupsetmodel"))){
				item.put("errmsg", "设置方式不能为空，请输入");
				errarray.add(item);
				continue;
			}
			
			//处理设置方式数字后缀问题
			item.put("groupsetmodel", getIntValue(item.getString("groupsetmodel")));
			
			// Models 1 and 6 are keyed by goods code or barcode and take the else branch; 3 needs
			// a category, 2 a brand, 7 a supplier id, and any other value is rejected.
			if(!item.getString("groupsetmodel").equals("1") && !item.getString("groupsetmodel").equals("6")) {
				//如果是按类别
				if(item.getString("groupsetmodel").equals("3")) {
					//类别为空
					if(StringUtils.isEmpty(item.getString("catcode"))) {
						item.put("errmsg", "分组["+item.getString("groupno")+"]的商品类别不能为空，请输入");
						errarray.add(item);
						continue;
					//如果类别有重复
					}else {	
						// The duplicate key is the pair (catcode, groupno), so one category may
						// appear in several groups but only once per group; the message quotes the
						// row number of the earlier occurrence.
						no = isRepeated(catcodeList, "catcode", item.getString("catcode"),"groupno",item.getString("groupno"));
						if(!StringUtils.isEmpty(no)) {
							item.put("errmsg", "分组["+item.getString("groupno")+"]的商品类别["+item.getString("catcode")+"]与第"+no+"行的分组["+item.getString("groupno")+"]的商品类别重复");
							errarray.add(item);
							continue;
						}else {
							// The key is recorded as soon as it passes, before the remaining
							// checks on this row run.
							catcodeItem = new JSONObject();
							catcodeItem.put("no", row);
							catcodeItem.put("catcode", item.getString("catcode"));	
							catcodeItem.put("groupno", item.getString("groupno"));	
							catcodeList.add(catcodeItem);
						}
					}
				//如果是品牌
				}else if(item.getString("groupsetmodel").equals("2")) {			
					//品牌为空
					if(StringUtils.isEmpty(item.getString("ppcode"))) {
						item.put("errmsg", "分组["+item.getString("groupno")+"]的品牌不能为空，请输入");
						errarray.add(item);
						continue;
					}else {
						no = isRepeated(ppcodeList, "ppcode", item.getString("ppcode"),"groupno",item.getString("groupno"));
						if(!StringUtils.isEmpty(no)) {
							item.put("errmsg", "分组["+item.getString("groupno")+"]的品牌["+item.getString("ppcode")+"]与第"+no+"行的分组["+item.getString("groupno")+"]的品牌重复");
							errarray.add(item);
							continue;
						}else {
							ppcodetem = new JSONObject();
							ppcodetem.put("no", row);
							ppcodetem.put("ppcode", item.getString("ppcode"));	
							ppcodetem.put("groupno", item.getString("groupno"));	
							ppcodeList.add(ppcodetem);
						}
					}
				}else if(item.getString("groupsetmodel").equals("7")){
					// Model 7 has no duplicate check; only a non-empty supplier id is required
					// here.
					if(StringUtils.isEmpty(item.getString("kksupid"))) {
						item.put("errmsg", "分组["+item.getString("groupno")+"]的供应商不能为空，请输入");
						errarray.add(item);
						continue;
					}
				}else {
					item.put("errmsg", "设置方式必须为1，2，3，4，6，7，请输入");
					errarray.add(item);
					continue;
				}
			//如果是按商品/条码
			}else {
				//商品为空
				if(StringUtils.isEmpty(item.getString("gbbarcode"))) {
					item.put("errmsg","分组["+item.getString("groupno")+"]的商品条码或编码不能为空，请输入");
					errarray.add(item);
					continue;
				}else {
					// Same pair rule as for categories, with the goods code or barcode as the
					// first half of the key.
					no = isRepeated(gbbarcodeList, "gbbarcode", item.getString("gbbarcode"),"groupno",item.getString("groupno"));
					if(!StringUtils.isEmpty(no)) {
						item.put("errmsg", "分组["+item.getString("groupno")+"]的商品条码或编码与第"+no+"行的分组["+item.getString("groupno")+"]的商品条码或编码重复");
						errarray.add(item);
						continue;
					}else {
						gbbarcodeItem = new JSONObject();
						gbbarcodeItem.put("no", row);
						gbbarcodeItem.put("gbbarcode", item.getString("gbbarcode"));	
						gbbarcodeItem.put("groupno", item.getString("groupno"));	
						gbbarcodeList.add(gbbarcodeItem);
					}
				}
			}
			
			//如果分组模式为AND(且)
			if(grouprelation.equals("AND")) {

				
				//分组条件为空
				if(StringUtils.isEmpty(item.getString("groupmode"))) {
					item.put("errmsg", "分组条件不能为空，请输入!");
					errarray.add(item);
					continue;
				}
				//分组条件为J，分组条件金额不能为空，且分组条件金额须为数字
				else if("J".equals(item.getString("groupmode"))) {
					if(StringUtils.isEmpty(item.getString("groupamt"))) {
						item.put("errmsg", "分组条件["+item.getString("groupmode")+"]时分组条件金额不能为空，请输入");
						errarray.add(item);
						continue;
					}else if(!isDecimal(item.getString("groupamt"))){
						item.put("errmsg", "分组条件["+item.getString("groupmode")+"]时分组条件金额必须为数字，请输入");
						errarray.add(item);
						continue;
					}
				}
				//分组条件为S，分组条件数量不能为空，且分组条件数量须为数字
				else if("S".equals(item.getString("groupmode"))) {
					if(StringUtils.isEmpty(item.getString("groupnum"))) {
						item.put("errmsg", "分组条件["+item.getString("groupmode")+"]时分组条件数量不能为空，请输入");
						errarray.add(item);
						continue;
					}else if(!isInteger(item.getString("groupnum")) && !isDecimal(item.getString("groupnum"))) {
						item.put("errmsg", "分组条件["+item.getString("groupmode")+"]时分组条件数量必须为数字，请输入");
						errarray.add(item);
						continue;
					}
				}
				//分组条件不为0
				else if(!"0".equals(item.getString("groupmode"))) {
					item.put("errmsg", "分组条件必须为0，J，S，请输入");
					errarray.add(item);
					continue;
				}
					
			//如果分组模式为OR(或)
			}else {
				
				//组内条件为空
				if(StringUtils.isEmpty(item.getString("rowmode"))) {
					item.put("errmsg", "组内条件不能为空，请输入");
					errarray.add(item);
					continue;
				}
				//组内条件为J，组内条件金额不能为空，且组内条件金额须为数字
				else if("J".equals(item.getString("rowmode"))) {
					if(StringUtils.isEmpty(item.get("rowamt"))) {
						item.put("errmsg", "组内条件金额为空，请输入");
						errarray.add(item);
						continue;
					}else if(!isInteger(item.getString("rowamt")) && !isDecimal(item.getString("rowamt"))){
						item.put("errmsg", "组内条件["+item.getString("rowmode")+"]时组内条件金额必须为数字，请输入");
						errarray.add(item);
						continue;
					}
				}
				//组内条件为S，组内条件数量不能为空，且组内条件数量须为数字
				else if("S".equals(item.getString("rowmode"))) {
					if(StringUtils.isEmpty(item.get("rownum"))) {
						item.put("errmsg", "组内条件数量为空，请输入");
						errarray.add(item);
						continue;
					}else if(!isInteger(item.getString("rownum")) && !isDecimal(item.getString("rownum"))) {
						item.put("errmsg", "组内条件["+item.getString("rowmode")+"]时组内条件数量必须为数字，请输入");
						errarray.add(item);
						continue;
					}
				}
				//组内条件不为0
				else if(!"0".equals(item.getString("rowmode"))) {
					item.put("errmsg", "组内条件必须为0，J，S，请输入");
					errarray.add(item);
					continue;
				}
				
			}
			//该分组的组内条件、分组条件、重点商品分摊比率须一致
			//如果已有同一分组
			
			if(findgroupno(rownolist, item.getString("groupno"))) {
				
				//如果模式为且
				if(grouprelation.equals("AND")) {
					
					//分组条件判断
					if(!isTheSame(rownolist, item, "groupmode", item.getString("groupno"))) {
						item.put("errmsg", "分组["+item.getString("groupno")+"],分组条件不一致，请修正");
						errarray.add(item);
						continue;
					}else if(!isTheSame(rownolist, item, "specpopzkfd", item.getString("groupno"))) {
						item.put("errmsg", "分组["+item.getString("groupno")+"],指定折扣分摊比率不一致，请修正");
						errarray.add(item);
						continue;
					}else {
						
						//如果分组条件为S,分组数量也要一致
						if(item.getString("groupmode").equals("S")){
							if(!isTheSame(rownolist, item, "groupnum", item.getString("groupno"))) {
								item.put("errmsg", "分组["+item.getString("groupno")+"],分组条件为[S]达到数量时，分组条件数量不一致，请修正");
								errarray.add(item);
								continue;
							}
						//如果分组条件为J,分组金额也要一致
						}else if(item.getString("groupmode").equals("J")){
							if(!isTheSame(rownolist, item, "groupamt", item.getString("groupno"))) {
								item.put("errmsg", "分组["+item.getString("groupno")+"],分组条件为[J]达到金额时,分组条件金额不一致，请修正");
								errarray.add(item);
								continue;
							}
						}
					}
				//如果模式为或
				}else {
					
					if(!isTheSame(rownolist, item, "rowmode", item.getString("groupno"))) {
						item.put("errmsg", "分组["+item.getString("groupno")+"]，组内条件不一致，请修正");
						errarray.add(item);
						continue;
					}
				}
			//如果是新分组
			}else {
				// Empty amounts, counts and ratios are stored as 0 and empty modes as "", matching
				// how isTheSame reads them back.
				groupItem = new JSONObject();
				groupItem.put("no", row);
				groupItem.put("groupno", item.getString("groupno"));	
				groupItem.put("groupamt", StringUtils.isEmpty(item.get("groupamt"))?0:item.getString("groupamt"));
				groupItem.put("groupnum", StringUtils.isEmpty(item.get("groupnum"))?0:item.getString("groupnum"));
				groupItem.put("groupmode", StringUtils.isEmpty(item.get("groupmode"))?"":item.getString("groupmode"));
				groupItem.put("rowmode", StringUtils.isEmpty(item.get("rowmode"))?"":item.getString("rowmode"));
				groupItem.put("specpopzkfd",StringUtils.isEmpty(item.get("specpopzkfd"))?0:item.getString("specpopzkfd"));
				rownolist.add(groupItem);
			}
			// Defaults applied only to rows that passed the checks above: popjj and specpopzkfd
			// become 0, supzkfd becomes 1.
			if(StringUtils.isEmpty(item.getString("popjj"))) {
				item.put("popjj", 0);
			}
			//如果指定折扣分摊比率为空
			if(StringUtils.isEmpty(item.getString("specpopzkfd"))) {
				item.put("specpopzkfd", 0);
			}
			
			//处理供应商折扣分担,默认100%
			if(StringUtils.isEmpty(item.getString("supzkfd"))) {
				item.put("supzkfd", 1);
			}else{
				//如果供应商分摊比例有字母进行提示
				if(!isInteger(item.getString("supzkfd")) && !isDecimal(item.getString("supzkfd"))) {
					item.put("errmsg", "供应商折扣分担必须为数字，请输入");
					errarray.add(item);
					continue;
				}
				
				// supzkfd holds only digits and at most one dot here, so BigDecimal parses it.
				// compareTo returns 1 only when b1 is greater, so "1" and "0.8" pass while "1.5"
				// is rejected.
				BigDecimal b1 = new BigDecimal(item.getString("supzkfd"));
				BigDecimal b2 = new BigDecimal("1");
				if(b1.compareTo(b2)==1) { 
					item.put("errmsg", "供应商折扣分担不能大于1，请输入");
					errarray.add(item);
					continue;
				}
			}
			
			// "no" keeps the spreadsheet row number for checkData's messages, which set rowno from
			// it again.
			item.put("no", row);
			
			// When fdmode is present, supzkfd is read as a value whose range depends on the mode:
			// modes 2, 3, 4 and 6 need 0 to 1 inclusive, modes 1 and 5 need at least 0, and any
			// other mode is invalid. The column name placed in the message depends on the mode.
			if(item.get("fdmode") != null) {
				
				if(item.get("supzkfd") == null || item.getString("supzkfd").trim().equals("")) {
					item.put("errmsg", "促销承担值不能为空！");
					errarray.add(item);
					continue;
				}
				
				// Modes are compared after trim, so " 2" is treated as "2".
				if(item.getString("fdmode").trim().equals("2") || item.getString("fdmode").trim().equals("3") 
						|| item.getString("fdmode").trim().equals("4") || item.getString("fdmode").trim().equals("6")) {
					if(item.getDouble("supzkfd") < 0 || item.getDouble("supzkfd") > 1) {
						String columnname = "";
						if(item.getString("fdmode").trim().equals("2")) {
							columnname = "新扣率";
						}else if(item.getString("fdmode").trim().equals("3")){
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
				}else if(item.getString("fdmode").trim().equals("1") || item.getString("fdmode").trim().equals("5")) {
					String columnname = "";
					if(item.getString("fdmode").trim().equals("1")) {
						columnname = "新进价";
					}else if(item.getString("fdmode").trim().equals("5")) {
						columnname = "承担金额";
					}
					if(item.getDouble("supzkfd") < 0) {
						item.put("errmsg", columnname+item.getDouble("supzkfd")+"不能小于0！");
						errarray.add(item);
						continue;
					}
				}else {
					item.put("errmsg", "促销承担方式"+item.getString("fdmode")+"无效！");
					errarray.add(item);
					continue;
				}
			}
			
			// Only rows that passed every check above reach here; they still carry the default
			// values set above.
			successList.add(item);
		}
	}
	
	/**
	 * Second check pass against master data. Rows are split by groupsetmodel, each kind is looked
	 * up once as a batch, and each row is then matched by linear search in the returned list. A
	 * match is attached to the row under goodlist, pplist or catlist for InsertSucData; a miss
	 * moves the row to errarray. Model 7 rows pass through without a lookup.
	 */
	private void checkData(ServiceSession session,JSONArray errarray, 
			JSONArray successList,JSONObject jsonpara) throws Exception {
		
		JSONObject item;
		JSONObject temp;
		JSONArray returnlist = new JSONArray();
		JSONArray tmpgood = new JSONArray();
		JSONArray tmppp = new JSONArray();
		JSONArray tmpcat = new JSONArray();
		JSONArray goodlist = null;
		JSONArray pplist = null;
		JSONArray catlist = null;
		boolean flag;
		String gbbarcode;
		String ppcode;
		String catcode;
		
		for(int i=0;i<successList.size();i++){
			item = successList.getJSONObject(i);
			//如果是按商品
			if(item.getString("groupsetmodel").equals("1") || item.getString("groupsetmodel").equals("6")) {
				tmpgood.add(item);
			//如果是按品牌
			}else if(item.getString("groupsetmodel").equals("2")) {
				tmppp.add(item);
			//如果是按分类
			}else if(item.getString("groupsetmodel").equals("3")) {
				tmpcat.add(item);
			}
		}
		
		//查询<商品>
		if(tmpgood.size()>0) {
			String flds = "barcode,item_code,item_name,brand_code,brand_name,cat_code,cat_name,mattype,ispopkk,typeid,uid";
			// jsonpara carries only jygs, the corpid from the import's searchParam.
			goodlist = MasterDataServiceImpl.getInstance().batchQueryCombGoods(session,tmpgood,"gbbarcode",flds,jsonpara.toJSONString());
		}
		//查询<品牌>
		if(tmppp.size()>0) {
			String flds = "code,name";
			pplist = MasterDataServiceImpl.getInstance().batchQueryBrand(session,tmppp,"ppcode","code",flds);
		}
		//查询<类别>
		if(tmpcat.size()>0) {
			String flds = "code,name";
			catlist = MasterDataServiceImpl.getInstance().batchQueryCategory(session,tmpcat,"catcode","code",flds);
		}
		
		// goodlist, pplist and catlist stay null when no row of their kind exists, but then no row
		// in this loop reads them, because each is read only for rows of its own kind.
		for(int i=0;i<successList.size();i++) {
			item = successList.getJSONObject(i);
			
			//如果是按商品
			if(item.getString("groupsetmodel").equals("1") || item.getString("groupsetmodel").equals("6")) {
				gbbarcode = item.getString("gbbarcode");
				flag = true;
				for(int j=0;j<goodlist.size();j++) {
					temp = goodlist.getJSONObject(j);
					// A row matches on either the master record's item_code or its barcode, so the
					// spreadsheet may give either one.
					if(item.getString("groupsetmodel").equals("1") && (gbbarcode.equals(temp.getString("item_code")) || gbbarcode.equals(temp.getString("barcode")))) {
						item.put("goodlist", temp);
						// A matched goods record is kept so the same barcode in another group
						// can match it too.
						flag = false;
						break;
					}else if(item.getString("groupsetmodel").equals("6") && (gbbarcode.equals(temp.getString("item_code")) || gbbarcode.equals(temp.getString("barcode")))) {
						item.put("goodlist", temp);
						flag = false;
						break;
					}
				}
				if(flag) {
					// rowno is reset from "no" so the error row shows the original spreadsheet row
					// number.
					item.put("rowno", item.getString("no"));
					item.put("errmsg", "第"+item.getString("no")+"行的商品条码或编码["+gbbarcode+"]不存在，请检查");
					errarray.add(item);
					continue;
				}
			//如果是按品牌
			}else if(item.getString("groupsetmodel").equals("2")) {
				ppcode = item.getString("ppcode");
				flag = true;
				for(int j=0;j<pplist.size();j++) {
					temp = pplist.getJSONObject(j);
					// Brands and categories match only on the code field of the returned record.
					if(ppcode.equals(temp.getString("code"))) {
						item.put("pplist", temp);
						flag = false;
						break;
					}
				}
				if(flag) {
					item.put("rowno", item.getString("no"));
					item.put("errmsg", "第"+item.getString("no")+"行的品牌["+item.getString("ppcode")+"]不存在，请检查");
					errarray.add(item);
					continue;
				}
			//如果是按分类
			}else if(item.getString("groupsetmodel").equals("3")) {
				catcode = item.getString("catcode");
				flag = true;
				for(int j=0;j<catlist.size();j++) {
					temp = catlist.getJSONObject(j);
					if(catcode.equals(temp.getString("code"))) {
						item.put("catlist", temp);
						flag = false;
						break;
					}
				}
				
				if(flag) {
					item.put("rowno", item.getString("no"));
					item.put("errmsg", "第"+item.getString("no")+"行的商品类别["+item.getString("catcode")+"]不存在，请检查");
					errarray.add(item);
					continue;
				}
			}
			//返回的list
			returnlist.add(item);
		}
		// successList is refilled in place, so the caller's reference ends up holding only the
		// rows that found their master data, in their original order.
		successList.clear();
		successList.addAll(returnlist);
	}
	
	/**
	 * 判断是否有重复,返回重复的行号
	 */
	private String isRepeated(JSONArray list,String name,String code) {
		String strReturn = "";
		JSONObject temp;
		for(int i=0;i<list.size();i++) {
			temp = list.getJSONObject(i);
			if(code.equals(temp.getString(name))) {
				strReturn = temp.getString("no");
				break;
			}
		}
		return strReturn;
	}
	
	/**
	 * Same lookup but both fields must match, which is what limits duplicates to the same group: a
	 * code already in group 1 is still accepted in group 2.
	 */
	private String isRepeated(JSONArray list,String name,String code,String name2,String code2) {
		String strReturn = "";
		JSONObject temp;
		for(int i=0;i<list.size();i++) {
			temp = list.getJSONObject(i);
			if(code2.equals(temp.getString(name2)) && code.equals(temp.getString(name))) {
				strReturn = temp.getString("no");
				break;
			}
		}
		return strReturn;
	}
	
	/**
	 * 判断同一分组中该字段的值是否一致
	 */
	private boolean isTheSame(JSONArray list,JSONObject json,String field,String groupno) {
		String value = StringUtils.isEmpty(json.get(field))?"0":json.getString(field);
		JSONObject temp;
		String source;
		for(int i=0;i<list.size();i++) {
			temp = list.getJSONObject(i);
			source = StringUtils.isEmpty(temp.get(field))?"0":temp.getString(field);
			// Group numbers are compared as text, so they rely on the normalisation done by
			// getIntValue before the entry was stored.
			if(groupno.equals(temp.get("groupno").toString())){
				if(!source.equals(value)) {
					return false;
				}
			}
		}
		return true;
	}
	
	/**
	 * 判断分组号是否存在
	 */
	private boolean findgroupno(JSONArray list,String groupno) {
		JSONObject temp;
		for(int i=0;i<list.size();i++) {
			temp = list.getJSONObject(i);
			if(groupno.equals(temp.get("groupno").toString())){
				return true;
			}	
		}
		return false;
	}
	
	private boolean isDecimal(String str) {
		if (str == null || "".equals(str))
	           return false;
	        // Accepts digits with at most one dot, such as "12", "1.5", ".5" or "5."; there is no
	        // sign or exponent, so "-1" and "1e3" fail. The pattern is compiled on every call.
	        Pattern pattern = Pattern.compile("[0-9]*(\\.?)[0-9]*");
	        return pattern.matcher(str).matches();
	}
	
	private boolean isInteger(String str) {
		if (str == null || "".equals(str))
	           return false;
	        // One or more digits only, so "007" passes and "-3" or "3.5" fail.
	        Pattern pattern = Pattern.compile("[0-9]+");
	        return pattern.matcher(str).matches();
	}
	
	/**
	 * 去掉数字中的".0"
	 */
	private String getIntValue(String str) {
		String temp1 = str;
		// Removes every ".0" substring, so "3.0" becomes "3"; a string without one is returned
		// unchanged.
		String temp2 = temp1.replace(".0", "");
		
		if(temp1.length() != temp2.length()) {
			return temp2;
		}else {
			return temp1;
		}
	}
	
	/**
	 * Reads one management parameter for the enterprise and returns its value, or "" when the
	 * parameter does not exist.
	 */
	public String getmanapara(long ent_id, String mpid) {

		ManaparaServiceImpl manaparasrv = new ManaparaServiceImpl();
		ManaparaBean manapara = manaparasrv.fgetmanapara(mpid, ent_id);

		if (manapara == null) {
			return "";
		} else {

			return manapara.getMpvalue();
		}
	}
	/**
	 * Writes the checked rows as detail records of the bill. Each row becomes a map whose
	 * descriptive fields come from the master record that checkData attached, with blanks for
	 * fields that do not apply to its groupsetmodel. Maps are sent to insdet in batches of 2000.
	 * The existing detail rows of the bill are deleted first, so an import replaces them.
	 */
	@Transactional(propagation = Propagation.REQUIRED)
	public void InsertSucData(ServiceSession session, JSONArray successList, String billno,String grouprelation) throws Exception {
		
		//首先删除对应单号该模块的明细表
		Criteria criteria = Criteria.where("ent_id").is(session.getEnt_id())
				.and("billno").is(billno);
		Query query = new Query(criteria);
		this.getStorageOperations().delete(query, GroupCodeDetailBean.class);
		
		//根据默认单位参考表中是否存在的默认参数MU
		String default_unitcode = this.getmanapara(session.getEnt_id(), "MU");
		
		List<Map<String, Object>> insertList = new ArrayList<Map<String, Object>>();
		
		// One id is fetched per row up front and assigned by index, so ids.get(i) always belongs
		// to row i.
		List<Long> ids = UniqueID.getUniqueIDArray(successList.size());
		int i;
		
		JSONObject temp;
		Map<String,Object> insert;
		String groupsetmodel;
		JSONObject ppcodelist;
		JSONObject categorylist;
		JSONObject goodlist;
		int succnts = 0;
		for(i=0;i<successList.size();i++) {
			temp = successList.getJSONObject(i);
			insert = new HashMap<String,Object>();
			
			groupsetmodel = temp.getString("groupsetmodel");
			
			insert.put("ph_key", ids.get(i));
			insert.put("ent_id", session.getEnt_id());
			insert.put("billno", billno);
			// rowno is the 1-based spreadsheet row set in checkCommon.
			insert.put("rowno", temp.getString("rowno"));
			insert.put("groupno", temp.getString("groupno"));
			insert.put("groupsetmodel", temp.getString("groupsetmodel"));
			insert.put("specpopzkfd",temp.getString("specpopzkfd"));
			
			if(!groupsetmodel.equals("1") && !groupsetmodel.equals("6")) {
				if(groupsetmodel.equals("2")) {
					ppcodelist = temp.getJSONObject("pplist");
					insert.put("gbbarcode","");
					insert.put("gbid","");
					insert.put("gbname","");
					
					insert.put("catcode", "");
					insert.put("catcode_name","");
					
					insert.put("ppcode",ppcodelist.getString("code"));
					// Display names are built as "[code]name", or left empty when the master
					// record has no code.
					insert.put("ppcode_name", StringUtils.isEmpty(ppcodelist.getString("code"))? "":"["+ppcodelist.getString("code")+"]"+ppcodelist.getString("name"));
					insert.put("mfid", "");
					insert.put("mfid_name", "");
					insert.put("shopid", "");
					insert.put("shopid_name", "");
					insert.put("goodstype","");
					// ispopkk defaults to "1". The supzkfd chosen below follows it: "2" gives "0",
					// "1" keeps the row's supzkfd or "1", and any other value gives "1".
					insert.put("ispopkk",StringUtils.isEmpty(temp.getString("ispopkk"))?"1":temp.getString("ispopkk"));
					
					if(StringUtils.isEmpty(temp.get("ispopkk"))) {
						if(StringUtils.isEmpty(temp.get("supzkfd"))) {
							insert.put("supzkfd","1");
						}else {
							insert.put("supzkfd",temp.getDouble("supzkfd"));
						}
					}else {
						if(temp.getString("ispopkk").equals("2")) {
							insert.put("supzkfd","0");
						}else if(temp.getString("ispopkk").equals("1")){
							insert.put("supzkfd",StringUtils.isEmpty(temp.getString("supzkfd"))?"1":temp.getString("supzkfd")); 
						}else {
							insert.put("supzkfd","1");
						}
					}
				}else if(groupsetmodel.equals("3")) {
					categorylist = temp.getJSONObject("catlist");
					insert.put("gbbarcode","");
					insert.put("gbid","");
					insert.put("gbname","");
					
					insert.put("catcode", categorylist.getString("code"));
					insert.put("catcode_name",StringUtils.isEmpty(categorylist.getString("code"))? "":"["+categorylist.getString("code")+"]"+categorylist.getString("name"));
					insert.put("ppcode","");
					insert.put("ppcode_name","");
					insert.put("mfid", "");
					insert.put("mfid_name", "");
					insert.put("shopid", "");
					insert.put("shopid_name", "");
					insert.put("goodstype","");
					insert.put("ispopkk","");
					insert.put("ispopkk",StringUtils.isEmpty(temp.getString("ispopkk"))?"1":temp.getString("ispopkk"));
					
					if(StringUtils.isEmpty(temp.get("ispopkk"))) {
						if(StringUtils.isEmpty(temp.get("supzkfd"))) {
							insert.put("supzkfd","1");
						}else {
							insert.put("supzkfd",temp.getDouble("supzkfd"));
						}
					}else {
						if(temp.getString("ispopkk").equals("2")) {
							insert.put("supzkfd","0");
						}else if(temp.getString("ispopkk").equals("1")){
							insert.put("supzkfd",StringUtils.isEmpty(temp.getString("supzkfd"))?"1":temp.getString("supzkfd")); 
						}else {
							insert.put("supzkfd","1");
						}
					}
				}else if(groupsetmodel.equals("7")) {
					// Supplier-based rows carry no goods, category or brand data, so all those
					// columns are blank; their supplier fields are filled further down.
					insert.put("gbbarcode","");
					insert.put("gbid","");
					insert.put("gbname","");
					insert.put("catcode", "");
					insert.put("catcode_name","");
					insert.put("ppcode","");
					insert.put("ppcode_name","");
					insert.put("mfid", "");
					insert.put("mfid_name", "");
					insert.put("shopid", "");
					insert.put("shopid_name", "");
					insert.put("goodstype","");
				}
			}else {
				// For goods rows every descriptive column, including category and brand, comes
				// from the matched master record rather than from the spreadsheet.
				goodlist = temp.getJSONObject("goodlist");
				insert.put("gbbarcode",goodlist.getString("barcode"));
				insert.put("gbid",goodlist.getString("item_code"));
				insert.put("gbname",goodlist.getString("item_name"));
				
				insert.put("catcode", goodlist.getString("cat_code"));
				insert.put("catcode_name",StringUtils.isEmpty(goodlist.getString("cat_code"))? "":"["+goodlist.getString("cat_code")+"]"+goodlist.getString("cat_name"));
				
				insert.put("ppcode", goodlist.getString("brand_code"));
				insert.put("ppcode_name", StringUtils.isEmpty(goodlist.getString("brand_code"))? "":"["+goodlist.getString("brand_code")+"]"+goodlist.getString("brand_name"));
				
				insert.put("mfid", "");
				insert.put("mfid_name", "");
				insert.put("shopid", "");
				insert.put("shopid_name", "");
				
				insert.put("goodstype",goodlist.getString("typeid"));
				
				// guid is set only when the master record has a uid, so maps may differ in this
				// key.
				if(!StringUtils.isEmpty(goodlist.get("uid"))) {
					insert.put("guid",goodlist.get("uid"));
				}
				
				insert.put("ispopkk", StringUtils.isEmpty(temp.getString("ispopkk"))?"1":temp.getString("ispopkk"));
				
				if(StringUtils.isEmpty(temp.get("ispopkk"))) {
					if(StringUtils.isEmpty(temp.get("supzkfd"))) {
						insert.put("supzkfd","1");
					}else {
						insert.put("supzkfd",temp.getDouble("supzkfd"));
					}
				}else {
					if(temp.getString("ispopkk").equals("2")) {
						insert.put("supzkfd","0");
					}else if(temp.getString("ispopkk").equals("1")){
						insert.put("supzkfd",StringUtils.isEmpty(temp.getString("supzkfd"))?"1":temp.getString("supzkfd")); 
					}else {
						insert.put("supzkfd","1");
					}
				}
				if(groupsetmodel.equals("1") && !StringUtils.isEmpty(default_unitcode)) {
					insert.put("unitcode",default_unitcode);
				}else {
					insert.put("unitcode","");
				}
			}
			
			//如果分组条件和组内条件分别存页面
			if("AND".equals(grouprelation)) {
				insert.put("groupmode",temp.getString("groupmode"));
				if(temp.getString("groupmode").equals("0")) {
					insert.put("groupnum","0");
					insert.put("groupamt","0");
				}else if(temp.getString("groupmode").equals("J")) {
					insert.put("groupnum","0");
					insert.put("groupamt",temp.getString("groupamt"));
				}else if(temp.getString("groupmode").equals("S")) {
					insert.put("groupnum",temp.getString("groupnum"));
					insert.put("groupamt","0");
				}
				
				insert.put("rowmode","0");
				insert.put("rownums","0");
				insert.put("rowamt","0");
				
			}else {
				insert.put("rowmode",temp.getString("rowmode"));
				if(temp.getString("rowmode").equals("0")) {
					insert.put("rownums","0");
					insert.put("rowamt","0");
				}else if(temp.getString("rowmode").equals("J")) {
					insert.put("rownums","0");
					insert.put("rowamt",temp.getString("rowamt"));
				}else if(temp.getString("rowmode").equals("S")) {
					// Reads rownum, the field checkCommon validates under the same S mode.
					insert.put("rownums",temp.getString("rownum"));
					insert.put("rowamt","0");
				}
				
				insert.put("groupmode","0");
				insert.put("groupnum","0");
				insert.put("groupamt","0");
			}
			
			insert.put("popjj", temp.getString("popjj"));
			// For model 7 the supplier record supplies the display name from vendor_id and
			// vendor_name, and its ispromflag replaces ispopkk; ispromflag "2" sets supzkfd to
			// "0". Other models use the record's code and name.
			if(!StringUtils.isEmpty(temp.getString("kksupid"))) {
				if(!groupsetmodel.equals("7")) {
					JSONObject kksuplist = temp.getJSONObject("kklist");
					insert.put("kksupid", temp.getString("kksupid"));
					insert.put("kksupid_name", StringUtils.isEmpty(kksuplist.getString("code"))? "":"["+kksuplist.getString("code")+"]"+kksuplist.getString("name"));
				}else if(groupsetmodel.equals("7")){
					JSONObject kksuplist = temp.getJSONObject("kklist");
					insert.put("kksupid", temp.getString("kksupid"));
					insert.put("kksupid_name", StringUtils.isEmpty(kksuplist.getString("vendor_id"))? "":"["+kksuplist.getString("vendor_id")+"]"+kksuplist.getString("vendor_name"));
					insert.put("ispopkk", kksuplist.getString("ispromflag"));
					
					if(kksuplist.getString("ispromflag").equals("2")) {
						insert.put("supzkfd","0");
					}else {
						insert.put("supzkfd",StringUtils.isEmpty(temp.getString("supzkfd"))?"1":temp.getString("supzkfd")); 
					}
				}
			}else {
				insert.put("kksupid", "");
				insert.put("kksupid_name", "");
			}
			insert.put("popkk","0");

			insert.put("fdmode", temp.get("fdmode"));
			insert.put("supzkfd", temp.get("supzkfd"));
			
			insertList.add(insert);
			
			// The map is added before the counter is raised, so a batch is flushed after exactly
			// 2000 rows. Example: 4500 rows give batches of 2000, 2000 and a final 500 after the
			// loop.
			if(++succnts > 1999) {
				succnts = 0;
				GroupCodeServiceImpl tmpaid = SpringBeanFactory.getBean("omp.work.groupcode",GroupCodeServiceImpl.class);
				// The list is cleared only after insdet returns, since the same list object is
				// reused for the next batch.
				tmpaid.insdet(insertList);
				
				insertList.clear();
			}
		}
		
		if(insertList.size() > 0) {		
			GroupCodeServiceImpl tmpaid = SpringBeanFactory.getBean("omp.work.groupcode",GroupCodeServiceImpl.class);
			tmpaid.insdet(insertList);
		}
	}
	
	/**
	 * Replaces the stored import error log of the bill with one record per element of errarray,
	 * again in batches of 2000. billmoduleid must have at least 7 characters, or substring throws.
	 * Each record is written with retcode "-1", popsetmodel "1" and empty goods, supplier, brand
	 * and category columns.
	 */
	@Transactional(propagation = Propagation.REQUIRED)
	public void insertErrlog(ServiceSession session,JSONArray errarray,String billno,String billmoduleid) {
		//首先删除对应单号该模块的错误表
		Criteria criteria = Criteria.where("ent_id").is(session.getEnt_id())
				.and("billno").is(billno);
		Query query = new Query(criteria);
		this.getStorageOperations().delete(query, ImpErrLogBean.class);
		//循环拼成mybatis插入的meta
		int errcnts = 0;
		List<Map<String, Object>> errList = new ArrayList<Map<String, Object>>();
		JSONObject errtemp;
		Map<String,Object> det_err;
		List<Long> ids = UniqueID.getUniqueIDArray(errarray.size());
		for(int i=0;i<errarray.size();i++) {
			errtemp = errarray.getJSONObject(i);
			det_err = new HashMap<String,Object>();
			det_err.put("ph_key", ids.get(i));
			det_err.put("ent_id",session.getEnt_id());
			det_err.put("billno",billno);
			det_err.put("popsetmodel", "1");
			det_err.put("billmoduleid", billmoduleid.substring(0, 7));
			det_err.put("inputer",session.getUser_id());
			// The user id is stored both as the inputer and as the inputer's name.
			det_err.put("inputer_name", session.getUser_id());
			// getInteger requires rowno to be numeric; the values set by checkCommon and checkData
			// are.
			det_err.put("rowno", errtemp.getInteger("rowno"));
			det_err.put("retcode", "-1");
			det_err.put("retmsg", errtemp.get("retmsg"));
			det_err.put("gbid","");
			det_err.put("barcode","");
			det_err.put("mfid","");
			det_err.put("mfid_name","");
			det_err.put("supid","");
			det_err.put("supid_name","");
			det_err.put("ppcode","");
			det_err.put("ppcode_name","");
			det_err.put("catcode","");
			det_err.put("catcode_name","");
			errList.add(det_err);
			
			if(++errcnts > 1999) {
				errcnts = 0;
				GroupCodeServiceImpl tmpaid = SpringBeanFactory.getBean("omp.work.groupcode",GroupCodeServiceImpl.class);
				tmpaid.inserrlog(errList);
				errList.clear();
			}
		}
		
		if(errList.size() > 0) {		
			GroupCodeServiceImpl tmpaid = SpringBeanFactory.getBean("omp.work.groupcode",GroupCodeServiceImpl.class);
			tmpaid.inserrlog(errList);
		}
	}
	
	/**
	 * Writes one batch of error records through the MyBatis statement batch_insert_errlog. The
	 * storage must be an FMybatisTemplate, or the cast throws ClassCastException.
	 */
	@Transactional(propagation = Propagation.REQUIRED)
	public void inserrlog(List<Map<String, Object>> errlist) {
		
		SqlSessionTemplate sst = ((FMybatisTemplate) getStorageOperations()).getSqlSessionTemplate();
		sst.insert("batch_insert_errlog", errlist );
	}
	
	
	/**
	 * Writes one batch of detail maps through the MyBatis statement batch_insert_popdet_6001102,
	 * in a single call for the whole list; the same FMybatisTemplate cast applies.
	 */
	@Transactional(propagation = Propagation.REQUIRED)
	public void insdet(List<Map<String, Object>> implist) {
		SqlSessionTemplate sst = ((FMybatisTemplate) getStorageOperations()).getSqlSessionTemplate();
		sst.insert("batch_insert_popdet_6001102", implist );
	}
}
