/*
 * Maps one document of the Mongo collection popeventdetail: a promotion detail row keyed by ph_key
 * and linked to its bill by billno and rowno. It carries the set and join models, which validation
 * requires, and many codes, several paired with a *_name display string (mktid, catcode, ppcode,
 * mfid, shopid, supid, combcode, ptcode). It also holds price, discount and points figures,
 * purchase limits and several marker strings. Three fields are @Transient and exist only in
 * memory, and clone returns a typed copy. The fields are package-private, so code in the same
 * package can read and write them without the accessors.
 */
package com.calnotor.omp.work.entity.event;

import com.alibaba.fastjson.JSONObject;
import com.calnotor.ocp.common.billservice.BillAbstractBean;

import java.io.Serializable;
import java.util.Date;
import java.util.Map;

import javax.validation.constraints.Min;

import org.hibernate.validator.constraints.NotEmpty;
import org.springframework.data.annotation.Transient;
import org.springframework.data.mongodb.core.mapping.Document;

@Document(collection="popeventdetail")
public class PopEventDetailBean extends BillAbstractBean implements Serializable,Cloneable{

	/**
	 * 促销事件
	 */
	private static final long serialVersionUID = -5711832000741756770L;
	
	 /**
	  * Same constant set as PopEventDateBean: ph_key is named as the identifier field and billno
	  * as the link to the owning bill, while the unique keys and the dependency map stay null.
	  */
	 final static String ID_KEY = "ph_key";
	 final static String[] UNIQUE_KEYS = null;
	 final static Map<String,Object> DEPENDENCY = null;
	 final static String MASTER_SLAVE_KEY = "billno";
	
	@Min(1)
	long ph_key;
	@NotEmpty
	String billno;
	int rowno;
	String cancelflag;
	@NotEmpty
	String popsetmodel;
	@NotEmpty
	String popjoinmodel;
	String mktid;
	/**
	 * Each *_name string sits beside its code but is set separately, so changing a code through
	 * its setter leaves the matching name untouched, and the caller must keep the two in step.
	 */
	String mktid_name;
	String gbid;
	String gbbarcode;
	String gbname;
	String goodstype;
	String wmid; //自营码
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
	String supid_name;//供应商名称
	String combcode;
	String combcode_name;	//组码DESC
	
	/**
	 * The numeric fields are primitive doubles, so any value that is never set reads as 0.0 and
	 * looks the same as an explicit zero.
	 */
	double jfrate;	//积分比率
	double jfmultiple;	//积分倍数
	
	
	double popjj;		//商品保价
	double popzkfd;	//折扣幅度
	double pophqfd;	//会员分别折扣率
	String poprestoretype;
	double popmaxzk;	//最大折扣
	double disrate;	//优惠率
	double disprice;//优惠价格
	double disamt;	//优惠金额
	String prcmode;	//价格类型
	double oldprice;
	
	double oldjj;		//原保价价格
	double newjj;		//新保价价格
	double oldkl;		//原促销价
	double newkl;		//新促销价
	
	String rulememo;	//规则说明
	
	/**
	 * These counts are ints and start at 0 when not assigned.
	 */
	int zkqsl;	//折扣券数量
	int gbsl;	//批量上传商品数量
	int record;	//原记录数
	/**
	 * 该字段适用于卡折力度
	 */
	double popmktfd;
	
	/**
	 * 该字段适用于折扣力度
	 */
	double popzkmk;
	
	String ptcode;
	String ptcode_name;
	
	/**
	 * HY价格
	 */
	double sale_cprice;
	/**
	 * HYJ价(红包活动)
	 */
	double hyj;
	/**承担方*/
	String fdmode;
	/**
	 * 供应商折扣分担率
	 */
	String supzkfd;
	
	/**分析码**/
	String analyze_code;
	/**活动码**/
	String act_key;
	
	/**供应商拆分码**/
	String popdivd;
	/**供应商拆分数**/
	int popdivdnum;
	/**计量单位**/
	String unitcode;
	
	String guid;
	
	String pknumber;
	
