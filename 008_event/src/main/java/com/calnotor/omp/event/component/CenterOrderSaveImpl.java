/*
 * Reads orders from a remote order service and turns them into OrderMainBean objects. Each lookup
 * builds a JSON query, sends it to the "order.out.searchOrders" service through RestClientUtils
 * with the order token from calcConfig, and passes the reply to transferCenterOrder.
 * transferCenterOrder copies the "saleOrders" header, then builds item lines and attaches
 * promotion and coupon rows to each line by matching row numbers; payments and order-level gains
 * are added as flat lists. Each lookup calls calcRemainderPay on the converted order before
 * returning it. updateOrderFields sends selected fields to the "order.out.update" service, and
 * calcConfig must be set before any remote call because every call reads its token.
 */
package com.calnotor.omp.event.component;

import com.alibaba.fastjson.JSONObject;
import com.calnotor.ocp.common.component.BasicComponent;
import com.calnotor.ocp.common.entity.ServiceResponse;
import com.calnotor.ocp.common.exception.ServiceException;
import com.calnotor.ocp.common.util.RestClientUtils;
import com.calnotor.ocp.common.util.SpringBeanFactory;
import com.calnotor.ocp.common.util.StorageUtils;
import com.calnotor.omp.event.entity.calc.CalcConfig;
import com.calnotor.omp.event.entity.centerorder.CenterOrderCopGainAllotBean;
import com.calnotor.omp.event.entity.centerorder.CenterOrderCopGainsBean;
import com.calnotor.omp.event.entity.centerorder.CenterOrderCopUsesAllotBean;
import com.calnotor.omp.event.entity.centerorder.CenterOrderMainBean;
import com.calnotor.omp.event.entity.centerorder.CenterOrderSellDetailBean;
import com.calnotor.omp.event.entity.centerorder.CenterOrderSellPayBean;
import com.calnotor.omp.event.entity.centerorder.CenterOrderSellPopBean;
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

public class CenterOrderSaveImpl extends BasicComponent implements OrderAdapterService{

	/**
	 * Supplies the order token that is appended to every service URL. If it is left null, reading
	 * the token throws inside each try block, so lookups then return null or report a failure the
	 * same way a failed remote call does.
	 */
	CalcConfig    calcConfig;
	public CalcConfig getCalcConfig() {
		return calcConfig;
	}

	public void setCalcConfig(CalcConfig calcConfig) {
		this.calcConfig = calcConfig;
	}
	
	/**
	 * Fetches the bean registered under the name "OrderAdapt", typed as OrderAdapterService, from
	 * the Spring context instead of creating a new instance.
	 */
	public static OrderAdapterService getInstance()
	{
		return (OrderAdapterService)SpringBeanFactory.getBean("OrderAdapt",OrderAdapterService.class);
	}
	
	@Override
	public OrderMainBean SearchOrder(long ent_id, String billno,String market)
	{
		String  custsvr = "order.out.searchOrders";
		JSONObject json = null;
		
		JSONObject param = new JSONObject();
		//@SYJH前缀的单号格式：营业点-收银机号-流水号
		if(billno.startsWith("@SYJH"))
		{
			// Example: "@SYJH001-12-345" becomes "001-12-345", which splits into market "001",
			// terminal "12" and serial "345". Parts after the third are ignored.
			billno = billno.substring(5);
			String[] ss = billno.split("-");
			// This check runs before the try block, so a malformed number such as "@SYJH001-12"
			// throws to the caller instead of returning null.
			if(ss.length<3)
			{
				throw new ServiceException("50000","[{0}]订单编号不合法!",new Object[]{billno});
			}
			param.put("terminalNo", ss[1]);
			param.put("terminalSno", ss[2]);
			// In this branch the market comes from the bill number, and the market argument is not
			// sent.
			param.put("saleMarketCode", ss[0]);
		}
		else
		{
			param.put("channelSheetNo", billno);
			param.put("saleMarketCode", market);
		}
		ServiceResponse response = null;
		try 
		{
			//远程中心订单查询  
			String    custsvrtoken =RestClientUtils.getRestUtils().queryServiceURI(custsvr).concat("&token=").concat(calcConfig.getOrdertoken());
			response = RestClientUtils.getRestUtils().sendRequest(ent_id,custsvrtoken, param.toJSONString(), "notrace");
			// The reply data is cast to JSONObject. A reply of another type throws
			// ClassCastException, and the catch below turns that into null.
			json = (JSONObject) response.getData();
			if(json ==null || !json.containsKey("saleOrders"))  
				return null;			
			OrderMainBean order = new OrderMainBean();
			order = transferCenterOrder(json);;
			// This runs after conversion, once the payment list has been filled.
			// transferCenterOrder does not call it itself.
			order.calcRemainderPay();
			return order;
		}
		catch(Exception e)
		{
			// Callers get the same null for a failed call, a bad reply and a missing order, so
			// they cannot tell these cases apart.
			return null;
		}
	}
	
