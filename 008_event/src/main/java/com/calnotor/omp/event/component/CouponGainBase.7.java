package com.calnotor.omp.event.component;
import com.alibaba.fastjson.JSONObject;
import com.calnotor.ocp.common.cache.CacheUtils;
import com.calnotor.ocp.common.entity.AbstractEntityBean;
import com.calnotor.ocp.common.entity.ServiceResponse;
import com.calnotor.ocp.common.entity.ServiceSession;
import com.calnotor.ocp.common.rest.ServiceLogs;
import com.calnotor.ocp.common.rest.ServiceRestReflect;
import com.calnotor.ocp.common.util.MapUtils;
import com.calnotor.omd.storage.FMybatisTemplate;
import com.calnotor.omp.event.calc.OrderSceneUtils;
import com.calnotor.omp.event.config.PropertiesEvent;
import com.calnotor.omp.event.entity.order.CancelOrderBean;
import com.calnotor.omp.event.entity.order.OrderMainBean;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.springframework.data.domain.Sort;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.util.StringUtils;

public class CouponGainBase extends PromotionImpl{

	/**
	 * These are Y/N switches for each sub-task of quartzGain. Only the value "Y" turns a sub-task
	 * on, and cancellation is off by default.
	 */
	String calcOrder = "Y";
	String sendVersion = "Y";
	String sendOrder = "Y";
	String cancelOrder = "N";

