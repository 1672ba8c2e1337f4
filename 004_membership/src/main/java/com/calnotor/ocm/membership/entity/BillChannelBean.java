/*
 * Holds one discount-channel row of a bill, mapped to the Mongo collection billchanneldetail. The
 * static constants name ph_key as the id and billno as the field that ties the row to its head.
 * Its fields are package-private, so code in this package can read them without the accessors.
 */
package com.calnotor.ocm.membership.entity;

import com.calnotor.ocp.common.billservice.BillAbstractBean;

import java.util.Map;

import javax.validation.constraints.Min;

import org.hibernate.validator.constraints.NotEmpty;
import org.springframework.data.mongodb.core.mapping.Document;

@Document(collection = "billchanneldetail")
public class BillChannelBean extends BillAbstractBean{

    /**
     * The constants declare no unique keys and no dependencies, only the id field and the head
     * join field.
     */
    private static final long serialVersionUID = 4212147532584738739L;
    static final String ID_KEY = "ph_key";
    static final String[] UNIQUE_KEYS = null;
    static final Map<String, Object> DEPENDENCY = null;
    static final String MASTER_SLAVE_KEY = "billno";
    
    @Min(1)
    long ph_key;
    @NotEmpty
    String billno;
    int rowno;
    String cancelflag;
    @NotEmpty
    String billmoduleid;
    /**
     * The group and the name fields have no constraint, so a row may carry a chid with no name.
     */
    String chgroup; //优惠渠道组
    String chgroup_name; 
    @NotEmpty
    String chid; //优惠渠道
    String chid_name;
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
    public String getChgroup() {
        return chgroup;
    }
    public void setChgroup(String chgroup) {
        this.chgroup = chgroup;
    }
    public String getChid() {
        return chid;
    }
    public void setChid(String chid) {
        this.chid = chid;
    }
    public String getChgroup_name() {
        return chgroup_name;
    }
    public void setChgroup_name(String chgroup_name) {
        this.chgroup_name = chgroup_name;
    }
    public String getChid_name() {
        return chid_name;
    }
    public void setChid_name(String chid_name) {
        this.chid_name = chid_name;
    }
    public String getCancelflag() {
        return cancelflag;
    }
    public void setCancelflag(String cancelflag) {
        this.cancelflag = cancelflag;
    }
    
    
}
