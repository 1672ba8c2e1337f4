/*
 * Acts as a thin layer over MembershipBuyService for membership purchases. Each delegated call
 * must return code "0"; any other code raises a ServiceException with code 50000 whose message is
 * the response data. doneorder chains order submission and order completion inside one
 * transaction. searchBmemberByBillno gathers related range, equity, grade and award records with
 * four independent searches.
 */
package com.calnotor.ocm.membership.component;

import com.alibaba.fastjson.JSONObject;
import com.calnotor.ocm.membership.entity.MembershipBaseRange;
import com.calnotor.ocm.membership.entity.MembershipBasetypeGrade;
import com.calnotor.ocm.membership.entity.MembershipBuyRulesAwardBean;
import com.calnotor.ocm.membership.entity.MembershipEquityBean;
import com.calnotor.ocm.membership.intf.MembershipBuyService;
import com.calnotor.ocm.membership.intf.MembershipPurchaseService;
import com.calnotor.ocm.membership.service.MSBuyService;
import com.calnotor.ocm.membership.service.MembershipTagsService;
import com.calnotor.ocp.common.component.BasicComponent;
import com.calnotor.ocp.common.entity.ServiceResponse;
import com.calnotor.ocp.common.entity.ServiceSession;
import com.calnotor.ocp.common.exception.ServiceException;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

public class MembershipPurchaseServiceImpl  extends BasicComponent implements MembershipPurchaseService {
	
	/**
	 * These are the fixed payment code, payment name and out_trade_no sent with every completed
	 * order. NORMAL_RETURN is the return code treated as success.
	 */
	private static final String PAY_CODE = "01";
	private static final String PAY_NAME = "RMB";
	private static final String OUT_TRADE_NO = "01";
	private static final String NORMAL_RETURN = "0";

	@Autowired
	private MSBuyService msBuyService;
	
	@Autowired
	private MembershipTagsService membershipTagsService;
	
	@Autowired
	private MembershipBuyService membershipBuyService;

	@Override
	public ServiceResponse getrule(ServiceSession session, JSONObject jsonparam) throws Exception {
		ServiceResponse getrule = membershipBuyService.getrule(session, jsonparam);
		
		// On success the data is cast to JSONObject and wrapped in a new success response.
		if(!NORMAL_RETURN.equals(getrule.getReturncode()))
			throw new ServiceException("50000", getrule.getData().toString());
		
		JSONObject result = (JSONObject)getrule.getData();
		
		return ServiceResponse.buildSuccess(result);
	}

	/**
	 * This runs in a transaction that is rolled back on any Exception, including a failed return
	 * code from submitorder.
	 */
	@Transactional(propagation = Propagation.REQUIRED, rollbackFor = Exception.class)
	@Override
	public ServiceResponse doneorder(ServiceSession session, JSONObject jsonparam) throws Exception {
		
		ServiceResponse suborder = membershipBuyService.submitorder(session, jsonparam);
		if(!NORMAL_RETURN.equals(suborder.getReturncode()))
			throw new ServiceException("50000", suborder.getData().toString());
		
		JSONObject sub = (JSONObject)suborder.getData();
		
		JSONObject doneorder = new JSONObject();
		// The order number comes from the data returned by submitorder; channel_id is taken from
		// the request.
		doneorder.put("order_no", sub.get("order_no"));
		doneorder.put("channel_id", jsonparam.get("channel_id"));
		doneorder.put("paycode", PAY_CODE);
		doneorder.put("payname", PAY_NAME);
		doneorder.put("out_trade_no", OUT_TRADE_NO);
		// total_fee is ori_price times 100 as a double, so 12.5 becomes 1250.0; a missing
		// ori_price gives 0.
		doneorder.put("total_fee", jsonparam.getDoubleValue("ori_price") * 100);
		
		// The return code of orderdone is not checked here; its whole ServiceResponse becomes the
		// data of the success response.
		ServiceResponse result = membershipBuyService.orderdone(session, doneorder);
		
		return ServiceResponse.buildSuccess(result);
	}


	@Override
	public ServiceResponse cancelorder(ServiceSession session, JSONObject jsonparam) throws Exception {
		ServiceResponse cancelorder = membershipBuyService.cancelorder(session, jsonparam);
		
		if(!NORMAL_RETURN.equals(cancelorder.getReturncode()))
			throw new ServiceException("50000", cancelorder.getData().toString());
		
		JSONObject result = (JSONObject)cancelorder.getData();
		
		return ServiceResponse.buildSuccess(result);
	}


	@Override
	public ServiceResponse getorderlist(ServiceSession session, JSONObject jsonparam) throws Exception {
		// cid must be present and must not be the empty string; a null value passes this check.
		if(!jsonparam.containsKey("cid") || "".equals(jsonparam.get("cid")))
			throw new ServiceException("50000", "cid不能为空");
		
		ServiceResponse orderlist = membershipBuyService.getorderlist(session, jsonparam);
		
		if(!NORMAL_RETURN.equals(orderlist.getReturncode()))
			throw new ServiceException("50000", orderlist.getData().toString());
		
		JSONObject result = (JSONObject)orderlist.getData();
		
		return ServiceResponse.buildSuccess(result);
	}

	/**
	 * Each search uses its own criteria: basecode selects ranges, code selects both equities
	 * (matched as equity_code) and basetype grades, and billno selects award rules. The four lists
	 * are returned under separate keys.
	 */
	public ServiceResponse searchBmemberByBillno(ServiceSession session,JSONObject jsonparam)throws Exception{
		JSONObject result = new JSONObject();
		JSONObject bill = new JSONObject();
		bill.put("billno",jsonparam.get("billno"));
		JSONObject basebt = new JSONObject();
		basebt.put("code",jsonparam.get("code"));
		JSONObject basecode = new JSONObject();
		basecode.put("basecode",jsonparam.get("basecode"));
		JSONObject equity = new JSONObject();
		equity.put("equity_code",jsonparam.get("code"));
		List<MembershipBaseRange> membershipBaseRanges = doSearch(basecode,MembershipBaseRange.class,null);
		List<MembershipEquityBean> membershipEquitys = doSearch(equity,MembershipEquityBean.class,null);
		List<MembershipBasetypeGrade> membershipBasetypeGrades = doSearch(basebt,MembershipBasetypeGrade.class,null);
		List<MembershipBuyRulesAwardBean> membershipBuyRulesAwards = doSearch(bill,MembershipBuyRulesAwardBean.class,null);
		result.put("membershipBaseRanges",membershipBaseRanges);
		result.put("membershipEquitys",membershipEquitys);
		result.put("membershipBuyRulesAwards",membershipBuyRulesAwards);
		result.put("membershipBasetypeGrades",membershipBasetypeGrades);
		return ServiceResponse.buildSuccess(result);
	}

}
