/*
 * Maps one gift row of a promotion rule to the MongoDB collection poprulezpdet. Besides the gift's
 * code, barcode and name, it carries grouping data, catcode, ppcode, mfid, shopid and kksupid
 * codes each paired with a _name field, quantity and price values, per-order, per-customer and
 * per-item limits, and several pop and fd fields. Validation and key constants match the other
 * rule detail beans: ph_key must be at least 1, billno must be non-empty, and billno is named as
 * the master-slave key. Unlike the condition row, its prcmode and popprice are ordinary fields and
 * are stored with the document.
 */
package com.calnotor.omp.work.entity.rule;

import com.calnotor.ocp.common.billservice.BillAbstractBean;

import java.util.Map;

import javax.validation.constraints.Min;

import org.hibernate.validator.constraints.NotEmpty;
import org.springframework.data.mongodb.core.mapping.Document;

@Document(collection="poprulezpdet")
public class PopRuleGiftBean extends BillAbstractBean {

	private static final long serialVersionUID = -6889550337195808239L;
	
	final static String ID_KEY ="ph_key";
	final static String UNIQUE_KEYS[]=null;
	final static Map<String,Object> DEPENDENCY=null;
	final static String MASTER_SLAVE_KEY="billno";	
	
	/**
	 * With a minimum of 1, the default 0 fails validation and 1 passes, so a key must be assigned
	 * first.
	 */
	@Min(value=1)
	long ph_key;
	@NotEmpty
	String billno;
	int rowno;
	/**
	 * groupno is an int separate from rowno; both default to 0 when unset, so a row never given a
	 * group number reads as group 0.
	 */
	int groupno;
	String zpcode;
	String zpbarcode;
	String zpname;
	
	/**
	 * status has its own field in this class, written by the overriding setStatus further down.
	 */
	String  wmid;
	String  status;
	
	
	
	/**
	 * 组货模型
	 */
	String groupsetmodel;
    /**
     * Each code field from here on has a _name companion; the two are set independently and
     * nothing in this bean keeps them in step.
     */
    String catcode;
	String catcode_name;	
	/**
	 * 品牌代码
	 */
	String ppcode;
	String ppcode_name;
	/**
	 * 制造商编号
	 */
	String mfid;
	String mfid_name;
	/**
	 * 商家编号
	 */
	String shopid;
	String shopid_name;
	/**
	 * price, zsnum, djlimit, popjj and orderlimit are primitive doubles, so unset values are
	 * stored as 0.0.
	 */
	double price;
	/**
	 * 礼品数量
	 */
	double zsnum;
	double djlimit;
	double popjj;
	double orderlimit;
	/**
	 * 单人日限额
	 */
	double custdaylimit;

	/**
	 * 单人总限额
	 */
	double custtotlimit;
	/**
	 * 单品日限额
	 */
	double topicdaylimit;
	/**
	 * 单品总限额
	 */
	double topictotlimit;
	/**
	 * 礼券类型
	 */
	String zkqno;

	
	/**
	 * These pop and fd fields are stored like the rest of the row; ispopkk is held as a String
	 * rather than a boolean.
	 */
	double popkk;
	String kksupid;
	String kksupid_name;
	
	double popzkfd;
	
	String ispopkk;
	double zppopzkfd;
	String fdmode;
	String fdresult;
	String goodstype;
	String analyze_code;
	

	

