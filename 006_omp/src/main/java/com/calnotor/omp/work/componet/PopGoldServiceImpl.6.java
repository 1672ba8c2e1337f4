package com.calnotor.omp.work.componet;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.calnotor.ocp.common.billservice.BillAbstractHeadBean;
import com.calnotor.ocp.common.billservice.BillCommonServiceImpl;
import com.calnotor.ocp.common.billservice.BillOperLogService;
import com.calnotor.ocp.common.entity.AbstractEntityBean;
import com.calnotor.ocp.common.entity.ServiceResponse;
import com.calnotor.ocp.common.entity.ServiceSession;
import com.calnotor.ocp.common.exception.ServiceException;
import com.calnotor.ocp.common.util.SpringBeanFactory;
import com.calnotor.ocp.common.util.StorageUtils;
import com.calnotor.ocp.common.util.UniqueID;
import com.calnotor.ocp.common.util.Utils;
import com.calnotor.omd.storage.FMybatisTemplate;
import com.calnotor.omd.storage.FStorageOperations;
import com.calnotor.omp.work.componet.popmodel.PopEventConvertModel;
import com.calnotor.omp.work.entity.common.ImpErrLogBean;
import com.calnotor.omp.work.entity.event.ModifyEventDetailBean;
import com.calnotor.omp.work.entity.event.PopEventDetailBean;
import com.calnotor.omp.work.entity.event.PopEventHeadBean;
import com.calnotor.omp.work.entity.event.PopEventRuleBean;
import com.calnotor.omp.work.entity.event.PopGoldHeadBean;
import com.calnotor.omp.work.entity.popmodel.EvtMainBean;
import com.calnotor.omp.work.entity.popmodel.EvtScopeItemBean;
import com.calnotor.omp.work.entity.rule.PopRuleHeadBean;
import com.calnotor.omp.work.service.PopGoldService;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.data.mongodb.core.query.Update;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.StringUtils;

@Component("omp.work.goldpro")
public class PopGoldServiceImpl extends BillCommonServiceImpl<PopGoldHeadBean> implements PopGoldService {


	@Autowired
	private BillOperLogService operlog ;
	
