/*
 * Trims event model and order tables and serves event model data in pages. Three batch jobs share
 * the RUNJOB flag: moving aged participation items to history, purging expired or invalidated
 * events with their related tables and unpaid records, and deleting old orders. Each job reads up
 * to 1000 rows per pass, handles them in a fresh transaction, and stops after more than 10 failed
 * passes. Day thresholds sit in fields set through the setters, which the manual triggers also
 * call. With write slicing on, each job runs once per slice. Read methods select events by
 * enterprise and tmdd window, then load each related table by the collected eids, keyed by table
 * name, with metadata naming each key column.
 */
package com.calnotor.omp.event.model.component;

import com.alibaba.fastjson.JSONObject;
import com.calnotor.ocp.common.entity.AbstractEntityBean;
import com.calnotor.ocp.common.entity.ServiceResponse;
import com.calnotor.ocp.common.entity.ServiceSession;
import com.calnotor.ocp.common.slice.filter.SliceBase;
import com.calnotor.ocp.common.trans.TransactionManager;
import com.calnotor.ocp.common.util.BatchInsService;
import com.calnotor.ocp.common.util.CacheUtils;
import com.calnotor.ocp.common.util.MapUtils;
import com.calnotor.ocp.common.util.SpringBeanFactory;
import com.calnotor.omd.storage.FMybatisTemplate;
import com.calnotor.omd.storage.FStorageOperations;
import com.calnotor.omd.storage.parser.QueryExtractor;
import com.calnotor.omp.event.model.entity.EvtMainBean;
import com.calnotor.omp.event.model.entity.EvtPolicyBean;
import com.calnotor.omp.event.model.entity.EvtPolicyLadderBean;
import com.calnotor.omp.event.model.entity.EvtPolicyLimitBean;
import com.calnotor.omp.event.model.entity.EvtPolicyNopayBean;
import com.calnotor.omp.event.model.entity.EvtResultCouponBean;
import com.calnotor.omp.event.model.entity.EvtResultGiftBean;
import com.calnotor.omp.event.model.entity.EvtScopeConsBean;
import com.calnotor.omp.event.model.entity.EvtScopeItemBean;
import com.calnotor.omp.event.model.entity.EvtScopeItemHisBean;
import com.calnotor.omp.event.model.entity.EvtScopeOrgBean;
import com.calnotor.omp.event.model.entity.EvtScopePayBean;
import com.calnotor.omp.event.model.entity.EvtScopeTagBean;
import com.calnotor.omp.event.model.entity.order.OrderMainBean;
import com.xxl.job.core.log.XxlJobLogger;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import org.apache.commons.lang3.time.DateUtils;
import org.apache.ibatis.session.RowBounds;
import org.mybatis.spring.SqlSessionTemplate;
import org.springframework.beans.BeanUtils;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Sort;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.annotation.Isolation;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.StringUtils;

public class ModelMaintServiceImpl extends PopModelServiceBase {
	
	DateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
	/**
	 * Age in days past end_date after which ClearModelCore purges an event with its related rows;
	 * zero or less skips that pass.
	 */
	public int ClearDays;
	/**
	 * Items whose end_date string sorts below the yyyy-MM-dd date this many days before today are
	 * moved to the history table.
	 */
	public int MoveDays;
	/**
	 * Age in days of tmdd after which events with nsta 2022 and their unpaid records are purged;
	 * zero or less skips both invalid-data loops.
	 */
	public int InvalidDays;
	/**
	 * Orders whose sale_date is older than this many days are deleted; zero or less makes
	 * ClearHisOrders log and return without touching data.
	 */
	public int HisOrderDays;
	/**
	 * Chooses the order delete mode: a negative value deletes orders one at a time under each
	 * order's own ent_id. Zero or more limits the search to this ent_id and deletes each page with
	 * IN lists.
	 */
	public long OrderEnts;
	
	
	public long getOrderEnts() {
		return OrderEnts;
	}
	public void setOrderEnts(long orderEnts) {
		OrderEnts = orderEnts;
	}
	public int getMoveDays() {
		return MoveDays;
	}
	public void setMoveDays(int moveDays) {
		MoveDays = moveDays;
	}
	public int getInvalidDays() {
		return InvalidDays;
	}
	public void setInvalidDays(int invalidDays) {
		InvalidDays = invalidDays;
	}
	public int getClearDays() {
		return ClearDays;
	}
	public void setClearDays(int clearDays) {
		ClearDays = clearDays;
	}
	public int getHisOrderDays() {
		return HisOrderDays;
	}
	public void setHisOrderDays(int hisOrderDays) {
		HisOrderDays = hisOrderDays;
	}
	@Override
	protected EvtMainBean createBeanFromJSON(ServiceSession session, JSONObject jsonparam) {
		return super.createBeanFromJSON(session, jsonparam);
	}
	public static ModelMaintServiceImpl getInstance() {
		return SpringBeanFactory.getBean("ModelMaint", ModelMaintServiceImpl.class);
	}
	
	/**
	 * One shared instance, used by MoveToHisCore to write each page of history rows in a single
	 * batch call.
	 */
	private BatchInsService batchInsService = new BatchInsService();
	/**
	 * Every batch loop checks this before each pass. stop() therefore ends a running job after its
	 * current batch, and every later run exits at once until start() is called again.
	 */
	private AtomicBoolean RUNJOB = new AtomicBoolean(true);
	public void start() {
		RUNJOB.set(true);
	}
	public void stop() {
		RUNJOB.set(false);
	}
	
	public Isolation getDBIsolation(FMybatisTemplate storage) {
		if(storage.getDBType() == QueryExtractor.DBTYPE.MYSQL) {
			Map<String,Object> result = storage.getSqlSessionTemplate().selectOne("mybatis.sql.select", "select @@tx_isolation iso");
			if(result != null) {
				if("READ-COMMITTED".equalsIgnoreCase(MapUtils.getString(result, "iso"))) {
					return (Isolation.READ_COMMITTED);
				}else {
					return (Isolation.REPEATABLE_READ);
				}
			}
		}
		return (Isolation.READ_COMMITTED);
	}
	
