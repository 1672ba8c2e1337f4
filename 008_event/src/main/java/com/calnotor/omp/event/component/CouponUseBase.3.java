package com.calnotor.omp.event.component;
import com.calnotor.ocp.common.language.MessageSourceHelper;
import com.calnotor.ocp.common.util.PrecisionUtils;
import com.calnotor.ocp.common.util.UniqueID;
import com.calnotor.omp.event.entity.calc.CalcOutputBean;
import com.calnotor.omp.event.entity.calc.CalcOutputCouponUsesBean;
import com.calnotor.omp.event.entity.calc.EventCalcAllotGroup;
import com.calnotor.omp.event.entity.calc.EventCalcItemGroup;
import com.calnotor.omp.event.entity.calc.EventCalcRule;
import com.calnotor.omp.event.entity.order.OrderCopUsesAllotBean;
import com.calnotor.omp.event.entity.order.OrderMainBean;
import com.calnotor.omp.event.entity.order.OrderSellDetailBean;
import com.calnotor.omp.event.entity.order.OrderSellPayBean;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.springframework.util.StringUtils;

/**
 * Base for coupon/account payment handling on top of PromotionImpl: spreads the amount each
 * account payment row covers across sale items and works out what each coupon can still offer.
 */
public class CouponUseBase extends PromotionImpl{

