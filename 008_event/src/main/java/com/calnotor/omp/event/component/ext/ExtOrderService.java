package com.calnotor.omp.event.component.ext;

import com.calnotor.omp.event.entity.order.OrderMainBean;

/**
 * External order backend a saved order is uploaded to, selected by the bean name in orderService.
 */
public interface ExtOrderService {

    /**
     * service is the configured bean name, and any failure of the upload is thrown to the caller.
     */
    public void sendOrder(String service, OrderMainBean order) throws Exception;
}
