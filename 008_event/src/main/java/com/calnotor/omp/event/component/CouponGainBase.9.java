package com.calnotor.omp.event.component;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.calnotor.ocp.common.cache.CacheUtils;
import com.calnotor.ocp.common.entity.ServiceResponse;
import com.calnotor.ocp.common.entity.ServiceSession;
import com.calnotor.ocp.common.exception.ServiceException;
import com.calnotor.ocp.common.util.DataUtils;
import com.calnotor.ocp.common.util.PrecisionUtils;
import com.calnotor.ocp.common.util.SpringBeanFactory;
import com.calnotor.ocp.common.util.StorageUtils;
import com.calnotor.omd.storage.FMybatisTemplate;
import com.calnotor.omd.storage.mybatis.HashMapCase;
import com.calnotor.omp.event.calc.OrderSceneUtils;
import com.calnotor.omp.event.entity.calc.CalcOutputBean;
import com.calnotor.omp.event.entity.calc.CalcOutputCouponGainBean;
import com.calnotor.omp.event.entity.order.OrderMainBean;
import com.calnotor.omp.event.entity.order.OrderSellDetailBean;
import com.calnotor.omp.event.entity.order.OrderSellPayBean;
import com.calnotor.omp.event.intf.OrderSaveService;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.mybatis.spring.SqlSessionTemplate;
import org.springframework.util.StringUtils;

public class CouponGainBase extends PromotionImpl {

