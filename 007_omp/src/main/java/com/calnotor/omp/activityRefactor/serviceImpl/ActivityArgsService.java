/*
 * Turns a request's JSON parameters into the argument objects of coupon grabbing and order
 * creation, and checks that the amount and points sent match an activity's price. Both builders
 * read keys through getParamWithCheck, then pass the parameters through checkCustomer, which may
 * replace the JSON object with the one returned by activityExeService; keys read after that point,
 * such as cid, isfl and num, come from the replaced object. checkArgs is a separate guard against
 * a null session or empty parameters.
 */
package com.calnotor.omp.activityRefactor.serviceImpl;

import com.alibaba.fastjson.JSONObject;
import com.calnotor.ocp.common.component.BasicComponent;
import com.calnotor.ocp.common.entity.ServiceSession;
import com.calnotor.ocp.common.exception.ServiceException;
import com.calnotor.omp.activity.entity.ActivityDefBean;
import com.calnotor.omp.activityRefactor.dto.ActivityCreateOrderArgs;
import com.calnotor.omp.activityRefactor.dto.ActivityGrabCouponArgs;
import com.calnotor.omp.activityRefactor.service.IActivityArgsService;
import com.calnotor.omp.activityRefactor.service.IActivityExeService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.util.StringUtils;

@Service
public class ActivityArgsService extends BasicComponent implements IActivityArgsService {

	/**
	 * Supplies the customer check whose returned JSON replaces the request parameters in both
	 * builders.
	 */
	@Autowired
	IActivityExeService activityExeService;

	@Override
	public void checkArgs(ServiceSession session, JSONObject jsonparam) throws Exception {
		if (session == null) {
			throw new ServiceException("10000", "{0} is NULL ", "session");
		}
		// StringUtils.isEmpty is true for null, so a null jsonparam is rejected before isEmpty()
		// is called on it.
		if (StringUtils.isEmpty(jsonparam) || jsonparam.isEmpty()) {
			throw new ServiceException("10000", "{0} is NULL ", "param");
		}
	}

	/** Checks the customer when asked to (the member service fills cid, isfl, cflag...); the member must be in state 04. */
	private JSONObject checkCustomer(ServiceSession session, JSONObject jsonparam, String is_check_customer,
			String is_check_customer_flag) throws Exception {
		// With is_check_customer_flag Y the request's own is_check_customer key, defaulting to N,
		// decides; otherwise the caller's is_check_customer value does. For example, flag Y and no
		// such key in the request means no check.
		String check = "Y".equalsIgnoreCase(is_check_customer_flag)
				? getParamWithCheck(jsonparam, "is_check_customer", false, "N") : is_check_customer;
		if ("Y".equalsIgnoreCase(check)) {
			jsonparam = activityExeService.checkCustomer(session, jsonparam);
		}
		// cflag defaults to 04, so a request without a cflag passes; only an explicit other state
		// is refused.
		if (!getParamWithCheck(jsonparam, "cflag", false, "04").equalsIgnoreCase("04")) {
			throw new ServiceException("10000", "会员状态异常，不允许参与活动！");
		}
		return jsonparam;
	}

	@Override
	public ActivityGrabCouponArgs createActivityGrabCouponArgs(ServiceSession session, JSONObject jsonparam,
			String is_check_customer, String is_check_customer_flag) throws Exception {
		ActivityGrabCouponArgs args = new ActivityGrabCouponArgs();
		args.setLs_channel_id(getParamWithCheck(jsonparam, "channel_id", true, ""));
		// cid is read here only so a missing value fails before the customer check; the value
		// stored is reread after checkCustomer, since the JSON it returns is what is kept.
		getParamWithCheck(jsonparam, "cid", true, "");
		args.setEvent_id(getParamWithCheck(jsonparam, "event_id", true, ""));
		jsonparam = checkCustomer(session, jsonparam, is_check_customer, is_check_customer_flag);
		// isfl defaults to Y, so only an explicit non-Y value refuses the grab.
		if (!getParamWithCheck(jsonparam, "isfl", false, "Y").equalsIgnoreCase("Y")) {
			throw new ServiceException("10000", "没有绑定手机号或手机状态异常，请绑定手机号后重试！");
		}
		args.setLs_cid(getParamWithCheck(jsonparam, "cid", true, ""));
		args.setLs_custtype(getParamWithCheck(jsonparam, "ctype", true, ""));
		args.setLs_label(getParamWithCheck(jsonparam, "label", false, ""));
		// num defaults to 1 and must be positive: 0 or -2 fails.
		args.setLl_num(getParamWithCheck(jsonparam, "num", false, 1L));
		if (args.getLl_num() <= 0) {
			throw new ServiceException("10000", "数量{0}错误  ", "num");
		}
		return args;
	}

