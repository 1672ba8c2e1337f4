package com.calnotor.omp.activity.entity;

import org.springframework.data.mongodb.core.mapping.Document;

/**
 * Category of a published activity on a channel: the same columns as its preview row
 * (PreActivityCategoryBean), kept in its own table.
 */
@Document(collection = "activitycategory")
public class ActivityCategoryBean extends PreActivityCategoryBean {

	/**
	 * Kept fixed so earlier serialized instances still read.
	 */
	private static final long serialVersionUID = 1L;
}
