package com.calnotor.ocp.common.util;

import com.calnotor.ocp.common.rest.ServiceRestReflect;

/** The web root folder of the program, without a trailing separator. */
public class WebPathUtils {

	/** The servlet context's real path of "/", else the working folder. */
	public static String getWebRootPath() {
		String path = null;
		try {
			ServiceRestReflect servlet = ServiceRestReflect.getContext() == null ? null
					: ServiceRestReflect.getContext().getBean(ServiceRestReflect.class);
			// Before the servlet is initialised its config is null and getServletContext cannot be
			// used. Any failure falls back to the working folder.
			path = servlet == null || servlet.getServletConfig() == null ? null
					: servlet.getServletContext().getRealPath("/");
		} catch (Exception e) {
			// no servlet context: use the working folder
		}
		if (path == null) {
			path = System.getProperty("user.dir");
		}
		// Strips one trailing separator: "/srv/app/" becomes "/srv/app".
		return path.endsWith("/") || path.endsWith("\\") ? path.substring(0, path.length() - 1) : path;
	}
}