	/**
	 * newend_date is a mutable Date, and the getter and setter pass the same instance through
	 * without copying it.
	 */
	Date newend_date;
	
	long sourcephkey;
	
	@Transient
	double yhqsl;
	
	@Transient
	double original_price;
	
	@Transient
	JSONObject extdet;	//扩展字段对象,供接口处理使用
	
	/**单品下单限购**/
	double orderlimit;
	/**用户当日限购**/
	double custdaylimit;
	/**用户累计限请购**/
	double custtotlimit;
	/**主题或专柜当日限购**/
	double topicdaylimit;
	/**主题或专柜累计限购**/
	double topictotlimit;
	
	String zkqno; //折扣券编号
	
	String accnt_type;
	
	double dkjf;
	
	double accnt_cost;
	
	/**满立减**/
	String is_fml;
	
	String is_jc30;

	public String getAct_key() {
		return act_key;
	}

	public void setAct_key(String act_key) {
		this.act_key = act_key;
	}

	public String getAnalyze_code() {
		return analyze_code;
	}

	public void setAnalyze_code(String analyze_code) {
		this.analyze_code = analyze_code;
	}

	public double getOriginal_price() {
		return original_price;
	}

	public void setOriginal_price(double original_price) {
		this.original_price = original_price;
	}

	/**
	 * Returns the live JSONObject, so edits made through it change this bean, and it returns null
	 * when nothing has been set, including after a load, because the field is transient.
	 */
	public JSONObject getExtdet() {
		return extdet;
	}

	public void setExtdet(JSONObject extdet) {
		this.extdet = extdet;
	}

	public int getRecord() {
		return record;
	}

	public void setRecord(int record) {
		this.record = record;
	}

	public String getRulememo() {
		return rulememo;
	}

	public void setRulememo(String rulememo) {
		this.rulememo = rulememo;
	}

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

	public double getOldkl() {
		return oldkl;
	}

	public void setOldkl(double oldkl) {
		this.oldkl = oldkl;
	}

	public double getNewkl() {
		return newkl;
	}

	public void setNewkl(double newkl) {
		this.newkl = newkl;
	}