	@Transactional(propagation = Propagation.REQUIRED)
	public void doDelay(PopEventHeadBean bill , ServiceSession session , String edate , String adjmemo) throws Exception{
		// checkBillStatus returns the stored bill, and its status is checked rather than the
		// caller's copy. Only bills with status "Y" (approved) may be extended.
		BillAbstractHeadBean oribill = checkBillStatus(bill);
		if(!"Y".equalsIgnoreCase(oribill.getBillstatus())){
			throw new ServiceException("10000", "[{0}]单据不是已审核单据,不能延期!",new Object[]{oribill.getBillno()}) ;
		}
		FStorageOperations storage = null ;
		try{
			storage = this.getStorageOperations();
			// The timestamp comes from the database clock, so every scope and main row touched
			// below gets the same tmdd value regardless of the app server's clock.
			Map<String, Object> utcmap=((FMybatisTemplate)storage).getSqlSessionTemplate().selectOne("mybatis.sql.select_UNIX_TIMESTAMP");
			long utctime = Long.parseLong(utcmap.get("utctime").toString());
			
			//单据头表
			Criteria criteria = Criteria.where("ent_id").is(bill.getEnt_id())
					.and("billno").is(bill.getBillno()) ;
			
			Query query = new Query(criteria) ;
			
			Update upt = new Update() ;
			
			upt.set("edate",bill.getEdate()) ;
			upt.set("ph_timestamp", bill.getPh_timestamp()) ;
			upt.set("lastmodby", bill.getLastmodby()) ;
			upt.set("lastmodby_name", bill.getLastmodby_name()) ;
			
			storage.update(query, upt , PopEventHeadBean.class) ;
			
			//作用范围表
			SimpleDateFormat datefmt = new SimpleDateFormat("yyyy-MM-dd") ;
			
			// Scope rows link to the bill through billid, which holds the bill number, not through
			// billno.
			criteria = Criteria.where("ent_id").is(bill.getEnt_id())
					.and("billid").is(bill.getBillno()) ;
			
			query = new Query(criteria) ;
			
			upt = new Update() ;
			
			upt.set("tmdd", utctime) ;
			// end_date is stored as a yyyy-MM-dd string, so an edate of 2024-03-31 18:00 is saved
			// as "2024-03-31" and the time part is dropped.
			upt.set("end_date", datefmt.format(bill.getEdate())) ;
			
			storage.update(query, upt , EvtScopeItemBean.class) ;
			
			// The same query and update are reused, so the main rows get the same tmdd and
			// end_date as the scope rows.
			storage.update(query, upt , EvtMainBean.class) ;
			
			// Coupon expiry follows the bill only for these three modules, and only when the bill
			// has a coupon type set.
			if("6002201".equals(oribill.getBillmoduleid()) || 
				"6002206".equals(oribill.getBillmoduleid()) || 
				"6002208".equals(oribill.getBillmoduleid())){
				
				PopEventHeadBean head = (PopEventHeadBean) oribill ;
				
				//优惠券
				if(!StringUtils.isEmpty(head.getZkqtype())){
					criteria = Criteria.where("ent_id").is(head.getEnt_id())
							.and("billno").is(head.getBillno())
							.and("type_id").is(head.getZkqtype()) ;
					
					query = new Query(criteria) ;
					
					upt = new Update() ;
					
					upt.set("exp_date", bill.getEdate()) ;
					upt.set("act_before", bill.getEdate()) ;
					
					// Coupons are matched by issuing bill number and coupon type. Both the expiry
					// and the act_before limit move to the new end date.
					storage.update(query, upt , "accnt_coupon") ;
					
					// Only batches that still have a balance get the new expiry. Used-up batches
					// keep their old date.
					criteria = Criteria.where("ent_id").is(head.getEnt_id())
							.and("src_workno").is(head.getBillno())
							.and("type_id").is(head.getZkqtype())
							.and("balance").gt(0) ;
					
					query = new Query(criteria) ;
					
					upt = new Update() ;
					
					upt.set("exp_date", bill.getEdate()) ;
					
					storage.update(query, upt , "accnt_batch") ;
				}
			}
			
			// For this module the coupons may belong to linked rule bills of module 6001203. Each
			// rule bill's coupons and open batches are extended the same way as the bill's own.
			if("6002201".equals(oribill.getBillmoduleid())){
				
				criteria = Criteria.where("ent_id").is(bill.getEnt_id())
						.and("billno").is(bill.getBillno())
						.and("poprulemoduleid").is("6001203") ;
				
				query = new Query(criteria) ;
				
				List<PopEventRuleBean> list = (List<PopEventRuleBean>) storage.select(query, PopEventRuleBean.class);
				
				if(list != null){
					for(PopEventRuleBean rule : list){
						criteria = Criteria.where("ent_id").is(bill.getEnt_id())
								.and("billno").is(rule.getPoprulebillno()) ;
						
						query = new Query(criteria) ;
						
						// The rule head is looked up by the rule bill number stored on the event
						// rule row.
						PopRuleHeadBean head = (PopRuleHeadBean) storage.selectOne(query, PopRuleHeadBean.class);
						
						if(!StringUtils.isEmpty(head.getZkqtype())){
							criteria = Criteria.where("ent_id").is(head.getEnt_id())
									.and("billno").is(head.getBillno())
									.and("type_id").is(head.getZkqtype()) ;
							
							query = new Query(criteria) ;
							
							upt = new Update() ;
							
							upt.set("exp_date", bill.getEdate()) ;
							upt.set("act_before", bill.getEdate()) ;
							
							storage.update(query, upt , "accnt_coupon") ;
							
							criteria = Criteria.where("ent_id").is(head.getEnt_id())
									.and("src_workno").is(head.getBillno())
									.and("type_id").is(head.getZkqtype())
									.and("balance").gt(0) ;
							
							query = new Query(criteria) ;
							
							upt = new Update() ;
							
							upt.set("exp_date", bill.getEdate()) ;
							
							storage.update(query, upt , "accnt_batch") ;
						}
					}
				}
			}
			
			// The old end date in the log text is the edate argument from the caller, not a value
			// read here.
			operlog.log(session.getEnt_id(), oribill.getLastmodby() ,oribill.getLastmodby_name(), oribill.getBillmoduleid(), oribill.getBillno(), 
					"活动有效期调整", "单据原有效期:"+edate+"，调整后有效期:"+datefmt.format(bill.getEdate())+"，调整原因:"+adjmemo+"");
		}finally{
			// The storage handle is released even when an update throws.
			if(storage != null){
				storage.destroy();
			}
		}
	}
	
