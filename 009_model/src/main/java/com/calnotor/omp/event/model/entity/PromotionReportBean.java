/*
 * Holds one flat row of promotion report data that Spring Data MongoDB maps to and from documents
 * in the promotionreport collection. Every field is a private property exposed through a plain
 * getter and setter pair, with no logic, validation or derived values, so whatever a caller sets
 * is exactly what gets written. The fields carry no mapping annotations, so each field name,
 * underscores included, serves as the document key, and renaming a field changes which key is read
 * and written.
 */
package com.calnotor.omp.event.model.entity;

import java.io.Serializable;
import java.util.Date;

import org.springframework.data.mongodb.core.mapping.Document;

/**
 * The collection name is the only link to stored data, so changing it sends reads and writes to a
 * different collection and leaves existing documents behind. Cloneable lets Object.clone make a
 * shallow field copy instead of throwing CloneNotSupportedException, so a clone shares its Date
 * and String references with the source.
 */
@Document(collection = "promotionreport")
public class PromotionReportBean implements Serializable,Cloneable{

	/**
	 * Fixed so that serialized instances stay readable across recompiles, because Java
	 * deserialization rejects a stream whose serialVersionUID differs from the class's value.
	 */
	private static final long serialVersionUID = -2441007362164272050L;

	/**
	 * A real java.util.Date, which Spring Data MongoDB writes as a BSON date, unlike the
	 * text-valued date and time fields further down.
	 */
	private Date logdate;
	
	private String seqno;
	
	/**
	 * Primitive, so an unset value is 0 and is still written, and a document read back with this
	 * key absent also yields 0, making absent and zero look the same.
	 */
	private long ent_id;
	
	private String billid;
	
	private String topic;
	
	private String topiccode;
	
	private String billtype;
	
	private String corp_id;
	
	private String mktid;
	
	private String channel;
	
	private String custtype;
	
	private String codemode;
	
	private String setmode;
	
	/**
	 * The start and end dates and times are plain strings, so any range query or sort on them
	 * compares text. For example, "9:00" sorts after "10:00" because '9' is greater than '1', so
	 * the order is only correct if every value uses the same fixed-width layout.
	 */
	private String sdate;
	
	private String edate;
	
	private String stime;
	
	private String etime;
	
	private String itemcode;
	
	private String barcode;
	
	private String catcode;
	
	private String brand;
	
	private String supid;
	
	private String mfid;
	
	/**
	 * Each name field is independent of its matching code field, and nothing in this class keeps
	 * the two in step, so setting one leaves the other unchanged.
	 */
	private String corp_name;
	
	private String mktid_name;
	
	private String channel_name;
	
	private String custtype_name;
	
	private String itemname;
	
	private String catcode_name;
	
	private String brand_name;
	
	private String supid_name;
	
	private String mfid_name;
	
	/**
	 * Prices and amounts are binary doubles, so decimal values are approximate: 0.1 + 0.2 gives
	 * 0.30000000000000004, which matters for any sum or equality check built on these fields.
	 */
	private double saleprice;
	
	private double disprice;
	
	private double disprice_yes;
	
	private String fdmode;
	
	private double popzkfd;
	
	private double poplsjzkfd;
	
	private double purchase_price;
	
	private double maxpopsl;
	
	private String artcode;
	
	private String unit;
	
	private String spec;
	
	private String popmemo;
	
	private String memo;
	
	/**
	 * This field and the other long counters below default to 0, like ent_id.
	 */
	private long nsta;
	
	private long tmdd;
	
	private String fdresult;
	
	private long tcrd;
	 
	private String content;
	
	private String origin;
	
	private String isexclusive;
	
	private long evt_id;
	
	private String ladder;

	/**
	 * Returns the same Date instance that was set, not a copy, so changing it through the returned
	 * reference also changes this bean's value.
	 */
	public Date getLogdate() {
		return logdate;
	}

