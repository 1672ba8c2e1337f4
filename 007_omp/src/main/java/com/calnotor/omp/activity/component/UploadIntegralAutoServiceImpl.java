/*
 * Audits uploaded receipt bills and awards points for them. billaudit loads a bill by billno. If
 * its payment status is Y, it looks for an already audited and paid bill with the same receipt
 * number, terminal and shop, and stops there if one exists. Otherwise calcpoint asks a remote
 * point service for the points. The bill is then marked audited, with the caller as auditor and
 * the points, and the outcome is reported in a msg field. getpointlist lists a customer's bills
 * for one channel and turns billstatus N into status N.
 */
package com.calnotor.omp.activity.component;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.calnotor.ocp.common.component.BasicComponentService;
import com.calnotor.ocp.common.entity.ServiceResponse;
import com.calnotor.ocp.common.entity.ServiceSession;
import com.calnotor.ocp.common.exception.ServiceException;
import com.calnotor.ocp.common.util.GlobParaEnt;
import com.calnotor.ocp.common.util.RestClientUtils;
import com.calnotor.omd.storage.FMybatisTemplate;
import com.calnotor.omp.activity.entity.UploadIntegralBean;
import com.calnotor.omp.activity.intf.UploadIntegralAutoService;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.mybatis.spring.SqlSessionTemplate;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.util.StringUtils;

@Component("calnotor.omp.activities.uploadintegralAuto")
public class UploadIntegralAutoServiceImpl extends BasicComponentService<UploadIntegralBean> implements UploadIntegralAutoService {
	 @Autowired
		GlobParaEnt globparaent;	
	@Override
	public ServiceResponse billaudit(ServiceSession session, JSONObject jsonparam) throws Exception {
		// Each validation failure returns its own code, 50001, 50003 or 50000, as a failure
		// response instead of throwing.
		if (session == null) {
			return ServiceResponse.buildFailure(session, "50001");
		}
		if (StringUtils.isEmpty(jsonparam)) {
			return ServiceResponse.buildFailure(session, "50003");
		}
		if (StringUtils.isEmpty(jsonparam.get("billno"))) {
			return ServiceResponse.buildFailure(session, "50000", "{0} {1} is empty", "", "billno");
		}
		
		
		SqlSessionTemplate db = getStorageOperations(FMybatisTemplate.class).getSqlSessionTemplate();
		//根据单据号billno查询
		Map map = db.selectOne("selectOrderInfo", jsonparam);
		// If no row exists for billno, the method stops here, before any check or update.
		if (map == null) {
			return ServiceResponse.buildFailure(session, "10000", "{0} is NULL ", "order");
		}
		// Points stay 0 unless the bill's status is Y, so an unpaid bill is still audited, but
		// with zero points.
		double points = 0;
		if(map.get("status").equals("Y"))//支付状态判断
		{
			//流水号term_invoiceno查询库里是否已存在过
			String term_invoiceno = map.get("term_invoiceno") + "";
			String term_no = map.get("term_no") + "";
			String shopcode = map.get("shopcode") + "";
			JSONObject jsonObject = new JSONObject();
			jsonObject.put("term_invoiceno", term_invoiceno);
			// The same named select is run with only term_invoiceno set, to gather the bills
			// recorded under that receipt number.
			List list = db.selectList("selectOrderInfo", jsonObject);
			for (int i = 0; i < list.size(); i++) {
				Map mInfo = (Map)list.get(i);
				String temp = "";
				// A receipt counts as already used only when terminal and shop match too, and that
				// bill is both audited (billstatus Y) and paid (status Y). In that case a success
				// carrying the message is returned and no update happens.
				if((mInfo.get("billstatus").equals("Y"))&& (mInfo.get("term_no").equals(term_no)) && (mInfo.get("shopcode").equals(shopcode)) && (mInfo.get("status").equals("Y")))
				{
					temp = "小票已经参与过积分";
					Map<String, Object> mapa = new HashMap<String, Object>();
					mapa.put("msg", temp);
					return ServiceResponse.buildSuccess(mapa);
				}
			}
			//计算积分
			points=calcpoint(session, map);
			
		}
		//审核
		String id = session.getUser_id()+"";
		String billno = jsonparam.get("billno") + "";
		Map<String,Object> para = new HashMap<String,Object>();
		para.put("billno", billno);
		para.put("auditor", id);
		para.put("billstatus", "Y");
		para.put("points", points);
		// update returns the count of affected rows. Exactly one means the bill was audited; any
		// other count is reported as a failure in msg, while the response itself is still a
		// success.
		int i = db.update("audit_approval_auto", para);
		String msg = "";
		if (i == 1) {
			msg = "审核成功";
		}else {
			msg = "审核失败";
		}
		
		Map<String, Object> mapa = new HashMap<String, Object>();
		mapa.put("msg", msg);
		return ServiceResponse.buildSuccess(mapa);
	}

