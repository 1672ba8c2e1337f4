/*
 * Stores, reads, soft-deletes and rewrites sales orders across a main-order table and several
 * child tables (detail lines, promotions, coupon use and gain allotments, payments, additional
 * data, coupon gain totals), plus a separate cancel-order table. Every method takes a storage
 * handle from OrderSaveImpl and releases it with destroy in a finally block, so no handle outlives
 * a call. Writes follow a fixed order: child rows are cleared first, children are inserted next,
 * and the main order is written last. Reads rebuild the whole object tree by loading the main
 * order first and then its children by bill number and row number.
 */
package com.calnotor.omp.event.component;

import com.calnotor.ocp.common.component.BasicComponent;
import com.calnotor.ocp.common.entity.AbstractEntityBean;
import com.calnotor.ocp.common.entity.ServiceSession;
import com.calnotor.ocp.common.exception.ServiceException;
import com.calnotor.ocp.common.rest.ServiceLogs;
import com.calnotor.ocp.common.rest.ServiceRestReflect;
import com.calnotor.ocp.common.slice.filter.SliceBase;
import com.calnotor.ocp.common.util.BatchInsService;
import com.calnotor.ocp.common.util.EnviromentUtil;
import com.calnotor.ocp.common.util.SpringBeanFactory;
import com.calnotor.ocp.common.util.UniqueID;
import com.calnotor.omd.storage.FMybatisTemplate;
import com.calnotor.omd.storage.mybatis.HashMapCase;
import com.calnotor.omd.storage.parser.QueryExtractor;
import com.calnotor.omp.event.entity.calc.CalcConfig;
import com.calnotor.omp.event.entity.order.CancelOrderBean;
import com.calnotor.omp.event.entity.order.OrderAdditionalBean;
import com.calnotor.omp.event.entity.order.OrderCopGainAllotBean;
import com.calnotor.omp.event.entity.order.OrderCopGainsBean;
import com.calnotor.omp.event.entity.order.OrderCopUsesAllotBean;
import com.calnotor.omp.event.entity.order.OrderMainBean;
import com.calnotor.omp.event.entity.order.OrderSellDetailBean;
import com.calnotor.omp.event.entity.order.OrderSellPayBean;
import com.calnotor.omp.event.entity.order.OrderSellPopBean;
import com.calnotor.omp.event.intf.OrderAdapterService;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Sort;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.data.mongodb.core.query.Update;
import org.springframework.util.StringUtils;

public  class EventOrderSaveImpl extends BasicComponent implements OrderAdapterService{
	/**
	 * Compared with orderService in SearchNoSendOrder; when the two match, a different set of
	 * unsent orders is selected.
	 */
	final String parentsvr="omp.coupongain.chkexchange";
	/**
	 * Injected through the setter; no method shown here reads it.
	 */
	protected CalcConfig  calcConfig;
	public  CalcConfig getCalcConfig() {
		return calcConfig;
	}

	public void setCalcConfig(CalcConfig calcConfig) {
		this.calcConfig = calcConfig;
	}
	
	@Autowired
	protected BatchInsService batchIns;
    /**
     * Service name set by configuration; it only decides which unsent-order filter
     * SearchNoSendOrder applies.
     */
    protected String orderService=null;
    
    public String getOrderService() {
		return orderService;
	}

	public void setOrderService(String orderService) {
		this.orderService = orderService;
	}

	/**
	 * Looks up the Spring bean named "OrderAdapt" as an OrderAdapterService, so callers get the
	 * configured implementation rather than necessarily this class.
	 */
	public static OrderAdapterService getInstance() {
    	return SpringBeanFactory.getBean("OrderAdapt",OrderAdapterService.class);
    }
	
   /**
    * Every call returns a new handle from OrderSaveImpl; each caller here must destroy it, which
    * all methods do in finally.
    */
   public FMybatisTemplate getOrderStorage() {
		return OrderSaveImpl.getInstance().getOrderStorage();
	}
	
   /**
    * Casts to OrderSaveImpl, so the registered instance must be that class; the time comes from
    * the given storage, not the local clock.
    */
   public long getUtcTime(FMybatisTemplate storage) {
	   OrderSaveImpl impl=(OrderSaveImpl) OrderSaveImpl.getInstance();
	   return  impl.getUtcTime(storage);
   }
   