	// 手工触发：转移天数
	public ServiceResponse MoveModel(ServiceSession session,JSONObject jsonparam) throws Exception {
		// The days parameter is required and parsed with Integer.parseInt, so a non-numeric value
		// throws before any data moves. The new value stays in MoveDays for later runs as well.
		setMoveDays(Integer.parseInt(getParamWithCheck(jsonparam, "days", true, "")));
		MoveToHis();
		return ServiceResponse.buildSuccess(null);
	}
	
	// 手工触发：清理天数
	public ServiceResponse ClearModel(ServiceSession session,JSONObject jsonparam) throws Exception {
		// Same contract as MoveModel: the parsed days value replaces ClearDays for this and every
		// later run before the cleanup starts.
		setClearDays(Integer.parseInt(getParamWithCheck(jsonparam, "days", true, "")));
		ClearModel();
		return ServiceResponse.buildSuccess(null);
	}
	
	//转移核心：查询待转移的参与事件记录
	@Transactional(propagation=Propagation.REQUIRES_NEW,isolation=Isolation.READ_COMMITTED)
	public List<EvtScopeItemBean> getMoveToHis(FMybatisTemplate storage,Query query){
		// Reached through getInstance() so the annotation can give this read its own
		// READ_COMMITTED transaction. The query carries the end_date filter plus the skip and
		// limit set by the caller.
		return ( (FMybatisTemplate)getStorageOperations() ).select(query, EvtScopeItemBean.class);
	}
	
	//转移核心：参与事件历史表记录
	@Transactional(propagation=Propagation.REQUIRES_NEW)
	public Long MoveToHis(FMybatisTemplate storage, EvtScopeItemBean item, List<EvtScopeItemHisBean> list_his) {
		
		getLogger().info("MoveToHis:".concat(String.valueOf(item.getEvt_id())).concat(":").concat(String.valueOf(item.getSeqno())));
		
		// 插入历史表
		EvtScopeItemHisBean his = new EvtScopeItemHisBean();
		BeanUtils.copyProperties(item, his);
		
		list_his.add(his);
		
		return (item.getSeqno());
	}
	
	//转移对外操作：参与事件历史表记录
	public void MoveToHis() throws Exception{
		// Remembers the current slice, runs the core once per slice and restores the slice
		// afterwards. An exception in one slice is printed and the next slice still runs. A null
		// or empty slice set returns before any slice is changed.
		if(isWriteSlice()) {//切片处理
			String current = SliceBase.getCurrentSlice();
			Set<String> slice_list = SliceBase.getAllSlice();
			if(slice_list == null || slice_list.size() <= 0) return;
			for(String slice : slice_list) {
				try {
					XxlJobLogger.log("开始处理切片数据：{}", slice);
					SliceBase.setCurrentSlice(slice);
					MoveToHisCore();
				}catch(Exception ex) {
					ex.printStackTrace();
				}
			}
			SliceBase.setCurrentSlice(current);
		}else {
			MoveToHisCore();
		}
	}
	
	//参与事件历史记录
	@Transactional(propagation = Propagation.REQUIRES_NEW)
	public void MoveToHisCore() throws Exception {
		
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		int	 page_no        = 1;
		int  page_size      = 1000;
		// The cutoff is a yyyy-MM-dd string, which sorts the same way as the dates it names. With
		// MoveDays 30, rows whose end_date is below the date 30 days before today are picked, and
		// today's rows never are.
		Criteria criteria   = Criteria.where("end_date").lt(sdf.format(DateUtils.addDays(new Date(),(-1* getMoveDays()))));
		Query query         = new Query(criteria);
		// 分页查询参数
		query.limit(page_size);
		long tot_fail       = 0,tot_rows = 0;
		long first_time     = System.currentTimeMillis();
		
		FMybatisTemplate storage = null;
		try {
			// 先循环转移数据，失败时累加，超过10次后，则本次执行终止
			while(RUNJOB.get()) {
				// The check runs before each pass, so the loop ends once the eleventh batch has
				// failed.
				if(tot_fail > 10) {
					XxlJobLogger.log("转移模型数据到历史表: 错误超过 {} 次，本次执行终止", tot_fail);
					break;
				}
				
				// 分批处理当前天数模型
				long this_time = System.currentTimeMillis();
				// page_no never changes, so skip stays 0 and each pass rereads the first 1000
				// matching rows. Progress comes from each committed batch deleting the rows it
				// read; a failed batch leaves its rows in place, so the next pass reads them
				// again.
				query.skip(( page_no - 1 ) * page_size);
				List<EvtScopeItemBean> items = getInstance().getMoveToHis(storage,query);
				// Spring's StringUtils.isEmpty(Object) is true for null, so this covers both a
				// null result and an empty list.
				if(StringUtils.isEmpty(items) || items.size() <= 0) break;
				// A new transaction is opened per batch only after rows were found. An empty read
				// therefore ends the loop without opening one.
				TransactionStatus transStatus = TransactionManager.newTransaction();
				storage = (FMybatisTemplate) this.getStorageOperations();
				// 处理当前批次：插入历史表,删除原表信息
				try {
					List<EvtScopeItemHisBean> list_his = new ArrayList<EvtScopeItemHisBean>();
					List<Long> list_cur = new ArrayList<Long>();
					for(EvtScopeItemBean item : items) {
						list_cur.add(MoveToHis(storage,item,list_his));
					}
					// History rows are inserted before the originals are deleted, both inside
					// transStatus. A failure in either call rolls both back instead of losing or
					// duplicating items.
					batchInsService.batchInsert(storage, EvtScopeItemHisBean.class, list_his);
					batchDelete(storage, EvtScopeItemBean.class, list_cur);
					TransactionManager.commit(transStatus);
					list_his = null;
					list_cur = null;
				}catch(Exception e) {
					TransactionManager.rollback(transStatus);
					tot_fail++;
				}
				// Counted even when the batch rolled back, so tot_rows is rows read, not rows
				// moved.
				tot_rows = tot_rows + items.size();
				XxlJobLogger.log("转移模型数据到历史表: {} , 本次处理 {} 行, 耗时 {} ms", page_no,String.valueOf(items.size()),System.currentTimeMillis() - this_time);
			}
		}finally {
			if(storage != null) storage.destroy();
			XxlJobLogger.log("转移模型数据到历史表: 累计处理 {} 行， 累计耗时 {} ms", String.valueOf(tot_rows), System.currentTimeMillis() - first_time);
		}
	}
	
