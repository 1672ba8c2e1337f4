package com.calnotor.omp.event.component;
import com.alibaba.fastjson.JSONObject;
import com.calnotor.ocp.common.cache.CacheUtils;
import com.calnotor.ocp.common.entity.ServiceResponse;
import com.calnotor.ocp.common.entity.ServiceSession;
import com.calnotor.ocp.common.exception.ServiceException;
import com.calnotor.ocp.common.util.DataUtils;
import com.calnotor.ocp.common.util.MapUtils;
import com.calnotor.ocp.common.util.PrecisionUtils;
import com.calnotor.ocp.common.util.StorageUtils;
import com.calnotor.ocp.common.util.UniqueID;
import com.calnotor.omp.event.entity.calc.CalcOutputBean;
import com.calnotor.omp.event.entity.order.OrderMainBean;
import com.calnotor.omp.event.entity.order.OrderSellDetailBean;
import com.calnotor.omp.event.entity.order.OrderSellPayBean;
import com.calnotor.omp.event.intf.OrderSaveService;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.springframework.util.StringUtils;

public class SaleReturnBase extends PromotionImpl {

	/**
	 * 确认订单：激活发卡的券并更新开票状态
	 */
	private void doConfirm(ServiceSession session, String billno) throws Exception {
		
		OrderSaveService ordersave = OrderSaveImpl.getInstance();
		
		OrderMainBean order = ordersave.checkOrderBeanExist(session.getEnt_id(),billno, session.getMarket());
		// "Y" means already confirmed, so a repeated call is a no-op. Only status "S" may proceed.
		if(order.getInvoice_status().equalsIgnoreCase("Y")) return;		       
		if(!order.getInvoice_status().equalsIgnoreCase("S")){
			throw new ServiceException("10000","订单状态{0}不正确",order.getInvoice_status());
		}
		//发卡的优惠券激活
		JSONObject param = new JSONObject();
		param.put("channel_id", order.getChannel());
		// Trans type "01" is an issue order and op "04" is activate, as the inline comments state.
		param.put("trans_type","01"); //发行订单类型
		param.put("op","04");         //激活
		SimpleDateFormat datefmt = new SimpleDateFormat("yyyy-MM-dd");
		param.put("issue_date",datefmt.format(new Date()));	
		param.put("order_no",billno);
		//激活券
		AccntAccessImpl.getInstance().activiebyorder(session,param);
		
		Map<String,Object> uptCol=new HashMap<String,Object>();
		uptCol.put("invoice_status","Y");
		// The status is set to "Y" only after activation returns. If activation throws, the order
		// stays "S" and can be confirmed again.
		ordersave.updateOrderFields(session.getEnt_id(),billno,uptCol);
		
		return;
	}
	
	/**
	 * 成分计算行进行分摊价钱
	 */
	protected OrderSellPayBean createCalculateSellPay(double amount,double money,double rate,int rowno) {
		
		// Every calculated row is a "0666" type "1" row with flag "2". Its remain_charge equals
		// its money and it has a fresh unique row id.
		OrderSellPayBean paynew = new OrderSellPayBean();  
		paynew.setAmount(amount);
		paynew.setMoney(money);
		paynew.setRate(rate);
		paynew.setRemain_charge(paynew.getMoney());
		paynew.setOverage(0);
		paynew.setFlag("2");
		paynew.setPaycode("0666");
		paynew.setPaytype("1");
		paynew.setRowno(rowno);
		paynew.setRownoid(String.valueOf(UniqueID.getUniqueID()));
		return paynew;
	}
	
