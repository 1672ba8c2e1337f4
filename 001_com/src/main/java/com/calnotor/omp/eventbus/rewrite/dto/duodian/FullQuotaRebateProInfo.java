/*
 * Extends the base promotion DTO with material set type, joined material codes, trigger value,
 * rebate value and top reward value. Unlike FullQuotaCutProInfo it has no multipleType field.
 */
package com.calnotor.omp.eventbus.rewrite.dto.duodian;

import java.io.Serializable;
import java.util.List;

public class FullQuotaRebateProInfo extends DuodianBaseInfoDto implements Serializable {
    private static final long serialVersionUID = -5233834678489292917L;
    /**
     * Defaults to 1; the numeric fields below are primitive longs that read 0 until set.
     */
    int proMaterialSetType = 1;//活动物料设置方式
    List<String> joinMaterialCodes;
    long triggerValue;
    long rebateValue;

    /**
     * Reads 0 when never set, since a primitive cannot be null, so callers cannot tell an unset
     * value from an explicit 0.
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

    public long getRebateValue() {
        return rebateValue;
    }

    public void setRebateValue(long rebateValue) {
        this.rebateValue = rebateValue;
    }

    public long getTopRewardValue() {
        return topRewardValue;
    }

    public void setTopRewardValue(long topRewardValue) {
        this.topRewardValue = topRewardValue;
    }
}
