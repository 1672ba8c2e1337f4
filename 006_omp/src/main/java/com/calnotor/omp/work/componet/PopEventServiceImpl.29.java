package com.calnotor.omp.work.componet;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.calnotor.ocp.common.billservice.BillAbstractHeadBean;
import com.calnotor.ocp.common.billservice.BillCommonServiceImpl;
import com.calnotor.ocp.common.entity.FileImportObject;
import com.calnotor.ocp.common.entity.ServiceResponse;
import com.calnotor.ocp.common.entity.ServiceSession;
import com.calnotor.ocp.common.fileio.FileImportSrvl;
import com.calnotor.ocp.common.util.MapUtils;
import com.calnotor.ocp.common.util.NetworkUtils;
import com.calnotor.ocp.common.util.PrecisionUtils;
import com.calnotor.ocp.common.util.SpringBeanFactory;
import com.calnotor.ocp.common.util.StorageUtils;
import com.calnotor.ocp.common.util.UniqueID;
import com.calnotor.ocp.common.util.Utils;
import com.calnotor.ocp.taskcore.service.TaskUtils;
import com.calnotor.omp.work.entity.event.PopEventDetailBean;
import com.calnotor.omp.work.entity.event.PopEventHeadBean;
import com.calnotor.omp.work.service.PopEventService;

import java.lang.reflect.Field;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.springframework.jdbc.datasource.DataSourceTransactionManager;
import org.springframework.stereotype.Component;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.transaction.support.DefaultTransactionDefinition;
import org.springframework.util.StringUtils;

@Component("omp.work.event")
@SuppressWarnings({"unchecked", "rawtypes"})
public class PopEventServiceImpl extends BillCommonServiceImpl<PopEventHeadBean> implements PopEventService, Runnable {

