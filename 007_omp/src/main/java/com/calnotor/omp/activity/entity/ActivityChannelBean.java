/*
 * Represents one link between an activity and a channel as a MongoDB document in the
 * activitychannel collection, mapped by Spring Data with each field name used as the stored key.
 * Every accessor reads or writes exactly one field with no checks of its own. Any rules on the
 * data come only from the validation annotations, and those apply wherever Bean Validation is run
 * on the bean.
 */
package com.calnotor.omp.activity.entity;

import com.calnotor.ocp.common.entity.AbstractEntityBean;

import java.util.Date;

import javax.validation.constraints.Min;
import javax.validation.constraints.NotNull;

import org.springframework.data.mongodb.core.mapping.Document;

/**
 * activitychannel Bean
 * 
 */
@Document(collection = "activitychannel")
public class ActivityChannelBean extends AbstractEntityBean {
    /**
     * id key 
     */
    static final String ID_KEY = "ph_key";

    /**
     * 主键
     */
    @Min(1)
    private long ph_key;
    /**
     * 更新时间
     */
    private Date ph_timestamp;
    /**
     * 企业编号
     */
    @NotNull
    private long ent_id;
    /**
     * 活动编号
     */
    @NotNull
    private long event_id;
    /**
     * 渠道id
     */
    @NotNull
    private String channel_id;
    /**
     * 最后一次修改人
     */
    private String lastmodby;
    /**
     * 最后一次修改人名称
     */
    private String lastmodby_name;
    /**
     * 创建时间
     */
    private long tcrd;
    /**
     * 最后一次修改时间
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
     * Returns the stored Date instance itself, so a caller that mutates it also changes this bean.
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

    /**
     * Overrides the base class setter; the value is kept in this class's own ent_id field, which
     * is what getEnt_id reads back.
     */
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

    public String getChannel_id() {
        return this.channel_id;
    }

    public void setChannel_id(String channel_id) {
        this.channel_id = channel_id;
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

    /**
     * tcrd and tmdd are plain longs that default to 0, while ph_timestamp is a Date that stays
     * null until set.
     */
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
}
