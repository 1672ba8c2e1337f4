/*
 * Registers one thread pool bean named defaultExecutor, built by TaskExecutorUtils from the
 * calnotor.job pool settings.
 */
package com.calnotor.omp.eventbus.config;

import java.util.concurrent.Executor;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class TaskExecutorConfig {

    @Bean("defaultExecutor")
    public Executor writeExecutor() {
        return TaskExecutorUtils.createSimpleExecutor("defaultExecutor");
    }

}