	@Override
	@Transactional(propagation = Propagation.REQUIRED)
	public ServiceResponse receive(ServiceSession session , JSONObject jsonparam) throws Exception {
		
		if(null == session){
			return ServiceResponse.buildFailure(session, "50001");
		}
		// Spring's StringUtils.isEmpty is true for null or "", so a missing parameter object is
		// rejected here.
		if(StringUtils.isEmpty(jsonparam)){
			return ServiceResponse.buildFailure(session, "50003");
		}
		//获取事件单据头
		if(jsonparam.get("popeventhead") == null){
			return ServiceResponse.buildFailure(session, "50000","{0} {1} is empty",new Object[]{"","popeventhead"}) ;
		}
		
		// Each bill gets its own entry in the response array, and a failing bill does not make the
		// whole call fail.
		return ServiceResponse.buildSuccess(doReceive(session, jsonparam.get("popeventhead"))) ;
	}
	
	@Transactional(propagation = Propagation.REQUIRED)
	public JSONArray doReceive(ServiceSession session , Object obj) throws Exception {
		
		JSONArray array = null ;
		
		// The payload may be one bill object or an array of them. Any other type leaves array
		// null.
		if(obj instanceof JSONArray){
			array = (JSONArray) obj ;
		}else if(obj instanceof JSONObject){
			array = new JSONArray() ;
			array.add(obj) ;
		}
		
		JSONArray returnarray = new JSONArray() ;
		
		for(int i = 0 ; i < array.size() ; i ++){
			
			JSONObject json = array.getJSONObject(i) ;
			
			PopEventHeadBean bill = (PopEventHeadBean) StorageUtils.parseBeanObject(json, PopEventHeadBean.class) ;
			
			// Update members are taken from the session before conversion.
			bill.initUpdateMember(session);
			
			JSONObject retjson = new JSONObject() ;
			retjson.put("billno", bill.getBillno()) ;
			
			try {
				
				PopEventConvertModel model = PopEventConvertModel.createConvertModel(bill.getBillmoduleid()) ;
				
				// Flag "D" only removes the model data. Any other flag removes the existing data
				// and then rebuilds it, so sending the same bill twice replaces its data instead
				// of adding to it.
				if(json.containsKey("flag") && "D".equalsIgnoreCase(json.getString("flag"))){
					//销毁
					model.doCancelModel(bill.getEnt_id() , bill.getBillno());
				}else{
					// Sync-mode models are cleared with the cancel path, others with the delete
					// path, before reconversion.
					if(model.isSyncmode()){
						//更新数据
						model.doCancelModel(bill.getEnt_id() , bill.getBillno());
					}else{
						//更新数据
						model.doDeleteModel(bill.getEnt_id() , bill.getBillno()) ;
					}
					model.doConvertModel(bill, true  );
				}
				
				// Success is reported as "0". Failures carry error "10000" and the last exception
				// message.
				retjson.put("success", "0") ;
				
			} catch (Exception ex) {
				// The exception is caught here, so it does not leave this method and does not by
				// itself roll back the surrounding transaction.
				retjson.put("error", "10000") ;
				retjson.put("msg", "转换模型数据异常:" + Utils.getLastExceptionMessage(ex)) ;
			}
			
			returnarray.add(retjson) ;
		}
		
		return returnarray ;
	}
	