	// 删除已转移数据:根据序列号进行批量删除
	private int batchDelete(FMybatisTemplate storage,Class<?> objClass, List<Long> list_cur) {
	   // Removes rows whose seqno is in the list. Callers pass only non-empty lists, because an
	   // empty read ends the loop first.
	   Criteria criteria = Criteria.where("seqno").in(list_cur);
	   Query     query= new Query(criteria);
	   return ( storage.delete(query , objClass) );
	}
	
	/**
	 * Overridden only to carry REQUIRES_NEW, so each search called through getInstance() runs
	 * apart from the batch delete transaction that follows it.
	 */
	@Override
	@Transactional(propagation=Propagation.REQUIRES_NEW)
	public <T> List<T> doSearch(JSONObject jsonparam,Class<T> objClass,StringBuffer total) throws Exception {
		return super.doSearch(jsonparam, objClass, total);
	}
	
	//清理已过期事件模型：对外接口
	public void ClearModel() throws Exception{
		// Same slice loop as MoveToHis(): per-slice exceptions are printed and skipped, and the
		// caller's slice is restored afterwards.
		if(isWriteSlice()) {//切片处理
			String current = SliceBase.getCurrentSlice();
			Set<String> slice_list = SliceBase.getAllSlice();
			if(slice_list == null || slice_list.size() <= 0) return;
			for(String slice : slice_list) {
				try {
					XxlJobLogger.log("开始处理切片数据：{}", slice);
					SliceBase.setCurrentSlice(slice);
					ClearModelCore();
				}catch(Exception ex) {
					ex.printStackTrace();
				}
			}
			SliceBase.setCurrentSlice(current);
		}else {
			ClearModelCore();
		}
	}
	
	@Transactional(propagation = Propagation.REQUIRES_NEW)
	public void ClearModelCore() throws Exception{
		
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		long tot_rows   = 0;
		long tot_fail   = 0;
		long first_time = System.currentTimeMillis();
		FStorageOperations storage = null;
		try {
			storage      = this.getStorageOperations();
			StringBuffer total = null;
			JSONObject param1  = new JSONObject();
			JSONObject param2  = new JSONObject();
			JSONObject dt      = new JSONObject();
			
			// First pass removes events whose end_date has passed by ClearDays; the second pass
			// below handles invalidated events and is controlled only by InvalidDays.
			if(getClearDays() > 0) {
				// 删除已过期N天的事件
				dt.put("$lt", sdf.format(DateUtils.addDays(new Date(),(-1* getClearDays()))));
				param1.put("end_date", dt);
				param1.put("page_size", 1000);
				while(RUNJOB.get()) {
					if(tot_fail > 10) {
						XxlJobLogger.log("清理已过期 {} 天的数据: 错误超过 {} 次，本次执行终止", getClearDays(),tot_fail);
						break;
					}
					long start_time    = System.currentTimeMillis();
					// Called through getInstance() so the REQUIRES_NEW search is applied before
					// this batch's own transaction opens.
					List<EvtMainBean> evts_exceed = getInstance().doSearch(param1,EvtMainBean.class,total);
					this.getLogger().info("ClearModel1:".concat(param1.toJSONString()).concat("-> size:").concat(String.valueOf(evts_exceed.size())));
					if(StringUtils.isEmpty(evts_exceed) || evts_exceed.size() <= 0) break;
					TransactionStatus txStatus = TransactionManager.newTransaction();
					try {
						//删除模型其它关联表
						List<Long> list_eid = new ArrayList<Long>();
						for(EvtMainBean evt : evts_exceed) {
							getLogger().info("ClearModel1:".concat(String.valueOf(evt.getEid())));
							list_eid.add(evt.getEid());
						}
						// Deletes the ten related tables and then the main event rows for these
						// eids in the batch transaction, which is committed or rolled back just
						// below.
						ClearModelByBatch(storage,list_eid);
						TransactionManager.commit(txStatus);
					}catch(Exception ex) {
						TransactionManager.rollback(txStatus);
						ex.printStackTrace();
						tot_fail ++;
					}
					// Includes rows from batches that rolled back, matching how the other jobs
					// count.
					tot_rows = tot_rows + evts_exceed.size();
					XxlJobLogger.log("清理已过期 {} 天的数据: 共 {} 条， 耗时 {} ms", getClearDays(),evts_exceed.size(),System.currentTimeMillis() - start_time);
				}
				XxlJobLogger.log("清理已过期 {} 天的数据: 累计 {} 条， 耗时 {} ms", getClearDays(),tot_rows,System.currentTimeMillis() - first_time);
			}
			
			//清理已失效N天的事件
			first_time = System.currentTimeMillis();
			// Counters are reset so the invalid-data loops get their own totals and their own
			// limit of more than 10 failures.
			tot_rows   = 0;
			tot_fail   = 0;
			if(getInvalidDays() > 0) {
				JSONObject and = new JSONObject();
				// dt is reused with $lt overwritten by a number: getTimestamp(storage) minus 86400
				// per day, so InvalidDays 7 subtracts 604800. The product is int arithmetic, exact
				// only up to 24855 days.
				dt.put("$lt", getTimestamp(storage) - (86400 * getInvalidDays()) );
				and.put("tmdd",dt);
				and.put("nsta",2022L);
				// param2 becomes {"$and":{"tmdd":{"$lt":…},"nsta":2022},"page_size":1000}, and the
				// same object filters both loops below.
				param2.put("$and",and);
				param2.put("page_size", 1000);
				while(RUNJOB.get()) {
					if(tot_fail > 10) {
						XxlJobLogger.log("清理已失效 {} 天的数据1: 错误超过 {} 次，本次执行终止", getInvalidDays(),tot_fail);
						break;
					}
					long start_time    = System.currentTimeMillis();
					List<EvtMainBean> evts_invalid = getInstance().doSearch(param2,EvtMainBean.class,total);
					this.getLogger().info("ClearModel2:".concat(param2.toJSONString()).concat("-> size:").concat(String.valueOf(evts_invalid.size())));
					if(StringUtils.isEmpty(evts_invalid) || evts_invalid.size() <= 0) break;
					TransactionStatus txStatus = TransactionManager.newTransaction();
					try {
						//删除模型其它关联表
						List<Long> list_eid = new ArrayList<Long>();
						for(EvtMainBean evt : evts_invalid) {
							getLogger().info("ClearModel2:".concat(String.valueOf(evt.getEid())));
							list_eid.add(evt.getEid());
						}
						ClearModelByBatch(storage,list_eid);
						TransactionManager.commit(txStatus);
					}catch(Exception ex) {
						TransactionManager.rollback(txStatus);
						ex.printStackTrace();
						tot_fail ++;
					}
					tot_rows = tot_rows + evts_invalid.size();
					XxlJobLogger.log("清理已失效 {} 天的数据1: 共 {} 条， 耗时 {} ms", getInvalidDays(),evts_invalid.size(),System.currentTimeMillis() - start_time);
				}
				
				//清理已失效N天的事件（未支付事件单）
				while(RUNJOB.get()) {
					if(tot_fail > 10) {
						XxlJobLogger.log("清理已失效 {} 天的数据2: 错误超过 {} 次，本次执行终止", getInvalidDays(),tot_fail);
						break;
					}
					long start_time    = System.currentTimeMillis();
					List<EvtPolicyNopayBean> evts_invalid = getInstance().doSearch(param2,EvtPolicyNopayBean.class,total);
					this.getLogger().info("ClearModel3:".concat(param2.toJSONString()).concat("-> size:").concat(String.valueOf(evts_invalid.size())));
					if(StringUtils.isEmpty(evts_invalid) || evts_invalid.size() <= 0) break;
					TransactionStatus txStatus = TransactionManager.newTransaction();
					try {
						for(EvtPolicyNopayBean evt : evts_invalid) {
							getLogger().info("ClearModel3:".concat(String.valueOf(evt.getSeqno())));
							// Each unpaid record is removed by its own seqno delete, all inside
							// this batch's transaction, so one failure rolls the whole page back.
							ClearNoPay(storage,evt.getSeqno());
						}
						TransactionManager.commit(txStatus);
					}catch(Exception ex) {
						TransactionManager.rollback(txStatus);
						ex.printStackTrace();
						tot_fail ++;
					}
					tot_rows = tot_rows + evts_invalid.size();
					XxlJobLogger.log("清理已失效 {} 天的数据2: 共 {} 条， 耗时 {} ms", getInvalidDays(),evts_invalid.size(),System.currentTimeMillis() - start_time);
				}
				XxlJobLogger.log("清理已失效 {} 天的数据: 累计 {} 条， 耗时 {} ms", getInvalidDays(),tot_rows,System.currentTimeMillis() - first_time);
			}
		}finally {
			// Runs after both passes, or after an exception escapes them, releasing the storage
			// obtained at the start.
			if(storage != null ) storage.destroy();
			getLogger().info("ClearModel: End");
		}
	}
	