	/**********************************************************
	 *  查询小票
	 * @param billno 小票号
	 *********************************************************/
	@Override
	public OrderMainBean SearchOrder(long ent_id, String billno, String market) {
		@SuppressWarnings("resource")
		FMybatisTemplate storage=null;
		// Matches only on ent_id and billno; the market argument does not enter the query.
		try{
			storage=getOrderStorage();
			Criteria criteria= Criteria.where("ent_id").is(ent_id)
					.and("billno").is(billno);
			Query query=new Query(criteria);
			return storage.selectOne(query,OrderMainBean.class);	
		}finally {
			if(storage!=null)storage.destroy();
		}
	}
	
	/**********************************************************
	 *  查询小票
	 * @param term_no 终端号   
	 * @param term_invoiceno 终端小票号
	 *********************************************************/
	@Override
	public OrderMainBean SearchOrder(long ent_id, String market,String term_no,String term_invoiceno) {
		@SuppressWarnings("resource")
		FMybatisTemplate storage=null;
		try{
			storage=getOrderStorage();
			// All four keys must match; selectOne yields the single main order or null.
			Criteria criteria= Criteria.where("ent_id").is(ent_id)
					.and("market").is(market)
					.and("term_no").is(term_no)
					.and("term_invoiceno").is(term_invoiceno);
			Query query=new Query(criteria);
			return storage.selectOne(query,OrderMainBean.class);	
		}finally {
			if(storage!=null)storage.destroy();
		}
	}
	/**********************************************************
	 *  删除订单（伪删除，生成删除标记的订单） 
	 * @param ent_id  
	 * @param billno
	 *********************************************************/
	@Override
	public void deleteOrder(long ent_id, String billno, String market) {
		@SuppressWarnings("resource")
		FMybatisTemplate storage=null;
		try{
			storage=getOrderStorage();
			//查询小票
			Criteria criteria= Criteria.where("ent_id").is(ent_id)
					.and("billno").is(billno);
			//判断订单是否存在
			Query query=new Query(criteria);
			// A missing order makes the whole call a no-op, so deleting an unknown bill does
			// nothing.
			long count=storage.count(query,OrderMainBean.class);
			//订单不存在则不执行操作
			if(count>0) {
				//订单号前增加删除标记D
				String prix="D";
				//判断把订单增加D前缀后数据是否存在，存在则删除只保留最后一条修改前缀的数据
				criteria= Criteria.where("ent_id").is(ent_id)
						.and("billno").is(prix+billno);
				query=new Query(criteria);
				// Any earlier deleted copy ("DA100") is purged from all eight tables before
				// renaming, so only the latest deleted copy survives and the rename cannot leave
				// duplicate keys.
				count=storage.count(query,OrderSellDetailBean.class);
				if(count>0)storage.delete(query,OrderSellDetailBean.class);
				count=storage.count(query,OrderSellPopBean.class);
				if(count>0)storage.delete(query,OrderSellPopBean.class);
				count=storage.count(query,OrderCopUsesAllotBean.class);
				if(count>0)storage.delete(query,OrderCopUsesAllotBean.class);
				count=storage.count(query,OrderSellPayBean.class);
				if(count>0)storage.delete(query,OrderSellPayBean.class);
				count=storage.count(query,OrderAdditionalBean.class);
				if(count>0)storage.delete(query,OrderAdditionalBean.class);
				count=storage.count(query,OrderCopGainAllotBean.class);
				if(count>0)storage.delete(query,OrderCopGainAllotBean.class);
				count=storage.count(query,OrderCopGainsBean.class);
				if(count>0)storage.delete(query,OrderCopGainsBean.class);
				count=storage.count(query,OrderMainBean.class);
				if(count>0)storage.delete(query,OrderMainBean.class);
				
				//修改小票明细前缀，订单号加D前缀
				Update update=new Update();
				update.set("billno", prix+billno);
				update.set("nsta", "2022");
				// The match goes back to the original billno so the live rows, not the purged D
				// copies, are renamed.
				criteria= Criteria.where("ent_id").is(ent_id)
						.and("billno").is(billno);
				query=new Query(criteria);
				storage.update(query, update, OrderSellDetailBean.class);
				storage.update(query, update, OrderSellPayBean.class);
				storage.update(query, update, OrderSellPopBean.class);
				storage.update(query, update, OrderCopUsesAllotBean.class);
				storage.update(query, update, OrderCopGainAllotBean.class);
				storage.update(query, update, OrderAdditionalBean.class);
				storage.update(query, update, OrderCopGainsBean.class);
				
				// Main-order rows are renamed last with invoice_status "D" and a fresh unique
				// keyno.
				update.set("invoice_status", prix);
				update.set("keyno", String.valueOf(UniqueID.getUniqueID()));
				storage.update(query, update, OrderMainBean.class);
			}
		}finally {
			if(storage!=null)storage.destroy();
		}
	}

