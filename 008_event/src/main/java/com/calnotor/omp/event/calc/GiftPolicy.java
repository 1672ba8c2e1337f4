/*
 * Works out the gift and exchange-purchase results of one promotion ladder, on top of CommonCalc
 * and its shared fields rule, order, calcitems and calc_out. doItemGift loads the ladder's gift
 * rows and walks them group by group, following each row's relation code. Each group goes to
 * calcGiftResult, which handles gift types 1 to 3 by marking gift lines or by publishing gift
 * offers, and passes every other type to calcPriceResult, which discounts matching order lines. In
 * the non-stacking mode a JSON snapshot of the order, taken before any change, lets
 * compareGiftDiscount keep either this event's discounts or the earlier ones. cleanGiftDiscount,
 * allotGiftDiscount(OrderMainBean) and allotBalanceAccount then reset and re-spread gift-line
 * discounts and unallotted coupon group "03" payments across a whole order.
 */
package com.calnotor.omp.event.calc;

import com.alibaba.fastjson.JSONObject;
import com.calnotor.ocp.common.entity.AbstractEntityBean;
import com.calnotor.ocp.common.language.MessageSourceHelper;
import com.calnotor.ocp.common.util.PrecisionUtils;
import com.calnotor.ocp.common.util.StorageUtils;
import com.calnotor.ocp.common.util.Utils;
import com.calnotor.omp.event.component.CouponUseImpl;
import com.calnotor.omp.event.component.PromotionImpl;
import com.calnotor.omp.event.entity.calc.CalcOutputGiftBean;
import com.calnotor.omp.event.entity.calc.EventCalcAllotGroup;
import com.calnotor.omp.event.entity.calc.EventCalcItemGroup;
import com.calnotor.omp.event.entity.event.EvtPolicyLadderBean;
import com.calnotor.omp.event.entity.event.EvtResultGiftBean;
import com.calnotor.omp.event.entity.order.OrderCopUsesAllotBean;
import com.calnotor.omp.event.entity.order.OrderMainBean;
import com.calnotor.omp.event.entity.order.OrderSellDetailBean;
import com.calnotor.omp.event.entity.order.OrderSellPayBean;
import com.calnotor.omp.event.entity.order.OrderSellPopBean;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.util.StringUtils;

public class GiftPolicy extends CommonCalc {
	
	/**
	 * Sale-line flag "0" marks a gift line; matching, cleaning and whole-order allotment test
	 * lines against it, and free-gift offers in calc_out carry it as their mode.
	 */
	final String GIFTFLAG = "0";
	
	/**
	 * Offer mode for type "4" exchange gifts that did not apply; a relation "1" success for a type
	 * 4 row removes earlier offers of this mode for the same group.
	 */
	final String JJGFLAG = "1";
	
	/**
	 * Offer mode for exchange gifts of any type other than "4"; a relation "1" success for such a
	 * row removes earlier offers of this mode for the same group.
	 */
	final String ZKGFLAG = "2";
	
	/**
	 * Relation "1": doItemGift tries every group, and in calcPriceResult the rows of one group
	 * share one quantity, giftsltot, and compete on discount per unit.
	 */
	final String GRPINOR = "1";
	
	/**
	 * Relation "0": doItemGift stops at the first group that yields a gift, and calcPriceResult
	 * gives each row its own quantity.
	 */
	final String GRPINAND = "0";
	
	/**
	 * Returns whether the ladder produced a gift; ladbs is the ladder multiple, which scales every
	 * gift quantity below.
	 */
	@Override
	protected boolean doItemGift(EvtPolicyLadderBean ladrule, int ladbs) {
		
		// The snapshot is taken before any gift row changes the order, so compareGiftDiscount can
		// put back other events' discounts exactly as they were; it stays null outside this mode,
		// which skips the comparison.
		JSONObject original_order = null;
		
		//非赠送积分、积分抵现类活动需特殊处理
		if(!isPopZsz(rule) && getCalcConfig().isUnzszlowermode()) 
			original_order = (JSONObject) JSONObject.toJSON(order);
		
		// A null or empty result goes to the else branch, which logs a lose message with the event
		// id and ladder name and returns false.
		List<EvtResultGiftBean> gifts = doSearchGiftRule(ladrule);

		if (gifts != null && gifts.size() > 0) {

			boolean havegift = false;

			// allotmode and allotgift keep the cstr2 and gift type of the last successful row
			// only, and they decide the closing allotment.
			String allotmode = null;
			
			String allotgift = null;
			
			// calcGiftResult handles the whole group that starts at row i, so after each call the
			// index is moved to the group's last row and the loop's i++ lands on the next group.
			// Example: groups [1,1,2] under relation "0" with group 1 failing: i goes 0, then 1,
			// then 2.
			for (int i = 0; i < gifts.size(); i++) {
				
				EvtResultGiftBean gift = gifts.get(i);
				
				boolean ok = calcGiftResult(gift, ladrule, ladbs, gifts);
				
				if(ok){
					
					havegift = true;
					
					allotgift = gift.getGifttype();
					
					allotmode = gift.getCstr2();
				}
				
				// Relation "1" never stops the loop, so every group can add gifts.
				if("1".equals(gift.getRelation())) {
					
					while (i+1<gifts.size() && gifts.get(i+1).getGiftgroup()==gift.getGiftgroup()) i++;
				}
				else if("0".equals(gift.getRelation())) {
					
					// Relation "0" ends the walk at the first group that produced a gift; a failed
					// group is skipped as a whole.
					if (ok) break;
					
					while (i+1<gifts.size() && gifts.get(i+1).getGiftgroup()==gift.getGiftgroup()) i++;					
				}
				else {
					
					if (ok) break;
					
					// For any other relation, such as the item code used by type "6", the skip
					// covers only the following rows that share both this relation and this group.
					while (i+1<gifts.size() && gift.getRelation().equalsIgnoreCase(gifts.get(i+1).getRelation()) 
							&& gifts.get(i+1).getGiftgroup()==gift.getGiftgroup()) i++;	
				}					
			}
			
			//非赠送积分、积分抵现类活动变更折扣取低处理			
			if(havegift && original_order!=null) havegift = compareGiftDiscount(original_order);
			
			//需要分摊非积极购折扣
			if(havegift && !"1".equals(allotgift) && !"2".equals(allotgift) && !"3".equals(allotgift) && ("1".equals(allotmode) || "2".equals(allotmode))) {
				
				// Gift types 1 to 3 already allot or record their amounts inside calcGiftResult,
				// so only other types with cstr2 "1" or "2" spread the event's discount here.
				allotGiftDiscount(allotmode);
			}

			// When compareGiftDiscount chose the earlier discounts this is false, even though rows
			// matched.
			return havegift;
		} else {
			calc_out.addPopLose(
					"活动[{0}]-[{1}]阶梯找不到赠送明细",
					rule.getEvent().getEid(),ladrule.getLname());
			return false;
		}
	}
	
	/**
	 * The gift rows are keyed by the ladder's ent_id, evt_id, policy_id and lid; calcGiftResult
	 * and calcPriceResult rely on the rows of one gift group lying next to each other in this
	 * list.
	 */
	protected List<EvtResultGiftBean> doSearchGiftRule(EvtPolicyLadderBean ladrule){
		
		// 根据阶梯查询赠送明细
		List<EvtResultGiftBean> gifts = EventRuleUtils.getRuleUtils().loadGiftScopeGroup(
				ladrule.getEnt_id(), ladrule.getEvt_id(),ladrule.getPolicy_id(),ladrule.getLid());
		
		return gifts;
	}

	/**
	 * 是否存在扩展积极购明细
	 * @return
	 */
	protected boolean isExtJJGOrder(){
		
		// Any sale line with flag "B" makes this true; calcGiftResult uses it so that rows with
		// cstr1 "Y" still take the order-line path.
		boolean isextjjg = false;
		for (int i = 0; i < order.getSell_details().size(); i++) {

			OrderSellDetailBean sellitem = order.getSell_details().get(i);

			if ("B".equals(sellitem.getFlag())) {

				isextjjg = true; break;
			}
		}
	
		return isextjjg;
	}
	
