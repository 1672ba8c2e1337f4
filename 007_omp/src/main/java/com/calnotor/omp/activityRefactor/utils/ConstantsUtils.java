package com.calnotor.omp.activityRefactor.utils;

import com.calnotor.omp.activity.component.ActivityConstant;

import java.util.Map;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * Settings of the activity services, read once at start into statics:
 * calnotor.omp.activity.yinzuo (the Yinzuo deployment's rules, false by default) and the limit on
 * customer checks, calnotor.omp.activity.frequency.minute/max/lockminute (at most max checks per
 * customer in minute minutes, else locked for lockminute minutes; lockminute 0, the default, turns
 * it off).
 */
@Component
public class ConstantsUtils {

	/**
	 * These fields are filled by the setters below when Spring creates the bean. Until then they
	 * hold the defaults shown here.
	 */
	private static boolean yinzuo;
	public static int checkFrequencyLock_minute = 1;
	public static int checkFrequencyLock_max = 10;
	/**
	 * A value of 0 turns the customer check lock off.
	 */
	public static int checkFrequencyLock_lockMinute = 0;

	public static boolean isYinzuo() {
		return yinzuo;
	}

	/** Account operation code by activity type (ACCNT_OP). */
	@SuppressWarnings("deprecation")
	public static Map<String, String> getActivityAccntOp() {
		return ActivityConstant.ActivityAccntOp;
	}

	@Value("${calnotor.omp.activity.yinzuo:false}")
	public void setYinzuo(boolean value) {
		yinzuo = value;
	}

	@Value("${calnotor.omp.activity.frequency.minute:1}")
	public void setCheckFrequencyLock_minute(int value) {
		checkFrequencyLock_minute = value;
	}

	@Value("${calnotor.omp.activity.frequency.max:10}")
	public void setCheckFrequencyLock_max(int value) {
		checkFrequencyLock_max = value;
	}

	@Value("${calnotor.omp.activity.frequency.lockminute:0}")
	public void setCheckFrequencyLock_lockMinute(int value) {
		checkFrequencyLock_lockMinute = value;
	}
}
