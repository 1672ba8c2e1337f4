/*
 * Serves customer-type lookups. checkexist reports Y or N for whether a code is already used in
 * the session's enterprise, counting matches through getpartnercountbypdid. search forwards to a
 * remote service when one is configured for custtype.search; otherwise it runs a local paged
 * search whose rows are renamed to ctcode, ctname and ctchr1. searchbase returns the base class
 * search result unchanged.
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
import com.calnotor.omp.work.entity.common.CusttypeBean;
import com.calnotor.omp.work.service.CusttypeService;

import java.util.List;

import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.stereotype.Component;
import org.springframework.util.StringUtils;

@Component(value = "omp.work.custtype")
public class CusttypeServiceImpl
		 extends BasicComponentService<CusttypeBean>
		 implements CusttypeService{

	public ServiceResponse checkexist(ServiceSession session, String param) throws Exception {
		
		if (session == null) {
			return ServiceResponse.buildFailure(session, "10000", "{0} is NULL ",	new Object[] { "session" });
		}
		// A missing param returns a failure response, while a missing code inside it throws
		// ServiceException instead.
		if (StringUtils.isEmpty(param)) {
			return ServiceResponse.buildFailure(session, "10000", "{0} is NULL ",	new Object[] { "param" });
		}
		JSONObject jsonparam = JSONObject.parseObject(param);
		if (StringUtils.isEmpty(jsonparam.get("code"))) {
			throw new ServiceException("10000", "{0} is NULL ", new Object[] { "code" });
		}
		
		// The count can skip the row with the given ph_key, so checking a record against itself
		// while editing it reports N.
		long count = this.getpartnercountbypdid(jsonparam.getString("ph_key"),jsonparam.getString("code"),session.getEnt_id());
		JSONObject isexist = new JSONObject();
		if (count == 0) {
			isexist.put("isexist", "N");
		} else {
			isexist.put("isexist", "Y");
		}
		return ServiceResponse.buildSuccess(isexist);
	}
	
	public long getpartnercountbypdid(String phkey,String code,long ent_id) throws Exception {

		Criteria criteria = 
		Criteria.where("code").is(code);
		// A null or empty phkey adds no exclusion. A phkey that is not a number throws
		// NumberFormatException from Long.parseLong.
		if(phkey!=null&&!phkey.equals("")){
		   criteria.and("ph_key").ne(Long.parseLong(phkey));
		}
		criteria.and("ent_id").is(ent_id);
		Query query = new Query(criteria);
		FMybatisTemplate storage = null;
		long i = 0;
		try {
			// The storage handle is cast to FMybatisTemplate to count CusttypeBean rows, and it is
			// destroyed in finally whether or not the count succeeds.
			storage = (FMybatisTemplate)getStorageOperations();
			i= storage.count(query, CusttypeBean.class);
		} finally {
			if (storage != null)
				storage.destroy();
		}
		return i;
	}

	@SuppressWarnings("unchecked")
	private ServiceResponse doSearchCustType(ServiceSession session,JSONObject jsonparam) throws Exception{
		
		StringBuffer total = new StringBuffer(); 

		JSONObject para = new JSONObject();		
		para.put("ent_id", session.getEnt_id());
		para.put("order_field", "code");
		// The external parameter names are mapped onto bean fields: ctcode filters on code and
		// ctchr1 filters on parent_id. Results are ordered by code.
		if(jsonparam.containsKey("ctcode"))para.put("code", jsonparam.get("ctcode"));
		if(jsonparam.containsKey("ctchr1"))para.put("parent_id", jsonparam.get("ctchr1"));
		
		// doSearch writes the total match count into the buffer, which is then read back with
		// Long.parseLong for total_results.
		List<CusttypeBean> list = this.doSearch(para, CusttypeBean.class, total);
		JSONArray result = new JSONArray();
		for(CusttypeBean bean : list){
			JSONObject row = new JSONObject();
			row.put("ctcode", bean.getCode());
			row.put("ctname", bean.getName());
			row.put("ctchr1", bean.getParent_id());
			result.add(row);
		}
		JSONObject respdata = new JSONObject();
		respdata.put("total_results", Long.parseLong(total.toString()));
		// The rows are returned under the key given by getBeanTable(), not under a fixed name.
		respdata.put(getBeanTable(), result);
		
		return ServiceResponse.buildSuccess(respdata);
	}
	
	@Override
	public ServiceResponse search(ServiceSession session, JSONObject jsonparam) throws Exception {

		final String method = "custtype.search";
		// A non-empty URI for custtype.search means the request goes to the remote service as
		// JSON, and the local query is not run.
		if(!StringUtils.isEmpty(RestClientUtils.getRestUtils().queryServiceURI(method))){
			return RestClientUtils.getRestUtils().sendRequest(session, method, jsonparam.toJSONString());
		}
		// no remote service configured: search locally
		return doSearchCustType(session,jsonparam);
	}
	
	public ServiceResponse searchbase(ServiceSession session, JSONObject jsonparam) throws Exception {

		return super.search(session, jsonparam);
	}
}
