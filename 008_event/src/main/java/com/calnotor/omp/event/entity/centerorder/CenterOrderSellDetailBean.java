package com.calnotor.omp.event.entity.centerorder;

import java.io.Serializable;

import javax.validation.constraints.NotNull;

import org.hibernate.validator.constraints.NotEmpty;
import org.springframework.data.mongodb.core.mapping.Document;

/**
 * Instances are stored as documents in the MongoDB collection "centersaleorderdetail"; the Java
 * field names become the stored keys, so renaming a field changes the stored schema.
 */
@Document(collection = "centersaleorderdetail")
public class CenterOrderSellDetailBean implements Serializable,Cloneable {
  /**
   * Kept at 1 so that serialized forms stay compatible; changing it makes Java deserialization of
   * previously serialized instances fail.
   */
  private static final long serialVersionUID = 1L;
  /**
   * All fields are package-private, so classes in this package can read or write them directly,
   * bypassing the accessors.
   */
  String assistantId;
  String contractCode;
  String cabinetGroup;
  String workMode;
  String skuName;
  String engName;
  /**
   * The NotNull constraint is placed on a primitive int, which can never be null, so it always
   * holds; the value itself is not range-checked.
   */
  @NotNull
  int rowNo;
  String spuCode;
  /**
   * Only itemCode and rowNo carry a constraint. Validation rejects a null or empty itemCode, but
   * nothing enforces it when the setter is called directly.
   */
  @NotEmpty
  String itemCode;
  String barCode;
  String brandCode;
  String catCode;
  String styleCode;
  String smGoodsCode;
  String smGoodsSno;
  String smGoodProperty;
  String stallCode;
  String klm;
  long goodsId;
  String goodsFlag;
  String goodType;
  String popTag;
  String goodsProperty;
  /**
   * Monetary amounts are held as double, so sums and comparisons of prices and discounts are
   * subject to binary rounding; for example, 0.1 + 0.2 gives 0.30000000000000004.
   */
  double listPrice;
  double salePrice;
  int copies;
  double factor;
  double qty;
  String unitCode;
  /**
   * The class does not compute or cross-check any of these amount fields. Any relation between
   * saleValue, the discount fields and saleAmount must be kept by the code that fills them.
   */
  double saleValue;
  double totalDiscountValue;
  double adjustDiscountValue;
  double customDiscountValue;
  double payDiscountValue;
  double popDiscountValue;
  double mealDiscountValue;
  double saleAmount;
  double invoiceMoney;
  /**
   * The spelling differs between verderName and venderCode. Both names are used as stored keys, so
   * they must stay as written to match existing documents.
   */
  String verderName;
  String venderCode;
  double weight;
  double logisticsFreight;
  /**
   * These int fields default to 0 when they are not set or are missing from the stored document;
   * the class does not restrict which values they may hold.
   */
  int weighGood;
  int coldGood;
  int fishGoods;
  int treasureFlag;
  int controlGood;
  int eatWay;
  String remark;
  String goodsDesc;
  int license;
  String prcutMode;
  int prtDuplFlag;
  
