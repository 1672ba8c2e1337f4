/*
 * Holds one entry of a promotion bill's operation log in the MongoDB collection popoperlog,
 * extending BillAbstractBean rather than BillAbstractHeadBean like the bill heads in this package.
 * Each entry records the bill number, the operator's code and name, an operation type, a key
 * triple (keytype, relationkey, keycontent), a memo and ten free text slots. There is no logic
 * beyond getters and setters.
 */
package com.calnotor.omp.work.entity.common;

import com.calnotor.ocp.common.billservice.BillAbstractBean;

import java.util.Map;

import org.springframework.data.mongodb.core.mapping.Document;

/**
 * Operation log row of a promotion bill, written by PopOperLogServiceImpl.
 */
@Document(collection = "popoperlog")
public class PopOperLogBean extends BillAbstractBean {
	private static final long serialVersionUID = 1L;
	static final String ID_KEY = "ph_key";
	static final String[] UNIQUE_KEYS = null;
	/**
	 * No MASTER_SLAVE_KEY is declared here, unlike MsgTemplate and RuleCodeBean, and UNIQUE_KEYS
	 * is null, so nothing in this class marks billno as unique.
	 */
	static final Map<String, Object> DEPENDENCY = null;

	long ph_key;
	String billno;
	/**
	 * oper and oper_name are separate Strings; each setter changes only its own field, so the
	 * class does nothing to keep the code and the name consistent.
	 */
	String oper;
	String oper_name;
	String opertype;
	/**
	 * keytype, relationkey and keycontent are free Strings, with no check in this class that the
	 * three agree with each other.
	 */
	String keytype;
	String relationkey;
	String keycontent;
	String memo;
	/**
	 * content1 to content10 are ten separate fields rather than a list, so an entry holds at most
	 * ten content values, and adding an eleventh needs a new field with its own getter and setter.
	 */
	String content1;
	String content2;
	String content3;
	String content4;
	String content5;
	String content6;
	String content7;
	String content8;
	String content9;
	String content10;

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

	public String getOper() {
		return oper;
	}

	public void setOper(String oper) {
		this.oper = oper;
	}

	public String getOper_name() {
		return oper_name;
	}

	public void setOper_name(String oper_name) {
		this.oper_name = oper_name;
	}

	public String getOpertype() {
		return opertype;
	}

	public void setOpertype(String opertype) {
		this.opertype = opertype;
	}

	public String getKeytype() {
		return keytype;
	}

	public void setKeytype(String keytype) {
		this.keytype = keytype;
	}

	public String getRelationkey() {
		return relationkey;
	}

	public void setRelationkey(String relationkey) {
		this.relationkey = relationkey;
	}

	public String getKeycontent() {
		return keycontent;
	}

	public void setKeycontent(String keycontent) {
		this.keycontent = keycontent;
	}

	public String getMemo() {
		return memo;
	}

	public void setMemo(String memo) {
		this.memo = memo;
	}

	public String getContent1() {
		return content1;
	}

	public void setContent1(String content1) {
		this.content1 = content1;
	}

	public String getContent2() {
		return content2;
	}

	public void setContent2(String content2) {
		this.content2 = content2;
	}

	public String getContent3() {
		return content3;
	}

	public void setContent3(String content3) {
		this.content3 = content3;
	}

	public String getContent4() {
		return content4;
	}

	public void setContent4(String content4) {
		this.content4 = content4;
	}

	public String getContent5() {
		return content5;
	}

	public void setContent5(String content5) {
		this.content5 = content5;
	}

	public String getContent6() {
		return content6;
	}

	public void setContent6(String content6) {
		this.content6 = content6;
	}

	public String getContent7() {
		return content7;
	}

	public void setContent7(String content7) {
		this.content7 = content7;
	}

	public String getContent8() {
		return content8;
	}

	public void setContent8(String content8) {
		this.content8 = content8;
	}

	public String getContent9() {
		return content9;
	}

	public void setContent9(String content9) {
		this.content9 = content9;
	}

	public String getContent10() {
		return content10;
	}

	public void setContent10(String content10) {
		this.content10 = content10;
	}
}
