/*
 * Extends the base promotion DTO with the settings of a coupon-return promotion keyed on piece
 * count: material set type, joined material codes, rebate value, trigger value, multiple type and
 * max multiple times. Its fields match FullPieceFixPriceProInfo except that rebateValue takes the
 * place of fixedPrice.
 */
package com.calnotor.omp.eventbus.rewrite.dto.duodian;

import java.io.Serializable;
import java.util.List;

/**
 * @Description 满件返券
 */
public class FullPieceRebateProInfo extends DuodianBaseInfoDto implements Serializable {
    private static final long serialVersionUID = -1422590486522435295L;
    /**
     * Starts at 1, like multipleType; joinMaterialCodes has no default and stays null until set.
     */
    int proMaterialSetType = 1;//活动物料设置方式
    List<String> joinMaterialCodes;
    long rebateValue;
    long triggerValue;
    int multipleType = 1;
    /**
     * Primitive long, so it reads 0 rather than null when never set.
     */
    long maxMultipleTimes;

    public int getProMaterialSetType() {
        return proMaterialSetType;
    }

    public void setProMaterialSetType(int proMaterialSetType) {
        this.proMaterialSetType = proMaterialSetType;
    }

    public List<String> getJoinMaterialCodes() {
        return joinMaterialCodes;
    }

    public void setJoinMaterialCodes(List<String> joinMaterialCodes) {
        this.joinMaterialCodes = joinMaterialCodes;
    }

    public long getRebateValue() {
        return rebateValue;
    }

    public void setRebateValue(long rebateValue) {
        this.rebateValue = rebateValue;
    }

    public long getTriggerValue() {
        return triggerValue;
    }

    public void setTriggerValue(long triggerValue) {
        this.triggerValue = triggerValue;
    }

    public int getMultipleType() {
        return multipleType;
    }

    public void setMultipleType(int multipleType) {
        this.multipleType = multipleType;
    }

    public long getMaxMultipleTimes() {
        return maxMultipleTimes;
    }

    public void setMaxMultipleTimes(long maxMultipleTimes) {
        this.maxMultipleTimes = maxMultipleTimes;
    }
}
