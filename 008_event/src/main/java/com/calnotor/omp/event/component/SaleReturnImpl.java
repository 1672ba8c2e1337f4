/*
 * Works out the money and allotments for a return against one original sale. It then adds
 * "claw-back" payment rows for discounts, coupon uses, freight relief, deduction coupons, gifts
 * and gained coupons that the goods left on the original no longer earn. doCheckReturn does the
 * core work. It subtracts the quantities of earlier returns, splits each returned line's
 * promotions, coupon uses and gains by quantity, rebuilds the payments and caches the result under
 * a calc_billid. checkreturn, exchangereturn, ordercancel, cpfcheckreturn, calculate and the
 * sub-order methods call it and then read or rewrite that cached order. doAffirmReturn reloads the
 * cached order, merges caller data, allots any leftover payments and runs coupon reversal and
 * consumption. chargeReturnKHPay, createReturnKHPay and allotReturnKHPay are the shared steps
 * behind every claw-back row; the rest cancels, confirms or looks up orders.
 */
package com.calnotor.omp.event.component;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.calnotor.ocp.common.entity.AbstractEntityBean;
import com.calnotor.ocp.common.entity.ServiceResponse;
import com.calnotor.ocp.common.entity.ServiceSession;
import com.calnotor.ocp.common.exception.ServiceException;
import com.calnotor.ocp.common.util.MapUtils;
import com.calnotor.ocp.common.util.PrecisionUtils;
import com.calnotor.ocp.common.util.RestClientUtils;
import com.calnotor.ocp.common.util.SpringBeanFactory;
import com.calnotor.ocp.common.util.StorageUtils;
import com.calnotor.ocp.common.util.UniqueID;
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
import com.calnotor.omp.event.intf.SaleReturnService;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.springframework.util.StringUtils;

import com.calnotor.omp.event.entity.calc.CalcOutputGiftBean;
import com.calnotor.omp.event.entity.calc.EventCalcRule;
import com.calnotor.omp.event.entity.calc.EventConstant;
import com.calnotor.ocp.common.language.MessageSourceHelper;
import com.alibaba.fastjson.JSONArray;
import com.calnotor.omp.event.component.ext.ExtCustomerService;
import com.calnotor.omp.event.entity.calc.CalcOutputCouponGainBean;
import com.calnotor.omp.event.entity.order.OrderCopGainsBean;
import java.util.Collections;
import java.util.Comparator;
import com.calnotor.ocp.common.cache.CacheUtils;
import com.calnotor.ocp.common.util.DataUtils;
import com.calnotor.omd.storage.FMybatisTemplate;
import com.calnotor.omp.event.calc.CommonCalc;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import com.calnotor.ocp.common.util.DateUtils;
import com.calnotor.omd.storage.parser.QueryExtractor;
import java.text.SimpleDateFormat;
import org.mybatis.spring.SqlSessionTemplate;
import org.springframework.dao.support.DataAccessUtils;
import org.springframework.jdbc.core.JdbcTemplate;
/**
 * 单据退货结算
 */
public class SaleReturnImpl extends PromotionImpl implements SaleReturnService {

	String redirectCheck = "N";  //重定向验券 Y表示重定向
	private Object JSONobject;
	
	public String getRedirectCheck() {
		return redirectCheck;
	}

	public void setRedirectCheck(String redirectCheck) {
		this.redirectCheck = redirectCheck;
	}
	
	/**
	 * Fetches the Spring-managed bean under its fixed name, so callers get the instance with its
	 * injected configuration and storage rather than a bare object.
	 */
	public static SaleReturnImpl getInstance() {
		return SpringBeanFactory.getBean(
				"calnotor.omp.event.salereturn", SaleReturnImpl.class);
	}

	// 离线零售单取消: the same handling as SaleReturnBase (it keeps no state of its own)
	@Override
	public ServiceResponse ordercanceloffline(ServiceSession session, JSONObject jsonparam) throws Exception {
		return new SaleReturnBase().ordercanceloffline(session, jsonparam);
	}
	
	/**
	 * The bill may arrive wrapped under bill_detail or as the request body itself, and the
	 * session's enterprise id always replaces the body's value. calc_mode must be present because
	 * it is read with toString. Only ServiceException is turned into a failure response; any other
	 * exception leaves this method.
	 */
	@Override
	public ServiceResponse checkreturn(ServiceSession session, JSONObject jsonparam) throws Exception {
		try {
			checkPara(session,jsonparam);
			
			OrderMainBean ordermain = null;
			if( jsonparam.containsKey("bill_detail") ) {  //中台发送的数据体
				ordermain = StorageUtils.parseBeanObject( (JSONObject)jsonparam.get("bill_detail") , OrderMainBean.class );
			} else {  //外系统调用格式
				ordermain = StorageUtils.parseBeanObject( jsonparam , OrderMainBean.class );
			}
			ordermain.setEnt_id( session.getEnt_id() );
			String calc_mode = jsonparam.get("calc_mode").toString();
			
			// An original_mode of NOKH turns calckh off, so doCheckReturn still rebuilds
			// quantities and the refund row but skips every claw-back calculation.
			boolean iskh = true;
			if( "NOKH".equalsIgnoreCase(ordermain.getOriginal_mode()) ) {
				iskh=false;
			}
			ServiceResponse response = ServiceResponse.buildSuccess(null); 
			
			CalcOutputBean out = this.doCheckReturn(ordermain,iskh,response,calc_mode);
			response.setData(out);
			
			return response;
			
		} catch ( ServiceException ex ) {
		    getLogger().error( ex.getMessage(),ex );
			return ServiceResponse.buildFailure(session,ex.getErrorCode(),ex.getMessage(),ex.getErrorArgs());
		} 
	}

	/**
	 * Builds a priced return order against one original sale and caches it. It fills defaults,
	 * validates the lines, loads the original (or hands off to the remote check), subtracts
	 * earlier returns, and splits each returned line's pops, coupon uses and gains by quantity. It
	 * then rebuilds the return's payments, adds a refund row for the remainder and, when calckh is
	 * set, runs the claw-back methods. order is changed in place and may be swapped for the loaded
	 * original or for an exchange order; response only collects timings. The result holds the
	 * cache id and a cleaned copy of the order.
	 */
	public CalcOutputBean doCheckReturn(OrderMainBean order,boolean calckh,ServiceResponse response,String calc_mode) throws Exception {

		long    start_time = System.currentTimeMillis();
		
		String  oribillno = null;  //原始单据号
		OrderMainBean calc_order = null;
		OrderMainBean original_order = null;
		
		// The empty bean is replaced further down by a JSON deep copy of the loaded original. That
		// copy is never reduced by returned quantities, so the claw-back methods can compare
		// original amounts with the recomputed remaining ones.
		original_order = new OrderMainBean();
		
		// 检查单据基本信息
		if( StringUtils.isEmpty( order.getBillno() ) ) {
			// A billno of "0" stands for "not yet assigned"; the duplicate-order check below is
			// skipped for it.
			order.setBillno("0");
		}
		if( StringUtils.isEmpty( order.getSale_date() ) ) {
			order.setSale_date(new Date());
		}
		if( StringUtils.isEmpty( order.getInvoice_type() ) ) {
			order.setInvoice_type("4");
		}
		// After defaulting, only invoice type "4" is accepted, so this method never prices
		// anything but a return.
		if( ! "4".equals(order.getInvoice_type()) ) {
			throw new ServiceException("50000","订单类型不正确");
		}
		OrderSaveService ordersave = SpringBeanFactory.getBean("OrderSave", OrderSaveService.class);
		
		boolean nokhzk = false;
		// The configured return mode is used unless the order carries its own. Modes 1 and 2 set
		// nokhzk, which makes calcBackRemainderPromotin stop before re-running promotions.
		int Return_mode = getCalcConfig().getReturnMode();
		if(!StringUtils.isEmpty(order.getReturn_mode())) {
			Return_mode = Integer.valueOf(order.getReturn_mode());
		}
		if (Return_mode == 1 ||	Return_mode == 2) {
			nokhzk = true;
		}	
		
		boolean  fullback = false; //是否整单全退

		// A return counts as whole-order only when it names an original bill and has no lines.
		// Example: original_billno "S1" with an empty sell_details list gives fullback=true and
		// oribillno "S1"; any lines at all take the per-line path below.
		if( ! StringUtils.isEmpty( order.getOriginal_billno() ) && (order.getSell_details() == null || order.getSell_details().size() <= 0) ) { //附带原始单号，无新明细,表示整单退货
			fullback = true;		
			oribillno = order.getOriginal_billno();
		} else {
		    
		    fullback = false;
		
		    // Bean validation only runs on line-based returns; a full return replaces order with
		    // the loaded original later on.
		    AbstractEntityBean.validateBean( order );
		
			if( order.getSell_details() == null || order.getSell_details().size() <= 0 ) {
				throw new ServiceException("50004","{0} [{1}] is empty","","sell_details");
			}

			// Incoming row numbers are discarded; lines are renumbered 1..n in request order, and
			// error messages use this counter.
			int rowno = 1;
			for(OrderSellDetailBean sellitem : order.getSell_details() ) {

				if( StringUtils.isEmpty(sellitem.getFlag()) ) {
					sellitem.setFlag("1");
				}
				
				// A missing or non-positive quantity becomes 1 and a non-positive price becomes 0,
				// so later proportional splits never divide by a bad quantity from the request.
				if( sellitem.getQty() <= 0 ) {
					sellitem.setQty(1);
				}
				
				if( sellitem.getPrice() <= 0 ) {
				    sellitem.setPrice(0.00);
				}
				
				if( StringUtils.isEmpty( sellitem.getOriginal_billno() ) ) {
					throw new ServiceException("99998","原订单号为空");
				}

				// The first check gives an empty original bill its own error code; this one also
				// rejects lines whose original row number is zero or negative.
				if( StringUtils.isEmpty( sellitem.getOriginal_billno() ) || sellitem.getOriginal_rowno() <= 0 ) {
					throw new ServiceException("50000","行[{0}]商品没有指定原单号或行号",rowno);
				}
				
				// The first line fixes oribillno and each later line must name the same bill,
				// ignoring case. Example: lines pointing at S1, s1 and S2 fail on the third line.
				if( ! StringUtils.isEmpty(oribillno) ) {
					if( ! oribillno.equalsIgnoreCase( sellitem.getOriginal_billno() ) ) {
						throw new ServiceException("50000","只能退货同一订单的商品",rowno);
					}
				} 
				oribillno = sellitem.getOriginal_billno();
	
				// 行号
				if( StringUtils.isEmpty(sellitem.getItemcode()) ) {
					// A line without an item code takes its unit code, so the item-code matching
					// against the original below still has a value.
					sellitem.setItemcode(sellitem.getUnitcode());
				}
				sellitem.setRowno(rowno++);
				// countDiscount runs before validateBean so the derived discount fields are
				// already filled when the line is validated.
				sellitem.countDiscount();  //计算折扣信息
	
				AbstractEntityBean.validateBean( sellitem );
			}
		}
		
		// Only a real bill number is checked for an existing order; this stops the same return
		// from being booked twice.
		if( ! "0".equalsIgnoreCase(order.getBillno() ) && ordersave.checkOrderExist(order.getEnt_id(),order.getBillno(),order.getMarket()) ) {
			throw new ServiceException("99999","[{0}]订单已存在,不能重复记账!",order.getBillno());
		}

		// Each addElapsed call is followed by resetting start_time, so every label measures only
		// its own stage.
		response.addElapsed("退单检查耗时", start_time , System.currentTimeMillis());start_time = System.currentTimeMillis();

		String svrmethod = "omp.salereturn.checkreturn";
		boolean  noexisterr = true;   //不存在错误标志
        // noexisterr stays true only when no remote service is registered for this method name. It
        // is passed to loadOrderSimple and decides whether an original in status "E" triggers the
        // hand-off below.
        if( ! StringUtils.isEmpty( RestClientUtils.getRestUtils().queryServiceURI(svrmethod) ) ) {
        	noexisterr = false;
        }
        
		calc_order = ordersave.loadOrderSimple(order.getEnt_id(),oribillno,noexisterr,order.getMarket(),true);
		// With no original found locally, or with a remote service available and the original in
		// status "E", the whole check is delegated. The remote result is cached under its own
		// calc_billid and returned, and none of the local calculation runs.
		if( calc_order == null || ( ! noexisterr && "E".equalsIgnoreCase(calc_order.getInvoice_status()) ) )   {  //无有效原单时转由中台检查退货
			try {
				JSONObject param = new JSONObject();
				param.put("bill_detail", order);
				param.put("calc_mode", calc_mode);
				String paramstr = param.toJSONString();
				// The request body mirrors what checkreturn expects: the order under bill_detail
				// plus the caller's calc_mode.
				ServiceResponse resp = RestClientUtils.getRestUtils().sendRequest(Long.valueOf(order.getEnt_id()), svrmethod, paramstr);
				JSONObject json = (JSONObject) resp.getData();
				if( json == null ) {
					throw new ServiceException("50000","响应数据无效:{0}",resp.getData());
				}
				CalcOutputBean out = JSON.toJavaObject(json, CalcOutputBean.class);
				setOrderCacheData(out.getCalc_billid(), out.getBill_detail(), null);
				return out;
			} catch (Exception ex) {
				throw new ServiceException("99998","中台查找退货原单失败:{0}",ex.getMessage());
			}
		}

		// The JSON round trip makes a deep copy, so later quantity and allotment changes made to
		// calc_order do not reach original_order.
		original_order = StorageUtils.parseBeanObject( (JSONObject)JSON.toJSON(calc_order) , OrderMainBean.class);
		
		// The return inherits the original's member id only when it has none of its own and the
		// original's id is not the OFFLINE marker. The id is stored both as the member and as the
		// original member.
		if( StringUtils.isEmpty(order.getConsumers_id()) && ! StringUtils.isEmpty(calc_order.getConsumers_id()) &&
			! "OFFLINE".equalsIgnoreCase(calc_order.getConsumers_id()) ) {
			order.setConsumers_id(calc_order.getConsumers_id());
			order.setOconsumers_id(calc_order.getConsumers_id());
		}
		
		// On a full return the loaded original becomes the return itself. Each line points back at
		// its own row, and only bill number, codpay, invoice type and sale date come from the
		// request. calc_order is cleared so the loop below reloads a separate copy of the original
		// to subtract from, instead of subtracting from the same object.
		if( fullback ) {
			OrderMainBean oldback=order;
			order = calc_order;
			for(OrderSellDetailBean sellitem : order.getSell_details() ) {
				sellitem.setOriginal_billno(oribillno);
				sellitem.setOriginal_rowno(sellitem.getRowno());
			}
			
			order.setBillno(oldback.getBillno());
			order.setCodpay(oldback.getCodpay());
			order.setInvoice_type(oldback.getInvoice_type());
			order.setSale_date(oldback.getSale_date());
			calc_order=null;
		}
		
		OrderSellPayBean sytkpay=null;
		OrderSellPayBean codpay=null;
		List<OrderSellPayBean> orderpays=null;

		// The last payment the caller sent is taken as the requested refund payment. The one
		// before it is kept as cash-on-delivery only if its paytype is COD, although both get flag
		// "2". Example: [CASH, COD, CARD] gives sytkpay=CARD and codpay=COD; [CASH, CARD] gives
		// sytkpay=CARD and codpay=null.
		if( order.getSell_payments() != null && order.getSell_payments().size() > 0 ) {
			sytkpay=order.getSell_payments().get(order.getSell_payments().size() - 1);
			sytkpay.setFlag("2");
			if( order.getSell_payments().size() >= 2 ) {
				codpay=order.getSell_payments().get(order.getSell_payments().size() - 2);
				codpay.setFlag("2");
				if( ! "COD".equalsIgnoreCase(codpay.getPaytype()) ) {
					codpay=null;
				}
			}
		}

		response.addElapsed("读取原单耗时", start_time , System.currentTimeMillis());start_time = System.currentTimeMillis();
		
		// Member data is loaded only for returns with a member id; any lookup failure stops the
		// return with code 10000.
		if( ! StringUtils.isEmpty(order.getConsumers_id()) ) {
			Map<String, Object> cons_data = null;
			try {
				cons_data = doSearchConsumer(order);
			} catch (Exception ex) {
				throw new ServiceException("10000", "查找会员资料失败:{0}", ex.getMessage());
			}
			//补充会员资料
			order.setConsumers_data(cons_data);
		} 

		response.addElapsed("查找会员耗时", start_time , System.currentTimeMillis());start_time = System.currentTimeMillis();
		CalcOutputBean output = new CalcOutputBean();
		
		// A full return is never partial. Otherwise isPartRefund compares the return's lines with
		// those of the original loaded above.
		if (fullback) {
			output.setPartrefund(false);
		} else {
			output.setPartrefund(isPartRefund(order, calc_order));
		}
		OrderMainBean exch_realorder = null;
		
		// Totals of earlier returns against the same original. already_* and history_* come from
		// the payments of those returns (history_* from their flag "3" claw-back rows), current_*
		// from this return's own allotments. The maps are keyed by paycode for deduction coupons
		// and by "group-type" for coupons, and a "RMB-" prefixed key holds the money beside the
		// amount.
		double    already_back_cjj = 0;
		double    already_back_zkkh  = 0;
		double    already_back_yfkh  = 0;
		double     already_back_giftkh  = 0;//已退赠卷
		Map<String, Double> already_back_dkkh    = null;
		Map<String, Double>  current_back_dkkh    = null;
		Map<String, Double>  history_back_dkkh    = null;
		Map<String, Double>  already_back_gain   = null;
		Map<String, Double>  already_back_uses = null;
		Map<String, Double>  current_back_uses = null;
		Map<String, Double>  history_back_yqkh = null;  //注意：用作已用卷及找零同时回写，故名为yqkh
		List<OrderMainBean>  back_list = null;
			
		// Runs once for an ordinary original. When the original was itself bought with an exchange
		// (exchange_salebillno set), order becomes a simulated return against that exchange sale
		// and the body repeats for it.
		while( true ) {
			
			if( calc_order == null ) {  //读取原单
				// Reloaded on every pass, so the subtraction below always starts from the stored
				// quantities of the bill being checked.
				calc_order = ordersave.loadOrder(order.getEnt_id(), oribillno ,order.getMarket());	
			}
			
			// Only sales (invoice type "1") can be returned against.
			if( ! "1".equals(calc_order.getInvoice_type() ) ) {
				throw new ServiceException("50000","[{0}]原单不是销售单!",oribillno);
			}

			//判断原单是否已取消
			if( isOrderStatusCancel(calc_order.getInvoice_status()) ) {
				throw new ServiceException("50000","[{0}]原销售单已取消!",oribillno);
			}
			
			//判断原单是否已完成返券计算
			if( isOrderStatusNoGain(calc_order.getInvoice_status()) ) {
				throw new ServiceException("50000","[{0}]原销售单还未完成返券计算!",oribillno);
			}
			
			// Each original line's starting quantity is parked as text in its original_billno
			// field before qty is reduced. Later splits parse it back as the base. Example: qty 3
			// is stored as "3.0"; after an earlier return of 1 and this one of 1, qty is 1 while
			// "3.0" still gives the base for one-third shares.
			for(OrderSellDetailBean sellitem : calc_order.getSell_details() ) {
				sellitem.setOriginal_billno(String.valueOf(sellitem.getQty()));
			}
			
			//读取以原单为原单号的销售单

			List<OrderMainBean>  hg_order=null;
			// Sales whose original is the key market-term-invoiceno of this bill are treated as
			// linked orders. Their lines, reduced by their own returns, are appended to
			// calc_order.
			String hgbillno = calc_order.getMarket() + "-" + calc_order.getTerm_no() + "-" + String.valueOf(calc_order.getTerm_invoiceno());
			hg_order = ordersave.getOrderHistoryByOriginal(order.getEnt_id(),hgbillno,"1",order.getMarket());				
			
			if( hg_order != null && hg_order.size() > 0 ) {
				for(OrderMainBean ord:hg_order) {
					for(OrderSellDetailBean item : ord.getSell_details()) {
						// Lines flagged "B" are skipped here; calcBackRemainderPromotin expands
						// them separately into the orders they name.
						if("B".equals(item.getFlag())) {
							continue;
						}
						//计算原单本地已退商品&付款
						back_list = ordersave.getOrderHistoryByOriginal(ord.getEnt_id(),ord.getBillno(),"4",ord.getMarket());				
						if (back_list != null && back_list.size() > 0 ) {
							for(OrderMainBean ord1:back_list) {									
								for(OrderSellDetailBean item1 : ord1.getSell_details()) {
									// A returned line matches the linked line by original row
									// number and identical item code.
									if(item1.getOriginal_rowno() == item.getRowno() &&
											item1.getItemcode().equals(item.getItemcode())    ) {	
										double qty = PrecisionUtils.doubleConvert( item.getQty() - item1.getQty() , 4);
										item.setQty(qty);
									}
								}
								
								if( ord1.getSell_payments() != null ) {
									for(OrderSellPayBean pay : ord1.getSell_payments() ) {
										if( "ZKKH".equalsIgnoreCase(pay.getPaytype()) ) {  //已退折扣卷
											already_back_zkkh    = PrecisionUtils.doubleConvert( already_back_zkkh + pay.getMoney() * -1 );
										}
									}
								}
								
							}

						}						
						// Appending the reduced linked line makes it part of calc_order's
						// remaining goods for the remainder and promotion calculations.
						calc_order.getSell_details().add(item);							

					}
				}
				// Totals are recomputed because lines were added to calc_order.
				calc_order.calcRemainderPay();

			}
				
			if( order.getSell_payments() == null ) {
				order.setSell_payments(new ArrayList<OrderSellPayBean>());
			}
			// The return's payments are rebuilt from the original allotments below. sytkpay and
			// codpay were captured before this clear, so they survive it.
			orderpays = order.getSell_payments();
			orderpays.clear();
			
			// A coupon-type refund payment without its own member takes the return's member id.
			if( sytkpay != null && ! StringUtils.isEmpty(sytkpay.getCoupon_group()) &&
				! StringUtils.isEmpty(sytkpay.getCoptype()) && StringUtils.isEmpty(sytkpay.getConsumers_id()) ) {
				sytkpay.setConsumers_id(order.getConsumers_id());
			}
			
			// Reset at the start of every pass so an exchange pass does not add to the totals of
			// the first pass.
			already_back_cjj = 0;
			already_back_zkkh  = 0;
			already_back_dkkh    = null;
			already_back_yfkh  = 0;
			already_back_gain   = null;
			already_back_uses = null;
			current_back_uses= null;
			history_back_yqkh = null;
			already_back_giftkh = 0;//已退赠券
			//已退折扣卷
			if(!StringUtils.isEmpty(calc_order.getOriginal_billno())) {
				OrderMainBean Original_Order = ordersave.loadOrder(order.getEnt_id(),"@SYJH"+calc_order.getOriginal_billno(),calc_order.getMarket());
				String Original_billno = Original_Order.getBillno();
				back_list = ordersave.getOrderHistoryByOriginal(order.getEnt_id(),Original_billno,"4",calc_order.getMarket());
					for(OrderMainBean ord1:back_list) {		
						if( ord1.getSell_payments() != null ) {
							for(OrderSellPayBean pay : ord1.getSell_payments() ) {
								if( "ZKKH".equalsIgnoreCase(pay.getPaytype()) ) {  //已退折扣卷
									already_back_zkkh = PrecisionUtils.doubleConvert( already_back_zkkh + pay.getMoney() * -1 );
								}
							}
						}	
					}
				
			}

			// Any earlier return against this original rules out a whole-order return.
			back_list = ordersave.getOrderHistoryByOriginal(order.getEnt_id(),oribillno,"4",order.getMarket());				
			if( back_list != null && back_list.size() > 0 ) {	
				if(fullback) {
					throw new ServiceException("50000","[{0}]原销售单已部分退货,不能进行整单全退!",oribillno);
				}
				// Only on the exchange pass: returns that carry an exchange bill are dropped from
				// the list. If any were dropped, returns found by the exchange lookup are added
				// instead, but only those with payments.
				if(exch_realorder != null) {
					boolean exist = false;
					for(int i = 0; i < back_list.size(); i++) {
						OrderMainBean ord = back_list.get(i);
						if(! StringUtils.isEmpty(ord.getExchange_salebillno())) {
							exist = true;
							back_list.remove(i);
							i--;
						}
					}
					if(exist) {  //兑换券退换货时，累计退货数量
						List<OrderMainBean>  exch_list = null;
						exch_list = ordersave.getOrderHistoryByExchange(order.getEnt_id(),oribillno,"4",order.getMarket());
						if( exch_list != null && exch_list.size() > 0 ) {	
							for(OrderMainBean ord : exch_list) {
								if( ord.getSell_payments() != null && ord.getSell_payments().size() > 0 ) {
									back_list.add(ord);
								}
							}
						}
					}
				}
				// For every earlier return line and every original line, the original's remaining
				// quantity is reduced and the earlier amounts are summed.
				for(OrderMainBean ord:back_list) {
					for(OrderSellDetailBean item : ord.getSell_details()) {							
						for(OrderSellDetailBean sellitem : calc_order.getSell_details() ) {
							
							// A return that reverses an exchange of this original is matched
							// through its exchange_salerowno JSON, keyed by original row number,
							// with a qty field for each row. Only the quantity is reduced on this
							// path.
							if(!StringUtils.isEmpty(ord.getExchange_salebillno()) && ord.getExchange_salebillno().equalsIgnoreCase(oribillno) ) {
								if(StringUtils.isEmpty(item.getExchange_salerowno())) {
									continue;
								}
								JSONObject json = JSONObject.parseObject(item.getExchange_salerowno());
								String orirowno =  String.valueOf(sellitem.getRowno());
								if(!json.containsKey(orirowno)) {
									continue;
								}
								double sl = json.getJSONObject(orirowno).getDoubleValue("qty");
								double qty = PrecisionUtils.doubleConvert( sellitem.getQty() - sl , 4);
								sellitem.setQty(qty);
								double ysl = PrecisionUtils.doubleConvert( Double.parseDouble( sellitem.getOriginal_billno() ),4);
								
								//已退成交价
								double cjj = 0;
								cjj = PrecisionUtils.doubleConvert( sellitem.getSale_amount()/ysl*sl  );
								
								continue;
							} 
							
							// A plain earlier return matches by row and item code. It reduces the
							// remaining quantity and adds its sale amount and its GIFT pop
							// discounts to the already-returned totals.
							if(item.getOriginal_rowno() == sellitem.getRowno() &&
								item.getItemcode().equals(sellitem.getItemcode())    ) {
								double qty = PrecisionUtils.doubleConvert( sellitem.getQty() - item.getQty() , 4);
								sellitem.setQty(qty);
								
								//已退成交价
								already_back_cjj    = PrecisionUtils.doubleConvert( already_back_cjj + item.getSale_amount() );
								if(item.getPop_details() != null) {
									for ( int xx = 0; xx < item.getPop_details().size(); xx++ ) {
										if( "GIFT".equalsIgnoreCase( item.getPop_details().get(xx).getPop_policy_group() ) ) {
											already_back_giftkh  += item.getPop_details().get(xx).getDiscount_amount();
										}
									}
								}
								
							}
						}
					}
					
					// Claw-back rows carry negative money, so * -1 turns the ZKKH and YFKH sums
					// into positive totals. Each payment is counted under only the first category
					// it matches, through continue.
					if( ord.getSell_payments() != null ) {
						for(OrderSellPayBean pay : ord.getSell_payments() ) {
							if( "ZKKH".equalsIgnoreCase(pay.getPaytype()) ) {  //已退折扣卷
								already_back_zkkh    = PrecisionUtils.doubleConvert( already_back_zkkh + pay.getMoney() * -1 );
								continue;
							}
							if( "YFKH".equalsIgnoreCase(pay.getPaytype()) ) {  //已退运费卷
								already_back_yfkh    = PrecisionUtils.doubleConvert( already_back_yfkh + pay.getMoney() * -1 );
								continue;
							}
							// Deduction-coupon rows: flag "3" DKKH claw-backs go to
							// history_back_dkkh and other DK gain payments to already_back_dkkh,
							// both summed per paycode.
							if( ("3".equals( pay.getFlag() )  && "DKKH".equalsIgnoreCase(pay.getPaytype()))  ||  //已退抵扣卷
								(! "3".equals( pay.getFlag() )  && isDkGainPay(pay) )  ) {
								if( "3".equals( pay.getFlag() ) ) {  //供退货使用
									double je = 0;
									String key = pay.getPaycode();
									if(history_back_dkkh == null) {
										history_back_dkkh = new HashMap<String, Double>();
									}
									if(history_back_dkkh.containsKey(key) ) {
										je = history_back_dkkh.get(key);
									}
									double dkje = pay.getMoney();
									je = PrecisionUtils.doubleConvert( je + dkje );
									history_back_dkkh.put(key,je);								
								} else {
									double je = 0;
									String key = pay.getPaycode();
									if(already_back_dkkh == null) {
										already_back_dkkh = new HashMap<String, Double>();
									}
									if(already_back_dkkh.containsKey(key) ) {
										je = already_back_dkkh.get(key);
									}
									double dkje = pay.getMoney();
									je = PrecisionUtils.doubleConvert( je + dkje );
									already_back_dkkh.put(key,je);
								}
								
								continue;
							}
							// Coupon-use rows: flag "3" YQKH/YJKH claw-backs go to
							// history_back_yqkh and other member coupon payments to
							// already_back_uses. Amounts sit under "group-type" and money under
							// "RMB-group-type".
							if( ("3".equals( pay.getFlag() )  && ("YQKH".equalsIgnoreCase(pay.getPaytype()) || "YJKH".equalsIgnoreCase(pay.getPaytype())) ) ||  //已用券
								(! "3".equals( pay.getFlag() )  && isUseCouponPay(pay)  )  ) {
								double je = 0;
								double zsje = 0;
								String key = pay.getCoupon_group() + "-" + pay.getCoptype();
								String keyzs = "RMB-"+key;
								if( "3".equals( pay.getFlag() ) ) {  //供退货使用
									if( history_back_yqkh == null ) {
										history_back_yqkh = new HashMap<String, Double>();
									}
									if(history_back_yqkh.containsKey(key)  ) {
										je = MapUtils.getDouble(history_back_yqkh,key);
										zsje = MapUtils.getDouble(history_back_yqkh, keyzs);
									}
									// History rows charged to SYTK add nothing, but they still
									// create the key pair, so later lookups find zeros instead of
									// missing keys.
									if( ! "SYTK".equalsIgnoreCase(pay.getPaycode()) ) {
										je = PrecisionUtils.doubleConvert( je + ( pay.getAmount() ));
										zsje = PrecisionUtils.doubleConvert( zsje + pay.getMoney());
									} 
									
									history_back_yqkh.put(key,je);
									history_back_yqkh.put(keyzs, zsje);
									
								} else {  //供原单退货使用
									
									if( already_back_uses == null ) {
										already_back_uses  = new HashMap<String, Double>();
									}
									if(already_back_uses.containsKey(key) ) {
										je = already_back_uses.get(key);
										zsje = MapUtils.getDouble(already_back_uses, keyzs);
									}
									// Overage is subtracted so change handed back on the earlier
									// return is not counted as coupon value already returned.
									je = PrecisionUtils.doubleConvert( je + ( pay.getAmount() ) - pay.getOverage() );
									zsje = PrecisionUtils.doubleConvert( zsje + pay.getMoney());
									already_back_uses.put(key,je);
									already_back_uses.put(keyzs, zsje);
									
								}
								continue;
							}
							// Because && binds tighter than ||, every FQKH row counts, while a
							// JFKH row counts only when its dxtype is not "Y". Absolute amounts
							// are summed per "group-type".
							if(  "FQKH".equalsIgnoreCase(pay.getPaytype())  || 
								 "JFKH".equalsIgnoreCase(pay.getPaytype()) && ! "Y".equals( pay.getDxtype() ) ) { //已用返券\返利
								double je = 0;
								String key = pay.getCoupon_group() + "-" + pay.getCoptype();
								if( already_back_gain == null ) {
									already_back_gain = new HashMap<String, Double>();
								}
								if(already_back_gain.containsKey(key) ) {
									je = already_back_gain.get(key);
								}
								double dkje = Math.abs(pay.getAmount());
								je = PrecisionUtils.doubleConvert( je + dkje );
								already_back_gain.put(key,je);
								continue;
							}
						}
					}
				}
			}
			
			// 有换购明细，同时需要把原单退货的商品的原单数量加上
			List<OrderMainBean> exch_list = null;
			// Exchange lookups are only done on the first pass and only when the original is not
			// itself an exchange sale.
			if( exch_realorder == null && StringUtils.isEmpty(calc_order.getExchange_salebillno()) ) {
				exch_list = ordersave.getOrderHistoryByExchange(order.getEnt_id(),oribillno,"4",order.getMarket());
			}
			
			
			//循环所有行数据
			for(OrderSellDetailBean backitem : order.getSell_details() ) {

				int i;
				
				// Finds the original line whose row number equals the returned line's original row
				// number. The item code must match either its item code or its unit code.
				for( i = 0; i < calc_order.getSell_details().size(); i++ ) {
					OrderSellDetailBean sellitem = calc_order.getSell_details().get(i);
					if( backitem.getOriginal_rowno() != sellitem.getRowno() ) {
						continue;
					} 

					if( ! backitem.getItemcode().equals(sellitem.getItemcode() ) && !backitem.getItemcode().equals(sellitem.getUnitcode())) {
						throw new ServiceException("50000","行[{0}]商品[{1}]与原单行[{2}]商品不匹配!",backitem.getRowno(),backitem.getItemcode(),backitem.getOriginal_rowno());
					}
					
					break;
				}
				// Running off the end of the list means no original row carried that number.
				if( i >= calc_order.getSell_details().size() ) {
					throw new ServiceException("50000","行[{0}]商品[{1}]不是原单的商品!",backitem.getRowno(),backitem.getItemcode());
				}
				
				OrderSellDetailBean sellitem = calc_order.getSell_details().get(i);
				
				// The remaining quantity must be positive and, compared at 4 decimals, at least
				// the requested quantity. Example: remaining 1, requested 2 fails with the
				// remaining quantity in the message.
				if(sellitem.getQty() <= 0) {
					throw new ServiceException("50000","行[{0}]商品[{1}]的原单数量已全部退完!",backitem.getRowno(),backitem.getItemcode());
				}
				if( PrecisionUtils.doubleCompare( sellitem.getQty() ,backitem.getQty() , 4 ) < 0 ) {
					throw new ServiceException("50000","行[{0}]商品[{1}]的原单数量只剩[{2}]不够本次退货!",backitem.getRowno(),backitem.getItemcode(),sellitem.getQty());
				}
				
				// The original line now holds what stays after this return; every later split
				// relies on this reduced qty.
				double qty = PrecisionUtils.doubleConvert( sellitem.getQty() - backitem.getQty() ,4 );

				sellitem.setQty( qty );  //调整原单数量
				
				// 有换购明细，同时需要把原单退货的商品的原单数量加上或减去
				if( exch_list != null && exch_list.size() > 0 ) {
						
					// Exchange returns against this original change its remaining quantity. Rows
					// of returns with payments reduce it, rows of returns without payments add it
					// back. The matching share of the sale amount (sale_amount / base qty × qty)
					// is taken off already_back_cjj.
					for(OrderMainBean ord:exch_list) {							
						for(OrderSellDetailBean item : ord.getSell_details()) {
							if(StringUtils.isEmpty(item.getExchange_salerowno())) {
								continue;
							}
							JSONObject json = JSONObject.parseObject(item.getExchange_salerowno());
							String orirowno = String.valueOf(sellitem.getRowno());
									
							if(!json.containsKey(orirowno)) {
								continue;
							} 
							
							
							// 已退兑换券可为负数
							int sign = -1;
							// Example: sale_amount 90, base qty 3, entry qty 1 on a return with
							// payments gives sl -1. Remaining qty drops by 1, cjj is -30, and
							// already_back_cjj rises by 30.
							if( ord.getSell_payments() == null || ord.getSell_payments().size() <= 0 ) {
								sign = 1;
							} 
									
							double sl = json.getJSONObject(orirowno).getDoubleValue("qty") * sign;

							sellitem.setQty( PrecisionUtils.doubleConvert( sellitem.getQty() + sl ,4) );
										
							double ysl = PrecisionUtils.doubleConvert( Double.parseDouble( sellitem.getOriginal_billno() ),4);
							double cjj = PrecisionUtils.doubleConvert( sellitem.getSale_amount()/ysl*sl  );
							already_back_cjj    = PrecisionUtils.doubleConvert( already_back_cjj - cjj );
						}
					}
				}

				// Product attributes and price are copied from the original line, so the return
				// cannot carry item data that differs from what was sold.
				backitem.setFlag( sellitem.getFlag() );
				backitem.setMana_unit( sellitem.getMana_unit() );
				backitem.setMarket( sellitem.getMarket() );
				backitem.setItemcode( sellitem.getItemcode() );
				backitem.setBarcode( sellitem.getBarcode() );
				backitem.setUnitcode( sellitem.getUnitcode() );
				backitem.setFactor( sellitem.getFactor() );
				backitem.setGz( sellitem.getGz() );
				backitem.setCounter( sellitem.getCounter() );
				backitem.setBrand( sellitem.getBrand() );
				backitem.setCategory( sellitem.getCategory() );
				backitem.setSupplier( sellitem.getSupplier() );
				backitem.setContract( sellitem.getContract() );
				backitem.setPoptag( sellitem.getPoptag() );
				backitem.setKlm( sellitem.getKlm() );
				backitem.setPrice( sellitem.getPrice());  //保持退货价
				
				// 促销明细
				backitem.setPop_details(null);
				// The original line's pop discounts are rescaled to its remaining quantity, and a
				// clone of each gets the returned share. Only pops with pop_mode "0" are kept.
				List<OrderSellPopBean> pops = sellitem.getPop_details();
				if( pops != null ) {  //计算本次退货促销单位
					List<OrderSellPopBean> backpops = new ArrayList<OrderSellPopBean>();
					backitem.setPop_details(backpops);
					for(OrderSellPopBean pop : pops ) {  //计算本次折扣金额

						//只取非返利\返券\抵扣卷
						if( ! "0".equals(pop.getPop_mode()) ) {
							continue;
						}
						
						if(!nokhzk && "GIFT".equalsIgnoreCase(pop.getPop_policy_group()) && ! "8".equals( backitem.getFlag()) && pop.getGiftallot_amount()>0 ) {
						}

						// Example: discount 30 on base qty 3, returning 2: the original pop
						// becomes 30/3×1 = 10 and the returned pop 30/3×2 = 20. Each is rounded to
						// 2 decimals separately, so the two need not add back to the exact
						// original.
						double amount = pop.getDiscount_amount();
						double sl     = PrecisionUtils.doubleConvert( Double.parseDouble( sellitem.getOriginal_billno() ) ,4 );
						if(sellitem.getQty() > 0) {
							pop.setDiscount_amount(PrecisionUtils.doubleConvert(amount / sl * sellitem.getQty(),2));
						} else {
							pop.setDiscount_amount(0d);
						}
						
						OrderSellPopBean backpop = (OrderSellPopBean) pop.clone();
						backpop.setDiscount_amount(PrecisionUtils.doubleConvert(amount / sl * backitem.getQty(),2));
						backpops.add(backpop);
					}
				}

				// Each coupon use on the original line is split between remaining and returned
				// quantity in the same way, and its payment is rebuilt on the return.
				backitem.setCoupon_uses(null);
				List<OrderCopUsesAllotBean> uses = sellitem.getCoupon_uses();
				if( uses != null ) {
					List<OrderCopUsesAllotBean> backuses = new ArrayList<OrderCopUsesAllotBean>();
					backitem.setCoupon_uses(backuses);

					for( OrderCopUsesAllotBean use : uses ) {

						OrderSellPayBean pay = null;
						// A payment is found by rownoid when it has one, otherwise by row number;
						// a use with no matching payment stops the return.
						for( OrderSellPayBean p : calc_order.getSell_payments() ) {
							
							if(StringUtils.isEmpty( p.getRownoid() ) ) {
								if( p.getRowno() != use.getPay_rowno() ) {
									continue;
								}
							} else {
								// nvl swaps a blank id for a fresh unique id on each side, so two
								// blank rownoids never count as equal.
								if (!nvl(p.getRownoid(), String.valueOf(UniqueID.getUniqueID())).equals(nvl(use.getRownoid(), String.valueOf(UniqueID.getUniqueID())))) {
									continue;
								}
							}
							
							pay = p;
							break;
						}
						
						if( pay == null ) {
							throw new ServiceException("50000","原销售单的商品[{0}]付款分摊不匹配!",backitem.getItemcode());
						}
						
						use.setCoupon_class( pay.getCoupon_is_cash() );  //再次核对现金券属性
						
						// amount and oriamount are split with the same base quantity as the pops;
						// je/orije are the returned shares used for the return payment.
						double amount = use.getAmount();
						double oriamount = use.getOriamount();
						double sl     = PrecisionUtils.doubleConvert( Double.parseDouble( sellitem.getOriginal_billno() ) ,4 );
						
						if(sellitem.getQty() > 0) {
							use.setAmount(PrecisionUtils.doubleConvert(amount / sl * sellitem.getQty(),2));
							use.setOriamount(PrecisionUtils.doubleConvert(oriamount / sl * sellitem.getQty(),2));
						} else {
							use.setAmount(0d);
							use.setOriamount(0d);
						}
						
						double je = PrecisionUtils.doubleConvert(amount / sl * backitem.getQty(),2);
						double orije = PrecisionUtils.doubleConvert(oriamount / sl * backitem.getQty(),2);
						
						// Returned shares of the same original payment, as judged by
						// isSamePayment, add up in one return payment. The first share clones the
						// original payment, defaults its rate to 1 and takes its position as row
						// number.
						OrderSellPayBean paynew = null;
						for( OrderSellPayBean p : orderpays ) {
							
							if( isSamePayment(pay, p) ) {
								paynew = p;
								break;
							}
						}
						double curamount = 0d;
						double curmoney = je;
                        if( paynew != null ) {
							paynew.setMoney( PrecisionUtils.doubleConvert( paynew.getMoney() + je) );
							curamount = orije;
							paynew.setAmount( PrecisionUtils.doubleConvert( paynew.getAmount() +  curamount) );
						} else {
							paynew = (OrderSellPayBean) pay.clone();
							
							paynew.setMoney( je );
							
							if( paynew.getRate() <= 0 ) {
								paynew.setRate(1d);
							}
							curamount = orije;
							paynew.setAmount( curamount );
							orderpays.add (paynew);
							paynew.setRowno(orderpays.size());
						}

						paynew.setFlag("2");
						// When the accumulated return amount plus the original overage equals the
						// original amount, the whole payment is being returned. Overage, amount,
						// money and cash cost are then copied back exactly. Example: amount 100,
						// overage 5, return share reaching 95: 95+5 = 100, so the row is restored
						// to 100 with overage 5.
						if( pay.getOverage() != 0 && Math.abs((paynew.getAmount() + pay.getOverage())-pay.getAmount()) < 0.00001 ) {
							// 找零原样回
							paynew.setOverage( pay.getOverage() );
							paynew.setAmount( pay.getAmount() );
							paynew.setMoney( pay.getMoney() );
							paynew.setCash_cost( pay.getCash_cost() );
						} else {
							// Otherwise no change is returned and the cash cost is prorated by
							// money, with a zero-money original giving zero cost.
							paynew.setOverage( 0 );
							if( pay.getMoney() == 0 ){
								paynew.setCash_cost(0d);
							}
							else {
								paynew.setCash_cost( pay.getCash_cost() * paynew.getMoney() / pay.getMoney() );
							}
							
						}
						// remain_charge starts at the full money, so chargeReturnKHPay can later
						// offset claw-backs against this row.
						paynew.setOverpay( 0 );
						paynew.setRemain_charge( paynew.getMoney() );  //由原单金额转人民币
						
						// Token and trace sequence are cleared so the return row is not tied to
						// the original transaction's coupon references.
						paynew.setCoupon_pay_token( null );
						paynew.setCoupon_trace_seqno(0L);

						// The returned use is pointed at the return payment's row number, rownoid
						// and paycode, so allotments and payments stay linked.
						OrderCopUsesAllotBean backuse = (OrderCopUsesAllotBean) use.clone();
						backuses.add(backuse);
						
						backuse.setPay_rowno( paynew.getRowno() );
						backuse.setRownoid ( paynew.getRownoid() );
						backuse.setPay_code( paynew.getPaycode() ); 

						backuse.setAmount( je );
						backuse.setOriamount(orije);
						backuse.setFlag(paynew.getFlag());
						
						// This return's shares are also tallied for the claw-back methods:
						// deduction coupons by paycode in money, member coupons by "group-type"
						// with amount and "RMB-" money.
						if ( isDkGainPay(paynew) )  {
							double zje = 0;
							String key = pay.getPaycode();
							if( current_back_dkkh == null ) {
								current_back_dkkh = new HashMap<String, Double>();
							}
							if( current_back_dkkh.containsKey(key) ) {
								zje = current_back_dkkh.get(key);
							}
							zje = PrecisionUtils.doubleConvert( zje + je);
							current_back_dkkh.put(key, zje);
						} else if( isUseCouponPay(paynew)  ) {
							je=0;
							String key = paynew.getCoupon_group() + "-" + paynew.getCoptype();
							String keyzs = "RMB-"+key;
							
							if( current_back_uses == null ) {
								current_back_uses = new HashMap<String, Double>();
							}
							je= PrecisionUtils.doubleConvert(MapUtils.getDouble(current_back_uses,key) + curamount);
							current_back_uses.put(key, je);
							
							current_back_uses.put(keyzs, PrecisionUtils.doubleConvert(MapUtils.getDouble(current_back_uses, keyzs) + curmoney));
						}
					}		
				}

				// Gains are split like pops, but gains with a non-positive amount are left out of
				// the return entirely.
				backitem.setCoupon_gains(null);
				List<OrderCopGainAllotBean> gains = sellitem.getCoupon_gains();
				if( gains != null ) {
					List<OrderCopGainAllotBean> gainnews = new ArrayList<OrderCopGainAllotBean>();
					backitem.setCoupon_gains(gainnews);

					for( OrderCopGainAllotBean gain : gains ) {
						
						if( gain.getAmount() <= 0 ) {
							continue;
						}

						double amount = gain.getAmount();
						double sl     = PrecisionUtils.doubleConvert( Double.parseDouble( sellitem.getOriginal_billno() ) ,4 );
						if(sellitem.getQty() > 0) {
							gain.setAmount(PrecisionUtils.doubleConvert(amount / sl * sellitem.getQty(),2));
						} else {
							gain.setAmount(0d);
						}
						OrderCopGainAllotBean backgain = (OrderCopGainAllotBean) gain.clone();
						backgain.setAmount(PrecisionUtils.doubleConvert(amount / sl * backitem.getQty(),2));
						gainnews.add(backgain);
					}
				}

				// Both lines recompute their discount totals because pops and allotments were
				// replaced above.
				backitem.countDiscount();
				sellitem.countDiscount();
			}

			// The loop ends unless the original is itself an exchange sale. In that case the
			// caller's order is kept in exch_realorder and order becomes a simulated return of the
			// exchanged goods against the exchange bill.
			if( StringUtils.isEmpty(calc_order.getExchange_salebillno()) ) {
				break;
			} else {
				if( exch_realorder == null ) {
					exch_realorder = order;
					exch_realorder.setOriginal_billno( oribillno );
				}
				
				order = toExchangeOriginalSellOrder(order,calc_order);
			}
			
			// A second pass is never a full return, and calc_order is cleared so the exchange bill
			// is loaded at the top of the loop.
			fullback = false;
			oribillno = calc_order.getExchange_salebillno();
			calc_order = null;
		}
		
		// Cleared so the finished return is not itself marked as an exchange sale.
		order.setExchange_salebillno(null);
		//计算需要退款金额
		if( order.calcRemainderPay() >= 0 ) {
			
			// A non-negative remainder means money is still owed back; the refund row is spread
			// over every line with a positive sale amount.
			EventCalcItemGroup itemgroup = getAllotAllItemGroup(order);
			
			if( sytkpay != null ) { //提供自由退款\退圈特服
				
				// COD money is refunded first and the requested refund payment gets the rest,
				// floored at zero. Example: remainder 120 with COD 20 gives the refund row 100;
				// remainder 10 with COD 20 gives 0.
				double codje = 0;
				if(codpay != null && codpay.getMoney() > 0 ) {
					codje = codpay.getMoney();
					orderpays.add(codpay);
					codpay.setRowno(orderpays.size());
				}
				
				if( sytkpay.getRate() <= 0 ) {
					sytkpay.setRate(1d);
				}
				
				codje = PrecisionUtils.doubleConvert(order.getRemain_pay() - codje);
				if( codje < 0 ) {
					codje = 0;
				}

				sytkpay.setMoney(codje);
                sytkpay.setAmount( PrecisionUtils.doubleConvert( sytkpay.getMoney() / sytkpay.getRate()) );
				sytkpay.setRemain_charge( sytkpay.getMoney() );
				orderpays.add(sytkpay);
		        // A fresh rownoid lets the allotments made by allotReturnKHPay point at this row
		        // alone.
		        sytkpay.setRownoid( String.valueOf( UniqueID.getUniqueID() ) );
				sytkpay.setRowno( orderpays.size() );
				
				allotReturnKHPay(sytkpay,itemgroup);
				
			} else {  //创建自由退款方式
				// Without a caller refund payment, an SYTK row at rate 1 takes the whole
				// remainder.
				OrderSellPayBean pay = new OrderSellPayBean();
				pay.setFlag("2");
				pay.setPaytype("SYTK");
				pay.setPaycode("SYTK");
				pay.setPayname("剩余退款");
				pay.setRate(1d);
				pay.setAmount( order.getRemain_pay() );
				pay.setMoney( order.getRemain_pay() );
				pay.setRemain_charge( pay.getMoney() );
		        String newRownoid = String.valueOf( UniqueID.getUniqueID() );
				pay.setRownoid( newRownoid );
				orderpays.add(pay);
				pay.setRowno( orderpays.size() );
				
				allotReturnKHPay(pay,itemgroup);
			}
			// Recomputed so remain_pay reflects the refund row just added.
			order.calcRemainderPay();
		}

		response.addElapsed("检查已退耗时", start_time , System.currentTimeMillis());start_time = System.currentTimeMillis();
		
		if( calckh ) { //重新计算所有的返券及扣率信息
			
			// Promotions are recomputed on the remaining goods only for partial returns; on a full
			// return nothing remains.
			if (!fullback) {
				calcBackRemainderPromotin(calc_order, output, nokhzk ,order);
			}

			response.addElapsed("扣回算剩余耗时", start_time , System.currentTimeMillis());start_time = System.currentTimeMillis();
			
			//读取以原单为原单号的销售单

			List<OrderMainBean>  hg_order=null;
			// Linked orders are read again, this time to grow original_order and the returned
			// sale-amount total used by the discount claw-back.
			String hgbillno = calc_order.getMarket() + "-" + calc_order.getTerm_no() + "-" + String.valueOf(calc_order.getTerm_invoiceno());
			hg_order = ordersave.getOrderHistoryByOriginal(order.getEnt_id(),hgbillno,"1",order.getMarket());				
			
			if( hg_order != null && hg_order.size() > 0 ) {
				for(OrderMainBean ord:hg_order) {
					boolean zkkhcounted = false;
					for(int i = 0;i < ord.getSell_details().size() ; i++) {
						OrderSellDetailBean item = ord.getSell_details().get(i);
						// zkkhbefore undoes the ZKKH sums of the second and later lines of the
						// same linked order, so each order's discount claw-backs count once. Lines
						// flagged "B" neither count nor mark the order as counted.
						double zkkhbefore = already_back_zkkh;
						if("B".equals(item.getFlag())) {
							continue;
						}
						//计算原单本地已退商品&付款
						back_list = ordersave.getOrderHistoryByOriginal(ord.getEnt_id(),ord.getBillno(),"4",ord.getMarket());				
						if (back_list != null && back_list.size() > 0 ) {
							for(OrderMainBean ord1:back_list) {
								
								for(OrderSellDetailBean item1 : ord1.getSell_details()) {
									if(item1.getOriginal_rowno() == item.getRowno() &&
											item1.getItemcode().equals(item.getItemcode())    ) {

										already_back_cjj    = PrecisionUtils.doubleConvert( already_back_cjj + item1.getSale_amount() );
									}
								}
								
								if( ord1.getSell_payments() != null ) {
									for(OrderSellPayBean pay : ord1.getSell_payments() ) {
										if( "ZKKH".equalsIgnoreCase(pay.getPaytype()) ) {  //已退折扣卷
											already_back_zkkh    = PrecisionUtils.doubleConvert( already_back_zkkh + pay.getMoney() * -1 );
										}
									}
								}
								
							}

						}						
						if( zkkhcounted ) {
							already_back_zkkh = zkkhbefore;  //同一单据的已退折扣卷只计一次
						}
						zkkhcounted = true;
						// The linked line joins original_order, so the claw-back methods compare
						// like with like against calc_order, which received the same lines
						// earlier.
						original_order.getSell_details().add(item);
					}
				}
				original_order.calcRemainderPay();
				calc_order.calcRemainderPay();
			}
			response.addElapsed("扣回读原单耗时", start_time , System.currentTimeMillis());start_time = System.currentTimeMillis();
			
			if( ! fullback ) {  //全退不做用券扣回
				if(Return_mode != 2) { //退货模式不为2，则继续退礼券
					//处理用券类扣回
					calcBackYQKH(order,output,already_back_uses,history_back_yqkh,current_back_uses,original_order,calc_order,orderpays,sytkpay);
				}
				response.addElapsed("用券类扣回耗时", start_time , System.currentTimeMillis());start_time = System.currentTimeMillis();
				
				// Return modes 1 and 2 skip the discount, freight, deduction-coupon and gift
				// claw-backs, and mode 2 also skips coupon-use claw-back. calcBackFQKH runs in
				// every mode, even for full returns.
				if (!(Return_mode == 1 || Return_mode == 2 )) {
					//处理折扣类扣回
					calcBackZKKH(order,output,already_back_cjj,already_back_zkkh,original_order,calc_order,orderpays,sytkpay,already_back_giftkh);
					
					//处理运费类扣回
					calcBackYFKH(order,output,already_back_yfkh,original_order,calc_order,orderpays,sytkpay);
					
					//处理抵用券类扣回
					calcBackDKKH(order,output,already_back_dkkh,history_back_dkkh,current_back_dkkh,original_order,calc_order,orderpays,sytkpay);
					
					//处理赠券
					calcBackGIFT(order,output,back_list,original_order,calc_order,orderpays,sytkpay,calc_mode);
					
					response.addElapsed("折扣类扣回耗时", start_time , System.currentTimeMillis());start_time = System.currentTimeMillis();
				}
				
			}
			
			// Mode 4 also calls calcBackGIFT here, including for full returns.
			if(Return_mode == 4) {//若退货模式为4,则继续回退赠券
				//处理赠券
				calcBackGIFT(order,output,back_list,original_order,calc_order,orderpays,sytkpay,calc_mode);
			}
			
			//处理返券类扣回
			calcBackFQKH(order,output,already_back_gain,fullback,original_order,calc_order,orderpays,sytkpay);
			
			response.addElapsed("返利类扣回耗时", start_time , System.currentTimeMillis());start_time = System.currentTimeMillis();
		}
		
		// For an exchange the claw-back result, held in the simulated order, is merged back onto
		// the caller's real return order.
		if( exch_realorder != null ) {
			oribillno = exch_realorder.getOriginal_billno();
			order = toExchangeBackSellOrder(exch_realorder,order,sytkpay);
		}
		// Mode 3 turns claw-backs into notes telling the cashier to collect cash: one note per
		// flag "3" row other than YQKH/YJKH, using the row's absolute amount.
		if(Return_mode == 3) { //扣回金额改为附加信息,提示需补现
			List<OrderAdditionalBean> selladds = new ArrayList<OrderAdditionalBean>();
			order.setSell_additional(selladds);
			for( int i = 0; i < order.getSell_payments().size(); i++ ) {
				OrderSellPayBean pay = order.getSell_payments().get(i);
				// Only flag "3" rows other than YQKH/YJKH become notes, each with addkey "KH".
				if( "3".equals(pay.getFlag()) && !"YQKH".equalsIgnoreCase(pay.getPaytype())  && !"YJKH".equalsIgnoreCase(pay.getPaytype()) ) {
					OrderAdditionalBean add = new OrderAdditionalBean();
					add.setAddkey("KH");
					if( "ZKKH".equalsIgnoreCase(pay.getPaytype()) ) {
						add.setMemo( "有 " + Math.abs(pay.getAmount()) + " 折扣扣回需补现" );
					} else if ( "YFKH".equalsIgnoreCase(pay.getPaytype()) ) {
						add.setMemo( "有 " + Math.abs(pay.getAmount()) + " 运费扣回需补现" );
					} else if ( "DKKH".equalsIgnoreCase(pay.getPaytype()) ) {
						add.setMemo( "有 " + Math.abs(pay.getAmount()) + " 抵扣券扣回需补现" );
					} else if ( "YQKH".equalsIgnoreCase(pay.getPaytype()) ) {
						add.setMemo( "有 " + Math.abs(pay.getAmount()) + " 用券扣回需补现" );
					} else if ( "YJKH".equalsIgnoreCase(pay.getPaytype()) ) {
						add.setMemo("有 " + Math.abs(pay.getAmount()) + " 积分消费扣回需补现");
					} else if ( "FQKH".equalsIgnoreCase(pay.getPaytype()) ) {
						add.setMemo( "有 " + Math.abs(pay.getAmount()) + " 返券扣回需补现" );
					} else if ( "JFKH".equalsIgnoreCase(pay.getPaytype()) ) {
						add.setMemo( "有 " + Math.abs(pay.getAmount()) + " 积分返利需补现" );
					}
					selladds.add(add);
				}
			}
			
			if(selladds != null && selladds.size() > 0 ) {
				for( int i = 0; i < order.getSell_payments().size(); i++ ) {
					OrderSellPayBean pay = order.getSell_payments().get(i);
					boolean remove = false;
					// Apart from YQKH/YJKH, flag "3" rows and any row whose paytype ends in "KH"
					// are removed. Their allotments are stripped from the lines first.
					if( !"YQKH".equalsIgnoreCase(pay.getPaytype())  && !"YJKH".equalsIgnoreCase(pay.getPaytype()) ) {
						if( "3".equals(pay.getFlag()) ) {  //去掉扩展支付方式
							remove=true;
						} else if( pay.getPaytype().endsWith("KH") ) {  //去掉所有扣回支付
							remove=true;
						}
						if(remove) {
						    getAllotUseItemGroup(order, pay, true ); //兼容用券的回收利用
							order.getSell_payments().remove(i);
							i--;
						}
					}
				}
			}
			
			for(int i = 0 ; i < order.getSell_details().size(); i++) {
				OrderSellDetailBean item = order.getSell_details().get(i);
				
				// Promotion gift lines (flag "0") are moved from the line list into KH notes
				// carrying name, quantity, price and list amount.
				if ( "0".equals( item.getFlag() )  ) {  //兼容促销赠送行
					OrderAdditionalBean add = new OrderAdditionalBean();
					add.setAddkey("KH");
					add.setMemo(item.getItemname());
					add.setNnum1( item.getQty() );
					add.setNnum2( item.getPrice() );
					add.setNnum3( item.getList_amount() );
					selladds.add(add);
					order.getSell_details().remove(i);
					i--;
				}
			}

		}
		
		// Every final payment gets a new rownoid and the line allotments that pointed at the old
		// one are rewritten. The cached return therefore has ids of its own while its links stay
		// intact.
		for( OrderSellPayBean pay : order.getSell_payments() ) {
			// With paybackoricid "N", coupon payments take the return's member id when it has one.
			if(isUseCouponPay(pay) && calcConfig.getPaybackoricid().equals("N")) { //如果是用券，消费者号加上
				if (!StringUtils.isEmpty(order.getConsumers_id())) {
					pay.setConsumers_id(order.getConsumers_id());
				}
			}
			
	        String newRownoid = String.valueOf( UniqueID.getUniqueID() );	
			for(OrderSellDetailBean det : order.getSell_details()) {
				if(det.getCoupon_uses() != null) {
					for (OrderCopUsesAllotBean uses : det.getCoupon_uses()) {
						if(uses.getRownoid().equals(pay.getRownoid())) {
							uses.setRownoid(newRownoid);
						}
					}
				}
			}
			pay.setRownoid(newRownoid);
		}
		
		order.setOriginal_billno(oribillno);  //写回原始订单号
		order.calcRemainderPay();
		
		response.addElapsed("计算扣回耗时", start_time , System.currentTimeMillis());start_time = System.currentTimeMillis();
		
		// A clone is cached so later changes to order do not alter the cached data; an empty id
		// means caching failed.
		String billid = setOrderCacheData(null,order.clone(), null);
		if (StringUtils.isEmpty(billid)) {
			throw new ServiceException("10000","[{0}] 订单扣回计算数据缓存失败!",order.getBillno());
		}

		response.addElapsed("缓存退货耗时", start_time , System.currentTimeMillis());start_time = System.currentTimeMillis();

		// The output is rebuilt so it carries only the cache id, the partial-refund flag and the
		// cleaned bill detail; intermediate data from the claw-back steps is dropped.
		boolean partrefund = output.isPartrefund();
		output = new CalcOutputBean();
		output.setCalc_billid(billid);
		output.setPartrefund(partrefund);
		output.setBill_detail( order.clearCalcCacheData() );

		return output;
	}


