/*
 * Holds one display position for an activity on a channel, stored by Spring Data as a document in
 * the activitydisplaypos MongoDB collection, with field names used as document keys. Each setter
 * writes one field and each getter returns it, with no checks or derived values. Rules on the data
 * come only from the validation annotations: @Min(1) on ph_key and @NotNull on channel_id, ent_id
 * and event_id. Of these, only the String channel_id can ever be null. The static getIdKey gives
 * the key field name without an instance.
 */
package com.calnotor.omp.activity.entity;

import com.calnotor.ocp.common.entity.AbstractEntityBean;

import java.util.Date;

import javax.validation.constraints.Min;
import javax.validation.constraints.NotNull;

import org.springframework.data.mongodb.core.mapping.Document;

/**
 * activitydisplaypos Bean
 * 
 */
@Document(collection = "activitydisplaypos")
public class ActivityDisplayPosBean extends AbstractEntityBean {
    /**
     * Fixed serialization version id; keep it unchanged across field changes if previously
     * serialized instances must still load.
     */
    private static final long serialVersionUID = -6921117784616111999L;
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
     * 渠道编码
     */
    @NotNull
    private String channel_id;
    /**
     * 活动编号
     */
    @NotNull
    private long event_id;
    /**
     * 展示位置编码
     */
    private String display_code;
    /**
     * 展示位置名称
     */
    private String display_name;
    /**
     * 最后修改人
     */
    private String lastmodby;
    /**
     * 最后修改人名称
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
     * Returns the same Date object the bean holds, so a caller's changes to it are visible here.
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
     * Overrides the base class setter and stores into this class's ent_id field. As a primitive,
     * it reads 0 rather than null when never set.
     */
    @Override
    public void setEnt_id(long ent_id) {
        this.ent_id = ent_id;
    }

    public String getChannel_id() {
        return this.channel_id;
    }

    public void setChannel_id(String channel_id) {
        this.channel_id = channel_id;
    }

    public long getEvent_id() {
        return this.event_id;
    }

    public void setEvent_id(long event_id) {
        this.event_id = event_id;
    }

    /**
     * display_code and display_name are independent free-form Strings; nothing keeps the name
     * matched to the code.
     */
    public String getDisplay_code() {
        return this.display_code;
    }

    public void setDisplay_code(String display_code) {
        this.display_code = display_code;
    }

    public String getDisplay_name() {
        return this.display_name;
    }

    public void setDisplay_name(String display_name) {
        this.display_name = display_name;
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
     * tcrd and tmdd are plain longs defaulting to 0, separate from ph_timestamp.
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

    /**
     * Returns ID_KEY, which must stay equal to the ph_key field name. It is static, so it works
     * without an instance.
     */
    public static String getIdKey() {
        return ID_KEY;
    }
}
