/*
 * Holds one condition row of an event's item scope, stored in the MongoDB collection
 * meventscopeitem. A row records which goods, counters, brands, categories or tags it covers, its
 * date and time limits, its condition amounts and its promotional prices. Rows are organised by
 * policy_id, itemgroup and grouprow. groupcondlist can carry a group's row numbers in memory only.
 * Besides plain accessors, getCstr3 derives a dimension key from codemode and the code fields, and
 * clone returns a typed copy of a row.
 */
package com.calnotor.omp.work.entity.popmodel;

import com.calnotor.ocp.common.entity.AbstractEntityBean;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.util.List;

import org.springframework.data.annotation.Transient;
import org.springframework.data.mongodb.core.mapping.Document;
import org.springframework.util.StringUtils;

@Document(collection="meventscopeitem")
public class EvtScopeItemBean extends EvtBaseBean implements Serializable,Cloneable{
	
	private static final long serialVersionUID = 2791015681973438804L;
	
	long seqno; //  int(11) not null
	long evt_id;  //  int(11) not null
	String corp_id; // varchar(4) not null
	long evt_scd;  //int(11)
	long policy_id;  //  int(11) // 优惠政策ID
	String policy_type; // varchar(2)   // 类型   00 默认  02 热销  03 加价购  04 N件M折 
	String policy_group; // varchar(20)     // 组合编号
	String relation; // varchar(2)    // 条件 + - * /   
	/**
	 * itemgroup and grouprow are primitive ints, so a row whose values were never set reads 0. For
	 * grouprow, 0 is the header-row value described on the next field.
	 */
	int itemgroup; // int(11) // 条件组编号
	int grouprow;  //  int(11)  // 第几个条件行号 0 代表该策略下面的每个条件都要与 本身关联(组合头行)   (条件根据条件组group 分组排序 ,最小号行为头行)
	/**
	 * Position i of codemode pairs with entry i of the array in getCstr3. Position 0 is tag_code5,
	 * positions 1 to 4 are tag_code4 down to tag_code1, then come 5 cate_code, 6 brand_code, 7
	 * gz_code, 8 counter_code and 9 goods_code. getCstr3 needs this field set, and an empty string
	 * yields the key F.
	 */
	String codemode;  // 每位标记一个编码维度, 非'0'表示参与
	String goods_code;//varchar(20) 
	String counter_code;  //varchar(20) 
	String gz_code;  //varchar(20) 
	String brand_code; //varchar(20) 
	String cate_code; //varchar(20) 
	String tag_code1;  //varchar(20) 
	String tag_code2;  //varchar(20) 
	String tag_code3;  //varchar(20)
	String tag_code4;  //varchar(20)
	String tag_code5;  //varchar(20)
	String org_code;  //varchar(20) 影响范围
	String unit_code; //  varchar(10) // 计量单位 
	String joinmode;  // varchar(1)  // 0 排除 1包括
	
	String sta_date;  //varchar(8)  //(限定日期)
	String end_date;  //varchar(8) //
	String sta_time;  //varchar(8) //(限定时间)
	String end_time;  //varchar(8) //
	String weeklist;  //varchar(20) //   1,2,3,4,5,6,7 
	
	String condmode;  //varchar(4) // 条件类型 (数量或金额或折扣率 0  1  2 3  根据条件类型判断各字段限制规则)   
	double condsl;  //decimal(20,2)   //折扣率　//第一件折扣
	double condje;  //decimal(20,2) //第一件折扣金额-N件M折用来保存件数 M折用来保存 第二件之后的折扣
	double popmax;  //decimal(20,2)
	String poszsz;  // varchar(20) // 适用对象  DEFAULT  R代表会员  C代表普卡会员  V代表vip卡会员  S代表超级会员
	double levelzkl; // decimal(20,2)  // 等级及折扣
	
