/*
 * Extends the base promotion DTO with the settings of a single-tier amount-off promotion: material
 * set type, joined material codes, trigger value, discount amount, multiple type and top reward
 * value. It stores values only; no check ties the discount amount to the trigger value here.
 */
package com.calnotor.omp.eventbus.rewrite.dto.duodian;

import java.io.Serializable;
import java.util.List;

/**
 * @Description 满额单阶立减
 */
public class FullQuotaCutProInfo extends DuodianBaseInfoDto implements Serializable {
    private static final long serialVersionUID = -1081278877425957676L;
    int proMaterialSetType = 1;
    List<String> joinMaterialCodes;
    long triggerValue;
    long discountAmount;
    /**
     * Has no initializer, so it defaults to 0, unlike the piece-based DTOs in this package where
     * multipleType starts at 1.
     */
    int multipleType;
    /**
     * A long that reads 0 until set; this class has no maxMultipleTimes field.
     */
    long topRewardValue;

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

    public long getTriggerValue() {
        return triggerValue;
    }

    public void setTriggerValue(long triggerValue) {
        this.triggerValue = triggerValue;
    }

    public long getDiscountAmount() {
        return discountAmount;
    }

    public void setDiscountAmount(long discountAmount) {
        this.discountAmount = discountAmount;
    }

    public int getMultipleType() {
        return multipleType;
    }

    public void setMultipleType(int multipleType) {
        this.multipleType = multipleType;
    }

    public long getTopRewardValue() {
        return topRewardValue;
    }

    public void setTopRewardValue(long topRewardValue) {
        this.topRewardValue = topRewardValue;
    }
}
