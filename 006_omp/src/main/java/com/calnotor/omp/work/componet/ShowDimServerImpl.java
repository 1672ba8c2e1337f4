/*
 * Registers a component for ShowDimBean records, taking all of its behaviour from
 * BasicComponentService.
 */
package com.calnotor.omp.work.componet;

import com.calnotor.ocp.common.component.BasicComponentService;
import com.calnotor.omp.work.entity.datamanage.ShowDimBean;
import com.calnotor.omp.work.service.ShowDimServer;

import org.springframework.stereotype.Component;

@Component("omp.work.showdim")
public class ShowDimServerImpl extends BasicComponentService<ShowDimBean> implements ShowDimServer {

}