	//清理过期模型：逐条事件删除
	@Transactional(propagation = Propagation.REQUIRED)
	public void ClearModelByEvent(FStorageOperations storage,EvtMainBean evt) {
		
		// Deletes by enterprise and event id from ten related tables, then removes the main event
		// row itself through the bean.
		Criteria criteria= Criteria.where("ent_id").is(evt.getEnt_id()).and("evt_id").is(evt.getEid());
		Query query      = new Query(criteria);
		storage.delete(query, EvtScopeItemBean.class);
		storage.delete(query, EvtScopeItemHisBean.class);
		storage.delete(query, EvtPolicyBean.class);
		storage.delete(query, EvtPolicyLadderBean.class);
		storage.delete(query, EvtPolicyLimitBean.class);
		storage.delete(query, EvtResultCouponBean.class);
		storage.delete(query, EvtResultGiftBean.class);
		storage.delete(query, EvtScopeConsBean.class);
		storage.delete(query, EvtScopeOrgBean.class);
		storage.delete(query, EvtScopePayBean.class);
		storage.delete(evt);
	}
	
	//清理过期模型：批量事件删除
	@Transactional(propagation = Propagation.REQUIRED)
	public void ClearModelByBatch(FStorageOperations storage,List<Long> list_eid) {
		// Unlike ClearModelByEvent this filter has no ent_id, so rows for these eids are removed
		// under any enterprise. Related tables go first and the main table, matched on eid, goes
		// last.
		Criteria criteria = Criteria.where("evt_id").in(list_eid);
		Query    query    = new Query(criteria);
		storage.delete(query, EvtScopeItemBean.class);
		storage.delete(query, EvtScopeItemHisBean.class);
		storage.delete(query, EvtPolicyBean.class);
		storage.delete(query, EvtPolicyLadderBean.class);
		storage.delete(query, EvtPolicyLimitBean.class);
		storage.delete(query, EvtResultCouponBean.class);
		storage.delete(query, EvtResultGiftBean.class);
		storage.delete(query, EvtScopeConsBean.class);
		storage.delete(query, EvtScopeOrgBean.class);
		storage.delete(query, EvtScopePayBean.class);
		criteria =  Criteria.where("eid").in(list_eid);
		storage.delete(new Query(criteria),EvtMainBean.class);
	}
	
	//清理过期未支付的事件单
	@Transactional(propagation = Propagation.REQUIRED)
	public void ClearNoPay(FStorageOperations storage,long seqno) {
		// An IN with a single value, so only the row with exactly this seqno is deleted.
		Criteria criteria = Criteria.where("seqno").in(seqno);
		Query    query    = new Query(criteria);
		storage.delete(query, EvtPolicyNopayBean.class);
	}
	
	//获取实体对应的表名称
	private String getTableName(Class<?> clazz) {
		// The table name comes from the entity class's annotation, so results and metadata use the
		// same keys for each bean class.
		return AbstractEntityBean.fetchAnnotationTableName(clazz);
	}
	
	//参与事件模型：读取表数据信息
	private List<Map<String,Object>> getTableData(FStorageOperations storage,Query query,Class<?> clazz) {
		return storage.select(query , getTableName(clazz)) ;
	}
	
