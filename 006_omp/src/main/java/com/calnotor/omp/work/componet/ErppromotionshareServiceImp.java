/*
 * Checks a promotion cost-share request and returns the share settings that match it. calcshare
 * validates the session and five required keys, then hands off to doCalcshare. doCalcshare maps
 * the request keys onto the parameters of the select_calcshare mapped statement and turns each
 * result row into an entry of a share_info array. The storage bean is looked up on every call and
 * destroyed in a finally block, whether or not the query succeeds.
 */
package com.calnotor.omp.work.componet;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.calnotor.ocp.common.component.BasicComponentService;
import com.calnotor.ocp.common.entity.ServiceResponse;
import com.calnotor.ocp.common.entity.ServiceSession;
import com.calnotor.ocp.common.exception.ServiceException;
import com.calnotor.ocp.common.util.SpringBeanFactory;
import com.calnotor.omd.storage.FMybatisTemplate;
import com.calnotor.omp.work.entity.event.ErppromotionshareBean;
import com.calnotor.omp.work.service.ErppromotionshareService;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.mybatis.spring.SqlSessionTemplate;
import org.springframework.stereotype.Component;
import org.springframework.util.StringUtils;

@Component("calnotor.omp.work.sharte")
public class ErppromotionshareServiceImp extends BasicComponentService<ErppromotionshareBean>  implements ErppromotionshareService{
	@Override
	public ServiceResponse calcshare(ServiceSession session,JSONObject jsonparam) throws Exception{
		// A null session or empty parameter returns a failure response, but a missing required key
		// below throws ServiceException instead, so callers see both styles of error.
		if (session == null) return ServiceResponse.buildFailure(session,"10000","{0} is NULL ", new Object[] {"session"});
		if (StringUtils.isEmpty(jsonparam)) return ServiceResponse.buildFailure(session,"10000","{0} is NULL ", new Object[] {"param"});
		if (!(jsonparam instanceof JSONObject)) throw new ServiceException("10000","{0} is not JSONObject ", new Object[] {"param in"});
		
		// manaunit, jygs, marketid, goodsid and barandid are required; venderid and mfid are
		// optional and are handled in doCalcshare.
		if(StringUtils.isEmpty(jsonparam.get("manaunit"))) throw new ServiceException("10000","{0} is NULL ",new Object[] {"manaunit"});
		if(StringUtils.isEmpty(jsonparam.get("jygs"))) throw new ServiceException("10000","{0} is NULL ",new Object[] {"Jygs"});
		if(StringUtils.isEmpty(jsonparam.get("marketid"))) throw new ServiceException("10000","{0} is NULL ",new Object[] {"marketid"});
		
		if(StringUtils.isEmpty(jsonparam.get("goodsid"))) throw new ServiceException("10000","{0} is NULL ",new Object[] {"goodsid"});
		if(StringUtils.isEmpty(jsonparam.get("barandid"))) throw new ServiceException("10000","{0} is NULL ",new Object[] {"barandid"});
		
		return ServiceResponse.buildSuccess(doCalcshare(session, jsonparam));

	}
	
	/**
	 * Request keys are renamed to query parameters, for example jygs to corpid, manaunit to
	 * tgffchannel and goodsid to tgffbarcode; ent_id comes from the session, not the request.
	 */
	public JSONObject doCalcshare(ServiceSession session,JSONObject jsonparam) throws Exception {
		FMybatisTemplate storage  = null;
		JSONObject result=new JSONObject();
		JSONObject message = new JSONObject();
		JSONArray sources = new JSONArray();
		try{
			storage  = SpringBeanFactory.getBean("StorageOperation",FMybatisTemplate.class);
			SqlSessionTemplate db = storage.getSqlSessionTemplate();
			Map<String, Object> param = new HashMap<String, Object>();
			param.put("ent_id", session.getEnt_id());
			param.put("corpid", jsonparam.getString("jygs"));
			param.put("tgffchannel", jsonparam.getString("manaunit"));
			param.put("tgffmkt", jsonparam.getString("marketid"));
			param.put("tgffbarcode", jsonparam.getString("goodsid"));
			param.put("tgffppcode", jsonparam.getString("barandid"));
			// containsKey is true even when the value is null, so a key that is present but null
			// still adds a null filter parameter.
			if(jsonparam.containsKey("venderid")) {param.put("tgffsupid", jsonparam.getString("venderid"));}
			if(jsonparam.containsKey("mfid")) {param.put("tgmfid", jsonparam.getString("mfid"));}
			List<Map<String, Object>> list = db.selectList("select_calcshare", param);
			if(list.size()>0) {
				for (int i=0;i<list.size();i++) {					
					// A new object is built for each row, so the array entries never share one
					// instance.
					message = new JSONObject();
					message.put("share_type",list.get(i).get("share_type"));
					message.put("share_mode",list.get(i).get("share_mode"));
					message.put("share_no",list.get(i).get("share_no"));
					message.put("share_rate",list.get(i).get("share_rate"));
					message.put("share_amount",list.get(i).get("share_amount"));
					sources.add(message);
				}
				result.put("share_info",sources);
			}else {
				// When no rows match, share_info holds a message string instead of an array, so
				// callers must check its type before iterating.
				result.put("share_info", "没有查询到任何信息");
			}
			return result;
		}finally {
			// Releases the storage template on success and on exception alike.
			if(storage != null)storage.destroy();
		}		
	}
}