	/**
	 * Keeps the caller's Date reference, so mutating that object later alters what this bean will
	 * write.
	 */
	public void setLogdate(Date logdate) {
		this.logdate = logdate;
	}

	public String getSeqno() {
		return seqno;
	}

	public void setSeqno(String seqno) {
		this.seqno = seqno;
	}

	/**
	 * Accessor names keep the field's underscore, so JavaBeans introspection derives the property
	 * name ent_id from this getter, which matches the document key.
	 */
	public long getEnt_id() {
		return ent_id;
	}

	public void setEnt_id(long ent_id) {
		this.ent_id = ent_id;
	}

	public String getBillid() {
		return billid;
	}

	public void setBillid(String billid) {
		this.billid = billid;
	}

	public String getTopic() {
		return topic;
	}

	public void setTopic(String topic) {
		this.topic = topic;
	}

	public String getTopiccode() {
		return topiccode;
	}

	public void setTopiccode(String topiccode) {
		this.topiccode = topiccode;
	}

	public String getBilltype() {
		return billtype;
	}

	public void setBilltype(String billtype) {
		this.billtype = billtype;
	}

	public String getCorp_id() {
		return corp_id;
	}

	public void setCorp_id(String corp_id) {
		this.corp_id = corp_id;
	}

	public String getMktid() {
		return mktid;
	}

	public void setMktid(String mktid) {
		this.mktid = mktid;
	}

	public String getChannel() {
		return channel;
	}

	public void setChannel(String channel) {
		this.channel = channel;
	}

	public String getCusttype() {
		return custtype;
	}

	public void setCusttype(String custtype) {
		this.custtype = custtype;
	}

	public String getCodemode() {
		return codemode;
	}

	public void setCodemode(String codemode) {
		this.codemode = codemode;
	}

	public String getSetmode() {
		return setmode;
	}

	public void setSetmode(String setmode) {
		this.setmode = setmode;
	}

	public String getSdate() {
		return sdate;
	}

	public void setSdate(String sdate) {
		this.sdate = sdate;
	}

	public String getEdate() {
		return edate;
	}

	public void setEdate(String edate) {
		this.edate = edate;
	}

	public String getStime() {
		return stime;
	}

	public void setStime(String stime) {
		this.stime = stime;
	}

	public String getEtime() {
		return etime;
	}

	public void setEtime(String etime) {
		this.etime = etime;
	}

	public String getItemcode() {
		return itemcode;
	}

	public void setItemcode(String itemcode) {
		this.itemcode = itemcode;
	}

	public String getBarcode() {
		return barcode;
	}

	public void setBarcode(String barcode) {
		this.barcode = barcode;
	}

	public String getCatcode() {
		return catcode;
	}

	public void setCatcode(String catcode) {
		this.catcode = catcode;
	}

	public String getBrand() {
		return brand;
	}

	public void setBrand(String brand) {
		this.brand = brand;
	}

	public String getSupid() {
		return supid;
	}

	public void setSupid(String supid) {
		this.supid = supid;
	}

	public String getMfid() {
		return mfid;
	}

	public void setMfid(String mfid) {
		this.mfid = mfid;
	}

	public String getCorp_name() {
		return corp_name;
	}

	public void setCorp_name(String corp_name) {
		this.corp_name = corp_name;
	}

	public String getMktid_name() {
		return mktid_name;
	}

	public void setMktid_name(String mktid_name) {
		this.mktid_name = mktid_name;
	}

	public String getChannel_name() {
		return channel_name;
	}

	public void setChannel_name(String channel_name) {
		this.channel_name = channel_name;
	}

	public String getCusttype_name() {
		return custtype_name;
	}

	public void setCusttype_name(String custtype_name) {
		this.custtype_name = custtype_name;
	}

	public String getItemname() {
		return itemname;
	}

	public void setItemname(String itemname) {
		this.itemname = itemname;
	}

	public String getCatcode_name() {
		return catcode_name;
	}