	//参与事件模型：读取表数据信息
	private void putSubTableData(JSONObject result,JSONObject metadata , String metacol,FStorageOperations storage,Query query,Class<?> clazz) {
		
		// A table is added to result and metadata only when it returned rows, so empty tables are
		// absent from both.
		List<Map<String,Object>> list = fullFillSlice(getTableData(storage,query,clazz));
		if(list != null && list.size() > 0) {
			result.put(getTableName(clazz), list);
			metadata.put(getTableName(clazz), metacol);
		}
	}
	
	//参与事件模型：返回多张表数据
	public ServiceResponse geteventlist(ServiceSession session, JSONObject jsonparam) throws Exception {
		JSONObject rtnobj  = new JSONObject();
		JSONObject metadata= new JSONObject();
		// Both bounds are required. The window is tmdd < value <= maxtmdd, so a caller passing its
		// last maxtmdd as the next tmdd gets no row twice.
		long tmdd          = getParamWithCheck(jsonparam, "tmdd", true, 0L);
		long maxtmdd       = getParamWithCheck(jsonparam, "maxtmdd", true, 0L);
		int  pageno        = getParamWithCheck(jsonparam, "page_no", false, 1 );
		int  pagesize      = getParamWithCheck(jsonparam, "page_size", false, 50);
		String billid      = getParamWithCheck(jsonparam, "billid", false, "");
		
		FStorageOperations fso = this.getStorageOperations();
		Criteria criteria  = Criteria.where("ent_id").is(session.getEnt_id()).and("tmdd").gt(tmdd).lte(maxtmdd);
		// A non-empty billid replaces the whole tmdd window, leaving only enterprise and billid as
		// filters.
		if(!StringUtils.isEmpty(billid)) {
			criteria = Criteria.where("ent_id").is(session.getEnt_id()).and("billid").is(billid);
		}
		Query query        = new Query(criteria);
		Sort  order        = new Sort("tmdd,eid".split(","));
		// page_no is 1-based; page_no 3 with page_size 50 becomes PageRequest page 2, skipping 100
		// rows and taking 50. A page_no below 1 sorts without any limit.
		if (pageno >= 1) {
			query.with(new PageRequest(pageno - 1, pagesize, order));//分页
		} else if (order != null) {
			query.with(order);
		}
		
		// 读取模型事件表
		List<Map<String,Object>> evts  = fso.select(query,"m$events");
		// Nothing is found: the response carries an empty object with no metadata key.
		if(evts.size() <= 0) return ServiceResponse.buildSuccess(rtnobj);
		
		rtnobj.put( getTableName(EvtMainBean.class) ,  evts);
		metadata.put( getTableName(EvtMainBean.class) ,  "eid");
		
		// 从事件表取出模型事件号
		List<Long> lst = new ArrayList<Long>();
		for(Map<String,Object> evt : evts) {
			// eid is parsed from its string form, so a row without eid throws a
			// NullPointerException here.
			lst.add(Long.parseLong(evt.get("eid").toString()));
		}
		
		// 根据事件号列表，取总部参与事件关联模型数据
		Criteria criteria_det = Criteria.where("ent_id").is(session.getEnt_id()).and("evt_id").in(lst);
		// The detail query has no skip or limit, so every related row for the returned events is
		// loaded.
		Query query_det       = new Query(criteria_det);
		
		putSubTableData(rtnobj,metadata,"evt_id",fso,query_det,EvtPolicyBean.class);
		putSubTableData(rtnobj,metadata,"evt_id",fso,query_det,EvtPolicyLadderBean.class);
		putSubTableData(rtnobj,metadata,"evt_id",fso,query_det,EvtPolicyLimitBean.class);
		putSubTableData(rtnobj,metadata,"evt_id",fso,query_det,EvtResultCouponBean.class);
		putSubTableData(rtnobj,metadata,"evt_id",fso,query_det,EvtResultGiftBean.class);
		putSubTableData(rtnobj,metadata,"evt_id",fso,query_det,EvtScopeConsBean.class);
		putSubTableData(rtnobj,metadata,"evt_id",fso,query_det,EvtScopePayBean.class);
		putSubTableData(rtnobj,metadata,"evt_id",fso,query_det,EvtScopeItemBean.class);
		putSubTableData(rtnobj,metadata,"evt_id",fso,query_det,EvtScopeOrgBean.class);
		
		if(isReadSlice()) {//切片读取
			metadata.put("slice", this.getSliceList(rtnobj));
		}
		
		rtnobj.put("metadata", metadata);
		
		return ServiceResponse.buildSuccess(rtnobj);
	}
	
	/**
	 * Joins ent_id (defaulting to "0"), store, tmdd and maxtmdd with dashes; ent 1, store ALL,
	 * tmdd 100 and maxtmdd 200 give "1-ALL-100-200".
	 */
	private String getEventCacheKey(Map<String,Object> para) {
		return ( MapUtils.getString(para, "ent_id", "0")
				.concat("-")
				.concat(MapUtils.getString(para, "store"))
				.concat("-")
				.concat(MapUtils.getString(para, "tmdd"))
				.concat("-")
				.concat(MapUtils.getString(para, "maxtmdd")) );
	}
	
	@SuppressWarnings("unchecked")
	public List<Map<String,Object>> getPageEvents(FMybatisTemplate fso,Map<String,Object> para,RowBounds row){
		String key = getEventCacheKey(para);
		// The first page loads every matching row in one query. The full list is cached only when
		// it is longer than one page, and the first page is returned from it.
		if(row.getOffset() <= 0) {
			//查询全部数据放入缓存
			List<Map<String,Object>> result = fso.getSqlSessionTemplate().selectList("mybatis.model.select_events", para);
			if(result.size() > row.getLimit()) {
				//放入缓存，有效期1天
				CacheUtils.getCacheUtils().putData(key, result, 86400);
				//返回第一页数据
				return result.subList(0, row.getLimit());
			}
			return result;
		}else {
			//获取缓存数据
			Object data = CacheUtils.getCacheUtils().getData(key);
			if(data == null) {
				// No cached list, because it expired, was cleared or never existed: the page is
				// read straight from the database with the row bounds.
				return fso.getSqlSessionTemplate().selectList("mybatis.model.select_events", para,row);
			}
			List<Map<String,Object>> result = (List<Map<String,Object>>)data;
			if(result.size() <= 0) return null;
			if(result.size() > (row.getOffset() + row.getLimit())) {
				return result.subList(row.getOffset(), row.getOffset() + row.getLimit());
			}else {
				//已分页完毕，清除缓存数据
				CacheUtils.getCacheUtils().deleteData(key);
				return result.subList(row.getOffset(), result.size());
			}
		}
	}
	