    /**
     * 退货计算
     * 
     * @param calc_order 退货计算订单
     * @param output     计算输出
     * @param nokhzk     为 true 时只计算补退款，不重算促销
     * @param order      退货单，用于判断行是否已在退货单中
     **/
    protected void calcBackRemainderPromotin(OrderMainBean calc_order, CalcOutputBean output, boolean nokhzk,
            OrderMainBean order) throws Exception {

        // Gift lines (flag "0") are parked here and removed from calc_order. Promotions are
        // recomputed without them, and the gifts return afterwards only up to the quantity the new
        // result still allows.
        List<OrderSellDetailBean> gifts = new ArrayList<OrderSellDetailBean>(); // 记录被退的赠品商品

        for (int i = 0; i < calc_order.getSell_details().size(); i++) {

            OrderSellDetailBean sellitem = calc_order.getSell_details().get(i);
            // The GIFT pops of a parked gift get its full list amount as discount, so the gift
            // line carries its whole value as promotion.
            if ("0".equals(sellitem.getFlag())) {

                if (sellitem.getPop_details() != null) {
                    for (int j = 0; j < sellitem.getPop_details().size(); j++) {
                        if ("GIFT".equalsIgnoreCase(sellitem.getPop_details().get(j).getPop_policy_group())) {
                            sellitem.getPop_details().get(j).setDiscount_amount(sellitem.getList_amount());
                        }
                    }
                    sellitem.countDiscount();
                }

                // Removing and stepping i back keeps the index on the next line after the removal.
                gifts.add(sellitem);
                calc_order.getSell_details().remove(i);
                i--;
                continue;
            }

            // Earlier returns can push a remaining quantity below zero; it is clamped to zero
            // before the amounts are scaled.
            if (sellitem.getQty() <= 0) {
                sellitem.setQty(0);
            }

            // 剩余行金额按剩余数量比例重算（原数量存放在 original_billno 中），已退商品不再计入剩余订单
            if (!StringUtils.isEmpty(sellitem.getOriginal_billno())) {
                // Example: list amount 300 with base "3.0" and remaining qty 1 gives rate 1/3 and
                // list amount 100; total discount and recalculated amount scale the same way.
                double rate = sellitem.getQty() / Double.parseDouble(sellitem.getOriginal_billno());
                sellitem.setList_amount(PrecisionUtils.doubleConvert(sellitem.getList_amount() * rate, 2));
                sellitem.setTotal_discount(PrecisionUtils.doubleConvert(sellitem.getTotal_discount() * rate, 2));
                sellitem.setQtyrecalc_amount(PrecisionUtils.doubleConvert(sellitem.getQtyrecalc_amount() * rate, 2));
            }

            List<OrderSellPopBean> pops = sellitem.getPop_details();
            if (pops != null && pops.size() > 0) {
                List<Long> poplist = new ArrayList<Long>();

                for (OrderSellPopBean pop : pops) {
                    // Pops flagged "G" are left untouched and their rules are not looked up.
                    if ("G".equalsIgnoreCase(pop.getPop_flag()))
                        continue;

                    // A line with nothing left loses all its pop discounts; GRANT and RANDOM pops
                    // are otherwise rescaled to the remaining quantity.
                    if (sellitem.getQty() <= 0) {
                        pop.setDiscount_amount(0);
                    } else if ("GRANT".equals(pop.getPop_policy_group()) || "RANDOM".equals(pop.getPop_policy_group())) {
                        // 赠送和抽奖按退货数量比例重算折扣，原数量存放在 original_billno 中
                        double amount = pop.getDiscount_amount();
                        double sl = PrecisionUtils.doubleConvert(Double.parseDouble(sellitem.getOriginal_billno()), 4);

                        if (sellitem.getQty() > 0 && sl > 0) {

                            boolean lexist = false;
                            // Scans every returned line; lexist is set when one points at this
                            // original row.
                            for (int m = 0; m < order.getSell_details().size(); m++) {
                                OrderSellDetailBean backitem = order.getSell_details().get(m);
                                if (sellitem.getRowno() == backitem.getOriginal_rowno()) {
                                    lexist = true;
                                }
                            }

                            // 退货单中不存在的行才按比例重算
                            if (!lexist)
                                pop.setDiscount_amount(PrecisionUtils.doubleConvert(amount / sl * sellitem.getQty(), 2));
                        }
                    }
                    // Every remaining pop's sequence number is collected so its rule can be looked
                    // up for the recalculation.
                    poplist.add(Long.valueOf(pop.getPop_seqno()));
                }

                if (poplist != null && poplist.size() > 0) {

                    // 查找行上促销对应的规则
                    List<EventCalcRule> itemrules = doSearchItemPopRule(calc_order, sellitem, poplist,
                            output);
                    // The found rules are attached to the line so calcPromotion recalculates
                    // against the same promotions the sale used.
                    sellitem.setPop_rules(itemrules);
                }
            }

            // Lines are renumbered by position. original_billno is cleared, which also marks them
            // as the sale's own lines, unlike the lines appended below.
            sellitem.setRowno(i + 1);
            sellitem.setOriginal_billno(null);
            sellitem.countDiscount();
        }

        String extcode = null;
        boolean isextjjg = false;

        // Lines flagged "B" name another order in their item code. That order's lines are appended
        // to calc_order so the recalculation sees them, and they are taken out again afterwards.
        OrderSaveService ordersave = OrderSaveImpl.getInstance();
        for (int i = 0; i < calc_order.getSell_details().size(); i++) {
            OrderSellDetailBean sellitem = calc_order.getSell_details().get(i);

            // 支持一笔订单做多个场外换购
            if ("B".equals(sellitem.getFlag())) {

                // Item codes that contain a dash after the first character are looked up with the
                // "@SYJH" prefix.
                String billno = sellitem.getItemcode();
                if (sellitem.getItemcode().indexOf("-") > 0)
                    billno = "@SYJH" + billno;

                OrderMainBean ord = ordersave.loadOrder(calc_order.getEnt_id(), billno, false, calc_order.getMarket());

                // The order-level original bill is set to the last "B" line's item code.
                calc_order.setOriginal_billno(sellitem.getItemcode());

                sellitem.setOrderrule(ord);

                CalcOutputBean output1 = new CalcOutputBean();

                // Each appended line gets its own pop rules, the loaded order as orderrule and the
                // "B" line's item code as original_billno. That non-empty original_billno is what
                // removes it again later.
                for (OrderSellDetailBean sell : ord.getSell_details()) {
                    List<OrderSellPopBean> pops = sell.getPop_details();
                    if (pops == null)
                        continue;

                    List<Long> poplist = new ArrayList<Long>();
                    for (OrderSellPopBean pop : pops) {
                        poplist.add(Long.valueOf(pop.getPop_seqno()));
                    }

                    if (poplist != null && poplist.size() > 0) {

                        // 查找原订单行上促销对应的规则
                        List<EventCalcRule> itemrules = doSearchItemPopRule(ord, sellitem, poplist,
                                output1);
                        sell.setPop_rules(itemrules);
                    }

                    sell.setOrderrule(ord);
                    sell.setOriginal_billno(sellitem.getItemcode());
                    isextjjg = true;

                    // The list grows while this loop runs, so appended lines are visited too; they
                    // are not flagged "B" and so only pass through the else branch.
                    calc_order.getSell_details().add(sell);
                }

                // The "B" line is renamed after the bill it stands for and keeps the loaded order
                // as its rule.
                sellitem.setItemname("场外换购原订单[" + ord.getBillno() + "]");
                sellitem.setOrderrule(ord);

            } else {

                if (StringUtils.isEmpty(sellitem.getOriginal_billno()) && !"8".equalsIgnoreCase(sellitem.getFlag())) {
                    extcode = sellitem.getItemcode();
                }
            }
        }

        // 计算补退款金额
        calc_order.calcRemainderPay();

        // With nokhzk the remainder is recomputed but promotions are not re-run.
        if (nokhzk) {
            return;
        }

        // 先记录各行的支付折扣，重算后再加回
        Map<String, List<OrderSellPopBean>> paydiscountmap = null;

        // PAYDISCOUNT pops are stored by line index before the collect promotions are cleared,
        // then added back afterwards. The indexes of the sale's own lines hold because this method
        // only appends lines after them.
        if (calc_order.getSell_details() != null && calc_order.getSell_details().size() > 0) {
            for (int i = 0; i < calc_order.getSell_details().size(); i++) {
                OrderSellDetailBean sellitem = calc_order.getSell_details().get(i);

                List<OrderSellPopBean> pops = sellitem.getPop_details();
                if (pops != null) {
                    for (OrderSellPopBean pop : pops) {

                        if ("PAYDISCOUNT".equalsIgnoreCase(pop.getPop_policy_group())) {
                            if (paydiscountmap == null)
                                paydiscountmap = new HashMap<String, List<OrderSellPopBean>>();

                            String key = String.valueOf(i);
                            if (paydiscountmap.get(key) == null) {
                                paydiscountmap.put(key, new ArrayList<OrderSellPopBean>());
                            }

                            paydiscountmap.get(key).add(pop);
                        }
                    }
                }
            }
        }

        // The output is set up for a collect-scene recalculation of a return before calcPromotion
        // runs.
        output.setBack_recalc("BACK");
        output.setCalc_scene("COLLECT");
        output.setCalc_result("2");
        output.setCalc_mode("2");

        // 清除汇总促销后重算促销
        clearCollectPromotion("BACK", calc_order);

        // Recalculates promotions on the remaining goods; the resulting gifts and limits land in
        // output.
        calcPromotion(calc_order, output);

        // 按赠品可退数量限制退回的赠品
        if (gifts != null && gifts.size() > 0 && output.getGifts() != null && output.getGifts().size() > 0) {
            // For each gift the new result still grants (limit_qty > 0), the first parked gift
            // with the same code is capped at the limit and re-added. Example: parked qty 3 with
            // limit 2 re-adds a gift of 2 and leaves limit 0. Parked gifts with no matching result
            // are not re-added.
            for (CalcOutputGiftBean g : output.getGifts()) {

                if (PrecisionUtils.doubleCompare(g.getLimit_qty(), 0, 4) <= 0)
                    continue;

                OrderSellDetailBean lastgft = null;
                for (OrderSellDetailBean gft : gifts) {
                    if (gft.getItemcode().equalsIgnoreCase(g.getCode())) {
                        double sl = Math.min(gft.getQty(), g.getLimit_qty());
                        gft.setQty(sl); // 退货数量减少了

                        g.setLimit_qty(PrecisionUtils.doubleConvert(g.getLimit_qty() - sl, 4));

                        lastgft = gft;
                        break; // 取第一个
                    }
                }

                // Gifts join after calcPromotion, so they take no share of the recalculated
                // discounts.
                if (lastgft != null) {
                    // 在促销计算之后加入，不参与折扣分摊
                    calc_order.getSell_details().add(lastgft);
                }
            }
        }

        // 移除场外换购原订单的明细行
        if (isextjjg) {

            boolean havechk = true;
            for (int i = 0; i < calc_order.getSell_details().size(); i++) {
                OrderSellDetailBean sellitem = calc_order.getSell_details().get(i);
                // Lines with a non-empty original_billno are the ones appended from "B" orders;
                // removing them leaves the sale's own lines.
                if (!StringUtils.isEmpty(sellitem.getOriginal_billno())) {
                    calc_order.getSell_details().remove(i);
                    i--;
                } else if (!"B".equals(sellitem.getFlag())) {
                    havechk = false;
                }
            }

            // 重算补退款
            calc_order.calcRemainderPay();
        }

        // 把记录的支付折扣加回对应行
        if (paydiscountmap != null) {
            // Each saved PAYDISCOUNT pop returns to the line at its stored index, and the line and
            // order totals are recomputed.
            for (String key : paydiscountmap.keySet()) {
                int i = Integer.parseInt(key);
                List<OrderSellPopBean> pops = paydiscountmap.get(key);
                OrderSellDetailBean sellitem = calc_order.getSell_details().get(i);

                if (sellitem.getPop_details() == null)
                    sellitem.setPop_details(new ArrayList<OrderSellPopBean>());

                for (OrderSellPopBean pop : pops) {
                    sellitem.getPop_details().add(pop);
                }

                sellitem.countDiscount();
            }

            calc_order.calcRemainderPay();
        }
    }

