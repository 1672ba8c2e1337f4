package com.calnotor.omp.event.component;
import com.alibaba.fastjson.JSONObject;
import com.calnotor.ocp.common.entity.ServiceResponse;
import com.calnotor.ocp.common.entity.ServiceSession;
import com.calnotor.ocp.common.exception.ServiceException;
import com.calnotor.ocp.common.util.DataUtils;
import com.calnotor.ocp.common.util.PrecisionUtils;
import com.calnotor.ocp.common.util.SpringBeanFactory;
import com.calnotor.ocp.common.util.StorageUtils;
import com.calnotor.omd.storage.FMybatisTemplate;
import com.calnotor.omp.event.entity.calc.CalcOutputBean;
import com.calnotor.omp.event.entity.calc.EventCalcItemGroup;
import com.calnotor.omp.event.entity.order.CancelOrderBean;
import com.calnotor.omp.event.entity.order.OrderCopUsesAllotBean;
import com.calnotor.omp.event.entity.order.OrderMainBean;
import com.calnotor.omp.event.entity.order.OrderSellDetailBean;
import com.calnotor.omp.event.entity.order.OrderSellPayBean;
import com.calnotor.omp.event.intf.OrderSaveService;

import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Map;

import org.mybatis.spring.SqlSessionTemplate;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.data.mongodb.core.query.Update;
import org.springframework.util.StringUtils;

public class SaleReturnBase extends PromotionImpl {

	protected EventCalcItemGroup getAllotAllItemGroup(OrderMainBean calc_order) {
		/* 判断项 */
		EventCalcItemGroup itemgroup = new EventCalcItemGroup();
		itemgroup.setOrder(calc_order);

		/* 循环明细 */
		for (int i = 0; i < calc_order.getSell_details().size(); i++) {
			OrderSellDetailBean sg = calc_order.getSell_details().get(i);
			if (PrecisionUtils.doubleCompare(sg.getSale_amount(), 0.0000, 2) <= 0
					|| "Y".equals(sg.getPoptag())) {
				continue;
			}

			Double yftje = 0.0, wftje = 0.0;

			/* 已分摊金额 */
			if (sg.getCoupon_uses() != null) {
				for (int j = 0; j < sg.getCoupon_uses().size(); j++) {
					OrderSellPayBean pay = getMatchSalePay(calc_order, sg.getCoupon_uses().get(j));
					if (("4".equals(calc_order.getInvoice_type()))
							&& (("4".equals(calc_order.getInvoice_type()) && pay != null && "2".equals(pay.getFlag())))
							|| !"4".equals(calc_order.getInvoice_type())) {
						yftje = PrecisionUtils
								.doubleConvert(yftje.doubleValue() + sg.getCoupon_uses().get(j).getAmount());
					}
				}
			}

			/* 未分摊金额 */
			wftje = PrecisionUtils.doubleConvert(calc_order.getSell_details().get(i).getSale_amount() - yftje);
			if (Math.abs(wftje.doubleValue()) >= 0.0001) {
				itemgroup.addItems(-1, i, 0, wftje);
				itemgroup.setHjcjj(PrecisionUtils.doubleConvert(itemgroup.getHjcjj() + wftje.doubleValue()));
			}
		}

		return itemgroup;
	}

