/*
 * Holds one configuration row in the MongoDB collection operlogpara that describes, for a bill
 * module, one of its tables for the operation log: the table name, whether it is the main one,
 * which columns to record and their display names. It only stores and returns values.
 */
package com.calnotor.omp.work.entity.common;

import com.calnotor.ocp.common.entity.AbstractEntityBean;

import java.util.Map;

import org.springframework.data.mongodb.core.mapping.Document;

/**
 * How a bill module's changes are described in the log: the main table (ismain Y) and its detail tables.
 */
@Document(collection = "operlogpara")
public class OperlogParaBean extends AbstractEntityBean {
	private static final long serialVersionUID = 1L;
	static final String ID_KEY = "ph_key";
	static final String[] UNIQUE_KEYS = null;
	static final Map<String, Object> DEPENDENCY = null;

	/**
	 * A primitive long, so an unset key reads 0.
	 */
	long ph_key;
	String billmoduleid;
	String ismain;
	String tablename;
	String response;
	/**
	 * cols and cols_name are plain Strings, so any list of columns or names they hold is packed
	 * into one value each, with separativesign stored beside them as text; the class does not
	 * split them or check that the two lists match.
	 */
	String cols;
	String cols_name;
	String separativesign;

	public long getPh_key() {
		return ph_key;
	}

	public void setPh_key(long ph_key) {
		this.ph_key = ph_key;
	}

	public String getBillmoduleid() {
		return billmoduleid;
	}

	public void setBillmoduleid(String billmoduleid) {
		this.billmoduleid = billmoduleid;
	}

	public String getIsmain() {
		return ismain;
	}

	public void setIsmain(String ismain) {
		this.ismain = ismain;
	}

	public String getTablename() {
		return tablename;
	}

	public void setTablename(String tablename) {
		this.tablename = tablename;
	}

	public String getResponse() {
		return response;
	}

	public void setResponse(String response) {
		this.response = response;
	}

	public String getCols() {
		return cols;
	}

	public void setCols(String cols) {
		this.cols = cols;
	}

	public String getCols_name() {
		return cols_name;
	}

	public void setCols_name(String cols_name) {
		this.cols_name = cols_name;
	}

	public String getSeparativesign() {
		return separativesign;
	}

	public void setSeparativesign(String separativesign) {
		this.separativesign = separativesign;
	}
}
