/*
 * Serves the topic bill through the shared bill service base class. The two search methods build a
 * parameter map from the request JSON and run a named MyBatis statement. They put a fixed
 * long-term entry in front of the rows when no specific bill number is asked for. Audit and cancel
 * are rejected outright. Delete runs the parent delete and then fails if any PopEventHeadBean
 * still references the bill. Update runs the parent update and then copies account-type settings
 * onto matching EvtResultCouponBean records and recomputed priorities onto event rows, sharing one
 * storage handle that is destroyed at the end.
 */
package com.calnotor.omp.work.componet;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.calnotor.ocp.common.billservice.BillAbstractHeadBean;
import com.calnotor.ocp.common.billservice.BillCommonServiceImpl;
import com.calnotor.ocp.common.entity.AbstractEntityBean;
import com.calnotor.ocp.common.entity.ServiceResponse;
import com.calnotor.ocp.common.entity.ServiceSession;
import com.calnotor.ocp.common.exception.ServiceException;
import com.calnotor.omd.storage.FMybatisTemplate;
import com.calnotor.omd.storage.FStorageOperations;
import com.calnotor.omd.storage.mybatis.HashMapCase;
import com.calnotor.omp.work.entity.event.PopEventHeadBean;
import com.calnotor.omp.work.entity.popmodel.EvtResultCouponBean;
import com.calnotor.omp.work.entity.topic.TopicAccntBean;
import com.calnotor.omp.work.entity.topic.TopicHeadBean;
import com.calnotor.omp.work.entity.topic.TopicPriorityBean;
import com.calnotor.omp.work.service.TopicService;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.mybatis.spring.SqlSessionTemplate;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.data.mongodb.core.query.Update;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

@Component("omp.work.topic")
public class TopicServiceImpl extends BillCommonServiceImpl<TopicHeadBean> implements TopicService {
	
	/**
	 * 档期单号规则ID
	 */
	protected String getBillNoRuleID(String billmoduleid)
	{
		// Every bill module id gets the same rule id, so all topic bills draw numbers from one
		// sequence.
		return "tpid";
		
	}
	
	/**
	 * The order field is appended to "topichead." and passed to the query, so only
	 * identifier-shaped names pass. For example, "sdate" becomes "topichead.sdate", while "sdate
	 * desc" or "a;b" is dropped and no ordering is applied.
	 */
	private static boolean isColumnName(String name) {
		return name != null && name.matches("[A-Za-z_][A-Za-z0-9_]*");
	}
	
