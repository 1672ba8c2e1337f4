/*
 * Routes account operations (query, detail, change, reverse, reverse by order, check order
 * operation, activate by order, account type lookup) either to another Spring bean or to the
 * OCM_ACCNT REST endpoints. The target bean name comes from getBaseService, which reads
 * calcConfig, so setCalcConfig must run before any operation. Every session-based operation first
 * tries the bean named by the base service and falls back to RestClientUtils with an endpoint key
 * chosen by the session's ent_id. Three operations first consult the OFFACCNT dynamic switch and,
 * when it reads ALL, send the call to the AccntAccessNull bean instead. The long/String overloads
 * build a session holding only ent_id and reuse the session-based methods.
 */
package com.calnotor.omp.event.component;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.calnotor.ocp.common.annotation.AutoCache;
import com.calnotor.ocp.common.entity.ServiceResponse;
import com.calnotor.ocp.common.entity.ServiceSession;
import com.calnotor.ocp.common.util.DataUtils;
import com.calnotor.ocp.common.util.DynamicSwitch;
import com.calnotor.ocp.common.util.RestClientUtils;
import com.calnotor.ocp.common.util.SpringBeanFactory;
import com.calnotor.omp.event.config.RestserviceEvent;
import com.calnotor.omp.event.entity.calc.CalcConfig;
import com.calnotor.omp.event.intf.AccntAccessService;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class AccntAccessImpl implements AccntAccessService {

	/**
	 * OFFACCNT is the DynamicSwitch key read by isOffAccnt; OFFACCNTBEAN names the bean that
	 * receives calls while that switch is on.
	 */
	final String OFFACCNT = "OFFACCNT";
	final String OFFACCNTBEAN = "AccntAccessNull";

	CalcConfig calcConfig;
	String baseService = null;

	/**
	 * Resolved on every call through DataUtils.nvl from calcConfig's account service and the
	 * baseService field; a null calcConfig makes this throw NullPointerException.
	 */
	public String getBaseService() {

		return DataUtils.nvl(calcConfig.getAccntService(), baseService);
	}

	public void setBaseService(String baseService) {

		this.baseService = baseService;
	}

	public CalcConfig getCalcConfig() {

		return calcConfig;
	}

	public void setCalcConfig(CalcConfig calcConfig) {

		this.calcConfig = calcConfig;
	}

	@Override
	public ServiceResponse get(ServiceSession session, JSONObject jsonparam) throws Exception {

		// The bean must both be named and exist in the Spring context; an empty name or an unknown
		// bean falls through to the REST call below instead of failing.
		if (!StringUtils.isEmpty(getBaseService()) && SpringBeanFactory.containsBean(getBaseService())) {
			AccntAccessService aas = SpringBeanFactory.getBean(getBaseService(), AccntAccessService.class);
			return aas.get(session, jsonparam);
		}
		// The endpoint key depends on the session's ent_id, so each enterprise can resolve to its
		// own GET address; the parameters are sent as a JSON string.
		return RestClientUtils.getRestUtils().sendRequest(session,
				RestserviceEvent.OCM_ACCNT.GET.getKey(session.getEnt_id()), jsonparam.toJSONString());
	}

	@Override
	public ServiceResponse getdetail(ServiceSession session, JSONObject jsonparam) throws Exception {

		if (!StringUtils.isEmpty(getBaseService()) && SpringBeanFactory.containsBean(getBaseService())) {
			AccntAccessService aas = SpringBeanFactory.getBean(getBaseService(), AccntAccessService.class);
			return aas.getdetail(session, jsonparam);
		}
		return RestClientUtils.getRestUtils().sendRequest(session,
				RestserviceEvent.OCM_ACCNT.GETDETAIL.getKey(session.getEnt_id()), jsonparam.toJSONString());
	}

	@Override
	public ServiceResponse change(ServiceSession session, JSONObject jsonparam) throws Exception {

		if (!StringUtils.isEmpty(getBaseService()) && SpringBeanFactory.containsBean(getBaseService())) {
			AccntAccessService aas = SpringBeanFactory.getBean(getBaseService(), AccntAccessService.class);
			return aas.change(session, jsonparam);
		}
		return RestClientUtils.getRestUtils().sendRequest(session,
				RestserviceEvent.OCM_ACCNT.CHANGE.getKey(session.getEnt_id()), jsonparam.toJSONString());
	}

	@Override
	public ServiceResponse reverse(ServiceSession session, JSONObject jsonparam) throws Exception {

		if (!StringUtils.isEmpty(getBaseService()) && SpringBeanFactory.containsBean(getBaseService())) {
			AccntAccessService aas = SpringBeanFactory.getBean(getBaseService(), AccntAccessService.class);
			return aas.reverse(session, jsonparam);
		}
		return RestClientUtils.getRestUtils().sendRequest(session,
				RestserviceEvent.OCM_ACCNT.REVERSE.getKey(session.getEnt_id()), jsonparam.toJSONString());
	}

	@Override
	public ServiceResponse reversebyorder(ServiceSession session, JSONObject jsonparam) throws Exception {

		// Only reversebyorder, checkorderopexists and getAccntType check the off-account switch;
		// when it is on, it takes precedence over any configured base service.
		if (isOffAccnt()) {
			AccntAccessService aas = SpringBeanFactory.getBean(OFFACCNTBEAN, AccntAccessService.class);
			return aas.reversebyorder(session, jsonparam);
		}

		if (!StringUtils.isEmpty(getBaseService()) && SpringBeanFactory.containsBean(getBaseService())) {
			AccntAccessService aas = SpringBeanFactory.getBean(getBaseService(), AccntAccessService.class);
			return aas.reversebyorder(session, jsonparam);
		}

		return RestClientUtils.getRestUtils().sendRequest(session,
				RestserviceEvent.OCM_ACCNT.ORDERREVERSE.getKey(session.getEnt_id()), jsonparam.toJSONString());
	}

	@Override
	public ServiceResponse checkorderopexists(ServiceSession session, JSONObject jsonparam) throws Exception {

		if (isOffAccnt()) {
			AccntAccessService aas = SpringBeanFactory.getBean(OFFACCNTBEAN, AccntAccessService.class);
			return aas.checkorderopexists(session, jsonparam);
		}

		if (!StringUtils.isEmpty(getBaseService()) && SpringBeanFactory.containsBean(getBaseService())) {
			AccntAccessService aas = SpringBeanFactory.getBean(getBaseService(), AccntAccessService.class);
			return aas.checkorderopexists(session, jsonparam);
		}

		return RestClientUtils.getRestUtils().sendRequest(session,
				RestserviceEvent.OCM_ACCNT.ORDERCHECKOP.getKey(session.getEnt_id()), jsonparam.toJSONString());
	}

	@Override
	public ServiceResponse activiebyorder(ServiceSession session, JSONObject jsonparam) throws Exception {

		if (!StringUtils.isEmpty(getBaseService()) && SpringBeanFactory.containsBean(getBaseService())) {
			AccntAccessService aas = SpringBeanFactory.getBean(getBaseService(), AccntAccessService.class);
			return aas.activiebyorder(session, jsonparam);
		}
		return RestClientUtils.getRestUtils().sendRequest(session,
				RestserviceEvent.OCM_ACCNT.ACTIVEBYORDER.getKey(session.getEnt_id()), jsonparam.toJSONString());
	}

	/**
	 * A session built here carries only ent_id, so the REST key and any delegate bean see no
	 * market or other session data.
	 */
	@Override
	public ServiceResponse get(long ent_id, String paramStr) throws Exception {

		ServiceSession session = new ServiceSession();
		session.setEnt_id(ent_id);
		return this.get(session, JSONObject.parseObject(paramStr));
	}

	@Override
	public ServiceResponse change(long ent_id, String paramStr) throws Exception {

		ServiceSession session = new ServiceSession();
		session.setEnt_id(ent_id);
		return this.change(session, JSONObject.parseObject(paramStr));
	}

	@Override
	public ServiceResponse reverse(long ent_id, String paramStr) throws Exception {

		ServiceSession session = new ServiceSession();
		session.setEnt_id(ent_id);
		return this.reverse(session, JSONObject.parseObject(paramStr));
	}

	@Override
	public ServiceResponse reversebyorder(long ent_id, String paramStr) throws Exception {

		ServiceSession session = new ServiceSession();
		session.setEnt_id(ent_id);
		return this.reversebyorder(session, JSONObject.parseObject(paramStr));
	}

	@Override
	public ServiceResponse checkorderopexists(long ent_id, String paramStr) throws Exception {

		ServiceSession session = new ServiceSession();
		session.setEnt_id(ent_id);
		return this.checkorderopexists(session, JSONObject.parseObject(paramStr));
	}

	@Override
	public ServiceResponse activiebyorder(long ent_id, String paramStr) throws Exception {

		ServiceSession session = new ServiceSession();
		session.setEnt_id(ent_id);
		return this.activiebyorder(session, JSONObject.parseObject(paramStr));
	}

	/**
	 * Results are cached in memory for 3600 seconds by the AutoCache annotation; each branch calls
	 * getAccntTypeRemote on the chosen target rather than its getAccntType.
	 */
	@AutoCache(Service = "OMP", CacheLevel = "MEM", TimeOut = 3600)
	public JSONArray getAccntType(long ent_id, String group_id, String type_id) throws Exception {

		if (isOffAccnt()) {
			AccntAccessService aas = SpringBeanFactory.getBean(OFFACCNTBEAN, AccntAccessService.class);
			return aas.getAccntTypeRemote(ent_id, group_id, type_id);
		}

		// The delegate bean's own getAccntTypeRemote does the lookup, so that bean's routing
		// decides where the request goes.
		if (!StringUtils.isEmpty(getBaseService()) && SpringBeanFactory.containsBean(getBaseService())) {
			AccntAccessService aas = SpringBeanFactory.getBean(getBaseService(), AccntAccessService.class);
			return aas.getAccntTypeRemote(ent_id, group_id, type_id);
		}
		return getAccntTypeRemote(ent_id, group_id, type_id);
	}

	@Override
	public JSONArray getAccntTypeRemote(long ent_id, String group_id, String type_id) throws Exception {

		// The fields list fixes which account-type columns come back; these become the keys of the
		// map built in getAccntTypeMap.
		JSONObject param = new JSONObject();
		param.put("fields",
				"group_id,tid,face_val,name,return_rate,canbenegative,detail_usage_desc,detail_usage_rule,usertype");

		param.put("tid", type_id);
		// With an empty group_id the filter is left out, so only tid narrows the result.
		if (!StringUtils.isEmpty(group_id)) {
			param.put("group_id", group_id);
		}
		ServiceResponse response = RestClientUtils.getRestUtils().sendRequest(ent_id,
				RestserviceEvent.OCM_ACCNT.GETTYPELIST.getKey(ent_id), param.toJSONString());
		// Takes the response data as a JSON object and reads its accnt_type member as an array; a
		// response without that member throws NullPointerException at toString.
		JSONArray accnt_type = JSON
				.parseArray(JSONObject.parseObject(response.getData().toString()).get("accnt_type").toString());

		return accnt_type;
	}

	/**
	 * True only when the OFFACCNT switch equals ALL ignoring case; any other value, including a
	 * missing (null) one, gives false.
	 */
	protected boolean isOffAccnt() {

		// An instance whose base service already is AccntAccessNull never reports off-account, so
		// the normal base-service branch sends its calls to that bean instead of the off-account
		// branch redirecting them.
		if (OFFACCNTBEAN.equalsIgnoreCase(this.getBaseService())) {
			return false;
		}
		String val = DynamicSwitch.getSwitch(OFFACCNT);
		if ("ALL".equalsIgnoreCase(val)) {
			return true;
		}
		return false;
	}

	@Override
	public Map<String, Object> getAccntTypeMap(long ent_id, String group_id, String type_id) throws Exception {

		Map<String, Object> result = new HashMap<String, Object>();

		// Calls getAccntType on the Spring bean from getInstance instead of on this, so the call
		// goes through the container-managed instance that carries the AutoCache annotation.
		JSONArray accnt_type = AccntAccessImpl.getInstance().getAccntType(ent_id, group_id, type_id);
		// Only the first account type is copied key by key; a null or empty array yields an empty
		// map, never null.
		if (accnt_type != null && accnt_type.size() > 0) {
			for (String key : accnt_type.getJSONObject(0).keySet()) {
				result.put(key, accnt_type.getJSONObject(0).get(key));
			}
			return result;
		}
		return result;
	}

	/**
	 * Looks up the bean calnotor.omp.event.accntaccess on each call; getAccntTypeMap depends on
	 * it.
	 */
	public static AccntAccessImpl getInstance() {

		return SpringBeanFactory.getBean("calnotor.omp.event.accntaccess", AccntAccessImpl.class);
	}
}
