/*
 * Gives back per-customer and per-day participation allowances, which are kept as Redis lists,
 * when an activity order is reversed. execute does no work of its own: it marks the step
 * NONEEDCORRECT when condition rejects the activity, and otherwise returns with the status
 * unchanged. correct pushes one "ok" entry onto each affected list for every unit of the order's
 * ll_num.
 */
package com.calnotor.omp.activityRefactor.serviceImpl.activityArain;

import com.calnotor.data.redis.JedisManager;
import com.calnotor.ocp.common.entity.ServiceSession;
import com.calnotor.ocp.common.exception.ServiceException;
import com.calnotor.omp.activity.entity.ActivityDefBean;
import com.calnotor.omp.activity.entity.ActivityOrdersBean;
import com.calnotor.omp.activityRefactor.dto.ActivityArain;
import com.calnotor.omp.activityRefactor.dto.ActivityCreateOrderArgs;
import com.calnotor.omp.activityRefactor.service.AActivityArain;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ActivityArainReturnChance extends AActivityArain {
	
	private static final Log logger = LogFactory.getLog(ActivityArainReturnChance.class);

	public ActivityArainReturnChance(ServiceSession session, ActivityDefBean activity, ActivityOrdersBean orders,
			ActivityCreateOrderArgs activityCreateOrderArgs) throws Exception {
		super(session, activity, orders, activityCreateOrderArgs);
	}

	@Override
	public AActivityArain execute() throws Exception {
		ActivityArain activityArain = this.getActivityArain();
		if (!condition()) {
			setStatus(AActivityArain.STATUS.NONEEDCORRECT);
			this.setActivityArain(activityArain);
			
		}
		return this;
	}

	@Override
	public void correct() throws Exception {
		logger.info("\n冲正限量");
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		ActivityArain activityArain = this.getActivityArain();
		ActivityCreateOrderArgs activityCreateOrderArgs = activityArain.getActivityCreateOrderArgs();
		String cid = activityCreateOrderArgs.getCid();
		// num comes from the order arguments' ll_num; a value of zero or less pushes nothing.
		long num = activityCreateOrderArgs.getLl_num();
		String date = sdf.format(new Date());
		// When either the daily or the overall customer limit is positive, the customer's list for
		// today is refilled. Its key joins ActivityDefBean, the activity ph_key, today's
		// yyyy-MM-dd date and the cid with underscores, so a num of 2 pushes two entries.
		if (activityArain.getActivity().getCustlimit_day() > 0L
				|| activityArain.getActivity().getCustlimit() > 0L){
			String key = ActivityDefBean.class.getSimpleName() + "_"
					+ activityArain.getActivity().getPh_key() + "_" + date + "_" + cid;
			for (int i = 0; i < num; i++)
				JedisManager.lpush(key, "ok");
		}
		// The activity-wide daily list uses the same key without the cid and is refilled only when
		// totnum_day is positive.
		if (activityArain.getActivity().getTotnum_day() > 0L) {
			String key = ActivityDefBean.class.getSimpleName() + "_"
					+ activityArain.getActivity().getPh_key() + "_" + date;
			for (int i = 0; i < num; i++)
				JedisManager.lpush(key, "ok");
		}else{
			return;
		}
	}

	/**
	 * Reversal applies to every activity except event types 3 and 2 and any activity with a
	 * positive assemble_num.
	 */
	@Override
	public boolean condition() throws Exception {
		ActivityDefBean activity = this.getActivityArain().getActivity();
		if (activity.getEvent_type_code().equals("3")){ //活动嵌套活动，拆人活动处理
			return false;
		}else if(activity.getEvent_type_code().equals("2")){//组合组合子卷的限量限制
			return false;
		}else if(activity.getAssemble_num() > 0) return false;
		return true;
	}

	@Override
	public ServiceException showErroe() {
		return this.getServiceException();
	}

}
