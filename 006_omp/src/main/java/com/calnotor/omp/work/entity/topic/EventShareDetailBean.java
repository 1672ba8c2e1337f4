/*
 * Holds one detail row of a special-price cost-sharing bill, stored in the MongoDB collection
 * eventsharedet. A row names the goods, category, manufacturer, shop, supplier and warehouse a
 * share applies to, with its own share mode and rate. Each row carries the billno of its head, the
 * field MASTER_SLAVE_KEY names, and a rowno for its place. EventShareHeadBean keeps these rows in
 * a transient list, so they are saved here and not inside the head document.
 */
package com.calnotor.omp.work.entity.topic;

import com.calnotor.ocp.common.billservice.BillAbstractBean;

import java.util.Map;

import javax.validation.constraints.Min;

import org.hibernate.validator.constraints.NotEmpty;
import org.springframework.data.mongodb.core.mapping.Document;

@Document(collection = "eventsharedet")
public class EventShareDetailBean extends BillAbstractBean {

	/**
	 * 分摊特价
	 */
	private static final long serialVersionUID = -5711832000741756770L;

	static final String ID_KEY = "ph_key";
	/**
	 * No unique key is named, so nothing declared here stops two rows from sharing the same billno
	 * and rowno.
	 */
	static final String[] UNIQUE_KEYS = null;

	static final Map<String, Object> DEPENDENCY = null;

	static final String MASTER_SLAVE_KEY = "billno";

	// 主键
	@Min(1)
	long ph_key;

	// 单号
	@NotEmpty
	String billno;

	// 行号
	int rowno;

	// 商品编号
	String gbid;

	// 商品条码
	String gbbarcode;

	// 商品名称
	String gbname;

	// 商品类型
	String goodstype;

	// 品类编号
	String catcode;

	// 品类名称
	String catcode_name;

	// 一级编号
	String ppcode;

	// 一级名称
	String ppcode_name;

	// 厂商编号
	String mfid;

	// 厂商名称
	String mfid_name;

	// 门店编号
	String shopid;

	// 门店名称
	String shopid_name;

	// 供应商编号
	String supid;

	// 供应商名称
	String supid_name;

	// 仓库编号
	String wmid;

	// 分摊方式
	String eventsharemode;

	// 分摊比率
	double sharerate;

	/**
	 * Bean Validation needs ph_key to be at least 1 and billno to be non-null and non-empty. A
	 * fresh bean has ph_key 0 and billno null, so it fails both checks until they are set.
	 */
	public long getPh_key() {
		return ph_key;
	}

	public void setPh_key(long ph_key) {
		this.ph_key = ph_key;
	}

	public String getBillno() {
		return billno;
	}

	public void setBillno(String billno) {
		this.billno = billno;
	}

	/**
	 * rowno is a plain int that starts at 0 and has no constraint, so numbering is left to whoever
	 * builds the rows.
	 */
	public int getRowno() {
		return rowno;
	}

	public void setRowno(int rowno) {
		this.rowno = rowno;
	}

	public String getGbid() {
		return gbid;
	}

	public void setGbid(String gbid) {
		this.gbid = gbid;
	}

	public String getGbbarcode() {
		return gbbarcode;
	}

	public void setGbbarcode(String gbbarcode) {
		this.gbbarcode = gbbarcode;
	}

	public String getGbname() {
		return gbname;
	}

	public void setGbname(String gbname) {
		this.gbname = gbname;
	}

	public String getGoodstype() {
		return goodstype;
	}

	public void setGoodstype(String goodstype) {
		this.goodstype = goodstype;
	}

	public String getCatcode() {
		return catcode;
	}

	public void setCatcode(String catcode) {
		this.catcode = catcode;
	}

	public String getCatcode_name() {
		return catcode_name;
	}

	public void setCatcode_name(String catcode_name) {
		this.catcode_name = catcode_name;
	}

	public String getPpcode() {
		return ppcode;
	}

	public void setPpcode(String ppcode) {
		this.ppcode = ppcode;
	}

	public String getPpcode_name() {
		return ppcode_name;
	}

	public void setPpcode_name(String ppcode_name) {
		this.ppcode_name = ppcode_name;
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

	public String getShopid() {
		return shopid;
	}

	public void setShopid(String shopid) {
		this.shopid = shopid;
	}

	public String getShopid_name() {
		return shopid_name;
	}

	public void setShopid_name(String shopid_name) {
		this.shopid_name = shopid_name;
	}

	public String getSupid() {
		return supid;
	}

	public void setSupid(String supid) {
		this.supid = supid;
	}

	public String getSupid_name() {
		return supid_name;
	}

	public void setSupid_name(String supid_name) {
		this.supid_name = supid_name;
	}

	public String getWmid() {
		return wmid;
	}

	public void setWmid(String wmid) {
		this.wmid = wmid;
	}

	public String getEventsharemode() {
		return eventsharemode;
	}

	public void setEventsharemode(String eventsharemode) {
		this.eventsharemode = eventsharemode;
	}

	/**
	 * sharerate is a double with no range check. The head bean has its own sharerate and
	 * eventsharemode, and nothing here derives one from the other.
	 */
	public double getSharerate() {
		return sharerate;
	}

	public void setSharerate(double sharerate) {
		this.sharerate = sharerate;
	}

}
