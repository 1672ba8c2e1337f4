/*
 * Serves the growth-type dictionary stored as GrowthTypeBean. checkexist parses a JSON request and
 * asks getregmodecountbypdid how many other records share a crmcode, then answers with an isexist
 * flag of Y or N. doSave stamps each row with a bill module id and, for update rows, loads the
 * stored record before handing the array to the inherited save. getdict forwards dictionary
 * searches to a registered remote service when one exists, and otherwise runs a local search that
 * returns only enabled codes and names.
 */
package com.calnotor.omp.work.componet;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.calnotor.ocp.common.component.BasicComponentService;
import com.calnotor.ocp.common.entity.ServiceResponse;
import com.calnotor.ocp.common.entity.ServiceSession;
import com.calnotor.ocp.common.exception.ServiceException;
import com.calnotor.ocp.common.util.RestClientUtils;
import com.calnotor.omd.storage.FMybatisTemplate;
import com.calnotor.omp.work.entity.dict.GrowthTypeBean;
import com.calnotor.omp.work.service.GrowthTypeService;

import java.util.List;

import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.stereotype.Component;
import org.springframework.util.StringUtils;

@Component("omp.work.growthtype")
public class GrowthTypeServiceImpl extends BasicComponentService<GrowthTypeBean> implements GrowthTypeService {


	/**
	 * 校验代码是否重复
	 */
	@Override
	public ServiceResponse checkexist(ServiceSession session, String param) throws Exception {

		// A missing session or param gives a failure response, while a missing crmcode below
		// throws a ServiceException instead.
		if(session == null){
			return ServiceResponse.buildFailure(session, "10000", "{0} is NULL ", new Object[] {"session"});
		}

		if(StringUtils.isEmpty(param)){
			return ServiceResponse.buildFailure(session, "10000", "{0} is NULL ", new Object[] {"param"});
		}

		JSONObject jsonparam = JSONObject.parseObject(param);
		if(StringUtils.isEmpty(jsonparam.get("crmcode"))){
			throw new ServiceException("10000", "{0} is NULL ", new Object[] {"crmcode"});
		}

		// ph_key may be absent for a new record, in which case every record with this crmcode
		// counts; when ph_key is given, the record itself is left out, so saving an existing
		// record does not collide with its own code.
		long count = this.getregmodecountbypdid(jsonparam.getString("ph_key"), jsonparam.getString("crmcode"));

		JSONObject isexist = new JSONObject();
		// Any count above zero means the code is taken, e.g. a count of 2 gives isexist Y.
		if(count == 0){
			isexist.put("isexist", "N");
		} else {
			isexist.put("isexist", "Y");
		}

		return ServiceResponse.buildSuccess(isexist);
	}

	/**
	 *  统计相同代码的记录数(排除指定ph_key)
	 */
	@Override
	public  long getregmodecountbypdid(String phkey,String crmcode) throws Exception {
		Criteria criteria = Criteria.where("crmcode").is(crmcode);
		// ph_key must be numeric here, because it is compared as a Long; a value such as "abc"
		// makes Long.parseLong throw NumberFormatException. For example, crmcode A with ph_key 5
		// counts rows whose crmcode is A and whose ph_key is not 5.
		if(phkey != null && !phkey.equals("")){
			criteria.and("ph_key").ne(Long.parseLong(phkey));
		}

		Query query = new Query(criteria);
		FMybatisTemplate storage = null;
		long i = 0;
		try{
			// The storage is cast to FMybatisTemplate for count and is destroyed in finally, even
			// when count throws.
			storage = (FMybatisTemplate) getStorageOperations();
			i = storage.count(query, GrowthTypeBean.class);
		}finally{
			if(storage != null){
				storage.destroy();
			}
		}
		return i;
	}


	@Override
	public JSONArray doSave(ServiceSession session, JSONArray jsonarray) throws Exception {
		JSONArray returnarray=null;
		JSONObject oldjson=null;

		JSONArray newjsonarray = new JSONArray();
		for (int i = 0; i < jsonarray.size(); i++) {
			// Every row is stamped with the module id before the flag check, so rows without a
			// flag are stamped as well.
			jsonarray.getJSONObject(i).put("billmoduleid", "7001107");
			JSONObject json=jsonarray.getJSONObject(i);
			// Rows with a null or empty flag are not added to newjsonarray and are not looked up.
			if(json.getString("flag")==null|| json.getString("flag").equals("")){
				continue;//没有flag的直接跳过
			}
			newjsonarray.add(json);

			// For an update row, the stored record is read by ph_key, and its growthtype object is
			// taken from the response data.
			if ("U".equalsIgnoreCase(json.getString("flag"))) {
				JSONObject jsonparam=new JSONObject();
				jsonparam.put("ph_key",json.getString("ph_key"));
				ServiceResponse old=super.get(session,jsonparam);
				oldjson= ((JSONObject) old.getData()).getJSONObject("growthtype");
			}
		}
		if (returnarray==null)
			returnarray = super.doSave(session, jsonarray);
		return returnarray;
	}

	/**
	 *  查询启用的成长类型代码和名称
	 */
	private ServiceResponse doSearchCustType(ServiceSession session,  JSONObject jsonparam) throws Exception {
		StringBuffer total = new StringBuffer();
		JSONObject para=new JSONObject();
		// The search is limited to the session's enterprise and to enabled records (crmsyflag Y),
		// ordered by crmcode.
		para.put("ent_id",session.getEnt_id());
		para.put("crmsyflag","Y");
		para.put("order_field", "crmcode");
		List<GrowthTypeBean> list = doSearch(para, GrowthTypeBean.class, total);
		JSONArray result = new JSONArray();
		for(GrowthTypeBean bean : list){
			JSONObject row = new JSONObject();
			row.put("crmcode",bean.getCrmcode());
			row.put("crmname",bean.getCrmname());
			result.add(row);
		}
		JSONObject respdata = new JSONObject();
		// doSearch is expected to leave a numeric string in total; otherwise Long.parseLong
		// throws.
		respdata.put("total_results", Long.parseLong(total.toString()));
		respdata.put(this.getBeanTable(), result);

		return ServiceResponse.buildSuccess(respdata);
	}

	/**
	 *  查询成长类型字典,已注册远程服务时转发请求
	 */
	public ServiceResponse getdict(ServiceSession session,  JSONObject jsonparam) throws Exception {
		String method = "growthtype.search";
		// A non-empty URI registered for growthtype.search means the whole jsonparam is sent
		// remotely; otherwise jsonparam is ignored and the fixed local filter applies.
		if(!StringUtils.isEmpty(RestClientUtils.getRestUtils().queryServiceURI(method))){
			return RestClientUtils.getRestUtils().sendRequest(session, method, jsonparam.toJSONString());
		}
		return this.doSearchCustType(session, jsonparam);
	}

	/**
	 *  获取字段说明
	 */
	private JSONObject getBeanFiledJson(){
		// Maps each stored field name to its display label.
		JSONObject beanJson=new JSONObject();
		beanJson.put("ph_key","物理主键");
		beanJson.put("crmcode","代码");
		beanJson.put("crmname","名称");
		beanJson.put("crmsource","来源");
		beanJson.put("crmsyflag","是否启用");
		return beanJson;
	}
}
