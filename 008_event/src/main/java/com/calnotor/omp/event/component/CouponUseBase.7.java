package com.calnotor.omp.event.component;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.calnotor.ocp.common.entity.ServiceResponse;
import com.calnotor.ocp.common.entity.ServiceSession;
import com.calnotor.ocp.common.exception.ServiceException;
import com.calnotor.ocp.common.util.PrecisionUtils;
import com.calnotor.ocp.common.util.SpringBeanFactory;
import com.calnotor.ocp.common.util.StorageUtils;
import com.calnotor.ocp.common.util.UniqueID;
import com.calnotor.ocp.common.util.Utils;
import com.calnotor.omp.event.component.ext.ExtPointService;
import com.calnotor.omp.event.entity.calc.CalcConfig;
import com.calnotor.omp.event.entity.calc.CalcOutputBean;
import com.calnotor.omp.event.entity.order.OrderMainBean;
import com.calnotor.omp.event.entity.order.OrderSellDetailBean;
import com.calnotor.omp.event.entity.order.OrderSellPayBean;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.util.StringUtils;

public class CouponUseBase extends PromotionImpl {

	protected void updateSafeReverseFlag(long ent_id,String billno,String market,String transid) throws Exception{
		Map<String, Object> flds = new HashMap<String, Object>();
	    flds.put("reverse_transid", transid);
		OrderSaveImpl.getInstance().updateOrderFields(ent_id,billno,flds);
	}
	
	/*
	 * 判断是否纸质购物劵
	 */
	public static boolean isPaperBalanceCoupon(String accnt_no, CalcConfig cfg){
		// A true result needs both a non-empty account number and a configured comma-separated
		// prefix list. Any matching prefix counts.
		if (!StringUtils.isEmpty(accnt_no) && !StringUtils.isEmpty(cfg.getPaper_balance_prefix())) {
			String[] ss = cfg.getPaper_balance_prefix().split(",");
			for (String s : ss) {
				if (accnt_no.startsWith(s)) {
					return true;
				}
			}
		}
		return false;
	}
	
