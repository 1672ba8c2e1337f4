/*
 * Maintains membership tag definitions and customer tag assignments by calling remote tag services
 * through RestClientUtils. The two save methods first search for an existing key or tag. They mark
 * the record "U" with the found ph_key, or "I" when the search returns an empty list, then send it
 * as a one-element JSON array to the matching save service. The two delete methods run the same
 * search but need a ph_key before they call the delete service. setCustTags skips the search and
 * posts one customer tag entry directly; the methods share no state.
 */
package com.calnotor.ocm.membership.service.impl;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.calnotor.ocm.membership.common.MembershipConstant;
import com.calnotor.ocm.membership.service.MembershipTagsService;
import com.calnotor.ocp.common.component.BasicComponent;
import com.calnotor.ocp.common.entity.ServiceResponse;
import com.calnotor.ocp.common.entity.ServiceSession;
import com.calnotor.ocp.common.exception.ServiceException;
import com.calnotor.ocp.common.util.RestClientUtils;

import org.springframework.stereotype.Service;

/**
 * 会员标签设置
 */
@Service
public class MembershipTagsServiceImpl extends BasicComponent implements MembershipTagsService {

	/**
	 * 设置会籍标签
	 * @param session       调用服务所有用到的初始化参数
	 * @param jsonparam     服务传入参数
	 * @return ServiceResponse
	 */
	@Override
	public ServiceResponse saveMembership(ServiceSession session, JSONObject jsonparam) throws Exception {
		checkPara(session, jsonparam);

		String basecode =getParamWithCheck(jsonparam, "basecode", true, "");
		// rckey is both the search filter and, once enriched, the record that is saved, so the
		// ckey and nrcktyp used for the lookup are the same values written back.
		JSONObject rckey = new JSONObject();
		rckey.put("ckey", basecode);//标签ID
		rckey.put("nrcktyp", MembershipConstant.KeyCode.MembershipKey);

		ServiceResponse response = RestClientUtils.getRestUtils().sendRequest(session, "ocm.tags.rckeys.search", rckey.toJSONString());
		// A null response, a non-success code, or data without an rckeys array leaves flag unset,
		// and the check below turns that into a ServiceException. If several rows match, only the
		// first row's ph_key is used.
		if (response != null && response.getReturncode().equalsIgnoreCase(ServiceResponse.SUCCESS)){
	   		JSONObject data = (JSONObject)response.getData();
	        if (data.containsKey("rckeys") && data.get("rckeys") instanceof JSONArray){
	        	JSONArray rckeys = data.getJSONArray("rckeys");
	        	// Example: the search returns one row with ph_key "k1", giving flag "U" and ph_key
	        	// "k1" (update); an empty list gives flag "I" (insert).
	        	if (rckeys.size() > 0){
	        		rckey.put("flag","U");
	        		rckey.put("ph_key",rckeys.getJSONObject(0).getString("ph_key"));
	        	}else{
	        		rckey.put("flag","I");
	        	}
	        }
		}
		if (!rckey.containsKey("flag")){
			throw new ServiceException("50000", "会籍标签服务异常");
		}
		// ckey is written again from the same basecode, so ccode and ckey both end up equal to
		// basecode. cname comes from base_name.
		rckey.put("ccode", getParamWithCheck(jsonparam, "basecode", true, ""));//标签编码
    	rckey.put("ckey",  getParamWithCheck(jsonparam, "basecode", true, ""));//键值编码
		rckey.put("cname", getParamWithCheck(jsonparam, "base_name", true, ""));//键值说明
    	// The group and category codes are fixed here and never come from the input.
    	rckey.put("nrckgrp", "11210");//标签组
    	rckey.put("nrckrak", "11311");//会籍标签

		// The save service takes an array, which here holds the single record.
		JSONArray array = new JSONArray();
		array.add(rckey);
    	return RestClientUtils.getRestUtils().sendRequest(session, "ocm.tags.rckeys.save", array.toJSONString());
	}

	/**
	 * 设置等级标签
	 * @param session       调用服务所有用到的初始化参数
	 * @param jsonparam     服务传入参数
	 * @return ServiceResponse
	 */
	@Override
	public ServiceResponse saveMembershipType(ServiceSession session, JSONObject jsonparam) throws Exception {
		checkPara(session, jsonparam);
		String basecode = getParamWithCheck(jsonparam, "basecode", true, "");
		String code = getParamWithCheck(jsonparam, "code", true, "");

		JSONArray array = new JSONArray();
		// The level tag is looked up by ckey (basecode) together with ccode (code), so the pair
		// identifies it.
		JSONObject rctag = new JSONObject();
		rctag.put("ckey", basecode);
	  	rctag.put("ccode", code);
	 	ServiceResponse response = RestClientUtils.getRestUtils().sendRequest(session, "ocm.tags.rctags.search", rctag.toJSONString());
	    if (response != null && response.getReturncode().equalsIgnoreCase(ServiceResponse.SUCCESS)){
	     	JSONObject data = (JSONObject)response.getData();
	        if (data.containsKey("rctags") && data.get("rctags") instanceof JSONArray){
	           JSONArray rctags = data.getJSONArray("rctags");
	           // Same decision as for keys: a match gives "U" with the first row's ph_key, an
	           // empty list gives "I".
	           if (rctags.size() > 0){
	              rctag.put("flag","U");
	              rctag.put("ph_key",rctags.getJSONObject(0).getString("ph_key"));
	           }else{
	              rctag.put("flag","I");
	           }
	        }
	     }
	     if (!rctag.containsKey("flag")){
	        throw new ServiceException("50000", "会籍标签服务异常");
		}
	 	// ntag is plain string concatenation: basecode "M1" and code "02" give "M102". npop is
	 	// always 1.
	 	rctag.put("ntag", basecode+code);
	 	rctag.put("npop",1);
	 	rctag.put("cname", getParamWithCheck(jsonparam, "name", true, ""));
		array.add(rctag);
		return RestClientUtils.getRestUtils().sendRequest(session, "ocm.tags.rctags.save", array.toJSONString());
	}

