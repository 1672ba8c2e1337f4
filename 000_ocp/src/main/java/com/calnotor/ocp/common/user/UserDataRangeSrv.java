package com.calnotor.ocp.common.user;

/**
 * Whether queries are limited to the user's data range: a process-wide switch (openrange) and a
 * per-thread one (localisrange, on unless switched off); both must be on.
 */
public class UserDataRangeSrv {
	/**
	 * volatile, so every thread sees a change at once.
	 */
	private static volatile boolean openrange = true;
	private static final ThreadLocal<Boolean> localisrange = new ThreadLocal<Boolean>();

	public static void setOpenrange(boolean open) {
		openrange = open;
	}

	public static boolean getlocalisrange() {
		Boolean local = localisrange.get();
		// An unset thread value counts as on. A false openrange turns the range off for every
		// thread, whatever localisrange holds.
		return openrange && (local == null || local);
	}

	public static void setlocalisrange(boolean isrange) {
		localisrange.set(isrange);
	}
}