	/**
	 * Handles every row of the group that gift starts, stopping at the first row of another group.
	 * A row only counts as a gift when it reaches the order-line path; publishing an offer leaves
	 * the result false.
	 */
	protected boolean calcGiftResult(EvtResultGiftBean gift, EvtPolicyLadderBean ladrule, int ladbs, List<EvtResultGiftBean> gifts){
		
		boolean havegift = false;
		
		if("1".equals(gift.getGifttype()) || "2".equals(gift.getGifttype()) || "3".equals(gift.getGifttype())){
			
			// 需要粉摊金额 积极购,折扣购
						
			List<CalcOutputGiftBean> outputgifts = calc_out.getGifts();
			// The gift offer list in calc_out is created on first use and shared by every later
			// row, including the offers from calcPriceResult.
			if(outputgifts==null){
				outputgifts = new ArrayList<>();
				calc_out.setGifts(outputgifts);
			}		
			
			int index = gifts.indexOf(gift);
			
			for(int n=index; n<gifts.size(); n++){
				
				EvtResultGiftBean g = gifts.get(n);
				
				if(g.getGiftgroup()!=gift.getGiftgroup()) break;
								
				StringBuffer sb = new StringBuffer();
				
				// The row's seqno keys its limits; sb is shared by the "CS" and "SL" calls, and
				// any text they leave in it later replaces the seqno as pop_limit_key.
				String limitkey = String.valueOf(g.getSeqno());
				
				double cs = calcRemainderPromotionLimit(null, "CS", limitkey, sb);
				
				// Only a result of exactly zero at two decimals skips the row; negative results
				// let it go on.
				if(PrecisionUtils.doubleCompare(cs, 0.0, 2)==0){
					
					calc_out.addPopLose("活动[{0}]的商品[{1}]剩余限量次数为0",rule.getEvent().getEid(), g.getGiftname());
					
					continue;
				}
				
				// -1 means no cap. A positive giftmaxsl caps the quantity, and a non-negative "SL"
				// result caps it too, so the smaller one wins. Example: giftmaxsl 5 and SL 3 give
				// 3; giftmaxsl 0 and SL -1 stay -1.
				double maxsl = -1;
				
				if(g.getGiftmaxsl()>0){
					
					maxsl = g.getGiftmaxsl();
				}
				
				double lmtsl = calcRemainderPromotionLimit(null, "SL", limitkey, sb);
				
				if(lmtsl>=0) {
					
					if(maxsl>=0) maxsl = Math.min(maxsl,lmtsl);
					else maxsl = lmtsl;
				}
				
				// A cap of exactly zero skips the row with a lose message, so maxsl is either -1
				// or positive from here on.
				if(PrecisionUtils.doubleCompare(maxsl, 0.0, 4)==0){
					
					calc_out.addPopLose("活动[{0}]的商品[{1}]剩余限量数量为0",rule.getEvent().getEid(), g.getGiftname());
					
					continue;
				}
				
				// The order-line path runs in the calc modes where keepTermGifts holds, unless the
				// row has cstr1 "Y" and the order has no "B" line; every other case goes to the
				// offer branch below.
				if (PromotionImpl.keepTermGifts(calc_out.getCalc_mode()) && 
						(!"Y".equalsIgnoreCase(g.getCstr1()) || isExtJJGOrder())){
					
					// Each condition item gets this rule's entry with zero discount and the
					// "bought enough, gift available" message.
					String popmsg = MessageSourceHelper.formatMessage("[{0}]活动商品已购满条件,可获得赠品",new Object[]{getPromotionDescribe(rule)});
					
					//保留前端换购赠品标识
					for(int j=0;j<calcitems.getItemsCount();j++){
						
						OrderSellDetailBean sg = calcitems.getItemsSellBean(j);
						
						addSellPopDetail(true, sg, 0, rule.getItem().getPoplsjzkfd(), popmsg);
					}
					
					//赠品
					if(g.getGiftsl()<=0) g.setGiftsl(1);
					
					// Example: giftsl 2 and ladbs 3 give 6, which a cap of 4 brings down to 4;
					// with no cap (-1) it stays 6.
					double giftsl = g.getGiftsl()*ladbs;
					
					if(maxsl>0 && giftsl>maxsl) giftsl = maxsl;
					
					List<OrderSellDetailBean> giftlist = new ArrayList<>();
					
					OrderSellDetailBean sellgift = null;
					
					//不受控模式
					if(!PromotionImpl.keepTermGifts(calc_out.getCalc_mode())) {
						
						sellgift = new OrderSellDetailBean();
						
						sellgift.setFlag(GIFTFLAG);
						sellgift.setItemname(g.getGiftname());
						
						if("GIFT".equalsIgnoreCase(g.getGoods_code())){
							
							sellgift.setItemname(g.getGiftname().replace("{sl}", PrecisionUtils.doubleToString(giftsl)));
						}
						
						if(!StringUtils.isEmpty(g.getTag_code5()) && !"%".equals(g.getTag_code5())) 
							sellgift.setBarcode(g.getTag_code5());
						
						if(!StringUtils.isEmpty(g.getTag_code4()) && !"%".equals(g.getTag_code4()))
							sellgift.setPoptag(g.getTag_code4());
						
						if(!StringUtils.isEmpty(g.getTag_code3()) && !"%".equals(g.getTag_code3()))
							sellgift.setKlm(g.getTag_code3());
						
						if(!StringUtils.isEmpty(g.getTag_code2()) && !"%".equals(g.getTag_code2()))
							sellgift.setContract(g.getTag_code2());
						
						if(!StringUtils.isEmpty(g.getTag_code1()) && !"%".equals(g.getTag_code1()))
							sellgift.setSupplier(g.getTag_code1());
						
						if(!StringUtils.isEmpty(g.getCate_code()) && !"%".equals(g.getCate_code()))
							sellgift.setCategory(g.getCate_code());
						
						if(!StringUtils.isEmpty(g.getBrand_code()) && !"%".equals(g.getBrand_code()))
							sellgift.setBrand(g.getBrand_code());
						
						if(!StringUtils.isEmpty(g.getGz_code()) && !"%".equals(g.getGz_code()))
							sellgift.setGz(g.getGz_code());
						
						if(!StringUtils.isEmpty(g.getCounter_code()) && !"%".equals(g.getCounter_code()))
							sellgift.setCounter(g.getCounter_code());
						
						if(!StringUtils.isEmpty(g.getGoods_code()) && !"%".equals(g.getGoods_code()))
							sellgift.setItemcode(g.getGoods_code());
						
						if(!StringUtils.isEmpty(g.getUnit_code()) && !"%".equals(g.getUnit_code()))
							sellgift.setUnitcode(g.getUnit_code());
						
						sellgift.setMana_unit(calcitems.getItemsSellBean(0).getMana_unit());
						
						sellgift.setMarket(order.getMarket());
						
						sellgift.setQty(giftsl);
						sellgift.setPrice(g.getPoplsj());
						
						order.getSell_details().add(sellgift);
						sellgift.setRowno(order.getSell_details().size());
						
						giftlist.add(sellgift);
						
					}else{
						
						//从订单已有的赠品明细中匹配本活动赠品
						
						double lastqty = 0;
						
						// Scans the order's existing gift lines that match this row's dimensions
						// and were not taken by an earlier row. A line whose first pop entry
						// belongs to this event and policy, with an empty pop_select or one equal
						// to the calc group, is claimed and its entries are cleared. Lines without
						// entries are gathered as a fallback while their total quantity stays
						// within giftsl. Example: giftsl 3 and free lines of qty 2, 2, 1 take the
						// first and the last line, for 3 in all.
						List<OrderSellDetailBean> lastsg = null;
						
						for(int j=0;j<order.getSell_details().size();j++){
							
							OrderSellDetailBean sg = order.getSell_details().get(j);
							
							if(!GIFTFLAG.equals(sg.getFlag())) continue;
							
							if(!matchingGift(sg, g)) continue;
							
							if(sg.getGiftcalced()) continue;
							
							if(sg.getPop_details()!=null && sg.getPop_details().size()>0){
								
								OrderSellPopBean pop = sg.getPop_details().get(0);
								
								if(pop.getPop_event_id()==rule.getEvent().getEid() 
										&& pop.getPop_policy_id()==rule.getPolicy().getPid()
										&& ((!StringUtils.isEmpty(pop.getPop_select()) && pop.getPop_select().equalsIgnoreCase(rule.getCalcgroupid())) || StringUtils.isEmpty(pop.getPop_select()))){
									
									sellgift = sg;
									
									sellgift.setPop_details(null);
									
									giftlist.add(sellgift);
								}
								
							}else {
								
								if(lastsg==null) lastsg = new ArrayList<>();
								
								if(PrecisionUtils.doubleCompare(lastqty+sg.getQty(), giftsl, 4)<=0){
									
									lastsg.add(sg);
									
									lastqty = PrecisionUtils.doubleConvert(lastqty+sg.getQty(),4);
								}
							}
						}
						
						// The fallback is used only when no line was claimed outright; its lines
						// are flagged giftcalced so later rows skip them, and with no fallback the
						// row is skipped.
						if(giftlist==null || giftlist.size()<=0){
							
							//未找到本活动的赠品时，取尚未计算过的匹配赠品
							if(lastsg==null) continue;
							
							for(OrderSellDetailBean sg : lastsg){
								
								sellgift = sg;
								
								sellgift.setPop_details(null);
								
								giftlist.add(sellgift);
								
								sellgift.setGiftcalced(true);
							}
						}
					}
					
					// Each chosen gift line gets this rule's entry from
					// calcSingleDiscountForPrcmode with mode "1" and price 0 over its full
					// quantity; popje is then replaced by the line's list amount, which is the sum
					// spread below.
					for(int i=0;i<giftlist.size();i++){
						
						sellgift = giftlist.get(i);
						
						double popje = calcSingleDiscountForPrcmode("1", 0, sellgift, sellgift.getQty());
						
						OrderSellPopBean giftpop = addSellPopDetail(true, sellgift, popje, rule.getItem().getPoplsjzkfd(), null);
						
						if(!StringUtils.isEmpty(g.getPopmemo())){
							
							giftpop.setPop_memo(convertDetailPopMemo(sellgift,rule,order.getMarket(),g.getPopmemo()));
						}
						
						giftpop.setPop_qty(sellgift.getQty());
						
						// The limit key holds whatever the limit calls wrote into sb, or the seqno
						// when they wrote nothing.
						if(sb.length()>0) giftpop.setPop_limit_key(sb.toString());
						else giftpop.setPop_limit_key(limitkey);
						
						// freight_mode here holds the policy's price precision, and
						// allotGiftDiscount(OrderMainBean) reads it back from the gift line's
						// first entry.
						giftpop.setFreight_mode(rule.getPolicy().getPrcprecision());
						
						// The description carries the remaining limit only when a cap exists.
						if(maxsl>=0) giftpop.setPop_describe(MessageSourceHelper.formatMessage("[{0}]活动的促销限量剩余[{1}]件",new Object[]{rule.getEvent().getEname(),maxsl}));
						
						popje = sellgift.getList_amount();
						
						//分摊
						if("1".equals(g.getGifttype()) || "2".equals(g.getGifttype())){
							
							double ftje = 0;
							
							double fixje=0;
							
							if("2".equals(g.getGifttype())){
								
								fixje = sellgift.getList_amount();
								
								double zke = PrecisionUtils.doubleConvert(fixje/(calcitems.getHjcxje()+fixje)*popje,2);
								
								zke = sellgift.calcPrecisionDiscount(zke, rule.getPolicy().getPrcprecision());
								
								giftpop.setGiftallot_amount(zke);
								
								ftje = zke;
								
							}else giftpop.setGiftallot_amount(0.0);
							
							sellgift.countDiscount();
							
							// The condition items are sorted before the spread, and the last item
							// in that order takes the rounding remainder.
							allotSortItems(calcitems);
							
							//对以下商品进行分摊
							for(int j=0;j<calcitems.getItemsCount();j++){
								
								OrderSellDetailBean sg = calcitems.getItemsSellBean(j);
								
								// Spreading stops once the rest of the amount rounds to zero at
								// two decimals.
								if(PrecisionUtils.doubleCompare(popje-ftje, 0.0, 2)<=0) break;
								
								OrderSellPopBean pop = getSellPopDetail(rule, sg);
								
								double oldzke = 0;
								
								// The line's earlier share from this rule is taken out and the
								// line recounted before the new share is worked out; if no new
								// share results, the old value is put back.
								if(pop!=null) {
									
									oldzke = pop.getGiftallot_amount();
									
									pop.setGiftallot_amount(0.0);
								
									sg.countDiscount();
								}
								
								double zke = allotScaleDiscount(calcitems, j, sg, popje, ftje,fixje, isPopZsz(rule));
								
								if(zke <= 0){
									
									if(pop!=null) {
										
										pop.setGiftallot_amount(oldzke);
									
										sg.countDiscount();
									}
									
								}else{
									
									// The new share is added to the old one; precision is applied
									// to every item but the last, and the added part may not
									// exceed what is left to spread.
									zke = PrecisionUtils.doubleConvert(oldzke+zke);
									
									// 最后一个明细保留尾差，不做精度处理
									if(j!=calcitems.getItemsCount()-1) zke = sg.calcPrecisionDiscount(zke, rule.getPolicy().getPrcprecision());							
									
									if(PrecisionUtils.doubleCompare(zke-oldzke, popje-ftje, 2)>0) zke = PrecisionUtils.doubleConvert(oldzke+(popje-ftje));
									
									// If the share would push the line's total discount past its
									// list amount, the share becomes the line's sale amount
									// instead.
									if(sg.getList_amount()-(sg.getTotal_discount()+zke)<0) zke = PrecisionUtils.doubleConvert(sg.getSale_amount(),2);
									
									pop.setGiftallot_amount(zke);
									
									// ftje grows only by the part added in this pass, never by a
									// negative amount.
									zke = PrecisionUtils.doubleConvert(zke-oldzke);
									
									if(zke<0) zke = 0;
									
								}
								
								sg.countDiscount();
								
								ftje+=zke;
							}	
							
						}else if("3".equals(g.getGifttype())){
							
							// Type 3 keeps the whole list amount on the gift line itself, and no
							// condition item takes a share.
							giftpop.setGiftallot_amount(popje);
							
							sellgift.countDiscount();
						}							
					}
					
				    havegift = true;					
				}
				else{
					
					//非拆分赠品
					
					if(g.getGiftsl()<=0) g.setGiftsl(9999.0);
					
					double giftsl = g.getGiftsl()*ladbs;
					
					if(maxsl>0 && giftsl>maxsl) giftsl = maxsl;
					
					CalcOutputGiftBean outgift = new CalcOutputGiftBean();
					
					outgift.setSeqno(g.getSeqno());
					outgift.setMode(GIFTFLAG);
					outgift.setExtjjg(g.getCstr1());
					outgift.setEvent_id(g.getEvt_id());
					outgift.setPolicy_id(g.getPolicy_id());
					outgift.setLadder_id(g.getLadder_id());
					outgift.setRelate(g.getRelation());
					
					// The memo reads "pick any in a group, all groups given" for relation "1" and
					// "pick one group, all in it given" otherwise.
					if(GRPINOR.equals(outgift.getRelate())){
						outgift.setMemo(MessageSourceHelper.formatMessage("[{0}]同组任选,多组全送", new Object[]{ rule.getPolicy().getPname()}));
					}else{					
						outgift.setMemo(MessageSourceHelper.formatMessage("[{0}]组间任选,组内全送", new Object[]{ rule.getPolicy().getPname()}));
					}
					outgift.setGroup_select(rule.getCalcgroupid());;
					
					outgift.setGroup(g.getGiftgroup());
					outgift.setCode(g.getGoods_code());
					outgift.setName(g.getGiftname());
					
					//设置维度码
					matchGiftDimCode(outgift, g);
					
					outgift.setPrcmode(g.getPrcmode());
					outgift.setPoplsj(g.getPoplsj());
					outgift.setBase_qty(g.getGiftsl());
					// limit_qty carries the capped quantity, while max_qty is base quantity times
					// ladbs without the limit cap, rounded to four places.
					outgift.setLimit_qty(giftsl);
					outgift.setMax_qty(PrecisionUtils.doubleConvert(g.getGiftsl()*ladbs,4));					

					outputgifts.add(outgift);	
					
					// For the "GIFT" goods code the {sl} placeholder in the name is filled with
					// max_qty.
					if("GIFT".equalsIgnoreCase(g.getGoods_code())){
						
						outgift.setName(g.getGiftname().replace("{sl}", PrecisionUtils.doubleToString(outgift.getMax_qty())));
					}
				}
			}
			
		}else{
			
			// Every type other than 1 to 3, such as 4 or 6, discounts existing order lines
			// instead.
			havegift = calcPriceResult(gift, ladrule, ladbs, gifts);
		}
		
		return havegift;
	}
	
