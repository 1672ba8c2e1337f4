/*
 * Holds one goods-scope row of a bill. It carries popsetmodel and popjoinmodel, discount and price
 * figures, and codes such as gbid, catcode, ppcode, mfid, shopid, supid, combcode, mktid, corpid,
 * pricetype and ptcode, most paired with a _name field. Spring Data MongoDB maps it to the
 * collection baccnttypegoodsdet. Only ph_key, billno, popsetmodel and popjoinmodel carry
 * validation rules. Each _name value is a separate string set by the caller; nothing here derives
 * it from its code, so the two can drift apart if only one is updated.
 */
package com.calnotor.omp.work.entity.couponactivity;

import com.calnotor.ocp.common.billservice.BillAbstractBean;

import java.util.Map;

import javax.validation.constraints.Min;

import org.hibernate.validator.constraints.NotEmpty;
import org.springframework.data.mongodb.core.mapping.Document;

@Document(collection = "baccnttypegoodsdet")
public class BillAccntTypeGoodsBean extends BillAbstractBean {


	/**
	 * BillAccntTypeDetailBean uses the same value, but Java checks it per class, so the match does
	 * not tie the two classes' serialized forms together.
	 */
	private static final long serialVersionUID = -6001272761853602874L;
	
    /**
     * ID_KEY and MASTER_SLAVE_KEY hold the field names ph_key and billno as strings, so the
     * compiler cannot catch a mismatch if either field is renamed; UNIQUE_KEYS and DEPENDENCY are
     * null, not empty.
     */
    static final String ID_KEY = "ph_key";
    static final String[] UNIQUE_KEYS = null;
    static final Map<String,Object> DEPENDENCY = null;
    static final String MASTER_SLAVE_KEY ="billno";
	
    @Min(1)
    long ph_key;
    @NotEmpty
	String billno;
	/**
	 * rowno has no validation, so an unset row number reads as 0.
	 */
	int rowno;
	/**
	 * Both model fields, like billno, must be non-null and non-empty; besides billno, they are the
	 * only required strings.
	 */
	@NotEmpty
	String popsetmodel;
	@NotEmpty
	String popjoinmodel;				
	String gbid;				
	String gbbarcode;			
	String gbname;	
	String goodstype;
	String wmid;
	String status;
	String catcode;
	String catcode_name;
	String ppcode;
	String ppcode_name;
	String mfid;
	String mfid_name;
	String shopid;
	String shopid_name;		
	String supid;
	String supid_name;		
	String combcode;
	String combcode_name;	
	/**
	 * A primitive double, so an unset value reads as 0.0 and cannot be told apart from an explicit
	 * zero.
	 */
	double popzkfd;				
	//====跨店免的档期定义，可以根据对口的anaylsetype做过滤,当纯付款的流程不需要考虑
	String kksupid;  //分货组break
	String kksupid_name; //分货组 	
	/**
	 * popjj defaults to 0.0 in the same way as popzkfd.
	 */
	double popjj;   
	String ispopkk;   
	String mktid;   
	String mktid_name;   
	String corpid;   
	String corpid_name;   
	String pricetype;   
	String pricetype_name;  
	String fdmode;
	String ptcode;
	String ptcode_name;
	String analyze_code;
	
	
	
	/**
	 * analyze_code has no validation rule and defaults to null, like every other unannotated
	 * String here.
	 */
	public String getAnalyze_code() {
		return analyze_code;
	}
	public void setAnalyze_code(String analyze_code) {
		this.analyze_code = analyze_code;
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
	public String getPopsetmodel() {
		return popsetmodel;
	}
	public void setPopsetmodel(String popsetmodel) {
		this.popsetmodel = popsetmodel;
	}
	public String getPopjoinmodel() {
		return popjoinmodel;
	}
	public void setPopjoinmodel(String popjoinmodel) {
		this.popjoinmodel = popjoinmodel;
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
	public String getCombcode() {
		return combcode;
	}
	public void setCombcode(String combcode) {
		this.combcode = combcode;
	}
	public String getCombcode_name() {
		return combcode_name;
	}
	public void setCombcode_name(String combcode_name) {
		this.combcode_name = combcode_name;
	}
	public String getGoodstype() {
		return goodstype;
	}
	public void setGoodstype(String goodstype) {
		this.goodstype = goodstype;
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
	public double getPopjj() {
		return popjj;
	}
	public void setPopjj(double popjj) {
		this.popjj = popjj;
	}
	public String getStatus() {
		return status;
	}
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
	public String getCorpid() {
		return corpid;
	}
	public void setCorpid(String corpid) {
		this.corpid = corpid;
	}
	public String getCorpid_name() {
		return corpid_name;
	}
	public void setCorpid_name(String corpid_name) {
		this.corpid_name = corpid_name;
	}
	public String getPricetype() {
		return pricetype;
	}
	public void setPricetype(String pricetype) {
		this.pricetype = pricetype;
	}
	public String getPricetype_name() {
		return pricetype_name;
	}
	public void setPricetype_name(String pricetype_name) {
		this.pricetype_name = pricetype_name;
	}
	public String getFdmode() {
		return fdmode;
	}
	public void setFdmode(String fdmode) {
		this.fdmode = fdmode;
	}
	public String getPtcode() {
		return ptcode;
	}
	public void setPtcode(String ptcode) {
		this.ptcode = ptcode;
	}
	public String getPtcode_name() {
		return ptcode_name;
	}
	public void setPtcode_name(String ptcode_name) {
		this.ptcode_name = ptcode_name;
	}
	



}
