package com.calnotor.ocp.common.util;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;

import org.springframework.context.ApplicationContext;

import com.calnotor.ocp.common.rest.ServiceRestReflect;

/** This host's address and the program's HTTP port. */
public class NetworkUtils {

	/** The first non-loopback IPv4 address, else the local host's; null when none can be read. */
	public static String getLocalIP() {
		try {
			for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
				for (InetAddress a : Collections.list(ni.getInetAddresses())) {
					// Interfaces come in system order; IPv6 and down interfaces are skipped, and
					// the first match wins.
					if (a instanceof Inet4Address && !a.isLoopbackAddress() && ni.isUp()) {
						return a.getHostAddress();
					}
				}
			}
			// This may be a loopback address.
			return InetAddress.getLocalHost().getHostAddress();
		} catch (Exception e) {
			// Any failure gives null.
			return null;
		}
	}

	/** The port the embedded server listens on (local.server.port, else server.port); null if unknown. */
	public static String getLocalPort() {
		ApplicationContext ctx = ServiceRestReflect.getContext();
		if (ctx == null) {
			return null;
		}
		// Spring Boot sets local.server.port once the embedded server runs, so it is the actual
		// port even when server.port is 0.
		String port = ctx.getEnvironment().getProperty("local.server.port");
		return port != null ? port : ctx.getEnvironment().getProperty("server.port");
	}
}
