/*
 * Extends the base promotion DTO with material set type, joined material codes and a list of
 * tiers, each tier a trigger value paired with a discount amount. The tier list has no initializer
 * and stays null until setList is called.
 */
package com.calnotor.omp.eventbus.rewrite.dto.duodian;

import java.io.Serializable;
import java.util.List;

/**
 * @Description 满额阶梯立减
 */
public class FullQuotaStairsCutProInfo extends DuodianBaseInfoDto implements Serializable {
    private static final long serialVersionUID = -1081278877425957676L;
    int proMaterialSetType = 1;
    List<String> joinMaterialCodes;

    /**
     * The list keeps the order it is given; nothing here sorts the tiers by trigger value.
     */
    List<FullQuotaStairsCutTwiggerRewadConfig> list;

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

    public List<FullQuotaStairsCutTwiggerRewadConfig> getList() {
        return list;
    }

    public void setList(List<FullQuotaStairsCutTwiggerRewadConfig> list) {
        this.list = list;
    }
}
