/*
 * Holds one goods line of a combination bill in the combgoodsdetail collection. Each line joins
 * the bill number and row number to the goods id, barcode, name and type, to category and ppcode
 * codes with their names, and to numeric price, quantity, cost, fund and total fields.
 * CombGoodsHeadBean holds a list of these rows, but each row is saved as its own document. The
 * class only stores values: every setter writes one field and nothing is computed or
 * cross-checked.
 */
package com.calnotor.omp.work.entity.common;

import com.calnotor.ocp.common.billservice.BillAbstractBean;

import java.util.Map;

import javax.validation.constraints.Min;

import org.hibernate.validator.constraints.NotEmpty;
import org.springframework.data.mongodb.core.mapping.Document;

@Document(collection = "combgoodsdetail")
public class CombGoodsDetailBean extends BillAbstractBean {
	private static final long serialVersionUID = -5711832000741756770L;
	static final String ID_KEY="ph_key";
	static final String[] UNIQUE_KEYS=null;
	static final Map<String,Object> DEPENDENCY=null;
	static final String MASTER_SLAVE_KEY="billno";
	
	
	@Min(1)
	long ph_key;
	
	@NotEmpty
	String billno;
	
	/**
	 * rowno has no constraint, so duplicate or zero row numbers within one bill are not detected
	 * here.
	 */
	int rowno;
	
	/**
	 * The amounts are primitive doubles, so a value never set reads as 0.0 and cannot be told
	 * apart from a real zero.
	 */
	double price;
	
	double oldprice;
	
	double defaultcost;
	
	double qty;
	
	double promcost;
	
	double promfund;
	
	/**
	 * The goods identity fields are optional strings; only billno among the strings is checked for
	 * emptiness.
	 */
	String gbid;
	
	String gbbarcode ;
	
	String gbname;
	
	String goodstype ;
	
	String catcode ;

	String catcode_name;
	String ppcode;

	String ppcode_name;

	String unit;
	
	/**
	 * totalje is never computed from price and qty in this class; a caller that changes qty
	 * through setQty must reset totalje itself, because the setter leaves totalje unchanged.
	 */
	double totalje;
	
	

	public double getTotalje() {
		return totalje;
	}

	public void setTotalje(double totalje) {
		this.totalje = totalje;
	}

	public String getUnit() {
		return unit;
	}

	public void setUnit(String unit) {
		this.unit = unit;
	}

	public long getPh_key() {
		return ph_key;
	}

	public void setPh_key(long ph_key) {
		this.ph_key = ph_key;
	}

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

	public double getPrice() {
		return price;
	}

	public void setPrice(double price) {
		this.price = price;
	}

	public double getOldprice() {
		return oldprice;
	}

	public void setOldprice(double oldprice) {
		this.oldprice = oldprice;
	}

	public double getDefaultcost() {
		return defaultcost;
	}

	public void setDefaultcost(double defaultcost) {
		this.defaultcost = defaultcost;
	}

	public double getQty() {
		return qty;
	}

	public void setQty(double qty) {
		this.qty = qty;
	}

	public double getPromcost() {
		return promcost;
	}

	public void setPromcost(double promcost) {
		this.promcost = promcost;
	}

	public double getPromfund() {
		return promfund;
	}

	public void setPromfund(double promfund) {
		this.promfund = promfund;
	}

	public String getGbid() {
		return gbid;
	}

	public void setGbid(String gbid) {
		this.gbid = gbid;
	}

	public String getGbbarcode() {
		return gbbarcode;
	}

	public void setGbbarcode(String gbbarcode) {
		this.gbbarcode = gbbarcode;
	}

	public String getGbname() {
		return gbname;
	}

	public void setGbname(String gbname) {
		this.gbname = gbname;
	}

	public String getGoodstype() {
		return goodstype;
	}

	public void setGoodstype(String goodstype) {
		this.goodstype = goodstype;
	}

	public String getCatcode() {
		return catcode;
	}

	public void setCatcode(String catcode) {
		this.catcode = catcode;
	}

	public String getCatcode_name() {
		return catcode_name;
	}

	public void setCatcode_name(String catcode_name) {
		this.catcode_name = catcode_name;
	}

	public String getPpcode() {
		return ppcode;
	}

	public void setPpcode(String ppcode) {
		this.ppcode = ppcode;
	}

	public String getPpcode_name() {
		return ppcode_name;
	}

	public void setPpcode_name(String ppcode_name) {
		this.ppcode_name = ppcode_name;
	}
	
	

}
