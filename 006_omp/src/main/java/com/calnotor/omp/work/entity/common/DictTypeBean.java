/*
 * Maps a dictionary type to the MongoDB collection dicttype. It holds its group and type codes,
 * names, flags, a length and other text settings. Its detail entries are held in memory only.
 */
package com.calnotor.omp.work.entity.common;

import com.calnotor.ocp.common.entity.AbstractEntityBean;

import java.util.List;
import java.util.Map;

import org.springframework.data.annotation.Transient;
import org.springframework.data.mongodb.core.mapping.Document;

/**
 * Dictionary type, head of its dictdetail rows (linked by dtcode).
 */
@Document(collection = "dicttype")
public class DictTypeBean extends AbstractEntityBean {
	private static final long serialVersionUID = 1L;
	static final String ID_KEY = "ph_key";
	/**
	 * dtcode is the only declared unique key, next to the numeric id ph_key that ID_KEY names.
	 */
	static final String[] UNIQUE_KEYS = { "dtcode" };
	static final Map<String, Object> DEPENDENCY = null;

	long ph_key;
	String dgcode;
	String dtcode;
	String dtname;
	String dtename;
	String dtflag;
	/**
	 * An int, so an unset length reads as 0.
	 */
	int dtlength;
	String dtisauto;
	String dtissys;
	String dtothersprodef;
	String dtdelchecktab;
	@Transient
	List<DictDetailBean> dictdetail;

	public long getPh_key() {
		return ph_key;
	}

	public void setPh_key(long ph_key) {
		this.ph_key = ph_key;
	}

	public String getDgcode() {
		return dgcode;
	}

	public void setDgcode(String dgcode) {
		this.dgcode = dgcode;
	}

	public String getDtcode() {
		return dtcode;
	}

	public void setDtcode(String dtcode) {
		this.dtcode = dtcode;
	}

	public String getDtname() {
		return dtname;
	}

	public void setDtname(String dtname) {
		this.dtname = dtname;
	}

	public String getDtename() {
		return dtename;
	}

	public void setDtename(String dtename) {
		this.dtename = dtename;
	}

	public String getDtflag() {
		return dtflag;
	}

	public void setDtflag(String dtflag) {
		this.dtflag = dtflag;
	}

	public int getDtlength() {
		return dtlength;
	}

	public void setDtlength(int dtlength) {
		this.dtlength = dtlength;
	}

	public String getDtisauto() {
		return dtisauto;
	}

	public void setDtisauto(String dtisauto) {
		this.dtisauto = dtisauto;
	}

	public String getDtissys() {
		return dtissys;
	}

	public void setDtissys(String dtissys) {
		this.dtissys = dtissys;
	}

	public String getDtothersprodef() {
		return dtothersprodef;
	}

	public void setDtothersprodef(String dtothersprodef) {
		this.dtothersprodef = dtothersprodef;
	}

	public String getDtdelchecktab() {
		return dtdelchecktab;
	}

	public void setDtdelchecktab(String dtdelchecktab) {
		this.dtdelchecktab = dtdelchecktab;
	}

	public List<DictDetailBean> getDictdetail() {
		return dictdetail;
	}

	public void setDictdetail(List<DictDetailBean> dictdetail) {
		this.dictdetail = dictdetail;
	}
}
