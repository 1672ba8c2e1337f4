package com.calnotor.omp.activity.entity;

import org.springframework.data.mongodb.core.mapping.Document;

/**
 * Channel a published activity shows on: the same columns as its preview row
 * (PreActivityShowChannelBean), kept in its own table.
 */
@Document(collection = "activityshowchannel")
public class ActivityShowChannelBean extends PreActivityShowChannelBean {

	/**
	 * Kept fixed so earlier serialized instances still read.
	 */
	private static final long serialVersionUID = 1L;
}
