/*
 * Reacts to configuration pushes: when the data id is ompevent or ompeventfront, it builds a new
 * CalcConfig from the full property set and swaps it in as the CalcConfig singleton. Any other
 * data id is ignored.
 */
package com.calnotor.omp.event.config;

import com.calnotor.ocp.common.sysparam.PropertiesAware;
import com.calnotor.ocp.common.util.SpringBeanFactory;
import com.calnotor.omp.event.entity.calc.CalcConfig;

import java.util.Properties;

import org.springframework.stereotype.Component;

/**
 * properties数据通知类
 */
@Component
public class PropertiesEventAware implements PropertiesAware {

	@Override
	public void propertiesChanged(String dataid, Properties prop) throws Exception {
		if ("ompevent".equals(dataid) || "ompeventfront".equals(dataid)) {
			CalcConfig cfg = CalcConfig.newObjectFromProperties(prop);
			SpringBeanFactory.replaceNewSingletonBean("CalcConfig", cfg);
		}
	}

}
