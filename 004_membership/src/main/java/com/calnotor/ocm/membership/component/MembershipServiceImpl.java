/*
 * Reads, saves and deletes a tenant's membership bases together with their levels, ranges and
 * marketing details. Every query is filtered by the tenant's ent_id. The service uses two stores.
 * Storage Criteria queries look up rows by basecode or code, and named MyBatis selects return
 * tree, grade and equity data. Read results come back wrapped in a ServiceResponse map. Saves and
 * deletes always update the tag service first, so a tag failure stops the work before any rows
 * change.
 */
package com.calnotor.ocm.membership.component;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.calnotor.ocm.membership.entity.MembershipBaseBean;
import com.calnotor.ocm.membership.entity.MembershipBaseMktdetail;
import com.calnotor.ocm.membership.entity.MembershipBaseRange;
import com.calnotor.ocm.membership.entity.MembershipBasetypeBean;
import com.calnotor.ocm.membership.entity.MembershipBasetypeEquity;
import com.calnotor.ocm.membership.entity.MembershipBasetypeGrade;
import com.calnotor.ocm.membership.intf.MembershipService;
import com.calnotor.ocm.membership.service.MembershipTagsService;
import com.calnotor.ocp.common.component.BasicComponentService;
import com.calnotor.ocp.common.entity.ServiceResponse;
import com.calnotor.ocp.common.entity.ServiceSession;
import com.calnotor.ocp.common.exception.ServiceException;
import com.calnotor.ocp.common.util.UniqueID;
import com.calnotor.omd.storage.FMybatisTemplate;
import com.calnotor.omd.storage.FStorageOperations;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

public class MembershipServiceImpl extends BasicComponentService<MembershipBaseBean> implements MembershipService{
	
	/**
	 * Tag service called before any rows are written or removed; a null or non-success response
	 * aborts the save or delete.
	 */
	@Autowired
	private MembershipTagsService tagService;	
	
	/**
	 * Receives the membershipbasetype array during doSave; it is not called when that array is
	 * absent or empty.
	 */
	@Autowired
	private MembershipBasetypeServiceImpl basetypeService;	

	@SuppressWarnings("unchecked")
	@Override
	public ServiceResponse selectMemberTreedata(ServiceSession session, JSONObject jsonparam) throws Exception {
		Map<String,Object> map = new HashMap<String,Object>();
		this.getStorageOperations(FMybatisTemplate.class).getSqlSessionTemplate();		
		// Writes ent_id into the caller's own jsonparam so the mapped statement can bind it
		// alongside the caller's filters.
		jsonparam.put("ent_id", session.getEnt_id());
		List<?> result = this.getStorageOperations(FMybatisTemplate.class).getSqlSessionTemplate().selectList("selectMembershipTreedata", jsonparam);
		map.put("memberlist", result);		
		return ServiceResponse.buildSuccess(map);
	}

	@SuppressWarnings("unchecked")
	@Override
	public ServiceResponse getDatabyCode(ServiceSession session, JSONObject jsonparam) throws Exception {		
		Map<String, Object> map = new HashMap<String, Object>();
		this.getStorageOperations(FMybatisTemplate.class).getSqlSessionTemplate();
		// Both statements below receive the same jsonparam, so grades and equities are filtered by
		// the same keys, ent_id included.
		jsonparam.put("ent_id", session.getEnt_id());
		List<?> result = this.getStorageOperations(FMybatisTemplate.class).getSqlSessionTemplate().selectList("searchGradeinfoByCode", jsonparam);
		map.put("grades", result);
		List<?> result2 = this.getStorageOperations(FMybatisTemplate.class).getSqlSessionTemplate().selectList("searchEquityinfoByCode", jsonparam);
		map.put("equitys", result2);
		return ServiceResponse.buildSuccess(map);
	}

	@Override
	public ServiceResponse getMemBaseByBasecode(ServiceSession session, JSONObject jsonparam) throws Exception {
		Map<String, Object> map = new HashMap<String, Object>();
		Criteria criteria = Criteria.where("ent_id").is(session.getEnt_id()).and("basecode").is(jsonparam.getString("basecode"));
		Query query = new Query(criteria);
		FStorageOperations storage = this.getStorageOperations();
		List<MembershipBaseBean> membershipBaseBeans = storage.select(query, MembershipBaseBean.class);
		// Flag 0 means at least one base with this basecode already exists for the tenant; flag 1
		// means none does.
		if(membershipBaseBeans.size() > 0) {
			map.put("flag", 0);
		}else{
			map.put("flag", 1);
		}
		return ServiceResponse.buildSuccess(map);
	}

