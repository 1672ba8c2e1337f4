/*
 * Registers one lazily created customer-access bean under the name CustAccessNull, built with no
 * settings and left out entirely when the active profile is exactly localmss.
 */
package com.calnotor.omp.event.config;

import com.calnotor.omp.event.component.ext.CustAccessNull;

import org.springframework.boot.autoconfigure.condition.ConditionalOnExpression;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Lazy;

@Configuration
@ConditionalOnExpression(" !'${spring.profiles.active}'.equals('localmss')")
public class BeanCustAccessConfig {
	
	// 接口custAccess bean 定义
	@Bean(name={"CustAccessNull"})
	@Lazy
    public CustAccessNull custAccessNull() {
    	return new CustAccessNull();
    }
}
