package com.calnotor.omp.event.component;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.calnotor.ocp.common.entity.ServiceResponse;
import com.calnotor.ocp.common.entity.ServiceSession;
import com.calnotor.ocp.common.exception.ServiceException;
import com.calnotor.ocp.common.util.DataUtils;
import com.calnotor.ocp.common.util.StorageUtils;
import com.calnotor.omp.event.entity.calc.CalcOutputBean;
import com.calnotor.omp.event.entity.calc.CalcOutputCouponUsesBean;
import com.calnotor.omp.event.entity.calc.EventCalcRule;
import com.calnotor.omp.event.entity.order.OrderMainBean;
import com.calnotor.omp.event.entity.order.OrderSellDetailBean;
import com.calnotor.omp.event.entity.order.OrderSellPayBean;
import java.util.ArrayList;
import java.util.List;

import org.springframework.util.StringUtils;

/**
 * Base for coupon and point use-rule queries; default_paycode is held for subclasses and is not
 * read in this class.
 */
public class CouponUseBase extends PromotionImpl {

	String default_paycode;

	public String getDefault_paycode() {
		return default_paycode;
	}

	public void setDefault_paycode(String default_paycode) {
		this.default_paycode = default_paycode;
	}

	/*
	 * 获取所有优惠券对当前虚拟订单的使用规则
	 */
	public ServiceResponse getonline(ServiceSession session, JSONObject jsonparam) throws Exception {

		// 缺省返回优惠券最小面额
		jsonparam.put("includeBenefits", "Y");
		// An explicit "distinct" from the caller is kept; only a missing key defaults to merged
		// rules.
		if (!jsonparam.containsKey("distinct")) {
			// 默认返回合并优惠券使用规则
			jsonparam.put("distinct", "Y");
		}
		// 结算模式缺省为按面额(likeface)
		jsonparam.put("balanceMode", DataUtils.getJsonData(jsonparam, "balanceMode", false, "likeface"));

		// getonline forces includeBenefits to Y regardless of input, while balanceMode keeps any
		// caller value and only falls back to likeface.
		ServiceResponse resp = get(session, jsonparam);
		return resp;
	}

	public ServiceResponse get(ServiceSession session, JSONObject jsonparam) throws Exception {

		try {
			// 输入参数检查
			if (session == null) {
				return ServiceResponse.buildFailure(session, "50001");
			}
			// This check fails only when jsonparam is null; an empty object passes and yields
			// all-null filters.
			if (StringUtils.isEmpty(jsonparam)) {
				return ServiceResponse.buildFailure(session, "50003");
			}

			// 提取参数
			String calc_billid = jsonparam.getString("calc_billid");
			String channel_id = jsonparam.getString("channel_id");
			String consumers_id = jsonparam.getString("consumers_id");
			String coupon_group = jsonparam.getString("coupon_group");
			String coupon_type = jsonparam.getString("coupon_type");
			String accnt_no = jsonparam.getString("accnt_no");
			String paycode = jsonparam.getString("paycode");
			String status = jsonparam.getString("status");
			String mana_unit = jsonparam.getString("mana_unit");
			String market = jsonparam.getString("market");

			// 可选参数：返回使用规则包含最小面额信息、是否合并、是否按面额结算
			Boolean includeBenefits = DataUtils.getJsonData(jsonparam, "includeBenefits", false, "N").equalsIgnoreCase("Y");
			Boolean isDistinct = DataUtils.getJsonData(jsonparam, "distinct", false, "N").equalsIgnoreCase("Y");
			Boolean balanceFaceMode = DataUtils.getJsonData(jsonparam, "balanceMode", false, "").equalsIgnoreCase("likeface");

			OrderMainBean ordermain = null;
			List<OrderSellPayBean> sell_payments = null;

			// 提取购买订单头信息
			if (jsonparam.containsKey("bill_detail")) {
				ordermain = (OrderMainBean) StorageUtils.parseBeanObject((JSONObject) jsonparam.get("bill_detail"), OrderMainBean.class);
				// Overwrites any ent_id sent in bill_detail, so the order is always evaluated for
				// the session's enterprise.
				ordermain.setEnt_id(session.getEnt_id()); // 立刻强制同步
			}

			// 提取付款列表
			JSONArray array = jsonparam.containsKey("sell_payments") ? (JSONArray) jsonparam.get("sell_payments") : null;

			// Rule for payments: an explicit sell_payments array wins; the order's own payments
			// are used only when the key is absent. An empty array leaves sell_payments null
			// rather than falling back to the order.
			if (array == null && !StringUtils.isEmpty(ordermain)) {// 未传付款列表时,采用订单中的付款方式
				sell_payments = ordermain.getSell_payments();
			} else if (array != null && array.size() > 0) {
				sell_payments = new ArrayList<OrderSellPayBean>();
				for (int i = 0; i < array.size(); i++) {
					sell_payments.add((OrderSellPayBean) StorageUtils.parseBeanObject(array.getJSONObject(i), OrderSellPayBean.class));
				}
			}

			// 调试模式下未传付款方式时使用默认付款方式(方便测试用)
			if ("Y".equalsIgnoreCase(session.getDebug_status()) && StringUtils.isEmpty(paycode)) {
				// Applies only in debug sessions and only when no paycode was given.
				paycode = "DEBUG";
			}

			ServiceResponse response = ServiceResponse.buildSuccess(null);

			CalcOutputBean out = doGet(calc_billid, session.getEnt_id(), channel_id, consumers_id, coupon_group, coupon_type, accnt_no, paycode, status, sell_payments, ordermain, includeBenefits, isDistinct, balanceFaceMode,
					mana_unit, market);

			// 压缩结果
			response.setData(out.pushPopLose(response));
			return response;

		} catch (ServiceException ex) {
			getLogger().error(ex.getMessage(), ex);
			return ServiceResponse.buildFailure(session, ex.getErrorCode(), ex.getMessage(), ex.getErrorArgs());
		}
	}