	/**********************************************************
	 * /保存订单信息
	 * @param order 订单对象
	 * @throws ServiceException 
	 *********************************************************/
	@Override
	public void saveorder(OrderMainBean order,boolean chkexist) throws Exception {
		@SuppressWarnings("resource")
		FMybatisTemplate storage=null;
		try{
			storage=getOrderStorage();
			//查询小票
			Criteria criteria= Criteria.where("ent_id").is(order.getEnt_id())
					.and("billno").is(order.getBillno());
			//判断订单是否存在
			Query query=new Query(criteria);
			// The main order and every child table are matched by ent_id and billno only.
			long count=storage.count(query,OrderMainBean.class);
			
			// With chkexist false an existing main order is replaced: it is deleted here and
			// reinserted at the end.
			if(count>0) {
				//chkexist为true时订单已存在则报错，否则删除原主单
				if(chkexist) {
					throw new ServiceException("50000","[{0}]订单已存在,不能重复记账!",
							new Object[] {order.getBillno()});
				}
				storage.delete(query, OrderMainBean.class);
			}
			
			//删除订单明细，优惠，扣率等信息
			count=storage.count(query,OrderSellDetailBean.class);
			if(count>0)storage.delete(query,OrderSellDetailBean.class);
			count=storage.count(query,OrderSellPayBean.class);
			if(count>0)storage.delete(query,OrderSellPayBean.class);
			count=storage.count(query,OrderSellPopBean.class);
			if(count>0)storage.delete(query,OrderSellPopBean.class);
			count=storage.count(query,OrderCopUsesAllotBean.class);
			if(count>0)storage.delete(query,OrderCopUsesAllotBean.class);
			count=storage.count(query,OrderCopGainAllotBean.class);
			if(count>0)storage.delete(query,OrderCopGainAllotBean.class);
			count=storage.count(query,OrderAdditionalBean.class);
			if(count>0)storage.delete(query,OrderAdditionalBean.class);
			count=storage.count(query,OrderCopGainsBean.class);
			if(count>0)storage.delete(query,OrderCopGainsBean.class);
			
			//批量插入所有明细
			List<OrderSellDetailBean> list_detail=new ArrayList<OrderSellDetailBean>();
			List<OrderSellPopBean> list_pop=new ArrayList<OrderSellPopBean>();
			List<OrderCopUsesAllotBean> list_use=new ArrayList<OrderCopUsesAllotBean>();
			List<OrderCopGainAllotBean> list_gain=new ArrayList<OrderCopGainAllotBean>();
			List<OrderSellPayBean> list_pay=new ArrayList<OrderSellPayBean>();
			List<OrderAdditionalBean> list_add=new ArrayList<OrderAdditionalBean>();
			List<OrderCopGainsBean> gain_tot=new ArrayList<OrderCopGainsBean>();
			
			// getSell_details must not be null; the loop has no null check, unlike payments,
			// additional data and coupon gains.
			for(OrderSellDetailBean sell: order.getSell_details()) {
				list_detail.add(sell);
				List<OrderSellPopBean> pops=sell.getPop_details();
				if(pops!=null) {
					for(OrderSellPopBean pop: pops) {
						//只存促销金额，不存在基本促销明细
						//1.不是基本促销 2.不是单品 3.非执行促销
						if((!PromotionImpl.isUseRule(pop.getPop_policy_group()) && !"X".equalsIgnoreCase(pop.getPop_flag())
							&& !"NOT_EXECUTED".equalsIgnoreCase(pop.getPop_event_billtype()))
							||(PromotionImpl.isUseRule(pop.getPop_policy_group()) && "0".equals(pop.getPop_mode()))) {
							list_pop.add(pop);
						}
					}
				}
				List<OrderCopUsesAllotBean> uses=sell.getCoupon_uses();
				if(uses!=null) {
					for(OrderCopUsesAllotBean allot: uses) {
						list_use.add(allot);
					}
				}
				List<OrderCopGainAllotBean> gains=sell.getCoupon_gains();
				if(gains!=null) {
					for(OrderCopGainAllotBean allot: gains) {
						list_gain.add(allot);
					}
				}
			}
			if(order.getSell_payments()!=null) {
				for(OrderSellPayBean pay: order.getSell_payments()) {
					list_pay.add(pay);
				}
			}
			if(order.getSell_additional()!=null) {
				for(OrderAdditionalBean add: order.getSell_additional()) {
					list_add.add(add);
				}
			}
			if(order.getCoupon_gains()!=null) {
				for(OrderCopGainsBean gains: order.getCoupon_gains()) {
					gain_tot.add(gains);
				}
			}
			//计算完成后插入所有明细
			batchIns.batchInsert(storage, OrderSellDetailBean.class, list_detail);
			batchIns.batchInsert(storage, OrderSellPopBean.class, list_pop);
			batchIns.batchInsert(storage, OrderCopUsesAllotBean.class, list_use);
			batchIns.batchInsert(storage, OrderCopGainAllotBean.class, list_gain);
			batchIns.batchInsert(storage, OrderSellPayBean.class, list_pay);
			batchIns.batchInsert(storage, OrderAdditionalBean.class, list_add);
			batchIns.batchInsert(storage, OrderCopGainsBean.class, gain_tot);
			
			//一切完成再保存主单
			storage.insert(order);
		}finally {
			if(storage!=null)storage.destroy();
		}
	}

