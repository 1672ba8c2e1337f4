/*
 * Holds the result of a sales calculation: run mode, result, bill id, processed sale detail,
 * freight split, gifts, excluded payments, used and gained coupons, payment lines and user-facing
 * warnings. Most members are plain getters and setters. Warnings are the only logic: addPopLose
 * gathers formatted messages, and pushPopLose hands them to a ServiceResponse and clears them. Any
 * number of addPopLose calls should therefore come before pushPopLose. The batch id is annotated
 * with Spring Data's @Transient, so that mapping leaves it out.
 */
package com.calnotor.omp.event.entity.calc;

import com.calnotor.ocp.common.entity.ServiceResponse;
import com.calnotor.ocp.common.language.MessageSourceHelper;
import com.calnotor.omp.event.entity.order.OrderMainBean;
import com.calnotor.omp.event.entity.order.OrderSellPayBean;

import java.util.ArrayList;
import java.util.List;

import org.springframework.data.annotation.Transient;

//外部系统返回支持bean
public class CalcOutputBean {
	//输出运算模式
	String calc_mode;
	//输出结果
	String calc_result;
	//输出客户交易号 对应 input 的shopcart_token
	String calc_billid;
	//输出引擎处理后销售数据
	String calc_scene;
	//是否需要二次计算 0 不需要计算
	String back_recalc;
	//输出计算传入的触发点id
	String calc_selpop;
	//返回销售数据
	OrderMainBean bill_detail;
	//输出运费分摊方式 00等比 11特惠 88指定 80不做特惠只做运费 20只传运费不参与运算
	String freight_pop_mode;
	//输出运费分摊金额 freight_pop_mode为11/88/20导入 80为运算后总和 当freight_pop_amount为null时不会处理freight_pop_amount
	double freight_pop_amount;
	//输出客户排除支付设置 PaymentObj.syscode、payment
	List<CalcOutputExceptPayBean> except_pays;
	//赠品信息
	List<CalcOutputGiftBean> gifts;
    //输出所有用过的优惠券信息 
	double coupon_media1;
	/**
	 * Both coupon_media fields are primitive doubles, so an unset value reads as 0.0, never null.
	 */
	double coupon_media2;
	/**
	 * No empty list is created by default, so this stays null until setCoupon_uses is called.
	 */
	List<CalcOutputCouponUsesBean> coupon_uses;
	//coupon_uses数据只有一个, 但是bill_detail.sell_payments中用了2个及以上的券组合, 为true用bill_detail.sell_payments中只取金额最大的券
	String coupon_uses_only_max;
	//输出所有获得的优惠券信息
	List<CalcOutputCouponGainBean> coupon_gain;
	//销售数据存在多种付款方式
	List<OrderSellPayBean> sell_payments;
	//输出弹出错误信息
	List<String> poplose;
	//计算写BIDC日志采用的批次号
	@Transient
	String batchid;
	//部分退货
	boolean partrefund;
	
	//添加弹出信息
	public void addPopLose(String msg,Object... args){
		// The list is created lazily, so with no warnings getPoplose returns null and pushPopLose
		// passes null to setWarnmsg.
		if(poplose == null){
			poplose = new ArrayList<String>();
		}
		// The message is resolved and formatted with args when it is added, so the list holds
		// finished text rather than message keys.
		poplose.add(MessageSourceHelper.formatMessage(msg,args));
	}
	
	/**
	 * Copies the warnings onto resp and then nulls poplose, so a later addPopLose starts a new
	 * list instead of appending to the one just handed over. Returning this as Object lets a
	 * caller return the bean directly.
	 */
	public Object pushPopLose(ServiceResponse resp){
		resp.setWarnmsg(poplose);
		poplose = null;
		return this;
	}
	
	public String getBatchid() {
		return batchid;
	}

	public void setBatchid(String batchid) {
		this.batchid = batchid;
	}

