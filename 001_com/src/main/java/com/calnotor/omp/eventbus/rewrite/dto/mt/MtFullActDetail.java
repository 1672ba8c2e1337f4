/*
 * Serializable pair of an activity price and an original price, both doubles; MtFullQuotaCut keeps
 * a list of these beside its product list.
 */
package com.calnotor.omp.eventbus.rewrite.dto.mt;

import java.io.Serializable;

public class MtFullActDetail implements Serializable{
	double act_price;
	double origin_price;
	public double getAct_price() {
		return act_price;
	}
	public void setAct_price(double act_price) {
		this.act_price = act_price;
	}
	public double getOrigin_price() {
		return origin_price;
	}
	public void setOrigin_price(double origin_price) {
		this.origin_price = origin_price;
	}
	
}