	/**********************************************************
	 * /更新订单中的会员信息，赠券，赠券使用情况等
	 * @param order：订单对象
	 * @param groups：赠券组
	 * @throws Exception 
	 *********************************************************/
	@Override
	public void updateorder(OrderMainBean order,String[] groups) throws Exception {
		@SuppressWarnings("resource")
		FMybatisTemplate storage=null;
		try{
			storage=getOrderStorage();
			//购后赠券每次都需要插入，所以需要把之前的删除，重新插入
			//查询小票
			Criteria criteria= Criteria.where("ent_id").is(order.getEnt_id())
					.and("billno").is(order.getBillno());
			Query query=new Query(criteria);
			// The timestamp comes from storage, so tmdd follows the database clock.
			long utctime=this.getUtcTime(storage);
			Update update=new Update();
			update.set("tmdd",utctime);
			update.set("consumers_id",order.getConsumers_id());
			update.set("consumers_type",order.getConsumers_type());
			// Resetting send_status to "N" queues the order again for the unsent-order job.
			update.set("send_status","N");
			update.set("invoice_status",order.getInvoice_status());
			//更新主单
			storage.update(query, update, OrderMainBean.class);
			
			//	先删除每行单品使用的明细信息，无论是否赠券都删除避免重复出现
			long count=storage.count(query,OrderSellPopBean.class);
			if(count>0)storage.delete(query,OrderSellPopBean.class);
			count=storage.count(query,OrderCopUsesAllotBean.class);
			if(count>0)storage.delete(query,OrderCopUsesAllotBean.class);
			count=storage.count(query,OrderAdditionalBean.class);
			if(count>0)storage.delete(query,OrderAdditionalBean.class);
		
			if(groups!=null&&groups.length>0){  //如果有赠送情况则把主单和明细的按照赠券码删除
				
				//增加赠券筛选条件(条件叠加)，如果购后赠送满足赠送条件需要重新送赠券需要删除赠券信息，避免冗余
				criteria=criteria.and("coupon_group").in((Object [])groups);
				//删除增加的条件赠券的明细信息
				count=storage.count(query,OrderCopGainAllotBean.class);
				if(count>0)storage.delete(query,OrderCopGainAllotBean.class);
				//删除赠券打印信息
				count=storage.count(query,OrderCopGainsBean.class);
				if(count>0){
					//增加打印条件，排除是记账送给老会员的赠券打印信息
					criteria=criteria.and("media").ne("1");
					storage.delete(query,OrderCopGainsBean.class);
				}
			}else {
				//group 不存在，无赠送情况将明细和主单分信息全部删除
				count=storage.count(query,OrderCopGainAllotBean.class);
				if(count>0)storage.delete(query,OrderCopGainAllotBean.class);
				count=storage.count(query,OrderCopGainsBean.class);
				if(count>0){
					//增加打印条件，排除是记账送给老会员的赠券打印信息
					criteria=criteria.and("media").ne("1");
					storage.delete(query,OrderCopGainsBean.class);
				}
			}
			
			//批量插入所有明细
			List<OrderSellPopBean> list_pop=new ArrayList<OrderSellPopBean>();
			List<OrderCopUsesAllotBean> list_use=new ArrayList<OrderCopUsesAllotBean>();
			List<OrderCopGainAllotBean> list_gain=new ArrayList<OrderCopGainAllotBean>();
			List<OrderCopGainsBean> gain_tot=new ArrayList<OrderCopGainsBean>();
			
			// getSell_details must not be null; each line's total_discount and sale_amount is
			// updated in place, matched by rowno.
			for(OrderSellDetailBean sell: order.getSell_details()) {
				//更新小票明细总折扣
				criteria = Criteria.where("ent_id").is(order.getEnt_id())
						.and("billno").is(order.getBillno())
						.and("rowno").is(sell.getRowno());
				query=new Query(criteria);
				update=new Update();
				update.set("total_discount", sell.getTotal_discount());
				update.set("sale_amount", sell.getSale_amount());
				storage.update(query, update, OrderSellDetailBean.class);
				
				List<OrderSellPopBean> pops=sell.getPop_details();
				if(pops!=null) {
					for(OrderSellPopBean pop: pops) {
						//只存促销金额，不存在基本促销明细
						//1.不是基本促销 2.不是单品 3.非执行促销
						if((!PromotionImpl.isUseRule(pop.getPop_policy_group()) && !"X".equalsIgnoreCase(pop.getPop_flag())
								&& !"NOT_EXECUTED".equalsIgnoreCase(pop.getPop_event_billtype()))
								||(PromotionImpl.isUseRule(pop.getPop_policy_group()) && "0".equals(pop.getPop_mode()))) {
							list_pop.add(pop);
						}
					}
				}
				List<OrderCopUsesAllotBean> uses=sell.getCoupon_uses();
				if(uses!=null) {
					for(OrderCopUsesAllotBean allot: uses) {
						list_use.add(allot);
					}
				}
				List<OrderCopGainAllotBean> gains=sell.getCoupon_gains();
				if(gains!=null) {
					for(OrderCopGainAllotBean allot: gains) {
						list_gain.add(allot);
					}
				}
			}
			if(order.getCoupon_gains()!=null) {
				for(OrderCopGainsBean gains: order.getCoupon_gains()) {
					gain_tot.add(gains);
				}
			}
			//通联加赠券组号和备案号更新
			if(order.getSell_payments()!=null) {
				for(OrderSellPayBean pay: order.getSell_payments()) {
					//只更新通联有价值的单
					if(StringUtils.isEmpty(pay.getPaymemo())&&(StringUtils.isEmpty(pay.getCoupon_group()) ||
							!pay.getCoupon_group().startsWith("B"))) continue;
					criteria = Criteria.where("ent_id").is(order.getEnt_id())
							.and("billno").is(order.getBillno())
							.and("rowno").is(pay.getRowno());
					query=new Query(criteria);
					update=new Update();
					update.set("coupon_group", pay.getCoupon_group());
					update.set("paymemo", pay.getPaymemo());
					storage.update(query, update, OrderSellPayBean.class);
					
				}
			}
			//明细重新插入
			batchIns.batchInsert(storage, OrderSellPopBean.class, list_pop);
			batchIns.batchInsert(storage, OrderCopUsesAllotBean.class, list_use);
			batchIns.batchInsert(storage, OrderCopGainAllotBean.class, list_gain);
			batchIns.batchInsert(storage, OrderCopGainsBean.class, gain_tot);
		}finally {
			if(storage!=null)storage.destroy();
		}
	}
	
