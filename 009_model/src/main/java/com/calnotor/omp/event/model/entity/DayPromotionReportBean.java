/*
 * Maps the promotion report fields unchanged onto the daypromotionreport collection, adding no
 * fields.
 */
package com.calnotor.omp.event.model.entity;

import org.springframework.data.mongodb.core.mapping.Document;

/**
 * 日促销报表：与促销报表同结构，存于 daypromotionreport
 */
@Document(collection = "daypromotionreport")
public class DayPromotionReportBean extends PromotionReportBean {

	private static final long serialVersionUID = 1L;

}
