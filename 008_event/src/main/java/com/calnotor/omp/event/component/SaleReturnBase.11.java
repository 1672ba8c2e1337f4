package com.calnotor.omp.event.component;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.calnotor.ocp.common.cache.CacheUtils;
import com.calnotor.ocp.common.entity.ServiceResponse;
import com.calnotor.ocp.common.entity.ServiceSession;
import com.calnotor.ocp.common.exception.ServiceException;
import com.calnotor.ocp.common.util.RestClientUtils;
import com.calnotor.ocp.common.util.SpringBeanFactory;
import com.calnotor.omp.event.entity.calc.CalcOutputBean;
import com.calnotor.omp.event.entity.calc.CalcOutputCouponGainBean;
import com.calnotor.omp.event.entity.order.OrderCopGainAllotBean;
import com.calnotor.omp.event.entity.order.OrderCopUsesAllotBean;
import com.calnotor.omp.event.entity.order.OrderMainBean;
import com.calnotor.omp.event.entity.order.OrderSellDetailBean;
import com.calnotor.omp.event.entity.order.OrderSellPayBean;
import com.calnotor.omp.event.entity.order.OrderSellPopBean;
import com.calnotor.omp.event.intf.OrderSaveService;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import org.springframework.util.StringUtils;

public class SaleReturnBase extends PromotionImpl {

