package com.calnotor.omp.event.component;

import com.calnotor.ocp.common.util.SpringBeanFactory;
import com.calnotor.omp.event.intf.CouponUseService;

/**
 * Spring-managed coupon use service; getInstance returns the bean "calnotor.omp.event.couponuse".
 */
public class CouponUseImpl extends CouponUseBase implements CouponUseService {

	public static CouponUseImpl getInstance() {

		return SpringBeanFactory.getBean("calnotor.omp.event.couponuse", CouponUseImpl.class);
	}
}
