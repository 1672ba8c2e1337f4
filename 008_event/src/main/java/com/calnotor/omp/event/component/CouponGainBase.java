/*
 * Computes, saves and posts coupon and point gains for orders, and runs the scheduled jobs that
 * retry, cancel, activate and reverse them. Request entry points (calc, saveorder, cpfcalc,
 * cpfcalcjf, cpfcalcsimple, recalc, calcaffirm, activegain) parse a bill_detail into an
 * OrderMainBean and pass it to doCalc. doCalc picks a branch by calc_mode and calc_billid:
 * synchronous storage commands, exchange orders, manual recalculation through loadGainOrder, or
 * save-then-gain through saveGainOrder. Gains are built by calcGain and buildGainCoupon, then
 * posted by gainCoupon either inline or on a new thread whose run reads gainorder, gainarray,
 * gainmode and ss. OrderSceneUtils scene flags keyed by bill number act as per-order locks, and
 * each branch that sets one must clear it.
 */
package com.calnotor.omp.event.component;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.calnotor.ocp.common.cache.CacheUtils;
import com.calnotor.ocp.common.entity.ServiceResponse;
import com.calnotor.ocp.common.entity.ServiceSession;
import com.calnotor.ocp.common.exception.ServiceException;
import com.calnotor.ocp.common.language.MessageSourceHelper;
import com.calnotor.ocp.common.util.DataUtils;
import com.calnotor.ocp.common.util.StorageUtils;
import com.calnotor.omp.event.calc.OrderSceneUtils;
import com.calnotor.omp.event.entity.calc.CalcOutputBean;
import com.calnotor.omp.event.entity.calc.CalcOutputCouponGainBean;
import com.calnotor.omp.event.entity.order.OrderMainBean;
import com.calnotor.omp.event.entity.order.QNHDataBean;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.springframework.util.StringUtils;

import com.alibaba.fastjson.JSON;
import com.calnotor.ocp.common.rest.ServiceRestReflect;
import com.calnotor.ocp.common.util.PrecisionUtils;
import com.calnotor.ocp.common.util.SpringBeanFactory;
import com.calnotor.ocp.common.util.UniqueID;
import com.calnotor.omp.event.calc.EventRuleUtils;
import com.calnotor.omp.event.entity.calc.EventCalcGain;
import com.calnotor.omp.event.entity.event.EvtResultCouponBean;
import com.calnotor.omp.event.entity.order.CancelOrderBean;
import com.calnotor.omp.event.entity.order.OrderAdditionalBean;
import com.calnotor.omp.event.entity.order.OrderCopGainAllotBean;
import com.calnotor.omp.event.entity.order.OrderCopUsesAllotBean;
import com.calnotor.omp.event.entity.order.OrderSellDetailBean;
import com.calnotor.omp.event.entity.order.OrderSellPayBean;
import com.calnotor.omp.event.intf.OrderAdapterService;
import com.calnotor.omp.event.intf.OrderSaveService;
import java.text.SimpleDateFormat;
import com.calnotor.ocp.common.entity.AbstractEntityBean;
import com.calnotor.ocp.common.util.Utils;
import com.calnotor.omp.event.calc.GiftPolicy;
import com.calnotor.omp.event.calc.LimitCheckPolicy;
import com.calnotor.omp.event.calc.LimitCheckPool;
import com.calnotor.omp.event.entity.order.OrderSellPopBean;
import com.calnotor.omp.event.calc.CommonCalc;
import com.calnotor.omp.event.entity.calc.EventCalcRule;
import com.calnotor.omp.event.calc.GainCouponPolicy;
import com.calnotor.omp.event.component.ext.ExtPointService;
import com.calnotor.omp.event.config.RestserviceEvent;
import com.calnotor.omp.event.entity.order.OrderCopGainsBean;
import com.calnotor.ocp.common.util.RestClientUtils;
import java.util.Date;
import com.calnotor.ocp.common.rest.ServiceLogs;
import com.calnotor.ocp.common.util.MapUtils;
import com.calnotor.omd.storage.FMybatisTemplate;
import com.calnotor.omp.event.config.PropertiesEvent;
import org.springframework.data.domain.Sort;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import com.calnotor.omd.storage.mybatis.HashMapCase;
import org.mybatis.spring.SqlSessionTemplate;
public class CouponGainBase extends PromotionImpl
{
	/**
	 * Service key for the remote lookup of an exchange's original order; doExchange queries and
	 * calls the same literal key.
	 */
	final String parentsvr = "omp.coupongain.chkexchange";
	/**
	 * Mode names that doCalc also spells out as string literals when it compares calc_mode.
	 */
	final String PREMODE = "PRE";
	final String RECALC = "RECALC";
	final String ONLYPOINT = "POINT";
	final String ONLYCOUPON = "COUPON";
	final String CANCELCALC = "CANCEL";
	/**
	 * When true, saveGainOrder computes gains at save time and keeps each account change as a GAIN
	 * additional row, and doCalc takes the background-posting branch for any mode except PRE.
	 */
	boolean pureAsync = true;
	int cleanEvent = 0;
	int cleanOrder = 0;
	/**
	 * calcOrder, sendVersion, sendOrder and cancelOrder switch the matching quartzGain jobs. The
	 * check is a case-sensitive equals("Y"), so any other value, lowercase "y" included, only logs
	 * a debug line.
	 */
	String calcOrder = "Y";
	String sendVersion = "Y";
	String sendOrder = "Y";
	String cancelOrder = "N";
	int sendOrderBatch = 200;
	/**
	 * gainorder, gainarray, gainmode and ss form the input of run(). They are set through their
	 * setters on the instance that is handed to a new Thread.
	 */
	OrderMainBean gainorder;
	JSONArray gainarray;
	boolean gainmode;
	/**
	 * Session that run() puts on ServiceRestReflect's locale holder, so service calls made on the
	 * worker thread see the caller's session.
	 */
	ServiceSession ss;

	public int getSendOrderBatch()
	{
		return sendOrderBatch;
	}

	public void setSendOrderBatch(int sendOrderBatch)
	{
		this.sendOrderBatch = sendOrderBatch;
	}

	public int getCleanEvent()
	{
		return cleanEvent;
	}

	public void setCleanEvent(int cleanEvent)
	{
		this.cleanEvent = cleanEvent;
	}

	public int getCleanOrder()
	{
		return cleanOrder;
	}

	public void setCleanOrder(int cleanOrder)
	{
		this.cleanOrder = cleanOrder;
	}

	public String getCalcOrder()
	{
		return calcOrder;
	}

	public void setCalcOrder(String calcOrder)
	{
		this.calcOrder = calcOrder;
	}

	public String getSendVersion()
	{
		return sendVersion;
	}

	public void setSendVersion(String sendVersion)
	{
		this.sendVersion = sendVersion;
	}

	public String getSendOrder()
	{
		return sendOrder;
	}

	public void setSendOrder(String sendOrder)
	{
		this.sendOrder = sendOrder;
	}

	public String getCancelOrder()
	{
		return cancelOrder;
	}

	public void setCancelOrder(String cancelOrder)
	{
		this.cancelOrder = cancelOrder;
	}

	public ServiceSession getSs()
	{
		return ss;
	}

	public void setSs(ServiceSession ss)
	{
		this.ss = ss;
	}

	public OrderMainBean getGainorder()
	{
		return gainorder;
	}

	/**
	 * run() returns at once when no order has been set.
	 */
	public void setGainorder(OrderMainBean gainorder)
	{
		this.gainorder = gainorder;
	}

	public JSONArray getGainarray()
	{
		return gainarray;
	}

	/**
	 * A null array makes run's gainCoupon call only reverse the order's earlier postings and post
	 * nothing new.
	 */
	public void setGainarray(JSONArray gainarray)
	{
		this.gainarray = gainarray;
	}

	public boolean isGainmode()
	{
		return gainmode;
	}

	/**
	 * Chooses how run() stores a success: true calls updateGainAllot to save the per-row
	 * allotments, false calls updateGainStatus only.
	 */
	public void setGainmode(boolean gainmode)
	{
		this.gainmode = gainmode;
	}

	/**
	 * Stores the parsed bill through OrderSaveImpl.saveBigData and returns an empty success.
	 * Nothing is calculated here. Without a bill_detail key, null is passed to saveBigData.
	 */
	public ServiceResponse orderCalc(ServiceSession session, JSONObject jsonparam) throws Exception
	{
		try {
	        // A missing session fails with code 50001 and no session attached. A missing or empty
	        // parameter object fails with 50003.
	        if (session == null)
	            return ServiceResponse.buildFailure(null, "50001");    
        
	        // Spring's StringUtils.isEmpty(Object) is true only for null or the empty string, so a
	        // JSONObject with no keys gets past this check.
	        if (StringUtils.isEmpty(jsonparam)) 
	            return ServiceResponse.buildFailure(session, "50003");
	        
	        String calc_mode = DataUtils.getJsonData(jsonparam, "calc_mode", false, null);
	        String calc_billid = DataUtils.getJsonData(jsonparam, "calc_billid", false, null);       
	        
			OrderMainBean ordermain = null; 
 			QNHDataBean qnhdata = new QNHDataBean();
 			if (jsonparam.containsKey("bill_detail")) {
 				ordermain = StorageUtils.parseBeanObject((JSONObject) jsonparam.get("bill_detail"), OrderMainBean.class);
 				ordermain = DataUtils.parseObject(jsonparam, "bill_detail", OrderMainBean.class);
 				// The enterprise id always comes from the session, overriding whatever the body
 				// carried.
 				ordermain.setEnt_id(session.getEnt_id());
 			}
						
			ServiceResponse response = ServiceResponse.buildSuccess(null);			
			OrderSaveImpl.getInstance().saveBigData(ordermain, false);
			
			return response;
        } catch (ServiceException ex) {
        	getLogger().error(ex.getMessage(), ex);

            return ServiceResponse.buildFailure(session, ex.getErrorCode(), ex.getMessage(), ex.getErrorArgs());
        }
	}
	
	// 订单计算,并附带赠送券信息
	@Override
	public ServiceResponse calc(ServiceSession session, JSONObject jsonparam) throws Exception
	{
		// Calculates the order through doCalc. For return orders it then replaces the coupon-gain
		// list with the gains cached for the calculation id. Only ServiceException becomes a
		// failure response; any other exception propagates to the caller.
		try {
	        if (session == null)
	            return ServiceResponse.buildFailure(null, "50001");    
        
	        if (StringUtils.isEmpty(jsonparam)) 
	            return ServiceResponse.buildFailure(session, "50003");
	        
	        String calc_mode = DataUtils.getJsonData(jsonparam, "calc_mode", false, null);
	        String calc_billid = DataUtils.getJsonData(jsonparam, "calc_billid", false, null);       
	            
			OrderMainBean ordermain = null; 
			if (jsonparam.containsKey("bill_detail")) {
			    JSONObject detail = (JSONObject) jsonparam.get("bill_detail");
			    // If the bill does not parse, the groupsl and groupje fields are stripped from
			    // every sell_details row and the parse is tried once more. This edits the caller's
			    // jsonparam in place.
			    try {
    			    ordermain = StorageUtils.parseBeanObject(detail, OrderMainBean.class);
			    } catch(JSONException ex) {
			        // 解析失败时去掉分组字段后重新解析
			        JSONArray array = jsonparam.getJSONObject("bill_detail").getJSONArray("sell_details");
			        for(int i = 0; array!=null && i < array.size(); i ++) {
			            array.getJSONObject(i).remove("groupsl");
			            array.getJSONObject(i).remove("groupje");
			        }
			        ordermain = StorageUtils.parseBeanObject((JSONObject) jsonparam.get("bill_detail"), OrderMainBean.class);
			    }
				// ent_id is set only when a bill was supplied. doCalc receives null otherwise.
				ordermain.setEnt_id(session.getEnt_id());
			}
						
			ServiceResponse response = ServiceResponse.buildSuccess(null);			
			// doCalc returns null for the SYNC storage commands, so the response data then stays
			// null.
			CalcOutputBean out = doCalc(calc_mode, calc_billid, ordermain, response);
			
			// 获取赠送券信息
			if (out != null && out.getBill_detail() != null && out.getBill_detail().getInvoice_type().equals("4")&& !StringUtils.isEmpty(calc_billid)) {
				// Applies to return orders (invoice_type "4") that have a calculation id. The
				// cache entry "<calc_billid>-GAINS" holds account rows, and each row becomes an
				// output gain. Face value, balance and dates are copied as stored.
				Object cache = CacheUtils.getCacheUtils().getData((calc_billid.concat("-GAINS")));
				
				if (!StringUtils.isEmpty(cache)) {
					JSONArray array = (JSONArray)cache; 
					List<CalcOutputCouponGainBean> accnts = new ArrayList<CalcOutputCouponGainBean>();
					for(int i = 0; i < array.size(); i++) {
						JSONObject json = array.getJSONObject(i);
						
						CalcOutputCouponGainBean gain = new CalcOutputCouponGainBean(); 
						gain.setCoupon_group(json.getString("group_id"));
						gain.setCoupon_type(json.getString("type_id"));
						gain.setCoupon_name(json.getString("type_name"));
						gain.setFace_value(json.getDoubleValue("face_value"));
						// The cached "balance" field becomes the gain amount, not a separately
						// computed value.
						gain.setAmount(json.getDoubleValue("balance"));
						gain.setMedia(json.getString("media"));
						gain.setEff_date(json.getString("eff_date"));
						gain.setExp_date(json.getString("exp_date"));
						gain.setUsedesc(json.containsKey("usedesc") ? json.getString("usedesc") : null);
						gain.setAccount(json.getString("accnt_no"));
						
						// Looks up usage description and rule text once per cached row. A null map
						// or a missing key leaves the field unset.
						Map<String, Object> map = getGainCouponInfo(ordermain.getEnt_id(), json.getString("group_id"), json.getString("type_id"));
						if (map != null && map.containsKey("detail_usage_desc")) {
							gain.setDetail_usage_desc(String.valueOf(map.get("detail_usage_desc")));
						}
						
						if (map != null && map.containsKey("detail_usage_rule")) {
							gain.setDetail_usage_rule(String.valueOf(map.get("detail_usage_rule")));
						}
						
						accnts.add(gain);
					}
					
					out.setCoupon_gain(accnts);
				}
			}
			
			if (out != null) {
				// pushPopLose builds the final payload from the output and the response, and that
				// result is what gets returned.
				response.setData(out.pushPopLose(response));
			}
			
			return response;
        } catch (ServiceException ex) {
        	getLogger().error(ex.getMessage(), ex);

            return ServiceResponse.buildFailure(session, ex.getErrorCode(), ex.getMessage(), ex.getErrorArgs());
        }
	}		
	
	// 订单确认,清除计算缓存
	@Override
    public ServiceResponse calcaffirm(ServiceSession session, JSONObject jsonparam) throws Exception
    {
        // Confirms a calculated order. It ties the cached calculation to the final bill number,
        // drops the cache and marks the scene finished.
        try {
            if (session == null)
                return ServiceResponse.buildFailure(null, "50001");    
        
            if (StringUtils.isEmpty(jsonparam)) 
                return ServiceResponse.buildFailure(session, "50003");
            
            // Both calc_billid and billno are read with the required flag set.
            String calc_billid = DataUtils.getJsonData(jsonparam, "calc_billid", true, null);
            String billno = DataUtils.getJsonData(jsonparam, "billno", true, null);
            
    		ServiceResponse response = ServiceResponse.buildSuccess(null);

    		// 获取订单数据
    		Object obj = getOrderCacheData(calc_billid, null);
    		// With no cached calculation, the call still succeeds but its data is the "invalid
    		// calculation" message.
    		if (obj != null) {
    		    OrderMainBean calc_order = (OrderMainBean)obj;
    		    calc_order.setEnt_id(session.getEnt_id());
    			
    			// 如果原始单号不存在,则用确认单号虚拟一个原始单号
	    		if (StringUtils.isEmpty(calc_order.getBillno()) || "0".equals(calc_order.getBillno())) {
	    			// A cached order without a bill number, or with "0", adopts the confirming
	    			// number. For example, a cached billno "0" confirmed as B100 is stored as B100
	    			// before the cache is removed.
	    			calc_order.setBillno(billno);
	    		} else {
	    			// 如果原始单号存在, 则检查传入单号是否一致
		    		if (!calc_order.getBillno().equalsIgnoreCase(billno)) {
		    			// The comparison ignores case, so "b100" matches "B100". Any other
		    			// difference throws 50000 and leaves the cache in place.
		    			throw new ServiceException("50000", "确认单号[{0}]和计算缓存单号[{1}]不匹配!", new Object[] { billno, calc_order.getBillno() });
		    		}
	    		}
	    		
	    		// 清除缓存
	    		deleteOrderCache(calc_billid,calc_order.getCache_total());
	    				    		
	    		// 执行场景确认标记工作
	    		OrderSceneUtils.finishOrderClean(calc_order.getBillno());
	    		
	    		// The success text is formatted with the confirming bill number, not the cached
	    		// one.
	    		response.setData(MessageSourceHelper.formatMessage("[{0}]订单确认成功!", new Object[] { billno })); 
            }
            else {
                response.setData(MessageSourceHelper.formatMessage("[{0}]计算订单无效!", new Object[] { calc_billid } )); 
            }
                     
            return response;
        }
        catch(ServiceException ex) {
    		getLogger().error(ex.getMessage(), ex);
    		
    		return ServiceResponse.buildFailure(session, ex.getErrorCode(), ex.getMessage(), ex.getErrorArgs());
    	}
    }
	
	// 判断是否需要计算返券
	protected boolean needCalcGain(OrderMainBean order) {
		// Orders that only reverse KH-type payments always need processing. This is checked first,
		// so it wins over the back-original and cancel rules below.
		if (CouponUseImpl.getInstance().isOnlyPointKH(order)) {
			return true;
		}
		
		// 判断单据状态
		if (isOrderBackOriginal(order)) {
			// Returns against an original bill are not recalculated here. doCalc and run handle
			// them through CouponUseImpl reverse and consume.
			return false;
		}
				
		// 退单时兑换单原单取消不作处理
		if (!StringUtils.isEmpty(order.getExchange_salebillno())) {
			// A set exchange_salebillno marks an exchange document, and exchange documents are not
			// gained here.
			return false;
		}
        
		// 新单时订单状态取消不作处理
		if (isOrderStatusCancel(order.getInvoice_status())) {
			// A cancelled invoice_status also yields false, so both loadGainOrder and
			// saveGainOrder skip gain calculation for it.
			return false;
		}		
		
		return true;
	}
	
	// 如果是原单退货, 则标记异步退货
	protected void checkAllowAsyncBackAccnt(OrderMainBean order) throws Exception {
		// Applies only to returns against an original bill whose status is still "N". The stored
		// row gets receive_dist ASYNC_BACK_ACCNT, and nothing happens for any other order.
		if (isOrderBackOriginal(order) && "N".equalsIgnoreCase(order.getInvoice_status())) {
			Map<String,Object> flds = new HashMap<String,Object>();
			flds.put("receive_dist","ASYNC_BACK_ACCNT");
			OrderSaveImpl.getInstance().updateOrderFields(order.getEnt_id(), order.getBillno(), flds);
		}
	}

