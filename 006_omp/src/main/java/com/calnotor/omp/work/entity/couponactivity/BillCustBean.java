package com.calnotor.omp.work.entity.couponactivity;

import com.calnotor.omp.work.entity.event.PopEventCustBean;

import org.springframework.data.mongodb.core.mapping.Document;

/**
 * Member type row of a coupon bill (tags "T" = member type, otherwise a member label); the same
 * columns as the promotion's popeventcustdet rows, which it is copied into.
 */
@Document(collection = "billcustdetail")
public class BillCustBean extends PopEventCustBean {
	/**
	 * This class keeps its own serialVersionUID, independent of any value its superclass declares,
	 * and adds no columns.
	 */
	private static final long serialVersionUID = 1L;
}