	@Override
	public ServiceResponse deleteRange(ServiceSession session, JSONObject jsonparam) throws Exception {
		Criteria criteria = Criteria.where("ent_id").is(session.getEnt_id()).and("basecode").is(jsonparam.getString("basecode"));
		Query query = new Query(criteria);
		FStorageOperations storage = this.getStorageOperations();	
		// One query is reused for both classes because both are keyed by ent_id and basecode; the
		// base and its basetypes are left in place.
		storage.delete(query, MembershipBaseRange.class);
		storage.delete(query, MembershipBaseMktdetail.class);
		return ServiceResponse.buildSuccess("OK");
	}

	@Override
	public ServiceResponse selectBasetype(ServiceSession session, JSONObject jsonparam) throws Exception {
		Map<String, Object> map = new HashMap<String, Object>();
		Criteria criteria = Criteria.where("ent_id").is(session.getEnt_id()).and("basecode").is(jsonparam.getString("basecode"));
		Query query = new Query(criteria);
		FStorageOperations storage = this.getStorageOperations();
		List<MembershipBasetypeBean> membershipbasetype = storage.select(query, MembershipBasetypeBean.class);
		map.put("membershipbasetype", membershipbasetype);
		return ServiceResponse.buildSuccess(map);
	}

	@Override
	public ServiceResponse getDatabyBasecode(ServiceSession session, JSONObject jsonparam) throws Exception {
		Map<String, Object> map = new HashMap<String, Object>();
		Criteria criteria = Criteria.where("ent_id").is(session.getEnt_id()).and("basecode").is(jsonparam.getString("basecode"));
		Query query = new Query(criteria);
		FStorageOperations storage = this.getStorageOperations();
		List<MembershipBaseMktdetail> membershipbasemktdetail = storage.select(query, MembershipBaseMktdetail.class);
		List<MembershipBaseRange> membershipbaserange = storage.select(query, MembershipBaseRange.class);
		map.put("membershipbasemktdetail", membershipbasemktdetail);
		map.put("membershipbaserange", membershipbaserange);
		return ServiceResponse.buildSuccess(map);
	}
	
	/**
	 * Overload without a session: ent_id must come from jsonparam. It returns null when no base
	 * matches, and the child lookups are then skipped.
	 */
	public MembershipBaseBean getDatabyBasecode(JSONObject jsonparam) throws Exception {
		Map<String, Object> map = new HashMap<String, Object>();
		Criteria criteria = Criteria.where("ent_id").is(jsonparam.getString("ent_id"))
								.and("basecode").is(jsonparam.getString("basecode"));
		Query query = new Query(criteria);		
		FStorageOperations storage = this.getStorageOperations();
		MembershipBaseBean membership = storage.selectOne(query, MembershipBaseBean.class);		
		if(membership == null) return null;
		
		List<MembershipBaseMktdetail> membershipbasemktdetail = storage.select(query, MembershipBaseMktdetail.class);
		List<MembershipBaseRange> membershipbaserange = storage.select(query, MembershipBaseRange.class);
		
		// The null checks only guard the setters; an empty list is still attached, so callers get
		// an empty list rather than the bean's default.
		if(membershipbasemktdetail!=null) membership.setMembershipbasemktdetail(membershipbasemktdetail);
		if(membershipbaserange!=null) membership.setMembershipbaserange(membershipbaserange);
		return membership;
	}
	
	@Override
	public ServiceResponse checkLevel(ServiceSession session, JSONObject jsonparam) throws Exception {
		Map<String, Object> map = new HashMap<String, Object>();
		// Matches the basetype's own code field, not basecode, so flag 0 means this level code is
		// already taken for the tenant.
		Criteria criteria = Criteria.where("ent_id").is(session.getEnt_id()).and("code").is(jsonparam.getString("code"));
		Query query = new Query(criteria);
		FStorageOperations storage = this.getStorageOperations();
		List<MembershipBasetypeBean> membershipbasetype = storage.select(query, MembershipBasetypeBean.class);
		if(membershipbasetype.size() > 0) {
			map.put("flag", 0);
		}else{
			map.put("flag", 1);
		}

		return ServiceResponse.buildSuccess(map);
	}

