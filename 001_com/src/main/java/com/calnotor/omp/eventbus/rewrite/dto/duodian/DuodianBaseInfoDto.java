/*
 * Holds the fields shared by the promotion DTOs in this package that extend it: unique code, name,
 * creator, creation, effective, start and end times, store-set type, joined and excluded store
 * codes, and a remark. Each subclass adds its own trigger and reward fields on top. Fields have
 * package access, so classes in this package can read and write them without the accessors.
 */
package com.calnotor.omp.eventbus.rewrite.dto.duodian;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * @Description 多点促销基础dto
 */
public class DuodianBaseInfoDto implements Serializable {
    private static final long serialVersionUID = -387980326643090272L;
    String proUniqueCode;
    String proName;
    String proCreater;
    /**
     * Times are kept as plain Strings; no format is parsed or checked here, so producers and
     * readers must agree on one.
     */
    String proCreateTime;
    String proEffectiveTime;
    String proStartTime;
    String proEndTime;
    /**
     * Primitive int, so it reads 0 when never set.
     */
    int proStoreSetType;
    /**
     * Starts as an empty ArrayList, so getJoinStoreCodes returns a list callers can add to at
     * once; the getter hands out this live list, not a copy, and setJoinStoreCodes can replace it
     * with null.
     */
    List<String> joinStoreCodes = new ArrayList<>();
    /**
     * Unlike joinStoreCodes this starts null, so readers must handle null until
     * setExcludeStoreCodes is called.
     */
    List<String> excludeStoreCodes;
    String proRemark;


    public String getProUniqueCode() {
        return proUniqueCode;
    }

    public void setProUniqueCode(String proUniqueCode) {
        this.proUniqueCode = proUniqueCode;
    }

    public String getProName() {
        return proName;
    }

    public void setProName(String proName) {
        this.proName = proName;
    }

    public String getProCreater() {
        return proCreater;
    }

    public void setProCreater(String proCreater) {
        this.proCreater = proCreater;
    }

    public String getProCreateTime() {
        return proCreateTime;
    }

    public void setProCreateTime(String proCreateTime) {
        this.proCreateTime = proCreateTime;
    }

    public String getProEffectiveTime() {
        return proEffectiveTime;
    }

    public void setProEffectiveTime(String proEffectiveTime) {
        this.proEffectiveTime = proEffectiveTime;
    }

    public String getProStartTime() {
        return proStartTime;
    }

    public void setProStartTime(String proStartTime) {
        this.proStartTime = proStartTime;
    }

    public String getProEndTime() {
        return proEndTime;
    }

    public void setProEndTime(String proEndTime) {
        this.proEndTime = proEndTime;
    }

    public int getProStoreSetType() {
        return proStoreSetType;
    }

    public void setProStoreSetType(int proStoreSetType) {
        this.proStoreSetType = proStoreSetType;
    }

    public List<String> getJoinStoreCodes() {
        return joinStoreCodes;
    }

    public void setJoinStoreCodes(List<String> joinStoreCodes) {
        this.joinStoreCodes = joinStoreCodes;
    }

    public List<String> getExcludeStoreCodes() {
        return excludeStoreCodes;
    }

    public void setExcludeStoreCodes(List<String> excludeStoreCodes) {
        this.excludeStoreCodes = excludeStoreCodes;
    }

    public String getProRemark() {
        return proRemark;
    }

    public void setProRemark(String proRemark) {
        this.proRemark = proRemark;
    }
}
