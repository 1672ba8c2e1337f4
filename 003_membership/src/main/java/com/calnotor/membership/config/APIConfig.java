/*
 * Registers the membership service implementations as beans under dotted string names, so callers
 * can resolve them by name. Every bean here is @Lazy, so an implementation is built only when
 * something first asks for its name or injects it. Each method calls the constructor directly.
 * Spring still applies its injection and post-processing to the returned object, because it comes
 * from a @Bean method. As singletons in a @Configuration class, each name maps to one shared
 * instance per context.
 */
package com.calnotor.membership.config;

import com.calnotor.ocm.membership.component.MembershipBasetypeServiceImpl;
import com.calnotor.ocm.membership.component.MembershipBuyRulesServiceImpl;
import com.calnotor.ocm.membership.component.MembershipBuyServiceImpl;
import com.calnotor.ocm.membership.component.MembershipCenterServiceImpl;
import com.calnotor.ocm.membership.component.MembershipCidDetServiceImpl;
import com.calnotor.ocm.membership.component.MembershipConsumeRebateServiceImpl;
import com.calnotor.ocm.membership.component.MembershipDayPromoteServiceImpl;
import com.calnotor.ocm.membership.component.MembershipEquityServiceImpl;
import com.calnotor.ocm.membership.component.MembershipPurchaseServiceImpl;
import com.calnotor.ocm.membership.component.MembershipServiceImpl;
import com.calnotor.ocm.membership.component.MembershipWelfareServiceImpl;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Lazy;

@Configuration
public class APIConfig {

	/**
	 * The bare "calnotor.ocm.membership" name is separate from the ".xxx" sub-names that follow,
	 * and each one maps to a different implementation.
	 */
	@Lazy
	@Bean(name = "calnotor.ocm.membership")
	public MembershipServiceImpl membershipService(){
		// A plain constructor call; whatever the implementation needs is injected by Spring
		// afterwards, not passed in here.
		return new MembershipServiceImpl();
	}

	/**
	 * Lookups go by the string name, not the method name, so renaming a method is harmless, but
	 * changing a name string breaks any caller that resolves it.
	 */
	@Lazy
	@Bean(name="calnotor.ocm.membership.basetype")
	public MembershipBasetypeServiceImpl membershipBasetypeService(){
		return new MembershipBasetypeServiceImpl();
	}
	@Lazy
	@Bean(name="calnotor.ocm.membership.equity")
	public MembershipEquityServiceImpl membershipEquityService(){
		return new MembershipEquityServiceImpl();
	}
	@Lazy
	@Bean(name="calnotor.ocm.membership.rule")
	public MembershipBuyRulesServiceImpl membershipBuyRulesService(){
		return new MembershipBuyRulesServiceImpl();
	}
	@Lazy
	@Bean(name="calnotor.ocm.membership.buy")
	public MembershipBuyServiceImpl membershipBuyService(){
		return new MembershipBuyServiceImpl();
	}
	@Lazy
	@Bean(name="calnotor.ocm.membership.center")
	public MembershipCenterServiceImpl membershipCenterService(){
		return new MembershipCenterServiceImpl();
	}
	@Lazy
	@Bean(name="calnotor.ocm.membership.welfare")
	public MembershipWelfareServiceImpl membershipWelfareService(){
		return new MembershipWelfareServiceImpl();
	}
	/**
	 * These method names end in Impl, unlike the earlier ones; only the name string matters for
	 * lookup.
	 */
	@Lazy
	@Bean(name="calnotor.ocm.membership.dayPromote")
	public MembershipDayPromoteServiceImpl membershipDayPromoteServiceImpl(){
		return new MembershipDayPromoteServiceImpl();
	}
	@Lazy
	@Bean(name="calnotor.ocm.membership.consumeRebate")
	public MembershipConsumeRebateServiceImpl membershipConsumeRebateServiceImpl(){
		return new MembershipConsumeRebateServiceImpl();
	}
	@Lazy
	@Bean(name="calnotor.ocm.membership.cidDet")
	public MembershipCidDetServiceImpl membershipCidDetServiceImpl() {
		return new MembershipCidDetServiceImpl();
	}
	/**
	 * Like the rest, this is not created at startup, so any wiring error in it surfaces only on
	 * first use.
	 */
	@Lazy
	@Bean(name="calnotor.ocm.membership.purchase")
	public MembershipPurchaseServiceImpl membershipPurchaseServiceImpl() {
		return new MembershipPurchaseServiceImpl();
	}

}
