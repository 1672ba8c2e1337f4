/*
 * Maps one dictionary entry to the MongoDB collection dictdetail. An entry has its own code, names
 * and value, a parent code, flags, an order number, and five numeric plus five text spare slots.
 * It has no logic; DictTypeBean lists these entries in its dictdetail field.
 */
package com.calnotor.omp.work.entity.common;

import com.calnotor.ocp.common.entity.AbstractEntityBean;

import java.util.Map;

import javax.validation.constraints.Min;

import org.springframework.data.mongodb.core.mapping.Document;

/**
 * Stored in the MongoDB collection "dictdetail"; detail of DictTypeBean, linked by dtcode.
 */
@Document(collection = "dictdetail")
public class DictDetailBean extends AbstractEntityBean{
	private static final long serialVersionUID = 1L;
	static final String ID_KEY = "ph_key";
	static final String[] UNIQUE_KEYS = null;
	static final Map<String, Object> DEPENDENCY = null;
	/**
	 * Matches the dtcode field below.
	 */
	static final String MASTER_SLAVE_KEY = "dtcode";

	/**
	 * Bean validation rejects any ph_key below 1, including the default 0 of an unset long. This
	 * applies only where a validator is run on the bean.
	 */
	@Min(1)
	long ph_key;
	
	String dtcode;
	
	String ddcode;
	
	String ddname;
	
	String ddename;
	
	String ddvalue;
	
	String ddflag;
	
	String ddpcode;
	
	/**
	 * ddislast, ddissys and ddflag are plain strings, so they hold whatever text the writer
	 * stores; no boolean conversion happens here.
	 */
	String ddislast;
	
	/**
	 * An int, so entries without an order number read as 0 and rank with any entry given 0.
	 */
	int ddorderno;
	
	String ddissys;
	
	/**
	 * The five numeric slots are primitive doubles that read 0.0 when unset, so an unset slot
	 * looks the same as a stored zero. The text slots ddcpro1 to ddcpro5 stay null instead.
	 */
	double ddnpro1;
	
	double ddnpro2;
	
	double ddnpro3;
	
	double ddnpro4;
	
	double ddnpro5;
	
	String ddcpro1;
	
	String ddcpro2;
	
	String ddcpro3;
	
	String ddcpro4;
	
	String ddcpro5;

	public long getPh_key() {
		return ph_key;
	}

	public void setPh_key(long ph_key) {
		this.ph_key = ph_key;
	}

	public String getDtcode() {
		return dtcode;
	}

	public void setDtcode(String dtcode) {
		this.dtcode = dtcode;
	}

	public String getDdcode() {
		return ddcode;
	}

	public void setDdcode(String ddcode) {
		this.ddcode = ddcode;
	}

	public String getDdname() {
		return ddname;
	}

	public void setDdname(String ddname) {
		this.ddname = ddname;
	}

	public String getDdename() {
		return ddename;
	}

	public void setDdename(String ddename) {
		this.ddename = ddename;
	}

	public String getDdvalue() {
		return ddvalue;
	}

	public void setDdvalue(String ddvalue) {
		this.ddvalue = ddvalue;
	}

	public String getDdflag() {
		return ddflag;
	}

	public void setDdflag(String ddflag) {
		this.ddflag = ddflag;
	}

	public String getDdpcode() {
		return ddpcode;
	}

	public void setDdpcode(String ddpcode) {
		this.ddpcode = ddpcode;
	}

	public String getDdislast() {
		return ddislast;
	}

	public void setDdislast(String ddislast) {
		this.ddislast = ddislast;
	}

	public int getDdorderno() {
		return ddorderno;
	}

	public void setDdorderno(int ddorderno) {
		this.ddorderno = ddorderno;
	}

	public String getDdissys() {
		return ddissys;
	}

	public void setDdissys(String ddissys) {
		this.ddissys = ddissys;
	}

	public double getDdnpro1() {
		return ddnpro1;
	}

	public void setDdnpro1(double ddnpro1) {
		this.ddnpro1 = ddnpro1;
	}

	public double getDdnpro2() {
		return ddnpro2;
	}

	public void setDdnpro2(double ddnpro2) {
		this.ddnpro2 = ddnpro2;
	}

	public double getDdnpro3() {
		return ddnpro3;
	}

	public void setDdnpro3(double ddnpro3) {
		this.ddnpro3 = ddnpro3;
	}

	public double getDdnpro4() {
		return ddnpro4;
	}

	public void setDdnpro4(double ddnpro4) {
		this.ddnpro4 = ddnpro4;
	}

	public double getDdnpro5() {
		return ddnpro5;
	}

	public void setDdnpro5(double ddnpro5) {
		this.ddnpro5 = ddnpro5;
	}

	public String getDdcpro1() {
		return ddcpro1;
	}

	public void setDdcpro1(String ddcpro1) {
		this.ddcpro1 = ddcpro1;
	}

	public String getDdcpro2() {
		return ddcpro2;
	}

	public void setDdcpro2(String ddcpro2) {
		this.ddcpro2 = ddcpro2;
	}

	public String getDdcpro3() {
		return ddcpro3;
	}

	public void setDdcpro3(String ddcpro3) {
		this.ddcpro3 = ddcpro3;
	}

	public String getDdcpro4() {
		return ddcpro4;
	}

	public void setDdcpro4(String ddcpro4) {
		this.ddcpro4 = ddcpro4;
	}

	public String getDdcpro5() {
		return ddcpro5;
	}

	public void setDdcpro5(String ddcpro5) {
		this.ddcpro5 = ddcpro5;
	}
}