	/**
	 * 为支付分摊金额优惠金额
	 * @param old_pays
	 * @param calc_order
	 * @param calc_out
	 * @param allotye
	 * @throws Exception
	 */
	public void allotAccountPay(List<OrderSellPayBean> old_pays,OrderMainBean calc_order,CalcOutputBean calc_out,boolean allotye) throws Exception
	{
		List<Map<String,String>> keeps = new ArrayList<Map<String,String>>();
		
		//生成每个支付账号唯一key
		if (calc_order.getSell_payments() != null)
		{
			for (int i = 0; i < calc_order.getSell_payments().size();i++)
			{
				// A payment row without a rownoid gets a fresh unique id, so later matching by
				// rownoid always has a key for the current rows.
				if (StringUtils.isEmpty(calc_order.getSell_payments().get(i).getRownoid()))calc_order.getSell_payments().get(i).setRownoid(String.valueOf(UniqueID.getUniqueID()));
				
				OrderSellPayBean pay = calc_order.getSell_payments().get(i);				
				
				// Only rows at the same index are compared, so old and new payments must keep
				// their order. Group "05" rows are never kept, so their earlier split is not
				// reused.
				if (!"05".equals(pay.getCoupon_group()) && old_pays != null && i < old_pays.size())
				{
					OrderSellPayBean oldpay = old_pays.get(i);
					
					// A row counts as unchanged only if id, paycode, group, type, consumer, payno
					// and both amounts (to 2 decimals) all match. Two empty strings count as
					// equal; one empty and one set do not.
					if (pay.getRownoid().equals(oldpay.getRownoid()) &&
						pay.getPaycode().equals(oldpay.getPaycode()) &&
						(!StringUtils.isEmpty(pay.getCoupon_group()) && pay.getCoupon_group().equals(oldpay.getCoupon_group()) || StringUtils.isEmpty(pay.getCoupon_group()) && StringUtils.isEmpty(oldpay.getCoupon_group()))&&
						(!StringUtils.isEmpty(pay.getCoptype()) && pay.getCoptype().equals(oldpay.getCoptype())|| StringUtils.isEmpty(pay.getCoptype()) && StringUtils.isEmpty(oldpay.getCoptype())) &&
						(!StringUtils.isEmpty(pay.getConsumers_id()) && pay.getConsumers_id().equals(oldpay.getConsumers_id()) || StringUtils.isEmpty(pay.getConsumers_id()) && StringUtils.isEmpty(oldpay.getConsumers_id()))&&
						(!StringUtils.isEmpty(pay.getPayno()) && pay.getPayno().equals(oldpay.getPayno()) || StringUtils.isEmpty(pay.getPayno()) && StringUtils.isEmpty(oldpay.getPayno())) &&
						PrecisionUtils.doubleCompare(pay.getAmount(), oldpay.getAmount(),2) ==0 && PrecisionUtils.doubleCompare(pay.getMoney(), oldpay.getMoney(),2) == 0)
					{
						// An unchanged row carries over its earlier overage and overpay, so the
						// split is not redone.
						pay.setOverage(oldpay.getOverage());
						pay.setOverpay(oldpay.getOverpay());
						
						Map<String,String> map = new HashMap<String,String>();
						
						map.put("pay_rowno", String.valueOf(pay.getRowno()));
						map.put("rownoid", pay.getRownoid());
						
						keeps.add(map);
					} else
					{
						// At the first changed row, matching stops unless invoice_type is "4".
						// Every later row is then treated as new, even if it matches its old row.
						if (!calc_order.getInvoice_type().equals("4"))
							break;
					}
				}
			}
		}
		
	    //剔除已经不存在的使用优惠券记录
	    for (OrderSellDetailBean sellitem : calc_order.getSell_details())
	    {
	    	//对于空的使用优惠券,无需处理
	    	List<OrderCopUsesAllotBean> uses = sellitem.getCoupon_uses(); 
	    	if (uses == null)
	    		continue;
	    	
	    	// The index walks back after a removal, so the next element is not skipped.
	    	for (int i = 0; i < uses.size(); i++)
	    	{
	    		OrderCopUsesAllotBean allot = uses.get(i);
	    		
	    		//没有优惠券类别的指定账户/券不处理
	    		if (StringUtils.isEmpty(allot.getCoupon_group()) || StringUtils.isEmpty(allot.getCoupon_type())
	    				|| "05".equals(allot.getCoupon_group()))
	    			continue;
	    		
	    		//新原始支付行对应老原始支付行如果支持找赠,则跳过
	    		if (old_pays != null)
	    		{
		    		OrderSellPayBean lastpay = null;
		    		
		    		for (OrderSellPayBean pay : old_pays)
		    		{
		    			// Old rows without a rownoid are matched by pay_rowno, and the others by
		    			// rownoid. allot.getRownoid() must be non-null when the old row has one.
		    			if (StringUtils.isEmpty(pay.getRownoid()))
		    			{
		    				//老支付行没有唯一key
		    				if (allot.getPay_rowno() == pay.getRowno())lastpay = pay;
		    			} else
		    			{
		    				if (allot.getRownoid().equals(pay.getRownoid()))
		    				{
		    					lastpay = pay;
		    				}
		    			}
		    			
		    			if (lastpay != null)
							break;							    			
		    		}
		    		
		    		//老原始支付行赠送金额等于原始支付行本身的金额
		    		if (lastpay != null)
		    		{
		    			// Allocations that come from a gain row of the old payments are left in
		    			// place.
		    			if (PromotionImpl.isGainPayDetail(lastpay))
		    				continue;
		    		}
	    		}
	    		
	    		boolean exist = false;
	    		
	    		//找不到老支付行
	    		for (Map<String,String> map : keeps)
	    		{
    				// An allocation with no rownoid is matched to kept rows by row number. This
    				// assumes every kept map holds a numeric pay_rowno.
    				if (StringUtils.isEmpty(allot.getRownoid()))
    				{
    					if (allot.getPay_rowno() == Integer.parseInt(map.get("pay_rowno")))exist = true;
    				}
    				else
    				{
    					if (allot.getRownoid().equals(map.get("rownoid")))
    					{
    						exist = true;
    					}
    				}
    				
    				if (exist)
    					break;		    			
	    		}
	    		
	    		//直接删除
	    		if (!exist)
	    		{
	    			// Allocations with no kept payment row behind them are dropped, so they get
	    			// rebuilt from the current payments.
	    			uses.remove(i);
	    			i--;
	    		}
	    	}
	    }
	    
	    //原账户中不需要分摊的,标记已分摊
	    if (calc_order.getSell_payments() != null)
	    {
	    	for (OrderSellPayBean pay : calc_order.getSell_payments())
	    	{
	    		boolean exist = false;
	    		
	    		//找不到老支付行
	    		for (Map<String,String> map : keeps)
	    		{
    				if (StringUtils.isEmpty(pay.getRownoid()))
    				{
    					if (pay.getRowno() == Integer.parseInt(map.get("pay_rowno")))exist = true;
    				}
    				else
    				{
    					if (pay.getRownoid().equals(map.get("rownoid")))
    					{
    						exist = true;
    					}
    				}
    				
    				if (exist)
    					break;		    			
	    		}
	    		
	    		if (exist)
	    		{
	    			// Kept rows are marked as allocated and skip the split below. All other rows
	    			// are reset to false, so an old true flag never survives.
	    			pay.setAlready_allot(true);
	    		} else
	    		{
	    			pay.setAlready_allot(false);
	    		}
	    	}
	    }
	    
		//计算分摊到支付账户的优惠金额(一个账户的支付金额可能同时参加多种优惠类别，所以得按优惠类别分别处理)
	    if (calc_order.getSell_payments() != null)
	    {
	    	// Running total of net paid money (money minus overage) of the rows handled so far, in
	    	// payment order.
	    	double alreadypay = 0;
	    	
	    	List<CalcOutputCouponUsesBean> use_list =  calc_out.getCoupon_uses();
	    	
	    	//每种coupontype逐个子调用calcpromotion构造虚拟期望的支付账户及应付金额分摊到商品项,也要考虑之前是否已经分摊了金额
	    	for (OrderSellPayBean pay : calc_order.getSell_payments())
	    	{
	    		//累计已支付金额
		    	alreadypay = PrecisionUtils.doubleConvert(alreadypay + (pay.getMoney() - pay.getOverage()));
		    	
	    		// A skipped row still adds to alreadypay, since the total was raised before this
	    		// test.
	    		if (pay.isAlready_allot() ||		//对于以前就已经分摊的账户不需要再分配	     
	    			StringUtils.isEmpty(pay.getConsumers_id()) || StringUtils.isEmpty(pay.getCoupon_group())
	    			|| StringUtils.isEmpty(pay.getCoptype()) || PromotionImpl.isGainPayDetail(pay)
	    			|| "05".equals(pay.getCoupon_group()))	//预售补款的不需要重新分配
	    			continue;
	    		
	    		//对于金额账户赠送的支付行(初始支付金额无关金额账户无关)
	    		if (pay.getMoney() <= 0)
	    			continue;	    		
	    		
	    		//永久优惠券的计算已经分摊到商品上，不用再参与计算
	    		if (!allotye && "03".equalsIgnoreCase(pay.getCoupon_group()))
	    			continue;
	    		
	    		boolean calcmax = false;
	    		
	    		//如果原始商品项之前已经分摊过金额了,则不需重新计算其可抵金额
		    	for (OrderSellDetailBean sg : calc_order.getSell_details())
		    	{
		    		// If any item already has use_maxje entries, the max-only calculation is
		    		// skipped for every payment row.
		    		if (sg.getUse_maxje() != null && sg.getUse_maxje().size() > 0)
		    		{
		    			calcmax = true;
		    			break;
		    		}
		    	}
	    		
		    	// The ONLYMAX flag makes calcPromotion compute only each item's maximum deductible
		    	// amount. It is cleared right after, so later calls do a full calculation.
		    	if (!calcmax)
		    	{
			    	//为模拟分摊到商品的金额,根据商品应付金额配比使用VIP券，得先计算商品项可抵扣的VIP券
			    	calc_out.setCoupon_uses_only_max("ONLYMAX");
			    	
			    	//调用优惠计算(只算其最大可抵)
		            calcPromotion(calc_order,calc_out);
		            
		            calc_out.setCoupon_uses_only_max(null);
		    	}
	    			    	
		    	String copgrp = pay.getCoupon_group().trim();
		    	String coptyp = pay.getCoptype().trim();
		        // Key in the form group-type, for example "01-A1". It must match the keys written
		        // into use_maxje.
		        String key = copgrp+"-"+coptyp;
		        
		        String paygroup = null;
		        
		        // Only for flag "1" rows: takes the pgroup of the first rule with a payexcpispop
		        // other than empty or "0", on the first item that can use this key.
		        if ("1".equals(pay.getFlag()))
		        {
			        for (int i = 0; i < calc_order.getSell_details().size(); i++)
			        {			        		
			            OrderSellDetailBean sg = calc_order.getSell_details().get(i);
			            
			            if(sg.getUse_maxje()!=null&&sg.getUse_maxje().containsKey(key))
			            {			            		
			            	List<EventCalcRule> rules = sg.getPop_rules();
			            	
			            	if (rules == null)
			            		continue;
			            	
			            	for (EventCalcRule rule : rules)
			            	{
				            	//已收券的积分规则标记为不累计积分
				            	if(!StringUtils.isEmpty(rule.getPolicy().getPayexcpispop()) && !"0".equals(rule.getPolicy().getPayexcpispop()))
				            	{
				            		paygroup = rule.getPolicy().getPgroup();
			            			break;
				            	}
			            	}
			            }
			            
			            if (!StringUtils.isEmpty(paygroup))
		            		break;
			        }
		        }
		    	
	        	//分摊回写商品项前,清除组合商品头
	        	List<EventCalcAllotGroup> calcallots = new ArrayList<EventCalcAllotGroup>();
		        
	        	//对于电商等其它积分抵现的商品项不应该参与分摊(尤其是配方奶)
	        	for (int i = 0; i < calc_order.getSell_details().size(); i++)
	        	{
		            OrderSellDetailBean sg = calc_order.getSell_details().get(i);
		            
		    		//金额小于0的不需要分摊
		    		if (sg.getSale_amount() <= 0)
		    			continue;		            
		            
		            // Only items with a positive sale amount go into allocation groups. Zero and
		            // refund lines get none.
		            addCalcAllotGroup(pay,calc_order,sg,calcallots,paygroup);
	            }
	        	
		    	//存在由分组生成的临时商品项,需删除掉. 也是需要考虑的
		    	for (int i = 0; i < calcallots.size(); i++)
		    	{
		    		EventCalcAllotGroup existgroup = calcallots.get(i);
		    		
		    		//只对组合分摊生成的组合临时对象
		    		EventCalcItemGroup calcitems = existgroup.getItems();
		    		
		    		for (int j = 0; j < calcitems.getItemsCount(); j++)
		    		{
		    			OrderSellDetailBean sg = calcitems.getItemsSellBean(j);
		    			
		    			//原始商品项,如果其已经有了分摊抵扣的，那不需要重新分摊抵扣
		    			if (sg.getUse_maxje() == null || !sg.getUse_maxje().containsKey(key))
		    			{
		    				// Items with no max-deductible entry for this key are taken out of
		    				// their group, with the index walked back after each removal.
		    				calcitems.getItems().remove(j);
		    				j--;
		    			}
		    		}
		    	}
		    	
		    	//为了参与计算实付金额
		    	alreadypay = PrecisionUtils.doubleConvert(alreadypay - (pay.getMoney() - pay.getOverage()));
		    	
		    	//对不同折扣类型的账户与可抵金额比较
		    	double ftje = -1;
		    	
	      		//原始账户参与折扣的金额没有超出剩余应付金额的,全部金额分摊到商品. 按原始账户金额比较,前面的alreadypay需要处理
		    	//只要原始账户金额不等于剩余应付金额的都需要分摊，而使用优惠已经计算了可抵金额，如果计算出来的可抵金额存在大于剩余应付金额的，则还是能处理
		    	if(PrecisionUtils.doubleCompare(calc_order.getOught_pay() - alreadypay, pay.getMoney(),2) < 0)
	      		{
			    	// The split is capped when the remaining due is below this row's money.
			    	// Example: ought_pay 100, alreadypay 70, money 50 gives ftje 30. ftje -1 means
			    	// no cap.
			    	ftje = PrecisionUtils.doubleConvert(calc_order.getOught_pay() - alreadypay);
	      		}
	        	
		        // syje is the part of this row that could not be placed on items. With a cap, the
		        // excess money above the cap is added to it, so 50 - 30 = 20 extra.
		        double syje = calcAllotGroup(pay,ftje,calcallots,calc_order);
		        if(ftje>0)
		        	syje = PrecisionUtils.doubleConvert(syje + (pay.getMoney() - ftje));
		        
	        	//设置当前分摊金额到原始支付账户
	        	if (syje > 0)
	        	{
			        //计算抵扣是否可找赠零: 如果券可找,同步到原始支付账户上
			        boolean outpay = false;
			        
			    	//根据用券计算出的按优惠券类别告知V3的列表判断是否允许找赠现金
			    	if (use_list != null)
			    	{
			    		for (CalcOutputCouponUsesBean copuse : use_list)
			    		{
			    			//优惠类别一致的才进行判断找赠现金规则
			    			if (copuse.getCoupon_group().equalsIgnoreCase(pay.getCoupon_group()))
			    			{
			    				//如果只要有一个优惠类别允许找赠现金，则原始支付行也允许找赠现金
					    		if ("Y".equalsIgnoreCase(copuse.getCoupon_allow_outpay()))
					    			outpay = true;
					    		
					    		break;
			    			}
			    		}
			    	}
	        		
	        		if (!outpay)
	        		{
	        			// The leftover always becomes overage. Overpay is set as well only when
	        			// the coupon allows change.
	        			pay.setOverage(syje);
	        		} else
	        		{
	        			pay.setOverage(syje);
	        			pay.setOverpay(syje);
	        		}
	        		
	        		//找零后原始支付行成本折扣金额
	        		if (PrecisionUtils.doubleCompare(pay.getCash_cost(),0,2) > 0 && 
	        			PrecisionUtils.doubleCompare(pay.getAmount(),0,2) > 0)
	        		{
		        		// Cost overage is scaled by the cash_cost/amount ratio. Example: overage
		        		// 10, cash_cost 80, amount 100 gives 8. It is guarded by amount > 0 to
		        		// avoid dividing by zero.
		        		pay.setCost_overage(PrecisionUtils.doubleConvert(
		        				pay.getOverage() * pay.getCash_cost() / pay.getAmount()));
	        		}
	        	} else
	        	{
	        		//清除原始支付账户已计算的抵扣
	        		pay.setOverage(0);
	        		// Cost_overage is not cleared here, so a value from an earlier pass stays.
	        		pay.setOverpay(0);
	        	}
	        	
		    	//为了循环下一次正确地获取实付金额,需要重新加上本次抵扣后的支付账户实付金额
		    	alreadypay = PrecisionUtils.doubleConvert(alreadypay + (pay.getMoney() - pay.getOverage()));		    	
	    	}
	    }
	    
		// Remaining pay is recalculated once, after every row's overage is set.
		calc_order.calcRemainderPay();
	}	
	
