/*
 * Each public method puts its arguments into a JSON parameter object and hands it to list. list
 * sends it under a service key through RestClientUtils, fails on any unsuccessful answer, and maps
 * one array of the answer's data onto beans of the given class.
 */
package com.calnotor.ocp.biz.utils;

import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.calnotor.ocp.biz.entity.CategoryRefBean;
import com.calnotor.ocp.biz.entity.GoodsMframeBean;
import com.calnotor.ocp.biz.entity.OrganizationBean;
import com.calnotor.ocp.common.entity.ServiceResponse;
import com.calnotor.ocp.common.entity.ServiceSession;
import com.calnotor.ocp.common.exception.ServiceException;
import com.calnotor.ocp.common.util.RestClientUtils;

/** Look-ups in the master data service (keys mdm.goods.searchbyall, mdm.category.searchbyleaf, omc.mdm.org.search). */
public class MdmUtils {

	/** The goods records of the store mktid for the comma-separated item codes. */
	public static List<GoodsMframeBean> getGoodsMframeByAll(ServiceSession session, String mktid, String items) {
		JSONObject param = new JSONObject();
		param.put("org_code", mktid);
		param.put("item_code", items);
		// One page sized to the number of codes, so all come back at once: "A,B,C" asks for 3;
		// String.split drops trailing empty parts, so "A,B," asks for 2.
		param.put("page_size", items.split(",").length);
		return list(session, "mdm.goods.searchbyall", param, "item_business", GoodsMframeBean.class);
	}

	/** The category levels of the comma-separated leaf category codes. */
	public static List<CategoryRefBean> getCatetoryRefByLeaf(ServiceSession session, String leafs) {
		JSONObject param = new JSONObject();
		param.put("leaf", leafs);
		return list(session, "mdm.category.searchbyleaf", param, "categoryref", CategoryRefBean.class);
	}

	/** The organisations (stores) of the session's enterprise. */
	public static List<OrganizationBean> getMarketList(ServiceSession session) {
		return list(session, "omc.mdm.org.search", new JSONObject(), "organization", OrganizationBean.class);
	}

	static <E> List<E> list(ServiceSession session, String key, JSONObject param, String field, Class<E> type) {
		ServiceResponse resp = RestClientUtils.getRestUtils().sendRequest(session, key, param.toJSONString());
		// A null answer and a non-success return code both raise ServiceException 10000 with the
		// service key and the service's message.
		if (resp == null || !ServiceResponse.SUCCESS.equals(resp.getReturncode())) {
			throw new ServiceException("10000", "主数据服务[{0}]失败: {1}", key, resp == null ? "" : resp.getRetmsg());
		}
		Object data = resp.getData();
		// Data may arrive already parsed or as text; anything that is not a JSONObject is parsed
		// from its string form.
		JSONObject json = data instanceof JSONObject ? (JSONObject) data : JSONObject.parseObject(String.valueOf(data));
		JSONArray rows = json == null ? null : json.getJSONArray(field);
		// A missing array gives an empty, modifiable list rather than null, so callers can iterate
		// without a check.
		return rows == null ? new ArrayList<E>() : rows.toJavaList(type);
	}
}
