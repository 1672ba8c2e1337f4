/*
 * Extends the base promotion DTO with material set type, joined material codes, trigger scope,
 * trigger value, special price and multiple type. It mirrors NthPieceRebateProInfo, with
 * specialPrice in place of rebateValue.
 */
package com.calnotor.omp.eventbus.rewrite.dto.duodian;

import java.io.Serializable;
import java.util.List;

public class NthPieceSpecialPriceProInfo extends DuodianBaseInfoDto implements Serializable {
    private static final long serialVersionUID = 3969306506276653366L;
    int proMaterialSetType = 1;//活动物料设置方式
    List<String> joinMaterialCodes;
    int triggerScope;//触发范围
    long triggerValue;
    /**
     * Primitive long that reads 0 until setSpecialPrice is called; its accessors sit at the end of
     * the class.
     */
    long specialPrice;
    /**
     * Starts at 1, like proMaterialSetType; triggerScope has no initializer and reads 0.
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


    public int getMultipleType() {
        return multipleType;
    }

    public void setMultipleType(int multipleType) {
        this.multipleType = multipleType;
    }

    public long getSpecialPrice() {
        return specialPrice;
    }

    public void setSpecialPrice(long specialPrice) {
        this.specialPrice = specialPrice;
    }
}