	/**
	 * 导入时写入整个设置值
	 * @param array
	 * @param popsetmode
	 * @throws Exception
	 */
	@Transactional(propagation = Propagation.REQUIRED)
	public void importInsertDetail(JSONArray array , String popsetmode ) throws Exception {
		// A null or empty array is a no-op, so the existing detail rows are kept.
		if ( array != null && array.size() > 0 ) {
			FStorageOperations storage = null ;
			try{
				storage = this.getStorageOperations();
				// 根据源单号、设置模式删除明细数据
				Criteria criteria_det = Criteria.where("ent_id").is(array.getJSONObject(0).get("ent_id"))
						.and("billno").is(array.getJSONObject(0).get("billno"))
						.and("popsetmodel").is(popsetmode) ;
				
				Query query_det = new Query(criteria_det) ;
				
				// The detail rows for the bill and set mode are deleted and then the whole array
				// is inserted, so an import replaces them instead of merging.
				storage.delete(query_det , PopEventDetailBean.class);
				
				storage.insert(array, AbstractEntityBean.fetchAnnotationTableName(PopEventDetailBean.class));
			}finally{
				if(storage != null){
					storage.destroy();
				}
			}
		}
	}
	
	
	/**
	 * 导入时写入整个设置值
	 * @param array
	 * @throws Exception
	 */
	@Transactional(propagation = Propagation.REQUIRED)
	public void importInsertDetail(JSONArray array ) throws Exception {
		if ( array != null && array.size() > 0 ) {
			FStorageOperations storage = null ;
			try{
				storage = this.getStorageOperations();
				// 根据源单号删除明细数据
				Criteria criteria_det = Criteria.where("ent_id").is(array.getJSONObject(0).get("ent_id"))
						.and("billno").is(array.getJSONObject(0).get("billno")) ;
				
				Query query_det = new Query(criteria_det) ;
				
				// Unlike the overload above, this deletes every detail row of the bill, whatever
				// its set mode.
				storage.delete(query_det , PopEventDetailBean.class);
				
				storage.insert(array, AbstractEntityBean.fetchAnnotationTableName(PopEventDetailBean.class));
			}finally{
				if(storage != null){
					storage.destroy();
				}
			}
		}
	}

	
	/**
	 * @Title: Verifyeffect 
	 * @description 验证返回的接口如果是异常返回则写入错误日志表,否则存入明细表
	 * @param billmoudleid
	 * @param billno
	 * @param popsetmode
	 * @param ent_id
	 * @param userid
	 * @param searchParam
	 * @param array
	 * @param errarray
	 * @return JSONObject
	 */
	@Transactional(propagation = Propagation.REQUIRED)
	public JSONObject Verifyeffect(String billmoudleid,String billno,String popsetmode,Long ent_id,String userid,String searchParam,JSONArray array,JSONArray errarray) {
		
		// Rows that pass verification collect here for the detail table. Failed rows collect in
		// errlist for the error log.
		List<Map<String, Object>> implist = new ArrayList<Map<String, Object>>();
		
		List<Map<String, Object>> errlist = new ArrayList<Map<String, Object>>();
		
		Map<String, Object> det = new HashMap<String, Object>();
		
		// errcnts counts errors not yet written, while failed_count is the total reported back to
		// the caller.
		int success_count =0,failed_count=0,errcnts = 0;
		
		//清除错误日志
		Criteria criteria_log = Criteria.where("billno").is(billno)
				.and("popsetmode").is(popsetmode);
		
		Query query_log = new Query(criteria_log) ;
		// Earlier error logs for this bill and set mode are removed so the log reflects only this
		// import. The filter does not include ent_id.
		getStorageOperations().delete(query_log, ImpErrLogBean.class) ;
		
		//将请求接口失败的信息也追加上
		array.addAll(errarray);
		
		if(array != null && array.size() > 0){
			
			for(int i = 0 ; i < array.size() ; i++){
				
                JSONObject item = array.getJSONObject(i) ;
                
                // Any non-null retcode other than "0" marks the row as failed before the system
                // lookup is tried.
                if(item.getString("retcode") != null && !item.getString("retcode").equals("0")){
                	Map<String, Object> det_err = new HashMap<String, Object>();
            		det_err.put("ent_id", ent_id) ;
            		det_err.put("billno", billno) ;
            		det_err.put("popsetmodel", popsetmode) ;
            		// The first seven characters are kept as the module id, e.g. "6002203_1"
            		// becomes "6002203".
            		det_err.put("billmoduleid", billmoudleid.substring(0, 7)) ;
            		det_err.put("inputer", userid) ;
            		det_err.put("inputer_name", userid) ;
            		det_err.put("rowno", item.getInteger("rowno")) ;
            		det_err.put("retcode", item.getString("retcode")) ;
            		// The message is prefixed with the row number, e.g. a row 12 failure reads
            		// "第12行" followed by retmsg.
            		det_err.put("retmsg", "第"+item.getInteger("rowno")+"行"+item.get("retmsg")) ;
            					
            		det_err.put("gbid", item.get("item_code") == null ? "" : item.getString("item_code")) ;
            		det_err.put("barcode", item.get("barcode") == null ? "" : item.getString("barcode")) ;
            		det_err.put("mfid", item.get("mfid") == null ? "" : item.getString("mfid")) ;
            		det_err.put("mfid_name", item.get("mfid") == null ? "" : item.getString("mfid")) ;
            		det_err.put("supid", item.get("vendor_id") == null ? "" : item.getString("vendor_id")) ;
            		det_err.put("supid_name",item.get("vendor_name") == null ? "" : item.getString("vendor_name")) ;
            		det_err.put("ppcode", item.get("brand_code") == null ? "" : item.getString("brand_code")) ;
            		det_err.put("ppcode_name", item.get("brand_name") == null ? "" : item.getString("brand_name")) ;
            		det_err.put("catcode", item.get("cat_code") == null ? "" : item.getString("cat_code")) ;
            		det_err.put("catcode_name", item.get("cat_name") == null ? "" : item.getString("cat_name")) ;
            		
                    if((det.get("gbid") == null || det.get("gbid").equals(""))&& det.get("gbid") != null && !det.get("gbid").equals("")){
                		det.put("gbid", item.get("gbid")) ;
                	}
            		
            		errlist.add(det_err) ;
            		
            		failed_count++ ;
            		
            		errcnts++ ;
            		
            		// Errors are written in batches of 2000. The counter resets and the list is
            		// cleared, so each row is written only once.
            		if(errcnts > 1999){
            			errcnts = 0 ;
            			//批量写入错误日志
            	    	PopGoldServiceImpl bean = SpringBeanFactory.getBean("omp.work.event", PopGoldServiceImpl.class);
            			bean.inserrlog(errlist);
            			errlist.clear();
            		} 
                }else{
                	
                	// The search parameters are parsed again for every row.
                	JSONObject para = JSONObject.parseObject(searchParam);
                	
                	//查询系统明细商品
                	if(billmoudleid.equals("6002203_1") || billmoudleid.equals("6002201_1") ||
                			billmoudleid.equals("6002206_1") || billmoudleid.equals("6002207_1") ||billmoudleid.equals("6002214_1")){
                		det = Verifyeffect6002203_1(item,para,billmoudleid,billno,ent_id) ;
                    	
					}else if(billmoudleid.equals("6002203_2") || billmoudleid.equals("6002201_2") ||
                			billmoudleid.equals("6002206_2") || billmoudleid.equals("6002207_2") ||billmoudleid.equals("6002214_2")){
						det = Verifyeffect6002203_2(item,para,billmoudleid,billno,ent_id) ;
                	}else if(billmoudleid.equals("6002203_3") || billmoudleid.equals("6002201_3") ||
                			billmoudleid.equals("6002206_3") || billmoudleid.equals("6002207_3") ||billmoudleid.equals("6002214_3")){
						det = Verifyeffect6002203_3(item,para,billmoudleid,billno,ent_id) ;
                	}else if(billmoudleid.equals("6002210")){
						det = Verifyeffect6002210(item,para,billmoudleid,billno,ent_id) ;
                	}else if(billmoudleid.equals("6002212")){
						det = Verifyeffect6002212(item,para,billmoudleid,billno,ent_id) ;
                	}
                	
                	// A verified row counts as a success when its result has no retcode or retcode
                	// "0". It gets a new ph_key before it is stored.
                	if(det.get("retcode") == null || det.get("retcode").toString().equals("0")){
                		//存入临时表
                		
                		det.put("ph_key", UniqueID.getUniqueID()) ;
                		
                		implist.add(det) ;
                		
                		success_count++ ;
                	}else{
                		
                		StringBuffer msg = new StringBuffer() ;
                		msg.append("第"+item.getInteger("rowno")+"行") ; 
                		// A "_1" suffix and modules 6002210 and 6002212 describe rows by store and
                		// item. "_2" uses store, category and brand, and "_3" uses store and
                		// supplier.
                		if( (billmoudleid.indexOf("_1") > 0)
                				|| (billmoudleid.equals("6002210") ) || (billmoudleid.equals("6002212") )  ){
                			msg.append("门店["+item.get("mfid")+"]") ; 
	                		if(det.get("barcode") != null && !det.get("barcode").toString().equals("")){
	                			msg.append("商品编码["+item.get("item_code")+"]") ;
	                			msg.append("商品条码["+item.get("barcode")+"]") ;
	                		}else{
	                			msg.append("商品["+item.get("gbid")+"]") ;
	                		}
						}else if(billmoudleid.indexOf("_2") > 0){
							if(item.get("mfid") != null && !item.get("mfid").equals("")) msg.append("门店["+item.get("mfid")+"]") ; 
							if(item.get("catcode") != null && !item.get("catcode").equals("")) msg.append("商品类别["+item.get("catcode")+"]") ; 
							if(item.get("ppcode") != null && !item.get("ppcode").equals("")) msg.append("商品品牌["+item.get("ppcode")+"]") ; 
						}else if(billmoudleid.indexOf("_3") > 0){
							if(item.get("mfid") != null && !item.get("mfid").equals("")) msg.append("门店["+item.get("mfid")+"]") ; 
							if(item.get("supid") != null && !item.get("supid").equals("")) msg.append("供应商编码["+item.get("supid")+"]") ; 
						}
                		
                    	msg.append(det.get("retmsg")) ;
                    	
                    	det.put("retcode", det.get("retcode")) ;
                    	det.put("retmsg", msg.toString()) ;
                    	
                        det.put("billmoduleid", billmoudleid.substring(0, 7)) ;
                		det.put("inputer", userid) ;
                		det.put("inputer_name", userid) ;
                		
                		det.put("gbid", det.get("gbid") == null ? "" : det.get("gbid")) ;
                		// The error log's barcode is taken from gbbarcode in the verify result.
                		det.put("barcode", det.get("gbbarcode") == null ? "" : det.get("gbbarcode")) ;
                		det.put("mfid", det.get("mfid") == null ? "" : det.get("mfid")) ;
                		det.put("mfid_name", det.get("mfid") == null ? "" : det.get("mfid")) ;
                		det.put("supid", det.get("supid") == null ? "" : det.get("supid")) ;
                		det.put("supid_name",det.get("supid_name") == null ? "" : det.get("supid_name")) ;
                		det.put("ppcode", det.get("ppcode") == null ? "" : det.get("ppcode")) ;
                		det.put("ppcode_name", det.get("ppcode_name") == null ? "" : det.get("ppcode_name")) ;
                		det.put("catcode", det.get("catcode") == null ? "" : det.get("catcode")) ;
                		det.put("catcode_name", det.get("catcode_name") == null ? "" : det.get("catcode_name")) ;
                		
                		errlist.add(det) ;
                		
                		failed_count++ ;
                		
                		errcnts++ ;
                		
                		if(errcnts > 1999){
                			errcnts = 0 ;
                			//批量写入错误日志
                	    	PopGoldServiceImpl bean = SpringBeanFactory.getBean("omp.work.event", PopGoldServiceImpl.class);
                			bean.inserrlog(errlist);
                			errlist.clear();
                		}
                	}
				}
			}
		}
		
		//最后一批数据
		if(errcnts > 0){
			//批量写入错误日志
	    	PopGoldServiceImpl bean = SpringBeanFactory.getBean("omp.work.event", PopGoldServiceImpl.class);
				
			// After the loop only the remainder is written. If the last batch was exactly 2000,
			// errcnts is 0 and nothing is written twice.
			bean.inserrlog(errlist);
		}
		
		//将有效数据存入明细表
		List<Map<String, Object>> intemp = new ArrayList<Map<String, Object>>();
		
		// Existing detail rows are cleared only when at least one row succeeded. If every row
		// fails, the earlier detail stays.
		if(success_count > 0){
			// Module 6002210 keeps its detail in the ModifyEventDetailBean table, and the other
			// modules use PopEventDetailBean.
			if(billmoudleid.equals("6002210")){
				//清空单据明细
				Criteria criteria_det = Criteria.where("ent_id").is(ent_id)
						.and("billno").is(billno)
						.and("popsetmodel").is(popsetmode) ;
				
				Query query_det = new Query(criteria_det) ;
				
				getStorageOperations().delete(query_det , ModifyEventDetailBean.class);
				
			}else{
				//清空单据明细
				Criteria criteria_det = Criteria.where("ent_id").is(ent_id)
						.and("billno").is(billno)
						.and("popsetmodel").is(popsetmode) ;
				
				Query query_det = new Query(criteria_det) ;
				
				getStorageOperations().delete(query_det , PopEventDetailBean.class);
			}
			
	    	for(int i = 0 ; i < implist.size(); i++){
	    		
	    		intemp.add(implist.get(i)) ;
	    		
	    		// Inserts go in chunks of 2000. For example, 4500 rows are written as 2000 and
	    		// 2000 inside the loop, then 500 after it.
	    		if ((i+1) % 2000 == 0){
	    			PopGoldServiceImpl bean = SpringBeanFactory.getBean("omp.work.event", PopGoldServiceImpl.class);
	    			bean.insdet(intemp,billmoudleid);
	    			intemp.clear();
	    		}
	    	}
	    	if (intemp.size() > 0){
	    		PopGoldServiceImpl bean = SpringBeanFactory.getBean("omp.work.event", PopGoldServiceImpl.class);
        		bean.insdet(intemp,billmoudleid);
	    	}
		}
		
		// Only the totals are returned. The row details are in the detail and error log tables.
		JSONObject rtnjson = new JSONObject();
		rtnjson.put("total_success", success_count);
		rtnjson.put("total_failed", failed_count);
		return rtnjson ;
	}
}
