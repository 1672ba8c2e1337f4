/*
 * Holds one target-customer row of a bill, mapped by Spring Data to the MongoDB collection
 * "popeventcustdet". Each row links to its bill through billno and records a row number, a cancel
 * flag, the target type code with its name, and a tags string.
 */
package com.calnotor.omp.eventbus.event;

import com.calnotor.ocp.common.billservice.BillAbstractBean;

import java.util.Map;

import javax.validation.constraints.Min;

import org.hibernate.validator.constraints.NotEmpty;
import org.springframework.data.mongodb.core.mapping.Document;

@Document(collection = "popeventcustdet")
public class PopEventCustBean extends BillAbstractBean {

    private static final long serialVersionUID = -5711832000741756770L;
    /**
     * ID_KEY names ph_key as the id field and MASTER_SLAVE_KEY names billno, while no unique keys
     * or dependencies are declared.
     */
    static final String ID_KEY = "ph_key";
    static final String[] UNIQUE_KEYS = null;
    static final Map<String, Object> DEPENDENCY = null;
    static final String MASTER_SLAVE_KEY = "billno";
    
    @Min(1)
    long ph_key; //唯一性主键约束
    @NotEmpty
    String billno; //线下单号
    int rowno; //行号
    String cancelflag; //取消标记
    /**
     * custtype must be non-empty, while cust_name and tags carry no constraint and may be null.
     */
    @NotEmpty
    String custtype; //投放对象编码

    String cust_name; //投放对象名称
    String tags; //会员敏感标签
    public String getCust_name() {
        return cust_name;
    }
    public void setCust_name(String cust_name) {
        this.cust_name = cust_name;
    }
    public String getTags() {
        return tags;
    }
    public void setTags(String tags) {
        this.tags = tags;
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
    public String getCusttype() {
        return custtype;
    }
    public void setCusttype(String custtype) {
        this.custtype = custtype;
    }
    public String getCancelflag() {
        return cancelflag;
    }
    public void setCancelflag(String cancelflag) {
        this.cancelflag = cancelflag;
    }
    
    
}
