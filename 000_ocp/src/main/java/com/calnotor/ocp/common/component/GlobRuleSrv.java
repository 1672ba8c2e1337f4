package com.calnotor.ocp.common.component;

/** Numbering rules: sequences per enterprise, rule and two keys ("#" when unused). */
public interface GlobRuleSrv {

	/** The next value of the sequence; the first call gives 1. */
	long getnext(long ent_id, String ruleid, String key1, String key2);
}
