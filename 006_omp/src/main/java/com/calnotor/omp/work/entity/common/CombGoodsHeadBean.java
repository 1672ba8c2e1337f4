/*
 * Header of a combination-goods bill, kept in the combgoodshead collection. It holds the company,
 * combination code and name, store, unit, spec, price, an sdate-to-edate period, category and plan
 * codes with names, area, promotion number and memo. Its goods lines travel in groupcodedetail,
 * which is excluded from the header document, so lines are read and saved through their own
 * CombGoodsDetailBean collection. UNIQUE_KEYS lists billno, and billno is also the master-slave
 * key. Neither key is declared as a field in this class.
 */
package com.calnotor.omp.work.entity.common;

import com.calnotor.ocp.common.billservice.BillAbstractHeadBean;

import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.validation.constraints.Min;

import org.hibernate.validator.constraints.NotEmpty;
import org.springframework.data.annotation.Transient;
import org.springframework.data.mongodb.core.mapping.Document;

@Document(collection = "combgoodshead")
public class CombGoodsHeadBean extends BillAbstractHeadBean {
	private static final long serialVersionUID = 9091537154960931406L;
	
	static final String ID_KEY="ph_key";
	static final String[] UNIQUE_KEYS=new String[] {"billno"};
	static final Map<String,Object> DEPENDENCY=null;
	static final String MASTER_SLAVE_KEY="billno";
	
	
	@Min(1)
	long ph_key;
	
	@NotEmpty
	String corpid;//公司
	
	String combcode;//编码
	
	String combname;//名称
	
	String mktid ;
	
	String mktid_name;
	
	String unit ;
	
	String spec ;
	
	double price ;
	
	/**
	 * The getters return the same mutable Date object that the field holds, so a caller that
	 * changes it also changes the bean. Nothing here checks that sdate comes before edate.
	 */
	Date sdate;
	
	Date edate;
	
	/**
	 * catcode and cat_name form one pair, and catecode and cate_name form a separate pair with
	 * their own accessors; setting one pair never changes the other.
	 */
	String catcode ;//类别编码
	
	String cat_name;
	String plan_name;
	

	public String getPlan_name() {
		return plan_name;
	}

	public void setPlan_name(String plan_name) {
		this.plan_name = plan_name;
	}

	/**
	 * planid and the fields below are declared between methods. In Java, declaration order has no
	 * effect on access or on how Spring Data maps the fields.
	 */
	String planid;
	
	String areaid;
	
	String area_name;
	
	
	public String getArea_name() {
		return area_name;
	}

	public void setArea_name(String area_name) {
		this.area_name = area_name;
	}

	public String getPlanarea() {
		return planarea;
	}

	public void setPlanarea(String planarea) {
		this.planarea = planarea;
	}

	public String getTjtype() {
		return tjtype;
	}

	public void setTjtype(String tjtype) {
		this.tjtype = tjtype;
	}

	public String getCatecode() {
		return catecode;
	}

	public void setCatecode(String catecode) {
		this.catecode = catecode;
	}

	public String getCate_name() {
		return cate_name;
	}

	public void setCate_name(String cate_name) {
		this.cate_name = cate_name;
	}

	String promno;

	String memo;

	/**
	 * These fields sit after the getters that read them. Java resolves fields regardless of where
	 * they are declared.
	 */
	String planarea;
	String tjtype;
	String catecode;
	String cate_name;
	
	@Transient
	List<CombGoodsDetailBean> groupcodedetail;

	public long getPh_key() {
		return ph_key;
	}

	public void setPh_key(long ph_key) {
		this.ph_key = ph_key;
	}

	public String getCorpid() {
		return corpid;
	}

	public void setCorpid(String corpid) {
		this.corpid = corpid;
	}

	public String getCombcode() {
		return combcode;
	}

	public void setCombcode(String combcode) {
		this.combcode = combcode;
	}

	public String getCombname() {
		return combname;
	}

	public void setCombname(String combname) {
		this.combname = combname;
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

	public double getPrice() {
		return price;
	}

	public void setPrice(double price) {
		this.price = price;
	}

	public Date getSdate() {
		return sdate;
	}

	public void setSdate(Date sdate) {
		this.sdate = sdate;
	}

	public Date getEdate() {
		return edate;
	}

	public void setEdate(Date edate) {
		this.edate = edate;
	}

	public String getCatcode() {
		return catcode;
	}

	public void setCatcode(String catcode) {
		this.catcode = catcode;
	}

	public String getCat_name() {
		return cat_name;
	}

	public void setCat_name(String cat_name) {
		this.cat_name = cat_name;
	}

	public String getPlanid() {
		return planid;
	}

	public void setPlanid(String planid) {
		this.planid = planid;
	}

	public String getAreaid() {
		return areaid;
	}

	public void setAreaid(String areaid) {
		this.areaid = areaid;
	}

	public String getPromno() {
		return promno;
	}

	public void setPromno(String promno) {
		this.promno = promno;
	}

	public String getMemo() {
		return memo;
	}

	public void setMemo(String memo) {
		this.memo = memo;
	}

	public List<CombGoodsDetailBean> getGroupcodedetail() {
		return groupcodedetail;
	}

	public void setGroupcodedetail(List<CombGoodsDetailBean> groupcodedetail) {
		this.groupcodedetail = groupcodedetail;
	}
	
	
	

}