	/**********************************************************
	 * /更新订单字段
	 * @param   ent_id 租户号
	 * @param   billno 订单号码
	 * @param   Map fields 要更新的字段
	 *********************************************************/
	@Override
	public boolean updateOrderFields(long ent_id, String billno,Map<String,Object> fields) {
		@SuppressWarnings("resource")
		FMybatisTemplate storage=null;
		try{
			storage=getOrderStorage();
			Criteria criteria= Criteria.where("ent_id").is(ent_id)
					.and("billno").is(billno);
			Query query=new Query(criteria);
			Update update=new Update();
			// A "shardingcode" key is never written as a field. It only adds a shard filter to the
			// query, and only when slicing is off or the session market is empty; otherwise it is
			// ignored.
			for(String key: fields.keySet()) {
				if("shardingcode".equalsIgnoreCase(key)) {
					if(SliceBase.isEnableSlice()==false||
							(StringUtils.isEmpty(((ServiceSession)ServiceRestReflect.getLocale().get()).getMarket()))) {
						query= new Query(Criteria.where("shardingcode").is(fields.get(key))
								.and("ent_id").is(ent_id)
								.and("billno").is(billno));
					}
				}else                            					
					update.set(key,fields.get(key));
			}
			long utctime=this.getUtcTime(storage);
			// tmdd is set after the loop, so it replaces any tmdd the caller passed in fields.
			update.set("tmdd",utctime);
			storage.update(query, update,OrderMainBean.class);
		}finally {
			if(storage!=null)storage.destroy();
		}
		// Returns false on every normal completion.
		return false;
	}
	
