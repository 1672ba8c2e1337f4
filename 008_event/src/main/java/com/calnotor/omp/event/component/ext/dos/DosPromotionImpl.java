/*
 * Wraps the base promotion calculation with entry and exit logging, shortens failure messages, and
 * on success replaces the full CalcOutputBean with a small JSON reply. calc returns the
 * calculation result, the cached bill id, the excluded payments and only the payments of type
 * "DK". calcsingle returns just the result and bill id. Both rely on the base call leaving a
 * String in data on failure and a CalcOutputBean on success.
 */
package com.calnotor.omp.event.component.ext.dos;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.calnotor.ocp.common.entity.ServiceResponse;
import com.calnotor.ocp.common.entity.ServiceSession;
import com.calnotor.ocp.common.util.Utils;
import com.calnotor.omp.event.component.PromotionImpl;
import com.calnotor.omp.event.entity.calc.CalcOutputBean;
import com.calnotor.omp.event.entity.order.OrderSellPayBean;
import com.calnotor.omp.event.intf.PromotionService;

import java.util.ArrayList;
import java.util.List;

public class DosPromotionImpl extends PromotionImpl implements PromotionService {

	@Override
	public ServiceResponse calc(ServiceSession session, JSONObject jsonparam) throws Exception {

		// 记录调用日志
		getLogger().info("DOS.promotion.calc.Input:" + jsonparam.toJSONString());

		// 调用基本实现方法
		ServiceResponse resp = super.calc(session, jsonparam);

		// 记录调用返回
		getLogger().info("DOS.promotion.calc.Output:" + JSON.toJSONString(Utils.toNormalJSONObject(resp)));
		
		// 成功才处理
		if (!ServiceResponse.SUCCESS.equals(resp.getReturncode()))	{
			// Failure data is cast to String and passed through truncateMessage with 200 as the
			// limit before being returned unchanged otherwise.
			resp.setData(truncateMessage((String)resp.getData(),200));
			return resp;
		}
		
		// 改写返回数据格式
		CalcOutputBean retdata = (CalcOutputBean)resp.getData();
		
		// The reply is built from scratch, so any calc output field not put below is dropped.
		JSONObject ret = new JSONObject();
		
		//1.简单计算结果
		ret.put("calc_result", retdata.getCalc_result());
		
		//2.缓存单号
		ret.put("calc_billid", retdata.getCalc_billid());

		//3.不使用促销的支付
		ret.put("except_pays", retdata.getExcept_pays());

		//4.返回抵扣信息
		if (retdata.getBill_detail().getSell_payments().size() > 0)
		{
			List<OrderSellPayBean> pay = new ArrayList<OrderSellPayBean>();
			
			for(int i =0;i< retdata.getBill_detail().getSell_payments().size(); i++)
			{
				// The match is exact and case-sensitive, so "dk" is skipped; e.g. payment types
				// DK, CASH, DK keep two rows, in their original order.
				if (!"DK".equals(retdata.getBill_detail().getSell_payments().get(i).getPaytype()))
					continue;
				
				pay.add(retdata.getBill_detail().getSell_payments().get(i));
			}
			
			//有数据才放入
			if (pay.size() > 0)
			{
				// Left out when no DK payment exists, so a missing sell_payments means there were
				// none.
				ret.put("sell_payments", pay);
			}
		}
		
		return ServiceResponse.buildSuccess(ret);
	}
	
	
	@Override
	public ServiceResponse calcsingle(ServiceSession session, JSONObject jsonparam) throws Exception {

		// 记录调用日志
		getLogger().info("DOS.promotion.calcsingle.Input:" + jsonparam.toJSONString());

		// 调用基本实现方法
		ServiceResponse resp = super.calcsingle(session, jsonparam);

		// 记录调用返回
		getLogger().info("DOS.promotion.calcsingle.Output:" + JSON.toJSONString(Utils.toNormalJSONObject(resp)));
		
		// 成功才处理
		if (!ServiceResponse.SUCCESS.equals(resp.getReturncode()))	{
			resp.setData(truncateMessage((String)resp.getData(),200));
			return resp;
		}
			
		// 改写返回数据格式
		CalcOutputBean retdata = (CalcOutputBean)resp.getData();
		
		// Unlike calc, neither except_pays nor sell_payments are returned here.
		JSONObject ret = new JSONObject();
		
		//1.简单计算结果
		ret.put("calc_result", retdata.getCalc_result());
		
		//2.缓存单号
		ret.put("calc_billid", retdata.getCalc_billid());
		
		return ServiceResponse.buildSuccess(ret);
	}
}
