/*
 * Registers a Spring component under a fixed bean name. It adds no members, so all PopPositionBean
 * storage behavior comes from the generic base service.
 */
package com.calnotor.omp.activity.component;

import com.calnotor.ocp.common.component.BasicComponentService;
import com.calnotor.omp.activity.entity.PopPositionBean;
import com.calnotor.omp.activity.intf.PopPositionService;

import org.springframework.stereotype.Component;

@Component("calnotor.omp.popposition")
public class PopPositonServiceImpl extends BasicComponentService<PopPositionBean> implements PopPositionService {
}