	/* 换货退单处理 */
	public ServiceResponse exchangereturn(ServiceSession session, JSONObject jsonparam) throws Exception {
		try {
			if (session == null) {
				return ServiceResponse.buildFailure(session, "50001");
			}
			if (StringUtils.isEmpty(jsonparam)) {
				return ServiceResponse.buildFailure(session, "50003");
			}
			OrderMainBean ordermain = null;
			if (jsonparam.containsKey("bill_detail")) {
				ordermain = StorageUtils.parseBeanObject((JSONObject) jsonparam.get("bill_detail"),
						OrderMainBean.class);
			} else {
				ordermain = StorageUtils.parseBeanObject(jsonparam, OrderMainBean.class);
			}
			ordermain.setEnt_id(session.getEnt_id());
			if (StringUtils.isEmpty(ordermain.getMarket()) && (!StringUtils.isEmpty(session.getMarket()))) {
				ordermain.setMarket(session.getMarket());
			}
			ordermain.setCodpay("H");
			// 返回对象
			String calc_billid = null;
			OrderMainBean calc_order = null;
			ServiceResponse response = ServiceResponse.buildSuccess(null);
			// 优惠券及支付方式是否终端传输判断
			boolean termdata = false;
			if (ordermain.getSell_payments() != null && ordermain.getSell_payments().size() > 0
					&& ordermain.calcRemainderPay() <= 0) {
				// 优惠券及支付方式是终端传输的标准
				termdata = true;
			}
			// 执行退货检查并返回完整数据
			CalcOutputBean out = doCheckReturn(ordermain, false, response, "0");
			calc_billid = out.getCalc_billid();
			calc_order = out.getBill_detail();
			if (termdata) {
				// 终端的支付与优惠券信息覆盖到order上
				if (jsonparam.containsKey("bill_detail")) {
					ordermain = StorageUtils.parseBeanObject((JSONObject) jsonparam.get("bill_detail"),
							OrderMainBean.class);
				} else {
					ordermain = StorageUtils.parseBeanObject(jsonparam, OrderMainBean.class);
				}
				if (StringUtils.isEmpty(ordermain.getMarket()) && (!StringUtils.isEmpty(session.getMarket()))) {
					ordermain.setMarket(session.getMarket());
				}
				// 循环转储优惠券信息
				for (int i = 0; i < calc_order.getSell_details().size(); i++) {
					if (i < ordermain.getSell_details().size()) {
						// 促销明细
						calc_order.getSell_details().get(i)
								.setPop_details(ordermain.getSell_details().get(i).getPop_details());
						// 优惠券使用
						calc_order.getSell_details().get(i)
								.setCoupon_uses(ordermain.getSell_details().get(i).getCoupon_uses());
						// 优惠活动赠券
						calc_order.getSell_details().get(i)
								.setCoupon_gains(ordermain.getSell_details().get(i).getCoupon_gains());
					}
				}
				calc_order.setSell_payments(ordermain.getSell_payments());
				// 重新缓存
				calc_billid = setOrderCacheData(calc_billid, calc_order.clone(), null);
				if (StringUtils.isEmpty(calc_billid)) {
					throw new ServiceException("10000", "[{0}]订单换退数据缓存失败!", new Object[] { calc_order.getBillno() });
				}
			}
			// 核销使用的优惠券
			CouponUseImpl accntuse = CouponUseImpl.getInstance();
			// 执行使用类型优惠券消费
			accntuse.doConsume(calc_billid, calc_order.getEnt_id(), calc_order.getBillno(), calc_order.getChannel(),
					"0", calc_order.getSell_payments(), response);
			try {
				// 发放优惠券
				CouponGainImpl coupongain = CouponGainImpl.getInstance();
				coupongain.doCalc(null, calc_billid, calc_order, response);
			} catch (Exception ex) {
				// 优惠券撤消
				accntuse.doConsume(calc_billid, calc_order.getEnt_id(), calc_order.getBillno(), calc_order.getChannel(),
						"1", null, response);
				throw ex;
			}
			// 清除计算所需的缓存数据
			response.setData(calc_order.clearCalcCacheData());
			return response;
		} catch (ServiceException ex) {
			getLogger().error(ex.getMessage(), ex);
			return ServiceResponse.buildFailure(session, ex.getErrorCode(), ex.getMessage(), ex.getErrorArgs());
		}
	}

	/* 退货单重置处理 */
	public ServiceResponse cancelreturn(ServiceSession session, JSONObject jsonparam) throws Exception {
		try {
			if (session == null) {
				return ServiceResponse.buildFailure(session, "50001");
			}
			if (StringUtils.isEmpty(jsonparam)) {
				return ServiceResponse.buildFailure(session, "50003");
			}

			String billno = jsonparam.getString("billno");
			String type = jsonparam.getString("type");
			if (StringUtils.isEmpty(billno)) {
				throw new ServiceException("50004", "{0} [{1}] is empty", new Object[] { "", "billno" });
			}
			if (StringUtils.isEmpty(type)) {
				throw new ServiceException("50004", "{0} [{1}] is empty", new Object[] { "", "type" });
			}

			/* 1 退单重置,退货优惠券还原 */
			if (!"1".equals(type)) {
				OrderMainBean ordermain = new OrderMainBean();
				ordermain.setEnt_id(session.getEnt_id());
				ordermain.setInvoice_type("4");
				ordermain.setBillno(billno);

				// 核销优惠券还原
				CouponUseImpl.getInstance().doReverse(ordermain, null);
			}

			/* 2 删除订单 */
			OrderSaveService ordersave = (OrderSaveService) SpringBeanFactory.getBean("OrderSave",
					OrderSaveService.class);
			ordersave.deleteOrder(session.getEnt_id(), billno, null);

			// 构建返回对象
			ServiceResponse response = ServiceResponse.buildSuccess(null);

			return response;
		} catch (ServiceException ex) {
			getLogger().error(ex.getMessage(), ex);
			return ServiceResponse.buildFailure(session, ex.getErrorCode(), ex.getMessage(), ex.getErrorArgs());
		}
	}

