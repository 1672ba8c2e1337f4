/*
 * Exposes PopModelServiceImpl's behaviour, unchanged, as a separate Spring bean under its own
 * name, reachable through the static getInstance lookup.
 */
package com.calnotor.omp.event.model.component.ext;

import com.calnotor.ocp.common.util.SpringBeanFactory;
import com.calnotor.omp.event.model.component.PopModelServiceImpl;

import org.springframework.stereotype.Component;

@Component("calnotor.omp.event.popmodel.priceoff")
public class PopModelServicePriceOff extends PopModelServiceImpl{

	public static PopModelServicePriceOff getInstance() {
		return SpringBeanFactory.getBean("calnotor.omp.event.popmodel.priceoff", PopModelServicePriceOff.class);
	}
}
