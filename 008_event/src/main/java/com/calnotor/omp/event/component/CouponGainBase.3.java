package com.calnotor.omp.event.component;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.calnotor.ocp.common.entity.AbstractEntityBean;
import com.calnotor.ocp.common.entity.ServiceSession;
import com.calnotor.ocp.common.exception.ServiceException;
import com.calnotor.ocp.common.rest.ServiceRestReflect;
import com.calnotor.ocp.common.util.PrecisionUtils;
import com.calnotor.ocp.common.util.SpringBeanFactory;
import com.calnotor.ocp.common.util.Utils;
import com.calnotor.omp.event.calc.GiftPolicy;
import com.calnotor.omp.event.calc.LimitCheckPolicy;
import com.calnotor.omp.event.calc.LimitCheckPool;
import com.calnotor.omp.event.calc.OrderSceneUtils;
import com.calnotor.omp.event.entity.calc.CalcOutputBean;
import com.calnotor.omp.event.entity.order.OrderAdditionalBean;
import com.calnotor.omp.event.entity.order.OrderCopUsesAllotBean;
import com.calnotor.omp.event.entity.order.OrderMainBean;
import com.calnotor.omp.event.entity.order.OrderSellDetailBean;
import com.calnotor.omp.event.entity.order.OrderSellPayBean;
import com.calnotor.omp.event.entity.order.OrderSellPopBean;
import com.calnotor.omp.event.intf.OrderSaveService;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.springframework.util.StringUtils;

public class CouponGainBase extends PromotionImpl{
	boolean pureAsync=true;
	
    OrderMainBean gainorder;
    JSONArray gainarray;
    boolean gainmode;
    ServiceSession ss;
	
	/**
	 * Gift discounts are cleared first and reallocated after calcPromotion; point precision is
	 * then corrected again because spreading gift discounts across items leaves fractional point
	 * errors.
	 */
	protected void  calcGain(OrderMainBean calc_order,CalcOutputBean output)throws Exception {
		//清空买赠信息
		GiftPolicy giftpolicy=SpringBeanFactory.getBean("PromotionObject_gift",GiftPolicy.class);
		giftpolicy.setCalcConfig(getCalcConfig());
		giftpolicy.cleanGiftDiscount(calc_order);			
		
		//清空原促销结果数据
		calc_order.setGainslist(null);
		for(OrderSellDetailBean sellitem:calc_order.getSell_details())
			sellitem.setCoupon_gains(null);									
		
		//执行促销计算
		calcPromotion(calc_order,output);	
		
		//买赠商品按内部金额汇总均摊方式分摊优惠金额
		giftpolicy.allotGiftDiscount(calc_order);
		
		//因买赠分摊而存在小数点积分误差，需要再次重新矫正一次
		checkOrderPointPrecision(calc_order,output);				
	}
	
	/**
	 * Returns a replacement order only when gains exist and a GAIN limit check applies; PRE mode
	 * uses the direct policy check and other modes use the shared pool. Any failure is rethrown as
	 * a 50000 ServiceException.
	 */
	protected OrderMainBean checkGainLimit(OrderMainBean calc_order,String calc_mode)throws Exception{
		//处理促销规则限量限次---赠送限量
		if(calc_order.getGainslist()!=null && calc_order.getGainslist().size()>0 && needLimitCheck(calc_order,"GAIN")) {
			try{
				OrderMainBean ord=null;
				if("PRE".equalsIgnoreCase(calc_mode))
					ord=LimitCheckPolicy.getInstance().doGainLimit(calc_order,false,null);
				else
					ord=LimitCheckPool.getGainLimitPool().checkPromotionLimit(calc_order,"GAIN",null);
				if(ord==null)
					return null;
				return ord;				
			}catch(Throwable ex){
				throw new ServiceException("50000","限量计算异常:{0}!",ex.getMessage());
			}						
		}	
		
		return null;		
	}
	
