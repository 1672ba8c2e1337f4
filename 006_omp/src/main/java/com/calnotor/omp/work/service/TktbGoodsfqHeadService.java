/*
 * Service contract that adds no methods to those inherited from BaseServiceIntf.
 */
package com.calnotor.omp.work.service;

import com.calnotor.ocp.common.component.BaseServiceIntf;

public interface TktbGoodsfqHeadService extends BaseServiceIntf {
}
