/*
 * Maps one customer's sign-up for a numbered session to a MongoDB document in the joineventorder
 * collection. The fields record who joined, how many places, what was paid in points and money,
 * and a status string. It extends BillAbstractBean and overrides getStatus and setStatus so that
 * they read and write this class's own status field. ID_KEY and MASTER_SLAVE_KEY hold the field
 * names ph_key and billno as plain strings, so renaming either field means changing its constant
 * as well.
 */
package com.calnotor.omp.activity.entity;

import com.calnotor.ocp.common.billservice.BillAbstractBean;

import org.springframework.data.mongodb.core.mapping.Document;

/**
 * A customer joining a session of an activity; status 0 new, 2 joined, 3 cancelled, 99 failed.
 */
@Document(collection = "joineventorder")
public class JoinEventOrderBean extends BillAbstractBean {

	/**
	 * Fixed at 1, so Java serialization keeps accepting stored instances across rebuilds for as
	 * long as the field layout stays compatible.
	 */
	private static final long serialVersionUID = 1L;
	static final String ID_KEY = "ph_key";
	static final String MASTER_SLAVE_KEY = "billno";

	private long ph_key;
	private String billno;
	private String orderno;
	/**
	 * An int, the same type as the sid field that numbers sessions in JoinEventSessionBean.
	 */
	private int sid;
	private String cid;
	private String openid;
	private String name;
	private String mobile;
	/**
	 * A primitive int, so an order built without setJoin_num reads 0, not null.
	 */
	private int join_num;
	/**
	 * point_value and amount_value are boxed Double and stay null until set, so check them for
	 * null before unboxing them into arithmetic.
	 */
	private Double point_value;
	private Double amount_value;
	private String remark;
	private String memo;
	/**
	 * A String even though the documented codes are numbers, so compare it against "2", not 2.
	 */
	private String status;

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

	public String getOrderno() {
		return orderno;
	}

	public void setOrderno(String orderno) {
		this.orderno = orderno;
	}

	public int getSid() {
		return sid;
	}

	public void setSid(int sid) {
		this.sid = sid;
	}

	public String getCid() {
		return cid;
	}

	public void setCid(String cid) {
		this.cid = cid;
	}

	public String getOpenid() {
		return openid;
	}

	public void setOpenid(String openid) {
		this.openid = openid;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getMobile() {
		return mobile;
	}

	public void setMobile(String mobile) {
		this.mobile = mobile;
	}

	public int getJoin_num() {
		return join_num;
	}

	public void setJoin_num(int join_num) {
		this.join_num = join_num;
	}

	public Double getPoint_value() {
		return point_value;
	}

	public void setPoint_value(Double point_value) {
		this.point_value = point_value;
	}

	public Double getAmount_value() {
		return amount_value;
	}

	public void setAmount_value(Double amount_value) {
		this.amount_value = amount_value;
	}

	public String getRemark() {
		return remark;
	}

	public void setRemark(String remark) {
		this.remark = remark;
	}

	public String getMemo() {
		return memo;
	}

	public void setMemo(String memo) {
		this.memo = memo;
	}

	@Override
	public String getStatus() {
		return status;
	}

	@Override
	public void setStatus(String status) {
		this.status = status;
	}
}
