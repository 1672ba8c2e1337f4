/*
 * Both calls go through request, which opens a fresh connection, writes an optional UTF-8 JSON
 * body and reads the whole reply as text.
 */
package com.calnotor.ocp.common.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.springframework.util.StreamUtils;

/** Plain HTTP calls. */
public class HttpUtils {

	/** The body of a GET on url. */
	public static String getRequest(String url) throws IOException {
		// Waits at most 2 seconds to connect and 20 to read.
		return request("GET", url, null, 2000, 20000);
	}

	/** Sends body (JSON, may be null) and answers the response body; a status of 400 or more throws. */
	public static String request(String method, String url, String body, int connectTimeout, int readTimeout)
			throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		try {
			conn.setRequestMethod(method);
			conn.setConnectTimeout(connectTimeout);
			conn.setReadTimeout(readTimeout);
			if (body != null) {
				conn.setDoOutput(true);
				conn.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
				// Closing the stream ends the body before getResponseCode sends the request.
				try (OutputStream out = conn.getOutputStream()) {
					out.write(body.getBytes(StandardCharsets.UTF_8));
				}
			}
			int status = conn.getResponseCode();
			// Replies of 400 or more are read from the error stream, which may be null, so the
			// text falls back to empty and still reaches the exception.
			InputStream in = status >= 400 ? conn.getErrorStream() : conn.getInputStream();
			String text = in == null ? "" : StreamUtils.copyToString(in, StandardCharsets.UTF_8);
			if (status >= 400) {
				throw new IOException("HTTP " + status + " " + url + ": " + text);
			}
			return text;
		} finally {
			conn.disconnect();
		}
	}
}