	public ServiceResponse saveorder(ServiceSession session, JSONObject jsonparam) throws Exception {

		String lock_billno = null;
		String lock_Prefix = "OMP:RETURN:";

		try {
			// 会话不能为空
			if (session == null) {
				return ServiceResponse.buildFailure(session, "50001");
			}

			if (StringUtils.isEmpty(jsonparam)) {
				return ServiceResponse.buildFailure(session, "50003");
			}

			String calc_mode = DataUtils.getJsonData(jsonparam, "calc_mode", false, "0");

			// 如果不传calcmode,默认是0
			if (!jsonparam.containsKey("calc_mode")) {
				jsonparam.put("calc_mode", "0");
			}

			// 取可能存在的计算话单
			String calc_billid = DataUtils.getJsonData(jsonparam, "calc_billid", false, null);

			OrderMainBean ordermain = null;
			if (jsonparam.containsKey("bill_detail")) {

				try {
					ordermain = (OrderMainBean) StorageUtils
							.parseBeanObject((JSONObject) jsonparam.get("bill_detail"), OrderMainBean.class);
				} catch (JSONException ex) {
					// 去除groupsl、groupje后重新解析
					JSONArray array = jsonparam.getJSONObject("bill_detail").getJSONArray("sell_details");
					// The array null check handles a bill_detail without sell_details during the
					// retry.
					for (int i = 0; array != null && i < array.size(); i++) {
						array.getJSONObject(i).remove("groupsl");
						array.getJSONObject(i).remove("groupje");
					}
					ordermain = (OrderMainBean) StorageUtils
							.parseBeanObject((JSONObject) jsonparam.get("bill_detail"), OrderMainBean.class);
				}

				// 判断之前是否算过
				Object obj = null;
				OrderMainBean calc_order = null;

				StringBuffer cache_timestamp = new StringBuffer();
				if (!StringUtils.isEmpty(calc_billid)) {
					// 从缓存中提取计算结果
					obj = getOrderCacheData(calc_billid, cache_timestamp);
					if (obj == null) {
						// A given calc_billid whose cached result is gone fails the save instead
						// of silently recalculating.
						throw new ServiceException("88888", "[{0}] 订单计算数据不存在!", new Object[] { calc_billid });
					}

					// 提取订单主体
					calc_order = (OrderMainBean) obj;

					// 用计算结果中相同rownoid的支付替换
					for (int i = ordermain.getSell_payments().size() - 1; i >= 0; i--) {
						OrderSellPayBean sellpay = (OrderSellPayBean) ordermain.getSell_payments().get(i);
						if (!StringUtils.isEmpty(sellpay.getRownoid()) && calc_order.getSell_payments() != null) {
							for (int j = 0; j < calc_order.getSell_payments().size(); j++) {
								if (sellpay.getRownoid().equals(
										((OrderSellPayBean) calc_order.getSell_payments().get(j)).getRownoid())) {
									ordermain.getSell_payments().set(i,
											(OrderSellPayBean) calc_order.getSell_payments().get(j));
								}
							}
						}

						// 移除BATCH类型的支付
						if ("BATCH".equalsIgnoreCase(sellpay.getPaytype())) {
							ordermain.getSell_payments().remove(i);
						}
					}
				}

				// 全部替换成当前款台所属商户
				ordermain.setEnt_id(session.getEnt_id());
				// Writes the merged payments and overridden ent_id back so later steps that read
				// jsonparam see the same order.
				jsonparam.put("bill_detail", (JSONObject) JSONObject.toJSON(ordermain));
			}

			ServiceResponse response = ServiceResponse.buildSuccess(null);

			// 如果之前没有算过，则调用订单计算
			if (StringUtils.isEmpty(calc_billid)) {

				PromotionImpl promotion = (PromotionImpl) SpringBeanFactory
						.getBean("calnotor.omp.event.promotion", PromotionImpl.class);
				response = promotion.calc(session, jsonparam);

				// 调用失败,直接抛出去
				if (!"0".equals(response.getReturncode())) {
					// On failure getData holds the error payload, used here as the message text.
					throw new ServiceException("50000", response.getData().toString(), new Object[0]);
				}

				calc_billid = ((CalcOutputBean) response.getData()).getCalc_billid();
				ordermain = ((CalcOutputBean) response.getData()).getBill_detail();
			}

			// R模式按0模式处理
			if (calc_mode.equalsIgnoreCase("R") && ordermain != null) {
				calc_mode = "0";
			}

			// 退货原单处理
			if (ordermain != null && isOrderBackOriginal(ordermain)) {

				List<CalcOutputCouponGainBean> kh_gains = new ArrayList<CalcOutputCouponGainBean>();

				// 查询缓存查看订单是否已有执行中的进程
				Object flag = CacheUtils.getCacheUtils().getData(lock_Prefix.concat(ordermain.getBillno()));
				// A second save of the same return while the lock key exists fails fast with error
				// 10000 instead of running affirmreturn twice.
				if (!StringUtils.isEmpty(flag)) {
					throw new ServiceException("10000", "[{0}]订单已有[saveorder]进程执行中,请稍后重试退货!",
							new Object[] { ordermain.getBillno() });
				}
				// The lock expires after getOrderCacheTime, so a crashed process cannot block the
				// bill forever.
				CacheUtils.getCacheUtils().putData(lock_Prefix.concat(ordermain.getBillno()), "CONSUME",
						getOrderCacheTime());
				lock_billno = ordermain.getBillno();

				// 查找原单（优惠券抵扣）
				String key = "OMP:KHPAY:".concat(calc_billid);
				List<OrderSellPayBean> sellpay = (List<OrderSellPayBean>) CacheUtils.getCacheUtils().getData(key);

				if (!StringUtils.isEmpty(sellpay)) {
					for (OrderSellPayBean retpay : sellpay) {

						// SYTK支付且flag不为3时,金额归0
						if (!"3".equals(retpay.getFlag()) && retpay.getPaycode().equals(retpay.getPaytype())
								&& "SYTK".equals(retpay.getPaycode())) {
							retpay.setAmount(0.0);
							retpay.setMoney(0.0);
						}

						// Only nonzero coupon deductions become gains; face value and amount are
						// both the deducted amount, e.g. 20.0 deducted gives face_value 20.0 and
						// amount 20.0.
						if (retpay.getAmount() != 0) {
							CalcOutputCouponGainBean gain = new CalcOutputCouponGainBean();
							gain.setCoupon_group(retpay.getCoupon_group());
							gain.setCoupon_type(retpay.getCoptype());
							gain.setCoupon_name(retpay.getPayname());
							gain.setFace_value(retpay.getAmount());
							gain.setAmount(retpay.getAmount());
							gain.setMedia("0");
							gain.setEff_date(null);
							gain.setExp_date(null);
							gain.setUsedesc(null);
							gain.setAccount(retpay.getPayno());
							kh_gains.add(gain);
						}
					}

					// 合并支付列表
					sellpay.addAll(ordermain.getSell_payments());
					((JSONObject) jsonparam.get("bill_detail")).put("sell_payments", sellpay);
				}

				// 查找原单
				key = "OMP:RTNPAY:".concat(calc_billid);
				List<OrderSellPayBean> sellpayret = (List<OrderSellPayBean>) CacheUtils.getCacheUtils().getData(key);
				if (!StringUtils.isEmpty(sellpayret)) {
					for (OrderSellPayBean retpay : sellpayret) {

						// SYTK支付且flag不为3时,金额归0
						if (!"3".equals(retpay.getFlag()) && retpay.getPaycode().equals(retpay.getPaytype())
								&& "SYTK".equals(retpay.getPaycode())) {
							retpay.setAmount(0.0);
							retpay.setMoney(0.0);
						}
					}

					// 合并支付列表
					sellpay.addAll(sellpayret);
					((JSONObject) jsonparam.get("bill_detail")).put("sell_payments", sellpay);
				}

				// 确认退货
				response = SaleReturnImpl.getInstance().affirmreturn(session, jsonparam);
				if (!"0".equals(response.getReturncode())) {
					// A failed return confirmation is returned unchanged; the finally block still
					// releases the lock.
					return response;
				}

				// 重新赋值
				CalcOutputBean output = (CalcOutputBean) response.getData();
				ordermain = output.getBill_detail();
			}

			// 根据促销规则进行订单计算,计算完返回计算结果
			CalcOutputBean out = doCalc(calc_mode, calc_billid, ordermain, response);

			// 开票订单券返利,需要重新组织
			if (out != null && out.getBill_detail().getInvoice_type().equals("4")
					&& !StringUtils.isEmpty(calc_billid)) {
				Object cache = CacheUtils.getCacheUtils().getData(calc_billid.concat("-GAINS"));
				if (!StringUtils.isEmpty(cache)) {
					JSONArray array = (JSONArray) cache;

					// 返回数据
					List<CalcOutputCouponGainBean> accnts = new ArrayList<CalcOutputCouponGainBean>();

					for (int i = 0; i < array.size(); i++) {
						JSONObject json = array.getJSONObject(i);
						CalcOutputCouponGainBean gain = new CalcOutputCouponGainBean();
						gain.setCoupon_group(json.getString("group_id"));
						gain.setCoupon_type(json.getString("type_id"));
						gain.setCoupon_name(json.getString("type_name"));
						gain.setCoupon_class(json.getString("usertype"));
						gain.setFace_value(json.getDoubleValue("face_value"));
						gain.setAmount(json.getDoubleValue("amount"));
						gain.setMedia(json.getString("media"));
						gain.setEff_date(json.getString("eff_date"));
						gain.setExp_date(json.getString("exp_date"));
						gain.setUsedesc(json.containsKey("usedesc") ? json.getString("usedesc") : null);
						gain.setAccount(json.getString("accnt_no"));

						Map<String, Object> map = getGainCouponInfo(ordermain.getEnt_id(), json.getString("group_id"),
								json.getString("type_id"));
						if (map != null && map.containsKey("detail_usage_desc")) {
							gain.setDetail_usage_desc(String.valueOf(map.get("detail_usage_desc")));
						}

						// 如果返回了券使用细则,并且不是空的
						if (json.containsKey("detail_usage_rule")
								&& !StringUtils.isEmpty(json.getString("detail_usage_rule"))) {
							gain.setDetail_usage_rule(json.getString("detail_usage_rule"));
						} else if (map != null && map.containsKey("detail_usage_rule")) {
							gain.setDetail_usage_rule(String.valueOf(map.get("detail_usage_rule")));
						}

						// 纸质余额券使用cid作为账号
						if (json.containsKey("cid") && !StringUtils.isEmpty(json.getString("cid"))
								&& CouponUseBase.isPaperBalanceCoupon(json.getString("cid"), getCalcConfig())) {

							// Rounded to two decimals, only a positive amount switches the gain to
							// the cid account and media 1; a zero-amount paper coupon keeps
							// accnt_no.
							if (PrecisionUtils.doubleConvert(gain.getAmount(), 0, 2) > 0) {
								gain.setTenant_code(json.getString("src_tenant_code"));
								gain.setAccount(json.getString("cid"));
								gain.setMedia("1");
							}

						}

						// 起始日期和有效期截取到日
						if ("1".equals(gain.getMedia())) {
							if (!StringUtils.isEmpty(gain.getEff_date())) {
								gain.setEff_date(gain.getEff_date().substring(0, 10));
							}
							if (!StringUtils.isEmpty(gain.getExp_date())) {
								gain.setExp_date(gain.getExp_date().substring(0, 10));
							}
						}

						accnts.add(gain);
					}

					out.setCoupon_gain(accnts);
				}
			}

			if (out != null) {
				// pushPopLose takes the response, so it runs after every response change above.
				response.setData(out.pushPopLose(response));
			}

			return response;
		} catch (ServiceException ex) {
			getLogger().error(ex.getMessage(), ex);
			return ServiceResponse.buildFailure(session, ex.getErrorCode(), ex.getMessage(), ex.getErrorArgs());
		} finally {
			// 清除订单等待锁处理
			if (!StringUtils.isEmpty(lock_billno)) {
				// Runs on every exit, including failures after the lock was taken; lock_billno is
				// set only after putData, so a call that never locked never deletes another
				// caller's lock.
				CacheUtils.getCacheUtils().deleteData(lock_Prefix.concat(lock_billno));
			}
		}
	}

