/*
 * Maps one store's settings to the MongoDB collection mktconfig. It holds the store id and name,
 * province and city codes with names, a coordinate text, a distance, the address and shop hours,
 * two flags, the centre store's id and name, and park codes. Every setting is a String except the
 * numeric key, and the bean has no logic.
 */
package com.calnotor.omp.work.entity.common;

import com.calnotor.ocp.common.entity.AbstractEntityBean;

import java.util.Map;

import org.springframework.data.mongodb.core.mapping.Document;

/**
 * Store settings shown to the apps: location, address, hours and its centre store.
 */
@Document(collection = "mktconfig")
public class MktConfigBean extends AbstractEntityBean {
	private static final long serialVersionUID = 1L;
	static final String ID_KEY = "ph_key";
	/**
	 * No unique key is declared, so mktid is not marked unique; rows are identified by ph_key.
	 */
	static final String[] UNIQUE_KEYS = null;
	static final Map<String, Object> DEPENDENCY = null;

	long ph_key;
	String mktid;
	String mktid_name;
	String province;
	String province_name;
	String city;
	String city_name;
	/**
	 * One string, not two numbers, so anyone reading it must split it.
	 */
	String geographic; // longitude,latitude
	/**
	 * Text, not a number, so comparing or sorting distances needs a conversion first.
	 */
	String distance;
	String mkt_address;
	String mkt_shophours;
	/**
	 * ismain and isscp are string flags; the bean keeps whatever text it is given.
	 */
	String ismain;
	String isscp;
	/**
	 * centermktid and centermktname are set separately, so the name matches the id only if the
	 * writer sets both.
	 */
	String centermktid;
	String centermktname;
	/**
	 * A single string; the bean does not split it into separate codes.
	 */
	String park_codes;

	public long getPh_key() {
		return ph_key;
	}

	public void setPh_key(long ph_key) {
		this.ph_key = ph_key;
	}

	public String getMktid() {
		return mktid;
	}

	public void setMktid(String mktid) {
		this.mktid = mktid;
	}

	public String getMktid_name() {
		return mktid_name;
	}

	public void setMktid_name(String mktid_name) {
		this.mktid_name = mktid_name;
	}

	public String getProvince() {
		return province;
	}

	public void setProvince(String province) {
		this.province = province;
	}

	public String getProvince_name() {
		return province_name;
	}

	public void setProvince_name(String province_name) {
		this.province_name = province_name;
	}

	public String getCity() {
		return city;
	}

	public void setCity(String city) {
		this.city = city;
	}

	public String getCity_name() {
		return city_name;
	}

	public void setCity_name(String city_name) {
		this.city_name = city_name;
	}

	public String getGeographic() {
		return geographic;
	}

	public void setGeographic(String geographic) {
		this.geographic = geographic;
	}

	public String getDistance() {
		return distance;
	}

	public void setDistance(String distance) {
		this.distance = distance;
	}

	public String getMkt_address() {
		return mkt_address;
	}

	public void setMkt_address(String mkt_address) {
		this.mkt_address = mkt_address;
	}

	public String getMkt_shophours() {
		return mkt_shophours;
	}

	public void setMkt_shophours(String mkt_shophours) {
		this.mkt_shophours = mkt_shophours;
	}

	public String getIsmain() {
		return ismain;
	}

	public void setIsmain(String ismain) {
		this.ismain = ismain;
	}

	public String getIsscp() {
		return isscp;
	}

	public void setIsscp(String isscp) {
		this.isscp = isscp;
	}

	public String getCentermktid() {
		return centermktid;
	}

	public void setCentermktid(String centermktid) {
		this.centermktid = centermktid;
	}

	public String getCentermktname() {
		return centermktname;
	}

	public void setCentermktname(String centermktname) {
		this.centermktname = centermktname;
	}

	public String getPark_codes() {
		return park_codes;
	}

	public void setPark_codes(String park_codes) {
		this.park_codes = park_codes;
	}
}
