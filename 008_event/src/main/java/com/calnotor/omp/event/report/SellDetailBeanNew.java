package com.calnotor.omp.event.report;

import com.calnotor.omp.event.entity.order.OrderSellDetailBean;

/**
 * Detail line of a SellHeadBeanNew ticket (saleorderdetail row).
 */
public class SellDetailBeanNew extends OrderSellDetailBean {

	/**
	 * Adds no fields; it exists as the element type of the saledetail list.
	 */
	private static final long serialVersionUID = 1L;
}
