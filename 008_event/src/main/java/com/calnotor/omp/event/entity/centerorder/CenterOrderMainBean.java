/*
 * Holds the header of a center sale order: where and by whom it was sold, order-level discount,
 * coupon and rounding totals, delivery and freight details, and payment, upload and authorisation
 * state. It is stored as a document in the centersaleorders MongoDB collection and is
 * serializable. Its Bean Validation constraints take effect only when a validator is run on the
 * bean. The accessors copy values in and out with no checks and derive nothing, so every total and
 * status arrives exactly as the caller set it.
 */
package com.calnotor.omp.event.entity.centerorder;

import java.io.Serializable;
import java.util.Date;

import javax.validation.constraints.NotNull;

import org.hibernate.validator.constraints.NotEmpty;
import org.springframework.data.mongodb.core.mapping.Document;

/**
 * 中心订单主表对象
 */
@Document(collection = "centersaleorders")
public class CenterOrderMainBean implements Serializable {

	private static final long serialVersionUID = 1L;
	
	/**
	 * entId is a primitive long, so it reads 0 rather than null when never set.
	 */
	@NotNull
	long entId; //集团号
	@NotEmpty
	String channel; //渠道
	@NotEmpty
	String channelSheetNo; //渠道单号
	@NotEmpty
	String busCompany; //主体公司
	/**
	 * cid, saleMarket and the three logistics store fields have no constraint and may stay null.
	 */
	String cid;  //会员卡 CID
	@NotEmpty
	String terminalNo; //POS机号
	@NotEmpty
	String terminalSno; //收银员号
	@NotEmpty
	String terminalOperator; //收银员姓名
	@NotEmpty
	String saleMarketCode; //营业市场code
	String saleMarket; //营业市场名字
	String logisticsStoreId; // 发货店StoreId
	String logisticsStoreCode; // 发货店code
	String logisticsStore; // 发货店
	/**
	 * The order-level amounts from here on are separate values supplied by the caller. No method
	 * here sums the discounts or derives oughtPay or factPay from them, so the caller must keep
	 * them in agreement.
	 */
	double totalDiscountValue; //整单折扣单额
	double adjustDiscountValue; //整单改价单额
	double customDiscountValue; //整单客户折扣单额
	double payDiscountValue; //整单支付指定折扣单额
	double popDiscountValue; //总POP单额
	double totalCouponValue; //券总额
	double mealDiscountValue; //整单赠品优惠单额
	double overageValue; //兑零原额
	double roundUpOverageValue; //兑零差额
	double changeValue; //找零额
	String sheetTypeCode; //单据类型编码
	long logisticsMode; //物流方式
	long deliveryMode; //发货方式
	/**
	 * codPay defaults to 0, which its field comment defines as logistics cash on delivery, so a
	 * bean never given a value reads as that mode.
	 */
	int codPay; //到付方式 0 物流到付 1 门店到付
	double weight; //总重量
	double logisticsFreight; //总运费
	double freightFact; //实际运费
	double oughtPay; //应付金额
	double factPay; //实付金额
	/**
	 * A never-set payState is 0, which under the 0, 1, 2 scale means unpaid.
	 */
	int payState; //付款状态 0 未付款 1 部分付款 2 已付款
	String InvoiceStatus; // 发票状态
	/**
	 * uploadErp defaults to 0, which by its field comment means transfer in progress rather than
	 * 9, not sent. A new order must have 9 set explicitly to read as not yet sent.
	 */
	int uploadErp; // 传递标志 9未传  0 正在传递 1 传递成功
	String thsq; // 退货授权
	String ghsq; // 改货授权
	String hysq; // 货源授权
	String sqkh; // 授权卡号
	String calcBillId; // 计算来源单号
	/**
	 * saleDate holds a mutable Date, and the setter keeps the caller's own object, so changing
	 * that Date afterwards also changes this order's sale time.
	 */
	Date saleDate; //销售时间
	/**
	 * The transaction time is kept as text and is neither parsed nor checked against saleDate.
	 */
	String octopusTranscationTime; //八爪鱼交易时间
	/**
	 * A never-set joinCusType is 0, the code for members taking part in POP.
	 */
	int joinCusType; //特定会员参与POP，0代表会员参与，1代表 2代表不关联设备号的排除会员
	
	
	/**** get & set ****/
	
