/*
 * Registers a Spring component under a fixed bean name. It adds no members, so all PopClassBean
 * storage behavior comes from the generic base service.
 */
package com.calnotor.omp.activity.component;

import com.calnotor.ocp.common.component.BasicComponentService;
import com.calnotor.omp.activity.entity.PopClassBean;
import com.calnotor.omp.activity.intf.PopClassService;

import org.springframework.stereotype.Component;

@Component("calnotor.omp.popclass")
public class PopClassServiceImpl extends BasicComponentService<PopClassBean> implements PopClassService {
	

}