   /**
    * Central dispatcher. With calc_billid "SYNC" it runs storage commands. Exchange orders go to
    * doExchange. calc_mode "RECALC" loads a stored order for maintenance or recalculation. Any
    * other mode saves the order first and then gains. After the branch, gains are computed, and
    * posted inline, in the background, or (for PRE previews) not at all. The output is then pruned
    * before it is returned.
    */
   public CalcOutputBean doCalc(String calc_mode, String calc_billid, OrderMainBean order, ServiceResponse response) throws Exception {

      //同步模式
      if (order != null && "SYNC".equals(calc_billid)) {
         // DELETE, SAVE, VERSION and SAVECANCEL act on storage only and always return null;
         // unknown modes also return null.
         if ("DELETE".equals(calc_mode)) {
            OrderSaveImpl.getInstance().deleteOrder(order.getEnt_id(), order.getBillno(), order.getMarket());
            return null;
         } else if ("SAVE".equals(calc_mode)) {
            // Active status "S" marks the order for the quartz activation job, which selects
            // invoice_status Y together with active_status S.
            order.setActive_status("S");
            OrderSaveImpl.getInstance().saveOrder(order, false);
            //检查延迟返利
            checkAllowAsyncBackAccnt(order);
            return null;
         } else if ("VERSION".equals(calc_mode)) {
            OrderSaveImpl.getInstance().saveSystemVersion(order);
            return null;
         } else if ("SAVECANCEL".equals(calc_mode)) {
            // Builds a cancel record from the order's number, enterprise, invoice type and market;
            // the quartz cancel job later picks it up by exec_status.
            CancelOrderBean ord = new CancelOrderBean();
            ord.setBillno(order.getBillno());
            ord.setEnt_id(order.getEnt_id());
            ord.setType(order.getInvoice_type());
            ord.setMarket(order.getMarket());
            OrderSaveImpl.getInstance().takeOrderCancel(ord);
         }
         return null;
      }

      //兑换单
      if (order != null && !StringUtils.isEmpty(order.getExchange_salebillno()) && !"EXCHANGE_BACK".equalsIgnoreCase(order.getReceive_address())) {
         // Any order that names an original sale is treated as an exchange, unless receive_address
         // is EXCHANGE_BACK, which keeps it on the normal gain path.
         return doExchange(calc_mode, calc_billid, order, response);
      }

      //公共参数
      CalcOutputBean output = new CalcOutputBean();
      output.setCalc_scene("GAIN");
      // Set for manual recalculation. On failure, non-PRE recalculations rethrow so the caller
      // sees the error; other modes fold the error into the gain descriptions.
      boolean recalcerr=false;
      // True when saveGainOrder found the order already gained or already in the GAIN scene.
      // doCalc then previews as PRE and waits for background posting to finish.
      boolean existcalc=false;
      // Running timestamp. It is reset after each timed step, so every addElapsed entry measures
      // only its own step.
      long start_time = System.currentTimeMillis();
      // Set for settlement calls (non-PRE with a calc_billid). Posting moves to a thread, and the
      // finally block leaves the scene for that thread to clear.
      boolean asyncgain = false;
      OrderMainBean calc_order=null;
      // The concrete type is needed for the casts to OrderSaveImpl used by the SEND and
      // date-switch operations.
      OrderSaveService ordersave = OrderSaveImpl.getInstance();

      //手工重算
      if ("RECALC".equals(calc_mode)) {

         //标识重算
         recalcerr = true;

         //重算模式
         if (!StringUtils.isEmpty(calc_billid)) {
            // In recalculation the real sub-mode travels in calc_billid. For example, quartzGain's
            // ("RECALC", "QUARTZ") becomes calc_mode "QUARTZ" with calc_billid null. If
            // calc_billid is empty, calc_mode stays "RECALC".
            calc_mode = calc_billid;
            calc_billid = null;
         }

         //重新发送服务订单
         if (calc_mode.startsWith("SEND") && ("ALL".equalsIgnoreCase(order.getBillno()) || "COUNT".equalsIgnoreCase(order.getBillno()))) {
            // Bulk operations apply when the sub-mode starts with SEND and the bill number is ALL
            // or COUNT. A sale_date switches to that day's order store, formatted as yyyyMMdd;
            // otherwise the history store is restored.
            try {
               // The finally block switches the store back only when a date was set, because
               // without a date it was already reset to null here.
               if ( order.getSale_date() != null){
                  ((OrderSaveImpl)ordersave).switchDateOrderDB(new SimpleDateFormat("yyyyMMdd").format(order.getSale_date()));
               } else {
                  //恢复历史库
                  ((OrderSaveImpl)ordersave).switchDateOrderDB(null);
               }
               //重发
               if ("ALL".equalsIgnoreCase(order.getBillno())) {
                  //默认20分钟
                  int limit = 20;
                  //参数：SEND|分钟|渠道
                  String[] ss = calc_mode.split("\\|");
                  // The sub-mode is split on "|". "SEND|30" gives a 30-minute window and clears
                  // the backup service. "SEND|30|X" also routes through service X. A non-numeric
                  // second part throws NumberFormatException.
                  if (ss != null && ss.length > 1) {
                     limit = Integer.parseInt(ss[1]);
                  }
                  if (ss != null && ss.length > 2) {
                     //设置专门渠道
                     EventRuleUtils.getRuleUtils().setBackupService(ss[2]);
                  } else{
                     //释放专属设置
                     EventRuleUtils.getRuleUtils().setBackupService(null);
                  }

                  //重发N分钟前未发送的服务订单
                  List<Map<String, Object>> bills = ((OrderSaveImpl)ordersave).sendAllOrder(limit, true, null);
                  // The resend result is the JSON of the bills it handled, or the empty string
                  // when none were sent.
                  if (bills != null && bills.size() > 0) {
                     output.setCalc_result(JSON.toJSONString(bills));
                  } else {
                     output.setCalc_result("");
                  }
               } else if ("COUNT".equalsIgnoreCase(order.getBillno())) {
                  //检查当前环境内未发送的服务订单
                  OrderAdapterService orderadapter = OrderSaveImpl.getAdapterInstance();
                  // COUNT reports the number of unsent orders found by the adapter (searched with
                  // a cap of 9999) as a string, "0" when none.
                  List<Map<String, Object>> bills = orderadapter.SearchNoSendOrder(9999, true);
                  if (bills != null && bills.size() > 0) {
                     output.setCalc_result(String.valueOf(bills.size()));
                  } else {
                     output.setCalc_result("0");
                  }
               } else {
                  output.setCalc_result("invalid");
               }
            } finally {
               if ( order.getSale_date() != null){
               //恢复历史库
               ((OrderSaveImpl)ordersave).switchDateOrderDB(null);
               }
            }
            return output;
         }

         //指定订单
         calc_order = loadGainOrder(order, calc_mode, output);
         // Elapsed entries are recorded only when a response exists; quartzGain passes null, so
         // scheduled runs record none.
         if (response != null) response.addElapsed("\u8ba2\u5355\u8f7d\u5165\u8017\u65f6", start_time, System.currentTimeMillis());
         start_time = System.currentTimeMillis();

         //指定模式
         if ("SIMPLE".equalsIgnoreCase(calc_mode)) {

            //只返回最简单的订单
            output.setCalc_billid(calc_billid);
            // SIMPLE returns the stored order with payments, additional rows, statuses, keyno and
            // per-row promotion, gain, use, date and market data removed.
            calc_order.setSell_payments(null);
            calc_order.setSell_additional(null);
            calc_order.setSend_status(null);
            calc_order.setInvoice_status(null);
            calc_order.setKeyno(null);
            for (OrderSellDetailBean sellitem : calc_order.getSell_details()) {
               sellitem.setPop_details(null);
               sellitem.setCoupon_gains(null);
               sellitem.setCoupon_uses(null);
               sellitem.setSale_date(null);
               sellitem.setSale_market(null);
            }
            // SIMPLE, LOAD, CLEAN and SEND return before any gain work, and loadGainOrder does not
            // take the scene lock for them.
            output.setBill_detail(calc_order.clearCalcCacheData());
            return output;

         } else if ("LOAD".equalsIgnoreCase(calc_mode)) {

            //只返回数据库最新的订单
            output.setCalc_billid(calc_billid);
            output.setBill_detail(calc_order.clearCalcCacheData());
            return output;

         } else if ("CLEAN".equalsIgnoreCase(calc_mode)) {

            //清除指定订单缓存
            OrderSceneUtils.clearOrderScene(calc_order.getBillno());
            // CLEAN clears only the scene flag for the bill; the stored order is untouched.
            output.setCalc_result("[" + calc_order.getBillno() + "] clean success");
            return output;

         } else if ("SEND".equalsIgnoreCase(calc_mode)) {

            //重新发送订单，已经发送后不会再发送
            if ("N".equalsIgnoreCase(calc_order.getInvoice_status()) || !"N".equalsIgnoreCase(calc_order.getSend_status())) {
               // Status "N" means gains are still pending, so the order is not sent yet. A
               // send_status other than "N" means it was already sent. Only an order with gains
               // done and send_status "N" is passed to sendOrder.
               if ("N".equalsIgnoreCase(calc_order.getInvoice_status())) {
                  output.setCalc_result("[" + calc_order.getBillno() + "] send after gain");
               } else {
                  output.setCalc_result("[" + calc_order.getBillno() + "] already send");
               }
            } else {
               ((OrderSaveImpl)ordersave).sendOrder(calc_order);
               output.setCalc_result("[" + calc_order.getBillno() + "] send success");
            }
            return output;
         }

      } else {

         //计算保存订单
         calc_order = saveGainOrder(order, calc_mode, calc_billid, output);

         //散单/结算单/试算模式
         if ("GAIN".equalsIgnoreCase(calc_order.getHaveprocess())) {
            //散单后计算则转换成试算模式
            calc_mode = "PRE";
            // The order was already gained or is being gained elsewhere. It is previewed from
            // cached data instead of being calculated again.
            existcalc = true;
         } else if (StringUtils.isEmpty(calc_billid)) {
            //试算模式
            calc_mode = "PRE";
            // A preview without a calculation id releases the scene that saveGainOrder may have
            // set. No background thread will clear it later.
            OrderSceneUtils.clearOrderScene(calc_order.getBillno());
         } else {
            //结算单
            asyncgain = true;
         }
         // Starting here the remaining timings measure the gain steps, not the save step.
         if (response != null) response.addElapsed("\u8ba2\u5355\u4fdd\u5b58\u8017\u65f6", start_time, System.currentTimeMillis());
         start_time = System.currentTimeMillis();
      }

      //指定要处理的类型组，不指定则全部处理
      String[] gaingroups = null;
      // Restricts reversal and allotment saving to certain groups: COUPON uses "02"; POINT uses
      // "01", "04" and "06". A null array means every group.
      if ("COUPON".equalsIgnoreCase(calc_mode)) {
         gaingroups = new String[] {"02"};
      } else if ("POINT".equalsIgnoreCase(calc_mode)) {
         gaingroups = new String[] {"01", "04", "06"};
      }

      //开始计算
      boolean accnt_ok = false;
      // Set only when the wait for background posting times out. The catch block then reports code
      // 50006 instead of folding the error into descriptions.
      boolean throwGain = false;
      // accnt_ok records that accounts were posted. If anything later throws, the catch block
      // calls gainCoupon with a null array, which only reverses, to roll the posting back.
      try {

         //兑换单只返利
         if (("4".equalsIgnoreCase(calc_order.getInvoice_type()) && StringUtils.isEmpty(calc_order.getOriginal_billno())) && "PRE".equalsIgnoreCase(calc_mode) && !recalcerr) {

            //计算返券
            calcGain(calc_order, output);
            if (response != null) response.addElapsed("\u8fd4\u5238\u8ba1\u7b97\u8017\u65f6", start_time, System.currentTimeMillis());
            start_time = System.currentTimeMillis();

            // Exchange-return preview: invoice_type "4" without an original bill, PRE and not a
            // recalc. Gains are calculated and then adjusted by the sale-return component against
            // a synthetic remaining-refund payment.
            SaleReturnImpl salereturn = SpringBeanFactory.getBean("calnotor.omp.event.salereturn", SaleReturnImpl.class);
            //添加剩余退款支付记录
            if (calc_order.getSell_payments() == null) calc_order.setSell_payments(new ArrayList<>());
            // The synthetic SYTK payment carries remain_pay as amount, money and remaining charge.
            // Its rowno is the list size before it is added, so with two payments it gets rowno 2.
            OrderSellPayBean pay = new OrderSellPayBean();
            pay.setFlag("2");
            pay.setPaytype("SYTK");
            pay.setPaycode("SYTK");
            pay.setPayname("\u5269\u4f59\u9000\u6b3e");
            pay.setRate(1.0);
            pay.setAmount(calc_order.getRemain_pay());
            pay.setMoney(calc_order.getRemain_pay());
            pay.setRemain_charge(pay.getMoney());
            pay.setRowno(calc_order.getSell_payments().size());
            calc_order.getSell_payments().add(pay);
            //调整返券
            salereturn.calcBackFQKH(calc_order, output, null, false, calc_order, null, calc_order.getSell_payments(), null);
         } else if (CouponUseImpl.getInstance().isOnlyPointKH(calc_order)) {
            //只需要进行退券操作
            if (!"PRE".equalsIgnoreCase(calc_mode)) {
               // Only-KH orders are reversed and consumed, never gained. PRE does nothing.
               // Settlement calls spawn a thread with a cloned order and a null array. Other calls
               // run synchronously.
               if (asyncgain) {
                  //异步退款
                  accnt_ok=false;
                  CouponGainImpl run = new CouponGainImpl();
                  // The worker gets a clone, so later edits to calc_order in this method do not
                  // reach the thread.
                  run.setGainorder(calc_order.clone());
                  run.setGainarray(null);
                  run.setCalcConfig(getCalcConfig());
                  run.setSs((ServiceSession) ServiceRestReflect.getLocale().get());
                  Thread t = new Thread(run);
                  t.start();
               } else {
                  //同步退款
                  try {
                     CouponUseImpl.getInstance().doReverse(calc_order, null);
                     // After the reversal the payments are consumed again under the order's
                     // channel with flag "0", and the status is updated only if both calls
                     // succeed.
                     CouponUseImpl.getInstance().doConsume(null, calc_order.getEnt_id(), calc_order.getBillno(), calc_order.getChannel(), "0", calc_order.getSell_payments(), calc_order);
                     accnt_ok=true;
                     //更新标志
                     Map<String,Object> flds=new HashMap<String, Object>();
                     // Cash-on-delivery code "R" records status "S"; every other order records
                     // "Y".
                     if ("R".equalsIgnoreCase(calc_order.getCodpay())) {
                        flds.put("invoice_status", "S");
                     } else {
                        flds.put("invoice_status", "Y");
                     }
                     OrderSaveImpl.getInstance().updateOrderFields(calc_order.getEnt_id(), calc_order.getBillno(), flds);
                  } catch (Throwable ex) {
                     accnt_ok=false;
                     // A failure is swallowed unless this is a non-PRE recalculation, so ordinary
                     // callers still get an output.
                     if (recalcerr && !"PRE".equalsIgnoreCase(calc_mode)) {
                        throw ex;
                     }
                  }
               }
            }
         } else if (needCalcGain(calc_order)) {

            // accnt_err is appended to every gain description when set. array is the
            // account-change list handed to posting. needcalc and needUpdateGainAllot select which
            // update call saves the result.
            String accnt_err = null;
            JSONArray array = null;
            // Stays true only when a non-PRE recalculation finds no stored GAIN drafts and so must
            // calculate from scratch.
            boolean needcalc = true;
            boolean needUpdateGainAllot = false;

            //异步返利
            if (pureAsync && !"PRE".equalsIgnoreCase(calc_mode)) {
               // Recalculation reuses the drafts saveGainOrder stored as GAIN additional rows.
               // Each memo is parsed back into one account-change object, so no new calculation is
               // needed.
               if (recalcerr) {
                  if (calc_order.getSell_additional() != null && calc_order.getSell_additional().size() > 0) {
                     for (OrderAdditionalBean selladd : calc_order.getSell_additional()) {
                        if ("GAIN".equalsIgnoreCase(selladd.getAddkey())) {
                           if (array == null) {
                              array = new JSONArray();
                           }
                           array.add(JSONObject.parseObject(selladd.getMemo()));
                        }
                     }

                     //已记录的返利信息
                     if (array != null) {

                        //不重算返利
                        output.setCoupon_gain(null);
                        // With drafts present, coupon_gain output is cleared, because the drafts
                        // are posted as stored and nothing is rebuilt for display.
                        needcalc = false;

                        //指定离线返利重新计算
                        if ("E".equalsIgnoreCase(calc_order.getInvoice_status()) && StringUtils.isEmpty(calc_order.getConsumers_id())) {
                           // Retry of an offline member that failed validation. loadGainOrder sets
                           // status "E", clears consumers_id and moves "OFFLINE" into
                           // receive_person. Drafts addressed to OFFLINE are dropped, and
                           // allotments left without a matching draft are pruned.
                           if ("OFFLINE".equalsIgnoreCase(calc_order.getReceive_person())) {

                              //重新分配
                              needUpdateGainAllot = true;

                              //离线返利
                              for(int i=0;i<array.size(); i++) {
                                 // i-- after each removal keeps the index on the element that
                                 // moved into the freed slot, so two OFFLINE drafts in a row are
                                 // both removed.
                                 if ("OFFLINE".equalsIgnoreCase(array.getJSONObject(i).getString("cid"))) {

                                    //剔除离线返利
                                    array.remove(i);
                                    i--;
                                 }
                              }

                              for(OrderSellDetailBean sell:calc_order.getSell_details()){
                                 List<OrderCopGainAllotBean> gains = sell.getCoupon_gains();
                                 for(int i=0; gains != null && i<gains.size(); i++){
                                    OrderCopGainAllotBean g = gains.get(i);

                                    // Allotment rows missing a group, type or account cannot be
                                    // matched, so they are kept unchanged.
                                    if(StringUtils.isEmpty(g.getCoupon_group()) || StringUtils.isEmpty(g.getCoupon_type())
                                            || StringUtils.isEmpty(g.getCoupon_account()) ){
                                       continue;
                                    }

                                    boolean exist = false;
                                    for(int j=0; j<array.size(); j++){
                                       JSONObject j2 = array.getJSONObject(j);

                                       if( g.getCoupon_group().equalsIgnoreCase(j2.getString("group_id"))
                                               && g.getCoupon_type().equalsIgnoreCase(j2.getString("type_id"))
                                               && g.getCoupon_account().equalsIgnoreCase(j2.getString("accnt_no")) ){

                                          exist = true;
                                          break;
                                       }
                                    }

                                    if( !exist ){
                                       // An allotment survives only if some remaining draft has
                                       // the same group_id, type_id and accnt_no, compared without
                                       // case.
                                       gains.remove(i);//移除不在返利列表中的分摊
                                       i--;
                                    }
                                 }
                              }
                           }
                        }
                     }
                  }
               } else {

                  //检查使用券
                  if ("4".equalsIgnoreCase(calc_order.getInvoice_type()) && StringUtils.isEmpty(calc_order.getOriginal_billno()) && calc_order.getGainslist() != null && calc_order.getGainslist().size() > 0) {
                     // For exchange-return orders each gain is reduced by the first payment with
                     // paycode 0666 whose coupon group and type equal the rule's pay type and
                     // coupon type. For example, a gain of 50 with a matching payment of 20
                     // becomes 30.
                     List<OrderSellPayBean> pays = calc_order.getSell_payments();
                     if (pays != null) {
                        for (EventCalcGain gain : calc_order.getGainslist()) {
                           EvtResultCouponBean coprule = gain.getCoprule();
                           for (OrderSellPayBean pay : pays) {
                              //如果是兑换券 就抵冲兑换券的金额
                              if ("0666".equals(pay.getPaycode()) && !StringUtils.isEmpty(pay.getCoupon_group()) && pay.getCoupon_group().equals(coprule.getPay_type()) && !StringUtils.isEmpty(pay.getCoptype()) && pay.getCoptype().equals(coprule.getCop_type())) {
                                 //返回结果集-  使用券后的 返利金额
                                 gain.setGainje(PrecisionUtils.doubleConvert(gain.getGainje() - pay.getAmount()));
                                 break;
                              }
                           }
                        }
                     }
                  }


                  //生成返券
                  output.setCoupon_gain(null);
                  // Background posting builds a fresh change list from the gains already on the
                  // order. needcalc is cleared so nothing is calculated again.
                  array = buildGainCoupon(calc_order, output );
                  needcalc = false;
               }
            }


            //计算过程
            if ("PRE".equalsIgnoreCase(calc_mode) || needcalc) {

               // Preview of an order that was already gained. Instead of calculating, it waits for
               // the background scene to finish and then reads the cached order.
               if (pureAsync && "PRE".equalsIgnoreCase(calc_mode) && existcalc) {

                  //检查后台返利结果
                  int count = 0;
                  while (true) {
                     //等待后台返利完成
                     Object flag = OrderSceneUtils.getOrderCurrentScene(calc_order.getBillno());
                     Object gainfinish = OrderSceneUtils.getGainFinish(calc_order.getBillno());
                     // It keeps waiting while a scene flag exists and the gain-finish flag is
                     // still empty. Once either condition fails, the cached data is read.
                     if (!StringUtils.isEmpty(flag) && StringUtils.isEmpty(gainfinish)) {
                        int gaintime = getCalcConfig().getGaintime();
                        if (gaintime > 0) {
                           int once = 500;
                           // gaintime is split into 500 ms sleeps. With gaintime 3000 the loop
                           // sleeps while count is 1 to 5, about 2.5 seconds in all, and on the
                           // sixth check gives up with throwGain set. With gaintime 0 or less it
                           // throws at once.
                           int size = (int)PrecisionUtils.doubleConvert(gaintime / once, 0, 0);
                           if (++count < size) {
                              Thread.sleep(once);
                              continue;
                           }
                           throwGain = true;
                        }
                        // This ServiceException is caught by the outer catch below. Because
                        // existcalc is true and throwGain is set only after a timed wait, it comes
                        // back as 50006 or as a described error.
                        throw new ServiceException("10000", "[{0}]\u8ba2\u5355\u8fd4\u5229\u8fdb\u7a0b\u672a\u7ed3\u675f,\u8bf7\u7a0d\u540e\u91cd\u8bd5!", new Object[] { calc_order.getBillno(), flag });
                     }

                     //读取最新订单数据计算
                     Object obj = getOrderCacheData(calc_billid,null);
                     // The cached calculation is required at this point. A missing entry throws
                     // 88888.
                     if (obj == null) {
                        throw new ServiceException("88888", "[{0}] \u8ba2\u5355\u8ba1\u7b97\u6570\u636e\u4e0d\u5b58\u5728!", new Object[] { calc_billid });
                     }
                     calc_order=(OrderMainBean)obj;
                     break;
                  }
               } else {

                  //计算返券
                  calcGain(calc_order, output);
                  if (response != null) response.addElapsed("\u8fd4\u5238\u8ba1\u7b97\u8017\u65f6", start_time, System.currentTimeMillis());
                  start_time = System.currentTimeMillis();

                  //限量检查
                  OrderMainBean ord = checkGainLimit(calc_order, calc_mode);
                  // checkGainLimit returns a replacement order only when gain limits apply. null
                  // keeps the current order.
                  if (ord != null) {

                     //使用限量检查后的订单
                     calc_order = ord;
                     if (response != null) response.addElapsed("\u9650\u91cf\u68c0\u67e5\u8017\u65f6", start_time, System.currentTimeMillis());
                     start_time = System.currentTimeMillis();
                  }
               }

               // The change list always comes from the final, limit-checked gains, whichever way
               // they were obtained above.
               array = buildGainCoupon(calc_order, output);
            }

            //单独计算试算
            if ("PRE".equalsIgnoreCase(calc_mode)) {

               //试算不记账
               array = null;
               accnt_ok = false;
               accnt_err = (existcalc ? ";\u7a0d\u540e\u81f3\u4f1a\u5458\u4e2d\u5fc3\u67e5\u8be2!" : ";\u8bd5\u7b97\u4e0d\u8bb0\u5165\u4f1a\u5458\u8d26\u6237!");
            } else if (asyncgain) {

               //异步返利
               accnt_ok = false;
               accnt_err = null;
               // Background posting gets the list and the live order (not a clone). gainmode is
               // true when the list was calculated or allotments were pruned, so run saves
               // allotments in those cases and only the status otherwise.
               CouponGainImpl run = new CouponGainImpl();
               run.setGainorder( calc_order );
               run.setGainarray( array );
               //控制重算处理
               run.setGainmode( ( needcalc || needUpdateGainAllot) ) ;
               run.setCalcConfig(getCalcConfig());
               run.setSs( (ServiceSession) ServiceRestReflect.getLocale().get());
               Thread t = new Thread( run );
               t.start();

            } else {

               //同步返利
               try {

                  //开始返利
                  start_time = System.currentTimeMillis();
                  // Inline posting: reverse the order, then post the list, limited to gaingroups
                  // when they are set.
                  accnt_ok = gainCoupon(calc_order, output, array, gaingroups);
                  if (response != null) response.addElapsed("\u8fd4\u5229\u5230\u8d26\u8017\u65f6", start_time, System.currentTimeMillis());
                  start_time = System.currentTimeMillis();

               } catch (Throwable ex) {

                  accnt_ok = false;
                  // Except for non-PRE recalculations, a posting failure does not fail the call.
                  // It becomes a note with the elapsed milliseconds and the error message.
                  if (recalcerr && !"PRE".equalsIgnoreCase(calc_mode)) {
                     throw ex;
                  }
                  accnt_err = MessageSourceHelper.formatMessage(";\u8d26\u6237\u8fd4\u5229\u5931\u8d25(\u8017\u65f6{0}ms):{1},\u8bf7\u7a0d\u540e\u81f3\u4f1a\u5458\u4e2d\u5fc3\u67e5\u8be2!", new Object[] { (System.currentTimeMillis() - start_time), ex.getMessage() });
               }
            }

            //返利描述追加说明
            if (!StringUtils.isEmpty(accnt_err)) {
               // The note is appended after any existing description on every output gain; with no
               // gains the note is lost.
               List<CalcOutputCouponGainBean> gain_out = output.getCoupon_gain();
               if (gain_out != null && gain_out.size() > 0) {
                  //在最后的返利描述增加说明
                  for (CalcOutputCouponGainBean gain : gain_out) {
                     StringBuffer msg = new StringBuffer();
                     if (!StringUtils.isEmpty(gain.getDescribe())) msg.append(gain.getDescribe());
                     msg = msg.append(accnt_err);
                     gain.setDescribe(msg.toString());
                  }
               }
            }

            //状态更新
            if (accnt_ok) {
               // Only an empty status or a no-gain status is promoted to "Y", so statuses such as
               // "S" or "X" stay as they were.
               if (StringUtils.isEmpty(calc_order.getInvoice_status()) || isOrderStatusNoGain(calc_order.getInvoice_status())) {
                  //未返利状态改为已返利
                  calc_order.setInvoice_status("Y");
               }
               // Reused drafts only need the status saved. New calculations and pruned allotments
               // need the allotments saved, with gaingroups passed on.
               if (!needcalc && !needUpdateGainAllot) {
                  //更新返利状态
                  ordersave.updateGainStatus(calc_order);
               } else {
                  //保存返利分摊结果
                  ordersave.updateGainAllot(calc_order, gaingroups);
               }

               if (response != null) response.addElapsed("\u66f4\u65b0\u8ba2\u5355\u8017\u65f6", start_time, System.currentTimeMillis());
               start_time = System.currentTimeMillis();
            }
         } else {

            //不需要处理订单
            OrderSceneUtils.clearOrderScene(calc_order.getBillno());
         }
      } catch (Throwable ex) {

         // Rollback runs first, then the error is rethrown or described, depending on mode.
         getLogger().error(ex.getMessage(), ex);

         //返回记录账户失败信息
         if (accnt_ok) {
            //回滚返利
            try {
               // A null array makes gainCoupon reverse the order's postings without posting
               // anything new. Errors here are ignored so the original failure is the one
               // reported.
               gainCoupon(calc_order, output, null, gaingroups);
            } catch (Throwable ex2) {
            }
         }

         // Non-PRE recalculation failures are rethrown as 50000 with the bill number and message.
         if (recalcerr && !"PRE".equalsIgnoreCase(calc_mode)) {
            throw new ServiceException("50000", "[{0}]\u8ba2\u5355\u8ba1\u7b97\u8fd4\u5229\u5931\u8d25:{1}", new Object[] { calc_order.getBillno(), ex.getMessage() });
         }

         // A first-time preview failure is also rethrown. A preview of an already-gained order
         // falls through and reports the error in the output instead.
         if (!existcalc && "PRE".equalsIgnoreCase(calc_mode)) {
            throw new ServiceException("50000", "[{0}]\u8ba2\u5355\u8bd5\u7b97\u8fd4\u5229\u5931\u8d25:{1}", new Object[] { calc_order.getBillno(), ex.getMessage() });
         }

         //后台返利失败
         if (throwGain) {
            // Timeout while waiting for background gains, reported with its own code and the
            // original message.
            throw new ServiceException("50006", ex.getMessage(), new Object[0]);
         }

         //加入异常到返回的信息
         String accnt_err = MessageSourceHelper.formatMessage(";[{0}]\u8ba2\u5355\u5df2\u4fdd\u5b58,\u8fd4\u5229\u7a0d\u540e\u81ea\u52a8\u5230\u8d26,\u8bf7\u81f3\u4f1a\u5458\u4e2d\u5fc3\u67e5\u8be2:{1}", new Object[] { calc_order.getBillno(), ex.getMessage() });
         // For the remaining cases the call succeeds. The error is appended to every gain
         // description, or, when there are none, a single placeholder gain carries it.
         List<CalcOutputCouponGainBean> gain_out = output.getCoupon_gain();
         if (gain_out != null && gain_out.size() > 0) {
            //在最后的返利描述增加说明
            for (CalcOutputCouponGainBean gain : gain_out) {
               StringBuffer msg = new StringBuffer();
               if (!StringUtils.isEmpty(gain.getDescribe())) msg.append(gain.getDescribe());
               msg = msg.append(accnt_err);
               gain.setDescribe(msg.toString());
            }
         } else {
            //所有的返利都失败(需要手工查询)
            gain_out = new ArrayList<>();
            output.setCoupon_gain(gain_out);
            CalcOutputCouponGainBean gain = new CalcOutputCouponGainBean();
            gain.setDescribe(accnt_err);
            gain_out.add(gain);
         }
      } finally {

         //清除订单场景
         if (!"PRE".equalsIgnoreCase(calc_mode) && !asyncgain) {
            // Previews and background postings leave the scene alone; the background thread clears
            // it in its own finally block.
            OrderSceneUtils.clearOrderScene(calc_order.getBillno());
         }
      }


      //输出的订单
      output.setCalc_billid(calc_billid);
      // clearCalcCacheData produces the order that is returned. Note that calc_billid here is the
      // possibly-rewritten value, null after a RECALC sub-mode swap.
      output.setBill_detail(calc_order.clearCalcCacheData());

      //退货单剔除退款支付及其用券分摊
      if("4".equalsIgnoreCase(output.getBill_detail().getInvoice_type())){
         // For return orders, refund payments are removed from the output: flag "3" rows with
         // paycode equal to paytype, and SYTK rows. Their coupon-use allotments are removed with
         // them.
         List<OrderSellPayBean> pays = output.getBill_detail().getSell_payments();

         for(int i=0; pays!=null && i<pays.size(); i++){
            OrderSellPayBean pay = pays.get(i);

            if( ( "3".equals(pay.getFlag()) && pay.getPaycode().equals(pay.getPaytype()) ) //原小票的退款
                  || ( pay.getPaycode().equals(pay.getPaytype()) && "SYTK".equals(pay.getPaycode()) ) ){//剩余金额的退款

               //清除对应的用券分摊
               for(OrderSellDetailBean item:output.getBill_detail().getSell_details()){
                  if(item.getCoupon_uses()==null){continue;}
                  for(int j=0;j<item.getCoupon_uses().size();j++){
                     OrderCopUsesAllotBean use = item.getCoupon_uses().get(j);
                     // Uses are matched by rownoid when both payment and use have one. Otherwise
                     // the match is by the use's pay_rowno against the payment's rowno.
                     if( !StringUtils.isEmpty( pay.getRownoid() ) && !StringUtils.isEmpty( use.getRownoid() )  ){
                        // nvl trims both strings before comparing, so " R1" and "R1" match.
                        if( nvl(use.getRownoid(),String.valueOf(UniqueID.getUniqueID())).equals( nvl(pay.getRownoid(),String.valueOf(UniqueID.getUniqueID())) ) ){
                           item.getCoupon_uses().remove(j);
                           j--;
                        }
                     }else if( use.getPay_rowno() == pay.getRowno() ){
                        item.getCoupon_uses().remove(j);
                        j--;
                     }
                  }
               }

               if( !( "01".equals ( pay.getCoupon_group() ) && "PRE".equalsIgnoreCase(calc_mode) && !pay.getPaycode().equals(pay.getPaytype()) ) ){
                  output.getBill_detail().getSell_payments().remove(i);
                  i--;
               }
            }
         }
      }

      //剔除比对信息
      if( null != output.getCoupon_gain() && output.getCoupon_gain().size() > 0 ){
         // VALIDAMT entries are internal comparison rows. They are removed from the returned
         // gains, just as gainCoupon removes them before posting.
         for(int j=0; j<output.getCoupon_gain().size() ; j++){
            CalcOutputCouponGainBean couponGain = output.getCoupon_gain().get(j);
            if(!"VALIDAMT".equalsIgnoreCase(couponGain.getCoupon_group())) continue;
            output.getCoupon_gain().remove(j);
            j--;
         }
      }

      return output;
   }

	
	/**
	 * Runs the gain calculation in a fixed order: clear gift discounts, clear earlier gains, run
	 * the promotion, re-allot gift discounts, then correct point precision. The precision step
	 * must come last because the gift allotment can leave fractional points.
	 */
	protected void  calcGain(OrderMainBean calc_order,CalcOutputBean output)throws Exception {
		//清空买赠信息
		GiftPolicy giftpolicy=SpringBeanFactory.getBean("PromotionObject_gift",GiftPolicy.class);
		// The gift policy is a Spring bean and is given this component's calculation config before
		// use.
		giftpolicy.setCalcConfig(getCalcConfig());
		giftpolicy.cleanGiftDiscount(calc_order);			
		
		//清空原促销结果数据
		calc_order.setGainslist(null);
		// Earlier gains and per-row allotments are cleared, so after calcPromotion both hold only
		// this run's results.
		for(OrderSellDetailBean sellitem:calc_order.getSell_details())
			sellitem.setCoupon_gains(null);									
		
		//执行促销计算
		calcPromotion(calc_order,output);	
		
		//买赠商品按内部金额汇总均摊方式分摊优惠金额
		giftpolicy.allotGiftDiscount(calc_order);
		
		//因买赠分摊而存在小数点积分误差，需要再次重新矫正一次
		checkOrderPointPrecision(calc_order,output);				
	}
	
