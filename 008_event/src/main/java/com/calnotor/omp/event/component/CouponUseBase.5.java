package com.calnotor.omp.event.component;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.calnotor.ocp.common.entity.ServiceResponse;
import com.calnotor.ocp.common.entity.ServiceSession;
import com.calnotor.ocp.common.exception.ServiceException;
import com.calnotor.ocp.common.util.PrecisionUtils;
import com.calnotor.ocp.common.util.StorageUtils;
import com.calnotor.omp.event.calc.CommonCalc;
import com.calnotor.omp.event.entity.calc.EventCalcAllotGroup;
import com.calnotor.omp.event.entity.calc.EventCalcItemGroup;
import com.calnotor.omp.event.entity.order.OrderCopUsesAllotBean;
import com.calnotor.omp.event.entity.order.OrderMainBean;
import com.calnotor.omp.event.entity.order.OrderSellDetailBean;
import com.calnotor.omp.event.entity.order.OrderSellPayBean;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.util.StringUtils;

public class CouponUseBase extends PromotionImpl {

	/**
	 * Spreads one coupon payment over the item groups and their lines, recording each share as a
	 * coupon-use row on the line; returns the part of the payment that could not be placed, 0 when
	 * fully spread. A non-positive payftje means the full pay money is spread.
	 */
	public double calcAllotGroup(OrderSellPayBean pay,double payftje,List<EventCalcAllotGroup> calcallots,OrderMainBean calc_order,String pgroup) {
		boolean nopay = isCouponGainNoPay(calc_order.getGainnopays(),pay.getPaycode(),pay.getCoptype());
		double payje = payftje<=0 ? pay.getMoney() : payftje;
		double ftje = 0;
		String copkey = null;
		
		if(!StringUtils.isEmpty(pay.getCoupon_group()) && !StringUtils.isEmpty(pay.getCoptype())) {
			copkey = pay.getCoupon_group().trim() + "-" + pay.getCoptype().trim();
		}
		
		pay.setAlready_allot(true);
		
		Map<String,Double> rulemap = new HashMap();
		
		double condscale = 0d , syje = 0d;
		//计算总的允许码洋最大构成
		for(int j=0;j<calcallots.size();j++) {
			EventCalcAllotGroup allotgroup = calcallots.get(j);
			
			EventCalcItemGroup calcitems = allotgroup.getItems();
			calcitems.setHjcxje(0d);
			calcitems.setHjcjj(0d); //计算码洋合计
			//计算结余余款总的最大分摊金额
			double maxallotje = 0d;
			for(int i=0; i<calcitems.getItemsCount();i++) {
				OrderSellDetailBean sg = calcitems.getItemsSellBean(i);
				double maxje = 0;	
				double yxcjje = 0;//计算按码洋分摊
				
				//硬编码
				if(!StringUtils.isEmpty(copkey) && !"03".equalsIgnoreCase(pay.getCoupon_group()) ) {
					if(sg.getUse_maxje()!=null && sg.getUse_maxje().containsKey(copkey)) {
						maxje = PrecisionUtils.doubleConvert(sg.getSale_amount() - sg.calcAllotPay());
						// The use_maxje value is comma separated: max amount, rule id, rule max,
						// discount rate, and optionally a policy symbol. The max amount is in
						// original currency, so it is multiplied by the payment rate.
						String[] ss = ((String) sg.getUse_maxje().get(copkey)).split(","); //最大金额，规则ID，最大用劵明，折价率
						double maxuse = PrecisionUtils.doubleConvert(Double.parseDouble(ss[0]) * pay.getRate());
						maxje = PrecisionUtils.doubleConvert(Math.min(maxje ,maxuse));
						CommonCalc.printCalcLog(getLogger(), calc_order.getBillno(), "itemcode,goodsmax,coptype,rulemax,scale,maxje",
									sg.getItemcode(),ss[0],ss[1],ss[2],ss[3],maxje);	
						//如果有劵组规则,折扣率取第一条规则折扣率
						if(condscale <= 0) {
							condscale = Double.parseDouble(ss[3]);
						}
						//劵支付按规则校验使用额度
						String rulekey = ss[1];
						//循环计算当前行明细已分摊过的券按规则作为最大可用额度
						if(sg.getCoupon_uses()!=null && sg.getCoupon_uses().size() > 0) {
							for(OrderCopUsesAllotBean use : sg.getCoupon_uses()) {
								double rate = 1;
								String maprulekey = use.getEvent_id() + "-" + use.getPolicy_id();
								//找到使用这种劵类的配置,获取汇率
								for(OrderSellPayBean paylist : calc_order.getSell_payments()) {
									if(!StringUtils.isEmpty(use.getRownoid()) && !StringUtils.isEmpty(paylist.getRownoid()) && use.getRownoid().equals(paylist.getRownoid())) {
										rate = paylist.getRate();
										break;
									}
								}
								// Earlier uses are turned back into original currency with the
								// rate of the payment that made them, so that rule totals compare
								// in one currency; the rate stays 1 when no payment matches.
								double ybje = PrecisionUtils.doubleConvert(use.getAmount()/rate);
								//要按原币金额来校验
								if(ybje > 0) {
									//相同规则累计优惠原币
									if(rulemap.containsKey(maprulekey)) {
										rulemap.put(maprulekey, PrecisionUtils.doubleConvert(rulemap.get(maprulekey)+ybje));
									} else {
										rulemap.put(maprulekey, ybje);
									}    				
								}
							}
						}
					}else {
						maxje = sg.getSale_amount() - sg.calcAllotPay();
					}
				}else {
					maxje = sg.getSale_amount() - sg.calcAllotPay();
				}	
				maxallotje = PrecisionUtils.doubleConvert(maxallotje + maxje);		
				yxcjje = sg.getSale_amount() - sg.calcAllotPay();//增加码洋合计
				// hjcxje sums each line's allowed share and is the base for the proportional mode;
				// hjcjj sums the full unpaid line amounts and is the base for mode 2.
				calcitems.setHjcxje(PrecisionUtils.doubleConvert(calcitems.getHjcxje()+ Math.min(sg.getSale_amount() - sg.calcAllotPay(),maxje)));
				calcitems.setHjcjj(PrecisionUtils.doubleConvert(calcitems.getHjcjj()+yxcjje));//增加码洋合计
			}
			
			
			allotgroup.setMaxallotje(maxallotje);
			
			//非尽量扣减模式时对商品排序
			if(getCalcConfig().getCouponAllot()!= 1)
				CommonCalc.allotSortItems(calcitems);
			
			//累计最大的可分摊剩余金额
			if(allotgroup.getCxye()> 0)
				syje = PrecisionUtils.doubleConvert(syje + Math.min(allotgroup.getCxye(), maxallotje));
		}
		
		//应付款减去劵的金额即为促销要分摊金额
		syje = PrecisionUtils.doubleConvert(payje - syje);
		syje = syje > 0 ? syje : 0;
		//处理按指定顺序来回分摊
	 	for(int yelt = 0 ; yelt < (nopay ? 3 : 1); yelt++) { 
			double syft = 0;
			for(int n =0;n<calcallots.size();n++) {
				int j =0;			
				if(nopay) {
					// For the point-gain group the first two passes go in list order and the last
					// in reverse; every other group uses the opposite orders.
					if("POINTGAINBASE".equalsIgnoreCase(pgroup)) { //小票积分前两次按正序分摊,最后一次按倒序
						if(yelt ==0 || yelt == 1) {
							j = n;
						}else {
							j = calcallots.size() - 1 - n;
						}
					}else {//前两次按倒序分摊,最后一次按正序
						if(yelt ==0 || yelt == 1) {
							j = calcallots.size() - 1 - n;
						}else {
							j = n;
						}
					}
				}else {
		    		j = calcallots.size() - 1 - n;
		    	}
		    	
				EventCalcAllotGroup allotgroup = calcallots.get(j);
				//分摊每个组的总金额
				double popje = 0;
				//不同支付方式处理
				if(nopay) {
					//不能使用积分按劵组剩余金额抵现，按劵组最大可抵现金额分摊
					if(yelt == 0 || yelt ==1) {
						popje = allotgroup.getCxye();
						if(yelt == 1) {
							popje = PrecisionUtils.doubleConvert(allotgroup.getCxye()-ftje);
						}
					}else {
						popje = PrecisionUtils.doubleConvert(allotgroup.getMaxallotje()-allotgroup.getCxye());
					}
				}else {
					double sy = PrecisionUtils.doubleConvert(syje - syft);
					//计算组应该分摊的比例
					popje = PrecisionUtils.doubleConvert(sy + allotgroup.getCxye());
					//最大金额由组和规则控制
					popje = Math.min(popje, allotgroup.getMaxallotje());
					if(popje>0) {
						// Only the part above the group's own remainder uses up the shared extra
						// syje.
						sy =  popje - allotgroup.getCxye();
						sy = sy < 0 ? 0 : sy;
						syft = PrecisionUtils.doubleConvert(syft + sy);
					}
				}
				//当前支付的劵不能超过剩余金额
				popje =  Math.min(popje, PrecisionUtils.doubleConvert(payje - ftje));	
				if(popje >0) {
	    			double bzje = 0 , bzft = 0 , je = 0; 
	    			EventCalcItemGroup calcitems = allotgroup.getItems();
		    		for(int i=0;i<calcitems.getItemsCount();i++) {
		    			OrderSellDetailBean sg = calcitems.getItemsSellBean(i);
		    			if(popje - bzft <= 0)
		    				break;
		    			
		    			double preje = 0 ,yb = 0;
		    			//第一次重新开始，清理之前已分摊的劵
		    			List<OrderCopUsesAllotBean> coupon_uses = sg.getCoupon_uses();
		    			if(coupon_uses !=null) {
		    				// Removes earlier uses of this same payment from the line, matched by
		    				// rownoid when both sides have one and by pay row number otherwise;
		    				// k-- keeps the index on the next element after removal. The removed
		    				// amount is carried in preje so re-spreading replaces rather than
		    				// adds.
		    				for(int k=0;k<coupon_uses.size();k++) {
		    					OrderCopUsesAllotBean use = coupon_uses.get(k);
		    					if(!StringUtils.isEmpty(pay.getRownoid()) && !StringUtils.isEmpty(use.getRownoid())) {
		    						if(use.getRownoid().equals(pay.getRownoid())){
		    							preje = PrecisionUtils.doubleConvert(preje + use.getAmount());
		    							yb = PrecisionUtils.doubleConvert(yb + use.getOriamount());
		    							coupon_uses.remove(k);
		    							k--;
		    						}
		    					}else {
		    						if(use.getPay_rowno()==pay.getRowno()) {
		    							preje = PrecisionUtils.doubleConvert(preje + use.getAmount());
		    							yb = PrecisionUtils.doubleConvert(yb + use.getOriamount());
		    							coupon_uses.remove(k);
		    							k--;
		    						}
		    					}
		    				}
		    				//清理使用过的优免
			    			if (yb  > 0 && !StringUtils.isEmpty(copkey) 
			    					&& sg.getUse_maxje()!=null && sg.getUse_maxje().containsKey(copkey)) {
								String[] ss  = ((String) sg.getUse_maxje().get(copkey)).split(",");
								String rulekey = ss[1];
								// Gives the removed original amount back to the rule total so the
								// rule cap is not counted twice when the line is re-spread.
								if(rulemap.containsKey(rulekey)) {
									rulemap.put(rulekey, PrecisionUtils.doubleConvert(rulemap.get(rulekey)-yb));
								}
							}
		    			}else {
		    				coupon_uses = new ArrayList<OrderCopUsesAllotBean>();
		    				sg.setCoupon_uses(coupon_uses);
		    			}
		    			
		    			//最大金额由组和规则控制
						double maxje = 0;
						//硬编码
						if(!StringUtils.isEmpty(copkey) && !"03".equalsIgnoreCase(pay.getCoupon_group()) ) {
							if(sg.getUse_maxje()!=null && sg.getUse_maxje().containsKey(copkey)) {
								maxje = PrecisionUtils.doubleConvert(sg.getSale_amount() - sg.calcAllotPay());
								String[] ss = ((String) sg.getUse_maxje().get(copkey)).split(","); //最大金额，规则ID，最大用劵明，折价率
								double maxuse = PrecisionUtils.doubleConvert(Double.parseDouble(ss[0]) * pay.getRate());
								maxje = PrecisionUtils.doubleConvert(Math.min(maxje ,maxuse));
							}else {
								maxje = sg.getSale_amount() - sg.calcAllotPay();
							}	    		
						}else {
							maxje = sg.getSale_amount() - sg.calcAllotPay();
						}    
									
						boolean islastje = false;
						//最后一个商品或第二次分摊时按尾差逻辑处理
		    			if(i != calcitems.getItemsCount() -1 && yelt != 1){
		    				double fz = Math.min(sg.getSale_amount() - sg.calcAllotPay(),maxje);
		    				//按金额比例值分摊
		    				if(getCalcConfig().getCouponAllot() == 0) { 
		    					double sycxje = PrecisionUtils.doubleConvert(calcitems.getHjcxje()-bzje);					    					
		    					double syzbje = PrecisionUtils.doubleConvert(popje-bzft);
		    					bzje = PrecisionUtils.doubleConvert(bzje + fz);
		    					// Mode 0: the line gets its share of what is left in proportion to
		    					// its allowed amount against the allowed amount still unspread;
		    					// e.g. 40 left, fz 10, sycxje 40 gives 10.
		    					je =  PrecisionUtils.doubleConvert(syzbje * (fz / sycxje));
		    					CommonCalc.printCalcLog(getLogger(), calc_order.getBillno(), "allotmode,popje,bzft,itemcode,index,je,fz,syzbje,sycxje",
		    						getCalcConfig().getCouponAllot(),popje,bzft,sg.getItemcode(),i,je,fz,syzbje,sycxje);	
		    					
		    				}else if(getCalcConfig().getCouponAllot() == 1) {//尽量扣减
		    					// Mode 1 fills each line as far as possible, in list order.
		    					je =  Math.min(PrecisionUtils.doubleConvert(popje-bzft),fz);
		    					CommonCalc.printCalcLog(getLogger(), calc_order.getBillno(), "allotmode,popje,bzft,itemcode,index,je,fz",
		    						getCalcConfig().getCouponAllot(),popje,bzft,sg.getItemcode(),i,je,fz);	
		    					
		    				}else if(getCalcConfig().getCouponAllot() == 2) {//分摊金额=((商品码洋/合计码洋)*分摊金额)
		    					double yxcjje = sg.getSale_amount() - sg.calcAllotPay();
		    					if(calcitems.getHjcjj()==0) {
		    						je =  0d;
		    					}else {
		    						// Mode 2 splits popje by unpaid line amount over the group
		    						// total, rounded to 2 places; a zero total gives 0 to avoid
		    						// dividing by zero.
		    						je = PrecisionUtils.doubleConvert(PrecisionUtils.mul(popje,PrecisionUtils.div(yxcjje, calcitems.getHjcjj())),2);
		    					}
		    					
		    					CommonCalc.printCalcLog(getLogger(), calc_order.getBillno(), "allotmode,popje,bzft,itemcode,index,je,yxcjje,hjcjj",
			    						getCalcConfig().getCouponAllot(),popje,bzft,sg.getItemcode(),i,je,yxcjje,calcitems.getHjcjj());
		    				}else{
		    					throw new ServiceException("10000","couponAllot参数无效");
		    				}
		    			}else {
		    				//最后一个金额按尾差
		    				je =  PrecisionUtils.doubleConvert(popje - bzft);
		    				islastje = true;
		    				
		    				CommonCalc.printCalcLog(getLogger(), calc_order.getBillno(), "popje,bzft,itemcode,last,je",
		    						popje,bzft,sg.getItemcode(),i,je);
		    			}	
		    			
		    			//本次增加金额
		    			je = PrecisionUtils.doubleConvert(preje+je);
		    			//转化为原币金额
		    			double ybje = PrecisionUtils.doubleConvert(je / pay.getRate(),6);
		    			String rulekey = null;
		    			
		    			//校验规则
		    			if(!StringUtils.isEmpty(copkey)  && sg.getUse_maxje()!=null &&sg.getUse_maxje().containsKey(copkey)){
		    				String[] ss  = ((String) sg.getUse_maxje().get(copkey)).split(",");
		    				rulekey = ss[1];
		    				double rulemax = Double.parseDouble(ss[2]);
		    				if( ybje > 0 &&  rulemax > 0) {
		    					//记录调整前的原币金额
		    					double oldyb = ybje;
		    					
		    					//按规则剩余金额限制原币金额
			    				if(rulemap.containsKey(rulekey)) {
			    					
			    					// Caps the original-currency amount by what the rule still
			    					// allows: rulemax minus the original amount already booked
			    					// under this rule key, e.g. rulemax 50 with 30 booked leaves
			    					// at most 20.
			    					ybje = PrecisionUtils.doubleConvert(Math.min(ybje, rulemax - rulemap.get(rulekey)),6);
			    				}else {
			    					ybje = PrecisionUtils.doubleConvert(Math.min(ybje, rulemax),6);
			    				}
			    				
			    				//规则使用金额小于按比例计算的金额,认为应被规则抵扣,使用了所有的规则组合券
			    				if(PrecisionUtils.doubleCompare(ybje,oldyb,2) < 0) {
			    					//使用的金额=抵减外币*外币汇率
			    					je = PrecisionUtils.doubleConvert(ybje*pay.getRate());
			    				}else if(!islastje){
			    					//当前是尾差则不需要二次处理了,由尾差一次算好,避免amt1/rate*rate 被减少分
			    					//使用金额由汇率计算
			    					je = PrecisionUtils.doubleConvert(ybje*pay.getRate());
			    				}
		    				}
		    				
		    				//金额不能超过劵最大使用金额
		    				double maxuse = PrecisionUtils.doubleConvert(Double.parseDouble(ss[0]) * pay.getRate());
		    				// Keeps this payment's total on the line within the coupon's max use
		    				// in local currency.
		    				if(je>0 && maxuse > 0 && PrecisionUtils.doubleCompare(je + sg.calcAllotPay(pay), maxuse, 2) > 0) {
	    						je = PrecisionUtils.doubleConvert(maxuse - sg.calcAllotPay(pay),2);
	    						//使用原币金额重新计算
			    				ybje = PrecisionUtils.doubleConvert(je / pay.getRate());
		    				}
		    				//增加1角容差值，不足补全;此处为尾差
	    					if(maxuse-(je + sg.calcAllotPay(pay)) <0.1 && payje-ftje-je>0) {
	    						je = PrecisionUtils.doubleConvert(je + Math.min(maxuse-(je + sg.calcAllotPay(pay)), payje-ftje-je),2);
	    						//使用原币金额重新计算
			    				ybje = PrecisionUtils.doubleConvert(je / pay.getRate());
	    					}
		    			}
		    			
		    			// 当前支付的劵不能超过商品还可用余额，商品已使用金额+当前使用的金额
	    				if(je>0) {
		    				// The line can never be paid beyond its sale amount.
		    				if(sg.getSale_amount() - (sg.calcAllotPay() + je) <0) {
		    					je = PrecisionUtils.doubleConvert(sg.getSale_amount() - sg.calcAllotPay(),2);
		    					//使用原币金额重新计算
			    				ybje = PrecisionUtils.doubleConvert(je / pay.getRate());
		    				}
		    				// 本次分摊不能超过组的分摊金额
		    				if(PrecisionUtils.doubleCompare(je - preje + bzft, popje, 2) > 0) {
		    					je = PrecisionUtils.doubleConvert(popje - bzft + preje,2);
		    					//使用原币金额重新计算
			    				ybje = PrecisionUtils.doubleConvert(je / pay.getRate());
		    				}
	    				}
		    			
		    			if(je>0) {
			    			OrderCopUsesAllotBean use = new OrderCopUsesAllotBean() ;
		    	    		use.setPay_rowno(pay.getRowno());
		    	    		use.setPay_code(pay.getPaycode());
		    	    		use.setCoupon_group(pay.getCoupon_group());
		    	    		use.setCoupon_type(pay.getCoptype());
		    	    		use.setCoupon_class(pay.getCoupon_is_cash());
		    	    		use.setCoupon_depaet(pay.getCoupon_depaet());
		    	    		if(sg.getUse_maxje()!=null && sg.getUse_maxje().containsKey(copkey)) {
		    	    			String[] ss  = ((String) sg.getUse_maxje().get(copkey)).split(",");
		    	    			use.setScale(Double.parseDouble(ss[3]));
		    	    		}else {
		    	    			use.setScale(condscale);
		    	    		}
		    	    		use.setAmount(je);
		    	    		use.setOriamount(ybje);
		    	    		use.setRownoid(pay.getRownoid());
		    	    		use.setRowno(sg.getRowno());	
		    	    		//指定成电子劵才当成使用局部劵
		    	    		if("B".equalsIgnoreCase(pay.getCoupon_group())) {
		    	    			use.setFlag("Y"); //局部劵
		    	    		}	
		    	    		//计算现金支付金额
							if(pay.getCash_cost() > 0 && pay.getMoney() > 0) {
								// The cash cost is apportioned to this use in proportion je /
								// money; it is skipped when either value is not positive.
								double cash_amt = PrecisionUtils.doubleConvert(
										pay.getCash_cost() * je / pay.getMoney(),4,1);
								use.setCash_cost(cash_amt);
							}
		    	    		if(!StringUtils.isEmpty(rulekey)) {
		    	    			// The rule key has the form event-policy, so both parts must parse
		    	    			// as longs.
		    	    			String[] ss = rulekey.split("-");
		    	    			use.setEvent_id(Long.parseLong(ss[0]));
		    	    			use.setPolicy_id(Long.parseLong(ss[1]));
		    	    		}
		    	    		
		    	    		if(!StringUtils.isEmpty(copkey) && sg.getUse_maxje()!=null && sg.getUse_maxje().containsKey(copkey)) {
		    	    			String[] ss  = ((String) sg.getUse_maxje().get(copkey)).split(",");
		    	    			if(ss.length>4) {
		    	    				use.setPolicy_symbol(ss[4]);
		    	    			}
		    	    		}    	    		
		    	    		coupon_uses.add(use);
		    	    		// The use row holds the full amount, but only the newly added part
		    	    		// counts toward bzft and ftje.
		    	    		je = PrecisionUtils.doubleConvert(je - preje);
		    	    		bzft += je;
		    	    		ftje += je;
		    	    		
		    	    		//规则总的优惠
		    	    		if(!StringUtils.isEmpty(rulekey)) {    	    					
		    	    			if(rulemap.containsKey(rulekey)) {
		    	    				rulemap.put(rulekey, PrecisionUtils.doubleConvert(rulemap.get(rulekey)+ybje));
		    	    			}else {
		    	    				rulemap.put(rulekey, ybje);
		    	    			}    				
		    	    		}
		    			}
		    		}
				}
				// Stops as soon as the payment is spread to within 2 decimals.
				if(PrecisionUtils.doubleCompare(payje-ftje,0d,2) <= 0)
	    			break;
				
			}
			
			if(PrecisionUtils.doubleCompare(payje-ftje,0d,2) <= 0)
    			break;
		}
		//返回本次分摊金额
		return PrecisionUtils.doubleConvert(payje - ftje);
	}
	
