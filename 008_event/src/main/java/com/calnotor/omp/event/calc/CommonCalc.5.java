package com.calnotor.omp.event.calc;

import com.calnotor.ocp.common.component.BaseService;
import com.calnotor.ocp.common.exception.ServiceException;
import com.calnotor.ocp.common.util.PrecisionUtils;
import com.calnotor.omp.event.component.CouponUseImpl;
import com.calnotor.omp.event.entity.calc.CalcOutputBean;
import com.calnotor.omp.event.entity.calc.EventCalcAllotGroup;
import com.calnotor.omp.event.entity.calc.EventCalcItemGroup;
import com.calnotor.omp.event.entity.calc.EventCalcRule;
import com.calnotor.omp.event.entity.event.EvtPolicyLadderBean;
import com.calnotor.omp.event.entity.order.OrderCopUsesAllotBean;
import com.calnotor.omp.event.entity.order.OrderMainBean;
import com.calnotor.omp.event.entity.order.OrderSellDetailBean;
import com.calnotor.omp.event.entity.order.OrderSellPayBean;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.springframework.util.StringUtils;

public class CommonCalc extends BaseService implements PromotionObjectIntf {

	// 规则
	protected EventCalcRule rule ;
	// 订单数据
	protected OrderMainBean order ;
	// 运算输出
	protected CalcOutputBean calc_out ;
	// 满足阶梯的商品
	protected EventCalcItemGroup calcitems ;

	// 优惠券处理 : 
	protected boolean checkCalcItemGroup() throws Exception {
		
		if(calcitems == null)
			return false ;
		
		if(calcitems.getItemsCount() <= 0)
			return false ;
		
		boolean ok = true ;
		
		// An empty or "0" payexcpispop leaves coupons out of the check, so the group passes as is.
		if(StringUtils.isEmpty(rule.getPolicy().getPayexcpispop()) || "0".equals(rule.getPolicy().getPayexcpispop()))
			return ok ;
		
		// 如果有优惠券,那么指定优惠券分摊商品计算额度
		if("COLLECT".equalsIgnoreCase(calc_out.getCalc_scene()) && "2".equalsIgnoreCase(calc_out.getCalc_mode()) && order.getSell_payments() != null) {
			
			CouponUseImpl couponuse = null ;
			
			boolean allotagain = false ;
			
			// Only valid coupon payments not yet spread over any order line are spread here;
			// payments already found in a line's coupon uses are skipped.
			for(OrderSellPayBean pay : order.getSell_payments()) {
				// 取有效的付款信息
				if(!"1".equals(pay.getFlag()))
					continue ;
				// 只针对优惠券付款
				if("05".equalsIgnoreCase(pay.getCoupon_group()))
					continue ;
				
				// 查找此付款行是否已经参与分摊，如果有，那么跳过此付款行
				boolean allot = false ;
				for(OrderSellDetailBean sell : order.getSell_details()) {
					
					List<OrderCopUsesAllotBean> uses = sell.getCoupon_uses() ;
					if(uses == null)
						continue ;
					
					for(OrderCopUsesAllotBean use : uses) {
						
						if(use.getAmount() <= 0)
							continue ;
						
						// A payment is matched by rownoid when it has one, otherwise by its row
						// number; the check below uses the same rule.
						if(StringUtils.isEmpty(pay.getRownoid())) {
							if(use.getPay_rowno() != pay.getRowno())
								continue ;
						}
						else {
							if(!use.getRownoid().equals(pay.getRownoid()))
								continue ;
						}
						
						allot = true ;
						break ;
					}
					if(allot)
						break ;
				}
				
				if(allot)
					continue ;
				
				// 此付款行没分摊到订单，那么就分摊后重新计算折扣
				allotagain = true ;
				
				if(couponuse == null)
					couponuse = CouponUseImpl.getInstance() ;

				// 分摊所有订单行
				List<EventCalcAllotGroup> calcallots = new ArrayList<EventCalcAllotGroup>() ;
				
				for(OrderSellDetailBean sg : order.getSell_details()) {
					if(sg.getSale_amount() <= 0)
						continue ;
					
					couponuse.addCalcAllotGroup(pay, order, sg, calcallots, rule.getPolicy().getPgroup()) ;
				}
				
				// 分摊这张优惠券金额
				double syje = PrecisionUtils.doubleConvert(pay.getMoney() - pay.getOverage());
				// Whatever is left after spreading is kept as overpay on the payment.
				syje = couponuse.calcAllotGroup(pay, syje, calcallots, order, rule.getPolicy().getPgroup()) ;
				
				// 如果剩余金额有余,这里记下这张券的超额部分
				if(syje > 0)
					pay.setOverpay(syje) ;
			}
			
			// 如果有新的优惠券分摊进去，应该重新计算折扣，这里必须重新计算满足阶梯内的所有商品
			if(allotagain)
				sumRuleItemsTotal(calcitems);
		}
		
		// 不是用券试算，并且优惠券实效标志为N,那么再检查一遍是否有非法的优惠券(已经不是原订单行去掉优惠券计算mykzjm的)
		if(!"USERULE".equalsIgnoreCase(calc_out.getCalc_scene()) && "N".equalsIgnoreCase(rule.getPolicy().getPayexcpispop())) {
			
			// 检查所有行是否都还是原订单行(如果是一行一行计算那么只要检查当前行就可以了)
			for(int i = 0; i < calcitems.getItemsCount(); i++) {
				
				OrderSellDetailBean sell = calcitems.getItemsSellBean(i) ;
				
				List<OrderCopUsesAllotBean> uses = sell.getCoupon_uses() ;
				if(uses == null)
					continue ;
				
				for(OrderCopUsesAllotBean use : uses) {
					
					if(use.getAmount() <= 0)
						continue ;
					
					// 查找付款行
					OrderSellPayBean existpay = null ;
					
					// A coupon use whose payment row is missing from the order stops the
					// calculation with an exception.
					for(OrderSellPayBean pay : order.getSell_payments() == null ? new ArrayList<OrderSellPayBean>() : order.getSell_payments()) {
						if(StringUtils.isEmpty(pay.getRownoid())) {
							if(use.getPay_rowno() == pay.getRowno()) {
								existpay = pay ;
								break ;
							}
						}
						else {
							if(use.getRownoid().equals(pay.getRownoid())) {
								existpay = pay ;
								break ;
							}
						}
					}
					
					if(existpay == null) {
						throw new ServiceException("50000", "订单没有[{0}]付款行", new Object[]{use.getPay_rowno()}) ;
					}
					
					// 这笔优惠券付款已经不再原订单行使用
					if("1".equals(existpay.getFlag())) {
						ok = false ;
						break ;
					}
				}
				
				if(!ok)
					break ;
			}
		}
		
		return ok ;
	}

