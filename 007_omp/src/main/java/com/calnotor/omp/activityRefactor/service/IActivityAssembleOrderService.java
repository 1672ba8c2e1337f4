/*
 * Declares the group-buy operations, keyed by enterprise id, event id and parent order id. Several
 * methods answer untyped maps of String to Object. Only the methods that declare throws Exception
 * can raise checked exceptions.
 */
package com.calnotor.omp.activityRefactor.service;

import com.calnotor.ocp.common.entity.ServiceResponse;
import com.calnotor.omp.activity.entity.ActivityDefBean;
import com.calnotor.omp.activity.entity.ActivityOrdersBean;

import java.util.List;
import java.util.Map;

/**
 * 拼团活动service: group-buy orders, their groups, refunds and expiry.
 */
public interface IActivityAssembleOrderService {

	/**
	 * Same shape as uptOrderStatus in IActivityOrderService, with old and new assemble statuses
	 * taking the place of the order statuses.
	 */
	void uptOrderAssembleStatus(long ent_id, String channel_id, String order_no, String oldAssemblestatus, String newAssemblestatus, long eventId);

	List<ActivityOrdersBean> listByAssembleToOver() throws Exception;

	/**
	 * This overload takes a list of orders to leave out.
	 */
	void updateOtherAssembleToOver(long eventId, List<ActivityOrdersBean> exceptOrders);

	/**
	 * This overload takes no exception list.
	 */
	void updateOtherAssembleToOver(long eventId);

	ActivityOrdersBean setAssembleActivityOrdersBean(ActivityOrdersBean orders, ActivityDefBean activity) throws Exception;

	List<Map<String, Object>> listAssembleByGroup(String assembleStatus, ActivityDefBean activity);

	/**
	 * Takes a map as its third argument and also answers a Map.
	 */
	Map<String, Object> listAssembleUserGroup(long parent_order_id, String assemble_status, Map<String, Object>map);

	/**
	 * This overload takes only the parent order id and answers a list of maps.
	 */
	List<Map<String, Object>> listAssembleUserGroup(long parent_order_id);

	void refundpayAll() throws Exception;

	ServiceResponse refundpay(ActivityOrdersBean order);

	void sendMsg(ActivityOrdersBean ordersBean, ActivityDefBean activity, int type);

	/**
	 * Answers a long. The boolean no_time_check is passed in alongside the parent order id.
	 */
	long getAssembleRemainNum(long parent_order_id, boolean no_time_check);

	List<Map<String, Object>> listAssembleMainGroup(long parent_order_id, ActivityDefBean activity);

	void updateAssembleEndDate(long orderId, ActivityDefBean activity);

	ActivityOrdersBean getByPhKey(long ph_key, long event_id);

	void cacelOrderWhenAssembleSuccess(long parentOrderId);

	void activityAssambleExp(long eventId, long entID);

	List<ActivityOrdersBean> listAssembleOrderByPid(long parentOrderId, long ent_id);

	/**
	 * Takes a list of orders and answers an int.
	 */
	int getOrdersBuyNum(List<ActivityOrdersBean> list);
}
