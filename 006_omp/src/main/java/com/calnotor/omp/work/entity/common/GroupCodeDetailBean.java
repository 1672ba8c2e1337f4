/*
 * Maps one goods line of a group code bill to the MongoDB collection groupcodedetail. A line
 * carries its bill and row numbers, the group it belongs to with that group's mode and amounts,
 * and its own mode and amounts. It also names the goods and the catcode, ppcode, mfid and shopid
 * it covers, each code with a companion _name text, plus the share and pop fields. It holds data
 * only; GroupCodeHeadBean keeps the lines of one bill in its groupcodedetail list.
 */
package com.calnotor.omp.work.entity.common;

import com.calnotor.ocp.common.billservice.BillAbstractBean;

import java.util.Map;

import org.springframework.data.mongodb.core.mapping.Document;

/**
 * Goods row of a group code bill: group number and mode, goods scope and the cost share (supzkfd, specpopzkfd).
 */
@Document(collection = "groupcodedetail")
public class GroupCodeDetailBean extends BillAbstractBean {
	private static final long serialVersionUID = 1L;
	/**
	 * ID_KEY names ph_key as the numeric key. UNIQUE_KEYS is null, so no field of a line is
	 * declared unique.
	 */
	static final String ID_KEY = "ph_key";
	static final String[] UNIQUE_KEYS = null;
	static final Map<String, Object> DEPENDENCY = null;
	/**
	 * billno is also the unique key of GroupCodeHeadBean, and every line of one bill repeats it.
	 */
	static final String MASTER_SLAVE_KEY = "billno";

	long ph_key;
	String billno;
	/**
	 * rowno and groupno are ints that read 0 when unset, so a 0 here looks the same as a line or
	 * group numbered 0.
	 */
	int rowno;
	int groupno;
	String groupmode;
	String groupsetmodel;
	/**
	 * Amounts and quantities are doubles, so sums over many lines can carry binary rounding. A
	 * value of 0.0 is also what an unset field reads.
	 */
	double groupamt;
	double groupnum;
	String rowmode;
	double rowamt;
	double rownums;
	String gbid;
	String gbbarcode;
	String gbname;
	String goodstype;
	String guid;
	String unitcode;
	String catcode;
	/**
	 * Each _name field is text set apart from its code. Changing catcode does not update
	 * catcode_name, and the same holds for the other code and name pairs.
	 */
	String catcode_name;
	String ppcode;
	String ppcode_name;
	String mfid;
	String mfid_name;
	String shopid;
	String shopid_name;
	String fdmode;
	/**
	 * Primitive doubles, so a line with no share set reads 0.0 for both supzkfd and specpopzkfd
	 * rather than null.
	 */
	double supzkfd;
	double specpopzkfd;
	double popjj;
	String popkk;
	/**
	 * ispopkk is a string flag, not a boolean; the bean keeps whatever text it is given.
	 */
	String ispopkk;
	String kksupid;
	/**
	 * Pairs with kksupid, but the bean does not keep the two in step.
	 */
	String kksupid_name;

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

	public int getGroupno() {
		return groupno;
	}

	public void setGroupno(int groupno) {
		this.groupno = groupno;
	}

	public String getGroupmode() {
		return groupmode;
	}

	public void setGroupmode(String groupmode) {
		this.groupmode = groupmode;
	}

	public String getGroupsetmodel() {
		return groupsetmodel;
	}

	public void setGroupsetmodel(String groupsetmodel) {
		this.groupsetmodel = groupsetmodel;
	}

	public double getGroupamt() {
		return groupamt;
	}

	public void setGroupamt(double groupamt) {
		this.groupamt = groupamt;
	}

	public double getGroupnum() {
		return groupnum;
	}

	public void setGroupnum(double groupnum) {
		this.groupnum = groupnum;
	}

	public String getRowmode() {
		return rowmode;
	}

	public void setRowmode(String rowmode) {
		this.rowmode = rowmode;
	}

	public double getRowamt() {
		return rowamt;
	}

	public void setRowamt(double rowamt) {
		this.rowamt = rowamt;
	}

	public double getRownums() {
		return rownums;
	}

	public void setRownums(double rownums) {
		this.rownums = rownums;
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

	public String getGuid() {
		return guid;
	}

	public void setGuid(String guid) {
		this.guid = guid;
	}

	public String getUnitcode() {
		return unitcode;
	}

	public void setUnitcode(String unitcode) {
		this.unitcode = unitcode;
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

	public String getFdmode() {
		return fdmode;
	}

	public void setFdmode(String fdmode) {
		this.fdmode = fdmode;
	}

	public double getSupzkfd() {
		return supzkfd;
	}

	public void setSupzkfd(double supzkfd) {
		this.supzkfd = supzkfd;
	}

	public double getSpecpopzkfd() {
		return specpopzkfd;
	}

	public void setSpecpopzkfd(double specpopzkfd) {
		this.specpopzkfd = specpopzkfd;
	}

	public double getPopjj() {
		return popjj;
	}

	public void setPopjj(double popjj) {
		this.popjj = popjj;
	}

	public String getPopkk() {
		return popkk;
	}

	public void setPopkk(String popkk) {
		this.popkk = popkk;
	}

	public String getIspopkk() {
		return ispopkk;
	}

	public void setIspopkk(String ispopkk) {
		this.ispopkk = ispopkk;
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
}
