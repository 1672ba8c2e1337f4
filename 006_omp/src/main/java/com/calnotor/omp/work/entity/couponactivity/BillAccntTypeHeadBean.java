package com.calnotor.omp.work.entity.couponactivity;

import com.calnotor.ocp.common.billservice.BillAbstractHeadBean;
import com.calnotor.omp.work.entity.common.BillChannelBean;
import com.calnotor.omp.work.entity.common.BillMktBean;

import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.validation.constraints.Min;

import org.hibernate.validator.constraints.NotEmpty;
import org.springframework.data.annotation.Transient;
import org.springframework.data.mongodb.core.mapping.Document;

/**
 * Stored in the "baccnttypehead" MongoDB collection; detail rows in other collections link back
 * through billno.
 */
@Document(collection = "baccnttypehead")
public class BillAccntTypeHeadBean extends BillAbstractHeadBean{

    /**
     * Fixed so that serialized instances stay compatible while fields are added or removed;
     * changing it breaks deserializing older payloads.
     */
    private static final long serialVersionUID = -6001272761853602874L;
    /**
     * The static ID_KEY, UNIQUE_KEYS, DEPENDENCY and MASTER_SLAVE_KEY constants are
     * package-private and read by name, so their names must stay as they are.
     */
    static final String ID_KEY = "ph_key";
    /**
     * Only billno must be unique for a head record; detail beans leave this null, so duplicates
     * are checked on the head alone.
     */
    static final String[] UNIQUE_KEYS = { "billno" };
    /**
     * Null means no dependency on other documents is declared.
     */
    static final Map<String, Object> DEPENDENCY = null;
    /**
     * Detail beans share this key, so a change must be made in every one of them together.
     */
    static final String MASTER_SLAVE_KEY = "billno";
    
