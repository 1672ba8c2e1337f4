/*
 * Turns a promotion event bill (a PopEventHeadBean with its detail, rule, payment, market,
 * channel, customer and date rows) into event-model records: EvtMainBean events, policies with
 * ladders, limits, gift and coupon results, and item, org, customer and payment scope rows. A
 * doConvertModel call first loads popdefine definitions, optional per-corp extensions and rule
 * dictionary rows into instance fields, builds dimension keys from the detail rows, then runs
 * convertEvtMain, convertEvtPolicy and the scope converters in that order. The steps share an
 * evtids map keyed ruleno_dimension that carries evt_id and, once the policy step has run,
 * policy_id. The three-argument doConvertModel passes its flag as insrt, and converters given
 * false build the modelJson mirror without their own inserts. doEffectModel, doCancelModel and
 * doDeleteModel move stored rows between statuses 2020, 2021 and 2022 or remove them, and static
 * dictionary caches are loaded lazily and shared by every instance.
 */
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

import com.alibaba.fastjson.JSONArray;
import com.calnotor.ocp.common.util.Utils;
import com.calnotor.omd.storage.mybatis.HashMapCase;
import com.calnotor.omp.work.entity.event.PopEventDetailBean;
import com.calnotor.omp.work.entity.event.PopEventPayBean;
import com.calnotor.omp.work.entity.topic.TopicPriorityBean;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import com.calnotor.omp.work.entity.rule.PopRuleAccntBean;
import com.calnotor.omp.work.entity.rule.PopRuleAccntLimitBean;
import com.calnotor.omp.work.entity.rule.PopRuleDetailBean;
import com.calnotor.omp.work.entity.rule.PopRuleGiftBean;
import com.calnotor.omp.work.entity.rule.PopRuleHeadBean;
import org.springframework.data.domain.Sort;
import com.calnotor.ocp.common.util.PrecisionUtils;
import com.calnotor.omp.work.entity.event.PopEventRandomBean;
import com.calnotor.omp.work.entity.topic.TopicAccntBean;
import java.math.BigDecimal;
import com.calnotor.omp.work.entity.event.PopEventDateBean;
import com.calnotor.omp.work.entity.common.GroupCodeDetailBean;
import com.calnotor.omp.work.entity.common.GroupCodeHeadBean;
import com.alibaba.fastjson.JSON;
import com.calnotor.omp.work.entity.common.BillChannelBean;
import com.calnotor.omp.work.entity.common.BillMktBean;
import com.calnotor.omp.work.entity.event.PopEventCustBean;
import com.calnotor.ocp.common.entity.AbstractEntityBean;
import com.calnotor.ocp.common.entity.ServiceResponse;
import com.calnotor.ocp.common.entity.ServiceSession;
import com.calnotor.ocp.common.util.RestClientUtils;
import com.calnotor.omp.work.entity.event.PopEventBankBean;
import com.calnotor.omp.work.entity.event.PopEventZkqDetailBean;
import java.lang.reflect.Field;
/**
 * createConvertModel can return a subclass registered as omp.work.popmodel.<type>, and that
 * subclass can override the protected hooks and steps: doConvertModelBefore, getEventId,
 * custEvtPolicyLadder, getItemPolicyGroup and each convert* method. The instance fields below hold
 * per-conversion state that the convert steps read, so they must be filled by a doConvertModel
 * overload before any step runs.
 */
public class PopEventConvertModel extends BasicComponent {
	
	@Autowired
    private DictService dictService;
	/**
	 * Defaults to true; preConvertModel keeps the previous model rows and marks them 2022 through
	 * doCancelModel when this is true, and physically removes them through doDeleteModel when it
	 * is false.
	 */
	boolean syncmode=true;
	
	/**
	 * Optional configuration read in three places: enabledPopExtend decides whether
	 * globpopdefine_extend is loaded, isCompareVipDiscount is read in the item-scope VIP branch,
	 * and matchDimen filters createDimenKey. A null cfg skips the first and last; the VIP branch
	 * dereferences it directly.
	 */
	protected ConfigBean cfg; 
	
