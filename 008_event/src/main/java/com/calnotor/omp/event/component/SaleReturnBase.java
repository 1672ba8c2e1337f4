package com.calnotor.omp.event.component;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.calnotor.ocp.common.entity.AbstractEntityBean;
import com.calnotor.ocp.common.entity.ServiceResponse;
import com.calnotor.ocp.common.entity.ServiceSession;
import com.calnotor.ocp.common.exception.ServiceException;
import com.calnotor.ocp.common.rest.ServiceRestReflect;
import com.calnotor.ocp.common.util.MapUtils;
import com.calnotor.ocp.common.util.PrecisionUtils;
import com.calnotor.ocp.common.util.RestClientUtils;
import com.calnotor.ocp.common.util.SpringBeanFactory;
import com.calnotor.ocp.common.util.StorageUtils;
import com.calnotor.ocp.common.util.UniqueID;
import com.calnotor.omp.event.config.RestserviceEvent;
import com.calnotor.omp.event.entity.calc.CalcOutputBean;
import com.calnotor.omp.event.entity.calc.EventCalcItemGroup;
import com.calnotor.omp.event.entity.order.OrderAdditionalBean;
import com.calnotor.omp.event.entity.order.OrderCopGainAllotBean;
import com.calnotor.omp.event.entity.order.OrderCopUsesAllotBean;
import com.calnotor.omp.event.entity.order.OrderMainBean;
import com.calnotor.omp.event.entity.order.OrderSellDetailBean;
import com.calnotor.omp.event.entity.order.OrderSellPayBean;
import com.calnotor.omp.event.entity.order.OrderSellPopBean;
import com.calnotor.omp.event.intf.OrderSaveService;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.springframework.util.StringUtils;

public class SaleReturnBase extends PromotionImpl {

	/**
	 * 中台订单返回检查
	 */
	public ServiceResponse checkreturn(ServiceSession session, JSONObject jsonparam) throws Exception {
		try {
			checkPara(session, jsonparam);
			OrderMainBean ordermain = null;
			if (jsonparam.containsKey("bill_detail")) {
				ordermain = (OrderMainBean) StorageUtils.parseBeanObject((JSONObject) jsonparam.get("bill_detail"), OrderMainBean.class);
			} else {
				ordermain = (OrderMainBean) StorageUtils.parseBeanObject(jsonparam, OrderMainBean.class);
			}

			//设置企业号和市场
			ordermain.setEnt_id(session.getEnt_id());
			if (StringUtils.isEmpty(ordermain.getMarket()) && !StringUtils.isEmpty(session.getMarket())) {
				ordermain.setMarket(session.getMarket());
			}

			// 计算模式
			String calc_mode = jsonparam.get("calc_mode").toString();

			// 是否进行卡回进行抵扣
			boolean iskh = true;
			// NOKH as original_mode turns off deduction processing.
			if ("NOKH".equalsIgnoreCase(ordermain.getOriginal_mode())) {
				iskh = false;
			}

			//创建返回结果
			ServiceResponse response = ServiceResponse.buildSuccess(null);

			// 计算退货
			CalcOutputBean out = doCheckReturn(ordermain, iskh, response, calc_mode);

			// 设置输出结果
			response.setData(out);
			return response;
		} catch (ServiceException ex) {
			getLogger().error(ex.getMessage(), ex);
			return ServiceResponse.buildFailure(session, ex.getErrorCode(), ex.getMessage(), ex.getErrorArgs());
		}
	}

