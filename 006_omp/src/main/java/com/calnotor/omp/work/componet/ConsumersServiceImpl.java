/*
 * Receives customer-type records and keeps them in the "custtype" store, keyed by the session's
 * ent_id and each record's code. It also keeps each type's member discount and points events in
 * step through the "omp.work.event" component. In receivecusttype, a record flagged D is deleted
 * along with its two events. Any other record is inserted or updated, and a positive disrate or
 * jfrate creates an event while a zero or negative one deletes it. receivevipzk and
 * receivepointbase skip the store: they pass their payload through doReceiveConsumersEvent, which
 * checks it, fills in defaults and forwards the whole batch to the event component in one call.
 */
package com.calnotor.omp.work.componet;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.calnotor.ocp.common.component.BasicComponent;
import com.calnotor.ocp.common.entity.ServiceResponse;
import com.calnotor.ocp.common.entity.ServiceSession;
import com.calnotor.ocp.common.exception.ServiceException;
import com.calnotor.ocp.common.util.SpringBeanFactory;
import com.calnotor.omd.storage.FStorageOperations;
import com.calnotor.omp.work.service.ConsumersService;

import java.util.Map;

import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.data.mongodb.core.query.Update;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.StringUtils;

@Component(value = "omp.work.cust")
public class ConsumersServiceImpl extends BasicComponent implements ConsumersService{

