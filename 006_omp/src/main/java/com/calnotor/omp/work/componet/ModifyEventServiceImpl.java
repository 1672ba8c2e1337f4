/*
 * Bill service for modify-event bills. doBillAudit runs the base audit and, only when that returns
 * null, stores a fresh event number in the header's PromNo. importexcel reads uploaded Excel files
 * into rows, deletes the bill's existing details and rebuilds them through checkCommon_GoodsImport
 * inside a transaction it starts itself, then commits or rolls back depending on failed rows and
 * the "ET" parameter. checkCommon_GoodsImport loads the bill header, converts it to the pop-event
 * form the GoodsService checker works with, and turns the accepted rows back into modify-event
 * details for a batch insert.
 */
package com.calnotor.omp.work.componet;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.calnotor.ocp.common.billservice.BillAbstractHeadBean;
import com.calnotor.ocp.common.billservice.BillCommonServiceImpl;
import com.calnotor.ocp.common.entity.FileImportObject;
import com.calnotor.ocp.common.entity.ServiceSession;
import com.calnotor.ocp.common.util.ExcelUtils;
import com.calnotor.ocp.common.util.PrecisionUtils;
import com.calnotor.ocp.common.util.SpringBeanFactory;
import com.calnotor.omd.storage.FStorageOperations;
import com.calnotor.omp.work.componet.popmodel.EventIdSrv;
import com.calnotor.omp.work.entity.dict.ManaparaBean;
import com.calnotor.omp.work.entity.event.ModifyEventDetailBean;
import com.calnotor.omp.work.entity.event.ModifyEventHeadBean;
import com.calnotor.omp.work.entity.event.PopEventDetailBean;
import com.calnotor.omp.work.entity.event.PopEventHeadBean;
import com.calnotor.omp.work.service.ModifyeventService;
import com.calnotor.omp.work.utils.GoodsService;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.data.mongodb.core.query.Update;
import org.springframework.jdbc.datasource.DataSourceTransactionManager;
import org.springframework.stereotype.Component;
import org.springframework.transaction.TransactionDefinition;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.transaction.support.DefaultTransactionDefinition;
import org.springframework.util.StringUtils;

@Component("omp.work.modify")
public class ModifyEventServiceImpl extends BillCommonServiceImpl<ModifyEventHeadBean> implements ModifyeventService{
	/**
	 * Source of event numbers, read through getEventId.
	 */
	@Autowired
	private EventIdSrv eventidsrv;
	
	public EventIdSrv getEventidsrv() {
		return eventidsrv;
	}

	public void setEventidsrv(EventIdSrv eventidsrv) {
		this.eventidsrv = eventidsrv;
	}
	public long getEventId(long ent_id) {
		return eventidsrv.getEventId(ent_id);
	}
	
	@Override
	@Transactional(propagation=Propagation.REQUIRED)
	public Object doBillAudit(BillAbstractHeadBean bill,ServiceSession session,boolean force) throws Exception {
		// A non-null result from the base audit is returned at once and no event number is
		// assigned.
		Object auditdata = super.doBillAudit(bill, session, force);
		if(auditdata != null)
			return auditdata;
		
		FStorageOperations storage = null;
		try {
			storage = this.getStorageOperations();
			// The header is matched by the bill's ent_id and billno, but the number is drawn with
			// the session's ent_id.
			Criteria criteria = Criteria.where("ent_id").is(bill.getEnt_id()).and("billno").is(bill.getBillno());
			Query query = new Query(criteria);
			Update upt=new Update();

			upt.set("PromNo", this.getEventId(session.getEnt_id()));
			storage.update(query, upt, ModifyEventHeadBean.class);
		} finally {
			// Storage is released in finally, whether or not the update throws.
			if(storage!=null)
				storage.destroy();
		}
		
		return auditdata;
	}
	
