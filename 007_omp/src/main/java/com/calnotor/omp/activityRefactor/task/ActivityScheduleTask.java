package com.calnotor.omp.activityRefactor.task;

/**
 * Names the Redis queues of activity stock waiting to be written to the database: the simple name
 * of this class followed by "updateActivity" (activities changed) or "updateActivityStock" (one
 * entry per unit taken); ActivityJoinLimitService.flushCacheActivity empties them.
 */
public final class ActivityScheduleTask {

	/**
	 * Only the simple name of this class is used, so no instance is ever made.
	 */
	private ActivityScheduleTask() {
	}
}
