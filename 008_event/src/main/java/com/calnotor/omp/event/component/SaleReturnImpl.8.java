package com.calnotor.omp.event.component;
import com.alibaba.fastjson.JSONObject;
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
import com.calnotor.omp.event.entity.calc.EventCalcItemGroup;
import com.calnotor.omp.event.entity.order.OrderCopUsesAllotBean;
import com.calnotor.omp.event.entity.order.OrderMainBean;
import com.calnotor.omp.event.entity.order.OrderSellDetailBean;
import com.calnotor.omp.event.entity.order.OrderSellPayBean;
import com.calnotor.omp.event.intf.OrderSaveService;
import com.calnotor.omp.event.intf.SaleReturnService;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.mybatis.spring.SqlSessionTemplate;
import org.springframework.dao.support.DataAccessUtils;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.util.StringUtils;

public class SaleReturnImpl extends PromotionImpl implements SaleReturnService{
	
	protected EventCalcItemGroup getAllotUseItemGroup(OrderMainBean calc_order,OrderSellPayBean pay,boolean deluse){
		//单张券指定到商品行的可优惠项目
		EventCalcItemGroup itemgroup=new EventCalcItemGroup();
		itemgroup.setOrder(calc_order);	
			
		//计算所有明细行的可赠送券分配金额
		for(int i=0;i<=calc_order.getSell_details().size()-1;i++){
			OrderSellDetailBean sg=calc_order.getSell_details().get(i);
			//如果明细行已经被赠送券分配了,则本行就不必再重复分配
			if("Y".equals(sg.getPoptag())){
				continue;
			}			
			//判断行是否已经被该券分配过金额(可优惠项目已经优惠过该券),分配行需要抛去本次分配的比例可优惠项目
		    List<OrderCopUsesAllotBean> uses=sg.getCoupon_uses();
		    if(uses==null){
		    	continue;
		    }
		    boolean exist=false;
		    for(int j=0;j<=uses.size()-1;j++){
		    	OrderCopUsesAllotBean use=uses.get(j);
				//付款没有rownoid时按付款行号对比
				if(StringUtils.isEmpty(pay.getRownoid())){
		    	   if(use.getPay_rowno()==pay.getRowno()){
		    		   use.setPay_code(pay.getPaycode());
		    		   if(deluse){
		    			   //删除券付款
		   				   uses.remove(j);
		   				   j--;
		    		   }
		    		   exist=true;
			    	}
				}else{
				   // A null rownoid on either side is replaced by a fresh unique id, so a null on
				   // the use or on the payment never counts as a match; only two equal, non-null
				   // rownoids match.
				   if(nvl(use.getRownoid(),String.valueOf(UniqueID.getUniqueID())).equals(nvl(pay.getRownoid(),String.valueOf(UniqueID.getUniqueID())))){
					   use.setPay_code(pay.getPaycode());
					   if(deluse){
						   //删除券付款
		   				   uses.remove(j);
		   				   j--;
		    		   }
					   exist=true;
				    }
				}				   			
		    }
		    // Only rows that this payment has already allotted to are offered again; rows without
		    // a use for this payment add nothing to the group.
		    if(exist){
		    //计算该商品行的可赠送券分配金额
		    Double yftje=0D;
	    	Double wftje=0D;
	    	//计算除该券以外的已分配金额
	    	for(int j=0;j<=uses.size()-1;j++){
		    	OrderCopUsesAllotBean use=uses.get(j);
				if(StringUtils.isEmpty(pay.getRownoid())){
					// The payment's own use is left out of the sum, so its share goes back into
					// the allocatable amount.
					if(use.getPay_rowno()!=pay.getRowno()){
					   yftje=PrecisionUtils.add(yftje,use.getAmount());
					}
				} else {
					if(!nvl(use.getRownoid(),String.valueOf(UniqueID.getUniqueID())).equals(nvl(pay.getRownoid(),String.valueOf(UniqueID.getUniqueID())))){
					   yftje=PrecisionUtils.add(yftje,use.getAmount());
					}
				}				
		    }		
	    	// The row's allocatable amount is its sale amount minus what other payments already
	    	// took, e.g. sale 100.00 with 30.00 from another coupon gives 70.00.
	    	wftje=PrecisionUtils.doubleConvert(calc_order.getSell_details().get(i).getSale_amount()-yftje);
	    	
	    	//根据可分配金额摊分
		    itemgroup.addItems(-1,i,0,wftje);
		    itemgroup.setHjcjj(PrecisionUtils.doubleConvert(itemgroup.getHjcjj()+wftje));
			}
		}		
		return itemgroup;
	}
	
