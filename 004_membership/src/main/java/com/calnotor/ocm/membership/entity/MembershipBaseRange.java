package com.calnotor.ocm.membership.entity;

import com.calnotor.ocm.membership.zdeprecated.entity.MembershipRange;

import java.util.Map;

import org.springframework.data.mongodb.core.mapping.Document;

/**
 * Goods range of a membership (barcode, or category + brand + manufacturer); the columns are
 * those of the older MembershipRange, stored in the membership's own range table.
 */
@SuppressWarnings("deprecation")
@Document(collection = "membership_base_range")
public class MembershipBaseRange extends MembershipRange {

	/**
	 * This class declares no columns of its own; every range field is inherited from
	 * MembershipRange.
	 */
	private static final long serialVersionUID = 6023398519766212734L;
	static final String ID_KEY = "ph_key";
	static final String[] UNIQUE_KEYS = null;
	static final Map<String, Object> DEPENDENCY = null;
	static final String MASTER_SLAVE_KEY = "basecode";
}
