/*
 * Extends the base promotion DTO with a single joined material code, a trigger value, a gift type
 * and a list of reward wares. It takes one material code as a String, not a list as the other DTOs
 * in this package do.
 */
package com.calnotor.omp.eventbus.rewrite.dto.duodian;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class SingleGiftProInfo extends DuodianBaseInfoDto implements Serializable {
    private static final long serialVersionUID = 695200466006543784L;
    String joinMaterialCode;
    long triggerValue;
    /**
     * Starts at 2; the meaning of each value is not defined in this class.
     */
    int giftType = 2;
    /**
     * Starts empty and getList returns this same list, so entries can be added without calling
     * setList.
     */
    List<RewardWareInfo> list = new ArrayList<>();//奖励物料


    public String getJoinMaterialCode() {
        return joinMaterialCode;
    }

    public void setJoinMaterialCode(String joinMaterialCode) {
        this.joinMaterialCode = joinMaterialCode;
    }

    public long getTriggerValue() {
        return triggerValue;
    }

    public void setTriggerValue(long triggerValue) {
        this.triggerValue = triggerValue;
    }

    public int getGiftType() {
        return giftType;
    }

    public void setGiftType(int giftType) {
        this.giftType = giftType;
    }

    public List<RewardWareInfo> getList() {
        return list;
    }

    public void setList(List<RewardWareInfo> list) {
        this.list = list;
    }
}