	/**
	 * Applies gain limits only when there are gains and needLimitCheck allows the GAIN kind. It
	 * returns the limit-adjusted order, or null to keep the caller's order.
	 */
	protected OrderMainBean checkGainLimit(OrderMainBean calc_order,String calc_mode)throws Exception{
		//处理促销规则限量限次---赠送限量
		if(calc_order.getGainslist()!=null && calc_order.getGainslist().size()>0 && needLimitCheck(calc_order,"GAIN")) {
			try{
				OrderMainBean ord=null;
				// Previews use LimitCheckPolicy.doGainLimit with false. Real runs go through the
				// gain limit pool. Any throwable from either is wrapped as 50000 with its message.
				if("PRE".equalsIgnoreCase(calc_mode))
					ord=LimitCheckPolicy.getInstance().doGainLimit(calc_order,false,null);
				else
					ord=LimitCheckPool.getGainLimitPool().checkPromotionLimit(calc_order,"GAIN",null);
				if(ord==null)
					return null;
				return ord;				
			}catch(Throwable ex){
				throw new ServiceException("50000","限量计算异常:{0}!",ex.getMessage());
			}						
		}	
		
		return null;		
	}
	
	/**
	 * Body of the background posting thread. Returns against an original bill are reversed and
	 * consumed again. Other orders are posted through gainCoupon with gainarray. After a posting
	 * error the posting is rolled back, and the scene is always cleared at the end.
	 */
	public void run(){

		if(gainorder==null)
			return;
			
		// Must happen before any service call on this thread, because those calls read the session
		// from the locale holder.
		ServiceRestReflect.getLocale().set(ss);
		long time = System.currentTimeMillis();
		boolean accnt_ok = false;
		try{			
		    // Waits one second before touching any accounts.
		    Thread.sleep(1000);
		    // Back-original returns re-consume their payments under flag "0" and then set the
		    // stored status to "Y".
		    if(isOrderBackOriginal(gainorder)) {
	        	CouponUseImpl.getInstance().doReverse(gainorder,null);
	            
				getLogger().info("affirmreturnlog: " + JSON.toJSONString(gainorder.getSell_payments()));	        		
	        	CouponUseImpl.getInstance().doConsume(null,gainorder.getEnt_id(),gainorder.getBillno(), gainorder.getChannel(), "0", gainorder.getSell_payments(),gainorder);
			    accnt_ok=true;

				Map<String, Object> flds = new HashMap<>();
				flds.put("invoice_status", "Y");
				OrderSaveImpl.getInstance().updateOrderFields(gainorder.getEnt_id(), gainorder.getBillno(), flds);		        
	        }else {
	    		// gainCoupon returns true on success. The status change and the store update below
	    		// happen only then.
	    		accnt_ok=gainCoupon(gainorder, null,gainarray, null);	    		
	    		if(accnt_ok) {
	    			// Only an empty or no-gain status is replaced with "Y".
	    			if(StringUtils.isEmpty(gainorder.getInvoice_status()) || isOrderStatusNoGain(gainorder.getInvoice_status()))
	    				gainorder.setInvoice_status("Y");
	    			
	    			if(gainmode)
	    				OrderSaveImpl.getInstance().updateGainAllot(gainorder,null);
	    			else
	    				OrderSaveImpl.getInstance().updateGainStatus(gainorder);
	    		}
        	}	        
			}catch(Throwable ex) {
				getLogger().error(ex.getMessage(),ex);

				//记账成功后出现异常,需要冲回
				if(accnt_ok) {
					// For back-original returns the rollback is a reverse only; the return inside
					// try still runs the finally block.
					try {
						if(isOrderBackOriginal(gainorder)) {
				        	CouponUseImpl.getInstance().doReverse(gainorder,null);
				        	return;
				        }
						
						// For other orders the rollback is gainCoupon with a null list, which
						// reverses and posts nothing. Errors from the rollback are ignored.
						gainCoupon(gainorder,null,null,null);
					}catch(Throwable ex2){};
				}
			}finally{
				// Releases the GAIN scene that saveGainOrder took for this bill, whatever the
				// outcome.
				OrderSceneUtils.clearOrderScene(gainorder.getBillno());
			    getLogger().info("ASYNC GAIN OrderNo:" + gainorder.getBillno() + ", ELAPSED:"+(System.currentTimeMillis() - time)+" ms");
			}					
	}
	
	/**
	 * Produces the order to calculate. With a calculation id (other than AGAIN) it merges the
	 * incoming bill into the cached calculation. Otherwise it validates the incoming bill as a new
	 * order. Unless previewing, it checks payment and existing storage, takes the GAIN scene,
	 * computes draft gains, caches and saves the order, and returns it.
	 */
	protected OrderMainBean saveGainOrder(OrderMainBean order,String calc_mode,String calc_billid,CalcOutputBean output)throws Exception {
		OrderMainBean calc_order=null;
		
		OrderSaveService ordersave=OrderSaveImpl.getInstance();
		
		// Receives the cache timestamp read with the calculation, which is passed back when the
		// order is cached again.
		StringBuffer cache_timestamp=new StringBuffer();
		
		// AGAIN counts as having no calculation id, so the incoming bill is validated and used as
		// is.
		if(!StringUtils.isEmpty(calc_billid) && !"AGAIN".equalsIgnoreCase(calc_billid)){
			//从缓存中获取数据
			Object obj=getOrderCacheData(calc_billid,cache_timestamp);

			//用id找不到缓存的计算结果
			if(obj==null)
				throw new ServiceException("88888","[{0}] 订单计算数据不存在!",calc_billid);
			// A missing cache entry throws 88888 with the id.
			calc_order=(OrderMainBean)obj;										
												
			//合并两笔订单,以最新的主单数据为准,检查明细行数与payway如果有增删行,需同步
			if(order!=null) {
				// The incoming transaction id always replaces the cached one, even when it is
				// empty.
				calc_order.setOrder_transid(order.getOrder_transid());						
				
				// Data from the incoming bill is copied only when it has a bill number; a cached
				// number is replaced only when empty or "0".
				if(!StringUtils.isEmpty(order.getBillno())) {
					//修正原订单号
					if(StringUtils.isEmpty(calc_order.getBillno()) || "0".equals(calc_order.getBillno()))
						calc_order.setBillno(order.getBillno());						
																
					//这两个数据需要在计算端记账时使用 
					calc_order.setSswr_overage(order.getSswr_overage());
					// Overage and change amounts are taken from the incoming bill because posting
					// uses them.
					calc_order.setChange_pay(order.getChange_pay());
					
					if(!StringUtils.isEmpty(order.getChannel())) {
						// The bean is validated and compared with the cache only when the incoming
						// bill has a channel. A mismatch throws 50000 listing the differing
						// fields.
						AbstractEntityBean.validateBean(order);
											
						//校验一些订单数据是否与原订单一致(计算请求带过来的数据不是很可靠)
						if(!validateOrderMain(calc_order,order)) 
							throw new ServiceException("50000","[{0}] 订单数据与计算数据不匹配! {1}",order.getBillno(),checkOrderDataDiff(order,calc_order));	
					}
				}

				//收银明细按顺序比较
				if(order.getSell_details()!=null && order.getSell_details().size()>0) {
			        // Rows are matched by position, not by row number. An incoming row at index i
			        // merges into cached row i, or is appended if the cache is shorter.
			        validateSellDetails(order.getSell_details());
			        for(int i=0;i<order.getSell_details().size();i++) {
			        	OrderSellDetailBean sellitem=order.getSell_details().get(i);

			        	//计算数据中存在对应行时逐项合并,否则追加新行
			        	if(calc_order.getSell_details()!=null && i<calc_order.getSell_details().size()) {
			        		// The matching cached row is updated in place.
			        		OrderSellDetailBean item=calc_order.getSell_details().get(i);
			        		
			        		//进出单以第二次传递的实际数据为准(价格),其余为原单计算的结果
			        		if("0".equals(sellitem.getFlag()) && "0".equals(item.getFlag())) {
			        			// For flag "0" rows the incoming price and quantity win. The first
			        			// promotion row's quantity is kept equal to the row quantity, and
			        			// the discount is recounted.
			        			item.setPrice(sellitem.getPrice());
			        			item.setQty(sellitem.getQty());
			        			
			        			if(item.getPop_details()!=null  && item.getPop_details().size()>0)
			        				item.getPop_details().get(0).setPop_qty(item.getQty());
			        	        // After this sync, flag and item code must match, quantity to 4
			        	        // decimals and price to 2, or 50000 names the row (1-based) and
			        	        // both sale amounts.
			        	        item.countDiscount();
			        		}
			        		
			        		//如果行有效数据不一致则抛出异常
			        		if(!sellitem.getFlag().equals(item.getFlag()) ||
			        		   !sellitem.getItemcode().equals(item.getItemcode()) ||
			        		   PrecisionUtils.doubleCompare(sellitem.getQty(),item.getQty(),4)!=0 ||
			        		   PrecisionUtils.doubleCompare(sellitem.getPrice(),item.getPrice(),2)!=0) 
			        			throw new ServiceException("50000","[{0}]订单第[{1}]行商品数据({2})与计算数据({3})不匹配!",order.getBillno(),i+1,sellitem.getSale_amount(),item.getSale_amount());	
			        		
			        		//新订单带有用券分摊时以新数据为准
			        		if(sellitem.getCoupon_uses()!=null && sellitem.getCoupon_uses().size()>0) {			        						        						        				        		
			        			// Incoming coupon uses replace the cached ones. For sale orders
			        			// (invoice_type "1"), cached uses are kept when the incoming list
			        			// lacks their rownoid, or when they have no rownoid and a flag
			        			// other than "Y".
			        			List<OrderCopUsesAllotBean> notAffirm=new ArrayList<OrderCopUsesAllotBean>();
				        		//invoice_type为1时保留原行中新数据未带的或未确认的用券
					        	if(item.getCoupon_uses()!=null && item.getCoupon_uses().size()>0 && "1".equalsIgnoreCase(calc_order.getInvoice_type())) {		
									for(int k=0;k<item.getCoupon_uses().size();k++ ) {
										OrderCopUsesAllotBean use=item.getCoupon_uses().get(k);
										
										boolean isadd=false;
										String rid=use.getRownoid();
										// A cached use with a rownoid is kept only if no incoming
										// use has the same rownoid, compared without case.
										if(!StringUtils.isEmpty(rid)) {	
											isadd=true;
											for(int n=0;n<sellitem.getCoupon_uses().size();n++)
												if(rid.equalsIgnoreCase(sellitem.getCoupon_uses().get(n).getRownoid()))
													{isadd=false;break;}
										}else if(!"Y".equalsIgnoreCase(use.getFlag()))
											isadd=true;
										if(isadd)
											notAffirm.add(use);
									}								
				        		}
				        		// The row now holds the caller's list object, and kept cached uses
				        		// are added onto that same list.
				        		item.setCoupon_uses(sellitem.getCoupon_uses());
				        		if(notAffirm!=null && notAffirm.size()>0)
				        			item.getCoupon_uses().addAll(notAffirm);
			        		}                         	
			        		
			        		//AEONCOUPON类型的赠送促销规则需要单独特殊处理
			        		if(sellitem.getPop_details()!=null && sellitem.getPop_details().size()>0) {
			        			//删除老记录
			        			for(int k=0;item.getPop_details()!=null && k<item.getPop_details().size();k++) {	   
			        				// Promotion rows of one specific policy group are replaced
			        				// from the incoming row. Cached rows of that group are
			        				// removed, and every incoming row of the group is added with
			        				// the discount recounted. Other groups stay as cached.
			        				if(item.getPop_details().get(k).getPop_policy_group().equals("AEONCOUPON")) {
			        					item.getPop_details().remove(k);
			        					k--;
			        				}
			        			}
			        			//增加新记录
			        			for(int k=0;k<sellitem.getPop_details().size();k++) {	   
			        				if(sellitem.getPop_details().get(k).getPop_policy_group().equals("AEONCOUPON")) {
			        					if(item.getPop_details()==null)
			        						item.setPop_details(new ArrayList<OrderSellPopBean>());
			        					item.getPop_details().add(sellitem.getPop_details().get(k));
					        	        item.countDiscount();
			        				}
			        			}			        			
			        		}
			        		
			        		//行号也需要以新订单为准,第二次传进来的可能会少
			        		item.setRowno(i+1);
			        	}else {
			        		// An incoming row beyond the cached length is appended with its
			        		// 1-based position as row number.
			        		List<OrderSellDetailBean> items=calc_order.getSell_details();
			        		
			        		sellitem.setRowno(i+1);
			        		items.add(sellitem);
			        	}
			        }	

			        //第二次传进来的明细可能会少,删除不要
			        if(calc_order.getSell_details().size()>order.getSell_details().size()) {
			        	// Removing at index i and stepping back keeps removing the element at the
			        	// incoming length until the lists are the same size. For example, 5 cached
			        	// rows with 3 incoming removes index 3 twice.
			        	for(int i=order.getSell_details().size();i<calc_order.getSell_details().size();i++) {
			        		calc_order.getSell_details().remove(i);
			        		i--;
			        	}
			        }
				}
				
				//支付明细按rownoid比较
				if(order.getSell_payments()!=null && order.getSell_payments().size()>0) {
			        // Payments are matched by rownoid instead of position. Unmatched or
			        // rownoid-less incoming payments are appended.
			        validateSellPayments(order.getSell_payments());
			        for(int i=0;i<order.getSell_payments().size();i++) {
			        	OrderSellPayBean sellpay=order.getSell_payments().get(i);
			        	
			        	boolean lexist=false;
			        	int rowno=0;
			        	OrderSellPayBean pay=new OrderSellPayBean();
			        	if(calc_order.getSell_payments()!=null) {
				        	for (int kk=0;kk<calc_order.getSell_payments().size();kk++) {
				        		// An incoming payment without a rownoid stops the search at once,
				        		// so it is always treated as new.
				        		if(StringUtils.isEmpty(sellpay.getRownoid()))
				        			break;
				        		if(!StringUtils.isEmpty(calc_order.getSell_payments().get(kk).getRownoid()) && calc_order.getSell_payments().get(kk).getRownoid().equals(sellpay.getRownoid())) {
				        			lexist=true;							        				
				        			pay=calc_order.getSell_payments().get(kk);
				        			rowno=kk;
				        			break;
				        		}
				        		
							}
			        	}
			        	//原数据存在则需要比较项信息，不存在需要增加
			        	if(lexist) {
			        		// A matched payment must keep the same flag, paytype and paycode, or
			        		// 50000 names the incoming row (1-based).
			        		if(!sellpay.getFlag().equals(pay.getFlag()) ||
			        		   !sellpay.getPaytype().equals(pay.getPaytype()) ||
			        		   !sellpay.getPaycode().equals(pay.getPaycode())) 
			        			throw new ServiceException("50000","[{0}]订单第[{1}]行支付数据与计算数据不匹配!",order.getBillno(),i+1);
			        		
			        		//原为没有金额的支付或KH类支付,以新数据替换
			        		if(PrecisionUtils.doubleCompare(Math.abs(pay.getAmount()),0.0,2)==0 || pay.getPaytype().endsWith("KH") ) {
			        			// A cached payment with zero amount, or one whose paytype ends in
			        			// KH, is replaced by the incoming one. Otherwise amount and money
			        			// must both match to 2 decimals.
			        			calc_order.getSell_payments().set(rowno, sellpay);
			        		}else
			        			if(PrecisionUtils.doubleCompare(sellpay.getAmount(),pay.getAmount(),2)!=0 ||
			        			   PrecisionUtils.doubleCompare(sellpay.getMoney(),pay.getMoney(),2)!=0) 
			        				throw new ServiceException("50000","[{0}]订单第[{1}]行支付数据与计算数据不匹配!",order.getBillno(),i+1);	
			        	}else {
			        		List<OrderSellPayBean> pays=calc_order.getSell_payments();
			        		if(pays==null) {
			        			pays=new ArrayList<OrderSellPayBean>();
			        			calc_order.setSell_payments(pays);
			        		}
			        		pays.add(sellpay);
			        	}	
			        }
			        
	        		// After merging, all payments are renumbered from 1 in list order.
	        		int rowno=1;
			        for(OrderSellPayBean sellpay:calc_order.getSell_payments()) 
	        			sellpay.setRowno(rowno++);
				}						
			}
		}else {
			// Without a usable calculation id the incoming bill must exist, pass bean validation
			// and have at least one detail row (50004). Payments are optional.
			if(order==null)
		        throw new ServiceException("50000","订单数据为空");
			
			AbstractEntityBean.validateBean(order);

	        if(order.getSell_details()!=null && order.getSell_details().size()>0)
		        validateSellDetails(order.getSell_details());
	        else
				throw new ServiceException("50004","{0} [{1}] is empty","","sell_details");
	        
	        if(order.getSell_payments()!=null)
	        	validateSellPayments(order.getSell_payments());

			calc_order=order;			
		}
		
		// Adds payment-scope gain rules to the rows before any mode-specific exit.
		findPayScopeGainRule(calc_mode,calc_order,output);
		
		//默认没有进行过计算的赠券返回
		calc_order.setHaveprocess(null);			        
		// Previews stop here: nothing is saved, locked or cached.
		if("PRE".equalsIgnoreCase(calc_mode))
			return calc_order;
		// Saving needs a real bill number; empty or "0" throws 10000.
		if(StringUtils.isEmpty(calc_order.getBillno()) || "0".equals(calc_order.getBillno())) 
			throw new ServiceException("10000","[{0}]计算数据的订单号无效!",calc_billid);
		
		//校验数据是否完整,需要与支付匹配上
		calc_order.calcRemainderPay();
		// Unpaid balance blocks the save. For example, paid 100, overage 0 and remaining 20 throws
		// 50000 showing 100 and 20.
		if(PrecisionUtils.doubleCompare(calc_order.getRemain_pay(),0.0,2)>0)
			{
				getLogger().info("Breakpoint: "+JSON.toJSONString(calc_order));
				throw new ServiceException("50000", "[{0}]订单数据不完整,支付不足(支付:{1},剩余:{2})!", calc_order.getBillno(),PrecisionUtils.doubleConvert(calc_order.getFact_pay()-calc_order.getFact_overage()),calc_order.getRemain_pay());
			}			
		// Checks that payment allotments are consistent after the remainder has been computed.
		calc_order.validateAllotPay();
		
		boolean needcheck=true;	
		OrderMainBean existorder=null;
    	//计算端的保留流水模式下，如果交易ID不一致，则更新
    	if(getCalcConfig().isSafereversemode()) {
	    	// In safe reverse mode an order with a transaction id looks up the stored copy once.
	    	// If the ids differ, it stores the new id with an empty reverse_transid. The later
	    	// existence check reuses that lookup.
	    	if(!StringUtils.isEmpty(calc_order.getOrder_transid())) {
		    	existorder=ordersave.checkOrderBeanExist(calc_order.getEnt_id(),calc_order.getBillno(),calc_order.getMarket());
		    	if(existorder!=null && !calc_order.getOrder_transid().equals(existorder.getOrder_transid())) {
					Map<String, Object> flds = new HashMap<>();
					flds.put("order_transid", calc_order.getOrder_transid());
					flds.put("reverse_transid", "");		        
					ordersave.updateOrderFields(calc_order.getEnt_id(),calc_order.getBillno(),flds);		        
		    	}
				needcheck=false;
	    	}
    	}
    	
		//获取进程锁，防止在已经计算，或正在记账,或在后台计算时隔离状态下，再启动计算
		Object flag=OrderSceneUtils.getOrderCurrentScene(calc_order.getBillno());    				
		// A running GAIN scene means another request is gaining this bill, so the order is
		// returned marked GAIN and not saved. REVERSE-END is treated like no scene. Any other
		// scene throws 10000.
		if("GAIN".equalsIgnoreCase((String)flag)) {
			calc_order.setHaveprocess("GAIN");
			return calc_order;
		}else
			if(!StringUtils.isEmpty(flag) && !flag.toString().equalsIgnoreCase("REVERSE-END"))
				throw new ServiceException("10000","[{0}]订单已有[{1}]进程执行中,请稍后重试返券!",calc_order.getBillno(),flag);												
		// From here until return or the catch, this bill's scene is GAIN. Every exit path must
		// clear it or leave it for a thread that will.
		OrderSceneUtils.setOrderScene(calc_order.getBillno(), "GAIN");	
		try {
    		if(needcheck)
    			existorder=ordersave.checkOrderBeanExist(calc_order.getEnt_id(),calc_order.getBillno(),calc_order.getMarket());
			// An already stored order must match the main data and ought_pay to 2 decimals. If it
			// does, the scene is released and the order is returned marked GAIN, so doCalc only
			// previews it.
			if(existorder!=null) {
				//已存储的订单与现在带进来的计算数据不吻合,不允许返券
				if(!validateOrderMain(calc_order,existorder) || PrecisionUtils.doubleCompare(calc_order.getOught_pay(),existorder.getOught_pay(),2)!=0)
					throw new ServiceException("50000","[{0}]订单数据与已保存数据不匹配! {1}",calc_order.getBillno(),!validateOrderMain(calc_order,existorder)?checkOrderDataDiff(existorder,calc_order):"[ought_pay]值不匹配！");	

				//已存在数据并一致,直接回填是否单据发券状态
				OrderSceneUtils.clearOrderScene(calc_order.getBillno());
				calc_order.setHaveprocess("GAIN");
				return calc_order;
			}

			// Additional rows are rebuilt below only for draft gains, so stale ones must not be
			// saved.
			calc_order.setSell_additional(null);        
			// Status "N" is a placeholder until posting succeeds. Orders that need no gains are
			// saved as "Y".
			if(needCalcGain(calc_order)) {  
				//发券结果假设为N,一定要计算成功,否则抛出异常,这里只为状态判断用
				calc_order.setInvoice_status("N");
	        	
				//清空原赠券结果数据
				calc_order.setGainslist(null);
				for(OrderSellDetailBean sellitem:calc_order.getSell_details())
					sellitem.setCoupon_gains(null);		
					
				// In pure-async mode the full calculation, limit check and change-list build
				// happen here. Each change object is stored as the memo of a GAIN additional row,
				// for doCalc's recalculation branch to reuse.
				if(pureAsync) {
					//执行促销计算
					calcGain(calc_order,output);	
	        		
					//处理促销规则限量限次---赠送限量
					OrderMainBean ord=checkGainLimit(calc_order,calc_mode);
					if(ord!=null)
						calc_order=ord;														
							
					//可以发券了,末尾只是以memo(json)形式保存了要发券的草稿信息
				    JSONArray array=buildGainCoupon(calc_order,output);		
					if(array!=null && array.size()>0) {
				        List<OrderAdditionalBean> selladds=new ArrayList<OrderAdditionalBean>();
				        calc_order.setSell_additional(selladds);
					    for(int i=0;i<array.size();i++) {
					    	JSONObject json=array.getJSONObject(i);
					    	OrderAdditionalBean add=new OrderAdditionalBean();
					    	add.setAddkey("GAIN");
					    	add.setMemo(json.toJSONString());					    	
					    	selladds.add(add);
					    	System.out.println("memo:"+add.getMemo());
					    }
					}							
				}
			}else
				calc_order.setInvoice_status("Y");	

			//计算的结果放入缓存中保存
			if(pureAsync) {
				// The cache gets a clone under a possibly new calculation id, and the gain-finish
				// flag lets a waiting preview in doCalc stop waiting.
				calc_billid=setOrderCacheData(calc_billid,calc_order.clone(),cache_timestamp);
				OrderSceneUtils.setGainFinish(calc_order.getBillno(), "GAIN");
			}
			
			if(calc_order.getSell_payments()!=null) {
				// Each coupon use whose rownoid matches a payment takes that payment's current
				// rowno, because payments were renumbered during the merge.
				for(OrderSellPayBean pay:calc_order.getSell_payments()){
					if(StringUtils.isEmpty(pay.getRownoid()))
						continue;
					for(OrderSellDetailBean det:calc_order.getSell_details()) {
						if(det.getCoupon_uses()!=null) {
							for(OrderCopUsesAllotBean uses:det.getCoupon_uses())
								if(pay.getRownoid().equalsIgnoreCase(uses.getRownoid()))
									uses.setPay_rowno(pay.getRowno());
						}
					}
				}
			}
			// The order is saved with the draft additional rows, which are then cleared from the
			// in-memory order.
			ordersave.saveOrder(calc_order,true);
	        
			//清除可能存在的一些临时属性数据
			calc_order.setSell_additional(null);

			//处理促销规则限量限次---COLLECT限量确认
			if(needLimitCheck(calc_order,"COLLECT"))
				LimitCheckPolicy.getInstance().affirmPromotionLimit(calc_order.getEnt_id(),calc_billid,calc_order.getBillno(),calc_order.isLimit_onlyinmarket());   
			
			// The COLLECT limit confirmation runs before this return, using the calculation id
			// that may have been rewritten above.
			return calc_order;
		}catch(Exception ex) {
			// Any failure, ServiceException included, releases the scene and is rethrown as 50000
			// with the bill number, message and last nested message.
			getLogger().error(ex.getMessage(),ex);
			OrderSceneUtils.clearOrderScene(calc_order.getBillno());
			throw new ServiceException("50000","[{0}]订单保存失败！异常:{1},{2}",calc_order.getBillno(),ex.getMessage(),Utils.getLastExceptionMessage(ex));
		}
	}
	

