/*
 * Declares the order storage service. It covers full, trimmed and callback-driven saves, and
 * partial field updates. It also covers existence checks and loading by bill number, original
 * number or exchange number from current or history storage. Session-based searches and
 * cancellation order handling round it out. Several loaders accept an isHead flag and a bill date
 * that, per their comments, takes precedence when given. getOrderStorage exposes an
 * FMybatisTemplate, and saveOrderCallback also receives one.
 */
package com.calnotor.omp.event.intf;

import com.alibaba.fastjson.JSONObject;
import com.calnotor.ocp.common.entity.ServiceResponse;
import com.calnotor.ocp.common.entity.ServiceSession;
import com.calnotor.omd.storage.FMybatisTemplate;
import com.calnotor.omp.event.entity.order.CancelOrderBean;
import com.calnotor.omp.event.entity.order.OrderMainBean;

import java.util.List;
import java.util.Map;

public interface OrderSaveService {

	/**
	 * Hook passed to saveOrderExt; onSave gets a storage template, an OrderAdapterService and the
	 * order bean, and may throw a checked Exception, as saveOrderExt itself is declared to.
	 */
	interface saveOrderCallback {
		void onSave(FMybatisTemplate tableDb, OrderAdapterService orderAdapter, OrderMainBean orderBean) throws Exception;
	}
	
	/** 获取订单存储DB客户端 */
	FMybatisTemplate getOrderStorage();
	
	/**
	 * Undocumented; it takes only a bill date string and returns nothing, so its effect can show
	 * only through state the implementation keeps or changes.
	 */
	void switchDateOrderDB(String billdate);
	
	/** 订单保存 */
	void saveOrder(OrderMainBean orderData, boolean isCalcFee) throws Exception;
	
	/** 订单保存(回调)  */
	void saveOrderExt(OrderMainBean orderData, boolean isCalcFee, boolean isDelete, saveOrderCallback callback) throws Exception;
	
	/** 订单保存大数据(剔除了非必须保存字段) */
	void saveBigData(OrderMainBean orderData, boolean isCalcFee) throws Exception;
	
	/**更新分账信息,只更新gain_allot字段,主要用于退货拆负订单有可能自动分账 */
	void updateGainAllot(OrderMainBean order, String[] fields) throws Exception;
	
	/**更新gain_status 字段,用于更新领券状态*/
	void updateGainStatus(OrderMainBean orderMain) throws Exception;

	/**订单查询  (关键字段判断 mana_unit,keyno,shop_id,consumers_id,sale_date,extra->chgflag ) */
    boolean checkOrderExist(long entid, String billno, String ext) throws Exception;
    /**
     * Returns the bean instead of a boolean and, unlike checkOrderExist, declares no checked
     * exception.
     */
    OrderMainBean checkOrderBeanExist(long entid, String billno, String ext);

    /**订单主信息查询 */
    OrderMainBean loadOrderHead(long entId, String billno, String ext);
	
    /**订单查询完整查询 (orderHead + otherTable) */
    OrderMainBean loadOrder(long entId, String billno, String ext) throws Exception;
	/**订单查询完整查询 指定(如果指定日期,则以指定的日期为主) (orderHead + otherTable) */
	OrderMainBean loadOrder(long entId, String billno, boolean isHead, String billdate) throws Exception;
	
    /**订单查询简单查询 (orderHead + transinfo + goods) 指定(如果指定日期,则以指定的日期为主)*/
	OrderMainBean loadOrderSimple(long entId, String billno, boolean isHead, String billdate, boolean isLoadGain) throws Exception;
	
    /**删除订单 */
	boolean deleteOrder(long entId, String billno, String ext) throws Exception;
	
	/**特定字段修改 */
	boolean updateOrderFields(long entId, String billno, Map<String, Object> columns) throws Exception;
	
	/**P项目(amp接口) code1:租户id (long), code2:consumer_id billno：以此开头模式系统信息 */
	void saveSystemVersion(OrderMainBean order);
	
	/**订单查询简单模式查询(orderHead + othertable)  */
	ServiceResponse searchorder(ServiceSession session,JSONObject jsonParam) throws Exception;
	
	/**当天订单查询，用户前端查询 */
	ServiceResponse searchtoday(ServiceSession session,JSONObject jsonParam) throws Exception;
	
	/**从历史订单库中加载基础信息 */
	OrderMainBean loadOrderFromHistory(long entId, String billno, String ext) throws Exception;
	
	/**从历史订单库中加载基础信息 指定(如果指定日期,则以指定的日期为主)  */
	OrderMainBean loadOrderFromHistory(long entId, String billno, boolean isHead, String billdate) throws Exception;
	
	/**从历史订单库中加载基础信息 可以指定原单号或者快递单号查询*/
	OrderMainBean loadOrderFromHistory(long entId, String billno, boolean isOriginal, String ext, boolean isHead) throws Exception;
	
	/**从历史订单库中加载基础信息 原单号*/
	List<OrderMainBean> getOrderHistoryByOriginal(long entId, String giftno, String gifttype, String extra) throws Exception;

	/**从历史订单库中加载基础信息 换货号，或者快递通知号*/
	List<OrderMainBean> getOrderHistoryByExchange(long entId, String exchangeno, String extra, String extra2) throws Exception;

	/** 处理退货取消订单 */
	void takeOrderCancel(CancelOrderBean cancelBean) throws Exception;
	
	/** 更新取消订单多个字段信息 */
	boolean updateCancelOrderFields(long ent_id, String originalOrderNo, String sourceOrderId,
		Map<String, Object> fields) throws Exception;
	
	/** 取消订单信息查询 */
	CancelOrderBean loadCancelOrder(long ent_id, String originalOrderNo, String sourceOrderId)  throws Exception;
	
}
