package com.calnotor.omp.work.componet;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.calnotor.ocp.common.billservice.BillCommonServiceImpl;
import com.calnotor.ocp.common.entity.AbstractEntityBean;
import com.calnotor.ocp.common.entity.ServiceResponse;
import com.calnotor.ocp.common.entity.ServiceSession;
import com.calnotor.ocp.common.util.UniqueID;
import com.calnotor.omd.storage.FMybatisTemplate;
import com.calnotor.omd.storage.FStorageOperations;
import com.calnotor.omp.work.entity.common.ImpErrLogBean;
import com.calnotor.omp.work.entity.couponactivity.BillAccntTypeGoodsBean;
import com.calnotor.omp.work.entity.event.PopEventHeadBean;
import com.calnotor.omp.work.service.PopEventService;
import com.calnotor.omp.work.utils.GoodsService;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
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

@Component("omp.work.event")
public class PopEventServiceImpl extends BillCommonServiceImpl<PopEventHeadBean> implements PopEventService, Runnable {

	@Transactional(propagation = Propagation.REQUIRED)
	public ServiceResponse importcommonlog(ServiceSession session, JSONObject jsonparam) throws Exception {
		JSONObject returnjson = new JSONObject();
		// An empty parameter is not an error: success is returned with flag "0" and nothing is
		// written.
		if (StringUtils.isEmpty(jsonparam)) {
			returnjson.put("flag", "0");
			returnjson.put("msg", "没有插入数据!");
			return ServiceResponse.buildSuccess(returnjson);
		}
		boolean flag = false;
		jsonparam.put("ent_id", session.getEnt_id());
		jsonparam.put("operatingdate", new Date());//记录每次插入时间
		FStorageOperations storage = null;
		try {
			storage = getStorageOperations();
			storage.insert(jsonparam, "commonlog");
			flag = true;
		} finally {
			if (storage != null)
				storage.destroy();
		}
		if (flag) {
			returnjson.put("flag", "2");
			returnjson.put("msg", "插入日志成功!");
		} else {
			returnjson.put("flag", "1");
			returnjson.put("msg", "插入日志失败!");
		}
		return ServiceResponse.buildSuccess(returnjson);
	}
	
	@Transactional(propagation = Propagation.REQUIRED)
	public void genImperrlog(JSONArray array, long ent_id, String billno, String popsetmode, String person, String inputername, String billmoduleid) throws Exception {
		if (array == null || array.size() <= 0) {
			return;
		}
		FStorageOperations storage = null;
		try {
			storage = getStorageOperations();
			Criteria criteria = Criteria.where("billno").is(billno).and("popsetmode").is(popsetmode);
			Query query = new Query(criteria);
			// Earlier error logs for this bill and mode are deleted before the new ones are
			// inserted. This happens only when the array is non-empty, because an empty array
			// returns at the top and leaves the old log in place.
			storage.delete(query, ImpErrLogBean.class);
			JSONArray errarray = new JSONArray();
			for (Object obj : array) {
				JSONObject errjson = new JSONObject();
				JSONObject json = (JSONObject) obj;
				errjson.put("ent_id", ent_id);
				errjson.put("ent_id", ent_id);
				errjson.put("billno", billno);
				errjson.put("popsetmode", popsetmode);
				// billmoduleid must be at least 7 characters long, otherwise substring throws. For
				// example "6002204_1" is stored as "6002204".
				errjson.put("billmoduleid", billmoduleid.substring(0, 7));
				errjson.put("inputer", person);
				errjson.put("inputer_name", person);
				errjson.put("inputdate", new Date());
				errjson.put("rowno", json.get("rowno"));
				errjson.put("retcode", json.get("retcode"));
				errjson.put("retmsg", json.get("retmsg"));
				// Null or empty source values are skipped, so those keys are absent from the log
				// row rather than stored as blanks. The import field names are mapped to the log's
				// names here, for example vendor_id to supid.
				if (json.get("item_code") != null && ! json.get("item_code").equals("")) {
					errjson.put("gbid", json.get("item_code"));
				}
				if (json.get("barcode") != null && ! json.get("barcode").equals("")) {
					errjson.put("barcode", json.get("barcode"));
				}
				if (json.get("mfid") != null && ! json.get("mfid").equals("")) {
					errjson.put("mfid", json.get("mfid"));
				}
				if (json.get("mfid_name") != null && ! json.get("mfid_name").equals("")) {
					errjson.put("mfid_name", json.get("mfid_name"));
				}
				if (json.get("vendor_id") != null && ! json.get("vendor_id").equals("")) {
					errjson.put("supid", json.get("vendor_id"));
				}
				if (json.get("vendor_name") != null && ! json.get("vendor_name").equals("")) {
					errjson.put("supid_name", json.get("vendor_name"));
				}
				if (json.get("brand_code") != null && ! json.get("brand_code").equals("")) {
					errjson.put("ppcode", json.get("brand_code"));
				}
				if (json.get("brand_name") != null && ! json.get("brand_name").equals("")) {
					errjson.put("ppcode_name", json.get("brand_name"));
				}
				if (json.get("cat_code") != null && ! json.get("cat_code").equals("")) {
					errjson.put("catcode", json.get("cat_code"));
				}
				if (json.get("cat_name") != null && ! json.get("cat_name").equals("")) {
					errjson.put("catcode_name", json.get("cat_name"));
				}
				// gbid falls back to the row's own gbid only when item_code did not already supply
				// one.
				if ((errjson.get("gbid") == null || errjson.get("gbid").equals("")) && json.get("gbid") !=null && ! json.get("gbid").equals("")) {
					errjson.put("gbid", json.get("gbid"));
				}
				errarray.add(errjson);
			}
			storage.insert(errarray, AbstractEntityBean.fetchAnnotationTableName(ImpErrLogBean.class));
		} finally {
			if (storage != null)
				storage.destroy();
		}
	}

