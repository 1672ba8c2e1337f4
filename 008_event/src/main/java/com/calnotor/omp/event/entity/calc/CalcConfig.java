/*
 * Holds configuration for the calculation as numeric switches, Y/N and mode strings, and a few
 * lists and maps, each starting from a declared default. An instance comes either from
 * getInstance, which asks Spring for the bean named "CalcConfig", or from newObjectFromProperties,
 * which builds a separate object and overwrites only the fields whose keys appear in a Properties
 * set. Most setters store values as given. The setters for dimen_sumflag, vipzk_corpid_etype,
 * paygain_ptype, specgain_ptype, exclalias and exclexcep parse a delimited string into a
 * collection and leave null when given null or an empty string, and setMatchDimen flattens
 * comma-joined entries. showConfig and newObjectFromProperties both walk the non-final fields by
 * reflection, so a newly added instance field is dumped and loaded automatically under its own
 * name.
 */
package com.calnotor.omp.event.entity.calc;

import com.alibaba.fastjson.JSONObject;
import com.calnotor.ocp.common.util.SpringBeanFactory;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.springframework.util.StringUtils;

public class CalcConfig {
    /**
     * These codes are static final, so the reflective loops in showConfig and
     * newObjectFromProperties skip them, and properties can never change them.
     */
    public static final int KHALL = 0;
    public static final int KHNOZK = 1;
    public static final int KHNOZKYQ = 2;
    public static final int KHONLYMSG = 3;
    public static final int KHNOGIFT = 4;

    /**
     * The bean is looked up by the name "CalcConfig" on every call. It is a different object from
     * anything newObjectFromProperties returns, so setters called on one do not affect the other.
     */
    public static CalcConfig getInstance() {
        return SpringBeanFactory.getBean("CalcConfig", CalcConfig.class);
	}
	
	long ent_id=0L;				//企业ID
	int  ruleFilter=0x50;		//规则过滤
	int  ruleCached=0;	//规则缓存
	int  splitCached=0;	//规则按品拆开后缓存
	String accntService=null;
	String custService=null;
    String pointService=null;    
    int    returnMode=0;
    // 默认匹配维度
    List<String> matchDimen=new ArrayList<String>(){{
           add("0001100001");
           add("0000011000");
           add("0000000001");
           add("0000000101");
           add("0010000000");
           add("0010000100");
           add("0000011000");
           add("0000011100");
           add("0000010000");
           add("0000010100");
           add("0000001000");
           add("0000001100");
           add("0000100000");
           add("0000100100");
           add("0000000100");
           add("0001000001");
           add("0001100000");
           add("0001000000");
    	}};
	int  bindVariable=1;	//pms_run_proc sql数据绑定,0=不使用 1=使用	

	int  couponAllot=0; 	//1=优惠单初始化非均摊	
    boolean sameCust=false;
    
    String    matchLevel="CATE,GZ";              //默认按人群分组品匹配品优惠
    int       levelCount=5;                       //规则循环步骤
    int       iscompare=0;                        //是否需要比较优惠后金额
    boolean   ismatchscd=false;                    //是否匹配满赠
    String    paybackoricid="N";                  //大额提成是否过滤供应商
    String	  couponpayYh="Y";                    //是否优惠券付款即为优惠 
    String	  jfbsmode="0";                       //积分比率的销售模式，0=所有商品均取积分比率 1=积分比率为零或空则取销售比率
    String	  isaccount="1";					  //是否需要检查平台商品对帐
    
	String    conspri="50,30,30,10,5";            //各类消耗计算比例    
	String    aeongrantremove="";
	boolean   excByLevel=false;
	String    itemflag_supetype;                  //标识供应商百分比提成 
	String    itemflag_expetype;                  //标识外部百分比提成
	String    itemflag_expptype;                  //标识外部指定提成
	String    order_expetype;				      //小票头外部提成金额
	String	  consscopemode="Y";				  //消耗分摊是否按缩放单位金额分摊
	
	String    precisionmode="ROUND";              //精确模式
	String    discountmode="Y";                   //折扣类型是否只允许百分比
	