    /**
     * Adds gain rules to each promotable row according to the configured payment types. Rules
     * found for a row are added to its pop_rules unless a rule with the same event id is already
     * there. Nothing happens when no payment types are configured or for back-original returns.
     */
    protected void findPayScopeGainRule(String calc_mode,OrderMainBean calc_order,CalcOutputBean output) throws Exception
    {
       //订单未配置支付构建规则
       if(this.getCalcConfig().getPaygain_ptype() == null || this.getCalcConfig().getPaygain_ptype().size() <= 0) return;
       
       if(isOrderBackOriginal(calc_order)) return;
           
       for(int i=0;i<calc_order.getSell_details().size();i++) {
           OrderSellDetailBean sellitem = calc_order.getSell_details().get(i);
           
           // Rows that do not take part in promotions get no rules.
           if(!isJoinPromotion(sellitem)) continue;
       
           List<EventCalcRule> itemrules = null;
           
           String policygroups = null;
            
           StringBuffer etypesb = new StringBuffer();
           
           // Special items are searched only in the groups their normal policy string lists.
           if(isSpecialItem(calc_order,sellitem)) {
                policygroups = buildNormalRulePolicyGroup(true,calc_order,sellitem,null,etypesb);
                itemrules = doSearchSpecifiedItemPopRule(calc_mode,calc_order,sellitem,calc_order.getSell_payments(),output,etypesb.toString(),policygroups.split(","));
            }else {
                policygroups = buildNormalRulePolicyGroup(false,calc_order,sellitem,null,etypesb);
                // Normal items also search the COUPONUSE and POINTUSE groups. For example, "A,B"
                // becomes "A,B,COUPONUSE,POINTUSE", and an empty string becomes
                // "COUPONUSE,POINTUSE".
                policygroups = (StringUtils.isEmpty(policygroups) ? "":policygroups+",")+"COUPONUSE,POINTUSE";
                //查询品项可参与规则集合
                itemrules = doSearchAllItemPopRuleByExclude(calc_mode,calc_order,sellitem,calc_order.getSell_payments(),output,etypesb.toString(),policygroups.split(","));
            }
            
            if(itemrules != null && itemrules.size() > 0) {
                 List<EventCalcRule> rules = sellitem.getPop_rules();
                 if(rules == null)
                     sellitem.setPop_rules(itemrules);
                 else {
                     for(EventCalcRule r : itemrules) {
                         boolean exist = false;
                         for(int j=0;j<rules.size();j++) {
                             EventCalcRule rule = rules.get(j);
                             // Event ids are compared with ==, so an existing rule with the same
                             // event id keeps its place and the new one is dropped.
                             if(rule.getItem().getEvt_id() == r.getItem().getEvt_id()) {
                                 exist = true;
                                 break;
                             }
                         }
                         if(!exist) {
                             rules.add(r);
                         }
                     }
                 }
             }
       }
    }
    
    /**
     * Loads a stored order for recalculation. The read-only modes return it at once. Other modes
     * check whether the order may be regained, adjust member and status fields, take the GAIN
     * scene unless previewing, and attach the rules the recalculation will use.
     */
    protected OrderMainBean loadGainOrder(OrderMainBean order,String calc_mode,CalcOutputBean output)
            throws Exception
    {
        // A missing bill number fails with 50004 before any store access.
        if (StringUtils.isEmpty(order.getBillno()))
        {
            throw new ServiceException("50004", "{0} [{1}] is empty",
                    new Object[]
                    {"", "billno"});
        }

        OrderSaveService orderdao = OrderSaveImpl.getInstance();

        OrderMainBean calc_order = orderdao.loadOrder(order.getEnt_id(), order.getBillno(),
                order.getMarket());
        
        // These modes need only the stored data, so no checks are made and no lock is taken.
        if("SIMPLE".equalsIgnoreCase(calc_mode) || "LOAD".equalsIgnoreCase(calc_mode) || "CLEAN".equalsIgnoreCase(calc_mode)
        		|| "SEND".equalsIgnoreCase(calc_mode)) {
        	return calc_order;
        }

        // Orders that needCalcGain rejects fail with 50000.
        if (!needCalcGain(calc_order))
        {
            throw new ServiceException("50000", "[{0}]订单无需计算返利!",
                    new Object[]
                    { order.getBillno() });
        }

        // Previews skip the status checks and the scene lock.
        if (!"PRE".equalsIgnoreCase(calc_mode))
        {
	        // 订单是否已返利
	        if( isOrderStatusNoGain(calc_order.getInvoice_status())) {
	        	//线下订单未支付时重新校验会员
        		if("OFFLINE".equals(calc_order.getConsumers_id())) {
        			// An unpaid offline-member order is validated again unless the caller sends
        			// INVALID. Member data is cleared for the search and restored afterwards, with
        			// consumers_id put back to OFFLINE.
        			if("N".equalsIgnoreCase(calc_order.getInvoice_status())  
        					&& !"INVALID".equalsIgnoreCase(order.getConsumers_id())) {
        				Map<String, Object> old_cons_data = calc_order.getConsumers_data();
        				String old_cons_type = calc_order.getConsumers_type();
        				try {
        					calc_order.setConsumers_data(null);
        					calc_order.setConsumers_type(null);
        					doSearchConsumer(calc_order);
        				}catch(ServiceException ex) {
        					// Only errors 20000 and 10000 mark validation as failed, with status
        					// "E". Other errors are ignored, and the status is kept.
        					if("20000".equals(ex.getErrorCode()) || "10000".equals(ex.getErrorCode())) {
        						calc_order.setInvoice_status("E");
        					}
        				}catch(Exception e) {
        					
        				}finally {
        					calc_order.setConsumers_data(old_cons_data);
        					calc_order.setConsumers_type(old_cons_type);
        					calc_order.setConsumers_id("OFFLINE");
        				}
        			}
    				// Failed validation moves OFFLINE into receive_person and clears the member.
    				// doCalc's offline branch relies on that marker.
    				if("E".equalsIgnoreCase(calc_order.getInvoice_status())) {
        				//会员信息验证错误
        				calc_order.setReceive_person(calc_order.getConsumers_id());
        				calc_order.setConsumers_id("");
        				calc_order.setConsumers_type("");
        			}else if("N".equalsIgnoreCase(calc_order.getInvoice_status())  
        					&& "INVALID".equalsIgnoreCase(order.getConsumers_id())) {
        				//订单退货老单返利无会员
        				calc_order.setReceive_person(calc_order.getConsumers_id());
        				calc_order.setConsumers_id("");
        				calc_order.setConsumers_type("");
        			}
        		}
        		// The caller's consumer id is dropped, so the rule lookup below uses the existing
        		// promotion rows.
        		order.setConsumers_id(null);
	        }else {
	            // An order that was already gained cannot be recalculated if it is a back-original
	            // return, or if any return (type "4") references it.
	            if(isOrderBackOriginal(calc_order)) {
	                throw new ServiceException("50000", "[{0}]是指定小票退货单,不能重算返利!",new Object[]{ order.getBillno() });
	            }
	            
	            //查询订单是否有部分退货
	            List<OrderMainBean> backlist = orderdao.getOrderHistoryByOriginal(order.getEnt_id(),order.getBillno(),"4",order.getMarket());
	            if(backlist != null && backlist.size() > 0) {
	                throw new ServiceException("50000", "[{0}]订单已部分退货,不能重算返利!",new Object[]{ order.getBillno() });
	            }
	            if( !"CANCEL".equalsIgnoreCase(order.getConsumers_id())) {
		            //检查订单是否重复计算积分
	            	boolean exist = false;
		            // Looks for existing gain allotments in the mode's groups: POINT checks "01"
		            // and "04", COUPON checks "02", and any other mode checks any non-empty group.
		            for(OrderSellDetailBean sg : calc_order.getSell_details()) {
		            	List<OrderCopGainAllotBean> gains = sg.getCoupon_gains();
		            	if(gains == null) continue;
		            	for(OrderCopGainAllotBean gain : gains) {
			            	if("POINT".equalsIgnoreCase(calc_mode)) {
			            		if(!"01".equalsIgnoreCase(gain.getCoupon_group()) && !"04".equalsIgnoreCase(gain.getCoupon_group())) continue;
			            		exist = true;
			            	}else if("COUPON".equalsIgnoreCase(calc_mode)) {
			            		if(!"02".equalsIgnoreCase(gain.getCoupon_group())) continue;
			            		exist = true;
			            	}else {
			            		if(StringUtils.isEmpty(gain.getCoupon_group())) continue;
			            		exist = true;
			            	}
			            	break;
			            }
		            	if(exist) break;
		            }
		            if(exist) {
	            		// Existing gains block recalculation unless the recalcjf config allows it.
	            		if(!getCalcConfig().getRecalcjf()) {
	            			throw new ServiceException("50000", "[{0}]订单已计算返利,不能重复计算!",new Object[]{ order.getBillno() });
	            		}
		            }else {
		            	//记录原会员ID，并将状态改为R
		            	if(StringUtils.isEmpty(calc_order.getConsumers_id())) {
		            		// With no earlier gains, the old member is saved as "id|type" in
		            		// receive_person (for example "1001|2", or "" when there was none) and
		            		// the status becomes "R".
		            		calc_order.setReceive_person("");
		            	}else {
		            		String old = calc_order.getConsumers_id()+"|"+calc_order.getConsumers_type();
		            		calc_order.setReceive_person(old);
		            	}
		            	if(!StringUtils.isEmpty(order.getConsumers_id())) {
		            		calc_order.setConsumers_id(order.getConsumers_id());
		            	}
		            	calc_order.setInvoice_status("R");
		            }
	            }else {
	            	// CANCEL undoes an "R" recalculation by restoring the member from
	            	// receive_person. For example, "1001|2" restores id 1001 and type 2. The
	            	// status is then set to "X".
	            	if("R".equalsIgnoreCase(calc_order.getInvoice_status())) {
	            		//需要还原会员ID
	            		String old = calc_order.getReceive_person();
	            		if(StringUtils.isEmpty(old)) {
	            			calc_order.setConsumers_id("");
	                		calc_order.setConsumers_type("");
	            		}else {
	            			String[] ss = old.split("\\|");
	            			if(ss.length > 0) calc_order.setConsumers_id(ss[0]);
	            			if(ss.length > 1) calc_order.setConsumers_type(ss[1]);
	            		}
	            		calc_order.setReceive_person("");
	            	}
		            //设置订单返利状态为作废
		            calc_order.setInvoice_status("X");
	            }
	        }

	        // 检查订单是否收款完成
			if (PrecisionUtils.doubleCompare(calc_order.getRemain_pay(),0.0,2) > 0)
			{
				// A stored order with an unpaid balance cannot be regained; 50000.
				getLogger().info("Breakpoint2: "+JSON.toJSONString(calc_order));
			    throw new ServiceException("50000",
			            "[{0}]订单数据不完整,支付不足!",new Object[] {calc_order.getBillno() });
			}
			
			//定时计算不判断
        	if(!"QUARTZ".equalsIgnoreCase(calc_mode) && "N".equalsIgnoreCase(calc_order.getInvoice_status())) {
        		//查询是否有定时器在执行返利业务
            	Object flag = CacheUtils.getCacheUtils().getData("QUARTZ_RUN_EVENT");
    			// A running timed gain job blocks manual regain of pending ("N") orders; the job
    			// itself passes QUARTZ and is not blocked.
    			if(!StringUtils.isEmpty(flag)) {
    				throw new ServiceException("10000","定时返利进程执行中,请稍后查看返利!",new Object[0]);
    			}
        	}
            
            //检查是否有其它进程正在处理本订单
            Object flag = OrderSceneUtils.getOrderCurrentScene(calc_order.getBillno());
			// Any existing scene for the bill blocks recalculation with 10000; unlike
			// saveGainOrder, REVERSE-END is not exempt here.
			if(!StringUtils.isEmpty(flag)){
				throw new ServiceException("10000","[{0}]订单已有[{1}]进程执行中,请稍后重试返券!", 
						new Object[] { calc_order.getBillno(),flag });
			}
			// This scene is released by doCalc's finally block, by this method's catch, or by the
			// background thread.
			OrderSceneUtils.setOrderScene(calc_order.getBillno(),"GAIN");
        }

        try
        {
        	// Work numbers always come from the request. Terminal number and operator come from it
        	// only when present.
        	calc_order.setWork_no(order.getWork_no());
        	calc_order.setWork_billid(order.getWork_billid());
        	if(!StringUtils.isEmpty(order.getTerm_no())) {
        		calc_order.setTerm_no(order.getTerm_no());
        	}
        	if(!StringUtils.isEmpty(order.getTerm_operator())) {
        		calc_order.setTerm_operator(order.getTerm_operator());
        	}
        	
            // 订单获取消费者数据
        	if(StringUtils.isEmpty(order.getConsumers_id())) {
        		//按订单已有促销明细查找返利规则
        		for(OrderSellDetailBean sellitem : calc_order.getSell_details()) {
        			// Without a new member, rules are looked up from the row's existing gain
        			// promotions. POINT keeps POINTGAIN and POINTGAINBASE, COUPON keeps
        			// COUPONGAIN, and other modes keep every gain group.
        			List<OrderSellPopBean> pops = sellitem.getPop_details();
			    	if( pops == null ) continue ;
			    	List<Long> poplist = new ArrayList<Long>();
					for( OrderSellPopBean pop : pops ) {
						if(!this.isGainEvent(pop.getPop_policy_group())) continue;
						if( "POINT".equalsIgnoreCase(calc_mode) && !"POINTGAIN".equalsIgnoreCase(pop.getPop_policy_group()) && !"POINTGAINBASE".equalsIgnoreCase(pop.getPop_policy_group())) continue;
						if( "COUPON".equalsIgnoreCase(calc_mode) && !"COUPONGAIN".equalsIgnoreCase(pop.getPop_policy_group())) continue;
						poplist.add(pop.getPop_seqno());
				    }
					if(poplist == null || poplist.size() <= 0) continue;
	        		List<EventCalcRule> itemrules = doSearchItemPopRule(calc_order,sellitem,poplist,output);
	        		// The rules are filtered again against the incoming order before they are set
	        		// on the row.
	        		ruleSecondFilter(order,itemrules);
		        	sellitem.setPop_rules(itemrules);
        		}
        	}else if( "CANCEL".equalsIgnoreCase(order.getConsumers_id())) {
        		// CANCEL removes the mode's gain promotion rows (POINT or COUPON). In any other
        		// mode nothing is removed.
        		for(OrderSellDetailBean sg : calc_order.getSell_details()) {
        			List<OrderSellPopBean> pops = sg.getPop_details();
        			if( pops == null) continue;
        			for(int i=0; i<pops.size(); i++) {
        				OrderSellPopBean pop = pops.get(i); 
        				if("POINT".equalsIgnoreCase(calc_mode) && ("POINTGAIN".equalsIgnoreCase(pop.getPop_policy_group()) || "POINTGAINBASE".equalsIgnoreCase(pop.getPop_policy_group()))) {
        					pops.remove(i);
        					i--;
        				}else if("COUPON".equalsIgnoreCase(calc_mode) && "COUPONGAIN".equalsIgnoreCase(pop.getPop_policy_group())) {
        					pops.remove(i);
        					i--;
        				}
        			}
        		}
        	}else {
        		 //查找消费者数据
	            Map<String, Object> cons_data = null;
	            try
	            {
	            	// A new member replaces the stored one and is searched; any failure becomes
	            	// 10000.
	            	calc_order.setConsumers_id(order.getConsumers_id());
	            	calc_order.setConsumers_type(order.getConsumers_type());
	            	calc_order.setConsumers_data(order.getConsumers_data());
	                cons_data = doSearchConsumer(calc_order);
	            }
	            catch (Exception ex)
	            {
	                throw new ServiceException("10000", "查找会员资料失败:{0}",
	                        new Object[]
	                        { ex.getMessage() });
	            }
	            calc_order.setConsumers_data(cons_data);
	            
	            String findmode = "RECALC";
	            List<EventCalcRule> itemrules = null;
	            for(OrderSellDetailBean sellitem : calc_order.getSell_details()) {
	            	if(!isJoinPromotion(sellitem)) continue;
	            	// Special items get no rules in COUPON mode and only POINTGAINBASE rules
	            	// otherwise.
	            	if(isSpecialItem(calc_order,sellitem)) {
				    	if("COUPON".equalsIgnoreCase(calc_mode)) {
				    		itemrules = null;
				    	}else {
				    		itemrules = doSearchSpecifiedItemPopRule(findmode,calc_order,sellitem,calc_order.getSell_payments(),output,null,"POINTGAINBASE");
				    	}
				    }else {
				    	// Normal items search COUPONGAIN for COUPON, the two point groups for
				    	// POINT, and all three otherwise.
				    	String[] group=null;
				    	if("COUPON".equalsIgnoreCase(calc_mode)) {
				    		group = new String[]{"COUPONGAIN"};
				    	}else if("POINT".equalsIgnoreCase(calc_mode)) {
				    		group = new String[]{"POINTGAINBASE","POINTGAIN"};
				    	}else {
				    		group = new String[]{"COUPONGAIN","POINTGAINBASE","POINTGAIN"};
				    	}
				    	itemrules = doSearchSpecifiedItemPopRule(findmode,calc_order,sellitem,calc_order.getSell_payments(),output,null,group);
				    }
	            	sellitem.setPop_rules(itemrules);
	            }
        	}
        }
        catch (Throwable ex)
        {
            getLogger().error(ex.getMessage(), ex);
            // The scene is cleared only where it was taken, so previews leave it alone.
            if (!"PRE".equalsIgnoreCase(calc_mode))
            {
                OrderSceneUtils.clearOrderScene(calc_order.getBillno());
            }
            throw new ServiceException("50000",
                    "[{0}]订单载入计算规则失败:{1}", new Object[]
                    { calc_order.getBillno(), ex.getMessage() });
        }
        return calc_order;
    }

    /**
     * Trims the points on sale orders so their total matches the configured point precision. The
     * difference comes off JF-type gains in group "01" in list order, and each gain's per-row
     * allotments are lowered by the same amount.
     */
    public void checkOrderPointPrecision(OrderMainBean calc_order,CalcOutputBean calc_out) {
    	// Applies only to sales with gains, and not when the point precision mode is "0".
    	if(!"1".equalsIgnoreCase(calc_order.getInvoice_type())) return;
    	if(calc_order.getGainslist() == null || calc_order.getGainslist().size() <= 0) return;
    	
    	String jfjdmode = getCalcConfig().getJfjdmodeForSale();
    	if("0".equalsIgnoreCase(jfjdmode))  return;
    	
    	double total = 0;
    	for(EventCalcGain gain : calc_order.getGainslist()) {
    		EvtResultCouponBean coprule = gain.getCoprule();
    		// Sums only gains whose pay type is "01" and whose coupon type starts with "JF".
    		if( "01".equals(coprule.getPay_type()) && !StringUtils.isEmpty(coprule.getCop_type()) && coprule.getCop_type().startsWith("JF")){
    			total = PrecisionUtils.add(total,gain.getGainje());
    		}
    	}
    	if(total <= 0) return;

    	// If calcPrecision(mode, total) gave 100 for a total of 100.6, the difference would be
    	// 0.6. A difference of zero to 2 decimals leaves everything unchanged.
    	double diff = PrecisionUtils.sub(total,CommonCalc.calcPrecision(jfjdmode,total));
    	if(PrecisionUtils.doubleCompare(diff,0.0,2) == 0) return;
    	
    	for(EventCalcGain gain : calc_order.getGainslist()) {
    		if( !"01".equals(gain.getCoprule().getPay_type()) || StringUtils.isEmpty(gain.getCoprule().getCop_type()) || !gain.getCoprule().getCop_type().startsWith("JF")) continue;
    		double cur_diff = 0;
    		// Each gain gives up at most its own amount. For example, a difference of 0.6 against
    		// gains of 0.4 and 5 takes 0.4 from the first and 0.2 from the second.
    		if(gain.getGainje() > diff) 
    			cur_diff = diff;
    		else 
    			cur_diff = gain.getGainje();
    		gain.setGainje(PrecisionUtils.sub(gain.getGainje(),cur_diff));
    		diff = PrecisionUtils.sub(diff,cur_diff);
    		// The same amount comes off the allotments whose event id and coupon type match the
    		// gain, emptying earlier rows before later ones.
    		for(OrderSellDetailBean sellitem : calc_order.getSell_details()) {
    			if(sellitem.getCoupon_gains() != null) {
    				for(int i=0;i<sellitem.getCoupon_gains().size();i++) {
    					if(sellitem.getCoupon_gains().get(i).getEvent_id() == gain.getCoprule().getEvt_id() && 
    						sellitem.getCoupon_gains().get(i).getCoupon_type().equalsIgnoreCase(gain.getCoprule().getCop_type())) {
    						if(sellitem.getCoupon_gains().get(i).getAmount() > cur_diff) {
    							sellitem.getCoupon_gains().get(i).setAmount(PrecisionUtils.sub(sellitem.getCoupon_gains().get(i).getAmount(),cur_diff));
    							cur_diff = 0;
    						}else {
    							cur_diff = PrecisionUtils.sub(cur_diff,sellitem.getCoupon_gains().get(i).getAmount());
    							sellitem.getCoupon_gains().get(i).setAmount(0.0);
    						}
    						if(cur_diff <= 0) break;
    					}
					}
    			}
    			if(cur_diff <= 0) break;
    		}
    		if(diff <= 0) break;
    	}
    }
    