    /**
     * JSON mirror of the records built by one conversion, keyed event, policy, ladder, gifts,
     * limits, coupon, items, orgs, cons and pays. Only the three-argument doConvertModel replaces
     * it with a fresh object; each step overwrites its own key, except limits, which
     * convertItemScope appends to.
     */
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
		// The ent_id argument is not read here; every call returns a fresh UniqueID value.
		// convertEvtMain calls this once per dimension and once more for each rule whose taketype
		// is neither Y nor A, so overriding it changes every evt_id.
		return UniqueID.getUniqueID();
		
	}
	
	/**
	 * 创建转换器对象
	 * @param type 商品模型来源
	 * @return 返回转换器对象
	 */
	public static PopEventConvertModel createConvertModel(String type) {
		
		// Beans are resolved by name: a type-specific bean named omp.work.popmodel.<type> is
		// preferred, otherwise the default omp.work.popmodel bean is used. For type X the first
		// name tried is omp.work.popmodel.X.
		String objname = "omp.work.popmodel";

		PopEventConvertModel popobject=null;
		
		String beanname = objname+"."+type;
		if (SpringBeanFactory.containsBean(beanname)) {
			popobject = SpringBeanFactory.getBean(beanname,PopEventConvertModel.class);
		}else {
			popobject = SpringBeanFactory.getBean(objname,PopEventConvertModel.class);
		}
		
		// Covers a getBean that yields null; the error code 10000 carries the requested type so
		// the missing bean name can be traced.
		if (popobject==null) {
			throw new ServiceException("10000", "找不到模型转换对象:{0}",new Object[] {type});
		}
		
		return popobject;
	}
	
	/**
	 * Popdefine rows keyed by their moduleid, rebuilt at the start of each doConvertModel call;
	 * findPopDefine resolves bill and rule module ids against this map, and most policy and scope
	 * fields fall back to its values.
	 */
	protected Map<String, Map<String, Object>> mappopdefine = null;
	/**
	 * Extension rows keyed moduleid_corpid, loaded only when cfg enables pop extend; until loaded
	 * this stays null, which turns off the nojoin override in convertItemScope.
	 */
	protected Map<String, Map<String, Object>> mappopextend = null;
	
	/**
	 * dictdetail rows (dtcode, ddcode, ddname, ddvalue) for the six rule* codes; findDictDataValue
	 * scans them to translate rule bill settings into policy and item-scope fields.
	 */
	protected List<Map<String, Object>> lstdictdata = null;
	
	/**
	 * Static caches shared by every instance and filled once per JVM. This one maps a popdimension
	 * ddvalue (a code mode) to its dictionary code, the dimension name used in the keys.
	 */
	private static Map<String, String> dictdetailVal = new HashMap<>();
	/**
	 * Maps a pays-group dictionary code to its ddvalue; for module 6002214 bills the bill's
	 * ruletype is looked up here to choose the module id used for popdefine resolution.
	 */
	private static Map<String, String> dictdetailPro1 = new HashMap<>();
	/**
	 * Maps a popdimension code to its ddorderno, the default dimension priority returned by
	 * getEventDimenPri when no topic priority list applies.
	 */
	private static Map<String, Integer>  dictdetailCode = new HashMap<>();
	/**
	 * Maps a unif-group code to a ddvalue of the form source,index, read by getDetailCodeMode and
	 * getRuleGiftCodeMode to decide which field and flag a typed goods code fills.
	 */
	protected static Map<String, String> dictdetailUnif = new HashMap<>();
	
	/**
	 * Loads the popdimension dictionary into dictdetailVal and dictdetailCode together. The lock
	 * is the cache map itself and emptiness is rechecked inside it, so concurrent callers load it
	 * once; a failed query is printed and leaves the map empty, so the next call retries.
	 */
	public void initDict(){	
		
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
						// A null ddorderno throws NullPointerException; the catch below then ends
						// the loop, keeping the rows already read in both maps.
						dictdetailCode.put((String) row.get("code"),Integer.valueOf(row.get("ddorderno").toString()));
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Same once-only load for the unif group, stored code to ddvalue; the code-mode builders read
	 * it without a lock once it is filled.
	 */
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
	
	
	/**
	 * Empty hook run first by both eventhead-based doConvertModel overloads, before any storage
	 * access, so a subclass can adjust the bill or reject it before anything is read or written.
	 */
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
			 // One storage handle serves every step of the conversion and is destroyed in the
			 // finally block even when a step throws; doEffectModel at the end opens and destroys
			 // its own handle.
			 storage = getStorageOperations();
			 Criteria criteria = null;
			 Query query = null;
			 
			 // Every globpopdefine row that has a moduleid is loaded; rows whose moduleid renders
			 // empty are skipped, and a later row with the same moduleid replaces an earlier one.
			 // A null select result leaves the previous map in place.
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
			 
			 // Extension rows come from the same moduleid-exists query and are keyed
			 // moduleid_corpid, so moduleid M1 with corpid C1 is stored under M1_C1 and a corpid
			 // of % gives the wildcard key findPopExtend falls back to.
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
			 
			 // Rule dictionary rows are read for the bill's enterprise first; only when none exist
			 // does the query fall back to rows of ent_id 0, and that fallback query fetches whole
			 // rows without the field restriction.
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
		     
			 
			 // Dimension keys drive every later step, and the order matters: convertEvtMain
			 // creates the evt_id entries in evtids, convertEvtPolicy adds policy_id to them, and
			 // the gift, item, org, customer and pay steps read both, so a step run out of order
			 // finds missing entries.
			 List<String> dimens = getEventDimenList(eventhead,force);
			 //转换eventmain
			 Map<String, Map<String, Long>> evtids = convertEvtMain(storage, eventhead, dimens);
			 //转换EvtPolicy
			 convertEvtPolicy(storage, eventhead, dimens, evtids);
			 
			 // Only bills of module 6002211 get the detail-based coupon gift rows from
			 // convertResultGift; other modules take their gifts from rule gift rows inside
			 // convertEvtPolicy.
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
			 
			 // Modules 6001227, 6001228 and 6001229 take their pay scope from the bank detail
			 // rows, every other module from the payment rows. The final doEffectModel(..., false)
			 // then moves this bill's 2021 rows back to 2020, which includes the bank pay rows
			 // convertBankPayScope inserts as 2021.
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
			if (storage != null) {
				storage.destroy();
		 	}
		}
		
	}
	
	
	
	/**
	 * Once-only load of the pays dictionary into dictdetailPro1. A null ddvalue is stored as an
	 * empty string, so a mapped but empty entry reaches findPopDefine as an empty event id, which
	 * skips the event-module lookups instead of falling back to the bill module.
	 */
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
						dictdetailPro1.put((String) row.get("code"),(String) (row.get("ddvalue") == null ? "" : row.get("ddvalue")));					
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}
	/**
	 * Runs in its own transaction (REQUIRES_NEW), so clearing the previous model commits
	 * independently of a conversion that follows. In sync mode old rows stay but are marked 2022
	 * by doCancelModel; otherwise doDeleteModel removes them.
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
		
		// Same pipeline as the two-argument overload, with type passed to the converters as insrt.
		// With type false, convertResultGift and convertBankPayScope, which always insert, are
		// skipped, and doEffectModel is never called here; modelJson is reset first and returned
		// at the end.
		doConvertModelBefore(eventhead,force);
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
				 if (type) {
					 convertResultGift(storage, eventhead, dimens, evtids);
				 }
			 }
			 //商品池
			 convertItemScope(storage, eventhead, dimens, evtids,type);
			 
			 //统计门店
			 convertOrgScope(storage, eventhead, dimens, evtids,type);
			 
			 //促销消费范围
			 convertConsScope(storage, eventhead, dimens, evtids,type);
			 
			 // With type false, bills of modules 6001227 to 6001229 get no pay scope at all,
			 // neither stored nor in the returned JSON, because only the bank converter handles
			 // them.
			 if(!"6001227".equals(eventhead.getBillmoduleid()) && !"6001228".equals(eventhead.getBillmoduleid()) && !"6001229".equals(eventhead.getBillmoduleid())) {
				 //支付方式范围
				 convertPayScope(storage, eventhead, dimens, evtids,type);
			 }else if (type) {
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
		
		// Entry point by bill number: fills the three static dictionaries when empty, loads the
		// bill through the omp.work.event service bean, validates it and hands it to the
		// two-argument overload. The emptiness checks here are unsynchronized, but each loader
		// rechecks under its own lock.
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
		
		// doSearchOne receives ent_id and billno as a JSON filter and returns the bill with its
		// child lists; a null result raises 10003 naming the bill number.
		PopEventHeadBean eventhead  = SpringBeanFactory.getBean("omp.work.event", PopEventServiceImpl.class).doSearchOne(json, PopEventHeadBean.class);
		if (eventhead == null) {
			throw new ServiceException("10003", "{0} {1} [{2}] does not exist", new Object[] { "popeventhead", "billno", billno });
		}		
		// A bill without detail rows raises 50004 here, before any storage work, because every
		// dimension key is derived from detail rows.
		if (eventhead.getPopeventdetail()==null || eventhead.getPopeventdetail().size()<=0) {
			throw new ServiceException("50004", "{0} [{1}] is empty", new Object[] { "popeventdetail", eventhead.getBillno() });
		}
		
		
		// A 6002201 bill without rule detail returns silently: nothing is converted and existing
		// model rows for the bill are left untouched.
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
		
		// Delegates with a null nsta, so every row of this bill in the ten model collections is
		// removed whatever its status.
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
			 
			 // The filter is ent_id plus billid; a non-empty nsta adds an equality term on nsta,
			 // so only rows with exactly that status value are removed.
			 Criteria criteria=Criteria.where("ent_id").is(ent_id).and("billid").is(billno);
			 if (!StringUtils.isEmpty(nsta)) {
				 criteria.and("nsta").is(nsta);
			 }
			 Query query=new Query(criteria);
			 
			 // Each of the ten model collections is counted before deleting, so a delete is issued
			 // only where the bill actually has rows.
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
			 
			// The current time in seconds is read from the database through the mybatis statement
			// select_UNIX_TIMESTAMP, so storage must be an FMybatisTemplate or the cast throws,
			// and the result must carry a utctime column or parsing fails.
			Map<String, Object> map = (Map<String, Object>) ((FMybatisTemplate)storage).getSqlSessionTemplate().selectOne("mybatis.sql.select_UNIX_TIMESTAMP");
			
			long utctime = Long.parseLong(map.get("utctime").toString());//当前秒数
			
			Update upt = new Update();
		    // Cancelling marks every row of the bill 2022 whatever its current status and stamps
		    // tmdd with the database time; the rows themselves are kept.
		    upt.set("nsta",2022L);
		    upt.set("tmdd", utctime);
		     
			Criteria criteria=Criteria.where("ent_id").is(ent_id).and("billid").is(billno);
			Query query=new Query(criteria);
			
			// Counting first skips the update on collections where the bill has no rows; all ten
			// collections share the same query and update.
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
	
	
	/**
	 * Matches a rule by the same key convertEvtMain built: the rule module id for NOPOP rules, the
	 * rule bill number otherwise. rulebillno must not be null; a null rule list or no match
	 * returns null.
	 */
	protected PopEventRuleBean findEventRule(List<PopEventRuleBean> rules,String rulebillno) {
		
		if (rules == null) return null;
		for (PopEventRuleBean rule : rules) {
			// NOPOP rules carry no rule bill, so their module id takes the bill number's place in
			// every evtids key.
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
			 
			 // Same database clock as doCancelModel; storage must be an FMybatisTemplate with a
			 // utctime column in the result.
			 Map<String, Object> map = (Map<String, Object>) ((FMybatisTemplate)storage).getSqlSessionTemplate().selectOne("mybatis.sql.select_UNIX_TIMESTAMP");
			 long utctime = Long.parseLong(map.get("utctime").toString());
				
			 Update upt = new Update();
			 upt.set("tmdd", utctime);
			 
			 Criteria criteria=Criteria.where("ent_id").is(ent_id).and("billid").is(billno);
			 
			 // Status moves one way per call: enable true changes 2020 rows to 2021, after
			 // deleting this bill's PopEventDetailRepeatBean rows matched on sourcebillno; enable
			 // false changes 2021 rows back to 2020. Rows in any other status, such as 2022 rows
			 // set by doCancelModel, are left alone.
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
			 
			 // Unlike doCancelModel, updates run on all ten collections without counting first,
			 // sharing the status-filtered query and the tmdd stamp.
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

	/**
	 * Linear search by paycode in which the first match wins; a null list or no match gives null.
	 * paycode must be non-null, and callers only pass codes that are non-empty and not %.
	 */
	protected PopEventPayBean findEventPay(List<PopEventPayBean> pays, String paycode) {

		if (pays == null) {
			return null;
		}
		for (PopEventPayBean pay : pays) {
			if (paycode.equals(pay.getPaycode())) {
				return pay;
			}
		}
		return null;
	}

	/**
	 * Resolves from most to least specific: eventid_ruleid, then ruleid, then eventid, skipping
	 * empty ids. Event M1 with rule R1 tries M1_R1, R1, M1. When none matches, 10003 names the
	 * last key tried; a null map returns null without any lookup.
	 */
	protected Map<String, Object> findPopDefine(Map<String, Map<String, Object>> mappopdefine, String eventid, String ruleid) throws Exception {
		Map<String, Object> popdefine = null;
		if (mappopdefine != null) {
			String moduleid = null;
			if (popdefine == null && !StringUtils.isEmpty(eventid) && !StringUtils.isEmpty(ruleid)) {
				moduleid = eventid + "_" + ruleid;
				if (mappopdefine.containsKey(moduleid)) {
					popdefine = mappopdefine.get(moduleid);
				}
			}
			if (popdefine == null && !StringUtils.isEmpty(ruleid)) {
				moduleid = ruleid;
				if (mappopdefine.containsKey(moduleid)) {
					popdefine = mappopdefine.get(moduleid);
				}
			}
			if (popdefine == null && !StringUtils.isEmpty(eventid)) {
				moduleid = eventid;
				if (mappopdefine.containsKey(moduleid)) {
					popdefine = mappopdefine.get(moduleid);
				}
			}
			if (popdefine == null) {
				throw new ServiceException("10003", "{0} {1} [{2}] does not exist", new Object[] { "popdefine", "moduleid", moduleid });
			}
		}
		return popdefine;
	}

	/**
	 * Returns null for a missing or empty value and the toString of anything else, so callers can
	 * feed the result to StringUtils.isEmpty or Utils.nvl. popdefine itself must be non-null.
	 */
	protected String getPopDefineData(Map<String, Object> popdefine, String key) {

		return StringUtils.isEmpty(popdefine.get(key)) ? null : popdefine.get(key).toString();
	}

	/**
	 * Same ladder as findPopDefine, but each key gets a corp suffix and then a wildcard fallback:
	 * with corpid C1 it tries key_C1 then key_%, with no corpid only key_%. Eventid M1, no ruleid
	 * and corpid C1 try M1_C1, then M1_%. Unlike findPopDefine it returns null instead of
	 * throwing.
	 */
	protected Map<String, Object> findPopExtend(Map<String, Map<String, Object>> mappopdefine, String eventid, String ruleid, String corpid) throws Exception {
		Map<String, Object> popdefine = null;
		if (mappopdefine != null) {
			String moduleid = null;
			if (popdefine == null && !StringUtils.isEmpty(eventid) && !StringUtils.isEmpty(ruleid)) {
				moduleid = eventid + "_" + ruleid;
				if (!StringUtils.isEmpty(corpid)) {
					moduleid += "_" + corpid;
				} else {
					moduleid += "_%";
				}
				if (mappopdefine.containsKey(moduleid)) {
					popdefine = mappopdefine.get(moduleid);
				}
				if (popdefine == null && !StringUtils.isEmpty(corpid)) {
					moduleid = eventid + "_" + ruleid + "_%";
					if (mappopdefine.containsKey(moduleid)) {
						popdefine = mappopdefine.get(moduleid);
					}
				}
			}
			if (popdefine == null && !StringUtils.isEmpty(ruleid)) {
				moduleid = ruleid;
				if (!StringUtils.isEmpty(corpid)) {
					moduleid += "_" + corpid;
				} else {
					moduleid += "_%";
				}
				if (mappopdefine.containsKey(moduleid)) {
					popdefine = mappopdefine.get(moduleid);
				}
				if (popdefine == null && !StringUtils.isEmpty(corpid)) {
					moduleid = ruleid + "_%";
					if (mappopdefine.containsKey(moduleid)) {
						popdefine = mappopdefine.get(moduleid);
					}
				}
			}
			if (popdefine == null && !StringUtils.isEmpty(eventid)) {
				moduleid = eventid;
				if (!StringUtils.isEmpty(corpid)) {
					moduleid += "_" + corpid;
				} else {
					moduleid += "_%";
				}
				if (mappopdefine.containsKey(moduleid)) {
					popdefine = mappopdefine.get(moduleid);
				}
				if (popdefine == null && !StringUtils.isEmpty(corpid)) {
					moduleid = eventid + "_%";
					if (mappopdefine.containsKey(moduleid)) {
						popdefine = mappopdefine.get(moduleid);
					}
				}
			}
		}

		return popdefine;
	}

	/**
	 * Case-insensitive match on both dtcode and ddcode; a matching row with an empty ddvalue
	 * returns an empty string, no match returns null, and callers wrap the result in Utils.nvl
	 * with a popdefine value. Every row must carry dtcode and ddcode, because toString is called
	 * on both.
	 */
	protected String findDictDataValue(List<Map<String, Object>> lstdictdata, String dtcode, String ddcode) {
		if (lstdictdata == null) {
			return null;
		}
		for (Map<String, Object> map : lstdictdata) {
			if (dtcode.equalsIgnoreCase(map.get("dtcode").toString()) && map.get("ddcode").toString().equalsIgnoreCase(ddcode)) {
				return StringUtils.isEmpty(map.get("ddvalue")) ? "" : map.get("ddvalue").toString();
			}
		}
		return null;
	}

	/**
	 * Builds the event type from popdefine etype, or typeid when etype is empty, then appends
	 * suffixes: the 6002214 ruletype, the pay code and coupon number unless empty or %, the group
	 * and division numbers unless empty or 0, and the bill's coupon number. evtids is the split
	 * ruleno_dimension key, so typeid T with parts [R, ALL, 01, '', 3, 2] gives T_01_3_2.
	 */
	public String getEtype(PopEventHeadBean eventhead, Map<String, Object> popdefine, String[] evtids) {
		// 01 获取typeid
		String etype = getPopDefineData(popdefine, "etype");
		if (StringUtils.isEmpty(etype)) {
			etype = getPopDefineData(popdefine, "typeid");
		}

		if ("6002214".equals(eventhead.getBillmoduleid()) && !StringUtils.isEmpty(eventhead.getRuletype())) {
			etype = etype + "_" + eventhead.getRuletype();
		}
		String paycode = evtids[2];
		String zkqno = evtids.length > 3 ? evtids[3] : "";
		String grouno = evtids.length > 4 ? evtids[4] : "";
		String condsl = evtids.length > 5 ? evtids[5] : "";
		if (!StringUtils.isEmpty(paycode) && !"%".equals(paycode)) {
			etype += "_" + paycode;
		}
		if (!StringUtils.isEmpty(zkqno) && !"%".equals(zkqno)) {
			etype += "_" + zkqno;
		}
		if (!StringUtils.isEmpty(grouno) && !"0".equals(grouno)) {
			etype += "_" + grouno;
		}
		if (!StringUtils.isEmpty(condsl) && !"0".equals(condsl)) {
			etype += "_" + condsl;
		}

		if (!StringUtils.isEmpty(eventhead.getZkqno())) {
			etype += "_" + eventhead.getZkqno();
		}
		return etype;
	}

	/*
	 * 根据index,重新生成key
	 */
	public String genDimkey(String oldkey, int index, String separator, String value) {

		String key = "";
		if (separator.length() > oldkey.length()) {
			return oldkey;
		}
		if (StringUtils.isEmpty(oldkey)) {
			key = "";
		} else {
			String[] oldkeys = oldkey.split(separator);
			if (oldkeys.length >= index) {
				oldkeys[index - 1] = value;
			}
			int _index = 0;
			List<String> newkeys = new ArrayList<String>();
			if (oldkeys.length >= index) {
				for (String ele : oldkeys) {
					if (_index == index - 1) {
						newkeys.add(_index, value);
					} else {
						newkeys.add(_index, ele);
					}
					_index++;
				}
			} else {
				for (String ele : oldkeys) {
					newkeys.add(_index, ele);
					_index++;
				}
				for (; _index < index; _index++) {
					if (_index == index - 1) {
						newkeys.add(_index, value);
					} else {
						newkeys.add(_index, "");
					}
				}
			}
			for (String ele : newkeys) {
				key += separator + ele;
			}
			// Each part was prefixed with the separator while joining, so the leading separator is
			// cut off here.
			if (separator.length() < key.length()) {
				key = key.substring(separator.length());
			}
		}

		return key;
	}

	/**
	 * Item scope policy_group comes from popdefine typegroup; eventhead is not read here, and a
	 * subclass may override this to vary the group per bill.
	 */
	public String getItemPolicyGroup(PopEventHeadBean eventhead, Map<String, Object> popdefine) {
		return getPopDefineData(popdefine, "typegroup");
	}

	/**
	 * Insert-mode form of convertEvtMain, used by the two-argument doConvertModel.
	 */
	protected Map<String, Map<String, Long>> convertEvtMain(FStorageOperations storage, PopEventHeadBean eventhead, List<String> dimens) throws Exception {
		return convertEvtMain(storage, eventhead, dimens, true);
	}

	/**
	 * Allocates event ids and writes one EvtMainBean per distinct id. Per dimension, rules taken
	 * with taketype Y or A share one id, marked combo when more than one such rule exists, and
	 * every other rule gets its own. Rules R1(Y), R2(A), R3(N) on dimension D give R1_D and R2_D
	 * one shared combo id and R3_D a separate one.
	 */
	protected Map<String, Map<String, Long>> convertEvtMain(FStorageOperations storage, PopEventHeadBean eventhead, List<String> dimens, boolean insrt) throws Exception {
		JSONArray eventArr = new JSONArray();
		Map<String, Map<String, Long>> evtids = new HashMap<String, Map<String, Long>>();
		List<PopEventRuleBean> rules = null;
		for (String dim : dimens) {
			// One id is drawn per dimension for the shared group even when no rule ends up using
			// it.
			long eid = getEventId(eventhead.getEnt_id());
			rules = eventhead.getPopeventruledet();
			if (rules == null || rules.size() <= 0) {
				Map<String, Long> map = new HashMap<String, Long>();
				map.put("evt_id", eid);
				// This key matches the default rule getEventRuleList makes for a bill without
				// rules (poprulebillno EVT plus billno), so the later steps find the same entry.
				evtids.put("EVT" + eventhead.getBillno() + "_" + dim, map);
			} else {
				int n = 0;
				for (PopEventRuleBean rule : rules) {
					if ("Y".equalsIgnoreCase(rule.getTaketype()) || "A".equalsIgnoreCase(rule.getTaketype())) {
						n++;
					}
				}
				for (PopEventRuleBean rule : rules) {
					Map<String, Long> map = new HashMap<String, Long>();
					if ("Y".equalsIgnoreCase(rule.getTaketype()) || "A".equalsIgnoreCase(rule.getTaketype())) {
						map.put("evt_id", eid);
						if (n > 1) {
							map.put("combo", 1L);
						}
					} else {
						map.put("evt_id", getEventId(eventhead.getEnt_id()));
					}
					String ruleno = "NOPOP".equalsIgnoreCase(rule.getPoprulebillno()) ? rule.getPoprulemoduleid() : rule.getPoprulebillno();
					evtids.put(ruleno + "_" + dim, map);
				}
			}
		}

		// 获取事件流程
		List<TopicPriorityBean> topicprilist = null;
		// Topic priorities are read only when the bill names a topic in tpid; getEventDimenPri
		// then ranks dimensions by the topic row number instead of the dictionary order.
		if (!StringUtils.isEmpty(eventhead.getTpid())) {
			Criteria criteria = Criteria.where("ent_id").is(eventhead.getEnt_id()).and("billno").is(eventhead.getTpid());
			Query query = new Query(criteria);
			topicprilist = storage.select(query, TopicPriorityBean.class);
		}

		Map<String, Object> map = ((FMybatisTemplate) storage).getSqlSessionTemplate().selectOne("mybatis.sql.select_UNIX_TIMESTAMP");

		long utctime = Long.parseLong(map.get("utctime").toString());

		Map<String, Long> alreadyinsert = new HashMap<String, Long>();
		SimpleDateFormat datefmt = new SimpleDateFormat("yyyy-MM-dd");
		// evtids is a HashMap, so events are built in no fixed order. Only the first key met for
		// each evt_id produces a row, so a shared combo id yields exactly one EvtMainBean.
		for (String key : evtids.keySet()) {

			long eid = (long) evtids.get(key).get("evt_id");
			boolean combo = evtids.get(key).containsKey("combo");
			// 同一evt_id只处理一次
			if (alreadyinsert.containsKey(String.valueOf(eid))) {
				continue;
			}
			alreadyinsert.put(String.valueOf(eid), eid);

			// Split keeping empty parts: R1_ALL_%_ gives [R1, ALL, %, ''], so the first part is
			// the rule number, which therefore must not contain an underscore, and missing
			// trailing parts default to empty strings.
			String[] ss = key.split("_", -1);
			String ruleno = ss[0];
			String dim = ss[1];
			String paycode = ss[2];
			String zkqno = (ss.length > 3 ? ss[3] : "");
			String grouno = (ss.length > 4 ? ss[4] : "");
			String condsl = (ss.length > 5 ? ss[5] : "");
			// A combo id spans several rules, so no single rule applies and the popdefine lookup
			// falls back to the bill module alone.
			PopEventRuleBean rule = combo ? null : findEventRule(rules, ruleno);

			Map<String, Object> popdefine = new HashMap<String, Object>();

			// For module 6002214 the pays dictionary maps the bill's ruletype to the module id
			// used for the lookup, keeping the bill module when the ruletype is unmapped.
			if (eventhead.getBillmoduleid().equals("6002214")) {
				String billmoduleid_tmp = dictdetailPro1.get(eventhead.getRuletype());
				if (billmoduleid_tmp == null) {
					billmoduleid_tmp = eventhead.getBillmoduleid();
				}
				popdefine = findPopDefine(mappopdefine, billmoduleid_tmp, rule != null ? rule.getPoprulemoduleid() : null);
			} else {
				popdefine = findPopDefine(mappopdefine, eventhead.getBillmoduleid(), rule != null ? rule.getPoprulemoduleid() : null);
			}

			EvtMainBean evtmain = new EvtMainBean();
			evtmain.setEnt_id(eventhead.getEnt_id());
			evtmain.setTcrd(new Date().getTime() / 1000);
			evtmain.setEid(eid);
			evtmain.setEname(eventhead.getMemo());
			// The event name falls back from the bill memo to the popdefine typename when the memo
			// is empty.
			if (StringUtils.isEmpty(evtmain.getEname())) {
				evtmain.setEname(getPopDefineData(popdefine, "typename"));
			}
			String etype = getEtype(eventhead, popdefine, ss);
			int prifit = 0;

			evtmain.setEtype(etype);
			evtmain.setEgroup(getPopDefineData(popdefine, "typegroup"));
			evtmain.setCorp_id(eventhead.getCorpid());
			// tpid must be numeric when present, because Long.parseLong is applied; poplevel below
			// likewise must be an integer when set.
			evtmain.setEvt_scd((StringUtils.isEmpty(eventhead.getTpid()) ? 0 : Long.parseLong(eventhead.getTpid())));
			evtmain.setEvt_scd_name(eventhead.getTpid_name());
			evtmain.setBillid(eventhead.getBillno());
			evtmain.setBilltype(eventhead.getBillmoduleid());
			evtmain.setDimension(dim);
			evtmain.setElevel(StringUtils.isEmpty(eventhead.getPoplevel()) ? 0 : Integer.parseInt(eventhead.getPoplevel()));
			// Dates are written as yyyy-MM-dd text, and a missing bill date becomes an empty
			// string.
			evtmain.setSta_date(eventhead.getSdate() == null ? "" : datefmt.format(eventhead.getSdate()));
			evtmain.setEnd_date(eventhead.getEdate() == null ? "" : datefmt.format(eventhead.getEdate()));
			evtmain.setMemo(eventhead.getMemo());
			evtmain.setIspoint(getPopDefineData(popdefine, "ispoint"));
			// Priority packs two parts: the popdefine pri modulo 100 times 100, plus the dimension
			// priority. pri 115 with dimension priority 3 gives 15*100+3 = 1503; a missing pri
			// defaults to 10, giving 1000 plus the dimension priority.
			int pri = StringUtils.isEmpty(popdefine.get("pri")) ? 10 : (Integer.parseInt(popdefine.get("pri").toString()) + prifit);
			pri = pri % 100 * 100 + getEventDimenPri(dim, topicprilist);

			evtmain.setPri(pri);
			StringBuffer sb = new StringBuffer();
			// For the listed modules only the bill's isexclusive value feeds the exclusion list.
			// Other modules use isexclusive when it is set, and otherwise add
			// POINTGAIN,POINTGAINBASE when isjf is N and VIP when isvipzk is N.
			if ("6002201".equals(eventhead.getBillmoduleid()) || "6002202".equals(eventhead.getBillmoduleid()) 
					|| "6002206".equals(eventhead.getBillmoduleid()) || "6002203".equals(eventhead.getBillmoduleid())
					|| "6002207".equals(eventhead.getBillmoduleid()) || "6002204".equals(eventhead.getBillmoduleid())
					|| "6001213".equals(eventhead.getBillmoduleid()) 
					|| "6001230".equals(eventhead.getBillmoduleid()) || "6001231".equals(eventhead.getBillmoduleid())
					|| "6001232".equals(eventhead.getBillmoduleid()) || "6001233".equals(eventhead.getBillmoduleid())
					|| "6001234".equals(eventhead.getBillmoduleid()) || "6001235".equals(eventhead.getBillmoduleid())
					|| "6001236".equals(eventhead.getBillmoduleid()) || "6001237".equals(eventhead.getBillmoduleid())
					|| "6001238".equals(eventhead.getBillmoduleid())) {

				if (!StringUtils.isEmpty(eventhead.getIsexclusive())) {
					sb.append(eventhead.getIsexclusive() + ",");
				}
			} else {
				if (!StringUtils.isEmpty(eventhead.getIsexclusive())) {
					sb.append(eventhead.getIsexclusive() + ",");
				} else {
					if ("N".equalsIgnoreCase(eventhead.getIsjf())) {
						sb.append("POINTGAIN,POINTGAINBASE,");
					}
					if ("N".equalsIgnoreCase(eventhead.getIsvipzk())) {
						sb.append("VIP,");
					}
				}
			}

			// popdefine's own isexclusive is appended in every case, then the trailing comma is
			// removed: isjf N, isvipzk N and popdefine X give POINTGAIN,POINTGAINBASE,VIP,X.
			if (!StringUtils.isEmpty(popdefine.get("isexclusive"))) {
				sb.append(popdefine.get("isexclusive") + ",");
			}
			if (sb.length() > 0) {
				sb.setLength(sb.length() - 1);
			}

			evtmain.setIsexclusive(sb.toString());

			// yhname is taken from zkqname whenever it is set, even when the bill has no coupon
			// number.
			if (!StringUtils.isEmpty(eventhead.getZkqno())) {
				evtmain.setYhcode(eventhead.getZkqno());
				evtmain.setYhname(eventhead.getZkqname());
			}
			
			if (!StringUtils.isEmpty(eventhead.getZkqname())) {
				evtmain.setYhname(eventhead.getZkqname());
			}
			
			if (!StringUtils.isEmpty(eventhead.getSalesarea())) {
				evtmain.setRegion(eventhead.getSalesarea());
			}
			// New rows start in status 2020 with tmdd from the database clock, while tcrd above
			// uses the JVM clock in seconds.
			evtmain.setTmdd(utctime);
			evtmain.setNsta(2020L);
			// The JSON copy is added whether or not the row is inserted, so the returned model
			// always lists every event.
			if (insrt) {
				storage.insert(evtmain);
			}
			eventArr.add(beanToJson(evtmain));
		}
		// Overwrites any earlier event entry in modelJson.
		modelJson.put("event", eventArr);
		return evtids;
	}

	/**
	 * Serialises the bean with fastjson and parses the text back, giving a detached JSONObject
	 * that later changes to the bean do not affect; convertItemScope relies on this when it reuses
	 * one item bean for several rows.
	 */
	private JSONObject beanToJson(Object obj) {
		return JSONObject.parseObject(JSONObject.toJSON(obj).toString());
	}

	/** The rule bill's module id; rule is null for "EVT"/"NOPOP" rules, so the event rule's module id is used for them. */
	protected static String ruleModuleId(PopRuleHeadBean rule, PopEventRuleBean eventrule) {
		return rule != null ? rule.getBillmoduleid() : eventrule.getPoprulemoduleid();
	}

	/**
	 * Normalises a scope row status: only a Long equal to 2022, set from a cancel flag, stays
	 * 2022; null or any other value becomes 2020.
	 */
	private static Long keepNsta(Object nsta) {
		return Long.valueOf(2022L).equals(nsta) ? Long.valueOf(2022L) : Long.valueOf(2020L);
	}

	/**
	 * 获取事件支付信息，如果不存在，制造默认
	 */
	protected List<PopEventPayBean> getEventPayList(PopEventHeadBean eventhead) {

		// Without payment rows a single pay code % is used, so every dimension key carries % as
		// its pay part and the pay-specific lookups are skipped.
		List<PopEventPayBean> pays = eventhead.getPopeventpaydet();
		if (pays == null || pays.size() <= 0) {
			pays = new ArrayList<PopEventPayBean>();
			PopEventPayBean pay = new PopEventPayBean();
			pay.setPaycode("%");
			pays.add(pay);
		}
		return pays;
	}

	/**
	 * Reads the group numbers of a combination code through the mybatis statement
	 * bill.work.select_groupcodegroupno on an FMybatisTemplate handle; each returned groupno
	 * becomes a separate dimension key.
	 */
	protected List<Map<String, Object>> getEventGroupList(String combcode) {

		Map<String, Object> map = new HashMapCase();
		map.put("combcode", combcode);
		return getStorageOperations(FMybatisTemplate.class).getSqlSessionTemplate().selectList("bill.work.select_groupcodegroupno", map);
	}

	/**
	 * 获取事件规则信息，如果不存在，制造默认
	 */
	protected List<PopEventRuleBean> getEventRuleList(PopEventHeadBean eventhead) {

		// A bill without rule rows gets one synthetic rule whose bill number EVT plus billno
		// matches the key convertEvtMain uses, and whose null module id makes findPopDefine use
		// the bill module only. The EVT prefix also keeps convertEvtPolicy from loading a rule
		// bill.
		List<PopEventRuleBean> rules = eventhead.getPopeventruledet();
		if (rules == null || rules.size() <= 0) {
			rules = new ArrayList<PopEventRuleBean>();
			PopEventRuleBean eventrule = new PopEventRuleBean();
			eventrule.setPoprulemoduleid(null);
			eventrule.setPoprulebillno("EVT" + eventhead.getBillno());
			rules.add(eventrule);
		}
		return rules;
	}

	/**
	 * 根据明细和支付方式生成维度key列表
	 */
	protected List<String> getEventDimenList(PopEventHeadBean eventhead, boolean force) throws Exception {

		// Builds the dimension keys, unique and in first-seen order, from every detail row crossed
		// with every payment row; rows whose code mode comes out empty add nothing.
		List<PopEventDetailBean> details = eventhead.getPopeventdetail();
		if (details == null || details.size() <= 0) {
			throw new ServiceException("50004", "{0} [{1}] is empty", new Object[] { "popeventdetail", eventhead.getBillno() });
		}

		List<PopEventPayBean> pays = getEventPayList(eventhead);

		List<String> list = new ArrayList<String>();

		// Details with an empty code mode add no key. Key layout is dim_paycode_zkqno_groupno with
		// an empty coupon part, and for module 6001251 the fifth part holds the division number,
		// default "0", padding any missing part with "".
		for (PopEventDetailBean det : details) {

			String mode = getDetailCodeMode(det, null, eventhead.getBillmoduleid());
			if (StringUtils.isEmpty(mode)) {
				continue;
			}
			// When force is false, a row whose code mode is 0 while its goods or market fields are
			// not wildcards aborts the whole conversion with 99999 and the bill number.
			if ((!("%".equalsIgnoreCase(det.getGbid()) || "ALL".equalsIgnoreCase(det.getGbid()) || "%".equalsIgnoreCase(det.getGbbarcode()) || "ALL".equalsIgnoreCase(det.getGbbarcode())) || !("%".equalsIgnoreCase(det.getMktid()) || "ALL".equalsIgnoreCase(det.getMktid()))) && (!force && mode.equals("0"))) {
				throw new ServiceException("99999", "{0}", new Object[] { eventhead.getBillno() });
			}

			String dim = getEventDimenMode(mode, eventhead.getBillmoduleid());
			for (PopEventPayBean pay : pays) {
				if (!StringUtils.isEmpty(det.getCombcode())) {
					List<Map<String, Object>> groups = getEventGroupList(det.getCombcode());
					for (Map<String, Object> map : groups) {
						// A combination code yields one key per group number: dimension COMBO, pay
						// code % and group 3 give COMBO_%__3, while a plain row gives ALL_%_ style
						// keys with an empty coupon part.
						String key = dim + "_" + pay.getPaycode() + "_";
						key = key + "_" + map.get("groupno");
						if (eventhead.getBillmoduleid().equals("6001251")) {
							// For module 6001251 the division number goes into the fifth part,
							// defaulting to 0: ALL_%_ with division 2 becomes ALL_%___2.
							key = this.genDimkey(key, 5, "_", Utils.nvl(det.getPopdivdnum(), "0"));
						}

						// Rows that produce the same key share one dimension instead of creating
						// duplicates.
						if (!list.contains(key)) {
							list.add(key);
						}
					}
				} else {
					String key = dim + "_" + pay.getPaycode() + "_";
					if (eventhead.getBillmoduleid().equals("6001251")) {
						key = this.genDimkey(key, 5, "_", Utils.nvl(det.getPopdivdnum(), "0"));
					}
					if (!list.contains(key)) {
						list.add(key);
					}
				}
			}
		}

		return list;
	}

	protected String getEventDimenMode(String codemode) {

		return getEventDimenMode(codemode, null);
	}
	
	/**
	 * 根据当前值，得到dim_mode值
	 * @param codemode
	 * @return
	 */
	protected String getEventDimenMode(String codemode,String moduleid) { 
		//捆绑促销
		if(!StringUtils.isEmpty(moduleid) && moduleid.equals("6001252")) { 
			// Module 6001252 maps every code mode to the COMBO dimension. Otherwise code mode 0 is
			// ALL, and any other code mode is translated through the popdimension dictionary, with
			// COMBO for codes the dictionary lacks, such as the COMBO code mode of combination
			// rows.
			return "COMBO";
		}
		
		//主数据字典：字典值-促销维度代码表
		if(dictdetailVal == null || dictdetailVal.size() < 1) { 
			// Loads the dictionary on demand, since this can be reached before any
			// doConvertModel(long, ...) call filled it.
			this.initDict();
		}
		
		//所有商品
		if("0".equalsIgnoreCase(codemode)) { 
			return "ALL";
		}
		
		//字典与数据库值转换
		String val  = dictdetailVal.get(codemode);
		if(val == null) { 
			val = "COMBO";
		}
		return val;
	}
	
	/**
	 * 得到促销维度使用优先级别
	 * @param dim
	 * @param topicprilist
	 * @return
	 */
	protected int getEventDimenPri(String dim,List<TopicPriorityBean> topicprilist) { 
		//有下发促销维度优先值，且传入的优先级别不为空值
		if(topicprilist != null && topicprilist.size() > 0) { 
			// With topic priorities present, the dimension's topic row number is its priority,
			// compared case-insensitively, and an unlisted dimension gets 0; without them the
			// popdimension dictionary order applies, defaulting to 1.
			for(TopicPriorityBean pri : topicprilist) {
				if(dim.equalsIgnoreCase(pri.getPopdimension())) { 
					return pri.getRowno();
				}
			}
			return 0;
		}

		//主数据字典：字典代码-促销模型优先维度代码合表
		Integer val  = dictdetailCode.get(dim);
		if(val == null) { 
			val = 1;
		}
		return val;
	}

	/**
	 * 从事件单据明细行得到事件行作用范围维度编码,宽度固定为10
	 * @param det 事件单据明细记录
	 * @param itemscope 范围字段对象
	 * @return
	 */
	public String getDetailCodeMode(PopEventDetailBean det, EvtScopeItemBean itemscope,String moduleid) {
		// Builds a ten-flag code mode and, when itemscope is given, copies the matching codes into
		// it. Positions 0 to 9 stand for tag_code5, tag_code4, tag_code3, tag_code2, tag_code1,
		// cate_code, brand_code, gz_code, counter_code and goods_code, the order createDimenKey
		// reads. Combination rows return COMBO and a row with no flag set returns null, which
		// callers treat as skip.
		if(!StringUtils.isEmpty(det.getCombcode())) { 
			return "COMBO";
		}

		// popsetmodel 1, 7 or empty is a goods-code row handled in the first branch; every other
		// value lists codes field by field in the second. Flags start all zero.
		StringBuffer codemode = new StringBuffer("0000000000");
		//使用排除法判断作用范围层级
		if ("1".equalsIgnoreCase(det.getPopsetmodel()) || "7".equalsIgnoreCase(det.getPopsetmodel()) || StringUtils.isEmpty(det.getPopsetmodel())) {
			//排除作用范围为%,ALL的情况
			if (("%".equalsIgnoreCase(det.getGbid()) || "ALL".equalsIgnoreCase(det.getGbid())||
					"%".equalsIgnoreCase(det.getGbbarcode()) || "ALL".equalsIgnoreCase(det.getGbbarcode()) )&& ("%".equalsIgnoreCase(det.getMktid()) || "ALL".equalsIgnoreCase(det.getMktid()))) {
				// Goods given as % or ALL by id or barcode, together with a market of % or ALL,
				// means every item: goods_code becomes % and the mode is 0.
				if(itemscope != null) itemscope.setGoods_code("%");
				return new StringBuffer("0").toString();
			}
			
			//优先寻找商品编码
			String code = det.getGbid();
			if (StringUtils.isEmpty(code)) {
				code = det.getGbbarcode();
			}
			if (!StringUtils.isEmpty(code)) {
				if(itemscope != null) {
					itemscope.setGoods_code(code);
					itemscope.setTag_code5(det.getGbbarcode());
					itemscope.setCounter_code(det.getShopid());
					// The market is copied only when it names a real market according to
					// isdefinemarket.
					if(this.isdefinemarket(det.getMktid())) { 
						itemscope.setOrg_code(det.getMktid());
					}
					itemscope.setBrand_code(det.getPpcode());
					itemscope.setCate_code(det.getCatcode());
					itemscope.setTag_code4(det.getPtcode());
					// Goods type S also puts the chosen code into unit_code.
					if("S".equalsIgnoreCase(det.getGoodstype())) { 
						itemscope.setUnit_code(code);
					}
				}
				//判定是指定商品，还是未定义单位编码的商品促销
				if (!code.equalsIgnoreCase("%") && !code.equalsIgnoreCase("ALL")) {
					//主数据字典：字典值-促销模型优先维度代码合表
					String dimvalue = "";
					String dimindex = "";
					
					//跨表字典，取dic_unif表中参数信息	
					if(!StringUtils.isEmpty(det.getGoodstype()) && !StringUtils.isEmpty(dictdetailUnif.get(det.getGoodstype()))) {
						// The unif entry for the goods type has the form source,index: source G
						// takes the goods id, B the barcode, anything else the chosen code, and
						// index 1 to 10 picks the field and flag. Entry B,1 with barcode B1 sets
						// tag_code5 to B1 and flag 0, giving 1000000000.
						String unifvalue = dictdetailUnif.get(det.getGoodstype());
						String[] su = unifvalue.split(",");
						if(su.length>=2) {
							if(su[0].equals("G")) {
								dimvalue = StringUtils.isEmpty(det.getGbid()) ? code : det.getGbid();
							}else if(su[0].equals("B")){
								dimvalue = StringUtils.isEmpty(det.getGbbarcode()) ? code : det.getGbbarcode();
							}else {
								dimvalue = code;
							}
							dimindex = su[1];
						}
					}
					
					if("".equals(dimvalue) == false && "".equals(dimindex)==false) {
						if(dimindex.equals("1")) { 
							if(itemscope != null) itemscope.setTag_code5(dimvalue);
							codemode.setCharAt(0, '1');
						}else if(dimindex.equals("2")) { 
							if(itemscope != null) itemscope.setTag_code4(dimvalue);
							codemode.setCharAt(1, '1');
						}else if(dimindex.equals("3")) { 
							if(itemscope != null) itemscope.setTag_code3(dimvalue);
							codemode.setCharAt(2, '1');
						}else if(dimindex.equals("4")) { 
							// Index 4 only sets org_code, and only when the value names a market;
							// no flag is set for it.
							if(this.isdefinemarket(dimvalue)) { 
								if(itemscope != null) itemscope.setOrg_code(dimvalue);
							}
						}else if(dimindex.equals("5")) { 
							if(itemscope != null) itemscope.setTag_code1(dimvalue);
							codemode.setCharAt(4, '1');
						}else if(dimindex.equals("6")) { 
							if(itemscope != null) itemscope.setCate_code(dimvalue);
							codemode.setCharAt(5, '1');
						}else if(dimindex.equals("7")) { 
							if(itemscope != null) itemscope.setBrand_code(dimvalue);
							codemode.setCharAt(6, '1');
						}else if(dimindex.equals("8")) { 
							if(itemscope != null) itemscope.setGz_code(dimvalue);
							codemode.setCharAt(7, '1');
						}else if(dimindex.equals("9")) { 
							if(itemscope != null) itemscope.setCounter_code(dimvalue);
							codemode.setCharAt(8, '1');
						}else if(dimindex.equals("10")) { 
							if(itemscope != null) itemscope.setGoods_code(dimvalue);
							codemode.setCharAt(9, '1');
						}
					}else{
						// Without a usable unif entry, popsetmodel 7 flags position 0 and any
						// other value flags goods_code at position 9, so popsetmodel 1 with gbid
						// A100 gives 0000000001.
						if ("7".equals(det.getPopsetmodel())) {
							codemode.setCharAt(0, '1');
						} else {
							codemode.setCharAt(9, '1');
						}
						
					}
				}
			}
			
			//取商家编码
			if(!StringUtils.isEmpty(det.getMktid()) && this.isdefinemarket(det.getMktid())){ 
				if(itemscope != null) itemscope.setOrg_code(det.getMktid());
			}
			// A supplier other than % or ALL sets flag 4 and a ptcode other than % or ALL sets
			// flag 2, on top of the goods flag: gbid A100 with supplier S9 gives 0000100001.
			if (!StringUtils.isEmpty(det.getSupid())) {
				if(itemscope != null) itemscope.setTag_code1(det.getSupid());
				if (!det.getSupid().equalsIgnoreCase("%") && !det.getSupid().equalsIgnoreCase("ALL")) {
					codemode.setCharAt(4, '1');
				}
			}
			if (!StringUtils.isEmpty(det.getPtcode())) {
				if (!det.getPtcode().equalsIgnoreCase("%") && !det.getPtcode().equalsIgnoreCase("ALL")) {
					codemode.setCharAt(2, '1');
				}
			}
			// unit_code takes the row's unitcode only for popsetmodel 1 rows joined with
			// popjoinmodel Y, and only when an itemscope was passed.
			if ("1".equalsIgnoreCase(det.getPopsetmodel()) && !StringUtils.isEmpty(det.getUnitcode()) && Utils.nvl(det.getPopjoinmodel(),"N").equalsIgnoreCase("Y") && !StringUtils.isEmpty(itemscope)) {
				itemscope.setUnit_code(det.getUnitcode());
			}
			
			//特购模型(6002236)下使用固定的维度编码
			if("6002236".equalsIgnoreCase(moduleid)){
				// Module 6002236 replaces the computed mode: popsetmodel 1 gives 0100000001 and 7
				// gives 1100000000, while other values keep the computed mode; tag_code4 is set to
				// G in every case.
				StringBuffer  tgcodemode = new StringBuffer("0100000001");
				if("7".equals(det.getPopsetmodel())) {
					tgcodemode.setCharAt(0, '1');
					tgcodemode.setCharAt(9, '0');
					codemode = tgcodemode;
				}else if("1".equals(det.getPopsetmodel())){
					codemode = tgcodemode;
				}
				if(itemscope != null) itemscope.setTag_code4("G");
			}
			
		} else {
			// popsetmodel 6 gives mode 0 with nothing copied. Other values set one flag per
			// non-empty field: ptcode 1, gbid 9, shopid 8, mfid 7 unless % or ALL, ppcode 6,
			// catcode 5, supid 4; barcode and market are copied without a flag. catcode C1 with
			// ppcode P1 gives 0000011000.
			if (det.getPopsetmodel().equalsIgnoreCase("6")) {
				codemode = new StringBuffer("0");
			} else {
				if (!StringUtils.isEmpty(det.getPtcode())) {
					if(itemscope != null) itemscope.setTag_code4(det.getPtcode());
					codemode.setCharAt(1, '1');
				}
				if (!StringUtils.isEmpty(det.getGbid())) {
					if(itemscope != null) itemscope.setGoods_code(det.getGbid());
					codemode.setCharAt(9, '1');
				}
				if (!StringUtils.isEmpty(det.getShopid())) {
					if(itemscope != null) itemscope.setCounter_code(det.getShopid());
					codemode.setCharAt(8, '1');
				}
				if(!StringUtils.isEmpty(det.getMktid()) && this.isdefinemarket(det.getMktid())) { 
					if(itemscope != null) itemscope.setOrg_code(det.getMktid());
				}
				if (!StringUtils.isEmpty(det.getMfid())) {
					if(itemscope != null) itemscope.setGz_code(det.getMfid());
					if (!det.getMfid().equalsIgnoreCase("%") && !det.getMfid().equalsIgnoreCase("ALL")) {
						codemode.setCharAt(7, '1');
					}
				}
				if (!StringUtils.isEmpty(det.getPpcode())) {
					if(itemscope != null) itemscope.setBrand_code(det.getPpcode());
					codemode.setCharAt(6, '1');
				}
				if (!StringUtils.isEmpty(det.getCatcode())) {
					if(itemscope != null) itemscope.setCate_code(det.getCatcode());
					codemode.setCharAt(5, '1');
				}
				if (!StringUtils.isEmpty(det.getSupid())) {
					if(itemscope != null) itemscope.setTag_code1(det.getSupid());
					codemode.setCharAt(4, '1');
				}
				if (!StringUtils.isEmpty(det.getGbbarcode())) {
					if(itemscope != null) itemscope.setTag_code5(det.getGbbarcode());
				}
			}
		}
		// An all-zero mode means no field narrowed the row, reported as null so callers skip it.
		if("0000000000".equalsIgnoreCase(codemode.toString())) { 
			return null;
		}  
		return codemode.toString();
	}
	
	/**
	 * 从规则赠品或者换购商品 得到规则行作用范围维度编码,宽度固定为10
	 * @param zp 规则赠品记录
	 * @param itemscope 范围字段对象
	 * @return 
	 */
	protected String getRuleGiftCodeMode(PopRuleGiftBean zp, EvtScopeItemBean itemscope,String moduleid) {
		// Gift-row counterpart of getDetailCodeMode with the same flag layout. groupsetmodel 1, 6
		// or empty is a goods-code row, and a % or ALL gift code or barcode gives 0 without any
		// market check; the unif entry is applied the same way.
		StringBuffer codemode = new StringBuffer("0000000000");
		//使用排除法判断作用范围层级
		if ("1".equalsIgnoreCase(zp.getGroupsetmodel()) || "6".equalsIgnoreCase(zp.getGroupsetmodel()) || StringUtils.isEmpty(zp.getGroupsetmodel())) {
			//排除作用范围为%,ALL的情况
			if ("%".equalsIgnoreCase(zp.getZpcode()) || "ALL".equalsIgnoreCase(zp.getZpcode())
					||"%".equalsIgnoreCase(zp.getZpbarcode()) || "ALL".equalsIgnoreCase(zp.getZpbarcode()) ) {
				if(itemscope != null) itemscope.setGoods_code("%");
				return new StringBuffer("0").toString();
			}
			
			//优先寻找商品编码
			String code = zp.getZpcode();
			if (StringUtils.isEmpty(code)) {
				code = zp.getZpbarcode();
			}
			if (!StringUtils.isEmpty(code)) {
				if(itemscope != null) {
					itemscope.setGoods_code(code);
					itemscope.setTag_code5(zp.getZpbarcode());
					itemscope.setBrand_code(zp.getPpcode());
					itemscope.setCate_code(zp.getCatcode());
					if("S".equalsIgnoreCase(zp.getGoodstype())) { 
						itemscope.setUnit_code(code);
					}
				}
				//判定是指定商品，还是未定义单位编码的商品促销
				if (!code.equalsIgnoreCase("%") && !code.equalsIgnoreCase("ALL")) {
					//主数据字典：字典值-促销模型优先维度代码合表
					String dimvalue = "";
					String dimindex = "";
					
					//跨表字典，取dic_unif表中参数信息	
					if(!StringUtils.isEmpty(zp.getGoodstype()) && !StringUtils.isEmpty(dictdetailUnif.get(zp.getGoodstype()))) {
						String unifvalue = dictdetailUnif.get(zp.getGoodstype());
						String[] su = unifvalue.split(",");
						if(su.length>=2) {
							if(su[0].equals("G")) {
								dimvalue = StringUtils.isEmpty(zp.getZpcode()) ? code : zp.getZpcode();
							}else if(su[0].equals("B")){
								dimvalue = StringUtils.isEmpty(zp.getZpbarcode()) ? code : zp.getZpbarcode();
							}else {
								dimvalue = code;
							}
							dimindex = su[1];
						}
					}
					
					if("".equals(dimvalue) == false && "".equals(dimindex)==false) {
						if(dimindex.equals("1")) { 
							if(itemscope != null) itemscope.setTag_code5(dimvalue);
							codemode.setCharAt(0, '1');
						}else if(dimindex.equals("2")) { 
							if(itemscope != null) itemscope.setTag_code4(dimvalue);
							codemode.setCharAt(1, '1');
						}else if(dimindex.equals("3")) { 
							if(itemscope != null) itemscope.setTag_code3(dimvalue);
							codemode.setCharAt(2, '1');
						}else if(dimindex.equals("4")) { 
							if(this.isdefinemarket(dimvalue)) { 
								if(itemscope != null) itemscope.setOrg_code(dimvalue);
							}
						}else if(dimindex.equals("5")) { 
							if(itemscope != null) itemscope.setTag_code1(dimvalue);
							codemode.setCharAt(4, '1');
						}else if(dimindex.equals("6")) { 
							if(itemscope != null) itemscope.setCate_code(dimvalue);
							codemode.setCharAt(5, '1');
						}else if(dimindex.equals("7")) { 
							if(itemscope != null) itemscope.setBrand_code(dimvalue);
							codemode.setCharAt(6, '1');
						}else if(dimindex.equals("8")) { 
							if(itemscope != null) itemscope.setGz_code(dimvalue);
							codemode.setCharAt(7, '1');
						}else if(dimindex.equals("9")) { 
							if(itemscope != null) itemscope.setCounter_code(dimvalue);
							codemode.setCharAt(8, '1');
						}else if(dimindex.equals("10")) { 
							if(itemscope != null) itemscope.setGoods_code(dimvalue);
							codemode.setCharAt(9, '1');
						}
					}else{
						if ("6".equals(zp.getGroupsetmodel())) {
							codemode.setCharAt(0, '1');
						} else {
							codemode.setCharAt(9, '1');
						}
						
					}
				}
			}
		} else {
			// Other groupsetmodel values flag only zpcode at 9, ppcode at 6 and catcode at 5; the
			// barcode is copied without a flag.
			if (!StringUtils.isEmpty(zp.getZpcode())) {
				if(itemscope != null) itemscope.setGoods_code(zp.getZpcode());
				codemode.setCharAt(9, '1');
			}
			if (!StringUtils.isEmpty(zp.getPpcode())) {
				if(itemscope != null) itemscope.setBrand_code(zp.getPpcode());
				codemode.setCharAt(6, '1');
			}
			if (!StringUtils.isEmpty(zp.getCatcode())) {
				if(itemscope != null) itemscope.setCate_code(zp.getCatcode());
				codemode.setCharAt(5, '1');
			}
			if (!StringUtils.isEmpty(zp.getZpbarcode())) {
				if(itemscope != null) itemscope.setTag_code5(zp.getZpbarcode());
			}
		}
		if("0000000000".equalsIgnoreCase(codemode.toString())) { 
			return null;
		}  
		return codemode.toString();
	}
	
	/**
	 * 根据单据明细得到单据头
	 * @param storage 数据操作接口
	 * @param eventhead 单据头记录
	 * @param eventrule 明细记录
	 * @return
	 */
	protected PopRuleHeadBean getPopRule(FStorageOperations storage, PopEventHeadBean eventhead, PopEventRuleBean eventrule) { 
		//得到规则单据头
		PopRuleHeadBean rule = null;
		// Loads the rule bill head by enterprise and the event rule's poprulebillno. The same
		// criteria object is reused for the detail, gift, account and account-limit queries below,
		// so all of them select rows of that rule bill.
		Criteria criteria = Criteria.where("ent_id").is(eventhead.getEnt_id())
				.and("billno").is(eventrule.getPoprulebillno());
						
		Query query = new Query(criteria);
		rule = storage.selectOne(query, PopRuleHeadBean.class);
		//规则单据头不存在，但存在规则明细或随机规则时，按事件单据生成规则单据头
		if (rule == null && (eventhead.getPopruledetail().size() > 0 || eventhead.getPopeventrandom().size() > 0 || eventhead.getBillmoduleid().equals("6001227"))) {
			// A missing head is synthesised from the event bill when the bill has rule detail or
			// random rows or is module 6001227; both lists must be non-null because size() is
			// read. The synthesised rule starts as module 6001202 with group mode 1, group type 0
			// and the bill's cycle type or 0.
			String bmid = eventhead.getBillmoduleid();
			rule = new PopRuleHeadBean();
			rule.setEnt_id(eventhead.getEnt_id());
			rule.setBillno(eventhead.getBillno());
			rule.setBillmoduleid("6001202");
			rule.setBillstatus("Y");
			rule.setRulegroupmode("1");
			rule.setRulegrouptype("0");  
			String sharemode = "";
			if (!StringUtils.isEmpty(eventhead.getRulesharetype())) {
				sharemode = eventhead.getRulesharetype();
			}
			rule.setRulesharetype(eventhead.getRulesharetype());
			String cycletype = "0";
			//如果循环类型不为空，使用单据头的循环类型
			if (!StringUtils.isEmpty(eventhead.getCycletype())) {
				cycletype = eventhead.getCycletype();
			}
			rule.setRulecyclictype(cycletype); 
			// Condition type J for modules 6001221 to 6001223 and S for 6001224 to 6001226; those
			// modules keep module 6001202 on the synthesised rule.
			if (eventhead.getBillmoduleid().equals("6001222")|| eventhead.getBillmoduleid().equals("6001223")|| eventhead.getBillmoduleid().equals("6001221")) {
				rule.setRulecondtype("J");
			}else if(eventhead.getBillmoduleid().equals("6001225")|| eventhead.getBillmoduleid().equals("6001226")|| eventhead.getBillmoduleid().equals("6001224")){ 
				rule.setRulecondtype("S");
			}else if(bmid.equals("6001230")
					||bmid.equals("6001231")
					||bmid.equals("6001232")
					||bmid.equals("6001233")
					||bmid.equals("6001234")
					||bmid.equals("6001235")
					||bmid.equals("6001236")
					||bmid.equals("6001237")
					||bmid.equals("6001238")
					||bmid.equals("6001249")
					){ 
				// Modules 6001230 to 6001238 and 6001249 use condition S, keep the bill's module
				// id and cycle type, and take the bill's group type only when it is 4;
				// rulegrouptype must be non-null for them.
				rule.setRulecondtype("S");
				if(eventhead.getRulegrouptype().equals("4")) { 
					rule.setRulegrouptype(eventhead.getRulegrouptype());
				}
				rule.setRulecyclictype(eventhead.getCycletype());
				rule.setBillmoduleid(eventhead.getBillmoduleid());
			}else if(bmid.equals("6001244")||bmid.equals("6001243") 
					 ||bmid.equals("6001242") ||bmid.equals("6001241")
					 ||bmid.equals("6001240") ||bmid.equals("6001239")){ 
				// Modules 6001239 to 6001244 use condition J, except 6001240 and 6001244, which
				// copy the bill's condition type; all take group type, cycle type and module id
				// from the bill.
				rule.setRulecondtype("J");
				if(!StringUtils.isEmpty(eventhead.getUpperlimit())) { 
					rule.setUpperlimit(eventhead.getUpperlimit());
				}
				if(bmid.equals("6001244") || bmid.equals("6001240")) { 
					rule.setRulecondtype(eventhead.getRulecondtype());
				}
				rule.setRulegrouptype(eventhead.getRulegrouptype());
				rule.setRulecyclictype(eventhead.getCycletype()); 
				rule.setBillmoduleid(eventhead.getBillmoduleid());
			}
			//默认为0
			String paytype = "0";
			// Pay type defaults to 0. Price mode, dates and both upper limits come from the bill,
			// and customer day and total limits are zero, so a synthesised rule never produces
			// per-ladder customer limits in convertEvtPolicy.
			if (!StringUtils.isEmpty(eventhead.getRulepaytype())) {
				paytype = eventhead.getRulepaytype();
			}
			rule.setRulepaytype(paytype);
			rule.setRuleprcmode(eventhead.getPrcmode());
			rule.setSdate(eventhead.getSdate());
			rule.setEdate(eventhead.getEdate());
			rule.setUpperlimit(eventhead.getUpperlimit());
			rule.setUpperlimitmoney(eventhead.getUpperlimitmoney());
			rule.setCustdaylimit(0D);
			rule.setCusttotlimit(0D);
		}
		//判定规则单据头是否存在
		if(rule == null) { 
			// A rule that is neither found nor synthesised raises 10003 with the rule bill number.
			throw new ServiceException("10003",
					"{0} {1} [{2}] does not exist", new Object[] { "poprulehead", "billno", eventrule.getPoprulebillno() });
		}
		//6001212 模块的规则只返回单据头
		if(eventrule.getPoprulemoduleid().equalsIgnoreCase("6001212")) { 
			// For event rules of module 6001212 only the head is returned, so convertEvtPolicy
			// builds no ladders, gifts or account results for them; the event rule's module id
			// must be non-null here.
			return rule;
		}
		//设置规则单据头明细
		query.with(new Sort("rulecondition","rulethresholds"));
		// Ladders follow the detail rows sorted by rulecondition then rulethresholds;
		// convertEvtPolicy numbers them 1, 2, ... in this order.
		rule.setPopruledetail(storage.select(query, PopRuleDetailBean.class));
		//规则单据赠品
		query = new Query(criteria);
		// A fresh query is built for each collection so one query's sort orders do not carry over
		// to the next; gifts sort by rowno then groupno, which the gift grouping relies on.
		query.with(new Sort("rowno","groupno"));
		rule.setPoprulezpdet(storage.select(query, PopRuleGiftBean.class));
		//规则单据客户名单
		query = new Query(criteria);
		query.with(new Sort("rowno"));
		rule.setPopruleaccnttypedet(storage.select(query, PopRuleAccntBean.class));
		//规则单据客户名单限制
		query = new Query(criteria);
		query.with(new Sort("rowno"));
		rule.setPopruleaccntlimit(storage.select(query, PopRuleAccntLimitBean.class));
		return rule;
	}

	/**
	 * 根据事件单据得到对应的数据策略
	 * @param storage 数据操作接口
	 * @param eventhead 事件单据头记录
	 * @param dimens 事件单据对应的维度
	 * @param evtids 当前维度事件单据ID
	 */
	protected void convertEvtPolicy(FStorageOperations storage, PopEventHeadBean eventhead, List<String> dimens,Map<String, Map<String, Long>> evtids)
			throws Exception { 
		// Insert-mode form of convertEvtPolicy, used by the two-argument doConvertModel.
		this.convertEvtPolicy(storage, eventhead, dimens, evtids, true);
	}
	

        /**
         * Produces one policy per rule for every dimension, so the output is dimens.size() times
         * rules.size() policies. evtids must already hold
         * an entry keyed ruleno + "_" + dim carrying "evt_id", or the lookup throws a
         * NullPointerException. When insrt is false nothing is inserted, but the coupon-attribute
         * update and the topic account select still hit storage.
         */
        protected void convertEvtPolicy(FStorageOperations storage, PopEventHeadBean eventhead, List<String> dimens,Map<String, Map<String, Long>> evtids, boolean insrt) throws Exception {
                // Each array collects the JSON mirror for one modelJson key written at the end of
                // the method: policy, ladder, gifts, limits and coupon.
                JSONArray policyArr = new JSONArray();
		JSONArray laddersArr = new JSONArray();
		JSONArray giftsArr = new JSONArray();
		JSONArray limitsArr = new JSONArray();
		JSONArray resultArr = new JSONArray();

		List<PopEventRuleBean> rules = getEventRuleList(eventhead);
                String bmid=eventhead.getBillmoduleid();
		SimpleDateFormat datefmt = new SimpleDateFormat("yyyy-MM-dd");
		SimpleDateFormat datetimefmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

		List<TopicAccntBean> topicaccntlst = null;

		// 多个维度只存在一次政策,且相同的维度只存在一次政策例如:0_%,0_010001(门店),0_120001(微信支付)
		Map<String, Long> alreadyinsert = new HashMap<String, Long>();

		// Topic account rows are held in topicaccntlst, read lazily the first time a ladder has
		// account rows and then reused for every later ladder, rule and dimension.
		for (String dim : dimens) {
		 for (PopEventRuleBean eventrule : rules) {
			int pri = 0;

			long eid = 0;
			long pid = 0;

			String ruleno = "NOPOP".equalsIgnoreCase(eventrule.getPoprulebillno()) ? eventrule.getPoprulemoduleid()
					: eventrule.getPoprulebillno();

			String ekey = ruleno + "_" + dim;

			eid = evtids.get(ekey).get("evt_id");

			// 处理维度
			PopEventPayBean eventpay = null;
			// A dimension must contain an underscore. With no underscore, ss[1] throws
			// ArrayIndexOutOfBoundsException. A trailing underscore such as "0_" keeps its empty
			// tail, so the pay code is empty.
			String ss[] = dim.split("_", -1);
			// The pay code is the second dimension part, so ALL_01_ gives 01; a payment row is
			// looked up only for codes other than %.
			String paycode = ss[1];
			if (!StringUtils.isEmpty(paycode) && !"%".equals(paycode))
				eventpay = findEventPay(eventhead.getPopeventpaydet(), paycode);

			PopRuleHeadBean rule = null;

			// Only real rule bills, whose numbers are neither EVT-prefixed nor NOPOP, are loaded,
			// and their bill number becomes the policy id, so it must be numeric. EVT and NOPOP
			// rules get a generated id cached per key. Either way the id is then stored as
			// policy_id in the evtids entry for the gift and scope steps.
			if (!eventrule.getPoprulebillno().startsWith("EVT") && !"NOPOP".equalsIgnoreCase(eventrule.getPoprulebillno())) {
				pid = Long.parseLong(eventrule.getPoprulebillno());
				rule = getPopRule(storage, eventhead, eventrule);
			} else {
				// 处理非政策的票据
				if (alreadyinsert.containsKey(ekey)) {
					pid = alreadyinsert.get(ekey);
				} else {
					pid = UniqueID.getUniqueID();

					alreadyinsert.put(ekey, pid);
				}
			}
			
			//把相同的维度赋上pid  应该是只有维度名 **_paycode
			evtids.get(ekey).put("policy_id", pid);

			Map<String, Object> popdefine = new HashMap<String, Object>();
			// Same module resolution as convertEvtMain: for 6002214 the pays dictionary maps the
			// ruletype to the event module id, falling back to the bill module.
			if(eventhead.getBillmoduleid().equals("6002214")){
				String billmoduleid_tmp = dictdetailPro1.get(eventhead.getRuletype());
				if(billmoduleid_tmp==null){
					billmoduleid_tmp = eventhead.getBillmoduleid();
				}
				popdefine = findPopDefine(mappopdefine, billmoduleid_tmp, eventrule.getPoprulemoduleid());
				}else{
				popdefine = findPopDefine(mappopdefine, eventhead.getBillmoduleid(), eventrule.getPoprulemoduleid());
			}
			/* 开始生成政策 */
			EvtPolicyBean evtpolicy = new EvtPolicyBean();
			evtpolicy.setEnt_id(eventhead.getEnt_id());
			evtpolicy.setTcrd(new Date().getTime() / 1000);
			evtpolicy.setPid(pid);
			// The policy name falls back from the rule bill name to the bill memo and then the
			// popdefine typename; module 6001237 overrides it by cycle type 4 or 5, so its
			// cycletype must be non-null.
			evtpolicy.setPname(eventrule.getPoprulebillno_name());

			if (StringUtils.isEmpty(evtpolicy.getPname()))
				evtpolicy.setPname(eventhead.getMemo());
			if (StringUtils.isEmpty(evtpolicy.getPname()))
				evtpolicy.setPname(getPopDefineData(popdefine, "typename"));
			//超量折扣类 按方案的循环类型确定命名
			if(("6001237").equalsIgnoreCase(eventhead.getBillmoduleid())){
				if(eventhead.getCycletype().equals("4")){
					evtpolicy.setPname("超量折扣（多阶梯不循环）");
				}else if(eventhead.getCycletype().equals("5")){
					evtpolicy.setPname("超量折扣（多阶梯循环）");
				}
			}
			
			evtpolicy.setEvt_id(eid);
			evtpolicy.setCorp_id(eventhead.getCorpid());
			evtpolicy.setEvt_scd(StringUtils.isEmpty(eventhead.getTpid()) ? 0 : Long.parseLong(eventhead.getTpid()));
			// 方案优先级*100 - ((品牌，门店,小时)+1)
			pri = StringUtils.isEmpty(popdefine.get("pri")) ? 10 :  Integer.parseInt(popdefine.get("pri").toString());
			// Same priority packing as convertEvtMain, but the dimension part comes from the
			// dictionary only, ignoring topic priorities, so policy and event priorities can
			// differ: pri 20 with dictionary order 2 gives 2002.
			pri = pri % 100 * 100 + getEventDimenPri(dim, null);
			evtpolicy.setPri(pri);
			evtpolicy.setPtype(getPopDefineData(popdefine, "typeid"));
			evtpolicy.setPgroup(getPopDefineData(popdefine, "typegroup"));
			evtpolicy.setBillid(eventhead.getBillno());
			// psymbol comes from the rule bill, or popdefine without one; the bill's own symbol
			// fills an empty value unless this is a 6002201 bill that has a rule bill.
			evtpolicy.setPsymbol(rule != null ? rule.getPopsymbol() : getPopDefineData(popdefine, "psymbol"));
			//4拼赠单独处理
			if (!"6002201".equalsIgnoreCase(eventhead.getBillmoduleid()) || rule==null) {
				if (StringUtils.isEmpty(evtpolicy.getPsymbol()))
					evtpolicy.setPsymbol(eventhead.getPopsymbol());
			}
			evtpolicy.setPopmode(getPopDefineData(popdefine, "popmode"));

			evtpolicy.setPrcprecision(!StringUtils.isEmpty(eventhead.getPrcprecision()) ? eventhead.getPrcprecision()
					: getPopDefineData(popdefine, "prcprecision"));

			// taketype maps to selmode: Y gives 0, A gives 1, anything else 2.
			if ("Y".equalsIgnoreCase(eventrule.getTaketype()))
				evtpolicy.setSelmode("0");
			else if ("A".equalsIgnoreCase(eventrule.getTaketype()))
				evtpolicy.setSelmode("1");
			else
				evtpolicy.setSelmode("2");

			// summode is always 1 for 6002211; with a rule its group mode is used, falling back to
			// popdefine summode and then 0; without a rule popdefine alone decides.
			if( "6002211".equals(eventhead.getBillmoduleid()))
			{
				evtpolicy.setSummode("1");
			}else {
				evtpolicy.setSummode(rule != null
					? StringUtils.isEmpty(rule.getRulegroupmode()) ? Utils.nvl(getPopDefineData(popdefine, "summode"), "0")
							: rule.getRulegroupmode()
					: getPopDefineData(popdefine, "summode"));
			}

			// The next fields translate the rule's codes through the dictionary rows
			// (rulegrouptype, rulecyclictype, rulecondtype, ruledisprotype, rulepaytype) and fall
			// back to the popdefine value when the translation is null; without a rule only
			// popdefine is used.
			evtpolicy.setSumflag(rule != null
					? Utils.nvl(findDictDataValue(lstdictdata, "rulegrouptype", rule.getRulegrouptype()),
							getPopDefineData(popdefine, "sumflag"))
					: getPopDefineData(popdefine, "sumflag"));

			evtpolicy.setCondtype(rule != null
					? Utils.nvl(findDictDataValue(lstdictdata, "rulecyclictype", rule.getRulecyclictype()),
							getPopDefineData(popdefine, "condtype"))
					: getPopDefineData(popdefine, "condtype"));
			// 如果规则类型为多阶梯循环,则默认为阶梯循环
			if (rule  != null&& "6001209".equals(rule.getBillmoduleid()) && rule.getRulecyclictype().equals("7")) {
				// 6001209 rules with cycle type 7 force condtype 5 over the translated value.
				evtpolicy.setCondtype("5");
			}
			evtpolicy.setCondmode(rule != null
					? Utils.nvl(findDictDataValue(lstdictdata, "rulecondtype", rule.getRulecondtype()),
							getPopDefineData(popdefine, "condmode"))
					: getPopDefineData(popdefine, "condmode"));
			
			evtpolicy.setCalcmaxje(0);

			evtpolicy.setIslowrule(rule != null
					? Utils.nvl(findDictDataValue(lstdictdata, "ruledisprotype", rule.getRuledisprotype()),
							getPopDefineData(popdefine, "islowrule"))
					: getPopDefineData(popdefine, "islowrule"));
                  
			evtpolicy.setPayexcpispop(rule != null ? Utils.nvl(findDictDataValue(lstdictdata, "rulepaytype", rule.getRulepaytype()),
					getPopDefineData(popdefine, "payexcpispop")) : getPopDefineData(popdefine, "payexcpispop"));

			// 设置一个应该指定的支付列表检查,用来确认是否包括指定的支付方式
			evtpolicy.setPaypopcheck("N");
			// The pay check is Y for any non-empty pay part, including the default %, so only a
			// dimension with an empty pay part leaves it N.
			if (!StringUtils.isEmpty(paycode)) {
				evtpolicy.setPaypopcheck("Y");
			}

			// Upper limits apply only when the rule sets a quantity or money limit. Modules
			// 6001201, 6001202, 6001204, 6001206 and 6001210 put upperlimit in calcmaxje; 6001209
			// copies each positive limit to maxpopsl or maxpopje; 6001230 to 6001238 and 6001249
			// take both limits from the bill; other modules put upperlimit in maxpopje.
			if (rule != null && (rule.getUpperlimit() > 0 || rule.getUpperlimitmoney() > 0)) {
				/**
				 * 1 折扣为负数,超过limit则按买单的limit-gift_money,gift_money>limit则按0(2加价买单)
				 * 2 排除折扣
				 * 3 最高返利
				 * 4 加价购
				 * 5 价格拆分发券(6001204)
				 */
				
				if (!("6001201".equals(rule.getBillmoduleid()) || "6001202".equals(rule.getBillmoduleid())|| "6001206".equals(rule.getBillmoduleid()) || "6001204".equals(rule.getBillmoduleid()) || "6001210".equals(rule.getBillmoduleid())))  {
					if ("6001209".equals(rule.getBillmoduleid())) {
						if (rule.getUpperlimit() > 0)
							evtpolicy.setMaxpopsl(rule.getUpperlimit());
						if (rule.getUpperlimitmoney() > 0)
							evtpolicy.setMaxpopje(rule.getUpperlimitmoney());
					}
					//免单增加结果限制
					else if (!(rule.getBillmoduleid().equals("6001230") ||rule.getBillmoduleid().equals("6001231") ||rule.getBillmoduleid().equals("6001232") ||rule.getBillmoduleid().equals("6001233")||rule.getBillmoduleid().equals("6001234")||rule.getBillmoduleid().equals("6001235")||rule.getBillmoduleid().equals("6001236")||rule.getBillmoduleid().equals("6001237")||rule.getBillmoduleid().equals("6001238")||rule.getBillmoduleid().equals("6001249")) )
						evtpolicy.setMaxpopje(rule.getUpperlimit());
					else {
						
						evtpolicy.setMaxpopsl(eventhead.getUpperlimit());
						evtpolicy.setMaxpopje(eventhead.getUpperlimitmoney());
					}
				
				} else
					evtpolicy.setCalcmaxje(rule.getUpperlimit());
			}
			// 免单结果限制
			if(("6001227").equalsIgnoreCase(eventhead.getBillmoduleid())) {
				// Module 6001227 always takes maxpopje from the bill's upperlimit, overriding
				// whatever the branch above set.
				evtpolicy.setMaxpopje(eventhead.getUpperlimit());
				}
			evtpolicy.setMemo("");

			// cstr1 is the coupon number for 6002201 bills that have one, otherwise the rule's
			// exception account code; a bill-level exception account code then overrides both.
			if ("6002201".equals(eventhead.getBillmoduleid())&&!StringUtils.isEmpty(eventhead.getZkqno())) {
				evtpolicy.setCstr1(eventhead.getZkqno());
			}else {
				evtpolicy.setCstr1(rule != null ? rule.getExcetaccntcode() : null);
			}
			if (!StringUtils.isEmpty(eventhead.getExcetaccntcode()))
				evtpolicy.setCstr1(eventhead.getExcetaccntcode());

			// 调拨单默认为允许跨组调拨
			evtpolicy.setCstr2(getPopDefineData(popdefine, "excppay"));

			// 设置价格拆分的配货率 和配货要求
			if (rule != null && "6001204".equalsIgnoreCase(rule.getBillmoduleid()) && "J".equalsIgnoreCase(rule.getRulecondtype())) {
				// For 6001204 rules with amount conditions, nnum1 sums one ratio per account row
				// against the lowest ladder's condition amount. Condition 100, calc mode 1 and
				// amounts 20 and 30 give 0.2 + 0.3 = 0.5; mode 2 uses face value times count,
				// other modes add each ratio, and a zero condition adds 1 per row in modes 1 and
				// 2.
				double condje = 0;
				if (rule.getPopruledetail() != null && rule.getPopruledetail().size() > 0)
					condje = rule.getPopruledetail().get(0).getRulecondition();

				double ld = 0d;
				if (rule.getPopruleaccnttypedet() != null && rule.getPopruleaccnttypedet().size() > 0) {
					for (PopRuleAccntBean accnt : rule.getPopruleaccnttypedet()) {
						if ("1".equals(rule.getRulecalcmode())) // 实际支付
							ld = PrecisionUtils.doubleConvert(ld + (condje > 0 ? accnt.getAmt() / condje : 1));
						else if ("2".equals(rule.getRulecalcmode()))// 面值
							ld = PrecisionUtils.doubleConvert(ld + (condje > 0 ? accnt.getFace_val() * accnt.getZs() / condje : 1));
						else
							// 折扣比例
							ld = PrecisionUtils.doubleConvert(ld + accnt.getRatio());
					}
				}

				evtpolicy.setNnum1(ld);
			}




			// 生成阶梯
			boolean havelimit = false;
			// havelimit records whether any limit row was made for this policy and later decides
			// cstr3; haveladder records whether rule ladders exist, which the PROMOTION default
			// below checks.
			boolean haveladder = false;
			if (rule != null && rule.getPopruledetail() != null && rule.getPopruledetail().size() > 0) {
				haveladder = true;

				// Ladders are numbered from 1 in rule-detail order; lid also serves as the ladder
				// pri and as the ladder_id of its gifts and coupons.
				int lid = 0;
				for (PopRuleDetailBean det : rule.getPopruledetail()) {
					lid++;
					EvtPolicyLadderBean ladder = new EvtPolicyLadderBean();
					ladder.setEnt_id(eventhead.getEnt_id());
					ladder.setTcrd(new Date().getTime() / 1000);
					ladder.setPolicy_id(pid);
					ladder.setPri(lid);
					ladder.setLid(ladder.getPri());
					//免单增加阶梯名称
					ladder.setLname(det.getRulememo());
					ladder.setEvt_id(eid);
					ladder.setCorp_id(eventhead.getCorpid());
					ladder.setEvt_scd(StringUtils.isEmpty(eventhead.getTpid()) ? 0 : Long.parseLong(eventhead.getTpid()));
					ladder.setBillid(eventhead.getBillno());

					// Amount rules (J) fill the amount thresholds and all others the quantity
					// thresholds; 6001209 replaces each ladder's maximum quantity with the rule's
					// upper limit.
					if ("J".equalsIgnoreCase(rule.getRulecondtype())) {
						ladder.setLevelje(det.getRulethresholds());
						ladder.setCondje(det.getRulecondition());
						ladder.setMaxje(det.getRulelimit());
					} else {
						ladder.setLevelsl(det.getRulethresholds());
						ladder.setCondsl(det.getRulecondition());
						ladder.setMaxsl(det.getRulelimit());
						if ("6001209".equals(rule.getBillmoduleid())) {
							//阶梯上限使用结果上限
							ladder.setMaxsl(rule.getUpperlimit());
						}
					}

					// Price mode precedence: the detail row's own mode; else, when the rule has
					// none, 2 for 6001209 with cycle type 3 or the popdefine prcmode; else the
					// rule's mode. 6001209 with cycle type 7 then forces 4.
					ladder.setLevelminus(getPopDefineData(popdefine, "levelminus"));
					// 优惠方式
					if (!StringUtils.isEmpty(det.getPrcmode()))// 如果阶梯优惠方式不为空，则为阶梯优惠方式
						ladder.setPrcmode(det.getPrcmode());
					else if (StringUtils.isEmpty(rule.getRuleprcmode()))
					{
						// 多阶梯不循环结果方式默认为指定价  rulecyclictype 存储的是设置的阶梯优惠方式
						if ("6001209".equals(rule.getBillmoduleid()) && rule.getRulecyclictype().equals("3")) {
							ladder.setPrcmode("2");
						} else
							ladder.setPrcmode(getPopDefineData(popdefine, "prcmode"));
					} else
						ladder.setPrcmode(rule.getRuleprcmode());
					// 阶梯循环
					// 如果规则类型为阶梯循环,则默认数量类型中的循环类型
					//循环按阶梯优惠方式
				    if ("6001209".equals(rule.getBillmoduleid()) &&  rule.getRulecyclictype().equals("7"))
				    { 
				    	//多阶梯循环结果方式默认;
						ladder.setPrcmode("4");
					}
					// maxfb is 1 only when the rule cycle type is 2, and 0 otherwise.
					ladder.setPopje(det.getRuleresult());
					//阶梯循环修改fb为不封顶
					if (rule !=null && "2".equals(rule.getRulecyclictype()))
						ladder.setMaxfb(1);
					else
						ladder.setMaxfb(0);

					// cstr1 takes the bill's coupon number. cstr2 may be set by several checks
					// below and the last match wins: 6001209 share type, then the bill's share
					// type for 6001230 or 6001231 bills or 6001232 rules, then the bill's cycle
					// type for 6001233 to 6001235 rules.
					if (!StringUtils.isEmpty(eventhead.getZkqno())) {
						ladder.setCstr1(eventhead.getZkqno());
					}
					//手信赠券mfid
					if("6001209".equals(rule.getBillmoduleid())&&!StringUtils.isEmpty(rule.getRulesharetype())) {
						ladder.setCstr2(rule.getRulesharetype());
					}
					// 集团发券（冒泡券），部门没有专柜的厂商赠送优惠券时，无论什么结果方式，小程序都可以领取多张 
					if(("6001230".equals(eventhead.getBillmoduleid())||"6001231".equals(eventhead.getBillmoduleid())||"6001232".equals(rule.getBillmoduleid()))&&!StringUtils.isEmpty(eventhead.getRulesharetype())) {
						ladder.setCstr2(eventhead.getRulesharetype());
					}
					if(("6001233".equals(rule.getBillmoduleid())||"6001234".equals(rule.getBillmoduleid())||"6001235".equals(rule.getBillmoduleid()))&& eventhead.getCycletype()!=null) {
						ladder.setCstr2(eventhead.getCycletype());
					} 
					//查看是否需要自定义阶梯属性,没有时跳过
					custEvtPolicyLadder(dim, eventrule, det, ladder);
					// custEvtPolicyLadder, a no-op here, runs just before this line, so an
					// override can change any ladder field except nsta, which is always set to
					// 2020.
					ladder.setNsta(2020L);
                                        
					if (insrt)
						storage.insert(ladder);
					
					laddersArr.add(beanToJson(ladder));

					// 处理阶梯额度
					if (rule.getCustdaylimit() > 0 || rule.getCusttotlimit() > 0) {
						// A rule with customer day or total limits gets a POLY limit with cop type
						// % for every ladder, each with its own seqno and ladder_id 0; the counts
						// go in the popcs fields, truncated to int.
						EvtPolicyLimitBean policylimit = new EvtPolicyLimitBean();
						policylimit.setEnt_id(eventhead.getEnt_id());
						policylimit.setTcrd(new Date().getTime() / 1000);
						policylimit.setSeqno(UniqueID.getUniqueID());
						policylimit.setEvt_id(eid);
						policylimit.setPolicy_id(pid);
						policylimit.setLadder_id(0);
						policylimit.setCorp_id(eventhead.getCorpid());
						policylimit.setEvt_scd(StringUtils.isEmpty(eventhead.getTpid()) ? 0 : Long.parseLong(eventhead.getTpid()));
						policylimit.setBillid(eventhead.getBillno());
						policylimit.setLimit_mode("POLY");
						policylimit.setCop_type("%");
						if (rule.getCustdaylimit() > 0) {
							policylimit.setCons_day_popcs((int) rule.getCustdaylimit());
							policylimit.setCons_day_popsl(0);
							policylimit.setCons_day_popje(0);
						}

						if (rule.getCusttotlimit() > 0) {
							policylimit.setCons_popcs((int) rule.getCusttotlimit());
							policylimit.setCons_popsl(0);
							policylimit.setCons_popje(0);
						}

						policylimit.setNsta(2020L);
						if (insrt)
							storage.insert(policylimit);
						
						limitsArr.add(beanToJson(policylimit));
						havelimit = true;
					}

					// 处理赠品 rulesharetype(0单品 1专卖 2品类 4专柜 5品牌) 最大购买数量按结果来
					if (rule.getPoprulezpdet() != null && rule.getPoprulezpdet().size() > 0) {

						// Gift group ids are lid*10 plus a group counter that starts at 1 for each
						// ladder, so the first group of ladder 2 is 21.
						int giftgroup = 1;
						int lastgroup = -1;
						int giftrow = 0;

						for (PopRuleGiftBean zp : rule.getPoprulezpdet()) {

							// Only gifts whose row number equals this ladder's detail row number
							// belong to it.
							if (zp.getRowno() != det.getRowno())
								continue;

							EvtResultGiftBean gift = new EvtResultGiftBean();
							gift.setEnt_id(eventhead.getEnt_id());
							gift.setTcrd(new Date().getTime() / 1000);
							gift.setSeqno(UniqueID.getUniqueID());
							gift.setLadder_id(lid);
							gift.setPolicy_id(pid);
							gift.setEvt_id(eid);
							gift.setCorp_id(eventhead.getCorpid());
							gift.setEvt_scd(StringUtils.isEmpty(eventhead.getTpid()) ? 0 : Long.parseLong(eventhead.getTpid()));
							gift.setBillid(eventhead.getBillno());

							// For 6001206 and 6001201 rules, cstr1 records is_mz as Y or N, with N
							// when it is unset.
							if ("6001206".equals(rule.getBillmoduleid()) || "6001201".equals(rule.getBillmoduleid())) {
								if (rule.getIs_mz() != null) {
									if (rule.getIs_mz().equals("Y"))
										gift.setCstr1("Y");
									else
										gift.setCstr1("N");
								} else {
									gift.setCstr1("N");
								}
							}
							// 赠品类型 1单品 2专卖 3品类 4柜组 5品牌 6 券
							if ("6001206".equals(rule.getBillmoduleid()))
								gift.setGifttype(rule.getRulesharetype());
							else if ("6001201".equals(rule.getBillmoduleid())) {
								//买满折赠品默认按柜组
								gift.setGifttype("4");
							} else if ("6001203".equals(rule.getBillmoduleid())) {
								// Gift type: 6001206 uses the share type, 6001201 uses 4, 6001203
								// uses 6, and other rules the share type when set or else 5.
								gift.setGifttype("6");
							} else if (!StringUtils.isEmpty(rule.getRulesharetype())) {
								gift.setGifttype(rule.getRulesharetype());
							} else {
								// 默认为品牌类型
								gift.setGifttype("5");
							}

							// 赠品组别 买满赠为多条组,买满折为1条组
							/**
							 * 赠送优惠券同一个规则结果组别一样（可以一次领取多张相同规则的），不同规则结果组别不一样
							 * */
							if ("6001203".equals(rule.getBillmoduleid())) {
								// For 6001203 each gift takes a new group, relation is its coupon
								// number and grouprow is 0; when the rule names a coupon type, the
								// matching accnt_coupon record gets the bill's dates.
								gift.setRelation(zp.getZkqno());
								gift.setGiftgroup(lid * 10 + giftgroup);
								gift.setGrouprow(0);//	券的限制为0 
								giftgroup++;
								
								//插入本次活动导入的券号到券属性表
								if(!StringUtils.isEmpty(rule.getZkqtype())) {
									 Criteria criteria = Criteria.where("ent_id").is(eventhead.getEnt_id()).and("type_id").is(rule.getZkqtype()).and("accnt_no").is(zp.getZkqno());
									 Query query = new Query(criteria);
									 Update upt = new Update();
									 upt.set("eff_date",eventhead.getSdate());
									 upt.set("exp_date",eventhead.getEdate());
									 upt.set("act_before",eventhead.getEdate());
									 storage.update(query, upt,"accnt_coupon");
								}
							} else {
								// Other rules start a new group when the gift's group number
								// changes and reset grouprow, which counts gifts within a group:
								// group numbers 1, 1, 2 in ladder 1 give ids 11, 11, 12 with rows
								// 1, 2, 1.
								if (lastgroup >= 0 && zp.getGroupno() != lastgroup) {
									giftgroup++;
									giftrow = 0;
								}
								lastgroup = zp.getGroupno();

								gift.setRelation("1");
								gift.setGiftgroup(lid * 10 + giftgroup);
								giftrow++;
								//此处为快速的次数。
								gift.setGrouprow(giftrow);
							}

							// giftsl is the gift quantity and giftmaxsl the per-gift limit taken
							// from djlimit.
							gift.setGiftsl(zp.getZsnum());
							gift.setGiftmaxsl(zp.getDjlimit());

							// 获取详情
							PopEventDetailBean goodsdet = new PopEventDetailBean();
							// The gift is recast as a detail row so getDetailCodeMode can derive
							// its code mode and copy its codes into a scratch item bean; a gift
							// with no mode produces no row.
							goodsdet.setPopsetmodel(zp.getGroupsetmodel());
							goodsdet.setGbid(zp.getZpcode());
							goodsdet.setGbbarcode(zp.getZpbarcode());
							goodsdet.setGbname(zp.getZpname());
							goodsdet.setCatcode(zp.getCatcode());
							goodsdet.setCatcode_name(zp.getCatcode_name());
							goodsdet.setPpcode(zp.getPpcode());
							goodsdet.setPpcode_name(zp.getPpcode_name());
							goodsdet.setMfid(zp.getMfid());
							goodsdet.setMfid_name(zp.getMfid_name());
							goodsdet.setShopid(zp.getShopid());
							goodsdet.setShopid_name(zp.getShopid_name());
							if (!StringUtils.isEmpty(zp.getGoodstype())) {
								goodsdet.setGoodstype(zp.getGoodstype());
							}

							// 解析范围
							EvtScopeItemBean itemscope = new EvtScopeItemBean();
							String codemode = getDetailCodeMode(goodsdet, itemscope, eventhead.getBillmoduleid());
							if (StringUtils.isEmpty(codemode))
								continue;

							gift.setCodemode(codemode);
							gift.setGoods_code(itemscope.getGoods_code());
							gift.setCounter_code(itemscope.getCounter_code());
							gift.setGz_code(itemscope.getGz_code());
							gift.setBrand_code(itemscope.getBrand_code());
							gift.setCate_code(itemscope.getCate_code());
							gift.setTag_code1(itemscope.getTag_code1());
							gift.setTag_code2(itemscope.getTag_code2());
							gift.setTag_code3(itemscope.getTag_code3());
							gift.setTag_code4(itemscope.getTag_code4());
							gift.setTag_code5(itemscope.getTag_code5());
							gift.setOrg_code(itemscope.getOrg_code());
							gift.setUnit_code(itemscope.getUnit_code());

							// Single-flag modes name the gift after the field: position 8 uses the
							// shop name, 7 the mfid name, 6 the brand name and 5 the category
							// name, each with a suffix; other modes use the gift name.
							if ("0000000010".equals(codemode))
								gift.setGiftname(zp.getShopid_name() + " 专柜");
							else if ("0000000100".equals(codemode))
								gift.setGiftname(zp.getMfid_name() + " 柜组");
							else if ("0000001000".equals(codemode))
								gift.setGiftname(zp.getPpcode_name() + " 品牌");
							else if ("0000010000".equals(codemode))
								gift.setGiftname(zp.getCatcode_name() + " 品类");
							else
								gift.setGiftname(zp.getZpname());

							// Join mode Y: the gift takes part when the ladder's condition is met.
							gift.setJoinmode("Y"); // 满足条件参与结果

							// 赠券暂时未赠品优惠价一模一样
							if ("6001206".equals(rule.getBillmoduleid())) {
								// Gift pricing: 6001206 uses mode 6 with the gift price; other
								// rules use the gift's own mode, else the ladder's, with popprice
								// as the value.
								gift.setPrcmode("6");
								gift.setPoplsj(zp.getPrice());
							} else {
								String prcmode=zp.getPrcmode();
								if(StringUtils.isEmpty(prcmode))
								{//结果方式为空时取默认单体价
								  prcmode =ladder.getPrcmode();
								}
								gift.setPrcmode(prcmode);//这里取得是默认。具体赠品价格取zp.getPopprice()表里的赠品价格永远都是固定价
								gift.setPoplsj(zp.getPopprice());
							}
							// For 6001201, 6001202 and 6001206 the sharing settings go into
							// popmemo as fdmode and popzkfd, with fdresult, modifytype and, for
							// share type 2, zppopzkfd appended when present.
							if ("6001201".equals(rule.getBillmoduleid()) 
									|| "6001202".equals(rule.getBillmoduleid()) 
									|| "6001206".equals(rule.getBillmoduleid())) {
								String popmemo = "fdmode:"+ zp.getFdmode() +",popzkfd:"+zp.getPopzkfd();
								if (zp.getFdresult() != null && ! zp.getFdresult().equals("")) {
									popmemo += ",fdresult:" + zp.getFdresult();
								}
								if( eventhead.getModifytype() != null && ! eventhead.getModifytype().equals("")) {
									popmemo += ",modifytype:" + eventhead.getModifytype();
								}
								if (rule.getRulesharetype() != null && ! rule.getRulesharetype().equals("") && rule.getRulesharetype().equals("2")) {
									popmemo += ",zppopzkfd:" + zp.getZppopzkfd();
								}
								if(! StringUtils.isEmpty(goodsdet.getSupzkfd())) {
									popmemo += ",supzkfd:"+goodsdet.getSupzkfd();
								}
								gift.setPopmemo(popmemo);
							}
							gift.setNsta(2020L);

							if (insrt)
								storage.insert(gift);
							
							giftsArr.add(beanToJson(gift));

							// 处理赠品的额度
							if ((zp.getCustdaylimit() > 0 || zp.getCusttotlimit() > 0) || (zp.getTopicdaylimit() > 0 || zp.getTopictotlimit() > 0)) {
								// A gift with customer or topic limits gets a POLY limit whose
								// cop_type is the gift's seqno, tying the limit to that gift;
								// quantities go in the popsl fields.
								havelimit = true;
								
								EvtPolicyLimitBean policylimit = new EvtPolicyLimitBean();
								policylimit.setEnt_id(eventhead.getEnt_id());
								policylimit.setTcrd(new Date().getTime() / 1000);
								policylimit.setSeqno(UniqueID.getUniqueID());
								policylimit.setEvt_id(eid);
								policylimit.setPolicy_id(pid);
								policylimit.setLadder_id(0);
								policylimit.setCorp_id(eventhead.getCorpid());
								policylimit.setEvt_scd(StringUtils.isEmpty(eventhead.getTpid()) ? 0 : Long.parseLong(eventhead.getTpid()));
								policylimit.setBillid(eventhead.getBillno());
								policylimit.setLimit_mode("POLY");
								policylimit.setCop_type(String.valueOf(gift.getSeqno()));
									if (zp.getCustdaylimit() > 0) {
										policylimit.setCons_day_popcs(0);
										policylimit.setCons_day_popsl(zp.getCustdaylimit());
										policylimit.setCons_day_popje(0);
									}
									if (zp.getCusttotlimit() > 0) {
										policylimit.setCons_popcs(0);
										policylimit.setCons_popsl(zp.getCusttotlimit());
										policylimit.setCons_popje(0);
									}
									if (zp.getTopicdaylimit() > 0) {
										policylimit.setDay_popcs(0);
										policylimit.setDay_popsl(zp.getTopicdaylimit());
										policylimit.setDay_popje(0);
									}
									if (zp.getTopictotlimit() > 0) {
										policylimit.setTot_popcs(0);
										policylimit.setTot_popsl(zp.getTopictotlimit());
										policylimit.setTot_popje(0);
									}

								policylimit.setNsta(2020L);

								if(insrt)
									storage.insert(policylimit);

								limitsArr.add(beanToJson(policylimit));
								
							}

						}
					}

					// 处理凭证
					// POLY 政策额度 LADDER 阶梯额度 TOPIC 检查专题活动额度 GIFT 检查赠品活动额度 DETAIL 详情额度
					// AccntCopTypesBean
					Map<String, Map<String, Object>> accntmaplist = new HashMap<String, Map<String, Object>>();
					// Account results for this ladder. Each account type is resolved once per
					// ladder through getAccnttype and cached in accntmaplist; a type the service
					// does not return is skipped, and accntmaplist later restricts which account
					// limits are written.
					if (rule.getPopruleaccnttypedet() != null && rule.getPopruleaccnttypedet().size() > 0) {
						if (topicaccntlst == null) {

							Criteria criteria = Criteria.where("ent_id").is(eventhead.getEnt_id()).and("billno").is(eventhead.getTpid());
							Query query = new Query(criteria);
							topicaccntlst = storage.select(query, TopicAccntBean.class);
						}

						for (PopRuleAccntBean accnt : rule.getPopruleaccnttypedet()) {
							if (accnt.getRowno() != det.getRowno())
								continue;

							Map<String, Object> accntmap = null;
							if (accntmaplist.containsKey(accnt.getAccnttype())) {
								accntmap = accntmaplist.get(accnt.getAccnttype());
							} else {
								accntmap = getAccnttype(eventhead.getEnt_id(), accnt.getAccnttype());
								if (accntmap == null)
									continue;
								accntmaplist.put(accnt.getAccnttype(), accntmap);
							}

							EvtResultCouponBean result = new EvtResultCouponBean();
							result.setEnt_id(eventhead.getEnt_id());
							result.setTcrd(new Date().getTime() / 1000);
							result.setSeqno(UniqueID.getUniqueID());
							result.setLadder_id(lid);
							result.setPolicy_id(pid);
							result.setEvt_id(eid);
							result.setCorp_id(eventhead.getCorpid());
							result.setEvt_scd(StringUtils.isEmpty(eventhead.getTpid()) ? 0 : Long.parseLong(eventhead.getTpid()));
							result.setBillid(eventhead.getBillno());

							// 金额类型 1 全局 2 单品 3 电子券 4 优惠券
							if ("6001204".equalsIgnoreCase(rule.getBillmoduleid()))
								result.setResulttype("1");
							else
								result.setResulttype("2");

							// Result type is 1 for 6001204 rules and 2 otherwise. JFXF accounts
							// take the pay fields from popdefine, all others from the account
							// type's group_id, usertype and name.
							if ("JFXF".equals(accnt.getAccnttype())) {
								result.setPay_type(getPopDefineData(popdefine, "paytype"));
								result.setPay_name(getPopDefineData(popdefine, "payname"));
								result.setCop_type(getPopDefineData(popdefine, "coptype"));
							} else {
								result.setPay_type((String) accntmap.get("group_id"));
								result.setPay_code((String) accntmap.get("usertype"));
								result.setPay_name((String) accntmap.get("name"));
								result.setCop_type(accnt.getAccnttype());
							}
							/* 注册送赠券,payType为注册送赠券属性，paycode存放微信支付对应的券类型*/
							if(bmid.equals("6001239")||bmid.equals("6001243")) {
								// Bills 6001239 and 6001243 take the pay code from popdefine and
								// result type 3, switched to 4 for 6001239.
								result.setPay_code(getPopDefineData(popdefine, "paycode"));
								result.setResulttype("3");//券的方式				
								if(bmid.equals("6001239"))					
									result.setResulttype("4");//券的方式   变成通用抵扣券
							}
							// 方式 1 实际支付*折扣 2面值*数量
                                                        String mode = findDictDataValue(lstdictdata, "rulecalcmode", rule.getRulecalcmode());//1 实际支付*折扣 2面值*数量 4直接优惠金额 5直接优惠折扣
							// The account type's face_mode must be present, as toString is called
							// on it, and is copied onto the account row; for 6001229 bills it also
							// replaces the dictionary calc mode, and the coupon gain limits come
							// from the bill.
							accnt.setFace_mode(accntmap.get("face_mode").toString());
                                                        //由于不存在以上两种规则，故单独处理
                                                        if("6001229".equals(eventhead.getBillmoduleid()))
                                                        {
                                                        	result.setCop_gain_hall(eventhead.getCopgainhall());
                                                            result.setCop_gain_nall(eventhead.getCopgainnall());
                                                            mode=accnt.getFace_mode();
                                                              System.out.println("---------------------------"+accnt.getFace_mode());
                                                        }
                                                         
							// Calc fields by face mode. Face 1: dictionary mode 1 gives calc 1
							// with cop_je amt, mode 3 calc 3 with ratio; 6001210 rules use calc
							// mode 4 with ratio or, for 5, calc 1 with amt. Face 2: calc 2 with
							// count and face value. Face 3: calc 2 with amt for mode 1 or ratio
							// for mode 3. Outside 6001210, mode must be non-null.
							if (!StringUtils.isEmpty(accnt.getFace_mode())) {
								
								if (accnt.getFace_mode().equals("1")) {
									result.setCop_faceval_mode("1");
									if ("6001210".equalsIgnoreCase(rule.getBillmoduleid()))//会员次数规则
										{
										if(rule.getRulecalcmode().equals("4"))//直接优惠金额
	                                                                        {
	                                                                           result.setCalc_mode(rule.getRulecalcmode());
	                                                                           result.setCop_je(accnt.getRatio());
	                                                                        }
										else if(rule.getRulecalcmode().equals("5"))//直接优惠折扣
										{
										   result.setCalc_mode("1");
											result.setCop_je(accnt.getAmt());
										}
										}
									else {
									if (mode.equals("1")) {
										result.setCalc_mode("1");
										result.setCop_faceval(0);
										result.setCop_je(accnt.getAmt());
									} else if (mode.equals("3")) {
										result.setCalc_mode("3");
										result.setCop_je(accnt.getRatio());
									}
								}
								} else if (accnt.getFace_mode().equals("2")) {
									result.setCalc_mode("2");
									result.setCop_faceval_mode("2");
									result.setCop_zs((int) accnt.getZs());
									result.setCop_faceval(accnt.getFace_val());
								} else if (accnt.getFace_mode().equals("3")) {
									result.setCalc_mode("2");
									if (mode.equals("1")) {
										result.setCop_faceval_mode("2");
										result.setCop_faceval(accnt.getAmt());
										result.setCop_je(accnt.getAmt());
									} else if (mode.equals("3")) {
										result.setCop_faceval_mode("3");
										result.setCop_je(accnt.getRatio());
									}
								}
							}

							// 寻找指定的凭证
							TopicAccntBean topicaccnt = null;
							// The topic account of the same type, matched case-insensitively,
							// supplies use scope and validity when one exists.
							for (int i = 0; topicaccntlst != null && i < topicaccntlst.size(); i++) {
								if (accnt.getAccnttype().equalsIgnoreCase(topicaccntlst.get(i).getAccnttype())) {
									topicaccnt = topicaccntlst.get(i);
									break;
								}
							}
							
							// Bills 6002201, 6002213, 6002204 and 6006106 copy the rule's coupon
							// gain limits; a 6001229 billmodulecode then takes them from the bill
							// instead.
							if (eventhead.getBillmoduleid().equals("6002201") || eventhead.getBillmoduleid().equals("6002213") ||eventhead.getBillmoduleid().equals("6002204") 
									||eventhead.getBillmoduleid().equals("6006106") ) {
								result.setCop_gain_nall(rule.getCopgainnall());//结果使用限制
								result.setCop_gain_hall(rule.getCopgainhall());//客户使用限制
							}
                                                        // 获取结果使用限制
                                                        if ("6001229".equals(eventhead.getBillmodulecode())) 
                                                        {
                                                        	result.setCop_gain_hall(eventhead.getCopgainhall());
                                                            result.setCop_gain_nall(eventhead.getCopgainnall());
                                                        }
							String memo = "";
							// The memo is qname followed by the description in brackets, for
							// example Q1[desc], with empty text for missing values.
							memo = accntmap.get("qname") != null ? accntmap.get("qname").toString() : "";
							memo += "[" + (accntmap.get("description") != null ? accntmap.get("description").toString() : "") + "]";
							result.setMemo(memo);

							// Gain mode and gain days come from the bill for every account result.
							result.setGain_time_type(eventhead.getGain_mode());
							result.setGain_days(eventhead.getGain_days());

							// Validity comes from the topic account, with dates formatted
							// yyyy-MM-dd; otherwise from the account type, keeping the date text
							// before the first space and parsing validity_days as an int, 0 when
							// missing.
							if (topicaccnt != null) {
								result.setGain_use_scope(topicaccnt.getUsescope());
								result.setValidity_mode(topicaccnt.getValidity_mode());
								result.setValidity_days(topicaccnt.getValidity_days());
								result.setValidity_sdate(topicaccnt.getValidity_sdate() != null ? datefmt.format(topicaccnt.getValidity_sdate()) : "");
								result.setValidity_edate(topicaccnt.getValidity_edate() != null ? datefmt.format(topicaccnt.getValidity_edate()) : "");
								result.setValidity_exttime(topicaccnt.getExptime());
							} else {
								result.setGain_use_scope((String) accntmap.get("usescope"));
								result.setValidity_mode((String) accntmap.get("validity_mode"));
								result.setValidity_days(accntmap.get("validity_days") != null ? Integer.parseInt(accntmap.get("validity_days").toString()) : 0);
								result.setValidity_sdate(accntmap.get("validity_sdate") != null ? accntmap.get("validity_sdate").toString().split(" ")[0].trim() : "");
								result.setValidity_edate(accntmap.get("validity_edate") != null ? accntmap.get("validity_edate").toString().split(" ")[0].trim() : "");
							}
							result.setNsta(2020L);

							if (insrt)
								storage.insert(result);
							
							resultArr.add(beanToJson(result));

						}
						// 插入凭证限制
						if (rule.getPopruleaccntlimit() != null && rule.getPopruleaccntlimit().size() > 0) {
							// Account limits are written only for account types resolved for this
							// ladder. Each goes to the quantity fields when the account type's
							// face_mode is 2 or the rule condition is S, otherwise to the amount
							// fields; JFXF limits take cop_type from popdefine.
							for (PopRuleAccntLimitBean limit : rule.getPopruleaccntlimit()) {
								if (!accntmaplist.containsKey(limit.getAccnttype()))
									continue;

								if ((limit.getOrderlimit() > 0 || limit.getCustdaylimit() > 0 || limit.getCusttotlimit() > 0) || (limit.getTopicdaylimit() > 0 || limit.getTopictotlimit() > 0)) {
									havelimit = true;

									String face_mode = (String) accntmaplist.get(limit.getAccnttype()).get("face_mode");

									EvtPolicyLimitBean policylimit = new EvtPolicyLimitBean();
									policylimit.setEnt_id(eventhead.getEnt_id());
									policylimit.setTcrd(new Date().getTime() / 1000);
									policylimit.setSeqno(UniqueID.getUniqueID());
									policylimit.setEvt_id(eid);
									policylimit.setPolicy_id(pid);
									policylimit.setLadder_id(0);
									policylimit.setCorp_id(eventhead.getCorpid());
									policylimit.setEvt_scd(StringUtils.isEmpty(eventhead.getTpid()) ? 0 : Long.parseLong(eventhead.getTpid()));
									policylimit.setBillid(eventhead.getBillno());
									policylimit.setLimit_mode("POLY");

									if("JFXF".equals(limit.getAccnttype())) {
										policylimit.setCop_type(getPopDefineData(popdefine, "coptype"));
									}else {
										policylimit.setCop_type(limit.getAccnttype());
									}

									if (limit.getOrderlimit() > 0) {
										policylimit.setCons_day_popcs(0);
										//小票折扣面值剩余/比例 使用数量 数量满足条件
										if ("2".equals(face_mode) || "S".equals(Utils.nvl(rule.getRulecondtype(),""))) {
											policylimit.setMaxpopsl(limit.getOrderlimit());
										} else {
											policylimit.setMaxpopje(limit.getOrderlimit());
										}
									}

									if (limit.getCustdaylimit() > 0) {
										policylimit.setCons_day_popcs(0);
										if ("2".equals(face_mode) || "S".equals(Utils.nvl(rule.getRulecondtype(),""))) {
											policylimit.setCons_day_popsl(limit.getCustdaylimit());
										} else {
											policylimit.setCons_day_popje(limit.getCustdaylimit());
										}
									}

									if (limit.getCusttotlimit() > 0) {
										policylimit.setCons_popcs(0);
										if ("2".equals(face_mode) || "S".equals(Utils.nvl(rule.getRulecondtype(),""))) {
											policylimit.setCons_popsl(limit.getCusttotlimit());
										} else {
											policylimit.setCons_popje(limit.getCusttotlimit());
										}
									}

									if (limit.getTopicdaylimit() > 0) {
										policylimit.setDay_popcs(0);
										if ("2".equals(face_mode) || "S".equals(Utils.nvl(rule.getRulecondtype(),""))) {
											policylimit.setDay_popsl(limit.getTopicdaylimit());
										} else {
											policylimit.setDay_popje(limit.getTopicdaylimit());
										}
									}

									if (limit.getTopictotlimit() > 0) {
										policylimit.setTot_popcs(0);
										if ("2".equals(face_mode) || "S".equals(Utils.nvl(rule.getRulecondtype(),""))) {
											policylimit.setTot_popsl(limit.getTopictotlimit());
										} else {
											policylimit.setTot_popje(limit.getTopictotlimit());
										}
									}

									policylimit.setNsta(2020L);

									if (insrt)
										storage.insert(policylimit);
									
									limitsArr.add(beanToJson(policylimit));

								}

							}
						}
					}

				}
			}

			// After the ladders, at most one default result is added by policy group: a zero
			// ladder for PROMOTION with popmode 1 and no rule ladders, a coupon for PAYGAIN,
			// 6001212 rules, POINTGAIN groups without account rows and POINTEXCH, a pay ladder for
			// PAYDISCOUNT, or random ladders for RANDOM.
			if ("PROMOTION".equalsIgnoreCase(evtpolicy.getPgroup()) && "1".equals(evtpolicy.getPopmode()) && !haveladder) {
				// 如果是汇总查询,并且阶梯不存在时,生成结果为单体价的阶梯政策
				EvtPolicyLadderBean ladder = new EvtPolicyLadderBean();
				ladder.setEnt_id(eventhead.getEnt_id());
				ladder.setTcrd(new Date().getTime() / 1000);
				ladder.setPolicy_id(pid);
				ladder.setPri(0);
				ladder.setLid(ladder.getPri());
				ladder.setLname(null);
				ladder.setEvt_id(eid);
				ladder.setCorp_id(eventhead.getCorpid());
				ladder.setEvt_scd(StringUtils.isEmpty(eventhead.getTpid()) ? 0 : Long.parseLong(eventhead.getTpid()));
				ladder.setBillid(eventhead.getBillno());
				ladder.setLevelje(0);
				ladder.setCondje(0);
				ladder.setMaxje(0);

				ladder.setLevelminus(getPopDefineData(popdefine, "levelminus"));
				ladder.setMaxfb(0);

				ladder.setLevelminus(getPopDefineData(popdefine, "levelminus"));
				ladder.setPrcmode(getPopDefineData(popdefine, "prcmode"));
				ladder.setPopje(0);

				ladder.setNsta(2020L);

				if (insrt)
					storage.insert(ladder);
				
				laddersArr.add(beanToJson(ladder));

			}else if ("PAYGAIN".equalsIgnoreCase(evtpolicy.getPgroup())) {
				// 如果是支付即送,需要生成一个凭证
				EvtResultCouponBean result = new EvtResultCouponBean();
				result.setEnt_id(eventhead.getEnt_id());
				result.setTcrd(new Date().getTime() / 1000);
				result.setSeqno(UniqueID.getUniqueID());
				result.setLadder_id(0);
				result.setPolicy_id(pid);
				result.setEvt_id(eid);
				result.setCorp_id(eventhead.getCorpid());
				result.setEvt_scd(StringUtils.isEmpty(eventhead.getTpid()) ? 0 : Long.parseLong(eventhead.getTpid()));
				result.setBillid(eventhead.getBillno());

				// 如果是优惠券步进活动则是优惠券步进类型
				String rulemoduleid = ruleModuleId(rule, eventrule);
                                 // PAYGAIN coupons are result type 3 for rule module 6001207 or
                                 // 6001243 and 4 otherwise; ruleModuleId falls back to the event
                                 // rule's module when no rule bill was loaded.
                                 if("6001207".equals(rulemoduleid)||"6001243".equals(rulemoduleid)) {
					result.setResulttype("3");
				}else {
					result.setResulttype("4");
				}

				result.setPay_type(getPopDefineData(popdefine, "paytype"));
				result.setPay_code(getPopDefineData(popdefine, "paycode"));
				result.setPay_name(getPopDefineData(popdefine, "payname"));
				result.setCop_type(getPopDefineData(popdefine, "coptype"));

				result.setNsta(2020L);

				if (insrt)
					storage.insert(result);
				
				resultArr.add(beanToJson(result));
			
			}else if (rule != null && rule.getBillmoduleid().equalsIgnoreCase("6001212")) {
				// 如果是注册会员 则生成一个会员券
				EvtResultCouponBean result = new EvtResultCouponBean();
				result.setEnt_id(eventhead.getEnt_id());
				result.setTcrd(new Date().getTime() / 1000);
				result.setSeqno(UniqueID.getUniqueID());
				result.setLadder_id(0);
				result.setPolicy_id(pid);
				result.setEvt_id(eid);
				result.setCorp_id(eventhead.getCorpid());
				result.setEvt_scd(StringUtils.isEmpty(eventhead.getTpid()) ? 0 : Long.parseLong(eventhead.getTpid()));
				result.setBillid(eventhead.getBillno());
              
				result.setResulttype("2");

				result.setPay_type(getPopDefineData(popdefine, "paytype"));
				result.setPay_code(getPopDefineData(popdefine, "paycode"));
				result.setPay_name(getPopDefineData(popdefine, "payname"));
				result.setCop_type(getPopDefineData(popdefine, "coptype"));
				// Member coupons use calc 3 with cop_je 1, gain mode from the bill or 2, use scope
				// 0, validity mode 4 and a gain limit of 1.
				result.setCalc_mode("3");
				result.setCop_je(1);
				
				result.setGain_time_type(eventhead.getGain_mode() == null ?  "2" : eventhead.getGain_mode());
				result.setGain_use_scope("0");
				// 凭证有效期： 4 有效期截至会员卡有效期
				result.setValidity_mode("4");
				result.setCop_gain_nall("1");
				result.setNsta(2020L);

				if (insrt)
					storage.insert(result);
				
				resultArr.add(beanToJson(result));

			}else if (("POINTGAINBASE".equalsIgnoreCase(evtpolicy.getPgroup()) || "POINTGAIN".equalsIgnoreCase(evtpolicy.getPgroup())) && (rule == null || (rule.getPopruleaccnttypedet() == null || rule.getPopruleaccnttypedet().size() <= 0))) {
				// 如果是积分返还且未指定结果凭证
				EvtResultCouponBean result = new EvtResultCouponBean();
				result.setEnt_id(eventhead.getEnt_id());
				result.setTcrd(new Date().getTime() / 1000);
				result.setSeqno(UniqueID.getUniqueID());
				result.setLadder_id(0);
				result.setPolicy_id(pid);
				result.setEvt_id(eid);
				result.setCorp_id(eventhead.getCorpid());
				result.setEvt_scd(StringUtils.isEmpty(eventhead.getTpid()) ? 0 : Long.parseLong(eventhead.getTpid()));
				result.setBillid(eventhead.getBillno());

				result.setResulttype("2");

				result.setPay_type(getPopDefineData(popdefine, "paytype"));
				result.setPay_code(getPopDefineData(popdefine, "paycode"));
				result.setPay_name(getPopDefineData(popdefine, "payname"));
				result.setCop_type(getPopDefineData(popdefine, "coptype"));
				
				// POINTGAINBASE uses popdefine calc_mode: empty gives calc 3, with cop_je 1 for
				// 6001212 event rules; 4 takes cop_je from the bill's jfbs; other values leave
				// cop_je unset. POINTGAIN always uses calc 4 with jfbs.
				if ("POINTGAINBASE".equalsIgnoreCase(evtpolicy.getPgroup())) {

					String calc_mode = getPopDefineData(popdefine, "calc_mode");
					/**
					 * 积分返还后台无返还规则，故默认为消费实际支付 对于微商城订单积分赠送规则高阶积分赠送规则，老版本默认为积分比例，
					 * 修改为 按实收赠送
					 * */
					if (StringUtils.isEmpty(calc_mode)) {
						result.setCalc_mode("3");
						if(eventrule.getPoprulemoduleid().equalsIgnoreCase("6001212")) {
							result.setCop_je(1);
						}
					}
					else if(calc_mode.equalsIgnoreCase("4"))
					{
						 result.setCalc_mode(calc_mode);
						 result.setCop_je(eventhead.getJfbs());
					} 
					else
					{
						result.setCalc_mode(calc_mode);
					}
					

				}else {
					// 如果是老版本积分赠送则方式为按积分比例
					result.setCalc_mode("4");
					result.setCop_je(eventhead.getJfbs());
				}
				
				result.setGain_time_type(eventhead.getGain_mode() == null ?  "2" : eventhead.getGain_mode());
				result.setGain_use_scope("0");
				// 凭证有效期： 4 有效期截至会员卡有效期
				result.setValidity_mode("4");
				result.setNsta(2020L);

				if (insrt)
					storage.insert(result);
				
				resultArr.add(beanToJson(result));

			}else if ("POINTEXCH".equalsIgnoreCase(evtpolicy.getPgroup())) {
				// 积分兑换
				EvtResultCouponBean result = new EvtResultCouponBean();
				result.setEnt_id(eventhead.getEnt_id());
				result.setTcrd(new Date().getTime() / 1000);
				result.setSeqno(UniqueID.getUniqueID());
				result.setLadder_id(0);
				result.setPolicy_id(pid);
				result.setEvt_id(eid);
				result.setCorp_id(eventhead.getCorpid());
				result.setEvt_scd(StringUtils.isEmpty(eventhead.getTpid()) ? 0 : Long.parseLong(eventhead.getTpid()));
				result.setBillid(eventhead.getBillno());

				result.setPay_type(getPopDefineData(popdefine, "paytype"));
				result.setPay_code(getPopDefineData(popdefine, "paycode"));
				result.setPay_name(getPopDefineData(popdefine, "payname"));
				result.setCop_type(getPopDefineData(popdefine, "coptype"));


				result.setNsta(2020L);

				if (insrt)
					storage.insert(result);
				
				resultArr.add(beanToJson(result));
			
			}else if ("PAYDISCOUNT".equalsIgnoreCase(evtpolicy.getPgroup()) && eventpay != null
					&& !"6001229".equals(eventhead.getBillmodulecode())) {
				// 如果是支付折扣,则生成一个全局支付优惠的优惠规则
				// A 6001229 bill gets no such ladder; its policy is still stored below.
				EvtPolicyLadderBean ladder = new EvtPolicyLadderBean();
				ladder.setEnt_id(eventhead.getEnt_id());
				ladder.setTcrd(new Date().getTime() / 1000);
				ladder.setPolicy_id(pid);
				ladder.setPri(0);
				ladder.setLid(ladder.getPri());
				ladder.setLname(eventpay.getPaycode() + "-" + eventpay.getPaycode_name() + " 支付折扣");
				ladder.setEvt_id(eid);
				ladder.setCorp_id(eventhead.getCorpid());
				ladder.setEvt_scd(StringUtils.isEmpty(eventhead.getTpid()) ? 0 : Long.parseLong(eventhead.getTpid()));
				ladder.setBillid(eventhead.getBillno());

				ladder.setLevelje(0);
				ladder.setCondje(0);
				// The pay discount ladder's maximum is the pay row's orderlimit; condition 0 with
				// maxfb 1, except for 6001227, which uses the bill's fullmt and maxfb 0.
				ladder.setMaxje(eventpay.getOrderlimit());
				ladder.setLevelminus(getPopDefineData(popdefine, "levelminus"));
				ladder.setMaxfb(1);

				if ("6001227".equalsIgnoreCase(eventhead.getBillmoduleid()))
				{
					ladder.setCondje(eventhead.getFullmt());
					ladder.setMaxfb(0);
				}
				else
				{
					ladder.setCondje(0);
					ladder.setMaxfb(1);
				}

				// Pay price mode is the pay row's prcmode, else 1, 2 or 3 for the first positive
				// of disprice, disrate and disamt; with none, prcmode and popje stay unset.
				String prcmode = null;
				if (!StringUtils.isEmpty(eventpay.getPrcmode()))
					prcmode = eventpay.getPrcmode();
				else if (eventpay.getDisprice() > 0)
					prcmode = "1";
				else if (eventpay.getDisrate() > 0)
					prcmode = "2";
				else if (eventpay.getDisamt() > 0)
					prcmode = "3";

				if (!StringUtils.isEmpty(prcmode)) {
					ladder.setPrcmode(prcmode);
					if ("1".equals(prcmode) || "4".equals(prcmode)) {
						ladder.setPopje(eventpay.getDisprice());
					} else if ("2".equals(prcmode) || "5".equals(prcmode)) {
						ladder.setPopje(eventpay.getDisrate());
					} else if ("3".equals(prcmode) || "6".equals(prcmode)) {
						ladder.setPopje(eventpay.getDisamt());
						// Amount-off modes need a condition just above the discount: disamt 5
						// gives condje 5.01, except 6001227, which keeps fullmt.
						ladder.setCondje(eventpay.getDisamt() + 0.01);
						if ("6001227".equalsIgnoreCase(eventhead.getBillmoduleid())) {
							ladder.setCondje(eventhead.getFullmt());
							ladder.setMaxfb(0);
						}
					}
				}

				// 6001227 单据的折扣
				if ("6001227".equalsIgnoreCase(eventhead.getBillmoduleid())) {

					// 6001227 bills then overwrite popje: with bill prcmode 2 it is disrate
					// divided by 100, else disamt, rounded half-up to two places, so disrate 85
					// gives 0.85. The bill's prcmode must be non-null.
					double abs = eventhead.getDisrate();
					BigDecimal dg = new BigDecimal(eventhead.getPrcmode().equals("2") ? abs / 100 : eventhead.getDisamt());
					double d3 = dg.setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
					ladder.setPopje(d3);
				}

				ladder.setNsta(2020L);

				if (insrt)
					storage.insert(ladder);
				
				laddersArr.add(beanToJson(ladder));

				// 如果是支付折扣的额度,则生成全局的额度限制
				if ((eventpay.getCustdaylimit() > 0 || eventpay.getCusttotlimit() > 0) || (eventpay.getTopicdaylimit() > 0 || eventpay.getTopictotlimit() > 0)) {

					// Pay-row limits become one POLY limit with cop type % and the amounts in the
					// popje fields.
					havelimit = true;

					EvtPolicyLimitBean policylimit = new EvtPolicyLimitBean();
					policylimit.setEnt_id(eventhead.getEnt_id());
					policylimit.setTcrd(new Date().getTime() / 1000);
					policylimit.setSeqno(UniqueID.getUniqueID());
					policylimit.setEvt_id(eid);
					policylimit.setPolicy_id(pid);
					policylimit.setLadder_id(0);
					policylimit.setCorp_id(eventhead.getCorpid());
					policylimit.setEvt_scd(StringUtils.isEmpty(eventhead.getTpid()) ? 0 : Long.parseLong(eventhead.getTpid()));
					policylimit.setBillid(eventhead.getBillno());
					policylimit.setLimit_mode("POLY");
					policylimit.setCop_type("%");

					if (eventpay.getCustdaylimit() > 0) {
						policylimit.setCons_day_popcs(0);
						policylimit.setCons_day_popsl(0);
						policylimit.setCons_day_popje(eventpay.getCustdaylimit());
					}

					if (eventpay.getCusttotlimit() > 0) {
						policylimit.setCons_popcs(0);
						policylimit.setCons_popsl(0);
						policylimit.setCons_popje(eventpay.getCusttotlimit());
					}


					if (eventpay.getTopicdaylimit() > 0) {
						policylimit.setDay_popcs(0);
						policylimit.setDay_popsl(0);
						policylimit.setDay_popje(eventpay.getTopicdaylimit());
					}

					if (eventpay.getTopictotlimit() > 0) {
						policylimit.setTot_popcs(0);
						policylimit.setTot_popsl(0);
						policylimit.setTot_popje(eventpay.getTopictotlimit());
					}

					policylimit.setNsta(2020L);

					if (insrt)
						storage.insert(policylimit);
					
					limitsArr.add(beanToJson(policylimit));

				}
				// 结束支付折扣
			}else if ("RANDOM".equalsIgnoreCase(evtpolicy.getPgroup())) {
				// 随机优惠
				havelimit = true;
				// RANDOM always counts as limited and writes a POLY % limit whose total amount is
				// the bill's topictotlimit when positive; a non-empty random list also sets the
				// order maximum from upperlimit.
				List<PopEventRandomBean> randomlist = eventhead.getPopeventrandom();
				if (randomlist != null && randomlist.size() > 0) {
					// 随机优惠的订单汇总结果限制取第一行的
					evtpolicy.setMaxpopje(eventhead.getUpperlimit());
				}
				EvtPolicyLimitBean policylimit = new EvtPolicyLimitBean();
				policylimit.setEnt_id(eventhead.getEnt_id());
				policylimit.setTcrd(new Date().getTime() / 1000);
				policylimit.setSeqno(UniqueID.getUniqueID());
				policylimit.setEvt_id(eid);
				policylimit.setPolicy_id(pid);
				policylimit.setLadder_id(0);
				policylimit.setCorp_id(eventhead.getCorpid());
				policylimit.setEvt_scd(StringUtils.isEmpty(eventhead.getTpid()) ? 0 : Long.parseLong(eventhead.getTpid()));
				policylimit.setBillid(eventhead.getBillno());
				policylimit.setLimit_mode("POLY");
				policylimit.setCop_type("%");

				if (eventhead.getTopictotlimit() > 0) {
					policylimit.setTot_popje(eventhead.getTopictotlimit());
				}

				policylimit.setNsta(2020L);

				if (insrt)
					storage.insert(policylimit);
				
				limitsArr.add(beanToJson(policylimit));

				// One ladder per random row, with lid 1, 2, ... from pri 0 times 100 plus the row
				// index, the row amount as popje and its probability as cstr3; the random list
				// must be non-null here.
				int i = 0;
				for (PopEventRandomBean random : eventhead.getPopeventrandom()) {
					i++;
					EvtPolicyLadderBean ladder = new EvtPolicyLadderBean();
					ladder.setEnt_id(eventhead.getEnt_id());
					ladder.setTcrd(new Date().getTime() / 1000);
					ladder.setPolicy_id(pid);
					ladder.setPri(0);
					ladder.setLid(ladder.getPri() * 100 + i);
					ladder.setLname(null);
					ladder.setEvt_id(eid);
					ladder.setCorp_id(eventhead.getCorpid());
					ladder.setEvt_scd(StringUtils.isEmpty(eventhead.getTpid()) ? 0 : Long.parseLong(eventhead.getTpid()));
					ladder.setBillid(eventhead.getBillno());

					ladder.setLevelminus(getPopDefineData(popdefine, "levelminus"));
					ladder.setLevelsl(0);
					ladder.setLevelje(eventhead.getCondamount());
					ladder.setCondsl(0);
					ladder.setCondje(0);

					ladder.setPrcmode(eventhead.getPrcmode());
					ladder.setPopje(random.getProamount());
					ladder.setMaxfb(0);

					ladder.setMaxsl(0);
					ladder.setMaxje(eventhead.getUpperlimit());
					ladder.setCstr3(String.valueOf(random.getProprobability()));

					ladder.setNsta(2020L);

					if (insrt)
						storage.insert(ladder);
					
					laddersArr.add(beanToJson(ladder));
				}

				// promode 2 also writes a coupon: bill prcmode 2 gives calc 3 with face mode 3,
				// any other value calc 1 with face mode 2, and cop_maxje is the topic total limit.
				// promode and prcmode must be non-null.
				if (eventhead.getPromode().equals("2"))
				{
					// 创建对应的凭证
					EvtResultCouponBean result = new EvtResultCouponBean();
					result.setEnt_id(eventhead.getEnt_id());
					result.setTcrd(new Date().getTime() / 1000);
					result.setSeqno(UniqueID.getUniqueID());
					result.setLadder_id(0);
					result.setPolicy_id(pid);
					result.setEvt_id(eid);
					result.setCorp_id(eventhead.getCorpid());
					result.setEvt_scd(StringUtils.isEmpty(eventhead.getTpid()) ? 0 : Long.parseLong(eventhead.getTpid()));
					result.setBillid(eventhead.getBillno());

					result.setPay_type(getPopDefineData(popdefine, "paytype"));
					result.setPay_code(getPopDefineData(popdefine, "paycode"));
					result.setPay_name(getPopDefineData(popdefine, "payname"));
					result.setCop_type(getPopDefineData(popdefine, "coptype"));

					result.setResulttype("1");
					if (eventhead.getPrcmode().equals("2")) {
						result.setCalc_mode("3");
						result.setCop_faceval_mode("3");
					} else if (eventhead.getPrcmode().equals("3")) {
						result.setCalc_mode("1");
						result.setCop_faceval_mode("2");
					} else {
						result.setCalc_mode("1");
						result.setCop_faceval_mode("2");
					}

					result.setCop_zs(1);
					result.setCop_je(0);
					result.setCop_maxzs(0);
					result.setCop_maxje(eventhead.getTopictotlimit());

					result.setNsta(2020L);

					if (insrt)
						storage.insert(result);
					
					resultArr.add(beanToJson(result));

				}
			}

			// 如果存在额度则生成一个全局的额度限制
			if (!havelimit) {
				// When no limit row was made so far, any detail row with a customer or topic limit
				// still marks the policy as limited.
				for (PopEventDetailBean det : eventhead.getPopeventdetail()) {
					if ((det.getCustdaylimit() > 0 || det.getCusttotlimit() > 0) || (det.getTopicdaylimit() > 0 || det.getTopictotlimit() > 0)) {
						havelimit = true;
						break;
					}
				}
			}

			// Limited policies get cstr3 Y when the bill marks market limits and G otherwise;
			// unlimited ones leave cstr3 unset.
			if (havelimit) {
				if ("Y".equalsIgnoreCase(eventhead.getIsmarketlimit()))
					evtpolicy.setCstr3("Y");
				else
					evtpolicy.setCstr3("G");
			}

			evtpolicy.setNsta(2020L);

			// The policy row is inserted after its ladders, gifts, limits and coupons, in status
			// 2020.
			if (insrt)
				storage.insert(evtpolicy);
			
			policyArr.add(beanToJson(evtpolicy));

		   }
		}

		// Keys without rows are not written; any key written replaces the earlier entry, and
		// convertItemScope appends its limits to the limits array put here.
		if (policyArr.size() > 0)
			modelJson.put("policy", policyArr);
		if (giftsArr.size() > 0)
			modelJson.put("gifts", giftsArr);
		if (laddersArr.size() > 0)
			modelJson.put("ladder", laddersArr);

		if (limitsArr.size() > 0)
			modelJson.put("limits", limitsArr);

		if (resultArr.size() > 0)
			modelJson.put("coupon", resultArr);
	}
	

	/**
	 * 赠品等规则事件参与商品转换
	 * 
	 * @param storage
	 * @param eventhead
	 * @param dimens
	 * @param evtids
	 * @throws Exception
	 */
	protected void convertRuleItem(FStorageOperations storage,
			PopEventHeadBean eventhead, List<String> dimens,
			Map<String, Map<String, Long>> evtids) throws Exception {
		//加载单据下的赠品定义数据
		Criteria cre = Criteria.where("billno").is(eventhead.getBillno());
		// Writes goods-join item scope rows (joinmode G) for the bill's rule gifts, one per
		// dimension, time window and gift, always inserting and never adding to modelJson. Gifts
		// are read by the event bill number, and the evtids key uses the bill module for NOPOP
		// gifts and the bill number otherwise, so those keys must hold evt_id and policy_id.
		SimpleDateFormat datefmt = new SimpleDateFormat("yyyy-MM-dd");

		Query query = new Query(cre);
		List<PopRuleGiftBean> rulezps = storage.select(query,PopRuleGiftBean.class);
		
		//循环分店参与维度
		for (String dim : dimens) {
			//一个维度下面不同的生效时间
			List<PopEventDateBean> times = eventhead.getPopeventdatedet();
			// Without date rows a single window from the bill's stime and etime is used.
			if (times == null || times.size() <= 0) {
				times =new ArrayList<>();
				PopEventDateBean tm = new PopEventDateBean();
				tm.setPopstime(eventhead.getStime());
				tm.setPopetime(eventhead.getEtime());
				times.add(tm);
			}

			int itemgroup = 0;
			
			for (PopEventDateBean tm : times) {
				for (PopRuleGiftBean zp : rulezps) {
					//判断是哪种销售事件
					String ruleno = "NOPOP".equalsIgnoreCase(zp.getBillno()) ? eventhead.getBillmoduleid() : eventhead.getBillno();
					String ekey = ruleno + "_" + dim;
					long eid = evtids.get(ekey).get("evt_id");
					long pid = evtids.get(ekey).get("policy_id");

					String skey = eid + "-" + pid;
					Map<String, Object> popdefine = new HashMap<String, Object>();

					// popdefine is resolved with the bill module as both event and rule id, so the
					// combined key module_module is tried first.
					popdefine = findPopDefine(mappopdefine, eventhead.getBillmoduleid(), eventhead.getBillmoduleid());

					// 写入商品事件范围关系表
					EvtScopeItemBean itemscope = new EvtScopeItemBean();
					itemscope.setEnt_id(eventhead.getEnt_id());
					itemscope.setSeqno(UniqueID.getUniqueID());
					itemscope.setEvt_id(eid);
					itemscope.setPolicy_id(pid);
					itemscope.setCorp_id(eventhead.getCorpid());
					itemscope.setEvt_scd(StringUtils.isEmpty(eventhead.getTpid())?0:Long.parseLong(eventhead.getTpid()));					
					itemscope.setBillid(eventhead.getBillno());

					itemscope.setPolicy_type(getPopDefineData(popdefine, "typeid"));
					itemscope.setPolicy_group(getItemPolicyGroup(eventhead, popdefine));
					itemscope.setItemgroup(1);
					itemscope.setCondmode("0");
					itemscope.setPrcmode(zp.getPrcmode());
					itemscope.setPoplsj(zp.getPopprice());
					
					itemscope.setPopmax(zp.getZsnum());
					itemscope.setBrand_code(zp.getPpcode());
					itemscope.setCate_code(zp.getCatcode());
					itemscope.setRelation("0");
					itemscope.setGoods_code(zp.getZpcode());
					itemscope.setTag_code5(zp.getZpbarcode());
					itemscope.setJoinmode("G");
						 			 
					 //获取赠品编码模式
					String codemode = getRuleGiftCodeMode(zp, itemscope, eventhead.getBillmoduleid());
					// getRuleGiftCodeMode may overwrite the codes copied above with values from
					// the unif entry.
					itemscope.setCodemode(codemode);	
					//按分组模式记录编码模式与对应编码
					if (zp.getGroupsetmodel().equals("1")) itemscope.setCstr2(itemscope.getCodemode()+"-"+zp.getZpcode()); 
					else if(zp.getGroupsetmodel().equals("6"))  itemscope.setCstr2(itemscope.getCodemode()+"-"+zp.getZpbarcode()); 
					else if (zp.getGroupsetmodel().equals("2")) itemscope.setCstr2(itemscope.getCodemode()+"-"+zp.getPpcode());  
					else if (zp.getGroupsetmodel().equals("3")) itemscope.setCstr2(itemscope.getCodemode()+"-"+zp.getCatcode()); 
					//记录FDMODE,popzkfd等参数作为明细
					itemscope.setPopmemo("fdmode:"+zp.getFdmode()+",popzkfd:"+zp.getPopzkfd()+",fdresult:"+eventhead.getFdresult()+",modifytype:"+eventhead.getModifytype());

					// cstr2 above records code mode and code by set model: 1 with zpcode, 6
					// barcode, 2 ppcode, 3 catcode; groupsetmodel must be non-null. Bill sdate and
					// edate must be non-null for the date formatting here.
					itemscope.setSta_date(datefmt.format(eventhead.getSdate()));
					itemscope.setEnd_date(datefmt.format(eventhead.getEdate()));
					itemscope.setSta_time(tm.getPopstime());
					if (StringUtils.isEmpty(itemscope.getSta_time()))
						itemscope.setSta_time("00:00");
					itemscope.setEnd_time(tm.getPopetime());
					if (StringUtils.isEmpty(itemscope.getEnd_time()))
						itemscope.setEnd_time("23:59");
					
					// Weekday list: popall Y means every day, written %; otherwise selected days
					// map to 0 for Sunday through 6 for Saturday, comma-separated, and all seven
					// collapse to %. Monday, Wednesday and Friday give 1,3,5.
					if ("Y".equalsIgnoreCase(tm.getPopall()))
						itemscope.setWeeklist("%");
					else {
						StringBuffer sb = new StringBuffer();
						if ("Y".equalsIgnoreCase(tm.getPopsun()))
							sb.append("0,");
						if ("Y".equalsIgnoreCase(tm.getPopmon()))
							sb.append("1,");
						if ("Y".equalsIgnoreCase(tm.getPoptue()))
							sb.append("2,");
						if ("Y".equalsIgnoreCase(tm.getPopwed()))
							sb.append("3,");
						if ("Y".equalsIgnoreCase(tm.getPopthu()))
							sb.append("4,");
						if ("Y".equalsIgnoreCase(tm.getPopfri()))
							sb.append("5,");
						if ("Y".equalsIgnoreCase(tm.getPopsat()))
							sb.append("6,");

						if (sb.length() > 0)
							sb.setLength(sb.length() - 1);

						if ("0,1,2,3,4,5,6".equals(sb.toString())) 
							itemscope.setWeeklist("%");
						else 
							itemscope.setWeeklist(sb.toString());
					}

					// tcrd carries the gift's ph_key rather than a creation time.
					itemscope.setTcrd(zp.getPh_key());
					storage.insert(itemscope);
				}
			}
		}

	}
	
	/**
	 * Empty hook called for every rule-detail ladder just before its status is set; override it to
	 * adjust a ladder per dimension, event rule and rule detail row.
	 */
	public void custEvtPolicyLadder(String dim, PopEventRuleBean eventrule, PopRuleDetailBean det,
			EvtPolicyLadderBean ladder) {

	}

	protected void convertItemScope(FStorageOperations storage,
			PopEventHeadBean eventhead, List<String> dimens,
			Map<String, Map<String, Long>> evtids) throws Exception {
		convertItemScope(storage, eventhead, dimens, evtids, true);
	}

    /**
     * Writes item scope rows saying which goods each event and policy covers, plus item-level
     * limits. Each evt_id and policy_id pair is handled once; for it, every time window and detail
     * row is expanded, with a combination code giving one row per group detail row. Rows with join
     * mode Y or E must match the key's dimension and coupon part.
     */
    protected void convertItemScope(FStorageOperations storage, PopEventHeadBean eventhead, List<String> dimens,
            Map<String, Map<String, Long>> evtids, boolean insrt) throws Exception {
        JSONArray itemArr = new JSONArray();
        JSONArray limitArr = new JSONArray();

        SimpleDateFormat datefmt = new SimpleDateFormat("yyyy-MM-dd");

        // 组合码缓存
        Map<String, GroupCodeHeadBean> alreadygroupcode = new HashMap<>();

        List<PopEventRuleBean> rules = getEventRuleList(eventhead);
        List<PopEventDetailBean> details = eventhead.getPopeventdetail();

        // 是否重复
        Map<String, Long> alreadyinsert = new HashMap<>();

        // 超商预售单独处理
        String mdid = eventhead.getBillmoduleid();
        // Modules 6001221 to 6001226 first get gift item rows from convertRuleItem, which inserts
        // regardless of insrt.
        if (mdid.equals("6001221") || mdid.equals("6001222") || mdid.equals("6001223") || mdid.equals("6001224")
                || mdid.equals("6001225") || mdid.equals("6001226")) {
            this.convertRuleItem(storage, eventhead, dimens, evtids);
        }

        for (String dim : dimens) {
            for (PopEventRuleBean eventrule : rules) {
                String ruleno = "NOPOP".equalsIgnoreCase(eventrule.getPoprulebillno())
                        ? eventrule.getPoprulemoduleid()
                        : eventrule.getPoprulebillno();

                String ekey = ruleno + "_" + dim;

                long eid = evtids.get(ekey).get("evt_id");
                long pid = evtids.get(ekey).get("policy_id");

                // The pair key, for example 11-22, makes rules sharing both an evt_id and a
                // policy_id produce one set of rows.
                String skey = eid + "-" + pid;
                // 同一活动和策略只处理一次
                if (alreadyinsert.containsKey(skey)) {
                    continue;
                }
                alreadyinsert.put(skey, Long.valueOf(eid));

                Map<String, Object> popdefine = new HashMap<>();

                if (eventhead.getBillmoduleid().equals("6002214")) {
                    String billmoduleid_tmp = dictdetailPro1.get(eventhead.getRuletype());
                    if (billmoduleid_tmp == null) {
                        billmoduleid_tmp = eventhead.getBillmoduleid();
                    }
                    popdefine = findPopDefine(mappopdefine, billmoduleid_tmp, eventrule.getPoprulemoduleid());
                } else {
                    popdefine = findPopDefine(mappopdefine, eventhead.getBillmoduleid(), eventrule.getPoprulemoduleid());
                }
                PopEventPayBean eventpay = null;

                // Dimension parts: dimension, pay code, coupon number, group number defaulting to
                // 0 and division number defaulting to 0. COMBO_%__3 gives group 3 and division 0.
                String[] ss = dim.split("_", -1);
                String dimitem = ss[0];
                String paycode = ss[1];
                String zkqno = (ss.length > 2) ? ss[2] : "";
                // 组合号配适
                String groupno = (ss.length > 3) ? ss[3] : "0";
                // 单品条件数量优惠
                String condsl = (ss.length > 4) ? ss[4] : "0";

                if (!StringUtils.isEmpty(paycode) && !"%".equals(paycode)) {
                    eventpay = findEventPay(eventhead.getPopeventpaydet(), paycode);
                }

                List<PopEventDateBean> times = eventhead.getPopeventdatedet();
                if (times == null || times.size() <= 0) {
                    times = new ArrayList<>();
                    PopEventDateBean tm = new PopEventDateBean();
                    tm.setPopstime(eventhead.getStime());
                    tm.setPopetime(eventhead.getEtime());
                    times.add(tm);
                }
                // itemgroup numbers goods groups across the whole key: it advances per detail row
                // and per combination group and is shared by all time windows.
                int itemgroup = 0;
                for (PopEventDateBean tm : times) {
                    for (PopEventDetailBean eventdet : details) {
                        String codemode = this.getDetailCodeMode(eventdet, null, eventhead.getBillmoduleid());
                        if (StringUtils.isEmpty(codemode)) {
                            continue;
                        }
                        // Y and E rows only join the dimension they map to, and a coupon part must
                        // equal the bill's coupon number or the row's combination code; rows with
                        // other join modes go into every key.
                        if ("Y".equalsIgnoreCase(eventdet.getPopjoinmodel())
                                || "E".equalsIgnoreCase(eventdet.getPopjoinmodel())) {
                            // 维度略过
                            if (!dimitem
                                    .equalsIgnoreCase(getEventDimenMode(codemode, eventhead.getBillmoduleid()))) {
                                continue;
                            }
                            // 券号维度
                            if (!StringUtils.isEmpty(zkqno)) {
                                boolean match = false;
                                if (zkqno.equalsIgnoreCase(eventhead.getZkqno())) {
                                    match = true;
                                }
                                if (zkqno.equalsIgnoreCase(eventdet.getCombcode())) {
                                    match = true;
                                }

                                if (!match) {
                                    continue;
                                }
                            }
                        }
                        // 单品条件数量优惠维度处理
                        if ("6001251".equals(eventhead.getBillmoduleid()) && !condsl.equals("")
                                && !condsl.equals("0")) {
                            // For 6001251 keys with a division number, only popsetmodel 1 or 7
                            // rows with that division number, default 0, are kept.
                            boolean match = false;

                            if ((eventdet.getPopsetmodel().equals("1") || eventdet.getPopsetmodel().equals("7"))
                                    && condsl.equals(Utils.nvl(eventdet.getPopdivdnum(), "0"))) {
                                match = true;
                            }

                            if (!match) {
                                continue;
                            }
                        }

                        // 组合明细行
                        List<Integer> combitems = new ArrayList<>();
                        // Plain rows use a single index 0; combination rows use one index per
                        // group detail row, loaded once per combination code and group number and
                        // cached in alreadygroupcode.
                        itemgroup++;
                        int combogroup = -1;
                        int grouprow = 0;

                        if (StringUtils.isEmpty(eventdet.getCombcode())) {
                            // 普通行
                            combitems.add(Integer.valueOf(0));
                        } else {
                            GroupCodeHeadBean grouphead = null;
                            if (alreadygroupcode.containsKey(eventdet.getCombcode() + "_" + groupno)) {
                                grouphead = alreadygroupcode.get(eventdet.getCombcode() + "_" + groupno);
                            } else {
                                // 获取组合头
                                Criteria criteria = Criteria.where("ent_id").is(eventhead.getEnt_id()).and("corpid")
                                        .is(eventhead.getCorpid()).and("billno").is(eventdet.getCombcode());
                                Query query = new Query(criteria);

                                // An unknown combination code raises 50000. Group rows are limited
                                // to the key's group number unless it is empty or 0, and sorted by
                                // groupno.
                                grouphead = storage.selectOne(query, GroupCodeHeadBean.class);
                                if (grouphead == null) {
                                    throw new ServiceException("50000", "[{0}]组合码无效!",
                                            new Object[] { eventdet.getCombcode() });
                                }
                                // 获取组合行
                                if (!StringUtils.isEmpty(groupno) && !groupno.equals("0")) {
                                    criteria = Criteria.where("ent_id").is(grouphead.getEnt_id()).and("billno")
                                            .is(grouphead.getBillno()).and("groupno").is(groupno);
                                } else {
                                    criteria = Criteria.where("ent_id").is(grouphead.getEnt_id()).and("billno")
                                            .is(grouphead.getBillno());
                                }
                                query = new Query(criteria);
                                query.with(new Sort(new String[] { "groupno" }));

                                grouphead.setGroupcodedetail(storage.select(query, GroupCodeDetailBean.class));

                                alreadygroupcode.put(eventdet.getCombcode() + "_" + groupno, grouphead);
                            }
                            List<GroupCodeDetailBean> grouplist = grouphead.getGroupcodedetail();
                            for (int i = 0; grouplist != null && i < grouplist.size(); i++) {
                                combitems.add(Integer.valueOf(i));
                            }

                            // 组合排斥
                            combogroup = -1;
                        }

                        String lastlimitkey = null;

                        for (Integer index : combitems) {
                            EvtScopeItemBean itemscope = new EvtScopeItemBean();
                            itemscope.setEnt_id(eventhead.getEnt_id());
                            itemscope.setSeqno(UniqueID.getUniqueID());
                            itemscope.setEvt_id(eid);
                            itemscope.setPolicy_id(pid);
                            itemscope.setCorp_id(eventhead.getCorpid());
                            itemscope.setEvt_scd(
                                    StringUtils.isEmpty(eventhead.getTpid()) ? 0L : Long.parseLong(eventhead.getTpid()));
                            itemscope.setBillid(eventhead.getBillno());
                            itemscope.setPolicy_type(this.getPopDefineData(popdefine, "typeid"));
                            itemscope.setPolicy_group(this.getItemPolicyGroup(eventhead, popdefine));

                            PopEventDetailBean det = null;
                            if (index < 0) {
                                // 券号换购商品
                                det = eventdet.clone();
                                // 普通商品
                                det.setPopsetmodel("1");
                                // 利用品号位置存放券号并置品类编码等为空
                                det.setGbid(eventhead.getZkqno());
                                det.setGbbarcode(null);
                                det.setGbname(null);
                                det.setCatcode(null);
                                det.setCatcode_name(null);
                                det.setPpcode(null);
                                det.setPpcode_name(null);
                                det.setPtcode(null);
                                det.setPtcode_name(null);
                                det.setMfid(null);
                                det.setMfid_name(null);
                                det.setShopid(null);
                                det.setShopid_name(null);
                                det.setSupid(null);
                                det.setSupid_name(null);
                                // 消除单据上的组合码
                                det.setCombcode(null);
                                det.setCombcode_name(null);

                                if (StringUtils.isEmpty(eventdet.getCombcode())) {
                                    itemscope.setRelation("0");
                                    itemscope.setItemgroup(itemgroup);
                                    grouprow++;
                                    itemscope.setGrouprow(grouprow);
                                } else {
                                    GroupCodeHeadBean grouphead = alreadygroupcode.get(eventdet.getCombcode());
                                    if ("OR".equalsIgnoreCase(grouphead.getGrouprelation())) {
                                        itemscope.setRelation("0");
                                        itemscope.setItemgroup(itemgroup);
                                        grouprow++;
                                        itemscope.setGrouprow(grouprow);
                                    } else {
                                        itemscope.setRelation(eventdet.getCombcode());
                                        itemscope.setItemgroup(itemgroup++);
                                        itemscope.setGrouprow(1);
                                    }
                                }
                                itemscope.setUnit_code("YHM");
                                itemscope.setCondmode("0");
                                itemscope.setCondsl(0.0D);
                                itemscope.setCondje(0.0D);
                            } else if (StringUtils.isEmpty(eventdet.getCombcode())) {
                                // 普通行
                                det = eventdet;

                                // 单行
                                itemscope.setRelation("0");
                                // Plain rows get relation 0 and, as the only index, grouprow 0.
                                // With a bill coupon number the condition is one unit (condmode 1,
                                // condsl 1); 6001251 uses condmode 1 with the division number as
                                // condsl and grouprow 1.
                                itemscope.setItemgroup(itemgroup);
                                if (combitems.size() > 1) {
                                    grouprow++;
                                    itemscope.setGrouprow(grouprow);
                                } else {
                                    itemscope.setGrouprow(0);
                                }

                                // 有券号设置券号条件
                                if (!StringUtils.isEmpty(eventhead.getZkqno())) {
                                    itemscope.setCondmode("1");
                                    itemscope.setCondsl(1.0D);
                                    itemscope.setCondje(0.0D);
                                } else {
                                    itemscope.setCondmode("0");
                                    itemscope.setCondsl(0.0D);
                                    itemscope.setCondje(0.0D);
                                }
                                // 超市单品数量优惠默认设置条件模式
                                if (eventhead.getBillmoduleid().equals("6001251")) {
                                    itemscope.setCondmode("1");
                                    itemscope.setCondsl(det.getPopdivdnum());
                                    itemscope.setCondje(0.0D);
                                    itemscope.setGrouprow(1);
                                }

                            } else {
                                GroupCodeHeadBean grouphead = alreadygroupcode.get(eventdet.getCombcode() + "_"
                                        + groupno);
                                // Combination rows clone the detail and take goods fields from the
                                // group row; group set model 6 becomes popsetmodel 7, and 1 stays
                                // 1, taking the group row's unit code when present.
                                GroupCodeDetailBean groupdet = grouphead.getGroupcodedetail().get(index.intValue());

                                // 组合行
                                det = eventdet.clone();

                                if (groupdet.getGroupsetmodel().equals("6")) {
                                    // 设置方式转换
                                    det.setPopsetmodel("7");
                                } else if (groupdet.getGroupsetmodel().equals("1")) {
                                    // 设置方式转换
                                    det.setPopsetmodel("1");

                                    if (!StringUtils.isEmpty(groupdet.getUnitcode())) {
                                        // 更新单位
                                        det.setUnitcode(groupdet.getUnitcode());
                                    }
                                } else {
                                    // 其他设置方式
                                    det.setPopsetmodel(groupdet.getGroupsetmodel());
                                }
                                det.setGbid(groupdet.getGbid());
                                det.setGbbarcode(groupdet.getGbbarcode());
                                det.setGbname(groupdet.getGbname());
                                det.setCatcode(groupdet.getCatcode());
                                det.setCatcode_name(groupdet.getCatcode_name());
                                det.setPpcode(groupdet.getPpcode());
                                det.setPpcode_name(groupdet.getPpcode_name());
                                det.setMfid(groupdet.getMfid());
                                det.setMfid_name(groupdet.getMfid_name());
                                det.setShopid(groupdet.getShopid());
                                det.setShopid_name(groupdet.getShopid_name());
                                det.setPopzkfd(groupdet.getSupzkfd());
                                det.setPopmktfd(groupdet.getSpecpopzkfd());

                                // 消除单据上的组合码
                                det.setSupid(null);
                                det.setSupid_name(null);
                                det.setCombcode(null);
                                det.setCombcode_name(null);
                                det.setGoodstype(groupdet.getGoodstype());
                                // 处理组合码的打折分担
                                // 特殊商品不处理分担
                                if (!itemscope.getPolicy_type().equals("97131") && !eventhead.getBillmoduleid().equals("6002204")) {
                                    // Sharing memo for combination rows unless policy type 97131
                                    // or bill 6002204; policy_type from popdefine typeid must be
                                    // non-null here.
                                    itemscope.setPopmemo("fdmode:" + groupdet.getFdmode() + ",popzkfd:"
                                            + groupdet.getSupzkfd() + ",fdresult:" + grouphead.getFdresult()
                                            + (!StringUtils.isEmpty(det.getSupzkfd()) ? ",supzkfd:" + det.getSupzkfd()
                                                    : ""));
                                }

                                // A new group number starts a new itemgroup and resets grouprow:
                                // group numbers 1, 1, 2 give itemgroups g, g, g+1 with rows 1, 2,
                                // 1.
                                if (combogroup >= 0 && groupdet.getGroupno() != combogroup) {
                                    itemgroup++;
                                    grouprow = 0;
                                }

                                combogroup = groupdet.getGroupno();

                                // 或关系
                                if ("OR".equalsIgnoreCase(grouphead.getGrouprelation())) {
                                    // OR groups: relation 0 and a row-level condition from rowmode
                                    // J (amount) or S (quantity); the dictionary-translated
                                    // condition mode applies only when the value is positive.
                                    // 6002202 row amounts become condmode 3 with quantity 1.
                                    itemscope.setRelation("0");
                                    itemscope.setItemgroup(itemgroup);

                                    grouprow++;
                                    itemscope.setGrouprow(grouprow);

                                    itemscope.setCondmode("0");
                                    String condmode = findDictDataValue(lstdictdata, "rulecondtype",
                                            groupdet.getRowmode());
                                    if ("J".equalsIgnoreCase(groupdet.getRowmode())) {
                                        itemscope.setCondje(groupdet.getRowamt());
                                        if (itemscope.getCondje() > 0.0D) {
                                            itemscope.setCondmode(condmode);
                                        }
                                    } else if ("S".equalsIgnoreCase(groupdet.getRowmode())) {
                                        itemscope.setCondsl(groupdet.getRownums());
                                        if (itemscope.getCondsl() > 0.0D) {
                                            itemscope.setCondmode(condmode);
                                        }
                                    } else {
                                        itemscope.setCondmode("0");
                                        itemscope.setCondsl(0.0D);
                                    }

                                    // 购物满赠的行金额条件改为条件模式3
                                    if ("6002202".equals(eventhead.getBillmoduleid())
                                            && "J".equals(groupdet.getRowmode())) {
                                        itemscope.setCondmode("3");
                                        itemscope.setCondsl(1.0D);
                                        itemscope.setCondje(groupdet.getRowamt());
                                    }

                                } else {
                                    // Other group relations: the relation is the combination code,
                                    // and the condition comes from the group-level mode and amount
                                    // or quantity, with the same 6002202 rule.
                                    itemscope.setRelation(eventdet.getCombcode());
                                    itemscope.setItemgroup(itemgroup);

                                    grouprow++;
                                    itemscope.setGrouprow(grouprow);

                                    itemscope.setCondmode("0");
                                    String condmode = findDictDataValue(lstdictdata, "rulecondtype",
                                            groupdet.getGroupmode());
                                    if ("J".equalsIgnoreCase(groupdet.getGroupmode())) {
                                        itemscope.setCondje(groupdet.getGroupamt());
                                        if (itemscope.getCondje() > 0.0D) {
                                            itemscope.setCondmode(condmode);
                                        }
                                    } else if ("S".equalsIgnoreCase(groupdet.getGroupmode())) {
                                        itemscope.setCondsl(groupdet.getGroupnum());
                                        if (itemscope.getCondsl() > 0.0D) {
                                            itemscope.setCondmode(condmode);
                                        }
                                    } else {
                                        itemscope.setCondmode("0");
                                        itemscope.setCondsl(0.0D);
                                    }

                                    // 购物满赠的组合金额条件改为条件模式3
                                    if ("6002202".equals(eventhead.getBillmoduleid())
                                            && "J".equals(groupdet.getGroupmode())) {
                                        itemscope.setCondmode("3");
                                        itemscope.setCondsl(1.0D);
                                        itemscope.setCondje(groupdet.getGroupamt());
                                    }
                                }
                            }
                            // 锁券要设置券号 -- extfield1
                            if (("6002206".equals(eventhead.getBillmoduleid())
                                    || "6002208".equals(eventhead.getBillmoduleid())
                                    || "6002202".equals(eventhead.getBillmoduleid())
                                    || "6002203".equals(eventhead.getBillmoduleid()))
                                    && !StringUtils.isEmpty(eventhead.getZkqno())) {
                                // Bills 6002206, 6002208, 6002202 and 6002203 that have a coupon
                                // number put it in cstr1.
                                itemscope.setCstr1(eventhead.getZkqno());
                            }

                            // 利用更新的事件重新判别码模式
                            codemode = this.getDetailCodeMode(det, itemscope, eventhead.getBillmoduleid());
                            // The code mode is recomputed from the possibly rewritten det, this
                            // time filling itemscope's codes; no mode skips this index.
                            if (StringUtils.isEmpty(codemode)) {
                                continue;
                            }
                            itemscope.setCodemode(codemode);
                            // cstr2 is the dimension key from createDimenKey; 6002236 replaces it
                            // with the code mode joined to the barcode or goods id and G.
                            itemscope.setCstr2(this.createDimenKey(codemode, itemscope));
                            if ("6002236".equalsIgnoreCase(eventhead.getBillmoduleid())) {
                                if ("7".equals(eventdet.getPopsetmodel())) {
                                    itemscope.setCstr2(codemode + "-" + eventdet.getGbbarcode() + "-G");
                                } else if ("1".equals(eventdet.getPopsetmodel())) {
                                    itemscope.setCstr2(codemode + "-G-" + eventdet.getGbid());
                                }
                            }

                            // Join mode defaults to N; for N rows a matching popdefine extension
                            // for the corp can replace it with its nojoin value.
                            itemscope.setJoinmode(
                                    !StringUtils.isEmpty(det.getPopjoinmodel()) ? det.getPopjoinmodel() : "N");

                            // 绝对排斥的merge处理
                            if ("N".equalsIgnoreCase(itemscope.getJoinmode()) && this.mappopextend != null) {
                                Map<String, Object> def = findPopExtend(this.mappopextend, eventhead.getBillmoduleid(),
                                        null, eventhead.getCorpid());
                                if (def != null) {
                                    String joinmode = getPopDefineData(def, "nojoin");
                                    if (!StringUtils.isEmpty(joinmode)) {
                                        itemscope.setJoinmode(joinmode);
                                    }
                                }
                            }

                            // 日期和时间
                            itemscope.setSta_date(datefmt.format(eventhead.getSdate()));
                            // Dates, times and weekday list follow the same rules as
                            // convertRuleItem.
                            itemscope.setEnd_date(datefmt.format(eventhead.getEdate()));
                            itemscope.setSta_time(tm.getPopstime());
                            if (StringUtils.isEmpty(itemscope.getSta_time())) {
                                itemscope.setSta_time("00:00");
                            }
                            itemscope.setEnd_time(tm.getPopetime());
                            if (StringUtils.isEmpty(itemscope.getEnd_time())) {
                                itemscope.setEnd_time("23:59");
                            }
                            if ("Y".equalsIgnoreCase(tm.getPopall())) {
                                itemscope.setWeeklist("%");
                            } else {
                                StringBuffer sb = new StringBuffer();
                                if ("Y".equalsIgnoreCase(tm.getPopsun())) {
                                    sb.append("0,");
                                }
                                if ("Y".equalsIgnoreCase(tm.getPopmon())) {
                                    sb.append("1,");
                                }
                                if ("Y".equalsIgnoreCase(tm.getPoptue())) {
                                    sb.append("2,");
                                }
                                if ("Y".equalsIgnoreCase(tm.getPopwed())) {
                                    sb.append("3,");
                                }
                                if ("Y".equalsIgnoreCase(tm.getPopthu())) {
                                    sb.append("4,");
                                }
                                if ("Y".equalsIgnoreCase(tm.getPopfri())) {
                                    sb.append("5,");
                                }
                                if ("Y".equalsIgnoreCase(tm.getPopsat())) {
                                    sb.append("6,");
                                }
                                if (sb.length() > 0) {
                                    sb.setLength(sb.length() - 1);
                                }
                                // 全选变成 %
                                if ("0,1,2,3,4,5,6".equals(sb.toString())) {
                                    itemscope.setWeeklist("%");
                                } else {
                                    itemscope.setWeeklist(sb.toString());
                                }
                            }

                            // 最多可购买的数量
                            itemscope.setPopmax(det.getOrderlimit());
                            // 联购单据是按总量计算限量的
                            if (eventhead.getBillmoduleid().startsWith("600123")
                                    && !"6001249".equals(eventhead.getBillmoduleid())) {
                                // popmax is the detail row's order limit; bills whose module
                                // starts with 600123, other than 6001249, use the bill upper limit
                                // instead.
                                itemscope.setPopmax(eventhead.getUpperlimit());
                            }
                            // VIP打折单据处理
                            if (!StringUtils.isEmpty(eventhead.getIsvipzk())
                                    && !"Y".equalsIgnoreCase(eventhead.getIsvipzk())) {
                                // poszsz is the bill's isvipzk when set to anything but Y; else N
                                // for 6002203 bills at level 0 when cfg compares VIP discounts,
                                // which needs cfg and poplevel set; else Y.
                                itemscope.setPoszsz(eventhead.getIsvipzk());
                            } else if (this.getCfg().getIsCompareVipDiscount().equalsIgnoreCase("Y")
                                    && "6002203".equalsIgnoreCase(eventhead.getBillmoduleid())
                                    && eventhead.getPoplevel().equals("0")) {
                                // 对比vip折扣率
                                itemscope.setPoszsz("N");
                            } else {
                                itemscope.setPoszsz("Y");
                            }

                            // levelzkl takes the bill's popmaxzk for every row.
                            itemscope.setLevelzkl(eventhead.getPopmaxzk());

                            // Price mode from the row: for 6002201, 6002206 and 6002208 a plain
                            // row's mode is shifted by 3, so 1 becomes 4, while combination rows
                            // keep it. Without a mode, the first positive of disprice, disrate,
                            // disamt gives 4, 5, 6, and jfrate or jfmultiple is copied to disrate
                            // with mode 5. 6002201 then clears it.
                            String prcmode = null;
                            if (!StringUtils.isEmpty(det.getPrcmode())) {
                                if ("6002201".equalsIgnoreCase(eventhead.getBillmoduleid())
                                        || "6002206".equalsIgnoreCase(eventhead.getBillmoduleid())
                                        || "6002208".equalsIgnoreCase(eventhead.getBillmoduleid())) {
                                    if (StringUtils.isEmpty(eventdet.getCombcode())) {
                                        // 单品行的模式要+3
                                        prcmode = String.valueOf(Integer.parseInt(det.getPrcmode()) + 3);
                                    } else {
                                        prcmode = det.getPrcmode();
                                    }
                                } else {
                                    prcmode = det.getPrcmode();
                                }

                            } else if (det.getDisprice() > 0.0D) {
                                prcmode = "4";
                            } else if (det.getDisrate() > 0.0D) {
                                prcmode = "5";
                            } else if (det.getDisamt() > 0.0D) {
                                prcmode = "6";
                            } else if (det.getJfrate() > 0.0D) {
                                det.setDisrate(det.getJfrate());
                                prcmode = "5";
                            } else if (det.getJfmultiple() > 0.0D) {
                                det.setDisrate(det.getJfmultiple());
                                prcmode = "5";
                            }

                            // 变价类型不需要折扣体系
                            if ("6002201".equalsIgnoreCase(eventhead.getBillmoduleid())) {
                                prcmode = null;
                            }

                            // 可重复策略使用独立key
                            if ("Y".equals(eventdet.getPopjoinmodel())
                                    && (StringUtils.isEmpty(itemscope.getCstr3())
                                            || "6001228".equals(eventhead.getBillmoduleid())
                                            || "6001227".equals(eventhead.getBillmoduleid()))) {
                                // Join mode Y rows get a duplicate key from getItemDupKey when
                                // cstr3 is empty, and always for 6001227 and 6001228; a matched
                                // pay row later overwrites cstr3 with its pay code.
                                itemscope.setCstr3(this.getItemDupKey(itemscope));
                            }
                            // 根据价格模式设置优惠值
                            if (!StringUtils.isEmpty(prcmode)) {
                                // poplsj takes disprice, disrate or disamt by the mode pairs 1/4,
                                // 2/5 and 3/6.
                                itemscope.setPrcmode(prcmode);
                                if ("1".equals(prcmode) || "4".equals(prcmode)) {
                                    itemscope.setPoplsj(det.getDisprice());
                                } else if ("2".equals(prcmode) || "5".equals(prcmode)) {
                                    itemscope.setPoplsj(det.getDisrate());
                                } else if ("3".equals(prcmode) || "6".equals(prcmode)) {
                                    itemscope.setPoplsj(det.getDisamt());
                                }
                            }
                            // 零售价打折分担
                            itemscope.setPoplsjzkfd(det.getPopzkfd());
                            // 会员价打折分担
                            if ("6002208".equalsIgnoreCase(eventhead.getBillmoduleid())) {
                                // 6002208 marks pophyjzkfd -1; every other module takes the row's
                                // pophqfd.
                                itemscope.setPophyjzkfd(-1.0D);
                            } else {
                                itemscope.setPophyjzkfd(det.getPophqfd());
                            }

                            // 零售价分担方式
                            itemscope.setPoplsjfdff(det.getPoprestoretype());

                            // Plain rows outside policy type 97131 and bills 6002204 and 6002202
                            // get a sharing memo; 6002203 rows with fdmode 1 and bill adjmode 2
                            // are written as fdmode 3 with popzkfd 1.
                            if (!StringUtils.isEmpty(eventdet.getCombcode())
                                    || itemscope.getPolicy_type().equals("97131")
                                    || eventhead.getBillmoduleid().equals("6002204")
                                    || eventhead.getBillmoduleid().equals("6002202")) {
                                // 组合行及上述类型不写扩展字段
                            } else {
                                if (eventhead.getBillmoduleid().equals("6002203")
                                        && "1".equals(det.getFdmode())
                                        && eventhead.getAdjmode() != null
                                        && "2".equals(eventhead.getAdjmode())) {
                                    // 分担模式转换为3
                                    itemscope.setPopmemo("fdmode:3,popzkfd:1,fdresult:" + eventhead.getFdresult()
                                            + ",modifytype:" + eventhead.getModifytype()
                                            + (!StringUtils.isEmpty(det.getSupzkfd())
                                                    ? ",supzkfd:" + det.getSupzkfd()
                                                    : ""));
                                } else {
                                    itemscope.setPopmemo("fdmode:" + det.getFdmode() + ",popzkfd:" + det.getPopzkfd()
                                            + ",fdresult:" + eventhead.getFdresult()
                                            + ",modifytype:" + eventhead.getModifytype()
                                            + (!StringUtils.isEmpty(det.getSupzkfd())
                                                    ? ",supzkfd:" + det.getSupzkfd()
                                                    : ""));
                                }
                            }
                            // 指定策略类型有券号时在popmemo中附加yhcode
                            if ((itemscope.getPolicy_type().equals("99103")
                                    || itemscope.getPolicy_type().equals("97124")
                                    || itemscope.getPolicy_type().equals("97146"))
                                    && !StringUtils.isEmpty(eventhead.getZkqno())) {
                                // Policy types 99103, 97124 and 97146 append yhcode:<coupon
                                // number> to the memo, with a comma when a memo already exists.
                                itemscope.setPopmemo((StringUtils.isEmpty(itemscope.getPopmemo()) ? ""
                                        : (itemscope.getPopmemo().concat(","))).concat("yhcode:")
                                        .concat(eventhead.getZkqno()));
                            }
                            // poppfjzkfd takes popmktfd, but only when pophqfd is non-empty.
                            if (!StringUtils.isEmpty(det.getPophqfd())) {
                                itemscope.setPoppfjzkfd(det.getPopmktfd());
                            }
                            // 明细取消
                            if ("Y".equalsIgnoreCase(eventdet.getCancelflag())) {
                                // A cancel flag on the detail, time window, rule or pay row makes
                                // the row 2022; keepNsta later turns any other status into 2020.
                                itemscope.setNsta(Long.valueOf(2022L));
                            }
                            // 日期取消
                            if ("Y".equalsIgnoreCase(tm.getCancelflag())) {
                                itemscope.setNsta(Long.valueOf(2022L));
                            }
                            // 规则条件取消
                            if ("Y".equalsIgnoreCase(eventrule.getCancelflag())) {
                                itemscope.setNsta(Long.valueOf(2022L));
                            }
                            // 支付方式取消
                            if (eventpay != null && "Y".equalsIgnoreCase(eventpay.getCancelflag())) {
                                itemscope.setNsta(Long.valueOf(2022L));
                            }
                            // 可重复策略增加支付方式
                            if (eventpay != null) {
                                itemscope.setCstr3(eventpay.getPaycode());
                            }
                            // 记录tcrd
                            itemscope.setTcrd(eventdet.getPh_key());
                            // 商品池单独处理
                            if (StringUtils.isEmpty(itemscope.getTag_code3())) {
                                // tcrd is the detail row's ph_key. An empty tag_code3 writes a
                                // single row.
                                itemscope.setNsta(keepNsta(itemscope.getNsta()));
                                if (insrt) {
                                    storage.insert(itemscope);
                                }
                                itemArr.add(this.beanToJson(itemscope));
                            } else {
                                // A comma list in tag_code3 writes one row per value, each with
                                // its own cstr2 and, after the first, a new seqno, so A,B gives
                                // two rows; each JSON copy is taken before the next change.
                                String[] Popjx = itemscope.getTag_code3().split(",");
                                if (Popjx.length < 1) {
                                    itemscope.setNsta(keepNsta(itemscope.getNsta()));
                                    if (insrt) {
                                        storage.insert(itemscope);
                                    }
                                    itemArr.add(this.beanToJson(itemscope));
                                } else {
                                    for (int j = 0; j < Popjx.length; j++) {
                                        itemscope.setTag_code3(Popjx[j]);
                                        itemscope.setCstr2(this.createDimenKey(codemode, itemscope));
                                        if (j > 0) {
                                            itemscope.setSeqno(UniqueID.getUniqueID());
                                        }
                                        itemscope.setNsta(keepNsta(itemscope.getNsta()));
                                        if (insrt) {
                                            storage.insert(itemscope);
                                        }
                                        itemArr.add(this.beanToJson(itemscope));
                                    }
                                }
                            }
                            // 单品处理限量
                            if (det.getCustdaylimit() > 0.0D || det.getCusttotlimit() > 0.0D
                                    || det.getTopicdaylimit() > 0.0D || det.getTopictotlimit() > 0.0D) {
                                // Item limits: a bill coupon number or a combination row gives a
                                // POLY limit keyed %, a plain row an ITEM limit keyed by the row's
                                // seqno, which after the tag_code3 loop is the last row's.
                                String limitmode = "POLY";
                                String limitkey = null;

                                if (!StringUtils.isEmpty(eventhead.getZkqno())) {
                                    limitkey = "%";
                                } else if (!StringUtils.isEmpty(eventdet.getCombcode())) {
                                    limitkey = "%";
                                } else {
                                    limitmode = "ITEM";
                                    limitkey = String.valueOf(itemscope.getSeqno());
                                }

                                // A key equal to the previous one within this detail row is
                                // skipped, so all indexes of a combination share one % limit.
                                if (lastlimitkey != null
                                        && (lastlimitkey == null || lastlimitkey.equalsIgnoreCase(limitkey))) {
                                    continue;
                                }
                                lastlimitkey = limitkey;

                                EvtPolicyLimitBean policylimit = new EvtPolicyLimitBean();
                                policylimit.setEnt_id(eventhead.getEnt_id());
                                policylimit.setTcrd(new java.util.Date().getTime() / 1000L);
                                policylimit.setSeqno(UniqueID.getUniqueID());
                                policylimit.setEvt_id(eid);
                                policylimit.setPolicy_id(pid);
                                policylimit.setLadder_id(0L);
                                policylimit.setCorp_id(eventhead.getCorpid());
                                policylimit.setEvt_scd(StringUtils.isEmpty(eventhead.getTpid()) ? 0L
                                        : Long.parseLong(eventhead.getTpid()));
                                policylimit.setBillid(eventhead.getBillno());
                                policylimit.setLimit_mode(limitmode);
                                policylimit.setCop_type(limitkey);
                                if (det.getCustdaylimit() > 0.0D) {
                                    policylimit.setCons_day_popcs(0);
                                    policylimit.setCons_day_popsl(det.getCustdaylimit());
                                    policylimit.setCons_day_popje(0.0D);
                                }
                                if (det.getCusttotlimit() > 0.0D) {
                                    policylimit.setCons_popcs(0);
                                    policylimit.setCons_popsl(det.getCusttotlimit());
                                    policylimit.setCons_popje(0.0D);
                                }
                                if (det.getTopicdaylimit() > 0.0D) {
                                    policylimit.setDay_popcs(0);
                                    policylimit.setDay_popsl(det.getTopicdaylimit());
                                    policylimit.setDay_popje(0.0D);
                                }
                                if (det.getTopictotlimit() > 0.0D) {
                                    policylimit.setTot_popcs(0);
                                    policylimit.setTot_popsl(det.getTopictotlimit());
                                    policylimit.setTot_popje(0.0D);
                                }
                                policylimit.setNsta(Long.valueOf(2020L));
                                if (insrt) {
                                    storage.insert(policylimit);
                                }
                                limitArr.add(this.beanToJson(policylimit));
                            }
                        }
                    }
                }
            }
        }
        // Items are replaced on each call. Limits are appended to an existing "limits" entry in
        // modelJson, or stored under that key when there is none.
        if (itemArr.size() > 0) {
            modelJson.put("items", itemArr);
        }
        if (modelJson.containsKey("limits")) {
            JSONArray limits = modelJson.getJSONArray("limits");
            limits.addAll(limitArr);

            modelJson.remove("limits");
            modelJson.put("limits", limits);
        } else if (limitArr.size() > 0) {
            modelJson.put("limits", limitArr);
        }
    }
	
	/**
	 * Builds the dimension key from the code mode and the item's codes. Mode 0 stays 0; when cfg
	 * lists matchDimen codes, an unlisted mode gives %. Otherwise each set flag appends a dash and
	 * the field value, % when empty.
	 */
	protected String createDimenKey(String codemode,EvtScopeItemBean itemscope)throws Exception{
		
		if("0".equals(codemode)) {
			return "0";
		}
		
		if(cfg != null && cfg.getMatchDimen() != null) {
			boolean exist = false;
			for(String str : cfg.getMatchDimen()) {
				if(codemode.equalsIgnoreCase(str)) {
					exist = true;
					break;
				}
			}
			if(!exist) {
				return "%";
			}
		}
		
		String dimenkey = codemode;
		// each position of codemode selects the item field of the same index
		String[] mapdimension = new String[] {"tag_code5","tag_code4","tag_code3",
											  "tag_code2","tag_code1","cate_code",
											  "brand_code","gz_code","counter_code",
											  "goods_code"};
		// Field values are read by JSON property name from the serialised item, so the names in
		// mapdimension must match its JSON properties.
		JSONObject json = (JSONObject)JSON.toJSON(itemscope);
		for(int i =0;i < codemode.length();i++) {
			char flag = codemode.charAt(i);
			if(flag == '0') continue;
			String key = mapdimension[i];
			Object obj = json.get(key);
			if(StringUtils.isEmpty(obj)) {
				obj = "%";
			}
			dimenkey += "-"+obj;
		}
		
		// A single wildcard key collapses to 0. Mode 0000000001 with goods A100 gives
		// 0000000001-A100; with no goods code 0000000001-% becomes 0; 0000100001 with S9 and A100
		// gives 0000100001-S9-A100.
		if(dimenkey.equalsIgnoreCase(codemode + "-%")) {
			dimenkey="0";
		}
		return dimenkey;
	}
	
	protected void convertOrgScope(FStorageOperations storage,
								   PopEventHeadBean eventhead,
								   List<String> dimens,
								   Map<String,Map<String,Long>> evtids)throws Exception{
		
		convertOrgScope(storage,eventhead,dimens,evtids,true);
								   
	}
	
	/**
	 * Writes market and channel scope rows once per distinct evt_id: every market crossed with
	 * every channel, defaulting to a single % market or channel when the bill lists none.
	 */
	protected void convertOrgScope(FStorageOperations storage, 
								   PopEventHeadBean eventhead, 
			                       List<String> dimens, 
			                       Map<String,Map<String,Long>> evtids,
			                       boolean insrt)throws Exception {
		
		JSONArray orgArr = new JSONArray();
		
		List<PopEventRuleBean> rules = getEventRuleList(eventhead);
		
		// The default market and channel rows carry % so the cross product still yields at least
		// one row per event.
		List<BillMktBean> mkts = eventhead.getBillmktdetail();
		if(mkts == null || mkts.size() <= 0) {
			mkts = new ArrayList<BillMktBean>();
			BillMktBean mkt = new BillMktBean();
			mkt.setMktid("%");
			mkts.add(mkt);
		}
		
		List<BillChannelBean> chls = eventhead.getBillchanneldetail();
		if(chls == null || chls.size() <= 0) {
			chls = new ArrayList<BillChannelBean>();
			BillChannelBean chl = new BillChannelBean();
			chl.setChid("%");
			chls.add(chl);
		}
		
		Map<String,Long> alreadyinsert = new HashMap<String,Long>();
		
		for(String dim : dimens) {
			for(PopEventRuleBean eventrule : rules) {
				
				String ruleno = "NOPOP".equalsIgnoreCase(eventrule.getPoprulebillno())?
						         eventrule.getPoprulemoduleid():eventrule.getPoprulebillno();
				String ekey = ruleno+"_"+dim;
				long eid = evtids.get(ekey).get("evt_id");
				
				// Rules sharing an evt_id, such as taketype Y or A rules, write a single set of
				// rows.
				if(alreadyinsert.containsKey(String.valueOf(eid))) {
					continue;
				}
				alreadyinsert.put(String.valueOf(eid), eid);
				
				PopEventPayBean eventpay = null;
				
				String[] ss = dim.split("_", -1);
				String paycode = ss[1];
				if(!StringUtils.isEmpty(paycode) && 
				   !"%".equals(paycode)) {
					
					eventpay = findEventPay(eventhead.getPopeventpaydet(),paycode);
				}
				
				for(BillMktBean mkt : mkts) {
				
				  for(BillChannelBean chl : chls) { 
				
					EvtScopeOrgBean orgscope = new EvtScopeOrgBean();
					orgscope.setEnt_id(eventhead.getEnt_id());
					orgscope.setTcrd(new Date().getTime() / 1000L);
					orgscope.setSeqno(UniqueID.getUniqueID());
					orgscope.setEvt_id(eid);
					orgscope.setCorp_id(eventhead.getCorpid());
					orgscope.setEvt_scd(StringUtils.isEmpty(eventhead.getTpid())?
					                    0L:Long.parseLong(eventhead.getTpid()));
					orgscope.setBillid(eventhead.getBillno());
					
					// org_mode flags position 3 for a named market and position 2 for a specific
					// channel, and all zero becomes 0: market M01 with channel % gives 0001.
					StringBuffer org_mode = new StringBuffer("0000");
					
					orgscope.setOrg_code(mkt.getMktid());
					if(isdefinemarket(orgscope.getOrg_code())) {
						org_mode.setCharAt(3, '1');
					}
					
					orgscope.setChl_code(chl.getChid());
					if(!"%".equals(orgscope.getChl_code())) {
						// 渠道
						org_mode.setCharAt(2, '1');
					}
					
					orgscope.setOrg_mode(org_mode.toString());
					
					if("0000".equals(orgscope.getOrg_mode())) {
						orgscope.setOrg_mode("0");
					}
					
					orgscope.setJoinmode("Y");  //包含
					
					// A cancel flag on the channel, market, rule or pay row makes the row 2022;
					// keepNsta leaves every other row at 2020.
					if("Y".equalsIgnoreCase(chl.getCancelflag())) {
						orgscope.setNsta(2022L);
					}
					if("Y".equalsIgnoreCase(mkt.getCancelflag())) {
						orgscope.setNsta(2022L);
					}
					if("Y".equalsIgnoreCase(eventrule.getCancelflag())) {
						orgscope.setNsta(2022L);
					}
					if(eventpay != null && "Y".equalsIgnoreCase(eventpay.getCancelflag())) {
						orgscope.setNsta(2022L);
					}
					orgscope.setNsta(keepNsta(orgscope.getNsta()));
					
					if(insrt) {
					   storage.insert(orgscope);
					}
					orgArr.add(beanToJson(orgscope));
				  }
				}
			}
		}
		
		if(orgArr.size() > 0) {
			modelJson.put("orgs", orgArr);
		}
	
	}
	
	protected void convertConsScope(FStorageOperations storage,
									PopEventHeadBean eventhead,
									List<String> dimens,
									Map<String,Map<String,Long>> evtids)throws Exception{
	
		 convertConsScope(storage,eventhead,dimens,evtids,true);
		
	}

	/**
	 * Writes customer scope rows once per distinct evt_id, with a single % customer when the bill
	 * lists none. Rows tagged G are groups and all others types; types produce rows with cons_rak
	 * set and cons_grp %, followed by group rows with cons_grp set and cons_rak %.
	 */
	protected void convertConsScope(FStorageOperations storage, 
								    PopEventHeadBean eventhead, 
			                        List<String> dimens, 
			                        Map<String,Map<String,Long>> evtids,
			                        boolean insrt)throws Exception {
		
		JSONArray consArr = new JSONArray();
		
		List<PopEventRuleBean> rules = getEventRuleList(eventhead);
		
		List<PopEventCustBean> custs = eventhead.getPopeventcustdet();
		if(custs == null || custs.size() <= 0) {
			custs = new ArrayList<PopEventCustBean>();
			PopEventCustBean cust = new PopEventCustBean();
			cust.setCusttype("%");
			custs.add(cust);
		}
		
		Map<String,Long> alreadyinsert = new HashMap<String,Long>();
		
		for(String dim : dimens) {
			for(PopEventRuleBean eventrule : rules) {
				
				String ruleno = "NOPOP".equalsIgnoreCase(eventrule.getPoprulebillno())?
				         eventrule.getPoprulemoduleid():eventrule.getPoprulebillno();
				String ekey = ruleno+"_"+dim;
				long eid = evtids.get(ekey).get("evt_id");
				
				if(alreadyinsert.containsKey(String.valueOf(eid))) {
					continue;
				}
				alreadyinsert.put(String.valueOf(eid), eid);
				
				PopEventPayBean eventpay = null;
				
				String[] ss = dim.split("_", -1);
				String paycode = ss[1];
				if(!StringUtils.isEmpty(paycode) && 
				   !"%".equals(paycode)) {
					
					eventpay = findEventPay(eventhead.getPopeventpaydet(),paycode);
				}
				
				List<PopEventCustBean> custtypes = new ArrayList<PopEventCustBean>();
				List<PopEventCustBean> custgrps = new ArrayList<PopEventCustBean>();
				
				// Customer rows are split by tag on every key, since the split does not depend on
				// the dimension.
				for(PopEventCustBean custeach : custs) {
					if("G".equalsIgnoreCase(custeach.getTags())) {
						custgrps.add(custeach);
					} else {
						custtypes.add(custeach);
					}
				}
				
				// Without type rows only the group rows are written: custfirst and custsecond then
				// both hold the groups, but only the second loop runs. The default % row has no
				// tag, so it counts as a type and yields cons_mode 0.
				boolean flag1 = false;
				boolean flag2 = false;
				
				List<PopEventCustBean> custfirst;
				List<PopEventCustBean> custsecond;
				
				if(custtypes.size() > 0) {
					flag1 = true;
					custfirst = custtypes;
					custsecond = custgrps;
					if(custgrps.size() > 0) {
						flag2 = true;
					}
				} else {
					flag1 = false;
					custfirst = custgrps;
					custsecond = custgrps;
					if(custgrps.size() > 0) {
						flag2 = true;
					}
				}
				
				if(flag1) {
					for(PopEventCustBean custone : custfirst) {
						EvtScopeConsBean custscope = new EvtScopeConsBean();
						custscope.setEnt_id(eventhead.getEnt_id());
						custscope.setTcrd(new Date().getTime() / 1000L);
						custscope.setSeqno(UniqueID.getUniqueID());
						custscope.setEvt_id(eid);
						custscope.setCorp_id(eventhead.getCorpid());
						custscope.setEvt_scd(StringUtils.isEmpty(eventhead.getTpid())?
						                    0L:Long.parseLong(eventhead.getTpid()));
						custscope.setBillid(eventhead.getBillno());
						
						//cons_mode
						StringBuffer cons_mode = new StringBuffer("000");
				
						custscope.setJoinmode("Y");
						custscope.setBd_match_mode(null);
						
						custscope.setBd_stadate(null);
						custscope.setBd_enddate(null);
						custscope.setBd_days(0);
						
						if("Y".equalsIgnoreCase(custone.getCancelflag())) {
							custscope.setNsta(2022L);
						}
						if("Y".equalsIgnoreCase(eventrule.getCancelflag())) {
							custscope.setNsta(2022L);
						}
						if(eventpay != null && "Y".equalsIgnoreCase(eventpay.getCancelflag())) {
							custscope.setNsta(2022L);
						}
						
						// cons_mode flags position 0 for a specific type and 1 for a specific
						// group, so type V1 gives 100.
						custscope.setCons_rak(custone.getCusttype());
						custscope.setCons_grp("%");
						if(!"%".equals(custscope.getCons_rak())) {
							cons_mode.setCharAt(0, '1');
						}
						if(!"%".equals(custscope.getCons_grp())) {
							cons_mode.setCharAt(1, '1');
						}
						custscope.setCons_id("%");
						custscope.setSeqno(UniqueID.getUniqueID());
						custscope.setCons_mode(cons_mode.toString());
						if("000".equals(custscope.getCons_mode())) {
							custscope.setCons_mode("0");
						}
						custscope.setNsta(keepNsta(custscope.getNsta()));
						if(insrt) {
						   storage.insert(custscope);
						}
						consArr.add(beanToJson(custscope));
					}
				}
				if(flag2) {
					for(PopEventCustBean custone : custsecond) {
						EvtScopeConsBean custscope = new EvtScopeConsBean();
						custscope.setEnt_id(eventhead.getEnt_id());
						custscope.setTcrd(new Date().getTime() / 1000L);
						custscope.setSeqno(UniqueID.getUniqueID());
						custscope.setEvt_id(eid);
						custscope.setCorp_id(eventhead.getCorpid());
						custscope.setEvt_scd(StringUtils.isEmpty(eventhead.getTpid())?
						                    0L:Long.parseLong(eventhead.getTpid()));
						custscope.setBillid(eventhead.getBillno());
						
						//cons_mode
						StringBuffer cons_mode = new StringBuffer("000");
						
						custscope.setJoinmode("Y");
						custscope.setBd_match_mode(null);
						
						custscope.setBd_stadate(null);
						custscope.setBd_enddate(null);
						custscope.setBd_days(0);
						
						if("Y".equalsIgnoreCase(custone.getCancelflag())) {
							custscope.setNsta(2022L);
						}
						if("Y".equalsIgnoreCase(eventrule.getCancelflag())) {
							custscope.setNsta(2022L);
						}
						if(eventpay != null && "Y".equalsIgnoreCase(eventpay.getCancelflag())) {
							custscope.setNsta(2022L);
						}
						
						// Group rows flag position 1, so group G1 gives 010.
						custscope.setCons_grp(custone.getCusttype());  // 会员组
						custscope.setCons_rak("%");
						if(!"%".equals(custscope.getCons_rak())) {
							cons_mode.setCharAt(0, '1');
						}
						if(!"%".equals(custscope.getCons_grp())) {
							cons_mode.setCharAt(1, '1');
						}
						custscope.setCons_id("%");
						custscope.setSeqno(UniqueID.getUniqueID());
						custscope.setCons_mode(cons_mode.toString());
						if("000".equals(custscope.getCons_mode())) {
							custscope.setCons_mode("0");
						}
						custscope.setNsta(keepNsta(custscope.getNsta()));
						
						if(insrt) {
						   storage.insert(custscope);
						}
						
						consArr.add(beanToJson(custscope));
					}
				}
			}
		}
		if(consArr.size() > 0) {
			modelJson.put("cons", consArr);
		}
	}

	protected void convertPayScope(FStorageOperations storage,
								PopEventHeadBean eventhead,
								List<String> dimens,
								Map<String,Map<String,Long>> evtids)throws Exception{
		
		convertPayScope(storage,eventhead,dimens,evtids,true);
								
	}
	
	/**
	 * Writes one payment scope row per distinct evt_id whose dimension names a pay code found in
	 * the bill's payment rows; % and unmatched codes produce none.
	 */
	protected void convertPayScope(FStorageOperations storage,
			                      PopEventHeadBean eventhead, 
			                      List<String> dimens, 
			                      Map<String,Map<String,Long>> evtids,
			                      boolean insrt)throws Exception {
		
		JSONArray paysArr = new JSONArray();
		List<PopEventRuleBean> rules = getEventRuleList(eventhead);
		
		Map<String,Long> alreadyinsert = new HashMap<String,Long>();
		
		for(String dim : dimens) {
				for(PopEventRuleBean eventrule : rules) {
					
					String ruleno = "NOPOP".equalsIgnoreCase(eventrule.getPoprulebillno())?
					         eventrule.getPoprulemoduleid():eventrule.getPoprulebillno();
					String ekey = ruleno+"_"+dim;
					long eid = evtids.get(ekey).get("evt_id");
					if(alreadyinsert.containsKey(String.valueOf(eid))) {
						continue;
					}
					alreadyinsert.put(String.valueOf(eid), eid);
					
					PopEventPayBean eventpay = null;
					
					String[] ss = dim.split("_", -1);
					String paycode = ss[1];
					if(!StringUtils.isEmpty(paycode) && 
					   !"%".equals(paycode)) {
						
						eventpay = findEventPay(eventhead.getPopeventpaydet(),paycode);
					}
					// only dimensions bound to a known payment get a pay scope
					if(eventpay == null) {
						continue;
					}
				
					EvtScopePayBean payscope = new EvtScopePayBean();
					payscope.setEnt_id(eventhead.getEnt_id());
					payscope.setTcrd(new Date().getTime() / 1000L);
					payscope.setSeqno(UniqueID.getUniqueID());
					payscope.setEvt_id(eid);
					payscope.setCorp_id(eventhead.getCorpid());
					payscope.setEvt_scd(StringUtils.isEmpty(eventhead.getTpid())?
					                    0L:Long.parseLong(eventhead.getTpid()));
					payscope.setBillid(eventhead.getBillno());
					
					// pay_mode flags position 1 for a specific pay code; the pay code here is
					// never %, so every row written carries 010.
					StringBuffer pay_mode = new StringBuffer("000");
					
					payscope.setPay_type("%");
					payscope.setPay_code(eventpay.getPaycode());
					if(!"%".equals(payscope.getPay_code())) {
						pay_mode.setCharAt(1, '1');
					}
					payscope.setCop_type("%");
					
					payscope.setPay_name(eventpay.getPaycode_name());
					
					// The card check position is stored zero-based, so schecknum 3 becomes 2;
					// length and card range come from the pay row.
					payscope.setCrd_location(eventpay.getSchecknum() - 1);
					payscope.setCrd_length(eventpay.getChecklen());
					payscope.setCrd_begin(eventpay.getScardno());
					payscope.setCrd_end(eventpay.getEcardno());
					payscope.setPay_mode(pay_mode.toString());
					if("000".equals(payscope.getPay_mode())) {
						payscope.setPay_mode("0");
					}
					
					payscope.setJoinmode("Y");
					
					if("Y".equalsIgnoreCase(eventrule.getCancelflag())) {
						payscope.setNsta(2022L);
					}
					if(eventpay != null && "Y".equalsIgnoreCase(eventpay.getCancelflag())) {
						payscope.setNsta(2022L);
					}
					payscope.setNsta(keepNsta(payscope.getNsta()));
					if(insrt) {
					   storage.insert(payscope);
					}
					paysArr.add(beanToJson(payscope));
				}
		}
		
		if(paysArr.size() > 0) {
			modelJson.put("pays", paysArr);
		}
		
	}
	


	/**
	 * 组合变结果-礼品表
	 */
	protected void convertResultGift(FStorageOperations storage,
			PopEventHeadBean eventhead, List<String> dimens,
			Map<String, Map<String, Long>> evtids) throws Exception {

		// 单据的规则
		List<PopEventRuleBean> rules = getEventRuleList(eventhead);
		// Writes one coupon-type gift (type 6) per detail row for each dimension and rule, with
		// the bill's coupon number as relation; rows are always inserted and not added to
		// modelJson. evtids must already hold policy_id, and the coupon detail list must be
		// non-null.
		List<PopEventDetailBean> eventdetails = eventhead.getPopeventdetail();
		// 赠送券信息
		List<PopEventZkqDetailBean> zkqdetails = eventhead.getPopeventzkqdet();

		for (String dim : dimens) {
			for (int z = 0; z < rules.size(); z++) {
				PopEventRuleBean eventrule = rules.get(z);

				String ruleno = "NOPOP".equalsIgnoreCase(eventrule.getPoprulebillno()) ? eventrule.getPoprulemoduleid() : eventrule.getPoprulebillno();
				String ekey = ruleno + "_" + dim;

				long eid = evtids.get(ekey).get("evt_id");
				long pid = evtids.get(ekey).get("policy_id");

				for (int i = 0; i < eventdetails.size(); i++) {

					PopEventDetailBean eventdetail = eventdetails.get(i);
					// giftgroup is reset for each detail row, so every gift here gets group 11 and
					// grouprow 0.
					int giftgroup = 1;

					EvtResultGiftBean gift = new EvtResultGiftBean();
					gift.setEnt_id(eventhead.getEnt_id());
					gift.setTcrd(new Date().getTime() / 1000);
					gift.setSeqno(UniqueID.getUniqueID());
					gift.setLadder_id(0L);
					gift.setPolicy_id(pid);
					gift.setEvt_id(eid);
					gift.setCorp_id(eventhead.getCorpid());
					gift.setEvt_scd(StringUtils.isEmpty(eventhead.getTpid()) ? 0 : Long
							.parseLong(eventhead.getTpid()));
					gift.setBillid(eventhead.getBillno());
					gift.setCstr1(eventhead.getIsjf());
					gift.setGifttype("6");
					gift.setRelation(eventhead.getZkqno());

					double zkqsl = 0.0;
					// poppfj is the coupon quantity of the first coupon detail row with the same
					// row number, 0 when none matches.
					for (int j = 0; j < zkqdetails.size(); j++) {
						PopEventZkqDetailBean zkqdetail = zkqdetails.get(j);
						// 赠券明细行号和赠品行号相等
						if (zkqdetail.getRowno() == eventdetail.getRowno()) {
							zkqsl = zkqdetail.getZkqsl();
							break;
						}
					}
					gift.setPoppfj(zkqsl);
					gift.setGiftgroup(10 + giftgroup);
					gift.setGrouprow(0);

					giftgroup++;

					// Gift quantity is gbsl; pophyj holds it as a multiple, 0 when the quantity is
					// 1.
					int gbsl = eventdetail.getGbsl();
					gift.setGiftsl(gbsl);
					gift.setGiftmaxsl(eventdetail.getOrderlimit());
					// RPOPHYJ:倍数
					if (gbsl == 1) {
						gift.setPophyj(0.0);
					} else {
						gift.setPophyj(gbsl);
					}

					PopEventDetailBean goodsdet = new PopEventDetailBean();

					// The goods code mode comes from a popsetmodel 1 row holding only id, barcode
					// and name; no mode means no gift row for this detail.
					goodsdet.setPopsetmodel("1");
					goodsdet.setGbid(eventdetail.getGbid());
					goodsdet.setGbbarcode(eventdetail.getGbbarcode());
					goodsdet.setGbname(eventdetail.getGbname());

					EvtScopeItemBean itemscope = new EvtScopeItemBean();
					String codemode = getDetailCodeMode(goodsdet, itemscope,
							eventhead.getBillmoduleid());
					if (!StringUtils.isEmpty(codemode)) {
						gift.setCodemode(codemode);
						// 商品
						gift.setGoods_code(itemscope.getGoods_code());
						// 标签编码
						gift.setTag_code1(itemscope.getTag_code1());
						gift.setTag_code2(itemscope.getTag_code2());
						gift.setTag_code3(itemscope.getTag_code3());
						gift.setTag_code4(itemscope.getTag_code4());
						gift.setTag_code5(itemscope.getTag_code5());

						gift.setOrg_code(itemscope.getOrg_code());
                        gift.setUnit_code(itemscope.getUnit_code());

						gift.setGiftname(eventdetail.getGbname());
						gift.setJoinmode("Y");
						// 固定价格
						gift.setPrcmode("1");
						// 礼品定价
						gift.setPoplsj(eventdetail.getDisprice());
						gift.setPopmemo("fdmode:"
								+ eventdetail.getFdmode()
								+ ",popzkfd:"
								+ eventdetail.getPopzkfd()
								+ ",fdresult:"
								+ eventhead.getFdresult()
								+ ",modifytype:"
								+ eventhead.getModifytype()
								+ (!StringUtils.isEmpty(goodsdet.getSupzkfd()) ? ",supzkfd:"
										+ goodsdet.getSupzkfd()
										: ""));

						storage.insert(gift);
					}
				}

			}
		}
		return;
	}

	protected void updateTimestamp(long ent_id,
			FStorageOperations storage, Map<String, Map<String, Long>> evtids)
			throws Exception {

		// Stamps tmdd with the database time on the EvtMainBean of every evt_id in evtids, one
		// update per key, so an id shared by several keys is updated once per key.
		Map<String, Object> map = (Map) ((FMybatisTemplate) storage)
				.getSqlSessionTemplate().selectOne(
						"mybatis.sql.select_UNIX_TIMESTAMP");
		long utctime = Long.parseLong(map.get("utctime").toString());

		Update upt = new Update();
		upt.set("tmdd", utctime);

		for (String key : evtids.keySet()) {
			long evtid = evtids.get(key).get("evt_id");
			Criteria criteria = Criteria.where("ent_id").is(ent_id).and("eid")
					.is(evtid);
			Query query = new Query(criteria);
			storage.update(query, upt, EvtMainBean.class);
		}

	}

	/**
	 * 查询付款编码类型
	 */
	public Map<String, Object> getAccnttype(long ent_id, String tid)
			throws Exception {

		// Asks the service calnotor.ocm.accnttype.getAccnttypeByTid for the account type tid in
		// the given enterprise. accnt_type may be a list, giving its first element or null when
		// empty, or a single map; a missing key gives null. The response data must be a map.
		JSONObject json = new JSONObject();
		json.put("tid", tid);
		String param = JSON.toJSONString(json);
		ServiceResponse response = null;
		ServiceSession session = new ServiceSession();
		session.setEnt_id(ent_id);

		response = RestClientUtils.getRestUtils().sendRequest(session,
				"calnotor.ocm.accnttype.getAccnttypeByTid", param);

		Map<String, Object> data = (Map<String, Object>) response.getData();

		if (data.containsKey("accnt_type")) {
			Object rtn = data.get("accnt_type");
			if (rtn instanceof List) {
				if (((List) rtn).size() <= 0) {
					return null;
				}

				return ((List<Map<String, Object>>) rtn).get(0);
			} else {
				return (Map<String, Object>) data.get("accnt_type");
			}
		} else {
			return null;
		}
	}

	public boolean isdefinemarket(String mktid) {
		// A market id names a real market unless it is null, ALL, %, 0 or 00, compared
		// case-insensitively.
		if (mktid != null && !mktid.toUpperCase().equals("ALL")
				&& !mktid.toUpperCase().equals("%")
				&& !mktid.toUpperCase().equals("0")
				&& !mktid.toUpperCase().equals("00")) {
			return true;
		}

		return false;
	}

	/**
	 * 参与付款方式表
	 */
	protected void convertBankPayScope(FStorageOperations storage,
			PopEventHeadBean eventhead, List<String> dimens,
			Map<String, Map<String, Long>> evtids) throws Exception {

		// 单据的规则
		List<PopEventBankBean> rules = getBankList(eventhead);
		// Writes one payment scope row per bank row for each dimension with a matching payment
		// row, always inserting and not adding to modelJson. Rows start in 2021, or 2022 when the
		// bill status is C or the pay row is cancelled; doConvertModel's final
		// doEffectModel(false) moves the 2021 rows to 2020.
		Map<String, String> paycodes = new HashMap<String, String>();
		for (String dim : dimens) {
			// cop_type numbers the bank rows 1, 2, ... within each dimension, restarting for the
			// next dimension.
			int i = 1;

			for (PopEventBankBean eventrule : rules) {
				String ruleno = eventhead.getBillno();
				// The event key is EVT plus billno_dimension when present, else billno_dimension;
				// one of them must exist in evtids.
				String ekey = "EVT" + ruleno + "_" + dim;
				ekey = evtids.get(ekey) == null ? ruleno + "_" + dim : ekey;

				long eid = evtids.get(ekey).get("evt_id");

				// 寻找付款方式
				PopEventPayBean eventpay = null;
				String[] ss = dim.split("_", -1);
				String paycode = ss[1];
				if (!StringUtils.isEmpty(paycode) && !"%".equals(paycode)) {

					eventpay = findEventPay(eventhead.getPopeventpaydet(),
							paycode);
				}
				if (eventpay == null) {
					continue;
				}

				EvtScopePayBean payscope = new EvtScopePayBean();
				payscope.setEnt_id(eventhead.getEnt_id());
				payscope.setTcrd(new Date().getTime() / 1000);
				payscope.setSeqno(UniqueID.getUniqueID());
				payscope.setEvt_id(eid);
				payscope.setCorp_id(eventhead.getCorpid());
				payscope.setEvt_scd(StringUtils.isEmpty(eventhead.getTpid()) ? 0
						: Long.parseLong(eventhead.getTpid()));
				payscope.setBillid(eventhead.getBillno());
				// memo is bankId#cardType; the card range and check length come from the bank row,
				// with check position 0.
				payscope.setMemo(eventrule.getBankId() + "#"
						+ eventrule.getCardType());

				StringBuffer pay_mode = new StringBuffer("000");
				payscope.setPay_type("%");
				payscope.setPay_code(eventpay.getPaycode());
				if (!"%".equals(payscope.getPay_code())) {
					pay_mode.setCharAt(1, '1');
				}
				payscope.setCop_type(i + "");
				i++;

				payscope.setPay_name(eventpay.getPaycode_name());
				payscope.setCrd_location(0);
				payscope.setCrd_length(eventrule.getChecklen());
				// 获取卡号段
				payscope.setCrd_begin(eventrule.getScardNum());
				payscope.setCrd_end(eventrule.getEcardNum());
				// tmdd here uses the JVM clock in seconds rather than the database clock used
				// elsewhere.
				long time = new Date().getTime();
				payscope.setTmdd(time / 1000);
				payscope.setPay_mode(pay_mode.toString());
				if ("000".equals(payscope.getPay_mode())) {
					payscope.setPay_mode("0");
				}
				payscope.setJoinmode("Y");
				payscope.setNsta(2021L);
				if ("C".equalsIgnoreCase(eventhead.getBillstatus())) {
					payscope.setNsta(2022L);
				}
				if (eventpay != null
						&& "Y".equalsIgnoreCase(eventpay.getCancelflag())) {
					payscope.setNsta(2022L);
				}
				storage.insert(payscope);

			}
		}
		return;
	}

	protected List<PopEventBankBean> getBankList(PopEventHeadBean eventhead) {
		// Without bank rows one empty bank row is used, so each dimension with a matching payment
		// row still gets one pay scope row.
		List<PopEventBankBean> rules = eventhead.getBankdetails();
		if (rules == null || rules.size() <= 0) {
			rules = new ArrayList<PopEventBankBean>();
			PopEventBankBean eventrule = new PopEventBankBean();
			rules.add(eventrule);
		}
		return rules;
	}

	/**
	 * 根据codemode拼出商品范围的去重键，无值时返回"F"
	 */
	public String getItemDupKey(EvtScopeItemBean item) {

		// Walks the code-mode flags from goods_code at position 9 downwards, appending index-value
		// for each set flag whose field is non-null, joined by dashes. A set goods flag ends the
		// walk after itself, so 0000100001 with A100 gives 9-A100, while 0000110000 with cate C1
		// and tag_code1 S9 gives 5-C1-4-S9. An empty key becomes F.
		String[] colarray = new String[] { "tag_code5", "tag_code4",
				"tag_code3", "tag_code2", "tag_code1", "cate_code",
				"brand_code", "gz_code", "counter_code", "goods_code" };
		StringBuilder keyBuilder = new StringBuilder();
		int len = item.getCodemode().length() - 1;
		for (int i = len; i >= 0; i--) {
			char flag = item.getCodemode().charAt(i);
			if (flag == '0') {
				continue;
			}
			String fieldName = colarray[i];
			try {
				// Fields are read reflectively by name from EvtScopeItemBean; any failure stops
				// the walk and keeps what was built so far.
				Field itemfld = AbstractEntityBean.fetchDeclaredField(
						EvtScopeItemBean.class, fieldName);
				Object value = itemfld.get(item);
				if (value != null) {
					if (!StringUtils.isEmpty(keyBuilder.toString())) {
						keyBuilder.append('-');
					}
					keyBuilder.append(i);
					keyBuilder.append('-');
					keyBuilder.append(value);
				}

			} catch (Exception ex) {
				break;
			}
			if (fieldName.equalsIgnoreCase("goods_code")) {
				break;
			}
		}
		String DimKey = keyBuilder.toString();
		if (StringUtils.isEmpty(DimKey)) {
			DimKey = "F";
		}
		return DimKey;
	}
}