	// 零售单取消
	public ServiceResponse ordercancel(ServiceSession session, JSONObject jsonparam) throws Exception {

		try {
			if (session == null) {
				return ServiceResponse.buildFailure(session, "50001");
			}
			if (StringUtils.isEmpty(jsonparam)) {
				return ServiceResponse.buildFailure(session, "50003");
			}

			String billno = jsonparam.getString("billno");
			String type = jsonparam.getString("type"); // 0: 取消, 其他: 取消冲正
			String market = jsonparam.getString("market");
			if (StringUtils.isEmpty(market) && (!StringUtils.isEmpty(session.getMarket()))) {
				market = session.getMarket();
			}
			String transid = jsonparam.getString("transid");
			boolean withgain = "Y".equalsIgnoreCase(jsonparam.getString("withgain"));
			if (StringUtils.isEmpty(billno)) {
				throw new ServiceException("50004", "{0} [{1}] is empty", new Object[] { "", "billno" });
			}
			if (StringUtils.isEmpty(type)) {
				throw new ServiceException("50004", "{0} [{1}] is empty", new Object[] { "", "type" });
			}

			// 日期格式器
			SimpleDateFormat datefmt = new SimpleDateFormat("yyyy-MM-dd");
			// 构建返回对象
			ServiceResponse response = ServiceResponse.buildSuccess(null);
			if ("0".equals(type)) {
				response.setData("[" + billno + "]订单取消成功,订单已取消!");

				/* 取消单据 */
				OrderSaveService ordersave = (OrderSaveService) SpringBeanFactory.getBean("OrderSave",
						OrderSaveService.class);
				OrderMainBean order = null;
				if (withgain) {
					order = ordersave.loadOrderSimple(session.getEnt_id(), billno, false, market, true);
				} else {
					order = ordersave.loadOrderHead(session.getEnt_id(), billno, market);
				}
				if (order == null) {
					return ServiceResponse.buildFailure(session, "99998", "找不到[{0}]订单!", new Object[] { billno });
				}
				if (isOrderStatusCancel(order.getInvoice_status())) {
					throw new ServiceException("40000", "[{0}]订单已取消，不允许重复取消!", new Object[] { billno });
				}

				/* 零售单取消，退劵还原 */
				JSONObject param = new JSONObject();
				if (!StringUtils.isEmpty(transid)) {
					param.put("trans_id", transid);
				}
				param.put("channel_id", order.getChannel());
				param.put("order_no", billno);
				param.put("occur_date", datefmt.format(order.getSale_date()));
				param.put("op", "XSQX");
				param.put("cid", order.getConsumers_id());
				param.put("invoice_type", order.getInvoice_type());
				param.put("corp_id",
						(order.getSell_details() != null && order.getSell_details().size() > 0)
								? order.getSell_details().get(0).getMana_unit()
								: order.getMana_unit());
				param.put("market", order.getMarket());
				if (jsonparam.containsKey("canbenegative")) {
					param.put("canbenegative", jsonparam.get("canbenegative"));
				}
				// 执行
				CouponUseImpl.getInstance().doReverse(param, session);
				try {
					/* 退单成功后设置订单状态 */
					ordersave = (OrderSaveService) SpringBeanFactory.getBean("OrderSave", OrderSaveService.class);
					Map<String, Object> flds = new HashMap<String, Object>();
					flds.put("invoice_status", "C"); // 订单状态变更为C
					flds.put("last_invoice_status", order.getInvoice_status()); // 原状态后续退回时使用
					ordersave.updateOrderFields(order.getEnt_id(), billno, flds);
				} catch (Exception ex) {
					/* 退券还原 */
					param = new JSONObject();
					if (!StringUtils.isEmpty(transid)) {
						param.put("trans_id", transid);
					}
					param.put("channel_id", order.getChannel());
					param.put("order_no", billno);
					param.put("occur_date", datefmt.format(order.getSale_date()));
					param.put("op", "12");
					param.put("cid", order.getConsumers_id());
					param.put("invoice_type", order.getInvoice_type());
					param.put("corp_id",
							(order.getSell_details() != null && order.getSell_details().size() > 0)
									? order.getSell_details().get(0).getMana_unit()
									: order.getMana_unit());
					param.put("market", order.getMarket());
					// 执行
					CouponUseImpl.getInstance().doReverse(param, session);
					throw ex;
				}

				/* 排出优惠券赠送的赠券 */
				if (withgain) {
					JSONObject json = new JSONObject();
					json.put("msg", response.getData());
					json.put("gains", order.getCoupon_gains());
					response.setData(json);
				}
			} else {
				response.setData("[" + billno + "]订单取消冲正成功,订单已还原!");

				/* 取消订单冲正,重新生效 */
				OrderSaveService ordersave = (OrderSaveService) SpringBeanFactory.getBean("OrderSave",
						OrderSaveService.class);
				OrderMainBean order = ordersave.loadOrderHead(session.getEnt_id(), billno, market);
				if (order != null) {
					/* 核销使用的优惠券恢复 */
					JSONObject param = new JSONObject();
					if (!StringUtils.isEmpty(transid)) {
						param.put("trans_id", transid);
					}
					param.put("channel_id", order.getChannel());
					param.put("order_no", billno);
					param.put("occur_date", datefmt.format(order.getSale_date()));
					param.put("op", "12");
					param.put("cid", order.getConsumers_id());
					param.put("invoice_type", order.getInvoice_type());
					param.put("corp_id",
							(order.getSell_details() != null && order.getSell_details().size() > 0)
									? order.getSell_details().get(0).getMana_unit()
									: order.getMana_unit());
					param.put("market", order.getMarket());
					// 执行
					CouponUseImpl.getInstance().doReverse(param, session);

					/* 恢复原单据状态 */
					if (isOrderStatusCancel(order.getInvoice_status())) {
						Map<String, Object> flds = new HashMap<String, Object>();
						flds.put("invoice_status", order.getLast_invoice_status()); // 恢复取消前的状态
						ordersave.updateOrderFields(session.getEnt_id(), billno, flds);
					}
				} else {
					return ServiceResponse.buildFailure(session, "99998", "找不到[{0}]订单!", new Object[] { billno });
				}
			}

			// 返回对象结果
			return response;
		} catch (ServiceException ex) {
			getLogger().error(ex.getMessage(), ex);
			return ServiceResponse.buildFailure(session, ex.getErrorCode(), ex.getMessage(), ex.getErrorArgs());
		}
	}

