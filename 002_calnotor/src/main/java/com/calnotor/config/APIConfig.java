/*
 * Declares two lazy service beans, each built with its no-argument constructor on first lookup
 * instead of at startup.
 */
package com.calnotor.config;

import com.calnotor.omp.work.componet.CentermktServiceImpl;
import com.calnotor.omp.work.componet.MktConfigServiceImpl;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Lazy;

@Configuration
public class APIConfig {

    @Lazy
    @Bean(name = "omp.work.centermkt")
    public CentermktServiceImpl CentermktService() {
        return new CentermktServiceImpl();
    }

    @Lazy
    @Bean(name = "omp.work.mktconfig")
    public MktConfigServiceImpl MktConfigService() {
        return new MktConfigServiceImpl();
    }
}
