/*
 * Holds one base-type row as a mutable bean under BillAbstractBean, keyed by ph_key and linked to
 * other rows through basecode. The four static constants name those keys, with UNIQUE_KEYS and
 * DEPENDENCY set to null. Apart from the timestamp setter, each accessor reads or writes its field
 * directly.
 */
package com.calnotor.ocm.membership.zdeprecated.entity;

import com.calnotor.ocp.common.billservice.BillAbstractBean;

import java.util.Map;

@Deprecated
public class MembershipBasetype extends BillAbstractBean {

    static final String ID_KEY = "ph_key";

    static final String[] UNIQUE_KEYS = null;

    static final Map<String, Object> DEPENDENCY = null;

    /**
     * Names the basecode field declared below. It is package-private, so only code in this
     * package, or reflection, can read it.
     */
    static final String MASTER_SLAVE_KEY = "basecode";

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
     * Takes any java.util.Date and keeps only its millisecond value in a new java.sql.Date, so the
     * caller's object is not held. For example, a date whose getTime() is 1000 is stored as new
     * java.sql.Date(1000), and null stays null.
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

    public long getRowno() {
        return rowno;
    }

    public void setRowno(long rowno) {
        this.rowno = rowno;
    }

    public String getBasecode() {
        return basecode;
    }

    public void setBasecode(String basecode) {
        this.basecode = basecode;
    }

    public String getBtcode() {
        return btcode;
    }

    public void setBtcode(String btcode) {
        this.btcode = btcode;
    }

    public String getBtname() {
        return btname;
    }

    public void setBtname(String btname) {
        this.btname = btname;
    }

    public long getBtclass() {
        return btclass;
    }

    public void setBtclass(long btclass) {
        this.btclass = btclass;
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

    private long rowno;

    private String basecode;

    private String btcode;

    private String btname;

    private long btclass;

    private long tmdd;
}
