/*
 * Builds the store picker tree for an enterprise: store config rows from select_mktconfig,
 * optionally narrowed by the caller's state value, are grouped into province nodes, each holding
 * city nodes, each holding store leaves, all under "sub" arrays. find looks up an existing node so
 * each province and city code appears once, newcity and newmkt build new nodes, and getname cleans
 * display names. Inside a city, stores sharing a centre store code are collapsed into one leaf,
 * kept or replaced according to the row's main and scp flags. getJoinmkt runs a separate query and
 * returns store codes joined by commas.
 */
package com.calnotor.omp.work.componet;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.calnotor.ocp.common.annotation.AutoCache;
import com.calnotor.ocp.common.component.MasterSlaveComponent;
import com.calnotor.ocp.common.entity.ServiceResponse;
import com.calnotor.ocp.common.entity.ServiceSession;
import com.calnotor.ocp.common.util.Utils;
import com.calnotor.omd.storage.FMybatisTemplate;
import com.calnotor.omp.work.entity.common.MktConfigBean;
import com.calnotor.omp.work.service.MktConfigService;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.util.StringUtils;

public class MktConfigServiceImpl  extends MasterSlaveComponent<MktConfigBean>  implements MktConfigService{
	/**
	 * Cuts everything up to and including the first "]", so "[01]North" gives "North"; with no "]"
	 * indexOf is -1 and substring(0) returns the whole name, and null or empty is returned
	 * unchanged.
	 */
	private String getname(String name) {
		if (!StringUtils.isEmpty(name))
			return name.substring(name.indexOf("]")+1);
		return name;
	}
	
	/**
	 * Starts a city node whose sub array holds only this row's store; getLocation appends later
	 * stores of the same city.
	 */
	private JSONObject newcity(MktConfigBean mkt) {
		JSONObject city = new JSONObject();
		city.put("name", getname(mkt.getCity_name()));
		city.put("code", mkt.getCity());
		JSONArray sub = new JSONArray();
		JSONObject jsonmkt = newmkt(mkt);
		sub.add(jsonmkt);
		city.put("sub", sub);
		return city;
	}
	
	private JSONObject newmkt(MktConfigBean mkt) {
		JSONObject jsonmkt = new JSONObject();
		jsonmkt.put("name", getname(mkt.getMktid_name()));
		jsonmkt.put("code", mkt.getMktid());
		if (!StringUtils.isEmpty(mkt.getGeographic())) {
			// Geographic must be "longitude,latitude"; "121.4,31.2" gives longitude 121.4 and
			// latitude 31.2, while any other number of parts leaves both keys out.
			String[] geographic = mkt.getGeographic().split(",");
			if (geographic.length == 2) {
				jsonmkt.put("longitude", geographic[0]);
				jsonmkt.put("latitude", geographic[1]);
			}
		}
		if (!StringUtils.isEmpty(mkt.getIsscp()) && mkt.getIsscp().equals("Y")) {
			jsonmkt.put("scpmktcode", mkt.getMktid());
		}
		// "500" is the fallback handed to Utils.nvl for a store with no distance.
		jsonmkt.put("distance",Utils.nvl(mkt.getDistance(),"500"));
		jsonmkt.put("address",mkt.getMkt_address());
		jsonmkt.put("shophours",mkt.getMkt_shophours());
		// realcode carries the centre store code that getLocation uses to merge stores of one
		// centre into one leaf.
		jsonmkt.put("realcode", mkt.getCentermktid());
		jsonmkt.put("city",mkt.getCity());
		jsonmkt.put("park_codes", mkt.getPark_codes());
		// A non-empty centre name replaces the store name set above, so a merged leaf shows the
		// centre's name.
		if (!StringUtils.isEmpty(mkt.getCentermktname()))
			jsonmkt.put("name", mkt.getCentermktname());
		return jsonmkt;
	}
	
	/**
	 * Linear scan returning the first element whose value under key, as a string, equals value
	 * ignoring case; returns null for an empty array, for no match, or when value is null.
	 */
	private JSONObject find(JSONArray datalist,String key,String value) {
    	for (int i=0;i<datalist.size();i++) {
    		JSONObject data = (JSONObject)datalist.get(i);
    		if (data.containsKey(key) && data.get(key) != null) {
    			String v = data.get(key).toString();
    			if (v.equalsIgnoreCase(value))
    				return data;
    		}
    	}
    	return null;
    }
	
