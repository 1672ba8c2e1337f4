package com.calnotor.omp.event.entity.calc;

import java.io.Serializable;
import java.util.Map;

/**
 * Light stand-in for an EventCalcRule while its event is filtered (store scope, member scope):
 * used tells whether the event passed, cons holds the member scope row it matched.
 */
public class EventCalcRuleFilter implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Set only by the constructor; there is no setter.
	 */
	long event_id;

	/**
	 * false until setUsed(true), so a filter that was never checked counts as not passed.
	 */
	boolean used;

	/**
	 * null until a member scope row matches.
	 */
	Map<String, Object> cons;

	public EventCalcRuleFilter(long event_id) {
		this.event_id = event_id;
	}

	public long getEvent_id() {
		return event_id;
	}

	public boolean isUsed() {
		return used;
	}

	public void setUsed(boolean used) {
		this.used = used;
	}

	public Map<String, Object> getCons() {
		return cons;
	}

	public void setCons(Map<String, Object> cons) {
		this.cons = cons;
	}
}
