/*
 * Holds one record as a mutable bean. Each field is private and is reached only through a getter
 * and setter that read or write it directly, with no validation, conversion or derived values. It
 * extends AbstractEntityBean and overrides the parent's setEnt_id, so an entity id set through the
 * parent type is stored in this class's own field. Nothing here links one field to another;
 * callers fill the fields and other code reads them back.
 */
package com.calnotor.ocm.membership.zdeprecated.entity;

import com.calnotor.ocp.common.entity.AbstractEntityBean;

import java.util.Date;

/**
 * <p>Title: MemberxfLog</p>
 * <p>Description: 会员消费流水</p>
 */

@Deprecated
public class MemberxfLogBean  extends AbstractEntityBean {
    /**
     * The id fields are primitive longs, so a field that was never set reads back as 0 rather than
     * null, and a stored zero looks the same as a missing value.
     */
    private long mxlseqno;
    private long mdlrowno;
    /**
     * getEnt_id and the overriding setEnt_id both use only this field.
     */
    private long ent_id;
    /**
     * Text fields start as null and keep exactly what the setter receives, with no trimming or
     * empty check, so a blank string and a missing value stay distinct.
     */
    private String mdlmkt        ;
    private String mdlchannel    ;
    private String corp_id       ;
    private String mdltype       ;
    private String mdlcid        ;
    private String mdlno         ;
    private String mdlflag       ;
    private String mdlcmkt       ;
    private String mdlbasecode   ;
    private String mdlbtcode     ;
    private String mdltrans      ;
    /**
     * Stored by reference, because the setter keeps the caller's Date object. A later change to
     * that object made elsewhere also changes this bean.
     */
    private Date mdldate         ;
    private String mdlsyjid      ;
    /**
     * This is a long while mdlbillno below is a String, so this field cannot hold leading zeros or
     * non-digit characters.
     */
    private long mdlinvno         ;
    private String mdlbillno     ;
    private String mdlmfid       ;
    private String mdlzgid       ;
    private String mdlsupid      ;
    private String mdlgdid       ;
    private String mdlgdname     ;
    private String mdlunitcode   ;
    private String mdlerpcode    ;
    private String mdlcatid      ;
    private String mdlppcode     ;
    /**
     * The double fields default to 0.0 when never set, and a value deliberately set to zero reads
     * back the same way.
     */
    private double mdlbzhl        ;
    private String mdloribill   ;
    /**
     * Pairs with mdloribill as a String/long couple. Like mdlrowno, it reads 0 until it is set.
     */
    private long   mdlorirow      ;
    private double mdlsl          ;
    private double mdlsj          ;
    private double mdlprice       ;
    private double mdlzkje        ;
    private double mdlcjje        ;
    private String mdloper       ;

    /**
     * The accessors below all follow one pattern. Each getter returns its field unchanged, and
     * each setter overwrites it with no checks, so if a field is set twice only the last value
     * remains.
     */
    public long getMxlseqno() {
        return mxlseqno;
    }

    public void setMxlseqno(long mxlseqno) {
        this.mxlseqno = mxlseqno;
    }

    public long getMdlrowno() {
        return mdlrowno;
    }

    public void setMdlrowno(long mdlrowno) {
        this.mdlrowno = mdlrowno;
    }

    public long getEnt_id() {
        return ent_id;
    }

    /**
     * Overrides the parent type's setter and does not call super. A call made through an
     * AbstractEntityBean reference therefore stores the value only in this class's ent_id, and
     * getEnt_id reads it back from there.
     */
    @Override
    public void setEnt_id(long ent_id) {
        this.ent_id = ent_id;
    }

    public String getMdlmkt() {
        return mdlmkt;
    }

    public void setMdlmkt(String mdlmkt) {
        this.mdlmkt = mdlmkt;
    }

    public String getMdlchannel() {
        return mdlchannel;
    }

    public void setMdlchannel(String mdlchannel) {
        this.mdlchannel = mdlchannel;
    }

    public String getCorp_id() {
        return corp_id;
    }

    public void setCorp_id(String corp_id) {
        this.corp_id = corp_id;
    }

    public String getMdltype() {
        return mdltype;
    }

    public void setMdltype(String mdltype) {
        this.mdltype = mdltype;
    }

    public String getMdlcid() {
        return mdlcid;
    }

    public void setMdlcid(String mdlcid) {
        this.mdlcid = mdlcid;
    }

    public String getMdlno() {
        return mdlno;
    }

    public void setMdlno(String mdlno) {
        this.mdlno = mdlno;
    }

    public String getMdlflag() {
        return mdlflag;
    }

    public void setMdlflag(String mdlflag) {
        this.mdlflag = mdlflag;
    }