	protected void filterJJGHItemUseRule(OrderSellDetailBean sellitem) {
		// 过滤掉非COUPONUSE_03组的使用规则
		List<EventCalcRule> rules = sellitem.getPop_rules();
		for (int j = 0; rules != null && j < rules.size(); j++) {
			EventCalcRule rule = rules.get(j);
			// Only use rules are pruned, and of those only groups starting with COUPONUSE_03
			// survive; other rule types stay untouched. A rule whose item policy group is null
			// throws here.
			if (this.isUseRule(rule.getPolicy().getPgroup()) && !rule.getItem().getPolicy_group().startsWith("COUPONUSE_03")) {
				// Removing at index j and then decrementing j keeps the scan on the element that
				// shifted into slot j; without the j-- every element after a removed one would be
				// skipped.
				rules.remove(j);
				j--;
			}
		}
	}

	/*************************************************************
	 * 
	 * 合并规则信息,若存在相同规则类型则替换
	 * 
	 * @param sellitem
	 * @param itemrules
	 */
	protected void attachNewUseRule(OrderSellDetailBean sellitem, List<EventCalcRule> itemrules, boolean clearall) {
		List<EventCalcRule> rules = sellitem.getPop_rules();
		if (rules == null) {
			// The incoming list itself becomes the item's rule list, so later changes to either
			// list affect both.
			sellitem.setPop_rules(itemrules);
		} else {

			// 清除原有属于同类规则后再继续赋值
			if (clearall) {
				for (int j = 0; j < rules.size(); j++) {
					EventCalcRule rule = rules.get(j);
					if (this.isUseRule(rule.getPolicy().getPgroup())) {
						// Same remove-and-step-back pattern as above, so consecutive use rules are
						// all removed.
						rules.remove(j);
						j--;
					}
				}
			} else {
				// 只去除与新规则同一策略组的使用规则
				for (EventCalcRule r : itemrules) {
					for (int j = 0; j < rules.size(); j++) {
						EventCalcRule rule = rules.get(j);
						// With clearall false, only use rules sharing a policy group with a new
						// rule are dropped; use rules of other groups remain next to the new ones.
						if (this.isUseRule(rule.getPolicy().getPgroup()) && r.getItem().getPolicy_group().equals(rule.getItem().getPolicy_group())) {
							rules.remove(j);
							j--;
						}
					}
				}
			}

			rules.addAll(itemrules);
		}

	}

	/***********************************************************
	 * 
	 * 参照使用列表，建立优惠券和点券的使用规则组
	 * 
	 * @param use_list
	 */
	protected String[] buildUseRulePolicyGroup(List<CalcOutputCouponUsesBean> use_list, String... attach) {
		List<String> userule_list = new ArrayList<String>();

		if ("Y".equalsIgnoreCase(this.getCalcConfig().getCalcnofinduserule())) {
			if (use_list != null) {
				for (CalcOutputCouponUsesBean use : use_list) {
					// 优惠券类型作为策略组一部分
					String prefix = "POINTUSE";

					// 券组02按券类型建立COUPONUSE规则组
					if ("02".equals(use.getCoupon_group())) {
						// A use in coupon group 02 with coupon type A gives group COUPONUSE_02_A;
						// any other group falls back to plain POINTUSE.
						prefix = "COUPONUSE_02_" + use.getCoupon_type();
					}

					// 券组07按券类型建立POINTUSE规则组
					if ("07".equals(use.getCoupon_group())) {
						prefix = "POINTUSE_07_" + use.getCoupon_type();
					}

					if (!userule_list.contains(prefix)) {
						userule_list.add(prefix);
					}
				}

			}
		} else {
			userule_list.add("COUPONUSE");
			userule_list.add("POINTUSE");
		}

		// 增加附加的使用规则
		if (attach != null) {
			for (String key : attach) {
				// Attached keys are added without the duplicate check used above, so repeats are
				// possible.
				userule_list.add(key);
			}
		}

		// 兼容合并规则时空规则集合加入所有规则组
		if (userule_list.size() <= 0) {
			userule_list.add("COUPONUSE");
			userule_list.add("POINTUSE");
		}
		return userule_list.toArray(new String[0]);
	}

}
