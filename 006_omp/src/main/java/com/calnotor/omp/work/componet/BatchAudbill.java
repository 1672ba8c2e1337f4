/*
 * Force-audits imported bills in bulk. impPopEventAudit selects imported promotion-event bill
 * numbers in four passes by exec type and hands each pass to the transactional list method, which
 * audits the bills one by one through the single-bill method under a fixed system session. Calls
 * go through the Spring bean impBatchAudbill rather than this, so the transaction annotation takes
 * effect. The first failing pass stops the later ones, and its message is reported inside a
 * success response.
 */
package com.calnotor.omp.work.componet;

import com.alibaba.fastjson.JSONObject;
import com.calnotor.ocp.common.billservice.BillCommonServiceImpl;
import com.calnotor.ocp.common.entity.ServiceResponse;
import com.calnotor.ocp.common.entity.ServiceSession;
import com.calnotor.ocp.common.util.SpringBeanFactory;
import com.calnotor.omd.storage.FMybatisTemplate;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.ibatis.session.RowBounds;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

public class BatchAudbill {

	/**
	 * Looks up the bill service registered under the name obj and audits one bill with force set
	 * to true, using a synthetic session with enterprise and user id 0; the returned response is
	 * discarded, so only an exception signals failure.
	 */
	public void batchBillAudit(String obj,String billno) throws Exception{
		BillCommonServiceImpl bill=SpringBeanFactory.getBean(obj, BillCommonServiceImpl.class);
		ServiceSession session=new ServiceSession();
		session.setEnt_id(0);
		session.setUser_id(0);
		session.setUser_code("imp");
		session.setUser_name("数据迁移");
		JSONObject json=new JSONObject();
		json.put("billno", billno);
		json.put("force", "true");
		bill.billaudit(session, json);
		
	}
	/**
	 * With REQUIRED propagation, all bills in the list share one transaction, which rolls back on
	 * any Exception.
	 */
	@Transactional(propagation = Propagation.REQUIRED, rollbackFor = Exception.class)
	public void batchBillAudit(List<Map<String,String>>  listbillno,String obj) throws Exception{
		// Each per-bill call goes through the Spring-managed bean rather than a direct this-call.
		BatchAudbill b=SpringBeanFactory.getBean("impBatchAudbill",BatchAudbill.class);
		for(Map<String,String> map:listbillno){
			System.out.println("*********"+map.get("billno")+"*********");
			b.batchBillAudit(obj,map.get("billno"));
		}
	}
	
	public ServiceResponse impPopEventAudit(ServiceSession session,JSONObject jsonparam){
		boolean flag=true;
		String errmsg=null;
		long time = System.currentTimeMillis(); //开始时间
	    
		Map<String,String> para=new HashMap<String,String>();
		para.put("mkt", jsonparam.getString("mkt"));
		para.put("inputer", jsonparam.getString("inputer"));
    	// A default RowBounds sets no offset or row limit, so every matching row is returned.
    	RowBounds rowBounds = new RowBounds();
    	BatchAudbill self=SpringBeanFactory.getBean("impBatchAudbill",BatchAudbill.class);
		// flag starts true, so pass a always runs; each later pass runs only if every earlier one
		// succeeded.
		if(flag)
		{
			para.put("exectype","a");
			List<Map<String,String>> rtn=SpringBeanFactory.getBean("StorageOperation",FMybatisTemplate.class).getSqlSessionTemplate()
	    			.selectList("sel_imppopevent4audit",para,rowBounds);
			try {
				self.batchBillAudit(rtn,"omp.work.event");
			} catch (Exception e) {
				flag=false;
				errmsg=e.getMessage();
			}
		}
	    if(flag)
		{
	    	para.put("exectype","b");
			List<Map<String,String>> rtn=SpringBeanFactory.getBean("StorageOperation",FMybatisTemplate.class).getSqlSessionTemplate()
	    			.selectList("sel_imppopevent4audit",para,rowBounds);
			try {
				self.batchBillAudit(rtn,"omp.work.event");
			} catch (Exception e) {
				flag=false;
				errmsg=e.getMessage();
			}
		}
	    if(flag)
		{
	    	para.put("exectype","c");
			List<Map<String,String>> rtn=SpringBeanFactory.getBean("StorageOperation",FMybatisTemplate.class).getSqlSessionTemplate()
	    			.selectList("sel_imppopevent4audit",para,rowBounds);
			try {
				self.batchBillAudit(rtn,"omp.work.event");
			} catch (Exception e) {
				flag=false;
				errmsg=e.getMessage();
			}
		}
	    if(flag)
		{
	    	para.put("exectype","d");
			List<Map<String,String>> rtn=SpringBeanFactory.getBean("StorageOperation",FMybatisTemplate.class).getSqlSessionTemplate()
	    			.selectList("sel_imppopevent4audit",para,rowBounds);
			try {
				self.batchBillAudit(rtn,"omp.work.event");
			} catch (Exception e) {
				flag=false;
				errmsg=e.getMessage();
			}
		}
	    long elapsedtime = System.currentTimeMillis() - time;
        JSONObject json=new JSONObject();
        json.put("elapsed", elapsedtime);
        // The response is a success even when a pass failed; callers detect the failure through
        // errmsg.
        if(!flag)
        {
        	json.put("errmsg",errmsg);
        }
    	return ServiceResponse.buildSuccess(json);
		
	}

}
