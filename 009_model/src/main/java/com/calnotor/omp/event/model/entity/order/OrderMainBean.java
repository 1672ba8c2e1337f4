/*
 * Maps orders of collection saleorders, adding only the bill number and business date to the base
 * entity.
 */
package com.calnotor.omp.event.model.entity.order;

import java.util.Date;

import com.calnotor.ocp.common.entity.AbstractEntityBean;

import org.springframework.data.mongodb.core.mapping.Document;

/**
 * 销售订单主表（前台 saleorders 的单号与营业日期两列，供清理过期订单）
 */
@Document(collection = "saleorders")
public class OrderMainBean extends AbstractEntityBean {

	private static final long serialVersionUID = 1L;

	// 小票单号
	String billno;

	// 营业日期
	Date sale_date;

	public String getBillno() {
		return billno;
	}
	public void setBillno(String billno) {
		this.billno = billno;
	}
	/**
	 * The getter and setter pass the same Date object, so changing it elsewhere changes this bean.
	 */
	public Date getSale_date() {
		return sale_date;
	}
	public void setSale_date(Date sale_date) {
		this.sale_date = sale_date;
	}
}
