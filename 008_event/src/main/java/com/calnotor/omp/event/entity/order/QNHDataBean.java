/*
 * Holds a bill number and a notice time for the qnhdaily MongoDB collection, on top of what
 * OrderBasicBean carries, and validation requires both.
 */
package com.calnotor.omp.event.entity.order;

import jakarta.validation.constraints.NotNull;

import java.io.Serializable;
import java.util.Date;

import org.hibernate.validator.constraints.NotEmpty;
import org.springframework.data.mongodb.core.mapping.Document;

/**
 * 每日数据
 */
@Document(collection = "qnhdaily")
public class QNHDataBean extends OrderBasicBean implements Serializable {

	/**
	 * Unlike the two order beans, this class is not Cloneable.
	 */
	private static final long serialVersionUID = 1L;

	// 单据号
	@NotEmpty
	String billno;

	// 通知时间
	@NotNull
	Date tndd;

	public String getBillno() {
		return billno;
	}

	public void setBillno(String billno) {
		this.billno = billno;
	}

	public Date getTndd() {
		return tndd;
	}

	public void setTndd(Date tndd) {
		this.tndd = tndd;
	}
}
