/*
 * Manages ManaparaBean parameter records. fgetmanapara reads one record by ent_id and mpid, and
 * doSave wraps the inherited save so that each save is also written to the operation log. For a
 * single-row update, the previous record is read first, so the log can receive both the old and
 * the new values along with the field labels from getBeanFiledJson.
 */
package com.calnotor.omp.work.componet;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.calnotor.ocp.common.component.BasicComponentService;
import com.calnotor.ocp.common.entity.ServiceResponse;
import com.calnotor.ocp.common.entity.ServiceSession;
import com.calnotor.omd.storage.FStorageOperations;
import com.calnotor.omp.work.entity.dict.ManaparaBean;
import com.calnotor.omp.work.service.ManaparaService;
import com.calnotor.omp.work.service.OperationLogService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

@Component("omp.work.manapara")
public class ManaparaServiceImpl extends BasicComponentService<ManaparaBean> implements ManaparaService {

	@Autowired
	OperationLogService operationLogService;

	@Override
	public ManaparaBean fgetmanapara(String vkey, long end_id) {
		FStorageOperations storage = null;
		try {
			storage = getStorageOperations();
			Criteria criteria = Criteria.where("ent_id").is(end_id).and("mpid").is(vkey);
			Query query = new Query(criteria);
			query.limit(1);
			return storage.selectOne(query, ManaparaBean.class);
		} catch (Exception e) {
			return null;
		} finally {
			if (storage != null) {
				storage.destroy();
			}
		}
	}

	@Override
	@Transactional(propagation = Propagation.REQUIRED)
	public JSONArray doSave(ServiceSession session, JSONArray jsonarray) throws Exception {
		JSONObject oldjson=null;
		for (int i = 0; i < jsonarray.size(); i++) {
			jsonarray.getJSONObject(i).put("billmoduleid", "7001101");
		}
		// The previous state is captured only when exactly one row is saved with flag U; for any
		// other batch, oldjson stays null in the log call.
		if(jsonarray.size()==1) {
			JSONObject json=jsonarray.getJSONObject(0);
			JSONObject jsonparam = new JSONObject();
			jsonparam.put("ph_key", json.getString("ph_key"));
			if("U".equalsIgnoreCase(json.getString("flag"))) {
				//编辑时获取前值
				ServiceResponse old = super.get(session, jsonparam);
				oldjson= ((JSONObject) old.getData()).getJSONObject("manapara");
			}
		}
		// The log is written after the save, inside the same REQUIRED transaction, and uses the
		// saved result, the field labels, the manapara table key and mpid as the identifying
		// field.
		JSONArray returnarray=super.doSave(session, jsonarray);
		operationLogService.saveOperationLog(session,getBeanClass(),jsonarray,oldjson,returnarray,getBeanFiledJson(),"manapara","","mpid");
  	    return returnarray;
	}


	
	private JSONObject getBeanFiledJson(){
		JSONObject beanJson=new JSONObject();
		beanJson.put("ph_key","物理主键");
		beanJson.put("ph_timestamp","时间戳");
		beanJson.put("ent_id","企业代码");
		beanJson.put("mpid","编码");
		beanJson.put("mptype","类型");
		beanJson.put("mpname","名称");
		beanJson.put("mpvalue","参数值");
		beanJson.put("mpflag","状态(Y-有效N-无效)");
		beanJson.put("mpmemo","备注");
		return beanJson;
	}
}