	public String getGoodstype() {
		return goodstype;
	}
	public void setGoodstype(String goodstype) {
		this.goodstype = goodstype;
	}
	public String getAnalyze_code() {
		return analyze_code;
	}
	public void setAnalyze_code(String analyze_code) {
		this.analyze_code = analyze_code;
	}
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
	public int getRowno() {
		return rowno;
	}
	public void setRowno(int rowno) {
		this.rowno = rowno;
	}
	public String getZpcode() {
		return zpcode;
	}
	public void setZpcode(String zpcode) {
		this.zpcode = zpcode;
	}
	public String getZpname() {
		return zpname;
	}
	public void setZpname(String zpname) {
		this.zpname = zpname;
	}
	public String getGroupsetmodel() {
		return groupsetmodel;
	}
	public void setGroupsetmodel(String groupsetmodel) {
		this.groupsetmodel = groupsetmodel;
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
	public double getPrice() {
		return price;
	}
	public void setPrice(double price) {
		this.price = price;
	}
	public double getZsnum() {
		return zsnum;
	}
	public void setZsnum(double zsnum) {
		this.zsnum = zsnum;
	}
	public double getDjlimit() {
		return djlimit;
	}
	public void setDjlimit(double djlimit) {
		this.djlimit = djlimit;
	}
	public double getOrderlimit() {
		return orderlimit;
	}
	public void setOrderlimit(double orderlimit) {
		this.orderlimit = orderlimit;
	}
	public double getCustdaylimit() {
		return custdaylimit;
	}
	public void setCustdaylimit(double custdaylimit) {
		this.custdaylimit = custdaylimit;
	}
	public double getCusttotlimit() {
		return custtotlimit;
	}
	public void setCusttotlimit(double custtotlimit) {
		this.custtotlimit = custtotlimit;
	}
	public double getTopicdaylimit() {
		return topicdaylimit;
	}
	public void setTopicdaylimit(double topicdaylimit) {
		this.topicdaylimit = topicdaylimit;
	}
	public double getTopictotlimit() {
		return topictotlimit;
	}
	public void setTopictotlimit(double topictotlimit) {
		this.topictotlimit = topictotlimit;
	}
	public String getZpbarcode() {
		return zpbarcode;
	}
	public void setZpbarcode(String zpbarcode) {
		this.zpbarcode = zpbarcode;
	}
	
	/**
	 * prcmode and popprice are declared among the accessors but have no Transient mark, so unlike
	 * PopRuleDetailBean.prcmode they are persisted to poprulezpdet.
	 */
	String prcmode;
	double popprice;
	public String getPrcmode() {
		return prcmode;
	}
	public void setPrcmode(String prcmode) {
		this.prcmode = prcmode;
	}
	
	public double getPopprice() {
		return popprice;
	}
	public void setPopprice(double popprice) {
		this.popprice = popprice;
	}
	public int getGroupno() {
		return groupno;
	}
	public void setGroupno(int groupno) {
		this.groupno = groupno;
	}
	public String getZkqno() {
		return zkqno;
	}
	public void setZkqno(String zkqno) {
		this.zkqno = zkqno;
	}
	public double getPopjj() {
		return popjj;
	}
	public void setPopjj(double popjj) {
		this.popjj = popjj;
	}
	public double getPopkk() {
		return popkk;
	}
	public void setPopkk(double popkk) {
		this.popkk = popkk;
	}
	public String getKksupid() {
		return kksupid;
	}
	public void setKksupid(String kksupid) {
		this.kksupid = kksupid;
	}
	public String getKksupid_name() {
		return kksupid_name;
	}
	public void setKksupid_name(String kksupid_name) {
		this.kksupid_name = kksupid_name;
	}
	public double getPopzkfd() {
		return popzkfd;
	}
	public void setPopzkfd(double popzkfd) {
		this.popzkfd = popzkfd;
	}
	
	public String getWmid() {
		return wmid;
	}
	public void setWmid(String wmid) {
		this.wmid = wmid;
	}
	public String getStatus() {
		return status;
	}
	/**
	 * setStatus overrides the BillAbstractBean setter without calling super, so the value lands
	 * only in this class's status field, which getStatus here returns; any status the base class
	 * keeps on its own is left untouched.
	 */
	@Override
	public void setStatus(String status) {
		this.status = status;
	}
	public String getIspopkk() {
		return ispopkk;
	}
	public void setIspopkk(String ispopkk) {
		this.ispopkk = ispopkk;
	}
	public double getZppopzkfd() {
		return zppopzkfd;
	}
	public void setZppopzkfd(double zppopzkfd) {
		this.zppopzkfd = zppopzkfd;
	}
	public String getFdmode() {
		return fdmode;
	}
	public void setFdmode(String fdmode) {
		this.fdmode = fdmode;
	}
	public String getFdresult() {
		return fdresult;
	}
	public void setFdresult(String fdresult) {
		this.fdresult = fdresult;
	}
	
}