	protected JSONObject buildSingleParam(OrderMainBean order,OrderSellPayBean pay) throws Exception {
		SimpleDateFormat datefmt = new SimpleDateFormat("yyyy-MM-dd");
		double saleje = Math.abs(pay.getAmount());
		
		// For a type "4" invoice where the pay flag is not "3", refunds in group "05" or MZZK
		// coupons are dropped when the config says "N".
		if ("N".equalsIgnoreCase(getCalcConfig().getReturnBenifitCoupon()) &&
				order.getInvoice_type().equals("4") && !"3".equalsIgnoreCase(pay.getFlag())){
			 if(!StringUtils.isEmpty(pay.getCoupon_group()) && 
					 ("05".equalsIgnoreCase(pay.getCoupon_group()) || 
							 SaleReturnImpl.isMZZKCoupon(pay.getCoupon_group(), pay.getCoptype())))
				 return null;
		}
		
		// 是否纸质现金券或者储值券退现金

		if ("N".equalsIgnoreCase(getCalcConfig().getReturnMoneyCoupon()) &&
				order.getInvoice_type().equals("4") && !"3".equalsIgnoreCase(pay.getFlag())){
			 if(!StringUtils.isEmpty(pay.getCoupon_group()) && "02".equalsIgnoreCase(pay.getCoupon_group()))
				 return null;
		}
		
		// 是否部分退现金券或者储值券退现金

		if(!StringUtils.isEmpty(getCalcConfig().getReturnMoneyCoupon()) && 
				getCalcConfig().getReturnMoneyCoupon().startsWith("P") && 
				"partrefund".equalsIgnoreCase(pay.getZero()) && 
				order.getInvoice_type().equals("4") && !"3".equalsIgnoreCase(pay.getFlag())){
			if(!StringUtils.isEmpty(pay.getCoupon_group()) && "02".equalsIgnoreCase(pay.getCoupon_group()))
				 return null;
		}
			
		long trans_no = 0;// 同配置退款
		
		if(!StringUtils.isEmpty(getCalcConfig().getSinglecouponpay()) && 
				this.matchSingleCouponPaycode(getCalcConfig().getSinglecouponpay().split(","), pay.getPaycode())){
			try{
				// The row id becomes trans_no only when it fits in 20 characters. A parse failure
				// is logged and the code falls back to a generated unique id.
				if(!StringUtils.isEmpty(pay.getRownoid()) && pay.getRownoid().length() <= 20)
					trans_no = Long.parseLong(pay.getRownoid());
			}catch (Exception ex) {
				getLogger().error(ex.getMessage(),ex);
			}
		}
		
		// trans_no stays 0 when no single-coupon paycode matched or the parse failed, so it gets a
		// fresh unique id.
		if(trans_no<=0){
			trans_no = UniqueID.getUniqueID();
		}

		// 构造参数
		JSONObject param = new JSONObject();

		param.put("channel_id", order.getChannel());
		param.put("cid", pay.getConsumers_id());
		param.put("op", "04"); // 是否交易撤销(04 -- 撤销/退货样式）
		
		// Invoice type "1" coupons were issued at sale time, so the refund is a plain refund
		// (trans_type 02) with no original bill reference.
		if ("1".equals(order.getInvoice_type())) {// 售卖返券，激活类，在退款前就已经发行成功，只需要纯退款就可以。
			param.put("trans_type", "02");
		} else {
			param.put("original_billno", order.getOriginal_billno());

			if (!"3".equalsIgnoreCase(pay.getFlag())) {// 正常退款

				param.put("trans_type", "01");
				
				//处理交款劵相关
				if ("H".equalsIgnoreCase(order.getCodpay())) {
					param.put("issue_date", datefmt.format(order.getSale_date()));
					if("03".equalsIgnoreCase(pay.getCoupon_group())){
						//空瓶券必须做返券
						param.put("op", "17");
					}
				} else if ("X".equalsIgnoreCase(order.getCodpay())) {//hy制券，必须做返券，
					param.put("issue_date", datefmt.format(order.getSale_date()));	
				}else{
					// Without codpay H or X there is no issue date. Group "03" (empty bottle)
					// coupons are then not refunded here at all.
					param.put("issue_date", null);
					
					if("03".equalsIgnoreCase(pay.getCoupon_group())){
						//空瓶券必须做返券
						//到店拿货属于现货销售，必须全部空瓶券退回还原
						return null;
					}
				}
				
				// 正常退款必须先对销售时返现金的还原，因为不知道退款时的礼品券如何构成;
				// 只能按付款数比例退款，无法智能的做到分摊，即如果现在实收小于支付金额，
				// 则必须优先返还现金
				for (OrderSellPayBean p1 : order.getSell_payments()) {
					// 正常付款都是还原前面返现的先付款情况,共用一个券号。
					if (!"3".equalsIgnoreCase(p1.getFlag()) ||
							p1.getPaytype().equals(p1.getPaycode()) 
							|| !p1.getPaycode().equalsIgnoreCase(pay.getPaycode()) 
							|| (!StringUtils.isEmpty(p1.getCoupon_group()) && !p1.getCoupon_group().equalsIgnoreCase(pay.getCoupon_group())) 
							|| !pay.getCoupon_group().equals("01") && !StringUtils.isEmpty(p1.getCoptype()) && !p1.getCoptype().equalsIgnoreCase(pay.getCoptype()) 
							|| !StringUtils.isEmpty(p1.getConsumers_id()) && p1.getConsumers_id().startsWith("Q")
							|| p1.getRemain_charge() <= 0 // 防止还原返回的数据为负数
							) {// 非本销售的支付方式或者非现金支付的不能还原。
						// Skip any payment that cannot be reversed against this one: not flag 3,
						// paytype equal to paycode, a different paycode, group or coptype, a
						// consumer id starting with "Q", or nothing left to return.
						continue;
					}
					
					// Convert the remaining cash-back charge to the coupon's currency using the
					// pay rate. Example: remain_charge 50 at rate 0.5 gives amount 100.
					double amount = PrecisionUtils.doubleConvert(p1.getRemain_charge() / p1.getRate());
					// If the refund covers this cash-back in full, clear it and carry the rest
					// over. Example: saleje 120 against amount 100 leaves saleje 20.
					if (PrecisionUtils.doubleCompare(saleje,amount,2) >= 0) {
						p1.setRemain_charge(0);
						saleje = PrecisionUtils.doubleConvert(saleje - amount);
					} else {
						// Otherwise only part of this cash-back is used, and the remainder goes
						// back into the pay rate's units. Example: amount 100, saleje 30, rate 0.5
						// stores 35.
						amount = PrecisionUtils.doubleConvert((amount - saleje) * p1.getRate());
						p1.setRemain_charge(amount);
						saleje = 0;
					}
					
					if (saleje <= 0) {
						break;
					}
				}

				// 如果现金都分摊完了，就不用做纯退款了
				if (saleje <= 0) {
					// When cash-back reversal consumes the whole amount, no refund call is needed,
					// and null tells the caller to skip this payment.
					return null;
				}

			} else {
				
				// For flag "3" payments, paytype equal to paycode means a plain cash refund with
				// op 01. Otherwise dxtype Y reverses the original transaction, and anything else
				// uses op 15.
				if (pay.getPaytype().equals(pay.getPaycode())) {
					param.put("trans_type", "02");
					param.put("op", "01");
				} else{
					
					if(!StringUtils.isEmpty(pay.getDxtype()) && "Y".equalsIgnoreCase(pay.getDxtype())){
												
						param.put("trans_type", "01");
						param.put("op", "04");// 策划确认要做交易的撤销。
						
						//一定要和原交易保持时间一致才能正常撤销
						param.put("issue_date", datefmt.format(order.getSale_date()));	

					}else{
						param.put("trans_type", "01");
						param.put("op", "15");
					}
				}

				if ("FQKH".equalsIgnoreCase(pay.getPaytype())
						&& !"FQKH".equalsIgnoreCase(pay.getPaycode()) 
						&& !"SYTK".equalsIgnoreCase(pay.getPaycode())) {
					
					// A FQKH payment with no trace number cannot be reversed automatically, so it
					// falls back to a plain refund.
					if(pay.getCoupon_trace_seqno() <= 0){
						//没有使用跟踪号的,将作人工处理退现金
						param.put("op", "01");
						param.put("trans_type", "02");
					}
				}
			}
		}

		param.put("amount", saleje);
		param.put("trans_no", trans_no);

		// Assumes the order has at least one sell detail; an empty list throws here.
		param.put("corp_id", ((OrderSellDetailBean) order.getSell_details().get(0)).getMana_unit());
		param.put("bu_id", order.getMarket());
		param.put("term_id", order.getTerm_no());
		param.put("term_operator",StringUtils.isEmpty(order.getTerm_operator())?order.getConsumers_id():order.getTerm_operator());
		param.put("inv_no", order.getTerm_invoiceno());
		param.put("order_no", order.getBillno());
		param.put("order_ought_total", order.getOught_total());
		param.put("order_ought_discount", order.getOught_discount());
		param.put("order_ought_pay", order.getOught_pay());
		param.put("occur_date", datefmt.format(order.getSale_date()));
		param.put("group_id", pay.getCoupon_group());
		param.put("type_id", pay.getCoptype());
		param.put("paycode", pay.getPaycode());
		param.put("cash_cost", PrecisionUtils.doubleConvert(pay.getCash_cost(),4));
		
		// A payno of empty or "0" means there is no account to credit, so face value is sent as 0.
		if (!StringUtils.isEmpty(pay.getPayno()) && !"0".equalsIgnoreCase(pay.getPayno())) {
			param.put("accnt_no", pay.getPayno());
			param.put("face_value", saleje);
		} else {
			param.put("accnt_no", "0");
			param.put("face_value", 0);
		}		

		// Points, leftover coupons, paper coupons, empty-bottle coupons, and group 02 paid to the
		// consumer's own id are not credited back. They are booked to account "0" with face value
		// 0.
		if(!StringUtils.isEmpty(pay.getPayno()) && (
				"01".equalsIgnoreCase(pay.getCoupon_group()) || 
				"03".equalsIgnoreCase(pay.getCoupon_group()) || 
				"07".equalsIgnoreCase(pay.getCoupon_group()) ||
				(
						"02".equalsIgnoreCase(pay.getCoupon_group()) && pay.getPayno().equalsIgnoreCase(pay.getConsumers_id())
						)
				)){
			//积分不需要再退,余券也不需要再退,纸券不需要退入账,空瓶券不需要退入账
			param.put("accnt_no", "0");//不需要记账也不需要余额
			param.put("face_value", 0);//面值也lie一下
		}
				
		// 纸质购物宝,已扣减的部分,无需退回
		if(!StringUtils.isEmpty(pay.getPayno()) && isPaperBalanceCoupon(pay.getPayno(), this.getCalcConfig())) {
			param.put("accnt_no", "0");
			param.put("cid", pay.getPayno());
			param.put("media", "2");//纸质
		}

		param.put("evt_id", pay.getCoupon_event_id());
		param.put("evt_scd", pay.getCoupon_event_scd());
		param.put("token", pay.getCoupon_pay_token());
		param.put("work_no", StringUtils.isEmpty(order.getWork_no()) ? order.getBillno() : order.getWork_no());
		param.put("occur_billid", StringUtils.isEmpty(order.getWork_billid()) ? order.getInvoice_type() : order.getWork_billid());
		param.put("act_discount", pay.getMoney());
		param.put("occur_billsta", StringUtils.isEmpty(order.getOrder_status()) ? "00" : order.getOrder_status());

		//代表制券
		if ("X".equalsIgnoreCase(order.getCodpay()))
			param.put("occur_billsta", "50");
		
		// 批量生成的券编号
		if (!StringUtils.isEmpty(pay.getBatchid())) {
			param.put("src_accntno", pay.getBatchid());
		}

		return param;
	}
		