	/**
	 * The check is case-insensitive and ignores surrounding spaces. " DESC " passes, and the
	 * caller stores the trimmed "DESC".
	 */
	private static boolean isOrderDirection(String direction) {
		return direction != null && (direction.trim().equalsIgnoreCase("asc") || direction.trim().equalsIgnoreCase("desc"));
	}
	
	
	@Override
	public ServiceResponse searchenabletopic(ServiceSession session, JSONObject jsonparam) throws Exception {
		try {
			// The failure is built with the null session itself. Only ServiceException is caught
			// below; parse errors and other exceptions propagate to the caller.
			if (session == null) {
				return ServiceResponse.buildFailure(session, "50001");
			}
			if (jsonparam == null) {
				return ServiceResponse.buildFailure(session, "50003");
			}
			// This writes ent_id into the caller's JSON object as well. The query map gets its own
			// ent_id copy further down.
			jsonparam.put("ent_id", session.getEnt_id());
			StringBuffer buf = new StringBuffer();
			List<TopicHeadBean> alllist = new ArrayList<TopicHeadBean>();
			// A missing, empty or "0" billno adds a synthetic entry with key 0 and bill number
			// "0", valid 2000-01-01 to 2999-12-31. Callers can therefore pick a never-expiring
			// topic. Only the top-level billno decides this, not a billno inside "$and".
			if(jsonparam.getString("billno")==null || jsonparam.getString("billno").equals("") || jsonparam.getString("billno").equals("0")){
				SimpleDateFormat datefmt = new SimpleDateFormat("yyyy-MM-dd");
				TopicHeadBean topic = new TopicHeadBean();
				topic.setPh_key(0L);
				topic.setBillno("0");
				topic.setTopicname("长期有效");
				topic.setSdate(datefmt.parse("2000-01-01"));
				topic.setEdate(datefmt.parse("2999-12-31"));
				alllist.add(topic);
			}
			Map<String, Object> map = new HashMap<String,Object>();
			map.put("ent_id",session.getEnt_id());
			map.put("corpid", jsonparam.get("corpid"));
			if(jsonparam.getString("mktid")!=null && !jsonparam.getString("mktid").equals("")){
				// A comma list is passed as an array together with its length. For example,
				// "1,2,3" gives mktid of length 3 and mktcount 3. An order_direction is only kept
				// when a valid order_field was accepted.
				String[] ids = jsonparam.getString("mktid").split(",");
				map.put("mktid",ids);
				map.put("mktcount",ids.length);
				
			}
			if(jsonparam.getString("chid")!=null && !jsonparam.getString("chid").equals("")){
				String[] ids = jsonparam.getString("chid").split(",");
				map.put("chid",ids);
				map.put("chcount",ids.length);
			}
			if(jsonparam.getString("order_field")!=null && !jsonparam.getString("order_field").equals("") && isColumnName(jsonparam.getString("order_field"))){
				String ids = jsonparam.getString("order_field");
				ids = "topichead."+ids;
				map.put("order_field",ids);
				if(jsonparam.getString("order_direction")!=null && !jsonparam.getString("order_direction").equals("") && isOrderDirection(jsonparam.getString("order_direction"))){
					String ids2 = jsonparam.getString("order_direction").trim();
					map.put("order_direction",ids2);
				}
			}
			if(jsonparam.getString("billno")!=null && !jsonparam.getString("billno").equals("")){
				map.put("billno",jsonparam.getString("billno"));
			}
			if(jsonparam.getString("topicname")!=null && !jsonparam.getString("topicname").equals("")){
				map.put("topicname",jsonparam.getString("topicname"));
			}
			// A non-empty "$and" array sets flag to true. Each element must be a JSONObject. Its
			// billno and topicname replace the top-level values, and later elements override
			// earlier ones.
			if(jsonparam.getString("$and")!=null && !jsonparam.getString("$and").equals("")){
				JSONArray aa = jsonparam.getJSONArray("$and");
				map.put("flag", true);
				for(int i=0;i<aa.size();i++){
					JSONObject temp = (JSONObject) aa.get(i);
					if(temp.getString("billno")!=null)map.put("billno",temp.getString("billno"));
					if(temp.getString("topicname")!=null)map.put("topicname",temp.getString("topicname"));
				}
			}
			SqlSessionTemplate db = getStorageOperations(FMybatisTemplate.class).getSqlSessionTemplate();
			List<TopicHeadBean> top = db.selectList("select_topic",map);
			alllist.addAll(top);
			JSONObject respdata = new JSONObject();
			// total_results counts only the database rows, not the synthetic entry. With an empty
			// billno and 3 matching rows, the list holds 4 items but total_results is 3.
			respdata.put("total_results", top.size());
			respdata.put(getBeanTable(), alllist);
			return ServiceResponse.buildSuccess(respdata);
		} catch (ServiceException ex) {
			getLogger().error(ex.getMessage(), ex);
			return ServiceResponse.buildFailure(session, ex.getErrorCode(), ex.getMessage(), ex.getErrorArgs());
		}
	}
	
