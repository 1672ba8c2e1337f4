/*
 * Drives the AActivityArain step chain with a scripted Step whose execute sets a chosen status,
 * and records each correct() call in a shared list so the tests can check which steps were
 * corrected and in what order. The tests expect an ERROR step to make the chain correct the
 * earlier steps newest first, skipping any that ended NONEEDCORRECT, and then throw the failing
 * step's exception. A correction that throws is expected to let the remaining corrections run and
 * to become the thrown error. A second part checks ActivityArgsService.checkMoneyPoint on amounts
 * and points for each activity type.
 */
package com.calnotor.omp.activityRefactor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.alibaba.fastjson.JSONObject;
import com.calnotor.ocp.common.exception.ServiceException;
import com.calnotor.omp.activity.entity.ActivityDefBean;
import com.calnotor.omp.activityRefactor.service.AActivityArain;
import com.calnotor.omp.activityRefactor.serviceImpl.ActivityArgsService;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/** The step chain's correction on failure, and the amount/points check of an order. */
public class ActivityStepsTest {

	/**
	 * Scripted step that passes null for every base constructor argument; none of its overrides
	 * use a dependency, and a null outcome is handed to setStatus as it is.
	 */
	static class Step extends AActivityArain {
		final String name;
		final STATUS outcome;
		final List<String> corrected;

		Step(String name, STATUS outcome, List<String> corrected) throws Exception {
			super(null, null, null, null);
			this.name = name;
			this.outcome = outcome;
			this.corrected = corrected;
		}

		@Override
		public AActivityArain execute() {
			setStatus(outcome);
			if (outcome == STATUS.ERROR) {
				// Only an ERROR step carries an exception; the tests compare its message, not the
				// code 10000, with getMessage().
				setServiceException(new ServiceException("10000", name + " failed"));
			}
			return this;
		}

		@Override
		public void correct() {
			corrected.add(name);
		}

		@Override
		public boolean condition() {
			return true;
		}

		@Override
		public ServiceException showErroe() {
			return getServiceException();
		}
	}

	@Test
	public void failingStepCorrectsTheStepsRunNewestFirstAndThrowsItsError() throws Exception {
		List<String> corrected = new ArrayList<String>();
		// The first step is added to itself to start the chain. Its null status still lets it be
		// corrected, while points, which ends NONEEDCORRECT, is left out of the expected list.
		AActivityArain chain = new Step("chance", null, corrected);
		chain = chain.addAndExecute(chain);
		chain = chain.addAndExecute(new Step("points", AActivityArain.STATUS.NONEEDCORRECT, corrected));
		chain = chain.addAndExecute(new Step("stock", AActivityArain.STATUS.RETRY, corrected));
		try {
			chain.addAndExecute(new Step("coupon", AActivityArain.STATUS.ERROR, corrected));
			fail();
		} catch (ServiceException e) {
			assertEquals("coupon failed", e.getMessage());
		}
		assertEquals("[coupon, stock, chance]", corrected.toString());
	}

	@Test
	public void failingCorrectionStopsNoOtherAndIsThrown() throws Exception {
		List<String> corrected = new ArrayList<String>();
		AActivityArain chain = new Step("chance", null, corrected);
		chain = chain.addAndExecute(chain);
		chain = chain.addAndExecute(new Step("points", null, corrected) {
			@Override
			public void correct() {
				throw new ServiceException("10000", "points reversal not queued");
			}
		});
		try {
			chain.addAndExecute(new Step("coupon", AActivityArain.STATUS.ERROR, corrected));
			fail();
		} catch (ServiceException e) {
			// chance is still corrected after the correction of points throws, and that exception
			// is thrown in place of coupon's.
			assertEquals("points reversal not queued", e.getMessage());
		}
		assertEquals("[coupon, chance]", corrected.toString());
	}

	@Test
	public void successfulChainAnswersTheLastStepAndCorrectsNothing() throws Exception {
		List<String> corrected = new ArrayList<String>();
		AActivityArain first = new Step("a", null, corrected);
		Step last = new Step("b", null, corrected);
		// addAndExecute answers the step just added, so the chained call yields last.
		assertSame(last, first.addAndExecute(first).addAndExecute(last));
		assertTrue(corrected.isEmpty());
	}

	private static void assertRejected(ActivityDefBean activity, String json, long num, String message) throws Exception {
		try {
			// Only the start of the message is compared, so any text after it may vary.
			new ActivityArgsService().checkMoneyPoint(activity, JSONObject.parseObject(json), num);
			fail();
		} catch (ServiceException e) {
			assertTrue(e.getMessage(), e.getMessage().startsWith(message));
		}
	}

	@Test
	public void amountAndPointsMustMatchWhatTheUnitsCost() throws Exception {
		ActivityArgsService args = new ActivityArgsService();
		ActivityDefBean act = new ActivityDefBean();
		act.setEvent_type_code("1");
		act.setCash(2.5);
		// Type 1 checks amount against cash times the count: 2.5 × -2 = -5 passes, while 5.1 for 2
		// units (5.0) is refused.
		args.checkMoneyPoint(act, JSONObject.parseObject("{\"amount\":\"-5\"}"), -2);
		assertRejected(act, "{\"amount\":\"5.1\"}", 2, "活动买券金额不匹配");

		act.setEvent_type_code("5");
		act.setPoints(100D);
		// Type 5 checks points as well: 100 × 2 = 200 passes and 100 is refused. A count of 0 is
		// refused on the count, even though an amount of 0 and points of 0 would match it.
		args.checkMoneyPoint(act, JSONObject.parseObject("{\"amount\":5,\"points\":200}"), 2);
		assertRejected(act, "{\"amount\":5,\"points\":100}", 2, "活动买券积分不匹配");
		assertRejected(act, "{\"amount\":0,\"points\":0}", 0, "数量");

		act.setEvent_type_code("6");
		act.setGift_points(50);
		act.setMail_points(10);
		// Type 6 with exchage_mode 1 passes when points equal gift_points times the count (50 × 2
		// = 100); exchage_mode 2 refuses the same 100 points.
		args.checkMoneyPoint(act, JSONObject.parseObject("{\"exchage_mode\":\"1\",\"points\":100}"), 2);
		assertRejected(act, "{\"exchage_mode\":\"2\",\"points\":100}", 2, "兑礼所需积分余额不足");

		act.setEvent_type_code("9");
		// Any other type code is refused, and the code appears in the message.
		assertRejected(act, "{}", 1, "活动类型[9]错误");
	}
}
