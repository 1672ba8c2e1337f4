/*
 * Holds one extra-information row of a sales order as a MongoDB document. billno and rowno tie the
 * row to an order line, and addkey tells which kind of information memo and the three spare
 * numbers carry. Status nsta and the tcrd/tmdd stamps come from OrderBasicBean, whose
 * initInsertMember sets them before an insert.
 */
package com.calnotor.omp.event.entity.order;

import java.io.Serializable;
import java.util.Date;

import org.springframework.data.mongodb.core.mapping.Document;

/**
 * 销售订单附加信息（addkey 区分信息类别）
 */
@Document(collection = "saleorderadditional")
public class OrderAdditionalBean extends OrderBasicBean implements Serializable {

	private static final long serialVersionUID = 1L;

	long seqno;		// 顺序号
	String billno;		// 单据号
	int rowno;		// 行号（订单按行号读回）
	String addkey;		// 附加信息类别
	String memo;		// 附加信息内容
	double nnum1;		// 扩展数值
	double nnum2;
	double nnum3;
	String sale_market;		// 营销市场
	/**
	 * sale_date is a mutable java.util.Date. The getter and setter pass the same instance in and
	 * out, so changing it through one reference changes what this row holds.
	 */
	Date sale_date;		// 营销日期

	public long getSeqno() {
		return seqno;
	}

	public void setSeqno(long seqno) {
		this.seqno = seqno;
	}

	public int getRowno() {
		return rowno;
	}

	public void setRowno(int rowno) {
		this.rowno = rowno;
	}

	public String getBillno() {
		return billno;
	}

	public void setBillno(String billno) {
		this.billno = billno;
	}

	public String getAddkey() {
		return addkey;
	}

	public void setAddkey(String addkey) {
		this.addkey = addkey;
	}

	public String getMemo() {
		return memo;
	}

	public void setMemo(String memo) {
		this.memo = memo;
	}

	public double getNnum1() {
		return nnum1;
	}

	public void setNnum1(double nnum1) {
		this.nnum1 = nnum1;
	}

	public double getNnum2() {
		return nnum2;
	}

	public void setNnum2(double nnum2) {
		this.nnum2 = nnum2;
	}

	public double getNnum3() {
		return nnum3;
	}

	public void setNnum3(double nnum3) {
		this.nnum3 = nnum3;
	}

	public String getSale_market() {
		return sale_market;
	}

	public void setSale_market(String sale_market) {
		this.sale_market = sale_market;
	}

	public Date getSale_date() {
		return sale_date;
	}

	public void setSale_date(Date sale_date) {
		this.sale_date = sale_date;
	}
}
