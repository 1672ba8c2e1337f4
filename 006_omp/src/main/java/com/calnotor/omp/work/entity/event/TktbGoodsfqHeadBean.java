/*
 * Maps one bill header to the MongoDB collection tktbgoodsfqhead and adds its header fields to
 * those of BillAbstractHeadBean. Each stored field is a plain private value with a matching getter
 * and setter, and none of these accessors validates or converts what it receives. Four detail
 * lists sit beside the header and are kept out of the stored document, so callers fill and read
 * them themselves. The static constants hold, as strings, the key field name, billno as the unique
 * and master-slave field, and a null dependency map.
 */
package com.calnotor.omp.work.entity.event;

import com.calnotor.ocp.common.billservice.BillAbstractHeadBean;
import com.calnotor.omp.work.entity.common.BillChannelBean;
import com.calnotor.omp.work.entity.common.BillMktBean;
import com.calnotor.omp.work.entity.common.TktbCouponsDetailBean;

import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.validation.constraints.Min;

import org.springframework.data.annotation.Transient;
import org.springframework.data.mongodb.core.mapping.Document;

@Document(collection = "tktbgoodsfqhead")
public class TktbGoodsfqHeadBean extends BillAbstractHeadBean {

	private static final long serialVersionUID = -7048288800954046764L;

	/**
	 * Spelled exactly like the ph_key field below, so the field and this string have to be renamed
	 * together for it to keep naming that field.
	 */
	static final String ID_KEY = "ph_key";

	/**
	 * Holds a single entry, billno, the same name MASTER_SLAVE_KEY carries.
	 */
	static final String[] UNIQUE_KEYS = new String[] { "billno"};

	/**
	 * Left null, so anything that reads it gets no map and has to test for null before looking up
	 * entries.
	 */
	static final Map<String, Object> DEPENDENCY = null;

	static final String MASTER_SLAVE_KEY = "billno";
	
	/**
	 * Bean Validation rejects any value below 1 when the object is validated. Because ph_key is a
	 * primitive long, a header whose key was never set holds 0 and fails that check, while a key
	 * of 1 or more passes.
	 */
	@Min(1)
	private long ph_key;// {15},主键ID
	private String tbfhdjlb;// {15},单据类别
	private String tbfhpid;// {10},方案编号
	/**
	 * The start and end dates are Date values, while tbfhstarttime and tbfhendtime further down
	 * are separate String fields. Nothing in this class keeps the two pairs consistent or checks
	 * that start comes before end.
	 */
	private Date tbfhstartdate;// {28},开始日期
	private Date tbfhenddate;// {29},结束日期
	private String tbfhmode;// {20},核算方式0-按品,1-按组
	private String tbfhsupid;// {20},供应商ID
	private String tbfhsupid_name;
	private String tbfhwmid;// {20},业务单位ID
	/**
	 * This is a boxed Double, so it is null when no amount was set, and unboxing it into a double
	 * at that point throws NullPointerException.
	 */
	private Double tbfhrate;// {32,2},费用
	private String tbfhtype;// {20},频度
	private String tbfhchar1;// {20},规则
	
	private String tbfhchar2;
	
	private String couponname;//券名
	
	private String jfaccnt_type;
	
	private String jfaccnt_type_name;
	private String tbfhmkt;
	private String tbfhmkt_name;
	private String corpid;//{20},品牌
	private String tbfhcalctype;// {50},生成触发器
	private String tbfhspsx;// {10},审批状态0--未审批，1--已审批
	private String tbfhmemo;// {100},备注
	private String tbfhvchar1;
	private String tbfhvchar2;
	private String audittime;
	
	private String tbfhstarttime;
	private String tbfhendtime;
	
	private String channel_id;
	
	private String channel_name;
	
	private String prsymbol;
	
	private String tbfsqxe;
	
	private String prexincludecode;

	private String prexincludename;
	
	/**
	 * These flags are Strings, not booleans, and the setters store whatever text they are given;
	 * the 0 and 1 codes are a convention this class does not enforce.
	 */
	private String is_jf;// 能否使用积分0 不可用，1--可用
	private String is_fq;// 能否分期还款0 不可用，1--可用
	private String is_czz;// 能否充值 0--不可用，1--可用
	private String execlusive;//是否排他
	private String tbfhpaytype;// 金额范围
	private String is_zk;//能否折扣

	public String getCorpid() {
		return corpid;
	}