	@Override
	public void saveorder(OrderMainBean order,boolean chkexist)
	{
		return;
	}

	@Override
	public void updateorder(OrderMainBean order,String[] groups)
	{
		return;
	}
	

	/**
	 * 根据收银机号和流水号查询中心订单信息
	 */
	@Override
	public OrderMainBean SearchOrder(long ent_id, String market, String term_no, String term_invoiceno) {
		// Sends the same query and conversion as the bill-number lookup, but takes the terminal
		// number and serial directly. No format check is done here, so bad input can only lead to
		// a null result, never to an exception.
		String  custsvr = "order.out.searchOrders";
		JSONObject json = null;
		
		JSONObject param = new JSONObject();
		param.put("terminalNo", term_no);
		param.put("terminalSno", term_invoiceno);
		param.put("saleMarketCode", market);
		ServiceResponse response = null;
		
		try 
		{
			//远程中心订单查询  
			String    custsvrtoken =RestClientUtils.getRestUtils().queryServiceURI(custsvr).concat("&token=").concat(calcConfig.getOrdertoken());
			response = RestClientUtils.getRestUtils().sendRequest(ent_id,custsvrtoken, param.toJSONString(), "notrace");
			json = (JSONObject) response.getData();
			if(json ==null || !json.containsKey("saleOrders"))  
				return null;			
			OrderMainBean order = new OrderMainBean();
			order = transferCenterOrder(json);;
			order.calcRemainderPay();
			return order;
		}
		catch(Exception e)
		{
			return null;
		}
	}
	@Override
	public void deleteOrder(long ent_id, String billno, String market) {
		return;
	}
	
	/**
	 * The result reports only whether sendRequest finished without throwing. The response is
	 * assigned but its content is never read.
	 */
	@Override
	public boolean updateOrderFields(long ent_id,String billno,Map<String,Object> fields)
	{
		// The order is named by its channel bill number, as loadOrder names a plain bill number.
		String  custsvr = "order.out.update";	
		
		JSONObject param = new JSONObject();
		param.put("channelSheetNo", billno);
		// Only the invoice_status and receive_address keys, matched without regard to case, are
		// sent. Other keys are dropped. If none match, only the bill number is sent.
		for(String key:fields.keySet()){
			if("invoice_status".equalsIgnoreCase(key))
				param.put("invoiceStatus", fields.get(key));
			// If the map holds two spellings of the same key, such as "receive_address" and
			// "RECEIVE_ADDRESS", the one iterated last overwrites invoiceMsg. The same applies to
			// invoiceStatus.
			if("receive_address".equalsIgnoreCase(key))
				param.put("invoiceMsg", fields.get(key));
					
		}
		ServiceResponse response = null;
		
		try 
		{
			//远程中心订单更新  
			String    custsvrtoken =RestClientUtils.getRestUtils().queryServiceURI(custsvr).concat("&token=").concat(calcConfig.getOrdertoken());
			response = RestClientUtils.getRestUtils().sendRequest(ent_id,custsvrtoken, param.toJSONString(), "notrace");
			// This returns true even when the service's reply reports an error, because that reply
			// is not checked.
			return true;
		}
		catch(Exception e)
		{
			return false;
		}
	}
	
