package com.calnotor.omp.event.component;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.calnotor.ocp.common.cache.CacheUtils;
import com.calnotor.ocp.common.entity.ServiceResponse;
import com.calnotor.ocp.common.entity.ServiceSession;
import com.calnotor.ocp.common.exception.ServiceException;
import com.calnotor.ocp.common.util.DataUtils;
import com.calnotor.ocp.common.util.PrecisionUtils;
import com.calnotor.ocp.common.util.StorageUtils;
import com.calnotor.ocp.common.util.UniqueID;
import com.calnotor.omp.event.entity.calc.CalcOutputBean;
import com.calnotor.omp.event.entity.order.OrderCopGainAllotBean;
import com.calnotor.omp.event.entity.order.OrderCopUsesAllotBean;
import com.calnotor.omp.event.entity.order.OrderMainBean;
import com.calnotor.omp.event.entity.order.OrderSellDetailBean;
import com.calnotor.omp.event.entity.order.OrderSellPayBean;
import com.calnotor.omp.event.intf.SaleReturnService;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import org.springframework.util.StringUtils;

/**
 * Return-side promotion calculation: rebuilds the cached calculation order for a return, splitting
 * its payments into refunded, deducted-back and coupon-reverse groups.
 */
public class SaleReturnImpl extends PromotionImpl implements SaleReturnService {