  /**
   * @return the assistantId
   */
  public String getAssistantId() {
    return assistantId;
  }
  /**
   * @param assistantId the assistantId to set
   */
  public void setAssistantId(String assistantId) {
    this.assistantId = assistantId;
  }
  /**
   * @return the contractCode
   */
  public String getContractCode() {
    return contractCode;
  }
  /**
   * @param contractCode the contractCode to set
   */
  public void setContractCode(String contractCode) {
    this.contractCode = contractCode;
  }
  /**
   * @return the cabinetGroup
   */
  public String getCabinetGroup() {
    return cabinetGroup;
  }
  /**
   * @param cabinetGroup the cabinetGroup to set
   */
  public void setCabinetGroup(String cabinetGroup) {
    this.cabinetGroup = cabinetGroup;
  }
  /**
   * @return the workMode
   */
  public String getWorkMode() {
    return workMode;
  }
  /**
   * @param workMode the workMode to set
   */
  public void setWorkMode(String workMode) {
    this.workMode = workMode;
  }
  /**
   * @return the skuName
   */
  public String getSkuName() {
    return skuName;
  }
  /**
   * @param skuName the skuName to set
   */
  public void setSkuName(String skuName) {
    this.skuName = skuName;
  }
  /**
   * @return the engName
   */
  public String getEngName() {
    return engName;
  }
  /**
   * @param engName the engName to set
   */
  public void setEngName(String engName) {
    this.engName = engName;
  }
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
   * @return the spuCode
   */
  public String getSpuCode() {
    return spuCode;
  }
  /**
   * @param spuCode the spuCode to set
   */
  public void setSpuCode(String spuCode) {
    this.spuCode = spuCode;
  }
  /**
   * @return the itemCode
   */
  public String getItemCode() {
    return itemCode;
  }
  /**
   * @param itemCode the itemCode to set
   */
  public void setItemCode(String itemCode) {
    this.itemCode = itemCode;
  }
  /**
   * @return the barCode
   */
  public String getBarCode() {
    return barCode;
  }
  /**
   * @param barCode the barCode to set
   */
  public void setBarCode(String barCode) {
    this.barCode = barCode;
  }
  /**
   * @return the brandCode
   */
  public String getBrandCode() {
    return brandCode;
  }
  /**
   * @param brandCode the brandCode to set
   */
  public void setBrandCode(String brandCode) {
    this.brandCode = brandCode;
  }
  /**
   * @return the catCode
   */
  public String getCatCode() {
    return catCode;
  }
  /**
   * @param catCode the catCode to set
   */
  public void setCatCode(String catCode) {
    this.catCode = catCode;
  }
  /**
   * @return the styleCode
   */
  public String getStyleCode() {
    return styleCode;
  }
  /**
   * @param styleCode the styleCode to set
   */
  public void setStyleCode(String styleCode) {
    this.styleCode = styleCode;
  }
  /**
   * @return the smGoodsCode
   */
  public String getSmGoodsCode() {
    return smGoodsCode;
  }
  /**
   * @param smGoodsCode the smGoodsCode to set
   */
  public void setSmGoodsCode(String smGoodsCode) {
    this.smGoodsCode = smGoodsCode;
  }
  /**
   * @return the smGoodsSno
   */
  public String getSmGoodsSno() {
    return smGoodsSno;
  }
  /**
   * @param smGoodsSno the smGoodsSno to set
   */
  public void setSmGoodsSno(String smGoodsSno) {
    this.smGoodsSno = smGoodsSno;
  }
  /**
   * @return the smGoodProperty
   */
  public String getSmGoodProperty() {
    return smGoodProperty;
  }
  /**
   * @param smGoodProperty the smGoodProperty to set
   */
  public void setSmGoodProperty(String smGoodProperty) {
    this.smGoodProperty = smGoodProperty;
  }
  /**
   * @return the stallCode
   */
  public String getStallCode() {
    return stallCode;
  }
  /**
   * @param stallCode the stallCode to set
   */
  public void setStallCode(String stallCode) {
    this.stallCode = stallCode;
  }
  /**
   * @return the klm
   */
  public String getKlm() {
    return klm;
  }
  /**
   * @param klm the klm to set
   */
  public void setKlm(String klm) {
    this.klm = klm;
  }
  /**
   * @return the goodsId
   */
  public long getGoodsId() {
    return goodsId;
  }
  /**
   * @param goodsId the goodsId to set
   */
  public void setGoodsId(long goodsId) {
    this.goodsId = goodsId;
  }
  /**
   * @return the goodsFlag
   */
  public String getGoodsFlag() {
    return goodsFlag;
  }
  /**
   * @param goodsFlag the goodsFlag to set
   */
  public void setGoodsFlag(String goodsFlag) {
    this.goodsFlag = goodsFlag;
  }
  /**
   * @return the goodType
   */
  public String getGoodType() {
    return goodType;
  }
  /**
   * @param goodType the goodType to set
   */
  public void setGoodType(String goodType) {
    this.goodType = goodType;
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
   * @return the goodsProperty
   */
  public String getGoodsProperty() {
    return goodsProperty;
  }
  /**
   * @param goodsProperty the goodsProperty to set
   */
  public void setGoodsProperty(String goodsProperty) {
    this.goodsProperty = goodsProperty;
  }
  /**
   * @return the listPrice
   */
  public double getListPrice() {
    return listPrice;
  }
  /**
   * @param listPrice the listPrice to set
   */
  public void setListPrice(double listPrice) {
    this.listPrice = listPrice;
  }
  /**
   * @return the salePrice
   */
  public double getSalePrice() {
    return salePrice;
  }
  /**
   * @param salePrice the salePrice to set
   */
  public void setSalePrice(double salePrice) {
    this.salePrice = salePrice;
  }
  /**
   * @return the copies
   */
  public int getCopies() {
    return copies;
  }
  /**
   * @param copies the copies to set
   */
  public void setCopies(int copies) {
    this.copies = copies;
  }
  /**
   * @return the factor
   */
  public double getFactor() {
    return factor;
  }
  /**
   * @param factor the factor to set
   */
  public void setFactor(double factor) {
    this.factor = factor;
  }
  /**
   * @return the qty
   */
  public double getQty() {
    return qty;
  }
  /**
   * @param qty the qty to set
   */
  public void setQty(double qty) {
    this.qty = qty;
  }
  /**
   * @return the unitCode
   */
  public String getUnitCode() {
    return unitCode;
  }
  /**
   * @param unitCode the unitCode to set
   */
  public void setUnitCode(String unitCode) {
    this.unitCode = unitCode;
  }
  /**
   * @return the saleValue
   */
  public double getSaleValue() {
    return saleValue;
  }
  /**
   * @param saleValue the saleValue to set
   */
  public void setSaleValue(double saleValue) {
    this.saleValue = saleValue;
  }
  /**
   * @return the totalDiscountValue
   */
  public double getTotalDiscountValue() {
    return totalDiscountValue;
  }
  /**
   * @param totalDiscountValue the totalDiscountValue to set
   */
  public void setTotalDiscountValue(double totalDiscountValue) {
    this.totalDiscountValue = totalDiscountValue;
  }
  /**
   * @return the adjustDiscountValue
   */
  public double getAdjustDiscountValue() {
    return adjustDiscountValue;
  }
  /**
   * @param adjustDiscountValue the adjustDiscountValue to set
   */
  public void setAdjustDiscountValue(double adjustDiscountValue) {
    this.adjustDiscountValue = adjustDiscountValue;
  }
  /**
   * @return the customDiscountValue
   */
  public double getCustomDiscountValue() {
    return customDiscountValue;
  }
  /**
   * @param customDiscountValue the customDiscountValue to set
   */
  public void setCustomDiscountValue(double customDiscountValue) {
    this.customDiscountValue = customDiscountValue;
  }
  /**
   * @return the payDiscountValue
   */
  public double getPayDiscountValue() {
    return payDiscountValue;
  }
  /**
   * @param payDiscountValue the payDiscountValue to set
   */
  public void setPayDiscountValue(double payDiscountValue) {
    this.payDiscountValue = payDiscountValue;
  }
  /**
   * @return the popDiscountValue
   */
  public double getPopDiscountValue() {
    return popDiscountValue;
  }
  /**
   * @param popDiscountValue the popDiscountValue to set
   */
  public void setPopDiscountValue(double popDiscountValue) {
    this.popDiscountValue = popDiscountValue;
  }
  /**
   * @return the mealDiscountValue
   */
  public double getMealDiscountValue() {
    return mealDiscountValue;
  }
  /**
   * @param mealDiscountValue the mealDiscountValue to set
   */
  public void setMealDiscountValue(double mealDiscountValue) {
    this.mealDiscountValue = mealDiscountValue;
  }
  /**
   * @return the saleAmount
   */
  public double getSaleAmount() {
    return saleAmount;
  }
  /**
   * @param saleAmount the saleAmount to set
   */
  public void setSaleAmount(double saleAmount) {
    this.saleAmount = saleAmount;
  }
  /**
   * @return the invoiceMoney
   */
  public double getInvoiceMoney() {
    return invoiceMoney;
  }
  /**
   * @param invoiceMoney the invoiceMoney to set
   */
  public void setInvoiceMoney(double invoiceMoney) {
    this.invoiceMoney = invoiceMoney;
  }
  /**
   * @return the verderName
   */
  public String getVerderName() {
    return verderName;
  }
  /**
   * @param verderName the verderName to set
   */
  public void setVerderName(String verderName) {
    this.verderName = verderName;
  }
  /**
   * @return the venderCode
   */
  public String getVenderCode() {
    return venderCode;
  }
  /**
   * @param venderCode the venderCode to set
   */
  public void setVenderCode(String venderCode) {
    this.venderCode = venderCode;
  }
  /**
   * @return the weight
   */
  public double getWeight() {
    return weight;
  }
  /**
   * @param weight the weight to set
   */
  public void setWeight(double weight) {
    this.weight = weight;
  }
  /**
   * @return the logisticsFreight
   */
  public double getLogisticsFreight() {
    return logisticsFreight;
  }
  /**
   * @param logisticsFreight the logisticsFreight to set
   */
  public void setLogisticsFreight(double logisticsFreight) {
    this.logisticsFreight = logisticsFreight;
  }
  /**
   * @return the weighGood
   */
  public int getWeighGood() {
    return weighGood;
  }
  /**
   * @param weighGood the weighGood to set
   */
  public void setWeighGood(int weighGood) {
    this.weighGood = weighGood;
  }
  /**
   * @return the coldGood
   */
  public int getColdGood() {
    return coldGood;
  }
  /**
   * @param coldGood the coldGood to set
   */
  public void setColdGood(int coldGood) {
    this.coldGood = coldGood;
  }
  /**
   * @return the fishGoods
   */
  public int getFishGoods() {
    return fishGoods;
  }
  /**
   * @param fishGoods the fishGoods to set
   */
  public void setFishGoods(int fishGoods) {
    this.fishGoods = fishGoods;
  }
  /**
   * @return the treasureFlag
   */
  public int getTreasureFlag() {
    return treasureFlag;
  }
  /**
   * @param treasureFlag the treasureFlag to set
   */
  public void setTreasureFlag(int treasureFlag) {
    this.treasureFlag = treasureFlag;
  }
  /**
   * @return the controlGood
   */
  public int getControlGood() {
    return controlGood;
  }
  /**
   * @param controlGood the controlGood to set
   */
  public void setControlGood(int controlGood) {
    this.controlGood = controlGood;
  }
  /**
   * @return the eatWay
   */
  public int getEatWay() {
    return eatWay;
  }
  /**
   * @param eatWay the eatWay to set
   */
  public void setEatWay(int eatWay) {
    this.eatWay = eatWay;
  }
  /**
   * @return the remark
   */
  public String getRemark() {
    return remark;
  }
  /**
   * @param remark the remark to set
   */
  public void setRemark(String remark) {
    this.remark = remark;
  }
  /**
   * @return the goodsDesc
   */
  public String getGoodsDesc() {
    return goodsDesc;
  }
  /**
   * @param goodsDesc the goodsDesc to set
   */
  public void setGoodsDesc(String goodsDesc) {
    this.goodsDesc = goodsDesc;
  }
  /**
   * @return the license
   */
  public int getLicense() {
    return license;
  }
  /**
   * @param license the license to set
   */
  public void setLicense(int license) {
    this.license = license;
  }
  /**
   * @return the prcutMode
   */
  public String getPrcutMode() {
    return prcutMode;
  }
  /**
   * @param prcutMode the prcutMode to set
   */
  public void setPrcutMode(String prcutMode) {
    this.prcutMode = prcutMode;
  }
  /**
   * @return the prtDuplFlag
   */
  public int getprtDuplFlag() {
    return prtDuplFlag;
  }
  /**
   * @param prtDuplFlag the prtDuplFlag to set
   */
  public void setprtDuplFlag(int prtDuplFlag) {
    this.prtDuplFlag = prtDuplFlag;
  }
  
}
