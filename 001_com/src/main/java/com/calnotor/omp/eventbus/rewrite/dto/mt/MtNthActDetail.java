package com.calnotor.omp.eventbus.rewrite.dto.mt;

import java.io.Serializable;

/**
 * One step of an nth-item activity: the nth item costs price or gets discount.
 */
public class MtNthActDetail implements Serializable{

	int index; // 第几件
	String price; // 优惠价
	String discount; // 折扣

	public int getIndex() {
		return index;
	}

	public void setIndex(int index) {
		this.index = index;
	}

	public String getPrice() {
		return price;
	}

	public void setPrice(String price) {
		this.price = price;
	}

	public String getDiscount() {
		return discount;
	}

	public void setDiscount(String discount) {
		this.discount = discount;
	}
}