	/**
	 * 订单账户冲正。<br>
	 * CRM接口,根据订单号对券重现的冲正<br>
	 * 一般无券项目不用
	 * 
	 * @param order
	 * @param resp
	 * @throws Exception 
	 */
	public void doReverse(OrderMainBean order, ServiceResponse resp) throws Exception {

		JSONObject param = new JSONObject();
		param.put("order_no", order.getBillno());
		// Channel defaults to "system". Corp id comes from the first sell detail when there is
		// one, or else from the order.
		param.put("channel_id", StringUtils.isEmpty(order.getChannel()) ? "system" : order.getChannel());
		param.put("cid", order.getConsumers_id());
		param.put("invoice_type", order.getInvoice_type());
		param.put("corp_id",order.getSell_details()!=null && order.getSell_details().size()>0?((OrderSellDetailBean) order.getSell_details().get(0)).getMana_unit():order.getMana_unit());
		param.put("market", order.getMarket());
		if (!StringUtils.isEmpty(order.getOrder_transid()))
			param.put("trans_id", order.getOrder_transid()); // 原订单相关

		// 必须取订单的营业日期，如10日的销售非10日处理，而是11日才处理的，就是应该传 11日，否则会因营业日期问题不能冲正
		if (order.getSale_date() != null) {
			SimpleDateFormat datefmt = new SimpleDateFormat("yyyy-MM-dd");
			param.put("occur_date", datefmt.format(order.getSale_date()));
		}

		// 全面冲正
		param.put("op", "01,04,15,17");

		param.put("memo", "冲正订单的用券和返利OP");
		
		if(resp != null)
			resp.addWarnmsg("账户冲正数据:{0}",new Object[]{param.toJSONString()});

		doReverse(param, Long.valueOf(order.getEnt_id()));
	}
	
