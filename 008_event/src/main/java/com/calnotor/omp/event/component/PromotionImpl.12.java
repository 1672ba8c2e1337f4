package com.calnotor.omp.event.component;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.calnotor.ocp.common.entity.ServiceResponse;
import com.calnotor.ocp.common.entity.ServiceSession;
import com.calnotor.ocp.common.exception.ServiceException;
import com.calnotor.ocp.common.util.DataUtils;
import com.calnotor.ocp.common.util.StorageUtils;
import com.calnotor.omd.storage.FMybatisTemplate;
import com.calnotor.omd.storage.mybatis.HashMapCase;
import com.calnotor.omp.event.calc.LimitCheckPolicy;
import com.calnotor.omp.event.calc.LimitCheckPool;
import com.calnotor.omp.event.entity.calc.CalcOutputBean;
import com.calnotor.omp.event.entity.calc.EventCalcRule;
import com.calnotor.omp.event.entity.order.OrderMainBean;
import com.calnotor.omp.event.entity.order.OrderSellDetailBean;
import com.calnotor.omp.event.entity.order.OrderSellPopBean;
import com.calnotor.omp.event.intf.OrderSaveService;
import com.calnotor.omp.event.intf.PromotionService;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.mybatis.spring.SqlSessionTemplate;
import org.springframework.util.StringUtils;

public class PromotionImpl extends PromotionBatch implements PromotionService{
	