	public long getEntId() {
		return entId;
	}
	public void setEntId(long entId) {
		this.entId = entId;
	}
	public String getChannel() {
		return channel;
	}
	public void setChannel(String channel) {
		this.channel = channel;
	}
	/**
	 * The lower-case c after get still gives the bean property name channelSheetNo, the same name
	 * that setChannelSheetNo uses.
	 */
	public String getchannelSheetNo() {
		return channelSheetNo;
	}
	public void setChannelSheetNo(String channelSheetNo) {
		this.channelSheetNo = channelSheetNo;
	}
	public String getBusCompany() {
		return busCompany;
	}
	public void setBusCompany(String busCompany) {
		this.busCompany = busCompany;
	}
	public String getCid() {
		return cid;
	}
	public void setCid(String cid) {
		this.cid = cid;
	}
	public String getTerminalNo() {
		return terminalNo;
	}
	public void setTerminalNo(String terminalNo) {
		this.terminalNo = terminalNo;
	}
	public String getTerminalSno() {
		return terminalSno;
	}
	public void setTerminalSno(String terminalSno) {
		this.terminalSno = terminalSno;
	}
	public String getTerminalOperator() {
		return terminalOperator;
	}
	public void setTerminalOperator(String terminalOperator) {
		this.terminalOperator = terminalOperator;
	}
	public String getSaleMarketCode() {
		return saleMarketCode;
	}
	public void setSaleMarketCode(String saleMarketCode) {
		this.saleMarketCode = saleMarketCode;
	}
	public String getSaleMarket() {
		return saleMarket;
	}
	public void setSaleMarket(String saleMarket) {
		this.saleMarket = saleMarket;
	}
	public String getLogisticsStoreId() {
		return logisticsStoreId;
	}
	public void setLogisticsStoreId(String logisticsStoreId) {
		this.logisticsStoreId = logisticsStoreId;
	}
	public String getLogisticsStoreCode() {
		return logisticsStoreCode;
	}
	public void setLogisticsStoreCode(String logisticsStoreCode) {
		this.logisticsStoreCode = logisticsStoreCode;
	}
	/**
	 * As with getchannelSheetNo, the lower-case l still yields the property name logisticsStore,
	 * matching its setter.
	 */
	public String getlogisticsStore() {
		return logisticsStore;
	}
	public void setLogisticsStore(String logisticsStore) {
		this.logisticsStore = logisticsStore;
	}
	public double getTotalDiscountValue() {
		return totalDiscountValue;
	}
	public void setTotalDiscountValue(double totalDiscountValue) {
		this.totalDiscountValue = totalDiscountValue;
	}
	public double getAdjustDiscountValue() {
		return adjustDiscountValue;
	}
	public void setAdjustDiscountValue(double adjustDiscountValue) {
		this.adjustDiscountValue = adjustDiscountValue;
	}
	public double getCustomDiscountValue() {
		return customDiscountValue;
	}
	public void setCustomDiscountValue(double customDiscountValue) {
		this.customDiscountValue = customDiscountValue;
	}
	public double getPayDiscountValue() {
		return payDiscountValue;
	}
	public void setPayDiscountValue(double payDiscountValue) {
		this.payDiscountValue = payDiscountValue;
	}
	public double getPopDiscountValue() {
		return popDiscountValue;
	}
	public void setPopDiscountValue(double popDiscountValue) {
		this.popDiscountValue = popDiscountValue;
	}
	public double getTotalCouponValue() {
		return totalCouponValue;
	}
	public void setTotalCouponValue(double totalCouponValue) {
		this.totalCouponValue = totalCouponValue;
	}
	public double getMealDiscountValue() {
		return mealDiscountValue;
	}
	public void setMealDiscountValue(double mealDiscountValue) {
		this.mealDiscountValue = mealDiscountValue;
	}
	public double getOverageValue() {
		return overageValue;
	}
	public void setOverageValue(double overageValue) {
		this.overageValue = overageValue;
	}
	public double getRoundUpOverageValue() {
		return roundUpOverageValue;
	}
	public void setRoundUpOverageValue(double roundUpOverageValue) {
		this.roundUpOverageValue = roundUpOverageValue;
	}
	public double getChangeValue() {
		return changeValue;
	}
	public void setChangeValue(double changeValue) {
		this.changeValue = changeValue;
	}
	public long getLogisticsMode() {
		return logisticsMode;
	}
	public void setLogisticsMode(long logisticsMode) {
		this.logisticsMode = logisticsMode;
	}
	public long getDeliveryMode() {
		return deliveryMode;
	}
	public void setDeliveryMode(long deliveryMode) {
		this.deliveryMode = deliveryMode;
	}
	/**
	 * getcodPay and setcodPay both map to the bean property codPay, so the lower-case c does not
	 * split it into two properties.
	 */
	public int getcodPay() {
		return codPay;
	}
	public void setcodPay(int codPay) {
		this.codPay = codPay;
	}
	public double getWeight() {
		return weight;
	}
	public void setWeight(double weight) {
		this.weight = weight;
	}
	public double getLogisticsFreight() {
		return logisticsFreight;
	}
	public void setLogisticsFreight(double logisticsFreight) {
		this.logisticsFreight = logisticsFreight;
	}
	public double getFreightFact() {
		return freightFact;
	}
	public void setFreightFact(double freightFact) {
		this.freightFact = freightFact;
	}
	public double getOughtPay() {
		return oughtPay;
	}
	public void setOughtPay(double oughtPay) {
		this.oughtPay = oughtPay;
	}
	public double getFactPay() {
		return factPay;
	}
	public void setFactPay(double factPay) {
		this.factPay = factPay;
	}
	public int getPayState() {
		return payState;
	}
	public void setPayState(int payState) {
		this.payState = payState;
	}
	public int getUploadErp() {
		return uploadErp;
	}
	public void setUploadErp(int uploadErp) {
		this.uploadErp = uploadErp;
	}
	public String getThsq() {
		return thsq;
	}
	public void setThsq(String thsq) {
		this.thsq = thsq;
	}
	public String getGhsq() {
		return ghsq;
	}
	public void setGhsq(String ghsq) {
		this.ghsq = ghsq;
	}
	public String getHysq() {
		return hysq;
	}
	public void setHysq(String hysq) {
		this.hysq = hysq;
	}
	public String getSqkh() {
		return sqkh;
	}
	public void setSqkh(String sqkh) {
		this.sqkh = sqkh;
	}
	public String getCalcBillId() {
		return calcBillId;
	}
	public void setCalcBillId(String calcBillId) {
		this.calcBillId = calcBillId;
	}
	public Date getSaleDate() {
		return saleDate;
	}
	public void setSaleDate(Date saleDate) {
		this.saleDate = saleDate;
	}
	public String getOctopusTranscationTime() {
		return octopusTranscationTime;
	}
	public void setOctopusTranscationTime(String octopusTranscationTime) {
		this.octopusTranscationTime = octopusTranscationTime;
	}
	public int getJoinCusType() {
		return joinCusType;
	}
	public void setJoinCusType(int joinCusType) {
		this.joinCusType = joinCusType;
	}
	/**
	 * sheetTypeCode is a free string with no validation constraint, so any value, including null,
	 * passes through these accessors.
	 */
	public String getSheetTypeCode() {
		return sheetTypeCode;
	}
	public void setSheetTypeCode(String sheetTypeCode) {
		this.sheetTypeCode = sheetTypeCode;
	}
	
	
	
	
}
