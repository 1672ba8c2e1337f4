package com.calnotor.omp.event.entity.centerorder;

import java.io.Serializable;

import org.springframework.data.mongodb.core.mapping.Document;

/**
 * Instances are stored in the MongoDB collection "centersaleorderpop". Each record carries a
 * rowNo, which by its name ties it to a detail row of the same order; the class does not check
 * that link.
 */
@Document(collection = "centersaleorderpop")
public class CenterOrderSellPopBean implements Serializable,Cloneable {
  /**
   * An explicit serial version that must stay fixed for previously serialized instances to keep
   * deserializing.
   */
  private static final long serialVersionUID = -1263929133885782931L;
  int rowNo;
  String popTag;
  String popMode;
  long popSeqno;
  long popEventId;
  String popEventName;
  int popEventLevel;
  String popPolicyNo;
  long popPolicyId;
  String popPolicyType;
  String popPolicyGroup;
  String popPolicySymbol;
  String popDescribe;
  String popSelect;
  /**
   * Discount and freight amounts are doubles and default to 0.0 when absent, so a missing value
   * and a true zero look the same.
   */
  double discountAmount;
  double discountShare;
  String freightMode;
  double freightAmount;
  long popEventScd;
  double giftAllotAmount;
  String popCouponExclude;
  String popPolicyMemo;
  String popEventBillType;
  /**
   * popQty is held as a String, not a number, so any arithmetic on it needs parsing by the caller,
   * and a null or non-numeric value fails there.
   */
  String popQty;
  /**
   * poprowNo is a long while rowNo is an int. Comparing the two widens rowNo, and the default of 0
   * cannot be told apart from a real row number 0.
   */
  long poprowNo;
  
