package com.calnotor.omp.event.component.ext;

/**
 * O+M集成，JStore积分接口: the same REST calls (service.get / .reverse / .change) as V3crm,
 * sent to the service the bean "jstore.point" is configured with.
 */
public class JStorePointService extends V3CrmPointService {
}