	/**
	 * Non-stacking rule: returns true to keep this event's discounts and false to drop them for
	 * the earlier ones.
	 */
	protected boolean compareGiftDiscount(JSONObject original_order){
		
		// Each line with at least one entry from this event is listed once, and both totals below
		// are taken over these same lines.
		List<Integer> sellidx = new ArrayList<>();
		
		//统计当前活动参与的明细
		for (int i = 0; i < order.getSell_details().size(); i++) {

			OrderSellDetailBean sg = order.getSell_details().get(i);

			if (sg.getPop_details() == null) continue;

			for (OrderSellPopBean pop : sg.getPop_details()) {

				if (rule.getEvent().getEid() != pop.getPop_event_id())continue;

				sellidx.add(i);break;
			}
		}
		
		double selfje = getUnzszLowerModeDiscount(true, order, sellidx);
		
		//原始单计算
		OrderMainBean oriorder = StorageUtils.parseBeanObject(original_order, OrderMainBean.class);
		
		// The snapshot is parsed back into a bean, so the earlier state can be both measured and
		// copied from.
		double unzszje = getUnzszLowerModeDiscount(false, oriorder, sellidx);
		
		//根据汇总折扣比较进行
		if(PrecisionUtils.doubleCompare(selfje, unzszje, 2)>0){
			
			//赠送积分原始折扣集合
			for(Integer i : sellidx) {
			
				OrderSellDetailBean sg = order.getSell_details().get(i);
				
				// This event wins when its total is higher at two decimals. clearDiscount returns
				// selection ids; every entry on any line with an event type, that pop_select and a
				// positive discount is zeroed and given the describe text from
				// buildIgnorePopDescribe.
				Map<String, Double> map = sg.clearDiscount(rule, getSellUnzszEtypeList());
				
				if(map==null) continue;
				
				//根据选择组取消换购折扣
				for(String selid : map.keySet()){
					
					for(int j=0; j<order.getSell_details().size(); j++) {
					
						OrderSellDetailBean sell = order.getSell_details().get(j);

						if(sell.getPop_details()==null) continue;
						
						boolean ok=false;
						
						for(OrderSellPopBean pop : sell.getPop_details()) {
							
							if(!StringUtils.isEmpty(pop.getPop_event_type()) && selid.equals(pop.getPop_select()) && pop.getDiscount_amount()>0) {
								
								String popmsg = OrderSellDetailBean.buildIgnorePopDescribe(pop, showAmount(pop.getDiscount_amount()), 0, rule);
								
								if(!StringUtils.isEmpty(popmsg)) pop.setPop_describe(popmsg);
							
								pop.setDiscount_amount(0.0);
								
								ok = true;
							}
						}
						
						// A line is recounted only when one of its entries changed.
						if(ok) sell.countDiscount();
					}
				}
			}
			
			return true;
			
		}else{
			
			//原始折扣集合大于活动折扣集合,需要移除相关折扣
			for(int i=0; i<order.getSell_details().size(); i++) {
				
				// Earlier discounts win: this event's positive entries are zeroed and given an
				// IGNORE text showing selfje, and its zero entries with pop_mode "0" get one too,
				// unless isUseRule holds for their group.
				OrderSellDetailBean sg = order.getSell_details().get(i);
				
				if(sg.getPop_details()==null) continue;
				
				boolean ok = false;
				
				//查询两个集合对应促销是否出现折扣差异
				l1:for(int j=0; j<sg.getPop_details().size(); j++) {
					
					OrderSellPopBean pop = sg.getPop_details().get(j);
					
					if(rule.getEvent().getEid()==pop.getPop_event_id()){
						
						if(pop.getDiscount_amount()>0) {
							
							ok = true;
							
							pop.setDiscount_amount(0.0);	
							
							pop.setPop_describe("IGNORE=" + MessageSourceHelper.formatMessage(
									"[{0}]活动非折上折取低,本活动折扣({1})被取消",
									new Object[]{getPromotionDescribe(rule), showAmount(selfje)}));									
							
							continue;
							
						} else {
							
							if(!"0".equals(pop.getPop_mode()) || PromotionImpl.isUseRule(pop.getPop_policy_group())) continue;
							
							pop.setPop_describe("IGNORE=" + MessageSourceHelper.formatMessage(
									"[{0}]活动商品已购满条件,非折上折取低被放弃",
									new Object[]{getPromotionDescribe(rule)}));
							
							continue;
						}
					}else {
						
						// Other events' entries are compared with the snapshot line at the same
						// index, and an entry whose discount differs is replaced by the snapshot
						// entry with the same event id.
						OrderSellDetailBean orisg = oriorder.getSell_details().get(i);
						
						if(orisg.getPop_details()==null) continue;
						
						for(OrderSellPopBean oripop:orisg.getPop_details()) {
							
							if(pop.getPop_event_id()==oripop.getPop_event_id() && 
							   PrecisionUtils.doubleCompare(pop.getDiscount_amount(), oripop.getDiscount_amount(), 2)!=0) {
						
								sg.getPop_details().set(j, oripop);
								
								ok = true;
								
								// After a swap the scan goes on with the next entry of the same
								// line.
								continue l1;
							}
						}
					}
				}
				
				if(ok) sg.countDiscount();
			}
			
			// false makes doItemGift report that this ladder gave no gift.
			return false;
		}	
	}
	