	/**
	 * 子订单撤单检查接口
	 * 
	 * @param session
	 * @param jsonparam ：
	 *            original_billno --原销售母订单号 item_list --处理子订单信息
	 *            item_code--订单商品信息
	 */
	public JSONObject dochecksuborder(ServiceSession session, JSONObject jsonparam) throws Exception {
		if (StringUtils.isEmpty(jsonparam.get("original_billno"))) {
			throw new ServiceException("10000", "{0} is NULL ", new Object[] { "original_billno" });
		}
		if (StringUtils.isEmpty(jsonparam.get("item_list"))) {
			throw new ServiceException("10000", "{0} is NULL ", new Object[] { "item_list" });
		}
		// 返回值
		JSONObject result = new JSONObject();

		String original_billno = jsonparam.getString("original_billno");
		String market = jsonparam.getString("market");
		if (StringUtils.isEmpty(market) && !StringUtils.isEmpty(session.getMarket())) {
			market = session.getMarket();
		}

		OrderSaveService ordersave = (OrderSaveService) SpringBeanFactory.getBean("OrderSave", OrderSaveService.class);
		// 源单检查
		if (jsonparam.get("item_list") instanceof JSONArray) {
			// 取订单子单列表
			JSONArray item_list = jsonparam.getJSONArray("item_list");

			OrderMainBean ordermain = ordersave.loadOrder(session.getEnt_id(), original_billno, market);
			if (ordermain == null) {
				throw new ServiceException("10000", "原销售母订单{0} not exist ", new Object[] { original_billno });
			}
			if (!"1".equals(ordermain.getInvoice_type().toString())) {
				throw new ServiceException("10000", "原销售母订单{0} 不是销售订单 ", new Object[] { original_billno });
			}

			// 生成退货单号
			String retbillno = ordermain.getBillno();
			// The return bill number is the original bill number plus the first free numeric
			// suffix, tried as 0, 1, 2 and so on. For example, with "S100", "S1000" is used unless
			// it exists, then "S1001". The loop has no upper bound and stops only at an unused
			// number.
			for (int i = 0; true; i++) {
				retbillno = ordermain.getBillno().concat(String.valueOf(i));
				if (!ordersave.checkOrderExist(ordermain.getEnt_id(), retbillno, null)) {
					break;
				}
			}

			// The return bill is built on a clone, so the loaded sale order is not modified.
			// Payments are cleared here and are read back from the result of doCheckReturn.
			OrderMainBean retordermain = ordermain.clone();
			retordermain.setBillno(retbillno);
			retordermain.setInvoice_status("N");
			retordermain.setInvoice_type("4");
			retordermain.setOriginal_billno(ordermain.getBillno());
			retordermain.setSell_payments(null);
			retordermain.setReturn_mode("2");
			//退单的情况下修改RETURN_MODE  
			//RETURN_MODE=2部分退
			// 系统时间为归属营业日
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			// Formatting and then parsing the current time drops the milliseconds, so the sale
			// date is kept to whole seconds.
			retordermain.setSale_date(sdf.parse(sdf.format(new Date())));
			retordermain.setSell_details(new ArrayList<OrderSellDetailBean>());
			// 取相同的商品部分设置为退货子单
			for (int j = 0; j < item_list.size(); j++) {
				JSONObject item = (JSONObject) item_list.get(j);  //单据子单内容
				boolean lexist = false;
				OrderSellDetailBean sell = new OrderSellDetailBean();
				// Only the first sale line with the same item_code and market is copied. Any later
				// lines with the same keys are ignored.
				for (OrderSellDetailBean sellitem : ordermain.getSell_details()) {
					if (item.get("item_code").equals(sellitem.getItemcode())
							&& item.get("market").equals(sellitem.getSale_market())) {
						lexist = true;
						sell = sellitem.clone();
						break;
					}
				}
				// If any requested item is missing from the original order, the whole check fails
				// and no partial result is returned.
				if (!lexist) {
					throw new ServiceException("10000", "原销售母订单{0} 不存在商品{1} ",
							new Object[] { original_billno, item.get("item_code") });
				}
				sell.setOriginal_billno(ordermain.getBillno());
				sell.setOriginal_rowno(sell.getRowno());
				retordermain.getSell_details().add(sell); //组退货单数据
			}
			ServiceResponse response = ServiceResponse.buildSuccess(null);
			// 调退货检查接口
			CalcOutputBean out = this.doCheckReturn(retordermain, true, response, "0");
			retordermain = out.getBill_detail();
			
			String couponlist = null;
			for (OrderSellPayBean pay : retordermain.getSell_payments()) {
				if (StringUtils.isEmpty(pay.getCoupon_group()))
					continue;
 
				// A coupon type is added to the comma list only when the list does not already
				// contain it. For example, "A" followed by "B" and "A" gives "A,B".
				if ("02,05".contains(pay.getCoupon_group())) {
					if (StringUtils.isEmpty(couponlist)) {
						couponlist = new String(pay.getCoptype());
					} else if (!couponlist.contains(pay.getCoptype())) {
						couponlist = new String(couponlist.concat(",").concat(pay.getCoptype()));
					}
				}
			}
			JSONArray accnt_type = new JSONArray(); // 优惠券类型
			if (!StringUtils.isEmpty(couponlist)) {
				
				JSONObject param = new JSONObject();
				param.put("fields", "group_id,tid,face_val");
				param.put("group_id", "02,05");
				param.put("tid", couponlist);
				response = RestClientUtils.getRestUtils().sendRequest(Long.valueOf(session.getEnt_id()), "ocm.accnt.gettypelist", param.toJSONString());
				// The list of account types replaces the original data, so face values below come
				// only from types returned by this service.
				accnt_type = JSON.parseArray(JSONObject.parseObject(response.getData().toString()).get("accnt_type").toString());
			}
			
			// 取出抵退信息,改写面值
			if (accnt_type != null && accnt_type.size() > 0) {

				for (OrderSellPayBean pay : retordermain.getSell_payments()) {
					if (StringUtils.isEmpty(pay.getCoupon_group()))
						continue;
					if (!"02,05".contains(pay.getCoupon_group())) {
						continue;
					}
					for (int j = 0; j < accnt_type.size(); j++) {
						// The face value is overwritten only when both the coupon group and the
						// type id match an entry returned by the service.
						if (pay.getCoupon_group().equals(accnt_type.getJSONObject(j).get("group_id"))
								&& pay.getCoptype().equals(accnt_type.getJSONObject(j).get("tid"))) {
							pay.setFace_val(accnt_type.getJSONObject(j).getDoubleValue("face_val"));
						}
					}
				}
			}
			
			for (int j = 0; j < item_list.size(); j++) {
				JSONObject item = (JSONObject) item_list.get(j);
				boolean lexist = false;
				for (OrderSellDetailBean sellitem : retordermain.getSell_details()) {
					if (item.get("item_code").equals(sellitem.getItemcode())
							&& item.get("market").equals(sellitem.getSale_market())) {
						lexist=true;
						//搜索出被扣回的促销信息
						JSONArray promotion_details=new JSONArray();
						
						boolean l_zkkh=false;//折扣扣回
						boolean l_fqkh=false;//发券扣回
						boolean l_yqkh=false;//用券扣回
						//判断被扣回的券
						for(OrderCopUsesAllotBean use:sellitem.getCoupon_uses()){
							if(!StringUtils.isEmpty(use.getKhflag())){
								if(use.getKhflag().equals("ZKKH")||use.getKhflag().equals("ZKKH")){
									l_zkkh=true;
								}
								if(use.getKhflag().equals("FQKH")||use.getKhflag().equals("JFKH")){//发券券不是被扣回的全额券
								  for(OrderSellPayBean pay:retordermain.getSell_payments()){
									  // A coupon counts as clawed back only when the absolute paid
									  // money differs from its face value. A full-value coupon
									  // leaves the flag unset.
									  if(pay.getRownoid().equals(use.getRownoid())&&Math.abs(pay.getMoney())!=pay.getFace_val()){
										  l_fqkh=true;
									  }
								  }
								}
							}else{
								if(!StringUtils.isEmpty(use.getCoupon_group())&&"02,05".contains(use.getCoupon_group())){//用券券不是被扣回的全额券
									for(OrderSellPayBean pay:retordermain.getSell_payments()){
										 if(pay.getRownoid().equals(use.getRownoid())&&Math.abs(pay.getMoney())!=pay.getFace_val()){
											  l_yqkh=true;
										  }
									  }
								}
							}
						}
						//折扣扣回
						if(l_zkkh){
							for(OrderSellPopBean pop:sellitem.getPop_details()){
								JSONObject promotion_detail=new JSONObject();
								// Discounts of zero are skipped, so they never appear in
								// promotion_details.
								if(pop.getDiscount_amount()==0){
									continue;
								}
								promotion_detail.put("promotion_type", "1");
								promotion_detail.put("promotion_amount", pop.getDiscount_amount());
								promotion_detail.put("promotion_billno", pop.getPop_event_billid());
								promotion_details.add(promotion_detail);
							}
						}
						//发券扣回
						if(l_fqkh){
							for(OrderCopGainAllotBean gain:sellitem.getCoupon_gains()){
								JSONObject promotion_detail=new JSONObject();
								if(!StringUtils.isEmpty(gain.getCoupon_group())&&("02".equals(gain.getCoupon_group())||"05".equals(gain.getCoupon_group()))){
									if(gain.getAmount()==0){
										continue;
									}
									for(OrderSellPopBean pop:sellitem.getPop_details()){
									  // The promotion bill number comes from the first promotion
									  // line with the same event id. If there is none, the entry
									  // has no promotion_billno.
									  if(pop.getPop_event_id()==gain.getEvent_id()){
										  promotion_detail.put("promotion_billno", pop.getPop_event_billid());
										  break;
									  }	
									}
									// Promotion types written to the output are 1 for a discount
									// clawback, 2 for a coupon issue clawback and 3 for a coupon
									// use clawback.
									promotion_detail.put("promotion_type", "2");
									promotion_detail.put("promotion_amount", gain.getAmount());
									promotion_details.add(promotion_detail);
								}
							}
						}
						//用券
						if(l_yqkh){
							for(OrderCopUsesAllotBean use:sellitem.getCoupon_uses()){
								JSONObject promotion_detail=new JSONObject();
								if(!StringUtils.isEmpty(use.getCoupon_group())&&("02".equals(use.getCoupon_group())||"05".equals(use.getCoupon_group()))){
									if(use.getAmount()==0){   
										continue;
									}
									for(OrderSellPopBean pop:sellitem.getPop_details()){
										if(pop.getPop_event_id()==use.getEvent_id()){
										  promotion_detail.put("promotion_billno", pop.getPop_event_billid());
										  break;
										}	
									}
									promotion_detail.put("promotion_type", "3");
									promotion_detail.put("promotion_amount", use.getAmount());
									promotion_details.add(promotion_detail);
								}
							}
						}
						// This writes into the caller's item, so the returned item_list carries
						// the promotion details in place.
						item.put("promotion_details", promotion_details);
						break;
					}
				}
				// Items without a matching return line are dropped from the list. The j-- keeps
				// the loop from skipping the element that shifts into the removed slot.
				if (!lexist) {
					item_list.remove(j);
					j--;
				}
			}

			result.put("billno", original_billno);
			result.put("item_list", item_list);
			return result;
		}
		throw new ServiceException("10000", "{0} 格式化错误 ", new Object[] { jsonparam.get("item_list") });
	}

