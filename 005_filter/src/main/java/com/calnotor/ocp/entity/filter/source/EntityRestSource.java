/*
 * Loads a lookup map for a virtual field from a REST service. The URI is taken from the field's
 * type, or from its batch text when the type is empty, and the request body is the field's fetch
 * JSON or an empty object. The request goes out with the current `ServiceSession`, and each
 * returned row's key fields, concatenated, map to its `getTo` field. `batch` delegates to `fetch`,
 * passing only the first bean, and a non-success return code yields an empty map.
 */
package com.calnotor.ocp.entity.filter.source;

import com.alibaba.fastjson.JSONObject;
import com.calnotor.ocp.common.entity.ServiceResponse;
import com.calnotor.ocp.common.entity.ServiceSession;
import com.calnotor.ocp.common.rest.ServiceRestReflect;
import com.calnotor.ocp.common.util.RestClientUtils;
import com.calnotor.ocp.entity.filter.IEntitySource;
import com.calnotor.ocp.entity.filter.VirtualField;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.env.Environment;

public class EntityRestSource implements IEntitySource {

	@Autowired
	private Environment env;
	
	@Override
	public void init() {}
	
	@Override
	public Map<String, Object> batch(VirtualField v, List<Map<String, Object>> beans) {
		if (beans != null && !beans.isEmpty()) {
			// Only the first bean is passed on; any others are ignored.
			return fetch(v, beans.get(0));
		}
		return fetch(v, null);
	}

	@Override
	public Map<String, Object> fetch(VirtualField v, Map<String, Object> props) {
		String uri = v.getType();
		if (uri == null || "".equals(uri)) uri = v.getBatch();
		String method = v.getMethod();
		String json = v.getFetch();
		JSONObject param = null;
		if (json != null && json.length()>0) {
			param = JSONObject.parseObject(json);
		}else{
			param = new JSONObject();
		}
		Map<String, Object> data = new HashMap<String, Object>();
		ServiceSession session = (ServiceSession) ServiceRestReflect.getLocale().get();
		try {
			RestClientUtils client = RestClientUtils.getRestUtils();
			ServiceResponse response = client.sendRequest(session, uri, param.toJSONString());
			// A non-success return code ends the call with an empty map.
			if(!response.getReturncode().equals(ServiceResponse.SUCCESS)){
				return data;
			}
			Object rtn = response.getData();
			// Two response shapes are accepted: an object holding the row list under the method
			// name, or a bare list.
			if(rtn instanceof Map){
				// the row list sits under the configured method name
				List<Map<String,Object>> list = (List<Map<String,Object>>)((JSONObject)rtn).get(method);
				if(list != null && !list.isEmpty()){
					String[] vfs = v.getKey().split(",|\\|");
					for(Map<String,Object> e : list){						
						String key = ""; 
						for(int i=0;i<vfs.length;i++) {
							// Key names are used untrimmed, and a missing field appends "null";
							// fields "A1" and "EU" give the key "A1EU".
							key += String.valueOf(e.get(vfs[i]));
						}
						// Unlike the database source, a missing value is stored as null, and a
						// later duplicate key overwrites an earlier one.
						data.put(key, e.get(v.getTo()));
					}
				}
			}else if(rtn instanceof List){
				List<Map<String,Object>> list = (List<Map<String,Object>>)rtn;
				String[] vfs = v.getKey().split(",|\\|");
				for(Map<String,Object> e : list){
					String key = ""; 
					for(int i=0;i<vfs.length;i++) {
						key += String.valueOf(e.get(vfs[i]));
					}
					data.put(key, e.get(v.getTo()));
				}
			}
		}catch(Exception x) {
			// On error the rows mapped so far are still returned.
			x.printStackTrace();
		}
		return data;
	}
}
