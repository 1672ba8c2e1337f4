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

public class CouponGainBase extends PromotionImpl
{
	final String parentsvr = "omp.coupongain.chkexchange";
	final String PREMODE = "PRE";
	final String RECALC = "RECALC";
	final String ONLYPOINT = "POINT";
	final String ONLYCOUPON = "COUPON";
	final String CANCELCALC = "CANCEL";
	boolean pureAsync = true;
	int cleanEvent = 0;
	int cleanOrder = 0;
	String calcOrder = "Y";
	String sendVersion = "Y";
	String sendOrder = "Y";
	String cancelOrder = "N";
	int sendOrderBatch = 200;
	OrderMainBean gainorder;
	JSONArray gainarray;
	boolean gainmode;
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

	public void setGainorder(OrderMainBean gainorder)
	{
		this.gainorder = gainorder;
	}

	public JSONArray getGainarray()
	{
		return gainarray;
	}

	public void setGainarray(JSONArray gainarray)
	{
		this.gainarray = gainarray;
	}

	public boolean isGainmode()
	{
		return gainmode;
	}

	public void setGainmode(boolean gainmode)
	{
		this.gainmode = gainmode;
	}

	public ServiceResponse orderCalc(ServiceSession session, JSONObject jsonparam) throws Exception
	{
		try {
	        if (session == null)
	            return ServiceResponse.buildFailure(null, "50001");    
        
	        if (StringUtils.isEmpty(jsonparam)) 
	            return ServiceResponse.buildFailure(session, "50003");
	        
	        String calc_mode = DataUtils.getJsonData(jsonparam, "calc_mode", false, null);
	        String calc_billid = DataUtils.getJsonData(jsonparam, "calc_billid", false, null);       
	        
			OrderMainBean ordermain = null; 
 			// The QNHDataBean built here is never read in this method.
 			QNHDataBean qnhdata = new QNHDataBean();
 			if (jsonparam.containsKey("bill_detail")) {
 				ordermain = (OrderMainBean) StorageUtils.parseBeanObject((JSONObject) jsonparam.get("bill_detail"), OrderMainBean.class);
 				// Parses bill_detail a second time, so the result of the previous parse is
 				// replaced by this one.
 				ordermain = (OrderMainBean) DataUtils.parseObject(jsonparam, "bill_detail", OrderMainBean.class);
 				ordermain.setEnt_id(session.getEnt_id());
 			}
						
			ServiceResponse response = ServiceResponse.buildSuccess(null);			
			// The parsed order is saved without any calculation; if the request has no
			// bill_detail, a null order is passed on.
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
			    // A JSONException on the first parse triggers one retry with groupsl and groupje
			    // removed from every sell_details row; a second failure propagates to the caller.
			    try {
    			    ordermain = (OrderMainBean) StorageUtils.parseBeanObject(detail, OrderMainBean.class);
			    } catch(JSONException ex) {
			        // 解析失败时去掉分组字段后重新解析
			        JSONArray array = jsonparam.getJSONObject("bill_detail").getJSONArray("sell_details");
			        for(int i = 0; array!=null && i < array.size(); i ++) {
			            // This edits the caller's jsonparam in place, so the removed fields are
			            // also gone for anyone holding that object afterwards.
			            array.getJSONObject(i).remove("groupsl");
			            array.getJSONObject(i).remove("groupje");
			        }
			        ordermain = (OrderMainBean) StorageUtils.parseBeanObject((JSONObject) jsonparam.get("bill_detail"), OrderMainBean.class);
			    }
				// Without bill_detail, ordermain stays null and doCalc receives a null order.
				ordermain.setEnt_id(session.getEnt_id());
			}
						
			ServiceResponse response = ServiceResponse.buildSuccess(null);			
			CalcOutputBean out = doCalc(calc_mode, calc_billid, ordermain, response);
			
			// 获取赠送券信息
			if (out != null && out.getBill_detail() != null && out.getBill_detail().getInvoice_type().equals("4")&& !StringUtils.isEmpty(calc_billid)) {
				// Gain records are looked up under the key calc_billid + "-GAINS", for example
				// "B1001-GAINS".
				Object cache = CacheUtils.getCacheUtils().getData((calc_billid.concat("-GAINS")));
				
				if (!StringUtils.isEmpty(cache)) {
					// The cached value is assumed to be a JSONArray; any other type fails this
					// cast.
					JSONArray array = (JSONArray)cache; 
					List<CalcOutputCouponGainBean> accnts = new ArrayList<CalcOutputCouponGainBean>();
					for(int i = 0; i < array.size(); i++) {
						JSONObject json = array.getJSONObject(i);
						
						CalcOutputCouponGainBean gain = new CalcOutputCouponGainBean(); 
						gain.setCoupon_group(json.getString("group_id"));
						gain.setCoupon_type(json.getString("type_id"));
						gain.setCoupon_name(json.getString("type_name"));
						gain.setFace_value(json.getDoubleValue("face_value"));
						// The gain amount is taken from the record's balance field; getDoubleValue
						// yields 0 when the field is absent.
						gain.setAmount(json.getDoubleValue("balance"));
						gain.setMedia(json.getString("media"));
						gain.setEff_date(json.getString("eff_date"));
						gain.setExp_date(json.getString("exp_date"));
						gain.setUsedesc(json.containsKey("usedesc") ? json.getString("usedesc") : null);
						gain.setAccount(json.getString("accnt_no"));
						
						// Reaching this line requires ordermain to be set, which only happens when
						// bill_detail was present.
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
				// pushPopLose receives the response and its result becomes the response data.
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
        try {
            if (session == null)
                return ServiceResponse.buildFailure(null, "50001");    
        
            if (StringUtils.isEmpty(jsonparam)) 
                return ServiceResponse.buildFailure(session, "50003");
            
            // Both calc_billid and billno are read with the required flag set, unlike in calc.
            String calc_billid = DataUtils.getJsonData(jsonparam, "calc_billid", true, null);
            String billno = DataUtils.getJsonData(jsonparam, "billno", true, null);
            
    		ServiceResponse response = ServiceResponse.buildSuccess(null);

    		// 获取订单数据
    		Object obj = getOrderCacheData(calc_billid, null);
    		if (obj != null) {
    		    OrderMainBean calc_order = (OrderMainBean)obj;
    		    calc_order.setEnt_id(session.getEnt_id());
    			
    			// 如果原始单号不存在,则用确认单号虚拟一个原始单号
	    		if (StringUtils.isEmpty(calc_order.getBillno()) || "0".equals(calc_order.getBillno())) {
	    			calc_order.setBillno(billno);
	    		} else {
	    			// 如果原始单号存在, 则检查传入单号是否一致
		    		if (!calc_order.getBillno().equalsIgnoreCase(billno)) {
		    			throw new ServiceException("50000", "确认单号[{0}]和计算缓存单号[{1}]不匹配!", new Object[] { billno, calc_order.getBillno() });
		    		}
	    		}
	    		
	    		// 清除缓存
	    		deleteOrderCache(calc_billid,calc_order.getCache_total());
	    				    		
	    		// 执行场景确认标记工作
	    		OrderSceneUtils.finishOrderClean(calc_order.getBillno());
	    		
	    		response.setData(MessageSourceHelper.formatMessage("[{0}]订单确认成功!", new Object[] { billno })); 
            }
            else {
                // A cache miss still returns a success response, with only a message marking the
                // order invalid.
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
		// Orders for which isOnlyPointKH is true always need gain calculation, ahead of the return
		// and cancel checks below.
		if (CouponUseImpl.getInstance().isOnlyPointKH(order)) {
			return true;
		}
		
		// 判断单据状态
		if (isOrderBackOriginal(order)) {
			return false;
		}
				
		// 退单时兑换单原单取消不作处理
		if (!StringUtils.isEmpty(order.getExchange_salebillno())) {
			return false;
		}
        
		// 新单时订单状态取消不作处理
		if (isOrderStatusCancel(order.getInvoice_status())) {
			return false;
		}		
		
		return true;
	}
	
	// 如果是原单退货, 则标记异步退货
	protected void checkAllowAsyncBackAccnt(OrderMainBean order) throws Exception {
		// Applies only to original-bill returns whose invoice_status is "N", compared
		// case-insensitively.
		if (isOrderBackOriginal(order) && "N".equalsIgnoreCase(order.getInvoice_status())) {
			Map<String,Object> flds = new HashMap<String,Object>();
			flds.put("receive_dist","ASYNC_BACK_ACCNT");
			// Updates only the receive_dist field of the stored order, matched by ent_id and
			// billno.
			OrderSaveImpl.getInstance().updateOrderFields(order.getEnt_id(), order.getBillno(), flds);
		}
	}
}
