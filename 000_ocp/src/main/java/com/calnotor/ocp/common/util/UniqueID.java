package com.calnotor.ocp.common.util;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

/**
 * Unique ids made of time, host id and a sequence within the time unit. getId() gives 63-bit ids
 * (milliseconds since 2020 | 10 bits host | 12 bits sequence); getUniqueNoArray() gives numbers
 * of a fixed digit count from the same layout at second resolution (52 bits, 16 digits).
 * The host id (setHostId, 0-1023) must differ between instances that share a database.
 */
public class UniqueID {
	private static final long EPOCH = 1577836800000L; // 2020-01-01 00:00:00 UTC
	private static final int HOST_BITS = 10;
	private static final int SEQ_BITS = 12;
	/**
	 * Every new UniqueID replaces this, so the static methods use whichever instance was built
	 * last.
	 */
	private static volatile UniqueID instance = new UniqueID();

	private long hostId;
	private final Sequence millis = new Sequence(1);
	private final Sequence seconds = new Sequence(1000);

	public UniqueID() {
		instance = this;
	}

	public static UniqueID getInstance() {
		return instance;
	}

	public void setHostId(String hostId) {
		// Only the low 10 bits are kept, so the host cannot spill into the time bits: "1025" gives
		// 1. Non-numeric text throws.
		this.hostId = (hostId == null || hostId.trim().isEmpty()) ? 0 : Long.parseLong(hostId.trim()) & ((1 << HOST_BITS) - 1);
	}

	public String getHostId() {
		return String.valueOf(hostId);
	}

	public long getId() {
		return millis.next(hostId);
	}

	public static long getUniqueID() {
		return instance.getId();
	}

	public static List<Long> getUniqueIDArray(int num) {
		List<Long> ids = new ArrayList<Long>(num);
		for (int i = 0; i < num; i++) {
			ids.add(instance.getId());
		}
		return ids;
	}

	/** num unique numbers of len digits (zero padded on the left). */
	public static List<String> getUniqueNoArray(int num, int len) {
		List<String> nos = new ArrayList<String>(num);
		for (int i = 0; i < num; i++) {
			// 19 digits fit any 63-bit id. Shorter lengths use the second-resolution ids, which
			// need fewer digits.
			long id = len >= 19 ? instance.getId() : instance.seconds.next(instance.hostId);
			String s = String.valueOf(id);
			// An id longer than len throws instead of being cut, since cutting could repeat
			// numbers.
			if (s.length() > len) {
				throw new IllegalArgumentException("unique number needs " + s.length() + " digits, " + len + " asked");
			}
			nos.add(DataUtils.lpad(s, len, '0'));
		}
		return nos;
	}

	public static String getHostIP() {
		try {
			return InetAddress.getLocalHost().getHostAddress();
		} catch (Exception e) {
			return "127.0.0.1";
		}
	}

	/** Time-unit counter: waits for the next unit when the sequence of the current one runs out. */
	private static class Sequence {
		private final long unit;
		private long last = -1;
		private long seq;

		Sequence(long unit) {
			this.unit = unit;
		}

		synchronized long next(long host) {
			// unit 1 counts milliseconds and unit 1000 counts seconds.
			long now = (System.currentTimeMillis() - EPOCH) / unit;
			if (now < last) {
				now = last; // clock stepped back: keep counting in the last unit
			}
			if (now == last) {
				// Each unit holds 4096 ids. The next id waits until the clock reaches a new unit.
				if (++seq >= (1 << SEQ_BITS)) {
					while (now <= last) {
						Thread.yield();
						now = (System.currentTimeMillis() - EPOCH) / unit;
					}
					seq = 0;
				}
			} else {
				seq = 0;
			}
			last = now;
			// now=5, host=1, seq=2 gives 5·2^22 + 1·2^12 + 2 = 20975618.
			return (now << (HOST_BITS + SEQ_BITS)) | (host << SEQ_BITS) | seq;
		}
	}
}
