/*
 * Holds one merchant detail row of a bill, mapped by Spring Data to a document in the MongoDB
 * collection "billmktdetail". Each row links to its bill through billno and carries a row number,
 * a cancel flag, the module id, and a merchant group and merchant code with their names.
 * BillAccntTypeHeadBean keeps a list of these rows in its billmktdetail field, which is marked
 * @Transient, so the rows are not written inside the head document and live in this collection
 * instead.
 */
package com.calnotor.omp.eventbus.event;

import com.calnotor.ocp.common.billservice.BillAbstractBean;

import java.util.Map;

import javax.validation.constraints.Min;

import org.hibernate.validator.constraints.NotEmpty;
import org.springframework.data.mongodb.core.mapping.Document;

@Document(collection = "billmktdetail")
public class BillMktBean  extends BillAbstractBean{

    /**
     * ID_KEY names ph_key as the id field and MASTER_SLAVE_KEY names billno; unlike the head bean,
     * which lists billno as its unique key, UNIQUE_KEYS is null here.
     */
    static final String ID_KEY = "ph_key";
    static final String[] UNIQUE_KEYS = null;
    static final Map<String, Object> DEPENDENCY = null;
    static final String MASTER_SLAVE_KEY = "billno";
    
    private static final long serialVersionUID = 4591909423456165175L;
    
    @Min(1)
    long ph_key;
    @NotEmpty
    String billno; //线下单号
    int rowno; //行号
    String cancelflag; //取消标记
    @NotEmpty
    String billmoduleid; //活动类型
    String mktgroup; //商户群组编码
    String mktgroup_name; //商户群组名称
    /**
     * Only mktid among the merchant fields is required non-empty; mktgroup and both name fields
     * may be null.
     */
    @NotEmpty
    String mktid; //商户编码
    String mktid_name; //商户名称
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
    public String getBillmoduleid() {
        return billmoduleid;
    }
    public void setBillmoduleid(String billmoduleid) {
        this.billmoduleid = billmoduleid;
    }
    public int getRowno() {
        return rowno;
    }
    public void setRowno(int rowno) {
        this.rowno = rowno;
    }
    public String getMktgroup() {
        return mktgroup;
    }
    public void setMktgroup(String mktgroup) {
        this.mktgroup = mktgroup;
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
    public String getMktgroup_name() {
        return mktgroup_name;
    }
    public void setMktgroup_name(String mktgroup_name) {
        this.mktgroup_name = mktgroup_name;
    }
    public String getCancelflag() {
        return cancelflag;
    }
    public void setCancelflag(String cancelflag) {
        this.cancelflag = cancelflag;
    }
    
}