	// 随机抽取的条件,部分条件比较特殊
	protected boolean isRandomPopRule() {
		
		if("5".equals(rule.getPolicy().getCondmode()))
			return true ;
		
		return false ;
	}
	
	// 满足阶梯的商品分组计算(按商品不同维度计算组货次)
	protected void groupDifferentDimenItems(EventCalcItemGroup calcitemgroup, Map<String, Double> sum, Map<String, List<Integer>> grp) {
		
		for(int i = 0; i < calcitemgroup.getItemsCount(); i++) {
			
			OrderSellDetailBean sg = calcitemgroup.getItemsSellBean(i);
			
			if(!isCalcItemsDetail(sg))
				continue ;
			
			double calcsl = calcitemgroup.getItemsCalcQty(i);
			if(calcsl <= 0)
				calcsl = sg.getQty() ;
			
			// Rows are grouped by item code; the sum falls back to sell quantity when the calc
			// quantity is not positive.
			String md5 = sg.getItemcode() ;
			if(sum.containsKey(md5)) {
				sum.put(md5, sum.get(md5) + calcsl) ;
				grp.get(md5).add(i) ;
			}
			else {
				sum.put(md5, calcsl) ;
				List<Integer> lst = new ArrayList<Integer>() ;
				lst.add(i) ;
				grp.put(md5, lst) ;
			}
		}
	}
	
