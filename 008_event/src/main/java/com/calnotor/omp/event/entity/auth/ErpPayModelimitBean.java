/*
 * Holds one record of the erppaymodelimit MongoDB collection, as mapped by Spring Data's
 * @Document, adding only fields, two constructors and plain accessors to what AbstractEntityBean
 * provides.
 */
package com.calnotor.omp.event.entity.auth;

import com.calnotor.ocp.common.entity.AbstractEntityBean;

import org.springframework.data.mongodb.core.mapping.Document;

/**
 * 支付方式限制表
 */
@Document(collection ="erppaymodelimit")
public class ErpPayModelimitBean extends AbstractEntityBean {

	/**
	 * Every field is a String or a primitive long, so the accessors hand out no mutable state, and
	 * an unset long field reads as 0 rather than null.
	 */
	private String cguid;
    private long nrid;
    private String ncorp;
    private long noid;
    private long nrpid;
    private long nrspid;
    /**
     * npaymode is numeric while cpaycode is a string; the bean keeps them independently, so
     * setting one does not change the other.
     */
    private long npaymode;
    private String cocode;
    private String crpcode;
    private String crpscode;
    private String cpaycode;
    private String cdesc;
    private String cnote;
    private long nsta;
    private long tcrd;
    private long tmdd;
    
    /**
     * Leaves every String field null and every long field 0.
     */
    public ErpPayModelimitBean(){
    	
    }
    
    /**
     * Fills only three fields, mapping mana_unit to ncorp, market to crpcode and itemcode to
     * crpscode; every other field keeps its default.
     */
    public ErpPayModelimitBean(String mana_unit,String market,String itemcode){
    	this.ncorp = mana_unit;
    	this.crpcode= market;
    	this.crpscode = itemcode;	
    }

	/**
	 * ncorp is a String here, whereas PopCodeSKUBean holds a long field with the same name, so
	 * values from the two types need converting before they can be compared.
	 */
	public String getNcorp() {
		return ncorp;
	}

	public void setNcorp(String ncorp) {
		this.ncorp = ncorp;
	}

	public String getCguid() {
		return cguid;
	}

	public void setCguid(String cguid) {
		this.cguid = cguid;
	}

	public long getNrid() {
		return nrid;
	}

	public void setNrid(long nrid) {
		this.nrid = nrid;
	}

	public long getNoid() {
		return noid;
	}

	public void setNoid(long noid) {
		this.noid = noid;
	}

	public long getNrpid() {
		return nrpid;
	}

	public void setNrpid(long nrpid) {
		this.nrpid = nrpid;
	}

	public long getNrspid() {
		return nrspid;
	}

	public void setNrspid(long nrspid) {
		this.nrspid = nrspid;
	}

	public long getNpaymode() {
		return npaymode;
	}

	public void setNpaymode(long npaymode) {
		this.npaymode = npaymode;
	}

	public String getCocode() {
		return cocode;
	}

	public void setCocode(String cocode) {
		this.cocode = cocode;
	}

	public String getCrpcode() {
		return crpcode;
	}

	public void setCrpcode(String crpcode) {
		this.crpcode = crpcode;
	}

	public String getCrpscode() {
		return crpscode;
	}

	public void setCrpscode(String crpscode) {
		this.crpscode = crpscode;
	}

	public String getCpaycode() {
		return cpaycode;
	}

	public void setCpaycode(String cpaycode) {
		this.cpaycode = cpaycode;
	}

	public String getCdesc() {
		return cdesc;
	}

	public void setCdesc(String cdesc) {
		this.cdesc = cdesc;
	}

	public String getCnote() {
		return cnote;
	}

	public void setCnote(String cnote) {
		this.cnote = cnote;
	}

	public long getNsta() {
		return nsta;
	}

	public void setNsta(long nsta) {
		this.nsta = nsta;
	}

	public long getTcrd() {
		return tcrd;
	}

	public void setTcrd(long tcrd) {
		this.tcrd = tcrd;
	}

	public long getTmdd() {
		return tmdd;
	}

	public void setTmdd(long tmdd) {
		this.tmdd = tmdd;
	}

}
