/*
 * Registers four point-service beans, each under a dotted name ending in ".point" and built with
 * no settings. All are lazy, so only the ones actually looked up are created, and none exist under
 * the localmss profile.
 */
package com.calnotor.omp.event.config;

import com.calnotor.omp.event.component.ext.JStorePointService;
import com.calnotor.omp.event.component.ext.NullPointService;
import com.calnotor.omp.event.component.ext.SiebelPointService;
import com.calnotor.omp.event.component.ext.V3CrmPointService;

import org.springframework.boot.autoconfigure.condition.ConditionalOnExpression;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Lazy;

@Configuration
@ConditionalOnExpression(" !'${spring.profiles.active}'.equals('localmss')")
public class BeanPointAccessConfig {

	/**
	 * The bean names contain dots, so they must be looked up by the exact string, for example
	 * "v3crm.point", not by the method name.
	 */
	@Bean(name={"v3crm.point"})
	@Lazy
    public V3CrmPointService v3crmPointService() {
    	return new V3CrmPointService();
    }
	
	@Bean(name={"siebel.point"})
	@Lazy
    public SiebelPointService siebelPointService() {
    	return new SiebelPointService();
    }
	
	@Bean(name={"jstore.point"})
	@Lazy
    public JStorePointService jstorePointService() {
    	return new JStorePointService();
    }
	
	@Bean(name={"null.point"})
	@Lazy
    public NullPointService nullPointService() {
    	return new NullPointService();
    }
	
}
