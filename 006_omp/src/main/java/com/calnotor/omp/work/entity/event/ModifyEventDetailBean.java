package com.calnotor.omp.work.entity.event;

import org.springframework.data.mongodb.core.mapping.Document;

/**
 * Goods row of a modify-event bill: a promotion goods row with the purchase price before
 * (purchase) and after (now_purchase) the change.
 */
@Document(collection = "modifyeventdetail")
public class ModifyEventDetailBean extends PopEventDetailBean {
	private static final long serialVersionUID = 1L;

	/**
	 * Both prices are doubles defaulting to 0, so an unset price reads the same as a price of
	 * zero.
	 */
	double purchase;
	double now_purchase;

	public double getPurchase() {
		return purchase;
	}

	public void setPurchase(double purchase) {
		this.purchase = purchase;
	}

	public double getNow_purchase() {
		return now_purchase;
	}

	public void setNow_purchase(double now_purchase) {
		this.now_purchase = now_purchase;
	}
}
