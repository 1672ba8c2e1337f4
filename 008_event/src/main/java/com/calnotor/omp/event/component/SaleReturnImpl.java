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
	
	public static SaleReturnImpl getInstance() {
		return (SaleReturnImpl) SpringBeanFactory.getBean(
				"calnotor.omp.event.salereturn", SaleReturnImpl.class);
	}
	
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

	public CalcOutputBean doCheckReturn(OrderMainBean order,boolean calckh,ServiceResponse response,String calc_mode) throws Exception {

		long    start_time = System.currentTimeMillis();
		
		String  oribillno = null;  //原始单据号
		OrderMainBean calc_order = null;
		OrderMainBean original_order = null;
		
		original_order = new OrderMainBean();
		
		// 检查单据基本信息
		if( StringUtils.isEmpty( order.getBillno() ) ) {
			order.setBillno("0");
		}
		if( StringUtils.isEmpty( order.getSale_date() ) ) {
			order.setSale_date(new Date());
		}
		if( StringUtils.isEmpty( order.getInvoice_type() ) ) {
			order.setInvoice_type("4");
		}
		if( ! "4".equals(order.getInvoice_type()) ) {
			throw new ServiceException("50000","订单类型不正确");
		}
		OrderSaveService ordersave = SpringBeanFactory.getBean("OrderSave", OrderSaveService.class);
		
		boolean nokhzk = false;
		int Return_mode = getCalcConfig().getReturnMode();
		if(!StringUtils.isEmpty(order.getReturn_mode())) {
			Return_mode = Integer.valueOf(order.getReturn_mode());
		}
		if (Return_mode == 1 ||	Return_mode == 2) {
			nokhzk = true;
		}	
		
		boolean  fullback = false; //是否整单全退

		// An original bill number with no detail lines means a whole-order return. Details are
		// then taken from the stored original order below, and the per-line validation here is
		// skipped.
		if( ! StringUtils.isEmpty( order.getOriginal_billno() ) && (order.getSell_details() == null || order.getSell_details().size() <= 0) ) { //附带原始单号，无新明细,表示整单退货
			fullback = true;		
			oribillno = order.getOriginal_billno();
		} else {
		    
		    fullback = false;
		
		    AbstractEntityBean.validateBean( order );
		
			if( order.getSell_details() == null || order.getSell_details().size() <= 0 ) {
				throw new ServiceException("50004","{0} [{1}] is empty","","sell_details");
			}

			int rowno = 1;
			for(OrderSellDetailBean sellitem : order.getSell_details() ) {

				if( StringUtils.isEmpty(sellitem.getFlag()) ) {
					sellitem.setFlag("1");
				}
				
				if( sellitem.getQty() <= 0 ) {
					sellitem.setQty(1);
				}
				
				if( sellitem.getPrice() <= 0 ) {
				    sellitem.setPrice(0.00);
				}
				
				if( StringUtils.isEmpty( sellitem.getOriginal_billno() ) ) {
					throw new ServiceException("99998","原订单号为空");
				}

				// The empty-billno half of this check is already covered by the line above, so
				// only a missing or non-positive original row number reaches this error.
				if( StringUtils.isEmpty( sellitem.getOriginal_billno() ) || sellitem.getOriginal_rowno() <= 0 ) {
					throw new ServiceException("50000","行[{0}]商品没有指定原单号或行号",rowno);
				}
				
				// Every line must point at the same original bill. The first line sets oribillno,
				// and each later line is compared to it case-insensitively.
				if( ! StringUtils.isEmpty(oribillno) ) {
					if( ! oribillno.equalsIgnoreCase( sellitem.getOriginal_billno() ) ) {
						throw new ServiceException("50000","只能退货同一订单的商品",rowno);
					}
				} 
				oribillno = sellitem.getOriginal_billno();
	
				// 行号
				if( StringUtils.isEmpty(sellitem.getItemcode()) ) {
					sellitem.setItemcode(sellitem.getUnitcode());
				}
				sellitem.setRowno(rowno++);
				sellitem.countDiscount();  //计算折扣信息
	
				AbstractEntityBean.validateBean( sellitem );
			}
		}
		
		// The bill number "0" is the placeholder given above to bills sent without a number, so
		// the duplicate check applies only to real bill numbers.
		if( ! "0".equalsIgnoreCase(order.getBillno() ) && ordersave.checkOrderExist(order.getEnt_id(),order.getBillno(),order.getMarket()) ) {
			throw new ServiceException("99999","[{0}]订单已存在,不能重复记账!",order.getBillno());
		}

		response.addElapsed("退单检查耗时", start_time , System.currentTimeMillis());start_time = System.currentTimeMillis();

		String svrmethod = "omp.salereturn.checkreturn";
		boolean  noexisterr = true;   //不存在错误标志
        // When a remote route for this method is configured, a missing original is not an error
        // locally. The request is then sent on to that service, along with originals in status
        // "E".
        if( ! StringUtils.isEmpty( RestClientUtils.getRestUtils().queryServiceURI(svrmethod) ) ) {
        	noexisterr = false;
        }
        
		calc_order = ordersave.loadOrderWithGains(order.getEnt_id(),oribillno,noexisterr,order.getMarket());
		// The remote response must carry a JSON data object. Any failure, including a missing one,
		// is rethrown as code 99998 with the cause's message.
		if( calc_order == null || ( ! noexisterr && "E".equalsIgnoreCase(calc_order.getInvoice_status()) ) )   {  //无有效原单时转由中台检查退货
			try {
				JSONObject param = new JSONObject();
				param.put("bill_detail", order);
				param.put("calc_mode", calc_mode);
				String paramstr = param.toJSONString();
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

		// original_order is a separate copy made through a JSON round trip. It keeps the untouched
		// original figures, while calc_order quantities are reduced below.
		original_order = (OrderMainBean)StorageUtils.parseBeanObject( (JSONObject)JSON.toJSON(calc_order) , OrderMainBean.class);
		
		if( StringUtils.isEmpty(order.getConsumers_id()) && ! StringUtils.isEmpty(calc_order.getConsumers_id()) &&
			! "OFFLINE".equalsIgnoreCase(calc_order.getConsumers_id()) ) {
			order.setConsumers_id(calc_order.getConsumers_id());
			order.setOconsumers_id(calc_order.getConsumers_id());
		}
		
		// For a whole-order return the stored original becomes the return order. Each line points
		// back to its own row, and only billno, codpay, invoice type and sale date are kept from
		// the request. calc_order is cleared so the loop reloads a fresh copy.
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

		if( order.getSell_payments() != null && order.getSell_payments().size() > 0 ) {
			// The last incoming payment is used as the remaining-refund payment. The one before it
			// is kept only if its paytype is COD. Both are flagged "2", and the payment list is
			// cleared inside the loop.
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
		
		if (fullback) {
			output.setPartrefund(false);
		} else {
			output.setPartrefund(isPartRefund(order, calc_order));
		}
		OrderMainBean exch_realorder = null;
		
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
			
		// This loop follows the exchange chain. Each pass loads the order named by oribillno and
		// subtracts quantities already returned. When calc_order carries an exchange sale bill
		// number, the order is converted and the loop repeats against that bill. It ends on the
		// first order without one.
		while( true ) {
			
			if( calc_order == null ) {  //读取原单
				calc_order = ordersave.loadOrder(order.getEnt_id(), oribillno ,order.getMarket());	
			}
			
			// Only sales (invoice_type "1") can be returned against. This check runs on every
			// pass, including orders reached through the exchange chain.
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
			
			for(OrderSellDetailBean sellitem : calc_order.getSell_details() ) {
				// Each original line's quantity is stashed in its original_billno field as text,
				// because qty is reduced below by earlier returns and by this return. Later
				// pro-rating parses it back as the denominator, so this must run before any qty
				// change on calc_order lines.
				sellitem.setOriginal_billno(String.valueOf(sellitem.getQty()));
			}
			
			//读取以原单为原单号的销售单

			List<OrderMainBean>  hg_order=null;
			// Sales that name this original by market-term-invoice number are merged into
			// calc_order. Their lines are first reduced by quantities already returned against
			// them.
			String hgbillno = calc_order.getMarket() + "-" + calc_order.getTerm_no() + "-" + String.valueOf(calc_order.getTerm_invoiceno());
			hg_order = ordersave.getOrderHistoryByOriginal(order.getEnt_id(),hgbillno,"1",order.getMarket());				
			
			if( hg_order != null && hg_order.size() > 0 ) {
				for(OrderMainBean ord:hg_order) {
					for(OrderSellDetailBean item : ord.getSell_details()) {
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
						calc_order.getSell_details().add(item);							

					}
				}
				calc_order.calcRemainderPay();

			}
				
			if( order.getSell_payments() == null ) {
				order.setSell_payments(new ArrayList<OrderSellPayBean>());
			}
			orderpays = order.getSell_payments();
			orderpays.clear();
			
			if( sytkpay != null && ! StringUtils.isEmpty(sytkpay.getCoupon_group()) &&
				! StringUtils.isEmpty(sytkpay.getCoptype()) && StringUtils.isEmpty(sytkpay.getConsumers_id()) ) {
				sytkpay.setConsumers_id(order.getConsumers_id());
			}
			
			// The accumulators reset on each loop pass, so only the figures from the last order in
			// an exchange chain reach the clawback calculations.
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

			back_list = ordersave.getOrderHistoryByOriginal(order.getEnt_id(),oribillno,"4",order.getMarket());				
			if( back_list != null && back_list.size() > 0 ) {	
				// A whole-order return is refused once any return exists against the original.
				if(fullback) {
					throw new ServiceException("50000","[{0}]原销售单已部分退货,不能进行整单全退!",oribillno);
				}
				if(exch_realorder != null) {
					boolean exist = false;
					for(int i = 0; i < back_list.size(); i++) {
						OrderMainBean ord = back_list.get(i);
						if(! StringUtils.isEmpty(ord.getExchange_salebillno())) {
							exist = true;
							// Returns tied to an exchange are removed here. They are re-added only
							// from the exchange history lists that carry payments, so none are
							// counted twice.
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
				for(OrderMainBean ord:back_list) {
					for(OrderSellDetailBean item : ord.getSell_details()) {							
						for(OrderSellDetailBean sellitem : calc_order.getSell_details() ) {
							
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
							// Flag "3" payments are clawbacks written on earlier returns. They go
							// into the history maps, while other qualifying payments go into the
							// already-returned maps. Both are keyed by paycode, or by coupon
							// group-coptype with an "RMB-" prefix for money.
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
									je = PrecisionUtils.doubleConvert( je + ( pay.getAmount() ) - pay.getOverage() );
									zsje = PrecisionUtils.doubleConvert( zsje + pay.getMoney());
									already_back_uses.put(key,je);
									already_back_uses.put(keyzs, zsje);
									
								}
								continue;
							}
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
			if( exch_realorder == null && StringUtils.isEmpty(calc_order.getExchange_salebillno()) ) {
				exch_list = ordersave.getOrderHistoryByExchange(order.getEnt_id(),oribillno,"4",order.getMarket());
			}
			
			
			//循环所有行数据
			for(OrderSellDetailBean backitem : order.getSell_details() ) {

				int i;
				
				for( i = 0; i < calc_order.getSell_details().size(); i++ ) {
					OrderSellDetailBean sellitem = calc_order.getSell_details().get(i);
					// The request line is matched to the original by row number. The item code
					// must equal the original's item code or unit code.
					if( backitem.getOriginal_rowno() != sellitem.getRowno() ) {
						continue;
					} 

					if( ! backitem.getItemcode().equals(sellitem.getItemcode() ) && !backitem.getItemcode().equals(sellitem.getUnitcode())) {
						throw new ServiceException("50000","行[{0}]商品[{1}]与原单行[{2}]商品不匹配!",backitem.getRowno(),backitem.getItemcode(),backitem.getOriginal_rowno());
					}
					
					break;
				}
				if( i >= calc_order.getSell_details().size() ) {
					throw new ServiceException("50000","行[{0}]商品[{1}]不是原单的商品!",backitem.getRowno(),backitem.getItemcode());
				}
				
				OrderSellDetailBean sellitem = calc_order.getSell_details().get(i);
				
				if(sellitem.getQty() <= 0) {
					throw new ServiceException("50000","行[{0}]商品[{1}]的原单数量已全部退完!",backitem.getRowno(),backitem.getItemcode());
				}
				// Quantities are compared to 4 decimals, so a return may not exceed what is left
				// after earlier returns.
				if( PrecisionUtils.doubleCompare( sellitem.getQty() ,backitem.getQty() , 4 ) < 0 ) {
					throw new ServiceException("50000","行[{0}]商品[{1}]的原单数量只剩[{2}]不够本次退货!",backitem.getRowno(),backitem.getItemcode(),sellitem.getQty());
				}
				
				double qty = PrecisionUtils.doubleConvert( sellitem.getQty() - backitem.getQty() ,4 );

				sellitem.setQty( qty );  //调整原单数量
				
				// 有换购明细，同时需要把原单退货的商品的原单数量加上或减去
				if( exch_list != null && exch_list.size() > 0 ) {
						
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
							if( ord.getSell_payments() == null || ord.getSell_payments().size() <= 0 ) {
								sign = 1;
							} 
									
							double sl = json.getJSONObject(orirowno).getDoubleValue("qty") * sign;

							sellitem.setQty( PrecisionUtils.doubleConvert( sellitem.getQty() + sl ,4) );
										
							double ysl = PrecisionUtils.doubleConvert( Double.parseDouble( sellitem.getOriginal_billno() ),4);
							double cjj = PrecisionUtils.doubleConvert( sellitem.getSale_amount()/ysl*sl  );
							// A sign of -1 is used when the exchange order has payments, 1 when it
							// has none. already_back_cjj is reduced by the prorated sale amount,
							// so a negative sl raises it.
							already_back_cjj    = PrecisionUtils.doubleConvert( already_back_cjj - cjj );
						}
					}
				}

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
				// The return line takes its classification and price from the original line, which
				// overrides the submitted values.
				backitem.setPrice( sellitem.getPrice());  //保持退货价
				
				// 促销明细
				backitem.setPop_details(null);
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

						double amount = pop.getDiscount_amount();
						double sl     = PrecisionUtils.doubleConvert( Double.parseDouble( sellitem.getOriginal_billno() ) ,4 );
						if(sellitem.getQty() > 0) {
							// The stored discount is prorated on the original quantity kept in
							// original_billno. Example: 30.00 discount over 3 units with 1 unit
							// left gives 10.00 kept on the original line. With 2 units returned
							// now, the back line gets 20.00.
							pop.setDiscount_amount(PrecisionUtils.doubleConvert(amount / sl * sellitem.getQty(),2));
						} else {
							pop.setDiscount_amount(0d);
						}
						
						OrderSellPopBean backpop = (OrderSellPopBean) pop.clone();
						backpop.setDiscount_amount(PrecisionUtils.doubleConvert(amount / sl * backitem.getQty(),2));
						backpops.add(backpop);
					}
				}

				backitem.setCoupon_uses(null);
				List<OrderCopUsesAllotBean> uses = sellitem.getCoupon_uses();
				if( uses != null ) {
					List<OrderCopUsesAllotBean> backuses = new ArrayList<OrderCopUsesAllotBean>();
					backitem.setCoupon_uses(backuses);

					for( OrderCopUsesAllotBean use : uses ) {

						OrderSellPayBean pay = null;
						for( OrderSellPayBean p : calc_order.getSell_payments() ) {
							
							if(StringUtils.isEmpty( p.getRownoid() ) ) {
								if( p.getRowno() != use.getPay_rowno() ) {
									continue;
								}
							} else {
								// nvl substitutes a fresh unique id when a rownoid is null, so a
								// null on either side never equals anything. A payment with a
								// rownoid matches only an allotment with the same non-null
								// rownoid.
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
						// When the returned amount plus the original change equals the original
						// tendered amount (within 0.00001), the original payment is being returned
						// in full. The change, amount, money and cash_cost are then copied back
						// unchanged, not prorated.
						if( pay.getOverage() != 0 && Math.abs((paynew.getAmount() + pay.getOverage())-pay.getAmount()) < 0.00001 ) {
							// 找零原样回
							paynew.setOverage( pay.getOverage() );
							paynew.setAmount( pay.getAmount() );
							paynew.setMoney( pay.getMoney() );
							paynew.setCash_cost( pay.getCash_cost() );
						} else {
							paynew.setOverage( 0 );
							if( pay.getMoney() == 0 ){
								paynew.setCash_cost(0d);
							}
							else {
								// cash_cost is scaled by the share of the original money returned.
								// Example: cost 8 on money 100 with 25 returned gives 2.
								paynew.setCash_cost( pay.getCash_cost() * paynew.getMoney() / pay.getMoney() );
							}
							
						}
						paynew.setOverpay( 0 );
						paynew.setRemain_charge( paynew.getMoney() );  //由原单金额转人民币
						
						paynew.setCoupon_pay_token( null );
						paynew.setCoupon_trace_seqno(0L);

						OrderCopUsesAllotBean backuse = (OrderCopUsesAllotBean) use.clone();
						backuses.add(backuse);
						
						backuse.setPay_rowno( paynew.getRowno() );
						backuse.setRownoid ( paynew.getRownoid() );
						backuse.setPay_code( paynew.getPaycode() ); 

						backuse.setAmount( je );
						backuse.setOriamount(orije);
						backuse.setFlag(paynew.getFlag());
						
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

				backitem.setCoupon_gains(null);
				List<OrderCopGainAllotBean> gains = sellitem.getCoupon_gains();
				if( gains != null ) {
					List<OrderCopGainAllotBean> gainnews = new ArrayList<OrderCopGainAllotBean>();
					backitem.setCoupon_gains(gainnews);

					for( OrderCopGainAllotBean gain : gains ) {
						
						// Only positive gain allotments are prorated onto the return line.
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

				backitem.countDiscount();
				sellitem.countDiscount();
			}

			// An empty exchange sale bill number ends the chain. Otherwise the first real return
			// order is remembered once, and the order is converted to the exchange's original
			// sale.
			if( StringUtils.isEmpty(calc_order.getExchange_salebillno()) ) {
				break;
			} else {
				if( exch_realorder == null ) {
					exch_realorder = order;
					exch_realorder.setOriginal_billno( oribillno );
				}
				
				order = toExchangeOriginalSellOrder(order,calc_order);
			}
			
			fullback = false;
			oribillno = calc_order.getExchange_salebillno();
			calc_order = null;
		}
		
		order.setExchange_salebillno(null);
		//计算需要退款金额
		if( order.calcRemainderPay() >= 0 ) {
			
			EventCalcItemGroup itemgroup = getAllotAllItemGroup(order);
			
			if( sytkpay != null ) { //提供自由退款\退圈特服
				
				double codje = 0;
				if(codpay != null && codpay.getMoney() > 0 ) {
					codje = codpay.getMoney();
					orderpays.add(codpay);
					codpay.setRowno(orderpays.size());
				}
				
				if( sytkpay.getRate() <= 0 ) {
					sytkpay.setRate(1d);
				}
				
				// The remaining-refund amount is what is left after any COD payment, floored at
				// zero.
				codje = PrecisionUtils.doubleConvert(order.getRemain_pay() - codje);
				if( codje < 0 ) {
					codje = 0;
				}

				sytkpay.setMoney(codje);
                sytkpay.setAmount( PrecisionUtils.doubleConvert( sytkpay.getMoney() / sytkpay.getRate()) );
				sytkpay.setRemain_charge( sytkpay.getMoney() );
				orderpays.add(sytkpay);
		        sytkpay.setRownoid( String.valueOf( UniqueID.getUniqueID() ) );
				sytkpay.setRowno( orderpays.size() );
				
				allotReturnKHPay(sytkpay,itemgroup);
				
			} else {  //创建自由退款方式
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
			order.calcRemainderPay();
		}

		response.addElapsed("检查已退耗时", start_time , System.currentTimeMillis());start_time = System.currentTimeMillis();
		
		if( calckh ) { //重新计算所有的返券及扣率信息
			
			if (!fullback) {
				// calc_order is null after a whole-order return, and a null calc_order reaches
				// this line only in that case.
				calcBackRemainderPromotin(calc_order, output, nokhzk ,order);
			}

			response.addElapsed("扣回算剩余耗时", start_time , System.currentTimeMillis());start_time = System.currentTimeMillis();
			
			//读取以原单为原单号的销售单

			List<OrderMainBean>  hg_order=null;
			String hgbillno = calc_order.getMarket() + "-" + calc_order.getTerm_no() + "-" + String.valueOf(calc_order.getTerm_invoiceno());
			hg_order = ordersave.getOrderHistoryByOriginal(order.getEnt_id(),hgbillno,"1",order.getMarket());				
			
			if( hg_order != null && hg_order.size() > 0 ) {
				for(OrderMainBean ord:hg_order) {
					for(int i = 0;i < ord.getSell_details().size() ; i++) {
						OrderSellDetailBean item = ord.getSell_details().get(i);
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
			
			if(Return_mode == 4) {//若退货模式为4,则继续回退赠券
				//处理赠券
				calcBackGIFT(order,output,back_list,original_order,calc_order,orderpays,sytkpay,calc_mode);
			}
			
			//处理返券类扣回
			calcBackFQKH(order,output,already_back_gain,fullback,original_order,calc_order,orderpays,sytkpay);
			
			response.addElapsed("返利类扣回耗时", start_time , System.currentTimeMillis());start_time = System.currentTimeMillis();
		}
		
		if( exch_realorder != null ) {
			oribillno = exch_realorder.getOriginal_billno();
			order = toExchangeBackSellOrder(exch_realorder,order,sytkpay);
		}
		// Return mode 3 turns each clawback payment, other than YQKH and YJKH, into a "KH"
		// additional note. It then removes those payments and any payment type ending in "KH", and
		// moves free-gift lines (flag "0") into notes.
		if(Return_mode == 3) { //扣回金额改为附加信息,提示需补现
			List<OrderAdditionalBean> selladds = new ArrayList<OrderAdditionalBean>();
			order.setSell_additional(selladds);
			for( int i = 0; i < order.getSell_payments().size(); i++ ) {
				OrderSellPayBean pay = order.getSell_payments().get(i);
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
					if( !"YQKH".equalsIgnoreCase(pay.getPaytype())  && !"YJKH".equalsIgnoreCase(pay.getPaytype()) ) {
						if( "3".equals(pay.getFlag()) ) {  //去掉扩展支付方式
							remove=true;
						} else if( pay.getPaytype().endsWith("KH") ) {  //去掉所有扣回支付
							remove=true;
						}
						if(remove) {
						    getAllotUseItemGroup(order, pay, true ); //兼容用券的回收利用
							// Index i is stepped back after each removal so that the next element
							// is not skipped.
							order.getSell_payments().remove(i);
							i--;
						}
					}
				}
			}
			
			for(int i = 0 ; i < order.getSell_details().size(); i++) {
				OrderSellDetailBean item = order.getSell_details().get(i);
				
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
		
		for( OrderSellPayBean pay : order.getSell_payments() ) {
			if(isUseCouponPay(pay) && calcConfig.getPaybackoricid().equals("N")) { //如果是用券，消费者号加上
				if (!StringUtils.isEmpty(order.getConsumers_id())) {
					pay.setConsumers_id(order.getConsumers_id());
				}
			}
			
	        // Each payment gets a new unique rownoid. Coupon allotments that pointed to the old id
	        // are rewritten so the links survive.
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
		
		// A clone is cached, and its bill id is returned for the later save. A missing id fails
		// the whole check.
		String billid = setOrderCacheData(null,(OrderMainBean) order.clone(), null);
		if (StringUtils.isEmpty(billid)) {
			throw new ServiceException("10000","[{0}] 订单扣回计算数据缓存失败!",order.getBillno());
		}

		response.addElapsed("缓存退货耗时", start_time , System.currentTimeMillis());start_time = System.currentTimeMillis();

		boolean partrefund = output.isPartrefund();
		output = new CalcOutputBean();
		output.setCalc_billid(billid);
		output.setPartrefund(partrefund);
		output.setBill_detail( order.clearCalcCacheData() );

		return output;
	}
}
