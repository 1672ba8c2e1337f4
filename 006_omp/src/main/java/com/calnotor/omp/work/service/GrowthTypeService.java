/*
 * Extends BaseServiceIntf with an existence check by code and a count lookup that needs no
 * session.
 */
package com.calnotor.omp.work.service;

import com.calnotor.ocp.common.component.BaseServiceIntf;
import com.calnotor.ocp.common.entity.ServiceResponse;
import com.calnotor.ocp.common.entity.ServiceSession;

public interface GrowthTypeService extends BaseServiceIntf {

    /**
     * Takes the growth type code as a bare String and reports through a ServiceResponse.
     */
    ServiceResponse checkexist(ServiceSession serviceSession, String growthTypeCode) throws Exception;

    /**
     * Keyed by client and pdid strings; the primitive long result cannot be null.
     */
    long getregmodecountbypdid(String client, String pdid) throws Exception;
}