	/**
	 * 计算券的可用金额
	 * @param calc_order
	 * @param use_list
	 */
	protected void calcRemainAvailable(OrderMainBean calc_order,List<CalcOutputCouponUsesBean> use_list)
	{
    	// Null or empty lists are left untouched.
    	if (use_list != null && use_list.size() > 0)
    	{
            // zsmap counts account payment rows per group-type key. jemap sums their amounts, for
            // the per-order count and amount limits.
            Map<String,Integer> zsmap=new HashMap<String,Integer>();
            Map<String,Double> jemap = new HashMap<String,Double>();
            
        	//原始支付行账户支付了哪些账户的哪些券
        	if (calc_order.getSell_payments() != null)
        	{
	        	for (OrderSellPayBean pay : calc_order.getSell_payments())
	        	{
	        		//不是账户支付的无需计算可用余额
	        		if (StringUtils.isEmpty(pay.getConsumers_id()) || StringUtils.isEmpty(pay.getCoupon_group())
	        				|| StringUtils.isEmpty(pay.getCoptype()) || PromotionImpl.isGainPayDetail(pay))
	        			continue;
	        		
	        		// The working balance of each account row starts at its full amount. The loop
	        		// below reduces it as coupons use it up.
	        		pay.setCoupon_balance(pay.getAmount());
	        		
			    	String copgrp = pay.getCoupon_group().trim();
			    	String coptyp = pay.getCoptype().trim();
			        String key = copgrp+"-"+coptyp;
	        		
		            if(zsmap.containsKey(key))
		            	zsmap.put(key, zsmap.get(key)+1);
		            else
		            	zsmap.put(key, 1);
		            
		            if(jemap.containsKey(key))
		            	jemap.put(key, PrecisionUtils.doubleConvert(jemap.get(key)+pay.getAmount()));
		            else
		            	jemap.put(key, pay.getAmount());
	        	}
        	}
        	
            for(CalcOutputCouponUsesBean copuse:use_list)
            {
            	//清空积分限制
            	copuse.setLastpolicyid(null);
                copuse.setLastuseje(null);
                copuse.setLastusezs(null);
            	
            	//初始化虚拟积分抵现数据
			    copuse.setPoint_maxexch(null);
			    copuse.setPoint_maxcash(null);
			    copuse.setPoint_maxexch_last(null);
			    copuse.setPoint_maxcash_last(null);
			    
		    	//不可用券
		    	if (!"0".equals(copuse.getMode()))
		    		continue;
			    
			    // Built from untrimmed values, while the payment keys are trimmed, so padded
			    // values will not match.
			    String key = copuse.getCoupon_group()+"-"+copuse.getCoupon_type();
                
            	//有多少账户支付用了此券? 用过多少账户金额
            	boolean again = false;
            	boolean loop;
            	
            	// A coupon may draw on several payment rows in turn. The loop repeats while it
            	// still has some amount left after using up one row.
            	do
            	{
            		loop = false;
	            	OrderSellPayBean yfpay = null;
	            	
	            	if (calc_order.getSell_payments() != null)
	            	{
		            	//查找除本次账户外已支付有余额的账户必须充值才能用
		                for (OrderSellPayBean pay : calc_order.getSell_payments())
		                {
		                    // Cash cards (face value > 0) match only their own card number and
		                    // only when repeat use is not "Y". Coupons with is_cash "G" never
		                    // reduce balances. getCoupon_is_cash must be non-null.
		                    if(copuse.getConsumers_id().equalsIgnoreCase(pay.getConsumers_id()) && 
	                    		copuse.getCoupon_group().equalsIgnoreCase(pay.getCoupon_group()) && 
	                    		copuse.getCoupon_type().equalsIgnoreCase(pay.getCoptype()) && pay.getCoupon_balance() > 0 &&
	                    		(
	                	    		//非现金卡账户
	                	    		PrecisionUtils.doubleCompare(copuse.getFace_value(), 0,2) <= 0 || 
	                			
				                	//现金卡不允许一卡多用且是同一个卡号
				                	PrecisionUtils.doubleCompare(copuse.getFace_value(), 0,2) > 0 && !"Y".equalsIgnoreCase(copuse.getCoupon_repeat_use()) && 
		                			!StringUtils.isEmpty(copuse.getAccount()) && copuse.getAccount().equals(pay.getPayno())
	                		)
	                		//找赠账户不冲减账户余额
		                    && !copuse.getCoupon_is_cash().equals("G"))
		                    {
		                    	yfpay = pay;
		                    	break;
		                    }
		                }
	            	}
	                	
	                if(yfpay!=null)
	                {
	                	//现金卡支付后,面值归零
	                	if (PrecisionUtils.doubleCompare(copuse.getFace_value(), 0,2) > 0)
	                	{
	                		//支付账户插入以后,支付金额不足面值的，则面值变0
	                		copuse.setAvailable(0);
	                        copuse.setDescribe(MessageSourceHelper.formatMessage("已使用", new Object[0]));
	                        yfpay.setCoupon_balance(0);
	                	} else
	                	{
		                	//调整可用优惠券金额(账户支付金额可能不足)
			                double je = PrecisionUtils.doubleConvert(copuse.getAvailable() - yfpay.getCoupon_balance());
			                
			                // Example: available 50, balance 30 gives je 20. Available becomes 20,
			                // the row balance 0, and the search goes on. With balance 60, je is
			                // -10: available becomes 0 and the row keeps 10.
			                if(je>=0)
			                {
			                	//判断是否是付款账户优惠券，如果是则只以付款账户用过的没为依据，减去多次选择相同的
			                    copuse.setAvailable(Math.min(copuse.getAvailable(), je));
			                    
			                    //仍有可用金额则继续查找下一个支付账户
		                        if(copuse.getAvailable()>0)
		                        {
		                        	loop = true;
		                        	again = true;
		                        }
			                	
		                        yfpay.setCoupon_balance(0);
			                }
			                else
			                {
			                	//账户支付后可用金额不足,置余额0，账户支付点清零
			                    copuse.setAvailable(0);
			                    copuse.setDescribe(MessageSourceHelper.formatMessage("账户可用金额全部支付完", new Object[0]));
			                    yfpay.setCoupon_balance(PrecisionUtils.doubleConvert(Math.abs(je)));
			                }
	                	}
	                }else
	                {
	                	// Once the coupon has drawn on some row, the limit checks are skipped.
	                	// These apply only when no paying row matched at all.
	                	if (again)
	                		break;
	                	
	                	//是否达到配置的单据收券张数上限
	                    if(zsmap.containsKey(key) && copuse.getLimit()>0)
	                    {
	                        // The count limit is reduced by the rows already paid. Example: limit
	                        // 3 with 1 row gives 2, and 3 rows gives 0, which disables the coupon
	                        // with mode "1".
	                        if (copuse.getLimit()-zsmap.get(key) <= 0)
	                        {
	                        	//券可用金额为0
	                            copuse.setAvailable(0);
	                            
	                            //券不能再继续选择
	                            copuse.setMode("1");
	                            
	                            copuse.setDescribe(copuse.getDescribe()+
		                        		MessageSourceHelper.formatMessage(",订单可收券商品金额为{0}元,本笔订单最多可收{1}张,已达上限",
		                        				new Object[]{copuse.getLimitje(),copuse.getLimit()}));
	                        }
	                        else
	                        {
	                            copuse.setLimit(copuse.getLimit()-zsmap.get(key));
	                        }
	                    }
	                    else if (jemap.containsKey(key) && copuse.getLimitje() > 0)
	                    {
                            // The amount limit is used only when the count limit did not apply.
                            // Paid amount at or above limitje disables the coupon, and otherwise
                            // available is capped at what remains.
                            if(PrecisionUtils.doubleCompare(copuse.getLimitje(), jemap.get(key),2)<=0)
                            {	
    		                    //券可用金额为0
    		                    copuse.setAvailable(0);
    		                    
    		                    //券不能再继续选择
    		                    copuse.setMode("1");
    		                    
    		                    copuse.setDescribe(copuse.getDescribe()+
    	                        		MessageSourceHelper.formatMessage(",订单可收券商品金额为{0}元,本笔订单最多可收{1}张,已达上限",
    	                        				new Object[]{copuse.getLimitje(),copuse.getLimit()}));
                            }
                            else
                            {
                            	//赠券限制其可用金额
    		                    double je = PrecisionUtils.doubleConvert(copuse.getLimitje()-jemap.get(key));
    		                    	                    			
    		                    copuse.setAvailable(Math.min(copuse.getAvailable(), je));	                    				                    				
                            }
	                    }
	                }
            	} while (loop);
            }
    	}
	}
}
