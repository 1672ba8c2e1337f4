package com.calnotor.omp.event.component;
import com.alibaba.fastjson.JSONObject;
import com.calnotor.ocp.common.util.PrecisionUtils;
import com.calnotor.omp.event.entity.calc.CalcOutputBean;
import com.calnotor.omp.event.entity.calc.CalcOutputGiftBean;
import com.calnotor.omp.event.entity.calc.EventCalcRule;
import com.calnotor.omp.event.entity.order.OrderMainBean;
import com.calnotor.omp.event.entity.order.OrderSellDetailBean;
import com.calnotor.omp.event.entity.order.OrderSellPayBean;
import com.calnotor.omp.event.entity.order.OrderSellPopBean;
import com.calnotor.omp.event.intf.OrderSaveService;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.springframework.util.StringUtils;

public class SaleReturnBase extends PromotionImpl  {
	
	protected void calcBackRemainderPromotin(OrderMainBean calc_order, CalcOutputBean output, boolean nokhzk, OrderMainBean order) throws Exception {
		final List<OrderSellDetailBean> gifts=new ArrayList<OrderSellDetailBean>();
		for(int i=0; i<calc_order.getSell_details().size(); i++){
			OrderSellDetailBean sellitem=calc_order.getSell_details().get(i);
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
				// Flag "0" rows are pulled out into gifts, with their GIFT pops set to the full
				// list amount. The index is stepped back so the next row is not skipped.
				calc_order.getSell_details().remove(i);
				i--;
			}else{
				if(sellitem.getQty() <=0){
					sellitem.setQty(0d);
				}
				List<OrderSellPopBean> pops=sellitem.getPop_details();
				if(pops !=null && pops.size()>0){
					List<Long> poplist=new ArrayList<Long>();
					for(OrderSellPopBean pop : pops){
						if((!"PREFE".equalsIgnoreCase(pop.getPop_policy_group()) || "0".equalsIgnoreCase(pop.getPop_mode()))
								&& !"G".equalsIgnoreCase(pop.getPop_flag())){
							if(sellitem.getQty() <=0){
								pop.setDiscount_amount(0d);
							}
							else if("GRANT".equals(pop.getPop_policy_group()) || "RANDOM".equals(pop.getPop_policy_group())){
								double amount=pop.getDiscount_amount();	
								// Original_billno on a normal row holds a quantity text here, not
								// a bill number, and is used as the original sold qty. Parsing it
								// throws if it is null or not numeric. Rows 78 later clears it, so
								// this only works on the first pass.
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
										// GRANT/RANDOM discounts are prorated to the kept qty only
										// when no returned row points at this row. Example: 30.00
										// over an original qty of 3 with 2 kept gives 20.00.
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
				// Rownos are renumbered 1..n after gift rows are removed. Returned rows match by
				// original_rowno against the row numbers before this step.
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
				String billno=sellitem.getItemcode();
				// Item codes that contain "-" past the first character get the "@SYJH" prefix
				// before the history lookup.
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
					// Each detail of the original order is appended to calc_order so promotions
					// are computed across both orders. Original_billno is set on it so it can be
					// stripped again after calcPromotion. The loop bound grows, so appended rows
					// are visited too. They are not flagged "B", so they reach the extcode branch.
					calc_order.getSell_details().add(sell);
				}
				sellitem.setItemname("场外换购原订单["+ord.getBillno()+"]");
				sellitem.setOrderrule(ord);
			}
		}
		calc_order.calcRemainderPay();
		if(nokhzk)	return;	//策略是不生成卡耗咋,则不需要加入促销
		Map<String,List<OrderSellPopBean>> paydiscountmap =null;
		if(calc_order.getSell_details() !=null && calc_order.getSell_details().size()>0){
			// PAYDISCOUNT pops are keyed by row index before recalculation. They are put back by
			// that same index after the exchange rows are removed. So the surviving rows must keep
			// their positions ahead of any appended gifts.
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
		output.setBack_recalc("BACK");
		output.setCalc_scene("COLLECT");
		output.setCalc_result("2");
		output.setCalc_mode("2");
		// Collect-scene pops are cleared before the collect recalc so they are not counted twice.
		clearCollectPromotion(output.getCalc_mode(),calc_order);
		calcPromotion(calc_order,output);
		
		if(gifts != null && gifts.size()>0 &&
							output.getGifts() !=null && output.getGifts().size()>0){
			// The comparator moves the higher-priced returned gift first only within the same
			// relate value. Every other case returns -1, so the ordering is not symmetric. Relate
			// must be non-null.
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
			int lastgrp=-1;
			double lastcnt=0;
			// Each remaining gift is rebated back onto the order, at most limit_qty of it. For
			// relate "1" a group stops once its running count reaches max_qty. Example: limit 2,
			// gift qty 3 gives a kept qty of 2 and limit 0.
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
			// Every row tagged with original_billno is removed, including any such row present
			// before this call. The index is stepped back after each removal.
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
					// Exchange_salerowno holds JSON keyed by the sold row number, each with
					// itemcode, unitcode and qty. Qty is scaled by returned qty over original qty.
					// Example: 4 sold per 2 original with 1 returned gives 2.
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
						// The key must parse as an integer. It becomes the original rowno on the
						// exchange sale bill.
						item.setOriginal_rowno(Integer.parseInt(key));
						sim_order.getSell_details().add(item);
					}
					backitem.setExchange_salerowno(sellitem.getExchange_salerowno());
					// Only the first calc_order row with a matching rowno is used for each
					// returned item.
					break;
				}
			}
		}
		return sim_order;
	}
	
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
        
        // The back order's payment list is reused by reference, so an added refund pay also
        // appears in back_order.
        order.setSell_payments(back_order.getSell_payments());
        // Any remainder is closed with one refund payment. A supplied pay is reused, with its rate
        // forced to 1 when not positive. Otherwise a new SYTK pay with rate 1 is created. Its
        // rowno is its 1-based position, set after it is added.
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
		// With no type, group must carry the "02-DC" or "02-ZK" prefix. With a type, group must be
		// exactly "02".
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
	
}
