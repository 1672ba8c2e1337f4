package com.calnotor.omp.event.component;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.calnotor.ocp.common.cache.CacheUtils;
import com.calnotor.ocp.common.entity.ServiceResponse;
import com.calnotor.ocp.common.entity.ServiceSession;
import com.calnotor.ocp.common.exception.ServiceException;
import com.calnotor.ocp.common.util.DateUtils;
import com.calnotor.ocp.common.util.PrecisionUtils;
import com.calnotor.ocp.common.util.SpringBeanFactory;
import com.calnotor.ocp.common.util.StorageUtils;
import com.calnotor.ocp.common.util.UniqueID;
import com.calnotor.omd.storage.FMybatisTemplate;
import com.calnotor.omd.storage.parser.QueryExtractor;
import com.calnotor.omp.event.entity.calc.CalcOutputBean;
import com.calnotor.omp.event.entity.order.OrderCopUsesAllotBean;
import com.calnotor.omp.event.entity.order.OrderMainBean;
import com.calnotor.omp.event.entity.order.OrderSellDetailBean;
import com.calnotor.omp.event.entity.order.OrderSellPayBean;
import com.calnotor.omp.event.intf.OrderSaveService;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.mybatis.spring.SqlSessionTemplate;
import org.springframework.util.StringUtils;

public class SaleReturnBase extends PromotionImpl {
	   /**
	    * 取小票信息
	    */
	   public ServiceResponse getSaleordersInfo(ServiceSession session, JSONObject jsonparam) throws Exception{
		   if(session==null) return ServiceResponse.buildFailure(session,"50001");
		   if(StringUtils.isEmpty(jsonparam)) return ServiceResponse.buildFailure(session,"50003"); 
		   
		   SqlSessionTemplate db = ((FMybatisTemplate) getStorageOperations(FMybatisTemplate.class)).getSqlSessionTemplate();
		   
		   String newsql = "select saleorders.billno,policy_id, fact_pay,sum(amount) orderamount,consumers_id,term_invoiceno,market,term_no,ought_pay,saleorders.sale_date,invoice_type,invoice_status"
				   		 + " From saleorders,saleordergains"
				   		 + " where saleorders.billno = saleordergains.billno and saleorders.ent_id='"+session.getEnt_id()+"'"
				   		 + " and coupon_type='GIFT'" ;
				   		 
		   //参数值中的单引号转义后再拼入SQL
		   if(!StringUtils.isEmpty(jsonparam.get("cid"))) newsql += " and consumers_id='"+String.valueOf(jsonparam.get("cid")).replace("'", "''")+"'" ;
		   if(!StringUtils.isEmpty(jsonparam.get("sale_date"))) {
			   if(((FMybatisTemplate)getStorageOperations(FMybatisTemplate.class)).getDBType() == QueryExtractor.DBTYPE.ORACLE){
				   newsql += " and saleorders.sale_date like (to_date('"+String.valueOf(jsonparam.get("sale_date")).replace("'", "''")+"','yyyy-MM-dd'))" ;
			   }else if (((FMybatisTemplate)getStorageOperations(FMybatisTemplate.class)).getDBType() == QueryExtractor.DBTYPE.MYSQL){
				   SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
				   Date tomorrow = sdf.parse(jsonparam.get("sale_date").toString());
				   tomorrow = DateUtils.addDays(tomorrow, 1);
				   String tomorrow_str = sdf.format(tomorrow);
				   newsql +=" and saleorders.sale_date >='"+String.valueOf(jsonparam.get("sale_date")).replace("'", "''")+"' and saleorders.sale_date < '"+tomorrow_str+"'" ;
			   }
		   }
		   
		   if(!StringUtils.isEmpty(jsonparam.get("kuanji"))) newsql += " and term_no='"+String.valueOf(jsonparam.get("kuanji")).replace("'", "''")+"'" ;
		   if(!StringUtils.isEmpty(jsonparam.get("mktid"))) newsql += " and saleorders.market ='"+String.valueOf(jsonparam.get("mktid")).replace("'", "''")+"'" ;
		   if(!StringUtils.isEmpty(jsonparam.get("invno"))) newsql += " and term_invoiceno='"+String.valueOf(jsonparam.get("invno")).replace("'", "''")+"'" ;
		   newsql += " group by saleorders.billno,policy_id, fact_pay,consumers_id,term_invoiceno,market,term_no,ought_pay,saleorders.sale_date,invoice_type,invoice_status" ;

		   List<Map<String, Object>> map = db.selectList("mybatis.sql.select", newsql);

		   JSONObject json = new JSONObject();
		   json.put("saleorders", map);
	
		   return ServiceResponse.buildSuccess(json);
	   }
	    
	   
	   /**
	    * 取小票中的小票金额
	    */
	   public ServiceResponse getSaleordergainsInfo(ServiceSession session, JSONObject jsonparam) throws Exception{
		   if(session==null) return ServiceResponse.buildFailure(session,"50001");
		   if(StringUtils.isEmpty(jsonparam)) return ServiceResponse.buildFailure(session,"50003");
		   
		   if(StringUtils.isEmpty(jsonparam.get("bills"))) return ServiceResponse.buildFailure(session,"50000", "{0} {1} 为空",new Object[]{"","小票金额"});
		   
		   SqlSessionTemplate db = ((FMybatisTemplate) getStorageOperations(FMybatisTemplate.class)).getSqlSessionTemplate();

		   String newsql = "select policy_id,amt from (select to_char(policy_id) policy_id, sum(amount) amt  from  ompevent.saleordergains where coupon_group = 'VALIDAMT' and coupon_type = 'GIFT'  and  billno in ("+quoteInList(jsonparam.getString("bills"))+") group by policy_id) order by amt desc";
		   List<Map<String, Object>> map = db.selectList("mybatis.sql.select", newsql);

		   JSONObject json = new JSONObject();
		   json.put("ordergains", map);
	
		   return ServiceResponse.buildSuccess(json);
	   }
	   
