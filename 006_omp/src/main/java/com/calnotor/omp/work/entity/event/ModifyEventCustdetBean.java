package com.calnotor.omp.work.entity.event;

import org.springframework.data.mongodb.core.mapping.Document;

/**
 * Member type row of a modify-event bill, shaped like the promotion's own member type rows.
 */
@Document(collection = "modifyeventcustdet")
public class ModifyEventCustdetBean extends PopEventCustBean {
	/**
	 * Own serialVersionUID; this class adds no columns to PopEventCustBean.
	 */
	private static final long serialVersionUID = 1L;
}
