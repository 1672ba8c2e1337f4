/*
 * Holds one row of a DM plan, mapped to the MongoDB collection named ompwork.omp_dmplan. A row
 * combines goods, store and area identifiers with old and new cost and price, planned, suggested,
 * purchase and stock quantities, promotion dates, and shop and area review data. Unlike the bill
 * beans in this package, it extends no base class and declares no key constants; it only
 * implements Serializable and Cloneable. Numeric fields are primitives, so an unset quantity,
 * price or flag reads as 0 rather than null, while dates and strings stay null until set.
 * Accessors only read or write their field.
 */
package com.calnotor.omp.work.entity.event;

import java.io.Serializable;
import java.util.Date;

import javax.validation.constraints.Min;

import org.springframework.data.mongodb.core.mapping.Document;

/**
 * DM计划表
 */
@Document(collection = "ompwork.omp_dmplan")
public class OmpDmplanBean implements Serializable,Cloneable {

	/**
	 * Fixed serialization version for this class; serialized rows read back only while this value
	 * matches.
	 */
	private static final long serialVersionUID = 5365357746105417729L;

	/**  id  **/
	@Min(1)
	long BillKey;
	/**  企业id  **/
	long ENT_ID;
	/**  同步单据id  **/
	long Tmdd;
	/**  单据状态  **/
	String PROCFLAG;
	/**  单据编码  **/
	String InputBillNo;
	/**  单据编码  **/
	String AuditBillNo;
	/**  生效标志  **/
	int Flag;
	/**  草案号  **/
	String PlanID;
	/**  区域  **/
	String AreaID;
	/**  门店  **/
	String ShopID;
	/**  商品货号  **/
	int GoodsID;
	/**  商品分类编码  **/
	int CategoryID;
	/**  商品状态  **/
	int GoodsStatus;
	/**  交货方式  **/
	int Logistics;
	/**  原进价 **/
	double OldCost;
	/**  现进价  **/
	double NewCost;
	/**  进项税率  **/
	double CostTaxRate;
	/**  原售价 **/
	double OldPrice;
	/**  现售价  **/
	double NewPrice;
	/**  定价率  **/
	double AllocateRate;
	/**  促销返点 **/
	double Promfund;
	/**  价格属性  **/
	int PriceType;
	/**  销售方式  **/
	int Format;
	/**  陈列方式  **/
	int DisPlayType;
	/**  促销属性  **/
	int PromType;
	/**  供应商编码  **/
	String VenderID;
	/**  DMS返利率  **/
	double DMS;
	/**  草案数量 **/
	double PlanQty;
	/**  分店建议量  **/
	double ShopPlanQty;
	/**  采购订货量  **/
	double PurchaseQty;
	/**  目前库存  **/
	double StockQty;
	/**  交场日期  **/
	Date ReceiptDate;
	/**  审核状态  **/
	int CheckFlag;
	/**  调整类型  **/
	int ReasonID;
	/**  调整原因  **/
	String Reason;
	/**  备注 **/
	String Note;
	/**  采购单位  **/
	int PurchasePKNum;
	/**  配货单位  **/
	int RationPKNum;
	/**  新公式返利值  **/
	double DMCostValue;
	/**  促销区域  **/
	int PromRegion;
	/**  促销形式  **/
	int PromFormat;
	/**  陈列位置  **/
	String DisPlayPlace;
	/**  促销开始日期  **/
	Date PromStartDate;
	/**  促销结束日期  **/
	Date PromEndDate;
	/**  使用区域管控  **/
	int ISControlAreaFlag;
	/**  使用数量管控  **/
	int ISControlQtyFlag;
	/**  使用退供类型  **/
	int ISControlRetFlag;
	/**  使用赠送品  **/
	int ISControlGiftFlag;
	/**  使用现场类型  **/
	int ISControlSiteFlag;
	/**  本次采购数量  **/
	double PurchaseNum;
	/**  店调增减数  **/
	double CheckQty;
	/**  店调增减数  **/
	double CheckPurNum;
	/**  销售订货  **/
	double CheckPurQty;
	/**  审核备注  **/
	String CheckNote;
	/**  审核人员  **/
	String ShopChecker;
	/**  审核日期  **/
	Date ShopCheckDate;
	/**  区域审核人员  **/
	String AreaChecker;
	/**  审核日期  **/
	Date AreaCheckDate;
	/**
	 * flag3 has no label and is separate from Flag and CheckFlag; its values are not interpreted
	 * in this class.
	 */
	int flag3;
	/**  生效开始日期  **/
	Date startdate;
	/**  生效结束日期  **/
	Date enddate;
	/**
	 * keysubject and goodsrange are strings with no constraint and default to null.
	 */
	String keysubject;
	String goodsrange;
	
	
	public long getBillKey() {
		return BillKey;
	}
	public void setBillKey(long billKey) {
		BillKey = billKey;
	}
	/**
	 * ENT_ID and Tmdd are long ids with no constraint, so 0 is accepted for both.
	 */
	public long getENT_ID() {
		return ENT_ID;
	}
	public void setENT_ID(long eNT_ID) {
		ENT_ID = eNT_ID;
	}
	public long getTmdd() {
		return Tmdd;
	}
	public void setTmdd(long tmdd) {
		Tmdd = tmdd;
	}
	/**
	 * PROCFLAG is a status string, while Flag and CheckFlag are ints; none of them is validated or
	 * translated here.
	 */
	public String getPROCFLAG() {
		return PROCFLAG;
	}
	public void setPROCFLAG(String pROCFLAG) {
		PROCFLAG = pROCFLAG;
	}
	/**
	 * InputBillNo and AuditBillNo carry the same label but are separate fields, each set on its
	 * own.
	 */
	public String getInputBillNo() {
		return InputBillNo;
	}
	public void setInputBillNo(String inputBillNo) {
		InputBillNo = inputBillNo;
	}
	public String getAuditBillNo() {
		return AuditBillNo;
	}
	public void setAuditBillNo(String auditBillNo) {
		AuditBillNo = auditBillNo;
	}
	public int getFlag() {
		return Flag;
	}
	public void setFlag(int flag) {
		Flag = flag;
	}
	public String getPlanID() {
		return PlanID;
	}
	public void setPlanID(String planID) {
		PlanID = planID;
	}
	public String getAreaID() {
		return AreaID;
	}
	public void setAreaID(String areaID) {
		AreaID = areaID;
	}
	public String getShopID() {
		return ShopID;
	}
	public void setShopID(String shopID) {
		ShopID = shopID;
	}
	/**
	 * GoodsID and CategoryID are stored as ints, while ShopID, AreaID and VenderID are strings.
	 */
	public int getGoodsID() {
		return GoodsID;
	}
	public void setGoodsID(int goodsID) {
		GoodsID = goodsID;
	}
	public int getCategoryID() {
		return CategoryID;
	}
	public void setCategoryID(int categoryID) {
		CategoryID = categoryID;
	}
	public int getGoodsStatus() {
		return GoodsStatus;
	}
	public void setGoodsStatus(int goodsStatus) {
		GoodsStatus = goodsStatus;
	}
	public int getLogistics() {
		return Logistics;
	}
	public void setLogistics(int logistics) {
		Logistics = logistics;
	}
	/**
	 * Old and new cost and price are kept side by side as doubles. No difference or rate is
	 * computed from them here; AllocateRate and Promfund are stored values, not results.
	 */
	public double getOldCost() {
		return OldCost;
	}
	public void setOldCost(double oldCost) {
		OldCost = oldCost;
	}
	public double getNewCost() {
		return NewCost;
	}
	public void setNewCost(double newCost) {
		NewCost = newCost;
	}
	public double getCostTaxRate() {
		return CostTaxRate;
	}
	public void setCostTaxRate(double costTaxRate) {
		CostTaxRate = costTaxRate;
	}
	public double getOldPrice() {
		return OldPrice;
	}
	public void setOldPrice(double oldPrice) {
		OldPrice = oldPrice;
	}
	public double getNewPrice() {
		return NewPrice;
	}
	public void setNewPrice(double newPrice) {
		NewPrice = newPrice;
	}
	public double getAllocateRate() {
		return AllocateRate;
	}
	public void setAllocateRate(double allocateRate) {
		AllocateRate = allocateRate;
	}
	public double getPromfund() {
		return Promfund;
	}
	public void setPromfund(double promfund) {
		Promfund = promfund;
	}
	public int getPriceType() {
		return PriceType;
	}
	public void setPriceType(int priceType) {
		PriceType = priceType;
	}
	public int getFormat() {
		return Format;
	}
	public void setFormat(int format) {
		Format = format;
	}
	public int getDisPlayType() {
		return DisPlayType;
	}
	public void setDisPlayType(int disPlayType) {
		DisPlayType = disPlayType;
	}
	public int getPromType() {
		return PromType;
	}
	public void setPromType(int promType) {
		PromType = promType;
	}
	public String getVenderID() {
		return VenderID;
	}
	public void setVenderID(String venderID) {
		VenderID = venderID;
	}
	public double getDMS() {
		return DMS;
	}
	public void setDMS(double dMS) {
		DMS = dMS;
	}
	/**
	 * PlanQty, ShopPlanQty, PurchaseQty and StockQty are independent doubles; none is derived from
	 * another in this class.
	 */
	public double getPlanQty() {
		return PlanQty;
	}
	public void setPlanQty(double planQty) {
		PlanQty = planQty;
	}
	public double getShopPlanQty() {
		return ShopPlanQty;
	}
	public void setShopPlanQty(double shopPlanQty) {
		ShopPlanQty = shopPlanQty;
	}
	public double getPurchaseQty() {
		return PurchaseQty;
	}
	public void setPurchaseQty(double purchaseQty) {
		PurchaseQty = purchaseQty;
	}
	public double getStockQty() {
		return StockQty;
	}
	public void setStockQty(double stockQty) {
		StockQty = stockQty;
	}
	public Date getReceiptDate() {
		return ReceiptDate;
	}
	public void setReceiptDate(Date receiptDate) {
		ReceiptDate = receiptDate;
	}
	public int getCheckFlag() {
		return CheckFlag;
	}
	public void setCheckFlag(int checkFlag) {
		CheckFlag = checkFlag;
	}
	public int getReasonID() {
		return ReasonID;
	}
	public void setReasonID(int reasonID) {
		ReasonID = reasonID;
	}
	public String getReason() {
		return Reason;
	}
	public void setReason(String reason) {
		Reason = reason;
	}
	public String getNote() {
		return Note;
	}
	public void setNote(String note) {
		Note = note;
	}
	public int getPurchasePKNum() {
		return PurchasePKNum;
	}
	public void setPurchasePKNum(int purchasePKNum) {
		PurchasePKNum = purchasePKNum;
	}
	public int getRationPKNum() {
		return RationPKNum;
	}
	public void setRationPKNum(int rationPKNum) {
		RationPKNum = rationPKNum;
	}
	public double getDMCostValue() {
		return DMCostValue;
	}
	public void setDMCostValue(double dMCostValue) {
		DMCostValue = dMCostValue;
	}
	public int getPromRegion() {
		return PromRegion;
	}
	public void setPromRegion(int promRegion) {
		PromRegion = promRegion;
	}
	public int getPromFormat() {
		return PromFormat;
	}
	public void setPromFormat(int promFormat) {
		PromFormat = promFormat;
	}
	public String getDisPlayPlace() {
		return DisPlayPlace;
	}
	public void setDisPlayPlace(String disPlayPlace) {
		DisPlayPlace = disPlayPlace;
	}
	/**
	 * No ordering between PromStartDate and PromEndDate is enforced here; both are stored exactly
	 * as given.
	 */
	public Date getPromStartDate() {
		return PromStartDate;
	}
	public void setPromStartDate(Date promStartDate) {
		PromStartDate = promStartDate;
	}
	public Date getPromEndDate() {
		return PromEndDate;
	}
	public void setPromEndDate(Date promEndDate) {
		PromEndDate = promEndDate;
	}
	/**
	 * The ISControl flags are ints rather than booleans, so any number may be stored, and an unset
	 * flag reads as 0.
	 */
	public int getISControlAreaFlag() {
		return ISControlAreaFlag;
	}
	public void setISControlAreaFlag(int iSControlAreaFlag) {
		ISControlAreaFlag = iSControlAreaFlag;
	}
	public int getISControlQtyFlag() {
		return ISControlQtyFlag;
	}
	public void setISControlQtyFlag(int iSControlQtyFlag) {
		ISControlQtyFlag = iSControlQtyFlag;
	}
	public int getISControlRetFlag() {
		return ISControlRetFlag;
	}
	public void setISControlRetFlag(int iSControlRetFlag) {
		ISControlRetFlag = iSControlRetFlag;
	}
	public int getISControlGiftFlag() {
		return ISControlGiftFlag;
	}
	public void setISControlGiftFlag(int iSControlGiftFlag) {
		ISControlGiftFlag = iSControlGiftFlag;
	}
	public int getISControlSiteFlag() {
		return ISControlSiteFlag;
	}
	public void setISControlSiteFlag(int iSControlSiteFlag) {
		ISControlSiteFlag = iSControlSiteFlag;
	}
	public double getPurchaseNum() {
		return PurchaseNum;
	}
	public void setPurchaseNum(double purchaseNum) {
		PurchaseNum = purchaseNum;
	}
	/**
	 * CheckQty and CheckPurNum carry the same label but are separate fields; setting one leaves
	 * the other unchanged.
	 */
	public double getCheckQty() {
		return CheckQty;
	}
	public void setCheckQty(double checkQty) {
		CheckQty = checkQty;
	}
	public double getCheckPurNum() {
		return CheckPurNum;
	}
	public void setCheckPurNum(double checkPurNum) {
		CheckPurNum = checkPurNum;
	}
	public double getCheckPurQty() {
		return CheckPurQty;
	}
	public void setCheckPurQty(double checkPurQty) {
		CheckPurQty = checkPurQty;
	}
	public String getCheckNote() {
		return CheckNote;
	}
	public void setCheckNote(String checkNote) {
		CheckNote = checkNote;
	}
	public String getShopChecker() {
		return ShopChecker;
	}
	public void setShopChecker(String shopChecker) {
		ShopChecker = shopChecker;
	}
	/**
	 * Shop review and area review each keep their own reviewer string and date, and the two pairs
	 * are set independently.
	 */
	public Date getShopCheckDate() {
		return ShopCheckDate;
	}
	public void setShopCheckDate(Date shopCheckDate) {
		ShopCheckDate = shopCheckDate;
	}
	public String getAreaChecker() {
		return AreaChecker;
	}
	public void setAreaChecker(String areaChecker) {
		AreaChecker = areaChecker;
	}
	public Date getAreaCheckDate() {
		return AreaCheckDate;
	}
	public void setAreaCheckDate(Date areaCheckDate) {
		AreaCheckDate = areaCheckDate;
	}
	public int getFlag3() {
		return flag3;
	}
	public void setFlag3(int flag3) {
		this.flag3 = flag3;
	}
	/**
	 * startdate and enddate are separate from PromStartDate and PromEndDate; setting one pair
	 * leaves the other pair unchanged.
	 */
	public Date getStartdate() {
		return startdate;
	}
	public void setStartdate(Date startdate) {
		this.startdate = startdate;
	}
	public Date getEnddate() {
		return enddate;
	}
	public void setEnddate(Date enddate) {
		this.enddate = enddate;
	}
	public String getKeysubject() {
		return keysubject;
	}
	public void setKeysubject(String keysubject) {
		this.keysubject = keysubject;
	}
	public String getGoodsrange() {
		return goodsrange;
	}
	public void setGoodsrange(String goodsrange) {
		this.goodsrange = goodsrange;
	}
	
	
}