	@Transactional(propagation = Propagation.REQUIRED)
	public void insdet(List<Map<String, Object>> implist, String billmoudleid) {
		// This assumes the storage is MyBatis-backed; the cast fails otherwise. The mapped
		// statement id is built from the module id, so one statement must exist per module.
		SqlSessionTemplate sst = ((FMybatisTemplate) getStorageOperations()).getSqlSessionTemplate();
		sst.insert("batch_insert_popdet_" + billmoudleid, implist);
	}

	@Transactional(propagation = Propagation.REQUIRED)
	public void inserrlog(List<Map<String, Object>> errlist) {
		SqlSessionTemplate sst = ((FMybatisTemplate) getStorageOperations()).getSqlSessionTemplate();
		sst.insert("batch_insert_errlog", errlist);
	}

	private static void sortArray(List<JSONObject> ja,final String field,boolean isAsc) {
		Collections.sort(ja, new Comparator<JSONObject>() {
			@Override
			public int compare(JSONObject o1, JSONObject o2) {
				// Null or empty sort values are treated as "0", so such rows sort with zero.
				Object f1 = o1.get(field);
				Object f2 = o2.get(field);
				if (f1 == null || f1.equals("")) 
					f1 = "0";
				if (f2 ==null || f2.equals(""))
					f2 = "0";
				if (field.equals("rowno")) {
					// rowno is compared numerically. A non-numeric rowno throws
					// NumberFormatException out of the sort. All other fields compare as strings,
					// so "10" sorts before "9".
					return Integer.parseInt(f1.toString()) - Integer.parseInt(f2.toString());
				} else {
					return f1.toString().compareTo(f2.toString());
				}
			}
		
		});
		// Descending order comes from reversing the ascending result, which also reverses the
		// order of elements that compare equal.
		if (!isAsc)
			Collections.reverse(ja);
	}
	
	public boolean isNumber(String string) {
		if (string == null)
			return false;
		// This accepts "-3" and "2.5" but rejects ".5", "1." and "+1".
		Pattern pattern = Pattern.compile("^-?\\d+(\\.\\d+)?$"); // 判断整数或小数的正则表达式
		return pattern.matcher(string).matches();
	}

	public boolean ishavefield(String impfields, String field) {
		// Both sides are wrapped in commas so that only whole entries match. With "a,bc" and "b",
		// the text ",a,bc," does not contain ",b,", so the result is false.
		return ",".concat(impfields).concat(",").indexOf(",".concat(field).concat(",")) >= 0;
	}

