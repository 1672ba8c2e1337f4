/*
 * Declares operations on orders whose payment needs follow-up, addressed by enterprise id and
 * order id. Of these, only refundpayAll declares throws Exception.
 */
package com.calnotor.omp.activityRefactor.service;

import com.calnotor.omp.activity.entity.ActivityErrOrdersBean;

import java.util.List;

/**
 * Orders whose payment needs follow-up, and their settlement.
 */
public interface IActivityErrOrderService {

	ActivityErrOrdersBean getActivityErrOrders(long entId, long orderId);

	void addActivityErrOrders(ActivityErrOrdersBean activityErrOrdersBean);

	void updateErrOrdersStatus(long entId, long orderId, String status, String remark);

	void recordActivityErrOrdersBean(long entId, long orderId, long event_id);

	List<ActivityErrOrdersBean> listErr();

	void refundpayAll() throws Exception;
}