	/**
	 * 订单退货获取原订单信息
	 */
	public CalcOutputBean doCheckReturn(OrderMainBean order, boolean calckh, ServiceResponse response, String calc_mode) throws Exception {

		long start_time = System.currentTimeMillis();

		// 调试模式下跳过原单状态检查
		boolean debug_status = "Y".equalsIgnoreCase(((ServiceSession) ServiceRestReflect.getLocale().get()).getDebug_status());

		// 原交易单号
		String oribillno = null;

		// 保存退货类信息
		OrderMainBean calc_order = null;
		OrderMainBean original_order = new OrderMainBean();

		// 订单号为空时默认为0
		if (StringUtils.isEmpty(order.getBillno())) {
			// An empty billno becomes "0", which later skips the duplicate-order check.
			order.setBillno("0");
		}

		// 如果时间为空设置成当前时间
		if (StringUtils.isEmpty(order.getSale_date())) {
			order.setSale_date(new Date());
		}

		// 订单类型不能为空
		if (StringUtils.isEmpty(order.getInvoice_type())) {
			order.setInvoice_type("4");
		}
		// Only invoice type 4 (return) is accepted; an empty type defaults to 4.
		if ("4".equals(order.getInvoice_type()) == false) {
			throw new ServiceException("50000", "订单类型不正确");
		}

		// 参数检查是否卡回处理
		boolean nokhzk = false;

		// 检查订单的退货模式,优先检查单退货模式
		int Return_mode = this.getCalcConfig().getReturnMode();
		// A return_mode on the order overrides the configured one. Modes 1 and 2 set nokhzk.
		if (!StringUtils.isEmpty(order.getReturn_mode())) {
			Return_mode = Integer.valueOf(order.getReturn_mode());
		}
		if (Return_mode == 1 || Return_mode == 2) {
			nokhzk = true;
		}

		// 本次退货是否整单退货
		boolean fullback = false;

		// 是否整单全退
		if (!StringUtils.isEmpty(order.getOriginal_billno()) && (order.getSell_details() == null || order.getSell_details().size() <= 0)) {// 没有退货明细是整单全退
			fullback = true;
			oribillno = order.getOriginal_billno();
		} else {
			fullback = false;

			// 校验退货订单
			AbstractEntityBean.validateBean(order);
			if (order.getSell_details() == null || order.getSell_details().size() <= 0) {
				throw new ServiceException("50004", "{0} [{1}] is empty", "", "sell_details");
			}

			// 检查SELL_DETAILS的正确性
			int rowno = 1;
			for (OrderSellDetailBean sellitem : order.getSell_details()) {

				// 未传标志、数量、价格时赋默认值
				if (StringUtils.isEmpty(sellitem.getFlag())) {
					sellitem.setFlag("1");
				}
				// Quantity 0 or less becomes 1, and price 0 or less becomes 0.
				if (sellitem.getQty() <= 0) {
					sellitem.setQty(1);
				}
				if (sellitem.getPrice() <= 0) {
					sellitem.setPrice(0);
				}
				if (StringUtils.isEmpty(sellitem.getOriginal_billno())) {
					throw new ServiceException("99998", "原订单号为空");
				}
				if (StringUtils.isEmpty(sellitem.getOriginal_billno()) == false && sellitem.getOriginal_rowno() > 0) {
					if (!StringUtils.isEmpty(oribillno) && !oribillno.equalsIgnoreCase(sellitem.getOriginal_billno())) {
						throw new ServiceException("50000", "只能退货同一订单的商品", rowno);
					}
					oribillno = sellitem.getOriginal_billno();
					if (StringUtils.isEmpty(sellitem.getItemcode()) == true) {
						sellitem.setItemcode(sellitem.getUnitcode());
					}
					sellitem.setRowno(rowno++);
					sellitem.countDiscount();
					//校验
					AbstractEntityBean.validateBean(sellitem);
				} else {
					throw new ServiceException("50000", "行[{0}]商品没有指定原单号或行号", rowno);
				}
			}

		}

		// 如果已经存在相同的订单则不能处理
		OrderSaveService ordersave = (OrderSaveService) SpringBeanFactory.getBean("OrderSave", OrderSaveService.class);
		// Billno "0" is the placeholder for a missing number and skips the duplicate check.
		if (!"0".equalsIgnoreCase(order.getBillno()) && ordersave.checkOrderExist(order.getEnt_id(), order.getBillno(), order.getMarket())) {
			throw new ServiceException("99999", "[{0}]订单已存在,不能重复记账!", order.getBillno());
		}

		response.addElapsed("退单检查耗时", start_time, System.currentTimeMillis());
		start_time = System.currentTimeMillis();

		// 是否有退货检查接口
		String svrmethod = RestserviceEvent.OMPEVENT.CHECKRETURN.getKey();

		// 默认退货时能找到原单
		boolean noexisterr = true;
		// When a CHECKRETURN service is configured, loading history is allowed to find no
		// original.
		if (!StringUtils.isEmpty(RestClientUtils.getRestUtils().queryServiceURI(svrmethod))) {
			// 存在退货检查接口,退货时可以不存在原单
			noexisterr = false;
		}

		// 获取历史订单
		calc_order = ordersave.loadOrderFromHistory(order.getEnt_id(), oribillno, noexisterr, order.getMarket(), true);

		// 原单存在时在本地计算退货,否则调用退货检查接口
		if (calc_order != null && (noexisterr || !"E".equalsIgnoreCase(calc_order.getInvoice_status()))) {

			original_order = (OrderMainBean) StorageUtils.parseBeanObject((JSONObject) JSON.toJSON(calc_order), OrderMainBean.class);
			// 当退货单顾客号为空时,使用原单顾客号
			if (StringUtils.isEmpty(order.getConsumers_id()) && !StringUtils.isEmpty(calc_order.getConsumers_id()) && !"OFFLINE".equalsIgnoreCase(calc_order.getConsumers_id())) {
				order.setConsumers_id(calc_order.getConsumers_id());
				order.setOconsumers_id(calc_order.getConsumers_id());
				order.setConsumers_type(calc_order.getConsumers_type());
			}

			//整单全退
			if (fullback) {
				// For a full return, the original order itself becomes the return order. Each line
				// points back to its own row, and only billno, codpay, invoice type and date come
				// from the request. calc_order is nulled so the loop reloads a clean original.
				OrderMainBean oldback = order;
				order = calc_order;
				for (OrderSellDetailBean sellitem : order.getSell_details()) {
					sellitem.setOriginal_billno(oribillno);
					sellitem.setOriginal_rowno(sellitem.getRowno());
				}

				//主要属性配置
				order.setBillno(oldback.getBillno());
				order.setCodpay(oldback.getCodpay());
				order.setInvoice_type(oldback.getInvoice_type());
				order.setSale_date(oldback.getSale_date());

				calc_order = null;
			}

			OrderSellPayBean sytkpay = null;
			OrderSellPayBean codpay = null;
			List<OrderSellPayBean> orderpays = null;
			// 退货单含有支付信息时,取末尾的剩余退款和代收付款
			if (order.getSell_payments() != null && order.getSell_payments().size() > 0) {
				// The last payment sent is taken as the remaining-refund template. The one before
				// it is used as cash-on-delivery only if its paytype is COD. Both are flagged "2".
				sytkpay = order.getSell_payments().get(order.getSell_payments().size() - 1);
				sytkpay.setFlag("2");// 收款
				if (order.getSell_payments().size() >= 2) {
					codpay = order.getSell_payments().get(order.getSell_payments().size() - 2);
					codpay.setFlag("2");// 收款
					if (!"COD".equalsIgnoreCase(codpay.getPaytype())) {
						codpay = null;
					}
				}
			}

			response.addElapsed("读取原单耗时", start_time, System.currentTimeMillis());
			start_time = System.currentTimeMillis();

			// 有顾客信息时,补齐顾客档案信息
			if (!StringUtils.isEmpty(order.getConsumers_id())) {
				Map<String, Object> cons_data = null;
				try {
					// 根据顾客ID获取顾客信息
					cons_data = this.doSearchConsumer(order);
				} catch (Exception ex) {
					throw new ServiceException("10000", "查找会员资料失败:{0}", ex.getMessage());
				}
				order.setConsumers_data(cons_data);
			}

			response.addElapsed("查找会员耗时", start_time, System.currentTimeMillis());
			start_time = System.currentTimeMillis();

			// 计算退货的输出对象
			CalcOutputBean output = new CalcOutputBean();
			if (fullback) {
				output.setPartrefund(false);
			} else {
				// Partial-refund status is decided before calc_order quantities are reduced.
				output.setPartrefund(isPartRefund(order, calc_order));
			}

			// 三方退货原销售单
			OrderMainBean exch_realorder = null;

			// 已经退货的价款,预付卡,积分卡
			double already_back_cjj = 0;
			double already_back_zkkh = 0;
			double already_back_yfkh = 0;
			double already_back_giftkh = 0;
			Map<String, Double> already_back_dkkh = null;
			Map<String, Double> current_back_dkkh = null;

			Map<String, Double> history_back_dkkh = null;

			Map<String, Double> already_back_gain = null;

			Map<String, Double> already_back_uses = null;
			Map<String, Double> current_back_uses = null;
			Map<String, Double> history_back_yqkh = null;

			List<OrderMainBean> back_list = null;

			// 只允许执行一次单据返利
			boolean oncegain = false;

			// 逐级处理原单及三方退货的原单
			while (true) {

				// 获取有效的基础原单信息
				if (calc_order == null) {
					calc_order = ordersave.loadOrderFromHistory(order.getEnt_id(), oribillno, order.getMarket());
				}

				// 检查原单是否有效
				if("1".equals(calc_order.getInvoice_type()) == false){
					throw new ServiceException("50000", "[{0}]原单不是销售单!", oribillno);
				}else if (debug_status == false && this.isOrderStatusCancel(calc_order.getInvoice_status()) == true) {
					throw new ServiceException("40000", "[{0}]原销售单已取消!", oribillno);
				}
				
				//处理未计算单据返利数据
				if (debug_status == false && this.isOrderStatusNoGain(calc_order.getInvoice_status()) == true) {
					if(oncegain == true) {
						throw new ServiceException("50000", "[{0}]原销售单还未完成返券计算!", oribillno);
					}
					oncegain = true;

					ServiceSession session = new ServiceSession();
					session.setEnt_id(order.getEnt_id());
					session.setMarket(order.getMarket());
			    	JSONObject jsonparam = new JSONObject();
			    	jsonparam.put("billno",oribillno);
			    	CouponGainImpl.getInstance().recalc(session,jsonparam);
			    	
			    	// 继续执行原单的读取
			    	calc_order = null;
					continue;
				}
				
				//将原单数量暂存于original_billno,供后续按比例分摊
				for (OrderSellDetailBean sellitem : calc_order.getSell_details()) {
					// Each original line's quantity is stashed as a string in original_billno so
					// later proration can divide by the sold quantity. Every later
					// Double.parseDouble(sellitem.getOriginal_billno()) depends on this step
					// running before any quantity is reduced.
					sellitem.setOriginal_billno(String.valueOf(sellitem.getQty()));
				}

				// 将子单的商品合并到原单中
				List<OrderMainBean> hg_order = null;
				// Sub-orders are found by "market-term_no-term_invoiceno" of the original. Lines
				// flagged B are skipped.
				String hgbillno = calc_order.getMarket() + "-" + calc_order.getTerm_no() + "-" + String.valueOf(calc_order.getTerm_invoiceno());

				hg_order = ordersave.getOrderHistoryByOriginal(order.getEnt_id(), hgbillno, "1", order.getMarket());
				if(hg_order != null && hg_order.size() > 0) {
					for(OrderMainBean ord : hg_order) {
						for(OrderSellDetailBean item : ord.getSell_details()) {
							//跳过标志为B的商品
							if ("B".equals(item.getFlag()))
								continue;
							back_list = ordersave.getOrderHistoryByOriginal(ord.getEnt_id(), ord.getBillno(), "4", ord.getMarket());
							if (back_list != null && back_list.size() > 0) {
								for(OrderMainBean  ord1 :back_list) {
									// Quantities already returned against sub-orders are taken off
									// before the sub-order lines are merged into the original.
									// Their ZKKH deductions are added too, but already_back_zkkh
									// is reset to 0 further down in the same pass.
									for(OrderSellDetailBean item1 :ord1.getSell_details()) {
										if(item1.getOriginal_rowno() == item.getRowno() && item1.getItemcode().equals(item.getItemcode())) {
											double qty = PrecisionUtils.doubleConvert(item.getQty()-item1.getQty(),4); 
											item.setQty(qty);
										}
									}
									if(ord1.getSell_payments()!=null) {
										for(OrderSellPayBean pay : ord1.getSell_payments()) {
											if("ZKKH".equalsIgnoreCase(pay.getPaytype())) {
												already_back_zkkh = PrecisionUtils.doubleConvert(already_back_zkkh + pay.getMoney() * -1);
											}
										}
									}
								}
							}
							calc_order.getSell_details().add(item);
						}
					}
					calc_order.calcRemainderPay();
				}
				
				// 清掉退款的支付信息
				if (order.getSell_payments() == null) {
					order.setSell_payments(new ArrayList<OrderSellPayBean>());
				}
				orderpays = order.getSell_payments();
				orderpays.clear();

				if (sytkpay != null) {// 存在剩余退款卡信息

					// 剩余退款卡未指定顾客时,使用退货单的顾客
					if (!StringUtils.isEmpty(sytkpay.getCoupon_group()) && !StringUtils.isEmpty(sytkpay.getCoptype()) && StringUtils.isEmpty(sytkpay.getConsumers_id())) {
						sytkpay.setConsumers_id(order.getConsumers_id());
					}
				}

				/*********** 重新计算已经退货的抵金券,折扣卡,预付卡 ************/
				already_back_cjj = 0;
				already_back_zkkh = 0;
				already_back_dkkh = null;
				already_back_yfkh = 0;
				already_back_gain = null;
				already_back_uses = null;
				current_back_uses = null;
				history_back_yqkh = null;
				already_back_giftkh = 0;

				//累计总原单已退货的折扣扣回
				if(!StringUtils.isEmpty(calc_order.getOriginal_billno()) && !"OFFLINE".equalsIgnoreCase(calc_order.getOriginal_billno())) {
					// The "@SYJH" prefix is used to load the order that calc_order itself refers
					// back to. Its ZKKH deductions from earlier returns are included. This
					// dereferences Original_Order and back_list without null checks.
					OrderMainBean Original_Order = ordersave.loadOrderFromHistory(order.getEnt_id(),"@SYJH"+calc_order.getOriginal_billno(),calc_order.getMarket());
					String Original_billno = Original_Order.getBillno();
					back_list = ordersave.getOrderHistoryByOriginal(order.getEnt_id(), Original_billno, "4", calc_order.getMarket());
					for (OrderMainBean ord : back_list) {
						if (ord.getSell_payments() != null) {
							for(OrderSellPayBean pay : ord.getSell_payments()) {
								if("ZKKH".equalsIgnoreCase(pay.getPaytype())) {
									already_back_zkkh = PrecisionUtils.doubleConvert(already_back_zkkh + pay.getMoney() * -1);
								}
							}
						}
					}
				}
				
				back_list = ordersave.getOrderHistoryByOriginal(order.getEnt_id(), oribillno, "4", order.getMarket());
				if (back_list != null && back_list.size() > 0) {
					// A full return is refused once any return exists for the original.
					if( fullback) {//已部分退货的原单不能整单全退
						throw new ServiceException("50000", "[{0}]原销售单已部分退货,不能进行整单全退!", oribillno);
					}

					// 当存在三方退货时,需与历史退货单进行比较，如果存在正向退回的则不必处理
					if (exch_realorder != null) {
						boolean exist = false;
						// Returns tied to an exchange are taken out here. Then exchange returns
						// that carried payments are added back, when a three-party return is being
						// processed. The index is decremented after each removal so no element is
						// skipped.
						for (int i = 0; i < back_list.size(); i++) {
							OrderMainBean ord = back_list.get(i);
							if (!StringUtils.isEmpty(ord.getExchange_salebillno())) {
								exist = true;
								back_list.remove(i);
								i--;
							}
						}
						if (exist) {
							// 获取换回的历史退货单
							List<OrderMainBean> exch_list = ordersave.getOrderHistoryByExchange(order.getEnt_id(), oribillno, "4", order.getMarket());
							if (exch_list != null && exch_list.size() > 0) {
								for (OrderMainBean ord : exch_list) {
									if (ord.getSell_payments() == null || ord.getSell_payments().size() <= 0) {
										continue;
									}
									back_list.add(ord);
								}
							}
						}
					}

					for (OrderMainBean ord : back_list) {
						for (OrderSellDetailBean item : ord.getSell_details()) {

							// 将原单的商品进行扣减
							for (OrderSellDetailBean sellitem : calc_order.getSell_details()) {
								// 存在三方退货(兑换）,在正向退时要补回换货的数量
								if (!StringUtils.isEmpty(ord.getExchange_salebillno()) && ord.getExchange_salebillno().equalsIgnoreCase(oribillno)) {
									if(!StringUtils.isEmpty(item.getExchange_salerowno())) {
										JSONObject json = JSONObject.parseObject(item.getExchange_salerowno());
										String orirowno = String.valueOf(sellitem.getRowno());
										if (json.containsKey(orirowno)) {
												double sl = json.getJSONObject(orirowno).getDoubleValue("qty");
												double qty = PrecisionUtils.doubleConvert(sellitem.getQty() - sl,4); 
												sellitem.setQty(qty);
												double ysl = PrecisionUtils.doubleConvert(Double.parseDouble(sellitem.getOriginal_billno()),4);
												PrecisionUtils.doubleConvert(sellitem.getSale_amount() / ysl * sl);
										}
									}
									continue;
								}
								// Each earlier return line matching by original rowno and itemcode
								// reduces the remaining quantity. It also adds to the returned
								// sale amount and the returned GIFT promotion amount.
								if (item.getOriginal_rowno() == sellitem.getRowno() && item.getItemcode().equals(sellitem.getItemcode())) {// 一样的商品

									// 扣除本次退货单的数量,这个数量作为退货的最大数
									double qty = PrecisionUtils.doubleConvert(sellitem.getQty() - item.getQty(),4); 
									sellitem.setQty(qty);

									already_back_cjj = PrecisionUtils.doubleConvert(already_back_cjj + item.getSale_amount());
									
									//累计已退的赠品策略金额
									if(item.getPop_details() != null) {
										for(int xx = 0; xx < item.getPop_details().size(); xx++) {
											if ("GIFT".equalsIgnoreCase(item.getPop_details().get(xx).getPop_policy_group())) {
												already_back_giftkh += item.getPop_details().get(xx).getDiscount_amount();
											}
										}
									}
								}
							}
						}

						// 加入已经退货的各种卡
						if (ord.getSell_payments() != null) {
							for (OrderSellPayBean pay : ord.getSell_payments()) {
								if ("ZKKH".equalsIgnoreCase(pay.getPaytype())) {
									already_back_zkkh = PrecisionUtils.doubleConvert(already_back_zkkh + pay.getMoney() * -1);
								} else if ("YFKH".equalsIgnoreCase(pay.getPaytype())) {
									already_back_yfkh = PrecisionUtils.doubleConvert( already_back_yfkh + pay.getMoney() * -1);
								} else if ("3".equals(pay.getFlag()) && "DKKH".equalsIgnoreCase(pay.getPaytype()) || !"3".equals(pay.getFlag()) && this.isDkGainPay(pay)) {
									double je = 0;
									String key;
									if ("3".equals(pay.getFlag())) {
										key = pay.getPaycode();
										if (history_back_dkkh == null) {
											history_back_dkkh = new HashMap<String, Double>();
										}
										if (history_back_dkkh.containsKey(key)) {
											je = history_back_dkkh.get(key);
										}
										double dkje = pay.getMoney();
										je = PrecisionUtils.doubleConvert(je + dkje);
										history_back_dkkh.put(key, je);
									} else {
										key = pay.getPaycode();
										if (already_back_dkkh == null) {
											already_back_dkkh = new HashMap<String, Double>();
										}
										if (already_back_dkkh.containsKey(key)) {
											je = already_back_dkkh.get(key);
										}

										// 加入本次付款金额
										double dkje = pay.getMoney();
										je = PrecisionUtils.doubleConvert(je + dkje);
										already_back_dkkh.put(key, je);
									}

								} else if ("3".equals(pay.getFlag()) && ("YQKH".equalsIgnoreCase(pay.getPaytype()) || "YJKH".equalsIgnoreCase(pay.getPaytype())) || !"3".equals(pay.getFlag()) && this.isUseCouponPay(pay)) {
									
									double je = 0;
									double zsje = 0;

									// 计算已经使用优券金额
									String key = pay.getCoupon_group() + "-" + pay.getCoptype();
									String keyzs = "RMB-" + key;

									if ("3".equals(pay.getFlag())) {
										if (history_back_yqkh == null) {
											history_back_yqkh = new HashMap<String, Double>();
										}

										if (history_back_yqkh.containsKey(key)) {
											je = MapUtils.getDouble(history_back_yqkh, key);

											// 累加所有券换算的总金额
											zsje = MapUtils.getDouble(history_back_yqkh, keyzs);
										}

										// SYTK rows still create the key, but they add nothing to
										// it.
										if (!"SYTK".equalsIgnoreCase(pay.getPaycode())) {
											je = PrecisionUtils.doubleConvert(je + pay.getAmount());
											// 累计扣减掉的卡金额
											zsje = PrecisionUtils.doubleConvert(zsje + pay.getMoney());
										}
										history_back_yqkh.put(key, je);
										history_back_yqkh.put(keyzs, zsje);
									} else {
										if (already_back_uses == null) {
											already_back_uses = new HashMap<String, Double>();
										}
										if (already_back_uses.containsKey(key)) {
											je = already_back_uses.get(key);

											// 累加所有券换算的总金额
											zsje = MapUtils.getDouble(already_back_uses, keyzs);
										}
										je = PrecisionUtils.doubleConvert(je + pay.getAmount() - pay.getOverage());
										// 累计扣减掉的卡金额
										zsje = PrecisionUtils.doubleConvert(zsje + pay.getMoney());

										already_back_uses.put(key, je);
										already_back_uses.put(keyzs, zsje);
									}
								} else if ("FQKH".equalsIgnoreCase(pay.getPaytype()) || "JFKH".equalsIgnoreCase(pay.getPaytype()) && !"Y".equals(pay.getDxtype())) {
									double je = 0;
									// 计算已经退回的返利金额
									String key = pay.getCoupon_group() + "-" + pay.getCoptype();

									if (already_back_gain == null) {
										already_back_gain = new HashMap<String, Double>();
									}

									if (already_back_gain.containsKey(key)) {
										je = already_back_gain.get(key);
									}

									// 加入本次付款金额
									double dkje = Math.abs(pay.getAmount());
									je = PrecisionUtils.doubleConvert(je + dkje);
									already_back_gain.put(key, je);
								}
							}
						}
						

					}
				}

				// 获取换回的历史退货单
				List<OrderMainBean> exch_list = null;
				if (exch_realorder == null && StringUtils.isEmpty(calc_order.getExchange_salebillno())) {
					exch_list = ordersave.getOrderHistoryByExchange(order.getEnt_id(), oribillno, "4", order.getMarket());
				}

				// 扣减原单的积数
				for (OrderSellDetailBean backitem : order.getSell_details()) {

					// 找到同行号的原单商品
					int i = 0;
					for (i = 0; i < calc_order.getSell_details().size(); i++) {
						OrderSellDetailBean sellitem = calc_order.getSell_details().get(i);
						if (backitem.getOriginal_rowno() == sellitem.getRowno()) {
							// A return line may name either the itemcode or the unitcode of the
							// original row.
							if (!backitem.getItemcode().equals(sellitem.getItemcode()) && !backitem.getItemcode().equals(sellitem.getUnitcode())) {
								throw new ServiceException("50000", "行[{0}]商品[{1}]与原单行[{2}]商品不匹配!", backitem.getRowno(), backitem.getItemcode(), backitem.getOriginal_rowno());
							} else {
								break;
							}
						}
					}
					// If the loop finished without a break, no original row matched.
					if (i >= calc_order.getSell_details().size()) {
						throw new ServiceException("50000", "行[{0}]商品[{1}]不是原单的商品!", backitem.getRowno(), backitem.getItemcode());
					}

					// 获取商品
					OrderSellDetailBean sellitem = calc_order.getSell_details().get(i);
					if (sellitem.getQty() <= 0) {
						throw new ServiceException("50000", "行[{0}]商品[{1}]的原单数量已全部退完!", backitem.getRowno(), backitem.getItemcode());
					}
					// Quantities are compared at 4 decimals. A remaining quantity equal to the
					// return quantity is allowed and leaves 0.
					if (PrecisionUtils.doubleCompare(sellitem.getQty(), backitem.getQty(), 4) < 0) {
						throw new ServiceException("50000", "行[{0}]商品[{1}]的原单数量只剩[{2}]不够本次退货!", backitem.getRowno(), backitem.getItemcode(), sellitem.getQty());
					}

					// 扣除本次退货单的数量,这个数量作为退货的最大数
					double qty = PrecisionUtils.doubleConvert((sellitem.getQty() - backitem.getQty()),4);
					sellitem.setQty(qty);

					// 当存在三方退货时,需与历史退货单进行比较，如果存在正向退回的则不必处理
					if (exch_list != null && exch_list.size() > 0) {
						for (OrderMainBean ord : exch_list) {
							for (OrderSellDetailBean item : ord.getSell_details()) {
								if (!StringUtils.isEmpty(item.getExchange_salerowno())) {
									JSONObject json = JSONObject.parseObject(item.getExchange_salerowno());
									String orirowno = String.valueOf(sellitem.getRowno());
									if (json.containsKey(orirowno)) {
										/* ord.getSell_payments() == null||ord.getSell_payments().size() <= 0(三方退货（正退）直接减掉退货数量) else(三方退货（负退）直接加回退货数量) */
										int sign = -1;
										if (ord.getSell_payments() == null || ord.getSell_payments().size() <= 0) {
											sign = 1;
										}
										double sl = json.getJSONObject(orirowno).getDoubleValue("qty") * sign;
										
										// 按换货数量调整剩余数量
										sellitem.setQty(PrecisionUtils.doubleConvert(sellitem.getQty() + sl,4));
										double ysl = PrecisionUtils.doubleConvert(Double.parseDouble(sellitem.getOriginal_billno()),4);
										double cjj = PrecisionUtils.doubleConvert( sellitem.getSale_amount() / ysl * sl);
										already_back_cjj = PrecisionUtils.doubleConvert( already_back_cjj - cjj);
									}
								}
							}
						}
					}

					// 补齐属性
					backitem.setFlag(sellitem.getFlag());
					backitem.setMana_unit(sellitem.getMana_unit());
					backitem.setMarket(sellitem.getMarket());
					backitem.setItemcode(sellitem.getItemcode());
					backitem.setBarcode(sellitem.getBarcode());
					backitem.setUnitcode(sellitem.getUnitcode());
					backitem.setFactor(sellitem.getFactor());
					backitem.setGz(sellitem.getGz());
					backitem.setCounter(sellitem.getCounter());

					backitem.setBrand(sellitem.getBrand());
					backitem.setCategory(sellitem.getCategory());
					backitem.setSupplier(sellitem.getSupplier());
					backitem.setContract(sellitem.getContract());
					backitem.setPoptag(sellitem.getPoptag());
					backitem.setKlm(sellitem.getKlm());

					//原商品单价
					backitem.setPrice(sellitem.getPrice());

					// 处理商品分摊策略金额
					backitem.setPop_details(null);
					List<OrderSellPopBean> pops = sellitem.getPop_details();
					if (pops != null) {
						List<OrderSellPopBean> backpops = new ArrayList<OrderSellPopBean>();
						backitem.setPop_details(backpops);

						for (OrderSellPopBean pop : pops) {
							if ("0".equals(pop.getPop_mode()) == false) {
								continue;
							}
							// 对策略减免金额进行分摊
							
							//赠品分摊金额不做处理
							if (nokhzk == false && ("GIFT".equalsIgnoreCase(pop.getPop_policy_group()) && !"8".equals(backitem.getFlag())) && pop.getGiftallot_amount() > 0) {		
							}

							//计算当此退货所需的策略金额
							double amount = pop.getDiscount_amount();
							double sl = PrecisionUtils.doubleConvert(Double.parseDouble(sellitem.getOriginal_billno()),4);
							if (sellitem.getQty() > 0) {
								// 平分策略金额
								pop.setDiscount_amount(PrecisionUtils.doubleConvert(amount / sl * sellitem.getQty(), 2));
							} else {
								pop.setDiscount_amount(0);
							}

							OrderSellPopBean backpop = (OrderSellPopBean) pop.clone();
							double disc = 0;

							// 最后一次退货，不管前面退货的正退多少,都把这次的金额扣减掉
							if (PrecisionUtils.doubleCompare(sellitem.getQty() + backitem.getQty(), sl,4) == 0) {
								disc = PrecisionUtils.doubleConvert((amount - pop.getDiscount_amount()));
							} else {
								// On a partial return, the refund is the share for (remaining +
								// returned) units minus what stays on the remaining units.
								// Example: amount 10, sold 4, 1 left after returning 1 gives
								// 10/4*2 - 2.5 = 2.5.
								disc = PrecisionUtils.doubleConvert(amount / sl * (sellitem.getQty() + backitem.getQty()) - pop.getDiscount_amount(), 2);
							}
							backpop.setDiscount_amount(disc);
							backpops.add(backpop);
						}
					}

					// 对付款方式进行分摊
					backitem.setCoupon_uses(null);
					List<OrderCopUsesAllotBean> uses = sellitem.getCoupon_uses();
					if (uses != null) {
						List<OrderCopUsesAllotBean> backuses = new ArrayList<OrderCopUsesAllotBean>();
						backitem.setCoupon_uses(backuses);
						for (OrderCopUsesAllotBean use : uses) {
							// 找到付款
							OrderSellPayBean pay = null;
							// A payment is matched by rowno when it has no rownoid, otherwise by
							// rownoid. nvl with distinct fresh unique IDs makes two missing ids
							// never equal.
							for (OrderSellPayBean p : calc_order.getSell_payments()) {
								if (StringUtils.isEmpty(p.getRownoid())) {
									if (p.getRowno() != use.getPay_rowno())
										continue;
									pay = p;
								} else {
									// 按行号关系去对比
									if (!nvl(p.getRownoid(), String.valueOf(UniqueID.getUniqueID())).equals(nvl(use.getRownoid(), String.valueOf(UniqueID.getUniqueID()))))
										continue;
									pay = p;
								}
								break;
							}
							if (pay == null) {
								throw new ServiceException("50000", "原销售单的商品[{0}]付款分摊不匹配!", backitem.getItemcode());
							} else {
								use.setCoupon_class(pay.getCoupon_is_cash());
							}

							// 计算当此退货所需的支付金额,现金的精确到小数点2位
							double amount = use.getAmount();
							double oriamount = use.getOriamount();

							double sl = PrecisionUtils.doubleConvert(Double.parseDouble(sellitem.getOriginal_billno()),4);
							if (sellitem.getQty() > 0) {
								// 平分原支付金额
								use.setAmount(PrecisionUtils.doubleConvert(amount / sl * sellitem.getQty(), 2));
								use.setOriamount(PrecisionUtils.doubleConvert(oriamount / sl * sellitem.getQty(), 2));
							} else {
								use.setAmount(0);
								use.setOriamount(0);
							}

							// This is the refund for this return's units. Example: paid 9 on 3
							// sold, returning 1, gives 3.00.
							double je = PrecisionUtils.doubleConvert(amount / sl * backitem.getQty(), 2);
							double orije = PrecisionUtils.doubleConvert(oriamount / sl * backitem.getQty(), 2);

							// 本地退款
							OrderSellPayBean paynew = null;
							for (OrderSellPayBean p : orderpays) {
								// Several allotments on the same payment merge into one refund
								// row. A new row is cloned only the first time, and its rowno is
								// its 1-based position in orderpays.
								if (this.isSamePayment(pay, p)) {
									paynew = p;
									break;
								}
							}

							double curamount = 0;
							double curmoney = je;

							if (paynew != null) {
								paynew.setMoney(PrecisionUtils.doubleConvert((paynew.getMoney() + je)));// 计算退款金额
								curamount = orije;
								paynew.setAmount(PrecisionUtils.doubleConvert(paynew.getAmount() + curamount));// 计算付款金额
							} else {
								paynew = (OrderSellPayBean) pay.clone();
								paynew.setMoney(je);// 计算退款金额
								if (paynew.getRate() <= 0) {
									paynew.setRate(1);
								}
								curamount = orije;
								paynew.setAmount(curamount);// 计算付款金额
								orderpays.add(paynew);
								paynew.setRowno(orderpays.size());
							}
							paynew.setFlag("2");

							// 权益券及满折券以退款金额作为付款金额
							if ("05".equalsIgnoreCase(paynew.getCoupon_group()) || this.isMZZKCoupon(paynew.getCoupon_group(), paynew.getCoptype())) {
								paynew.setPaymoney(paynew.getMoney());
								if ("N".equalsIgnoreCase(this.getCalcConfig().getReturnBenifitCoupon())) {
									paynew.setPaymemo("权益券不退回账户");
								}
							}

							// 退券不退回账户
							if ("N".equalsIgnoreCase(this.getCalcConfig().getReturnMoneyCoupon()) && "02".equalsIgnoreCase(pay.getCoupon_group())) {
								paynew.setPaymemo("退券不退回账户");
							}

							// 是否原币退回,即优券数等于原支付数,这时金额退回即为原支付金额
							if (pay.getOverage() != 0 && Math.abs(PrecisionUtils.doubleConvert(paynew.getAmount() + PrecisionUtils.doubleConvert(pay.getOverage() / pay.getRate())) - pay.getAmount()) < 0.00001) {
								paynew.setOverage(pay.getOverage());
								paynew.setAmount(pay.getAmount());
								paynew.setMoney(pay.getMoney());
								paynew.setCash_cost(pay.getCash_cost());
							} else {
								paynew.setOverage(0);
								if (pay.getMoney() == 0) {
									paynew.setCash_cost(0);
								} else {
									// The cash cost is prorated by refunded money over originally
									// paid money. The zero check just above avoids dividing by
									// zero.
									paynew.setCash_cost(pay.getCash_cost() * paynew.getMoney() / pay.getMoney());
								}
							}
							paynew.setOverpay(0);
							paynew.setRemain_charge(paynew.getMoney());

							paynew.setCoupon_pay_token(null);
							paynew.setCoupon_trace_seqno(0);

							// 复制用券行
							OrderCopUsesAllotBean backuse = (OrderCopUsesAllotBean) use.clone();
							backuse.setPay_rowno(paynew.getRowno());
							backuse.setRownoid(paynew.getRownoid());
							backuse.setPay_code(paynew.getPaycode());

							backuse.setAmount(je);
							backuse.setOriamount(orije);
							backuse.setFlag(paynew.getFlag());
							backuses.add(backuse);

							// 计算本次退货使用的抵金券金额
							if (this.isDkGainPay(paynew)) {
								double zje = 0;
								String key = pay.getPaycode();
								if (current_back_dkkh == null) {
									current_back_dkkh = new HashMap<String, Double>();
								}
								if (current_back_dkkh.containsKey(key)) {
									zje = current_back_dkkh.get(key);
								}
								zje = PrecisionUtils.doubleConvert(zje + je);
								current_back_dkkh.put(key, zje);
							} else if (this.isUseCouponPay(paynew)) {
								je = 0;

								// 计算本次退货的用券金额
								String key = paynew.getCoupon_group() + "-" + paynew.getCoptype();
								String keyzs = "RMB-" + key;
								if (current_back_uses == null) {
									current_back_uses = new HashMap<String, Double>();
								}

								je = PrecisionUtils.doubleConvert(MapUtils.getDouble(current_back_uses, key) + curamount);
								current_back_uses.put(key, je);
								current_back_uses.put(keyzs, PrecisionUtils.doubleConvert( MapUtils.getDouble(current_back_uses, keyzs) + curmoney));
							}

						}
					}

					// 处理商品返利
					backitem.setCoupon_gains(null);
					List<OrderCopGainAllotBean> gains = sellitem.getCoupon_gains();
					if (gains != null) {
						List<OrderCopGainAllotBean> gainnews = new ArrayList<OrderCopGainAllotBean>();
						backitem.setCoupon_gains(gainnews);
						for (OrderCopGainAllotBean gain : gains) {

							// Gains of zero or less are not copied to the return line.
							if (gain.getAmount() <= 0) {
								continue;
							}
							double amount = gain.getAmount();
							double sl = PrecisionUtils.doubleConvert(Double.parseDouble(sellitem.getOriginal_billno()),4);
							if (sellitem.getQty() > 0) {
								gain.setAmount(PrecisionUtils.doubleConvert(amount / sl * sellitem.getQty(), 2));
							} else {
								gain.setAmount(0);
							}

							OrderCopGainAllotBean backgain = (OrderCopGainAllotBean) gain.clone();
							backgain.setAmount(PrecisionUtils.doubleConvert(amount / sl * backitem.getQty(), 2));
							gainnews.add(backgain);
						}
					}

					// 重新计算折扣金额
					backitem.countDiscount();
					sellitem.countDiscount();
				}

				// 存在三方退货单时,需退该三方退货单
				if (!StringUtils.isEmpty(calc_order.getExchange_salebillno())) {
					if (exch_realorder == null) {
						exch_realorder = order;
						exch_realorder.setOriginal_billno(oribillno);
					}
					order = toExchangeOriginalSellOrder(order, calc_order);
					fullback = false;
					oribillno = calc_order.getExchange_salebillno();
					calc_order = null;
				} else {
					break;
				}
			}

			// 清掉退货最终单的三方退货原单号
			order.setExchange_salebillno(null);

			// 存在剩余退款时,需要按比例进行付款分摊
			if (order.calcRemainderPay() >= 0) {// 按商品的付款比例进行退款分摊
				// The remainder still to be refunded becomes a SYTK payment, or goes into the
				// supplied one. It is then spread over other payment types through
				// allotReturnKHPay.
				EventCalcItemGroup itemgroup = this.getAllotAllItemGroup(order);

				// 生成剩余卡金额
				if (sytkpay != null) {
					// 存在代收金额时先加入代收付款
					double codje = 0;
					// A positive COD amount is refunded first. Only what remains of remain_pay,
					// floored at 0, goes to the remaining-refund row.
					if (codpay != null && codpay.getMoney() > 0) {// 存在剩余代收金额
						codje = codpay.getMoney();
						orderpays.add(codpay);
						codpay.setRowno(orderpays.size());
					}

					if (sytkpay.getRate() <= 0) {
						sytkpay.setRate(1);
					}

					// 找出剩余的付款金额
					codje = PrecisionUtils.doubleConvert(order.getRemain_pay() - codje);
					if (codje < 0)
						codje = 0;
					
					sytkpay.setMoney(codje);
					
					sytkpay.setAmount(PrecisionUtils.doubleConvert(sytkpay.getMoney() / sytkpay.getRate()));
					sytkpay.setRemain_charge(sytkpay.getMoney());
					
					orderpays.add(sytkpay);
					sytkpay.setRownoid(String.valueOf(UniqueID.getUniqueID()));
					sytkpay.setRowno(orderpays.size());
					
					// 将退款分摊到其他付款方式中去
					this.allotReturnKHPay(sytkpay, itemgroup);
				} else {
					OrderSellPayBean pay = new OrderSellPayBean();
					pay.setFlag("2");
					pay.setPaytype("SYTK");
					pay.setPaycode("SYTK");
					pay.setPayname("剩余退款");
					pay.setRate(1);

					pay.setAmount(order.getRemain_pay());
					pay.setMoney(order.getRemain_pay());
					pay.setRemain_charge(pay.getMoney());
					
					//生成新的rownoid
					String newRownoid = String.valueOf(UniqueID.getUniqueID());
					pay.setRownoid(newRownoid);

					orderpays.add(pay);
					pay.setRowno(orderpays.size());

					// 将退款分摊到其他付款方式中去
					this.allotReturnKHPay(pay, itemgroup);
				}
				// 重新计算剩余付款
				order.calcRemainderPay();
			}

			response.addElapsed("检查已退耗时", start_time, System.currentTimeMillis());
			start_time = System.currentTimeMillis();

			// 进行进一步的卡回处理
			if (calckh) {

				// 优惠的扣减,卡回时需要才执行,扣减临时优惠
				if (!fullback) {
					calcBackRemainderPromotin(calc_order, output, nokhzk, order);
				}

				response.addElapsed("扣回算剩余耗时", start_time, System.currentTimeMillis());
				start_time = System.currentTimeMillis();

				// This repeats the sub-order merge for original_order and sums already returned
				// sale amounts. It dereferences calc_order, which is null here after a full
				// return, and it reads the final level after an exchange chain.
				List<OrderMainBean> hg_order = null;
				String hgbillno = calc_order.getMarket() + "-" + calc_order.getTerm_no() + "-" + String.valueOf(calc_order.getTerm_invoiceno());

				hg_order = ordersave.getOrderHistoryByOriginal(order.getEnt_id(), hgbillno, "1", order.getMarket());
				if(hg_order != null && hg_order.size() > 0) {
					for(OrderMainBean ord : hg_order) {
						for(int i = 0;i < ord.getSell_details().size();i++) {
							OrderSellDetailBean item = ord.getSell_details().get(i);
							//跳过标志为B的商品
							if ("B".equals(item.getFlag()))
								continue;
							back_list = ordersave.getOrderHistoryByOriginal(ord.getEnt_id(), ord.getBillno(), "4", ord.getMarket());
							if (back_list != null && back_list.size() > 0) {
								for(OrderMainBean  ord1 :back_list) {
									for(OrderSellDetailBean item1 :ord1.getSell_details()) {
										if(item1.getOriginal_rowno() == item.getRowno() && item1.getItemcode().equals(item.getItemcode())) {
											//累计已退货的商品金额
											already_back_cjj = PrecisionUtils.doubleConvert(already_back_cjj + item1.getSale_amount());
										}
									}
									if(ord1.getSell_payments()!=null) {
										for(OrderSellPayBean pay : ord1.getSell_payments()) {
											if("ZKKH".equalsIgnoreCase(pay.getPaytype())) {
												already_back_zkkh = PrecisionUtils.doubleConvert(already_back_zkkh + pay.getMoney() * -1);
											}
										}
									}
								}
							}
							original_order.getSell_details().add(item);
						}
					}
					original_order.calcRemainderPay();
					calc_order.calcRemainderPay();
				}

				response.addElapsed("扣回读原单耗时", start_time, System.currentTimeMillis());
				start_time = System.currentTimeMillis();

				// 转化已经退货的用券金额和折扣金额为负数的退货卡金额
				if (!fullback) {
					// 处理用券类信息，是否生成新支付方式退还账户
					if (Return_mode != 2 && Return_mode != 4) {
						calcBackYQKH(order, output, already_back_uses, history_back_yqkh, current_back_uses, original_order, calc_order, orderpays, sytkpay);

						response.addElapsed("用券类扣回耗时", start_time, System.currentTimeMillis());
						start_time = System.currentTimeMillis();
					}
					// 处理卡类信息
					if (Return_mode != 1 && Return_mode != 2 && Return_mode != 4) {
						// 处理折扣类信息，是否生成新支付方式退还账户
						calcBackZKKH(order, output, already_back_cjj, already_back_zkkh, original_order, calc_order, orderpays, sytkpay, already_back_giftkh);
						// 处理预付类信息
						calcBackYFKH(order, output, already_back_yfkh, original_order, calc_order, orderpays, sytkpay);
						// 处理抵将金类信息
						calcBackDKKH(order, output, already_back_dkkh, history_back_dkkh, current_back_dkkh, original_order, calc_order, orderpays, sytkpay);

						calcBackGIFT(order, output, back_list, original_order, calc_order, orderpays, sytkpay, calc_mode);

						response.addElapsed("折扣类扣回耗时", start_time, System.currentTimeMillis());
						start_time = System.currentTimeMillis();
					}
				}

				// 单据 积分返利扣回
				if (Return_mode == 4) {
					calcBackGIFT(order, output, back_list, original_order, calc_order, orderpays, sytkpay, calc_mode);
				}

				// 处理返利类信息
				calcBackFQKH(order, output, already_back_gain, fullback, original_order, calc_order, orderpays, sytkpay);

				response.addElapsed("返利类扣回耗时", start_time, System.currentTimeMillis());
				start_time = System.currentTimeMillis();
			}

			// 处理三方退货
			if (exch_realorder != null) {
				oribillno = exch_realorder.getOriginal_billno();
				order = this.toExchangeBackSellOrder(exch_realorder, order, sytkpay);
			}

			// 扣回不退款时,把扣回金额转为补现附加信息
			if (Return_mode == 3) {
				List<OrderAdditionalBean> selladds = new ArrayList<OrderAdditionalBean>();
				order.setSell_additional(selladds);
				for (int i = 0; i < order.getSell_payments().size(); i++) {
					OrderSellPayBean pay = order.getSell_payments().get(i);
					// In mode 3 only deduction rows (flag 3), other than YQKH and YJKH, become
					// "needs cash" notes. This is why the YQKH and YJKH branches below are never
					// reached.
					if ("3".equals(pay.getFlag()) == false || "YQKH".equalsIgnoreCase(pay.getPaytype()) || "YJKH".equalsIgnoreCase(pay.getPaytype())) {
						continue;
					}

					OrderAdditionalBean add = new OrderAdditionalBean();
					add.setAddkey("KH");
					if ("ZKKH".equalsIgnoreCase(pay.getPaytype())) {
						add.setMemo("有 " + Math.abs(pay.getAmount()) + " 折扣扣回需补现");
					} else if ("YFKH".equalsIgnoreCase(pay.getPaytype())) {
						add.setMemo("有 " + Math.abs(pay.getAmount()) + " 运费扣回需补现");
					} else if ("DKKH".equalsIgnoreCase(pay.getPaytype())) {
						add.setMemo("有 " + Math.abs(pay.getAmount()) + " 抵扣券扣回需补现");
					} else if ("YQKH".equalsIgnoreCase(pay.getPaytype())) {
						add.setMemo("有 " + Math.abs(pay.getAmount()) + " 用券扣回需补现");
					} else if ("YJKH".equalsIgnoreCase(pay.getPaytype())) {
						add.setMemo("有 " + Math.abs(pay.getAmount()) + " 积分消费扣回需补现");
					} else if ("FQKH".equalsIgnoreCase(pay.getPaytype())) {
						add.setMemo("有 " + Math.abs(pay.getAmount()) + " 返券扣回需补现");
					} else if ("JFKH".equalsIgnoreCase(pay.getPaytype())) {
						add.setMemo("有 " + Math.abs(pay.getAmount()) + " 积分返利需补现");
					}
					selladds.add(add);
				}

				// 移除扣回付款行及其分摊(用券、积分消费扣回除外)
				if (selladds != null && selladds.size() > 0) {
					for (int i = 0; i < order.getSell_payments().size(); i++) {
						OrderSellPayBean pay = order.getSell_payments().get(i);
						boolean remove = false;
						if ("YQKH".equalsIgnoreCase(pay.getPaytype()) || "YJKH".equalsIgnoreCase(pay.getPaytype())) {
							;
						} else {
							if ("3".equals(pay.getFlag())) {
								remove = true;
							} else if (pay.getPaytype().endsWith("KH")) {
								remove = true;
							} else {
								;
							}

							if (remove) {
								this.getAllotUseItemGroup(order, pay, true);
								order.getSell_payments().remove(i);
								i--;
							}
						}
					}
				}

				// 标志为0的商品转为补现行
				for (int i = 0; i < order.getSell_details().size(); i++) {
					OrderSellDetailBean item = order.getSell_details().get(i);
					// In mode 3, lines flagged 0 are moved into additional rows and leave the
					// detail list.
					if ("0".equals(item.getFlag())) {
						// 产生补现行
						OrderAdditionalBean add = new OrderAdditionalBean();
						add.setAddkey("KH");
						add.setMemo(item.getItemname());
						add.setNnum1(item.getQty());
						add.setNnum2(item.getPrice());
						add.setNnum3(item.getList_amount());
						selladds.add(add);
						order.getSell_details().remove(i);
						i--;
					}
				}
			}

			// 为每个付款行重新生成rownoid,并同步商品用券分摊的rownoid
			for (OrderSellPayBean pay : order.getSell_payments()) {
				if (isUseCouponPay(pay) && this.getCalcConfig().getPaybackoricid().equals("N") && !StringUtils.isEmpty(order.getConsumers_id())) {
					pay.setConsumers_id(order.getConsumers_id());
				}
				// One new rownoid is made per payment. Coupon allotments that pointed at the old
				// id are moved to it before the payment itself is updated; reversing the order
				// would lose the match.
				String newRownoid = String.valueOf(UniqueID.getUniqueID());
				for (OrderSellDetailBean det : order.getSell_details()) {
					if (det.getCoupon_uses() != null) {
						for (OrderCopUsesAllotBean uses : det.getCoupon_uses()) {
							// This throws NullPointerException if an allotment has no rownoid.
							if (uses.getRownoid().equals(pay.getRownoid())) {
								uses.setRownoid(newRownoid);
							}
						}
					}
				}
				pay.setRownoid(newRownoid);
			}
			
			//扣回行的coupon_trace_seqno由付款行序号转换为对应付款行的rownoid
			for (OrderSellPayBean pay : order.getSell_payments()) {
				if("3".equals(pay.getFlag()) && pay.getCoupon_trace_seqno() > 0 && pay.getCoupon_trace_seqno() <= order.getSell_payments().size()) {
					// coupon_trace_seqno on a deduction row holds a 1-based payment row number. It
					// is swapped for that row's rownoid. The rownoids were all regenerated just
					// above, so this must run after that loop.
					int idx = (int) pay.getCoupon_trace_seqno()-1;
					String rownoid = order.getSell_payments().get(idx).getRownoid();
					pay.setCoupon_trace_seqno(Long.parseLong(rownoid));					
				}
			}

			if (this.getCalcConfig().getReturnfindbillrate()) {
				// 补退券比例
				findCouponBillrate(order);
			}

			// 本次退货记录原单号
			order.setOriginal_billno(oribillno);

			// 重计算剩余金额
			order.calcRemainderPay();

			response.addElapsed("计算扣回耗时", start_time, System.currentTimeMillis());
			start_time = System.currentTimeMillis();

			// 部分退货时,02组的券不退回账户,并按配置替换付款代码
			if (output.isPartrefund() && !StringUtils.isEmpty(this.getCalcConfig().getReturnMoneyCoupon()) && this.getCalcConfig().getReturnMoneyCoupon().startsWith("P")) {
				String paycode = this.getCalcConfig().getReturnMoneyCoupon().substring(1);
				for (OrderSellPayBean pay : order.getSell_payments()) {
					if (!"3".equalsIgnoreCase(pay.getFlag()) && "02".equalsIgnoreCase(pay.getCoupon_group())) {
						pay.setPaymemo("部分退货时退券不退回账户");
						pay.setZero("partrefund");
						if (!StringUtils.isEmpty(paycode)) {
							pay.setPaycode(paycode);
						}
					}
				}
			}

			// 缓存退货计算结果
			String billid = setOrderCacheData(null, order.clone(), null);
			if (StringUtils.isEmpty(billid)) {
				throw new ServiceException("10000", "[{0}] 订单扣回计算数据缓存失败!", order.getBillno());
			}

			response.addElapsed("缓存退货耗时", start_time, System.currentTimeMillis());
			start_time = System.currentTimeMillis();

			// 剥离计算中间数据后返回
			boolean partrefund = output.isPartrefund();
			output = new CalcOutputBean();
			output.setCalc_billid(billid);
			output.setPartrefund(partrefund);
			// Only the cache id, the partial flag and the stripped order are returned;
			// intermediate calculation data is dropped.
			output.setBill_detail(order.clearCalcCacheData());

			return output;
		} else { //如果退货存在校验接口时、调用中台
			try {
				JSONObject param = new JSONObject();
				param.put("bill_detail",order);
				param.put("calc_mode",calc_mode);
				String paramstr = param.toJSONString();
				ServiceResponse resp = RestClientUtils.getRestUtils().sendRequest(Long.valueOf(order.getEnt_id()),svrmethod,paramstr);
				JSONObject json = (JSONObject)resp.getData();
				if (json == null ) {
					throw new ServiceException("50000", "响应数据无效:{0}", resp.getData());
				}

				CalcOutputBean out = JSON.toJavaObject(json,CalcOutputBean.class);
				//缓存订单数据
				setOrderCacheData(out.getCalc_billid(), out.getBill_detail(),null);
				return out;
			} catch (Exception ex) {
				throw new ServiceException("99998", "中台查找退货原单失败:{0}",ex.getMessage());
			}
		}
	}

};
