package com.calnotor.omp.event.component;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.calnotor.ocp.common.cache.CacheUtils;
import com.calnotor.ocp.common.exception.ServiceException;
import com.calnotor.ocp.common.util.DataUtils;
import com.calnotor.ocp.common.util.PrecisionUtils;
import com.calnotor.ocp.common.util.UniqueID;
import com.calnotor.ocp.common.util.Utils;
import com.calnotor.omp.event.entity.calc.CalcOutputBean;
import com.calnotor.omp.event.entity.calc.CalcOutputCouponUsesBean;
import com.calnotor.omp.event.entity.calc.EventCalcRule;
import com.calnotor.omp.event.entity.order.OrderMainBean;
import com.calnotor.omp.event.entity.order.OrderSellDetailBean;
import com.calnotor.omp.event.entity.order.OrderSellPayBean;
import java.util.ArrayList;
import java.util.List;

import org.springframework.util.StringUtils;

public class CouponUseBase extends PromotionImpl {

	/**
	 * 批量用券支付
	 * @param ordermain 请求订单, 为空时从缓存取计算数据
	 * @param list_sellpay 本次要加入的券支付行
	 * @param array 账户查询结果
	 * @return 计算结果, 含批次号
	 * @throws Exception
	 */
	public CalcOutputBean doPayBatch(String calc_billid, long ent_id, String channel_id,
			String consumers_id, String coupon_group, String coupon_type,
			String accnt_no, String paycode, String status,
			OrderMainBean ordermain,List<OrderSellPayBean> list_sellpay, JSONArray array) throws Exception {

		CalcOutputBean output = new CalcOutputBean();
		OrderMainBean calc_order=null;
		StringBuffer cache_timestamp = new StringBuffer();
		List<OrderSellPayBean> old_pays = new ArrayList<>();
		// For a bean, isEmpty is true only when it is null, so this branch runs whenever a request
		// order is passed.
		if(!StringUtils.isEmpty(ordermain)) {   
			if(!StringUtils.isEmpty(calc_billid)) {
				Object obj = null;
				obj = getOrderCacheData(calc_billid, cache_timestamp);
				if(obj == null) {
					throw new ServiceException("88888",
							"[{0}] 订单计算数据不存在!", new Object[] {calc_billid});
				}
				// With more than one payment in the request, the cached calculation is taken as
				// the base order; with one or none, the request order itself is used.
				if (ordermain.getSell_payments().size() > 1) {
					calc_order=(OrderMainBean) obj;
				} else {
					calc_order=ordermain;
				}
				//老付款
				for (OrderSellPayBean pays : calc_order.getSell_payments()) {
					old_pays.add((OrderSellPayBean) pays.clone());
				}
			} else {
				calc_order=ordermain;
			}
			//用券请求的支付方式
			calc_order.setSell_payments(ordermain.getSell_payments());
			
			//将前面算出来的用券信息重新设置回去
	        for(int i=0;i<calc_order.getSell_details().size();i++) {
	        	// The request may hold fewer detail rows than the calculated order; rows past its
	        	// end keep their own coupon uses.
	        	if (ordermain.getSell_details().size() > i){
		        	calc_order.getSell_details().get(i).setCoupon_uses(ordermain.getSell_details().get(i).getCoupon_uses());
	        	}
	        }
		} else {
			// With no request order, a cached calculation is required, so a missing billid or a
			// missing cache entry both fail with the same error.
			if(StringUtils.isEmpty(calc_billid)){
				throw new ServiceException("88888","[{0}] 订单计算数据不存在!",new Object[] {calc_billid});
			}
			Object obj = null;
			obj = getOrderCacheData(calc_billid, cache_timestamp);
			if(obj == null) {
				throw new ServiceException("88888","[{0}] 订单计算数据不存在!",new Object[] {calc_billid});
			}
			calc_order=(OrderMainBean) obj;
			//老付款
			for (OrderSellPayBean pays : calc_order.getSell_payments()) {
				old_pays.add((OrderSellPayBean) pays.clone());
			}
		}
        //计算场景: 采集
        output.setCalc_scene("COLLECT");
		//计算模式
        String calc_mode = "2";
		output.setCalc_result(calc_mode);
		output.setCalc_mode(calc_mode);

        //找出可以参加的商品优惠计算规则
		for(int i=0;i<calc_order.getSell_details().size();i++) {
			OrderSellDetailBean sellitem = calc_order.getSell_details().get(i);
			
			//商品行号, 触发用券时强制从1开始
			sellitem.setRowno(i+1);
			
			//根据优惠码flag 赋值itemname
			if("9".equals(sellitem.getFlag()) && StringUtils.isEmpty(sellitem.getItemname())) {
			    String name = doSearchYhmName(calc_order, sellitem);
			    if(StringUtils.isEmpty(name))
			        sellitem.setItemname(null);
			    else
			        sellitem.setItemname(name);
			}
			
			//判断此条订单明细是否参与促销活动
			if(!isJoinPromotion(sellitem))
				continue;
			
			//找出针对此订单条目适用的促销规则(POP)
			List<EventCalcRule> itemrules = null;
			//之前计算过规则就直接复用
			if(sellitem.getPop_rules() != null) {
				itemrules = sellitem.getPop_rules();
			}
			else {
	           String[] policygroups = null;
                if(isSpecialItem(calc_order,sellitem)) {
                    
                    //单据类型为4时同时查找积分奖励规则
                    if("4".equalsIgnoreCase(calc_order.getInvoice_type())) {
                        policygroups = buildUseRulePolicyGroup(null, "COUPONUSE_03","POINTGAINBASE","POINTGAIN");
                    } else {
                        policygroups = buildUseRulePolicyGroup(null, "COUPONUSE_03","POINTGAINBASE");
                    }
                    
                    itemrules = doSearchSpecifiedItemPopRule(
                            calc_mode,
                            calc_order, //订单信息
                            sellitem, //需要执行规则查找的商品
                            ordermain.getSell_payments(), //需要执行规则查找的商品该次关联的支付列表
                            output, 
                            null,
                            policygroups);
                    //标识是否查找过规则
                    sellitem.setFinduserule(true);
                    
                } else {
                    
                    policygroups = buildUseRulePolicyGroup(null, "COUPONUSE", "POINTUSE");
                    
                    //按排除方式查找其余优惠规则
                    itemrules = doSearchAllItemPopRuleByExclude(
                            calc_mode,
                            calc_order,  //订单信息
                            sellitem,  //需要执行规则查找的商品
                            ordermain.getSell_payments(),   //需要执行规则查找的商品该次关联的支付列表
                            output, 
                            null,
                            policygroups);
                    //标识是否查找过规则
                    sellitem.setFinduserule(false);
                
                }
				//缓存商品本次计算的规则信息
				sellitem.setPop_rules(itemrules);
			}
		   
			/**
			 * flag为2的明细若除使用规则、VIP和POINTGAINBASE外没有其余优惠，则移除该明细
			 */
			if("2".equals(sellitem.getFlag())) {
				//是否存在其余优惠
				boolean exist = false;
				if(itemrules != null) {
					for(EventCalcRule rule : itemrules) {
						// The use rules, VIP and POINTGAINBASE rules do not count as a real offer;
						// any other rule group keeps the row.
						if(isUseRule(rule.getPolicy().getPgroup()) || ("VIP".equalsIgnoreCase(rule.getPolicy().getPgroup()) || "POINTGAINBASE".equalsIgnoreCase(rule.getPolicy().getPgroup())))
							continue;
						exist = true;
						break;
					}
				}
				if(!exist){
					//商品无任何优惠
					calc_order.getSell_details().remove(i);
					// Removing the current detail shifts later rows down by one, so the index is
					// stepped back to visit the row that now sits at position i.
					i--;
				}
			}
				
		}
		
		// 未参加前置计算
		if (StringUtils.isEmpty(calc_billid)) {
			//先清除采集类优惠
			clearCollectPromotion(calc_mode, calc_order);
	        //进行计算
	        calcPromotion(calc_order,output);
		}

		//存在例外支付时不返回用券信息
		if(isExceptPay(output)) {
			for(OrderSellDetailBean item : calc_order.getSell_details()) {
				item.setCoupon_uses(null);
			}
		}

		//是否真实单据，生成计算缓存数据，用于后继的其他操作
        if(!"NOCACHED".equalsIgnoreCase(calc_order.getBillno()) ) {
            
            if(StringUtils.isEmpty(calc_billid)) {
                calc_billid = setOrderCacheData(null, calc_order.clone(), null);
            }
            if(StringUtils.isEmpty(calc_billid)) {
                throw new ServiceException("10000","订单计算数据缓存失败!",new Object[0]);
            }
            
            //设置记录数据
            output.setCalc_billid(calc_billid);
        }
		
		//存在例外支付，直接返回
		if(isExceptPay(output) ) {
			output.setCalc_result("2");
			return output;
		}

		//清空规则描述, 用券后重新生成
		calc_order.setPop_describe(null);
			
		/** 单据类型为1时为需要的商品补找使用规则 **/
		if("1".equals(calc_order.getInvoice_type())) {
		    for(int i=0;i<calc_order.getSell_details().size();i++) {
	            OrderSellDetailBean sellitem = calc_order.getSell_details().get(i);
	            
	            //判断此条订单明细是否参与促销活动
	            if(!isJoinPromotion(sellitem))
	                continue;
	            
	            //确定要查找的规则组
                String[] policygroups = null;
                if(isSpecialItem(calc_order,sellitem)) {
                    policygroups = buildUseRulePolicyGroup(null, "COUPONUSE_03");
                } else if("Y".equalsIgnoreCase(getCalcConfig().getCalcnofinduserule()) && list_sellpay!=null && list_sellpay.size()>0) {
                    //按本次支付的券组、券种组成规则组
                    List<String> lst = new ArrayList<String>();
                    for(OrderSellPayBean sellpay : list_sellpay) {
                        // Pay lines with no coupon group or type add no group to the search.
                        if(StringUtils.isEmpty(sellpay.getCoupon_group()) || StringUtils.isEmpty(sellpay.getCoptype()))
                            continue;
                        
                        String prefix = "POINTUSE";
                        if("02".equals(sellpay.getCoupon_group()))
                            prefix = "COUPONUSE_" + sellpay.getCoupon_group() + "_" + sellpay.getCoptype();
                        
                        if("07".equals(sellpay.getCoupon_group()))
                            prefix = "POINTUSE_" + sellpay.getCoupon_group() + "_" + sellpay.getCoptype();
                        
                        if(!lst.contains(prefix))
                            lst.add(prefix);
                    }
                    
                    policygroups = lst.toArray(new String[0]);
                } else {
                    policygroups = buildUseRulePolicyGroup(null);
                }
	                
	            //如果是需要重构的商品明细 则寻找规则
	            if(needFindUseRule(sellitem,policygroups)) {
	                List<EventCalcRule> itemrules  = doSearchSpecifiedItemPopRule(
	                        "0",
	                        calc_order,     //订单信息
	                        sellitem,       //需要执行规则查找的商品
	                        calc_order.getSell_payments(),          //需要执行规则查找的商品该次关联的支付列表
	                        output, 
	                        null,
	                        policygroups);
	                
	                //标识是否查找过规则
	                sellitem.setFinduserule(true);
	                    
	                //附加新的使用规则
	                if(itemrules != null) {
	                    attachNewUseRule(sellitem,itemrules, false);
	                }

	            }
	            
	            //flag为7的商品过滤使用规则
                if("7".equals(sellitem.getFlag())) {
                    filterJJGHItemUseRule(sellitem);
                }
	           
	        }
		}

		/****************************************
		 * 采集前置结束.
		 *****************************************/
		// DEBUG 时不清除无效规则
		boolean debug_status = false;
		// "DEBUG" as the pay code only switches off the cleanup of invalid rules; the pay code is
		// then set to null so it does not filter accounts.
		if("DEBUG".equalsIgnoreCase(paycode)) {
            debug_status = true;
            paycode = null;
        }
	
		//未传会员号时取订单会员号
		if(StringUtils.isEmpty(consumers_id) && calc_order != null) {
			consumers_id = calc_order.getConsumers_id();
		}

		if(array != null && array.size() > 0) {//根据券组、券种、支付方式筛选账户并生成用券信息
			try {
		    boolean isReturnBack = false;
		    //退货单触发用券流程
			if(calc_order != null
					&& !"1".equals(calc_order.getInvoice_type())
					&& !StringUtils.isEmpty(calc_order.getOriginal_billno())) {
				isReturnBack = true;
				if(StringUtils.isEmpty(status)) {
					status = "5";
				}
			}
			if(StringUtils.isEmpty(channel_id) && calc_order != null) {
			  channel_id = calc_order.getChannel();
			}
			List<CalcOutputCouponUsesBean> use_list = output.getCoupon_uses();
			if(use_list == null) {
			  use_list = new ArrayList<>();
			  output.setCoupon_uses(use_list);
			}
			for(int i=0;i<array.size();i++) {
			  JSONObject json = array.getJSONObject(i);
				// An account that fails the group, type, pay code or number checks is skipped
				// quietly, since isSingle is false.
				if(!doPreCheckAccnt(json, coupon_group, coupon_type, paycode, accnt_no,false)){
				  continue;
				}
				CalcOutputCouponUsesBean copuse = doInitCalcOut(calc_order, json, false, accnt_no,false);
				if(copuse != null) {
				  for(CalcOutputCouponUsesBean use : use_list) {
					// Matching is on group, type, mode, scope, event id and schedule, and only for
					// accounts with no face value; the balances of such entries are summed.
					if(
					  use.getCoupon_group().equals(copuse.getCoupon_group()) &&
					  use.getCoupon_type().equals(copuse.getCoupon_type()) &&
					  use.getMode().equals(copuse.getMode()) &&
					  use.getUse_scope().equals(copuse.getUse_scope()) &&
					  use.getFace_value() <= 0 &&
					  copuse.getFace_value() <= 0 &&
					  use.getCoupon_event_scd() == copuse.getCoupon_event_scd() &&
					  use.getCoupon_event_id() == copuse.getCoupon_event_id()) {
						 
						use.setBalance(PrecisionUtils.doubleConvert(use.getBalance() + copuse.getBalance()));
						break;
					}
				  } 
				  use_list.add(copuse);
				}
			}
		  } catch (Exception ex) {
			// Any failure while building the account list is rethrown as a single service error
			// that carries the original message.
			getLogger().error(ex.getMessage(), ex);
			throw new ServiceException("10000","查找会员账户失败:{0}",new Object[] {ex.getMessage()});
		  }
		 }
		 
		 //计算场景: 使用
		 output.setCalc_scene("USERULE");
	
		// 分摊账户支付
		allotAccountPay(old_pays, calc_order, output, false);
		 
		 //计算金额
	    calcPromotion(calc_order,output);
		 
	    calcRemainAvailable(calc_order,output.getCoupon_uses());
	 
		// 逐张加入券支付行并重算
		boolean exists = false;
		// Each coupon added to the batch lowers this remaining amount; a coupon is only added
		// while the remaining amount is at least its value.
		Double remain_pay = ordermain.calcRemainderPay();
		//生成批次号
		String batchId="OMP:CBT:" + String.valueOf(UniqueID.getUniqueID()) ; 
		//批次最大张数
		int batchMaxzs = getCalcConfig().getCouponusebatch_maxzs();
        
		if(output.getCoupon_uses() != null) {
			for(CalcOutputCouponUsesBean use : output.getCoupon_uses()) {
				if(use.getAvailable()<=0){
					continue;
				}

				// Each account takes at most one matching pay line per pass, and the loop stops
				// for good once the batch maximum is used up. With a maximum of 3, a fourth
				// matching coupon is not added.
				for(int i=0;i<list_sellpay.size();i++) {
					
					OrderSellPayBean sellpay = list_sellpay.get(i);					
					if(batchMaxzs <= 0){
						break;
					}
					// A concrete account number must match group, type and pay number, and the
					// account must have at least the line amount available.
					if(!StringUtils.isEmpty(accnt_no) && !"0".equals(accnt_no)) {
						if(use.getCoupon_group().equals(sellpay.getCoupon_group()) && 
							use.getCoupon_type().equals(sellpay.getCoptype()) && 
							use.getAccount().equals(sellpay.getPayno()) && 
							use.getAvailable() >= sellpay.getAmount()) {
							exists = true;
							//券行非05类型, 订单剩余应付不小于券金额时加入批次
							if(exists && !sellpay.getPaytype().equals("05") && remain_pay >= sellpay.getAmount()
									&& !sellpay.getPayno().equals("0") && sellpay.getCoupon_group()!=null && sellpay.getCoptype()!=null) {
								// Before each new line is added, the current payments are copied
								// as the "old" set, so the allocation handles only the newly added
								// coupon.
								sellpay.setBatchid(batchId);
								sellpay.setRowno(calc_order.getSell_payments().size()+1);
								List<OrderSellPayBean> sell_payments = new ArrayList<OrderSellPayBean>();
								sell_payments.addAll(calc_order.getSell_payments());
								old_pays=sell_payments;
								calc_order.getSell_payments().add(sellpay);
								allotAccountPay(old_pays,calc_order,output, false);
								calcPromotion(calc_order,output);
								calcRemainAvailable(calc_order, output.getCoupon_uses());
								remain_pay = remain_pay - sellpay.getAmount();
								--batchMaxzs;
							}
							break;
						}
					} else if("0".equalsIgnoreCase(accnt_no)) {
						exists = true;
						if (!exists) {
							String describe = use.getDescribe();
							throw new ServiceException("10000","券[{0}]未找到匹配的使用规则:{1}",new Object[] {accnt_no, describe});
						}
						sellpay.setBatchid(batchId);
						sellpay.setRowno(calc_order.getSell_payments().size()+1);
						List<OrderSellPayBean> sell_payments = new ArrayList<OrderSellPayBean>();
						sell_payments.addAll(calc_order.getSell_payments());
						old_pays=sell_payments;
						calc_order.getSell_payments().add(sellpay);
						allotAccountPay(old_pays,calc_order,output, false);
						calcPromotion(calc_order,output);
						calcRemainAvailable(calc_order, output.getCoupon_uses());
						remain_pay = remain_pay - sellpay.getAmount();
						--batchMaxzs;
					}

				}
			}
		}
		
        /**
         * 清除无效的使用规则
         */
		if(!debug_status) {
            clearInvalidUseRule(calc_order, output.getCoupon_uses(),accnt_no);
		}
		
		output.setSell_payments(calc_order.getSell_payments());
		// 更新计算缓存数据
		calc_billid = setOrderCacheData(calc_billid, calc_order.clone(), cache_timestamp);
		if(StringUtils.isEmpty(calc_billid)) {
			throw new ServiceException("10000","订单用券数据缓存失败!",new Object[0]);
		}
		
		//设置记录数据
		output.setCalc_billid(calc_billid);

		// clearCalcCacheData runs for its effect on the order; the detail it returns is dropped
		// because the bill detail is set to null next.
		output.setBill_detail(calc_order.clearCalcCacheData());
		//后台计算时，不需要分摊信息回传
		output.setBill_detail(null);
		
		//返回批次号
		output.setBatchid(batchId);
		return output;
	}
	