	public int checkCommon_GoodsImport(ServiceSession session, JSONArray array, String billno, String billmoduleid,
			JSONArray errarray, JSONArray successList, JSONObject impconfig) throws Exception {
		int rtn = 0;
		//6002204_1促销商品明细,6002209_1保底, 6006106_1 返利
		if (billmoduleid.equals("6002204_1") || billmoduleid.equals("6002209_1") ||billmoduleid.equals("6006106_1")) {
			checkCommon_GoodsImport1(session, array, billno, billmoduleid, errarray, successList, impconfig);

		//6006004_1品牌商赠, 6006005_1券服务费
		} else if (billmoduleid.equals("6006004_1") || billmoduleid.equals("6006005_1")) {	
			checkCommon_GoodsImport1A(session, array, billno, billmoduleid, errarray, successList, impconfig);
		//6002203_1商品券赠送，6002206_1扣点抵现，6002208_1分摊，6002233_1开账，6002203-2_1条码级促销
		} else if (billmoduleid.equals("6002203_1") || billmoduleid.equals("6002203-2_1")  || billmoduleid.equals("6002206_1") || billmoduleid.equals("6002208_1") || billmoduleid.equals("6002233_1")) {
			JSONObject json = new JSONObject();
			json.put("billno",billno);
			// The bill head is looked up by billno alone and handed to the module-specific
			// checker, which GoodsService picks from billmoduleid.
			PopEventHeadBean bh = (PopEventHeadBean)doSearchOne(json,PopEventHeadBean.class);		
			rtn = GoodsService.getCheckObj(billmoduleid).checkCommon_GoodsImport(session,array, billno, billmoduleid, bh, errarray, successList, impconfig);	
		//包含：6002201商场支付礼券,6002207商场支付直折,6002211品牌联合促销,6002214 商品直折,
		//6001227 商品议价,6001229商户赠送券,6001228 商户回赠券,6001230 商户回赠优惠券,6001231支付赠送券,
		//6001233 支付自定义赠送券,6001232 商品自定义赠送券,6001234 品牌联合支付赠券,6001235 品牌联合自定义赠券,
		//6001250 品牌起点单价,6001236品牌券限制,6001238回点设置,
		//6001221 支付循环满赠, 6001222支付满赠, 6001223支付达标赠, 6001224 商品达标赠 , 6001225支付循环满送,6001226 支付达标送
		} else if (billmoduleid.equals("6002201_1") || billmoduleid.equals("6002205_1") || billmoduleid.equals("6002207_1") ||  billmoduleid.equals("6002211_1") ||  billmoduleid.equals("6002214_1")
	    		|| billmoduleid.equals("6001227_1") || billmoduleid.equals("6001229_1") || billmoduleid.equals("6001228_1") || billmoduleid.equals("6001230_1")
	    		|| billmoduleid.equals("6001231_1") || billmoduleid.equals("6001232_1") || billmoduleid.equals("6001233_1") || billmoduleid.equals("6001234_1") 
	    		|| billmoduleid.equals("6001235_1") || billmoduleid.equals("6001236_1") || billmoduleid.equals("6001236_1")  || billmoduleid.equals("6001238_1") || billmoduleid.equals("6001250_1")
	    		|| billmoduleid.equals("6001221_1")    | billmoduleid.equals("6001222_1")           |    billmoduleid.equals("6001223_1")  		  |    billmoduleid.equals("6001224_1")
	    		|| billmoduleid.equals("6001225_1")    | billmoduleid.equals("6001226_1") ) {
			JSONObject json = new JSONObject();
			json.put("billno",billno);
			PopEventHeadBean bh = (PopEventHeadBean)doSearchOne(json,PopEventHeadBean.class);
			rtn = GoodsService.getCheckObj(billmoduleid).checkCommon_GoodsImport(session,array, billno, billmoduleid, bh, errarray, successList, impconfig);
			//6002102_1慧购让利
		}else if(billmoduleid.equals("6002102_1")){
			checkCommon_GoodsImport4(session,array, billno, billmoduleid, errarray, successList, impconfig);
		}else if (billmoduleid.equals("6006004_1_huiGo") || billmoduleid.equals("6006005_1_huiGo")|| billmoduleid.equals("6006002_1_huiGo")) {	
			checkCommon_huiGo_Import(session, array, billno, billmoduleid, errarray, successList, impconfig);
		} else {
			/*需要缺省的项*/
			JSONObject json = new JSONObject();
			json.put("billno",billno);
			PopEventHeadBean bh = (PopEventHeadBean)doSearchOne(json,PopEventHeadBean.class);		
			rtn = GoodsService.getCheckObj(billmoduleid).checkCommon_GoodsImport(session,array, billno, billmoduleid, bh, errarray, successList, impconfig);
		}
		// A non-empty successList wins over the checker's return value. Branches that do not set
		// rtn therefore return 0 when nothing succeeded.
		if (successList.size() == 0)
			return rtn;
		else
			return successList.size();
	}
	
