package com.calnotor.omp.work.componet.couponactivity;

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
import java.util.Date;
import java.util.List;
import java.util.Objects;

import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.stereotype.Component;
import org.springframework.util.StringUtils;

@Component("omp.work.billaccnttype")
public class BillAccntTypeServiceImpl extends BillCommonServiceImpl<BillAccntTypeHeadBean> implements BillAccntTypeService {

	/**
	 * Imports supplier rows for a bill, where each row names its own operating company (corpid),
	 * store (mktid) and supplier (supid). Every row is checked against master data before it is
	 * stored. The first failing row throws and stops the import. Rows already inserted by this
	 * call are not removed here.
	 */
	public void checkCommon_SupImport1(ServiceSession session, JSONArray array, String billno, String billmoduleid, JSONArray errarray, JSONArray successList) throws Exception {
		int row = 0;
		
		JSONObject json = new JSONObject();
		json.put("billno", billno);
		BillAccntTypeHeadBean bh = (BillAccntTypeHeadBean) doSearchOne(json,BillAccntTypeHeadBean.class);
		
		FStorageOperations fso = getStorageOperations();
		// All popsetmodel "3" detail rows of this bill are deleted before any insert, so each
		// import replaces the previous supplier set instead of adding to it.
		Criteria cri = Criteria.where("billno").is(billno).and("popsetmodel").is("3");
		Query query = new Query(cri);
		fso.delete(query, BillAccntTypeGoodsBean.class);
		
		JSONArray limititem = new JSONArray();

		// One key is reserved per input row and picked by index i, so ids.size() must equal
		// array.size().
		List<Long> ids = UniqueID.getUniqueIDArray(array.size());
		
		FMybatisTemplate storage = null;
		storage = (FMybatisTemplate) getStorageOperations();

		for (int i = 0; i < array.size(); i++) {
			JSONObject item = new JSONObject(array.getJSONObject(i));
			// The reported row is the index plus 2, so element 0 is reported as row 2 and element
			// 3 as row 5.
			row = i + 2;
			if (StringUtils.isEmpty(item.getString("supid")) || StringUtils.isEmpty(item.getString("mktid")) || StringUtils.isEmpty(item.getString("corpid"))) {
				throw new ServiceException("10000", "第[{0}]行的门店或供应商不能为空，请输入！", new Object[] { row });
			}
			
			//校验是否存在重复
			for (int j = i + 1; j < array.size(); j++) {
				JSONObject item0 = new JSONObject(array.getJSONObject(j));
				int row0 = j + 2;
				if (Objects.equals(item.get("supid"), item0.get("supid")) && Objects.equals(item.get("mktid"), item0.get("mktid")) && Objects.equals(item.get("corpid"), item0.get("corpid"))) {
					throw new ServiceException("10000", "第[{0}]行的门店和供应商与第[{1}]行一致！", new Object[] { row, row0 });
				}
			}

			// 校验经营公司、门店和供应商
			JSONObject jsonpara = new JSONObject();
			ServiceResponse response = null;
			JSONObject jobj = new JSONObject();
			BillAccntTypeGoodsBean bsup = new BillAccntTypeGoodsBean();
			
			//解析经营公司
			jsonpara.put("code", item.get("corpid"));
			response = RestClientUtils.getRestUtils().sendRequest(session, "ocm.mdm.corp.search", jsonpara.toJSONString());
			jobj = (JSONObject) response.getData();
			// total_results is parsed as a double so both numeric and string counts are accepted.
			// Exactly one match is required: zero means not found, more than one means ambiguous.
			if (Double.parseDouble(jobj.get("total_results").toString()) < 1) {
				throw new ServiceException("10000", "第[{0}]行经营公司[{1}]不存在！", new Object[] { row, item.get("corpid") });
			} else if (Double.parseDouble(jobj.get("total_results").toString()) > 1) {
				throw new ServiceException("10000", "第[{0}]行经营公司[{1}]在系统中有重复！", new Object[] { row, item.get("corpid") });
			}
			JSONObject corpdata = ((JSONArray) jobj.get("corp")).getJSONObject(0);
			bsup.setCorpid(corpdata.get("code").toString());
			bsup.setCorpid_name("[" + corpdata.get("code").toString() + "]" + corpdata.get("name").toString());
			// The company code resolved here is passed as jygs to the store and supplier lookups
			// below, so this lookup must run first.
			String corpid = corpdata.get("code").toString();

			//解析门店
			jsonpara.clear();
			jsonpara.put("code", item.get("mktid"));
			jsonpara.put("jygs", corpid);
			response = RestClientUtils.getRestUtils().sendRequest(session, "ocm.mdm.org.search", jsonpara.toJSONString());
			jobj = (JSONObject) response.getData();
			if (Double.parseDouble(jobj.get("total_results").toString()) < 1) {
				throw new ServiceException("10000", "第[{0}]行门店[{1}]不存在！", new Object[] { row, item.get("mktid") });
			} else if (Double.parseDouble(jobj.get("total_results").toString()) > 1) {
				throw new ServiceException("10000", "第[{0}]行门店[{1}]在系统中有重复！", new Object[] { row, item.get("mktid") });
			}
			JSONObject orgdata = ((JSONArray) jobj.get("organization")).getJSONObject(0);
			bsup.setMktid(orgdata.get("code").toString());
			bsup.setMktid_name("[" + orgdata.get("code").toString() + "]" + orgdata.get("name").toString());
			
			//校验门店是否存在单据门店范围中
			if(bh.getMktid()!=null && !bh.getMktid().equals("") && !bh.getMktid().equals("%")) {
				// Matching uses the store code as typed in the row, not the code returned by the
				// lookup.
				cri = Criteria.where("billno").is(billno).and("mktid").is(item.get("mktid"));
				query = new Query(cri);
				if(fso.select(query,BillMktBean.class).size()<=0) {
					throw new ServiceException("10000", "第[{0}]行门店[{1}]不在单据门店范围内！", new Object[] { row, item.get("mktid") });
				}
			}
			
			//校验供应商是否存在
			jsonpara.clear();
			jsonpara.put("code", item.get("supid"));
			jsonpara.put("jygs", corpid);
			response = RestClientUtils.getRestUtils().sendRequest(session, "ocm.mdm.supplier.search", jsonpara.toJSONString());
			jobj = (JSONObject) response.getData();
			if (Double.parseDouble(jobj.get("total_results").toString()) < 1) {
				throw new ServiceException("10000", "第[{0}]行供应商[{1}]不存在！", new Object[] { row, item.get("supid") });
			} else if (Double.parseDouble(jobj.get("total_results").toString()) > 1) {
				throw new ServiceException("10000", "第[{0}]行供应商[{1}]在系统中有重复！", new Object[] { row, item.get("supid") });
			}
			JSONObject supdata = ((JSONArray) jobj.get("vendor")).getJSONObject(0);
			bsup.setSupid(supdata.get("code").toString());
			bsup.setSupid_name(supdata.get("name").toString());
			
			//工扣
			if(item.get("popjoinmodel") != null ) {
				if(item.get("popjoinmodel").equals("Y") || item.get("popjoinmodel").equals("N")) {
					bsup.setPopjoinmodel(item.get("popjoinmodel").toString());
				}else {
					bsup.setPopjoinmodel("N");
				}
			}
			
			//折扣
			if(item.get("popzkfd") != null) {
				if(!item.get("popzkfd").equals("")) {
					bsup.setPopzkfd(Double.parseDouble(item.get("popzkfd").toString()));
				}else {
					bsup.setPopzkfd(1.0);
				}
			}
			
			bsup.setPh_key(ids.get(i));
			bsup.setPh_timestamp(new Date());
			bsup.setEnt_id(session.getEnt_id());
			bsup.setBillno(billno);
			// Marks the row as popsetmodel "3", the same subset the delete above clears.
			bsup.setPopsetmodel("3");
			storage.insert(bsup, "baccnttypegoodsdet");
		
			// The row is added to successList only after its insert succeeds.
			successList.add(item);			
			
		}
	}
	