	public ServiceResponse activegain(ServiceSession session, JSONObject jsonparam) throws Exception {
		try {
			// 会话不能为空
			if (session == null) {
				return ServiceResponse.buildFailure(session, "50001");
			}

			if (StringUtils.isEmpty(jsonparam)) {
				return ServiceResponse.buildFailure(session, "50003");
			}

			// 传入订单单号
			String billno = jsonparam.getString("billno");
			if (StringUtils.isEmpty(billno)) {
				return ServiceResponse.buildFailure(session, "50004", "{0} [{1}] is empty",
						new Object[] { "", "billno" });
			}

			// 订单保存服务
			OrderSaveService ordersave = OrderSaveImpl.getInstance();

			// 查询订单
			OrderMainBean order = ordersave.checkOrderBeanExist(session.getEnt_id(), billno, session.getMarket());
			if (order == null) {
				return ServiceResponse.buildFailure(session, "50000", "订单[{0}]不存在!", new Object[] { billno });
			}

			// 更新为手工调用
			Map<String, Object> flds = new HashMap<String, Object>();
			// Marks the order as manually triggered before the checks below, so it is recorded
			// even if activation is skipped or fails.
			flds.put("active_status", "S"); // 手工触发S
			if (!StringUtils.isEmpty(order.getShardingcode())) {
				flds.put("shardingcode", order.getShardingcode());
			}
			ordersave.updateOrderFields(order.getEnt_id(), order.getBillno(), flds);

			JSONObject json = new JSONObject();
			// The process flag stops concurrent activation of the same bill; it is cleared in
			// finally whatever the outcome.
			if (OrderSceneUtils.existGainActiveProcess(billno)) {
				json.put("msg", "已有激活进程在执行,无需重复发起!");
			} else {
				try {
					// 增加激活进程处理标识
					OrderSceneUtils.setGainActive(billno);

					// Activation needs invoice_status Y; otherwise the message says activation
					// follows the rebate automatically.
					if (!"Y".equalsIgnoreCase(order.getInvoice_status())) {
						json.put("msg", "订单[" + billno + "]还未完成返利,系统将在返利后自动激活");
					} else if ("Y".equalsIgnoreCase(order.getActive_status())) {
						json.put("msg", "订单[" + billno + "]已经激活,无需再次激活!");
					} else {
						this.doActiveGain(order);

						json.put("msg", "订单[" + billno + "]激活完成");
					}

				} catch (Exception ex) {
					getLogger().error(ex.getMessage(), ex);
					json.put("msg", "激活异常,系统将稍后自动重试,异常信息:" + ex.getMessage());
				} finally {
					// 清理标识
					OrderSceneUtils.clearGainActive(billno);
				}
			}

			return ServiceResponse.buildSuccess(json);
		} catch (ServiceException ex) {
			getLogger().error(ex.getMessage(), ex);
			return ServiceResponse.buildFailure(session, ex.getErrorCode(), ex.getMessage(), ex.getErrorArgs());
		}
	}

