/*
 * Registers the bean omp.work.msgtemplate as a bill service over MsgTemplate, taking all behaviour
 * from BillCommonServiceImpl unchanged.
 */
package com.calnotor.omp.work.componet;

import com.calnotor.ocp.common.billservice.BillCommonServiceImpl;
import com.calnotor.omp.work.entity.common.MsgTemplate;
import com.calnotor.omp.work.service.MsgTemplateService;

import org.springframework.stereotype.Component;

@Component("omp.work.msgtemplate")
public class MsgTemplateServiceImpl extends BillCommonServiceImpl<MsgTemplate> implements MsgTemplateService{
	
}
