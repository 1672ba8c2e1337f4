/*
 * Maps one sale order line to a MongoDB document through Spring Data, which stores each field
 * under its own name. Renaming a field therefore changes the stored key, and documents written
 * before the rename stop filling it. The bean adds only plain properties to what
 * AbstractEntityBean carries.
 */
package com.calnotor.ocp.biz.entity.order;

import org.springframework.data.mongodb.core.mapping.Document;

import com.calnotor.ocp.common.entity.AbstractEntityBean;

/** A sale order line as reports read it (table saleorderdetail; the calculation uses its own, fuller bean). */
@Document(collection = "saleorderdetail")
public class OrderSellDetailBean extends AbstractEntityBean {
	/**
	 * A fixed version keeps serialized copies readable after recompiling, as long as the fields
	 * stay compatible.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Names here are the document keys, so they must match what the writers of this collection
	 * store.
	 */
	String billno;
	int rowno;
	String market;
	String itemcode;
	String itemname;
	String barcode;
	/**
	 * Quantity and amounts are doubles with no rounding here; a key missing from a stored document
	 * loads as 0.0.
	 */
	double qty;
	double price;
	double list_amount;
	double sale_amount;
	double total_discount;

	public String getBillno() {
		return billno;
	}

	public void setBillno(String billno) {
		this.billno = billno;
	}

	public int getRowno() {
		return rowno;
	}

	public void setRowno(int rowno) {
		this.rowno = rowno;
	}

	public String getMarket() {
		return market;
	}

	public void setMarket(String market) {
		this.market = market;
	}

	public String getItemcode() {
		return itemcode;
	}

	public void setItemcode(String itemcode) {
		this.itemcode = itemcode;
	}

	public String getItemname() {
		return itemname;
	}

	public void setItemname(String itemname) {
		this.itemname = itemname;
	}

	public String getBarcode() {
		return barcode;
	}

	public void setBarcode(String barcode) {
		this.barcode = barcode;
	}

	public double getQty() {
		return qty;
	}

	public void setQty(double qty) {
		this.qty = qty;
	}

	public double getPrice() {
		return price;
	}

	public void setPrice(double price) {
		this.price = price;
	}

	public double getList_amount() {
		return list_amount;
	}

	public void setList_amount(double list_amount) {
		this.list_amount = list_amount;
	}

	public double getSale_amount() {
		return sale_amount;
	}

	public void setSale_amount(double sale_amount) {
		this.sale_amount = sale_amount;
	}

	public double getTotal_discount() {
		return total_discount;
	}

	public void setTotal_discount(double total_discount) {
		this.total_discount = total_discount;
	}
}