	//订单暂存并限量校验处理
	public CalcOutputBean doCalcAffirm(String calc_billid,String type,ServiceResponse response)throws Exception{
		//参数校验
		if(StringUtils.isEmpty(calc_billid)) {
			//50004,"{0}[{1}为空]"
			throw new ServiceException("50004","{0} [{1}] is empty",new Object[] {"","calc_billid"});
		}
		if(StringUtils.isEmpty(type)) {
			throw new ServiceException("50004","{0} [{1}] is empty",new Object[] {"","type"});
		}  
		//参数判断
		OrderMainBean calc_order = null; 
		StringBuffer cache_timestamp = new StringBuffer();
		//获取缓存订单
		Object obj = getOrderCacheData(calc_billid,cache_timestamp);
		if(obj==null) {
			throw new ServiceException("88888","[{0}] \u8ba2\u5355\u8ba1\u7b97\u6570\u636e\u4e0d\u5b58\u5728!",new Object[] {calc_billid});
		}
		calc_order = (OrderMainBean)(obj);
		boolean isextjjg = false;
		//判断订单关联的原始小票号防止对同一小票重复换购
		if(!StringUtils.isEmpty(calc_order.getOriginal_billno())) {
			//订单持久化对象
			OrderSaveService ordersave =  OrderSaveImpl.getInstance();
			CalcOutputBean output = new CalcOutputBean();
			calc_order.setLimit_affirm(null);
			calc_order.setLimit_events(null);
			calc_order.setLimit_onlyinmarket(true);
			//重复记账判断
			if(StringUtils.isEmpty(calc_billid) && !"NOCACHED".equalsIgnoreCase(calc_order.getBillno()) &&
					!"0".equalsIgnoreCase(calc_order.getBillno()) && ordersave.checkOrderExist(calc_order.getEnt_id(),calc_order.getBillno(),calc_order.getMarket())){
				throw new ServiceException("99999","[{0}]\u8ba2\u5355\u5df2\u5b58\u5728,\u4e0d\u80fd\u91cd\u590d\u8bb0\u8d26!",new Object[] {calc_order.getBillno()});
			}
			for(int i=0;i<calc_order.getSell_details().size();i++) {
				OrderSellDetailBean sellitem = calc_order.getSell_details().get(i);
				sellitem.setRowno(i+1);
				//勾选了换购标志
				if("B".equals(sellitem.getFlag()) && sellitem.getOrderrule() == null) {
					String billno = sellitem.getItemcode();
					if(sellitem.getItemcode().indexOf("-")>0) billno = "@SYJH" + billno;
					//必须要存在的原订单,否则不能换购
					//查询原单信息
					OrderMainBean ord = ordersave.loadOrder(calc_order.getEnt_id(), billno, false, calc_order.getMarket());
					if(ord == null) {
						//无法找到订单,则不能换购
						sellitem.setItemname(null);
						sellitem.setPoptag("\u573a\u5916\u6362\u8d2d\u539f\u8ba2\u5355["+sellitem.getItemcode()+"]\u4e0d\u5b58\u5728!");
						throw new ServiceException("10000",sellitem.getPoptag(),new Object[0]);
					}else {
						//订单存在,不能同一订单换购2次
						List<OrderMainBean> lst = ordersave.getOrderHistoryByOriginal(calc_order.getEnt_id(), sellitem.getItemcode(), "1",calc_order.getMarket());
						if(lst!=null && lst.size()>0) {
							//同一原订单已换购,不能再次换购
							sellitem.setItemname(null);
							sellitem.setPoptag("\u573a\u5916\u6362\u8d2d\u539f\u8ba2\u5355\u5df2\u7ecf\u6362\u8d2d,\u4e0d\u80fd\u518d\u6b21\u6362\u8d2d!");
						}else {
							//查找原订单各商品行的促销规则
							for(OrderSellDetailBean sell:ord.getSell_details()) {
								List<OrderSellPopBean> pops=sell.getPop_details();
								if(pops == null) continue;
								List<Long> poplist=new ArrayList<Long>();
								for(OrderSellPopBean pop:pops) {
									poplist.add(pop.getPop_seqno());
								}
								//按原订单行的促销序号查找促销规则
								if(poplist!=null && poplist.size() > 0) {
									List<EventCalcRule> itemrules = doSearchItemPopRule(ord,sell ,poplist, output);
									sell.setPop_rules(itemrules);
								}
							}
							sellitem.setItemname("\u573a\u5916\u6362\u8d2d\u539f\u8ba2\u5355["+ord.getBillno()+"]");
							sellitem.setOrderrule(ord);
						}
					}
				} else {
					//标志9的行补充名称
					if("9".equals(sellitem.getFlag()) && StringUtils.isEmpty(sellitem.getItemname())) {
						String name = doSearchYhmName(calc_order, sellitem);
						if(StringUtils.isEmpty(name)){
							sellitem.setItemname(null);
						}else{
							sellitem.setItemname(name);
						}
					}
					//参与促销的商品行查找促销规则
					if(isJoinPromotion(sellitem)){
						List<EventCalcRule> itemrules = null;
						//已有促销规则则直接使用
						if(sellitem.getPop_rules() != null){
							itemrules = sellitem.getPop_rules();
						}else{
							String policygroups = null;
							if(isSpecialItem(calc_order, sellitem)){
								//只查找指定政策组
								if ("4".equalsIgnoreCase(calc_order.getInvoice_type())) {
									policygroups="COUPONUSE_03,POINTGAINBASEPOINTGAIN";
								} else {
									policygroups="COUPONUSE_03,POINTGAINBASE";
								}
								//返回指定政策组的4级规则
								itemrules = doSearchSpecifiedItemPopRule("4",calc_order,sellitem,calc_order.getSell_payments(),output, null,policygroups.split(","));
								sellitem.setFinduserule(true);
							}else{
								//排除指定政策组
								policygroups="COUPONUSE,POINTUSE";
								//返回除政策组外其它类型的4级规则
								itemrules = doSearchAllItemPopRuleByExclude("4",calc_order,sellitem,calc_order.getSell_payments(),output, null,policygroups.split(","));
								sellitem.setFinduserule(false);
							}
						}
						sellitem.setPop_rules(itemrules);
					}
				}
			}
			String extcode=null;
			for(int i=0;i<calc_order.getSell_details().size();i++) {
				OrderSellDetailBean sellitem = calc_order.getSell_details().get(i);
				//勾选了换购标志
				if(!"B".equals(sellitem.getFlag())) {
					if(StringUtils.isEmpty(sellitem.getOriginal_billno()) && !"9".equalsIgnoreCase(sellitem.getFlag())
							&&  ! "8".equalsIgnoreCase(sellitem.getFlag()))
						extcode = sellitem.getItemcode();
					continue;
				}
				String billno = sellitem.getItemcode();
				if(sellitem.getItemcode().indexOf("-")>0) billno = "@SYJH" + billno;
				ordersave.loadOrder(calc_order.getEnt_id(), billno, false, calc_order.getMarket());
				//使用场外换购单的原小票号记账
				calc_order.setOriginal_billno( sellitem.getItemcode());
				//将原订单商品行加入当前订单
				if(sellitem.getOrderrule()!=null) {
					List<OrderSellDetailBean> items = sellitem.getOrderrule().getSell_details();
					for(OrderSellDetailBean sell:items) {
						sell.setOriginal_billno( sellitem.getItemcode());
						calc_order.getSell_details().add(sell);
						isextjjg = true;
					}
				}
			}
			
			if(isextjjg) {
				if(!StringUtils.isEmpty(extcode)) {
					throw new ServiceException("10000","["+extcode+"]\u4e0d\u662f\u6362\u8d2d\u5546\u54c1!",new Object[0]);
				}
				
			}
			//清理原先的促销计算数据
			clearCollectPromotion("4",calc_order);
			//重新计算促销
			output.setCalc_scene("COLLECT");
			//调用促销计算
			calcPromotion(calc_order, output);
		}
		if(this.checkComboPromotion(calc_order, "COLLECT", null)) {
			throw new ServiceException("50000","[{0}]\u8ba2\u5355\u6709\u4efb\u9009\u4fc3\u9500\u672a\u9009\u62e9!",new Object[] {calc_billid});
		}
		//初始化返回参数
		CalcOutputBean output = new CalcOutputBean();
		output.setCalc_result("0");
		//此处判断订单后面是否要执行限量锁量操作
		if(!needLimitCheck(calc_order, "COLLECT")) {
			//不需要执行限量校验代码
			return output;
		}
		try {
			if("0".equals(type)) {
				//订单校验
				String billno = calc_order.getBillno() ;
				//临时使用计算单号进行限量校验
				calc_order.setBillno(calc_billid);
				OrderMainBean ord = LimitCheckPool.getDiscountLimitPool().checkPromotionLimit(calc_order, "COLLECT", null);
				calc_order.setBillno(billno);
				if(ord != null) {
					//恢复原订单号
					ord.setBillno(billno);
					//限量校验失败
					output.setCalc_result("1");
					for(int i=0;i<ord.getSell_details().size();i++) {
						OrderSellDetailBean sell = ord.getSell_details().get(i);
						boolean invalid = false;
						List<OrderSellPopBean> pops = sell.getPop_details();
						if(pops != null) {
							for(int j=0;j<pops.size();j++) {
								if(!"X".equalsIgnoreCase(pops.get(j).getPop_mode())) {
									pops.remove(j);j--;
								}else {
									invalid = true;
								}
							}
						}
						if(!invalid) {
							ord.getSell_details().remove(i);i--;
						}
					}
					//返回更改明细后的订单
					output.setBill_detail(ord.clearCalcCacheData());
				}else {
					//更新缓存,标记成已经限量校验
					calc_order.setLimit_affirm("AFFIRM");
					if(isextjjg) {
						boolean havechk = true;
						for(int i=0;i<calc_order.getSell_details().size();i++) {
							OrderSellDetailBean sellitem = calc_order.getSell_details().get(i);
							if(!StringUtils.isEmpty(sellitem.getOriginal_billno())) {
								//移除原单行，减少缓存数据大小
								calc_order.getSell_details().remove(i);i--;
							}else if(!"B".equals(sellitem.getFlag())) {
								havechk = false;
							}
						}
					}
					calc_billid = this.setOrderCacheData(calc_billid, calc_order.clone(), cache_timestamp);
					if(StringUtils.isEmpty(calc_billid)) {
						throw new ServiceException("10000","\u8ba2\u5355\u9650\u91cf\u72b6\u6001\u7f13\u5b58\u5931\u8d25!",new Object[0]);
					}
				}
			}else {
				//订单清理
				LimitCheckPolicy.getInstance().clearPromotionLimit(calc_order.getEnt_id(),calc_billid,calc_order.isLimit_onlyinmarket());
				//更新缓存,去掉限量标记
				calc_order.setLimit_affirm(null);
				if(isextjjg) {
					boolean havechk = true;
					for(int i=0;i<calc_order.getSell_details().size();i++) {
						OrderSellDetailBean sellitem = calc_order.getSell_details().get(i);
						if(!StringUtils.isEmpty(sellitem.getOriginal_billno())) {
							//移除原单行，减少缓存数据大小
							calc_order.getSell_details().remove(i);i--;
						}else if(!"B".equals(sellitem.getFlag())) {
							havechk = false;
						}
					}
				}
				calc_billid = this.setOrderCacheData(calc_billid, calc_order.clone(), cache_timestamp);
				if(StringUtils.isEmpty(calc_billid)) {
					throw new ServiceException("10000","\u8ba2\u5355\u9650\u91cf\u72b6\u6001\u7f13\u5b58\u5931\u8d25!",new Object[0]);
				}
			}
		}catch(Exception ex) {
			getLogger().error(ex.getMessage(),ex);
			//限量异常,以正常异常返回
			throw new ServiceException("50000","\u9650\u91cf\u8ba1\u7b97\u5f02\u5e38:{0}!",new Object[] {ex.getMessage()});
		}
		return output;
	}
	