	/**
	 * 取消会籍标签
	 * @param session       调用服务所有用到的初始化参数
	 * @param jsonparam     服务传入参数
	 * @return ServiceResponse
	 */
	@Override
	public ServiceResponse deleteMembership(ServiceSession session, JSONObject jsonparam) throws Exception {
		checkPara(session, jsonparam);
		String basecode = getParamWithCheck(jsonparam, "basecode", true, "");
		JSONObject rckey = new JSONObject();
		rckey.put("ckey", basecode);
		rckey.put("nrcktyp", MembershipConstant.KeyCode.MembershipKey);
		// The lookup filter is the same as in saveMembership, so a key saved there is found here.
		ServiceResponse response = RestClientUtils.getRestUtils().sendRequest(session, "ocm.tags.rckeys.search", rckey.toJSONString());
		if (response != null && response.getReturncode().equalsIgnoreCase(ServiceResponse.SUCCESS)){
			JSONObject data = (JSONObject)response.getData();
			if (data.containsKey("rckeys") && data.get("rckeys") instanceof JSONArray){
				JSONArray rckeys = data.getJSONArray("rckeys");
				if (rckeys.size() > 0){
					rckey.put("ph_key",rckeys.getJSONObject(0).getString("ph_key"));
				}
			}
		}
		// ph_key is present only when the search succeeded and returned at least one row.
		// Otherwise the method throws before any delete request is sent.
		if (!rckey.containsKey("ph_key")){
			throw new ServiceException("50000", "会籍标签不存在");
		}
    	// Delete receives a single object, not an array, carrying ckey, nrcktyp and the found
    	// ph_key.
    	return RestClientUtils.getRestUtils().sendRequest(session, "ocm.tags.rckeys.delete", rckey.toJSONString());
	}

	/**
	 * 取消标签
	 * @param session       调用服务所有用到的初始化参数
	 * @param jsonparam     服务传入参数
	 * @return ServiceResponse
	 */
	@Override
	public ServiceResponse deleteMembershipType(ServiceSession session, JSONObject jsonparam) throws Exception {
		checkPara(session, jsonparam);
		String basecode = getParamWithCheck(jsonparam, "basecode", true, "");
		String code = getParamWithCheck(jsonparam, "code", true, "");

		JSONArray array = new JSONArray();
		JSONObject rctag = new JSONObject();
		rctag.put("ckey", basecode);
	  	rctag.put("ccode", code);
	 	ServiceResponse response = RestClientUtils.getRestUtils().sendRequest(session, "ocm.tags.rctags.search", rctag.toJSONString());
	    if (response != null && response.getReturncode().equalsIgnoreCase(ServiceResponse.SUCCESS)){
	     	JSONObject data = (JSONObject)response.getData();
	        if (data.containsKey("rctags") && data.get("rctags") instanceof JSONArray){
	           JSONArray rctags = data.getJSONArray("rctags");
	           if (rctags.size() > 0){
		  			rctag.put("ph_key",rctags.getJSONObject(0).getString("ph_key"));
	           }
	        }
	     }
	     if (!rctag.containsKey("ph_key")){
	        throw new ServiceException("50000", "会籍等级标签不存在");
		 }
		 // The delete request carries ckey, ccode and the first matching ph_key.
		 return RestClientUtils.getRestUtils().sendRequest(session, "ocm.tags.rctags.delete", rctag.toJSONString());
	}

	/**
	 * 加入会员标签
	 * @param session       调用服务所有用到的初始化参数
	 * @param jsonparam     服务传入参数
	 * @return ServiceResponse
	 */
	@Override
	public ServiceResponse setCustTags(ServiceSession session, JSONObject jsonparam) throws Exception {
		String channel_id =getParamWithCheck(jsonparam, "channel_id", true, "");
		String cid = getParamWithCheck(jsonparam, "cid", true, "");
		String basecode =getParamWithCheck(jsonparam, "basecode", true, "");
		String code =getParamWithCheck(jsonparam, "code", true, "");
		String sta_date = getParamWithCheck(jsonparam, "sta_date", true, "");
		String end_date = getParamWithCheck(jsonparam, "end_date", true, "");
		String order_no = getParamWithCheck(jsonparam, "order_no", true, "");

		// One tag entry: key is basecode, value is code, valid from sta_date to end_date.
		JSONObject JSONtag=new JSONObject();
		JSONtag.put("key",basecode);
		JSONtag.put("value",code);
		JSONtag.put("sta_date",sta_date);
		JSONtag.put("end_date",end_date);

		String custsvr="ocm.tags.cust.setMembershipTag";

		JSONObject param=new JSONObject();
		param.put("channel_id",channel_id);
		param.put("cid",cid);
		param.put("order_no",order_no);
		JSONArray JSONArrtag = new JSONArray();
		JSONArrtag.add(JSONtag);
		param.put("cust_tags",JSONArrtag);
		// The customer id is also recorded as the inputer.
		param.put("inputer",cid);

		// This call is addressed by the session's ent_id rather than by the session object used in
		// the other methods.
		ServiceResponse response = RestClientUtils.getRestUtils().sendRequest(Long.valueOf(session.getEnt_id()), custsvr, param.toJSONString());

		// Any non-success return code becomes a ServiceException, so callers only ever receive a
		// successful response.
		if(!ServiceResponse.SUCCESS.equals(response.getReturncode())){
			throw new ServiceException("50000", "购买会籍更新标签失败:");
		}
		return response;
	}
}