	   public ServiceResponse cpfcheckreturn(ServiceSession session, JSONObject jsonparam) throws Exception {
		   try {
			   if(session==null) return ServiceResponse.buildFailure(session,"50001");
			   if(StringUtils.isEmpty(jsonparam)) return ServiceResponse.buildFailure(session,"50003");
		     
			   //参数转Bean对象
			   OrderMainBean ordermain = null;
			   if(jsonparam.containsKey("bill_detail")) ordermain = (OrderMainBean) StorageUtils.parseBeanObject((JSONObject)jsonparam.get("bill_detail"),OrderMainBean.class);
			   else                                     ordermain = (OrderMainBean) StorageUtils.parseBeanObject(jsonparam,OrderMainBean.class);
			   
			   ordermain.setEnt_id(session.getEnt_id());
		       if(StringUtils.isEmpty(ordermain.getMarket()) && !StringUtils.isEmpty(session.getMarket())) ordermain.setMarket(session.getMarket()) ;
		       
		       //获取计算模式
		       String calc_mode = jsonparam.get("calc_mode").toString();
		       
		       //判断是否扣率
		       boolean iskh = true;
		       if("NOKH".equalsIgnoreCase(ordermain.getOriginal_mode())) iskh = false;
			   ServiceResponse response = ServiceResponse.buildSuccess(null);
			   CalcOutputBean out = doCheckReturn(ordermain ,iskh , response, calc_mode);

			   Object obj=null;
			   OrderMainBean calc_order = null;
			   OrderMainBean ori_order = null;
			   String calc_billid = out.getCalc_billid() ;
			   StringBuffer cache_timestamp = new StringBuffer();
			   Boolean partth = false;
			   double addcouponamt = 0;
			   double deccouponamt = 0;
			   if(!StringUtils.isEmpty(ordermain.getSell_details().get(0).getOriginal_billno())){
				   String oribillno = ordermain.getSell_details().get(0).getOriginal_billno();
				   boolean noexisterr = true;
				   OrderSaveService ordersave = (OrderSaveService)SpringBeanFactory.getBean("OrderSave", OrderSaveService.class) ;
				   ori_order = ordersave.loadOrderFromHistory(ordermain.getEnt_id(),oribillno,noexisterr,ordermain.getMarket());
				   partth = isPartRefund(ordermain ,ori_order);
				   obj = getOrderCacheData(calc_billid, cache_timestamp) ;
				   if(obj == null) throw new ServiceException("88888","[{0}] 订单计算数据不存在!",new Object[]{calc_billid});
				   
				   // 转化为业务对象
				   calc_order =  (OrderMainBean) obj ;
                   Map<String,Double> listcoupon = new HashMap<String,Double>();
				   for(int i=0;i<calc_order.getSell_payments().size();i++){
					   OrderSellPayBean sellpay = (OrderSellPayBean)calc_order.getSell_payments().get(i);
					   if((sellpay.getPaytype().equals("FQKH") || sellpay.getPaytype().equals("JFKH")) && "3".equals(sellpay.getFlag()) && sellpay.getPaycode().equalsIgnoreCase("SYTK") && !"05".equals(sellpay.getCoupon_group())){
						   //新增一条支付方式
						   OrderSellPayBean paynew = new OrderSellPayBean();
						   paynew.setAmount(-sellpay.getMoney());
						   paynew.setFlag("2");
						   paynew.setMoney(-sellpay.getMoney());
						   paynew.setOverage(0);
						   paynew.setPaycode("0666");
						   paynew.setPayname("返券扣回");
						   paynew.setPayno("");
						   paynew.setPaytype("1");
						   paynew.setRate(1);
						   paynew.setRowno(calc_order.getSell_payments().size() + 1);
						   paynew.setRownoid(String.valueOf(UniqueID.getUniqueID()));
						   calc_order.getSell_payments().add(paynew);
					   }
					   if(isCouponPayment(sellpay)){
						   double amt = sellpay.getAmount();
						   if(listcoupon.containsKey(sellpay.getCoptype())){
							   amt = PrecisionUtils.add(amt ,listcoupon.get(sellpay.getCoptype()));
						   }
						   listcoupon.put(sellpay.getCoptype(),amt);
					   }
				   }

				   for (Map.Entry<String, Double> entry : listcoupon.entrySet()) {  
					   if(entry.getValue() > 0) addcouponamt = PrecisionUtils.add(addcouponamt,entry.getValue());
					   else                     deccouponamt = PrecisionUtils.add(deccouponamt,entry.getValue());
				   }
                  
				   //累赠退货券不进行续赠
				   if(partth){
					   for(int i=0;i<calc_order.getSell_payments().size();i++){
						   OrderSellPayBean sellpay = (OrderSellPayBean)calc_order.getSell_payments().get(i);
						   if(StringUtils.isEmpty(sellpay.getCoupon_group())) continue;
						   if(sellpay.getPaytype().equalsIgnoreCase("FQKH")) continue;
						   if(sellpay.getCoupon_group().equals("05") || sellpay.getCoupon_group().equals("02")){
							   sellpay.setCoptype("");//累赠退货券清空删除标记
						   }
					   }
				   }

				   calc_billid  = setOrderCacheData(calc_billid , calc_order.clone(),null);
				   out.setBill_detail(calc_order);

			   }
			   JSONObject responsedata = new JSONObject();

			   List<OrderCopUsesAllotBean> coupon_uses_all = new ArrayList<OrderCopUsesAllotBean>();
			   for(int j=0;j<out.getBill_detail().getSell_details().size();j++){
		           OrderSellDetailBean sellitem = out.getBill_detail().getSell_details().get(j);
		           List<OrderCopUsesAllotBean> coupon_uses = sellitem.getCoupon_uses();
		           if (coupon_uses != null) {
		        	   List<OrderCopUsesAllotBean> uses = new ArrayList<OrderCopUsesAllotBean>();
		        	   for (OrderCopUsesAllotBean use : coupon_uses) {
		        		   for(int i=0;i<out.getBill_detail().getSell_payments().size();i++){
		        			   OrderSellPayBean pay = out.getBill_detail().getSell_payments().get(i) ;
		        			   if(use.getRownoid().equals(pay.getRownoid())){
		        				   if(isReturnPay(pay.getFlag(),pay.getPaycode() , pay.getPaytype()) && !partth){
		        					   uses.add(use);
		        				   }
		        			   }
		        		   }
		        	   }
		        	   coupon_uses_all.addAll(uses);
	               }
		       }
			   if(coupon_uses_all==null) coupon_uses_all = new ArrayList<OrderCopUsesAllotBean>();
			   responsedata.put("coupon_uses", coupon_uses_all);
			   
			   //扣率金额处理
	           double khje = 0d;
	           JSONArray khlist = new JSONArray();
	           List<OrderSellPayBean> returnpay = new ArrayList<OrderSellPayBean>();
	           List<OrderSellPayBean> khpay = new ArrayList<OrderSellPayBean>();
	           if(out.getBill_detail().getSell_payments()!=null && out.getBill_detail().getSell_payments().size()>0){
	        	   for(int i=0;i<out.getBill_detail().getSell_payments().size();i++){
	        		   OrderSellPayBean pay = out.getBill_detail().getSell_payments().get(i);
					   if("3".equals(pay.getFlag()) && pay.getPaytype().endsWith("KH") && !pay.getPaycode().equals(pay.getPaytype())){
		        		   khje = PrecisionUtils.add(khje,pay.getMoney())  ; 
		        		   JSONObject kh = new JSONObject();
		        		   kh.put("coptype", pay.getCoptype());
		        		   kh.put("copname", pay.getPayname());
		        		   kh.put("money", pay.getMoney());
		        		   kh.put("amount", pay.getAmount());
		        		   khlist.add(kh);
		        	   }
					   if(isReturnPay(pay.getFlag() , pay.getPaycode() , pay.getPaytype())&& !partth ){//退货支付方式添加
						   returnpay.add(pay);
					   }else{
						   khpay.add(pay);
					   }
	        	   }
	           }
	           
	           if(khpay.size() > 0){
	        	   String  key = "OMP:KHPAY:".concat(out.getCalc_billid());
	        	   CacheUtils.getCacheUtils().putData(key, khpay, getOrderCacheTime());
	           }
	           
			   responsedata.put("sell_payments", returnpay);
			   responsedata.put("calc_billid", out.getCalc_billid());
			   //「购物用券」显示合计
			   responsedata.put("addcouponamt", addcouponamt);
			   //「退货用券」显示合计
			   responsedata.put("deccouponamt", -1 * deccouponamt);
			   responsedata.put("original_billno", out.getBill_detail().getOriginal_billno());
			   response.setData(responsedata);
			   return response;
			 }catch(ServiceException ex){
			   getLogger().error(ex.getMessage() , ex);
			   return ServiceResponse.buildFailure(session,ex.getErrorCode(),ex.getMessage(),ex.getErrorArgs());
		   }
	   }
	   
