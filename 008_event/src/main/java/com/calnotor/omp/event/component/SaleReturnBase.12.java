package com.calnotor.omp.event.component;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.calnotor.ocp.common.entity.ServiceResponse;
import com.calnotor.ocp.common.util.RestClientUtils;
import com.calnotor.omp.event.entity.order.OrderCopUsesAllotBean;
import com.calnotor.omp.event.entity.order.OrderMainBean;
import com.calnotor.omp.event.entity.order.OrderSellDetailBean;
import com.calnotor.omp.event.entity.order.OrderSellPayBean;
import java.util.Arrays;
import java.util.List;
import org.springframework.util.StringUtils;

/**
 * Return-order helper that fills coupon payment settlement fields from the coupon type list held
 * by the ocm.accnt.gettypelist service.
 */
public class SaleReturnBase extends PromotionImpl {

	/**
	 * 查询券的部分券billrate、belongsto、depaet_code
	 * @param order
	 * @throws Exception
	 */
	protected void findCouponBillrate(OrderMainBean order) throws Exception{

		String couponlist = null;
		for (OrderSellPayBean pay : order.getSell_payments()) {
			//只判断优惠券、抵用券类
			if(StringUtils.isEmpty(pay.getCoupon_group())||!"02,05".contains(pay.getCoupon_group())) {
				continue;
			}
			if (StringUtils.isEmpty(couponlist)) {
				couponlist = new String(pay.getCoptype());
			} else if (!Arrays.asList(couponlist.split(",")).contains(pay.getCoptype())){
				couponlist = new String(couponlist.concat(",").concat(pay.getCoptype()));
			}
		}
		JSONObject param = null;
		JSONArray accnt_type = new JSONArray();
		if (!StringUtils.isEmpty(couponlist)) {
			param = new JSONObject();
			param.put("fields", "group_id,tid,billrate,belongsto,depaet_code");
			param.put("group_id", "02,05");
			param.put("tid", couponlist);
			ServiceResponse resdata  = RestClientUtils.getRestUtils().sendRequest(Long.valueOf(order.getEnt_id()),"ocm.accnt.gettypelist",param.toJSONString());
			// Throws if the response data lacks accnt_type; an empty couponlist skips the call and
			// leaves the empty array, so the method returns.
			accnt_type = JSON.parseArray(JSONObject.parseObject(resdata.getData().toString()).get("accnt_type").toString());
		}
		if (accnt_type == null || accnt_type.size() <= 0) {
			return;
		}
		for (OrderSellPayBean pay : order.getSell_payments()) {
			//只判断优惠券、抵用券类
			if(StringUtils.isEmpty(pay.getCoupon_group())||!"02,05".contains(pay.getCoupon_group())) {
				continue;
			}
			for (int i =0; i<accnt_type.size() ; i++) {
				// Matching needs both group_id and tid; the first match wins because of the break
				// below.
				if (pay.getCoupon_group().equals(accnt_type.getJSONObject(i).get("group_id")) && !StringUtils.isEmpty(pay.getCoptype()) && pay.getCoptype().equals(accnt_type.getJSONObject(i).get("tid"))) {
					// 折扣率
					if (accnt_type.getJSONObject(i).containsKey("billrate")){
						pay.setBillrate(accnt_type.getJSONObject(i).getDoubleValue("billrate"));
					}
					//结算归属
					if(accnt_type.getJSONObject(i).containsKey("belongsto")){
						pay.setBelongsto(accnt_type.getJSONObject(i).getString("belongsto"));
					}
					//归属部门代码
					if(accnt_type.getJSONObject(i).containsKey("depaet_code") && !StringUtils.isEmpty(accnt_type.getJSONObject(i).getString("depaet_code"))){
						pay.setCoupon_depaet(accnt_type.getJSONObject(i).getString("depaet_code"));
						if(order.getSell_details() !=null && order.getSell_details().size() >0){
							for (OrderSellDetailBean sellitem : order.getSell_details()) {
								List<OrderCopUsesAllotBean> uses = sellitem.getCoupon_uses();
								if(uses !=null ){
									for (OrderCopUsesAllotBean use : uses) {
										// Only the first allot row with the payment's rownoid in
										// each sell detail gets the department; getRownoid must
										// not be null.
										if(use.getRownoid().equals(pay.getRownoid())){
											use.setCoupon_depaet(pay.getCoupon_depaet());
											break;
										}
									}
								}
							}
						}
					}
					break;
				}
			}
		}
	}
}
