/*
 * Registers the component "omp.work.popftmode" for PopftModeBean, with every behaviour inherited
 * from MDMInformixService.
 */
package com.calnotor.omp.work.componet;

import com.calnotor.omp.work.entity.common.PopftModeBean;
import com.calnotor.omp.work.service.PopftModeService;

import org.springframework.stereotype.Component;

@Component(value = "omp.work.popftmode")
public class PopftModeServiceImlp extends MDMInformixService<PopftModeBean> implements PopftModeService {

}