	/**********************************************************
	 * /读取订单数据
	 * @param   billno 订单号
	 * @param   noexisterr 订单不存在是否抛出异常
	 * @param   withGains 是否装载赠送券
	 *********************************************************/
	@Override
	public OrderMainBean loadOrder(long ent_id, String billno, boolean noexisterr, boolean withGains) {
		@SuppressWarnings("resource")
		FMybatisTemplate storage=null;
		try{
			storage=getOrderStorage();
			Criteria criteria=null;
			// A "@SYJH" prefix switches the lookup to store, terminal and terminal invoice. For
			// example, "@SYJHM01-T02-0005" gives market M01, terminal T02 and invoice 0005; parts
			// beyond the third are ignored.
			if(billno.startsWith("@SYJH")) {
				//小票号前有@SYJH时按 门店-终端号-终端小票号 查询
				billno=billno.substring(5);
				String [] ss=billno.split("-");
				// Fewer than three dash-separated parts is invalid: the method throws or returns
				// null, depending on noexisterr.
				if(ss.length<3) {
					if(noexisterr) {
						throw new ServiceException("50000","[{0}]订单编号不合法!",
								new Object[] {billno});
					}
					return null;
				}
				criteria= Criteria.where("ent_id").is(ent_id)
						.and("market").is(ss[0])
						.and("term_no").is(ss[1])
						.and("term_invoiceno").is(ss[2]);
			}else {
				criteria= Criteria.where("ent_id").is(ent_id).and("billno").is(billno);
			}
			
			//主单信息
			Query query=new Query(criteria);
			OrderMainBean order=storage.selectOne(query,OrderMainBean.class);
			if(order==null) {
				if(noexisterr) {
					throw new ServiceException("99998","[{0}]订单不存在,请检查订单数据!",
							new Object[] {billno});
				}else return null;
			}
			
			// From here on, children are matched by the real billno of the loaded order, never by
			// the "@SYJH" form.
			billno=order.getBillno();  //已经读到了订单记录，后面条件不再使用第三方订单号
			
			//防止用户前面订单分片情况
			if(StringUtils.isEmpty(order.getShardingcode())) {
				//明细单不参与分片
				criteria= Criteria.where("ent_id").is(ent_id).and("billno").is(billno);
			}else {
				//存在分片
				if(SliceBase.isEnableSlice()==false||
						(StringUtils.isEmpty(((ServiceSession)ServiceRestReflect.getLocale().get()).getMarket()))) {
					criteria= Criteria.where("shardingcode").is(order.getShardingcode())
							.and("ent_id").is(ent_id)
							.and("billno").is(billno);
				}else {
					criteria= Criteria.where("ent_id").is(ent_id).and("billno").is(billno);
				}
			}
			
			query=new Query(criteria);
			
			if(withGains) {
				//赠送券信息
				List<OrderCopGainsBean> order_gains=storage.select(query,OrderCopGainsBean.class);
				order.setCoupon_gains(order_gains);
			}

			//按明细行序号升序
			Sort sort=new Sort(Sort.Direction.ASC, "rowno");
			query.with(sort);
			//明细信息
			List<OrderSellDetailBean> sell_details=storage.select(query,OrderSellDetailBean.class);
			// An order without detail lines always throws, whatever noexisterr says.
			if(sell_details==null || sell_details.size()<=0) {
				throw new ServiceException("50000","[{0}]订单商品明细无效,请检查订单数据!",
						new Object[] {billno});
			}else {
				order.setSell_details(sell_details);
			}	
			//支付信息
			List<OrderSellPayBean> sell_pays=storage.select(query,OrderSellPayBean.class);
			order.setSell_payments(sell_pays);
			
			//附加表和其它表
			List<OrderAdditionalBean> sell_additional=storage.select(query,OrderAdditionalBean.class);
			order.setSell_additional(sell_additional);
			
			// Per-line queries use ent_id, billno and rowno without any shard code, ordered by
			// seqno.
			for(OrderSellDetailBean sell: order.getSell_details()) {
				criteria= Criteria.where("ent_id").is(ent_id)
						.and("billno").is(billno)
						.and("rowno").is(sell.getRowno());
				query=new Query(criteria);
				//按明细行序号升序
				sort=new Sort(Sort.Direction.ASC, "seqno");
				query.with(sort);
				//考虑ORACLE的clob字段查询，装载字段解析，使用原生字段解析
				if (storage.getDBType() == QueryExtractor.DBTYPE.SQLITE || storage.getDBType() == QueryExtractor.DBTYPE.SQLSERVER) {
					// 促销明细
					List<OrderSellPopBean> pops = storage.select(query, OrderSellPopBean.class);
					sell.setPop_details(pops);
				}else {
					Map<String, Object> map=new HashMapCase();
					map.put("ent_id",ent_id);
					map.put("billno",billno);
					map.put("rowno",sell.getRowno());
					List<Map<String, Object>> lst=storage.getSqlSessionTemplate().selectList("event.calc.select_SaleOrderPop", map);
					// A null result list leaves the line's promotions null rather than empty.
					if(lst==null) 
						sell.setPop_details(null);
					else {
						List<OrderSellPopBean> pops=new ArrayList<OrderSellPopBean>();
						for(Map<String,Object> mp:lst) {
							pops.add(storage.toJavaObject(mp, OrderSellPopBean.class));
						}
						sell.setPop_details(pops);
					}
				}
				// 券使用明细
				List<OrderCopUsesAllotBean> allots = storage.select(query, OrderCopUsesAllotBean.class);
				sell.setCoupon_uses(allots);
				
				// 券赠送明细
				List<OrderCopGainAllotBean> gains = storage.select(query, OrderCopGainAllotBean.class);
				sell.setCoupon_gains(gains);
			}
			order.calcRemainderPay();
			return order;
		} finally {
			if (storage != null)
				storage.destroy();
		}
	}
	
