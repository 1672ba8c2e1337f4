/*
 * Describes one promotion event definition stored as a document in the activitydef MongoDB
 * collection. It covers event and coupon type, effective dates and times, weekday settings, issue
 * quotas, validity rules, points values and group-buy settings. Nearly every accessor copies one
 * field in or out with no checks, so related values are consistent only if the code that sets them
 * keeps them so. The one computed member is getIsassemble, which derives a 0 or 1 flag from
 * assemble_num on every call. Its backing field is @Transient, so Spring Data leaves it out of the
 * stored document.
 */
package com.calnotor.omp.activity.entity;

import com.calnotor.ocp.common.entity.AbstractEntityBean;

import java.util.Date;

import javax.validation.constraints.Min;
import javax.validation.constraints.NotNull;

import org.springframework.data.annotation.Transient;
import org.springframework.data.mongodb.core.mapping.Document;

/**
 * activitydef
 * 
 */
@Document(collection = "activitydef")
public class ActivityDefBean extends AbstractEntityBean {
    /**
     * Fixed serialization version id; leave it as is when adding fields if previously serialized
     * instances must still load.
     */
    private static final long serialVersionUID = -5472661072049599001L;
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
     * 活动类型编码
     */
    private String event_type_code;
    /**
     * 活动类型名称
     */
    private String event_type_name;
    /**
     * 生效日期
     */
    private Date event_eff_date;
    /**
     * 失效日期
     */
    private Date event_exp_date;
    /**
     * 有效开始时间
     */
    private String event_eff_time;
    /**
     * 有效结束时间
     */
    private String event_exp_time;
    /**
     * 活动状态
     */
    @NotNull
    private String status;
    private String comingend;
    /**
     * 剩余时间
     */
    private long countdown;
    /**
     * 类型编码
     */
    private String category_code;
    /**
     * 类型名称
     */
    private String category_name;
    /**
     * 券名称
     */
    private String coupon_name;
    /**
     * 券类型编码
     */
    private String coupon_type_code;
    /**
     * 券类型名称
     */
    private String coupon_type_name;
    /**
     * 面值
     */
    private Double facevalue;
    /**
     * 现金
     */
    private Double cash;
    /**
     * 分配模式
     */
    private String rationmode;
    /**
     * 分配周期
     */
    private String rationcycle;
    /**
     * 促销类型编码
     */
    private String promotion_type_code;
    /**
     * 促销名称
     */
    private String promotion_type_name;

    /**
     * 设置条码
     */
    private String simple_usage_tag;

    /**
     * These accessors sit among the field declarations; Java ignores member order, so where they
     * appear has no effect on mapping or behaviour.
     */
    public String getSimple_usage_tag() {
        return simple_usage_tag;
    }

    public void setSimple_usage_tag(String simple_usage_tag) {
        this.simple_usage_tag = simple_usage_tag;
    }

    /**
     * 使用规则简述
     */
    private String simple_usage_rule;
    /**
     * 使用规则描述
     */
    private String simple_usage_desc;
    /**
     * 积分
     */
    private Double points;
    /**
     * 周一
     */
    private String monday;
    /**
     * 周二
     */
    private String tuesday;
    /**
     * 周三
     */
    private String wednesday;
    /**
     * 周四
     */
    private String thursday;
    /**
     * 周五
     */
    private String friday;
    /**
     * 周六
     */
    private String saturday;
    /**
     * 周天
     */
    private String sunday;
    /**
     * 总数
     */
    private long totnum;
    /**
     * 已被领取数
     */
    private long grabbednum;
    /**
     * 剩余数目
     */
    private long restnum;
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

    /**
     * 单据号
     */
    private String billno;
    /**
     * 模块id
     */
    private String moduleid;
    /**
     * 使用有效期类型
     */
    private String validity_mode;
    /**
     * 有效天数
     */
    private long validity_days;
    /**
     * 开始使用日期
     */
    private Date validity_sdate;
    /**
     * 过期不用日期
     */
    private Date validity_edate;

    /**
     * 顾客总限制
     */
    private long custlimit;

    /**
     * 会员组ID
     */
    private String group_id;

    /**
     * 会员等级
     */
    private String tpid;

    /**
     * 券归属
     */
    private String belongsmode;

    /**
     * 券归属code
     */
    private String belongsto;
    /**
     * 券归属名称
     */
    private String belongstoname;
    /**
     * 商户号
     */
    private String merchant;