	@Transactional(propagation = Propagation.REQUIRED)
	public Object importexcel(ServiceSession session, String param, List<FileImportObject> list) throws Exception {
		long starttime = System.currentTimeMillis();
		getLogger().info("import start: "+starttime);
		
		// 解析参数,获取到Excel各字段序号和配置
		String outkey = "exceldata";
		String fields=null;
		String setmode="";
		String billno = "";
		String billmoduleid = "";
		long maxrow = -1L;
		// Each of the five keys is read through toString, so param must carry all of them; an
		// empty value keeps the default above.
		if (!StringUtils.isEmpty(param)) {
			JSONObject json = JSON.parseObject(param);
			if (!StringUtils.isEmpty(json.get("outkey").toString())) {
				outkey = json.getString("outkey");
			}
			if (!StringUtils.isEmpty(json.get("fields").toString())) {
				fields = json.getString("fields");
			}
			if (!StringUtils.isEmpty(json.get("maxrow").toString())) {
				// maxrow goes to ExcelUtils and stays -1 when not given.
				maxrow = Long.parseLong(json.get("maxrow").toString());
			}
			if (!StringUtils.isEmpty(json.get("billno").toString())) {
				billno = json.getString("billno");
			}
			if (!StringUtils.isEmpty(json.get("billmoduleid").toString())) {
				billmoduleid = json.getString("billmoduleid");
			}
		}
		// Renaming the mfid column to mktid lets GoodsService read the store code;
		// checkCommon_GoodsImport copies mktid back into mfid.
		fields = fields.replaceAll("mfid", "mktid");
		getLogger().info("import start: "+starttime+" billno:"+billno+ " billtype:"+"popevent");
		
		// 开始解析Excel
		JSONArray errarray = new JSONArray();
		JSONArray successList = new JSONArray();
		JSONArray ary = null;
		JSONArray array = null;
		for (FileImportObject fio : list) {
			// The extension is checked case-insensitively; any file not ending in .xlsx is parsed
			// as .xls.
			if (fio.getFilename().toLowerCase().endsWith(".xlsx")) {
				ary = ExcelUtils.XLSXtoJSONArray(fio.getStream(), fields, maxrow);
			} else 
				ary = ExcelUtils.XLStoJSONArray(fio.getStream(), fields, maxrow);

			// Rows of every file are concatenated, reusing the first file's array.
			if (array != null)
				array.addAll(ary);
			else
				array = ary;
		}

		DataSourceTransactionManager tran = SpringBeanFactory.getBean("transactionManager", DataSourceTransactionManager.class);
		DefaultTransactionDefinition def = new DefaultTransactionDefinition();
		// REQUIRES_NEW gives the import its own transaction, ended below by exactly one commit or
		// rollback.
		def.setPropagationBehavior(TransactionDefinition.PROPAGATION_REQUIRES_NEW);
		TransactionStatus status = tran.getTransaction(def); // 获得事务状态
		Integer total_success = 0;
		Integer total_failed = 0;
		try {
		Criteria criteria_det = Criteria.where("ent_id").is(session.getEnt_id()).and("billno").is(billno);
		Query query_det = new Query(criteria_det);
		// Existing details of the bill are deleted first, so an import replaces the detail list
		// instead of appending to it.
		getStorageOperations().delete(query_det, ModifyEventDetailBean.class);

		total_success = checkCommon_GoodsImport(session,array,billno,billmoduleid,errarray,successList,null);
		} catch (Exception e) {
			// Any failure in the delete or the rebuild rolls back and rethrows, so no summary is
			// returned.
			tran.rollback(status);
			throw e;
		}
		
		long xlstime = System.currentTimeMillis() - starttime;
		getLogger().info("import end  : "+starttime+" excel: "+xlstime+" ms");
		
		// total_success comes from the accepted rows; successList size is used only when that
		// count is zero.
		if (successList != null && total_success == 0)
			total_success = successList.size();
		if (errarray != null)
			total_failed = errarray.size();
		if (total_success > 0) {
			
		}

		// 若有错误，判断是否回滚开关是否打开
		if (total_failed > 0) {
			ManaparaServiceImpl ms = new ManaparaServiceImpl();
			com.calnotor.omp.work.entity.dict.ManaparaBean mp = ms.fgetmanapara("ET", session.getEnt_id());
			if (mp == null) {
				tran.commit(status);
			} else {
				if (mp.getMpvalue().equalsIgnoreCase("N"))
					tran.rollback(status);
				else 
					tran.commit(status);
			}
		} else
			tran.commit(status);
		
		// Example: xlstime 1200 ms and endtime 1500 ms report 0.3 s for the time after the rebuild
		// and 1.5 s in total.
		long endtime = System.currentTimeMillis() - starttime;
        getLogger().info("import end  : "+starttime+" elapsed: "+endtime+" ms");

		StringBuffer sb = new StringBuffer();
        sb.append("导入数据合计" + (total_success+total_failed) + "条,正确" + total_success + "条，错误的" + total_failed + "条,<br>");
        sb.append("主档查询耗时: " + PrecisionUtils.doubleConvert((endtime-xlstime)/1000.0,3) + " s  ");
        sb.append("总耗时: " + PrecisionUtils.doubleConvert( endtime/1000.0,3) + " s");
        
        JSONObject json = new JSONObject();
        json.put("elapsed", sb.toString());
        json.put("billno", billno);
        json.put("errtotal", total_failed);
        json.put("errarray", errarray);
        // returncode is 0 even when rows failed; callers read errtotal and errarray.
        json.put("returncode", 0);
        
        return json;
	}
	
