package com.calnotor.omp.eventbus.rewrite.utils;

import com.alibaba.fastjson.JSONObject;
import com.calnotor.ocp.common.exception.ServiceException;

/**
 * 美团接口调用: the request goes to the setting omp.event.publish.mt.url + the API path. The platform
 * answers {"data":"ok",...} (a save adds "success_msg":[{"item_id":..}], maybe as JSON text) or
 * {"data":"ng","error":{"code":..,"msg":..}}, which throws ServiceException 70001.
 */
public class MtCall {

	public static JSONObject call(Object act, String path) {
		String url = SysParaMt.MT_PARA.URL.getVal().replaceAll("/+$", "") + path;
		JSONObject res = ChannelHttp.post("mt", url, act);
		// Fails when data is anything but "ok", and also when an error key sits beside "ok". Code
		// and msg come only from error, so a refusal without it reports a null code and 没有返回数据.
		if (res == null || !"ok".equals(res.getString("data")) || res.containsKey("error")) {
			JSONObject error = res == null ? null : res.getJSONObject("error");
			throw new ServiceException("70001", "调用美团接口错误，接口地址[{0}],错误码[{1}],错误信息[{2}]", url,
					error == null ? null : error.getString("code"), error == null ? "没有返回数据" : error.getString("msg"));
		}
		return res;
	}

	/** Deletes activity actId of store appPoiCode. */
	public static JSONObject callCancelPromotion(String appPoiCode, String actId, String path) {
		JSONObject args = new JSONObject();
		args.put("app_poi_code", appPoiCode);
		args.put("act_ids", actId);
		return call(args, path);
	}
}
