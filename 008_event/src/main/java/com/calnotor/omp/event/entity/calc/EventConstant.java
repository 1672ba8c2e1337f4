/*
 * Gathers the string codes and lookup tables that the event calculation code compares against:
 * policy names, calculation modes, item flags, account groups, refund and status codes, cache key
 * prefixes and property key prefixes. Every field declared in an interface is implicitly public,
 * static and final, and every nested interface is implicitly public and static, so members without
 * modifiers, such as SellItemFlag, are reachable like the rest. The maps are filled once in
 * double-brace initializers, each an anonymous HashMap subclass; final fixes only the reference,
 * so a put elsewhere would change the table for every caller.
 */
package com.calnotor.omp.event.entity.calc;

import java.util.HashMap;
import java.util.Map;

public interface EventConstant {

	/**
	 * Keyed only by Y, N and G; any other key, including lowercase y, returns null because HashMap
	 * keys are case-sensitive.
	 */
	public static final Map<String, String> CouponIsCash = new HashMap<String, String>() {
		{
			put("Y", "2");
			put("N", "1");
			put("G", "G");
		}
	};
	
	/**
	 * Key equals value in this and the other POLICY maps, so they act as membership tests on
	 * policy codes; each value matches an EventPolicy constant, and this set is POLICY_PREFE
	 * without DISCOUNT.
	 */
	public static final Map<String, String> POLICY_DISCOUNT = new HashMap<String, String>() {
		{
			put("PREFE", "PREFE");
			put("PRICE", "PRICE");
		}
	};
	
	public static final Map<String, String> POLICY_PREFE = new HashMap<String, String>() {
		{
			put("PREFE", "PREFE");
			put("PRICE", "PRICE");
			put("DISCOUNT", "DISCOUNT");
		}
	};
	
	public static final Map<String, String> POLICY_VIP = new HashMap<String, String>() {
		{
			put("VIP", "VIP");
			put("VIPE", "VIPE");
		}
	};

	public static final Map<String, String> POLICY_GRANT = new HashMap<String, String>() {
		{
			put("GRANT", "GRANT");
			put("AEONCOUPON", "AEONCOUPON");
			put("AEONGRANTYH", "AEONGRANTYH");
			put("ERPVIP", "ERPVIP");
			put("GRANTSY", "GRANTSY");
		}
	};
	
	/**
	 * Identity map over group codes 01 to 07, which match AccountGroup POINT through DXJF; PARK
	 * (09) and the non-numeric groups VALIDAMT, A and B are not keys, so containsKey is false for
	 * them.
	 */
	public static final Map<String,String> AccountGroupSelfMap = new HashMap<String, String>(){{
		put("01", "01");
		put("02", "02");
		put("03", "03");
		put("04", "04");
		put("05", "05");
		put("06", "06");
		put("07", "07");
	}};
	
	public static final Map<String,String> AccountPointName = new HashMap<String, String>(){{
		put("JFA", "消费积分");
		put("JFB", "倍享积分");
		put("JFE", "身份积分");
	}};
	
    /**
     * Each prefix ends with a colon so an identifier can be appended directly, for example ORDER
     * plus 123 gives OMP:ORD:123.
     */
    public interface CachePrefix {

		String ORDER = "OMP:ORD:";
		String ITEM = "OMP:ITM:";
		String COPUSE = "OMP:USE:";
		String COPBATCH = "OMP:CBT:";
		String NOOAY = "OMP:NPAY:";
		String SCOPEPAY = "OMP:SPAY:";
		String RESCP = "OMP:RCP:";
		String ORDSCENE = "OMP:SCENE:";
		String KHPAY = "OMP:KHPAY:";
		String RTNPAY = "OMP:RTNPAY:";
		String TAGRELY = "OMP:TAGRELY:";
		String RANDOM = "OMP:RANDOM:";
		String GAINACTIVE = "OMP:ACTIVE:";
		String GAINFINISH = "OMP:FINISH:";
	}
    
    public static final String PREFIX_RMB = "RMB-";
    public static final String PREFIX_BATCH="BATCH";
    public static final String OFFLINE_CID = "OFFLINE";
    public static final String REFUND_FIXPAY = "0666";
    
    /**
     * Values are BackReturn codes chosen per account group: 02, 05 and 09 give YQKH, 01 and 07
     * give YJKH; groups 03, 04 and 06 have no entry and return null here, unlike in
     * AccountRefundTypeGain.
     */
    public static final Map<String, String> AccountRefundTypeUse = new HashMap<String, String>(){{
		put("02", "YQKH");
		put("05", "YQKH");
		put("01", "YJKH");
		put("07", "YJKH");
		put("09", "YQKH");
	}};
	
