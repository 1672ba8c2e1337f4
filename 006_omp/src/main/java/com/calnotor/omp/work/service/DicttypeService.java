/*
 * Extends BaseServiceIntf with an existence check and a count lookup. The count method takes no
 * session and instead receives the group code, tenant and shop as plain strings.
 */
package com.calnotor.omp.work.service;

import com.calnotor.ocp.common.component.BaseServiceIntf;
import com.calnotor.ocp.common.entity.ServiceResponse;
import com.calnotor.ocp.common.entity.ServiceSession;

public interface DicttypeService extends BaseServiceIntf {

    /**
     * Takes the type code as a bare String rather than a JSON body and reports the result through
     * a ServiceResponse.
     */
    ServiceResponse checkexist(ServiceSession serviceSession, String typeCode) throws Exception;

    /**
     * Returns a primitive long, so it cannot answer null; a caller tests the count numerically.
     */
    long getddcountbyddcode(String dictGroupCode, String tenantId, String shopId) throws Exception;

}