	// 修改阶梯的匹配行(一项商品走一个阶梯),重新合计折扣
	protected void calcDifferentDimenItemsTotal(EvtPolicyLadderBean ladrule) {
		
		// 商品可以重复参与多组货次
		if(StringUtils.isEmpty(rule.getPolicy().getSumflag()) || rule.getPolicy().getSumflag().indexOf("2") < 0) 
			return ;
		
		// 阶梯可以组成货次的组数
		int cnt = (int)ladrule.getNnum3() ;
		// When nnum3 is unset, the ladder quantity gives the group size instead.
		if(cnt <= 0)
			cnt = (int)ladrule.getCondsl() ;
		
		// 将满足促销单品合计成一品，如果包含单品数不足，那么已经是错的
		Map<String, Double> sum = new HashMap<String, Double>() ;
		Map<String, List<Integer>> grp = new HashMap<String, List<Integer>>() ;
		groupDifferentDimenItems(calcitems, sum, grp) ;
		
		// 按最大数量满足多少个阶梯条件
		if(cnt > 0 && (!(ladrule.getCondsl() >= 1) || ladrule.getMaxfb() != 1)) {
			
			// 商品种类不满足最大阶梯可满足条件
			if(sum.size() < cnt) {
				calcitems.setItems(null) ;
				sumRuleItemsTotal(calcitems);
				return ;
			}
			
			// 需要找出符合条件的商品将对应的key标上1,外面只标至0的会被删除
			Map<String, Integer> keep = new HashMap<String, Integer>() ;
			// Each round builds one group of cnt distinct item codes; the loop ends only when a
			// round finds fewer than cnt, which always happens once the quantities run out.
			while(true) {
				
				List<Integer> its = new ArrayList<Integer>() ;
				
				// 每轮每种商品最多取一件,扣减该商品的剩余数量,最多取cnt种
				for(String key : grp.keySet()) {
					
					if(PrecisionUtils.doubleCompare(sum.get(key), 0, 4) <= 0)
						continue ;

					List<Integer> lst = grp.get(key) ;

					for(int i = 0; i < lst.size(); i++) {
						
						int idx = lst.get(i) ;
						
						if(!keep.containsKey(String.valueOf(idx))) {
							its.add(idx) ;
							// The per-item remaining count drops by one per group, so an item with
							// total quantity 2 can appear in at most two groups.
							sum.put(key, sum.get(key) - 1);
							break ;
						}
						
						double calcsl = calcitems.getItemsCalcQty(idx) ;
						if(calcsl <= 0)
							calcsl = calcitems.getItemsSellBean(idx).getQty() ;

						// A row can join another group only while its quantity covers one more
						// use, e.g. calc qty 3 with 2 uses so far allows a third.
						if(PrecisionUtils.doubleCompare(calcsl, keep.get(String.valueOf(idx)) + 1, 4) >= 0) {
							its.add(idx) ;
							sum.put(key, sum.get(key) - 1);
							break ;
						}
					}
					
					if(its.size() >= cnt)
						break ;
				}
				
				// 本次组货次时商品种类已经不够了
				if(its.size() < cnt) {
					
					// Rows already taken keep the number of groups they joined as their calc
					// quantity; rows never taken get the -9999 marker and are dropped below.
					for(int i = 0; i < calcitems.getItemsCount(); i++) {
						
						String s = String.valueOf(i) ;
						
						if(keep.containsKey(s))
							calcitems.setItemsCalcQty(i, keep.get(s));
						else 
							calcitems.setItemsCalcQty(i, -9999);
					}
					
					// 清除计算数量设为-9999的行
					for(int i = 0; i < calcitems.getItemsCount(); i++)  {
						
						if(calcitems.getItemsCalcQty(i) == -9999) {
							// Removing at i shifts the rest left, so i is stepped back to re-check
							// the row that moved into slot i; counting down would avoid the
							// step-back.
							calcitems.getItems().remove(i) ;
							i -- ;
						}
					}

					sumRuleItemsTotal(calcitems);
					return ;
				}
				
				// 组货次
				for(Integer idx : its) {
					
					String s = String.valueOf(idx) ;
					
					if(keep.containsKey(s))
						keep.put(s, keep.get(s) + 1) ;
					else 
						keep.put(s, 1);
				}
			}
		}
		
		// 按1组计算
		for(String key : grp.keySet()) {

			List<Integer> lst = grp.get(key) ;
			
			if(lst.size() > 0)
				calcitems.setItemsCalcQty(lst.get(0), 1) ;
			
			for(int i = 1; i < lst.size(); i++) 
			    calcitems.setItemsCalcQty(lst.get(i), -9999) ;
		}

		// 清除Calc_qty为-9999的行
		for(int i = 0; i < calcitems.getItemsCount(); i++)  {
			
			if(calcitems.getItemsCalcQty(i) == -9999) {
				calcitems.getItems().remove(i) ;
				i -- ;
			}
		}
		
		// 重新计算阶梯金额
		sumRuleItemsTotal(calcitems) ;
	}

}
