/*
 * Computes merchandise returns against earlier sales, then confirms, cancels, looks up or
 * withdraws them. doCheckReturn validates the request, loads the original sale (following exchange
 * chains and merging sub-orders), subtracts earlier returns and prorates each line's promotions,
 * payment allocations and gains by quantity. The calcBack methods then add flag-3 deduction rows
 * and compensation rows, charged against refund rows by chargeReturnKHPay and spread over lines by
 * allotReturnKHPay. The result is cached under a calc bill id that doAffirmReturn, calculate and
 * cpfcheckreturn read back. Methods change the order beans they receive, and during doCheckReturn
 * a sale line's original_billno holds its original quantity as text.
 */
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

import com.calnotor.omp.event.entity.calc.CalcOutputGiftBean;
import com.calnotor.omp.event.entity.calc.EventCalcRule;
import java.util.Collections;
import java.util.Comparator;
import com.calnotor.omp.event.entity.calc.EventConstant;
import com.calnotor.ocp.common.language.MessageSourceHelper;
import com.calnotor.omp.event.calc.CommonCalc;
import com.calnotor.omp.event.entity.calc.EventCalcGain;
import com.calnotor.omp.event.entity.event.EvtResultCouponBean;
import com.alibaba.fastjson.JSONArray;
import com.calnotor.omp.event.component.ext.ExtCustomerService;
import com.calnotor.omp.event.entity.calc.CalcOutputCouponGainBean;
import com.calnotor.omp.event.entity.order.OrderCopGainsBean;
import java.util.Iterator;
import com.calnotor.ocp.common.cache.CacheUtils;
import com.calnotor.ocp.common.util.DataUtils;
import com.calnotor.omd.storage.FMybatisTemplate;
import com.calnotor.omp.event.entity.order.CancelOrderBean;
import java.text.SimpleDateFormat;
import org.mybatis.spring.SqlSessionTemplate;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.data.mongodb.core.query.Update;
import org.springframework.dao.support.DataAccessUtils;
import org.springframework.jdbc.core.JdbcTemplate;
import com.calnotor.ocp.common.util.DateUtils;
import com.calnotor.omd.storage.parser.QueryExtractor;
import java.util.Arrays;
/**
 * Declares no fields; state moves only through the order beans handed between methods and through
 * the locals of doCheckReturn.
 */
public class SaleReturnBase extends PromotionImpl {