	/**
	 * The stores joined to mktid under its centre store, comma separated, as program E reads them
	 * (omp.work.getJoinmkt); empty when the store has no centre store.
	 */
	public ServiceResponse getJoinmkt(ServiceSession session, JSONObject jsonparam) throws Exception {
		Map<String,Object> para = new HashMap<>();
		para.put("ent_id", session.getEnt_id());
		para.put("mktid", jsonparam.getString("mktid"));
		List<String> mkts = getStorageOperations(FMybatisTemplate.class).getSqlSessionTemplate().selectList("select_joinmkt", para);
		return ServiceResponse.buildSuccess(String.join(",", mkts));
	}

	/**
	 * The annotation names argument index 1 and key "state", with a TimeOut of 10.
	 */
	@AutoCache(Service = "WORK", KeyArgIndex = 1, KeyName = "state", TimeOut = 10)
	public ServiceResponse getLocation(ServiceSession session, JSONObject jsonparam) throws Exception {
		Map<String,String> para = new HashMap<>();
		// Without state the query is limited by ent_id alone.
		if (jsonparam.get("state") != null) {
			String wechat = jsonparam.get("state").toString();
			para.put("wechat", wechat);
		}
		para.put("ent_id", String.valueOf(session.getEnt_id()));
		
		List<MktConfigBean> listmkt = getStorageOperations(FMybatisTemplate.class).getSqlSessionTemplate().selectList("select_mktconfig", para);
		JSONArray provincelist = new JSONArray();
		for (MktConfigBean mkt :listmkt) {
			// Rows are grouped in query order, so the first row of a province or city fixes that
			// node's name.
			JSONObject province = find(provincelist, "code", mkt.getProvince());
			if (province == null) {
				province = new JSONObject();
				province.put("name", getname(mkt.getProvince_name()));
				province.put("code", mkt.getProvince());
				JSONArray sub = new JSONArray();
				province.put("sub", sub);
				JSONObject city = newcity(mkt);
				sub.add(city);
				provincelist.add(province);
			} else {
				JSONArray sub = province.getJSONArray("sub");
				//是否存在二级目录
				JSONObject city = find(sub, "code", mkt.getCity());
				//新建二级和三级目录
				if (city == null) {
					city = newcity(mkt);
					sub.add(city);
				} else {
					JSONObject jsonmkt = newmkt(mkt);
					//判断第三级是否需要加入，中心需要替换
					JSONArray submkt = city.getJSONArray("sub");
					if (jsonmkt.containsKey("realcode")) {
						// A store with no centre code is always added as its own leaf.
						if (StringUtils.isEmpty(jsonmkt.get("realcode"))) {
							city.getJSONArray("sub").add(jsonmkt);
							continue;
						}
						// Otherwise look for a leaf already standing for the same centre in this
						// city.
						JSONObject centermktjson = find(submkt, "realcode", jsonmkt.getString("realcode"));
						if (centermktjson != null) {
							// The existing leaf is swapped out only when this row is main or scp;
							// otherwise the row is dropped. Example: A (not main) then B (ismain
							// "Y"), both with realcode C, leave only B.
							if (!StringUtils.isEmpty(mkt.getIsmain()) && mkt.getIsmain().equals("Y")) {
								city.getJSONArray("sub").remove(centermktjson);
								city.getJSONArray("sub").add(jsonmkt);
							} else if (!StringUtils.isEmpty(mkt.getIsscp()) && mkt.getIsscp().equals("Y")) {
								city.getJSONArray("sub").remove(centermktjson);
								city.getJSONArray("sub").add(jsonmkt);
							}
						} else {
							// First store of this centre seen in the city.
							city.getJSONArray("sub").add(jsonmkt);
						}
					} else {
						city.getJSONArray("sub").add(jsonmkt);
					}					
					
				}
			}
		}
		
		return ServiceResponse.buildSuccess(provincelist);
	}

}