	String prcmode; // varchar(1) // T 替换价  B 补差价  0 无价格限制
	double poplsj; // 单品促销 零售价 
	double pophyj; // 单品促销 会员价
	double poppfj; // 单品促销 批发价  
	String poplsjfdff; // varchar(2) // 单品促销零售价浮动方法
	double poplsjzkfd; // decimal(20,2)  // 单品促销零售价折扣 
	String pophyjfdff; // varchar(2) // 单品促销会员价浮动方法
	double pophyjzkfd; // decimal(20,2)  // 单品促销会员价折扣
	String poppfjfdff; // varchar(2) // 单品促销批发价浮动方法
	double poppfjzkfd; // decimal(20,2) // 单品促销批发价折扣 
	String popmemo;  // varchar(200) //条件组合描述
	
	String memo; //  varchar(500)
	String cstr1; // varchar(4)
	String cstr2; // varchar(20)
	String cstr3; // varchar(20)
	
	double nnum1; // decimal(20,4)
	double nnum2; // decimal(20,4)
	double nnum3; // decimal(20,4)
	
	@Transient
	List<Integer> groupcondlist; // 条件组内条件行列表

	/**
	 * The cast narrows the result of super.clone() to this type, so callers need no cast. The
	 * checked CloneNotSupportedException stays in the signature even though the class implements
	 * Cloneable.
	 */
	@Override
	public EvtScopeItemBean clone() throws CloneNotSupportedException {
		return (EvtScopeItemBean) super.clone();
	}
	