	String    ordertoken="1592161107706568120";   //查询订单标识
	String    allotGroup=null;                    //小票头金额分摊取数
	String    returnBenifitCoupon="N";            //退货取优惠券面额,N=优惠券金额,Y=优惠券面值
	String    returnMoneyCoupon="Y";              //退货是否合并抵扣型券
	String    jfjdmode="0";                       //积分确认模式，0=即买即赠，1=下次正常消费给积分
	String    itemflag_qtyrecalc;                 //标识该分组商品是否参与数量重新分摊计算
	String    calcnofinduserule="Y";              //标记是否可以直接调用disc_calc,按calc计算出来的优惠计算优惠后金额
	String	  calczszexclude="N";                 //N 不剔除退货积分支付和赠送积分 Y=剔除退货积分支付和赠送积分,此值为N时，@M算法结果算进去
	String	  zbcover_corp="";                    //验密码渠道兼容列表
	String	  monthdays="";                       //指定每个月的天数以计算月积分清零
	/**
	 * This map is built only by setExclalias from a raw string, and stays null until such a call
	 * supplies a non-empty value.
	 */
	Map<String,String> exclalias;                 //指定某ETYPE的例外 例外出现的单据按其中眀细行做、比例互倒,ETYPE1=alias1,ALIAS1|ALIAS2|ALIAS3,ETYPE2=alias2
	/**
	 * This map is built only by setExclexcep, using the same parsing as exclalias. It stays null
	 * until then.
	 */
	Map<String,String> exclexcep;                 //指定某ETYPE的例外 指定例外的单头值出现该例外为主，按其它眀细行做完比例互倒，ETYPE1=A|B|C,ETYPE2=X|Y|Z     
	String	  allowAsyncBackAccnt="N";            //退货是否允许虚拟账户异步入账
	String	  gainneedactive="N";                 //送券需要激活,不需要等支付条件满足，依然可以激活使用哪个单子送的这张券 Y=需要，N=不需要
	boolean	  safereversemode=false;              //是否启用safe严格红冲
	boolean	  forceorgscopemode=false;            //强制按企业级别划分优惠，对于非企业级优惠分摊时再对其进行判断
	String	  comparejfbs_etype;                  //是否积分抵扣和百分比,主要指定返现及积分倍数的数据，是否仅按最优原则进行选择性参与，用「,」分隔
	boolean   enableorderext=false;			      //是否启用小票头优惠券二次抵扣
	int		  couponusebatch_maxzs=100;           //优惠券二次抵扣组件 的按批处理券数量
	String	  singlecouponpay="";                 //是否允许优惠券付尾款和单张优惠券选择性处理
	boolean   returnonlyordercenter=false;        //取退货笔使用过的优惠券数量时，原单不存在时以订单中心有无为准
	int       gaintime=3000;					  //送券时效
	boolean   ladderzkprecision=true;                      //阶梯折扣精度控制
	String	  unzsz_etype="";                     //指定那些ETYPE值不计算赠送积分
	boolean	  unzszlowermode=false;				  //规则匹配指定公式START为参数的规则，公式必须大写
	/**
	 * setSpecgain_ptype builds this map, turning each value's pipes into commas. It is null until
	 * a non-empty string is set.
	 */
	Map<String,String> specgain_ptype;            //单独指定某些支付方式是否支付送券，get_ptype,get_ptype1=ptype1,ptype2
	String	  combobest_etype="";                 //单独指定某些ETYPE组合互斥
	/**
	 * setVipzk_corpid_etype builds this list as corp_etype strings, and it is null until a
	 * non-empty string is set.
	 */
	List<String> vipzk_corpid_etype;              //vip卡在corp项下启用指定的ETYPE之和
	String    returndisablepointmsg;              //取券不可用的提示
	/**
	 * setDimen_sumflag builds this map, keeping the pipes in each value. It is null until a
	 * non-empty string is set.
	 */
	Map<String,String> dimen_sumflag;			  //指定某条维度如果有命中则按小票头汇总优惠之和限制：if_0010000000=1|2  代表品牌 等级不用
	/**
	 * setPaygain_ptype builds this list from the comma-separated pieces, and it is null until a
	 * non-empty string is set.
	 */
	List<String> paygain_ptype;                   //单独指定某些支付方式是否支付送券，get_ptype,ptype1|ptype2|ptype3
	String    condslsort_ptype="";                //按指定支付方式排序取唯一条件送券 例如：PTPAYGLDP01_1
	boolean   recalcjf=false;   		  		  //排序规则消耗积分时是否激活积分
	String	  amountshowmode="";				  //金额放大模式，默认不需要，如果导购金额以万元为单位时，才需要=10000
	boolean   returnfindbillrate=false;			  //退货没有找到原单时，是否找比率参与计算，如果原单已经参与计算，则个品抵扣金额不变
	boolean   returnnoaccntquota=false;           //退货时提示是否需要发送额度校验
	String    couponcostgain="";                  //是否按每次扣款按比例取券，ACTIVE指激活才按比例取券
	String    cpfcalcjffindorder;                 //查取原单时是否找订单本身
	String    baseunit_ptype="";				  //指定该ptype 必须按基准单位发生量计算消耗折扣
	String    paper_balance_prefix="8000";        //哪些前缀卡才启用纸质储值卡取主卡做为实卡
	String    limitfindnext="";                    //规则检索时将次规则放到达第一位适用前一条，将下一条规则放到达第二位执行后一条  逗号分隔  如：0000011000,00001110001，只可2条以内互换
	int       gaincoupon_maxzs=50;                 //送券按批次提交的数据量
	public int getGaincoupon_maxzs() {
		return gaincoupon_maxzs;
	}

