package com.calnotor.omp.eventbus.rewrite.utils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.calnotor.ocp.common.exception.ServiceException;
import com.calnotor.ocp.common.rest.ServiceLogs;
import com.calnotor.ocp.common.util.HttpUtils;

import java.io.IOException;

/**
 * The HTTP leg of the channel calls (JdCall, MtCall, SdgCall, DuoDianCall): the request object goes out
 * as a JSON body (dates as "yyyy-MM-dd HH:mm:ss") and the answer comes back as a JSONObject; each
 * caller judges the answer by its platform's rule.
 */
class ChannelHttp {

	/**
	 * Posts args as a JSON body and returns the parsed answer without judging it. A failed
	 * request, or an answer that is not JSON, throws ServiceException 70001 with the url and the
	 * cause's message.
	 */
	static JSONObject post(String channel, String url, Object args) {
		String body = JSON.toJSONStringWithDateFormat(args, "yyyy-MM-dd HH:mm:ss");
		long startTime = System.currentTimeMillis();
		try {
			String text = HttpUtils.request("POST", url, body, 5000, 30000);
			// This is logged before parsing, so an answer that cannot be parsed still shows in the
			// debug log. A failed request logs nothing.
			ServiceLogs.truedebuglog(channel + "Call", url + " " + body + " => " + text, startTime);
			return JSON.parseObject(text);
		} catch (IOException | RuntimeException e) {
			throw new ServiceException("70001", "调用{0}接口错误，接口地址[{1}],错误信息[{2}]", channel, url, e.getMessage());
		}
	}

	/** An answer whose code is not "0" throws with the platform's message. */
	static JSONObject checkCode(String channel, String url, JSONObject res) {
		if (res == null || !"0".equals(res.getString("code"))) {
			throw new ServiceException("70001", "调用{0}接口错误，接口地址[{1}],错误码[{2}],错误信息[{3}]", channel, url,
					res == null ? null : res.getString("code"), res == null ? "没有返回数据" : res.getString("msg"));
		}
		return res;
	}
}