	@Override
	public ActivityCreateOrderArgs createActivityCreateOrderArgs(ServiceSession session, JSONObject jsonparam,
			String is_check_customer, String is_check_customer_flag, boolean ib_offline) throws Exception {
		ActivityCreateOrderArgs args = new ActivityCreateOrderArgs();
		getParamWithCheck(jsonparam, "cid", true, "");
		args.setCtype(getParamWithCheck(jsonparam, "ctype", true, ""));
		args.setLabel(getParamWithCheck(jsonparam, "label", false, ""));
		args.setChannel_id(getParamWithCheck(jsonparam, "channel_id", true, ""));
		args.setEvent_id(getParamWithCheck(jsonparam, "event_id", true, ""));
		args.setOriginal_billno(getParamWithCheck(jsonparam, "original_billno", false, ""));
		args.setOfflinebillno(getParamWithCheck(jsonparam, "exchangeBillno", false, ""));
		args.setOperator(getParamWithCheck(jsonparam, "operator", false, ""));
		// memo is taken directly with getString and is null when the key is absent.
		args.setMemo(jsonparam.getString("memo"));
		jsonparam = checkCustomer(session, jsonparam, is_check_customer, is_check_customer_flag);
		args.setCid(getParamWithCheck(jsonparam, "cid", true, ""));
		args.setIs_done(getParamWithCheck(jsonparam, "is_done", false, "N"));
		// num is required and parsed with Long.parseLong, so a non-numeric value throws
		// NumberFormatException; there is no positivity check here, and a negative num marks a
		// refund, so num -1 gives refund true.
		args.setLl_num(Long.parseLong(getParamWithCheck(jsonparam, "num", true, "")));
		args.setRefund(args.getLl_num() < 0);
		args.setIb_offline(ib_offline);
		args.setJsonparam(jsonparam);
		return args;
	}

	/** amount or points sent differs from what ll_num units cost by 0.0001 or more. */
	private boolean differs(JSONObject jsonparam, String key, double cost) throws Exception {
		// For example, cash 2.5 and ll_num 2 give a cost of 5.0; an amount of 5 passes, while 4
		// differs by 1.0 and fails. The tolerance absorbs floating-point error in the product.
		return Math.abs(Double.parseDouble(getParamWithCheck(jsonparam, key, true, "0")) - cost) >= 0.0001;
	}

	@Override
	public void checkMoneyPoint(ActivityDefBean activity, JSONObject jsonparam, long ll_num) throws Exception {
		String type = activity.getEvent_type_code();
		double cash = activity.getCash() == null ? 0 : activity.getCash();
		double points = activity.getPoints() == null ? 0 : activity.getPoints();
		// Type 1 checks only the amount and returns before the quantity check, so it accepts a
		// zero or negative ll_num, which the order builder marks as a refund.
		if (type.equals("1")) {
			if (differs(jsonparam, "amount", cash * ll_num)) {
				throw new ServiceException("10000", "活动买券金额不匹配");
			}
			return;
		}
		// Every other type needs a positive quantity.
		if (ll_num <= 0) {
			throw new ServiceException("10000", "数量{0}  ", "num");
		}
		if (type.equals("4")) {
			if (differs(jsonparam, "points", points * ll_num)) {
				throw new ServiceException("10000", "活动兑券积分不匹配 ");
			}
		} else if (type.equals("5")) {
			if (differs(jsonparam, "amount", cash * ll_num)) {
				throw new ServiceException("10000", "活动买券金额不匹配");
			}
			if (differs(jsonparam, "points", points * ll_num)) {
				throw new ServiceException("10000", "活动买券积分不匹配");
			}
		} else if (type.equals("6") || type.equals("7") || type.equals("8")) {
			// Types 6 to 8 require exchage_mode, spelled as the key is; type 8 also requires
			// amount but never compares it.
			String exchage_mode = getParamWithCheck(jsonparam, "exchage_mode", true, "");
			if (type.equals("8")) {
				getParamWithCheck(jsonparam, "amount", true, "0");
			}
			double sent = getParamWithCheck(jsonparam, "points", true, 0.00);
			// gift points of ll_num units, plus the mailing points when it is mailed (mode 2)
			double need = activity.getGift_points() * ll_num + (exchage_mode.equals("2") ? activity.getMail_points() : 0);
			// The balance check covers only types 6 and 7 in modes 1 to 3. For example,
			// gift_points 100, ll_num 2 and mode 2 with mail_points 10 need 210, so points 200
			// fail; type 8 and other modes are never refused here.
			if (!type.equals("8") && (exchage_mode.equals("1") || exchage_mode.equals("2") || exchage_mode.equals("3")) && sent - need < 0) {
				throw new ServiceException("10000", "兑礼所需积分余额不足，请检查");
			}
		} else {
			// Any other type code, such as 2, is refused.
			throw new ServiceException("10000", "活动类型[{0}]错误", type);
		}
	}
}