	public void setGaincoupon_maxzs(int gaincoupon_maxzs) {
		this.gaincoupon_maxzs = gaincoupon_maxzs;
	}

	public String getLimitfindnext() {
		return limitfindnext;
	}

	public void setLimitfindnext(String limitfindnext) {
		this.limitfindnext = limitfindnext;
	}

	public boolean isReturnnoaccntquota() {
		return returnnoaccntquota;
	}

	public void setReturnnoaccntquota(boolean returnnoaccntquota) {
		this.returnnoaccntquota = returnnoaccntquota;
	}

	public String getPaper_balance_prefix() {
		return paper_balance_prefix;
	}

	public void setPaper_balance_prefix(String paper_balance_prefix) {
		this.paper_balance_prefix = paper_balance_prefix;
	}

	public String getBaseunit_ptype() {
		return baseunit_ptype;
	}

	public void setBaseunit_ptype(String baseunit_ptype) {
		this.baseunit_ptype = baseunit_ptype;
	}

	public String getCpfcalcjffindorder() {
		return cpfcalcjffindorder;
	}

	public void setCpfcalcjffindorder(String cpfcalcjffindorder) {
		this.cpfcalcjffindorder = cpfcalcjffindorder;
	}

	public String getCouponcostgain() {
		return couponcostgain;
	}

	public void setCouponcostgain(String couponcostgain) {
		this.couponcostgain = couponcostgain;
	}

	public boolean getReturnfindbillrate() {
		return returnfindbillrate;
	}

	public void setReturnfindbillrate(boolean returnfindbillrate) {
		this.returnfindbillrate = returnfindbillrate;
	}

	public String getAmountshowmode() {
		return amountshowmode;
	}

	public void setAmountshowmode(String amountshowmode) {
		this.amountshowmode = amountshowmode;
	}

	/**
	 * 用新的规则消耗时激活并累计原积分
	 * @return
	 */
	public boolean getRecalcjf() {
		return recalcjf;
	}

	public void setRecalcjf(boolean recalcjf) {
		this.recalcjf = recalcjf;
	}

	/**
	 * 按指定支付方式排序取唯一条件送券 例如：PTPAYGLDP01_1
	 * @return
	 */
	public String getCondslsort_ptype() {
		return condslsort_ptype;
	}

	public void setCondslsort_ptype(String condslsort_ptype) {
		this.condslsort_ptype = condslsort_ptype;
	}

	public boolean isUnzszlowermode() {
		return unzszlowermode;
	}