	@Override
	@Transactional(propagation = Propagation.REQUIRED)
	public Object importexcel(ServiceSession session, String param, List<FileImportObject> list) throws Exception {
		long starttime = System.currentTimeMillis();// 记录导入开始时间
		getLogger().info("import start: " + starttime);// 导入开始
		Date impdate = new Date();
		JSONObject jsonparam = JSON.parseObject(param);
		// 从参数里取要导入的类型 setmode
		/* 参数格式
		 * {"billno":"xxxxx",
		 *  "setmode":"xxx",
		 *  "billmoduleid":"xxx"
		 * }
		 */
		String setmode = "";
		String billno = "";
		String billmoduleid = "";
		// 导入哪类:goods:商品;sup:供应商;comb:组合商品
		if (!StringUtils.isEmpty(jsonparam.get("setmode"))) {
			setmode = jsonparam.getString("setmode");
		}
		// 从参数里取要实施单据号
		if (!StringUtils.isEmpty(jsonparam.get("billno"))) {
			billno = jsonparam.getString("billno");
		}
		if (!StringUtils.isEmpty(jsonparam.get("billmoduleid"))) {
			billmoduleid = jsonparam.getString("billmoduleid");
		}
		getLogger().info("import start: " + starttime + " billno:" + billno + " billtype:popevent");

		JSONArray errarray = null;
		JSONArray successList = null;

		// 1.Excel导入,获取数据集并校验字段
		// 2.通过校验则数据入库,未通过校验返回错误数据
		// 3.当设置值为Y时,有错误数据则整个导入事物回滚
		// 获取配置文件的导入字段
		FileImportSrvl fileimport = this.createFileimportObject();

		// beforeFileImport supplies impconfig, the parsed rows (imparray), rows already rejected
		// (errList), and the file name and path used in the log.
		JSONObject beforeimp = fileimport.beforeFileImport(session, jsonparam, list);
		// 获取导入的权限设置值日志设置值
		JSONObject impconfig = beforeimp.getJSONObject("impconfig");
		// 导入的错误数据时设置是否回滚
		String esubmit = StringUtils.isEmpty(impconfig.get("esubmit")) ? "N" : impconfig.getString("esubmit");
		// 首先获取导入的数据
		JSONArray ary = StringUtils.isEmpty(beforeimp.get("imparray")) ? new JSONArray() : beforeimp.getJSONArray("imparray");
		// 定义返回数组
		errarray = StringUtils.isEmpty(beforeimp.get("errList")) ? new JSONArray() : beforeimp.getJSONArray("errList");
		successList = new JSONArray();
		// 获取事务
		DataSourceTransactionManager tran = (DataSourceTransactionManager) SpringBeanFactory.getBean("transactionManager", DataSourceTransactionManager.class);
		DefaultTransactionDefinition def = new DefaultTransactionDefinition();
		// Propagation code 3 is REQUIRES_NEW, so the import writes run in their own transaction,
		// apart from the one @Transactional opens; the commit or rollback below affects only these
		// writes.
		def.setPropagationBehavior(3);
		TransactionStatus status = tran.getTransaction(def);
		// 定义返回的成功条数
		Integer total_success = 0;
		// 定义返回的失败条数
		Integer total_failed = 0;

		// 按商品导入
		if (setmode.equals("goods")) {
			// 先校验商品是否存在
			total_success = checkCommon_GoodsImport(session, ary, billno, billmoduleid, errarray, successList, impconfig);
		} else if (setmode.equals("sup")) {
			checkCommon_SupImport(session, ary, billno, billmoduleid, errarray, successList, impconfig);
				

		} else if (setmode.equals("comb")) {
			// 组合商品
			checkCommon_CombImport(session, ary, billno, billmoduleid, errarray, successList, impconfig);

		} 
		long xlstime = System.currentTimeMillis() - starttime;
		getLogger().info("import end  : " + starttime + " excel: " + xlstime + " ms");

		// Only the goods branch returns a count; for sup and comb, or when it returns 0, the
		// success count falls back to the size of successList.
		if (successList != null && total_success == 0) {
			total_success = successList.size();
		}

		// Rows rejected by beforeFileImport are already in errarray, so they count as failures
		// along with the rows the check methods add.
		if (errarray != null) {
			total_failed = errarray.size();
		}

		if (total_success > 0) {
		}

		// The import is rolled back only when there are failed rows and esubmit is "Y"; otherwise
		// the valid rows are committed even if some rows failed.
		if (total_failed > 0) {
			if (esubmit.equals("Y")) {
				tran.rollback(status);
			} else {
				tran.commit(status);
			}
		} else {
			tran.commit(status);
		}

		long endtime = System.currentTimeMillis() - starttime;
		getLogger().info("import end  : " + starttime + " elapsed: " + endtime + " ms");

		StringBuffer sb = new StringBuffer();
		sb.append("导入数据合计" + (total_success + total_failed) + "条,正确" + total_success + "条，错误的" + total_failed + "条,<br>");
		// endtime minus xlstime is the time after the check stage, mostly the commit or rollback.
		// For example, 2500 ms total and 2000 ms for checks gives 0.5 s.
		sb.append("主档查询耗时: " + PrecisionUtils.doubleConvert((endtime - xlstime) / 1000.0, 3) + " s  ");
		sb.append("总耗时: " + PrecisionUtils.doubleConvert((endtime / 1000.0), 3) + " s");
		double import_tot = PrecisionUtils.doubleConvert((endtime - xlstime) / 1000.0, 3);
		// 导入日志
		JSONObject importlog = new JSONObject();
		// Only the part before the first underscore is logged, so "6002288_x" becomes "6002288".
		// An empty billmoduleid logs an empty string.
		importlog.put("billmoduleid", billmoduleid.split("_")[0]);
		importlog.put("billno", billno);
		importlog.put("impdate", impdate);
		importlog.put("filename", beforeimp.getString("filename"));
		importlog.put("times", import_tot);
		importlog.put("errcount", total_failed);
		importlog.put("fields", impconfig.getString("impfields"));
		importlog.put("filepath", beforeimp.get("filepath"));
		savelog(session, importlog);

		JSONObject json = new JSONObject();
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

	public FileImportSrvl createFileimportObject() {
		FileImportSrvl fileimport = null;
		String objname = "omp.work.fileimport";
		if (SpringBeanFactory.containsBean(objname)) {
			fileimport = (FileImportSrvl) SpringBeanFactory.getBean(objname, FileImportSrvl.class);
		} else {
			fileimport = (FileImportSrvl) SpringBeanFactory.getBean(objname, FileImportSrvl.class);
		}
		return fileimport;
	}

	public void savelog(ServiceSession session, JSONObject json) throws Exception {
		FileImportSrvl fileimport = this.createFileimportObject();

		// Each address falls back from the task server value, to the local network value, to a
		// fixed default.
		json.put("ip", Utils.nvl(TaskUtils.getHostAddress(), Utils.nvl(NetworkUtils.getLocalIP(), "127.0.0.1")));
		json.put("port", Utils.nvl(TaskUtils.getServerPort(false), Utils.nvl(NetworkUtils.getLocalPort(), "80")));
		json.put("client", json.getString("ip") + ":" + json.getString("port"));
		json.put("url", "/omp-work-webin/rest?method=omp.work.fileimport.downFile");
		json.put("oper", session.getUser_id());
		json.put("oper_name", session.getUser_name());
		fileimport.savelog(session, json);
	}

	// Recomputes the benefit flags from the detail rows and writes them back to the head. It
	// returns only the names of the head flags that were empty or changed, so unchanged flags are
	// left out.
	public Set<String> checkBillBenifit(PopEventHeadBean head) {
		Map<String, String> result = new HashMap<String, String>();

		result.put("is_newkl", "N");
		result.put("is_fml", "N");
		result.put("is_jc30", "N");

		Set<String> keys = new HashSet();

		for (PopEventDetailBean det : head.getPopeventdetail()) {
			if (det.getFdmode().equals("2")) {
				result.put("is_newkl", "Y");
				// A new discount that is more than 30% below the old one sets is_jc30. For
				// example, oldkl 10 and popzkfd 6 gives (10-6)/10 = 0.4. The zero check keeps an
				// oldkl of 0 from being divided by.
				if (det.getOldkl() != 0 && (det.getOldkl() - det.getPopzkfd()) / det.getOldkl() > 0.3) {
					result.put("is_jc30", "Y");
					det.setIs_jc30("Y");
				}
			}
			// Mode "1" sets is_fml when popzkfd is above disprice.
			if (det.getFdmode().equals("1") && det.getPopzkfd() - det.getDisprice() > 0) {
				result.put("is_fml", "Y");
				det.setIs_fml("Y");
			}
		}

		if (StringUtils.isEmpty(head.getIs_newkl()) || !head.getIs_newkl().equals(result.get("is_newkl"))) {
			head.setIs_newkl(result.get("is_newkl"));
			keys.add("is_newkl");
		}

		if (StringUtils.isEmpty(head.getIs_fml()) || !head.getIs_fml().equals(result.get("is_fml"))) {
			head.setIs_fml(result.get("is_fml"));
			keys.add("is_fml");
		}

		if (StringUtils.isEmpty(head.getIs_jc30()) || !head.getIs_jc30().equals(result.get("is_jc30")) ) {
			head.setIs_jc30(result.get("is_jc30"));
			keys.add("is_jc30");
		}

		return keys;
	}

	@Override
	public Set<String> beforeBillsubmit(ServiceSession session, BillAbstractHeadBean bill) {
		return checkBillBenifit((PopEventHeadBean) bill);
	}
	
	// Naive substring search that returns the start index of the first match, or -1 if there is
	// none. For example, "ab:c" with ":" gives 2. An empty query gives -1.
	private int getFirstMatchingIndex(String input, String query) {
        char[] inputChars = input.toCharArray();
        char[] queryChars = query.toCharArray();
        int inputLength = input.length();
        int queryLength = query.length();
        int inputIndex = 0;
        int queryIndex = 0;
        while (inputIndex < inputLength && queryIndex < queryLength) {
            if (inputChars[inputIndex] == queryChars[queryIndex]) {
                queryIndex++;
                inputIndex++;
            } else {
                // On a mismatch, the search restarts one character after where the current partial
                // match began.
                inputIndex = inputIndex - queryIndex + 1;
                queryIndex = 0;
            }
        }
        // For a one-character query, inputIndex - 1 and inputIndex - queryLength are the same
        // value.
        int index = queryIndex == queryLength ? (queryLength > 1 ? inputIndex - queryLength : inputIndex - 1) : -1;
        return index;
    }
	
	@Override
	@Transactional(propagation = Propagation.REQUIRED)
	public ServiceResponse copy(ServiceSession session, JSONObject jsonparam) throws Exception {
		JSONArray returnarray = new JSONArray();
		ServiceResponse response =this.get(session, jsonparam);
		JSONObject data = (JSONObject) response.getData();
		String datas=data.toJSONString();
		// The text after the first colon, minus the final brace, is the value of the first
		// top-level key. For example, {"k":{"a":1}} gives {"a":1}. This expects the response data
		// to wrap the bill under a single key.
		int s=getFirstMatchingIndex(datas,  ":");
		String subst = datas.substring( s + 1,datas.length() - 1);
		String pass_tables=null;
		JSONObject json=JSON.parseObject(subst);
		JSONObject newjson = new JSONObject();
		JSONArray newJsonArray=null;
		// Identity, status, audit, cancel and inputer fields are removed so the copy is saved as a
		// new draft bill.
		json.remove("billno");	
		// For these three modules, billsgno is carried over to the copy.
		if(!MapUtils.getString(json,"billmoduleid","").equals("6002288")&& !MapUtils.getString(json,"billmoduleid","").equals("6002289")&& !MapUtils.getString(json,"billmoduleid","").equals("6002290")){
			json.remove("billsgno");	
		}
		json.remove("ph_key");	
		json.remove("billstatus");	
		json.remove("ph_timestamp");	
		json.remove("auditor");	
		json.remove("auditor_name");	
		json.remove("auditdate");	
		json.remove("canceler");	
		json.remove("canceler_name");	
		json.remove("canceldate");	
		// 录入人改为当前用户
		json.remove("inputer");
		json.remove("inputer_name");
		// 如果是券定义，那么需要重新生成活动编号
		if(json.containsKey("tid")) {
			json.remove("tid");
			String moduleid = json.getString("billmoduleid");
			String ruleid = null;
			if(moduleid.equals("6006002")) {
				// 满金赠券
				ruleid = "mztid";
			}else if(moduleid.equals("6006003")) {
				// 领劵
				ruleid = "lptid";
			}else if(moduleid.equals("6006004")) {
				// 折扣券
				ruleid = "zktid";
			}else if(moduleid.equals("6006005")) {
				// 满减券
				ruleid = "mjtid";
			}else if(moduleid.equals("6006006")) {
				// 购买商品送券
				ruleid = "gmtid";
			}else if(moduleid.equals("6006007")) {
				// 任意券
				ruleid = "qytid";
			}else if(moduleid.equals("6006008")) {
				// 提货券
				ruleid = "thtid";
			}else if(moduleid.equals("6006020")) {
				// 群辉券
				ruleid = "qbtid";
			}else if(moduleid.equals("6006009")) {
				// 团采券
				ruleid = "tctid";
			}else if(moduleid.equals("6003101")) {
				// 团采礼券晚明细
				pass_tables = "coupontdetail";
			}else if(moduleid.equals("6006020")) {
				// 群辉券晚明细
				pass_tables = "baccnttypedet";
			}
			if(ruleid!=null) {
				BillCommonServiceImpl billCommon = new BillCommonServiceImpl();
				String tid = billCommon.doApplyBillNo(session.getEnt_id(), ruleid, moduleid, null, null);
				json.put("tid", tid);
			}
			
		}
		json.put("inputer", session.getUser_code());
		json.put("inputer_name", "[" + session.getUser_code() + "]" + session.getUser_name());
		// 单据状态
		json.put("billstatus", "N");					
		Set<String> keySet = json.keySet();
		// Removing a key from the key set also drops that entry from json, so the table named in
		// pass_tables is not copied.
		if(!StringUtils.isEmpty(pass_tables)) keySet.remove(pass_tables);
		for (String key : keySet) {
			String detailjson=json.get(key).toString();
			// Any value whose text contains "[{" is treated as a detail array. Each row loses its
			// keys and end date, and cancelflag is reset to "N" when the row has one.
			if(detailjson.contains("[{")) {
				JSONArray jsonArray = JSON.parseArray(detailjson);
				newJsonArray=new JSONArray();
				for (int i = 0; i < jsonArray.size(); i++) {
	                JSONObject parseObject = JSON.parseObject(jsonArray.get(i).toString());
	                parseObject.remove("ph_key");
	                parseObject.remove("billno");
					parseObject.remove("ph_timestamp");
					parseObject.remove("newend_date");
					
					if(parseObject.containsKey("cancelflag")) {
						if(key.equals("popeventdetail")) {
							parseObject.put("cancelflag", "N");
						}else {
							parseObject.put("cancelflag", "N");
						}
					}
					newJsonArray.add(parseObject);
	            }
				// newjson starts empty and json keys are unique, so each key is put exactly once.
				if(!newjson.containsKey(key)) newjson.put(key, newJsonArray);
			}else {
				if(!newjson.containsKey(key)) newjson.put(key, json.get(key));
			}
		}
		PopEventHeadBean bean = (PopEventHeadBean)StorageUtils.parseBeanObject(newjson, PopEventHeadBean.class);
		String idkey = this.getIdKey();
		Field fld = this.getIdField();
		// The copy gets a fresh unique id before insert, so it never takes the source bill's id.
		fld.set(bean, UniqueID.getUniqueID());
		bean.initInsertMember(session);
		JSONObject jsn = new JSONObject();
		jsn.put(idkey, this.doAdd(bean, idkey, getUniqueKeys()));
		String[] rtnfields = this.getReturnFields();
		
		// Only the fields listed in getReturnFields are read back from the saved bean and returned
		// with the id.
		if (!StringUtils.isEmpty(rtnfields)) {
			for (String rtnfield : rtnfields) {
				fld = bean.fetchDeclaredField(rtnfield);
				Object obj = fld.get(bean);
				jsn.put(rtnfield, obj);
			}
		}
		returnarray.add(jsn);
		return ServiceResponse.buildSuccess(returnarray);
	}
}
