/*
 * Holds one flat row of same-day promotion data that Spring Data MongoDB maps to and from the
 * todaypromotion collection. It repeats most fields of the promotionreport row with identical
 * names and types, so both collections use the same keys for them. It adds flag, section and
 * article and omits setmode, isexclusive and ladder. All fields are exposed through plain getter
 * and setter pairs with no checks or derived values, and with no mapping annotations each field
 * name is its document key.
 */
package com.calnotor.omp.event.model.entity;

import java.util.Date;

import org.springframework.data.mongodb.core.mapping.Document;

/**
 * Unlike the promotionreport row, this class implements neither Serializable nor Cloneable, so
 * Java serialization throws NotSerializableException on it and Object.clone throws
 * CloneNotSupportedException.
 */
@Document(collection = "todaypromotion")
public class TodayPromotionReportBean {

	private static final long serialVersionUID = -2441007362164273060L;

	/**
	 * A real Date, stored as a BSON date, whereas the schedule fields below are text.
	 */
	private Date logdate;
	
	private String seqno;
	
	private long ent_id;
	
	/**
	 * Present only in this row type; it holds free text, and this class places no limit on its
	 * values.
	 */
	private String flag;
	
	private String billid; //活动单号
	
	private String topic;//活动说明
	
	private String topiccode;
	
	private String billtype;//单据类型
	
	private String corp_id;//归属法人
	
	private String mktid;//归属组织
	
	private String channel;//渠道
	
	private String custtype;//客户类型
	
	private String codemode;//参与对象
	
	/**
	 * Kept as text like the three schedule fields after it, so queries comparing these fields
	 * order them as strings, and "9:00" sorts after "10:00".
	 */
	private String sdate;//开始日期
	
	private String edate;//结束日期
	
	private String stime;//开始时间
	
	private String etime;//结束时间
	
	private String itemcode;//商品编码
	
	private String barcode;//商品条码
	
	private String catcode;//品类
	
	private String brand;//品牌
	
	private String supid;//供应商

	/**
	 * Names are stored beside their codes without any link, so updating a code through its setter
	 * leaves the matching name unchanged.
	 */
	private String corp_name;//归属法人名称
	
	private String mktid_name;//归属组织名称
	
	private String channel_name;//渠道名称
	
	private String custtype_name;//客户类型名称
	
	private String itemname;//商品名称
	
	private String catcode_name;//品类名称
	
	private String brand_name;//品牌名称
	
	private String supid_name;//供应商名称
	
	/**
	 * Amount fields are doubles, so decimal prices are approximate: 1.1 * 3 evaluates to
	 * 3.3000000000000003 rather than 3.3.
	 */
	private double saleprice;//售价
	
	private double disprice;//特价、折扣价等
	
	private double disprice_yes;
	
	private String fdmode;
	
	private double popzkfd;
	
	private double poplsjzkfd;//零售价折扣优惠
	
	private double purchase_price;//采购价
	
	/**
	 * Stored as a double, so fractional values such as 2.5 are accepted and kept.
	 */
	private double maxpopsl;//POP数量
	
	private String artcode;
	
	private String unit;//销售单位

	private String spec;//规格
	
	private String popmemo;
	
	private String memo;
	
	/**
	 * Primitive longs default to 0, and a document missing the key reads back as 0, so zero cannot
	 * be told apart from absent.
	 */
	private long nsta;
	
	private long tmdd;
	
	private String fdresult;
	
	private long tcrd;
	
	private String mfid;
	
	private String mfid_name;

	/**
	 * Together with article, present only in this row type and not in the promotionreport row.
	 */
	private String section;//分区名称
	
	private String article;//排面
	
	private String content;
	
	private String origin;
	
	private long evt_id;

	/**
	 * Hands out the stored Date itself, so a caller that mutates it changes this bean without
	 * calling the setter.
	 */
	public Date getLogdate() {
		return logdate;
	}

	public void setLogdate(Date logdate) {
		this.logdate = logdate;
	}

	public String getSeqno() {
		return seqno;
	}

	public void setSeqno(String seqno) {
		this.seqno = seqno;
	}

	public long getEnt_id() {
		return ent_id;
	}

	public void setEnt_id(long ent_id) {
		this.ent_id = ent_id;
	}

	/**
	 * Returns null when the flag was never set, since the field has no default value.
	 */
	public String getFlag() {
		return flag;
	}

	public void setFlag(String flag) {
		this.flag = flag;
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

	public double getSaleprice() {
		return saleprice;
	}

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

	public String getMfid() {
		return mfid;
	}

	public void setMfid(String mfid) {
		this.mfid = mfid;
	}

	public String getMfid_name() {
		return mfid_name;
	}

	public void setMfid_name(String mfid_name) {
		this.mfid_name = mfid_name;
	}

	public String getSection() {
		return section;
	}

	public void setSection(String section) {
		this.section = section;
	}

	public String getArticle() {
		return article;
	}

	public void setArticle(String article) {
		this.article = article;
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
	 * Returns 0 when never set, just as the same key does in the promotionreport row.
	 */
	public long getEvt_id() {
		return evt_id;
	}

	/**
	 * Accepts any long, including negative values; no range check is applied.
	 */
	public void setEvt_id(long evt_id) {
		this.evt_id = evt_id;
	}
	
}
