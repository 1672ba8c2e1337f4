package com.calnotor.omp.activityRefactor.service;

import com.alibaba.fastjson.JSONObject;
import com.calnotor.ocp.common.entity.ServiceResponse;
import com.calnotor.ocp.common.entity.ServiceSession;
import com.calnotor.ocp.common.exception.ServiceException;
import com.calnotor.omp.activity.entity.ActivityDefBean;
import com.calnotor.omp.activity.entity.ActivityOrdersBean;
import com.calnotor.omp.activityRefactor.dto.ActivityArain;
import com.calnotor.omp.activityRefactor.dto.ActivityCreateOrderArgs;

import java.util.ArrayList;
import java.util.List;

/**
 * One step of an activity order (return chance, subtract points, lock stock, add coupon, e-code).
 * Steps run one after another through addAndExecute; when a step ends in ERROR, every step run so
 * far (the failing one included) that did not report NONEEDCORRECT is corrected, newest first, and
 * the failing step's error is thrown. A correction that fails does not stop the others; the first
 * such failure is thrown instead.
 */
public abstract class AActivityArain {

	public enum STATUS {
		NONEEDCORRECT, RETRY, ERROR
	}

	private ActivityArain activityArain;
	/**
	 * Null until the step sets it; null and RETRY are both corrected on a failure, and only
	 * NONEEDCORRECT is skipped.
	 */
	private STATUS status;
	private JSONObject reverseData;
	private ServiceException serviceException;
	private ServiceResponse response;
	/** Steps run so far in this chain, shared by all its steps. */
	private List<AActivityArain> chain = new ArrayList<AActivityArain>();

	public AActivityArain(ServiceSession session, ActivityDefBean activity, ActivityOrdersBean orders,
			ActivityCreateOrderArgs activityCreateOrderArgs) throws Exception {
		// Each step builds its own ActivityArain, so an order set on one step reaches the next
		// only through its constructor or setActivityArain.
		this.activityArain = new ActivityArain(session, activity, orders, activityCreateOrderArgs);
	}

	/** Does the step; sets status ERROR (and the error) when it fails. */
	public abstract AActivityArain execute() throws Exception;

	/** Undoes what execute did, from the reverse data it kept. */
	public abstract void correct() throws Exception;

	/** Whether this activity and order need the step at all. */
	public abstract boolean condition() throws Exception;

	/** The error the step ended with. */
	public abstract ServiceException showErroe();

	/** Runs step after the ones of this chain and answers it; on ERROR corrects the chain and throws. */
	public AActivityArain addAndExecute(AActivityArain step) throws Exception {
		// The step takes over this chain's list, so addAndExecute on any step of the chain appends
		// to the same list.
		step.chain = chain;
		// Added before execute so that a step ending in ERROR is corrected as well.
		chain.add(step);
		step.execute();
		if (step.status == STATUS.ERROR) {
			Exception failed = null;
			// Newest first, so later steps are undone before the earlier ones they built on.
			for (int i = chain.size() - 1; i >= 0; i--) {
				if (chain.get(i).status != STATUS.NONEEDCORRECT) {
					try {
						chain.get(i).correct();
					} catch (Exception ce) {
						// Only the first failed correction is kept; later ones are dropped, and
						// the loop goes on.
						failed = failed == null ? ce : failed;
					}
				}
			}
			// A failed correction is thrown in place of the step's own error.
			if (failed != null) {
				throw failed;
			}
			ServiceException e = step.showErroe();
			// A generic error is thrown when showErroe answers null.
			throw e != null ? e : new ServiceException("10000", "活动执行失败");
		}
		return step;
	}

	public ActivityArain getActivityArain() {
		return activityArain;
	}

	public void setActivityArain(ActivityArain activityArain) {
		this.activityArain = activityArain;
	}

	public STATUS getStatus() {
		return status;
	}

	public void setStatus(STATUS status) {
		this.status = status;
	}

	public JSONObject getReverseData() {
		return reverseData;
	}

	public void setReverseData(JSONObject reverseData) {
		this.reverseData = reverseData;
	}

	public ServiceException getServiceException() {
		return serviceException;
	}

	public void setServiceException(ServiceException serviceException) {
		this.serviceException = serviceException;
	}

	public ServiceResponse getResponse() {
		return response;
	}

	public void setResponse(ServiceResponse response) {
		this.response = response;
	}
}