    /**
     * 天总数
     */
    private long totnum_day;
    /**
     * 天已领取数
     */
    private long grabbednum_day;
    /**
     * 天剩余数
     */
    private long restnum_day;
    /**
     * 顾客的天限制数
     */
    private long custlimit_day;

    /**
     * 传递参数zx率
     **/
    private double zxrate;

    /**
     * 积分组
     **/
    private String points_group_id;
    /**
     * 积分类型
     **/
    private String points_type_id;

    /**
     * 已领取数
     **/
    private long receivenum;

    /**
     * 市场编码
     **/
    private String mktid;

    /**
     * 市场编码名称
     **/
    private String mktid_name;

    /**
     * 组织级别
     **/
    private String corp;

    /**
     * 终止日期
     **/
    private Date termdate;

    /**
     * 活动生效日期时间
     **/
    private Date event_eff_datetime;

    /**
     * 活动失效日期时间
     **/
    private Date event_exp_datetime;
    /**
     * 使用星期范围
     */
    private String week_rang;
    /**
     * 使用星期描述
     */
    private String week_desc;

    /**
     * 兑换方式
     **/
    private String exchage_mode;

    /**
     * 邮寄积分
     **/
    private double mail_points;

    /**
     * 赠送积分
     ***/
    private double gift_points;

    /**
     * 使用范围
     */
    private String usescope;

    /**
     * 过期处理模式
     */
    private String change_mode;

    /**
     * 过期后延期天数
     */
    private Integer change_day;
    
    /**
     * 过期后延期日期
     */
    private Date change_edate;
    
    /**
     * 券分类名称 
     */
    private String cate_name;
    
    /**
     * 必选赠品码以,分割
     */
    private String gift_cate;

    /**
     * 是否拼单活动
     */
    @Transient
    private int isassemble;
    
    /**
     * 拼团所需件数
     */
    private int assemble_num;
    
    /**
     * 活动拼团倒计时
     */
    private long assemble_countdown;

    /**
     * 拼团类型
     */
    private String assemble_type;

    
    /**
     * assemble_type is free-form and is not checked against assemble_num. A type can therefore be
     * set on an event whose getIsassemble still returns 0.
     */
    public String getAssemble_type() {
        return assemble_type;
    }

    public void setAssemble_type(String assemble_type) {
        this.assemble_type = assemble_type;
    }

    /**
     * cate_name is stored as given and is null until set; nothing links it to category_code or
     * category_name.
     */
    public String getCate_name() {
        return cate_name;
    }
    
    public void setCate_name(String cate_name) {
        this.cate_name = cate_name;
    }

    /**
     * Returns the raw comma-separated string as stored; splitting it into codes, and handling null
     * or an empty string, is up to the caller.
     */
    public String getGift_cate() {
        return gift_cate;
    }

    public void setGift_cate(String gift_cate) {
        this.gift_cate = gift_cate;
    }

    /**
     * change_mode, change_day and change_edate are each set on their own; the bean does not choose
     * between days and a date based on the mode.
     */
    public String getChange_mode() {
        return change_mode;
    }

    public void setChange_mode(String change_mode) {
        this.change_mode = change_mode;
    }

    /**
     * Returns the Integer wrapper, which is null when never set. A caller that unboxes it to int
     * would then get a NullPointerException, so check for null first.
     */
    public Integer getChange_day() {
        return change_day;
    }

    public void setChange_day(Integer change_day) {
        this.change_day = change_day;
    }

    /**
     * The field name is also the stored document key, so renaming it stops existing documents from
     * filling this field.
     */
    public String getExchage_mode() {
        return exchage_mode;
    }

    public void setExchage_mode(String exchage_mode) {
        this.exchage_mode = exchage_mode;
    }

    /**
     * mail_points and gift_points are primitive doubles defaulting to 0.0, so an unset value and
     * an explicit zero look the same. points, by contrast, is a Double that can be null.
     */
    public double getMail_points() {
        return mail_points;
    }

    public void setMail_points(double mail_points) {
        this.mail_points = mail_points;
    }

    public double getGift_points() {
        return gift_points;
    }

    public void setGift_points(double gift_points) {
        this.gift_points = gift_points;
    }

    /**
     * event_eff_datetime is kept apart from event_eff_date and the String event_eff_time; no
     * method here combines them, so code that sets one must set the others if they are to agree.
     */
    public Date getEvent_eff_datetime() {
        return event_eff_datetime;
    }

    public void setEvent_eff_datetime(Date event_eff_datetime) {
        this.event_eff_datetime = event_eff_datetime;
    }

