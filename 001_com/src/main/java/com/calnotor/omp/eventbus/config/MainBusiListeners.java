/*
 * Spring calls setApplicationContext on this component while the context is refreshing. So the
 * static SpringBeanFactory holds the context before startup finishes, ahead of the second
 * assignment in Application.main.
 */
package com.calnotor.omp.eventbus.config;

import com.calnotor.ocp.common.util.SpringBeanFactory;

import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.stereotype.Component;

@Component
public class MainBusiListeners implements ApplicationContextAware {

    @Override
    public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
        SpringBeanFactory.setContext(applicationContext);
    }
}
