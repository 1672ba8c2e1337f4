/*
 * Carries the parameters of an authorization-code check as plain strings: channel, business unit
 * (store code), market, item code, sale date and a flag. Every field carries @NotNull, so Jakarta
 * Bean Validation rejects the bean if any of them is null. The constructor and setters check
 * nothing, and declaring the six-argument constructor removes the implicit no-argument one.
 */
package com.calnotor.omp.event.entity.auth;

import com.calnotor.ocp.common.entity.AbstractEntityBean;

import jakarta.validation.constraints.NotNull;

/**
 * 授权码校验参数
 */
public class PopAuthCodeParaBean extends AbstractEntityBean{

    private static final long serialVersionUID = -6860093322633741983L;
    // 授权渠道
    @NotNull
    String channel;
    // 经营单位（门店编码）
    @NotNull
    String mana_unit;
    @NotNull
    String market;
    @NotNull
    String itemcode;
    // 交易日期
    @NotNull
    String sale_date;
    @NotNull
    String flag;

    /**
     * All six parameters are String, so the compiler cannot catch swapped arguments. The order is
     * channel, mana_unit, market, itemcode, sale_date, flag, and each value is stored exactly as
     * passed.
     */
    public PopAuthCodeParaBean(String channel, String mana_unit, String market, String itemcode, String sale_date, String flag) {
        this.channel = channel;
        this.mana_unit = mana_unit;
        this.market = market;
        this.itemcode = itemcode;
        this.sale_date = sale_date;
        this.flag = flag;
    }

    public String getChannel() {
        return channel;
    }

    public void setChannel(String channel) {
        this.channel = channel;
    }

    public String getMana_unit() {
        return mana_unit;
    }

    public void setMana_unit(String mana_unit) {
        this.mana_unit = mana_unit;
    }

    public String getMarket() {
        return market;
    }

    public void setMarket(String market) {
        this.market = market;
    }

    public String getItemcode() {
        return itemcode;
    }

    public void setItemcode(String itemcode) {
        this.itemcode = itemcode;
    }

    public String getSale_date() {
        return sale_date;
    }

    public void setSale_date(String sale_date) {
        this.sale_date = sale_date;
    }

    public String getFlag() {
        return flag;
    }

    public void setFlag(String flag) {
        this.flag = flag;
    }
}
