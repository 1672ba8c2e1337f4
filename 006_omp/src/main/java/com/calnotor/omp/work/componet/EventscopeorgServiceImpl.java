/*
 * Looks up the event scope organisations for a channel code. orgSearch is the only method with
 * real work; every other method here returns null, or 0 in doAdd, without touching storage.
 * orgSearch copies chl_code into a HashMapCase parameter map, runs select_eventscopeorg through
 * the component's own MyBatis storage, and returns the rows under the eventscopeorg key.
 */
package com.calnotor.omp.work.componet;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.calnotor.ocp.common.component.BasicComponentService;
import com.calnotor.ocp.common.entity.AbstractEntityBean;
import com.calnotor.ocp.common.entity.ServiceResponse;
import com.calnotor.ocp.common.entity.ServiceSession;
import com.calnotor.omd.storage.FMybatisTemplate;
import com.calnotor.omd.storage.mybatis.HashMapCase;
import com.calnotor.omp.work.entity.common.ChannelBean;
import com.calnotor.omp.work.service.EventscopeorgService;

import java.util.Map;
import java.util.Set;

import org.mybatis.spring.SqlSessionTemplate;
import org.springframework.stereotype.Component;
import org.springframework.util.StringUtils;

@Component("omp.work.evtscopeorg")
public class EventscopeorgServiceImpl  extends BasicComponentService<ChannelBean> implements EventscopeorgService{
	public ServiceResponse orgSearch(ServiceSession session, JSONObject jsonparam) throws Exception {
		
		// Only the session and the parameter object are checked; if chl_code is absent, the map
		// simply holds null for it.
		if (session == null) return ServiceResponse.buildFailure(session,"10000","{0} is NULL ", new Object[] {"session"});
		if (StringUtils.isEmpty(jsonparam)) return ServiceResponse.buildFailure(session,"10000","{0} is NULL ", new Object[] {"param"});

		Map<String, Object> map = new HashMapCase();
		map.put("chl_code", jsonparam.get("chl_code"));
		JSONObject json=new JSONObject();
		// Storage is taken from the component rather than looked up by bean name.
		SqlSessionTemplate db=this.getStorageOperations(FMybatisTemplate.class).getSqlSessionTemplate();
		// The raw row list is returned as-is, with no reshaping.
		json.put("eventscopeorg",db.selectList("select_eventscopeorg", map));
		return ServiceResponse.buildSuccess(json);
	}

	public ServiceResponse add(ServiceSession session, String param) throws Exception {
		return null;
	}

	@Override
	public long doAdd(AbstractEntityBean bean, String id, String... uniques) throws Exception {
		return 0;
	}

	public ServiceResponse update(ServiceSession session, String param) throws Exception {
		return null;
	}

	@Override
	public Object doUpdate(AbstractEntityBean bean, Set<String> keys, String id, String... uniques)
			throws Exception {
		return null;
	}

	public ServiceResponse delete(ServiceSession session, String param) throws Exception {
		return null;
	}

	@Override
	public Object doDelete(AbstractEntityBean bean, String id, String... keys) throws Exception {
		return null;
	}

	public ServiceResponse save(ServiceSession session, String param) throws Exception {
		return null;
	}

	@Override
	public JSONArray doSave(ServiceSession session, JSONArray jsonarray) throws Exception {
		return null;
	}

	
	@Override
	public ServiceResponse get(ServiceSession session, JSONObject jsonparam) throws Exception {
		return null;
	}

	@Override
	public ServiceResponse search(ServiceSession session, JSONObject jsonparam) throws Exception {
		return null;
	}

	public ServiceResponse getchildren(ServiceSession session, JSONObject jsonparam) throws Exception {
		return null;
	}

	public Object export(ServiceSession session, JSONObject jsonparam) throws Exception {
		return null;
	}


}