	public void setUnzszlowermode(boolean unzszlowermode) {
		this.unzszlowermode = unzszlowermode;
	}

	/**
	 * 指定某条维度如果有命中则按小票头汇总优惠之和限制：if_0010000000=1|2  代表品牌 等级不用
	 * @return
	 */
	public Map<String, String> getDimen_sumflag() {
		return dimen_sumflag;
	}

	/**
	 * The setter takes the raw configuration string and stores a new map, replacing any earlier
	 * one, while null or "" clears the field to null. Keys are trimmed, values are kept as
	 * written, and a later duplicate key overwrites an earlier one. For example, "if_A=1|2,
	 * if_B=3" gives {if_A=1|2, if_B=3}.
	 */
	public void setDimen_sumflag(String dimen_sumflag) {
		if (StringUtils.isEmpty(dimen_sumflag)) {
			this.dimen_sumflag = null;
			return;
		}
		
		this.dimen_sumflag = new HashMap<String,String>();
		String[] ss = dimen_sumflag.split(",");
		for(int i=0;i<ss.length;i++) {
			String[] sss = ss[i].split("=");
			// A piece such as "k" or "k=" splits into a single element and is dropped, because
			// String.split removes trailing empty strings. A piece such as "k=a=b" keeps only "a".
			if (sss.length > 1) {				
				this.dimen_sumflag.put(sss[0].trim(),sss[1]);		       	
			}
		}
	}

	/**
	 * 取券不可用的提示
	 * @return
	 */
	public String getReturndisablepointmsg() {
		return returndisablepointmsg;
	}

	public void setReturndisablepointmsg(String returndisablepointmsg) {
		this.returndisablepointmsg = returndisablepointmsg;
	}

	/**
	 * VIP卡在corp项下启用指定的ETYPE之和
	 * @return
	 */
	public List<String> getVipzk_corpid_etype() {
		return vipzk_corpid_etype;
	}

	/**
	 * Comma-separated corp=etype1|etype2 pairs are flattened into corp_etype strings in input
	 * order. For example, "C1=A|B,C2=X" becomes [C1_A, C1_B, C2_X]. The corp part is trimmed but
	 * each etype is not, duplicates are kept, and null or "" sets the list to null.
	 */
	public void setVipzk_corpid_etype(String vipzk_corpid_etype) {
		if (StringUtils.isEmpty(vipzk_corpid_etype)) {
			this.vipzk_corpid_etype = null;
			return;
		}
		
		this.vipzk_corpid_etype = new ArrayList<String>();
		String[] ss = vipzk_corpid_etype.split(",");
		for(int i=0;i<ss.length;i++) {
			String[] sss = ss[i].split("=");
			if (sss.length > 1) {
				// The pipe is escaped because split takes a regular expression. A bare "|" matches
				// the empty string and would cut the value between every character.
				String[] etypes = sss[1].split("\\|");
				for(int j=0; j<etypes.length; j++) {
					this.vipzk_corpid_etype.add(sss[0].trim()+"_"+etypes[j].toString());
				}		       	
			}
		}
	}

	/**
	 * 单独指定某些ETYPE组合互斥
	 * @return
	 */
	public String getCombobest_etype() {
		return combobest_etype;
	}

	public void setCombobest_etype(String combobest_etype) {
		this.combobest_etype = combobest_etype;
	}

	/**
	 * 单独指定某些支付方式是否支付送券，get_ptype,ptype1|ptype2|ptype3
	 * @return
	 */
	public List<String> getPaygain_ptype() {
		return paygain_ptype;
	}

	/**
	 * The string is split on commas only, and each non-empty piece is kept whole and untrimmed.
	 * "P1,,P2" gives [P1, P2], and "G,P1|P2" gives [G, P1|P2]. Null or "" sets the list to null,
	 * and a piece of only spaces is kept because StringUtils.isEmpty treats it as non-empty.
	 */
	public void setPaygain_ptype(String paygain_ptype) {
		if (StringUtils.isEmpty(paygain_ptype)) {
			this.paygain_ptype = null;
			return;
		}
		
		this.paygain_ptype = new ArrayList<String>();
		String[] ss =  paygain_ptype.split(",");
		for(String s:ss){
			if (!StringUtils.isEmpty(s)) {
				this.paygain_ptype.add(s);
			}
		}
	}