	/**
	 * 获取券消费对应的付款，找不到则返回空
	 */
	private OrderSellPayBean getMatchSalePay(OrderMainBean calc_order, OrderCopUsesAllotBean use){
		if(calc_order.getSell_payments()!=null&&calc_order.getSell_payments().size()>0){
			for(int i=0;i<calc_order.getSell_payments().size();i++){
				if(calc_order.getSell_payments().get(i).getRownoid()==null)
					continue;
				// A use with a null rownoid matches no payment here, so the lookup returns null
				// for it.
				if(calc_order.getSell_payments().get(i).getRownoid().equalsIgnoreCase(use.getRownoid())){
					return calc_order.getSell_payments().get(i);
				}				
			}
		}
		return null;
	}	
	
	protected EventCalcItemGroup getAllotAllItemGroup(OrderMainBean calc_order){
		//单张券指定到商品行的可优惠项目
		EventCalcItemGroup itemgroup=new EventCalcItemGroup();
		itemgroup.setOrder(calc_order);	
			
		//计算所有明细行的可赠送券分配金额
		for(int i=0;i<=calc_order.getSell_details().size()-1;i++){
			OrderSellDetailBean sg=calc_order.getSell_details().get(i);
			//实收小于等于0的不分配
			if(PrecisionUtils.doubleCompare(sg.getSale_amount(), 0D, 2)<=0){
				continue;
			}
			//如果明细行已经被赠送券分配了,则本行就不必再重复分配
			if("Y".equals(sg.getPoptag())){
				continue;
			}		    
		    //计算该商品行的可赠送券分配金额
		    Double yftje=0D;
	    	Double wftje=0D;
	    	//计算该商品行的已分配金额
	    	if(sg.getCoupon_uses()!=null){
	    		for(int j=0;j<sg.getCoupon_uses().size();j++){
	    			OrderSellPayBean mpay=getMatchSalePay(calc_order, sg.getCoupon_uses().get(j)); 
	    			// This only skips a use when invoice_type is "4" and the matching payment is
	    			// missing or its flag is not "2"; for other invoice types every use counts as
	    			// already allotted.
	    			if("4".equals(calc_order.getInvoice_type())&&(!"4".equals(calc_order.getInvoice_type())||(mpay==null||!"2".equals(mpay.getFlag())))){
	    				continue;
	    			}	    			
	    			yftje=PrecisionUtils.doubleConvert(yftje+sg.getCoupon_uses().get(j).getAmount());
	    		}
	    	}
	    	wftje=PrecisionUtils.doubleConvert(calc_order.getSell_details().get(i).getSale_amount()-yftje);
	    	//根据可分配金额摊分
	    	if(Math.abs(wftje)>=0.0001){
	    		itemgroup.addItems(-1,i,0,wftje);
	    		itemgroup.setHjcjj(PrecisionUtils.doubleConvert(itemgroup.getHjcjj()+wftje));
	    	}
		}		
		return itemgroup;
	}	
	