	public void setCorpid(String corpid) {
		this.corpid = corpid;
	}
	public long getPh_key() {
		return ph_key;
	}

	public void setPh_key(long ph_key) {
		this.ph_key = ph_key;
	}

	public String getTbfhdjlb() {
		return tbfhdjlb;
	}

	public void setTbfhdjlb(String tbfhdjlb) {
		this.tbfhdjlb = tbfhdjlb;
	}

	public String getTbfhpid() {
		return tbfhpid;
	}

	public void setTbfhpid(String tbfhpid) {
		this.tbfhpid = tbfhpid;
	}

	public Date getTbfhstartdate() {
		return tbfhstartdate;
	}

	public void setTbfhstartdate(Date tbfhstartdate) {
		this.tbfhstartdate = tbfhstartdate;
	}

	public Date getTbfhenddate() {
		return tbfhenddate;
	}

	public void setTbfhenddate(Date tbfhenddate) {
		this.tbfhenddate = tbfhenddate;
	}

	public String getTbfhmode() {
		return tbfhmode;
	}

	public void setTbfhmode(String tbfhmode) {
		this.tbfhmode = tbfhmode;
	}

	public String getTbfhsupid() {
		return tbfhsupid;
	}

	public void setTbfhsupid(String tbfhsupid) {
		this.tbfhsupid = tbfhsupid;
	}

	

	public String getTbfhsupid_name() {
		return tbfhsupid_name;
	}

	public void setTbfhsupid_name(String tbfhsupid_name) {
		this.tbfhsupid_name = tbfhsupid_name;
	}

	public String getTbfhwmid() {
		return tbfhwmid;
	}

	public void setTbfhwmid(String tbfhwmid) {
		this.tbfhwmid = tbfhwmid;
	}

	public Double getTbfhrate() {
		return tbfhrate;
	}

	public void setTbfhrate(Double tbfhrate) {
		this.tbfhrate = tbfhrate;
	}

	public String getTbfhtype() {
		return tbfhtype;
	}

	public void setTbfhtype(String tbfhtype) {
		this.tbfhtype = tbfhtype;
	}

	public String getTbfhchar1() {
		return tbfhchar1;
	}

	public void setTbfhchar1(String tbfhchar1) {
		this.tbfhchar1 = tbfhchar1;
	}

	public String getTbfhchar2() {
		return tbfhchar2;
	}

	public void setTbfhchar2(String tbfhchar2) {
		this.tbfhchar2 = tbfhchar2;
	}

	public String getCouponname() {
		return couponname;
	}

	public void setCouponname(String couponname) {
		this.couponname = couponname;
	}

	public String getTbfhmkt() {
		return tbfhmkt;
	}

	public void setTbfhmkt(String tbfhmkt) {
		this.tbfhmkt = tbfhmkt;
	}

	public String getTbfhcalctype() {
		return tbfhcalctype;
	}

	public void setTbfhcalctype(String tbfhcalctype) {
		this.tbfhcalctype = tbfhcalctype;
	}

	public String getTbfhspsx() {
		return tbfhspsx;
	}

	public void setTbfhspsx(String tbfhspsx) {
		this.tbfhspsx = tbfhspsx;
	}

	public String getTbfhmemo() {
		return tbfhmemo;
	}

	public void setTbfhmemo(String tbfhmemo) {
		this.tbfhmemo = tbfhmemo;
	}

	public String getTbfhvchar1() {
		return tbfhvchar1;
	}

	public void setTbfhvchar1(String tbfhvchar1) {
		this.tbfhvchar1 = tbfhvchar1;
	}

	public String getTbfhvchar2() {
		return tbfhvchar2;
	}

	public void setTbfhvchar2(String tbfhvchar2) {
		this.tbfhvchar2 = tbfhvchar2;
	}
	
	

	public String getAudittime() {
		return audittime;
	}

	public void setAudittime(String audittime) {
		this.audittime = audittime;
	}

	

	public String getTbfhstarttime() {
		return tbfhstarttime;
	}

	public void setTbfhstarttime(String tbfhstarttime) {
		this.tbfhstarttime = tbfhstarttime;
	}

	public String getTbfhendtime() {
		return tbfhendtime;
	}

	public void setTbfhendtime(String tbfhendtime) {
		this.tbfhendtime = tbfhendtime;
	}

	public String getChannel_id() {
		return channel_id;
	}

