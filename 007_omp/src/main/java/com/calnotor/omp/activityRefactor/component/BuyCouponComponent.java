/*
 * Runs the steps that follow an activity order's creation: completing orders, recording delivery,
 * reversing refund-of-coupon bills offline, and a two-step online refund. In the refund flow,
 * reverseorderonline_cancling marks the order or validates it and stores a refund record with
 * status T, and its reverseKey is later handed to reverseorderonline_cancleOk. cancleOk then
 * returns coupons, stock or points and marks the original and refund records F. Order state lives
 * in ActivityOrdersBean records, reached through the inherited storage template and the order
 * service, and status letters such as Y, E, S, T, M, G, F and C decide which branch runs. Remote
 * stock, coupon and reversal calls go through RestClientUtils, and their failures are rethrown as
 * ServiceException code 10000.
 */
package com.calnotor.omp.activityRefactor.component;

import com.alibaba.fastjson.JSONObject;
import com.calnotor.ocp.common.Cache.CheckRepeatAnnotation;
import com.calnotor.ocp.common.entity.ServiceResponse;
import com.calnotor.ocp.common.entity.ServiceSession;
import com.calnotor.ocp.common.exception.ServiceException;
import com.calnotor.ocp.common.util.PrecisionUtils;
import com.calnotor.ocp.common.util.RestClientUtils;
import com.calnotor.ocp.common.util.UniqueID;
import com.calnotor.omd.storage.FMybatisTemplate;
import com.calnotor.omp.activity.component.ActivityConstant;
import com.calnotor.omp.activity.entity.ActivityDefBean;
import com.calnotor.omp.activity.entity.ActivityOrdersBean;
import com.calnotor.omp.activityRefactor.service.IActivityCacheOperateService;
import com.calnotor.omp.activityRefactor.service.IActivityExeService;
import com.calnotor.omp.activityRefactor.service.IActivityJoinLimitService;
import com.calnotor.omp.activityRefactor.service.IActivityOrderService;
import com.calnotor.omp.activityRefactor.service.IBuyCouponService;
import com.calnotor.omp.activityRefactor.utils.ConstantsUtils;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.data.mongodb.core.query.Update;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.StringUtils;

/**
 * Registered under this bean name. activityArgsService, activityDefService, getParamWithCheck and
 * getStorageOperations are inherited, since this class uses them without declaring them.
 */
@Component("calnotor.omp.activities.buycoupon")
public class BuyCouponComponent extends BuyCouponOrderComponent
{
	private static final Log logger = LogFactory.getLog(BuyCouponComponent.class);

	@Autowired
	IActivityJoinLimitService activityJoinLimitService;
	
	@Autowired
	IBuyCouponService buyCouponService;
	
	@Autowired
	IActivityExeService activityExeService;
	
	/**
	 * Bound from configuration with a default of "Y"; the accessors below override the superclass
	 * ones, so inherited code reading this flag sees this component's bound value.
	 */
	@Value("${calnotor.omp.activity.ischeckcustomer:Y}")
	private String is_check_customer ="Y";
	
	
	/**
	 * Bound from configuration with a default of "N", exposed to inherited code through the
	 * overriding accessors below.
	 */
	@Value("${calnotor.omp.activity.ischeckcustomerflag:N}")
	private String is_check_customer_flag ="N";


	
	@Override
	public String getIs_check_customer_flag() {
		return is_check_customer_flag;
	}

	@Override
	public void setIs_check_customer_flag(String is_check_customer_flag) {
		this.is_check_customer_flag = is_check_customer_flag;
	}

	@Override
	public String getIs_check_customer() {
		return is_check_customer;
	}

	@Override
	public void setIs_check_customer(String is_check_customer) {
		this.is_check_customer = is_check_customer;
	}

	
	@Autowired
	IActivityOrderService activityOrderService;
	
	@Autowired
	IActivityCacheOperateService activityCacheOperateService;
	
	/**
	 * Exchange mode "1" counts as self pickup. equalsIgnoreCase on the literal returns false for a
	 * null mode instead of throwing.
	 */
	private boolean isSelfTakeOrder(ActivityOrdersBean order) {
		if("1".equalsIgnoreCase(order.getExchage_mode())) {
			return true;
		}
		return false;
	}
	
	/**
	 * Exchange mode "2" counts as express; together with mode "1" it decides whether cancleOk
	 * releases locked stock.
	 */
	private boolean isExpressOrder(ActivityOrdersBean order) {
		if("2".equalsIgnoreCase(order.getExchage_mode())) {
			return true;
		}
		return false;
	}
	
	/**
	 * Exchange mode "3" counts as e-coupon; cancleOk cancels the issued coupon for it instead of
	 * releasing stock.
	 */
	private boolean isEcouponOrder(ActivityOrdersBean order) {
		if("3".equalsIgnoreCase(order.getExchage_mode())) {
			return true;
		}
		return false;
	}
	
	

