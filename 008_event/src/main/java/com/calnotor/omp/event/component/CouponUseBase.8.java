package com.calnotor.omp.event.component;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.calnotor.ocp.common.SerializeUtil.SerializeUtil;
import com.calnotor.ocp.common.cache.CacheUtils;
import com.calnotor.ocp.common.entity.ServiceResponse;
import com.calnotor.ocp.common.entity.ServiceSession;
import com.calnotor.ocp.common.exception.ServiceException;
import com.calnotor.ocp.common.util.DataUtils;
import com.calnotor.ocp.common.util.PrecisionUtils;
import com.calnotor.ocp.common.util.StorageUtils;
import com.calnotor.ocp.common.util.UniqueID;
import com.calnotor.omp.event.entity.calc.EventConstant;
import com.calnotor.omp.event.entity.order.OrderCopUsesAllotBean;
import com.calnotor.omp.event.entity.order.OrderMainBean;
import com.calnotor.omp.event.entity.order.OrderSellPayBean;
import java.util.ArrayList;
import java.util.List;

import org.springframework.util.StringUtils;

/**
 * Coupon consumption entry point and coupon-to-payment conversion; type "0" ties the call to a
 * cached order calculation identified by calc_billid.
 */
public class CouponUseBase extends PromotionImpl {
	
