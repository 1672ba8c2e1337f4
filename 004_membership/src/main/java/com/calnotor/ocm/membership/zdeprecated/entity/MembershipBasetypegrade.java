/*
 * Holds one grade row as a mutable bean under BillAbstractBean, linked to its parent through
 * btgbasecode, which MASTER_SLAVE_KEY names. ID_KEY points at ph_key, and UNIQUE_KEYS and
 * DEPENDENCY are null. Each accessor reads or writes its field directly, except the timestamp
 * setter, which converts its argument to java.sql.Date.
 */
package com.calnotor.ocm.membership.zdeprecated.entity;

import com.calnotor.ocp.common.billservice.BillAbstractBean;

import java.math.BigDecimal;
import java.util.Map;

@Deprecated
public class MembershipBasetypegrade extends BillAbstractBean {

    static final String ID_KEY = "ph_key";

    static final String[] UNIQUE_KEYS = null;

    static final Map<String, Object> DEPENDENCY = null;

    static final String MASTER_SLAVE_KEY = "btgbasecode";

    public long getPh_key() {
        return ph_key;
    }

    public void setPh_key(long ph_key) {
        this.ph_key = ph_key;
    }

    @Override
    public java.sql.Date getPh_timestamp() {
        return ph_timestamp;
    }

    /**
     * Copies only the millisecond value of the given date into a new java.sql.Date, so later
     * changes to the caller's object do not reach this bean. Null is stored as null.
     */
    public void setPh_timestamp(java.util.Date ph_timestamp) {
        this.ph_timestamp = ph_timestamp == null ? null : new java.sql.Date(ph_timestamp.getTime());
    }

    public long getEnt_id() {
        return ent_id;
    }

    @Override
    public void setEnt_id(long ent_id) {
        this.ent_id = ent_id;
    }

    public String getBtgbasecode() {
        return btgbasecode;
    }

    public void setBtgbasecode(String btgbasecode) {
        this.btgbasecode = btgbasecode;
    }

    public String getBtgcode() {
        return btgcode;
    }

    public void setBtgcode(String btgcode) {
        this.btgcode = btgcode;
    }

    public long getBtgrowno() {
        return btgrowno;
    }

    public void setBtgrowno(long btgrowno) {
        this.btgrowno = btgrowno;
    }

    public String getBtgtype() {
        return btgtype;
    }

    public void setBtgtype(String btgtype) {
        this.btgtype = btgtype;
    }

    public String getBtgnexttype() {
        return btgnexttype;
    }

    public void setBtgnexttype(String btnnexttype) {
        this.btgnexttype = btnnexttype;
    }

    /**
     * Returns the stored BigDecimal, which is null until setBtgxfje is called. BigDecimal is
     * immutable, so sharing the reference lets no caller change the value through it.
     */
    public BigDecimal getBtgxfje() {
        return btgxfje;
    }

    public void setBtgxfje(BigDecimal btgxfje) {
        this.btgxfje = btgxfje;
    }

    public long getBtgxfcs() {
        return btgxfcs;
    }

    public void setBtgxfcs(long btgxfcs) {
        this.btgxfcs = btgxfcs;
    }

    public long getTmdd() {
        return tmdd;
    }

    public void setTmdd(long tmdd) {
        this.tmdd = tmdd;
    }

    private long ph_key;

    private java.sql.Date ph_timestamp;

    private long ent_id;

    private String btgbasecode;

    private String btgcode;

    /**
     * Primitive long, unlike the boxed btgrowno in MembershipBaseGradeBean, so it is 0 until set
     * and never null.
     */
    private long btgrowno;

    private String btgtype;

    private String btgnexttype;

    private BigDecimal btgxfje;

    private long btgxfcs;

    private long tmdd;
}