    /**
     * Bean validation rejects the default 0, so an unset ph_key fails; the key has to be assigned
     * before the bean is validated, not after.
     */
    @Min(1)
    long ph_key; //唯一性主键
    /**
     * When validated, both null and "" fail for corpid; a value of only spaces still passes, since
     * NotEmpty checks length, not content.
     */
    @NotEmpty
    String corpid; //公司号
    /**
     * mktid, chid and tpid hold codes, and each _name field beside them holds a display name that
     * is set on its own, so nothing here keeps code and name in step.
     */
    String mktid; //商户编码
    String mktid_name; //商户名称
    String chid; //渠道编码
    String chid_name; //渠道名称
    String tpid; //系统编码
    /**
     * Unlike mktid_name and chid_name, tpid_name is not written to baccnttypehead, so it comes
     * back null on every read until something fills it again.
     */
    @Transient
    String tpid_name; //系统名称
    /**
     * sdate and edate carry the date range, while stime and etime hold the time of day as strings
     * with no parsing here.
     */
    Date sdate; //生效日期，开始日期
    Date edate; //失效日期，结束日期
    String stime; //有效起始时间，
    String etime; //有效终止时间
    String popsymbol; //pos优惠符号
    String ruleexcettype; //规则执行时间类型
    String excetaccntname; //规则执行客户名称
    String excetaccntcode; //规则执行客户编码
    String description; // 描述
    String group_id; //群组信息
    /**
     * tid has no constraint here, so nothing in this bean stops two bills from carrying the same
     * tid; only billno is unique.
     */
    String tid; //活动id
    String name; //券名
    String qtname; //券面值简述
    String pid; //凭证类型
    String lastflag; //最优标识
    /**
     * Primitive numeric fields default to 0 when absent, so 0 cannot be told apart from "not set".
     */
    double return_rate; //返利比例
    /**
     * is_jf, is_pop and is_czz are string flags, not booleans: compare them with equals, and
     * expect null when a bill never set them.
     */
    String is_jf; //是否积分
    String is_pop; //是否POP返利
    String is_czz; //是否储值赠
    String media; //媒体渠道
    String face_mode; //面值类型
    String custfqmode; //会员发券方式
    String nocustfqmode; //非会员发券方式
    /**
     * face_val is a double, so amounts pick up binary rounding; for example 0.1 + 0.2 reads back
     * as 0.30000000000000004, and equality checks on sums can fail.
     */
    double face_val; //面值
    String validity_mode; //有效期类型
    /**
     * This pair is independent of sdate and edate; nothing here ties one range to the other.
     */
    Date validity_sdate; //开始日期
    Date validity_edate; //结束日期
    /**
     * Whether validity_days or the validity_sdate and validity_edate pair applies is chosen by
     * validity_mode.
     */
    long validity_days; //有效天数
    /**
     * return_day reads as 0 both when it was stored as 0 and when it is missing from the document.
     */
    long return_day; //多少天后返利
    String usescope; //使用范围
    String expire_mode; //过期
    String usertype; //使用会员
    String paycode; //支付方式
    String paycodename; //支付方式名称
    /**
     * canbenegative is a string like the is_ flags; null is distinct from any explicit value a
     * caller writes.
     */
    String canbenegative; //允许负库存销售
    String batch_type; //批量类别
    String predefined; //预定义流水
    String memo; //备注
    String status; //状态
    String salesarea; //销售组织编码
    String salesareaname; //销售组织名称
    String category; //品类编码
    String categoryname; //品类名称
    String modifytype; //价格调整模式
    /**
     * custtype and custtype_name form a code and name pair, like salesarea, category and paycode
     * with their name fields.
     */
    String custtype; //会员类别
    String custtype_name; //会员类别名称
    String setmode; //结算方式
    String popgoodsinfo; //pos优惠商品范围
    /**
     * Holds the display name for popgoodsinfo, although its comment repeats the one on the code
     * field.
     */
    String popgoodsinfo_name; //pos优惠商品范围
    /**
     * cash, points and mje round the same way face_val does and default to 0 when absent from a
     * stored document.
     */
    double cash; //储值金额，满减类型
    double points; //赠不步积分，满减类型
    /**
     * totnum, custlimit and usenumlimit are ints: 0 is the default for an absent value, and no
     * lower or upper bound is checked in this bean.
     */
    int totnum; //目标赠数量
    int custlimit; //每会员限领
    double mje; //满减金额，满减类型
    /**
     * useamtimit is a double; after arithmetic, compare it with a tolerance rather than ==.
     */
    double useamtimit; //参与金额
    int usenumlimit; //参与数量
    String event_id; //所属事件
    /**
     * The tenant fields (scope, rate, mode, code, name) describe the revenue split as one group.
     */
    String tenantcope;// 分成范围
    /**
     * tenantrate is stored exactly as given, with no range enforced, so the caller decides its
     * scale. The tenant group is not cross-checked either: a tenantcode without tenantcode_name,
     * or a rate without a scope, is accepted.
     */
    double tenantrate;// 代收比例
    String tenantsetmode;// 分成模式
    String tenantcode;// 分成租户
    String tenantcode_name;// 分成租户名
    String detail_usage_desc; // 规则描述
    String detail_usage_rule; // 规则描述
    String fdresult; // 特价控制
    String fdmode; // 折扣信息
    double popzkfd; // 是否打折返点
    /**
     * These four fields are private, unlike the rest, so they are reachable only through their
     * accessors.
     */
    private String gbid;//品牌编码
    private String gbbarcode;//品牌条码
    private String gbname;//品牌名称
    /**
     * canpayback is a string flag as well; test it with equals and treat null as a case of its
     * own.
     */
    private String canpayback;//是否允许退货
    String detail_describe; // 活动描述
    String detail_explain; // 活动说明
    String ppicurl;//海报
    /**
     * Not persisted with the head; the merchant rows live in the billmktdetail collection and must
     * be loaded or saved separately.
     */
    @Transient
    List<BillMktBean> billmktdetail; //活动商户明细
    /**
     * Like billmktdetail, these four lists are transient: they are null after a read and are not
     * saved with the head, so each has to be loaded and written separately.
     */
    @Transient
    List<BillAccntTypeDetBean> baccnttypedet; //使用规则明细
    @Transient
    List<BillAccntTypeGoodsBean> baccnttypegoodsdet; //商品范围明细
    @Transient
    List<BillChannelBean> billchanneldetail; //渠道明细
    @Transient
    List<BillTenantBean> billtenantdetail; //租户明细