	/**
	 * This method applies the same parameter building, synthetic entry and response shape as
	 * searchenabletopic. The only difference is that it runs the select_alltopic statement instead
	 * of select_topic.
	 */
	public ServiceResponse searchalltopic(ServiceSession session, JSONObject jsonparam) throws Exception {
		try {
			if (session == null) {
				return ServiceResponse.buildFailure(session, "50001");
			}
			if (jsonparam == null) {
				return ServiceResponse.buildFailure(session, "50003");
			}
			jsonparam.put("ent_id", session.getEnt_id());
			StringBuffer buf = new StringBuffer();
			List<TopicHeadBean> alllist = new ArrayList<TopicHeadBean>();
			if(jsonparam.getString("billno")==null || jsonparam.getString("billno").equals("") || jsonparam.getString("billno").equals("0")){
				SimpleDateFormat datefmt = new SimpleDateFormat("yyyy-MM-dd");
				TopicHeadBean topic = new TopicHeadBean();
				topic.setPh_key(0L);
				topic.setBillno("0");
				topic.setTopicname("长期有效");
				topic.setSdate(datefmt.parse("2000-01-01"));
				topic.setEdate(datefmt.parse("2999-12-31"));
				alllist.add(topic);
			}
			Map<String, Object> map = new HashMap<String,Object>();
			map.put("ent_id",session.getEnt_id());
			map.put("corpid", jsonparam.get("corpid"));
			if(jsonparam.getString("mktid")!=null && !jsonparam.getString("mktid").equals("")){
				String[] ids = jsonparam.getString("mktid").split(",");
				map.put("mktid",ids);
				map.put("mktcount",ids.length);
				
			}
			if(jsonparam.getString("chid")!=null && !jsonparam.getString("chid").equals("")){
				String[] ids = jsonparam.getString("chid").split(",");
				map.put("chid",ids);
				map.put("chcount",ids.length);
			}
			if(jsonparam.getString("order_field")!=null && !jsonparam.getString("order_field").equals("") && isColumnName(jsonparam.getString("order_field"))){
				String ids = jsonparam.getString("order_field");
				ids = "topichead."+ids;
				map.put("order_field",ids);
				if(jsonparam.getString("order_direction")!=null && !jsonparam.getString("order_direction").equals("") && isOrderDirection(jsonparam.getString("order_direction"))){
					String ids2 = jsonparam.getString("order_direction").trim();
					map.put("order_direction",ids2);
				}
			}
			if(jsonparam.getString("billno")!=null && !jsonparam.getString("billno").equals("")){
				map.put("billno",jsonparam.getString("billno"));
			}
			if(jsonparam.getString("topicname")!=null && !jsonparam.getString("topicname").equals("")){
				map.put("topicname",jsonparam.getString("topicname"));
			}
			if(jsonparam.getString("$and")!=null && !jsonparam.getString("$and").equals("")){
				JSONArray aa = jsonparam.getJSONArray("$and");
				map.put("flag", true);
				for(int i=0;i<aa.size();i++){
					JSONObject temp = (JSONObject) aa.get(i);
					if(temp.getString("billno")!=null)map.put("billno",temp.getString("billno"));
					if(temp.getString("topicname")!=null)map.put("topicname",temp.getString("topicname"));
				}
			}
			SqlSessionTemplate db = getStorageOperations(FMybatisTemplate.class).getSqlSessionTemplate();
			List<TopicHeadBean> top = db.selectList("select_alltopic",map);
			alllist.addAll(top);
			JSONObject respdata = new JSONObject();
			respdata.put("total_results", top.size());
			respdata.put(getBeanTable(), alllist);
			return ServiceResponse.buildSuccess(respdata);
		} catch (ServiceException ex) {
			getLogger().error(ex.getMessage(), ex);
			return ServiceResponse.buildFailure(session, ex.getErrorCode(), ex.getMessage(), ex.getErrorArgs());
		}
	}
	
	/**
	 * This always throws ServiceException 10000 with the bill number as its argument, whatever the
	 * force flag, so no topic bill goes through audit.
	 */
	@Override
	public Object doBillAudit(BillAbstractHeadBean bill,ServiceSession session, boolean force) throws Exception {
		
		throw new ServiceException("10000","档期无需进行审核操作!",new Object[]{bill.getBillno()});
	}
	
	/**
	 * Like audit, cancel always throws with the bill number, independent of force.
	 */
	@Override
	public Object doBillCancel(BillAbstractHeadBean bill,ServiceSession session, boolean force) throws Exception {
		
		throw new ServiceException("10000","档期无需进行取消操作!",new Object[]{bill.getBillno()});
	}
	
	@Override
	@Transactional(propagation = Propagation.REQUIRED)
	public Object doDelete(AbstractEntityBean bean, String id, String... keys) throws Exception {
		// The parent delete runs first, and the usage check follows inside the same REQUIRED
		// transaction. A referencing event turns the call into a ServiceException instead of
		// returning val.
		Object val = super.doDelete(bean,id,keys);
		
		FStorageOperations storage = null;
		try {
			// 删除档期检查，档期是否正在被使用
			storage = getStorageOperations();
			BillAbstractHeadBean bill = (BillAbstractHeadBean)bean;
			// This matches events of the same enterprise whose tpid equals the bill number.
			// limit(1) is enough because any single hit blocks the delete, and its bill number is
			// reported in the message.
			Criteria criteria = Criteria.where("ent_id").is(bill.getEnt_id()).and("tpid").is(bill.getBillno());
			Query query = new Query(criteria);
			query.limit(1);
			PopEventHeadBean popevent = storage.selectOne(query,PopEventHeadBean.class);
			if(popevent != null){
				throw new ServiceException("10000","[{0}]档期已被[{1}]活动使用,不能删除!",new Object[]{bill.getBillno(),popevent.getBillno()});
			}
		} finally{
			if(storage != null){
				storage.destroy();
			}
		}
		return val;
	}
	