	/**
	 * 辉购门店(折扣)分摊导入，模式 1、门店商品条码 2、柜组类别品牌 3、门店供应商
	 */
	@Transactional(propagation = Propagation.REQUIRED)
	public void checkCommon_huiGo_Import(ServiceSession session, JSONArray array, String billno, String billmoduleid,
			JSONArray errarray, JSONArray successList, JSONObject impconfig) throws Exception{
		int row = 0;
		// The module id is split on "_" and the second segment is the mode, so "6006004_1_huiGo"
		// gives model "1". An id with no "_" throws ArrayIndexOutOfBoundsException here, before
		// any rows are touched.
		String[] models = billmoduleid.split("_");
		String model = models[1];
		// One id is reserved per input row and picked by row index i, so rejected rows leave their
		// ids unused. Every accepted row still gets a distinct ph_key.
		List<Long> ids = UniqueID.getUniqueIDArray(array.size());
		FMybatisTemplate storage = null;
		storage = (FMybatisTemplate)getStorageOperations();
		//删单据行
		Criteria criteria = Criteria.where("ent_id").is(session.getEnt_id()).and("billno").is(billno).and("popsetmodel").is(model);
		Query query = new Query(criteria);
		// All existing rows for this enterprise, bill and mode are deleted before the loop. A
		// re-import therefore replaces the previous import for that mode rather than adding to it.
		storage.delete(query, BillAccntTypeGoodsBean.class);
		for(int i = 0;i<array.size();i++){
			BillAccntTypeGoodsBean bgoods = new BillAccntTypeGoodsBean();
			JSONObject item = new JSONObject(array.getJSONObject(i));
			row = i+2;
			
			try {
				
				// Rows without a rowno are rejected first, because rowno is what is written to the
				// detail row and what identifies the row in errarray.
				if(item.get("rowno") == null || item.getString("rowno").trim().equalsIgnoreCase("")){
					item.put("errmsg", "导入行号不能为空或有空内容的行！");
					errarray.add(item);
					continue;
				}
				row = item.getInteger("rowno");
				
				if(model.equals("1")){
					// getString returns null for a missing key, so trim() throws here. The catch
					// below records that exception's message as errmsg instead of the Chinese
					// text.
					if(StringUtils.isEmpty(item.getString("gbbarcode").trim()) || StringUtils.isEmpty(item.getString("mktid").trim())){
						item.put("errmsg", "门店或商品条码不能为空");
						errarray.add(item);
						continue;
					}
				}else if(model.equals("2")){
					if(StringUtils.isEmpty(item.getString("catcode").trim()) 
							&& StringUtils.isEmpty(item.getString("mfid").trim()) 
							&& StringUtils.isEmpty(item.getString("ppcode").trim())){
						item.put("errmsg", "柜组或类别品牌不能全部为空！");
						errarray.add(item);
						continue;	
					}
				}else if(model.equals("3")){
					if(StringUtils.isEmpty(item.getString("supid").trim()) || StringUtils.isEmpty(item.getString("mktid").trim())){
						item.put("errmsg", "门店或供应商不能为空！");
						errarray.add(item);
						continue;	
					}
				}
				if(item.containsKey("popzkfd") && !item.getString("popzkfd").trim().isEmpty()){
					// Only an upper bound is enforced: 1 itself is accepted and negative ratios
					// pass. A non-numeric value throws NumberFormatException, which is recorded
					// through the catch.
					if(Double.parseDouble(item.getString("popzkfd")) > 1){
						item.put("errmsg", "折扣分摊比例不能大于1!");
						errarray.add(item);
						continue;	
					}else{
						bgoods.setPopzkfd(item.getDouble("popzkfd"));
					}
				}
				//承担方式
				if(item.containsKey("fdmode") && !item.getString("fdmode").trim().isEmpty()){
					String fdmode = item.getString("fdmode").trim();
					// Only modes "3" and "4" are accepted. A blank or absent fdmode skips this
					// check and leaves the field unset.
					if(!("3".equals(fdmode) || "4".equals(fdmode))){
						item.put("errmsg", "承担方式异常");
						errarray.add(item);
						continue;	
					}else{
						bgoods.setFdmode(item.getString("fdmode").trim());
					}
				}
				if(item.containsKey("popjoinmodel") && !item.getString("popjoinmodel").trim().isEmpty()){
					bgoods.setPopjoinmodel(item.getString("popjoinmodel"));
				}
				//mktid
				if(item.containsKey("mktid") && !item.getString("mktid").trim().isEmpty()){
					bgoods.setMktid(item.getString("mktid").trim());
					// When no display name is supplied, the code itself is stored as the name. The
					// catcode, ppcode, supid and mfid blocks below follow the same rule.
					if(item.containsKey("mktid_name") && !item.getString("mktid_name").trim().isEmpty()){
						 bgoods.setMktid_name(item.getString("mktid_name").trim());
					}else{
						 bgoods.setMktid_name(item.getString("mktid").trim());
					}
				}
				//gbbarcode
				if(item.containsKey("gbbarcode") && !item.getString("gbbarcode").trim().isEmpty()){
					// The barcode is stored both as gbid and as gbbarcode.
					bgoods.setGbid(item.getString("gbbarcode").trim());
					bgoods.setGbbarcode(item.getString("gbbarcode").trim());
				}
				if(item.containsKey("gbname") && !item.getString("gbname").trim().isEmpty()){
					 bgoods.setGbname(item.getString("gbname").trim());
				}
				//catcode
				if(item.containsKey("catcode") && !item.getString("catcode").trim().isEmpty()){
					bgoods.setCatcode(item.getString("catcode").trim());
					if(item.containsKey("catcode_name") && !item.getString("catcode_name").trim().isEmpty()){
						 bgoods.setCatcode_name(item.getString("catcode_name").trim());
					}else{
						 bgoods.setCatcode_name(item.getString("catcode").trim());
					}
				}
				//ppcode
				if(item.containsKey("ppcode") && !item.getString("ppcode").trim().isEmpty()){
					bgoods.setPpcode(item.getString("ppcode").trim());
					if(item.containsKey("ppcode_name") && !item.getString("ppcode_name").trim().isEmpty()){
						 bgoods.setPpcode_name(item.getString("ppcode_name").trim());
					}else{
						 bgoods.setPpcode_name(item.getString("ppcode").trim());
					}
				}
				//supid
				if(item.containsKey("supid") && !item.getString("supid").trim().isEmpty()){
					bgoods.setSupid(item.getString("supid").trim());
					if(item.containsKey("supid_name") && !item.getString("supid_name").trim().isEmpty()){
						 bgoods.setSupid_name(item.getString("supid_name").trim());
					}else{
						 bgoods.setSupid_name(item.getString("supid").trim());
					}
				}
				// mfid
				if(item.containsKey("mfid") && !item.getString("mfid").trim().isEmpty()){
					bgoods.setMfid(item.getString("mfid").trim());
					if(item.containsKey("mfid_name") && !item.getString("mfid_name").trim().isEmpty()){
						 bgoods.setMfid_name(item.getString("mfid_name").trim());
					}else{
						bgoods.setMfid_name(item.getString("mfid").trim());
					}
				}
				bgoods.setRowno(item.getInteger("rowno"));
				bgoods.setPh_key(ids.get(i));
				bgoods.setPh_timestamp(new Date());
				bgoods.setEnt_id(session.getEnt_id());
				bgoods.setBillno(billno);
				bgoods.setPopsetmodel(model);
				// Each row is inserted on its own. A failure on one row is recorded in errarray
				// and the loop continues with the next row.
				storage.insert(bgoods,"baccnttypegoodsdet");
				successList.add(item);
				
			} catch (Exception e) {
				item.put("errmsg", e.getMessage());
				errarray.add(item);
			}
		}
	}
	
}