	/**
	 * Asynchronous issuing for gainorder, run after a one-second pause. If issuing or consuming
	 * succeeded and a later step throws, it is rolled back: returned orders are reversed again,
	 * other orders re-run gainCoupon with a null array. Errors during that rollback are ignored.
	 */
	public void run(){

		if(gainorder==null)
			return;
			
		// The session is bound to this thread first because the code run below reads it from the
		// thread-local locale.
		ServiceRestReflect.getLocale().set(ss);
		long time = System.currentTimeMillis();
		boolean accnt_ok = false;
		try{			
		    Thread.sleep(1000);
		    if(isOrderBackOriginal(gainorder)) {
	        	CouponUseImpl.getInstance().doReverse(gainorder,null);
	            
				getLogger().info("affirmreturnlog: " + JSON.toJSONString(gainorder.getSell_payments()));	        		
	        	CouponUseImpl.getInstance().doConsume(null,gainorder.getEnt_id(),gainorder.getBillno(), gainorder.getChannel(), "0", gainorder.getSell_payments(),gainorder);
			    accnt_ok=true;

				Map<String, Object> flds = new HashMap<>();
				flds.put("invoice_status", "Y");
				OrderSaveImpl.getInstance().updateOrderFields(gainorder.getEnt_id(), gainorder.getBillno(), flds);		        
	        }else {
	    		accnt_ok=gainCoupon(gainorder, null,gainarray, null);	    		
	    		if(accnt_ok) {
	    			// Invoice status becomes "Y" only if it is empty or counts as a no-gain
	    			// status, so other existing statuses are kept.
	    			if(StringUtils.isEmpty(gainorder.getInvoice_status()) || isOrderStatusNoGain(gainorder.getInvoice_status()))
	    				gainorder.setInvoice_status("Y");
	    			
	    			if(gainmode)
	    				OrderSaveImpl.getInstance().updateGainAllot(gainorder,null);
	    			else
	    				OrderSaveImpl.getInstance().updateGainStatus(gainorder);
	    		}
        	}	        
			}catch(Throwable ex) {
				getLogger().error(ex.getMessage(),ex);

				//记账成功后出现异常,需要冲回
				if(accnt_ok) {
					try {
						if(isOrderBackOriginal(gainorder)) {
				        	CouponUseImpl.getInstance().doReverse(gainorder,null);
				        	return;
				        }
						
						gainCoupon(gainorder,null,null,null);
					}catch(Throwable ex2){};
				}
			}finally{
				// The order scene is always cleared, on success or failure, so the bill is not
				// left locked.
				OrderSceneUtils.clearOrderScene(gainorder.getBillno());
			    getLogger().info("ASYNC GAIN OrderNo:" + gainorder.getBillno() + ", ELAPSED:"+(System.currentTimeMillis() - time)+" ms");
			}					
	}
	
