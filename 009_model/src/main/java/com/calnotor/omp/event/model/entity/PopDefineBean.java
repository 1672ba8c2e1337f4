/*
 * Holds one promotion-rule definition as a mutable bean that Spring Data MongoDB maps to the
 * globpopdefine collection, with most settings kept as string codes and the priority kept as an
 * int. Callers fill it through setters or through document mapping and read it back through
 * getters; apart from value equality, hashing and a text form it has no logic of its own. equals
 * and hashCode walk the same fields in the same order, and canEqual lets a subclass refuse
 * equality with this type. The transient pri_add is never persisted, yet equals, hashCode and
 * toString all read it, so it changes how an instance behaves in hash-based collections.
 */
package com.calnotor.omp.event.model.entity;

import com.calnotor.ocp.common.entity.AbstractEntityBean;

import org.springframework.data.annotation.Transient;
import org.springframework.data.mongodb.core.mapping.Document;

/**
 * 规则定义表
 */
@Document(collection = "globpopdefine")
public class PopDefineBean extends AbstractEntityBean {

    /*参与规则运算*/
    private String moduleid;
    /*规则类型id*/
    private String typeid;
    /*规则类型分组*/
    private String typegroup;
    /*规则名字*/
    private String typename;
    /* 规则类型   3-促销折扣 4-大额折扣 8-会员 x-积分 y-溢价合单 z-日常定价 zt-特殊定价促销 m-返利*/
    private String etype;
    /*规则优先级*/
    private int pri;
    /* 是否积分 (1,是 其他否)*/
    private String ispoint;
    /*独占标志 1-独占 0-非独占*/
    private String isexclusive;
    /* 1-单规则模式 visual isopen='1' 2-整单规则 visual isopen='2' 3-一次性规则（非普通订单业务流程）visual isopen='3'
       4-单规则单类别促销-允许叠加使用 visual isopen='4' 5-协议价 visual isopen='5' */
    private String popmode;
    /* 参与运算条件: 1=营销单位  2=营销大类  3=部门 */
    private String prcmode;
    /*优惠精度 8-整单优惠精度 8-2.8精度 4-2.4精度 2-整单优惠精度*/
    private String prcprecision;
    /* 支持的选择促销方式 1-零售 2-会员 3-批发 4-单2 5-酒店房费套餐 没有,则无限制(共用)  dowith1为1 正常销售 dowith1为2会员限定，dowith1为3批发限定*/
    private String summode;
    /* 累计标志 0=单一规则 1=重叠规则 */
    private String sumflag;
    /* 适用条件: 0=广义条件 1=订单条件  2=商品行条件  3=分级条件 */
    private String condtype;
    /* 条件命名空间:   1=营销单位 2=营销大类 3=营销单位+大类 4=门店+部门 */
    private String condmode;
    /* 商品行分配计算差价 1=累加  0=累减 */
    private String levelminus;
    /* 按规则分组模式 1=扣加(如果类型为收费类促销,赠品不分组) 2=分单(默认为分单规则) */
    private String psymbol;
    /* 算法优先规则 1=让老规则优先执行 2=让废旧规则效 */
    private String islowrule;
    /* 换购的支付方式是否参与积分 */
    private String payexcpispop;
    /* 换购的支付方式是剔除的付款方式是否参与积分 1-表示参与积分计算2-表示不参与积分计算3-表示对现金付款剔除后参与积分计算其他-表示排除和现金付款都参与积分计算*/
    private String excppay;
    /*换购参数类型  1-换购 2-剔除  3-参与刷码验证  4-参与发送卡券 5-惠 */
    private String paytype;
    /* 付款代码*/
    private String paycode;
    /* 付款名称 */
    private String payname;
    /* 换购参数-依赖于付款方式*/
    private String coptype;
    /* 模块类型   1-相加、2-相减*/
    private String billmodtype;
    /* 促销事件 */
    private String popeventmodule;
    /* 促销模块： P 表示积分，A 表示返利，H 表示惠赠礼，E 事件感知，Q表示计费 */
    private String poprulemodule;
    /* 累计规则标志 */
    private String repgroup;
    /* 折上折标志 0-优惠叠加 1-优惠取大 2-同优惠方式，取优惠最强商品行 3-不同优惠方式，取优惠最强商品行 4-不可叠加只可取一  其他 - 条件用符号分隔，比如>41000>42000 ，当游乐订单则:订单金额>实付金额  */
    private String calc_mode;
    /*时间段限制*/
    private String period;

