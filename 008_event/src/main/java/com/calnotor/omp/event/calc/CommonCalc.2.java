package com.calnotor.omp.event.calc;
import com.calnotor.ocp.common.component.BaseService;
import com.calnotor.ocp.common.language.MessageSourceHelper;
import com.calnotor.ocp.common.util.PrecisionUtils;
import com.calnotor.ocp.common.util.UniqueID;
import com.calnotor.ocp.common.util.Utils;
import com.calnotor.omp.event.component.PromotionImpl;
import com.calnotor.omp.event.entity.calc.CalcConfig;
import com.calnotor.omp.event.entity.calc.CalcOutputBean;
import com.calnotor.omp.event.entity.calc.EventCalcItemGroup;
import com.calnotor.omp.event.entity.calc.EventCalcRule;
import com.calnotor.omp.event.entity.event.EvtScopeItemBean;
import com.calnotor.omp.event.entity.order.OrderMainBean;
import com.calnotor.omp.event.entity.order.OrderSellDetailBean;
import com.calnotor.omp.event.entity.order.OrderSellPopBean;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.springframework.util.StringUtils;

/**
 * Promotion matcher that builds an item group for one rule. It mutates the shared rule, policy,
 * order-line and scope-group state as it goes, so the call order across rules matters.
 */
public class CommonCalc extends BaseService implements PromotionObjectIntf{
	
	protected EventCalcRule rule;
	protected OrderMainBean order;
	protected CalcOutputBean calc_out;
	
	CalcConfig calcConfig;
	
	List<Map<String,Object>> bcgroup;
	
