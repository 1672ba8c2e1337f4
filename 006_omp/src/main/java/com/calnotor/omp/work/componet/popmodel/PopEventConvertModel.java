package com.calnotor.omp.work.componet.popmodel;
import com.alibaba.fastjson.JSONObject;
import com.calnotor.ocp.common.component.BasicComponent;
import com.calnotor.ocp.common.entity.ConfigBean;
import com.calnotor.ocp.common.exception.ServiceException;
import com.calnotor.ocp.common.util.SpringBeanFactory;
import com.calnotor.ocp.common.util.UniqueID;
import com.calnotor.omd.storage.FMybatisTemplate;
import com.calnotor.omd.storage.FStorageOperations;
import com.calnotor.omp.work.componet.PopEventServiceImpl;
import com.calnotor.omp.work.entity.common.DictBean;
import com.calnotor.omp.work.entity.event.PopEventDetailRepeatBean;
import com.calnotor.omp.work.entity.event.PopEventHeadBean;
import com.calnotor.omp.work.entity.event.PopEventRuleBean;
import com.calnotor.omp.work.entity.popmodel.EvtMainBean;
import com.calnotor.omp.work.entity.popmodel.EvtPolicyBean;
import com.calnotor.omp.work.entity.popmodel.EvtPolicyLadderBean;
import com.calnotor.omp.work.entity.popmodel.EvtPolicyLimitBean;
import com.calnotor.omp.work.entity.popmodel.EvtResultCouponBean;
import com.calnotor.omp.work.entity.popmodel.EvtResultGiftBean;
import com.calnotor.omp.work.entity.popmodel.EvtScopeConsBean;
import com.calnotor.omp.work.entity.popmodel.EvtScopeItemBean;
import com.calnotor.omp.work.entity.popmodel.EvtScopeOrgBean;
import com.calnotor.omp.work.entity.popmodel.EvtScopePayBean;
import com.calnotor.omp.work.service.DictService;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.data.mongodb.core.query.Update;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.StringUtils;

public class PopEventConvertModel extends BasicComponent {
	
	@Autowired
    private DictService dictService;
	boolean syncmode=true;
	
	protected ConfigBean cfg; 
	
    JSONObject modelJson = new JSONObject();
	
	@Autowired
	private EventIdSrv eventidsrv;

	/**
	 * 执行模式: true -同步模式 false-异步模式
	 * @return
	 */
	public boolean isSyncmode() {
		return syncmode;
	}

	public void setSyncmode(boolean syncmode) {
		this.syncmode = syncmode;
	}

	public ConfigBean getCfg() {
		return cfg;
	}

	public void setCfg(ConfigBean cfg) {
		this.cfg = cfg;
	}

	/**
	 * 获取Eventid服务
	 * @return
	 */
	public EventIdSrv getEventidsrv() {
		return eventidsrv;
	}

	/**
	 * 注入Eventid服务
	 * @param eventidsrv
	 */
	public void setEventidsrv(EventIdSrv eventidsrv) {
		this.eventidsrv = eventidsrv;
	}

	/**
	 * 获取eventid.
	 * 子类可重写该方法
	 * @param ent_id
	 * @return
	 */
	public long getEventId(long ent_id) {
		return UniqueID.getUniqueID();
		
	}
	
	/**
	 * 创建转换器对象
	 * @param type 商品模型来源
	 * @return 返回转换器对象
	 */
	public static PopEventConvertModel createConvertModel(String type) {
		
		String objname = "omp.work.popmodel";

		PopEventConvertModel popobject=null;
		
		String beanname = objname+"."+type;
		if (SpringBeanFactory.containsBean(beanname)) {
			popobject = SpringBeanFactory.getBean(beanname,PopEventConvertModel.class);
		}else {
			popobject = SpringBeanFactory.getBean(objname,PopEventConvertModel.class);
		}
		
		if (popobject==null) {
			throw new ServiceException("10000", "找不到模型转换对象:{0}",new Object[] {type});
		}
		
		return popobject;
	}
	
