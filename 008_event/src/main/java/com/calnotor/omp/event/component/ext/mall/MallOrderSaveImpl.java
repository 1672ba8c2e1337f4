/*
 * Saves a mall order by replacing everything stored under its ent_id and billno. The header is
 * checked and removed, or rejected when chkexist is set; then every child collection is cleared,
 * child rows are gathered from the order and its lines and batch inserted, and the header is
 * inserted last. For invoice type "4", each line linked to an original bill adds its qty to that
 * original row's qty_refunded, and the additions of a replaced return are subtracted first. One
 * storage handle is taken per call and destroyed in the finally block.
 */
package com.calnotor.omp.event.component.ext.mall;

import com.calnotor.ocp.common.exception.ServiceException;
import com.calnotor.ocp.common.util.DataUtils;
import com.calnotor.omd.storage.FMybatisTemplate;
import com.calnotor.omp.event.component.EventOrderSaveImpl;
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

import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.data.mongodb.core.query.Update;
import org.springframework.stereotype.Component;
import org.springframework.util.StringUtils;

@Component("MallOrderService")
public class MallOrderSaveImpl extends EventOrderSaveImpl implements OrderAdapterService {

	/*
	 * 保存订单
	 */
	@Override
	public void saveorder(OrderMainBean order,boolean chkexist) throws Exception 
    {
		// Declared outside try so the finally block can release it; still null if getOrderStorage
		// throws.
		FMybatisTemplate storage = null;
		
		boolean exist = false;
		
		try
		{
			//创建订单适配器
			MallOrderMainBean morder = new MallOrderMainBean(order);
			
        	storage = this.getOrderStorage();

        	//检查是否已存在
        	Criteria criteria = Criteria
					.where("ent_id").is(morder.getEnt_id())
					.and("billno").is(morder.getBillno());
        	
        	// This one ent_id plus billno query is reused for the header and every child
        	// collection, so each of them must hold both fields.
        	Query query = new Query(criteria);
			
        	//检查是否需要数据检查
			if (storage.count(query, MallOrderMainBean.class) > 0)
			{
				//反馈重复
				if (chkexist)
					throw new ServiceException("50000", "[{0}]订单已存在,不能重复记账!",new Object[] {order.getBillno()} );
				
				//删除旧数据
				storage.delete(query, MallOrderMainBean.class);
				exist = true;
			}
			
			// The status comes from the incoming order, with "N" passed to DataUtils.nvl as the
			// fallback.
			morder.setProc_status(DataUtils.nvl(order.getProc_status(), "N"));
			
			//清理上次异常的订单
			if (storage.count(query, MallOrderSellDetailBean.class) > 0)
			{
				// Child rows are removed even if no header exists, clearing rows left by an
				// earlier save that failed before its header was inserted.
				// Refunded quantities added by the earlier return lines are taken back first.
				if ("4".equalsIgnoreCase(morder.getInvoice_type()))
				{
					// The stale lines are read as OrderSellDetailBean before the delete below, so
					// the subtraction has to run first or the old quantities are lost.
					for (OrderSellDetailBean old: storage.select(query, OrderSellDetailBean.class))
					{
						if (StringUtils.isEmpty(old.getOriginal_billno()) == false)
						{
							Criteria oldcri = Criteria
									.where("ent_id").is(morder.getEnt_id())
									.and("billno").is(old.getOriginal_billno())
									.and("rowno").is(old.getOriginal_rowno());
							// E.g. a stale return line of qty 2 against original row 3 lowers that
							// row's qty_refunded by 2; the new lines then add their own qty back
							// further down.
							storage.update(new Query(oldcri), new Update().inc("qty_refunded", -old.getQty()), MallOrderSellDetailBean.class);
						}
					}
				}
				storage.delete(query, MallOrderSellDetailBean.class);
			}
			// The remaining child collections are cleared the same way; the count check only skips
			// a delete when nothing matches.
			if (storage.count(query, OrderSellPayBean.class) > 0)
			{
				storage.delete(query, OrderSellPayBean.class);
			}
			if (storage.count(query, OrderSellPopBean.class) > 0)
			{
				storage.delete(query, OrderSellPopBean.class);
			}
			if (storage.count(query, OrderCopUsesAllotBean.class) > 0)
			{
				storage.delete(query, OrderCopUsesAllotBean.class);
			}
			if (storage.count(query, OrderCopGainAllotBean.class) > 0)
			{
				storage.delete(query, OrderCopGainAllotBean.class);
			}
			if (storage.count(query, OrderAdditionalBean.class) > 0)
			{
				storage.delete(query, OrderAdditionalBean.class);
			}
			if (storage.count(query, OrderCopGainsBean.class) > 0)
			{
				storage.delete(query, OrderCopGainsBean.class);
			}
			
			//最后插入订单的新数据
			List<MallOrderSellDetailBean> list_detail = new ArrayList<MallOrderSellDetailBean>(); 
			List<OrderSellPopBean> list_pop = new ArrayList<OrderSellPopBean>();
			List<OrderCopUsesAllotBean> list_use = new ArrayList<OrderCopUsesAllotBean>();
			List<OrderCopGainAllotBean> list_gain = new ArrayList<OrderCopGainAllotBean>();
			List<OrderSellPayBean> list_pay = new ArrayList<OrderSellPayBean>();
			List<OrderAdditionalBean> list_add = new ArrayList<OrderAdditionalBean>();
			List<OrderCopGainsBean> list_gains = new ArrayList<OrderCopGainsBean>();
			
			// Each line becomes a MallOrderSellDetailBean, and its pop, coupon-use and coupon-gain
			// rows are flattened into shared lists, with null lists skipped.
			for (OrderSellDetailBean sell: morder.getSell_details())
			{
				list_detail.add(new MallOrderSellDetailBean(sell));
				
				List<OrderSellPopBean> pops = sell.getPop_details();
				if (pops != null)
				{
					for(OrderSellPopBean pop: pops)
					{
						list_pop.add(pop);
					}
				}
				List<OrderCopUsesAllotBean> uses = sell.getCoupon_uses();
				if (uses != null)
				{
					for(OrderCopUsesAllotBean allot: uses)
					{
						list_use.add(allot);
					}
				}
				List<OrderCopGainAllotBean> gains = sell.getCoupon_gains();
				if (gains != null)
				{
					for(OrderCopGainAllotBean allot: gains)
					{
						list_gain.add(allot);
					}
				}
				
				//调整原单商品的退货数量
				if ("4".equalsIgnoreCase(morder.getInvoice_type())
				    && StringUtils.isEmpty(sell.getOriginal_billno()) == false)
				{
					Criteria cri = Criteria
							.where("ent_id").is(morder.getEnt_id())
							.and("billno").is(sell.getOriginal_billno())
							.and("rowno").is(sell.getOriginal_rowno());
					
					// Adds this line's qty to the original row's refunded quantity; a replaced
					// return has its earlier additions taken back above.
					Update upt = new Update().inc("qty_refunded", sell.getQty());
					
					// Runs inside the loop, before any new rows are inserted, so the original rows
					// are already updated when a later batch insert throws.
					storage.update(new Query(cri), upt, MallOrderSellDetailBean.class);
				}
			}
			//支付
			if (morder.getSell_payments() != null)
			{
				for(OrderSellPayBean pay: morder.getSell_payments())
				{
					list_pay.add(pay);
				}
			}
			//附加
			if (morder.getSell_additional() != null)
			{
				for(OrderAdditionalBean add: morder.getSell_additional())
				{
					list_add.add(add);
				}
			}
			//优惠券获得
			if (morder.getCoupon_gains() != null)
			{
				for(OrderCopGainsBean gains: morder.getCoupon_gains())
				{
					list_gains.add(gains);
				}
			}
			
			//生成分批插入
			batchIns.batchInsert(storage, MallOrderSellDetailBean.class, list_detail);
			// Each child type goes to its own collection through batchIns, and empty lists are
			// passed as well.
			batchIns.batchInsert(storage, OrderSellPopBean.class, list_pop);
			batchIns.batchInsert(storage, OrderCopUsesAllotBean.class, list_use);
			batchIns.batchInsert(storage, OrderCopGainAllotBean.class, list_gain);
			batchIns.batchInsert(storage, OrderSellPayBean.class, list_pay);
			batchIns.batchInsert(storage, OrderAdditionalBean.class, list_add);
			batchIns.batchInsert(storage, OrderCopGainsBean.class, list_gains);
		
    		//订单主信息
            storage.insert(morder);
			
		}
		finally
		{
			// Runs also when the duplicate check throws ServiceException.
			if (storage != null)
				storage.destroy();
		}
    }
}