	// 离线零售单取消
	public ServiceResponse ordercanceloffline(ServiceSession session, JSONObject jsonparam) throws Exception {

		try {
			if (session == null) {
				return ServiceResponse.buildFailure(session, "50001");
			}
			if (StringUtils.isEmpty(jsonparam)) {
				return ServiceResponse.buildFailure(session, "50003");
			}

			String billno = jsonparam.getString("billno");
			String type = jsonparam.getString("type"); // 0: 取消, 其他: 取消冲正
			String market = jsonparam.getString("market");
			if (StringUtils.isEmpty(billno)) {
				throw new ServiceException("50004", "{0} [{1}] is empty", new Object[] { "", "billno" });
			}
			if (StringUtils.isEmpty(type)) {
				throw new ServiceException("50004", "{0} [{1}] is empty", new Object[] { "", "type" });
			}
			if (StringUtils.isEmpty(market)) {
				throw new ServiceException("50004", "{0} [{1}] is empty", new Object[] { "", "market" });
			}

			/* 初始化 */
			OrderSaveService ordersave = (OrderSaveService) SpringBeanFactory.getBean("OrderSave",
					OrderSaveService.class);
			// 构建返回对象
			ServiceResponse response = ServiceResponse.buildSuccess(null);
			if ("0".equals(type)) {

				/* 单据重复取消处理 */
				CancelOrderBean ord = new CancelOrderBean();
				ord.setEnt_id(session.getEnt_id());
				ord.setBillno(billno);
				ord.setType(type);
				ord.setMarket(market);

				// 添加本地数据管理
				ordersave.takeOrderCancel(ord);

				response.setData("[" + billno + "]订单取消已标记，联网后处理!");
			} else {

				/* 取消订单冲正,重新生效 */
				CancelOrderBean ord = ordersave.loadCancelOrder(session.getEnt_id(), billno, "0");
				if (ord != null) {

					/* 未送单,直接更新操作 */
					if ("N".equalsIgnoreCase(ord.getSend_status())) {
						Map<String, Object> flds = new HashMap<String, Object>();
						flds.put("nsta", 2022); // 取消单据撤消成功
						flds.put("exec_status", "Y");
						flds.put("memo", "reversal");
						// 更新管理
						ordersave.updateCancelOrderFields(session.getEnt_id(), billno, "0", flds);

						// 输出
						response.setData("[" + billno + "]订单取消冲正成功!");
					} else {
						ord = new CancelOrderBean();
						ord.setEnt_id(session.getEnt_id());
						ord.setBillno(billno);
						ord.setType(type);
						ord.setMarket(market);

						// 添加本地数据管理
						ordersave.takeOrderCancel(ord);

						// 输出
						response.setData("[" + billno + "]订单取消冲正已标记，联网后处理!");
					}
				} else {
					response.setData("找不到[" + billno + "]订单取消记录，无需冲正!");
				}
			}

			// 返回对象结果
			return response;
		} catch (ServiceException ex) {
			getLogger().error(ex.getMessage(), ex);
			return ServiceResponse.buildFailure(session, ex.getErrorCode(), ex.getMessage(), ex.getErrorArgs());
		}
	}
	
