package com.calnotor.omp.eventbus.rewrite.dto.mt;

import java.io.Serializable;

/**
 * One tier of a discount coupon, listed under MtCoupon.discount_coupon_info.
 */
public class MtDiscountCouponInfo implements Serializable{

	int full_price; // 满元
	int stock; // 当前可领取的券总量

	public int getFull_price() {
		return full_price;
	}

	public void setFull_price(int full_price) {
		this.full_price = full_price;
	}

	public int getStock() {
		return stock;
	}

	public void setStock(int stock) {
		this.stock = stock;
	}
}