	@Override
	public ServiceResponse calculate(ServiceSession session, JSONObject jsonparam) throws Exception {

		try {
			if (session == null) {
				return ServiceResponse.buildFailure(session, "50001");
			}
			if (StringUtils.isEmpty(jsonparam)) {
				return ServiceResponse.buildFailure(session, "50003");
			}

			OrderMainBean ordermain = null;
			if (jsonparam.containsKey("bill_detail")) {
				ordermain = (OrderMainBean) StorageUtils.parseBeanObject((JSONObject) jsonparam.get("bill_detail"),
						OrderMainBean.class);
			} else {
				ordermain = (OrderMainBean) StorageUtils.parseBeanObject(jsonparam, OrderMainBean.class);
			}

			ordermain.setEnt_id(session.getEnt_id());
			String calc_mode = jsonparam.get("calc_mode").toString();
			boolean iskh = true;
			if ("NOKH".equalsIgnoreCase(ordermain.getOriginal_mode())) {
				iskh = false;
			}
			ServiceResponse response = ServiceResponse.buildSuccess(null);
			// doCheckReturn supplies the calc_billid used as the cache key below and the
			// partial-return flag.
			CalcOutputBean out = doCheckReturn(ordermain, iskh, response, calc_mode); 
			  
			Object obj = null;
			OrderMainBean calc_order = null;
			OrderMainBean ori_order = null;
			String calc_billid = out.getCalc_billid();
			StringBuffer cache_timestamp = new StringBuffer();
			Boolean partth = out.isPartrefund();
			double refund = 0;
			double deduct = 0;
			double compensate =0; 
 
			
			// Only returns that point at an original bill rebuild the cached order; the check
			// reads only the first sell detail, so an empty detail list fails here.
			if (!StringUtils.isEmpty(ordermain.getSell_details().get(0).getOriginal_billno())) {

				obj = getOrderCacheData(calc_billid, cache_timestamp);
				// A missing cache entry aborts the whole return with error 88888 rather than
				// calculating from scratch.
				if (obj == null) {
					throw new ServiceException("88888", "[{0}] 订单计算数据不存在!",new Object[]{calc_billid}); 
				} else {
					calc_order = (OrderMainBean) obj;
				}
				 // 部分退货时计算原退款金额,不含券后单退单
				for (int i = calc_order.getSell_payments().size() - 1; i >= 0; i--) {
					String coupon_group = DataUtils.nvl(calc_order.getSell_payments().get(i).getCoupon_group(), "NULL");
					if ((coupon_group.startsWith("A") && partth) || coupon_group.startsWith("B")) {
						refund += calc_order.getSell_payments().get(i).getMoney();
						removeUseAllot(calc_order, calc_order.getSell_payments().get(i));
						calc_order.getSell_payments().remove(i);
					}
				}		 
	 			List<OrderSellPayBean> refairpay = new ArrayList<OrderSellPayBean>();
				/* 退货 按小票退时原销退冲 */
				 for (OrderSellPayBean pay : calc_order.getSell_payments()) {
					 // Flag 3 rows of a KH type whose code differs from the type are matched to
					 // their target payment through coupon_trace_seqno equal to that payment's
					 // rowno.
					 if (pay.getPaytype().endsWith("KH") && "3".equalsIgnoreCase(pay.getFlag())
							&& (!pay.getPaytype().equalsIgnoreCase(pay.getPaycode())) && (!"SYTK".equalsIgnoreCase(pay.getPaycode()))) {
						if(pay.getPaytype().equalsIgnoreCase("DKKH"))	{ 
							pay.setZero("Y") ;   //抵扣扣回全退则忽略退货 
 						}else {						
							for (int i = calc_order.getSell_payments().size() - 1; i >= 0; i--) {
								OrderSellPayBean calc_pay = calc_order.getSell_payments().get(i);
								// The seqno is cast to int before comparing, so any fractional
								// part is dropped.
								if((int) pay.getCoupon_trace_seqno() == calc_pay.getRowno()) {
									if(("SYTK".equalsIgnoreCase(calc_pay.getPaytype()) && "SYTK".equalsIgnoreCase(calc_pay.getPaycode()))) {//商运转款扣回不退,其它改全退 
										continue ;
									}else if(pay.getAmount()==calc_pay.getAmount()) {
										calc_pay.setZero("Y") ;
										pay.setZero("Y") ; 
									}else{
										calc_pay.setZero("T") ;
										if("2".equalsIgnoreCase(calc_pay.getFlag())) { 
											calc_pay.setFlag("1"); //商运扣回部分原正扣负
										}
										pay.setZero("Y") ;
									}
  
								}							 
							}							 
						}  
					} 
				} 
				/* 电子入账用券方式有的扣回有的没扣回 */
				for (int i = 0; i < calc_order.getSell_payments().size(); i++) {
					OrderSellPayBean sellpay=calc_order.getSell_payments().get(i);
					if (sellpay.getPaytype().contains("KH") && ("3".equals(sellpay.getFlag()) || "1".equals(sellpay.getFlag())) && sellpay.getPaycode().equalsIgnoreCase("SYTK")&&!"05".equals(sellpay.getCoupon_group())&& sellpay.getMoney()!=0) {					 
						// The outer test already excludes these two types, so the YQKH and YJKH
						// payname branches below are never reached from here.
						if ("YJKH".equals(sellpay.getPaytype()) || "YQKH".equalsIgnoreCase(sellpay.getPaytype())) {
							continue;
						} 
						OrderSellPayBean paynew = new OrderSellPayBean();
						// The balancing row carries the negated money, e.g. money 30 gives a row
						// with amount and money -30 under code 0666.
						paynew.setAmount(-sellpay.getMoney());
						paynew.setFlag("2");
						paynew.setMoney(-sellpay.getMoney());
						paynew.setOverage(0);
						paynew.setPaycode("0666");
						if ("ZKKH".equals(sellpay.getPaytype())) {
							paynew.setPayname("折扣补偿");
						} else if ("FQKH".equals(sellpay.getPaytype())) {
							paynew.setPayname("返券扣回"); 
						}else if("JFKH".equals(sellpay.getPaytype())) {
							paynew.setPayname("积分扣回"); 
						}else if("YQKH".equals(sellpay.getPaytype())) {
							paynew.setPayname("用券扣回");
						}else if("YJKH".equals(sellpay.getPaytype())) {
							paynew.setPayname("积分消费扣回"); 	
						}else if("DKKH".equals(sellpay.getPaytype())) {
							paynew.setPayname("抵扣扣回"); 	
						}						 
						paynew.setPayno("");
						paynew.setPaytype("1");
						paynew.setRate(1.0);
						paynew.setRowno(calc_order.getSell_payments().size() + 1);
						paynew.setRownoid(String.valueOf(UniqueID.getUniqueID()));
						calc_order.getSell_payments().add(paynew);
					}else if("T".equalsIgnoreCase(sellpay.getZero())) {
						OrderSellPayBean paynew = new OrderSellPayBean();
						// Amount is the remaining charge converted back by rate and rounded to 2
						// places, e.g. 50 / 0.5 = 100.00; a zero rate gives an infinite amount.
						paynew.setAmount(PrecisionUtils.doubleConvert( sellpay.getRemain_charge()/sellpay.getRate(), 2));
						paynew.setFlag("2");
						paynew.setMoney(sellpay.getRemain_charge());
						paynew.setOverage(0);
						paynew.setPaycode(sellpay.getPaycode());
						paynew.setPayname(sellpay.getPayname());
						paynew.setPayno(sellpay.getPayno());
						paynew.setPaytype(sellpay.getPaytype());
						paynew.setRate(sellpay.getRate());
						paynew.setRowno(calc_order.getSell_payments().size() + 1);
						paynew.setRownoid(String.valueOf(UniqueID.getUniqueID()));
						calc_order.getSell_payments().add(paynew);							
					}					
				}
				for (OrderSellPayBean pay : calc_order.getSell_payments()) {
					// Flag 0 and non-SYTK flag 2 rows are skipped before the media check, so their
					// allotments stay.
					if (("2".equals(pay.getFlag()) && !pay.getPaycode().equals("SYTK")) || "0".equals(pay.getFlag())) { // 正扣不积分
						continue;
					}
  					
					// SYTK flag 2 money is split by paytype: SYTK type goes to refund, other types
					// to compensate, and the row is zeroed so it no longer pays.
					if ("2".equals(pay.getFlag()) && ("SYTK".equals(pay.getPaytype()) || "SYTK".equals(pay.getPaycode()))){
						if ("SYTK".equals(pay.getPaytype())){ 
							refund += pay.getMoney();
						} else {
							compensate+= pay.getMoney();
						}	
						
						pay.setMoney(0);
						pay.setAmount(0);
						removeUseAllot(calc_order, pay);

					} else if ("3".equals(pay.getFlag()) && "SYTK".equals(pay.getPaycode())) {
						if (!pay.getPaycode().equals(pay.getPaytype())) {
							deduct += pay.getMoney();
						}
					} else if("1".equals(pay.getFlag()) && "SYTK".equals(pay.getPaycode())){
						compensate+=pay.getMoney();
					}

					if ("1".equalsIgnoreCase(pay.getMedia())) { // 媒介用券无论正负全部不积分
						removeUseAllot(calc_order, pay);
					}
				} 
  
				calc_order.setRefund(refund);
				calc_order.setDeduct(deduct);
				calc_order.setCompensate(compensate);
				// The cache is written with a clone so later edits to calc_order do not change the
				// stored copy; the returned id replaces calc_billid.
				calc_billid = setOrderCacheData(calc_billid, calc_order.clone(), null);
				out.setBill_detail(calc_order);
			}
 			
			double khje = 0;
			JSONArray khlist = new JSONArray();
			List<OrderSellPayBean> returnpay = new ArrayList<OrderSellPayBean>(); 										//退货计算结果结账数据
			List<OrderSellPayBean> khpay = new ArrayList<OrderSellPayBean>();  											//需要扣回数据 insert
			List<OrderSellPayBean> coupon_reverse = new ArrayList<OrderSellPayBean>(); 									//对券和扣券都计算在券冲销

			// If the branch above did not run, calc_order is still null, and the removal below and
			// the cache write after the loop rely on it.
			if(out.getBill_detail().getSell_payments() != null && out.getBill_detail().getSell_payments().size() > 0) {			
				for (int i = 0; i < out.getBill_detail().getSell_payments().size(); i++) {
					OrderSellPayBean pay = out.getBill_detail().getSell_payments().get(i);
					if ("3".equals(pay.getFlag()) && pay.getPaytype().endsWith("KH") && (!pay.getPaycode().equals(pay.getPaytype()))) {

						// khje totals the money of every deducted-back row in this loop.
						khje = PrecisionUtils.add(khje, pay.getMoney()); // 总扣款额

						JSONObject kh = new JSONObject(); // 消息事件重计算 为是扣回类型记录 注:对券本身是扣款 在后面统一记录类型与需要重置内容
						kh.put("coptype", pay.getCoptype());
						kh.put("copname", pay.getPayname());
						kh.put("money", pay.getMoney());
						kh.put("amount", pay.getAmount());
						khlist.add(kh);
					}

					// A pay goes into exactly one list: refundable and not marked Y or T,
					// otherwise media coupon reverse, otherwise deduct-back.
					if (isReturnPay(pay.getFlag(), pay.getPaycode(), pay.getPaytype())&&"N".equalsIgnoreCase(DataUtils.nvl(pay.getZero(),"N"))) {
						returnpay.add(pay);
					} else if ("1".equalsIgnoreCase(pay.getMedia())) { // 媒介用券无论正负全部不积分,与上面一致正扣的这里因负扣移除
						coupon_reverse.add(pay);
						removeUseAllot(calc_order, pay);
						calc_order.getSell_payments().remove(pay);
						// The row was removed from the list being indexed, so the index steps
						// back; this holds only while out's detail and calc_order share one list.
						i--;
					} else {
						khpay.add(pay);
					}
				} 
			}
			
			calc_billid = setOrderCacheData(calc_billid, calc_order.clone(), null);
			out.setBill_detail(calc_order);

			if (khpay.size() > 0) {						
				// Deduct-back rows are cached under the calc bill id so a later step can insert
				// them; nothing is written when the list is empty.
				String key = "OMP:KHPAY:".concat(out.getCalc_billid());
				CacheUtils.getCacheUtils().putData(key, khpay, this.getOrderCacheTime());
			}

			// After this the order's payments hold only nonzero refundable rows, sorted by money.
			out.getBill_detail().setSell_payments(this.sortAndCombilePayByAmount(returnpay));
			out.getBill_detail().setCoupon_reverse(this.cleanReversePay(coupon_reverse));
			
 
			for (OrderSellDetailBean sell : out.getBill_detail().getSell_details()) {
				
				if (sell.getCoupon_uses() != null && sell.getCoupon_uses().size() > 0) {
					List<OrderCopUsesAllotBean> c_uses = new ArrayList<OrderCopUsesAllotBean>();
					List<OrderCopGainAllotBean> c_gains = new ArrayList<OrderCopGainAllotBean>();
					List<Object> c_reverse = new ArrayList<Object>();

					for (OrderCopUsesAllotBean use : sell.getCoupon_uses()) {

						// Per sell detail, coupon uses are split into new uses, gains to deduct
						// back and reverse entries; flag 0 and SYTK flag 2 uses are skipped.
						if (("2".equals(use.getFlag()) && use.getPay_code().equals("SYTK"))|| "0".equals(use.getFlag())) {//商运转款抵扣不处理
							continue;
						}

						if ("3".equals(use.getFlag())  &&   (use.getKhflag().equals("YQKH")||use.getKhflag().equals("YJKH")) &&  use.getAmount() != 0) {
							c_uses.add((OrderCopUsesAllotBean) use.clone());
						}

						if ("2".equals(use.getFlag()) && use.getAmount() != 0) {
							c_uses.add((OrderCopUsesAllotBean) use.clone());
						}

						if ( "3".equals(use.getFlag())&&(use.getKhflag().equals("FQKH")||use.getKhflag().equals("JFKH") ) && use.getAmount() != 0
								&& use.getPay_code().equals("SYTK")) {
							  
							OrderCopGainAllotBean c_gain = new OrderCopGainAllotBean();
							c_gain.setEvent_id(use.getEvent_id());
							c_gain.setPolicy_id(use.getPolicy_id());
							c_gain.setCoupon_group(use.getCoupon_group());
							c_gain.setCoupon_type(use.getCoupon_type()); 
							c_gain.setAmount(use.getOriamount());
							c_gain.setFlag(use.getFlag());
							c_gain.setDeduct_money(use.getAmount());
							c_gains.add(c_gain);
						}

						// 对券 抵扣扣回可能存在对券与其它券组合抵扣，仅处理收银对与按券组处理进行冲销累加
						if(("1".equals(use.getFlag()) || "3".equals(use.getFlag())) && (use.getKhflag().equals("ZKKH")|| use.getKhflag().equals("DKKH")) && 
								"SYTK".equals(use.getPay_code()) && use.getAmount() != 0){ 
							
							JSONObject reverse = new JSONObject();
							reverse.put("flag", use.getFlag());
							reverse.put("reverse_amount", use.getAmount());
							reverse.put("khflag", use.getKhflag());
							c_reverse.add(reverse);
	 					} 
					}

					sell.setC_uses(c_uses);
					sell.setC_gains(c_gains);
					sell.setReverse(c_reverse);
				}
			}
			
			response.setData(out);			 
			return response;

		} catch (ServiceException ex) {
			getLogger().error(ex.getMessage(), ex);
			return ServiceResponse.buildFailure(session, ex.getErrorCode(), ex.getMessage(), ex.getErrorArgs());
		}
	}
	