    public String getMdlcmkt() {
        return mdlcmkt;
    }

    public void setMdlcmkt(String mdlcmkt) {
        this.mdlcmkt = mdlcmkt;
    }

    public String getMdlbasecode() {
        return mdlbasecode;
    }

    public void setMdlbasecode(String mdlbasecode) {
        this.mdlbasecode = mdlbasecode;
    }

    public String getMdlbtcode() {
        return mdlbtcode;
    }

    public void setMdlbtcode(String mdlbtcode) {
        this.mdlbtcode = mdlbtcode;
    }

    public String getMdltrans() {
        return mdltrans;
    }

    public void setMdltrans(String mdltrans) {
        this.mdltrans = mdltrans;
    }

    /**
     * Returns the stored Date object itself rather than a copy. The result is null if setMdldate
     * was never called or was given null.
     */
    public Date getMdldate() {
        return mdldate;
    }

    /**
     * Accepts null and keeps the given reference as it is.
     */
    public void setMdldate(Date mdldate) {
        this.mdldate = mdldate;
    }

    public String getMdlsyjid() {
        return mdlsyjid;
    }

    public void setMdlsyjid(String mdlsyjid) {
        this.mdlsyjid = mdlsyjid;
    }

    public long getMdlinvno() {
        return mdlinvno;
    }

    public void setMdlinvno(long mdlinvno) {
        this.mdlinvno = mdlinvno;
    }

    public String getMdlbillno() {
        return mdlbillno;
    }

    public void setMdlbillno(String mdlbillno) {
        this.mdlbillno = mdlbillno;
    }

    public String getMdlmfid() {
        return mdlmfid;
    }

    public void setMdlmfid(String mdlmfid) {
        this.mdlmfid = mdlmfid;
    }

    public String getMdlzgid() {
        return mdlzgid;
    }

    public void setMdlzgid(String mdlzgid) {
        this.mdlzgid = mdlzgid;
    }

    public String getMdlsupid() {
        return mdlsupid;
    }

    public void setMdlsupid(String mdlsupid) {
        this.mdlsupid = mdlsupid;
    }

    public String getMdlgdid() {
        return mdlgdid;
    }

    public void setMdlgdid(String mdlgdid) {
        this.mdlgdid = mdlgdid;
    }

    public String getMdlgdname() {
        return mdlgdname;
    }

    public void setMdlgdname(String mdlgdname) {
        this.mdlgdname = mdlgdname;
    }

    public String getMdlunitcode() {
        return mdlunitcode;
    }

    public void setMdlunitcode(String mdlunitcode) {
        this.mdlunitcode = mdlunitcode;
    }

    public String getMdlerpcode() {
        return mdlerpcode;
    }

    public void setMdlerpcode(String mdlerpcode) {
        this.mdlerpcode = mdlerpcode;
    }

    public String getMdlcatid() {
        return mdlcatid;
    }

    public void setMdlcatid(String mdlcatid) {
        this.mdlcatid = mdlcatid;
    }

    public String getMdlppcode() {
        return mdlppcode;
    }

    public void setMdlppcode(String mdlppcode) {
        this.mdlppcode = mdlppcode;
    }

    public double getMdlbzhl() {
        return mdlbzhl;
    }

    public void setMdlbzhl(double mdlbzhl) {
        this.mdlbzhl = mdlbzhl;
    }

    public String getMdloribill() {
        return mdloribill;
    }

    public void setMdloribill(String mdloribill) {
        this.mdloribill = mdloribill;
    }

    public long getMdlorirow() {
        return mdlorirow;
    }

    public void setMdlorirow(long mdlorirow) {
        this.mdlorirow = mdlorirow;
    }

    public double getMdlsl() {
        return mdlsl;
    }

    public void setMdlsl(double mdlsl) {
        this.mdlsl = mdlsl;
    }

    public double getMdlsj() {
        return mdlsj;
    }

    public void setMdlsj(double mdlsj) {
        this.mdlsj = mdlsj;
    }

    public double getMdlprice() {
        return mdlprice;
    }

    public void setMdlprice(double mdlprice) {
        this.mdlprice = mdlprice;
    }

    public double getMdlzkje() {
        return mdlzkje;
    }

    public void setMdlzkje(double mdlzkje) {
        this.mdlzkje = mdlzkje;
    }

    public double getMdlcjje() {
        return mdlcjje;
    }

    public void setMdlcjje(double mdlcjje) {
        this.mdlcjje = mdlcjje;
    }

    public String getMdloper() {
        return mdloper;
    }

    /**
     * Like every other setter here, this replaces the previous value unconditionally, and a null
     * argument clears the field.
     */
    public void setMdloper(String mdloper) {
        this.mdloper = mdloper;
    }
}