    /**
     * 根据促销计算结果订单bean对象，生成变更账户json数组对象（含下发劵、积分）
     * @param calc_order 计算结果订单bean对象
     * @param calc_out 促销输出bean对象，生成时，若gain_out为空时，会初始化为空的ArrayList对象
     * @return JSONArray（变更账户json数组对象）
     * @throws Exception
     */
    public JSONArray buildGainCoupon(OrderMainBean calc_order,CalcOutputBean calc_out) throws Exception
    {
        // Returns null when there are no gains, leaving the output untouched.
        if(calc_order.getGainslist() == null || calc_order.getGainslist().size() <= 0) return null;
        List<CalcOutputCouponGainBean> gain_out = calc_out.getCoupon_gain();
        if(gain_out == null)
        {
            gain_out = new ArrayList<CalcOutputCouponGainBean>();
            calc_out.setCoupon_gain(gain_out);
        }
        JSONArray array = new JSONArray();

        // The order-level gain list is rebuilt from scratch by buildOrderGains on every call.
        calc_order.setCoupon_gains(null);

        for(EventCalcGain gain : calc_order.getGainslist())
        {
            EvtResultCouponBean coprule = gain.getCoprule();
            String account = gain.getAccount();
            double gainje = gain.getGainje();
            
            // A blank anonymous or member issuing rule defaults to "2".
            if(StringUtils.isEmpty(coprule.getCop_gain_nall())) coprule.setCop_gain_nall("2");
            if(StringUtils.isEmpty(coprule.getCop_gain_hall())) coprule.setCop_gain_hall("2");
            
            // 根据促销配置,获得下发介质
            String media = null;
            // Anonymous orders: rule "2" removes the matching allotments and skips the gain
            // completely, so it produces no change, output entry or order gain. Otherwise the
            // medium is "1".
            if(StringUtils.isEmpty(calc_order.getConsumers_id()))
            {
                // 是否会员下发
                if("2".equals(coprule.getCop_gain_nall()))
                {
                    // 说明不允许匿名会员下发劵,需删除分配的劵
                    // 处理赠送劵分摊信息
                    for(OrderSellDetailBean sellitem : calc_order.getSell_details())
                    {
                        if(sellitem.getCoupon_gains() == null) continue;
                        
                        for(int i = 0; i < sellitem.getCoupon_gains().size(); i++)
                        {
                            if(sellitem.getCoupon_gains().get(i).getEvent_id() == coprule.getEvt_id() &&
                               sellitem.getCoupon_gains().get(i).getCoupon_type().equalsIgnoreCase(coprule.getCop_type()))
                            {
                                sellitem.getCoupon_gains().remove(i);
                                i--;
                                continue;
                            }
                        }
                    }
                    // Skips the change object, the output entry and the order gain for this rule.
                    continue;
                }
                else
                {
                    // 线下会员下发
                    media = "1";
                }
            }
            else
            {
                // 检查线上是否下发注册会员
                if("1".equals(coprule.getCop_gain_hall()) || "3".equals(coprule.getCop_gain_hall()))
                {
                    // 说明允许线上注册会员下发劵
                    media = "1";
                }
                else
                {
                    // 按线上劵下发
                    media = "2";
                }
            }
            // 如果是纸质劵，则按线下模式下发
            if("0".equals(coprule.getResulttype()))
            {
                // Paper coupons (result type "0") always use medium "0". For example, a member
                // order with member rule "2" gets medium "2", unless the coupon is paper.
                media = "0";
            }
            
            // 生成劵
            JSONObject json = buildSingleParam(calc_order,coprule,media,account,gainje);

            // 非纸质劵且金额大于0时才加入账户变更
            if(!"0".equals(coprule.getResulttype()) && gainje > 0d)
            {
                // Only non-paper gains with a positive amount are posted to accounts; paper and
                // zero gains still appear in the output.
                array.add(json);
            }
            
            // 构建返回数据结构（抵用券下发结果）
            CalcOutputCouponGainBean copgain = new CalcOutputCouponGainBean();
            copgain.setCoupon_group(json.getString("group_id"));
            copgain.setCoupon_type(json.getString("type_id"));
            copgain.setCoupon_class(coprule.getPay_code());
            copgain.setCoupon_name(coprule.getPay_name());
            copgain.setMedia(media);
            // A missing account shows as "0".
            copgain.setAccount(StringUtils.isEmpty(account) ? "0" : account);
            // Sales report the amount as posted. Any other invoice type reports it negated, so 10
            // becomes -10.
            if("1".equalsIgnoreCase(calc_order.getInvoice_type()))
            {
                // 销售
                copgain.setAmount(json.getDouble("amount"));
            }
            else
            {
                // 退货
                copgain.setAmount(json.getDouble("amount")*-1);
            }
            copgain.setFace_value(json.getDouble("face_value"));
            copgain.setEff_date(json.getString("min_date"));
            copgain.setExp_date(json.getString("max_date"));
            copgain.setGain_event_id(coprule.getEvt_id());
            copgain.setGain_policy_id(coprule.getPolicy_id());
            
            // 使用互斥描述,使用说明,激活
            if(!StringUtils.isEmpty(gain.getGaindesc())) copgain.setDescribe(gain.getGaindesc());
            else copgain.setDescribe(coprule.getUse_mutex());            
            if(!StringUtils.isEmpty(coprule.getMemo())) copgain.setUsedesc(coprule.getMemo());
            // 非纸质劵查询劵的使用明细
            Map<String,Object> map = null;
            // Usage details are looked up only for non-paper coupons.
            if(!"0".equals(coprule.getResulttype())) map = getGainCouponInfo(calc_order.getEnt_id(),json.getString("group_id"),json.getString("type_id"));
            if(map != null && map.containsKey("detail_usage_desc")) copgain.setDetail_usage_desc(String.valueOf(map.get("detail_usage_desc")));
            if(map != null && map.containsKey("detail_usage_rule")) copgain.setDetail_usage_rule(String.valueOf(map.get("detail_usage_rule")));

            // 激活方式->已发新增签收后激活的描述
            if(StringUtils.isEmpty(json.getString("min_date")))
            {
                // Without a start date the coupon is activated later. A note about activation
                // after the order is signed for is appended, with the day count when delay_days is
                // positive.
                String msg = copgain.getDescribe();

                if(json.containsKey("delay_days") && json.getIntValue("delay_days") > 0)
                {
                    // 非消费激活，按天延迟
                    copgain.setDescribe(msg + ";"+"在订单签收后"+json.getIntValue("delay_days")+"天激活才生效!");
                }
                else
                {
                    // 非消费激活
                    copgain.setDescribe(msg + ";"+"在订单签收后激活才生效!");
                }
            }
            
            // Each gain goes to the output and, through buildOrderGains, to the order's own gain
            // list.
            gain_out.add(copgain);
            // 添加带有分摊写入的返劵列表
            buildOrderGains(calc_order,copgain);
        }
        return array;
    }
    
    /**
     * Appends a copy of one output gain (group, type, name, class, account, event, policy, values,
     * dates, medium) to the order's coupon_gains, creating the list on first use.
     */
    private void buildOrderGains(OrderMainBean calc_order,CalcOutputCouponGainBean gain_out) throws Exception
    {
        List<OrderCopGainsBean> gains = calc_order.getCoupon_gains();
        
        if(gains == null)
        {
            gains = new ArrayList<OrderCopGainsBean>();
            calc_order.setCoupon_gains(gains);
        }
        
        OrderCopGainsBean gain = new OrderCopGainsBean();
        gain.setCoupon_group(gain_out.getCoupon_group());
        gain.setCoupon_type(gain_out.getCoupon_type());
        gain.setCoupon_name(gain_out.getCoupon_name());
        gain.setCoupon_class(gain_out.getCoupon_class());
        gain.setCoupon_account(gain_out.getAccount());
        gain.setEvent_id(gain_out.getGain_event_id());
        gain.setPolicy_id(gain_out.getGain_policy_id());
        gain.setFace_value(gain_out.getFace_value());
        gain.setAmount(gain_out.getAmount());
        gain.setDescribe(gain_out.getDescribe());
        gain.setEff_date(gain_out.getEff_date());
        gain.setExp_date(gain_out.getExp_date());
        gain.setMedia(gain_out.getMedia());
        
        gains.add(gain);
    }

    /***
     * 生成变更账户时需要的单个抵用券(含积分)json对象
     * @param order
     * @param coprule
     * @param media
     * @param account
     * @param je
     * @return
     * @throws Exception
     */
    protected JSONObject buildSingleParam(OrderMainBean order,EvtResultCouponBean coprule,String media,String account,double je) throws Exception
    {
        // Builds one account-change object for a gain, in the field names the account service
        // uses, including member, order totals, rule ids, validity dates and activation settings.
        SimpleDateFormat datefmt = new SimpleDateFormat("yyyy-MM-dd");

        // This transaction number is replaced again in gainCoupon before posting. The account
        // mapping there matches on the replaced value.
        long trans_no = UniqueID.getUniqueID();

        JSONObject param = new JSONObject();

        // 会员
        param.put("cid","1".equals(media) ? "0" : order.getConsumers_id());
        // Medium "1" posts under member "0" instead of the order's member. Sales use trans_type
        // "01", everything else "02".
        param.put("trans_type","1".equals(order.getInvoice_type()) ? "01" : "02");
        param.put("trans_no",trans_no);
        // Requires at least one detail row; the first row's management unit stands for the
        // company.
        param.put("corp_id",order.getSell_details().get(0).getMana_unit());
        param.put("bu_id",order.getMarket());
        param.put("term_id",order.getTerm_no());
        // Without a terminal operator, the member id is recorded as the operator.
        param.put("term_operator",StringUtils.isEmpty(order.getTerm_operator()) ? order.getConsumers_id() : order.getTerm_operator());
        param.put("inv_no",order.getTerm_invoiceno());
        param.put("order_no",order.getBillno());
        param.put("order_ought_total",order.getOught_total());
        param.put("order_ought_discount",order.getOught_discount());
        param.put("order_ought_pay",order.getOught_pay());
        // Requires a sale_date; dates are formatted as yyyy-MM-dd.
        param.put("occur_date",datefmt.format(order.getSale_date()));
        param.put("group_id", coprule.getPay_type());
        param.put("type_id",coprule.getCop_type());
        param.put("paycode",coprule.getPay_code());
        param.put("amount",je);
        param.put("media",media);
        // A valid account posts the amount as face value. Points and cash coupons post account "0"
        // with face value 0.
        if(isValidAccount(account))
        {
            param.put("accnt_no",account);
            param.put("face_value",je);
        }
        else
        {
         // 积分，现金券
            param.put("accnt_no","0");
            param.put("face_value",0);
        }
        
        // 考虑下发现金券时，根据系统参数配置特殊处理。视同线上劵下发,accnt_no置0,发放渠道标识置2
        // 1、accnt_no置0 2、media置2
        if(isValidAccount(account) && CouponUseBase.isPaperBalanceCoupon(account,getCalcConfig()))
        {
            // A paper balance coupon is sent as an online coupon: account "0", the coupon account
            // as member, and medium "2".
            param.put("accnt_no","0");
            param.put("cid", account);
            param.put("media","2");
        }
        param.put("getevtscd",coprule.getEvt_scd());
        param.put("getevtid",coprule.getEvt_id());
        param.put("getruleid",coprule.getPolicy_id());
        param.put("evt_scd",coprule.getGain_use_evt_scd());
        param.put("evt_id", coprule.getGain_use_evt_id());
        param.put("use_scope", coprule.getGain_use_scope());
        // Falls back to the bill number for work_no and to the invoice type for occur_billid.
        param.put("work_no", StringUtils.isEmpty(order.getWork_no()) ? order.getBillno() : order.getWork_no());
        param.put("occur_billid", StringUtils.isEmpty(order.getWork_billid()) ? order.getInvoice_type() : order.getWork_billid());
        Map<String,String> datemap = GainCouponPolicy.calcCouponValidityDate(order,coprule);
        param.put("min_date",datemap.get("eff_date"));
        param.put("max_date",datemap.get("exp_date"));
        // issue_date is set to the sale date only when a start date was calculated.
        if(!StringUtils.isEmpty(param.get("min_date")))
        {
            param.put("issue_date",datefmt.format(order.getSale_date()));
        }
        else
        {
        	param.put("issue_date","");
        }
        // 激活天数
        param.put("delay_days",coprule.getGain_days());
        
        // 参数配置有效设置
        param.put("validity_mode",coprule.getValidity_mode());
        param.put("validity_days",coprule.getValidity_days());
        param.put("gain_time_type",coprule.getGain_time_type());

        // Orders that are not cash-on-delivery, when the config does not need activation, are
        // activated on consumption if any ZXZF payment has positive money. Cash-on-delivery
        // orders, or all orders when the config needs activation, activate on sign-for (type "1"),
        // and delay_days is -1 when there is no start date.
        if(!"Y".equalsIgnoreCase(order.getCodpay()) && !"Y".equalsIgnoreCase(getCalcConfig().getGainneedactive()))
        {
            if (order.getSell_payments() != null)
            {
                for(OrderSellPayBean pay : order.getSell_payments())
                {
                    if("ZXZF".equalsIgnoreCase(pay.getPaytype()) && pay.getMoney() > 0d)
                    {
                        // 在线支付的,设置消费激活
                        param.put("gain_time_type","2");
                        param.put("issue_date", "");
                        break;
                    }
                }
            }
        }
        else
        {
            // 货到付款的劵在签收激活
            if(StringUtils.isEmpty(param.get("min_date"))) param.put("delay_days",-1);
            // 设置订单签收激活
            param.put("gain_time_type","1");
            param.put("issue_date", "");


        }

        // 设置返利状态
        param.put("isrebate",coprule.getPot_isrebate());
        // 设置积分过期转换模式
        param.put("expire_mode",coprule.getPot_expiremode());
        
        // Every change is sent with op "01".
        param.put("op", "01"); 
        
        return param;
    }

    /**
     * 先按订单冲正已下发的账户数据，再重新下发账户变更（积分可走扩展积分服务）
     * @param order 订单对象
     * @param calc_out 促销返回信息对象,可为空
     * @param array 账户变更json数组对象
     * @param gaingroups 冲正的账户类型
     * @return
     * @throws Exception
     */
    protected boolean gainCoupon(OrderMainBean order,CalcOutputBean calc_out,JSONArray array,String[] gaingroups) throws Exception
    {
        // Reverses everything the order posted, limited to gaingroups when given, then posts the
        // new list. Point entries go to an extension point service when one is configured. Account
        // numbers returned by the account service are copied into the output and allotments.
        // Returns true or throws.
        String offline = "OFFLINE";
        // Offline members with a card number are searched again by card, and a failed search
        // throws 50000 before any posting.
        if(offline.equalsIgnoreCase(order.getConsumers_id()) && !StringUtils.isEmpty(order.getConsumers_cardno()))
        {
            // 线下会员按卡号重新认证
            order.setConsumers_data(null);
            order.setConsumers_type(null);
            Map<String,Object> cons_data = doSearchConsumer(order);
            if(cons_data == null)
            {
                throw new ServiceException("50000","[{0}]订单会员信息[{1}]认证失败!",new Object[]{order.getBillno(),order.getConsumers_cardno()});
            }
            order.setConsumers_data(cons_data);
        }

        // 去掉VALIDAMT类型，去掉后为空则无需处理
        boolean remove = false;
        // VALIDAMT entries are removed before posting. If the list started non-empty and is now
        // empty, nothing is reversed. For example, a list holding only one VALIDAMT entry returns
        // true at once.
        for(int i = 0; array != null && i < array.size(); i++)
        {
            remove = true;
            if("VALIDAMT".equalsIgnoreCase(array.getJSONObject(i).getString("group_id")))
            {
                array.remove(i);
                i--;
            }
        }
        // A null list does not return here, so the reversal below still runs. Rollback callers
        // rely on this.
        if(remove && array.size() <= 0) return true;

        // 按订单冲正
        SimpleDateFormat datefmt = new SimpleDateFormat("yyyy-MM-dd");
        JSONObject param = new JSONObject();
        param.put("channel_id",order.getChannel());
        param.put("order_no",order.getBillno());
        param.put("occur_date",datefmt.format(order.getSale_date()));
        param.put("cid",order.getConsumers_id());
        param.put("invoice_type",order.getInvoice_type());
        // The company comes from the first detail row, or from the order when there are no rows.
        param.put("corp_id",order.getSell_details() != null && order.getSell_details().size() > 0 ? order.getSell_details().get(0).getMana_unit() : order.getMana_unit());
        param.put("market",order.getMarket());
        if(!StringUtils.isEmpty(order.getTerm_operator())) param.put("user_id",order.getTerm_operator());
        if(!StringUtils.isEmpty(order.getOrder_transid())) param.put("trans_id",order.getOrder_transid());
        param.put("op","01");
        param.put("memo","只冲正订单返利OP");
        // Groups are joined with commas, so {"01","04","06"} becomes "01,04,06".
        if(gaingroups != null && gaingroups.length > 0)
        {
            StringBuffer sb = new StringBuffer();
            for(int i = 0; i < gaingroups.length; i++)
            {
                sb.append(gaingroups[i] + ",");
            }
            sb.setLength(sb.length() - 1);
            param.put("group_id",sb.toString());
        }
        String reverseparamstr = param.toJSONString();
        getLogger().info(RestserviceEvent.OCM_ACCNT.ORDERREVERSE.getKey() + ": " + reverseparamstr);
        if(calc_out != null) calc_out.addPopLose("返券冲正数据:{0}",reverseparamstr);
        // The reversal always runs before the new change, so each call replaces the order's
        // earlier postings rather than adding to them.
        AccntAccessImpl.getInstance().reversebyorder(order.getEnt_id(),reverseparamstr);

        // 线下会员替换为认证后的会员,并重新生成事务号
        for(int i = 0; array != null && i < array.size(); i++)
        {
            // Drafts addressed to OFFLINE go to the authenticated member, or are dropped when
            // there is no card number. Every entry gets a fresh transaction number.
            if(offline.equalsIgnoreCase(array.getJSONObject(i).getString("cid")))
            {
                if(StringUtils.isEmpty(order.getConsumers_cardno()))
                {
                    array.remove(i);
                    i--;
                    continue;
                }
                array.getJSONObject(i).put("cid",order.getConsumers_id());
            }
            array.getJSONObject(i).put("trans_no",UniqueID.getUniqueID());
        }

        // 配置了积分服务时,积分走积分服务
        if(!StringUtils.isEmpty(getCalcConfig().getPointService()))
        {
            JSONArray pointarray = null;
            for(int i = 0; array != null && i < array.size(); i++)
            {
                JSONObject json = array.getJSONObject(i);
                // Point entries (group "01") are moved to a separate list when a point service is
                // configured, and the reversal parameters are sent to that service too.
                if("01".equals(json.get("group_id")))
                {
                    if(pointarray == null) pointarray = new JSONArray();
                    pointarray.add(json);
                    array.remove(i);
                    i--;
                }
            }
            if(pointarray != null && pointarray.size() > 0)
            {
                ExtPointService svr = SpringBeanFactory.getBean(getCalcConfig().getPointService(),ExtPointService.class);
                svr.orderreverse(getCalcConfig().getPointService(),order,JSON.parseObject(reverseparamstr));
                svr.change(getCalcConfig().getPointService(),order,pointarray);
            }
        }

        // 账户变更
        if(array != null && array.size() > 0)
        {
            // The remaining entries are sent in one change request, with the order's transaction
            // id when present.
            JSONObject json = new JSONObject();
            if(!StringUtils.isEmpty(order.getOrder_transid())) json.put("trans_id",order.getOrder_transid());
            json.put("channel_id",order.getChannel());
            json.put("cust_accnt_changes",array);
            String paramstr = json.toJSONString();
            getLogger().info(RestserviceEvent.OCM_ACCNT.CHANGE.getKey() + ": " + paramstr);
            if(calc_out != null) calc_out.addPopLose("账户增减数据:{0}",paramstr);
            ServiceResponse response1 = AccntAccessImpl.getInstance().change(order.getEnt_id(),paramstr);
            Object obj = response1.getData();
            // When the service returns an array, each returned account number replaces the old
            // one. The old entry is found by trans_no or transno, or by position when neither is
            // present.
            if(obj != null && obj instanceof JSONArray)
            {
                // 用账户中心返回的账号替换原账号
                List<CalcOutputCouponGainBean> gain_out = calc_out != null ? calc_out.getCoupon_gain() : null;
                JSONArray oldarray = array;
                array = (JSONArray) obj;
                for(int i = 0; i < array.size(); i++)
                {
                    json = array.getJSONObject(i);
                    if(json != null && json.containsKey("accnt_no") && isValidAccount(json.getString("accnt_no")))
                    {
                        String newno = json.getString("accnt_no");
                        String oldno = null;
                        if(json.containsKey("trans_no") || json.containsKey("transno"))
                        {
                            String retno = json.containsKey("trans_no") ? json.getString("trans_no") : json.getString("transno");
                            for(int j = 0; j < oldarray.size(); j++)
                            {
                                if(retno.equalsIgnoreCase(oldarray.getJSONObject(j).getString("trans_no")))
                                {
                                    oldno = oldarray.getJSONObject(j).getString("accnt_no");
                                    break;
                                }
                            }
                        }
                        else if(i < oldarray.size())
                        {
                            oldno = oldarray.getJSONObject(i).getString("accnt_no");
                        }
                        // The new number replaces every output gain and every row allotment that
                        // carried the old account number, compared without case.
                        if(!StringUtils.isEmpty(oldno))
                        {
                            if(gain_out != null)
                            {
                                for(CalcOutputCouponGainBean go : gain_out)
                                {
                                    if(oldno.equalsIgnoreCase(go.getAccount())) go.setAccount(newno);
                                }
                            }
                            for(OrderSellDetailBean sell : order.getSell_details())
                            {
                                List<OrderCopGainAllotBean> allots = sell.getCoupon_gains();
                                if(allots == null) continue;
                                for(OrderCopGainAllotBean allot : allots)
                                {
                                    if(oldno.equalsIgnoreCase(allot.getCoupon_account())) allot.setCoupon_account(newno);
                                }
                            }
                        }
                    }
                }
            }
        }
        return true;
    }

    /****
     * 按传入的订单重新计算促销
     * @param session
     * @param jsonparam
     * @return
     * @throws Exception
     */
    public ServiceResponse recalc(ServiceSession session, JSONObject jsonparam) throws Exception 
    {
        // Runs doCalc in RECALC mode on the given bill. The bill may be under bill_detail or form
        // the top-level object.
        try
        {
            if(session == null)
            {
                return ServiceResponse.buildFailure(session,"50001"); 
            }
            if(StringUtils.isEmpty(jsonparam))
            {
                return ServiceResponse.buildFailure(session,"50003"); 
            }
            String calc_mode = DataUtils.getJsonData(jsonparam, "calc_mode", false, null);
            String calc_billid = DataUtils.getJsonData(jsonparam, "calc_billid", false, null);

            // A non-empty calc_mode is passed as calc_billid, which doCalc swaps back into
            // calc_mode. For example, calc_mode "SEND|10" with billno ALL resends orders unsent
            // for 10 minutes.
            if(!StringUtils.isEmpty(calc_mode)) calc_billid = calc_mode;
             
            // 构建计算订单bean对象
            OrderMainBean ordermain = null;
            if(jsonparam.containsKey("bill_detail"))
            {
                ordermain= StorageUtils.parseBeanObject((JSONObject)jsonparam.get("bill_detail"), OrderMainBean.class);
            }
            else
            {
                ordermain = StorageUtils.parseBeanObject(jsonparam,OrderMainBean.class);
            }
            // 设置企业编码
            ordermain.setEnt_id(session.getEnt_id());

            ServiceResponse response = ServiceResponse.buildSuccess(null);
            // The output is assumed non-null, because none of the RECALC branches of doCalc return
            // null.
            CalcOutputBean out = doCalc("RECALC",calc_billid,ordermain,response);
            response.setData(out.pushPopLose(response));
            
            return response;
        }
        catch(ServiceException ex)
        {
            getLogger().error(ex.getMessage(),ex);
    		return ServiceResponse.buildFailure(session,ex.getErrorCode(),ex.getMessage(),ex.getErrorArgs());
        }
    }