	/**
	 * Completes one order, or every member of a group when the order has a parent. Both channel_id
	 * and order_no must be present, or it throws before any lookup.
	 */
	@CheckRepeatAnnotation( KeyArgIndex = 1, KeyName = "order_no")
	public ServiceResponse done(ServiceSession session, JSONObject jsonparam) throws Exception {
		logger.info("donedoneing ");
		activityArgsService.checkArgs(session, jsonparam);
	
		// StringUtils.isEmpty on an Object is true only for null or an empty String, so a numeric
		// 0 passes this check.
		if( StringUtils.isEmpty( jsonparam.get("channel_id") ) ){
			throw new ServiceException("10000", "{0} is NULL ",new Object[]{"channel_id"});
		}

		if( StringUtils.isEmpty( jsonparam.get("order_no") ) ){
			throw new ServiceException("10000", "{0} is NULL ",new Object[]{"order_no"});
		}
		
		String  ls_channel = jsonparam.getString("channel_id");
		// order_no is read as a long and turned back into a String for lookup, so an input of
		// "00123" is searched as "123".
		long    order_no = jsonparam.getLong("order_no");
		ActivityOrdersBean orders = buyCouponService.getOrder(session.getEnt_id(),ls_channel, String.valueOf(order_no));
		
		if( orders == null ){
			throw new ServiceException("10000", "{0} 订单不存在 ",new Object[]{order_no});
		}

		// Stays empty on the single-order path, so the closing log reports 0 there.
		List<ActivityOrdersBean> list = new ArrayList<>();
		// A non-zero parent_order_id marks a group order. This order is first moved from its
		// current status to Y, then needToDoneAssemble supplies the orders to complete.
		if(orders.getParent_order_id() != 0){
			activityOrderService.uptOrderStatus(session.getEnt_id(), orders.getChannel_id(), String.valueOf(orders.getPh_key()), orders.getOrder_status(), "Y", orders.getEvent_id());
			list = buyCouponService.needToDoneAssemble(orders);
			if(list.size() > 0){
				for (ActivityOrdersBean o: list) {
					// Each member is completed under a fresh session carrying only that order's
					// ent_id.
					session = new ServiceSession();
			    	session.setEnt_id(o.getEnt_id());
					// A member's failure is only printed, so the remaining members are still
					// completed and the group's join-limit entries are still cleared.
					try {
						// Event type "8" goes to doDoneGift and every other type to doDone; the
						// same split is used on the single-order path.
						if(o.getEvent_type_code().equals("8")){
							buyCouponService.doDoneGift( session,o.getChannel_id(),o);
						} else {
							buyCouponService.doDone( session,o.getChannel_id(),o);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				// Runs only when at least one group member was returned.
				activityJoinLimitService.delJoinAssembleUser(orders.getParent_order_id());
			}
		}else {
			// On the single-order path exceptions propagate to the caller, unlike in the group
			// loop.
			if(orders.getEvent_type_code().equals("8")){
				buyCouponService.doDoneGift( session,orders.getChannel_id(),orders);
			}else{
				buyCouponService.doDone( session,orders.getChannel_id(),orders);
			}
		}

		logger.info("donedone 完成"+list.size());
		return  ServiceResponse.buildSuccess("完成");
	}
	
	
	/**
	 * 通过订单号进行冲正 
	 * @throws Exception
	 */
	public void  reverseByOrderno(ServiceSession session,String channel_id,String order_no,String group_id,String op,Date occur_date) throws Exception {
        
		// Sends the reversal to this remote service. reverseorder_base passes op "81" along with
		// the refund bill's timestamp as occur_date.
		String Url = "omp.activity.coupon.reversebyorder";
		
	    JSONObject jsonaccnt = new JSONObject();
	    
	    jsonaccnt.put("op", op);
	    jsonaccnt.put("channel_id", channel_id);
	    jsonaccnt.put("occur_date",occur_date);
	    jsonaccnt.put("order_no", order_no);
	    jsonaccnt.put("group_id",group_id);
	    
	    RestClientUtils.getRestUtils().sendRequest( session,Url,jsonaccnt.toJSONString(),"addCoupon->");

		return;
	}
	

	/**
	 * Records delivery of an order and sets it to Y, or to S for express without a tracking
	 * number. It also moves stock for event types 6 and 8.
	 */
	public ServiceResponse deliver(ServiceSession session, JSONObject jsonparam) throws Exception {

		activityArgsService.checkArgs(session, jsonparam);
		// When ib_offline is absent the call counts as offline; deliveronline forces false, which
		// makes tenantcode required.
		Boolean ib_offline = jsonparam.get("ib_offline") != null ? 
			    jsonparam.getBoolean("ib_offline") : true;
		String  ls_channel = getParamWithCheck( jsonparam, "channel_id", true ,"");
		String 	tenantcode = getParamWithCheck( jsonparam, "tenantcode", !ib_offline,"");
	    String 	tenantname = getParamWithCheck( jsonparam, "tenantname", false,"");
		String operation = null;
	    
		// Long.parseLong throws NumberFormatException for a non-numeric order_no.
		long    order_no = Long.parseLong( getParamWithCheck( jsonparam, "order_no", true,"0"));
		ActivityOrdersBean orders = buyCouponService.getOrder(session.getEnt_id(),ls_channel, String.valueOf(order_no));
		if( orders == null ){
			throw new ServiceException("10000", "{0} 订单不存在 ",new Object[]{order_no});
		}
		
		// An order already at Y returns success without touching stock or storage, so repeating
		// deliver does not deduct stock twice.
		if( orders.getOrder_status().equalsIgnoreCase("Y") ){
			return  ServiceResponse.buildSuccess("完成");  
		}
		
		// 检查活动与订单是否一致
		FMybatisTemplate storage = (FMybatisTemplate)getStorageOperations();
	    // The activity is looked up by the order's event_id and ent_id; with no match it throws
	    // before any update is built.
	    Criteria criteria = Criteria.where("event_id").is(orders.getEvent_id()).and("ent_id").is(orders.getEnt_id());
	    Query query = new Query( criteria );
	    try
	    {
	    	ActivityDefBean activity = storage.selectOne( query,ActivityDefBean.class);
	    	
	    	if( StringUtils.isEmpty( activity) )
				throw new ServiceException("10000", "不符合活动条件");
	    	
	    	DateFormat sdfl = new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			Update upt = new Update();
			// post_date must use the yyyy-MM-dd HH:mm:ss pattern, or parse throws. When it is
			// absent, now is formatted and parsed back, which drops milliseconds.
			upt.set("post_date",sdfl.parse( getParamWithCheck( jsonparam, "post_date", false,sdfl.format(new Date())) ) );
			// Stored as "[code]name", for example user code U01 with name Clerk gives
			// "[U01]Clerk".
			upt.set("deliverer", "["+session.getUser_code()+"]"+session.getUser_name());
			// The default target status. Update.set on the same key replaces the value, so the
			// express branch can overwrite it with S.
			upt.set("order_status", "Y");
	    	// Only event types 6 and 8 move stock; type 7 records a handler instead, and other
	    	// types only update status and log.
	    	if( orders.getEvent_type_code().equals( "6" ) || orders.getEvent_type_code().equals( "8" ) ) {
	    		// 出库并扣减锁定库存
				JSONObject jsonpara = new JSONObject();
				jsonpara.put("ent_id",session.getEnt_id());
				jsonpara.put("mktid",orders.getMarket());
				jsonpara.put("billno",orders.getPh_key());
				jsonpara.put("gbid",orders.getCoupon_type_code());
				// Both quantities are negated, so an order of 2 sends qty -2 and lockqty -2,
				// lowering on-hand and locked stock together.
				jsonpara.put("qty",-orders.getNum());
				jsonpara.put("lockqty",-orders.getNum());
				jsonpara.put("transid","4"); //积分订单兑换商品出库
				try {
					// A non-success return code throws. The catch below rewraps that or any
					// transport exception with its message, so no order update happens after a
					// stock failure.
					ServiceResponse response = RestClientUtils.getRestUtils().sendRequest(session, "pshop.work.lockstock", jsonpara.toJSONString());
					String returncode = response.getReturncode();
					if(!ServiceResponse.SUCCESS.equals(returncode)){
						throw  new ServiceException("10000", "{0}", new Object[]{response.getData()});
					}
				}catch (Exception e){
		    		throw new ServiceException("10000", e.getMessage());
				}
			
				//如果是邮寄，保存邮寄信息
				if( orders.getExchage_mode().equals("2") ){
			    	String  e_comp = getParamWithCheck( jsonparam, "express_company", false,"");
			    	String  e_no = getParamWithCheck( jsonparam, "express_number", false,""); 
					
					upt.set("express_company", e_comp);
					upt.set("express_number", e_no);
					
					if( StringUtils.isEmpty( e_no ) )
						upt.set("order_status", "S");
			        
					operation = "邮寄："+e_comp.concat("(").concat(e_no).concat(")");
				} else if( orders.getExchage_mode().equals("1") ){
					operation = "客户自取";
					
					upt.set("tenantcode", tenantcode);
					upt.set("tenantname", tenantname);
				}  
	    	}
	    	else if( orders.getEvent_type_code().equals( "7" ) ){
	    		// handler is required here; a missing one throws before the order update.
	    		upt.set("handler", getParamWithCheck( jsonparam, "handler", true,""));
	    		operation = "预订商品处理";
	    	}
		
			// The update matches on ph_key equal to order_no together with channel, ent_id and
			// nsta 2021.
			criteria = Criteria.where("channel_id").is(ls_channel).and("nsta").is(2021).and("ent_id").is(session.getEnt_id()).and("ph_key").is(order_no);
	        query = new Query( criteria );
	        storage.update( query,upt,ActivityOrdersBean.class );
	    	
		    // Logged with type "4". operation stays null for event types that set no operation
		    // text.
		    buyCouponService.inslog("4", orders, activity,operation);
	    }
	    finally {
	    	// The storage template is destroyed in finally, so it is released on both success and
	    	// exception after the activity lookup.
	    	if( storage != null )
	    		storage.destroy();
	    }
	    
		return  ServiceResponse.buildSuccess("完成");
	}

	public ServiceResponse deliveronline(ServiceSession session, JSONObject jsonparam) throws Exception {

		// Writes ib_offline=false into the caller's JSON object before delegating.
		jsonparam.put("ib_offline", false);

		return  deliver( session, jsonparam);  
	}

	@Transactional(propagation= Propagation.REQUIRED)
	public ServiceResponse reverseorderoffline(ServiceSession session, JSONObject jsonparam) throws Exception 
	{
		return reverseorder_base(session, jsonparam, true);
	}

	@Transactional(propagation= Propagation.REQUIRED)
	public ServiceResponse reverseorder_base(ServiceSession session, JSONObject jsonparam, boolean ib_offline) throws Exception {

        activityArgsService.checkArgs(session, jsonparam);

        String original_billno = getParamWithCheck( jsonparam, "original_billno", true,"");
		String channel_id = getParamWithCheck( jsonparam, "channel_id", true,"");

        List<ActivityOrdersBean> result = null;

		FMybatisTemplate storage = null;
		Criteria criteria = Criteria.where("ent_id").is(session.getEnt_id()).and("saleno").is(original_billno).and("channel_id").is(channel_id);
		Query query = new Query( criteria );
        result = getStorageOperations().select( query,ActivityOrdersBean.class );
        // More than one match is an error, while no match returns OK, so reversing a bill that is
        // already gone or renamed succeeds.
        if (result.size() > 1 ) {
	        throw new ServiceException("10000", "{0}订单未查询到或不唯一",new Object[]{original_billno});
        }
        if (result.size() == 0) {
	        return  ServiceResponse.buildSuccess("OK");
        }
        
		ActivityOrdersBean orders = result.get(0);
		// Only bills with a negative num are refund bills; num 0 or positive is rejected.
		if (orders.getNum() >= 0) {
			 throw new ServiceException("10000", "{0}订单不是有效的退买券单",new Object[]{original_billno});
		}
		// 回写原买券单的退券数量和状态
		try {
			// Writes back to the original purchase named by refund_saleno. num is negative, so
			// rtnnum falls: with original num 5, rtnnum 3 and bill num -2, rtnnum becomes 1, and 1
			// < 5 gives E. With rtnnum 2 the result is 0, giving Y; any result still at or above
			// num gives F.
			if (orders.getRefund_saleno() != null &&!orders.getRefund_saleno().equals("")) {
				criteria = Criteria.where("saleno").is(orders.getRefund_saleno()).and("ent_id").is(session.getEnt_id());
				query = new Query( criteria );
				storage = (FMybatisTemplate)getStorageOperations();
				result = getStorageOperations().select( query,ActivityOrdersBean.class );
				if (result.size() > 0) {
					ActivityOrdersBean oldActivityOrdersBean =result.get(0);
					Update upd = new Update();
					upd.set("rtnnum", oldActivityOrdersBean.getRtnnum() + orders.getNum());
					if (oldActivityOrdersBean.getRtnnum() + orders.getNum() == 0) {
						upd.set("order_status", "Y");
					}else if (oldActivityOrdersBean.getRtnnum() + orders.getNum() < oldActivityOrdersBean.getNum()){
						upd.set("order_status", "E"); 
					}else {
						upd.set("order_status", "F");
					}
					// The update reuses the saleno and ent_id query, and fewer than one updated
					// row throws.
					long rows = storage.update(query,upd,ActivityOrdersBean.class);
					if (rows < 1) {
						
						throw new ServiceException("10000", "冲正原买券单失败!", new Object[0]);
					}
				}
			}
		}catch (Exception e) {
	    	e.printStackTrace();
	    	throw e;
	    }
		
		ActivityDefBean activity = activityDefService.getActivityDef(session.getEnt_id(), orders.getEvent_id());
		if( StringUtils.isEmpty( activity )  )
			throw new ServiceException("10000", "不符合活动条件");

		// Only activities of event type "1" are accepted here.
		if( !activity.getEvent_type_code().equals( "1" ) )
			throw new ServiceException("10000", "{0}订单不是买券活动",new Object[]{original_billno});
		
		long ll_num = -orders.getNum();
		
		// num and amount are flipped positive, so a bill of num -2 and amount -100 is logged and
		// counted as 2 and 100.
		orders.setNum(-orders.getNum());
		orders.setAmount( -orders.getAmount() );
		
		// Gives num participation chances back to the customer for this activity.
		activityJoinLimitService.returnActivityChance(activity,orders.getCid(),(int)orders.getNum());
		
		activity.setTermdate(new Date());

		JSONObject jsonret =new JSONObject();
		JSONObject couponrtn =new JSONObject();
		
		try {
			if (activity.getEvent_type_code().equals("1")) {
					// Order of steps: log type "0", move the bill's status to T, call the remote
					// reversal, log type "1", and finally rename the bill.
					buyCouponService.inslog("0", orders, activity,"退券单冲正");
					activityOrderService.uptOrderStatus(session.getEnt_id(),orders.getChannel_id(), String.valueOf(orders.getPh_key()),orders.getOrder_status(), "T", activity.getEvent_id());

				reverseByOrderno(session, channel_id, original_billno, activity.getGroup_id(), "81", orders.getPh_timestamp());
				
				buyCouponService.inslog("1", orders, activity,"退券冲正完成");
				
				// 标记原退买券单为已删除
				criteria = Criteria.where("channel_id").is(channel_id).and("nsta").is(2021).and("ent_id").is(session.getEnt_id()).and("ph_key").is(orders.getPh_key());
				query = new Query( criteria );
				storage = (FMybatisTemplate)getStorageOperations();
				Update upd = new Update();
				upd.set("saleno", "D"+orders.getSaleno());
				long rows = storage.update(query,upd,ActivityOrdersBean.class);
				if (rows < 1) {
					throw new ServiceException("10000", "冲正删除原退买券单失败!", new Object[0]);
				}
			}
		} catch (Exception e) {
			throw new ServiceException("10000", e.getMessage(), new Object[0]);
		}

		// The response carries the refund bill's ph_key as order_no.
		jsonret.put("order_no",orders.getPh_key());
		if( !StringUtils.isEmpty( couponrtn ) )
			jsonret.put("coupon",couponrtn.get("coupon"));
		
		return  ServiceResponse.buildSuccess(jsonret);  
	}
	
	
	
	
	
	
	
	/**
	 * First step of an online refund, also reached through refund_apply and refund_cancel. With
	 * rollback set it withdraws a pending refund instead of starting one.
	 */
	@Transactional(propagation= Propagation.REQUIRED)
	@CheckRepeatAnnotation( KeyArgIndex = 1)
	public ServiceResponse reverseorderonline_cancling(ServiceSession session, JSONObject jsonparam) throws Exception 
	{
		activityArgsService.checkArgs(session, jsonparam);

		String original_billno = getParamWithCheck( jsonparam, "original_billno", true,"");
		String cid = getParamWithCheck( jsonparam, "cid", true,"");
		String accntno = getParamWithCheck( jsonparam, "accntno", false,"");
		String channel_id = getParamWithCheck( jsonparam, "channel_id", true,"");

		// rollback counts only when the parameter equals "true", ignoring case; it defaults to
		// false.
		Boolean isRollback = getParamWithCheck( jsonparam, "rollback", false, "false" ).equalsIgnoreCase("true");
		
        // Debug mode comes from the session status "abort" here, whereas cancleOk reads a request
        // flag.
        boolean isDebug = "abort".equalsIgnoreCase( session.getDebug_status() );

		JSONObject json = new JSONObject();

		List<ActivityOrdersBean> result = null;

		// The order is found by ph_key equal to original_billno and must match exactly one record.
		Criteria criteria = Criteria.where("ent_id").is(session.getEnt_id()).and("ph_key").is(original_billno);
		Query query = new Query( criteria );

		result = getStorageOperations().select( query,ActivityOrdersBean.class );
		if( result.size() != 1 )
			throw new ServiceException("10000", "{0}订单未查询到或不唯一",new Object[]{original_billno});

		ActivityOrdersBean orders = result.get(0);
		// num is captured before the bean is modified below; it serves as the divisor for the
		// per-unit amount and points.
		long num = orders.getNum();
		// Orders already at F or C return success, so calls repeated after completion change
		// nothing.
		if( "F".equals( orders.getOrder_status() ) || "C".equals( orders.getOrder_status() ) ) {
			return  ServiceResponse.buildSuccess("已退款完成!");
		}
		
		
		// For event types other than 6, 7 and 8, the order must be Y or E. The request's cid
		// replaces the stored one, and cancelCouponing handles both a new refund and a rollback.
		if( !orders.getEvent_type_code().equals( "6" ) && !orders.getEvent_type_code().equals( "7" ) && !orders.getEvent_type_code().equals( "8" ) ) {
			if( !"Y".equals( orders.getOrder_status() ) && !"E".equals( orders.getOrder_status() ) ) {
				throw new ServiceException("10000", "券尚未购买成功，不需要退款！",new Object[]{accntno});
			}
			ActivityDefBean act = buyCouponService.getActivityDef(orders.getEnt_id(), orders.getEvent_id(), false);
			JSONObject rtndata = null;
			String memo = isRollback ? "线上申请退款撤回" : "线上申请退款";
			orders.setCid(cid);
			buyCouponService.cancelCouponing(session, channel_id, orders, act, memo, rtndata, original_billno, accntno, isRollback, isDebug);
		} else if(!isRollback){
			//冲正的时候 保证冲正是一条一条的进行
			if("T".equals(orders.getOrder_status())){
				//验证是否处理过，当冲正成功后，定时扫做验证的时候，当有线上提交，会产生一条新的记录
				if(!ConstantsUtils.isYinzuo()) {
					String coupon_no = getParamWithCheck( jsonparam, "coupon_no", false,"");
					// The refund record is located by original bill and coupon_no, and its ph_key
					// is returned so the caller reuses the same reverseKey.
					ActivityOrdersBean refundOrder = activityOrderService.getByRorderNo(original_billno, coupon_no, session.getEnt_id());
					if(refundOrder != null){
						json.put("reverseKey",refundOrder.getPh_key());
						return ServiceResponse.buildSuccess(json);
					}
				}
				return ServiceResponse.buildSuccess("退款进行中");
			} else if("F".equals(orders.getOrder_status())){
				throw new ServiceException("10000", "订单已退款！");
			} else if("M".equals(orders.getOrder_status())||"G".equals(orders.getOrder_status()) || "3".equals(orders.getExchage_mode())){
				if( !"Y".equals( orders.getOrder_status() ) && "3".equals(orders.getExchage_mode()) ) {
					throw new ServiceException("10000", "订单状态不正确，不需要退款！");
				}
				activityOrderService.uptOrderStatus(session.getEnt_id(),orders.getChannel_id(), String.valueOf(orders.getPh_key()),orders.getOrder_status(), "T", orders.getEvent_id());
			} else {
				throw new ServiceException("10000", "订单状态不正确，不需要退款！");
			}
		}else{
			// A rollback for types 6, 7 and 8 needs status T. It restores M for mode 2, G for mode
			// 1 and Y otherwise.
			if(!"T".equals(orders.getOrder_status())){
				throw new ServiceException("10000", "订单状态不正确！");
			}
			String oriStatus = null;
			if("2".equals(orders.getExchage_mode())){
				oriStatus = "M";
			}else if("1".equals(orders.getExchage_mode())){
				oriStatus = "G";
			}else{
				oriStatus = "Y";
			}
			activityOrderService.uptOrderStatus(session.getEnt_id(), orders.getChannel_id(),String.valueOf( orders.getPh_key()), orders.getOrder_status(), oriStatus, orders.getEvent_id());
		}
		// A new unique key is generated for the refund record and returned as reverseKey. In
		// Yinzuo mode no record is inserted, but the key is still returned.
		long phKey = UniqueID.getUniqueID();
		if(!ConstantsUtils.isYinzuo()) {
			//请求进入，如果不是F或T写数据
			ActivityOrdersBean activityOrdersBean = orders;
			activityOrdersBean.setPh_key(phKey);
			activityOrdersBean.setRorderno(original_billno);
			activityOrdersBean.setPh_timestamp(new Date());
			if( !orders.getEvent_type_code().equals( "8" ) && !orders.getEvent_type_code().equals( "6" ) && !orders.getEvent_type_code().equals( "7" ) ) {
				// Coupon-type refund records cover one unit: amount 90 and points 12 over num 3
				// become 30 and 4.
				activityOrdersBean.setNum(1);
				activityOrdersBean.setAmount((orders.getAmount() / num) * 1.0);
				//有积分退款时
				activityOrdersBean.setPoints((orders.getPoints() /  num) * 1.0);
			}
			// Stored as order_type 1 with status T and parent 0, with group fields cleared, so it
			// stands as its own refund record. The insert runs on every path that gets here,
			// rollback included.
			activityOrdersBean.setOrder_type( 1 );
			activityOrdersBean.setAccnt_no( getParamWithCheck( jsonparam, "coupon_no", false, ""  ) );
			activityOrdersBean.setOrder_status("T");
			activityOrdersBean.setAssemble_success_date(null);
			activityOrdersBean.setAssemble_status(null);
			activityOrdersBean.setParent_order_id(0);
			activityOrdersBean.setAssemble_end_date(null);
			getStorageOperations().insert(activityOrdersBean);
		}
		json.put("reverseKey",phKey);
		return ServiceResponse.buildSuccess(json);
	}

	/**
	 *  退券回查取消有礼券数
	 */
	private void unIssueEcoupon(ServiceSession session, ActivityOrdersBean order) throws Exception
	{
		
		// Skipped for market "0". Otherwise the order's num is sent as qty to cancel the locked
		// coupon, and any failure is rewrapped as ServiceException.
		if (!order.getMarket().equals("0")) {
			JSONObject jsonpara = new JSONObject();
			jsonpara.put("ent_id",session.getEnt_id());
			jsonpara.put("mktid",order.getMarket());
			jsonpara.put("billno",order.getPh_key());
			jsonpara.put("cid",order.getCid());
			jsonpara.put("gbid",order.getCoupon_type_code());
			jsonpara.put("qty",order.getNum());
			try {
				ServiceResponse response = RestClientUtils.getRestUtils().sendRequest(session, "pshop.work.cancellockcoupon", jsonpara.toJSONString());
				String returncode = response.getReturncode();
				if(!ServiceResponse.SUCCESS.equals(returncode)){
					throw  new ServiceException("10000", "{0}",new Object[]{response.getData()});
				}
			}catch (Exception e){
				throw new ServiceException("10000", e.getMessage());
			}
		}
	}

	/**
	 *  退券回取消跨平台出库锁库
	 */
	private void unLockGiftStock(ServiceSession session, ActivityOrdersBean order) throws Exception
	{
		if (!order.getMarket().equals("0")) {
			JSONObject jsonpara = new JSONObject();
			jsonpara.put("ent_id",session.getEnt_id());
			jsonpara.put("mktid",order.getMarket());
			jsonpara.put("billno",order.getPh_key());
			jsonpara.put("gbid",order.getCoupon_type_code());
			// Mode 4 returns num to qty and leaves lockqty 0. Other modes release only the lock,
			// so num 2 in mode 1 sends qty 0 and lockqty -2.
			if (order.getExchage_mode().equals("4")){
				jsonpara.put("qty",order.getNum());
				jsonpara.put("lockqty",0);
			}else {
				jsonpara.put("qty",0);
				jsonpara.put("lockqty",-order.getNum());
			}
			//积分订单兑换商品取消出库
			jsonpara.put("transid","6");
			try {
				ServiceResponse response = RestClientUtils.getRestUtils().sendRequest(session, "pshop.work.cancellockstock", jsonpara.toJSONString());
				String returncode = response.getReturncode();
				if(!ServiceResponse.SUCCESS.equals(returncode)){
					throw  new ServiceException("10000", "{0}",new Object[]{response.getData()});
				}
			}catch (Exception e){
				throw new ServiceException("10000", e.getMessage());
			}
		}
	}
	
	
	
	/**
	 * Second step of an online refund, also reached through refund_done. It refunds one coupon
	 * unit, or the whole goods order, then marks the refund record F.
	 */
	@Transactional(propagation= Propagation.REQUIRED)
	@CheckRepeatAnnotation( KeyArgIndex = 1)
	public ServiceResponse reverseorderonline_cancleOk(ServiceSession session, JSONObject jsonparam) throws Exception 
	{
		activityArgsService.checkArgs(session, jsonparam);

		DateFormat sdfl = new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    	
		String original_billno = getParamWithCheck( jsonparam, "original_billno", true,"");
		String cid = getParamWithCheck( jsonparam, "cid", true,"");
		String channel_id = getParamWithCheck( jsonparam, "channel_id", true,"");
		
		// Debug is read from the request here, defaulting to false.
		Boolean isDebug = getParamWithCheck( jsonparam, "debug", false, "false" ).equalsIgnoreCase("true");
		
		// Points are refunded unless refund_point is something other than Y; Y is the default.
		Boolean isRefund_point = getParamWithCheck( jsonparam, "refund_point", false, "Y" ).equalsIgnoreCase("Y");
		
		List<ActivityOrdersBean> result = null;
		Criteria criteria = Criteria.where("ent_id").is(session.getEnt_id()).and("ph_key").is(original_billno);
		Query query = new Query( criteria );
		result = getStorageOperations().select( query,ActivityOrdersBean.class );
		if( result.size() != 1 )
			throw new ServiceException("10000", "{0}订单未查询到或不唯一",new Object[]{original_billno});
		
		ActivityOrdersBean orders = result.get(0);
		
		if( "F".equals( orders.getOrder_status() ) || "C".equals( orders.getOrder_status() ) ) {
			return  ServiceResponse.buildSuccess("已退款完成!");
		}
		
		ActivityOrdersBean reverseOrders = null;
		if(!ConstantsUtils.isYinzuo()){
			// Outside Yinzuo mode and for a positive amount, reverseKey is required and a cache
			// lock of 5 is taken on ent_id plus reverseKey. A caller that cannot get the lock
			// receives "已调用!" as success, and a refund record already at F ends the call.
			if(orders.getAmount()>0) {
				//加锁
				String reverseKey = getParamWithCheck( jsonparam, "reverseKey", true,"");
				if( !activityCacheOperateService.lock( "LOCK_reverseorderonline_cancleOk"+session.getEnt_id() + "-" + reverseKey, 5))
				{
					return ServiceResponse.buildSuccess("已调用!");
				}
				//获取退款对象
				reverseOrders = activityOrderService.getByPhKey(session.getEnt_id(),Long.parseLong(reverseKey));
				if(reverseOrders.getOrder_status().equals("F")){
					return ServiceResponse.buildSuccess("退款订单已退款完成!");
				}
			}
		}
		ActivityDefBean act = activityDefService.getActivityDef(orders.getEnt_id(),orders.getEvent_id());
		// For event types other than 6, 7 and 8 (coupon orders), accntno is required and the order
		// must be Y or E.
		if( !orders.getEvent_type_code().equals("6") && !orders.getEvent_type_code().equals("7") && !orders.getEvent_type_code().equals("8")) {
			String accntno = getParamWithCheck( jsonparam, "accntno", true,"");
			String coupon_no = getParamWithCheck( jsonparam, "coupon_no", false,"");
			String couponPackage = jsonparam.getString("couponPackage");
			if( !"Y".equals( orders.getOrder_status() ) && !"E".equals( orders.getOrder_status() ) ) {
				 throw new ServiceException("10000", "券尚未购买成功，不需要退款！",new Object[]{accntno});
			}
			// Duplicate check on log type "2". Yinzuo mode checks coupon_no when couponPackage is
			// "1" and coupon_no is set, and accntno otherwise. Other modes check accntno only when
			// couponPackage is "0".
			if(ConstantsUtils.isYinzuo()){
				if(couponPackage != null && couponPackage.equals("1") && !coupon_no.equals("")){
					if (buyCouponService.chekcActivityCustLogExist(coupon_no, orders.getPh_key(), "2"))
						return ServiceResponse.buildSuccess("已退券,重复调用!");
				}else {
			    	if (buyCouponService.chekcActivityCustLogExist(accntno, orders.getPh_key(), "2"))
			    		return ServiceResponse.buildSuccess("已退券,重复调用!");
				}
			}else {
				if (couponPackage != null && couponPackage.equals("0")) {
					if (buyCouponService.chekcActivityCustLogExist(accntno, orders.getPh_key(), "2"))
						return ServiceResponse.buildSuccess("已退券,重复调用!");
				}
			}
			
			JSONObject rtndata = null;
			orders.setCid(cid);
			buyCouponService.cancelCoupon(session, channel_id, orders, act,"线上申请退款",rtndata, original_billno, accntno,isDebug);

			// 退款积分
			if( isRefund_point && orders.getPoints() > 0 ){
				// Points are reduced to one unit's share through doubleConvert with precision 2,
				// for example 10 points over num 4 gives 2.5.
				orders.setPoints( PrecisionUtils.doubleConvert( (orders.getPoints()/orders.getNum()),2 ));
				buyCouponService.addPoint( session, channel_id,  orders, act,"线上申请退款");
			}

			Update upt = new Update();
			// Each call returns one unit, working from the values loaded above. With rtnnum 2 and
			// num 3 the new count 3 reaches num and gives F; with rtnnum 0 it gives E, a partial
			// refund.
			upt.set("rtnnum", orders.getRtnnum() + 1);
			if( ( orders.getRtnnum() + 1 )>= orders.getNum() ){
				upt.set("order_status", "F");

				upt.set("cancel_remark", "线上申请退款完成:" + sdfl.format( new Date() ));
			}
			else {
				upt.set("order_status", "E");
				upt.set("cancel_remark", "线上申请部分退款:" + sdfl.format( new Date() ));
			}
			// Reuses the ph_key query from the lookup above.
			getStorageOperations().update( query,upt,ActivityOrdersBean.class );

			String memo = ActivityConstant.OrderStatusName.get(  "F");
			// num is set to 1 before logging, so the log records a single unit.
			orders.setNum(1l);

			if(couponPackage != null && couponPackage.equals("1") && !coupon_no.equals("")){
				buyCouponService.inslog("2", orders,act,memo,coupon_no);
			} else {
				buyCouponService.inslog("2", orders,act,memo,accntno);
			}
			
		    // Chances are returned only when the activity's assemble_num is 0.
		    if (act.getAssemble_num() == 0) {
		    	activityJoinLimitService.refundAndReturnActivityChance(act, orders);
		    }
			//从退券集合中移除
			String key = accntno +"_"+ orders.getPh_key() +"_"+ orders.getEnt_id();
			activityCacheOperateService.zrem("order_refund_list_key",key);
		}
		else {
				// Goods orders release locked stock for modes 1 and 2 and cancel the coupon for
				// mode 3. Points come back in full here, with no per-unit division.
				if( isSelfTakeOrder( orders ) || isExpressOrder( orders ) ){
					unLockGiftStock( session,orders );
				}
				
				if( isEcouponOrder( orders ) ){
					unIssueEcoupon( session,orders );
				}
				if( isRefund_point && orders.getPoints() > 0 ){
					buyCouponService.addPoint( session, channel_id,  orders, act,"线上申请退款");
				}

			// Only event type 8 passes the current date along with the F status.
			if(orders.getEvent_type_code().equals( "8")){
				activityOrderService.uptOrderStatus(session.getEnt_id(),orders.getChannel_id(), String.valueOf(orders.getPh_key()),orders.getOrder_status(),  "F", orders.getEvent_id(),new Date());
			}else{
				activityOrderService.uptOrderStatus(session.getEnt_id(),orders.getChannel_id(), String.valueOf(orders.getPh_key()),orders.getOrder_status(), "F", orders.getEvent_id());
			}


				String memo = ActivityConstant.OrderStatusName.get(  "F");

				buyCouponService.inslog("2", orders,act,memo);
				
			    if (act.getAssemble_num() == 0) {
					activityJoinLimitService.refundAndReturnActivityChance(act, orders);
				}
		}

		// The refund record is set to F after the original order is processed, so a later call
		// with the same reverseKey returns early at the F check above.
		if(reverseOrders != null){
			activityOrderService.uptOrderStatus(session.getEnt_id(), reverseOrders.getChannel_id(), String.valueOf(reverseOrders.getPh_key()),reverseOrders.getOrder_status(), "F", orders.getEvent_id());
		}
		return ServiceResponse.buildSuccess("退款成功");
	}

	
	/**
	 * All four fields must be non-empty, otherwise it throws before doCheckReverseComb runs.
	 */
	public ServiceResponse checkReverseComb(ServiceSession session, JSONObject jsonparam) throws Exception {
		activityArgsService.checkArgs(session, jsonparam);

		if( StringUtils.isEmpty( jsonparam.get("accnt_no") ) )
			throw new ServiceException("10000", "{0} is NULL ",new Object[]{"accnt_no"});

		if( StringUtils.isEmpty( jsonparam.get("cid") ) )
			throw new ServiceException("10000", "{0} is NULL ",new Object[]{"cid"});

		if( StringUtils.isEmpty( jsonparam.get("combcouponcode") ) )
			throw new ServiceException("10000", "{0} is NULL ",new Object[]{"combcouponcode"});

		if( StringUtils.isEmpty( jsonparam.get("event_id") ) )
			throw new ServiceException("10000", "{0} is NULL ",new Object[]{"event_id"});
	
		
		return  ServiceResponse.buildSuccess( buyCouponService.doCheckReverseComb(session,jsonparam) );
	}
	/**
	 * Runs no argument check. exchangebillno may be null, and whatever status string the service
	 * returns is wrapped as orderstatus.
	 */
	public ServiceResponse chekcordersstatus(ServiceSession session, JSONObject jsonparam) {
		String exchangebillno = jsonparam.getString("exchangebillno");
		String rtn = buyCouponService.doChekcOrdersStatus(session,exchangebillno);
		JSONObject rtnjson = new JSONObject();
		rtnjson.put("orderstatus",rtn);
		return  ServiceResponse.buildSuccess(rtnjson);
	}

	/**
	 * 接收服务台发来的退款申请，目前同退款候扫描退券逻辑
	 * @param session
	 * @param jsonparam
	 * @return
	 * @throws Exception
	 */
	@CheckRepeatAnnotation(KeyArgIndex = 1)
	public ServiceResponse refund_apply(ServiceSession session, JSONObject jsonparam) throws Exception {
		// A service-desk refund request follows the same path as an online refund request.
		return reverseorderonline_cancling(session, jsonparam);
	}

	/**
	 * 回写服务台退款申请结果
	 * @param session
	 * @param jsonparam
	 * @return
	 * @throws Exception
	 */
	@CheckRepeatAnnotation(KeyArgIndex = 1)
	public ServiceResponse refund_done(ServiceSession session, JSONObject jsonparam) throws Exception {
		// Writing back a service-desk refund result follows the same completion path as an online
		// refund.
		return  reverseorderonline_cancleOk(session, jsonparam);
	}

	/***
	 * 撤销退款申请
	 * @param session
	 * @param jsonparam
	 * @return
	 * @throws Exception
	 */
	@CheckRepeatAnnotation(KeyArgIndex = 1)
	public ServiceResponse refund_cancel(ServiceSession session, JSONObject jsonparam) throws Exception {
		// Sets rollback to "true" on the caller's JSON object, so cancling takes its rollback
		// branches.
		jsonparam.put("rollback", "true");
		return reverseorderonline_cancling(session, jsonparam);
	}
}