	/**
	 * 检查数据（基本信息和商品），并转换,装配表头与明细表
	 * @param session
	 * @param ary
	 * @param billno
	 * @param billmoduleid
	 * @param errarray
	 * @param successList
	 * @param impconfig
	 * @return
	 * @throws Exception
	 */
	private Integer checkCommon_GoodsImport(ServiceSession session,JSONArray ary,String billno,String billmoduleid,
			JSONArray errarray, JSONArray successList,JSONObject impconfig) throws Exception {

		// 从service中获取表头
		JSONObject json = new JSONObject();
		json.put("billno", billno);
		// The header is looked up by billno alone.
		ModifyEventHeadBean bh = this.doSearchOne(json, ModifyEventHeadBean.class);
		JSONObject jsonBh = (JSONObject) JSONObject.toJSON(bh);
		// Copying through JSON matches fields by name, turning the modify header into the
		// pop-event header that mappingGoods takes.
		PopEventHeadBean popbh = JSONObject.toJavaObject(jsonBh, PopEventHeadBean.class);
		GoodsService gs = GoodsService.getCheckObj(billmoduleid);
		// Rejected rows go into errarray; rtn holds only accepted rows.
		List<PopEventDetailBean> rtn = gs.mappingGoods(session, popbh, ary, errarray, impconfig);
		List<ModifyEventDetailBean> dets  = new ArrayList<ModifyEventDetailBean>();
		for(int i=0;i<rtn.size();i++){
			PopEventDetailBean rowdet = rtn.get(i);
			JSONObject ext = rowdet.getExtdet();
			JSONObject jsonrow = (JSONObject) JSONObject.toJSON(rowdet);
			// Extension fields are merged over the row's own fields, so they win on a shared key.
			jsonrow.putAll(ext);
			ModifyEventDetailBean det = JSONObject.toJavaObject(jsonrow, ModifyEventDetailBean.class);
			det.setMfid(rowdet.getMktid());
			det.setMfid_name(rowdet.getMktid_name());
			// newjj becomes now_purchase and oldjj becomes purchase.
			det.setNow_purchase(rowdet.getNewjj());
			det.setSupid(rowdet.getSupid());
			det.setOriginal_price(rowdet.getOriginal_price());
			det.setPurchase(rowdet.getOldjj());
			dets.add(det);
		}
		// Every detail is inserted in one batch, and the count of accepted rows is returned.
		gs.batchIns(ModifyEventDetailBean.class, dets);
		return rtn.size();
	}
}
