/*
 * Stores one detail row of a gross restore bill as a plain get/set bean mapped to the
 * grossrestoredet MongoDB collection, with no logic beyond holding what callers set. It names
 * billno as its MASTER_SLAVE_KEY, the same key GrossRestoreHeadBean names, and the head keeps
 * these rows in its transient grossrestoredet list. Validation guards only the two key fields, so
 * ph_key and billno must be filled before a row is validated.
 */
package com.calnotor.omp.work.entity.topic;

import com.calnotor.ocp.common.billservice.BillAbstractBean;

import java.util.Map;

import javax.validation.constraints.Min;

import org.hibernate.validator.constraints.NotEmpty;
import org.springframework.data.mongodb.core.mapping.Document;

/**
 * Spring Data maps instances to this collection, so renaming it sends reads and writes to a
 * different collection.
 */
@Document(collection = "grossrestoredet")
public class GrossRestoreDetailBean extends BillAbstractBean
{

	/**
	 * Fixes the serialized form, and changing it makes instances serialized earlier fail to
	 * deserialize.
	 */
	private static final long serialVersionUID = -5711832000741756770L;

	/**
	 * A plain string that the compiler never checks, so it must keep matching the ph_key field
	 * name exactly.
	 */
	final static String ID_KEY="ph_key";

	/**
	 * Null for detail rows, while the head beans list billno, so no single detail field is
	 * declared unique.
	 */
	final static String[] UNIQUE_KEYS=null;

	final static Map<String, Object> DEPENDENCY=null;

	final static String MASTER_SLAVE_KEY="billno";

	@Min(1)
	long ph_key;
	@NotEmpty
	String billno;
	int rowno;
	String gbid;
	String gbbarcode;
	String gbname;
	String goodstype;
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
	String isall;
	String wmid;
	String storemode;
	/**
	 * Every numeric field is a primitive double defaulting to 0.0, and the setters accept any
	 * value, negatives and NaN included, since only ph_key has a range rule.
	 */
	double storevalue;
	/**
	 * The ten share rates are separate fields, not an array, so each slot has its own accessor
	 * pair and adding another means a new field, getter and setter.
	 */
	double sharerate1;
	double sharerate2;
	double sharerate3;
	double sharerate4;
	double sharerate5;
	double sharerate6;
	double sharerate7;
	double sharerate8;
	double sharerate9;
	double sharerate10;
	String rulememo;
	
	/**
	 * oldjj and newjj default to 0.0 when never set, so a reader cannot tell an unset value from a
	 * real zero.
	 */
	double oldjj;
	double newjj;
	String kksup_name;
	String kksupid;
	public double getOldjj() {
		return oldjj;
	}
	public void setOldjj(double oldjj) {
		this.oldjj = oldjj;
	}
	public double getNewjj() {
		return newjj;
	}
	public void setNewjj(double newjj) {
		this.newjj = newjj;
	}
	public String getKksup_name() {
		return kksup_name;
	}
	public void setKksup_name(String kksup_name) {
		this.kksup_name = kksup_name;
	}
	public String getKksupid() {
		return kksupid;
	}
	public void setKksupid(String kksupid) {
		this.kksupid = kksupid;
	}
	/**
	 * Returns 0 for a row whose key was never set, the value validation rejects.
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
	public String getIsall() {
		return isall;
	}
	public void setIsall(String isall) {
		this.isall = isall;
	}
	public String getWmid() {
		return wmid;
	}
	public void setWmid(String wmid) {
		this.wmid = wmid;
	}
	public String getStoremode() {
		return storemode;
	}
	public void setStoremode(String storemode) {
		this.storemode = storemode;
	}
	public double getStorevalue() {
		return storevalue;
	}
	public void setStorevalue(double storevalue) {
		this.storevalue = storevalue;
	}
	public double getSharerate1() {
		return sharerate1;
	}
	public void setSharerate1(double sharerate1) {
		this.sharerate1 = sharerate1;
	}
	public double getSharerate2() {
		return sharerate2;
	}
	public void setSharerate2(double sharerate2) {
		this.sharerate2 = sharerate2;
	}
	public double getSharerate3() {
		return sharerate3;
	}
	public void setSharerate3(double sharerate3) {
		this.sharerate3 = sharerate3;
	}
	public double getSharerate4() {
		return sharerate4;
	}
	public void setSharerate4(double sharerate4) {
		this.sharerate4 = sharerate4;
	}
	public double getSharerate5() {
		return sharerate5;
	}
	public void setSharerate5(double sharerate5) {
		this.sharerate5 = sharerate5;
	}
	public double getSharerate6() {
		return sharerate6;
	}
	public void setSharerate6(double sharerate6) {
		this.sharerate6 = sharerate6;
	}
	public double getSharerate7() {
		return sharerate7;
	}
	public void setSharerate7(double sharerate7) {
		this.sharerate7 = sharerate7;
	}
	public double getSharerate8() {
		return sharerate8;
	}
	public void setSharerate8(double sharerate8) {
		this.sharerate8 = sharerate8;
	}
	public double getSharerate9() {
		return sharerate9;
	}
	public void setSharerate9(double sharerate9) {
		this.sharerate9 = sharerate9;
	}
	public double getSharerate10() {
		return sharerate10;
	}
	public void setSharerate10(double sharerate10) {
		this.sharerate10 = sharerate10;
	}
	public String getRulememo() {
		return rulememo;
	}
	/**
	 * Stores the value as given, and null is allowed because rulememo carries no constraint.
	 */
	public void setRulememo(String rulememo) {
		this.rulememo = rulememo;
	}
	
	
}
