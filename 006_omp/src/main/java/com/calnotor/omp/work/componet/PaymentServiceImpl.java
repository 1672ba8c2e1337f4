/*
 * Builds payment bills that settle a tenant's audited, unpaid charge bills, and marks those charge
 * bills paid when the payment is audited. genPayment checks its input and passes it to
 * dogenpayment. dogenpayment stops if the tenant already has an unaudited payment bill, then
 * applies one bill number and writes a detail row per charge bill through drawbilldetail. It then
 * writes the head row through drawbillhead. doBillAudit runs the shared audit first, and only when
 * that returns null does doPaymentAudit flag the charge bills named in the details.
 */
package com.calnotor.omp.work.componet;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.calnotor.ocp.common.billservice.BillAbstractHeadBean;
import com.calnotor.ocp.common.billservice.BillCommonServiceImpl;
import com.calnotor.ocp.common.entity.ServiceResponse;
import com.calnotor.ocp.common.entity.ServiceSession;
import com.calnotor.ocp.common.exception.ServiceException;
import com.calnotor.ocp.common.util.UniqueID;
import com.calnotor.omd.storage.FMybatisTemplate;
import com.calnotor.omp.work.entity.settle.PaymentDetailBean;
import com.calnotor.omp.work.entity.settle.PaymentHeadBean;
import com.calnotor.omp.work.entity.settle.TenasettleHeadBean;
import com.calnotor.omp.work.entity.tenant.TenantBaseBean;
import com.calnotor.omp.work.service.PaymentService;

import java.util.Date;
import java.util.List;

import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.data.mongodb.core.query.Update;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.StringUtils;

@Component("omp.work.payment")
public class PaymentServiceImpl extends BillCommonServiceImpl<PaymentHeadBean> implements PaymentService{
    