	// 按门店、收银机、小票号查询原销售单
	public ServiceResponse searchinvno(ServiceSession session, JSONObject jsonparam) throws Exception {
		if (session == null) {
			return ServiceResponse.buildFailure(session, "50001");
		}
		if (StringUtils.isEmpty(jsonparam)) {
			return ServiceResponse.buildFailure(session, "50003");
		}
		if (StringUtils.isEmpty(jsonparam.get("mktid"))) {
			return ServiceResponse.buildFailure(session, "50000", "{0} {1} 为空", new Object[] { "", "门店" });
		}
		if (StringUtils.isEmpty(jsonparam.get("term_no"))) {
			return ServiceResponse.buildFailure(session, "50000", "{0} {1} 为空", new Object[] { "", "收银机" });
		}
		if (StringUtils.isEmpty(jsonparam.get("term_invoiceno"))) {
			return ServiceResponse.buildFailure(session, "50000", "{0} {1} 为空", new Object[] { "", "小票号" });
		}
		SqlSessionTemplate db = getStorageOperations(FMybatisTemplate.class).getSqlSessionTemplate();
		String newsql = "select billno, market,term_no,term_invoiceno,ought_pay,fact_pay,sale_date,invoice_type,invoice_status,consumers_id From saleorders where market='"
				+ jsonparam.get("mktid") + "' and term_no='" + jsonparam.get("term_no") + "' and term_invoiceno='"
				+ jsonparam.get("term_invoiceno") + "' and ent_id="+session.getEnt_id();
		if (!StringUtils.isEmpty(jsonparam.get("invoice_type"))) {
			newsql += " and invoice_type='" + jsonparam.get("invoice_type") + "'";
		}
		if (!StringUtils.isEmpty(jsonparam.get("consumers_id"))) {
			if ("null".equals(jsonparam.get("consumers_id"))) {
				newsql += " and (consumers_id is null or consumers_id='')";
			} else {
				newsql += " and consumers_id='" + jsonparam.get("consumers_id") + "'";
			}
		}
		if (!StringUtils.isEmpty(jsonparam.get("consumers_type"))) {
			if ("null".equals(jsonparam.get("consumers_type"))) {
				newsql += " and (consumers_type is null or consumers_type='')";
			} else {
				newsql += " and consumers_type='" + jsonparam.get("consumers_type") + "'";
			}
		}
		if (!StringUtils.isEmpty(jsonparam.get("sale_date"))) {
			newsql += " and sale_date >=" + jsonparam.get("sale_date") + " and sale_date < "
					+ DataUtils.Add_Days(jsonparam, "sale_date", 1);
		}
		Map<String, Object> map = db.selectOne("mybatis.sql.select", newsql);
		JSONObject json = new JSONObject();
		json.put("saleorders", map);
		return ServiceResponse.buildSuccess(json);

	}

	// 将指定小票的订单状态更新为R
	public ServiceResponse uptXXBL(ServiceSession session, JSONObject jsonparam) {
		FMybatisTemplate storage = null;
		try {
			// sql操作
			storage = getStorageOperations(FMybatisTemplate.class);
			String blist = jsonparam.getString("billList");
			String[] billist = blist.split(",");
			Criteria CR = Criteria.where("ent_id").is(session.getEnt_id()).and("billno").in(billist);
			Query query = new Query(CR);
			Update upt = new Update();
			upt.set("invoice_status", "R");
			upt.set("tmdd", System.currentTimeMillis() / 1000);
			storage.update(query, upt, "saleorders");

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (storage != null) {
				storage.destroy();
			}
		}
		return ServiceResponse.buildSuccess(null);
	}

}
