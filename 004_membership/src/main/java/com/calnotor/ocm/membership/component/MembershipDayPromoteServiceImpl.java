/*
 * Loads, saves and duplicates a PopEventHeadBean promotion bill on top of the generic bill service
 * it extends. JSON passes through PayPromoteService on the way in (toSave) and on the way out
 * (toGet). get looks a bill up by its id key or by billno within the session's enterprise and
 * returns it under the table name. copy reads a bill through the inherited get and strips
 * identity, numbering, audit and timestamp fields from the head and from each detail row. It then
 * resets the copy to status N with the current user as inputer and inserts it under a fresh id,
 * using getFirstMatchingIndex to peel off the outer table-name key.
 */
package com.calnotor.ocm.membership.component;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.calnotor.ocm.membership.entity.PopEventHeadBean;
import com.calnotor.ocm.membership.service.PayPromoteService;
import com.calnotor.ocp.common.billservice.BillCommonServiceImpl;
import com.calnotor.ocp.common.entity.ServiceResponse;
import com.calnotor.ocp.common.entity.ServiceSession;
import com.calnotor.ocp.common.exception.ServiceException;
import com.calnotor.ocp.common.util.StorageUtils;
import com.calnotor.ocp.common.util.UniqueID;

import java.lang.reflect.Field;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.StringUtils;

public class MembershipDayPromoteServiceImpl extends BillCommonServiceImpl<PopEventHeadBean> {
    @Autowired PayPromoteService payPromoteService;

