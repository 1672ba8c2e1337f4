/*
 * Maps one upgrade accumulation record in membership_upgrade_recording. Each record ties an order
 * detail line (order_billno and order_det_rowno) to a cid and a membership code and level. It also
 * keeps the order's corporate, market, channel, supplier, counter and product attributes. Two
 * no-argument helpers derive values in place: setTransaction_amount() signs the amount by
 * order_type, and setCurrent_cumulative() adds that amount to last_cumulative. Callers should set
 * order_type, transaction_amount and last_cumulative first, then call the signing helper, then the
 * cumulative helper.
 */
package com.calnotor.ocm.membership.entity;

import com.calnotor.ocp.common.entity.AbstractEntityBean;

import java.util.Date;

import org.springframework.data.mongodb.core.mapping.Document;
import org.springframework.util.StringUtils;

@Document(collection = "membership_upgrade_recording")
public class MembershipUpgradeRecording extends AbstractEntityBean{
	
	static final String ID_KEY = "ph_key";
	
	private static final long serialVersionUID = -4987701231318645605L;

	private long ph_key;
	
	private Date ph_timestamp;
	
	private long ent_id;
	
	private String order_billno;
	
	/**
	 * Together with order_billno this identifies the order line the record was built from.
	 */
	private Integer order_det_rowno;
	
	private String cid;
	
	private String membership_code;
	
	private String membership_level;
	
	/**
	 * "1" keeps transaction_amount positive in setTransaction_amount(); any other non-empty value
	 * makes it negative.
	 */
	private String order_type;
	
	private String corpid;
	
	private String mktid;
	
	private String chid;
	
	private String supplier;
	
	private String gz;
	
	private String counter;
	
	private String barcode;
	
	private String category;
	
	private String brand;
	
	private String range_id;
	
	/**
	 * last_cumulative is the total before this order, and current_cumulative the total after
	 * adding the signed transaction_amount.
	 */
	private double last_cumulative;
	
	private double transaction_amount;
	
	private double current_cumulative;
	
	/**
	 * Boxed, so null when no frequency has been set, unlike the primitive amount fields.
	 */
	private Integer current_frequency;

	public long getPh_key() {
		return ph_key;
	}

	public void setPh_key(long ph_key) {
		this.ph_key = ph_key;
	}

	public java.util.Date getPh_timestamp() {
		return ph_timestamp;
	}

	public void setPh_timestamp(java.util.Date ph_timestamp) {
		this.ph_timestamp = ph_timestamp;
	}

	public long getEnt_id() {
		return ent_id;
	}

	@Override
	public void setEnt_id(long ent_id) {
		this.ent_id = ent_id;
	}

	public String getOrder_billno() {
		return order_billno;
	}

	public void setOrder_billno(String order_billno) {
		this.order_billno = order_billno;
	}

	public Integer getOrder_det_rowno() {
		return order_det_rowno;
	}

	public void setOrder_det_rowno(Integer order_det_rowno) {
		this.order_det_rowno = order_det_rowno;
	}

	public String getCid() {
		return cid;
	}

	public void setCid(String cid) {
		this.cid = cid;
	}

	public String getMembership_code() {
		return membership_code;
	}

	public void setMembership_code(String membership_code) {
		this.membership_code = membership_code;
	}

	public String getMembership_level() {
		return membership_level;
	}

	public void setMembership_level(String membership_level) {
		this.membership_level = membership_level;
	}

	public String getOrder_type() {
		return order_type;
	}

	public void setOrder_type(String order_type) {
		this.order_type = order_type;
	}

	public String getCorpid() {
		return corpid;
	}

	public void setCorpid(String corpid) {
		this.corpid = corpid;
	}

	public String getMktid() {
		return mktid;
	}

	public void setMktid(String mktid) {
		this.mktid = mktid;
	}

	public String getChid() {
		return chid;
	}

	public void setChid(String chid) {
		this.chid = chid;
	}

	public String getSupplier() {
		return supplier;
	}

	public void setSupplier(String supplier) {
		this.supplier = supplier;
	}

	public String getGz() {
		return gz;
	}

	public void setGz(String gz) {
		this.gz = gz;
	}

	public String getCounter() {
		return counter;
	}

	public void setCounter(String counter) {
		this.counter = counter;
	}

	public String getBarcode() {
		return barcode;
	}

	public void setBarcode(String barcode) {
		this.barcode = barcode;
	}

	public String getCategory() {
		return category;
	}

	public void setCategory(String category) {
		this.category = category;
	}

	public String getBrand() {
		return brand;
	}

	public void setBrand(String brand) {
		this.brand = brand;
	}

	public String getRange_id() {
		return range_id;
	}

	public void setRange_id(String range_id) {
		this.range_id = range_id;
	}

	public double getLast_cumulative() {
		return last_cumulative;
	}

	public void setLast_cumulative(double last_cumulative) {
		this.last_cumulative = last_cumulative;
	}

	public double getTransaction_amount() {
		return transaction_amount;
	}
	
	/**
	 * Signs transaction_amount in place. Each call with a type other than "1" negates it again, so
	 * two calls restore the original sign.
	 */
	public void setTransaction_amount() {
		// The amount check passes for any value, since a boxed double is never null or an empty
		// string; only a null or empty order_type skips the signing.
		if (!StringUtils.isEmpty(order_type) && !StringUtils.isEmpty(transaction_amount)) {
			double amount = 0D;
			// Exact string match, so a value such as "01" falls into the negating branch.
			if(order_type.equals("1")) {
				amount = transaction_amount;
			}else {
				// Example: order_type "2" with transaction_amount 50.0 stores -50.0.
				amount = transaction_amount * -1;
			}
			setTransaction_amount(amount);
		}
	}
	
	public void setTransaction_amount(double transaction_amount) {
		this.transaction_amount = transaction_amount;
	}

	public double getCurrent_cumulative() {
		return current_cumulative;
	}
	
	/**
	 * Must run after setTransaction_amount(), otherwise an amount meant to be negative is added
	 * unsigned.
	 */
	public void setCurrent_cumulative() {
		// Both operands are primitive doubles that box to non-null values, so this branch always
		// runs. Example: last_cumulative 200.0 and signed amount -50.0 give 150.0.
		if (!StringUtils.isEmpty(last_cumulative) && !StringUtils.isEmpty(transaction_amount)) {
			setCurrent_cumulative(last_cumulative + transaction_amount);
		}
	}

	public void setCurrent_cumulative(double current_cumulative) {
		this.current_cumulative = current_cumulative;
	}

	public Integer getCurrent_frequency() {
		return current_frequency;
	}

	public void setCurrent_frequency(Integer current_frequency) {
		this.current_frequency = current_frequency;
	}

}