	/**
	 * 按优惠明细规则进行匹配，在匹配过程中分组，处理条件符合的商品
	 */
	protected EventCalcItemGroup matchRuleItems(int sellindex, int ruleindex) {
		
		// Each rule may join only one group per calculation pass. A rule already consumed by an
		// earlier match yields null, so the same line is never counted twice.
		if(rule.isUsed()) {
			return null;
		}
		rule.setUsed(true);
		
		OrderSellDetailBean item = order.getSell_details().get(sellindex);
		
		EventCalcItemGroup calcitemgroup = new EventCalcItemGroup();
		calcitemgroup.setOrder(this.order);
		
		// A fresh group id is assigned on every successful entry, even when the method later
		// returns null, so the id alone does not prove the group was kept.
		rule.setCalcgroupid(String.valueOf(UniqueID.getUniqueID()));
		
		boolean limitsum = false;
		// Keyed by the rule item's seqno. It accumulates the quantity already placed into this
		// group, so later lines of the same item share one remaining limit. It is local, so
		// accumulation only spans this single call.
		Map<String,Integer> limitmap = new HashMap<String,Integer>();
		
		// 只有未参加任何活动的商品才能参与活动
		boolean zszexcludepop_mode = false;
		// "E" always forces exclusive mode. With the config flag set to "Y", a rule marked "N" is
		// also treated as exclusive.
		if("E".equalsIgnoreCase(rule.getItem().getPoszsz())) {
			zszexcludepop_mode = true;
		}
		if("Y".equalsIgnoreCase(calcConfig.getCalczszexclude()) && "N".equalsIgnoreCase(rule.getItem().getPoszsz())) {
			zszexcludepop_mode = true;
		}
		
		if(zszexcludepop_mode == true) {
			OrderSellDetailBean sg = order.getSell_details().get(sellindex);
			if(alreadyExecHighPriPop(sg, rule.getItem().getEvt_id())) {
				String popmsg = MessageSourceHelper.formatMessage("[{0}]活动只有未参加任何活动的商品才能参加,本行商品不促销", new Object[]{getPromotionDescribe(rule)});
				this.addSellPopDetail(false, item, 0, rule.getItem().getPoplsjzkfd(), popmsg);
				return null;
			}
		}
		
		// 优惠后价格>=停止促销时的价格才执行优惠
		if(1 >= rule.getItem().getLevelzkl() && 
				rule.getItem().getLevelzkl()>0 && PrecisionUtils.doubleCompare(item.getTotal_discount(),item.getList_amount()*(1-rule.getItem().getLevelzkl()),2)>0) {
			calc_out.addPopLose("活动[{0}]的商品已经低于折扣门槛", rule.getEvent().getEid());
		}
		else {
			int zdsl = -1;
			int limitsl = -1;
			
			String limitkey = String.valueOf(rule.getItem().getSeqno());
			if(checkPolicyLimit()) {
				int maxsl = -1;
				// A maxsl of -1 means no item cap. The remaining policy limit, when it is
				// non-negative, narrows the cap to the smaller of the two; a negative result
				// leaves the line unlimited.
				if(rule.getItem().getPopmax()>0) {
					maxsl = (int)rule.getItem().getPopmax();
				}
				zdsl = (int)this.calcRemainderPromotionLimit(null, "SL", limitkey);
				if(zdsl >=0 ) {
					if(maxsl>=0) {
						maxsl = Math.min(maxsl,zdsl);
					}
					else {
						maxsl = zdsl;
					}
				}
				zdsl = maxsl;
				
				limitsl = zdsl;
				
				//存在商品项限量时按限量进行分摊
				if(limitsl > 0) {
					limitsum = true;
				}
				
				// limitmap is always empty at this point on first entry, so this subtraction only
				// matters if the key was already filled earlier in the same call.
				if(limitsl > 0 && limitmap.containsKey(limitkey)) {
					limitsl = limitsl - limitmap.get(limitkey);
					if(limitsl<0) {
						limitsl = 0;
					}
				}
			}
			
			// A limitsl of 0 means the limit is used up and the line is marked as not promoted. -1
			// means unlimited, and a positive value caps the quantity added.
			if(limitsl != 0) {
				if(limitsl > 0) {
					String popmsg = MessageSourceHelper.formatMessage("[{0}]活动的促销限量剩余[{1}]件", new Object[]{getPromotionDescribe(rule),zdsl});
					calcitemgroup.setPopmsg(popmsg);
					
					// A remaining limit at least as large as the line quantity does not constrain
					// it, so it is turned back into -1 (no control). For example, limit 5 with qty
					// 3 becomes -1.
					if(limitsl >= item.getQty()) {
						limitsl = -1;	//如果少于实际商品量才进行控制
					}
				}
				
				calcitemgroup.addItems(limitsl,sellindex,ruleindex);
				
				//全部商品项参加限量,累计剩余限量
				if(limitsl < 0) {
					limitsl = (int) item.getQty();
				}
				if(limitmap.containsKey(limitkey)) {
					limitsl = limitsl + limitmap.get(limitkey);
				}
				limitmap.put(limitkey, limitsl);
			}
			else {
				
				String popmsg = MessageSourceHelper.formatMessage("[{0}]活动的促销限量剩余[{1}]件,本单已促销[{2}]件,本行商品不促销", new Object[]{getPromotionDescribe(rule), zdsl,zdsl});
				
				OrderSellPopBean pop = this.addSellPopDetail(false, item, 0, rule.getItem().getPoplsjzkfd(), popmsg);
				
				// The overage is the full line quantity, because none of it was promoted.
				if(pop!=null && isAlwaysLimitPolicyPop() == true) {
					pop.setPop_limit_overage(item.getQty());
				} 
			}
		}
		
		//使用规则的策略强制设置分摊方式为1
		if(PromotionImpl.isUseRule(rule.getPolicy().getPgroup())) {
			// setChanged marks the policy as altered, because the summode and sumflag edits below
			// persist on the shared policy object for later rules.
			rule.getPolicy().setChanged(true);
			rule.getPolicy().setSummode("1");
		}
		
		//促销分摊是动态的,对于分摊方式是商品项,并且有限量或满足并单约定条件的才按规则的全部商品进行分摊
		if("0".equals(rule.getPolicy().getPopmode()) && 
				(rule.getItem().getPopmax()>0 || (!StringUtils.isEmpty(rule.getItem().getCstr1())&& rule.getItem().getPophyjzkfd()<0) || limitsum == true)) {
			limitsum = true;
			if("0".equals(rule.getPolicy().getSummode())) {
				rule.getPolicy().setChanged(true);
				rule.getPolicy().setSummode("1");
				
				// 综合支付的忽略掉后续按商品满足的检查
				if(StringUtils.isEmpty(rule.getPolicy().getSumflag()) || rule.getPolicy().getSumflag().indexOf("2")<0) {
					rule.getPolicy().setSumflag("0");
				}
			}
		}
		
		boolean isgroup = false;
		//分摊类型为按商品项并支持设置分组条件时也要按所有商品并进行分组的检查
		if((rule.getItem().getGrouprow()>0 && rule.getItem().getItemgroup()>0) || !"0".equals(rule.getItem().getRelation())) {
			isgroup = true;
			if("0".equals(rule.getPolicy().getSummode())) {
				rule.getPolicy().setChanged(true);
				rule.getPolicy().setSummode("1");
				
				// 综合支付的忽略掉后续按商品满足的检查
				if(StringUtils.isEmpty(rule.getPolicy().getSumflag()) || rule.getPolicy().getSumflag().indexOf("2")<0) {
					rule.getPolicy().setSumflag("0");
				}
			}
		}
		
		//存在优惠码的也进行全部商品的匹配
		if(!StringUtils.isEmpty(rule.getItem().getCstr1()) || 
				( rule.getLadders()!=null && rule.getLadders().size()>0 && !StringUtils.isEmpty(rule.getLadders().get(0).getCstr1()))  ) {
			//优惠码
			String yhm = null;

			if(!StringUtils.isEmpty(rule.getItem().getCstr1())) {
				yhm = rule.getItem().getCstr1();
			}
			else {
				yhm = rule.getLadders().get(0).getCstr1();
			}
			// When a coupon code is configured but markYHM reports it absent, the whole rule
			// yields no group.
			boolean haveyhm = this.markYHM(yhm, calcitemgroup);
			if(haveyhm == false) {
				return null;
			}
		}
		
		//按优惠促销策略的分摊方式进行同类商品积累的检查，也按设置的商品组对象处理
		if(!"0".equals(rule.getPolicy().getSummode())) {
			for(int i=0;i<order.getSell_details().size();i++) {
				if(i!=sellindex) {
					OrderSellDetailBean sg = order.getSell_details().get(i);
					List<EventCalcRule> rules = sg.getPop_rules();
					
					// 只有未参加任何活动的商品才能参与活动
					if(zszexcludepop_mode == true) {
						if(alreadyExecHighPriPop(sg, rule.getItem().getEvt_id())) {
							continue;
						}
					}
					
					for(int j=0;rules!=null && j<rules.size();j++) {
						EventCalcRule sgrule = rules.get(j);
						
						//已匹配过的规则跳过
						if(sgrule.isUsed()) {
							continue;
						}
						
						// Mode "4" pools only the same event and policy. Other modes also require
						// the same schedule, type, level and policy.
						if("4".equals(rule.getPolicy().getSummode())) {
							if(sgrule.getEvent().getEid() != rule.getEvent().getEid()) {
								continue;
							}
							if(sgrule.getPolicy().getPid() != rule.getPolicy().getPid()) {
								continue;
							}
						}
						else if(sgrule.getEvent().getEvt_scd() != rule.getEvent().getEvt_scd()
								|| !sgrule.getEvent().getEtype().equals(rule.getEvent().getEtype())
								|| sgrule.getEvent().getElevel() != rule.getEvent().getElevel()
								|| sgrule.getPolicy().getPid() != rule.getPolicy().getPid()) {
							continue;
						}
						
						// 优惠后价格>=停止促销时的价格才执行优惠
						if(1 >= sgrule.getItem().getLevelzkl() && 
								sgrule.getItem().getLevelzkl()>0 && PrecisionUtils.doubleCompare(sg.getTotal_discount(),sg.getList_amount()*(1-sgrule.getItem().getLevelzkl()),2)>0) {
							continue;
						}
						
						//分摊随商品类型进行同类等级积累的才进行比较
						if(!this.matchSumFlag(item, sg, sgrule) && isgroup == false) {
							continue;
						}
						
						//如果没有其他限制的要按所有商品分摊的,只比较策略是否相同
						if(isgroup == false && limitsum == true) {
							if(sgrule.getItem().getSeqno() != rule.getItem().getSeqno()) {
								continue;
							}
						}
						
						//总量分组时用Itemgroup处理
						if(isgroup == true) {
							//比较是否在规定策略
							boolean ok = false;
							if("0".equals(rule.getItem().getRelation()) && sgrule.getItem().getItemgroup() == rule.getItem().getItemgroup()) {
								ok = true;
							}
							
							if(!"0".equals(rule.getItem().getRelation()) &&
									sgrule.getItem().getRelation().equalsIgnoreCase(rule.getItem().getRelation())) {
								ok = true;
							}
							
							if(ok == false) {
								continue;
							}
						}
						
						// This is marked used before the limit check, so a line rejected for an
						// exhausted limit still consumes its rule.
						sgrule.setUsed(true);
						
						int zdsl = -1;
						int limitsl = -1;
						
						String limitkey = String.valueOf(sgrule.getItem().getSeqno());
						if(checkPolicyLimit()) {
							int maxsl = -1;
							if(sgrule.getItem().getPopmax()>0) {
								maxsl = (int)sgrule.getItem().getPopmax();
							}
							
							zdsl = (int)this.calcRemainderPromotionLimit(null, "SL", limitkey);
							if(zdsl>=0) {
								if(maxsl>=0) {
									maxsl = Math.min(maxsl,zdsl);
								}
								else {
									maxsl = zdsl;
								}
							}
							zdsl = maxsl;
							
							limitsl = zdsl;
							
							if(limitsl>0 && limitmap.containsKey(limitkey)) {
								limitsl = limitsl - limitmap.get(limitkey);
								if(limitsl<0) {
									limitsl = 0;
								}
							}
						}
						
						// Here limitsl stays -1 when no policy limit applies, which skips this
						// block, so the line joins uncapped.
						if(limitsl >= 0) {
							if(limitsl <=0) {
								String popmsg = MessageSourceHelper.formatMessage("[{0}]活动的促销限量剩余[{1}]件,本单已促销[{2}]件,本行商品不促销", new Object[]{getPromotionDescribe(sgrule), zdsl,zdsl});
								
								OrderSellPopBean pop = this.addSellPopDetail(false, sg, 0, sgrule.getItem().getPoplsjzkfd(), popmsg);
								
								if(pop!=null && isAlwaysLimitPolicyPop() == true) {
									pop.setPop_limit_overage(sg.getQty());
								}
								continue;
							}
							else {
								String popmsg = MessageSourceHelper.formatMessage("[{0}]活动的促销限量剩余[{1}]件", new Object[]{getPromotionDescribe(sgrule),zdsl});
								calcitemgroup.setPopmsg(popmsg);
								
								if(limitsl >= sg.getQty()) {
									limitsl = -1;	//如果少于实际商品量才进行控制
								}
							}
							
						}
						
						//按排序位置将商品加入商品组
						int n = this.sortCalcItemGroup(sg, rules, calcitemgroup);
						if(n >= calcitemgroup.getItemsCount()) {
							calcitemgroup.addItems(limitsl,i,j);
						}
						else {
							calcitemgroup.addItems((int)sg.getQty(),limitsl,i,j,n);
						}
						
						//全部商品项参加限量,累计剩余限量
						if(limitsl < 0) {
							limitsl = (int) sg.getQty();
						}
						if(limitmap.containsKey(limitkey)) {
							limitsl = limitsl + limitmap.get(limitkey);
						}
						limitmap.put(limitkey, limitsl);
						
						// At most one rule per other line joins the group.
						break;
					}
				}
			}
			
			//累计当前订单的同口径订单累计
			if(this.isMoreOrderTotal()) {
				this.calcMoreOrderTotal(item, calcitemgroup);
			}
			
			//检查本规则项所对应的组合,如果条件不满足则不参加
			if(isgroup) {
				// 然后是扫描组合的行
				int groupno = rule.getItem().getItemgroup();
				// A non-"0" relation queries all groups of the relation (groupno -1) instead of a
				// single item group.
				if(!"0".equals(rule.getItem().getRelation())) {
					groupno = -1;
				}
				
				List<EvtScopeItemBean> scopegroup = queryItemScopGroup(rule.getItem(), groupno);	
				
				if(scopegroup!=null) {
					boolean match = true;
					
					int groupbs = -1;
					boolean groupcond = false;
					
					String msg = null;
					
					//处理绑定的限定商品的过滤
					boolean bindpop = false;
					if(scopegroup!=null && scopegroup.size()>0 && isBindingPop(scopegroup.get(0))) {
						bindpop = true;
						
						this.filterBindingPop(scopegroup, calcitemgroup);
					}
					
					for(EvtScopeItemBean groupitem : scopegroup) {
						
						//每次进行分组条件处理时都进行清空
						groupitem.setGroupcondlist(null);
						
						//对于YHM进行优惠码的检查
						boolean isyhm = false;
						if("YHM".equals(groupitem.getUnit_code())) {
							this.markYHM(groupitem.getGoods_code(), calcitemgroup);
							isyhm = true;
						}
						
						double grpsl = 0;
						double grpje = 0;
						
						for(int i=0;i<calcitemgroup.getItemsCount();i++) {
							OrderSellDetailBean sg = calcitemgroup.getItemsSellBean(i);
							boolean ok = false;
							
							//判定优惠码的情况
							if(isyhm && sg.getItemcode().equals(groupitem.getGoods_code()) && "9".equals(sg.getFlag())) {
								ok = true;
							}
							else if(!isyhm && "9".equals(sg.getFlag())) {
								ok = false;
							}
							else {
								EventCalcRule sgrule = calcitemgroup.getItemsRuleBean(i);
								//比较是否在规定策略
								if(!"0".equals(rule.getItem().getRelation()) && sgrule.getItem().getItemgroup() == groupitem.getItemgroup()) {
									ok = true;
								}
								else if("0".equals(rule.getItem().getRelation()) && sgrule.getItem().getItemgroup() == groupitem.getItemgroup()
										&& sgrule.getItem().getGrouprow() == groupitem.getGrouprow()) {
									ok = true;
								}
							}
							
							if(ok == false) {
								continue;
							}
							
							//累计条件已经满足的记录
							List<Integer> list = groupitem.getGroupcondlist();
							if(list == null) {
								list = new ArrayList<Integer>();
								groupitem.setGroupcondlist(list);
							}
							
							boolean addok = false;
							// Sumflag "2" counts distinct item codes, one unit each, instead of
							// quantities. A repeat code is skipped.
							boolean specis = rule.getPolicy().getSumflag().indexOf("2")>=0 ? true : false;
							boolean specok = false;
							if(specis == true) {
								for(int j=0;j<list.size();j++) {
									OrderSellDetailBean sg1 = order.getSell_details().get(list.get(j));
									if(sg.getItemcode().equals(sg1.getItemcode())) {
										specok = true;
										break;
									}
								}
								
								if(specok == true) {
									continue;
								}
								else {
									addok = true;
								}
							}
							else {
								addok = true;
							}
							
							// 计算已累计的数量和金额
							double sumsl = 0;
							double sumje = 0;
							
							boolean minussl = true;
							// For the configured event types outside zsz rules, earlier group
							// consumption is not subtracted, so a line can satisfy several groups
							// with its full amount.
							if(this.getCalcConfig().isUnzszlowermode() && !StringUtils.isEmpty(this.getCalcConfig().getUnzsz_etype()) && !isPopZsz(rule)) {
								String ss[] = rule.getEvent().getEtype().split("_");
								if(Utils.stringArrayContainsKey(this.getCalcConfig().getUnzsz_etype().split(","), ss[0], false)) {
									minussl = false;
								}
							}
							
							if(minussl) {
								String grpkey = this.getGroupCondKey();
								for(String key:sg.getGroupsl().keySet()) {
									if(key.equalsIgnoreCase(grpkey)) {
										sumsl = sg.getGroupsl().get(key);
										break;
									}
								}
								
								for(String key:sg.getGroupje().keySet()) {
									if(key.equalsIgnoreCase(grpkey)) {
										sumje = sg.getGroupje().get(key);
										break;
									}
								}
							}
							
							// Quantity still available after prior groups, floored at 0. For
							// example, qty 5 with 3 already used gives 2.
							double sl = specis ? 1: sg.getQty()-sumsl;
							if(sl < 0) {
								sl = 0;
							}
							grpsl = PrecisionUtils.doubleConvert(grpsl + sl, 4);
							
							if(isPopZsz(rule)) {
								double je = PrecisionUtils.doubleConvert(sg.getSale_amount() - this.getItemAllotPay(sg) - sumje);
								if(specis) {
									je = PrecisionUtils.doubleConvert((sg.getSale_amount() - this.getItemAllotPay(sg))/sg.getQty());
									if(sumsl > 0) {
										je = PrecisionUtils.doubleConvert(je -sumje/sumsl);
									}
								}
								if(je <0) {
									je = 0;
								}
								grpje = PrecisionUtils.doubleConvert(grpje + je, 2);
							}
							else {
								double je = PrecisionUtils.doubleConvert(getSellUnzszListAmount(sg,0) - this.getItemAllotPay(sg) - sumje);
								if(specis) {
									je = PrecisionUtils.doubleConvert((getSellUnzszListAmount(sg,0) - this.getItemAllotPay(sg))/sg.getQty());
									if(sumsl > 0) {
										je = PrecisionUtils.doubleConvert(je -sumje/sumsl);
									}
								}
								if(je <0) {
									je = 0;
								}
								grpje = PrecisionUtils.doubleConvert(grpje + je, 2);
							}
							
							// A line with nothing left is removed for quantity conditions. The
							// index steps back so the next item is not skipped.
							if(("1".equals(groupitem.getCondmode()) || "3".equals(groupitem.getCondmode())) && sl <= 0) {
								//因为商品本行已经无条件可参加本组满足条件的，所以需要移除
								calcitemgroup.getItems().remove(i);
								i--;
							}
							else {
								// 记录满足条件的商品行
								list.add(calcitemgroup.getItemsSellIndex(i));
							}
						}
						
						//检查条件
						int bs = this.matchGroupCond(groupitem, grpsl, grpje);
						if(bs >= 0) {
							groupcond = false;
							if(bs==0 && isyhm==false) {
								groupcond = true;
							}
							
							if(groupbs<0 || ((bs >=0 && bs < groupbs))) {
								groupbs = bs;
							}
						}
						else {
							match = false;
							
							if(bindpop) {
								msg =  MessageSourceHelper.formatMessage("[{0}]捆绑商品不足条件", new Object[]{getPromotionDescribe(rule)});
							}
							else {
								if("1".equals(groupitem.getCondmode())) {
									msg =  MessageSourceHelper.formatMessage("[{0}]活动分组数量{1}件,已购满{2}件,需再加{3}件", new Object[]{getPromotionDescribe(rule),groupitem.getCondsl(),grpsl,PrecisionUtils.doubleConvert(groupitem.getCondsl()-grpsl)});
									calc_out.addPopLose("活动[{0}]的[{1}]SEQNO分组数量条件[{2}]购买[{3}]未达条件", rule.getEvent().getEid(),groupitem.getSeqno(),groupitem.getCondsl(),grpsl);
								}
								else if("2".equals(groupitem.getCondmode())) {
									msg =  MessageSourceHelper.formatMessage("[{0}]活动分组金额{1}元,已购满{2}元,需再加{3}元", new Object[]{getPromotionDescribe(rule),this.showAmount(groupitem.getCondje()),showAmount(grpje),showAmount(groupitem.getCondje()-grpje)});
									calc_out.addPopLose("活动[{0}]的[{1}]SEQNO分组金额条件[{2}]购买[{3}]未达条件", rule.getEvent().getEid(),groupitem.getSeqno(),groupitem.getCondje(),grpje);
								}
								else if("3".equals(groupitem.getCondmode())) {
									calc_out.addPopLose("活动[{0}]的[{1}]SEQNO分组数量金额[{2}-{3}]购买[{4}-{5}]未达条件", rule.getEvent().getEid(),groupitem.getSeqno(),groupitem.getCondsl(),groupitem.getCondje(),grpsl,grpje);
								}
								else {
									calc_out.addPopLose("活动[{0}]的[{1}]SEQNO分组行未能达到购买条件", rule.getEvent().getEid(),groupitem.getSeqno());
								}
							}
							// The first failing group row stops the scan. Its message is then
							// written onto every line's pop detail.
							break;
						}
					}
					
					if(match == false) {
						if(!StringUtils.isEmpty(msg)) {
							for(int i=0;i<calcitemgroup.getItemsCount();i++) {
								OrderSellDetailBean sg = calcitemgroup.getItemsSellBean(i);
								OrderSellPopBean pop = this.getSellPopDetail(rule, sg);
								pop.setPop_describe(msg);
							}
						}
						
						calc_out.addPopLose("活动[{0}]的商品未能达到组合购买条件", rule.getEvent().getEid());
						
						return null;
					}
					
					// 满足条件后，查找匹配出来的每条具体商品记录对应的condmode条件，通过计算找出每个条件参加的数量
					if(groupbs > 0 || groupcond == true) {
						int limitsl = -1;
						if(this.checkPolicyLimit()) {
							limitsl = (int) this.calcRemainderPromotionLimit(null, "SL", "%");
						}
						
						// The "%" key is the overall policy limit. It caps the multiple, and a
						// result of 0 rejects the whole group.
						if(limitsl >=0 ) {
							if(groupbs > 0) {
								groupbs = Math.min(groupbs, limitsl);
							}
							else {
								groupbs = limitsl;
							}
							
							if(groupbs <=0) {
								calc_out.addPopLose("活动[{0}]的商品剩余限量为0", rule.getEvent().getEid());
								return null;
							}
							
							String popmsg = MessageSourceHelper.formatMessage("[{0}]活动的促销限量剩余[{1}]件", new Object[]{getPromotionDescribe(rule), limitsl});
							calcitemgroup.setPopmsg(popmsg);
						}
						
						calcitemgroup.setGroupbs(groupbs);
						
						for(EvtScopeItemBean groupitem : scopegroup) {
							String condmode = groupitem.getCondmode();
						
							double condsl = groupitem.getCondsl() * groupbs;
							double condje = groupitem.getCondje() * groupbs;
							double grpsl = 0;
							double grpje = 0;
							List<Integer> list = groupitem.getGroupcondlist();
							for(int k=0;groupbs > 0 && list!=null && k<list.size();k++) {
								OrderSellDetailBean sg = order.getSell_details().get(list.get(k));
								
								grpsl = PrecisionUtils.doubleConvert(grpsl + sg.getQty(),4);
								
								if(isPopZsz(rule)) {
									grpje = PrecisionUtils.doubleConvert(grpje + (sg.getSale_amount() - this.getItemAllotPay(sg)),2);
								}
								else {
									grpje = PrecisionUtils.doubleConvert(grpje + (getSellUnzszListAmount(sg,0) - this.getItemAllotPay(sg)),2);
								}
								
								// 默认为所有商品参加促销
								if(("1".equals(condmode) && PrecisionUtils.doubleCompare(grpsl, condsl, 4)>0) || ("2".equals(condmode) && PrecisionUtils.doubleCompare(grpje, condje, 2)> 0 && 
										PrecisionUtils.doubleCompare(grpje - condje, sg.getSale_amount()/sg.getQty(),2)>=0) ||
										("3".equals(condmode) && PrecisionUtils.doubleCompare(grpsl, condsl, 4)>0 && 	// 数量和金额都是大于条件才减
										PrecisionUtils.doubleCompare(grpje - condje, sg.getSale_amount()/sg.getQty(),2)>=0 &&  
										PrecisionUtils.doubleCompare(grpje, condje, 2)>0)) {

									double sl = sg.getQty();
									double je = sg.getSale_amount();
									
									if("1".equals(condmode)) {
										// For example, condsl 4 with accumulated 6 means surplus
										// 2, so a line of qty 3 keeps 1 unit.
										sl = PrecisionUtils.doubleConvert(grpsl-condsl, 4,1);
									}
									else if("2".equals(condmode)) {
										je = PrecisionUtils.doubleConvert(grpje-condje,2);
									}
									else if("3".equals(condmode)) {
										sl = PrecisionUtils.doubleConvert(grpsl-condsl, 4,1);
										je = PrecisionUtils.doubleConvert(grpje-condje,2);
										
										double nsl = PrecisionUtils.integerDiv(je, sg.getSale_amount()/sg.getQty());
										sl = Math.min(sl, nsl);
										
										double nje = PrecisionUtils.doubleConvert(sl * sg.getSale_amount()/sg.getQty(),2);
										je = Math.min(je, nje);
									}
									
									if("1".equals(condmode) || "3".equals(condmode)) {
										// A line whose entire quantity is surplus leaves both the
										// group and the condition list. k steps back to stay
										// aligned.
										if(PrecisionUtils.doubleCompare(sg.getQty(), sl, 4)<=0) {
											// 如果扣减数量后已为0，去掉该商品
											int j = calcitemgroup.getGroupIndexBySellIndex(list.get(k));
											if(j >= 0) {
												calcitemgroup.getItems().remove(j);
											}
											list.remove(k);
											k--;
											continue;
										}
										else {
											//商品可参加数量
											int calcsl = (int) (sg.getQty() - sl);
											
											int j = calcitemgroup.getGroupIndexBySellIndex(list.get(k));
											if(j >= 0) {
												calcitemgroup.setItemsCalcQty(j, calcsl);
												OrderSellPopBean pop = this.getSellPopDetail(rule, sg);
												if(pop!=null) {
													pop.setPop_qty(calcsl);
												}
											}
										}
									}
									
									if("2".equals(condmode) || "3".equals(condmode)) {
										// 如果扣减金额还有剩余，取剩余金额为条件
										if(PrecisionUtils.doubleCompare(sg.getSale_amount(), je, 2)>0) {
											
											//商品可参加加价金额
											double calcje = PrecisionUtils.doubleConvert(sg.getSale_amount() - je);
											
											int j = calcitemgroup.getGroupIndexBySellIndex(list.get(k));
											if(j >= 0) {
												calcitemgroup.setItemsCalcCjj(j, calcje);
												if("2".equals(condmode) && PrecisionUtils.doubleCompare(je, sg.getPrice(), 2)>=0) {
													// Whole units covered by the surplus amount are also
													// removed from the calc quantity. For example,
													// surplus 25 at price 10 drops 2 units.
													int calcsl = PrecisionUtils.integerDiv(je, sg.getPrice());
													if(calcsl > 0) {
														calcsl = (int) (sg.getQty() - calcsl);
														calcitemgroup.setItemsCalcQty(j, calcsl);
														
														OrderSellPopBean pop = this.getSellPopDetail(rule, sg);
														if(pop!=null) {
															pop.setPop_qty(calcsl);
														}
													}
												}
												
											}
										}
										else {
											// 如果扣减金额后已为0，去掉该商品
											int j = calcitemgroup.getGroupIndexBySellIndex(list.get(k));
											if(j >= 0) {
												calcitemgroup.getItems().remove(j);
											}
											list.remove(k);
											k--;
										}
									}
								}
							}
						}
						
						if(bcgroup==null) {
							bcgroup = new ArrayList<Map<String,Object>>();
						}
						
						// 最终计算过的商品为促销参加商品的数量与金额
						for(int i=0;i<calcitemgroup.getItems().size();i++) {
							int idx = calcitemgroup.getItemsSellIndex(i);
							OrderSellDetailBean sg = order.getSell_details().get(idx);
							
							double csl = calcitemgroup.getItemsCalcQty(i);
							double joinje = calcitemgroup.getItemsCalcCjj(i);
							
							if(this.isPopZsz(rule)) {
								// A calc quantity of 0 or less means the whole line takes part.
								// Otherwise the amount is prorated per unit, net of allotted
								// payments.
								if(joinje <= 0) {
									if(csl <= 0) {
										joinje = PrecisionUtils.doubleConvert(sg.getSale_amount() - this.getItemAllotPay(sg),2);
									}
									else {
										joinje = PrecisionUtils.doubleConvert((sg.getSale_amount() - this.getItemAllotPay(sg))/sg.getQty()*csl,2);
									}
								}
							}
							else {
								if(joinje <= 0) {
									if(csl <= 0) {
										joinje = PrecisionUtils.doubleConvert(sg.getList_amount() - this.getItemAllotPay(sg),2);
									}
									else {
										joinje = PrecisionUtils.doubleConvert((sg.getList_amount() - this.getItemAllotPay(sg))/sg.getQty()*csl,2);
									}
								}
							}
							
							if(csl <= 0) {
								csl = sg.getQty();
							}
							
							Map<String,Object> map = new HashMap<String,Object>();
							map.put("sellindex", idx);	//商品所在行
							map.put("eid",rule.getEvent().getEid());
							map.put("condsl", csl);
							map.put("condje", joinje);
							bcgroup.add(map);
							
							// The usage per group key is recorded on the line so that later groups
							// subtract it in the minussl step above. Keys are matched
							// case-insensitively.
							String grpkey = this.getGroupCondKey();
							boolean exist = false;
							for(String key:sg.getGroupsl().keySet()) {
								if(key.equalsIgnoreCase(grpkey)) {
									Map<String,Double> slmap = sg.getGroupsl();
									double sl = slmap.get(key) + csl;
									slmap.put(key, sl);
									exist = true;
									break;
								}
							}
							if(exist == false) {
								sg.getGroupsl().put(grpkey, csl);
							}
							
							exist = false;
							for(String key:sg.getGroupje().keySet()) {
								if(key.equalsIgnoreCase(grpkey)) {
									Map<String,Double> jemap = sg.getGroupje();
									double je = jemap.get(key) + joinje;
									jemap.put(key, je);
									exist = true;
									break;
								}
							}
							if(exist == false) {
								sg.getGroupje().put(grpkey, joinje);
							}
						}
						
						calcitemgroup.setGroupscope(scopegroup);
						
						//重新处理自定义的份额方式
						for(EvtScopeItemBean groupitem : scopegroup) {
							
							groupitem.setPoppfjfdff(null);
							
							double hjbl = 0;
							List<Integer> list = new ArrayList<Integer>();
							for(EvtScopeItemBean gpitem : scopegroup) {
								// The share ratios of rows in the same relation are summed. Only a
								// total of exactly 1 (100%) switches to CUSTOM-SHARE and
								// recomputes condsl and condje from the actual lines.
								if(!groupitem.getRelation().equals(gpitem.getRelation())) {
									continue;
								}
								
								if("0".equals(groupitem.getRelation())) {
									if(groupitem.getItemgroup() == gpitem.getItemgroup()) {
										hjbl = PrecisionUtils.doubleConvert(hjbl + gpitem.getPoppfjzkfd(),4);
									}
								}
								else {
									if(groupitem.getItemgroup() == gpitem.getItemgroup()) {
										// For non-"0" relations this copies the ratio across the
										// same item group, so each group is counted once in hjbl.
										gpitem.setPoppfjzkfd(groupitem.getPoppfjzkfd());
									}
									if(!list.contains(gpitem.getItemgroup())) {
										hjbl = PrecisionUtils.doubleConvert(hjbl + gpitem.getPoppfjzkfd(),4);
										list.add(gpitem.getItemgroup());
									}
								}
							}
							
							// 组合占比和不等于100%的不管
							if(PrecisionUtils.doubleCompare(hjbl,1,2)!=0) {
								continue;
							}
							groupitem.setPoppfjfdff("CUSTOM-SHARE");
							
							double grpsl = 0;
							double grpje = 0;
							list = groupitem.getGroupcondlist();
							for(int k=0;list!=null && k<list.size();k++) {
								OrderSellDetailBean sg = order.getSell_details().get(list.get(k));
								int j = calcitemgroup.getGroupIndexBySellIndex(list.get(k));
								double calcsl = calcitemgroup.getItemsCalcQty(j);
								double calczje = 0;
								double calccjj = 0;
								double calcpay = 0;
								if(calcsl<=0) {
									calczje = sg.getList_amount();
									calccjj = sg.getSale_amount();
									calcpay = sg.calcAllotPay();
								}
								else {
									calczje = PrecisionUtils.doubleConvert(sg.getPrice() * calcsl);
									calccjj = PrecisionUtils.doubleConvert(sg.getSale_amount()/sg.getQty() * calcsl);
									calcpay = PrecisionUtils.doubleConvert(sg.calcAllotPay()/sg.getQty() * calcsl);
								}
								
								if(calcitemgroup.getItemsCalcCjj(j) > 0) {
									calczje = Math.min(calczje, calcitemgroup.getItemsCalcCjj(j));
									calccjj = Math.min(calccjj, calcitemgroup.getItemsCalcCjj(j));
								}
								
								grpsl = PrecisionUtils.doubleConvert(grpsl + calcsl,4);
								if(this.isPopZsz(rule)) {
									grpje = PrecisionUtils.doubleConvert(grpje + PrecisionUtils.doubleConvert(calccjj - calcpay));
								}
								else {
									grpje = PrecisionUtils.doubleConvert(grpje + PrecisionUtils.doubleConvert(calczje - calcpay));
								}
							}
							
							groupitem.setCondsl(grpsl);
							groupitem.setCondje(grpje);
						}
						
					}
				}
			}
		}
		
		//按同口径进行数量限制
		if(PrecisionUtils.doubleCompare(rule.getPolicy().getMaxpopsl(), 0,4)>0 ) {

			//按不同维度对商品分组
			Map<String,Double> sum = new HashMap<String,Double>();
			Map<String,List<Integer>> grp = new HashMap<String,List<Integer>>();
			this.groupDifferentDimenItems(calcitemgroup, sum, grp);
			
			for(String key:grp.keySet()) {
				double sysl = rule.getPolicy().getMaxpopsl();
				
				List<Integer> lst = grp.get(key);
				for(int i=0;i<lst.size();i++) {
					int idx = lst.get(i).intValue();
					if(PrecisionUtils.doubleCompare(sysl, 0, 4)<=0) {
						calcitemgroup.setItemsCalcQty(idx, -9999);
					}
					else {
						double calcsl = calcitemgroup.getItemsCalcQty(idx);
						if(calcsl<=0) {
							calcsl = calcitemgroup.getItemsSellBean(idx).getQty();
						}
						
						if(PrecisionUtils.doubleCompare(calcsl, sysl, 4)>=0) {
							calcitemgroup.setItemsCalcQty(idx, (int)sysl);
						}
						else {
							calcitemgroup.setItemsCalcQty(idx, (int)calcsl);
						}
						// Subtracting the full line quantity, not the capped one, can take sysl
						// negative. That only triggers the -9999 branch for the lines that follow.
						sysl = PrecisionUtils.sub(sysl, calcsl);
					}
				}
			}
			
			// 移除超出限量的商品
			for(int i = 0;i<calcitemgroup.getItemsCount();i++) {
				if(calcitemgroup.getItemsCalcQty(i)==-9999) {
					calcitemgroup.getItems().remove(i);
					i--;
				}
			}
		}
		
		//汇总规则商品合计
		sumRuleItemsTotal(calcitemgroup);
		
		return calcitemgroup;
	}

}
