package com.calnotor.omc.accnt;

import java.io.Serializable;
import java.util.Date;

/** One account movement (points, coupon, stored value) as the member account service takes it in its accntloglist. */
public class AccountLogBean implements Serializable, Cloneable {
	private static final long serialVersionUID = 1L;

	String accnt_no;
	int addzsnum;
	double amount;
	String cid;
	double cost_amount;
	double cost_point;
	String dealtype;
	String dectype;
	long ent_id;
	String evt_id;
	String evt_scd;
	double face_value;
	String get_evt_id;
	String get_evt_scd;
	String group_id;
	Date issue_date;
	String memo;
	String occur_billid;
	String occur_buid;
	String occur_channel;
	String occur_corp;
	Date occur_date;
	long occur_invno;
	String occur_op;
	String occur_orderno;
	String occur_sourceorderno;
	String occur_term;
	String occur_workno;
	String otinfo3;
	long trans_id;
	String transtype;
	String type_id;
	String user_id;
	double zxrate;

	public String getAccnt_no() {
		return accnt_no;
	}

	public void setAccnt_no(String accnt_no) {
		this.accnt_no = accnt_no;
	}

	public int getAddzsnum() {
		return addzsnum;
	}

	public void setAddzsnum(int addzsnum) {
		this.addzsnum = addzsnum;
	}

	public double getAmount() {
		return amount;
	}

	public void setAmount(double amount) {
		this.amount = amount;
	}

	public String getCid() {
		return cid;
	}

	public void setCid(String cid) {
		this.cid = cid;
	}

	public double getCost_amount() {
		return cost_amount;
	}

	public void setCost_amount(double cost_amount) {
		this.cost_amount = cost_amount;
	}

	public double getCost_point() {
		return cost_point;
	}

	public void setCost_point(double cost_point) {
		this.cost_point = cost_point;
	}

	public String getDealtype() {
		return dealtype;
	}

	public void setDealtype(String dealtype) {
		this.dealtype = dealtype;
	}

	public String getDectype() {
		return dectype;
	}

	public void setDectype(String dectype) {
		this.dectype = dectype;
	}

	public long getEnt_id() {
		return ent_id;
	}

	public void setEnt_id(long ent_id) {
		this.ent_id = ent_id;
	}

	public String getEvt_id() {
		return evt_id;
	}

	public void setEvt_id(String evt_id) {
		this.evt_id = evt_id;
	}

	public String getEvt_scd() {
		return evt_scd;
	}

	public void setEvt_scd(String evt_scd) {
		this.evt_scd = evt_scd;
	}

	public double getFace_value() {
		return face_value;
	}

	public void setFace_value(double face_value) {
		this.face_value = face_value;
	}

	public String getGet_evt_id() {
		return get_evt_id;
	}

	public void setGet_evt_id(String get_evt_id) {
		this.get_evt_id = get_evt_id;
	}

	public String getGet_evt_scd() {
		return get_evt_scd;
	}

	public void setGet_evt_scd(String get_evt_scd) {
		this.get_evt_scd = get_evt_scd;
	}

	public String getGroup_id() {
		return group_id;
	}

	public void setGroup_id(String group_id) {
		this.group_id = group_id;
	}

	public Date getIssue_date() {
		return issue_date;
	}

	public void setIssue_date(Date issue_date) {
		this.issue_date = issue_date;
	}

	public String getMemo() {
		return memo;
	}

	public void setMemo(String memo) {
		this.memo = memo;
	}

	public String getOccur_billid() {
		return occur_billid;
	}

	public void setOccur_billid(String occur_billid) {
		this.occur_billid = occur_billid;
	}

	public String getOccur_buid() {
		return occur_buid;
	}

	public void setOccur_buid(String occur_buid) {
		this.occur_buid = occur_buid;
	}

	public String getOccur_channel() {
		return occur_channel;
	}

	public void setOccur_channel(String occur_channel) {
		this.occur_channel = occur_channel;
	}

	public String getOccur_corp() {
		return occur_corp;
	}

	public void setOccur_corp(String occur_corp) {
		this.occur_corp = occur_corp;
	}

	public Date getOccur_date() {
		return occur_date;
	}

	public void setOccur_date(Date occur_date) {
		this.occur_date = occur_date;
	}

	public long getOccur_invno() {
		return occur_invno;
	}

	public void setOccur_invno(long occur_invno) {
		this.occur_invno = occur_invno;
	}

	public String getOccur_op() {
		return occur_op;
	}

	public void setOccur_op(String occur_op) {
		this.occur_op = occur_op;
	}

	public String getOccur_orderno() {
		return occur_orderno;
	}

	public void setOccur_orderno(String occur_orderno) {
		this.occur_orderno = occur_orderno;
	}

	public String getOccur_sourceorderno() {
		return occur_sourceorderno;
	}

	public void setOccur_sourceorderno(String occur_sourceorderno) {
		this.occur_sourceorderno = occur_sourceorderno;
	}

	public String getOccur_term() {
		return occur_term;
	}

	public void setOccur_term(String occur_term) {
		this.occur_term = occur_term;
	}

	public String getOccur_workno() {
		return occur_workno;
	}

	public void setOccur_workno(String occur_workno) {
		this.occur_workno = occur_workno;
	}

	public String getOtinfo3() {
		return otinfo3;
	}

	public void setOtinfo3(String otinfo3) {
		this.otinfo3 = otinfo3;
	}

	public long getTrans_id() {
		return trans_id;
	}

	public void setTrans_id(long trans_id) {
		this.trans_id = trans_id;
	}

	public String getTranstype() {
		return transtype;
	}

	public void setTranstype(String transtype) {
		this.transtype = transtype;
	}

	public String getType_id() {
		return type_id;
	}

	public void setType_id(String type_id) {
		this.type_id = type_id;
	}

	public String getUser_id() {
		return user_id;
	}

	public void setUser_id(String user_id) {
		this.user_id = user_id;
	}

	public double getZxrate() {
		return zxrate;
	}

	public void setZxrate(double zxrate) {
		this.zxrate = zxrate;
	}

	@Override
	public AccountLogBean clone() {
		try {
			return (AccountLogBean) super.clone();
		} catch (CloneNotSupportedException e) {
			throw new IllegalStateException(e);
		}
	}
}
