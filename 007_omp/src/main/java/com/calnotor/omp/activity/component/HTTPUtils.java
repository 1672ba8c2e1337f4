package com.calnotor.omp.activity.component;

import com.calnotor.ocp.common.util.HttpUtils;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

/** Posts JSON to a URL (the pay attachment service). */
public class HTTPUtils {

	/** Posts body (JSON) to url and answers the response body; only UTF-8 is spoken. */
	public static String postRequest(String url, String body, String charset) throws IOException {
		// Any other charset, null included, is refused before a request is made.
		if (!"UTF-8".equalsIgnoreCase(charset)) {
			throw new UnsupportedEncodingException(charset);
		}
		return HttpUtils.request("POST", url, body, 2000, 20000);
	}
}