	/**
	 * 退货计算接口
	 */
	public ServiceResponse calculate(ServiceSession session, JSONObject jsonparam) throws Exception{
		
		try{
			
			//check-ServiceSession
			if(null == session){
				// Session is null at this point, so the failure response is built without one.
				return ServiceResponse.buildFailure(session, "50001");
			}
			//check-Param
			if(StringUtils.isEmpty(jsonparam)){
				return ServiceResponse.buildFailure(session, "50003");
			}
			//1.json转订单对象
			OrderMainBean ordermain = null;
			if (jsonparam.containsKey("bill_detail")) {
				// The order may arrive wrapped in "bill_detail" or as the top-level object.
				ordermain = (OrderMainBean) StorageUtils.parseBeanObject((JSONObject) jsonparam.get("bill_detail"),OrderMainBean.class);
			} else {
				ordermain = (OrderMainBean) StorageUtils.parseBeanObject(jsonparam, OrderMainBean.class);
			}

			//保证企业ID
			ordermain.setEnt_id(session.getEnt_id());
			// The market from the session is used only when the order does not carry its own.
			if (StringUtils.isEmpty(ordermain.getMarket()) && !StringUtils.isEmpty(session.getMarket())) {
				ordermain.setMarket(session.getMarket());
			}
			//2.获取参数
			boolean keep_allocate = false;
			if (jsonparam.containsKey("keep_allocate")) {
				keep_allocate = jsonparam.getBooleanValue("keep_allocate");
			}

			//3.是否计算扣回
            boolean iskh = true;
            // Original mode "NOKH" turns off the calculation of clawbacks.
            if("NOKH".equalsIgnoreCase(ordermain.getOriginal_mode())){
                iskh = false;
            }
            
			//4.计算模式
            String calc_mode = DataUtils.getJsonData(jsonparam,"calc_mode",false,"0");
            ServiceResponse response = ServiceResponse.buildSuccess(null);
			//校验并返回计算后的单据信息
			CalcOutputBean out = doCheckReturn(ordermain,iskh,response,calc_mode);
			
			//退货计算
			Object obj = null;
			OrderMainBean calc_order = null;
			String calc_billid = out.getCalc_billid();
			StringBuffer cache_timestamp = new StringBuffer();
			Boolean partth = out.isPartrefund();
			//4.计算
			//4.1处理退货前的返券和抵扣
			double refund = 0; //返券和抵扣
			double deduct = 0; //扣的支付合计
			double compensate = 0; //扣的补偿合计
			// The cached calc order is used only when the first detail line carries an original
			// bill number. Otherwise the order returned by doCheckReturn is used.
			if (ordermain.getSell_details() != null && ordermain.getSell_details().size() > 0&& !StringUtils.isEmpty(((OrderSellDetailBean)ordermain.getSell_details().get(0)).getOriginal_billno())) {
				//从缓存读取订单
				obj = getOrderCacheData(calc_billid,cache_timestamp);
				if (obj == null) {
					// A missing cache entry, for example one that has expired, is an error and is
					// not recalculated.
					throw new ServiceException("88888", "[{0}] 订单计算数据不存在!", calc_billid);
				}
				//类型转换
				calc_order = ((OrderMainBean) obj);
				//核销返券和退
				for (int i = calc_order.getSell_payments().size() - 1; i >= 0; i--) {
					String coupon_group = DataUtils.nvl(calc_order.getSell_payments().get(i).getCoupon_group(), "NULL");
					// Group "A" coupons are reversed only on a partial refund; group "B" coupons
					// are always reversed. Each removed row's money goes into refund and its use
					// allocation is undone before the row is dropped.
					if ((coupon_group.startsWith("A") && partth) || coupon_group.startsWith("B")) {
						refund += calc_order.getSell_payments().get(i).getMoney();
						removeUseAllot(calc_order, calc_order.getSell_payments().get(i));
						calc_order.getSell_payments().remove(i);
					}
				}
			}
			
			//4.3 处理订单退货行退的时候走原单对象里面
			if (calc_order == null) {
				calc_order = out.getBill_detail();
			}
			//4.4 对计算运算行进行整理
			for (int i = 0; i < calc_order.getSell_payments().size(); i++) {
				OrderSellPayBean pay = calc_order.getSell_payments().get(i);
				// Flag "3" rows are promotion allocation rows. They feed deduct, while other SYTK
				// rows feed compensate or refund.
				if (!"3".equals(pay.getFlag())) {
					//非促销分摊行
					if ("SYTK".equalsIgnoreCase(pay.getPaycode()) && !pay.getPaycode().equals(pay.getPaytype())) {
						//4.4.1负补偿但我合并到退去
						compensate = PrecisionUtils.doubleConvert(compensate + pay.getMoney());
						
					} else if ("SYTK".equalsIgnoreCase(pay.getPaycode())) {
						//4.4.2退货处理
						refund = PrecisionUtils.doubleConvert(refund + pay.getMoney());
					}
					
					
				} else {
					//如果退抵扣,累计为正
					if("SYTK".equalsIgnoreCase(pay.getPaycode()) && !pay.getPaytype().equalsIgnoreCase(pay.getPaycode())){
					    //4.4.3抵扣改为正值累计
					    deduct = PrecisionUtils.doubleConvert(deduct + pay.getMoney());
					}
								
				}
			}
			
			// These totals are taken before the restructuring loop below removes or replaces rows.
			calc_order.setRefund(refund);
			calc_order.setDeduct(deduct);
			calc_order.setCompensate(compensate);
			
			//4.4.4按成分还原支付(元素分摊行)
			List<OrderSellPayBean> khpay = new ArrayList<OrderSellPayBean>();
			List<OrderSellPayBean> coupon_reverse = new ArrayList<OrderSellPayBean>();
			for (int i = 0; i < calc_order.getSell_payments().size(); i++) {
				OrderSellPayBean pay = calc_order.getSell_payments().get(i);
				//4.4.5非促销分摊行
				if (!"3".equals(pay.getFlag())) {
					//4.4.6如果不是返券还出来  (返券即 原单支付sytk还是sytk 不怕少,原单sytk变其他怕少了还出来）
					if (!"SYTK".equalsIgnoreCase(pay.getPaycode())) {
						//4.4.7标注退款处理 3-分摊   2- 保留初始行
						if (!"2".equals(pay.getFlag())) {
							if (keep_allocate) {
								//移开原来的行
								khpay.add(pay);
								// Every removal is followed by i-- so the row that slides into
								// slot i is not skipped. Replacement rows are appended at the end
								// and are visited again later in this loop.
								calc_order.getSell_payments().remove(i);
								i--;
								//记录新的退货行
								OrderSellPayBean paynew = createCalculateSellPay(pay.getAmount(),pay.getMoney(),pay.getRate(),calc_order.getSell_payments().size()+1);
								paynew.setConsumers_id("");
								
								//保留原来的其他属性
								paynew.setCoupon_group(pay.getCoupon_group());
								paynew.setCoptype(pay.getCoptype());
								paynew.setPayname(pay.getPayname());
								paynew.setPaymemo(pay.getPaymemo());
								paynew.setPayno(pay.getPayno());
								calc_order.getSell_payments().add(paynew);
								
							} else {
								pay.setFlag("2");
							}
						}
						//判断是否是全退订单
						if ((PrecisionUtils.doubleCompare(pay.getRemain_charge(),pay.getMoney(),2) != 0)) { 						   
							//是全退
							if ((PrecisionUtils.doubleCompare(pay.getRemain_charge(),0,2) == 0)) { 
								//移除本行退货信息
								khpay.add(pay);
							  	calc_order.getSell_payments().remove(i);
								i--;
								//补上抵扣金额但需要去掉抵扣的扣款补偿
								for(int j=0;j<calc_order.getSell_payments().size();j++){
									OrderSellPayBean p = calc_order.getSell_payments().get(j);
									// This links a flag "3" allocation row to the removed payment
									// through coupon_trace_seqno == rownoid. Long.parseLong throws
									// NumberFormatException if rownoid is not numeric.
									if("3".equals(p.getFlag()) && p.getCoupon_trace_seqno()==Long.parseLong(pay.getRownoid())){
										//存放补偿抵扣金额
										OrderSellPayBean paynew = createCalculateSellPay(-p.getAmount(),-p.getMoney(),p.getRate(),calc_order.getSell_payments().size()+1);
										paynew.setConsumers_id("");
										
										//保留原来的其他属性
										paynew.setCoupon_group(p.getCoupon_group());
										paynew.setCoptype(p.getCoptype());
										paynew.setPayname(p.getPayname());
										paynew.setPaymemo(p.getPaymemo());
										paynew.setPayno("用退"+pay.getPayname()+"抵扣");
										calc_order.getSell_payments().add(paynew);
									}
							    }
								
							//是部分退退
							} else if(PrecisionUtils.doubleCompare(pay.getRemain_charge(),0,2) > 0){
								//移除本行退货信息
								khpay.add(pay);
							  	calc_order.getSell_payments().remove(i);
								i--;
								//补上抵扣金额但需要去掉抵扣的扣款补偿
								for(int j=0;j<calc_order.getSell_payments().size();j++){
									OrderSellPayBean p = calc_order.getSell_payments().get(j);
									if("3".equals(p.getFlag()) && p.getCoupon_trace_seqno()==Long.parseLong(pay.getRownoid())){
										//存放补偿抵扣金额
										OrderSellPayBean paynew = createCalculateSellPay(-p.getAmount(),-p.getMoney(),p.getRate(),calc_order.getSell_payments().size()+1);
										paynew.setConsumers_id("");
										
										//保留原来的其他属性
										paynew.setCoupon_group(p.getCoupon_group());
										paynew.setCoptype(p.getCoptype());
										paynew.setPayname(p.getPayname());
										paynew.setPaymemo(p.getPaymemo());
										paynew.setPayno("用退"+pay.getPayname()+"抵扣");
										calc_order.getSell_payments().add(paynew);
									}
								}
								//存放部分退款 
								OrderSellPayBean paynew = createCalculateSellPay(PrecisionUtils.doubleConvert(pay.getRemain_charge()/pay.getRate(),2),pay.getRemain_charge(),pay.getRate(),calc_order.getSell_payments().size()+1);
								// Flag "1" marks the original row as partially offset; that row is
								// already in khpay.
								pay.setFlag("1");//标明部分冲减
								
								paynew.setPaycode(pay.getPaycode());
								paynew.setPaytype(pay.getPaytype());
								paynew.setConsumers_id("");
								
								//保留原来的其他属性
								paynew.setCoupon_group(pay.getCoupon_group());
								paynew.setCoptype(pay.getCoptype());
								paynew.setPayname(pay.getPayname());
								paynew.setPaymemo("原分摊退款行冲抵扣回后剩余退回金额");
								// The payment number falls back to consumers_id when payno is
								// empty or "0".
								paynew.setPayno("["+(StringUtils.isEmpty(pay.getPayno())||"0".equals(pay.getPayno())?pay.getConsumers_id():pay.getPayno())+"]退回"+pay.getPayname());
								calc_order.getSell_payments().add(paynew);
							} 
						}
						
					
					} else {
						
						if (pay.getPaytype().equals(pay.getPaycode())) {
							
							//4.4.8移除返券(返券要在计算可退之前进行退回)
							pay.setAmount(0);
							pay.setMoney(0);
							pay.setRemain_charge(0);
							//还原券使用分摊
							removeUseAllot(calc_order, pay);
							calc_order.getSell_payments().remove(i);
							i--;
						} else {
							//4.4.9退补偿金
							//记录初始行
							khpay.add(pay);
							calc_order.getSell_payments().remove(i);
							i--;
							//生成记录
							OrderSellPayBean paynew = createCalculateSellPay(-pay.getMoney(),-pay.getMoney(),1.0,calc_order.getSell_payments().size()+1);
							paynew.setConsumers_id("");
							
							//保留原来的其他属性
							paynew.setCoupon_group(pay.getCoupon_group());
							paynew.setCoptype(pay.getCoptype());
							paynew.setPayname(pay.getPayname());
							paynew.setPaymemo(pay.getPaymemo());
							paynew.setPayno("补偿退款金额");
							calc_order.getSell_payments().add(paynew);
						}
					}	
												
			    //4.4.10券分摊行
				} else {
					//如果是实体优惠券或者本地券,移除预约抵扣只允许退回
					if("1".equalsIgnoreCase(pay.getMedia())||CouponUseBase.isPaperBalanceCoupon(pay.getPayaccountno(),getCalcConfig())){
						//存放优惠券退号
						coupon_reverse.add(pay);
						//还原券使用分摊
						removeUseAllot(calc_order, pay);
						calc_order.getSell_payments().remove(i);
					    i--;
					} else {
						//记录初始行
						khpay.add(pay);
						calc_order.getSell_payments().remove(i);
						i--;
					}
					//补偿退款处理
					if (!pay.getPaytype().equalsIgnoreCase(pay.getPaycode())) {
						if("SYTK".equalsIgnoreCase(pay.getPaycode())){
							//部分单退退货
							if(!"DKKH".equalsIgnoreCase(pay.getPaytype()) && !"YJKH".equalsIgnoreCase(pay.getPaytype()) && !"YQKH".equalsIgnoreCase(pay.getPaytype())) {		
								//生成记录
								OrderSellPayBean paynew = createCalculateSellPay(-pay.getAmount(),-pay.getMoney(),pay.getRate(),calc_order.getSell_payments().size()+1);
								paynew.setConsumers_id("");
								
								//保留原来的其他属性
								paynew.setCoupon_group(pay.getCoupon_group());
								paynew.setCoptype(pay.getCoptype());
								paynew.setPayname(pay.getPayname());
								paynew.setPaymemo(pay.getPaymemo());
								paynew.setPayno("用退款金额抵扣");
								calc_order.getSell_payments().add(paynew);
							}
						}					
					}
				}
			}

			//4.6 如果有赠品兑现金
			double giftzkkh = 0;
			for (int i = 0; i < calc_order.getSell_details().size(); i++) {
				OrderSellDetailBean item = calc_order.getSell_details().get(i);
				// Flag "0" detail lines are gifts. Their sale amounts are summed and offset by one
				// "GIFT" pay row.
				if ("0".equals(item.getFlag())) {
					// 赠品使用退货的付款对冲
					giftzkkh = PrecisionUtils.doubleConvert(giftzkkh + item.getSale_amount());
				}
			}
			//有赠品抵扣记录
			if (PrecisionUtils.doubleCompare(giftzkkh, 0.0, 2) > 0) {
				OrderSellPayBean paynew = createCalculateSellPay(giftzkkh,giftzkkh,1.0,calc_order.getSell_payments().size()+1);
				paynew.setPayname("赠品折扣");
				paynew.setPaymemo("赠品折扣");
				paynew.setPaytype("GIFT");
				calc_order.getSell_payments().add(paynew);
			}
			
			//4.7 支付取消线上多种支付方式对冲
			if (!keep_allocate && !"Y".equalsIgnoreCase(session.getDebug_status())) {
				for (int i = 0; i < calc_order.getSell_payments().size(); i++) {
					OrderSellPayBean pay = calc_order.getSell_payments().get(i);
					// GIFT rows are never netted against other rows.
					if (!"GIFT".equals(pay.getPaytype())) {
						if ("0666".equalsIgnoreCase(pay.getPaycode())) {
							// 看有没有平帐存在
							for (int j = i + 1; j < calc_order.getSell_payments().size(); j++) {
								OrderSellPayBean p = calc_order.getSell_payments().get(j);
								if (!"GIFT".equals(p.getPaytype())&& pay.getPaycode().equalsIgnoreCase(p.getPaycode())) {
									// Two rows cancel only when their money sums to zero at two
									// decimals, for example 30.00 and -30.00.
									if (PrecisionUtils.doubleCompare(pay.getMoney() + p.getMoney(),0.0,2) == 0) {
										// Remove j before i. Since j > i, removing j first leaves
										// index i valid. After i--, the loop re-checks the row
										// that slides into slot i.
										calc_order.getSell_payments().remove(j);
										calc_order.getSell_payments().remove(i);
										i--;
										break;
									}
								}
							}
						}
					}
				}
			} 

			//保存订单,按成分计算最新的内码			
			calc_billid = setOrderCacheData(calc_billid, calc_order.clone(), null);
			//返回结果
			out.setBill_detail(calc_order);
			
			//4.8 处理kh支付行数据缓存
			if (khpay.size() > 0) {
				// The kh rows are keyed by the calc bill id on out and are kept for the order
				// cache time.
				String key = "OMP:KHPAY:".concat(out.getCalc_billid());
				CacheUtils.getCacheUtils().putData(key, khpay, getOrderCacheTime());
				//debug 忽略
				if("Y".equalsIgnoreCase(session.getDebug_status())){
					out.setSell_payments(khpay);
				}
			}
			
			//4.9 负数金额排到最前边
			out.getBill_detail().setSell_payments(sortAndCombilePayByAmount(calc_order.getSell_payments()));
			out.getBill_detail().setCoupon_reverse(cleanReversePay(coupon_reverse,calc_order.getEnt_id()));
			//返回结果
			response.setData(out);
			
			return response;
		 }catch (ServiceException ex) {
             getLogger().error(ex.getMessage(), ex);
             //返回错误代码
             return ServiceResponse.buildFailure(session, ex.getErrorCode(), ex.getMessage(), ex.getErrorArgs());
        }	
	}
	
