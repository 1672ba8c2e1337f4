/*
 * Answers publish queries and saves publish bills for the session's enterprise. isfb reports
 * whether a pcid or ppid already has a publish record. getPopPublishDef sorts the publish
 * definitions into two event lists by their flags. doSave first moves linked activity bills to
 * status P and then hands the whole array to the inherited save. The read queries call MyBatis
 * statements by id through the SqlSessionTemplate, while the status update goes through the
 * default storage with a Criteria query.
 */
package com.calnotor.omp.work.componet;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.calnotor.ocp.common.billservice.BillCommonServiceImpl;
import com.calnotor.ocp.common.entity.ServiceResponse;
import com.calnotor.ocp.common.entity.ServiceSession;
import com.calnotor.omd.storage.FMybatisTemplate;
import com.calnotor.omd.storage.mybatis.HashMapCase;
import com.calnotor.omp.work.entity.couponactivity.BactivitysHeadBean;
import com.calnotor.omp.work.entity.event.PopPublishHeadBean;
import com.calnotor.omp.work.service.PopPublishService;

import java.util.List;
import java.util.Map;

import org.mybatis.spring.SqlSessionTemplate;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.data.mongodb.core.query.Update;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

@Component(value = "omp.work.poppublish")
public class PopPublishServiceImpl extends
		BillCommonServiceImpl<PopPublishHeadBean> implements PopPublishService {

	/**
	 * The "type" value picks the key to check; any type other than "pcid" or "ppid" runs no query
	 * and answers "N".
	 */
	public ServiceResponse isfb(ServiceSession session, JSONObject jsonparam) throws Exception {
		if (session == null) {
			return ServiceResponse
					.buildFailure(session, "10000", "{0} is NULL ", new Object[] { "session" });
		}

		if (jsonparam == null || jsonparam.equals("")) {
			return ServiceResponse.buildFailure(session, "10000", "{0} is NULL ", new Object[] { "参数" });
		}

		// A missing "type" key makes getString return null, so the toString call throws a
		// NullPointerException.
		String type = jsonparam.getString("type").toString();
		JSONObject respdata = new JSONObject();
		// The answer starts as "N" and turns to "Y" as soon as the statement returns at least one
		// row, e.g. a pcid found in two records still gives "Y".
		respdata.put("isfb", "N");
		if (type.equals("pcid")) {
			String pcid = jsonparam.getString("pcid");
			SqlSessionTemplate db = this.getStorageOperations(FMybatisTemplate.class).getSqlSessionTemplate();
			Map<String, Object> map = new HashMapCase();
			map.put("pcid", pcid);
			map.put("ent_id", session.getEnt_id());

			// Statement isfb_pcid gets the pcid and the session's ent_id; the ppid branch below
			// uses isfb_ppid with the same shape.
			List<PopPublishHeadBean> list = db.selectList("isfb_pcid", map);
			if (list.size() > 0)
				respdata.put("isfb", "Y");
		} else if (type.equals("ppid")) {
			String ppid = jsonparam.getString("ppid");
			SqlSessionTemplate db = this.getStorageOperations(FMybatisTemplate.class).getSqlSessionTemplate();
			Map<String, Object> map = new HashMapCase();
			map.put("ppid", ppid);
			map.put("ent_id", session.getEnt_id());

			List<PopPublishHeadBean> list = db.selectList("isfb_ppid", map);
			if (list.size() > 0)
				respdata.put("isfb", "Y");
		}

		return ServiceResponse.buildSuccess(respdata);

	}

	/**
	 * The publish definitions program E reads (omp.work.poppublish.getPopPublishDef): of the
	 * published heads (status Y) with an event, showActivityDay the events shown in the list
	 * (show_in_list Y), showSoldOut those refreshed automatically when sold out (iszd Y).
	 */
	public ServiceResponse getPopPublishDef(ServiceSession session, JSONObject jsonparam) throws Exception {
		SqlSessionTemplate db = this.getStorageOperations(FMybatisTemplate.class).getSqlSessionTemplate();
		Map<String, Object> map = new HashMapCase();
		map.put("ent_id", session.getEnt_id());
		JSONArray day = new JSONArray();
		JSONArray sold = new JSONArray();
		// The statement receives only ent_id; the session must be non-null here because, unlike
		// isfb, no check guards it.
		for (PopPublishHeadBean head : db.<PopPublishHeadBean>selectList("select_poppublishdef", map)) {
			// Each head yields one object holding only its event_id. The same object lands in both
			// arrays when both flags are "Y". A head with show_in_list "Y" and iszd "N" appears
			// only in showActivityDay.
			JSONObject event = new JSONObject();
			event.put("event_id", head.getEvent_id());
			if ("Y".equals(head.getShow_in_list()))
				day.add(event);
			if ("Y".equals(head.getIszd()))
				sold.add(event);
		}
		JSONObject respdata = new JSONObject();
		respdata.put("showActivityDay", day);
		respdata.put("showSoldOut", sold);
		return ServiceResponse.buildSuccess(respdata);
	}

	@Override
	@Transactional(propagation = Propagation.REQUIRED)
	public JSONArray doSave(ServiceSession session, JSONArray jsonarray)
			throws Exception {
		
		for (int i = 0; i < jsonarray.size(); i++) {
			JSONObject obj=jsonarray.getJSONObject(i);
			// Only rows that carry both status and ptbillno are considered; all other rows pass
			// through to the inherited save untouched.
			if(obj.containsKey("status")&&obj.containsKey("ptbillno"))
			{
				String billno=obj.getString("ptbillno");
				String billstatus="";
				if(obj.get("status").equals("Y"))
				{
					// A row with status "Y" sets billstatus "P" on the activity bill whose billno
					// equals the row's ptbillno, within the session's enterprise.
					billstatus="P";
					Update upt = new Update();
					upt.set("billstatus", billstatus);
					Criteria criteria = Criteria.where("ent_id").is(session.getEnt_id()).and("billno").is(billno);
					Query query = new Query(criteria);
					this.getStorageOperations().update(query, upt, BactivitysHeadBean.class);
				}
				else
				{
					billstatus="Y";
				}

			}    	           
		}
		
		// The inherited save runs after all status updates, inside the same REQUIRED transaction
		// as this method.
		return super.doSave(session, jsonarray);
	}

}