	/**
	 * 赠品金额分摊
	 * @param allotmode
	 */
	protected void allotGiftDiscount(String allotmode){
		
		//收集本活动已产生的折扣
		List<Integer> popidx = new ArrayList<>();
		
		double popje = 0;
		
		for(int i=0; i<order.getSell_details().size(); i++){
			
			OrderSellDetailBean sg = order.getSell_details().get(i);
			
			if(sg.getPop_details()==null) continue;
			
			for(OrderSellPopBean pop : sg.getPop_details()){
				
				if(pop.getDiscount_amount()>0 && !StringUtils.isEmpty(pop.getPop_event_type()) && rule.getEvent().getEid()==pop.getPop_event_id()) {
					
					popje = PrecisionUtils.doubleConvert(popje + pop.getDiscount_amount());
					
					pop.setDiscount_amount(0.0);
					
					pop.setPop_qty(0.0);
					
					sg.countDiscount();
					
					// A line is listed once for each cleared entry; contains() keeps duplicates
					// out of the target list.
					popidx.add(i);
				}
			}			
		}
		
		List<Integer> allotidx = new ArrayList<>();
		
		//只分摊到未产生折扣的条件商品
		if("1".equals(allotmode)){
			
			for(int j=0;j<calcitems.getItemsCount();j++){
				
				if(!popidx.contains(calcitems.getItemsSellIndex(j))) 
					allotidx.add(calcitems.getItemsSellIndex(j));				
			}
								
		}else{
			
			for(int j=0;j<calcitems.getItemsCount();j++){
				
				allotidx.add(calcitems.getItemsSellIndex(j));
			}
			
			for(Integer i : popidx) {
				
				if(!allotidx.contains(i)) {
					
					allotidx.add(i);
				}				
			}				
		}
	
		EventCalcItemGroup allotitems = new EventCalcItemGroup();
		
		allotitems.setOrder(order);	
		
		for(Integer i : allotidx) {
			
			// Quantities are cast to int, so a line quantity of 1.5 counts as 1 in the group.
			allotitems.addItems((int)order.getSell_details().get(i).getQty(), i, 0);
		}				
			
		// The group is sorted with popje passed in and its totals summed before allotScaleDiscount
		// is called.
		allotSortItems(allotitems,popje);
		
		sumRuleItemsTotal(allotitems, true);		
		
		double ftje = 0;
		
		//对以下商品进行分摊
		for(int j=0;j<allotitems.getItemsCount();j++){
			
			OrderSellDetailBean sg = allotitems.getItemsSellBean(j);
			
			if(PrecisionUtils.doubleCompare(popje-ftje, 0.0, 2)<=0) break;
			
			double zke = allotScaleDiscount(allotitems, j, sg, popje, ftje, 0.0, isPopZsz(rule));
			
			if(zke > 0) {
				
				// 最后一个明细保留尾差，不做精度处理
				if(j!=allotitems.getItemsCount()-1) zke = sg.calcPrecisionDiscount(zke, rule.getPolicy().getPrcprecision());							
				
				if(PrecisionUtils.doubleCompare(zke, popje-ftje, 2)>0) zke = PrecisionUtils.doubleConvert(popje-ftje);
				
				// A share that would push the line's total discount past its list amount becomes
				// the line's sale amount.
				if(sg.getList_amount()-(sg.getTotal_discount()+zke)<0) zke = PrecisionUtils.doubleConvert(sg.getSale_amount(),2);
				
				OrderSellPopBean pop = getSellPopDetail(rule, sg);		
				
				// getSellPopDetail must return this rule's entry for every target line; the share
				// is written as its discount with pop_mode "0".
				pop.setDiscount_amount(zke);
				pop.setPop_mode("0");
				
				sg.countDiscount();
			}
			
			ftje+=zke;
		}
		
	}
	
