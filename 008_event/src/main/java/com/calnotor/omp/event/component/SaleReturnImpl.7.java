package com.calnotor.omp.event.component;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.calnotor.ocp.common.cache.CacheUtils;
import com.calnotor.ocp.common.entity.AbstractEntityBean;
import com.calnotor.ocp.common.entity.ServiceResponse;
import com.calnotor.ocp.common.entity.ServiceSession;
import com.calnotor.ocp.common.exception.ServiceException;
import com.calnotor.ocp.common.util.DataUtils;
import com.calnotor.ocp.common.util.PrecisionUtils;
import com.calnotor.ocp.common.util.SpringBeanFactory;
import com.calnotor.ocp.common.util.StorageUtils;
import com.calnotor.ocp.common.util.UniqueID;
import com.calnotor.omd.storage.FMybatisTemplate;
import com.calnotor.omp.event.calc.CommonCalc;
import com.calnotor.omp.event.entity.calc.CalcOutputBean;
import com.calnotor.omp.event.entity.calc.EventCalcItemGroup;
import com.calnotor.omp.event.entity.order.OrderCopUsesAllotBean;
import com.calnotor.omp.event.entity.order.OrderMainBean;
import com.calnotor.omp.event.entity.order.OrderSellDetailBean;
import com.calnotor.omp.event.entity.order.OrderSellPayBean;
import com.calnotor.omp.event.entity.order.OrderSellPopBean;
import com.calnotor.omp.event.intf.OrderSaveService;
import com.calnotor.omp.event.intf.SaleReturnService;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.util.StringUtils;

public class SaleReturnImpl extends PromotionImpl implements SaleReturnService {
	
	protected void allotReturnKHPay(OrderSellPayBean pay, EventCalcItemGroup itemgroup) {
		
		//获取还没分摊的金额
		double ftzje = pay.getMoney() - pay.getOverage();
		if (PrecisionUtils.doubleCompare(ftzje, 0.0D, 2) == 0) ftzje = pay.getAmount() - pay.getOverage();
		
		//对商品进行分摊排序
		CommonCalc.allotSortItems(itemgroup);
    	
    	//循环所有商品
    	double ftje = 0.0D;
    	for (int i = 0; i < itemgroup.getItemsCount(); i++) {
    		OrderSellDetailBean sg = (OrderSellDetailBean) itemgroup.getItemsSellBean(i);
    		
    		List<OrderCopUsesAllotBean> coupon_uses = sg.getCoupon_uses();
    		if (coupon_uses == null) sg.setCoupon_uses(coupon_uses = new ArrayList<OrderCopUsesAllotBean>());
    		
    		//最后一个商品取余额
    		double je = 0.0D;
    		if (i == itemgroup.getItemsCount() - 1) {
    			je = PrecisionUtils.doubleConvert((Math.abs(ftzje) - ftje) * (ftzje < 0.0D ? -1 : 1));
    		} else {
    			je = PrecisionUtils.doubleConvert(ftzje * (itemgroup.getItemsCalcCjj(i) / itemgroup.getHjcjj()));
    		}
    		ftje = PrecisionUtils.doubleConvert(ftje + Math.abs(je));
    		
    		pay.setAlready_allot(true);
			
			OrderCopUsesAllotBean use = new OrderCopUsesAllotBean();
			use.setPay_rowno(pay.getRowno());
			use.setRownoid(pay.getRownoid());
			use.setPay_code(pay.getPaycode());
			use.setCoupon_group(pay.getCoupon_group());
			use.setCoupon_type(pay.getCoptype());
			use.setCoupon_class(pay.getCoupon_is_cash());
			use.setEvent_id(pay.getCoupon_event_id());
			use.setPolicy_id(pay.getCoupon_policy_id());
			use.setRownoid(pay.getRownoid());
			
			if (PrecisionUtils.doubleCompare(pay.getMoney(), 0.0D, 2) == 0) {
				use.setOriamount(je);
				use.setAmount(0.0D);
			} else {
				use.setAmount(je);
				use.setOriamount(PrecisionUtils.doubleConvert(je / pay.getMoney() * pay.getAmount()));
			}
			//赋值扣回支付标志
			if (pay.getPaytype().endsWith("KH")) use.setKhflag(pay.getPaytype());
			if (pay.getPaytype().equalsIgnoreCase("KHTK")) use.setKhflag(pay.getPaytype());
			
			//将扣回支付散布到券使用明细中
			use.setFlag(pay.getFlag());
			coupon_uses.add(use);
    	}
	}
	