    /**
     * 换购类型订单，按退货数量比例生成换购商品的退货明细订单
     * 
     * @param order
     * @param calc_order
     * @return
     */
    protected OrderMainBean toExchangeOriginalSellOrder(OrderMainBean order, OrderMainBean calc_order) {

        // The simulated order holds only enterprise, bill number, type and member; its lines are
        // the exchanged goods at the share being returned.
        OrderMainBean sim_order = new OrderMainBean();

        sim_order.setEnt_id(order.getEnt_id());
        sim_order.setBillno(order.getBillno());
        sim_order.setInvoice_type(order.getInvoice_type());
        sim_order.setConsumers_id(order.getConsumers_id());

        // The caller's order is tagged with the exchange bill and the receive_address marker
        // EXCHANGE_BACK.
        order.setExchange_salebillno(calc_order.getExchange_salebillno());
        order.setReceive_address("EXCHANGE_BACK");

        // 按退货数量比例换算换购商品数量
        for (OrderSellDetailBean backitem : order.getSell_details()) {

            // Cleared up front; it is set again only for returned lines that match an original
            // row.
            backitem.setExchange_salerowno(null);

            for (int i = 0; i < calc_order.getSell_details().size(); i++) {
                OrderSellDetailBean sellitem = calc_order.getSell_details().get(i);
                if (backitem.getOriginal_rowno() == sellitem.getRowno()) {

                    if (sim_order.getSell_details() == null)
                        sim_order.setSell_details(new ArrayList<OrderSellDetailBean>());

                    // exchange_salerowno maps exchange-sale row numbers to objects with qty,
                    // itemcode and unitcode. Each qty is scaled by returned qty / base qty.
                    // Example: base 2, returning 1, entry qty 4 gives a simulated line of 2
                    // against that row.
                    JSONObject json = JSONObject.parseObject(sellitem.getExchange_salerowno());
                    for (String key : json.keySet()) {

                        JSONObject jsonp = json.getJSONObject(key);
                        double sl = PrecisionUtils
                                .doubleConvert(Double.parseDouble(sellitem.getOriginal_billno()), 4);

                        sl = PrecisionUtils.doubleConvert(jsonp.getDoubleValue("qty") * (backitem.getQty() / sl), 4);

                        OrderSellDetailBean item = new OrderSellDetailBean();
                        item.setItemcode(jsonp.getString("itemcode"));
                        item.setUnitcode(jsonp.getString("unitcode"));
                        item.setQty(sl);
                        item.setOriginal_billno(calc_order.getExchange_salebillno());
                        item.setOriginal_rowno(Integer.parseInt(key));

                        sim_order.getSell_details().add(item);
                    }

                    // 记录关联单品行标志
                    backitem.setExchange_salerowno(sellitem.getExchange_salerowno());
                    // The returned line keeps the original row's mapping so
                    // toExchangeBackSellOrder can find the simulated lines that belong to it.
                    break;
                }
            }
        }

        return sim_order;
    }

    /**
     * 换购类型订单，原订单退款补退款重算订单
     * 
     * @param order
     * @param back_order
     * @param sytkpay
     * @return
     */
    protected OrderMainBean toExchangeBackSellOrder(OrderMainBean order, OrderMainBean back_order,
            OrderSellPayBean sytkpay) {

        // 合并换购退货单上对应行的券
        for (OrderSellDetailBean backitem : order.getSell_details()) {

            // Only returned lines that carry an exchange mapping collect gains and uses from the
            // simulated return lines whose original row appears in that mapping.
            if (StringUtils.isEmpty(backitem.getExchange_salerowno()))
                continue;

            JSONObject json = JSONObject.parseObject(backitem.getExchange_salerowno());

            for (int i = 0; i < back_order.getSell_details().size(); i++) {
                OrderSellDetailBean sellitem = back_order.getSell_details().get(i);
                if (json.containsKey(String.valueOf(sellitem.getOriginal_rowno()))) {
                    // When the returned line has no list, it takes the simulated line's list
                    // object itself, so later additions go into that same list.
                    if (backitem.getCoupon_gains() == null) {
                        backitem.setCoupon_gains(sellitem.getCoupon_gains());
                    } else if (sellitem.getCoupon_gains() != null) {
                        backitem.getCoupon_gains().addAll(sellitem.getCoupon_gains());
                    }

                    if (backitem.getCoupon_uses() == null)
                        backitem.setCoupon_uses(sellitem.getCoupon_uses());
                    else if (sellitem.getCoupon_uses() != null)
                        backitem.getCoupon_uses().addAll(sellitem.getCoupon_uses());
                }
            }
        }

        // The payments worked out on the simulated order become the real return's payments.
        order.setSell_payments(back_order.getSell_payments());

        // 计算补退款金额
        if (order.calcRemainderPay() > 0) {
            List<OrderSellPayBean> orderpays = order.getSell_payments();
            // A positive remainder is refunded through the caller's refund payment (rate
            // defaulting to 1) or a new SYTK row.
            if (sytkpay != null) {
                if (sytkpay.getRate() <= 0)
                    sytkpay.setRate(1.0);
                sytkpay.setMoney(order.getRemain_pay());
                sytkpay.setAmount(PrecisionUtils.doubleConvert(sytkpay.getMoney() / sytkpay.getRate()));

                orderpays.add(sytkpay);
                sytkpay.setRowno(orderpays.size());
            } else {
                OrderSellPayBean pay = new OrderSellPayBean();
                pay.setFlag("2");
                pay.setPaytype("SYTK");
                pay.setPaycode("SYTK");
                pay.setPayname("剩余退款");
                pay.setRate(1.0);
                pay.setAmount(order.getRemain_pay());
                pay.setMoney(order.getRemain_pay());

                orderpays.add(pay);
                pay.setRowno(orderpays.size());
            }

            // The memo marks the last row, the refund just added, as the exchange price-difference
            // refund.
            orderpays.get(orderpays.size() - 1).setPaymemo("换货退款补差");

            order.calcRemainderPay();
        }

        return order;
    }



	/*
	 * 重算规则： 1:获取已退回的用券，按用券退回 2：计算本次新用券金额， 比较已用券是否满足条件，不满足条件，需要将当时用券全额退回， 并计算出原折扣的全额折扣金额是否满足当前条件，
	 * 满足将需要退回的用券金额转成多个子支付项，记到原支付项之下， 不满足则需要将部分用券金额转成原支付项（同券种同品类）， 并记录结余金额
	 */
	protected void calcBackYQKH(OrderMainBean order, CalcOutputBean output, Map<String, Double> already_back_uses,
			Map<String, Double> history_back_yqkh, Map<String, Double> current_back_uses,
			OrderMainBean original_order, OrderMainBean calc_order, List<OrderSellPayBean> orderpays,
			OrderSellPayBean sytkpay) throws Exception {
		// orije, newje and newmoney are reset per coupon key; overage is always 0 in this method.
		double orije, newje, newmoney;
		orije = newje = newmoney = 0;
		// 获取原单子用券明细
		Map<String, Double> oriuses = this.getUseCouponAmount(original_order.getSell_details());
		if (oriuses == null || oriuses.size() <= 0) {
			return;
		}
		// 获取折扣后用券明细
		List<OrderSellPayBean> old_pays = new ArrayList<>();
		// Payments that isGainPayDetail accepts are re-allotted to the remaining goods by the
		// coupon-use rules, so newuses reflects what the remaining goods can still carry.
		for (OrderSellPayBean pay : calc_order.getSell_payments()) {
			if (PromotionImpl.isGainPayDetail(pay)) {
				old_pays.add(pay);
			}
		}
		// 按用券规则重新分摊支付
		output.setCalc_scene("USERULE");
		CouponUseImpl couponuse = CouponUseImpl.getInstance();
		couponuse.allotAccountPay(old_pays, calc_order, output, true);
		// 获取新用券明细
		Map<String, Double> newuses = this.getUseCouponAmount(calc_order.getSell_details());

		// 遍历原用券明细，按种类进行退回
		for (String key : oriuses.keySet()) {
			// "RMB-" keys are only read alongside their plain key.
			if (key.startsWith("RMB-")) {
				continue;
			}

			String keyzs = "RMB-".concat(key);
			// Keys split at the first dash, so a type may contain dashes but a group may not.
			// Example: "02-AB-1" gives group "02" and type "AB-1".
			int sep = key.indexOf("-");
			String cop_group = key.substring(0, sep);
			String cop_type = key.substring(sep + 1);
			double overage = 0;// 找零金额
			orije = oriuses.get(key) + overage;
			newje = 0;
			if (newuses != null && newuses.containsKey(key)) {
				newje = newuses.get(key);
			}
			// 重算本次可退用券金额=原金额-现金额-已退金额-历史已退金额
			double already_back_yqkh = 0;
			// Everything already returned for this key adds up: earlier returns, their claw-back
			// rows and this return's own shares, both as amount and as money.
			double already_back_yqmoney = 0;
			already_back_yqkh = PrecisionUtils.doubleConvert(already_back_yqkh + MapUtils.getDouble(already_back_uses, key));
			already_back_yqkh = PrecisionUtils.doubleConvert(already_back_yqkh + MapUtils.getDouble(history_back_yqkh, key));
			already_back_yqkh = PrecisionUtils.doubleConvert(already_back_yqkh + MapUtils.getDouble(current_back_uses, key));

			already_back_yqmoney = PrecisionUtils.doubleConvert(already_back_yqmoney + MapUtils.getDouble(already_back_uses, keyzs));
			already_back_yqmoney = PrecisionUtils.doubleConvert(already_back_yqmoney + MapUtils.getDouble(history_back_yqkh, keyzs));
			already_back_yqmoney = PrecisionUtils.doubleConvert(already_back_yqmoney + MapUtils.getDouble(current_back_uses, keyzs));

			// 重算应返用券
			newje = PrecisionUtils.doubleConvert(orije - newje - already_back_yqkh);
			// newje = original − still used by remaining goods − all returned. Negative means the
			// remaining goods still qualify for more than was kept, so coupon value must come back
			// out of the refund. Positive means more coupon value must be handed back. Example:
			// original 100, remaining 60, returned 50 gives −10.
			newmoney = PrecisionUtils.doubleConvert(MapUtils.getDouble(oriuses, keyzs) - MapUtils.getDouble(newuses, keyzs) - already_back_yqmoney);

			// 不需要重算
			if (Math.abs(newje) <= 0
					&& (current_back_uses == null || !current_back_uses.containsKey(key)
							|| already_back_uses == null || !already_back_uses.containsKey(key)
							|| PrecisionUtils.doubleCompare(orije - already_back_uses.get(key), 0, 2) > 0)) {
				// Zero means nothing to do unless this return and earlier returns both hold the
				// key and earlier returns already reached the full original amount. In that case
				// the coupon is treated as fully returned and this return's share is clawed back.
				continue;
			}

			// 获取同类别的商品
			EventCalcItemGroup itemgroup = new EventCalcItemGroup();
			// Claw-back rows are spread over the returned lines that used this coupon, weighted by
			// sale amount, or over the whole order when none did.
			itemgroup.setOrder(order);

			for (int i = 0; i < order.getSell_details().size(); i++) {
				List<OrderCopUsesAllotBean> uses = order.getSell_details()
						.get(i).getCoupon_uses();
				if (uses == null)
					continue;

				for (OrderCopUsesAllotBean use : uses) {
					if (cop_group.equalsIgnoreCase(use.getCoupon_group())
							&& cop_type.equalsIgnoreCase(use.getCoupon_type())) {
						itemgroup.addItems(-1, i, 0,
								order.getSell_details().get(i).getSale_amount());
						itemgroup.setHjcjj(PrecisionUtils.doubleConvert(itemgroup.getHjcjj()
								+ order.getSell_details().get(i).getSale_amount()));
						break;
					}
				}
			}
			// 没有同类商品则分摊到全部商品
			if (itemgroup.getItemsCount() <= 0) {
				itemgroup = this.getAllotAllItemGroup(order);
			}

			// The text label follows the group: "01" is labelled as points consumption, "03" as
			// balance, and anything else as a coupon.
			String payusename = "用券";
			if ("01".equalsIgnoreCase(cop_group)) {
				payusename = "积分消费";
			} else if ("03".equalsIgnoreCase(cop_group)) {
				payusename = "余额";
			}

			// 1：如果在新单子中没有使用过或者使用的同一种券都全额退回，则将原单子的用券全额退回冲抵
			if (newje <= 0) {
				// khje is |newje| when negative. When newje is zero, it is this return's whole
				// share of the coupon.
				String msg = "";
				double khje = 0;
				if (newje < 0) {
					khje = Math.abs(newje);
					msg = "未退商品还够" + payusename + "条件";
				} else {
					khje = current_back_uses.get(key);
					msg = payusename + "已经全部退回";
				}

				// The first return payment of the same coupon supplies the exchange rate, so the
				// claw-back money is amount × rate.
				OrderSellPayBean tkpay = null;
				for (int i = 0; i < orderpays.size(); i++) {
					OrderSellPayBean pay = orderpays.get(i);
					if (cop_group.equalsIgnoreCase(pay.getCoupon_group())
							&& cop_type.equalsIgnoreCase(pay.getCoptype())) {
						tkpay = pay;
						break;
					}
				}
				// 需要从支付中扣回用券
				String desc = "扣回" + payusename + "退款不退" + payusename + "(" + msg + ")";
				// The claw-back paytype comes from the group's entry in
				// EventConstant.AccountRefundTypeUse.
				String khtype = EventConstant.AccountRefundTypeUse.get(cop_group);
				OrderSellPayBean khpay = this.createReturnKHPay(khtype, "扣回" + payusename + "退款",
						desc, khje);
				khpay.setCoupon_group(cop_group);
				khpay.setCoptype(cop_type);
				if (tkpay != null) {
					khpay.setRate(tkpay.getRate());
					khpay.setMoney(PrecisionUtils.doubleConvert(khpay.getAmount() * khpay.getRate()));
					khje = khpay.getMoney();
				}

				// 先扣减相同券型
				khpay = this.chargeReturnKHPay(orderpays, null, cop_group, cop_type, itemgroup, khpay);
				// 剩余部分从退款支付扣回
				if (khpay.getMoney() > 0) {
					// Whatever the same coupon payments cannot absorb is charged against the
					// refund payment's code, or SYTK when there is none.
					String paycode = "SYTK";
					if (sytkpay != null) {
						paycode = sytkpay.getPaycode();
					}
					khpay = this.chargeReturnKHPay(orderpays, paycode, null, null, itemgroup, khpay);
				}
				// 开始补偿支付
				desc = "扣回" + payusename + "退款补偿(" + msg + ")";
				// A positive flag "1" row for the same khje follows the claw-back, based on the
				// refund payment when there is one, and is allotted like other rows.
				if (sytkpay != null) {
					khpay = (OrderSellPayBean) sytkpay.clone();
				} else {
					khpay = new OrderSellPayBean();
					khpay.setPaycode("SYTK");
					khpay.setPaytype("SYTK");
					khpay.setRownoid(String.valueOf(UniqueID.getUniqueID()));
				}
				khpay.setFlag("1");
				khpay.setPaytype(khtype);
				khpay.setPayname("扣回" + payusename + "退款" + "补偿");
				khpay.setPaymemo(desc);
				if (khpay.getRate() <= 0)
					khpay.setRate(1);
				khpay.setMoney(khje);
				khpay.setAmount(PrecisionUtils.doubleConvert(khpay.getMoney() / khpay.getRate()));
				khpay.setRemain_charge(khpay.getMoney());// 剩余冲抵
				orderpays.add(khpay);
				khpay.setRowno(orderpays.size());
				allotReturnKHPay(khpay, itemgroup);
			} else {
				// 2：如果还有商品能撑起，但是条件不满足，则按比例扣回当次可用券，并且原用券也要按比例扣回
				// 1：扣原用券
				double khje = PrecisionUtils.doubleConvert(newje - overage);
				OrderSellPayBean tkpay = null;
				// Scanned from the last original payment back to the first; each copy is capped at
				// the newje still open.
				for (int i = original_order.getSell_payments().size() - 1; i >= 0; i--) {
					OrderSellPayBean pay = original_order.getSell_payments().get(i);
					if (cop_group.equalsIgnoreCase(pay.getCoupon_group())
							&& cop_type.equalsIgnoreCase(pay.getCoptype())) {
						tkpay = pay;
						OrderSellPayBean paynew = (OrderSellPayBean) pay.clone();
						if (paynew.getAmount() > newje) {
							paynew.setAmount(newje);
						}
						// 支付金额处理
						paynew.setMoney(newmoney);
						// The flag follows the paytype: one starting with "DK" gets "4", paytype
						// "5" gets "5", all others "2". endindex keeps substring valid for
						// one-character paytypes.
						int endindex = paynew.getPaytype().length();
						if (endindex >= 2) {
							endindex = 2;
						}
						if ("DK".equals(paynew.getPaytype().substring(0, endindex))) {// 抵扣
							paynew.setFlag("4");
						} else if ("5".equals(paynew.getPaytype())) {
							paynew.setFlag("5");
						} else {
							paynew.setFlag("2");
						}
						if (overage > 0 && PrecisionUtils.doubleCompare(paynew.getMoney(), overage, 2) >= 0) {
							paynew.setOverage(overage);
							overage = 0;
						} else {
							paynew.setOverage(0);
						}
						paynew.setOverpay(0);
						paynew.setRemain_charge(paynew.getMoney());
						paynew.setCoupon_pay_token(null);
						paynew.setCoupon_trace_seqno(0L);
						// 内容处理
						if (khje > 0) {
							paynew.setPaymemo("退回多收的" + payusename + "(未退商品不够" + payusename + "条件)");
						} else {
							paynew.setPayname(paynew.getPayname() + "(溢余部分)");
							paynew.setPaymemo("退回多收的" + payusename + "(溢余部分)");
						}
						// Cash cost is prorated by money, and a zero-money original gives zero
						// cost.
						if (pay.getMoney() == 0) {
							paynew.setCash_cost(0);
						} else {
							paynew.setCash_cost(pay.getCash_cost() * paynew.getMoney() / pay.getMoney());
						}

						orderpays.add(paynew);
						paynew.setRowno(orderpays.size());
						allotReturnKHPay(paynew, itemgroup);
						// newje shrinks by each copy's amount and the scan stops once it is
						// covered.
						newje = PrecisionUtils.doubleConvert(newje - paynew.getAmount());
						if (newje <= 0)
							break;
					}
				}
				// 2：需扣回的退款项需从商品扣回
				if (khje > 0) {
					// The same khje is also charged as a claw-back against the refund payment,
					// with money taken from newmoney when a matching original payment exists.
					String desc = payusename + "扣回需补现(未退商品不够" + payusename + "条件)";
					String khtype = EventConstant.AccountRefundTypeUse.get(cop_group);
					OrderSellPayBean khpay = this.createReturnKHPay(khtype, payusename + "扣回", desc, khje);
					khpay.setCoupon_group(cop_group);
					khpay.setCoptype(cop_type);
					if (tkpay != null) {
						khpay.setRate(tkpay.getRate());
						khpay.setMoney(newmoney - PrecisionUtils.doubleConvert(overage * khpay.getRate()));
						khje = khpay.getMoney();
					}

					String paycode = "SYTK";
					if (sytkpay != null) {
						paycode = sytkpay.getPaycode();
					}
					khpay = this.chargeReturnKHPay(orderpays, paycode, null, null, itemgroup, khpay);
				}
			}
		}
	}

	// 重算规则： 计算同品类商品的清单级别的折扣是否满足，满足则全额退回，不满足则按比例退回
	protected void calcBackZKKH(OrderMainBean order, CalcOutputBean output, double already_back_cjj,
			double already_back_zkkh, OrderMainBean original_order, OrderMainBean calc_order,
			List<OrderSellPayBean> orderpays, OrderSellPayBean sytkpay, double already_back_giftkh)
			throws Exception {
		// Goods value of each order, excluding freight and rounding: ought_pay − freight_fact −
		// sswr_overage, for this return, the remaining goods and the original.
		double bccjj = PrecisionUtils.doubleConvert(order.getOught_pay() - order.getFreight_fact() - order.getSswr_overage());
		double sycjj = PrecisionUtils.doubleConvert(calc_order.getOught_pay() - calc_order.getFreight_fact() - calc_order.getSswr_overage());
		double orcjj = PrecisionUtils.doubleConvert(original_order.getOught_pay() - original_order.getFreight_fact() - original_order.getSswr_overage());

		// Example: original 300, nothing returned before, this return 110, remaining recalculated
		// to 200, nothing clawed before: 0 + 110 + 200 − 300 − 0 = 10 of discount the remaining
		// goods lost, which is clawed back. A negative result becomes a compensation row instead.
		double zkkh = PrecisionUtils.doubleConvert(already_back_cjj + bccjj + sycjj - orcjj - already_back_zkkh);
		// 满赠赠品与其他折扣分开计算
		double bcgiftzk = 0;
		// Gift discounts are kept apart: giftzkkh is the GIFT discount of earlier returns minus
		// the GIFT discount carried by this return's lines.
		double giftzkkh = 0;
		for (int i = 0; i < order.getSell_details().size(); i++) {
			OrderSellDetailBean sell = order.getSell_details().get(i);
			if (sell.getPop_details() != null) {
				for (int j = 0; j < sell.getPop_details().size(); j++) {
					OrderSellPopBean pop = sell.getPop_details().get(j);
					if ("GIFT".equalsIgnoreCase(pop.getPop_policy_group())) {
						bcgiftzk += pop.getDiscount_amount();
					}
				}
			}
		}
		giftzkkh = PrecisionUtils.doubleConvert(already_back_giftkh - bcgiftzk);
		// No discount difference and no gift difference means no rows are added.
		if (Math.abs(zkkh) <= 0 && Math.abs(giftzkkh) <= 0)
			return;
		// 获取同类别的商品
		EventCalcItemGroup itemgroup = new EventCalcItemGroup();
		// Claw-back is spread over lines holding a real discount: a positive pop that is not VIP,
		// not in EventConstant.POLICY_DISCOUNT and not GRANT.
		itemgroup.setOrder(order);
		for (int i = 0; i < order.getSell_details().size(); i++) {
			List<OrderSellPopBean> pops = order.getSell_details().get(i).getPop_details();
			if (pops == null || pops.size() <= 0)
				continue;
			boolean exist = false;
			for (OrderSellPopBean pop : pops) {
				if (!"VIP".equalsIgnoreCase(pop.getPop_policy_group())
						&& !EventConstant.POLICY_DISCOUNT.containsKey(pop.getPop_policy_group())
						&& !"GRANT".equalsIgnoreCase(pop.getPop_policy_group())
						&& PrecisionUtils.doubleCompare(pop.getDiscount_amount(), 0, 2) > 0) {// 会员、积分不算折扣
					exist = true;
					break;
				}
			}
			if (exist) {
				itemgroup.addItems(-1, i, 0, order.getSell_details().get(i).getSale_amount());
				itemgroup.setHjcjj(PrecisionUtils.doubleConvert(itemgroup.getHjcjj()
						+ order.getSell_details().get(i).getSale_amount()));
			}
		}
		// 没有同类商品则分摊到全部商品
		if (itemgroup.getItemsCount() <= 0) {
			itemgroup = this.getAllotAllItemGroup(order);
		}
		// 满赠与其他折扣分开计算
		double otherzkkh = zkkh- giftzkkh;
		// Two passes: the gift part first, then everything else.
		for (int i = 0; i < 2; i++) {
			if (i == 0) {
				zkkh = giftzkkh;
			} else {
				zkkh = otherzkkh;
			}
			if (zkkh > 0) {
				// A positive amount becomes a ZKKH claw-back charged against group 02 coupon
				// payments, then group 03, then the refund payment.
				String desc = "折扣扣回冲抵退款(未退商品不够折扣条件)";
				OrderSellPayBean khpay = this.createReturnKHPay("ZKKH", "折扣扣回", desc, zkkh);
				khpay = this.chargeReturnKHPay(orderpays, null, "02", null, itemgroup, khpay);
				if (khpay.getMoney() > 0) {
					khpay = this.chargeReturnKHPay(orderpays, null, "03", null, itemgroup, khpay);
				}
				if (khpay.getMoney() > 0) {
					String paycode = "SYTK";
					if (sytkpay != null) {
						paycode = sytkpay.getPaycode();
					}
					khpay = this.chargeReturnKHPay(orderpays, paycode, null, null, itemgroup, khpay);
				}
			} else {
				String desc = "折扣扣回补偿退款(未退商品还够折扣条件)";
				// Otherwise a positive flag "1" ZKKH row for |zkkh| is added, cloned from the
				// refund payment when there is one.
				OrderSellPayBean khpay = null;
				if (sytkpay != null) {
					khpay = (OrderSellPayBean) sytkpay.clone();
				} else {
					khpay = new OrderSellPayBean();
					khpay.setRownoid(String.valueOf(UniqueID.getUniqueID()));
					khpay.setPaycode("SYTK");
				}
				khpay.setFlag("1");
				khpay.setPaytype("ZKKH");
				khpay.setPayname("折扣补偿");
				khpay.setPaymemo(desc);
				if (khpay.getRate() <= 0)
					khpay.setRate(1);
				khpay.setMoney(Math.abs(zkkh));
				khpay.setAmount(PrecisionUtils.doubleConvert(khpay.getMoney() / khpay.getRate()));
				orderpays.add(khpay);
				khpay.setRowno(orderpays.size());
				allotReturnKHPay(khpay, itemgroup);
			}
		}

	}

	// 重算规则： 获取原单子的总运费支付金额，如果因返回欠的运费减少或者是商品不够运费条件的情况，则查询原来支付金额，并转换成运费金额
	protected void calcBackYFKH(OrderMainBean order, CalcOutputBean output, double already_back_yfkh,
			OrderMainBean original_order, OrderMainBean calc_order, List<OrderSellPayBean> orderpays,
			OrderSellPayBean sytkpay) throws Exception {

		// 计算原运费减免金额
		double yfjm = PrecisionUtils.doubleConvert(original_order.getFreight() - original_order.getFreight_fact());
		// Freight relief is recovered only if the original had any: yfjm is freight minus freight
		// actually paid on the original.
		if (yfjm <= 0)
			return;
		double newjm = 0;
		// 计算现运费减免金额
		newjm = PrecisionUtils.doubleConvert(calc_order.getFreight() - calc_order.getFreight_fact());
		// newjm is the part of the original relief the remaining goods no longer get. It is never
		// below zero and is zero when no goods remain.
		newjm = PrecisionUtils.doubleConvert(yfjm - newjm);
		if (newjm < 0) {
			newjm = 0;
		}
		// 没有剩余商品时不扣回运费减免
		if (calc_order.getSell_details() == null || calc_order.getSell_details().size() <= 0) {
			newjm = 0;
		}

		// 剔除已经退货的部分
		newjm = PrecisionUtils.doubleConvert(newjm - already_back_yfkh);

		// Example: original freight 10 fully waived, remaining order now paying 10, nothing clawed
		// before: newjm 10, charged against groups 02, 01, 03 and then the refund payment.
		if (newjm > 0) {
			// 获取享受运费优惠的商品
			EventCalcItemGroup itemgroup = new EventCalcItemGroup();
			itemgroup.setOrder(order);
			for (int i = 0; i < order.getSell_details().size(); i++) {
				List<OrderSellPopBean> pops = order.getSell_details().get(i).getPop_details();
				if (pops == null || pops.size() <= 0)
					continue;
				boolean exist = false;
				for (OrderSellPopBean pop : pops) {
					// Lines holding a FREIGHT pop carry the claw-back; without any, it is spread
					// over the whole order.
					if ("FREIGHT".equalsIgnoreCase(pop.getPop_policy_group())) {
						exist = true;
						break;
					}
				}
				if (exist) {
					itemgroup.addItems(-1, i, 0, order.getSell_details().get(i).getSale_amount());
					itemgroup.setHjcjj(PrecisionUtils.doubleConvert(itemgroup.getHjcjj()
							+ order.getSell_details().get(i).getSale_amount()));
				}
			}
			// 没有同类商品则分摊到全部商品
			if (itemgroup.getItemsCount() <= 0) {
				itemgroup = this.getAllotAllItemGroup(order);
			}

			String desc = "运费扣回冲抵退款(未退商品不够运费条件)";
			OrderSellPayBean khpay = this.createReturnKHPay("YFKH", "运费扣回", desc, newjm);
			khpay = this.chargeReturnKHPay(orderpays, null, "02", null, itemgroup, khpay);
			if (khpay.getMoney() > 0) {
				khpay = this.chargeReturnKHPay(orderpays, null, "01", null, itemgroup, khpay);
			}
			if (khpay.getMoney() > 0) {
				khpay = this.chargeReturnKHPay(orderpays, null, "03", null, itemgroup, khpay);
			}
			if (khpay.getMoney() > 0) {
				String paycode = "SYTK";
				if (sytkpay != null) {
					paycode = sytkpay.getPaycode();
				}
				khpay = this.chargeReturnKHPay(orderpays, paycode, null, null, itemgroup, khpay);
			}
		}

	}