	/**
	 * Builds the display label for a clawback row from its paytype. Flag "3" selects the clawback
	 * wording and any other flag the compensation wording. Unknown paytypes give an empty string.
	 */
	private String getRefundPayDescribe(OrderSellPayBean sellpay){
		
		String result = "";
		if("ZKKH".equals(sellpay.getPaytype())){
			if("3".equals(sellpay.getFlag())){
				result = "折扣扣回";
			}else{
				result = "折扣补偿";
			}
		}else if("FQKH".equals(sellpay.getPaytype())){
			result = "返券扣回["+sellpay.getCoptype()+"]";
		}else if("JFKH".equals(sellpay.getPaytype())){
			if("JFA".equalsIgnoreCase(sellpay.getCoptype())){
				result = "消费积分扣回";
			}else if("JFB".equalsIgnoreCase(sellpay.getCoptype())){
				result = "多倍积分扣回";
			}else if("JFE".equalsIgnoreCase(sellpay.getCoptype())){
				result = "身份积分扣回";
			}else{
				result = "积分扣回";
			}			
		}else if("YQKH".equals(sellpay.getPaytype())){
			if("3".equals(sellpay.getFlag())){
				result = "用券扣回";
			}else{
				result = "用券扣回补偿";
			}
		}else if("YJKH".equals(sellpay.getPaytype())){
			if("3".equals(sellpay.getFlag())){
				result = "积分消费扣回";
			}else{
				result = "积分消费补偿";
			}
		}else if("DKKH".equals(sellpay.getPaytype())){
			if("3".equals(sellpay.getFlag())){
				result = "抵扣扣回";
			}else{
				result = "抵扣补偿";
			}
		}
		
		return result;
	}
	
