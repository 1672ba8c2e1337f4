/*
 * Extends the base promotion DTO with material set type, joined material codes, trigger value,
 * multiple type, max multiple times, and a list of reward wares, each a material code with a
 * quantity. The reward list starts empty, so callers can append to it through getList without
 * creating one first.
 */
package com.calnotor.omp.eventbus.rewrite.dto.duodian;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class FullQuotaGiftProInfo extends DuodianBaseInfoDto implements Serializable {
    private static final long serialVersionUID = -7968282151971807517L;
    int proMaterialSetType = 1;
    List<String> joinMaterialCodes;
    long triggerValue;
    /**
     * Not initialized, so it reads 0 unless set, while proMaterialSetType starts at 1.
     */
    int multipleType;
    long maxMultipleTimes;

    /**
     * getList returns this same list, so additions through it change this object; setList can swap
     * in another list or null.
     */
    List<RewardWareInfo> list = new ArrayList<>();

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

    public List<RewardWareInfo> getList() {
        return list;
    }

    public void setList(List<RewardWareInfo> list) {
        this.list = list;
    }
}