	/**
	 * A return is partial when the line counts differ or any line's quantity differs at the same
	 * index; the lists must be in the same order.
	 */
	public boolean isPartRefund(OrderMainBean ordermain,OrderMainBean ori_order) { /* 判断是否为部分退货 */
		boolean partth = false;
		if (ordermain.getSell_details().size() == ori_order.getSell_details().size()) {						 
			for (int i = 0; i < ordermain.getSell_details().size(); i++) {								 
				// Quantities are compared with ==, so they must match exactly.
				if (ordermain.getSell_details().get(i).getQty() == ori_order.getSell_details().get(i).getQty()) {
					continue;
				}else {
					partth = true ;
					break;
				}
			}						 
		}else {
			partth = true ;
		}
		return  partth ;
	}
 	
	/**
	 * 券回冲
	 */
	protected List<JSONObject> cleanReversePay(List<OrderSellPayBean> pays) {
		List<JSONObject> result = new ArrayList<JSONObject>();
		if (pays != null && pays.size() > 0) {
			for (int i = 0; i < pays.size(); i++) {
				JSONObject row = new JSONObject();

				row.put("coupon_group", pays.get(i).getCoupon_group());
				row.put("coupon_type", pays.get(i).getCoptype());
				row.put("coupon_name", pays.get(i).getPayname());
				// Reverse entries always carry positive money and amount whatever the sign on the
				// payment.
				row.put("money", Math.abs(pays.get(i).getMoney()));
				row.put("amount", Math.abs(pays.get(i).getAmount()));
				row.put("ori_accnt_no", pays.get(i).getPayaccountno());
				result.add(row);
			}
			return result;
		} else {
			return result;
		}
	}
	
