/*
 * Holds one bank card row of a promotion bill, mapped to the bankinfo MongoDB collection. Each row
 * is tied to its head through billno and ordered by rowno. It extends BillAbstractBean and
 * declares Serializable and Cloneable. Its static constants name ph_key as the id and declare no
 * unique keys. Accessors only read or write their field.
 */
package com.calnotor.omp.work.entity.event;

import com.calnotor.ocp.common.billservice.BillAbstractBean;

import java.io.Serializable;
import java.util.Map;

import javax.validation.constraints.Min;

import org.hibernate.validator.constraints.NotEmpty;
import org.springframework.data.mongodb.core.mapping.Document;

/**
 * 适应银行卡
 *
 */
@Document(collection = "bankinfo")
public class PopEventBankBean extends BillAbstractBean implements Serializable,Cloneable {
	private static final long serialVersionUID = -5711832000741756770L;
	/**
	 * UNIQUE_KEYS and DEPENDENCY are null, so no unique column or dependency map is declared;
	 * MASTER_SLAVE_KEY names billno.
	 */
	static final String ID_KEY = "ph_key";
	static final String[] UNIQUE_KEYS = null;
	static final Map<String, Object> DEPENDENCY = null;
	static final String MASTER_SLAVE_KEY = "billno";
	
	@Min(1L)
	long ph_key;
	@NotEmpty
	String billno;
	int rowno;
	String bankId;
	String bankName;
	String cardType;
	/**
	 * scardNum and ecardNum are kept as strings, so leading zeros in a card number are preserved.
	 */
	String scardNum;
	String ecardNum;
	/**
	 * checklen is a plain int with no constraint and defaults to 0.
	 */
	int checklen;
	public int getChecklen() {
		return checklen;
	}
	public void setChecklen(int checklen) {
		this.checklen = checklen;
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
	public String getBankId() {
		return bankId;
	}
	public void setBankId(String bankId) {
		this.bankId = bankId;
	}
	public String getBankName() {
		return bankName;
	}
	public void setBankName(String bankName) {
		this.bankName = bankName;
	}
	public String getCardType() {
		return cardType;
	}
	public void setCardType(String cardType) {
		this.cardType = cardType;
	}
	public String getScardNum() {
		return scardNum;
	}
	public void setScardNum(String scardNum) {
		this.scardNum = scardNum;
	}
	public String getEcardNum() {
		return ecardNum;
	}
	public void setEcardNum(String ecardNum) {
		this.ecardNum = ecardNum;
	}
	
	
}