    @Transient
    private int pri_add;


    /**
     * Like the other String getters, this returns the stored reference as is, so it yields null
     * until a setter or the mapper has assigned a value; callers comparing codes such as "1" must
     * guard against null first.
     */
    public String getModuleid() {
        return moduleid;
    }

    /**
     * Setters store the given value without checking it against the codes listed beside each
     * field, so an unknown code, an empty string or null is kept as given and only shows up when
     * rule logic reads it later.
     */
    public void setModuleid(String moduleid) {
        this.moduleid = moduleid;
    }

    public String getTypeid() {
        return typeid;
    }

    public void setTypeid(String typeid) {
        this.typeid = typeid;
    }

    public String getTypegroup() {
        return typegroup;
    }

    public void setTypegroup(String typegroup) {
        this.typegroup = typegroup;
    }

    public String getTypename() {
        return typename;
    }

    public void setTypename(String typename) {
        this.typename = typename;
    }

    /**
     * etype is a free string, so a rule type outside the listed codes is returned unchanged and
     * comparisons on it are exact and case-sensitive.
     */
    public String getEtype() {
        return etype;
    }

    public void setEtype(String etype) {
        this.etype = etype;
    }

    /**
     * Returns 0 when no priority was ever set, because that is the default of an int field; a
     * missing priority therefore cannot be told apart from an explicit 0.
     */
    public int getPri() {
        return pri;
    }

    /**
     * Any int is accepted, negatives included, and the new value feeds straight into hashCode, so
     * changing it on a bean already held as a HashSet element or HashMap key leaves that entry
     * under its old hash.
     */
    public void setPri(int pri) {
        this.pri = pri;
    }

    public String getIspoint() {
        return ispoint;
    }

    public void setIspoint(String ispoint) {
        this.ispoint = ispoint;
    }

    /**
     * isexclusive is kept as a string, so code testing it must compare against "1" or "0" as text;
     * null is returned when the document lacks the field.
     */
    public String getIsexclusive() {
        return isexclusive;
    }

    public void setIsexclusive(String isexclusive) {
        this.isexclusive = isexclusive;
    }

    public String getPopmode() {
        return popmode;
    }

    public void setPopmode(String popmode) {
        this.popmode = popmode;
    }

    public String getPrcmode() {
        return prcmode;
    }

    public void setPrcmode(String prcmode) {
        this.prcmode = prcmode;
    }

    public String getPrcprecision() {
        return prcprecision;
    }

    public void setPrcprecision(String prcprecision) {
        this.prcprecision = prcprecision;
    }

    public String getSummode() {
        return summode;
    }

    public void setSummode(String summode) {
        this.summode = summode;
    }

    public String getSumflag() {
        return sumflag;
    }

    public void setSumflag(String sumflag) {
        this.sumflag = sumflag;
    }

    public String getCondtype() {
        return condtype;
    }

    public void setCondtype(String condtype) {
        this.condtype = condtype;
    }

    public String getCondmode() {
        return condmode;
    }

    public void setCondmode(String condmode) {
        this.condmode = condmode;
    }

    public String getLevelminus() {
        return levelminus;
    }

    public void setLevelminus(String levelminus) {
        this.levelminus = levelminus;
    }

    public String getPsymbol() {
        return psymbol;
    }

    public void setPsymbol(String psymbol) {
        this.psymbol = psymbol;
    }

    public String getIslowrule() {
        return islowrule;
    }

    public void setIslowrule(String islowrule) {
        this.islowrule = islowrule;
    }

    public String getPayexcpispop() {
        return payexcpispop;
    }

    public void setPayexcpispop(String payexcpispop) {
        this.payexcpispop = payexcpispop;
    }