	/*
	** 获取赠送券的信息
	*/
	protected Map<String,Object> getGainCouponInfo(long ent_id,String group,String type){
	   FMybatisTemplate storage = null;
	   try {
		  storage = (FMybatisTemplate) this.getStorageOperations();
		    	
	 	  Criteria criteria = Criteria.where("ent_id").is(ent_id)
	 			                    .and("group_id").is(group)
	 			                    .and("tid").is(type);
	 	
	 	  Query query = new Query(criteria);
	 	  query.fields().include("name");     //券名称
	 	  query.fields().include("return_rate"); //退货扣回率
	 	  query.fields().include("canbenegative"); //允许余额为负数
	 	  //从数据库获取数据
	 	  return storage.selectOne(query, "accnt_type");
	   } finally {
	 	  if (storage != null) storage.destroy();
	   }
	}
	
	/**
	 * 退货订单审核: 校验订单数据, 分摊扣回支付并进行券消费
	 */
	@Override
	public ServiceResponse affirmreturn(ServiceSession session, JSONObject jsonparam) throws Exception {
		ServiceResponse response = null;
		
		try {
			//参数校验
			if (session == null) return ServiceResponse.buildFailure(session,"50001");
			if (StringUtils.isEmpty(jsonparam)) return ServiceResponse.buildFailure(session,"50003");
			
			//获取计算票号,解析用户订单数据
			String calc_billid = DataUtils.getJsonData(jsonparam, "calc_billid", false, null);
			
			OrderMainBean ordermain = null;
			if (jsonparam.containsKey("bill_detail") ) {
				ordermain = (OrderMainBean) StorageUtils.parseBeanObject((JSONObject)jsonparam.get("bill_detail"), OrderMainBean.class);
				ordermain.setEnt_id(session.getEnt_id());
			}
			
			//输出信息
			response = ServiceResponse.buildSuccess(null);
			
			CalcOutputBean out = doAffirmReturn(calc_billid, ordermain, response);
			if (out != null) response.setData(out.pushPopLose(response));
			
			return response;
		} catch (ServiceException ex) {
			getLogger().error(ex.getMessage(), ex);
			return ServiceResponse.buildFailure(session, ex.getErrorCode(), ex.getMessage(), ex.getErrorArgs());
		}
	}
	