	//参与事件模型：返回多张表数据:优化分页方式
	public ServiceResponse getstoreeventlist(ServiceSession session, JSONObject jsonparam) throws Exception {
		JSONObject rtnobj  = new JSONObject();
		JSONObject metadata= new JSONObject();
		int  pageno        = getParamWithCheck(jsonparam, "page_no", false, 1 );
		int  pagesize      = getParamWithCheck(jsonparam, "page_size", false, 50);
		Map<String,Object> para = new HashMap<String,Object>();
		para.put("ent_id", session.getEnt_id());
		para.put("store", getParamWithCheck(jsonparam, "store", false, "ALL"));
		para.put("tmdd",  getParamWithCheck(jsonparam, "tmdd", true, 0L));
		para.put("maxtmdd", getParamWithCheck(jsonparam,"maxtmdd",true,0L));
		// billid is put into the map only when the request has it, so without it the mapper sees
		// the key absent.
		if(jsonparam.containsKey("billid"))
			para.put("billid", getParamWithCheck(jsonparam, "billid", false, ""));
		
		// These page the related tables, separately from page_no and page_size, which page the
		// events themselves.
		int subPageSize = getParamWithCheck(jsonparam,"sub_pagesize",false,10000);
		int subPageNo = getParamWithCheck(jsonparam,"sub_pageno",false,1);
		
		List<String> list_evts = new ArrayList<String>();
		if (jsonparam.containsKey("evt_list")) {
			// An explicit comma-separated evt_list skips the event query. The response then has no
			// events table, and each id is trimmed and parsed, so a non-numeric entry throws.
			list_evts = Arrays.asList(getParamWithCheck(jsonparam, "evt_list", false, "").split(","));
		}
		
		// Locks on the class object, so concurrent calls in this JVM run this block one at a time.
		synchronized(this.getClass()) {
			FMybatisTemplate fso   = this.getStorageOperations(FMybatisTemplate.class);
			
			//根据参数条件查询真实事件号（分页）
			List<Long> lst    = new ArrayList<Long>();
			if(list_evts != null && list_evts.size() > 0) {
				lst = list_evts.stream().map(s->Long.parseLong(s.trim())).collect(Collectors.toList());
			}else {
				// Offset is (page_no - 1) * page_size; page 2 of 50 starts at offset 50, which
				// getPageEvents serves from its cache.
				RowBounds row     = new RowBounds((pageno - 1) * pagesize,pagesize);
				List<Map<String,Object>> evts = getPageEvents(fso,para,row);
				if(evts == null || evts.size() <= 0) return ServiceResponse.buildSuccess(rtnobj);
				rtnobj.put( EvtMainBean.fetchAnnotationTableName(EvtMainBean.class) ,  evts);
				metadata.put( EvtMainBean.fetchAnnotationTableName(EvtMainBean.class) ,  "eid");
				// 从事件表取出模型事件号
				for(Map<String,Object> evt : evts) {
					lst.add(MapUtils.getLongValue(evt, "eid"));
				}
			}
			
			// 根据事件号列表，取总部参与事件关联模型数据
			Criteria criteria_det = Criteria.where("ent_id").is(session.getEnt_id()).and("evt_id").in(lst);
			Query query_det       = new Query(criteria_det);
			// These seven tables share the sub-page window but have no sort.
			query_det.skip((subPageNo - 1)  * subPageSize);
			query_det.limit(subPageSize);
			
			putSubTableData(rtnobj,metadata,"evt_id",fso,query_det,EvtPolicyBean.class);
			putSubTableData(rtnobj,metadata,"evt_id",fso,query_det,EvtPolicyLadderBean.class);
			putSubTableData(rtnobj,metadata,"evt_id",fso,query_det,EvtPolicyLimitBean.class);
			putSubTableData(rtnobj,metadata,"evt_id",fso,query_det,EvtResultCouponBean.class);
			putSubTableData(rtnobj,metadata,"evt_id",fso,query_det,EvtResultGiftBean.class);
			putSubTableData(rtnobj,metadata,"evt_id",fso,query_det,EvtScopeConsBean.class);
			putSubTableData(rtnobj,metadata,"evt_id",fso,query_det,EvtScopePayBean.class);
			
			List<String> orgs = new ArrayList<>();
			orgs.add(getParamWithCheck(jsonparam, "store", false, "ALL"));
			orgs.add("%");
			orgs.add("ALL");
			// Item and org rows are narrowed to those whose org_code is the requested store, "%"
			// or "ALL", or that have no org_code, and they are sorted by seqno.
			criteria_det = criteria_det.andOperator(new Criteria[] {
					new Criteria().orOperator(new Criteria[] {
							Criteria.where("org_code").in(orgs), Criteria.where("org_code").exists(false)
					})
			});
			query_det = new Query(criteria_det);
			query_det.skip((subPageNo - 1)  * subPageSize);
			query_det.limit(subPageSize);
			query_det.with(new Sort(new String [] {"seqno"}));
			
			putSubTableData(rtnobj,metadata,"evt_id",fso,query_det,EvtScopeItemBean.class);
			putSubTableData(rtnobj,metadata,"evt_id",fso,query_det,EvtScopeOrgBean.class);
			
			// Signals the caller to request the next sub_pageno when any returned table filled a
			// sub-page.
			metadata.put("next_page", checkNextPages(subPageSize, rtnobj , metadata));
			
			rtnobj.put("metadata", metadata);
		}
		
		return ServiceResponse.buildSuccess(rtnobj);
	}
	
