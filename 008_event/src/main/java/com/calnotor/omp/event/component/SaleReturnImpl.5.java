package com.calnotor.omp.event.component;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.calnotor.ocp.common.entity.ServiceResponse;
import com.calnotor.ocp.common.exception.ServiceException;
import com.calnotor.ocp.common.util.PrecisionUtils;
import com.calnotor.ocp.common.util.RestClientUtils;
import com.calnotor.ocp.common.util.SpringBeanFactory;
import com.calnotor.omp.event.component.ext.ExtCustomerService;
import com.calnotor.omp.event.entity.calc.CalcOutputBean;
import com.calnotor.omp.event.entity.calc.CalcOutputCouponGainBean;
import com.calnotor.omp.event.entity.calc.EventCalcItemGroup;
import com.calnotor.omp.event.entity.calc.EventConstant;
import com.calnotor.omp.event.entity.order.OrderCopGainAllotBean;
import com.calnotor.omp.event.entity.order.OrderCopGainsBean;
import com.calnotor.omp.event.entity.order.OrderMainBean;
import com.calnotor.omp.event.entity.order.OrderSellDetailBean;
import com.calnotor.omp.event.entity.order.OrderSellPayBean;
import com.calnotor.omp.event.entity.order.OrderSellPopBean;
import com.calnotor.omp.event.intf.SaleReturnService;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.springframework.util.StringUtils;

public class SaleReturnImpl extends PromotionImpl implements SaleReturnService {