	/**
	 * 使用优惠券,type=0 时按订单计算数据处理
	 */
	public ServiceResponse cpfconsume(ServiceSession session, JSONObject jsonparam) throws Exception {
		
		try {
		   if(session == null) {
		   	  return ServiceResponse.buildFailure(session, "50001");
		   }

		   if(StringUtils.isEmpty(jsonparam)) {
		   	  return ServiceResponse.buildFailure(session, "50003");
		   }

           //订单中心计算数据ID
		   String calc_billid = jsonparam.getString("calc_billid");
           //请求流水
           String billno = jsonparam.getString("billno");
           //渠道号
           String channel = jsonparam.getString("channel");
           //操作类型
           String type = jsonparam.getString("type");
           //传入的支付方式
           JSONArray array = jsonparam.containsKey("sell_payments") ? (JSONArray)jsonparam.get("sell_payments") : null;
           //收银付款保存
           boolean saveOrder = getParamWithCheck(jsonparam, "saveorder", false, "N").equals("Y");
           //是否返回全量数据
           boolean isFull = getParamWithCheck(jsonparam, "full", false, "N").equalsIgnoreCase("Y");
		   
           // Payments may arrive at the top level or nested under bill_detail; the top-level list
           // wins when both are present.
           if(array == null && jsonparam.containsKey("bill_detail")) {
        	  JSONObject billjson = jsonparam.getJSONObject("bill_detail");
        	  array = billjson.containsKey("sell_payments") ? (JSONArray)billjson.get("sell_payments") : null;
           }
           
           String transtype = type;
           // The transaction key passed to doConsume becomes "type|transid" when transid is given,
           // so the same type with different transids is handled as a separate transaction.
           if(!StringUtils.isEmpty(jsonparam.getString("transid"))) {
       	       transtype = transtype+"|"+jsonparam.getString("transid");
           }
           
           Object obj = null;
           StringBuffer cache_timestamp = new StringBuffer();
           OrderMainBean calc_order = null;
           
           //读取临时计算结果
		   if("0".equals(type)) {
			  if(StringUtils.isEmpty(calc_billid)){
	               throw new ServiceException("50004", "{0} [{1}] is empty", new Object[]{"","calc_billid"});
			  }
			  
			  // cache_timestamp is filled by the read and handed back on the reread after
			  // allotment.
			  obj = getOrderCacheData(calc_billid, cache_timestamp);
			  if(obj == null) {
		          throw new ServiceException("88888", "[{0}] 订单计算数据不存在!", new Object[]{calc_billid});
			  }
			  calc_order = (OrderMainBean)obj;
		   }

           //Step2.传入的使用券|付款方式
           List<OrderSellPayBean> sell_payments = null;
           //把一码付拆解为多个支付
           if(array != null && array.size() > 0) {
   	          sell_payments = new ArrayList<OrderSellPayBean>();
			  // Every entry with paytype BATCH is replaced by the list cached under its payno, so
			  // one incoming row can expand into several payments; an empty cached list adds
			  // nothing.
			  for(int i = 0;i < array.size();i++)
			  {
				  OrderSellPayBean sellpay = (OrderSellPayBean)StorageUtils.parseBeanObject(array.getJSONObject(i), OrderSellPayBean.class);
				  
				  //一码付支付款
				  if("BATCH".equals(sellpay.getPaytype())) {
					  //读取一码付缓存
					  String cacheKey = sellpay.getPayno();
					  Object batchobj = CacheUtils.getCacheUtils().getData(cacheKey);
					  // An expired batch cache aborts the whole request rather than dropping that
					  // payment.
					  if(batchobj == null) { 
					     throw new ServiceException("88888", "[{0}] 支付缓存已过期!", new Object[]{cacheKey});                 
					  }
			          @SuppressWarnings("unchecked")
					  List<OrderSellPayBean> batchPays = (List<OrderSellPayBean>)batchobj;
					  if(batchPays != null && batchPays.size() > 0) {
						 for(OrderSellPayBean p : batchPays) {
							 sell_payments.add(p);
						 }
					  }
				  }
				  else {
					  //追溯原来的支付数据类型
					  if(!StringUtils.isEmpty(sellpay.getRownoid()) && calc_order != null && calc_order.getSell_payments() != null) {
						  // The loop does not break, so if several calculated payments share the
						  // rownoid, the last match replaces the incoming entry.
						  for(int j = 0;j < calc_order.getSell_payments().size();j++) {
							  if(sellpay.getRownoid().equals(calc_order.getSell_payments().get(j).getRownoid())) {
								 sellpay = calc_order.getSell_payments().get(j);
							  }
						  }
					  }
					  sell_payments.add(sellpay);
				  }
			   }
		   }
           
           //Step.校验发票重开的退单的支付方式
		   if("0".equals(type) && "4".equalsIgnoreCase(calc_order.getInvoice_type()) && !StringUtils.isEmpty(calc_order.getOriginal_billno())) {
    		  JSONObject json = new JSONObject();
    		  json.put("sell_payments",sell_payments);
              return ServiceResponse.buildSuccess(json);
		   }
           
           //Step3.计算账户消费
           //账户消费后得到的支付方式列表
           ServiceResponse response = ServiceResponse.buildSuccess(null);
           List<OrderSellPayBean> sell_pays = doConsume(calc_billid,session.getEnt_id(),billno,channel,transtype,sell_payments,response);
           
           //Step.返回账户消费后得到的支付方式列表
           JSONObject json = new JSONObject();
           
           //Step4.权益分摊
           if("0".equals(type)) {
        	  // Allotment runs after doConsume, and the order cache is read again afterwards so
        	  // the returned payments and the saved order reflect what allotment wrote.
        	  List<OrderCopUsesAllotBean> coupon_uses = allotcoupon(calc_billid,session.getEnt_id(),billno,sell_payments);
              json.put("coupon_uses", coupon_uses);
        	  
			  if(!StringUtils.isEmpty(calc_billid)) {
				  //重新读取订单计算结果
				  if(StringUtils.isEmpty(calc_billid)){
			          throw new ServiceException("50004", "{0} [{1}] is empty", new Object[]{"","calc_billid"});
				  }
				  
				  obj = getOrderCacheData(calc_billid, cache_timestamp);
				  if(obj == null) {
			          throw new ServiceException("88888", "[{0}] 订单计算数据不存在!", new Object[]{calc_billid});
				  }
				  calc_order = (OrderMainBean)obj;
			  }
		   }
			  
           //Step5.订单保存
           if("0".equals(type) && saveOrder) {
        	  // Invoice status is reset to "N" before saving.
        	  calc_order.setInvoice_status("N");
              //保存订单
              OrderSaveImpl.getInstance().saveOrder(calc_order,false);
           }
           
           if("0".equals(type)) {
               json.put("sell_payments", calc_order.getSell_payments());
               
               //设置订单积分返利
               getOrderCouponGains(json, calc_order);
           }
           else {
        	   json.put("sell_payments", sell_pays);
           }
        		   
           //返回订单全部数据
           if(isFull) {
        	  // The serialize/unserialize round trip hands the response a detached deep copy of
        	  // the order. For a type other than "0" calc_order is null here, so full=Y is only
        	  // usable with type "0".
        	  json.put("bill_detail",SerializeUtil.unserialize(SerializeUtil.serialize(calc_order.clearCalcCacheData())));
           }
           
	       response.setData(json);
	       return response;
		} catch(ServiceException ex){
		  getLogger().error(ex.getMessage(),ex);
		  return ServiceResponse.buildFailure(session, ex.getErrorCode(), ex.getMessage(),ex.getErrorArgs());
		}
   }
	
