/*
 * Registers the component service for PopEventDetailRepeatBean under omp.work.repeat; all of its
 * behaviour comes from BasicComponentService.
 */
package com.calnotor.omp.work.componet;

import com.calnotor.ocp.common.component.BasicComponentService;
import com.calnotor.omp.work.entity.event.PopEventDetailRepeatBean;
import com.calnotor.omp.work.service.PopEventDetailRepeatSrv;

import org.springframework.stereotype.Component;

@Component("omp.work.repeat")
public class PopEventDetailRepeatSrvImpl extends BasicComponentService<PopEventDetailRepeatBean> implements PopEventDetailRepeatSrv {
       
}
