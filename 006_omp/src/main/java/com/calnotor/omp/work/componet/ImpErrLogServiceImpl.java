/*
 * Exposes ImpErrLogBean storage as the component omp.work.implog, inheriting all behaviour from
 * BasicComponentService without adding or overriding any method.
 */
package com.calnotor.omp.work.componet;

import com.calnotor.ocp.common.component.BasicComponentService;
import com.calnotor.omp.work.entity.common.ImpErrLogBean;
import com.calnotor.omp.work.service.ImpErrLogService;

import org.springframework.stereotype.Component;

@Component("omp.work.implog")
public class ImpErrLogServiceImpl extends BasicComponentService<ImpErrLogBean> implements ImpErrLogService {
	
}
