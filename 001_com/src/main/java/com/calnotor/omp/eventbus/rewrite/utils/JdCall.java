package com.calnotor.omp.eventbus.rewrite.utils;

import com.alibaba.fastjson.JSONObject;
import com.calnotor.ocp.common.util.UniqueID;
import com.calnotor.omp.eventbus.rewrite.dto.jd.LspCancelSku;

import java.util.List;

/**
 * 京东到家接口调用: the request goes to the setting omp.event.publish.jd.url + the API path. The platform
 * answers {"code":"0","msg":..,"data":{"code":"0","msg":..,"data":&lt;result&gt;}} (the inner data may come
 * as JSON text); a code other than "0", outside or inside, throws ServiceException 70001.
 */
public class JdCall {

	/** Creates an activity; the platform's activity id is at data.data of the answer. */
	public static JSONObject call(Object args, String path) {
		String url = url(path);
		JSONObject res = ChannelHttp.checkCode("京东到家", url, ChannelHttp.post("jd", url, args));
		JSONObject data = res.getJSONObject("data");
		// The inner answer is judged only when it carries a code. A data object without a code
		// passes on the outer code alone, and so does an answer with no data.
		if (data != null && data.containsKey("code")) {
			ChannelHttp.checkCode("京东到家", url, data);
		}
		return res;
	}

	/** Adds the skus (CreatePromotionSku or CreateOpenActivityXySku) to an activity. */
	public static JSONObject callSendSku(Object skus, String path) {
		return call(skus, path);
	}

	/** Cancels (or, on the audit paths, confirms) activity infoId. */
	public static JSONObject callCancelOrConfirmPromotion(long infoId, String path) {
		JSONObject args = new JSONObject();
		args.put("infoId", infoId);
		// Each call gets a fresh trace id, so a repeated call goes out under a new id.
		args.put("traceId", String.valueOf(UniqueID.getUniqueID()));
		return call(args, path);
	}

	/** Takes the skus off activity infoId. */
	public static JSONObject callRemoveSku(long infoId, List<LspCancelSku> skus, String path) {
		JSONObject args = new JSONObject();
		args.put("infoId", infoId);
		args.put("skus", skus);
		args.put("traceId", String.valueOf(UniqueID.getUniqueID()));
		return call(args, path);
	}

	private static String url(String path) {
		// Trailing slashes of the setting are dropped and the path is appended as is. So "base//"
		// plus "/x" gives "base/x", and the path needs its own leading slash.
		return SysParaJd.JD_PARA.URL.getVal().replaceAll("/+$", "") + path;
	}
}
