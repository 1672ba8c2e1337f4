package com.calnotor.omp.event.component.ext;

import com.calnotor.omp.event.entity.order.OrderMainBean;

import java.util.HashMap;
import java.util.Map;

/**
 * O+M集成，空会员接口: no customer backend, so a consumer carries only the type the order gives
 * and no credit allowance.
 */
public class CustAccessNull implements ExtCustomerService {

    @Override
    public Map<String, Object> doSearchConsumer(String service, OrderMainBean order) throws Exception {
        Map<String, Object> cons_data = new HashMap<String, Object>();
        // Only consumers_type is filled, so readers of other keys such as consumers_birthday get
        // null.
        cons_data.put("consumers_type", order.getConsumers_type());
        return cons_data;
    }

    @Override
    public double doGetCustCreditAmount(String service, String consumers_type) throws Exception {
        // Zero gives no credit allowance to any customer type, unlike a negative amount, which
        // would let the balance go below zero.
        return 0;
    }
}