	@Override
	@Transactional(propagation = Propagation.REQUIRED)
	public JSONArray doSave(ServiceSession session, JSONArray jsona) throws Exception {
		FStorageOperations storage = null;
		
		try {
			// Only element 0 is read for tags, ranges, marketing details and basetypes, while the
			// whole array goes to super.doSave at the end.
			JSONObject obj = JSONObject.parseObject(jsona.getString(0));
			
			ServiceResponse response = tagService.saveMembership(session, obj);
			// Any non-success code, compared case-insensitively, counts as failure, so nothing is
			// inserted unless tags were saved.
			if(response == null || !response.getReturncode().equalsIgnoreCase(ServiceResponse.SUCCESS)){//会员标签保存失败
				throw new ServiceException("50000","保存会籍标签失败");
			}
			
			JSONArray rangearray = obj.getJSONArray("membershipbaserange");
			JSONArray mktarray = obj.getJSONArray("membershipbasemktdetail");
			
			storage = this.getStorageOperations();	
			// If membershipbaserange is missing, rangearray is null and size() throws; the catch
			// below reports that as the generic save failure.
			for(int i=0;i<rangearray.size();i++) {
				JSONObject json = rangearray.getJSONObject(i);
				MembershipBaseRange membershipbaserange = json.toJavaObject(MembershipBaseRange.class);
				membershipbaserange.setPh_key(UniqueID.getUniqueID());
				membershipbaserange.setEnt_id(session.getEnt_id());
				// Rowno records each range's position in the submitted array, so three ranges get
				// 0, 1 and 2. Marketing details get no rowno.
				membershipbaserange.setRowno(Long.valueOf(i));
				membershipbaserange.setPh_timestamp(new Date());
				storage.insert(membershipbaserange);
			}
			for(int i=0;i<mktarray.size();i++){
				JSONObject json = mktarray.getJSONObject(i);
				MembershipBaseMktdetail membershipbasemktdetail = json.toJavaObject(MembershipBaseMktdetail.class);
				// Each child row gets a fresh key, the session's ent_id and the current time,
				// replacing any such values sent by the client.
				membershipbasemktdetail.setPh_key(UniqueID.getUniqueID());
				membershipbasemktdetail.setEnt_id(session.getEnt_id());
				membershipbasemktdetail.setPh_timestamp(new Date());
				storage.insert(membershipbasemktdetail);
			}
			
			JSONArray basetypearray = obj.getJSONArray("membershipbasetype");
			// Every basetype object is saved; an absent or empty array skips this step.
			if(basetypearray!=null && basetypearray.size()>0)
			   basetypeService.doSave(session, basetypearray);			
			// The parent saves the base bean(s) from the full array, and its result is what the
			// caller receives.
			return super.doSave(session, jsona);
		}catch(Exception e){
			// Every failure, including the tag ServiceException above, is replaced by this one
			// generic code and message, so the original cause is not passed on.
			throw new ServiceException("50000", "保存会籍失败");
		}finally {
			// Storage is released only if it was obtained; it was not when tag saving failed.
			if(storage != null) storage.destroy();
		}
	}

	@Override
	@Transactional
	public ServiceResponse deleteMembership(ServiceSession session, JSONObject jsonparam) throws Exception {
		FStorageOperations storage = null;
		
		// A null dmark throws here, outside both try blocks. A value other than "1" or "2" deletes
		// nothing and still returns success.
		if(jsonparam.getString("dmark").equals("1")){
			try {			
				ServiceResponse response = tagService.deleteMembership(session, jsonparam);
				if(response == null || !response.getReturncode().equalsIgnoreCase(ServiceResponse.SUCCESS)){//会员标签删除失败
					throw new ServiceException("50000","删除会籍标签失败");
				}
				
				// For a whole-base delete the request's code is matched against basecode, clearing
				// all six collections for that base.
				Criteria criteria = Criteria.where("ent_id").is(session.getEnt_id()).and("basecode").is(jsonparam.getString("code"));
				Query query = new Query(criteria);
				storage = this.getStorageOperations();
				storage.delete(query, MembershipBaseBean.class);
				storage.delete(query, MembershipBasetypeBean.class);
				storage.delete(query, MembershipBaseRange.class);
				storage.delete(query, MembershipBaseMktdetail.class);
				storage.delete(query, MembershipBasetypeGrade.class);			
				storage.delete(query, MembershipBasetypeEquity.class);
			}catch(Exception e){
				throw new ServiceException("50000", "删除会籍失败");
			}finally{
				if(storage != null) storage.destroy();
			}
		}else if(jsonparam.getString("dmark").equals("2")){
			try {
				ServiceResponse response = tagService.deleteMembershipType(session, jsonparam);
				if(response == null || !response.getReturncode().equalsIgnoreCase(ServiceResponse.SUCCESS)){//删除会员等级标签失败
					throw new ServiceException("50000","删除会籍等级标签失败");
				}
				
				// For a level delete the same code is matched against the code field, so only that
				// level's basetype, grade and equity rows go. Ranges and marketing details stay.
				Criteria criteria = Criteria.where("ent_id").is(session.getEnt_id()).and("code").is(jsonparam.getString("code"));
				Query query = new Query(criteria);
				storage = this.getStorageOperations();
				storage.delete(query, MembershipBasetypeBean.class);
				storage.delete(query, MembershipBasetypeGrade.class);			
				storage.delete(query, MembershipBasetypeEquity.class);
			}catch(Exception e){
				// Any error in this branch, tag failure included, surfaces as this single
				// level-delete message.
				throw new ServiceException("50000", "删除会籍等级失败");
			}finally{
				if(storage != null) storage.destroy();
			}
		}		
		return ServiceResponse.buildSuccess("Ok");
	}

}