    public String getExcppay() {
        return excppay;
    }

    public void setExcppay(String excppay) {
        this.excppay = excppay;
    }

    public String getPaytype() {
        return paytype;
    }

    public void setPaytype(String paytype) {
        this.paytype = paytype;
    }

    public String getPaycode() {
        return paycode;
    }

    public void setPaycode(String paycode) {
        this.paycode = paycode;
    }

    public String getPayname() {
        return payname;
    }

    public void setPayname(String payname) {
        this.payname = payname;
    }

    public String getCoptype() {
        return coptype;
    }

    public void setCoptype(String coptype) {
        this.coptype = coptype;
    }

    public String getBillmodtype() {
        return billmodtype;
    }

    public void setBillmodtype(String billmodtype) {
        this.billmodtype = billmodtype;
    }

    public String getPopeventmodule() {
        return popeventmodule;
    }

    public void setPopeventmodule(String popeventmodule) {
        this.popeventmodule = popeventmodule;
    }

    public String getPoprulemodule() {
        return poprulemodule;
    }

    public void setPoprulemodule(String poprulemodule) {
        this.poprulemodule = poprulemodule;
    }

    public String getRepgroup() {
        return repgroup;
    }

    public void setRepgroup(String repgroup) {
        this.repgroup = repgroup;
    }

    /**
     * The getter keeps the field's underscore name, so bean tooling that derives property names
     * from accessors sees the property as calc_mode.
     */
    public String getCalc_mode() {
        return calc_mode;
    }

    public void setCalc_mode(String calc_mode) {
        this.calc_mode = calc_mode;
    }

    /**
     * Returns the in-memory priority adjustment, 0 unless setPri_add was called on this instance
     * after it was built or loaded.
     */
    public int getPri_add() {
        return pri_add;
    }

    /**
     * Changing pri_add changes both equals and hashCode, so a bean should not be adjusted while it
     * sits in a hash-based collection; the adjustment is also lost when the bean is saved and read
     * back, because the field is transient.
     */
    public void setPri_add(int pri_add) {
        this.pri_add = pri_add;
    }

    /**
     * period is not read by equals, hashCode or toString below, so two beans that differ only in
     * period compare equal and print the same.
     */
    public String getPeriod() {
        return period;
    }

    /**
     * Stores the time-period restriction as given; changing it leaves the hash code unchanged, so
     * mutating it is harmless to hash-based collections.
     */
    public void setPeriod(String period) {
        this.period = period;
    }