	@Override
	public ServiceResponse getpointlist(ServiceSession session, JSONObject jsonparam) throws Exception {
		if (session == null)
			return ServiceResponse.buildFailure(session, "10000", "{0} is NULL ", "session");
		
		if (StringUtils.isEmpty(jsonparam)) {
		    return ServiceResponse.buildFailure(session, "10000", "{0} is NULL ", "param");
		}
		if(StringUtils.isEmpty(jsonparam.get("cid"))) {
		    throw new ServiceException("10000", "{0} is NULL ", new Object[] {"cid"});
		}
		if(StringUtils.isEmpty(jsonparam.get("channel_id"))) {
		    throw new ServiceException("10000", "{0} is NULL ", new Object[] {"channel_id"});
		}
		
		SqlSessionTemplate db = getStorageOperations(FMybatisTemplate.class).getSqlSessionTemplate();
		Map<String,Object> para = new HashMap<String,Object>();
		para.put("channel_id", jsonparam.getString("channel_id"));
		para.put("cid", jsonparam.getString("cid"));
		List<UploadIntegralBean> top = db.selectList("getpointlist",para);
		List<Map> list = new ArrayList<Map>();
		// A row with billstatus N is given status N. A row with Y loses billstatus and gets no
		// status set here. Rows with any other value pass through unchanged.
		for (int i = 0; i < top.size(); i++) {
			Map m = (Map) top.get(i);
			m.get("billstatus");
			if(m.get("billstatus").equals("N")){
				m.put("status","N");
				m.remove("billstatus");
			}
			else if(m.get("billstatus").equals("Y")){
				m.remove("billstatus");
			}
			list.add(m);
		}
		
		JSONObject respdata = new JSONObject();
		// total_results is the number of rows returned, because this list is not paged.
		respdata.put("total_results", top.size());
		respdata.put("datalist", list);
		
		return ServiceResponse.buildSuccess(respdata);	
	}
	

	//计算订单积分
	public double calcpoint(ServiceSession session, Map map) throws Exception {

		JSONObject jsonparam = new JSONObject();
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		// order_time is the moment of the audit, not a date taken from the bill.
		String sale_date = sdf.format(new Date());
		String method = "calnotor.omp.self.getpoint";
		
		jsonparam.put("channel_id", "WECHAT");
		jsonparam.put("market", map.get("mktid"));
		jsonparam.put("market_name", map.get("mktid_name"));
		jsonparam.put("merchant_code", map.get("shopcode"));
		jsonparam.put("order_amount", map.get("ought_pay"));
		jsonparam.put("nopoints_amount", map.get("nopoints_amount"));
		// operator comes from the bill row's auditor column, while operator_name comes from the
		// current session.
		jsonparam.put("operator", map.get("auditor"));
		jsonparam.put("operator_name", session.getUser_name());
		jsonparam.put("operator_type", 2);
		jsonparam.put("order_no", map.get("billno"));
		jsonparam.put("order_time", sale_date);
		jsonparam.put("shop_code", map.get("shopcode"));
		jsonparam.put("corpid", map.get("corpid"));
		jsonparam.put("term_no", map.get("term_no"));
		jsonparam.put("term_invoiceno", map.get("term_invoiceno"));
		jsonparam.put("cid", map.get("cid"));
		jsonparam.put("memo", map.get("memo"));

		// The call is routed by the method name. A return code other than success is raised below
		// as a ServiceException that carries that code.
		ServiceResponse resp = RestClientUtils.getRestUtils().sendRequest(session, method, jsonparam.toJSONString());

		JSONArray accntlist = new JSONArray();
		// A failed return code is raised as an error.
		if (resp.getReturncode().equals(ServiceResponse.SUCCESS)) {
			JSONObject jsonout = (JSONObject) resp.getData();
			if (jsonout != null) {
				accntlist = jsonout.getJSONArray("accntlist");
			}
		} else {
			throw new ServiceException(resp.getReturncode(), "{0} failed", new Object[] {method});
		}
		double getpoints = 0;
		// Only the first accntlist entry counts, and its amount is read with 0.00 as the default
		// value. For example, [{amount:12.5},{amount:3}] yields 12.5. If the response data is
		// null, the list stays empty and 0 is returned.
		if (accntlist.size() > 0) {
			JSONObject coupon_gain = accntlist.getJSONObject(0);
			getpoints = getParamWithCheck(coupon_gain, "amount", true, 0.00);
		}
		return getpoints;
	}

}