    /**
     * event_exp_datetime is likewise independent of event_exp_date and event_exp_time; the getter
     * returns the held Date instance, not a copy.
     */
    public Date getEvent_exp_datetime() {
        return event_exp_datetime;
    }

    public void setEvent_exp_datetime(Date event_exp_datetime) {
        this.event_exp_datetime = event_exp_datetime;
    }

    /**
     * termdate is a separate Date with no link to the expiry fields; it is null until set.
     */
    public Date getTermdate() {
        return termdate;
    }

    public void setTermdate(Date termdate) {
        this.termdate = termdate;
    }

    public String getCorp() {
        return corp;
    }

    public void setCorp(String corp) {
        this.corp = corp;
    }

    public String getMktid() {
        return mktid;
    }

    public void setMktid(String mktid) {
        this.mktid = mktid;
    }

    /**
     * receivenum is its own counter; setting it does not touch grabbednum or grabbednum_day, and
     * no method here relates them.
     */
    public long getReceivenum() {
        return receivenum;
    }

    public void setReceivenum(long receivenum) {
        this.receivenum = receivenum;
    }

    /**
     * zxrate is a primitive double, so it reads 0.0 when never set and cannot be null.
     */
    public double getZxrate() {
        return zxrate;
    }

    public void setZxrate(double zxrate) {
        this.zxrate = zxrate;
    }

    public String getPoints_group_id() {
        return points_group_id;
    }

    public void setPoints_group_id(String points_group_id) {
        this.points_group_id = points_group_id;
    }

    public String getPoints_type_id() {
        return points_type_id;
    }

    public void setPoints_type_id(String points_type_id) {
        this.points_type_id = points_type_id;
    }

    /**
     * The daily quota fields totnum_day, grabbednum_day and restnum_day mirror the overall counts
     * but are not kept in step. For example, raising grabbednum_day from 4 to 5 leaves restnum_day
     * as it was.
     */
    public long getTotnum_day() {
        return totnum_day;
    }

    public void setTotnum_day(long totnum_day) {
        this.totnum_day = totnum_day;
    }

    public long getGrabbednum_day() {
        return grabbednum_day;
    }

    public void setGrabbednum_day(long grabbednum_day) {
        this.grabbednum_day = grabbednum_day;
    }

    public long getRestnum_day() {
        return restnum_day;
    }

    public void setRestnum_day(long restnum_day) {
        this.restnum_day = restnum_day;
    }

    /**
     * custlimit_day and custlimit are plain longs defaulting to 0; nothing here checks that the
     * daily limit stays at or below the overall one.
     */
    public long getCustlimit_day() {
        return custlimit_day;
    }

    public void setCustlimit_day(long custlimit_day) {
        this.custlimit_day = custlimit_day;
    }

    public String getTpid() {
        return tpid;
    }

    public void setTpid(String tpid) {
        this.tpid = tpid;
    }

    public String getBelongsmode() {
        return belongsmode;
    }

    public void setBelongsmode(String belongsmode) {
        this.belongsmode = belongsmode;
    }

    public String getBelongsto() {
        return belongsto;
    }

    public void setBelongsto(String belongsto) {
        this.belongsto = belongsto;
    }

    public String getBelongstoname() {
        return belongstoname;
    }

    public void setBelongstoname(String belongstoname) {
        this.belongstoname = belongstoname;
    }

    public String getMerchant() {
        return merchant;
    }

    public void setMerchant(String merchant) {
        this.merchant = merchant;
    }

    public String getGroup_id() {
        return group_id;
    }

    public void setGroup_id(String group_id) {
        this.group_id = group_id;
    }

    public long getCustlimit() {
        return custlimit;
    }

    public void setCustlimit(long custlimit) {
        this.custlimit = custlimit;
    }

    public long getPh_key() {
        return this.ph_key;
    }

    public void setPh_key(long ph_key) {
        this.ph_key = ph_key;
    }