	public void setCatcode_name(String catcode_name) {
		this.catcode_name = catcode_name;
	}

	public String getBrand_name() {
		return brand_name;
	}

	public void setBrand_name(String brand_name) {
		this.brand_name = brand_name;
	}

	public String getSupid_name() {
		return supid_name;
	}

	public void setSupid_name(String supid_name) {
		this.supid_name = supid_name;
	}

	public String getMfid_name() {
		return mfid_name;
	}

	public void setMfid_name(String mfid_name) {
		this.mfid_name = mfid_name;
	}

	public double getSaleprice() {
		return saleprice;
	}

	/**
	 * Accepts any double, including negative values, NaN or infinity; no range check runs before
	 * the value is stored.
	 */
	public void setSaleprice(double saleprice) {
		this.saleprice = saleprice;
	}

	public double getDisprice() {
		return disprice;
	}

	public void setDisprice(double disprice) {
		this.disprice = disprice;
	}

	public double getDisprice_yes() {
		return disprice_yes;
	}

	public void setDisprice_yes(double disprice_yes) {
		this.disprice_yes = disprice_yes;
	}

	public String getFdmode() {
		return fdmode;
	}

	public void setFdmode(String fdmode) {
		this.fdmode = fdmode;
	}

	public double getPopzkfd() {
		return popzkfd;
	}

	public void setPopzkfd(double popzkfd) {
		this.popzkfd = popzkfd;
	}

	public double getPoplsjzkfd() {
		return poplsjzkfd;
	}

	public void setPoplsjzkfd(double poplsjzkfd) {
		this.poplsjzkfd = poplsjzkfd;
	}

	public double getPurchase_price() {
		return purchase_price;
	}

	public void setPurchase_price(double purchase_price) {
		this.purchase_price = purchase_price;
	}

	public double getMaxpopsl() {
		return maxpopsl;
	}

	public void setMaxpopsl(double maxpopsl) {
		this.maxpopsl = maxpopsl;
	}

	public String getArtcode() {
		return artcode;
	}

	public void setArtcode(String artcode) {
		this.artcode = artcode;
	}

	public String getUnit() {
		return unit;
	}

	public void setUnit(String unit) {
		this.unit = unit;
	}

	public String getSpec() {
		return spec;
	}

	public void setSpec(String spec) {
		this.spec = spec;
	}

	public String getPopmemo() {
		return popmemo;
	}

	public void setPopmemo(String popmemo) {
		this.popmemo = popmemo;
	}

	public String getMemo() {
		return memo;
	}

	public void setMemo(String memo) {
		this.memo = memo;
	}

	public long getNsta() {
		return nsta;
	}

	public void setNsta(long nsta) {
		this.nsta = nsta;
	}

	public long getTmdd() {
		return tmdd;
	}

	public void setTmdd(long tmdd) {
		this.tmdd = tmdd;
	}

	public String getFdresult() {
		return fdresult;
	}

	public void setFdresult(String fdresult) {
		this.fdresult = fdresult;
	}

	public long getTcrd() {
		return tcrd;
	}

	public void setTcrd(long tcrd) {
		this.tcrd = tcrd;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getOrigin() {
		return origin;
	}

	public void setOrigin(String origin) {
		this.origin = origin;
	}

	/**
	 * A String rather than a boolean, so its values are whatever text the caller stored, and it is
	 * null when never set.
	 */
	public String getIsexclusive() {
		return isexclusive;
	}

	public void setIsexclusive(String isexclusive) {
		this.isexclusive = isexclusive;
	}

	public long getEvt_id() {
		return evt_id;
	}

	public void setEvt_id(long evt_id) {
		this.evt_id = evt_id;
	}

	/**
	 * A plain string; any structure inside it is neither parsed nor checked here.
	 */
	public String getLadder() {
		return ladder;
	}

	public void setLadder(String ladder) {
		this.ladder = ladder;
	}
	
}
