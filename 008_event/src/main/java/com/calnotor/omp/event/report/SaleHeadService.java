/*
 * Sale head bill service contract, adding nothing beyond BillCommonService.
 */
package com.calnotor.omp.event.report;

import com.calnotor.ocp.common.billservice.BillCommonService;

public interface SaleHeadService extends BillCommonService  {

}