	/**
	 * Exchange purchase: discounts order lines that match the gift's dimensions, with at most two
	 * passes per row, first over other lines and then over condition items. Rows that fail and are
	 * not type "6" publish an offer unless the calc mode keeps term gifts.
	 */
	protected boolean calcPriceResult(EvtResultGiftBean gift, EvtPolicyLadderBean ladrule, int ladbs, List<EvtResultGiftBean> gifts){
		
		boolean havegift = false;
		
		String popmsg = MessageSourceHelper.formatMessage("[{0}]活动换购商品成功",new Object[]{getPromotionDescribe(rule)});
		
		Map<String, List<String>> relationmap = null;
		
		double giftsltot = 0;
		
		// Under relation "1" the rows of a group share one quantity: the largest base quantity in
		// the group times ladbs. Example: base quantities 2 and 3 with ladbs 2 give 6; a missing
		// base quantity counts as 9999.
		if(GRPINOR.equals(gift.getRelation())){
			
			int index = gifts.indexOf(gift);
			
			for(int n=index; n<gifts.size(); n++){
				
				EvtResultGiftBean g = gifts.get(n);
				
				if(g.getGiftgroup()!=gift.getGiftgroup()) break;
				
				if(g.getGiftsl()<=0) g.setGiftsl(9999.0);
				
				if(g.getGiftsl()>giftsltot) giftsltot = g.getGiftsl();
			}
			
			giftsltot = giftsltot*ladbs;
		}
			
		int index = gifts.indexOf(gift);
		
		for(int n=index; n<gifts.size(); n++){
			
			EvtResultGiftBean g = gifts.get(n);
			
			if(g.getGiftgroup()!=gift.getGiftgroup()) break;
			
			// For type "6" with a relation other than "0" or "1", the relation holds an item code;
			// the group walk stops at the first row with another relation, and the row needs order
			// lines with flag "9" and that item code.
			if("6".equals(gift.getGifttype()) && !GRPINOR.equals(gift.getRelation()) && !GRPINAND.equals(gift.getRelation())){
				
				if(!g.getRelation().equalsIgnoreCase(gift.getRelation())) break;
				
				//统计订单中与关联码相同的明细数量
				int num = 0;
		
				for(int i=0;i<order.getSell_details().size();i++){
					
					OrderSellDetailBean sg = order.getSell_details().get(i);
					
					if(!"9".equals(sg.getFlag())) continue;
					
					if(!sg.getItemcode().equals(g.getRelation())) continue;
					
					// num is an int, so each fractional quantity is truncated as it is added.
					num+=sg.getQty();
				}				
				
				if(num<=0) continue;
						
				//标记优惠码
				markYHM(g.getRelation(), calcitems);
				
				//根据比例额外赠送
				if(PrecisionUtils.doubleCompare(g.getPoppfj(), 0.0, 2)>0) {
					
					// With a positive poppfj, each poppfj units give one multiple, and fewer than
					// poppfj units skip the row. Example: num 5 and poppfj 2 replace ladbs with 2,
					// which holds for the rest of the method.
					if(PrecisionUtils.doubleCompare(g.getPoppfj(), num, 2)>0) continue; 
					
					ladbs = PrecisionUtils.integerDiv(num, g.getPoppfj());
				}
			
				// A zero base quantity sets the shared quantity to the smaller of ladbs and num.
				if(PrecisionUtils.doubleCompare(g.getGiftsl(), 0.0, 2)==0){
					
					giftsltot = Math.min(ladbs, num);
				}							
			}
			
			double giftsl = 0;
			
			if(GRPINOR.equals(gift.getRelation())){
				
				giftsl = giftsltot;
				
			} else {
				
				// Rows outside relation "1" use the shared quantity when it is positive, else base
				// quantity times ladbs, with 9999 for a missing base.
				if(giftsltot>0) {
					
					giftsl = giftsltot;
					
				} else{
					
					if(g.getGiftsl()<=0) g.setGiftsl(9999.0);
					
					giftsl = g.getGiftsl() * ladbs;
				}
			}			
			
			// The "CS" and "SL" checks work as in calcGiftResult, except that lose messages name
			// the goods code.
			StringBuffer sb = new StringBuffer();
			
			String limitkey = String.valueOf(g.getSeqno());
			
			double cs = calcRemainderPromotionLimit(null, "CS", limitkey, sb);
			
			if(PrecisionUtils.doubleCompare(cs, 0.0, 2)==0){
				
				calc_out.addPopLose("活动[{0}]的商品[{1}]剩余限量次数为0",rule.getEvent().getEid(),g.getGoods_code());
				
				continue;
			}
			
			double maxsl = -1;
			
			if(g.getGiftmaxsl()>0){
				
				maxsl = g.getGiftmaxsl();
			}
			
			double lmtsl = calcRemainderPromotionLimit(null, "SL", limitkey, sb);
			
			if(lmtsl>=0) {
				
				if(maxsl>=0) maxsl = Math.min(maxsl,lmtsl);
				else maxsl = lmtsl;
			}
			
			if(PrecisionUtils.doubleCompare(maxsl, 0.0, 4)==0){
				
				calc_out.addPopLose("活动[{0}]的商品[{1}]剩余限量数量为0",rule.getEvent().getEid(), g.getGoods_code());
				
				continue;
			}	
			
			if(maxsl>0 && giftsl>maxsl) giftsl = maxsl;
									
			// zje caps the total discount: the ladder's maxje when positive, the "JE" result when
			// non-negative, or the smaller of the two; -1 means no cap.
			double zje = -1, je = -1;
				
			//规则总金额限制
			if(ladrule.getMaxje()>0) zje = ladrule.getMaxje();
			
			je = calcRemainderPromotionLimit(null, "JE", limitkey, sb);
			
			if(je>=0) {
					
				if(zje>=0) zje = Math.min(zje,je);
				else zje = je;
			}
			
			boolean singlemode = true;
			
			// A positive pophyj switches to group mode, which prices whole sets of pophyj units
			// together instead of line by line.
			if(PrecisionUtils.doubleCompare(g.getPophyj(), 0.0, 4)>0) singlemode = false;
		
			boolean ok = false;
			
			//中奖计算
			for(int count=0; giftsl>0 && count<2; count++){
				
				EventCalcItemGroup groupitems = new EventCalcItemGroup();
				
				groupitems.setOrder(order);	
				
				for(int i=0; i<order.getSell_details().size(); i++){
					
					OrderSellDetailBean sg = order.getSell_details().get(i);
					
					//积极购和赠品分开处理
					if("4".equals(g.getGifttype()) && !"8".equals(sg.getFlag())) continue;					
					
					//匹配赠品维度
					if(!matchingGift(sg, g)) continue;
					
					boolean nojoin = false;
					
							
					// A line is excluded if any row in the whole list with joinmode "N" matches
					// it, whatever that row's group.
					for(int x=0; x<gifts.size(); x++){
						
						EvtResultGiftBean giftnojoin = gifts.get(x);
						
						if(!"N".equals(giftnojoin.getJoinmode()) || !matchingGift(sg, giftnojoin)) continue;					
						
						nojoin = true;
					}
					
					if(nojoin) continue;					
					
					boolean exist = false;	
					
					for(int j=0; j<calcitems.getItemsCount(); j++){
						
						if(i == calcitems.getItemsSellIndex(j)) {
							
							exist = true; break;
						}
					}					
					
					//第一次只取不满足条件的，第二次只取满足条件的
					if(count<=0 && exist) continue;
					
					if(count>0 && !exist) continue;
					
					//根据类型判断组合商品数量和金额计算是否满足条件 minsl  条件重复累加
					if(count>0 && ladrule.getCondsl()>0) {
						
						double condsl = 0;
						
						for(int j=0; j<calcitems.getItemsCount(); j++){
							
							OrderSellDetailBean s = order.getSell_details().get(calcitems.getItemsSellIndex(j));
							
							condsl = PrecisionUtils.doubleConvert(condsl+s.getQty(),4);
						}
						
						if(PrecisionUtils.doubleCompare(condsl, ladrule.getCondsl()+1, 4)<0) continue;
						
						// 赠送数量超过条件剩余数量
						if(PrecisionUtils.doubleCompare(giftsl, condsl-ladrule.getCondsl()*ladbs,4)>0) {
						
							//按找需要满减比例计算需要赠品份数
							int minbs = Math.min(ladbs, PrecisionUtils.integerDiv(condsl,ladrule.getCondsl()+g.getGiftsl()));
							
							double sl = 0;
							
							//计算当前可赠数量，判断是否大于前一次，如果小于，则取最后份数赠品
							do{
								
								double newsl = Math.min(condsl-ladrule.getCondsl()*minbs, g.getGiftsl()*minbs);
								
								if(newsl<sl) break;
								
								sl = newsl;
								
							}while(++minbs<=ladbs);							
							
							giftsl = Math.min(giftsl, sl);
							
							giftsltot = giftsl;
								
							if(giftsl<=0) continue;
						}
					}
					
					// With an amount condition, the condition items must cover condje plus one
					// gift price, with sale amounts in zsz mode and list amounts otherwise.
					// Example: total 250, condje 100, price 30, base 1, ladbs 2, giftsl 3: the 50
					// left allows 1 unit, one set of 130 fits, and the 120 remaining gives no
					// extra unit, so giftsl becomes 1.
					if(count>0 && ladrule.getCondje()>0) {
						
						double condje = 0;
						
						for(int j=0; j<calcitems.getItemsCount(); j++){
							
							//必须取当前计算的金额
							if(isPopZsz(rule)){
								
								condje = PrecisionUtils.doubleConvert(condje+order.getSell_details().get(calcitems.getItemsSellIndex(j)).getSale_amount(),2);
								
							}else{
								
								condje = PrecisionUtils.doubleConvert(condje+order.getSell_details().get(calcitems.getItemsSellIndex(j)).getList_amount(),2);
							}							
						}
						
						double giftprice = sg.getPrice();
						
						if(isPopZsz(rule)) giftprice = PrecisionUtils.div(sg.getSale_amount(), sg.getQty());						
						
						if(PrecisionUtils.doubleCompare(condje, ladrule.getCondje()+giftprice, 2)<0) continue;
						
						// 赠送数量超过条件剩余金额可换购数量
						if(PrecisionUtils.doubleCompare(giftsl, PrecisionUtils.integerDiv(condje-ladrule.getCondje()*ladbs,giftprice),4)>0) {
							
							//获取当前条件可满足份数
							int intbs = PrecisionUtils.integerDiv(condje,ladrule.getCondje()+giftprice*g.getGiftsl());
							
							//满足分数，最低赠送
							double minsl = PrecisionUtils.doubleConvert(g.getGiftsl()*intbs);
							
							//剩余金额 小于满减金额 不再考虑最低赠送
							double remainje = PrecisionUtils.doubleConvert(condje-(ladrule.getCondje()+giftprice*g.getGiftsl())*intbs);
							
							if(PrecisionUtils.doubleCompare(remainje, ladrule.getCondje(), 4)>0) {
								
								minsl = PrecisionUtils.doubleConvert(minsl+PrecisionUtils.integerDiv(remainje-ladrule.getCondje(),giftprice));
							}
							
							// 赠送数量大于当前赠送数量 按照最小赠送
							if(PrecisionUtils.doubleCompare(giftsl, minsl, 4)>0) {
								
								giftsl = minsl;
								
								giftsltot = giftsl;
								
							}						

							if(giftsl<=0) continue;
						}
					}
					
					// Lines are kept sorted by amount per unit, highest first; a new line goes in
					// front of the first lower one. Example: 50 and 30 with a new 40 puts it at
					// position 1.
					int j=0;
					
					//按单位促销金额由高到低插入商品集合
					for(; j<groupitems.getItemsCount(); j++){
						
						OrderSellDetailBean rg = groupitems.getItemsSellBean(j);
						
						double sgcxje = 0;
						
						double rgcxje = 0;
						
						//取当前值
						if(isPopZsz(rule)){
							
							sgcxje = PrecisionUtils.doubleConvert(sg.getSale_amount()/sg.getQty());
							
							rgcxje = PrecisionUtils.doubleConvert(rg.getSale_amount()/rg.getQty());
								
						}else{
							
							sgcxje = PrecisionUtils.doubleConvert(sg.getList_amount()/sg.getQty());
							
							rgcxje = PrecisionUtils.doubleConvert(rg.getList_amount()/rg.getQty());
						}						
						
						if("1".equals(g.getPrcmode()) || "4".equals(g.getPrcmode())){
							
							if(PrecisionUtils.doubleCompare(sgcxje-g.getPoplsj(), rgcxje-g.getPoplsj(),2)>0) break;	
							
						}else{
							
							if(PrecisionUtils.doubleCompare(sgcxje, rgcxje, 2)>0) break;	
						}
						
					}
					
					if(j>=groupitems.getItemsCount()) groupitems.addItems(-1, i, -1);
					else groupitems.addItems(-1, i, -1, j);
					
					// hjcxsl adds up the quantity of every line in the group; group mode sizes its
					// sets from it.
					groupitems.setHjcxsl(PrecisionUtils.doubleConvert(groupitems.getHjcxsl()+sg.getQty(), 4));
				}
				
				//重新计算单行进出价格，和数量为0的商品移除
				if(singlemode){	// 同等比例|单次中奖
					
					// Line by line, each takes at most the quantity still left to give; in zsz
					// mode the quantity already used by earlier gifts, giftcalcsl, is taken off
					// first.
					for(int i=0; i<groupitems.getItemsCount() && giftsl>0; i++){
						
						OrderSellDetailBean sell = groupitems.getItemsSellBean(i);
						
						//计算本次可参与的数量，不能大于当前活动可赠送的剩余数量
						double sl = 0;
						
						if(isPopZsz(rule)){
							
							sl = sell.getQty()-sell.getGiftcalcsl();
						
						}else sl = sell.getQty();
						
						if(PrecisionUtils.doubleCompare(sl, giftsl, 4)>0) sl = giftsl;
						
						OrderSellPopBean pop = getSellPopDetail(rule, sell);	
							
						double oldqty = 0;
						
						double oldzke = 0;
						
						boolean isprczk = true;
						
						if (pop!=null && isprczk){
							
							// The line's existing discount for this rule is cleared before the new
							// one is worked out, then put back when the new amount is zero or
							// capped away, or when the row is deferred.
							oldzke = pop.getDiscount_amount();
							
							oldqty = pop.getPop_qty();
							
							pop.setDiscount_amount(0.0);
						
							sell.countDiscount();
						}						

						double zke = calcSingleDiscountForPrcmode(g.getPrcmode(), g.getPoplsj(), sell, sl);							
						
						//整单最多赠送数量剩余
						if(isPopZsz(rule)) sell.setGiftcalcsl(sell.getGiftcalcsl()+sl);						
						else if(PrecisionUtils.doubleCompare(sl, sell.getGiftcalcsl(), 4)>0) sell.setGiftcalcsl(sl);
						
						if(zke <= 0) {
							
							if (pop!=null && isprczk){
								
								pop.setDiscount_amount(oldzke);
							
								sell.countDiscount();
							}							
							
							continue;
						}
						
						//活动总金额取低
						if(zje>=0){
							
							if(PrecisionUtils.doubleCompare(zke, zje, 2)>0) zke = zje;
							
							if(zke<=0) {
								
								if (pop!=null && isprczk){
									
									pop.setDiscount_amount(oldzke);
									
									sell.countDiscount();
								}
								
								continue;
							}
							
							zje = PrecisionUtils.doubleConvert(zje - zke);
						}						
						
						//同组任选且组内有多个赠品时，先加入映射集合relationmap，最后统一择优分摊
						if(GRPINOR.equals(gift.getRelation()) && ((n+1<gifts.size() && gifts.get(n+1).getGiftgroup()==gift.getGiftgroup()) ||
								(n-1>=0 && gifts.get(n-1).getGiftgroup()==gift.getGiftgroup()))){
							
							if (pop!=null && isprczk){
								
								pop.setDiscount_amount(oldzke);
								
								sell.countDiscount();
							}
							
							String key = String.valueOf(n).concat("-").concat(String.valueOf(groupitems.getItemsSellIndex(i)));
							
							if(relationmap==null) relationmap = new HashMap<>();
							
							if(!relationmap.containsKey(key)) relationmap.put(key, new ArrayList<>());
							
							List<String> list = relationmap.get(key);
							
							//对于可能出现满足顺延限定多次赠送商品，保留第一次计算的优惠力度值
							boolean join = true;
							
							// On the second pass a key that already has entries gets no more, so
							// the first pass's figure is kept.
							if(count==1 && list.size()>0 ) join = false;
							
							if(join){
								
								String sgzkstr = groupitems.getItemsSellIndex(i)+"|"+zke+"|"+sl+"|"+(sb.length()>0?sb.toString():limitkey);
								
								int j=0;
								
								for(; j<list.size(); j++){
								
									String[] ss =  list.get(j).split("\\|");
									
									double zk = Double.parseDouble(ss[1]);
									
									if(PrecisionUtils.doubleCompare(zke, zk,2)>0) break;
								}	
								
								list.add(j, sgzkstr);
								
								giftsl = PrecisionUtils.doubleConvert(giftsl-sl,4);
							}
							
						}else{
							
							// Direct apply: the old discount is added back in, and the total may
							// not push the line past its list amount.
							zke = PrecisionUtils.doubleConvert(oldzke+zke);
							
							if(sell.getList_amount()-(sell.getTotal_discount()+zke)<0) zke = PrecisionUtils.doubleConvert(sell.getSale_amount(),2);
							
							calcitems.setExistpop(true);
							
							pop = addSellPopDetail(true, sell, zke, g.getPoplsjzkfd(), popmsg);
							
							if(pop!=null && (g.getGifttype()=="1" || g.getGifttype()=="2" || g.getGifttype()=="3")){
								
								pop.setPop_flag("G");
							}
							
							if(!StringUtils.isEmpty(g.getPopmemo())){
								
								pop.setPop_memo(convertDetailPopMemo(sell,rule,order.getMarket(),g.getPopmemo()));
							}							
							
							//多个赠品继续叠加
							if(sb.length()>0) pop.setPop_limit_key(sb.toString());
							else pop.setPop_limit_key(limitkey);
							
							// pop_qty adds up across rows, and both the row's giftsl and the
							// shared giftsltot go down by the quantity used.
							pop.setPop_qty(sl+oldqty);
							
							sell.countDiscount();
							
							giftsl = PrecisionUtils.doubleConvert(giftsl-sl,4);
							
							giftsltot = PrecisionUtils.doubleConvert(giftsltot-sl,4);
						}
						
						ok = true;
					}
				}
				else{
					
					// Group mode: popsl is the largest multiple of pophyj within the group
					// quantity, capped at giftsl, and ladbs becomes the number of whole sets.
					// Example: quantity 7 and pophyj 3 give 6 and 2 sets; with giftsl 4 it gives 4
					// and 1 set. Below one set, popsl stays -1 and every line is dropped.
					double popsl = -1;
					
					//第一次找到满足赠送规则商品集合，第二次只找满足条件商品 规则金额统计
					if(PrecisionUtils.doubleCompare(groupitems.getHjcxsl(), g.getPophyj(), 4)>=0){
						
						popsl = PrecisionUtils.doubleConvert(PrecisionUtils.integerDiv(
								groupitems.getHjcxsl(), g.getPophyj())*g.getPophyj(),4);
						
						if(PrecisionUtils.doubleCompare(popsl, giftsl, 4)>0) popsl = giftsl;
						
						ladbs = PrecisionUtils.integerDiv(popsl, g.getPophyj());
					}
					
					// Lines take part in order until popsl is used up; a line holding more than is
					// left is cut to the rest, cast to int, and every line after that is removed.
					for(int i=0; i<groupitems.getItemsCount(); i++){
					
						if(PrecisionUtils.doubleCompare(popsl, 0.0, 4)<=0){
							
							groupitems.getItems().remove(i);
							
							i--;
							
							continue;
						}
						
						OrderSellDetailBean sell = groupitems.getItemsSellBean(i);
						
						if(PrecisionUtils.doubleCompare(sell.getQty(), popsl, 4)>0) {
							
							groupitems.setItemsCalcQty(i, (int)popsl);
							popsl = 0;
							
						}else{
							
							groupitems.setItemsCalcQty(i, -1);
							popsl = PrecisionUtils.doubleConvert(popsl - sell.getQty());
						}						
					}
					
					sumRuleItemsTotal(groupitems, true);
					
					//如果满足赠送期望数量，判断是否达到折扣力度
					if(PrecisionUtils.doubleCompare(popsl, 0.0, 4)==0 && groupitems.getItemsCount()>0){
						
						double popje = 0;
						
						double bhjcjj = groupitems.getHjcjj();
						
						if("1".equals(g.getPrcmode()) || "4".equals(g.getPrcmode())){
							
							popje = bhjcjj - g.getPoplsj() * ladbs;
							
						} else if("2".equals(g.getPrcmode()) || "5".equals(g.getPrcmode())){
							
							popje = (1-g.getPoplsj()) * bhjcjj;
							
						}else if("3".equals(g.getPrcmode()) || "6".equals(g.getPrcmode())){
							
							popje = g.getPoplsj() * ladbs;
						}
						
						if(popje>bhjcjj) popje = bhjcjj;						
						
						if(popje<0) popje = 0;
						
						double ftje = 0;
						
						allotSortItems(groupitems);
						
						for(int j=0;j<groupitems.getItemsCount();j++){
							
							OrderSellDetailBean sg = groupitems.getItemsSellBean(j);
							
							double zke = 0;
							
							if(PrecisionUtils.doubleCompare(popje-ftje, 0.0, 2)>0) 
								zke = allotScaleDiscount(groupitems, j, sg, popje, ftje, 0.0, true);
							
							if(zke > 0) {
								
								// 最后一个明细保留尾差，不做精度处理
								if(j!=groupitems.getItemsCount()-1) zke = sg.calcPrecisionDiscount(zke, rule.getPolicy().getPrcprecision());							
								
								if(PrecisionUtils.doubleCompare(zke, popje-ftje, 2)>0) zke = PrecisionUtils.doubleConvert(popje-ftje);
								
								// A share may not exceed the line's sale amount minus the payments
								// already allotted to it, floored at zero.
								double syje = PrecisionUtils.doubleConvert(sg.getSale_amount()-sg.calcAllotPay());
								
								if(syje<0) syje = 0;
								
								zke = Math.min(zke, syje);							
								
								if(sg.getList_amount()-(sg.getTotal_discount()+zke)<0) zke = PrecisionUtils.doubleConvert(sg.getSale_amount(),2);
							}
							
							calcitems.setExistpop(true);
							
							// Every group line gets an entry, even with a zero share, together
							// with its set quantity and group multiple.
							OrderSellPopBean pop = addSellPopDetail(true, sg, zke, rule.getItem().getPoplsjzkfd(), popmsg);
							
							// 规则分组和规则阶梯信息 记录，赠送后分摊金额
							if(groupitems.getItemsCalcQty(j)>0) pop.setPop_qty(groupitems.getItemsCalcQty(j));
							
							if(groupitems.getGroupbs()>0) pop.setPop_grp(groupitems.getGroupbs());
							
							sg.countDiscount();
							
							ftje+=zke;
						}
						
						// Success in group mode ends the pass loop.
						ok = true; break;
					}
				}
			}
			
			if(ok) {
				
				havegift=true;
				
				// popmsg is reset because the offer branch can change it, and later rows and the
				// closing descriptions use it.
				popmsg = MessageSourceHelper.formatMessage("[{0}]活动换购商品成功",new Object[]{getPromotionDescribe(rule)});
				
				// 多组赠送任选，第一个赠送执行之后，后续赠送覆盖
				if(GRPINOR.equals(gift.getRelation())){
					
					List<CalcOutputGiftBean> outputgifts = calc_out.getGifts();
					
					for(int i=0; outputgifts!=null && i<outputgifts.size(); i++){
						
						CalcOutputGiftBean outgift = outputgifts.get(i);
						
						String mode = "4".equals(g.getGifttype())?"1":"2";
						
						if(!mode.equalsIgnoreCase(outgift.getMode())) continue;
						
						if(outgift.getEvent_id()!=g.getEvt_id() || outgift.getPolicy_id() != g.getPolicy_id() || outgift.getLadder_id()!=g.getLadder_id() || outgift.getGroup() != g.getGiftgroup()) continue;
						
						outputgifts.remove(i); i--;
					}
				}
				
			} 
			//未中奖时输出可换购商品信息
			else if(!"6".equals(gift.getGifttype()) && !havegift && !PromotionImpl.keepTermGifts(calc_out.getCalc_mode())){
				
				popmsg = MessageSourceHelper.formatMessage("[{0}]活动商品已购满条件,可换购商品",new Object[]{getPromotionDescribe(rule)});
				
				List<CalcOutputGiftBean> outputgifts = calc_out.getGifts();
				if(outputgifts==null){
					outputgifts = new ArrayList<>();
					calc_out.setGifts(outputgifts);
				}	
				
				CalcOutputGiftBean outgift = new CalcOutputGiftBean();
				
				outgift.setSeqno(g.getSeqno());
				
				if("4".equals(g.getGifttype())) outgift.setMode(JJGFLAG);
				else outgift.setMode(ZKGFLAG);
				
				outgift.setExtjjg(g.getCstr1());
				outgift.setEvent_id(g.getEvt_id());
				outgift.setPolicy_id(g.getPolicy_id());
				outgift.setLadder_id(g.getLadder_id());
				outgift.setRelate(g.getRelation());
				
				if(GRPINOR.equals(outgift.getRelate())) 
					outgift.setMemo(MessageSourceHelper.formatMessage("[{0}]同组任选,多组全部打折", new Object[]{ rule.getPolicy().getPname()}));
				
				else outgift.setMemo(MessageSourceHelper.formatMessage("[{0}]组间任选,组内全部打折", new Object[]{ rule.getPolicy().getPname()}));
				
				outgift.setGroup_select(rule.getCalcgroupid());
				outgift.setGroup(g.getGiftgroup());
				outgift.setName(g.getGiftname());
				outgift.setJoinmode(g.getJoinmode());					
				
				//设置维度码
				matchGiftDimCode(outgift, g);						
				
				outgift.setPrcmode(g.getPrcmode());
				outgift.setPoplsj(g.getPoplsj());
				
				// base_qty -1 marks line-by-line mode; group mode passes the base quantity.
				if(singlemode) outgift.setBase_qty(-1);
				else outgift.setBase_qty(g.getGiftsl());
				
				outgift.setLimit_qty(giftsl);		
				
				//满足次数乘以赠送数量
				outgift.setMax_qty(giftsltot>0 ? giftsltot : PrecisionUtils.doubleConvert(g.getGiftsl()*ladbs,4));					

				outputgifts.add(outgift);
			}								
		}
		
		// Without a gift the deferred results are dropped and condition items get no description.
		if(!havegift) return havegift;
		
		//同组任选的赠品按优惠力度择优分摊
		if(relationmap!=null){
			
			Map<String, String> already = new HashMap<>();
			
			for(int n=0; n<relationmap.size() && giftsltot>0; n++){
				
				String lastkey = null;
				
				double lastzke  = -1;
				
				for(String key : relationmap.keySet()){
					
					if(already.containsKey(key)) continue;
					
					List<String> list = relationmap.get(key);
				
					double zzk = 0;
					
					zzk = Double.parseDouble(list.get(0).split("\\|")[1]) / Double.parseDouble(list.get(0).split("\\|")[2]);
					
					if(PrecisionUtils.doubleCompare(zzk, lastzke, 2)>0) { lastkey = key; lastzke = zzk;}
				}
				
				already.put(lastkey, lastkey);
				
				String giftIndex = lastkey.split("-")[0];
				
				EvtResultGiftBean g = gifts.get(Integer.parseInt(giftIndex));
				
				List<String> list = relationmap.get(lastkey);
			
				for(String str : list){
					
					String[] ss = str.split("\\|");
					
					int i = Integer.parseInt(ss[0]);
					
					double zke = Double.parseDouble(ss[1]);
					
					double sl = Double.parseDouble(ss[2]);
					
					String limitkey = ss[3];
					
					if(giftsltot<=0) break;
					
					if(PrecisionUtils.doubleCompare(sl, giftsltot, 4)>0) {
						
						zke = PrecisionUtils.doubleConvert(zke/sl*giftsltot,2);
						
						sl = giftsltot;
					}					
					
					giftsltot = PrecisionUtils.doubleConvert(giftsltot-sl,4);		
						
					OrderSellDetailBean sell = order.getSell_details().get(i);
					
					OrderSellPopBean pop = getSellPopDetail(rule, sell);
					
					// The deferred discount adds to any discount this rule already holds on the
					// line, and pop_qty grows by the same quantity.
					if(pop!=null) zke = PrecisionUtils.doubleConvert(pop.getDiscount_amount()+zke);
							
					calcitems.setExistpop(true);
					
					pop = addSellPopDetail(true, sell, zke, g.getPoplsjzkfd(), popmsg);
					
					if(!StringUtils.isEmpty(g.getPopmemo())) pop.setPop_memo(g.getPopmemo());
					
					//多个赠品继续叠加
					pop.setPop_limit_key(limitkey);						
					
					pop.setPop_qty(sl+pop.getPop_qty());					
					
					sell.countDiscount();
				}					
			}				
		}		
		
		
		//记录条件商品的活动描述
		for(int j=0; j<calcitems.getItemsCount(); j++){
			
			OrderSellDetailBean sg = calcitems.getItemsSellBean(j);

			OrderSellPopBean pop = addSellPopDetail(true, sg, 0, rule.getItem().getPoplsjzkfd(), "MATCH_IGNORE");
			
			pop.setPop_describe(popmsg);
		}
		
		return havegift;
	}
	