	/**
	 * 执行冲正
	 * 
	 * @param param
	 * @throws Exception 
	 */
	public void doReverse(JSONObject param, Object session) throws Exception {
		
		// session may be a ServiceSession or a bare Long ent_id. Any other type fails the cast,
		// and null leaves a blank session.
		ServiceSession ss = new ServiceSession();
		if (session != null) {
			if (session instanceof ServiceSession) {
				ss = (ServiceSession) session;
			} else {
				ss.setEnt_id((Long) session);
			}
		}
		
		AccntAccessImpl.getInstance().reversebyorder(ss, param);
				
		// Points are reversed only when a point service bean is configured, using a minimal order
		// that holds just the bill number and ent id.
		if (!StringUtils.isEmpty(this.getCalcConfig().getPointService())) {// 冲正积分

			OrderMainBean order = new OrderMainBean();
			order.setBillno(param.getString("order_no"));
			if (session != null) {
				if (session instanceof ServiceSession) {
					order.setEnt_id(((ServiceSession) session).getEnt_id());
				} else {
					order.setEnt_id((Long) session);
				}
			}
			
			//扩展积分回账
			ExtPointService svr = (ExtPointService)SpringBeanFactory.getBean(this.getCalcConfig().getPointService(),ExtPointService.class);
			svr.orderreverse(this.getCalcConfig().getPointService(), order, param);
		}
		
		return;
	}