	//组合支付
	private CalcOutputBean doCombinePayment(CalcOutputBean out,OrderMainBean ordermain,String consumers_id,String paycode) {
		String batchId = out.getBatchid();
		List<OrderSellPayBean> list_batchPays = new ArrayList<OrderSellPayBean>();
		double batchPayAmt=0;//批次支付实际金额
		double batchPayMoney=0;//批次支付抵现金额
		
		//倒序遍历，取出同批次的券支付行
		for (int i = out.getSell_payments().size()-1; i >=0; i--) {
			OrderSellPayBean pay = out.getSell_payments().get(i);
			if(batchId.equals(pay.getBatchid())) {
				list_batchPays.add(pay);
				// Sums are rounded to two decimals at each step. For example, 10.005 plus 0 gives
				// 10.01, assuming PrecisionUtils rounds half up.
				batchPayAmt =PrecisionUtils.doubleConvert(PrecisionUtils.add(batchPayAmt, pay.getAmount()),2) ;
				batchPayMoney = PrecisionUtils.doubleConvert(PrecisionUtils.add(batchPayMoney, pay.getMoney()),2) ;
				out.getSell_payments().remove(i);
			}
		}
		
		//生成整批券的合并支付行
		if(list_batchPays!=null && list_batchPays.size()>0) {
			// The batch lines are replaced by one BATCH line whose pay number and row id are the
			// batch id, so the batch can be looked up later.
			OrderSellPayBean sellpay = new OrderSellPayBean();
			sellpay.setAmount(batchPayAmt);
			sellpay.setConsumers_id(consumers_id);
			sellpay.setCoupon_balance(0d);
			sellpay.setFlag("1");
			sellpay.setMoney(batchPayMoney);
			sellpay.setPaycode(paycode);
			sellpay.setPayname("BATCH");
			sellpay.setPayno(batchId);
			sellpay.setPaytype("BATCH");
			sellpay.setRate(1d);
			sellpay.setRownoid(batchId);
			out.getSell_payments().add(sellpay);
			//缓存批次内的券支付行
			CacheUtils.getCacheUtils().putData(batchId, list_batchPays,3600);// 过期时间为1小时
		}
		
		return out;
	}
	