    /**
     * Returns the held Date instance, so mutating it changes this bean's ph_timestamp too.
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
     * Overrides the base class setter, storing into this class's ent_id field, which getEnt_id
     * reads. Being primitive, it is 0 rather than null when unset.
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

    public String getEvent_type_code() {
        return this.event_type_code;
    }

    public void setEvent_type_code(String event_type_code) {
        this.event_type_code = event_type_code;
    }

    public String getEvent_type_name() {
        return this.event_type_name;
    }

    public void setEvent_type_name(String event_type_name) {
        this.event_type_name = event_type_name;
    }

    public Date getEvent_eff_date() {
        return this.event_eff_date;
    }

    public void setEvent_eff_date(Date event_eff_date) {
        this.event_eff_date = event_eff_date;
    }

    public Date getEvent_exp_date() {
        return this.event_exp_date;
    }

    public void setEvent_exp_date(Date event_exp_date) {
        this.event_exp_date = event_exp_date;
    }

    public String getEvent_eff_time() {
        return this.event_eff_time;
    }

    public void setEvent_eff_time(String event_eff_time) {
        this.event_eff_time = event_eff_time;
    }

    public String getEvent_exp_time() {
        return this.event_exp_time;
    }

    public void setEvent_exp_time(String event_exp_time) {
        this.event_exp_time = event_exp_time;
    }

    public String getStatus() {
        return this.status;
    }

    @Override
    public void setStatus(String status) {
        this.status = status;
    }

    public String getComingend() {
        return this.comingend;
    }

    public void setComingend(String comingend) {
        this.comingend = comingend;
    }

    /**
     * countdown changes only through this setter; nothing in the bean recomputes it from the event
     * dates or times.
     */
    public long getCountdown() {
        return this.countdown;
    }

    public void setCountdown(long countdown) {
        this.countdown = countdown;
    }

    public String getCategory_code() {
        return this.category_code;
    }

    public void setCategory_code(String category_code) {
        this.category_code = category_code;
    }

    public String getCategory_name() {
        return this.category_name;
    }

    public void setCategory_name(String category_name) {
        this.category_name = category_name;
    }

    public String getCoupon_name() {
        return this.coupon_name;
    }

    public void setCoupon_name(String coupon_name) {
        this.coupon_name = coupon_name;
    }

    public String getCoupon_type_code() {
        return this.coupon_type_code;
    }

    public void setCoupon_type_code(String coupon_type_code) {
        this.coupon_type_code = coupon_type_code;
    }

    public String getCoupon_type_name() {
        return this.coupon_type_name;
    }

    public void setCoupon_type_name(String coupon_type_name) {
        this.coupon_type_name = coupon_type_name;
    }

    /**
     * facevalue and cash are Double wrappers, so null means never set, unlike 0.0. Callers that
     * unbox them must check for null first.
     */
    public Double getFacevalue() {
        return this.facevalue;
    }

    public void setFacevalue(Double facevalue) {
        this.facevalue = facevalue;
    }

    public Double getCash() {
        return this.cash;
    }

    public void setCash(Double cash) {
        this.cash = cash;
    }

    public String getRationmode() {
        return this.rationmode;
    }

    public void setRationmode(String rationmode) {
        this.rationmode = rationmode;
    }

    public String getRationcycle() {
        return this.rationcycle;
    }

    public void setRationcycle(String rationcycle) {
        this.rationcycle = rationcycle;
    }

    public String getPromotion_type_code() {
        return this.promotion_type_code;
    }

    public void setPromotion_type_code(String promotion_type_code) {
        this.promotion_type_code = promotion_type_code;
    }

    public String getPromotion_type_name() {
        return this.promotion_type_name;
    }

    public void setPromotion_type_name(String promotion_type_name) {
        this.promotion_type_name = promotion_type_name;
    }

    public String getSimple_usage_rule() {
        return this.simple_usage_rule;
    }

    public void setSimple_usage_rule(String simple_usage_rule) {
        this.simple_usage_rule = simple_usage_rule;
    }

    public String getSimple_usage_desc() {
        return this.simple_usage_desc;
    }

    public void setSimple_usage_desc(String simple_usage_desc) {
        this.simple_usage_desc = simple_usage_desc;
    }

    /**
     * points may be null; unboxing it into a double without a check throws a NullPointerException.
     */
    public Double getPoints() {
        return this.points;
    }

    public void setPoints(Double points) {
        this.points = points;
    }

    /**
     * Each weekday is its own String. week_rang and week_desc are separate fields, and the bean
     * does not derive either from these.
     */
    public String getMonday() {
        return this.monday;
    }

    public void setMonday(String monday) {
        this.monday = monday;
    }

    public String getTuesday() {
        return this.tuesday;
    }

    public void setTuesday(String tuesday) {
        this.tuesday = tuesday;
    }

    public String getWednesday() {
        return this.wednesday;
    }

    public void setWednesday(String wednesday) {
        this.wednesday = wednesday;
    }