	//退货时计算需扣回的返券/积分,并生成扣回付款
	public void calcBackFQKH(OrderMainBean order,CalcOutputBean output,Map<String,Double> already_back_gain,boolean fullback,
			OrderMainBean original_order,OrderMainBean calc_order,List<OrderSellPayBean> orderpays,OrderSellPayBean sytkpay) throws Exception {
		
		// A full return of an order whose invoice status yields no gain has nothing to claw back,
		// so it exits before any account query.
		if(fullback && isOrderStatusNoGain(original_order.getInvoice_status())) return;
		boolean enough = true; //标记返利是否使用完毕
		double orije = 0;      //原单赠送金额
		double newje = 0;      //需扣回金额
		double dxje = 0;              //必须跟原单一致的积分支付的负项或者正项的金额
		double zqbje = 0;

		if(!StringUtils.isEmpty(order.getConsumers_type())) {
			if(!StringUtils.isEmpty(calcConfig.getCustService())) {
				ExtCustomerService svr = SpringBeanFactory.getBean(calcConfig.getCustService(),ExtCustomerService.class);
				zqbje = svr.doGetCustCreditAmount(calcConfig.getCustService(), order.getConsumers_type());
			} else {
				String custsvr = "ocm.info.custtype.search";
				String scustsvr = RestClientUtils.getRestUtils().queryServiceURI(custsvr);
				if(!StringUtils.isEmpty(scustsvr)){
					JSONObject param = new JSONObject();
					param.put("ctcode",order.getConsumers_type());
					ServiceResponse response = RestClientUtils.getRestUtils().sendRequest(order.getEnt_id(), custsvr,param.toJSONString());
					JSONArray custtype = null;
					try {
						// Any failure reading the customer-type response, such as missing data or
						// an empty array, leaves the credit limit at 0.
						custtype = ((JSONObject)response.getData()).getJSONArray(("custtype"));
						zqbje = ((JSONObject)custtype.get(0)).getDoubleValue("ctnum1");
					} catch (Exception e) {
						zqbje = 0;
					}
				}
			}
		
		}
		
		
		Map<String,Double> origain = getGainCouponAmount(original_order.getSell_details());
		// An original order with no coupon or points gain needs no claw-back.
		if(origain == null || origain.size() <= 0) return ; //原单无赠送,无需处理
		
		Map<String,Double>  newgain = null;
		if (calc_order!=null) {    	
	    	//非全退的情况需要重算赠券金额,重新获取赠券
	    	if(!fullback) { 		
	    		//SWITCH时不重算促销
	    		if(!"SWITCH".equalsIgnoreCase(calc_order.getReceive_province())) {
		    		// Existing gains are cleared before recalculation, so the new gain amounts
		    		// reflect only the remaining items.
		    		output.setBack_recalc("BACK");
		    		output.setCalc_scene("GAIN");
		    		calc_order.setGainslist(null);
		    		for(OrderSellDetailBean sellitem:calc_order.getSell_details()) {
		    			sellitem.setCoupon_gains(null);
		    		}
		    		calcPromotion(calc_order,output);		    	
	    		}
		    	//获取新单赠送的返券金额
		    	newgain = getGainCouponAmount(calc_order.getSell_details());
	    	}
			// Extra gain amounts on the calc order are added to the original gains per key, so
			// they are clawed back as well.
			if(calc_order.getGainsmany() != null && calc_order.getGainsmany().size()>0){
				for(String key:calc_order.getGainsmany().keySet()){
					if(origain == null) {
						origain = new HashMap<String,Double>();
					}
					double je = 0;
					if(origain.containsKey(key)) {
						je = origain.get(key);
					}
					je = PrecisionUtils.doubleConvert(je + (Double) calc_order.getGainsmany().get(key));
					origain.put(key, je);
				}
			}
    	}
		
		JSONArray use_list = null;
		List<CalcOutputCouponGainBean> gain_list = null;
		
		//先查询用户积分账户信息
		if(!StringUtils.isEmpty(order.getConsumers_id()) && use_list == null) {
			try {
				use_list = CouponUseImpl.getInstance().getAccountKHDetail(original_order,order.getChannel(),order.getConsumers_id());
			} catch (Exception e1) {
				throw new ServiceException("10000","查询会员账户失败,无法计算扣回:{0}",new Object[] {e1.getMessage()});
			}
		}
		double totkhjf = 0;
		double jfye = 0;
		//客户类型允许积分为负时,计算积分余额与需扣回积分
		if( -1*zqbje > 0) {
			if(use_list != null) {
				for(int j=0; j<use_list.size();j++){
					JSONObject json = use_list.getJSONObject(j);
					if(json.getString("group_id").equals("01")) {
						jfye=PrecisionUtils.doubleConvert(jfye+json.getDouble("balance"));
					}
				}
			}
			
			
			for (String cop:origain.keySet()) {
				String group_id   = cop.split("-")[0];
				if (group_id.equalsIgnoreCase("01")) {
					double ori_je = origain.get(cop);
					double new_je = 0;
					if(newgain != null && newgain.containsKey(cop))  new_je = newgain.get(cop);
				
					new_je = PrecisionUtils.doubleConvert(ori_je-new_je);
					totkhjf += new_je;
				}
			}
			//扣回后积分余额大于限制值时用限制值冲抵,否则把小于0值冲抵
			if(PrecisionUtils.doubleConvert(jfye-totkhjf) > zqbje){
				for(int j=0; j<use_list.size(); j++){
					JSONObject json = use_list.getJSONObject(j);
					if(json.getString("group_id").equals("01")) {
						json.put("balance", PrecisionUtils.doubleConvert(json.getDouble("balance") - zqbje));
						break;
					}
				}
			}else if(jfye < 0) { //总积分小于0,那么金额负数,负项需要原单带出
				dxje = jfye;
			}
		}
		
		
		// The limit was only needed for the balance adjustment above. It is cleared before the
		// per-coupon loop, and each coupon resets it again.
		zqbje = 0;
		
		for (String cop:origain.keySet()) {
			orije = origain.get(cop);
			newje = 0;
			if(newgain != null && newgain.containsKey(cop))  newje = newgain.get(cop);
			//已经扣回过的金额
			double already_back_fqkh = 0;
			if(already_back_gain != null && already_back_gain.containsKey(cop))  {
				already_back_fqkh = already_back_gain.get(cop);
			}
			// Amount still owed for this group-type key is the original gain minus the
			// recalculated gain minus what earlier returns already took back; for example 100 - 60
			// - 10 = 30. Only a positive result produces deduction pays.
			newje = PrecisionUtils.doubleConvert(orije-newje-already_back_fqkh);
			
			if (newje > 0) {
				// Keys are expected as "group-type". A key without "-" makes indexOf return -1 and
				// substring throws.
				int sep = cop.indexOf("-");
				String cop_group = cop.substring(0,sep);
				String cop_type  = cop.substring(sep+1);
				Map<String,Object> map = getGainCouponInfo(original_order.getEnt_id(),cop_group,cop_type);
				String desc = null;
				double rate = 1;
				boolean  negative = false;
				//VALIDAMT类型不扣回,以负项返回
				if(cop_group.equalsIgnoreCase("VALIDAMT")) {
					rate = 0;
					negative = true;
				}
				if(null != map && map.containsKey("name")){
					desc = "["+map.get("name")+"]扣回";
				}else{
					desc = "["+cop_group+"-"+cop_type+"]扣回";
				}
				if(null != map) {
					if(map.containsKey("return_rate")){
						rate = Double.parseDouble(String.valueOf(map.get("return_rate")));
					}
					if(map.containsKey("canbenegative")) {
						negative = "Y".equalsIgnoreCase(String.valueOf(map.get("canbenegative")));
					}
				}
					
				// Customers flagged with consumers_isfl "N" never get a negative points item.
				if(negative && "01".equalsIgnoreCase(cop_group) && order.getConsumers_data() != null && "N".equalsIgnoreCase((String)order.getConsumers_data().get("consumers_isfl"))) {
					negative = false;
				}
				
				zqbje = 0;
				//查询用户积分账户信息,原单只有积分且可为负项时,查询失败则按空账户处理
				if(!StringUtils.isEmpty(order.getConsumers_id()) && use_list == null) {
					try {
					use_list = CouponUseImpl.getInstance().getAccountKHDetail(original_order,order.getChannel(),order.getConsumers_id());
					} catch (Exception e1) {
						boolean ok = false;
						//只有积分,才以负项返回
						if(negative && "01".equalsIgnoreCase(cop_group)) {
							boolean only = true;
							for(String copkey : origain.keySet()) {
								int pos = copkey.indexOf("-");
								String group = copkey.substring(0, pos);
								if(!"01".equalsIgnoreCase(group)) { //只要有一个不是积分就不行
									only = false;
									break;
								}
								
							}
							if(only) { //原单只有积分一种优惠类型
								ok = true;
							}
						}
						if(!ok) {
							throw new ServiceException("10000","查询会员账户失败,无法计算扣回:{0}",new Object[] {e1.getMessage()});
						} else {
							use_list = new JSONArray();
						}
					}
				}
				
				//获取原单赠券明细
				if(gain_list == null) {
					gain_list = getGainCouponList(original_order.getSell_details(),already_back_gain);
				}
				
				//赠券明细合计不足扣回金额时,补一条无账户的赠券记录
				if((cop_group.equals("02") || cop_group.equals("07") || cop_group.equals("01"))){
					double gainje = 0;
					for(int i=gain_list.size()-1; i>=0; i--) {
						CalcOutputCouponGainBean gain = gain_list.get(i);
						if (cop_group.equalsIgnoreCase(gain.getCoupon_group()) && cop_type.equalsIgnoreCase(gain.getCoupon_type())){
							gainje = PrecisionUtils.doubleConvert(gainje + gain.getAmount());
						}
					}
					
					// When the detailed gains total less than the owed amount, the gap is added as
					// an entry on account "0". This makes the entries add up to the owed amount.
					if(PrecisionUtils.doubleCompare(gainje, newje, 2) < 0){
						gainje = PrecisionUtils.doubleConvert(newje - gainje);
						CalcOutputCouponGainBean gain = new CalcOutputCouponGainBean();
						gain.setCoupon_group(cop_group);
						gain.setCoupon_type(cop_type);
						gain.setAccount("0"); //只有分摊在明细上，账户才有值
						gain.setAmount(gainje);
						gain_list.add(gain);
					}
				}
				
				
				EventCalcItemGroup itemgroup = new EventCalcItemGroup();
				itemgroup.setOrder(order);
				//收集有该类赠券的商品
				for (int i=0; i<order.getSell_details().size(); i++) {
					List<OrderCopGainAllotBean> gains = order.getSell_details().get(i).getCoupon_gains();
					if (gains != null) {
						for (OrderCopGainAllotBean gain: gains) {
							if (cop_group.equalsIgnoreCase(gain.getCoupon_group()) && cop_type.equalsIgnoreCase(gain.getCoupon_type())) {
								itemgroup.addItems(-1, i, 0, order.getSell_details().get(i).getSale_amount());
								itemgroup.setHjcjj(PrecisionUtils.doubleConvert(itemgroup.getHjcjj() + order.getSell_details().get(i).getSale_amount()));
								break;
							}
						}
					}
				}
				
				//积分抵用选择账号
				int preindex = -1;
				for(int i=gain_list.size()-1; i>=0; i--) {
					CalcOutputCouponGainBean gain = gain_list.get(i);
					
					//找金额与扣回金额相等且账户仍有余额的赠券
					if (cop_group.equalsIgnoreCase(gain.getCoupon_group()) && cop_type.equalsIgnoreCase(gain.getCoupon_type()) && isValidAccount(gain.getAccount())) {
						double accntje = 0;
						//计算账户可用余额
						if(PrecisionUtils.doubleCompare(newje, gain.getAmount(), 2)== 0) {
							if(use_list != null) {
								for(int j=0; j<use_list.size();j++){
									JSONObject json = use_list.getJSONObject(j);
									if(cop_group.equalsIgnoreCase(json.getString("group_id")) && 
											cop_type.equalsIgnoreCase(json.getString("type_id")) && 
											isValidAccount(gain.getAccount()) &&
											gain.getAccount().equalsIgnoreCase(json.getString("accnt_no"))) {
											accntje = (double) PrecisionUtils.doubleConvert(accntje + json.getDouble("balance"));		
											//认定账号可用余额大于0,则跳过剩余的账户计算								
											if(isValidAccount(gain.getAccount()) && accntje > 0) {
												break;
											}
									}
								}
							}
						}
						if(accntje > 0) {
							preindex = i;
							break;
						}
					}
				}
				// If no account matches the owed amount with remaining balance, deduction starts
				// from the last gain entry. Entries are always walked from the end toward the
				// start.
				if(preindex < 0) preindex = gain_list.size()-1;
				
				//从选定的赠券开始依次扣回
				double faceval = 0;
				for(int i=preindex; i>=0; i--) {
					CalcOutputCouponGainBean gain = gain_list.get(i);
					
					//根据返回的赠券信息找到对应明细的SCD
					long gain_event_id = gain.getGain_event_id();
					long pop_event_scd = 0;	
					Boolean finded = false;
					// SCD lookup keeps the last matching pop across all sell lines, because the
					// break only leaves the inner loop. If nothing matches, the SCD stays 0.
					for(int j=0; j<original_order.getSell_details().size(); j++) {
						List<OrderSellPopBean> pops = original_order.getSell_details().get(j).getPop_details();
						for(int k=0; k<pops.size();k++) {
							if(gain_event_id == pops.get(k).getPop_event_id()) {
								finded = true;
								pop_event_scd = pops.get(k).getPop_event_scd();
								break;
							}
						}
					}
					
					if (cop_group.equalsIgnoreCase(gain.getCoupon_group()) && cop_type.equalsIgnoreCase(gain.getCoupon_type())) {
						int faceequ = -1; //券号不同但可替代的第一个账户位置
						String accntno = gain.getAccount();
						double accntje = 0;
						double negaccntje = 0;
						double accntkh = 0;
						JSONObject lastuse = null; //记录最后使用的一次积分帐号
						if(use_list != null) {
							for(int j=0; j<use_list.size();j++){
								JSONObject json = use_list.getJSONObject(j);
								//按配置匹配账户的SCD
								if(cop_group.equalsIgnoreCase(json.getString("group_id"))								
										&& ((!calcConfig.getIsmatchscd() || 
										     (calcConfig.getIsmatchscd() && json.containsKey("getevtscd") && json.getLong("getevtscd") == pop_event_scd)) && ("02").equals(gain.getCoupon_group()) //返券需要匹配SCD
										    || !("02").equals(gain.getCoupon_group())) //非返券无需
										&& (!isValidAccount(gain.getAccount()) 
												|| gain.getAccount().equalsIgnoreCase(json.getString("accnt_no"))  //账户本身有券号
												||   /*非整单全退时,可用同类型且余额与扣回金额相等的其他账户*/
											(!fullback && cop_type.equalsIgnoreCase(json.getString("type_id")) && isValidAccount(gain.getAccount())  && isValidAccount(json.getString("accnt_no")) &&
											PrecisionUtils.doubleCompare(newje, json.getDouble("balance"), 2)== 0 &&
											PrecisionUtils.doubleCompare(json.getDouble("balance"),0, 2)>0))							
										){
									// A different account that passed the equal-balance substitute
									// test is only remembered by its first index. Its balance is
									// not summed here, because it is used only if the gain's own
									// account has nothing left.
									if(isValidAccount(gain.getAccount()) && !gain.getAccount().equalsIgnoreCase(json.getString("accnt_no"))) {
										if(faceequ < 0) {
											faceequ = j;
										}
									} else {
										if(theAccntTypeisCanBeUse(json, cop_group, cop_type)) {
											double khamount = 0;
											if(json.containsKey("khamount")) {
												khamount = json.getDouble("khamount");
											}
											accntje = PrecisionUtils.doubleConvert(accntje + json.getDouble("balance"));
											accntkh = PrecisionUtils.doubleConvert(accntkh + khamount);
											//账户已扣完则跳过
											if(PrecisionUtils.doubleCompare(json.getDouble("balance") - khamount, 0, 2) <= 0) {
												continue;
											}
											lastuse = json;
										}
										if(isValidAccount(gain.getAccount()) && accntje > 0) {
											accntno = json.getString("accnt_no");
											break;
										}
									}
								}
							}
							// Net available balance is the summed balance minus the amounts
							// already claimed by earlier pays in this call. Exhausted accounts add
							// to both sums, so they cancel out.
							accntje = PrecisionUtils.doubleConvert(accntje - accntkh);
							//原账户无余额时,找同类型的其他账户替代扣回
							if(accntje <= 0 && !fullback) {
								if(PrecisionUtils.doubleCompare(zqbje, 0, 2) != 0) {
									negaccntje = accntje;
								}
								accntje = 0;
								accntkh = 0;
								int j = 0;
								if(faceequ >= 0) {
									j = faceequ;
								}
								// Substitute accounts must have a positive balance no larger than
								// the owed amount. The first one with unclaimed balance is chosen
								// and the loop stops there.
								for(; j<use_list.size(); j++) {
									JSONObject json = use_list.getJSONObject(j);
									if(cop_group.equalsIgnoreCase(json.getString("group_id"))
											&& cop_type.equalsIgnoreCase(json.getString("type_id"))
											&& ((!calcConfig.getIsmatchscd() ||
											     (calcConfig.getIsmatchscd() && json.containsKey("getevtscd") && json.getLong("getevtscd") == pop_event_scd)) && ("02").equals(gain.getCoupon_group())
											    || !("02").equals(gain.getCoupon_group()))
											&& isValidAccount(gain.getAccount())
											&& isValidAccount(json.getString("accnt_no"))
											&& PrecisionUtils.doubleCompare(newje, json.getDouble("balance"), 2) >= 0
											&& PrecisionUtils.doubleCompare(json.getDouble("balance"), 0, 2) > 0) {
										double khamount = 0;
										if(json.containsKey("khamount")) {
											khamount = json.getDouble("khamount");
										}
										accntje = PrecisionUtils.doubleConvert(accntje + json.getDouble("balance"));
										accntkh = PrecisionUtils.doubleConvert(accntkh + khamount);
										if(PrecisionUtils.doubleCompare(json.getDouble("balance") - khamount, 0, 2) > 0) {
											lastuse = json;
											accntno = json.getString("accnt_no");
											break;
										}
									}
								}
								accntje = PrecisionUtils.doubleConvert(accntje - accntkh);
							}
						}
						
						double je = 0;
						// A gain without a real account that may go negative is deducted in full
						// as a negative item, whatever the account balance.
						if(use_list != null && !isValidAccount(gain.getAccount()) && negative) {
							je = newje;
						} else {
							faceval = gain.getFace_value();
							if(!isValidAccount(gain.getAccount())) {
								if(zqbje != 0 && "01".equalsIgnoreCase(cop_group)) {
									if(PrecisionUtils.doubleCompare(accntje + negaccntje - newje, zqbje, 2) < 0) {
										je = accntje + negaccntje - zqbje;
										zqbje = 0;
									} else {
										je = newje;
										if(accntje + negaccntje - newje < 0) {
											zqbje -= accntje + negaccntje - newje;
										}
									}
								} else {
									// With no usable balance this gain entry produces no pay, and
									// the loop moves to the next earlier entry.
									if(accntje <= 0) continue;
									je = Math.min(accntje, newje);
								}
							} else {
								if(accntje <= 0) continue;
								je = accntje;
							}
						}
						
						String khtype = EventConstant.AccountRefundTypeGain.get(cop_group);
						OrderSellPayBean pay = createReturnKHPay(khtype, desc, null, je);
						pay.setFlag("3");
						pay.setConsumers_id(order.getConsumers_id());
						if(isValidAccount(gain.getAccount())) {
							pay.setPayno(accntno);
							if(!gain.getAccount().equalsIgnoreCase(accntno)) {
								pay.setPaymemo("原返券[" + gain.getAccount() + "]已使用,用账户其他券抵扣");
								pay.setCoupon_pay_token(String.valueOf(gain.getAccount()));
								pay.setPayname(pay.getPayname() + "(已使用替代扣回)");
							} else {
								pay.setPayname(pay.getPayname() + "(未使用可扣回)");
							}
						}
						pay.setCoupon_group(cop_group);
						pay.setCoptype(cop_type);
						pay.setCoupon_event_id(gain.getGain_event_id());
						pay.setCoupon_policy_id(gain.getGain_policy_id());
						pay.setRate(rate);
						// The deduction pay carries a negative amount and zero money. The balance
						// recorded is the net one computed above.
						pay.setAmount(0 - je);
						pay.setMoney(0);
						pay.setCoupon_balance(accntje);
						orderpays.add(pay);
						// Row numbers are 1-based and are set after the add, so each pay's row
						// number equals its position in the list.
						pay.setRowno(orderpays.size());
						allotReturnKHPay(pay, itemgroup);
						
						//记录账户已扣回的金额
						if(lastuse != null) {
							double khamount = 0;
							if(lastuse.containsKey("khamount")) {
								khamount = lastuse.getDouble("khamount");
							}
							// khamount is written back into the shared account list so that later
							// coupons in the same call cannot spend the same balance twice.
							lastuse.put("khamount", PrecisionUtils.doubleConvert(khamount + je));
						}
						newje = PrecisionUtils.doubleConvert(newje - je);
						if(newje <= 0) break;
					}
				}
				
				//账户余额不足扣回,按券面值逐张生成抵现
				if(newje > 0) {
					int zs = 1;
					if(faceval > 0) {
						// Number of face-value vouchers to convert is rounded up: an owed amount
						// of 25 with a face value of 10 gives 2, and 2 x 10 < 25 makes it 3.
						// Without a face value, a single pay covers the whole amount.
						zs = (int) (newje / faceval);
						if(PrecisionUtils.doubleCompare(faceval * zs, newje, 2) < 0) {
							zs++;
						}
					}
					List<OrderCopGainsBean> gain_paper = new ArrayList<OrderCopGainsBean>();
					for(int i=0; i<zs; i++) {
						OrderCopGainAllotBean khgain = null;
						boolean found_paper = false;
						if(faceval > 0) {
							//找未被扣回过的赠券账户
							for(int j=0; j<itemgroup.getItemsCount(); j++) {
								List<OrderCopGainAllotBean> gains = itemgroup.getItemsSellBean(j).getCoupon_gains();
								if(gains != null) {
									for(OrderCopGainAllotBean gain : gains) {
										if(cop_group.equalsIgnoreCase(gain.getCoupon_group())
												&& cop_type.equalsIgnoreCase(gain.getCoupon_type())
												&& isValidAccount(gain.getCoupon_account())) {
											// An account counts as already taken back if any
											// flag-3 FQKH/JFKH pay references it by account number
											// or by substitute token.
											boolean exist = false;
											for(OrderSellPayBean pay : orderpays) {
												if(!"3".equals(pay.getFlag()) || !"FQKH".equalsIgnoreCase(pay.getPaytype())
														&& !"JFKH".equalsIgnoreCase(pay.getPaytype())) {
													continue;
												}
												String accntno = gain.getCoupon_account();
												if(accntno.equalsIgnoreCase(pay.getPayaccountno())
														|| accntno.equalsIgnoreCase(pay.getCoupon_pay_token())) {
													exist = true;
													break;
												}
											}
											if(!exist) {
												khgain = gain;
												break;
											}
										}
									}
									if(khgain != null) break;
								}
							}
							//纸券
							if(khgain != null && original_order.getCoupon_gains() != null) {
								for(int k=0; k<original_order.getCoupon_gains().size(); k++) {
									if(original_order.getCoupon_gains().get(k).getCoupon_account().equalsIgnoreCase(khgain.getCoupon_account())) {
										// Only media "1" entries are treated as paper, and each
										// paper gain is collected at most once.
										if("1".equalsIgnoreCase(original_order.getCoupon_gains().get(k).getMedia())
												&& !gain_paper.contains(original_order.getCoupon_gains().get(k))) {
											gain_paper.add(original_order.getCoupon_gains().get(k));
											found_paper = true;
										}
										break;
									}
								}
							}
						}
						
						enough = false;
						String khtype = EventConstant.AccountRefundTypeGain.get(cop_group);
						OrderSellPayBean khpay = createReturnKHPay(khtype, desc, desc + "冲抵退款(账户余额不足扣回抵现)", newje);
						khpay.setConsumers_id(order.getConsumers_id());
						khpay.setCoupon_group(cop_group);
						khpay.setCoptype(cop_type);
						if(khgain != null) {
							khpay.setPayno("0");
							khpay.setPayaccountno(khgain.getCoupon_account());
							if(found_paper) {
								khpay.setMedia("1");
								khpay.setPayname(khpay.getPayname());
							} else {
								khpay.setPayname(khpay.getPayname() + "([" + khgain.getCoupon_account() + "]已使用需抵扣)");
							}
							khpay.setCoupon_event_id(khgain.getEvent_id());
							khpay.setCoupon_policy_id(khgain.getPolicy_id());
							khpay.setAmount(Math.min(faceval, newje));
							// The owed amount can drop below zero here when the face value exceeds
							// the remainder. This ends the loop through the check at the bottom.
							newje = PrecisionUtils.doubleConvert(newje - faceval);
						} else {
							khpay.setAmount(newje);
							newje = 0;
						}
						if(khgain != null && khpay.getCoptype().equals(khgain.getCoupon_type())) {
							khpay.setRate(1);
						} else {
							khpay.setRate(rate);
						}
						khpay.setMoney(PrecisionUtils.doubleConvert(khpay.getAmount() * khpay.getRate()));
						if(!found_paper) {
							if(khpay.getMoney() > 0 && khpay.getRate() > 0) {
								// Uncovered money is charged in a fixed order: twice against the
								// same coupon group and type, then against group "03", then
								// against the cash-refund pay code. Each step runs only while
								// money is still left.
								khpay = chargeReturnKHPay(orderpays, null, cop_group, cop_type, itemgroup, khpay);
								if(khpay.getMoney() > 0) {
									khpay = chargeReturnKHPay(orderpays, null, cop_group, cop_type, itemgroup, khpay);
								}
								if(khpay.getMoney() > 0) {
									khpay = chargeReturnKHPay(orderpays, null, "03", null, itemgroup, khpay);
								}
								if(khpay.getMoney() > 0) {
									String paycode = "SYTK";
									if(sytkpay != null) {
										paycode = sytkpay.getPaycode();
									}
									// A points charge on a sale line without an original bill
									// number is marked Dxtype "Y".
									if(StringUtils.isEmpty(order.getSell_details().get(0).getOriginal_billno()) && "01".equalsIgnoreCase(khpay.getCoupon_group())) {
										khpay.setDxtype("Y");
									}
									chargeReturnKHPay(orderpays, paycode, null, null, itemgroup, khpay);
								}
							} else {
								// With zero rate or zero money nothing needs cash compensation.
								// The pay is booked as a negative flag-3 line on the refund pay
								// code instead.
								khpay.setFlag("3");
								khpay.setAmount(0 - khpay.getAmount());
								String paycode = "SYTK";
								if(sytkpay != null) {
									paycode = sytkpay.getPaycode();
								}
								khpay.setPaycode(paycode);
								desc = "无需补现";
								if(StringUtils.isEmpty(khpay.getPaymemo())) {
									khpay.setPaymemo(desc);
								} else {
									khpay.setPaymemo(khpay.getPaymemo() + ";" + desc);
								}
								orderpays.add(khpay);
								khpay.setRowno(orderpays.size());
								allotReturnKHPay(khpay, itemgroup);
							}
						} else {
							khpay.setAmount(0 - khpay.getAmount());
							khpay.setRate(rate);
							khpay.setMoney(PrecisionUtils.doubleConvert(khpay.getAmount() * khpay.getRate()));
							khpay.setFlag("3");
							khpay.setPaymemo("需扣回或者补现");
							orderpays.add(khpay);
							khpay.setRowno(orderpays.size());
							allotReturnKHPay(khpay, itemgroup);
						}
						if(newje <= 0) break;
					}
				}
				
				//积分总余额为负时,按负项金额处理
				if(dxje < 0 && "01".equalsIgnoreCase(cop_group)) {
					// For points, a negative total balance replaces whatever remains owed, so the
					// negative amount is carried from the original order.
					newje = -dxje;
				}
				if(newje > 0) {
					enough = false;
					String khtype = EventConstant.AccountRefundTypeGain.get(cop_group);
					OrderSellPayBean khpay = createReturnKHPay(khtype, desc, desc + "冲抵退款(账户余额不足扣回抵现)", newje);
					khpay.setConsumers_id(order.getConsumers_id());
					khpay.setCoupon_group(cop_group);
					khpay.setCoptype(cop_type);
					khpay.setAmount(newje);
					khpay.setDxtype("Y");
					newje = 0;
					khpay.setRate(rate);
					khpay.setMoney(PrecisionUtils.doubleConvert(khpay.getAmount() * khpay.getRate()));
					if(khpay.getMoney() > 0 && khpay.getRate() > 0) {
						khpay = chargeReturnKHPay(orderpays, null, cop_group, cop_type, itemgroup, khpay);
						if(khpay.getMoney() > 0) {
							khpay = chargeReturnKHPay(orderpays, null, cop_group, cop_type, itemgroup, khpay);
						}
						if(khpay.getMoney() > 0) {
							khpay = chargeReturnKHPay(orderpays, null, "03", null, itemgroup, khpay);
						}
						if(khpay.getMoney() > 0) {
							String paycode = "SYTK";
							if(sytkpay != null) {
								paycode = sytkpay.getPaycode();
							}
							chargeReturnKHPay(orderpays, paycode, null, null, itemgroup, khpay);
						}
						// Once charged against other pays, this coupon key is finished. The
						// no-cash branch below is for zero-rate or zero-money cases only.
						continue;
					}
					khpay.setFlag("3");
					khpay.setAmount(0 - khpay.getAmount());
					String paycode = "SYTK";
					if(sytkpay != null) {
						paycode = sytkpay.getPaycode();
					}
					khpay.setPaycode(paycode);
					desc = "无需补现";
					if(StringUtils.isEmpty(khpay.getPaymemo())) {
						khpay.setPaymemo(desc);
					} else {
						khpay.setPaymemo(khpay.getPaymemo() + ";" + desc);
					}
					orderpays.add(khpay);
					khpay.setRowno(orderpays.size());
					allotReturnKHPay(khpay, itemgroup);
				}
			}
		}
		
		// A full return is refused whenever any gain could not be fully taken back from accounts.
		if(fullback && !enough) {
			throw new ServiceException("10000", "原销售单的返利已被使用,不能直接整单全退!", new Object[0]);
		}
	}
}
