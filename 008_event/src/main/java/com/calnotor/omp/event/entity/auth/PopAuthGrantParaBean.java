/*
 * Carries the parameters of an authorization-grant (授权单) check as plain strings: channel, business
 * unit, market, grant number, grant password and sale date. Only market, grant_no and sale_date
 * carry @NotNull. Channel, mana_unit and grant_passwd may stay null and still pass Bean
 * Validation. Nothing is trimmed or format-checked, and the explicit constructor means the class
 * has no no-argument constructor.
 */
package com.calnotor.omp.event.entity.auth;

import com.calnotor.ocp.common.entity.AbstractEntityBean;

import jakarta.validation.constraints.NotNull;

/**
 * 授权单校验参数
 */
public class PopAuthGrantParaBean extends AbstractEntityBean{

    private static final long serialVersionUID = 8450995177198120009L;
    // 授权渠道
    String channel;
    // 经营单位（门店编码）
    String mana_unit;
    @NotNull
    String market;
    // 授权单号
    @NotNull
    String grant_no;
    // 授权单密码
    String grant_passwd;
    // 交易日期
    @NotNull
    String sale_date;

    /**
     * Every parameter is a String, so swapped arguments compile silently. The order is channel,
     * mana_unit, market, grant_no, grant_passwd, sale_date, and null is accepted for any of them
     * here.
     */
    public PopAuthGrantParaBean(String channel, String mana_unit, String market, String grant_no, String grant_passwd, String sale_date) {
        this.channel = channel;
        this.mana_unit = mana_unit;
        this.market = market;
        this.grant_no = grant_no;
        this.grant_passwd = grant_passwd;
        this.sale_date = sale_date;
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

    public String getGrant_no() {
        return grant_no;
    }

    public void setGrant_no(String grant_no) {
        this.grant_no = grant_no;
    }

    public String getGrant_passwd() {
        return grant_passwd;
    }

    public void setGrant_passwd(String grant_passwd) {
        this.grant_passwd = grant_passwd;
    }

    public String getSale_date() {
        return sale_date;
    }

    public void setSale_date(String sale_date) {
        this.sale_date = sale_date;
    }
}
