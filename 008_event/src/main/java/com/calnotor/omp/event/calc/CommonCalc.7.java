package com.calnotor.omp.event.calc;
import com.calnotor.ocp.common.component.BaseService;
import com.calnotor.ocp.common.util.PrecisionUtils;
import com.calnotor.omp.event.entity.calc.CalcOutputBean;
import com.calnotor.omp.event.entity.calc.EventCalcItemGroup;
import com.calnotor.omp.event.entity.calc.EventCalcRule;
import com.calnotor.omp.event.entity.event.EvtPolicyLadderBean;
import com.calnotor.omp.event.entity.order.OrderMainBean;
import com.calnotor.omp.event.entity.order.OrderSellDetailBean;
import com.calnotor.omp.event.entity.order.OrderSellPopBean;
import java.util.ArrayList;
import java.util.List;
import org.springframework.util.StringUtils;

public class CommonCalc extends BaseService implements PromotionObjectIntf{

	//引擎相关对象
	protected EventCalcRule rule ;    //规则
	protected OrderMainBean order ;   //订单
	protected CalcOutputBean calc_out ; //活动消息实体
	protected EventCalcItemGroup calcitems ; //商品组合
	

	//梯度计算
	protected double calcLadderResult(double popje,EvtPolicyLadderBean ladrule,int laderbs,boolean loopladder,double sysl,double syje) {
		
		double laderje = 0.00;
		
		if (("1".equals(ladrule.getPrcmode()) && ladrule.getPopje() >= 0) 
		 || ("2".equals(ladrule.getPrcmode()) && 1 >= ladrule.getPopje() && ladrule.getPopje() >= 0)
		 || ("3".equals(ladrule.getPrcmode()) && ladrule.getPopje() > 0)){
			//金额单位
			double bhjzje = calcitems.getHjzje();	//合计总金额
			double bhjcjj = calcitems.getHjcjj();  //合计成交价金额
			//最多参与梯度计算次数
			if (ladrule.getMaxsl() > 0 && ladrule.getMaxsl() < laderbs) {
				laderbs = (int) ladrule.getMaxsl() ;
			}
			
			double baseje = ladrule.getCalcbaseje() ;
			if ("1".equals(ladrule.getPrcmode())){

				//按金额梯度计算
				//重新统计订单金额(避免出现负数)-订单调整后可能会出现负数金额
				double ce = 0;
				for (int j=0;j<calcitems.getItemsCount();j++) {
					OrderSellDetailBean sg = calcitems.getItemsSellBean(j);
					double calcje = calcitems.getItemsCalcCjj(j);
					if (calcje > 0) {
						//按照原价取整数倍折扣金限差
						double cjsl = PrecisionUtils.integerDiv(calcje,(sg.getSale_amount() / sg.getQty()));
						if (PrecisionUtils.doubleCompare(cjsl * sg.getSale_amount() / sg.getQty(), calcje, 2) < 0) {
							cjsl += 1 ;
						}
						ce += PrecisionUtils.doubleConvert(cjsl * sg.getSale_amount() / sg.getQty() - calcje,2);
					}
				}
				bhjcjj += ce ;
				bhjzje += ce ;
				if (isPopZsz(rule)){
					// Amount mode: the discount is the base minus popje per multiple, then capped
					// so that popje plus this discount never exceeds the total; stacked-discount
					// rules use the deal-price total, others the gross total.
					laderje = (baseje >= 0 ? baseje : bhjcjj) - ladrule.getPopje() * laderbs;
					if (popje + laderje > bhjcjj){
						laderje = bhjcjj - popje ;
					}
				}else{
					laderje = (baseje >= 0 ? baseje : bhjzje) - ladrule.getPopje() * laderbs;
					if (popje + laderje > bhjzje){
						laderje = bhjzje - popje ;
					}
				}
			}else if ("2".equals(ladrule.getPrcmode())){
				if (isRandomPopRule()){
					// Discount mode: popje is a rate from 0 to 1, so 0.8 on a base of 100 gives a
					// discount of 20.
					laderje = (1-getProbabilityPopje(ladrule))*(baseje >= 0 ? baseje : syje);
					if (popje + laderje > syje){
						laderje = syje - popje ;
					}
				}else{
					if (isPopZsz(rule)){
						laderje = (1-ladrule.getPopje())*(baseje >= 0 ? baseje : calcitems.getHjcxje());
						if (popje + laderje > bhjcjj){
							laderje = bhjcjj - popje ;
						}
					}else{
						laderje = (1-ladrule.getPopje())*(baseje >= 0 ? baseje : calcitems.getHjcxje());
						if (popje + laderje > bhjzje){
							laderje = bhjzje - popje ;
						}
					}
				}
			}else if ("3".equals(ladrule.getPrcmode())){
				if (isRandomPopRule()){
					laderje = getProbabilityPopje(ladrule)*laderbs;
				}else{
					laderje = ladrule.getPopje() * laderbs;
				}
				if (baseje >= 0){
					if (isBuyExchange(ladrule)) {
						// For buy-exchange rules the base acts as a floor on the amount; otherwise
						// it is a ceiling.
						laderje = Math.max(laderje, baseje);
					}else{
						laderje = Math.min(laderje,baseje);
					}
				}
				if (isPopZsz(rule)){
					if (popje + laderje > bhjcjj){
						laderje = bhjcjj - popje ;
					}
				}else{
					if (popje + laderje > bhjzje){
						laderje = bhjzje - popje ;
					}
				}

			}
			//1.避免意外情况发生	
			if (laderje < 0){
				laderje = 0 ;
			}
			//2.最大金额限制
			if (ladrule.getMaxje() > 0){
				if (laderje > ladrule.getMaxje())
					laderje = ladrule.getMaxje();
			}
			laderje = PrecisionUtils.doubleConvert(laderje);
			if (PrecisionUtils.doubleCompare(laderje,0,2) > 0){
				if(getCalcConfig().isLadderzkprecision()) {
					laderje = OrderSellDetailBean.calcPrecisionDiscount(laderje, rule.getPolicy().getPrcprecision(), "0");
				}else {
					// Without ladder precision, the discount is trimmed by the rounding difference
					// of the resulting deal price, so the price the customer pays lands on the
					// policy precision; a trim below zero leaves no discount.
					double cjj = isPopZsz(rule) ?
							PrecisionUtils.doubleConvert(bhjcjj - (popje + laderje)):
							PrecisionUtils.doubleConvert(bhjzje - (popje + laderje));
					double wce = PrecisionUtils.doubleConvert(OrderSellDetailBean.calcPrecisionDiscount(cjj,rule.getPolicy().getPrcprecision(),"0") - cjj);
					laderje = PrecisionUtils.doubleConvert(laderje - wce) ;
					if (PrecisionUtils.doubleCompare(laderje,0,2) < 0){
						laderje = 0 ;
					}
				}
			}
			
		}else if (("4".equals(ladrule.getPrcmode()) && ladrule.getPopje() >= 0) 
				|| ("5".equals(ladrule.getPrcmode()) && 1 >= ladrule.getPopje() && ladrule.getPopje() >= 0) 
				|| ("6".equals(ladrule.getPrcmode()) && ladrule.getPopje() > 0)) {
			//按件数梯度计算/按重量梯度计算
			List<Integer> singlelist = new ArrayList<Integer>() ;
			boolean existpop = false ;   //是否存在优惠
			for (int j=0;j<calcitems.getItemsCount();j++) {
				OrderSellDetailBean sg = calcitems.getItemsSellBean(j);
				double calcsl = calcitems.getItemsCalcQty(j);
				// A zero or negative calc quantity falls back to the full line quantity.
				calcsl = calcsl <= 0 ? sg.getQty() : calcsl ;
				// Expands each item into one list entry per unit so discounts can be spread unit
				// by unit; a fractional quantity such as 2.5 yields three entries.
				for (int k=0;k<calcsl;k++) {
					singlelist.add(calcitems.getItemsSellIndex(j)) ;
				}
				//拆分类商品处理
				if ("9".equalsIgnoreCase(sg.getFlag())){
					addSellPopDetail(sg,0,rule.getItem().getPoplsjzkfd());
				}
			}
			//计算最大次数(忽略计算基数)
			double maxsl = -1 ;
			if (rule.getItem().getPopmax() > 0) {
				maxsl = rule.getItem().getPopmax() ;
			}
			if (ladrule.getMaxsl() > 0) {
				if (maxsl >= 0) {
					maxsl = Math.min(maxsl,ladrule.getMaxsl()) ;
				}else {
					maxsl = ladrule.getMaxsl() ;
				}
			}
			//取倍数起始(根据条件的调整计算基数)
			int pre = 0;
			if ("1".equals(rule.getPolicy().getCondmode()) && "Y".equalsIgnoreCase(ladrule.getLevelminus())) {
				pre = (int) ladrule.getLevelsl();
			}
			boolean condall = false;
			if ("5".equals(rule.getPolicy().getCondtype()) && PrecisionUtils.doubleCompare(ladrule.getNnum2(), 0.00, 2) > 0){
				// For combined cross-tier conditions with nnum2 set, only the last laderbs*nnum2
				// units are discounted, counted back from the end of the unit list, and every one
				// of them uses the first ladder.
				pre = singlelist.size() - (int)(laderbs * ladrule.getNnum2());
				condall = true;
			}
			double yfje = 0 ;
			double yfsl = 0 ;
			// Start index into the per-unit list: units already consumed by earlier passes (group
			// total minus what remains beyond the accumulated count) are skipped, shifted by the
			// condition offset pre.
			int ssl = (int)(calcitems.getHjcxsl() - (sysl - calcitems.getLjcxsl())) + pre;
			double maxpopje = rule.getPolicy().getMaxpopje();
			//分摊
			for (int k=ssl;k<singlelist.size();k++) {
				OrderSellDetailBean sg = order.getSell_details().get(singlelist.get(k)) ;
				int sl = 1 ;
				//条件阶梯值相等
				EvtPolicyLadderBean calclad = null ;
				if ("3".equals(rule.getPolicy().getCondtype())
						|| "4".equals(rule.getPolicy().getCondtype())
						|| "5".equals(rule.getPolicy().getCondtype())){
					//找到计算折扣的梯度
					int n = k + 1;
					// For condition types 3, 4 and 5 the ladder is chosen per unit from its
					// 1-based position n, measured against the first ladder's condition quantity;
					// a zero condsl there would fail the integer division or modulo.
					ladrule = rule.getLadders().get(0);
					for (int i=0;i<rule.getLadders().size();i++){
						EvtPolicyLadderBean lad = rule.getLadders().get(i);
						if ("3".equals(rule.getPolicy().getCondtype())) {
							//组合折扣优惠计算
							if (n / (int)ladrule.getCondsl() >= 1) {
								calclad = ladrule;
								break;
							}
							if (n % (int) ladrule.getCondsl() >= lad.getCondsl()) {
								calclad = lad;
								break;
							}
						}else if ("4".equals(rule.getPolicy().getCondtype())){
							//跨档折扣优惠计算
							if (n % (int)ladrule.getCondsl() == 0){
								calclad = ladrule;
								break;
							}
							if (n % (int)ladrule.getCondsl() >= lad.getCondsl()) {
								calclad = lad;
								break;
							}
						}else if ("5".equals(rule.getPolicy().getCondtype())) {
							//跨档组合折扣优惠计算
							if (condall || n % (int)ladrule.getCondsl() == 0) {
								calclad = ladrule;
								break;
							}
							if (n % (int)ladrule.getCondsl() == (int)lad.getCondsl()) {
								calclad = lad;
								break;
							}
						}
					}
				}else{
					calclad = ladrule;
				}
				//计算折扣
				if (calclad != null) {
				    double zke = 0 ;
				    double oldzk = 0 ;
					OrderSellPopBean pop = getSellPopDetail(rule, sg);
					// Any existing discount on this line is taken out and re-added after
					// recalculation, so a line split across several units builds up its discount
					// instead of counting it twice.
					if (pop != null) {
						zke = pop.getDiscount_amount() ;
						oldzk = zke ;
						pop.setDiscount_amount(0);
						sg.countDiscount();
					}
					//组合活动折扣不减成交价计算-重新计算总折扣
					boolean needshare = false;
					if ("2".equalsIgnoreCase(calclad.getCstr2())){
						needshare = true;
					}
					double newzke = calcSingleDiscountForPrcmode(needshare,calclad.getPrcmode(),calclad.getPopje(),sg,sl);
					zke = PrecisionUtils.doubleConvert(zke + newzke) ;
					//超过允许的折上折的最大金额
					if (PrecisionUtils.doubleCompare(zke,maxpopje,4) >= 0 && maxpopje > 0) {
						zke = maxpopje ;
					}
					//重新统计该金额所在层所有实际折扣
					double zzke = 0 ;
					//重新统计折扣
					int oldIndex = -1 ;
					int index = -1 ;
					boolean beyondmaxje = false ;
					// Sums the discounts already given on distinct lines in the processed range;
					// consecutive entries for the same line are read once, which relies on the
					// unit list grouping each line's units together.
					for (int j=ssl;j<=k;j++) {
						index = singlelist.get(j) ;
						if (index != oldIndex){
							OrderSellDetailBean sell = order.getSell_details().get(index) ;
							OrderSellPopBean pop1 = getSellPopDetail(rule, sell);
							if (pop1 != null) {
								zzke += pop1.getDiscount_amount() ;
							}
							oldIndex = index ;
						}
					}
					//按件分摊需累计考虑最大优惠金额
					if (maxpopje > 0) {
						// Cumulative cap: once the running total reaches maxpopje, this unit
						// receives only the remainder and the loop ends after it.
						if (PrecisionUtils.doubleCompare(zzke + zke, maxpopje, 4) >= 0){
							zke = maxpopje - zzke ;
							beyondmaxje = true;
						}
					}
					//检查折扣金额<=金限
					if (!needshare) {
						//不允许超过商品成交价金额
						zke = Math.min(zke, PrecisionUtils.doubleConvert(sg.getSale_amount() - sg.calcAllotPay()));
					}

					if (zke > 0 ){
						// When a discount was passed in, only the change is added to the returned
						// amount; otherwise the discount is written to the line detail.
						if (PrecisionUtils.doubleCompare(popje,0,2) > 0){
							//返回累计折扣金额修改
							laderje = PrecisionUtils.doubleConvert(laderje + (zke - oldzk));
						}else{
							// On the first real discount, every line in the group gets a
							// zero-valued entry, so lines without a discount are still recorded as
							// taking part.
							if (existpop == false) {
								existpop = true ;
								//第一次产生活动优惠时，重新统计先前品项以累计非活动的行为
								for (int j=0;j<calcitems.getItemsCount();j++) {
									OrderSellDetailBean sell = calcitems.getItemsSellBean(j);
									addSellPopDetail(sell,0,rule.getItem().getPoplsjzkfd());
								}
							}
							calcitems.setExistpop(true);
							pop = addSellPopDetail(sg,zke,rule.getItem().getPoplsjzkfd());
							pop.setPop_qty(sl) ;
							sg.countDiscount();
						}
					}

					// Zero discounts do not count toward the quantity or amount limits below.
					if (newzke <= 0){
						//非分摊的折扣
						continue ;
					}

					//累计梯度折扣
					yfje = PrecisionUtils.doubleConvert(yfje + (sg.getSale_amount() * (sl / sg.getQty())));
					yfsl = PrecisionUtils.doubleConvert(yfsl + sl,4) ;

					//先判断订单最大可计算
					if (maxsl > 0 && PrecisionUtils.doubleCompare(yfsl,maxsl,4) >= 0){
						break;
					}
					//后判断阶梯金额优惠达到最大优惠的时候，跳出优惠
					if (maxpopje > 0 && PrecisionUtils.doubleCompare(zke,maxpopje,4) >= 0){
						break;
					}
					//分摊到临界点跳出活动分摊
					if (beyondmaxje){
						break ;
					}
					//条件达到多次优惠跳出多次阶梯折扣
					if (loopladder
							&& ("1".equals(rule.getPolicy().getCondmode()) && ladrule.getCondsl() > 0 && PrecisionUtils.doubleCompare(yfsl, ladrule.getCondsl() * laderbs,2) >= 0
							|| "2".equals(rule.getPolicy().getCondmode()) && ladrule.getCondje() > 0 && PrecisionUtils.doubleCompare(yfje,ladrule.getCondje() * laderbs,2) >= 0
							|| "3".equals(rule.getPolicy().getCondmode()) && ladrule.getCondsl() > 0 && ladrule.getCondje() > 0 
							&& PrecisionUtils.doubleCompare(yfsl, ladrule.getCondsl() * laderbs,2) >= 0
							&& PrecisionUtils.doubleCompare(yfje,ladrule.getCondje() * laderbs,2) >= 0)) {
						break ;
					}
				}
			}
		}
		return laderje ;
	}

	
	/**
	 * 计算单特价项目层级的剩余优惠金额
	 * @param limit_mode 单个项目层级交易限制规则方式
	 * @param limit_type 类型 CS-次数  SL-数量 JE-金额
	 * @param limit_key 判断必须是订单指定项目
	 * @return 剩余
	 */
	protected double calcRemainderPromotionLimit(String limit_mode,String limit_type,String limit_key) {
	    return this.calcRemainderPromotionLimit(limit_mode, limit_type, limit_key,null) ;
	}
	