	public void setChannel_id(String channel_id) {
		this.channel_id = channel_id;
	}

	public String getPrsymbol() {
		return prsymbol;
	}

	public void setPrsymbol(String prsymbol) {
		this.prsymbol = prsymbol;
	}

	public String getTbfsqxe() {
		return tbfsqxe;
	}

	public void setTbfsqxe(String tbfsqxe) {
		this.tbfsqxe = tbfsqxe;
	}

	public String getPrexincludecode() {
		return prexincludecode;
	}

	public void setPrexincludecode(String prexincludecode) {
		this.prexincludecode = prexincludecode;
	}

	public String getPrexincludename() {
		return prexincludename;
	}

	public void setPrexincludename(String prexincludename) {
		this.prexincludename = prexincludename;
	}

	public String getIs_jf() {
		return is_jf;
	}

	public void setIs_jf(String is_jf) {
		this.is_jf = is_jf;
	}

	public String getIs_fq() {
		return is_fq;
	}

	public void setIs_fq(String is_fq) {
		this.is_fq = is_fq;
	}

	
	public String getIs_czz() {
		return is_czz;
	}

	public void setIs_czz(String is_czz) {
		this.is_czz = is_czz;
	}

	/**
	 * The accessors keep the field's own spelling, so JavaBeans-based mapping sees the property as
	 * execlusive.
	 */
	public String getExeclusive() {
		return execlusive;
	}

	public void setExeclusive(String execlusive) {
		this.execlusive = execlusive;
	}

	@Transient
	List<TktbGoodsfqDetailBean> tktbgoodsfqdetail;
	
	public List<TktbGoodsfqDetailBean> getTktbgoodsfqdetail() {
		return tktbgoodsfqdetail;
	}

	public void setTktbgoodsfqdetail(List<TktbGoodsfqDetailBean> tktbgoodsfqdetail) {
		this.tktbgoodsfqdetail = tktbgoodsfqdetail;
	}
	
	
	public String getTbfhmkt_name() {
		return tbfhmkt_name;
	}

	public void setTbfhmkt_name(String tbfhmkt_name) {
		this.tbfhmkt_name = tbfhmkt_name;
	}

	/**
	 * Also transient; like the other detail lists it is package-private, so classes in the same
	 * package can assign it without the setter.
	 */
	@Transient
	List<BillMktBean> billmktdetail;
	
	
	public List<BillMktBean> getBillmktdetail() {
		return billmktdetail;
	}

	public void setBillmktdetail(List<BillMktBean> billmktdetail) {
		this.billmktdetail = billmktdetail;
	}

	/**
	 * Transient as well. The setter stores the caller's list reference, so later changes to that
	 * list show through the getter.
	 */
	@Transient
	List<BillChannelBean> billchanneldetail;
	
	
	
	public List<BillChannelBean> getBillchanneldetail() {
		return billchanneldetail;
	}

	public void setBillchanneldetail(List<BillChannelBean> billchanneldetail) {
		this.billchanneldetail = billchanneldetail;
	}

	


	public String getChannel_name() {
		return channel_name;
	}
	/**
	 * A fourth transient list, declared among the channel_name accessors rather than with the
	 * other fields.
	 */
	@Transient
	List<TktbCouponsDetailBean> billcoupontypedetail;
	public List<TktbCouponsDetailBean> getBillcoupontypedetail() {
		return billcoupontypedetail;
	}

	public void setBillcoupontypedetail(List<TktbCouponsDetailBean> billcoupontypedetail) {
		this.billcoupontypedetail = billcoupontypedetail;
	}

	public void setChannel_name(String channel_name) {
		this.channel_name = channel_name;
	}

	public String getTbfhpaytype() {
		return tbfhpaytype;
	}

	public void setTbfhpaytype(String tbfhpaytype) {
		this.tbfhpaytype = tbfhpaytype;
	}

	public String getJfaccnt_type() {
		return jfaccnt_type;
	}

	public void setJfaccnt_type(String jfaccnt_type) {
		this.jfaccnt_type = jfaccnt_type;
	}

	public String getJfaccnt_type_name() {
		return jfaccnt_type_name;
	}

	public void setJfaccnt_type_name(String jfaccnt_type_name) {
		this.jfaccnt_type_name = jfaccnt_type_name;
	}

	public String getIs_zk() {
		return is_zk;
	}

	public void setIs_zk(String is_zk) {
		this.is_zk = is_zk;
	}

}
