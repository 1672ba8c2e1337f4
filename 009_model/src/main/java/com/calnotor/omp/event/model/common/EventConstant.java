package com.calnotor.omp.event.model.common;

/**
 * Codes are kept as strings, so compare them with equals and keep their exact text.
 */
public interface EventConstant {
	
	interface SQLNameSpace{
		
		String CALC = "event.calc";
	}
	
	
	interface EventPolicy {

		String PROMOTION = "PROMOTION";//  '场景化方案'
		String Combo = "COMBO";//  '促销方案'
		String Grant = "GRANT";//  '赠送方案'
		String Share = "SHARE";//  '分摊方案'
		String Prefe = "PREFE";//  '优惠方案'
		String Vip = "VIP";//  '会员方案'
		String Freight = "FREIGHT";//  '运费方案'
		String PayDiscount = "PAYDISCOUNT";//  '支付优惠'
		String CouponGain = "COUPONGAIN";//  '赠送优惠券(电子券)'
		String PointGain = "POINTGAIN";//  '积分商品赠送'
		String PointGainBase = "POINTGAINBASE";//  '积分赠送'
		String CouponUse = "COUPONUSE";//  '优惠券使用'
		String PointUse = "POINTUSE";//  '积分使用'
		String Gift = "GIFT";//  '礼品卡方案'
		String PayGain = "PAYGAIN";//  '支付赠送'
		String PointExchage = "POINTEXCH";//  '积分换购'
		String Erpvip = "ERPVIP";//  '会员折扣/Erp_vip'
		

	}

	/**
	 * Error codes are five-digit strings, not numbers.
	 */
	interface ErrorCode {
		String BILLNOREPETE = "99999";  //execute cmd
		String ORDERNOTFOUND = "99998"; //cannot find order
		String CACHINVALID = "88888";  // cache invalid
	}

	/**
	 * Account group codes are two-digit strings with a leading zero. Comparing them as integers
	 * would lose the exact text that is stored.
	 */
	interface AccountGroup{

		String POINT = "01";// '积分账户'
		String COUPON = "02";// '数值券'
		String BALANCE = "03";// '余额账户'
		String GROWTH = "04";// '成长值账户'
		String XF = "06";// '储值消费金额'
		String DXJF = "07";// '定向积分'

	}
}
