/*
 * Extends the base promotion DTO with joined material codes and a discount amount only, and has no
 * trigger, material set type or multiple fields.
 */
package com.calnotor.omp.eventbus.rewrite.dto.duodian;

import java.io.Serializable;
import java.util.List;

/**
 *
 * 单品返券
 */
public class SingleRebateProInfo extends DuodianBaseInfoDto implements Serializable {
    private static final long serialVersionUID = -5765256298539965621L;
    /**
     * Has no initializer, so it stays null until setJoinMaterialCodes is called.
     */
    List<String> joinMaterialCodes;
    long discountAmount;//返券金额

    public List<String> getJoinMaterialCodes() {
        return joinMaterialCodes;
    }

    public void setJoinMaterialCodes(List<String> joinMaterialCodes) {
        this.joinMaterialCodes = joinMaterialCodes;
    }

    public long getDiscountAmount() {
        return discountAmount;
    }

    public void setDiscountAmount(long discountAmount) {
        this.discountAmount = discountAmount;
    }
}
