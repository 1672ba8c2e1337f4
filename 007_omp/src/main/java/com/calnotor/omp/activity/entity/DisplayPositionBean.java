package com.calnotor.omp.activity.entity;

import org.springframework.data.mongodb.core.mapping.Document;

/**
 * Display position (陈列位) a channel offers, saved by doDisplayPositionSave: the columns of
 * ActivityDisplayPosBean, event_id left 0, kept in its own table.
 */
@Document(collection = "displayposition")
public class DisplayPositionBean extends ActivityDisplayPosBean {

	/**
	 * Kept fixed so earlier serialized instances still read.
	 */
	private static final long serialVersionUID = 1L;
}