	@Override
	@Transactional(propagation = Propagation.REQUIRED)
	public Object doUpdate(AbstractEntityBean bean, Set<String> keys, String id, String... uniques) throws Exception {
		// The child propagation below runs only for TopicHeadBean; other beans just return the
		// parent result.
		Object obj = super.doUpdate(bean, keys, id, uniques);
		
		if (bean instanceof TopicHeadBean) {
			TopicHeadBean head = (TopicHeadBean) bean;
			FStorageOperations storage = null;
			try {
				// Storage is obtained lazily the first time either list is non-empty and then
				// reused by both loops. The finally block destroys it only if it was created.
				if (head.getTopicaccntdet() != null && head.getTopicaccntdet().size() > 0) {
					if (storage == null) {
						storage = getStorageOperations();
					}
					SimpleDateFormat datefmt = new SimpleDateFormat("yyyy-MM-dd");
					for (TopicAccntBean topicaccnt : head.getTopicaccntdet()) {
						// Rows without an account type are skipped, since cop_type is part of the
						// match.
						if (StringUtils.isEmpty(topicaccnt.getAccnttype())){
							continue;
						}
						// Long.parseLong requires a numeric bill number; a non-numeric one throws
						// NumberFormatException. Only coupon results with resulttype "1" or "2"
						// are updated.
						Criteria criteria = Criteria.where("ent_id").is(head.getEnt_id())
								.and("evt_scd").is(Long.parseLong(head.getBillno())).and("cop_type").is(topicaccnt.getAccnttype());
						criteria = criteria.orOperator(Criteria.where("resulttype").is("1"), Criteria.where("resulttype").is("2"));
						Query query = new Query(criteria);
						Update upt = new Update();
						upt.set("gain_use_scope", topicaccnt.getUsescope());
						upt.set("validity_mode", topicaccnt.getValidity_mode());
						upt.set("validity_days", topicaccnt.getValidity_days());
						// Null validity dates are written as empty strings. Set dates are written
						// as yyyy-MM-dd text, for example 2024-05-01 at any time of day becomes
						// "2024-05-01".
						upt.set("validity_sdate", topicaccnt.getValidity_sdate()!=null?datefmt.format(topicaccnt.getValidity_sdate()):"");
						upt.set("validity_edate", topicaccnt.getValidity_edate()!=null?datefmt.format(topicaccnt.getValidity_edate()):"");
						upt.set("validity_exttime", topicaccnt.getExptime());
						storage.update(query, upt, EvtResultCouponBean.class);
					}
				}
				if (head.getTopicprioritydet() != null && head.getTopicprioritydet().size() > 0) {
					if(storage == null) {
						storage = getStorageOperations();
					}
					// The same storage object that ran the Query updates is cast to
					// FMybatisTemplate to issue SQL updates.
					SqlSessionTemplate db = ((FMybatisTemplate) storage).getSqlSessionTemplate();
					Map<String, Object> map = new HashMapCase();
					for (TopicPriorityBean pri : head.getTopicprioritydet()) {
						if (StringUtils.isEmpty(pri.getPopdimension())) {
							continue;
						}
						// One map is reused across rows, so it is cleared first to drop the
						// previous row's values.
						map.clear();
						map.put("ent_id", head.getEnt_id());
						map.put("evt_scd", Long.parseLong(head.getBillno()));
						map.put("prikey", pri.getPopdimension());
						// The priority keeps only the last digit of rowno, scaled by 10. Rowno 13
						// gives 30 and rowno 7 gives 70, so non-negative row numbers map into 0 to
						// 90.
						map.put("pri", pri.getRowno() % 10 * 10);
						db.update("bill.work.update_EventPri", map);
					}
				}
			} finally {
				if (storage != null) {
					storage.destroy();
				}
			}
		}
		return obj;
	}
	
}