	/**
	 * 查询消费者可用的账户和余额
	 * 
	 * @param ent_id
	 * @param channel_id
	 * @param consumers_id
	 * @param coupon_group
	 * @param coupon_type
	 * @return
	 * @throws Exception
	 */
	public JSONArray getAccountUseDetail(
			OrderMainBean calc_order, 
			long ent_id,
			String channel_id, 
			String consumers_id, 
			String coupon_group, 
			String coupon_type,
			String accnt_no, 
			String paycode, 
			JSONObject svcparam,
			String status,
			String mana_unit,
			String market) throws Exception {
				
		// 取单券账户录入的面值
		if("AccntAccessNull".equalsIgnoreCase(AccntAccessImpl.getInstance().getBaseService()) && 
				!StringUtils.isEmpty(accnt_no) &&
				!"0".equals(accnt_no)){

			if(StringUtils.isEmpty(coupon_type)){
				throw ServiceException.buildException("无账户用券,必须指定[{0}]", 
						new Object[]{"coupon_type"});
			}
			
			// Only one coupon group is accepted in this mode; a comma-separated list is rejected.
			if(!StringUtils.isEmpty(coupon_group) && coupon_group.indexOf(",") < 0){
				JSONArray accnt = new JSONArray();
				JSONObject json = new JSONObject();
				json.put("group_id", coupon_group);
				json.put("type_id", coupon_type);
				json.put("type_name", "无账户券");
				double payje = this.getParamWithCheck(svcparam, "payje", false,0);	
				double money = this.getParamWithCheck(svcparam, "face_value", false,payje);
				json.put("face_value", money);
				json.put("balance", this.getParamWithCheck(svcparam, "balance", false,json.getDouble("face_value").doubleValue()));				
				json.put("paycode",paycode);
				json.put("eff_date", new Date());
				json.put("exp_date", new Date());
				json.put("accnt_no",accnt_no);
				json.put("cid",consumers_id);
				accnt.add(json);					
				return accnt;
			}else{
				throw ServiceException.buildException("无账户用券,[{0}]无效", 
						new Object[]{"coupon_group"});
			}
		}
		
		JSONObject param = new JSONObject();
		param.put("ent_id", ent_id);
		param.put("channel_id", channel_id == null ? "" : channel_id);
		if(!StringUtils.isEmpty(mana_unit)){
			param.put("corp_id",mana_unit);
		}
		param.put("use_buid", calc_order == null ? (StringUtils.isEmpty(market) ? "" : market) : calc_order.getMarket());
		String [] ss = null;
			
		if (coupon_group != null) {
			ss = coupon_group.split(",");
		}

		param.put("cid", (StringUtils.isEmpty(consumers_id) ? "0" : consumers_id));
		
		param.put("order_cid", (calc_order == null ? "" : calc_order.getConsumers_id()));//记录自定义接口查券批量优惠计算时调用
						
		param.put("group_id", (coupon_group == null ? "" : coupon_group));
		param.put("type_id", (coupon_type == null ? "" : coupon_type));
		param.put("paycode", paycode);
		// Account "0" means no account filter. Paper balance coupons are searched by their number
		// as cid, under account "0".
		if(!"0".equalsIgnoreCase(accnt_no)){//如果为0不过滤账户
			param.put("accnt_no", accnt_no);
			if(!StringUtils.isEmpty(accnt_no) && isPaperBalanceCoupon(accnt_no, this.getCalcConfig())) {
				//000010等都是纯冲账的，账户编号为0
				param.put("accnt_no", "0");
				param.put("cid",accnt_no);//纸质购物宝传券号
			}
		}
		param.put("status", (StringUtils.isEmpty(status) ? "6" : status));
		param.put("page_no", 1);
		param.put("page_size", 9999);
								
		// Status 5 or 7 needs calc_order, since it supplies the original bill and market; a null
		// order throws here.
		if("5".equals(status) || "7".equals(status)){
			param.put("src_orderno",  calc_order.getOriginal_billno());
			param.put("src_buid",  calc_order.getMarket());
			param.put("dec_paper", "Y");
		}
		String paramstr = param.toJSONString(); 

		getLogger().info("ocm.accnt.get:" + paramstr);
	
		ServiceResponse response = AccntAccessImpl.getInstance().get(ent_id,paramstr);
		
		Object obj = response.getData();
		JSONArray array = null;
		// The account service may return either an object holding cust_accnts or a bare array. Any
		// other shape leaves the result null.
		if(obj != null){
			if(obj instanceof JSONObject){
				param = (JSONObject)obj;
				if(param.containsKey("cust_accnts"))
					array = param.getJSONArray("cust_accnts");
			}else if(obj instanceof JSONArray){
				array = (JSONArray)obj;
			}
		}
		
		// A points balance row is appended only when group "01" is requested and a point service
		// is configured.
		if (coupon_group != null && Utils.stringArrayContainsKey(ss, "01", true) && !StringUtils.isEmpty(this.getCalcConfig().getPointService()))
		{
			// 添加积分余额
			//扩展积分回账
			ExtPointService svr = (ExtPointService)SpringBeanFactory.getBean(this.getCalcConfig().getPointService(),ExtPointService.class);
			double jf = svr.get(this.getCalcConfig().getPointService(),channel_id, consumers_id,JSON.parseObject(paramstr));
			
			JSONObject json = new JSONObject();
			json.put("group_id", "01");
			json.put("type_id", "JFXF");
			json.put("type_name", "积分余额");
			json.put("balance", jf); // 直接定义可用数等于余额
			json.put("eff_date", new Date());
			json.put("exp_date", new Date());
			json.put("accnt_no","0");
			json.put("point_usemode","H");//默认 用于领用
			json.put("cid", consumers_id);
			if(array == null)
				array = new JSONArray();
			array.add(json);
		}
		return array;
	}
	