	/**
	 * 计算单特价项目层级的剩余优惠金额
	 * @param limit_mode 单个项目层级交易限制规则方式
	 * @param limit_type 类型 CS-次数  SL-数量 JE-金额
	 * @param limit_key 判断必须是订单指定项目 
	 * @return 剩余
	 */
	protected double calcRemainderPromotionLimit(String limit_mode,String limit_type,String limit_key,StringBuffer keysb) {
	    // An empty mode checks customer daily, customer total, event daily and event total limits
	    // in turn and returns the smallest non-negative remainder; -1 means no limit applies.
	    // Reverse documents always return -1.
	    if (StringUtils.isEmpty(limit_mode)) {
	    	//软件框架内置的
	    	double sy = -1 ;
	    	// 不累计反向单据交易限制信息
	    	if ("BACK".equalsIgnoreCase(calc_out.getBack_recalc())) {
	    		return sy ;
	    	}
	    	double n ;
	    	if (!StringUtils.isEmpty(order.getConsumers_id())) {
	        	
	    		n = calcRemainderPromotionLimit("CONSDAY",limit_type,limit_key,keysb) ;
	    		if (n >= 0) {
	    			if (sy >= 0) {
	    				sy = Math.min(sy, n) ;
	    			}else {
	    				sy = n ;
	    			}
	    		}
	    		
	    		n = calcRemainderPromotionLimit("CONSTOT",limit_type,limit_key,keysb) ;
	    		if (n >= 0) {
	    			if (sy >= 0) {
	    				sy = Math.min(sy, n) ;
	    			}else {
	    				sy = n ;
	    			}
	    		}
	    	}
	    	n = calcRemainderPromotionLimit("EVTSDAY",limit_type,limit_key,keysb) ;
    		if (n >= 0) {
    			if (sy >= 0) {
    				sy = Math.min(sy, n) ;
    			}else {
    				sy = n ;
    			}
    		}
	    	
	    	n = calcRemainderPromotionLimit("EVTSTOT",limit_type,limit_key,keysb) ;
    		if (n >= 0) {
    			if (sy >= 0) {
    				sy = Math.min(sy, n) ;
    			}else {
    				sy = n ;
    			}
    		}
    		
	    	return sy ;
	    }
	    
	    if (order.getLimit_events() == null) {
	    	return -1 ;
	    }
	    for (String key : order.getLimit_events().keySet()) {
	    	// Keys are underscore-separated: mode, event id, policy id, level, trade type, one
	    	// unused field, then promotion mode; fewer than seven parts throws an exception.
	    	String[] ss = key.split("_");
	    	
	    	String mode= ss[0] ; //计算模式
	    	long evt_id = Long.parseLong(ss[1]); //活动ID
	    	long ply_id = Long.parseLong(ss[2]); //政策ID
	    	int evt_level = Integer.parseInt(ss[3]); //活动级别
	    	String cop_type = ss[4]; // 交易类型|小分类码
	    	
	    	String pop_mode = ss[6]; //活动方式
	    	if (!pop_mode.equalsIgnoreCase(limit_mode)) {
	    		continue ;
	    	}
	    	
	    	// The value holds "limit|used", each as count,quantity,amount; an entry with no used
	    	// part is skipped.
	    	String[] sss = order.getLimit_events().get(key).split("\\|");
	    	
		    ss = sss[0].split(",");
		    int lmcs = Integer.parseInt(ss[0]) ;
		    double lmsl = Double.parseDouble(ss[1]) ;
		    double lmje = Double.parseDouble(ss[2]) ;
		    
		    int sycs = 0 ;
		    double sysl = 0 ;
		    double syje = 0 ;
		    if (sss.length > 1) {
				ss = sss[1].split(",");
				sycs = Integer.parseInt(ss[0]) ;
				sysl = Double.parseDouble(ss[1]) ;
				syje = Double.parseDouble(ss[2]) ;
		    }else {
		    	continue ;
		    }
		    
		    boolean is = false ;
		    // ITEM keys match on the event id, POLY keys on evt_scd plus level; "%" matches any
		    // limit key.
		    if ("ITEM".equalsIgnoreCase(mode) &&
		    		evt_id == rule.getEvent().getEid() && 
		    		ply_id == rule.getPolicy().getPid() &&	        		
		    		("%".equals(cop_type) || cop_type.equalsIgnoreCase(limit_key))) {
		    	is = true ;
		    }else if ("POLY".equalsIgnoreCase(mode) && 
		    		evt_id == rule.getEvent().getEvt_scd() && 
		    		ply_id == rule.getPolicy().getPid() && 
		    		evt_level == rule.getEvent().getElevel() &&
		    		("%".equals(cop_type) || cop_type.equalsIgnoreCase(limit_key))) {
		    	is = true ;
		    }
	    	
	    	if (is) {
	    		// The matched trade type is reported back to the caller through keysb, replacing
	    		// whatever it held.
	    		if (keysb != null) {
	    			keysb.delete(0, keysb.length());
	    			keysb.append(cop_type) ;
	    		}
	        	// Returns the limit minus the used amount, floored at zero; a limit of zero in the
	        	// requested type counts as unlimited and the search goes on.
	        	if (lmcs > 0 && "CS".equalsIgnoreCase(limit_type)) {
	        		sycs = lmcs - sycs ;
	        		if (sycs < 0) {
	        			sycs = 0 ;
	        		}
	        		return sycs;
	        	}else if (lmsl > 0 && "SL".equalsIgnoreCase(limit_type)) {
	        		sysl = PrecisionUtils.doubleConvert(lmsl - sysl,4) ;
	        		if (sysl < 0) {
	        			sysl = 0.00 ;
	        		}
	        		return sysl;
	        	}else if (lmje > 0 && "JE".equalsIgnoreCase(limit_type)) {
	        		syje = PrecisionUtils.doubleConvert(lmje - syje,2) ;
	        		if (syje < 0) {
	        			syje = 0.00 ;
	        		}
	        		return syje;
	        	}
	    	}
	    }
	    
	    return -1 ;
	}
	
}
