/*
 * Carries the parameters of a promotion auth-code upload as plain strings. Five fields are marked
 * @NotNull for Jakarta Bean Validation, so a validated bean must have the code, store, item code,
 * start and end, while channel, mana_unit, counter and gz may be null.
 */
package com.calnotor.omp.event.entity.auth;

import com.calnotor.ocp.common.entity.AbstractEntityBean;
import jakarta.validation.constraints.NotNull;

import java.io.Serializable;

/**
 * Parameters of a promotion auth-code upload: the code and the item, store and period it grants.
 */
public class PopAuthCodeUpParaBean extends AbstractEntityBean implements Serializable {

	/**
	 * Fixed version for Java serialization of this Serializable bean.
	 */
	private static final long serialVersionUID = 1L;

	@NotNull
	String popcode;		// 授权码
	String channel;		// 渠道
	@NotNull
	String market;		// 门店
	String mana_unit;		// 经营单位
	String counter;		// 柜台
	String gz;		// 柜组
	@NotNull
	String itemcode;		// 商品编码
	/**
	 * start and end are plain strings; this class checks neither their format nor their order.
	 */
	@NotNull
	String start;		// 开始时间
	@NotNull
	String end;		// 结束时间

	public String getPopcode() {
		return popcode;
	}

	public void setPopcode(String popcode) {
		this.popcode = popcode;
	}

	public String getChannel() {
		return channel;
	}

	public void setChannel(String channel) {
		this.channel = channel;
	}

	public String getMarket() {
		return market;
	}

	public void setMarket(String market) {
		this.market = market;
	}

	public String getMana_unit() {
		return mana_unit;
	}

	public void setMana_unit(String mana_unit) {
		this.mana_unit = mana_unit;
	}

	public String getCounter() {
		return counter;
	}

	public void setCounter(String counter) {
		this.counter = counter;
	}

	public String getGz() {
		return gz;
	}

	public void setGz(String gz) {
		this.gz = gz;
	}

	public String getItemcode() {
		return itemcode;
	}

	public void setItemcode(String itemcode) {
		this.itemcode = itemcode;
	}

	public String getStart() {
		return start;
	}

	public void setStart(String start) {
		this.start = start;
	}

	public String getEnd() {
		return end;
	}

	public void setEnd(String end) {
		this.end = end;
	}
}
