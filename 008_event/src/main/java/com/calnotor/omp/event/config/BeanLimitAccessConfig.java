/*
 * Builds two independent limit-check pools, one for gifts and one for discounts, each sized and
 * timed from its own property. It also builds a limit-check policy that carries a forwarding
 * setting. The pools are lazy singletons shared by all callers, while the policy is
 * prototype-scoped.
 */
package com.calnotor.omp.event.config;

import com.calnotor.omp.event.calc.LimitCheckPolicy;
import com.calnotor.omp.event.calc.LimitCheckPool;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.condition.ConditionalOnExpression;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Lazy;
import org.springframework.context.annotation.Scope;

@Configuration
@ConditionalOnExpression(" !'${spring.profiles.active}'.equals('localmss')")
public class BeanLimitAccessConfig {

	// 赠送限量检查池大小与等待时间
	@Value("${calnotor.ompevent.gainlimitpool.poolsize:1}")
	private  int gainpool;
	/**
	 * With no properties set, both pools get size 1 and a wait of 10000. The unit of the wait is
	 * whatever LimitCheckPool takes.
	 */
	@Value("${calnotor.ompevent.gainlimitpool.maxwait:10000}")	
	private  long  gainwait;

	// 折扣限量检查池大小与等待时间
	@Value("${calnotor.ompevent.discountlimitpool.poolsize:1}")
	private  int discpool;
	@Value("${calnotor.ompevent.discountlimitpool.maxwait:10000}")	
	private  long  discwait;
	
	// 限量检查策略的转发配置
	@Value("${calnotor.ompevent.LimitCheckPolicy.transpond:}")
	private  String transpond;

	
	@Bean(name = { "GainLimitPool" })
	@Lazy
	public LimitCheckPool gainLimitPool() {
		return new LimitCheckPool(gainpool,gainwait);
	}
	
	@Bean(name = { "DiscountLimitPool" })
	@Lazy
	public LimitCheckPool discountLimitPool() {
		return new LimitCheckPool(discpool,discwait);
	}
	
	@Bean(name = { "LimitCheckPolicy" })
	@Lazy
	@Scope("prototype")
	public LimitCheckPolicy  limitCheckPolicy() {
		// Prototype scope means each lookup of LimitCheckPolicy runs this method again. Each
		// lookup yields a fresh policy holding the transpond value, which is empty by default.
		LimitCheckPolicy access = new  LimitCheckPolicy();
		access.setTranspond(transpond);		
		return access;
	}
	
	
}