	public long getSeqno() {
		return seqno;
	}
	public void setSeqno(long seqno) {
		this.seqno = seqno;
	}
	public long getEvt_id() {
		return evt_id;
	}
	public void setEvt_id(long evt_id) {
		this.evt_id = evt_id;
	}
	public long getEvt_scd() {
		return evt_scd;
	}
	public void setEvt_scd(long evt_scd) {
		this.evt_scd = evt_scd;
	}
	public String getCorp_id() {
		return corp_id;
	}
	public void setCorp_id(String corp_id) {
		this.corp_id = corp_id;
	}
	public long getPolicy_id() {
		return policy_id;
	}
	public void setPolicy_id(long policy_id) {
		this.policy_id = policy_id;
	}
	public String getRelation() {
		return relation;
	}
	public void setRelation(String relation) {
		this.relation = relation;
	}
	public int getItemgroup() {
		return itemgroup;
	}
	public void setItemgroup(int itemgroup) {
		this.itemgroup = itemgroup;
	}
	public int getGrouprow() {
		return grouprow;
	}
	public void setGrouprow(int grouprow) {
		this.grouprow = grouprow;
	}
	public String getCodemode() {
		return codemode;
	}
	public void setCodemode(String codemode) {
		this.codemode = codemode;
	}
	public String getGoods_code() {
		return goods_code;
	}
	public void setGoods_code(String goods_code) {
		this.goods_code = goods_code;
	}
	public String getUnit_code() {
		return unit_code;
	}
	public void setUnit_code(String unit_code) {
		this.unit_code = unit_code;
	}	
	public String getGz_code() {
		return gz_code;
	}
	public void setGz_code(String gz_code) {
		this.gz_code = gz_code;
	}
	public String getCounter_code() {
		return counter_code;
	}
	public void setCounter_code(String counter_code) {
		this.counter_code = counter_code;
	}
	public String getBrand_code() {
		return brand_code;
	}
	public void setBrand_code(String brand_code) {
		this.brand_code = brand_code;
	}
	public String getCate_code() {
		return cate_code;
	}
	public void setCate_code(String cate_code) {
		this.cate_code = cate_code;
	}
	public String getTag_code1() {
		return tag_code1;
	}
	public void setTag_code1(String tag_code1) {
		this.tag_code1 = tag_code1;
	}
	public String getTag_code2() {
		return tag_code2;
	}
	public void setTag_code2(String tag_code2) {
		this.tag_code2 = tag_code2;
	}
	public String getTag_code3() {
		return tag_code3;
	}
	public void setTag_code3(String tag_code3) {
		this.tag_code3 = tag_code3;
	}
	public String getTag_code4() {
		return tag_code4;
	}
	public void setTag_code4(String tag_code4) {
		this.tag_code4 = tag_code4;
	}
	public String getOrg_code() {
		return org_code;
	}
	public void setOrg_code(String org_code) {
		this.org_code = org_code;
	}
	public String getJoinmode() {
		return joinmode;
	}
	public void setJoinmode(String joinmode) {
		this.joinmode = joinmode;
	}
	public String getSta_date() {
		return sta_date;
	}
	public void setSta_date(String sta_date) {
		this.sta_date = sta_date;
	}
	public String getEnd_date() {
		return end_date;
	}
	public void setEnd_date(String end_date) {
		this.end_date = end_date;
	}
	public String getSta_time() {
		return sta_time;
	}
	public void setSta_time(String sta_time) {
		this.sta_time = sta_time;
	}
	public String getEnd_time() {
		return end_time;
	}
	public void setEnd_time(String end_time) {
		this.end_time = end_time;
	}
	public String getWeeklist() {
		return weeklist;
	}
	public void setWeeklist(String weeklist) {
		this.weeklist = weeklist;
	}
	public String getCondmode() {
		return condmode;
	}
	public void setCondmode(String condmode) {
		this.condmode = condmode;
	}
	public double getCondsl() {
		return condsl;
	}
	public void setCondsl(double condsl) {
		this.condsl = condsl;
	}
	public double getCondje() {
		return condje;
	}
	public void setCondje(double condje) {
		this.condje = condje;
	}
	public double getPopmax() {
		return popmax;
	}
	public void setPopmax(double popmax) {
		this.popmax = popmax;
	}
	public String getPrcmode() {
		return prcmode;
	}
	public void setPrcmode(String prcmode) {
		this.prcmode = prcmode;
	}
	public double getPoplsj() {
		return poplsj;
	}
	public void setPoplsj(double poplsj) {
		this.poplsj = poplsj;
	}
	public double getPophyj() {
		return pophyj;
	}
	public void setPophyj(double pophyj) {
		this.pophyj = pophyj;
	}
	public double getPoppfj() {
		return poppfj;
	}
	public void setPoppfj(double poppfj) {
		this.poppfj = poppfj;
	}
	public String getPoplsjfdff() {
		return poplsjfdff;
	}
	public void setPoplsjfdff(String poplsjfdff) {
		this.poplsjfdff = poplsjfdff;
	}
	public double getPoplsjzkfd() {
		return poplsjzkfd;
	}
	public void setPoplsjzkfd(double poplsjzkfd) {
		this.poplsjzkfd = poplsjzkfd;
	}
	public String getPophyjfdff() {
		return pophyjfdff;
	}
	public void setPophyjfdff(String pophyjfdff) {
		this.pophyjfdff = pophyjfdff;
	}
	public double getPophyjzkfd() {
		return pophyjzkfd;
	}
	public void setPophyjzkfd(double pophyjzkfd) {
		this.pophyjzkfd = pophyjzkfd;
	}
	public String getPoppfjfdff() {
		return poppfjfdff;
	}
	public void setPoppfjfdff(String poppfjfdff) {
		this.poppfjfdff = poppfjfdff;
	}
	public double getPoppfjzkfd() {
		return poppfjzkfd;
	}
	public void setPoppfjzkfd(double poppfjzkfd) {
		this.poppfjzkfd = poppfjzkfd;
	}
	public String getPopmemo() {
		return popmemo;
	}
	public void setPopmemo(String popmemo) {
		this.popmemo = popmemo;
	}
	public String getMemo() {
		return memo;
	}
	public void setMemo(String memo) {
		this.memo = memo;
	}
	public String getCstr1() {
		return cstr1;
	}
	public void setCstr1(String cstr1) {
		this.cstr1 = cstr1;
	}
	public String getCstr2() {
		return cstr2;
	}
	public void setCstr2(String cstr2) {
		this.cstr2 = cstr2;
	}
	/**
	 * The result is built from codemode and the code fields, not from the value held in cstr3. The
	 * loop walks codemode from its last character to its first. For each character other than '0',
	 * it reads the paired field by reflection and appends the position, a dash and the value. A
	 * dash goes in front of every entry except one found at the last position.
	 */
	public String getCstr3() {
		
		// This order fixes what each codemode position means, so reordering the array changes
		// every key produced; the array and codemode must change together.
		String colarray[]={"tag_code5","tag_code4","tag_code3","tag_code2","tag_code1","cate_code","brand_code","gz_code","counter_code","goods_code"};
		// For example, codemode "0000011000" gives len 9. Position 9 is '0', so the first hit is 6
		// (brand_code "B1"), which gets a leading dash, and then 5 (cate_code "C2"), giving
		// "-6-B1-5-C2".
		int len = codemode.length()-1;
		StringBuilder str = new StringBuilder();
		for(int i=len;i>= 0;i--) {
			char flag = codemode.charAt(i);
			if('0'!=flag) {
				String fieldName = colarray[i];
				try {
					Field itemfld = AbstractEntityBean.fetchDeclaredField(EvtScopeItemBean.class, fieldName);
				    Object value= itemfld.get(this);
				    // A flagged field whose value is null adds nothing, so the key lists only
				    // those dimensions that actually hold a code.
				    if(value!=null) {
				    	if(i!=len) {
					 		str.append('-');
					 	}
					 	str.append(i);
					 	str.append('-');
					 	str.append(value);
				    }
				}catch(Exception ex) {
					break;
				}
				// goods_code sits at position 9, which is the first position visited when codemode
				// has ten characters. If that position is flagged, the loop stops right after it,
				// so the key is just "9-" plus the goods code, for example "9-G1". If goods_code
				// is null, the key stays empty and falls back to F.
				if(fieldName.equalsIgnoreCase("goods_code")) {
					break;
				}
			}
		}
		String DimKey = str.toString();
		// isEmpty is true for null or "", which here means codemode was empty or no flagged field
		// held a value. Callers then get the fixed key F instead of an empty string.
		if(StringUtils.isEmpty(DimKey)) {
			DimKey="F";
		}
		return DimKey;
	}
	public void setCstr3(String cstr3) {
		this.cstr3 = cstr3;
	}
	
