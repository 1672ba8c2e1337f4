package com.calnotor.omp.work.entity.event;

import org.springframework.data.mongodb.core.mapping.Document;

/**
 * Price promotion rows handed to the ERP: the same columns as the price tags and updated together
 * with them.
 */
@Document(collection = "erppricepopdata")
public class ErppricepopdataBean extends PriceTagBean {
	/**
	 * This class keeps its own serialVersionUID and adds no columns to PriceTagBean.
	 */
	private static final long serialVersionUID = 1L;
}