	/**
	 * 计算返还给客户的支付
	 */
	protected void calcBackDKKH(OrderMainBean order, CalcOutputBean output, Map<String, Double> already_back_dkkh, Map<String, Double> history_back_dkkh, Map<String, Double> current_back_dkkh, OrderMainBean original_order, OrderMainBean calc_order, List<OrderSellPayBean> orderpays, OrderSellPayBean sytkpay) throws Exception {
		// 检测原始订单是否存在抵扣的，并且冲销过
		double orije = 0;
		// Deduction coupons (DK gain payments) are compared per paycode: the original deduction,
		// the one the remaining goods still earn, and what earlier and current returns already
		// gave back.
		double newje = 0;
		
		// Both sides sum the oriamount of line allotments that point at DK gain payments, keyed by
		// paycode.
		Map<String, Double> oriuses = this.getGainPayAmount(original_order.getSell_details(), original_order.getSell_payments());
		Map<String, Double> newuses = this.getGainPayAmount(calc_order.getSell_details(), calc_order.getSell_payments());
		
		for (String key : oriuses.keySet()) {
			orije = oriuses.get(key);
			newje = 0;
			
			// 计算冲销完成后
			if (newuses != null && newuses.containsKey(key)) {
				newje = newuses.get(key);
			}
			
			//一票多冲情况下，当前单据如果是处于中间的冲销单
			//那么需要将之前冲销的金额去除
			double already_back = 0D;
			
			// Earlier returns, their claw-back rows and this return's shares all count as already
			// returned.
			if (already_back_dkkh != null && already_back_dkkh.containsKey(key)) {
				already_back = PrecisionUtils.doubleConvert(already_back + already_back_dkkh.get(key));
			}
			if (history_back_dkkh != null && history_back_dkkh.containsKey(key)) {
				already_back = PrecisionUtils.doubleConvert(already_back + history_back_dkkh.get(key));
			}
			if (current_back_dkkh != null && current_back_dkkh.containsKey(key)) {
				already_back = PrecisionUtils.doubleConvert(already_back + current_back_dkkh.get(key));
			}
			
			// newje = original − remaining − returned; negative means too much deduction stays on
			// the remaining goods, positive means more must be handed back.
			newje = PrecisionUtils.doubleConvert(orije - newje - already_back);
			
			// 如果已经全额冲销，则不需要计算，或者之前曾经有冲销记录，而本次已经不够冲销
			if (!(Math.abs(newje) > 0) && !(current_back_dkkh != null && current_back_dkkh.containsKey(key) && already_back_dkkh != null && already_back_dkkh.containsKey(key) && PrecisionUtils.doubleCompare(orije - already_back_dkkh.get(key), 0D, 2) <= 0)) {
				// Zero is skipped unless this return and earlier returns both hold the key and
				// earlier returns already cover the whole original.
				continue;
			}
			
			// 找到应该计算分摊的商品组
			EventCalcItemGroup itemgroup = new EventCalcItemGroup();
			itemgroup.setOrder(order);
			
			// 1、重新判断
			for (int i = 0; i < order.getSell_details().size(); i++) {
				// Lines with a PAYGAIN pop and an allotment under this paycode carry the rows,
				// weighted by sale amount; otherwise the whole order does.
				List<OrderSellPopBean> pops = order.getSell_details().get(i).getPop_details();
				
				if (pops == null || pops.size() <= 0) continue;
				
				boolean exist = false;
				
				for (OrderSellPopBean pop : pops) {
					if ("PAYGAIN".equalsIgnoreCase(pop.getPop_policy_group())) {
						exist = true;
						break;
					}
				}
				
				if (!exist) continue;
				
				List<OrderCopUsesAllotBean> uses = order.getSell_details().get(i).getCoupon_uses();
				
				if (uses == null) continue;
				
				for (OrderCopUsesAllotBean use : uses) {
					if (key.equals(use.getPay_code())) {
						itemgroup.addItems(-1, i, 0, order.getSell_details().get(i).getSale_amount());
						
						itemgroup.setHjcjj(PrecisionUtils.doubleConvert(itemgroup.getHjcjj() + order.getSell_details().get(i).getSale_amount()));
					}
				}
			}
			
			if (itemgroup.getItemsCount() <= 0) {
				itemgroup = this.getAllotAllItemGroup(order);
			}
			
			if (newje <= 0) {
				// 不满足满抵，全改满扣冲销(全部退款)
				String msg = "";
				// khje is |newje| when negative, or this return's own deduction share when newje
				// is zero.
				double khje = 0;
				
				if (newje < 0) {
					// <1> 退商品还不够满抵
					// <2> 没有退商品但是已经被冲销了满抵券，二次退抵扣
					khje = Math.abs(newje);
					msg = "未退商品还够满抵条件";
				} else {
					// 满抵已经全部退回
					khje = current_back_dkkh.get(key);
					msg = "满抵券已经全部退回";
				}
				
				// 冲掉原始的抵扣
				for (int i = 0; i < orderpays.size(); i++) {
					// The first DK gain payment on the return with this paycode takes the
					// claw-back, then groups 02, 01, 03, then the refund payment; only one such
					// payment is used.
					OrderSellPayBean pay = orderpays.get(i);
					
					if (!this.isDkGainPay(pay)) continue;
					if (!key.equals(pay.getPaycode())) continue;
					
					// 生成退款宝
					String desc = "扣回满抵退款不退(" +msg+")";
					OrderSellPayBean khpay = this.createReturnKHPay("DKKH", "扣回满抵退款", desc, khje);
					
					// 依次扣回原抵扣
					khpay = this.chargeReturnKHPay(orderpays, pay.getPaycode(), null, null, itemgroup, khpay);
					
					if (khpay.getMoney() > 0) khpay = this.chargeReturnKHPay(orderpays, null, "02", null, itemgroup, khpay);
					if (khpay.getMoney() > 0) khpay = this.chargeReturnKHPay(orderpays, null, "01", null, itemgroup, khpay);
					if (khpay.getMoney() > 0) khpay = this.chargeReturnKHPay(orderpays, null, "03", null, itemgroup, khpay);
					
					// 依然扣回不完，暂借赊销退款
					if (khpay.getMoney() > 0) {
						String paycode = "SYTK";
						if (sytkpay != null) paycode = sytkpay.getPaycode();
						this.chargeReturnKHPay(orderpays, paycode, null, null, itemgroup, khpay);
					}
					
					// 扣掉一个就够了
					break;
				}
				
				// 追加一笔扣回的赊销暂付
				String desc = "扣回满抵退款补偿(" +msg+")";
				// A positive flag "1" DKKH row for the same khje follows, based on the refund
				// payment when there is one, with a fresh rownoid.
				OrderSellPayBean khpay = null;
				
				if (sytkpay != null) {
					khpay = (OrderSellPayBean) sytkpay.clone();
				} else {
					khpay = new OrderSellPayBean();
					khpay.setPaycode("SYTK");
				}
				
				khpay.setFlag("1");
				khpay.setPaytype("DKKH");
				khpay.setPayname("满抵补偿");
				khpay.setPaymemo(desc);
				
				if (khpay.getRate() <= 0) khpay.setRate(1.0);
				
				khpay.setMoney(khje);
				khpay.setAmount(PrecisionUtils.doubleConvert(khpay.getMoney() / khpay.getRate()));
				
				khpay.setRownoid(String.valueOf(UniqueID.getUniqueID()));
				
				orderpays.add(khpay);
				khpay.setRowno(orderpays.size());
				
				this.allotReturnKHPay(khpay, itemgroup);
			} else {
				// 需要做多次扣回
				double khje = PrecisionUtils.doubleConvert(newje);
				
				//注意：最后的订单支付里面，不需要遍历直接扣回，过滤掉
				for (int i = 0; i < original_order.getSell_payments().size() - 1; i++) {
					// In this branch copies of the original DK payments, all but the last original
					// payment, refund up to newje. khje keeps the full newje taken before this
					// loop, and that amount is also clawed back below.
					OrderSellPayBean pay = original_order.getSell_payments().get(i);
	
					// 如果原来就是抵扣，则需要确定退回多少
					if (this.isDkGainPay(pay) && key.equals(pay.getPaycode())) {
						OrderSellPayBean paynew = (OrderSellPayBean) pay.clone();
						
						// 确定扣回退款多少
						if (paynew.getAmount() > newje) paynew.setAmount(newje);
						
						// Money is the capped amount times the original rate; the flag follows the
						// same paytype rules as for coupon uses.
						paynew.setMoney(PrecisionUtils.doubleConvert(paynew.getAmount() * paynew.getRate()));
						
						// 设置退款标记
						int endindex = paynew.getPaytype().length();
						if (endindex >= 2) endindex = 2;
						if ("DK".equals(paynew.getPaytype().substring(0, endindex))) {
							paynew.setFlag("4");
						} else if ("5".equals(paynew.getPaytype())) {
							paynew.setFlag("5");
						} else {
							paynew.setFlag("2");
						}
						
						paynew.setOverage(0.0);
						paynew.setOverpay(0.0);
						paynew.setRemain_charge(paynew.getMoney());
						paynew.setCoupon_pay_token(null);
						paynew.setCoupon_trace_seqno(0L);
						paynew.setPaymemo("退回多收的满抵券(未退商品不够满抵条件)");
						
						paynew.setRownoid(String.valueOf(UniqueID.getUniqueID()));
						
						orderpays.add(paynew);
						paynew.setRowno(orderpays.size());
						
						this.allotReturnKHPay(paynew, itemgroup);
						
						// 需要退款的金额更新
						newje = PrecisionUtils.doubleConvert(newje - paynew.getAmount());
	
						// 如果抵扣金额退款完成
						if (newje <= 0) break;
					}
				}
				
				// 是否有需要追加的退款金额
				if (khje <= 0) continue;
				
				// 生成退款宝
				String desc = "满抵扣回冲抵退款(未退商品不够满抵条件)";
				// The claw-back of khje is charged against groups 02, 01, 03 and then the refund
				// payment.
				OrderSellPayBean khpay = this.createReturnKHPay("DKKH", "满抵扣回", desc, khje);
				
				// 依次扣回退款
				khpay = this.chargeReturnKHPay(orderpays, null, "02", null, itemgroup, khpay);
				if (khpay.getMoney() > 0) khpay = this.chargeReturnKHPay(orderpays, null, "01", null, itemgroup, khpay);
				if (khpay.getMoney() > 0) khpay = this.chargeReturnKHPay(orderpays, null, "03", null, itemgroup, khpay);
				
				// 依然扣回不完，暂借赊销退款
				if (khpay.getMoney() > 0) {
					String paycode = "SYTK";
					if (sytkpay != null) paycode = sytkpay.getPaycode();
					this.chargeReturnKHPay(orderpays, paycode, null, null, itemgroup, khpay);
				}
			}
		}
	}
	
	/**
	 * 原订单已经赠送的赠品拆分出来做反向处理
	 */
	protected void calcBackGIFT(OrderMainBean order, CalcOutputBean output, List<OrderMainBean> back_list, OrderMainBean original_order, OrderMainBean calc_order, List<OrderSellPayBean> orderpays, OrderSellPayBean sytkpay, String calc_mode) throws Exception {
		// 遍历原订单的赠品
		for (OrderSellDetailBean item : original_order.getSell_details()) {
			// 不是赠品，不需要处理
			if (!"0".equals(item.getFlag())) continue;
			
			// For each gift line of the original, finds the gift still left on the remaining order
			// by item code; the difference in quantity and discount is what the customer got
			// without still qualifying.
			OrderSellDetailBean gift = null;
			
			// 找到新的订单对应的赠品
			for (OrderSellDetailBean sellitem : calc_order.getSell_details()) {
				if ("0".equals(sellitem.getFlag()) && sellitem.getItemcode().equals(item.getItemcode())) {
					gift = sellitem;
					break;
				}
			}
			
			double sl = 0;
			double zk = 0;
			double zkkh = 0;
			
			// With no gift left, the whole original gift is clawed back; otherwise only the
			// quantity and discount that went away.
			if(gift == null) {
				// 全部返还
				sl = PrecisionUtils.doubleConvert(item.getQty(), 4);
				
				zk = PrecisionUtils.doubleConvert(item.getTotal_discount(), 4);
			} else {
				// 只需要返还部分
				sl = PrecisionUtils.doubleConvert(item.getQty() - gift.getQty(), 4);
				
				zk = PrecisionUtils.doubleConvert(item.getTotal_discount() - gift.getTotal_discount(), 4);
			}
			
			if (sl <= 0) continue;
			
			// 检测当前之前的退赠品数量是不是已经超出了，如果超出了不再处理
			// 一票多冲时反向活动的赠品可能会被多次退
			double back_sl = 0;
			// Gift quantities already returned, on earlier returns or on this return's lines for
			// the same original row, are subtracted so they are not clawed back twice.
			double back_zk = 0;
			
			if (back_list != null && back_list.size() > 0) {
				for (OrderMainBean ord : back_list) {
					for (OrderSellDetailBean itm : ord.getSell_details()) {
						// 不是赠品退，不需要处理
						if (!"0".equals(itm.getFlag())) continue;
						if (!itm.getItemcode().equals(item.getItemcode())) continue;
						
						back_sl = PrecisionUtils.doubleConvert(back_sl + itm.getQty(), 4);
						back_zk = PrecisionUtils.doubleConvert(back_zk + itm.getTotal_discount(), 4);
					}
				}
			}
			
			// 本次订单是否已经退过赠品
			for (OrderSellDetailBean itm : order.getSell_details()) {
				// 不是赠品退，不需要处理
				if (!"0".equals(itm.getFlag())) continue;
				if (!itm.getItemcode().equals(item.getItemcode())) continue;
				// 对比是否属于同一笔赠品
				if (itm.getOriginal_rowno() != item.getRowno()) continue;
				
				back_sl = PrecisionUtils.doubleConvert(back_sl + itm.getQty(), 4);
				back_zk = PrecisionUtils.doubleConvert(back_zk + itm.getTotal_discount(), 4);
			}
			
			// 去除多退的数量
			sl = PrecisionUtils.doubleConvert(sl - back_sl, 4);
			// Example: original gift 3, remaining 1, 1 already returned: 3 − 1 − 1 = 1 to claw
			// back.
			zk = PrecisionUtils.doubleConvert(zk - back_zk, 4);
			
			if (sl <= 0) continue;
			
			// 拆分新的一行处理
			OrderSellDetailBean itemnew = item.clone();
			// The copied gift line is renamed with a whole-unit count; (int) drops any fraction in
			// the text, so 1.5 shows as 1.
			itemnew.setItemname(MessageSourceHelper.formatMessage("扣回 {0} 件赠品[{1}]", new Object[]{(int) sl, itemnew.getItemname()}));
			// The first pop takes the claw-back discount and gift allotment, so the gift line must
			// carry at least one pop detail.
			itemnew.getPop_details().get(0).setDiscount_amount(zk);
			itemnew.getPop_details().get(0).setGiftallot_amount(zk);
			itemnew.setCoupon_uses(null);
			itemnew.setOriginal_billno(original_order.getBillno());
			itemnew.setOriginal_rowno(item.getRowno());
			itemnew.setQty(sl);
			
			itemnew.countDiscount();
			
			// With calc_mode "gift" the line is worked out but not added to the return.
			if (!"gift".equalsIgnoreCase(calc_mode)) {
				order.getSell_details().add(itemnew);
				itemnew.setRowno(order.getSell_details().size());
			}
		}
	}


