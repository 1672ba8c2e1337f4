package com.calnotor.ocp.common.util;

import java.util.HashMap;
import java.util.Map;

import com.calnotor.ocp.common.component.GlobRuleSrv;

/**
 * Keys of a numbering rule, per enterprise, taken from the global rule service a block at a time:
 * each value the service gives (n) reserves the cachenum keys n*cachenum .. n*cachenum+cachenum-1,
 * so with cachenum 1 the keys are the service's values themselves.
 */
public class KeyGen {
	private final String ruleid;
	private final long cachenum;
	private final GlobRuleSrv globrulesrv;
	/** ent_id → {next key, end of the block (exclusive)} */
	private final Map<Long, long[]> blocks = new HashMap<Long, long[]>();

	public KeyGen(String ruleid, long cachenum, GlobRuleSrv globrulesrv) {
		this.ruleid = ruleid;
		// A cachenum below 1 is treated as 1.
		this.cachenum = Math.max(1, cachenum);
		this.globrulesrv = globrulesrv;
	}

	/** Takes num keys of the enterprise and returns the first one taken. */
	public synchronized long getbatch(long ent_id, long num) {
		long first = -1;
		for (long i = 0; i < num; i++) {
			long[] b = blocks.get(ent_id);
			// Block used up: with cachenum 100, a service value of 5 gives keys 500..599.
			if (b == null || b[0] >= b[1]) {
				// The lock on the method also guards the map.
				long n = globrulesrv.getnext(ent_id, ruleid, "#", "#");
				b = new long[] { n * cachenum, n * cachenum + cachenum };
				blocks.put(ent_id, b);
			}
			long key = b[0]++;
			// num <= 0 returns -1. Across a block change, the keys taken are not consecutive.
			if (first < 0) {
				first = key;
			}
		}
		return first;
	}
}
