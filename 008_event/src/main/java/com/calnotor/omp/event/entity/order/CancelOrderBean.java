/*
 * Holds one reversal record for a third-party sales order, mapped to the MongoDB collection
 * cancelsaleorders. The bill number and reversal type carry Hibernate Validator @NotEmpty, so
 * validation rejects them when null or empty; the market and the two status fields are optional
 * text. Copies are made by a JSON round trip rather than by Object.clone.
 */
package com.calnotor.omp.event.entity.order;

import com.alibaba.fastjson.JSON;
import com.calnotor.ocp.common.util.StorageUtils;
import com.calnotor.ocp.common.util.Utils;

import java.io.Serializable;

import org.hibernate.validator.constraints.NotEmpty;
import org.springframework.data.mongodb.core.mapping.Document;

/**
 * @Description : 第三方订单冲正订单   对应表：cancelsaleorders（目前为集合）
 */
@Document(collection="cancelsaleorders")
public class CancelOrderBean extends OrderBasicBean implements Serializable, Cloneable{

	private static final long serialVersionUID = 1L;
	/**
	 * 冲正销售单号
	 */
	@NotEmpty
	String billno;
	/**
	 * 冲正单类型   close——取消 re——退货
	 */
	@NotEmpty
	String type;
	/**
	 * 处理场景（百货 微商等）
	 */
	String market;
	/**
	 * 第三方处理结果
	 */
	String exec_status;
	/**
	 * 第三方同步冲正状态
	 */
	String send_status;
	/**
	 * 备注
	 */
	String memo;
	
	@Override
	public CancelOrderBean clone() {
		// The copy is built by turning this bean into a JSON object with Utils.toNormalJSONObject,
		// writing it as a string with fastjson, then parsing that string back into a new
		// CancelOrderBean with StorageUtils.parseBeanObject. The copy therefore holds only what
		// that JSON form carries, and a failure in either step reaches the caller.
		return StorageUtils.parseBeanObject(JSON.toJSONString(Utils.toNormalJSONObject(this)),CancelOrderBean.class);
	}
	
	public String getBillno() {
		return billno;
	}
	public void setBillno(String billno) {
		this.billno = billno;
	}
	public String getType() {
		return type;
	}
	public void setType(String type) {
		this.type = type;
	}
	public String getSend_status() {
		return send_status;
	}
	public void setSend_status(String send_status) {
		this.send_status = send_status;
	}
	public String getMemo() {
		return memo;
	}
	public void setMemo(String memo) {
		this.memo = memo;
	}

	public String getExec_status() {
		return exec_status;
	}

	public void setExec_status(String exec_status) {
		this.exec_status = exec_status;
	}
	
	public String getMarket() {
		return market;
	}

	public void setMarket(String market) {
		this.market = market;
	}
	
}