	/**
	 * 增加个性化的获取可用账户的信息。
	 */
	public JSONArray getAccountKHDetail(OrderMainBean oriorder,String channel,String consumers_id) throws Exception 
	{
		JSONObject param = new JSONObject();
        param.put("channel_id", channel == null ? "" : channel);
        param.put("cid", Utils.nvl(consumers_id,"0"));
		// Unlike getAccountUseDetail, this always adds the points row, using type 0101 and no
		// accnt_no or cid.
		param.put("status", "5");//代表可用于宽泛的匹配
		param.put("src_orderno", oriorder.getBillno());
		param.put("src_buid", oriorder.getMarket());
		param.put("page_no", 1);
		param.put("page_size", 9999);
		String paramstr = param.toJSONString(); 
		getLogger().info("ocm.accnt.get:" + paramstr);
		ServiceResponse response = AccntAccessImpl.getInstance().get(oriorder.getEnt_id(),paramstr);
		Object obj = response.getData();
		JSONArray array = null;
		if(obj != null){
			if(obj instanceof JSONObject){
				param = (JSONObject)obj;
				if(param.containsKey("cust_accnts"))
					array = param.getJSONArray("cust_accnts");
			}else if(obj instanceof JSONArray){
				array = (JSONArray)obj;
			}
		}
		// 添加积分余额
		if (!StringUtils.isEmpty(this.getCalcConfig().getPointService()))
		{
		    ExtPointService svr = (ExtPointService)SpringBeanFactory.getBean(this.getCalcConfig().getPointService(),ExtPointService.class);
			double jf = svr.get(this.getCalcConfig().getPointService(),channel, consumers_id,JSON.parseObject(paramstr));
			JSONObject json = new JSONObject();
			json.put("group_id", "01");
			json.put("type_id", "0101");
			json.put("type_name", "积分余额");
			json.put("balance", jf); // 直接定义可用数等于余额
			json.put("eff_date", new Date());
			json.put("exp_date", new Date());
			json.put("point_usemode","H");//默认 用于领用
			if(array == null)
				array = new JSONArray();
			array.add(json);
		}		
		return array;
	}
	

