/*
 * Collects string codes in nested constant interfaces: event module ids, exception-bill module
 * ids, bill-number prefixes, rule module ids, item types for group and promotion sets, and one
 * expression time type. The values are strings, so callers compare them with equals. The same code
 * can mean different things in different groups, so a value must be read together with its group.
 */
package com.calnotor.omp.work.componet.popmodel;

public interface ModelConstant {
	public interface EventModuleid {	
		public static final String COMBO = "6002201";		// 联合定价套装
		public static final String COMBOZJ = "6002202";		// 可调整的套装
		public static final String PREFE = "6002203";		// 商品促销
		public static final String PAYZS = "6002204";		// 付款满赠
		/**
		 * PAYZK and DPZK carry the same codes as RuleModuleid.FKFS and FKSGFS.
		 */
		public static final String PAYZK = "6001227";		// 付款方式打折
		public static final String DPZK = "6001228";		// 支付券打折
		public static final String YHZJ = "6002206";		// 优惠金额累计
		public static final String CQGB = "6002207";		// 超期过保
		public static final String YJHX = "6002208";		// 预计回笼
		public static final String YHHG = "6002211";	// 优惠换购	
		public static final String CXFT = "6002102";	// 促销FT 
		public static final String COMBPOP = "6002213";	// 组合购 
		public static final String CXTAG = "6002214";	// 任意组合DS
		public static final String JFHG = "6004104";	// 积分换购
		public static final String JFBS = "6002282";	// 积分倍赠
		public static final String FQCX = "6006106";	// 发券促销
		/**
		 * This is the same code as COMBO, so a value check cannot tell these two apart.
		 */
		public static final String BASEJFBS = "6002201";	//基础积分倍赠EVTPOP
		/**
		 * CUSTTYPEVIP here and CUSTTYPEVIP in EventBillno share a name but not a value: this one
		 * is a code, and that one is a bill-number prefix ending in a hyphen.
		 */
		public static final String CUSTTYPEVIP="6001171";	//基础客户类型VIP
		public static final String VIP="6002271";	//基础储值卡扣金额积分
		public static final String CUSTTYPEPOINT="6001181";	//基础客户类型POINT
		public static final String POINTBASE="6002281";	//基础积分特殊规则
		public static final String COUPON_ZKQ="6006004";	//样板折扣券满赠
		public static final String COUPON_MJQ="6006005";	//样板消费满赠
		public static final String GOLD = "6001213";	// 兑奖次数统计
		/**
		 * The AB codes run from 6001221 to 6001226 and continue into PAYZK and DPZK at 6001227 and
		 * 6001228.
		 */
		public static final String ABJYHJ = "6001221";	// AB减优惠券
		public static final String ABJDZ = "6001222";	// AB减打折
		public static final String ABJLJ = "6001223";	// AB减累计
		public static final String ABSYHJ = "6001224";	// AB赠优惠券
		public static final String ABSDZ = "6001225";	// AB赠打折
		public static final String ABSLJ = "6001226";	// AB赠累计
		
		/**
		 * From here the codes run from 6001230 to 6001252, except RANDCUT and TG, which are in the
		 * 60022xx range. No name in this group uses 6001245 to 6001248.
		 */
		public static final String MJNTH = "6001230";	// 满减翻倍
		public static final String MZNTH = "6001231";	// 满赠翻倍
		public static final String YHJNTH = "6001232";	// 优惠劵翻倍
		public static final String DBJOPN = "6001233";	// 多比价OPEN
		public static final String MJOPN = "6001234";	// 满减OPEN
		public static final String MZOPN = "6001235";	// 满赠OPEN
		public static final String TYZK = "6001236";	// 统一折扣
		public static final String CLXHZK = "6001237";	// 超量销货折扣
		public static final String CLBXHZK = "6001238";	// 超量不销货折扣
		public static final String YKJOPN = "6001249";	// 优惠卡OPEN
		public static final String NMH = "6001239";	// 扭蛋机互动
		public static final String NJJHG = "6001240";	// 扭蛋机换购
		public static final String NMZ = "6001241";	// 扭蛋机满赠
		public static final String NMJ = "6001242";	// 扭蛋机满减
		public static final String NMEYH = "6001243";	// 扭蛋机二元化
		public static final String NMFIGT = "6001244";	// 新门店N元换购
		public static final String PREFESC = "6001250";	// 第二价结算
		public static final String PREFEPL = "6001251";	// 第三价项目
		public static final String RANDCUT = "6002235";	// 随机减折
		public static final String TG = "6002236";	 // 挑赠
		public static final String SETAMT = "6001252"; //协议金额模式
		
	}
	
	/**
	 * 异常单据交易编号
	 */
	public static interface ExcepEventModuleid {
		
		/**
		 * These three consecutive codes, 6002288 to 6002290, appear in no other group here.
		 */
		public static final String PLEN = "6002288";		// 枚举积分计算异常单
		public static final String CANC = "6002289";		// 积分回冲异常单
		public static final String STOP = "6002290";		// 不进行促销异常单
		
	}
	
	/**
	 * 前缀标识
	 */
	public static interface EventBillno {
		
		public static final String CUSTTYPEVIP = "CONSVIP-";		// 基础数据|会员
		public static final String CUSTTYPEPOINT = "CONSPOINT-";		// 基础数据|积分
		
	}
	
	/**
	 * 规则类型枚举
	 */
	public static interface RuleModuleid {

		/**
		 * Codes 6001201 to 6001210 run in order. FKFS, FKSGFS and ZFZSQ follow at 6001227 to
		 * 6001229, and the first two are shared with EventModuleid.
		 */
		public static final String JJG = "6001201";		// 基础价格规则-(需创建新门店)
		public static final String ZKG = "6001202";		// 基础折扣规则-(需创建新门店)
		public static final String YHM = "6001203";		// 基础优惠码规则-(需创建新门店)
		public static final String FQ = "6001204";		// 基础分期规则 
		public static final String MJ = "6001205";		// 基础满减规则 - 套餐使用
		public static final String GIFT = "6001206";	// 基础赠品规则
		public static final String MD = "6001207";		// 基础满打规则
		public static final String MH = "6001208";		// 基础满换规则
		public static final String MZ = "6001209";		// 满赠
		public static final String JF = "6001210";		// 积分
		public static final String FKFS = "6001227";	// 付款方式
		public static final String FKSGFS = "6001228";	// 付款售光方式
		public static final String ZFZSQ = "6001229";	// 付款赠送券
		
	}
	
	public static interface groupsetmodel {
		
		/**
		 * Barcode is 6 here but 7 in Popsetmodel, while GBID is 1 in both, so codes from the two
		 * sets are not interchangeable.
		 */
		public static final String GBID = "1";		// 商品
		public static final String BRAND = "2";		// 品牌
		public static final String CATE = "3";		// 商品大分类
		public static final String GBBARCODE = "6";	// 商品条码
		
	}
	
	public static interface Popsetmodel {
		
		public static final String GBID = "1";		// 商品
		public static final String COMB = "2";		// 套装
		public static final String SUP = "3";		// 供应商
		public static final String GBBARCODE = "7";	// 商品条码
		
	}
	
	/**
	 * 表达式时间类型
	 * 
	 */
	public static interface cyclictype {
		/**
		 * PopEventGlodPopConvert sets rulecyclictype to "0" directly rather than using this value.
		 */
		public static final String ALL = "3";		// 不分时间
	}
	
}