	/**
	 * Each non-zero digit of codemode turns on one dimension: the gift field must be "%" or equal
	 * the sale field. An empty codemode or "0" matches any line.
	 */
	protected boolean matchingGift(OrderSellDetailBean sell, EvtResultGiftBean gift){
		
		String[] selldimension = {"barcode","poptag","klm","contract","supplier","category","brand","gz","counter","itemcode"};
		
		String[] giftdimension = {"tag_code5","tag_code4","tag_code3","tag_code2","tag_code1","cate_code","brand_code","gz_code","counter_code","goods_code"};
		
		//依据传入参数获取维度查询
		String codemode = gift.getCodemode();
		
		if(StringUtils.isEmpty(codemode) || "0".equals(codemode)) return true;
		
		//超长时只取低位，不足时按低位对齐
		if(codemode.length()>giftdimension.length) codemode = codemode.substring(codemode.length()-giftdimension.length);
		
		// Example: codemode "101" starts at position 7 and checks gz_code against gz and
		// goods_code against itemcode, skipping counter_code.
		int pos = giftdimension.length-codemode.length();
		
		boolean ok = true;
		
		for (int i = 0; i < codemode.length(); i++) {

			char flag = codemode.charAt(i);
			
			if(flag=='0') continue;
			
			String key = giftdimension[pos + i];
			
			String fieldName = selldimension[pos + i];
		
			try {
				
				//商品对维度编码
				Field giftfld = AbstractEntityBean.fetchDeclaredField(EvtResultGiftBean.class, key);
				
				Field sellfld = AbstractEntityBean.fetchDeclaredField(OrderSellDetailBean.class, fieldName);
				
				if(giftfld==null || sellfld==null){
					
					ok=false; break;
				}
				
				// A contract on the sale line may list several values separated by commas; the
				// gift value must be one of them.
				if(!"%".equals(giftfld.get(gift)) && "contract".equalsIgnoreCase(fieldName) && !StringUtils.isEmpty(sellfld.get(sell))){
					
					// 合同号可能为逗号分隔的多个值
					if(!Utils.stringArrayContainsKey(sellfld.get(sell).toString().split(","), String.valueOf(giftfld.get(gift)), true)){
						
						ok=false; break;
					}					
					
				}else{
					
					// A null gift value makes the equals call throw, and the catch counts that as
					// no match.
					if(!"%".equals(giftfld.get(gift)) && !giftfld.get(gift).equals(sellfld.get(sell))){
						
						ok=false; break;
					}
				}		
				
				// The org_code check against the line's market runs only when at least one digit
				// is non-zero.
				String orgcode = gift.getOrg_code();
				
				//判断门店条件
				if(!StringUtils.isEmpty(orgcode) && !"%".equals(orgcode) && !orgcode.equalsIgnoreCase(sell.getMarket())){
					
					ok=false; break;
				}
				
				//是商品明码
				if(key.equalsIgnoreCase("goods_code")) {
					
					String unit_code = gift.getUnit_code();
					
					Field unit_fld = AbstractEntityBean.fetchDeclaredField(OrderSellDetailBean.class, "unitcode");
					

					if(!StringUtils.isEmpty(unit_code) && !"%".equals(unit_code) && !unit_code.equals(unit_fld.get(sell))){
						
						ok=false; break;
					}
				}				
				
			} catch (Exception ex) {

				ok=false; break;
			}
		}
		
		return ok;
	}
	
