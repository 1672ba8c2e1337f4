/*
 * Registers a master-slave component for TenantIdentityBean records; all of its behaviour comes
 * from MasterSlaveComponent.
 */
package com.calnotor.omp.work.componet;

import com.calnotor.ocp.common.component.MasterSlaveComponent;
import com.calnotor.omp.work.entity.tenant.TenantIdentityBean;
import com.calnotor.omp.work.service.TenantIdentityService;

import org.springframework.stereotype.Component;

@Component("omp.work.tenaidentity")
public class TenantIdentityImpl extends MasterSlaveComponent<TenantIdentityBean> implements TenantIdentityService {

}