	/**
	 * 单独指定某些支付方式是否支付送券
	 * @return
	 */
	public Map<String, String> getSpecgain_ptype() {
		return specgain_ptype;
	}

	/**
	 * Pairs are parsed as in setDimen_sumflag, except that the pipes in each value become commas.
	 * For example, "G1=P1|P2" maps G1 to "P1,P2". Null or "" leaves the field null.
	 */
	public void setSpecgain_ptype(String specgain_ptype) {
		if (StringUtils.isEmpty(specgain_ptype)) {
			this.specgain_ptype = null;
			return;
		}
		
		this.specgain_ptype = new HashMap<String,String>();
		String[] ss = specgain_ptype.split(",");
		for(int i=0;i<ss.length;i++) {
			String[] sss = ss[i].split("=");
			if (sss.length > 1) {
				this.specgain_ptype.put(sss[0].trim(),sss[1].replaceAll("\\|", ","));		       	
			}
		}
	}
    
    /**
     * Every field declared on the runtime class that is not final is put into a JSON object under
     * its field name, holding its raw value: null, a boxed number, a String, a List or a Map. The
     * static final codes are skipped. Field.get can read the package-private fields because the
     * reflective call is made from within this class. The declared Exception covers the
     * IllegalAccessException that Field.get can throw.
     */
    public JSONObject showConfig() throws Exception {
    	JSONObject json = new JSONObject();    	
		Field[] fields = this.getClass().getDeclaredFields();
		for(Field fld :fields) {
			if (!Modifier.isFinal(fld.getModifiers()) ) {
				json.put(fld.getName(),fld.get(this));
			}
		}
    	return json;
    }
    
	/**
	 * Builds a fresh instance, not the Spring bean. For each non-final field it looks for
	 * "calnotor.ompevent.calcconfig." plus the lowercased field name first, then the field name as
	 * written; if neither key exists, the default stays.
	 */
	public static CalcConfig newObjectFromProperties(Properties prop) throws Exception  {
            
		// A fresh object starts with every declared default, so only keys present in prop override
		// anything. Because it is created with new, getClass() is exactly CalcConfig and the loop
		// sees only this class's fields.
		CalcConfig cfg = new CalcConfig();

		Field[] fields = cfg.getClass().getDeclaredFields();
		for(Field fld :fields) {
			
			if (!Modifier.isFinal(fld.getModifiers()) ) {
			
			   String prix = "calnotor.ompevent.calcconfig.";
			   
	           // 先按小写字段名查找，找不到再按原字段名查找
	           String key = prix + fld.getName().toLowerCase();

	           // For the field ruleFilter, the key "calnotor.ompevent.calcconfig.rulefilter" is
	           // tried first, then "calnotor.ompevent.calcconfig.ruleFilter". When both exist, the
	           // lowercase one wins.
	           boolean exist=prop.containsKey(key);
	           if ( !exist ) {
	        	   key = prix + fld.getName();
	        	   exist=prop.containsKey(key);
	           }
	           
	           if ( exist ) {
	        	   // The property value goes to SpringBeanFactory.setBeanFieldValue as the raw
	        	   // string read from prop. A field whose key is absent keeps its default.
	        	   SpringBeanFactory.setBeanFieldValue(cfg,fld,prop.getProperty(key));
	           }			   
			}
		}
		
		return cfg;
	}
	
	/**
	 * This returns the same field as getIsmatchscd.
	 */
	public boolean isIsmatchscd() {
		return ismatchscd;
	}

	public boolean isExcByLevel() {
		return excByLevel;
	}

	public String getConsscopemode() {
		return consscopemode;
	}

	public void setConsscopemode(String consscopemode) {
		this.consscopemode = consscopemode;
	}

	public void setExcByLevel(boolean excByLevel) {
		this.excByLevel = excByLevel;
	}

	public int getRuleFilter() {
		return ruleFilter;
	}

	public void setRuleFilter(int ruleFilter) {
		this.ruleFilter = ruleFilter;
	}

