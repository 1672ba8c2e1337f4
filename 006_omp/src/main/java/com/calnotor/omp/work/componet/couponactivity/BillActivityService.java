/*
 * Extends BillCommonService without declaring any method of its own.
 */
package com.calnotor.omp.work.componet.couponactivity;

import com.calnotor.ocp.common.billservice.BillCommonService;

public interface BillActivityService extends BillCommonService {

}
