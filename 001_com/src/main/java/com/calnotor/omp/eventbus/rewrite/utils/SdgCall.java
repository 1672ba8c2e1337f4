package com.calnotor.omp.eventbus.rewrite.utils;

import com.alibaba.fastjson.JSONObject;
import com.calnotor.omp.eventbus.rewrite.dto.sdg.SdgBaseArgsDto;

import java.util.List;

/**
 * 闪电购接口调用: the request goes to the router of the setting omp.event.publish.sdg.url with the API
 * name as parameter method. The platform answers {"code":"0","msg":..,"data":{"data":&lt;result&gt;}};
 * another code throws ServiceException 70001.
 */
public class SdgCall {

	/** Creates the activity, one entry per platform; the activity id is at data.data of the answer. */
	public static JSONObject call(List<? extends SdgBaseArgsDto> infos, String method) {
		// The list goes out as a JSON array body, not wrapped in an object.
		return post(infos, method);
	}

	/** Takes activity infoId offline or online. */
	public static JSONObject callCancelOrConfirmPromotion(long infoId, String method) {
		JSONObject args = new JSONObject();
		args.put("activityId", infoId);
		return post(args, method);
	}

	/** Adds or removes the goods codes items of activity infoId. */
	public static JSONObject callRemoveOrAddSku(String infoId, String items, String method) {
		JSONObject args = new JSONObject();
		args.put("activityId", infoId);
		args.put("items", items);
		return post(args, method);
	}

	private static JSONObject post(Object args, String method) {
		String url = SysParaSdg.SDG_PARA.URL.getVal();
		// The API name goes in as query parameter method, joined with & when the setting already
		// holds a query. So "router?a=1" with method x gives "router?a=1&method=x".
		url += (url.contains("?") ? "&" : "?") + "method=" + method;
		return ChannelHttp.checkCode("闪电购", url, ChannelHttp.post("sdg", url, args));
	}
}