	/**
	 * 子订单撤单接口
	 * 
	 * @param session
	 * @param jsonparam
	 *            original_billno --原销售母订单号 cancel_list-- 撤单商品信息 item_code--订单商品信息
	 *            cancel_type --撤单类型
	 */
	public ServiceResponse cancelsuborder(ServiceSession session, JSONObject jsonparam) throws Exception {
		try {
			checkPara(session, jsonparam);
			ServiceResponse response = ServiceResponse.buildSuccess(null);
			CalcOutputBean out = docancelsuborder(session, jsonparam);
			JSONObject result = new JSONObject();
			result.put("bill_detail", out.getBill_detail());
			result.put("coupon_gain", out.getCoupon_gain());
			response.setData(result);
			return response;
		} catch (ServiceException ex) {
			this.getLogger().error(ex.getMessage(), ex);
			// Only ServiceException is turned into a failure response. Any other exception
			// propagates to the caller.
			return ServiceResponse.buildFailure(session, ex.getErrorCode(), ex.getMessage(), ex.getErrorArgs());
		}
	}

	/**
	 * 子订单撤单接口
	 * 
	 * @param session
	 * @param jsonparam
	 * @throws Exception
	 */
	public CalcOutputBean docancelsuborder(ServiceSession session, JSONObject jsonparam) throws Exception {
		if (StringUtils.isEmpty(jsonparam.get("original_billno"))) {
			throw new ServiceException("10000", "{0} is NULL ", new Object[] { "original_billno" });
		}
		if (StringUtils.isEmpty(jsonparam.get("cancel_list"))) {
			throw new ServiceException("10000", "{0} is NULL ", new Object[] { "cancel_list" });
		}
		if (StringUtils.isEmpty(jsonparam.get("cancel_type"))) {
			throw new ServiceException("10000", "{0} is NULL ", new Object[] { "cancel_type" });
		}
		// channel_id is required here because coupon activation after the return sends it on.
		if (StringUtils.isEmpty(jsonparam.get("channel_id"))) {
			throw new ServiceException("10000", "{0} is NULL ", new Object[] { "channel_id" });
		}
		String cancel_type = jsonparam.get("cancel_type").toString();

		String original_billno = jsonparam.getString("original_billno");
		String market = jsonparam.getString("market");
		if (StringUtils.isEmpty(market) && !StringUtils.isEmpty(session.getMarket())) {
			market = session.getMarket();
		}

		OrderSaveService ordersave = (OrderSaveService) SpringBeanFactory.getBean("OrderSave", OrderSaveService.class);
		// 源单检查
		if (jsonparam.get("cancel_list") instanceof JSONArray) {
			// 取订单子单列表
			JSONArray cancel_list = jsonparam.getJSONArray("cancel_list");

			OrderMainBean ordermain = ordersave.loadOrder(session.getEnt_id(), original_billno, market);
			if (ordermain == null) {
				throw new ServiceException("10000", "原销售母订单{0} not exist ", new Object[] { original_billno });
			}
			if (!"1".equals(ordermain.getInvoice_type().toString())) {
				throw new ServiceException("10000", "原销售母订单{0} 不是销售订单 ", new Object[] { original_billno });
			}

			// 生成退货单号
			String retbillno = ordermain.getBillno();
			for (int i = 0; true; i++) {
				retbillno = ordermain.getBillno().concat(String.valueOf(i));
				if (!ordersave.checkOrderExist(ordermain.getEnt_id(), retbillno, null)) {
					break;
				}
			}

			OrderMainBean retordermain = ordermain.clone();
			retordermain.setBillno(retbillno);
			retordermain.setInvoice_status("N");
			retordermain.setInvoice_type("4");
			retordermain.setOriginal_billno(ordermain.getBillno());
			retordermain.setSell_payments(null);
			//退单的情况下修改RETURN_MODE  
			//RETURN_MODE=2部分退
			retordermain.setReturn_mode("2");
			// 系统时间为归属营业日
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			retordermain.setSale_date(sdf.parse(sdf.format(new Date())));
			retordermain.setSell_details(new ArrayList<OrderSellDetailBean>());
			// 取相同的商品部分设置为退货子单
			for (int j = 0; j < cancel_list.size(); j++) {
				JSONObject item = (JSONObject) cancel_list.get(j);
				boolean lexist = false;
				OrderSellDetailBean sell = new OrderSellDetailBean();
				for (OrderSellDetailBean sellitem : ordermain.getSell_details()) {
					if (item.get("item_code").equals(sellitem.getItemcode())
							&& item.get("market").equals(sellitem.getSale_market())) {
						// An empty unit_code matches any unit of the item. When unit_code is
						// given, it must equal the line's unit code as well.
						if (StringUtils.isEmpty(item.get("unit_code"))) {
							lexist = true;
							sell = sellitem.clone();
							break;
						} else if (item.get("unit_code").equals(sellitem.getUnitcode())) {
							lexist = true;
							sell = sellitem.clone();
							break;
						}

					}
				}
				if (!lexist) {
					throw new ServiceException("10000", "原销售母订单{0} 不存在商品{1} ",
							new Object[] { original_billno, item.get("item_code") });
				}
				sell.setOriginal_billno(ordermain.getBillno());
				sell.setOriginal_rowno(sell.getRowno());
				retordermain.getSell_details().add(sell);
			}
			ServiceResponse response = ServiceResponse.buildSuccess(null);
			// 调退货检查接口
			CalcOutputBean out = this.doCheckReturn(retordermain, true, response, "0");
			retordermain = out.getBill_detail();
			
			String couponlist = null;
			for (OrderSellPayBean pay : retordermain.getSell_payments()) {
				// A payment with flag "3" whose paycode is SYTK and differs from its paytype
				// aborts the cancellation with an insufficient-balance error. This happens before
				// any amounts are changed.
				if ("3".equals(pay.getFlag()) && !StringUtils.isEmpty(pay.getPaytype()) && !StringUtils.isEmpty(pay.getPaycode())
						&& !pay.getPaytype().equals(pay.getPaycode()) && "SYTK".equalsIgnoreCase(pay.getPaycode())) {
					throw new ServiceException("10000", "账户{0}余额不足，取消失败", new Object[] { pay.getConsumers_id() });
				}

				if (StringUtils.isEmpty(pay.getCoupon_group()))
					continue;

				if ("02,05".contains(pay.getCoupon_group())) {
					if (StringUtils.isEmpty(couponlist)) {
						couponlist = new String(pay.getCoptype());
					} else if (!couponlist.contains(pay.getCoptype())) {
						couponlist = new String(couponlist.concat(",").concat(pay.getCoptype()));
					}
				}
			}
			JSONArray accnt_type = new JSONArray(); // 优惠券类型
			if (!StringUtils.isEmpty(couponlist)) {
				
				JSONObject param = new JSONObject();
				param.put("fields", "group_id,tid,face_val");
				param.put("group_id", "02,05");
				param.put("tid", couponlist);
				response = RestClientUtils.getRestUtils().sendRequest(Long.valueOf(session.getEnt_id()), "ocm.accnt.gettypelist", param.toJSONString());
				accnt_type = JSON.parseArray(JSONObject.parseObject(response.getData().toString()).get("accnt_type").toString());
			}
			
			// 取出抵退信息,改写面值
			if (accnt_type != null && accnt_type.size() > 0) {

				for (OrderSellPayBean pay : retordermain.getSell_payments()) {
					if (StringUtils.isEmpty(pay.getCoupon_group()))
						continue;
					if (!"02,05".contains(pay.getCoupon_group())) {
						continue;
					}
					for (int j = 0; j < accnt_type.size(); j++) {
						if (pay.getCoupon_group().equals(accnt_type.getJSONObject(j).get("group_id"))
								&& pay.getCoptype().equals(accnt_type.getJSONObject(j).get("tid"))) {
							pay.setFace_val(accnt_type.getJSONObject(j).getDoubleValue("face_val"));
						}
					}
				}
			}

			// Coupon-group "05" payments are always zeroed. cancel_type "2" zeroes FQKH and JFKH
			// clawbacks. cancel_type "1" zeroes coupon payments that have no paytype. A null
			// paytype fails at the equals call.
			for (OrderSellPayBean pay : retordermain.getSell_payments()) {
				// 优惠券抵退信息做处理, 将抵退信息置为0
				if ("05".equals(pay.getCoupon_group())) {
					pay.setAmount(0);
				}
				// 发券扣回、积分扣回按撤单类型处理
				if (pay.getPaytype().equals("FQKH") || pay.getPaytype().equals("JFKH")) {
					if ("2".equals(cancel_type)) {
						pay.setAmount(0);
					}
				} else {
					if (StringUtils.isEmpty(pay.getPaytype()) && !StringUtils.isEmpty(pay.getCoupon_group())
							&& "02,05".contains(pay.getCoupon_group()) && "1".equals(cancel_type)) {
						pay.setAmount(0);
					}
				}
			}
			// 退货计算
			out = doAffirmReturn(out.getCalc_billid(), retordermain, response);
			List<CalcOutputCouponGainBean> accnts = new ArrayList<CalcOutputCouponGainBean>();
			try {
				// 激活优惠券
				if (!StringUtils.isEmpty(out.getCalc_billid())) {
					// Coupons gained by the return calculation are read from the cache under the
					// calc bill id plus "-GAINS". If this entry is missing or empty, nothing is
					// activated.
					Object cache = CacheUtils.getCacheUtils().getData(out.getCalc_billid().concat("-GAINS"));
					if (!StringUtils.isEmpty(cache)) {
						JSONArray array = (JSONArray) cache;
						if (array.size() > 0) {
							JSONObject param = new JSONObject();
							param.put("channel_id", jsonparam.getString("channel_id"));
							param.put("trans_type", "01");
							// Activation is keyed by the return bill number, and the issue date is
							// today's date with no time part.
							param.put("op", "04"); // 激活
							// 下单日期为营业日期
							SimpleDateFormat datefmt = new SimpleDateFormat("yyyy-MM-dd");
							param.put("issue_date", datefmt.format(new Date()));
							param.put("order_no", retordermain.getBillno());
							AccntAccessImpl.getInstance().activiebyorder(session, param);

							for (int j = 0; j < array.size(); j++) {
								JSONObject json = array.getJSONObject(j);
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
								// usedesc is set to null when the key is absent, rather than left
								// unset.
								gain.setUsedesc(json.containsKey("usedesc") ? json.getString("usedesc") : null);
								gain.setAccount(json.getString("accnt_no"));
								// 获取优惠券使用详情描述
								Map<String, Object> map = this.getGainCouponInfo(ordermain.getEnt_id(), json.getString("group_id"),
										json.getString("type_id"));
								// Usage description and rule are filled in only when the coupon
								// info map contains them.
								if (map != null && map.containsKey("detail_usage_desc"))
									gain.setDetail_usage_desc(String.valueOf(map.get("detail_usage_desc")));
								if (map != null && map.containsKey("detail_usage_rule"))
									gain.setDetail_usage_rule(String.valueOf(map.get("detail_usage_rule")));

								accnts.add(gain);
							}
						}
					}
				}
				// The return bill is refreshed from the confirm result before the coupon gain
				// recalculation uses it.
				retordermain = out.getBill_detail();

				// 撤单后计算
				CouponGainImpl coupongain = CouponGainImpl.getInstance();
				out = coupongain.doCalc("0", out.getCalc_billid(), retordermain, response);
				out.setCoupon_gain(accnts);

				return out;
			} catch (Exception ex) {
				getLogger().error(ex.getMessage(), ex);
				CouponUseImpl.getInstance().doReverse(retordermain, null);
				throw ex;
			}
		}
		throw new ServiceException("10000", "{0} 格式化错误 ", new Object[] { jsonparam.get("item_list") });
	}

}