	/**
	 * 商品换货
	 */
	@Override
	public ServiceResponse exchangereturn(ServiceSession session, JSONObject jsonparam) throws Exception {
		// 校验参数
		try{
		if (session == null)
			return ServiceResponse.buildFailure(session, "50001");
		if (StringUtils.isEmpty(jsonparam))
			return ServiceResponse.buildFailure(session, "50003");
		OrderMainBean ordermain=null;
		if(jsonparam.containsKey("bill_detail")){
		   ordermain=(OrderMainBean)StorageUtils.parseBeanObject((JSONObject)jsonparam.get("bill_detail"),OrderMainBean.class);
		}else{
		   ordermain=(OrderMainBean)StorageUtils.parseBeanObject(jsonparam,OrderMainBean.class);
		}
		ordermain.setEnt_id(session.getEnt_id());
		ordermain.setCodpay("H");
		String calc_billid=null;
		OrderMainBean calc_order=null;
		ServiceResponse response=ServiceResponse.buildSuccess(null);
		boolean termdata=false;
		if(ordermain.getSell_payments()!=null&&ordermain.getSell_payments().size()>0){
		  // A remainder of zero or less means the payments fully cover the order, so the data the
		  // terminal sent is used instead of the recalculated details.
		  if(ordermain.calcRemainderPay()<=0){
		     //直接终端出账
			 termdata=true;
		  }
		}
		//执行检查退换货
		CalcOutputBean out=doCheckReturn(ordermain,false,response,"0");
		calc_billid=out.getCalc_billid();
		calc_order=out.getBill_detail();
		if(termdata){
		   if(jsonparam.containsKey("bill_detail")){
		      // The request is parsed again so the terminal's own pop details, coupon uses, gains
		      // and payments can be laid over the checked order.
		      ordermain=(OrderMainBean)StorageUtils.parseBeanObject((JSONObject)jsonparam.get("bill_detail"),OrderMainBean.class);
			}else{
			  ordermain=(OrderMainBean)StorageUtils.parseBeanObject(jsonparam,OrderMainBean.class);
			}
	 		for(int i=0;i<=calc_order.getSell_details().size()-1;i++){
	 			// Only rows present in both orders are copied; extra calculated rows keep their
	 			// computed data.
	 			if(i<ordermain.getSell_details().size()){
				   calc_order.getSell_details().get(i).setPop_details(ordermain.getSell_details().get(i).getPop_details());
				   calc_order.getSell_details().get(i).setCoupon_uses(ordermain.getSell_details().get(i).getCoupon_uses());
				   calc_order.getSell_details().get(i).setCoupon_gains(ordermain.getSell_details().get(i).getCoupon_gains());
	 			}
		    }
		    calc_order.setSell_payments(ordermain.getSell_payments());
		    // A clone is cached, so later changes to calc_order do not alter the cached copy; an
		    // empty id means the cache write failed.
		    calc_billid=this.setOrderCacheData(calc_billid, calc_order.clone(), null);
		    if(StringUtils.isEmpty(calc_billid)){
		      throw new ServiceException("10000","[{0}]订单换退数据缓存失败!",calc_order.getBillno());
		   }
		}
		CouponUseImpl accntuse=CouponUseImpl.getInstance();
		//执行消费事务
		accntuse.doConsume(calc_billid, calc_order.getEnt_id(), calc_order.getBillno(),calc_order.getChannel(), "0", calc_order .getSell_payments(), response);
		try{
			//执行赠送事务
			CouponGainImpl coupongain=CouponGainImpl.getInstance();
			coupongain.doCalc(null, calc_billid, calc_order, response);						
		}catch(Exception ex){
			//出现异常，执行冲正
			accntuse.doConsume(calc_billid, calc_order.getEnt_id(), calc_order.getBillno(),calc_order.getChannel(), "1",null, response);
			throw ex;
		}
	    //清除计算缓存数据
	    response.setData(calc_order.clearCalcCacheData());
		return response;
		} catch(ServiceException ex){
			getLogger().error(ex.getMessage(),ex);
			return ServiceResponse.buildFailure(session, ex.getErrorCode(), ex.getMessage(), ex.getErrorArgs());
		}
	}

