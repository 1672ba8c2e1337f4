/*
 * Stores one market code per document, with the status and create/modify stamps inherited from
 * OrderBasicBean; it has no logic beyond the market accessors.
 */
package com.calnotor.omp.event.entity.order;

import java.io.Serializable;

import org.springframework.data.mongodb.core.mapping.Document;

/**
 * 不上传订单的营销市场
 */
@Document(collection = "nosendmarket")
public class NoSendMarketBean extends OrderBasicBean implements Serializable {

	private static final long serialVersionUID = 1L;

	String market;		// 营销市场

	public String getMarket() {
		return market;
	}

	public void setMarket(String market) {
		this.market = market;
	}
}
