/*
 * Extends the base promotion DTO with the settings of an nth-piece coupon-return promotion:
 * material set type, joined material codes, trigger scope, trigger value, rebate value and
 * multiple type. Each value is stored as given; none is checked against another here.
 */
package com.calnotor.omp.eventbus.rewrite.dto.duodian;

import java.io.Serializable;
import java.util.List;

/**
 * @Description 第N件返券
 */
public class NthPieceRebateProInfo extends DuodianBaseInfoDto implements Serializable {
    private static final long serialVersionUID = 3969306506276653366L;
    int proMaterialSetType = 1;//活动物料设置方式
    List<String> joinMaterialCodes;
    int triggerScope;//触发范围
    /**
     * triggerValue and rebateValue are primitive longs, so both read 0 until set;
     * joinMaterialCodes stays null until set.
     */
    long triggerValue;
    long rebateValue;
    /**
     * Starts at 1, so an instance built without setMultipleType carries 1, as in the other
     * nth-piece DTOs.
     */
    int multipleType = 1;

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

    public int getTriggerScope() {
        return triggerScope;
    }

    public void setTriggerScope(int triggerScope) {
        this.triggerScope = triggerScope;
    }

    public long getTriggerValue() {
        return triggerValue;
    }

    public void setTriggerValue(long triggerValue) {
        this.triggerValue = triggerValue;
    }

    public long getRebateValue() {
        return rebateValue;
    }

    public void setRebateValue(long rebateValue) {
        this.rebateValue = rebateValue;
    }

    public int getMultipleType() {
        return multipleType;
    }

    public void setMultipleType(int multipleType) {
        this.multipleType = multipleType;
    }
}