    @Override
    public boolean equals(Object o) {
        // Identity shortcut: the same instance is always equal to itself, which also skips the
        // field-by-field walk.
        if (o == this) return true;
        // instanceof returns false for null, so equals(null) is false here without a separate
        // check, while subclasses of this bean pass on to the next test.
        if (!(o instanceof PopDefineBean)) return false;
        final PopDefineBean other = (PopDefineBean) o;
        // Asking the other object's canEqual with this keeps equality symmetric: a subclass that
        // overrides canEqual to require its own type makes both a.equals(b) and b.equals(a) false.
        if (!other.canEqual(this)) return false;
        final Object this$moduleid = this.getModuleid();
        final Object other$moduleid = other.getModuleid();
        // The ternary gives null-safe matching: null equals only null, otherwise String.equals
        // decides, so "1" and " 1" differ and case matters; every later String field repeats this
        // pattern.
        if (this$moduleid == null ? other$moduleid != null : !this$moduleid.equals(other$moduleid)) return false;
        final Object this$typeid = this.getTypeid();
        final Object other$typeid = other.getTypeid();
        if (this$typeid == null ? other$typeid != null : !this$typeid.equals(other$typeid)) return false;
        final Object this$typegroup = this.getTypegroup();
        final Object other$typegroup = other.getTypegroup();
        if (this$typegroup == null ? other$typegroup != null : !this$typegroup.equals(other$typegroup)) return false;
        final Object this$typename = this.getTypename();
        final Object other$typename = other.getTypename();
        if (this$typename == null ? other$typename != null : !this$typename.equals(other$typename)) return false;
        final Object this$etype = this.getEtype();
        final Object other$etype = other.getEtype();
        if (this$etype == null ? other$etype != null : !this$etype.equals(other$etype)) return false;
        // pri is a primitive, so it is compared by value with !=; a bean never given a priority
        // (0) equals one given 0 explicitly.
        if (this.getPri() != other.getPri()) return false;
        final Object this$ispoint = this.getIspoint();
        final Object other$ispoint = other.getIspoint();
        if (this$ispoint == null ? other$ispoint != null : !this$ispoint.equals(other$ispoint)) return false;
        final Object this$isexclusive = this.getIsexclusive();
        final Object other$isexclusive = other.getIsexclusive();
        if (this$isexclusive == null ? other$isexclusive != null : !this$isexclusive.equals(other$isexclusive))
            return false;
        final Object this$popmode = this.getPopmode();
        final Object other$popmode = other.getPopmode();
        if (this$popmode == null ? other$popmode != null : !this$popmode.equals(other$popmode)) return false;
        final Object this$prcmode = this.getPrcmode();
        final Object other$prcmode = other.getPrcmode();
        if (this$prcmode == null ? other$prcmode != null : !this$prcmode.equals(other$prcmode)) return false;
        final Object this$prcprecision = this.getPrcprecision();
        final Object other$prcprecision = other.getPrcprecision();
        if (this$prcprecision == null ? other$prcprecision != null : !this$prcprecision.equals(other$prcprecision))
            return false;
        final Object this$summode = this.getSummode();
        final Object other$summode = other.getSummode();
        if (this$summode == null ? other$summode != null : !this$summode.equals(other$summode)) return false;
        final Object this$sumflag = this.getSumflag();
        final Object other$sumflag = other.getSumflag();
        if (this$sumflag == null ? other$sumflag != null : !this$sumflag.equals(other$sumflag)) return false;
        final Object this$condtype = this.getCondtype();
        final Object other$condtype = other.getCondtype();
        if (this$condtype == null ? other$condtype != null : !this$condtype.equals(other$condtype)) return false;
        final Object this$condmode = this.getCondmode();
        final Object other$condmode = other.getCondmode();
        if (this$condmode == null ? other$condmode != null : !this$condmode.equals(other$condmode)) return false;
        final Object this$levelminus = this.getLevelminus();
        final Object other$levelminus = other.getLevelminus();
        if (this$levelminus == null ? other$levelminus != null : !this$levelminus.equals(other$levelminus))
            return false;
        final Object this$psymbol = this.getPsymbol();
        final Object other$psymbol = other.getPsymbol();
        if (this$psymbol == null ? other$psymbol != null : !this$psymbol.equals(other$psymbol)) return false;
        final Object this$islowrule = this.getIslowrule();
        final Object other$islowrule = other.getIslowrule();
        if (this$islowrule == null ? other$islowrule != null : !this$islowrule.equals(other$islowrule)) return false;
        final Object this$payexcpispop = this.getPayexcpispop();
        final Object other$payexcpispop = other.getPayexcpispop();
        if (this$payexcpispop == null ? other$payexcpispop != null : !this$payexcpispop.equals(other$payexcpispop))
            return false;
        final Object this$excppay = this.getExcppay();
        final Object other$excppay = other.getExcppay();
        if (this$excppay == null ? other$excppay != null : !this$excppay.equals(other$excppay)) return false;
        final Object this$paytype = this.getPaytype();
        final Object other$paytype = other.getPaytype();
        if (this$paytype == null ? other$paytype != null : !this$paytype.equals(other$paytype)) return false;
        final Object this$paycode = this.getPaycode();
        final Object other$paycode = other.getPaycode();
        if (this$paycode == null ? other$paycode != null : !this$paycode.equals(other$paycode)) return false;
        final Object this$payname = this.getPayname();
        final Object other$payname = other.getPayname();
        if (this$payname == null ? other$payname != null : !this$payname.equals(other$payname)) return false;
        final Object this$coptype = this.getCoptype();
        final Object other$coptype = other.getCoptype();
        if (this$coptype == null ? other$coptype != null : !this$coptype.equals(other$coptype)) return false;
        final Object this$billmodtype = this.getBillmodtype();
        final Object other$billmodtype = other.getBillmodtype();
        if (this$billmodtype == null ? other$billmodtype != null : !this$billmodtype.equals(other$billmodtype))
            return false;
        final Object this$popeventmodule = this.getPopeventmodule();
        final Object other$popeventmodule = other.getPopeventmodule();
        if (this$popeventmodule == null ? other$popeventmodule != null : !this$popeventmodule.equals(other$popeventmodule))
            return false;
        final Object this$poprulemodule = this.getPoprulemodule();
        final Object other$poprulemodule = other.getPoprulemodule();
        if (this$poprulemodule == null ? other$poprulemodule != null : !this$poprulemodule.equals(other$poprulemodule))
            return false;
        final Object this$repgroup = this.getRepgroup();
        final Object other$repgroup = other.getRepgroup();
        if (this$repgroup == null ? other$repgroup != null : !this$repgroup.equals(other$repgroup)) return false;
        final Object this$calc_mode = this.getCalc_mode();
        final Object other$calc_mode = other.getCalc_mode();
        if (this$calc_mode == null ? other$calc_mode != null : !this$calc_mode.equals(other$calc_mode)) return false;
        // pri_add is compared although it is never persisted, so equality covers runtime state as
        // well as stored state.
        if (this.getPri_add() != other.getPri_add()) return false;
        // Reaching this line means every field checked above matched; the first mismatch returns
        // false and skips the remaining fields.
        return true;
    }

