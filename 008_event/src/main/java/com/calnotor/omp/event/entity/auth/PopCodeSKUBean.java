/*
 * A plain value holder with one field per column and a getter and setter for each. Unlike the
 * other beans here, it has no @Document mapping and does not extend AbstractEntityBean, so it
 * carries no collection name of its own. Each accessor reads or writes one field directly, with no
 * validation or conversion.
 */
package com.calnotor.omp.event.entity.auth;

/**
 * 未来促销活动效期控制表－SKU层
 */

public class PopCodeSKUBean {

    private String cguid;
    /**
     * dstart and dend are stored as raw long values, and nothing here requires dstart to be at or
     * before dend.
     */
    private long dstart;
    private long dend;
    private long nrid;
    /**
     * 公司ID
     */
    private long ncorp;
    /**
     * The numeric fields in this block are independent of the code strings declared below them;
     * setting one never updates another, so a caller filling both must keep them consistent.
     */
    private long noid;
    private long nchl;
    private long ndid;
    private long nslid;
    private long nppopid;
    private long nrpid;
    private long nrpsid;
    /**
     * nppopcode is a String while nppopid just above it is a long; they are separate fields with
     * no link between them.
     */
    private String nppopcode;
    /**
     * 公司代码
     */
    private String cocode;
    /**
     * 事业部代码
     */
    private String cdcode;
    /**
     * 业务草组
     */
    private String cslcode;
    /**
     * 仓库代码
     */
    private String crpcode;
    /**
     * 货号
     */
    private String crpscode;
    /**
     * ndedurate and ndiscount are doubles with no range check, so a value below 0 or above 100 is
     * stored as given.
     */
    private double ndedurate;
    /**
     * 减价百分比
     */
    private double ndiscount;
    /**
     * nsno, nsta and the other numeric fields read as 0 when never set, so a stored 0 cannot be
     * told apart from a missing value.
     */
    private String cnote;
    private long nsno;
    private long nsta;
    private String clng;
    /**
     * ntzn is the only int field; every other number is a long or a double.
     */
    private int ntzn;
    /**
     * tcrd and tmdd are longs like dstart and dend, and the bean converts none of them.
     */
    private long tcrd;
    private long tmdd;
    private String ccrb;
    private String cmdb;

    /**
     * Every field is a String or a primitive, so each getter returns either an immutable String or
     * a copy of the primitive value.
     */
    public String getCguid() {
        return cguid;
    }

    public void setCguid(String cguid) {
        this.cguid = cguid;
    }

    public long getDstart() {
        return dstart;
    }

    public void setDstart(long dstart) {
        this.dstart = dstart;
    }

    public long getDend() {
        return dend;
    }

    public void setDend(long dend) {
        this.dend = dend;
    }

    public long getNrid() {
        return nrid;
    }

    public void setNrid(long nrid) {
        this.nrid = nrid;
    }

    /**
     * ncorp is a long here, while ErpPayModelimitBean keeps ncorp as a String, so matching rows
     * across the two types needs a conversion first.
     */
    public long getNcorp() {
        return ncorp;
    }

    public void setNcorp(long ncorp) {
        this.ncorp = ncorp;
    }

    public long getNoid() {
        return noid;
    }

    public void setNoid(long noid) {
        this.noid = noid;
    }

    public long getNchl() {
        return nchl;
    }

    public void setNchl(long nchl) {
        this.nchl = nchl;
    }

    public long getNdid() {
        return ndid;
    }

    public void setNdid(long ndid) {
        this.ndid = ndid;
    }

    public long getNslid() {
        return nslid;
    }

    public void setNslid(long nslid) {
        this.nslid = nslid;
    }

    public long getNppopid() {
        return nppopid;
    }

    public void setNppopid(long nppopid) {
        this.nppopid = nppopid;
    }

    public long getNrpid() {
        return nrpid;
    }

    public void setNrpid(long nrpid) {
        this.nrpid = nrpid;
    }

    public long getNrpsid() {
        return nrpsid;
    }

    public void setNrpsid(long nrpsid) {
        this.nrpsid = nrpsid;
    }

    public String getNppopcode() {
        return nppopcode;
    }

    public void setNppopcode(String nppopcode) {
        this.nppopcode = nppopcode;
    }

    public String getCocode() {
        return cocode;
    }

    public void setCocode(String cocode) {
        this.cocode = cocode;
    }

    public String getCdcode() {
        return cdcode;
    }

    public void setCdcode(String cdcode) {
        this.cdcode = cdcode;
    }

    public String getCslcode() {
        return cslcode;
    }

    public void setCslcode(String cslcode) {
        this.cslcode = cslcode;
    }

    public String getCrpcode() {
        return crpcode;
    }

    public void setCrpcode(String crpcode) {
        this.crpcode = crpcode;
    }

    public String getCrpscode() {
        return crpscode;
    }

    public void setCrpscode(String crpscode) {
        this.crpscode = crpscode;
    }

    public double getNdedurate() {
        return ndedurate;
    }

    public void setNdedurate(double ndedurate) {
        this.ndedurate = ndedurate;
    }

    public double getNdiscount() {
        return ndiscount;
    }

    public void setNdiscount(double ndiscount) {
        this.ndiscount = ndiscount;
    }

    public String getCnote() {
        return cnote;
    }

    public void setCnote(String cnote) {
        this.cnote = cnote;
    }

    public long getNsno() {
        return nsno;
    }

    public void setNsno(long nsno) {
        this.nsno = nsno;
    }

    public long getNsta() {
        return nsta;
    }

    public void setNsta(long nsta) {
        this.nsta = nsta;
    }

    public String getClng() {
        return clng;
    }

    public void setClng(String clng) {
        this.clng = clng;
    }

    /**
     * setNtzn takes an int, so a long value has to be narrowed before it is passed in.
     */
    public int getNtzn() {
        return ntzn;
    }

    public void setNtzn(int ntzn) {
        this.ntzn = ntzn;
    }

    public long getTcrd() {
        return tcrd;
    }

    public void setTcrd(long tcrd) {
        this.tcrd = tcrd;
    }

    public long getTmdd() {
        return tmdd;
    }

    public void setTmdd(long tmdd) {
        this.tmdd = tmdd;
    }

    public String getCcrb() {
        return ccrb;
    }

    public void setCcrb(String ccrb) {
        this.ccrb = ccrb;
    }

    public String getCmdb() {
        return cmdb;
    }

    public void setCmdb(String cmdb) {
        this.cmdb = cmdb;
    }
}
