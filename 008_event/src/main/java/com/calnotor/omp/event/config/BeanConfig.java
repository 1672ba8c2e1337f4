/*
 * Defines the enterprise-configuration proxy bean, tagged with the business key "ompevent", for
 * SaaS mode; no bean is defined under the localmss profile.
 */
package com.calnotor.omp.event.config;

import com.calnotor.ocp.common.proxy.EnterpriseProxy;

import org.springframework.boot.autoconfigure.condition.ConditionalOnExpression;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
@ConditionalOnExpression(" !'${spring.profiles.active}'.equals('localmss')")
public class BeanConfig {

    /**
     * 企业配置
     */
    @Bean(name = { "entconfig" })
    @ConditionalOnProperty(name = { "calnotor.saas.mode" }, havingValue = "true")
    public EnterpriseProxy EnterpriseProxyImpl() {

    	// Registered only when calnotor.saas.mode is exactly "true"; any other value leaves no
    	// "entconfig" bean.
    	EnterpriseProxy v = new EnterpriseProxy();
        // The key is set before the bean is returned, so every consumer sees it from creation on.
        v.setBizKey("ompevent");

        return v;
    }
    
}
