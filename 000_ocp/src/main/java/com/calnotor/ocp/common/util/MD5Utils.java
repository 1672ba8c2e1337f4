package com.calnotor.ocp.common.util;

import java.nio.charset.StandardCharsets;

import org.springframework.util.DigestUtils;

/** MD5 digests. */
public class MD5Utils {

	/** Lower-case hex MD5 of the UTF-8 text. */
	public static String MD5(String text) {
		// Fixed UTF-8, so the digest does not depend on the platform charset.
		return DigestUtils.md5DigestAsHex(text.getBytes(StandardCharsets.UTF_8));
	}
}