	public String checkNextPages(int subPageSize, JSONObject dataObject, JSONObject metadata) {
	    // Checks every table named in metadata, the events table included, and returns "Y" as soon
	    // as one list has at least subPageSize rows. A full page may mean more rows remain.
	    for (String key : metadata.keySet()) {
	        if (dataObject.containsKey(key))
	            if (((List) dataObject.get(key)).size() >= subPageSize)
	              return "Y";
	              continue;
	    }
	    return "N";
	}	

	//参与事件模型：标签关联关系
	public ServiceResponse gettagrelylist(ServiceSession session, JSONObject jsonparam) throws Exception {
		JSONObject rtnobj  = new JSONObject();
		JSONObject metadata= new JSONObject();
		long tmdd          = getParamWithCheck(jsonparam, "tmdd", true, 0L);
		long maxtmdd       = getParamWithCheck(jsonparam, "maxtmdd", true, 0L);
		int  pageno        = getParamWithCheck(jsonparam, "page_no", false, 1 );
		int  pagesize      = getParamWithCheck(jsonparam, "page_size", false, 50);
		
		FStorageOperations fso = this.getStorageOperations();
		// Same exclusive-lower, inclusive-upper tmdd window and 1-based paging as geteventlist,
		// but read from the tag relation table and sorted by tmdd alone.
		Criteria criteria  = Criteria.where("ent_id").is(session.getEnt_id()).and("tmdd").gt(tmdd).lte(maxtmdd);
		Query query        = new Query(criteria);
		Sort  order        = new Sort("tmdd".split(","));
		if (pageno >= 1) {
			query.with(new PageRequest(pageno - 1, pagesize, order));//分页
		} else if (order != null) {
			query.with(order);	
		}
		
		// 读取模型标签关联关系表
		List<Map<String,Object>> evts  = fso.select(query,"m$tagrely");
		if(evts.size() <= 0) return ServiceResponse.buildSuccess(rtnobj);
		
		rtnobj.put( EvtScopeTagBean.fetchAnnotationTableName(EvtScopeTagBean.class) ,  evts);
		metadata.put( EvtScopeTagBean.fetchAnnotationTableName(EvtScopeTagBean.class) ,  "tag_key");
		
		rtnobj.put("metadata", metadata);
		
		return ServiceResponse.buildSuccess(rtnobj);
	}
	
	// 参与事件模型：未支付事件单
	public ServiceResponse getnopaylist(ServiceSession session, JSONObject jsonparam) throws Exception {
		JSONObject rtnobj  = new JSONObject();
		JSONObject metadata= new JSONObject();
		long tmdd          = getParamWithCheck(jsonparam, "tmdd", true, 0L);
		long maxtmdd       = getParamWithCheck(jsonparam, "maxtmdd", true, 0L);
		int  pageno        = getParamWithCheck(jsonparam, "page_no", false, 1 );
		int  pagesize      = getParamWithCheck(jsonparam, "page_size", false, 50);
		
		FStorageOperations fso = this.getStorageOperations();
		// Same window and paging rules as gettagrelylist, applied to the unpaid-record table, with
		// seqno reported as its key column.
		Criteria criteria  = Criteria.where("ent_id").is(session.getEnt_id()).and("tmdd").gt(tmdd).lte(maxtmdd);
		Query query        = new Query(criteria);
		Sort  order        = new Sort("tmdd".split(","));
		if (pageno >= 1) {
			query.with(new PageRequest(pageno - 1, pagesize, order));//分页
		} else if (order != null) {
			query.with(order);	
		}
		
		// 读取未支付事件单
		List<Map<String,Object>> evts  = fso.select(query,"m$eventpolicynopay");
		if(evts.size() <= 0) return ServiceResponse.buildSuccess(rtnobj);
		
		rtnobj.put( EvtPolicyNopayBean.fetchAnnotationTableName(EvtPolicyNopayBean.class) ,  evts);
		metadata.put( EvtPolicyNopayBean.fetchAnnotationTableName(EvtPolicyNopayBean.class) ,  "seqno");
		
		rtnobj.put("metadata", metadata);
		
		return ServiceResponse.buildSuccess(rtnobj);
	}
	
	public ServiceResponse search(ServiceSession session,JSONObject jsonparam) throws Exception {
		// Delegates to the search service's bean; no work happens here.
		return ModelSearchServiceImpl.getInstance().search(session, jsonparam);
	}
	
	public ServiceResponse queryDetail(ServiceSession session,JSONObject jsonparam) throws Exception {
		return ModelSearchServiceImpl.getInstance().queryDetail(session, jsonparam);
	}
	
	public ServiceResponse ClearHisOrders(ServiceSession session,JSONObject jsonparam) throws Exception {
		// clear_days is required and parsed with Integer.parseInt, replacing HisOrderDays before
		// the cleanup runs.
		setHisOrderDays(Integer.parseInt(getParamWithCheck(jsonparam, "clear_days", true, "")));
		ClearHisOrders();
		return ServiceResponse.buildSuccess(null);
	}
	