	public int getRuleCached() {
		return ruleCached;
	}

	public void setRuleCached(int ruleCached) {
		this.ruleCached = ruleCached;
	}

	public String getCustService() {
		return custService;
	}

	public void setCustService(String custService) {
		this.custService = custService;
	}

	public String getPointService() {
		return pointService;
	}

	public void setPointService(String pointService) {
		this.pointService = pointService;
	}

	public int getReturnMode() {
		return returnMode;
	}

	public void setReturnMode(int returnMode) {
		this.returnMode = returnMode;
	}

	public List<String> getMatchDimen() {
		return matchDimen;
	}

	/**
	 * The default list is replaced with a new one, in which each element is split on commas and
	 * flattened without trimming. For example, ["A,B","C"] gives [A, B, C], and the caller's list
	 * itself is not kept. Empty pieces between commas, as in "A,,B", stay as empty strings.
	 * Passing null stores null rather than restoring the defaults.
	 */
	public void setMatchDimen(List<String> matchDimen) {
		if (matchDimen != null) {
			this.matchDimen = new ArrayList<>();
			for(String key : matchDimen) {
				String[] ss = key.split(",");
				for(String s : ss) {
					this.matchDimen.add(s);
				}
			}
		}
		else {
			this.matchDimen = matchDimen;
		}
	}

	public int getSplitCached() {
		return splitCached;
	}

	public void setSplitCached(int splitCached) {
		this.splitCached = splitCached;
	}

	public int getBindVariable() {
		return bindVariable;
	}

	public void setBindVariable(int bindVariable) {
		this.bindVariable = bindVariable;
	}

	public int getCouponAllot() {
		return couponAllot;
	}

	public void setCouponAllot(int couponAllot) {
		this.couponAllot = couponAllot;
	}

	public String getMatchLevel() {
		return matchLevel;
	}

	public void setMatchLevel(String matchLevel) {
		this.matchLevel = matchLevel;
	}

	public int getIscompare() {
		return iscompare;
	}

	public void setIscompare(int iscompare) {
		this.iscompare = iscompare;
	}

	public boolean getIsmatchscd() {
		return ismatchscd;
	}

	public void setIsmatchscd(boolean ismatchscd) {
		this.ismatchscd = ismatchscd;
	}

	public String getPaybackoricid() {
		return paybackoricid;
	}

	public void setPaybackoricid(String paybackoricid) {
		this.paybackoricid = paybackoricid;
	}

	public String getCouponpayYh() {
		return couponpayYh;
	}

	public void setCouponpayYh(String couponpayYh) {
		this.couponpayYh = couponpayYh;
	}

	public String getJfbsmode() {
		return jfbsmode;
	}

	public void setJfbsmode(String jfbsmode) {
		this.jfbsmode = jfbsmode;
	}

	public String getIsaccount() {
		return isaccount;
	}

	public void setIsaccount(String isaccount) {
		this.isaccount = isaccount;
	}

	public String getConspri() {
		return conspri;
	}
	
	/**
	 * Splits conspri on commas into a fixed-size list, so add or remove throws
	 * UnsupportedOperationException. The default "50,30,30,10,5" gives the five strings [50, 30,
	 * 30, 10, 5], not numbers. A null conspri makes split throw NullPointerException.
	 */
	public List<String> getConspriList() {
		return Arrays.asList(conspri.split(","));
	}

	public void setConspri(String conspri) {
		this.conspri = conspri;
	}

	public String getOrdertoken() {
		return ordertoken;
	}

	public void setOrdertoken(String ordertoken) {
		this.ordertoken = ordertoken;
	}

	public String getAeongrantremove() {
		return aeongrantremove;
	}

	public void setAeongrantremove(String aeongrantremove) {
		this.aeongrantremove = aeongrantremove;
	}

	public String getAccntService() {
		return accntService;
	}

	public void setAccntService(String accntService) {
		this.accntService = accntService;
	}

	public String getItemflag_supetype() {
		return itemflag_supetype;
	}

	public void setItemflag_supetype(String itemflag_supetype) {
		this.itemflag_supetype = itemflag_supetype;
	}

