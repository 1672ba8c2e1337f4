/*
 * Wraps the base coupon-use service so that each call is logged on entry and exit, failures carry
 * a shortened message, and a successful get is reshaped into a compact JSON reply. get keeps only
 * coupon rows with a positive available count and reduces each sell payment to four fields, adding
 * either list only when it is non-empty. consume returns a success untouched. Both methods rely on
 * the base call leaving a String in data on failure, and get also relies on a CalcOutputBean there
 * on success.
 */
package com.calnotor.omp.event.component.ext.dos;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.calnotor.ocp.common.entity.ServiceResponse;
import com.calnotor.ocp.common.entity.ServiceSession;
import com.calnotor.ocp.common.util.Utils;
import com.calnotor.omp.event.component.CouponUseImpl;
import com.calnotor.omp.event.entity.calc.CalcOutputBean;
import com.calnotor.omp.event.entity.calc.CalcOutputCouponUsesBean;
import com.calnotor.omp.event.entity.order.OrderSellPayBean;
import com.calnotor.omp.event.intf.CouponUseService;

import java.util.ArrayList;
import java.util.List;

public class DosCouponUseImpl extends CouponUseImpl implements CouponUseService {
	
	@Override
	public ServiceResponse get(ServiceSession session, JSONObject jsonparam) throws Exception {

		// 记录调用日志
		getLogger().info("DOS.couponuse.get.Input:" + jsonparam.toJSONString());

		// 调用基本实现方法
		ServiceResponse resp = super.get(session, jsonparam);

		// 记录调用返回
		getLogger().info("DOS.couponuse.get.Output:" + JSON.toJSONString(Utils.toNormalJSONObject(resp)));
		
		// 成功才处理
		if (!ServiceResponse.SUCCESS.equals(resp.getReturncode()))	{
			// On failure the data is cast to String and replaced by truncateMessage's result with
			// 200 as the limit, then returned without any reshaping.
			resp.setData(truncateMessage((String)resp.getData(),200));
			return resp;
		}
		
		// 改写返回数据格式
		CalcOutputBean retdata = (CalcOutputBean)resp.getData();
		
		// The reply is built from scratch, so calc output fields not copied below never reach the
		// caller.
		JSONObject ret = new JSONObject();
		
		//coupon_uses
		if (retdata.getCoupon_uses() != null)
		{
			List<CalcOutputCouponUsesBean> uses = new ArrayList<CalcOutputCouponUsesBean>();
			for(int i =0;i< retdata.getCoupon_uses().size(); i++)
			{
				//可用的行才需要返回
				if(retdata.getCoupon_uses().get(i).getAvailable() > 0)
				{
					// Rows with available 0 or below are dropped; e.g. rows with available 2, 0, 1
					// leave two rows.
					uses.add(retdata.getCoupon_uses().get(i));
				}
			}
			
			//有数据才放入
			if (uses.size() > 0)
			{
				// When no row is usable the key is left out rather than sent as an empty list, so
				// callers must read a missing coupon_uses as none.
				ret.put("coupon_uses", uses);
			}
		}
		
		//sell_payments
		if (retdata.getBill_detail() != null &&
		    retdata.getBill_detail().getSell_payments() != null)
		{
			JSONArray simplepay = new JSONArray();
			
			for(int i =0;i< retdata.getBill_detail().getSell_payments().size(); i++)
			{
				JSONObject pay = new JSONObject();
				
				// Only rowno, paycode, overage and overpay are copied from each payment; every
				// other payment field is hidden from the caller.
				pay.put("rowno", retdata.getBill_detail().getSell_payments().get(i).getRowno());
				pay.put("paycode", retdata.getBill_detail().getSell_payments().get(i).getPaycode());
				pay.put("overage", retdata.getBill_detail().getSell_payments().get(i).getOverage());
				pay.put("overpay", retdata.getBill_detail().getSell_payments().get(i).getOverpay());
				
				simplepay.add(pay);
			}
			
			//有数据才放入
			if (simplepay.size() > 0)
			{
				// Absent when the payments list was empty.
				ret.put("sell_payments", simplepay);
			}
		}
		
		// The reply can be an empty object when both lists are missing or empty.
		return ServiceResponse.buildSuccess(ret);
	}
	
	@Override
	public ServiceResponse consume(ServiceSession session, JSONObject jsonparam) throws Exception {

		// 记录调用日志
		getLogger().info("DOS.couponuse.consume.Input:" + jsonparam.toJSONString());

		// 调用基本实现方法
		ServiceResponse resp = super.consume(session, jsonparam);

		// 记录调用返回
		getLogger().info("DOS.couponuse.consume.Output:" + JSON.toJSONString(Utils.toNormalJSONObject(resp)));
		
		// 成功直接返回
		if (ServiceResponse.SUCCESS.equals(resp.getReturncode()))
			return resp;
		
		// Failure path: the message is cut the same way as in get, with 200 as the limit.
		resp.setData(truncateMessage((String)resp.getData(),200));
		return resp;
	}
}