	public String getCalc_result() {
		return calc_result;
	}

	public void setCalc_result(String calc_result) {
		this.calc_result = calc_result;
	}

	public String getCalc_billid() {
		return calc_billid;
	}

	public void setCalc_billid(String calc_billid) {
		this.calc_billid = calc_billid;
	}

	public OrderMainBean getBill_detail() {
		return bill_detail;
	}

	public void setBill_detail(OrderMainBean bill_detail) {
		this.bill_detail = bill_detail;
	}

	public String getFreight_pop_mode() {
		return freight_pop_mode;
	}

	public void setFreight_pop_mode(String freight_pop_mode) {
		this.freight_pop_mode = freight_pop_mode;
	}

	/**
	 * The field is a primitive double, so this returns 0.0 when it was never set.
	 */
	public double getFreight_pop_amount() {
		return freight_pop_amount;
	}

	public void setFreight_pop_amount(double freight_pop_amount) {
		this.freight_pop_amount = freight_pop_amount;
	}

	public List<CalcOutputExceptPayBean> getExcept_pays() {
		return except_pays;
	}

	public void setExcept_pays(List<CalcOutputExceptPayBean> except_pays) {
		this.except_pays = except_pays;
	}

	public List<CalcOutputGiftBean> getGifts() {
		return gifts;
	}

	public void setGifts(List<CalcOutputGiftBean> gifts) {
		this.gifts = gifts;
	}

	public List<String> getPoplose() {
		return poplose;
	}

	/**
	 * Replaces any warnings collected so far; passing null clears them, just as pushPopLose does.
	 */
	public void setPoplose(List<String> poplose) {
		this.poplose = poplose;
	}

	public List<CalcOutputCouponUsesBean> getCoupon_uses() {
		return coupon_uses;
	}

	public void setCoupon_uses(List<CalcOutputCouponUsesBean> coupon_uses) {
		this.coupon_uses = coupon_uses;
	}

	public String getCalc_scene() {
		return calc_scene;
	}

	public void setCalc_scene(String calc_scene) {
		this.calc_scene = calc_scene;
	}

	public List<CalcOutputCouponGainBean> getCoupon_gain() {
		return coupon_gain;
	}

	public void setCoupon_gain(List<CalcOutputCouponGainBean> coupon_gain) {
		this.coupon_gain = coupon_gain;
	}

	public String getCoupon_uses_only_max() {
		return coupon_uses_only_max;
	}

	public void setCoupon_uses_only_max(String coupon_uses_only_max) {
		this.coupon_uses_only_max = coupon_uses_only_max;
	}

	public String getBack_recalc() {
		return back_recalc;
	}

	public void setBack_recalc(String back_recalc) {
		this.back_recalc = back_recalc;
	}

	public String getCalc_selpop() {
		return calc_selpop;
	}

	public void setCalc_selpop(String calc_selpop) {
		this.calc_selpop = calc_selpop;
	}

	public List<OrderSellPayBean> getSell_payments() {
		return sell_payments;
	}

	public void setSell_payments(List<OrderSellPayBean> sell_payments) {
		this.sell_payments = sell_payments;
	}


	public void setCoupon_media1(double coupon_media1) {
		this.coupon_media1 = coupon_media1;
	}

	public double getCoupon_media1() {
		return coupon_media1;
	}

	public void setCoupon_media2(double coupon_media2) {
		this.coupon_media2 = coupon_media2;
	}

	public double getCoupon_media2() {
		return coupon_media2;
	}

	public String getCalc_mode() {
		return calc_mode;
	}

	public void setCalc_mode(String calc_mode) {
		this.calc_mode = calc_mode;
	}

	/**
	 * Defaults to false when never set, because the field is a primitive boolean.
	 */
	public boolean isPartrefund() {
		return partrefund;
	}

	public void setPartrefund(boolean partrefund) {
		this.partrefund = partrefund;
	}

}
