/*
 * Registers the account-access beans: one configured implementation that receives a base service
 * string and the injected CalcConfig, plus three ext variants built with no settings. Every bean
 * here is lazy, so none is created until it is first injected or looked up by name. The whole
 * class is skipped when spring.profiles.active equals exactly localmss.
 */
package com.calnotor.omp.event.config;

import com.calnotor.omp.event.component.AccntAccessImpl;
import com.calnotor.omp.event.component.ext.AccntAccessAeon;
import com.calnotor.omp.event.component.ext.AccntAccessLians;
import com.calnotor.omp.event.component.ext.AccntAccessNull;
import com.calnotor.omp.event.entity.calc.CalcConfig;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.condition.ConditionalOnExpression;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Lazy;

@Configuration
@ConditionalOnExpression(" !'${spring.profiles.active}'.equals('localmss')")
public class BeanAccntAccessConfig {

	/**
	 * The default is an empty string, so a missing key does not stop the context from starting.
	 */
	@Value("${calnotor.ompevent.accntaccess.service:}")
	private String baseService;
	
	@Autowired
	private CalcConfig calcConfig;
	
	// 接口accntaccess bean 定义
    @Bean("calnotor.omp.event.accntaccess")
    @Lazy
    public AccntAccessImpl accntAccessImpl(){
    	AccntAccessImpl access = new AccntAccessImpl();
    	access.setBaseService(baseService);
    	access.setCalcConfig(calcConfig);
        return access;
    }
	
	@Bean(name={"AccntAccessNull"})
	@Lazy
    public AccntAccessNull accntAccessNull() {
    	return new AccntAccessNull();
    }
	
	@Bean(name={"AccntAccessAeon"})
	@Lazy
    public AccntAccessAeon accntAccessAeon() {
    	return new AccntAccessAeon();
    }
	
	@Bean(name={"AccntAccessLians"})
	@Lazy
    public AccntAccessLians accntAccessLians() {
    	return new AccntAccessLians();
    }

}