	/**
	 * Unlike SearchOrder, a plain bill number is sent without a market code. noexisterr decides
	 * whether a missing order or a failure throws or returns null.
	 */
	@Override
	public OrderMainBean loadOrder(long ent_id, String billno,boolean noexisterr,boolean withGains)
	{
		String  custsvr = "order.out.searchOrders";
		JSONObject json = null;
		
		JSONObject param = new JSONObject();
		//@SYJH前缀的单号格式：营业点-收银机号-流水号
		if(billno.startsWith("@SYJH"))
		{
			billno = billno.substring(5);
			String[] ss = billno.split("-");
			// This check sits outside the try block, so it throws whatever noexisterr is.
			if(ss.length<3)
			{
				throw new ServiceException("50000","[{0}]订单编号不合法!",new Object[]{billno});
			}
			param.put("terminalNo", ss[1]);
			param.put("terminalSno", ss[2]);
			param.put("saleMarketCode", ss[0]);
		}
		else
		{
			param.put("channelSheetNo", billno);
			
		}
		ServiceResponse response = null;
		try 
		{
			//远程中心订单查询  
			String    custsvrtoken =RestClientUtils.getRestUtils().queryServiceURI(custsvr).concat("&token=").concat(calcConfig.getOrdertoken());
			response = RestClientUtils.getRestUtils().sendRequest(ent_id,custsvrtoken, param.toJSONString(), "notrace");
			json = (JSONObject) response.getData();
			if(json ==null || !json.containsKey("saleOrders"))
			{
				// The ServiceException thrown here is caught by the catch below and rethrown
				// unchanged there. For "@SYJH" numbers the message shows the bill number without
				// its prefix.
				if(noexisterr)
					throw new ServiceException("50000","[{0}]订单不存在!",new Object[]{billno});
				return null;
			}
			OrderMainBean order = new OrderMainBean();
			order = transferCenterOrder(json);;
			order.calcRemainderPay();
			return order;
		}
		catch(Exception e)
		{
			// With noexisterr set, a ServiceException is rethrown as it is, and any other
			// Exception becomes a generic query-failed ServiceException naming the bill number.
			// Without it, every failure gives null.
			if(noexisterr)
				throw (e instanceof ServiceException) ? (ServiceException)e : new ServiceException("50000","[{0}]订单查询失败!",new Object[]{billno});
			return null;
		}
	}
	
	@Override
	public List<OrderMainBean> SearchHisOrder(String key,long ent_id, String billno, String type)
	{
		return null;
	}
	@Override
	public List<Map<String, Object>> SearchNoSendOrder(int limit, boolean err) throws Exception {
		return null;		
	}