	public CalcOutputBean doAffirmReturn(String calc_billid, OrderMainBean order, ServiceResponse response) throws Exception{
		StringBuffer cache_timestamp = new StringBuffer();
		
		//查询缓存中的订单数据
		if (StringUtils.isEmpty(calc_billid)) throw new ServiceException("50004","{0} [{1}] is empty",new Object[]{"","calc_billid"});
		Object obj = getOrderCacheData(calc_billid,cache_timestamp);
		if (obj == null) throw new ServiceException("88888", "[{0}] 订单计算数据不存在!",new Object[]{calc_billid});
		
		OrderMainBean calc_order = (OrderMainBean) obj;
		
		//根据扣回方式决定是否扣回折扣
		boolean nokhzk = false;
		int Return_mode = this.getCalcConfig().getReturnMode();
		if (order != null && !StringUtils.isEmpty(order.getReturn_mode())) Return_mode = Integer.valueOf(order.getReturn_mode());
		
		if (Return_mode == 1 || Return_mode == 2) nokhzk = true;
		
		if (order != null) {
			//(外部渠道)完善单号等信息
			if ( !StringUtils.isEmpty(order.getBillno()) ) {
				if (StringUtils.isEmpty(calc_order.getBillno()) || "0".equals(calc_order.getBillno())) calc_order.setBillno(order.getBillno());
				//更新计算结果中的实际找零和抹零（可能发生了变化）
				calc_order.setSswr_overage(order.getSswr_overage());
				calc_order.setChange_pay(order.getChange_pay());
				//外部提供的数据,需要进行一次校验
				if (!StringUtils.isEmpty(order.getChannel()) ) {
					AbstractEntityBean.validateBean(order, new String[0]);
					
					if (validateOrderMain(calc_order, order) == false) {
						throw new ServiceException("50000","[{0}]订单数据与计算数据不匹配!",new Object[]{order.getBillno()});
					}
				}
			}
			
			//比较订单商品信息
			if (order.getSell_details() != null && order.getSell_details().size() > 0) {
				//校验订单商品信息
				validateSellDetails(order.getSell_details());
								
				//循环比较商品数据
				for (int i = 0; i < order.getSell_details().size(); i ++) {
					OrderSellDetailBean sellitem = (OrderSellDetailBean) order.getSell_details().get(i);
					
					if (calc_order.getSell_details() == null || i >= calc_order.getSell_details().size()) {
						List<OrderSellDetailBean> items = calc_order.getSell_details();
						items.add(sellitem);
						
						continue;
					}
					OrderSellDetailBean item = (OrderSellDetailBean) calc_order.getSell_details().get(i);
					if (sellitem.getFlag().equals(item.getFlag()) == false ||
						sellitem.getItemcode().equals(item.getItemcode()) == false ||
						PrecisionUtils.doubleCompare(sellitem.getQty(), item.getQty(), 4) != 0) {
						throw new ServiceException("50000", "[{0}]订单第[{1}]行商品数据({2})与计算数据({3})不匹配!",
								new Object[]{order.getBillno(), i + 1, 
								sellitem.getSale_amount(), item.getSale_amount()});
					}
					
					//优惠券
					if (sellitem.getCoupon_uses() != null && sellitem.getCoupon_uses().size() > 0) {
						//直接替换
						item.setCoupon_uses(sellitem.getCoupon_uses());
					}
					//POP只追加赠送类促销数据
					if (sellitem.getPop_details() != null && sellitem.getPop_details().size() > 0) {
						List<OrderSellPopBean> pop_list = null;
						pop_list = item.getPop_details();
						
						for (int k = 0; k < sellitem.getPop_details().size(); k ++) {
							 OrderSellPopBean pop = (OrderSellPopBean) sellitem.getPop_details().get(k);
							 if ("GRANT".equals(pop.getPop_policy_group()) 
									 || "GRANTSY".equals(pop.getPop_policy_group()) 
									     || "AEONGRANTYH".equalsIgnoreCase(pop.getPop_policy_group()))
							 pop_list.add(pop);
						}
						item.setPop_details(pop_list);
					}
				}
			}
			
			//比较尾款信息
			if (order.getSell_payments() != null && order.getSell_payments().size() > 0) {
				
				//校验订单付款信息
				validateSellPayments(order.getSell_payments());
				
				//-1.扣回时进行换算
				for (OrderSellPayBean pay : order.getSell_payments()) {
					if ("3".equals(pay.getFlag()) && pay.getPaytype().equals(pay.getPaycode()) == false) {
						pay.setRemain_charge(Math.abs(pay.getMoney()));
						
						if (pay.getRate() <= 0.0D) 
							pay.setRate(PrecisionUtils.doubleConvert(pay.getMoney() / pay.getAmount(), 6) );
					}
				}
				//0.正向收入扣回逆向收入
				for (OrderSellPayBean pay : order.getSell_payments()) {
					if ("3".equals(pay.getFlag())) continue;
					
					//收入剩余可冲减金额
					double saleje = pay.getMoney();
					for (OrderSellPayBean p1 : order.getSell_payments()) {
						if ("3".equalsIgnoreCase(p1.getFlag()) == false
							|| p1.getPaytype().equals(p1.getPaycode())
							|| p1.getPaycode().equalsIgnoreCase(pay.getPaycode()) == false
							|| p1.getRemain_charge() <= 0.0D) continue;
						
						//需要冲销的金额
						double amount = PrecisionUtils.doubleConvert(p1.getRemain_charge() / p1.getRate());
						if (PrecisionUtils.doubleCompare(saleje, amount, 2) >= 0) {
							//全款冲回
							p1.setRemain_charge(0.0D);
							//剩余金额
							saleje = PrecisionUtils.doubleConvert(saleje - amount);
						} else {
							//部分冲回
							amount = PrecisionUtils.doubleConvert((amount - saleje) * p1.getRate());
							p1.setRemain_charge(amount);
							saleje = 0.0D;
						}
						if (saleje <= 0.0D) break;
					}
					pay.setRemain_charge(saleje);
				}
				
				//直接替换
				calc_order.setSell_payments(order.getSell_payments());
			}
		}
		
		//判断单据头参数是否合法
		if (StringUtils.isEmpty(calc_order.getBillno()) || "0".equals(calc_order.getBillno())) {
			throw new ServiceException("10000","[{0}] 计算数据的订单号无效!", new Object[]{calc_billid});
		}
		
		//发票类型为退货
		if ("4".equals(calc_order.getInvoice_type())) {
			//原销售单号不能为空
			if (StringUtils.isEmpty(calc_order.getOriginal_billno())) 
				throw new ServiceException("50000","退货订单必须指定原销售单号!",new Object[0]);
		}

		//计算剩余未付金额
		calc_order.calcRemainderPay();
		if (calc_order.getRemain_pay() > 0.0D) 
			throw new ServiceException("50000","订单数据不完整,支付不足!",new Object[0]);
		
		//检查订单是否存在
		OrderSaveService ordersave = (OrderSaveService) SpringBeanFactory.getBean("OrderSave", OrderSaveService.class);
		if (ordersave.checkOrderExist(calc_order.getEnt_id(), calc_order.getBillno(), calc_order.getMarket())) {
			throw new ServiceException("99999","[{0}]订单已存在,不能重复记账!", new Object[]{calc_order.getBillno()});
		}
		
		if (order != null) {
			//3.尾款抵消优惠券
			if (order.getSell_payments() != null) {
				Map<String,EventCalcItemGroup> itemmap = null;
				OrderSellPayBean sytkpay = null;
				List<OrderSellPayBean> orderpays = calc_order.getSell_payments();
				for (int n = 0 ; n < orderpays.size() ; n++ ) {
					
					OrderSellPayBean pay = orderpays.get(n);
					//寻找订单第一项非逆向尾款
					if (! "3".equals(pay.getFlag())
							&& sytkpay == null
							&& "KHTK".equalsIgnoreCase(pay.getPaytype()) == false
							&& "02".equalsIgnoreCase(pay.getCoupon_group()) == false
							&& "01".equalsIgnoreCase(pay.getCoupon_group()) == false) { 
						sytkpay = pay;
					}
					
					EventCalcItemGroup itemgroup = null;
					double je = 0.0D;
					for (int k = 0; k < calc_order.getSell_details().size(); k++) {
						OrderSellDetailBean item = (OrderSellDetailBean) calc_order.getSell_details().get(k);
						// 累计此支付已分摊到商品的金额
						List<OrderCopUsesAllotBean> us = item.getCoupon_uses();
						if (us != null && us.size() > 0) {
							//支付无主键时按行号匹配
							if (StringUtils.isEmpty(pay.getRownoid())) {
								for (OrderCopUsesAllotBean u : us) {
									if (u.getPay_rowno() == pay.getRowno()) {
										je = PrecisionUtils.doubleConvert(je + u.getAmount());
									}
								}
							} else {
								for (OrderCopUsesAllotBean u : us) {
									if (nvl(u.getRownoid(), String.valueOf(UniqueID.getUniqueID()))
											.equals(nvl(pay.getRownoid(), String.valueOf(UniqueID.getUniqueID())))) {
										je = PrecisionUtils.doubleConvert(je + u.getAmount());
									}
								}
							}
						}
					}
					
					// 支付中还有余额没有分摊
					if (PrecisionUtils.doubleCompare(je, pay.getMoney() - pay.getOverage(), 2) != 0) {
						// 1.获取所有券对应的商品组信息
						itemgroup = getAllotUseItemGroup(calc_order, pay, true);
						
						// 金额为零的尾款不分摊
						if (PrecisionUtils.doubleCompare(Math.abs(pay.getMoney() - pay.getOverage()), 0, 2) <= 0.001) {
							continue;
						}

						// 处理多个支付用相同券进行分摊的情况
						String paykey = pay.getCoupon_group() + "-" + pay.getCoptype();
						if (itemmap == null) {
							itemmap = new HashMap<String, EventCalcItemGroup>();
						}
						if (itemgroup.getItemsCount() > 0) {
							if (itemmap.containsKey(paykey) == false) {
								// 多个尾款用相同券使用同一分摊,放到MAP中
								itemmap.put(paykey, itemgroup);
							}
						} else {
							// 如果不存在对应的分摊,则使用MAP中的对应分摊
							if (itemmap.containsKey(paykey)) {
								itemgroup = itemmap.get(paykey);
							} else {
								itemgroup = getAllotAllItemGroup(calc_order);
							}
						}
						
						if ("KHTK".equalsIgnoreCase(pay.getPaycode())) {
							// 从当前位置起的尾款移出,逐项作为扣回处理
							List<OrderSellPayBean> khtkpays = new ArrayList<OrderSellPayBean>();
							for (; n < orderpays.size() ;n++) {
								khtkpays.add(orderpays.get(n));
								orderpays.remove(n--);
							}
						
							for (OrderSellPayBean tkpay : khtkpays) {
								//依次按券组02、01、03冲抵
								OrderSellPayBean khpay = createReturnKHPay(tkpay.getPaytype(),tkpay.getPayname(),tkpay.getPaymemo(),Math.abs(tkpay.getMoney()));
								khpay = chargeReturnKHPay(orderpays, null, "02", null, itemgroup, khpay);
								if (khpay.getMoney() > 0.0D) 
									khpay = chargeReturnKHPay(orderpays, null, "01", null, itemgroup, khpay);
								if (khpay.getMoney() > 0.0D) 
									khpay = chargeReturnKHPay(orderpays, null, "03", null, itemgroup, khpay);
								//剩余金额冲抵第一项普通尾款
								if (khpay.getMoney() > 0.0D) {
									String paycode = "SYTK";
									if (sytkpay != null) paycode = sytkpay.getPaycode();
									chargeReturnKHPay(orderpays, paycode, null, null, itemgroup, khpay);
								}
							}
							//扣回处理后直接退出循环,避免尾款循环问题
							break;
						} else {
							// 2.按单件商品分摊尾款
							allotReturnKHPay(pay, itemgroup);
							if (PrecisionUtils.doubleCompare(Math.abs(pay.getAmount()), 0.0D, 2) == 0) 
								pay.setPaymemo("忽略项");
						}
					} else {
						// 已分摊完的尾款也获取一次商品组
						itemgroup = getAllotUseItemGroup(calc_order, pay, false);
					}
				}
			}
			
			//替换原来的订单数据
			calc_billid = setOrderCacheData(calc_billid, (OrderMainBean) calc_order.clone(), cache_timestamp);
			if ( StringUtils.isEmpty(calc_billid)) throw new ServiceException("10000", "扣回计算数据缓存失败!", new Object[0]);
		}
		
		//4.优惠券消费  
		boolean needlock = true;
		JSONObject param = new JSONObject();
		param.put("channel_id", calc_order.getChannel());
		param.put("orderno", calc_order.getBillno());
		param.put("op", "01,04,15");
		String paramstr = param.toJSONString();
		
		ServiceResponse resp = AccntAccessImpl.getInstance().checkorderopexists(calc_order.getEnt_id(), paramstr);
		JSONObject json = (JSONObject) resp.getData();
		if (json != null && json.containsKey("isexist") && "Y".equalsIgnoreCase(json.getString("isexist")))
			needlock = false;
		
		JSONArray accnts = new JSONArray();
		CouponUseImpl accntuse = CouponUseImpl.getInstance();
		//先进行反消费
		accntuse.doReverse(calc_order, resp);
		
		accntuse.doConsume(calc_billid, calc_order.getEnt_id(), calc_order.getBillno(), calc_order.getChannel(), needlock ? "0" : "REPEAT", 
				calc_order.getSell_payments(), null, accnts);
		
		//输出信息
		CalcOutputBean output = new CalcOutputBean();
		output.setCalc_billid(calc_billid);
		output.setBill_detail(calc_order.clearCalcCacheData()) ;
		
		if (!StringUtils.isEmpty(accnts) && accnts.size() > 0) {
			//缓存券使用信息
			CacheUtils.getCacheUtils().putData(calc_billid.concat("-GAINS"), accnts, 3600);
		}
		
		return output;
	}
}
