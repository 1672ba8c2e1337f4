/*
 * Holds one promotion allocation entry: a sumkey, a priority, the base and promotion amounts, the
 * amount still to be allocated, a cap, a points multiplier, and the EventCalcItemGroup of order
 * lines it covers. It is a mutable holder with no logic. cxye is never derived from cxje here, so
 * callers must update it themselves as they allocate.
 */
package com.calnotor.omp.event.entity.calc;

public class EventCalcAllotGroup {
	String sumkey;
	double poppri;              //优惠类型优先级
	double popbase;             //基准金额 由策略回填
	double cxje;                //本次促销金额  订单行合计金额- 促销积分 -PB金额 
	double cxye;                //分摊剩余促销金额
	double maxallotje;          //此策列赠送的所有券都返回才可以提交
	double jfbs;                //积分倍数
	/**
	 * The setter stores the reference it is given, so any change made through another holder of
	 * the same group is visible here too.
	 */
	EventCalcItemGroup items;
	
	public String getSumkey() {
		return sumkey;
	}
	public void setSumkey(String sumkey) {
		this.sumkey = sumkey;
	}
	public double getPoppri() {
		return poppri;
	}
	public void setPoppri(double poppri) {
		this.poppri = poppri;
	}
	public double getPopbase() {
		return popbase;
	}
	public void setPopbase(double popbase) {
		this.popbase = popbase;
	}
	public double getCxje() {
		return cxje;
	}
	public void setCxje(double cxje) {
		this.cxje = cxje;
	}
	public double getCxye() {
		return cxye;
	}
	public void setCxye(double cxye) {
		this.cxye = cxye;
	}
	public EventCalcItemGroup getItems() {
		return items;
	}
	public void setItems(EventCalcItemGroup items) {
		this.items = items;
	}
	public double getMaxallotje() {
		return maxallotje;
	}
	public void setMaxallotje(double maxallotje) {
		this.maxallotje = maxallotje;
	}
	public void setJfbs(double jfbs) {
		this.jfbs = jfbs;
		
	}
	public double getJfbs(){
		return this.jfbs;
	}
}