	public String getItemflag_expetype() {
		return itemflag_expetype;
	}

	public void setItemflag_expetype(String itemflag_expetype) {
		this.itemflag_expetype = itemflag_expetype;
	}

	public String getItemflag_expptype() {
		return itemflag_expptype;
	}

	public void setItemflag_expptype(String itemflag_expptype) {
		this.itemflag_expptype = itemflag_expptype;
	}

	public String getPrecisionmode() {
		return precisionmode;
	}

	public void setPrecisionmode(String precisionmode) {
		this.precisionmode = precisionmode;
	}

	public String getDiscountmode() {
		return discountmode;
	}

	public void setDiscountmode(String discountmode) {
		this.discountmode = discountmode;
	}

	public boolean isSameCust() {
		return sameCust;
	}

	public void setSameCust(boolean sameCust) {
		this.sameCust = sameCust;
	}

	public int getLevelCount() {
		return levelCount;
	}

	public void setLevelCount(int levelCount) {
		this.levelCount = levelCount;
	}

	public long getEnt_id() {
		return ent_id;
	}

	public void setEnt_id(long ent_id) {
		this.ent_id = ent_id;
	}

	public String getJfjdmode() {
		return jfjdmode;
	}
	
	/**
	 * jfjdmode may hold two comma-separated modes, and this returns the first one trimmed. "1,0"
	 * gives "1", and a single value such as " 1 " gives "1". Anything after a second comma is
	 * ignored.
	 */
	public String getJfjdmodeForSale() {
		String[] modes= jfjdmode.split(",");
		if(modes.length>1) {
			return modes[0].trim();	
		}
		
		return jfjdmode.trim();
	}
	
	/**
	 * Returns the trimmed second comma-separated mode, so "1,0" gives "0" and ",1" gives "1". With
	 * no second value it falls back to "0" whatever the single value is, so "1" gives "0".
	 */
	public String getJfjdmodeForBack() { 
		String[] modes= jfjdmode.split(",");
		if(modes.length>1) {
			return modes[1].trim();
		}
		
		return "0";
	}

	public void setJfjdmode(String jfjdmode) {
		this.jfjdmode = jfjdmode;
	}

	public String getAllotGroup() {
		return allotGroup;
	}

	public void setAllotGroup(String allotGroup) {
		this.allotGroup = allotGroup;
	}

	public String getReturnBenifitCoupon() {
		return returnBenifitCoupon;
	}

	public void setReturnBenifitCoupon(String returnBenifitCoupon) {
		this.returnBenifitCoupon = returnBenifitCoupon;
	}

	public String getReturnMoneyCoupon() {
		return returnMoneyCoupon;
	}

	public void setReturnMoneyCoupon(String returnMoneyCoupon) {
		this.returnMoneyCoupon = returnMoneyCoupon;
	}

	public String getCalcnofinduserule() {
		return calcnofinduserule;
	}

	public void setCalcnofinduserule(String calcnofinduserule) {
		this.calcnofinduserule = calcnofinduserule;
	}

	public String getItemflag_qtyrecalc() {
		return itemflag_qtyrecalc;
	}

	public void setItemflag_qtyrecalc(String itemflag_qtyrecalc) {
		this.itemflag_qtyrecalc = itemflag_qtyrecalc;
	}

	public String getCalczszexclude() {
		return calczszexclude;
	}

	public void setCalczszexclude(String calczszexclude) {
		this.calczszexclude = calczszexclude;
	}

	public String getZbcover_corp() {
		return zbcover_corp;
	}

	public void setZbcover_corp(String zbcover_corp) {
		this.zbcover_corp = zbcover_corp;
	}

	public String getMonthdays() {
		return monthdays;
	}

	public void setMonthdays(String monthdays) {
		this.monthdays = monthdays;
	}

	public Map<String, String> getExclalias() {
		return exclalias;
	}

