package com.calnotor.ocp.common.slice.filter;

import java.util.LinkedHashSet;
import java.util.Set;

import com.calnotor.ocp.common.util.EnviromentUtil;

/**
 * Data slices (shards of the model tables): their names come from setting calnotor.slice.nodes
 * (comma-separated); slicing is on when calnotor.slice.enable is "true" (read and write) or "read".
 * The current slice belongs to the thread.
 */
public class SliceBase {
	/**
	 * Per thread, so each request works on its own slice. A pooled thread keeps the slice until it
	 * is set to null.
	 */
	private static final ThreadLocal<String> currentSlice = new ThreadLocal<String>();

	public static String getCurrentSlice() {
		return currentSlice.get();
	}

	/** null clears it. */
	public static void setCurrentSlice(String slice) {
		if (slice == null) {
			currentSlice.remove();
		} else {
			currentSlice.set(slice);
		}
	}

	public static Set<String> getAllSlice() {
		Set<String> slices = new LinkedHashSet<String>();
		// Blanks and spaces are dropped, and a repeated name is kept once in first order: " a,
		// b,,a" gives [a, b].
		for (String s : EnviromentUtil.getProperty("calnotor.slice.nodes", "").split(",")) {
			if (!s.trim().isEmpty()) {
				slices.add(s.trim());
			}
		}
		return slices;
	}

	public static boolean isEnableSlice() {
		String enable = EnviromentUtil.getProperty("calnotor.slice.enable", "");
		// Case is ignored. Any other value, empty included, means off.
		return "true".equalsIgnoreCase(enable) || "read".equalsIgnoreCase(enable);
	}

	public static String print() {
		return "enable=" + isEnableSlice() + ", current=" + getCurrentSlice() + ", slices=" + getAllSlice();
	}
}
