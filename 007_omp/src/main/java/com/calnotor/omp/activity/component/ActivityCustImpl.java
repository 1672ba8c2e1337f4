package com.calnotor.omp.activity.component;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.calnotor.ocp.common.Cache.AutoCache;
import com.calnotor.ocp.common.Cache.AutoCallTime;
import com.calnotor.ocp.common.component.BasicComponent;
import com.calnotor.ocp.common.entity.ServiceResponse;
import com.calnotor.ocp.common.entity.ServiceSession;
import com.calnotor.ocp.common.util.RestClientUtils;
import com.calnotor.omp.activity.intf.ActivityCustService;

import org.springframework.stereotype.Service;
import org.springframework.util.StringUtils;

@Service
public class ActivityCustImpl extends BasicComponent implements ActivityCustService {

	/**
	 * The cache key is built from arguments 1 and 2 (ent_id and cid), so results are shared per
	 * enterprise and customer for an hour.
	 */
	@Override
	@AutoCallTime(Service = "ACT", KeyArgIndex = 99, KeyName = "1,2")
	@AutoCache(Service = "ACT", KeyArgIndex = 99, KeyName = "1,2", TimeOut = 3600)
	public JSONArray doGetCidGroup(ServiceSession session, long ent_id, String cid) {
		JSONArray dataArray = new JSONArray();
		// An empty cid returns an empty array without a remote call.
		if (StringUtils.isEmpty(cid))
			return dataArray;
		JSONObject param = new JSONObject();
		param.put("cid", cid);
		ServiceResponse response = null;
		try {
			response = RestClientUtils.getRestUtils().sendRequest(session, "omp.work.cidGroup.selectGroups",
					param.toJSONString());
		} catch (Exception e) {
			// A failed remote call is passed on to the caller instead of yielding an empty result.
			throw new RuntimeException(e);
		}
		if (response.getReturncode().equals(ServiceResponse.SUCCESS)) {
			// Only the group_id of each returned group is kept, as strings, in response order.
			JSONArray cidGroups = (JSONArray) response.getData();
			for (int i = 0; i < cidGroups.size(); i++) {
				JSONObject jsonObject = cidGroups.getJSONObject(i);
				dataArray.add(jsonObject.getString("group_id"));
			}
			return dataArray;
		} else {
			// A timeout or network error comes back as a failure answer: passed on too, so it is not cached.
			throw new RuntimeException(response.getRetmsg());
		}
	}

}