    /**
     * Validates and saves an exchange document against its original order. For an exchange return,
     * it checks and records the returned quantities against the original sale. For an exchange
     * sale, it spreads the returned quantities over the new rows. It then settles the member and,
     * unless previewing, saves the order with status "Y".
     */
    public CalcOutputBean doExchange(String calc_mode,String calc_billid,OrderMainBean order,ServiceResponse response) throws Exception {
		
		// A missing sale date defaults to now, before bean validation.
		if(StringUtils.isEmpty(order.getSale_date())) order.setSale_date(new Date());

		AbstractEntityBean.validateBean(order);
		
		if(order.getSell_details() == null || order.getSell_details().size() <= 0) throw new ServiceException("50004","{0} [{1}] is empty",new Object[]{"","sell_details"});
		
		/** 校验明细有效性 **/
		validateSellDetails(order.getSell_details());
			
		/** 校验支付有效性 **/
		if(order.getSell_payments() != null) validateSellPayments(order.getSell_payments());

		// A usable bill number is required; empty or "0" throws 10000.
		if(StringUtils.isEmpty(order.getBillno()) || "0".equals(order.getBillno())){
			throw new ServiceException("10000","订单号无效!",new Object[0]);
		}
		
		/** 校验商品原单信息 **/
		String oribillno = null;
		int rowno = 1;
		// Every row must name an original bill and a positive original row, and all rows must name
		// the same original bill.
		for(OrderSellDetailBean sellitem : order.getSell_details()) {
			if(StringUtils.isEmpty(sellitem.getOriginal_billno()) || sellitem.getOriginal_rowno() <= 0) {
				throw new ServiceException("50000","[{0}]订单第[{1}]行商品没有指定原单号或行号",
						new Object[]{order.getBillno(),rowno});
			}
			if(!StringUtils.isEmpty(oribillno) && !oribillno.equalsIgnoreCase(sellitem.getOriginal_billno())) {
				throw new ServiceException("50000","只能换货同一订单的商品",new Object[]{rowno});
			}
			oribillno = sellitem.getOriginal_billno();
			rowno++;
		}
		
		OrderSaveService ordersave = SpringBeanFactory.getBean("OrderSave",OrderSaveService.class);
		
		// 判断是否只走本地数据库
		boolean noexisterr = true;
		// When the remote exchange service is configured, the local lookup is made with noexisterr
		// false, so a missing original returns null instead of failing.
		if(!StringUtils.isEmpty(RestClientUtils.getRestUtils().queryServiceURI("omp.coupongain.chkexchange"))) noexisterr = false;
		
		// 总是先读取本地数据库
		OrderMainBean calc_order = ordersave.loadOrder(order.getEnt_id(), oribillno, noexisterr,order.getMarket());

		// Without a local original, the remote service calculates the order as PRE and its
		// bill_detail replaces the order. The local quantity checks are skipped in that case.
		if(calc_order == null) {
			try {
				JSONObject param = new JSONObject();
				param.put("calc_mode", "PRE");
				param.put("bill_detail", order);
				String paramstr = param.toJSONString();
				ServiceResponse resp = RestClientUtils.getRestUtils().sendRequest(order.getEnt_id(), "omp.coupongain.chkexchange", paramstr);
				JSONObject json = (JSONObject) resp.getData();
				if(json == null || !json.containsKey("bill_detail") ) {
					throw new ServiceException("50000","响应数据无效:{0}",new Object[]{resp.getData()});
				}else {
					order = json.getObject("bill_detail", OrderMainBean.class);
				}
			}catch(Exception ex) {
				throw new ServiceException("50000","中台查找换货原单失败:{0}",new Object[]{ex.getMessage()});
			}
		}else {
			/** 检查原销售单是否已取消 **/
			if(isOrderStatusCancel(calc_order.getInvoice_status())) {
				// A cancelled original cannot be exchanged.
				throw new ServiceException("50000","[{0}]原销售单已取消!",new Object[]{oribillno});
			}
			// Any invoice type other than "1" is an exchange return, whose original must be a
			// sale.
			if(!"1".equalsIgnoreCase(order.getInvoice_type())){
				if(!"1".equals(calc_order.getInvoice_type())) {
					throw new ServiceException("50000","[{0}]换退单指定的原单[{1}]不是销售单!",new Object[]{order.getBillno(),oribillno});
				}
				/** 退单的原始销售单和当前销售单的原始销售单必须一致 **/
				if(StringUtils.isEmpty(calc_order.getExchange_salebillno())) {
					// When the original is a plain sale, the return's original sale number must
					// equal the rows' original bill. Otherwise it must equal the original's own
					// original sale number.
					if(!order.getExchange_salebillno().equalsIgnoreCase(oribillno)) {
						throw new ServiceException("50000","[{0}]换退单的原始销售单号[{1}]和商品行原单号不一致!",new Object[]{order.getBillno(),order.getExchange_salebillno()});
					}
				} else {
					if(!order.getExchange_salebillno().equalsIgnoreCase(calc_order.getExchange_salebillno())) {
						throw new ServiceException("50000","[{0}]换退单的原始销售单号[{1}]和换销原始单号不一致!",new Object[]{order.getBillno(),order.getExchange_salebillno()});
					}
				}
				order.setOriginal_billno(oribillno);
				
				/** 在调整之前先把销售单商品的数量备份一下 **/
				for(OrderSellDetailBean sellitem : calc_order.getSell_details()) {
					// The original quantity of each row is kept in its original_billno field. The
					// ratios used later need the quantity before this method lowers it.
					sellitem.setOriginal_billno(String.valueOf(sellitem.getQty()));
				}

				/** 查找原销售单的所有退货单历史 **/
				List<OrderMainBean> back_list = ordersave.getOrderHistoryByOriginal(order.getEnt_id(),oribillno,"4",order.getMarket());
				/** 如果有退货单曾经退过商品,则扣掉之前的退过的 **/
				if(back_list != null && back_list.size() > 0) {
					// Quantities already taken back by earlier returns are subtracted, matched by
					// original row and item code. For example, 5 sold with 2 already returned
					// leaves 3.
					for(OrderMainBean ord : back_list) {
						for(OrderSellDetailBean item : ord.getSell_details()) {
							for(OrderSellDetailBean sellitem : calc_order.getSell_details()) {
								if(item.getOriginal_rowno() == sellitem.getRowno() && item.getItemcode().equals(sellitem.getItemcode())) {
									double qty = PrecisionUtils.doubleConvert(sellitem.getQty() - item.getQty(), 4);
									sellitem.setQty(qty);
								}
							}
						}
					}
				}
				
				/** 检查销售单数量是否足够换货 **/
				for(OrderSellDetailBean backitem : order.getSell_details()) {
					int i = 0;
					for(; i < calc_order.getSell_details().size(); i++) {
						OrderSellDetailBean sellitem = calc_order.getSell_details().get(i);
						if(backitem.getOriginal_rowno() == sellitem.getRowno()) {
							// The original row is found by row number and must have the same item
							// code or unit code, or the request fails.
							if(backitem.getItemcode().equals(sellitem.getItemcode()) || backitem.getItemcode().equals(sellitem.getUnitcode())){
								break;
							}else{
								throw new ServiceException("50000","行[{0}]商品[{1}]与原单行[{2}]商品不匹配!",new Object[]{backitem.getRowno(),backitem.getItemcode(),backitem.getOriginal_rowno()});
							}
						}
					}
					if(i >= calc_order.getSell_details().size()) {
						throw new ServiceException("50000","行[{0}]商品[{1}]不是原单的商品!",new Object[]{backitem.getRowno(),backitem.getItemcode()});
					}
					OrderSellDetailBean sellitem = calc_order.getSell_details().get(i);
					if(sellitem.getQty() <= 0.00d) {
						throw new ServiceException("50000","行[{0}]商品[{1}]的原单数量已全部退完!",new Object[]{backitem.getRowno(),backitem.getItemcode()});
					}
					// More than what is left fails. For example, 3 left and 4 requested throws,
					// naming the 3.
					if(PrecisionUtils.doubleCompare(sellitem.getQty(), backitem.getQty(), 4) < 0) {
						throw new ServiceException("50000","行[{0}]商品[{1}]的原单数量只剩[{2}]不够本次换退!",new Object[]{backitem.getRowno(),backitem.getItemcode(),sellitem.getQty()});
					}
					double qty = PrecisionUtils.doubleConvert(sellitem.getQty() - backitem.getQty(), 4);
					sellitem.setQty(qty);
					
					// 记录换退商品与原始销售行的数量对应关系
					if(StringUtils.isEmpty(calc_order.getExchange_salebillno())) {
						// A plain original maps the original row number to the returned quantity,
						// item and unit, for example {"2":{"qty":1,...}}.
						JSONObject json = new JSONObject();
						JSONObject orij = new JSONObject();
						orij.put("qty", backitem.getQty());
						orij.put("itemcode", backitem.getItemcode());
						orij.put("unitcode", backitem.getUnitcode());
						json.put(backitem.getOriginal_rowno()+"", orij);
						backitem.setExchange_salerowno(json.toJSONString());
					}else {
						JSONObject json = new JSONObject();
						// When the original was itself an exchange sale, each mapped quantity is
						// scaled by returned quantity over the backed-up quantity. For example, a
						// mapping of 2 on a row of 4 with 1 returned gives 0.5.
						JSONObject oj = JSONObject.parseObject(sellitem.getExchange_salerowno());
						for(String key : oj.keySet()) {
							JSONObject ojn = oj.getJSONObject(key);
							JSONObject orij = new JSONObject();
							orij.put("qty", PrecisionUtils.doubleConvert(ojn.getDoubleValue("qty") / Double.parseDouble(sellitem.getOriginal_billno()) * backitem.getQty(),4));
							orij.put("itemcode", ojn.getString("itemcode"));
							orij.put("unitcode", ojn.getString("unitcode"));		
							json.put(key, orij);
						}
						backitem.setExchange_salerowno(json.toJSONString());
					}

					// The return row copies the original row's stock, organisation, price and tag
					// fields so it is valued like the original.
					backitem.setFlag(sellitem.getFlag());
					backitem.setMana_unit(sellitem.getMana_unit());
					backitem.setMarket(sellitem.getMarket());
					backitem.setItemcode(sellitem.getItemcode());
					backitem.setBarcode(sellitem.getBarcode());
					backitem.setUnitcode(sellitem.getUnitcode());
					backitem.setFactor(sellitem.getFactor());
					backitem.setGz(sellitem.getGz());
					// 专柜信息与原销售单保持一致
					backitem.setCounter(sellitem.getCounter());
					backitem.setBrand(sellitem.getBrand());
					backitem.setCategory(sellitem.getCategory());
					backitem.setSupplier(sellitem.getSupplier());
					backitem.setContract(sellitem.getContract());
					backitem.setPoptag(sellitem.getPoptag());
					backitem.setKlm(sellitem.getKlm());			
					backitem.setPrice(sellitem.getPrice());

					// 优惠金额按换退数量分摊
					backitem.setPop_details(null);
					// Only promotion rows with mode "0" are carried over, with the discount scaled
					// per unit. For example, 30 over 3 units returning 1 gives 10.
					List<OrderSellPopBean> pops = sellitem.getPop_details();
					if(pops != null) {
						List<OrderSellPopBean> backpops = new ArrayList<OrderSellPopBean>();
						backitem.setPop_details(backpops);
						for(OrderSellPopBean pop : pops) {
							if("0".equals(pop.getPop_mode())) {
								double amount = pop.getDiscount_amount();
								double sl = PrecisionUtils.doubleConvert(Double.parseDouble(sellitem.getOriginal_billno()),4);
								OrderSellPopBean backpop = (OrderSellPopBean)pop.clone();
								backpop.setDiscount_amount(PrecisionUtils.doubleConvert(amount / sl * backitem.getQty(),2));
								backpops.add(backpop);
							}
						}
					}
					backitem.countDiscount();
				}
				// The remainder is recomputed after prices and discounts change.
				order.calcRemainderPay();
	        }else {
	        	/** 换销单的原始销售单必然是换退单 **/
	        	if(!"4".equalsIgnoreCase(calc_order.getInvoice_type()) || StringUtils.isEmpty(calc_order.getExchange_salebillno()) ) {
	        		// An exchange sale must point to an exchange return, and both must name the
	        		// same original sale.
	        		throw new ServiceException("50000","[{0}]换销单对应的原单必须是换退单!",new Object[]{order.getBillno()});
	        	}
	        	
	        	/** 换销单和对应换退单指定的原始销售单号必须一致 **/
	        	if(!order.getExchange_salebillno().equalsIgnoreCase(calc_order.getExchange_salebillno())) {
	        		throw new ServiceException("50000","[{0}]换销单和对应换退单指定的原始销售单号不一致!",new Object[]{order.getBillno()});
	        	}
	        	order.setOriginal_billno(oribillno);
	        	
	        	/** 检查换销时是否全部支付 **/
	        	order.calcRemainderPay();
	        	// Exchange sales must be fully paid.
	        	if(order.getRemain_pay() > 0.00d) {
	        		throw new ServiceException("50000","[{0}]换销单数据不完整,支付不足!",new Object[]{order.getBillno()});
	        	}
	        	
	        	/** 根据换退情况计算应该换销的数量 **/
	        	for(OrderSellDetailBean backitem : calc_order.getSell_details()) {
	        		// Links each returned row to the new rows that replace it, either through
	        		// original_rowno or through the comma list original_rowno_multi.
	        		Map<String,Double> allots = new HashMap<String,Double>();
	        		
	        		// 先找到该换退商品对应的所有换销行(一对一,一对多)
	        		for(OrderSellDetailBean item : order.getSell_details()) {
	        			if(item.getOriginal_rowno() == backitem.getRowno() ) {
	        				allots.put(item.getRowno()+"",0.00d);
	        				continue;
	        			}
	        			if(!StringUtils.isEmpty(item.getOriginal_rowno_multi())) {
	        				String[] ss = item.getOriginal_rowno_multi().split(",");
	        				if(Utils.stringArrayContainsKey(ss, backitem.getRowno()+"", false)) {
	        					allots.put(item.getRowno()+"",0.00d);
	        				}
	        			}
	        		}
	        		if(allots.size() <= 0) {
	        			throw new ServiceException("50000","行[{0}]换退商品未进行换销操作!",new Object[]{backitem.getRowno()});
	        		}
	        		
	        		// 平均分摊换退数量,余数归最后一行
	        		double sl = PrecisionUtils.doubleConvert(backitem.getQty() / allots.size(), 1,0);
	        		// The returned quantity is split evenly, and the last row takes what remains.
	        		// For example, 3 over 2 rows gives 1.5 and 1.5. HashMap key order decides
	        		// which row counts as last.
	        		double sysl = PrecisionUtils.doubleConvert(backitem.getQty() - sl * (allots.size()-1),1);
	        		int n = 0;
	        		for(String key:allots.keySet()) {
	        			n++;
	        			if(n == allots.size()) {
	        				allots.put(key, sysl);
	        			}else {
	        				allots.put(key,sl);
	        			}
	        		}
	        		
	        		// 根据分摊换销数量把换销关系记录下来
	        		for(String key:allots.keySet()) {
	        			rowno = Integer.parseInt(key);
	        			for(OrderSellDetailBean item : order.getSell_details()) {
	        				if(item.getRowno() != rowno) continue;
	        				double orisl = allots.get(key);
	        				
	        				// 被退货商品的换销数量进行记录
	        				if(StringUtils.isEmpty(backitem.getExchange_salerowno()) ) {
	        					// A returned row without a mapping gets one built from itself,
	        					// keyed by its own original row number.
	        					JSONObject json = new JSONObject();
								JSONObject orij = new JSONObject();
								orij.put("qty", backitem.getQty());
								orij.put("itemcode", backitem.getItemcode());
								orij.put("unitcode", backitem.getUnitcode());
								json.put(backitem.getOriginal_rowno()+"", orij);
								backitem.setExchange_salerowno(json.toJSONString());
	        				}
	        				JSONObject oj = JSONObject.parseObject(backitem.getExchange_salerowno());
	        				
	        				JSONObject json = null;
	        				for(String orirowno : oj.keySet()) {
	        					JSONObject ojn = oj.getJSONObject(orirowno);
	        					json = null;
		        				if(StringUtils.isEmpty(item.getExchange_salerowno())) {
		        					json = new JSONObject();
		        				}else {
		        					json = JSONObject.parseObject(item.getExchange_salerowno());
		        				}
		        				
		        				JSONObject orij = null;
		        				if(!json.containsKey(orirowno)) {
		        					json.put(orirowno,new JSONObject());
		        				}
		        				orij = json.getJSONObject(orirowno);
		        				
		        				// Each new row accumulates its share of every original mapping.
		        				// For example, a mapping of 2 with 1.5 of 3 allotted adds 1.0 to
		        				// that original row's quantity.
		        				double ysl = PrecisionUtils.doubleConvert(ojn.getDoubleValue("qty") * ( orisl / backitem.getQty() ),4);
		        				orij.put("qty", PrecisionUtils.doubleConvert(orij.getDoubleValue("qty") + ysl,4));
								orij.put("itemcode", ojn.getString("itemcode"));
								orij.put("unitcode", ojn.getString("unitcode"));
								item.setExchange_salerowno(json.toJSONString());
	        				}
	        			}	
	        		}
	        	}
	        }
		}
		
		/** 校验完成取计算订单中的会员数据 **/
		if(!StringUtils.isEmpty(calc_billid) && !StringUtils.isEmpty(order.getConsumers_id()) ) {
	    	// With a calculation id and a member, member data comes from the cached calculation; a
	    	// missing cache throws 88888.
	    	Object obj = getOrderCacheData(calc_billid,null);
	    	if(obj == null) {
	    		throw new ServiceException("88888","[{0}]计算数据不存在!",new Object[]{calc_billid});
	    	}
	    	calc_order = (OrderMainBean) obj;
			order.setConsumers_id(calc_order.getConsumers_id());
			order.setConsumers_type(calc_order.getConsumers_type());
			order.setConsumers_cardno(calc_order.getConsumers_cardno());
		}
		else if(StringUtils.isEmpty(order.getConsumers_id())) {
			// Without a member, the original order's member is inherited when an original was
			// loaded locally.
			if(calc_order != null) {
				order.setConsumers_id(calc_order.getConsumers_id());
				order.setConsumers_type(calc_order.getConsumers_type());
				order.setConsumers_cardno(calc_order.getConsumers_cardno());
			}
		}else {
			Map<String,Object> cons_data = null;
			try {
				cons_data = doSearchConsumer(order);
			}catch(Exception ex) {
				throw new ServiceException("10000","查找会员资料失败:{0}",new Object[]{ex.getMessage()});
			}		
			order.setConsumers_data(cons_data);
		}
		
		/** 预览不保存订单 **/
		if(!"PRE".equalsIgnoreCase(calc_mode)) {
			// Previews return without saving; otherwise the order is saved with status "Y".
			order.setInvoice_status("Y");
			ordersave.saveOrder(order,true);
		}
		
		CalcOutputBean output = new CalcOutputBean();
		output.setBill_detail(order.clearCalcCacheData());
		return output;
	}

	//算价接口
	public void quartzGain() throws Exception {
		//最大错误数量
		int errcount = 3;
		//查找错误信息的KEY
		String QUARTZ_GAIN_ERROR = "QUARTZ_GAIN_ERROR";
		// The per-bill failure counters are read from the cache under these keys. A bill that
		// reaches errcount (3) failures is marked in storage and dropped from its map.
		String QUARTZ_CANC_ERROR = "QUARTZ_CANC_ERROR";
		String QUARTZ_ACTV_ERROR = "QUARTZ_ACTV_ERROR";
		
		//计算错误的数据对象
		Map<String, Integer> quartzGainError = (Map<String, Integer>) CacheUtils.getCacheUtils().getData(QUARTZ_GAIN_ERROR);
		//取消错误的数据对象
		Map<String, Integer> quartzCancError = (Map<String, Integer>) CacheUtils.getCacheUtils().getData(QUARTZ_CANC_ERROR);
		//激活错误的数据对象
		Map<String, Integer> quartzActvError = (Map<String, Integer>) CacheUtils.getCacheUtils().getData(QUARTZ_ACTV_ERROR);
		// Storage is released right after each select. The finally block releases it only if a
		// select threw first.
		FMybatisTemplate storage = null;

		try {
			OrderSaveImpl ordersave = (OrderSaveImpl) OrderSaveImpl.getInstance();
			//发送系统版本
			if (sendVersion.equals("Y")) {
				ordersave.sendSystemVersion();
			} else {
				ServiceLogs.debuglog("eventJobs-sendVersion", "参数设置为N，不启动", 0L);
			}
			
			//刷入计算订单任务
			if (calcOrder.equals("Y")) {
				// Pending gains are "N" orders created at least 300 seconds ago, or "E" orders of
				// an offline member. They are taken oldest sale first, up to the configured count.
				int quartznum = PropertiesEvent.QUARTZ_CALCORDER_NUM.getIntVal();
				//未完成的单据作为GAIN的判断条件
				Criteria criteria = new Criteria().orOperator(Criteria.where("invoice_status").is("N").and("tcrd").lte(new Date().getTime() / 1000 - 300),
						Criteria.where("invoice_status").is("E").and("consumers_id").is("OFFLINE"));
				//对超过错误次数的不进入循环，防止堵塞
				if (quartzGainError != null) {
					List<String> list = new ArrayList<>();
					for (String key : quartzGainError.keySet()) {
						if (quartzGainError.get(key) >= errcount) {
							list.add(key);
						}
					}
					if (list.size() > 0) {
						// Bills that reached the error limit are excluded so they cannot block the
						// batch.
						criteria = criteria.and("billno").nin(list);
					}
				}
				
				((ServiceSession) ServiceRestReflect.getLocale().get()).setMarket("");
				//订单查询条件
				Query query = new Query(criteria).with(new Sort("sale_date"));
				query.limit(quartznum);
				query.fields().include("billno");
				query.fields().include("ent_id");
				query.fields().include("market");
				query.fields().include("sale_date");

				storage = OrderSaveImpl.getInstance().getOrderStorage();
				List<Map<String, Object>> bills = storage.select(query, AbstractEntityBean.fetchAnnotationTableName(OrderMainBean.class));
				storage.destroy();
				storage = null;

				if (bills != null && bills.size() > 0) {
					for (Map<String, Object> map : bills) {
						// The session locale is rewritten with each bill's enterprise and market,
						// because doCalc and the stores read them from there.
						long ent_id = MapUtils.getLongValue(map, "ent_id");
						String billno = MapUtils.getString(map, "billno");
						String market = MapUtils.getString(map, "market");
						OrderMainBean ord = new OrderMainBean();
						ord.setBillno(billno);
						ord.setEnt_id(ent_id);
						try {
							((ServiceSession) ServiceRestReflect.getLocale().get()).setEnt_id(ent_id);
							((ServiceSession) ServiceRestReflect.getLocale().get()).setMarket(market);
							// Runs as a RECALC with sub-mode QUARTZ, which skips the timed-job
							// check in loadGainOrder.
							doCalc("RECALC", "QUARTZ", ord, null);
							if (quartzGainError != null && quartzGainError.containsKey(billno)) {
								quartzGainError.remove(billno);
							}
						} catch (Exception ex) {
							if (quartzGainError == null) {
								quartzGainError = new HashMap<>();
							}
							if (quartzGainError.containsKey(billno)) {
								quartzGainError.put(billno, quartzGainError.get(billno) + 1);
							} else {
								quartzGainError.put(billno, 1);
							}
							// On the third failure the order gets status "E" and the message, cut
							// to 200 characters, in receive_address, and its counter is removed.
							if (quartzGainError.get(billno) >= errcount) {
								try {
									String errmsg = ex.getMessage();
									if (StringUtils.isEmpty(errmsg)) {
										errmsg = "GAINERROR[NULL]";
									} else if (errmsg.length() > 200) {
										errmsg = errmsg.substring(0, 200);
									}
									Map<String, Object> flds = new HashMap<>();
									flds.put("invoice_status", "E");
									flds.put("receive_address", errmsg);
									OrderSaveImpl.getInstance().updateOrderFields(ent_id, billno, flds);

									quartzGainError.remove(billno);
								} catch (Exception e) {
									getLogger().error(e.getMessage(), e);
								}
							}
						}
					}
				} else {
					// An empty batch resets every counter.
					if (quartzGainError != null) {
						quartzGainError.clear();
					}
				}
			} else {
				ServiceLogs.debuglog("eventJobs-calcOrder", "参数设置为N，不启动", 0L);
			}

			//发送任务
			if (sendOrder.equals("Y")) {
				((ServiceSession) ServiceRestReflect.getLocale().get()).setMarket("");
				int sendNum = PropertiesEvent.QUARTZ_SENDORDER_NUM.getIntVal();
				ordersave.sendAllOrder(sendNum, false, null);
			} else {
				ServiceLogs.debuglog("eventJobs-sendOrder", "参数设置为N，不启动", 0L);
			}

			//取消任务
			if (cancelOrder.equals("Y")) {
				// Cancellations are taken from cancel records with exec_status "N" and the fixed
				// nsta value, oldest first.
				int quartznum = PropertiesEvent.QUARTZ_CALCORDER_NUM.getIntVal();
				//未完成的单据作为CANCEL的判断条件
				Criteria criteria = Criteria.where("exec_status").is("N").and("nsta").is(2021);
				//对超过错误次数的不进入循环，防止堵塞
				if (quartzCancError != null) {
					List<String> list = new ArrayList<>();
					for (String key : quartzCancError.keySet()) {
						if (quartzCancError.get(key) >= errcount) {
							list.add(key);
						}
					}
					if (list.size() > 0) {
						criteria = criteria.and("billno").nin(list);
					}
				}
				
				((ServiceSession) ServiceRestReflect.getLocale().get()).setMarket("");
				//取消单据查询条件
				Query query = new Query(criteria);
				query.limit(quartznum);
				query.fields().include("billno");
				query.fields().include("ent_id");
				query.fields().include("type");
				query.fields().include("tcrd");
				query.with(new Sort("tcrd"));

				storage = OrderSaveImpl.getInstance().getOrderStorage();
				List<Map<String, Object>> bills = storage.select(query, AbstractEntityBean.fetchAnnotationTableName(CancelOrderBean.class));
				storage.destroy();
				storage = null;

				if (bills != null && bills.size() > 0) {
					SaleReturnImpl retsvr = SaleReturnImpl.getInstance();
					for (Map<String, Object> map : bills) {
						String billno = MapUtils.getString(map, "billno");
						String type = MapUtils.getString(map, "type");
						// Each cancellation runs under a fresh session carrying only the record's
						// enterprise id.
						ServiceSession session = new ServiceSession();
						session.setEnt_id(MapUtils.getLongValue(map, "ent_id"));
						JSONObject json = new JSONObject();
						json.put("billno", billno);
						json.put("type", type);
						json.put("canbenegative", "Y");
						
						String errmsg = null;
						try {
							// Success sets exec_status "Y". A failed response counts as an error
							// with the response data as its message.
							ServiceResponse res = retsvr.ordercancel(session, json);
							if (res != null && ServiceResponse.SUCCESS.equals(res.getReturncode())) {
								if (quartzCancError != null && quartzCancError.containsKey(billno)) {
									quartzCancError.remove(billno);
								}
								Map<String, Object> flds = new HashMap<>();
								flds.put("exec_status", "Y");
								flds.put("memo", "success");
								OrderSaveImpl.getInstance().updateCancelOrderFields(session.getEnt_id(), billno, type, flds);
							} else if(res != null) {
								errmsg = res.getData().toString();
							} else {
								errmsg = "CANCERROR[ordercancel response NULL]";
							}
						} catch (Exception ex) {
							errmsg = ex.getMessage();
							getLogger().error(ex.getMessage(), ex);
						} finally {
							if (!StringUtils.isEmpty(errmsg)) {
								if (quartzCancError == null) {
									quartzCancError = new HashMap<>();
								}
								if (quartzCancError.containsKey(billno)) {
									quartzCancError.put(billno, quartzCancError.get(billno) + 1);
								} else {
									quartzCancError.put(billno, 1);
								}
								// The third failure sets exec_status "E" with the message cut to
								// 200 characters.
								if (quartzCancError.get(billno) >= errcount) {
									try {
										if (StringUtils.isEmpty(errmsg)) {
											errmsg = "CANCERROR[NULL]";
										} else if (errmsg.length() > 200) {
											errmsg = errmsg.substring(0, 200);
										}
										Map<String, Object> flds = new HashMap<>();
										flds.put("exec_status", "E");
										flds.put("memo", errmsg);
										OrderSaveImpl.getInstance().updateCancelOrderFields(session.getEnt_id(), billno, type, flds);
										quartzCancError.remove(billno);
									} catch (Exception e) {
										getLogger().error(e.getMessage(), e);
									}
								}
							}
						}
					}
				} else {
					if (quartzCancError != null) {
						quartzCancError.clear();
					}
				}
			} else {
				ServiceLogs.debuglog("eventJobs-cancelOrder", "参数设置为N，不启动", 0L);
			}
			
			//激活任务
			//GAINNEEDACTIVE值不为N时需要进行定时激活
			if(!"N".equalsIgnoreCase(getCalcConfig().getGainneedactive())) {
				// Activation runs unless the config is exactly "N". It picks gained orders with
				// active_status "S" and skips any bill whose activation flag is already set.
				int quartznum = PropertiesEvent.QUARTZ_CALCORDER_NUM.getIntVal();
				//已完成但待激活的单据作为激活的判断条件
				Criteria criteria = Criteria.where("invoice_status").is("Y").and("active_status").is("S");
				//对超过错误次数的不进入循环，防止堵塞
				if (quartzActvError != null) {
					List<String> list = new ArrayList<>();
					for (String key : quartzActvError.keySet()) {
						if (quartzActvError.get(key) >= errcount) {
							list.add(key);
						}
					}
					if (list.size() > 0) {
						criteria = criteria.and("billno").nin(list);
					}
				}
				
				((ServiceSession) ServiceRestReflect.getLocale().get()).setMarket("");
				//订单查询条件
				Query query = new Query(criteria);
				query.limit(quartznum);
				query.fields().include("billno");
				query.fields().include("ent_id");
				query.fields().include("market");
				query.fields().include("channel");
				query.fields().include("invoice_type");

				storage = OrderSaveImpl.getInstance().getOrderStorage();
				List<Map<String, Object>> bills = storage.select(query, AbstractEntityBean.fetchAnnotationTableName(OrderMainBean.class));
				storage.destroy();
				storage = null;

				if (bills != null && bills.size() > 0) {
					for (Map<String, Object> map : bills) {
						long ent_id = MapUtils.getLongValue(map, "ent_id");
						String billno = MapUtils.getString(map, "billno");
						String market = MapUtils.getString(map, "market");
						OrderMainBean ord = new OrderMainBean();
						ord.setBillno(billno);
						ord.setEnt_id(ent_id);
						ord.setChannel(MapUtils.getString(map, "channel"));
						ord.setInvoice_type(MapUtils.getString(map, "invoice_type"));
						try {
							((ServiceSession) ServiceRestReflect.getLocale().get()).setEnt_id(ent_id);
							((ServiceSession) ServiceRestReflect.getLocale().get()).setMarket(market);
							// The flag is set before activation and cleared in finally, so
							// activegain calls for the same bill see a running process.
							if(!OrderSceneUtils.existGainActiveProcess(billno)) {
								try {
									OrderSceneUtils.setGainActive(billno);
									doActiveGain(ord);
								}finally {
									OrderSceneUtils.clearGainActive(billno);
								}
							}
							if (quartzActvError != null && quartzActvError.containsKey(billno)) {
								quartzActvError.remove(billno);
							}
						} catch (Exception ex) {
							if (quartzActvError == null) {
								quartzActvError = new HashMap<>();
							}
							if (quartzActvError.containsKey(billno)) {
								quartzActvError.put(billno, quartzActvError.get(billno) + 1);
							} else {
								quartzActvError.put(billno, 1);
							}
							if (quartzActvError.get(billno) >= errcount) {
								try {
									String errmsg = ex.getMessage();
									if (StringUtils.isEmpty(errmsg)) {
										errmsg = "ACTIVEERROR[NULL]";
									} else if (errmsg.length() > 200) {
										errmsg = errmsg.substring(0, 200);
									}
									Map<String, Object> flds = new HashMap<>();
									flds.put("active_status", "E");
									flds.put("receive_address", errmsg);
									OrderSaveImpl.getInstance().updateOrderFields(ent_id, billno, flds);
	
									quartzActvError.remove(billno);
								} catch (Exception e) {
									getLogger().error(e.getMessage(), e);
								}
							}
						}
					}
				} else {
					if (quartzActvError != null) {
						quartzActvError.clear();
					}
				}
			}
			
			//安全模式消费回退任务
			if (getCalcConfig().isSafereversemode()) {
				// Safe reverse retries reversals of orders that still hold a reverse_transid.
				int quartznum = PropertiesEvent.QUARTZ_CALCORDER_NUM.getIntVal();
				//未完成回退的单据作为REVERSE的判断条件
				Criteria criteria = Criteria.where("invoice_status").is("Y").and("reverse_transid").ne("");
				
				((ServiceSession) ServiceRestReflect.getLocale().get()).setMarket("");
				//安全模式回退消费如果回退异常，则计划任务再回退一次
				Query query = new Query(criteria);
				query.limit(quartznum);
				query.fields().include("billno");
				query.fields().include("ent_id");
				query.fields().include("market");
				query.fields().include("channel");
				query.fields().include("reverse_transid");

				storage = OrderSaveImpl.getInstance().getOrderStorage();
				List<Map<String, Object>> bills = storage.select(query, AbstractEntityBean.fetchAnnotationTableName(OrderMainBean.class));
				storage.destroy();
				storage = null;
				
				if (bills != null && bills.size() > 0) {
					for (Map<String, Object> map : bills) {
						long ent_id = MapUtils.getLongValue(map, "ent_id");
						String billno = MapUtils.getString(map, "billno");
						String market = MapUtils.getString(map, "market");
						String channel = MapUtils.getString(map, "channel");
						
						//reverse_transid格式为 交易号#已回退次数
						String reverse_transid = MapUtils.getString(map, "reverse_transid");
						// reverse_transid has the form "transid#count". For example, "T1#2"
						// reverses T1, and another failure stores "T1#3".
						int reverse_count = 0;
						if(reverse_transid.indexOf("#") > 0) {
							String[] s = reverse_transid.split("#");
							if(s.length > 0) {
								reverse_transid = s[0];
							}
							if(s.length > 1) {
								reverse_count = Integer.parseInt(s[1]);
							}
						}
						
						try {
							((ServiceSession) ServiceRestReflect.getLocale().get()).setEnt_id(ent_id);
							((ServiceSession) ServiceRestReflect.getLocale().get()).setMarket(market);

							// The reversal is sent as a consume with flag "1|" plus the
							// transaction id. Success clears reverse_transid.
							CouponUseImpl.getInstance().doConsume(null, ent_id, billno, channel, "1|" + reverse_transid, null, "QUARTZ_REVERSE");

							Map<String, Object> flds = new HashMap<>();
							flds.put("reverse_transid", "");
							OrderSaveImpl.getInstance().updateOrderFields(ent_id, billno, flds);
						} catch (Exception ex) {
							try {
								String errmsg = ex.getMessage();
								if (StringUtils.isEmpty(errmsg)) {
									errmsg = "REVERSEERROR[NULL]";
								} else if (errmsg.length() > 200) {
									errmsg = errmsg.substring(0, 200);
								}
								Map<String, Object> flds = new HashMap<>();
								flds.put("reverse_transid", reverse_transid + "#" + String.valueOf(reverse_count + 1));
								flds.put("receive_address", errmsg);
								OrderSaveImpl.getInstance().updateOrderFields(ent_id, billno, flds);
							} catch (Exception e) {
								getLogger().error(e.getMessage(), e);
							}
						}
					}
				}
			}
		} catch (Throwable ex) {
			getLogger().error(ex.getMessage(), ex);
			// Any error aborts the remaining jobs, and the finally block still caches the
			// counters.
			return;
		} finally {
			if (storage != null) {
				storage.destroy();
			}
			
			//相关的错误信息写入缓存
			if (quartzGainError != null) {
				// Counters are kept in the cache with 3600 as the expiry argument.
				CacheUtils.getCacheUtils().putData(QUARTZ_GAIN_ERROR, quartzGainError, 3600);
			}
			if (quartzCancError != null) {
				CacheUtils.getCacheUtils().putData(QUARTZ_CANC_ERROR, quartzCancError, 3600);
			}
			if (quartzActvError != null) {
				CacheUtils.getCacheUtils().putData(QUARTZ_ACTV_ERROR, quartzActvError, 3600);
			}
		}
	}
	


