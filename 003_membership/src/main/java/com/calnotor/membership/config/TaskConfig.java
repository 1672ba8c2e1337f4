/*
 * Registers four task and consumer objects as named singletons. None is @Lazy, unlike the
 * APIConfig beans, so all four are created at context startup. Application's main therefore finds
 * them ready once run returns.
 */
package com.calnotor.membership.config;

import com.calnotor.ocm.membership.event.MemberCaclConsumer;
import com.calnotor.ocm.membership.mq.task.MembershipBuyAwardTask;
import com.calnotor.ocm.membership.mq.task.MembershipPayReverseTask;
import com.calnotor.ocm.membership.mq.task.MembershipUpgradeTask;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class TaskConfig {
	
	@Bean(name = "membershipPayReverseTask")
	public MembershipPayReverseTask membershipPayReverseTask() {
		return new MembershipPayReverseTask();
	}
	
	@Bean(name = "membershipBuyAwardTask")
	public MembershipBuyAwardTask membershipBuyAwardTask() {
		return new MembershipBuyAwardTask();
	}
	
	/**
	 * The name is all lowercase and differs from the method name, so lookups must use exactly
	 * "membercaclconsumer".
	 */
	@Bean(name = "membercaclconsumer")
	public MemberCaclConsumer memberCaclConsumer() {
		return new MemberCaclConsumer();
	}
	
	@Bean(name = "membershipUpgradeTask")
	public MembershipUpgradeTask membershipUpgradeTask() {
		return new MembershipUpgradeTask();
	}

}