	/**
	 * Narrows the superclass clone to this type so callers need no cast; this method adds no deep
	 * copy, so the Date and JSONObject fields of the copy are whatever the superclass clone leaves
	 * in them.
	 */
	@Override
	public PopEventDetailBean clone() throws CloneNotSupportedException {
		return (PopEventDetailBean) super.clone();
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

	public double getJfrate() {
		return jfrate;
	}

	public void setJfrate(double jfrate) {
		this.jfrate = jfrate;
	}

	public double getJfmultiple() {
		return jfmultiple;
	}

	public void setJfmultiple(double jfmultiple) {
		this.jfmultiple = jfmultiple;
	}

	public double getPopzkfd() {
		return popzkfd;
	}

	public void setPopzkfd(double popzkfd) {
		this.popzkfd = popzkfd;
	}
	public double getPopmaxzk() {
		return popmaxzk;
	}
	public void setPopmaxzk(double popmaxzk) {
		this.popmaxzk = popmaxzk;
	}
	public double getDisrate() {
		return disrate;
	}
	public void setDisrate(double disrate) {
		this.disrate = disrate;
	}
	public double getDisprice() {
		return disprice;
	}
	public void setDisprice(double disprice) {
		this.disprice = disprice;
	}
	public double getDisamt() {
		return disamt;
	}
	public void setDisamt(double disamt) {
		this.disamt = disamt;
	}

	public String getPrcmode() {
		return prcmode;
	}

	public void setPrcmode(String prcmode) {
		this.prcmode = prcmode;
	}

	public double getPophqfd() {
		return pophqfd;
	}

	public void setPophqfd(double pophqfd) {
		this.pophqfd = pophqfd;
	}

	public String getPoprestoretype() {
		return poprestoretype;
	}

	public void setPoprestoretype(String poprestoretype) {
		this.poprestoretype = poprestoretype;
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

	public double getOldprice() {
		return oldprice;
	}

	public void setOldprice(double oldprice) {
		this.oldprice = oldprice;
	}

	public String getGoodstype() {
		return goodstype;
	}

	public void setGoodstype(String goodstype) {
		this.goodstype = goodstype;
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

	public String getCancelflag() {
		return cancelflag;
	}

	public void setCancelflag(String cancelflag) {
		this.cancelflag = cancelflag;
	}

	public String getZkqno() {
		return zkqno;
	}

	public void setZkqno(String zkqno) {
		this.zkqno = zkqno;
	}

	public String getAccnt_type() {
		return accnt_type;
	}

	public void setAccnt_type(String accnt_type) {
		this.accnt_type = accnt_type;
	}

	public double getDkjf() {
		return dkjf;
	}

	public void setDkjf(double dkjf) {
		this.dkjf = dkjf;
	}

	public double getAccnt_cost() {
		return accnt_cost;
	}

	public void setAccnt_cost(double accnt_cost) {
		this.accnt_cost = accnt_cost;
	}

	public double getPopjj() {
		return popjj;
	}

	public void setPopjj(double popjj) {
		this.popjj = popjj;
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
	 * Overrides the superclass setter so the value lands in this class's own status field, which
	 * getStatus reads.
	 */
	@Override
	public void setStatus(String status) {
		this.status = status;
	}

	public int getZkqsl() {
		return zkqsl;
	}

	public void setZkqsl(int zkqsl) {
		this.zkqsl = zkqsl;
	}

	public int getGbsl() {
		return gbsl;
	}

	public void setGbsl(int gbsl) {
		this.gbsl = gbsl;
	}

	public double getPopmktfd() {
		return popmktfd;
	}

	public void setPopmktfd(double popmktfd) {
		this.popmktfd = popmktfd;
	}

	public double getPopzkmk() {
		return popzkmk;
	}

	public void setPopzkmk(double popzkmk) {
		this.popzkmk = popzkmk;
	}

	public double getYhqsl() {
		return yhqsl;
	}

	public void setYhqsl(double yhqsl) {
		this.yhqsl = yhqsl;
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

	public double getHyj() {
		return hyj;
	}

	public void setHyj(double hyj) {
		this.hyj = hyj;
	}

	public String getFdmode() {
		return fdmode;
	}

	public void setFdmode(String fdmode) {
		this.fdmode = fdmode;
	}

	public double getSale_cprice() {
		return sale_cprice;
	}

	public void setSale_cprice(double sale_cprice) {
		this.sale_cprice = sale_cprice;
	}
	public String getIs_fml() {
		return is_fml;
	}
	public void setIs_fml(String is_fml) {
		this.is_fml = is_fml;
	}
	public String getIs_jc30() {
		return is_jc30;
	}
	public void setIs_jc30(String is_jc30) {
		this.is_jc30 = is_jc30;
	}
	public String getSupzkfd() {
		return supzkfd;
	}
	public void setSupzkfd(String supzkfd) {
		this.supzkfd = supzkfd;
	}
	public String getPopdivd() {
		return popdivd;
	}
	public void setPopdivd(String popdivd) {
		this.popdivd = popdivd;
	}
	public int getPopdivdnum() {
		return popdivdnum;
	}
	public void setPopdivdnum(int popdivdnum) {
		this.popdivdnum = popdivdnum;
	}
	public String getUnitcode() {
		return unitcode;
	}
	public void setUnitcode(String unitcode) {
		this.unitcode = unitcode;
	}
	/**
	 * Returns the stored Date instance, so a mutation by the caller alters this row's value.
	 */
	public Date getNewend_date() {
		return newend_date;
	}
	public void setNewend_date(Date newend_date) {
		this.newend_date = newend_date;
	}
	public String getGuid() {
		return guid;
	}
	public void setGuid(String guid) {
		this.guid = guid;
	}
	public String getPknumber() {
		return pknumber;
	}
	public void setPknumber(String pknumber) {
		this.pknumber = pknumber;
	}
	/**
	 * Plain accessor for a long that has no constraint, unlike ph_key.
	 */
	public long getSourcephkey() {
		return sourcephkey;
	}
	public void setSourcephkey(long sourcephkey) {
		this.sourcephkey = sourcephkey;
	}
		
}
