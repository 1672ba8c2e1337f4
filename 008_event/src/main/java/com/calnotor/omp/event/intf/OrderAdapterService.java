/*
 * Declares order persistence and lookup keyed by tenant id and bill number. It covers saving,
 * resending, field updates, loading current and history orders, and handling cancellation orders.
 * The two polling queries take an int maxsecond and a thread flag and return raw column maps
 * rather than beans. Several lookups and updates here declare no checked exception, unlike the
 * save and cancellation methods.
 */
package com.calnotor.omp.event.intf;

import com.calnotor.omp.event.entity.order.CancelOrderBean;
import com.calnotor.omp.event.entity.order.OrderMainBean;

import java.util.List;
import java.util.Map;

public interface OrderAdapterService {

	/** 查询订单信息 */
	OrderMainBean SearchOrder(long entId, String manaUnit, String orderId);

	/** 查询订单 */
	OrderMainBean SearchOrder(long entId, String manaUnit, String orderId, String ahstype);

	/** 删除未执行的发送数据 */
	void deleteOrder(long entId, String corpId, String billId);

	/** 单笔数据保存 */
	void saveorder(OrderMainBean bean, boolean isHis) throws Exception;

	/** 单笔数据重发 */
	void updateorder(OrderMainBean bean, String[] AllotRuleArray) throws Exception;

	/** 更新单据多个字段 */
	boolean updateOrderFields(long entId, String orderNo, Map<String, Object> fields);

	/** 查询未执行数据(定时任调用) */
	List<Map<String, Object>> SearchNoSendOrder(int maxsecond, boolean isThread) throws Exception;

	/** 查询订单 */
	OrderMainBean loadOrder(long entId, String billno, boolean isLoadFee, boolean isLoadGainDetail);

	/** 查询历史订单 */
	OrderMainBean loadOrderFromHistory(long entId, String billno, boolean loadFee, String ahstype, boolean isLoadGainDetail);

	/**
	 * Undocumented; unlike the other lookups it takes the bill number before the tenant id and the
	 * source tenant id as a string, and returns a list instead of one bean.
	 */
	List<OrderMainBean> SearchHisOrder(String billno, long ent_id, String source_ent_id, String syrq, String shopid);

	/** 处理退货取消订单 */
	void takeOrderCancel(CancelOrderBean cancelBean) throws Exception;

	/** 查询未执行取消订单数据 */
	List<Map<String, Object>> SearchNoSendCancelOrder(int maxsecond, boolean isThread) throws Exception;

	/** 取消订单信息查询 */
	CancelOrderBean loadCancelOrder(long ent_id, String originalOrderNo, String sourceOrderId) throws Exception;

	/** 更新取消订单多个字段信息 */
	boolean updateCancelOrderFields(long sourceEntId, String mbillno, String ahstype, Map<String, Object> fields) throws Exception;

}