	/**
	 * 有无部分退
	 */
	public boolean isPartRefund(OrderMainBean ordermain, OrderMainBean ori_order) {
		boolean partth = false;

		// Lines are compared by position. A different line count counts as a partial refund
		// without checking quantities.
		if (ordermain.getSell_details().size() == ori_order.getSell_details().size()) {
			
			for (int i = 0; i < ordermain.getSell_details().size(); i++) {
				
				if (ordermain.getSell_details().get(i).getQty()!= ori_order.getSell_details().get(i).getQty()) {
					
					partth = true;
					break;
				}
			}
		} else {
			partth = true;
		}
		
		return partth;
	}
	

	protected List<JSONObject> cleanReversePay(List<OrderSellPayBean> pays,long ent_id) throws Exception{
		
		List<JSONObject> result = new ArrayList<JSONObject>();
		// Null or empty input gives an empty list, never null.
		if (pays == null || pays.size() <= 0) {
			return result;
		}
		for(int i=0;i<pays.size();i++){
			// Zero-money rows are skipped. Money and amount are reported as absolute values, so
			// sign is lost.
			if(Math.abs(pays.get(i).getMoney())>0){
				JSONObject row = new JSONObject();
				// 受影响的券
				row.put("coupon_group",pays.get(i).getCoupon_group());
				row.put("coupon_type",pays.get(i).getCoptype());
				row.put("coupon_name",pays.get(i).getPayname());
				row.put("money",Math.abs(pays.get(i).getMoney()));
				row.put("amount",Math.abs(pays.get(i).getAmount()));
				row.put("ori_accnt_no",pays.get(i).getPayaccountno());
				row.put("paytype",pays.get(i).getPaytype());
				Map<String,Object> accntType = getGainCouponInfo(ent_id,pays.get(i).getCoupon_group(),pays.get(i).getCoptype());
				// The return rate defaults to 1.0 when the coupon info has none.
				row.put("return_rate",MapUtils.getDouble(accntType,"return_rate",1.0));
				result.add(row);
			}
		}
		
		return result;
	}
	