	/**
	 * Covers every group in AccountRefundTypeUse plus 03, 04 and 06: 02, 05 and 09 map to FQKH and
	 * every other key to JFKH, so a lookup of 03 returns JFKH.
	 */
	public static final Map<String, String> AccountRefundTypeGain = new HashMap<String, String>(){{
		put("01", "JFKH");
		put("02", "FQKH");
		put("03", "JFKH");
		put("04", "JFKH");
		put("05", "FQKH");
		put("06", "JFKH");
		put("07", "JFKH");
		put("09", "FQKH");
	}};
    
	public interface EventPolicy {

		String Combo = "COMBO";
		String Grant = "GRANT";
		String Share = "SHARE";
		String Prefe = "PREFE";
		String Vip = "VIP";
		String Freight = "FREIGHT";
		String PayDiscount = "PAYDISCOUNT";
		String CouponGain = "COUPONGAIN";
		String PointGain = "POINTGAIN";
		String PointGainBase = "POINTGAINBASE";
		String CouponUse = "COUPONUSE";
		String PointUse = "POINTUSE";
		/**
		 * Value is CouponUse joined by an underscore to the code of AccountGroup.BALANCE, so an
		 * equality test against CouponUse does not match it.
		 */
		String BalancUse = "COUPONUSE_03";
		String Gift = "GIFT";
		String PayGain = "PAYGAIN";
		String PointExchage = "POINTEXCH";
		String Erpvip = "ERPVIP";
		String PromoTion = "PROMOTION";
		String Random = "RANDOM";
		String Price = "PRICE";
		String DzcmGrantPA = "DZCMGRANTPA";
		String TagsGrantPA = "TAGSGRANTPA";
		String AeonCoupon = "AEONCOUPON";
		String AeonGrantzk = "AEONGRANTZK";
		String AeonCouponzk = "AEONCOUPONZK";
		String AeonGrantyh = "AEONGRANTYH";
		String AeonGrantPA = "AEONGRANTPA";
		String Grantsy = "GRANTSY";
		String VipE = "VIPE";
		String Discount = "DISCOUNT";
	}
	
	public interface PolicyType {
		String PointGainBase_Identity = "97162";
	}

	public interface ErrorCode {
		String ORDER_NO_REPEAT = "99999";
		String CACHE_INVALID = "88888";
		String ORDER_NOT_FOUND = "99998";
		String NEED_YHCODE = "99997";
		String SENDED = "99996";
		String BILLNOREPETE = "99995";
	}

	public interface SQLNameSpace {

		String CALC = "event.calc";
	}

	/**
	 * Single-character codes; SELPAY (3) is declared after AFFMGD (4), and all twelve values are
	 * distinct, so matching goes by value, not by declaration order.
	 */
	public static interface CalcMode {
		String NORMAL = "0";
		String SELPOP = "1";
		String PREPAY = "2";
		String AFFMGD = "4";
		String SELPAY = "3";
		String DELPREFE = "5";
		String GRANTSY = "6";
		String EXPPAY = "7";
		String CALCGIFT = "8";
		String NEEDAMT = "9";
		String COUPONPAY = "A";
		String COPONLINE = "B";
	}

	/**
	 * The fourteen values are distinct single characters and 6, A, C and F are not used, so a new
	 * flag stays distinct only with a character outside those listed.
	 */
	interface SellItemFlag {

		String GIFT = "0";
		String NORMAL = "1";
		String PUB = "2";
		String TMM = "3";
		String DZCM = "4";
		String DZCMPOP = "5";
		String JFHG = "7";
		String JJG = "8";
		String YHM = "9";
		String NOPOP = "Z";
		String EXTJJG = "B";
		String YJHX = "G";
		String DZCMPART = "D";
		String DZCMQTY = "E";
	}

	public static interface CalcScene {

		String Single = "SINGLE";
		String Collect = "COLLECT";
		String Gain = "GAIN";
		String UseRule = "USERULE";
	}

	/**
	 * Gain holds GAIN here and in CalcScene, so the string alone does not show which of the two
	 * sets it came from.
	 */
	public static interface ConsumeScene {

		String Consume = "CONSUME";
		String Reverse = "REVERSE";
		String ReverseEnd = "REVERSE-END";
		String Gain = "GAIN";
		String Repeat = "REPEAT";
	}

	public interface EventLimit {

		String MODE_ITEM = "ITEM";
		String MODE_POLY = "POLY";
		String CONSDAY = "CONSDAY";
		String CONSTOT = "CONSTOT";
		String EVTSDAY = "EVTSDAY";
		String EVTSTOT = "EVTSTOT";
		String INMARKET = "INMARKET";
		/**
		 * The name INHQ and its value GLOBAL differ; comparisons must use GLOBAL.
		 */
		String INHQ = "GLOBAL";
	}
	