	//退货时计算需扣回的返券/积分,并生成扣回付款
	public void calcBackFQKH(OrderMainBean order,CalcOutputBean output,Map<String,Double> already_back_gain,boolean fullback,
			OrderMainBean original_order,OrderMainBean calc_order,List<OrderSellPayBean> orderpays,OrderSellPayBean sytkpay) throws Exception {
		
		// A full return of an original still waiting for its gain calculation has nothing to claw
		// back.
		if(fullback && isOrderStatusNoGain(original_order.getInvoice_status())) return;
		// enough turns false whenever gains cannot be taken from accounts; a full return then
		// stops at the end.
		boolean enough = true; //标记返利是否使用完毕
		double orije = 0;      //原单赠送金额
		double newje = 0;      //需扣回金额
		double dxje = 0;              //必须跟原单一致的积分支付的负项或者正项的金额
		double zqbje = 0;

		// zqbje is the credit limit for the customer type: taken from the configured
		// ExtCustomerService bean, or else from the remote custtype search (ctnum1 of its first
		// entry). Any failure reading that reply leaves 0.
		if(!StringUtils.isEmpty(order.getConsumers_type())) {
			if(!StringUtils.isEmpty(calcConfig.getCustService())) {
				ExtCustomerService svr = SpringBeanFactory.getBean(calcConfig.getCustService(),ExtCustomerService.class);
				zqbje = svr.doGetCustCreditAmount(calcConfig.getCustService(), order.getConsumers_type());
			} else {
				String custsvr = "ocm.info.custtype.search";
				String scustsvr = RestClientUtils.getRestUtils().queryServiceURI(custsvr);
				if(!StringUtils.isEmpty(scustsvr)){
					JSONObject param = new JSONObject();
					param.put("ctcode",order.getConsumers_type());
					ServiceResponse response = RestClientUtils.getRestUtils().sendRequest(order.getEnt_id(), custsvr,param.toJSONString());
					JSONArray custtype = null;
					try {
						custtype = ((JSONObject)response.getData()).getJSONArray(("custtype"));
						zqbje = ((JSONObject)custtype.get(0)).getDoubleValue("ctnum1");
					} catch (Exception e) {
						zqbje = 0;
					}
				}
			}
		
		}
		
		
		// Original gains by "group-type", with points (group 01) rounded by the configured
		// precision; no gains means nothing to do.
		Map<String,Double> origain = getGainCouponAmount(original_order.getSell_details());
		if(origain == null || origain.size() <= 0) return ; //原单无赠送,无需处理
		
		Map<String,Double>  newgain = null;
		// For a partial return the gains on the remaining goods are recalculated from scratch,
		// after their old gains are cleared so the two do not mix. The gains in gainsmany are
		// added to the original side.
		if (calc_order!=null) {    	
	    	//非全退的情况需要重算赠券金额,重新获取赠券
	    	if(!fullback) { 		
	    		//SWITCH时不重算促销
	    		if(!"SWITCH".equalsIgnoreCase(calc_order.getReceive_province())) {
		    		output.setBack_recalc("BACK");
		    		output.setCalc_scene("GAIN");
		    		calc_order.setGainslist(null);
		    		for(OrderSellDetailBean sellitem:calc_order.getSell_details()) {
		    			sellitem.setCoupon_gains(null);
		    		}
		    		calcPromotion(calc_order,output);		    	
	    		}
		    	//获取新单赠送的返券金额
		    	newgain = getGainCouponAmount(calc_order.getSell_details());
	    	}
			if(calc_order.getGainsmany() != null && calc_order.getGainsmany().size()>0){
				for(String key:calc_order.getGainsmany().keySet()){
					if(origain == null) {
						origain = new HashMap<String,Double>();
					}
					double je = 0;
					if(origain.containsKey(key)) {
						je = origain.get(key);
					}
					je = PrecisionUtils.doubleConvert(je + calc_order.getGainsmany().get(key));
					origain.put(key, je);
				}
			}
    	}
		
		JSONArray use_list = null;
		List<CalcOutputCouponGainBean> gain_list = null;
		
		//先查询用户积分账户信息
		if(!StringUtils.isEmpty(order.getConsumers_id()) && use_list == null) {
			// Account balances are needed to decide where each claw-back is taken from; a failed
			// lookup stops the return.
			try {
				use_list = CouponUseImpl.getInstance().getAccountKHDetail(original_order,order.getChannel(),order.getConsumers_id());
			} catch (Exception e1) {
				throw new ServiceException("10000","查询会员账户失败,无法计算扣回:{0}",new Object[] {e1.getMessage()});
			}
		}
		double totkhjf = 0;
		double jfye = 0;
		//客户类型允许积分为负时,计算积分余额与需扣回积分
		if( -1*zqbje > 0) {
			// A negative limit means points may go below zero. jfye is the total points balance,
			// totkhjf the points to claw back.
			if(use_list != null) {
				for(int j=0; j<use_list.size();j++){
					JSONObject json = use_list.getJSONObject(j);
					if(json.getString("group_id").equals("01")) {
						jfye=PrecisionUtils.doubleConvert(jfye+json.getDouble("balance"));
					}
				}
			}
			
			
			for (String cop:origain.keySet()) {
				String group_id   = cop.split("-")[0];
				if (group_id.equalsIgnoreCase("01")) {
					double ori_je = origain.get(cop);
					double new_je = 0;
					if(newgain != null && newgain.containsKey(cop))  new_je = newgain.get(cop);
				
					new_je = PrecisionUtils.doubleConvert(ori_je-new_je);
					totkhjf += new_je;
				}
			}
			//扣回后积分余额大于限制值时用限制值冲抵,否则把小于0值冲抵
			if(PrecisionUtils.doubleConvert(jfye-totkhjf) > zqbje){
				// Example: limit −50, balance 30, claw-back 60: 30 − 60 = −30 > −50, so the first
				// points account's balance becomes 30 − (−50) = 80 and the whole 60 can be taken
				// from it.
				for(int j=0; j<use_list.size(); j++){
					JSONObject json = use_list.getJSONObject(j);
					if(json.getString("group_id").equals("01")) {
						json.put("balance", PrecisionUtils.doubleConvert(json.getDouble("balance") - zqbje));
						break;
					}
				}
			}else if(jfye < 0) { //总积分小于0,那么金额负数,负项需要原单带出
				// Otherwise a negative total balance is kept in dxje; it is used as the points
				// claw-back amount further down.
				dxje = jfye;
			}
		}
		
		
		// Reset to zero, so the per-key logic below no longer treats the account as having a
		// credit limit.
		zqbje = 0;
		
		for (String cop:origain.keySet()) {
			orije = origain.get(cop);
			newje = 0;
			if(newgain != null && newgain.containsKey(cop))  newje = newgain.get(cop);
			//已经扣回过的金额
			double already_back_fqkh = 0;
			if(already_back_gain != null && already_back_gain.containsKey(cop))  {
				already_back_fqkh = already_back_gain.get(cop);
			}
			// newje = original gain − gain still earned − already clawed back, per "group-type".
			newje = PrecisionUtils.doubleConvert(orije-newje-already_back_fqkh);
			
			if (newje > 0) {
				int sep = cop.indexOf("-");
				String cop_group = cop.substring(0,sep);
				String cop_type  = cop.substring(sep+1);
				// Coupon-type data gives the display name, the claw-back rate and whether the
				// account may go negative.
				Map<String,Object> map = getGainCouponInfo(original_order.getEnt_id(),cop_group,cop_type);
				String desc = null;
				double rate = 1;
				boolean  negative = false;
				//VALIDAMT类型不扣回,以负项返回
				if(cop_group.equalsIgnoreCase("VALIDAMT")) {
					// VALIDAMT gains are not charged (rate 0) and are returned as negative rows
					// unless the type data says otherwise.
					rate = 0;
					negative = true;
				}
				if(null != map && map.containsKey("name")){
					desc = "["+map.get("name")+"]扣回";
				}else{
					desc = "["+cop_group+"-"+cop_type+"]扣回";
				}
				if(null != map) {
					if(map.containsKey("return_rate")){
						rate = Double.parseDouble(String.valueOf(map.get("return_rate")));
					}
					if(map.containsKey("canbenegative")) {
						negative = "Y".equalsIgnoreCase(String.valueOf(map.get("canbenegative")));
					}
				}
					
				// A points claw-back may not go negative for a member whose consumers_isfl is "N".
				if(negative && "01".equalsIgnoreCase(cop_group) && order.getConsumers_data() != null && "N".equalsIgnoreCase((String)order.getConsumers_data().get("consumers_isfl"))) {
					negative = false;
				}
				
				zqbje = 0;
				//查询用户积分账户信息,原单只有积分且可为负项时,查询失败则按空账户处理
				if(!StringUtils.isEmpty(order.getConsumers_id()) && use_list == null) {
					// When the balances could not be read, an empty account list is accepted only
					// if the claw-back may go negative and every original gain is points;
					// otherwise the return stops.
					try {
					use_list = CouponUseImpl.getInstance().getAccountKHDetail(original_order,order.getChannel(),order.getConsumers_id());
					} catch (Exception e1) {
						boolean ok = false;
						//只有积分,才以负项返回
						if(negative && "01".equalsIgnoreCase(cop_group)) {
							boolean only = true;
							for(String copkey : origain.keySet()) {
								int pos = copkey.indexOf("-");
								String group = copkey.substring(0, pos);
								if(!"01".equalsIgnoreCase(group)) { //只要有一个不是积分就不行
									only = false;
									break;
								}
								
							}
							if(only) { //原单只有积分一种优惠类型
								ok = true;
							}
						}
						if(!ok) {
							throw new ServiceException("10000","查询会员账户失败,无法计算扣回:{0}",new Object[] {e1.getMessage()});
						} else {
							use_list = new JSONArray();
						}
					}
				}
				
				//获取原单赠券明细
				if(gain_list == null) {
					// Built once and shared by all keys, so amounts taken for one key stay taken
					// for the next.
					gain_list = getGainCouponList(original_order.getSell_details(),already_back_gain);
				}
				
				//赠券明细合计不足扣回金额时,补一条无账户的赠券记录
				if((cop_group.equals("02") || cop_group.equals("07") || cop_group.equals("01"))){
					// For groups 02, 07 and 01, a shortfall between the listed gains and newje
					// becomes an extra entry with account "0" carrying the difference.
					double gainje = 0;
					for(int i=gain_list.size()-1; i>=0; i--) {
						CalcOutputCouponGainBean gain = gain_list.get(i);
						if (cop_group.equalsIgnoreCase(gain.getCoupon_group()) && cop_type.equalsIgnoreCase(gain.getCoupon_type())){
							gainje = PrecisionUtils.doubleConvert(gainje + gain.getAmount());
						}
					}
					
					if(PrecisionUtils.doubleCompare(gainje, newje, 2) < 0){
						gainje = PrecisionUtils.doubleConvert(newje - gainje);
						CalcOutputCouponGainBean gain = new CalcOutputCouponGainBean();
						gain.setCoupon_group(cop_group);
						gain.setCoupon_type(cop_type);
						gain.setAccount("0"); //只有分摊在明细上，账户才有值
						gain.setAmount(gainje);
						gain_list.add(gain);
					}
				}
				
				
				// Claw-back rows are spread over the returned lines that received this gain type.
				EventCalcItemGroup itemgroup = new EventCalcItemGroup();
				itemgroup.setOrder(order);
				//收集有该类赠券的商品
				for (int i=0; i<order.getSell_details().size(); i++) {
					List<OrderCopGainAllotBean> gains = order.getSell_details().get(i).getCoupon_gains();
					if (gains != null) {
						for (OrderCopGainAllotBean gain: gains) {
							if (cop_group.equalsIgnoreCase(gain.getCoupon_group()) && cop_type.equalsIgnoreCase(gain.getCoupon_type())) {
								itemgroup.addItems(-1, i, 0, order.getSell_details().get(i).getSale_amount());
								itemgroup.setHjcjj(PrecisionUtils.doubleConvert(itemgroup.getHjcjj() + order.getSell_details().get(i).getSale_amount()));
								break;
							}
						}
					}
				}
				
				//积分抵用选择账号
				int preindex = -1;
				// The start entry is chosen from the end of the list, where the smaller amounts of
				// the type sit. It is a gain whose amount equals newje and whose own account still
				// shows a positive balance; otherwise the last entry is used.
				for(int i=gain_list.size()-1; i>=0; i--) {
					CalcOutputCouponGainBean gain = gain_list.get(i);
					
					//找金额与扣回金额相等且账户仍有余额的赠券
					if (cop_group.equalsIgnoreCase(gain.getCoupon_group()) && cop_type.equalsIgnoreCase(gain.getCoupon_type()) && isValidAccount(gain.getAccount())) {
						double accntje = 0;
						//计算账户可用余额
						if(PrecisionUtils.doubleCompare(newje, gain.getAmount(), 2)== 0) {
							if(use_list != null) {
								for(int j=0; j<use_list.size();j++){
									JSONObject json = use_list.getJSONObject(j);
									if(cop_group.equalsIgnoreCase(json.getString("group_id")) && 
											cop_type.equalsIgnoreCase(json.getString("type_id")) && 
											isValidAccount(gain.getAccount()) &&
											gain.getAccount().equalsIgnoreCase(json.getString("accnt_no"))) {
											accntje = PrecisionUtils.doubleConvert(accntje + json.getDouble("balance"));		
											//认定账号可用余额大于0,则跳过剩余的账户计算								
											if(isValidAccount(gain.getAccount()) && accntje > 0) {
												break;
											}
									}
								}
							}
						}
						if(accntje > 0) {
							preindex = i;
							break;
						}
					}
				}
				if(preindex < 0) preindex = gain_list.size()-1;
				
				//从选定的赠券开始依次扣回
				double faceval = 0;
				// Entries are taken from the chosen one toward the front until newje is covered.
				for(int i=preindex; i>=0; i--) {
					CalcOutputCouponGainBean gain = gain_list.get(i);
					
					//根据返回的赠券信息找到对应明细的SCD
					long gain_event_id = gain.getGain_event_id();
					// The original pop with the gain's event id supplies the event SCD that group
					// 02 accounts must match when ismatchscd is on.
					long pop_event_scd = 0;	
					Boolean finded = false;
					for(int j=0; j<original_order.getSell_details().size(); j++) {
						List<OrderSellPopBean> pops = original_order.getSell_details().get(j).getPop_details();
						if(pops == null) continue;
						for(int k=0; k<pops.size();k++) {
							if(gain_event_id == pops.get(k).getPop_event_id()) {
								finded = true;
								pop_event_scd = pops.get(k).getPop_event_scd();
								break;
							}
						}
					}
					
					if (cop_group.equalsIgnoreCase(gain.getCoupon_group()) && cop_type.equalsIgnoreCase(gain.getCoupon_type())) {
						// faceequ remembers the first other account that could stand in for the
						// gain's own account.
						int faceequ = -1; //券号不同但可替代的第一个账户位置
						String accntno = gain.getAccount();
						double accntje = 0;
						double negaccntje = 0;
						double accntkh = 0;
						JSONObject lastuse = null; //记录最后使用的一次积分帐号
						if(use_list != null) {
							for(int j=0; j<use_list.size();j++){
								JSONObject json = use_list.getJSONObject(j);
								//按配置匹配账户的SCD
								if(cop_group.equalsIgnoreCase(json.getString("group_id"))								
										&& ((!calcConfig.getIsmatchscd() || 
										     (calcConfig.getIsmatchscd() && json.containsKey("getevtscd") && json.getLong("getevtscd") == pop_event_scd)) && ("02").equals(gain.getCoupon_group()) //返券需要匹配SCD
										    || !("02").equals(gain.getCoupon_group())) //非返券无需
										&& (!isValidAccount(gain.getAccount()) 
												|| gain.getAccount().equalsIgnoreCase(json.getString("accnt_no"))  //账户本身有券号
												||   /*非整单全退时,可用同类型且余额与扣回金额相等的其他账户*/
											(!fullback && cop_type.equalsIgnoreCase(json.getString("type_id")) && isValidAccount(gain.getAccount())  && isValidAccount(json.getString("accnt_no")) &&
											PrecisionUtils.doubleCompare(newje, json.getDouble("balance"), 2)== 0 &&
											PrecisionUtils.doubleCompare(json.getDouble("balance"),0, 2)>0))							
										){
									// A matching account with a different number is only
									// remembered; the gain's own account, or any matching account
									// for a gain without one, adds its balance.
									if(isValidAccount(gain.getAccount()) && !gain.getAccount().equalsIgnoreCase(json.getString("accnt_no"))) {
										if(faceequ < 0) {
											faceequ = j;
										}
									} else {
										// theAccntTypeisCanBeUse decides whether this account's
										// balance may cover the claw-back type.
										if(theAccntTypeisCanBeUse(json, cop_group, cop_type)) {
											double khamount = 0;
											if(json.containsKey("khamount")) {
												khamount = json.getDouble("khamount");
											}
											accntje = PrecisionUtils.doubleConvert(accntje + json.getDouble("balance"));
											accntkh = PrecisionUtils.doubleConvert(accntkh + khamount);
											//账户已扣完则跳过
											if(PrecisionUtils.doubleCompare(json.getDouble("balance") - khamount, 0, 2) <= 0) {
												// Accounts already drained by earlier rows of this
												// run (tracked in khamount) are skipped.
												continue;
											}
											lastuse = json;
										}
										if(isValidAccount(gain.getAccount()) && accntje > 0) {
											accntno = json.getString("accnt_no");
											break;
										}
									}
								}
							}
							// Net balance is the balance minus what earlier rows already took.
							accntje = PrecisionUtils.doubleConvert(accntje - accntkh);
							//原账户无余额时,找同类型的其他账户替代扣回
							if(accntje <= 0 && !fullback) {
								// When the own account is empty on a partial return, a same-type
								// account with a positive balance no larger than newje is
								// searched, starting at faceequ.
								if(PrecisionUtils.doubleCompare(zqbje, 0, 2) != 0) {
									negaccntje = accntje;
								}
								accntje = 0;
								accntkh = 0;
								int j = 0;
								if(faceequ >= 0) {
									j = faceequ;
								}
								for(; j<use_list.size(); j++) {
									JSONObject json = use_list.getJSONObject(j);
									if(cop_group.equalsIgnoreCase(json.getString("group_id"))
											&& cop_type.equalsIgnoreCase(json.getString("type_id"))
											&& ((!calcConfig.getIsmatchscd() ||
											     (calcConfig.getIsmatchscd() && json.containsKey("getevtscd") && json.getLong("getevtscd") == pop_event_scd)) && ("02").equals(gain.getCoupon_group())
											    || !("02").equals(gain.getCoupon_group()))
											&& isValidAccount(gain.getAccount())
											&& isValidAccount(json.getString("accnt_no"))
											&& PrecisionUtils.doubleCompare(newje, json.getDouble("balance"), 2) >= 0
											&& PrecisionUtils.doubleCompare(json.getDouble("balance"), 0, 2) > 0) {
										double khamount = 0;
										if(json.containsKey("khamount")) {
											khamount = json.getDouble("khamount");
										}
										accntje = PrecisionUtils.doubleConvert(accntje + json.getDouble("balance"));
										accntkh = PrecisionUtils.doubleConvert(accntkh + khamount);
										if(PrecisionUtils.doubleCompare(json.getDouble("balance") - khamount, 0, 2) > 0) {
											lastuse = json;
											accntno = json.getString("accnt_no");
											break;
										}
									}
								}
								accntje = PrecisionUtils.doubleConvert(accntje - accntkh);
							}
						}
						
						double je = 0;
						// A gain without an account that may go negative takes the whole newje.
						if(use_list != null && !isValidAccount(gain.getAccount()) && negative) {
							je = newje;
						} else {
							faceval = gain.getFace_value();
							if(!isValidAccount(gain.getAccount())) {
								if(zqbje != 0 && "01".equalsIgnoreCase(cop_group)) {
									if(PrecisionUtils.doubleCompare(accntje + negaccntje - newje, zqbje, 2) < 0) {
										je = accntje + negaccntje - zqbje;
										zqbje = 0;
									} else {
										je = newje;
										if(accntje + negaccntje - newje < 0) {
											zqbje -= accntje + negaccntje - newje;
										}
									}
								} else {
									if(accntje <= 0) continue;
									// Otherwise a gain without an account takes what the balance
									// allows, up to newje.
									je = Math.min(accntje, newje);
								}
							} else {
								// A gain with an account takes that account's full net balance; an
								// empty account skips the entry.
								if(accntje <= 0) continue;
								je = accntje;
							}
						}
						
						// Claw-back row: flag "3", negative amount, zero money, paytype from
						// EventConstant.AccountRefundTypeGain, with the account balance recorded
						// on it.
						String khtype = EventConstant.AccountRefundTypeGain.get(cop_group);
						OrderSellPayBean pay = createReturnKHPay(khtype, desc, null, je);
						pay.setFlag("3");
						pay.setConsumers_id(order.getConsumers_id());
						// When another account stands in, the memo and name say so and the
						// original account is kept in coupon_pay_token.
						if(isValidAccount(gain.getAccount())) {
							pay.setPayno(accntno);
							if(!gain.getAccount().equalsIgnoreCase(accntno)) {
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
						
						//记录账户已扣回的金额
						if(lastuse != null) {
							// The taken amount is added to the account's khamount, so the next
							// entry or key sees less balance.
							double khamount = 0;
							if(lastuse.containsKey("khamount")) {
								khamount = lastuse.getDouble("khamount");
							}
							lastuse.put("khamount", PrecisionUtils.doubleConvert(khamount + je));
						}
						// newje shrinks by the amount taken; the entry loop stops once it is
						// covered.
						newje = PrecisionUtils.doubleConvert(newje - je);
						if(newje <= 0) break;
					}
				}
				
				//账户余额不足扣回,按券面值逐张生成抵现
				if(newje > 0) {
					// Whatever accounts could not cover is split into face-value pieces: zs rounds
					// newje / faceval up. Example: face 20, newje 50 gives 2, and 40 < 50 raises
					// it to 3. Without a face value a single row is made.
					int zs = 1;
					if(faceval > 0) {
						zs = (int) (newje / faceval);
						if(PrecisionUtils.doubleCompare(faceval * zs, newje, 2) < 0) {
							zs++;
						}
					}
					List<OrderCopGainsBean> gain_paper = new ArrayList<OrderCopGainsBean>();
					for(int i=0; i<zs; i++) {
						OrderCopGainAllotBean khgain = null;
						boolean found_paper = false;
						if(faceval > 0) {
							//找未被扣回过的赠券账户
							for(int j=0; j<itemgroup.getItemsCount(); j++) {
								// For each piece, an allotted gain of this type is searched whose
								// account no FQKH/JFKH claw-back row already names.
								List<OrderCopGainAllotBean> gains = itemgroup.getItemsSellBean(j).getCoupon_gains();
								if(gains != null) {
									for(OrderCopGainAllotBean gain : gains) {
										if(cop_group.equalsIgnoreCase(gain.getCoupon_group())
												&& cop_type.equalsIgnoreCase(gain.getCoupon_type())
												&& isValidAccount(gain.getCoupon_account())) {
											boolean exist = false;
											for(OrderSellPayBean pay : orderpays) {
												if(!"3".equals(pay.getFlag()) || !"FQKH".equalsIgnoreCase(pay.getPaytype())
														&& !"JFKH".equalsIgnoreCase(pay.getPaytype())) {
													continue;
												}
												String accntno = gain.getCoupon_account();
												if(accntno.equalsIgnoreCase(pay.getPayaccountno())
														|| accntno.equalsIgnoreCase(pay.getCoupon_pay_token())) {
													exist = true;
													break;
												}
											}
											if(!exist) {
												khgain = gain;
												break;
											}
										}
									}
									if(khgain != null) break;
								}
							}
							//纸券
							if(khgain != null && original_order.getCoupon_gains() != null) {
								// If the original lists that account as a paper coupon (media "1")
								// not yet used here, the piece is treated as a paper coupon.
								for(int k=0; k<original_order.getCoupon_gains().size(); k++) {
									if(original_order.getCoupon_gains().get(k).getCoupon_account().equalsIgnoreCase(khgain.getCoupon_account())) {
										if("1".equalsIgnoreCase(original_order.getCoupon_gains().get(k).getMedia())
												&& !gain_paper.contains(original_order.getCoupon_gains().get(k))) {
											gain_paper.add(original_order.getCoupon_gains().get(k));
											found_paper = true;
										}
										break;
									}
								}
							}
						}
						
						// Any piece here means the gain could not be taken from accounts.
						enough = false;
						String khtype = EventConstant.AccountRefundTypeGain.get(cop_group);
						OrderSellPayBean khpay = createReturnKHPay(khtype, desc, desc + "冲抵退款(账户余额不足扣回抵现)", newje);
						khpay.setConsumers_id(order.getConsumers_id());
						khpay.setCoupon_group(cop_group);
						khpay.setCoptype(cop_type);
						if(khgain != null) {
							khpay.setPayno("0");
							khpay.setPayaccountno(khgain.getCoupon_account());
							if(found_paper) {
								khpay.setMedia("1");
								khpay.setPayname(khpay.getPayname());
							} else {
								khpay.setPayname(khpay.getPayname() + "([" + khgain.getCoupon_account() + "]已使用需抵扣)");
							}
							khpay.setCoupon_event_id(khgain.getEvent_id());
							khpay.setCoupon_policy_id(khgain.getPolicy_id());
							// Pieces tied to a gain take at most one face value; a piece with no
							// gain takes all that remains.
							khpay.setAmount(Math.min(faceval, newje));
							newje = PrecisionUtils.doubleConvert(newje - faceval);
						} else {
							khpay.setAmount(newje);
							newje = 0;
						}
						// A piece of the gain's own type uses rate 1, others the configured rate;
						// money = amount × rate.
						if(khgain != null && khpay.getCoptype().equals(khgain.getCoupon_type())) {
							khpay.setRate(1);
						} else {
							khpay.setRate(rate);
						}
						khpay.setMoney(PrecisionUtils.doubleConvert(khpay.getAmount() * khpay.getRate()));
						// Chargeable pieces go against this coupon group (tried twice), then group
						// 03, then the refund payment.
						if(!found_paper) {
							if(khpay.getMoney() > 0 && khpay.getRate() > 0) {
								khpay = chargeReturnKHPay(orderpays, null, cop_group, cop_type, itemgroup, khpay);
								if(khpay.getMoney() > 0) {
									khpay = chargeReturnKHPay(orderpays, null, cop_group, cop_type, itemgroup, khpay);
								}
								if(khpay.getMoney() > 0) {
									khpay = chargeReturnKHPay(orderpays, null, "03", null, itemgroup, khpay);
								}
								if(khpay.getMoney() > 0) {
									String paycode = "SYTK";
									if(sytkpay != null) {
										paycode = sytkpay.getPaycode();
									}
									// A points claw-back still left for the refund payment gets
									// dxtype "Y" when the first returned line has no
									// original_billno.
									if(StringUtils.isEmpty(order.getSell_details().get(0).getOriginal_billno()) && "01".equalsIgnoreCase(khpay.getCoupon_group())) {
										khpay.setDxtype("Y");
									}
									chargeReturnKHPay(orderpays, paycode, null, null, itemgroup, khpay);
								}
							} else {
								// A rate of zero makes a negative flag "3" row on the refund code
								// with a "no cash top-up" memo instead.
								khpay.setFlag("3");
								khpay.setAmount(0 - khpay.getAmount());
								String paycode = "SYTK";
								if(sytkpay != null) {
									paycode = sytkpay.getPaycode();
								}
								khpay.setPaycode(paycode);
								desc = "无需补现";
								if(StringUtils.isEmpty(khpay.getPaymemo())) {
									khpay.setPaymemo(desc);
								} else {
									khpay.setPaymemo(khpay.getPaymemo() + ";" + desc);
								}
								orderpays.add(khpay);
								khpay.setRowno(orderpays.size());
								allotReturnKHPay(khpay, itemgroup);
							}
						} else {
							// Paper coupons become a negative flag "3" row asking for the coupon
							// or cash.
							khpay.setAmount(0 - khpay.getAmount());
							khpay.setRate(rate);
							khpay.setMoney(PrecisionUtils.doubleConvert(khpay.getAmount() * khpay.getRate()));
							khpay.setFlag("3");
							khpay.setPaymemo("需扣回或者补现");
							orderpays.add(khpay);
							khpay.setRowno(orderpays.size());
							allotReturnKHPay(khpay, itemgroup);
						}
						if(newje <= 0) break;
					}
				}
				
				//积分总余额为负时,按负项金额处理
				if(dxje < 0 && "01".equalsIgnoreCase(cop_group)) {
					// With a negative total points balance, the points claw-back is replaced by
					// that balance's absolute value.
					newje = -dxje;
				}
				// Any remainder becomes a dxtype "Y" row charged the same way, or a negative
				// no-top-up row when the rate is zero.
				if(newje > 0) {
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
					if(khpay.getMoney() > 0 && khpay.getRate() > 0) {
						khpay = chargeReturnKHPay(orderpays, null, cop_group, cop_type, itemgroup, khpay);
						if(khpay.getMoney() > 0) {
							khpay = chargeReturnKHPay(orderpays, null, cop_group, cop_type, itemgroup, khpay);
						}
						if(khpay.getMoney() > 0) {
							khpay = chargeReturnKHPay(orderpays, null, "03", null, itemgroup, khpay);
						}
						if(khpay.getMoney() > 0) {
							String paycode = "SYTK";
							if(sytkpay != null) {
								paycode = sytkpay.getPaycode();
							}
							chargeReturnKHPay(orderpays, paycode, null, null, itemgroup, khpay);
						}
						continue;
					}
					khpay.setFlag("3");
					khpay.setAmount(0 - khpay.getAmount());
					String paycode = "SYTK";
					if(sytkpay != null) {
						paycode = sytkpay.getPaycode();
					}
					khpay.setPaycode(paycode);
					desc = "无需补现";
					if(StringUtils.isEmpty(khpay.getPaymemo())) {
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
		
		// A full return whose gains could not all be taken from accounts is refused.
		if(fullback && !enough) {
			throw new ServiceException("10000", "原销售单的返利已被使用,不能直接整单全退!", new Object[0]);
		}
	}


	/**
	 * With no point_usemode only the same type may be used; modes Y, N and H allow any type; any
	 * other mode must occur inside the claw-back type. Example: mode "AB" allows type "XABY".
	 */
	private boolean theAccntTypeisCanBeUse(JSONObject useaccnt, String kh_accnt_group, String kh_accnt_type) {
		String point_usemode = useaccnt.getString("point_usemode");// 账户可用类型
		String type_id = useaccnt.getString("type_id");

		if (StringUtils.isEmpty(point_usemode)) {
			// 普通账户与活动积分只能自用
			if (kh_accnt_type.equalsIgnoreCase(type_id)) {
				return true;
			} else {
				return false;
			}
		} else if (point_usemode.equalsIgnoreCase("Y") || point_usemode.equalsIgnoreCase("N")
				|| point_usemode.equalsIgnoreCase("H")) {
			return true;

		} else {
			// 其他可用类型按字符串包含匹配
			if (kh_accnt_type.indexOf(point_usemode) > -1) {
				return true;
			} else {
				return false;
			}
		}

	}

	/**
	 * Paytype and paycode must match, ignoring case. Non-coupon payments match on that alone;
	 * coupons also need the same group and type, and either both lack a payno (blank or "0") or
	 * both have the same one.
	 */
	protected boolean isSamePayment(OrderSellPayBean pay1, OrderSellPayBean pay2) {

		if (!pay1.getPaytype().equalsIgnoreCase(pay2.getPaytype())
				|| !pay1.getPaycode().equalsIgnoreCase(pay2.getPaycode())) {

			return false;
		}

		if (StringUtils.isEmpty(pay1.getCoupon_group()) || StringUtils.isEmpty(pay1.getCoptype())) {
			// 非卡券付款方式
			return true;
		}

		if (!pay1.getCoupon_group().equalsIgnoreCase(pay2.getCoupon_group())
				|| !pay1.getCoptype().equalsIgnoreCase(pay2.getCoptype())) {
			return false;
		}

		// Example: two group 02 payments of one type, with paynos "" and "0", match; paynos "C1"
		// and "C2" do not.
		if ((StringUtils.isEmpty(pay1.getPayno()) || "0".equals(pay1.getPayno()))
				&& (StringUtils.isEmpty(pay2.getPayno()) || "0".equals(pay2.getPayno()))) {
			// 卡券付款未指定Payno
			return true;
		}

		if (!StringUtils.isEmpty(pay1.getPayno()) && !"0".equals(pay1.getPayno())) {
			if (pay1.getPayno().equals(pay2.getPayno())) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Only payments carrying a member id, coupon group and coupon type count as coupon uses.
	 */
	protected boolean isUseCouponPay(OrderSellPayBean pay) {
		if (StringUtils.isEmpty(pay.getConsumers_id()) || StringUtils.isEmpty(pay.getCoupon_group())
				|| StringUtils.isEmpty(pay.getCoptype())) {
			// 非卡券付款方式
			return false;
		}

		return true;
	}

	/**
	 * A deduction-coupon payment has both paytype and coptype "DK", ignoring case.
	 */
	public boolean isDkGainPay(OrderSellPayBean pay) {
		if ("DK".equalsIgnoreCase(pay.getPaytype()) && "DK".equalsIgnoreCase(pay.getCoptype())) {
			return true;
		}

		return false;
	}

	/**
	 * Sums, per paycode, the oriamount of line allotments that point at DK payments, linking them
	 * by rownoid or, when the payment has none, by row number.
	 */
	protected Map<String, Double> getGainPayAmount(List<OrderSellDetailBean> items,
			List<OrderSellPayBean> sellpays) {
		Map<String, Double> map = new HashMap<String, Double>();

		for (OrderSellDetailBean item : items) {
			List<OrderCopUsesAllotBean> uses = item.getCoupon_uses();
			if (uses == null) {
				continue;
			}

			for (OrderCopUsesAllotBean use : uses) {

				for (OrderSellPayBean pay : sellpays) {

					if (StringUtils.isEmpty(pay.getRownoid())) {
						if (pay.getRowno() != use.getPay_rowno()) {
							continue;
						}
					} else {
						if (!nvl(pay.getRownoid(), String.valueOf(UniqueID.getUniqueID()))
								.equals(nvl(use.getRownoid(), String.valueOf(UniqueID.getUniqueID())))) {
							continue;
						}
					}

					if (!isDkGainPay(pay)) {
						continue;
					}

					double je = 0;
					String key = pay.getPaycode();
					if (map.containsKey(key)) {
						je = map.get(key);
					}

					je = PrecisionUtils.doubleConvert(je + use.getOriamount());

					map.put(key, je);
				}
			}
		}

		return map;
	}

	/**
	 * Sums coupon allotments per "group-type": oriamount under the plain key and amount under
	 * "RMB-". Groups starting with A or B and group 03 are left out.
	 */
	protected Map<String, Double> getUseCouponAmount(List<OrderSellDetailBean> items) {

		Map<String, Double> map = new HashMap<String, Double>();

		for (OrderSellDetailBean item : items) {
			List<OrderCopUsesAllotBean> uses = item.getCoupon_uses();
			if (uses == null) {
				continue;
			}

			for (OrderCopUsesAllotBean use : uses) {
				if (StringUtils.isEmpty(use.getCoupon_group()) || StringUtils.isEmpty(use.getCoupon_type())) {
					continue;
				}

				if (use.getCoupon_group().startsWith("A") || use.getCoupon_group().startsWith("B")
						|| "03".equalsIgnoreCase(use.getCoupon_group())) {
					continue;
				}

				String key = use.getCoupon_group() + "-" + use.getCoupon_type();
				String keyzs = "RMB-" + key;

				double je = 0;
				double zsje = 0;

				// Both keys are always written together, so reading the "RMB-" key whenever the
				// plain key exists finds a value.
				if (map.containsKey(key)) {
					je = map.get(key);
					zsje = map.get(keyzs);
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
	 * Sums gain allotments per "group-type", then rounds each points (group 01) total by the
	 * configured precision mode.
	 */
	protected Map<String, Double> getGainCouponAmount(List<OrderSellDetailBean> items) {
		Map<String, Double> map = new HashMap<String, Double>();

		for (OrderSellDetailBean item : items) {
			List<OrderCopGainAllotBean> allots = item.getCoupon_gains();
			if (allots == null) {
				continue;
			}

			for (OrderCopGainAllotBean allot : allots) {

				String key = allot.getCoupon_group() + "-" + allot.getCoupon_type();

				double je = 0;
				if (map.containsKey(key)) {
					je = map.get(key);
				}

				je = PrecisionUtils.doubleConvert(je + allot.getAmount());

				map.put(key, je);
			}
		}

		// 按积分精度规则对每个积分账户单独处理
		for (String key : map.keySet()) {

			int sep = key.indexOf("-");
			String cop_group = key.substring(0, sep);

			if (!"01".equals(cop_group)) {
				continue;
			}

			// Per the mode comments, flag 1 rounds and flag 0 drops digits, and add lifts values
			// before dropping. Example: mode 6 turns 12.3 into 12.3 + 0.9 = 13.2, then 13. Unknown
			// modes keep the defaults, which round to whole units.
			String jfjdmode = calcConfig.getJfjdmode();

			double jd = 1;
			int flag = 1;
			double add = 0;

			if ("0".equals(jfjdmode)) {
				// 四舍五入精确到2位小数
				jd = 0.01;
				flag = 1;
			} else if ("1".equals(jfjdmode)) {
				// 四舍五入精确到1位小数
				jd = 0.1;
				flag = 1;
			} else if ("2".equals(jfjdmode)) {
				// 四舍五去精确到1位小数
				jd = 0.1;
				flag = 0;
			} else if ("3".equals(jfjdmode)) {
				// 四舍五入精确到个位
				jd = 1;
				flag = 1;
			} else if ("4".equals(jfjdmode)) {
				// 四舍五去精确到个位
				jd = 1;
				flag = 0;
			} else if ("5".equals(jfjdmode)) {
				// 进位到1个小数位
				add = 0.09;
				jd = 0.1;
				flag = 0;
			} else if ("6".equals(jfjdmode)) {
				// 进位到个位
				add = 0.9;
				jd = 1;
				flag = 0;
			}

			int dec = PrecisionUtils.getDoubleScale(jd);

			double je = map.get(key);

			je = PrecisionUtils.doubleConvert(je + add, dec, flag);

			map.put(key, je);
		}

		return map;
	}

	/**
	 * Builds one entry per account for gains with an account and one merged entry per type for
	 * gains without. It then sorts them and takes off what earlier claw-backs already recovered.
	 */
	protected List<CalcOutputCouponGainBean> getGainCouponList(List<OrderSellDetailBean> items,
			Map<String, Double> already_back_gain) {

		List<CalcOutputCouponGainBean> gains = new ArrayList<CalcOutputCouponGainBean>();

		for (OrderSellDetailBean item : items) {
			List<OrderCopGainAllotBean> allots = item.getCoupon_gains();
			if (allots == null) {
				continue;
			}

			for (OrderCopGainAllotBean allot : allots) {

				CalcOutputCouponGainBean gain = null;
				for (CalcOutputCouponGainBean out : gains) {
					if (!allot.getCoupon_group().equalsIgnoreCase(out.getCoupon_group())
							|| !allot.getCoupon_type().equalsIgnoreCase(out.getCoupon_type())) {
						continue;
					}

					// A gain without an account joins the first entry of its type, whatever
					// account that entry holds.
					if (!isValidAccount(allot.getCoupon_account())) {
						// 有效账户的券按账户区分,无账户的同类型券合并为一条
						gain = out;
						break;
					}

					if (allot.getCoupon_account().equalsIgnoreCase(out.getAccount())) {
						gain = out;
						break;
					}
				}

				// Entries with an account use their amount as face value; entries without one have
				// face value 0.
				if (gain != null) {
					gain.setAmount(PrecisionUtils.doubleConvert(gain.getAmount() + allot.getAmount()));
					if (isValidAccount(gain.getAccount())) {
						gain.setFace_value(gain.getAmount());
					} else {
						gain.setFace_value(0d);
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
						copgain.setFace_value(0d);
					}

					copgain.setGain_event_id(allot.getEvent_id());
					copgain.setGain_policy_id(allot.getPolicy_id());
					gains.add(copgain);
				}
			}
		}

		// 按卡券组、卡券类型降序,金额从大到小排序
		Collections.sort(gains, new Comparator<CalcOutputCouponGainBean>() {

			// Group descending, then type descending, then amount descending, ignoring case for
			// the codes.
			@Override
			public int compare(CalcOutputCouponGainBean o1, CalcOutputCouponGainBean o2) {
				int n = o2.getCoupon_group().compareToIgnoreCase(o1.getCoupon_group());
				if (n != 0) {
					return n;
				}

				n = o2.getCoupon_type().compareToIgnoreCase(o1.getCoupon_type());
				if (n != 0) {
					return n;
				}

				if (o2.getAmount() > o1.getAmount()) {
					return 1;
				} else if (o2.getAmount() < o1.getAmount()) {
					return -1;
				}

				return 0;
			}
		});

		// 对已返还过的积分进行折减
		if (already_back_gain != null && already_back_gain.size() > 0) {
			// Earlier claw-backs come off the largest entries first, and exhausted entries are
			// removed. Example: entries 50 and 30 of one type with 60 already back: 50 goes, 30
			// becomes 20.
			for (String key : already_back_gain.keySet()) {
				double khje = already_back_gain.get(key);

				for (int i = 0; i < gains.size(); i++) {

					if (khje <= 0) {
						break;
					}

					CalcOutputCouponGainBean gain = gains.get(i);
					if (!key.equalsIgnoreCase(gain.getCoupon_group() + "-" + gain.getCoupon_type())) {
						continue;
					}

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
	 * Offsets the claw-back khp against matching positive payments, adding one negative flag "3"
	 * row per payment used. With paycode it charges that code (even beyond its balance); otherwise
	 * member coupon payments of the group. Returns khp reduced by what was charged, so callers
	 * chain further calls while money remains.
	 */
	protected OrderSellPayBean chargeReturnKHPay(List<OrderSellPayBean> pays, String paycode, String group,
			String coptype, EventCalcItemGroup itemgroup, OrderSellPayBean khp) {

		// The mode decides whether the KHTK cash top-up handling below applies.
		int Return_mode = this.getCalcConfig().getReturnMode();
		if (!StringUtils.isEmpty(itemgroup.getOrder().getReturn_mode())) {
			Return_mode = Integer.valueOf(itemgroup.getOrder().getReturn_mode()).intValue();
		}

		for (int i = 0; i < pays.size(); i++) {
			OrderSellPayBean pay = pays.get(i);

			// Claw-back rows themselves are never charged.
			if ("3".equals(pay.getFlag())) {
				continue;
			}

			// 负数付款项不处理
			if (pay.getMoney() <= 0 && !"SYTK".equalsIgnoreCase(pay.getPaycode())) {
				// Non-positive payments are skipped, except SYTK rows, which can take a claw-back
				// at any amount.
				continue;
			}

			// exist marks a payment this claw-back may be charged against.
			boolean exist = false;

			if (!StringUtils.isEmpty(paycode)) {
				// 指定付款方式抵扣时,付款方式一致即抵扣
				if (paycode.equalsIgnoreCase(pay.getPaycode())) {
					exist = true;
				}
			} else {
				if (StringUtils.isEmpty(pay.getConsumers_id()) || StringUtils.isEmpty(pay.getCoupon_group())
						|| StringUtils.isEmpty(pay.getCoptype())) {
					// 非卡券
				} else if (pay.getCoupon_group().equalsIgnoreCase(group)) {
					// 同类型优惠券
					exist = true;

					// 02类券只抵扣coupon_is_cash为Y或2的付款项
					if ("02".equals(group)) {
						// Group 02 payments qualify only when their coupon_is_cash is "Y" or "2".
						if (!"Y".equalsIgnoreCase(pay.getCoupon_is_cash())
								&& !"2".equalsIgnoreCase(pay.getCoupon_is_cash())) {
							exist = false;
						}
					}

					// 油券特殊处理,必须同类型油券才能抵扣
					if ("YQKH".equalsIgnoreCase(khp.getPaytype()) || "YJKH".equalsIgnoreCase(khp.getPaytype())) {
						// YQKH/YJKH claw-backs need the same coupon type; FQKH/JFKH prefer it but
						// also accept the group match.
						if (!StringUtils.isEmpty(coptype) && coptype.equalsIgnoreCase(pay.getCoptype())) {
							exist = true;
						} else {
							exist = false;
						}
					}

					if ("FQKH".equalsIgnoreCase(khp.getPaytype()) || "JFKH".equalsIgnoreCase(khp.getPaytype())) {
						if (!StringUtils.isEmpty(coptype) && coptype.equalsIgnoreCase(pay.getCoptype())) {
							exist = true;
						}
					}

				}
			}

			// Only payments with balance left (or SYTK) are used. A named paycode takes the whole
			// open claw-back; otherwise the payment's remaining balance caps it. Example: balance
			// 30, claw-back 50: 30 now, 20 left for the next payment.
			if (exist) {
				// 只处理还有未抵扣余额的付款项
				if (pay.getRemain_charge() > 0 || "SYTK".equalsIgnoreCase(pay.getPaycode())) {

				} else {
					continue;// 只处理未被抵扣完的付款项,避免1退多,多个冲1个的情况
				}

				// 扣回金额
				double je = !StringUtils.isEmpty(paycode) ? khp.getMoney()
						: Math.min(pay.getRemain_charge(), khp.getMoney());

				// 冲销方式为补现方式
				OrderSellPayBean oripay = null;
				// For KHTK originals outside mode 3, the charged money is moved off the payment,
				// which is re-allotted. It is booked instead on a flag "0" KHTK row of the same
				// paycode, group and type, created when none exists.
				if ("KHTK".equalsIgnoreCase(itemgroup.getOrder().getOriginal_mode()) && Return_mode != 3) {
					// 补现:
					// 将退款项拆出来,
					// 添加一条正数付款项用来冲销退货付款项并且可以额外退款(现金)
					// 并将拆出来的钱还回到卡券上

					oripay = pay;

					// Amount is recomputed from the reduced money, so the original payment stays
					// consistent with its rate.
					oripay.setMoney(PrecisionUtils.doubleConvert(pay.getMoney() - je));
					oripay.setAmount(PrecisionUtils.doubleConvert(pay.getMoney() / pay.getRate()));

					// Re-allotment uses the payment's own lines, or the whole order when it had
					// none.
					EventCalcItemGroup newgroup = this.getAllotUseItemGroup(itemgroup.getOrder(), oripay, true);
					if (newgroup.getItemsCount() <= 0) {
						// 按整单分摊
						newgroup = this.getAllotAllItemGroup(itemgroup.getOrder());
					}

					this.allotReturnKHPay(oripay, newgroup);

					// pay now searches for the KHTK row; oripay keeps the real payment.
					String khcode = pay.getPaycode();
					pay = null;
					for (OrderSellPayBean p : pays) {
						if (!"0".equals(p.getFlag()))
							continue;

						if (!"KHTK".equalsIgnoreCase(p.getPaytype()))
							continue;

						if (!khcode.equalsIgnoreCase(p.getPaycode())) {
							continue;
						}

						// 卡券处理
						if (!StringUtils.isEmpty(khp.getCoupon_group())
								&& khp.getCoupon_group().equalsIgnoreCase(p.getCoupon_group())
								|| StringUtils.isEmpty(khp.getCoupon_group())
										&& StringUtils.isEmpty(p.getCoupon_group())) {
						} else {
							continue;
						}

						if (!StringUtils.isEmpty(khp.getCoptype()) && khp.getCoptype().equalsIgnoreCase(p.getCoptype())
								|| StringUtils.isEmpty(khp.getCoptype()) && StringUtils.isEmpty(p.getCoptype())) {
							pay = p;
							break;
						}
					}

					if (pay != null) {
						// 找到匹配的退款项
						pay.setMoney(PrecisionUtils.doubleConvert(pay.getMoney() + je));
						pay.setAmount(PrecisionUtils.doubleConvert(pay.getMoney() / pay.getRate()));
						pay.setRemain_charge(pay.getMoney());

						newgroup = this.getAllotUseItemGroup(itemgroup.getOrder(), pay, true);
						if (newgroup.getItemsCount() <= 0) {
							// 按整单分摊
							newgroup = this.getAllotAllItemGroup(itemgroup.getOrder());
						}

						this.allotReturnKHPay(pay, newgroup);

					} else {
						// 未找到匹配的现金退款项
						// 添加一个新的正数退款项用来冲销负数退款项
						pay = (OrderSellPayBean) oripay.clone();

						// The new row is virtual: flag "0", no member, paytype KHTK under the
						// charged paycode, and never refunded to the customer.
						pay.setConsumers_id(null);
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

						this.allotReturnKHPay(pay, newgroup);
					}
				}

				// 添加负数退款项用来冲销负数退款项
				OrderSellPayBean khpay = (OrderSellPayBean) khp.clone();
				// Amount is money / rate, except when the whole claw-back is taken, where khp's
				// own amount is used so no rounding is left over.
				double khamount = PrecisionUtils.doubleConvert(je / khp.getRate());
				if (PrecisionUtils.doubleCompare(je, khp.getMoney(), 2) == 0) {
					khamount = khp.getAmount();
				}

				khpay.setMoney(0 - je);
				khpay.setAmount(0 - khamount);
				khpay.setFlag("3");
				// The negative row takes the charged row's paycode; from then on its paycode
				// differs from its paytype, which is how other methods tell charged claw-backs
				// apart.
				khpay.setPaycode(pay.getPaycode());

				String desc = "被第[" + pay.getRowno() + "]行的退款项抵扣";
				if (StringUtils.isEmpty(khpay.getPaymemo())) {
					khpay.setPaymemo(desc);
				} else {
					khpay.setPaymemo(khpay.getPaymemo() + ";" + desc);
				}

				// The charged row's number is kept in coupon_trace_seqno; calculate uses it to
				// find that row again.
				khpay.setCoupon_trace_seqno(pay.getRowno());

				pays.add(khpay);
				khpay.setRowno(pays.size());

				this.allotReturnKHPay(khpay, itemgroup);

				// 退款项被本次退货项扣回
				// 处理被扣回的正数付款项
				if (oripay != null) {
					// In the KHTK case the balance is taken off the real payment, not the virtual
					// row.
					pay = oripay;
				}

				pay.setRemain_charge(PrecisionUtils.doubleConvert(pay.getRemain_charge() - je));

				// 处理退货项的不足
				je = PrecisionUtils.doubleConvert(khp.getMoney() - je);
				// khp keeps only what is still open; the loop stops when nothing is.
				khp.setMoney(je);
				khp.setAmount(khp.getAmount() - khamount);

				if (je <= 0) {
					// 该付款项处理完了,已经抵扣完了
					break;
				}
			}
		}

		// 可能会出现多退的情况
		if (!StringUtils.isEmpty(paycode) && khp.getMoney() > 0) {
			// A named paycode that no payment took still gets its negative row, so the claw-back
			// amount is never lost.
			double je = khp.getMoney();

			// 添加负数退款项用来冲销负数退款项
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
			if (StringUtils.isEmpty(khpay.getPaymemo())) {
				khpay.setPaymemo(desc);
			} else {
				khpay.setPaymemo(khpay.getPaymemo() + ";" + desc);
			}

			pays.add(khpay);
			khpay.setRowno(pays.size());

			this.allotReturnKHPay(khpay, itemgroup);

			khp.setMoney(0);
			khp.setAmount(0);

		}

		// Callers use the returned money to decide whether to charge the next payment group.
		return khp;

	}

	/**
	 * New claw-back rows start with flag "3" and paytype equal to paycode; chargeReturnKHPay later
	 * changes the paycode when charging. Amount and money are rounded and get a fresh rownoid.
	 */
	protected OrderSellPayBean createReturnKHPay(String type, String name, String desc, double je) {

		OrderSellPayBean pay = new OrderSellPayBean();

		pay.setFlag("3");
		pay.setPaytype(type);
		pay.setPaycode(type);
		pay.setPayname(name);
		pay.setPaymemo(desc);
		pay.setRate(1d);
		pay.setAmount(PrecisionUtils.doubleConvert(je));
		pay.setMoney(PrecisionUtils.doubleConvert(je));
		pay.setRownoid(String.valueOf(UniqueID.getUniqueID()));

		return pay;
	}

	
	/**
	 * Spreads a payment over the group's items as new coupon-use rows, by each item's weight over
	 * the group total, with the last item taking the rounding remainder.
	 */
	protected void allotReturnKHPay(OrderSellPayBean pay, EventCalcItemGroup itemgroup) {
		
		//获取还没分摊的金额
		double ftzje = pay.getMoney() - pay.getOverage();
		// Zero-money rows, such as gain claw-backs, are spread by amount instead.
		if (PrecisionUtils.doubleCompare(ftzje, 0.0D, 2) == 0) ftzje = pay.getAmount() - pay.getOverage();
		
		//对商品进行分摊排序
		CommonCalc.allotSortItems(itemgroup);
    	
    	//循环所有商品
    	double ftje = 0.0D;
    	// Example: 10 over weights 30 and 70 of total 100 gives 3, then 10 − 3 = 7 for the last
    	// item. An empty group spreads nothing.
    	for (int i = 0; i < itemgroup.getItemsCount(); i++) {
    		OrderSellDetailBean sg = itemgroup.getItemsSellBean(i);
    		
    		List<OrderCopUsesAllotBean> coupon_uses = sg.getCoupon_uses();
    		if (coupon_uses == null) sg.setCoupon_uses(coupon_uses = new ArrayList<OrderCopUsesAllotBean>());
    		
    		//最后一个商品取余额
    		double je = 0.0D;
    		// The last share keeps the sign of the total: a total of −10 with 3 already given out
    		// leaves −7.
    		if (i == itemgroup.getItemsCount() - 1) {
    			je = PrecisionUtils.doubleConvert((Math.abs(ftzje) - ftje) * (ftzje < 0.0D ? -1 : 1));
    		} else {
    			je = PrecisionUtils.doubleConvert(ftzje * (itemgroup.getItemsCalcCjj(i) / itemgroup.getHjcjj()));
    		}
    		ftje = PrecisionUtils.doubleConvert(ftje + Math.abs(je));
    		
    		pay.setAlready_allot(true);
			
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
			
			// Zero-money rows record the share as oriamount only; otherwise amount is the share
			// and oriamount is scaled by amount / money.
			if (PrecisionUtils.doubleCompare(pay.getMoney(), 0.0D, 2) == 0) {
				use.setOriamount(je);
				use.setAmount(0.0D);
			} else {
				use.setAmount(je);
				use.setOriamount(PrecisionUtils.doubleConvert(je / pay.getMoney() * pay.getAmount()));
			}
			//赋值扣回支付标志
			if (pay.getPaytype().endsWith("KH")) use.setKhflag(pay.getPaytype());
			// khflag carries the paytype for claw-back rows, KHTK included, so later steps can
			// sort the allotments by claw-back kind.
			if (pay.getPaytype().equalsIgnoreCase("KHTK")) use.setKhflag(pay.getPaytype());
			
			//将扣回支付散布到券使用明细中
			use.setFlag(pay.getFlag());
			coupon_uses.add(use);
    	}
	}
	
	/*
	** 获取赠送券的信息
	*/
	protected Map<String,Object> getGainCouponInfo(long ent_id,String group,String type){
	   // Reads name, return rate and canbenegative of one coupon type for the enterprise from
	   // accnt_type; the storage handle is always released.
	   FMybatisTemplate storage = null;
	   try {
		  storage = (FMybatisTemplate) this.getStorageOperations();
		    	
	 	  Criteria criteria = Criteria.where("ent_id").is(ent_id)
	 			                    .and("group_id").is(group)
	 			                    .and("tid").is(type);
	 	
	 	  Query query = new Query(criteria);
	 	  query.fields().include("name");     //券名称
	 	  query.fields().include("return_rate"); //退货扣回率
	 	  query.fields().include("canbenegative"); //允许余额为负数
	 	  //从数据库获取数据
	 	  return storage.selectOne(query, "accnt_type");
	   } finally {
	 	  if (storage != null) storage.destroy();
	   }
	}
	
	/**
	 * 退货订单审核: 校验订单数据, 分摊扣回支付并进行券消费
	 */
	@Override
	public ServiceResponse affirmreturn(ServiceSession session, JSONObject jsonparam) throws Exception {
		// A null session or empty body returns failure codes straight away. bill_detail is
		// optional; when present it is bound to the session's enterprise.
		ServiceResponse response = null;
		
		try {
			//参数校验
			if (session == null) return ServiceResponse.buildFailure(session,"50001");
			if (StringUtils.isEmpty(jsonparam)) return ServiceResponse.buildFailure(session,"50003");
			
			//获取计算票号,解析用户订单数据
			String calc_billid = DataUtils.getJsonData(jsonparam, "calc_billid", false, null);
			
			OrderMainBean ordermain = null;
			if (jsonparam.containsKey("bill_detail") ) {
				ordermain = StorageUtils.parseBeanObject((JSONObject)jsonparam.get("bill_detail"), OrderMainBean.class);
				ordermain.setEnt_id(session.getEnt_id());
			}
			
			//输出信息
			response = ServiceResponse.buildSuccess(null);
			
			CalcOutputBean out = doAffirmReturn(calc_billid, ordermain, response);
			if (out != null) response.setData(out.pushPopLose(response));
			
			return response;
		} catch (ServiceException ex) {
			getLogger().error(ex.getMessage(), ex);
			return ServiceResponse.buildFailure(session, ex.getErrorCode(), ex.getMessage(), ex.getErrorArgs());
		}
	}
	
	/**
	 * Loads the cached return, merges data the caller sends, checks it is complete and not already
	 * booked, and allots any unallotted payment. It then re-caches the order and reverses and
	 * consumes coupons for it.
	 */
	public CalcOutputBean doAffirmReturn(String calc_billid, OrderMainBean order, ServiceResponse response) throws Exception{
		StringBuffer cache_timestamp = new StringBuffer();
		
		//查询缓存中的订单数据
		if (StringUtils.isEmpty(calc_billid)) throw new ServiceException("50004","{0} [{1}] is empty",new Object[]{"","calc_billid"});
		// cache_timestamp is filled on read and handed back on write further down.
		Object obj = getOrderCacheData(calc_billid,cache_timestamp);
		if (obj == null) throw new ServiceException("88888", "[{0}] 订单计算数据不存在!",new Object[]{calc_billid});
		
		OrderMainBean calc_order = (OrderMainBean) obj;
		
		//根据扣回方式决定是否扣回折扣
		boolean nokhzk = false;
		int Return_mode = this.getCalcConfig().getReturnMode();
		if (order != null && !StringUtils.isEmpty(order.getReturn_mode())) Return_mode = Integer.valueOf(order.getReturn_mode());
		
		if (Return_mode == 1 || Return_mode == 2) nokhzk = true;
		
		if (order != null) {
			//(外部渠道)完善单号等信息
			if ( !StringUtils.isEmpty(order.getBillno()) ) {
				// The caller's bill number is used only when the cached one is missing or "0";
				// change and rounding always come from the caller.
				if (StringUtils.isEmpty(calc_order.getBillno()) || "0".equals(calc_order.getBillno())) calc_order.setBillno(order.getBillno());
				//更新计算结果中的实际找零和抹零（可能发生了变化）
				calc_order.setSswr_overage(order.getSswr_overage());
				calc_order.setChange_pay(order.getChange_pay());
				//外部提供的数据,需要进行一次校验
				if (!StringUtils.isEmpty(order.getChannel()) ) {
					AbstractEntityBean.validateBean(order, new String[0]);
					
					// Caller data with a channel is validated and must agree with the cached
					// calculation.
					if (validateOrderMain(calc_order, order) == false) {
						throw new ServiceException("50000","[{0}]订单数据与计算数据不匹配!",new Object[]{order.getBillno()});
					}
				}
			}
			
			//比较订单商品信息
			if (order.getSell_details() != null && order.getSell_details().size() > 0) {
				//校验订单商品信息
				validateSellDetails(order.getSell_details());
								
				//循环比较商品数据
				for (int i = 0; i < order.getSell_details().size(); i ++) {
					OrderSellDetailBean sellitem = order.getSell_details().get(i);
					
					// Extra caller lines beyond the cached ones are appended.
					if (calc_order.getSell_details() == null || i >= calc_order.getSell_details().size()) {
						List<OrderSellDetailBean> items = calc_order.getSell_details();
						items.add(sellitem);
						
						continue;
					}
					OrderSellDetailBean item = calc_order.getSell_details().get(i);
					// Flag, item code and quantity at 4 decimals must match line by line; the
					// message shows both sale amounts.
					if (sellitem.getFlag().equals(item.getFlag()) == false ||
						sellitem.getItemcode().equals(item.getItemcode()) == false ||
						PrecisionUtils.doubleCompare(sellitem.getQty(), item.getQty(), 4) != 0) {
						throw new ServiceException("50000", "[{0}]订单第[{1}]行商品数据({2})与计算数据({3})不匹配!",
								new Object[]{order.getBillno(), i + 1, 
								sellitem.getSale_amount(), item.getSale_amount()});
					}
					
					//优惠券
					if (sellitem.getCoupon_uses() != null && sellitem.getCoupon_uses().size() > 0) {
						//直接替换
						item.setCoupon_uses(sellitem.getCoupon_uses());
					}
					//POP只追加赠送类促销数据
					if (sellitem.getPop_details() != null && sellitem.getPop_details().size() > 0) {
						// Caller coupon uses replace the cached ones, while only the three
						// grant-type pop groups named here are appended.
						List<OrderSellPopBean> pop_list = null;
						pop_list = item.getPop_details();
						
						for (int k = 0; k < sellitem.getPop_details().size(); k ++) {
							 OrderSellPopBean pop = sellitem.getPop_details().get(k);
							 if ("GRANT".equals(pop.getPop_policy_group()) 
									 || "GRANTSY".equals(pop.getPop_policy_group()) 
									     || "AEONGRANTYH".equalsIgnoreCase(pop.getPop_policy_group()))
							 pop_list.add(pop);
						}
						item.setPop_details(pop_list);
					}
				}
			}
			
			//比较尾款信息
			if (order.getSell_payments() != null && order.getSell_payments().size() > 0) {
				
				//校验订单付款信息
				validateSellPayments(order.getSell_payments());
				
				//-1.扣回时进行换算
				for (OrderSellPayBean pay : order.getSell_payments()) {
					// Charged claw-backs (flag "3", paytype ≠ paycode) get a fresh balance of
					// |money| and, when missing, a rate derived from money / amount.
					if ("3".equals(pay.getFlag()) && pay.getPaytype().equals(pay.getPaycode()) == false) {
						pay.setRemain_charge(Math.abs(pay.getMoney()));
						
						if (pay.getRate() <= 0.0D) 
							pay.setRate(PrecisionUtils.doubleConvert(pay.getMoney() / pay.getAmount(), 6) );
					}
				}
				//0.正向收入扣回逆向收入
				for (OrderSellPayBean pay : order.getSell_payments()) {
					// Each normal payment offsets the charged claw-backs on its paycode. Example:
					// payment 100 against a claw-back balance 30 at rate 1 clears the claw-back
					// and leaves 70; payment 20 against 30 leaves the claw-back 10 and the payment
					// 0.
					if ("3".equals(pay.getFlag())) continue;
					
					//收入剩余可冲减金额
					double saleje = pay.getMoney();
					for (OrderSellPayBean p1 : order.getSell_payments()) {
						if ("3".equalsIgnoreCase(p1.getFlag()) == false
							|| p1.getPaytype().equals(p1.getPaycode())
							|| p1.getPaycode().equalsIgnoreCase(pay.getPaycode()) == false
							|| p1.getRemain_charge() <= 0.0D) continue;
						
						//需要冲销的金额
						double amount = PrecisionUtils.doubleConvert(p1.getRemain_charge() / p1.getRate());
						if (PrecisionUtils.doubleCompare(saleje, amount, 2) >= 0) {
							//全款冲回
							p1.setRemain_charge(0.0D);
							//剩余金额
							saleje = PrecisionUtils.doubleConvert(saleje - amount);
						} else {
							//部分冲回
							amount = PrecisionUtils.doubleConvert((amount - saleje) * p1.getRate());
							p1.setRemain_charge(amount);
							saleje = 0.0D;
						}
						if (saleje <= 0.0D) break;
					}
					// What the payment has left after the offsets becomes its own balance.
					pay.setRemain_charge(saleje);
				}
				
				//直接替换
				calc_order.setSell_payments(order.getSell_payments());
			}
		}
		
		//判断单据头参数是否合法
		if (StringUtils.isEmpty(calc_order.getBillno()) || "0".equals(calc_order.getBillno())) {
			// A usable bill number is required before booking.
			throw new ServiceException("10000","[{0}] 计算数据的订单号无效!", new Object[]{calc_billid});
		}
		
		//发票类型为退货
		if ("4".equals(calc_order.getInvoice_type())) {
			//原销售单号不能为空
			if (StringUtils.isEmpty(calc_order.getOriginal_billno())) 
				throw new ServiceException("50000","退货订单必须指定原销售单号!",new Object[0]);
		}

		//计算剩余未付金额
		calc_order.calcRemainderPay();
		// A positive remainder means the payments do not cover the return.
		if (calc_order.getRemain_pay() > 0.0D) 
			throw new ServiceException("50000","订单数据不完整,支付不足!",new Object[0]);
		
		//检查订单是否存在
		OrderSaveService ordersave = SpringBeanFactory.getBean("OrderSave", OrderSaveService.class);
		// The same bill number cannot be booked twice.
		if (ordersave.checkOrderExist(calc_order.getEnt_id(), calc_order.getBillno(), calc_order.getMarket())) {
			throw new ServiceException("99999","[{0}]订单已存在,不能重复记账!", new Object[]{calc_order.getBillno()});
		}
		
		if (order != null) {
			//3.尾款抵消优惠券
			if (order.getSell_payments() != null) {
				Map<String,EventCalcItemGroup> itemmap = null;
				OrderSellPayBean sytkpay = null;
				List<OrderSellPayBean> orderpays = calc_order.getSell_payments();
				// Each payment is checked against the sum of allotments already pointing at it.
				for (int n = 0 ; n < orderpays.size() ; n++ ) {
					
					OrderSellPayBean pay = orderpays.get(n);
					//寻找订单第一项非逆向尾款
					if (! "3".equals(pay.getFlag())
							&& sytkpay == null
							&& "KHTK".equalsIgnoreCase(pay.getPaytype()) == false
							&& "02".equalsIgnoreCase(pay.getCoupon_group()) == false
							&& "01".equalsIgnoreCase(pay.getCoupon_group()) == false) { 
						// sytkpay is the first payment that is not a claw-back, not KHTK and not
						// group 02 or 01; KHTK claw-backs fall back to it.
						sytkpay = pay;
					}
					
					EventCalcItemGroup itemgroup = null;
					double je = 0.0D;
					// je sums the allotments that belong to this payment, matched by rownoid or by
					// row number.
					for (int k = 0; k < calc_order.getSell_details().size(); k++) {
						OrderSellDetailBean item = calc_order.getSell_details().get(k);
						// 累计此支付已分摊到商品的金额
						List<OrderCopUsesAllotBean> us = item.getCoupon_uses();
						if (us != null && us.size() > 0) {
							//支付无主键时按行号匹配
							if (StringUtils.isEmpty(pay.getRownoid())) {
								for (OrderCopUsesAllotBean u : us) {
									if (u.getPay_rowno() == pay.getRowno()) {
										je = PrecisionUtils.doubleConvert(je + u.getAmount());
									}
								}
							} else {
								for (OrderCopUsesAllotBean u : us) {
									if (nvl(u.getRownoid(), String.valueOf(UniqueID.getUniqueID()))
											.equals(nvl(pay.getRownoid(), String.valueOf(UniqueID.getUniqueID())))) {
										je = PrecisionUtils.doubleConvert(je + u.getAmount());
									}
								}
							}
						}
					}
					
					// 支付中还有余额没有分摊
					if (PrecisionUtils.doubleCompare(je, pay.getMoney() - pay.getOverage(), 2) != 0) {
						// 1.获取所有券对应的商品组信息
						itemgroup = getAllotUseItemGroup(calc_order, pay, true);
						
						// 金额为零的尾款不分摊
						if (PrecisionUtils.doubleCompare(Math.abs(pay.getMoney() - pay.getOverage()), 0, 2) <= 0.001) {
							// compareTo-style results are integers, so this skips a payment whose
							// net money is zero at 2 decimals.
							continue;
						}

						// 处理多个支付用相同券进行分摊的情况
						String paykey = pay.getCoupon_group() + "-" + pay.getCoptype();
						// Payments of the same coupon type with no lines of their own reuse the
						// first group found for that type, or the whole order.
						if (itemmap == null) {
							itemmap = new HashMap<String, EventCalcItemGroup>();
						}
						if (itemgroup.getItemsCount() > 0) {
							if (itemmap.containsKey(paykey) == false) {
								// 多个尾款用相同券使用同一分摊,放到MAP中
								itemmap.put(paykey, itemgroup);
							}
						} else {
							// 如果不存在对应的分摊,则使用MAP中的对应分摊
							if (itemmap.containsKey(paykey)) {
								itemgroup = itemmap.get(paykey);
							} else {
								itemgroup = getAllotAllItemGroup(calc_order);
							}
						}
						
						// From the first KHTK payment on, every later payment is removed and
						// charged again as a claw-back against groups 02, 01, 03 and then sytkpay;
						// the scan then ends.
						if ("KHTK".equalsIgnoreCase(pay.getPaycode())) {
							// 从当前位置起的尾款移出,逐项作为扣回处理
							List<OrderSellPayBean> khtkpays = new ArrayList<OrderSellPayBean>();
							// Moving n with the removal keeps it on the same position while the
							// list shrinks.
							for (; n < orderpays.size() ;n++) {
								khtkpays.add(orderpays.get(n));
								orderpays.remove(n--);
							}
						
							for (OrderSellPayBean tkpay : khtkpays) {
								//依次按券组02、01、03冲抵
								OrderSellPayBean khpay = createReturnKHPay(tkpay.getPaytype(),tkpay.getPayname(),tkpay.getPaymemo(),Math.abs(tkpay.getMoney()));
								khpay = chargeReturnKHPay(orderpays, null, "02", null, itemgroup, khpay);
								if (khpay.getMoney() > 0.0D) 
									khpay = chargeReturnKHPay(orderpays, null, "01", null, itemgroup, khpay);
								if (khpay.getMoney() > 0.0D) 
									khpay = chargeReturnKHPay(orderpays, null, "03", null, itemgroup, khpay);
								//剩余金额冲抵第一项普通尾款
								if (khpay.getMoney() > 0.0D) {
									String paycode = "SYTK";
									if (sytkpay != null) paycode = sytkpay.getPaycode();
									chargeReturnKHPay(orderpays, paycode, null, null, itemgroup, khpay);
								}
							}
							//扣回处理后直接退出循环,避免尾款循环问题
							break;
						} else {
							// 2.按单件商品分摊尾款
							allotReturnKHPay(pay, itemgroup);
							// A row whose amount rounds to zero is labelled as ignorable.
							if (PrecisionUtils.doubleCompare(Math.abs(pay.getAmount()), 0.0D, 2) == 0) 
								pay.setPaymemo("忽略项");
						}
					} else {
						// 已分摊完的尾款也获取一次商品组
						itemgroup = getAllotUseItemGroup(calc_order, pay, false);
					}
				}
			}
			
			//替换原来的订单数据
			calc_billid = setOrderCacheData(calc_billid, calc_order.clone(), cache_timestamp);
			// The merged result replaces the cached one; an empty id means caching failed.
			if ( StringUtils.isEmpty(calc_billid)) throw new ServiceException("10000", "扣回计算数据缓存失败!", new Object[0]);
		}
		
		//4.优惠券消费  
		boolean needlock = true;
		// Asks the account service whether operations 01, 04 or 15 already exist for this order;
		// if so, consumption runs as "REPEAT" instead of "0".
		JSONObject param = new JSONObject();
		param.put("channel_id", calc_order.getChannel());
		param.put("orderno", calc_order.getBillno());
		param.put("op", "01,04,15");
		String paramstr = param.toJSONString();
		
		ServiceResponse resp = AccntAccessImpl.getInstance().checkorderopexists(calc_order.getEnt_id(), paramstr);
		JSONObject json = (JSONObject) resp.getData();
		if (json != null && json.containsKey("isexist") && "Y".equalsIgnoreCase(json.getString("isexist")))
			needlock = false;
		
		JSONArray accnts = new JSONArray();
		// Earlier coupon operations for the bill are reversed before the return's payments are
		// consumed.
		CouponUseImpl accntuse = CouponUseImpl.getInstance();
		//先进行反消费
		accntuse.doReverse(calc_order, resp);
		
		accntuse.doConsumeByReturn(calc_billid, calc_order.getEnt_id(), calc_order.getBillno(), calc_order.getChannel(), needlock ? "0" : "REPEAT", 
				calc_order.getSell_payments(), null, accnts);
		
		//输出信息
		CalcOutputBean output = new CalcOutputBean();
		output.setCalc_billid(calc_billid);
		output.setBill_detail(calc_order.clearCalcCacheData()) ;
		
		// Coupon results are cached under the bill id with "-GAINS" and a lifetime argument of
		// 3600.
		if (!StringUtils.isEmpty(accnts) && accnts.size() > 0) {
			//缓存券使用信息
			CacheUtils.getCacheUtils().putData(calc_billid.concat("-GAINS"), accnts, 3600);
		}
		
		return output;
	}

	
	/**
	 * Groups the lines this payment was allotted to, weighting each by its sale amount minus its
	 * other allotments. Example: sale 100 with 30 allotted to other payments gives weight 70. With
	 * deluse the payment's own allotments are removed from the lines.
	 */
	protected EventCalcItemGroup getAllotUseItemGroup(OrderMainBean calc_order,OrderSellPayBean pay,boolean deluse){
		//单张券指定到商品行的可优惠项目
		EventCalcItemGroup itemgroup=new EventCalcItemGroup();
		itemgroup.setOrder(calc_order);	
			
		//计算所有明细行的可赠送券分配金额
		for(int i=0;i<=calc_order.getSell_details().size()-1;i++){
			OrderSellDetailBean sg=calc_order.getSell_details().get(i);
			//如果明细行已经被赠送券分配了,则本行就不必再重复分配
			if("Y".equals(sg.getPoptag())){
				// Lines tagged "Y" in poptag are never part of a group.
				continue;
			}			
			//判断行是否已经被该券分配过金额(可优惠项目已经优惠过该券),分配行需要抛去本次分配的比例可优惠项目
		    List<OrderCopUsesAllotBean> uses=sg.getCoupon_uses();
		    if(uses==null){
		    	continue;
		    }
		    // Matched allotments also get the payment's current paycode written back.
		    boolean exist=false;
		    for(int j=0;j<=uses.size()-1;j++){
		    	OrderCopUsesAllotBean use=uses.get(j);
				//付款没有rownoid时按付款行号对比
				if(StringUtils.isEmpty(pay.getRownoid())){
		    	   if(use.getPay_rowno()==pay.getRowno()){
		    		   use.setPay_code(pay.getPaycode());
		    		   if(deluse){
		    			   //删除券付款
		   				   uses.remove(j);
		   				   j--;
		    		   }
		    		   exist=true;
			    	}
				}else{
				   if(nvl(use.getRownoid(),String.valueOf(UniqueID.getUniqueID())).equals(nvl(pay.getRownoid(),String.valueOf(UniqueID.getUniqueID())))){
					   use.setPay_code(pay.getPaycode());
					   if(deluse){
						   //删除券付款
		   				   uses.remove(j);
		   				   j--;
		    		   }
					   exist=true;
				    }
				}				   			
		    }
		    if(exist){
		    //计算该商品行的可赠送券分配金额
		    Double yftje=0D;
	    	Double wftje=0D;
	    	//计算除该券以外的已分配金额
	    	for(int j=0;j<=uses.size()-1;j++){
		    	OrderCopUsesAllotBean use=uses.get(j);
				if(StringUtils.isEmpty(pay.getRownoid())){
					if(use.getPay_rowno()!=pay.getRowno()){
					   yftje=PrecisionUtils.add(yftje,use.getAmount());
					}
				} else {
					if(!nvl(use.getRownoid(),String.valueOf(UniqueID.getUniqueID())).equals(nvl(pay.getRownoid(),String.valueOf(UniqueID.getUniqueID())))){
					   yftje=PrecisionUtils.add(yftje,use.getAmount());
					}
				}				
		    }		
	    	wftje=PrecisionUtils.doubleConvert(calc_order.getSell_details().get(i).getSale_amount()-yftje);
	    	
	    	//根据可分配金额摊分
		    itemgroup.addItems(-1,i,0,wftje);
		    itemgroup.setHjcjj(PrecisionUtils.doubleConvert(itemgroup.getHjcjj()+wftje));
			}
		}		
		return itemgroup;
	}
	
	/**
	 * 获取券消费对应的付款，找不到则返回空
	 */
	private OrderSellPayBean getMatchSalePay(OrderMainBean calc_order, OrderCopUsesAllotBean use){
		// Returns the first payment whose rownoid equals the allotment's, ignoring case; payments
		// without one are skipped.
		if(calc_order.getSell_payments()!=null&&calc_order.getSell_payments().size()>0){
			for(int i=0;i<calc_order.getSell_payments().size();i++){
				if(calc_order.getSell_payments().get(i).getRownoid()==null)
					continue;
				if(calc_order.getSell_payments().get(i).getRownoid().equalsIgnoreCase(use.getRownoid())){
					return calc_order.getSell_payments().get(i);
				}				
			}
		}
		return null;
	}	
	
	/**
	 * Groups every line with a positive sale amount that is not tagged "Y", weighted by sale
	 * amount minus what is already allotted; weights under 0.0001 are dropped.
	 */
	protected EventCalcItemGroup getAllotAllItemGroup(OrderMainBean calc_order){
		//单张券指定到商品行的可优惠项目
		EventCalcItemGroup itemgroup=new EventCalcItemGroup();
		itemgroup.setOrder(calc_order);	
			
		//计算所有明细行的可赠送券分配金额
		for(int i=0;i<=calc_order.getSell_details().size()-1;i++){
			OrderSellDetailBean sg=calc_order.getSell_details().get(i);
			//实收小于等于0的不分配
			if(PrecisionUtils.doubleCompare(sg.getSale_amount(), 0D, 2)<=0){
				continue;
			}
			//如果明细行已经被赠送券分配了,则本行就不必再重复分配
			if("Y".equals(sg.getPoptag())){
				continue;
			}		    
		    //计算该商品行的可赠送券分配金额
		    Double yftje=0D;
	    	Double wftje=0D;
	    	//计算该商品行的已分配金额
	    	if(sg.getCoupon_uses()!=null){
	    		for(int j=0;j<sg.getCoupon_uses().size();j++){
	    			OrderSellPayBean mpay=getMatchSalePay(calc_order, sg.getCoupon_uses().get(j)); 
	    			// On returns only allotments whose payment has flag "2" count as already
	    			// allotted; on other invoice types every allotment counts.
	    			if("4".equals(calc_order.getInvoice_type())&&(!"4".equals(calc_order.getInvoice_type())||(mpay==null||!"2".equals(mpay.getFlag())))){
	    				continue;
	    			}	    			
	    			yftje=PrecisionUtils.doubleConvert(yftje+sg.getCoupon_uses().get(j).getAmount());
	    		}
	    	}
	    	wftje=PrecisionUtils.doubleConvert(calc_order.getSell_details().get(i).getSale_amount()-yftje);
	    	//根据可分配金额摊分
	    	if(Math.abs(wftje)>=0.0001){
	    		itemgroup.addItems(-1,i,0,wftje);
	    		itemgroup.setHjcjj(PrecisionUtils.doubleConvert(itemgroup.getHjcjj()+wftje));
	    	}
		}		
		return itemgroup;
	}	
	
	/**
	 * 商品换货
	 */
	@Override
	public ServiceResponse exchangereturn(ServiceSession session, JSONObject jsonparam) throws Exception {
		// 校验参数
		try{
		// A null session or empty body returns failure codes before anything is parsed.
		if (session == null)
			return ServiceResponse.buildFailure(session, "50001");
		if (StringUtils.isEmpty(jsonparam))
			return ServiceResponse.buildFailure(session, "50003");
		OrderMainBean ordermain=null;
		if(jsonparam.containsKey("bill_detail")){
		   ordermain=StorageUtils.parseBeanObject((JSONObject)jsonparam.get("bill_detail"),OrderMainBean.class);
		}else{
		   ordermain=StorageUtils.parseBeanObject(jsonparam,OrderMainBean.class);
		}
		ordermain.setEnt_id(session.getEnt_id());
		// The exchange is marked with codpay "H".
		ordermain.setCodpay("H");
		String calc_billid=null;
		OrderMainBean calc_order=null;
		ServiceResponse response=ServiceResponse.buildSuccess(null);
		// A caller whose own payments already cover the bill supplies the finished payment data
		// itself.
		boolean termdata=false;
		if(ordermain.getSell_payments()!=null&&ordermain.getSell_payments().size()>0){
		  if(ordermain.calcRemainderPay()<=0){
		     //直接终端出账
			 termdata=true;
		  }
		}
		//执行检查退换货
		CalcOutputBean out=doCheckReturn(ordermain,false,response,"0");
		// The check runs with calckh false, so no claw-backs are calculated for an exchange.
		calc_billid=out.getCalc_billid();
		calc_order=out.getBill_detail();
		// doCheckReturn changes the order object, so the caller's data is parsed again. Its pops,
		// uses and gains are copied onto the calculated lines by position, its payments replace
		// the calculated ones, and the result is re-cached.
		if(termdata){
		   if(jsonparam.containsKey("bill_detail")){
		      ordermain=StorageUtils.parseBeanObject((JSONObject)jsonparam.get("bill_detail"),OrderMainBean.class);
			}else{
			  ordermain=StorageUtils.parseBeanObject(jsonparam,OrderMainBean.class);
			}
	 		for(int i=0;i<=calc_order.getSell_details().size()-1;i++){
	 			if(i<ordermain.getSell_details().size()){
				   calc_order.getSell_details().get(i).setPop_details(ordermain.getSell_details().get(i).getPop_details());
				   calc_order.getSell_details().get(i).setCoupon_uses(ordermain.getSell_details().get(i).getCoupon_uses());
				   calc_order.getSell_details().get(i).setCoupon_gains(ordermain.getSell_details().get(i).getCoupon_gains());
	 			}
		    }
		    calc_order.setSell_payments(ordermain.getSell_payments());
		    calc_billid=this.setOrderCacheData(calc_billid, calc_order.clone(), null);
		    if(StringUtils.isEmpty(calc_billid)){
		      throw new ServiceException("10000","[{0}]订单换退数据缓存失败!",calc_order.getBillno());
		   }
		}
		// Coupons are consumed first; if the gain calculation then fails, consumption is called
		// again with "1" and the error is passed on.
		CouponUseImpl accntuse=CouponUseImpl.getInstance();
		//执行消费事务
		accntuse.doConsume(calc_billid, calc_order.getEnt_id(), calc_order.getBillno(),calc_order.getChannel(), "0", calc_order .getSell_payments(), response);
		try{
			//执行赠送事务
			CouponGainImpl coupongain=CouponGainImpl.getInstance();
			coupongain.doCalc(null, calc_billid, calc_order, response);						
		}catch(Exception ex){
			//出现异常，执行冲正
			accntuse.doConsume(calc_billid, calc_order.getEnt_id(), calc_order.getBillno(),calc_order.getChannel(), "1",null, response);
			throw ex;
		}
	    //清除计算缓存数据
	    response.setData(calc_order.clearCalcCacheData());
		return response;
		} catch(ServiceException ex){
			getLogger().error(ex.getMessage(),ex);
			return ServiceResponse.buildFailure(session, ex.getErrorCode(), ex.getMessage(), ex.getErrorArgs());
		}
	}

	@Override
	public ServiceResponse cancelreturn(ServiceSession session, JSONObject jsonparam) throws Exception {
		// 校验参数
		try{
		// billno and type are both required.
		if (session == null)
			return ServiceResponse.buildFailure(session, "50001");
		if (StringUtils.isEmpty(jsonparam))
			return ServiceResponse.buildFailure(session, "50003");
		String billno=jsonparam.getString("billno");
		String type=jsonparam.getString("type");
		if(StringUtils.isEmpty(billno)){
			throw new ServiceException("50004", "{0} [{1}] is empty", "","billno");
		}
		if(StringUtils.isEmpty(type)){
			throw new ServiceException("50004", "{0} [{1}] is empty", "","type");
		}
		//0为作废，1为冲正
		if(!"1".equals(type)){
			//执行券的冲正
			OrderMainBean ordermain=new OrderMainBean();
			// Any type other than "1" reverses the return's coupon operations first; the order is
			// deleted in every case.
			ordermain.setEnt_id(session.getEnt_id());
			ordermain.setInvoice_type("4");
			ordermain.setBillno(billno);
			CouponUseImpl.getInstance().doReverse(ordermain, null);
		}
		
		//执行删除订单
		OrderSaveService ordersave=SpringBeanFactory.getBean("OrderSave",OrderSaveService.class);
		ordersave.deleteOrder(session.getEnt_id(), billno, null);
		return ServiceResponse.buildSuccess(null);		
		} catch(ServiceException ex){
			getLogger().error(ex.getMessage(),ex);
			return ServiceResponse.buildFailure(session, ex.getErrorCode(), ex.getMessage(), ex.getErrorArgs());
		}
	}	
	
	/**
	 * 订单取消和冲正
	 * @param session
	 * @param jsonparam
	 * @return
	 * @throws Exception
	 */
	@Override
	public ServiceResponse ordercancel(ServiceSession session, JSONObject jsonparam) throws Exception {
		// 校验参数
		try{
		// billno and type are both required. Type "0" cancels the sale; any other value restores a
		// cancelled one.
		if (session == null)
			return ServiceResponse.buildFailure(session, "50001");
		if (StringUtils.isEmpty(jsonparam))
			return ServiceResponse.buildFailure(session, "50003");
		String billno=jsonparam.getString("billno");
		String type=jsonparam.getString("type");
		if(StringUtils.isEmpty(billno)){
			throw new ServiceException("50004", "{0} [{1}] is empty", "","billno");
		}
		if(StringUtils.isEmpty(type)){
			throw new ServiceException("50004", "{0} [{1}] is empty", "","type");
		}
		// Dates sent with the reversal calls use the yyyy-MM-dd form of the sale date.
		SimpleDateFormat datefmt=new SimpleDateFormat("yyyy-MM-dd");
		ServiceResponse response=ServiceResponse.buildSuccess(null);
		//0为作废
		if("0".equals(type)){		
			response.setData("["+billno+ "]订单取消成功,订单已取消!");
            //查找订单数据
			OrderMainBean ordermain=new OrderMainBean();
			// A return naming only the original bill runs as a full return with claw-backs. This
			// checks that the sale can be cancelled and gives the order data used below.
			ordermain.setOriginal_billno(billno);
			ordermain.setEnt_id(session.getEnt_id());
			//执行退货检查
			CalcOutputBean out=doCheckReturn(ordermain,true,response,"0");
			// The success text set above is replaced by the full check result.
			response.setData(out);
            OrderMainBean order=out.getBill_detail();
		    
			//执行券的冲消
			JSONObject param=new JSONObject();
			// Coupons are reversed with operation XSQX before the status change.
			param.put("channel_id",order.getChannel());
			param.put("order_no",billno);
			param.put("occur_date", datefmt.format(order.getSale_date()));
			param.put("op", "XSQX");
			CouponUseImpl.getInstance().doReverse(param, session);							
			
			try{
 			   //设置发票作废状态
			   OrderSaveService ordersave=SpringBeanFactory.getBean("OrderSave",OrderSaveService.class);
		 	   // The order is marked "C" and its previous status kept, so the restore branch can
		 	   // put it back.
		 	   Map<String,Object> flds=new HashMap<String,Object>();
			   flds.put("invoice_status", "C");
			   flds.put("last_invoice_status", order.getInvoice_status());
			   //保存订单数据
			   ordersave.updateOrderFields(order.getEnt_id(), billno, flds);				
			}catch(Exception ex){
			    //执行订单冲消
			    param=new JSONObject();
				// If the status update fails, operation 12 undoes the coupon reversal and the
				// error is passed on.
				param.put("channel_id",order.getChannel());
				param.put("order_no",billno);
				param.put("occur_date", datefmt.format(order.getSale_date()));
				param.put("op", "12");
				CouponUseImpl.getInstance().doReverse(param, session);
				throw ex;
			}						
		}else{
			response.setData("["+billno+ "]订单取消冲正成功,订单已还原!");
			//加载订单数据
			OrderSaveService ordersave=SpringBeanFactory.getBean("OrderSave",OrderSaveService.class);
			// The restore path reverses with operation 12 and, only for an order currently
			// cancelled, puts back the saved status.
			OrderMainBean order=ordersave.loadOrder(session.getEnt_id(), billno, null);
			//执行订单冲消
		    JSONObject param=new JSONObject();
			param.put("channel_id",order.getChannel());
			param.put("order_no",billno);
			param.put("occur_date", datefmt.format(order.getSale_date()));
			param.put("op", "12");
			CouponUseImpl.getInstance().doReverse(param, session);
			
			if(isOrderStatusCancel(order.getInvoice_status())){
			    //设置发票还原状态
			    Map<String,Object> flds=new HashMap<String,Object>();
			    flds.put("invoice_status", order.getLast_invoice_status());
			   //保存订单数据
			   ordersave.updateOrderFields(session.getEnt_id(), billno, flds);				
			}
		}		
		return response;
		} catch(ServiceException ex){
			getLogger().error(ex.getMessage(),ex);
			return ServiceResponse.buildFailure(session, ex.getErrorCode(), ex.getMessage(), ex.getErrorArgs());
		}
	}

	@Override
	public ServiceResponse searchinvno(ServiceSession session, JSONObject jsonparam) throws Exception {
		// Market, terminal and receipt number are required; invoice type, member and sale date
		// narrow the query.
		if(session==null){
			return ServiceResponse.buildFailure(session, "50001");
		}
		if(StringUtils.isEmpty(jsonparam)){
			return ServiceResponse.buildFailure(session, "50003");
		}
		if(StringUtils.isEmpty(jsonparam.get("mktid"))){
			return ServiceResponse.buildFailure(session, "50000","{0} {1} 为空","","门店");
		}
		
		if(StringUtils.isEmpty(jsonparam.get("term_no"))){
			return ServiceResponse.buildFailure(session, "50000","{0} {1} 为空","","收银机");
		}
		
		if(StringUtils.isEmpty(jsonparam.get("term_invoiceno"))){
			return ServiceResponse.buildFailure(session, "50000","{0} {1} 为空","","小票号");
		}		
		SqlSessionTemplate db=getStorageOperations(FMybatisTemplate.class).getSqlSessionTemplate();
		List<Object> args=new ArrayList<Object>();
		// The values sent by the caller go in as bound parameters; the enterprise id is appended
		// to the SQL text.
		String newsql="select billno, market,term_no,term_invoiceno,ought_pay,fact_pay,sale_date,invoice_type,invoice_status,consumers_id From saleorders where market=? and term_no=? and term_invoiceno=? and ent_id=" + session.getEnt_id();
		args.add(jsonparam.getString("mktid"));
		args.add(jsonparam.getString("term_no"));
		args.add(jsonparam.getString("term_invoiceno"));
		if(!StringUtils.isEmpty(jsonparam.get("invoice_type"))){
			newsql+=" and invoice_type=?";
			args.add(jsonparam.getString("invoice_type"));
		}
		if(!StringUtils.isEmpty(jsonparam.get("consumers_id"))){
			// The literal text "null" matches orders with no member or an empty one.
			if(jsonparam.get("consumers_id").equals("null")){
				newsql+=" and (consumers_id is null or consumers_id='')";
			}else{
				newsql+=" and consumers_id=?";
				args.add(jsonparam.getString("consumers_id"));
			}
		}
		if(!StringUtils.isEmpty(jsonparam.get("sale_date"))){
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
			Date saleday = sdf.parse(jsonparam.getString("sale_date"));
			// A sale date covers that whole day: from midnight up to, but not including, the next
			// midnight.
			newsql+=" and sale_date >= ? and sale_date < ?";
			args.add(saleday);
			args.add(DateUtils.addDays(saleday, 1));
		}
		 
		// The query runs on a JdbcTemplate over the MyBatis session's data source.
		JdbcTemplate jdbc=new JdbcTemplate(db.getSqlSessionFactory().getConfiguration().getEnvironment().getDataSource());
		// DataAccessUtils.singleResult returns null for no rows and throws when more than one row
		// matches.
		Map<String,Object> map=DataAccessUtils.singleResult(jdbc.queryForList(newsql,args.toArray()));
		JSONObject json = new JSONObject();
		json.put("saleorders", map);
		return ServiceResponse.buildSuccess(json);
	}
	
	public ServiceResponse getSaleordersInfo(ServiceSession session, JSONObject jsonparam) throws Exception {
		// Lists sales with GIFT gains summed per bill and policy; every filter is optional.
		if(session==null){
			return ServiceResponse.buildFailure(session, "50001");
		}
		if(StringUtils.isEmpty(jsonparam)){
			return ServiceResponse.buildFailure(session, "50003");
		}
		SqlSessionTemplate db=getStorageOperations(FMybatisTemplate.class).getSqlSessionTemplate();
		// The enterprise id is embedded as a quoted literal, and the other filters are bound as
		// parameters.
		String newsql="select saleorders.billno,policy_id, fact_pay,sum(amount) orderamount,consumers_id,term_invoiceno,market,term_no,ought_pay,saleorders.sale_date,invoice_type,invoice_status From saleorders,saleordergains where saleorders.billno = saleordergains.billno and saleorders.ent_id='" + session.getEnt_id() +"' and coupon_type='GIFT'" ;
		List<Object> args=new ArrayList<Object>();
		if(!StringUtils.isEmpty(jsonparam.get("cid"))){
			newsql+=" and consumers_id=?";
			args.add(jsonparam.getString("cid"));
		}
		if(!StringUtils.isEmpty(jsonparam.get("sale_date"))){
			// Oracle compares the date with to_date and MySQL uses a one-day range; other database
			// types get no date filter.
			if(getStorageOperations(FMybatisTemplate.class).getDBType() == QueryExtractor.DBTYPE.ORACLE){
				newsql+=" and saleorders.sale_date like (to_date(?,'yyyy-MM-dd'))";
				args.add(jsonparam.getString("sale_date"));
			}else if(getStorageOperations(FMybatisTemplate.class).getDBType() == QueryExtractor.DBTYPE.MYSQL){
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
				Date tomorrow = sdf.parse(jsonparam.get("sale_date").toString());
				tomorrow=DateUtils.addDays(tomorrow, 1);
				String tomorrow_str = sdf.format(tomorrow);
				newsql+=" and saleorders.sale_date >=? and saleorders.sale_date < ?";
				args.add(jsonparam.getString("sale_date"));
				args.add(tomorrow_str);
			}
		}
		if(!StringUtils.isEmpty(jsonparam.get("kuanji"))){
			newsql+=" and term_no=?";
			args.add(jsonparam.getString("kuanji"));
		}
		if(!StringUtils.isEmpty(jsonparam.get("mktid"))){
			newsql+=" and saleorders.market =?";
			args.add(jsonparam.getString("mktid"));
		}
		if(!StringUtils.isEmpty(jsonparam.get("invno"))){
			newsql+=" and term_invoiceno=?";
			args.add(jsonparam.getString("invno"));
		}
		
		newsql += " group by saleorders.billno,policy_id, fact_pay,consumers_id,term_invoiceno,market,term_no,ought_pay,saleorders.sale_date,invoice_type,invoice_status";
		
		JdbcTemplate jdbc=new JdbcTemplate(db.getSqlSessionFactory().getConfiguration().getEnvironment().getDataSource());
		List<Map<String, Object>> map=jdbc.queryForList(newsql,args.toArray());
		JSONObject json = new JSONObject();
		json.put("saleorders", map);
		return ServiceResponse.buildSuccess(json);
	}


	// 获取销售单的返利列表
	public ServiceResponse getSaleordergainsInfo(ServiceSession session, JSONObject jsonparam) throws Exception {

		// bills is required: a comma-separated list of bill numbers.
		if (session == null)
			return ServiceResponse.buildFailure(session, "50001");

		if (StringUtils.isEmpty(jsonparam))
			return ServiceResponse.buildFailure(session, "50003");

		if (StringUtils.isEmpty(jsonparam.get("bills")))
			return ServiceResponse.buildFailure(session, "50000", "{0} {1} 为空", new Object[] { "", "小票金额" });

		SqlSessionTemplate db = getStorageOperations(FMybatisTemplate.class).getSqlSessionTemplate();

		// Sums VALIDAMT GIFT gains per policy for the listed bills, largest first, through the
		// generic MyBatis select statement.
		String newsql  = "select policy_id,amt from (select to_char(policy_id) policy_id, sum(amount) amt "
					   + " from  ompevent.saleordergains where coupon_group = 'VALIDAMT' and coupon_type = 'GIFT' "
					   + " and  billno in (" + toSqlInList(jsonparam.getString("bills")) + ") group by policy_id) order by amt desc";

		List<Map<String, Object>> map = db.selectList("mybatis.sql.select", newsql);

		JSONObject json = new JSONObject();

		json.put("ordergains", map);

		return ServiceResponse.buildSuccess(json);
	}

	// 将逗号分隔的单号列表转换为带引号的 SQL 字符串常量列表
	private static String toSqlInList(String values) {
		// Splits on commas and trims each part. One pair of surrounding quotes is removed (with
		// doubled quotes inside turned back to single ones), each quote is then doubled, and the
		// value is quoted. Example: "A1, 'B''2'" becomes 'A1','B''2'.
		StringBuilder sb = new StringBuilder();
		for (String item : values.split(",")) {
			String v = item.trim();
			if (v.length() >= 2 && v.startsWith("'") && v.endsWith("'")) {
				v = v.substring(1, v.length() - 1).replace("''", "'");
			}
			if (sb.length() > 0) {
				sb.append(',');
			}
			sb.append('\'').append(v.replace("'", "''")).append('\'');
		}
		return sb.toString();
	}

	/**
	 * Runs the return check and then reshapes the cached result for the caller: refund payments
	 * and their allotments in the reply, claw-back rows cached, and coupon amounts added or
	 * deducted as totals.
	 */
	@Override
	public ServiceResponse cpfcheckreturn(ServiceSession session, JSONObject jsonparam) throws Exception {

		try {

			if (session == null)
				return ServiceResponse.buildFailure(session, "50001");

			if (StringUtils.isEmpty(jsonparam))
				return ServiceResponse.buildFailure(session, "50003");

			OrderMainBean ordermain = null;
			if (jsonparam.containsKey("bill_detail")) {
				ordermain = StorageUtils.parseBeanObject((JSONObject) jsonparam.get("bill_detail"),
						OrderMainBean.class);
			} else {
				ordermain = StorageUtils.parseBeanObject(jsonparam, OrderMainBean.class);
			}

			ordermain.setEnt_id(session.getEnt_id());

			// 计算模式
			String calc_mode = jsonparam.get("calc_mode").toString();

			// 原单模式为 NOKH 时不计算会员扣回
			boolean iskh = true;
			if ("NOKH".equalsIgnoreCase(ordermain.getOriginal_mode())) {
				iskh = false;
			}

			ServiceResponse response = ServiceResponse.buildSuccess(null);
			CalcOutputBean out = doCheckReturn(ordermain, iskh, response, calc_mode);

			Object obj = null;
			OrderMainBean calc_order = null;
			OrderMainBean ori_order = null;
			String calc_billid = out.getCalc_billid();
			StringBuffer cache_timestamp = new StringBuffer();
			// 部分退货
			Boolean partth = false;
			// 添加金额
			double addcouponamt = 0;

			// 抵减金额
			double deccouponamt = 0;

			// A whole-order return (original bill number, no sell lines) takes the order's original bill number.
			boolean whole = ordermain.getSell_details() == null || ordermain.getSell_details().isEmpty();
			// A line-based return reads the original bill from its first line.
			String oribillno = whole ? ordermain.getOriginal_billno() : ordermain.getSell_details().get(0).getOriginal_billno();
			if (!StringUtils.isEmpty(oribillno)) {
				boolean noexisterr = true;
				OrderSaveService ordersave = SpringBeanFactory.getBean("OrderSave",
						OrderSaveService.class);

				// The original is loaded only to decide whether this is a partial return.
				ori_order = ordersave.loadOrder(ordermain.getEnt_id(), oribillno, noexisterr, ordermain.getMarket());
				partth = !whole && isPartRefund(ordermain, ori_order);

				// The result from doCheckReturn is read back from the cache and rewritten below.
				obj = getOrderCacheData(calc_billid, cache_timestamp);
				if (obj == null)
					throw new ServiceException("88888", "[{0}] 订单计算数据不存在!", new Object[] { calc_billid });
				calc_order = (OrderMainBean) obj;

				Map<String, Double> listcoupon = new HashMap<String, Double>();

				OrderSellPayBean sellpay = null;
				// FQKH/JFKH claw-backs charged to SYTK, outside group 05, get a mirror row with
				// paycode "0666" and paytype "1" for the opposite money. The loop reads the live
				// size, so the mirror rows are checked as well but never match.
				for (int i = 0; i < calc_order.getSell_payments().size(); i++) {
					sellpay = calc_order.getSell_payments().get(i);

					if ((sellpay.getPaytype().equals("FQKH") || sellpay.getPaytype().equals("JFKH"))
							&& "3".equals(sellpay.getFlag()) && sellpay.getPaycode().equalsIgnoreCase("SYTK")
							&& !"05".equals(sellpay.getCoupon_group())) {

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

					// Group 02 member coupon amounts are summed per coupon type; positive totals
					// go to addcouponamt and negative ones to deccouponamt.
					if (isCouponPayment(sellpay)) {

						double amt = sellpay.getAmount();
						// 精确相加
						if (listcoupon.containsKey(sellpay.getCoptype())) {
							amt = PrecisionUtils.add(amt, listcoupon.get(sellpay.getCoptype()).doubleValue());
						}

						listcoupon.put(sellpay.getCoptype(), amt);

					}
				}

				for (Map.Entry<String, Double> entry : listcoupon.entrySet()) {
					if (entry.getValue() > 0) {
						addcouponamt =PrecisionUtils.add(addcouponamt, entry.getValue());
					} else {
						deccouponamt = PrecisionUtils.add(deccouponamt, entry.getValue());
					}
				}

				// On partial returns the coupon type is cleared on group 05 and 02 payments,
				// except FQKH rows.
				if (partth) {
					for (int i = 0; i < calc_order.getSell_payments().size(); i++) {
						sellpay = calc_order.getSell_payments().get(i);

						if (!StringUtils.isEmpty(sellpay.getCoupon_group())
								&& !sellpay.getPaytype().equalsIgnoreCase("FQKH")) {
							if (sellpay.getCoupon_group().equals("05") || sellpay.getCoupon_group().equals("02")) {
								sellpay.setCoptype("");
							}
						}
					}
				}

				calc_billid = setOrderCacheData(calc_billid, calc_order.clone(), null);
				out.setBill_detail(calc_order);

			}

			JSONObject responsedata = new JSONObject();
			
			List<OrderCopUsesAllotBean> coupon_uses_all = new ArrayList<OrderCopUsesAllotBean> ();
			// Allotments are passed on only for full refunds, and only those that point at a
			// payment isReturnPay accepts.
			for (int j = 0; j < out.getBill_detail().getSell_details().size(); j++) {
				OrderSellDetailBean sellitem = out.getBill_detail().getSell_details().get(j);

				List<OrderCopUsesAllotBean> coupon_uses = sellitem.getCoupon_uses();
				if (coupon_uses != null) {
					List<OrderCopUsesAllotBean> uses = new ArrayList<OrderCopUsesAllotBean>();
					for(OrderCopUsesAllotBean use:coupon_uses){
						for(int i =0;i<out.getBill_detail().getSell_payments().size();i++){
							OrderSellPayBean pay = out.getBill_detail().getSell_payments().get(i);
							
							if(use.getRownoid().equals(pay.getRownoid())){
								if(isReturnPay(pay.getFlag(),pay.getPaycode(),pay.getPaytype())){
									if(!partth){
										uses.add(use);
									}
								}
							}
						}
					}
					coupon_uses_all.addAll(uses);
				}
			}
			
			if (coupon_uses_all == null)
				coupon_uses_all = new ArrayList<OrderCopUsesAllotBean>();

			responsedata.put("coupon_uses", coupon_uses_all);
			
			// 扣回金额
			double khje = 0;
			JSONArray khlist = new JSONArray();
			List<OrderSellPayBean> returnpay = new ArrayList<OrderSellPayBean>();
			List<OrderSellPayBean> khpay = new ArrayList<OrderSellPayBean>();
			if (out.getBill_detail().getSell_payments() != null && out.getBill_detail().getSell_payments().size() > 0) {
				for (int i = 0; i < out.getBill_detail().getSell_payments().size(); i++) {
					OrderSellPayBean pay = out.getBill_detail().getSell_payments().get(i);
					// Charged claw-backs (flag "3", paytype ending KH, paycode ≠ paytype) are
					// summed and listed.
					if ("3".equals(pay.getFlag()) && pay.getPaytype().endsWith("KH")
							&& !pay.getPaycode().equals(pay.getPaytype())) {
						khje = PrecisionUtils.add(khje, pay.getMoney());
						JSONObject kh = new JSONObject();
						kh.put("coptype", pay.getCoptype());
						kh.put("copname", pay.getPayname());
						kh.put("money", pay.getMoney());
						kh.put("amount", pay.getAmount());
						khlist.add(kh);
					}
					// A full refund puts refund payments in the reply and everything else in the
					// cache; a partial refund caches all payments.
					if(isReturnPay(pay.getFlag(),pay.getPaycode(),pay.getPaytype())){
						if(!partth){
							returnpay.add(pay);
						}else{
							khpay.add(pay);
						}
					}else{
						khpay.add(pay);
					}
				}
				
			}
			
			// Payments not handed back are cached under OMP:KHPAY: plus the bill id.
			if(khpay.size()>0){
				String key ="OMP:KHPAY:".concat(out.getCalc_billid());
				CacheUtils.getCacheUtils().putData(key, khpay, getOrderCacheTime());
			}

			responsedata.put("sell_payments", returnpay);
			responsedata.put("calc_billid", out.getCalc_billid());
			responsedata.put("addcouponamt", addcouponamt);
			// The deducted total is sent back as a positive number.
			responsedata.put("deccouponamt", -1.0 * deccouponamt);
			responsedata.put("original_billno", out.getBill_detail().getOriginal_billno());

			response.setData(responsedata);

			return response;
		} 
		catch(ServiceException ex) {
			getLogger().error(ex.getMessage(), ex);
			return ServiceResponse.buildFailure(session, ex.getErrorCode(), ex.getMessage(), ex.getErrorArgs());
		}
	}
	
	//券类支付判断
	protected boolean isCouponPayment(OrderSellPayBean pay) {
		
		// A group 02 payment with member id and coupon type counts as a coupon payment.
		if(!StringUtils.isEmpty(pay.getConsumers_id()) && !StringUtils.isEmpty(pay.getCoupon_group()) 
		   && !StringUtils.isEmpty(pay.getCoptype()) && pay.getCoupon_group().equalsIgnoreCase("02")) return true;
		
		return false;
	}
	
	/**
	 * Empty values become "" with no default given.
	 */
	protected Object nvl(Object obj) {
		return nvl(obj, null);
	}
	
	/**
	 * Empty values give the default, or "" when it is empty too; strings are trimmed.
	 */
	protected Object nvl(Object obj, Object def) {
		if (StringUtils.isEmpty(obj)) return StringUtils.isEmpty(def) ? "" : def;
		else if (obj instanceof String) return ((String)obj).trim();
		
		return obj;
	}
	
	/**
	 * True for any row whose flag is not "3" or "4" and whose paycode is not SYTK. It is also true
	 * for claw-backs charged to a payment other than SYTK (paycode ≠ paytype), except FQKH ones;
	 * everything else is false.
	 */
	public boolean isReturnPay(String flag,String paycode,String paytype){
		
		if(paytype.equals("FQKH")){
			if("3".equals(flag)){
				if(!paytype.equals(paycode)) return  false;
			}
			
		}
		
		// Flag "4" rows are never returned.
		if(flag.equals("4")) return false;
		
		// Uncharged claw-backs (paycode equal to paytype) and rows charged to SYTK end as false.
		if(flag.equals("3") || paycode.equals("SYTK")){
			if(flag.equals("3") && !paycode.equals("SYTK")){
				if(!paycode.equals(paytype)){
					return true;
				}
			}else if(flag.equals("3") && paycode.equals("SYTK")){
				if(!paycode.equals(paytype)){
					if(paytype.equals("YQKH") || paytype.equals("YJKH") || paytype.equals("DKKH")){
						return false;
					}
				}
			}
		}else{
			return true;
		}
		
		return false;
	}

	@Override
	public ServiceResponse cpfreturn(ServiceSession session, JSONObject jsonparam) throws Exception {
		// The original sale is found from terminal and receipt number, and its bill number is then
		// filled into the request for cpfcheckreturn.
		try {
			if (session == null)
				return ServiceResponse.buildFailure(session, "50001");

			if (StringUtils.isEmpty(jsonparam))
				return ServiceResponse.buildFailure(session, "50003");

			// 终端流水号
			String original_invoiceno = jsonparam.containsKey("original_invoiceno")
					? jsonparam.getLong("original_invoiceno").toString()
					: null;

			// 终端号
			String original_termno = jsonparam.containsKey("original_termno")
					? (String) jsonparam.get("original_termno")
					: null;

			OrderMainBean ordermain = null;
			if (jsonparam.containsKey("bill_detail")) {
				ordermain = StorageUtils.parseBeanObject((JSONObject) jsonparam.get("bill_detail"),
						OrderMainBean.class);
			} else {
				ordermain = StorageUtils.parseBeanObject(jsonparam, OrderMainBean.class);
			}

			if (StringUtils.isEmpty(original_invoiceno)) {
				throw new ServiceException("10000", "{0} is NULL ", new Object[] { "original_invoiceno" });
			}

			if (StringUtils.isEmpty(original_termno)) {
				throw new ServiceException("10000", "{0} is NULL ", new Object[] { "original_termno" });
			}

			// The receipt search uses the order's market with the given terminal and receipt
			// number.
			JSONObject newparam = new JSONObject();

			newparam.put("mktid", ordermain.getMarket());
			newparam.put("term_no", original_termno);
			newparam.put("term_invoiceno", original_invoiceno);

			JSONObject json = ((JSONObject) searchinvno(session, newparam).getData());
			if (json == null)
				throw new ServiceException("50000", "门店号{0} 终端号{1} 流水号{2} 的小票不存在 ！",
						new Object[] { ordermain.getMarket(), original_termno, original_invoiceno });

			if (json.get("saleorders") == null)
				throw new ServiceException("50000", "门店号{0} 终端号{1} 流水号{2} 的小票不存在 ！",
						new Object[] { ordermain.getMarket(), original_termno, original_invoiceno });

			// The search result is one row as a map, holding the bill number of the original sale.
			Map<String, Object> saleorder = (Map<String, Object>) json.get("saleorders");

			String billno = saleorder.get("billno").toString();

			// Both the order and every line point at the found bill, so the check treats all lines
			// as one original.
			ordermain.setOriginal_billno(billno);
			for (OrderSellDetailBean sellitem : ordermain.getSell_details()) {
				sellitem.setOriginal_billno(billno);
			}
			
			JSONObject jsonparamnew = new JSONObject();
			JSONObject billdetail = (JSONObject) JSONObject.toJSON(ordermain);
			jsonparamnew.put("bill_detail", billdetail);
			jsonparamnew.put("calc_mode", "0");

			ServiceResponse response = cpfcheckreturn(session, jsonparamnew);
			// A failed check becomes an exception carrying the failure data as text.
			if (!ServiceResponse.SUCCESS.equals(response.getReturncode())) {
				throw new ServiceException("10000", response.getData().toString(), new Object[0]);
			}

			// Refund payments are parsed back into beans and their money summed.
			List<Object> retpaylist = (List<Object>) ((JSONObject) response.getData()).getJSONArray("sell_payments");
			
			List<OrderSellPayBean> returnpay = new ArrayList<OrderSellPayBean>();
			
			double retje = 0;
			if (retpaylist != null && retpaylist.size() > 0) {

				OrderSellPayBean retpay = null;
				for (Object item : retpaylist) {
					retpay = StorageUtils.parseBeanObject((JSONObject) item,
							OrderSellPayBean.class);
					returnpay.add(retpay);
					retje += retpay.getMoney();
				}
			}

			JSONObject responsedata = new JSONObject();

			responsedata.put("sell_payments", new ArrayList<OrderSellPayBean>());
			responsedata.put("calc_billid", ((JSONObject) response.getData()).get("calc_billid").toString());
			responsedata.put("addcouponamt", ((JSONObject) response.getData()).getDouble("addcouponamt"));
			responsedata.put("deccouponamt", ((JSONObject) response.getData()).getDouble("deccouponamt"));
			responsedata.put("coupon_uses", ((JSONObject) response.getData()).get("coupon_uses"));
			responsedata.put("original_billno", ((JSONObject) response.getData()).get("original_billno"));
			
			//重新计算总共支付金额
			if (returnpay.size() > 0){
				
				//缓存退货支付数据 (key = "OMP:RTNPAY:" + calc_billid)
				String key ="OMP:RTNPAY:".concat(((JSONObject) response.getData()).get("calc_billid").toString());
				// The separate refund rows are cached under OMP:RTNPAY: plus the bill id.
				CacheUtils.getCacheUtils().putData(key, returnpay, getOrderCacheTime());
				
				// The reply carries one "total" row with the summed money, and every allotment is
				// pointed at it.
				OrderSellPayBean newpay = new OrderSellPayBean();
				List<OrderSellPayBean> sellpay = new ArrayList<OrderSellPayBean>();
				
				newpay.setMoney(retje);
				newpay.setAmount(retje);
				newpay.setFlag("2");
				newpay.setPaycode("total");
				newpay.setRate(1);
				newpay.setRowno(1);
				newpay.setRownoid(String.valueOf(UniqueID.getUniqueID()));
				
				List<Object> uselist = (List<Object>) ((JSONObject) response.getData()).getJSONArray("coupon_uses");
				if (uselist != null && uselist.size() > 0) {
					List<OrderCopUsesAllotBean> couponuse = new ArrayList<OrderCopUsesAllotBean>();
					OrderCopUsesAllotBean use = null;
					for (Object uses : uselist) {
						use = StorageUtils.parseBeanObject((JSONObject) uses, OrderCopUsesAllotBean.class);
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

			return response;

		} 
		catch(ServiceException ex) {
			getLogger().error(ex.getMessage(), ex);
			return ServiceResponse.buildFailure(session, ex.getErrorCode(), ex.getMessage(), ex.getErrorArgs());
		}
	}

	public ServiceResponse confirm(ServiceSession session, JSONObject jsonparam) throws Exception {
		// billno is required; the result text is fixed once doConfirm returns.
		String billno = jsonparam.getString("billno");

		if (StringUtils.isEmpty(billno)) {
			return ServiceResponse.buildFailure(session, "30000", "订单号不能为空", new Object[0]);
		}

		doConfirm(session, billno);

		return ServiceResponse.buildSuccess("confirm success");
	}

	private void doConfirm(ServiceSession session, String billno) throws Exception {
		OrderSaveService ordersave = SpringBeanFactory.getBean("OrderSave",
				OrderSaveService.class);
		// Confirming an order already in "Y" does nothing. Only "S" can be confirmed: it activates
		// the order's accounts with op 04, trans_type 01 and today's date, then sets "Y". Any
		// other status is refused.
		OrderMainBean order = ordersave.checkOrderBeanExist(session.getEnt_id(), billno, null);
		// 是否已经确认
		if (order.getInvoice_status().equalsIgnoreCase("Y"))
			return;
		if (order.getInvoice_status().equalsIgnoreCase("S")) {
			// 未执行确认
			JSONObject param = new JSONObject();
			param.put("channel_id", order.getChannel());
			param.put("trans_type", "01");
			param.put("op", "04");
			SimpleDateFormat datefmt = new SimpleDateFormat("yyyy-MM-dd");
			param.put("issue_date", datefmt.format(new Date())); // 小票日期就是当天
			param.put("order_no", billno);

			AccntAccessImpl.getInstance().activiebyorder(session, param);

			Map<String, Object> uptCol = new HashMap<String, Object>();
			uptCol.put("invoice_status", "Y");

			ordersave.updateOrderFields(session.getEnt_id(), billno, uptCol);
		} else {
			// 状态不正确
			throw new ServiceException("10000", "订单状态{0}不正确", new Object[] { order.getInvoice_status() });
		}
	}


	/**
	 * Runs the return check and turns the cached result into refund, deduction and compensation
	 * totals, the refund payments, a coupon-reversal list and per-line coupon details.
	 */
	@Override
	public ServiceResponse calculate(ServiceSession session, JSONObject jsonparam) throws Exception {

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
			String calc_mode = jsonparam.get("calc_mode").toString();
			boolean iskh = true;
			if ("NOKH".equalsIgnoreCase(ordermain.getOriginal_mode())) {
				iskh = false;
			}
			ServiceResponse response = ServiceResponse.buildSuccess(null);
			CalcOutputBean out = doCheckReturn(ordermain, iskh, response, calc_mode); 
			  
			Object obj = null;
			OrderMainBean calc_order = null;
			OrderMainBean ori_order = null;
			String calc_billid = out.getCalc_billid();
			StringBuffer cache_timestamp = new StringBuffer();
			// The partial-refund flag comes from doCheckReturn's output.
			Boolean partth = out.isPartrefund();
			double refund = 0;
			double deduct = 0;
			double compensate =0; 
 
			
			// Only returns that point at an original bill rebuild the cached order; the check
			// reads the order's original bill number, or that of the first sell detail.
			if (!StringUtils.isEmpty(ordermain.getOriginal_billno()) || (ordermain.getSell_details() != null && ordermain.getSell_details().size() > 0
					&& !StringUtils.isEmpty(ordermain.getSell_details().get(0).getOriginal_billno()))) {

				// The cached return is rebuilt only when it points at an original bill.
				obj = getOrderCacheData(calc_billid, cache_timestamp);
				if (obj == null) {
					throw new ServiceException("88888", "[{0}] 订单计算数据不存在!",new Object[]{calc_billid}); 
				} else {
					calc_order = (OrderMainBean) obj;
				}
				 // 部分退货时计算原退款金额,不含券后单退单
				for (int i = calc_order.getSell_payments().size() - 1; i >= 0; i--) {
					// Scanning from the end lets rows be removed without skipping any. Payments of
					// groups starting with "B", and "A" on partial returns, are taken out with
					// their allotments and their money added to the refund. A null group is read
					// as "NULL".
					String coupon_group = DataUtils.nvl(calc_order.getSell_payments().get(i).getCoupon_group(), "NULL");
					if ((coupon_group.startsWith("A") && partth) || coupon_group.startsWith("B")) {
						refund += calc_order.getSell_payments().get(i).getMoney();
						removeUseAllot(calc_order, calc_order.getSell_payments().get(i));
						calc_order.getSell_payments().remove(i);
					}
				}		 
	 			List<OrderSellPayBean> refairpay = new ArrayList<OrderSellPayBean>();
				/* 退货 按小票退时原销退冲 */
				 for (OrderSellPayBean pay : calc_order.getSell_payments()) {
					 // Charged claw-backs outside SYTK: DKKH ones are marked zero "Y". Others look
					 // up the charged row through coupon_trace_seqno, set by chargeReturnKHPay.
					 if (pay.getPaytype().endsWith("KH") && "3".equalsIgnoreCase(pay.getFlag())
							&& (!pay.getPaytype().equalsIgnoreCase(pay.getPaycode())) && (!"SYTK".equalsIgnoreCase(pay.getPaycode()))) {
						if(pay.getPaytype().equalsIgnoreCase("DKKH"))	{ 
							pay.setZero("Y") ;   //抵扣扣回全退则忽略退货 
 						}else {						
							for (int i = calc_order.getSell_payments().size() - 1; i >= 0; i--) {
								OrderSellPayBean calc_pay = calc_order.getSell_payments().get(i);
								if((int) pay.getCoupon_trace_seqno() == calc_pay.getRowno()) {
									if(("SYTK".equalsIgnoreCase(calc_pay.getPaytype()) && "SYTK".equalsIgnoreCase(calc_pay.getPaycode()))) {//商运转款扣回不退,其它改全退 
										continue ;
									}else if(pay.getAmount()==calc_pay.getAmount()) {
										// An exact amount match marks both rows "Y". Otherwise the
										// charged row gets "T" and, if flag "2", becomes flag "1",
										// and the claw-back gets "Y". A charged SYTK/SYTK row is
										// left alone.
										calc_pay.setZero("Y") ;
										pay.setZero("Y") ; 
									}else{
										calc_pay.setZero("T") ;
										if("2".equalsIgnoreCase(calc_pay.getFlag())) { 
											calc_pay.setFlag("1"); //商运扣回部分原正扣负
										}
										pay.setZero("Y") ;
									}
  
								}							 
							}							 
						}  
					} 
				} 
				/* 电子入账用券方式有的扣回有的没扣回 */
				for (int i = 0; i < calc_order.getSell_payments().size(); i++) {
					OrderSellPayBean sellpay=calc_order.getSell_payments().get(i);
					// Non-zero KH rows charged to SYTK with flag "3" or "1", outside group 05, get
					// a "0666" mirror row with opposite money; YJKH and YQKH rows are skipped.
					if (sellpay.getPaytype().contains("KH") && ("3".equals(sellpay.getFlag()) || "1".equals(sellpay.getFlag())) && sellpay.getPaycode().equalsIgnoreCase("SYTK")&&!"05".equals(sellpay.getCoupon_group())&& sellpay.getMoney()!=0) {					 
						if ("YJKH".equals(sellpay.getPaytype()) || "YQKH".equalsIgnoreCase(sellpay.getPaytype())) {
							continue;
						} 
						OrderSellPayBean paynew = new OrderSellPayBean();
						paynew.setAmount(-sellpay.getMoney());
						paynew.setFlag("2");
						paynew.setMoney(-sellpay.getMoney());
						paynew.setOverage(0);
						paynew.setPaycode("0666");
						if ("ZKKH".equals(sellpay.getPaytype())) {
							paynew.setPayname("折扣补偿");
						} else if ("FQKH".equals(sellpay.getPaytype())) {
							paynew.setPayname("返券扣回"); 
						}else if("JFKH".equals(sellpay.getPaytype())) {
							paynew.setPayname("积分扣回"); 
						}else if("YQKH".equals(sellpay.getPaytype())) {
							paynew.setPayname("用券扣回");
						}else if("YJKH".equals(sellpay.getPaytype())) {
							paynew.setPayname("积分消费扣回"); 	
						}else if("DKKH".equals(sellpay.getPaytype())) {
							paynew.setPayname("抵扣扣回"); 	
						}						 
						paynew.setPayno("");
						paynew.setPaytype("1");
						paynew.setRate(1.0);
						paynew.setRowno(calc_order.getSell_payments().size() + 1);
						paynew.setRownoid(String.valueOf(UniqueID.getUniqueID()));
						calc_order.getSell_payments().add(paynew);
					}else if("T".equalsIgnoreCase(sellpay.getZero())) {
						OrderSellPayBean paynew = new OrderSellPayBean();
						// A "T" row gets a new flag "2" row for its remaining balance, its amount
						// converted by the row's rate.
						paynew.setAmount(PrecisionUtils.doubleConvert( sellpay.getRemain_charge()/sellpay.getRate(), 2));
						paynew.setFlag("2");
						paynew.setMoney(sellpay.getRemain_charge());
						paynew.setOverage(0);
						paynew.setPaycode(sellpay.getPaycode());
						paynew.setPayname(sellpay.getPayname());
						paynew.setPayno(sellpay.getPayno());
						paynew.setPaytype(sellpay.getPaytype());
						paynew.setRate(sellpay.getRate());
						paynew.setRowno(calc_order.getSell_payments().size() + 1);
						paynew.setRownoid(String.valueOf(UniqueID.getUniqueID()));
						calc_order.getSell_payments().add(paynew);							
					}					
				}
				for (OrderSellPayBean pay : calc_order.getSell_payments()) {
					// Flag "2" rows other than SYTK, and flag "0" rows, take no part in the
					// totals.
					if (("2".equals(pay.getFlag()) && !pay.getPaycode().equals("SYTK")) || "0".equals(pay.getFlag())) { // 正扣不积分
						continue;
					}
  					
					// Flag "2" SYTK rows go to refund (paytype SYTK) or compensate (other
					// paytypes), and are then zeroed with their allotments removed.
					if ("2".equals(pay.getFlag()) && ("SYTK".equals(pay.getPaytype()) || "SYTK".equals(pay.getPaycode()))){
						if ("SYTK".equals(pay.getPaytype())){ 
							refund += pay.getMoney();
						} else {
							compensate+= pay.getMoney();
						}	
						
						pay.setMoney(0);
						pay.setAmount(0);
						removeUseAllot(calc_order, pay);

					} else if ("3".equals(pay.getFlag()) && "SYTK".equals(pay.getPaycode())) {
						// Charged claw-backs on SYTK add to deduct; flag "1" SYTK rows add to
						// compensate.
						if (!pay.getPaycode().equals(pay.getPaytype())) {
							deduct += pay.getMoney();
						}
					} else if("1".equals(pay.getFlag()) && "SYTK".equals(pay.getPaycode())){
						compensate+=pay.getMoney();
					}

					// Rows with media "1" lose their allotments whatever their sign.
					if ("1".equalsIgnoreCase(pay.getMedia())) { // 媒介用券无论正负全部不积分
						removeUseAllot(calc_order, pay);
					}
				} 
  
				// The totals are stored on the order before it is re-cached.
				calc_order.setRefund(refund);
				calc_order.setDeduct(deduct);
				calc_order.setCompensate(compensate);
				calc_billid = setOrderCacheData(calc_billid, calc_order.clone(), null);
				out.setBill_detail(calc_order);
			}
 			
			double khje = 0;
			JSONArray khlist = new JSONArray();
			List<OrderSellPayBean> returnpay = new ArrayList<OrderSellPayBean>(); 										//退货计算结果结账数据
			List<OrderSellPayBean> khpay = new ArrayList<OrderSellPayBean>();  											//需要扣回数据 insert
			List<OrderSellPayBean> coupon_reverse = new ArrayList<OrderSellPayBean>(); 									//对券和扣券都计算在券冲销

			if(out.getBill_detail().getSell_payments() != null && out.getBill_detail().getSell_payments().size() > 0) {			
				for (int i = 0; i < out.getBill_detail().getSell_payments().size(); i++) {
					OrderSellPayBean pay = out.getBill_detail().getSell_payments().get(i);
					// Charged claw-backs are summed and listed.
					if ("3".equals(pay.getFlag()) && pay.getPaytype().endsWith("KH") && (!pay.getPaycode().equals(pay.getPaytype()))) {

						khje = PrecisionUtils.add(khje, pay.getMoney()); // 总扣款额

						JSONObject kh = new JSONObject(); // 消息事件重计算 为是扣回类型记录 注:对券本身是扣款 在后面统一记录类型与需要重置内容
						kh.put("coptype", pay.getCoptype());
						kh.put("copname", pay.getPayname());
						kh.put("money", pay.getMoney());
						kh.put("amount", pay.getAmount());
						khlist.add(kh);
					}

					// Refund payments not marked as zeroed are returned. Rows with media "1" move
					// to the coupon-reversal list and are removed with their allotments.
					// Everything else is cached as claw-backs.
					if (isReturnPay(pay.getFlag(), pay.getPaycode(), pay.getPaytype())&&"N".equalsIgnoreCase(DataUtils.nvl(pay.getZero(),"N"))) {
						returnpay.add(pay);
					} else if ("1".equalsIgnoreCase(pay.getMedia())) { // 媒介用券无论正负全部不积分,与上面一致正扣的这里因负扣移除
						coupon_reverse.add(pay);
						removeUseAllot(calc_order, pay);
						// The removal shifts later rows down, so i steps back to read the next
						// one.
						calc_order.getSell_payments().remove(pay);
						i--;
					} else {
						khpay.add(pay);
					}
				} 
			}
			
			calc_billid = setOrderCacheData(calc_billid, calc_order.clone(), null);
			out.setBill_detail(calc_order);

			if (khpay.size() > 0) {						
				String key = "OMP:KHPAY:".concat(out.getCalc_billid());
				CacheUtils.getCacheUtils().putData(key, khpay, this.getOrderCacheTime());
			}

			// The returned payments are non-zero rows sorted by money, smallest first.
			out.getBill_detail().setSell_payments(this.sortAndCombilePayByAmount(returnpay));
			out.getBill_detail().setCoupon_reverse(this.cleanReversePay(coupon_reverse));
			
 
			// Each line's allotments are split: consumed coupons into c_uses, gain claw-backs
			// charged to SYTK into c_gains, and ZKKH/DKKH claw-backs into c_reverse. SYTK flag "2"
			// and flag "0" rows are skipped.
			for (OrderSellDetailBean sell : out.getBill_detail().getSell_details()) {
				
				if (sell.getCoupon_uses() != null && sell.getCoupon_uses().size() > 0) {
					List<OrderCopUsesAllotBean> c_uses = new ArrayList<OrderCopUsesAllotBean>();
					List<OrderCopGainAllotBean> c_gains = new ArrayList<OrderCopGainAllotBean>();
					List<Object> c_reverse = new ArrayList<Object>();

					for (OrderCopUsesAllotBean use : sell.getCoupon_uses()) {

						if (("2".equals(use.getFlag()) && use.getPay_code().equals("SYTK"))|| "0".equals(use.getFlag())) {//商运转款抵扣不处理
							continue;
						}

						if ("3".equals(use.getFlag())  &&   (use.getKhflag().equals("YQKH")||use.getKhflag().equals("YJKH")) &&  use.getAmount() != 0) {
							c_uses.add((OrderCopUsesAllotBean) use.clone());
						}

						if ("2".equals(use.getFlag()) && use.getAmount() != 0) {
							c_uses.add((OrderCopUsesAllotBean) use.clone());
						}

						// c_gains rows take their amount from the use's oriamount and their
						// deducted money from its amount.
						if ( "3".equals(use.getFlag())&&(use.getKhflag().equals("FQKH")||use.getKhflag().equals("JFKH") ) && use.getAmount() != 0
								&& use.getPay_code().equals("SYTK")) {
							  
							OrderCopGainAllotBean c_gain = new OrderCopGainAllotBean();
							c_gain.setEvent_id(use.getEvent_id());
							c_gain.setPolicy_id(use.getPolicy_id());
							c_gain.setCoupon_group(use.getCoupon_group());
							c_gain.setCoupon_type(use.getCoupon_type()); 
							c_gain.setAmount(use.getOriamount());
							c_gain.setFlag(use.getFlag());
							c_gain.setDeduct_money(use.getAmount());
							c_gains.add(c_gain);
						}

						// 对券 抵扣扣回可能存在对券与其它券组合抵扣，仅处理收银对与按券组处理进行冲销累加
						if(("1".equals(use.getFlag()) || "3".equals(use.getFlag())) && (use.getKhflag().equals("ZKKH")|| use.getKhflag().equals("DKKH")) && 
								"SYTK".equals(use.getPay_code()) && use.getAmount() != 0){ 
							
							JSONObject reverse = new JSONObject();
							reverse.put("flag", use.getFlag());
							reverse.put("reverse_amount", use.getAmount());
							reverse.put("khflag", use.getKhflag());
							c_reverse.add(reverse);
	 					} 
					}

					sell.setC_uses(c_uses);
					sell.setC_gains(c_gains);
					sell.setReverse(c_reverse);
				}
			}
			
			response.setData(out);			 
			return response;

		} catch (ServiceException ex) {
			getLogger().error(ex.getMessage(), ex);
			return ServiceResponse.buildFailure(session, ex.getErrorCode(), ex.getMessage(), ex.getErrorArgs());
		}
	}
	
	/**
	 * Not partial only when both orders have the same number of lines and equal quantities
	 * position by position; the quantities are compared as exact doubles. Example: 2 lines against
	 * 3 is partial.
	 */
	public boolean isPartRefund(OrderMainBean ordermain,OrderMainBean ori_order) { /* 判断是否为部分退货 */
		boolean partth = false;
		if (ordermain.getSell_details().size() == ori_order.getSell_details().size()) {						 
			for (int i = 0; i < ordermain.getSell_details().size(); i++) {								 
				if (ordermain.getSell_details().get(i).getQty() == ori_order.getSell_details().get(i).getQty()) {
					continue;
				}else {
					partth = true ;
					break;
				}
			}						 
		}else {
			partth = true ;
		}
		return  partth ;
	}
 	
	/**
	 * 券回冲
	 */
	protected List<JSONObject> cleanReversePay(List<OrderSellPayBean> pays) {
		// One JSON row per payment: group, type, name, absolute money and amount, and the account
		// number.
		List<JSONObject> result = new ArrayList<JSONObject>();
		if (pays != null && pays.size() > 0) {
			for (int i = 0; i < pays.size(); i++) {
				JSONObject row = new JSONObject();

				row.put("coupon_group", pays.get(i).getCoupon_group());
				row.put("coupon_type", pays.get(i).getCoptype());
				row.put("coupon_name", pays.get(i).getPayname());
				row.put("money", Math.abs(pays.get(i).getMoney()));
				row.put("amount", Math.abs(pays.get(i).getAmount()));
				row.put("ori_accnt_no", pays.get(i).getPayaccountno());
				result.add(row);
			}
			return result;
		} else {
			return result;
		}
	}
	
	/**
	 * 合并排序支付  退货时 排除券后单
	 */
	public List<OrderSellPayBean> sortAndCombilePayByAmount(List<OrderSellPayBean> pays) {

		// Rows with zero money at 2 decimals are dropped; the rest are sorted by money, smallest
		// first.
		List<OrderSellPayBean> result = new ArrayList<OrderSellPayBean>();

		for (OrderSellPayBean pay : pays) {
			if (PrecisionUtils.doubleCompare(pay.getMoney(), 0, 2) != 0) {
				result.add(pay);
			}
		}
		Collections.sort(result, new Comparator<OrderSellPayBean>() { 
			@Override
			public int compare(OrderSellPayBean o1, OrderSellPayBean o2) {
				if (o2.getMoney() < o1.getMoney())
					return 1;
				else
					return -1;
			}
		});
		return result;
	}
	
	@Override
	public ServiceResponse checksuborder(ServiceSession session, JSONObject jsonparam) throws Exception {
		// Only ServiceException is turned into a failure response.
		try {
			checkPara(session, jsonparam);
			ServiceResponse response = ServiceResponse.buildSuccess(null);
			JSONObject out = dochecksuborder(session, jsonparam);
			response.setData(out);
			return response;
		} catch (ServiceException ex) {
			getLogger().error(ex.getMessage(), ex);
			return ServiceResponse.buildFailure(session, ex.getErrorCode(), ex.getMessage(), ex.getErrorArgs());
		}
	} 
  


	// 商品退货 选择原单的子单进行退货操作
	public JSONObject dochecksuborder(ServiceSession session, JSONObject jsonparam) throws Exception {

		// original_billno and item_list are both required, and item_list must be a JSON array.
		if (StringUtils.isEmpty(jsonparam.get("original_billno")))
			throw new ServiceException("10000", "{0} is NULL ", new Object[] { "original_billno" });

		if (StringUtils.isEmpty(jsonparam.get("item_list")))
			throw new ServiceException("10000", "{0} is NULL ", new Object[] { "item_list" });

		JSONObject result = new JSONObject();

		String original_billno = jsonparam.getString("original_billno");

		OrderSaveService ordersave = SpringBeanFactory.getBean("OrderSave", OrderSaveService.class);

		if (jsonparam.get("item_list") instanceof JSONArray) {
			JSONArray item_list = jsonparam.getJSONArray("item_list");
			// 取原单是否存在
			OrderMainBean ordermain = ordersave.loadOrder(session.getEnt_id(), original_billno, null);
			// The original must exist and be a sale.
			if (ordermain == null) {
				throw new ServiceException("10000", "原销售母订单{0} not exist ",
						new Object[] { original_billno });
			}

			if (!"1".equals(ordermain.getInvoice_type().toString())) {
				throw new ServiceException("10000", "原销售母订单{0} 不是销售订单 ",
						new Object[] { original_billno });
			}

			// The return bill number is the original's number plus the first unused numeric suffix
			// from 0. Example: "S100" gives "S1000", then "S1001".
			String retbillno = ordermain.getBillno();
			int suffix = 0;
			while (true) {
				retbillno = ordermain.getBillno().concat(String.valueOf(suffix));
				if (ordersave.checkOrderExist(ordermain.getEnt_id(), retbillno, null))
					suffix++;
				else
					break;
			}

			// The return starts as a copy of the original: status "N", type "4", no payments,
			// return mode "2".
			OrderMainBean retordermain = ordermain.clone();
			retordermain.setBillno(retbillno);
			retordermain.setInvoice_status("N");
			retordermain.setInvoice_type("4");
			// 保留原母订单号
			retordermain.setOriginal_billno(ordermain.getBillno());
			retordermain.setSell_payments(null);

			// 订单的退货模式为单品退货
			retordermain.setReturn_mode("2");

			// 退货日期
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			// Formatting and parsing drops the current time's milliseconds.
			retordermain.setSale_date(sdf.parse(sdf.format(new Date())));

			retordermain.setSell_details(new ArrayList<OrderSellDetailBean>());

			// 循环明细
			for (int index = 0; index < item_list.size(); index++) {
				JSONObject item = (JSONObject) item_list.get(index);
				boolean lexist = false;
				OrderSellDetailBean sell = new OrderSellDetailBean();
				// Each requested item matches the first original line with the same item code and
				// sale market; the whole line is copied.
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

				// 重新编排原商品小票行号 - 为了计算引擎的中的数据结构，原小票行号其实是唯一行号，
				// 在母子订单的判断中，由其解释行号为原行号
				sell.setOriginal_billno(ordermain.getBillno());
				// The original row number equals the copied line's own row number.
				sell.setOriginal_rowno(sell.getRowno());
				retordermain.getSell_details().add(sell);
			}

			// 对退货数据进行计算
			ServiceResponse response = ServiceResponse.buildSuccess(null);
			// Return mode "2" skips the coupon-use and discount claw-backs but not the
			// gained-coupon one.
			CalcOutputBean out = doCheckReturn(retordermain, true, response, "0");
			retordermain = out.getBill_detail();

			// 以下代码着重处理优惠券信息
			// 组合券列表
			String couponlist = null;
			for (OrderSellPayBean pay : retordermain.getSell_payments()) {
				if (StringUtils.isEmpty(pay.getCoupon_group()))
					continue;
				// contains on the text "02,05" accepts any group that occurs within that string.
				if ("02,05".contains(pay.getCoupon_group())) {
					if (StringUtils.isEmpty(couponlist)) {
						couponlist = new String(pay.getCoptype());
					} else {
						// 避免重复加入券类型
						if (!couponlist.contains(pay.getCoptype())) {
							// The substring check avoids adding a coupon type already in the list.
							couponlist = new String(couponlist.concat(",").concat(pay.getCoptype()));
						}
					}
				}
			}
			JSONArray accnt_type = new JSONArray();
			if (!StringUtils.isEmpty(couponlist)) {
				// Face values of the listed types are fetched remotely and written onto the
				// matching payments.
				JSONObject param = new JSONObject();
				param.put("fields", "group_id,tid,face_val");
				param.put("group_id", "02,05");
				param.put("tid", couponlist);
				response = RestClientUtils.getRestUtils().sendRequest(session.getEnt_id(), "ocm.accnt.gettypelist",
						param.toJSONString());
				accnt_type = JSON.parseArray(JSONObject.parseObject(response.getData().toString())
						.get("accnt_type").toString());
			}
			// 按优惠券赋面值
			if (accnt_type != null && accnt_type.size() > 0) {
				for (OrderSellPayBean pay : retordermain.getSell_payments()) {
					if (StringUtils.isEmpty(pay.getCoupon_group()))
						continue;
					if ("02,05".contains(pay.getCoupon_group())) {
						for (int index = 0; index < accnt_type.size(); index++) {
							if (pay.getCoupon_group().equals(accnt_type.getJSONObject(index).get("group_id"))
									&& pay.getCoptype().equals(accnt_type.getJSONObject(index).get("tid"))) {
								pay.setFace_val(accnt_type.getJSONObject(index).getDoubleValue("face_val"));
							}
						}
					}
				}
			}

			// 为每个退货商品生成促销明细
			for (int index = 0; index < item_list.size(); index++) {
				JSONObject item = (JSONObject) item_list.get(index);
				boolean lexist = false;
				for (OrderSellDetailBean sellitem : retordermain.getSell_details()) {
					if (item.get("item_code").equals(sellitem.getItemcode())
							&& item.get("market").equals(sellitem.getSale_market())) {
						lexist = true;
						JSONArray promotion_details = new JSONArray();
						boolean l_zkkh = false;
						boolean l_fqkh = false;
						boolean l_yqkh = false;
						// Flags per returned line: ZKKH allotments, gain claw-backs below face
						// value, and 02/05 coupon uses below face value.
						for (OrderCopUsesAllotBean use : sellitem.getCoupon_uses()) {
							if (!StringUtils.isEmpty(use.getKhflag())) {
								if (use.getKhflag().equals("ZKKH") || use.getKhflag().equals("ZKKH")) {
									l_zkkh = true;
								}
								if (use.getKhflag().equals("FQKH") || use.getKhflag().equals("JFKH")) {
									for (OrderSellPayBean pay : retordermain.getSell_payments()) {
										if (pay.getRownoid().equals(use.getRownoid())) {
											// 辅券非全额
											if (Math.abs(pay.getMoney()) != pay.getFace_val())
												l_fqkh = true;
										}
									}
								}
							} else {
								// 正常的券
								if (!StringUtils.isEmpty(use.getCoupon_group())
										&& "02,05".contains(use.getCoupon_group())) {
									for (OrderSellPayBean pay : retordermain.getSell_payments()) {
										if (pay.getRownoid().equals(use.getRownoid())) {
											// 券非全额
											if (Math.abs(pay.getMoney()) != pay.getFace_val())
												l_yqkh = true;
										}
									}
								}
							}
						}

						// Each flag adds promotion details of its own type "1", "2" or "3" with
						// the non-zero amounts and the matching pop's bill id.
						if (l_zkkh) {
							for (OrderSellPopBean pop : sellitem.getPop_details()) {
								JSONObject promotion_detail = new JSONObject();
								if (pop.getDiscount_amount() != 0) {
									promotion_detail.put("promotion_type", "1");
									promotion_detail.put("promotion_amount", pop.getDiscount_amount());
									promotion_detail.put("promotion_billno", pop.getPop_event_billid());
									promotion_details.add(promotion_detail);
								}
							}
						}

						// 辅助券的支付行已经完成面値的设置
						if (l_fqkh) {
							// 辅券让利是非全额
							for (OrderCopGainAllotBean gain : sellitem.getCoupon_gains()) {
								JSONObject promotion_detail = new JSONObject();
								if (!StringUtils.isEmpty(gain.getCoupon_group()) && ("02".equals(gain.getCoupon_group())
										|| "05".equals(gain.getCoupon_group()))) {
									if (gain.getAmount() != 0) {
										for (OrderSellPopBean pop : sellitem.getPop_details()) {
											if (pop.getPop_event_id() == gain.getEvent_id()) {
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
						}

						// 看是不是非全面値
						if (l_yqkh) {
							for (OrderCopUsesAllotBean use : sellitem.getCoupon_uses()) {
								JSONObject promotion_detail = new JSONObject();
								if (!StringUtils.isEmpty(use.getCoupon_group())
										&& ("02".equals(use.getCoupon_group()) || "05".equals(use.getCoupon_group()))) {
									if (use.getAmount() != 0) {
										for (OrderSellPopBean pop : sellitem.getPop_details()) {
											if (pop.getPop_event_id() == use.getEvent_id()) {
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
						}
						item.put("promotion_details", promotion_details);
						break;
					}
				}
				// 从列中删除未找到明细
				if (!lexist) {
					// Items with no returned line are taken out of the reply.
					item_list.remove(index);
					index--;
				}
			}

			result.put("billno", original_billno);
			result.put("item_list", item_list);

		} else {
			throw new ServiceException("10000", "{0} 格式化错误 ",
					new Object[] { jsonparam.get("item_list") });
		}

		return result;

	}

	// 定义取消退货请求
	@Override
	public ServiceResponse cancelsuborder(ServiceSession session, JSONObject jsonparam) throws Exception {
		// Only ServiceException is turned into a failure response.
		try {
			checkPara(session, jsonparam);
			ServiceResponse response = ServiceResponse.buildSuccess(null);

			OrderMainBean out = docancelsuborder(session, jsonparam);
			response.setData(out);
			return response;
		} catch (ServiceException ex) {
			getLogger().error(ex.getMessage(), ex);
			return ServiceResponse.buildFailure(session, ex.getErrorCode(), ex.getMessage(), ex.getErrorArgs());
		}
	}

	/**
	 * original_billno, cancel_list, cancel_type and channel_id are all required. The return is
	 * built the same way as in dochecksuborder before cancel_type adjusts the payments.
	 */
	public OrderMainBean docancelsuborder(ServiceSession session, JSONObject jsonparam) throws Exception {
		if (StringUtils.isEmpty(jsonparam.get("original_billno")))
			throw new ServiceException("10000", "{0} is NULL ", new Object[] { "original_billno" });

		if (StringUtils.isEmpty(jsonparam.get("cancel_list")))
			throw new ServiceException("10000", "{0} is NULL ", new Object[] { "cancel_list" });

		if (StringUtils.isEmpty(jsonparam.get("cancel_type")))
			throw new ServiceException("10000", "{0} is NULL ", new Object[] { "cancel_type" });

		if (StringUtils.isEmpty(jsonparam.get("channel_id")))
			throw new ServiceException("10000", "{0} is NULL ", new Object[] { "channel_id" });

		// 取消类型
		String cancel_type = jsonparam.get("cancel_type").toString();

		JSONObject result = new JSONObject();

		String original_billno = jsonparam.getString("original_billno");

		OrderSaveService ordersave = SpringBeanFactory.getBean("OrderSave", OrderSaveService.class);

		if (jsonparam.get("cancel_list") instanceof JSONArray) {
			JSONArray cancel_list = jsonparam.getJSONArray("cancel_list");
			// 取原单是否存在
			OrderMainBean ordermain = ordersave.loadOrder(session.getEnt_id(), original_billno, null);
			if (ordermain == null) {
				throw new ServiceException("10000", "原销售母订单{0} not exist ",
						new Object[] { original_billno });
			}

			if (!"1".equals(ordermain.getInvoice_type().toString())) {
				throw new ServiceException("10000", "原销售母订单{0} 不是销售订单 ",
						new Object[] { original_billno });
			}

			// The same numeric suffix search picks the return bill number.
			String retbillno = ordermain.getBillno();
			int suffix = 0;
			while (true) {
				retbillno = ordermain.getBillno().concat(String.valueOf(suffix));
				if (ordersave.checkOrderExist(ordermain.getEnt_id(), retbillno, null))
					suffix++;
				else
					break;
			}

			OrderMainBean retordermain = ordermain.clone();
			retordermain.setBillno(retbillno);
			retordermain.setInvoice_status("N");
			retordermain.setInvoice_type("4");
			// 保留原母订单号
			retordermain.setOriginal_billno(ordermain.getBillno());
			retordermain.setSell_payments(null);

			// 订单的退货模式为单品退货
			retordermain.setReturn_mode("2");

			// 退货日期
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			retordermain.setSale_date(sdf.parse(sdf.format(new Date())));

			retordermain.setSell_details(new ArrayList<OrderSellDetailBean>());

			// 循环明细
			for (int index = 0; index < cancel_list.size(); index++) {
				JSONObject item = (JSONObject) cancel_list.get(index);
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

				// 重新编排原商品小票行号 - 为了计算引擎的中的数据结构，原小票行号其实是唯一行号，
				// 在母子订单的判断中，由其解释行号为原行号
				sell.setOriginal_billno(ordermain.getBillno());
				sell.setOriginal_rowno(sell.getRowno());
				retordermain.getSell_details().add(sell);
			}

			// 对退货数据进行计算
			ServiceResponse response = ServiceResponse.buildSuccess(null);
			CalcOutputBean out = doCheckReturn(retordermain, true, response, "0");
			retordermain = out.getBill_detail();

			// 以下代码着重处理优惠券信息
			// 组合券列表
			String couponlist = null;
			for (OrderSellPayBean pay : retordermain.getSell_payments()) {
				if (StringUtils.isEmpty(pay.getCoupon_group()))
					continue;
				if ("02,05".contains(pay.getCoupon_group())) {
					if (StringUtils.isEmpty(couponlist)) {
						couponlist = new String(pay.getCoptype());
					} else {
						// 避免重复加入券类型
						if (!couponlist.contains(pay.getCoptype())) {
							couponlist = new String(couponlist.concat(",").concat(pay.getCoptype()));
						}
					}
				}
			}
			JSONArray accnt_type = new JSONArray();
			if (!StringUtils.isEmpty(couponlist)) {
				JSONObject param = new JSONObject();
				param.put("fields", "group_id,tid,face_val");
				param.put("group_id", "02,05");
				param.put("tid", couponlist);
				response = RestClientUtils.getRestUtils().sendRequest(session.getEnt_id(), "ocm.accnt.gettypelist",
						param.toJSONString());
				accnt_type = JSON.parseArray(JSONObject.parseObject(response.getData().toString())
						.get("accnt_type").toString());
			}
			// 按优惠券赋面值
			if (accnt_type != null && accnt_type.size() > 0) {
				for (OrderSellPayBean pay : retordermain.getSell_payments()) {
					if (StringUtils.isEmpty(pay.getCoupon_group()))
						continue;
					if ("02,05".contains(pay.getCoupon_group())) {
						for (int index = 0; index < accnt_type.size(); index++) {
							if (pay.getCoupon_group().equals(accnt_type.getJSONObject(index).get("group_id"))
									&& pay.getCoptype().equals(accnt_type.getJSONObject(index).get("tid"))) {
								pay.setFace_val(accnt_type.getJSONObject(index).getDoubleValue("face_val"));
							}
						}
					}
				}
			}

			// 按取消类型清零支付金额
			for (OrderSellPayBean pay : retordermain.getSell_payments()) {
				// Group 05 payments are always set to zero.
				if ("05".equals(pay.getCoupon_group())) {
					// 05券金额清零
					pay.setAmount(0.00);
				}

				// FQKH and JFKH rows are set to zero only for cancel type "2".
				if (pay.getPaytype().equals("FQKH") || pay.getPaytype().equals("JFKH")) {
					if ("2".equals(cancel_type)) {
						pay.setAmount(0.00);
					}
					continue;
				}

				// Coupon payments of groups 02/05 without a paytype are set to zero only for
				// cancel type "1".
				if (StringUtils.isEmpty(pay.getPaytype()) && !StringUtils.isEmpty(pay.getCoupon_group())
						&& "02,05".contains(pay.getCoupon_group())) {
					if ("1".equals(cancel_type)) {
						pay.setAmount(0.00);
					}
				}

			}

			// 订单审核
			out = doAffirmReturn(out.getCalc_billid(), retordermain, response);
			// doAffirmReturn checks, allots and books coupon consumption for the adjusted return
			// before the gains are calculated.
			retordermain = out.getBill_detail();

			// 辅助券分摊至行
			CouponGainImpl coupongain = CouponGainImpl.getInstance();

			// The gain calculation runs with "0" on the affirmed return, and its bill detail is
			// returned.
			out = coupongain.doCalc("0", out.getCalc_billid(), retordermain, response);

			return out.getBill_detail();

		} else {
			throw new ServiceException("10000", "{0} 格式化错误 ",
					new Object[] { jsonparam.get("item_list") });
		}

	}
}