	/**
	 * 按照老版本大票形式调用的接口
	 */
	public ServiceResponse cpfcalc(ServiceSession session, JSONObject jsonparam) throws Exception {
		// Older-style calculation. It reuses cached payments, runs the promotion first when there
		// is no calculation id, confirms returns against the original, calls doCalc, and reports
		// group "02" coupon totals per medium.
		try {
			// ==========================================================================================================
			// 判断参数
			if (session == null) {
				return ServiceResponse.buildFailure(session, "50001"); //未定义会话对象
			}
			if (StringUtils.isEmpty(jsonparam)) {
				return ServiceResponse.buildFailure(session, "50003"); //未传入规则的输入参数
			}

			// 计算模式,默认 0
			String calc_mode = DataUtils.getJsonData(jsonparam, "calc_mode", false, "0");
			// The defaulted mode "0" is written back so promotion.calc below sees it.
			jsonparam.put("calc_mode", calc_mode);

			// 计算唯一号 : 如果是退货购物中,指定传入需退货的原小票的 calc_billid
			String calc_billid = DataUtils.getJsonData(jsonparam, "calc_billid", false, null);

			// 是否返回全部的单据信息
			boolean isFull = DataUtils.getJsonData(jsonparam, "full", false, "N").equalsIgnoreCase("Y") ? true : false;

			// isFull controls whether the order is returned in full; "Y" (any case) keeps it.
			OrderMainBean ordermain = null;
			if (jsonparam.containsKey("bill_detail")) {
				ordermain = StorageUtils.parseBeanObject((JSONObject) jsonparam.get("bill_detail"),
						OrderMainBean.class);

				OrderMainBean calc_order = null;

				Object obj = null;
				StringBuffer cache_timestamp = new StringBuffer();

				if (!StringUtils.isEmpty(calc_billid)) {
					obj = getOrderCacheData(calc_billid, cache_timestamp);
					if (obj == null) {
						throw new ServiceException("88888", "[{0}] 订单计算数据不存在!", new Object[] {calc_billid});
					} else {
						calc_order = (OrderMainBean) obj;
					}

					// 用缓存中同一行号的付款替换传入的付款
					for (int i = ordermain.getSell_payments().size() - 1; i >= 0; i--) {
						// Incoming payments with a rownoid are replaced by the cached payment with
						// the same rownoid, walking backwards.
						OrderSellPayBean sellpay = ordermain.getSell_payments().get(i);
						if (StringUtils.isEmpty(sellpay.getRownoid())) {
							continue;
						}

						for (int j = 0; j < calc_order.getSell_payments().size(); j++) {
							if (sellpay.getRownoid()
									.equals(calc_order.getSell_payments().get(j).getRownoid())) {
								ordermain.getSell_payments().set(i,
										calc_order.getSell_payments().get(j));
							}
						}
					}
				}

				// 默认企业号
				ordermain.setEnt_id(session.getEnt_id());
			}

			ServiceResponse response = ServiceResponse.buildSuccess(null);

			if (StringUtils.isEmpty(calc_billid)) {
				// Without a calculation id the promotion bean calculates first, and its id is used
				// from then on. Its failure data becomes a 50000 message.
				PromotionImpl promotion = SpringBeanFactory.getBean("calnotor.omp.event.promotion",
						PromotionImpl.class);
				response = promotion.calc(session, jsonparam);
				if (!ServiceResponse.SUCCESS.equals(response.getReturncode())) {
					throw new ServiceException("50000", response.getData().toString(), new Object[0]);
				}

				CalcOutputBean out = (CalcOutputBean) response.getData();
				calc_billid = out.getCalc_billid();

			}

			// Mode "R" is treated as "0" when a bill exists.
			if (calc_mode.equalsIgnoreCase("R") && ordermain != null) {
				calc_mode = "0";
			}

			// 有原单号的退货单,先做退货确认
			if (ordermain != null && "4".equals(ordermain.getInvoice_type())
					&& !StringUtils.isEmpty(ordermain.getOriginal_billno())) {
				// Returns against an original take cached KH and return payments from "OMP:KHPAY:"
				// and "OMP:RTNPAY:" keyed by the calculation id. SYTK rows (not flag "3") are
				// zeroed and the lists merged into the bill before the return is confirmed.
				String key = "OMP:KHPAY:".concat(calc_billid);

				// 取出缓存中的计算支付台帐
				List<OrderSellPayBean> sellpay = (List<OrderSellPayBean>) CacheUtils.getCacheUtils().getData(key);
				if (!StringUtils.isEmpty(sellpay)) {
					for (OrderSellPayBean retpay : sellpay) {
						if ("3".equals(retpay.getFlag())) {
							continue;
						}
						if (!retpay.getPaycode().equals(retpay.getPaytype())) {
							continue;
						}
						if (!"SYTK".equals(retpay.getPaycode())) {
							continue;
						}

						// SYTK 付款金额清零
						retpay.setAmount(0);
						retpay.setMoney(0);
					}

					sellpay.addAll(ordermain.getSell_payments());
					((JSONObject) jsonparam.get("bill_detail")).put("sell_payments", sellpay);
				}

				key = "OMP:RTNPAY:".concat(calc_billid);

				// 前置退货
				List<OrderSellPayBean> sellpayret = (List<OrderSellPayBean>) CacheUtils.getCacheUtils().getData(key);
				if (!StringUtils.isEmpty(sellpayret)) {
					for (OrderSellPayBean retpay : sellpayret) {
						if ("3".equals(retpay.getFlag())) {
							continue;
						}
						if (!retpay.getPaycode().equals(retpay.getPaytype())) {
							continue;
						}
						if (!"SYTK".equals(retpay.getPaycode())) {
							continue;
						}
						// SYTK 付款金额清零
						retpay.setAmount(0);
						retpay.setMoney(0);
					}

					sellpay.addAll(sellpayret);
					((JSONObject) jsonparam.get("bill_detail")).put("sell_payments", sellpay);
				}

				SaleReturnImpl salereturn = SpringBeanFactory.getBean("calnotor.omp.event.salereturn",
						SaleReturnImpl.class);
				// A failed return confirmation returns only its code. Otherwise the confirmed
				// order replaces the parsed one.
				response = salereturn.affirmreturn(session, jsonparam);
				if (!ServiceResponse.SUCCESS.equals(response.getReturncode())) {
					return ServiceResponse.buildFailure(session, response.getReturncode());
				}

				CalcOutputBean output = (CalcOutputBean) response.getData();
				ordermain = output.getBill_detail();
			}

			CalcOutputBean out = doCalc(calc_mode, calc_billid, ordermain, response);

			// 退货单从缓存取回赠送的券
			if (out != null) {
				if (out.getBill_detail().getInvoice_type().equals("4") && !StringUtils.isEmpty(calc_billid)) {

					// As in calc, return orders take their displayed gains from the cached
					// "-GAINS" rows.
					Object cache = CacheUtils.getCacheUtils().getData(calc_billid.concat("-GAINS"));
					if (!StringUtils.isEmpty(cache)) {
						JSONArray array = (JSONArray) cache;
						List<CalcOutputCouponGainBean> accnts = new ArrayList<CalcOutputCouponGainBean>();

						for (int i = 0; i < array.size(); i++) {
							JSONObject json = array.getJSONObject(i);

							CalcOutputCouponGainBean gain = new CalcOutputCouponGainBean();
							gain.setCoupon_group(json.getString("group_id"));
							gain.setCoupon_type(json.getString("type_id"));
							gain.setCoupon_name(json.getString("type_name"));
							gain.setFace_value(json.getDoubleValue("face_value"));
							gain.setAmount(json.getDoubleValue("balance"));
							gain.setMedia(json.getString("media"));
							gain.setEff_date(json.getString("eff_date"));
							gain.setExp_date(json.getString("exp_date"));
							gain.setUsedesc(json.containsKey("usedesc") ? json.getString("usedesc") : null);
							gain.setAccount(json.getString("accnt_no"));

							Map<String, Object> map = getGainCouponInfo(ordermain.getEnt_id(), json.getString("group_id"),
									json.getString("type_id"));
							if (map != null && map.containsKey("detail_usage_desc")) {
								gain.setDetail_usage_desc(String.valueOf(map.get("detail_usage_desc")));
							}

							if (map != null && map.containsKey("detail_usage_rule")) {
								gain.setDetail_usage_rule(String.valueOf(map.get("detail_usage_rule")));
							}
							accnts.add(gain);
						}

						out.setCoupon_gain(accnts);
					}
				}
			}
			//按介质汇总 02 组券的金额
			double coupon_media1 = 0; //介质 1
			// Group "02" amounts are summed by medium "1" and "2". For example, gains of 10 and 5
			// in medium 1 give 15.
			double coupon_media2 = 0; //介质 2
			if(null != out.getCoupon_gain() && out.getCoupon_gain().size()>0){
				for(int j=0;j<out.getCoupon_gain().size();j++){
					CalcOutputCouponGainBean gain = out.getCoupon_gain().get(j);
					if("02".equals(gain.getCoupon_group()) && "1".equals(gain.getMedia())) {
						coupon_media1 += gain.getAmount();
					}else if("02".equals(gain.getCoupon_group()) && "2".equals(gain.getMedia())) {
						coupon_media2 += gain.getAmount();
					}
				}
				out.setCoupon_media1(coupon_media1);
				out.setCoupon_media2(coupon_media2);
			}

			if(out != null) {
				// The order is removed from the payload unless full output was requested.
				if (!isFull) {
					out.setBill_detail(null);
				}
				response.setData(out.pushPopLose(response));
			}

			return response;
		} catch (ServiceException ex) {
			getLogger().error(ex.getMessage(), ex);
			return ServiceResponse.buildFailure(session, ex.getErrorCode(), ex.getMessage(), ex.getErrorArgs());
		}
	}
	
	/**
	 * Same as nvl(obj, null): empty values become "" and strings are trimmed, so " a " gives "a".
	 */
	protected Object nvl(Object obj) {
		return nvl(obj, null);
	}

	/**
	 * An empty value returns the default, or "" when the default is empty too. A non-empty String
	 * is trimmed, and other objects are returned unchanged.
	 */
	protected Object nvl(Object obj, Object def) {
		if (StringUtils.isEmpty(obj)) {
			if (StringUtils.isEmpty(def)) {
				return "";
			}
			return def;
		} else if (obj instanceof String) {
			return ((String) obj).trim();
		} else {
			return obj;
		}
	}

	/**
	 * 原计积分接口,对原参数进行转换
	 */
	public ServiceResponse cpfcalcjf(ServiceSession session, JSONObject jsonparam) throws Exception {
		// Turns a flat point request (amount, bill, shop and item fields) into a one-row bill with
		// one payment. It checks for duplicates, then runs cpfcalc in mode "0".
		try {
			// ==========================================================================================================
			// 转换成规则计算的输入格式
			if (session == null) {
				return ServiceResponse.buildFailure(session, "50001"); //未定义会话对象
			}
			if (StringUtils.isEmpty(jsonparam)) {
				return ServiceResponse.buildFailure(session, "50003"); //未传入规则的输入参数
			}

			String calc_mode = DataUtils.getJsonData(jsonparam, "calc_mode", false, null);
			String calc_billid = DataUtils.getJsonData(jsonparam, "calc_billid", false, null);

			// 对传入的输入参数进行处理（转换）
			OrderMainBean ordermain = null;
			String inv_type = "1";

			// Amount is required. Zero or negative amounts are made positive and the bill becomes
			// a return ("4"), so -50 gives a return of 50.
			double amount = DataUtils.getJsonData(jsonparam, "amount", true, 0.0);
			if (amount <= 0) {
				amount = -1 * amount;
				inv_type = "4";
			}

			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

			String billno = DataUtils.getJsonData(jsonparam, "billno", true, null);
			String tenantbase = DataUtils.getJsonData(jsonparam, "tenantbase", false, null);
			String tenantaccount = DataUtils.getJsonData(jsonparam, "tenantaccount", false, null);
			String consumers_id = DataUtils.getJsonData(jsonparam, "consumers_id", false, null);
			String mana_unit = DataUtils.getJsonData(jsonparam, "mana_unit", true, null);
			String market = DataUtils.getJsonData(jsonparam, "market", true, null);
			String channel = DataUtils.getJsonData(jsonparam, "channel", true, null);
			// Defaults: paytype "1", paycode "01", promotion type "1000", sale date now, terminal
			// "0000", invoice number from the bill number.
			String paytype = DataUtils.getJsonData(jsonparam, "paytype", false, "1");
			String paycode = DataUtils.getJsonData(jsonparam, "paycode", false, "01");
			String promotion_type = DataUtils.getJsonData(jsonparam, "promotion_type", false, "1000");
			String sale_date = DataUtils.getJsonData(jsonparam, "sale_date", false, sdf.format(new Date()));
			String term_no = DataUtils.getJsonData(jsonparam, "term_no", false, "0000");
			String term_invoiceno = DataUtils.getJsonData(jsonparam, "term_invoiceno", false, billno);
			// 未传 item_code 时取 tenantbase,再取 tenantaccount
			String item_code = DataUtils.getJsonData(jsonparam, "item_code", false,
					DataUtils.nvl(tenantbase, new String[] {tenantaccount}));

			// 会员传入品牌信息
			String brand = DataUtils.getJsonData(jsonparam, "brand", false, null);

			// 销售数量*销售单价=销售金额，支持退货计算
			int qty = DataUtils.getJsonData(jsonparam, "qty", false, 1);

			// KDS排队号码
			int kds = DataUtils.getJsonData(jsonparam, "kds", false, 0);

			// 构造输入对象
			JSONObject bill_detail = new JSONObject();
			// The new request replaces the caller's parameters entirely.
			JSONObject jsonparamnew = new JSONObject();

			bill_detail.put("billno", billno);
			bill_detail.put("channel", channel);
			bill_detail.put("consumers_id", consumers_id);
			bill_detail.put("invoice_type", inv_type);
			bill_detail.put("mana_unit", mana_unit);
			bill_detail.put("market", market);
			bill_detail.put("sale_date", sale_date);
			bill_detail.put("term_no", term_no);
			bill_detail.put("term_invoiceno", term_invoiceno);
			// receive_dist carries the queue number, and codpay is fixed to "X".
			bill_detail.put("receive_dist", kds);	//KDS排队号码
			bill_detail.put("codpay", "X");	//付款标志

			if (jsonparam.containsKey("consumers_data")) {
				bill_detail.put("consumers_data", jsonparam.getJSONObject("consumers_data"));
			}

			List<OrderSellDetailBean> sell_details = new ArrayList<OrderSellDetailBean>();

			OrderSellDetailBean sell_detail = new OrderSellDetailBean();

			sell_detail.setBarcode(item_code);
			// The single row uses flag "5", with the amount as list and sale amount.
			sell_detail.setFlag("5");
			sell_detail.setGz(tenantaccount);
			sell_detail.setItemcode(item_code);
			sell_detail.setList_amount(amount);
			sell_detail.setMana_unit(mana_unit);
			sell_detail.setMarket(market);
			// For quantities above 1 the price is the amount divided by quantity to 2 decimals;
			// otherwise the price is the whole amount.
			if(PrecisionUtils.doubleCompare(qty,1,4) > 0) { //当qty > 1 时
				sell_detail.setPrice(PrecisionUtils.doubleConvert(PrecisionUtils.div(amount, qty),2,1));
			}else {
				sell_detail.setPrice(amount);	
			}
			
			sell_detail.setQty(qty);
			sell_detail.setRowno(1);
			sell_detail.setSale_amount(amount);
			sell_detail.setSupplier(tenantbase);
			sell_detail.setBrand(brand);
			sell_detail.setSalesclerk(DataUtils.getJsonData(jsonparam, "salesclerk", false, null));

			sell_details.add(sell_detail);

			// A transaction id is checked against stored orders, and a hit throws 99999. The id is
			// then kept in grant_cardno. Without one, the configured dimension check is used.
			String transid = DataUtils.getJsonData(jsonparam, "transid", false, null);
			// 交易流水号重复，不进行重复记账
			if (!StringUtils.isEmpty(transid)) {
				if (checkCpfcalcjfOrderByTransId(transid, session.getEnt_id()) == true) {
					// 策略返回给CRM失败信息，CRM处理提示消息
					throw new ServiceException("99999", "[{0}]交易流水号的小票已存在,不能重复记账!", new Object[] {transid});
				}else {
					//CRM传递交易流水号
					bill_detail.put("grant_cardno", transid);
				}
			} else {
				if (checkCpfcalcjfOrder(bill_detail, sell_detail) == true) {
					// 策略返回给CRM失败信息，CRM处理提示消息
					throw new ServiceException("99999", "[{0}]终端的[{1}]小票已存在,不能重复记账!",
							new Object[] {term_no, term_invoiceno});
				}
			}
			
			//单价除不尽时,拆出一行数量为1的明细承接尾差
			if (PrecisionUtils.doubleCompare(qty, 1,4) > 0) {
				// When price times quantity does not match, the row is split: quantity-1 at the
				// price, plus one unit taking the rest. For example, if 100 over 3 priced at
				// 33.33, the rows would be 66.66 and 33.34.
				if (sell_detail.getSale_amount() - sell_detail.getQty() * sell_detail.getPrice() != 0) {
					sell_detail.setQty(qty - 1);
					sell_detail.setList_amount(PrecisionUtils
							.doubleConvert(sell_detail.getQty() * sell_detail.getPrice(),2, 1));
					sell_detail.setSale_amount(PrecisionUtils
							.doubleConvert(sell_detail.getQty() * sell_detail.getPrice(),2, 1));
					OrderSellDetailBean sell = sell_detail.clone();
					sell.setQty(1);
					sell.setPrice(PrecisionUtils.doubleConvert(amount - sell_detail.getSale_amount(),2, 1));
					sell.setList_amount(PrecisionUtils.doubleConvert(amount - sell_detail.getSale_amount(),2, 1));
					sell.setSale_amount(PrecisionUtils.doubleConvert(amount - sell_detail.getSale_amount(),2, 1));
					sell_details.add(sell);
				}
			}
				

			// One payment with flag "2" and rate 1 covers the whole amount.
			List<OrderSellPayBean> sell_payments = new ArrayList<OrderSellPayBean>();

			OrderSellPayBean sell_payment = new OrderSellPayBean();

			sell_payment.setAmount(amount);
			sell_payment.setCash_cost(0.0);
			sell_payment.setFlag("2");
			sell_payment.setMoney(amount);
			sell_payment.setPaycode(paycode);
			sell_payment.setPaytype(paytype);
			sell_payment.setRate(1.0);
			sell_payment.setRowno(1);

			sell_payments.add(sell_payment);

			bill_detail.put("sell_details", sell_details);
			bill_detail.put("sell_payments", sell_payments);

			jsonparamnew.put("bill_detail", bill_detail);
			jsonparamnew.put("calc_mode", "0");
			jsonparamnew.put("promotion_type", promotion_type);

			ServiceResponse response = ServiceResponse.buildSuccess(null);

			// The cpfcalc response is returned as is, success or failure.
			response = cpfcalc(session, jsonparamnew);
			if (!ServiceResponse.SUCCESS.equals(response.getReturncode())) {
				return response;
			}

			CalcOutputBean output = (CalcOutputBean) response.getData();

			return response;
		} catch (ServiceException ex) {
			getLogger().error(ex.getMessage(), ex);
			return ServiceResponse.buildFailure(session, ex.getErrorCode(), ex.getMessage(), ex.getErrorArgs());
		}
	}