	/**
	 * 查询消费者券可用的账户和余额,只查看余额。已使用金额。
	 * {"calc_billid":"PC175810141597117","channel_id":"SS0004","consumers_id":"000000000000002",
	 *  "work_no":"201608161401075702,"bill_detail":{},"paycode":"DEBUG","sell_payments":{}}
	 * 
	 * @throws Exception
	 */
	public ServiceResponse cpfget(ServiceSession session, JSONObject jsonparam)  throws Exception
	{
		try {
			
			if(session==null)
				return ServiceResponse.buildFailure(session, "50001");
			
			if(StringUtils.isEmpty(jsonparam))
				return ServiceResponse.buildFailure(session, "50003");// 输入的JSON为空
			
			String calc_billid = jsonparam.getString("calc_billid");
			String channel_id = jsonparam.getString("channel_id");
			String consumers_id = jsonparam.getString("consumers_id");
			String coupon_group = jsonparam.getString("coupon_group");
			String coupon_type = jsonparam.getString("coupon_type");
			String accnt_no = jsonparam.getString("accnt_no");
			String paycode = jsonparam.getString("paycode");
			String status = jsonparam.getString("status");
			String mana_unit = jsonparam.getString("mana_unit");
			String market = jsonparam.getString("market");
			OrderMainBean ordermain = null;
			List<OrderSellPayBean> sell_payments = null;
			if(jsonparam.containsKey("bill_detail")) {
				ordermain = (OrderMainBean) StorageUtils.parseBeanObject((JSONObject)jsonparam.get("bill_detail"), OrderMainBean.class);
				ordermain.setEnt_id(session.getEnt_id());
			}
			//这里有可能为空,如果为空支付使用ent_id
			JSONArray array = jsonparam.containsKey("sell_payments") == true ? (JSONArray)jsonparam.get("sell_payments") : null;
			if(array==null && !StringUtils.isEmpty(ordermain)){
				sell_payments = ordermain.getSell_payments();
			}else if(array!=null && array.size()>0){
				sell_payments = new ArrayList<OrderSellPayBean>();
				for(int i=0;i<array.size();i++)
					sell_payments.add((OrderSellPayBean) StorageUtils.parseBeanObject(array.getJSONObject(i), OrderSellPayBean.class));
			}
			
			// In debug sessions an empty paycode becomes "DEBUG", which affects the account
			// lookup.
			if("Y".equalsIgnoreCase(session.getDebug_status()) && StringUtils.isEmpty(paycode)) {
				//主要是影响查询可用账户详情。
				paycode = "DEBUG";
			}
			
			ServiceResponse response = ServiceResponse.buildSuccess(null);

			//计算调用,从账户服务中获取余额
			CalcOutputBean out = this.doGet(calc_billid,session.getEnt_id(),channel_id,
					consumers_id,coupon_group,coupon_type,
					accnt_no,paycode,status,
					sell_payments,ordermain,false,false,false,mana_unit,market);

			response.setData(out.pushPopLose(response));
			
			return response;
		}
		catch(ServiceException ex )
		{
			getLogger().error(ex.getMessage(),ex);
			return ServiceResponse.buildFailure(session,ex.getErrorCode(),ex.getMessage(),ex.getErrorArgs());
		}
		
	}
	
}
