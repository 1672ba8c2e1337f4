/*
 * Wires three lazy order-saving beans that share the order service setting and the injected
 * CalcConfig. Only the OrderSave bean also receives the send version and market values. The two
 * adapter beans get just the service and CalcConfig. Each bean is a singleton created on first
 * lookup, and the class is skipped under the localmss profile.
 */
package com.calnotor.omp.event.config;

import com.calnotor.omp.event.component.EventOrderSaveByCenterReturn;
import com.calnotor.omp.event.component.EventOrderSaveImpl;
import com.calnotor.omp.event.component.OrderSaveImpl;
import com.calnotor.omp.event.entity.calc.CalcConfig;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.condition.ConditionalOnExpression;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Lazy;

@Configuration
@ConditionalOnExpression(" !'${spring.profiles.active}'.equals('localmss')")
public class BeanOrderAccessConfig {

	/**
	 * Both the order service and the send version default to an empty string when their keys are
	 * absent.
	 */
	@Value("${calnotor.ompevent.ordersave.orderservice:}")
	private String orderService;
	
	@Value("${calnotor.ompevent.ordersave.sendversion:}")
	private String sendVersion;
	
	/**
	 * Market is injected as a String with the default "0", not as a number, and is passed on
	 * unchanged to OrderSave.
	 */
	@Value("${calnotor.ompevent.market:0}")
	private String market;
	
	@Autowired
	private CalcConfig calcConfig;
	
	 /**
     * 营销事件处理接口计算
     */
    @Bean(name = { "OrderSave" })
    @Lazy
    public OrderSaveImpl orderSaveImpl() {
    	OrderSaveImpl access = new OrderSaveImpl();
    	access.setOrderService(orderService);
    	access.setSendVersion(sendVersion);
    	access.setMarket(market);
    	access.setCalcConfig(calcConfig);
        return access;
    }
    
    @Bean(name = { "OrderAdapt" })
    @Lazy
    public EventOrderSaveImpl eventOrderSaveImpl() {
    	EventOrderSaveImpl access = new EventOrderSaveImpl();
    	access.setOrderService(orderService);
    	access.setCalcConfig(calcConfig);
        return access;
    }
    
    @Bean(name = { "OrderAdaptCenterReturn" })
    @Lazy
    public EventOrderSaveByCenterReturn eventOrderSaveByCenterReturn() {
    	EventOrderSaveByCenterReturn access = new EventOrderSaveByCenterReturn();
    	access.setOrderService(orderService);
    	access.setCalcConfig(calcConfig);
        return access;
    }
    
}