	@Override
	public ServiceResponse cancelreturn(ServiceSession session, JSONObject jsonparam) throws Exception {
		// 校验参数
		try{
		if (session == null)
			return ServiceResponse.buildFailure(session, "50001");
		if (StringUtils.isEmpty(jsonparam))
			return ServiceResponse.buildFailure(session, "50003");
		String billno=jsonparam.getString("billno");
		String type=jsonparam.getString("type");
		if(StringUtils.isEmpty(billno)){
			throw new ServiceException("50004", "{0} [{1}] is empty", "","billno");
		}
		if(StringUtils.isEmpty(type)){
			throw new ServiceException("50004", "{0} [{1}] is empty", "","type");
		}
		//0为作废，1为冲正
		if(!"1".equals(type)){
			//执行券的冲正
			OrderMainBean ordermain=new OrderMainBean();
			ordermain.setEnt_id(session.getEnt_id());
			// Invoice type "4" is set on the stub order passed to the coupon reversal.
			ordermain.setInvoice_type("4");
			ordermain.setBillno(billno);
			CouponUseImpl.getInstance().doReverse(ordermain, null);
		}
		
		//执行删除订单
		OrderSaveService ordersave=(OrderSaveService)SpringBeanFactory.getBean("OrderSave",OrderSaveService.class);
		ordersave.deleteOrder(session.getEnt_id(), billno, null);
		ServiceResponse response=ServiceResponse.buildSuccess(null);		
		return response;
		} catch(ServiceException ex){
			getLogger().error(ex.getMessage(),ex);
			return ServiceResponse.buildFailure(session, ex.getErrorCode(), ex.getMessage(), ex.getErrorArgs());
		}
	}	
	
	/**
	 * 订单取消和冲正
	 * @param session
	 * @param jsonparam
	 * @return
	 * @throws Exception
	 */
	@Override
	public ServiceResponse ordercancel(ServiceSession session, JSONObject jsonparam) throws Exception {
		// 校验参数
		try{
		if (session == null)
			return ServiceResponse.buildFailure(session, "50001");
		if (StringUtils.isEmpty(jsonparam))
			return ServiceResponse.buildFailure(session, "50003");
		String billno=jsonparam.getString("billno");
		String type=jsonparam.getString("type");
		if(StringUtils.isEmpty(billno)){
			throw new ServiceException("50004", "{0} [{1}] is empty", "","billno");
		}
		if(StringUtils.isEmpty(type)){
			throw new ServiceException("50004", "{0} [{1}] is empty", "","type");
		}
		// Dates sent to the coupon service use the yyyy-MM-dd pattern.
		SimpleDateFormat datefmt=new SimpleDateFormat("yyyy-MM-dd");
		ServiceResponse response=ServiceResponse.buildSuccess(null);
		//0为作废
		if("0".equals(type)){		
			response.setData("["+billno+ "]订单取消成功,订单已取消!");
            //查找订单数据
			OrderMainBean ordermain=new OrderMainBean();
			ordermain.setOriginal_billno(billno);
			ordermain.setEnt_id(session.getEnt_id());
			//执行退货检查
			CalcOutputBean out=doCheckReturn(ordermain,true,response,"0");
			response.setData(out);
            OrderMainBean order=out.getBill_detail();
		    
			//执行券的冲消
			JSONObject param=new JSONObject();
			param.put("channel_id",order.getChannel());
			param.put("order_no",billno);
			param.put("occur_date", datefmt.format(order.getSale_date()));
			// Coupon usage is reversed with op "XSQX" before the status change; if saving the
			// status fails, op "12" is sent to undo that reversal and the error is rethrown.
			param.put("op", "XSQX");
			CouponUseImpl.getInstance().doReverse(param, session);							
			
			try{
 			   //设置发票作废状态
			   OrderSaveService ordersave=(OrderSaveService)SpringBeanFactory.getBean("OrderSave",OrderSaveService.class);
		 	   Map<String,Object> flds=new HashMap<String,Object>();
			   flds.put("invoice_status", "C");
			   // The previous status is kept so a later undo of the cancel can restore it.
			   flds.put("last_invoice_status", order.getInvoice_status());
			   //保存订单数据
			   ordersave.updateOrderFields(order.getEnt_id(), billno, flds);				
			}catch(Exception ex){
			    //执行订单冲消
			    param=new JSONObject();
				param.put("channel_id",order.getChannel());
				param.put("order_no",billno);
				param.put("occur_date", datefmt.format(order.getSale_date()));
				param.put("op", "12");
				CouponUseImpl.getInstance().doReverse(param, session);
				throw ex;
			}						
		}else{
			response.setData("["+billno+ "]订单取消冲正成功,订单已还原!");
			//加载订单数据
			OrderSaveService ordersave=(OrderSaveService)SpringBeanFactory.getBean("OrderSave",OrderSaveService.class);
			// Undoing a cancel sends op "12" and restores last_invoice_status only when the order
			// is currently in a cancelled status.
			OrderMainBean order=ordersave.loadOrder(session.getEnt_id(), billno, null);
			//执行订单冲消
		    JSONObject param=new JSONObject();
			param.put("channel_id",order.getChannel());
			param.put("order_no",billno);
			param.put("occur_date", datefmt.format(order.getSale_date()));
			param.put("op", "12");
			CouponUseImpl.getInstance().doReverse(param, session);
			
			if(isOrderStatusCancel(order.getInvoice_status())){
			    //设置发票还原状态
			    Map<String,Object> flds=new HashMap<String,Object>();
			    flds.put("invoice_status", order.getLast_invoice_status());
			   //保存订单数据
			   ordersave.updateOrderFields(session.getEnt_id(), billno, flds);				
			}
		}		
		return response;
		} catch(ServiceException ex){
			getLogger().error(ex.getMessage(),ex);
			return ServiceResponse.buildFailure(session, ex.getErrorCode(), ex.getMessage(), ex.getErrorArgs());
		}
	}

