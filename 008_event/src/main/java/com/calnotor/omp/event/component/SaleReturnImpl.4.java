package com.calnotor.omp.event.component;

import com.calnotor.ocp.common.language.MessageSourceHelper;
import com.calnotor.ocp.common.util.PrecisionUtils;
import com.calnotor.ocp.common.util.UniqueID;
import com.calnotor.omp.event.entity.calc.CalcOutputBean;
import com.calnotor.omp.event.entity.calc.EventCalcItemGroup;
import com.calnotor.omp.event.entity.order.OrderCopUsesAllotBean;
import com.calnotor.omp.event.entity.order.OrderMainBean;
import com.calnotor.omp.event.entity.order.OrderSellDetailBean;
import com.calnotor.omp.event.entity.order.OrderSellPayBean;
import com.calnotor.omp.event.entity.order.OrderSellPopBean;
import com.calnotor.omp.event.intf.SaleReturnService;
import java.util.List;
import java.util.Map;

public class SaleReturnImpl extends PromotionImpl implements SaleReturnService {

	/**
	 * 计算返还给客户的支付
	 */
	protected void calcBackDKKH(OrderMainBean order, CalcOutputBean output, Map<String, Double> already_back_dkkh, Map<String, Double> history_back_dkkh, Map<String, Double> current_back_dkkh, OrderMainBean original_order, OrderMainBean calc_order, List<OrderSellPayBean> orderpays, OrderSellPayBean sytkpay) throws Exception {
		// 检测原始订单是否存在抵扣的，并且冲销过
		double orije = 0;
		double newje = 0;
		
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
			
			if (already_back_dkkh != null && already_back_dkkh.containsKey(key)) {
				already_back = PrecisionUtils.doubleConvert(already_back + already_back_dkkh.get(key));
			}
			if (history_back_dkkh != null && history_back_dkkh.containsKey(key)) {
				already_back = PrecisionUtils.doubleConvert(already_back + history_back_dkkh.get(key));
			}
			if (current_back_dkkh != null && current_back_dkkh.containsKey(key)) {
				already_back = PrecisionUtils.doubleConvert(already_back + current_back_dkkh.get(key));
			}
			
			// Amount still to claw back for this pay code: original gain minus what the new order
			// still earns minus what earlier reversals returned. For example, 50 originally, 20
			// still earned and 10 already returned gives 20.
			newje = PrecisionUtils.doubleConvert(orije - newje - already_back);
			
			// 如果已经全额冲销，则不需要计算，或者之前曾经有冲销记录，而本次已经不够冲销
			if (!(Math.abs(newje) > 0) && !(current_back_dkkh != null && current_back_dkkh.containsKey(key) && already_back_dkkh != null && already_back_dkkh.containsKey(key) && PrecisionUtils.doubleCompare(orije - already_back_dkkh.get(key), 0D, 2) <= 0)) {
				continue;
			}
			
			// 找到应该计算分摊的商品组
			EventCalcItemGroup itemgroup = new EventCalcItemGroup();
			itemgroup.setOrder(order);
			
			// 1、重新判断
			for (int i = 0; i < order.getSell_details().size(); i++) {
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
						// An item is added once for each coupon use with this pay code, and hjcjj
						// grows to match.
						itemgroup.addItems(-1, i, 0, order.getSell_details().get(i).getSale_amount());
						
						itemgroup.setHjcjj(PrecisionUtils.doubleConvert(itemgroup.getHjcjj() + order.getSell_details().get(i).getSale_amount()));
					}
				}
			}
			
			// No promotion item used this coupon, so the clawback is spread over all items
			// instead.
			if (itemgroup.getItemsCount() <= 0) {
				itemgroup = this.getAllotAllItemGroup(order);
			}
			
			// Zero or negative means the remaining goods no longer qualify at all. At exactly zero
			// the skip test above let this key through, so current_back_dkkh is non-null and holds
			// the key.
			if (newje <= 0) {
				// 不满足满抵，全改满扣冲销(全部退款)
				String msg = "";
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
					OrderSellPayBean pay = orderpays.get(i);
					
					if (!this.isDkGainPay(pay)) continue;
					if (!key.equals(pay.getPaycode())) continue;
					
					// 生成退款宝
					String desc = "扣回满抵退款不退(" +msg+")";
					OrderSellPayBean khpay = this.createReturnKHPay("DKKH", "扣回满抵退款", desc, khje);
					
					// 依次扣回原抵扣
					khpay = this.chargeReturnKHPay(orderpays, pay.getPaycode(), null, null, itemgroup, khpay);
					
					// Charge order: same pay code first, then types 02, 01 and 03. Each step runs
					// only while money is still left on the refund record.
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
				
				// Keeps the rate positive so the amount division below cannot divide by zero.
				if (khpay.getRate() <= 0) khpay.setRate(1.0);
				
				khpay.setMoney(khje);
				khpay.setAmount(PrecisionUtils.doubleConvert(khpay.getMoney() / khpay.getRate()));
				
				khpay.setRownoid(String.valueOf(UniqueID.getUniqueID()));
				
				orderpays.add(khpay);
				// Rowno is set after the add, so it equals the 1-based position in orderpays.
				khpay.setRowno(orderpays.size());
				
				this.allotReturnKHPay(khpay, itemgroup);
			} else {
				// 需要做多次扣回
				double khje = PrecisionUtils.doubleConvert(newje);
				
				//注意：最后的订单支付里面，不需要遍历直接扣回，过滤掉
				for (int i = 0; i < original_order.getSell_payments().size() - 1; i++) {
					OrderSellPayBean pay = original_order.getSell_payments().get(i);
	
					// 如果原来就是抵扣，则需要确定退回多少
					if (this.isDkGainPay(pay) && key.equals(pay.getPaycode())) {
						OrderSellPayBean paynew = (OrderSellPayBean) pay.clone();
						
						// 确定扣回退款多少
						if (paynew.getAmount() > newje) paynew.setAmount(newje);
						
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
			
			// The gift is gone from the new order, so its whole quantity and discount are
			// returned.
			if(gift == null) {
				// 全部返还
				sl = PrecisionUtils.doubleConvert(item.getQty(), 4);
				
				zk = PrecisionUtils.doubleConvert(item.getTotal_discount(), 4);
			} else {
				// 只需要返还部分
				sl = PrecisionUtils.doubleConvert(item.getQty() - gift.getQty(), 4);
				
				zk = PrecisionUtils.doubleConvert(item.getTotal_discount() - gift.getTotal_discount(), 4);
			}
			
			// The new order keeps at least as many gifts, so there is nothing to return.
			if (sl <= 0) continue;
			
			// 检测当前之前的退赠品数量是不是已经超出了，如果超出了不再处理
			// 一票多冲时反向活动的赠品可能会被多次退
			double back_sl = 0;
			double back_zk = 0;
			
			// Gifts already returned by earlier reversals of the same original order are
			// subtracted, so they are not returned twice.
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
			zk = PrecisionUtils.doubleConvert(zk - back_zk, 4);
			
			if (sl <= 0) continue;
			
			// 拆分新的一行处理
			OrderSellDetailBean itemnew = item.clone();
			// The quantity in the name is cut to a whole number; the row still carries the exact
			// quantity.
			itemnew.setItemname(MessageSourceHelper.formatMessage("扣回 {0} 件赠品[{1}]", new Object[]{(int) sl, itemnew.getItemname()}));
			// Assumes the cloned gift row has at least one promotion detail to hold the returned
			// discount.
			itemnew.getPop_details().get(0).setDiscount_amount(zk);
			itemnew.getPop_details().get(0).setGiftallot_amount(zk);
			// Coupon uses are cleared so the clawback row carries no coupon allocation.
			itemnew.setCoupon_uses(null);
			itemnew.setOriginal_billno(original_order.getBillno());
			itemnew.setOriginal_rowno(item.getRowno());
			itemnew.setQty(sl);
			
			// Recomputes the row discounts from the new quantity and promotion amounts set above.
			itemnew.countDiscount();
			
			// In gift mode the row is built but never added to the order.
			if (!"gift".equalsIgnoreCase(calc_mode)) {
				order.getSell_details().add(itemnew);
				itemnew.setRowno(order.getSell_details().size());
			}
		}
	}
}
