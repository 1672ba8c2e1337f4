package com.calnotor.omp.event.report;

import com.calnotor.omp.event.entity.order.OrderMainBean;

import java.util.List;

/**
 * Sale ticket as the order tables hold it (saleorders head), with its detail lines, for the
 * omp.event.sale search.
 */
public class SellHeadBeanNew extends OrderMainBean {

	private static final long serialVersionUID = 1L;

	// 小票明细
	List<SellDetailBeanNew> saledetail;

	/**
	 * Returns null until a list is set; the list is held as given, so changes by the caller show
	 * through.
	 */
	public List<SellDetailBeanNew> getSaledetail() {
		return saledetail;
	}

	public void setSaledetail(List<SellDetailBeanNew> saledetail) {
		this.saledetail = saledetail;
	}
}