    @Override
    @Transactional
    public ServiceResponse save(ServiceSession session, String param) throws Exception {
        // The raw text is parsed so toSave can adjust it before the inherited save reads it again
        // as a string. The Transactional wrapper covers both steps.
        JSONObject obj = JSON.parseObject(param);
        obj = payPromoteService.toSave(session,obj);
        return super.save(session, obj.toString());
    }
    @Override
    public ServiceResponse get(ServiceSession session, JSONObject jsonparam) throws Exception {
        try {
            if (session == null) return ServiceResponse.buildFailure(session, "50001");
            // Spring's isEmpty(Object) only tests for null or the empty string, so in effect this
            // rejects a null parameter object.
            if (StringUtils.isEmpty(jsonparam)) return ServiceResponse.buildFailure(session, "50003");

            String idkey = getIdKey();
            String table = getBeanTable();

            // The lookup fails only when both the id key and billno are missing or empty; either
            // one alone is enough to find the bill.
            if ((!jsonparam.containsKey(idkey) || StringUtils.isEmpty(jsonparam.get(idkey))) &&
                    (!jsonparam.containsKey("billno") || StringUtils.isEmpty(jsonparam.get("billno")))) {
                return ServiceResponse.buildFailure(session, "50004", "{0} {1} is empty", new Object[]{table, idkey});
            }
            // This overrides any ent_id sent in the request, so the search is scoped to the
            // session's enterprise.
            jsonparam.put("ent_id", session.getEnt_id());

            Object obj = null;
            System.out.println(getBeanClass());
            // When there is no fields entry (absent, null or empty), the whole bean is loaded;
            // otherwise the map-returning search is used.
            if (StringUtils.isEmpty(jsonparam.get("fields"))) {
                obj = doSearchOne(jsonparam, getBeanClass());
            } else {
                obj = doSearchOneForMap(jsonparam, getBeanClass());
            }

            if (obj == null)
                return ServiceResponse.buildFailure(session, "10003", "{0} {1} [{2}] does not exist",
                        new Object[]{table, idkey, jsonparam.getLong(idkey)});

            obj = filter(obj, getBeanClass());

            // Dates are written as yyyy-MM-dd and the text is parsed back, so toGet works on a
            // plain JSONObject whose dates are strings.
            String objStr = JSON.toJSONStringWithDateFormat(obj,"yyyy-MM-dd",SerializerFeature.WriteDateUseDateFormat);
            JSONObject jsonObject = JSON.parseObject(objStr);
            jsonObject = payPromoteService.toGet(session,jsonObject);

            JSONObject respdata = new JSONObject();
            respdata.put(table, jsonObject);
            return ServiceResponse.buildSuccess(respdata);

        } catch (ServiceException ex) {
            getLogger().error(ex.getMessage(), ex);
            return ServiceResponse.buildFailure(session, ex.getErrorCode(), ex.getMessage(),ex.getErrorArgs());
        }
    }
    
    
    public ServiceResponse copy(ServiceSession session,JSONObject jsonparam) throws Exception
    {
    	PopEventHeadBean bean = null;
		JSONArray returnarray = new JSONArray();
		// super.get runs the inherited lookup rather than this class's override, so toGet is not
		// applied to the source data. Its data must be a JSONObject keyed by the table name.
		ServiceResponse response = super.get(session, jsonparam);
	
		JSONObject data = (JSONObject)response.getData();
		
		String datas = data.toJSONString();
		// 去掉外层的表名键，取出其对应的对象
		int s = getFirstMatchingIndex(datas, ":");
		String subst = datas.substring(s + 1, datas.length() - 1);
		
		JSONObject json = JSON.parseObject(subst);
		JSONObject newjson=new JSONObject();
		JSONArray newJsonArray=null;
		
		// Identity, bill number, status, timestamp, audit, cancel and inputer fields are dropped
		// so the copy starts as a new unaudited draft; inputer is set again just below.
		json.remove("billno");
		json.remove("billsgno");
		json.remove("ph_key");
		json.remove("billstatus");
		json.remove("ph_timestamp");
		json.remove("auditor");
		json.remove("auditor_name");
		json.remove("auditdate");
		json.remove("canceler");
		json.remove("canceler_name");
		json.remove("canceldate");
		json.remove("inputer");
		json.remove("inputer_name");
		                       
		// A missing user code, or "0", is recorded as admin. Otherwise the inputer name is built
		// as [code] followed by the user name, falling back to the administrator label.
		if(session.getUser_code()==null||session.getUser_code().equals("0")) {
			json.put("inputer", "admin");
			json.put("inputer_name", "[admin]系统管理员");
		}else {
			json.put("inputer", session.getUser_code());
			json.put("inputer_name","["+json.get("inputer")+"]"+(session.getUser_name()==null?"系统管理员":session.getUser_name()));
		}
	
		json.put("billstatus", "N");
		
		// Any value whose text contains "[{" is parsed as an array of detail rows, and each row
		// loses ph_key, billno and ph_timestamp so no row keeps the source bill's keys. Other
		// values are copied unchanged, and null values are skipped, so they are absent from the
		// copy.
		Set<String> keySet = json.keySet();
		for (String key : keySet) {
			if(json.get(key)==null)continue;
			String detailjson = json.get(key).toString();
			if(detailjson.contains("[{")) {
				// 删除明细里面的字段
				JSONArray jsonArray = JSON.parseArray(detailjson);
				newJsonArray = new JSONArray();
				for(int i=0;i<jsonArray.size();i++) {
					JSONObject parseObject = JSON.parseObject(jsonArray.get(i).toString());
					parseObject.remove("ph_key");
					parseObject.remove("billno");
					parseObject.remove("ph_timestamp");
					newJsonArray.add(parseObject);			
				}
				if(!newjson.containsKey(key))
					newjson.put(key,newJsonArray);
			}else {
				if(!newjson.containsKey(key))
				newjson.put(key, json.get(key));
			}
		}
		bean = StorageUtils.parseBeanObject(newjson, getBeanClass());
	
		String idkey = getIdKey();

		// The bean gets a new id from UniqueID, then initInsertMember fills its insert-time
		// members from the session before doAdd stores it.
		getIdField().set(bean, UniqueID.getUniqueID());
		bean.initInsertMember(session);

		JSONObject jsn = new JSONObject();
		// The value returned by doAdd is reported under the id key.
		jsn.put(idkey, doAdd(bean, idkey, getUniqueKeys()));

		String[] rtnfields = this.getReturnFields();

		// Only a null array is skipped here. Each listed return field is read from the stored bean
		// by reflection and added to the single response object.
		if(!StringUtils.isEmpty(rtnfields)) {
			for (String rtnfield : rtnfields) {
			    Field fld = bean.fetchDeclaredField(rtnfield);
			    Object obj = fld.get(bean);
			    jsn.put(rtnfield, obj);
			}
		}

		returnarray.add(jsn);
		return ServiceResponse.buildSuccess(returnarray);
    }
    /**
     * This is a naive substring search: on a mismatch, the input index restarts one past where the
     * partial match began. It returns the start of the first occurrence, or -1. For example,
     * "xabab" with "ab" matches at indexes 1 and 2, leaving inputIndex at 3, so the result is 3 -
     * 2 = 1; "ab:c" with ":" gives 3 - 1 = 2. An empty query skips the loop and returns -1.
     */
    public int getFirstMatchingIndex(String input, String query) {
        char[] inputChars = input.toCharArray();
        char[] queryChars = query.toCharArray();

        int inputLength = input.length();
        int queryLength = query.length();

        int inputIndex = 0;
        int queryIndex = 0;

        while (inputIndex < inputLength && queryIndex < queryLength) {
            if (inputChars[inputIndex] == queryChars[queryIndex]) {
                queryIndex++;
                inputIndex++;
            } else {
                inputIndex = inputIndex - queryIndex + 1;
                queryIndex = 0;
            }
        }
        int returnint = -1;
        if (queryIndex == queryLength) {
        	if(queryLength>1)
           		returnint = inputIndex - queryLength;
        	else
        		returnint=	inputIndex - 1;
        }
        return returnint;
    }
}