	// 前置限量校验后置限量校验
	@Override
	public ServiceResponse limitcheck(ServiceSession session, JSONObject jsonparam) throws Exception {
		
		try {
			// 参数校验
			if (session == null)
				return ServiceResponse.buildFailure(session, "50001");
			if(StringUtils.isEmpty(jsonparam)) {
				return ServiceResponse.buildFailure(session,"50003");
			}
			//返回对象
			ServiceResponse response = ServiceResponse.buildSuccess(null);
			String limit_method = jsonparam.getString("limit_method");
			if("checkPromotionLimit".equalsIgnoreCase(limit_method)) {
				//前置锁量校验
				OrderMainBean calc_order = (OrderMainBean) jsonparam.getObject("calc_order", OrderMainBean.class);
				String scene = jsonparam.getString("scene");
				String market = jsonparam.getString("market");
				OrderMainBean ord = null;
				if("GAIN".equalsIgnoreCase(scene)) {
					//GAIN场景使用赠送限量池
					ord = LimitCheckPool.getGainLimitPool().checkPromotionLimit(calc_order, scene, market);
				}else {
					//其它场景使用折扣限量池
					ord = LimitCheckPool.getDiscountLimitPool().checkPromotionLimit(calc_order, scene, market);
				}
				if(ord != null) {
					JSONObject json = new JSONObject();
					//返回校验后的订单
					json.put("calc_order", ord);
					response.setData(json);
				}
			}else if("clearPromotionLimit".equalsIgnoreCase(limit_method)) {
				//后置清理校验
				long ent_id = jsonparam.getLong("ent_id");
				String calc_billid = jsonparam.getString("calc_billid");
				LimitCheckPolicy.getInstance().clearPromotionLimit(ent_id,calc_billid,true);
			}else if("affirmPromotionLimit".equalsIgnoreCase(limit_method)) {
				long ent_id = jsonparam.getLong("ent_id");
				String calc_billid = jsonparam.getString("calc_billid");
				String billno = jsonparam.getString("billno");
				//确认限量
				LimitCheckPolicy.getInstance().affirmPromotionLimit(ent_id,calc_billid,billno,true);
			}else if("calcRemainderLimit".equalsIgnoreCase(limit_method)) {
				//计算剩余额度
				String limit_mode = jsonparam.getString("limit_mode");
				long ent_id = jsonparam.getLong("ent_id");
				Date sale_date = jsonparam.getDate("sale_date");
				String consumers_id = jsonparam.getString("consumers_id");
				String market = jsonparam.getString("market");
				JSONArray consumers_grps = jsonparam.getJSONArray("consumers_data");
				Map<String,String> limit_events = (Map<String,String>) jsonparam.getObject("limit_events", Map.class);
				limit_events = LimitCheckPolicy.getInstance().calcRemainderLimit(limit_mode,ent_id,sale_date,consumers_id,market,limit_events,consumers_grps);
				if(limit_events != null) {
					JSONObject json = new JSONObject();
					//返回剩余额度信息
					json.put("limit_events", limit_events);
					response.setData(json);
				}
			}else {
				throw new ServiceException("50000","limit_method is valid",new Object[0]);
			}
			return response;
		} catch (ServiceException ex) {
			getLogger().error(ex.getMessage(), ex);
			return ServiceResponse.buildFailure(session, ex.getErrorCode(),ex.getMessage(), ex.getErrorArgs());
		}	
	}
	
