/*
 * Stores membership base types together with their grade and equity rows, and looks up a
 * customer's membership tags through remote services. saveBasetype turns its input into an array
 * and hands it to doSave. For each element, doSave first saves a tag through MembershipTagsService
 * and then inserts the element's grade and equity rows; after the loop, the parent class saves the
 * base type records. deleteGradeAndEquity removes the grade and equity rows of one base type and
 * level within the session's enterprise. searchMember chains an auth call and a tag call, passing
 * the cid returned by the first into the second.
 */
package com.calnotor.ocm.membership.component;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.calnotor.ocm.membership.common.MembershipConstant;
import com.calnotor.ocm.membership.entity.MembershipBasetypeBean;
import com.calnotor.ocm.membership.entity.MembershipBasetypeEquity;
import com.calnotor.ocm.membership.entity.MembershipBasetypeGrade;
import com.calnotor.ocm.membership.intf.MembershipBasetypeService;
import com.calnotor.ocm.membership.service.MembershipTagsService;
import com.calnotor.ocp.common.component.BasicComponentService;
import com.calnotor.ocp.common.entity.ServiceResponse;
import com.calnotor.ocp.common.entity.ServiceSession;
import com.calnotor.ocp.common.exception.ServiceException;
import com.calnotor.ocp.common.util.RestClientUtils;
import com.calnotor.ocp.common.util.UniqueID;
import com.calnotor.omd.storage.FStorageOperations;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

public class MembershipBasetypeServiceImpl extends BasicComponentService<MembershipBasetypeBean> implements MembershipBasetypeService{
	
	@Autowired
	private MembershipTagsService tagService;

	
	@Override
	public ServiceResponse deleteGradeAndEquity(ServiceSession session, JSONObject jsonparam)throws Exception {
		
		// Both deletes share this filter, so grade rows and equity rows are removed together for
		// one ent_id, basecode and code; the base type record itself is not touched.
		Criteria criteria = Criteria.where("ent_id").is(session.getEnt_id())
				.and("basecode").is(jsonparam.getString("basecode"))
				.and("code").is(jsonparam.getString("code"));
		Query query = new Query(criteria);

		FStorageOperations storage = getStorageOperations();
		storage.delete(query, MembershipBasetypeGrade.class);
		storage.delete(query, MembershipBasetypeEquity.class);

		return ServiceResponse.buildSuccess("OK");
	}

	@Override
	public ServiceResponse saveBasetype(ServiceSession session, JSONObject jsonparam) throws Exception {
		
		JSONArray jsonarray = null;
		// A payload may carry a batch under the bean table name. Without that key, the payload
		// itself is treated as one base type, so a single object and a batch reach doSave in the
		// same form.
		jsonarray = jsonparam.getJSONArray(getBeanTable());
		if (jsonarray == null) {
			jsonarray = new JSONArray();
			jsonarray.add(jsonparam);
		}
		
		this.doSave(session, jsonarray);
		return ServiceResponse.buildSuccess("OK");
	}
	
	@Override
	@Transactional(propagation= Propagation.REQUIRED)
	public JSONArray doSave(ServiceSession session, JSONArray jsona) throws Exception {
			FStorageOperations storage = null;
		try {

            //取出会籍对象，保存会员标签
            for (int k = 0; k < jsona.size(); k++) {
            // Reparsing the element's text yields a separate object, so reading from obj leaves
            // the entries in jsona unchanged for super.doSave.
            JSONObject obj = JSONObject.parseObject(jsona.getString(k));
            // The tag is saved before any rows of this element are written. A null response, or
            // any return code other than SUCCESS, aborts the whole batch.
            ServiceResponse response = tagService.saveMembershipType(session, obj);
            if (response == null || !response.getReturncode().equalsIgnoreCase(ServiceResponse.SUCCESS)) {
                throw new ServiceException("50000", "保存会籍等级标签失败", new Object[0]);
            }

			JSONArray gradearray = obj.getJSONArray("membershipbasetypegrade");
			JSONArray equityarray = obj.getJSONArray("membershipbaseequity");
			
			// One storage handle is opened when first needed, reused for every element, and
			// released in finally.
			if (storage == null) {
				storage = getStorageOperations();
			}
			
			if (gradearray != null) {
				for (int i = 0; i < gradearray.size(); i++) {
					JSONObject json = gradearray.getJSONObject(i);
					MembershipBasetypeGrade membershipbasetypegrade = json.toJavaObject(MembershipBasetypeGrade.class);
					// The key, enterprise id and timestamp are always set here, overwriting
					// whatever the input JSON carried for them; grade and equity rows are only
					// inserted, never updated.
					membershipbasetypegrade.setPh_key(UniqueID.getUniqueID());
					membershipbasetypegrade.setEnt_id(session.getEnt_id());
					membershipbasetypegrade.setPh_timestamp(new Date());
					storage.insert(membershipbasetypegrade);
				}
			}
			
			if (equityarray != null) {
				for (int i = 0; i < equityarray.size(); i++) {
					JSONObject json = equityarray.getJSONObject(i);
					MembershipBasetypeEquity membershipbaseequity = json.toJavaObject(MembershipBasetypeEquity.class);
					membershipbaseequity.setPh_key(UniqueID.getUniqueID());
					membershipbaseequity.setEnt_id(session.getEnt_id());
					membershipbaseequity.setPh_timestamp(new Date());
					storage.insert(membershipbaseequity);
				}
			}
			
            }
			// Reached only after the tag, grade and equity writes have succeeded for every
			// element.
			return super.doSave(session, jsona);
		} catch(Exception e) {
			throw new ServiceException("50000", "保存会籍等级失败", new Object[0]);
		} finally {
			if (storage != null) {
				storage.destroy();
			}
		}
	}

    public ServiceResponse searchMember(ServiceSession session, JSONObject jsonparam) {
        Map<String, Object> map = new HashMap<>();
        JSONObject auObj = new JSONObject();
        try {
            // The auth response data must contain a cid. A null data value throws, and the catch
            // turns that into code 50000 carrying the original message.
            ServiceResponse sendRequest = RestClientUtils.getRestUtils().sendRequest(session, "ocm.info.main.auth",
                    jsonparam.toJSONString());
            //获取会员信息
            JSONObject custTag = JSON.parseObject(sendRequest.getData().toString());
            String cid = custTag.getString("cid");

            auObj.put("cid", cid);
            // The tag lookup always uses channel POS and the membership key, whatever channel the
            // caller used.
            auObj.put("channel_id", "POS");
            auObj.put("nrcktyp", MembershipConstant.KeyCode.MembershipKey);
            ServiceResponse crResponse = RestClientUtils.getRestUtils().sendRequest(session, "ocm.tags.cust.getmembershiptag",
                    auObj.toJSONString());
            //获取会员的会籍标签列表
            Object cdata = crResponse.getData();
            JSONObject cobj = JSON.parseObject(cdata.toString());
            JSONArray membershiplist = cobj.getJSONArray("membershiplist");

            map.put("membershiplist", membershiplist);
            map.put("cust", custTag);
        } catch (Exception e) {
            e.printStackTrace();
            throw new ServiceException("50000", "查找会员会籍失败:{0}", new Object[] {e.getMessage()});
        }

        return ServiceResponse.buildSuccess(map);
    }


}
