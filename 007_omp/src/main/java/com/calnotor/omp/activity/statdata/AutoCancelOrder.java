package com.calnotor.omp.activity.statdata;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * How long an unpaid activity order waits before it is cancelled: its due time in the cancel queue
 * is placed timeout_minute minutes ahead (setting calnotor.omp.activity.timeout_minute, 15).
 */
@Component
public class AutoCancelOrder {

	/**
	 * Static so code without the bean can read it; it holds 15 until Spring has built this bean.
	 */
	public static long timeout_minute = 15;

	@Value("${calnotor.omp.activity.timeout_minute:15}")
	public void setTimeout_minute(long value) {
		timeout_minute = value;
	}
}