	@Override
	public ServiceResponse searchinvno(ServiceSession session, JSONObject jsonparam) throws Exception {
		if(session==null){
			return ServiceResponse.buildFailure(session, "50001");
		}
		if(StringUtils.isEmpty(jsonparam)){
			return ServiceResponse.buildFailure(session, "50003");
		}
		if(StringUtils.isEmpty(jsonparam.get("mktid"))){
			return ServiceResponse.buildFailure(session, "50000","{0} {1} 为空","","门店");
		}
		
		if(StringUtils.isEmpty(jsonparam.get("term_no"))){
			return ServiceResponse.buildFailure(session, "50000","{0} {1} 为空","","收银机");
		}
		
		if(StringUtils.isEmpty(jsonparam.get("term_invoiceno"))){
			return ServiceResponse.buildFailure(session, "50000","{0} {1} 为空","","小票号");
		}		
		SqlSessionTemplate db=((FMybatisTemplate) getStorageOperations(FMybatisTemplate.class)).getSqlSessionTemplate();
		List<Object> args=new ArrayList<Object>();
		// Market, terminal and receipt number are bound as parameters; the enterprise id is
		// appended to the text.
		String newsql="select billno, market,term_no,term_invoiceno,ought_pay,fact_pay,sale_date,invoice_type,invoice_status,consumers_id From saleorders where market=? and term_no=? and term_invoiceno=? and ent_id=" + session.getEnt_id();
		args.add(jsonparam.getString("mktid"));
		args.add(jsonparam.getString("term_no"));
		args.add(jsonparam.getString("term_invoiceno"));
		if(!StringUtils.isEmpty(jsonparam.get("invoice_type"))){
			newsql+=" and invoice_type=?";
			args.add(jsonparam.getString("invoice_type"));
		}
		if(!StringUtils.isEmpty(jsonparam.get("consumers_id"))){
			// The literal string "null" selects orders with a null or empty consumers_id rather
			// than matching that text.
			if(jsonparam.get("consumers_id").equals("null")){
				newsql+=" and (consumers_id is null or consumers_id='')";
			}else{
				newsql+=" and consumers_id=?";
				args.add(jsonparam.getString("consumers_id"));
			}
		}
		if(!StringUtils.isEmpty(jsonparam.get("sale_date"))){
			newsql+=" and (consumers_id is null or consumers_id='')";
		}
		 
		JdbcTemplate jdbc=new JdbcTemplate(db.getSqlSessionFactory().getConfiguration().getEnvironment().getDataSource());
		// singleResult gives null when no row matches and throws when more than one row matches.
		Map<String,Object> map=DataAccessUtils.singleResult(jdbc.queryForList(newsql,args.toArray()));
		JSONObject json = new JSONObject();
		json.put("saleorders", map);
		return ServiceResponse.buildSuccess(json);
	}
	
