/*
 * Records which customer (cid) takes part in a promotion event, persisted by Spring Data in the
 * activitycust MongoDB collection, with each field name used as the stored document key. The bean
 * only holds data: each setter writes one field and each getter returns it unchanged. The static
 * getIdKey gives the name of the primary key field without needing an instance. Renaming a field
 * changes the key that is read and written, so existing documents would no longer fill it.
 */
package com.calnotor.omp.activity.entity;

import com.calnotor.ocp.common.entity.AbstractEntityBean;

import java.util.Date;

import javax.validation.constraints.Min;
import javax.validation.constraints.NotNull;

import org.springframework.data.mongodb.core.mapping.Document;

/**
 * 门店促销活动对应包含的顾客信息
 */
@Document(collection = "activitycust")
public class ActivityCustBean extends AbstractEntityBean {

    /**
     * Pins the Java serialization version id; keep it unchanged when fields change if previously
     * serialized instances must still load.
     */
    private static final long serialVersionUID = 1754135768682130300L;
    /**
     * id key
     */
    static final String ID_KEY = "ph_key";
    /**
     * 主键id
     */
    @Min(1)
    private long ph_key;
    /**
     * 时间戳
     */
    private Date ph_timestamp;
    /**
     * 组织id
     */
    @NotNull
    private long ent_id;
    /**
     * 促销主编号
     */
    @NotNull
    private long event_id;
    /**
     * 对应顾客
     */
    private String cid;
    /**
     * 组合类型
     */
    private String type;
    /**
     * 标签
     */
    private String label;
    /**
     * 修改人
     */
    private String lastmodby;
    /**
     * 修改人名称
     */
    private String lastmodby_name;
    /**
     * 创建时间
     */
    private long tcrd;
    /**
     * 最后修改时间
     */
    private long tmdd;
    /**
     * 状态
     */
    private long nsta;

    public long getPh_key() {
        return this.ph_key;
    }

    public void setPh_key(long ph_key) {
        this.ph_key = ph_key;
    }

    /**
     * Hands back the same Date object the bean holds, not a copy, so changes made through it show
     * up here.
     */
    public Date getPh_timestamp() {
        return this.ph_timestamp;
    }

    public void setPh_timestamp(Date ph_timestamp) {
        this.ph_timestamp = ph_timestamp;
    }

    public long getEnt_id() {
        return this.ent_id;
    }

    @Override
    public void setEnt_id(long ent_id) {
        this.ent_id = ent_id;
    }

    public long getEvent_id() {
        return this.event_id;
    }

    public void setEvent_id(long event_id) {
        this.event_id = event_id;
    }

    /**
     * cid, type and label are free-form Strings with no constraint; each is null until its setter
     * runs, and callers must handle that.
     */
    public String getCid() {
        return this.cid;
    }

    public void setCid(String cid) {
        this.cid = cid;
    }

    public String getType() {
        return this.type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getLabel() {
        return this.label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getLastmodby() {
        return this.lastmodby;
    }

    public void setLastmodby(String lastmodby) {
        this.lastmodby = lastmodby;
    }

    public String getLastmodby_name() {
        return this.lastmodby_name;
    }

    public void setLastmodby_name(String lastmodby_name) {
        this.lastmodby_name = lastmodby_name;
    }

    public long getTcrd() {
        return this.tcrd;
    }

    public void setTcrd(long tcrd) {
        this.tcrd = tcrd;
    }

    public long getTmdd() {
        return this.tmdd;
    }

    public void setTmdd(long tmdd) {
        this.tmdd = tmdd;
    }

    public long getNsta() {
        return this.nsta;
    }

    public void setNsta(long nsta) {
        this.nsta = nsta;
    }

    /**
     * Returns ID_KEY, which must stay equal to the ph_key field name. It is static, so it works
     * without an instance.
     */
    public static String getIdKey() {
        return ID_KEY;
    }
}