	@Override
	public OrderMainBean loadOrderFromHistory(long ent_id, String billno, boolean noexisterr, String market,
			boolean withGains) {
		// Delegates straight to loadOrder; market is not used.
		return loadOrder(ent_id,billno,noexisterr,withGains);
	}
	
	@Override
	public List<OrderMainBean> SearchHisOrder(String key,long ent_id, String billno,String type,String market) {
		List<Map<String,Object>> bills=null;
		FMybatisTemplate storage=null;
		try{
			storage=getOrderStorage();
			// key names the field to match billno against; orders with invoice_status "D"
			// (soft-deleted) or "C" are excluded, and invoice_type is filtered only when type is
			// given.
			Criteria criteria= Criteria.where("ent_id").is(ent_id).and(key).is(billno)
					.andOperator(Criteria.where("invoice_status").ne("D"),Criteria.where("invoice_status").ne("C"));
			if(!StringUtils.isEmpty(type)) {
				criteria=criteria.and("invoice_type").is(type);
			}
			Query query=new Query(criteria);
			// Only billno is fetched here; each order is then loaded in full, without gains, after
			// the first handle is released.
			query.fields().include("billno");
			bills=storage.select(query,AbstractEntityBean.fetchAnnotationTableName(OrderMainBean.class));
		}finally {
			if(storage!=null)storage.destroy();
		}
		
		List<OrderMainBean> orders=null;
		// A null select result returns null instead of an empty list.
		if(bills==null) return orders;
		orders=new ArrayList<OrderMainBean>();
		for(Map<String,Object> map: bills) {
			// noexisterr is true, so a bill that disappears between the search and the load throws
			// instead of being skipped.
			OrderMainBean ord=loadOrder(ent_id,map.get("billno").toString(),true,false);
			if(ord!=null) orders.add(ord);
		}
		return orders;
	}
	