	//删除订单主表历史数据
	@Transactional(propagation = Propagation.REQUIRES_NEW)
	public void ClearHisOrders() throws Exception {
		
		if(getHisOrderDays() <= 0) {
			XxlJobLogger.log("删除过期订单：日期无效！");
			return;
		}
		
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		long FirstTime= System.currentTimeMillis();
		long tot_rows = 0L;
		long tot_fail = 0;
		FStorageOperations storage = null;
		try {
			storage       = this.getStorageOperations();
			StringBuffer total = null;
			JSONObject param1  = new JSONObject();
			JSONObject param2  = new JSONObject();
			JSONObject dt      = new JSONObject();
			// sale_date is compared as a yyyy-MM-dd string, like the event cutoffs above.
			dt.put("$lt", sdf.format(DateUtils.addDays(new Date(),(-1* getHisOrderDays()))));
			param1.put("sale_date", dt);
			// Batch deletes run under the single OrderEnts ent_id, so only that enterprise's orders are read.
			if(getOrderEnts() >= 0) {
				param1.put("ent_id", getOrderEnts());
			}
			param1.put("page_size", 1000);
			// stop() makes this loop exit before its next batch. It also ends when a query
			// returns no rows or more than 10 batches have failed.
			while(RUNJOB.get()) {
				if(tot_fail > 10) {
					XxlJobLogger.log("删除过期 {} 天的订单:: 错误超过 {} 次，本次执行终止", getHisOrderDays(),tot_fail);
					break;
				}
				long StartTime     = System.currentTimeMillis();
				// Called through getInstance() so the search gets its REQUIRES_NEW transaction.
				// Deleted orders drop out of the next identical search, which is how the loop
				// advances.
				List<OrderMainBean> orders = getInstance().doSearch(param1,OrderMainBean.class,total);
				this.getLogger().info("ClearHisorder:".concat(param1.toJSONString()).concat("-> size:").concat(String.valueOf(orders.size())));
				if(StringUtils.isEmpty(orders) || orders.size() <= 0) break;
				TransactionStatus txStatus = TransactionManager.newTransaction();
				try {
					//删除订单及所有关联表
					List<String> list_billno = new ArrayList<String>();
					for(OrderMainBean order : orders) {
						getLogger().info("ClearHisorder:".concat(String.valueOf(order.getBillno())));
						
						// With a negative OrderEnts each order is deleted under its own ent_id and
						// logged; otherwise bill numbers are gathered for one batch delete per
						// table.
						if(getOrderEnts() < 0) {
							ClearHisOrderByBillno(storage,order);
							XxlJobLogger.log("删除过期订单： {}", order.getBillno());
						}else {
							list_billno.add(order.getBillno());
						}
					}
					
					if(getOrderEnts() >= 0) {
						ClearHisOrderByBatch(storage,getOrderEnts(),list_billno);
					}
					
					TransactionManager.commit(txStatus);
				}catch(Exception ex) {
					TransactionManager.rollback(txStatus);
					ex.printStackTrace();
					tot_fail++;
				}
				// Counts orders read, including those in batches that rolled back.
				tot_rows = tot_rows + orders.size();
				XxlJobLogger.log("删除过期 {} 天的订单: 本次 {} 条, 耗时 {} ms", getHisOrderDays(),orders.size(),System.currentTimeMillis() - StartTime);
			}
			XxlJobLogger.log("删除过期 {} 天的订单: 累计 {} 条, 耗时 {} ms", getHisOrderDays(),tot_rows,System.currentTimeMillis() - FirstTime);
		} finally {
			if(storage != null) storage.destroy();
			getLogger().info("ClearHisorder: End");
		}
	}
	
	// SQL字符串字面量转义：单引号加倍（MySQL下反斜杠同样加倍）
	private String escapeSql(FMybatisTemplate storage, String value) {
		if (value == null) return null;
		String result = value;
		if (storage.getDBType() == QueryExtractor.DBTYPE.MYSQL) {
			// Backslashes are doubled before quotes, so on MySQL a'b\c becomes a''b\\c; elsewhere
			// only the quote is doubled.
			result = result.replace("\\", "\\\\");
		}
		return result.replace("'", "''");
	}
	
	//核心：根据订单号顺序删除
	@Transactional(propagation = Propagation.REQUIRED)
	public void ClearHisOrderByBillno(FStorageOperations storage,OrderMainBean order) {
		// With ent_id 5 and billno B1 this formats to: delete from saleorderdetail where ent_id =
		// 5 and billno = 'B1'. Detail tables are deleted before the saleorders header.
		String delSql = "delete from %s where ent_id = %d and billno = '%s'";
		FMybatisTemplate fmt = (FMybatisTemplate)storage;
		SqlSessionTemplate db = fmt.getSqlSessionTemplate();
		String billno = escapeSql(fmt, order.getBillno());
		db.delete("mybatis.sql.delete", String.format(delSql,"saleorderdetail",order.getEnt_id(), billno));
		db.delete("mybatis.sql.delete", String.format(delSql,"saleorderpay",order.getEnt_id(), billno));
		db.delete("mybatis.sql.delete", String.format(delSql,"saleordergains",order.getEnt_id(), billno));
		db.delete("mybatis.sql.delete", String.format(delSql,"saleorderpop",order.getEnt_id(), billno));
		db.delete("mybatis.sql.delete", String.format(delSql,"saleorderusecoupon",order.getEnt_id(), billno));
		db.delete("mybatis.sql.delete", String.format(delSql,"saleordergaincoupon",order.getEnt_id(), billno));
		db.delete("mybatis.sql.delete", String.format(delSql,"saleorders",order.getEnt_id(), billno));
	}
	
	//优化：根据订单号批量删除
	@Transactional(propagation = Propagation.REQUIRED)
	public void ClearHisOrderByBatch(FStorageOperations storage,long ent_id,List<String> billnos) {
		
		FMybatisTemplate fmt = (FMybatisTemplate)storage;
		StringBuilder sb = new StringBuilder();
		// Each bill number is quoted and escaped, giving 'B1','B2', with a trailing comma that the
		// next step strips.
		for(String bill : billnos) {
			sb.append("'").append(escapeSql(fmt, bill)).append("'").append(",");
		}
		
		// Needs at least one bill number, since an empty list makes substring(0, -1) throw.
		// ClearHisOrders calls this only after a non-empty search, with every order added.
		String billSql = sb.substring(0,sb.length() - 1).toString();
		// With ent_id 5 and bills B1 and B2 this yields: delete from saleorderdetail where ent_id
		// = 5 and billno in ('B1','B2'), repeated per table with saleorders last.
		String delSql  = "delete from %s where ent_id = %d and billno in (%s)";
		SqlSessionTemplate db = fmt.getSqlSessionTemplate();
		db.delete("mybatis.sql.delete", String.format(delSql,"saleorderdetail",ent_id, billSql));
		db.delete("mybatis.sql.delete", String.format(delSql,"saleorderpay",ent_id, billSql));
		db.delete("mybatis.sql.delete", String.format(delSql,"saleordergains",ent_id, billSql));
		db.delete("mybatis.sql.delete", String.format(delSql,"saleorderpop",ent_id, billSql));
		db.delete("mybatis.sql.delete", String.format(delSql,"saleorderusecoupon",ent_id, billSql));
		db.delete("mybatis.sql.delete", String.format(delSql,"saleordergaincoupon",ent_id, billSql));
		db.delete("mybatis.sql.delete", String.format(delSql,"saleorders",ent_id, billSql));
	}
}