	/**
	 * 合并排序支付  退货时 排除券后单
	 */
	public List<OrderSellPayBean> sortAndCombilePayByAmount(List<OrderSellPayBean> pays) {

		List<OrderSellPayBean> result = new ArrayList<OrderSellPayBean>();

		for (OrderSellPayBean pay : pays) {
			// Payments whose money rounds to zero at 2 places are dropped before sorting.
			if (PrecisionUtils.doubleCompare(pay.getMoney(), 0, 2) != 0) {
				result.add(pay);
			}
		}
		Collections.sort(result, new Comparator<OrderSellPayBean>() { 
			@Override
			public int compare(OrderSellPayBean o1, OrderSellPayBean o2) {
				if (o2.getMoney() < o1.getMoney())
					return 1;
				else
					return -1;
			}
		});
		return result;
	}
	
	@Override
	public ServiceResponse checksuborder(ServiceSession session, JSONObject jsonparam) throws Exception {
		try {
			// checkPara rejects a missing session or parameters by throwing; its ServiceException
			// becomes a failure response below.
			checkPara(session, jsonparam);
			ServiceResponse response = ServiceResponse.buildSuccess(null);
			JSONObject out = dochecksuborder(session, jsonparam);
			response.setData(out);
			return response;
		} catch (ServiceException ex) {
			getLogger().error(ex.getMessage(), ex);
			return ServiceResponse.buildFailure(session, ex.getErrorCode(), ex.getMessage(), ex.getErrorArgs());
		}
	} 
  
}
