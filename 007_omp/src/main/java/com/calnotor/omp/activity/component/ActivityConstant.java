package com.calnotor.omp.activity.component;

import java.util.HashMap;
import java.util.Map;

public interface ActivityConstant {
	/**
	 * 活动类型
	 */
	public interface ActivityType {
		//1：抢购活动
		String BUY = "1";
		//2：抢单活动
		String ROB = "2";
		/**
		 * Codes 3 to 6 carry no label here; callers compare by these string values, so the strings
		 * themselves must not change.
		 */
		String TAKE = "3";
		String JF = "4";
		String JFBUY = "5";
		String JFGIFT = "6";
		//7：首次订阅
		String SUBSCRIBE = "7";
		//8：积分换购
		String JFBUYGIFT = "8";
		//9：选择兑换
		String OPTIONGIFT = "9";
	}
	
	/**
	 * activity_order表的订单状态
	 * N：新建待支付
	 * Y:已支付订单完成
	 */
	public interface OrderStatus {
		// 新建未支付
		String NEW = "N";
		// 支付完成
		String OK = "Y";
		// 取消订单
		String CANCEL = "C";
		//自动取消订单
		String AUTOCANCEL = "A";
		// 支付积分预占准备提货
		String JFPAYED = "P";
		// 申请退款
		String RETURN = "R";
		// 准备提货
		String WAITFORTAKE= "G";
		//待快递
		String WAITFOREXPRESS= "M";
		//快递已发
		String DELIVERED= "S";
		//撤销
		String REVERSE= "T";
		//退款完成
		String PAYBACK="F";
		//部分退款完成
		String PARTBACK = "E";
		//处理中
		String Processing = "W";
	}
	
	public interface AssembleOrderStatus {
		//拼团完成可提货
		String OK = "Y";
		//拼团失败待处理
		String CANCEL= "C";
		//拼团中
		String JOINING= "J";
		//待提货
		String WAITFORTAKE= "G";
		//拼团流标
		String NEEDOVER="X";
		//撤销(冻结已发货)
		String REVERSE= "T";
	}
	
	/**
	 * 券组编码：GRP_CODE
	 * 01:积分
	 * 02:券
	 * 03:余额
	 * 04:单笔充值优惠赠送
	 * 05:满足规则赠送
	 * 06:满足消费赠送
	 * 07:满足短信赠送
	 */
	public interface  CustAccntGroup{
		//账务分组(01:积分)
		String Point = "01";
		//账务分组(02:券)
		String Coupon = "02";
		//账务分组(03:余额)
		String Balance = "03";
		//账务分组(04:单笔充值优惠赠送)
		String CZ = "04";
		//账务分组(05:满足规则赠送)
		String Rule = "05";
		//账务分组(06:满足消费赠送)
		String XF = "06";
		//账务分组(07:满足短信赠送)
		String DX = "07";
		//券包
		String CouponPackage="08";
	}
	
	/**
	 * Base value for order serial numbers, kept as a long.
	 */
	public interface order_seq{
		//设置订单流水号
		long TOPSEQ = 10000L;
	}
	
	//营销活动状态
	public interface ActivityStatus{
		//未开始
		String NEW = "N";
		//已取消
		String CANCEL = "C";
		//已结束
		String OVER = "O";
		//未结束
		String END = "Q";
	}
	
	//促销类型
	public interface PromotionTypeCode{
		//特价
		String Face = "01";
		//打折
		String discount = "02";
		//订金
		String balance = "03";
		//权益
		String rights = "04";
		//券包
		String cpackage = "05";
	}
	
	//兑换方式
	public interface ExchangeMode{
		//自提
		String SelfTake="1";
		//快递
		String Express="2";
		//电子券
		String eCoupon = "3";
		//换购
		String changeGift = "4";
	}
	

	/**
	 * Indexed from Sunday at 0 up to Saturday at 6.
	 */
	public final String [] WEEKNAME = {"周日","周一","周二","周三","周四","周五","周六"};
	
	//营销活动账户类型ACCNT_OP
	@Deprecated
	public static Map<String,String> ActivityAccntOp = new HashMap<String, String>(){
		{
			// Several activity types share account op "84", so this map cannot be inverted to
			// recover the activity type.
			put(ActivityType.BUY, "81");
			put(ActivityType.ROB, "82");
			put(ActivityType.TAKE, "83");
			put(ActivityType.JF, "84");
			put(ActivityType.JFBUY, "85");
			put(ActivityType.JFGIFT, "84");
			put(ActivityType.SUBSCRIBE, "84");
			put(ActivityType.JFBUYGIFT, "84");
		}
	};
	
	/**
	 * Only some order statuses have a display name; lookups for the others return null.
	 */
	public static Map<String,String> OrderStatusName = new HashMap<String, String>(){
		{
			put(OrderStatus.NEW,"订单提交");
			put(OrderStatus.OK,"订单完成");
			put(OrderStatus.CANCEL,"顾客取消订单");
			put(OrderStatus.AUTOCANCEL,"超过支付时间自动取消");
			put(OrderStatus.JFPAYED,"订单提交");
			put(OrderStatus.RETURN,"申请退款");
			put(OrderStatus.PARTBACK,"部分退款");
			put(OrderStatus.PAYBACK,"退款完成");
		}
	};
}