	/**
	 * Copies codemode, org_code and unit_code into the offer's code JSON, plus the value of each
	 * dimension whose digit is non-zero; fields that can't be read are skipped.
	 */
	protected void matchGiftDimCode(CalcOutputGiftBean outgift, EvtResultGiftBean g){
		
		outgift.setCodemode(g.getCodemode());
		
		JSONObject json = new JSONObject();
		
		json.put("org_code", g.getOrg_code());
		
		json.put("unit_code", g.getUnit_code());
		
		String[] giftdimension = {"tag_code5","tag_code4","tag_code3","tag_code2","tag_code1","cate_code","brand_code","gz_code","counter_code","goods_code"};
		
		// Like matchingGift, only the low positions of the codemode are used and they are aligned
		// to the right. outgift code ends up as the last dimension that was set.
		String codemode = g.getCodemode()==null ? "" : g.getCodemode();
		
		if(codemode.length()>giftdimension.length) codemode = codemode.substring(codemode.length()-giftdimension.length);
		
		int pos = giftdimension.length-codemode.length();
		
		for(int j=0; j<codemode.length(); j++) {
			
			char flag = codemode.charAt(j);
			
			if(flag=='0') continue;
			
			String key = giftdimension[pos + j];

			try {

				Field giftfld = AbstractEntityBean.fetchDeclaredField(EvtResultGiftBean.class, key);

				if (giftfld != null){
					
					json.put(key, giftfld.get(g));
					
					outgift.setCode(json.getString(key));
				}

			} catch (Exception ex) {
				
			}
		}
		
		outgift.setCodejson(json);
	}
	
	/**
	 * 清除之前计算的赠品折扣：赠品明细按原价全额折扣，其他明细清除赠品分摊折扣；并清除券组03的支付分摊
	 * @param order
	 */
	public void cleanGiftDiscount(OrderMainBean order){
		
		for(OrderSellDetailBean sell : order.getSell_details()){
			
			List<OrderSellPopBean> pops = sell.getPop_details();
			
			if(pops==null) continue;
					
			for(OrderSellPopBean pop : pops){
				
				if(GIFTFLAG.equals(sell.getFlag())){
					
					// Gift lines take their full list amount as discount on every entry; other
					// lines clear only "GIFT" group entries that hold a positive share.
					pop.setDiscount_amount(sell.getList_amount());
					
				}else {
				
					if(!"GIFT".equalsIgnoreCase(pop.getPop_policy_group()) || pop.getGiftallot_amount()<=0) continue;

					pop.setDiscount_amount(0.0);
				}
			}

			sell.countDiscount();
		}
		
		//清理之前计算的券组03支付分摊
		for(OrderSellDetailBean sell : order.getSell_details()){
			
			List<OrderCopUsesAllotBean> uses = sell.getCoupon_uses();

			if (uses == null) continue;

			for (int i = 0; i < uses.size(); i++) {

				OrderCopUsesAllotBean use = uses.get(i);

				if (!"03".equalsIgnoreCase(use.getCoupon_group())) continue;

				// Stepping back one keeps the next use from being skipped after a removal.
				uses.remove(i); i--;
			}				
		}		
	}
	