	/**
	 * 按商品服务补充明细的商品信息后进行规则计算，存在剩余应付时追加现金付款，再调用 cpfcalc
	 */
	public ServiceResponse cpfcalcsimple(ServiceSession session, JSONObject jsonparam) throws Exception {
		// Fills item data from the goods service (when configured for the enterprise), calculates
		// the promotion, pays any remainder in cash, then calls cpfcalc.
		if (session == null) {
			return ServiceResponse.buildFailure(session, "50001"); //未定义会话对象
		}
		if (StringUtils.isEmpty(jsonparam)) {
			return ServiceResponse.buildFailure(session, "50003"); //未传入规则的输入参数
		}

		// The goods service key depends on the enterprise; without a URI for it the rows are not
		// enriched.
		String method = RestserviceEvent.OCM.GOODS_SEARCHBYORG.getKey(session.getEnt_id());
		if (jsonparam.containsKey("bill_detail")
				&& !StringUtils.isEmpty(RestClientUtils.getRestUtils().queryServiceURI(method))) {
			OrderMainBean ordermain = StorageUtils.parseBeanObject((JSONObject) jsonparam.get("bill_detail"),
					OrderMainBean.class);
			if (!StringUtils.isEmpty(ordermain) && ordermain.getSell_details() != null) {
				for (int i = 0; i < ordermain.getSell_details().size(); i++) {
					OrderSellDetailBean detail = ordermain.getSell_details().get(i);
					JSONObject searchGoods = new JSONObject();
					searchGoods.put("item_code", detail.getItemcode());
					searchGoods.put("org_code", detail.getMarket());

					ServiceResponse resp = RestClientUtils.getRestUtils().sendRequest(session, method,
							searchGoods.toJSONString());
					if (ServiceResponse.SUCCESS.equalsIgnoreCase(resp.getReturncode())) {
						JSONArray list = ((JSONObject) resp.getData()).getJSONArray("item_business");
						if (list != null && list.size() > 0) {
							// Only the first item_business entry is used, and every missing field
							// keeps its current value.
							detail.setGz(DataUtils.getJsonData(list.getJSONObject(0), "gz_code", false, detail.getGz()));
							detail.setCategory(DataUtils.getJsonData(list.getJSONObject(0), "cat_code", false,
									detail.getCategory()));
							detail.setBrand(DataUtils.getJsonData(list.getJSONObject(0), "brand_code", false,
									detail.getBrand()));
							detail.setSupplier(DataUtils.getJsonData(list.getJSONObject(0), "vendor_id", false,
									detail.getSupplier()));
							detail.setContract(DataUtils.getJsonData(list.getJSONObject(0), "org_code", false,
									detail.getContract()));
						}
					}
				}
			}

			ordermain.setEnt_id(session.getEnt_id());
			// The bill is written back as JSON, so later steps parse the enriched rows.
			jsonparam.put("bill_detail", (com.alibaba.fastjson.JSONObject) JSONObject.toJSON(ordermain));
		}

		if (jsonparam.containsKey("bill_detail")) {
			ServiceResponse response = ServiceResponse.buildSuccess(null);
			PromotionImpl promotion = SpringBeanFactory.getBean("calnotor.omp.event.promotion",
					PromotionImpl.class);
			response = promotion.calc(session, jsonparam);
			if (!ServiceResponse.SUCCESS.equals(response.getReturncode())) {
				throw new ServiceException("50000", response.getData().toString(), new Object[0]);
			}

			// 存在剩余应付时,追加一笔现金付款
			CalcOutputBean out = (CalcOutputBean) response.getData();
			OrderMainBean ordermain = out.getBill_detail();

			List<OrderSellPayBean> sellpays = ordermain.getSell_payments();
			if (sellpays == null) {
				sellpays = new ArrayList<OrderSellPayBean>();
				ordermain.setSell_payments(sellpays);
			}

			// A non-zero remainder adds cash payment "01" with a new rownoid and passes the
			// calculation id on. With no remainder, no id is set, so cpfcalc calculates the
			// promotion again.
			if (ordermain.getRemain_pay() != 0) {
				OrderSellPayBean pay = new OrderSellPayBean();

				pay.setAmount(ordermain.getRemain_pay());
				pay.setFlag("2");
				pay.setMoney(ordermain.getRemain_pay());
				pay.setPaycode("01");
				pay.setPayname("现金");
				pay.setPaytype("1");
				pay.setRate(1.0);
				pay.setRownoid(String.valueOf(UniqueID.getUniqueID()));

				sellpays.add(pay);

				jsonparam.put("bill_detail", (com.alibaba.fastjson.JSONObject) JSONObject.toJSON(ordermain));
				jsonparam.put("calc_billid", out.getCalc_billid());
			}
		}

		return cpfcalc(session, jsonparam);
	}


	/**
	 * Saves a finished order. It reuses the cached calculation's payments, runs the promotion when
	 * there is no calculation id, confirms returns against the original under a cache lock, calls
	 * doCalc, and rebuilds return gains from the cache.
	 */
	public ServiceResponse saveorder(ServiceSession session, JSONObject jsonparam) throws Exception {

		String lock_billno = null;
		// Key prefix of the per-bill lock held while a return against the original is confirmed.
		String lock_Prefix = "OMP:RETURN:";

		try {
			// 会话不能为空
			if (session == null) {
				return ServiceResponse.buildFailure(session, "50001");
			}

			if (StringUtils.isEmpty(jsonparam)) {
				return ServiceResponse.buildFailure(session, "50003");
			}

			// A missing mode defaults to "0" and is written back into the parameters.
			String calc_mode = DataUtils.getJsonData(jsonparam, "calc_mode", false, "0");

			// 如果不传calcmode,默认是0
			if (!jsonparam.containsKey("calc_mode")) {
				jsonparam.put("calc_mode", "0");
			}

			// 取可能存在的计算话单
			String calc_billid = DataUtils.getJsonData(jsonparam, "calc_billid", false, null);

			OrderMainBean ordermain = null;
			if (jsonparam.containsKey("bill_detail")) {

				// Same retry as calc: strip groupsl and groupje and parse again.
				try {
					ordermain = StorageUtils
							.parseBeanObject((JSONObject) jsonparam.get("bill_detail"), OrderMainBean.class);
				} catch (JSONException ex) {
					// 去除groupsl、groupje后重新解析
					JSONArray array = jsonparam.getJSONObject("bill_detail").getJSONArray("sell_details");
					for (int i = 0; array != null && i < array.size(); i++) {
						array.getJSONObject(i).remove("groupsl");
						array.getJSONObject(i).remove("groupje");
					}
					ordermain = StorageUtils
							.parseBeanObject((JSONObject) jsonparam.get("bill_detail"), OrderMainBean.class);
				}

				// 判断之前是否算过
				Object obj = null;
				OrderMainBean calc_order = null;

				StringBuffer cache_timestamp = new StringBuffer();
				if (!StringUtils.isEmpty(calc_billid)) {
					// 从缓存中提取计算结果
					obj = getOrderCacheData(calc_billid, cache_timestamp);
					if (obj == null) {
						throw new ServiceException("88888", "[{0}] 订单计算数据不存在!", new Object[] { calc_billid });
					}

					// 提取订单主体
					calc_order = (OrderMainBean) obj;

					// 用计算结果中相同rownoid的支付替换
					for (int i = ordermain.getSell_payments().size() - 1; i >= 0; i--) {
						// Payments are replaced by the cached payment with the same rownoid, and
						// BATCH payments are removed, walking backwards so removals keep indexes
						// valid.
						OrderSellPayBean sellpay = ordermain.getSell_payments().get(i);
						if (!StringUtils.isEmpty(sellpay.getRownoid()) && calc_order.getSell_payments() != null) {
							for (int j = 0; j < calc_order.getSell_payments().size(); j++) {
								if (sellpay.getRownoid().equals(
										calc_order.getSell_payments().get(j).getRownoid())) {
									ordermain.getSell_payments().set(i,
											calc_order.getSell_payments().get(j));
								}
							}
						}

						// 移除BATCH类型的支付
						if ("BATCH".equalsIgnoreCase(sellpay.getPaytype())) {
							ordermain.getSell_payments().remove(i);
						}
					}
				}

				// 全部替换成当前款台所属商户
				ordermain.setEnt_id(session.getEnt_id());
				// Writes the adjusted bill back so every later step sees the merged payments.
				jsonparam.put("bill_detail", (JSONObject) JSONObject.toJSON(ordermain));
			}

			ServiceResponse response = ServiceResponse.buildSuccess(null);

			// 如果之前没有算过，则调用订单计算
			if (StringUtils.isEmpty(calc_billid)) {

				// Without a calculation id the promotion result supplies both the id and the
				// order.
				PromotionImpl promotion = SpringBeanFactory
						.getBean("calnotor.omp.event.promotion", PromotionImpl.class);
				response = promotion.calc(session, jsonparam);

				// 调用失败,直接抛出去
				if (!ServiceResponse.SUCCESS.equals(response.getReturncode())) {
					throw new ServiceException("50000", response.getData().toString(), new Object[0]);
				}

				calc_billid = ((CalcOutputBean) response.getData()).getCalc_billid();
				ordermain = ((CalcOutputBean) response.getData()).getBill_detail();
			}

			// R模式按0模式处理
			if (calc_mode.equalsIgnoreCase("R") && ordermain != null) {
				calc_mode = "0";
			}

			// 退货原单处理
			if (ordermain != null && isOrderBackOriginal(ordermain)) {

				// A return against the original is allowed only while no other save holds the
				// lock, which expires after the order cache time. The finally block releases it.
				List<CalcOutputCouponGainBean> kh_gains = new ArrayList<CalcOutputCouponGainBean>();

				// 查询缓存查看订单是否已有执行中的进程
				Object flag = CacheUtils.getCacheUtils().getData(lock_Prefix.concat(ordermain.getBillno()));
				if (!StringUtils.isEmpty(flag)) {
					throw new ServiceException("10000", "[{0}]订单已有[saveorder]进程执行中,请稍后重试退货!",
							new Object[] { ordermain.getBillno() });
				}
				CacheUtils.getCacheUtils().putData(lock_Prefix.concat(ordermain.getBillno()), "CONSUME",
						getOrderCacheTime());
				lock_billno = ordermain.getBillno();

				// 查找原单（优惠券抵扣）
				String key = "OMP:KHPAY:".concat(calc_billid);
				// KH payments cached for the calculation are merged into the bill, and SYTK
				// refunds are zeroed. Non-zero ones are also listed as paper-medium gains.
				List<OrderSellPayBean> sellpay = (List<OrderSellPayBean>) CacheUtils.getCacheUtils().getData(key);

				if (!StringUtils.isEmpty(sellpay)) {
					for (OrderSellPayBean retpay : sellpay) {

						// SYTK支付且flag不为3时,金额归0
						if (!"3".equals(retpay.getFlag()) && retpay.getPaycode().equals(retpay.getPaytype())
								&& "SYTK".equals(retpay.getPaycode())) {
							retpay.setAmount(0.0);
							retpay.setMoney(0.0);
						}

						if (retpay.getAmount() != 0) {
							CalcOutputCouponGainBean gain = new CalcOutputCouponGainBean();
							gain.setCoupon_group(retpay.getCoupon_group());
							gain.setCoupon_type(retpay.getCoptype());
							gain.setCoupon_name(retpay.getPayname());
							gain.setFace_value(retpay.getAmount());
							gain.setAmount(retpay.getAmount());
							gain.setMedia("0");
							gain.setEff_date(null);
							gain.setExp_date(null);
							gain.setUsedesc(null);
							gain.setAccount(retpay.getPayno());
							kh_gains.add(gain);
						}
					}

					// 合并支付列表
					sellpay.addAll(ordermain.getSell_payments());
					((JSONObject) jsonparam.get("bill_detail")).put("sell_payments", sellpay);
				}

				// 查找原单
				key = "OMP:RTNPAY:".concat(calc_billid);
				List<OrderSellPayBean> sellpayret = (List<OrderSellPayBean>) CacheUtils.getCacheUtils().getData(key);
				if (!StringUtils.isEmpty(sellpayret)) {
					for (OrderSellPayBean retpay : sellpayret) {

						// SYTK支付且flag不为3时,金额归0
						if (!"3".equals(retpay.getFlag()) && retpay.getPaycode().equals(retpay.getPaytype())
								&& "SYTK".equals(retpay.getPaycode())) {
							retpay.setAmount(0.0);
							retpay.setMoney(0.0);
						}
					}

					// 合并支付列表
					sellpay.addAll(sellpayret);
					((JSONObject) jsonparam.get("bill_detail")).put("sell_payments", sellpay);
				}

				// 确认退货
				response = SaleReturnImpl.getInstance().affirmreturn(session, jsonparam);
				// A failed return confirmation is returned unchanged, and the lock is still
				// released.
				if (!ServiceResponse.SUCCESS.equals(response.getReturncode())) {
					return response;
				}

				// 重新赋值
				CalcOutputBean output = (CalcOutputBean) response.getData();
				ordermain = output.getBill_detail();
			}

			// 根据促销规则进行订单计算,计算完返回计算结果
			CalcOutputBean out = doCalc(calc_mode, calc_billid, ordermain, response);

			// 开票订单券返利,需要重新组织
			if (out != null && out.getBill_detail().getInvoice_type().equals("4")
					&& !StringUtils.isEmpty(calc_billid)) {
				// Return gains come from the cached "-GAINS" rows. Unlike calc, this reads class
				// from usertype and amount from amount, and prefers the row's own usage rule when
				// it is non-empty.
				Object cache = CacheUtils.getCacheUtils().getData(calc_billid.concat("-GAINS"));
				if (!StringUtils.isEmpty(cache)) {
					JSONArray array = (JSONArray) cache;

					// 返回数据
					List<CalcOutputCouponGainBean> accnts = new ArrayList<CalcOutputCouponGainBean>();

					for (int i = 0; i < array.size(); i++) {
						JSONObject json = array.getJSONObject(i);
						CalcOutputCouponGainBean gain = new CalcOutputCouponGainBean();
						gain.setCoupon_group(json.getString("group_id"));
						gain.setCoupon_type(json.getString("type_id"));
						gain.setCoupon_name(json.getString("type_name"));
						gain.setCoupon_class(json.getString("usertype"));
						gain.setFace_value(json.getDoubleValue("face_value"));
						gain.setAmount(json.getDoubleValue("amount"));
						gain.setMedia(json.getString("media"));
						gain.setEff_date(json.getString("eff_date"));
						gain.setExp_date(json.getString("exp_date"));
						gain.setUsedesc(json.containsKey("usedesc") ? json.getString("usedesc") : null);
						gain.setAccount(json.getString("accnt_no"));

						Map<String, Object> map = getGainCouponInfo(ordermain.getEnt_id(), json.getString("group_id"),
								json.getString("type_id"));
						if (map != null && map.containsKey("detail_usage_desc")) {
							gain.setDetail_usage_desc(String.valueOf(map.get("detail_usage_desc")));
						}

						// 如果返回了券使用细则,并且不是空的
						if (json.containsKey("detail_usage_rule")
								&& !StringUtils.isEmpty(json.getString("detail_usage_rule"))) {
							gain.setDetail_usage_rule(json.getString("detail_usage_rule"));
						} else if (map != null && map.containsKey("detail_usage_rule")) {
							gain.setDetail_usage_rule(String.valueOf(map.get("detail_usage_rule")));
						}

						// 纸质余额券使用cid作为账号
						if (json.containsKey("cid") && !StringUtils.isEmpty(json.getString("cid"))
								&& CouponUseBase.isPaperBalanceCoupon(json.getString("cid"), getCalcConfig())) {

							// Paper balance coupons with a positive amount (at 2 decimals) show
							// the cid as the account, the source tenant, and medium "1".
							if (PrecisionUtils.doubleConvert(gain.getAmount(), 0, 2) > 0) {
								gain.setTenant_code(json.getString("src_tenant_code"));
								gain.setAccount(json.getString("cid"));
								gain.setMedia("1");
							}

						}

						// 起始日期和有效期截取到日
						if ("1".equals(gain.getMedia())) {
							if (!StringUtils.isEmpty(gain.getEff_date())) {
								// Medium "1" dates keep only their first 10 characters, the
								// yyyy-MM-dd part.
								gain.setEff_date(gain.getEff_date().substring(0, 10));
							}
							if (!StringUtils.isEmpty(gain.getExp_date())) {
								gain.setExp_date(gain.getExp_date().substring(0, 10));
							}
						}

						accnts.add(gain);
					}

					out.setCoupon_gain(accnts);
				}
			}

			if (out != null) {
				response.setData(out.pushPopLose(response));
			}

			return response;
		} catch (ServiceException ex) {
			getLogger().error(ex.getMessage(), ex);
			return ServiceResponse.buildFailure(session, ex.getErrorCode(), ex.getMessage(), ex.getErrorArgs());
		} finally {
			// 清除订单等待锁处理
			if (!StringUtils.isEmpty(lock_billno)) {
				// Runs on every exit, including early returns.
				CacheUtils.getCacheUtils().deleteData(lock_Prefix.concat(lock_billno));
			}
		}
	}

	/**
	 * Manually activates the gains of a stored order. It marks the order for the activation job
	 * first, then activates now if it is gained and not yet active.
	 */
	public ServiceResponse activegain(ServiceSession session, JSONObject jsonparam) throws Exception {
		try {
			// 会话不能为空
			if (session == null) {
				return ServiceResponse.buildFailure(session, "50001");
			}

			if (StringUtils.isEmpty(jsonparam)) {
				return ServiceResponse.buildFailure(session, "50003");
			}

			// 传入订单单号
			String billno = jsonparam.getString("billno");
			if (StringUtils.isEmpty(billno)) {
				return ServiceResponse.buildFailure(session, "50004", "{0} [{1}] is empty",
						new Object[] { "", "billno" });
			}

			// 订单保存服务
			OrderSaveService ordersave = OrderSaveImpl.getInstance();

			// 查询订单
			OrderMainBean order = ordersave.checkOrderBeanExist(session.getEnt_id(), billno, session.getMarket());
			// The order is looked up by enterprise and market from the session.
			if (order == null) {
				return ServiceResponse.buildFailure(session, "50000", "订单[{0}]不存在!", new Object[] { billno });
			}

			// 更新为手工调用
			Map<String, Object> flds = new HashMap<String, Object>();
			// Status "S" is stored before trying, so if this attempt fails the quartz activation
			// job picks the order up.
			flds.put("active_status", "S"); // 手工触发S
			if (!StringUtils.isEmpty(order.getShardingcode())) {
				flds.put("shardingcode", order.getShardingcode());
			}
			ordersave.updateOrderFields(order.getEnt_id(), order.getBillno(), flds);

			JSONObject json = new JSONObject();
			// An existing activation process makes this call only report that fact.
			if (OrderSceneUtils.existGainActiveProcess(billno)) {
				json.put("msg", "已有激活进程在执行,无需重复发起!");
			} else {
				try {
					// 增加激活进程处理标识
					OrderSceneUtils.setGainActive(billno);

					// Orders not yet gained are left to the job; orders already active are
					// reported as such.
					if (!"Y".equalsIgnoreCase(order.getInvoice_status())) {
						json.put("msg", "订单[" + billno + "]还未完成返利,系统将在返利后自动激活");
					} else if ("Y".equalsIgnoreCase(order.getActive_status())) {
						json.put("msg", "订单[" + billno + "]已经激活,无需再次激活!");
					} else {
						this.doActiveGain(order);

						json.put("msg", "订单[" + billno + "]激活完成");
					}

				} catch (Exception ex) {
					// Activation errors still return success, with the message asking the caller
					// to wait for the retry.
					getLogger().error(ex.getMessage(), ex);
					json.put("msg", "激活异常,系统将稍后自动重试,异常信息:" + ex.getMessage());
				} finally {
					// 清理标识
					OrderSceneUtils.clearGainActive(billno);
				}
			}

			return ServiceResponse.buildSuccess(json);
		} catch (ServiceException ex) {
			getLogger().error(ex.getMessage(), ex);
			return ServiceResponse.buildFailure(session, ex.getErrorCode(), ex.getMessage(), ex.getErrorArgs());
		}
	}

	/**
	 * Asks the account service to activate all of the order's coupons as of today, then stores
	 * active_status "Y".
	 */
	protected void doActiveGain(OrderMainBean order) throws Exception {

		JSONObject param = new JSONObject();

		// 原单信息
		param.put("channel_id", order.getChannel());
		param.put("order_no", order.getBillno());

		// 激活券
		param.put("op", "01");
		param.put("issue_date", new SimpleDateFormat("yyyy-MM-dd").format(new Date()));
		// Returns (type "4") activate with trans_type "02", everything else with "01".
		if ("4".equals(order.getInvoice_type())) {
			param.put("trans_type", "02");
		} else {
			param.put("trans_type", "01");
		}

		// 按原单批量激活
		AccntAccessImpl.getInstance().activiebyorder(order.getEnt_id(), param.toJSONString());

		// 更新为已激活
		Map<String, Object> flds = new HashMap<String, Object>();
		// The sharding code is passed along so the update reaches the right shard.
		flds.put("active_status", "Y");
		if (!StringUtils.isEmpty(order.getShardingcode())) {
			flds.put("shardingcode", order.getShardingcode());
		}
		OrderSaveImpl.getInstance().updateOrderFields(order.getEnt_id(), order.getBillno(), flds);
	}

	/**
	 * Checks whether a point bill with the same terminal and invoice number already exists,
	 * narrowed by the configured dimensions. An empty dimension setting always means no duplicate.
	 */
	protected boolean checkCpfcalcjfOrder(JSONObject bill_detail, OrderSellDetailBean sell_detail) throws Exception {
		// Dimensions match as substrings, so "sale_date,brand" adds both. Brand, supplier and gz
		// are added only when the row has a value.
		String dimension = getCalcConfig().getCpfcalcjffindorder();

		if (StringUtils.isEmpty(dimension)) {
			return false;
		}

		FMybatisTemplate storage = null;
		try {
			storage = OrderSaveImpl.getInstance().getOrderStorage();
			SqlSessionTemplate db = storage.getSqlSessionTemplate();
			HashMapCase<String, Object> map = new HashMapCase();
			map.put("term_no", bill_detail.getString("term_no"));
			// The invoice number is read as a long, so it must be numeric or null.
			map.put("term_invoiceno", bill_detail.getLong("term_invoiceno"));
			// sale_date is added when the dimension names it.
			if (dimension.indexOf("sale_date") >= 0) {
				map.put("sale_date", bill_detail.getString("sale_date"));
			}
			if (dimension.indexOf("brand") >= 0 && !StringUtils.isEmpty(sell_detail.getBrand())) {
				map.put("brand", sell_detail.getBrand());
			}
			if (dimension.indexOf("supplier") >= 0 && !StringUtils.isEmpty(sell_detail.getSupplier())) {
				map.put("supplier", sell_detail.getSupplier());
			}
			if (dimension.indexOf("gz") >= 0 && !StringUtils.isEmpty(sell_detail.getGz())) {
				map.put("gz", sell_detail.getGz());
			}

			// A duplicate is a positive num from the select_CpfcalcjfOrder statement.
			Map<String, Object> mp = db.selectOne(
					FMybatisTemplate.makeFullSqlStatement("event.calc", "select_CpfcalcjfOrder"), map);
			if (mp != null && mp.containsKey("num")) {
				int rowno = Integer.parseInt(mp.get("num").toString());
				if (rowno > 0) {
					return true;
				}
			}

			return false;
		} finally {
			// Storage is always released, even when the query throws.
			if (storage != null) {
				storage.destroy();
			}
		}
	}

	/**
	 * Checks for a stored bill with this transaction number under the enterprise.
	 */
	protected boolean checkCpfcalcjfOrderByTransId(String transid, long ent_id) throws Exception {
		FMybatisTemplate storage = null;
		try {
			storage = OrderSaveImpl.getInstance().getOrderStorage();
			SqlSessionTemplate db = storage.getSqlSessionTemplate();
			HashMapCase<String, Object> map = new HashMapCase();
			map.put("ent_id", ent_id);
			map.put("transno", transid);

			List<Map<String, Object>> list = db.selectList(
					FMybatisTemplate.makeFullSqlStatement("event.calc", "select_CpfcalcjfOrderByGCardno"), map);
			// Any row returned counts as a duplicate.
			if (list != null && list.size() > 0) {
				return true;
			}

			return false;
		} finally {
			if (storage != null) {
				storage.destroy();
			}
		}
	}
}
