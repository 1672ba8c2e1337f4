/*
 * Bundles everything one promotion calculation needs for a rule: the scope item, event, policy,
 * ladders, limits and flags. Besides the plain bean use, a second constructor turns an order's
 * grant pop into a synthetic event, policy and item, linked by freshly generated ids. getGrantPri
 * reads that grant group's priority from configuration. Copies are made by a JSON round trip
 * rather than by copying fields one by one.
 */
package com.calnotor.omp.event.entity.calc;

import com.alibaba.fastjson.JSON;
import com.calnotor.ocp.common.util.DataUtils;
import com.calnotor.ocp.common.util.EnviromentUtil;
import com.calnotor.ocp.common.util.StorageUtils;
import com.calnotor.ocp.common.util.UniqueID;
import com.calnotor.ocp.common.util.Utils;
import com.calnotor.omp.event.entity.event.EvtMainBean;
import com.calnotor.omp.event.entity.event.EvtPolicyBean;
import com.calnotor.omp.event.entity.event.EvtPolicyLadderBean;
import com.calnotor.omp.event.entity.event.EvtPolicyLimitBean;
import com.calnotor.omp.event.entity.event.EvtScopeItemBean;
import com.calnotor.omp.event.entity.order.OrderSellPopBean;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class EventCalcRule  implements Serializable,Cloneable {
	private static final long serialVersionUID = 1L;

	boolean used; //促销组返回时，如果有使用的此字段为true，并非只是获取
	String calcgroupid; //同组计算标识 
		
	String calcyemsg;//右键不计算原因
	
	EvtScopeItemBean item = null; //商品范围及计算参数

	EvtMainBean event = null; //活动信息

	EvtPolicyBean policy = null; //优惠政策

	List<EvtPolicyLadderBean> ladders; //优惠阶梯

	List<EvtPolicyLimitBean> limits; //优惠政策限制

	boolean randomcalc = false; //随机计算
	/**
	 * recalc starts true, so a rule counts as a recalculation unless setRecalc(false) is called.
	 */
	boolean recalc = true;
	/**
	 * 用于方便挂载其它数据
	 */
	Map<String, Object> cons = null;

	long popseq; //政策明细序号

	public EventCalcRule(){}
	
	@Override
	public EventCalcRule clone() throws CloneNotSupportedException{
		// The copy comes from serializing this rule to a JSON string and parsing it back into a
		// new EventCalcRule, not from super.clone(). Only state that survives that round trip
		// reaches the copy.
		return StorageUtils.parseBeanObject(JSON.toJSONString(Utils.toNormalJSONObject(this)),EventCalcRule.class);
	}
	
	public boolean isUsed() {
		return used;
	}

	public void setUsed(boolean used) {
		this.used = used;
	}

	public EvtMainBean getEvent() {
		return event;
	}

	public void setEvent(EvtMainBean event) {
		this.event = event;
	}

	public EvtPolicyBean getPolicy() {
		return policy;
	}

	public void setPolicy(EvtPolicyBean policy) {
		this.policy = policy;
	}

	public List<EvtPolicyLadderBean> getLadders() {
		return ladders;
	}

	public void setLadders(List<EvtPolicyLadderBean> ladders) {
		this.ladders = ladders;
	}

	public EvtScopeItemBean getItem() {
		return item;
	}

	public void setItem(EvtScopeItemBean item) {
		this.item = item;
	}

	public List<EvtPolicyLimitBean> getLimits() {
		return limits;
	}

	public void setLimits(List<EvtPolicyLimitBean> limits) {
		this.limits = limits;
	}

	public String getCalcgroupid() {
		return calcgroupid;
	}

	public void setCalcgroupid(String calcgroupid) {
		this.calcgroupid = calcgroupid;
	}

	public Map<String, Object> getCons() {
		return cons;
	}

	public void setCons(Map<String, Object> cons) {
		this.cons = cons;
	}

	public String getCalcyemsg() {
		return calcyemsg;
	}

	public void setCalcyemsg(String calcyemsg) {
		this.calcyemsg = calcyemsg;
	}

	public void setRandomcalc(boolean randomcalc) {
		this.randomcalc = randomcalc;
	}

	public boolean getRandomcalc() {
		return randomcalc;
	}

	public long getPopseq() {
		return popseq;
	}

	public void setPopseq(long popseq) {
		this.popseq = popseq;
	}

	/**
	 * 设置是重算
	 */
	public void setRecalc(boolean recalc) {
		this.recalc = recalc;
	}

	/**
	 * 获取是否是重算
	 */
	public boolean getRecalc() {
		return recalc;
	}
	
	/**
	 * Builds a standalone rule for one grant pop. When prcmode is not "5", it also rewrites the
	 * pop's discount fields, so building a second rule from the same pop gives a different result.
	 */
	public EventCalcRule(OrderSellPopBean grantpop){
				
		this.used = false;

		this.popseq = grantpop.getPop_seqno();
		
		this.item = new EvtScopeItemBean();

		this.event = new EvtMainBean();

		this.policy = new EvtPolicyBean();
	
		/**
		 * 初始化，event/policy 数据
		 */
    	event.setEid(UniqueID.getUniqueID());

    	event.setPri(getGrantPri(grantpop.getPop_policy_group()));

    	event.setEgroup("GRANT");
    	
    	event.setEtype(grantpop.getPop_policy_group());
    	
		policy.setPid(UniqueID.getUniqueID());

		// policy.evt_id and the item's evt_id and policy_id reuse the ids generated above, which
		// links the three synthetic objects together.
		policy.setEvt_id(event.getEid());
    	
		policy.setPgroup(grantpop.getPop_policy_group());

		// When the pop has no policy type, the policy group is used as the type.
		policy.setPtype(DataUtils.nvl(grantpop.getPop_policy_type(),grantpop.getPop_policy_group()));
		
		policy.setPopmode("0");
		
		policy.setSummode("0");
		
		if(!StringUtils.isEmpty(grantpop.getPop_describe())) {
			// Example: "[Gift A,Gift B]" loses every bracket to become "Gift A,Gift B", then is
			// cut at the first comma, so pname becomes "Gift A". A blank describe leaves pname
			// null.
			String describe = grantpop.getPop_describe().replace("[", "");
			describe = describe.replace("]", "");
            if(describe.indexOf(",")>=0) {
            	describe = describe.substring(0,describe.indexOf(","));
            }
            policy.setPname(describe);
		}else {
			policy.setPname(null);
		}
				
		/**
		 * 初始化，范围类数据
		 */        
        this.item.setJoinmode("Y");

		this.item.setEvt_id(event.getEid());

		this.item.setPolicy_id(policy.getPid());

		this.item.setPolicy_group(grantpop.getPop_policy_group());
		
		// If the pop supplies no prcmode, "7" is used, which lands in the else branch below.
		this.item.setPrcmode(DataUtils.nvl(grantpop.getPrcmode(),"7"));

		if("5".equalsIgnoreCase(item.getPrcmode())){			
			item.setPoplsj(grantpop.getDiscount_rate());
		}
		else{
			// Example: amount 10 and rate 0 give poplsj 10 and leave the pop with rate 10 and
			// amount 0. A second rule built from that same pop would get poplsj 0.
			item.setPoplsj(grantpop.getDiscount_amount());

			/**
			 * 金额转存到折扣率
			 */
			grantpop.setDiscount_rate(grantpop.getDiscount_amount());

			grantpop.setDiscount_amount(0);
		}
	}

	// 赠送组的优先级(calnotor.ompevent.grantpri.<组>，缺省 9999)
	public static int getGrantPri(String grantGroup) {
		// Example: group "X" reads the key "calnotor.ompevent.grantpri.X". A non-numeric property
		// value makes parseInt throw NumberFormatException, and a null group makes concat throw
		// NullPointerException.
		return Integer.parseInt(DataUtils.nvl(EnviromentUtil.getProperty("calnotor.ompevent.grantpri.".concat(grantGroup)), "9999"));
	}
}
