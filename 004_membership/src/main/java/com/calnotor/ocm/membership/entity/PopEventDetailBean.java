/*
 * Maps one detail row to a document in the MongoDB collection popeventdetail, adding several dozen
 * code, name, numeric and flag fields to whatever BillAbstractBean contributes. The class holds no
 * logic of its own: each field has a plain getter/setter pair, and the only other behaviour is a
 * clone() typed to this class. Rows carry billno, the field named by MASTER_SLAVE_KEY, and ph_key,
 * the field named by ID_KEY. The validation annotations on ph_key, billno and popsetmodel take
 * effect only when a Bean Validation validator is run against the bean; the setters themselves
 * check nothing.
 */
package com.calnotor.ocm.membership.entity;

import com.calnotor.ocp.common.billservice.BillAbstractBean;

import java.io.Serializable;
import java.util.Map;

import javax.validation.constraints.Min;

import org.hibernate.validator.constraints.NotEmpty;
import org.springframework.data.mongodb.core.mapping.Document;

//促销活动执行单对象
@Document(collection = "popeventdetail")
public class PopEventDetailBean extends BillAbstractBean implements Serializable,Cloneable {
	
	/**
	 * Fixed so that serialized instances stay readable after compatible class changes; changing
	 * this value makes earlier serialized forms fail to deserialize with InvalidClassException.
	 */
	private static final long serialVersionUID = -5711832000741756770L;

	/**
	 * Holds the name of the ph_key field as a plain string, so renaming that field means updating
	 * this constant by hand; being package-private and static, it is visible only within this
	 * package or by reflection.
	 */
	final static String ID_KEY = "ph_key";

    // 定义所有单据必须设置的UniQue Key,当多个字段联合保证唯一性时可使用它定义
    final static String[] UNIQUE_KEYS = null;
    
    // 定义关联依赖关系，限制其它模块与自己的关系时使用，例如定义只能修改状态为已确认并审核的单据,格式{extentid:["1","2","3"] , "extentity:["2","3"]}
    final static Map<String, Object> DEPENDENCY = null;
    
    /**
     * Names the billno field as a string; as with ID_KEY, a rename of the field has to be mirrored
     * here.
     */
    final static String MASTER_SLAVE_KEY = "billno";
    
    /**
     * A validator rejects any value below 1, including the primitive default 0, so ph_key must be
     * set to a positive value before a validated save.
     */
    @Min(1)
    long ph_key;

    @NotEmpty
    String billno;

    /**
     * Primitive int, so a row number that was never set reads as 0 and cannot be told apart from
     * an explicit 0.
     */
    int rowno;

    /**
     * cancelflag, ispopkk and iscalc are plain Strings rather than booleans; this class puts no
     * constraint on their values.
     */
    String cancelflag;

    @NotEmpty
    String popsetmodel;		//活动来源,1=规则,2=指定商品清单
    String popjoinmodel;
    
    String mktid;			//营销公司
    /**
     * Each code field here and below (mktid, catcode, ppcode, mfid, shopid, supid, combcode,
     * kksupid, ptcode) has a companion *_name field with its own setter, so changing a code leaves
     * its name untouched until it is set separately.
     */
    String mktid_name;
    
    String gbid;			//商品内码
    String gbbarcode;		
    String gbname;
    
    String goodstype;
    
    String wmid;			//商品管理模式
    
    String status;			//状态码
    
    String catcode;			//部类
    String catcode_name;
    String ppcode;			//品牌
    String ppcode_name;
    String mfid;			//供应商
    String mfid_name;
    String shopid;

    String shopid_name;

    String supid;
    String supid_name;

    String combcode;
    String combcode_name;

    /**
     * The numeric fields from here on are primitive doubles, so any that is never set reads as 0.0
     * rather than null, and an absent value looks the same as a real zero.
     */
    double jfrate;
    double jfmultiple;
    double popjj;
    double popzkfd;
    double pophqfd;
    
    String poprestoretype;
    
    double popmaxzk;
    double disrate;

    double disprice;
    double disamt;

    String prcmode;
    double oldprice;
    double oldjj;
    double newjj;
    double oldkl;
    double newkl;

    String kksupid;
    String kksupid_name;
    double popkk;
    
    String rulememo;
    
    String ispopkk;
    
    int zkqsl;	//兑换商品数量
    
    int gbsl;	//购买商品数量
    
    /**
     * Plain int with no bound, so setRecord stores negatives or 0 as given.
     */
    int record; //pop_eventdetail_T 该促销明细的来源pop_useprule_t的规则数。
    
    String iscalc;
    
    String ptcode;
    String ptcode_name;
    String fdmode;
    
    String analyze_code;//分析代码
    /**
     * These limits default to 0.0 like the other doubles; this class gives 0 no special meaning,
     * so whether it means no limit or a zero limit depends on the code that reads them.
     */
    double orderlimit;  //订单限制
    double custdaylimit;//顾客每天限制
    double custtotlimit;//顾客总限制
    double topicdaylimit;//主题每天限制
    double topictotlimit;//主题总限制
    String zkqno;
    String accnt_type;//损益账户
    String accnttypename;
    double dkjf;//达到积分
    double accnt_cost;//账户费用	
    String growthtype;
    

    public String getAnalyze_code() {
		return analyze_code;
	}

	public void setAnalyze_code(String analyze_code) {
		this.analyze_code = analyze_code;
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
	

	public String getFdmode() {
		return fdmode;
	}


	public void setFdmode(String fdmode) {
		this.fdmode = fdmode;
	}

	public String getAccnttypename() {
		return accnttypename;
	}

	public void setAccnttypename(String accnttypename) {
		this.accnttypename = accnttypename;
	}

	/**
	 * Narrows the return type so callers need no cast, but the checked CloneNotSupportedException
	 * is still declared and must be handled; the copy comes from super.clone(), so how deeply
	 * fields are copied is decided there.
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

	public double getPopkk() {
		return popkk;
	}

	public void setPopkk(double popkk) {
		this.popkk = popkk;
	}

	public String getWmid() {
		return wmid;
	}

	public void setWmid(String wmid) {
		this.wmid = wmid;
	}

	/**
	 * status is a free String; nothing in this class ties it to cancelflag or any other field, so
	 * the two can be set independently.
	 */
	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getIspopkk() {
		return ispopkk;
	}

	public void setIspopkk(String ispopkk) {
		this.ispopkk = ispopkk;
	}

	/**
	 * zkqsl and gbsl are ints, so fractional quantities cannot be held and an unset count reads as
	 * 0.
	 */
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

	public String getIscalc() {
		return iscalc;
	}

	public void setIscalc(String iscalc) {
		this.iscalc = iscalc;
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

	public String getGrowthtype() {
		return growthtype;
	}

	public void setGrowthtype(String growthtype) {
		this.growthtype = growthtype;
	}
	
}