	/**
	 * 字符截取超出长度的部分
	 * @param msg 截取字符串
	 * @param len 截取长度
	 * @return 处理后的字符串
	 */
	public String truncateMessage(String msg,int len) {
		if (msg.length() > len) return msg.substring(0, len);
		return msg;
	}
	
	/**
	 * 按COLLECT场景计算订单促销
	 */
	@Override
	public ServiceResponse cpfsave(ServiceSession session, JSONObject jsonparam) throws Exception {
		// 参数校验
		if (session == null)
			return ServiceResponse.buildFailure(session, "50001");
		if (StringUtils.isEmpty(jsonparam)) {
			return ServiceResponse.buildFailure(session, "50003");
		}

		try {
			// 取得计算模式 calc_mode
			String calc_mode = jsonparam.getString("calc_mode");
			// 获取促销缓存号
			String calc_billid = DataUtils.getJsonData(jsonparam, "calc_billid", false,  null);

			OrderMainBean ordermain = (OrderMainBean) StorageUtils
					.parseBeanObject((JSONObject)jsonparam.get("bill_detail"), OrderMainBean.class);

			// 检查输入参数
			if (ordermain == null) {
				// 传入信息不全
				return ServiceResponse.buildFailure(session, "50000", "{0} is invalid",
						new Object[] { "bill_detail" });
			}

			ServiceResponse response = ServiceResponse.buildSuccess(null);

			// 设置默认企业
			setEntId(session.getEnt_id(), ordermain);

			CalcOutputBean out = doCalc(calc_mode, calc_billid, "1111", ordermain, "COLLECT", response);

			// 推送被中断的积分信息
			response.setData(out.pushPopLose(response));

			return response;
		} catch (ServiceException ex) {
			getLogger().error(ex.getMessage(), ex);
			return ServiceResponse.buildFailure(session, ex.getErrorCode(), ex.getMessage(), ex.getErrorArgs());
		}

	}