	/**
	 * 赠品折扣分摊
	 * @param order
	 */
	public void allotGiftDiscount(OrderMainBean order){
		
		List<OrderSellDetailBean> gifts = new ArrayList<>();
		
		for(OrderSellDetailBean sell : order.getSell_details()){
			
			if(!GIFTFLAG.equals(sell.getFlag())) continue;
			
			List<OrderSellPopBean> pops = sell.getPop_details();
		
			if(pops==null) continue;
				
			for(OrderSellPopBean pop : pops){
				
				if(!"GIFT".equalsIgnoreCase(pop.getPop_policy_group())) continue;
				
				// A gift line is collected once, when its first "GIFT" entry has no share or a
				// share below its total discount; that entry's discount is cleared first.
				if(pop.getGiftallot_amount()<=0 || PrecisionUtils.doubleCompare(pop.getGiftallot_amount(), sell.getTotal_discount(), 2)<0) {
					
					pop.setDiscount_amount(0.0);
					
					sell.countDiscount();					
					
					gifts.add(sell);
					
					break;
				}
			}
		}
		
		for(OrderSellDetailBean gift : gifts){
			
			if(gift.getPop_details()==null || gift.getPop_details().size()<=0) continue;
			
			// The gift line's first entry supplies the match keys and the precision kept in
			// freight_mode.
			OrderSellPopBean giftpop = gift.getPop_details().get(0);
			
			EventCalcItemGroup itemgroup = new EventCalcItemGroup();
			
			itemgroup.setOrder(order);
				
			for(int i=0; i<order.getSell_details().size(); i++){
				
				OrderSellDetailBean sg = order.getSell_details().get(i);
				
				if(GIFTFLAG.equals(sg.getFlag())) continue;
				
				List<OrderSellPopBean> pops = sg.getPop_details();
				
				if(pops==null) continue;
				
				OrderSellPopBean lastpop = null;			
						
				int j=0;
				
				for(; j<pops.size(); j++){
					
					OrderSellPopBean pop = pops.get(j);
					
					if(!"GIFT".equalsIgnoreCase(pop.getPop_policy_group())) continue;
					
					// 同一个促销单维度等级优先选择
					if(!StringUtils.isEmpty(giftpop.getPop_select()) && !StringUtils.isEmpty(pop.getPop_select()) 
							&& giftpop.getPop_select().equals(pop.getPop_select())){
						
						lastpop = pop;	
						break;
					}
					
					if(giftpop.getPop_event_id()==pop.getPop_event_id() && giftpop.getPop_policy_id()==pop.getPop_policy_id()){
						
						lastpop = pop;	
						break;
					}
					
					if(giftpop.getPop_event_scd()!=pop.getPop_event_scd()) continue;
					
					if(!giftpop.getPop_event_type().equals(pop.getPop_event_type())) continue;
					
					if(giftpop.getPop_event_level()!=pop.getPop_event_level()) continue;
					
					if(giftpop.getPop_policy_id()!=pop.getPop_policy_id()) continue;
					
					lastpop = pop;	break;					
				}
				
				if(lastpop==null) continue;		
				
				// The group records the chosen entry's index, so the spread writes to that entry;
				// its quantity is cast to int.
				itemgroup.addItems((int)lastpop.getPop_qty(), i, j);
				
				double calcsl = lastpop.getPop_qty();
				
				double calccjj = 0;
				
				double calcpay = 0;
				
				// hjcxje adds up each line's sale amount minus its allotted payments, in
				// proportion to pop_qty when that is positive. Example: sale 100, qty 4, allotted
				// 20, pop_qty 2 gives 50 - 10 = 40.
				if(calcsl<=0){
					
					calccjj=sg.getSale_amount();	
					
					calcpay=sg.calcAllotPay();	
					
				}else{
					
					calccjj = PrecisionUtils.doubleConvert(sg.getSale_amount()/sg.getQty()*calcsl);
					
					calcpay = PrecisionUtils.doubleConvert(sg.calcAllotPay()/sg.getQty()*calcsl);	
				}							
				
				itemgroup.setHjcxje(PrecisionUtils.doubleConvert(
						itemgroup.getHjcxje()+(calccjj-calcpay)));
			}					
				
			String precision = giftpop.getFreight_mode();
			
			double popje = gift.getSale_amount();
			
			double ftje = 0;
			
			double fixje=0;
			
			// A positive share on the gift line keeps its proportional part there, as in
			// calcGiftResult type 2; otherwise the gift line keeps nothing.
			if(giftpop.getGiftallot_amount()>0){
				
				fixje = gift.getList_amount();
				
				double zke = PrecisionUtils.doubleConvert(fixje/(itemgroup.getHjcxje()+fixje)*popje,2);
				
				zke = gift.calcPrecisionDiscount(zke, precision);
				
				giftpop.setDiscount_amount(zke);
				
				ftje = zke;
				
			}else giftpop.setDiscount_amount(0.0);
			
			gift.countDiscount();
			
			allotSortItems(itemgroup);
			
			//对以下商品进行分摊
			for(int j=0;j<itemgroup.getItemsCount();j++){
				
				OrderSellDetailBean sg = itemgroup.getItemsSellBean(j);
				
				if(PrecisionUtils.doubleCompare(popje-ftje, 0.0, 2)<=0) break;
				
				OrderSellPopBean pop = sg.getPop_details().get(itemgroup.getItemsRuleIndex(j));
				
				double oldzke = 0;
				
				if(pop!=null) {
					
					oldzke = pop.getDiscount_amount();
					
				}
				
				double zke = allotScaleDiscount(itemgroup, j, sg, popje, ftje,fixje, true);
				
				if(zke <= 0){
					
					if(pop!=null) {
						
						pop.setDiscount_amount(oldzke);
					}
					
				}else{
					
					//保证单品折扣有效
					if(sg.getList_amount()-(sg.getTotal_discount()+zke)<0) 
						zke = PrecisionUtils.doubleConvert(sg.getList_amount()-sg.getTotal_discount(),2);
					
					// 最后一个明细保留尾差，不做精度处理
					if(j!=itemgroup.getItemsCount()-1) zke = sg.calcPrecisionDiscount(zke, precision);							
					
					if(PrecisionUtils.doubleCompare(zke, popje-ftje, 2)>0) zke = PrecisionUtils.doubleConvert(popje-ftje);					
					
					if(PrecisionUtils.doubleCompare(zke, sg.getSale_amount()-sg.calcAllotPay(), 2)>0) zke = PrecisionUtils.doubleConvert(sg.getSale_amount()-sg.calcAllotPay());							

					zke = PrecisionUtils.doubleConvert(oldzke+zke);
					
					pop.setDiscount_amount(zke);
					
					zke = PrecisionUtils.doubleConvert(zke-oldzke);
					
					if(zke<0) zke = 0;
					
				}
				
				sg.countDiscount();
				
				ftje+=zke;
			}
			
			// Whatever could not be spread goes back onto the gift line's own entry.
			if(PrecisionUtils.doubleCompare(popje-ftje, 0.0, 2)>0) 
			{
				double zke = PrecisionUtils.doubleConvert(giftpop.getDiscount_amount()+(popje-ftje));
				giftpop.setDiscount_amount(zke);
			}
		}
		
		//计算商品的剩余金额
		order.calcRemainderPay();
		
		// 重新分摊尚未分摊到明细的券支付
		allotBalanceAccount(order);
	}
	
	/**
	 * Finds positive coupon group "03" payments with a consumer id and coupon type that no line's
	 * coupon use refers to, by rowno when rownoid is empty and by rownoid otherwise, and allots
	 * each one over the lines with a positive sale amount.
	 */
	protected void allotBalanceAccount(OrderMainBean order){
		
		if(order.getSell_payments()==null) return;
		
		CouponUseImpl couponuse = null;
		
		for(OrderSellPayBean pay : order.getSell_payments()){
			
			if(pay.getMoney()<=0) continue;
			
			if(StringUtils.isEmpty(pay.getConsumers_id()) || StringUtils.isEmpty(pay.getCoupon_group())|| StringUtils.isEmpty(pay.getCoptype())) continue;
			
			if(!"03".equalsIgnoreCase(pay.getCoupon_group())) continue;
			
			boolean exist = false;
			
			for(OrderSellDetailBean sell : order.getSell_details()){
				
				List<OrderCopUsesAllotBean> uses = sell.getCoupon_uses();
				
				if(uses==null) continue;
				
				for(OrderCopUsesAllotBean use : uses){
					
					if(StringUtils.isEmpty(pay.getRownoid())){
						
						if(use.getPay_rowno()==pay.getRowno()) {
							
							exist = true; break;
						}
						
					}else {
						
						if(use.getRownoid().equals(pay.getRownoid())) {
							
							exist = true; break;
						}
					}
				}
				
				if(exist) break;
			}
			
			//不存在
			if(!exist){
				
				// The CouponUseImpl instance is fetched only once an unallotted payment is found,
				// and then reused.
				if(couponuse==null) couponuse = CouponUseImpl.getInstance();
				
				List<EventCalcAllotGroup> calcallots = new ArrayList<>();
				
				for(OrderSellDetailBean sg : order.getSell_details()){
					
					if(sg.getSale_amount()<=0) continue;
					
					couponuse.addCalcAllotGroup(pay, order, sg, calcallots, null);
				}
				
				// The amount allotted is the payment minus its overage; whatever calcAllotGroup
				// leaves over is stored as overpay.
				double syje = PrecisionUtils.doubleConvert(pay.getMoney()-pay.getOverage());	
				
				syje = couponuse.calcAllotGroup(pay, syje, calcallots, order);
				
				if(syje>0) pay.setOverpay(syje);
			}
		}
		
		order.calcRemainderPay();
	}
}
