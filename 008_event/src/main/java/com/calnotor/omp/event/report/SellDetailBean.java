/*
 * Holds one sold goods line of a sale bill, stored in the Mongo collection selldetail and tied to
 * its head through billno. The static keys declare billno as both the index key and the
 * master-slave key, with no unique keys and no dependency map. The class only carries data: the
 * accessors read and write fields with no checks. Quantity and amounts are plain doubles with no
 * rounding or derivation.
 */
package com.calnotor.omp.event.report;

import com.calnotor.ocp.common.billservice.BillAbstractBean;

import java.util.Map;

import org.hibernate.validator.constraints.NotEmpty;
import org.springframework.data.mongodb.core.mapping.Document;

/**
 * Spring Data MongoDB maps instances of this class to the selldetail collection.
 */
@Document(collection = "selldetail")
public class SellDetailBean extends BillAbstractBean {

	/**
	 * Fixed serial version, so serialized instances stay compatible while the fields are
	 * unchanged.
	 */
	private static final long serialVersionUID = 143639766025171413L;

	// 索引键
	final static String ID_KEY = "billno";

	// 唯一键
	final static String[] UNIQUE_KEYS = null;

	// 联合键值对依赖关系Map
	final static Map<String, Object> DEPENDENCY = null;

	// 主从表关联键
	final static String MASTER_SLAVE_KEY = "billno";

	// 成交流水号
	@NotEmpty
	String billno;

	// 商品顺序号
	int rowno;

	// 商品编号
	String gbid;

	// 商品条码
	String gbbarcode;

	// 计量单位
	String unitcode;

	// 厂商代码
	String mfid;

	// 柜组
	String counter;

	// 品牌
	String ppcode;

	// 商品类别
	String catcode;

	// 供应商编号
	String sbid;

	// 商品名称
	String gbcname;

	// 销售数量
	double sl;

	// 商品单价
	double gbsj;

	// 商品实际金额
	double sjje;

	// 折扣额
	double zke;

	// 成交金额
	double cjje;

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

	public String getUnitcode() {
		return unitcode;
	}

	public void setUnitcode(String unitcode) {
		this.unitcode = unitcode;
	}

	public String getMfid() {
		return mfid;
	}

	public void setMfid(String mfid) {
		this.mfid = mfid;
	}

	public String getCounter() {
		return counter;
	}

	public void setCounter(String counter) {
		this.counter = counter;
	}

	public String getPpcode() {
		return ppcode;
	}

	public void setPpcode(String ppcode) {
		this.ppcode = ppcode;
	}

	public String getCatcode() {
		return catcode;
	}

	public void setCatcode(String catcode) {
		this.catcode = catcode;
	}

	public String getSbid() {
		return sbid;
	}

	public void setSbid(String sbid) {
		this.sbid = sbid;
	}

	public String getGbcname() {
		return gbcname;
	}

	public void setGbcname(String gbcname) {
		this.gbcname = gbcname;
	}

	/**
	 * Quantity and amount fields default to 0 when never set, and no setter checks sign or range.
	 */
	public double getSl() {
		return sl;
	}

	public void setSl(double sl) {
		this.sl = sl;
	}

	public double getGbsj() {
		return gbsj;
	}

	public void setGbsj(double gbsj) {
		this.gbsj = gbsj;
	}

	public double getSjje() {
		return sjje;
	}

	public void setSjje(double sjje) {
		this.sjje = sjje;
	}

	public double getZke() {
		return zke;
	}

	public void setZke(double zke) {
		this.zke = zke;
	}

	public double getCjje() {
		return cjje;
	}

	public void setCjje(double cjje) {
		this.cjje = cjje;
	}

}