	/**
	 * Merges the incoming order with a cached calculation, or uses the incoming order alone,
	 * validates it, takes the per-bill scene lock, works out gains and saves. The returned order
	 * has haveprocess "GAIN" when gain had already run or the order was already saved.
	 */
	protected OrderMainBean saveGainOrder(OrderMainBean order,String calc_mode,String calc_billid,CalcOutputBean output)throws Exception {
		OrderMainBean calc_order=null;
		
		OrderSaveService ordersave=OrderSaveImpl.getInstance();
		
		StringBuffer cache_timestamp=new StringBuffer();
		
		// A non-empty calc_billid other than "AGAIN" means a cached calculation result is reused
		// and merged with the incoming order; otherwise the incoming order itself is validated and
		// used.
		if(!StringUtils.isEmpty(calc_billid) && !"AGAIN".equalsIgnoreCase(calc_billid)){
			//从缓存中获取数据
			Object obj=getOrderCacheData(calc_billid,cache_timestamp);

			//用id找不到缓存的计算结果
			if(obj==null)
				throw new ServiceException("88888","[{0}] 订单计算数据不存在!",calc_billid);
			calc_order=(OrderMainBean)obj;										
												
			//合并两笔订单,以最新的主单数据为准,检查明细行数与payway如果有增删行,需同步
			if(order!=null) {
				// The transaction id always comes from the newest order, even when it has no bill
				// number.
				calc_order.setOrder_transid(order.getOrder_transid());						
				
				if(!StringUtils.isEmpty(order.getBillno())) {
					//修正原订单号
					if(StringUtils.isEmpty(calc_order.getBillno()) || "0".equals(calc_order.getBillno()))
						calc_order.setBillno(order.getBillno());						
																
					//这两个数据需要在计算端记账时使用 
					calc_order.setSswr_overage(order.getSswr_overage());
					calc_order.setChange_pay(order.getChange_pay());
					
					if(!StringUtils.isEmpty(order.getChannel())) {
						AbstractEntityBean.validateBean(order);
											
						//校验一些订单数据是否与原订单一致(计算请求带过来的数据不是很可靠)
						if(!validateOrderMain(calc_order,order)) 
							throw new ServiceException("50000","[{0}] 订单数据与计算数据不匹配! {1}",order.getBillno(),checkOrderDataDiff(order,calc_order));	
					}
				}

				//收银明细按顺序比较
				if(order.getSell_details()!=null && order.getSell_details().size()>0) {
			        validateSellDetails(order.getSell_details());
			        for(int i=0;i<order.getSell_details().size();i++) {
			        	OrderSellDetailBean sellitem=order.getSell_details().get(i);

			        	//计算数据中存在对应行时逐项合并,否则追加新行
			        	if(calc_order.getSell_details()!=null && i<calc_order.getSell_details().size()) {
			        		OrderSellDetailBean item=calc_order.getSell_details().get(i);
			        		
			        		//进出单以第二次传递的实际数据为准(价格),其余为原单计算的结果
			        		if("0".equals(sellitem.getFlag()) && "0".equals(item.getFlag())) {
			        			item.setPrice(sellitem.getPrice());
			        			item.setQty(sellitem.getQty());
			        			
			        			if(item.getPop_details()!=null  && item.getPop_details().size()>0)
			        				item.getPop_details().get(0).setPop_qty(item.getQty());
			        	        item.countDiscount();
			        		}
			        		
			        		//如果行有效数据不一致则抛出异常
			        		if(!sellitem.getFlag().equals(item.getFlag()) ||
			        		   !sellitem.getItemcode().equals(item.getItemcode()) ||
			        		   PrecisionUtils.doubleCompare(sellitem.getQty(),item.getQty(),4)!=0 ||
			        		   PrecisionUtils.doubleCompare(sellitem.getPrice(),item.getPrice(),2)!=0) 
			        			throw new ServiceException("50000","[{0}]订单第[{1}]行商品数据({2})与计算数据({3})不匹配!",order.getBillno(),i+1,sellitem.getSale_amount(),item.getSale_amount());	
			        		
			        		//新订单带有用券分摊时以新数据为准
			        		if(sellitem.getCoupon_uses()!=null && sellitem.getCoupon_uses().size()>0) {			        						        						        				        		
			        			List<OrderCopUsesAllotBean> notAffirm=new ArrayList<OrderCopUsesAllotBean>();
				        		//invoice_type为1时保留原行中新数据未带的或未确认的用券
					        	if(item.getCoupon_uses()!=null && item.getCoupon_uses().size()>0 && "1".equalsIgnoreCase(calc_order.getInvoice_type())) {		
									for(int k=0;k<item.getCoupon_uses().size();k++ ) {
										OrderCopUsesAllotBean use=item.getCoupon_uses().get(k);
										
										boolean isadd=false;
										String rid=use.getRownoid();
										if(!StringUtils.isEmpty(rid)) {	
											isadd=true;
											for(int n=0;n<sellitem.getCoupon_uses().size();n++)
												if(rid.equalsIgnoreCase(sellitem.getCoupon_uses().get(n).getRownoid()))
													{isadd=false;break;}
										}else if(!"Y".equalsIgnoreCase(use.getFlag()))
											isadd=true;
										if(isadd)
											notAffirm.add(use);
									}								
				        		}
				        		item.setCoupon_uses(sellitem.getCoupon_uses());
				        		if(notAffirm!=null && notAffirm.size()>0)
				        			item.getCoupon_uses().addAll(notAffirm);
			        		}                         	
			        		
			        		//AEONCOUPON类型的赠送促销规则需要单独特殊处理
			        		if(sellitem.getPop_details()!=null && sellitem.getPop_details().size()>0) {
			        			//删除老记录
			        			for(int k=0;item.getPop_details()!=null && k<item.getPop_details().size();k++) {	   
			        				if(item.getPop_details().get(k).getPop_policy_group().equals("AEONCOUPON")) {
			        					// The index steps back after removal because the list
			        					// shifts left; without it the element after a removed
			        					// AEONCOUPON entry would be skipped.
			        					item.getPop_details().remove(k);
			        					k--;
			        				}
			        			}
			        			//增加新记录
			        			for(int k=0;k<sellitem.getPop_details().size();k++) {	   
			        				if(sellitem.getPop_details().get(k).getPop_policy_group().equals("AEONCOUPON")) {
			        					if(item.getPop_details()==null)
			        						item.setPop_details(new ArrayList<OrderSellPopBean>());
			        					item.getPop_details().add(sellitem.getPop_details().get(k));
					        	        item.countDiscount();
			        				}
			        			}			        			
			        		}
			        		
			        		//行号也需要以新订单为准,第二次传进来的可能会少
			        		item.setRowno(i+1);
			        	}else {
			        		List<OrderSellDetailBean> items=calc_order.getSell_details();
			        		
			        		sellitem.setRowno(i+1);
			        		items.add(sellitem);
			        	}
			        }	

			        //第二次传进来的明细可能会少,删除不要
			        if(calc_order.getSell_details().size()>order.getSell_details().size()) {
			        	// Removing at i and then decrementing i keeps i pinned at the first
			        	// surplus index, so each pass drops one trailing row until the calculated
			        	// lines are no longer than the incoming ones.
			        	for(int i=order.getSell_details().size();i<calc_order.getSell_details().size();i++) {
			        		calc_order.getSell_details().remove(i);
			        		i--;
			        	}
			        }
				}
				
				//支付明细按rownoid比较
				if(order.getSell_payments()!=null && order.getSell_payments().size()>0) {
			        validateSellPayments(order.getSell_payments());
			        for(int i=0;i<order.getSell_payments().size();i++) {
			        	OrderSellPayBean sellpay=order.getSell_payments().get(i);
			        	
			        	boolean lexist=false;
			        	int rowno=0;
			        	OrderSellPayBean pay=new OrderSellPayBean();
			        	if(calc_order.getSell_payments()!=null) {
				        	for (int kk=0;kk<calc_order.getSell_payments().size();kk++) {
				        		// A payment without a rownoid can never match an existing one, so
				        		// it always falls through to the append branch.
				        		if(StringUtils.isEmpty(sellpay.getRownoid()))
				        			break;
				        		if(!StringUtils.isEmpty(calc_order.getSell_payments().get(kk).getRownoid()) && calc_order.getSell_payments().get(kk).getRownoid().equals(sellpay.getRownoid())) {
				        			lexist=true;							        				
				        			pay=calc_order.getSell_payments().get(kk);
				        			rowno=kk;
				        			break;
				        		}
				        		
							}
			        	}
			        	//原数据存在则需要比较项信息，不存在需要增加
			        	if(lexist) {
			        		if(!sellpay.getFlag().equals(pay.getFlag()) ||
			        		   !sellpay.getPaytype().equals(pay.getPaytype()) ||
			        		   !sellpay.getPaycode().equals(pay.getPaycode())) 
			        			throw new ServiceException("50000","[{0}]订单第[{1}]行支付数据与计算数据不匹配!",order.getBillno(),i+1);
			        		
			        		//原为没有金额的支付或KH类支付,以新数据替换
			        		if(PrecisionUtils.doubleCompare(Math.abs(pay.getAmount()),0.0,2)==0 || pay.getPaytype().endsWith("KH") ) {
			        			calc_order.getSell_payments().set(rowno, sellpay);
			        		}else
			        			if(PrecisionUtils.doubleCompare(sellpay.getAmount(),pay.getAmount(),2)!=0 ||
			        			   PrecisionUtils.doubleCompare(sellpay.getMoney(),pay.getMoney(),2)!=0) 
			        				throw new ServiceException("50000","[{0}]订单第[{1}]行支付数据与计算数据不匹配!",order.getBillno(),i+1);	
			        	}else {
			        		List<OrderSellPayBean> pays=calc_order.getSell_payments();
			        		if(pays==null) {
			        			pays=new ArrayList<OrderSellPayBean>();
			        			calc_order.setSell_payments(pays);
			        		}
			        		pays.add(sellpay);
			        	}	
			        }
			        
	        		// Payment rows are renumbered 1..n after merging so appended rows get
	        		// contiguous numbers; the pay_rowno links set before saving depend on this
	        		// numbering.
	        		int rowno=1;
			        for(OrderSellPayBean sellpay:calc_order.getSell_payments()) 
	        			sellpay.setRowno(rowno++);
				}						
			}
		}else {
			if(order==null)
		        throw new ServiceException("50000","订单数据为空");
			
			AbstractEntityBean.validateBean(order);

	        if(order.getSell_details()!=null && order.getSell_details().size()>0)
		        validateSellDetails(order.getSell_details());
	        else
				throw new ServiceException("50004","{0} [{1}] is empty","","sell_details");
	        
	        if(order.getSell_payments()!=null)
	        	validateSellPayments(order.getSell_payments());

			calc_order=order;			
		}
		
		findPayScopeGainRule(calc_mode,calc_order,output);
		
		//默认没有进行过计算的赠券返回
		calc_order.setHaveprocess(null);			        
		// PRE mode only previews: it returns before the bill number check, the payment check, the
		// lock and saving.
		if("PRE".equalsIgnoreCase(calc_mode))
			return calc_order;
		if(StringUtils.isEmpty(calc_order.getBillno()) || "0".equals(calc_order.getBillno())) 
			throw new ServiceException("10000","[{0}]计算数据的订单号无效!",calc_billid);
		
		//校验数据是否完整,需要与支付匹配上
		calc_order.calcRemainderPay();
		// A remaining payment above 0.00 means the payments do not cover the order, so saving is
		// refused.
		if(PrecisionUtils.doubleCompare(calc_order.getRemain_pay(),0.0,2)>0)
			{
				getLogger().info("Breakpoint: "+JSON.toJSONString(calc_order));
				throw new ServiceException("50000", "[{0}]订单数据不完整,支付不足(支付:{1},剩余:{2})!", calc_order.getBillno(),PrecisionUtils.doubleConvert(calc_order.getFact_pay()-calc_order.getFact_overage()),calc_order.getRemain_pay());
			}			
		calc_order.validateAllotPay();
		
		boolean needcheck=true;	
		OrderMainBean existorder=null;
    	//计算端的保留流水模式下，如果交易ID不一致，则更新
    	if(getCalcConfig().isSafereversemode()) {
	    	if(!StringUtils.isEmpty(calc_order.getOrder_transid())) {
		    	existorder=ordersave.checkOrderBeanExist(calc_order.getEnt_id(),calc_order.getBillno(),calc_order.getMarket());
		    	if(existorder!=null && !calc_order.getOrder_transid().equals(existorder.getOrder_transid())) {
					Map<String, Object> flds = new HashMap<>();
					flds.put("order_transid", calc_order.getOrder_transid());
					flds.put("reverse_transid", "");		        
					ordersave.updateOrderFields(calc_order.getEnt_id(),calc_order.getBillno(),flds);		        
		    	}
				needcheck=false;
	    	}
    	}
    	
		//获取进程锁，防止在已经计算，或正在记账,或在后台计算时隔离状态下，再启动计算
		Object flag=OrderSceneUtils.getOrderCurrentScene(calc_order.getBillno());    				
		if("GAIN".equalsIgnoreCase((String)flag)) {
			calc_order.setHaveprocess("GAIN");
			return calc_order;
		}else
			if(!StringUtils.isEmpty(flag) && !flag.toString().equalsIgnoreCase("REVERSE-END"))
				throw new ServiceException("10000","[{0}]订单已有[{1}]进程执行中,请稍后重试返券!",calc_order.getBillno(),flag);												
		// From here on every exit must clear or keep the scene on purpose; the catch below clears
		// it so a failed save does not block later retries.
		OrderSceneUtils.setOrderScene(calc_order.getBillno(), "GAIN");	
		try {
    		if(needcheck)
    			existorder=ordersave.checkOrderBeanExist(calc_order.getEnt_id(),calc_order.getBillno(),calc_order.getMarket());
			if(existorder!=null) {
				//已存储的订单与现在带进来的计算数据不吻合,不允许返券
				if(!validateOrderMain(calc_order,existorder) || PrecisionUtils.doubleCompare(calc_order.getOught_pay(),existorder.getOught_pay(),2)!=0)
					throw new ServiceException("50000","[{0}]订单数据与已保存数据不匹配! {1}",calc_order.getBillno(),!validateOrderMain(calc_order,existorder)?checkOrderDataDiff(existorder,calc_order):"[ought_pay]值不匹配！");	

				//已存在数据并一致,直接回填是否单据发券状态
				OrderSceneUtils.clearOrderScene(calc_order.getBillno());
				calc_order.setHaveprocess("GAIN");
				return calc_order;
			}

			calc_order.setSell_additional(null);        
			if(needCalcGain(calc_order)) {  
				//发券结果假设为N,一定要计算成功,否则抛出异常,这里只为状态判断用
				calc_order.setInvoice_status("N");
	        	
				//清空原赠券结果数据
				calc_order.setGainslist(null);
				for(OrderSellDetailBean sellitem:calc_order.getSell_details())
					sellitem.setCoupon_gains(null);		
					
				if(pureAsync) {
					//执行促销计算
					calcGain(calc_order,output);	
	        		
					//处理促销规则限量限次---赠送限量
					OrderMainBean ord=checkGainLimit(calc_order,calc_mode);
					if(ord!=null)
						calc_order=ord;														
							
					//可以发券了,末尾只是以memo(json)形式保存了要发券的草稿信息
				    JSONArray array=buildGainCoupon(calc_order,output);		
					if(array!=null && array.size()>0) {
				        List<OrderAdditionalBean> selladds=new ArrayList<OrderAdditionalBean>();
				        calc_order.setSell_additional(selladds);
					    for(int i=0;i<array.size();i++) {
					    	JSONObject json=array.getJSONObject(i);
					    	OrderAdditionalBean add=new OrderAdditionalBean();
					    	add.setAddkey("GAIN");
					    	add.setMemo(json.toJSONString());					    	
					    	selladds.add(add);
					    	System.out.println("memo:"+add.getMemo());
					    }
					}							
				}
			}else
				calc_order.setInvoice_status("Y");	

			//计算的结果放入缓存中保存
			if(pureAsync) {
				// A clone goes into the cache so later changes to calc_order, such as clearing
				// sell_additional after the save, do not alter the cached result.
				calc_billid=setOrderCacheData(calc_billid,calc_order.clone(),cache_timestamp);
				OrderSceneUtils.setGainFinish(calc_order.getBillno(), "GAIN");
			}
			
			if(calc_order.getSell_payments()!=null) {
				// Coupon uses are tied to their payment by matching rownoid without regard to
				// case, and take that payment's renumbered rowno before the order is saved.
				for(OrderSellPayBean pay:calc_order.getSell_payments()){
					if(StringUtils.isEmpty(pay.getRownoid()))
						continue;
					for(OrderSellDetailBean det:calc_order.getSell_details()) {
						if(det.getCoupon_uses()!=null) {
							for(OrderCopUsesAllotBean uses:det.getCoupon_uses())
								if(pay.getRownoid().equalsIgnoreCase(uses.getRownoid()))
									uses.setPay_rowno(pay.getRowno());
						}
					}
				}
			}
			ordersave.saveOrder(calc_order,true);
	        
			//清除可能存在的一些临时属性数据
			calc_order.setSell_additional(null);

			//处理促销规则限量限次---COLLECT限量确认
			if(needLimitCheck(calc_order,"COLLECT"))
				LimitCheckPolicy.getInstance().affirmPromotionLimit(calc_order.getEnt_id(),calc_billid,calc_order.getBillno(),calc_order.isLimit_onlyinmarket());   
			
			return calc_order;
		}catch(Exception ex) {
			getLogger().error(ex.getMessage(),ex);
			OrderSceneUtils.clearOrderScene(calc_order.getBillno());
			throw new ServiceException("50000","[{0}]订单保存失败！异常:{1},{2}",calc_order.getBillno(),ex.getMessage(),Utils.getLastExceptionMessage(ex));
		}
	}
	
}