	public static interface InvoiceType {
		//销售
		public static final String SALE = "1";
		// 退货
		public static final String BACK = "4";
	}
	
	/**
	 * Mixes two-digit group codes with the non-numeric VALIDAMT, A and B; 08 is not defined.
	 */
	public static interface AccountGroup {
		//挂账设置账户组别--积分组
		String POINT = "01";
		//挂账设置账户组别--优惠券组
		String COUPON = "02";
		//挂账设置账户组别--余额组
		String BALANCE = "03";
		//挂账设置账户组别--成长值
		String GROWTH = "04";
		//挂账设置账户组别--优惠组
		String YH = "05";
		//积分消费
		String XF = "06";
		//积分账户组07
		String DXJF = "07";
		//有效消费金额
		String VALIDAMT = "VALIDAMT";
		//第三方分摊
		String THIRDALLOT = "A";
		//自己分摊
		String SELFALLOT = "B";
		//停车券
		String PARK = "09";
	}
	
	public static interface AccountMedia {
		//纸质
		public static final String PAPER = "1";
		//电子
		public static final String ELECTRONIC = "2";
	}
	
	interface BackReturn {

		String DKPAY = "DK";
		String SYTK = "SYTK";
		String KHTK = "KHTK";
		String KHPAY = "KH";
		String ZKKH = "ZKKH";
		String YFKH = "YFKH";
		String DKKH = "DKKH";
		String YQKH = "YQKH";
		String YJKH = "YJKH";
		String FQKH = "FQKH";
		String JFKH = "JFKH";
	}
	
	public static interface UseStatus {
		//抵扣使用
		public static final String DEDUCT = "5";
		//消费使用
		public static final String CONSUME = "6";
		//退货使用
		public static final String REFUND = "7";		
		//纸质使用
		public static final String PAPER = "8";		
	}
	
	public static interface RefundZero {
		public static final String SETZERO = "Y";
		public static final String NOTZERO = "T";
		public static final String NORMAL = "N";
	}
	
	public static interface RefundPayFlag {
		//补偿退款
		public static final String COMPENSATE = "1";
		//正常销退
		public static final String NORMAL = "2";
		//冲减款项
		public static final String DEDUCT = "3";
		//预付卡退款
		public static final String PREPAY = "4";
		//代退退款
		public static final String INSTEAD = "5";
	}
	
	public static interface ConsRak{
		public static final String ALL = "ALL";
		public static final String HALL = "HALL";
		public static final String NALL = "NALL";
	}
	//弹窗模式
	public static interface PopMode {
		//有效
		public static final String VALID = "0";
		//未执行
		public static final String NOT_EXECUTED = "1";
		//待选择
		public static final String TO_BE_CHOOSEN = "2";
		//被排斥/替换
		public static final String IS_EXCLUDED = "3";
	}
	
	//参与模式
	public static interface JoinMode {
		//可参与
		public static final String YES = "Y";
		//不可参与
		public static final String NO = "N";
		//排他参与
		public static final String EXCLUSIVE  = "E";
		//积分及赠送商品
		public static final String GIFT = "G";
		//不可参与积分及赠送商品
		public static final String NOGIFT = "H";
	}
	
	interface PointMulMode{
		//按原消费值积分
		String ORIGINAL = "0";
		//按消费值倍数积分
		String MULTIPLE = "1";
		//按消费值积分
		String ADD = "2";
		//按基础积分
		String BASE = "3";
		//按基础值积分
		String BASEADD = "4";
		//累计积分
		String BASEMIX = "5";
	}
	
	/**
	 * All but GRANTS end with a dot so a suffix can be appended to form the property name, for
	 * example GRANT_PRI plus X gives calnotor.ompevent.grantpri.X; GRANTS has no trailing dot.
	 */
	interface PropertyPrefix{
		String GRANTS = "calnotor.ompevent.grantgroup";
		String GRANT_PRI = "calnotor.ompevent.grantpri.";
		String GRANT_SCENE = "calnotor.ompevent.grantscene.";
		String ITEM_FLAG_ETYPE ="calnotor.ompevent.itemflag.exc_etype.";
		String ITEM_FLAG_PTYPE ="calnotor.ompevent.itemflag.exc_ptype.";
	}
	
	public static interface GainActiveStatus{
		//等待激活
		public static final String WAIT_ACTIVE = "N";
		//激活中		
		public static final String ACTIVING = "S";
		//激活错误		
		public static final String ERROR_ACTIVE = "E";
		//激活完成
		public static final String FINISH_ACTIVE = "Y";
	}
}
