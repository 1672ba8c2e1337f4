/*
 * One tier for FullQuotaStairsCutProInfo: a trigger value and the discount amount paired with it,
 * both primitive longs that read 0 until set.
 */
package com.calnotor.omp.eventbus.rewrite.dto.duodian;

import java.io.Serializable;

public class FullQuotaStairsCutTwiggerRewadConfig implements Serializable {
    private static final long serialVersionUID = 2996502313578418209L;
    long triggerValue;
    long discountAmount;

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
}