	/**
	 * Parsing matches setSpecgain_ptype: keys are trimmed and pipes in values become commas.
	 * "E1=a|b,E2=c" gives {E1=a,b, E2=c}. Pairs without a value are dropped, and null or "" sets
	 * the map to null.
	 */
	public void setExclalias(String exclalias) {
		if (StringUtils.isEmpty(exclalias)) {
			this.exclalias = null;
			return;
		}
		
		this.exclalias = new HashMap<String,String>();		
		String[] ss = exclalias.split(",");
		for(int i=0;i<ss.length;i++) {
			String[] sss = ss[i].split("=");
			if (sss.length > 1) {
				this.exclalias.put(sss[0].trim(),sss[1].replaceAll("\\|", ","));		       	
			}
		}
	}

	public Map<String, String> getExclexcep() {
		return exclexcep;
	}

	/**
	 * Uses the same parsing as setExclalias, replacing the whole map each call. "E1=A|B" maps E1
	 * to "A,B", and an empty input clears the map to null.
	 */
	public void setExclexcep(String exclexcep) {
		if (StringUtils.isEmpty(exclexcep)) {
			this.exclexcep = null;
			return;
		}
		
		this.exclexcep = new HashMap<String,String>();		
		String[] ss = exclexcep.split(",");
		for(int i=0;i<ss.length;i++) {
			String[] sss = ss[i].split("=");
			if (sss.length > 1) {
				this.exclexcep.put(sss[0].trim(),sss[1].replaceAll("\\|", ","));		       	
			}
		}
	}

	public String getAllowAsyncBackAccnt() {
		return allowAsyncBackAccnt;
	}

	public void setAllowAsyncBackAccnt(String allowAsyncBackAccnt) {
		this.allowAsyncBackAccnt = allowAsyncBackAccnt;
	}

	public String getGainneedactive() {
		return gainneedactive;
	}

	public void setGainneedactive(String gainneedactive) {
		this.gainneedactive = gainneedactive;
	}

	public boolean isSafereversemode() {
		return safereversemode;
	}

	public void setSafereversemode(boolean safereversemode) {
		this.safereversemode = safereversemode;
	}

	public String getOrder_expetype() {
		return order_expetype;
	}

	public void setOrder_expetype(String order_expetype) {
		this.order_expetype = order_expetype;
	}

	public boolean isForceorgscopemode() {
		return forceorgscopemode;
	}

	public void setForceorgscopemode(boolean forceorgscopemode) {
		this.forceorgscopemode = forceorgscopemode;
	}

	public String getComparejfbs_etype() {
		return comparejfbs_etype;
	}

	/**
	 * The comma-separated list is stored as the raw string, and no splitting happens in this
	 * class.
	 */
	public void setComparejfbs_etype(String comparejfbs_etype) {
		this.comparejfbs_etype = comparejfbs_etype;
	}

	public boolean isEnableorderext() {
		return enableorderext;
	}

	public void setEnableorderext(boolean enableorderext) {
		this.enableorderext = enableorderext;
	}

	public int getCouponusebatch_maxzs() {
		return couponusebatch_maxzs;
	}

	public void setCouponusebatch_maxzs(int couponusebatch_maxzs) {
		this.couponusebatch_maxzs = couponusebatch_maxzs;
	}

	public String getSinglecouponpay() {
		return singlecouponpay;
	}

	public void setSinglecouponpay(String singlecouponpay) {
		this.singlecouponpay = singlecouponpay;
	}

	public boolean getReturnonlyordercenter() {
		return returnonlyordercenter;
	}

	public void setReturnonlyordercenter(boolean returnonlyordercenter) {
		this.returnonlyordercenter = returnonlyordercenter;
	}

	public int getGaintime() {
		return gaintime;
	}

	public void setGaintime(int gaintime) {
		this.gaintime = gaintime;
	}

	public boolean isLadderzkprecision() {
		return ladderzkprecision;
	}

	public void setLadderzkprecision(boolean ladderzkprecision) {
		this.ladderzkprecision = ladderzkprecision;
	}

	public String getUnzsz_etype() {
		return unzsz_etype;
	}

	/**
	 * Stored as given, without the parsing applied to the map and list settings.
	 */
	public void setUnzsz_etype(String unzsz_etype) {
		this.unzsz_etype = unzsz_etype;
	}
	
	
}