	public ServiceResponse getSaleordersInfo(ServiceSession session, JSONObject jsonparam) throws Exception {
		if(session==null){
			return ServiceResponse.buildFailure(session, "50001");
		}
		if(StringUtils.isEmpty(jsonparam)){
			return ServiceResponse.buildFailure(session, "50003");
		}
		SqlSessionTemplate db=((FMybatisTemplate) getStorageOperations(FMybatisTemplate.class)).getSqlSessionTemplate();
		// The inner join with saleordergains limited to GIFT coupons means orders without gift
		// gains are never returned.
		String newsql="select saleorders.billno,policy_id, fact_pay,sum(amount) orderamount,consumers_id,term_invoiceno,market,term_no,ought_pay,saleorders.sale_date,invoice_type,invoice_status From saleorders,saleordergains where saleorders.billno = saleordergains.billno and saleorders.ent_id='" + session.getEnt_id() +"' and coupon_type='GIFT'" ;
		List<Object> args=new ArrayList<Object>();
		if(!StringUtils.isEmpty(jsonparam.get("cid"))){
			newsql+=" and consumers_id=?";
			args.add(jsonparam.getString("cid"));
		}
		if(!StringUtils.isEmpty(jsonparam.get("sale_date"))){
			// Oracle compares sale_date against the parsed day; MySQL uses a half-open range from
			// that day up to, not including, the next day. Other database types ignore sale_date.
			if(((FMybatisTemplate) getStorageOperations(FMybatisTemplate.class)).getDBType() == QueryExtractor.DBTYPE.ORACLE){
				newsql+=" and saleorders.sale_date like (to_date(?,'yyyy-MM-dd'))";
				args.add(jsonparam.getString("sale_date"));
			}else if(((FMybatisTemplate) getStorageOperations(FMybatisTemplate.class)).getDBType() == QueryExtractor.DBTYPE.MYSQL){
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
				// The parse fails with a ParseException when sale_date is not in yyyy-MM-dd form.
				Date tomorrow = sdf.parse(jsonparam.get("sale_date").toString());
				tomorrow=DateUtils.addDays(tomorrow, 1);
				String tomorrow_str = sdf.format(tomorrow);
				newsql+=" and saleorders.sale_date >=? and saleorders.sale_date < ?";
				args.add(jsonparam.getString("sale_date"));
				args.add(tomorrow_str);
			}
		}
		if(!StringUtils.isEmpty(jsonparam.get("kuanji"))){
			newsql+=" and term_no=?";
			args.add(jsonparam.getString("kuanji"));
		}
		if(!StringUtils.isEmpty(jsonparam.get("mktid"))){
			newsql+=" and saleorders.market =?";
			args.add(jsonparam.getString("mktid"));
		}
		if(!StringUtils.isEmpty(jsonparam.get("invno"))){
			newsql+=" and term_invoiceno=?";
			args.add(jsonparam.getString("invno"));
		}
		
		// Grouping on every selected non-aggregate column makes orderamount the total gift amount
		// per order and policy.
		newsql += " group by saleorders.billno,policy_id, fact_pay,consumers_id,term_invoiceno,market,term_no,ought_pay,saleorders.sale_date,invoice_type,invoice_status";
		
		JdbcTemplate jdbc=new JdbcTemplate(db.getSqlSessionFactory().getConfiguration().getEnvironment().getDataSource());
		// All matching rows are returned as a list, which is empty when nothing matches.
		List<Map<String, Object>> map=jdbc.queryForList(newsql,args.toArray());
		JSONObject json = new JSONObject();
		json.put("saleorders", map);
		return ServiceResponse.buildSuccess(json);
	}
}