	/**
	 * 中台订单返回检查
	 */
	public ServiceResponse checkreturn(ServiceSession session, JSONObject jsonparam) throws Exception {
		try {
			// checkPara runs first. A ServiceException from it or from the calculation becomes a
			// failure response carrying its code and arguments, while any other exception
			// propagates to the caller.
			checkPara(session, jsonparam);
			OrderMainBean ordermain = null;
			// The order may come wrapped under bill_detail or as the request object itself; both
			// shapes are parsed into the same bean.
			if (jsonparam.containsKey("bill_detail")) {
				ordermain = StorageUtils.parseBeanObject((JSONObject) jsonparam.get("bill_detail"), OrderMainBean.class);
			} else {
				ordermain = StorageUtils.parseBeanObject(jsonparam, OrderMainBean.class);
			}

			//设置企业号和市场
			ordermain.setEnt_id(session.getEnt_id());
			// The enterprise id always comes from the session, whatever the request says; the
			// session's market only fills a blank market, so a market sent with the order wins.
			if (StringUtils.isEmpty(ordermain.getMarket()) && !StringUtils.isEmpty(session.getMarket())) {
				ordermain.setMarket(session.getMarket());
			}

			// 计算模式
			String calc_mode = jsonparam.get("calc_mode").toString();

			// 是否进行卡回进行抵扣
			boolean iskh = true;
			// Only original_mode NOKH turns off the deduction pass (calckh in doCheckReturn); any
			// other value, including blank, keeps deductions on. calc_mode is read with toString,
			// so a request without calc_mode ends in a NullPointerException rather than a failure
			// response.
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

		// Produces the return calculation locally, or hands it to a registered remote return-check
		// service when the original sale is not usable here. Locally it fills the return lines
		// from the sale, builds refund rows by prorating the sale's payment allocations, adds a
		// remainder refund row, optionally runs the deduction pass, and caches the finished order,
		// returning the cache id, the partial-refund flag and the cleaned bill. response only
		// collects stage timings through addElapsed.
		long start_time = System.currentTimeMillis();

		// 调试模式下跳过原单状态检查
		boolean debug_status = "Y".equalsIgnoreCase(((ServiceSession) ServiceRestReflect.getLocale().get()).getDebug_status());

		// 原交易单号
		String oribillno = null;

		// 保存退货类信息
		OrderMainBean calc_order = null;
		// original_order is filled only when the sale is found locally; it then becomes a
		// JSON-made copy of the sale, so the later quantity and allocation edits on calc_order
		// leave it intact as the baseline the calcBack methods compare against.
		OrderMainBean original_order = new OrderMainBean();

		// 订单号为空时默认为0
		if (StringUtils.isEmpty(order.getBillno())) {
			// A blank billno becomes 0, meaning not yet numbered: the duplicate-order check below
			// is skipped for it, and doAffirmReturn later refuses to post a cached order still
			// numbered 0 unless the terminal supplies a number.
			order.setBillno("0");
		}

		// 如果时间为空设置成当前时间
		if (StringUtils.isEmpty(order.getSale_date())) {
			order.setSale_date(new Date());
		}

		// 订单类型不能为空
		if (StringUtils.isEmpty(order.getInvoice_type())) {
			// A missing invoice type defaults to 4, so only an explicit different type is
			// rejected; this method handles return orders only.
			order.setInvoice_type("4");
		}
		if ("4".equals(order.getInvoice_type()) == false) {
			throw new ServiceException("50000", "订单类型不正确");
		}

		// 参数检查是否卡回处理
		boolean nokhzk = false;

		// 检查订单的退货模式,优先检查单退货模式
		int Return_mode = this.getCalcConfig().getReturnMode();
		// The order's own return_mode overrides the configured one, and a non-numeric value makes
		// Integer.valueOf throw. Modes 1 and 2 set nokhzk, which stops the promotion recalculation
		// of the remaining sale; further mode checks near the end decide which deduction kinds
		// run.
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
			// Reached when original_billno is blank or lines were sent, so a return with neither a
			// header original nor lines is rejected here.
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
				// Defaults for client lines: blank flag becomes 1, a non-positive quantity becomes
				// 1, a negative price becomes 0. Flag and price are overwritten from the matched
				// sale line later, so in effect only the quantity default reaches the calculation.
				if (sellitem.getQty() <= 0) {
					sellitem.setQty(1);
				}
				if (sellitem.getPrice() <= 0) {
					sellitem.setPrice(0);
				}
				// Every line must name its original bill; a blank one fails before the row check
				// below.
				if (StringUtils.isEmpty(sellitem.getOriginal_billno())) {
					throw new ServiceException("99998", "原订单号为空");
				}
				// A line also needs an original row number above 0. All lines must name the same
				// original bill, compared case-insensitively; the first one seen sets oribillno,
				// which is what the sale is loaded by.
				if (StringUtils.isEmpty(sellitem.getOriginal_billno()) == false && sellitem.getOriginal_rowno() > 0) {
					if (!StringUtils.isEmpty(oribillno) && !oribillno.equalsIgnoreCase(sellitem.getOriginal_billno())) {
						throw new ServiceException("50000", "只能退货同一订单的商品", rowno);
					}
					oribillno = sellitem.getOriginal_billno();
					// Itemcode falls back to unitcode; the match against the sale line later
					// accepts either the sale's itemcode or its unitcode.
					if (StringUtils.isEmpty(sellitem.getItemcode()) == true) {
						sellitem.setItemcode(sellitem.getUnitcode());
					}
					// Accepted lines are renumbered 1, 2, 3 in request order while the link to the
					// sale stays in original_rowno; rowno advances only for accepted lines, so
					// error messages cite this running number.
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
		OrderSaveService ordersave = SpringBeanFactory.getBean("OrderSave", OrderSaveService.class);
		// A return number other than 0 must not already be stored, so resubmitting the same return
		// bill is refused before any calculation.
		if (!"0".equalsIgnoreCase(order.getBillno()) && ordersave.checkOrderExist(order.getEnt_id(), order.getBillno(), order.getMarket())) {
			throw new ServiceException("99999", "[{0}]订单已存在,不能重复记账!", order.getBillno());
		}

		response.addElapsed("退单检查耗时", start_time, System.currentTimeMillis());
		start_time = System.currentTimeMillis();

		// 是否有退货检查接口
		String svrmethod = RestserviceEvent.OMPEVENT.CHECKRETURN.getKey();

		// 默认退货时能找到原单
		boolean noexisterr = true;
		// With a remote return-check service registered, noexisterr becomes false when the sale is
		// loaded; a null result, or a sale whose invoice_status is E, then goes to the remote
		// branch at the end of this method.
		if (!StringUtils.isEmpty(RestClientUtils.getRestUtils().queryServiceURI(svrmethod))) {
			// 存在退货检查接口,退货时可以不存在原单
			noexisterr = false;
		}

		// 获取历史订单
		calc_order = ordersave.loadOrderFromHistory(order.getEnt_id(), oribillno, noexisterr, order.getMarket(), true);

		// 原单存在时在本地计算退货,否则调用退货检查接口
		if (calc_order != null && (noexisterr || !"E".equalsIgnoreCase(calc_order.getInvoice_status()))) {

			// Local calculation runs when the sale was loaded and either no remote service exists
			// or its status is not E. The JSON round trip gives original_order its own beans and
			// lists.
			original_order = StorageUtils.parseBeanObject((JSONObject) JSON.toJSON(calc_order), OrderMainBean.class);
			// 当退货单顾客号为空时,使用原单顾客号
			if (StringUtils.isEmpty(order.getConsumers_id()) && !StringUtils.isEmpty(calc_order.getConsumers_id()) && !"OFFLINE".equalsIgnoreCase(calc_order.getConsumers_id())) {
				// A return without customer inherits the sale's customer, type and oconsumers_id,
				// unless the sale was recorded under OFFLINE; the customer drives the
				// account-based deductions later.
				order.setConsumers_id(calc_order.getConsumers_id());
				order.setOconsumers_id(calc_order.getConsumers_id());
				order.setConsumers_type(calc_order.getConsumers_type());
			}

			//整单全退
			if (fullback) {
				// For a full return the loaded sale itself becomes the return order: each line is
				// pointed at its own row, the return keeps only its own billno, codpay, type and
				// date, and calc_order is cleared so the loop below reloads a separate copy of the
				// sale to subtract from.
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

			// The last payment row currently on the order is taken as the remainder refund row
			// (sytkpay) and the row before it as a cash-on-delivery row only when its paytype is
			// COD; both are re-flagged 2. They survive the clearing of the payment list below and
			// are re-added at the end.
			OrderSellPayBean sytkpay = null;
			OrderSellPayBean codpay = null;
			List<OrderSellPayBean> orderpays = null;
			// 退货单含有支付信息时,取末尾的剩余退款和代收付款
			if (order.getSell_payments() != null && order.getSell_payments().size() > 0) {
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
					// Any failure fetching the customer profile aborts the return with code 10000
					// and the cause's message.
					throw new ServiceException("10000", "查找会员资料失败:{0}", ex.getMessage());
				}
				order.setConsumers_data(cons_data);
			}

			response.addElapsed("查找会员耗时", start_time, System.currentTimeMillis());
			start_time = System.currentTimeMillis();

			// 计算退货的输出对象
			CalcOutputBean output = new CalcOutputBean();
			// A full return is never partial; otherwise isPartRefund compares the return's line
			// count and same-position quantities with the sale.
			if (fullback) {
				output.setPartrefund(false);
			} else {
				output.setPartrefund(isPartRefund(order, calc_order));
			}

			// 三方退货原销售单
			OrderMainBean exch_realorder = null;

			// 已经退货的价款,预付卡,积分卡
			double already_back_cjj = 0;
			// Totals of what earlier returns of the same sale already took back: sale amount
			// (cjj), discount, freight and gift-discount deductions, plus per-key maps for DK
			// coupon payments, coupon uses and gains. The maps stay null until a first entry is
			// put.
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

			// back_list holds whichever list of earlier returns was loaded last; calcBackGIFT
			// later receives it as the earlier returns.
			List<OrderMainBean> back_list = null;

			// 只允许执行一次单据返利
			boolean oncegain = false;

			// 逐级处理原单及三方退货的原单
			while (true) {

				// 获取有效的基础原单信息
				if (calc_order == null) {
					// The loop handles the sale and, when the sale was itself produced by an
					// exchange, each earlier sale in the chain. calc_order is reloaded whenever it
					// is null: after a full-return switch, after a gain recalculation and after
					// stepping to the earlier sale. The loop ends at the first sale without
					// exchange_salebillno.
					calc_order = ordersave.loadOrderFromHistory(order.getEnt_id(), oribillno, order.getMarket());
				}

				// 检查原单是否有效
				if("1".equals(calc_order.getInvoice_type()) == false){
					// The original must be a sale (type 1); a cancelled sale is refused unless the
					// session runs in debug mode, which skips the status checks.
					throw new ServiceException("50000", "[{0}]原单不是销售单!", oribillno);
				}else if (debug_status == false && this.isOrderStatusCancel(calc_order.getInvoice_status()) == true) {
					throw new ServiceException("40000", "[{0}]原销售单已取消!", oribillno);
				}
				
				//处理未计算单据返利数据
				if (debug_status == false && this.isOrderStatusNoGain(calc_order.getInvoice_status()) == true) {
					// A sale whose gain calculation has not run yet gets one recalculation through
					// CouponGainImpl.recalc, with a session built from the return's enterprise and
					// market, and is then reloaded by continue. If the reloaded sale still reports
					// pending gains, the return is refused instead of looping.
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
					// Parks each sale line's original quantity as text in original_billno. Every
					// later proration step reads it back with Double.parseDouble as the
					// denominator while qty shrinks to what is still returnable;
					// calcBackRemainderPromotin clears it again, so the sale line's original bill
					// number is not available meanwhile.
					sellitem.setOriginal_billno(String.valueOf(sellitem.getQty()));
				}

				// 将子单的商品合并到原单中
				List<OrderMainBean> hg_order = null;
				// Sub-orders are sales (type 1) whose original is market-term-invoice number of
				// this sale. Their lines, except those flagged B, are appended to calc_order after
				// their own earlier returns have reduced their quantities, so the return can match
				// rows of the merged sale; ZKKH deductions on those returns add to the discount
				// total.
				String hgbillno = calc_order.getMarket() + "-" + calc_order.getTerm_no() + "-" + String.valueOf(calc_order.getTerm_invoiceno());

				hg_order = ordersave.getOrderHistoryByOriginal(order.getEnt_id(), hgbillno, "1", order.getMarket());
				if(hg_order != null && hg_order.size() > 0) {
					for(OrderMainBean ord : hg_order) {
						for(OrderSellDetailBean item : ord.getSell_details()) {
							//跳过标志为B的商品
							if ("B".equals(item.getFlag()))
								continue;
							// The sub-order's earlier returns are reloaded for every line of it;
							// only return lines with the same row number and itemcode reduce this
							// line's quantity.
							back_list = ordersave.getOrderHistoryByOriginal(ord.getEnt_id(), ord.getBillno(), "4", ord.getMarket());
							if (back_list != null && back_list.size() > 0) {
								for(OrderMainBean  ord1 :back_list) {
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
							// The sub-order line is appended with its own row number; a return
							// line can only reach it through that number.
							calc_order.getSell_details().add(item);
						}
					}
					// Payable and remainder figures of the merged sale are recomputed after lines
					// were added.
					calc_order.calcRemainderPay();
				}
				
				// 清掉退款的支付信息
				if (order.getSell_payments() == null) {
					order.setSell_payments(new ArrayList<OrderSellPayBean>());
				}
				// The return's payment list is emptied on every pass, and orderpays keeps a
				// reference to that same list, so the refund rows built below and the rows added
				// by the calcBack methods all land on the order.
				orderpays = order.getSell_payments();
				orderpays.clear();

				// A remainder refund naming a coupon group and type but no customer takes the
				// return's customer, so an account refund goes to that member.
				if (sytkpay != null) {// 存在剩余退款卡信息

					// 剩余退款卡未指定顾客时,使用退货单的顾客
					if (!StringUtils.isEmpty(sytkpay.getCoupon_group()) && !StringUtils.isEmpty(sytkpay.getCoptype()) && StringUtils.isEmpty(sytkpay.getConsumers_id())) {
						sytkpay.setConsumers_id(order.getConsumers_id());
					}
				}

				/*********** 重新计算已经退货的抵金券,折扣卡,预付卡 ************/
				already_back_cjj = 0;
				// Every already-returned total restarts for this pass because each pass looks at a
				// different sale of the exchange chain; only the last pass's totals reach the
				// calcBack methods.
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
				
				// Earlier returns (type 4) of the sale being processed: their lines reduce the
				// returnable quantities and their payments fill the already-returned totals.
				back_list = ordersave.getOrderHistoryByOriginal(order.getEnt_id(), oribillno, "4", order.getMarket());
				if (back_list != null && back_list.size() > 0) {
					// A full return is refused once any earlier return exists, since the sale is
					// no longer whole.
					if( fullback) {//已部分退货的原单不能整单全退
						throw new ServiceException("50000", "[{0}]原销售单已部分退货,不能进行整单全退!", oribillno);
					}

					// 当存在三方退货时,需与历史退货单进行比较，如果存在正向退回的则不必处理
					if (exch_realorder != null) {
						// On a pass over an earlier sale reached through an exchange, earlier
						// returns that themselves came from an exchange are dropped from the list;
						// if any were dropped, the exchange-linked returns of this sale that
						// carried payments are added instead.
						boolean exist = false;
						for (int i = 0; i < back_list.size(); i++) {
							OrderMainBean ord = back_list.get(i);
							if (!StringUtils.isEmpty(ord.getExchange_salebillno())) {
								exist = true;
								// Removing at i and stepping i back keeps the scan from skipping
								// the element that shifts into position i.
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

					// Each earlier return line reduces the sale line with the same row number and
					// itemcode, so qty ends as what remains returnable, and its sale amount and
					// GIFT discounts add to the already-returned totals. Example: sale qty 5 with
					// an earlier return of 2 leaves 3.
					for (OrderMainBean ord : back_list) {
						for (OrderSellDetailBean item : ord.getSell_details()) {

							// 将原单的商品进行扣减
							for (OrderSellDetailBean sellitem : calc_order.getSell_details()) {
								// 存在三方退货(兑换）,在正向退时要补回换货的数量
								if (!StringUtils.isEmpty(ord.getExchange_salebillno()) && ord.getExchange_salebillno().equalsIgnoreCase(oribillno)) {
									// A return produced by an exchange against this sale carries
									// exchange_salerowno, a JSON object keyed by sale row number
									// whose entries hold a qty; that qty is taken off this sale
									// line, and the normal row match below is skipped for it.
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
								if (item.getOriginal_rowno() == sellitem.getRowno() && item.getItemcode().equals(sellitem.getItemcode())) {// 一样的商品

									// 扣除本次退货单的数量,这个数量作为退货的最大数
									double qty = PrecisionUtils.doubleConvert(sellitem.getQty() - item.getQty(),4); 
									sellitem.setQty(qty);

									// The returned sale amount is accumulated for calcBackZKKH,
									// which compares what all pieces are worth now with what the
									// customer originally paid.
									already_back_cjj = PrecisionUtils.doubleConvert(already_back_cjj + item.getSale_amount());
									
									//累计已退的赠品策略金额
									if(item.getPop_details() != null) {
										// GIFT discounts on earlier returned lines are kept apart
										// so calcBackZKKH can treat gift discount separately from
										// other discount.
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
							// Payments of earlier returns are sorted into buckets: ZKKH and YFKH
							// money, stored negative on those returns, is negated into positive
							// totals; DK coupon payments, coupon uses and gain deductions go into
							// keyed maps, split between deduction rows (flag 3) and refund rows.
							for (OrderSellPayBean pay : ord.getSell_payments()) {
								if ("ZKKH".equalsIgnoreCase(pay.getPaytype())) {
									already_back_zkkh = PrecisionUtils.doubleConvert(already_back_zkkh + pay.getMoney() * -1);
								} else if ("YFKH".equalsIgnoreCase(pay.getPaytype())) {
									already_back_yfkh = PrecisionUtils.doubleConvert( already_back_yfkh + pay.getMoney() * -1);
								} else if ("3".equals(pay.getFlag()) && "DKKH".equalsIgnoreCase(pay.getPaytype()) || !"3".equals(pay.getFlag()) && this.isDkGainPay(pay)) {
									// DK gain coupons are keyed by paycode: flag-3 DKKH deductions
									// go to history_back_dkkh, refunded DK payments to
									// already_back_dkkh, each summed from the money field.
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
									
									// Coupon uses are keyed group-type, with an RMB- prefixed
									// companion key for money. Flag-3 YQKH or YJKH deductions go
									// to history_back_yqkh with their amount; refunded coupon
									// payments go to already_back_uses with amount less overage.
									// Example: refund amount 50, overage 5, money 45 adds 45 under
									// the key and 45 under the RMB- key.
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

										// Deductions charged to SYTK, the remainder refund, add
										// nothing to the coupon totals, though both keys are still
										// written.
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
									// Gain deductions, every FQKH row and JFKH rows whose dxtype
									// is not Y, add their absolute amount under the group-type
									// key; calcBackFQKH subtracts this from what it still has to
									// take back.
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
				// Exchange returns against this sale are loaded only on the first pass and only
				// when this sale was not itself produced by an exchange; they adjust each matched
				// line's remaining quantity below.
				if (exch_realorder == null && StringUtils.isEmpty(calc_order.getExchange_salebillno())) {
					exch_list = ordersave.getOrderHistoryByExchange(order.getEnt_id(), oribillno, "4", order.getMarket());
				}

				// 扣减原单的积数
				for (OrderSellDetailBean backitem : order.getSell_details()) {

					// 找到同行号的原单商品
					int i = 0;
					// Finds the sale line whose row number equals the return line's
					// original_rowno. The item must equal the sale line's itemcode or unitcode,
					// otherwise the return fails; when no row matches, i ends at the list size and
					// the next check rejects the line as not part of the sale.
					for (i = 0; i < calc_order.getSell_details().size(); i++) {
						OrderSellDetailBean sellitem = calc_order.getSell_details().get(i);
						if (backitem.getOriginal_rowno() == sellitem.getRowno()) {
							if (!backitem.getItemcode().equals(sellitem.getItemcode()) && !backitem.getItemcode().equals(sellitem.getUnitcode())) {
								throw new ServiceException("50000", "行[{0}]商品[{1}]与原单行[{2}]商品不匹配!", backitem.getRowno(), backitem.getItemcode(), backitem.getOriginal_rowno());
							} else {
								break;
							}
						}
					}
					if (i >= calc_order.getSell_details().size()) {
						throw new ServiceException("50000", "行[{0}]商品[{1}]不是原单的商品!", backitem.getRowno(), backitem.getItemcode());
					}

					// 获取商品
					OrderSellDetailBean sellitem = calc_order.getSell_details().get(i);
					// A line with nothing left, or with less left than requested, is refused;
					// quantities compare to 4 decimals. Example: 1.5 left and 2 requested fails,
					// citing 1.5.
					if (sellitem.getQty() <= 0) {
						throw new ServiceException("50000", "行[{0}]商品[{1}]的原单数量已全部退完!", backitem.getRowno(), backitem.getItemcode());
					}
					if (PrecisionUtils.doubleCompare(sellitem.getQty(), backitem.getQty(), 4) < 0) {
						throw new ServiceException("50000", "行[{0}]商品[{1}]的原单数量只剩[{2}]不够本次退货!", backitem.getRowno(), backitem.getItemcode(), sellitem.getQty());
					}

					// 扣除本次退货单的数量,这个数量作为退货的最大数
					double qty = PrecisionUtils.doubleConvert((sellitem.getQty() - backitem.getQty()),4);
					// The sale line's qty now holds what remains after this return; with the
					// parked original quantity it drives every proration below.
					sellitem.setQty(qty);

					// 当存在三方退货时,需与历史退货单进行比较，如果存在正向退回的则不必处理
					if (exch_list != null && exch_list.size() > 0) {
						// An exchange return without payments adds its exchanged qty for this row
						// back to the remaining quantity; one with payments takes it away.
						// already_back_cjj moves by the matching share of the line amount,
						// sale_amount / original qty × signed qty. Example: amount 90, original
						// qty 3 and signed qty +1 subtract 30.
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
					// The return line takes its classification fields and price from the sale
					// line, overwriting what the client sent; only quantity and the links to the
					// sale come from the request.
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
					// Only promotion details with pop_mode 0 are carried over. Each discount is
					// split between the sale line, which keeps the share of its remaining
					// quantity, and a cloned entry on the return line.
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
							// Example: discount 30, original qty 3, returning 2 with 1 left: the
							// sale line keeps 30 / 3 × 1 = 10. When remaining plus returned equals
							// the original quantity the return takes amount minus kept, 20, so
							// rounding leaves nothing behind; otherwise it takes amount / sl ×
							// (remaining + returned) minus kept, e.g. 30 / 3 × 2 − 10 = 10 after
							// an earlier one-unit return.
							double sl = PrecisionUtils.doubleConvert(Double.parseDouble(sellitem.getOriginal_billno()),4);
							if (sellitem.getQty() > 0) {
								// 平分策略金额
								pop.setDiscount_amount(PrecisionUtils.doubleConvert(amount / sl * sellitem.getQty(), 2));
							} else {
								pop.setDiscount_amount(0);
							}

							// The clone is taken after the sale-side amount was reduced, and its
							// discount is then replaced by the return's share.
							OrderSellPopBean backpop = (OrderSellPopBean) pop.clone();
							double disc = 0;

							// 最后一次退货，不管前面退货的正退多少,都把这次的金额扣减掉
							if (PrecisionUtils.doubleCompare(sellitem.getQty() + backitem.getQty(), sl,4) == 0) {
								disc = PrecisionUtils.doubleConvert((amount - pop.getDiscount_amount()));
							} else {
								disc = PrecisionUtils.doubleConvert(amount / sl * (sellitem.getQty() + backitem.getQty()) - pop.getDiscount_amount(), 2);
							}
							backpop.setDiscount_amount(disc);
							backpops.add(backpop);
						}
					}

					// 对付款方式进行分摊
					backitem.setCoupon_uses(null);
					// Payment allocations on the sale line are split the same way. Each allocation
					// is matched to its sale payment by rownoid when the payment has one,
					// otherwise by row number; nvl replaces blank rownoids with newly generated
					// ids rather than comparing blanks.
					List<OrderCopUsesAllotBean> uses = sellitem.getCoupon_uses();
					if (uses != null) {
						List<OrderCopUsesAllotBean> backuses = new ArrayList<OrderCopUsesAllotBean>();
						backitem.setCoupon_uses(backuses);
						for (OrderCopUsesAllotBean use : uses) {
							// 找到付款
							OrderSellPayBean pay = null;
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
							// An allocation with no matching sale payment aborts the return;
							// otherwise its coupon_class is refreshed from the payment's
							// coupon_is_cash.
							if (pay == null) {
								throw new ServiceException("50000", "原销售单的商品[{0}]付款分摊不匹配!", backitem.getItemcode());
							} else {
								use.setCoupon_class(pay.getCoupon_is_cash());
							}

							// 计算当此退货所需的支付金额,现金的精确到小数点2位
							double amount = use.getAmount();
							double oriamount = use.getOriamount();

							// Example: allocation 50 on original qty 5, returning 3 with 2
							// remaining: the sale keeps 50 / 5 × 2 = 20 and the refund takes je =
							// 50 / 5 × 3 = 30. amount and oriamount are split alike, each rounded
							// to 2 decimals on its own.
							double sl = PrecisionUtils.doubleConvert(Double.parseDouble(sellitem.getOriginal_billno()),4);
							if (sellitem.getQty() > 0) {
								// 平分原支付金额
								use.setAmount(PrecisionUtils.doubleConvert(amount / sl * sellitem.getQty(), 2));
								use.setOriamount(PrecisionUtils.doubleConvert(oriamount / sl * sellitem.getQty(), 2));
							} else {
								use.setAmount(0);
								use.setOriamount(0);
							}

							double je = PrecisionUtils.doubleConvert(amount / sl * backitem.getQty(), 2);
							double orije = PrecisionUtils.doubleConvert(oriamount / sl * backitem.getQty(), 2);

							// 本地退款
							OrderSellPayBean paynew = null;
							// Refunds are merged per original payment: isSamePayment looks for a
							// refund row already made for the same payment type, code, customer,
							// coupon group and type and card number, so allocations from several
							// lines add into one row. Otherwise the sale payment is cloned, rate
							// defaults to 1, and rowno is its 1-based position in orderpays.
							for (OrderSellPayBean p : orderpays) {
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
							// Every refund row is flagged 2, the same flag the remainder refund
							// rows get.
							paynew.setFlag("2");

							// 权益券及满折券以退款金额作为付款金额
							if ("05".equalsIgnoreCase(paynew.getCoupon_group()) || this.isMZZKCoupon(paynew.getCoupon_group(), paynew.getCoptype())) {
								// Group 05 coupons and group 02 DC or ZK coupons refund their
								// money as paymoney; a memo marks when the configuration keeps
								// such coupons from returning to the account.
								paynew.setPaymoney(paynew.getMoney());
								if ("N".equalsIgnoreCase(this.getCalcConfig().getReturnBenifitCoupon())) {
									paynew.setPaymemo("权益券不退回账户");
								}
							}

							// 退券不退回账户
							if ("N".equalsIgnoreCase(this.getCalcConfig().getReturnMoneyCoupon()) && "02".equalsIgnoreCase(pay.getCoupon_group())) {
								// With ReturnMoneyCoupon set to N, refunds of group 02 coupons
								// only get a memo saying they do not return to the account;
								// amounts stay as computed.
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
									paynew.setCash_cost(pay.getCash_cost() * paynew.getMoney() / pay.getMoney());
								}
							}
							paynew.setOverpay(0);
							// remain_charge starts at the full refund money; chargeReturnKHPay
							// lowers it as deductions are charged against this row.
							paynew.setRemain_charge(paynew.getMoney());

							// Token and trace number are cleared on the refund; the trace number
							// is later reused on deduction rows to point at the refund they were
							// charged against.
							paynew.setCoupon_pay_token(null);
							paynew.setCoupon_trace_seqno(0);

							// 复制用券行
							OrderCopUsesAllotBean backuse = (OrderCopUsesAllotBean) use.clone();
							// The return allocation points at the refund row by rowno and rownoid
							// and carries this line's share je and orije.
							backuse.setPay_rowno(paynew.getRowno());
							backuse.setRownoid(paynew.getRownoid());
							backuse.setPay_code(paynew.getPaycode());

							backuse.setAmount(je);
							backuse.setOriamount(orije);
							backuse.setFlag(paynew.getFlag());
							backuses.add(backuse);

							// 计算本次退货使用的抵金券金额
							if (this.isDkGainPay(paynew)) {
								// This return's DK coupon refunds (by paycode) and coupon-use
								// refunds (amount under group-type, money under RMB-group-type)
								// are collected as current_back_dkkh and current_back_uses for
								// calcBackDKKH and calcBackYQKH.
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
					// Gain allocations, the points or coupons the sale earned, are split likewise,
					// skipping non-positive ones: the sale keeps amount / sl × remaining and the
					// return line takes amount / sl × returned, each rounded to 2 decimals on its
					// own.
					List<OrderCopGainAllotBean> gains = sellitem.getCoupon_gains();
					if (gains != null) {
						List<OrderCopGainAllotBean> gainnews = new ArrayList<OrderCopGainAllotBean>();
						backitem.setCoupon_gains(gainnews);
						for (OrderCopGainAllotBean gain : gains) {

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
					// Both lines' discount totals are recomputed from their adjusted promotion
					// details.
					sellitem.countDiscount();
				}

				// 存在三方退货单时,需退该三方退货单
				if (!StringUtils.isEmpty(calc_order.getExchange_salebillno())) {
					// When the sale was itself produced by an exchange, work continues against the
					// earlier sale: the first time, the caller's order is kept as exch_realorder
					// with the current original bill; toExchangeOriginalSellOrder builds a
					// simulated return of the exchanged rows, and the loop then reloads the
					// earlier sale.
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
				// When calcRemainderPay returns 0 or more, the unrefunded remainder in remain_pay
				// gets a remainder refund row, spread over every line that still has unallocated
				// sale amount.
				EventCalcItemGroup itemgroup = this.getAllotAllItemGroup(order);

				// 生成剩余卡金额
				if (sytkpay != null) {
					// 存在代收金额时先加入代收付款
					double codje = 0;
					// A COD row with positive money goes first, and the remainder row takes
					// remain_pay minus that money, never below 0. Example: remain_pay 100 and COD
					// 30 give a remainder row of 70.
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
					
					// amount = money / rate, with rate defaulting to 1 above; the row gets a new
					// rownoid before it is allotted, so its allocations can reference it.
					sytkpay.setAmount(PrecisionUtils.doubleConvert(sytkpay.getMoney() / sytkpay.getRate()));
					sytkpay.setRemain_charge(sytkpay.getMoney());
					
					orderpays.add(sytkpay);
					sytkpay.setRownoid(String.valueOf(UniqueID.getUniqueID()));
					sytkpay.setRowno(orderpays.size());
					
					// 将退款分摊到其他付款方式中去
					this.allotReturnKHPay(sytkpay, itemgroup);
				} else {
					// With no remainder row from the request, a fresh SYTK row at rate 1 is
					// created for the whole remain_pay.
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
					// For a partial return calcBackRemainderPromotin re-runs promotions on what
					// remains of the sale, so the calcBack methods can compare the original
					// benefits with what the kept goods still earn; a full return skips it.
					calcBackRemainderPromotin(calc_order, output, nokhzk, order);
				}

				response.addElapsed("扣回算剩余耗时", start_time, System.currentTimeMillis());
				start_time = System.currentTimeMillis();

				List<OrderMainBean> hg_order = null;
				String hgbillno = calc_order.getMarket() + "-" + calc_order.getTerm_no() + "-" + String.valueOf(calc_order.getTerm_invoiceno());

				// Sub-order lines are appended to original_order as well, and the sale amounts and
				// ZKKH deductions of their earlier returns add to the already-returned totals, so
				// baseline and totals both cover the merged sale.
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
						// Gating by return mode: modes 2 and 4 skip coupon-use deductions; modes
						// 1, 2 and 4 also skip discount, freight, DK coupon and gift deductions;
						// mode 4 runs only the gift deduction below, and the gain deduction runs
						// in every mode. A full return skips the first two groups.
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

						// The gift deduction receives back_list as the earlier returns; calc_mode
						// gift keeps it from appending charged-back gift lines to the return.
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
				// After an exchange chain, the return computed against the earliest sale is folded
				// back into the caller's order, and the caller's original bill is restored.
				oribillno = exch_realorder.getOriginal_billno();
				order = this.toExchangeBackSellOrder(exch_realorder, order, sytkpay);
			}

			// 扣回不退款时,把扣回金额转为补现附加信息
			if (Return_mode == 3) {
				// Mode 3 keeps deductions off the refund: every flag-3 row except coupon-use and
				// point-use deductions becomes a KH note with its absolute amount; if notes were
				// made, flag-3 rows and rows whose paytype ends in KH are removed with their line
				// allocations, again sparing YQKH and YJKH.
				List<OrderAdditionalBean> selladds = new ArrayList<OrderAdditionalBean>();
				order.setSell_additional(selladds);
				for (int i = 0; i < order.getSell_payments().size(); i++) {
					OrderSellPayBean pay = order.getSell_payments().get(i);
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
								// getAllotUseItemGroup with deluse true strips this payment's
								// allocations from the lines before the row itself is dropped.
								this.getAllotUseItemGroup(order, pay, true);
								order.getSell_payments().remove(i);
								i--;
							}
						}
					}
				}

				// 标志为0的商品转为补现行
				for (int i = 0; i < order.getSell_details().size(); i++) {
					// In mode 3, gift lines (flag 0) also leave the return and become KH notes
					// with name, qty, price and list amount.
					OrderSellDetailBean item = order.getSell_details().get(i);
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
				// Every payment gets a new rownoid and allocations pointing at the old id are
				// repointed, so the cached return shares no ids with its sale. Coupon payments
				// also take the order's customer when paybackoricid is N.
				if (isUseCouponPay(pay) && this.getCalcConfig().getPaybackoricid().equals("N") && !StringUtils.isEmpty(order.getConsumers_id())) {
					pay.setConsumers_id(order.getConsumers_id());
				}
				String newRownoid = String.valueOf(UniqueID.getUniqueID());
				for (OrderSellDetailBean det : order.getSell_details()) {
					if (det.getCoupon_uses() != null) {
						for (OrderCopUsesAllotBean uses : det.getCoupon_uses()) {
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
				// chargeReturnKHPay stored the 1-based row number of the refund a deduction was
				// charged against in coupon_trace_seqno; it becomes that row's new rownoid parsed
				// as a long. Example: trace 2 becomes the rownoid of the second payment. Values
				// outside 1..size stay as they are.
				if("3".equals(pay.getFlag()) && pay.getCoupon_trace_seqno() > 0 && pay.getCoupon_trace_seqno() <= order.getSell_payments().size()) {
					int idx = (int) pay.getCoupon_trace_seqno()-1;
					String rownoid = order.getSell_payments().get(idx).getRownoid();
					pay.setCoupon_trace_seqno(Long.parseLong(rownoid));					
				}
			}

			// With returnfindbillrate on, coupon payments of groups 02 and 05 get billrate,
			// belongsto and department code from the account-type service.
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
				// A ReturnMoneyCoupon value starting with P applies to partial returns:
				// non-deduction group 02 rows get a memo, zero set to partrefund and, when text
				// follows the P, that text as paycode. Example: P9 gives paycode 9.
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
			// A clone is cached, so later edits to order cannot change what doAffirmReturn reads;
			// an empty id means the cache write failed.
			if (StringUtils.isEmpty(billid)) {
				throw new ServiceException("10000", "[{0}] 订单扣回计算数据缓存失败!", order.getBillno());
			}

			response.addElapsed("缓存退货耗时", start_time, System.currentTimeMillis());
			start_time = System.currentTimeMillis();

			// 剥离计算中间数据后返回
			boolean partrefund = output.isPartrefund();
			// The output is rebuilt so only the cache id, the partial flag and the cleaned bill go
			// back; fields calcBackRemainderPromotin set on the first output are dropped.
			output = new CalcOutputBean();
			output.setCalc_billid(billid);
			output.setPartrefund(partrefund);
			output.setBill_detail(order.clearCalcCacheData());

			return output;
		} else { //如果退货存在校验接口时、调用中台
			try {
				// Remote path: the whole return and calc_mode go to the registered service, and
				// the bill it returns is cached locally under the id it assigned. Any failure,
				// including empty data, surfaces as 99998 with the cause's message.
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

	
	/**
	 * Turns the remaining sale into a promotion input and recalculates it unless nokhzk is set.
	 * Gift lines leave the sale first and come back only as far as the new result still grants
	 * gifts; lines standing for earlier orders (flag B) pull in that order's lines for the run,
	 * which are removed again afterwards; PAYDISCOUNT details are re-attached by line index. Rule
	 * lookups for the kept promotions are written to output.
	 */
	protected void calcBackRemainderPromotin(OrderMainBean calc_order, CalcOutputBean output, boolean nokhzk, OrderMainBean order) throws Exception {
		final List<OrderSellDetailBean> gifts=new ArrayList<OrderSellDetailBean>();
		for(int i=0; i<calc_order.getSell_details().size(); i++){
			OrderSellDetailBean sellitem=calc_order.getSell_details().get(i);
			// A gift line's GIFT promotion is set to its full list amount before the line is set
			// aside, so if it is re-added it is entirely free.
			if("0".equals(sellitem.getFlag())){
				if(sellitem.getPop_details() !=null){
					for(int j=0;j<sellitem.getPop_details().size() ;j++){
						if("GIFT".equalsIgnoreCase(sellitem.getPop_details().get(j).getPop_policy_group())){
							sellitem.getPop_details().get(j).setDiscount_amount(sellitem.getList_amount());
						}
					}
					sellitem.countDiscount();
				}
				gifts.add(sellitem);
				calc_order.getSell_details().remove(i);
				i--;
			}else{
				// Non-gift lines with nothing left get qty 0 rather than a negative value.
				if(sellitem.getQty() <=0){
					sellitem.setQty(0d);
				}
				List<OrderSellPopBean> pops=sellitem.getPop_details();
				if(pops !=null && pops.size()>0){
					List<Long> poplist=new ArrayList<Long>();
					for(OrderSellPopBean pop : pops){
						// Kept for rule lookup: promotions that are not PREFE or that have
						// pop_mode 0, excluding pop_flag G; on an emptied line they drop to 0.
						// GRANT and RANDOM discounts are prorated to the remaining quantity only
						// on lines this return does not touch, since touched lines were prorated
						// already. Example: 20 over original qty 4 with 3 left gives 15.
						if((!"PREFE".equalsIgnoreCase(pop.getPop_policy_group()) || "0".equalsIgnoreCase(pop.getPop_mode()))
								&& !"G".equalsIgnoreCase(pop.getPop_flag())){
							if(sellitem.getQty() <=0){
								pop.setDiscount_amount(0d);
							}
							else if("GRANT".equals(pop.getPop_policy_group()) || "RANDOM".equals(pop.getPop_policy_group())){
								double amount=pop.getDiscount_amount();	
								double sl=PrecisionUtils.doubleConvert(Double.parseDouble(sellitem.getOriginal_billno()),4);
								if(sellitem.getQty() > 0 && sl > 0 ){
									boolean lexist=false;
									for(int m=0; m<order.getSell_details().size(); m++){
										OrderSellDetailBean backitem=order.getSell_details().get(m);
										if(sellitem.getRowno()==backitem.getOriginal_rowno()){
											lexist=true;
										}
									}
									if(!lexist){
										pop.setDiscount_amount(PrecisionUtils.doubleConvert((amount/sl)*sellitem.getQty(), 2));
									}
								}
							
							}
							poplist.add(pop.getPop_seqno());
						}
					}
					if(poplist != null && poplist.size()>0){
						List<EventCalcRule> itemrules = doSearchItemPopRule(calc_order, sellitem, poplist, output);
						sellitem.setPop_rules(itemrules);
					}
				}
				// Rows are renumbered by position and the parked original quantity in
				// original_billno is cleared, so nothing after this method can read it.
				sellitem.setRowno(i+1);
				sellitem.setOriginal_billno(null);
				sellitem.countDiscount();
			}
		}
		//场外交换订单原始订单需要加入促销重新计算
		String extcode=null;
		boolean isextjjg=false;
		OrderSaveService ordersave=OrderSaveImpl.getInstance();
		for(int i=0; i<calc_order.getSell_details().size(); i++){
			OrderSellDetailBean sellitem=calc_order.getSell_details().get(i);
			if(!"B".equals(sellitem.getFlag())){
				if(StringUtils.isEmpty(sellitem.getOriginal_billno()) && !"8".equalsIgnoreCase(sellitem.getFlag())){
					extcode=sellitem.getItemcode();
				}
			}else{
				// Lines flagged B name an earlier order in itemcode. It is loaded, with the @SYJH
				// prefix when the code contains a dash, its lines are appended with their rules
				// and with original_billno set to that code so the run sees them, and the B line
				// is renamed to show the order number.
				String billno=sellitem.getItemcode();
				if(sellitem.getItemcode().indexOf("-")>0){
					billno="@SYJH"+billno;
				}
				OrderMainBean ord=ordersave.loadOrderFromHistory(calc_order.getEnt_id(), billno, false, calc_order.getMarket());
				calc_order.setOriginal_billno(sellitem.getItemcode());
				sellitem.setOrderrule(ord);
				CalcOutputBean output1 = new CalcOutputBean();
				for(OrderSellDetailBean sell:ord.getSell_details()){
					List<OrderSellPopBean> pops=sell.getPop_details();
					if(pops == null) continue;
					List<Long> poplist = new ArrayList<Long>();
					for(OrderSellPopBean pop:pops){
						poplist.add(pop.getPop_seqno());
					}
					if(poplist != null && poplist.size()>0){
						List<EventCalcRule> itemrules = doSearchItemPopRule(ord, sellitem, poplist, output1);
						sell.setPop_rules(itemrules);
						
					}
					sell.setOrderrule(ord);
					sell.setOriginal_billno(sellitem.getItemcode());
					isextjjg=true;
					calc_order.getSell_details().add(sell);
				}
				sellitem.setItemname("场外换购原订单["+ord.getBillno()+"]");
				sellitem.setOrderrule(ord);
			}
		}
		calc_order.calcRemainderPay();
		// Modes 1 and 2 stop here: set-aside gifts stay off and no recalculation happens.
		if(nokhzk)	return;	//策略是不生成卡耗咋,则不需要加入促销
		// PAYDISCOUNT entries are saved by line index before clearCollectPromotion, then added
		// back to the line at the same index after the run.
		Map<String,List<OrderSellPopBean>> paydiscountmap =null;
		if(calc_order.getSell_details() !=null && calc_order.getSell_details().size()>0){
			for(int i=0;i<calc_order.getSell_details().size(); i++){
				OrderSellDetailBean sellitem=calc_order.getSell_details().get(i);
				List<OrderSellPopBean> pops=sellitem.getPop_details();
				if(pops == null) continue;
				for(OrderSellPopBean pop : pops){
					if("PAYDISCOUNT".equalsIgnoreCase(pop.getPop_policy_group())){
						if(paydiscountmap==null){
							paydiscountmap=new HashMap<String,List<OrderSellPopBean>>();
						}
						String key=String.valueOf(i);
						if(paydiscountmap.get(key)==null){
							paydiscountmap.put(key, new ArrayList<OrderSellPopBean>());
						}
						paydiscountmap.get(key).add(pop);
					}
				}
			}
		}
		// The run is a BACK recalculation in the COLLECT scene with result and mode 2;
		// clearCollectPromotion receives that mode before calcPromotion runs.
		output.setBack_recalc("BACK");
		output.setCalc_scene("COLLECT");
		output.setCalc_result("2");
		output.setCalc_mode("2");
		clearCollectPromotion(output.getCalc_mode(),calc_order);
		calcPromotion(calc_order,output);
		
		if(gifts != null && gifts.size()>0 &&
							output.getGifts() !=null && output.getGifts().size()>0){
			// Offered gifts with the same relate value are ordered so the higher-priced removed
			// gift comes first; every other pair compares as -1.
			Collections.sort(output.getGifts(), new Comparator<CalcOutputGiftBean>(){
				public int compare(CalcOutputGiftBean o1, CalcOutputGiftBean o2) {
					OrderSellDetailBean ordergft1=null;
					for(OrderSellDetailBean gft1 : gifts){
						if (gft1.getItemcode().equalsIgnoreCase(o1.getCode())){
							ordergft1=gft1;
							break;
						}
					}
					OrderSellDetailBean ordergft2=null;
					for(OrderSellDetailBean gft2 : gifts){
						if (gft2.getItemcode().equalsIgnoreCase(o2.getCode())){
							ordergft2=gft2;
							break;
						}
					}
					if(o2.getRelate().equals(o1.getRelate()) && ordergft1 != null && ordergft2 != null){
						if(PrecisionUtils.doubleCompare(ordergft2.getPrice(), ordergft1.getPrice(),4)>0){
							return 1;
						}
					}
					return -1;
				}
			});
			// Removed gifts come back only up to each offered gift's limit_qty: the gift line's
			// qty is cut to the smaller of its own qty and the limit, and the limit shrinks. For
			// relate 1 a group stops once its granted qty reaches max_qty. Example: limit 2 and a
			// removed gift of 3 re-add 2.
			int lastgrp=-1;
			double lastcnt=0;
			for(int i=0 ; i<output.getGifts().size(); i++){
				CalcOutputGiftBean g=output.getGifts().get(i);
				if(PrecisionUtils.doubleCompare(g.getLimit_qty(), 0, 4)<=0){
					continue;
				}
				if("1".equals(g.getRelate()) && g.getGroup()==lastgrp && PrecisionUtils.doubleCompare(lastcnt, g.getMax_qty(), 4)>=0){
					continue;
				}
				if(g.getGroup()!=lastgrp){
					lastcnt=0;
				}
				lastgrp=g.getGroup();
				OrderSellDetailBean lastgft=null;
				for(OrderSellDetailBean gft : gifts){
					if(!gft.getItemcode().equalsIgnoreCase(g.getCode())){
						continue;
					}
					double sl=Math.min(gft.getQty(),g.getLimit_qty());
					gft.setQty(sl);
					g.setLimit_qty(PrecisionUtils.doubleConvert(g.getLimit_qty()-sl,4));
					lastgft=gft;
					break;
				}
				if(lastgft !=null){
					calc_order.getSell_details().add(lastgft);
					lastcnt+=lastgft.getQty();
				}
			}
		}
		if(isextjjg){
			// 清理场外交换的订单明细商品
			boolean havechk=true;
			// Lines borrowed from B-flagged orders, recognised by a non-empty original_billno, are
			// removed after the run; the sale's own lines had it cleared above.
			for(int i=0; i<calc_order.getSell_details().size(); i++){
				OrderSellDetailBean sellitem=calc_order.getSell_details().get(i);
				if(!StringUtils.isEmpty(sellitem.getOriginal_billno())){
					calc_order.getSell_details().remove(i);
					i--;
				}else{
					if(!"B".equals(sellitem.getFlag())){
						havechk=false;
					}
				}
			}
			calc_order.calcRemainderPay();
		}
		if(paydiscountmap!=null){
			for(String key : paydiscountmap.keySet()){
				int i=Integer.parseInt(key);
				List<OrderSellPopBean> pops=paydiscountmap.get(key);
				OrderSellDetailBean sellitem = calc_order.getSell_details().get(i);
				if(sellitem.getPop_details()==null){
					sellitem.setPop_details(new ArrayList<OrderSellPopBean>());
				}
				for(OrderSellPopBean pop : pops){
					sellitem.getPop_details().add(pop);
				}
				sellitem.countDiscount();
			}
			calc_order.calcRemainderPay();
		}
	}
	
	/**
	 * Builds a simulated return against the earlier sale of an exchange. For each return line, the
	 * matching exchange sale line's exchange_salerowno maps earlier-sale row numbers to exchanged
	 * qty, itemcode and unitcode; each entry becomes a line with qty scaled by returned over
	 * original quantity. Example: 2 exchanged on an original qty 4, returning 2, gives 1. The
	 * caller's order is tagged EXCHANGE_BACK, gets the exchange bill, and its lines keep the row
	 * map.
	 */
	protected OrderMainBean toExchangeOriginalSellOrder(OrderMainBean order,OrderMainBean calc_order) {
		OrderMainBean sim_order=new OrderMainBean();
		sim_order.setEnt_id(order.getEnt_id());
		sim_order.setBillno(order.getBillno());
		sim_order.setInvoice_type(order.getInvoice_type());
		sim_order.setConsumers_id(order.getConsumers_id());
		order.setExchange_salebillno(calc_order.getExchange_salebillno());
		order.setReceive_address("EXCHANGE_BACK");
		
		for(OrderSellDetailBean backitem : order.getSell_details()){
			backitem.setExchange_salerowno(null);
			for(int i=0; i<calc_order.getSell_details().size(); i++){
				OrderSellDetailBean sellitem=calc_order.getSell_details().get(i);
				if(backitem.getOriginal_rowno()==sellitem.getRowno()){
					if(sim_order.getSell_details()==null){
						sim_order.setSell_details(new ArrayList<OrderSellDetailBean>());
					}
					JSONObject json=JSONObject.parseObject(sellitem.getExchange_salerowno());
					for(String key : json.keySet()){
						JSONObject jsonp=json.getJSONObject(key);
						double sl=PrecisionUtils.doubleConvert(Double.parseDouble(sellitem.getOriginal_billno()),4);
						sl=PrecisionUtils.doubleConvert(jsonp.getDoubleValue("qty")*(backitem.getQty()/sl),4);
						OrderSellDetailBean item=new OrderSellDetailBean();
						item.setItemcode(jsonp.getString("itemcode"));
						item.setUnitcode(jsonp.getString("unitcode"));
						item.setQty(sl);
						item.setOriginal_billno(calc_order.getExchange_salebillno());
						item.setOriginal_rowno(Integer.parseInt(key));
						sim_order.getSell_details().add(item);
					}
					backitem.setExchange_salerowno(sellitem.getExchange_salerowno());
					break;
				}
			}
		}
		return sim_order;
	}
	
	/**
	 * Folds the return computed against the earliest sale back into the caller's order: lines
	 * carrying an exchange row map take the coupon gains and uses of every back_order line whose
	 * original row appears in that map, and the caller adopts back_order's payments. A positive
	 * remainder gets a remainder refund row, reusing sytkpay when given, with a fixed memo on the
	 * last row.
	 */
	protected OrderMainBean toExchangeBackSellOrder(OrderMainBean order,OrderMainBean back_order,OrderSellPayBean sytkpay) {
		//返回退货的优惠券，不分摊
		for(OrderSellDetailBean backitem : order.getSell_details()){
        	if(StringUtils.isEmpty(backitem.getExchange_salerowno())){
        		continue;
        	}else{
        		JSONObject json=JSONObject.parseObject(backitem.getExchange_salerowno());
        		for(int i=0; i<back_order.getSell_details().size(); i++){
        			OrderSellDetailBean sellitem=back_order.getSell_details().get(i);
        			if(json.containsKey(String.valueOf(sellitem.getOriginal_rowno()))){
        				if(backitem.getCoupon_gains()==null){
                    		backitem.setCoupon_gains(sellitem.getCoupon_gains());
                    	}else{
                    		backitem.getCoupon_gains().addAll(sellitem.getCoupon_gains());
                    	}
                    	if(backitem.getCoupon_uses()==null){
                    		backitem.setCoupon_uses(sellitem.getCoupon_uses());
                    	}else{
                    		backitem.getCoupon_uses().addAll(sellitem.getCoupon_uses());
                    	}
        			}
        		}
        	}
		}
        
        order.setSell_payments(back_order.getSell_payments());
        // calcRemainderPay decides whether anything is left to refund once the adopted payments
        // are in place.
        if(order.calcRemainderPay()>0){
        	List<OrderSellPayBean> orderpays=order.getSell_payments();
        	if(sytkpay !=null){
        		if(sytkpay.getRate()<=0){
        			sytkpay.setRate(1d);
        		}
        		sytkpay.setMoney(order.getRemain_pay());
        		sytkpay.setAmount(PrecisionUtils.doubleConvert(sytkpay.getMoney()/sytkpay.getRate()));
        		orderpays.add(sytkpay);
        		sytkpay.setRowno(orderpays.size());
        	}else{
        		OrderSellPayBean pay=new OrderSellPayBean();
        		pay.setFlag("2");
        		pay.setPaytype("SYTK");
        		pay.setPaycode("SYTK");
        		pay.setPayname("剩余退款");
        		pay.setRate(1d);
        		pay.setAmount(order.getRemain_pay());
        		pay.setMoney(order.getRemain_pay());
        		orderpays.add(pay);
        		pay.setRowno(orderpays.size());
        	}
        	orderpays.get(orderpays.size()-1).setPaymemo("换货退款补差");
        	order.calcRemainderPay();
        }
        return order;
	}
	
	// 判断是否为02类的DC或ZK券
	public static boolean isMZZKCoupon(String group,String type){
		// Without a type, group holds a combined group-type key, the form calcBackYQKH passes, and
		// must start with 02-DC or 02-ZK; with a type, group must be exactly 02 and the type start
		// with DC or ZK.
		if(StringUtils.isEmpty(type)) {
			if (!StringUtils.isEmpty(group) && (group.startsWith("02-DC") || group.startsWith("02-ZK"))) {
				return true;
			}
		}else {
			if("02".equals(group) && (type.startsWith("DC") || type.startsWith("ZK"))) {
				return true;
			}
		}
		
		return false;
	}
	


    /**
     * 已返还优惠卷处理
     *
     * @param order 原订单
     * @param output 计算
     * @param already_back_uses 本笔前优惠卷总金额
     * @param history_back_yqkh 已使用的用券
     * @param current_back_uses 现在退订的用券
     * @param original_order  原始订单
     * @param calc_order 按最终退订试算的结果
     * @param orderpays 找原支付方式
     * @param sytkpay 实有现金支付对象
     */
    protected void calcBackYQKH(OrderMainBean order, CalcOutputBean output,
                                Map<String, Double> already_back_uses,
                                Map<String, Double> history_back_yqkh,
                                Map<String, Double> current_back_uses,
                                OrderMainBean original_order, OrderMainBean calc_order,
                                List<OrderSellPayBean> orderpays,
                                OrderSellPayBean sytkpay) throws Exception {
        // Working values reused per coupon key: orije is the original use including overage, newje
        // the amount still to settle, newmoney the money that goes with it.
        double orije = 0;
        double newje = 0;
        double newmoney = 0;

        // Original coupon use per group-type key, with money under RMB-group-type; group 03 and
        // groups starting with A or B are not counted. A sale without coupon use needs nothing
        // here.
        Map<String, Double> oriuses = getUseCouponAmount(original_order.getSell_details());
        if (oriuses == null || oriuses.size() <= 0) return; // 没有用劵

        // 用新订单按已经退的金额进行试算，以便得到新的需要使用的劵和支付方式金额
        List<OrderSellPayBean> old_pays = new ArrayList<OrderSellPayBean>();
        // Only gain-type payments of the remaining sale are kept for a trial coupon allocation on
        // the remaining sale; the resulting coupon use shows how much of each coupon the kept
        // goods can still carry.
        for (OrderSellPayBean pay : calc_order.getSell_payments()) {
            if (PromotionImpl.isGainPayDetail(pay)) {
                old_pays.add(pay); // 获得支付明细，而不是用掉的支付明细
            }
        }

        output.setCalc_scene("USERULE");

        // 向新订单重新用券进行用券试算
        CouponUseImpl couponuse = CouponUseImpl.getInstance();
        couponuse.allotAccountPay(old_pays, calc_order, output, true);

        // 重新计算额度
        Map<String, Double> newuses = getUseCouponAmount(calc_order.getSell_details());

        // RMB- money keys, group 05 and group 02 DC or ZK coupons get no deduction here.
        for (String key : oriuses.keySet()) {
            if (key.startsWith("RMB-") || key.startsWith("05-")
                    || isMZZKCoupon(key, null)) {
                continue; // 这些券不做扣回处理
            }

            // 券对应的找零金额键
            String keyzs = "RMB-".concat(key);

            // The key splits at its first dash, so a type containing a dash stays whole. Example:
            // 02-AB-1 gives group 02 and type AB-1.
            int sep = key.indexOf("-");
            String cop_group = key.substring(0, sep);
            String cop_type = key.substring(sep + 1);

            // 新旧用券金额比较，少的部分需要补款
            newje = 0;
            if (newuses != null && newuses.containsKey(key)) {
                newje = newuses.get(key);
            }

            // Overage, the change given on this coupon, is summed over the sale's payments of the
            // same group and type.
            double overage = 0;
            for (int i = 0; i < original_order.getSell_payments().size(); i++) {
                OrderSellPayBean pay = original_order.getSell_payments().get(i);
                if (cop_group.equalsIgnoreCase(pay.getCoupon_group()) && cop_type.equalsIgnoreCase(pay.getCoptype())) {
                    if (pay.getOverage() > 0) {
                        overage = PrecisionUtils.doubleConvert(overage + pay.getOverage());
                    }
                }
            }

            // 如果本单用券抵消了一部分原券金额，则原券的用掉部分含找零
            if (PrecisionUtils.doubleCompare(newje, 0, 2) > 0) { // 新单如果还有钱用，则找零部分不用退
                // Overage is left out when the kept goods still use some of this coupon, or when
                // this return already gives back at least the full original use.
                overage = 0;
            } else if (PrecisionUtils.doubleCompare(oriuses.get(key) - MapUtils.getDouble(current_back_uses, key), 0, 2) <= 0) {
                overage = 0; // 本单不足以找零退则，本单找零部分不用退
            }
            orije = oriuses.get(key) + overage;

            // 一个券账户的应退款=该账户用券合计 减去 新单该账户用券合计（需要补的券）+已进行资金退回的券 减去 已发生退款退回的券
            double already_back_yqkh = 0.0; // 已使用退回券
            double already_back_yqmoney = 0.0; // 已使用退回券的找零额

            // newje = orije − still usable − everything already given back (earlier refunds,
            // earlier deductions, this return). Example: original 100, still usable 60, given back
            // 30 leaves 10 to refund as coupon; a negative result means more coupon came back than
            // the returned goods account for, so the surplus is charged back.
            already_back_yqkh = PrecisionUtils.doubleConvert(already_back_yqkh + MapUtils.getDouble(already_back_uses, key));
            already_back_yqkh = PrecisionUtils.doubleConvert(already_back_yqkh + MapUtils.getDouble(history_back_yqkh, key));
            already_back_yqkh = PrecisionUtils.doubleConvert(already_back_yqkh + MapUtils.getDouble(current_back_uses, key));

            already_back_yqmoney = PrecisionUtils.doubleConvert(already_back_yqmoney + MapUtils.getDouble(already_back_uses, keyzs));
            already_back_yqmoney = PrecisionUtils.doubleConvert(already_back_yqmoney + MapUtils.getDouble(history_back_yqkh, keyzs));
            already_back_yqmoney = PrecisionUtils.doubleConvert(already_back_yqmoney + MapUtils.getDouble(current_back_uses, keyzs));

            // 经过本单后，该券账户还有的未掉不用券的用券总额
            newje = PrecisionUtils.doubleConvert(orije - newje - already_back_yqkh);

            // 经过本单后，该券账户还有的未掉不用券的找零总额
            newmoney = PrecisionUtils.doubleConvert(MapUtils.getDouble(oriuses, keyzs) + overage
                    - MapUtils.getDouble(newuses, keyzs) - already_back_yqmoney);

            // 没有差额，且本次退货未全部退回该券时，无需处理
            if (!(Math.abs(newje) > 0)
                    && (current_back_uses == null || !current_back_uses.containsKey(key)
                    || already_back_uses == null || !already_back_uses.containsKey(key)
                    || PrecisionUtils.doubleCompare(orije - already_back_uses.get(key), 0, 2) > 0)) {
                // The key is skipped when nothing is outstanding, unless this return and earlier
                // refunds both touched it and earlier refunds already reached the full original
                // use.
                continue;
            }

            // Return lines that used this coupon carry the deduction or refund, weighted by sale
            // amount; if none did, all lines with unallocated amount do.
            EventCalcItemGroup itemgroup = new EventCalcItemGroup();
            itemgroup.setOrder(order);

            // 放入退券使用的商品ITEM记录
            for (int i = 0; i < order.getSell_details().size(); i++) {
                List<OrderCopUsesAllotBean> uses = order.getSell_details().get(i).getCoupon_uses();
                if (uses == null) continue;

                // 记录包含的ITEM明细
                for (OrderCopUsesAllotBean use : uses) {
                    if (cop_group.equalsIgnoreCase(use.getCoupon_group())
                            && cop_type.equalsIgnoreCase(use.getCoupon_type())) {
                        itemgroup.addItems(-1, i, 0, order.getSell_details().get(i).getSale_amount());
                        itemgroup.setHjcjj(PrecisionUtils.doubleConvert(itemgroup.getHjcjj() + order.getSell_details().get(i).getSale_amount()));
                        break;
                    }
                }
            }
            if (itemgroup.getItemsCount() <= 0) {
                itemgroup = getAllotAllItemGroup(order);
            }

            // Memo wording: group 01 is point consumption, group 03 is balance, any other group is
            // a coupon.
            String payusename = "用券";
            if ("01".equalsIgnoreCase(cop_group)) {
                payusename = "积分消费";
            } else if ("03".equalsIgnoreCase(cop_group)) {
                payusename = "余额";
            }

            // Surplus or fully-returned case: khje, the surplus or this return's coupon use when
            // the difference is zero, is charged against this coupon's refund row, then other
            // refunds of the group, then the remainder refund. A flag-1 compensation row for the
            // same money follows, so the coupon part is paid in cash instead of returning to the
            // account.
            if (newje <= 0) {
                // =0表示券全部用完，无钱可退，属于未退商品不足用券条件
                // <0表示存在用券冲账后仍有，属于未退商品不足用券条件
                String msg = "";
                double khje = 0;

                if (newje < 0) {
                    // 冲账部分等于券部分未退部分
                    khje = Math.abs(newje);
                    msg = "未退商品还够" + payusename + "条件";
                } else {
                    // 已经全部退回过，按本次退货的用券金额处理
                    khje = current_back_uses.get(key);
                    msg = payusename + "已经全部退回";
                }

                // 找原退款
                OrderSellPayBean tkpay = null;
                for (int i = 0; i < orderpays.size(); i++) {
                    OrderSellPayBean pay = orderpays.get(i);
                    if (cop_group.equalsIgnoreCase(pay.getCoupon_group())
                            && cop_type.equalsIgnoreCase(pay.getCoptype())) {
                        tkpay = pay;
                        break;
                    }
                }

                String desc = "扣回" + payusename + "退款不退" + payusename + "(" + msg + ")";
                String khtype = EventConstant.AccountRefundTypeUse.get(cop_group);
                OrderSellPayBean khpay = createReturnKHPay(khtype, "扣回" + payusename + "退款", desc, khje);
                khpay.setCoupon_group(cop_group);
                khpay.setCoptype(cop_type);

                if (tkpay != null) {
                    khpay.setRate(tkpay.getRate());
                    // Money follows the refund row's rate, amount × rate. Example: 10 at rate 0.5
                    // is money 5.
                    khpay.setMoney(PrecisionUtils.doubleConvert(khpay.getAmount() * khpay.getRate()));
                    khje = khpay.getMoney();
                    // 优先扣券原退款
                    khpay = chargeReturnKHPay(orderpays, tkpay.getPaycode(), tkpay.getCoupon_group(), tkpay.getCoptype(), itemgroup, khpay);
                } else {
                    // 看有无其它券退款可以最先退回
                    khpay = chargeReturnKHPay(orderpays, null, cop_group, cop_type, itemgroup, khpay);
                }

                if (khpay.getMoney() > 0) {
                    // 优先实有退款退回
                    String paycode = "SYTK";
                    if (sytkpay != null) {
                        paycode = sytkpay.getPaycode();
                    }

                    chargeReturnKHPay(orderpays, paycode, null, null, itemgroup, khpay);
                }

                // 生成一笔补偿退款
                desc = "扣回" + payusename + "退款补偿(" + msg + ")";

                // 初始化成实有退款
                if (sytkpay != null) {
                    khpay = (OrderSellPayBean) sytkpay.clone();
                } else {
                    khpay = new OrderSellPayBean();
                    khpay.setPaycode("SYTK");
                    khpay.setPaytype("SYTK");
                }
                khpay.setFlag("1");
                khpay.setPaytype(khtype);
                khpay.setPayname("扣回" + payusename + "退款补偿");
                khpay.setPaymemo(desc);
                if (khpay.getRate() <= 0) {
                    khpay.setRate(1);
                }
                khpay.setMoney(khje);
                khpay.setAmount(PrecisionUtils.doubleConvert(khpay.getMoney() / khpay.getRate()));
                khpay.setRemain_charge(khpay.getMoney());
                khpay.setRownoid(String.valueOf(UniqueID.getUniqueID()));
                orderpays.add(khpay);
                khpay.setRowno(orderpays.size());
                allotReturnKHPay(khpay, itemgroup);
            } else {
                // Outstanding case: khje = newje − overage is the part to take from cash. The
                // sale's payments of this coupon, last first, are cloned as flag-5 refund rows
                // capped at the outstanding amount, each carrying newmoney, until newje reaches 0.
                double khje = PrecisionUtils.doubleConvert(newje - overage); // 找零部分不退

                // 找原订单用券，并退回，本部分属于未退商品不够退回用券条件
                OrderSellPayBean tkpay = null;
                for (int i = original_order.getSell_payments().size() - 1; i >= 0; i--) {
                    OrderSellPayBean pay = original_order.getSell_payments().get(i);
                    if (cop_group.equalsIgnoreCase(pay.getCoupon_group()) && cop_type.equalsIgnoreCase(pay.getCoptype())) {
                        tkpay = pay;

                        // 直接退回使用券
                        OrderSellPayBean paynew = (OrderSellPayBean) pay.clone();

                        // 金额=本单还必须退的金额
                        if (paynew.getAmount() > newje) {
                            paynew.setAmount(newje);
                        }
                        paynew.setMoney(newmoney);

                        // 退货时，原始单据用券
                        paynew.setFlag("5");

                        // 溢余未处理时，放在这一笔处理
                        if (overage > 0 && PrecisionUtils.doubleCompare(paynew.getMoney(), overage, 2) >= 0) {
                            // The coupon's overage rides on the first refund row whose money
                            // covers it and is then taken out of newmoney.
                            paynew.setOverage(overage);
                            overage = 0;

                            newmoney = PrecisionUtils.doubleConvert(newmoney - paynew.getOverage());
                        } else {
                            paynew.setOverage(0);
                        }
                        paynew.setOverpay(0);

                        // 设置退货剩余未用完的金额
                        paynew.setRemain_charge(paynew.getMoney());
                        paynew.setCoupon_pay_token(null); // 本笔用券退回，不需要解冻
                        paynew.setCoupon_trace_seqno(0L); // 本笔用券退回，无需通知调用接口方

                        // The memo depends on whether cash still has to be deducted for this
                        // coupon.
                        if (khje > 0) {
                            paynew.setPaymemo("退回多收的" + payusename + "(未退商品不够" + payusename + "条件)");
                        } else {
                            paynew.setPayname(paynew.getPayname() + "(溢余部分)");
                            paynew.setPaymemo("退回多收的" + payusename + "(溢余部分)");
                        }

                        // 按退券比例计算退回发生费用
                        if (pay.getMoney() == 0) {
                            // Cost scales with refunded over original money, 0 when the original
                            // money was 0.
                            paynew.setCash_cost(0);
                        } else {
                            paynew.setCash_cost(pay.getCash_cost() * paynew.getMoney() / pay.getMoney());
                        }

                        paynew.setRownoid(String.valueOf(UniqueID.getUniqueID()));
                        orderpays.add(paynew);
                        paynew.setRowno(orderpays.size());

                        allotReturnKHPay(paynew, itemgroup);

                        newje = PrecisionUtils.doubleConvert(newje - paynew.getAmount());

                        // 需退的金额已经处理完
                        if (newje <= 0) break;
                    }
                }

                // 当前单据金还不够来退单的券退款，需要全部扣真实钱的退款
                if (khje > 0) {
                    // The cash part is charged against the remainder refund only; when a sale
                    // payment of this coupon was found, its money is newmoney less overage
                    // converted by that payment's rate.
                    String desc = payusename + "扣回需补现(未退商品不够" + payusename + "条件)";
                    String khtype = EventConstant.AccountRefundTypeUse.get(cop_group);
                    OrderSellPayBean khpay = createReturnKHPay(khtype, payusename + "扣回", desc, khje);
                    khpay.setCoupon_group(cop_group);
                    khpay.setCoptype(cop_type);
                    if (tkpay != null) {
                        khpay.setRate(tkpay.getRate());

                        // 剩余部分再扣溢余的汇率
                        khpay.setMoney(newmoney - PrecisionUtils.doubleConvert(overage * khpay.getRate()));
                        khje = khpay.getMoney();
                    }

                    // 优先实有退款退回
                    String paycode = "SYTK";
                    if (sytkpay != null) {
                        paycode = sytkpay.getPaycode();
                    }

                    chargeReturnKHPay(orderpays, paycode, null, null, itemgroup, khpay);
                }
            }
        }
    }

    /**
     * 处理折扣扣回，需找找原折扣，然后进行对比，先优惠券，再现金退款，再实有款
     * 分商品行处理时，不处理商品行品种的折扣，把未处理的折扣金额统一处理
     *
     * @param order 源单
     * @param output        计算引擎输出
     * @param already_back_cjj 已经退过的销售额
     * @param already_back_zkkh 已经退过的折扣
     * @param original_order 原订单
     * @param calc_order 计算后的订单
     * @param orderpays 找原支付方式
     * @param sytkpay 实有退款
     */
    protected void calcBackZKKH(OrderMainBean order, CalcOutputBean output,
                                double already_back_cjj, double already_back_zkkh,
    		OrderMainBean original_order, OrderMainBean calc_order,
    		List<OrderSellPayBean> orderpays,
    		OrderSellPayBean sytkpay, double already_back_giftkh) throws Exception{
        // Payable less freight and rounding overage for this return (bccjj), the remaining sale
        // after recalculation (sycjj) and the original sale (orcjj). zkkh = already returned +
        // this return + remaining − original − earlier discount deductions. Example: two items of
        // 100 sold for 180; returning one at 90 while the other now costs 100 gives 0 + 90 + 100 −
        // 180 − 0 = 10 to charge back; a negative value is discount to give back.
        double bccjj = PrecisionUtils.doubleConvert(order.getOught_pay() - order.getFreight_fact() - order.getSswr_overage());
        double sycjj = PrecisionUtils.doubleConvert(calc_order.getOught_pay() - calc_order.getFreight_fact() - calc_order.getSswr_overage()); //新差价
        double orcjj = PrecisionUtils.doubleConvert(original_order.getOught_pay() - original_order.getFreight_fact() - original_order.getSswr_overage()); //原差价
        double zkkh = PrecisionUtils.doubleConvert(already_back_cjj + bccjj + sycjj - orcjj - already_back_zkkh);
        
        // 本笔退货退单中赠品折扣合计
        double bcgiftzk = 0;
        // GIFT discounts carried on this return's lines.
        for(int i = 0; i < order.getSell_details().size(); i++){
        	OrderSellDetailBean sell = order.getSell_details().get(i);
        	if(sell.getPop_details() == null) continue;
            for (int j = 0; j < sell.getPop_details().size(); j++) {
                OrderSellPopBean pop = sell.getPop_details().get(j);
                if("GIFT".equalsIgnoreCase(pop.getPop_policy_group())){
                	bcgiftzk += pop.getDiscount_amount();
                }
            }
        }
    	// giftzkkh is the gift discount returned earlier minus the gift discount on this return.
    	double giftzkkh = PrecisionUtils.doubleConvert(already_back_giftkh - bcgiftzk);
    	// 需要补折扣或者需要扣回折扣
        if(Math.abs(zkkh) > 0 || Math.abs(giftzkkh) > 0){
            EventCalcItemGroup itemgroup = new EventCalcItemGroup();
            itemgroup.setOrder(order);

            // 放入打折使用商品明细
            for (int i = 0; i < order.getSell_details().size(); i++) {
                List<OrderSellPopBean> pops = order.getSell_details().get(i).getPop_details();
                if (pops == null || pops.size() <= 0) continue;

                // 条件为：1、条件行不退：会员,打折方案、满赠方案
                boolean exist = false;
                // A line carries the adjustment when it has a positive discount from a promotion
                // other than VIP, GRANT or the POLICY_DISCOUNT groups; if no line does, all lines
                // with unallocated amount carry it.
                for (OrderSellPopBean pop : pops) {
                    if ("VIP".equalsIgnoreCase(pop.getPop_policy_group())
                            || EventConstant.POLICY_DISCOUNT.containsKey(pop.getPop_policy_group())
                            || "GRANT".equalsIgnoreCase(pop.getPop_policy_group())) {
                        continue;
                    }
                    // 2、构成其它营销条件的行条件行不退
                    if (PrecisionUtils.doubleCompare(pop.getDiscount_amount(), 0d, 2) > 0) {
                        exist = true;
                        break;
                    }
                }

                if (exist) {
                    itemgroup.addItems(-1, i, 0, order.getSell_details().get(i).getSale_amount());
                    itemgroup.setHjcjj(PrecisionUtils.doubleConvert(itemgroup.getHjcjj() + order.getSell_details().get(i).getSale_amount()));
                }
            }
            if (itemgroup.getItemsCount() <= 0) {
                itemgroup = getAllotAllItemGroup(order);
            }
            
            // 赠品折扣折扣和其它折扣分开处理，优先处理赠品折扣部分
        	double otherzkkh = PrecisionUtils.doubleConvert(zkkh - giftzkkh);
        	// Two passes: the gift part first, then the rest (zkkh − giftzkkh). A positive piece
        	// is a ZKKH deduction charged against group 02 refunds, then group 03, then the
        	// remainder refund; a negative piece becomes a flag-1 compensation row for its
        	// absolute value, cloned from sytkpay when present.
        	for(int i = 0; i < 2; i++){
        		if (i == 0){
        			zkkh = giftzkkh;
        		}else{
        			zkkh = otherzkkh;
        		}
        		if(zkkh > 0){
                    String desc = i == 0 ? "赠品折扣扣回" : "折扣扣回冲抵退款(未退商品不够折扣条件)";
                    OrderSellPayBean khpay = createReturnKHPay("ZKKH", "折扣扣回", desc, zkkh);
                    // 优先扣折扣退回
                    khpay = chargeReturnKHPay(orderpays, null, "02", null, itemgroup, khpay);

                    if (khpay.getMoney() > 0) {
                        khpay = chargeReturnKHPay(orderpays, null, "03", null, itemgroup, khpay);
                    }

                    if (khpay.getMoney() > 0) {
                        // 优先实有退款退回
                        String paycode = "SYTK";
                        if (sytkpay != null) {
                            paycode = sytkpay.getPaycode();
                        }

                        chargeReturnKHPay(orderpays, paycode, null, null, itemgroup, khpay);
                    }
        		}else if (zkkh < 0) {
                    // 未退商品还够折扣条件，生成一笔实有补偿退款
                    String desc = i == 0 ? "赠品折扣补偿退款" : "折扣扣回补偿退款(未退商品还够折扣条件)";
                    OrderSellPayBean khpay = null;
                    if (sytkpay != null) {
                        khpay = (OrderSellPayBean) sytkpay.clone();
                    } else {
                        khpay = new OrderSellPayBean();
                        khpay.setPaycode("SYTK");
                    }
                    khpay.setFlag("1");
                    khpay.setPaytype("ZKKH");
                    khpay.setPayname(i == 0 ? "赠品折扣补偿" : "折扣补偿");
                    khpay.setPaymemo(desc);
                    if (khpay.getRate() <= 0) {
                        khpay.setRate(1);
                    }
                    khpay.setMoney(Math.abs(zkkh));
                    khpay.setAmount(PrecisionUtils.doubleConvert(khpay.getMoney() / khpay.getRate()));
                    khpay.setRownoid(String.valueOf(UniqueID.getUniqueID()));
                    orderpays.add(khpay);
                    khpay.setRowno(orderpays.size());
                    allotReturnKHPay(khpay, itemgroup);
                }
        	}
        }
    }
    
    /**
     * 处理运费扣回，需找原单运费，没有，则本次退的商品都进行扣回
     *
     * @param order 源单
     * @param output 计算引擎输出
     * @param already_back_yfkh 已经退过的运费
     * @param original_order 原订单
     * @param calc_order 计算后的订单
     * @param orderpays 找原支付方式
     * @param sytkpay 实有退款
     */
    protected void calcBackYFKH(OrderMainBean order, CalcOutputBean output,
                                double already_back_yfkh,
                                OrderMainBean original_order, OrderMainBean calc_order,
                                List<OrderSellPayBean> orderpays,
                                OrderSellPayBean sytkpay) throws Exception{
        // yfjm is the freight waived on the original sale. Example: freight 10 with 0 charged
        // waives 10; if the remaining sale now waives 0, 10 − 0 = 10, less earlier freight
        // deductions, is charged back. A negative difference counts as 0, and a remaining sale
        // with no lines owes nothing.
        double yfjm = PrecisionUtils.doubleConvert(original_order.getFreight() - original_order.getFreight_fact());
        if(yfjm <= 0) return;
        
        double newjm = 0;
        newjm = PrecisionUtils.doubleConvert(calc_order.getFreight() - calc_order.getFreight_fact());
        
        newjm = PrecisionUtils.doubleConvert(yfjm - newjm);
        if(newjm < 0) newjm = 0;
        if(calc_order.getSell_details() == null || calc_order.getSell_details().size() <= 0) newjm = 0; // 全退单
        
        newjm = PrecisionUtils.doubleConvert(newjm - already_back_yfkh); // 新单扣除的运费
        if(newjm > 0){
            EventCalcItemGroup itemgroup = new EventCalcItemGroup();
            itemgroup.setOrder(order);

            // 放入运费减免使用商品明细
            for (int i = 0; i < order.getSell_details().size(); i++) {
                List<OrderSellPopBean> pops = order.getSell_details().get(i).getPop_details();
                if (pops == null || pops.size() <= 0) continue;

                // Lines carrying a FREIGHT promotion take the deduction; if none, all lines with
                // unallocated amount.
                boolean exist = false;
                for (OrderSellPopBean pop : pops) {
                    if ("FREIGHT".equalsIgnoreCase(pop.getPop_policy_group())) {
                        exist = true;
                        break;
                    }
                }
                if (exist) {
                    itemgroup.addItems(-1, i, 0, order.getSell_details().get(i).getSale_amount());
                    itemgroup.setHjcjj(PrecisionUtils.doubleConvert(itemgroup.getHjcjj() + order.getSell_details().get(i).getSale_amount()));
                }
            }
            if (itemgroup.getItemsCount() <= 0) {
                itemgroup = getAllotAllItemGroup(order);
            }
            
            // Charged like a discount deduction: group 02 refunds first, then group 03, then the
            // remainder refund.
            String desc = "运费扣回冲抵退款(未退商品不够运费条件)";
            OrderSellPayBean khpay = createReturnKHPay("YFKH", "运费扣回", desc, newjm);

            // 优先扣折扣退回
            khpay = chargeReturnKHPay(orderpays, null, "02", null, itemgroup, khpay);

            if (khpay.getMoney() > 0) {
                khpay = chargeReturnKHPay(orderpays, null, "03", null, itemgroup, khpay);
            }

            if (khpay.getMoney() > 0) {
                // 优先实有退款退回
                String paycode = "SYTK";
                if (sytkpay != null) {
                    paycode = sytkpay.getPaycode();
                }

                chargeReturnKHPay(orderpays, paycode, null, null, itemgroup, khpay);
            }
        }
    }


	/**
	 * Same settlement as calcBackYQKH for DK gain coupons, keyed by paycode: original DK use minus
	 * what the remaining sale still uses minus everything already given back or taken. A zero or
	 * negative difference charges the DK refund and adds a compensation row; a positive one
	 * refunds the original DK payments as flag-4 rows and charges the same amount against other
	 * refunds. Memos are fixed text.
	 */
	protected void calcBackDKKH(OrderMainBean order, CalcOutputBean outBean,
			Map<String, Double> already_back_dkkh,
			Map<String, Double> history_back_dkkh,
			Map<String, Double> current_back_dkkh,
			OrderMainBean original_order, OrderMainBean calc_order,
			List<OrderSellPayBean> orderpays, OrderSellPayBean sytkpay)throws Exception {
		double orije = 0;
		double newje = 0;
		//1、内部：满抵金额与已经返还的满抵对比
		//2、初始满抵领取金额超过未退商品金额，必须全部补还，第一笔够直接扣回第一笔，第一笔不够继续并且把第二笔也扣回。

		Map<String, Double> oriuses = this.getGainPayAmount(original_order.getSell_details(), original_order.getSell_payments());
		// DK use per paycode, summing the oriamount of allocations linked to DK payments.
		Map<String, Double> newuses = this.getGainPayAmount(calc_order.getSell_details(), calc_order.getSell_payments());

		for (String key : oriuses.keySet()) 
		{
			orije = oriuses.get(key);
			newje = 0;
			if (newuses != null && newuses.containsKey(key))
				newje = newuses.get(key);
			
			//校验已经退款返还的满抵金额			
			double already_back = 0;
			if (already_back_dkkh != null && already_back_dkkh.containsKey(key))
				already_back = PrecisionUtils.doubleConvert((already_back + already_back_dkkh.get(key)));
			//校验该单历史已经退款扣回的满抵金额
			if (history_back_dkkh != null && history_back_dkkh.containsKey(key))
				already_back = PrecisionUtils.doubleConvert((already_back + history_back_dkkh.get(key)));
			
			//退款单中扣回的满抵金额
			if (current_back_dkkh != null && current_back_dkkh.containsKey(key))
				already_back = PrecisionUtils.doubleConvert((already_back + current_back_dkkh.get(key)));
			
			//剩余需要扣回(小于0)或退回(大于0)的满抵金额
			newje = PrecisionUtils.doubleConvert(orije - newje - already_back);
			// The key is skipped when nothing is outstanding, unless this return and earlier
			// refunds both used it and earlier refunds already reached the original use.
			if (!(Math.abs(newje) > 0 ) && 
					!(current_back_dkkh != null && current_back_dkkh.containsKey(key) && 
					  already_back_dkkh != null && already_back_dkkh.containsKey(key) &&  
					  PrecisionUtils.doubleCompare((orije-already_back_dkkh.get(key)),0,2) <= 0)) {
				continue;
			}
			
			EventCalcItemGroup itemgroup = new EventCalcItemGroup();
			itemgroup.setOrder(order);
			
			//1.先按照满抵卡明细拆分进行扣款
			//找到交易中的满抵金额商品明细
			for (int i = 0; i < order.getSell_details().size(); i++) 
			{
				List<OrderSellPopBean> pops = order.getSell_details().get(i)
						.getPop_details();
				
				if (pops == null || pops.size() <= 0) {
					continue;
				}

				boolean exist = false;
				// Only lines carrying a PAYGAIN promotion and an allocation to this paycode take
				// the adjustment.
				for (OrderSellPopBean pop : pops) {
					if ("PAYGAIN".equalsIgnoreCase(pop.getPop_policy_group())) {
						exist = true;
						break;
					}
				}
				if (exist) 
				{
					List<OrderCopUsesAllotBean> uses = order.getSell_details().get(i).getCoupon_uses();
					if (uses == null) continue;
					
					for (OrderCopUsesAllotBean use : uses) 
					{
						if (key.equals(use.getPay_code())) 
						{
							itemgroup.addItems(-1, i, 0, order.getSell_details().get(i).getSale_amount());
							itemgroup.setHjcjj(PrecisionUtils.doubleConvert(itemgroup.getHjcjj() +
									order.getSell_details().get(i).getSale_amount()));
						}
					}
				}
			}
			
			//所有退货商品
			if (itemgroup.getItemsCount() <= 0)
				itemgroup = getAllotAllItemGroup(order);
			
			if (newje <= 0) 
			{
				//整单未退商品不能满足条件或者只退部分满足条件，系统自动回收用户已经领取的满抵
				String msg="";
				double khje=0; 
					
				// khje is the surplus, or this return's DK refund when the difference is zero.
				if (newje < 0) {
					khje = Math.abs(newje);
					msg = "\u672a\u9000\u5546\u54c1\u8fd8\u591f\u6ee1\u62b5\u6761\u4ef6";
				} 
				else {
					khje = current_back_dkkh.get(key);
					msg = "\u6ee1\u62b5\u5238\u5df2\u7ecf\u5168\u90e8\u9000\u56de";
				}

				//已经返还的是否找到了同类型的满抵支付?
				for (int i = 0; i < orderpays.size(); i++) 
				{
					// Only the first refund row with this DK paycode triggers charging: against
					// that row, then group 02, group 03 and the remainder refund. Without such a
					// row nothing is charged, yet the compensation row below is still added.
					OrderSellPayBean pay = orderpays.get(i);
					if (!isDkGainPay(pay) || !key.equals(pay.getPaycode())) {
						continue;
					}

					String desc= "\u6263\u56de\u6ee1\u62b5\u9000\u6b3e\u4e0d\u9000"+"("+msg+")";
					OrderSellPayBean khpay=createReturnKHPay("DKKH","\u6263\u56de\u6ee1\u62b5\u9000\u6b3e",desc,khje);//已退金额
					
					//扣回支付
					khpay = this.chargeReturnKHPay(orderpays, pay.getPaycode(), null, null, itemgroup, khpay);					
					//积分兑换扣回支付
					if(khpay.getMoney()>0){
						khpay = this.chargeReturnKHPay(orderpays, null, "02", null, itemgroup, khpay);
					}
					//所有积分扣回
					if(khpay.getMoney()>0){
						khpay = this.chargeReturnKHPay(orderpays, null, "03", null, itemgroup, khpay);
					}
					//收银退款扣回
					if(khpay.getMoney()>0){
						String paycode="SYTK";
						if(sytkpay!=null) {
							paycode=sytkpay.getPaycode();
						}	
						this.chargeReturnKHPay(orderpays, paycode, null, null, itemgroup, khpay);
					}
					
					break;
				}

				//增加一笔扣回还的满抵金额
				String desc= "\u6263\u56de\u6ee1\u62b5\u9000\u6b3e\u8865\u507f"+"("+msg+")";
				OrderSellPayBean khpay=null;
				if(sytkpay!=null) khpay=(OrderSellPayBean)sytkpay.clone();
				else {
					khpay=new OrderSellPayBean();
					khpay.setPaycode("SYTK");
				}
				khpay.setFlag("1");
				khpay.setPaytype("DKKH");
				khpay.setPayname("\u6ee1\u62b5\u8865\u507f");
				khpay.setPaymemo(desc);
				if(khpay.getRate()<=0) khpay.setRate(1);
				khpay.setMoney(khje);
				khpay.setAmount(PrecisionUtils.doubleConvert(khpay.getMoney()/khpay.getRate()));
				khpay.setRownoid(String.valueOf(UniqueID.getUniqueID()));
				orderpays.add(khpay);
				khpay.setRowno(orderpays.size());
				this.allotReturnKHPay(khpay, itemgroup);		
			}
			else 
			{
				//整单未退商品不能满足条件或者只退部分满足条件，系统自动回收用户已经领取的满抵
				double khje=PrecisionUtils.doubleConvert(newje);

				// Original DK payments of this paycode are cloned as flag-4 refunds capped at
				// newje, with money = amount × rate; the loop stops once newje is used up.
				for (int i = 0; i < original_order.getSell_payments().size() - 1; i++) 
				{
					OrderSellPayBean pay = original_order.getSell_payments().get(i);
					if (!isDkGainPay(pay) || !key.equals(pay.getPaycode())) {
						continue;
					}

					OrderSellPayBean paynew = (OrderSellPayBean)pay.clone();
					if (paynew.getAmount() > newje) paynew.setAmount(newje);
					paynew.setMoney(PrecisionUtils.doubleConvert(paynew.getAmount()*paynew.getRate()));
					paynew.setFlag("4");
					paynew.setOverage(0);
					paynew.setOverpay(0);
					
					paynew.setRemain_charge(paynew.getMoney());
					paynew.setCoupon_pay_token(null);
					paynew.setCoupon_trace_seqno(0);
					paynew.setPaymemo("\u9000\u56de\u591a\u6536\u7684\u6ee1\u62b5\u5238(\u672a\u9000\u5546\u54c1\u4e0d\u591f\u6ee1\u62b5\u6761\u4ef6)");
					
					//已经返还的券重用，没有返还的券先退回，那么把剩余的钱扣回去,表示用户领取太多返现金额
					paynew.setRownoid(String.valueOf(UniqueID.getUniqueID()));
					orderpays.add(paynew);
					paynew.setRowno(orderpays.size());
					
					//退款分摊
					this.allotReturnKHPay(paynew, itemgroup);

					//退完前面的退后面的
					newje=PrecisionUtils.doubleConvert(newje-paynew.getAmount() );
					if(newje<=0){
						break;
					}
				}
				
				//扣回冲抵的金额
				if (khje > 0) {
					// The full difference is then charged against group 02, group 03 and remainder
					// refunds in turn.
					String desc= "\u6ee1\u62b5\u6263\u56de\u51b2\u62b5\u9000\u6b3e(\u672a\u9000\u5546\u54c1\u4e0d\u591f\u6ee1\u62b5\u6761\u4ef6)";
					OrderSellPayBean khpay=createReturnKHPay("DKKH","\u6ee1\u62b5\u6263\u56de",desc,khje);//已退金额
					//积分兑换优先扣回
					khpay = this.chargeReturnKHPay(orderpays, null, "02", null, itemgroup, khpay);
					//所有积分扣回
					if(khpay.getMoney()>0){
						khpay = this.chargeReturnKHPay(orderpays, null, "03", null, itemgroup, khpay);
					}
					//收银退款扣回
					if(khpay.getMoney()>0){
						String paycode="SYTK";
						if(sytkpay!=null) {
							paycode=sytkpay.getPaycode();
						}	
						this.chargeReturnKHPay(orderpays, paycode, null, null, itemgroup, khpay);
					}
				}
			}
		}
	}

	//保存满赠赠品扣回金额
	protected void calcBackGIFT(OrderMainBean order, CalcOutputBean outBean, List<OrderMainBean> back_list, OrderMainBean original_order, OrderMainBean calc_order
			, List<OrderSellPayBean> orderpays, OrderSellPayBean sytkpay, String calc_mode) throws Exception
	{	
		// For each gift line (flag 0) of the original sale, sl and zk are the gift quantity and
		// discount no longer on the remaining sale (all of it when the gift vanished), less what
		// earlier returns and this return already took back for it. Example: 2 gifts, none left on
		// the remaining sale and 1 returned earlier leave sl 1.
		for(OrderSellDetailBean item : original_order.getSell_details())
		{
			if(!"0".equals(item.getFlag())) continue;

			OrderSellDetailBean gift = null;
			for(OrderSellDetailBean sellitem : calc_order.getSell_details())
			{
				if(!"0".equals(sellitem.getFlag())) continue;
				
				if(sellitem.getItemcode().equals(item.getItemcode()))
				{
					gift = sellitem;
					break;
				}
			}
			
			double sl = 0;
			double zk = 0;
			
			if(gift == null)
			{
				sl = PrecisionUtils.doubleConvert(item.getQty(), 4);
				zk = PrecisionUtils.doubleConvert(item.getTotal_discount(), 4);
			}
			else
			{
				sl = PrecisionUtils.doubleConvert(item.getQty() - gift.getQty(), 4);
				zk = PrecisionUtils.doubleConvert(item.getTotal_discount() - gift.getTotal_discount(), 4);
			}
			
			if(sl > 0)
			{
				double back_sl = 0;
				double back_zk = 0;
				
				if(back_list != null && back_list.size() > 0)
				{
					for(OrderMainBean ord : back_list)
					{
						for(OrderSellDetailBean itm : ord.getSell_details())
						{
							if(!"0".equals(itm.getFlag())) continue;
							
							if(itm.getItemcode().equals(item.getItemcode()))
							{
								back_sl     = PrecisionUtils.doubleConvert((back_sl+itm.getQty()), 4);
								back_zk   = PrecisionUtils.doubleConvert((back_zk+itm.getTotal_discount()), 4);
							}
						}	
					}
				}
				
				for(OrderSellDetailBean itm : order.getSell_details())
				{
					if(!"0".equals(itm.getFlag())) continue;
					//商品一致情况下，退货校验原始行号
					if(itm.getItemcode().equals(item.getItemcode()) && itm.getOriginal_rowno() == item.getRowno())
					{
						back_sl   = PrecisionUtils.doubleConvert((back_sl+itm.getQty()), 4);
						back_zk   = PrecisionUtils.doubleConvert((back_zk+itm.getTotal_discount()), 4);
					}
				}
				
				sl = PrecisionUtils.doubleConvert((sl - back_sl), 4);
				zk = PrecisionUtils.doubleConvert((zk - back_zk), 4);
				
				// Gifts still with the customer are charged back by appending a clone to the
				// return, unless calc_mode is gift; its first promotion carries the remaining
				// discount, and its name comes from a fixed template with the integer quantity and
				// item name.
				if(sl > 0)
				{
					OrderSellDetailBean itemnew = item.clone();
					itemnew.setItemname(MessageSourceHelper.formatMessage("\u6263\u56de {0} \u4ef6\u8d60\u54c1[{1}]", (int)sl, itemnew.getItemname()));
					
					itemnew.getPop_details().get(0).setDiscount_amount(zk);
					itemnew.getPop_details().get(0).setGiftallot_amount(zk);
					itemnew.setCoupon_uses(null);
					itemnew.setOriginal_billno(original_order.getBillno());
					itemnew.setOriginal_rowno(item.getRowno());
					itemnew.setQty(sl);
					itemnew.countDiscount();

					if(!"gift".equalsIgnoreCase(calc_mode))
					{
						order.getSell_details().add(itemnew);
						itemnew.setRowno(order.getSell_details().size());
					}
				}
				else {
					// When the customer returned every gift of the line and it had a positive sale
					// amount, a ZKKH compensation row for that amount at rate 1 is spread over all
					// lines.
					if (PrecisionUtils.doubleCompare(item.getSale_amount(), 0, 2) <=0 ) continue;
					
					//增加一笔扣回金额
					String desc= "\u6298\u6263\u8865\u507f\u5206\u644a\u7684\u8d60\u54c1\u6298\u6263";
					OrderSellPayBean khpay=new OrderSellPayBean();
					khpay.setRownoid(String.valueOf(UniqueID.getUniqueID()));
					khpay.setPaycode("SYTK");
					khpay.setFlag("1");
					khpay.setPaytype("ZKKH");
					khpay.setPayname("\u8d60\u54c1\u6298\u6263\u8865\u507f");
					khpay.setPaymemo(desc);
					khpay.setRate(1);
					khpay.setMoney(Math.abs(item.getSale_amount()));
					khpay.setAmount(PrecisionUtils.doubleConvert(khpay.getMoney()/khpay.getRate()));
					
					orderpays.add(khpay);
					khpay.setRowno(orderpays.size());
					
					//按全部商品分摊扣回金额
					EventCalcItemGroup itemgroup = this.getAllotAllItemGroup(order);
					this.allotReturnKHPay(khpay, itemgroup);
				}						
			}
		}		
	}

	//积分精确度校正
	public void checkOrderPointPrecision(OrderMainBean calc_order, CalcOutputBean calc_out)
	{
		// Trims point gains (pay_type 01, cop_type starting JF) to the configured precision: diff
		// = total − calcPrecision(total) is taken from matching gains in list order and from their
		// per-line allocations with the same event and type until used up. Mode 0 or no positive
		// total leaves gains alone. Example: if calcPrecision gives 10 for 10.7, 0.7 is removed.
		if (calc_order.getGainslist() == null || calc_order.getGainslist().size() <= 0)
			return;
		String jfjdmode = this.getCalcConfig().getJfjdmodeForBack();
		if ("0".equalsIgnoreCase(jfjdmode))
		{
			return;
		}

		double total = 0;
		for (EventCalcGain gain : calc_order.getGainslist())
		{
			EvtResultCouponBean coprule = gain.getCoprule();
			if ("01".equals(coprule.getPay_type()) && !StringUtils.isEmpty(coprule.getCop_type())
					&& coprule.getCop_type().startsWith("JF"))
			{
				total = PrecisionUtils.add(total, gain.getGainje());
			}
		}

		if (total <= 0)
		{
			return;
		}

		double diff = PrecisionUtils.sub(total, CommonCalc.calcPrecision(jfjdmode, total));
		if (PrecisionUtils.doubleCompare(diff, 0, 2) == 0)
		{
			return;
		}

		for (EventCalcGain gain : calc_order.getGainslist())
		{
			if ("01".equals(gain.getCoprule().getPay_type()) && !StringUtils.isEmpty(gain.getCoprule().getCop_type())
					&& gain.getCoprule().getCop_type().startsWith("JF"))
			{
				double cur_diff = 0;
				if (gain.getGainje() > diff)
				{
					cur_diff = diff;
				}
				else
				{
					cur_diff = gain.getGainje();
				}
				gain.setGainje(PrecisionUtils.sub(gain.getGainje(), cur_diff));
				diff = PrecisionUtils.sub(diff, cur_diff);
				
				for (OrderSellDetailBean sellitem : calc_order.getSell_details())
				{
					if (sellitem.getCoupon_gains() == null)
					{
						continue;
					}
					
					for (int i = 0; i < sellitem.getCoupon_gains().size(); i++)
					{
						if (sellitem.getCoupon_gains().get(i).getEvent_id() == gain.getCoprule().getEvt_id()
								&& sellitem.getCoupon_gains().get(i).getCoupon_type()
										.equalsIgnoreCase(gain.getCoprule().getCop_type()))
						{
							if (sellitem.getCoupon_gains().get(i).getAmount() > cur_diff)
							{
								sellitem.getCoupon_gains().get(i).setAmount(
										PrecisionUtils.sub(sellitem.getCoupon_gains().get(i).getAmount(), cur_diff));
								cur_diff = 0;
							}
							else
							{
								cur_diff = PrecisionUtils.sub(cur_diff, sellitem.getCoupon_gains().get(i).getAmount());
								sellitem.getCoupon_gains().get(i).setAmount(0);
							}
							
							if (cur_diff <= 0)
							{
								break;
							}
						}
					}
					
					if (cur_diff <= 0)
					{
						break;
					}
				}
				
				if (diff <= 0) break;
			}
		}

		return;
	}



    //计算订单返券返利抵扣
    public void calcBackFQKH(OrderMainBean order, CalcOutputBean output, Map<String, Double> already_back_gain, boolean fullback,
                             OrderMainBean original_order, OrderMainBean calc_order,
                             List<OrderSellPayBean> orderpays, OrderSellPayBean sytkpay) throws Exception {
        //判断原单的返利返券是否都已经被使用,如果都已经被使用不允许扣回真实付款
        if (fullback && isOrderStatusNoGain(original_order.getInvoice_status())) {
            // A full return of a sale whose gains are still pending has nothing issued to take
            // back.
            return;
        }

        // Settles the gains the sale earned against what the remaining sale would earn now. For
        // each group-type key the outstanding amount, original − recalculated − already taken
        // back, is first charged to the customer's accounts as flag-3 rows with amount −je and
        // money 0, and any rest becomes a cash deduction against refunds. enough turns false
        // whenever cash is involved, which a full return then refuses.
        boolean enough = true;
        double orije = 0;
        double newje = 0;

        // dxje keeps a negative point balance found below; zqbje is the customer-type credit
        // allowance, read from ExtCustomerService when configured, else from ctnum1 of the
        // ocm.info.custtype.search service, falling back to 0 on any parse error.
        double dxje = 0;           //顾客垫付金额
        double zqbje = 0;          //顾客自欠币金额
        //查询顾客的自欠币金额
        if (!StringUtils.isEmpty(order.getConsumers_type())) {
            if(! StringUtils.isEmpty(getCalcConfig().getCustService())){
                ExtCustomerService svr = SpringBeanFactory
                        .getBean(getCalcConfig().getCustService(), ExtCustomerService.class);
                zqbje = svr.doGetCustCreditAmount(getCalcConfig().getCustService(), order.getConsumers_type());
            }else {
                String custsvr = "ocm.info.custtype.search";
                if (!StringUtils.isEmpty(RestClientUtils.getRestUtils().queryServiceURI(custsvr))) {
                    JSONObject param = new JSONObject();
                    param.put("ctcode", order.getConsumers_type());
                    ServiceResponse response = RestClientUtils.getRestUtils().sendRequest(order.getEnt_id(), custsvr, param.toJSONString());
                    try {
                        Object custtype = ((JSONObject) response.getData()).getJSONArray("custtype").get(0);
                        zqbje = ((JSONObject) custtype).getDoubleValue("ctnum1");
                    } catch (Exception e) {
                        zqbje = 0;
                    }
                }
            }
        }

        //获取原单所有返券返利策略汇总
        Map<String, Double> origain = this.getGainCouponAmount(original_order.getSell_details());
        //如果原单没有返券返利,但是原单或者抵扣时有特殊政策，则必须计算是否要返回特殊政策积分
        if ((origain == null || origain.size() <= 0)) {
            // Without original gains the method still goes on when a line carries a COUPONGAIN,
            // POINTGAIN or POINTGAINBASE promotion, since recalculating the remaining sale may
            // still show gains.
            boolean exist_gain_pop=false;
            for(OrderSellDetailBean item:original_order.getSell_details()){
                List<OrderSellPopBean> pops=item.getPop_details();
                if(pops!=null){
                    for (OrderSellPopBean pop : pops) {
                        if ("COUPONGAIN".equalsIgnoreCase(pop.getPop_policy_group()) ||
                                "POINTGAIN".equalsIgnoreCase(pop.getPop_policy_group()) ||
                                "POINTGAINBASE".equalsIgnoreCase(pop.getPop_policy_group())) {
                            exist_gain_pop=true;
                            break;
                        }
                    }
                }
                if(exist_gain_pop){
                    break;
                }
            }
            if(!exist_gain_pop) {
                return;
            }
        }
        //如果扣回时没有扣回或部分扣回时,需要判断零售单返券更改或者返券冻结时
        Map<String, Double> newgain = null;
        // For a partial return, gains are cleared on the remaining sale and recalculated in the
        // GAIN scene unless receive_province is SWITCH, then point precision is corrected;
        // gainsmany amounts on the remaining sale are added to the original gains.
        if (calc_order != null) {
            if (!fullback) {
                if (!"SWITCH".equalsIgnoreCase(calc_order.getReceive_province())) {
                    //清除返券返利和返券返利分摊信息
                    output.setBack_recalc("BACK");
                    output.setCalc_scene("GAIN");
                    calc_order.setGainslist(null);
                    for (OrderSellDetailBean sellitem : calc_order.getSell_details()) {
                        sellitem.setCoupon_gains(null);
                    }
                    this.calcPromotion(calc_order, output);
                    checkOrderPointPrecision(calc_order, output);
                }
                //获取零售单所有返券返利策略汇总
                newgain = this.getGainCouponAmount(calc_order.getSell_details());
            }
            //判断零售单中原策略是否返券返利
            if (calc_order.getGainsmany() != null && calc_order.getGainsmany().size() > 0) {
                for (String key : calc_order.getGainsmany().keySet()) {
                    if (origain == null) {
                        origain = new HashMap<>();
                    }
                    double je = 0;
                    if (origain.containsKey(key)) {
                        je = origain.get(key);
                    }
                    je = PrecisionUtils.doubleConvert(je + calc_order.getGainsmany().get(key));
                    origain.put(key, je);
                }
            }
        }
        //会员卡账户明细
        JSONArray use_list = null;
        //返券返利明细
        List<CalcOutputCouponGainBean> gain_list = null;
        //判断积分的抵消并处理自欠币
        if (origain != null && origain.size() > 0) {
            //获取会员账户明细信息
            if (!StringUtils.isEmpty(order.getConsumers_id()) && use_list == null) {
                // 获取会员账户剩余情况
                try{
                    // The customer's account balances are fetched once; with returnnoaccntquota
                    // on, an empty list is used so no balance is consulted. A failed query aborts
                    // with code 10000.
                    if (getCalcConfig().isReturnnoaccntquota()) {
                        use_list = new JSONArray();
                    } else {
                        use_list = CouponUseImpl.getInstance().getAccountKHDetail(original_order, order.getChannel(), order.getConsumers_id());
                    }
                } catch (Exception ex){
                    throw new ServiceException("10000","查询会员账户失败,无法计算扣回:{0}",new Object[]{ex.getMessage()});
                }
            }

            double totkhjf = 0;//累计积分扣减
            double jfye = 0;
            //判断自欠币是否包含积分
            if (PrecisionUtils.doubleCompare(-1 * zqbje, 0, 2) > 0) {
                // With a credit allowance (negative zqbje), the group 01 balance jfye is compared
                // with the point take-back total: if the balance after take-back exceeds zqbje,
                // the first group 01 balance becomes balance − zqbje, raising it by the allowance
                // (10 and −50 give 60); otherwise a negative balance is kept in dxje.
                if (use_list != null) {
                    for (int j = 0; j < use_list.size(); j++) {
                        JSONObject json = use_list.getJSONObject(j);
                        if (json.getString("group_id").equals("01")) {
                            jfye = PrecisionUtils.doubleConvert(jfye + json.getDouble("balance"));
                        }
                    }
                }
                //获取原单积分扣减
                for (String key : origain.keySet()) {
                    String group_id = key.split("-")[0];
                    if (group_id.equalsIgnoreCase("01")) {
                        double ori_je = origain.get(key);
                        double new_je = 0;
                        if (newgain != null && newgain.containsKey(key)) {
                            new_je = newgain.get(key);
                        }
                        new_je = PrecisionUtils.doubleConvert(ori_je - new_je);
                        totkhjf += new_je;
                    }
                }
                //判断原单积分扣减后是否全额扣减自欠币积分
                if (PrecisionUtils.doubleConvert(jfye - totkhjf) > zqbje) {
                    for (int j = 0; j < use_list.size(); j++) {
                        JSONObject json = use_list.getJSONObject(j);
                        if (json.getString("group_id").equals("01")) {
                            json.put("balance", PrecisionUtils.doubleConvert(json.getDouble("balance") - zqbje));
                            break;
                        }
                    }
                } else if (jfye < 0) {
                    dxje = jfye;
                }
            }
        }

        // zqbje is cleared before the per-key loop and again for each key.
        zqbje = 0;
        //遍历所有的返券计算冲抵和退款
        for (String key : origain.keySet()) {
            orije = origain.get(key);
            //判断是否有未计算的返券,如果有汇总退款金额
            newje = 0;
            if (newgain != null && newgain.containsKey(key)) {
                newje = newgain.get(key);
            }
            //计算已经被扣回的返券返利
            double already_back_fqkh = 0;
            //计算应扣回的返券返利
            if (already_back_gain != null && already_back_gain.containsKey(key)) {
                already_back_fqkh = already_back_gain.get(key);
            }

            //应该扣回的金额=原单加回的返券金额-零售辅助加回-已经扣回
            newje = PrecisionUtils.doubleConvert(orije - newje - already_back_fqkh);
            // Example: 30 issued, the remaining sale now earns 10 and nothing was taken before
            // leaves newje 20 to recover; zero or less needs nothing.
            if (newje > 0) {
                //需要退款的返券,新建对象
                int sep = key.indexOf("-");
                String cop_group = key.substring(0, sep);
                String cop_type = key.substring(sep + 1);

                //查询返券描述和可返转金额
                Map<String, Object> map = this.getGainCouponInfo(original_order.getEnt_id(), cop_group, cop_type);
                String desc = null;
                if (map != null && map.containsKey("name")) {
                    desc = "[" + map.get("name") + "]扣回";
                } else {
                    desc = "[" + cop_group + "-" + cop_type + "]扣回";
                }
    			
    			String usertype = null;
    			if(map!=null && map.containsKey("usertype")) {
    				usertype = String.valueOf(map.get("usertype"));
    			}

                // Rate is 1 by default and 0 for VALIDAMT, which may go negative; the account
                // type's return_rate and canbenegative override both, and points never go negative
                // for a customer whose consumers_isfl is N.
                double rate = 1.0;
                //返利黑积分都允许扣回负金额
                boolean negative = false;
                if (cop_group.equalsIgnoreCase("VALIDAMT")) {
                    rate = 0.0;
                    negative = true;
                }
                //判断是否可返转,如果设置了覆盖默认值
                if (map != null && map.containsKey("return_rate")) {
                    rate = Double.parseDouble(String.valueOf(map.get("return_rate")));
                }
                //判断是否可退负
                if (map != null && map.containsKey("canbenegative")) {
                    negative = "Y".equalsIgnoreCase(String.valueOf(map.get("canbenegative")));
                }
                //判断积分是否允许垫付
                if (negative && "01".equalsIgnoreCase(cop_group) &&
                        order.getConsumers_data() != null && "N".equalsIgnoreCase((String) order.getConsumers_data().get("consumers_isfl"))) {
                    negative = false;
                }
                //重置自欠币金额
                zqbje = 0;

                // If the balance query fails here, the method continues without balances only when
                // negatives are allowed for points and every key is group 01; otherwise it aborts.
                if (!StringUtils.isEmpty(order.getConsumers_id()) && use_list == null) {
                    // 获取会员账户剩余情况
                    try{
                        if (getCalcConfig().isReturnnoaccntquota()) {
                            //不查询账户余额
                            use_list = new JSONArray();
                        } else {
                            use_list = CouponUseImpl.getInstance().getAccountKHDetail(original_order, order.getChannel(), order.getConsumers_id());
                        }
                    } catch (Exception ex){
                        boolean ok=false;
                        if (negative && "01".equalsIgnoreCase(cop_group)) {
                            boolean only=true;
                            for (String copkey : origain.keySet()) {
                                int pos = copkey.indexOf("-");
                                String group = copkey.substring(0, pos);
                                if(!"01".equalsIgnoreCase(group)) {
                                    only = false;
                                    break;
                                }
                            }
                            if (only) {
                                ok = true;
                            }
                        }
                        if(!ok) {
                            throw new ServiceException("10000", "查询会员账户失败,无法计算扣回:{0}", new Object[]{ex.getMessage()});
                        } else {
                            use_list =new JSONArray();
                        }
                    }

                }
                //获取原单返券返利明细列表
                if(gain_list==null) {
                    // The gain list is built once from the original lines, reduced by earlier
                    // take-backs and sorted by group, type and descending amount.
                    gain_list =getGainCouponList(original_order.getSell_details(),already_back_gain);
                }
                // For these groups, if listed gains of this key total less than newje, an entry
                // without account for the difference is added so the loop below can cover all of
                // it.
                if (cop_group.equals("02") || cop_group.equals("05") || cop_group.equals("09") || cop_group.equals("07") || cop_group.equals("01")) {
                    //先比较零售辅助累计加回了该活动多少金额,如果小于应扣回金额,则补一条差额明细
                    double gainje = 0;
                    for (int i = gain_list.size() - 1; i >= 0; i--) {
                        CalcOutputCouponGainBean gain = gain_list.get(i);
                        if (cop_group.equalsIgnoreCase(gain.getCoupon_group()) && cop_type.equalsIgnoreCase(gain.getCoupon_type())) {
                            gainje = PrecisionUtils.doubleConvert(gainje + gain.getAmount());
                        }
                    }
                    if (PrecisionUtils.doubleCompare(gainje, newje, 2) < 0) {
                        gainje = PrecisionUtils.doubleConvert(newje - gainje);
                        CalcOutputCouponGainBean gain = new CalcOutputCouponGainBean();
                        gain.setCoupon_group(cop_group);
                        gain.setCoupon_type(cop_type);
                        gain.setAccount("0");
                        gain.setAmount(gainje);
                        gain_list.add(gain);
                    }
                }

                //循环返券返利信息,对商品进行分摊
                //根据返券策略找到参与活动的商品
                EventCalcItemGroup itemgroup = new EventCalcItemGroup();
                itemgroup.setOrder(order);
                for (int i = 0; i < order.getSell_details().size(); i++) {
                    List<OrderCopGainAllotBean> gains = order.getSell_details().get(i).getCoupon_gains();
                    if (gains != null) {
                        for (OrderCopGainAllotBean gain : gains) {
                            if (cop_group.equalsIgnoreCase(gain.getCoupon_group()) && cop_type.equalsIgnoreCase(gain.getCoupon_type())) {
                                itemgroup.addItems(-1, i, 0, order.getSell_details().get(i).getSale_amount());
                                //计算商品总金额,包含恒赠商品
                                itemgroup.setHjcjj(PrecisionUtils.doubleConvert(itemgroup.getHjcjj() + order.getSell_details().get(i).getSale_amount()));
                                break;
                            }
                        }
                    }
                }
                if (itemgroup.getItems() == null || itemgroup.getItems().size() <= 0) {
                    //如果从商品的返券找不到参与商品,那么按全场的方式按比例退款
                    for (int i = 0; i < order.getSell_details().size(); i++) {
                        itemgroup.addItems(-1, i, 0, order.getSell_details().get(i).getSale_amount());
                        //计算商品总金额,包含恒赠商品
                        itemgroup.setHjcjj(PrecisionUtils.doubleConvert(itemgroup.getHjcjj() + order.getSell_details().get(i).getSale_amount()));
                    }
                }

                //先按原单逆向找到了还有未使用的账户
                int preindex = -1;
                // Starting point: scanning from the end, the first gain of this key with an
                // account, an amount exactly equal to newje and a positive balance in that
                // account; otherwise the last gain. The loop then walks towards the start.
                for (int i = gain_list.size() - 1; i >= 0; i--) {
                    CalcOutputCouponGainBean gain = gain_list.get(i);
                    if (cop_group.equalsIgnoreCase(gain.getCoupon_group())
                            && cop_type.equalsIgnoreCase(gain.getCoupon_type())
                            && isValidAccount(gain.getAccount())
                            && PrecisionUtils.doubleCompare(newje, gain.getAmount(), 2) == 0) {
                        //虚账户需要判断账户金额是否用完
                        //通过返券信息查找账户明细为否有余额
                        double accntje = 0;
                        if (use_list != null) {
                            for (int j = 0; j < use_list.size(); j++) {
                                JSONObject json = use_list.getJSONObject(j);
                                if (cop_group.equalsIgnoreCase(json.getString("group_id"))
                                        && cop_type.equalsIgnoreCase(json.getString("type_id"))
                                        && isValidAccount(gain.getAccount())
                                        && gain.getAccount().equalsIgnoreCase(json.getString("accnt_no"))) {
                                    accntje = PrecisionUtils.doubleConvert(accntje + json.getDouble("balance"));
                                    if (isValidAccount(gain.getAccount()) && accntje > 0) {
                                        break;
                                    }
                                }
                            }
                        }
                        if (accntje > 0) {
                            preindex = i;
                            break;
                        }
                    }
                }
                //如果没找到有余额的账户,则从头开始逐笔退款
                if (preindex < 0) {
                    preindex = gain_list.size() - 1;
                }
                //先判断是否需要用到实体卡抵消,先匹配账户金额
                double faceval = 0;//购物卡面值
                for (int i = preindex; i >= 0; i--) {
                    CalcOutputCouponGainBean gain = gain_list.get(i);
                    //查找返券活动在原单促销明细中对应的档期
                    gain.getGain_event_id();
                    // The promotion schedule that issued this gain is looked up on the original
                    // lines; with ismatchscd on, a group 02 gain may only use accounts from the
                    // same schedule.
                    long pop_event_scd=0;
                    Boolean finded=false;
                    for (int j = 0; j < original_order.getSell_details().size(); j++) {
                        List<OrderSellPopBean> pops = original_order.getSell_details().get(j).getPop_details();
                        for (int k = 0; pops != null && k < pops.size(); k++) {
                            if (gain.getGain_event_id()==pops.get(k).getPop_event_id()) {
                                finded=true;
                                pop_event_scd=pops.get(k).getPop_event_scd();
                                break;
                            }
                        }
                    }
                    if (cop_group.equalsIgnoreCase(gain.getCoupon_group()) && cop_type.equalsIgnoreCase(gain.getCoupon_type())) {

                        int faceequ = -1;
                        //是否选中账户号
                        String accntno = gain.getAccount();
                        //通过返券信息查找账户明细为否有余额
                        double accntje = 0;
                        //如果账户余额不足，计算用自欠币抵扣账户余额的最大金额
                        double negaccntje=0;
                        double accntkh = 0;
                        JSONObject lastuse=null;
                        if (use_list != null) {
                            for (int j = 0; j < use_list.size(); j++) {
                                JSONObject json = use_list.getJSONObject(j);
                                // An account qualifies when its group matches, the schedule rule
                                // passes, and either the gain has no account, the account is the
                                // gain's own, or, on a partial return, it is another account of
                                // the same type holding exactly newje with a positive balance.
                                if (cop_group.equalsIgnoreCase(json.getString("group_id"))
                                        && ( (getCalcConfig().getIsmatchscd() == false) || //是否判断因果关系
                                            ( getCalcConfig().getIsmatchscd() == true
                                                && json.containsKey("getevtscd")
                                                && json.getLong("getevtscd")==pop_event_scd) //因果关系判断档期一致
                                            || ! "02".equals(gain.getCoupon_group()) // 不是券时不进行绑定
                                    )
                                        && (!isValidAccount(gain.getAccount())
                                        || gain.getAccount().equalsIgnoreCase(json.getString("accnt_no"))  //返券账户与消费账户相同
                                        || (!fullback   //不是全额退货
                                        && cop_type.equalsIgnoreCase(json.getString("type_id"))  //返券政策与消费政策一致
                                        && isValidAccount(gain.getAccount())  // 返券账户有效
                                        && isValidAccount(json.getString("accnt_no"))  // 消费账户有效
                                        && PrecisionUtils.doubleCompare(newje, json.getDouble("balance"), 2) == 0  //返券金额等于账户余额
                                        && PrecisionUtils.doubleCompare(json.getDouble("balance"), 0.0, 2) > 0
                                ))) {

                                    //定位最后一个能够使用的账户号
                                    //判断是否实体购物卡号
                                    if (isValidAccount(gain.getAccount())
                                            && !gain.getAccount().equalsIgnoreCase(json.getString("accnt_no"))) {
                                        // A different account of the same type is remembered by
                                        // index (faceequ) as a fallback instead of being used now.
                                        if (faceequ < 0) {
                                            faceequ = j;
                                        }
                                    } else {
                                        // Group 02 accounts have point_usemode cleared, so
                                        // theAccntTypeisCanBeUse checks them by exact type.
                                        if("02".equalsIgnoreCase(json.getString("group_id"))){
                                            json.put("point_usemode","");
                                        }
                                        //判断是否接收退货抵扣的账户别
                                        if(theAccntTypeisCanBeUse(json,cop_group,cop_type)) {
                                            //累计计算抵消的余额
                                            double khamount = 0;
                                            if (json.containsKey("khamount")) {
                                                khamount = json.getDouble("khamount");
                                            }
                                            // Balances and earlier take-backs (khamount) are
                                            // summed; accounts already used up by take-backs are
                                            // passed over, and lastuse remembers the last one with
                                            // room left.
                                            accntje = PrecisionUtils.doubleConvert(accntje + json.getDouble("balance"));
                                            accntkh = PrecisionUtils.doubleConvert(accntkh + khamount);
                                            //如果是消耗账户余额等于使用金额时，跳过该账户号，用下一个账户来退货，如果没有账户时，就执行下面的退货判断
                                            if( PrecisionUtils.doubleCompare((json.getDouble("balance")-khamount), 0.0, 2) <= 0 ){
                                                continue;
                                            }else
                                                //最后可退款的账户余额大于零的账户号
                                                lastuse=json;
                                        }

                                        //虚账户判断是否使用完，精确判断账户余额
                                        if (isValidAccount(gain.getAccount()) && (accntje > 0)) {
                                            //可退情况
                                            accntno = json.getString("accnt_no");
                                            break;
                                        }
                                    }
                                }
                            }
                            //扣除累计被抵消的部分
                            accntje = PrecisionUtils.doubleConvert(accntje-accntkh);
                            // With nothing available on a partial return, a second scan from
                            // faceequ takes the first account of this type with a positive balance
                            // not above newje and room left.
                            if(accntje<=0 && !fullback ){
                                //要加上自欠币额度可以扣除的部分
                                if(PrecisionUtils.doubleCompare(zqbje, 0, 2)!=0){
                                    negaccntje=accntje;
                                }
                                //如果没有账户余额，就判断积分协议的消耗额大于退货金额的销售单，可以作为最后的选择，进行退货返券的计算
                                accntje=0;
                                accntkh=0;
                                int j=0;
                                if(faceequ>=0){
                                    j=faceequ;
                                }
                                for (; j<use_list.size();j++){
                                    JSONObject json = use_list.getJSONObject(j);
                                    //判断需要接收累计冲消的账户类型
                                    if (cop_group.equalsIgnoreCase(json.getString("group_id"))
                                            && cop_type.equalsIgnoreCase(json.getString("type_id"))
                                            && ( (getCalcConfig().getIsmatchscd() == false) ||
                                            (getCalcConfig().getIsmatchscd() == true
                                                && json.getLong("getevtscd")==pop_event_scd)
                                            || ! "02".equals(gain.getCoupon_group())
                                        )
                                            && isValidAccount(gain.getAccount())  // 返券账户有效
                                            && isValidAccount(json.getString("accnt_no"))  // 消费账户有效
                                            && PrecisionUtils.doubleCompare(newje, json.getDouble("balance"), 2) >=0   //账户余额小于等于返券金额
                                            && PrecisionUtils.doubleCompare(json.getDouble("balance"), 0.0, 2) > 0  // 账户余额大于零
                                    ) {
                                        //累计计算抵消的余额
                                        double khamount=0;
                                        if(json.containsKey("khamount")) {
                                            khamount = json.getDouble("khamount");
                                        }
                                        accntje = PrecisionUtils.doubleConvert(accntje + json.getDouble("balance"));
                                        accntkh = PrecisionUtils.doubleConvert(accntkh + khamount);
                                        if( PrecisionUtils.doubleCompare((json.getDouble("balance")-khamount),0.0,2)>0){
                                            //金额计算正常的销售单
                                            lastuse=json;
                                            accntno = json.getString("accnt_no");
                                            break;
                                        }
                                    }
                                }
                                //扣除累计被抵消的部分
                                accntje = PrecisionUtils.doubleConvert(accntje-accntkh);
                            }
                        }

                        // A configured message makes a point take-back exceeding the available
                        // balance fail outright.
                        if(!StringUtils.isEmpty(getCalcConfig().getReturndisablepointmsg())
                                &&"01".equalsIgnoreCase(cop_group)
                                && PrecisionUtils.doubleConvert(newje-accntje)>0) {
                            throw new ServiceException("10000", getCalcConfig().getReturndisablepointmsg(),new Object[]{});
                        }
                        //设置退款金额
                        double je = 0;
                        //如果没有是实体卡的话金额可以直接退光
                        if (use_list != null && !isValidAccount(gain.getAccount()) && negative) {
                            // je is the whole outstanding amount when the gain has no account and
                            // negatives are allowed; otherwise at most the available balance for a
                            // gain without account, and the available balance for a gain with one.
                            // A gain with no balance moves on to the next.
                            je = newje;
                        } else {
                            //面值,如果是实体卡话,需要每笔退的面值都与加回面值一致,
                            faceval = gain.getFace_value();
                            if (!isValidAccount(gain.getAccount())) {
                                //虚账户,要按自欠币规则退款
                                if (zqbje != 0 && "01".equalsIgnoreCase(cop_group)) {
                                    if (PrecisionUtils.doubleCompare(accntje + negaccntje - newje, zqbje, 2) < 0) {
                                        je = (accntje + negaccntje) - zqbje;
                                        zqbje = 0;
                                    } else {
                                        je = newje;
                                        if ((accntje + negaccntje) - newje < 0) {
                                            zqbje = zqbje - ((accntje + negaccntje) - newje);
                                        }
                                    }
                                } else {
                                    if (accntje <= 0) {
                                        //该账户不能抵消,找下一个
                                        continue;
                                    }
                                    //虚账户按账户金额退
                                    je = Math.min(accntje, newje);
                                }
                            } else {
                                //实体账户需要调整说面值退款
                                if (accntje <= 0) {
                                    //该账户不能抵消,找下一个
                                    continue;
                                }
                                je = accntje;
                            }
                        }
                        String khtype = EventConstant.AccountRefundTypeGain.get(cop_group);
                        // Account deduction row: flag 3, amount −je, money 0, balance recorded;
                        // when another account was used instead of the gain's own, the gain's
                        // account goes into coupon_pay_token.
                        OrderSellPayBean pay = createReturnKHPay(khtype, desc, null, je);
                        pay.setFlag("3");
                        pay.setConsumers_id(order.getConsumers_id());
                        if (isValidAccount(gain.getAccount())) {
                            pay.setPayno(accntno);
                            if (!gain.getAccount().equalsIgnoreCase(accntno)) {
                                pay.setPaymemo("原返券[" + gain.getAccount() + "]已使用,用账户其他券抵扣");
                                pay.setCoupon_pay_token(String.valueOf(gain.getAccount()));
                                pay.setPayname(pay.getPayname() + "(已使用替代扣回)");
                            } else {
                                pay.setPayname(pay.getPayname() + "(未使用可扣回)");
                            }
                        }
                        pay.setCoupon_group(cop_group);
                        pay.setCoptype(cop_type);
                        pay.setCoupon_event_id(gain.getGain_event_id());
                        pay.setCoupon_policy_id(gain.getGain_policy_id());
                        pay.setRate(rate);
                        pay.setAmount(0 - je);
                        pay.setMoney(0);
                        pay.setCoupon_balance(accntje);
                        orderpays.add(pay);
                        pay.setRowno(orderpays.size());
                        allotReturnKHPay(pay, itemgroup);
                        //更新累计可抵消累计金额
                        if(lastuse!=null) {
                            // khamount on the chosen account grows by je, so later keys do not
                            // take the same balance again.
                            double khamount = 0;
                            if(lastuse.containsKey("khamount")) {
                                khamount = lastuse.getDouble("khamount");
                            }
                            lastuse.put("khamount", PrecisionUtils.doubleConvert(khamount + je));
                        }
                        newje = PrecisionUtils.doubleConvert(newje - je);
                        if (newje <= 0) {
                            break;
                        }
                    }
                }
                //其次判断销售返券是否存在未被使用,如果未被使用调整原单退货为假退货(但是要判断全额退货情况)
                if (PrecisionUtils.doubleCompare(newje, 0, 2) > 0) {
                    // Whatever is still outstanding becomes cash deductions. With a face value and
                    // a usertype other than 01, the row count is the number of face values needed.
                    // Example: 120 outstanding at face 50 gives 2, and since 100 < 120, 3.
                    int zs = 1;
                    //计算需要退款的张数
                    if (faceval > 0 && (StringUtils.isEmpty(usertype) || !"01".equals(usertype)) ) {
                        zs = (int) (newje / faceval);
                        if (PrecisionUtils.doubleCompare((faceval * zs), newje, 2) < 0) {
                            zs = zs + 1;
                        }
                    }
                    List<OrderCopGainsBean> gain_paper = new ArrayList<OrderCopGainsBean>();
                    for (int i = 0; i < zs; i++) {
                        OrderCopGainAllotBean khgain = null;
                        boolean found_paper = false;
                        if (faceval > 0) {
                            // For face-value coupons, an issued coupon on the return lines not yet
                            // covered by an earlier FQKH or JFKH deduction is picked; it counts as
                            // paper when the original order lists it as media 1 or as a paper
                            // balance coupon.
                            for (int j = 0; j < itemgroup.getItemsCount(); j++) {
                                List<OrderCopGainAllotBean> gains = itemgroup.getItemsSellBean(j).getCoupon_gains();
                                if (gains != null) {
                                    for (OrderCopGainAllotBean gain : gains) {
                                        if (cop_group.equalsIgnoreCase(gain.getCoupon_group()) && cop_type.equalsIgnoreCase(gain.getCoupon_type()) && isValidAccount(gain.getCoupon_account())) {
                                            //已经生成过退款的不再生成
                                            boolean exist = false;
                                            for (OrderSellPayBean pay : orderpays) {
                                                if ("3".equals(pay.getFlag())
                                                        && ("FQKH".equalsIgnoreCase(pay.getPaytype()) || "JFKH".equalsIgnoreCase(pay.getPaytype()))) {
                                                    String accntno = gain.getCoupon_account();
                                                    if (accntno.equalsIgnoreCase(pay.getPayaccountno()) ||
                                                            accntno.equalsIgnoreCase(pay.getCoupon_pay_token())) {
                                                        exist = true;
                                                        break;
                                                    }
                                                }
                                            }
                                            if (!exist) {
                                                khgain = gain;
                                                break;
                                            }
                                        }
                                    }
                                    if (khgain != null) {
                                        break;
                                    }
                                }
                            }
                            if (khgain != null && original_order.getCoupon_gains() != null) {
                                for (int k = 0; k < original_order.getCoupon_gains().size(); k++) {
                                    if (original_order.getCoupon_gains().get(k).getCoupon_account().equalsIgnoreCase(khgain.getCoupon_account())) {
                                        if ("1".equalsIgnoreCase(original_order.getCoupon_gains().get(k).getMedia())
                                                || CouponUseBase.isPaperBalanceCoupon(original_order.getCoupon_gains().get(k).getCoupon_account(), this.getCalcConfig())) {
                                            if (!gain_paper.contains(original_order.getCoupon_gains().get(k))) {
                                                gain_paper.add(original_order.getCoupon_gains().get(k));
                                                found_paper = true;
                                            }
                                        }
                                        break;
                                    }
                                }
                            }
                        }
                        // Cash is involved, so a full return is refused at the end unless
                        // returnnoaccntquota is on.
                        enough = false;
                        //按面值退款,合规退的是纸券,这里退款应该需要退成虚账户
                        String khtype = EventConstant.AccountRefundTypeGain.get(cop_group);
                        OrderSellPayBean khpay = createReturnKHPay(khtype, desc, desc + "冲抵退款(账户余额不足扣回抵现)", newje);
                        khpay.setConsumers_id(order.getConsumers_id());
                        khpay.setCoupon_group(cop_group);
                        khpay.setCoptype(cop_type);
                        if (khgain != null) {
                            khpay.setPayno("0");
                            khpay.setPayaccountno(khgain.getCoupon_account());
                            if (found_paper) {
                                khpay.setMedia("1");
                                khpay.setPayname(khpay.getPayname());
                            } else {
                                khpay.setPayname(khpay.getPayname() + "([" + khgain.getCoupon_account() + "]已使用需抵扣)");
                            }
                            khpay.setCoupon_event_id(khgain.getEvent_id());
                            khpay.setCoupon_policy_id(khgain.getPolicy_id());
                            //面值
                            if(found_paper &&(!StringUtils.isEmpty(usertype) && "01".equals(usertype)) ) {
                            	// A paper coupon with usertype 01 takes the whole outstanding
                            	// amount in one row; otherwise each row takes at most one face
                            	// value.
                            	khpay.setAmount(newje);
                            }else {
                            	khpay.setAmount(Math.min(faceval, newje));
                            }
                            
                            newje = PrecisionUtils.doubleConvert(newje - khpay.getAmount());
                        } else {
                            khpay.setAmount(newje);
                            newje = 0;
                        }
                        // Electronic take-back: charged first at rate 1 against this coupon's
                        // refunds, then at the account rate against group 02 and 03 refunds and
                        // the remainder refund; a point take-back on a return whose first line has
                        // no original bill is marked dxtype Y. With rate 0 the rest becomes a
                        // flag-3 row needing no cash.
                        if (!found_paper) {
                            khpay.setRate(1.0);
                            khpay.setMoney(PrecisionUtils.doubleConvert(khpay.getAmount() * khpay.getRate()));
                            //先用同类账户抵扣
                            khpay = chargeReturnKHPay(orderpays, null, cop_group, cop_type, itemgroup, khpay);
                            khpay.setRate(rate);
                            khpay.setMoney(PrecisionUtils.doubleConvert(khpay.getAmount() * khpay.getRate()));
                            double newje2 = khpay.getMoney();
                            if (newje2 > 0 && khpay.getRate() > 0.0) {
                                if (khpay.getMoney() > 0) {
                                    khpay = chargeReturnKHPay(orderpays, null, "02", null, itemgroup, khpay);
                                }
                                if (khpay.getMoney() > 0) {
                                    khpay = chargeReturnKHPay(orderpays, null, "03", null, itemgroup, khpay);
                                }
                                //收银抵现
                                if (khpay.getMoney() > 0) {
                                    String paycode = "SYTK";
                                    if (sytkpay != null) {
                                        paycode = sytkpay.getPaycode();
                                    }
                                    //积分不允许补收银不足的金额
                                    if (StringUtils.isEmpty(order.getSell_details().get(0).getOriginal_billno()) &&
                                            "01".equalsIgnoreCase(khpay.getCoupon_group())) {
                                        khpay.setDxtype("Y");
                                    }
                                    chargeReturnKHPay(orderpays, paycode, null, null, itemgroup, khpay);
                                }
                            } else {
                                if (khpay.getAmount() > 0) {
                                    //积分不足的部分不需要退款
                                    khpay.setFlag("3");
                                    khpay.setAmount(0 - khpay.getAmount());
                                    String paycode = "SYTK";
                                    if (sytkpay != null) {
                                        paycode = sytkpay.getPaycode();
                                    }
                                    khpay.setPaycode(paycode);
                                    desc = "无需补现";
                                    if (StringUtils.isEmpty(khpay.getPaymemo())) {
                                        khpay.setPaymemo(desc);
                                    } else {
                                        khpay.setPaymemo(khpay.getPaymemo() + ";" + desc);
                                    }
                                    orderpays.add(khpay);
                                    khpay.setRowno(orderpays.size());
                                    allotReturnKHPay(khpay, itemgroup);
                                }
                            }
                        } else {
                            // Paper coupons are not taken from accounts: a flag-3 row for the
                            // negative amount asks for the coupon back or cash.
                            khpay.setAmount(0 - khpay.getAmount());
                            khpay.setRate(rate);
                            khpay.setMoney(PrecisionUtils.doubleConvert(khpay.getAmount() * khpay.getRate()));
                            khpay.setFlag("3");
                            khpay.setPaymemo("需扣回或者补现");
                            orderpays.add(khpay);
                            khpay.setRowno(orderpays.size());
                            allotReturnKHPay(khpay, itemgroup);
                        }
                        //退款完查看是否余额为0
                        if (newje <= 0) {
                            break;
                        }
                    }
                }

                //如果有需要扣减顾客积分
                if (PrecisionUtils.doubleCompare(dxje, 0, 2) < 0 && "01".equalsIgnoreCase(cop_group)) {
                    // A negative point balance kept in dxje is charged as its own dxtype Y
                    // deduction, in the same charging order.
                    newje = 0 - dxje;
                    if (newje > 0) {
                        enough = false;
                        String khtype = EventConstant.AccountRefundTypeGain.get(cop_group);
                        OrderSellPayBean khpay = createReturnKHPay(khtype, desc, desc + "冲抵退款(账户余额不足扣回抵现)", newje);
                        khpay.setConsumers_id(order.getConsumers_id());
                        khpay.setCoupon_group(cop_group);
                        khpay.setCoptype(cop_type);
                        khpay.setAmount(newje);
                        khpay.setDxtype("Y");
                        newje = 0;
                        khpay.setRate(rate);
                        khpay.setMoney(PrecisionUtils.doubleConvert(khpay.getAmount() * khpay.getRate()));
                        double newje2 = khpay.getMoney();
                        if (newje2 > 0 && khpay.getRate() > 0.0) {
                            //先用同类账户抵扣
                            khpay = chargeReturnKHPay(orderpays, null, cop_group, cop_type, itemgroup, khpay);
                            if (khpay.getMoney() > 0) {
                                khpay = chargeReturnKHPay(orderpays, null, "02", null, itemgroup, khpay);
                            }
                            if (khpay.getMoney() > 0) {
                                khpay = chargeReturnKHPay(orderpays, null, "03", null, itemgroup, khpay);
                            }
                            //收银抵现
                            if (khpay.getMoney() > 0) {
                                String paycode = "SYTK";
                                if (sytkpay != null) {
                                    paycode = sytkpay.getPaycode();
                                }
                                chargeReturnKHPay(orderpays, paycode, null, null, itemgroup, khpay);
                            }
                        } else {
                            if (khpay.getAmount() > 0) {
                                //积分不足的部分不需要退款
                                khpay.setFlag("3");
                                khpay.setAmount(0 - khpay.getAmount());
                                String paycode = "SYTK";
                                if (sytkpay != null) {
                                    paycode = sytkpay.getPaycode();
                                }
                                khpay.setPaycode(paycode);
                                desc = "无需补现";
                                if (StringUtils.isEmpty(khpay.getPaymemo())) {
                                    khpay.setPaymemo(desc);
                                } else {
                                    khpay.setPaymemo(khpay.getPaymemo() + ";" + desc);
                                }
                                orderpays.add(khpay);
                                khpay.setRowno(orderpays.size());
                                allotReturnKHPay(khpay, itemgroup);
                            }
                        }
                    }
                }
            }
        }

        //如果原单返券或者返利都没有归0,要检查是否有真实付款的退款
        if (fullback && !enough) {
            // A full return that needs cash for gains is refused unless returnnoaccntquota is on.
            if(getCalcConfig().isReturnnoaccntquota()){
                //不校验账户额度时不进行控制
            }else {
                throw new ServiceException("10000", "原销售单的返利已被使用,不能直接整单全退!", new Object[0]);
            }
        }
    }

	/**
	 * Decides whether an account entry may absorb a deduction of the given type: without
	 * point_usemode its type_id must equal the type; modes Y, N and H accept any type; any other
	 * mode is accepted when it appears as a substring of the deduction type.
	 */
	private boolean theAccntTypeisCanBeUse(JSONObject useaccnt, String kh_accnt_group,
			String kh_accnt_type) {
		
		String point_usemode = useaccnt.getString("point_usemode");
		String type_id = useaccnt.getString("type_id");
		
		if (StringUtils.isEmpty(point_usemode)) {
			if(kh_accnt_type.equalsIgnoreCase(type_id))
				return true;
			return false;
		}
		
		if (point_usemode.equalsIgnoreCase("Y") || point_usemode.equalsIgnoreCase("N")
				|| point_usemode.equalsIgnoreCase("H"))
			return true;

		if (kh_accnt_type.indexOf(point_usemode) > -1)
			return true;

		return false;
	}

	/**
	 * Two rows are the same payment when customers agree (if both are set), paytype and paycode
	 * agree, overage is zero on both unless rownoids match, and, for coupon rows, group, type and
	 * card number agree. Example: two group 02 rows with payno 0 and 123 differ; if pay1 has no
	 * coupon group the coupon checks are skipped.
	 */
	protected boolean isSamePayment(OrderSellPayBean pay1, OrderSellPayBean pay2) {
		if (!StringUtils.isEmpty(pay1.getConsumers_id())
				&& !StringUtils.isEmpty(pay2.getConsumers_id())) {
			if (!pay1.getConsumers_id().equalsIgnoreCase(pay2.getConsumers_id()))
				return false;
		}

		if (!pay1.getPaytype().equalsIgnoreCase(pay2.getPaytype())
				|| !pay1.getPaycode().equalsIgnoreCase(pay2.getPaycode()))
			return false;

		if (!pay1.getRownoid().equalsIgnoreCase(pay2.getRownoid())) {
			if (PrecisionUtils.doubleCompare(pay1.getOverage(), 0, 2) > 0
					|| PrecisionUtils.doubleCompare(pay2.getOverage(), 0, 2) > 0)
				return false;
		}

		if (StringUtils.isEmpty(pay1.getCoupon_group()) || StringUtils.isEmpty(pay1.getCoptype()))
			return true;

		if (!pay1.getCoupon_group().equalsIgnoreCase(pay2.getCoupon_group())
				|| !pay1.getCoptype().equalsIgnoreCase(pay2.getCoptype()))
			return false;

		if ((!StringUtils.isEmpty(pay1.getPayno()) && !"0".equals(pay1.getPayno()))
				|| (!StringUtils.isEmpty(pay2.getPayno()) && !"0".equals(pay2.getPayno()))) {
			if (!StringUtils.isEmpty(pay1.getPayno()) && !"0".equals(pay1.getPayno())) {
				if (!pay1.getPayno().equals(pay2.getPayno()))
					return false;
			} else {
				return false;
			}
		}

		return true;
	}

	/**
	 * True only when customer, coupon group and coupon type are all present.
	 */
	protected boolean isUseCouponPay(OrderSellPayBean pay) {
		if (StringUtils.isEmpty(pay.getConsumers_id()) || StringUtils.isEmpty(pay.getCoupon_group())
				|| StringUtils.isEmpty(pay.getCoptype()))
			return false;

		return true;
	}

	/**
	 * A DK gain coupon has both paytype and coptype DK.
	 */
	public boolean isDkGainPay(OrderSellPayBean pay) {
		if ("DK".equalsIgnoreCase(pay.getPaytype()) && "DK".equalsIgnoreCase(pay.getCoptype())) {
			return true;
		}

		return false;
	}

	/**
	 * Sums, per DK paycode, the oriamount of line allocations linked to a DK payment by rownoid,
	 * or by row number when the payment has none.
	 */
	protected Map<String, Double> getGainPayAmount(List<OrderSellDetailBean> items,
			List<OrderSellPayBean> sellpays) {
		Map<String, Double> map = new HashMap<String, Double>();
		for (OrderSellDetailBean item : items) {
			List<OrderCopUsesAllotBean> uses = item.getCoupon_uses();
			if (uses == null)
				continue;

			for (OrderCopUsesAllotBean use : uses) {
				for (OrderSellPayBean pay : sellpays) {
					if (StringUtils.isEmpty(pay.getRownoid())) {
						if (pay.getRowno() == use.getPay_rowno() && isDkGainPay(pay)) {
							double je = 0;
							String key = pay.getPaycode();
							if (map.containsKey(key)) {
								je = map.get(key).doubleValue();
							}
							je = PrecisionUtils.doubleConvert(je + use.getOriamount());
							map.put(key, je);
						}
					} else {
						if (nvl(pay.getRownoid(), String.valueOf(UniqueID.getUniqueID()))
								.equals(nvl(use.getRownoid(),
										String.valueOf(UniqueID.getUniqueID())))
								&& isDkGainPay(pay)) {
							double je = 0;
							String key = pay.getPaycode();
							if (map.containsKey(key)) {
								je = map.get(key).doubleValue();
							}
							je = PrecisionUtils.doubleConvert(je + use.getOriamount());
							map.put(key, je);
						}
					}
				}
			}
		}
		return map;
	}

	/**
	 * Sums coupon use per group-type from line allocations: oriamount under the plain key, amount
	 * under RMB-group-type. Allocations without group or type, group 03 and groups starting A or B
	 * are skipped.
	 */
	protected Map<String, Double> getUseCouponAmount(List<OrderSellDetailBean> items) {
		Map<String, Double> map = new HashMap<String, Double>();
		for (OrderSellDetailBean item : items) {
			List<OrderCopUsesAllotBean> uses = item.getCoupon_uses();
			if (uses == null)
				continue;

			for (OrderCopUsesAllotBean use : uses) {
				if (StringUtils.isEmpty(use.getCoupon_group())
						|| StringUtils.isEmpty(use.getCoupon_type()))
					continue;

				if (use.getCoupon_group().startsWith("A") || use.getCoupon_group().startsWith("B")
						|| "03".equalsIgnoreCase(use.getCoupon_group()))
					continue;

				String key = use.getCoupon_group() + '-' + use.getCoupon_type();
				
				String keyzs = "RMB-"+key; //放面值
				
				double je = 0;
				double zsje = 0;
				// Both keys are always written together, so when the plain key exists the RMB- key
				// does too.
				if (map.containsKey(key)) {
					je = map.get(key).doubleValue();
					zsje = map.get(keyzs).doubleValue();
				}
				je = PrecisionUtils.doubleConvert(je + use.getOriamount());
				zsje = PrecisionUtils.doubleConvert(zsje + use.getAmount());
				map.put(key, je);
				map.put(keyzs, zsje);
			}
		}
		return map;
	}

	/**
	 * Sums gain allocation amounts per group-type key across lines; an empty map when none exist.
	 */
	protected Map<String, Double> getGainCouponAmount(List<OrderSellDetailBean> items) {
		Map<String, Double> map = new HashMap<String, Double>();
		for (OrderSellDetailBean item : items) {
			List<OrderCopGainAllotBean> allots = item.getCoupon_gains();
			if (allots == null)
				continue;

			for (OrderCopGainAllotBean allot : allots) {

				String key = allot.getCoupon_group() + '-' + allot.getCoupon_type();

				double je = 0;
				if (map.containsKey(key)) {
					je = map.get(key).doubleValue();
				}
				je = PrecisionUtils.doubleConvert(je + allot.getAmount());
				map.put(key, je);
			}
		}
		return map;
	}

	/**
	 * Collapses gain allocations into one entry per group and type, or per account for allocations
	 * isValidAccount accepts; face value equals the summed amount only for account-bound entries.
	 * Entries are sorted by group and type descending, then amount descending, and earlier
	 * take-backs are removed from the front entries of each key. Example: entries 30 and 20 with
	 * 35 taken back leave one entry of 15.
	 */
	protected List<CalcOutputCouponGainBean> getGainCouponList(List<OrderSellDetailBean> items,
			Map<String, Double> already_back_gain) {
		List<CalcOutputCouponGainBean> gains = new ArrayList<CalcOutputCouponGainBean>();
		for (OrderSellDetailBean item : items) {
			List<OrderCopGainAllotBean> allots = item.getCoupon_gains();
			if (allots == null)
				continue;

			for (OrderCopGainAllotBean allot : allots) {
				CalcOutputCouponGainBean gain = null;
				for (CalcOutputCouponGainBean out : gains) {
					if (allot.getCoupon_group().equalsIgnoreCase(out.getCoupon_group())
							&& allot.getCoupon_type().equalsIgnoreCase(out.getCoupon_type())
							// 相同的券组,券类型,相同的券账号才累计
							&& (!isValidAccount(allot.getCoupon_account()) || allot
									.getCoupon_account().equalsIgnoreCase(out.getAccount()))) {
						gain = out;
						break;
					}
				}

				if (gain != null) {
					gain.setAmount(PrecisionUtils.doubleConvert(gain.getAmount()
							+ allot.getAmount()));
					if (isValidAccount(gain.getAccount())) {
						gain.setFace_value(gain.getAmount());
					} else {
						gain.setFace_value(0);
					}
				} else {
					CalcOutputCouponGainBean copgain = new CalcOutputCouponGainBean();
					copgain.setCoupon_group(allot.getCoupon_group());
					copgain.setCoupon_type(allot.getCoupon_type());
					copgain.setCoupon_class(allot.getCoupon_class());
					copgain.setCoupon_name(allot.getCoupon_name());
					copgain.setAccount(allot.getCoupon_account());
					copgain.setAmount(allot.getAmount());
					if (isValidAccount(copgain.getAccount())) {
						copgain.setFace_value(copgain.getAmount());
					} else {
						copgain.setFace_value(0);
					}
					copgain.setGain_event_id(allot.getEvent_id());
					copgain.setGain_policy_id(allot.getPolicy_id());
					gains.add(copgain);
				}
			}
		}

		// 按照券组、券类型、金额降序
		Collections.sort(gains, new Comparator<CalcOutputCouponGainBean>() {
			@Override
			public int compare(CalcOutputCouponGainBean o1, CalcOutputCouponGainBean o2) {
				int n = o2.getCoupon_group().compareToIgnoreCase(o1.getCoupon_group());
				if (n != 0)
					return n;
				n = o2.getCoupon_type().compareToIgnoreCase(o1.getCoupon_type());
				if (n != 0)
					return n;

				if (o2.getAmount() > o1.getAmount())
					return 1;

				if (o2.getAmount() < o1.getAmount())
					return -1;

				return 0;
			}
		});

		if (already_back_gain != null && already_back_gain.size() > 0) {
			for (String key : already_back_gain.keySet()) {
				double khje = already_back_gain.get(key).doubleValue();
				for (int i = 0; i < gains.size(); i++) {
					if (khje <= 0)
						break;

					CalcOutputCouponGainBean gain = gains.get(i);
					if (!key.equalsIgnoreCase(gain.getCoupon_group() + '-' + gain.getCoupon_type()))
						continue;

					if (gain.getAmount() > khje) {
						gain.setAmount(PrecisionUtils.doubleConvert(gain.getAmount() - khje));
						khje = 0;
					} else {
						khje = PrecisionUtils.doubleConvert(khje - gain.getAmount());
						gains.remove(i);
						i--;
					}
				}
			}
		}

		return gains;
	}

	/**
	 * Charges deduction khp against refund rows in pays and returns khp holding what is still
	 * uncharged. With paycode, rows of that code (optionally group and type) absorb the whole
	 * money; without, customer coupon rows of group absorb up to their capacity. Each charge adds
	 * a flag-3 row with negative money tracing the refund's rowno, allotted over itemgroup, and
	 * lowers the refund's remain_charge. With paycode and no match, a flag-3 row for the rest is
	 * added anyway and khp drops to 0.
	 */
	protected OrderSellPayBean chargeReturnKHPay(List<OrderSellPayBean> pays, String paycode,
			String group, String coptype, EventCalcItemGroup itemgroup, OrderSellPayBean khp) {
		int returnMode = getCalcConfig().getReturnMode();
		if (!StringUtils.isEmpty(itemgroup.getOrder().getReturn_mode()))
			returnMode = Integer.valueOf(itemgroup.getOrder().getReturn_mode()).intValue();

		// 1.支付退款项，按照原销售支付顺序进行回补
		for (int i = 0; i < pays.size(); i++) {
			// Deduction rows are skipped, and so are rows without money unless they are SYTK,
			// which can absorb a charge even at zero.
			OrderSellPayBean pay = pays.get(i);
			// 排除已经被退回的金额,排除不能支付的退款项
			if ("3".equals(pay.getFlag()) || (pay.getMoney() <= 0 && !"SYTK".equalsIgnoreCase(pay.getPaycode())))
				continue;

			boolean exist = false;
			if (!StringUtils.isEmpty(paycode)) {
				if (paycode.equalsIgnoreCase(pay.getPaycode())) {
					exist = true;
					if (!StringUtils.isEmpty(group) && !group.equalsIgnoreCase(pay.getCoupon_group()))
						exist = false;
					if (!StringUtils.isEmpty(coptype) && !coptype.equalsIgnoreCase(pay.getCoptype()))
						exist = false;
				}
			} else {
				if (!StringUtils.isEmpty(pay.getConsumers_id())
						&& !StringUtils.isEmpty(pay.getCoupon_group())
						&& !StringUtils.isEmpty(pay.getCoptype())
						&& pay.getCoupon_group().equalsIgnoreCase(group)) {
					exist = true;
					// Group 02 coupons qualify only when coupon_is_cash is Y or 2; YQKH, YJKH and
					// FQKH need the exact type, while JFKH accepts any type of the group.
					if ("02".equals(group) && !"Y".equalsIgnoreCase(pay.getCoupon_is_cash())
							&& !"2".equalsIgnoreCase(pay.getCoupon_is_cash()))
						exist = false;
					// 这几类扣回,要确保券类型对应
					if ("YQKH".equalsIgnoreCase(khp.getPaytype())
							|| "YJKH".equalsIgnoreCase(khp.getPaytype())
							|| "FQKH".equalsIgnoreCase(khp.getPaytype())) {
						if (!StringUtils.isEmpty(coptype)
								&& coptype.equalsIgnoreCase(pay.getCoptype()))
							exist = true;
						else
							exist = false;
					}
					if ("JFKH".equalsIgnoreCase(khp.getPaytype()) && !StringUtils.isEmpty(coptype)) {
						if (coptype.equalsIgnoreCase(pay.getCoptype())) {
							exist = true;
						}
					}
				}
			}

			if (!exist)
				continue;

			if (pay.getRemain_charge() <= 0 && !"SYTK".equalsIgnoreCase(pay.getPaycode()))
				continue;

			// 单张券的回补
			boolean onebyone = false;
			if (!StringUtils.isEmpty(group) && !StringUtils.isEmpty(coptype)) {
				onebyone = true;
			}

			// Charged amount: the whole remaining money when paycode is given; for a single coupon
			// (group and type given) the smaller of remain_charge / rate and khp amount; otherwise
			// the smaller of remain_charge and khp money. Example: capacity 40 and 25 needed
			// charges 25.
			double je = !StringUtils.isEmpty(paycode) ? khp.getMoney()
					: onebyone ? Math.min(pay.getRemain_charge() / pay.getRate(), khp.getAmount())
							: Math.min(pay.getRemain_charge(), khp.getMoney());

			OrderSellPayBean oripay = null;

			// 原单为KHTK方式且退货模式不为3时,生成扣回补现的退款项
			if ("KHTK".equalsIgnoreCase(itemgroup.getOrder().getOriginal_mode())
					&& returnMode != 3) {
				// When the return's original_mode is KHTK and the mode is not 3, the charge comes
				// straight off the refund's money and is reallocated, and a flag-0 KHTK row with
				// the same code collects it as an offset paid to nobody, merged into an earlier
				// such row when group and type match.
				oripay = pay;
				// 扣回的钱从sellpay里面去
				// 对应的分摊项也要减掉
				pay.setMoney(PrecisionUtils.doubleConvert(pay.getMoney() - je));
				pay.setAmount(PrecisionUtils.doubleConvert(pay.getMoney() / pay.getRate()));

				// 扣掉退款金额,需要重新分配
				EventCalcItemGroup newgroup = this.getAllotUseItemGroup(itemgroup.getOrder(), oripay, true);
				if (newgroup.getItemsCount() <= 0) {
					newgroup = this.getAllotAllItemGroup(itemgroup.getOrder());
				}
				this.allotReturnKHPay(oripay, newgroup);

				String khcode = pay.getPaycode();

				pay = null;

				// 找到以前生成的扣回退款项
				for (OrderSellPayBean p : pays) {
					if (!"0".equals(p.getFlag()))
						continue;

					if ((!"KHTK".equalsIgnoreCase(p.getPaytype()))
							|| !khcode.equalsIgnoreCase(p.getPaycode()))
						continue;

					// 券组需一致
					if ((!StringUtils.isEmpty(khp.getCoupon_group()) && khp.getCoupon_group()
							.equalsIgnoreCase(p.getCoupon_group()))
							|| (StringUtils.isEmpty(khp.getCoupon_group()) && StringUtils.isEmpty(p
									.getCoupon_group()))) {
					} else
						continue;

					if ((!StringUtils.isEmpty(khp.getCoptype()) && khp.getCoptype()
							.equalsIgnoreCase(p.getCoptype()))
							|| (StringUtils.isEmpty(khp.getCoptype()) && StringUtils.isEmpty(p
									.getCoptype()))) {
					} else
						continue;

					pay = p;
					break;
				}

				if (pay != null) {
					pay.setMoney(PrecisionUtils.doubleConvert(pay.getMoney() + je));
					pay.setAmount(PrecisionUtils.doubleConvert(pay.getMoney() / pay.getRate()));

					pay.setRemain_charge(pay.getMoney());

					newgroup = this.getAllotUseItemGroup(itemgroup.getOrder(), pay, true);
					if (newgroup.getItemsCount() <= 0) {
						newgroup = this.getAllotAllItemGroup(itemgroup.getOrder());
					}
					this.allotReturnKHPay(pay, newgroup);
				} else {
					pay = (OrderSellPayBean) oripay.clone();
					pay.setConsumers_id(null); // 扣回补现的项上面要清除顾客ID
					pay.setCoupon_group(khp.getCoupon_group());
					pay.setCoptype(khp.getCoptype());
					pay.setFlag("0");
					pay.setMoney(je);
					pay.setAmount(PrecisionUtils.doubleConvert(pay.getMoney() / pay.getRate()));
					pay.setRemain_charge(pay.getMoney());
					pay.setPaytype("KHTK");
					pay.setPaycode(khcode);
					pay.setPayname("扣回补现");
					pay.setPaymemo("虚拟退款项,用来冲抵扣回,不实际退款给顾客");
					pays.add(pay);
					pay.setRowno(pays.size());

					// 重新分摊扣回的退款金额
					this.allotReturnKHPay(pay, newgroup);
				}
			}

			OrderSellPayBean khpay = (OrderSellPayBean) khp.clone();
			// amount is money / rate, except that charging the full money reuses khp's own amount,
			// so no rounding drift remains; for single coupons money is je × the refund's rate.
			double khamount = PrecisionUtils.doubleConvert(je / khp.getRate());
			if (PrecisionUtils.doubleCompare(je, khp.getMoney(), 2) == 0) {
				khamount = khp.getAmount();
			}
			khpay.setMoney(0 - je);
			khpay.setAmount(0 - khamount);

			if (onebyone) { // 单张券一张张分摊的时候,金额以人民币计算
				khpay.setRate(pay.getRate());
				khpay.setAmount(0 - je);
				khpay.setMoney(0 - PrecisionUtils.doubleConvert(je * khpay.getRate()));
			}
			khpay.setFlag("3");
			khpay.setPaycode(pay.getPaycode());
			String desc = "被第[" + pay.getRowno() + "]行的退款项抵扣";
			if (StringUtils.isEmpty(khpay.getPaymemo()))
				khpay.setPaymemo(desc);
			else
				khpay.setPaymemo(khpay.getPaymemo() + ';' + desc);
			// The refund's 1-based rowno goes into coupon_trace_seqno; doCheckReturn later
			// rewrites it to that row's rownoid.
			khpay.setCoupon_trace_seqno(pay.getRowno());
			pays.add(khpay);
			khpay.setRowno(pays.size());

			// 分摊扣回的退款项
			this.allotReturnKHPay(khpay, itemgroup);

			if (oripay != null)
				pay = oripay;

			// remain_charge drops by the charged money, since khpay money is negative.
			pay.setRemain_charge(PrecisionUtils.doubleConvert(pay.getRemain_charge()
					+ khpay.getMoney()));

			// 剩余还需要扣回的钱
			je = PrecisionUtils.doubleConvert(khp.getMoney() - je);
			khp.setMoney(je);
			khp.setAmount(khp.getAmount() - khamount);

			if (je <= 0)
				break;
		}

		// 2.如果没有找到，则在原单没有的项,进行扣回
		if (!StringUtils.isEmpty(paycode) && khp.getMoney() > 0) {
			// 剩余还需要扣回的钱
			double je = khp.getMoney();
			OrderSellPayBean khpay = (OrderSellPayBean) khp.clone();
			double khamount = PrecisionUtils.doubleConvert(je / khp.getRate());
			if (PrecisionUtils.doubleCompare(je, khp.getMoney(), 2) == 0) {
				khamount = khp.getAmount();
			}
			khpay.setMoney(0 - je);
			khpay.setAmount(0 - khamount);
			khpay.setFlag("3");
			khpay.setPaycode(paycode);
			String desc = "没有退款项可供抵扣";
			if (StringUtils.isEmpty(khpay.getPaymemo()))
				khpay.setPaymemo(desc);
			else
				khpay.setPaymemo(khpay.getPaymemo() + ';' + desc);
			pays.add(khpay);
			khpay.setRowno(pays.size());

			// 分摊扣回的退款项
			this.allotReturnKHPay(khpay, itemgroup);

			// 已全部扣回
			khp.setMoney(0);
			khp.setAmount(0);
		}

		return khp;
	}

	/**
	 * New flag-3 deduction row whose paytype and paycode both equal type, at rate 1, with amount
	 * and money je rounded and a fresh rownoid. paycode equal to paytype is how other methods tell
	 * a standalone deduction from one charged against a refund.
	 */
	protected OrderSellPayBean createReturnKHPay(String type, String name, String desc, double je) {
		OrderSellPayBean pay = new OrderSellPayBean();
		pay.setFlag("3");
		pay.setPaytype(type);
		pay.setPaycode(type);
		pay.setPayname(name);
		pay.setPaymemo(desc);
		pay.setRate(1);
		pay.setAmount(PrecisionUtils.doubleConvert(je));
		pay.setMoney(PrecisionUtils.doubleConvert(je));
		pay.setRownoid(String.valueOf(UniqueID.getUniqueID()));
		return pay;
	}

	/**
	 * 把退款项按照行项进行分摊
	 */
	protected void allotReturnKHPay(OrderSellPayBean pay, EventCalcItemGroup itemgroup) {
		// 非找零金额被平分到各个明细项
		double ftzje = pay.getMoney() - pay.getOverage();
		if (PrecisionUtils.doubleCompare(ftzje, 0, 2) == 0)
			ftzje = pay.getAmount() - pay.getOverage();

		// 商品项排序后再分配
		CommonCalc.allotSortItems(itemgroup);

		double ftje = 0; // 已经分摊的金额
		for (int i = 0; i < itemgroup.getItemsCount(); i++) {
			OrderSellDetailBean sg = itemgroup.getItemsSellBean(i);
			List<OrderCopUsesAllotBean> coupon_uses = sg.getCoupon_uses();
			if (coupon_uses == null) {
				coupon_uses = new ArrayList<OrderCopUsesAllotBean>();
				sg.setCoupon_uses(coupon_uses);
			}

			double je = 0;
			if (i == itemgroup.getItemsCount() - 1) // 最后一个商品项上余额全部摊完
				je = PrecisionUtils.doubleConvert((Math.abs(ftzje) - ftje)
						* (ftzje < 0 ? -1 : 1));
			else // 每行计算结果均按照支付的比率进行分摊
				je = PrecisionUtils.doubleConvert(ftzje
						* (itemgroup.getItemsCalcCjj(i) / itemgroup.getHjcjj()));
			ftje = PrecisionUtils.doubleConvert(ftje + Math.abs(je)); // 记录每行的绝对值
			pay.setAlready_allot(true); // 本次卷已经分账，下次分账就不合进来

			OrderCopUsesAllotBean use = new OrderCopUsesAllotBean();
			use.setPay_rowno(pay.getRowno());
			use.setRownoid(pay.getRownoid());
			use.setPay_code(pay.getPaycode());
			use.setCoupon_group(pay.getCoupon_group());
			use.setCoupon_type(pay.getCoptype());
			use.setCoupon_class(pay.getCoupon_is_cash());
			use.setEvent_id(pay.getCoupon_event_id());
			use.setPolicy_id(pay.getCoupon_policy_id());
			use.setRownoid(pay.getRownoid());
			// Rows with zero money record the share only as oriamount; otherwise oriamount = share
			// / money × amount, converting back to the row's own unit. KH and KHTK paytypes are
			// marked in khflag.
			if (PrecisionUtils.doubleCompare(pay.getMoney(), 0, 2) == 0) {
				use.setOriamount(je);
				use.setAmount(0);
			} else {
				use.setAmount(je);
				use.setOriamount(PrecisionUtils.doubleConvert(je / pay.getMoney()
						* pay.getAmount()));
			}
			if (pay.getPaytype().endsWith("KH")) {
				use.setKhflag(pay.getPaytype());
			}

			// 匹配扣回
			if (pay.getPaytype().equalsIgnoreCase("KHTK")) {
				use.setKhflag(pay.getPaytype());
			}

			use.setFlag(pay.getFlag());
			coupon_uses.add(use);
		}
	}



    public ServiceResponse affirmreturn(final ServiceSession session, final JSONObject jsonparam) throws Exception {
        // 参数校验
        try {
            // Confirms a checked return from its cache id. A bill_detail, when sent, carries the
            // terminal's final lines and payments, which doAffirmReturn checks against the cached
            // calculation; the result passes through pushPopLose before it is returned.
            if (session == null) {
                return ServiceResponse.buildFailure(session, "50001");
            }
            if (StringUtils.isEmpty(jsonparam)) {
                return ServiceResponse.buildFailure(session, "50003");
            }
            // 计算数据缓存ID
            String calc_billid = DataUtils.getJsonData(jsonparam, "calc_billid", false, null);
            // 根据参数
            OrderMainBean ordermain = null;
            if (jsonparam.containsKey("bill_detail")) {
                ordermain = StorageUtils.parseBeanObject((JSONObject)jsonparam.get("bill_detail"), OrderMainBean.class);
                ordermain.setEnt_id(session.getEnt_id());
                if (StringUtils.isEmpty(ordermain.getMarket()) == true && StringUtils.isEmpty(session.getMarket()) == false) {
                    ordermain.setMarket(session.getMarket());
                }
            }
            ServiceResponse response = ServiceResponse.buildSuccess(null);
            // 执行计算过程
            CalcOutputBean out = doAffirmReturn(calc_billid, ordermain, response);
            if (out != null) {
                response.setData(out.pushPopLose(response));
            }
            return response;
        } catch (ServiceException ex) {
            getLogger().error(ex.getMessage(), ex);
            return ServiceResponse.buildFailure(session, ex.getErrorCode(), ex.getMessage(), ex.getErrorArgs());
        }
    }

    public CalcOutputBean doAffirmReturn(String calc_billid, OrderMainBean order, ServiceResponse response) throws Exception {
        // Reads the cached return, overlays the terminal's order when given, checks that it is
        // fully paid and not yet stored, reallocates payments whose allocations no longer add up,
        // caches it again, then reverses account operations when account payments exist and
        // consumes the payments. cache_timestamp is filled by the read and passed to the write.
        StringBuffer cache_timestamp = new StringBuffer();
        if (StringUtils.isEmpty(calc_billid)) {
            throw new ServiceException("50004", "{0} [{1}] is empty", new Object[] {"", "calc_billid"});
        }
        Object obj = getOrderCacheData(calc_billid, cache_timestamp);
        if (obj == null) {
            throw new ServiceException("88888", "[{0}] 订单计算数据不存在!", new Object[] {calc_billid});
        }
        OrderMainBean calc_order = (OrderMainBean)obj;
        boolean nokhzk = false;
        int Return_mode = getCalcConfig().getReturnMode();
        if (order != null && !StringUtils.isEmpty(order.getReturn_mode()))
            Return_mode = Integer.valueOf(order.getReturn_mode());
        if (Return_mode == 1 || Return_mode == 2)
            nokhzk = true;
        if (order != null) {
            calc_order.setOrder_transid(order.getOrder_transid());
            // 扣回订单相关信息需要保持跟原订单一样的数据
            if (!StringUtils.isEmpty(order.getBillno())) {
                // The terminal's billno fills a cached 0 or blank number; rounding overage and
                // change always come from the terminal.
                if (StringUtils.isEmpty(calc_order.getBillno()) || "0".equals(calc_order.getBillno())) {
                    calc_order.setBillno(order.getBillno());
                }
                calc_order.setSswr_overage(order.getSswr_overage());
                calc_order.setChange_pay(order.getChange_pay());
                // 校验原订单信息
                if (!StringUtils.isEmpty(order.getChannel())) {
                    // With a channel set, the terminal order is validated and compared with the
                    // cached one; differences abort with a description of them.
                    AbstractEntityBean.validateBean(order);
                    if (validateOrderMain(calc_order, order) == false) {
                        throw new ServiceException("50000", "[{0}]订单数据与计算数据不匹配! {1}", new Object[] {order.getBillno(),
                                        checkOrderDataDiff(order, calc_order)});
                    }
                }
            }
            if (order.getSell_details() != null && order.getSell_details().size() > 0) {
                validateSellDetails(order.getSell_details());
                for (int i = 0; i < order.getSell_details().size(); i++) {
                    OrderSellDetailBean sellitem = order.getSell_details().get(i);
                    // Lines at the same position must agree on flag, item and quantity to 4
                    // decimals; the message cites sale amounts. Terminal lines beyond the cached
                    // count are appended as they are.
                    if (calc_order.getSell_details() != null && i < calc_order.getSell_details().size()) {
                        OrderSellDetailBean item = calc_order.getSell_details().get(i);
                        if (sellitem.getFlag().equals(item.getFlag()) == false || sellitem.getItemcode().equals(item.getItemcode()) == false || PrecisionUtils.doubleCompare(sellitem.getQty(), item.getQty(), 4) != 0) {
                            throw new ServiceException("50000", "[{0}]订单第[{1}]行商品数据({2})与计算数据({3})不匹配!", new Object[] {order.getBillno(),
                                            i + 1, sellitem.getSale_amount(), item.getSale_amount()});
                        }
                        // 订单明细的优惠券使用
                        if (sellitem.getCoupon_uses() != null && sellitem.getCoupon_uses().size() > 0) {
                            // Terminal coupon uses replace the cached ones for that line.
                            item.setCoupon_uses(sellitem.getCoupon_uses());
                        }
                        // 外部传入的pop_details减免项,合并到已有记录的pop_details
                        if (sellitem.getPop_details() != null && sellitem.getPop_details().size() > 0) {
                            List<OrderSellPopBean> pop_list = null;
                            pop_list = item.getPop_details();
                            for (int k = 0; k < sellitem.getPop_details().size(); k++) {
                                OrderSellPopBean pop = sellitem.getPop_details().get(k);
                                // 只作用于GRANT、GRANTSY和AEONGRANTYH
                                if ("GRANT".equals(pop.getPop_policy_group()) || "GRANTSY".equals(pop.getPop_policy_group()) || "AEONGRANTYH".equalsIgnoreCase(pop.getPop_policy_group())) {
                                    // Only the three grant groups named above are merged, and only
                                    // when no existing detail has the same group, type and
                                    // discount to 2 decimals.
                                    boolean isexist = false;
                                    for (OrderSellPopBean sellpop : pop_list) {
                                        if (StringUtils.isEmpty(pop.getPop_policy_group()) == false && pop.getPop_policy_group().equals(sellpop.getPop_policy_group())) {// 当前团体
                                            if (StringUtils.isEmpty(pop.getPop_policy_type()) == false && pop.getPop_policy_type().equals(sellpop.getPop_policy_type())) {// 当前子团体类型
                                                if (PrecisionUtils.doubleCompare(pop.getDiscount_amount(), sellpop.getDiscount_amount(), 2) == 0) {// 当前金额
                                                    isexist = true;
                                                    break;
                                                }
                                            }
                                        }
                                    }
                                    if (isexist == false) {
                                        pop_list.add(pop);
                                    }
                                }
                            }
                            item.setPop_details(pop_list);
                        }
                    }
                    else {
                        List<OrderSellDetailBean> items = calc_order.getSell_details();
                        items.add(sellitem);
                    }
                }
            }
            // 订单支付点钞对冲
            if (order.getSell_payments() != null && order.getSell_payments().size() > 0) {
                validateSellPayments(order.getSell_payments());
                // 计算之前
                for (OrderSellPayBean pay : order.getSell_payments()) {
                    // Card change rows (flag 3 whose paytype differs from paycode) start with
                    // their absolute money as capacity; a missing rate is derived as money /
                    // amount.
                    if ("3".equals(pay.getFlag())) {
                        if (pay.getPaytype().equals(pay.getPaycode()) == false) {// 卡找补
                            pay.setRemain_charge(Math.abs(pay.getMoney()));
                            if (pay.getRate() <= 0) {
                                pay.setRate(PrecisionUtils.doubleConvert(pay.getMoney() / pay.getAmount(), 6));
                            }
                        }
                    }
                }
                // Each normal payment offsets change rows of the same paycode: change converted by
                // its rate is consumed, and remain_charge keeps what is left on both sides.
                // Example: a payment of 100 against change 30 at rate 1 clears the change and
                // leaves 70.
                for (OrderSellPayBean pay : order.getSell_payments()) {
                    if ("3".equals(pay.getFlag())) {
                        continue;
                    }
                    double saleje = pay.getMoney();// 订单金额
                    for (OrderSellPayBean p1 : order.getSell_payments()) {
                        if (!"3".equalsIgnoreCase(p1.getFlag()))
                            continue;
                        if (p1.getPaytype().equals(p1.getPaycode()))
                            continue;
                        if (!p1.getPaycode().equalsIgnoreCase(pay.getPaycode()))
                            continue; // 不是同一种支付
                        if (p1.getRemain_charge() <= 0.0)
                            continue; // 不存在找补了
                        double amount = PrecisionUtils.doubleConvert(p1.getRemain_charge() / p1.getRate());// 计算找补折券金额
                        if (PrecisionUtils.doubleCompare(saleje, amount, 2) >= 0) {// 卡全找补都被冲掉,
                            p1.setRemain_charge(0.0);
                            saleje = PrecisionUtils.doubleConvert(saleje - amount);// 剩余冲的金额
                        }
                        else { // 卡部分找补被冲掉,卡的找补还有
                            amount = PrecisionUtils.doubleConvert((amount - saleje) * p1.getRate());// 找补还剩余金额
                            p1.setRemain_charge(amount);
                            saleje = 0.0;
                        }
                        if (saleje <= 0)
                            break;
                    }
                    pay.setRemain_charge(saleje);// 冲减后的金额
                }

                // The terminal's payments replace the cached ones, and line allocations pointing
                // at a payment that no longer exists are dropped.
                calc_order.setSell_payments(order.getSell_payments());
                if (calc_order.getSell_payments() != null) {
                    for (int i = 0; i < calc_order.getSell_details().size(); i++) {
                        OrderSellDetailBean item = calc_order.getSell_details().get(i);
                        List<OrderCopUsesAllotBean> uses = item.getCoupon_uses();
                        if (uses != null) {
                            for (int j = 0; j < uses.size(); j++) {
                                boolean exist = false;
                                OrderCopUsesAllotBean use = uses.get(j);
                                for (int m = 0; m < calc_order.getSell_payments().size(); m++) {
                                    OrderSellPayBean pay = calc_order.getSell_payments().get(m);
                                    if (StringUtils.isEmpty(use.getRownoid())) {
                                        if (use.getPay_rowno() == pay.getRowno()) {
                                            exist = true;
                                            break;
                                        }
                                    }
                                    else {
                                        if (use.getRownoid().equals(pay.getRownoid())) {
                                            exist = true;
                                            break;
                                        }
                                    }
                                }
                                if (exist == false) {
                                    uses.remove(j);
                                    j--;
                                }
                            }
                        }
                    }
                }
            }
        }
        // After the overlay the return must have a real number and, for type 4, an original bill,
        // and calcRemainderPay must report nothing unpaid.
        if (StringUtils.isEmpty(calc_order.getBillno()) || "0".equals(calc_order.getBillno())) {
            throw new ServiceException("10000", "[{0}] 计算数据的订单号无效!", new Object[] {calc_billid});
        }
        if ("4".equals(calc_order.getInvoice_type()) && StringUtils.isEmpty(calc_order.getOriginal_billno())) {
            throw new ServiceException("50000", "退货订单必须指定原销售单号!", new Object[] {});
        }
        calc_order.calcRemainderPay();
        if (calc_order.getRemain_pay() > 0) {
            throw new ServiceException("50000", "[{0}]订单数据不完整,支付不足!", new Object[] {calc_order.getBillno()});
        }
        // 检查订单是否已经存在
        OrderSaveService ordersave = SpringBeanFactory.getBean("OrderSave", OrderSaveService.class);
        // Last duplicate check right before posting.
        if (ordersave.checkOrderExist(calc_order.getEnt_id(), calc_order.getBillno(), calc_order.getMarket())) {
            throw new ServiceException("99999", "[{0}]订单已存在,不能重复记账!", new Object[] {calc_order.getBillno()});
        }
        if (order != null) {
            if (order.getSell_payments() != null) { // 排除非正常付款对冲的元素, 清除KHTK项
                Map<String, EventCalcItemGroup> itemmap = null;
                OrderSellPayBean sytkpay = null;
                List<OrderSellPayBean> orderpays = calc_order.getSell_payments();
                // Each payment's allocation total is compared with money less overage; where they
                // differ, its allocations are rebuilt over the lines it used, the lines of an
                // earlier payment with the same group-type, or all lines. sytkpay records the
                // first non-deduction, non-KHTK payment outside groups 01 and 02.
                for (int n = 0; n < orderpays.size(); n++) {
                    OrderSellPayBean pay = orderpays.get(n);
                    // 寻找可接受顾客退款的系统支付
                    if ("3".equals(pay.getFlag()) == false && sytkpay == null && !"KHTK".equalsIgnoreCase(pay.getPaytype()) && !"02".equalsIgnoreCase(pay.getCoupon_group()) && !"01".equalsIgnoreCase(pay.getCoupon_group()))
                        sytkpay = pay;
                    EventCalcItemGroup itemgroup = null;
                    double je = 0;
                    for (int k = 0; k < calc_order.getSell_details().size(); k++) {
                        OrderSellDetailBean item = calc_order.getSell_details().get(k);
                        List<OrderCopUsesAllotBean> us = item.getCoupon_uses();
                        if (us == null || us.size() <= 0)
                            continue;
                        if (StringUtils.isEmpty(pay.getRownoid())) {
                            for (OrderCopUsesAllotBean u : us) {
                                if (u.getPay_rowno() == pay.getRowno()) {
                                    je = PrecisionUtils.doubleConvert(je + u.getAmount());
                                }
                            }
                        }
                        else {
                            for (OrderCopUsesAllotBean u : us) {
                                // 付款行号相等
                                if (nvl(u.getRownoid(), String.valueOf(UniqueID.getUniqueID())).equals(nvl(pay.getRownoid(), String.valueOf(UniqueID.getUniqueID())))) {
                                    je = PrecisionUtils.doubleConvert(je + u.getAmount());
                                }
                            }
                        }
                    }
                    if (PrecisionUtils.doubleCompare(je, pay.getMoney() - pay.getOverage(), 2) != 0) {
                        itemgroup = getAllotUseItemGroup(calc_order, pay, true);// 将付款行收款项数据从使用券中删除
                        // Rows whose money less overage is zero at 2 decimals are left without
                        // reallocation.
                        if (!(PrecisionUtils.doubleCompare(Math.abs(pay.getMoney() - pay.getOverage()), 0, 2) <= 0.001)) {
                            // 优先使用券和当前付款行的分组一样
                            // 规则1：券和付款方式一样
                            // 规则2：券具有按排除类型赠送的特性
                            String paykey = pay.getCoupon_group() + "-" + pay.getCoptype();
                            if (itemmap == null)
                                itemmap = new HashMap<String, EventCalcItemGroup>();
                            if (itemgroup.getItemsCount() > 0) {
                                if (itemmap.containsKey(paykey) == false)
                                    itemmap.put(paykey, itemgroup);
                            }
                            else {
                                if (itemmap.containsKey(paykey)) {
                                    itemgroup = itemmap.get(paykey);
                                }
                                else {
                                    // 所有项目均可用
                                    itemgroup = getAllotAllItemGroup(calc_order);
                                }
                            }
                            // 如果当前付款项为原券付款的话，则需要把优惠分摊到各种支付方式中去

                            if ("KHTK".equalsIgnoreCase(pay.getPaycode())) {
                                // A KHTK payment and every payment after it are taken out and
                                // turned into deductions charged against group 02, then group 03,
                                // then the first system payment (or SYTK), after which the scan
                                // stops.
                                List<OrderSellPayBean> khtkpays = new ArrayList<OrderSellPayBean>();
                                // 把当前及其后的付款都移出,逐笔退给顾客
                                for (; n < orderpays.size(); n++) {
                                    khtkpays.add(orderpays.get(n));
                                    orderpays.remove(n);
                                    n--;
                                }
                                for (OrderSellPayBean tkpay : khtkpays) {
                                    // 先按02组退回，再按03组退回，最后退回系统支付
                                    OrderSellPayBean khpay = createReturnKHPay(tkpay.getPaytype(), tkpay.getPayname(), tkpay.getPaymemo(), Math.abs(tkpay.getMoney()));
                                    khpay = this.chargeReturnKHPay(orderpays, null, "02", null, itemgroup, khpay);
                                    // 还有剩余则按03组退回
                                    if (khpay.getMoney() > 0) {
                                        khpay = this.chargeReturnKHPay(orderpays, null, "03", null, itemgroup, khpay);
                                    }
                                    // 还有剩余则退回系统支付
                                    if (khpay.getMoney() > 0) {
                                        String paycode = "SYTK"; // 找不到系统收款默认值
                                        if (sytkpay != null)
                                            paycode = sytkpay.getPaycode(); // 使用找到的第一笔系统支付
                                        this.chargeReturnKHPay(orderpays, paycode, null, null, itemgroup, khpay);
                                    }
                                }
                                break;
                            }
                            else {
                                this.allotReturnKHPay(pay, itemgroup);
                                // A reallocated row with zero amount gets a memo marking it as
                                // ignorable.
                                if (PrecisionUtils.doubleCompare(Math.abs(pay.getAmount()), 0, 2) == 0) {
                                    pay.setPaymemo("忽略项");
                                }
                            }
                        }
                    }
                    else {
                        itemgroup = getAllotUseItemGroup(calc_order, pay, false);
                    }
                }
            }
            // Cached again under the same id with the timestamp from the read.
            calc_billid = setOrderCacheData(calc_billid, calc_order.clone(), cache_timestamp);// 再次写缓存
            if (StringUtils.isEmpty(calc_billid))
                throw new ServiceException("10000", "扣回计算数据缓存失败!", new Object[] {});
        }
        boolean exist_accnt = false;
        if (calc_order.getSell_payments() != null) {
            for (OrderSellPayBean pay : calc_order.getSell_payments()) {
                // Account payments trigger a check whether operations 01, 04 or 15 already exist
                // for this order; if so, consumption runs as REPEAT instead of the transaction
                // type. doReverse runs in either case.
                if (CouponUseImpl.isAccountPayment(pay)) {
                    exist_accnt = true;
                    break;
                }
            }
        }
        // 标记是否需要加锁,已处理过的交易按重复处理
        boolean needlock = true;
        // 券和账务处理
        CouponUseImpl accntuse = CouponUseImpl.getInstance();
        if (exist_accnt) {
            JSONObject param = new JSONObject();
            param.put("channel_id", calc_order.getChannel());
            param.put("orderno", calc_order.getBillno());
            param.put("op", "01,04,15");
            String paramstr = param.toJSONString();
            ServiceResponse resp = AccntAccessImpl.getInstance().checkorderopexists(calc_order.getEnt_id(), paramstr);
            JSONObject json = (JSONObject)resp.getData();
            if (json != null && json.containsKey("isexist") && "Y".equalsIgnoreCase(json.getString("isexist"))) {
                needlock = false;
                getLogger().info("AffirmReturn CheckOrderOPExist is already exist, consume repeat!");
            }
            accntuse.doReverse(calc_order, resp);
        }
        // 消费
        String transtype = "0";
        // The transaction type is 0, followed by |transid when the order has one.
        if (!StringUtils.isEmpty(calc_order.getOrder_transid()))
            transtype = transtype + "|" + calc_order.getOrder_transid();
        JSONArray accnts = new JSONArray();
        accntuse.doConsumeByReturn(calc_billid, calc_order.getEnt_id(), calc_order.getBillno(), calc_order.getChannel(), needlock ? transtype : "REPEAT", calc_order.getSell_payments(), null, accnts);
        CalcOutputBean output = new CalcOutputBean();
        output.setCalc_billid(calc_billid);
        output.setBill_detail(calc_order.clearCalcCacheData());
        // 有账户类活动数据时写入缓存
        if (!StringUtils.isEmpty(accnts) && accnts.size() > 0) {
            // Account data produced by consumption is cached with lifetime 3600 under the bill id
            // plus -GAINS, where docancelsuborder reads it.
            CacheUtils.getCacheUtils().putData(calc_billid.concat("-GAINS"), accnts, 3600);
        }
        return output;
    }

    /**
     * Collects the lines holding allocations of pay (by rownoid, or rowno when the payment has
     * none), weighting each by its sale amount minus allocations to other payments; with deluse
     * the matched allocations are removed. Lines with poptag Y are left out. Example: sale 100
     * with 30 on other payments weighs 70.
     */
    protected EventCalcItemGroup getAllotUseItemGroup(OrderMainBean calc_order, OrderSellPayBean pay, boolean deluse) {
        EventCalcItemGroup itemgroup = new EventCalcItemGroup();
        itemgroup.setOrder(calc_order);
        for (int i = 0; i < calc_order.getSell_details().size(); i++) {
            OrderSellDetailBean sg = calc_order.getSell_details().get(i);
            if ("Y".equals(sg.getPoptag()))
                continue; // 优惠的商品不可参与使用券小计
            List<OrderCopUsesAllotBean> uses = sg.getCoupon_uses();
            if (uses != null) {
                boolean exist = false;
                for (int j = 0; j < uses.size(); j++) {
                    OrderCopUsesAllotBean use = uses.get(j);
                    if (StringUtils.isEmpty(pay.getRownoid())) {
                        if (use.getPay_rowno() == pay.getRowno()) {
                            use.setPay_code(pay.getPaycode());
                            if (deluse) {
                                uses.remove(j);
                                j--;
                            }
                            exist = true;
                        }
                    }
                    else {
                        if (nvl(use.getRownoid(), String.valueOf(UniqueID.getUniqueID())).equals(nvl(pay.getRownoid(), String.valueOf(UniqueID.getUniqueID())))) {
                            use.setPay_code(pay.getPaycode());
                            if (deluse) {
                                uses.remove(j);
                                j--;
                            }
                            exist = true;
                        }
                    }
                }
                if (exist) {
                    Double yftje = 0.0;
                    Double wftje = 0.0;
                    for (int j = 0; j < uses.size(); j++) {
                        OrderCopUsesAllotBean use = uses.get(j);
                        if (StringUtils.isEmpty(pay.getRownoid())) {
                            if (use.getPay_rowno() != pay.getRowno()) {
                                yftje = PrecisionUtils.add(yftje, use.getAmount());
                            }
                        }
                        else {
                            if (nvl(use.getRownoid(), String.valueOf(UniqueID.getUniqueID())).equals(nvl(pay.getRownoid(), String.valueOf(UniqueID.getUniqueID()))) == false)
                                yftje = PrecisionUtils.add(yftje, use.getAmount());
                        }
                    }
                    wftje = PrecisionUtils.doubleConvert(calc_order.getSell_details().get(i).getSale_amount() - yftje);
                    itemgroup.addItems(-1, i, 0, wftje);
                    itemgroup.setHjcjj(PrecisionUtils.doubleConvert(itemgroup.getHjcjj() + wftje));
                }
            }
        }
        return itemgroup;
    }

    /**
     * Finds the payment with the allocation's rownoid, case-insensitively; null when none.
     */
    private OrderSellPayBean getMatchSalePay(OrderMainBean calc_order, OrderCopUsesAllotBean use) {
        if (calc_order.getSell_payments() == null || calc_order.getSell_payments().size() <= 0)
            return null;
        for (int i = 0; i < calc_order.getSell_payments().size(); i++) {
            if (calc_order.getSell_payments().get(i).getRownoid() != null && calc_order.getSell_payments().get(i).getRownoid().equalsIgnoreCase(use.getRownoid()))
                return calc_order.getSell_payments().get(i);
        }
        return null;
    }



	/**
	 * Weighs every line with positive sale amount and poptag other than Y by what is not yet
	 * allocated; fully allocated lines (within 0.0001) are left out. On a return (type 4) only
	 * allocations to flag-2 payments count as allocated; on other orders all do.
	 */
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
		// Exchange return in one call: runs doCheckReturn without deductions, overlays the
		// terminal's promotions, coupon uses, gains and payments when the terminal sent
		// fully-paying payments, consumes coupon payments, then issues gains. If issuing fails,
		// consumption is undone with type 1 and the error rethrown.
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
			// Terminal data counts only when payments exist and calcRemainderPay reports nothing
			// owed; this is decided before doCheckReturn changes the order.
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
					// The request is parsed again because doCheckReturn changed ordermain;
					// terminal line data is copied by position.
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
		// Resets a return: for any type other than 1 the coupon uses of the return bill are
		// reversed first; the order is deleted in either case.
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
			OrderSaveService ordersave = SpringBeanFactory.getBean("OrderSave",
					OrderSaveService.class);
			ordersave.deleteOrder(session.getEnt_id(), billno, null);

			// 构建返回对象
			return ServiceResponse.buildSuccess(null);
		} catch (ServiceException ex) {
			getLogger().error(ex.getMessage(), ex);
			return ServiceResponse.buildFailure(session, ex.getErrorCode(), ex.getMessage(), ex.getErrorArgs());
		}
	}

	// 零售单取消
	public ServiceResponse ordercancel(ServiceSession session, JSONObject jsonparam) throws Exception {

		// Cancels a sale (type 0) or undoes a cancellation (other types). Cancelling loads the
		// order, refuses one already cancelled, reverses account operations with op XSQX, then
		// sets status C keeping the old status; if the update fails, the reversal is undone with
		// op 12 and the error rethrown. Undoing replays op 12 and restores last_invoice_status
		// when the order is cancelled.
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
			// withgain loads the order with its gains and returns them beside the message.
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
				OrderSaveService ordersave = SpringBeanFactory.getBean("OrderSave",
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
				// corp_id comes from the first line's mana_unit, or from the order's when it has
				// no lines.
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
					ordersave = SpringBeanFactory.getBean("OrderSave", OrderSaveService.class);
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
				OrderSaveService ordersave = SpringBeanFactory.getBean("OrderSave",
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

		// Offline variant: a cancellation is only recorded through takeOrderCancel for later
		// processing. Undoing one either marks an unsent record as reversed (nsta 2022,
		// exec_status Y) or records a new cancel entry with this type; no record at all needs
		// nothing.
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
			OrderSaveService ordersave = SpringBeanFactory.getBean("OrderSave",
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
		// Finds one sale by market, terminal and invoice number within the session's enterprise,
		// with optional type, customer, customer type and one-day sale date filters; the literal
		// string null filters for blank customer or type. DataAccessUtils.singleResult gives null
		// for no row and throws when several rows match.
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
		List<Object> args = new ArrayList<Object>();
		String newsql = "select billno, market,term_no,term_invoiceno,ought_pay,fact_pay,sale_date,invoice_type,invoice_status,consumers_id From saleorders where market=? and term_no=? and term_invoiceno=? and ent_id="+session.getEnt_id();
		args.add(jsonparam.getString("mktid"));
		args.add(jsonparam.getString("term_no"));
		args.add(jsonparam.getString("term_invoiceno"));
		if (!StringUtils.isEmpty(jsonparam.get("invoice_type"))) {
			newsql += " and invoice_type=?";
			args.add(jsonparam.getString("invoice_type"));
		}
		if (!StringUtils.isEmpty(jsonparam.get("consumers_id"))) {
			if ("null".equals(jsonparam.get("consumers_id"))) {
				newsql += " and (consumers_id is null or consumers_id='')";
			} else {
				newsql += " and consumers_id=?";
				args.add(jsonparam.getString("consumers_id"));
			}
		}
		if (!StringUtils.isEmpty(jsonparam.get("consumers_type"))) {
			if ("null".equals(jsonparam.get("consumers_type"))) {
				newsql += " and (consumers_type is null or consumers_type='')";
			} else {
				newsql += " and consumers_type=?";
				args.add(jsonparam.getString("consumers_type"));
			}
		}
		if (!StringUtils.isEmpty(jsonparam.get("sale_date"))) {
			newsql += " and sale_date >=" + jsonparam.get("sale_date") + " and sale_date < "
					+ DataUtils.Add_Days(jsonparam, "sale_date", 1);
		}
		JdbcTemplate jdbc = new JdbcTemplate(db.getSqlSessionFactory().getConfiguration().getEnvironment().getDataSource());
		Map<String, Object> map = DataAccessUtils.singleResult(jdbc.queryForList(newsql, args.toArray()));
		JSONObject json = new JSONObject();
		json.put("saleorders", map);
		return ServiceResponse.buildSuccess(json);

	}

	// 将指定小票的订单状态更新为R
	public ServiceResponse uptXXBL(ServiceSession session, JSONObject jsonparam) {
		// Sets status R and tmdd (current epoch seconds) on the listed bills of the session's
		// enterprise; the storage handle is destroyed in finally whether or not the update fails.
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
			return ServiceResponse.buildFailure(session, "10000", "更新订单状态失败:{0}", new Object[] { e.getMessage() });
		} finally {
			if (storage != null) {
				storage.destroy();
			}
		}
		return ServiceResponse.buildSuccess(null);
	}


	   /**
	    * 取小票信息
	    */
	   public ServiceResponse getSaleordersInfo(ServiceSession session, JSONObject jsonparam) throws Exception{
		   // Lists sales with their GIFT gain totals, grouped per bill and policy and filtered by
		   // customer, date, terminal, market and invoice number; the date filter's form depends
		   // on the storage's database type.
		   if(session==null) return ServiceResponse.buildFailure(session,"50001");
		   if(StringUtils.isEmpty(jsonparam)) return ServiceResponse.buildFailure(session,"50003"); 
		   
		   SqlSessionTemplate db = getStorageOperations(FMybatisTemplate.class).getSqlSessionTemplate();
		   
		   String newsql = "select saleorders.billno,policy_id, fact_pay,sum(amount) orderamount,consumers_id,term_invoiceno,market,term_no,ought_pay,saleorders.sale_date,invoice_type,invoice_status"
				   		 + " From saleorders,saleordergains"
				   		 + " where saleorders.billno = saleordergains.billno and saleorders.ent_id='"+session.getEnt_id()+"'"
				   		 + " and coupon_type='GIFT'" ;
				   		 
		   //参数值中的单引号转义后再拼入SQL
		   if(!StringUtils.isEmpty(jsonparam.get("cid"))) newsql += " and consumers_id='"+String.valueOf(jsonparam.get("cid")).replace("'", "''")+"'" ;
		   if(!StringUtils.isEmpty(jsonparam.get("sale_date"))) {
			   if(getStorageOperations(FMybatisTemplate.class).getDBType() == QueryExtractor.DBTYPE.ORACLE){
				   newsql += " and saleorders.sale_date like (to_date('"+String.valueOf(jsonparam.get("sale_date")).replace("'", "''")+"','yyyy-MM-dd'))" ;
			   }else if (getStorageOperations(FMybatisTemplate.class).getDBType() == QueryExtractor.DBTYPE.MYSQL){
				   SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
				   Date tomorrow = sdf.parse(jsonparam.get("sale_date").toString());
				   tomorrow = DateUtils.addDays(tomorrow, 1);
				   String tomorrow_str = sdf.format(tomorrow);
				   newsql +=" and saleorders.sale_date >='"+String.valueOf(jsonparam.get("sale_date")).replace("'", "''")+"' and saleorders.sale_date < '"+tomorrow_str+"'" ;
			   }
		   }
		   
		   if(!StringUtils.isEmpty(jsonparam.get("kuanji"))) newsql += " and term_no='"+String.valueOf(jsonparam.get("kuanji")).replace("'", "''")+"'" ;
		   if(!StringUtils.isEmpty(jsonparam.get("mktid"))) newsql += " and saleorders.market ='"+String.valueOf(jsonparam.get("mktid")).replace("'", "''")+"'" ;
		   if(!StringUtils.isEmpty(jsonparam.get("invno"))) newsql += " and term_invoiceno='"+String.valueOf(jsonparam.get("invno")).replace("'", "''")+"'" ;
		   newsql += " group by saleorders.billno,policy_id, fact_pay,consumers_id,term_invoiceno,market,term_no,ought_pay,saleorders.sale_date,invoice_type,invoice_status" ;

		   List<Map<String, Object>> map = db.selectList("mybatis.sql.select", newsql);

		   JSONObject json = new JSONObject();
		   json.put("saleorders", map);
	
		   return ServiceResponse.buildSuccess(json);
	   }
	    
	   
	   /**
	    * 取小票中的小票金额
	    */
	   public ServiceResponse getSaleordergainsInfo(ServiceSession session, JSONObject jsonparam) throws Exception{
		   // Sums VALIDAMT GIFT gains per policy for the listed bills, largest first; quoteInList
		   // turns the comma list into quoted SQL literals.
		   if(session==null) return ServiceResponse.buildFailure(session,"50001");
		   if(StringUtils.isEmpty(jsonparam)) return ServiceResponse.buildFailure(session,"50003");
		   
		   if(StringUtils.isEmpty(jsonparam.get("bills"))) return ServiceResponse.buildFailure(session,"50000", "{0} {1} 为空",new Object[]{"","小票金额"});
		   
		   SqlSessionTemplate db = getStorageOperations(FMybatisTemplate.class).getSqlSessionTemplate();

		   String newsql = "select policy_id,amt from (select to_char(policy_id) policy_id, sum(amount) amt  from  ompevent.saleordergains where coupon_group = 'VALIDAMT' and coupon_type = 'GIFT'  and  billno in ("+quoteInList(jsonparam.getString("bills"))+") group by policy_id) order by amt desc";
		   List<Map<String, Object>> map = db.selectList("mybatis.sql.select", newsql);

		   JSONObject json = new JSONObject();
		   json.put("ordergains", map);
	
		   return ServiceResponse.buildSuccess(json);
	   }
	   
	   public ServiceResponse cpfcheckreturn(ServiceSession session, JSONObject jsonparam) throws Exception {
		   // Runs doCheckReturn, then reshapes the result: gain take-backs charged to SYTK (except
		   // group 05) get a matching positive 0666 row, group 02 coupon payments are summed per
		   // type into added and deducted totals, and payments are split into refunds per
		   // isReturnPay and the rest, which is cached under OMP:KHPAY plus the calc id.
		   try {
			   if(session==null) return ServiceResponse.buildFailure(session,"50001");
			   if(StringUtils.isEmpty(jsonparam)) return ServiceResponse.buildFailure(session,"50003");
		     
			   //参数转Bean对象
			   OrderMainBean ordermain = null;
			   if(jsonparam.containsKey("bill_detail")) ordermain = StorageUtils.parseBeanObject((JSONObject)jsonparam.get("bill_detail"),OrderMainBean.class);
			   else                                     ordermain = StorageUtils.parseBeanObject(jsonparam,OrderMainBean.class);
			   
			   ordermain.setEnt_id(session.getEnt_id());
		       if(StringUtils.isEmpty(ordermain.getMarket()) && !StringUtils.isEmpty(session.getMarket())) ordermain.setMarket(session.getMarket()) ;
		       
		       //获取计算模式
		       String calc_mode = jsonparam.get("calc_mode").toString();
		       
		       //判断是否扣率
		       boolean iskh = true;
		       if("NOKH".equalsIgnoreCase(ordermain.getOriginal_mode())) iskh = false;
			   ServiceResponse response = ServiceResponse.buildSuccess(null);
			   CalcOutputBean out = doCheckReturn(ordermain ,iskh , response, calc_mode);

			   Object obj=null;
			   OrderMainBean calc_order = null;
			   OrderMainBean ori_order = null;
			   String calc_billid = out.getCalc_billid() ;
			   StringBuffer cache_timestamp = new StringBuffer();
			   Boolean partth = false;
			   double addcouponamt = 0;
			   double deccouponamt = 0;
			   if(!StringUtils.isEmpty(ordermain.getSell_details().get(0).getOriginal_billno())){
				   String oribillno = ordermain.getSell_details().get(0).getOriginal_billno();
				   boolean noexisterr = true;
				   OrderSaveService ordersave = SpringBeanFactory.getBean("OrderSave", OrderSaveService.class) ;
				   ori_order = ordersave.loadOrderFromHistory(ordermain.getEnt_id(),oribillno,noexisterr,ordermain.getMarket());
				   partth = isPartRefund(ordermain ,ori_order);
				   obj = getOrderCacheData(calc_billid, cache_timestamp) ;
				   if(obj == null) throw new ServiceException("88888","[{0}] 订单计算数据不存在!",new Object[]{calc_billid});
				   
				   // 转化为业务对象
				   calc_order =  (OrderMainBean) obj ;
                   Map<String,Double> listcoupon = new HashMap<String,Double>();
				   // size() is read each pass, so rows added here are also visited; they are
				   // neither FQKH nor coupon payments and add nothing further.
				   for(int i=0;i<calc_order.getSell_payments().size();i++){
					   OrderSellPayBean sellpay = calc_order.getSell_payments().get(i);
					   if((sellpay.getPaytype().equals("FQKH") || sellpay.getPaytype().equals("JFKH")) && "3".equals(sellpay.getFlag()) && sellpay.getPaycode().equalsIgnoreCase("SYTK") && !"05".equals(sellpay.getCoupon_group())){
						   //新增一条支付方式
						   OrderSellPayBean paynew = new OrderSellPayBean();
						   paynew.setAmount(-sellpay.getMoney());
						   paynew.setFlag("2");
						   paynew.setMoney(-sellpay.getMoney());
						   paynew.setOverage(0);
						   paynew.setPaycode("0666");
						   paynew.setPayname("返券扣回");
						   paynew.setPayno("");
						   paynew.setPaytype("1");
						   paynew.setRate(1);
						   paynew.setRowno(calc_order.getSell_payments().size() + 1);
						   paynew.setRownoid(String.valueOf(UniqueID.getUniqueID()));
						   calc_order.getSell_payments().add(paynew);
					   }
					   if(isCouponPayment(sellpay)){
						   double amt = sellpay.getAmount();
						   if(listcoupon.containsKey(sellpay.getCoptype())){
							   amt = PrecisionUtils.add(amt ,listcoupon.get(sellpay.getCoptype()));
						   }
						   listcoupon.put(sellpay.getCoptype(),amt);
					   }
				   }

				   for (Map.Entry<String, Double> entry : listcoupon.entrySet()) {  
					   if(entry.getValue() > 0) addcouponamt = PrecisionUtils.add(addcouponamt,entry.getValue());
					   else                     deccouponamt = PrecisionUtils.add(deccouponamt,entry.getValue());
				   }
                  
				   //累赠退货券不进行续赠
				   if(partth){
					   // On a partial return, coupon types of group 02 and 05 rows other than FQKH
					   // are blanked.
					   for(int i=0;i<calc_order.getSell_payments().size();i++){
						   OrderSellPayBean sellpay = calc_order.getSell_payments().get(i);
						   if(StringUtils.isEmpty(sellpay.getCoupon_group())) continue;
						   if(sellpay.getPaytype().equalsIgnoreCase("FQKH")) continue;
						   if(sellpay.getCoupon_group().equals("05") || sellpay.getCoupon_group().equals("02")){
							   sellpay.setCoptype("");//累赠退货券清空删除标记
						   }
					   }
				   }

				   calc_billid  = setOrderCacheData(calc_billid , calc_order.clone(),null);
				   out.setBill_detail(calc_order);

			   }
			   JSONObject responsedata = new JSONObject();

			   List<OrderCopUsesAllotBean> coupon_uses_all = new ArrayList<OrderCopUsesAllotBean>();
			   for(int j=0;j<out.getBill_detail().getSell_details().size();j++){
		           OrderSellDetailBean sellitem = out.getBill_detail().getSell_details().get(j);
		           List<OrderCopUsesAllotBean> coupon_uses = sellitem.getCoupon_uses();
		           if (coupon_uses != null) {
		        	   List<OrderCopUsesAllotBean> uses = new ArrayList<OrderCopUsesAllotBean>();
		        	   for (OrderCopUsesAllotBean use : coupon_uses) {
		        		   for(int i=0;i<out.getBill_detail().getSell_payments().size();i++){
		        			   OrderSellPayBean pay = out.getBill_detail().getSell_payments().get(i) ;
		        			   if(use.getRownoid().equals(pay.getRownoid())){
		        				   // On a partial return no allocation and no payment is reported
		        				   // as a refund; everything goes to the cached remainder list.
		        				   if(isReturnPay(pay.getFlag(),pay.getPaycode() , pay.getPaytype()) && !partth){
		        					   uses.add(use);
		        				   }
		        			   }
		        		   }
		        	   }
		        	   coupon_uses_all.addAll(uses);
	               }
		       }
			   if(coupon_uses_all==null) coupon_uses_all = new ArrayList<OrderCopUsesAllotBean>();
			   responsedata.put("coupon_uses", coupon_uses_all);
			   
			   //扣率金额处理
	           double khje = 0d;
	           JSONArray khlist = new JSONArray();
	           List<OrderSellPayBean> returnpay = new ArrayList<OrderSellPayBean>();
	           List<OrderSellPayBean> khpay = new ArrayList<OrderSellPayBean>();
	           if(out.getBill_detail().getSell_payments()!=null && out.getBill_detail().getSell_payments().size()>0){
	        	   for(int i=0;i<out.getBill_detail().getSell_payments().size();i++){
	        		   OrderSellPayBean pay = out.getBill_detail().getSell_payments().get(i);
					   // Deduction rows charged against another code (flag 3, paytype ending KH,
					   // paycode different) are summed and listed.
					   if("3".equals(pay.getFlag()) && pay.getPaytype().endsWith("KH") && !pay.getPaycode().equals(pay.getPaytype())){
		        		   khje = PrecisionUtils.add(khje,pay.getMoney())  ; 
		        		   JSONObject kh = new JSONObject();
		        		   kh.put("coptype", pay.getCoptype());
		        		   kh.put("copname", pay.getPayname());
		        		   kh.put("money", pay.getMoney());
		        		   kh.put("amount", pay.getAmount());
		        		   khlist.add(kh);
		        	   }
					   if(isReturnPay(pay.getFlag() , pay.getPaycode() , pay.getPaytype())&& !partth ){//退货支付方式添加
						   returnpay.add(pay);
					   }else{
						   khpay.add(pay);
					   }
	        	   }
	           }
	           
	           if(khpay.size() > 0){
	        	   String  key = "OMP:KHPAY:".concat(out.getCalc_billid());
	        	   CacheUtils.getCacheUtils().putData(key, khpay, getOrderCacheTime());
	           }
	           
			   responsedata.put("sell_payments", returnpay);
			   responsedata.put("calc_billid", out.getCalc_billid());
			   //「购物用券」显示合计
			   responsedata.put("addcouponamt", addcouponamt);
			   //「退货用券」显示合计
			   responsedata.put("deccouponamt", -1 * deccouponamt);
			   responsedata.put("original_billno", out.getBill_detail().getOriginal_billno());
			   response.setData(responsedata);
			   return response;
			 }catch(ServiceException ex){
			   getLogger().error(ex.getMessage() , ex);
			   return ServiceResponse.buildFailure(session,ex.getErrorCode(),ex.getMessage(),ex.getErrorArgs());
		   }
	   }
	   
	   /**
	    * Splits on commas, trims, strips one pair of enclosing single quotes (undoubling inner
	    * ones), then re-quotes each value with inner quotes doubled. Example: a,'b' becomes
	    * 'a','b'.
	    */
	   private String quoteInList(String values){
		   StringBuilder sb = new StringBuilder();
		   for(String item : values.split(",")){
			   String v = item.trim();
			   if(v.length() >= 2 && v.startsWith("'") && v.endsWith("'")) v = v.substring(1, v.length() - 1).replace("''", "'");
			   if(sb.length() > 0) sb.append(",");
			   sb.append("'").append(v.replace("'", "''")).append("'");
		   }
		   return sb.toString();
	   }
	   
	   /**
	    * True only for customer coupon payments of group 02.
	    */
	   protected boolean isCouponPayment(OrderSellPayBean pay){
			if((StringUtils.isEmpty(pay.getConsumers_id())) || (StringUtils.isEmpty(pay.getCoupon_group())) || (StringUtils.isEmpty(pay.getCoptype()))) return false;
			if(pay.getCoupon_group().equalsIgnoreCase("02")) return true;//只判断累赠退货券使用02标识
			else return false;
	   }
	   
	   protected Object nvl(Object obj){
			return nvl(obj,null);
	   }

	   /**
	    * Blank values per StringUtils.isEmpty become def, or "" when def is blank too; strings are
	    * trimmed, other objects returned as they are.
	    */
	   protected Object nvl(Object obj,Object def){
			if(StringUtils.isEmpty(obj)){
				if(StringUtils.isEmpty(def)) return "";
				return def;
			}
			if(obj instanceof String) return ((String)obj).trim();
			else return obj ;
	   }
	   
	   //退货支付列表
	   public boolean isReturnPay(String flag,String paycode,String paytype){//退货支付方式
		   // True only for non-deduction rows whose paycode is not SYTK and, among deduction rows,
		   // those charged against a code other than SYTK and other than their own type, FQKH
		   // excepted; flag 4 rows are never refunds.
		   if(paytype.equals("FQKH") && "3".equals(flag) && !paytype.equals(paycode)){
			   return false;
		   }
		   if(flag.equals("4")){
			  return false;//分摊不退回
		   }
		   
		   if(!flag.equals("3") && !paycode.equals("SYTK")){
			  return true; 
		   }else if(flag.equals("3") && !paycode.equals("SYTK") && !paycode.equals(paytype)){
			   return true;
		   }else if(flag.equals("3") && paycode.equals("SYTK") && !paycode.equals(paytype)){
			   if(paytype.equals("YQKH") || paytype.equals("YJKH") || paytype.equals("DKKH")){
				   return false;
			   }
			   
		   }
		   return false ;
	   }
	   
	   
	   public ServiceResponse cpfreturn(ServiceSession session, JSONObject jsonparam) throws Exception {
		   // Return by original terminal and invoice number: searchinvno resolves the sale's
		   // billno, which every line takes, then cpfcheckreturn runs. Its refund rows are cached
		   // under OMP:RTNPAY plus the calc id and replaced in the answer by one total row, to
		   // which every reported allocation is repointed.
		   try {
			   if(session==null) return ServiceResponse.buildFailure(session,"50001");
			   if(StringUtils.isEmpty(jsonparam)) return ServiceResponse.buildFailure(session,"50003");
		      
			   //参数转Bean对象
			   String original_invoiceno = jsonparam.containsKey("original_invoiceno") ? jsonparam.getLong("original_invoiceno").toString() : null ;
			   String original_termno = jsonparam.containsKey("original_termno") ? (String)jsonparam.get("original_termno") : null ;
			   OrderMainBean ordermain = null ;
			   if(jsonparam.containsKey("bill_detail")) ordermain = StorageUtils.parseBeanObject((JSONObject)jsonparam.get("bill_detail"),OrderMainBean.class) ;
			   else                                     ordermain = StorageUtils.parseBeanObject(jsonparam,OrderMainBean.class) ;
				  
			   ordermain.setEnt_id(session.getEnt_id());
			   if(StringUtils.isEmpty(ordermain.getMarket()) && !StringUtils.isEmpty(session.getMarket())) ordermain.setMarket(session.getMarket()) ;
			   if(StringUtils.isEmpty(original_invoiceno)) throw new ServiceException("10000","{0} is NULL ",new Object[]{"original_invoiceno"});
		       if(StringUtils.isEmpty(original_termno)) throw new ServiceException("10000","{0} is NULL ",new Object[]{"original_termno"});
			
		       JSONObject newparam = new JSONObject();
			   newparam.put("mktid", ordermain.getMarket());
			   newparam.put("term_no", original_termno);
			   newparam.put("term_invoiceno", original_invoiceno);
			   JSONObject json = (JSONObject)searchinvno(session, newparam).getData();
	  		  
			   if(json == null) throw new ServiceException("50000","门店号{0} 终端号{1} 流水号{2} 的小票不存在 ！",new Object[]{ordermain.getMarket() , original_termno , original_invoiceno });
			   if(json.get("saleorders") == null) throw new ServiceException("50000","门店号{0} 终端号{1} 流水号{2} 的小票不存在 ！",new Object[]{ordermain.getMarket() , original_termno , original_invoiceno });
			   
			   @SuppressWarnings("unchecked")
			   Map<String ,Object> saleorder = (Map<String ,Object> )json.get("saleorders");
			   
			   String billno = saleorder.get("billno").toString();
			   ordermain.setOriginal_billno(billno);
				  
			   for(OrderSellDetailBean sellitem : ordermain.getSell_details()){
				   sellitem.setOriginal_billno(billno);
			   }  
			   
			   JSONObject jsonparamnew = new JSONObject();
			   JSONObject billdetail = (JSONObject) JSONObject.toJSON(ordermain) ;
			   jsonparamnew.put("bill_detail", billdetail);
			   jsonparamnew.put("calc_mode", "0");

			   ServiceResponse response = cpfcheckreturn(session, jsonparamnew);
			   // A failure response from cpfcheckreturn is rethrown with its data as message.
			   if(!ServiceResponse.SUCCESS.equals(response.getReturncode())) throw new ServiceException("10000",response.getData().toString(),new Object[0]);
			   List<Object> retpaylist = (List<Object>) ((JSONObject)response.getData()).getJSONArray("sell_payments");
			   List<OrderSellPayBean> returnpay = new ArrayList<OrderSellPayBean>();
			   double retje = 0d ;
			   if(retpaylist!=null && retpaylist.size()>0){
				   for(Object item : retpaylist){
					   OrderSellPayBean retpay  = StorageUtils.parseBeanObject((JSONObject)item, OrderSellPayBean.class) ;
					   returnpay.add(retpay);
					   retje = retje + retpay.getMoney();
				   }
			   }
			   JSONObject responsedata = new JSONObject();
			   responsedata.put("sell_payments", new ArrayList<OrderSellPayBean>());
			   responsedata.put("calc_billid", ((JSONObject)response.getData()).get("calc_billid").toString());
			   responsedata.put("addcouponamt", ((JSONObject)response.getData()).getDouble("addcouponamt"));
			   responsedata.put("deccouponamt", ((JSONObject)response.getData()).getDouble("deccouponamt"));
			   responsedata.put("coupon_uses", ((JSONObject)response.getData()).get("coupon_uses"));
			   responsedata.put("original_billno", ((JSONObject)response.getData()).get("original_billno"));
			   if(returnpay.size() > 0){
				   //原单支付方式保存
				   String  key = "OMP:RTNPAY:".concat(((JSONObject)response.getData()).get("calc_billid").toString());
				   CacheUtils.getCacheUtils().putData(key, returnpay, getOrderCacheTime());
				   
				   OrderSellPayBean newpay = new OrderSellPayBean();
				   List<OrderSellPayBean> sellpay = new ArrayList<OrderSellPayBean>();
				   newpay.setMoney(retje);
				   newpay.setAmount(retje);
				   newpay.setFlag("2");//非券
				   newpay.setPaycode("total");
				   newpay.setRate(1);
				   newpay.setRowno(1);
				   newpay.setRownoid(String.valueOf(UniqueID.getUniqueID()));
				   
				   List<Object> uselist = (List<Object>) ((JSONObject)response.getData()).getJSONArray("coupon_uses");
				   if(uselist!=null && uselist.size()>0){
					   List<OrderCopUsesAllotBean> couponuse  = new ArrayList<OrderCopUsesAllotBean>();
					   for(Object uses : uselist){
						   OrderCopUsesAllotBean use = StorageUtils.parseBeanObject((JSONObject)uses, OrderCopUsesAllotBean.class) ;
						   use.setPay_rowno(newpay.getRowno());
						   use.setRownoid(newpay.getRownoid());
						   couponuse.add(use);
					   }
					   responsedata.put("coupon_uses", couponuse);
				   }
				   sellpay.add(newpay);
				   responsedata.put("sell_payments", sellpay);
			   }
			   
			   response.setData(responsedata);
			   return  response;
		   }catch(ServiceException ex){
			   getLogger().error(ex.getMessage() , ex);
			   return ServiceResponse.buildFailure(session,ex.getErrorCode(),ex.getMessage(),ex.getErrorArgs());
		   }
	 }
	
	  public ServiceResponse confirm(ServiceSession session ,JSONObject jsonparam)  throws Exception {
		    String billno = jsonparam.getString("billno");
	        if(StringUtils.isEmpty(billno)){
		   	  return ServiceResponse.buildFailure(session, "30000", "订单号不能为空" , new Object[]{});
	        }
		    doConfirm(session,billno);
	        return ServiceResponse.buildSuccess("confirm success") ;
	  }



	/**
	 * 确认订单：激活发卡的券并更新开票状态
	 */
	private void doConfirm(ServiceSession session, String billno) throws Exception {
		
		// Only a sale in status S is confirmed: coupons issued by the order are activated with op
		// 04 and today's issue date, then status becomes Y. An order already in Y returns quietly.
		OrderSaveService ordersave = OrderSaveImpl.getInstance();
		
		OrderMainBean order = ordersave.checkOrderBeanExist(session.getEnt_id(),billno, session.getMarket());
		if(order.getInvoice_status().equalsIgnoreCase("Y")) return;		       
		if(!order.getInvoice_status().equalsIgnoreCase("S")){
			throw new ServiceException("10000","订单状态{0}不正确",order.getInvoice_status());
		}
		//发卡的优惠券激活
		JSONObject param = new JSONObject();
		param.put("channel_id", order.getChannel());
		param.put("trans_type","01"); //发行订单类型
		param.put("op","04");         //激活
		SimpleDateFormat datefmt = new SimpleDateFormat("yyyy-MM-dd");
		param.put("issue_date",datefmt.format(new Date()));	
		param.put("order_no",billno);
		//激活券
		AccntAccessImpl.getInstance().activiebyorder(session,param);
		
		Map<String,Object> uptCol=new HashMap<String,Object>();
		uptCol.put("invoice_status","Y");
		ordersave.updateOrderFields(session.getEnt_id(),billno,uptCol);
		
		return;
	}
	
	/**
	 * 成分计算行进行分摊价钱
	 */
	protected OrderSellPayBean createCalculateSellPay(double amount,double money,double rate,int rowno) {
		
		// Builds a flag-2 row with paycode 0666 and paytype 1 from the given values, remain_charge
		// equal to money and no overage; calculate uses it for every row it rewrites.
		OrderSellPayBean paynew = new OrderSellPayBean();  
		paynew.setAmount(amount);
		paynew.setMoney(money);
		paynew.setRate(rate);
		paynew.setRemain_charge(paynew.getMoney());
		paynew.setOverage(0);
		paynew.setFlag("2");
		paynew.setPaycode("0666");
		paynew.setPaytype("1");
		paynew.setRowno(rowno);
		paynew.setRownoid(String.valueOf(UniqueID.getUniqueID()));
		return paynew;
	}
	
	/**
	 * 退货计算接口
	 */
	public ServiceResponse calculate(ServiceSession session, JSONObject jsonparam) throws Exception{
		
		// Runs doCheckReturn and rewrites its payments into a flat list for a caller that settles
		// refunds itself: coupon refunds are kept or copied to 0666 rows, refunds charged by
		// deductions are replaced by offset and leftover rows, SYTK compensations and deductions
		// become opposite-signed 0666 rows, paper coupon deductions go to coupon_reverse, and gift
		// lines add a GIFT row. Moved rows are cached under OMP:KHPAY.
		try{
			
			//check-ServiceSession
			if(null == session){
				return ServiceResponse.buildFailure(session, "50001");
			}
			//check-Param
			if(StringUtils.isEmpty(jsonparam)){
				return ServiceResponse.buildFailure(session, "50003");
			}
			//1.json转订单对象
			OrderMainBean ordermain = null;
			if (jsonparam.containsKey("bill_detail")) {
				ordermain = StorageUtils.parseBeanObject((JSONObject) jsonparam.get("bill_detail"),OrderMainBean.class);
			} else {
				ordermain = StorageUtils.parseBeanObject(jsonparam, OrderMainBean.class);
			}

			//保证企业ID
			ordermain.setEnt_id(session.getEnt_id());
			if (StringUtils.isEmpty(ordermain.getMarket()) && !StringUtils.isEmpty(session.getMarket())) {
				ordermain.setMarket(session.getMarket());
			}
			//2.获取参数
			boolean keep_allocate = false;
			if (jsonparam.containsKey("keep_allocate")) {
				keep_allocate = jsonparam.getBooleanValue("keep_allocate");
			}

			//3.是否计算扣回
            boolean iskh = true;
            if("NOKH".equalsIgnoreCase(ordermain.getOriginal_mode())){
                iskh = false;
            }
            
			//4.计算模式
            String calc_mode = DataUtils.getJsonData(jsonparam,"calc_mode",false,"0");
            ServiceResponse response = ServiceResponse.buildSuccess(null);
			//校验并返回计算后的单据信息
			CalcOutputBean out = doCheckReturn(ordermain,iskh,response,calc_mode);
			
			//退货计算
			Object obj = null;
			OrderMainBean calc_order = null;
			String calc_billid = out.getCalc_billid();
			StringBuffer cache_timestamp = new StringBuffer();
			Boolean partth = out.isPartrefund();
			//4.计算
			//4.1处理退货前的返券和抵扣
			double refund = 0; //返券和抵扣
			double deduct = 0; //扣的支付合计
			double compensate = 0; //扣的补偿合计
			if (ordermain.getSell_details() != null && ordermain.getSell_details().size() > 0&& !StringUtils.isEmpty(ordermain.getSell_details().get(0).getOriginal_billno())) {
				//从缓存读取订单
				obj = getOrderCacheData(calc_billid,cache_timestamp);
				if (obj == null) {
					throw new ServiceException("88888", "[{0}] 订单计算数据不存在!", calc_billid);
				}
				//类型转换
				calc_order = ((OrderMainBean) obj);
				//核销返券和退
				for (int i = calc_order.getSell_payments().size() - 1; i >= 0; i--) {
					// Scanning backwards lets rows be removed without skipping. Groups starting
					// with B, and with A on a partial return, are dropped with their allocations
					// and their money added to refund.
					String coupon_group = DataUtils.nvl(calc_order.getSell_payments().get(i).getCoupon_group(), "NULL");
					if ((coupon_group.startsWith("A") && partth) || coupon_group.startsWith("B")) {
						refund += calc_order.getSell_payments().get(i).getMoney();
						removeUseAllot(calc_order, calc_order.getSell_payments().get(i));
						calc_order.getSell_payments().remove(i);
					}
				}
			}
			
			//4.3 处理订单退货行退的时候走原单对象里面
			if (calc_order == null) {
				calc_order = out.getBill_detail();
			}
			//4.4 对计算运算行进行整理
			for (int i = 0; i < calc_order.getSell_payments().size(); i++) {
				OrderSellPayBean pay = calc_order.getSell_payments().get(i);
				if (!"3".equals(pay.getFlag())) {
					//非促销分摊行
					if ("SYTK".equalsIgnoreCase(pay.getPaycode()) && !pay.getPaycode().equals(pay.getPaytype())) {
						//4.4.1负补偿但我合并到退去
						compensate = PrecisionUtils.doubleConvert(compensate + pay.getMoney());
						
					} else if ("SYTK".equalsIgnoreCase(pay.getPaycode())) {
						//4.4.2退货处理
						refund = PrecisionUtils.doubleConvert(refund + pay.getMoney());
					}
					
					
				} else {
					//如果退抵扣,累计为正
					if("SYTK".equalsIgnoreCase(pay.getPaycode()) && !pay.getPaytype().equalsIgnoreCase(pay.getPaycode())){
					    //4.4.3抵扣改为正值累计
					    deduct = PrecisionUtils.doubleConvert(deduct + pay.getMoney());
					}
								
				}
			}
			
			calc_order.setRefund(refund);
			calc_order.setDeduct(deduct);
			calc_order.setCompensate(compensate);
			
			//4.4.4按成分还原支付(元素分摊行)
			List<OrderSellPayBean> khpay = new ArrayList<OrderSellPayBean>();
			List<OrderSellPayBean> coupon_reverse = new ArrayList<OrderSellPayBean>();
			for (int i = 0; i < calc_order.getSell_payments().size(); i++) {
				OrderSellPayBean pay = calc_order.getSell_payments().get(i);
				//4.4.5非促销分摊行
				if (!"3".equals(pay.getFlag())) {
					//4.4.6如果不是返券还出来  (返券即 原单支付sytk还是sytk 不怕少,原单sytk变其他怕少了还出来）
					if (!"SYTK".equalsIgnoreCase(pay.getPaycode())) {
						//4.4.7标注退款处理 3-分摊   2- 保留初始行
						if (!"2".equals(pay.getFlag())) {
							// keep_allocate moves the original row to khpay and appends a 0666
							// copy; without it the row is simply re-flagged 2.
							if (keep_allocate) {
								//移开原来的行
								khpay.add(pay);
								calc_order.getSell_payments().remove(i);
								i--;
								//记录新的退货行
								OrderSellPayBean paynew = createCalculateSellPay(pay.getAmount(),pay.getMoney(),pay.getRate(),calc_order.getSell_payments().size()+1);
								paynew.setConsumers_id("");
								
								//保留原来的其他属性
								paynew.setCoupon_group(pay.getCoupon_group());
								paynew.setCoptype(pay.getCoptype());
								paynew.setPayname(pay.getPayname());
								paynew.setPaymemo(pay.getPaymemo());
								paynew.setPayno(pay.getPayno());
								calc_order.getSell_payments().add(paynew);
								
							} else {
								pay.setFlag("2");
							}
						}
						//判断是否是全退订单
						if ((PrecisionUtils.doubleCompare(pay.getRemain_charge(),pay.getMoney(),2) != 0)) { 						   
							//是全退
							if ((PrecisionUtils.doubleCompare(pay.getRemain_charge(),0,2) == 0)) { 
								//移除本行退货信息
								khpay.add(pay);
							  	// This refund was fully used by deductions: it moves to khpay, and
							  	// each deduction tracing it (coupon_trace_seqno equal to its
							  	// rownoid) gets an opposite-signed 0666 row.
							  	calc_order.getSell_payments().remove(i);
								i--;
								//补上抵扣金额但需要去掉抵扣的扣款补偿
								for(int j=0;j<calc_order.getSell_payments().size();j++){
									OrderSellPayBean p = calc_order.getSell_payments().get(j);
									if("3".equals(p.getFlag()) && p.getCoupon_trace_seqno()==Long.parseLong(pay.getRownoid())){
										//存放补偿抵扣金额
										OrderSellPayBean paynew = createCalculateSellPay(-p.getAmount(),-p.getMoney(),p.getRate(),calc_order.getSell_payments().size()+1);
										paynew.setConsumers_id("");
										
										//保留原来的其他属性
										paynew.setCoupon_group(p.getCoupon_group());
										paynew.setCoptype(p.getCoptype());
										paynew.setPayname(p.getPayname());
										paynew.setPaymemo(p.getPaymemo());
										paynew.setPayno("用退"+pay.getPayname()+"抵扣");
										calc_order.getSell_payments().add(paynew);
									}
							    }
								
							//是部分退退
							} else if(PrecisionUtils.doubleCompare(pay.getRemain_charge(),0,2) > 0){
								//移除本行退货信息
								khpay.add(pay);
							  	// Partly used refund: besides the offset rows, a 0666 row for the
							  	// leftover capacity follows and the original is flagged 1.
							  	// Example: refund 100 with 30 charged gives a 30 offset row and a
							  	// 70 row.
							  	calc_order.getSell_payments().remove(i);
								i--;
								//补上抵扣金额但需要去掉抵扣的扣款补偿
								for(int j=0;j<calc_order.getSell_payments().size();j++){
									OrderSellPayBean p = calc_order.getSell_payments().get(j);
									if("3".equals(p.getFlag()) && p.getCoupon_trace_seqno()==Long.parseLong(pay.getRownoid())){
										//存放补偿抵扣金额
										OrderSellPayBean paynew = createCalculateSellPay(-p.getAmount(),-p.getMoney(),p.getRate(),calc_order.getSell_payments().size()+1);
										paynew.setConsumers_id("");
										
										//保留原来的其他属性
										paynew.setCoupon_group(p.getCoupon_group());
										paynew.setCoptype(p.getCoptype());
										paynew.setPayname(p.getPayname());
										paynew.setPaymemo(p.getPaymemo());
										paynew.setPayno("用退"+pay.getPayname()+"抵扣");
										calc_order.getSell_payments().add(paynew);
									}
								}
								//存放部分退款 
								OrderSellPayBean paynew = createCalculateSellPay(PrecisionUtils.doubleConvert(pay.getRemain_charge()/pay.getRate(),2),pay.getRemain_charge(),pay.getRate(),calc_order.getSell_payments().size()+1);
								pay.setFlag("1");//标明部分冲减
								
								paynew.setPaycode(pay.getPaycode());
								paynew.setPaytype(pay.getPaytype());
								paynew.setConsumers_id("");
								
								//保留原来的其他属性
								paynew.setCoupon_group(pay.getCoupon_group());
								paynew.setCoptype(pay.getCoptype());
								paynew.setPayname(pay.getPayname());
								paynew.setPaymemo("原分摊退款行冲抵扣回后剩余退回金额");
								paynew.setPayno("["+(StringUtils.isEmpty(pay.getPayno())||"0".equals(pay.getPayno())?pay.getConsumers_id():pay.getPayno())+"]退回"+pay.getPayname());
								calc_order.getSell_payments().add(paynew);
							} 
						}
						
					
					} else {
						
						// SYTK rows whose paytype equals paycode are dropped with their
						// allocations; SYTK compensation rows move to khpay and reappear as 0666
						// rows with negated money at rate 1.
						if (pay.getPaytype().equals(pay.getPaycode())) {
							
							//4.4.8移除返券(返券要在计算可退之前进行退回)
							pay.setAmount(0);
							pay.setMoney(0);
							pay.setRemain_charge(0);
							//还原券使用分摊
							removeUseAllot(calc_order, pay);
							calc_order.getSell_payments().remove(i);
							i--;
						} else {
							//4.4.9退补偿金
							//记录初始行
							khpay.add(pay);
							calc_order.getSell_payments().remove(i);
							i--;
							//生成记录
							OrderSellPayBean paynew = createCalculateSellPay(-pay.getMoney(),-pay.getMoney(),1.0,calc_order.getSell_payments().size()+1);
							paynew.setConsumers_id("");
							
							//保留原来的其他属性
							paynew.setCoupon_group(pay.getCoupon_group());
							paynew.setCoptype(pay.getCoptype());
							paynew.setPayname(pay.getPayname());
							paynew.setPaymemo(pay.getPaymemo());
							paynew.setPayno("补偿退款金额");
							calc_order.getSell_payments().add(paynew);
						}
					}	
												
			    //4.4.10券分摊行
				} else {
					//如果是实体优惠券或者本地券,移除预约抵扣只允许退回
					if("1".equalsIgnoreCase(pay.getMedia())||CouponUseBase.isPaperBalanceCoupon(pay.getPayaccountno(),getCalcConfig())){
						//存放优惠券退号
						coupon_reverse.add(pay);
						//还原券使用分摊
						removeUseAllot(calc_order, pay);
						// Paper or media-1 coupon deductions go to coupon_reverse and lose their
						// allocations; other deductions move to khpay. Those charged to SYTK,
						// except DKKH, YJKH and YQKH, reappear as 0666 rows with negated money.
						calc_order.getSell_payments().remove(i);
					    i--;
					} else {
						//记录初始行
						khpay.add(pay);
						calc_order.getSell_payments().remove(i);
						i--;
					}
					//补偿退款处理
					if (!pay.getPaytype().equalsIgnoreCase(pay.getPaycode())) {
						if("SYTK".equalsIgnoreCase(pay.getPaycode())){
							//部分单退退货
							if(!"DKKH".equalsIgnoreCase(pay.getPaytype()) && !"YJKH".equalsIgnoreCase(pay.getPaytype()) && !"YQKH".equalsIgnoreCase(pay.getPaytype())) {		
								//生成记录
								OrderSellPayBean paynew = createCalculateSellPay(-pay.getAmount(),-pay.getMoney(),pay.getRate(),calc_order.getSell_payments().size()+1);
								paynew.setConsumers_id("");
								
								//保留原来的其他属性
								paynew.setCoupon_group(pay.getCoupon_group());
								paynew.setCoptype(pay.getCoptype());
								paynew.setPayname(pay.getPayname());
								paynew.setPaymemo(pay.getPaymemo());
								paynew.setPayno("用退款金额抵扣");
								calc_order.getSell_payments().add(paynew);
							}
						}					
					}
				}
			}

			//4.6 如果有赠品兑现金
			double giftzkkh = 0;
			// Sale amounts of gift lines are summed into one GIFT row.
			for (int i = 0; i < calc_order.getSell_details().size(); i++) {
				OrderSellDetailBean item = calc_order.getSell_details().get(i);
				if ("0".equals(item.getFlag())) {
					// 赠品使用退货的付款对冲
					giftzkkh = PrecisionUtils.doubleConvert(giftzkkh + item.getSale_amount());
				}
			}
			//有赠品抵扣记录
			if (PrecisionUtils.doubleCompare(giftzkkh, 0.0, 2) > 0) {
				OrderSellPayBean paynew = createCalculateSellPay(giftzkkh,giftzkkh,1.0,calc_order.getSell_payments().size()+1);
				paynew.setPayname("赠品折扣");
				paynew.setPaymemo("赠品折扣");
				paynew.setPaytype("GIFT");
				calc_order.getSell_payments().add(paynew);
			}
			
			//4.7 支付取消线上多种支付方式对冲
			if (!keep_allocate && !"Y".equalsIgnoreCase(session.getDebug_status())) {
				// Unless keep_allocate or debug, each 0666 row cancels against the first later
				// 0666 row whose money is its exact opposite, and both are removed.
				for (int i = 0; i < calc_order.getSell_payments().size(); i++) {
					OrderSellPayBean pay = calc_order.getSell_payments().get(i);
					if (!"GIFT".equals(pay.getPaytype())) {
						if ("0666".equalsIgnoreCase(pay.getPaycode())) {
							// 看有没有平帐存在
							for (int j = i + 1; j < calc_order.getSell_payments().size(); j++) {
								OrderSellPayBean p = calc_order.getSell_payments().get(j);
								if (!"GIFT".equals(p.getPaytype())&& pay.getPaycode().equalsIgnoreCase(p.getPaycode())) {
									if (PrecisionUtils.doubleCompare(pay.getMoney() + p.getMoney(),0.0,2) == 0) {
										calc_order.getSell_payments().remove(j);
										calc_order.getSell_payments().remove(i);
										i--;
										break;
									}
								}
							}
						}
					}
				}
			} 

			//保存订单,按成分计算最新的内码			
			calc_billid = setOrderCacheData(calc_billid, calc_order.clone(), null);
			//返回结果
			out.setBill_detail(calc_order);
			
			//4.8 处理kh支付行数据缓存
			if (khpay.size() > 0) {
				// Moved rows are cached under OMP:KHPAY plus the calc id; debug sessions also get
				// them back in the output.
				String key = "OMP:KHPAY:".concat(out.getCalc_billid());
				CacheUtils.getCacheUtils().putData(key, khpay, getOrderCacheTime());
				//debug 忽略
				if("Y".equalsIgnoreCase(session.getDebug_status())){
					out.setSell_payments(khpay);
				}
			}
			
			//4.9 负数金额排到最前边
			out.getBill_detail().setSell_payments(sortAndCombilePayByAmount(calc_order.getSell_payments()));
			// Zero rows other than DK are dropped and the rest sorted by money ascending;
			// coupon_reverse is reduced to JSON by cleanReversePay.
			out.getBill_detail().setCoupon_reverse(cleanReversePay(coupon_reverse,calc_order.getEnt_id()));
			//返回结果
			response.setData(out);
			
			return response;
		 }catch (ServiceException ex) {
             getLogger().error(ex.getMessage(), ex);
             //返回错误代码
             return ServiceResponse.buildFailure(session, ex.getErrorCode(), ex.getMessage(), ex.getErrorArgs());
        }	
	}
	
	private String getRefundPayDescribe(OrderSellPayBean sellpay){
		
		// Label for a deduction or compensation row chosen by paytype, by flag 3 versus any other
		// flag, and for JFKH by coptype; unknown types give an empty string.
		String result = "";
		if("ZKKH".equals(sellpay.getPaytype())){
			if("3".equals(sellpay.getFlag())){
				result = "折扣扣回";
			}else{
				result = "折扣补偿";
			}
		}else if("FQKH".equals(sellpay.getPaytype())){
			result = "返券扣回["+sellpay.getCoptype()+"]";
		}else if("JFKH".equals(sellpay.getPaytype())){
			if("JFA".equalsIgnoreCase(sellpay.getCoptype())){
				result = "消费积分扣回";
			}else if("JFB".equalsIgnoreCase(sellpay.getCoptype())){
				result = "多倍积分扣回";
			}else if("JFE".equalsIgnoreCase(sellpay.getCoptype())){
				result = "身份积分扣回";
			}else{
				result = "积分扣回";
			}			
		}else if("YQKH".equals(sellpay.getPaytype())){
			if("3".equals(sellpay.getFlag())){
				result = "用券扣回";
			}else{
				result = "用券扣回补偿";
			}
		}else if("YJKH".equals(sellpay.getPaytype())){
			if("3".equals(sellpay.getFlag())){
				result = "积分消费扣回";
			}else{
				result = "积分消费补偿";
			}
		}else if("DKKH".equals(sellpay.getPaytype())){
			if("3".equals(sellpay.getFlag())){
				result = "抵扣扣回";
			}else{
				result = "抵扣补偿";
			}
		}
		
		return result;
	}
	
	/**
	 * 有无部分退
	 */
	public boolean isPartRefund(OrderMainBean ordermain, OrderMainBean ori_order) {
		// Partial when line counts differ or any same-position quantity differs exactly, without
		// tolerance. Example: 2 lines against 3 is partial.
		boolean partth = false;

		if (ordermain.getSell_details().size() == ori_order.getSell_details().size()) {
			
			for (int i = 0; i < ordermain.getSell_details().size(); i++) {
				
				if (ordermain.getSell_details().get(i).getQty()!= ori_order.getSell_details().get(i).getQty()) {
					
					partth = true;
					break;
				}
			}
		} else {
			partth = true;
		}
		
		return partth;
	}
	

	protected List<JSONObject> cleanReversePay(List<OrderSellPayBean> pays,long ent_id) throws Exception{
		
		// Turns non-zero rows into JSON with absolute money and amount, the original account and
		// the account type's return_rate, 1.0 when not set.
		List<JSONObject> result = new ArrayList<JSONObject>();
		if (pays == null || pays.size() <= 0) {
			return result;
		}
		for(int i=0;i<pays.size();i++){
			if(Math.abs(pays.get(i).getMoney())>0){
				JSONObject row = new JSONObject();
				// 受影响的券
				row.put("coupon_group",pays.get(i).getCoupon_group());
				row.put("coupon_type",pays.get(i).getCoptype());
				row.put("coupon_name",pays.get(i).getPayname());
				row.put("money",Math.abs(pays.get(i).getMoney()));
				row.put("amount",Math.abs(pays.get(i).getAmount()));
				row.put("ori_accnt_no",pays.get(i).getPayaccountno());
				row.put("paytype",pays.get(i).getPaytype());
				Map<String,Object> accntType = getGainCouponInfo(ent_id,pays.get(i).getCoupon_group(),pays.get(i).getCoptype());
				row.put("return_rate",MapUtils.getDouble(accntType,"return_rate",1.0));
				result.add(row);
			}
		}
		
		return result;
	}
	
	//按金额升序排序支付列表,去掉金额为零的非DK行
	public List<OrderSellPayBean> sortAndCombilePayByAmount(List<OrderSellPayBean> pays) {
		
		// Drops zero-money rows other than DK and sorts the rest by money ascending, so negative
		// rows come first.
		List<OrderSellPayBean> result = new ArrayList<OrderSellPayBean>();

		for(OrderSellPayBean pay : pays) {
			
			if (!"DK".equalsIgnoreCase(pay.getPaytype()) && PrecisionUtils.doubleCompare(pay.getMoney(),0.0,2)==0){
				continue;
			}
			
			result.add(pay);
		}
		
	    Collections.sort(result,new Comparator<OrderSellPayBean>() {
	    	
	        @Override
			public int compare(OrderSellPayBean o1, OrderSellPayBean o2) {
	        	if(o2.getMoney() < o1.getMoney()){
	        		return 1;
	        	}
	        	return -1;
	        }
     	});
   
		return result;
	}


	/**
	 * 退货单子检查(退货前的校验)      
	 */
	public ServiceResponse checksuborder(ServiceSession session, JSONObject jsonparam) throws Exception{
	
		// A ServiceException from the check becomes a failure response; other exceptions
		// propagate.
		try {
			//校验参数
			checkPara(session,jsonparam);
			ServiceResponse response = ServiceResponse.buildSuccess(null);
			//处理单据
			JSONObject out = dochecksuborder(session, jsonparam);
			//返回结果
			response.setData(out);
			return response;
		} catch (ServiceException ex) {
		    	getLogger().error(ex.getMessage(), ex);
		    	//返回错误代码
		    	return ServiceResponse.buildFailure(session,ex.getErrorCode(),ex.getMessage(),ex.getErrorArgs());
		}
	}
	


	/**
	 * 子订单撤单检查接口
	 * 
	 * @param session
	 * @param jsonparam ：
	 *            original_billno --原销售母订单号 item_list --处理子订单信息
	 *            item_code--订单商品信息
	 */
	public JSONObject dochecksuborder(ServiceSession session, JSONObject jsonparam) throws Exception {
		// Previews withdrawing sub-order items: builds a return of the listed items (mode 2), runs
		// doCheckReturn with deductions, fetches face values of group 02 and 05 coupon types, and
		// reports per item the discount, gain and coupon-use promotions taken back. Items not
		// found in the result are removed from item_list.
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

		OrderSaveService ordersave = SpringBeanFactory.getBean("OrderSave", OrderSaveService.class);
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
			// Tries billno0, billno1 and so on until checkOrderExist reports a free number.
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
			retordermain.setReturn_mode("2");
			//退单的情况下修改RETURN_MODE  
			//RETURN_MODE=2部分退
			// 系统时间为归属营业日
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			// The sale date is now, cut to whole seconds by the format and parse round trip.
			retordermain.setSale_date(sdf.parse(sdf.format(new Date())));
			retordermain.setSell_details(new ArrayList<OrderSellDetailBean>());
			// 取相同的商品部分设置为退货子单
			for (int j = 0; j < item_list.size(); j++) {
				JSONObject item = (JSONObject) item_list.get(j);  //单据子单内容
				boolean lexist = false;
				OrderSellDetailBean sell = new OrderSellDetailBean();
				for (OrderSellDetailBean sellitem : ordermain.getSell_details()) {
					if (item.get("item_code").equals(sellitem.getItemcode())
							&& item.get("market").equals(sellitem.getSale_market())) {
						lexist = true;
						sell = sellitem.clone();
						break;
					}
				}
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
 
				// The group test is a substring test on the text 02,05.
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
							// khflag marks deduction allocations; a gain take-back counts when its
							// payment's money differs from the coupon face value, and so does an
							// untagged group 02 or 05 coupon use.
							if(!StringUtils.isEmpty(use.getKhflag())){
								if(use.getKhflag().equals("ZKKH")||use.getKhflag().equals("ZKKH")){
									l_zkkh=true;
								}
								if(use.getKhflag().equals("FQKH")||use.getKhflag().equals("JFKH")){//发券券不是被扣回的全额券
								  for(OrderSellPayBean pay:retordermain.getSell_payments()){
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
							// Reported promotion types are 1 for discount, 2 for gain and 3 for
							// coupon use, each with amount and event bill id.
							for(OrderSellPopBean pop:sellitem.getPop_details()){
								JSONObject promotion_detail=new JSONObject();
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
									  if(pop.getPop_event_id()==gain.getEvent_id()){
										  promotion_detail.put("promotion_billno", pop.getPop_event_billid());
										  break;
									  }	
									}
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
						item.put("promotion_details", promotion_details);
						break;
					}
				}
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
		// A ServiceException from the withdrawal becomes a failure response; the success data
		// holds the bill and the activated coupons.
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
		// Withdraws sub-order items for real: builds the return as dochecksuborder does (items may
		// also match on unit_code), refuses when a deduction needs cash, zeroes group 05 rows and,
		// by cancel_type, gain deductions (type 2) or untyped 02/05 rows (type 1), posts through
		// doAffirmReturn, activates coupons cached under -GAINS and recalculates gains. A failure
		// after posting reverses account operations and rethrows.
		if (StringUtils.isEmpty(jsonparam.get("original_billno"))) {
			throw new ServiceException("10000", "{0} is NULL ", new Object[] { "original_billno" });
		}
		if (StringUtils.isEmpty(jsonparam.get("cancel_list"))) {
			throw new ServiceException("10000", "{0} is NULL ", new Object[] { "cancel_list" });
		}
		if (StringUtils.isEmpty(jsonparam.get("cancel_type"))) {
			throw new ServiceException("10000", "{0} is NULL ", new Object[] { "cancel_type" });
		}
		if (StringUtils.isEmpty(jsonparam.get("channel_id"))) {
			throw new ServiceException("10000", "{0} is NULL ", new Object[] { "channel_id" });
		}
		String cancel_type = jsonparam.get("cancel_type").toString();

		String original_billno = jsonparam.getString("original_billno");
		String market = jsonparam.getString("market");
		if (StringUtils.isEmpty(market) && !StringUtils.isEmpty(session.getMarket())) {
			market = session.getMarket();
		}

		OrderSaveService ordersave = SpringBeanFactory.getBean("OrderSave", OrderSaveService.class);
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
				if ("3".equals(pay.getFlag()) && !StringUtils.isEmpty(pay.getPaytype()) && !StringUtils.isEmpty(pay.getPaycode())
						&& !pay.getPaytype().equals(pay.getPaycode()) && "SYTK".equalsIgnoreCase(pay.getPaycode())) {
					// A deduction charged to SYTK means the customer's account could not cover it,
					// so the withdrawal fails citing the customer.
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

			// Group 05 rows get amount 0; gain deductions are zeroed for cancel_type 2, untyped
			// group 02 and 05 rows for cancel_type 1.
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
			// The activation data was cached by doAffirmReturn under the bill id plus -GAINS; each
			// entry becomes a gain bean with usage text from the account type.
			try {
				// 激活优惠券
				if (!StringUtils.isEmpty(out.getCalc_billid())) {
					Object cache = CacheUtils.getCacheUtils().getData(out.getCalc_billid().concat("-GAINS"));
					if (!StringUtils.isEmpty(cache)) {
						JSONArray array = (JSONArray) cache;
						if (array.size() > 0) {
							JSONObject param = new JSONObject();
							param.put("channel_id", jsonparam.getString("channel_id"));
							param.put("trans_type", "01");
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
								gain.setUsedesc(json.containsKey("usedesc") ? json.getString("usedesc") : null);
								gain.setAccount(json.getString("accnt_no"));
								// 获取优惠券使用详情描述
								Map<String, Object> map = this.getGainCouponInfo(ordermain.getEnt_id(), json.getString("group_id"),
										json.getString("type_id"));
								if (map != null && map.containsKey("detail_usage_desc"))
									gain.setDetail_usage_desc(String.valueOf(map.get("detail_usage_desc")));
								if (map != null && map.containsKey("detail_usage_rule"))
									gain.setDetail_usage_rule(String.valueOf(map.get("detail_usage_rule")));

								accnts.add(gain);
							}
						}
					}
				}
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



	/**
	 * 查询券的部分券billrate、belongsto、depaet_code
	 * @param order
	 * @throws Exception
	 */
	protected void findCouponBillrate(OrderMainBean order) throws Exception{

		// Collects distinct coupon types of group 02 and 05 payments, asks ocm.accnt.gettypelist
		// for billrate, belongsto and department code, and copies them onto matching payments; the
		// department code also goes onto the first allocation per line pointing at that payment.
		String couponlist = null;
		for (OrderSellPayBean pay : order.getSell_payments()) {
			//只判断优惠券、抵用券类
			if(StringUtils.isEmpty(pay.getCoupon_group())||!"02,05".contains(pay.getCoupon_group())) {
				continue;
			}
			if (StringUtils.isEmpty(couponlist)) {
				couponlist = new String(pay.getCoptype());
			} else if (!Arrays.asList(couponlist.split(",")).contains(pay.getCoptype())){
				couponlist = new String(couponlist.concat(",").concat(pay.getCoptype()));
			}
		}
		JSONObject param = null;
		JSONArray accnt_type = new JSONArray();
		if (!StringUtils.isEmpty(couponlist)) {
			param = new JSONObject();
			param.put("fields", "group_id,tid,billrate,belongsto,depaet_code");
			param.put("group_id", "02,05");
			param.put("tid", couponlist);
			ServiceResponse resdata  = RestClientUtils.getRestUtils().sendRequest(Long.valueOf(order.getEnt_id()),"ocm.accnt.gettypelist",param.toJSONString());
			accnt_type = JSON.parseArray(JSONObject.parseObject(resdata.getData().toString()).get("accnt_type").toString());
		}
		if (accnt_type == null || accnt_type.size() <= 0) {
			return;
		}
		for (OrderSellPayBean pay : order.getSell_payments()) {
			//只判断优惠券、抵用券类
			if(StringUtils.isEmpty(pay.getCoupon_group())||!"02,05".contains(pay.getCoupon_group())) {
				continue;
			}
			for (int i =0; i<accnt_type.size() ; i++) {
				if (pay.getCoupon_group().equals(accnt_type.getJSONObject(i).get("group_id")) && !StringUtils.isEmpty(pay.getCoptype()) && pay.getCoptype().equals(accnt_type.getJSONObject(i).get("tid"))) {
					// 折扣率
					if (accnt_type.getJSONObject(i).containsKey("billrate")){
						pay.setBillrate(accnt_type.getJSONObject(i).getDoubleValue("billrate"));
					}
					//结算归属
					if(accnt_type.getJSONObject(i).containsKey("belongsto")){
						pay.setBelongsto(accnt_type.getJSONObject(i).getString("belongsto"));
					}
					//归属部门代码
					if(accnt_type.getJSONObject(i).containsKey("depaet_code") && !StringUtils.isEmpty(accnt_type.getJSONObject(i).getString("depaet_code"))){
						pay.setCoupon_depaet(accnt_type.getJSONObject(i).getString("depaet_code"));
						if(order.getSell_details() !=null && order.getSell_details().size() >0){
							for (OrderSellDetailBean sellitem : order.getSell_details()) {
								List<OrderCopUsesAllotBean> uses = sellitem.getCoupon_uses();
								if(uses !=null ){
									for (OrderCopUsesAllotBean use : uses) {
										if(use.getRownoid().equals(pay.getRownoid())){
											use.setCoupon_depaet(pay.getCoupon_depaet());
											break;
										}
									}
								}
							}
						}
					}
					break;
				}
			}
		}
	}
};