	public ServiceResponse lock(ServiceSession session,String param) throws Exception {
		return null;
	}

	/**
	 * 消费劵消费处理
	 * @param session
	 * @param jsonparam
	 * @return
	 * @throws Exception
	 */
	public ServiceResponse consume(ServiceSession session,JSONObject jsonparam) throws Exception {
		// Only ServiceException is turned into a failure response; other exceptions reach the
		// caller.
		try {
			if (session == null) {
				return ServiceResponse.buildFailure(session, "50001");
			}
			if (StringUtils.isEmpty(jsonparam)) {
				return ServiceResponse.buildFailure(session, "50003");
			}
			String calc_billid = jsonparam.getString("calc_billid");		
			String billno = jsonparam.getString("billno");
			String channel = jsonparam.getString("channel");
			String type = jsonparam.getString("type");
			// 订单支付信息
			JSONArray array = jsonparam.containsKey("sell_payments") ? (JSONArray) jsonparam.get("sell_payments") : null;
			
			if(array == null && jsonparam.containsKey("bill_detail")) {
				JSONObject billjson = jsonparam.getJSONObject("bill_detail");
				array = billjson.containsKey("sell_payments") ? (JSONArray) billjson.get("sell_payments") : null;
			}
			String transtype = type;
			// A transid, when given, is appended to the type as "type|transid".
			if(!StringUtils.isEmpty(jsonparam.getString("transid"))) {
				transtype+="|"+jsonparam.getString("transid");
			}
			List<OrderSellPayBean> sell_payments = null;
			if (array != null && array.size() > 0) {
				sell_payments = new ArrayList<OrderSellPayBean>();
				for (int i = 0; i < array.size(); i++) {
					sell_payments.add((OrderSellPayBean) StorageUtils.parseBeanObject(array.getJSONObject(i), OrderSellPayBean.class));
				}
			}
			
			ServiceResponse response = ServiceResponse.buildSuccess(null);
			
			List<OrderSellPayBean> sell_pays = doConsume(calc_billid,session.getEnt_id(),billno, channel, 
					transtype, sell_payments, response);
			JSONObject json = new JSONObject();
			json.put("sell_payments",sell_pays);
			response.setData(json);
			
			return response;
		} catch (ServiceException ex) {
			getLogger().error(ex.getMessage(), ex);
			return ServiceResponse.buildFailure(session, ex.getErrorCode(), ex.getMessage(),ex.getErrorArgs());
		}
	}

