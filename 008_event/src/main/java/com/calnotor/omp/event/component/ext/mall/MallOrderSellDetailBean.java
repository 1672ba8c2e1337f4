/*
 * Sale line stored in the "saleorderdetail" collection, copied from an OrderSellDetailBean and
 * extended with a salesclerk and a qty_refunded.
 */
package com.calnotor.omp.event.component.ext.mall;

import com.calnotor.omp.event.entity.order.OrderSellDetailBean;

import java.io.Serializable;

import org.springframework.beans.BeanUtils;
import org.springframework.data.mongodb.core.mapping.Document;

@Document(collection = "saleorderdetail")
public class MallOrderSellDetailBean extends OrderSellDetailBean implements Serializable,Cloneable{

	String salesclerk;
	/**
	 * Running total returned against this line; saveorder changes it only with $inc updates,
	 * adding a return line's qty and subtracting it when that return is replaced.
	 */
	double qty_refunded;
	
	/**
	 * Copies matching properties by reference, so nested objects stay shared with the source line.
	 */
	public MallOrderSellDetailBean(OrderSellDetailBean det)
	{
		//复制公共属性
		BeanUtils.copyProperties(det, this);		
	}

	@Override
	public String getSalesclerk() {
		return salesclerk;
	}

	@Override
	public void setSalesclerk(String salesclerk) {
		this.salesclerk = salesclerk;
	}

	@Override
	public double getQty_refunded() {
		return qty_refunded;
	}

	@Override
	public void setQty_refunded(double qty_refunded) {
		this.qty_refunded = qty_refunded;
	}
}
