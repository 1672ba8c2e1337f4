package com.calnotor.omp.event.component;
import com.calnotor.ocp.common.language.MessageSourceHelper;
import com.calnotor.ocp.common.util.PrecisionUtils;
import com.calnotor.ocp.common.util.UniqueID;
import com.calnotor.omp.event.calc.CommonCalc;
import com.calnotor.omp.event.entity.calc.CalcOutputBean;
import com.calnotor.omp.event.entity.calc.EventCalcGain;
import com.calnotor.omp.event.entity.calc.EventCalcItemGroup;
import com.calnotor.omp.event.entity.event.EvtResultCouponBean;
import com.calnotor.omp.event.entity.order.OrderCopGainAllotBean;
import com.calnotor.omp.event.entity.order.OrderCopUsesAllotBean;
import com.calnotor.omp.event.entity.order.OrderMainBean;
import com.calnotor.omp.event.entity.order.OrderSellDetailBean;
import com.calnotor.omp.event.entity.order.OrderSellPayBean;
import com.calnotor.omp.event.entity.order.OrderSellPopBean;
import java.util.List;
import java.util.Map;
import org.springframework.util.StringUtils;

public class SaleReturnBase  extends PromotionImpl{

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
			// Skip the key only when nothing remains to settle and it is not the case that this
			// refund carries a clawback for a key whose original amount is already fully returned;
			// that second case still needs the clawback re-booked.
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
			
			// newje below zero means the customer kept more full-reduction than the remaining
			// goods earn, so |newje| is clawed back; exactly zero here means everything was
			// returned and the clawback in this refund is re-applied. Example: original 50,
			// recomputed 20, already returned 40 gives newje -10, so 10 is clawed back.
			if (newje <= 0) 
			{
				//整单未退商品不能满足条件或者只退部分满足条件，系统自动回收用户已经领取的满抵
				String msg="";
				double khje=0; 
					
				if (newje < 0) {
					khje = Math.abs(newje);
					msg = "\u672a\u9000\u5546\u54c1\u8fd8\u591f\u6ee1\u62b5\u6761\u4ef6";
				} 
				else {
					// Reached only with newje zero, which the skip test above allows only when
					// current_back_dkkh holds this key, so the lookup is not null.
					khje = current_back_dkkh.get(key);
					msg = "\u6ee1\u62b5\u5238\u5df2\u7ecf\u5168\u90e8\u9000\u56de";
				}

				//已经返还的是否找到了同类型的满抵支付?
				for (int i = 0; i < orderpays.size(); i++) 
				{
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
				// A compensation line for the same amount is always added, even when no matching
				// payment was found above, cloned from the cash-refund payment when one is given
				// so it keeps its pay code and rate.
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
				// A rate of zero or less would make the division below meaningless, so it falls
				// back to 1.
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

				// The bound stops one short of the list size, so the last original payment is
				// never examined.
				for (int i = 0; i < original_order.getSell_payments().size() - 1; i++) 
				{
					OrderSellPayBean pay = original_order.getSell_payments().get(i);
					if (!isDkGainPay(pay) || !key.equals(pay.getPaycode())) {
						continue;
					}

					OrderSellPayBean paynew = (OrderSellPayBean)pay.clone();
					// Each returned payment is capped at what is still owed, so only the last one
					// used may be partial.
					if (paynew.getAmount() > newje) paynew.setAmount(newje);
					paynew.setMoney(PrecisionUtils.doubleConvert(paynew.getAmount()*paynew.getRate()));
					paynew.setFlag("4");
					paynew.setOverage(0);
					paynew.setOverpay(0);
					
					// The clone drops its coupon token and trace number so the handed-back payment
					// is a fresh line rather than the original coupon use.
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
		// Only rows with flag "0" are compared; a gift missing from the recomputed order counts as
		// fully lost.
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
			
			// sl is how many gifts the remaining goods no longer earn; gifts already returned in
			// earlier refunds and in this one are subtracted next.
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
				
				// If gifts are still held beyond what is earned, a clawback line for them is
				// added, unless calc_mode is "gift"; otherwise the gift's sale amount, if
				// positive, becomes a compensation payment spread over all items.
				if(sl > 0)
				{
					OrderSellDetailBean itemnew = (OrderSellDetailBean)item.clone();
					itemnew.setItemname(MessageSourceHelper.formatMessage("\u6263\u56de {0} \u4ef6\u8d60\u54c1[{1}]", (int)sl, itemnew.getItemname()));
					
					// Assumes the cloned gift row has at least one promotion detail; the first one
					// carries the clawed-back discount.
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
		if (calc_order.getGainslist() == null || calc_order.getGainslist().size() <= 0)
			return;
		// Mode "0" turns off point precision correction.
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

		// diff is the part of the total point gain lost to the configured precision; it is taken
		// from the point gains in list order, each reduced by at most its own amount.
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
				
				// The same cut is then taken out of matching item coupon gains, by event id and
				// coupon type, in item order until cur_diff reaches zero.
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

}