	//算价接口
	public void quartzGain() throws Exception {
		//最大错误数量
		int errcount = 3;
		//查找错误信息的KEY
		String QUARTZ_GAIN_ERROR = "QUARTZ_GAIN_ERROR";
		String QUARTZ_CANC_ERROR = "QUARTZ_CANC_ERROR";
		String QUARTZ_ACTV_ERROR = "QUARTZ_ACTV_ERROR";
		
		//计算错误的数据对象
		Map<String, Integer> quartzGainError = (Map<String, Integer>) CacheUtils.getCacheUtils().getData(QUARTZ_GAIN_ERROR);
		//取消错误的数据对象
		Map<String, Integer> quartzCancError = (Map<String, Integer>) CacheUtils.getCacheUtils().getData(QUARTZ_CANC_ERROR);
		//激活错误的数据对象
		Map<String, Integer> quartzActvError = (Map<String, Integer>) CacheUtils.getCacheUtils().getData(QUARTZ_ACTV_ERROR);
		FMybatisTemplate storage = null;

		try {
			OrderSaveImpl ordersave = (OrderSaveImpl) OrderSaveImpl.getInstance();
			//发送系统版本
			if (sendVersion.equals("Y")) {
				ordersave.sendSystemVersion();
			} else {
				ServiceLogs.debuglog("eventJobs-sendVersion", "参数设置为N，不启动", 0L);
			}
			
			//刷入计算订单任务
			if (calcOrder.equals("Y")) {
				int quartznum = PropertiesEvent.QUARTZ_CALCORDER_NUM.getIntVal();
				//未完成的单据作为GAIN的判断条件
				Criteria criteria = new Criteria().orOperator(Criteria.where("invoice_status").is("N").and("tcrd").lte(new Date().getTime() / 1000 - 300),
						Criteria.where("invoice_status").is("E").and("consumers_id").is("OFFLINE"));
				//对超过错误次数的不进入循环，防止堵塞
				if (quartzGainError != null) {
					List<String> list = new ArrayList<>();
					for (String key : quartzGainError.keySet()) {
						if (quartzGainError.get(key) >= errcount) {
							list.add(key);
						}
					}
					if (list.size() > 0) {
						// Bills that failed errcount (3) times are excluded by billno. Without
						// this they would sort first by sale_date and fill every batch of
						// quartznum.
						criteria = criteria.and("billno").nin(list);
					}
				}
				
				((ServiceSession) ServiceRestReflect.getLocale().get()).setMarket("");
				//订单查询条件
				Query query = new Query(criteria).with(Sort.by("sale_date"));
				query.limit(quartznum);
				query.fields().include("billno");
				query.fields().include("ent_id");
				query.fields().include("market");
				query.fields().include("sale_date");

				storage = OrderSaveImpl.getInstance().getOrderStorage();
				List<Map<String, Object>> bills = storage.select(query, AbstractEntityBean.fetchAnnotationTableName(OrderMainBean.class));
				// The storage handle is released right after the select and then nulled, so the
				// finally block does not destroy it a second time.
				storage.destroy();
				storage = null;

				if (bills != null && bills.size() > 0) {
					for (Map<String, Object> map : bills) {
						long ent_id = MapUtils.getLongValue(map, "ent_id");
						String billno = MapUtils.getString(map, "billno");
						String market = MapUtils.getString(map, "market");
						OrderMainBean ord = new OrderMainBean();
						ord.setBillno(billno);
						ord.setEnt_id(ent_id);
						try {
							((ServiceSession) ServiceRestReflect.getLocale().get()).setEnt_id(ent_id);
							((ServiceSession) ServiceRestReflect.getLocale().get()).setMarket(market);
							doCalc("RECALC", "QUARTZ", ord, null);
							if (quartzGainError != null && quartzGainError.containsKey(billno)) {
								quartzGainError.remove(billno);
							}
						} catch (Exception ex) {
							if (quartzGainError == null) {
								quartzGainError = new HashMap<>();
							}
							if (quartzGainError.containsKey(billno)) {
								quartzGainError.put(billno, quartzGainError.get(billno) + 1);
							} else {
								quartzGainError.put(billno, 1);
							}
							// After the third consecutive failure the bill is marked E and the
							// message goes into receive_address. The counter is then removed, so
							// an offline bill with status E can come back through the second
							// filter branch.
							if (quartzGainError.get(billno) >= errcount) {
								try {
									String errmsg = ex.getMessage();
									if (StringUtils.isEmpty(errmsg)) {
										errmsg = "GAINERROR[NULL]";
									} else if (errmsg.length() > 200) {
										// The stored error text is cut to 200 characters.
										errmsg = errmsg.substring(0, 200);
									}
									Map<String, Object> flds = new HashMap<>();
									flds.put("invoice_status", "E");
									flds.put("receive_address", errmsg);
									OrderSaveImpl.getInstance().updateOrderFields(ent_id, billno, flds);

									quartzGainError.remove(billno);
								} catch (Exception e) {
									getLogger().error(e.getMessage(), e);
								}
							}
						}
					}
				} else {
					// When the query returns nothing, every excluded billno is forgotten. This
					// lets those bills be retried if they show up again.
					if (quartzGainError != null) {
						quartzGainError.clear();
					}
				}
			} else {
				ServiceLogs.debuglog("eventJobs-calcOrder", "参数设置为N，不启动", 0L);
			}

			//发送任务
			if (sendOrder.equals("Y")) {
				((ServiceSession) ServiceRestReflect.getLocale().get()).setMarket("");
				int sendNum = PropertiesEvent.QUARTZ_SENDORDER_NUM.getIntVal();
				ordersave.sendAllOrder(sendNum, false, null);
			} else {
				ServiceLogs.debuglog("eventJobs-sendOrder", "参数设置为N，不启动", 0L);
			}

			//取消任务
			if (cancelOrder.equals("Y")) {
				int quartznum = PropertiesEvent.QUARTZ_CALCORDER_NUM.getIntVal();
				//未完成的单据作为CANCEL的判断条件
				Criteria criteria = Criteria.where("exec_status").is("N").and("nsta").is(2021);
				//对超过错误次数的不进入循环，防止堵塞
				if (quartzCancError != null) {
					List<String> list = new ArrayList<>();
					for (String key : quartzCancError.keySet()) {
						if (quartzCancError.get(key) >= errcount) {
							list.add(key);
						}
					}
					if (list.size() > 0) {
						criteria = criteria.and("billno").nin(list);
					}
				}
				
				((ServiceSession) ServiceRestReflect.getLocale().get()).setMarket("");
				//取消单据查询条件
				Query query = new Query(criteria);
				query.limit(quartznum);
				query.fields().include("billno");
				query.fields().include("ent_id");
				query.fields().include("type");
				query.fields().include("tcrd");
				query.with(Sort.by("tcrd"));

				storage = OrderSaveImpl.getInstance().getOrderStorage();
				List<Map<String, Object>> bills = storage.select(query, AbstractEntityBean.fetchAnnotationTableName(CancelOrderBean.class));
				storage.destroy();
				storage = null;

				if (bills != null && bills.size() > 0) {
					SaleReturnImpl retsvr = SaleReturnImpl.getInstance();
					for (Map<String, Object> map : bills) {
						String billno = MapUtils.getString(map, "billno");
						String type = MapUtils.getString(map, "type");
						ServiceSession session = new ServiceSession();
						session.setEnt_id(MapUtils.getLongValue(map, "ent_id"));
						JSONObject json = new JSONObject();
						json.put("billno", billno);
						json.put("type", type);
						json.put("canbenegative", "Y");
						
						String errmsg = null;
						try {
							ServiceResponse res = retsvr.ordercancel(session, json);
							// Only return code "0" counts as a successful cancel. Success marks
							// the cancel record Y and clears its error counter.
							if (res != null && "0".equals(res.getReturncode())) {
								if (quartzCancError != null && quartzCancError.containsKey(billno)) {
									quartzCancError.remove(billno);
								}
								Map<String, Object> flds = new HashMap<>();
								flds.put("exec_status", "Y");
								flds.put("memo", "success");
								OrderSaveImpl.getInstance().updateCancelOrderFields(session.getEnt_id(), billno, type, flds);
							} else if(res != null) {
								// A response that is not null but has null data throws a
								// NullPointerException inside the try block. The catch records it,
								// and if its message is empty the failure is not counted.
								errmsg = res.getData().toString();
							} else {
								errmsg = "CANCERROR[ordercancel response NULL]";
							}
						} catch (Exception ex) {
							errmsg = ex.getMessage();
							getLogger().error(ex.getMessage(), ex);
						} finally {
							// errmsg stays null only on success, so every non-success path
							// increments the counter. That includes a non-zero return code, a null
							// response, and an exception. An exception with an empty message is
							// not counted.
							if (!StringUtils.isEmpty(errmsg)) {
								if (quartzCancError == null) {
									quartzCancError = new HashMap<>();
								}
								if (quartzCancError.containsKey(billno)) {
									quartzCancError.put(billno, quartzCancError.get(billno) + 1);
								} else {
									quartzCancError.put(billno, 1);
								}
								// The third failure marks the cancel record E. Its memo keeps the
								// error text, cut to 200 characters.
								if (quartzCancError.get(billno) >= errcount) {
									try {
										if (StringUtils.isEmpty(errmsg)) {
											errmsg = "CANCERROR[NULL]";
										} else if (errmsg.length() > 200) {
											errmsg = errmsg.substring(0, 200);
										}
										Map<String, Object> flds = new HashMap<>();
										flds.put("exec_status", "E");
										flds.put("memo", errmsg);
										OrderSaveImpl.getInstance().updateCancelOrderFields(session.getEnt_id(), billno, type, flds);
										quartzCancError.remove(billno);
									} catch (Exception e) {
										getLogger().error(e.getMessage(), e);
									}
								}
							}
						}
					}
				} else {
					if (quartzCancError != null) {
						quartzCancError.clear();
					}
				}
			} else {
				ServiceLogs.debuglog("eventJobs-cancelOrder", "参数设置为N，不启动", 0L);
			}
			
			//激活任务
			//GAINNEEDACTIVE值不为N时需要进行定时激活
			if(!"N".equalsIgnoreCase(getCalcConfig().getGainneedactive())) {
				int quartznum = PropertiesEvent.QUARTZ_CALCORDER_NUM.getIntVal();
				//已完成但待激活的单据作为激活的判断条件
				Criteria criteria = Criteria.where("invoice_status").is("Y").and("active_status").is("S");
				//对超过错误次数的不进入循环，防止堵塞
				if (quartzActvError != null) {
					List<String> list = new ArrayList<>();
					for (String key : quartzActvError.keySet()) {
						if (quartzActvError.get(key) >= errcount) {
							list.add(key);
						}
					}
					if (list.size() > 0) {
						criteria = criteria.and("billno").nin(list);
					}
				}
				
				((ServiceSession) ServiceRestReflect.getLocale().get()).setMarket("");
				//订单查询条件
				Query query = new Query(criteria);
				query.limit(quartznum);
				query.fields().include("billno");
				query.fields().include("ent_id");
				query.fields().include("market");
				query.fields().include("channel");
				query.fields().include("invoice_type");

				storage = OrderSaveImpl.getInstance().getOrderStorage();
				List<Map<String, Object>> bills = storage.select(query, AbstractEntityBean.fetchAnnotationTableName(OrderMainBean.class));
				storage.destroy();
				storage = null;

				if (bills != null && bills.size() > 0) {
					for (Map<String, Object> map : bills) {
						long ent_id = MapUtils.getLongValue(map, "ent_id");
						String billno = MapUtils.getString(map, "billno");
						String market = MapUtils.getString(map, "market");
						OrderMainBean ord = new OrderMainBean();
						ord.setBillno(billno);
						ord.setEnt_id(ent_id);
						ord.setChannel(MapUtils.getString(map, "channel"));
						ord.setInvoice_type(MapUtils.getString(map, "invoice_type"));
						try {
							((ServiceSession) ServiceRestReflect.getLocale().get()).setEnt_id(ent_id);
							((ServiceSession) ServiceRestReflect.getLocale().get()).setMarket(market);
							// A bill that is already being activated elsewhere is skipped. A
							// skipped bill still counts as a success and clears its error counter.
							if(!OrderSceneUtils.existGainActiveProcess(billno)) {
								try {
									// The activity marker is set before doActiveGain and is always
									// cleared afterwards, even when doActiveGain throws.
									OrderSceneUtils.setGainActive(billno);
									doActiveGain(ord);
								}finally {
									OrderSceneUtils.clearGainActive(billno);
								}
							}
							if (quartzActvError != null && quartzActvError.containsKey(billno)) {
								quartzActvError.remove(billno);
							}
						} catch (Exception ex) {
							if (quartzActvError == null) {
								quartzActvError = new HashMap<>();
							}
							if (quartzActvError.containsKey(billno)) {
								quartzActvError.put(billno, quartzActvError.get(billno) + 1);
							} else {
								quartzActvError.put(billno, 1);
							}
							// The third failure sets active_status to E. Because the query needs
							// status S, the bill drops out of later runs.
							if (quartzActvError.get(billno) >= errcount) {
								try {
									String errmsg = ex.getMessage();
									if (StringUtils.isEmpty(errmsg)) {
										errmsg = "ACTIVEERROR[NULL]";
									} else if (errmsg.length() > 200) {
										errmsg = errmsg.substring(0, 200);
									}
									Map<String, Object> flds = new HashMap<>();
									flds.put("active_status", "E");
									flds.put("receive_address", errmsg);
									OrderSaveImpl.getInstance().updateOrderFields(ent_id, billno, flds);
	
									quartzActvError.remove(billno);
								} catch (Exception e) {
									getLogger().error(e.getMessage(), e);
								}
							}
						}
					}
				} else {
					if (quartzActvError != null) {
						quartzActvError.clear();
					}
				}
			}
			
			//安全模式消费回退任务
			if (getCalcConfig().isSafereversemode()) {
				int quartznum = PropertiesEvent.QUARTZ_CALCORDER_NUM.getIntVal();
				//未完成回退的单据作为REVERSE的判断条件
				Criteria criteria = Criteria.where("invoice_status").is("Y").and("reverse_transid").ne("");
				
				((ServiceSession) ServiceRestReflect.getLocale().get()).setMarket("");
				//安全模式回退消费如果回退异常，则计划任务再回退一次
				Query query = new Query(criteria);
				query.limit(quartznum);
				query.fields().include("billno");
				query.fields().include("ent_id");
				query.fields().include("market");
				query.fields().include("channel");
				query.fields().include("reverse_transid");

				storage = OrderSaveImpl.getInstance().getOrderStorage();
				List<Map<String, Object>> bills = storage.select(query, AbstractEntityBean.fetchAnnotationTableName(OrderMainBean.class));
				storage.destroy();
				storage = null;
				
				if (bills != null && bills.size() > 0) {
					for (Map<String, Object> map : bills) {
						long ent_id = MapUtils.getLongValue(map, "ent_id");
						String billno = MapUtils.getString(map, "billno");
						String market = MapUtils.getString(map, "market");
						String channel = MapUtils.getString(map, "channel");
						
						//reverse_transid格式为 交易号#已回退次数
						String reverse_transid = MapUtils.getString(map, "reverse_transid");
						int reverse_count = 0;
						// The stored value has the form "transactionId#retryCount". Split on "#"
						// only when it appears after the first character. For "T100#2", the
						// consume call reverses "T100" and reverse_count is 2. A value with no "#"
						// keeps reverse_count at 0.
						if(reverse_transid.indexOf("#") > 0) {
							String[] s = reverse_transid.split("#");
							if(s.length > 0) {
								reverse_transid = s[0];
							}
							if(s.length > 1) {
								reverse_count = Integer.parseInt(s[1]);
							}
						}
						
						try {
							((ServiceSession) ServiceRestReflect.getLocale().get()).setEnt_id(ent_id);
							((ServiceSession) ServiceRestReflect.getLocale().get()).setMarket(market);

							CouponUseImpl.getInstance().doConsume(null, ent_id, billno, channel, "1|" + reverse_transid, null, "QUARTZ_REVERSE");

							Map<String, Object> flds = new HashMap<>();
							// Clearing reverse_transid takes the bill out of the "ne(\"\")"
							// filter, so a successful reverse is never repeated.
							flds.put("reverse_transid", "");
							OrderSaveImpl.getInstance().updateOrderFields(ent_id, billno, flds);
						} catch (Exception ex) {
							try {
								String errmsg = ex.getMessage();
								if (StringUtils.isEmpty(errmsg)) {
									errmsg = "REVERSEERROR[NULL]";
								} else if (errmsg.length() > 200) {
									errmsg = errmsg.substring(0, 200);
								}
								Map<String, Object> flds = new HashMap<>();
								// A failed reverse writes back "transactionId#(count+1)", for
								// example "T100#2" becomes "T100#3". reverse_transid stays
								// non-empty, so the next run picks the bill up again. This path
								// has no retry cap.
								flds.put("reverse_transid", reverse_transid + "#" + String.valueOf(reverse_count + 1));
								flds.put("receive_address", errmsg);
								OrderSaveImpl.getInstance().updateOrderFields(ent_id, billno, flds);
							} catch (Exception e) {
								getLogger().error(e.getMessage(), e);
							}
						}
					}
				}
			}
		} catch (Throwable ex) {
			getLogger().error(ex.getMessage(), ex);
			return;
		} finally {
			if (storage != null) {
				storage.destroy();
			}
			
			//相关的错误信息写入缓存
			if (quartzGainError != null) {
				CacheUtils.getCacheUtils().putData(QUARTZ_GAIN_ERROR, quartzGainError, 3600);
			}
			if (quartzCancError != null) {
				CacheUtils.getCacheUtils().putData(QUARTZ_CANC_ERROR, quartzCancError, 3600);
			}
			if (quartzActvError != null) {
				CacheUtils.getCacheUtils().putData(QUARTZ_ACTV_ERROR, quartzActvError, 3600);
			}
		}
	}
	
}
