/*
 * Holds one base-type row as a mutable AbstractEntityBean with the same fields as
 * MembershipBasetype but without its static key constants. Each accessor reads or writes its field
 * directly, except getRowno, which maps an unset rowno to 0.
 */
package com.calnotor.ocm.membership.zdeprecated.entity;

import com.calnotor.ocp.common.entity.AbstractEntityBean;

@Deprecated
public class MembershipBasetypeBean extends AbstractEntityBean{
    private long ph_key;

    private java.sql.Date ph_timestamp;

    private long ent_id;

    /**
     * Boxed Long that defaults to null, while getRowno returns a primitive long. Reading rowno
     * before it is set returns 0.
     */
    private Long rowno;

    private String basecode;

    private String btcode;

    private String btname;

    /**
     * Primitive long, so it reads 0 until set and has no null state, unlike rowno.
     */
    private long btclass;

    private long tmdd;

    public long getPh_key() {
        return ph_key;
    }

    public void setPh_key(long ph_key) {
        this.ph_key = ph_key;
    }

    public java.sql.Date getPh_timestamp() {
        return ph_timestamp;
    }

    public void setPh_timestamp(java.sql.Date ph_timestamp) {
        this.ph_timestamp = ph_timestamp;
    }

    public long getEnt_id() {
        return ent_id;
    }

    /**
     * Overrides the AbstractEntityBean setter, so writes made through a superclass reference land
     * in this ent_id field.
     */
    @Override
    public void setEnt_id(long ent_id) {
        this.ent_id = ent_id;
    }

    /**
     * Unboxes rowno; returns 0 if it was never set.
     */
    public long getRowno() {
        return rowno == null ? 0L : rowno;
    }

    /**
     * Boxes the argument into rowno, after which getRowno returns it. A stored 0 and a value that
     * was never set read back the same.
     */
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
}