	//按金额升序排序支付列表,去掉金额为零的非DK行
	public List<OrderSellPayBean> sortAndCombilePayByAmount(List<OrderSellPayBean> pays) {
		
		List<OrderSellPayBean> result = new ArrayList<OrderSellPayBean>();

		for(OrderSellPayBean pay : pays) {
			
			if (!"DK".equalsIgnoreCase(pay.getPaytype()) && PrecisionUtils.doubleCompare(pay.getMoney(),0.0,2)==0){
				continue;
			}
			
			result.add(pay);
		}
		
	    Collections.sort(result,new Comparator<OrderSellPayBean>() {
	    	
	        @Override
			public int compare(OrderSellPayBean o1, OrderSellPayBean o2) {
	        	// The comparator never returns 0. Equal amounts are ordered arbitrarily and may
	        	// break the comparator contract in the sort.
	        	if(o2.getMoney() < o1.getMoney()){
	        		return 1;
	        	}
	        	return -1;
	        }
     	});
   
		return result;
	}


	/**
	 * 退货单子检查(退货前的校验)      
	 */
	public ServiceResponse checksuborder(ServiceSession session, JSONObject jsonparam) throws Exception{
	
		try {
			//校验参数
			checkPara(session,jsonparam);
			ServiceResponse response = ServiceResponse.buildSuccess(null);
			//处理单据
			JSONObject out = dochecksuborder(session, jsonparam);
			//返回结果
			response.setData(out);
			return response;
		} catch (ServiceException ex) {
		    	getLogger().error(ex.getMessage(), ex);
		    	//返回错误代码
		    	return ServiceResponse.buildFailure(session,ex.getErrorCode(),ex.getMessage(),ex.getErrorArgs());
		}
	}
	
}
