/*
 * Serializable holder for one tier of a coupon: a threshold amount, an amount taken off, the count
 * still claimable and who may claim it; MtCoupon keeps a list of these.
 */
package com.calnotor.omp.eventbus.rewrite.dto.mt;

import java.io.Serializable;

public class MtActPriceCouponInfo implements Serializable{
	int full_price; // 满元
	int reduce_price; // 减元
	int stock; // 当前可领取的券总量
	/**
	 * Starts at 0, so a tier built without setUser_type is open to new and existing users alike.
	 */
	int user_type = 0; // 0：限新用户和老用户可领取， 1：限新用户领取， 2：限老用户领取
	public int getFull_price() {
		return full_price;
	}
	public void setFull_price(int full_price) {
		this.full_price = full_price;
	}
	public int getReduce_price() {
		return reduce_price;
	}
	public void setReduce_price(int reduce_price) {
		this.reduce_price = reduce_price;
	}
	public int getStock() {
		return stock;
	}
	public void setStock(int stock) {
		this.stock = stock;
	}
	public int getUser_type() {
		return user_type;
	}
	public void setUser_type(int user_type) {
		this.user_type = user_type;
	}	
}
