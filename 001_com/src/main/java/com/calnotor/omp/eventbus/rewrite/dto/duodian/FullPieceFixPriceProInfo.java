/*
 * Extends the base promotion DTO with the settings of a fixed-price promotion keyed on piece
 * count: material set type, joined material codes, fixed price, trigger value, multiple type and
 * max multiple times. It only stores values; nothing here links the trigger to the price or to the
 * multiple limit.
 */
package com.calnotor.omp.eventbus.rewrite.dto.duodian;

import java.io.Serializable;
import java.util.List;

/**
 * @Description 满件一口价
 */
public class FullPieceFixPriceProInfo extends DuodianBaseInfoDto implements Serializable {
    private static final long serialVersionUID = -5333968528386872408L;
    /**
     * Defaults to 1 when not set, as does multipleType; the meaning of each number is not defined
     * in this class.
     */
    int proMaterialSetType = 1;//活动物料设置方式
    List<String> joinMaterialCodes;
    /**
     * fixedPrice, triggerValue and maxMultipleTimes are primitive longs and read 0 until set.
     */
    long fixedPrice;
    long triggerValue;
    int multipleType = 1;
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

    public long getFixedPrice() {
        return fixedPrice;
    }

    public void setFixedPrice(long fixedPrice) {
        this.fixedPrice = fixedPrice;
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