	/**
	 * Works like checkCommon_SupImport1, but rows carry no company. Every lookup uses the bill
	 * head's corpid, and duplicates are judged on store and supplier alone.
	 */
	public void checkCommon_SupImport2(ServiceSession session, JSONArray array, String billno, String billmoduleid, JSONArray errarray, JSONArray successList) throws Exception {
		int row = 0;
		
		JSONObject json = new JSONObject();
		json.put("billno", billno);
		BillAccntTypeHeadBean bh = (BillAccntTypeHeadBean) doSearchOne(json,BillAccntTypeHeadBean.class);
		// The head's company is used as jygs for every row's store and supplier lookups.
		String corpid = bh.getCorpid();
		
		FStorageOperations fso = getStorageOperations();
		Criteria cri = Criteria.where("billno").is(billno).and("popsetmodel").is("3");
		Query query = new Query(cri);
		fso.delete(query, BillAccntTypeGoodsBean.class);
		
		JSONArray limititem = new JSONArray();

		List<Long> ids = UniqueID.getUniqueIDArray(array.size());
		
		FMybatisTemplate storage = null;
		storage = (FMybatisTemplate) getStorageOperations();
		
		
		for (int i = 0; i < array.size(); i++) {
			JSONObject item = new JSONObject(array.getJSONObject(i));
			row = i + 2;
			if (StringUtils.isEmpty(item.getString("supid")) || StringUtils.isEmpty(item.getString("mktid"))) {
				throw new ServiceException("10000", "第[{0}]行的门店或供应商不能为空，请输入！", new Object[] { row });
			}
			
			//校验是否存在重复
			for (int j = i + 1; j < array.size(); j++) {
				JSONObject item0 = new JSONObject(array.getJSONObject(j));
				int row0 = j + 2;
				if (Objects.equals(item.get("supid"), item0.get("supid")) && Objects.equals(item.get("mktid"), item0.get("mktid"))) {
					throw new ServiceException("10000", "第[{0}]行的门店和供应商与第[{1}]行一致！", new Object[] { row, row0 });
				}
			}

			// 校验门店和供应商
			JSONObject jsonpara = new JSONObject();
			ServiceResponse response = null;
			JSONObject jobj = new JSONObject();
			BillAccntTypeGoodsBean bsup = new BillAccntTypeGoodsBean();
			
			//解析门店
			jsonpara.clear();
			jsonpara.put("code", item.get("mktid"));
			jsonpara.put("jygs", corpid);
			response = RestClientUtils.getRestUtils().sendRequest(session, "ocm.mdm.org.search", jsonpara.toJSONString());
			jobj = (JSONObject) response.getData();
			if (Double.parseDouble(jobj.get("total_results").toString()) < 1) {
				throw new ServiceException("10000", "第[{0}]行门店[{1}]不存在！", new Object[] { row, item.get("mktid") });
			} else if (Double.parseDouble(jobj.get("total_results").toString()) > 1) {
				throw new ServiceException("10000", "第[{0}]行门店[{1}]在系统中有重复！", new Object[] { row, item.get("mktid") });
			}
			JSONObject orgdata = ((JSONArray) jobj.get("organization")).getJSONObject(0);
			bsup.setMktid(orgdata.get("code").toString());
			bsup.setMktid_name("[" + orgdata.get("code").toString() + "]" + orgdata.get("name").toString());
			
			//校验门店是否存在单据门店范围中
			if(bh.getMktid()!=null && !bh.getMktid().equals("") && !bh.getMktid().equals("%")) {
				cri = Criteria.where("billno").is(billno).and("mktid").is(item.get("mktid"));
				query = new Query(cri);
				if(fso.select(query,BillMktBean.class).size()<=0) {
					throw new ServiceException("10000", "第[{0}]行门店[{1}]不在单据门店范围内！", new Object[] { row, item.get("mktid") });
				}
			}
			
			//校验供应商是否存在
			jsonpara.clear();
			jsonpara.put("code", item.get("supid"));
			jsonpara.put("jygs", corpid);
			response = RestClientUtils.getRestUtils().sendRequest(session, "ocm.mdm.supplier.search", jsonpara.toJSONString());
			jobj = (JSONObject) response.getData();
			if (Double.parseDouble(jobj.get("total_results").toString()) < 1) {
				throw new ServiceException("10000", "第[{0}]行供应商[{1}]不存在！", new Object[] { row, item.get("supid") });
			} else if (Double.parseDouble(jobj.get("total_results").toString()) > 1) {
				throw new ServiceException("10000", "第[{0}]行供应商[{1}]在系统中有重复！", new Object[] { row, item.get("supid") });
			}
			JSONObject supdata = ((JSONArray) jobj.get("vendor")).getJSONObject(0);
			bsup.setSupid(supdata.get("code").toString());
			bsup.setSupid_name(supdata.get("name").toString());
			
			//工扣
			if(item.get("popjoinmodel").equals("Y") || item.get("popjoinmodel").equals("N")) {
				bsup.setPopjoinmodel(item.get("popjoinmodel").toString());
			}else {
				bsup.setPopjoinmodel("N");
			}
			
			//折扣
			if(!item.get("popzkfd").equals("")) {
				bsup.setPopzkfd(Double.parseDouble(item.get("popzkfd").toString()));
			}else {
				bsup.setPopzkfd(1.0);
			}
			
			bsup.setPh_key(ids.get(i));
			bsup.setPh_timestamp(new Date());
			bsup.setEnt_id(session.getEnt_id());
			bsup.setBillno(billno);
			bsup.setPopsetmodel("3");
			storage.insert(bsup, "baccnttypegoodsdet");
		
			successList.add(item);		
		}
	}
	