	@Override
	@Transactional(propagation= Propagation.REQUIRED)
	public ServiceResponse receivecusttype(ServiceSession session, JSONObject jsonparam) throws Exception {
		
		String custtype = "custtype";
		if (session == null) {
			return ServiceResponse.buildFailure(session, "50001");
		}
		if(StringUtils.isEmpty(jsonparam)){
			return ServiceResponse.buildFailure(session, "50003");
		}
		if (jsonparam.get(custtype) == null) {
			return ServiceResponse.buildFailure(session, "50000", "{0} {1} is empty", new Object[]{"", "custtype"});
		}
		
		JSONArray array = null;
		Object obj = jsonparam.get(custtype);

		// The payload may be one object or an array, and a single object is wrapped so that the
		// loop below handles both shapes the same way.
		if (obj instanceof JSONArray) {
			array = (JSONArray) obj;
		} else if (obj instanceof JSONObject) {
			array = new JSONArray();
			array.add(obj);
		}
		
		FStorageOperations storage = null;
		// The storage handle is opened once for the whole batch and released in the finally block,
		// even when a record throws part-way through.
		try{
			storage = this.getStorageOperations();
			for(int i=0;i<array.size();i++){
				JSONObject json = array.getJSONObject(i);

				// A record without a code cannot be matched to a stored row, so it is skipped
				// without raising an error.
				if (StringUtils.isEmpty(json.get("code"))) {
					continue;
				}
				
				// The flag is compared without regard to case. On a delete, the record itself is
				// reused as the event request: billno is set to CONSVIP-code and then
				// CONSPOINT-code, so a type with code A1 removes the events CONSVIP-A1 and
				// CONSPOINT-A1.
				if("D".equalsIgnoreCase(json.getString("flag"))){
					Criteria criteria = Criteria.where("ent_id").is(session.getEnt_id())
							.and("code").is(json.get("code"));
					Query query = new Query(criteria);
					storage.delete(query, custtype);
					
					//将对应的会员优惠和积分也进行删除
					PopEventServiceImpl eventsrv = SpringBeanFactory.getBean("omp.work.event", PopEventServiceImpl.class);
					json.put("billno", "CONSVIP-"+json.getString("code"));
					json.put("flag", "D");
					eventsrv.doReceive(session, json);
					
					json.put("billno", "CONSPOINT-"+json.getString("code"));
					json.put("flag", "D");
					eventsrv.doReceive(session, json);
					
					continue;
				}
								
				// The ent_id comes from the session, not from the caller, and the flag is removed
				// so that it is never stored with the record.
				json.put("ent_id", session.getEnt_id());
				json.remove("flag");
				
				Criteria criteria = Criteria.where("ent_id").is(session.getEnt_id())
						.and("code").is(json.get("code"));
				Query query = new Query(criteria);
				
				// If no row matches, the whole record is inserted with every field it carries. An
				// existing row gets only code, name, disrate and jfrate, each of the last three
				// only when the incoming record has it, so other stored fields stay as they were.
				Map<String,Object> map = storage.selectOne(query, custtype);				
				if (map == null) {
					storage.insert(json, custtype);
				}else{
					Update upt= new Update();
					upt.set("code", json.get("code"));
					if(json.containsKey("name"))upt.set("name", json.get("name"));
					if(json.containsKey("disrate"))upt.set("disrate", json.get("disrate"));
					if(json.containsKey("jfrate"))upt.set("jfrate", json.get("jfrate"));
					storage.update(query, upt, custtype);
				}
				
				//插入优惠编码，货品范围：ALL
				if(json.containsKey("disrate")){
					// A disrate that is not numeric throws NumberFormatException, and the error
					// propagates out of the method. A positive value such as 0.9 on code A1 builds
					// the event CONSVIP-A1 with a fixed date range and one detail row for all
					// goods (gbid and barcode ALL). It is saved under module 6001171.
					if(Double.parseDouble(json.get("disrate").toString())>0){
						JSONObject evtjson = new JSONObject();
						evtjson.put("billno","CONSVIP-"+json.getString("code"));
						evtjson.put("sdate", "2000-01-01");
						evtjson.put("edate", "2099-12-31");
						evtjson.put("custtype", json.getString("code"));
						JSONArray detarray = new JSONArray();
						JSONObject det = new JSONObject();
						det.put("popsetmodel", "1");
						det.put("gbid", "ALL");
						det.put("barcode", "ALL");
						det.put("disrate", json.get("disrate"));
						detarray.add(det);
						evtjson.put("popeventdetail", detarray);
						
						//保存
						doReceiveConsumersEvent(session, evtjson, "6001171");
					}else{
						// A zero or negative disrate removes the discount event. This puts billno
						// and flag D onto the record itself, which was already stored above; the
						// points branch below resets billno if it runs.
						PopEventServiceImpl eventsrv = SpringBeanFactory.getBean("omp.work.event", PopEventServiceImpl.class);
						json.put("billno", "CONSVIP-"+json.getString("code"));
						json.put("flag", "D");
						eventsrv.doReceive(session, json);
					}
				}
				
				//积分
				if(json.containsKey("jfrate")){
					// Points follow the same rule as the discount: a positive jfrate builds event
					// CONSPOINT-code under module 6001181, and any other value deletes that event.
					if(Double.parseDouble(json.get("jfrate").toString())>0){
						JSONObject evtjson = new JSONObject();
						evtjson.put("billno","CONSPOINT-"+json.getString("code"));
						evtjson.put("sdate", "2000-01-01");
						evtjson.put("edate", "2099-12-31");
						evtjson.put("custtype", json.getString("code"));
						JSONArray detarray = new JSONArray();
						JSONObject det = new JSONObject();
						det.put("popsetmodel", "1");
						det.put("gbid", "ALL");
						det.put("barcode", "ALL");
						det.put("jfrate", json.get("jfrate"));
						detarray.add(det);
						evtjson.put("popeventdetail", detarray);
						
						//保存
						doReceiveConsumersEvent(session, evtjson, "6001181");
					}else{
						PopEventServiceImpl eventsrv = SpringBeanFactory.getBean("omp.work.event", PopEventServiceImpl.class);
						json.put("billno", "CONSPOINT-"+json.getString("code"));
						json.put("flag", "D");
						eventsrv.doReceive(session, json);
					}
				}
				
			}
		}finally{
			if(storage!=null) storage.destroy();
		}
		
		return ServiceResponse.buildSuccess(null);
	}