	@Override
	public List<Map<String,Object>> SearchNoSendOrder(int limit, boolean err) throws Exception {
		List<Map<String,Object>> bills=null;
		FMybatisTemplate storage=null;
		try{
			storage=getOrderStorage();
			Criteria criteria=null;
			// For other services, unsent orders are returned unless invoice_status is "N" or "E".
			if(!parentsvr.equalsIgnoreCase(orderService)) {
				criteria= Criteria.where("send_status").is("N")
						.andOperator(Criteria.where("invoice_status").ne("N"),Criteria.where("invoice_status").ne("E"));
			}else {
				//其它接口到云中台抛订单逻辑开启，只送invoice_status不为N的后期处理
				if ("Y".equalsIgnoreCase(EnviromentUtil.getProperty("calnotor.ompevent.job1.sendorder"))) {
					//后期处理，发送运营，继承Y才查这一句，N查下面一句
					criteria = Criteria.where("send_status").is("N").and("invoice_status").ne("N");
				} else {
					criteria = Criteria.where("send_status").is("N");
				}
			}
			Query query=new Query(criteria);
			// A limit of zero or less falls back to 30 rows.
			query.limit(limit<=0?30:limit);
			// Only billno and ent_id are returned, enough for the sender to load each order.
			query.fields().include("billno");
			query.fields().include("ent_id");
			ServiceLogs.debuglog("eventJobs-sendOrder", "执行中-发送订单-开始查询要发送的订单",0);
			bills=storage.select(query,AbstractEntityBean.fetchAnnotationTableName(OrderMainBean.class));
			return bills;
		}finally {
			if(storage!=null)storage.destroy();
		}
	}

	@Override
	public List<Map<String,Object>> SearchNoSendCancelOrder(int limit, boolean err) throws Exception {
		List<Map<String,Object>> bills=null;
		FMybatisTemplate storage=null;
		try{
			storage=getOrderStorage();
			Criteria criteria= Criteria.where("send_status").is("N");
			Query query=new Query(criteria);
			query.limit(limit<=0?30:limit);
			query.fields().include("billno");
			query.fields().include("ent_id");
			query.fields().include("type");
			query.fields().include("tcrd");
			// Sorting by tcrd ascending sends older cancel records first; the limit defaults to 30
			// as in SearchNoSendOrder.
			query.with(new Sort("tcrd"));
			ServiceLogs.debuglog("eventJobs-sendOrder", "执行中-发送取消订单-开始查询要发送的取消订单",0);
			bills=storage.select(query,AbstractEntityBean.fetchAnnotationTableName(CancelOrderBean.class));
			return bills;
		}finally {
			if(storage!=null)storage.destroy();
		}
	}
	
	@Override
	public void takeOrderCancel(CancelOrderBean cancelorder) throws Exception {
		@SuppressWarnings("resource")
		FMybatisTemplate storage=null;
		try{
			storage=getOrderStorage();
			//判断取消单是否已经落地
			Criteria criteria= Criteria.where("ent_id").is(cancelorder.getEnt_id())
					.and("billno").is(cancelorder.getBillno())
					.and("type").is(cancelorder.getType());
			//判断订单是否存在
			Query query=new Query(criteria);
			// The check makes the insert idempotent per ent_id, billno and type, so a repeated
			// cancel is silently ignored.
			long count=storage.count(query,CancelOrderBean.class);
			//已存在则不再插入
			if(count>0) return;
			storage.insert(cancelorder);
		}finally {
			if(storage!=null)storage.destroy();
		}
	}

	@Override
	public CancelOrderBean loadCancelOrder(long ent_id, String billno,String type) {
		@SuppressWarnings("resource")
		FMybatisTemplate storage=null;
		try{
			storage=getOrderStorage();
			Criteria criteria=null;
			
			// Returns null when no cancel record matches all three keys.
			criteria= Criteria.where("ent_id").is(ent_id)
						.and("billno").is(billno)
						.and("type").is(type);
			Query query=new Query(criteria);
			return storage.selectOne(query,CancelOrderBean.class);
		} finally {
			if (storage != null)
				storage.destroy();
		}
	}
	
	/**********************************************************
	 * /更新取消订单字段
	 * @param   ent_id 租户号
	 * @param   billno 订单号码
	 * @param   Map fields 要更新的字段
	 *********************************************************/
	@Override
	public boolean updateCancelOrderFields(long ent_id, String billno, String type,Map<String, Object> fields) {
		@SuppressWarnings("resource")
		FMybatisTemplate storage = null;
		try {
			storage = getOrderStorage();
			Criteria criteria = Criteria.where("ent_id").is(ent_id).and("billno").is(billno)
					.and("type").is(type);
			Query query = new Query(criteria);
			Update update = new Update();
			// Every key is written as given, including "shardingcode", which is handled specially
			// only for main orders.
			for (String key : fields.keySet()) {					
				update.set(key, fields.get(key));
			}
			long utctime = this.getUtcTime(storage);
			// tmdd is set after the loop, so it overrides any caller-supplied tmdd.
			update.set("tmdd", utctime);
			storage.update(query, update, CancelOrderBean.class);
		} finally {
			if (storage != null)
				storage.destroy();
		}
		// Returns false on every normal completion, like updateOrderFields.
		return false;
	}
}