	/**
	 * Same as checkCommon_SupImport2, except that the row's discount value is ignored.
	 */
	public void checkCommon_SupImport3(ServiceSession session, JSONArray array, String billno, String billmoduleid, JSONArray errarray, JSONArray successList) throws Exception {
		int row = 0;
		
		JSONObject json = new JSONObject();
		json.put("billno", billno);
		BillAccntTypeHeadBean bh = (BillAccntTypeHeadBean) doSearchOne(json,BillAccntTypeHeadBean.class);
		String corpid = bh.getCorpid();
		
		FStorageOperations fso = getStorageOperations();
		Criteria cri = Criteria.where("billno").is(billno).and("popsetmodel").is("3");
		Query query = new Query(cri);
		fso.delete(query, BillAccntTypeGoodsBean.class);
		
		JSONArray limititem = new JSONArray();

		List<Long> ids = UniqueID.getUniqueIDArray(array.size());
		
		FMybatisTemplate storage = null;
		storage = (FMybatisTemplate) getStorageOperations();

		for (int i = 0; i < array.size(); i++) {
			JSONObject item = new JSONObject(array.getJSONObject(i));
			row = i + 2;
			if (StringUtils.isEmpty(item.getString("supid")) || StringUtils.isEmpty(item.getString("mktid"))) {
				throw new ServiceException("10000", "第[{0}]行的门店或供应商不能为空，请输入！", new Object[] { row });
			}
			
			//校验是否存在重复
			for (int j = i + 1; j < array.size(); j++) {
				JSONObject item0 = new JSONObject(array.getJSONObject(j));
				int row0 = j + 2;
				if (Objects.equals(item.get("supid"), item0.get("supid")) && Objects.equals(item.get("mktid"), item0.get("mktid"))) {
					throw new ServiceException("10000", "第[{0}]行的门店和供应商与第[{1}]行一致！", new Object[] { row, row0 });
				}
			}

			// 校验门店和供应商
			JSONObject jsonpara = new JSONObject();
			ServiceResponse response = null;
			JSONObject jobj = new JSONObject();
			BillAccntTypeGoodsBean bsup = new BillAccntTypeGoodsBean();
			
			//解析门店
			jsonpara.clear();
			jsonpara.put("code", item.get("mktid"));
			jsonpara.put("jygs", corpid);
			response = RestClientUtils.getRestUtils().sendRequest(session, "ocm.mdm.org.search", jsonpara.toJSONString());
			jobj = (JSONObject) response.getData();
			if (Double.parseDouble(jobj.get("total_results").toString()) < 1) {
				throw new ServiceException("10000", "第[{0}]行门店[{1}]不存在！", new Object[] { row, item.get("mktid") });
			} else if (Double.parseDouble(jobj.get("total_results").toString()) > 1) {
				throw new ServiceException("10000", "第[{0}]行门店[{1}]在系统中有重复！", new Object[] { row, item.get("mktid") });
			}
			JSONObject orgdata = ((JSONArray) jobj.get("organization")).getJSONObject(0);
			bsup.setMktid(orgdata.get("code").toString());
			bsup.setMktid_name("[" + orgdata.get("code").toString() + "]" + orgdata.get("name").toString());
			
			//校验门店是否存在单据门店范围中
			if(bh.getMktid()!=null && !bh.getMktid().equals("") && !bh.getMktid().equals("%")) {
				cri = Criteria.where("billno").is(billno).and("mktid").is(item.get("mktid"));
				query = new Query(cri);
				if(fso.select(query,BillMktBean.class).size()<=0) {
					throw new ServiceException("10000", "第[{0}]行门店[{1}]不在单据门店范围内！", new Object[] { row, item.get("mktid") });
				}
			}
			
			//校验供应商是否存在
			jsonpara.clear();
			jsonpara.put("code", item.get("supid"));
			jsonpara.put("jygs", corpid);
			response = RestClientUtils.getRestUtils().sendRequest(session, "ocm.mdm.supplier.search", jsonpara.toJSONString());
			jobj = (JSONObject) response.getData();
			if (Double.parseDouble(jobj.get("total_results").toString()) < 1) {
				throw new ServiceException("10000", "第[{0}]行供应商[{1}]不存在！", new Object[] { row, item.get("supid") });
			} else if (Double.parseDouble(jobj.get("total_results").toString()) > 1) {
				throw new ServiceException("10000", "第[{0}]行供应商[{1}]在系统中有重复！", new Object[] { row, item.get("supid") });
			}
			JSONObject supdata = ((JSONArray) jobj.get("vendor")).getJSONObject(0);
			bsup.setSupid(supdata.get("code").toString());
			bsup.setSupid_name(supdata.get("name").toString());
			
			//工扣
			if(item.get("popjoinmodel").equals("Y") || item.get("popjoinmodel").equals("N")) {
				bsup.setPopjoinmodel(item.get("popjoinmodel").toString());
			}else {
				bsup.setPopjoinmodel("N");
			}
			
			//折扣
			bsup.setPopzkfd(1.0);
			
			bsup.setPh_key(ids.get(i));
			bsup.setPh_timestamp(new Date());
			bsup.setEnt_id(session.getEnt_id());
			bsup.setBillno(billno);
			bsup.setPopsetmodel("3");
			storage.insert(bsup, "baccnttypegoodsdet");
		
			successList.add(item);			
			
		}
	}	
	
	/**
	 * 组合导入
	 */	
	public void checkCommon_CombImport(ServiceSession session, JSONArray array, String billno, String billmoduleid, JSONArray errarray, JSONArray successList) throws Exception {
		// Chooses the combination import by billmoduleid. Any id not listed here does nothing and
		// does not raise an error.
		if(billmoduleid.equals("6003101_2") || billmoduleid.equals("7005101_2")) {
			checkCommon_CombImport1(session, array, billno, billmoduleid,errarray,successList);
		}else if(billmoduleid.equals("6003102_2")) {
			checkCommon_CombImport2(session, array, billno, billmoduleid,errarray,successList);
		}else if(billmoduleid.equals("6006002_2")) {
			checkCommon_CombImport4(session, array, billno, billmoduleid,errarray,successList);
		}
	}
	

}