    /**
     * The accessors hand out the list itself, not a copy: a caller's edits change the bean, and a
     * null set here stays null.
     */
    public List<BillAccntTypeDetBean> getBaccnttypedet() {
        return baccnttypedet;
    }
    public void setBaccnttypedet(List<BillAccntTypeDetBean> baccnttypedet) {
        this.baccnttypedet = baccnttypedet;
    }
    public List<BillAccntTypeGoodsBean> getBaccnttypegoodsdet() {
        return baccnttypegoodsdet;
    }
    public void setBaccnttypegoodsdet(List<BillAccntTypeGoodsBean> baccnttypegoodsdet) {
        this.baccnttypegoodsdet = baccnttypegoodsdet;
    }
    public List<BillChannelBean> getBillchanneldetail() {
        return billchanneldetail;
    }
    public void setBillchanneldetail(List<BillChannelBean> billchanneldetail) {
        this.billchanneldetail = billchanneldetail;
    }
    public List<BillTenantBean> getBilltenantdetail() {
        return billtenantdetail;
    }
    public void setBilltenantdetail(List<BillTenantBean> billtenantdetail) {
        this.billtenantdetail = billtenantdetail;
    }
    
    /**
     * detail_describe, detail_explain and ppicurl are persisted fields, unlike the transient
     * detail lists declared just above them.
     */
    public String getDetail_describe() {
        return detail_describe;
    }
    public void setDetail_describe(String detail_describe) {
        this.detail_describe = detail_describe;
    }
    public String getDetail_explain() {
        return detail_explain;
    }
    public void setDetail_explain(String detail_explain) {
        this.detail_explain = detail_explain;
    }
    public String getPpicurl() {
        return ppicurl;
    }
    public void setPpicurl(String ppicurl) {
        this.ppicurl = ppicurl;
    }
    public long getPh_key() {
        return ph_key;
    }
    public void setPh_key(long ph_key) {
        this.ph_key = ph_key;
    }
    public String getCorpid() {
        return corpid;
    }
    public void setCorpid(String corpid) {
        this.corpid = corpid;
    }
    public String getMktid() {
        return mktid;
    }
    public void setMktid(String mktid) {
        this.mktid = mktid;
    }
    public String getMktid_name() {
        return mktid_name;
    }
    public void setMktid_name(String mktid_name) {
        this.mktid_name = mktid_name;
    }
    public String getChid() {
        return chid;
    }
    public void setChid(String chid) {
        this.chid = chid;
    }
    public String getChid_name() {
        return chid_name;
    }
    public void setChid_name(String chid_name) {
        this.chid_name = chid_name;
    }
    public String getTpid() {
        return tpid;
    }
    public void setTpid(String tpid) {
        this.tpid = tpid;
    }
    public String getTpid_name() {
        return tpid_name;
    }
    public void setTpid_name(String tpid_name) {
        this.tpid_name = tpid_name;
    }
    /**
     * Dates are returned as the stored object itself; Date is mutable, so a caller's setTime
     * changes this bean too.
     */
    public Date getSdate() {
        return sdate;
    }
    public void setSdate(Date sdate) {
        this.sdate = sdate;
    }
    public Date getEdate() {
        return edate;
    }
    public void setEdate(Date edate) {
        this.edate = edate;
    }
    public String getStime() {
        return stime;
    }
    public void setStime(String stime) {
        this.stime = stime;
    }
    public String getEtime() {
        return etime;
    }
    public void setEtime(String etime) {
        this.etime = etime;
    }
    public String getRuleexcettype() {
        return ruleexcettype;
    }
    public void setRuleexcettype(String ruleexcettype) {
        this.ruleexcettype = ruleexcettype;
    }
    public String getExcetaccntname() {
        return excetaccntname;
    }
    public void setExcetaccntname(String excetaccntname) {
        this.excetaccntname = excetaccntname;
    }
    public String getExcetaccntcode() {
        return excetaccntcode;
    }
    public void setExcetaccntcode(String excetaccntcode) {
        this.excetaccntcode = excetaccntcode;
    }
    public String getDescription() {
        return description;
    }
    public void setDescription(String description) {
        this.description = description;
    }
    public String getPopsymbol() {
        return popsymbol;
    }
    public void setPopsymbol(String popsymbol) {
        this.popsymbol = popsymbol;
    }
    public String getGroup_id() {
        return group_id;
    }
    public void setGroup_id(String group_id) {
        this.group_id = group_id;
    }
    public String getTid() {
        return tid;
    }
    public void setTid(String tid) {
        this.tid = tid;
    }
    public String getName() {
        return name;
    }
    public void setName(String name) {
        this.name = name;
    }
    public String getQtname() {
        return qtname;
    }
    public void setQtname(String qtname) {
        this.qtname = qtname;
    }
    public String getPid() {
        return pid;
    }
    public void setPid(String pid) {
        this.pid = pid;
    }
    public String getLastflag() {
        return lastflag;
    }
    public void setLastflag(String lastflag) {
        this.lastflag = lastflag;
    }
    public double getReturn_rate() {
        return return_rate;
    }
    public void setReturn_rate(double return_rate) {
        this.return_rate = return_rate;
    }
    public String getIs_jf() {
        return is_jf;
    }
    public void setIs_jf(String is_jf) {
        this.is_jf = is_jf;
    }
    public String getIs_czz() {
        return is_czz;
    }
    public void setIs_czz(String is_czz) {
        this.is_czz = is_czz;
    }
    public String getIs_pop() {
        return is_pop;
    }
    public void setIs_pop(String is_pop) {
        this.is_pop = is_pop;
    }
    public String getMedia() {
        return media;
    }
    public void setMedia(String media) {
        this.media = media;
    }
    public String getFace_mode() {
        return face_mode;
    }
    public void setFace_mode(String face_mode) {
        this.face_mode = face_mode;
    }
    public double getFace_val() {
        return face_val;
    }
    public void setFace_val(double face_val) {
        this.face_val = face_val;
    }
    public String getValidity_mode() {
        return validity_mode;
    }
    public void setValidity_mode(String validity_mode) {
        this.validity_mode = validity_mode;
    }
    /**
     * The same applies here: the returned Date is the bean's own object.
     */
    public Date getValidity_sdate() {
        return validity_sdate;
    }
    public void setValidity_sdate(Date validity_sdate) {
        this.validity_sdate = validity_sdate;
    }
    public Date getValidity_edate() {
        return validity_edate;
    }
    public void setValidity_edate(Date validity_edate) {
        this.validity_edate = validity_edate;
    }
    /**
     * 0 comes back both for a stored zero and for a missing field.
     */
    public long getValidity_days() {
        return validity_days;
    }
    public void setValidity_days(long validity_days) {
        this.validity_days = validity_days;
    }
    public long getReturn_day() {
        return return_day;
    }
    public void setReturn_day(long return_day) {
        this.return_day = return_day;
    }
    public String getUsescope() {
        return usescope;
    }
    public void setUsescope(String usescope) {
        this.usescope = usescope;
    }
    public String getExpire_mode() {
        return expire_mode;
    }
    public void setExpire_mode(String expire_mode) {
        this.expire_mode = expire_mode;
    }
    public String getUsertype() {
        return usertype;
    }
    public void setUsertype(String usertype) {
        this.usertype = usertype;
    }
    public String getPaycode() {
        return paycode;
    }
    public void setPaycode(String paycode) {
        this.paycode = paycode;
    }
    public String getCanbenegative() {
        return canbenegative;
    }
    public void setCanbenegative(String canbenegative) {
        this.canbenegative = canbenegative;
    }
    public String getBatch_type() {
        return batch_type;
    }
    public void setBatch_type(String batch_type) {
        this.batch_type = batch_type;
    }
    public String getPredefined() {
        return predefined;
    }
    public void setPredefined(String predefined) {
        this.predefined = predefined;
    }
    public String getMemo() {
        return memo;
    }
    public void setMemo(String memo) {
        this.memo = memo;
    }
    /**
     * Only a getter exists for status, so it is filled by the mapper or the parent class rather
     * than through a setter here.
     */
    public String getStatus() {
        return status;
    }
    /**
     * As with the other detail lists, this returns the live list, which is null until filled.
     */
    public List<BillMktBean> getBillmktdetail() {
        return billmktdetail;
    }
    public void setBillmktdetail(List<BillMktBean> billmktdetail) {
        this.billmktdetail = billmktdetail;
    }
    /**
     * @return the custfqmode
     */
    public String getCustfqmode() {
        return custfqmode;
    }
    /**
     * @param custfqmode the custfqmode to set
     */
    public void setCustfqmode(String custfqmode) {
        this.custfqmode = custfqmode;
    }
    /**
     * @return the nocustfqmode
     */
    public String getNocustfqmode() {
        return nocustfqmode;
    }
    /**
     * @param nocustfqmode the nocustfqmode to set
     */
    public void setNocustfqmode(String nocustfqmode) {
        this.nocustfqmode = nocustfqmode;
    }
    /**
     * @return the salesarea
     */
    public String getSalesarea() {
        return salesarea;
    }
    /**
     * @param salesarea the salesarea to set
     */
    public void setSalesarea(String salesarea) {
        this.salesarea = salesarea;
    }
    /**
     * @return the salesareaname
     */
    public String getSalesareaname() {
        return salesareaname;
    }
    /**
     * @param salesareaname the salesareaname to set
     */
    public void setSalesareaname(String salesareaname) {
        this.salesareaname = salesareaname;
    }
    /**
     * @return the category
     */
    public String getCategory() {
        return category;
    }
    /**
     * @param category the category to set
     */
    public void setCategory(String category) {
        this.category = category;
    }
    /**
     * @return the categoryname
     */
    public String getCategoryname() {
        return categoryname;
    }
    /**
     * @param categoryname the categoryname to set
     */
    public void setCategoryname(String categoryname) {
        this.categoryname = categoryname;
    }
    /**
     * @return the modifytype
     */
    public String getModifytype() {
        return modifytype;
    }
    /**
     * @param modifytype the modifytype to set
     */
    public void setModifytype(String modifytype) {
        this.modifytype = modifytype;
    }
    /**
     * @return the paycodename
     */
    public String getPaycodename() {
        return paycodename;
    }
    /**
     * @param paycodename the paycodename to set
     */
    public void setPaycodename(String paycodename) {
        this.paycodename = paycodename;
    }
    /**
     * @return the custtype
     */
    public String getCusttype() {
        return custtype;
    }
    /**
     * @param custtype the custtype to set
     */
    public void setCusttype(String custtype) {
        this.custtype = custtype;
    }
    /**
     * @return the setmode
     */
    public String getSetmode() {
        return setmode;
    }
    /**
     * @param setmode the setmode to set
     */
    public void setSetmode(String setmode) {
        this.setmode = setmode;
    }
    /**
     * @return the popgoodsinfo
     */
    public String getPopgoodsinfo() {
        return popgoodsinfo;
    }
    /**
     * @param popgoodsinfo the popgoodsinfo to set
     */
    public void setPopgoodsinfo(String popgoodsinfo) {
        this.popgoodsinfo = popgoodsinfo;
    }
    /**
     * @return the cash
     */
    public double getCash() {
        return cash;
    }
    /**
     * @param cash the cash to set
     */
    public void setCash(double cash) {
        // No sign check: negative cash is stored as given, and the same holds for points.
        this.cash = cash;
    }
    /**
     * @return the points
     */
    public double getPoints() {
        return points;
    }
    /**
     * @param points the points to set
     */
    public void setPoints(double points) {
        this.points = points;
    }
    /**
     * @return the totnum
     */
    public int getTotnum() {
        return totnum;
    }
    /**
     * @param totnum the totnum to set
     */
    public void setTotnum(int totnum) {
        // Negative or zero totals are stored as given; this setter checks nothing.
        this.totnum = totnum;
    }
    /**
     * @return the custlimit
     */
    public int getCustlimit() {
        return custlimit;
    }
    /**
     * @param custlimit the custlimit to set
     */
    public void setCustlimit(int custlimit) {
        this.custlimit = custlimit;
    }
    /**
     * @return the custtype_name
     */
    public String getCusttype_name() {
        return custtype_name;
    }
    /**
     * @param custtype_name the custtype_name to set
     */
    public void setCusttype_name(String custtype_name) {
        this.custtype_name = custtype_name;
    }
    /**
     * @return the popgoodsinfo_name
     */
    public String getPopgoodsinfo_name() {
        return popgoodsinfo_name;
    }
    /**
     * @param popgoodsinfo_name the popgoodsinfo_name to set
     */
    public void setPopgoodsinfo_name(String popgoodsinfo_name) {
        this.popgoodsinfo_name = popgoodsinfo_name;
    }
    /**
     * @return the mje
     */
    public double getMje() {
        return mje;
    }
    /**
     * @param mje the mje to set
     */
    public void setMje(double mje) {
        this.mje = mje;
    }
    /**
     * @return the useamtimit
     */
    public double getUseamtimit() {
        return useamtimit;
    }
    /**
     * @param useamtimit the useamtimit to set
     */
    public void setUseamtimit(double useamtimit) {
        this.useamtimit = useamtimit;
    }
    /**
     * @return the usenumlimit
     */
    public int getUsenumlimit() {
        return usenumlimit;
    }
    /**
     * @param usenumlimit the usenumlimit to set
     */
    public void setUsenumlimit(int usenumlimit) {
        this.usenumlimit = usenumlimit;
    }
    /**
     * @return the event_id
     */
    public String getEvent_id() {
        return event_id;
    }
    /**
     * @param event_id the event_id to set
     */
    public void setEvent_id(String event_id) {
        this.event_id = event_id;
    }
    /**
     * @return the tenantcope
     */
    public String getTenantcope() {
        return tenantcope;
    }
    /**
     * @return the tenantrate
     */
    public double getTenantrate() {
        return tenantrate;
    }
    /**
     * @return the tenantcode
     */
    public String getTenantcode() {
        return tenantcode;
    }
    /**
     * @return the tenantcode_name
     */
    public String getTenantcode_name() {
        return tenantcode_name;
    }
    /**
     * @param tenantcope the tenantcope to set
     */
    public void setTenantcope(String tenantcope) {
        this.tenantcope = tenantcope;
    }
    /**
     * @param tenantrate the tenantrate to set
     */
    public void setTenantrate(double tenantrate) {
        this.tenantrate = tenantrate;
    }
    /**
     * @param tenantcode the tenantcode to set
     */
    public void setTenantcode(String tenantcode) {
        this.tenantcode = tenantcode;
    }
    /**
     * @param tenantcode_name the tenantcode_name to set
     */
    public void setTenantcode_name(String tenantcode_name) {
        this.tenantcode_name = tenantcode_name;
    }
    /**
     * @return the tenantsetmode
     */
    public String getTenantsetmode() {
        return tenantsetmode;
    }
    /**
     * @param tenantsetmode the tenantsetmode to set
     */
    public void setTenantsetmode(String tenantsetmode) {
        this.tenantsetmode = tenantsetmode;
    }
    /**
     * @return the detail_usage_desc
     */
    public String getDetail_usage_desc() {
        return detail_usage_desc;
    }
    /**
     * @param detail_usage_desc the detail_usage_desc to set
     */
    public void setDetail_usage_desc(String detail_usage_desc) {
        this.detail_usage_desc = detail_usage_desc;
    }
    /**
     * @return the detail_usage_rule
     */
    public String getDetail_usage_rule() {
        return detail_usage_rule;
    }
    /**
     * @param detail_usage_rule the detail_usage_rule to set
     */
    public void setDetail_usage_rule(String detail_usage_rule) {
        this.detail_usage_rule = detail_usage_rule;
    }
    /**
     * @return the fdresult
     */
    public String getFdresult() {
        return fdresult;
    }
    /**
     * @param fdresult the fdresult to set
     */
    public void setFdresult(String fdresult) {
        this.fdresult = fdresult;
    }
    /**
     * @return the fdmode
     */
    public String getFdmode() {
        return fdmode;
    }
    /**
     * @param fdmode the fdmode to set
     */
    public void setFdmode(String fdmode) {
        this.fdmode = fdmode;
    }
    /**
     * @return the popzkfd
     */
    public double getPopzkfd() {
        return popzkfd;
    }
    /**
     * @param popzkfd the popzkfd to set
     */
    public void setPopzkfd(double popzkfd) {
        this.popzkfd = popzkfd;
    }
	/**
	 * @return the gbid
	 */
	public String getGbid() {
		return gbid;
	}
	/**
	 * @param gbid the gbid to set
	 */
	public void setGbid(String gbid) {
		this.gbid = gbid;
	}
	/**
	 * @return the gbbarcode
	 */
	public String getGbbarcode() {
		return gbbarcode;
	}
	/**
	 * @param gbbarcode the gbbarcode to set
	 */
	public void setGbbarcode(String gbbarcode) {
		this.gbbarcode = gbbarcode;
	}
	/**
	 * @return the gbname
	 */
	public String getGbname() {
		return gbname;
	}
	/**
	 * @param gbname the gbname to set
	 */
	public void setGbname(String gbname) {
		this.gbname = gbname;
	}
	/**
	 * @return the canpayback
	 */
	public String getCanpayback() {
		return canpayback;
	}
	/**
	 * @param canpayback the canpayback to set
	 */
	public void setCanpayback(String canpayback) {
		this.canpayback = canpayback;
	}
}