	public double getNnum1() {
		return nnum1;
	}
	public void setNnum1(double nnum1) {
		this.nnum1 = nnum1;
	}
	public double getNnum2() {
		return nnum2;
	}
	public void setNnum2(double nnum2) {
		this.nnum2 = nnum2;
	}
	public double getNnum3() {
		return nnum3;
	}
	public void setNnum3(double nnum3) {
		this.nnum3 = nnum3;
	}
	
	public String getPolicy_type() {
		return policy_type;
	}
	public void setPolicy_type(String policy_type) {
		this.policy_type = policy_type;
	}
	public String getPolicy_group() {
		return policy_group;
	}
	public void setPolicy_group(String policy_group) {
		this.policy_group = policy_group;
	}
	public String getTag_code5() {
		return tag_code5;
	}
	public void setTag_code5(String tag_code5) {
		this.tag_code5 = tag_code5;
	}
	public double getLevelzkl() {
		return levelzkl;
	}
	public void setLevelzkl(double levelzkl) {
		this.levelzkl = levelzkl;
	}
	public String getPoszsz() {
		return poszsz;
	}
	public void setPoszsz(String poszsz) {
		this.poszsz = poszsz;
	}

	/**
	 * The list is returned and stored by reference, so changes a caller makes to it are seen
	 * through this bean.
	 */
	public List<Integer> getGroupcondlist() {
		return this.groupcondlist;
	}
	public void setGroupcondlist(List<Integer> groupcondlist) {
		this.groupcondlist = groupcondlist;
	}
}