    /**
     * Subclasses that add fields can override this to accept only their own type, which equals
     * uses through the other.canEqual(this) call.
     */
    protected boolean canEqual(Object other) {
        return other instanceof PopDefineBean;
    }

    @Override
    public int hashCode() {
        // Each step multiplies the running value by the prime 59 before adding the next field's
        // hash, so field order matters; a null field contributes the fixed constant 43 instead.
        final int PRIME = 59;
        // Worked start: with moduleid null the value becomes 1*59+43 = 102, and with typeid also
        // null it becomes 102*59+43 = 6061; past a few fields the product overflows and wraps
        // under Java int arithmetic, which is fine for a hash code.
        int result = 1;
        final Object $moduleid = this.getModuleid();
        result = result * PRIME + ($moduleid == null ? 43 : $moduleid.hashCode());
        final Object $typeid = this.getTypeid();
        result = result * PRIME + ($typeid == null ? 43 : $typeid.hashCode());
        final Object $typegroup = this.getTypegroup();
        result = result * PRIME + ($typegroup == null ? 43 : $typegroup.hashCode());
        final Object $typename = this.getTypename();
        result = result * PRIME + ($typename == null ? 43 : $typename.hashCode());
        final Object $etype = this.getEtype();
        result = result * PRIME + ($etype == null ? 43 : $etype.hashCode());
        // The int priority is added directly, so for example a running value of 6061 with pri 5 at
        // that step yields 6061*59+5.
        result = result * PRIME + this.getPri();
        final Object $ispoint = this.getIspoint();
        result = result * PRIME + ($ispoint == null ? 43 : $ispoint.hashCode());
        final Object $isexclusive = this.getIsexclusive();
        result = result * PRIME + ($isexclusive == null ? 43 : $isexclusive.hashCode());
        final Object $popmode = this.getPopmode();
        result = result * PRIME + ($popmode == null ? 43 : $popmode.hashCode());
        final Object $prcmode = this.getPrcmode();
        result = result * PRIME + ($prcmode == null ? 43 : $prcmode.hashCode());
        final Object $prcprecision = this.getPrcprecision();
        result = result * PRIME + ($prcprecision == null ? 43 : $prcprecision.hashCode());
        final Object $summode = this.getSummode();
        result = result * PRIME + ($summode == null ? 43 : $summode.hashCode());
        final Object $sumflag = this.getSumflag();
        result = result * PRIME + ($sumflag == null ? 43 : $sumflag.hashCode());
        final Object $condtype = this.getCondtype();
        result = result * PRIME + ($condtype == null ? 43 : $condtype.hashCode());
        final Object $condmode = this.getCondmode();
        result = result * PRIME + ($condmode == null ? 43 : $condmode.hashCode());
        final Object $levelminus = this.getLevelminus();
        result = result * PRIME + ($levelminus == null ? 43 : $levelminus.hashCode());
        final Object $psymbol = this.getPsymbol();
        result = result * PRIME + ($psymbol == null ? 43 : $psymbol.hashCode());
        final Object $islowrule = this.getIslowrule();
        result = result * PRIME + ($islowrule == null ? 43 : $islowrule.hashCode());
        final Object $payexcpispop = this.getPayexcpispop();
        result = result * PRIME + ($payexcpispop == null ? 43 : $payexcpispop.hashCode());
        final Object $excppay = this.getExcppay();
        result = result * PRIME + ($excppay == null ? 43 : $excppay.hashCode());
        final Object $paytype = this.getPaytype();
        result = result * PRIME + ($paytype == null ? 43 : $paytype.hashCode());
        final Object $paycode = this.getPaycode();
        result = result * PRIME + ($paycode == null ? 43 : $paycode.hashCode());
        final Object $payname = this.getPayname();
        result = result * PRIME + ($payname == null ? 43 : $payname.hashCode());
        final Object $coptype = this.getCoptype();
        result = result * PRIME + ($coptype == null ? 43 : $coptype.hashCode());
        final Object $billmodtype = this.getBillmodtype();
        result = result * PRIME + ($billmodtype == null ? 43 : $billmodtype.hashCode());
        final Object $popeventmodule = this.getPopeventmodule();
        result = result * PRIME + ($popeventmodule == null ? 43 : $popeventmodule.hashCode());
        final Object $poprulemodule = this.getPoprulemodule();
        result = result * PRIME + ($poprulemodule == null ? 43 : $poprulemodule.hashCode());
        final Object $repgroup = this.getRepgroup();
        result = result * PRIME + ($repgroup == null ? 43 : $repgroup.hashCode());
        final Object $calc_mode = this.getCalc_mode();
        result = result * PRIME + ($calc_mode == null ? 43 : $calc_mode.hashCode());
        // pri_add is folded in last, so two beans identical in stored fields hash differently once
        // their in-memory adjustments differ, matching equals above.
        result = result * PRIME + this.getPri_add();
        // Beans equal under equals give the same result here, because both methods read the same
        // fields in the same order and String.hashCode agrees with String.equals.
        return result;
    }