	/**
	 * A payment counts as an account payment only when consumer id, coupon group and coupon type
	 * are all non-empty.
	 */
	public static boolean isAccountPayment(OrderSellPayBean pay) {
		if (!StringUtils.isEmpty(pay.getConsumers_id()) 
				&& !StringUtils.isEmpty(pay.getCoupon_group())  
				&& !StringUtils.isEmpty(pay.getCoptype()) ) {
			return true;
		}

		return false;
	}
	
	/**
	 * 判断是否为纯客户积分退货异步退款(按接收分发ASYNC_BACK_ACCNT或者有参数)
	 * 
	 * @param calc_order
	 * @return
	 */
	public boolean isOnlyPointKH(OrderMainBean calc_order) {
		if(!isOrderBackOriginal(calc_order)){
			return false;
		}

		if (calc_order.getSell_payments() != null && calc_order.getSell_payments().size()> 0) {
			// The ASYNC_BACK_ACCNT dispatch is accepted before the config check, so it applies
			// even when the setting is "N".
			if("ASYNC_BACK_ACCNT".equals(calc_order.getReceive_dist())){
				return true;
			}
			if("N".equalsIgnoreCase(getCalcConfig().getAllowAsyncBackAccnt())){
				return false;
			}
			boolean only = true;
			for (OrderSellPayBean pay : calc_order.getSell_payments()) {
				// Non-account payments, zero amounts and flag-3 payments whose type differs from
				// their code are ignored.
				if (!isAccountPayment(pay) 
						||  PrecisionUtils.doubleCompare(Math.abs(pay.getAmount()), 0d, 2) <= 0	
						|| ("3".equalsIgnoreCase(pay.getFlag()) && !pay.getPaytype().equals(pay.getPaycode()))) {
					continue;
				}

				// With "Y" every counted payment must have flag 2; with "A" its coupon group must
				// be "01" or "04". One payment that fails gives false.
				if("Y".equalsIgnoreCase(getCalcConfig().getAllowAsyncBackAccnt())) {
					if("2".equalsIgnoreCase(pay.getFlag())){
						only = true;
					}else{
						only = false;
						break;
					}
				}else if("A".equalsIgnoreCase(getCalcConfig().getAllowAsyncBackAccnt())) {
					if("01".equals(pay.getCoupon_group()) || "04".equals(pay.getCoupon_group())){
						only = true;
					}else{
						only = false;
						break;
					}
				}
			}

			// This is also true when no payment was counted.
			return only;
		}

		return false;
	}

	public List<OrderSellPayBean> doConsume(String calc_billid,long ent_id,String billno, String channel, String type, List<OrderSellPayBean> sell_payments,
			Object extobj) throws Exception {
		// Normal consumption starts with an empty account list; the return path passes its own.
		JSONArray accnts = new JSONArray();
		return this.doConsumeBase(calc_billid,ent_id,billno, channel, type, sell_payments,extobj,accnts);
	}
	
	public List<OrderSellPayBean> doConsumeByReturn(String calc_billid,long ent_id,String billno, String channel, 
			String type, List<OrderSellPayBean> sell_payments,
			Object extobj,JSONArray accnts) throws Exception {
		
		return this.doConsumeBase(calc_billid,ent_id,billno, channel, type, sell_payments,extobj,accnts);
	}

}
