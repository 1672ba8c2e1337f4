/*
 * Tracks which sell lines and pop rules of an order one promotion group covers. It keeps a list of
 * small maps, each pointing at a sell line index and a rule index, with a quantity and an amount
 * for each entry. The addItems overloads append or insert entries, and the getItems accessors read
 * them back by position. Those accessors resolve the indexes against the order's sell details and
 * then each line's pop rules, so order must be set before any such lookup. Running totals and
 * accumulated gains are kept in plain fields beside the list.
 */
package com.calnotor.omp.event.entity.calc;

import com.calnotor.omp.event.entity.event.EvtScopeItemBean;
import com.calnotor.omp.event.entity.order.OrderMainBean;
import com.calnotor.omp.event.entity.order.OrderSellDetailBean;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class EventCalcItemGroup{
	boolean existpop;
	double hjcxsl;
	double hjcxje;
	double hjzje;
	double hjcjj;
	
	String popmsg;		//商品信息
	
	/**
	 * Each map has the keys calcje (Double, -1.0 until set), calcsl (Integer, where -1 is read as
	 * the sell line's whole qty), sellindex and ruleindex. The list is created on the first add,
	 * and getItems returns it live, not a copy.
	 */
	List<Map<String,Object>> items;  //该条策略下所有行信息
	OrderMainBean order;             //商品信息的sell_details
	
	int groupbs;
	List<EvtScopeItemBean> groupscope;
	double groupshare;           //分摊
	double ljcxsl;               //累计促销数量
	double ljcxje;               //累计促销金额
	double ljpopje;              //累计优惠金额
	List<Map<String,Object>> ljgains; //累计赠送信息
	public boolean isExistpop() {
		return existpop;
	}
	public void setExistpop(boolean existpop) {
		this.existpop = existpop;
	}
	public double getHjcxsl() {
		return hjcxsl;
	}
	public void setHjcxsl(double hjcxsl) {
		this.hjcxsl = hjcxsl;
	}
	public double getHjcxje() {
		return hjcxje;
	}
	public void setHjcxje(double hjcxje) {
		this.hjcxje = hjcxje;
	}
	public double getHjzje() {
		return hjzje;
	}
	public void setHjzje(double hjzje) {
		this.hjzje = hjzje;
	}
	public double getHjcjj() {
		return hjcjj;
	}
	public void setHjcjj(double hjcjj) {
		this.hjcjj = hjcjj;
	}
	public List<Map<String, Object>> getItems() {
		return items;
	}
	public void setItems(List<Map<String, Object>> items) {
		this.items = items;
	}
	public OrderMainBean getOrder() {
		return order;
	}
	public void setOrder(OrderMainBean order) {
		this.order = order;
	}

	public double getLjcxsl() {
		return ljcxsl;
	}
	public void setLjcxsl(double ljcxsl) {
		this.ljcxsl = ljcxsl;
	}
	public double getLjcxje() {
		return ljcxje;
	}
	public void setLjcxje(double ljcxje) {
		this.ljcxje = ljcxje;
	}
	public double getLjpopje() {
		return ljpopje;
	}
	public void setLjpopje(double ljpopje) {
		this.ljpopje = ljpopje;
	}

	public List<Map<String, Object>> getLjgains() {
		return ljgains;
	}
	public void setLjgains(List<Map<String, Object>> ljgains) {
		this.ljgains = ljgains;
	}
	
	private Map<String,Object> newItems(int calcsl,int sellindex,int ruleindex){
		Map<String,Object> map = new HashMap<String,Object>();
		map.put("calcje", -1.0d);
		map.put("calcsl", calcsl);
		map.put("sellindex", sellindex);
		map.put("ruleindex", ruleindex);
		return map;
	}
	/**
	 * Inserts a new entry at index. When calcsl is positive, it first takes back sgQty minus
	 * calcsl from the entries at or after index, starting from the end of the list. The new
	 * entry's calcsl becomes calcsl plus whatever quantity was actually taken back.
	 */
	public Map<String,Object> addItems(int sgQty,int calcsl,int sellindex,int ruleindex,int index){
		int fact_calcsl = 0;
		if(calcsl > 0) {   //只有直接促销需要退赠
			int diffQty = sgQty - calcsl;	//需要退赠的数量
			for(int i=getItemsCount()-1;i>=index ; i--) {  //先还原
				int itemQty = getItemsCalcQty(i) ;
				// A stored -1 stands for the whole sell line, so the quantity is taken from the
				// line's qty, truncated to an int.
				itemQty = itemQty==-1 ? (int)getItemsSellBean(i).getQty() : itemQty;
				if(itemQty >= diffQty) {
					this.items.get(i).put("calcsl", itemQty-diffQty);
					diffQty = 0;
				}else {
					this.items.get(i).put("calcsl", 0);
					diffQty -= itemQty;
				}
				if(diffQty<=0)break;
			}
			// Example: sgQty 5 and calcsl 3 give diffQty 2. A last entry of 1 drops to 0, leaving
			// 1; then a -1 entry on a line of qty 4 becomes 3, diffQty reaches 0, and the new
			// entry gets 5. If only the first of those entries existed, diffQty would stay 1 and
			// the new entry would get 4.
			fact_calcsl = sgQty - diffQty;
		}else {
			// A non-positive calcsl takes nothing back and stores the -1 whole-line marker.
			fact_calcsl = -1;
		}
		Map<String,Object> map = newItems(fact_calcsl , sellindex , ruleindex);
		if(this.items==null)this.items=new ArrayList<Map<String,Object>>();
		// Inserting shifts the entries that were just reduced up by one place. index must lie
		// between 0 and the current size, or add throws IndexOutOfBoundsException.
		this.items.add(index, map);
		return map;
	}
	public Map<String,Object> addItems(int calcsl,int sellindex,int ruleindex,int index){
		Map<String,Object> map = newItems(calcsl , sellindex , ruleindex);
		if(this.items==null)this.items=new ArrayList<Map<String,Object>>();
		this.items.add(index, map);
		return map;
	}
	public Map<String,Object> addItems(int calcsl,int sellindex,int ruleindex){
		Map<String,Object> map = newItems(calcsl , sellindex , ruleindex);
		if(this.items==null)this.items=new ArrayList<Map<String,Object>>();
		this.items.add(map);
		return map;
	}
	/**
	 * Appends to the end of the list, then replaces the default calcje of -1.0 with the given
	 * amount.
	 */
	public Map<String,Object> addItems(int calcsl,int sellindex,int ruleindex,double calcje){
		Map<String,Object> map = addItems(calcsl , sellindex , ruleindex);
		map.put("calcje", calcje);
		return map;
	}
	public int getItemsCount(){
		return this.items==null ? 0 :this.items.size();
	}
	/**
	 * These casts unbox the stored Integer values, so an entry holding any other type under these
	 * keys throws ClassCastException.
	 */
	public int getItemsSellIndex(int index) {
		return (int)this.items.get(index).get("sellindex");
	}
	public int getItemsRuleIndex(int index) {
		return (int)this.items.get(index).get("ruleindex");
	}
	public int getItemsCalcQty(int index) {
		return (int)this.items.get(index).get("calcsl");
	}
	/**
	 * Returns the value it stored, so a call can be used inside an expression.
	 */
	public int setItemsCalcQty(int index,int calcsl) {
		Map<String,Object> map = this.items.get(index);
		map.put("calcsl", calcsl);
		return calcsl;
	}
	public double getItemsCalcCjj(int index) {
		// calcje must stay a Double, because the cast throws on any other boxed type.
		return (double)this.items.get(index).get("calcje");
	}
	public double setItemsCalcCjj(int index,double calcje) {
		Map<String,Object> map = this.items.get(index);
		map.put("calcje", calcje);
		return calcje;
	}
	
	/**
	 * A linear scan that returns the position of the first entry for sellindex, or -1 if there is
	 * none. A sell line listed twice is found only at its first position.
	 */
	public int getGroupIndexBySellIndex(int sellindex){
		for(int j=0;j<getItemsCount();j++) {
			if(getItemsSellIndex(j)==sellindex){
				return j;
			}
		}
		return -1;
	}
	public OrderSellDetailBean getItemsSellBean(int index) {
		// Needs order to be set and its sell details to contain the entry's sellindex; otherwise
		// this throws.
		return this.order.getSell_details().get(getItemsSellIndex(index));
	}
	public EventCalcRule getItemsRuleBean(int index) {
		OrderSellDetailBean sell = getItemsSellBean(index);
		// Resolves in two steps: from the entry to its sell line, then from the rule index to a
		// rule in that line's pop rules.
		return sell.getPop_rules().get(getItemsRuleIndex(index));
	}
	
	
	public int getGroupbs() {
		return groupbs;
	}
	
	public void setGroupbs(int groupbs) {
		this.groupbs = groupbs;
	}
	
	public String getPopmsg() {
		return popmsg;
	}
	
	public void setPopmsg(String popmsg) {
		this.popmsg = popmsg;
	}
	
    public List<EvtScopeItemBean> getGroupscope() {
		return groupscope;
	}
	public void setGroupscope(List<EvtScopeItemBean> groupscope) {
		this.groupscope = groupscope;
	}
	
	public double getGroupshare() {
		return groupshare;
	}
	
	public void setGroupshare(double groupshare) {
		this.groupshare = groupshare;
	}
}