    /**
     * Overrides Object.toString; it builds the text through the getters, so null fields print as
     * "null", and pri_add appears even though it is never stored, so logged values may not match
     * the saved document.
     */
    public String toString() {
        return "PopDefineBean(moduleid=" + this.getModuleid() + ", typeid=" + this.getTypeid() + ", typegroup=" + this.getTypegroup() + ", typename=" + this.getTypename() + ", etype=" + this.getEtype() + ", pri=" + this.getPri() + ", ispoint=" + this.getIspoint() + ", isexclusive=" + this.getIsexclusive() + ", popmode=" + this.getPopmode() + ", prcmode=" + this.getPrcmode() + ", prcprecision=" + this.getPrcprecision() + ", summode=" + this.getSummode() + ", sumflag=" + this.getSumflag() + ", condtype=" + this.getCondtype() + ", condmode=" + this.getCondmode() + ", levelminus=" + this.getLevelminus() + ", psymbol=" + this.getPsymbol() + ", islowrule=" + this.getIslowrule() + ", payexcpispop=" + this.getPayexcpispop() + ", excppay=" + this.getExcppay() + ", paytype=" + this.getPaytype() + ", paycode=" + this.getPaycode() + ", payname=" + this.getPayname() + ", coptype=" + this.getCoptype() + ", billmodtype=" + this.getBillmodtype() + ", popeventmodule=" + this.getPopeventmodule() + ", poprulemodule=" + this.getPoprulemodule() + ", repgroup=" + this.getRepgroup() + ", calc_mode=" + this.getCalc_mode() + ", pri_add=" + this.getPri_add() + ")";
    }
}