	/**
	 * 校验账户是否与券组、券种、支付方式和券号匹配
	 * @param isSingle 为true时不匹配抛出异常, 否则返回false
	 * @return 是否匹配
	 * @throws Exception
	 */
	public boolean doPreCheckAccnt(JSONObject json,String coupon_group,String coupon_type,String paycode,String accnt_no,boolean isSingle) throws Exception {
        //账户类型判断
		if(!StringUtils.isEmpty(coupon_group)) {
			String[] ss = coupon_group.split(",");
			if(!Utils.stringArrayContainsKey(ss, json.getString("group_id"),true)){
				if(isSingle){
					throw new ServiceException("10000","账户类型不匹配,[{0}]",new Object[]{coupon_group});
				}
				return false;
			}
		}
		//券种判断
		if(!StringUtils.isEmpty(coupon_type) && !"01".equalsIgnoreCase(coupon_group)) {
			String[] ss = coupon_type.split(",");
			if(!Utils.stringArrayContainsKey(ss, json.getString("type_id"),true)){
				if(isSingle) {
					throw new ServiceException("10000","券种不匹配,[{0}]",new Object[]{coupon_type});
				}
				return false;
			}
		}
		//支付方式判断
		if(!StringUtils.isEmpty(paycode) && !StringUtils.isEmpty(json.get("paycode"))) {
			String[] ss = DataUtils.getJsonData(json, "paycode",false,"").split(",");
			if(!Utils.stringArrayContainsKey(ss, paycode,true)){
				if(isSingle){
					throw new ServiceException("10000","支付方式不匹配,[{0}]",new Object[]{paycode});
				}
				return false;
			}
		}
		//二维码/卡号匹配
		String barcode = "";
		if(json.containsKey("barcode") && !StringUtils.isEmpty(json.getString("barcode"))) {
			barcode = json.getString("barcode");
		}

		// For paper balance coupons the number is checked against the cid or the barcode; for all
		// others it is checked against the account number or the barcode.
		if(!StringUtils.isEmpty(accnt_no) && isPaperBalanceCoupon(accnt_no, getCalcConfig())) {//纸质抵扣券按cid或条码校验
			if(!accnt_no.equalsIgnoreCase(json.getString("cid")) && !accnt_no.equalsIgnoreCase(barcode)) {
				if(isSingle) {
					throw new ServiceException("10000","二维码校验失败,[{0}]",new Object[]{accnt_no});
				}
				return false;
			}
		} else if(!StringUtils.isEmpty(accnt_no) && !accnt_no.equalsIgnoreCase(json.getString("accnt_no")) && !accnt_no.equalsIgnoreCase(barcode)) {
			if(isSingle) {
				throw new ServiceException("10000","二维码校验失败,[{0}]",new Object[]{barcode});
			}
			return false;
		}
		return true;
	}

    /**
     * This overload passes false for the trailing flag.
     */
    public CalcOutputCouponUsesBean doInitCalcOut(OrderMainBean calc_order,JSONObject json,boolean isSingle,String accnt_no,boolean includeBenefits) throws Exception {
        return doInitCalcOut(calc_order,json,isSingle,accnt_no,includeBenefits,false);
    }

}