	   private String quoteInList(String values){
		   StringBuilder sb = new StringBuilder();
		   for(String item : values.split(",")){
			   String v = item.trim();
			   if(v.length() >= 2 && v.startsWith("'") && v.endsWith("'")) v = v.substring(1, v.length() - 1).replace("''", "'");
			   if(sb.length() > 0) sb.append(",");
			   sb.append("'").append(v.replace("'", "''")).append("'");
		   }
		   return sb.toString();
	   }
	   
	   protected boolean isCouponPayment(OrderSellPayBean pay){
			if((StringUtils.isEmpty(pay.getConsumers_id())) || (StringUtils.isEmpty(pay.getCoupon_group())) || (StringUtils.isEmpty(pay.getCoptype()))) return false;
			if(pay.getCoupon_group().equalsIgnoreCase("02")) return true;//只判断累赠退货券使用02标识
			else return false;
	   }
	   
	   protected Object nvl(Object obj){
			return nvl(obj,null);
	   }

	   protected Object nvl(Object obj,Object def){
			if(StringUtils.isEmpty(obj)){
				if(StringUtils.isEmpty(def)) return "";
				return def;
			}
			if(obj instanceof String) return ((String)obj).trim();
			else return obj ;
	   }
	   
	   //退货支付列表
	   public boolean isReturnPay(String flag,String paycode,String paytype){//退货支付方式
		   if(paytype.equals("FQKH") && "3".equals(flag) && !paytype.equals(paycode)){
			   return false;
		   }
		   if(flag.equals("4")){
			  return false;//分摊不退回
		   }
		   
		   if(!flag.equals("3") && !paycode.equals("SYTK")){
			  return true; 
		   }else if(flag.equals("3") && !paycode.equals("SYTK") && !paycode.equals(paytype)){
			   return true;
		   }else if(flag.equals("3") && paycode.equals("SYTK") && !paycode.equals(paytype)){
			   if(paytype.equals("YQKH") || paytype.equals("YJKH") || paytype.equals("DKKH")){
				   return false;
			   }
			   
		   }
		   return false ;
	   }
	   
	   
	   public ServiceResponse cpfreturn(ServiceSession session, JSONObject jsonparam) throws Exception {
		   try {
			   if(session==null) return ServiceResponse.buildFailure(session,"50001");
			   if(StringUtils.isEmpty(jsonparam)) return ServiceResponse.buildFailure(session,"50003");
		      
			   //参数转Bean对象
			   String original_invoiceno = jsonparam.containsKey("original_invoiceno") ? jsonparam.getLong("original_invoiceno").toString() : null ;
			   String original_termno = jsonparam.containsKey("original_termno") ? (String)jsonparam.get("original_termno") : null ;
			   OrderMainBean ordermain = null ;
			   if(jsonparam.containsKey("bill_detail")) ordermain = (OrderMainBean) StorageUtils.parseBeanObject((JSONObject)jsonparam.get("bill_detail"),OrderMainBean.class) ;
			   else                                     ordermain = (OrderMainBean) StorageUtils.parseBeanObject(jsonparam,OrderMainBean.class) ;
				  
			   ordermain.setEnt_id(session.getEnt_id());
			   if(StringUtils.isEmpty(ordermain.getMarket()) && !StringUtils.isEmpty(session.getMarket())) ordermain.setMarket(session.getMarket()) ;
			   if(StringUtils.isEmpty(original_invoiceno)) throw new ServiceException("10000","{0} is NULL ",new Object[]{"original_invoiceno"});
		       if(StringUtils.isEmpty(original_termno)) throw new ServiceException("10000","{0} is NULL ",new Object[]{"original_termno"});
			
		       JSONObject newparam = new JSONObject();
			   newparam.put("mktid", ordermain.getMarket());
			   newparam.put("term_no", original_termno);
			   newparam.put("term_invoiceno", original_invoiceno);
			   JSONObject json = (JSONObject)searchinvno(session, newparam).getData();
	  		  
			   if(json == null) throw new ServiceException("50000","门店号{0} 终端号{1} 流水号{2} 的小票不存在 ！",new Object[]{ordermain.getMarket() , original_termno , original_invoiceno });
			   if(json.get("saleorders") == null) throw new ServiceException("50000","门店号{0} 终端号{1} 流水号{2} 的小票不存在 ！",new Object[]{ordermain.getMarket() , original_termno , original_invoiceno });
			   
			   @SuppressWarnings("unchecked")
			   Map<String ,Object> saleorder = (Map<String ,Object> )json.get("saleorders");
			   
			   String billno = saleorder.get("billno").toString();
			   ordermain.setOriginal_billno(billno);
				  
			   for(OrderSellDetailBean sellitem : ordermain.getSell_details()){
				   sellitem.setOriginal_billno(billno);
			   }  
			   
			   JSONObject jsonparamnew = new JSONObject();
			   JSONObject billdetail = (JSONObject) JSONObject.toJSON(ordermain) ;
			   jsonparamnew.put("bill_detail", billdetail);
			   jsonparamnew.put("calc_mode", "0");

			   ServiceResponse response = cpfcheckreturn(session, jsonparamnew);
			   if(!"0".equals(response.getReturncode())) throw new ServiceException("10000",response.getData().toString(),new Object[0]);
			   List<Object> retpaylist = (List<Object>) ((JSONObject)response.getData()).getJSONArray("sell_payments");
			   List<OrderSellPayBean> returnpay = new ArrayList<OrderSellPayBean>();
			   double retje = 0d ;
			   if(retpaylist!=null && retpaylist.size()>0){
				   for(Object item : retpaylist){
					   OrderSellPayBean retpay  = (OrderSellPayBean)StorageUtils.parseBeanObject((JSONObject)item, OrderSellPayBean.class) ;
					   returnpay.add(retpay);
					   retje = retje + retpay.getMoney();
				   }
			   }
			   JSONObject responsedata = new JSONObject();
			   responsedata.put("sell_payments", new ArrayList<OrderSellPayBean>());
			   responsedata.put("calc_billid", ((JSONObject)response.getData()).get("calc_billid").toString());
			   responsedata.put("addcouponamt", ((JSONObject)response.getData()).getDouble("addcouponamt"));
			   responsedata.put("deccouponamt", ((JSONObject)response.getData()).getDouble("deccouponamt"));
			   responsedata.put("coupon_uses", ((JSONObject)response.getData()).get("coupon_uses"));
			   responsedata.put("original_billno", ((JSONObject)response.getData()).get("original_billno"));
			   if(returnpay.size() > 0){
				   //原单支付方式保存
				   String  key = "OMP:RTNPAY:".concat(((JSONObject)response.getData()).get("calc_billid").toString());
				   CacheUtils.getCacheUtils().putData(key, returnpay, getOrderCacheTime());
				   
				   OrderSellPayBean newpay = new OrderSellPayBean();
				   List<OrderSellPayBean> sellpay = new ArrayList<OrderSellPayBean>();
				   newpay.setMoney(retje);
				   newpay.setAmount(retje);
				   newpay.setFlag("2");//非券
				   newpay.setPaycode("total");
				   newpay.setRate(1);
				   newpay.setRowno(1);
				   newpay.setRownoid(String.valueOf(UniqueID.getUniqueID()));
				   
				   List<Object> uselist = (List<Object>) ((JSONObject)response.getData()).getJSONArray("coupon_uses");
				   if(uselist!=null && uselist.size()>0){
					   List<OrderCopUsesAllotBean> couponuse  = new ArrayList<OrderCopUsesAllotBean>();
					   for(Object uses : uselist){
						   OrderCopUsesAllotBean use = (OrderCopUsesAllotBean)StorageUtils.parseBeanObject((JSONObject)uses, OrderCopUsesAllotBean.class) ;
						   use.setPay_rowno(newpay.getRowno());
						   use.setRownoid(newpay.getRownoid());
						   couponuse.add(use);
					   }
					   responsedata.put("coupon_uses", couponuse);
				   }
				   sellpay.add(newpay);
				   responsedata.put("sell_payments", sellpay);
			   }
			   
			   response.setData(responsedata);
			   return  response;
		   }catch(ServiceException ex){
			   getLogger().error(ex.getMessage() , ex);
			   return ServiceResponse.buildFailure(session,ex.getErrorCode(),ex.getMessage(),ex.getErrorArgs());
		   }
	 }
	
	  public ServiceResponse confirm(ServiceSession session ,JSONObject jsonparam)  throws Exception {
		    String billno = jsonparam.getString("billno");
	        if(StringUtils.isEmpty(billno)){
		   	  return ServiceResponse.buildFailure(session, "30000", "订单号不能为空" , new Object[]{});
	        }
		    doConfirm(session,billno);
	        return ServiceResponse.buildSuccess("confirm success") ;
	  }

}