    /**
     * Rollback covers checked exceptions too, so a failure in the head step also undoes the detail
     * rows already inserted under this bill number.
     */
    @Transactional(propagation = Propagation.REQUIRED, rollbackFor = Exception.class)
    public ServiceResponse genPayment(ServiceSession session, JSONObject jsonparam) throws Exception {
		// 检查传入的参数
		if (session == null) return ServiceResponse.buildFailure(session, "50001");
		if (StringUtils.isEmpty(jsonparam)) return ServiceResponse.buildFailure(session, "50003");
		// chargebillno must be a JSON array of charge bill numbers, because dogenpayment casts it
		// to JSONArray.
		if(StringUtils.isEmpty(jsonparam.get("ctid"))) return ServiceResponse.buildFailure(session, "50000", "{0} {1} is empty", new Object[] { "", "ctid" });
		if(StringUtils.isEmpty(jsonparam.get("chargebillno"))) return ServiceResponse.buildFailure(session, "50000", "{0} {1} is empty", new Object[] { "", "skdate" });
		JSONArray result = dogenpayment(session, jsonparam);
		return ServiceResponse.buildSuccess(result);
    }
    @Transactional(propagation = Propagation.REQUIRED)
    public JSONArray dogenpayment(ServiceSession session,JSONObject json) throws Exception
    {
        JSONArray json_rerult=new JSONArray();
        try {
        	String ctid=json.get("ctid").toString();//商户编号
        	JSONArray ja_chargebillno=(JSONArray)json.get("chargebillno");//收取单据
        	// An empty array returns null before any bill number is applied, so genPayment reports
        	// success with no data.
        	if(ja_chargebillno.size()<=0) return null;
    		FMybatisTemplate storage = null;
    		storage = (FMybatisTemplate) this.getStorageOperations();
    		// A tenant may have only one open payment bill at a time: billstatus N means not yet
    		// audited, and finding such a bill stops generation.
    		Criteria criteria=Criteria.where("ctid").is(ctid).and("billstatus").is("N");
    		Query query=new Query(criteria);
    		PaymentHeadBean paymentbill=storage.selectOne(query, PaymentHeadBean.class);
    		if(paymentbill!=null) {
    			throw new ServiceException("10000","商户"+ctid+"存在未审核的付款单" + paymentbill.getBillno()+"，请删除后再生成", new Object[] {});
    		}
    		// One bill number is shared by every detail row and the head, and doPaymentAudit later
    		// uses it to find the details.
    		String billno = doApplyBillNo(session.getEnt_id(), "billno", "6006202", null, null); 		
    		//生成明细
    		for(int i=0;i<ja_chargebillno.size();i++)
    		{
    			JSONObject json_row =new JSONObject();
    			// A charge bill that fails a check comes back with recode 1 and a message and is
    			// not inserted. It does not stop the loop, so the result holds one object per
    			// requested bill number.
    			json_row=drawbilldetail(billno, ja_chargebillno.get(i).toString(), ctid, session);
    			json_rerult.add(json_row);
    		}
    		//生成主单
    		JSONObject json_head=drawbillhead(billno, ctid, ja_chargebillno, session);
    		// If no requested charge bill qualifies, drawbillhead answers recode 1, and this throw
    		// rolls back the detail rows as well.
    		if(!json_head.getString("recode").equals("0")) throw new ServiceException("10000",json_head.getString("msg"), new Object[] {});	
    		return json_rerult;
		} catch (Exception e) {
			// Any exception, including the ones thrown above, is wrapped again with code 10000,
			// and only its message is kept.
			throw new ServiceException("10000",e.getMessage(), new Object[] {});
		}

    }
    /**
     * Checks the charge bill in order: it must exist, be audited (billstatus Y) and be unpaid
     * (isfk N). The first check that fails returns recode 1. A bill that passes gets a detail row
     * with its period and with its jsje as fkje.
     */
    public JSONObject drawbilldetail(String billno,String chargebillno,String ctid,ServiceSession session) throws Exception
    {
    	JSONObject json_result=new JSONObject();
    	json_result.put("chargebillno", chargebillno);
		FMybatisTemplate storage = null;
		storage = (FMybatisTemplate) this.getStorageOperations();
		Criteria criteria=Criteria.where("ctid").is(ctid).and("billno").is(chargebillno);
		Query query=new Query(criteria);
		TenasettleHeadBean chargebill=storage.selectOne(query, TenasettleHeadBean.class);
    	if(chargebill==null) {
    		json_result.put("recode", "1");
    		json_result.put("msg","单据["+chargebillno+"]未找到，不能收款!");
    		return json_result;
    	}
    	if(!chargebill.getBillstatus().equals("Y")) {
    		json_result.put("recode", "1");
    		json_result.put("msg","单据["+chargebillno+"]未审核，不能收款!");
    		return json_result;
    	}
    	if(!chargebill.getIsfk().equals("N")) {
    		json_result.put("recode", "1");
    		json_result.put("msg","单据["+chargebillno+"]已付款，不能生成付款单!");
    		return json_result;
    	}
    	List<Long> ids = UniqueID.getUniqueIDArray(1);
    	JSONObject json=new JSONObject();
    	json.put("ph_key", ids.get(0));
    	json.put("ent_id",session.getEnt_id());
    	json.put("ph_timestamp", new Date());
    	json.put("billno", billno);
    	json.put("ctid",ctid);
    	json.put("chargebillno",chargebillno);    	
    	json.put("sdate", chargebill.getSdate());
    	json.put("edate", chargebill.getEdate());
    	json.put("fkje", chargebill.getJsje());
    	storage.insert(json, "paymentdetail");
    	json_result.put("recode", "0");
    	json_result.put("msg","生成付款单"+billno);
    	return json_result;
    	
    }
    /**
     * Writes the head with billstatus N and the session user as inputer and last modifier. The
     * head's period runs from the earliest start to the latest end of the qualifying charge bills,
     * and fkje is the sum of their jsje. For example, periods from day 5 to 20 and day 1 to 12,
     * with amounts 100 and 50, give a head from day 1 to 20 with fkje 150.
     */
    public JSONObject drawbillhead(String billno,String ctid,JSONArray chargebillno,ServiceSession session) throws Exception{
    	JSONObject json_result=new JSONObject();
		FMybatisTemplate storage = null;
		storage = (FMybatisTemplate) this.getStorageOperations();
    	List<Long> ids = UniqueID.getUniqueIDArray(1);
    	JSONObject json=new JSONObject();
    	json.put("billno", billno);
    	json.put("ph_key", ids.get(0));
    	json.put("ent_id",session.getEnt_id());
    	json.put("ph_timestamp", new Date());
    	json.put("billsgno",billno);
    	json.put("billmoduleid","6006202");
    	json.put("billstatus", "N");
    	json.put("inputer", session.getUser_id());
    	json.put("inputer_name",session.getUser_name());
    	json.put("inputdate",new Date());
    	json.put("lastmodby", session.getUser_id());
    	json.put("lastmodby_name", session.getUser_name());
    	json.put("ctid",ctid);
    	TenantBaseBean tenantBase=new TenantBaseBean();
    	// The tenant is found by billno equal to ctid. If found, ctid_name becomes "[ctid]"
    	// followed by the tenant name; if not, ctid_name is left out.
    	Criteria criteria=Criteria.where("ent_id").is(session.getEnt_id()).and("billno").is(ctid);
    	Query query=new Query(criteria);
    	tenantBase=storage.selectOne(query, TenantBaseBean.class);
    	if(tenantBase!=null) {
    		json.put("ctid_name","["+ctid+"]"+tenantBase.getTid_name());
    	}
    	criteria=Criteria.where("ent_id").is(session.getEnt_id()).and("ctid").is(ctid)
    			.and("billno").in(chargebillno).and("billstatus").is("Y").and("isfk").is("N");
    	query=new Query(criteria);
    	List<TenasettleHeadBean> tensettlelist=storage.select(query, TenasettleHeadBean.class);
    	Date sdate=null;
    	Date edate=null;
    	Double fkje=0.0;
    	// Nothing is inserted when no bill qualifies.
    	if(tensettlelist.size()<=0) {
    		json_result.put("recode", "1");
    		json_result.put("msg","不存在待付款的单据!");
    		return json_result;
    	}
    	for(int i=0;i<tensettlelist.size();i++) {
    		if(i==0) {    		
    			sdate=tensettlelist.get(i).getSdate();
    			edate=tensettlelist.get(i).getEdate();
    		}else {
    			if(sdate.getTime()> tensettlelist.get(i).getSdate().getTime())
    				sdate=tensettlelist.get(i).getSdate();
    			if(edate.getTime()< tensettlelist.get(i).getEdate().getTime())
    				edate=tensettlelist.get(i).getEdate();
    		}
    		fkje+=tensettlelist.get(i).getJsje();
    	}

    	json.put("sdate", sdate);
    	json.put("edate", edate);
    	json.put("fkje", fkje);
    	storage.insert(json, "paymenthead");
    	json_result.put("recode", "0");
    	return json_result;
    }
    @Override
    @Transactional(propagation = Propagation.REQUIRED)
	public Object doBillAudit(BillAbstractHeadBean bill, ServiceSession session, boolean force) throws Exception
	{
		//调用公共审核，返回非空时直接返回
		Object auditdata=super.doBillAudit(bill,session,force);
		// A non-null result from the shared audit is returned unchanged, and the charge bills stay
		// unmarked.
		if(auditdata!=null) {
			return auditdata;
		}
		doPaymentAudit(bill,session);
		return auditdata;
	}
    
	/**
	 * Sets isfk to Y on each charge bill named in the payment's detail rows, which keeps those
	 * bills out of later generation. An empty detail list changes nothing.
	 */
	public void doPaymentAudit(BillAbstractHeadBean bill, ServiceSession session) throws Exception
	{
		FMybatisTemplate storage = null;
		storage = (FMybatisTemplate) this.getStorageOperations();
		Criteria criteria=Criteria.where("ent_id").is(session.getEnt_id()).and("billno").is(bill.getBillno());
		Query query=new Query(criteria);
		List<PaymentDetailBean> paymetdet=storage.select(query, PaymentDetailBean.class);
		if(paymetdet.size()>0) {
			for(int i=0;i<paymetdet.size();i++) {
				criteria=Criteria.where("ent_id").is(session.getEnt_id()).and("billno").is(paymetdet.get(i).getChargebillno());
				Query updatequery=new Query(criteria);
				Update update=new Update();
				update.set("isfk","Y");
				storage.update(updatequery, update, TenasettleHeadBean.class);
			}
		}
	}

}