	/**
	 * These fields are instance state rebuilt on every conversion. Concurrent conversions on the
	 * same bean overwrite each other's definitions, dictionary rows and modelJson.
	 */
	protected Map<String, Map<String, Object>> mappopdefine = null;
	protected Map<String, Map<String, Object>> mappopextend = null;
	
	protected List<Map<String, Object>> lstdictdata = null;
	
	/**
	 * These caches are static, so they are shared by every converter bean and filled at most once
	 * per JVM while non-empty. Nothing in this class clears them.
	 */
	private static Map<String, String> dictdetailVal = new HashMap<>();
	private static Map<String, String> dictdetailPro1 = new HashMap<>();
	private static Map<String, Integer>  dictdetailCode = new HashMap<>();
	protected static Map<String, String> dictdetailUnif = new HashMap<>();
	
	public void initDict(){	
		
		// The emptiness check is repeated inside the lock so that two callers racing past the
		// outer check in doConvertModel do not both load the dictionary. If the load fails, the
		// exception is only printed, the map stays empty and the next call tries again.
		synchronized(dictdetailVal){
			if(dictdetailVal.isEmpty()){
				JSONObject jsonparam = new JSONObject();
				jsonparam.put("fields", "code,name,ddvalue,ddorderno");
				jsonparam.put("dict_group_code", "popdimension");
				try {
					List<Map<String, Object>> list = this.doSearchForMap(jsonparam, DictBean.class, null);
					for (int i = 0; i < list.size(); i++) {
						Map<String, Object> row = list.get(i);
						dictdetailVal.put((String) row.get("ddvalue"),(String) row.get("code"));
						// Throws if a row has no ddorderno value. The exception is caught below
						// and leaves dictdetailVal partly filled, which then counts as loaded.
						dictdetailCode.put((String) row.get("code"),Integer.valueOf(row.get("ddorderno").toString()));
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	public void getUnif(){
		
		synchronized(dictdetailUnif){
			if(dictdetailUnif.isEmpty()){
				JSONObject jsonparam = new JSONObject();
				jsonparam.put("fields", "code,name,ddvalue,ddorderno");
				jsonparam.put("dict_group_code", "unif");
				try {
					List<Map<String, Object>> list = this.doSearchForMap(jsonparam, DictBean.class, null);
					for (int i = 0; i < list.size(); i++) {
						Map<String, Object> row = list.get(i);
						dictdetailUnif.put((String) row.get("code"),(String) row.get("ddvalue"));					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	
	public void doConvertModelBefore(PopEventHeadBean eventhead,boolean force) {
		
	}
	
	/**
	 * 转换商品模型
	 * @param eventhead 模型数据
	 * @param force
     * @throws Exception 数据库异常
	 */
	@Transactional(propagation=Propagation.REQUIRED)
	public void doConvertModel(PopEventHeadBean eventhead,boolean force) throws Exception {
		
		doConvertModelBefore(eventhead,force);
		
		FStorageOperations storage=null;
		 
		 try {
			 storage = getStorageOperations();
			 Criteria criteria = null;
			 Query query = null;
			 
			 // Every globpopdefine record that has a moduleid is loaded and keyed by moduleid as a
			 // string; with duplicate moduleids the last record wins. A missing moduleid becomes
			 // the string "null" through String.valueOf, which is not empty, so it is still added.
			 criteria = Criteria.where("moduleid").exists(true);
			 query = new Query(criteria);
				
			 List<Map<String,Object>> lstpopdefine = storage.select(query, "globpopdefine");
			 if (lstpopdefine != null) {
				 mappopdefine = new HashMap<String, Map<String, Object>>();
				 for (Map<String, Object> map : lstpopdefine) {
						
					 String defid = String.valueOf(map.get("moduleid"));
					 if(StringUtils.isEmpty(defid)) {
						 continue;
					 }
					 mappopdefine.put(defid, map);
				 }
			 }
			 
			 // Extension definitions are loaded only when the config enables them, and are keyed
			 // as "moduleid_corpid", for example "6002201_3". If disabled, mappopextend keeps
			 // whatever a previous run left in it.
			 if (cfg !=null && "Y".equalsIgnoreCase(cfg.getEnabledPopExtend())) {
				 //加载POPDEFINE_扩展
				 lstpopdefine = storage.select(query, "globpopdefine_extend");
				 if (lstpopdefine != null) {
					 mappopextend = new HashMap<String, Map<String, Object>>();
					 for (Map<String, Object> map : lstpopdefine) {
						 String defid = String.valueOf(map.get("moduleid"));
						 String coprid = String.valueOf(map.get("corpid"));
						 if(StringUtils.isEmpty(defid) || StringUtils.isEmpty(coprid)) {
							 continue;
						 }
						 mappopextend.put(defid+"_"+coprid, map);
					 }
				 }
			 }
			 
			 // Dictionary rows for the six rule dictionaries are read for the bill's enterprise
			 // first. If that enterprise has none, the rows for ent_id 0 are used instead, and
			 // this fallback query reads all fields.
			 criteria= Criteria.where("ent_id").is(eventhead.getEnt_id()).
					and("dtcode").in(new Object[] {"rulegrouptype","rulecondtype","rulecyclictype","ruledisprotype","rulepaytype",
										   "rulecalcmode"});
			 query = new Query(criteria);
			 query.fields().include("dtcode");
			 query.fields().include("ddcode");
			 query.fields().include("ddname");
			 query.fields().include("ddvalue");
			 lstdictdata = storage.select(query,"dictdetail");
			 if (lstdictdata==null || lstdictdata.size()<=0) {
				 criteria= Criteria.where("ent_id").is(0).
							and("dtcode").in(new Object[] {"rulegrouptype","rulecondtype","rulecyclictype","ruledisprotype","rulepaytype",
										   "rulecalcmode"});
				 query = new Query(criteria);
				 lstdictdata = storage.select(query,"dictdetail");	
			 }
		     
			 
			 // The dimension list and the evtids returned by convertEvtMain are passed to every
			 // later step, so the main records must be written before policies and scopes.
			 List<String> dimens = getEventDimenList(eventhead,force);
			 //转换eventmain
			 Map<String, Map<String, Long>> evtids = convertEvtMain(storage, eventhead, dimens);
			 //转换EvtPolicy
			 convertEvtPolicy(storage, eventhead, dimens, evtids);
			 
			 if ("6002211".equals(eventhead.getBillmoduleid())) {
				 //赠送
				 convertResultGift(storage, eventhead, dimens, evtids);
			 }
			 //商品池
			 convertItemScope(storage, eventhead, dimens, evtids);
			 
			 //统计门店
			 convertOrgScope(storage, eventhead, dimens, evtids);
			 
			 //促销消费范围
			 convertConsScope(storage, eventhead, dimens, evtids);
			 
			 // Bills of modules 6001227, 6001228 and 6001229 get bank payment scopes; all other
			 // modules get the ordinary payment scope.
			 if(!"6001227".equals(eventhead.getBillmoduleid()) && !"6001228".equals(eventhead.getBillmoduleid()) && !"6001229".equals(eventhead.getBillmoduleid())) {
				 //支付方式范围
				 convertPayScope(storage, eventhead, dimens, evtids);
			 }else {
				 //支付方式范围
				 convertBankPayScope(storage, eventhead, dimens, evtids);
			 }		 
			 
			//更新模型状态为未生效(草稿)
			doEffectModel(eventhead.getEnt_id(), eventhead.getBillno(), false);
		     
		}finally {
			// The storage handle is released even when a step throws, and the exception still
			// propagates so the transaction rolls back.
			if (storage != null) {
				storage.destroy();
		 	}
		}
		
	}
	
	
	
	public void getDictPay(){
		
		synchronized(dictdetailPro1){
			if(dictdetailPro1.isEmpty()){
				JSONObject jsonparam = new JSONObject();
				jsonparam.put("fields", "code,name,ddvalue,ddorderno");
				jsonparam.put("dict_group_code", "pays");
				try {
					List<Map<String, Object>> list = this.doSearchForMap(jsonparam, DictBean.class, null);
					for (int i = 0; i < list.size(); i++) {
						Map<String, Object> row = list.get(i);
						// A null ddvalue is stored as an empty string, so a code is never missing
						// from this map just because it has no value.
						dictdetailPro1.put((String) row.get("code"),(String) (row.get("ddvalue") == null ? "" : row.get("ddvalue")));					
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}
	/**
	 * Runs in its own transaction, so clearing the old model is committed even if the conversion
	 * that follows rolls back. Sync mode cancels the old rows (status 2022) and async mode deletes
	 * them.
	 */
	@Transactional(propagation=Propagation.REQUIRES_NEW)
	public void preConvertModel(long ent_id, String billno) throws Exception {
		//先作废或删除以前的数据
		if (isSyncmode()) {
			doCancelModel(ent_id, billno);
		}else {
			doDeleteModel(ent_id, billno);
		}
		
	}
	/**
	 * 转换商品模型
	 * @param eventhead 模型数据
	 * @param force
	 * @param type
     * @throws Exception 数据库异常
	 */
	@Transactional(propagation=Propagation.REQUIRED)
	public JSONObject doConvertModel(PopEventHeadBean eventhead,boolean force,boolean type) throws Exception {
		
		doConvertModelBefore(eventhead,force);
		 // A fresh result object is made per call. This overload does not reset the model status
		 // to draft, and it returns whatever the convert steps put into modelJson.
		 modelJson = new JSONObject();
		FStorageOperations storage=null;
		 
		 try {
			 storage = getStorageOperations();
			 Criteria criteria = null;
			 Query query = null;
			 
			 criteria = Criteria.where("moduleid").exists(true);
			 query = new Query(criteria);
				
			 List<Map<String,Object>> lstpopdefine = storage.select(query, "globpopdefine");
			 if (lstpopdefine != null) {
				 mappopdefine = new HashMap<String, Map<String, Object>>();
				 for (Map<String, Object> map : lstpopdefine) {
						
					 String defid = String.valueOf(map.get("moduleid"));
					 if(StringUtils.isEmpty(defid)) {
						 continue;
					 }
					 mappopdefine.put(defid, map);
				 }
			 }
			 
			 if (cfg !=null && "Y".equalsIgnoreCase(cfg.getEnabledPopExtend())) {
				 //加载POPDEFINE_扩展
				 lstpopdefine = storage.select(query, "globpopdefine_extend");
				 if (lstpopdefine != null) {
					 mappopextend = new HashMap<String, Map<String, Object>>();
					 for (Map<String, Object> map : lstpopdefine) {
						 String defid = String.valueOf(map.get("moduleid"));
						 String coprid = String.valueOf(map.get("corpid"));
						 if(StringUtils.isEmpty(defid) || StringUtils.isEmpty(coprid)) {
							 continue;
						 }
						 mappopextend.put(defid+"_"+coprid, map);
					 }
				 }
			 }
			 
			 criteria= Criteria.where("ent_id").is(eventhead.getEnt_id()).
					and("dtcode").in(new Object[] {"rulegrouptype","rulecondtype","rulecyclictype","ruledisprotype","rulepaytype",
										   "rulecalcmode"});
			 query = new Query(criteria);
			 query.fields().include("dtcode");
			 query.fields().include("ddcode");
			 query.fields().include("ddname");
			 query.fields().include("ddvalue");
			 lstdictdata = storage.select(query,"dictdetail");
			 if (lstdictdata==null || lstdictdata.size()<=0) {
				 criteria= Criteria.where("ent_id").is(0).
							and("dtcode").in(new Object[] {"rulegrouptype","rulecondtype","rulecyclictype","ruledisprotype","rulepaytype",
										   "rulecalcmode"});
				 query = new Query(criteria);
				 lstdictdata = storage.select(query,"dictdetail");	
			 }
		     
			 
			 List<String> dimens = getEventDimenList(eventhead,force);
			 //转换eventmain
			 Map<String, Map<String, Long>> evtids = convertEvtMain(storage, eventhead, dimens,type);
			 //转换EvtPolicy
			 convertEvtPolicy(storage, eventhead, dimens, evtids,type);
			 
			 if ("6002211".equals(eventhead.getBillmoduleid())) {
				 //赠送
				 convertResultGift(storage, eventhead, dimens, evtids);
			 }
			 //商品池
			 convertItemScope(storage, eventhead, dimens, evtids,type);
			 
			 //统计门店
			 convertOrgScope(storage, eventhead, dimens, evtids,type);
			 
			 //促销消费范围
			 convertConsScope(storage, eventhead, dimens, evtids,type);
			 
			 if(!"6001227".equals(eventhead.getBillmoduleid()) && !"6001228".equals(eventhead.getBillmoduleid()) && !"6001229".equals(eventhead.getBillmoduleid())) {
				 //支付方式范围
				 convertPayScope(storage, eventhead, dimens, evtids,type);
			 }else {
				 //支付方式范围
				 convertBankPayScope(storage, eventhead, dimens, evtids);
			 }		 
		     
		}finally {
			if (storage != null) {
				storage.destroy();
		 	}
		}
		 return modelJson;
		
	}
	
	/**
	 * 转换商品模型
	 * @param ent_id 企业ID
	 * @param billno 单据号
     * @throws Exception 数据库异常
	 */
	@Transactional(propagation=Propagation.REQUIRED)
	public void doConvertModel(long ent_id,String billno,boolean force) throws Exception {
		
		// The dictionary caches are loaded lazily on first use.
		if(dictdetailVal.isEmpty()){
			initDict();
		}
		if (dictdetailPro1.isEmpty()) {
			getDictPay();
		}
		if(dictdetailUnif.isEmpty()){
			getUnif();
		}
		
		JSONObject json=new JSONObject();

		json.put("ent_id", ent_id);
		json.put("billno", billno);
		
		PopEventHeadBean eventhead  = SpringBeanFactory.getBean("omp.work.event", PopEventServiceImpl.class).doSearchOne(json, PopEventHeadBean.class);
		if (eventhead == null) {
			throw new ServiceException("10003", "{0} {1} [{2}] does not exist", new Object[] { "popeventhead", "billno", billno });
		}		
		// A bill with no detail rows is rejected. A 6002201 bill with no rule details is skipped
		// quietly and produces no model.
		if (eventhead.getPopeventdetail()==null || eventhead.getPopeventdetail().size()<=0) {
			throw new ServiceException("50004", "{0} [{1}] is empty", new Object[] { "popeventdetail", eventhead.getBillno() });
		}
		
		
		if ("6002201".equalsIgnoreCase(eventhead.getBillmoduleid())) {
			//没有规则明细则忽略
			if (eventhead.getPopeventruledet()==null || eventhead.getPopeventruledet().size()<=0) {
				return;
			}
		}
		
		doConvertModel(eventhead,force);
		
		
	}
	
	
	/**
	 * 按单据号删除商品模型
	 * @param ent_id 企业ID
	 * @param billno 单据号
  	 * @throws Exception 数据库异常
	 */
	@Transactional(propagation=Propagation.REQUIRED)
	public void doDeleteModel(long ent_id,String billno) throws Exception {
		
		doDeleteModel(ent_id,billno,null);
	}

	/**
	 * 按单据号删除商品模型
	 * @param ent_id 企业ID
	 * @param billno 单据号
	 * @param nsta
  	 * @throws Exception 数据库异常
	 */
	@Transactional(propagation=Propagation.REQUIRED)
	public void doDeleteModel(long ent_id,String billno,String nsta) throws Exception {
		
		 FStorageOperations storage=null;
		 
		 try {
			 storage = getStorageOperations();
			 
			 Criteria criteria=Criteria.where("ent_id").is(ent_id).and("billid").is(billno);
			 // With nsta empty or null, rows of every status for the bill are deleted; otherwise
			 // only rows of that status are deleted.
			 if (!StringUtils.isEmpty(nsta)) {
				 criteria.and("nsta").is(nsta);
			 }
			 Query query=new Query(criteria);
			 
			 if (storage.count(query, EvtMainBean.class)> 0) {
				 storage.delete(query, EvtMainBean.class);
			 }
			
			 if (storage.count(query, EvtPolicyBean.class)> 0) {
				 storage.delete(query, EvtPolicyBean.class);
			 }
			
			 if (storage.count(query, EvtPolicyLadderBean.class)> 0) {
				 storage.delete(query, EvtPolicyLadderBean.class);
			 }
			
			 if (storage.count(query, EvtPolicyLimitBean.class)> 0) {
				 storage.delete(query, EvtPolicyLimitBean.class);
			 }
			
			 if (storage.count(query, EvtResultCouponBean.class)> 0) {
				 storage.delete(query, EvtResultCouponBean.class);
			 }
			
			 if (storage.count(query, EvtResultGiftBean.class)> 0) {
				 storage.delete(query, EvtResultGiftBean.class);
			 }
			
			 if (storage.count(query, EvtScopeConsBean.class)> 0) {
				 storage.delete(query, EvtScopeConsBean.class);
			 }
			
			 if (storage.count(query, EvtScopeItemBean.class)> 0) {
				 storage.delete(query, EvtScopeItemBean.class);
			 }
			
			 if (storage.count(query, EvtScopeOrgBean.class)> 0) {
				 storage.delete(query, EvtScopeOrgBean.class);
			 }
			
			 if (storage.count(query, EvtScopePayBean.class)> 0) {
				 storage.delete(query, EvtScopePayBean.class);
			 }
		     
		}finally {
			if (storage != null) {
				storage.destroy();
		 	}
		}
		
	}
	
	/**
	 * 按单据号更新模型作废
	 * @param ent_id 企业ID
	 * @param billno 单据号
	 * @throws Exception 数据库异常
	 */
	@Transactional(propagation=Propagation.REQUIRED)
	public void doCancelModel(long ent_id, String billno) throws Exception {
		
		
		 FStorageOperations storage=null;
		 
		 try {
			 storage = getStorageOperations();
			 
			// Reads the current Unix time from the database rather than the JVM clock, so every
			// row marked here carries the same database-side timestamp; the result row must carry
			// a "utctime" column or the parse below fails.
			Map<String, Object> map = (Map<String, Object>) ((FMybatisTemplate)storage).getSqlSessionTemplate().selectOne("mybatis.sql.select_UNIX_TIMESTAMP");
			
			long utctime = Long.parseLong(map.get("utctime").toString());//当前秒数
			
			Update upt = new Update();
		    // Status 2022 marks the rows as cancelled; they are kept rather than removed, which is
		    // the sync-mode path chosen in preConvertModel.
		    upt.set("nsta",2022L);
		    upt.set("tmdd", utctime);
		     
			Criteria criteria=Criteria.where("ent_id").is(ent_id).and("billid").is(billno);
			Query query=new Query(criteria);
			
			// Each table is counted before it is updated, so tables with no rows for this bill are
			// skipped; the same query and update are reused for all ten tables.
			if (storage.count(query, EvtMainBean.class)> 0) {
				storage.update(query,upt, EvtMainBean.class);
			}
			
			if (storage.count(query, EvtPolicyBean.class)> 0) {
				storage.update(query,upt, EvtPolicyBean.class);
			}
			
			if (storage.count(query, EvtPolicyLadderBean.class)> 0) {
				storage.update(query,upt, EvtPolicyLadderBean.class);
			}
			
			if (storage.count(query, EvtPolicyLimitBean.class)> 0) {
				storage.update(query,upt, EvtPolicyLimitBean.class);
			}
			
			if (storage.count(query, EvtResultCouponBean.class)> 0) {
				storage.update(query,upt, EvtResultCouponBean.class);
			}
			
			if (storage.count(query, EvtResultGiftBean.class)> 0) {
				storage.update(query,upt, EvtResultGiftBean.class);
			}
			
			if (storage.count(query, EvtScopeConsBean.class)> 0) {
				storage.update(query,upt, EvtScopeConsBean.class);
			}
			
			if (storage.count(query, EvtScopeItemBean.class)> 0) {
				storage.update(query,upt, EvtScopeItemBean.class);
			}
			
			if (storage.count(query, EvtScopeOrgBean.class)> 0) {
				storage.update(query,upt, EvtScopeOrgBean.class);
			}
			
			if (storage.count(query, EvtScopePayBean.class)> 0) {
				storage.update(query,upt, EvtScopePayBean.class);
			}
		     
		}finally {
			if (storage != null) {
				storage.destroy();
		 	}
		}
		
		
	}
	
	
	protected PopEventRuleBean findEventRule(List<PopEventRuleBean> rules,String rulebillno) {
		
		// Rules whose bill number is "NOPOP" are matched by their rule module id instead. Returns
		// null when nothing matches; rulebillno must not be null.
		if (rules == null) return null;
		for (PopEventRuleBean rule : rules) {
			String ruleno = "NOPOP".equalsIgnoreCase(rule.getPoprulebillno()) ? rule.getPoprulemoduleid() : rule.getPoprulebillno();
			
			if (rulebillno.equals(ruleno)) {
				return rule;
			}
		}
		
		return null;
	

		
	}
	
	/**
	 * 修改模型状态
	 * @param ent_id 企业ID
	 * @param billno 单据号
	 * @param enable true-生效 false-未生效(草稿)
	 * @throws Exception 数据库异常
	 */
	@Transactional(propagation=Propagation.REQUIRED)
	public void doEffectModel(long ent_id, String billno,boolean enable) throws Exception {
		
		
		 FStorageOperations storage=null;
		 
		 try {
			 storage = getStorageOperations();
			 
			 Map<String, Object> map = (Map<String, Object>) ((FMybatisTemplate)storage).getSqlSessionTemplate().selectOne("mybatis.sql.select_UNIX_TIMESTAMP");
			 long utctime = Long.parseLong(map.get("utctime").toString());
				
			 Update upt = new Update();
			 upt.set("tmdd", utctime);
			 
			 Criteria criteria=Criteria.where("ent_id").is(ent_id).and("billid").is(billno);
			 
			 // The status change is guarded by the current status: enabling only moves rows from
			 // 2020 (draft) to 2021 (effective), and disabling only moves 2021 back to 2020, so
			 // cancelled rows (2022) are never touched here.
			 if(enable) {
				 upt.set("nsta", 2021L);
				 criteria.and("nsta").is(2020L);
				 //删除重复表的数据。
				 Criteria criteriarep=Criteria.where("ent_id").is(ent_id).and("sourcebillno").is(billno);
				 Query queryrep=new Query(criteriarep);
				 storage.delete(queryrep, PopEventDetailRepeatBean.class);
			 }else {
				 upt.set("nsta", 2020L);
				 criteria.and("nsta").is(2021L);
			 }
			 
			 Query query=new Query(criteria);
			 
			 // Unlike the cancel and delete paths, the update runs on every table without a count
			 // check first.
			 storage.update(query,upt, EvtMainBean.class);
			
			 storage.update(query,upt, EvtPolicyBean.class);
			
			 storage.update(query,upt, EvtPolicyLadderBean.class);
			
			 storage.update(query,upt, EvtPolicyLimitBean.class);
			
			 storage.update(query,upt, EvtResultCouponBean.class);
			
			 storage.update(query,upt, EvtResultGiftBean.class);
			
			 storage.update(query,upt, EvtScopeConsBean.class);
			
			 storage.update(query,upt, EvtScopeItemBean.class);
			
			 storage.update(query,upt, EvtScopeOrgBean.class);
			
			 storage.update(query,upt, EvtScopePayBean.class);
		     
		}finally {
			if (storage != null) {
				storage.destroy();
		 	}
		}
	}

	
}
