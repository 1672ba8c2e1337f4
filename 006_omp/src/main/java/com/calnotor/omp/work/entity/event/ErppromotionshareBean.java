/*
 * Maps one promotion cost share row to the erppromotionshare MongoDB collection, one flat record
 * with plain getters and setters. Unlike the sibling beans, its ID_KEY names the upper-case field
 * TGFFSEQNO rather than ph_key, and NSTA is upper-case too; Spring Data uses field names as
 * document keys by default, so these keys keep that case in stored documents and queries must
 * match it.
 */
package com.calnotor.omp.work.entity.event;

import com.calnotor.ocp.common.entity.AbstractEntityBean;

import java.util.Map;

import org.springframework.data.mongodb.core.mapping.Document;

/**
 * Promotion cost share row generated from an audited goods share bill (tgffbillno).
 */
@Document(collection = "erppromotionshare")
public class ErppromotionshareBean extends AbstractEntityBean {
	private static final long serialVersionUID = 1L;
	static final String ID_KEY = "TGFFSEQNO";
	static final String[] UNIQUE_KEYS = null;
	static final Map<String, Object> DEPENDENCY = null;

	/**
	 * Numeric sequence key named by ID_KEY; being a primitive long it reads 0 until set, so an
	 * unassigned bean and one set to 0 look the same.
	 */
	long TGFFSEQNO;
	String tgffbillno;
	String corpid;
	String tgffchannel;
	String tgffmkt;
	String tgffbarcode;
	String tgffppcode;
	String tgffsupid;
	String tgmfid;
	String NSTA;
	/**
	 * A bare long rather than a date type, so whatever encoding callers store is kept as a plain
	 * number.
	 */
	long tmdd;

	public long getTGFFSEQNO() {
		return TGFFSEQNO;
	}

	public void setTGFFSEQNO(long TGFFSEQNO) {
		this.TGFFSEQNO = TGFFSEQNO;
	}

	public String getTgffbillno() {
		return tgffbillno;
	}

	public void setTgffbillno(String tgffbillno) {
		this.tgffbillno = tgffbillno;
	}

	public String getCorpid() {
		return corpid;
	}

	public void setCorpid(String corpid) {
		this.corpid = corpid;
	}

	public String getTgffchannel() {
		return tgffchannel;
	}

	public void setTgffchannel(String tgffchannel) {
		this.tgffchannel = tgffchannel;
	}

	public String getTgffmkt() {
		return tgffmkt;
	}

	public void setTgffmkt(String tgffmkt) {
		this.tgffmkt = tgffmkt;
	}

	public String getTgffbarcode() {
		return tgffbarcode;
	}

	public void setTgffbarcode(String tgffbarcode) {
		this.tgffbarcode = tgffbarcode;
	}

	public String getTgffppcode() {
		return tgffppcode;
	}

	public void setTgffppcode(String tgffppcode) {
		this.tgffppcode = tgffppcode;
	}

	public String getTgffsupid() {
		return tgffsupid;
	}

	public void setTgffsupid(String tgffsupid) {
		this.tgffsupid = tgffsupid;
	}

	public String getTgmfid() {
		return tgmfid;
	}

	public void setTgmfid(String tgmfid) {
		this.tgmfid = tgmfid;
	}

	public String getNSTA() {
		return NSTA;
	}

	public void setNSTA(String NSTA) {
		this.NSTA = NSTA;
	}

	public long getTmdd() {
		return tmdd;
	}

	public void setTmdd(long tmdd) {
		this.tmdd = tmdd;
	}
}
