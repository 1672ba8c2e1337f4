/*
 * Extends the base promotion DTO with the settings of an nth-piece discount promotion: material
 * set type, joined material codes, trigger scope, trigger value, discount amount and multiple
 * type. It shares its field layout with NthPieceRebateProInfo and NthPieceSpecialPriceProInfo
 * except for the reward field.
 */
package com.calnotor.omp.eventbus.rewrite.dto.duodian;

import java.io.Serializable;
import java.util.List;

/**
 * @Description 第N件立减
 */
public class NthPieceCutProInfo extends DuodianBaseInfoDto implements Serializable {
    private static final long serialVersionUID = 7319552681517734713L;
    int proMaterialSetType = 1;
    List<String> joinMaterialCodes;
    /**
     * Has no initializer, so it reads 0 unless set, while proMaterialSetType and multipleType
     * start at 1.
     */
    int triggerScope;
    long triggerValue;
    /**
     * Primitive long; a value of 0 cannot be told apart from one never set.
     */
    long discountAmount;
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
}
