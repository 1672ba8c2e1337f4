/*
 * String codes for price computation mode: "1" take a fraction, "2" cut a percentage, "3" cut an
 * amount.
 */
package com.calnotor.omp.eventbus.event;

public class PopEventConstant {

    /**
     * 计算方式，如折扣（1：打几折； 2：减百分比；3：减金额）
     *
     */
    public static interface PRC_MODE{
        public static final String DISCOUNT_PRICE = "1";
        public static final String DISCOUNT_RATE = "2";
        public static final String DISCOUNT_AMT = "3";
    };
}
