package com.calnotor.omp.eventbus.rewrite.utils;

import com.alibaba.fastjson.JSONObject;
import com.calnotor.omp.eventbus.rewrite.dto.duodian.DuodianRequestDto;

/**
 * 多点接口调用: the request goes to the setting omp.event.publish.duodian.url, its {channel} replaced by
 * the channel code (event.publish.duodian.code). The platform answers {"code":"0","msg":..,"data":..};
 * another code throws ServiceException 70001.
 */
public class DuoDianCall {

	public static JSONObject call(DuodianRequestDto request) {
		// Every {channel} in the setting becomes the channel code. A url without the placeholder
		// is used unchanged.
		String url = SysParaDuoDian.DUODIAN_PARA.URL.getVal()
				.replace("{channel}", SysParaDuoDian.PUBLISH_CHANNEL.DUODIAN.getVal());
		// "多点" names the platform in the error text, and "duodian" tags the debug log.
		return ChannelHttp.checkCode("多点", url, ChannelHttp.post("duodian", url, request));
	}
}