	protected void doActiveGain(OrderMainBean order) throws Exception {

		JSONObject param = new JSONObject();

		// 原单信息
		param.put("channel_id", order.getChannel());
		param.put("order_no", order.getBillno());

		// 激活券
		param.put("op", "01");
		param.put("issue_date", new SimpleDateFormat("yyyy-MM-dd").format(new Date()));
		// Invoice type 4 orders activate with trans_type 02, all others with 01.
		if ("4".equals(order.getInvoice_type())) {
			param.put("trans_type", "02");
		} else {
			param.put("trans_type", "01");
		}

		// 按原单批量激活
		AccntAccessImpl.getInstance().activiebyorder(order.getEnt_id(), param.toJSONString());

		// 更新为已激活
		Map<String, Object> flds = new HashMap<String, Object>();
		// Set only after activiebyorder returns; if it throws, active_status stays as before and
		// the order is not marked Y.
		flds.put("active_status", "Y");
		if (!StringUtils.isEmpty(order.getShardingcode())) {
			flds.put("shardingcode", order.getShardingcode());
		}
		OrderSaveImpl.getInstance().updateOrderFields(order.getEnt_id(), order.getBillno(), flds);
	}

	/**
	 * True when the order store already has a matching row for this terminal and invoice number,
	 * narrowed by the configured dimension; an empty dimension always gives false.
	 */
	protected boolean checkCpfcalcjfOrder(JSONObject bill_detail, OrderSellDetailBean sell_detail) throws Exception {
		String dimension = getCalcConfig().getCpfcalcjffindorder();

		if (StringUtils.isEmpty(dimension)) {
			return false;
		}

		FMybatisTemplate storage = null;
		try {
			storage = OrderSaveImpl.getInstance().getOrderStorage();
			SqlSessionTemplate db = storage.getSqlSessionTemplate();
			HashMapCase<String, Object> map = new HashMapCase();
			map.put("term_no", bill_detail.getString("term_no"));
			map.put("term_invoiceno", bill_detail.getLong("term_invoiceno"));
			// sale_date is added only when the detail also has a brand.
			if (dimension.indexOf("sale_date") >= 0 && !StringUtils.isEmpty(sell_detail.getBrand())) {
				map.put("sale_date", bill_detail.getString("sale_date"));
			}
			if (dimension.indexOf("brand") >= 0 && !StringUtils.isEmpty(sell_detail.getBrand())) {
				map.put("brand", sell_detail.getBrand());
			}
			if (dimension.indexOf("supplier") >= 0 && !StringUtils.isEmpty(sell_detail.getSupplier())) {
				map.put("supplier", sell_detail.getSupplier());
			}
			if (dimension.indexOf("gz") >= 0 && !StringUtils.isEmpty(sell_detail.getGz())) {
				map.put("gz", sell_detail.getGz());
			}

			Map<String, Object> mp = db.selectOne(
					FMybatisTemplate.makeFullSqlStatement("event.calc", "select_CpfcalcjfOrder"), map);
			if (mp != null && mp.containsKey("num")) {
				// Any num above 0 counts as a match; a num that is not an integer throws
				// NumberFormatException.
				int rowno = Integer.parseInt(mp.get("num").toString());
				if (rowno > 0) {
					return true;
				}
			}

			return false;
		} finally {
			// Each call gets its own storage and destroys it even when the query throws.
			if (storage != null) {
				storage.destroy();
			}
		}
	}

	protected boolean checkCpfcalcjfOrderByTransId(String transid, long ent_id) throws Exception {
		FMybatisTemplate storage = null;
		try {
			storage = OrderSaveImpl.getInstance().getOrderStorage();
			SqlSessionTemplate db = storage.getSqlSessionTemplate();
			HashMapCase<String, Object> map = new HashMapCase();
			map.put("ent_id", ent_id);
			map.put("transno", transid);

			List<Map<String, Object>> list = db.selectList(
					FMybatisTemplate.makeFullSqlStatement("event.calc", "select_CpfcalcjfOrderByGCardno"), map);
			// Any row for the enterprise and transaction number counts as a match.
			if (list != null && list.size() > 0) {
				return true;
			}

			return false;
		} finally {
			if (storage != null) {
				storage.destroy();
			}
		}
	}

}
