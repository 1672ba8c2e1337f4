/*
 * Declares the operations for storing, loading, updating, deleting and purging order records by
 * enterprise id and order id, plus order searches that take a caller session and return a
 * ServiceResponse.
 */
package com.calnotor.omp.event.intf;

import com.alibaba.fastjson.JSONObject;
import com.calnotor.ocp.common.entity.ServiceResponse;
import com.calnotor.ocp.common.entity.ServiceSession;
import com.calnotor.omp.event.entity.order.OrderMainBean;

import java.util.List;
import java.util.Map;

public interface CenterOrderSaveService {

	public void saveOrder(OrderMainBean orderBean, boolean async) throws Exception;
	
	public void saveBigData(OrderMainBean orderBean, boolean async) throws Exception;
	
	public void updateGainAllot(OrderMainBean orderBean, String[] gainNos) throws Exception;
	
	public void updateGainStatus(OrderMainBean orderBean) throws Exception;
	
	public boolean checkOrderExist(long entId, String orderId,String ownerNo) throws Exception;
	
	/**
	 * Unlike checkOrderExist, this returns the bean itself rather than a boolean and declares no
	 * checked exception.
	 */
	public OrderMainBean checkOrderBeanExist(long entId, String orderId);

	public OrderMainBean loadOrder(long entId, String orderId) throws Exception;
	
	public OrderMainBean loadOrder(long entId, String orderId, boolean withGain) throws Exception;
	
	public OrderMainBean loadOrderSimple(long entId, String orderId, boolean withGain) throws Exception;

	public boolean deleteOrder(long entId, String orderId) throws Exception;
	
	/**
	 * The fields map pairs each field name with its new value, and the result reports success as a
	 * boolean.
	 */
	boolean updateOrderFields(long entId, String orderId, Map<String, Object> fields) throws Exception;

	/**
	 * Both clean methods take an age threshold in days and declare no checked exceptions.
	 */
	void cleanEvent(int expireDays);
	void cleanOrder(int expireDays);
	
	<T> T getOrderStorage(Class<T> entityClass);

	void saveSystemVersion(OrderMainBean orderBean);
	
	/**
	 * Both history lookups take the same owner number as checkOrderExist, in addition to the
	 * enterprise and order ids.
	 */
	List<OrderMainBean> getOrderHistoryByOriginal(long entId, String orderId,String ownerNo) throws Exception;
	
	List<OrderMainBean> getOrderHistoryByExchange(long entId, String orderId,String ownerNo) throws Exception;

    /**
     * The search methods take the caller's session and a JSON request, and return their result
     * wrapped in a ServiceResponse rather than as order beans.
     */
    public ServiceResponse searchorder(ServiceSession session, JSONObject json) throws Exception;
    
    public ServiceResponse searchtoday(ServiceSession session, JSONObject json) throws Exception;
}