   //匹配必须相等的字段
   private boolean ObjectMatch(JSONObject src,JSONObject dst,String key){
	   
	   // A key absent from both objects counts as a match. A key present in only one counts as a
	   // mismatch. Values are compared with equals, so 1 and "1" differ.
	   if(src.containsKey(key) || dst.containsKey(key)) {
		   if(src.containsKey(key) && dst.containsKey(key)) {
			   if(src.get(key).equals(dst.get(key))) {
				  return true;
			   }
		   }
		   return false;
	   }
	   return true;
   }
   
   //定义通用的添加优惠券支付方式
   
   private OrderSellPayBean addCoupon2Payment(ServiceSession session,OrderMainBean ordermain,String consumers_id,
		   String paycode,JSONObject coppay,Double payje,Double rate) throws Exception {
	  
	   //是否被一码付使用
	   List<OrderSellPayBean> pays = ordermain.getSell_payments();
	   for(int i=0; pays != null && i < pays.size(); i++){
           OrderSellPayBean pay = (OrderSellPayBean)pays.get(i);
           // Rejects this account if it is already part of a batch payment on the order; accnt_no
           // "0" and entries marked "G" are exempt.
           if ("BATCH".equals(pay.getPayname()) && "BATCH".equals(pay.getPaytype())) {
              @SuppressWarnings("unchecked")
			  List<OrderSellPayBean> list_batchPays = (List<OrderSellPayBean>)CacheUtils.getCacheUtils().getData(pay.getPayno());
              if(list_batchPays != null){
            	 for(OrderSellPayBean p : list_batchPays ) {
   	            	 if((!"0".equals(coppay.get("accnt_no"))) && p.getPayno().equals(coppay.get("accnt_no"))
   	            			 && ! "G".equals(p.getCoupon_is_cash())) {
   	            		throw new ServiceException("50000", "{0} 已被一码付！", new Object[]{pay.getPayno()});	 
	            	 }
            	 }
              }
           }
	   }		   
        
	   boolean allowyh = checkBenefitsCouponAllow(pays);
	   //校验是否已经使用过
	   for(int i=0; pays != null && i < pays.size(); i++){
          OrderSellPayBean pay = (OrderSellPayBean)pays.get(i);
          
          if(StringUtils.isEmpty(pay.getCoptype()) || StringUtils.isEmpty(pay.getPayno())){
        	  continue;
          }
          
          //虚拟卡(账号不能重复)
          if("0".equals(coppay.get("accnt_no"))) {
        	  if (pay.getPayno().equals("0") && pay.getCoptype().equals(coppay.get("type_id")) && pay.getCoupon_group().equals(coppay.get("group_id"))
                   && pay.getConsumers_id().equalsIgnoreCase(coppay.getString("cid"))) {
	      	     throw new ServiceException("50000", "{0} 已经支付了！", new Object[]{pay.getCoptype()});
        	  }
          }
          else {
	   	      // A real account may appear only once unless the existing payment is marked "G".
	   	      if (pay.getPayno().equals(coppay.get("accnt_no")) && ! "G".equals(pay.getCoupon_is_cash())) {
	   	    	 throw new ServiceException("50000", "{0} 已经支付了！", new Object[]{pay.getPayno()});
	   		  }
              //检验同种权益券只能使用一张 type = 05
	      	  if("05".equals(coppay.getString("group_id"))) {
				if(pay.getCoptype().equals(coppay.getString("type_id"))) {
		     	   throw new ServiceException("50000", "同种权益券只能使用一张！", new Object[]{pay.getPayno()});	
				}
				if(!allowyh) {
			   	   throw new ServiceException("50000", "已使用账户支付,不能再使用权益券！", new Object[]{pay.getPayno()});	
				}
			  }
          }		   
	   }
	        
	   //添加到支付方式中去
	   OrderSellPayBean sellpay = new OrderSellPayBean();
	   // For accnt_no "0" the caller's amount and rate are used. Otherwise the amount is the whole
	   // balance and the rate is poproe, then roe, then 1; usertype "07" always gets rate 0.
	   if("0".equals(coppay.get("accnt_no"))) {
	       sellpay.setAmount(payje);
	       sellpay.setRate(rate);
	   }
	   else {
	       //权益劵特殊处理
	       if("07".equals(coppay.getString("usertype"))){
	          sellpay.setRate(0d);
	       }
	       else{
		     sellpay.setRate(DataUtils.getJsonData(coppay, "poproe", false, DataUtils.getJsonData(coppay, "roe", false, 1d)));
	       }
	       sellpay.setAmount(coppay.getDouble("balance"));
	   }
	   
	   //权益劵特殊处理
	   if("05".equals(coppay.getString("group_id"))){
	      // Benefit coupons contribute no money; otherwise money = amount * rate, e.g. 50 * 0.8 =
	      // 40.
	      sellpay.setMoney(0d);
	   }
	   else{
	      sellpay.setMoney(sellpay.getAmount() * sellpay.getRate());
	   }
	   
	   sellpay.setConsumers_id(consumers_id);
	   sellpay.setCoupon_balance(coppay.getDouble("balance"));
	   sellpay.setCoupon_group(coppay.getString("group_id"));
	   sellpay.setFlag("1");
	   sellpay.setPaycode(paycode);
	   sellpay.setPayname(coppay.getString("group_name"));
	   sellpay.setPayno(coppay.getString("accnt_no"));
	   sellpay.setPaytype(coppay.getString("group_id"));
	   
	   //支付方式计费汇率
	   if(coppay.containsKey("billrate")) {
	      sellpay.setBillrate(coppay.getDouble("billrate"));
	   }

	   //发行场所
	   if(coppay.containsKey("belongsto")) {
	      sellpay.setBelongsto(coppay.getString("belongsto"));
	   }
	   
	   if(coppay.containsKey("src_buid")) {
	      sellpay.setSrcbuid(coppay.getString("src_buid"));  
	   }
	   
	   if(coppay.containsKey("depaet_code")) {
          sellpay.setCoupon_depaet(coppay.getString("depaet_code"));
	   }
	   
	   //积分账户的使用模式
	   if("01".equalsIgnoreCase(sellpay.getPaytype()) && coppay.containsKey("point_usemode")) {
		   String usemode = coppay.getString("point_usemode");
		   if("Y".equalsIgnoreCase(usemode) || "H".equalsIgnoreCase(usemode)) {
			  sellpay.setCoptype("JFXF");
			  sellpay.setPayname("积分消费");
		   }
		   else {
			  sellpay.setCoptype(coppay.getString("type_id")); 
		   }
	   }
	   else {
	      sellpay.setCoptype(coppay.getString("type_id"));
	   }
	   
	   //特殊数据处理
	   sellpay.setConsumers_id(coppay.getString("cid"));
	   sellpay.setCoupon_is_cash(EventConstant.CouponIsCash.get(coppay.getString("is_money_coupon")));
	   //设置可提现余额
	   sellpay.setCash_cost(DataUtils.getJsonData(coppay, "cash_cost", false,0d));
	   // When only part of an accnt_no "0" balance is used, withdrawable cash is prorated:
	   // cash_cost 30, balance 100, payje 40 gives 30/100*40 = 12.
	   if("0".equals(coppay.get("accnt_no")) && PrecisionUtils.doubleCompare(sellpay.getCash_cost(), 0d, 2) > 0 && PrecisionUtils.doubleCompare(payje, coppay.getDouble("balance"), 2) < 0) {
		  double cash_amt = PrecisionUtils.doubleConvert((sellpay.getCash_cost()/coppay.getDouble("balance"))*payje);
		  sellpay.setCash_cost(cash_amt);
	   }
	   
	   //设置积分换算
	   if(coppay.containsKey("use_condje") && coppay.getDouble("use_condje") > 0) {
		   // scale = balance / use_condje to 6 decimals, e.g. 100 / 300 = 0.333333; a missing or
		   // zero use_condje leaves it unset.
		   sellpay.setScale(PrecisionUtils.doubleConvert(coppay.getDouble("balance")/coppay.getDouble("use_condje"),6));
	   }
	   
	   //设置主键
	   sellpay.setRownoid(String.valueOf(UniqueID.getUniqueID()));
	   // rowno is the current payment count plus one, so it follows the list length and is not
	   // checked for gaps.
	   int rowno = 0;
	   if(pays != null ) {
	      rowno = pays.size();
	   }
	   
	   sellpay.setRowno(rowno+1);
	   
	   if(ordermain.getSell_payments() == null) {
		  ordermain.setSell_payments(new ArrayList<OrderSellPayBean>());
	   }
	   
	   //权益券加入订单支付方式
	   if("05".equals(coppay.getString("group_id"))){
	      ordermain.getSell_payments().add(sellpay);
	   }
	   return sellpay;
   }
   
}