    public String getThursday() {
        return this.thursday;
    }

    public void setThursday(String thursday) {
        this.thursday = thursday;
    }

    public String getFriday() {
        return this.friday;
    }

    public void setFriday(String friday) {
        this.friday = friday;
    }

    public String getSaturday() {
        return this.saturday;
    }

    public void setSaturday(String saturday) {
        this.saturday = saturday;
    }

    public String getSunday() {
        return this.sunday;
    }

    public void setSunday(String sunday) {
        this.sunday = sunday;
    }

    /**
     * Each quota setter writes only its own field, so restnum is not recalculated when totnum or
     * grabbednum change. For example, moving grabbednum from 10 to 11 with totnum 100 leaves
     * restnum at whatever it held before.
     */
    public long getTotnum() {
        return this.totnum;
    }

    public void setTotnum(long totnum) {
        this.totnum = totnum;
    }

    public long getGrabbednum() {
        return this.grabbednum;
    }

    public void setGrabbednum(long grabbednum) {
        this.grabbednum = grabbednum;
    }

    public long getRestnum() {
        return this.restnum;
    }

    public void setRestnum(long restnum) {
        this.restnum = restnum;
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
     * tcrd and tmdd are longs defaulting to 0, separate from the ph_timestamp Date.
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
     * Gives ID_KEY, which must match the ph_key field name exactly; it is static, so no instance
     * is needed.
     */
    public static String getIdKey() {
        return ID_KEY;
    }

    public String getBillno() {
        return this.billno;
    }

    public void setBillno(String billno) {
        this.billno = billno;
    }

    public String getModuleid() {
        return this.moduleid;
    }

    public void setModuleid(String moduleid) {
        this.moduleid = moduleid;
    }

    /**
     * validity_mode, validity_days, validity_sdate and validity_edate are stored independently;
     * the bean does not pick between a day count and a date range based on the mode.
     */
    public String getValidity_mode() {
        return this.validity_mode;
    }

    public void setValidity_mode(String validity_mode) {
        this.validity_mode = validity_mode;
    }

    /**
     * validity_days is a primitive long, so an unset value reads 0.
     */
    public long getValidity_days() {
        return this.validity_days;
    }

    public void setValidity_days(long validity_days) {
        this.validity_days = validity_days;
    }

    public Date getValidity_sdate() {
        return this.validity_sdate;
    }

    public void setValidity_sdate(Date validity_sdate) {
        this.validity_sdate = validity_sdate;
    }

    public Date getValidity_edate() {
        return this.validity_edate;
    }

    public void setValidity_edate(Date validity_edate) {
        this.validity_edate = validity_edate;
    }

    /**
     * week_rang is a plain String with no parsing here; how it is formatted is left to the code
     * that sets and reads it.
     */
    public String getWeek_rang() {
        return week_rang;
    }

    public void setWeek_rang(String week_rang) {
        this.week_rang = week_rang;
    }

    public String getWeek_desc() {
        return week_desc;
    }

    public void setWeek_desc(String week_desc) {
        this.week_desc = week_desc;
    }

    /**
     * usescope is stored as given and is null until set.
     */
    public String getUsescope() {
        return usescope;
    }

    public void setUsescope(String usescope) {
        this.usescope = usescope;
    }

    public String getMktid_name() {
        return mktid_name;
    }

    public void setMktid_name(String mktid_name) {
        this.mktid_name = mktid_name;
    }

    /**
     * Returns the held Date instance rather than a copy.
     */
    public Date getChange_edate() {
        return change_edate;
    }

    public void setChange_edate(Date change_edate) {
        this.change_edate = change_edate;
    }

    public int getIsassemble() {
        //需求拼团件数大于0 标识为拼团活动
        if(getAssemble_num() > 0) {
            return 1;
        }
        //默认非拼团活动
        return 0;
    }

    public void setIsassemble(int isassemble) {
        this.isassemble = isassemble;
    }

    public int getAssemble_num() {
        return assemble_num;
    }

    /**
     * Stored exactly as given, negatives included. Any value above 0 makes getIsassemble return 1.
     */
    public void setAssemble_num(int assemble_num) {
        this.assemble_num = assemble_num;
    }

    /**
     * assemble_countdown is a primitive long defaulting to 0; nothing here derives it from other
     * fields.
     */
    public long getAssemble_countdown() {
        return assemble_countdown;
    }

    public void setAssemble_countdown(long assemble_countdown) {
        this.assemble_countdown = assemble_countdown;
    }
    
}