	@Override
	public ServiceResponse getpromlist(ServiceSession session, JSONObject jsonparam) throws Exception {
		FMybatisTemplate storage = null;
		
		try {
			// 参数校验
			if (session == null)
				return ServiceResponse.buildFailure(session, "50001");
			if(StringUtils.isEmpty(jsonparam)) {
				return ServiceResponse.buildFailure(session,"50003");
			}
			if(StringUtils.isEmpty(jsonparam.getString("event_id"))) {
				return ServiceResponse.buildFailure(session, "50004","{0} [{1}] is empty",new Object[] {"","event_id"});
			}
			if(StringUtils.isEmpty(jsonparam.getString("mana_unit"))) {
				return ServiceResponse.buildFailure(session, "50004","{0} [{1}] is empty",new Object[] {"","mana_unit"});
			}
			if(StringUtils.isEmpty(jsonparam.getString("sale_date"))) {
				return ServiceResponse.buildFailure(session, "50004","{0} [{1}] is empty",new Object[] {"","sale_date"});
			}
			
			storage = (FMybatisTemplate) getStorageOperations(FMybatisTemplate.class);
			SqlSessionTemplate db = storage.getSqlSessionTemplate();

			Map<String, Object> map = new HashMapCase();
			map.put("ent_id",session.getEnt_id());
			map.put("event_id",jsonparam.get("event_id"));
			map.put("corp_id",jsonparam.get("mana_unit"));
			map.put("saledate",((String)jsonparam.get("sale_date")).replace("/", "-"));
			List<Map<String,Object>> items = db.selectList(FMybatisTemplate.makeFullSqlStatement("event.calc", "select_EventScopelist"), map);
			
			String ojoinmode=null;
			String ocodemode=null;
			String ncodemode=null;
			String njoinmode=null;
			JSONArray array = new JSONArray();	
			JSONObject jsnlist = new JSONObject();
			JSONObject json = new JSONObject();
			Map<String,Object> lists = new HashMapCase();
			if(items!=null&&items.size()>0){
				String codelist = "";
				for(Map<String,Object> item:items){
					ncodemode = item.get("codemode").toString();
					njoinmode = item.get("joinmode").toString();
					JSONObject departlist = new JSONObject();
					JSONObject joinmode = new JSONObject();
					ServiceResponse response = null;
					if(StringUtils.isEmpty(ocodemode)){
						ocodemode = ncodemode;
						ojoinmode = item.get("joinmode").toString();
					}else{
						//编码模式变化时输出上一组
						if(!ocodemode.equals(ncodemode)){
							if("0000000001".equals(ocodemode))
								jsnlist.put("goods", array);
							else if("0000000010".equals(ocodemode))
								jsnlist.put("counter", array);
							else if("0000000100".equals(ocodemode))
								jsnlist.put("gz", array);
							else if("0000001000".equals(ocodemode))
								jsnlist.put("brand", array);
							else if("0000010000".equals(ocodemode))
								jsnlist.put("cate", array);
							else if("0000100000".equals(ocodemode))
								jsnlist.put("supplier", array);
							else if("0001000000".equals(ocodemode))
								jsnlist.put("contract", array);
							else if("0010000000".equals(ocodemode))
								jsnlist.put("klm", array);
							else if("0100000000".equals(ocodemode))
								jsnlist.put("poptag", array);
							else if("1000000000".equals(ocodemode))
								jsnlist.put("barcode", array);
							else if("0000000101".equals(ocodemode))
								jsnlist.put("combo1", array);
							else if("0010000100".equals(ocodemode))
								jsnlist.put("combo2", array);
							
							jsnlist.put("joinmode", ojoinmode);
							json.put(ocodemode, jsnlist);
							jsnlist = new JSONObject();
							ocodemode = ncodemode;
							ojoinmode = njoinmode;
							array = new JSONArray();
						}						
					}
					JSONObject obj1 = new JSONObject();
					obj1.put("code", item.get("code"));
					array.add(obj1);
				}
				if("0000000001".equals(ncodemode))
					jsnlist.put("goods", array);
				else if("0000000010".equals(ncodemode))
					jsnlist.put("counter", array);
				else if("0000000100".equals(ncodemode))
					jsnlist.put("gz", array);
				else if("0000001000".equals(ncodemode))
					jsnlist.put("brand", array);
				else if("0000010000".equals(ncodemode))
					jsnlist.put("cate", array);
				else if("0000100000".equals(ncodemode))
					jsnlist.put("supplier", array);
				else if("0001000000".equals(ncodemode))
					jsnlist.put("contract", array);
				else if("0010000000".equals(ncodemode))
					jsnlist.put("klm", array);
				else if("0100000000".equals(ncodemode))
					jsnlist.put("poptag", array);
				else if("1000000000".equals(ncodemode))
					jsnlist.put("barcode", array);
				else if("0000000101".equals(ncodemode))
					jsnlist.put("combo1", array);
				else if("0010000100".equals(ncodemode))
					jsnlist.put("combo2", array);
				
				jsnlist.put("joinmode", njoinmode);
				json.put(ncodemode, jsnlist);
			}
			
			ServiceResponse response = ServiceResponse.buildSuccess(null);
			response.setData(json);
			return response;

		} finally {
			if (storage != null)
				storage.destroy();
		}
		
	}
	

}
