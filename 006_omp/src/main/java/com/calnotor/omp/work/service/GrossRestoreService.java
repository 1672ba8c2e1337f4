/*
 * Service contract that declares nothing beyond the operations inherited from BillCommonService.
 */
package com.calnotor.omp.work.service;

import com.calnotor.ocp.common.billservice.BillCommonService;

public interface GrossRestoreService  extends BillCommonService {

}
