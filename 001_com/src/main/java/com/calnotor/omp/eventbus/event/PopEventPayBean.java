/*
 * A MongoDB-mapped payment-detail row of a promotional event bill, kept in the "popeventpaydet"
 * collection and tied to its head bill through billno. It holds payment category codes, discount
 * values, spending limits and a card-number range, exposed only through plain getters and setters.
 * Validation requires ph_key of at least 1 and non-empty billno and paycode.
 */
package com.calnotor.omp.eventbus.event;

import com.calnotor.ocp.common.billservice.BillAbstractBean;

import java.util.Map;

import javax.validation.constraints.Min;

import org.hibernate.validator.constraints.NotEmpty;
import org.springframework.data.mongodb.core.mapping.Document;

/**
 * 描述: 活动付款明细
 **/
@Document(collection = "popeventpaydet")
public class PopEventPayBean extends BillAbstractBean {

	/**
	 * Needed for Serializable; it carries the same value as PopEventRuleBean's, which is harmless
	 * since the classes differ.
	 */
	private static final long serialVersionUID = -5711832000741756770L;

	final static String ID_KEY = "ph_key";
	/**
	 * No uniqueness key is declared for pay rows, so several rows may share any field values,
	 * including billno.
	 */
	final static String[] UNIQUE_KEYS = null;
	final static Map<String, Object> DEPENDENCY = null;
	/**
	 * billno links each pay row to the PopEventHeadBean with the same bill number.
	 */
	final static String MASTER_SLAVE_KEY = "billno";

	@Min(1)
	long ph_key;// 主键

	@NotEmpty
	String billno;

	/**
	 * An int defaulting to 0, so an unset row number looks the same as row 0.
	 */
	int rowno; // 流水号

	/**
	 * Stays null until set; nothing here restricts it to N or Y.
	 */
	String cancelflag;//是否删除 N/Y

	String paytype; // 付款大类

	String paytype_name; // 付款大类

	@NotEmpty
	String paycode; // 付款小类

	String paycode_name; // 付款小类

	/**
	 * Discount values are primitives, so unset ones read as 0.0.
	 */
	double disrate; // 折扣

	double disprice; // 定额折扣

	double disamt; // 优惠金额

	String prcmode;//定价方式

	/**
	 * Each limit defaults to 0.0 when unset.
	 */
	double orderlimit;//限单限额

	double custdaylimit;//单卡日限额

	double custtotlimit;//累计金额

	double topicdaylimit;//层面限额（日）

	double topictotlimit;//层面限额（累计限额）

	/**
	 * Card range bounds are strings; this class does not compare or validate them.
	 */
	String scardno;//起始卡券号

	String ecardno;//结束卡券号

	/**
	 * The check-number fields are ints that default to 0 when unset.
	 */
	int schecknum;//起始校验码

	int checklen;//校验长度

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

	public String getPaytype() {
		return paytype;
	}

	public void setPaytype(String paytype) {
		this.paytype = paytype;
	}

	public String getPaytype_name() {
		return paytype_name;
	}

	public void setPaytype_name(String paytype_name) {
		this.paytype_name = paytype_name;
	}
	public String getPaycode() {
		return paycode;
	}

	public void setPaycode(String paycode) {
		this.paycode = paycode;
	}

	public String getPaycode_name() {
		return paycode_name;
	}

	public void setPaycode_name(String paycode_name) {
		this.paycode_name = paycode_name;
	}

	public double getDisrate() {
		return disrate;
	}

	public void setDisrate(double disrate) {
		this.disrate = disrate;
	}

	public double getDisprice() {
		return disprice;
	}

	public void setDisprice(double disprice) {
		this.disprice = disprice;
	}

	public double getDisamt() {
		return disamt;
	}

	public void setDisamt(double disamt) {
		this.disamt = disamt;
	}	

	public String getPrcmode() {
		return prcmode;
	}

	public void setPrcmode(String prcmode) {
		this.prcmode = prcmode;
	}

	public double getOrderlimit() {
		return orderlimit;
	}

	public void setOrderlimit(double orderlimit) {
		this.orderlimit = orderlimit;
	}

	public double getCustdaylimit() {
		return custdaylimit;
	}

	public void setCustdaylimit(double custdaylimit) {
		this.custdaylimit = custdaylimit;
	}

	public double getCusttotlimit() {
		return custtotlimit;
	}

	public void setCusttotlimit(double custtotlimit) {
		this.custtotlimit = custtotlimit;
	}

	public double getTopicdaylimit() {
		return topicdaylimit;
	}

	public void setTopicdaylimit(double topicdaylimit) {
		this.topicdaylimit = topicdaylimit;
	}

	public double getTopictotlimit() {
		return topictotlimit;
	}

	public void setTopictotlimit(double topictotlimit) {
		this.topictotlimit = topictotlimit;
	}

	public String getCancelflag() {
		return cancelflag;
	}

	public void setCancelflag(String cancelflag) {
		this.cancelflag = cancelflag;
	}

	public String getScardno() {
		return scardno;
	}

	public void setScardno(String scardno) {
		this.scardno = scardno;
	}

	public String getEcardno() {
		return ecardno;
	}

	public void setEcardno(String ecardno) {
		this.ecardno = ecardno;
	}

	public int getSchecknum() {
		return schecknum;
	}

	public void setSchecknum(int schecknum) {
		this.schecknum = schecknum;
	}

	public int getChecklen() {
		return checklen;
	}

	public void setChecklen(int checklen) {
		this.checklen = checklen;
	}
}