	/**
	 * Converts one reply into an order. A bean is created even if nothing is copied into it.
	 * Nested rows are assigned to item lines only by row number. For example, a detail line with
	 * rowNo 2 receives every row in "saleOrderDetailPop", "saleOrderDetailGain" and
	 * "saleOrderUseCoupon" whose rowNo is 2. Rows whose rowNo matches no line are dropped.
	 */
	private static  OrderMainBean  transferCenterOrder(JSONObject jsonorder)
	{
		OrderMainBean  saleorder = new OrderMainBean(); 
		// If "saleOrders" exists but is not a JSON object, the empty bean is returned with no
		// lists set. Callers still call calcRemainderPay on it.
		if(jsonorder.getJSONObject("saleOrders") == null)
			return saleorder;
		
		// The header object is mapped onto CenterOrderMainBean by StorageUtils. Its fields are
		// then copied one by one under the local field names.
		CenterOrderMainBean centerorder =(CenterOrderMainBean)StorageUtils.parseBeanObject(jsonorder.getJSONObject("saleOrders"), CenterOrderMainBean.class);
		
		//transfer sale_sheet
		saleorder.setBillno(centerorder.getchannelSheetNo());       //渠道单号                      
		saleorder.setChange_pay(centerorder.getChangeValue());      //找零金额
		saleorder.setChannel(centerorder.getChannel());				//订单渠道
		// codpay, invoice_status and invoice_type are set to fixed values and are not read from
		// the reply.
		saleorder.setCodpay("X");                                //无此字段，默认给值
		saleorder.setConsumers_id(centerorder.getCid());			//消费者ID
		saleorder.setEnt_id(centerorder.getEntId());				//企业ID
		saleorder.setFact_overage(centerorder.getOverageValue());   //零头金额
		saleorder.setFact_pay(centerorder.getFactPay());            //实收金额
		saleorder.setFreight(centerorder.getFreightFact());       //总配送费用
		saleorder.setGrant_cardno(centerorder.getSqkh());          //授权卡号
		saleorder.setInvoice_status("Y");                       //开票状态，默认给值
		saleorder.setInvoice_type("1");                         //发票类型，无此字段，默认给值
		saleorder.setMana_unit(centerorder.getBusCompany());       //核算单位
		saleorder.setMarket(centerorder.getSaleMarket());           //销售营业点
		saleorder.setOught_discount(centerorder.getTotalDiscountValue());   //应收优惠总金额
		saleorder.setOught_pay(centerorder.getOughtPay());      //应收金额
		saleorder.setSale_date(centerorder.getSaleDate());      //销售日期
		saleorder.setSswr_overage(centerorder.getRoundUpOverageValue());    //四舍五入金额
		saleorder.setTerm_invoiceno(Long.valueOf(centerorder.getTerminalSno()));  //终端交易流水//前台单据号
		saleorder.setTerm_no(centerorder.getTerminalNo());       //收银机号
		saleorder.setTerm_operator(centerorder.getTerminalOperator());  //收银员号
		
		
		//transfer sale_goods
		saleorder.setSell_details(new ArrayList<OrderSellDetailBean>());
		// The empty list is set first, so an order without "saleOrderDetail" still has an empty
		// list and not null. Every later section follows the same pattern.
		if(jsonorder.get("saleOrderDetail") != null)
		{
			
			for(int i=0;i<jsonorder.getJSONArray("saleOrderDetail").size();i++) 
			{
				// Each array element is turned back into a JSON string and parsed into its bean.
				// The array is fetched from the reply again on each pass.
				CenterOrderSellDetailBean centerorderdetail = (CenterOrderSellDetailBean)StorageUtils.parseBeanObject(jsonorder.getJSONArray("saleOrderDetail").get(i).toString(), CenterOrderSellDetailBean.class);
				OrderSellDetailBean sellDetail = new OrderSellDetailBean();
				sellDetail.setRowno(centerorderdetail.getRowNo());                     //商品行号
				sellDetail.setFlag(centerorderdetail.getGoodsFlag());                     //单品标识
				sellDetail.setKlm(centerorderdetail.getKlm());             				//货位
				sellDetail.setGz(centerorderdetail.getCabinetGroup());                   //柜组
				// Market, contract and mana_unit on each line are taken from the order header, not
				// from the detail row.
				sellDetail.setMarket(centerorder.getSaleMarket());          			      //营业点
				sellDetail.setContract(centerorder.getSaleMarket());                   //联营点                          
				sellDetail.setItemcode(centerorderdetail.getItemCode());         		//商品编码        
				sellDetail.setItemname(centerorderdetail.getSkuName());                  //商品名称
				sellDetail.setBarcode(centerorderdetail.getBarCode());                   //销售商品条码
				sellDetail.setUnitcode(centerorderdetail.getUnitCode());                 //商品计量单位
				sellDetail.setFactor(centerorderdetail.getFactor());               		//计量转换系数             
				sellDetail.setBrand(centerorderdetail.getBrandCode());                              //商品品牌
				sellDetail.setCategory(centerorderdetail.getCatCode());                     //MDM分类
				sellDetail.setQty(centerorderdetail.getQty());                          //商品数量
				sellDetail.setPrice(centerorderdetail.getSalePrice());                  //商品售价
				sellDetail.setList_amount(centerorderdetail.getSaleValue());              //销售金额
				sellDetail.setTotal_discount(centerorderdetail.getTotalDiscountValue());           //商品优惠总金额
				sellDetail.setSale_amount(centerorderdetail.getSaleAmount());              //商品销售总金额
				sellDetail.setMana_unit(centerorder.getBusCompany());            //核算单位
				sellDetail.setSupplier(centerorderdetail.getVenderCode());               //供应商            
				sellDetail.setPoptag(centerorderdetail.getPopTag());                     //POP标记
				sellDetail.setFlag(centerorderdetail.getGoodsFlag());
				
				// transfer sale_pop
				sellDetail.setPop_details(new ArrayList<OrderSellPopBean>());
				// The whole promotion array is parsed again for every item line. For example, 3
				// lines and 10 promotion rows mean 30 parses.
				if(jsonorder.get("saleOrderDetailPop") != null)
				{
					for(int j=0;j<jsonorder.getJSONArray("saleOrderDetailPop").size();j++)
					{
						CenterOrderSellPopBean centerorderpop = (CenterOrderSellPopBean)StorageUtils.parseBeanObject(jsonorder.getJSONArray("saleOrderDetailPop").get(j).toString(), CenterOrderSellPopBean.class);
						// A promotion row is kept for this line only when its rowNo equals the
						// line's rowNo.
						if(centerorderpop.getRowNo() == centerorderdetail.getRowNo())
						{
							OrderSellPopBean pop_detail = new OrderSellPopBean();
							pop_detail.setPop_mode(centerorderpop.getPopMode());       //促销模式
							pop_detail.setPop_seqno(centerorderpop.getPopSeqno());      //活动序号
							pop_detail.setPop_event_scd(centerorderpop.getPopEventScd());  //活动个性化编号
							pop_detail.setPop_event_id(centerorderpop.getPopEventId());   //活动ID
							pop_detail.setPop_event_level(centerorderpop.getPopEventLevel()); //活动级别
							pop_detail.setPop_policy_id(centerorderpop.getPopPolicyId());  //策略ID
							pop_detail.setPop_policy_type(centerorderpop.getPopPolicyType()); //策略类型
							pop_detail.setPop_policy_group(centerorderpop.getPopPolicyGroup()); //规则分组
							pop_detail.setPop_policy_symbol(centerorderpop.getPopPolicySymbol());//策略关系
							pop_detail.setPop_describe(centerorderpop.getPopDescribe());   //策略描述
							pop_detail.setPop_select(centerorderpop.getPopSelect());     //直接应该选择
							pop_detail.setDiscount_amount(centerorderpop.getDiscountAmount()); //商品优惠金额
							pop_detail.setDiscount_share(centerorderpop.getDiscountShare());  //分摊金额
							pop_detail.setFreight_mode(centerorderpop.getFreightMode());    //配送费模式
							pop_detail.setFreight_amount(centerorderpop.getFreightAmount());  //配送费金额
							pop_detail.setGiftallot_amount(centerorderpop.getgiftAllotAmount());//积分分摊
							pop_detail.setPop_memo(centerorderpop.getPopPolicyMemo());       //备注
							
							sellDetail.getPop_details().add(pop_detail);
						}
					}
				}
				
				// transfer sale_coup_coup
				sellDetail.setCoupon_gains(new ArrayList<OrderCopGainAllotBean>());
				// Coupon gains per line follow the same rowNo match as promotions. They are
				// separate from the order-level "saleOrderGain" list built below.
				if(jsonorder.get("saleOrderGainDetail") != null)
				{
					for(int j=0;j<jsonorder.getJSONArray("saleOrderGainDetail").size();j++)
					{
						CenterOrderCopGainAllotBean centergainallot = (CenterOrderCopGainAllotBean)StorageUtils.parseBeanObject(jsonorder.getJSONArray("saleOrderGainDetail").get(j).toString(), CenterOrderCopGainAllotBean.class);
						if(centergainallot.getRowNo() == centerorderdetail.getRowNo())
						{
							OrderCopGainAllotBean coupongain = new OrderCopGainAllotBean();
							coupongain.setEvent_id(centergainallot.getEventId());     // 活动ID
							coupongain.setPolicy_id(centergainallot.getPolicyId());   // 策略ID
							coupongain.setCoupon_group(centergainallot.getCouponGroup());   // 规则编号（券组号）
							coupongain.setCoupon_type(centergainallot.getCouponType());     // 规则代号（券类型）
							coupongain.setCoupon_name(centergainallot.getCouponName());    // 规则名称
							coupongain.setCoupon_class(centergainallot.getCouponClass());  // 券类型
							coupongain.setCoupon_account(centergainallot.getCouponAccount()); // 卡账户
							coupongain.setAmount(centergainallot.getAmount());       // 赠送金额（点数）
							
							sellDetail.getCoupon_gains().add(coupongain);
						}
					}
				}
				
				// transfer sale_coup_uses
				sellDetail.setCoupon_uses(new ArrayList<OrderCopUsesAllotBean>());
				// Coupon uses are matched to lines by rowNo. payRowNo is copied as it is and is
				// not checked against the payment rows.
				if(jsonorder.get("saleOrderUseCoupon") != null)
				{
					for(int j=0;j<jsonorder.getJSONArray("saleOrderUseCoupon").size();j++)
					{
						CenterOrderCopUsesAllotBean centerusecoupon = (CenterOrderCopUsesAllotBean)StorageUtils.parseBeanObject(jsonorder.getJSONArray("saleOrderUseCoupon").get(j).toString(), CenterOrderCopUsesAllotBean.class);
						if(centerusecoupon.getRowNo() == centerorderdetail.getRowNo())
						{
							OrderCopUsesAllotBean couponuse = new OrderCopUsesAllotBean();
							couponuse.setPay_rowno(centerusecoupon.getPayRowNo());     //付款行号
							couponuse.setCoupon_group(centerusecoupon.getCouponGroup());   // 规则编号（券组号）
							couponuse.setCoupon_type(centerusecoupon.getCouponType());     // 规则代号（券类型）
							couponuse.setAmount(centerusecoupon.getAmount());         // 使用点券数
							couponuse.setOriamount(centerusecoupon.getOriginalMount()); //点券原值/点券无折扣值
							couponuse.setEvent_id(centerusecoupon.getEventId());       // 活动ID
							couponuse.setPolicy_id(centerusecoupon.getPolicyId());      // 策略ID
							couponuse.setPay_code(centerusecoupon.getPayCode());    //付款代码
							couponuse.setKhflag(centerusecoupon.getkhFlag());         //差别点券标识
							// String.valueOf turns the row id into text. If the getter returns a
							// null object, the text becomes "null".
							couponuse.setRownoid(String.valueOf(centerusecoupon.getRowNoId())); //单据行号ID
							sellDetail.getCoupon_uses().add(couponuse);
						}
					}
				}
				// end coupon_uses
				saleorder.getSell_details().add(sellDetail);
			}
		}
		
		//transfer sale_pay
		saleorder.setSell_payments(new ArrayList<OrderSellPayBean>());
		// Payments belong to the whole order and are not tied to item lines. They keep the order
		// of the reply array.
		if(jsonorder.get("saleOrderPay") != null)
		{
			for(int i=0;i<jsonorder.getJSONArray("saleOrderPay").size();i++) 
			{
				CenterOrderSellPayBean centerorderpay = (CenterOrderSellPayBean)StorageUtils.parseBeanObject(jsonorder.getJSONArray("saleOrderPay").get(i).toString(), CenterOrderSellPayBean.class);
				OrderSellPayBean sellpay = new OrderSellPayBean();
				sellpay.setRowno(centerorderpay.getRowNo());           	//支付行号
				// The numeric or object flag is stored as text through String.valueOf.
				sellpay.setFlag(String.valueOf(centerorderpay.getFlag())); //支付标识
				sellpay.setPaytype(centerorderpay.getPayType());      	//付款对应
				sellpay.setPaycode(centerorderpay.getPayCode());       //支付方式
				sellpay.setPayname(centerorderpay.getPayName());          //付款方式名称
				sellpay.setCoptype(centerorderpay.getCopType());      //点券方式
				sellpay.setPayno(centerorderpay.getPayNo());           //付款号
				sellpay.setPaymemo(centerorderpay.getPayMemo());     //支付备注
				sellpay.setRate(centerorderpay.getRate());            //付款汇率
				sellpay.setAmount(centerorderpay.getAmount());        //支付金额
				sellpay.setMoney(centerorderpay.getMoney());        //实收付金额
				sellpay.setOverage(centerorderpay.getOverage());        //支付零头
				sellpay.setOverpay(centerorderpay.getRoundUpOverageValue());           //整单四舍五入
				sellpay.setConsumers_id(String.valueOf(centerorderpay.getConsumersId()));  //消费者ID
				sellpay.setCoupon_group(centerorderpay.getCouponGroup());  //点券组号
				sellpay.setCoupon_event_scd(centerorderpay.getCouponEventScd());   //活动个性化编号
				sellpay.setCoupon_event_id(centerorderpay.getCouponEventId());      //活动ID
				sellpay.setCoupon_policy_id(centerorderpay.getCouponPolicyId());   //策略ID
				sellpay.setCoupon_is_cash(centerorderpay.getCouponIsClass());       //券类型
				// The coupon trace serial is converted to a Long for the local bean.
				sellpay.setCoupon_trace_seqno(Long.valueOf(centerorderpay.getCouponTraceSeqno()));  //券流水号
				sellpay.setCoupon_balance(centerorderpay.getCouponBalance());    //点劵卡余额
				sellpay.setCash_cost(centerorderpay.getCashCost());          //折扣率
				sellpay.setRownoid(String.valueOf(centerorderpay.getRowNoId()));       //单据行号ID
				sellpay.setDxtype(centerorderpay.getDxtype());         //电子券类型
				
				saleorder.getSell_payments().add(sellpay);
			}
		}
		
		//transfer sale_coup_gain
		saleorder.setCoupon_gains(new ArrayList<OrderCopGainsBean>());
		// Order-level gains are all taken without any rowNo matching, unlike the per-line coupon
		// gains above.
		if(jsonorder.get("saleOrderGain") != null)
		{
			for(int i=0;i<jsonorder.getJSONArray("saleOrderGain").size();i++) 
			{
				CenterOrderCopGainsBean centerordergain = (CenterOrderCopGainsBean)StorageUtils.parseBeanObject(jsonorder.getJSONArray("saleOrderGain").get(i).toString(), CenterOrderCopGainsBean.class);
				OrderCopGainsBean gain = new OrderCopGainsBean();
				gain.setEvent_id(centerordergain.getEventId());          // 活动ID
				gain.setPolicy_id(centerordergain.getPolicyId());        // 策略ID
				gain.setCoupon_group(centerordergain.getCouponGroup());  // 规则编号（券组号）
				gain.setCoupon_type(centerordergain.getCouponType());    // 规则代号（券类型）
				gain.setCoupon_name(centerordergain.getCouponName());    // 规则名称
				gain.setCoupon_class(centerordergain.getCouponClass());  // 券类型
				gain.setCoupon_account(centerordergain.getCouponAccount());  // 卡账号
				gain.setMedia(centerordergain.getMedia());              // 介质
				gain.setDescribe(centerordergain.getPopDescribe());            // 描述
				gain.setEff_date(centerordergain.getEffDate());              // 赠送券券码生效时间
				gain.setExp_date(centerordergain.getExpDate());                // 赠送券券码失效时间
				gain.setFace_value(centerordergain.getFaceValue());             // 赠送券面额
				gain.setAmount(centerordergain.getAmount());                 // 赠送券金额
				
				saleorder.getCoupon_gains().add(gain);
			}
		}
		
		// The remaining pay is not computed here. Each caller does that with calcRemainderPay
		// after conversion.
		return saleorder;
	}
}
