/*
 * One reward entry used in the gift DTOs' lists: a material code, null until set, and a long
 * quantity, 0 until set.
 */
package com.calnotor.omp.eventbus.rewrite.dto.duodian;

public class RewardWareInfo implements java.io.Serializable {
    String materialCode;
    long quantity;

    public String getMaterialCode() {
        return materialCode;
    }

    public void setMaterialCode(String materialCode) {
        this.materialCode = materialCode;
    }

    public long getQuantity() {
        return quantity;
    }

    public void setQuantity(long quantity) {
        this.quantity = quantity;
    }
}
