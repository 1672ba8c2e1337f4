/*
 * Collects the results of one calculation pass: a running popje amount, a cleanup flag, and a list
 * of ladder gifts. Each gift is a two-entry map that pairs a ladder rule with its ladbs count.
 */
package com.calnotor.omp.event.entity.calc;

import com.calnotor.omp.event.entity.event.EvtPolicyLadderBean;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class EventCalcResult {
	
	double popje; //存放因为极点导致的实时积分变动
	
	List<Map<String, Object>>laddergitfs; //存放阶梯赠送

	boolean already_clean_unzsz = false; //是否已经未重新计算做清理工作
	
	public double getPopje() {
		return popje;
	}

	public void setPopje(double popje) {
		this.popje = popje;
	}
	
	public List<Map<String, Object>> getLaddergitfs(){
		
		return laddergitfs;
	}

	public void setLaddergitfs(List<Map<String, Object>> laddergitfs) {
		this.laddergitfs = laddergitfs;
	}
	
	
	/**
	 * The keys "ladrule" and "ladbs" are also read by the index getters below, so renaming a key
	 * on one side breaks the other.
	 */
	private Map<String , Object> newGiftLadder(EvtPolicyLadderBean ladrule, int ladbs) {
		
        Map<String , Object> map = new HashMap<String, Object>();
		map.put("ladrule", ladrule);
		map.put("ladbs", ladbs);
			
		return map;
	}
	
	public Map<String , Object> addGiftLadder(EvtPolicyLadderBean ladrule, int ladbs) {

		Map<String , Object> map = newGiftLadder(ladrule,ladbs);
		
		// The list is created on the first add. Before any add it stays null, and only
		// getGiftLadderCount treats that as empty.
		if(laddergitfs==null) {
			laddergitfs = new ArrayList<Map<String, Object>>();
		}

		laddergitfs.add(map);
			
		return map;
	}

	public int getGiftLadderCount(){
		
		return laddergitfs==null ? 0 : laddergitfs.size();
	}

	/**
	 * findex must be below getGiftLadderCount(). If no gifts were added, the list is null and this
	 * call throws NullPointerException.
	 */
	public EvtPolicyLadderBean getGiftLadderRule(int findex){
		
		return (EvtPolicyLadderBean)laddergitfs.get(findex).get("ladrule");
	}

	public int getGiftLadderBs(int findex){
		
		// The cast unboxes the Integer that newGiftLadder stored.
		return (int)laddergitfs.get(findex).get("ladbs");
	}

	public boolean isAlready_clean_unzsz() {
		return already_clean_unzsz;
	}

	public void setAlready_clean_unzsz(boolean already_clean_unzsz) {
		this.already_clean_unzsz = already_clean_unzsz;
	}
}
