/*
 * Contract for promotion calculators: calcPromotion gets an order, one rule, the current event and
 * parameter indexes and an output bean, and returns a boolean, while a CalcConfig is read and
 * replaced through the accessor pair.
 */
package com.calnotor.omp.event.calc;

import com.calnotor.omp.event.entity.calc.CalcConfig;
import com.calnotor.omp.event.entity.calc.CalcOutputBean;
import com.calnotor.omp.event.entity.calc.EventCalcRule;
import com.calnotor.omp.event.entity.order.OrderMainBean;

public interface PromotionObjectIntf {
	
	/**
	 * 计算事件
	 * orderBean：订单
	 * calcRuleBean：当前使用的规则
	 * calcRuleI：当前计算到的事件
	 * calcEventJ：当前计算到的参数
	 */
	@SuppressWarnings("rawtypes")
	public boolean calcPromotion(OrderMainBean orderBean, EventCalcRule calcRuleBean, int calcRuleI, int calcEventJ, CalcOutputBean out) throws Exception;
	
	/**
	 * The interface itself sets no order between setting the config and calling calcPromotion.
	 */
	public CalcConfig getCalcConfig();

	public void setCalcConfig(CalcConfig calcConfig);
 
}
