/*
 * Holds one row of grade data as a mutable bean under AbstractEntityBean, with a getter and setter
 * for each field. The only logic is the null check on btgrowno. Callers fill the bean through the
 * setters and read it back through the getters. Nothing is validated, so null strings and any
 * numbers are stored as given.
 */
package com.calnotor.ocm.membership.zdeprecated.entity;

import com.calnotor.ocp.common.entity.AbstractEntityBean;

@Deprecated
public class MembershipBaseGradeBean extends AbstractEntityBean{

    private long ph_key;

    private java.sql.Date ph_timestamp;

    private long ent_id;

    /**
     * Boxed Long, so it stays null until setBtgrowno is called. getBtgrowno returns 0 while it is
     * still null.
     */
    private Long btgrowno;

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
     * Overrides the AbstractEntityBean setter, so a call made through a superclass reference still
     * writes this class's ent_id field.
     */
    @Override
    public void setEnt_id(long ent_id) {
        this.ent_id = ent_id;
    }

    /**
     * Unboxes btgrowno; a null value returns 0.
     */
    public long getBtgrowno() {
        return btgrowno == null ? 0L : btgrowno;
    }

    /**
     * Autoboxes the argument, so after any call, even setBtgrowno(0), the field is non-null. The
     * getter returns 0 both then and before any call, so the two cases cannot be told apart.
     */
    public void setBtgrowno(long btgrowno) {
        this.btgrowno = btgrowno;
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

    public String getBtgtype() {
        return btgtype;
    }

    public void setBtgtype(String btgtype) {
        this.btgtype = btgtype;
    }

    public String getBtgnexttype() {
        return btgnexttype;
    }

    public void setBtgnexttype(String btgnexttype) {
        this.btgnexttype = btgnexttype;
    }

    /**
     * Stored as a double, so decimal amounts are held as binary floating point.
     * MembershipBasetypegrade keeps the value of the same name as a BigDecimal.
     */
    public double getBtgxfje() {
        return btgxfje;
    }

    public void setBtgxfje(double btgxfje) {
        this.btgxfje = btgxfje;
    }

    public double getBtgxfcs() {
        return btgxfcs;
    }

    public void setBtgxfcs(double btgxfcs) {
        this.btgxfcs = btgxfcs;
    }

    public long getTmdd() {
        return tmdd;
    }

    public void setTmdd(long tmdd) {
        this.tmdd = tmdd;
    }

    public long getBtgclass() {
        return btgclass;
    }

    public void setBtgclass(long btgclass) {
        this.btgclass = btgclass;
    }

    /**
     * Declared after the accessors; field order here has no effect on how the getters and setters
     * behave.
     */
    private String btgbasecode;

    private String btgcode;

    private String btgtype;

    private String btgnexttype;

    private double btgxfje;

    private double btgxfcs;

    private long tmdd;

    private long btgclass;
}
