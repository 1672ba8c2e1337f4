/*
 * Holds the head record of a promotion-modification bill. Spring Data maps it to the
 * modifyeventhead MongoDB collection, and it carries a market, a channel, a customer type, a sales
 * area, a plan, a category and two date ranges. It extends BillAbstractHeadBean and adds static
 * constants that name its id field, its unique key and its master-slave key. The four detail lists
 * are marked transient, so they travel with the object in memory but are not written into the head
 * document; each has to be stored and loaded separately. Every accessor only reads or writes its
 * own field, so no getter copies or checks its value.
 */
package com.calnotor.omp.work.entity.event;

import com.calnotor.ocp.common.billservice.BillAbstractHeadBean;
import com.calnotor.omp.work.entity.common.BillChannelBean;
import com.calnotor.omp.work.entity.common.BillMktBean;

import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.validation.constraints.Min;
import javax.validation.constraints.NotNull;

import org.springframework.data.annotation.Transient;
import org.springframework.data.mongodb.core.mapping.Document;

/**
 * 修改促销
 *
 */
@Document(collection = "modifyeventhead")
public class ModifyEventHeadBean extends BillAbstractHeadBean {
	/**
	 * Fixed serialization version; changing it stops earlier serialized instances from being read
	 * back into this class.
	 */
	private static final long serialVersionUID = 9091537154960931406L;
	/**
	 * ID_KEY names ph_key as the identifying field. UNIQUE_KEYS makes billno the single unique
	 * column. DEPENDENCY is null, so no dependency map is given. MASTER_SLAVE_KEY ties head and
	 * details together through billno. Nothing in this class reads these constants itself.
	 */
	static final String ID_KEY = "ph_key";
	static final String[] UNIQUE_KEYS = new String[] { "billno" };
	static final Map<String, Object> DEPENDENCY = null;
	static final String MASTER_SLAVE_KEY = "billno";
	
	@Min(1L)
	long ph_key;
	String corpid;
	String mktid;
	String mktid_name;
	String chid;
	String chid_name;
	String custtype;
	/**
	 * sdate and edate must be non-null to pass validation. msdate and medate carry no constraint
	 * and may stay null.
	 */
	@NotNull
	Date sdate;
	@NotNull
	Date edate;
	Date msdate;
	Date medate;
	String memo;
    String modify_mode;
    String salesarea;
    String salesareaname;
    String maplancode;
    String maplanname;
    String maarea;
    String maareaname;
    String category;
    String categoryname;
    String modify_type;
    String salesman;
    String pushyman;
	/**发布单号**/
	String recbillno;  
	
	/**
	 * 修改单号
	 */
	String PromNo;
	
	@Transient
	List<ModifyEventDetailBean> modifyeventdetail;
	
	@Transient
	List<ModifyEventCustdetBean> modifyeventcustdet;
	
	@Transient
	List<BillMktBean> billmktdetail;
	
	@Transient
	List<BillChannelBean> billchanneldetail;

	public String getRecbillno() {
		return recbillno;
	}

	public void setRecbillno(String recbillno) {
		this.recbillno = recbillno;
	}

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

	public String getChid() {
		return chid;
	}

	public void setChid(String chid) {
		this.chid = chid;
	}

	public String getChid_name() {
		return chid_name;
	}

	public void setChid_name(String chid_name) {
		this.chid_name = chid_name;
	}

	public String getCusttype() {
		return custtype;
	}

	public void setCusttype(String custtype) {
		this.custtype = custtype;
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

	public Date getMsdate() {
		return msdate;
	}

	public void setMsdate(Date msdate) {
		this.msdate = msdate;
	}

	public Date getMedate() {
		return medate;
	}

	public void setMedate(Date medate) {
		this.medate = medate;
	}

	public String getMemo() {
		return memo;
	}

	public void setMemo(String memo) {
		this.memo = memo;
	}

	public String getModify_mode() {
		return modify_mode;
	}

	public void setModify_mode(String modify_mode) {
		this.modify_mode = modify_mode;
	}

	public String getSalesarea() {
		return salesarea;
	}

	public void setSalesarea(String salesarea) {
		this.salesarea = salesarea;
	}

	public String getSalesareaname() {
		return salesareaname;
	}

	public void setSalesareaname(String salesareaname) {
		this.salesareaname = salesareaname;
	}

	public String getMaplancode() {
		return maplancode;
	}

	public void setMaplancode(String maplancode) {
		this.maplancode = maplancode;
	}

	public String getMaplanname() {
		return maplanname;
	}

	public void setMaplanname(String maplanname) {
		this.maplanname = maplanname;
	}

	public String getMaarea() {
		return maarea;
	}

	public void setMaarea(String maarea) {
		this.maarea = maarea;
	}

	public String getMaareaname() {
		return maareaname;
	}

	public void setMaareaname(String maareaname) {
		this.maareaname = maareaname;
	}

	public String getCategory() {
		return category;
	}

	public void setCategory(String category) {
		this.category = category;
	}

	public String getCategoryname() {
		return categoryname;
	}

	public void setCategoryname(String categoryname) {
		this.categoryname = categoryname;
	}

	public String getModify_type() {
		return modify_type;
	}

	public void setModify_type(String modify_type) {
		this.modify_type = modify_type;
	}

	public String getSalesman() {
		return salesman;
	}

	public void setSalesman(String salesman) {
		this.salesman = salesman;
	}

	public String getPushyman() {
		return pushyman;
	}

	public void setPushyman(String pushyman) {
		this.pushyman = pushyman;
	}

	public List<ModifyEventDetailBean> getModifyeventdetail() {
		return modifyeventdetail;
	}

	/**
	 * Stores the caller's list reference itself, so later changes to that list show through this
	 * bean and the getter returns the same object.
	 */
	public void setModifyeventdetail(List<ModifyEventDetailBean> modifyeventdetail) {
		this.modifyeventdetail = modifyeventdetail;
	}

	public List<ModifyEventCustdetBean> getModifyeventcustdet() {
		return modifyeventcustdet;
	}

	public void setModifyeventcustdet(List<ModifyEventCustdetBean> modifyeventcustdet) {
		this.modifyeventcustdet = modifyeventcustdet;
	}

	public List<BillMktBean> getBillmktdetail() {
		return billmktdetail;
	}

	public void setBillmktdetail(List<BillMktBean> billmktdetail) {
		this.billmktdetail = billmktdetail;
	}

	public List<BillChannelBean> getBillchanneldetail() {
		return billchanneldetail;
	}

	public void setBillchanneldetail(List<BillChannelBean> billchanneldetail) {
		this.billchanneldetail = billchanneldetail;
	}

	public String getPromNo() {
		return PromNo;
	}

	/**
	 * The parameter promNo differs from the field PromNo only in letter case, so the assignment
	 * needs no this prefix to reach the field.
	 */
	public void setPromNo(String promNo) {
		PromNo = promNo;
	}

}