	@Override
	public ServiceResponse receivevipzk(ServiceSession session, JSONObject jsonparam) throws Exception {
		
		String vipzk = "vipzk";
		if (session == null) {
			return ServiceResponse.buildFailure(session, "50001");
		}
		if(StringUtils.isEmpty(jsonparam)){
			return ServiceResponse.buildFailure(session, "50003");
		}
		if (jsonparam.get(vipzk) == null) {
			return ServiceResponse.buildFailure(session, "50000", "{0} {1} is empty", new Object[]{"", "vipzk"});
		}

		// The vipzk value is forwarded under module 6002271, and the event component's result
		// array becomes the response data.
		return ServiceResponse.buildSuccess(doReceiveConsumersEvent(session, jsonparam.get(vipzk), "6002271"));
	}

	/**
	 * Every entry is checked before anything is sent. The first entry missing billno, sdate, edate
	 * or the popeventdetail key throws ServiceException, so none of the batch reaches the event
	 * component. For popeventdetail only the key's presence is checked.
	 */
	protected JSONArray doReceiveConsumersEvent(ServiceSession session, Object obj,String moduleid) throws Exception{
		

		JSONArray array = null;
		if (obj instanceof JSONArray) {
			array = (JSONArray) obj;
		} else if (obj instanceof JSONObject) {
			array = new JSONArray();
			array.add(obj);
		}
		
		for(int i=0;i<array.size();i++){
			JSONObject json = array.getJSONObject(i);			
			if (StringUtils.isEmpty(json.get("billno"))) {
				throw new ServiceException("50000", "{0} {1} is empty", new Object[]{"", "billno"});
			}
			if (StringUtils.isEmpty(json.get("sdate"))) {
				throw new ServiceException("50000", "{0} {1} is empty", new Object[]{"", "sdate"});
			}
			if (StringUtils.isEmpty(json.get("edate"))) {
				throw new ServiceException("50000", "{0} {1} is empty", new Object[]{"", "edate"});
			}
			if (!json.containsKey("popeventdetail")) {
				throw new ServiceException("50000", "{0} {1} is empty", new Object[]{"", "popeventdetail"});
			}			
			
			//创建custtype字段 
			if(!json.containsKey("popeventcustdet") && !StringUtils.isEmpty(json.getString("custtype"))){
				JSONArray array1 = new JSONArray();
				JSONObject json1 = new JSONObject();
				json1.put("custtype", json.getString("custtype"));
				array1.add(json1);
				json.put("popeventcustdet", array1);
			}			
			if(!json.containsKey("billmktdetail") && !StringUtils.isEmpty(json.getString("mktid"))){
				JSONArray array1 = new JSONArray();
				JSONObject json1 = new JSONObject();
				json1.put("mktid", json.getString("mktid"));
				array1.add(json1);
				json.put("billmktdetail", array1);
			}
			if(!json.containsKey("billchanneldetail") && !StringUtils.isEmpty(json.getString("chid"))){
				JSONArray array1 = new JSONArray();
				JSONObject json1 = new JSONObject();
				json1.put("chid", json.getString("chid"));
				array1.add(json1);
				json.put("billchanneldetail", array1);
			}
			
			// The module id from the caller of this method replaces any billmoduleid in the
			// payload, and corpid is always forced to 0.
			json.put("billmoduleid", moduleid);
			json.put("corpid", "0");			
		}
		
		PopEventServiceImpl eventsrv = SpringBeanFactory.getBean("omp.work.event", PopEventServiceImpl.class);
		
		return eventsrv.doReceive(session, array);
	}
	
	@Override
	public ServiceResponse receivepointbase(ServiceSession session, JSONObject jsonparam) throws Exception {
		
		String pointbase = "pointbase";
		if (session == null) {
			return ServiceResponse.buildFailure(session, "50001");
		}
		if(StringUtils.isEmpty(jsonparam)){
			return ServiceResponse.buildFailure(session, "50003");
		}
		if (jsonparam.get(pointbase) == null) {
			return ServiceResponse.buildFailure(session, "50000", "{0} {1} is empty", new Object[]{"", "pointbase"});
		}

		// The pointbase payload takes the same path as vipzk, under module 6002281.
		return ServiceResponse.buildSuccess(doReceiveConsumersEvent(session, jsonparam.get(pointbase), "6002281"));
	}	
	

}
