/*
 * Reads a member's attributes for event calculation out of the order's consumers_data map,
 * normalizing dates and lists in the constructor. When that map is absent only the consumer type
 * is taken from the order, and every other field stays null.
 */
package com.calnotor.omp.event.entity.calc;

import com.calnotor.ocp.common.util.MapUtils;
import com.calnotor.omp.event.entity.order.OrderMainBean;

import java.util.List;
import java.util.Map;

import org.springframework.util.StringUtils;

public class EventConsumersData {

	/**
	 * Not set by the constructor; it stays null until setCons_id is called.
	 */
	String cons_id = null;

	public String getCons_id() {
		return cons_id;
	}

	public void setCons_id(String cons_id) {
		this.cons_id = cons_id;
	}

	String cons_type = null;
	String cons_birthday = null;
	String cons_xfdate = null;
	String cons_regdate = null;
	List<String> cons_grps = null;
	String[] cons_excpevt = null;
	String isoverdue = null;
	

	public EventConsumersData(OrderMainBean calc_order) {
		if (calc_order.getConsumers_data() != null) {
			Map<String, Object> cons_data = calc_order.getConsumers_data();
			cons_type = MapUtils.getString(cons_data, "consumers_type",
					calc_order.getConsumers_type());
			cons_birthday = MapUtils.getString(cons_data,
					"consumers_birthday");
			cons_xfdate = MapUtils.getString(cons_data,
					"consumers_xfdate");
			cons_regdate = MapUtils.getString(cons_data,
					"consumers_regdate");
			// A registration value longer than ten characters keeps only its first ten, then each
			// slash becomes a dash; birthday gets only the slash replacement and the xfdate value
			// is kept as read.
			if (!StringUtils.isEmpty(cons_regdate)) {
				if (cons_regdate.length() > 10)
					cons_regdate = cons_regdate.substring(0, 10);
				cons_regdate = cons_regdate.replace("/", "-");
			}
			if (!StringUtils.isEmpty(cons_birthday)) {
				cons_birthday = cons_birthday.replace("/", "-");
			}
			// An empty or missing list leaves cons_grps null; a value that is not a List fails the
			// cast with ClassCastException.
			if (cons_data.get("consumers_grps") != null
					&& ((List) cons_data.get("consumers_grps")).size() > 0)
				cons_grps = (List) cons_data.get("consumers_grps");
			// Runs after cons_type was read, so a consumers_ishy of N in any letter case clears
			// the type even when the map held one.
			if ("N".equalsIgnoreCase((String) cons_data
					.get("consumers_ishy")))
				cons_type = null;

			// Split on commas without trimming, so "A, B" gives "A" and " B".
			String s = (String) cons_data.get("consumers_excpevt");
			if (!StringUtils.isEmpty(s))
				cons_excpevt = s.split(",");			
			// Missing or empty defaults to N, but only in this branch; the else branch leaves
			// isoverdue null.
			isoverdue = (String) cons_data.get("isoverdue");
			if (StringUtils.isEmpty(isoverdue))
				isoverdue = "N";
		} else {
			if (!StringUtils.isEmpty(calc_order.getConsumers_type()))
				cons_type = calc_order.getConsumers_type();
		}
	}
	
	public String getCons_type() {
		return cons_type;
	}

	public void setCons_type(String cons_type) {
		this.cons_type = cons_type;
	}

	public String getCons_birthday() {
		return cons_birthday;
	}

	public void setCons_birthday(String cons_birthday) {
		this.cons_birthday = cons_birthday;
	}

	public String getCons_xfdate() {
		return cons_xfdate;
	}

	public void setCons_xfdate(String cons_xfdate) {
		this.cons_xfdate = cons_xfdate;
	}

	public String getCons_regdate() {
		return cons_regdate;
	}

	public void setCons_regdate(String cons_regdate) {
		this.cons_regdate = cons_regdate;
	}

	public List<String> getCons_grps() {
		return cons_grps;
	}

	public void setCons_grps(List<String> cons_grps) {
		this.cons_grps = cons_grps;
	}

	public String[] getCons_excpevt() {
		return cons_excpevt;
	}

	public void setCons_excpevt(String[] cons_excpevt) {
		this.cons_excpevt = cons_excpevt;
	}
	public String getIsoverdue() {
		return isoverdue;
	}


	public void setIsoverdue(String isoverdue) {
		this.isoverdue = isoverdue;
	}
}