  /**
   * @return the rowNo
   */
  public int getRowNo() {
    return rowNo;
  }
  /**
   * @param rowNo the rowNo to set
   */
  public void setRowNo(int rowNo) {
    this.rowNo = rowNo;
  }
  /**
   * @return the popTag
   */
  public String getPopTag() {
    return popTag;
  }
  /**
   * @param popTag the popTag to set
   */
  public void setPopTag(String popTag) {
    this.popTag = popTag;
  }
  /**
   * @return the popMode
   */
  public String getPopMode() {
    return popMode;
  }
  /**
   * @param popMode the popMode to set
   */
  public void setPopMode(String popMode) {
    this.popMode = popMode;
  }
  /**
   * @return the popSeqno
   */
  public long getPopSeqno() {
    return popSeqno;
  }
  /**
   * @param popSeqno the popSeqno to set
   */
  public void setPopSeqno(long popSeqno) {
    this.popSeqno = popSeqno;
  }
  /**
   * @return the popEventId
   */
  public long getPopEventId() {
    return popEventId;
  }
  /**
   * @param popEventId the popEventId to set
   */
  public void setPopEventId(long popEventId) {
    this.popEventId = popEventId;
  }
  /**
   * @return the popEventName
   */
  public String getPopEventName() {
    return popEventName;
  }
  /**
   * @param popEventName the popEventName to set
   */
  public void setPopEventName(String popEventName) {
    this.popEventName = popEventName;
  }
  /**
   * @return the popEventLevel
   */
  public int getPopEventLevel() {
    return popEventLevel;
  }
  /**
   * @param popEventLevel the popEventLevel to set
   */
  public void setPopEventLevel(int popEventLevel) {
    this.popEventLevel = popEventLevel;
  }
  /**
   * @return the popPolicyNo
   */
  public String getPopPolicyNo() {
    return popPolicyNo;
  }
  /**
   * @param popPolicyNo the popPolicyNo to set
   */
  public void setPopPolicyNo(String popPolicyNo) {
    this.popPolicyNo = popPolicyNo;
  }
  /**
   * @return the popPolicyId
   */
  public long getPopPolicyId() {
    return popPolicyId;
  }
  /**
   * @param popPolicyId the popPolicyId to set
   */
  public void setPopPolicyId(long popPolicyId) {
    this.popPolicyId = popPolicyId;
  }
  /**
   * @return the popPolicyType
   */
  public String getPopPolicyType() {
    return popPolicyType;
  }
  /**
   * @param popPolicyType the popPolicyType to set
   */
  public void setPopPolicyType(String popPolicyType) {
    this.popPolicyType = popPolicyType;
  }
  /**
   * @return the popPolicyGroup
   */
  public String getPopPolicyGroup() {
    return popPolicyGroup;
  }
  /**
   * @param popPolicyGroup the popPolicyGroup to set
   */
  public void setPopPolicyGroup(String popPolicyGroup) {
    this.popPolicyGroup = popPolicyGroup;
  }
  /**
   * @return the popPolicySymbol
   */
  public String getPopPolicySymbol() {
    return popPolicySymbol;
  }
  /**
   * @param popPolicySymbol the popPolicySymbol to set
   */
  public void setPopPolicySymbol(String popPolicySymbol) {
    this.popPolicySymbol = popPolicySymbol;
  }
  /**
   * @return the popDescribe
   */
  public String getPopDescribe() {
    return popDescribe;
  }
  /**
   * @param popDescribe the popDescribe to set
   */
  public void setPopDescribe(String popDescribe) {
    this.popDescribe = popDescribe;
  }
  /**
   * @return the popSelect
   */
  public String getPopSelect() {
    return popSelect;
  }
  /**
   * @param popSelect the popSelect to set
   */
  public void setPopSelect(String popSelect) {
    this.popSelect = popSelect;
  }
  /**
   * @return the discountAmount
   */
  public double getDiscountAmount() {
    return discountAmount;
  }
  /**
   * @param discountAmount the discountAmount to set
   */
  public void setDiscountAmount(double discountAmount) {
    this.discountAmount = discountAmount;
  }
  /**
   * @return the discountShare
   */
  public double getDiscountShare() {
    return discountShare;
  }
  /**
   * @param discountShare the discountShare to set
   */
  public void setDiscountShare(double discountShare) {
    this.discountShare = discountShare;
  }
  /**
   * @return the freightMode
   */
  public String getFreightMode() {
    return freightMode;
  }
  /**
   * @param freightMode the freightMode to set
   */
  public void setFreightMode(String freightMode) {
    this.freightMode = freightMode;
  }
  /**
   * @return the freightAmount
   */
  public double getFreightAmount() {
    return freightAmount;
  }
  /**
   * @param freightAmount the freightAmount to set
   */
  public void setFreightAmount(double freightAmount) {
    this.freightAmount = freightAmount;
  }
  /**
   * @return the popEventScd
   */
  public long getPopEventScd() {
    return popEventScd;
  }
  /**
   * @param popEventScd the popEventScd to set
   */
  public void setPopEventScd(long popEventScd) {
    this.popEventScd = popEventScd;
  }
  /**
   * @return the giftAllotAmount
   */
  public double getgiftAllotAmount() {
    return giftAllotAmount;
  }
  /**
   * @param giftAllotAmount the giftAllotAmount to set
   */
  public void setgiftAllotAmount(double giftAllotAmount) {
    this.giftAllotAmount = giftAllotAmount;
  }
  /**
   * @return the popCouponExclude
   */
  public String getPopCouponExclude() {
    return popCouponExclude;
  }
  /**
   * @param popCouponExclude the popCouponExclude to set
   */
  public void setPopCouponExclude(String popCouponExclude) {
    this.popCouponExclude = popCouponExclude;
  }
  /**
   * @return the popPolicyMemo
   */
  public String getPopPolicyMemo() {
    return popPolicyMemo;
  }
  /**
   * @param popPolicyMemo the popPolicyMemo to set
   */
  public void setPopPolicyMemo(String popPolicyMemo) {
    this.popPolicyMemo = popPolicyMemo;
  }
  /**
   * @return the popEventBillType
   */
  public String getPopEventBillType() {
    return popEventBillType;
  }
  /**
   * @param popEventBillType the popEventBillType to set
   */
  public void setPopEventBillType(String popEventBillType) {
    this.popEventBillType = popEventBillType;
  }
  /**
   * @return the popQty
   */
  public String getPopQty() {
    return popQty;
  }
  /**
   * @param popQty the popQty to set
   */
  public void setPopQty(String popQty) {
    this.popQty = popQty;
  }
/**
   * @return the poprowNo
   */
  public long getpoprowNo() {
    return poprowNo;
  }
  /**
   * @param poprowNo the poprowNo to set
   */
  public void setpoprowNo(long poprowNo) {
    this.poprowNo = poprowNo;
  }
  
}
