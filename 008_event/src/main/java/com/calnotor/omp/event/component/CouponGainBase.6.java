package com.calnotor.omp.event.component;
import com.alibaba.fastjson.JSONObject;
import com.calnotor.ocp.common.entity.AbstractEntityBean;
import com.calnotor.ocp.common.entity.ServiceResponse;
import com.calnotor.ocp.common.entity.ServiceSession;
import com.calnotor.ocp.common.exception.ServiceException;
import com.calnotor.ocp.common.util.PrecisionUtils;
import com.calnotor.ocp.common.util.RestClientUtils;
import com.calnotor.ocp.common.util.SpringBeanFactory;
import com.calnotor.ocp.common.util.Utils;
import com.calnotor.omp.event.entity.calc.CalcOutputBean;
import com.calnotor.omp.event.entity.order.OrderMainBean;
import com.calnotor.omp.event.entity.order.OrderSellDetailBean;
import com.calnotor.omp.event.entity.order.OrderSellPopBean;
import com.calnotor.omp.event.intf.OrderSaveService;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.springframework.util.StringUtils;

public class CouponGainBase extends PromotionImpl {
	ServiceSession ss;



    public CalcOutputBean doExchange(String calc_mode,String calc_billid,OrderMainBean order,ServiceResponse response) throws Exception {
		
		if(StringUtils.isEmpty(order.getSale_date())) order.setSale_date(new Date());

		AbstractEntityBean.validateBean(order);
		
		if(order.getSell_details() == null || order.getSell_details().size() <= 0) throw new ServiceException("50004","{0} [{1}] is empty",new Object[]{"","sell_details"});
		
		/** 校验明细有效性 **/
		validateSellDetails(order.getSell_details());
			
		/** 校验支付有效性 **/
		if(order.getSell_payments() != null) validateSellPayments(order.getSell_payments());

		if(StringUtils.isEmpty(order.getBillno()) || "0".equals(order.getBillno())){
			throw new ServiceException("10000","订单号无效!",new Object[0]);
		}
		
		/** 校验商品原单信息 **/
		String oribillno = null;
		// Row numbers here count from 1 for the error message only; rowno is reused later as a
		// parsed map key.
		int rowno = 1;
		for(OrderSellDetailBean sellitem : order.getSell_details()) {
			if(StringUtils.isEmpty(sellitem.getOriginal_billno()) || sellitem.getOriginal_rowno() <= 0) {
				throw new ServiceException("50000","[{0}]订单第[{1}]行商品没有指定原单号或行号",
						new Object[]{order.getBillno(),rowno});
			}
			// All lines must name the same original bill, compared without case; that bill drives
			// the single lookup below.
			if(!StringUtils.isEmpty(oribillno) && !oribillno.equalsIgnoreCase(sellitem.getOriginal_billno())) {
				throw new ServiceException("50000","只能换货同一订单的商品",new Object[]{rowno});
			}
			oribillno = sellitem.getOriginal_billno();
			rowno++;
		}
		
		OrderSaveService ordersave = (OrderSaveService) SpringBeanFactory.getBean("OrderSave",OrderSaveService.class);
		
		// 判断是否只走本地数据库
		boolean noexisterr = true;
		// When a remote check service is configured the local load is told not to fail on a
		// missing bill, leaving a null result for the remote lookup below.
		if(!StringUtils.isEmpty(RestClientUtils.getRestUtils().queryServiceURI("omp.coupongain.chkexchange"))) noexisterr = false;
		
		// 总是先读取本地数据库
		OrderMainBean calc_order = ordersave.loadOrder(order.getEnt_id(), oribillno, noexisterr,order.getMarket());

		// Bill not found locally: the remote service returns the full bill_detail, which replaces
		// the incoming order, and none of the local checks below run on it.
		if(calc_order == null) {
			try {
				JSONObject param = new JSONObject();
				param.put("calc_mode", "PRE");
				param.put("bill_detail", order);
				String paramstr = param.toJSONString();
				ServiceResponse resp = RestClientUtils.getRestUtils().sendRequest(order.getEnt_id(), "omp.coupongain.chkexchange", paramstr);
				JSONObject json = (JSONObject) resp.getData();
				if(json == null || !json.containsKey("bill_detail") ) {
					throw new ServiceException("50000","响应数据无效:{0}",new Object[]{resp.getData()});
				}else {
					order = json.getObject("bill_detail", OrderMainBean.class);
				}
			}catch(Exception ex) {
				// Any failure here, including the invalid-response error above, is rewrapped with
				// only its message.
				throw new ServiceException("50000","中台查找换货原单失败:{0}",new Object[]{ex.getMessage()});
			}
		}else {
			/** 检查原销售单是否已取消 **/
			if(isOrderStatusCancel(calc_order.getInvoice_status())) {
				throw new ServiceException("50000","[{0}]原销售单已取消!",new Object[]{oribillno});
			}
			// Invoice type "1" marks an exchange sale here; any other type is handled as an
			// exchange return and must point at a sale of type "1".
			if(!"1".equalsIgnoreCase(order.getInvoice_type())){
				if(!"1".equals(calc_order.getInvoice_type())) {
					throw new ServiceException("50000","[{0}]换退单指定的原单[{1}]不是销售单!",new Object[]{order.getBillno(),oribillno});
				}
				/** 退单的原始销售单和当前销售单的原始销售单必须一致 **/
				if(StringUtils.isEmpty(calc_order.getExchange_salebillno())) {
					if(!order.getExchange_salebillno().equalsIgnoreCase(oribillno)) {
						throw new ServiceException("50000","[{0}]换退单的原始销售单号[{1}]和商品行原单号不一致!",new Object[]{order.getBillno(),order.getExchange_salebillno()});
					}
				} else {
					if(!order.getExchange_salebillno().equalsIgnoreCase(calc_order.getExchange_salebillno())) {
						throw new ServiceException("50000","[{0}]换退单的原始销售单号[{1}]和换销原始单号不一致!",new Object[]{order.getBillno(),order.getExchange_salebillno()});
					}
				}
				order.setOriginal_billno(oribillno);
				
				/** 在调整之前先把销售单商品的数量备份一下 **/
				for(OrderSellDetailBean sellitem : calc_order.getSell_details()) {
					// Original_billno of each line of the loaded sale is reused to hold its
					// quantity as a string before returns and this exchange reduce qty; the
					// proration at 170 and 205 divides by this saved full quantity, so it must run
					// before any deduction.
					sellitem.setOriginal_billno(String.valueOf(sellitem.getQty()));
				}

				/** 查找原销售单的所有退货单历史 **/
				List<OrderMainBean> back_list = ordersave.getOrderHistoryByOriginal(order.getEnt_id(),oribillno,"4",order.getMarket());
				/** 如果有退货单曾经退过商品,则扣掉之前的退过的 **/
				if(back_list != null && back_list.size() > 0) {
					for(OrderMainBean ord : back_list) {
						for(OrderSellDetailBean item : ord.getSell_details()) {
							for(OrderSellDetailBean sellitem : calc_order.getSell_details()) {
								// Deducts the quantity already taken by earlier return bills (type
								// "4") matched on original row and item code, so the sufficiency
								// check below only sees what is left.
								if(item.getOriginal_rowno() == sellitem.getRowno() && item.getItemcode().equals(sellitem.getItemcode())) {
									double qty = PrecisionUtils.doubleConvert(sellitem.getQty() - item.getQty(), 4);
									sellitem.setQty(qty);
								}
							}
						}
					}
				}
				
				/** 检查销售单数量是否足够换货 **/
				for(OrderSellDetailBean backitem : order.getSell_details()) {
					// Reaching the end of the list without break means no original row matched; a
					// row that matches by number but not by item or unit code fails at once.
					int i = 0;
					for(; i < calc_order.getSell_details().size(); i++) {
						OrderSellDetailBean sellitem = calc_order.getSell_details().get(i);
						if(backitem.getOriginal_rowno() == sellitem.getRowno()) {
							if(backitem.getItemcode().equals(sellitem.getItemcode()) || backitem.getItemcode().equals(sellitem.getUnitcode())){
								break;
							}else{
								throw new ServiceException("50000","行[{0}]商品[{1}]与原单行[{2}]商品不匹配!",new Object[]{backitem.getRowno(),backitem.getItemcode(),backitem.getOriginal_rowno()});
							}
						}
					}
					if(i >= calc_order.getSell_details().size()) {
						throw new ServiceException("50000","行[{0}]商品[{1}]不是原单的商品!",new Object[]{backitem.getRowno(),backitem.getItemcode()});
					}
					OrderSellDetailBean sellitem = calc_order.getSell_details().get(i);
					if(sellitem.getQty() <= 0.00d) {
						throw new ServiceException("50000","行[{0}]商品[{1}]的原单数量已全部退完!",new Object[]{backitem.getRowno(),backitem.getItemcode()});
					}
					// Compared at 4 decimals so float noise in earlier subtractions does not
					// reject an exact full return.
					if(PrecisionUtils.doubleCompare(sellitem.getQty(), backitem.getQty(), 4) < 0) {
						throw new ServiceException("50000","行[{0}]商品[{1}]的原单数量只剩[{2}]不够本次换退!",new Object[]{backitem.getRowno(),backitem.getItemcode(),sellitem.getQty()});
					}
					double qty = PrecisionUtils.doubleConvert(sellitem.getQty() - backitem.getQty(), 4);
					sellitem.setQty(qty);
					
					// 记录换退商品与原始销售行的数量对应关系
					if(StringUtils.isEmpty(calc_order.getExchange_salebillno())) {
						JSONObject json = new JSONObject();
						JSONObject orij = new JSONObject();
						orij.put("qty", backitem.getQty());
						orij.put("itemcode", backitem.getItemcode());
						orij.put("unitcode", backitem.getUnitcode());
						json.put(backitem.getOriginal_rowno()+"", orij);
						backitem.setExchange_salerowno(json.toJSONString());
					}else {
						JSONObject json = new JSONObject();
						JSONObject oj = JSONObject.parseObject(sellitem.getExchange_salerowno());
						for(String key : oj.keySet()) {
							JSONObject ojn = oj.getJSONObject(key);
							JSONObject orij = new JSONObject();
							// Scales each quantity recorded against the original sale by this
							// line's share of the saved full quantity: recorded 6, saved 3,
							// returning 1 gives 2.
							orij.put("qty", PrecisionUtils.doubleConvert(ojn.getDoubleValue("qty") / Double.parseDouble(sellitem.getOriginal_billno()) * backitem.getQty(),4));
							orij.put("itemcode", ojn.getString("itemcode"));
							orij.put("unitcode", ojn.getString("unitcode"));		
							json.put(key, orij);
						}
						backitem.setExchange_salerowno(json.toJSONString());
					}

					// Item, price and counter fields are overwritten from the original sale line,
					// so the exchange bill always follows the sale data rather than what the
					// client sent.
					backitem.setFlag(sellitem.getFlag());
					backitem.setMana_unit(sellitem.getMana_unit());
					backitem.setMarket(sellitem.getMarket());
					backitem.setItemcode(sellitem.getItemcode());
					backitem.setBarcode(sellitem.getBarcode());
					backitem.setUnitcode(sellitem.getUnitcode());
					backitem.setFactor(sellitem.getFactor());
					backitem.setGz(sellitem.getGz());
					// 专柜信息与原销售单保持一致
					backitem.setCounter(sellitem.getCounter());
					backitem.setBrand(sellitem.getBrand());
					backitem.setCategory(sellitem.getCategory());
					backitem.setSupplier(sellitem.getSupplier());
					backitem.setContract(sellitem.getContract());
					backitem.setPoptag(sellitem.getPoptag());
					backitem.setKlm(sellitem.getKlm());			
					backitem.setPrice(sellitem.getPrice());

					// 优惠金额按换退数量分摊
					backitem.setPop_details(null);
					List<OrderSellPopBean> pops = sellitem.getPop_details();
					if(pops != null) {
						List<OrderSellPopBean> backpops = new ArrayList<OrderSellPopBean>();
						backitem.setPop_details(backpops);
						for(OrderSellPopBean pop : pops) {
							if("0".equals(pop.getPop_mode())) {
								double amount = pop.getDiscount_amount();
								double sl = PrecisionUtils.doubleConvert(Double.parseDouble(sellitem.getOriginal_billno()),4);
								OrderSellPopBean backpop = (OrderSellPopBean)pop.clone();
								// Only pop_mode "0" discounts are carried over, prorated by the
								// exchanged share of the full quantity and rounded to 2 places: 30
								// over 3 units returning 1 gives 10.
								backpop.setDiscount_amount(PrecisionUtils.doubleConvert(amount / sl * backitem.getQty(),2));
								backpops.add(backpop);
							}
						}
					}
					backitem.countDiscount();
				}
				// Runs after all lines are rebuilt, since prices and discounts above feed the
				// remaining-pay figure.
				order.calcRemainderPay();
	        }else {
	        	/** 换销单的原始销售单必然是换退单 **/
	        	if(!"4".equalsIgnoreCase(calc_order.getInvoice_type()) || StringUtils.isEmpty(calc_order.getExchange_salebillno()) ) {
	        		throw new ServiceException("50000","[{0}]换销单对应的原单必须是换退单!",new Object[]{order.getBillno()});
	        	}
	        	
	        	/** 换销单和对应换退单指定的原始销售单号必须一致 **/
	        	if(!order.getExchange_salebillno().equalsIgnoreCase(calc_order.getExchange_salebillno())) {
	        		throw new ServiceException("50000","[{0}]换销单和对应换退单指定的原始销售单号不一致!",new Object[]{order.getBillno()});
	        	}
	        	order.setOriginal_billno(oribillno);
	        	
	        	/** 检查换销时是否全部支付 **/
	        	order.calcRemainderPay();
	        	if(order.getRemain_pay() > 0.00d) {
	        		throw new ServiceException("50000","[{0}]换销单数据不完整,支付不足!",new Object[]{order.getBillno()});
	        	}
	        	
	        	/** 根据换退情况计算应该换销的数量 **/
	        	for(OrderSellDetailBean backitem : calc_order.getSell_details()) {
	        		Map<String,Double> allots = new HashMap<String,Double>();
	        		
	        		// 先找到该换退商品对应的所有换销行(一对一,一对多)
	        		for(OrderSellDetailBean item : order.getSell_details()) {
	        			if(item.getOriginal_rowno() == backitem.getRowno() ) {
	        				allots.put(item.getRowno()+"",0.00d);
	        				continue;
	        			}
	        			// A sale row may cover several returned rows through a comma list of row
	        			// numbers in original_rowno_multi.
	        			if(!StringUtils.isEmpty(item.getOriginal_rowno_multi())) {
	        				String[] ss = item.getOriginal_rowno_multi().split(",");
	        				if(Utils.stringArrayContainsKey(ss, backitem.getRowno()+"", false)) {
	        					allots.put(item.getRowno()+"",0.00d);
	        				}
	        			}
	        		}
	        		// Every returned line must be matched by at least one exchange sale row.
	        		if(allots.size() <= 0) {
	        			throw new ServiceException("50000","行[{0}]换退商品未进行换销操作!",new Object[]{backitem.getRowno()});
	        		}
	        		
	        		// 平均分摊换退数量,余数归最后一行
	        		double sl = PrecisionUtils.doubleConvert(backitem.getQty() / allots.size(), 1,0);
	        		double sysl = PrecisionUtils.doubleConvert(backitem.getQty() - sl * (allots.size()-1),1);
	        		int n = 0;
	        		// The last key of this HashMap gets the remainder; which row that is depends
	        		// on hash order, not on row number order.
	        		for(String key:allots.keySet()) {
	        			n++;
	        			if(n == allots.size()) {
	        				allots.put(key, sysl);
	        			}else {
	        				allots.put(key,sl);
	        			}
	        		}
	        		
	        		// 根据分摊换销数量把换销关系记录下来
	        		for(String key:allots.keySet()) {
	        			rowno = Integer.parseInt(key);
	        			for(OrderSellDetailBean item : order.getSell_details()) {
	        				if(item.getRowno() != rowno) continue;
	        				double orisl = allots.get(key);
	        				
	        				// 被退货商品的换销数量进行记录
	        				if(StringUtils.isEmpty(backitem.getExchange_salerowno()) ) {
	        					JSONObject json = new JSONObject();
								JSONObject orij = new JSONObject();
								orij.put("qty", backitem.getQty());
								orij.put("itemcode", backitem.getItemcode());
								orij.put("unitcode", backitem.getUnitcode());
								json.put(backitem.getOriginal_rowno()+"", orij);
								backitem.setExchange_salerowno(json.toJSONString());
	        				}
	        				JSONObject oj = JSONObject.parseObject(backitem.getExchange_salerowno());
	        				
	        				JSONObject json = null;
	        				for(String orirowno : oj.keySet()) {
	        					JSONObject ojn = oj.getJSONObject(orirowno);
	        					json = null;
		        				if(StringUtils.isEmpty(item.getExchange_salerowno())) {
		        					json = new JSONObject();
		        				}else {
		        					json = JSONObject.parseObject(item.getExchange_salerowno());
		        				}
		        				
		        				JSONObject orij = null;
		        				if(!json.containsKey(orirowno)) {
		        					json.put(orirowno,new JSONObject());
		        				}
		        				orij = json.getJSONObject(orirowno);
		        				
		        				// The recorded original quantity is split in proportion to this
		        				// row's allotment: recorded 4, returned 2, allotted 0.5 gives 1;
		        				// it is added to any amount already recorded on the row, so a row
		        				// fed by several returned lines accumulates.
		        				double ysl = PrecisionUtils.doubleConvert(ojn.getDoubleValue("qty") * ( orisl / backitem.getQty() ),4);
		        				orij.put("qty", PrecisionUtils.doubleConvert(orij.getDoubleValue("qty") + ysl,4));
								orij.put("itemcode", ojn.getString("itemcode"));
								orij.put("unitcode", ojn.getString("unitcode"));
								item.setExchange_salerowno(json.toJSONString());
	        				}
	        			}	
	        		}
	        	}
	        }
		}
		
		/** 校验完成取计算订单中的会员数据 **/
		if(!StringUtils.isEmpty(calc_billid) && !StringUtils.isEmpty(order.getConsumers_id()) ) {
	    	Object obj = getOrderCacheData(calc_billid,null);
	    	if(obj == null) {
	    		throw new ServiceException("88888","[{0}]计算数据不存在!",new Object[]{calc_billid});
	    	}
	    	calc_order = (OrderMainBean) obj;
			order.setConsumers_id(calc_order.getConsumers_id());
			order.setConsumers_type(calc_order.getConsumers_type());
			order.setConsumers_cardno(calc_order.getConsumers_cardno());
		}
		else if(StringUtils.isEmpty(order.getConsumers_id())) {
			order.setConsumers_id(calc_order.getConsumers_id());
			order.setConsumers_type(calc_order.getConsumers_type());
			order.setConsumers_cardno(calc_order.getConsumers_cardno());
		}else {
			Map<String,Object> cons_data = null;
			try {
				cons_data = doSearchConsumer(order);
			}catch(Exception ex) {
				throw new ServiceException("10000","查找会员资料失败:{0}",new Object[]{ex.getMessage()});
			}		
			order.setConsumers_data(cons_data);
		}
		
		/** 预览不保存订单 **/
		if(!"PRE".equalsIgnoreCase(calc_mode)) {
			order.setInvoice_status("Y");
			ordersave.saveOrder(order,true);
		}
		
		CalcOutputBean output = new CalcOutputBean();
		output.setBill_detail(order.clearCalcCacheData());
		return output;
	}
}
