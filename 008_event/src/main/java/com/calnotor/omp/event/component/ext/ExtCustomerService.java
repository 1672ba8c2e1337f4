package com.calnotor.omp.event.component.ext;

import com.calnotor.omp.event.entity.order.OrderMainBean;

import java.util.Map;

/**
 * External customer backend, selected by the bean name in CalcConfig.custService (the name is
 * passed back as service).
 */
public interface ExtCustomerService {

    /**
     * Customer data of the order's consumer (consumers_type, consumers_birthday, ...).
     */
    public Map<String, Object> doSearchConsumer(String service, OrderMainBean order) throws Exception;

    /**
     * Credit allowance of a customer type (a negative amount lets the balance go below zero).
     */
    public double doGetCustCreditAmount(String service, String consumers_type) throws Exception;
}
