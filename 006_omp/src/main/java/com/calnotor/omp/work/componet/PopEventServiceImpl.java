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
import com.calnotor.ocp.common.util.BatchInsService;
import com.calnotor.ocp.common.util.BeanField;
import com.calnotor.ocp.common.util.MapUtils;
import com.calnotor.ocp.common.util.RestClientUtils;
import com.calnotor.ocp.common.util.SpringBeanFactory;
import com.calnotor.ocp.common.util.UniqueID;
import com.calnotor.ocp.common.util.Utils;
import com.calnotor.omd.storage.FMybatisTemplate;
import com.calnotor.omd.storage.FStorageOperations;
import com.calnotor.omp.work.entity.event.PopEventDetailBean;
import com.calnotor.omp.work.entity.event.PopEventHeadBean;
import com.calnotor.omp.work.entity.event.PopEventPayBean;
import com.calnotor.omp.work.entity.event.PopEventRuleBean;
import com.calnotor.omp.work.service.PopEventService;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.data.mongodb.core.query.Update;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.StringUtils;

import com.calnotor.ocp.common.user.UserDataRangeSrv;
import com.calnotor.ocp.common.util.HashMapCase;
import com.calnotor.omp.work.componet.popmodel.PopEventConvertModel;
import com.calnotor.omp.work.entity.common.BillChannelBean;
import com.calnotor.omp.work.entity.common.BillMktBean;
import com.calnotor.omp.work.entity.event.PopEventCustBean;
import com.calnotor.omp.work.entity.popmodel.EvtMainBean;
import org.mybatis.spring.SqlSessionTemplate;
import org.springframework.data.domain.Sort;
import com.calnotor.ocp.taskcore.service.TaskProducer;
import com.calnotor.omp.work.entity.common.DictDetailBean;
import com.calnotor.omp.work.entity.event.ErppricepopdataBean;
import com.calnotor.omp.work.entity.event.PopEventDateBean;
import com.calnotor.omp.work.entity.event.PriceTagBean;
import com.calnotor.omp.work.entity.popmodel.EvtScopeItemBean;
import com.calnotor.omp.work.entity.event.PopEventBankBean;
import com.calnotor.omp.work.entity.event.PopEventRandomBean;
import com.calnotor.omp.work.entity.event.PopEventZkqDetailBean;
import com.calnotor.omp.work.entity.event.PopResultCouponBean;
import com.calnotor.omp.work.entity.rule.PopRuleDetailBean;
import com.calnotor.omp.work.entity.rule.PopRuleGiftBean;
import com.calnotor.ocp.common.util.StorageUtils;
import com.calnotor.omp.work.entity.popmodel.EvtPolicyBean;
import com.calnotor.omp.work.entity.popmodel.EvtScopeConsBean;
import com.calnotor.omp.work.entity.popmodel.EvtScopeOrgBean;
import com.calnotor.omp.work.entity.popmodel.EvtScopePayBean;
import java.util.regex.Pattern;
import com.calnotor.ocp.common.util.PrecisionUtils;
import com.calnotor.omp.work.entity.common.ImpErrLogBean;
import java.text.DecimalFormat;
import com.calnotor.omp.work.entity.event.ModifyEventDetailBean;
import com.calnotor.omp.work.entity.rule.PopRuleHeadBean;
import com.calnotor.omp.work.entity.dict.ManaparaBean;
import com.calnotor.omp.work.entity.event.PopEventDetailRepeatBean;
import org.springframework.jdbc.core.JdbcTemplate;
import com.calnotor.omp.work.entity.couponactivity.BillAccntTypeGoodsBean;
import com.calnotor.omp.work.utils.GoodsService;
import java.util.Collections;
import java.util.Comparator;
import com.calnotor.omp.work.entity.couponactivity.BillAccntTypeHeadBean;
import java.util.Objects;
import com.calnotor.omp.work.entity.event.TktbGoodsfqDetailBean;
import com.calnotor.omp.work.entity.event.TktbGoodsfqHeadBean;
import com.calnotor.omp.work.entity.common.GroupCodeHeadBean;
import com.alibaba.fastjson.JSON;
import com.calnotor.ocp.common.entity.FileImportObject;
import com.calnotor.ocp.common.fileio.FileImportSrvl;
import com.calnotor.ocp.common.util.NetworkUtils;
import com.calnotor.ocp.taskcore.service.TaskUtils;
import java.util.HashSet;
import org.springframework.jdbc.datasource.DataSourceTransactionManager;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.support.DefaultTransactionDefinition;
@Component("omp.work.event")
public class PopEventServiceImpl extends BillCommonServiceImpl<PopEventHeadBean> implements PopEventService, Runnable {
	
	@Autowired
    private BillOperLogService operlog;
	
	private String HYJ=null;

	@Override
	public BillOperLogService getOperlog() {
		return operlog;
	}

	public void setOperlog(BillOperLogService operlog) {
		this.operlog = operlog;
	}

	public String getHYJ() {
		return HYJ;
	}

	public void setHYJ(String hYJ) {
		HYJ = hYJ;
	}

	/**
	 * The calnotor.sendmessage property controls whether a post-audit message is sent once the
	 * model takes effect. It defaults to false.
	 */
	@Value("${calnotor.sendmessage:false}")
    private boolean sendMessage = false;
    
    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
    
    private BatchInsService batchInsService = new BatchInsService();
    
    private ConcurrentHashMap<String,Set<BeanField>> CACHE_FIELD = new ConcurrentHashMap<String,Set<BeanField>>();
    
    private ServiceSession Tsession;
    
    private String Tmethod;
    
    private String TmodelEvents_str;

    public ServiceSession getTsession() {
		return Tsession;
	}

	public void setTsession(ServiceSession tsession) {
		Tsession = tsession;
	}

	public String getTmethod() {
		return Tmethod;
	}

	public void setTmethod(String tmethod) {
		Tmethod = tmethod;
	}

	public String getTmodelEvents_str() {
		return TmodelEvents_str;
	}

	public void setTmodelEvents_str(String tmodelEvents_str) {
		TmodelEvents_str = tmodelEvents_str;
	}

	public Set<BeanField> getTableFields(String tableName)
    {
        // Column metadata is read once per table name and then kept for the life of this bean, so
        // later schema changes are not seen until restart. Two threads missing at once may both
        // query, and the last put wins.
        if (CACHE_FIELD.containsKey(tableName))
        {
            return CACHE_FIELD.get(tableName);
        }
        FMybatisTemplate fso = getStorageOperations(FMybatisTemplate.class);

        Map<String,Object> param = new HashMap<String,Object>();
        param.put("tableName",tableName);
        param.put("user","ompwork");
        List<Map<String,Object>> list_cols = fso.getSqlSessionTemplate().selectList("mybatis.sql.findFieldByTableName",param);
        Set<BeanField> beanFields = new TreeSet<BeanField>();
        int i = 0;
        for (Map<String,Object> col : list_cols) {
            BeanField bf = new BeanField();
            // Column ids are assigned 0, 1, 2… in the order the query returns the columns.
            bf.setColID(i++);
            bf.setColName(MapUtils.getString(col,"column_name"));
            bf.setColType(batchInsService.convertToColType(fso.getDBType(),MapUtils.getString(col,"data_type")));
            beanFields.add(bf);
        }
        CACHE_FIELD.put(tableName,beanFields);
        return beanFields;
    }
	@Transactional(propagation = Propagation.REQUIRED)
	@Override
	public long doAdd(AbstractEntityBean bean,String id,String... uniques) throws Exception {
		//单据模块与规则模块一致
		if(bean instanceof PopEventHeadBean) {
			PopEventHeadBean head=(PopEventHeadBean)bean;
			// With exactly one rule row, the rule module follows that rule. With no rows or with
			// several, it falls back to the bill's own module.
			if(head.getPopeventruledet()!=null&&head.getPopeventruledet().size()==1) {
				head.setRulemoduleid(head.getPopeventruledet().get(0).getPoprulemoduleid());
			}else {
				head.setRulemoduleid(head.getBillmoduleid());
			}
			if(head.getPopeventruledet()!=null&&head.getPopeventruledet().size()>0) {
				String zkqbillno=null;
				for(PopEventRuleBean rule:head.getPopeventruledet()) {
					// Only the first rule row with module 6001203 is checked; any later rows with
					// that module are not checked.
					if("6001203".equalsIgnoreCase(rule.getPoprulemoduleid())) {
						zkqbillno=rule.getPoprulebillno();
						break;
					}
				}
				if(!StringUtils.isEmpty(zkqbillno)) {
					//检查印花规则是否已被使用
					FStorageOperations storage=null;
					try {
						storage=getStorageOperations();
						Criteria criteria=Criteria.where("ent_id").is(head.getEnt_id())
								.and("poprulebillno").is(zkqbillno);
						Query query=new Query(criteria);
						// Every stored rule row with this rule bill number is checked. The add is
						// refused if an event owning one is not cancelled ("C"), so rules of
						// cancelled events can be reused.
						List<PopEventRuleBean> rules=storage.select(query, PopEventRuleBean.class);
						for(int k=0;rules!=null&&k<rules.size();k++) {
							PopEventRuleBean rule=rules.get(k);
							criteria=Criteria.where("ent_id").is(rule.getEnt_id())
									.and("billno").is(rule.getBillno())
									.and("billstatus").ne("C");
							query=new Query(criteria);
							PopEventHeadBean evthead=storage.selectOne(query, PopEventHeadBean.class);
							if(evthead!=null) {
								throw new ServiceException("10000","[{0}]印花规则已被[{1}]活动使用,不能再使用!",zkqbillno,evthead.getBillno());
							}
						}
					}finally {
						if(storage!=null) {
							storage.destroy();
						}
					}
				}
			}
		}
		return super.doAdd(bean, id, uniques);
	}
	/**
	 * 整单折扣自动生成支付方式明细和规则明细
	 */
	public PopEventHeadBean doUpdateDetailPaydet(BillAbstractHeadBean bill,ServiceSession session) throws Exception{
		return doUpdateDetailPaydet(geteventhead(bill, session), session);
	}

	/**
	 * 整单折扣自动生成支付方式明细和规则明细
	 */
	@SuppressWarnings("unchecked")
	public PopEventHeadBean doUpdateDetailPaydet(PopEventHeadBean eventhead,ServiceSession session) throws Exception{
	    //生成  POP_EVENT_PAYDET
	  List<PopEventPayBean> paylist = new ArrayList<PopEventPayBean>();
	  PopEventPayBean paydet= new PopEventPayBean();
	  String idkey=getIdKey();
      // The id field is located by name through reflection. The generated id is used both as this
      // row's key and as its ph_key.
      Field idfld = paydet.fetchDeclaredField(idkey);
      idfld.set(paydet,UniqueID.getUniqueID());
      long id = idfld.getLong(paydet);

      paydet.setBillno(eventhead.getBillno());
      paydet.setEnt_id(eventhead.getEnt_id());
      // A single pay row is generated with row number 0, type "0"/"disrate", and pay code and
      // price mode copied from the header. Any pay rows already on the header are replaced.
      paydet.setRowno(0);
      paydet.setCancelflag("N");
      paydet.setPaycode(eventhead.getPaycode());
      paydet.setPaycode_name(eventhead.getPaycode_name());
      paydet.setPrcmode(eventhead.getPrcmode());
      paydet.setPaytype("0");
      paydet.setPaytype_name("disrate");
      paydet.setSchecknum(1);
      paydet.setPh_key(id);
      paydet.setPh_timestamp(new Date());
      paylist.add(paydet);
      eventhead.setPopeventpaydet(paylist);
	  //生成  POP_EVENT_RULEDET
	  List<PopEventRuleBean> rules=eventhead.getPopeventruledet();
	  PopEventRuleBean eventrule= new PopEventRuleBean();
	  eventrule.setBillno(eventhead.getBillno());
	  eventrule.setEnt_id(eventhead.getEnt_id());
	  // The generated rule points to the event itself: its rule bill number, dates and module are
	  // all taken from the header.
	  eventrule.setPoprulebillno(eventhead.getBillno());
	  eventrule.setPoprulesdate(eventhead.getSdate());
	  eventrule.setPopruleedate(eventhead.getEdate());
	  eventrule.setPoprulemoduleid(eventhead.getBillmoduleid());
	  rules.add(eventrule);
	  eventhead.setPopeventruledet(rules);
		return eventhead;
	}
	
	@Transactional(propagation = Propagation.REQUIRES_NEW)
	public void doUpdateDetailPaydet_oold(long ent_id,String billno) throws Exception{
		FMybatisTemplate storage=null;
		try {
			//生成  POP_EVENT_PAYDET
			JSONObject json=new JSONObject();
			json.put("ent_id", ent_id);
			json.put("billno", billno);
			PopEventHeadBean hd=doSearchOne(json, PopEventHeadBean.class);
			
		      PopEventPayBean paydet= new PopEventPayBean();
			  String idkey=getIdKey();
		      Field idfld = paydet.fetchDeclaredField(idkey);
		      idfld.set(paydet,UniqueID.getUniqueID());
		      long id = idfld.getLong(paydet);

		      paydet.setBillno(hd.getBillno());
		      paydet.setEnt_id(hd.getEnt_id());
		      paydet.setRowno(0);
		      paydet.setCancelflag("N");
		      paydet.setPaycode(hd.getPaycode());
		      paydet.setPaycode_name(hd.getPaycode_name());
		      paydet.setPrcmode(hd.getPrcmode());
		      paydet.setPaytype("0");
		      paydet.setPaytype_name("disrate");
		      paydet.setSchecknum(1);
		      paydet.setPh_key(id);
		      paydet.setPh_timestamp(new Date());
		      
		      storage=(FMybatisTemplate) getStorageOperations();
		      Criteria criteria=Criteria.where("ent_id").is(ent_id)
						.and("billno").is(hd.getBillno());
				// Existing pay rows of the bill are deleted before the single new row is inserted,
				// so rerunning leaves exactly one. This runs in a new transaction.
				Query query=new Query(criteria);
				storage.delete(query, PopEventPayBean.class);
		      
			  storage.insert(paydet);
		}catch(Exception ex) {
			// Any failure, including a missing header, is rethrown as code 10000 carrying the bill
			// number and the last exception message.
			throw new ServiceException("10000", "生成支付方式数据异常",billno,Utils.getLastExceptionMessage(ex));
		}finally {
			if(storage!=null) {
				storage.destroy();
			}
		}
	}
	
	@Transactional(propagation = Propagation.REQUIRES_NEW)
	public void doUpdateDetailPtcode(long ent_id,String billno) throws Exception{
		//用活动头的popjx回写明细的ptcode
		JSONObject json=new JSONObject();
		json.put("ent_id", ent_id);
		json.put("billno", billno);
		PopEventHeadBean eventhead=doSearchOne(json, PopEventHeadBean.class);
		
		// When popjx is empty, nothing is written. Otherwise every detail row of the bill gets
		// popjx as its ptcode. A missing header makes getPopjx throw.
		if(!StringUtils.isEmpty(eventhead.getPopjx())) {
			FMybatisTemplate storage=null;
		    storage=(FMybatisTemplate) getStorageOperations();
		    Criteria criteria=Criteria.where("ent_id").is(ent_id)
					.and("billno").is(billno);
			Query query=new Query(criteria);
			Update upt=new Update();
			upt.set("ptcode", eventhead.getPopjx());
			storage.update(query, upt, PopEventDetailBean.class);
		}
	}
	
	private int auditUpdate(BillAbstractHeadBean bill,ServiceSession session) throws Exception{
		return auditUpdate(bill.getBillno(), session);
	}
	
	private int auditUpdate(String billno,ServiceSession session) throws Exception{
		FMybatisTemplate storage=null;
		try {
			storage=getStorageOperations(FMybatisTemplate.class);
			Criteria criteria=Criteria.where("ent_id").is(session.getEnt_id())
					.and("billno").is(billno);
			Query query=new Query(criteria);
			Update upt=new Update();
			upt.set("billstatus", "Y");
			upt.set("auditor_name", "["+session.getUser_code()+"]"+session.getUser_name());
			upt.set("auditor",session.getUser_code());
			upt.set("auditdate", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
			int count=storage.update(query, upt, PopEventHeadBean.class);
			//明细的新结束日期同步为活动结束日期
			JSONObject json=new JSONObject();
			json.put("ent_id", session.getEnt_id());
			json.put("billno", billno);
			// The header is re-read through the Spring bean rather than this, so that doSearchOne
			// goes through the container proxy. The re-read takes place after the status update
			// above, inside the same storage session.
			PopEventHeadBean bh=SpringBeanFactory.getBean("omp.work.event", PopEventServiceImpl.class).doSearchOne(json, PopEventHeadBean.class);
			query=new Query(criteria);
			upt=new Update();
			// Every detail row of the bill gets the header's end date as its new end date, matched
			// with the same ent_id and billno criteria as the header update.
			upt.set("newend_date", bh.getEdate());
			upt.set("ph_timestamp", new Date());
			storage.update(query, upt, PopEventDetailBean.class);
			return count;
		}catch(Exception e) {
			// Any failure, including a missing header (bh null), is rethrown as code 50000 and the
			// original cause is dropped.
			throw new ServiceException("50000", "[{0}]单据审核异常，请检查!",billno);
		}finally {
			if(storage!=null) {
				storage.destroy();
			}
		}
	}
	
	private int revokeAudit(String billno,ServiceSession session) throws Exception{
		FMybatisTemplate storage=null;
		try {
			storage=getStorageOperations(FMybatisTemplate.class);
			Criteria criteria=Criteria.where("ent_id").is(session.getEnt_id())
					.and("billno").is(billno)
					.and("billstatus").is("Y");
			Query query=new Query(criteria);
			Update upt=new Update();
			upt.set("billstatus", "N");
			upt.set("auditor_name", "["+session.getUser_code()+"]"+session.getUser_name());
			upt.set("auditor",session.getUser_code());
			upt.set("auditdate", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
			return storage.update(query, upt, PopEventHeadBean.class);
		}catch(Exception e) {
			throw new ServiceException("50000", "[{0}]单据审核异常，请检查!",billno);
		}finally {
			if(storage!=null) {
				storage.destroy();
			}
		}
	}

	@Override
	public void run() {
		try {
			// The one-second pause comes before parsing. Events are then sent one at a time, in
			// array order, using the session, method and event string that were set on this shared
			// component before the thread started.
			Thread.sleep(1000);//等待一秒后再逐个处理模型事件
            JSONArray modelEvents=JSONArray.parseArray(TmodelEvents_str);
            // A null or empty event string gives nothing to do and the thread just ends.
            if(modelEvents!=null&&modelEvents.size()>0) {
            	for(Object obj:modelEvents) {
            		JSONObject modelevent=(JSONObject)obj;
            		modelinject(Tsession, Tmethod, modelevent.toJSONString());
            	}
            }
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		
	}
	
	private void modelinject(ServiceSession session,String modethod,String param) {
		session.setEnt_id(session.getEnt_id());
		
		JSONObject jsonparam=JSONObject.parseObject(param);
		String billno = MapUtils.getString(jsonparam, "billid");
		try {
			ServiceResponse response = RestClientUtils.getRestUtils().sendRequest(session, modethod, param);
			
			response.getData();
			// Only the part of "billid" before the first '-' is used as the bill number; a null or
			// empty billid becomes "", so the audit update then matches no header.
			billno = StringUtils.isEmpty(billno)?"":billno.split("-")[0];
			auditUpdate(billno, session); //审核回写
		}catch(Exception e) {
			// Any failure in the request or the audit write-back lands here and tries to reset the
			// bill to "N". revokeAudit only touches rows still in status "Y", and its own failure
			// is swallowed so the loop in run goes on to the next event.
			try {
				revokeAudit(billno, session);//失败时回写初始状态
			}catch(Exception ex) {}
		}
	}


	@Override
    @Transactional(propagation = Propagation.REQUIRED)
    public Object doBillAudit(BillAbstractHeadBean bill, ServiceSession session, boolean force) throws Exception {

        // 记录用户数据范围标志位
        boolean isRange = UserDataRangeSrv.getlocalisrange();
        
        // 审核期间关闭数据范围控制
        if (isRange) {
            // Data range control is turned off for this thread while the audit runs. It is
            // restored when the audit ends, whether it returns or throws.
            UserDataRangeSrv.setlocalisrange(false);
        }
        try {

        // 父类的审核处理
		PopEventConvertModel model;
        boolean isModel = false;
        String modelMethod = "";
        JSONArray modelEvents = null;
        Object auditdata = super.doBillAudit(bill, session, force);
        
        // A non-null result from the parent audit, such as warnings, is passed back without
        // conversion.
        if(auditdata!=null)
        {
        	return auditdata;
        }
		
		// 该模块单据不转模型,直接返回
        if (bill.getBillmoduleid().equals("6002216")) {
            return auditdata;
        }
	
        JSONObject json = new JSONObject();
        String bmid = bill.getBillmoduleid();
        json.put("fields", "*");
        json.put("ent_id", bill.getEnt_id());
        json.put("billno", bill.getBillno());
        
        PopEventHeadBean oribill = doSearchOne(json,this.getBeanClass());
        if (oribill == null) {
			throw new ServiceException("10003", "{0} {1} [{2}] does not exist", new Object[] {
					"popeventhead", "billno", bill.getBillno() });
		}
		// When zkqissame is N and there is no zkqno, the bill is returned without conversion and
		// without conflict checks.
		if("N".equalsIgnoreCase(oribill.getZkqissame()) && oribill.getZkqno()==null){
			return auditdata;
        }

		model = null;
		try {
			model = PopEventConvertModel.createConvertModel(bill.getBillmoduleid());
			model.preConvertModel(bill.getEnt_id(), bill.getBillno());
			
			// 按单据模块生成转换用的单据并转换成model
	        if (bill.getBillmoduleid().equals("6002214")) {
	        	PopEventHeadBean new_bill=genBillByRuletype(bill,session);
	        	model.doConvertModel(new_bill, force);//转换成model
	        } else if (bill.getBillmoduleid().equals("6001222") || bill.getBillmoduleid().equals("6001223") 
	        		|| bill.getBillmoduleid().equals("6001221") || bill.getBillmoduleid().equals("6001225") 
	        		|| bill.getBillmoduleid().equals("6001226") || bill.getBillmoduleid().equals("6001224") ) {
	            PopEventHeadBean new_bill=genBillByBuyAforB(bill,session);
	        	model.doConvertModel(new_bill, force);//转换成model
	        } else if (bill.getBillmoduleid().equals("6001230") || bill.getBillmoduleid().equals("6001231") || 
	        		bill.getBillmoduleid().equals("6001232") || bill.getBillmoduleid().equals("6001233") ||
	        		bill.getBillmoduleid().equals("6001234") || bill.getBillmoduleid().equals("6001235") ||
	        		bill.getBillmoduleid().equals("6001236") || bill.getBillmoduleid().equals("6001237") ||
	        		bill.getBillmoduleid().equals("6001238") || bill.getBillmoduleid().equals("6001249") ||
                    bmid.equals("6001243")||bmid.equals("6001239")||bmid.equals("6001242")||bmid.equals("6001241") ) {
	        	PopEventHeadBean new_bill=genBillBuyNth(bill,session);
	        	model.doConvertModel(new_bill, force);//转换成model
	        	
            } else if (bill.getBillmoduleid().equals("6001229") || 
            		bill.getBillmoduleid().equals("6001227") ||
            		bill.getBillmoduleid().equals("6001228")) {
            	
            	PopEventHeadBean new_bill=doUpdateDetailPaydet(bill,session);
            	model.doConvertModel(new_bill, force);//转modle
            } else if (bill.getBillmoduleid().equals("6002235")) {
            	PopEventHeadBean new_bill=genBillRandCut(bill,session);
            	model.doConvertModel(new_bill, force);//转换成model

            } else if("6001244".equals(bmid)){
            	isModel = true;
            	PopEventHeadBean new_bill=genBillBuyNth(bill,session);
            	JSONObject emodel = model.doConvertModel(new_bill, force,true);
            	modelEvents = formatModel(emodel);
            	modelMethod = "model.combpopgift.gifts";
            	
            } else if("6001240".equals(bmid)){
            	
            	isModel = true;
            	PopEventHeadBean new_bill=genBillBuyNth(bill,session);
            	JSONObject emodel = model.doConvertModel(new_bill, force,true);
            	modelEvents = formatModel(emodel);
            	modelMethod = "model.combpopgift.redem";
            	
            }else if("6001250".equals(bmid) || "6001251".equals(bmid)){
            	isModel = true;
		PopEventHeadBean new_bill=geteventhead(bill,session);
            	JSONObject emodel = model.doConvertModel(new_bill, force,true);
            	modelEvents = formatModel(emodel);
            	modelMethod = "model.disc.goods";
            	
            }else if(bill.getBillmoduleid().equals("6001252")){
                isModel = true;
		PopEventHeadBean new_bill=geteventhead(bill,session);
		JSONObject emodel = formatGbsl(model.doConvertModel(new_bill, force,true),new_bill);
    		modelEvents = formatModel(emodel,new_bill);
    		modelMethod = "model.popmodel.combprice";
            }else if(bill.getBillmoduleid().equals("6002288")){
            	PopEventHeadBean new_bill=genBillReplenish(bill,session);
                // After genBillReplenish, the generated bill's module id picks the model path. The
                // 6001250 and 6001251 test here checks bmid, the module id of the original bill.
                if("6001244".equals(new_bill.getBillmoduleid())){
                	isModel = true;
                	JSONObject emodel = model.doConvertModel(new_bill, force,true);
                	modelEvents = formatModel(emodel);
                	modelMethod = "model.combpopgift.gifts";
                	
                }else if("6001240".equals(new_bill.getBillmoduleid())){
                	
                	isModel = true;
                	JSONObject emodel = model.doConvertModel(new_bill, force,true);
                	modelEvents = formatModel(emodel);
                	modelMethod = "model.combpopgift.redem";
                	
                }else if("6001250".equals(bmid) || "6001251".equals(bmid)){
                	isModel = true;
                	JSONObject emodel = model.doConvertModel(new_bill, force,true);
                	modelEvents = formatModel(emodel);
                	modelMethod = "model.disc.goods";
                	
                }else if("6001252".equals(new_bill.getBillmoduleid())){
                    isModel = true;
                	JSONObject emodel = formatGbsl(model.doConvertModel(new_bill, force,true),new_bill);
                	modelEvents = formatModel(emodel,new_bill);
                	modelMethod = "model.popmodel.combprice";
                }else {
                    model.doConvertModel(new_bill, force);//转换成model

                }
                
            }else if(bill.getBillmoduleid().equals("6002289")
                        || bill.getBillmoduleid().equals("6002290")){
                // genBillitem likewise returns a bill whose module id picks the model path.
                PopEventHeadBean new_bill=genBillitem(bill,session);
                if("6001244".equals(new_bill.getBillmoduleid())){
                	isModel = true;
                		JSONObject emodel = model.doConvertModel(new_bill, force,true);
                	modelEvents = formatModel(emodel);
                	modelMethod = "model.combpopgift.gifts";
                	
                }else if("6001240".equals(new_bill.getBillmoduleid())){
                	isModel = true;
                		JSONObject emodel = model.doConvertModel(new_bill, force,true);
                	modelEvents = formatModel(emodel);
                	modelMethod = "model.combpopgift.redem";
                			
                }else if("6001250".equals(new_bill.getBillmoduleid()) || "6001251".equals(new_bill.getBillmoduleid())){
                	isModel = true;
                		JSONObject emodel = model.doConvertModel(new_bill, force,true);
                	modelEvents = formatModel(emodel);
                	modelMethod = "model.disc.goods";
                	
                }else if("6001252".equals(new_bill.getBillmoduleid())){
                	isModel = true;
                		JSONObject emodel = formatGbsl(model.doConvertModel(new_bill, force,true),new_bill);
                	modelEvents = formatModel(emodel,new_bill);
                	modelMethod = "model.popmodel.combprice";
                }else {
                    model.doConvertModel(new_bill, force);//转换成model
                }
                
            }
			else {
				model.doConvertModel(bill.getEnt_id(), bill.getBillno(), force);// 转换成model
			}
			
			// A bill that passes IsHyj also gets a second bill, whose model is converted with its
			// own converter. The converter of the first bill is replaced, so the later effect,
			// delete or regenerate calls act on this second converter.
			if (IsHyj(bill.getEnt_id(), bill.getBillno(), bill.getBillmoduleid(),bill)) {
				PopEventHeadBean new_bill=genHYJbill(bill,session);
				if(new_bill!=null){
					model = null;
					model = PopEventConvertModel.createConvertModel(new_bill.getBillmoduleid());
					model.doConvertModel(new_bill, force);// 转换成model
				}
			}
			
		} catch (ServiceException ex) {
			// Error code 99999 from conversion means a store-wide promotion was found, and the
			// message asks for a forced audit by an administrator. Every other failure is
			// rewrapped with the bill number as code 10000.
			if (ex.getErrorCode().equals("99999")) {
				throw new ServiceException("10000","[{0}] 单据存在全场活动，需要系统管理员进行强制审核！",
						new Object[] { ex.getMessage() });
			} else {
				throw new ServiceException("10000","[{0}]单据转换模型数据异常:{1}", new Object[] {
						bill.getBillno(), Utils.getLastExceptionMessage(ex) });
			}
		} catch (Exception ex) {
			throw new ServiceException("10000","[{0}]单据转换模型数据异常:{1}", new Object[] {
					bill.getBillno(), Utils.getLastExceptionMessage(ex) });
		}
	
		boolean isRepeat = false;
		//是否弹出警告
		if(!force){
			FMybatisTemplate storage = null;
			try {
				storage = getStorageOperations(FMybatisTemplate.class);
				SqlSessionTemplate db = storage.getSqlSessionTemplate();
				
				JSONObject selhead = new JSONObject();
				selhead.put("ent_id", bill.getEnt_id());
				selhead.put("billno", bill.getBillno());
				PopEventHeadBean head = doSearchOne(selhead,PopEventHeadBean.class);
				
				Map<String,Object> map = new HashMapCase();
				map.put("ent_id", bill.getEnt_id());
				map.put("billno", bill.getBillno());
				// The conflict query is keyed by this bill's sales area. The head is read again
				// here, so a missing head would fail on getSalesarea.
				map.put("saleregion", head.getSalesarea());
				List<Map<String,Object>> list =db.selectList("bill.work.select_getconflictpop",map);
				if (list != null && list.size() > 0) {//重复处理
					for(int i=0;i<list.size();i++){
						String group=(String)list.get(i).get("policy_group");
						// VIP, POINTGAINBASE and COUPONUSE* policy groups never count as
						// conflicts. The index is stepped back after each removal so the next row,
						// which has shifted down, is still checked. A null policy_group would fail
						// on toUpperCase.
						if("VIP".equalsIgnoreCase(group)||"POINTGAINBASE".equalsIgnoreCase(group)||group.toUpperCase().startsWith("COUPONUSE")){
							list.remove(i);
							i--;
						}else{
						    String unitcode = list.get(i).get("unit_code")==null?"": (String)list.get(i).get("unit_code");
						    // Rows whose unit_code is "YHM" are also dropped. A null unit_code is
						    // treated as empty, so such a row is kept.
						    if ("YHM".equals(unitcode)) {
                                list.remove(i);
                                i--;
                            }
						}
					}
					
					if(list.size()>0) {
						Criteria criteria = Criteria.where("ent_id").is(bill.getEnt_id()).and("billno").is(bill.getBillno());
						Query query = new Query(criteria);
						List<BillMktBean> mktlist = storage.select(query,BillMktBean.class);
						List<BillChannelBean> chllist = storage.select(query,BillChannelBean.class);
						List<PopEventCustBean> custlist = storage.select(query, PopEventCustBean.class);
						
						List<Long> evtlist = new ArrayList<Long>();
						List<String> billlist = new ArrayList<String>();
						for(Map<String,Object> mp : list){
							long evtid =Long.parseLong(mp.get("evt_id").toString());
							String billno=mp.get("billid").toString();
							if(!evtlist.contains(evtid))
								evtlist.add(evtid);
							if(!billlist.contains(billno))
								billlist.add(billno);
						}
						
						criteria = Criteria.where("ent_id").is(bill.getEnt_id()).and("billno").in(billlist);
						query = new Query(criteria);
						query.with(new Sort(new String[]{"billno"}));
						List<BillMktBean> orglist =  storage.select(query,BillMktBean.class);
						List<BillChannelBean> chalist = storage.select(query,BillChannelBean.class);
						List<PopEventCustBean> conslist=storage.select(query, PopEventCustBean.class);
						
						if( orglist != null ){
							List<Map<String,Object>> removeList = new ArrayList<Map<String,Object>>();
							for(int i=0;i<list.size();i++){
								String billno = list.get(i).get("billid").toString();
								// A conflicting bill with no market rows matches at once.
								// Otherwise it matches if any of this bill's specific markets
								// equals one of that bill's markets, or that bill lists "%".
								// Markets given as "%", "ALL" or empty on this bill are skipped,
								// so a bill with only such markets never matches and its conflicts
								// are removed.
								boolean match = orglist == null || orglist.size() <= 0;
								for(BillMktBean billmkt : mktlist){
									if (match) break;
									String mktid = billmkt.getMktid();
									if("%".equals(mktid) || "ALL".equalsIgnoreCase(mktid) || StringUtils.isEmpty(mktid)) continue;
									for (int j=0; orglist != null && j<orglist.size(); j++){
										BillMktBean scopeorg = orglist.get(j);
										if(billno.equals(scopeorg.getBillno()) && (mktid.equalsIgnoreCase(scopeorg.getMktid())||"%".equalsIgnoreCase(scopeorg.getMktid()))) {
											match = true;
											break;
										}
									}
								}
								if (!match)
									removeList.add(list.get(i));
							}
							
							// The rows are removed after the scan by object identity through
							// equals, so the loop indexes above stay valid while it runs.
							if(!StringUtils.isEmpty(removeList) && removeList.size() > 0){
								for(int i=0;i<removeList.size();i++){
									list.remove(removeList.get(i));
								}
							}
						}
						
						if( chllist != null ){
							List<Map<String,Object>> removeList = new ArrayList<Map<String,Object>>();
							for(int i=0;i<list.size();i++){
								String billno = list.get(i).get("billid").toString();
								// This is the same scope test as for markets, applied to channels.
								// The "%", "ALL" or empty channel ids on this bill are skipped.
								boolean match = chalist == null || chalist.size() <= 0;
								for(BillChannelBean billchl : chllist){
									if (match) break;
									String chlid = billchl.getChid();
									if("%".equals(chlid) || "ALL".equalsIgnoreCase(chlid) || StringUtils.isEmpty(chlid)) continue;
									for (int j=0; chalist != null && j<chalist.size(); j++){
										BillChannelBean scopecha = chalist.get(j);
										if(billno.equals(scopecha.getBillno()) && (chlid.equalsIgnoreCase(scopecha.getChid())||"%".equalsIgnoreCase(scopecha.getChid()))) {
											match = true;
											break;
										}
									}
								}
								if (!match) 
									removeList.add(list.get(i));
							}
							
							if(!StringUtils.isEmpty(removeList) && removeList.size() > 0 ){
								for(int i=0;i<removeList.size();i++){
									list.remove(removeList.get(i));
								}	
							}
						}
						
						if(custlist!=null){
							List<Map<String,Object>> removeList = new ArrayList<Map<String,Object>>();
							for(int i=0;i<list.size();i++){
								String billno=list.get(i).get("billid").toString();
								boolean match=conslist==null || conslist.size()<=0;
								for(PopEventCustBean billcust : custlist){
									if(match) break;
									String custype=billcust.getCusttype();
									for(int j=0;conslist!=null && j<conslist.size();j++){
										PopEventCustBean scopecust=conslist.get(j);
										// Customer types overlap when either side is ALL, or when
										// one side is HALL and the other is not NALL, or when both
										// types are equal. For example, HALL against VIP matches,
										// and NALL against HALL does not. A null custtype on
										// either side would throw here.
										if(billno.equals(scopecust.getBillno()) && (custype.equals("ALL") ||
										    scopecust.getCusttype().equals("ALL") ||
										    (!custype.equals("NALL") && (scopecust.getCusttype().equals("HALL"))) ||
										    (custype.equals("HALL") && !(scopecust.getCusttype().equals("NALL"))) ||
										    custype.equals(scopecust.getCusttype()))){
                                            match = true;
                                            break;										    
										}
									}
								}
								if(!match) removeList.add(list.get(i));
							}
							
							if(!StringUtils.isEmpty(removeList) && removeList.size() > 0 ){
								for(int i=0;i<removeList.size();i++){
									list.remove(removeList.get(i));
								}	
							}
						}
						
					}
					
					if(list.size()>0){//生成警告信息
						
						List<Long> evtlist = new ArrayList<Long>();
						for(Map<String,Object> mp : list){
							long evtid =Long.parseLong(mp.get("evt_id").toString());
							if(!evtlist.contains(evtid))
								evtlist.add(evtid);
						}
						
						Criteria criteria = Criteria.where("ent_id").is(bill.getEnt_id()).and("eid").in(evtlist);
						Query query = new Query(criteria);
						List<EvtMainBean> namelist = storage.select(query,EvtMainBean.class);
						
						JSONArray array = new JSONArray();
						JSONArray repeatarray = new JSONArray();
						int i=0;
						for(Map<String,Object> mp : list){
							StringBuffer sb = new StringBuffer();
							// The first part of the message describes the conflicting bill's item,
							// and its fields depend on bill_codemode. Store values of "ALL" and
							// empty barcodes are left out.
							if("0000000001".equals(mp.get("bill_codemode"))){
								sb.append("商品[" + mp.get("bill_goods_code") + "]");
								if(mp.get("bill_goods_barcode")!=null && !mp.get("bill_goods_barcode").equals(""))
									sb.append("条码[" + mp.get("bill_goods_barcode") + "]");
								sb.append("在其他活动单有");
							}else if("1000000000".equals(mp.get("bill_codemode"))){
								sb.append("商品[" + mp.get("bill_goods_code") + "]");
								if(mp.get("bill_goods_barcode")!=null && !mp.get("bill_goods_barcode").equals(""))
									sb.append("条码[" + mp.get("bill_goods_barcode") + "]");
								sb.append("在其他活动单有");
							}else if("0010000000".equals(mp.get("bill_codemode"))){
								sb.append("商品[" + mp.get("bill_tag_code3") + "]");
								if(mp.get("bill_goods_barcode")!=null && !mp.get("bill_goods_barcode").equals(""))
									sb.append("条码[" + mp.get("bill_goods_barcode") + "]");
								sb.append("在其他活动单有");
							}else if("0000000101".equals(mp.get("bill_codemode"))){
								if(!StringUtils.isEmpty(mp.get("bill_gz_code")) && !mp.get("bill_gz_code").equals("ALL") )
									sb.append("门店[" + mp.get("bill_gz_code") + "]");
								sb.append("商品[" + mp.get("bill_goods_code") + "]");
								if(mp.get("bill_goods_barcode")!=null && !mp.get("bill_goods_barcode").equals(""))
									sb.append("条码[" + mp.get("bill_goods_barcode") + "]");
								sb.append("在其他活动单有");
							}else if("0010000100".equals(mp.get("bill_codemode"))){
								if(!StringUtils.isEmpty(mp.get("bill_gz_code")) && !mp.get("bill_gz_code").equals("ALL") )
									sb.append("门店[" + mp.get("bill_gz_code") + "]");
								sb.append("商品[" + mp.get("bill_tag_code3") + "]");
								if(mp.get("bill_goods_barcode")!=null && !mp.get("bill_goods_barcode").equals(""))
									sb.append("条码[" + mp.get("bill_goods_barcode") + "]");
								sb.append("在其他活动单有");
							}else if("0001000001".equals(mp.get("bill_codemode"))){
								if( !StringUtils.isEmpty(mp.get("bill_tag_code2")) && !mp.get("bill_tag_code2").equals("ALL") )
									sb.append("门店[" + mp.get("bill_tag_code2") + "]");
								sb.append("商品[" + mp.get("bill_goods_code") + "]");
								sb.append("在其他活动单有");
							}else if("0001100001".equals(mp.get("bill_codemode"))){
								if(!StringUtils.isEmpty(mp.get("bill_tag_code2"))  && !mp.get("bill_tag_code2").equals("ALL")  )
									sb.append("门店[" + mp.get("bill_tag_code2") + "]");
								if(!StringUtils.isEmpty(mp.get("bill_tag_code1")) && !mp.get("bill_tag_code1").equals("ALL") )
									sb.append("供应商[" + mp.get("bill_tag_code1") + "]");
								sb.append("商品[" + mp.get("bill_goods_code") + "]");
								sb.append("在其他活动单有");
							}else{
								if(!StringUtils.isEmpty(mp.get("bill_brand_code")))
									sb.append("品牌[" + mp.get("bill_brand_code") + "]");
								if(!StringUtils.isEmpty(mp.get("bill_cate_code")))
									sb.append("品类[" + mp.get("bill_cate_code") + "]");
								if(!StringUtils.isEmpty(mp.get("bill_counter_code")))
									sb.append("专柜[" + mp.get("bill_counter_code") + "]");
								if(!StringUtils.isEmpty(mp.get("bill_gz_code")) && !mp.get("bill_gz_code").equals("ALL") )
									sb.append("门店[" + mp.get("bill_gz_code") + "]");
								if(!StringUtils.isEmpty(mp.get("bill_tag_code1")))
									sb.append("供应商[" + mp.get("bill_tag_code1") + "]");
								sb.append("在其他活动单有");
							}
							// The second part describes the item of this bill that it conflicts
							// with, chosen by codemode in the same way.
							if("0000000001".equals(mp.get("codemode"))){
								sb.append("商品["+mp.get("goods_code")+"]");
								if(mp.get("tag_code5")!=null && !mp.get("tag_code5").equals(""))
									sb.append("条码["+mp.get("tag_code5")+"]");
								sb.append("的促销");
							}else if("1000000000".equals(mp.get("codemode"))){
								sb.append("商品["+mp.get("goods_code")+"]");
								if(mp.get("tag_code5")!=null && !mp.get("tag_code5").equals(""))
									sb.append("条码["+mp.get("tag_code5")+"]");
								sb.append("的促销");
							}else if("0010000000".equals(mp.get("codemode"))){
								sb.append("商品["+mp.get("tag_code3")+"]");
								if(mp.get("tag_code5")!=null && !mp.get("tag_code5").equals(""))
									sb.append("条码["+mp.get("tag_code5")+"]");
								sb.append("的促销");
							}else if("0000000101".equals(mp.get("codemode"))){
								if(!StringUtils.isEmpty(mp.get("gz_code")) && !mp.get("gz_code").equals("ALL"))
									sb.append("门店["+mp.get("gz_code")+"]");
								sb.append("商品["+mp.get("goods_code")+"]");
								if(mp.get("tag_code5")!=null && !mp.get("tag_code5").equals(""))
									sb.append("条码["+mp.get("tag_code5")+"]");
								sb.append("的促销");
							}else if("0010000100".equals(mp.get("codemode"))){
								if(!StringUtils.isEmpty(mp.get("gz_code")) && !mp.get("gz_code").equals("ALL"))
									sb.append("门店["+mp.get("gz_code")+"]");
								sb.append("商品["+mp.get("tag_code3")+"]");
								if(mp.get("tag_code5")!=null && !mp.get("tag_code5").equals(""))
									sb.append("条码["+mp.get("tag_code5")+"]");
								sb.append("的促销");
							}else if("0001000001".equals(mp.get("codemode"))){
								if(!StringUtils.isEmpty(mp.get("tag_code2")) && !mp.get("tag_code2").equals("ALL"))
									sb.append("门店["+mp.get("tag_code2")+"]");
								sb.append("商品["+mp.get("goods_code")+"]");
								sb.append("的促销");
							}else if("0001100001".equals(mp.get("codemode"))){
								if(!StringUtils.isEmpty(mp.get("tag_code2")) && !mp.get("tag_code2").equals("ALL"))
									sb.append("门店["+mp.get("tag_code2")+"]");
								if(!StringUtils.isEmpty(mp.get("tag_code1")) && !mp.get("tag_code1").equals("ALL"))
									sb.append("供应商["+mp.get("tag_code1")+"]");
								sb.append("商品["+mp.get("goods_code")+"]");
								sb.append("的促销");
							}else{
								if(!StringUtils.isEmpty(mp.get("brand_code")))
									sb.append("品牌["+mp.get("brand_code")+"]");
								if(!StringUtils.isEmpty(mp.get("cate_code")))
									sb.append("品类["+mp.get("cate_code")+"]");
								if(!StringUtils.isEmpty(mp.get("counter_code")))
									sb.append("专柜["+mp.get("counter_code")+"]");
								if(!StringUtils.isEmpty(mp.get("gz_code")) && !mp.get("gz_code").equals("ALL"))
									sb.append("门店["+mp.get("gz_code")+"]");
								if(!StringUtils.isEmpty(mp.get("tag_code1")))
									sb.append("供应商["+mp.get("tag_code1")+"]");
								sb.append("的促销");
							}
							
							JSONObject jsons = new JSONObject();
							jsons.put("describe", sb.toString());
							jsons.put("billno", mp.get("billid"));
							jsons.put("evt_id", mp.get("evt_id"));
							array.add(jsons);
							
							JSONObject repeatjson = new JSONObject();
							
							// For policy types 90137 and 90138, the memo comes from the
							// baccnttypehead record of the conflicting bill: description for 90137
							// and memo for 90138. If that record is missing, no policy_memo is
							// set.
							if(mp.get("policy_type").equals("90138")||mp.get("policy_type").equals("90137")){
								Criteria cri = Criteria.where("ent_id").is(bill.getEnt_id()).and("billno").is(mp.get("billid"));
								Query que = new Query(cri);
								Map<String, Object> baccnttypehead = storage.selectOne(que, "baccnttypehead");
								if(baccnttypehead!=null && !baccnttypehead.equals("")){
								    if(mp.get("policy_type").equals("90137")){
		                                repeatjson.put("policy_memo", baccnttypehead.get("description"));
		                            }else{
		                                repeatjson.put("policy_memo", baccnttypehead.get("memo"));
		                            }
								    
								}
							}else{
								repeatjson.put("policy_memo", mp.get("policy_memo"));
							}
							
							// The rowno values are 1-based and follow the order of the filtered
							// conflict list.
							i++;
							repeatjson.put("rowno", i);
							repeatjson.put("ent_id", head.getEnt_id());
							repeatjson.put("sourcebillno", head.getBillno());
							repeatjson.put("billmoduleid", mp.get("moduleid"));
							repeatjson.put("popsetmode", mp.get("bill_codemode"));
							repeatjson.put("mfid", mp.get("bill_gz_code"));
							repeatjson.put("gbid", mp.get("bill_goods_code"));
							repeatjson.put("supid", mp.get("bill_tag_code1"));
							repeatjson.put("ppcode", mp.get("bill_brand_code"));
							repeatjson.put("catcode", mp.get("bill_cate_code"));
							repeatjson.put("tag_code3", mp.get("bill_tag_code3"));
							repeatjson.put("tag_code5", mp.get("bill_goods_barcode"));
							repeatjson.put("checkflag", "0");
							repeatjson.put("popdescribe", sb.toString());
							repeatjson.put("billno", mp.get("billid"));
							repeatjson.put("evt_name", mp.get("evt_name"));
							repeatjson.put("poplevel", mp.get("poplevelname"));
							// sta_date and end_date must be in yyyy-MM-dd format. Any other text
							// throws ParseException, which aborts the audit.
							SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
							repeatjson.put("sta_date", sdf.parse(mp.get("sta_date").toString()));
							repeatjson.put("end_date", sdf.parse(mp.get("end_date").toString()));
							repeatjson.put("auditor", mp.get("auditor"));
							repeatjson.put("auditor_name", mp.get("auditor_name"));
							repeatjson.put("poplsj", mp.get("poplsj"));
							repeatjson.put("tpid", mp.get("evt_scd"));
							long evtid=Long.parseLong(mp.get("evt_id").toString());
							for(EvtMainBean evt : namelist){
								if(evt.getEid()==evtid) {
									// The event id is replaced with the first 5 characters of the
									// matching event's etype. If no event matches, the numeric
									// evt_id is kept, and an etype shorter than 5 characters would
									// throw.
									repeatjson.put("evt_id",evt.getEtype().substring(0, 5));
									break;
								}
							}
							repeatarray.add(repeatjson);
									
						}
						
						if(array.size()>0){
							auditdata=array;
						}
						
						if(repeatarray!=null){
							genPopDetailRepeat(repeatarray);//保存重复明细
						}
					}
					
				}
				
				//有警告则恢复单据为未审核状态
				if(auditdata!=null){
					isRepeat = true;
			        Criteria criteria = Criteria.where("ent_id").is(bill.getEnt_id()).and("billno").is(bill.getBillno());
			        Query query = new Query(criteria);
			        Update upt = new Update();
			        upt.set("billstatus", "N");
			        upt.set("auditor_name", null);
			        upt.set("auditor", null);
			        upt.set("auditdate", null);
					storage.update(query, upt, PopEventHeadBean.class);
				}else{
					//没有重复，更新明细的新结束日期
					Criteria criteria = Criteria.where("ent_id").is(oribill.getEnt_id()).and("billno").is(oribill.getBillno());
			        Query query = new Query(criteria);
			        Update upt = new Update();
			        upt.set("newend_date", oribill.getEdate());
			        upt.set("ph_timestamp", new Date());
					storage.update(query, upt, PopEventDetailBean.class);
				}
				
				
			} finally {
				if (storage != null)
					storage.destroy();
			}
			
			// When warnings exist, the model built above is deleted, so nothing from this audit
			// becomes effective.
			if(auditdata!=null){
				isRepeat = true;
				model.doDeleteModel(bill.getEnt_id(), bill.getBillno());
			}
			else {
				// Model-type bills are not made effective here. Their model is regenerated later
				// in the background thread.
				if (!isModel){
					model.doEffectModel(bill.getEnt_id(), bill.getBillno(), true);
					if (sendMessage) {
						sendPostAuditMsg(bill.getEnt_id(), bill.getBillno());
					}
				}
			}
		}
		else {
			if (!isModel){
				model.doEffectModel(bill.getEnt_id(), bill.getBillno(), true);
				if (sendMessage) {
					sendPostAuditMsg(bill.getEnt_id(), bill.getBillno());
				}
				
				FMybatisTemplate storage = null;
				try {
					storage = getStorageOperations(FMybatisTemplate.class);
					
					Criteria criteria = Criteria.where("ent_id").is(oribill.getEnt_id()).and("billno").is(oribill.getBillno());
					Query query = new Query(criteria);
					Update upt = new Update();
					upt.set("newend_date", oribill.getEdate());
					upt.set("ph_timestamp", new Date());
					storage.update(query, upt, PopEventDetailBean.class);
					
				}
				finally{
					if (storage != null) 
						storage.destroy();
				}
			}
	    }

		// 保存或取消价签及ERP价格促销数据
        if (!isRepeat && !StringUtils.isEmpty(oribill.getSdflag()) && oribill.getSdflag().equals("1")) {
            if (oribill.getBillmoduleid().equals("6001250") || oribill.getBillmoduleid().equals("6002233") || oribill.getBillmoduleid().equals("6002203")) {
                savePriceTagAndErppricepopdata(oribill);
            }
        }
        if (!isRepeat && !StringUtils.isEmpty(oribill.getSdflag()) && oribill.getSdflag().equals("1")) {
            if (oribill.getBillmoduleid().equals("6002289")||oribill.getBillmoduleid().equals("6002290")) {
            	JSONObject json_sourcebill = new JSONObject();
            	json_sourcebill.put("ent_id", oribill.getEnt_id());
            	json_sourcebill.put("billno", oribill.getBillsgno());
            	// For modules 6002289 and 6002290, the source bill is found through billsgno. Its
            	// price data is cancelled when the source bill is one of the price modules. A
            	// missing source bill would throw.
            	PopEventHeadBean eventhead_old = SpringBeanFactory.getBean("omp.work.event",PopEventServiceImpl.class).doSearchOne(json_sourcebill,PopEventHeadBean.class);
            	if(eventhead_old.getBillmoduleid().equals("6001250") || eventhead_old.getBillmoduleid().equals("6002233") || eventhead_old.getBillmoduleid().equals("6002203")) {
            		cancelPriceTagAndErppricepopdata(oribill,eventhead_old);
            	}
            }
        }
        ///记录日志
        if (oribill.getBillmoduleid().equals("6002289")){
            PopOperLogServiceImpl.getInstance().insertlog(session, bill.getBillno(), "CA", "B", String.valueOf(oribill.getPh_key()), null);
        }
        else if (oribill.getBillmoduleid().equals("6002290")){
            PopOperLogServiceImpl.getInstance().insertlog(session, bill.getBillno(), "PA", "B", String.valueOf(oribill.getPh_key()), null);
        }
        // 模型类单据在后台线程中以 "-2" 单号重新生成模型
        if(isModel&&!isRepeat){
           // Model-type bills come here only when no conflict was found. The model rows for this
           // bill under "2020" are dropped before the background thread regenerates them.
           model.doDeleteModel(bill.getEnt_id(),bill.getBillno(),"2020");
           // This is a plain instance, not the Spring bean. It carries only the session, method
           // name and event text set below into its own run on a new thread, and that thread is
           // not joined.
           PopEventServiceImpl service = new PopEventServiceImpl();
           service.setTsession(session);
           service.setTmethod(modelMethod);
           logger.info("arr:"+modelEvents.toJSONString()+".........");

            logger.info("arr:"+modelEvents.toJSONString().replace("\"billid\":\""+bill.getBillno()+"\"","\"billid\":\""+bill.getBillno()+"-2\"")+".........");
           // The follow-up thread rebuilds the model under the bill number with "-2" appended.
           // Only exact "billid":"<billno>" pairs in the serialized events are rewritten, so for
           // bill 123 the text "billid":"123" becomes "billid":"123-2".
           service.setTmodelEvents_str(modelEvents.toJSONString().replace("\"billid\":\""+bill.getBillno()+"\"","\"billid\":\""+bill.getBillno()+"-2\""));
           Thread thread = new Thread(service);
           thread.start();
           // This path returns null, so the caller sees no warnings for model-type bills.
           return null;
        }
        // 恢复数据范围标志位
        if (isRange) {
            UserDataRangeSrv.setlocalisrange(true);
        }
	    
        return auditdata;
        } finally {
            if (isRange) {
                UserDataRangeSrv.setlocalisrange(true);
            }
        }
    }


	private JSONArray formatSetPop(PopEventHeadBean oribill) {

		JSONArray setPopArr = new JSONArray();
		JSONObject setpopJson = new JSONObject();
		setpopJson.put("billid", oribill.getBillno());
		setpopJson.put("billtype", oribill.getBillmoduleid());
		setpopJson.put("corp_id", oribill.getCorpid());
		setpopJson.put("elevel", oribill.getPoplevel());
		setpopJson.put("ent_id", oribill.getEnt_id());
		setpopJson.put("evt_scd", oribill.getTpid());
		setpopJson.put("memo", oribill.getMemo());

		JSONArray policyArr = new JSONArray();
		JSONObject policy = new JSONObject();
		policy.put("prcprecision", 0);
		policyArr.add(policy);
		setpopJson.put("policy", policyArr);

		oribill.getPopeventcustdet();

		setPopArr.add(setpopJson);

		return setPopArr;
	}

	/**
	 * 新增更新
	 *
	 * @param bill
	 * @throws Exception
	 */
	@SuppressWarnings("unused")
	private void savePriceTagAndErppricepopdata(PopEventHeadBean bill) throws Exception {

		// 存储pricetag erppricepopdata
		List<Map<String, Object>> insertList = new ArrayList();
		List<Map<String, Object>> erpinsertList = new ArrayList();
		Map<String, Object> insPub = new HashMap();
		// All rows share one timestamp in epoch seconds.
		long tmdd = System.currentTimeMillis() / 1000;
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		insPub.put("ent_id", bill.getEnt_id());
		insPub.put("billid", bill.getBillno());

		insPub.put("sta_date", bill.getSdate());
		insPub.put("end_date", bill.getEdate());
		insPub.put("tmdd", tmdd);

		// 2021 marks the row as active. The cancel path only matches rows where nsta is 2021.
		insPub.put("nsta", "2021");

		List<PopEventDetailBean> detList = bill.getPopeventdetail();
		List<BillMktBean> mktList = bill.getBillmktdetail();
		List<BillChannelBean> chlList = bill.getBillchanneldetail();
		List<PopEventDateBean> dataList = bill.getPopeventdatedet();
		List<PopEventCustBean> custlist = bill.getPopeventcustdet();

		// With no date rows, every weekday is active. Otherwise only the first date row is read,
		// and the day flags must not be null.
		if (dataList.size() == 0) {

			insPub.put("weeklist", "1,2,3,4,5,6,7");

		} else {

			PopEventDateBean data = dataList.get(0);
			JSONArray weeklist = new JSONArray();
			// Chars are added, so the stored list is the JSON text of the array, not the plain
			// "1,...,7" form used above.
			if (data.getPopmon().equals("Y")) {
				weeklist.add('1');
			}
			if (data.getPoptue().equals("Y")) {
				weeklist.add('2');
			}
			if (data.getPopwed().equals("Y")) {
				weeklist.add('3');
			}
			if (data.getPopthu().equals("Y")) {
				weeklist.add('4');
			}
			if (data.getPopfri().equals("Y")) {
				weeklist.add('5');
			}
			if (data.getPopsat().equals("Y")) {
				weeklist.add('6');
			}
			if (data.getPopsun().equals("Y")) {
				weeklist.add('7');
			}
			insPub.put("weeklist", weeklist.toString());

		}

		String prcmode = "";
		for (int i = 0; i < detList.size(); i++) {

			PopEventDetailBean det = detList.get(i);
			// Only details whose join flag is "Y" produce rows. A null flag counts as "N".
			if (Utils.nvl(det.getPopjoinmodel(), "N").equalsIgnoreCase("Y")) {
				Map<String, Object> insert = new HashMap();
				insert.putAll(insPub);
				insert.put("popsetmodel", det.getPopsetmodel());
				insert.put("popjj", det.getPopzkfd());
				insert.put("stockadj", bill.getIsadjstock());
				insert.put("goods_code", det.getGbid());
				insert.put("bar_code", det.getGbbarcode());
				insert.put("evt_id", det.getPh_key());
				insert.put("x", bill.getX());
				insert.put("y", bill.getY());
				// prcmode decides which price field fills poplsj: 1 takes the price, 2 the rate, 3
				// the amount. Any other value leaves poplsj unset.
				prcmode = det.getPrcmode();
				insert.put("prcmode", prcmode);
				if ("1".equals(prcmode)) {
					insert.put("poplsj", det.getDisprice());
				}
				if ("2".equals(prcmode)) {
					insert.put("poplsj", det.getDisrate());
				}
				if ("3".equals(prcmode)) {
					insert.put("poplsj", det.getDisamt());
				}
				insert.put("catcode", det.getCatcode());
				insert.put("ppcode", det.getPpcode());
				insert.put("mfid", det.getMfid());
				insert.put("supid", det.getSupid());

				// 会员类型按约200字符分段, 每段一行
				ArrayList<String> consraks = new ArrayList<String>();
				String consrak = "";
				for (int k = 0; k < custlist.size(); k++) {
					if (!StringUtils.isEmpty(custlist.get(k)) && !StringUtils.isEmpty(custlist.get(k).getTags())
							&& custlist.get(k).getTags().equals("T")) {
						consrak = consrak + "," + custlist.get(k).getCusttype();
					}
					// A group is flushed once it passes 200 characters or at the last customer
					// entry, so each stored segment may exceed 200 by one type code. substring(1)
					// drops the leading comma, e.g. ",A,B" becomes "A,B". An empty group is never
					// flushed, so no blank segment is added.
					if (consrak.length() != 0 && (consrak.length() > 200 || k == (custlist.size() - 1))) {
						consraks.add(consrak.substring(1));
						consrak = "";
					}
				}
				// "ALL" fans the detail out to every store on the bill. Any other value is taken
				// as a single store code. A null mktid throws here.
				if (det.getMktid().equals("ALL")) {

					for (int j = 0; j < mktList.size(); j++) {

						Map<String, Object> insertMkt = new HashMap();
						insertMkt.putAll(insert);

						insertMkt.put("org_code", mktList.get(j).getMktid());

						for (int k = 0; k < chlList.size(); k++) {

							Map<String, Object> insertChl = new HashMap();
							insertChl.putAll(insertMkt);
							insertChl.put("chl_code", chlList.get(k).getChid());

							if ("1".equals(bill.getFdmode()) && !"2".equals(det.getPopsetmodel())) {
								// The ERP row shares the same map object as the first pricetag
								// row, so putting cons_rak afterwards also writes it into the ERP
								// row.
								erpinsertList.add(insertChl);
							}
							// Each segment gets its own copied row, because insertChl is reused
							// and changed on each pass. Adding insertChl itself would leave every
							// row holding the last segment.
							if (consraks.size() > 0) {
								for (String cons_rak : consraks) {
									insertChl.put("cons_rak", cons_rak);
									insertList.add(new HashMap<String, Object>(insertChl));
								}
							} else {
								insertList.add(insertChl);
							}
						}
					}

				} else {

					Map<String, Object> insertMkt = new HashMap();
					insertMkt.putAll(insert);
					insertMkt.put("org_code", det.getMktid());

					for (int k = 0; k < chlList.size(); k++) {

						Map<String, Object> insertChl = new HashMap();
						insertChl.putAll(insertMkt);

						insertChl.put("chl_code", chlList.get(k).getChid());

						if ("1".equals(bill.getFdmode()) && !"2".equals(det.getPopsetmodel())) {
							// The ERP row shares the same map object as the pricetag rows built
							// below, so cons_rak written after this point ends up in it too.
							erpinsertList.add(insertChl);
						}
						if (consraks.size() > 0) {
							for (String cons_rak : consraks) {
								insertChl.put("cons_rak", cons_rak);
								insertList.add(new HashMap<String, Object>(insertChl));
							}
						} else {
							insertList.add(insertChl);
						}

					}
				}

			}
		}

		// batch Insert
		if (insertList.size() > 0) {
			insPriceTag(insertList);
		}

		if (erpinsertList.size() > 0) {
			insErppricepopdata(erpinsertList);
		}
	}

	/**
	 * Updates the rows built for the source bill: matched by the source bill number and the source
	 * detail keys, limited to the new bill's stores. Nothing is done when the new bill has no
	 * details or no stores.
	 */
	public void cancelPriceTagAndErppricepopdata(PopEventHeadBean bill, PopEventHeadBean bill_old) throws Exception {

		List<PopEventDetailBean> detList = bill.getPopeventdetail();
		List<BillMktBean> mktList = bill.getBillmktdetail();
		List<PopEventDetailBean> oldList = bill_old.getPopeventdetail();
		if (StringUtils.isEmpty(detList) || StringUtils.isEmpty(mktList)) {
			return;
		}
		FStorageOperations storage = null;
		try {
			storage = getStorageOperations();
			long utctime = 0;
			// The timestamp is taken from the database clock rather than the JVM, so tmdd stays
			// consistent with values written there.
			Map<String, Object> utcmap = (Map<String, Object>) ((FMybatisTemplate) storage).getSqlSessionTemplate()
					.selectOne("mybatis.sql.select_UNIX_TIMESTAMP");
			utctime = Long.parseLong(utcmap.get("utctime").toString());

			// 整合参数
			Criteria criteria = null;
			List<String> phkeys = new ArrayList();
			List<String> mktids = new ArrayList();
			for (PopEventDetailBean eventdet : detList) {
				phkeys.add(String.valueOf(eventdet.getSourcephkey()));
			}
			for (BillMktBean mktdet : mktList) {
				mktids.add(mktdet.getMktid());
			}

			if (phkeys.size() > 0 && mktids.size() > 0) {
				// Only active rows (nsta 2021) are touched, so a row already cancelled is never
				// updated again.
				criteria = Criteria.where("ent_id").is(bill.getEnt_id()).and("billid").is(bill.getBillsgno())
						.and("evt_id").in(phkeys).and("org_code").in(mktids).and("nsta").is(2021L);
				Query query = new Query(criteria);
				Update upt = new Update();
				upt.set("tmdd", utctime);
				// Module 6002289 cancels (nsta 2022). 6002290 only moves the start and end dates.
				// Every other module rewrites nsta as 2021, so in effect it only refreshes tmdd.
				if (bill.getBillmoduleid().equals("6002289")) {
					upt.set("nsta", 2022L);
				} else if (bill.getBillmoduleid().equals("6002290")) {
					// 只更新起止日期
					upt.set("sta_date", bill.getSdate());
					upt.set("end_date", bill.getEdate());
				} else {
					upt.set("nsta", 2021L);
				}
				// The same query and update are applied to both tables, so they are kept in step.
				storage.update(query, upt, PriceTagBean.class);
				storage.update(query, upt, ErppricepopdataBean.class);
			}

		} finally {

			// The storage handle is released on every path, including when an exception is thrown.
			if (storage != null) {
				storage.destroy();
				storage = null;
			}
		}
	}

	@Transactional(propagation = Propagation.REQUIRED)
	public void insPriceTag(List<Map<String, Object>> implist) throws Exception {
		FMybatisTemplate fso = getStorageOperations(FMybatisTemplate.class);
		String tablename = "pricetag";

		Set<BeanField> fields = getTableFields(tablename);
		// Rows are written in batches of 1000. Columns are taken from the table's field set, so
		// map keys with no matching column are not written.
		batchInsService.batchInsert(fso, fields, implist, tablename, 1000);
	}

	@Transactional(propagation = Propagation.REQUIRED)
	public void insErppricepopdata(List<Map<String, Object>> implist) throws Exception {
		FMybatisTemplate fso = getStorageOperations(FMybatisTemplate.class);
		String tablename = "erppricepopdata";

		Set<BeanField> fields = getTableFields(tablename);
		batchInsService.batchInsert(fso, fields, implist, tablename, 1000);
	}

	public List<EvtScopeItemBean> selScopeItems(long entid, String billno) {
		List<EvtScopeItemBean> listEvt = null;
		FStorageOperations storage = null;
		try {
			storage = this.getStorageOperations();
			Criteria criteria = Criteria.where("ent_id").is(entid).and("billid").is(billno);
			Query query = new Query(criteria);
			// On failure the error is only printed and null is returned, so callers must handle a
			// null result as well as an empty list.
			listEvt = storage.select(query, EvtScopeItemBean.class);

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (storage != null) {
				storage.destroy();
				storage = null;
			}
		}

		return listEvt;
	}

	/**
	 * For each source row, gathers the rows of dArr whose eid field equals the row's sid field and
	 * stores them under sname. When pid is non-empty, every comma-separated key in it must also be
	 * equal. With a null or empty dArr the source rows are left unchanged, and no empty list is
	 * set.
	 */
	private JSONArray trans(JSONArray sArr, JSONArray dArr, String sid, String eid, String pid, String sname) {
		if (sArr == null) {
			return sArr;
		}
		for (int i = 0; i < sArr.size(); i++) {
			JSONObject s = sArr.getJSONObject(i);
			if (dArr != null && dArr.size() > 0) {
				JSONArray tArr = new JSONArray();
				for (int j = 0; j < dArr.size(); j++) {
					JSONObject d = dArr.getJSONObject(j);
					// A source row missing the sid field throws NullPointerException here.
					if (s.get(sid).equals(d.get(eid))) {
						if (!pid.equals("")) {
							String pids[] = pid.split(",");
							boolean isrepeat = true;
							for (String p : pids) {
								if (!s.get(p).equals(d.get(p))) {
									isrepeat = false;
									break;
								}
							}
							if (isrepeat) {
								tArr.add(d);
							}
						} else {
							tArr.add(d);
						}
					}
				}
				s.put(sname, tArr);
			}
		}

		return sArr;
	}

	private JSONObject formatGbsl(JSONObject smodel, PopEventHeadBean head) {

		JSONArray items = smodel.getJSONArray("items");
		JSONArray pc = smodel.getJSONArray("policy");

		// Runs before the gift loop so that every gift reads condsl as 1.
		for (int i = 0; i < items.size(); i++) {
			JSONObject item = items.getJSONObject(i);
			item.put("condsl", 1);
			item.put("relation", 1);
		}

		// 每个规则生成一个阶梯, 每个商品一个赠品组
		for (int i = 0; i < pc.size(); i++) {
			JSONArray ladders = new JSONArray();
			JSONArray gifts = new JSONArray();
			JSONObject item = pc.getJSONObject(i);
			item.put("pid", head.getBillno());
			JSONObject ladder = new JSONObject();
			ladder.put("prcmode", 1);
			for (int j = 0; j < items.size(); j++) {
				JSONObject scopitem = items.getJSONObject(j);
				JSONObject gift = new JSONObject();
				gift.put("relation", 1);
				gift.put("giftgroup", j + 1);
				gift.put("grouprow", 1);
				gift.put("gifttype", "5");
				gift.put("codemode", "000000001");
				gift.put("goods_code", scopitem.get("goods_code"));
				gift.put("giftsl", scopitem.get("condsl"));
				gift.put("prcmode", scopitem.get("prcmode"));
				gift.put("poplsj", scopitem.get("poplsj"));
				gifts.add(gift);
			}
			ladder.put("gifts", gifts);
			ladders.add(ladder);
			item.put("ladder", ladders);
		}

		return smodel;
	}

	private JSONArray formatModel(JSONObject smodel) {
		return formatModel(smodel, null);
	}

	private JSONArray formatModel(JSONObject smodel, PopEventHeadBean head) {
		JSONArray events = smodel.getJSONArray("event");
		events = removeNsta(events);
		JSONArray policys = smodel.getJSONArray("policy");
		policys = removeNsta(policys);
		JSONArray ladders = smodel.getJSONArray("ladder");
		ladders = removeNsta(ladders);
		JSONArray gifts = smodel.getJSONArray("gifts");
		gifts = removeNsta(gifts);
		JSONArray limits = smodel.getJSONArray("limits");
		limits = removeNsta(limits);
		JSONArray results = smodel.getJSONArray("coupon");
		results = removeNsta(results);
		JSONArray items = smodel.getJSONArray("items");
		items = removeNsta(items);
		JSONArray pays = smodel.getJSONArray("pays");
		pays = removeNsta(pays);
		JSONArray orgs = smodel.getJSONArray("orgs");
		orgs = removeNsta(orgs);
		JSONArray cons = smodel.getJSONArray("cons");
		cons = removeNsta(cons);

		// The order matters: ladders take their children first, then go into policies, and
		// policies then go into events, so each level is complete before it is nested.
		ladders = trans(ladders, gifts, "lid", "ladder_id", "evt_id,policy_id", "gifts");
		ladders = trans(ladders, limits, "lid", "ladder_id", "evt_id,policy_id", "limits");
		ladders = trans(ladders, results, "lid", "ladder_id", "evt_id,policy_id", "results");

		policys = trans(policys, ladders, "pid", "policy_id", "evt_id", "ladder");

		events = trans(events, policys, "eid", "evt_id", "", "policy");
		events = trans(events, items, "eid", "evt_id", "", "items");
		events = trans(events, pays, "eid", "evt_id", "", "pays");

		events = trans(events, orgs, "eid", "evt_id", "", "orgs");
		events = trans(events, cons, "eid", "evt_id", "", "cons");

		return events;
	}

	/**
	 * Strips nsta in place and returns the same array. A null or empty input is returned
	 * unchanged.
	 */
	private JSONArray removeNsta(JSONArray jsonArr) {
		if (jsonArr == null || jsonArr.size() <= 0) {
			return jsonArr;
		}
		for (int i = 0; i < jsonArr.size(); i++) {
			jsonArr.getJSONObject(i).remove("nsta");
		}

		return jsonArr;
	}

	private void sendPostAuditMsg(long ent_id, String billno) {
		JSONObject data = new JSONObject();
		data.put("popeventbillno", billno);
		TaskProducer.produce(ent_id, "POST_POPEVENT_AUDIT", "SEND", billno, data.toJSONString());
	}

	public Boolean IsHyj(Long ent_id, String billno, String billmoduleid, BillAbstractHeadBean bill) throws Exception {

		Boolean ishyj = false;
		// HYJ starts as null and nothing shown here assigns it, so this line throws until HYJ is
		// set. Only module 6002203 counts as true.
		if (!HYJ.equals("Y")) {
			return ishyj;
		}

		if (billmoduleid.equalsIgnoreCase("6002203")) {
			return true;
		}
		
		return ishyj;
	}

	public PopEventHeadBean geteventhead(BillAbstractHeadBean bill, ServiceSession session) throws Exception {
		JSONObject json = new JSONObject();
		json.put("ent_id", bill.getEnt_id());
		json.put("billno", bill.getBillno());
		// The lookup goes through the Spring bean rather than this, so any proxy behaviour of that
		// bean applies to the search.
		return SpringBeanFactory
				.getBean("omp.work.event", PopEventServiceImpl.class).doSearchOne(json, PopEventHeadBean.class);
	}

	/**
	 * 按ruletype从字典取单据类型
	 *
	 * @param bill
	 * @param session
	 * @return
	 * @throws Exception
	 */
	public PopEventHeadBean genBillByRuletype(BillAbstractHeadBean bill, ServiceSession session) throws Exception {
		return genBillByRuletype(geteventhead(bill, session), session);
	}

	public PopEventHeadBean genBillByRuletype(PopEventHeadBean eventhead, ServiceSession session) throws Exception {
		String ruletype = eventhead.getRuletype();
		// When ruletype is empty or has no entry under the "pays" dictionary, the module id stays
		// as it was. A null ruletype throws.
		if (!ruletype.equals("")) {
			JSONObject json_mp = new JSONObject();
			json_mp.put("dtcode", "pays");
			json_mp.put("ddcode", ruletype);
			DictDetailBean mp = doSearchOne(json_mp, DictDetailBean.class);
			if (mp != null) {
				eventhead.setBillmoduleid(mp.getDdvalue());
			}
		}
		return eventhead;
	}

	/**
	 * 按A送B查询
	 *
	 * @param bill
	 * @param session
	 * @return
	 * @throws Exception
	 */
	public PopEventHeadBean genBillByBuyAforB(BillAbstractHeadBean bill, ServiceSession session) throws Exception {
		return genBillByBuyAforB(geteventhead(bill, session), session);
	}

	public PopEventHeadBean genBillByBuyAforB(PopEventHeadBean eventhead, ServiceSession session) throws Exception {

		PopEventHeadBean new_bill = geteventrule(eventhead, session);

		new_bill.setRulesharetype("5");
		return new_bill;
	}

	/**
	 * 查询随机切规则
	 *
	 * @param bill
	 * @param session
	 * @return
	 * @throws Exception
	 */
	public PopEventHeadBean genBillRandCut(BillAbstractHeadBean bill, ServiceSession session) throws Exception {
		return genBillRandCut(geteventhead(bill, session), session);
	}

	public PopEventHeadBean genBillRandCut(PopEventHeadBean eventhead, ServiceSession session) throws Exception {

		return geteventrule(eventhead, session);
	}

	/**
	 * 查询购买第N件规则
	 *
	 * @param bill
	 * @param session
	 * @return
	 * @throws Exception
	 */
	public PopEventHeadBean genBillBuyNth(BillAbstractHeadBean bill, ServiceSession session) throws Exception {
		return genBillBuyNth(geteventhead(bill, session), session);
	}

	public PopEventHeadBean genBillBuyNth(PopEventHeadBean eventhead, ServiceSession session) throws Exception {

		return geteventrule(eventhead, session);
	}




	/**
	 * 调用回传，拼接主类参数，模拟出一张新单据
	 * 
	 * @param eventhead_new
	 *            新单据
	 * @param eventhead
	 *            原单据
	 * @return eventhead
	 */
	public PopEventHeadBean getAnalogBill(PopEventHeadBean eventhead_new, PopEventHeadBean eventhead) throws Exception {
		// Rewrites the original bill in place with the new bill's number and resets its status to
		// "N". Both the bill number and the source bill number become the new number, and every
		// child list below is restamped with it.
		eventhead.setBillno(eventhead_new.getBillno());
		eventhead.setBillsgno(eventhead_new.getBillno());
		eventhead.setBillstatus("N");
		// This list is always created empty, so the block below never runs and the detail list is
		// not filtered here. Callers set the detail list again after this method returns.
		List<PopEventDetailBean> popeventdetail = new ArrayList<PopEventDetailBean>();
		if (popeventdetail != null && popeventdetail.size() > 0) {
			List<PopEventDetailBean> popeventdetail_new = new ArrayList<PopEventDetailBean>();
			for (PopEventDetailBean row : popeventdetail) {
				if (!StringUtils.isEmpty(row.getCancelflag()) && row.getCancelflag().equals("Y")) {
					continue;
				}
				row.setBillno(eventhead_new.getBillno());
				popeventdetail_new.add(row);
			}
			eventhead.setPopeventdetail(popeventdetail_new);
		}
		// Rows whose cancel flag is "Y" are dropped and the rest are restamped. A null or empty
		// list is left as it is.
		List<PopEventRuleBean> popeventruledet = eventhead.getPopeventruledet();
		if (popeventruledet != null && popeventruledet.size() > 0) {
			List<PopEventRuleBean> popeventruledet_new = new ArrayList<PopEventRuleBean>();
			for (PopEventRuleBean row : popeventruledet) {
				if (!StringUtils.isEmpty(row.getCancelflag()) && row.getCancelflag().equals("Y")) {
					continue;
				}
				row.setBillno(eventhead_new.getBillno());
				popeventruledet_new.add(row);
			}
			eventhead.setPopeventruledet(popeventruledet_new);
		}
		List<PopEventPayBean> popeventpaydet = eventhead.getPopeventpaydet();
		if (popeventpaydet != null && popeventpaydet.size() > 0) {
			List<PopEventPayBean> popeventpaydet_new = new ArrayList<PopEventPayBean>();
			for (PopEventPayBean row : popeventpaydet) {
				if (!StringUtils.isEmpty(row.getCancelflag()) && row.getCancelflag().equals("Y")) {
					continue;
				}
				row.setBillno(eventhead_new.getBillno());
				popeventpaydet_new.add(row);
			}
			eventhead.setPopeventpaydet(popeventpaydet_new);
		}
		List<PopEventCustBean> popeventcustdet = eventhead.getPopeventcustdet();
		if (popeventcustdet != null && popeventcustdet.size() > 0) {
			List<PopEventCustBean> popeventcustdet_new = new ArrayList<PopEventCustBean>();
			for (PopEventCustBean row : popeventcustdet) {
				if (!StringUtils.isEmpty(row.getCancelflag()) && row.getCancelflag().equals("Y")) {
					continue;
				}
				row.setBillno(eventhead_new.getBillno());
				popeventcustdet_new.add(row);
			}
			eventhead.setPopeventcustdet(popeventcustdet_new);
		}
		List<PopEventDateBean> popeventdatedet = eventhead.getPopeventdatedet();
		if (popeventdatedet != null && popeventdatedet.size() > 0) {
			List<PopEventDateBean> popeventdatedet_new = new ArrayList<PopEventDateBean>();
			for (PopEventDateBean row : popeventdatedet) {
				if (!StringUtils.isEmpty(row.getCancelflag()) && row.getCancelflag().equals("Y")) {
					continue;
				}
				row.setBillno(eventhead_new.getBillno());
				popeventdatedet_new.add(row);
			}
			eventhead.setPopeventdatedet(popeventdatedet_new);
		}
		List<BillMktBean> billmktdetail = eventhead.getBillmktdetail();
		if (billmktdetail != null && billmktdetail.size() > 0) {
			List<BillMktBean> billmktdetail_new = new ArrayList<BillMktBean>();
			for (BillMktBean row : billmktdetail) {
				if (!StringUtils.isEmpty(row.getCancelflag()) && row.getCancelflag().equals("Y")) {
					continue;
				}
				row.setBillno(eventhead_new.getBillno());
				billmktdetail_new.add(row);
			}
			eventhead.setBillmktdetail(billmktdetail_new);
		}
		List<BillChannelBean> billchanneldetail = eventhead.getBillchanneldetail();
		if (billchanneldetail != null && billchanneldetail.size() > 0) {
			List<BillChannelBean> billchanneldetail_new = new ArrayList<BillChannelBean>();
			for (BillChannelBean row : billchanneldetail) {
				if (!StringUtils.isEmpty(row.getCancelflag()) && row.getCancelflag().equals("Y")) {
					continue;
				}
				row.setBillno(eventhead_new.getBillno());
				billchanneldetail_new.add(row);
			}
			eventhead.setBillchanneldetail(billchanneldetail_new);
		}
		// These lists keep all their rows, cancelled or not, and only get the new bill number.
		List<PopEventZkqDetailBean> popeventzkqdet = eventhead.getPopeventzkqdet();
		if (popeventzkqdet != null && popeventzkqdet.size() > 0) {
			for (PopEventZkqDetailBean row : popeventzkqdet) {
				row.setBillno(eventhead_new.getBillno());
			}
		}
		List<PopEventRandomBean> popeventrandom = eventhead.getPopeventrandom();
		if (popeventrandom != null && popeventrandom.size() > 0) {
			for (PopEventRandomBean row : popeventrandom) {
				row.setBillno(eventhead_new.getBillno());
			}
		}
		List<PopResultCouponBean> resultcoupon = eventhead.getResultcoupon();
		if (resultcoupon != null && resultcoupon.size() > 0) {
			for (PopResultCouponBean row : resultcoupon) {
				row.setBillno(eventhead_new.getBillno());
			}
		}
		List<PopRuleGiftBean> poprulezpdet = eventhead.getPoprulezpdet();
		if (poprulezpdet != null && poprulezpdet.size() > 0) {
			for (PopRuleGiftBean row : poprulezpdet) {
				row.setBillno(eventhead_new.getBillno());
			}
		}
		List<PopRuleDetailBean> popruledetail = eventhead.getPopruledetail();
		if (popruledetail != null && popruledetail.size() > 0) {
			for (PopRuleDetailBean row : popruledetail) {
				row.setBillno(eventhead_new.getBillno());
			}
		}
		List<PopEventBankBean> bankdetails = eventhead.getBankdetails();
		if (bankdetails != null && bankdetails.size() > 0) {
			for (PopEventBankBean row : bankdetails) {
				row.setBillno(eventhead_new.getBillno());
			}
		}
		return eventhead;
	}

	/**
	 * 自动生成出相关的单据
	 * 
	 * @param eventhead
	 * @param session
	 * @return
	 * @throws Exception
	 */
	public PopEventHeadBean genBillHeadModel(PopEventHeadBean eventhead, ServiceSession session) throws Exception {
		// Picks a generator by bill module id. The module id must be non-null here, because most
		// branches call equals on it. Two module ids return null, so callers must expect a null
		// result.
		PopEventHeadBean new_bill = null;
		if (eventhead.getBillmoduleid().equals("6002214")) {// 如果满足条件则根据主规格生成单据
			new_bill = genBillByRuletype(eventhead, session);
		} else if (eventhead.getBillmoduleid().equals("6001222") || eventhead.getBillmoduleid().equals("6001223")
				|| eventhead.getBillmoduleid().equals("6001221") || eventhead.getBillmoduleid().equals("6001225")
				|| eventhead.getBillmoduleid().equals("6001226") || eventhead.getBillmoduleid().equals("6001224")) {// 买A送B
			new_bill = genBillByBuyAforB(eventhead, session);
		} else if (eventhead.getBillmoduleid().equals("6001230") || eventhead.getBillmoduleid().equals("6001231")
				|| eventhead.getBillmoduleid().equals("6001232") || eventhead.getBillmoduleid().equals("6001233")
				|| eventhead.getBillmoduleid().equals("6001234") || eventhead.getBillmoduleid().equals("6001235")
				|| eventhead.getBillmoduleid().equals("6001236") || eventhead.getBillmoduleid().equals("6001237")
				|| eventhead.getBillmoduleid().equals("6001238") || eventhead.getBillmoduleid().equals("6001249")
				|| eventhead.getBillmoduleid().equals("6001243") || eventhead.getBillmoduleid().equals("6001239")
				|| eventhead.getBillmoduleid().equals("6001242") || eventhead.getBillmoduleid().equals("6001241")) {
			// 第N件优惠；第N件特价；第N件折扣；第N件提价；第N件减价：
			new_bill = genBillBuyNth(eventhead, session);
		} else if (eventhead.getBillmoduleid().equals("6001229") || eventhead.getBillmoduleid().equals("6001227")
				|| eventhead.getBillmoduleid().equals("6001228")) {
			// 买N件特价,买N件折扣,买N件优惠
			new_bill = doUpdateDetailPaydet(eventhead, session);
		} else if (eventhead.getBillmoduleid().equals("6002235")) {
			new_bill = genBillRandCut(eventhead, session);// 随机减
		} else if ("6001244".equals(eventhead.getBillmoduleid())) {// 每N件优惠
			new_bill = genBillBuyNth(eventhead, session);
		} else if ("6001240".equals(eventhead.getBillmoduleid())) {// 区域分割阶梯折扣优惠
			new_bill = genBillBuyNth(eventhead, session);
		} else if ("6001250".equals(eventhead.getBillmoduleid()) || "6001251".equals(eventhead.getBillmoduleid())) {
			// 阶梯买赠、叠加买赠
			new_bill = eventhead;
		} else if (eventhead.getBillmoduleid().equals("6002288")) {// +电商分销营销价
			// No bill is generated for this module, and the null is passed back to the caller.
			new_bill = null;
		} else if (eventhead.getBillmoduleid().equals("6002289")) {// +电商分销虚拟禮券
			new_bill = null;
		} else {
			// Any unlisted module id returns the input bill unchanged.
			new_bill = eventhead;
		}
		return new_bill;
	}

	/**
	 * 要审核的单子 回传单据
	 * 
	 * @param bill
	 *            调用回传方法的当前单据（原单 to 新单）
	 * @param session
	 * @return
	 * @throws Exception
	 */
	public PopEventHeadBean genBillReplenish(BillAbstractHeadBean bill, ServiceSession session) throws Exception {
		// 通过billno在MongoDB中查询出新单据
		JSONObject json = new JSONObject();
		json.put("ent_id", bill.getEnt_id());
		json.put("billno", bill.getBillno());
		// The bean is looked up from the Spring context instead of calling this, so the search
		// goes through the container-managed instance.
		PopEventHeadBean eventhead_new = SpringBeanFactory.getBean("omp.work.event",
				PopEventServiceImpl.class).doSearchOne(json, PopEventHeadBean.class);
		PopEventHeadBean eventhead = null;
		// 通过eventhead_new(原单据对象)的原单号在MongoDB中查询被新单据覆盖的原正式单据,回传则从原正式单据中获取参数
		json.put("billno", eventhead_new.getBillsgno());
		eventhead = SpringBeanFactory.getBean("omp.work.event", PopEventServiceImpl.class)
				.doSearchOne(json, PopEventHeadBean.class);
		// 调用回传，作相关的转换
		PopEventHeadBean new_bill = getAnalogBill(eventhead_new, eventhead);
		// Must come after getAnalogBill. That method does not carry over the new bill's detail
		// rows, so they are copied in here before the module-specific generation runs.
		new_bill.setPopeventdetail(eventhead_new.getPopeventdetail());// eventhead_new对象中有新单据的促销明细，取出来使用
		// The result can be null for some module ids, and the rule-detail pass below would then
		// throw.
		new_bill = genBillHeadModel(new_bill, session);
		// 规格明细中规格单号与单号相同时，替换为原单号
		List<PopEventRuleBean> popeventruledet = new_bill.getPopeventruledet();
		if (popeventruledet != null && popeventruledet.size() > 0) {
			List<PopEventRuleBean> popeventruledet_new = new ArrayList<PopEventRuleBean>();
			for (PopEventRuleBean row : popeventruledet) {
				if (!StringUtils.isEmpty(row.getCancelflag()) && row.getCancelflag().equals("Y")) {
					continue;
				}
				// Rule rows that reference this bill's own number are pointed back at the original
				// bill number, so the rule link survives the renumbering.
				if (!StringUtils.isEmpty(row.getPoprulebillno())
						&& !StringUtils.isEmpty(row.getBillno())
						&& row.getPoprulebillno().equals(row.getBillno())) {
					row.setPoprulebillno(eventhead_new.getBillsgno());
				}
				popeventruledet_new.add(row);
			}
			new_bill.setPopeventruledet(popeventruledet_new);
		}
		return new_bill;
	}

	/**
	 * 非要审核的 基于原始单据的 升级单据 处理
	 * 
	 * @param bill
	 *            调用回传方法的当前单据
	 * @param session
	 * @return
	 * @throws Exception
	 */
	public PopEventHeadBean genBillitem(BillAbstractHeadBean bill, ServiceSession session) throws Exception {
		// 通过billno在MongoDB中查询出当前单据
		JSONObject json = new JSONObject();
		json.put("ent_id", bill.getEnt_id());
		json.put("billno", bill.getBillno());
		PopEventHeadBean eventhead_new = SpringBeanFactory.getBean("omp.work.event",
				PopEventServiceImpl.class).doSearchOne(json, PopEventHeadBean.class);

		// 通过eventhead_new的原单号在MongoDB中查询原正式单据,回传则从原正式单据中获取参数
		json.put("billno", eventhead_new.getBillsgno());
		PopEventHeadBean eventhead = SpringBeanFactory.getBean("omp.work.event",
				PopEventServiceImpl.class).doSearchOne(json, PopEventHeadBean.class);

		// 调用回传，作相关的转换
		PopEventHeadBean new_bill = getAnalogBill(eventhead_new, eventhead);
		// The memo records which original bill this one cancels.
		new_bill.setMemo("CANCEL:" + eventhead_new.getBillsgno());
		new_bill.setMktid(eventhead_new.getMktid());
		new_bill.setMktid_name(eventhead_new.getMktid_name());
		// For this module only, the validity window is shifted to cover the remainder of the
		// original bill's period.
		if (eventhead_new.getBillmoduleid().equals("6002290")) {
			// Adds exactly one day in milliseconds to the new bill's end date, so the rebuilt bill
			// starts the day after the new bill ends and runs to the original bill's end date.
			// Example: a new bill ending at 2,000,000,000 ms gives a start of 2,086,400,000 ms.
			// The arithmetic stays within int range (86,400,000).
			new_bill.setSdate(new Date(eventhead_new.getEdate().getTime() + (1 * 24 * 60 * 60 * 1000)));
			new_bill.setEdate(eventhead.getEdate());
		}
		// eventhead_new对象中有新单据的促销明细，取出来使用
		new_bill.setPopeventdetail(eventhead_new.getPopeventdetail());
		// eventhead_new对象中有新单据的适用门店，取出来使用
		new_bill.setBillmktdetail(eventhead_new.getBillmktdetail());
		new_bill = genBillHeadModel(new_bill, session);
		return new_bill;
	}

	/**
	 * 自动生成出主规则的单据，通过客商单生成主规格的单据
	 *
	 * @param bill
	 * @param session
	 * @return
	 * @throws Exception
	 */
	public PopEventHeadBean geteventrule(BillAbstractHeadBean bill, ServiceSession session) throws Exception {
		return this.geteventrule(this.geteventhead(bill, session), session);
	}

	/**
	 * 自动生成出主规则的单据，通过客商单生成主规格的单据
	 *
	 * @param eventhead
	 * @param session
	 * @return
	 * @throws Exception
	 */
	public PopEventHeadBean geteventrule(PopEventHeadBean eventhead, ServiceSession session) throws Exception {
		// The rule list must already be non-null, because no list is created here. A rule row
		// pointing at the bill itself is appended, and its validity and type are copied from the
		// head.
		List<PopEventRuleBean> rules = eventhead.getPopeventruledet();
		PopEventRuleBean eventrule = new PopEventRuleBean();
		eventrule.setBillno(eventhead.getBillno());
		eventrule.setEnt_id(eventhead.getEnt_id());
		eventrule.setPoprulebillno(eventhead.getBillno());// (规格单号)
		eventrule.setPoprulesdate(eventhead.getSdate()); // (规格有效期自)
		eventrule.setPopruleedate(eventhead.getEdate()); // (规格有效期至)
		eventrule.setPoprulemoduleid(eventhead.getBillmoduleid()); // (规则类型)(对应促销主题)

		rules.add(eventrule);
		eventhead.setPopeventruledet(rules);
		return eventhead;
	}

	/**
	 * 生成orp的合营价信息
	 * 
	 * @param bill
	 * @param session
	 * @return
	 * @throws Exception
	 */
	public PopEventHeadBean genHYJbill(BillAbstractHeadBean bill, ServiceSession session) throws Exception {
		return genHYJbill(this.geteventhead(bill, session), session);
	}

	/**
	 * 生成orp的合营价信息
	 * 
	 * @param eventhead
	 * @param session
	 * @return
	 * @throws Exception
	 */
	public PopEventHeadBean genHYJbill(PopEventHeadBean eventhead, ServiceSession session) throws Exception {
		String billno = eventhead.getBillno();
		// Each call takes a fresh unique id for the head key, so repeated calls give different
		// keys.
		List<Long> ids = UniqueID.getUniqueIDArray(1);
		eventhead.setPh_key(ids.get(0));
		// Only bills whose customer type is "ALL" are converted. Everything else returns null. The
		// custtype must be non-null.
		if (eventhead.getCusttype().equals("ALL")) {
			eventhead.setCusttype("HALL");
			for (int i = 0; i < eventhead.getPopeventdetail().size(); i++) {// 如果是合营价，则使用合营价给出价，其余的不管
				// Only rows with setting model "1" and a nonzero joint-operation price that
				// differs from the current discount price are overridden. The comparison with !=
				// is on whatever type the getters return.
				if (eventhead.getPopeventdetail().get(i).getPopsetmodel().equals("1")
						&& eventhead.getPopeventdetail().get(i).getHyj() != eventhead.getPopeventdetail().get(i)
								.getDisprice()
						&& eventhead.getPopeventdetail().get(i).getHyj() != 0) {
					eventhead.getPopeventdetail().get(i).setDisprice(eventhead.getPopeventdetail().get(i).getHyj());
				}
			}
			for (int i = 0; i < eventhead.getPopeventcustdet().size(); i++) {
				// Every customer row is stamped with the head's bill number before custtype "ALL"
				// is remapped to "HALL".
				eventhead.getPopeventcustdet().get(i).setBillno(billno);// 修改所有客商单号，确保单号唯一
				if (eventhead.getPopeventcustdet().get(i).getCusttype().equals("ALL")) {
					eventhead.getPopeventcustdet().get(i).setCusttype("HALL");
				}
			}
			return eventhead;
		} else {
			return null;
		}
	}

	@Override
	@Transactional(propagation = Propagation.REQUIRED)
	public Object doBillCancel(BillAbstractHeadBean bill, ServiceSession session, boolean force) throws Exception {
		// The base cancel runs first and its result is returned unchanged. Any failure in the
		// model steps below is rethrown as a ServiceException, which rolls back the surrounding
		// transaction.
		Object canceldata = super.doBillCancel(bill, session, force);
		FStorageOperations storage = null;
		try {
			// 执行单据取消的模型处理
			PopEventConvertModel model = PopEventConvertModel.createConvertModel(bill.getBillmoduleid());
			model.doCancelModel(bill.getEnt_id(), bill.getBillno());
			// 删除券商品类型关联
			storage = getStorageOperations();
			// Coupon type links are cleaned up only for these three module ids, and only when the
			// bill has a coupon type.
			Criteria criteria = Criteria.where("ent_id").is(bill.getEnt_id()).and("billno").is(bill.getBillno())
					.and("billmoduleid").in(new Object[] { "6002201", "6002206", "6002208" });
			Query query = new Query(criteria);
			PopEventHeadBean head = storage.selectOne(query, PopEventHeadBean.class);
			if (head != null && !StringUtils.isEmpty(head.getZkqtype())) {
				criteria = Criteria.where("ent_id").is(head.getEnt_id()).and("billno").is(head.getBillno())
						.and("type_id").is(head.getZkqtype());
				query = new Query(criteria);
				List<Map<String, Object>> list = storage.select(query, "accnt_coupon");
				if (list != null && list.size() > 0) {
					// The matching rows were read before the delete, so they can be archived
					// afterwards with a shared archive timestamp.
					storage.delete(query, "accnt_coupon");
					Date dt = new Date();
					for (Map<String, Object> map : list) {
						map.put("arc_date", dt);
						storage.insert(map, "accnt_coupon_arc");
					}
				}
			}
			// 修改价格标签为已失效
			criteria = Criteria.where("billid").is(bill.getBillno());
			query = new Query(criteria);
			Update upt = new Update();
			// The cast assumes the storage is the MyBatis implementation. The timestamp comes from
			// the database, so the tags get the database's clock rather than this server's.
			Map<String, Object> map = ((FMybatisTemplate) storage).getSqlSessionTemplate()
					.selectOne("mybatis.sql.select_UNIX_TIMESTAMP");
			long utctime = Long.parseLong(map.get("utctime").toString());
			upt.set("tmdd", utctime);
			// The same query and update are applied to both price tag tables, marking every tag
			// for this bill with status 2022.
			upt.set("nsta", 2022L);
			storage.update(query, upt, PriceTagBean.class);
			//同时修改cp对应的价格标签为已失效
			storage.update(query, upt, ErppricepopdataBean.class);

			// 记录单据操作日志
			JSONObject json = new JSONObject();
			json.put("ent_id", session.getEnt_id());
			json.put("billno", bill.getBillno());
			// Looked up with the session's ent_id rather than the bill's. If nothing is found, the
			// getPh_key call throws, and the throw is wrapped into the cancel error.
			PopEventHeadBean evenhead = SpringBeanFactory.getBean("omp.work.event",
					PopEventServiceImpl.class).doSearchOne(json, PopEventHeadBean.class);
			PopOperLogServiceImpl.getInstance().insertlog(session, bill.getBillno(), "C", "B",
					String.valueOf(evenhead.getPh_key()), null);
		} catch (Exception ex) {
			throw new ServiceException("10000", "[{0}]单据取消模型数据异常:{1}",
					new Object[] { bill.getBillno(), Utils.getLastExceptionMessage(ex) });
		} finally {
			if (storage != null) {
				// The storage handle is always released, even when an exception is thrown above.
				storage.destroy();
			}
		}
		return canceldata;
	}


	/**
	 * Partial delay: collects detail lines from the request and from barcode lookup, sends the
	 * delay to the model service, then stamps the new end date on price tags, terminal data and
	 * detail rows.
	 */
	@Transactional(propagation = Propagation.REQUIRED)
	public ServiceResponse partdelay(ServiceSession session, JSONObject jsonparam) throws Exception {

		if (session == null) {
			return ServiceResponse.buildFailure(session, "50001");
		}

		if (StringUtils.isEmpty(jsonparam)) {
			return ServiceResponse.buildFailure(session, "50003");
		}

		if (StringUtils.isEmpty(jsonparam.get("billno")))
			return ServiceResponse.buildFailure(session, "50000", "{0} {1} is empty", "", "billno");

		if (StringUtils.isEmpty(jsonparam.get("edate")))
			return ServiceResponse.buildFailure(session, "50000", "{0} {1} is empty", "", "edate");

		// 查单头
		JSONObject json_search = new JSONObject();
		json_search.put("ent_id", session.getEnt_id());
		json_search.put("billno", jsonparam.getString("billno"));

		// Fetched through the Spring bean so the search goes through the container-managed
		// instance rather than this reference.
		PopEventServiceImpl eventservice = SpringBeanFactory.getBean("omp.work.event", PopEventServiceImpl.class);

		// The search result is used without a null check, so an unknown billno fails on the next
		// line.
		PopEventHeadBean eventhead = eventservice.doSearchOne(json_search, PopEventHeadBean.class);

		JSONObject param = new JSONObject();
		param.put("billid", eventhead.getBillno());

		Map<String, Object> json_period = new HashMap();
		List<Map<String, Object>> periods = new ArrayList();
		json_period.put("end_date", jsonparam.get("edate"));
		periods.add(json_period);

		param.put("period", periods);

		SimpleDateFormat datefmt = new SimpleDateFormat("yyyy-MM-dd");
		// edate must be yyyy-MM-dd; parse throws on any other form, before anything is written.
		Date edate = datefmt.parse(jsonparam.getString("edate"));

		List<PopEventDetailBean> list = new ArrayList();

		/*
		 * 根据前端传的数据解析商品行号数值
		 */
		JSONArray detlist_eventdetail = null;
		if (!StringUtils.isEmpty(jsonparam.get("eventdetail"))) {
			detlist_eventdetail = jsonparam.getJSONArray("eventdetail");
			if (!StringUtils.isEmpty(detlist_eventdetail)) {
				for (int i = 0; i < detlist_eventdetail.size(); i++) {
					PopEventDetailBean det = StorageUtils
							.parseBeanObject(detlist_eventdetail.getJSONObject(i), PopEventDetailBean.class);
					list.add(det);
				}
			}
		}

		/*
		 * 根据输入国标码 查出商品行号
		 */
		List<Map<String, Object>> detlist_barcode = null;
		if (!StringUtils.isEmpty(jsonparam.get("barcode"))) {
			String barcode = MapUtils.getString(jsonparam, "barcode", "");
			// 国标码
			Map<String, Object> map = new HashMap<String, Object>();

			map.put("ent_id", session.getEnt_id());
			map.put("billno", jsonparam.getString("billno"));
			map.put("popjoinmodel", "Y");
			// popsetmodel is passed as the array {"1","7"} and gbbarcode as the comma-split
			// barcode list, e.g. "690123,690456" becomes two codes; the query restricts lines to
			// those models that are not cancelled.
			map.put("popsetmodel", "1".concat(",").concat("7").split(","));
			map.put("gbbarcode", barcode.split(","));
			map.put("cancelflag", "N");

			detlist_barcode = getStorageOperations(FMybatisTemplate.class).getSqlSessionTemplate()
					.selectList("bill.work.select_popeventdetailbygoodscode", map);

			if (!StringUtils.isEmpty(detlist_barcode)) {
				for (int i = 0; i < detlist_barcode.size(); i++) {
					PopEventDetailBean det = StorageUtils
							.parseBeanObject(new JSONObject(detlist_barcode.get(i)), PopEventDetailBean.class);

					// 查看是否有重复行
					boolean ibrepeat = false;

					// Without request lines there is nothing to collide with, so every barcode row
					// is added as is.
					if (StringUtils.isEmpty(list) || list.size() <= 0) {

					} else {
						JSONArray ppdet = jsonparam.getJSONArray("eventdetail");
						if (!StringUtils.isEmpty(ppdet)) {
							for (int j = 0; j < ppdet.size(); j++) {
								PopEventDetailBean det2 = StorageUtils
										.parseBeanObject(ppdet.getJSONObject(j), PopEventDetailBean.class);
								// Compares ph_key with ==, so the line counts as a duplicate only
								// when the barcode row and the request row carry the same ph_key;
								// a match skips the barcode row so each ph_key is delayed once.
								if (det.getPh_key() == det2.getPh_key()) {
									ibrepeat = true;
								}
							}
						}

						if (ibrepeat) {
							continue;
						}
					}
					list.add(det);
				}
			}
		}

		List<Map<String, Object>> list_items = new ArrayList();

		if (list != null && list.size() > 0) {
			for (PopEventDetailBean det : list) {
				Map<String, Object> row = PopeventdetailToMap(det, eventhead.getBillmoduleid());

				list_items.add(row);
				// One operation log line per delayed detail, keyed by its ph_key.
				PopOperLogServiceImpl.getInstance().insertlog(session, eventhead.getBillno(), "G", "E",
						String.valueOf(det.getPh_key()), MapUtils.getString(jsonparam, "edate", ""),
						MapUtils.getString(jsonparam, "adjdatememo", ""));
			}

			param.put("items", list_items);
		}

		// Stops before the remote call when neither eventdetail nor barcode produced a line.
		if (StringUtils.isEmpty(param.get("items")))
			return ServiceResponse.buildFailure(session, "10000", "没有找到可延期数据，延期失败!");

		// 更新单头
		eventhead.initUpdateMember(session);

		// 部分延期
		doPartDelay(param, session);

		FStorageOperations storage = null;

		try {
			storage = this.getStorageOperations();

			// 取数据库当前时间戳作为tmdd
			Map<String, Object> utcmap = (Map<String, Object>) ((FMybatisTemplate) storage).getSqlSessionTemplate()
					.selectOne("mybatis.sql.select_UNIX_TIMESTAMP");

			// Assumes the query returns one row with a utctime column; a missing row or column
			// throws here, after the remote delay has already been sent.
			long utctime = Long.parseLong(utcmap.get("utctime").toString());

			// 更新价签和终端数据
			if (list.size() > 0) {
				for (PopEventDetailBean det : list) {

					Criteria criteria = Criteria.where("ent_id").is(session.getEnt_id()).and("billid")
							.is(eventhead.getBillno());
					Criteria criteria_eventdetail = Criteria.where("ent_id").is(session.getEnt_id()).and("billno")
							.is(eventhead.getBillno());

					// evt_id is stored as text in the price-tag collections, while ph_key is
					// matched with its own type on the detail, hence the String.valueOf only here.
					criteria.and("evt_id").is(String.valueOf(det.getPh_key()));
					criteria_eventdetail.and("ph_key").is(det.getPh_key());

					Query query = new Query(criteria);
					Update upt = new Update();
					upt.set("tmdd", utctime);
					upt.set("end_date", edate);

					// The same query and update go to both PriceTagBean and ErppricepopdataBean,
					// so both end up with the same end_date and tmdd.
					storage.update(query, upt, PriceTagBean.class);

					storage.update(query, upt, ErppricepopdataBean.class);

					// 更新单身newend_date
					query = new Query(criteria_eventdetail);
					upt = new Update();
					// The detail keeps its own end date untouched; the new date goes to
					// newend_date.
					upt.set("ph_timestamp", new Date());
					upt.set("newend_date", edate);

					storage.update(query, upt, PopEventDetailBean.class);

				}
			}
		} finally {
			if (storage != null) {
				// The storage handle is released even when an update throws.
				storage.destroy();
			}
		}

		JSONObject json_operlog = new JSONObject();
		json_operlog.put("key", "partdelay");
		json_operlog.put("billno", jsonparam.getString("billno"));
		json_operlog.put("billmoduleid", eventhead.getBillmoduleid());
		json_operlog.put("edate", jsonparam.get("edate"));
		json_operlog.put("items", param.get("items"));
		json_operlog.put("adjdatememo", jsonparam.get("adjdatememo"));

		// 记录日志
		writeoperlog(session, json_operlog);

		JSONObject json = new JSONObject();
		json.put("msg", "[" + jsonparam.get("billno") + "] 单据部分延期成功!");

		return ServiceResponse.buildSuccess(json);

	}

	/**
	 * 拼码方式
	 * 
	 * @param det
	 * @param billmoduleid
	 * @return
	 */
	public Map<String, Object> PopeventdetailToMap(PopEventDetailBean det, String billmoduleid) {

		// itemscope starts empty and is filled by getDetailCodeMode, so it must be read only after
		// that call.
		EvtScopeItemBean itemscope = new EvtScopeItemBean();
		PopEventConvertModel model = PopEventConvertModel.createConvertModel(billmoduleid);
		String codemode = model.getDetailCodeMode(det, itemscope, billmoduleid);

		Map<String, Object> row = new HashMap<String, Object>();

		// Each of the ten positions in codemode enables one scope field, left to right: tag_code5,
		// tag_code4, tag_code3, org_code, tag_code1, cate_code, brand_code, gz_code, counter_code,
		// goods_code. For "0000000001" only goods_code is copied. Any other length leaves the row
		// empty.
		if (!StringUtils.isEmpty(codemode) && codemode.length() == 10) {
			row.put("codemode", codemode);

			if (codemode.substring(0, 1).equals("1")) {
				if (!StringUtils.isEmpty(itemscope.getTag_code5())) {
					row.put("tag_code5", itemscope.getTag_code5());
				}
			}

			if (codemode.substring(1, 2).equals("1")) {
				if (!StringUtils.isEmpty(itemscope.getTag_code4())) {
					row.put("tag_code4", itemscope.getTag_code4());
				}
			}

			if (codemode.substring(2, 3).equals("1")) {
				if (!StringUtils.isEmpty(itemscope.getTag_code3())) {
					row.put("tag_code3", itemscope.getTag_code3());
				}
			}

			if (codemode.substring(3, 4).equals("1")) {
				if (!StringUtils.isEmpty(itemscope.getOrg_code())) {
					row.put("org_code", itemscope.getOrg_code());
				}
			}

			if (codemode.substring(4, 5).equals("1")) {
				if (!StringUtils.isEmpty(itemscope.getTag_code1())) {
					row.put("tag_code1", itemscope.getTag_code1());
				}
			}

			if (codemode.substring(5, 6).equals("1")) {
				if (!StringUtils.isEmpty(itemscope.getCate_code())) {
					row.put("cate_code", itemscope.getCate_code());
				}
			}

			if (codemode.substring(6, 7).equals("1")) {
				if (!StringUtils.isEmpty(itemscope.getBrand_code())) {
					row.put("brand_code", itemscope.getBrand_code());
				}
			}

			if (codemode.substring(7, 8).equals("1")) {
				if (!StringUtils.isEmpty(itemscope.getGz_code())) {
					row.put("gz_code", itemscope.getGz_code());
				}
			}

			if (codemode.substring(8, 9).equals("1")) {
				if (!StringUtils.isEmpty(itemscope.getCounter_code())) {
					row.put("counter_code", itemscope.getCounter_code());
				}
			}

			if (codemode.substring(9, 10).equals("1")) {
				if (!StringUtils.isEmpty(itemscope.getGoods_code())) {
					row.put("goods_code", itemscope.getGoods_code());
				}
			}

		}

		return row;
	}

	/**
	 * 部分延期，调用服务 model.popmodel.delaymodelsingle
	 * 
	 * @param param
	 * @param session
	 * @return
	 * @throws Exception
	 */
	@Transactional
	public ServiceResponse doPartDelay(JSONObject param, ServiceSession session) throws Exception {

		// The remote service receives billid, a single-entry period holding end_date, and the
		// items built from codemode.
		String modethod = "model.popmodel.delaymodelsingle";

		// The response is returned unchanged; partdelay does not inspect it.
		return RestClientUtils.getRestUtils().sendRequest(session, modethod, param.toJSONString());
	}

	@Override
	@Transactional(propagation = Propagation.REQUIRED)
	public ServiceResponse partcancel(ServiceSession session, JSONObject jsonparam) throws Exception {

		if (session == null) {
			return ServiceResponse.buildFailure(session, "50001");
		}

		if (StringUtils.isEmpty(jsonparam)) {
			return ServiceResponse.buildFailure(session, "50003");
		}

		if (StringUtils.isEmpty(jsonparam.get("billno")))
			return ServiceResponse.buildFailure(session, "50000", "{0} {1} is empty", "", "billno");

		int canceltypeNum = 0;

		PopEventHeadBean bean = StorageUtils.parseBeanObject(jsonparam, PopEventHeadBean.class);

		// 处理单身行
		if (jsonparam.containsKey("popeventdetail")) {
			List<PopEventDetailBean> list = new ArrayList();
			PopEventDetailBean det = null;

			JSONArray ppdet = jsonparam.getJSONArray("popeventdetail");
			if (ppdet != null) {
				for (int i = 0; i < ppdet.size(); i++) {
					det = StorageUtils.parseBeanObject(ppdet.getJSONObject(i),
							PopEventDetailBean.class);

					list.add(det);

				}
			}

			bean.setPopeventdetail(list);

		}

		/*
		 * 根据输入国标码 查出商品行号
		 */
		if (!StringUtils.isEmpty(jsonparam.get("barcode"))) {
			String barcode = MapUtils.getString(jsonparam, "barcode", "");
			// 国标码
			Map<String, Object> map = new HashMap<String, Object>();

			map.put("ent_id", session.getEnt_id());
			map.put("billno", jsonparam.getString("billno"));
			map.put("popjoinmodel", "Y");
			map.put("popsetmodel", "1".concat(",").concat("7").split(","));
			map.put("gbbarcode", barcode.split(","));
			map.put("cancelflag", "N");

			List<Map<String, Object>> detlist = getStorageOperations(FMybatisTemplate.class)
					.getSqlSessionTemplate().selectList("bill.work.select_popeventdetailbygoodscode", map);

			List<PopEventDetailBean> list = new ArrayList();

			for (int i = 0; i < detlist.size(); i++) {
				PopEventDetailBean det = StorageUtils
						.parseBeanObject(new JSONObject(detlist.get(i)), PopEventDetailBean.class);

				// 查看是否有重复行
				boolean ibrepeat = false;

				// With no popeventdetail in the request, every barcode row is kept.
				if (StringUtils.isEmpty(jsonparam.get("popeventdetail"))) {

				} else {
					JSONArray ppdet = jsonparam.getJSONArray("popeventdetail");
					for (int j = 0; j < ppdet.size(); j++) {
						PopEventDetailBean det2 = StorageUtils.parseBeanObject(ppdet.getJSONObject(j),
								PopEventDetailBean.class);
						if (det.getPh_key() == det2.getPh_key()) {
							ibrepeat = true;
						}
					}

					if (ibrepeat) {
						continue;
					}
				}
				list.add(det);
			}

			if (list != null && list.size() > 0) {
				// Appends to the detail list parsed from popeventdetail when it has entries;
				// otherwise the barcode rows become the list.
				if (bean.getPopeventdetail().size() > 0) {
					List<PopEventDetailBean> list2 = bean.getPopeventdetail();
					list2.addAll(list);
					bean.setPopeventdetail(list2);
				} else {
					bean.setPopeventdetail(list);
				}

			}
		}

		// Detail lines from either source count together as one cancel scope.
		if (!StringUtils.isEmpty(bean.getPopeventdetail()) && bean.getPopeventdetail().size() > 0)
			canceltypeNum++;

		// 处理营销小程序配置行
		if (jsonparam.containsKey("billmktdetail")) {
			List<BillMktBean> list = new ArrayList();
			BillMktBean det = null;

			JSONArray ppdet = jsonparam.getJSONArray("billmktdetail");
			if (ppdet != null) {
				for (int i = 0; i < ppdet.size(); i++) {
					det = StorageUtils.parseBeanObject(ppdet.getJSONObject(i), BillMktBean.class);

					// Every config row sent for a partial cancel is flagged cancelled before it is
					// saved.
					det.setCancelflag("Y");

					list.add(det);

				}
			}
			bean.setBillmktdetail(list);

			if (list.size() > 0)
				canceltypeNum++;
		}

		// 处理营销渠道配置行
		if (jsonparam.containsKey("billchanneldetail")) {
			List<BillChannelBean> list = new ArrayList();
			BillChannelBean det = null;

			JSONArray ppdet = jsonparam.getJSONArray("billchanneldetail");
			if (ppdet != null) {
				for (int i = 0; i < ppdet.size(); i++) {
					det = StorageUtils.parseBeanObject(ppdet.getJSONObject(i), BillChannelBean.class);

					det.setCancelflag("Y");

					list.add(det);

				}
			}
			bean.setBillchanneldetail(list);

			if (list.size() > 0)
				canceltypeNum++;
		}

		// 处理会员限制配置
		if (jsonparam.containsKey("popeventcustdet")) {
			List<PopEventCustBean> list = new ArrayList();
			PopEventCustBean det = null;

			JSONArray ppdet = jsonparam.getJSONArray("popeventcustdet");
			if (ppdet != null) {
				for (int i = 0; i < ppdet.size(); i++) {
					det = StorageUtils.parseBeanObject(ppdet.getJSONObject(i), PopEventCustBean.class);

					det.setCancelflag("Y");

					list.add(det);

				}
			}
			bean.setPopeventcustdet(list);

			if (list.size() > 0) {
				canceltypeNum++;
			}
		}

		// 处理限制日期配置
		if (jsonparam.containsKey("popeventdatedet")) {
			List<PopEventDateBean> list = new ArrayList();
			PopEventDateBean det = null;

			JSONArray ppdet = jsonparam.getJSONArray("popeventdatedet");
			if (ppdet != null) {
				for (int i = 0; i < ppdet.size(); i++) {
					det = StorageUtils.parseBeanObject(ppdet.getJSONObject(i), PopEventDateBean.class);

					det.setCancelflag("Y");

					list.add(det);

				}
			}
			bean.setPopeventdatedet(list);

			if (list.size() > 0)
				canceltypeNum++;
		}

		// 处理适用规则配置
		if (jsonparam.containsKey("popeventruledet")) {
			List<PopEventRuleBean> list = new ArrayList();
			PopEventRuleBean det = null;

			JSONArray ppdet = jsonparam.getJSONArray("popeventruledet");
			if (ppdet != null) {
				for (int i = 0; i < ppdet.size(); i++) {
					det = StorageUtils.parseBeanObject(ppdet.getJSONObject(i), PopEventRuleBean.class);

					det.setCancelflag("Y");

					list.add(det);

				}
			}
			bean.setPopeventruledet(list);

			if (list.size() > 0)
				canceltypeNum++;
		}

		// Only one scope may be cancelled per call: details, mini-program config, channels,
		// members, dates or rules. Sending two non-empty lists, e.g. details and channels, is
		// rejected before anything changes.
		if (canceltypeNum > 1) {
			return ServiceResponse.buildFailure(session, "50000", "本次取消只允许选择一种范围！");
		}

		// 更新单头
		bean.initUpdateMember(session);

		doPartCancel(bean, session);

		// The log carries the whole bean, including every list flagged for cancellation.
		JSONObject json_operlog = Utils.toNormalJSONObject(bean);
		json_operlog.put("billno", bean.getBillno());
		json_operlog.put("billmoduleid", bean.getBillmoduleid());
		json_operlog.put("key", "partcancel");

		// 记录日志
		writeoperlog(session, json_operlog);

		JSONObject json = new JSONObject();
		json.put("msg", "[" + jsonparam.get("billno") + "] 单据部分取消成功!");

		return ServiceResponse.buildSuccess(json);

	}




	@Transactional(propagation = Propagation.REQUIRED)
	@Override
	public void doPartCancel(PopEventHeadBean bill, ServiceSession session) throws Exception {
		
		//原单
		BillAbstractHeadBean oribill = this.checkBillStatus(bill);
		
		//判断是否已取消
		if("C".equalsIgnoreCase(oribill.getBillstatus())) {
			
			throw new ServiceException("10000", "[{0}]单据已取消,不能重复取消!", new Object[] { oribill.getBillno() });
		}
		
		//必须已审核过的单据
		if(!"Y".equalsIgnoreCase(oribill.getBillstatus())) {
			
			throw new ServiceException("10000", "[{0}]单据不是已审核单据,不能取消!", new Object[] { oribill.getBillno() });
		}

		FStorageOperations storage = null;
		try {
		
			storage = getStorageOperations();
			//锁单修改时间戳
			boolean updatestatus = false;
			// The head update writes the caller's ph_timestamp and the canceller fields before any
			// line is touched; billstatus itself is not changed here, so the bill stays "Y" after
			// a partial cancel.
			Criteria criteria = Criteria.where("ent_id").is(bill.getEnt_id()).and("billno").is(bill.getBillno());
			Query query = new Query(criteria);
			Update upt = new Update();
			upt.set("ph_timestamp", bill.getPh_timestamp());
			upt.set("canceler",bill.getLastmodby());
			upt.set("canceler_name",bill.getLastmodby_name());
			upt.set("canceldate",new Date());
			upt.set("lastmodby",bill.getLastmodby());
			upt.set("lastmodby_name",bill.getLastmodby_name());
			storage.update(query, upt, PopEventHeadBean.class);
			
			//当前utc时间
			Map<String,Object> maptime = (Map<String,Object>)((FMybatisTemplate)storage)
											.getSqlSessionTemplate()
											.selectOne("mybatis.sql.select_UNIX_TIMESTAMP");
			long utctime = Long.parseLong(maptime.get("utctime").toString());

			//开始取消细单
			if(bill.getPopeventdetail() != null && bill.getPopeventdetail().size() >  0) {
				
				for(PopEventDetailBean det : bill.getPopeventdetail()) {
					
					//回写更改是否取消flag
					criteria = Criteria.where("ent_id").is(bill.getEnt_id())
							.and("billno").is(bill.getBillno())
							.and("ph_key").is(det.getPh_key());
					query = new Query(criteria);
					upt = new Update();
					upt.set("cancelflag", "Y");
					storage.update(query, upt, PopEventDetailBean.class);
					
					//设置取消标志
					det.setCancelflag("Y");

					//取消促销时,将对应的券在正式表和归档表之间转移
					if (("6002201".equals(oribill.getBillmoduleid()) || "6002206".equals(oribill.getBillmoduleid())
									|| "6002208".equals(oribill.getBillmoduleid())) && !StringUtils.isEmpty(det.getZkqno())) {
						PopEventHeadBean head = (PopEventHeadBean) oribill;
						
						if (!StringUtils.isEmpty(head.getZkqtype())) {
							
							//已取消 -> 归档; 否则从归档表恢复
							String srctable = "accnt_coupon";
							String arctable = "accnt_coupon_arc";
							// The detail's cancelflag was set to "Y" just above, so this branch is
							// never taken here; the coupons always move from accnt_coupon to
							// accnt_coupon_arc.
							if (!"Y".equalsIgnoreCase(det.getCancelflag())) {
								srctable = "accnt_coupon_arc";
								arctable = "accnt_coupon";
							} 
							criteria = Criteria.where("ent_id").is(head.getEnt_id()).and("billno").is(head.getBillno())
									.and("type_id").is(head.getZkqtype()).and("accnt_no").is(det.getZkqno());
							query = new Query(criteria);
							// Rows are read before deletion so they can be reinserted into the
							// target table; if none match, nothing is deleted or inserted.
							List<Map<String, Object>> list = storage.select(query, srctable);
							if (list != null && list.size() > 0) {

								//从源表删除
								storage.delete(query, srctable);
								
								//插入到目标表
								Date dt = new Date();
								for (Map<String, Object> map : list) {
									
									// Rows going into the archive get an archive date; rows
									// restored to the live table lose both archive columns so they
									// match its shape.
									if (arctable.equalsIgnoreCase("accnt_coupon_arc")) {
										
										map.put("arc_date", dt);
									} else {
										
										map.remove("arc_date");
										map.remove("arc_cid");
									}
									storage.insert(map, arctable);
								}
							}
						}
					}
					
					//修改对应得促销元素状态
					criteria = Criteria.where("ent_id").is(bill.getEnt_id())
							.and("billid").is(bill.getBillno());
					//正对不同的表或者 字段不同的子表获取查询条件
					criteria = this.getCriteriaByItem(criteria, det, bill.getBillmoduleid());
					query = new Query(criteria);
					upt = new Update();
					// Status 2022 marks a cancelled promotion element and 2021 an active one;
					// detail lines are always forced to "Y" above, so here the value is always
					// 2022.
					upt.set("nsta", "Y".equalsIgnoreCase(det.getCancelflag())?2022L:2021L);
					upt.set("tmdd", utctime);
					storage.update(query, upt, EvtScopeItemBean.class);
					 
					// Unlike the status update just above, this check is case-sensitive; with the
					// flag forced to "Y" above, price tags and ERP price data for this event are
					// always set to 2022.
					if ("Y".equals(det.getCancelflag())) {
						criteria = Criteria.where("ent_id").is(bill.getEnt_id()).and("billid").is(bill.getBillno())
								.and("evt_id").is(String.valueOf(det.getPh_key()));
						query = new Query(criteria);
						upt = new Update();
						upt.set("nsta", 2022L);
						upt.set("tmdd", utctime);
						storage.update(query, upt, PriceTagBean.class);
						storage.update(query, upt, ErppricepopdataBean.class);
					}
					
					updatestatus = true;
					
					//插入促销操作日志
					PopOperLogServiceImpl.getInstance().insertlog(session, bill.getBillno(), "C", "E", String.valueOf(det.getPh_key()), null);
				}
			}
			//修改rule
			if(bill.getPopeventruledet() != null && bill.getPopeventruledet().size() > 0) {

				for(PopEventRuleBean det : bill.getPopeventruledet()) {
					
					//修改flag
					criteria = Criteria.where("ent_id").is(bill.getEnt_id())
							.and("billno").is(bill.getBillno())
							.and("ph_key").is(det.getPh_key());
					query = new Query(criteria);
					upt = new Update();
					// Rule, pay, customer, date, market and channel lines take cancelflag from the
					// incoming bill rather than forcing "Y", so a line sent with another flag is
					// written back as 2021 (active).
					upt.set("cancelflag", det.getCancelflag());
					storage.update(query, upt, PopEventRuleBean.class);
					
					//修改对应得促销元素状态
					criteria = Criteria.where("ent_id").is(bill.getEnt_id())
							.and("billid").is(bill.getBillno())
							.and("pid").is(det.getPoprulebillno());
					query = new Query(criteria);
					upt = new Update();
					upt.set("nsta", "Y".equalsIgnoreCase(det.getCancelflag())?2022L:2021L);
					storage.update(query, upt, EvtPolicyBean.class);
					
					criteria = Criteria.where("ent_id").is(bill.getEnt_id())
							.and("billid").is(bill.getBillno())
							.and("policy_id").is(det.getPoprulebillno());
					query = new Query(criteria);
					upt = new Update();
					upt.set("nsta", "Y".equalsIgnoreCase(det.getCancelflag())?2022L:2021L);
					storage.update(query, upt, EvtScopeItemBean.class);

					updatestatus = true;
					
					//插入促销操作日志
					PopOperLogServiceImpl.getInstance().insertlog(session, bill.getBillno(), "C", "R", String.valueOf(det.getPh_key()), null);
				}
			}
			//修改pay
			if(bill.getPopeventpaydet() != null && bill.getPopeventpaydet().size() > 0) {
				
				for(PopEventPayBean det : bill.getPopeventpaydet()) {
					
					//修改flag
					criteria = Criteria.where("ent_id").is(bill.getEnt_id())
							.and("billno").is(bill.getBillno())
							.and("ph_key").is(det.getPh_key());
					query = new Query(criteria);
					upt = new Update();
					upt.set("cancelflag", det.getCancelflag());
					storage.update(query, upt, PopEventPayBean.class);
					
					//修改对应得促销元素状态
					criteria = Criteria.where("ent_id").is(bill.getEnt_id())
							.and("billid").is(bill.getBillno())
							.and("pay_code").is(det.getPaycode());
					query = new Query(criteria);
					upt = new Update();
					upt.set("nsta", "Y".equalsIgnoreCase(det.getCancelflag())?2022L:2021L);
					storage.update(query, upt, EvtScopePayBean.class);
					
					criteria = Criteria.where("ent_id").is(bill.getEnt_id())
							.and("billid").is(bill.getBillno())
							.and("cstr3").is(det.getPaycode());
					query = new Query(criteria);
					upt = new Update();
					upt.set("nsta", "Y".equalsIgnoreCase(det.getCancelflag())?2022L:2021L);
					storage.update(query, upt, EvtScopeItemBean.class);

					updatestatus = true;
					
					//插入促销操作日志
					PopOperLogServiceImpl.getInstance().insertlog(session, bill.getBillno(), "C", "P", String.valueOf(det.getPh_key()), null);
				}
			}
			//修改customer
			if(bill.getPopeventcustdet() != null && bill.getPopeventcustdet().size() > 0) {
				
				for(PopEventCustBean det : bill.getPopeventcustdet()) {
					
					//修改flag
					criteria = Criteria.where("ent_id").is(bill.getEnt_id())
							.and("billno").is(bill.getBillno())
							.and("ph_key").is(det.getPh_key());
					query = new Query(criteria);
					upt = new Update();
					upt.set("cancelflag", det.getCancelflag());
					storage.update(query, upt, PopEventCustBean.class);

					//修改对应得促销元素状态
					criteria = Criteria.where("ent_id").is(bill.getEnt_id())
							.and("billid").is(bill.getBillno())
							.and("cons_rak").is(det.getCusttype());
					// Tag "G" means custtype holds a customer group; any other tag matches it
					// against cons_rak instead.
					if ("G".equals(det.getTags())) {
						criteria = Criteria.where("ent_id").is(bill.getEnt_id())
								.and("billid").is(bill.getBillno())
								.and("cons_grp").is(det.getCusttype());
					}
					query = new Query(criteria);
					upt = new Update();
					upt.set("nsta", "Y".equalsIgnoreCase(det.getCancelflag())?2022L:2021L);
					storage.update(query, upt, EvtScopeConsBean.class);

					updatestatus = true;
					
					//插入促销操作日志
					PopOperLogServiceImpl.getInstance().insertlog(session, bill.getBillno(), "C", "M", String.valueOf(det.getPh_key()), null);
				}
			}
			//修改date
			if(bill.getPopeventdatedet() != null && bill.getPopeventdatedet().size() > 0) {
				
				for(PopEventDateBean det : bill.getPopeventdatedet()) {
					
					//修改flag
					criteria = Criteria.where("ent_id").is(bill.getEnt_id())
							.and("billno").is(bill.getBillno())
							.and("ph_key").is(det.getPh_key());
					query = new Query(criteria);
					upt = new Update();
					upt.set("cancelflag", det.getCancelflag());
					storage.update(query, upt, PopEventDateBean.class);
					
					//修改对应得促销元素状态
					criteria = Criteria.where("ent_id").is(bill.getEnt_id())
							.and("billid").is(bill.getBillno())
							.and("sta_time").is(det.getPopstime())
							.and("end_time").is(det.getPopetime());
					query = new Query(criteria);
					upt = new Update();
					upt.set("nsta", "Y".equalsIgnoreCase(det.getCancelflag())?2022L:2021L);
					storage.update(query, upt, EvtScopeItemBean.class);

					updatestatus = true;
					
					//插入促销操作日志
					PopOperLogServiceImpl.getInstance().insertlog(session, bill.getBillno(), "C", "D", String.valueOf(det.getPh_key()), null);
				}
			}
			//修改mkt
			if(bill.getBillmktdetail() != null && bill.getBillmktdetail().size() > 0) {
				
				for(BillMktBean det : bill.getBillmktdetail()) {
					
					//修改flag
					criteria = Criteria.where("ent_id").is(bill.getEnt_id())
							.and("billno").is(bill.getBillno())
							.and("ph_key").is(det.getPh_key());
					query = new Query(criteria);
					upt = new Update();
					upt.set("cancelflag", det.getCancelflag());
					storage.update(query, upt, BillMktBean.class);
					
					//修改对应得促销元素状态
					criteria = Criteria.where("ent_id").is(bill.getEnt_id())
							.and("billid").is(bill.getBillno())
							.and("org_code").is(det.getMktid());
					query = new Query(criteria);
					upt = new Update();
					upt.set("nsta", "Y".equalsIgnoreCase(det.getCancelflag())?2022L:2021L);
					storage.update(query, upt, EvtScopeOrgBean.class);

					criteria = Criteria.where("ent_id").is(bill.getEnt_id())
							.and("billid").is(bill.getBillno())
							.and("org_code").is(det.getMktid());
					query = new Query(criteria);
					upt = new Update();
					// Price tags and ERP price data for the market are set to 2022 whatever the
					// line's cancelflag is, unlike the scope-org update above, which follows the
					// flag.
					upt.set("nsta", 2022L);
					upt.set("tmdd", utctime);
					storage.update(query, upt, PriceTagBean.class);
					storage.update(query, upt, ErppricepopdataBean.class);
					updatestatus = true;
					
					//插入促销操作日志
					PopOperLogServiceImpl.getInstance().insertlog(session, bill.getBillno(), "C", "S", String.valueOf(det.getPh_key()), null);
				}
			}
			//修改chn
			if(bill.getBillchanneldetail() != null && bill.getBillchanneldetail().size() > 0) {
				
				for(BillChannelBean det : bill.getBillchanneldetail()) {
					
					//修改flag
					criteria = Criteria.where("ent_id").is(bill.getEnt_id())
							.and("billno").is(bill.getBillno())
							.and("ph_key").is(det.getPh_key());
					query = new Query(criteria);
					upt = new Update();
					upt.set("cancelflag", det.getCancelflag());
					storage.update(query, upt, BillChannelBean.class);

					//修改对应得促销元素状态
					criteria = Criteria.where("ent_id").is(bill.getEnt_id())
							.and("billid").is(bill.getBillno())
							.and("chl_code").is(det.getChid());
					query = new Query(criteria);
					upt = new Update();
					upt.set("nsta", "Y".equalsIgnoreCase(det.getCancelflag())?2022L:2021L);
					storage.update(query, upt, EvtScopeOrgBean.class);

					criteria = Criteria.where("ent_id").is(bill.getEnt_id())
							.and("billid").is(bill.getBillno())
							.and("chl_code").is(det.getChid());
					query = new Query(criteria);
					upt = new Update();
					// As for markets, the channel's price tags and ERP price data are always set
					// to cancelled (2022), independent of the line's cancelflag.
					upt.set("nsta", 2022L);
					upt.set("tmdd", utctime);
					storage.update(query, upt, PriceTagBean.class);
					storage.update(query, upt, ErppricepopdataBean.class);
					
					updatestatus = true;
					
					//插入促销操作日志
					PopOperLogServiceImpl.getInstance().insertlog(session, bill.getBillno(), "C", "C", String.valueOf(det.getPh_key()), null);
				}
			}
			
			// The main event's tmdd is bumped only when at least one line of any kind was
			// processed; an empty bill leaves it alone.
			if(updatestatus) {
				//更新主单时间戳
				criteria = Criteria.where("ent_id").is(bill.getEnt_id())
						.and("billid").is(bill.getBillno());
				query = new Query(criteria);
				upt = new Update();
				upt.set("tmdd", utctime);
				storage.update(query, upt, EvtMainBean.class);
			}
		} finally {
			
			if (storage != null) {
				
				storage.destroy();
			}
		}
	}
	
	


	/**写入单据操作日志*/
	public void writeoperlog(ServiceSession session, JSONObject json) throws Exception {
		JSONArray array = new JSONArray();
		JSONObject operlog = new JSONObject();
		String billmoduleid = MapUtils.getString(json, "billmoduleid", "");
		String billno = MapUtils.getString(json, "billno", "");
		String opertype = "";
		if(MapUtils.getString(json, "key", "").equals("partdelay")) {
			//部分延期
			opertype = "部分延期";
			String edate = MapUtils.getString(json, "edate", "");
			String adjdatememo = MapUtils.getString(json, "adjdatememo", "");
			
			if(!StringUtils.isEmpty(json.get("items"))) {
				List<Map<String, Object>> items = (List<Map<String, Object>>) json.get("items");
				if(items.size() > 0) {
					String barcode = "";
					String item_code = "";
					for (Map<String, Object> row : items) {
						if(!StringUtils.isEmpty(row.get("codemode"))) {
							// The default of ten zeros is never used because the branch only runs
							// when codemode is non-empty, so a codemode shorter than ten
							// characters reaches charAt(9) and throws
							// StringIndexOutOfBoundsException.
							String codemode = MapUtils.getString(row, "codemode", "0000000000") ;
							
							if(codemode.charAt(0) == '1') {
								barcode += MapUtils.getString(row, "tag_code5", "").concat(",");
								// Barcodes are flushed to their own log row once barcode text plus
								// the delay reason passes 120 characters, so each memo stays
								// bounded. The check runs after appending, so one row can exceed
								// 120 by the last code added.
								if((barcode.length()+adjdatememo.length()) > 120) {
									// Rows are cloned from the shared empty operlog object so each
									// memo is held in its own object in the array.
									JSONObject operlog_row = operlog.clone();
									operlog_row.put("memo", "部分延期,延期至:".concat(edate)
											.concat(",延期原因:").concat(adjdatememo)
											.concat(",商品条码:").concat(barcode.substring(0, barcode.length()-1)));
									array.add(operlog_row);
									barcode = "";
								}
							}
							// Position 9 of codemode selects the goods-code scope and position 0
							// the barcode scope; both can be set, so one row may feed both lists.
							if(codemode.charAt(9) == '1') {
								item_code += MapUtils.getString(row, "goods_code", "").concat(",");
								if((item_code.length()+adjdatememo.length()) > 120) {
									JSONObject operlog_row = operlog.clone();
									operlog_row.put("memo", "部分延期,延期至:".concat(edate)
											.concat(",延期原因:").concat(adjdatememo)
											.concat(",商品编码:").concat(item_code.substring(0, item_code.length()-1)));
									array.add(operlog_row);
									item_code = "";
								}
							}
							// Rows with neither barcode nor goods-code scope are combination
							// scopes and get one log row each, listing only the non-empty
							// supplier, counter group, category and brand fields.
							if(codemode.charAt(0) != '1' && codemode.charAt(9) != '1') {
								String memo = "部分延期，延期至:".concat(edate)
										.concat(",延期原因:").concat(adjdatememo)
										.concat(",组合范围:")
										.concat(StringUtils.isEmpty(row.get("tag_code1")) ? "" : "供应商[".concat(row.get("tag_code1").toString()).concat("],"))
										.concat(StringUtils.isEmpty(row.get("gz_code")) ? "" : "柜组[".concat(row.get("gz_code").toString()).concat("],"))
										.concat(StringUtils.isEmpty(row.get("cate_code")) ? "" : "品类[".concat(row.get("cate_code").toString()).concat("],"))
										.concat(StringUtils.isEmpty(row.get("brand_code")) ? "" : "品牌[".concat(row.get("brand_code").toString()).concat("],"));
								// Removes the last character, which is the comma after the last
								// listed field, or the colon after "组合范围" when every field is
								// empty.
								memo = memo.substring(0, memo.length()-1);
								JSONObject operlog_row = operlog.clone();
								operlog_row.put("memo", memo);
								array.add(operlog_row);
							}
						}
					}
					// Writes whatever barcodes are left below the length threshold after the loop,
					// so no collected code is lost.
					if(!barcode.equals("")) {
						JSONObject operlog_row = operlog.clone();
						operlog_row.put("memo", "部分延期，延期至:".concat(edate)
								.concat(",延期原因:").concat(adjdatememo)
								.concat(",商品条码:").concat(barcode.substring(0, barcode.length()-1)));
						array.add(operlog_row);
						barcode = "";
					}
					if(!item_code.equals("")) {
						JSONObject operlog_row = operlog.clone();
						operlog_row.put("memo", "部分延期，延期至:".concat(edate)
								.concat(",延期原因:").concat(adjdatememo)
								.concat(",商品编码:").concat(item_code.substring(0, item_code.length()-1)));
						array.add(operlog_row);
						item_code = "";
					}
				}
			}
		}else if(MapUtils.getString(json, "key", "").equals("partcancel")) {
			//部分取消
			opertype = "部分取消";
			if(!StringUtils.isEmpty(json.get("popeventdetail"))) {
				JSONArray popeventdetail = json.getJSONArray("popeventdetail");
				String barcode = "";
				String item_code = "";
				for (Object row : popeventdetail) {
					JSONObject json_row = (JSONObject) row;
					if(!StringUtils.isEmpty(json_row.get("popsetmodel"))) {
						String setmodel = MapUtils.getString(json_row, "popsetmodel", "");
						// popsetmodel "7" collects barcodes, "1" collects goods ids and "2" writes
						// one combination-scope row per detail; other values are not logged.
						if(setmodel.equals("7")) {
							barcode += MapUtils.getString(json_row, "gbbarcode", "").concat(",");
							// Partial cancel uses a 130-character threshold on the code list
							// alone, since no reason text is part of this memo.
							if(barcode.length() > 130) {
								JSONObject operlog_row = operlog.clone();
								operlog_row.put("memo", "部分取消,商品条码:"
										.concat(barcode.substring(0, barcode.length()-1)));
								array.add(operlog_row);
								barcode = "";
							}
						}
						if(setmodel.equals("1")) {
							item_code += MapUtils.getString(json_row, "gbid", "").concat(",");
							if(item_code.length() > 130) {
								JSONObject operlog_row = operlog.clone();
								operlog_row.put("memo", "部分取消,商品编码:"
										.concat(item_code.substring(0, item_code.length()-1)));
								array.add(operlog_row);
								item_code = "";
							}
						}
						if(setmodel.equals("2")) {
							String memo = "部分取消,组合范围:"
									.concat(StringUtils.isEmpty(json_row.get("combcode")) ? "" : "组合码[".concat(json_row.get("combcode").toString()).concat("],"))
									.concat(StringUtils.isEmpty(json_row.get("supid")) ? "" : "供应商[".concat(json_row.get("supid").toString()).concat("],"))
									.concat(StringUtils.isEmpty(json_row.get("mfid")) ? "" : "柜组[".concat(json_row.get("mfid").toString()).concat("],"))
									.concat(StringUtils.isEmpty(json_row.get("catcode")) ? "" : "品类[".concat(json_row.get("catcode").toString()).concat("],"))
									.concat(StringUtils.isEmpty(json_row.get("ppcode")) ? "" : "品牌[".concat(json_row.get("ppcode").toString()).concat("],"));
							memo = memo.substring(0, memo.length()-1);
							JSONObject operlog_row = operlog.clone();
							operlog_row.put("memo", memo);
							array.add(operlog_row);
						}
					}
				}
				if(!barcode.equals("")) {
					JSONObject operlog_row = operlog.clone();
					operlog_row.put("memo", "部分取消,商品条码:"
							.concat(barcode.substring(0, barcode.length()-1)));
					array.add(operlog_row);
					barcode = "";
				}
				if(!item_code.equals("")) {
					JSONObject operlog_row = operlog.clone();
					operlog_row.put("memo", "部分取消,商品编码:"
							.concat(item_code.substring(0, item_code.length()-1)));
					array.add(operlog_row);
					item_code = "";
				}
			}
			if(!StringUtils.isEmpty(json.get("billmktdetail"))) {
				JSONArray billmktdetail = json.getJSONArray("billmktdetail");
				int i = 0;
				String code = "";
				for (Object row : billmktdetail) {
					JSONObject json_row = (JSONObject) row;
					code += MapUtils.getString(json_row, "mktid", "").concat(",");
					// Flushes when the list passes 130 characters or at the last element, so no
					// leftover flush is needed after this loop. For example, three store ids
					// "A01", "A02" and "A03" produce a single row "部分取消,门店范围:A01,A02,A03".
					if(code.length() > 130 || i == billmktdetail.size()-1) {
						String memo = "部分取消,门店范围:".concat(code);
						// Drops the trailing comma; code is never empty at this point because an
						// id and a comma were just appended.
						memo = memo.substring(0, memo.length()-1);
						JSONObject operlog_row = operlog.clone();
						operlog_row.put("memo", memo);
						array.add(operlog_row);
						code = "";
					}
					i++;
				}
			}
			if(!StringUtils.isEmpty(json.get("billchanneldetail"))) {
				JSONArray billchanneldetail = json.getJSONArray("billchanneldetail");
				int i = 0;
				String code = "";
				for (Object row : billchanneldetail) {
					JSONObject json_row = (JSONObject) row;
					code += MapUtils.getString(json_row, "chid", "").concat(",");
					if(code.length() > 130 || i == billchanneldetail.size()-1) {
						String memo = "部分取消,渠道范围:".concat(code);
						memo = memo.substring(0, memo.length()-1);
						JSONObject operlog_row = operlog.clone();
						operlog_row.put("memo", memo);
						array.add(operlog_row);
						code = "";
					}
					i++;
				}
			}
			if(!StringUtils.isEmpty(json.get("popeventcustdet"))) {
				JSONArray popeventcustdet = json.getJSONArray("popeventcustdet");
				int i = 0;
				String code = "";
				for (Object row : popeventcustdet) {
					JSONObject json_row = (JSONObject) row;
					code += MapUtils.getString(json_row, "custtype", "").concat(",");
					if(code.length() > 130 || i == popeventcustdet.size()-1) {
						String memo = "部分取消,会员(标签)范围:".concat(code);
						memo = memo.substring(0, memo.length()-1);
						JSONObject operlog_row = operlog.clone();
						operlog_row.put("memo", memo);
						array.add(operlog_row);
						code = "";
					}
					i++;
				}
			}
			if(!StringUtils.isEmpty(json.get("popeventdatedet"))) {
				JSONArray popeventdatedet = json.getJSONArray("popeventdatedet");
				for (Object row : popeventdatedet) {
					JSONObject json_row = (JSONObject) row;
					String memo = "部分取消,时间范围:"
							.concat(StringUtils.isEmpty(json_row.get("popstime")) ? "" : "开始时间[".concat(json_row.get("popstime").toString()).concat("],"))
							.concat(StringUtils.isEmpty(json_row.get("popetime")) ? "" : "结束时间[".concat(json_row.get("popetime").toString()).concat("],"));
					// With neither start nor end time set, this cuts the colon from the prefix
					// rather than a comma.
					memo = memo.substring(0, memo.length()-1);
					JSONObject operlog_row = operlog.clone();
					operlog_row.put("memo", memo);
					array.add(operlog_row);
				}
			}
		}
		
		//写操作日志
		for (Object obj : array) {
			JSONObject map = (JSONObject) obj;
			// The operator shown is formatted as "[user_code]user_name".
			getOperlog().log(session.getEnt_id(),
					session.getUser_code(), "[".concat(session.getUser_code()).concat("]").concat(session.getUser_name()),
					billmoduleid, billno, opertype, MapUtils.getString(map, "memo", ""));
		}
	}

	/**按明细的商品范围(10位codemode,每位对应一个范围字段)追加查询条件*/
	public Criteria getCriteriaByItem(Criteria criteria, PopEventDetailBean det, String billmoduleid) {
		// The convert model is chosen by billmoduleid, and it fills itemscope while it works out
		// the detail's codemode.
		PopEventConvertModel model = PopEventConvertModel.createConvertModel(billmoduleid);
		EvtScopeItemBean itemscope = new EvtScopeItemBean();
		String codemode = model.getDetailCodeMode(det, itemscope, billmoduleid);
		// A codemode that is empty or not exactly ten characters adds no condition, so the
		// criteria comes back unchanged.
		if(!StringUtils.isEmpty(codemode) && codemode.length() == 10) {
			// Matching on the full codemode keeps out scopes with the same field values but a
			// different combination of active positions.
			criteria.and("codemode").is(codemode);
			// Each position set to "1" adds an equality on its field only when itemscope has a
			// value for it. The positions in order are tag_code5, tag_code4, tag_code3, org_code,
			// tag_code1, cate_code, brand_code, gz_code, counter_code and goods_code.
			if(codemode.substring(0, 1).equals("1") && !StringUtils.isEmpty(itemscope.getTag_code5())) {
				criteria.and("tag_code5").is(itemscope.getTag_code5());
			}
			if(codemode.substring(1, 2).equals("1") && !StringUtils.isEmpty(itemscope.getTag_code4())) {
				criteria.and("tag_code4").is(itemscope.getTag_code4());
			}
			if(codemode.substring(2, 3).equals("1") && !StringUtils.isEmpty(itemscope.getTag_code3())) {
				criteria.and("tag_code3").is(itemscope.getTag_code3());
			}
			if(codemode.substring(3, 4).equals("1") && !StringUtils.isEmpty(itemscope.getOrg_code())) {
				criteria.and("org_code").is(itemscope.getOrg_code());
			}
			if(codemode.substring(4, 5).equals("1") && !StringUtils.isEmpty(itemscope.getTag_code1())) {
				criteria.and("tag_code1").is(itemscope.getTag_code1());
			}
			if(codemode.substring(5, 6).equals("1") && !StringUtils.isEmpty(itemscope.getCate_code())) {
				criteria.and("cate_code").is(itemscope.getCate_code());
			}
			if(codemode.substring(6, 7).equals("1") && !StringUtils.isEmpty(itemscope.getBrand_code())) {
				criteria.and("brand_code").is(itemscope.getBrand_code());
			}
			if(codemode.substring(7, 8).equals("1") && !StringUtils.isEmpty(itemscope.getGz_code())) {
				criteria.and("gz_code").is(itemscope.getGz_code());
			}
			if(codemode.substring(8, 9).equals("1") && !StringUtils.isEmpty(itemscope.getCounter_code())) {
				criteria.and("counter_code").is(itemscope.getCounter_code());
			}
			if(codemode.substring(9, 10).equals("1") && !StringUtils.isEmpty(itemscope.getGoods_code())) {
				criteria.and("goods_code").is(itemscope.getGoods_code());
			}
		}
		// The criteria passed in is changed in place and returned so the call can be chained.
		return criteria;
	}



	/**
	 * 方法功能 :促销调整单明细批量处理 
	 * <p>jsonparam参数说明</p>
	 * <p>billno 单号必填</p>
	 * <p>flag : 必填,D:删除,I:增加,R:还原（不更新彻底删除只修改状态用于还原）</p>
	 * <p>goodscode : 删除的商品列表逗号分割,为空时都不参与调整</p>
	 * <p>goodsList : [{"item_code":"12333","barcode":"12333"}]</p>
	 * <p>eventdetList : 增加或还原的行号体列表</p>
	 * @param session session of the caller
	 * @param jsonparam request parameters
	 * @return result of the operation
	 * @throws Exception 
	 */
	@Override
	public ServiceResponse batchadjdet(ServiceSession session, JSONObject jsonparam) throws Exception {
		if(session==null) return ServiceResponse.buildFailure(session,"50001");
		if(StringUtils.isEmpty(jsonparam)) return ServiceResponse.buildFailure(session,"50003");
		if(StringUtils.isEmpty(jsonparam.get("billno"))) return ServiceResponse.buildFailure(session,"50000","{0} {1} is empty","","billno");
		if(StringUtils.isEmpty(jsonparam.get("flag"))) return ServiceResponse.buildFailure(session,"50000","{0} {1} is empty","","flag");
		String billno = jsonparam.getString("billno");
		//获取单据信息
		JSONObject json = new JSONObject();
		json.put("billno", billno);
		PopEventHeadBean bh = this.doSearchOne(json, PopEventHeadBean.class);
		
		// bh is used without a null check, so a billno with no matching bill fails here with an
		// exception rather than a failure response.
		if (bh.getBillstatus().equals("Y")) throw new ServiceException("10000","[{0}]单据已审核,不能修改!",new Object[] {billno});	
		if (bh.getBillstatus().equals("C")) throw new ServiceException("10000","[{0}]单据已取消,不能修改!",new Object[] {billno});	
		
		String flag = jsonparam.getString("flag");
		// Any flag other than D or I, including R, gets the generic word; an unknown flag does
		// nothing and still returns success.
		String operdesc = flag.equals("D")?"剔除":flag.equals("I")?"增加":"操作";
		FStorageOperations storage = null;
		try {
			storage = getStorageOperations();
			if(flag.equals("D")){
				if(!StringUtils.isEmpty(jsonparam.get("goodscode"))){
					String[] goods_arr = jsonparam.getString("goodscode").split(",");
					//判断商品代码是否在单据中
					List<PopEventDetailBean> det = bh.getPopeventdetail();
					for(String code:goods_arr) {
						boolean ibhave = false;
						for(PopEventDetailBean row:det) {
							if(!(row.getPopsetmodel().equals("1") || row.getPopsetmodel().equals("7"))) continue;
							if(code.equals(row.getGbid()) || code.equals(row.getGbbarcode())) {
								ibhave = true;
								break;
							}
						}
						if(!ibhave) return ServiceResponse.buildFailure(session,"50000","商品[{0}]不在单据中，不能剔除!",code);
					}
					Criteria criteria=Criteria.where("ent_id").is(bh.getEnt_id()).and("billno").is(bh.getBillno());//主从表连接字段
					criteria.and("popsetmodel").in("1,7".split(","));
					Criteria criteria_gbid = Criteria.where("gbid").in(goods_arr);
					Criteria criteria_gbbarcode = Criteria.where("gbbarcode").in(goods_arr);
					// A code may match either gbid or gbbarcode; the OR sits inside an AND so the
					// ent_id, billno and popsetmodel conditions still hold.
					criteria.andOperator(new Criteria().orOperator(criteria_gbid, criteria_gbbarcode));
					Query query = new Query(criteria);
					// Validation of every code finishes before this delete runs, so one unknown
					// code returns a failure without removing any row.
					storage.delete(query, PopEventDetailBean.class);
				}
				if(!StringUtils.isEmpty(jsonparam.get("goodsList"))){
					JSONArray goodsList = jsonparam.getJSONArray("goodsList");
					//判断商品代码是否在单据中
					List<String> gbids = new ArrayList<String>();
					List<String> gbbarcodes = new ArrayList<String>();
					List<PopEventDetailBean> det = bh.getPopeventdetail();
					for(Object obj: goodsList) {
						@SuppressWarnings("unchecked")
						Map<String,Object> goods_row = (Map<String, Object>) obj;
						boolean ibhave = false;
						for(PopEventDetailBean row:det) {
							if(!(row.getPopsetmodel().equals("1") || row.getPopsetmodel().equals("7"))) continue;
							// Unlike the goodscode branch, both item_code and barcode must match
							// the same row; a missing key compares as "".
							if(MapUtils.getString(goods_row, "item_code", "").equals(row.getGbid()) && MapUtils.getString(goods_row, "barcode","").equals(row.getGbbarcode())) {
								ibhave = true;
								break;
							}
						}
						if(!ibhave) return ServiceResponse.buildFailure(session,"50000","商品条码[{0}]不在单据中，不能剔除!",MapUtils.getString(goods_row, "barcode",""));
						gbids.add(MapUtils.getString(goods_row, "item_code",""));
						gbbarcodes.add(MapUtils.getString(goods_row, "barcode",""));
					}
					Criteria criteria=Criteria.where("ent_id").is(bh.getEnt_id()).and("billno").is(bh.getBillno());//主从表连接字段
					criteria.and("popsetmodel").in("1,7".split(","));
					// gbid and gbbarcode are filtered as two independent IN lists, not as pairs,
					// so a row whose gbid comes from one entry and barcode from another also
					// matches. Example: entries (A,1) and (B,2) also select a row (A,2).
					criteria.and("gbid").in(gbids);
					criteria.and("gbbarcode").in(gbbarcodes);
					Query query = new Query(criteria);
					storage.delete(query, PopEventDetailBean.class);
				}			
			}else if(flag.equals("I")){
				if(!StringUtils.isEmpty(jsonparam.get("eventdetList"))) {
					JSONArray eventdetList = jsonparam.getJSONArray("eventdetList");
					//过滤重复的sourcephkey数据
					JSONArray list = new JSONArray();
					for(int i=0;i<eventdetList.size();i++) {
						JSONObject row = eventdetList.getJSONObject(i);
						// Each added row is marked "I" so the detail save inserts it rather than
						// updating an existing row.
						row.put("flag", "I");
						//网页档期增补行号表中新增
						if(bh.getBillmoduleid().equals("6002289") || bh.getBillmoduleid().equals("6002290")) {
							row.put("popjoinmodel","E");
						}
						// Rows without a sourcephkey, or a bill with no details yet, are always
						// added; only a sourcephkey already on the bill is dropped.
						if(!StringUtils.isEmpty(row.get("sourcephkey")) && !StringUtils.isEmpty(bh.getPopeventdetail())) {
							boolean ibrepeat = false;
							for(PopEventDetailBean det:bh.getPopeventdetail()) {
								// This compares with ==; if getSourcephkey returns a boxed Long,
								// values outside the small cached range never compare equal, so
								// duplicates would not be skipped.
								if(det.getSourcephkey()==row.getLong("sourcephkey")) {
									ibrepeat = true;
									break;
								}
							}
							if(ibrepeat) continue;
						}
						list.add(row);						
					}
					
					JSONObject param = new JSONObject();
					param.put("billno", bh.getBillno());
					param.put("ph_key", bh.getPh_key());
					// flag "U" makes the common save treat this as an update of the existing head
					// identified by billno and ph_key, carrying only the new detail rows.
					param.put("flag", "U");
					param.put("popeventdetail", list);
					
					super.save(session, param.toJSONString());
				}
			}else if(flag.equals("R")){
				if(!StringUtils.isEmpty(jsonparam.get("eventdetList"))) {
					JSONArray eventdetList = jsonparam.getJSONArray("eventdetList");
					JSONArray list = new JSONArray();
					List<Long> phkeys = new ArrayList<Long>();
					for(int i=0;i<eventdetList.size();i++) {
						JSONObject row = eventdetList.getJSONObject(i);
						// Rows without a ph_key are skipped; if none remain, no update is issued
						// and the call still reports success.
						if(StringUtils.isEmpty(row.get("ph_key"))) continue;
						phkeys.add(row.getLong("ph_key"));
					}
					//还原数据
					if(phkeys.size()>0) {
						Criteria criteria=Criteria.where("ent_id").is(bh.getEnt_id()).and("billno").is(billno);//主从表连接字段
						criteria.and("ph_key").in(phkeys);
						// Only rows currently at popsetmodel "7" are switched back to "1"; rows in
						// any other state, and ph_keys not on this bill, are left untouched.
						criteria.and("popsetmodel").is("7");
						Query query = new Query(criteria);
						Update upt = new Update();
						upt.set("popsetmodel", "1");
						storage.update(query, upt, PopEventDetailBean.class);
					}
				}
			}
		} finally {
			if(storage != null) {
				storage.destroy();
			}
		}	
				
		return ServiceResponse.buildSuccess("商品".concat(operdesc).concat("完成"));
	}
	
	/**
	 * Rounds a price by precision type: "0" half-up to 0.01, "1" half-up to 0.1, "2" down to 0.1,
	 * "3" half-up to 1, "4" down to 1, "5" up to 0.1, "6" up to 1; any other type returns the
	 * price unchanged. Example: 12.345 gives 12.35, 12.3, 12.3, 12.0, 12.0, 12.4, 13.0.
	 */
	private float priceConvert(float price,String type)
	{
		float value;
		if(type.equals("0"))
		{
			value=(float)Math.round(price*100)/100;
		}
		else if(type.equals("1"))
		{
			value=(float)Math.round(price*10)/10;
		}
		else if(type.equals("2"))
		{
			value=(float)(Math.floor(price*10)/10.0);
		}
		else if(type.equals("3"))
		{
			value=(float)Math.round(price);
		}
		else if(type.equals("4"))
		{
			value=(int)Math.floor(price);
		}
		else if(type.equals("5"))
		{
			value=(float)(Math.ceil(price*10)/10.0);
		}
		else if(type.equals("6"))
		{
			value=(int)Math.ceil(price);
		}
		else
		{
			value=price;
		}
		return value;
	} 
	
	private boolean isInteger(String str){
		if(str==null || "".equals(str)){
			return false;
		}
		Pattern pattern = Pattern.compile("[0-9]+");
		return pattern.matcher(str).matches(); 
    }		
	
	private boolean isDecimal(String str){
		if(str==null || "".equals(str)){
			return false;
		}
		// Every part is optional, so "5", "5.", ".5" and "." all match; "." then fails in
		// Double.parseDouble.
		Pattern pattern = Pattern.compile("[0-9]*(\\.?)[0-9]*");
		return pattern.matcher(str).matches(); 
    }	 
	public void checkNewjj(String modifytype,List<PopEventDetailBean> list,String editvalue,JSONArray successList,JSONArray errarray)
	{
		// The format error is recorded but the method continues, so a malformed value reaches
		// parseDouble below and throws.
		if(!(isInteger(editvalue) || isDecimal(editvalue))){
			//format is error and add error message
			JSONObject errItem=new JSONObject();
			errItem.put("retmsg","新近价必须为整型或者浮点型！");
			errarray.add(errItem);
		}
		//非提高进价时进行判断提高进价
		if(!modifytype.equals("3") && !modifytype.equals("4"))
		{
			for(int i=0;list!=null&&i<list.size();i++)
			{	
				PopEventDetailBean item=list.get(i);
				double shoujia=list.get(i).getDisprice();
				// A row fails when the discounted price is below the new cost, or when the new
				// cost exceeds the old cost; only rows passing both go to successList.
				if (shoujia<Double.parseDouble(editvalue))
				{
					int rowno=list.get(i).getRowno();
					JSONObject errItem=new JSONObject();
					errItem.put("rowno",rowno);
					errItem.put("retmsg","行号为"+rowno+"的折后价小于商品新进价！");
					errarray.add(errItem);
				}
				else
				{
					double oldjj=list.get(i).getOldjj();
					if(Double.parseDouble(editvalue)>oldjj){
						int rowno=list.get(i).getRowno();
						JSONObject errItem=new JSONObject();
						errItem.put("rowno",rowno);
						errItem.put("retmsg","行号为"+rowno+"的新进价高于原进价！");
						errarray.add(errItem);
					}else
					{
						successList.add(item);
					}
					
				}
			}
		}
	}
	public void checkDisprice(String prcprecision,int billmktlength,String modifytype,List<PopEventDetailBean> list,String editvalue,JSONArray successList,JSONArray errarray)
	{
		if(!(isInteger(editvalue) || isDecimal(editvalue))){
			//format is error and add error message
			JSONObject errItem=new JSONObject();
			errItem.put("retmsg","折后价必须为整型或者浮点型！");
			errarray.add(errItem);
		}
		if (Double.parseDouble(editvalue)<=0){
			JSONObject errItem=new JSONObject();
			errItem.put("retmsg","折后价不允许小于等于0！");
			errarray.add(errItem);
		}
		// The entered price is rounded once by the bill's precision before it is compared with
		// every row.
		float disprice=priceConvert(Float.parseFloat(editvalue),prcprecision);
		for(int i=0;list!=null&&i<list.size();i++)
		{
			PopEventDetailBean item=list.get(i);
			String mfid=list.get(i).getMfid();
			String popsetmodel=list.get(i).getPopsetmodel();
			double newjj=list.get(i).getNewjj();
			double oldprice=list.get(i).getOldprice();
			if(!modifytype.equals("3") && !modifytype.equals("4") && disprice<newjj)
			{
				int rowno=list.get(i).getRowno();
				JSONObject errItem=new JSONObject();
				errItem.put("rowno",rowno);
				errItem.put("retmsg","行号为"+rowno+"的折后价小于商品新进价！");
				errarray.add(errItem);
			}
			else if(popsetmodel.equals("1") && (!mfid.toUpperCase().equals("ALL") || billmktlength==1))
			{
				if (disprice>oldprice)
				{
					int rowno=list.get(i).getRowno();
					JSONObject errItem=new JSONObject();
					errItem.put("rowno",rowno);
					errItem.put("retmsg","行号为"+rowno+"的新售价高于原售价！");
					errarray.add(errItem);
				}
				else
				{
					successList.add(item);
				}
			}
		}
	}
	public void checkDisrate(String prcprecision,int billmktlength,String modifytype,List<PopEventDetailBean> list,String editvalue,JSONArray successList,JSONArray errarray)
	{
		if(!(isInteger(editvalue) || isDecimal(editvalue))){
			//format is error and add error message
			JSONObject errItem=new JSONObject();
			errItem.put("retmsg","折扣率必须为整型或者浮点型！");
			errarray.add(errItem);
		}
		for(int i=0;list!=null&&i<list.size();i++)
		{	
			PopEventDetailBean item=list.get(i);
			String mfid=list.get(i).getMfid();
			String popsetmodel=list.get(i).getPopsetmodel();
			double newjj=list.get(i).getNewjj();
			double oldprice=list.get(i).getOldprice();
			// The rate multiplies the old price, so 0.8 on 10.00 gives 8.00 before rounding; the
			// result is rounded per row.
			float disprice=(float)(oldprice*Double.parseDouble(editvalue));
			disprice=priceConvert(disprice,prcprecision);
			if(!modifytype.equals("3") && !modifytype.equals("4") && disprice<newjj)
			{
				int rowno=list.get(i).getRowno();
				JSONObject errItem=new JSONObject();
				errItem.put("rowno",rowno);
				errItem.put("retmsg","行号为"+rowno+"的折后价小于商品新进价！");
				errarray.add(errItem);
			}else if(popsetmodel.equals("1") && (!mfid.toUpperCase().equals("ALL") || billmktlength==1) && disprice>oldprice)
			{
				int rowno=list.get(i).getRowno();
				JSONObject errItem=new JSONObject();
				errItem.put("rowno",rowno);
				errItem.put("retmsg","行号为"+rowno+"的新售价高于原售价！");
				errarray.add(errItem);
			}else if (disprice<=0){
				int rowno=list.get(i).getRowno();
				JSONObject errItem=new JSONObject();
				errItem.put("rowno",rowno);
				errItem.put("retmsg","行号为"+rowno+"的新售价不允许小于等于0！");
				errarray.add(errItem);
			}
			else
			{
				successList.add(item);
			}
		}
	}
	public void checkDisamt(String prcprecision,int billmktlength,String modifytype,List<PopEventDetailBean> list,String editvalue,JSONArray successList,JSONArray errarray)
	{
		if(!(isInteger(editvalue) || isDecimal(editvalue))){
			//format is error and add error message
			JSONObject errItem=new JSONObject();
			errItem.put("retmsg","折扣金额必须为整型或者浮点型！");
			errarray.add(errItem);
		}
		for(int i=0;list!=null&&i<list.size();i++)
		{
			PopEventDetailBean item=list.get(i);
			String mfid=list.get(i).getMfid();
			String popsetmodel=list.get(i).getPopsetmodel();
			double newjj=list.get(i).getNewjj();
			double oldprice=list.get(i).getOldprice();
			// The amount is subtracted from the old price, so 2 off 10.00 gives 8.00; a result at
			// or below zero is rejected further down.
			float disprice=(float)(oldprice-Double.parseDouble(editvalue));
			disprice=priceConvert(disprice,prcprecision);
			if(!modifytype.equals("3") && !modifytype.equals("4") && disprice<newjj)
			{
				int rowno=list.get(i).getRowno();
				JSONObject errItem=new JSONObject();
				errItem.put("rowno",rowno);
				errItem.put("retmsg","行号为"+rowno+"的折后价小于商品新进价！");
				errarray.add(errItem);
			}else if (popsetmodel.equals("1") && (!mfid.toUpperCase().equals("ALL") || billmktlength==1) && disprice>oldprice)
			{
				int rowno=list.get(i).getRowno();
				JSONObject errItem=new JSONObject();
				errItem.put("rowno",rowno);
				errItem.put("retmsg","行号为"+rowno+"的新售价高于原售价！");
				errarray.add(errItem);
			}else if (disprice<=0){
				int rowno=list.get(i).getRowno();
				JSONObject errItem=new JSONObject();
				errItem.put("rowno",rowno);
				errItem.put("retmsg","行号为"+rowno+"的新导入行号不允许小于等于0！");
				errarray.add(errItem);
			}
			else
			{
				successList.add(item);
			}
		}
	}


    /**
     * 按编辑对象批量修改单据明细
     */
    public Object allEdit(ServiceSession session, JSONObject jsonparam) throws Exception {
        long starttime = System.currentTimeMillis();
        getLogger().info("edit start: " + starttime);
        // The checks return early in this order, so a request reports only the first missing field
        // it finds.
        if (session == null) {
            return ServiceResponse.buildFailure(session, "50001");
        }

        if (StringUtils.isEmpty(jsonparam)) {
            return ServiceResponse.buildFailure(session, "50003");
        }

        if (StringUtils.isEmpty(jsonparam.get("billno"))) {
            return ServiceResponse.buildFailure(session, "50000", "{0} {1} is empty", new Object[]{ "", "billno" });
        }

        if (StringUtils.isEmpty(jsonparam.get("billmoduleid"))) {
            return ServiceResponse.buildFailure(session, "50000", "{0} {1} is empty", new Object[]{ "", "billmoduleid" });
        }

        if (StringUtils.isEmpty(jsonparam.get("grid"))) {
            return ServiceResponse.buildFailure(session, "50000", "{0} {1} is empty", new Object[]{ "", "grid" });
        }

        if (StringUtils.isEmpty(jsonparam.get("editobject"))) {
            return ServiceResponse.buildFailure(session, "50000", "{0} {1} is empty", new Object[]{ "", "editobject" });
        }

        if (StringUtils.isEmpty(jsonparam.get("editvalue"))) {
            return ServiceResponse.buildFailure(session, "50000", "{0} {1} is empty", new Object[]{ "", "editvalue" });
        }

        if (StringUtils.isEmpty(jsonparam.get("modifytype"))) {
            return ServiceResponse.buildFailure(session, "50000", "{0} {1} is empty", new Object[]{ "", "modifytype" });
        }

        if (StringUtils.isEmpty(jsonparam.get("prcprecision"))) {
            return ServiceResponse.buildFailure(session, "50000", "{0} {1} is empty", new Object[]{ "", "prcprecision" });
        }

        if (StringUtils.isEmpty(jsonparam.get("billmktlength"))) {
            return ServiceResponse.buildFailure(session, "50000", "{0} {1} is empty", new Object[]{ "", "billmktlength" });
        }

        String grid = jsonparam.get("grid").toString();
        String billno = jsonparam.get("billno").toString();
        String billmoduleid = jsonparam.get("billmoduleid").toString();
        String editobject = jsonparam.get("editobject").toString();
        String editvalue = jsonparam.get("editvalue").toString();
        String modifytype = jsonparam.get("modifytype").toString();
        String prcprecision = jsonparam.get("prcprecision").toString();
        // billmktlength must parse as an int; a non-numeric value throws NumberFormatException
        // before any storage is opened.
        int billmktlength = Integer.parseInt(jsonparam.get("billmktlength").toString());
        FStorageOperations storage = null;
        Query query = null;
        Criteria criteria = null;
        JSONArray successList = new JSONArray();
        JSONArray errarray = new JSONArray();
        List<PopEventDetailBean> detlist = null;
        Integer total_success = 0;
        Integer total_failed = 0;
        try {
            storage = getStorageOperations();
            // These three fields are edited on every row of the grid, while the price fields are
            // each limited to rows whose prcmode matches the edit: 1 for price, 2 for rate, 3 for
            // amount. Any other editobject leaves criteria null, so the query has no filter.
            if (editobject.equals("newjj") || editobject.equals("popjj") || editobject.equals("popzkfd")) {
                criteria = Criteria.where("ent_id").is(session.getEnt_id()).and("billno").is(billno).and("popsetmodel").is(grid);
            } else {
                if (editobject.equals("disprice")) {
                    criteria = Criteria.where("ent_id").is(session.getEnt_id()).and("billno").is(billno).and("popsetmodel").is(grid).and("prcmode").is("1");
                } else if (editobject.equals("disrate")) {
                    criteria = Criteria.where("ent_id").is(session.getEnt_id()).and("billno").is(billno).and("popsetmodel").is(grid).and("prcmode").is("2");
                } else if (editobject.equals("disamt")) {
                    criteria = Criteria.where("ent_id").is(session.getEnt_id()).and("billno").is(billno).and("popsetmodel").is(grid).and("prcmode").is("3");
                }
            }
            query = new Query(criteria);
            detlist = storage.select(query, PopEventDetailBean.class);

            // 3.对单据数据进行校验
            if (editobject.equals("newjj")) {
                checkNewjj(modifytype, detlist, editvalue, successList, errarray);
            } else if (editobject.equals("disprice")) {
                // 1.2 促销价字段校验
                checkDisprice(prcprecision, billmktlength, modifytype, detlist, editvalue, successList, errarray);
            } else if (editobject.equals("popjj")) {
                // 1.3 促销基金
                if (!isInteger(editvalue) && !isDecimal(editvalue)) {
                    JSONObject errItem = new JSONObject();
                    errItem.put("retmsg", "促销基金必须为整型或者浮点型！");
                    errarray.add(errItem);
                } else {
                    total_success = detlist.size();
                }
            } else if (editobject.equals("popzkfd")) {
                // 1.4 供应商折扣分担
                if (!isInteger(editvalue) && !isDecimal(editvalue)) {
                    JSONObject errItem = new JSONObject();
                    errItem.put("retmsg", "供应商折扣分担必须为整型或者浮点型！");
                    errarray.add(errItem);
                } else {
                    total_success = detlist.size();
                }
            } else if (editobject.equals("disrate")) {
                // 1.5 促销折扣 
                checkDisrate(prcprecision, billmktlength, modifytype, detlist, editvalue, successList, errarray);
            } else if (editobject.equals("disamt")) {
                // 1.6 促销金额 
                checkDisamt(prcprecision, billmktlength, modifytype, detlist, editvalue, successList, errarray);
            }

            // The popjj and popzkfd branches never fill successList, so their count from the row
            // total is kept here; the price branches take their count from the validated list.
            if (successList.size() > 0) {
                total_success = successList.size();
            }
            if (errarray != null) {
                total_failed = errarray.size();
            }
            // 4.对单据编辑内容组装成update对象并更新到数据库中
            if (total_success > 0) {
                DecimalFormat df = new DecimalFormat("0.00");
                // One Update object is reused for every row; each set() replaces the same keys, so
                // a row's update carries only the values set in its own iteration.
                Update upt = new Update();
                if (editobject.equals("newjj")) {
                    for (int i = 0; successList != null && i < successList.size(); i++) {
                        JSONObject successlt = successList.getJSONObject(i);
                        String gbid = successlt.getString("gbid");
                        criteria = Criteria.where("ent_id").is(session.getEnt_id()).and("billno").is(billno).and("popsetmodel").
                                is(grid).and("gbid").is(gbid);
                        query = new Query(criteria);
                        upt.set("newjj", editvalue);
                        storage.update(query, upt, PopEventDetailBean.class);
                    }
                } else if (editobject.equals("disprice")) {
                    // disrate is declared outside the loop, so a row with an old price of 0 reuses
                    // the previous row's rate, or 0 for the first row.
                    double disrate = 0;
                    float disprice = priceConvert(Float.parseFloat(editvalue), prcprecision);
                    for (int i = 0; successList != null && i < successList.size(); i++) {
                        JSONObject successlt = successList.getJSONObject(i);
                        String gbid = successlt.getString("gbid");
                        criteria = Criteria.where("ent_id").is(session.getEnt_id()).and("billno").is(billno).and("popsetmodel").
                                is(grid).and("prcmode").is("1").and("gbid").is(gbid);
                        query = new Query(criteria);
                        // Rows are read from detlist by the same index as successList, so the old
                        // price is only the row's own when every fetched row passed validation, in
                        // the order selected.
                        double oldprice = detlist.get(i).getOldprice();
                        // Example: old price 10.00 and new price 8.00 give disamt 2.00 and disrate
                        // 0.80, both stored as two-decimal strings through df.
                        double disamt = oldprice - disprice;
                        if (oldprice != 0) {
                            disrate = disprice / oldprice;
                        }
                        upt.set("disprice", disprice);
                        upt.set("disamt", df.format(disamt));
                        upt.set("disrate", df.format(disrate));
                        storage.update(query, upt, PopEventDetailBean.class);
                    }
                } else if (editobject.equals("popjj")) {
                    upt.set("popjj", editvalue);
                    // This update runs with the query left by the selection step, so every row
                    // matching ent_id, billno and popsetmodel gets the same value in one call;
                    // total_success here is the row count, not a list of gbids.
                    storage.update(query, upt, PopEventDetailBean.class);
                } else if (editobject.equals("popzkfd")) {
                    upt.set("popzkfd", editvalue);
                    storage.update(query, upt, PopEventDetailBean.class);
                } else if (editobject.equals("disrate")) {
                    for (int i = 0; successList != null && i < successList.size(); i++) {
                        JSONObject successlt = successList.getJSONObject(i);
                        String gbid = successlt.getString("gbid");
                        criteria = Criteria.where("ent_id").is(session.getEnt_id()).and("billno").is(billno).and("popsetmodel").
                                is(grid).and("prcmode").is("2").and("gbid").is(gbid);
                        query = new Query(criteria);
                        double oldprice = detlist.get(i).getOldprice();
                        // Example: old price 10.00 with editvalue 0.85 gives 8.5, then
                        // priceConvert applies prcprecision before disamt is taken from the
                        // rounded price.
                        float disprice = (float) (oldprice * Double.parseDouble(editvalue));
                        disprice = priceConvert(disprice, prcprecision);
                        double disamt = oldprice - disprice;
                        upt.set("disprice", df.format(disprice));
                        upt.set("disamt", df.format(disamt));
                        upt.set("disrate", editvalue);
                        storage.update(query, upt, PopEventDetailBean.class);
                    }
                } else if (editobject.equals("disamt")) {
                    double disrate = 0;
                    for (int i = 0; successList != null && i < successList.size(); i++) {
                        JSONObject successlt = successList.getJSONObject(i);
                        String gbid = successlt.getString("gbid");
                        criteria = Criteria.where("ent_id").is(session.getEnt_id()).and("billno").is(billno).and("popsetmodel").
                                is(grid).and("prcmode").is("3").and("gbid").is(gbid);
                        query = new Query(criteria);
                        double oldprice = detlist.get(i).getOldprice();
                        // Example: old price 10.00 with editvalue 1.5 gives 8.5 before rounding;
                        // the rate is then the rounded price divided by the old price.
                        float disprice = (float) (oldprice - Double.parseDouble(editvalue));
                        disprice = priceConvert(disprice, prcprecision);
                        if (oldprice != 0) {
                            disrate = disprice / oldprice;
                        }
                        upt.set("disprice", df.format(disprice));
                        upt.set("disamt", editvalue);
                        upt.set("disrate", df.format(disrate));
                        storage.update(query, upt, PopEventDetailBean.class);
                    }
                }
            }
            // 5.构造当前单据下错误日志并插入到导入日志表中
            if (total_failed > 0) {
                // insertErrlog is called through the Spring bean rather than this, so its
                // @Transactional setting goes through the proxy; a direct call would skip it.
                PopEventServiceImpl self = SpringBeanFactory.getBean("omp.work.event", PopEventServiceImpl.class);
                self.insertErrlog(session, errarray, billno, billmoduleid, grid);
            }
            // endtime holds the elapsed milliseconds, not a time of day; it is divided by 1000 and
            // rounded to three places for the summary text.
            long endtime = System.currentTimeMillis() - starttime;
            getLogger().info("edit end  : " + starttime + " elapsed: " + endtime + " ms");
            StringBuffer sb = new StringBuffer();
            sb.append("修改数据合计" + (total_success + total_failed) + "条,成功" + total_success + "条，失败" + total_failed + "条,<br>");
            sb.append("总耗时: " + PrecisionUtils.doubleConvert(((double) endtime) / 1000, 3) + " s");
            JSONObject json = new JSONObject();
            json.put("elapsed", sb.toString());
            json.put("billno", billno);
            json.put("popsetmode", grid);
            json.put("errtotal", total_failed);
            return ServiceResponse.buildSuccess(json);
        } finally {
            if (storage != null) {
                storage.destroy();
            }
        }
    }

    @Transactional(propagation = Propagation.REQUIRED)
    public void insertErrlog(ServiceSession session, JSONArray errarray, String billno, String billmoduleid, String grid) {
        // All existing error logs for this bill are deleted first, so the log holds only the
        // errors from the latest edit.
        Criteria criteria = Criteria.where("ent_id").is(session.getEnt_id()).and("billno").is(billno);
        Query query = new Query(criteria);
        getStorageOperations().delete(query, ImpErrLogBean.class);
        int errcnts = 0;
        List<Map<String, Object>> errList = new ArrayList<>();
        // One unique id is fetched per error up front, so ids.get(i) lines up with the error at
        // the same index.
        List<Long> ids = UniqueID.getUniqueIDArray(errarray.size());
        for (int i = 0; i < errarray.size(); i++) {
            JSONObject errtemp = errarray.getJSONObject(i);
            Map<String, Object> det_err = new HashMap<>();
            det_err.put("ph_key", ids.get(i));
            det_err.put("ent_id", session.getEnt_id());
            det_err.put("billno", billno);
            // billmoduleid must be at least seven characters or substring throws
            // StringIndexOutOfBoundsException.
            det_err.put("billmoduleid", billmoduleid.substring(0, 7));  // 导入日志基于表头，模块id取前七位
            det_err.put("inputer", session.getUser_id());
            det_err.put("inputer_name", session.getUser_id());
            // Errors built by the popjj and popzkfd checks carry no rowno, so their log rows store
            // null here.
            det_err.put("rowno", errtemp.getInteger("rowno"));
            det_err.put("retcode", "-1");
            det_err.put("retmsg", errtemp.get("retmsg"));
            det_err.put("popsetmodel", grid);
            det_err.put("gbid", "");
            det_err.put("barcode", "");
            det_err.put("mfid", "");
            det_err.put("mfid_name", "");
            det_err.put("supid", "");
            det_err.put("supid_name", "");
            det_err.put("ppcode", "");
            det_err.put("ppcode_name", "");
            det_err.put("catcode", "");
            det_err.put("catcode_name", "");
            errList.add(det_err);
            // Errors are written in batches of 2000 to bound the size of each insert; the counter
            // resets after each flush, and the remainder is written below.
            if (++errcnts > 1999) {
                errcnts = 0;
                PopEventServiceImpl self = SpringBeanFactory.getBean("omp.work.event", PopEventServiceImpl.class);
                self.inserrlog(errList);
                errList.clear();
            }
        }
        if (errList.size() > 0) {
            PopEventServiceImpl self = SpringBeanFactory.getBean("omp.work.event", PopEventServiceImpl.class);
            self.inserrlog(errList);
        }
    }

    /**
     * 单据延期
     */
    @Override
    @Transactional(propagation = Propagation.REQUIRED)
    public ServiceResponse delay(ServiceSession session, JSONObject jsonparam) throws Exception {
        if (session == null) {
            return ServiceResponse.buildFailure(session, "50001");
        }
        if (StringUtils.isEmpty(jsonparam)) {
            return ServiceResponse.buildFailure(session, "50003");
        }
        if (StringUtils.isEmpty(jsonparam.get("billno"))) {
            return ServiceResponse.buildFailure(session, "50000", "{0} {1} is empty", new Object[]{ "", "billno" });
        }
        if (StringUtils.isEmpty(jsonparam.get("edate"))) {
            return ServiceResponse.buildFailure(session, "50000", "{0} {1} is empty", new Object[]{ "", "edate" });
        }
        if (StringUtils.isEmpty(jsonparam.get("adjdatememo"))) {
            return ServiceResponse.buildFailure(session, "50000", "{0} {1} is empty", new Object[]{ "", "adjdatememo" });
        }
        if (StringUtils.isEmpty(jsonparam.get("yedate"))) {
            return ServiceResponse.buildFailure(session, "50000", "{0} {1} is empty", new Object[]{ "", "yedate" });
        }
        // The new end date, taken from edate, is only recorded in the operation log; the delay
        // itself is handed the previous end date from yedate.
        String newedate = MapUtils.getString(jsonparam, "edate", "");
        String edate = jsonparam.get("yedate").toString();
        PopEventHeadBean bean = StorageUtils.parseBeanObject(jsonparam, PopEventHeadBean.class);
        // Update members such as the modifier are filled from the session before the delay is
        // applied.
        bean.initUpdateMember(session);
        doDelay(bean, session, edate, (String) jsonparam.get("adjdatememo"));
        JSONObject json = new JSONObject();
        json.put("ent_id", Long.valueOf(session.getEnt_id()));
        json.put("billno", jsonparam.getString("billno"));
        // The head is read again after the delay so the log gets the stored ph_key; a bill that is
        // not found makes eventhead null and the log call throws.
        PopEventHeadBean eventhead = this.doSearchOne(json, PopEventHeadBean.class);
        // The operation log records the bill, its key, the new end date and the memo under type
        // codes G and B.
        PopOperLogServiceImpl.getInstance().insertlog(session, eventhead.getBillno(), "G", "B", String.valueOf(eventhead.getPh_key()), newedate, MapUtils.getString(jsonparam, "adjdatememo", ""));
        json.put("msg", "[" + jsonparam.get("billno") + "] 单据延期成功!");
        return ServiceResponse.buildSuccess(json);
    }
	
	@Transactional(propagation = Propagation.REQUIRED)
	public void doDelay(PopEventHeadBean bill, ServiceSession session, String edate, String adjmemo) throws Exception {

		// Only approved bills (status "Y", any case) can have their end date extended.
		BillAbstractHeadBean oribill = this.checkBillStatus(bill);
		if (!"Y".equalsIgnoreCase(oribill.getBillstatus()))
			throw new ServiceException("10000", "[{0}]单据不是已审核单据,不能延期!", new Object[] { oribill.getBillno() });
		// 查询数据源
		FStorageOperations storage = null;
		try {
			storage = this.getStorageOperations();

			// A single database timestamp is read once and written as tmdd on every related
			// record, so all of them share the same modification time.
			Map<String, Object> utcmap = ((FMybatisTemplate) storage).getSqlSessionTemplate()
					.selectOne("mybatis.sql.select_UNIX_TIMESTAMP");

			// Throws if the query returns no row or no utctime, and nothing is updated in that
			// case.
			long utctime = Long.parseLong(utcmap.get("utctime").toString());
			// 修改单据有效期
			{
				Criteria criteria = Criteria.where("ent_id").is(bill.getEnt_id()).and("billno").is(bill.getBillno());
				Query query = new Query(criteria);
				final Update upt = new Update();
				upt.set("edate", bill.getEdate());
				upt.set("ph_timestamp", bill.getPh_timestamp());
				upt.set("lastmodby", bill.getLastmodby());
				upt.set("lastmodby_name", bill.getLastmodby_name());
				storage.update(query, upt, PopEventHeadBean.class);
			}
			// 修改POP明细有效期
			{
				final SimpleDateFormat datefmt = new SimpleDateFormat("yyyy-MM-dd");
				Map<String, Object> map = new HashMap<String, Object>();
				map.put("ent_id", session.getEnt_id());
				map.put("billno", bill.getBillno());
				// The detail SQL receives the new end date as a yyyy-MM-dd string, while the head
				// update stores the date object.
				map.put("edate", datefmt.format(bill.getEdate()));
				this.getStorageOperations(FMybatisTemplate.class).getSqlSessionTemplate()
						.update("bill.work.upt_newenddate_popeventdetail", map);
			}
			// 修改兑换SKU和集营项目有效期
			{
				// These collections are keyed by billid, not billno, but both are given the bill
				// number.
				Criteria criteria = Criteria.where("ent_id").is(bill.getEnt_id()).and("billid").is(bill.getBillno());
				Query query = new Query(criteria);
				final Update upt = new Update();
				upt.set("tmdd", utctime);
				final SimpleDateFormat datefmt = new SimpleDateFormat("yyyy-MM-dd");
				upt.set("end_date", datefmt.format(bill.getEdate()));
				// 修改兑换SKU信息
				storage.update(query, upt, EvtScopeItemBean.class);
				// 修改集营项目信息
				storage.update(query, upt, EvtMainBean.class);
			}

			// 修改价签和POP价格 有效期
			{
				Criteria criteria = Criteria.where("ent_id").is(bill.getEnt_id()).and("billid").is(bill.getBillno());
				Query query = new Query(criteria);
				final Update upt = new Update();
				upt.set("tmdd", utctime);
				final SimpleDateFormat datefmt = new SimpleDateFormat("yyyy-MM-dd");
				upt.set("end_date", datefmt.format(bill.getEdate()));
				// 修改价签信息
				storage.update(query, upt, PriceTagBean.class);
				// ERP POP价格档案
				storage.update(query, upt, ErppricepopdataBean.class);
			}

			{
				// For modules 6002201, 6002206 and 6002208 with a zkqtype set, the coupons issued
				// under this bill are extended. Only batches that still have a positive balance
				// get the new expiry date.
				if ("6002201".equals(oribill.getBillmoduleid()) || "6002206".equals(oribill.getBillmoduleid())
						|| "6002208".equals(oribill.getBillmoduleid())) {
					PopEventHeadBean head = (PopEventHeadBean) oribill;
					if (!StringUtils.isEmpty(head.getZkqtype())) {

						Criteria criteria = Criteria.where("ent_id").is(head.getEnt_id()).and("billno")
								.is(head.getBillno()).and("type_id").is(head.getZkqtype());
						Query query = new Query(criteria);
						Update upt = new Update();
						upt.set("exp_date", bill.getEdate());
						upt.set("act_before", bill.getEdate());
						storage.update(query, upt, "accnt_coupon");
						criteria = Criteria.where("ent_id").is(head.getEnt_id()).and("src_workno").is(head.getBillno())
								.and("type_id").is(head.getZkqtype()).and("balance").gt(0);
						query = new Query(criteria);
						upt = new Update();
						upt.set("exp_date", bill.getEdate());
						storage.update(query, upt, "accnt_batch");

					}
				}
			}

			{
				// For module 6002201, each linked rule of module 6001203 may have its own coupon
				// type. That rule's coupons and open batches are extended to the same date.
				if ("6002201".equals(oribill.getBillmoduleid())) {
					{
						Criteria criteria = Criteria.where("ent_id").is(bill.getEnt_id()).and("billno")
								.is(bill.getBillno()).and("poprulemoduleid").is("6001203");
						Query query = new Query(criteria);
						List<PopEventRuleBean> list = storage.select(query, PopEventRuleBean.class);
						if (list != null) {
							for (PopEventRuleBean rule : list) {

								criteria = Criteria.where("ent_id").is(bill.getEnt_id()).and("billno")
										.is(rule.getPoprulebillno());
								query = new Query(criteria);
								PopRuleHeadBean head = storage.selectOne(query, PopRuleHeadBean.class);
								// selectOne's result is used without a null check, so a linked
								// rule bill that is missing stops the whole extension.
								if (!StringUtils.isEmpty(head.getZkqtype())) {
									criteria = Criteria.where("ent_id").is(head.getEnt_id()).and("billno")
											.is(head.getBillno()).and("type_id").is(head.getZkqtype());
									query = new Query(criteria);
									Update upt = new Update();
									upt.set("exp_date", bill.getEdate());
									upt.set("act_before", bill.getEdate());
									storage.update(query, upt, "accnt_coupon");
									criteria = Criteria.where("ent_id").is(head.getEnt_id()).and("src_workno")
											.is(head.getBillno()).and("type_id").is(head.getZkqtype()).and("balance")
											.gt(0);
									query = new Query(criteria);
									upt = new Update();
									upt.set("exp_date", bill.getEdate());
									storage.update(query, upt, "accnt_batch");
								}
							}
						}
					}
				}
			}

			// The log records the old end date as passed in by the caller next to the new one, and
			// also records the reason.
			this.operlog.log(session.getEnt_id(), oribill.getLastmodby(), oribill.getLastmodby_name(),
					oribill.getBillmoduleid(), oribill.getBillno(), "活动有效期调整",
					"单据原有效期:" + edate + "，调整后有效期:"
							+ new SimpleDateFormat("yyyy-MM-dd").format(bill.getEdate()) + "，调整原因:" + adjmemo + "");
		} finally {
			// The storage handle is released even when an update throws.
			if (storage != null) {
				storage.destroy();
			}
		}
	}

	@Transactional(propagation = Propagation.REQUIRED)
	@Override
	public ServiceResponse receive(ServiceSession session, JSONObject jsonparam) throws Exception {

		if (session == null)
			return ServiceResponse.buildFailure(session, "50001");
		if (StringUtils.isEmpty(jsonparam))
			return ServiceResponse.buildFailure(session, "50003");

		if (jsonparam.get("popeventhead") == null)
			return ServiceResponse.buildFailure(session, "50000", "{0} {1} is empty",
					new Object[] { "", "popeventhead" });

		// popeventhead may hold one object or an array of them, and the result has one entry per
		// bill.
		return ServiceResponse.buildSuccess(this.doReceive(session, jsonparam.get("popeventhead")));
	}

	@Transactional(propagation = Propagation.REQUIRED)
	public JSONArray doReceive(ServiceSession session, Object obj) throws Exception {

		JSONArray array = null;
		// Any other input type leaves array null, and the loop below then throws a
		// NullPointerException.
		if (obj instanceof JSONArray)
			array = (JSONArray) obj;
		else if (obj instanceof JSONObject) {
			array = new JSONArray();
			array.add(obj);
		}

		JSONArray returnarray = new JSONArray();
		for (int i = 0; i < array.size(); i++) {
			JSONObject json = array.getJSONObject(i);
			PopEventHeadBean bill = StorageUtils.parseBeanObject(json, PopEventHeadBean.class);
			bill.initUpdateMember(session);

			JSONObject retjson = new JSONObject();
			retjson.put("billno", bill.getBillno());
			try {
				PopEventConvertModel model = PopEventConvertModel.createConvertModel(bill.getBillmoduleid());

				// Flag "D" only cancels the bill. Otherwise sync-mode models cancel and other
				// models delete before the bill is converted again, so a bill received twice does
				// not duplicate its data.
				if (json.containsKey("flag") && "D".equalsIgnoreCase(json.getString("flag"))) {
					// 先作废单据
					model.doCancelModel(bill.getEnt_id(), bill.getBillno());

				} else {
					if (model.isSyncmode()) {
						// 先作废单据
						model.doCancelModel(bill.getEnt_id(), bill.getBillno());
					} else // 删除数据
						model.doDeleteModel(bill.getEnt_id(), bill.getBillno());

					// 再转换单据
					model.doConvertModel(bill, true);
				}
				// A failure is caught per bill, so the other bills in the batch are still
				// processed, and the result carries error 10000 with the message.
				retjson.put("success", "0");
			} catch (Exception ex) {

				retjson.put("error", "10000");
				retjson.put("msg", "转换模型数据异常:" + Utils.getLastExceptionMessage(ex));
			}

			returnarray.add(retjson);
		}

		return returnarray;
	}

	// 导入活动明细
	@Transactional(propagation = Propagation.REQUIRED)
	public void importInsertDetail(JSONArray array, String popsetmode) throws Exception {
		if (array == null || array.size() <= 0)
			return;

		FStorageOperations storage = null;
		try {
			storage = this.getStorageOperations();

			// The bill is identified by the first element only; all rows are assumed to belong to
			// the same ent_id and billno.
			Criteria criteria = Criteria.where("ent_id").is(array.getJSONObject(0).get("ent_id")).and("billno")
					.is(array.getJSONObject(0).get("billno")).and("popsetmodel").is(popsetmode);
			Query query = new Query(criteria);
			// Rows are replaced, not merged: existing details of this setting mode are deleted
			// before the new rows are inserted.
			storage.delete(query, PopEventDetailBean.class);

			storage.insert(array, AbstractEntityBean.fetchAnnotationTableName(PopEventDetailBean.class));
		} finally {
			if (storage != null) {
				storage.destroy();
			}
		}
	}

	// 导入活动明细
	@Transactional(propagation = Propagation.REQUIRED)
	public void importInsertDetail(JSONArray array) throws Exception {
		if (array == null || array.size() <= 0)
			return;

		FStorageOperations storage = null;
		try {
			storage = this.getStorageOperations();

			Criteria criteria = Criteria.where("ent_id").is(array.getJSONObject(0).get("ent_id")).and("billno")
					.is(array.getJSONObject(0).get("billno"));
			Query query = new Query(criteria);
			// This variant removes every detail row of the bill, whatever its setting mode.
			storage.delete(query, PopEventDetailBean.class);

			storage.insert(array, AbstractEntityBean.fetchAnnotationTableName(PopEventDetailBean.class));
		} finally {
			if (storage != null) {
				storage.destroy();
			}
		}
	}

	/*
	 * 导入活动明细Verifyeffect校验方法
	 */
	@Transactional(propagation = Propagation.REQUIRED)
	public JSONObject Verifyeffect(String billmoudleid, String billno, String popsetmode, Long ent_id, String userid,
			String searchParam, JSONArray array, JSONArray errarray) {
		int success_count = 0;
		int failed_count = 0;
		List<Map<String, Object>> implist = new ArrayList<Map<String, Object>>();
		List<Map<String, Object>> errlist = new ArrayList<Map<String, Object>>();

		Map<String, Object> det = new HashMap<String, Object>();
		int errcnts = 0;

		Criteria criteria_log = Criteria.where("billno").is(billno).and("popsetmode").is(popsetmode);
		Query query_log = new Query(criteria_log);
		// Old error log rows for this bill and setting mode are removed before the new results are
		// written, so the log holds only the latest import.
		this.getStorageOperations().delete(query_log, ImpErrLogBean.class);// 清空错误数据
		// Rows that failed earlier are appended to the rows to check, so they are reported
		// together. array is dereferenced here, so it must not be null even though it is tested
		// afterwards.
		array.addAll(errarray);
		if (array == null || array.size() <= 0)
			;
		else {
			for (int i = 0; i < array.size(); i++) {

				JSONObject item = array.getJSONObject(i);
				// A row with a non-zero retcode was already rejected when it was read, so it goes
				// straight to the error list without the module check.
				if (item.getString("retcode") != null && !item.getString("retcode").equals("0")) {
					// 整行都读取校验错误，不再检查
					Map<String, Object> det_err = new HashMap<String, Object>();
					det_err.put("ent_id", ent_id);
					det_err.put("billno", billno);
					det_err.put("popsetmodel", popsetmode);
					// billmoudleid must be at least 7 characters long; the suffix such as "_1" is
					// dropped, so "6002203_1" is stored as "6002203".
					det_err.put("billmoduleid", billmoudleid.substring(0, 7));
					det_err.put("inputer", userid);
					det_err.put("inputer_name", userid);
					det_err.put("rowno", item.getInteger("rowno"));
					det_err.put("retcode", item.getString("retcode"));
					det_err.put("retmsg", "第" + item.getInteger("rowno") + "行" + item.get("retmsg"));
					det_err.put("gbid", item.get("item_code") == null ? "" : item.getString("item_code"));
					det_err.put("barcode", item.get("barcode") == null ? "" : item.getString("barcode"));
					det_err.put("mfid", item.get("mfid") == null ? "" : item.getString("mfid"));
					det_err.put("mfid_name", item.get("mfid") == null ? "" : item.getString("mfid"));
					det_err.put("supid", item.get("vendor_id") == null ? "" : item.getString("vendor_id"));
					det_err.put("supid_name", item.get("vendor_name") == null ? "" : item.getString("vendor_name"));
					det_err.put("ppcode", item.get("brand_code") == null ? "" : item.getString("brand_code"));
					det_err.put("ppcode_name", item.get("brand_name") == null ? "" : item.getString("brand_name"));
					det_err.put("catcode", item.get("cat_code") == null ? "" : item.getString("cat_code"));
					det_err.put("catcode_name", item.get("cat_name") == null ? "" : item.getString("cat_name"));

					// The condition asks for gbid to be both empty and non-empty, so this put
					// never runs.
					if ((det.get("gbid") == null || det.get("gbid").equals("")) && det.get("gbid") != null
							&& !det.get("gbid").equals("")) {
						det.put("gbid", item.get("gbid"));
					}
					errlist.add(det_err);
					failed_count++;
					// Errors are written in batches of 2000: errcnts reaches 2000 on the 2000th
					// row, the list is flushed and cleared, and counting starts again from zero.
					if ((++errcnts) > 1999) {
						errcnts = 0;
						// Calls through the Spring bean rather than this, so the call goes through
						// the container proxy and any transactional setting on inserrlog applies;
						// a direct self-call would skip it.
						PopEventServiceImpl popevent = SpringBeanFactory.getBean("omp.work.event",
								PopEventServiceImpl.class);
						popevent.inserrlog(errlist);// 插入错误表
						errlist.clear();
					}
				} else {
					JSONObject para = JSONObject.parseObject(searchParam);
					// 按单据类型选择校验方法
					if (billmoudleid.equals("6002203_1") || billmoudleid.equals("6002201_1")
							|| billmoudleid.equals("6002206_1") || billmoudleid.equals("6002207_1")
							|| billmoudleid.equals("6002214_1")) {
						det = Verifyeffect6002203_1(item, para, billmoudleid, billno, ent_id);

					} else if (billmoudleid.equals("6002203_2") || billmoudleid.equals("6002201_2")
							|| billmoudleid.equals("6002206_2") || billmoudleid.equals("6002207_2")
							|| billmoudleid.equals("6002214_2")) {
						det = Verifyeffect6002203_2(item, para, billmoudleid, billno, ent_id);

					} else if (billmoudleid.equals("6002203_3") || billmoudleid.equals("6002201_3")
							|| billmoudleid.equals("6002206_3") || billmoudleid.equals("6002207_3")
							|| billmoudleid.equals("6002214_3")) {
						det = Verifyeffect6002203_3(item, para, billmoudleid, billno, ent_id);

					} else if (billmoudleid.equals("6002210")) {
						det = Verifyeffect6002210(item, para, billmoudleid, billno, ent_id);

					} else if (billmoudleid.equals("6002212")) {
						det = Verifyeffect6002212(item, para, billmoudleid, billno, ent_id);

					}
					// det keeps the value from the previous row when billmoudleid matches none of
					// the branches, and it starts as an empty map, so a missing retcode counts as
					// success.
					if (det.get("retcode") == null || det.get("retcode").toString().equals("0")) {

						// 表示执行成功，put数据到list，统一insert
						det.put("ph_key", UniqueID.getUniqueID());
						implist.add(det);
						success_count++;

					} else {

						StringBuffer msg = new StringBuffer();
						msg.append("第" + item.getInteger("rowno") + "行");

						// The message layout depends on the module suffix: "_1", 6002210 and
						// 6002212 name store and item, "_2" names store, category and brand, and
						// "_3" names store and supplier.
						if (billmoudleid.indexOf("_1") > 0 || billmoudleid.equals("6002210")
								|| billmoudleid.equals("6002212")) {
							msg.append("门店[" + item.get("mfid") + "]");

							if (det.get("barcode") != null && !det.get("barcode").toString().equals("")) {
								msg.append("商品编码[" + item.get("item_code") + "]");
								msg.append("商品条码[" + item.get("barcode") + "]");
							} else {
								msg.append("商品[" + item.get("gbid") + "]");
							}

						} else if (billmoudleid.indexOf("_2") > 0) {

							if (item.get("mfid") != null && !item.get("mfid").equals("")) {
								msg.append("门店[" + item.get("mfid") + "]");
							}

							if (item.get("catcode") != null && !item.get("catcode").equals("")) {
								msg.append("商品类别[" + item.get("catcode") + "]");
							}

							if (item.get("ppcode") != null && !item.get("ppcode").equals("")) {
								msg.append("商品品牌[" + item.get("ppcode") + "]");
							}

						} else if (billmoudleid.indexOf("_3") > 0) {

							if (item.get("mfid") != null && !item.get("mfid").equals("")) {
								msg.append("门店[" + item.get("mfid") + "]");
							}

							if (item.get("supid") != null && !item.get("supid").equals("")) {
								msg.append("供应商编码[" + item.get("supid") + "]");
							}

						}

						msg.append(det.get("retmsg"));

						det.put("retcode", det.get("retcode"));
						det.put("retmsg", msg.toString());
						det.put("billmoduleid", billmoudleid.substring(0, 7));
						det.put("inputer", userid);
						det.put("inputer_name", userid);
						det.put("gbid", det.get("gbid") == null ? "" : det.get("gbid"));
						// The error row takes its barcode from gbbarcode, which the check result
						// fills in, and not from the barcode key.
						det.put("barcode", det.get("gbbarcode") == null ? "" : det.get("gbbarcode"));
						det.put("mfid", det.get("mfid") == null ? "" : det.get("mfid"));
						det.put("mfid_name", det.get("mfid") == null ? "" : det.get("mfid"));
						det.put("supid", det.get("supid") == null ? "" : det.get("supid"));
						det.put("supid_name", det.get("supid_name") == null ? "" : det.get("supid_name"));
						det.put("ppcode", det.get("ppcode") == null ? "" : det.get("ppcode"));
						det.put("ppcode_name", det.get("ppcode_name") == null ? "" : det.get("ppcode_name"));
						det.put("catcode", det.get("catcode") == null ? "" : det.get("catcode"));
						det.put("catcode_name", det.get("catcode_name") == null ? "" : det.get("catcode_name"));
						errlist.add(det);
						failed_count++;

						if ((++errcnts) > 1999) {
							errcnts = 0;
							PopEventServiceImpl popevent = SpringBeanFactory.getBean("omp.work.event",
									PopEventServiceImpl.class);
							popevent.inserrlog(errlist);
							errlist.clear();
						}
					}

				}

			}

		}

		// Flushes the remaining errors; errcnts counts only since the last flush, so it is zero
		// right after a batch of exactly 2000 and errlist is then empty too.
		if (errcnts > 0) {
			PopEventServiceImpl popevent = SpringBeanFactory.getBean("omp.work.event", PopEventServiceImpl.class);
			popevent.inserrlog(errlist);
		}

		List<Map<String, Object>> intemp = new ArrayList<Map<String, Object>>();

		// Existing detail rows for this bill and setting mode are deleted only when at least one
		// row passed, so an import with no valid rows leaves the old details in place.
		if (success_count > 0) {
			// Module 6002210 keeps its details in ModifyEventDetailBean; every other module uses
			// PopEventDetailBean.
			if (billmoudleid.equals("6002210")) {
				Criteria criteria_det = Criteria.where("ent_id").is(ent_id).and("billno").is(billno).and("popsetmodel")
						.is(popsetmode);
				Query query_det = new Query(criteria_det);
				this.getStorageOperations().delete(query_det, ModifyEventDetailBean.class);

			} else {

				Criteria criteria_det = Criteria.where("ent_id").is(ent_id).and("billno").is(billno).and("popsetmodel")
						.is(popsetmode);
				Query query_det = new Query(criteria_det);
				this.getStorageOperations().delete(query_det, PopEventDetailBean.class);
			}

			for (int i = 0; i < implist.size(); i++) {
				intemp.add(implist.get(i));
				// Inserts detail rows in batches of 2000: with 4500 rows, i = 1999 and 3999
				// trigger inserts of 2000 each, and the remaining 500 are written after the loop.
				if ((i + 1) % 2000 == 0) {
					PopEventServiceImpl popevent = SpringBeanFactory.getBean("omp.work.event",
							PopEventServiceImpl.class);
					popevent.insdet(intemp, billmoudleid);
					intemp.clear();
				}
			}
			if (intemp.size() > 0) {
				PopEventServiceImpl popevent = SpringBeanFactory.getBean("omp.work.event",
						PopEventServiceImpl.class);
				popevent.insdet(intemp, billmoudleid);
			}
		}

		JSONObject rtnjson = new JSONObject();
		rtnjson.put("total_success", success_count);
		rtnjson.put("total_failed", failed_count);
		return rtnjson;

	}
	

	/**
	 *	检查门店提单明细是否正确，不正确时返回带 retcode/retmsg 的错误信息
	 */
	@Transactional(propagation = Propagation.REQUIRED)
	public  Map<String, Object>  Verifyeffect6002203_1(JSONObject item ,JSONObject para ,String billmoudleid ,String billno ,Long ent_id){
		// Builds the row to save; any validation failure returns the same map with retcode "-1"
		// and retmsg set, and the fields filled so far are left in it.
		Map<String, Object> impdet = new HashMap<String, Object>();
		boolean multeorg  = false;
		// Throws a NullPointerException if the item has no mfid; "all" matches in any case because
		// of toUpperCase.
		if(item.getString("mfid").toUpperCase().equals("ALL") ){//当导入数据为全部门店
			// indexOf(",") > 0 only counts a comma after the first character, so a single org
			// code, or a list starting with a comma, stays single-org.
			if(para.getString("org_code").indexOf(",") >0){//并且机构选择了多个门店
				multeorg  = true;
			}
		}
		impdet.put("rowno", item.getInteger("rowno"));
		impdet.put("billno", billno);
		impdet.put("ent_id", ent_id);
		// Keeps the first 7 characters, so "6002203_1" is stored as "6002203". A module id shorter
		// than 7 throws.
		impdet.put("billmoudleid", billmoudleid.substring(0, 7));
		impdet.put("mfid", item.getString("mfid").trim());//门店
		impdet.put("mfid_name", "["+item.getString("mfid").trim()+"]"+item.getString("mfid_name"));
		impdet.put("gbbarcode", item.getString("barcode").trim());//条码
		impdet.put("gbid", item.getString("item_code").trim());//商品编码

		impdet.put("gbname", item.getString("item_name").trim());//商品名称
		impdet.put("oldjj", item.getDouble("purchase_price"));//原进价
		impdet.put("oldprice", item.getDouble("sale_price"));//原售价
		impdet.put("wmid", item.getString("trading_term"));//供应商

		impdet.put("status", item.getString("status"));//商品状态

		impdet.put("goodstype", item.getString("mattype"));
		impdet.put("catcode", item.getString("cat_code").trim());//类别
		impdet.put("catcode_name", "["+item.getString("cat_code").trim()+"]"+item.getString("cat_name"));
		impdet.put("ppcode", item.getString("brand_code").trim());//品牌
		impdet.put("ppcode_name", "["+item.getString("brand_code").trim()+"]"+item.getString("brand_name"));
		
		// A missing or empty popjoinmodel is stored as "N".
		impdet.put("popjoinmodel", item.get("popjoinmodel")  != null && !item.get("popjoinmodel").equals("") ? item.get("popjoinmodel") : "N");//未填写默认为非联营
		impdet.put("popsetmodel", "1");//扣率设置模式
		// Module 6002214_1 skips all pricing and limit checks and only fills the deductible
		// supplier, in the else branch at the end.
		if(!billmoudleid.equals("6002214_1")){//当不等于商品供应商批量维护的暂不支持门店等机构
			if(billmoudleid.equals("6002207_1")){
				// Module 6002207_1 only accepts items whose status is "7". A null status throws
				// here.
				if( !item.getString("status").equals("7")){
					impdet.put("retcode", "-1");
					impdet.put("retmsg", "不属于异常出清状态");
					return  impdet;
				}
				if( !StringUtils.isEmpty(item.get("activeflag"))){
					impdet.put("gbactiveflag", item.getString("activeflag").trim());//参加活动标记
				}else{
					impdet.put("gbactiveflag", "");//参加活动标记
				}
			}
			// With several orgs the deductible supplier fields are cleared. The later
			// kksupid/vendor_id block may still fill them again.
			if(multeorg){//为多机构的
				impdet.put("ispopkk", "");//扣货商品及供应商
				impdet.put("kksupid", "");//可扣货供应商
				impdet.put("kksupid_name", "");//可扣货供应商名称
				if(item.get("popzkfd") != null  && !item.get("popzkfd").equals("")){//获取明细联营联至
					impdet.put("popzkfd",  item.getDouble("popzkfd"));//供应商折扣承担
				}else{
					//明细没有，就取头档
					impdet.put("popzkfd", para.getDouble("popzkfd"));//供应商折扣承担
				}

			}else{
				 if(item.get("ispopkk")  !=null && !item.get("ispopkk").equals("") ){
						impdet.put("ispopkk", item.getString("ispopkk"));//扣货商品及供应商空框表示非可扣货商品，2表示费可扣货商品
						// ispopkk "2" forces the supplier discount share to 0 and ignores both the
						// item and header values.
						if(impdet.get("ispopkk").toString().equals("2")){//根据是否为可扣货商品去判断扣货费率
							impdet.put("popzkfd", 0);
							
						}else{
							if(item.get("popzkfd") != null  && !item.get("popzkfd").equals("")){//获取明细联营联至
								impdet.put("popzkfd",  item.getDouble("popzkfd"));//供应商折扣承担
							}else{
								//明细没有，就取头档
								impdet.put("popzkfd", para.getDouble("popzkfd"));//供应商折扣承担
							}
						}
				}else{
					impdet.put("ispopkk", "");//扣货商品及供应商
					if(item.get("popzkfd") != null  && !item.get("popzkfd").equals("")){//获取明细联营联至
						impdet.put("popzkfd",  item.getDouble("popzkfd"));//供应商折扣承担
					}else{
						//明细没有，就取头档
						impdet.put("popzkfd", para.getDouble("popzkfd"));//供应商折扣承担
					}
				}
			}
			// kksupid takes priority over vendor_id; if both are empty the keys stay as set above
			// or stay absent.
			if(item.get("kksupid") != null && !item.get("kksupid").equals("")){//如果供应商不为空
				impdet.put("kksupid", item.getString("kksupid"));//可扣货供应商只要都填写，谁有空，就是谁
				impdet.put("kksupid_name", "["+item.getString("kksupid")+"]"+item.getString("kksupid_name"));//可扣货供应商名称
			}else if(item.getString("vendor_id") != null && !item.getString("vendor_id").equals("")){
				impdet.put("kksupid", item.getString("vendor_id"));//可扣货供应商只要都填写，谁有空，就是谁
				impdet.put("kksupid_name", "["+item.getString("vendor_id")+"]"+item.getString("vendor_name"));//可扣货供应商名称
			}
			// Empty limit and threshold fields default to the integer 0, not 0.0. Readers of the
			// map must accept both types.
			if(item.get("popjj") !=null && !item.get("popjj").equals("") ){
				impdet.put("popjj", Double.parseDouble(item.get("popjj").toString()));//高扣货商品的控制进价
			}else{
				impdet.put("popjj", 0);//高扣货商品的控制进价
			}
			if(item.get("orderlimit") !=null && !item.get("orderlimit").equals("") ){
				impdet.put("orderlimit", Double.parseDouble(item.get("orderlimit").toString()));//单笔订货上限
			}else{
				impdet.put("orderlimit", 0);//单笔订货上限
			}
			if(item.get("custdaylimit") !=null && !item.get("custdaylimit").equals("") ){
				impdet.put("custdaylimit", Double.parseDouble(item.get("custdaylimit").toString()));//门店单日限购
			}else{
				impdet.put("custdaylimit", 0);//门店单日限购数量
			}
			if(item.get("custtotlimit") !=null && !item.get("custtotlimit").equals("") ){
				impdet.put("custtotlimit", Double.parseDouble(item.get("custtotlimit").toString()));//门店累计限购
			}else{
				impdet.put("custtotlimit", 0);//门店累计限购数量
			}
			if(item.get("topicdaylimit") !=null && !item.get("topicdaylimit").equals("") ){
				impdet.put("topicdaylimit", Double.parseDouble(item.get("topicdaylimit").toString()));//全国单日限购
			}else{
				impdet.put("topicdaylimit", 0);//全国单日限购
			}
			if(item.get("topictotlimit") !=null && !item.get("topictotlimit").equals("") ){
				impdet.put("topictotlimit", Double.parseDouble(item.get("topictotlimit").toString()));//全国累计限购数量
			}else{
				impdet.put("topictotlimit", 0);//全国累计限购数量
			}
			if(!StringUtils.isEmpty(item.get("popzkmk")) ){
				// Values outside 0..1 are rejected; the bounds 0 and 1 themselves are allowed.
				if( Double.parseDouble(item.get("popzkmk").toString()) >1 || Double.parseDouble(item.get("popzkmk").toString()) < 0 ){
					impdet.put("retcode", "-1");
					impdet.put("retmsg", "折扣门槛不在0-1范围内");
					return  impdet;
				}
				impdet.put("popzkmk", Double.parseDouble(item.get("popzkmk").toString()));//折扣门槛
			}else{
				impdet.put("popzkmk", 0);//折扣门槛
			}
			// Throws a NullPointerException if the header has no modifytype or no fdmode.
			String modifytype = para.get("modifytype").toString();//调价方式（0:来源,1:毛利,2:成交价,3:进价,4:供应商扣率）
			String fdmode = para.get("fdmode").toString();//费用承担
			// popzkfd is null only when neither the item nor the header provides it.
			if( impdet.get("popzkfd") == null || impdet.get("popzkfd").equals("") ){
				impdet.put("retcode", "-1");
				impdet.put("retmsg", "请输入供应商折扣承担");
				return  impdet;
			}
			double popzkfd = Double.parseDouble(impdet.get("popzkfd").toString());
			if(popzkfd <0 || popzkfd >1){
				impdet.put("retcode", "-1");
				impdet.put("retmsg", "供应商折扣承担只能0-1之间");
				return  impdet;
			}
			
			// Module 6002201_1 leaves newjj unset, so the later newjj comparisons for 6002203_1
			// and 6002206_1 run only for modules other than 6002201_1.
			if(!billmoudleid.equals("6002201_1") ){
				// Only fdmode "1" accepts a new purchase price from the item; otherwise newjj is
				// always the original purchase price.
				if(fdmode.equals("1")){//当为商品组织属性的是否承担的时候
					if( item.get("newjj") != null && !item.get("newjj").equals("") ){
						impdet.put("newjj", Double.parseDouble(item.get("newjj").toString()));
					}else{
						impdet.put("newjj", item.getDouble("purchase_price"));//新进价为空时取原进价
					}
					if( Double.parseDouble(impdet.get("newjj").toString()) < 0 ){
						impdet.put("retcode", "-1");
						impdet.put("retmsg", "新进价不能小于0");
						return  impdet;
					}
				}else{
					impdet.put("newjj", item.getDouble("purchase_price"));//取原进价
				}
				
				// modifytype 3 (purchase price) and 4 (supplier rate) allow a sale price below the
				// new purchase price.
				if(!modifytype.equals("3")  && !modifytype.equals("4") && item.getDouble("sale_price") < Double.parseDouble(impdet.get("newjj").toString())){
					impdet.put("retcode", "-1");
					impdet.put("retmsg", "售价不允许小于商品新进价");
					return  impdet;
				}
			}
			
			// The discount form fields are validated only for modules 6002203_1 and 6002206_1.
			if(billmoudleid.equals("6002203_1") || billmoudleid.equals("6002206_1")){
				if( item.getString("prcmode") == null || item.getString("prcmode").equals("") ){
					impdet.put("retcode", "-1");
					impdet.put("retmsg", "请输入折扣形式");
					return  impdet;
				}
				impdet.put("prcmode", item.getString("prcmode"));//折扣形式，1:指定成交价,2:折扣率,3:减价
				
				// A precision of "0" means no rounding through doubleConvert.
				String Precision = para.get("precision") == null ? "0":para.get("precision").toString();//单据精度，未设置时为0
				
				// This check guards the division by sale_price below for form 1. Form 3 has no
				// such guard, so a zero sale price there gives a disrate of Infinity or NaN.
				if( impdet.get("prcmode").toString().equals("1") && item.getDouble("sale_price") == 0 ){
					impdet.put("retcode", "-1");
					impdet.put("retmsg", "售价为0的商品不允许设置成指定成交价");
					return  impdet;
				}
				
				if( impdet.get("prcmode").toString().equals("1") ){//如果折扣形式为指定成交价
					if( item.get("disprice") == null || item.get("disprice").equals("") ){
						impdet.put("retcode", "-1");
						impdet.put("retmsg", "请输入折后价");
						return  impdet;
					}
					if(Double.parseDouble(item.get("disprice").toString()) <= 0.00 ){
						impdet.put("retcode", "-1");
						impdet.put("retmsg", "折后价不能小于等于0");
						return  impdet;
					}

					// The unrounded disprice is put first and is used by the
					// higher-than-sale-price check. The rounded value replaces it at the end.
					double disprice = item.getDouble("disprice");
					impdet.put("disprice", disprice);
					//取单据精度
					if(!Precision.equals("0"))
						disprice = doubleConvert(disprice, Precision);
					
					double disrate = 0.00;
					double disamt = 0.00;
					// disamt and disrate use the rounded price. Example: sale 10, disprice 8 gives
					// disamt 2 and disrate 0.8.
					disamt = item.getDouble("sale_price") - disprice;

					disrate = disprice / item.getDouble("sale_price");

					// With several orgs the sale price ceiling is not checked; only the purchase
					// price ceiling applies.
					if( multeorg ){//为多机构的
						if( Double.parseDouble(impdet.get("newjj").toString()) > Double.parseDouble(impdet.get("oldjj").toString()) ){
							impdet.put("retcode", "-1");
							impdet.put("retmsg", "新进价不允许高于原进价");
							return  impdet;
						}
					}else{//为单个门店的
						if( Double.parseDouble(impdet.get("disprice").toString()) > item.getDouble("sale_price") ){
							impdet.put("retcode", "-1");
							impdet.put("retmsg", "新售价不允许高于原售价");
							return  impdet;
						}
						if( Double.parseDouble(impdet.get("newjj").toString()) > Double.parseDouble(impdet.get("oldjj").toString()) ){
							impdet.put("retcode", "-1");
							impdet.put("retmsg", "新进价不允许高于原进价");
							return  impdet;
						}
					}
					// This compares the unrounded disprice still held in the map, not the rounded
					// local value.
					if(!modifytype.equals("3")  && !modifytype.equals("4") && Double.parseDouble(impdet.get("disprice").toString()) < Double.parseDouble(impdet.get("newjj").toString())){
						impdet.put("retcode", "-1");
						impdet.put("retmsg", "新售价不允许低于新进价");
						return  impdet;
					}
					impdet.put("disprice",disprice);//折后价
					impdet.put("disrate", disrate );//折扣率
					impdet.put("disamt", disamt );//减价
				}else if(item.getString("prcmode").equals("2") ){//如果折扣形式为折扣率
					
					if( item.get("disrate") == null || item.get("disrate").equals("") ){
						impdet.put("retcode", "-1");
						impdet.put("retmsg", "请输入折扣率");
						return  impdet;
					}
					if( Double.parseDouble(item.get("disrate").toString()) >1 || Double.parseDouble(item.get("disrate").toString()) < 0 ){
						impdet.put("retcode", "-1");
						impdet.put("retmsg", "折扣率只能在0-1之间");
						return  impdet;
					}
					double disprice = 0.00;
					double disamt = 0.00;
					// Example: sale 20 × rate 0.85 = 17 before rounding. disamt = 20 − 17 = 3.
					disprice = item.getDouble("sale_price")*item.getDouble("disrate");
					//取单据精度
					if(!Precision.equals("0"))
						disprice = doubleConvert(disprice, Precision);
					disamt = item.getDouble("sale_price")-disprice;
					if( multeorg ){//为多机构的
						if( Double.parseDouble(impdet.get("newjj").toString()) > Double.parseDouble(impdet.get("oldjj").toString()) ){
							impdet.put("retcode", "-1");
							impdet.put("retmsg", "新进价不允许高于原进价");
							return  impdet;
						}
					}else{
						if( disprice > item.getDouble("sale_price") ){
							impdet.put("retcode", "-1");
							impdet.put("retmsg", "新售价不允许高于原售价");
							return  impdet;
						}
						if( Double.parseDouble(impdet.get("newjj").toString()) > Double.parseDouble(impdet.get("oldjj").toString()) ){
							impdet.put("retcode", "-1");
							impdet.put("retmsg", "新进价不允许高于原进价");
							return  impdet;
						}
					}
					if(!modifytype.equals("3")  && !modifytype.equals("4") && disprice < Double.parseDouble(impdet.get("newjj").toString())){
						impdet.put("retcode", "-1");
						impdet.put("retmsg", "新售价不允许低于新进价");
						return  impdet;
					}
					impdet.put("disprice", disprice);//折后价
					// The raw item value is stored here, not a parsed double.
					impdet.put("disrate", item.get("disrate") );//折扣率
					impdet.put("disamt", disamt );//减价
				}else{
					// Any prcmode other than 1, 2 or 3 is rejected here, after the checks for
					// forms 1 and 2.
					if( !item.getString("prcmode").equals("3") ){
						impdet.put("retcode", "-1");
						impdet.put("retmsg", "折扣方式不正确");
						return  impdet;
					}
					if( item.get("disamt") == null || item.get("disamt").equals("") ){
						impdet.put("retcode", "-1");
						impdet.put("retmsg", "请输入减价金额");
						return  impdet;
					}
					if( Double.parseDouble(item.get("disamt").toString()) < 0 ){
						impdet.put("retcode", "-1");
						impdet.put("retmsg", "减价金额不能小于0");
						return  impdet;
					}
					double disprice = 0.00;
					double disrate = 0.000000;
					// Example: sale 20 − 5 = 15, so disrate = 0.75. A disamt larger than the sale
					// price gives a negative disprice, which is only caught when modifytype is not
					// 3 or 4.
					disprice = item.getDouble("sale_price") -item.getDouble("disamt");
					//取单据精度
					if(!Precision.equals("0"))
						disprice = doubleConvert(disprice, Precision);
					disrate = disprice / item.getDouble("sale_price");
					if( multeorg ){//为多机构的
						if( Double.parseDouble(impdet.get("newjj").toString()) > Double.parseDouble(impdet.get("oldjj").toString()) ){
							impdet.put("retcode", "-1");
							impdet.put("retmsg", "新进价不允许高于原进价");
							return  impdet;
						}
					}else{
						if( disprice > item.getDouble("sale_price") ){
							impdet.put("retcode", "-1");
							impdet.put("retmsg", "新售价不允许高于原售价");
							return  impdet;
						}
						if( Double.parseDouble(impdet.get("newjj").toString()) > Double.parseDouble(impdet.get("oldjj").toString()) ){
							impdet.put("retcode", "-1");
							impdet.put("retmsg", "新进价不允许高于原进价");
							return  impdet;
						}
					}
					if(!modifytype.equals("3")  && !modifytype.equals("4") && disprice < Double.parseDouble(impdet.get("newjj").toString())){
						impdet.put("retcode", "-1");
						impdet.put("retmsg", "新售价不允许低于新进价");
						return  impdet;
					}
					impdet.put("disprice", disprice);//折后价
					impdet.put("disrate", disrate );//折扣率
					// The raw item value is stored here, so it is not re-derived from the rounded
					// disprice.
					impdet.put("disamt",item.get("disamt") );//减价
				}
			}

		}else{
			if(multeorg){
				impdet.put("ispopkk", "");//扣货商品及供应商
				impdet.put("kksupid", "");//可扣货供应商
				impdet.put("kksupid_name", "");//可扣货供应商名称
			}else{
				// Unlike the branch above, vendor_id is checked afterwards and overwrites kksupid
				// when both are filled.
				if(item.get("kksupid") != null && !item.get("kksupid").equals("")){//如果供应商不为空
					impdet.put("kksupid", item.getString("kksupid"));//可扣货供应商
					impdet.put("kksupid_name", "["+item.getString("kksupid")+"]"+item.getString("kksupid_name"));//可扣货供应商名称
				}
				if(item.getString("vendor_id") != null && !item.getString("vendor_id").equals("")){
					impdet.put("kksupid", item.getString("vendor_id"));//有供应商编号时以其为准
					impdet.put("kksupid_name", "["+item.getString("vendor_id")+"]"+item.getString("vendor_name"));//可扣货供应商名称
				}
			}
		}

		// Success is signalled by the absence of retcode.
		return impdet;

	}


    @Transactional(propagation = Propagation.REQUIRED)
    public Map<String, Object> Verifyeffect6002203_2(JSONObject item, JSONObject para, String billmoudleid, String billno, Long ent_id) {
        Map<String, Object> impdet = new HashMap<>();
        impdet.put("rowno", item.getInteger("rowno"));
        impdet.put("billno", billno);
        impdet.put("ent_id", ent_id);
        // Keeps only the first seven characters, so "6002203_2" is stored as "6002203". An id
        // shorter than seven characters throws StringIndexOutOfBoundsException.
        impdet.put("billmoudleid", billmoudleid.substring(0, 7));
        if (item.getString("mfid") != null && !item.getString("mfid").equals("")) {
            impdet.put("mfid", item.getString("mfid").trim());
            impdet.put("mfid_name", "[" + item.getString("mfid").trim() + "]" + item.getString("mfid_name"));
        } else {
            impdet.put("mfid", "");
            impdet.put("mfid_name", "");
        }
        if (item.getString("ppcode") != null && !item.getString("ppcode").equals("")) {
            impdet.put("ppcode", item.getString("ppcode").trim());
            impdet.put("ppcode_name", "[" + item.getString("ppcode").trim() + "]" + item.getString("ppcode_name"));
        } else {
            impdet.put("ppcode", "");
            impdet.put("ppcode_name", "");
        }

        if (item.getString("catcode") != null && !item.getString("catcode").equals("")) {
            impdet.put("catcode", item.getString("catcode").trim());
            impdet.put("catcode_name", "[" + item.getString("catcode").trim() + "]" + item.getString("catcode_name"));
        } else {
            impdet.put("catcode", "");
            impdet.put("catcode_name", "");
        }
        impdet.put("popsetmodel", "2");
        // A blank or missing popjoinmodel defaults to "N".
        impdet.put("popjoinmodel", (item.get("popjoinmodel") != null && !item.get("popjoinmodel").equals("")) ? item.get("popjoinmodel") : "N");
        // For "6002214_2" every price, limit and discount field below is skipped, and the map
        // holds only the identity and code fields set above.
        if (!billmoudleid.equals("6002214_2")) {
            if (item.get("popjj") != null && !item.get("popjj").equals("")) {
                // Any non-numeric text throws NumberFormatException instead of producing a
                // retcode. The same applies to every Double.parseDouble call below.
                impdet.put("popjj", Double.parseDouble(item.get("popjj").toString()));
            } else {
                // Blank numeric fields default to the Integer 0, while filled ones become a
                // Double. Readers of the map must accept either type.
                impdet.put("popjj", 0);
            }
            impdet.put("ispopkk", "");
            if (item.get("popzkfd") != null && !item.get("popzkfd").equals("")) {
                impdet.put("popzkfd", item.getDouble("popzkfd"));
            } else {
                // A blank row value falls back to the popzkfd in para. If para has no popzkfd
                // either, the value is null and the check further down rejects the row.
                impdet.put("popzkfd",para.getDouble("popzkfd"));
            }
            if (item.get("orderlimit") != null && !item.get("orderlimit").equals("")) {
                impdet.put("orderlimit", Double.parseDouble(item.get("orderlimit").toString()));
            } else {
                impdet.put("orderlimit", 0);
            }
            if (item.get("custdaylimit") != null && !item.get("custdaylimit").equals("")) {
                impdet.put("custdaylimit", Double.parseDouble(item.get("custdaylimit").toString()));
            } else {
                impdet.put("custdaylimit", 0);
            }
            if (item.get("custtotlimit") != null && !item.get("custtotlimit").equals("")) {
                impdet.put("custtotlimit", Double.parseDouble(item.get("custtotlimit").toString()));
            } else {
                impdet.put("custtotlimit", 0);
            }
            if (item.get("topicdaylimit") != null && !item.get("topicdaylimit").equals("")) {
                impdet.put("topicdaylimit", Double.parseDouble(item.get("topicdaylimit").toString()));
            } else {
                impdet.put("topicdaylimit", 0);
            }
            if (item.get("topictotlimit") != null && !item.get("topictotlimit").equals("")) {
                impdet.put("topictotlimit", Double.parseDouble(item.get("topictotlimit").toString()));
            } else {
                impdet.put("topictotlimit", 0);
            }
            // StringUtils.isEmpty treats both null and "" as empty. The accepted range is
            // inclusive: 0 and 1 both pass.
            if (!StringUtils.isEmpty(item.get("popzkmk"))) {
                if (Double.parseDouble(item.get("popzkmk").toString()) > 1 || Double.parseDouble(item.get("popzkmk").toString()) < 0) {
                    impdet.put("retcode", "-1");
                    impdet.put("retmsg", "折扣门槛不在0-1范围内");
                    return impdet;
                }
                impdet.put("popzkmk", Double.parseDouble(item.get("popzkmk").toString()));
            } else {
                impdet.put("popzkmk", 0);
            }
            // This runs after popzkfd was filled from the row or from para, so it catches only the
            // case where both were blank.
            if (impdet.get("popzkfd") == null || impdet.get("popzkfd").equals("")) {
                impdet.put("retcode", "-1");
                impdet.put("retmsg", "请输入供应商折扣承担");
                return impdet;
            }
            double popzkfd = Double.parseDouble(impdet.get("popzkfd").toString());
            // Both bounds are inclusive, so 0 and 1 are accepted.
            if (popzkfd < 0 || popzkfd > 1) {
                impdet.put("retcode", "-1");
                impdet.put("retmsg", "供应商折扣承担只能0-1之间");
                return impdet;
            }
            // Only these two modules require a discount form. Other module ids leave prcmode,
            // disrate, disamt and disprice unset.
            if (billmoudleid.equals("6002203_2") || billmoudleid.equals("6002206_2")) {
                if (item.getString("prcmode") == null || item.getString("prcmode").equals("")) {
                    impdet.put("retcode", "-1");
                    impdet.put("retmsg", "请输入折扣形式");
                    return impdet;
                } else {
                    impdet.put("prcmode", item.getString("prcmode"));
                }

                // Form "2" is a rate and form "3" is a fixed amount. Each branch zeroes the other
                // form's fields, so only one discount value is ever non-zero.
                if (impdet.get("prcmode").toString().equals("2")) {
                    if (item.get("disrate") == null || item.get("disrate").equals("")) {
                        impdet.put("retcode", "-1");
                        impdet.put("retmsg", "请输入折扣率");
                        return impdet;
                    } else if (Double.parseDouble(item.get("disrate").toString()) > 1 || Double.parseDouble(item.get("disrate").toString()) < 0) {
                        impdet.put("retcode", "-1");
                        impdet.put("retmsg", "折扣率只能在0-1之间");
                        return impdet;
                    } else {
                        impdet.put("disamt", 0);
                        impdet.put("disprice", 0);
                        impdet.put("disrate", Double.parseDouble(item.get("disrate").toString()));
                    }
                } else if (impdet.get("prcmode").toString().equals("3")) {
                    if (item.get("disamt") == null || item.get("disamt").equals("")) {
                        impdet.put("retcode", "-1");
                        impdet.put("retmsg", "请输入减价金额");
                        return impdet;
                    } else if (Double.parseDouble(item.get("disamt").toString()) < 0) {
                        impdet.put("retcode", "-1");
                        impdet.put("retmsg", "减价金额不能小于0");
                        return impdet;
                    } else {
                        impdet.put("disrate", 0);
                        impdet.put("disamt", Double.parseDouble(item.get("disamt").toString()));
                        impdet.put("disprice", 0);
                    }
                } else {
                    impdet.put("retcode", "-1");
                    impdet.put("retmsg", "折扣方式不正确");
                    return impdet;
                }
            }
        }
        return impdet;
    }

    @Transactional(propagation = Propagation.REQUIRED)
    public Map<String, Object> Verifyeffect6002203_3(JSONObject item, JSONObject para, String billmoudleid, String billno, Long ent_id) {
        Map<String, Object> impdet = new HashMap<>();
        impdet.put("rowno", item.getInteger("rowno"));
        impdet.put("billno", billno);
        impdet.put("ent_id", ent_id);
        // Throws StringIndexOutOfBoundsException if the id is shorter than seven characters;
        // "6002203_3" becomes "6002203".
        impdet.put("billmoudleid", billmoudleid.substring(0, 7));
        if (item.getString("mfid") != null && !item.getString("mfid").equals("")) {
            impdet.put("mfid", item.getString("mfid").trim());
            impdet.put("mfid_name", "[" + item.getString("mfid").trim() + "]" + item.getString("mfid_name"));
        } else {
            impdet.put("mfid", "");
            impdet.put("mfid_name", "");
        }
        // Copied as given, without the trim or the "[code]name" format used for mfid.
        impdet.put("supid", item.getString("code"));
        impdet.put("supid_name", item.getString("name"));

        impdet.put("popsetmodel", "3");
        impdet.put("popjoinmodel", (item.get("popjoinmodel") != null && !item.get("popjoinmodel").equals("")) ? item.get("popjoinmodel") : "N");
        // For "6002214_3" the price, limit and discount fields are skipped entirely.
        if (!billmoudleid.equals("6002214_3")) {
            if (item.get("popjj") != null && !item.get("popjj").equals("")) {
                impdet.put("popjj", Double.parseDouble(item.get("popjj").toString()));
            } else {
                impdet.put("popjj", 0);
            }
            impdet.put("ispopkk", "");
            if (item.get("popzkfd") != null && !item.get("popzkfd").equals("")) {
                impdet.put("popzkfd", item.getDouble("popzkfd"));
            } else {
                // Falls back to para when the row leaves popzkfd blank. A null from both sources
                // is rejected below.
                impdet.put("popzkfd",para.getDouble("popzkfd"));
            }
            if (item.get("orderlimit") != null && !item.get("orderlimit").equals("")) {
                impdet.put("orderlimit", Double.parseDouble(item.get("orderlimit").toString()));
            } else {
                impdet.put("orderlimit", 0);
            }
            if (item.get("custdaylimit") != null && !item.get("custdaylimit").equals("")) {
                impdet.put("custdaylimit", Double.parseDouble(item.get("custdaylimit").toString()));
            } else {
                impdet.put("custdaylimit", 0);
            }
            if (item.get("custtotlimit") != null && !item.get("custtotlimit").equals("")) {
                impdet.put("custtotlimit", Double.parseDouble(item.get("custtotlimit").toString()));
            } else {
                impdet.put("custtotlimit", 0);
            }
            if (item.get("topicdaylimit") != null && !item.get("topicdaylimit").equals("")) {
                impdet.put("topicdaylimit", Double.parseDouble(item.get("topicdaylimit").toString()));
            } else {
                impdet.put("topicdaylimit", 0);
            }
            if (item.get("topictotlimit") != null && !item.get("topictotlimit").equals("")) {
                impdet.put("topictotlimit", Double.parseDouble(item.get("topictotlimit").toString()));
            } else {
                impdet.put("topictotlimit", 0);
            }
            if (!StringUtils.isEmpty(item.get("popzkmk"))) {
                if (Double.parseDouble(item.get("popzkmk").toString()) > 1 || Double.parseDouble(item.get("popzkmk").toString()) < 0) {
                    impdet.put("retcode", "-1");
                    impdet.put("retmsg", "折扣门槛不在0-1范围内");
                    return impdet;
                }
                impdet.put("popzkmk", Double.parseDouble(item.get("popzkmk").toString()));
            } else {
                impdet.put("popzkmk", 0);
            }
            if (impdet.get("popzkfd") == null || impdet.get("popzkfd").equals("")) {
                impdet.put("retcode", "-1");
                impdet.put("retmsg", "请输入供应商折扣承担");
                return impdet;
            }
            double popzkfd = Double.parseDouble(impdet.get("popzkfd").toString());
            if (popzkfd < 0 || popzkfd > 1) {
                impdet.put("retcode", "-1");
                impdet.put("retmsg", "供应商折扣承担只能0-1之间");
                return impdet;
            }
            // A discount form is required only for "6002203_3" and "6002206_3".
            if (billmoudleid.equals("6002203_3") || billmoudleid.equals("6002206_3")) {
                if(item.getString("prcmode") ==null|| item.getString("prcmode").equals("")){
                    impdet.put("retcode","-1");
                    impdet.put("retmsg","请输入折扣形式");
                    return impdet;
                }else{
                    impdet.put("prcmode",item.getString("prcmode"));
                }
                if (impdet.get("prcmode").toString().equals("2")) {
                    if (item.get("disrate") == null || item.get("disrate").equals("")) {
                        impdet.put("retcode", "-1");
                        impdet.put("retmsg", "请输入折扣率");
                        return impdet;
                    } else if (Double.parseDouble(item.get("disrate").toString()) > 1 || Double.parseDouble(item.get("disrate").toString()) < 0) {
                        impdet.put("retcode", "-1");
                        impdet.put("retmsg", "折扣率只能在0-1之间");
                        return impdet;
                    } else {
                        impdet.put("disamt", 0);
                        impdet.put("disprice", 0);
                        impdet.put("disrate", Double.parseDouble(item.get("disrate").toString()));
                    }
                } else if (impdet.get("prcmode").toString().equals("3")) {
                    if (item.get("disamt") == null || item.get("disamt").equals("")) {
                        impdet.put("retcode", "-1");
                        impdet.put("retmsg", "请输入减价金额");
                        return impdet;
                    } else if (Double.parseDouble(item.get("disamt").toString()) < 0) {
                        impdet.put("retcode", "-1");
                        impdet.put("retmsg", "减价金额不能小于0");
                        return impdet;
                    } else {
                        impdet.put("disrate", 0);
                        impdet.put("disamt", Double.parseDouble(item.get("disamt").toString()));
                        impdet.put("disprice", 0);
                    }
                } else {
                    impdet.put("retcode", "-1");
                    impdet.put("retmsg", "折扣方式不正确");
                    return impdet;
                }
            }
        }
        return impdet;
    }

    @Transactional(propagation = Propagation.REQUIRED)
    public Map<String, Object> Verifyeffect6002210(JSONObject item, JSONObject para, String billmoudleid, String billno, Long ent_id) {
        Map<String, Object> impdet = new HashMap<>();
        boolean multeorg = false;
        // The ALL check is case-insensitive and runs before anything else. A null mfid throws
        // NullPointerException here.
        if(item.getString("mfid").toUpperCase().equals("ALL")){
            impdet.put("retcode","-1");
            impdet.put("retmsg","门店不允许为ALL");
            return  impdet;
        }
        impdet.put("billmoudleid", billmoudleid.substring(0, 7));
        impdet.put("rowno", item.getInteger("rowno"));
        impdet.put("billno", billno);
        impdet.put("ent_id", ent_id);
        // barcode, item_code, item_name, cat_code and brand_code are trimmed without a null check,
        // so a missing value throws NullPointerException.
        impdet.put("mfid", item.getString("mfid").trim());
        impdet.put("mfid_name", "[" + item.getString("mfid").trim() + "]" + item.getString("mfid_name"));
        impdet.put("gbbarcode", item.getString("barcode").trim());
        impdet.put("gbid", item.getString("item_code").trim());
        impdet.put("gbname", item.getString("item_name").trim());
        // purchase_price is stored twice, as oldjj and as purchase, and the price check below
        // reads purchase.
        impdet.put("oldjj", item.getDouble("purchase_price"));
        impdet.put("oldprice", item.getDouble("sale_price"));
        impdet.put("wmid", item.getString("trading_term"));
        impdet.put("status", item.getString("status"));
        impdet.put("goodstype", item.getString("mattype"));
        impdet.put("catcode", item.getString("cat_code").trim());
        impdet.put("catcode_name", "[" + item.getString("cat_code").trim() + "]" + item.getString("cat_name"));
        impdet.put("ppcode", item.getString("brand_code").trim());
        impdet.put("ppcode_name", "[" + item.getString("brand_code").trim() + "]" + item.getString("brand_name"));
        impdet.put("popsetmodel", "1");
        impdet.put("popjoinmodel", "Y");
        impdet.put("purchase", item.getDouble("purchase_price"));
        impdet.put("normal_price", item.getDouble("n_purchase_price"));
        impdet.put("original_price", item.getDouble("sale_price"));
        impdet.put("company", item.getString("unit"));
        impdet.put("sales", item.getString("spec"));
        // para must contain modifytype, or this line throws NullPointerException.
        String modifytype = para.get("modifytype").toString();
        if (item.get("now_purchase") != null && !item.get("now_purchase").equals("")) {
            if (Double.parseDouble(item.get("now_purchase").toString()) < 0) {
                impdet.put("retcode", "-1");
                impdet.put("retmsg", "新进价不能小于0");
                return impdet;
            }
            impdet.put("now_purchase", Double.parseDouble(item.get("now_purchase").toString()));
            // Modify types "3" and "4" may raise the purchase price. For every other type the new
            // price must not exceed the old one; for example, 9.5 against an old price of 10
            // passes, while 10.5 is rejected.
            if (!modifytype.equals("3") && !modifytype.equals("4") && Double.parseDouble(impdet.get("now_purchase").toString()) > Double.parseDouble(impdet.get("purchase").toString())) {
                impdet.put("retcode", "-1");
                impdet.put("retmsg", "商品新进价不允许大于原进价");
                return impdet;
            }
        } else {
            // A new purchase price is mandatory, so a blank value ends validation here.
            impdet.put("retcode", "-1");
            impdet.put("retmsg", "请输入新进价");
            return impdet;
        }
        // is_makeup is considered only when ispopbc is filled; otherwise it is set to "".
        if (item.get("ispopbc") != null && !item.get("ispopbc").equals("")) {
            if (item.get("is_makeup") != null && !item.get("is_makeup").equals("")) {
                // "Y" maps to "1" and "N" maps to "2", after trimming and ignoring case. Any other
                // non-blank value leaves is_makeup unset.
                if (item.get("is_makeup").toString().trim().toUpperCase().equals("Y")) {
                    impdet.put("is_makeup", "1");
                } else if (item.get("is_makeup").toString().trim().toUpperCase().equals("N")) {
                    impdet.put("is_makeup", "2");
                }
            } else {
                // ispopbc is copied only when is_makeup is blank.
                impdet.put("is_makeup", item.getString("ispopbc"));
            }
        } else {
            impdet.put("is_makeup", "");
        }
        // kksupid takes precedence over vendor_id. When neither is filled, supid and supid_name
        // are not put at all.
        if (item.get("kksupid") != null && !item.get("kksupid").equals("")) {
            impdet.put("supid", item.getString("kksupid"));
            impdet.put("supid_name", "[" + item.getString("kksupid") + "]" + item.getString("kksupid_name"));
        } else if (multeorg) {
            impdet.put("supid", "");
            impdet.put("supid_name", "");

        } else if (item.getString("vendor_id") != null && !item.getString("vendor_id").equals("")) {
            impdet.put("supid", item.getString("vendor_id"));
            impdet.put("supid_name", "[" + item.getString("vendor_id") + "]" + item.getString("vendor_name"));
        }
        if (item.get("popjj") != null && !item.get("popjj").equals("")) {
            // Unlike the other two methods, popjj is stored as the raw row value without parsing,
            // so it may be a String.
            impdet.put("popjj",item.get("popjj"));
        }else{
            impdet.put("popjj",0);
        }
        return impdet;
    }

	
	@Transactional(propagation = Propagation.REQUIRED)
    public Map<String,Object> Verifyeffect6002212(JSONObject item,JSONObject para,String billmoudleid,String billno,Long ent_id) {
		
		 Map<String,Object> impdet=new HashMap<String,Object>();
		 // billmoudleid must be at least 7 characters, otherwise substring throws.
		 impdet.put("billmoudleid",billmoudleid.substring(0,7));
		 impdet.put("billno",billno);
		 impdet.put("ent_id",ent_id);
		 impdet.put("rowno",item.getInteger("rowno"));
		 // mfid, barcode, item_code and item_name must be present, since trim() is called on them
		 // directly.
		 impdet.put("mfid",item.getString("mfid").trim());
		 impdet.put("mfid_name","["+item.getString("mfid").trim()+"]"+item.getString("mfid_name"));
		 impdet.put("gbbarcode",item.getString("barcode").trim());
		 impdet.put("gbid",item.getString("item_code").trim());
		 impdet.put("gbname",item.getString("item_name").trim());
		 impdet.put("oldjj",item.getDouble("purchase_price"));
		 impdet.put("oldprice",item.getDouble("sale_price"));		 
		 impdet.put("wmid",item.getString("trading_term"));
		 impdet.put("status",item.getString("status"));
		 impdet.put("goodstype",item.getString("mattype"));
		 impdet.put("catcode",item.getString("cat_code"));	
		 impdet.put("catcode_name","["+item.getString("cat_code")+"]"+item.getString("cat_name"));	
		 impdet.put("ppcode",item.getString("brand_code"));	
		 impdet.put("ppcode_name","["+item.getString("brand_code")+"]"+item.getString("brand_name"));	 
		 impdet.put("popjoinmodel","Y");
		 impdet.put("unit",item.getString("unit"));	
		 impdet.put("spec",item.getString("spec"));	 
		 impdet.put("logisticsmode",item.getString("dist_mode"));	
		 
		 // fdmode must be present in para, otherwise toString() throws. Under mode "1" a new
		 // purchase price is required and parsed as a double.
		 String fdmode=para.get("fdmode").toString();
		 if(fdmode.equals("1"))
		 {
			 if(item.get("newjj")!=null && !item.get("newjj").equals(""))
			 {
				 impdet.put("newjj",Double.parseDouble(item.get("newjj").toString()));	
			 }
			 else
			 {
				 impdet.put("retcode", "-1");
	             impdet.put("retmsg", "请输入新进价");
	             return impdet;
			 }
		 }
		 
		 // Y/N flags are stored as "1"/"2"; any other non-empty value leaves the key unset.
		 if(item.get("qtdcost")!=null && !item.get("qtdcost").equals(""))
		 {
			 if(item.getString("qtdcost").equals("Y"))
			 {
				 impdet.put("qtdcost","1");
			 }
			 else if(item.getString("qtdcost").equals("N"))
			 {
				 impdet.put("qtdcost","2");
			 }
		 }
		 
		 if(item.get("islimitmkt")!=null && !item.get("islimitmkt").equals(""))
		 {
			 if(item.getString("islimitmkt").equals("Y"))
			 {
				 impdet.put("islimitmkt","1");
			 }
			 else if(item.getString("islimitmkt").equals("N"))
			 {
				 impdet.put("islimitmkt","2");
			 }
		 }
		 
		 if(item.get("isretgoods")!=null && !item.get("isretgoods").equals(""))
		 {
			 if(item.getString("isretgoods").equals("Y"))
			 {
				 impdet.put("isretgoods","1");
			 }
			 else if(item.getString("isretgoods").equals("N"))
			 {
				 impdet.put("isretgoods","2");
			 }
		 }
		 
		 if(item.get("isgift")!=null && !item.get("isgift").equals(""))
		 {
			 if(item.getString("isgift").equals("Y"))
			 {
				 impdet.put("isgift","1");
			 }
			 else if(item.getString("isgift").equals("N"))
			 {
				 impdet.put("isgift","2");
			 }
		 }
		 
		 if(item.get("isxchd")!=null && !item.get("isxchd").equals(""))
		 {
			 if(item.getString("isxchd").equals("Y"))
			 {
				 impdet.put("isxchd","1");
			 }
			 else if(item.getString("isxchd").equals("N"))
			 {
				 impdet.put("isxchd","2");
			 }
		 }
		 
		 // When ispopbc is empty, isbc is stored as empty regardless of the item's own isbc.
		 if(item.get("ispopbc")!=null && !item.get("ispopbc").equals(""))
		 {
			 if(item.get("isbc")!=null && !item.get("isbc").equals(""))
			 {
				 //ispopbc 为 2 时取 ispopbc，否则取 isbc
				 if(item.getString("ispopbc").equals("2"))
				 {
					 impdet.put("isbc",item.getString("ispopbc"));
				 }
				 else
				 {
					 impdet.put("isbc",item.getString("isbc"));
				 }
			 }
			 else
			 {
				 impdet.put("isbc",item.getString("ispopbc"));
			 }
		 }
		 else
		 {
			 impdet.put("isbc","");
		 }
		 
		 if(item.getString("vendor_id")!=null && !item.getString("vendor_id").equals(""))
		 {
			 impdet.put("supid",item.getString("vendor_id"));
			 impdet.put("supid_name",item.getString("vendor_name"));
		 }
		 
		  
		 // The deduction supplier defaults to the vendor when kksupid is not given.
		 if(item.get("kksupid")!=null && !item.get("kksupid").equals(""))
		 {
			 impdet.put("kksupid",item.getString("kksupid"));
			 impdet.put("kksupid_name","["+item.getString("kksupid")+"]"+item.getString("kksupid_name"));
		 }
		 else if(item.getString("vendor_id")!=null && !item.getString("vendor_id").equals(""))
		 {
			 impdet.put("kksupid",item.getString("vendor_id"));
			 impdet.put("kksupid_name","["+item.getString("vendor_id")+"]"+item.getString("vendor_name"));
		 }
		 
		
		 if(item.get("popjj")!=null && !item.get("popjj").equals(""))
		 {							
			 impdet.put("popjj",item.get("popjj"));		 					
		 }
		 else
		 {
			 impdet.put("popjj",0);
		 }
		 
		 // When buyygl is positive all DM and promotion planning fields become mandatory; the
		 // first missing one returns retcode -1 with its message. Fields already put into the map
		 // stay in the returned result.
		 if(item.get("buyygl")!=null && !item.get("buyygl").equals("") && item.getDouble("buyygl")>0)
		 {
			 if(item.get("dmshow")!=null && !item.get("dmshow").equals(""))
			 {
				 impdet.put("dmshow",item.get("dmshow"));
			 }
			 else
			 {
				 impdet.put("retcode", "-1");
		         impdet.put("retmsg", "请输入DM表现形式");
		         return impdet;
			 }
			 
			 if(item.get("xcstyle")!=null && !item.get("xcstyle").equals(""))
			 {
				 impdet.put("xcstyle",item.get("xcstyle"));
			 }
			 else
			 {
				 impdet.put("retcode", "-1");
		         impdet.put("retmsg", "请输入宣传方式");
		         return impdet;
			 }
			 
			 if(item.get("issdm")!=null && !item.get("issdm").equals(""))
			 {
				 impdet.put("issdm",item.get("issdm"));
			 }
			 else
			 {
				 impdet.put("retcode", "-1");
		         impdet.put("retmsg", "请输入是否上DM");
		         return impdet;
			 }
			 
			 if(item.get("adshowstyle")!=null && !item.get("adshowstyle").equals(""))
			 {
				 impdet.put("adshowstyle",item.get("adshowstyle"));
			 }
			 else
			 {
				 impdet.put("retcode", "-1");
		         impdet.put("retmsg", "请输入建议陈列方式");
		         return impdet;
			 }
			 
			 if(item.get("propolicy")!=null && !item.get("propolicy").equals(""))
			 {
				 impdet.put("propolicy",item.get("propolicy"));
			 }
			 else
			 {
				 impdet.put("retcode", "-1");
		         impdet.put("retmsg", "请输入促销政策");
		         return impdet;
			 }
			 
			 if(item.get("ygfirstdate")!=null && !item.get("ygfirstdate").equals(""))
			 {
				 impdet.put("ygfirstdate",item.get("ygfirstdate"));
			 }
			 else
			 {
				 impdet.put("retcode", "-1");
		         impdet.put("retmsg", "请输入预估第一批到货日期");
		         return impdet;
			 }
			 
			 if(item.get("ygprosdate")!=null && !item.get("ygprosdate").equals(""))
			 {
				 impdet.put("ygprosdate",item.get("ygprosdate"));
			 }
			 else
			 {
				 impdet.put("retcode", "-1");
		         impdet.put("retmsg", "请输入估促销开始日期");
		         return impdet;
			 }
			 
			 if(item.get("ygproedate")!=null && !item.get("ygproedate").equals(""))
			 {
				 impdet.put("ygproedate",item.get("ygproedate"));
			 }
			 else
			 {
				 impdet.put("retcode", "-1");
		         impdet.put("retmsg", "请输入预估促销结束日期");
		         return impdet;
			 }
		 }
		
		 return impdet;
    }


    public ServiceResponse getCheckList(ServiceSession session, JSONObject jsonparam) throws Exception
    {
		if (session == null)
			return ServiceResponse.buildFailure(session, "50001");
		if (StringUtils.isEmpty(jsonparam))
			return ServiceResponse.buildFailure(session, "50003");
		
		if (StringUtils.isEmpty(jsonparam.get("billno")))
			return ServiceResponse.buildFailure(session, "50000", "{0} {1} 为空", new Object[] { "","billno" });
		
		JSONArray checkList = getCheckData(jsonparam.getString("billno"), session);
		
		JSONObject json = new JSONObject();
		
        // flag "1" means at least one item is priced below the promotion price and exdata lists
        // them.
        if (checkList.size() <= 0) {
            json.put("flag", "0");
        } else {
            json.put("flag", "1");
            json.put("exdata",checkList);
        }

        return ServiceResponse.buildSuccess(json);
    }
	
	public JSONArray getCheckData(String billno, ServiceSession session) throws Exception
	{
		JSONArray checkList = new JSONArray();
		
		JSONObject json = new JSONObject();
		
		json.put("billno", billno);
		PopEventHeadBean bh = doSearchOne(json, PopEventHeadBean.class);
		
		if(bh ==null)
			return checkList;
		
		StringBuffer total= new StringBuffer();
		
		json.clear();
		
		json.put("billno", billno);
		// total is shared by both searches, so its final content comes from the detail search.
		List<BillMktBean> mktlist = doSearch(json, BillMktBean.class,total);
		
		
		// Only detail rows with set mode 1 and price mode 1 are checked.
		json.put("popsetmodel", "1");
		json.put("prcmode", "1");
		List<PopEventDetailBean> bd = doSearch(json, PopEventDetailBean.class,total);
		
		for(int i = 0 ; i < bd.size() ; i++ )
		{
			PopEventDetailBean bd_row = bd.get(i);
			ServiceResponse response = null;
			JSONObject jsongoods = new JSONObject();
			
        	jsongoods.put("fields","org_code,item_code,item_name,sale_price");
        	jsongoods.put("barcode",bd_row.getGbbarcode());
        	jsongoods.put("jygs", bh.getCorpid());
        	JSONObject json_oldprice = new JSONObject();
			// Asks for items whose current sale price is lower than the row's promotion price.
			json_oldprice.put("$lt",bd_row.getDisprice());
			jsongoods.put("sale_price",json_oldprice );
        	
        	if(bh.getCategory() != null && !bh.getCategory().equals(""))
        		jsongoods.put("majorid",bh.getCategory());
        	
        	String methods = "";
    		
        	// Head store "00" with row store "ALL" means every store of the bill, queried through
        	// the by-org search with the store list.
        	if(bh.getMktid().equals("00") && bd_row.getMktid().equals("ALL"))
        	{
        		String[] mktid=new String[mktlist.size()];
	            for(int j=0;j<mktlist.size();j++)
	            {
	            	mktid[j]=mktlist.get(j).getMktid();	            			            	
	            }
	            jsongoods.put("org_code", mktid);
	            methods = "ocm.mdm.goods.searchbyorg";
        	}
        	else
        	{
        		if(!bh.getMktid().equals("00"))
	    			jsongoods.put("org_code",bh.getMktid());
	    		
	    		// A specific row store overrides the head store for this query.
	    		if(!bd_row.getMktid().equals("ALL"))
	    			jsongoods.put("org_code",bd_row.getMktid());
	    		methods = "ocm.mdm.goods.searchbyall";
        	}
        	
    		response = RestClientUtils.getRestUtils().sendRequest(session, methods,jsongoods.toJSONString());
    		JSONObject jobj = (JSONObject)response.getData();
    		// Rows with no matching goods are skipped; the response is assumed to carry
    		// total_results.
    		if(Double.parseDouble(jobj.get("total_results").toString())<1)
    			continue;
    		JSONArray goodsdata = (JSONArray) jobj.get("item_business");
    		
    		for(int k =0;k < goodsdata.size() ;k++ )
    		{
    			JSONObject json_goods = goodsdata.getJSONObject(k);
    			// Each returned item is tagged with the promotion price and row number it was
    			// checked against.
    			json_goods.put("disprice", bd_row.getDisprice());
    			json_goods.put("rowno", bd_row.getRowno());
    			checkList.add(json_goods);
    		}
		}
		
		return checkList;
	}
	
	@Override
	public ServiceResponse getdefaultsymbol(ServiceSession session,JSONObject jsonparam) throws Exception
	{
		if (session == null)
			return ServiceResponse.buildFailure(session, "50001");
		
		if (StringUtils.isEmpty(jsonparam))
			return ServiceResponse.buildFailure(session,"50003");
		if (StringUtils.isEmpty(jsonparam.get("billmoduleid")))
			return ServiceResponse.buildFailure(session,"50000","{0} {1} 为空",new Object[] { "","billmoduleid" });
		
		SqlSessionTemplate db = getStorageOperations(FMybatisTemplate.class).getSqlSessionTemplate();
		Map<String, Object> map = new HashMap<String, Object>();
				
		//以绑定参数方式查询
		String newsql="Select popsymbol from billmain where billid=?";
		JdbcTemplate jdbc = new JdbcTemplate(db.getConfiguration().getEnvironment().getDataSource());
		List<Map<String, Object>> rows = jdbc.queryForList(newsql, jsonparam.get("billmoduleid").toString());
		// Only the first row is used; no row or a null value yields an empty popsymbol.
		map = (rows == null || rows.isEmpty()) ? null : rows.get(0);
		JSONObject json = new JSONObject();
		
		if (map!=null && map.get("popsymbol")!=null)
			json.put("popsymbol", map.get("popsymbol"));
		else
			json.put("popsymbol", "");
		
		return ServiceResponse.buildSuccess(json);
	}
	
	public ServiceResponse getdl(ServiceSession session,JSONObject jsonparam) throws Exception
	{
		if (session == null)
			return ServiceResponse.buildFailure(session,"50001");
		
		ServiceResponse response = null;
		JSONObject json = new JSONObject();
		// Adds mcclass 2 to the caller's parameters, so the caller's object is changed.
		jsonparam.put("mcclass", 2);
		response = RestClientUtils.getRestUtils().sendRequest(session, "ocm.mdm.manacat.search", jsonparam.toJSONString());
		JSONObject jobj = new JSONObject();
		jobj = (JSONObject) response.getData();
		
		return ServiceResponse.buildSuccess(jobj);
	}
	
	public String getmktsBySaleregion(ServiceSession session,String saleregion)
	{
		JSONObject jsonpara = new JSONObject();
		jsonpara.put("saleregion", saleregion);
		jsonpara.put("lastflag", "Y");
		StringBuffer sb = new StringBuffer();
		try {
			ServiceResponse response = RestClientUtils.getRestUtils().sendRequest(session, "ocm.mdm.org.search", jsonpara.toJSONString());
			JSONObject json = (JSONObject)response.getData();
			// A failed or empty lookup returns an empty string; exceptions are printed and the
			// codes gathered so far are still returned.
			if(json ==null || !json.containsKey("organization"))
				return "";
			
			JSONArray array = json.getJSONArray("organization");
			if(array== null || array.size() <= 0)
				return "";
			
			for(int i=0; i<array.size() ; i++)
			{
				JSONObject org = array.getJSONObject(i);
				sb.append(org.get("code")).append(",");
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		// Drops the trailing comma, e.g. "01,02," becomes "01,02".
		if(sb.length()>0)
			sb.delete(sb.length()-1, sb.length());
		
		return sb.toString();
	}
	
	public String getmanapara(long ent_id,String mpid)
	{
		ManaparaServiceImpl manaparasrv = new ManaparaServiceImpl();
    	ManaparaBean manapara = manaparasrv.fgetmanapara(mpid, ent_id);
    	// A missing parameter yields an empty string, not null.
    	if(manapara==null)
    		return "";
    	return manapara.getMpvalue();
	}
	
	public double doubleConvert(double f,String precision)
	{
		int dec = 0;
		int flag = 0;
		double rtnvalue = 0;
		
		if(precision.equals("0"))
			rtnvalue = f;
		else if(precision.equals("1") || precision.equals("2") || precision.equals("3") || precision.equals("4"))
		{
			if(precision.equals("1"))
			{
				dec=1;
				flag=1;
			}
			else if(precision.equals("2"))
			{
				dec=1;
				flag=0;
			}
			else if(precision.equals("3"))
			{
				dec=0;
				flag=1;
			}
			else if(precision.equals("4"))
			{
				dec=0;
				flag=0;
			}
			rtnvalue = PrecisionUtils.doubleConvert(f, dec, flag);
		}
		else if(precision.equals("5"))
		{
			// Mode 5 rounds up to one decimal: if f already has one decimal it is kept, otherwise
			// 0.1 is added before truncating, e.g. 3.21 becomes 3.31 then 3.3... assuming flag 0
			// truncates, giving 3.3 for 3.21+0.1.
			if(f != PrecisionUtils.doubleConvert(f, 1, 0))
				rtnvalue = PrecisionUtils.doubleConvert(f + 0.1, 1, 0);
			else
				rtnvalue = f;
		}
		else if(precision.equals("6"))
		{
			// Mode 6 rounds up to an integer the same way, e.g. 4.2 plus 1 is 5.2, truncated to 5;
			// 4.0 stays 4.
			if(f != PrecisionUtils.doubleConvert(f, 0, 0))
				rtnvalue = PrecisionUtils.doubleConvert(f + 1, 0, 0);
			else
				rtnvalue = f;
		}
		// Precision values outside "0" to "6" return 0, not f.
		return rtnvalue;
	}
	
	
	@Transactional(propagation = Propagation.REQUIRED)
	public void genPopDetailRepeat(JSONArray array) throws Exception
	{
		// An empty or null array does nothing, so old repeat rows are kept in that case.
		if(array == null || array.size() <= 0)
			return;
		FStorageOperations storage = null;
		try {
			storage = getStorageOperations();
			// Tenant and source bill are taken from the first element only; all elements are
			// assumed to share them. Old rows are deleted before insert so the set is replaced,
			// not appended.
			Criteria criteria=Criteria.where("ent_id").is(array.getJSONObject(0).get("ent_id"))
           		.and("sourcebillno").is(array.getJSONObject(0).get("sourcebillno"));
           Query query = new Query(criteria);
           storage.delete(query, PopEventDetailRepeatBean.class);
			storage.insert(array, AbstractEntityBean.fetchAnnotationTableName(PopEventDetailRepeatBean.class));
		} finally {
			if (storage != null)
				storage.destroy();
		}
	}
	
	@Override
	@Transactional(propagation = Propagation.REQUIRED)
	public ServiceResponse delpopdetail(ServiceSession session,JSONObject jsonparam) throws Exception
	{
		if(session == null)
		{
			return ServiceResponse.buildFailure(session, "50001");	
		}
		else if(StringUtils.isEmpty(jsonparam))
		{
			return ServiceResponse.buildFailure(session, "50003");
		}
		else if(StringUtils.isEmpty(jsonparam.get("billno")))
		{
			return ServiceResponse.buildFailure(session, "50000", "{0} {1} 为空", new Object[] { "","billno" });
		}
		
		FStorageOperations storage =null;
		
		try {
			
			storage = this.getStorageOperations();
			// The "array" value is a comma-separated list of row numbers; it must be present,
			// otherwise toString() throws. Values stay strings, so rowno matching depends on how
			// the stored field is typed.
			String[] inlist=jsonparam.get("array").toString().split(",");
			Criteria criteria=Criteria.where("ent_id").is(session.getEnt_id())
           		.and("sourcebillno").is(jsonparam.get("billno"))
           		.and("rowno").in(inlist);
           Query query = new Query(criteria);
           // Rows are processed in popsetmode order so deletes run in a stable sequence.
           query.with(new Sort(Sort.Direction.ASC, "popsetmode"));
           
           this.getLogger().info(query.toString());
           
           // Reads the repeat rows of the source bill and turns each into a delete on the detail
           // table of the target bill.
           List<PopEventDetailRepeatBean> detlist = storage.select(query, PopEventDetailRepeatBean.class);
           for(PopEventDetailRepeatBean repeat :detlist)
           {
        	   Criteria criteria_del=Criteria.where("ent_id").is(session.getEnt_id());
        	   criteria_del.and("billno").is(jsonparam.get("billno"));
        	   
        	   // For these item-level modes the delete is keyed on gbid unconditionally, even when
        	   // gbid is empty.
        	   if(repeat.getPopsetmode().equals("0000000001") || repeat.getPopsetmode().equals("0010000000") || 
        			   repeat.getPopsetmode().equals("1000000000")|| repeat.getPopsetmode().equals("0000000101") || 
        			   repeat.getPopsetmode().equals("0010000100") || repeat.getPopsetmode().equals("1100000000"))
        	   {
        		   criteria_del.and("gbid").is(repeat.getGbid());
        	   }
        	   else if(!StringUtils.isEmpty(repeat.getGbid()))
           		{
        		   	criteria_del.and("gbid").is(repeat.getGbid());
           		}
           		else if(repeat.getPopsetmode().equals("0000100000") ||repeat.getPopsetmode().equals("0000100100") )
           		{
           			criteria_del.and("supid").is(repeat.getSupid());
           		}
           		else if(repeat.getPopsetmode().equals("0000001000") ||repeat.getPopsetmode().equals("0000001100") )
           		{
           			criteria_del.and("ppcode").is(repeat.getPpcode());
           		}
           		else if(repeat.getPopsetmode().equals("0000010000") ||repeat.getPopsetmode().equals("0000010100") )
           		{
           			criteria_del.and("catcode").is(repeat.getCatcode());
           		}
           		else if(repeat.getPopsetmode().equals("0"))
           		{
           			criteria_del.and("mfid").is(repeat.getMfid());
           			criteria_del.and("catcode").is(repeat.getCatcode());
           			criteria_del.and("ppcode").is(repeat.getPpcode());
           		}
        	   
        	   // Characters 7..7 of popsetmode select the supplier-group scope; a mode shorter than
        	   // 8 characters, such as "0", has none.
        	   if(repeat.getPopsetmode().length() > 7 && repeat.getPopsetmode().substring(7, 8).equals("1") 
           				&& !repeat.getMfid().equalsIgnoreCase("all"))
           		{
           			// Narrows the delete to rows whose mfid is this row's mfid or ALL.
           			criteria_del.and("mfid").in(repeat.getMfid(), "ALL");
           		}
            	
        		Query querydel = new Query(criteria_del);
        		this.getLogger().info(querydel.toString());
        		storage.delete(querydel, PopEventDetailBean.class);
           }
		
		} finally {
			if (storage != null)
			{
				storage.destroy();
			}
		}
		
		return ServiceResponse.buildSuccess("");
		
	}
	


	@Transactional(propagation = Propagation.REQUIRED)
	public ServiceResponse importcommonlog(ServiceSession session, JSONObject jsonparam) throws Exception {
		JSONObject returnjson = new JSONObject();
		// An empty parameter is not an error: success is returned with flag "0" and nothing is
		// written.
		if (StringUtils.isEmpty(jsonparam)) {
			returnjson.put("flag", "0");
			returnjson.put("msg", "没有插入数据!");
			return ServiceResponse.buildSuccess(returnjson);
		}
		boolean flag = false;
		jsonparam.put("ent_id", session.getEnt_id());
		jsonparam.put("operatingdate", new Date());//记录每次插入时间
		FStorageOperations storage = null;
		try {
			storage = getStorageOperations();
			storage.insert(jsonparam, "commonlog");
			flag = true;
		} finally {
			if (storage != null)
				storage.destroy();
		}
		if (flag) {
			returnjson.put("flag", "2");
			returnjson.put("msg", "插入日志成功!");
		} else {
			returnjson.put("flag", "1");
			returnjson.put("msg", "插入日志失败!");
		}
		return ServiceResponse.buildSuccess(returnjson);
	}
	
	@Transactional(propagation = Propagation.REQUIRED)
	public void genImperrlog(JSONArray array, long ent_id, String billno, String popsetmode, String person, String inputername, String billmoduleid) throws Exception {
		if (array == null || array.size() <= 0) {
			return;
		}
		FStorageOperations storage = null;
		try {
			storage = getStorageOperations();
			Criteria criteria = Criteria.where("billno").is(billno).and("popsetmode").is(popsetmode);
			Query query = new Query(criteria);
			// Earlier error logs for this bill and mode are deleted before the new ones are
			// inserted. This happens only when the array is non-empty, because an empty array
			// returns at the top and leaves the old log in place.
			storage.delete(query, ImpErrLogBean.class);
			JSONArray errarray = new JSONArray();
			for (Object obj : array) {
				JSONObject errjson = new JSONObject();
				JSONObject json = (JSONObject) obj;
				errjson.put("ent_id", ent_id);
				errjson.put("ent_id", ent_id);
				errjson.put("billno", billno);
				errjson.put("popsetmode", popsetmode);
				// billmoduleid must be at least 7 characters long, otherwise substring throws. For
				// example "6002204_1" is stored as "6002204".
				errjson.put("billmoduleid", billmoduleid.substring(0, 7));
				errjson.put("inputer", person);
				errjson.put("inputer_name", person);
				errjson.put("inputdate", new Date());
				errjson.put("rowno", json.get("rowno"));
				errjson.put("retcode", json.get("retcode"));
				errjson.put("retmsg", json.get("retmsg"));
				// Null or empty source values are skipped, so those keys are absent from the log
				// row rather than stored as blanks. The import field names are mapped to the log's
				// names here, for example vendor_id to supid.
				if (json.get("item_code") != null && ! json.get("item_code").equals("")) {
					errjson.put("gbid", json.get("item_code"));
				}
				if (json.get("barcode") != null && ! json.get("barcode").equals("")) {
					errjson.put("barcode", json.get("barcode"));
				}
				if (json.get("mfid") != null && ! json.get("mfid").equals("")) {
					errjson.put("mfid", json.get("mfid"));
				}
				if (json.get("mfid_name") != null && ! json.get("mfid_name").equals("")) {
					errjson.put("mfid_name", json.get("mfid_name"));
				}
				if (json.get("vendor_id") != null && ! json.get("vendor_id").equals("")) {
					errjson.put("supid", json.get("vendor_id"));
				}
				if (json.get("vendor_name") != null && ! json.get("vendor_name").equals("")) {
					errjson.put("supid_name", json.get("vendor_name"));
				}
				if (json.get("brand_code") != null && ! json.get("brand_code").equals("")) {
					errjson.put("ppcode", json.get("brand_code"));
				}
				if (json.get("brand_name") != null && ! json.get("brand_name").equals("")) {
					errjson.put("ppcode_name", json.get("brand_name"));
				}
				if (json.get("cat_code") != null && ! json.get("cat_code").equals("")) {
					errjson.put("catcode", json.get("cat_code"));
				}
				if (json.get("cat_name") != null && ! json.get("cat_name").equals("")) {
					errjson.put("catcode_name", json.get("cat_name"));
				}
				// gbid falls back to the row's own gbid only when item_code did not already supply
				// one.
				if ((errjson.get("gbid") == null || errjson.get("gbid").equals("")) && json.get("gbid") !=null && ! json.get("gbid").equals("")) {
					errjson.put("gbid", json.get("gbid"));
				}
				errarray.add(errjson);
			}
			storage.insert(errarray, AbstractEntityBean.fetchAnnotationTableName(ImpErrLogBean.class));
		} finally {
			if (storage != null)
				storage.destroy();
		}
	}

	@Transactional(propagation = Propagation.REQUIRED)
	public void insdet(List<Map<String, Object>> implist, String billmoudleid) {
		// This assumes the storage is MyBatis-backed; the cast fails otherwise. The mapped
		// statement id is built from the module id, so one statement must exist per module.
		SqlSessionTemplate sst = ((FMybatisTemplate) getStorageOperations()).getSqlSessionTemplate();
		sst.insert("batch_insert_popdet_" + billmoudleid, implist);
	}

	@Transactional(propagation = Propagation.REQUIRED)
	public void inserrlog(List<Map<String, Object>> errlist) {
		SqlSessionTemplate sst = ((FMybatisTemplate) getStorageOperations()).getSqlSessionTemplate();
		sst.insert("batch_insert_errlog", errlist);
	}

	private static void sortArray(List<JSONObject> ja,final String field,boolean isAsc) {
		Collections.sort(ja, new Comparator<JSONObject>() {
			@Override
			public int compare(JSONObject o1, JSONObject o2) {
				// Null or empty sort values are treated as "0", so such rows sort with zero.
				Object f1 = o1.get(field);
				Object f2 = o2.get(field);
				if (f1 == null || f1.equals("")) 
					f1 = "0";
				if (f2 ==null || f2.equals(""))
					f2 = "0";
				if (field.equals("rowno")) {
					// rowno is compared numerically. A non-numeric rowno throws
					// NumberFormatException out of the sort. All other fields compare as strings,
					// so "10" sorts before "9".
					return Integer.parseInt(f1.toString()) - Integer.parseInt(f2.toString());
				} else {
					return f1.toString().compareTo(f2.toString());
				}
			}
		
		});
		// Descending order comes from reversing the ascending result, which also reverses the
		// order of elements that compare equal.
		if (!isAsc)
			Collections.reverse(ja);
	}
	
	public boolean isNumber(String string) {
		if (string == null)
			return false;
		// This accepts "-3" and "2.5" but rejects ".5", "1." and "+1".
		Pattern pattern = Pattern.compile("^-?\\d+(\\.\\d+)?$"); // 判断整数或小数的正则表达式
		return pattern.matcher(string).matches();
	}

	public boolean ishavefield(String impfields, String field) {
		// Both sides are wrapped in commas so that only whole entries match. With "a,bc" and "b",
		// the text ",a,bc," does not contain ",b,", so the result is false.
		return ",".concat(impfields).concat(",").indexOf(",".concat(field).concat(",")) >= 0;
	}

	public int checkCommon_GoodsImport(ServiceSession session, JSONArray array, String billno, String billmoduleid,
			JSONArray errarray, JSONArray successList, JSONObject impconfig) throws Exception {
		int rtn = 0;
		//6002204_1促销商品明细,6002209_1保底, 6006106_1 返利
		if (billmoduleid.equals("6002204_1") || billmoduleid.equals("6002209_1") ||billmoduleid.equals("6006106_1")) {
			checkCommon_GoodsImport1(session, array, billno, billmoduleid, errarray, successList, impconfig);

		//6006004_1品牌商赠, 6006005_1券服务费
		} else if (billmoduleid.equals("6006004_1") || billmoduleid.equals("6006005_1")) {	
			checkCommon_GoodsImport1A(session, array, billno, billmoduleid, errarray, successList, impconfig);
		//6002203_1商品券赠送，6002206_1扣点抵现，6002208_1分摊，6002233_1开账，6002203-2_1条码级促销
		} else if (billmoduleid.equals("6002203_1") || billmoduleid.equals("6002203-2_1")  || billmoduleid.equals("6002206_1") || billmoduleid.equals("6002208_1") || billmoduleid.equals("6002233_1")) {
			JSONObject json = new JSONObject();
			json.put("billno",billno);
			// The bill head is looked up by billno alone and handed to the module-specific
			// checker, which GoodsService picks from billmoduleid.
			PopEventHeadBean bh = doSearchOne(json,PopEventHeadBean.class);		
			rtn = GoodsService.getCheckObj(billmoduleid).checkCommon_GoodsImport(session,array, billno, billmoduleid, bh, errarray, successList, impconfig);	
		//包含：6002201商场支付礼券,6002207商场支付直折,6002211品牌联合促销,6002214 商品直折,
		//6001227 商品议价,6001229商户赠送券,6001228 商户回赠券,6001230 商户回赠优惠券,6001231支付赠送券,
		//6001233 支付自定义赠送券,6001232 商品自定义赠送券,6001234 品牌联合支付赠券,6001235 品牌联合自定义赠券,
		//6001250 品牌起点单价,6001236品牌券限制,6001238回点设置,
		//6001221 支付循环满赠, 6001222支付满赠, 6001223支付达标赠, 6001224 商品达标赠 , 6001225支付循环满送,6001226 支付达标送
		} else if (billmoduleid.equals("6002201_1") || billmoduleid.equals("6002205_1") || billmoduleid.equals("6002207_1") ||  billmoduleid.equals("6002211_1") ||  billmoduleid.equals("6002214_1")
	    		|| billmoduleid.equals("6001227_1") || billmoduleid.equals("6001229_1") || billmoduleid.equals("6001228_1") || billmoduleid.equals("6001230_1")
	    		|| billmoduleid.equals("6001231_1") || billmoduleid.equals("6001232_1") || billmoduleid.equals("6001233_1") || billmoduleid.equals("6001234_1") 
	    		|| billmoduleid.equals("6001235_1") || billmoduleid.equals("6001236_1") || billmoduleid.equals("6001236_1")  || billmoduleid.equals("6001238_1") || billmoduleid.equals("6001250_1")
	    		|| billmoduleid.equals("6001221_1")    | billmoduleid.equals("6001222_1")           |    billmoduleid.equals("6001223_1")  		  |    billmoduleid.equals("6001224_1")
	    		|| billmoduleid.equals("6001225_1")    | billmoduleid.equals("6001226_1") ) {
			JSONObject json = new JSONObject();
			json.put("billno",billno);
			PopEventHeadBean bh = doSearchOne(json,PopEventHeadBean.class);
			rtn = GoodsService.getCheckObj(billmoduleid).checkCommon_GoodsImport(session,array, billno, billmoduleid, bh, errarray, successList, impconfig);
			//6002102_1慧购让利
		}else if(billmoduleid.equals("6002102_1")){
			checkCommon_GoodsImport4(session,array, billno, billmoduleid, errarray, successList, impconfig);
		}else if (billmoduleid.equals("6006004_1_huiGo") || billmoduleid.equals("6006005_1_huiGo")|| billmoduleid.equals("6006002_1_huiGo")) {	
			checkCommon_huiGo_Import(session, array, billno, billmoduleid, errarray, successList, impconfig);
		} else {
			/*需要缺省的项*/
			JSONObject json = new JSONObject();
			json.put("billno",billno);
			PopEventHeadBean bh = doSearchOne(json,PopEventHeadBean.class);		
			rtn = GoodsService.getCheckObj(billmoduleid).checkCommon_GoodsImport(session,array, billno, billmoduleid, bh, errarray, successList, impconfig);
		}
		// A non-empty successList wins over the checker's return value. Branches that do not set
		// rtn therefore return 0 when nothing succeeded.
		if (successList.size() == 0)
			return rtn;
		else
			return successList.size();
	}
	
	/**
	 * 辉购门店(折扣)分摊导入，模式 1、门店商品条码 2、柜组类别品牌 3、门店供应商
	 */
	@Transactional(propagation = Propagation.REQUIRED)
	public void checkCommon_huiGo_Import(ServiceSession session, JSONArray array, String billno, String billmoduleid,
			JSONArray errarray, JSONArray successList, JSONObject impconfig) throws Exception{
		int row = 0;
		// The module id is split on "_" and the second segment is the mode, so "6006004_1_huiGo"
		// gives model "1". An id with no "_" throws ArrayIndexOutOfBoundsException here, before
		// any rows are touched.
		String[] models = billmoduleid.split("_");
		String model = models[1];
		// One id is reserved per input row and picked by row index i, so rejected rows leave their
		// ids unused. Every accepted row still gets a distinct ph_key.
		List<Long> ids = UniqueID.getUniqueIDArray(array.size());
		FMybatisTemplate storage = null;
		storage = (FMybatisTemplate)getStorageOperations();
		//删单据行
		Criteria criteria = Criteria.where("ent_id").is(session.getEnt_id()).and("billno").is(billno).and("popsetmodel").is(model);
		Query query = new Query(criteria);
		// All existing rows for this enterprise, bill and mode are deleted before the loop. A
		// re-import therefore replaces the previous import for that mode rather than adding to it.
		storage.delete(query, BillAccntTypeGoodsBean.class);
		for(int i = 0;i<array.size();i++){
			BillAccntTypeGoodsBean bgoods = new BillAccntTypeGoodsBean();
			JSONObject item = new JSONObject(array.getJSONObject(i));
			row = i+2;
			
			try {
				
				// Rows without a rowno are rejected first, because rowno is what is written to the
				// detail row and what identifies the row in errarray.
				if(item.get("rowno") == null || item.getString("rowno").trim().equalsIgnoreCase("")){
					item.put("errmsg", "导入行号不能为空或有空内容的行！");
					errarray.add(item);
					continue;
				}
				row = item.getInteger("rowno");
				
				if(model.equals("1")){
					// getString returns null for a missing key, so trim() throws here. The catch
					// below records that exception's message as errmsg instead of the Chinese
					// text.
					if(StringUtils.isEmpty(item.getString("gbbarcode").trim()) || StringUtils.isEmpty(item.getString("mktid").trim())){
						item.put("errmsg", "门店或商品条码不能为空");
						errarray.add(item);
						continue;
					}
				}else if(model.equals("2")){
					if(StringUtils.isEmpty(item.getString("catcode").trim()) 
							&& StringUtils.isEmpty(item.getString("mfid").trim()) 
							&& StringUtils.isEmpty(item.getString("ppcode").trim())){
						item.put("errmsg", "柜组或类别品牌不能全部为空！");
						errarray.add(item);
						continue;	
					}
				}else if(model.equals("3")){
					if(StringUtils.isEmpty(item.getString("supid").trim()) || StringUtils.isEmpty(item.getString("mktid").trim())){
						item.put("errmsg", "门店或供应商不能为空！");
						errarray.add(item);
						continue;	
					}
				}
				if(item.containsKey("popzkfd") && !item.getString("popzkfd").trim().isEmpty()){
					// Only an upper bound is enforced: 1 itself is accepted and negative ratios
					// pass. A non-numeric value throws NumberFormatException, which is recorded
					// through the catch.
					if(Double.parseDouble(item.getString("popzkfd")) > 1){
						item.put("errmsg", "折扣分摊比例不能大于1!");
						errarray.add(item);
						continue;	
					}else{
						bgoods.setPopzkfd(item.getDouble("popzkfd"));
					}
				}
				//承担方式
				if(item.containsKey("fdmode") && !item.getString("fdmode").trim().isEmpty()){
					String fdmode = item.getString("fdmode").trim();
					// Only modes "3" and "4" are accepted. A blank or absent fdmode skips this
					// check and leaves the field unset.
					if(!("3".equals(fdmode) || "4".equals(fdmode))){
						item.put("errmsg", "承担方式异常");
						errarray.add(item);
						continue;	
					}else{
						bgoods.setFdmode(item.getString("fdmode").trim());
					}
				}
				if(item.containsKey("popjoinmodel") && !item.getString("popjoinmodel").trim().isEmpty()){
					bgoods.setPopjoinmodel(item.getString("popjoinmodel"));
				}
				//mktid
				if(item.containsKey("mktid") && !item.getString("mktid").trim().isEmpty()){
					bgoods.setMktid(item.getString("mktid").trim());
					// When no display name is supplied, the code itself is stored as the name. The
					// catcode, ppcode, supid and mfid blocks below follow the same rule.
					if(item.containsKey("mktid_name") && !item.getString("mktid_name").trim().isEmpty()){
						 bgoods.setMktid_name(item.getString("mktid_name").trim());
					}else{
						 bgoods.setMktid_name(item.getString("mktid").trim());
					}
				}
				//gbbarcode
				if(item.containsKey("gbbarcode") && !item.getString("gbbarcode").trim().isEmpty()){
					// The barcode is stored both as gbid and as gbbarcode.
					bgoods.setGbid(item.getString("gbbarcode").trim());
					bgoods.setGbbarcode(item.getString("gbbarcode").trim());
				}
				if(item.containsKey("gbname") && !item.getString("gbname").trim().isEmpty()){
					 bgoods.setGbname(item.getString("gbname").trim());
				}
				//catcode
				if(item.containsKey("catcode") && !item.getString("catcode").trim().isEmpty()){
					bgoods.setCatcode(item.getString("catcode").trim());
					if(item.containsKey("catcode_name") && !item.getString("catcode_name").trim().isEmpty()){
						 bgoods.setCatcode_name(item.getString("catcode_name").trim());
					}else{
						 bgoods.setCatcode_name(item.getString("catcode").trim());
					}
				}
				//ppcode
				if(item.containsKey("ppcode") && !item.getString("ppcode").trim().isEmpty()){
					bgoods.setPpcode(item.getString("ppcode").trim());
					if(item.containsKey("ppcode_name") && !item.getString("ppcode_name").trim().isEmpty()){
						 bgoods.setPpcode_name(item.getString("ppcode_name").trim());
					}else{
						 bgoods.setPpcode_name(item.getString("ppcode").trim());
					}
				}
				//supid
				if(item.containsKey("supid") && !item.getString("supid").trim().isEmpty()){
					bgoods.setSupid(item.getString("supid").trim());
					if(item.containsKey("supid_name") && !item.getString("supid_name").trim().isEmpty()){
						 bgoods.setSupid_name(item.getString("supid_name").trim());
					}else{
						 bgoods.setSupid_name(item.getString("supid").trim());
					}
				}
				// mfid
				if(item.containsKey("mfid") && !item.getString("mfid").trim().isEmpty()){
					bgoods.setMfid(item.getString("mfid").trim());
					if(item.containsKey("mfid_name") && !item.getString("mfid_name").trim().isEmpty()){
						 bgoods.setMfid_name(item.getString("mfid_name").trim());
					}else{
						bgoods.setMfid_name(item.getString("mfid").trim());
					}
				}
				bgoods.setRowno(item.getInteger("rowno"));
				bgoods.setPh_key(ids.get(i));
				bgoods.setPh_timestamp(new Date());
				bgoods.setEnt_id(session.getEnt_id());
				bgoods.setBillno(billno);
				bgoods.setPopsetmodel(model);
				// Each row is inserted on its own. A failure on one row is recorded in errarray
				// and the loop continues with the next row.
				storage.insert(bgoods,"baccnttypegoodsdet");
				successList.add(item);
				
			} catch (Exception e) {
				item.put("errmsg", e.getMessage());
				errarray.add(item);
			}
		}
	}
	


	/**
	 * 校验导入的商品行，通过校验的写入单据商品明细，未通过的带上错误信息放入errarray
	 */
	public void checkCommon_GoodsImport1A(ServiceSession session, JSONArray array,
			String billno, String billmoduleid, JSONArray errarray,
			JSONArray successList,
			JSONObject impconfig) throws Exception {

		int row=0;

		JSONObject json = new JSONObject();
		json.put("billno", billno);
		
		BillAccntTypeHeadBean bh=doSearchOne(json, BillAccntTypeHeadBean.class);
		bh.getCorpid();

		FStorageOperations fso =getStorageOperations();

		Criteria cri=new Criteria();
		Query query=new Query();

		BillAccntTypeGoodsBean bgoods;

		// One id is reserved per input row, indexed by i, so a row's ph_key stays the same
		// whichever earlier rows were rejected; unused ids are simply skipped.
		List<Long> ids= UniqueID.getUniqueIDArray(array.size());

		boolean ibhaveprcmode=false;
		boolean ibhavefdmode=false;

		FMybatisTemplate storage =null;
		storage = (FMybatisTemplate) getStorageOperations();
		// The prcmode and fdmode required checks below only apply when the import configuration
		// lists those fields in impfields; with no configuration neither is enforced.
		ibhaveprcmode=ishavefield(impconfig==null?"":MapUtils.getString(impconfig,"impfields","")
				,"prcmode");
		ibhavefdmode=ishavefield(impconfig==null?"":MapUtils.getString(impconfig,"impfields","")
				,"fdmode");

		for (int i = 0; i < array.size(); i++)
		{
			// Each row is copied, so writing errmsg into it does not change the caller's array.
			JSONObject item = new JSONObject(array.getJSONObject(i));
			// Default row number is the sheet line: the first data row after the header is line 2.
			// An explicit rowno replaces it.
			row = i + 2;
			try
			{
				if(item.get("rowno")!=null&&
						!item.getString("rowno").trim().equalsIgnoreCase(""))
				{
					row=item.getInteger("rowno");
				}else {
					item.put("errmsg", "导入行号不能为空或有空内容的行！");
					errarray.add(item);
					continue;
				}

				// A missing gbbarcode or mktid key throws a NullPointerException on trim, which
				// the catch below turns into an error row with that exception's message.
				if(StringUtils.isEmpty(item.getString("gbbarcode").trim())
						||StringUtils.isEmpty(item.getString("mktid").trim()))
				{
					item.put("errmsg", "门店或商品条码不能为空");
					errarray.add(item);
					continue;
				}

				if(MapUtils.getString(item,"popjoinmodel","N").equalsIgnoreCase("Y"))
				{
					//折扣形式不能为空
					if(ibhaveprcmode&&StringUtils.isEmpty(item.get("prcmode")))
					{
						item.put("errmsg", "折扣形式不能为空！");
						errarray.add(item);
						continue;
					}

					//承担方式不能为空
					if(ibhavefdmode&&StringUtils.isEmpty(item.get("fdmode")))
					{
						item.put("errmsg", "促销承担方式不能为空！");
						errarray.add(item);
						continue;
					}
				}


				String isrepeat="N";
				int repeatrow=0;
				String code="";

				// 与单据中已有的商品明细比对
				List<BillAccntTypeGoodsBean> pdlist=bh.getBaccnttypegoodsdet();
				// Only existing details with popsetmodel "1" count as duplicates; rows stored with
				// "7" (import by barcode) are never compared here.
				for(int j=0;j<pdlist.size();j++) {
					if(!pdlist.get(j).getPopsetmodel().equals("1"))
					{
						continue;
					}

					// A duplicate needs the same store, or either side "ALL"; the same barcode,
					// matched against either the stored item id or the stored barcode; and the
					// same supplier, where a missing supplier equals a missing supplier.
					if(  (
							item.getString("mktid").trim().equalsIgnoreCase(pdlist.get(j).getMktid())
									|| item.getString("mktid").trim().equalsIgnoreCase("ALL")
									|| pdlist.get(j).getMktid().equalsIgnoreCase("ALL")
					)
							&&
							(item.getString("gbbarcode").trim().equalsIgnoreCase(pdlist.get(j).getGbid()==null?"":pdlist.get(j).getGbid())
									||item.getString("gbbarcode").trim().equalsIgnoreCase(pdlist.get(j).getGbbarcode()==null?"":pdlist.get(j).getGbbarcode()))
							&&
							(   (item.get("supid")==null?"":item.getString("supid").trim())
									.equalsIgnoreCase(pdlist.get(j).getSupid()==null?"":pdlist.get(j).getSupid())
							)

					)

					{
						isrepeat = "Y";
						repeatrow = pdlist.get(j).getRowno();
						code=pdlist.get(j).getGbid();
						break;
					}
				}
				if(isrepeat.equalsIgnoreCase("Y"))
				{
					item.put("errmsg", "门店、商品条码"
							+(item.get("supid")==null?"":"、供应商")
							+"与单据导入行号["+repeatrow+"]行一致！");
					errarray.add(item);
					continue;
				}

				// 与本次导入的后续行比对
				isrepeat = "N";
				repeatrow = 0;
				// Only later rows are scanned, so of two matching rows the earlier one is rejected
				// and the last one can still be imported. Unlike the check above, supplier and
				// barcode are compared exactly here, and only this row's "ALL" widens the store
				// match.
				for(int j=i+1;j<array.size();j++) {
					JSONObject item0 = new JSONObject(array.getJSONObject(j));
					// Uses the sheet line j+2, not the rowno column, so the reported line can
					// differ from the row's rowno.
					int row0=j+2;

					if (Objects.equals(item.get("gbbarcode"), item0.get("gbbarcode"))
									&&
									( item.getString("mktid").trim().toUpperCase().equals(item0.getString("mktid").trim().toUpperCase())
											||item.getString("mktid").trim().equalsIgnoreCase("ALL")
									)
									&& Objects.equals(item.get("supid"), item0.get("supid"))
					)
					{
						isrepeat = "Y";
						repeatrow = row0;
						break;
					}
				}
				if(isrepeat.equalsIgnoreCase("Y"))
				{
					item.put("errmsg", "门店和商品条码"
							+(item.get("supid")==null?"":"、供应商")
							+"与第["+repeatrow+"]行一致！");
					errarray.add(item);
					continue;
				}

				JSONObject jsonpara = new JSONObject();
				ServiceResponse response=null;
				JSONObject jobj = new JSONObject();
				bgoods = new BillAccntTypeGoodsBean();

				boolean isallmkt=false;

				String singermkt="";

				// 判断是否为所有门店
				if(item.getString("mktid").trim().toUpperCase().equals("ALL"))
				{
					isallmkt=true;
				}
					
				if(isallmkt==false)
				{
					jsonpara.put("code", item.getString("mktid").trim());
					response = RestClientUtils.getRestUtils().sendRequest(
							session, "ocm.mdm.org.search", jsonpara.toJSONString());
					jobj = (JSONObject) response.getData();


					// total_results is parsed as a double because the response may give it as a
					// number or a string; below 1 means no store was found, and the first match is
					// taken.
					if (Double.parseDouble(jobj.get("total_results").toString()) < 1d)
					{
						item.put("errmsg", "门店[" + item.getString("mktid") + "]不存在！");
						errarray.add(item);
						continue;
					}
					JSONArray temp = (JSONArray) jobj.get("organization");
					JSONObject orgdata=temp.getJSONObject(0);

					bgoods.setMktid(orgdata.get("code").toString());
					bgoods.setMktid_name("["+orgdata.get("code").toString()+"]"+orgdata.get("name").toString());

					// 单据指定了门店时，导入的门店必须在单据门店范围内
					if (!(bh.getMktid().equalsIgnoreCase("") || bh.getMktid().equals("%"))) {

						cri=Criteria.where("billno").is(billno).and("mktid").is(item.getString("mktid").trim());
						query=new Query(cri);
						if (fso.select(query, BillMktBean.class).size() <= 0) {
							item.put("errmsg", "门店[" + item.getString("mktid") + "]不在单据门店范围内！");
							errarray.add(item);
							continue;
						}
					}
					
					singermkt=item.getString("mktid").trim();
				}else {
					bgoods.setMktid("ALL");
					bgoods.setMktid_name("[ALL]所有");
				}
				

				jsonpara.clear();
				jsonpara.put("barcode", item.getString("gbbarcode").trim());
				String bybarcode = MapUtils.getString(item,"bybarcode","N").toUpperCase();
				if (bybarcode.equals("Y")) {
					jsonpara.put("bybarcode", bybarcode);
				}
				// For a single store the goods lookup is limited to that store; an "ALL" row
				// searches without a store.
				if(!singermkt.equals("")) {
					jsonpara.put("org_code", singermkt);
				}

				if(bh.getCategory()!=null&&!bh.getCategory().equals("")) {
					jsonpara.put("majorid", bh.getCategory());
				}
				jsonpara.put("status", "Y");
				response = RestClientUtils.getRestUtils().sendRequest(
						session, "ocm.mdm.goods.searchbyall", jsonpara.toJSONString());
				jobj = (JSONObject) response.getData();
				JSONObject goodsdata=new JSONObject();
				// Active goods are searched first; if none match, the search is repeated without
				// the status filter, so inactive goods can still be imported.
				if (Double.parseDouble(jobj.get("total_results").toString()) < 1d)
				{
					//先判断商品在OCM中是否存在，存在就去OMP中新增,不存在就报错
					jsonpara.remove("status");
					response = RestClientUtils.getRestUtils().sendRequest(
							session, "ocm.mdm.goods.searchbyall", jsonpara.toJSONString());
					jobj = (JSONObject) response.getData();
					if (Double.parseDouble(jobj.get("total_results").toString()) < 1d) {
						item.put("errmsg", "商品[" + item.getString("gbbarcode") + "]不存在！");
						errarray.add(item);
						continue;
					}
					JSONArray temp=(JSONArray)jobj.get("item_business");

					goodsdata =  temp.getJSONObject(0);
				}else
				{
					JSONArray temp=(JSONArray)jobj.get("item_business");

					goodsdata =  temp.getJSONObject(0);
				}

				bgoods.setGbid(goodsdata.get("item_code").toString()); // 商品ID
				bgoods.setGbbarcode(goodsdata.get("barcode").toString());
				bgoods.setGbname(goodsdata.get("item_name").toString()); // 商品名称
				bgoods.setStatus(StringUtils.isEmpty(goodsdata.get("status"))?"":goodsdata.getString("status"));
				bgoods.setCatcode(goodsdata.get("cat_code").toString());
				bgoods.setCatcode_name("["+goodsdata.get("cat_code").toString() +"]"+goodsdata.get("cat_name").toString());
				bgoods.setPpcode(goodsdata.get("brand_code").toString()); // 品牌ID
				bgoods.setPpcode_name("["+goodsdata.get("brand_code").toString()+"]"+goodsdata.get("brand_name").toString());

				// A popjoinmodel other than Y or N is stored as N; when the column is missing, the
				// field is left unset.
				if(item.get("popjoinmodel")!=null)
				{
					if(item.getString("popjoinmodel").trim().equals("Y")
							||item.getString("popjoinmodel").trim().equals("N")) {
						bgoods.setPopjoinmodel(item.getString("popjoinmodel").trim());
					}else
					{
						bgoods.setPopjoinmodel("N");
					}
				}

				//读取促销承担方式
				if(!StringUtils.isEmpty(item.get("fdmode")))
				{
					// Modes 2, 3, 4 and 6 are ratios that must lie within 0 to 1, for example
					// 0.85. Modes 1 and 5 are amounts that only have to be 0 or more. Any other
					// mode rejects the row.
					if(!item.getInteger("fdmode").toString().equals("2")
							&&!item.getInteger("fdmode").toString().equals("3")
							&&!item.getInteger("fdmode").toString().equals("4")
							&&!item.getInteger("fdmode").toString().equals("6")
					)
					{
						if(!item.getInteger("fdmode").toString().equals("1")
								&&!item.getInteger("fdmode").toString().equals("5")
						)
						{
							// The ServiceException is caught below, so a bad fdmode rejects only
							// this row and does not stop the import.
							throw new ServiceException("10000", "第[{0}]行促销承担方式{1}无效！",
									new Object[]{row, item.getString("fdmode")});
						}

						String columnname="";
						if(item.getInteger("fdmode").toString().equals("1"))
						{
							columnname="新进价";
						}else if(item.getInteger("fdmode").toString().equals("5"))
						{
							columnname="承担金额";
						}

						if(item.getDouble("popzkfd")<0)
						{
							throw new ServiceException("10000", "第[{0}]行{1}{2}不能小于0！",
									new Object[]{row, columnname, item.getDouble("popzkfd")});
						}

					}else {
						if (item.getDouble("popzkfd") < 0 || item.getDouble("popzkfd") > 1) {
							String columnname = "";
							if (item.getInteger("fdmode").toString().equals("2")) {
								columnname = "新扣率";
							} else if (item.getInteger("fdmode").toString().equals("3")) {
								columnname = "售价承担比例";
							} else if (item.getInteger("fdmode").toString().equals("4")) {
								columnname = "进价承担比例";
							} else if (item.getInteger("fdmode").toString().equals("6")) {
								columnname = "新毛利率";
							}
							throw new ServiceException("10000", "第[{0}]行{1}必须在0-1之间！",
									new Object[]{row, columnname});
						}
					}

					bgoods.setFdmode(item.getInteger("fdmode").toString());
					bgoods.setPopzkfd(item.getDouble("popzkfd"));
				}

				// Rows imported by barcode are stored with popsetmodel 7, the others with 1; this
				// is the value the duplicate check above filters on.
				if (bybarcode.equals("Y")) {
					bgoods.setPopsetmodel("7");
				}else {
					bgoods.setPopsetmodel("1");
				}
				// Here rowno must parse as an integer; a non-numeric rowno was already caught when
				// the row number was read above.
				bgoods.setRowno(item.getInteger("rowno"));

				bgoods.setPh_key(ids.get(i));
				bgoods.setPh_timestamp(new Date());
				bgoods.setEnt_id( session.getEnt_id());

				bgoods.setBillno(billno);
				storage.insert(bgoods,"baccnttypegoodsdet");

				successList.add(item);
			}catch (Exception e)
			{
				// Any failure, including a remote call or a missing response field, rejects only
				// this row, and processing continues with the next row.
				item.put("errmsg", e.getMessage());
				errarray.add(item);
			}

		}
		return ;
	}

/**
 * Validates imported goods rows for an existing promotion bill and inserts each accepted row as a
 * PopEventDetail record. Rows that fail go to errarray with an errmsg, accepted rows go to
 * successList, and each row is handled on its own so one failure never stops the loop.
 */
public void checkCommon_GoodsImport1(ServiceSession session, JSONArray array, String billno, String billmoduleid, JSONArray errarray, JSONArray successList,
            JSONObject impconfig) throws Exception {
        int row = 0; //当前行数
        JSONObject json = new JSONObject();
        json.put("billno", billno);
        // The bill must already exist: bh is dereferenced right away, and its detail list and
        // mktid are read for every row.
        PopEventHeadBean bh = doSearchOne(json, PopEventHeadBean.class);
        String corpid = bh.getCorpid();
        FStorageOperations fso = getStorageOperations();
        Criteria cri = new Criteria();
        Query query = new Query();
        JSONArray ja = new JSONArray();
        //seq维护
        List<Long> ids = UniqueID.getUniqueIDArray(array.size());

        FMybatisTemplate storage = null;
        storage = (FMybatisTemplate) getStorageOperations();

        // Rows with popjoinmodel=Y are only checked for a prcmode or fdmode value when that column
        // is listed in the import config's impfields.
        boolean ibhaveprcmode = ishavefield(impconfig == null ? "" : MapUtils.getString(impconfig, "impfields", ""), "prcmode");
        boolean ibhavefdmode = ishavefield(impconfig == null ? "" : MapUtils.getString(impconfig, "impfields", ""), "fdmode");

        for (int i = 0; i < array.size(); i++) {

            JSONObject item = new JSONObject(array.getJSONObject(i));
            // The reported row is i + 2, which assumes one header line in the sheet, so the first
            // data row (i = 0) is reported as row 2.
            row = i + 2;

            try {
                //行号不能为空或者有空内容的行
                if (item.get("rowno") == null || item.getString("rowno").trim().equalsIgnoreCase("")) {
                    item.put("errmsg", "导入行号不能为空或有空内容的行！");
                    errarray.add(item);
                } else if (StringUtils.isEmpty(item.getString("gbbarcode").trim()) || StringUtils.isEmpty(item.getString("mktid").trim())) {
                    item.put("errmsg", "门店或商品条码不能为空");
                    errarray.add(item);
                } else {
                    //如果是可组合参加，则折扣形式、促销承担方式不能为空
                    if (MapUtils.getString(item, "popjoinmodel", "N").equalsIgnoreCase("Y")) {
                        if (ibhaveprcmode && StringUtils.isEmpty(item.get("prcmode"))) {
                            item.put("errmsg", "折扣形式不能为空！");
                            errarray.add(item);
                            continue;
                        }
                        if (ibhavefdmode && StringUtils.isEmpty(item.get("fdmode"))) {
                            item.put("errmsg", "促销承担方式不能为空！");
                            errarray.add(item);
                            continue;
                        }
                    }
                    //查询excl中是存在重复数据
                    String isrepeat = "N";//默认否
                    int repeatrow = 0;//重复行号
                    String code = "";//关联商品
                    //查看与之前的保存的存在重复（门店和条码）
                    List<PopEventDetailBean> pdlist = bh.getPopeventdetail();
                    // This compares the row with details already saved on the bill. Only
                    // single-item details (popsetmodel 1 or 7) are compared. ALL on either side
                    // matches any store, the barcode may equal the saved gbid or gbbarcode, and a
                    // missing supid counts as "".
                    for (int j = 0; j < pdlist.size(); j++) {
                        if ((pdlist.get(j).getPopsetmodel().equals("1") || pdlist.get(j).getPopsetmodel().equals("7"))
                                && ((item.getString("mktid").trim().equalsIgnoreCase(pdlist.get(j).getMktid()) || item.getString("mktid").trim().equalsIgnoreCase("ALL")
                                || pdlist.get(j).getMktid().equalsIgnoreCase("ALL"))
                                && (item.getString("gbbarcode").trim().equalsIgnoreCase(pdlist.get(j).getGbid() == null ? "" : pdlist.get(j).getGbid())
                                || item.getString("gbbarcode").trim().equalsIgnoreCase(pdlist.get(j).getGbbarcode() == null ? "" : pdlist.get(j).getGbbarcode()))
                                && (item.get("supid") == null ? "" : item.getString("supid").trim()).equalsIgnoreCase(pdlist.get(j).getSupid() == null ? "" : pdlist.get(j).getSupid()))) {
                            repeatrow = pdlist.get(j).getRowno();
                            code = pdlist.get(j).getGbid();
                            isrepeat = "Y";
                            break;
                        }
                    }
                    if (isrepeat.equalsIgnoreCase("Y")) {
                        item.put("errmsg", "门店、商品条码" + (item.get("supid") == null ? "" : "、供应商") + "与单据导入行号[" + repeatrow + "]行一致！");
                        errarray.add(item);
                        continue;
                    }
                    // This scan only looks at later rows in the sheet, so the earlier of two
                    // duplicate rows is the one rejected and points at the later row number.
                    // Barcode and supid must match exactly, including case and whitespace, unlike
                    // the store comparison.
                    isrepeat = "N";
                    repeatrow = 0;
                    for (int j = i + 1; j < array.size(); j++) {
                        JSONObject item0 = new JSONObject(array.getJSONObject(j));
                        int row0 = j + 2;
                        // If this row's mktid is ALL, it collides with any later row that has the
                        // same barcode and supplier, whatever that row's store is.
                        if (Objects.equals(item.get("gbbarcode"), item0.get("gbbarcode")) && ((item0.get("mktid") != null && item.getString("mktid").trim().toUpperCase().equals(item0.getString("mktid").trim().toUpperCase()))
                                || item.getString("mktid").trim().equalsIgnoreCase("ALL"))
                                && Objects.equals(item.get("supid"), item0.get("supid"))) {
                            isrepeat = "Y";
                            repeatrow = row0;
                            break;
                        }
                    }
                    if (isrepeat.equalsIgnoreCase("Y")) {
                        item.put("errmsg", "门店和商品条码" + (item.get("supid") == null ? "" : "、供应商") + "与第[" + repeatrow + "]行一致！");
                        errarray.add(item);
                        continue;
                    }

                    //校验门店
                    JSONObject jsonpara = new JSONObject();
                    ServiceResponse response = null;
                    JSONObject jobj = new JSONObject();

                    PopEventDetailBean bgoods = new PopEventDetailBean();

                    boolean isallmkt = false;
                    String singermkt = "";
                    if (item.getString("mktid").trim().toUpperCase().equals("ALL")) {
                        isallmkt = true;
                    }
                    if (!isallmkt) {
                        jsonpara.put("code", item.getString("mktid").trim());
                        jsonpara.put("jygs", corpid);
                        response = RestClientUtils.getRestUtils().sendRequest(session, "ocm.mdm.org.search", jsonpara.toJSONString());
                        jobj = (JSONObject) response.getData();

                        // total_results may come back as a decimal string, so it is parsed as a
                        // double. The store code must match exactly one organization.
                        if (Double.parseDouble(jobj.get("total_results").toString()) < 1) {
                            item.put("errmsg", "门店[" + item.getString("mktid") + "]不存在！");
                            errarray.add(item);
                            continue;
                        }

                        if (Double.parseDouble(jobj.get("total_results").toString()) > 1) {
                            item.put("errmsg", "门店[" + item.getString("mktid") + "]在系统中有重复！");
                            errarray.add(item);
                            continue;
                        }

                        JSONObject orgdata = ((JSONArray) jobj.get("organization")).getJSONObject(0);
                        // 门店范围
                        bgoods.setMktid(orgdata.get("code").toString());
                        bgoods.setMktid_name("[" + orgdata.get("code").toString() + "]" + orgdata.get("name").toString());

                        //判断门店不是全部
                        if (!bh.getMktid().equalsIgnoreCase("")) {
                            cri = Criteria.where("billno").is(billno).and("mktid").is(item.getString("mktid").trim());   //按单据号和门店查询单据门店范围
                            query = new Query(cri);
                            if (fso.select(query, BillMktBean.class).size() <= 0) {
                                item.put("errmsg", "门店[" + item.getString("mktid") + "]不在单据门店范围内！");
                                errarray.add(item);
                                continue;
                            }
                        }
                        // singermkt is only set when one store is known. It narrows the goods
                        // lookup by org_code, and ALL on an all-store bill leaves it empty.
                        singermkt = item.getString("mktid").trim();
                    } else { //全部门店的核查
                        // For an ALL row, "", "%" and "00" in the bill's mktid all mean every
                        // store. Any other value puts the row on the bill's own store.
                        if (bh.getMktid().equals("") || bh.getMktid().equals("%") || bh.getMktid().equals("00")) {
                            bgoods.setMktid("ALL");
                            bgoods.setMktid_name("[ALL]所有");
                        } else {
                            singermkt = bh.getMktid();
                            bgoods.setMktid(bh.getMktid());
                            bgoods.setMktid_name(bh.getMktid_name());
                        }
                    }
                    //读取商品基础信息
                    jsonpara.clear();
                    jsonpara.put("barcode", item.getString("gbbarcode").trim());
                    String bybarcode = MapUtils.getString(item, "bybarcode", "N").toUpperCase();

                    if (bybarcode.equals("Y")) {
                        jsonpara.put("bybarcode", bybarcode);
                    }

                    if (!singermkt.equals("")) {
                        jsonpara.put("org_code", singermkt);
                    }
                    jsonpara.put("jygs", corpid);

                    if (bh.getCategory() != null && !bh.getCategory().equals("")) {
                        jsonpara.put("majorid", bh.getCategory());
                    }
                    jsonpara.put("status", "Y");
                    response = RestClientUtils.getRestUtils().sendRequest(session, "ocm.mdm.goods.searchbyall", jsonpara.toJSONString());
                    jobj = (JSONObject) response.getData();
                    JSONObject goodsdata = new JSONObject();
                    // Active goods are searched first. If none are found the status filter is
                    // dropped, so inactive goods can still be imported. Only the first match is
                    // used either way.
                    if (Double.parseDouble(jobj.get("total_results").toString()) < 1) {
                        //如果取不到商品信息就搜索停用状态的
                        jsonpara.remove("status");
                        response = RestClientUtils.getRestUtils().sendRequest(session, "ocm.mdm.goods.searchbyall", jsonpara.toJSONString());
                        jobj = (JSONObject) response.getData();
                        if (Double.parseDouble(jobj.get("total_results").toString()) < 1) {
                            item.put("errmsg", "商品[" + item.getString("gbbarcode") + "]不存在！");
                            errarray.add(item);
                            continue;
                        }
                        //商品信息
                        goodsdata = ((JSONArray) jobj.get("item_business")).getJSONObject(0);
                    } else {
                        goodsdata = ((JSONArray) jobj.get("item_business")).getJSONObject(0);
                    }
                    // item_code, barcode, item_name, cat_code, cat_name, brand_code and brand_name
                    // must all be present, because toString on a missing value throws and the
                    // catch block turns it into a row error.
                    bgoods.setGbid(goodsdata.get("item_code").toString());
                    // 商品条码
                    bgoods.setGbbarcode(goodsdata.get("barcode").toString());
                    bgoods.setGbname(goodsdata.get("item_name").toString());
                    // 商品分类
                    bgoods.setGoodstype(StringUtils.isEmpty(goodsdata.get("typeid"))?"":goodsdata.getString("typeid"));
                    // 贸易条款信息
                    bgoods.setWmid(StringUtils.isEmpty(goodsdata.get("trading_term"))?"":goodsdata.getString("trading_term"));
                    // 商品状态
                    bgoods.setStatus(StringUtils.isEmpty(goodsdata.get("status"))?"":goodsdata.getString("status"));
                    // 商品分类
                    bgoods.setCatcode(goodsdata.get("cat_code").toString());
                    bgoods.setCatcode_name("[" + goodsdata.get("cat_code").toString() + "]" + goodsdata.get("cat_name").toString());
                    // 品牌信息
                    bgoods.setPpcode(goodsdata.get("brand_code").toString());
                    bgoods.setPpcode_name("[" + goodsdata.get("brand_code").toString() + "]" + goodsdata.get("brand_name").toString());
                    if(!StringUtils.isEmpty(goodsdata.get("pknumber"))) {
                        bgoods.setPknumber(goodsdata.getString("pknumber"));
                    }
                    if(!StringUtils.isEmpty(goodsdata.get("istakeout"))) {
                        bgoods.setPopdivd(goodsdata.getString("istakeout"));
                    }
                    if(!StringUtils.isEmpty(goodsdata.get("uid"))) {
                        bgoods.setGuid(goodsdata.getString("uid"));
                    }
                    // 正常售价
                    if (!HYJ.equals("Y") && goodsdata.get("sale_cprice") != null) {
                        bgoods.setSale_cprice(goodsdata.getDouble("sale_cprice"));
                    }
                    // A row is saved only when the goods have a sale_price. Without one the row
                    // goes to errarray and nothing is inserted.
                    if (goodsdata.get("sale_price") != null) {
                        bgoods.setOldprice(goodsdata.getDouble("sale_price"));
                        //设置商品毛利
                        if (goodsdata.get("gross_margin") != null && goodsdata.containsKey("gross_margin")) {
                            bgoods.setOldkl(goodsdata.getDoubleValue("gross_margin"));
                        } else {
                            bgoods.setOldkl(0.0);
                        }

                        // newprice holds the current sale price, but nothing below uses it.
                        double newprice = goodsdata.getDouble("sale_price");

                        // Any popjoinmodel value other than exactly Y or N, after trimming, is
                        // stored as N.
                        if (!StringUtils.isEmpty(item.get("popjoinmodel"))) {
                            if (item.getString("popjoinmodel").trim().equals("Y") || item.getString("popjoinmodel").trim().equals("N")) {
                                bgoods.setPopjoinmodel(item.getString("popjoinmodel").trim());
                            } else {
                                bgoods.setPopjoinmodel("N");
                            }
                        } else {
                            bgoods.setPopjoinmodel("N");
                        }
                        //判断是否是单品 设置促销模式 1、单品（图号）；7、单品（条码）
                        if (bybarcode.equals("Y")) {
                            bgoods.setPopsetmodel("7");
                        } else {
                            bgoods.setPopsetmodel("1");
                            //设置默认销售单位
                            String default_unitcode = getmanapara(bh.getEnt_id(), "MU");
                            if (!StringUtils.isEmpty(default_unitcode)) {
                                bgoods.setUnitcode(default_unitcode);
                            }
                        }
                        bgoods.setRowno(item.getInteger("rowno"));
                        bgoods.setPh_key(ids.get(i));
                        bgoods.setPh_timestamp(new Date());
                        bgoods.setEnt_id(session.getEnt_id());
                        bgoods.setBillno(billno);
                        // Each accepted row is inserted at once, with no batching or rollback, so
                        // rows inserted earlier stay even if a later row fails.
                        storage.insert(bgoods, "PopEventDetail");
                        successList.add(item);
                    } else {
                        item.put("errmsg", "商品[" + item.getString("gbbarcode") + "]售价不确定，请检查！");
                        errarray.add(item);
                    }
                }
            } catch (Exception e) {
                // Any runtime failure, such as a null field, a parse error or a REST or storage
                // error, becomes this row's errmsg, and processing carries on with the next row.
                item.put("errmsg", e.getMessage());
                errarray.add(item);
                continue;
            }
        }
    }


	/**
	 * Validates import rows against the bill identified by billno and inserts each accepted row as
	 * a tktbgoodsfqdetail record. Rejected rows go to errarray with an errmsg, accepted ones to
	 * successList; a failing row never stops the loop.
	 */
	public void checkCommon_GoodsImport4(ServiceSession session, JSONArray array, String billno, String billmoduleid,
			JSONArray errarray, JSONArray successList, JSONObject impconfig) throws Exception {
		int row = 0;
		JSONObject json = new JSONObject();
		json.put("billno", billno);
		TktbGoodsfqHeadBean bh = doSearchOne(json, TktbGoodsfqHeadBean.class);
		String corpid = bh.getCorpid();
		getStorageOperations();
		Criteria querycriteria =new Criteria();
		Query query = new Query();
		JSONArray newimglist = new JSONArray();

		// One key is reserved per input row, so ids.get(i) below lines up with row i even when
		// earlier rows are rejected.
		List<Long> ids = UniqueID.getUniqueIDArray(array.size());
		FMybatisTemplate storage1 = null;
			storage1 = (FMybatisTemplate) getStorageOperations();
		
		String tbfhtype =  bh.getTbfhtype();
		for (int i = 0; i < array.size(); i++) {
    	JSONObject item = new JSONObject(array.getJSONObject(i));
    	// Until rowno is read, the row is reported by its sheet position: data starts at row 2, so
    	// index 0 is row 2.
    	row = i + 2;
    	try {
		  if(item.get("rowno")==null || item.getString("rowno").trim().equalsIgnoreCase("")) {
			item.put("errmsg", "导入行号不能为空或有空内容的行！");
			errarray.add(item);
			continue;
		  }else {
			   row = item.getInteger("rowno");	
		  }

		  // A missing tbfdbarcode makes trim() throw; the catch below then records the exception
		  // message for that row.
		  if ( StringUtils.isEmpty( item.getString("tbfdbarcode").trim() )) {
		        item.put("errmsg", "第[" + row + "]行商品条码不能为空");
		        errarray.add(item);
		        continue;
		      }
		  // For bill type 6 every row must carry ftje, which is parsed as the row's amount further
		  // down.
		  if (("6".equals(tbfhtype)) && ( StringUtils.isEmpty( item.getString("ftje").trim() ) )) {
		        item.put("errmsg", "第[" + row + "]行分摊金额不能为空");
		        errarray.add(item);
		        continue;
		      }
    		String isrepeat = "N";
    		int repeatrow = 0;
    		String code="";
      List<TktbGoodsfqDetailBean> pdlist  = bh.getTktbgoodsfqdetail();
      for (int j = 0; j <pdlist.size(); j++) {
        TktbGoodsfqDetailBean one = pdlist.get(j);
    	// When the existing line has no barcode, both sides compare against "", so only a blank
    	// input barcode can match it.
    	if (item.getString("tbfdbarcode").trim().equalsIgnoreCase(one.getTbfdbarcode()==null? "" :one.getTbfdgdid())
    			|| item.getString("tbfdbarcode").trim().equalsIgnoreCase(one.getTbfdbarcode()==null? "" :one.getTbfdbarcode())){
          	   repeatrow = one.getTbfdrowno();
          	   code = one.getTbfdgdid();
          	   isrepeat = "Y"; 
          	   break;
             }
      }
      if(isrepeat.equalsIgnoreCase("Y")) {
        item.put("errmsg", "商品条码" + (item.get("supid")==null ?"" :"、供应商" )+ "与单据导入行号["+ repeatrow +"]行一致！");
        errarray.add(item);
            continue;
      }
    		// Only later rows are scanned, so of two rows sharing a barcode the earlier one is
    		// rejected and the last one can still be imported.
    		for(int j=i + 1; j<array.size(); j++) {
    			JSONObject item0 = new JSONObject(array.getJSONObject(j));
    			int row0 = j + 2;
    			
    			if(Objects.equals(item.get("tbfdbarcode"), item0.get("tbfdbarcode"))) {
    			   isrepeat = "Y";
    			   repeatrow = row0;
    			   break;
    			}
    		}
      if(isrepeat.equalsIgnoreCase("Y")) {
        item.put("errmsg", "商品条码"+ item.get("tbfdbarcode")+"与第["+ repeatrow +"]行一致！");
        errarray.add(item);
            continue;
      }
        JSONObject jsonpara = new JSONObject();
        ServiceResponse response = null;
        JSONObject jobj = new JSONObject();
        TktbGoodsfqDetailBean bgoods = new TktbGoodsfqDetailBean();
        String singermkt = "";
        // Blank, "00", "%" and "ALL" mean no single market, so the goods lookup is not narrowed by
        // org_code.
        if ( !bh.getTbfhmkt().trim().equals("")  && !bh.getTbfhmkt().trim().equals("00") && !bh.getTbfhmkt().trim().equals("%") && !bh.getTbfhmkt().trim().toUpperCase().equals("ALL")) {
          singermkt = bh.getTbfhmkt();
        }
        jsonpara.clear();
        jsonpara.put("barcode",item.getString("tbfdbarcode").trim());
        if( !singermkt.equals("")) {
          jsonpara.put("org_code",singermkt);
        }
        jsonpara.put("jygs",corpid);
        jsonpara.put("status","Y");
        response = RestClientUtils.getRestUtils().sendRequest(session, "ocm.mdm.goods.searchbyall",
            jsonpara.toJSONString());
        jobj = (JSONObject) response.getData();
        JSONObject goodsdata = new JSONObject();
        // fall back to a search without the status filter
        if (Double.parseDouble(jobj.get("total_results").toString()) < 1) {
          jsonpara.remove("status");
          response = RestClientUtils.getRestUtils().sendRequest(session, "ocm.mdm.goods.searchbyall",
              jsonpara.toJSONString());
          jobj = (JSONObject) response.getData();
          if (Double.parseDouble(jobj.get("total_results").toString()) < 1) {
            item.put("errmsg", "商品[" + item.getString("tbfdbarcode") + "]不存在！");
            errarray.add(item);
            continue;
          }
          // Only the first matching goods entry is used when the barcode returns several.
          goodsdata =((JSONArray) jobj.get("item_business")).getJSONObject(0);
        } else {
            goodsdata =((JSONArray) jobj.get("item_business")).getJSONObject(0);
        }
 
        // The bill line takes the barcode returned by the goods service rather than the text typed
        // in the row.
        bgoods.setTbfdgdid(goodsdata.get("item_code").toString());
        bgoods.setTbfdbarcode(goodsdata.get("barcode").toString());
        bgoods.setTbfdname(goodsdata.get("item_name").toString());
        bgoods.setTbfdjyfs(goodsdata.get("trading_term")==null? "" : goodsdata.get("trading_term").toString());
        bgoods.setStatus(StringUtils.isEmpty(goodsdata.get("status"))? "" : goodsdata.getString("status"));
        bgoods.setTbfdcatid(goodsdata.get("cat_code").toString());
        bgoods.setTbfdcatname("[" + goodsdata.get("cat_code").toString() + "]" + goodsdata.get("cat_name").toString());
        bgoods.setTbfdppname("[" + goodsdata.get("brand_code").toString() + "]" + goodsdata.get("brand_name").toString());
        bgoods.setTbfdrowno(item.getInteger("rowno"));
        
        bgoods.setPh_key(ids.get(i));
        bgoods.setPh_timestamp(new Date());
        bgoods.setEnt_id(session.getEnt_id());
        bgoods.setBillno(billno);
        bgoods.setTbfdtype(bh.getTbfhtype());
        bgoods.setTbfdrate(bh.getTbfhrate());
        // Type 6 rows always use the header rate; other types use the row's tbfhrate when present
        // and the header rate otherwise.
        if("6".equals(tbfhtype)) {
        	bgoods.setFtje(Double.parseDouble(item.getString("ftje")));
        	bgoods.setTbfdrate(bh.getTbfhrate());
        } else {
          if(StringUtils.isEmpty(item.getString("tbfhrate"))) {
        	  bgoods.setTbfdrate(bh.getTbfhrate());
          }else {
        	  bgoods.setTbfdrate(Double.parseDouble(item.getString("tbfhrate")));
          }
        
        }
        // Each accepted row is inserted at once, so rows stored before a later failure stay
        // stored.
        storage1.insert(bgoods,"tktbgoodsfqdetail");
        
        
      successList.add(item);
    	} catch(Exception e) {
    	  e.printStackTrace();
    	  item.put("errmsg", e.getMessage());
        	  errarray.add(item);
    	  continue;
    	}
     
    }
    
	}


	/**
	 * 专供于导入功能中的 新增选择商品 导入商品功能
	 */
	public void checkCommon_GoodsImport2(ServiceSession session,JSONArray array,String billno,String billmoduleid,JSONArray errarray,JSONArray successList)throws Exception{
		// Starts as the spreadsheet row (index + 2, allowing for the header) but is overwritten by
		// rowno once that is known; it is only kept for position, not used in messages.
		int row = 0;
		JSONObject json=new JSONObject();
		json.put("billno", billno);
		PopEventHeadBean bh = doSearchOne(json,PopEventHeadBean.class);
		String corpid=bh.getCorpid();
		JSONObject jsonpara = null;
		ServiceResponse response= null;
		JSONObject jobj= new JSONObject();
		JSONObject orgdata = null;
		JSONObject supdata=null;
		FStorageOperations fso = getStorageOperations();
		Criteria cri = new Criteria();
		Query query  = new Query();
		// One key is reserved per input row and picked by index i, so a row that fails still uses
		// up its key and keys stay aligned with array positions.
		List<Long> ids=UniqueID.getUniqueIDArray(array.size());
		FMybatisTemplate storage = null;
		storage = (FMybatisTemplate) getStorageOperations();

		for(int i=0;i<array.size();i++)
		{
			// Works on a copy of the row so errmsg written to it goes into errarray/successList
			// without changing the caller's array.
			JSONObject item = new JSONObject(array.getJSONObject(i));
			row = i+2;
			try{
				//是否为空行
				if(item.get("rowno")==null || item.getString("rowno").trim().equalsIgnoreCase(""))
				{
					item.put("errmsg","导入行号不能为空或有空内容的行！");
					errarray.add(item);
					continue;
				}else
					row=item.getInteger("rowno");

				if(StringUtils.isEmpty(item.getString("gbbarcode").trim()) || StringUtils.isEmpty(item.getString("mktid").trim())){
					item.put("errmsg","门店或商品条码不能为空！");
					errarray.add(item);
					continue;
				}
				//是否有重复纪录
				String isrepeat="N";
				int repeatrow=0;
				String code="";
				List<PopEventDetailBean> pdlist=bh.getPopeventdetail();
				// Only details with popsetmodel 1 or 7 are compared; for those, getPopsetmodel and
				// getMktid must not be null or the row falls into the catch block.
				for (int j=0;j<pdlist.size();j++) {
					if(pdlist.get(j).getPopsetmodel().equals("1") || pdlist.get(j).getPopsetmodel().equals("7")) {
						// A row clashes with an existing detail when the stores match or either
						// side is ALL, the barcode matches either the stored item code or barcode,
						// and the supplier matches, treating a missing supplier as "".
						if(
								(
										//导入行与单据内原有供应商品相同
										(item.getString("mktid").trim().equalsIgnoreCase(pdlist.get(j).getMktid())) //门店一样
												||(
												//导入行门店 或者 原有供应商品 为全部
												(item.getString("mktid").trim().equalsIgnoreCase("ALL")) || (pdlist.get(j).getMktid().equalsIgnoreCase("ALL"))
										)
								)
										&&
										(
												(item.getString("gbbarcode").trim().equalsIgnoreCase(pdlist.get(j).getGbid()==null?"":pdlist.get(j).getGbid()))//商品编码或条码相同
														||
														(item.getString("gbbarcode").trim().equalsIgnoreCase(pdlist.get(j).getGbbarcode()==null?"":pdlist.get(j).getGbbarcode()))
										)
										&&
										(
												(item.get("supid") ==null?"":item.getString("supid").trim()).equalsIgnoreCase(pdlist.get(j).getSupid()==null?"":pdlist.get(j).getSupid())//供应商一样
										)
								)
						{
							repeatrow=pdlist.get(j).getRowno();
							code=pdlist.get(j).getGbid();
							isrepeat="Y";
							break;
						}
					}
				}
				if(isrepeat.equalsIgnoreCase("Y")){
					item.put("errmsg","门店、商品条码"+(item.get("supid") ==null?"":"、供应商")+"与单据导入行号["+repeatrow+"]行一致！");
					errarray.add(item);
					continue;
				}

				//导入参数中是否重复
				isrepeat="N";
				repeatrow=0;
				// Only later rows are scanned, so in a duplicate pair the earlier row is rejected
				// and the last one can still be imported. ALL on the current row matches any
				// store, but ALL on the later row does not.
				for(int j=i+1;j<array.size();j++){
					JSONObject item0 = new JSONObject(array.getJSONObject(j));
					int row0=j+2;
					if(
							Objects.equals(item.get("gbbarcode"), item0.get("gbbarcode"))&& //商品一样
									(
											((item.getString("mktid").trim().toUpperCase()).equals(item0.getString("mktid").trim().toUpperCase()))//门店一样
													||(item.getString("mktid").trim().equalsIgnoreCase("ALL"))
									)
									&&
									(
											Objects.equals(item.get("supid"), item0.get("supid"))//供应商一样
									)
					){
						isrepeat="Y";
						repeatrow=row0;
						break;
					}
				}
				if(isrepeat.equalsIgnoreCase("Y")){
					item.put("errmsg","门店和商品条码"+(item.get("supid") ==null?"":"、供应商")+"与第["+repeatrow+"]行一致！");
					errarray.add(item);
					continue;
				}

				//当前行是否符合条件
				//一、基础数据部分
				jsonpara = new JSONObject();
				response= null;
				jobj= new JSONObject();
				PopEventDetailBean bgoods=new PopEventDetailBean();
				boolean isallmkt=false;
				String singermkt="";
				if(item.getString("mktid").trim().toUpperCase().equals("ALL")){
					isallmkt=true;
				}
				//门店组织判断
				if (!isallmkt) {
					jsonpara.put("code",item.getString("mktid").trim());
					jsonpara.put("jygs",corpid);
					response = RestClientUtils.getRestUtils().sendRequest(session, "ocm.mdm.org.search",jsonpara.toJSONString());
					jobj = (JSONObject) response.getData();
					//判断是否有值
					if(Double.parseDouble(jobj.get("total_results").toString()) < 1){
						item.put("errmsg","门店["+item.getString("mktid")+"]不存在！");
						errarray.add(item);
						continue;
					}if(Double.parseDouble(jobj.get("total_results").toString()) > 1) {
						item.put("errmsg","门店["+item.getString("mktid")+"]在系统中有重复！");
						errarray.add(item);
						continue;
					}
					orgdata=((JSONArray) jobj.get("organization")).getJSONObject(0);
					bgoods.setMktid(orgdata.get("code").toString()); //机构
					bgoods.setMktid_name("["+orgdata.get("code").toString()+"]"+orgdata.get("name").toString());
					// An empty bill mktid means no store restriction; otherwise the store must
					// appear in this bill's BillMktBean rows.
					if(!bh.getMktid().equalsIgnoreCase("")){
						cri = Criteria.where("billno").is(billno).and("mktid").is(item.getString("mktid").trim());
						query = new Query(cri);
						if(fso.select(query, BillMktBean.class).size()<=0){
							item.put("errmsg","门店["+item.getString("mktid")+"]不在单据门店范围内！");
							errarray.add(item);
							continue;
						}
					}
					singermkt=item.getString("mktid").trim();
				}else{
					// For ALL, a bill tied to one concrete store (not "", "%" or "00") narrows the
					// detail to that store; otherwise the detail is stored as ALL.
					if(!bh.getMktid().equals("") && !bh.getMktid().equals("%") && !bh.getMktid().equals("00")){
						singermkt=bh.getMktid();
						bgoods.setMktid(bh.getMktid());
						bgoods.setMktid_name(bh.getMktid_name());

					}else{
						bgoods.setMktid("ALL");
						bgoods.setMktid_name("[ALL]所有");
					}
				}

				jsonpara.clear();
				jsonpara.put("barcode",item.getString("gbbarcode").trim());

				if(!singermkt.equals("")){
					jsonpara.put("org_code",singermkt);
				}
				jsonpara.put("jygs",corpid);
				if(bh.getCategory()!=null && !bh.getCategory().equals("")){
					jsonpara.put("majorid",bh.getCategory());
				}
				// Only bills with isly Y in module 6002203, code 6002203-2, restrict the goods
				// search to trading_term 4 or 5.
				if(bh.getIsly().equalsIgnoreCase("Y") && bh.getBillmoduleid().equalsIgnoreCase("6002203") && bh.getBillmodulecode().equalsIgnoreCase("6002203-2")){
					JSONObject json_jyfs=new JSONObject();
					json_jyfs.put("$in","4,5");
					jsonpara.put("trading_term",json_jyfs);
				}
				jsonpara.put("status","Y");
				response = RestClientUtils.getRestUtils().sendRequest(session, "ocm.mdm.goods.searchbyall",jsonpara.toJSONString());
				jobj = (JSONObject) response.getData();
				JSONObject goodsdata = new JSONObject();
				// If no active goods are found, the search is repeated without the status filter,
				// so inactive goods can still be imported; their status is copied onto the detail.
				if(Double.parseDouble(jobj.get("total_results").toString()) < 1){
					//查询无效商品
					jsonpara.remove("status");
					response = RestClientUtils.getRestUtils().sendRequest(session,
							"ocm.mdm.goods.searchbyall",
							jsonpara.toJSONString());
					jobj = (JSONObject) response.getData();
					if(Double.parseDouble(jobj.get("total_results").toString()) < 1){
						item.put("errmsg","商品["+item.getString("gbbarcode")+"]不存在！");
						errarray.add(item);
						continue;
					}else{
						// 查找商品档案信息，以获得相关条码例如：商品名称等信息
						goodsdata = ((JSONArray) jobj.get("item_business")).getJSONObject(0);
					}
				}else {
					goodsdata = ((JSONArray) jobj.get("item_business")).getJSONObject(0);
				}

				bgoods.setGbid(goodsdata.get("item_code").toString());
				bgoods.setGbbarcode(goodsdata.get("barcode").toString());
				bgoods.setGbname(goodsdata.get("item_name").toString());
				//排除 null 和 串""
				bgoods.setGoodstype(StringUtils.isEmpty(goodsdata.get("typeid"))?"":goodsdata.getString("typeid"));
				bgoods.setWmid(goodsdata.get("trading_term")==null?"":goodsdata.get("trading_term").toString());
				// 状态 Y有效，N无效
				bgoods.setStatus(StringUtils.isEmpty(goodsdata.get("status"))?"":goodsdata.getString("status"));
				bgoods.setCatcode(goodsdata.get("cat_code").toString());
				bgoods.setCatcode_name("["+goodsdata.get("cat_code").toString()+"]"+goodsdata.get("cat_name").toString());
				bgoods.setPpcode(goodsdata.get("brand_code").toString());
				bgoods.setPpcode_name("["+goodsdata.get("brand_code").toString()+"]"+goodsdata.get("brand_name").toString());

				// HYJ starts as null and nothing in this class assigns it, so this call throws
				// unless it is set elsewhere first; the per-row catch then records the exception
				// message as the row's error.
				if(!HYJ.equals("Y")){
					//配置了会员价的获取会员价格
					if(goodsdata.get("sale_cprice") !=null)
						bgoods.setSale_cprice(goodsdata.getDouble("sale_cprice"));
				}
				//原价
				if(goodsdata.get("sale_price") !=null){
					bgoods.setOldprice(goodsdata.getDouble("sale_price"));

					if(item.getString("fdmode").trim().equals("2")){
						if(goodsdata.get("gross_margin")!=null && goodsdata.getDouble("gross_margin")!=0){
							// Sets is_jc30 when the new margin is more than 30% below the old one.
							// Example: old margin 0.40 and popzkfd 0.20 give (0.40-0.20)/0.40 =
							// 0.5 > 0.3, so Y.
							if(((goodsdata.getDouble("gross_margin")-item.getDouble("popzkfd"))/(goodsdata.getDouble("gross_margin")))>0.3){
								bgoods.setIs_jc30("Y");
							}else{
								bgoods.setIs_jc30("N");
							}
						}

					}


					//原扣率
					if(goodsdata.get("gross_margin")!=null && goodsdata.containsKey("gross_margin")){
						bgoods.setOldkl(goodsdata.getDoubleValue("gross_margin"));
					}else{
						bgoods.setOldkl(0d);
					}
					// All discount fields are derived from this list price, so they follow the
					// master data's price and not a price from the import file.
					Double oldprice=goodsdata.getDouble("sale_price");
					if(item.get("supid")!=null&&!item.getString("supid").trim().equals("")){
						jsonpara.clear();
						jsonpara.put("code",item.getString("supid").trim());
						jsonpara.put("jygs",corpid);
						response = RestClientUtils.getRestUtils().sendRequest(session, "ocm.mdm.supplier.search", jsonpara.toJSONString());
						jobj = (JSONObject) response.getData();
						//判断是否有值
						if(Double.parseDouble(jobj.get("total_results").toString()) < 1){
							item.put("errmsg","供应商["+item.getString("supid")+"]不存在！");
							errarray.add(item);
							continue;
						}if(Double.parseDouble(jobj.get("total_results").toString()) > 1) {
							item.put("errmsg","供应商[{"+item.getString("supid")+"}]在系统中有重复！");
							errarray.add(item);
							continue;
						}
						supdata=((JSONArray) jobj.get("vendor")).getJSONObject(0);
						bgoods.setSupid(MapUtils.getString(supdata, "code", ""));
						bgoods.setSupid_name("["+MapUtils.getString(supdata, "code", "")+"]"+MapUtils.getString(supdata, "name", ""));
					}


					// Any popjoinmodel value other than Y or N is stored as N; when the field is
					// missing, the bean keeps its default.
					if(item.get("popjoinmodel")!=null){
						if(item.getString("popjoinmodel").trim().equals("Y") || item.getString("popjoinmodel").trim().equals("N"))
							bgoods.setPopjoinmodel(item.getString("popjoinmodel").trim());
						else
							bgoods.setPopjoinmodel("N");
					}
					if(item.get("prcmode")!=null){
						bgoods.setPrcmode(item.getString("prcmode").trim());
						if(item.getString("prcmode").trim().equals("1")){
							//check disprice
							if(item.get("disprice")==null || item.getString("disprice").trim().equalsIgnoreCase("")){
								item.put("errmsg","折后价不能为空！");
								errarray.add(item);
								continue;
							}
							if(item.getDouble("disprice")<=0)
							{
								item.put("errmsg","折后价不能小于或等于0！");
								errarray.add(item);
								continue;
							}
							// The price-ceiling check is skipped only when the bill store is "00"
							// and the row store is ALL.
							if(item.getDouble("disprice")> goodsdata.getDouble("sale_price") && (!bh.getMktid().equals("00")||!item.getString("mktid").equals("ALL"))) //新价原价比较
							{
								item.put("errmsg","折后价"+item.getDouble("disprice")+"不能大于商品原售价"+goodsdata.getDouble("sale_price")+"！");
								errarray.add(item);
								continue;
							}
							//检查会员价
							if(item.get("hyj")!=null && !item.getString("hyj").trim().equals("")){
								if(item.getDouble("hyj")<=0)
								{
									item.put("errmsg","会员折后价不能小于或等于0！");
									errarray.add(item);
									continue;
								}
								if(item.getDouble("hyj")> goodsdata.getDouble("sale_price") )
								{
									item.put("errmsg","会员折后价"+item.getDouble("hyj")+"不能大于商品原售价"+goodsdata.getDouble("sale_price")+"！");
									errarray.add(item);
									continue;
								}
								if(item.getDouble("hyj")> item.getDouble("disprice")){
									item.put("errmsg","会员折后价"+item.getDouble("hyj")+"不能大于折后价"+item.getDouble("disprice")+"!");
									errarray.add(item);
									continue;
								}
								bgoods.setHyj(item.getDouble("hyj"));
							}
							bgoods.setDisprice(item.getDouble("disprice"));
							bgoods.setDisamt(oldprice-bgoods.getDisprice());
							// Disrate is the ratio of new price to list price, not the share taken
							// off. Example: 10.00 list and 8.00 disprice give disamt 2.00 and
							// disrate 0.8.
							bgoods.setDisrate(oldprice==0?0:bgoods.getDisprice()/oldprice);
							if(item.getString("fdmode").trim().equals("1"))
							{//新进价模式
								// In new-cost mode, is_fml is Y when the new cost is above the
								// sale price, i.e. the item would sell at a loss.
								if(item.getDouble("popzkfd")-item.getDouble("disprice")>0) {
									bgoods.setIs_fml("Y");
								}else{
									bgoods.setIs_fml("N");
								}
							}
						}else if(item.getString("prcmode").trim().equals("2")){
							//检查折扣率
							if(item.get("disrate")==null || item.getString("disrate").trim().equals(""))
							{
								item.put("errmsg","折扣率不能为空！");
								errarray.add(item);
								continue;
							}
							if(item.getDouble("disrate")<0 || item.getDouble("disrate")>1)
							{
								item.put("errmsg","折扣率必须在0-1之间！");
								errarray.add(item);
								continue;
							}

							bgoods.setDisrate(item.getDouble("disrate"));
							// Example: list price 10.00 and disrate 0.8 give disprice 8.00 and
							// disamt 2.00.
							bgoods.setDisprice(oldprice*bgoods.getDisrate());
							bgoods.setDisamt(oldprice-bgoods.getDisprice());
						}else if(item.getString("prcmode").trim().equals("3")){
							//检查折扣额
							if(item.get("disamt")==null) {
								item.put("errmsg","折扣金额不能为空！");
								errarray.add(item);
								continue;
							}
							if(item.getDouble("disamt")<0) {
								item.put("errmsg","折扣金额不能小于0！");
								errarray.add(item);
								continue;
							}
							if(item.getDouble("disamt")> goodsdata.getDouble("sale_price") )
							{
								item.put("errmsg","折扣额"+item.getDouble("disamt")+"不能大于商品原售价"+goodsdata.getDouble("sale_price")+"！");
								errarray.add(item);
								continue;
							}
							bgoods.setDisamt(item.getDouble("disamt"));
							bgoods.setDisprice(oldprice-bgoods.getDisamt());
							// Here disrate is discount amount over list price, e.g. disamt 2.00 on
							// 10.00 gives 0.2. This is the opposite sense from modes 1 and 2.
							bgoods.setDisrate(oldprice==0?0:bgoods.getDisamt()/oldprice);
						}else{
							item.put("errmsg","折扣形式["+item.getString("prcmode")+"]无效！");
							errarray.add(item);
							continue;
						}
					}
					if(item.get("fdmode")!=null){
						if(item.get("popzkfd")==null || item.getString("popzkfd").trim().equals("")) {
							item.put("errmsg","促销承担值不能为空！");
							errarray.add(item);
							continue;
						}
						//直通统配商品只允许售价承担比例且承担值为1
						if(!StringUtils.isEmpty(goodsdata.get("typeid")) && goodsdata.getString("typeid").endsWith("-9")
								&& !bh.getSalesarea().equalsIgnoreCase("0") && !StringUtils.isEmpty(bh.getSalesarea())
								&& !(item.getString("fdmode").trim().equalsIgnoreCase("3") && item.getDouble("popzkfd").doubleValue()==1)
						){
							item.put("errmsg","直通统配商品，促销承担方式只能为[3]售价承担比例,促销承担值只能是1！");
							errarray.add(item);
							continue;
						}

						// Modes 2, 3, 4 and 6 are ratios limited to 0–1; modes 1 and 5 are amounts
						// that must not be negative.
						if(item.getString("fdmode").trim().equals("2") || item.getString("fdmode").trim().equals("3") || item.getString("fdmode").trim().equals("4") || item.getString("fdmode").trim().equals("6"))
						{
							if(item.getDouble("popzkfd")<0 || item.getDouble("popzkfd")>1)
							{
								String columnname="";
								if(item.getString("fdmode").trim().equals("2"))
									columnname="新扣率";
								else if(item.getString("fdmode").trim().equals("3"))
									columnname="售价承担比例";
								else if(item.getString("fdmode").trim().equals("4"))
									columnname="进价承担比例";
								else if(item.getString("fdmode").trim().equals("6"))
									columnname="新毛利率";
								item.put("errmsg",columnname+"必须在0-1之间！");
								errarray.add(item);
								continue;
							}
						}else if(item.getString("fdmode").trim().equals("1") || item.getString("fdmode").trim().equals("5")){

							String columnname="";
							if(item.getString("fdmode").trim().equals("1")){
								columnname="新进价";
							}else if(item.getString("fdmode").trim().equals("5")){
								columnname="承担金额";
							}
							if(item.getDouble("popzkfd")<0)
							{
								item.put("errmsg",columnname+item.getDouble("popzkfd")+"不能小于0！");
								errarray.add(item);
								continue;
							}

							//承担金额不能大于原价
							if(item.getDouble("popzkfd")> goodsdata.getDouble("sale_price") && !item.getString("fdmode").trim().equals("1")) //新价原价比较
							{
								item.put("errmsg",columnname+item.getDouble("popzkfd")+"不能大于商品原售价"+goodsdata.getDouble("sale_price")+"！");
								errarray.add(item);
								continue;
							}
						}else{
							item.put("errmsg","促销承担方式"+item.getString("fdmode")+"无效！");
							errarray.add(item);
							continue;
						}
						bgoods.setFdmode(item.getString("fdmode").trim());
						bgoods.setPopzkfd(item.getDouble("popzkfd"));
						if(item.get("orderlimit")!=null && !item.getString("orderlimit").trim().equals("")) {
							bgoods.setOrderlimit(item.getDouble("orderlimit"));
						}
						if(item.get("custdaylimit")!=null && !item.getString("custdaylimit").trim().equals("")) {
							bgoods.setCustdaylimit(Double.parseDouble(item.getString("custdaylimit").trim()));
						}
						if(item.get("custtotlimit")!=null && !item.getString("custtotlimit").trim().equals("")) {
							bgoods.setCusttotlimit(Double.parseDouble(item.getString("custtotlimit").trim()));
						}
						if(item.get("topicdaylimit")!=null && !item.getString("topicdaylimit").trim().equals("")) {
							bgoods.setTopicdaylimit(Double.parseDouble(item.getString("topicdaylimit").trim()));
						}
						if(item.get("topictotlimit")!=null && !item.getString("topictotlimit").trim().equals("")) {
							bgoods.setTopictotlimit(Double.parseDouble(item.getString("topictotlimit").trim()));
						}
						// The row is written only after every check has passed, so no detail is
						// inserted for a rejected row.
						bgoods.setRowno(item.getInteger("rowno"));
						bgoods.setPh_key(ids.get(i));
						bgoods.setPh_timestamp( new Date());
						bgoods.setEnt_id(session.getEnt_id());
						bgoods.setBillno(billno);
						// Any popsetmodel other than 7, including an empty one, is stored as 1,
						// the same two models the existing-line duplicate check compares.
						bgoods.setPopsetmodel(StringUtils.isEmpty(item.get("popsetmodel")) ? "1": (item.getString("popsetmodel").trim().equals("7")?"7":"1"));
						storage.insert(bgoods, "PopEventDetail");
						successList.add(item);
					}else{
						item.put("errmsg","促销承担方式不能为空！");
						errarray.add(item);
						continue;
					}
				}else{
					item.put("errmsg","商品["+item.getString("gbbarcode")+"]售价不确定，请检查！");
					errarray.add(item);
					continue;
				}

			}catch(Exception e){
				item.put("errmsg",e.getMessage());
				errarray.add(item);
			}
		}

	}


    @SuppressWarnings("unchecked")
    public void checkCommon_GoodsImport3(ServiceSession session, JSONArray array, String billno,
            String billmoduleid, JSONArray errarray, JSONArray successList) throws Exception {

        int row = 0;

        JSONObject json = new JSONObject();
        json.put("billno", billno);

        // 取得单据数据，用于判断单据是否存在、获取组织编码
        PopEventHeadBean bh = doSearchOne(json, PopEventHeadBean.class);
        String corpid = bh.getCorpid();

        // 查找商品要信息
        FStorageOperations fso = getStorageOperations();
        Criteria cri = new Criteria();
        Query query = new Query();

        JSONArray jarry = new JSONArray();
        List<Long> ids = UniqueID.getUniqueIDArray(array.size());
        // 使用mybatis类
        FMybatisTemplate storage = null;
        storage = (FMybatisTemplate) getStorageOperations();
        for (int i = 0; i < array.size(); i++) {
            JSONObject item = new JSONObject(array.getJSONObject(i));
            // The default row number is the 0-based index plus 2, which assumes one header row in
            // a 1-based sheet; it is replaced by the row's own rowno once that is read.
            row = i + 2;
            try {
                // 1.0校验行号，必填
                if (item.get("rowno") == null || item.getString("rowno").trim().equalsIgnoreCase("")) {
                    item.put("errmsg", "导入行号不能为空或有空内容的行！");
                    errarray.add(item);
                    continue;
                } else {
                    row = item.getInteger("rowno");
                }
                // 2.0校验必填项：门店、商品条码
                if (StringUtils.isEmpty(item.getString("gbbarcode").trim()) ||
                        StringUtils.isEmpty(item.getString("mktid").trim())) {
                    item.put("errmsg", "门店或商品条码不能为空！");
                    errarray.add(item);

                    continue;
                }

                // 校验本次数据在数据库是否已经存在的数据
                String isrepeat = "N";
                int repeatrow = 0;
                String code = "";
                List<PopEventDetailBean> pdlist = bh.getPopeventdetail();
                // Only detail lines with popsetmodel 1 or 7 count as existing entries. A match
                // needs the same store (or ALL on either side), a barcode equal to either the
                // stored gbid or gbbarcode, and the same supplier, with a missing supid treated as
                // "".
                for (int j = 0; j < pdlist.size(); j++) {
                    if (pdlist.get(j).getPopsetmodel().equals("1") || pdlist.get(j).getPopsetmodel().equals("7")) {
                        if ((item.getString("mktid").trim().equalsIgnoreCase(pdlist.get(j).getMktid())
                                        || item.getString("mktid").trim().equalsIgnoreCase("ALL")
                                        || pdlist.get(j).getMktid().equalsIgnoreCase("ALL"))//当前行或者数据库是ALL
                                && (item.getString("gbbarcode").trim().equalsIgnoreCase(pdlist.get(j).getGbid() == null ? "" : pdlist.get(j).getGbid())
                                || item.getString("gbbarcode").trim().equalsIgnoreCase(pdlist.get(j).getGbbarcode() == null ? "" : pdlist.get(j).getGbbarcode()))
                                && (item.get("supid") == null ? "" : item.getString("supid").trim()).equalsIgnoreCase(pdlist.get(j).getSupid() == null ? "" : pdlist.get(j).getSupid())//供应商相同
                        ) {
                            repeatrow = pdlist.get(j).getRowno();
                            code = pdlist.get(j).getGbid();
                            isrepeat = "Y";
                            break;
                        }
                    }

                }
                if (isrepeat.equalsIgnoreCase("Y")) {
                    item.put("errmsg", "门店、商品条码" + (item.get("supid") == null ? "" : "、供应商") + "与单据导入行号[" + (repeatrow) + "]行一致！");
                    errarray.add(item);

                    continue;
                }
                // 校验本次数据行之间是否有重复
                isrepeat = "N";
                repeatrow = 0;
                // Only rows after the current one are scanned, so a duplicate pair is reported on
                // the earlier row and the later row is still checked on its own. A row whose mktid
                // is ALL matches any later row with the same barcode and supplier.
                for (int j = i + 1; j < array.size(); j++) {
                    JSONObject item0 = new JSONObject(array.getJSONObject(j));
                    int row0 = j + 2;
                    // The barcode and supid comparisons here are exact and untrimmed, unlike the
                    // trimmed, case-insensitive comparison against existing detail rows above.
                    if (Objects.equals(item.get("gbbarcode"), item0.get("gbbarcode")) && (item.getString("mktid").trim().toUpperCase().equals(item0.getString("mktid").trim().toUpperCase())
                            || item.getString("mktid").trim().equalsIgnoreCase("ALL")) && Objects.equals(item.get("supid"), item0.get("supid"))

                    ) {
                        isrepeat = "Y";
                        repeatrow = row0;
                        break;
                    }
                }
                if (isrepeat.equalsIgnoreCase("Y")) {
                    item.put("errmsg", "门店和商品条码" + (item.get("supid") == null ? "" : "、供应商") + "与第[" + (repeatrow) + "]行一致！");
                    errarray.add(item);

                    continue;
                }
                ServiceResponse response = null;
                JSONObject jsonpara = new JSONObject();
                // 返回数值
                JSONObject jobj = new JSONObject();
                PopEventDetailBean bgoods = new PopEventDetailBean();
                boolean isallmkt = false;
                String singermkt = "";//当为ALL的时候查询商品是否有符合条件的数据

                if (item.getString("mktid").trim().toUpperCase().equals("ALL")) {
                    isallmkt = true;
                }
                if (!isallmkt) {
                    jsonpara.put("code", item.getString("mktid").trim());
                    jsonpara.put("jygs", corpid);
                    response = RestClientUtils.getRestUtils().sendRequest(session, "ocm.mdm.org.search", jsonpara.toJSONString());
                    jobj = (JSONObject) response.getData();
                    // total_results is parsed as a double because the service response gives it as
                    // a generic value; the store code must resolve to exactly one organization,
                    // and both zero and several matches reject the row.
                    if (Double.parseDouble(jobj.get("total_results").toString()) < 1) {
                        item.put("errmsg", "门店[" + item.getString("mktid") + "]不存在！");
                        errarray.add(item);
                        continue;
                    }
                    if (Double.parseDouble(jobj.get("total_results").toString()) > 1) {
                        item.put("errmsg", "门店[" + item.getString("mktid") + "]在系统中有重复！");
                        errarray.add(item);
                        continue;
                    }
                    JSONObject orgdata = ((JSONArray) jobj.get("organization")).getJSONObject(0);

                    bgoods.setMktid(orgdata.get("code").toString());
                    bgoods.setMktid_name("[" + orgdata.get("code").toString() + "]" + orgdata.get("name").toString());

                    // 判断门店是否在单据门店范围内
                    if (!bh.getMktid().equalsIgnoreCase("")) {
                        cri = Criteria.where("billno").is(billno)
                                .and("mktid").is(item.getString("mktid").trim());
                        query = new Query(cri);
                        if (fso.select(query, BillMktBean.class).size() <= 0) {
                            item.put("errmsg", "门店[" + item.getString("mktid") + "]不在单据门店范围内！");
                            errarray.add(item);
                            continue;
                        }
                    }
                    singermkt = item.getString("mktid").trim();


                } else if (bh.getMktid().equals("") ||

                        bh.getMktid().equals("%") ||
                        bh.getMktid().equals("00")) {
                    bgoods.setMktid("ALL");
                    bgoods.setMktid_name("[ALL]所有");
                } else {
                    singermkt = bh.getMktid();
                    bgoods.setMktid(bh.getMktid());
                    bgoods.setMktid_name(bh.getMktid_name());
                }

                jsonpara.clear();
                jsonpara.put("barcode", item.getString("gbbarcode").trim());
                if (!singermkt.equals("")) {
                    jsonpara.put("org_code", singermkt);
                }


                jsonpara.put("jygs", corpid);
                if (bh.getCategory() != null && !bh.getCategory().equals("")) {
                    jsonpara.put("majorid", bh.getCategory());
                }

                jsonpara.put("status", "Y");
                response = RestClientUtils.getRestUtils().sendRequest(session, "ocm.mdm.goods.searchbyall", jsonpara.toJSONString());
                jobj = (JSONObject) response.getData();
                JSONObject goodsdata = new JSONObject();

                // Active goods (status Y) are preferred. The query is retried without a status
                // filter only when no active match exists, so inactive goods can still be
                // imported. In both cases the first item_business entry is taken.
                if (Double.parseDouble(jobj.get("total_results").toString()) < 1) {
                    jsonpara.remove("status");//剔除掉查询的状态
                    response = RestClientUtils.getRestUtils().sendRequest(session, "ocm.mdm.goods.searchbyall", jsonpara.toJSONString());
                    jobj = (JSONObject) response.getData();
                    if (Double.parseDouble(jobj.get("total_results").toString()) < 1) {
                        item.put("errmsg", "商品[" + item.getString("gbbarcode") + "]不存在！");
                        errarray.add(item);
                        continue;
                    }
                    goodsdata = ((JSONArray) jobj.get("item_business")).getJSONObject(0);
                } else {

                    goodsdata = ((JSONArray) jobj.get("item_business")).getJSONObject(0);
                }

                bgoods.setGbid(goodsdata.get("item_code").toString());
                bgoods.setGbbarcode(goodsdata.get("barcode").toString());
                bgoods.setGbname(goodsdata.get("item_name").toString());
                bgoods.setGoodstype(StringUtils.isEmpty(goodsdata.get("typeid")) ? "" : goodsdata.getString("typeid"));
                bgoods.setWmid(goodsdata.get("trading_term") == null ? "" : goodsdata.get("trading_term").toString());
                bgoods.setStatus(StringUtils.isEmpty(goodsdata.get("status")) ? "" : goodsdata.getString("status"));
                bgoods.setCatcode(goodsdata.get("cat_code").toString());
                bgoods.setCatcode_name("[" + goodsdata.get("cat_code").toString() + "]" + goodsdata.get("cat_name").toString());
                bgoods.setPpcode(goodsdata.get("brand_code").toString());
                bgoods.setPpcode_name("[" + goodsdata.get("brand_code").toString() + "]" + goodsdata.get("brand_name").toString());

                // HYJ is declared null and this class never assigns it, so this call throws
                // NullPointerException unless it is set elsewhere first; the per-row catch then
                // records the exception message as this row's error instead of aborting the
                // import.
                if (!HYJ.equals("Y") && goodsdata.get("sale_cprice") != null) {
                    bgoods.setSale_cprice(goodsdata.getDouble("sale_cprice"));
                }

                // A missing sale price rejects the row because it becomes oldprice and is the
                // upper bound for fdmode 1 and 5 values below.
                if (goodsdata.get("sale_price") == null) {
                    item.put("errmsg", "商品[" + item.getString("gbbarcode") + "]售价不确定，请检查！");
                    errarray.add(item);
                    continue;
                } else {

                    bgoods.setOldprice(goodsdata.getDouble("sale_price"));
                    if (goodsdata.get("gross_margin") != null && goodsdata.containsKey("gross_margin")) {
                        bgoods.setOldkl(goodsdata.getDoubleValue("gross_margin"));
                    } else {
                        bgoods.setOldkl(0d);

                    }
                    // The result of this read is discarded; it has no effect.
                    goodsdata.getDouble("sale_price");
                }
                if (item.get("popjoinmodel") != null) {
                    // Any popjoinmodel value other than Y or N is stored as N rather than
                    // rejected. An absent field leaves the bean's default.
                    if (!item.getString("popjoinmodel").trim().equals("Y") && !item.getString("popjoinmodel").trim().equals("N")) {
                        bgoods.setPopjoinmodel("N");
                    } else {
                        bgoods.setPopjoinmodel(item.getString("popjoinmodel").trim());
                    }
                }

                // 校验促销承担设置数据
                if (item.get("fdmode") == null) {
                    item.put("errmsg", "促销承担方式不能为空！");
                    errarray.add(item);

                    continue;
                } else {
                    if (item.get("popzkfd") == null || item.getString("popzkfd").trim().equals("")) {
                        item.put("errmsg", "促销承担值不能为空！");
                        errarray.add(item);

                        continue;
                    }
                    // Direct-delivery goods have a typeid ending in "-9". On a bill with a
                    // promotion area that is neither 0 nor empty, they are forced to fdmode 3 with
                    // a value of exactly 1.
                    if (!StringUtils.isEmpty(goodsdata.get("typeid")) && goodsdata.getString("typeid").endsWith("-9") && !bh.getSalesarea().equalsIgnoreCase("0") && !StringUtils.isEmpty(bh.getSalesarea())) {//商品超市区+单据促销区
                        if (!item.getString("fdmode").trim().equalsIgnoreCase("3") || item.getDouble("popzkfd") != 1) {//促销承担方式不等于3（售价承担比例）或促销承担比例不等于1
                            item.put("errmsg", "直通统配商品，促销承担方式只能为[3]售价承担比例,促销承担值只能是1！");
                            errarray.add(item);
                            continue;
                        }
                    }
                    // 校验促销承担方式的数值
                    if (item.getString("fdmode").trim().equals("2") || item.getString("fdmode").trim().equals("3") || item.getString("fdmode").trim().equals("4") || item.getString("fdmode").trim().equals("6")) {
                        if (item.getDouble("popzkfd") < 0 || item.getDouble("popzkfd") > 1) {
                            String columnname = "";
                            if (item.getString("fdmode").trim().equals("2")) columnname = "新扣率";
                            if (item.getString("fdmode").trim().equals("3")) columnname = "售价承担比例";
                            if (item.getString("fdmode").trim().equals("4")) columnname = "进价承担比例";
                            if (item.getString("fdmode").trim().equals("6")) columnname = "新毛利率";

                            item.put("errmsg",columnname + "必须在0-1之间！");
                            errarray.add(item);
                            continue;
                        }
                    } else if (item.getString("fdmode").trim().equals("1") || item.getString("fdmode").trim().equals("5")) {
                        String columnname = "";
                        if (item.getString("fdmode").trim().equals("1")) columnname = "新进价";
                        if (item.getString("fdmode").trim().equals("5")) columnname = "承担金额";
                        if (item.getDouble("popzkfd") < 0) {
                            item.put("errmsg", columnname + item.getDouble("popzkfd") + "不能小于0！");
                            errarray.add(item);
                            continue;
                        }
                        if (item.getDouble("popzkfd") > goodsdata.getDouble("sale_price")) {
                            item.put("errmsg", columnname + item.getDouble("popzkfd") + "不能大于商品原售价" + goodsdata.getDouble("sale_price") + "！");
                            errarray.add(item);
                            continue;
                        }
                    } else {
                        item.put("errmsg","促销承担方式" + item.getString("fdmode") + "无效！");
                        errarray.add(item);

                        continue;
                    }
                    bgoods.setFdmode(item.getString("fdmode").trim());
                    bgoods.setPopzkfd(item.getDouble("popzkfd"));

                }

                // 积分倍数
                if (item.get("jfmultiple") != null) {
                    if (!item.getString("jfmultiple").trim().equals("")) {
                        bgoods.setJfmultiple(Double.parseDouble(item.getString("jfmultiple").trim()));
                    } else if (bh.getBillmoduleid().equalsIgnoreCase("6002201")) {
                        bgoods.setJfmultiple(bh.getJfmultiple());
                    } else {
                        bgoods.setJfmultiple(0d);

                    }
                }
                // 可填项
                // 单品每人每日限次
                if (item.get("custdaylimit") != null && !item.getString("custdaylimit").trim().equals("")) {
                    bgoods.setCustdaylimit(Double.parseDouble(item.getString("custdaylimit").trim()));
                }
                // 单品每人总共限次
                if (item.get("custtotlimit") != null && !item.getString("custtotlimit").trim().equals("")) {
                    bgoods.setCusttotlimit(Double.parseDouble(item.getString("custtotlimit").trim()));
                }
                // 员工每日限次
                if (item.get("topicdaylimit") != null && !item.getString("topicdaylimit").trim().equals("")) {
                    bgoods.setTopicdaylimit(Double.parseDouble(item.getString("topicdaylimit").trim()));
                }
                // 员工总共限次
                if (item.get("topictotlimit") != null && !item.getString("topictotlimit").trim().equals("")) {
                    bgoods.setTopictotlimit(Double.parseDouble(item.getString("topictotlimit").trim()));
                }

                bgoods.setRowno(item.getInteger("rowno"));
                // Keys come from the batch of array.size() ids fetched before the loop, indexed by
                // position, so rejected rows simply leave their id unused.
                bgoods.setPh_key(ids.get(i));
                bgoods.setPh_timestamp(new Date());
                bgoods.setEnt_id(session.getEnt_id());
                bgoods.setBillno(billno);
                // Any popsetmodel other than 7, including blank, is stored as 1, matching the two
                // models the duplicate check above looks for.
                bgoods.setPopsetmodel(StringUtils.isEmpty(item.get("popsetmodel")) ? "1" : item.getString("popsetmodel").trim().equals("7") ? "7" : "1");
                // Each accepted row is inserted immediately. Later rows in the same call are not
                // checked against these inserts, because bh was loaded once before the loop; only
                // the in-file scan covers them.
                storage.insert(bgoods, "PopEventDetail");

                successList.add(item);

            } catch (Exception e) {
                item.put("errmsg", e.getMessage());
                errarray.add(item);
            }


        }


    }

    /**
     * This method routes to an import routine by bill module id; an unlisted id leaves errarray
     * and successList unchanged.
     */
    public void checkCommon_SupImport(ServiceSession session, JSONArray array,
                                      String billno, String billmoduleid, JSONArray errarray, JSONArray successList, JSONObject impconfig)
            throws Exception {
        //切换活动类别
        if (billmoduleid.equals("6002204_3")) {
            checkCommon_SupImport1(session, array, billno, billmoduleid, errarray, successList, impconfig);
        } else if (billmoduleid.equals("6006004_3") || billmoduleid.equals("6006005_3")) {
            checkCommon_SupImport1A(session, array, billno, billmoduleid, errarray, successList, impconfig);
        } else if (billmoduleid.equals("6002203_3") || billmoduleid.equals("6002206_3") || billmoduleid.equals("6002208_3") ||
                billmoduleid.equals("6002233_3")) {
            checkCommon_SupImport2(session, array, billno, billmoduleid, errarray, successList, impconfig);
        } else if (billmoduleid.equals("6002201_3") || billmoduleid.equals("6002205_3") || billmoduleid.equals("6002207_3")
                || billmoduleid.equals("6002214_3")) {
            checkCommon_SupImport3(session, array, billno, billmoduleid, errarray, successList, impconfig);
        } else if (billmoduleid.equals("6006004_3_huiGo") || billmoduleid.equals("6006005_3_huiGo")
                || billmoduleid.equals("6006002_3_huiGo")) {
            checkCommon_huiGo_Import(session, array, billno, billmoduleid, errarray, successList, impconfig);
        }


    }



	/**
	 * Imports rows into the "baccnttypegoodsdet" table of an account-type bill. Rows are checked
	 * in order, so one row's result never affects the checks on the rows after it. Only an
	 * exception thrown before the loop, such as a missing bill header, stops the whole import.
	 */
	@Override
	public void checkCommon_SupImport1A(ServiceSession session, JSONArray array, String billno, String billmoduleid,
			JSONArray errarray, JSONArray successList, JSONObject impconfig) throws Exception {
		int row = 0;
			
		//取单据表头
		JSONObject json = new JSONObject();
		json.put("billno", billno);
		BillAccntTypeHeadBean bh = this.doSearchOne(json, BillAccntTypeHeadBean.class);
		String corpid = bh.getCorpid();
				
		FStorageOperations fso = getStorageOperations();
		Criteria cri = new Criteria();
		Query query = new Query();
		
		JSONArray parray = new JSONArray();
		List<Long> ids = UniqueID.getUniqueIDArray(array.size());
		
		FMybatisTemplate storage = null;
        storage = (FMybatisTemplate) this.getStorageOperations();
		
		for (int i = 0; i < array.size(); i++) {
			JSONObject item = new JSONObject(array.getJSONObject(i));
			
			// Until rowno is read, error messages use the sheet row: the index plus one for the
			// header plus one for 1-based counting. For example, i=0 gives row 2.
			row =i+2;
            try {
            		
            	//判断导入序号不为空
            	if(item.get("rowno") ==null || item.getString("rowno").trim().equalsIgnoreCase("")) {
            		item.put("errmsg", "导入行号不能为空或有空内容的行！");
                    errarray.add(item);
                    continue;
            	}
            		
            	// From here on, the row number in thrown messages is the importer's own rowno
            	// rather than the sheet position.
            	row = item.getInteger("rowno");
            				
            	//判断单据门店和供应商不为空
            	if(StringUtils.isEmpty(item.getString("supid").trim()) || StringUtils.isEmpty(item.getString("mktid").trim())) {
            		item.put("errmsg", "门店或供应商不能为空！");
                    errarray.add(item);
                    continue;
            	}
            	
            	
            	//判断门店和供应商与单据原有档案是否有重复
            	String isrepeat = "N";
            	int repeatrow = 0;
            	String code = "";      	
            	List<BillAccntTypeGoodsBean> pdlist = bh.getBaccnttypegoodsdet();
                
                // Only existing details with popsetmodel "3" count as duplicates. "ALL" on either
                // side matches every store. A null supid on an existing detail is compared as an
                // empty string.
                for (int j = 0; j < pdlist.size(); j++) {
                	if ((pdlist.get(j).getPopsetmodel().equals("3")) &&
                			(item.getString("mktid").trim().equalsIgnoreCase(pdlist.get(j).getMktid())
                					|| item.getString("mktid").trim().equalsIgnoreCase("ALL")
                					|| pdlist.get(j).getMktid().equalsIgnoreCase("ALL")) &&
                			item.getString("supid").trim()
                			.equalsIgnoreCase((pdlist.get(j).getSupid() == null ? "" : pdlist.get(j).getSupid()))) {
                	
                		repeatrow = pdlist.get(j).getRowno();
                		code = pdlist.get(j).getSupid();
                		isrepeat = "Y";
                		break;
                	}
                }
                if(isrepeat.equalsIgnoreCase("Y")) {
                	item.put("errmsg", "门店和供应商与单据导入行号["+repeatrow+"]行一致！");
                    errarray.add(item);
                    continue;
                }
                
                //判断门店和供应商与单据后续行是否有重复
                isrepeat ="N";
                repeatrow = 0;
                // Only later rows in the same batch are compared, so the earlier row of a
                // duplicate pair is the one rejected. The later row is still checked on its own
                // turn. Unlike the bill check above, supid is compared exactly, without trim or
                // case folding.
                for (int j = (i+1); j < array.size(); j++) {
                	JSONObject item0 = new JSONObject(array.getJSONObject(j)); 
                	// getInteger unboxes to int here, so a later row with no rowno throws. That
                	// exception rejects the current row through the catch.
                	int row0 = item0.getInteger("rowno");
                	if (Objects.equals(item.get("supid"), item0.get("supid")) &&
                			(item.getString("mktid").trim().toUpperCase().equals(item0.getString("mktid").trim().toUpperCase()) 
                					|| item.getString("mktid").trim().equalsIgnoreCase("ALL"))) {
                		isrepeat = "Y";
                		repeatrow = row0;
                		break;
                	}
                }
                if(isrepeat.equalsIgnoreCase("Y")) {
                	item.put("errmsg", "门店和供应商与第["+repeatrow+"]行一致！");
                    errarray.add(item);
                    continue;
                }
			            	
            	//判断门店、供应商、承担方式是否有效
            	JSONObject jsonpara =  new JSONObject();
            	ServiceResponse response = null;
            	JSONObject jobj = new JSONObject();
            	BillAccntTypeGoodsBean bsup = new BillAccntTypeGoodsBean();
            	boolean isallmkt = false;
            	if(item.getString("mktid").trim().toUpperCase().equals("ALL")) {
            		isallmkt = true;
            	}
            	//查询门店信息
                if(!isallmkt){
                	jsonpara.clear();
                    jsonpara.put("code", item.getString("mktid").trim());
                	
                	/* 调用MDM主数据接口查询数据 */
            		response = RestClientUtils.getRestUtils().sendRequest(session, "ocm.mdm.org.search", jsonpara.toJSONString());
                    jobj = (JSONObject) response.getData();
                    // total_results is parsed as a double, so either a numeric or a string count
                    // from the MDM response works. Here only the zero-hit case is rejected, and
                    // the first organization returned is used.
                    if(Double.parseDouble(jobj.get("total_results").toString())<1){
                    	item.put("errmsg", "门店["+item.getString("mktid")+"]不存在！");
                        errarray.add(item);
                        continue;
                    }
                    JSONObject orgdata = ((JSONArray) jobj.get("organization")).getJSONObject(0);
                    bsup.setMktid(orgdata.get("code").toString());
                    bsup.setMktid_name("["+orgdata.get("code").toString()+ "]" + orgdata.get("name").toString());
                    
                    //判断门店是否在单据范围内
                    if(!bh.getMktid().equalsIgnoreCase("") && !bh.getMktid().equals("%")){
                   	 cri = Criteria.where("billno").is(billno).and("mktid").is(item.getString("mktid").trim());
                        query = new Query(cri);	        
                        if (fso.select(query, BillMktBean.class).size() <=0) {
                       	 	item.put("errmsg", "门店["+item.getString("mktid")+"]不在单据门店范围内！");
                             errarray.add(item);
                             continue;
                   	 	}

                    }
                }else {
                	bsup.setMktid("ALL");
                    bsup.setMktid_name("[ALL]所有");
                }                
                 //查询供应商信息
                jsonpara.clear();
                jsonpara.put("code", item.getString("supid").trim());
                	
        		response = RestClientUtils.getRestUtils().sendRequest(session, "ocm.mdm.supplier.search", jsonpara.toJSONString());
                jobj = (JSONObject) response.getData();
                if(Double.parseDouble(jobj.get("total_results").toString())<1){
                   	item.put("errmsg", "供应商["+item.getString("supid")+"]不存在！");
                    errarray.add(item);
                    continue;
                 }
                JSONObject supdata = ((JSONArray) jobj.get("vendor")).getJSONObject(0);
                bsup.setSupid(supdata.get("code").toString());
                bsup.setSupid_name("["+supdata.get("code").toString()+ "]" + supdata.get("name").toString());                
            	
                // Any popjoinmodel other than exactly "Y" or "N" after trimming is stored as "N".
                // If the field is absent, nothing is set.
                if (item.get("popjoinmodel") != null ) {
                    if (item.getString("popjoinmodel").trim().equals("Y") ||
                    		item.getString("popjoinmodel").trim().equals("N")) {
                    	bsup.setPopjoinmodel(item.getString("popjoinmodel").trim());
                    }else {
                    	bsup.setPopjoinmodel("N");
                    }
                }
                
                if (item.get("fdmode") != null ) {
                    // Modes 2, 3, 4 and 6 are ratios and must lie between 0 and 1 inclusive. Modes
                    // 1 and 5 are amounts and only need to be at least 0. Any other mode is
                    // rejected. These throws are caught below and reported as the row's errmsg;
                    // they do not stop the import.
                    if (item.getInteger("fdmode").toString().equals("2") || 
                    		item.getInteger("fdmode").toString().equals("3") || 
                    		item.getInteger("fdmode").toString().equals("4") || 
                    		item.getInteger("fdmode").toString().equals("6")) {
                    	// If popzkfd is missing, getDouble returns null and unboxing it throws.
                    	// That exception rejects the row through the catch.
                    	if (item.getDouble("popzkfd") <0 ||  item.getDouble("popzkfd") > 1) {
                    	 	String columnname = "";
                            if (item.getInteger("fdmode").toString().equals("2")) {
                            	columnname = "新扣率";
                            }else if (item.getInteger("fdmode").toString().equals("3")){
                            	columnname = "售价承担比例";
                            }else if(item.getInteger("fdmode").toString().equals("4")){
                            	columnname = "进价承担比例";
                            }else if(item.getInteger("fdmode").toString().equals("6")){
                        		columnname = "新毛利率";
                        	}
                    	throw new ServiceException("10000","第[{0}]行{1}必须在0-1之间！",new Object[]{row,columnname}); 
                    	}
                    }else if (item.getInteger("fdmode").toString().equals("1") || 
                    		item.getInteger("fdmode").toString().equals("5")) {
                    	String columnname = "";
                    	if (item.getInteger("fdmode").toString().equals("1")) {
                        	columnname = "新进价";
                        }else if (item.getInteger("fdmode").toString().equals("5")){
                        	columnname = "承担金额";
                        } 
                    	if (item.getDouble("popzkfd") <0) {                    		
                    	 	 throw new ServiceException("10000","第[{0}]行{1}{2}不能小于0！",new Object[]{row,columnname,item.getDouble("popzkfd")});            	 	 
                    	}

                    }else {
                   	 	throw new ServiceException("10000","第[{0}]行促销承担方式{1}无效！",new Object[]{row,item.getString("fdmode")});            	 	 
                    }

                    bsup.setFdmode(item.getInteger("fdmode").toString());
                }else {
                    throw new ServiceException("10000","第[{0}]行促销承担方式不能为空！",new Object[]{row});
                }
                bsup.setPopzkfd(item.getDouble("popzkfd") );
  
                
                //数据设置
                bsup.setRowno(item.getInteger("rowno"));
                // ids holds one pre-allocated key per input row, indexed by position. Rejected
                // rows simply leave their key unused.
                bsup.setPh_key(ids.get(i));
                bsup.setPh_timestamp(new Date());
                bsup.setEnt_id(session.getEnt_id());
                bsup.setBillno(billno);
                
                // Imported rows are marked with popsetmodel "3", which is the mode the duplicate
                // check above looks for. Later imports into the same bill will therefore see these
                // rows.
                bsup.setPopsetmodel("3");
                
                // Each row is inserted as soon as it passes, with no surrounding rollback. A
                // failure on a later row does not undo the earlier inserts.
                storage.insert(bsup, "baccnttypegoodsdet");
                                               
				successList.add(item);
			}catch (Exception e) {
                item.put("errmsg", e.getMessage());
                errarray.add(item);
                continue;
            }

        }
		
	}

	
	/**
	 * Imports rows into the "PopEventDetail" table of a promotion event bill. The checks are the
	 * same as in the account-type import, except for four differences. MDM lookups are scoped to
	 * the bill's corpid through "jygs". A lookup that returns more than one match is rejected. The
	 * store-range check does not treat "%" as unrestricted. No fdmode or popzkfd is read.
	 */
	@Override
	public void checkCommon_SupImport1(ServiceSession session, JSONArray array, String billno, String billmoduleid,
			JSONArray errarray, JSONArray successList, JSONObject impconfig) throws Exception {
		int row = 0;
			
		//取单据表头
		JSONObject json = new JSONObject();
		json.put("billno", billno);
		PopEventHeadBean bh = this.doSearchOne(json, PopEventHeadBean.class);
		String corpid = bh.getCorpid();
				
		FStorageOperations fso = getStorageOperations();
		Criteria cri = new Criteria();
		Query query = new Query();
		
		JSONArray parray = new JSONArray();
		List<Long> ids = UniqueID.getUniqueIDArray(array.size());
		
		FMybatisTemplate storage = null;
        storage = (FMybatisTemplate) this.getStorageOperations();
		
		for (int i = 0; i < array.size(); i++) {
			JSONObject item = new JSONObject(array.getJSONObject(i));
			
			// Until rowno is read, error messages use the sheet position: the index plus 2.
			row =i+2;
            try {
            		
            	//判断导入序号不为空
            	if(item.get("rowno") ==null || item.getString("rowno").trim().equalsIgnoreCase("")) {
            		item.put("errmsg", "导入行号不能为空或有空内容的行！");
                    errarray.add(item);
                    continue;
            	}
            		
            	row = item.getInteger("rowno");
            				
            	//判断单据门店和供应商不为空
            	if(StringUtils.isEmpty(item.getString("supid").trim()) || StringUtils.isEmpty(item.getString("mktid").trim())) {
            		item.put("errmsg", "门店或供应商不能为空！");
                    errarray.add(item);
                    continue;
            	}
            	
            	
            	//判断门店和供应商与单据原有档案是否有重复
            	String isrepeat = "N";
            	int repeatrow = 0;
            	String code = "";      	
            	List<PopEventDetailBean> pdlist = bh.getPopeventdetail();
                
                for (int j = 0; j < pdlist.size(); j++) {
                	// An existing detail counts as a duplicate only if its popsetmodel is "3".
                	// "ALL" on either side matches any store, and a null supid is compared as an
                	// empty string.
                	if ((pdlist.get(j).getPopsetmodel().equals("3")) &&
                			(item.getString("mktid").trim().equalsIgnoreCase(pdlist.get(j).getMktid())
                					|| item.getString("mktid").trim().equalsIgnoreCase("ALL")
                					|| pdlist.get(j).getMktid().equalsIgnoreCase("ALL")) &&
                			item.getString("supid").trim()
                			.equalsIgnoreCase((pdlist.get(j).getSupid() == null ? "" : pdlist.get(j).getSupid()))) {
                	
                		repeatrow = pdlist.get(j).getRowno();
                		code = pdlist.get(j).getSupid();
                		isrepeat = "Y";
                		break;
                	}
                }
                if(isrepeat.equalsIgnoreCase("Y")) {
                	item.put("errmsg", "门店和供应商与单据导入行号["+repeatrow+"]行一致！");
                    errarray.add(item);
                    continue;
                }
                
                //判断门店和供应商与单据后续行是否有重复
                isrepeat ="N";
                repeatrow = 0;
                // Only later rows in the batch are compared, so the earlier row of a duplicate
                // pair is rejected. supid is compared exactly, without trim or case folding.
                for (int j = (i+1); j < array.size(); j++) {
                	JSONObject item0 = new JSONObject(array.getJSONObject(j)); 
                	int row0 = item0.getInteger("rowno");
                	if (Objects.equals(item.get("supid"), item0.get("supid")) &&
                			(item.getString("mktid").trim().toUpperCase().equals(item0.getString("mktid").trim().toUpperCase()) 
                					|| item.getString("mktid").trim().equalsIgnoreCase("ALL"))) {
                		isrepeat = "Y";
                		repeatrow = row0;
                		break;
                	}
                }
                if(isrepeat.equalsIgnoreCase("Y")) {
                	item.put("errmsg", "门店和供应商与第["+repeatrow+"]行一致！");
                    errarray.add(item);
                    continue;
                }
			            	
            	//判断门店、供应商是否有效
            	JSONObject jsonpara =  new JSONObject();
            	ServiceResponse response = null;
            	JSONObject jobj = new JSONObject();
            	PopEventDetailBean bsup = new PopEventDetailBean();
            	boolean isallmkt = false;
            	if(item.getString("mktid").trim().toUpperCase().equals("ALL")) {
            		isallmkt = true;
            	}
            	//查询门店信息
                if(!isallmkt){
                	jsonpara.clear();
                    jsonpara.put("code", item.getString("mktid").trim());
                    // Lookups are limited to the bill's corpid, so a store code that exists only
                    // under another corpid counts as not found.
                    jsonpara.put("jygs", corpid);
                	
                	/* 调用MDM主数据接口查询数据 */
            		response = RestClientUtils.getRestUtils().sendRequest(session, "ocm.mdm.org.search", jsonpara.toJSONString());
                    jobj = (JSONObject) response.getData();
                    if(Double.parseDouble(jobj.get("total_results").toString())<1){
                    	item.put("errmsg", "门店["+item.getString("mktid")+"]不存在！");
                        errarray.add(item);
                        continue;
                    }
                    // With the corpid filter, more than one hit means the code is ambiguous. The
                    // row is rejected instead of taking the first match.
                    if(Double.parseDouble(jobj.get("total_results").toString())>1){
                    	item.put("errmsg", "门店["+item.getString("mktid")+"]在系统中有重复！");
                        errarray.add(item);
                        continue;
                    }
                    JSONObject orgdata = ((JSONArray) jobj.get("organization")).getJSONObject(0);
                    bsup.setMktid(orgdata.get("code").toString());
                    bsup.setMktid_name("["+orgdata.get("code").toString()+ "]" + orgdata.get("name").toString());
                    
                    //判断门店是否在单据范围内
                    if(!bh.getMktid().equalsIgnoreCase("")){
                   	 cri = Criteria.where("billno").is(billno).and("mktid").is(item.getString("mktid").trim());
                        query = new Query(cri);	        
                        if (fso.select(query, BillMktBean.class).size() <=0) {
                       	 	item.put("errmsg", "门店["+item.getString("mktid")+"]不在单据门店范围内！");
                             errarray.add(item);
                             continue;
                   	 	}

                    }
                }else {
                	bsup.setMktid("ALL");
                    bsup.setMktid_name("[ALL]所有");
                }                
                 //查询供应商信息
                jsonpara.clear();
                jsonpara.put("code", item.getString("supid").trim());
                jsonpara.put("jygs", corpid);
                	
        		response = RestClientUtils.getRestUtils().sendRequest(session, "ocm.mdm.supplier.search", jsonpara.toJSONString());
                jobj = (JSONObject) response.getData();
                if(Double.parseDouble(jobj.get("total_results").toString())<1){
                   	item.put("errmsg", "供应商["+item.getString("supid")+"]不存在！");
                    errarray.add(item);
                    continue;
                 }
                // As with stores, an ambiguous supplier code is rejected instead of being resolved
                // to the first match.
                if(Double.parseDouble(jobj.get("total_results").toString())>1){
                	item.put("errmsg", "供应商["+item.getString("supid")+"]在系统中有重复！");
                    errarray.add(item);
                    continue;
                }
                JSONObject supdata = ((JSONArray) jobj.get("vendor")).getJSONObject(0);
                bsup.setSupid(supdata.get("code").toString());
                // In this table the supplier name is stored on its own, without the "[code]"
                // prefix used for the store name.
                bsup.setSupid_name(supdata.get("name").toString());                
            	
                // Any popjoinmodel other than exactly "Y" or "N" after trimming is stored as "N".
                // If the field is absent, nothing is set.
                if (item.get("popjoinmodel") != null ) {
                    if (item.getString("popjoinmodel").trim().equals("Y") ||
                    		item.getString("popjoinmodel").trim().equals("N")) {
                    	bsup.setPopjoinmodel(item.getString("popjoinmodel").trim());
                    }else {
                    	bsup.setPopjoinmodel("N");
                    }
                }
                
  
                
                //数据设置
                bsup.setRowno(item.getInteger("rowno"));
                // Keys are pre-allocated per input index. The keys of rejected rows are left
                // unused.
                bsup.setPh_key(ids.get(i));
                bsup.setPh_timestamp(new Date());
                bsup.setEnt_id(session.getEnt_id());
                bsup.setBillno(billno);
                
                // popsetmodel "3" is what the duplicate check looks for, so rows imported here
                // block the same store and supplier pair in later imports.
                bsup.setPopsetmodel("3");
                
                // Each row is inserted on its own as soon as it passes. Earlier inserts remain
                // even if a later row fails.
                storage.insert(bsup, "PopEventDetail");
                                               
				successList.add(item);
			}catch (Exception e) {
                item.put("errmsg", e.getMessage());
                errarray.add(item);
                continue;
            }

        }
		
	}


	

	

	
	/**
	 * Validates supplier-import rows against bill billno and inserts each valid row as a
	 * popsetmodel "3" detail; rejected rows go to errarray with errmsg, accepted rows to
	 * successList. Rows are handled independently, so earlier rows stay inserted when a later one
	 * fails.
	 */
	public void checkCommon_SupImport2(ServiceSession session, JSONArray array, String billno, String billmoduleid, JSONArray errarray, JSONArray successList, JSONObject impconfig) throws Exception {

		int row = 0;
		JSONObject json = new JSONObject();
		
		json.put("billno", billno);
		
		// 获取单据信息
		PopEventHeadBean bh = doSearchOne(json, PopEventHeadBean.class);
		
		String corpid = bh.getCorpid();
		
		// 单据
		FStorageOperations fso = getStorageOperations();
		Criteria cri = new Criteria();
		
		Query query = new Query();

		JSONArray jsarray = new JSONArray();
		// One id per input row, indexed by i, so each inserted detail gets ids.get(i) as its key
		// even when other rows are skipped.
		List<Long> ids = UniqueID.getUniqueIDArray(array.size());
		FMybatisTemplate storage = null;
		
		storage = (FMybatisTemplate) getStorageOperations();
		
		for (int i = 0; i < array.size(); i++) {

			JSONObject item = new JSONObject(array.getJSONObject(i));

			// Default row number before rowno is read; rowno then replaces it.
			row = 2 + i;

			try {

				// A missing or blank rowno rejects the row before any other check, because later
				// duplicate messages report rowno values.
				if(item.get("rowno")==null||item.getString("rowno").trim().equalsIgnoreCase("")){
					
					item.put("errmsg", "导入行号不能为空或有空内容的行！");

					errarray.add(item);
					continue;
				}
				else{
					
					row=item.getInteger("rowno");
				}
				
				// A null supid or mktid throws here on trim, and the catch block records the
				// exception message as the row's error.
				if (!StringUtils.isEmpty(item.getString("supid").trim()) && !StringUtils.isEmpty(item.getString("mktid").trim())) {
					
					// 检查单据明细是否有重复
					
					String isrepeat="N";
					int repeatrow=0;
					String code = ""; 
					List<PopEventDetailBean> pdlist= bh.getPopeventdetail();
					// A row clashes with an existing popsetmodel "3" detail when the supplier
					// matches and the stores match or either side is ALL, so an ALL row conflicts
					// with every store for that supplier.
					for(int j=0 ; j< pdlist.size() ;j++) {
						
						if(pdlist.get(j).getPopsetmodel().equals("3") &&
								(item.getString("mktid").trim().equalsIgnoreCase(pdlist.get(j).getMktid())||
										item.getString("mktid").trim().equalsIgnoreCase("ALL")||pdlist.get(j).getMktid().equalsIgnoreCase("ALL"))
								&& item.getString("supid").trim().equalsIgnoreCase(pdlist.get(j).getSupid()==null?"":pdlist.get(j).getSupid())) {
							
							repeatrow=pdlist.get(j).getRowno();
							code = pdlist.get(j).getSupid();
							isrepeat="Y";
							break;
						}
					}
					
					if(isrepeat.equalsIgnoreCase("Y")) {
						
						item.put("errmsg", "门店和供应商与单据导入行号["+repeatrow+"]行一致！");
						
						errarray.add(item);
						continue;
					}
					
					
					
					isrepeat="N";
					repeatrow=0;
					// Only later rows are scanned, so of two clashing rows the earlier one is
					// rejected and reports the later rowno, while the later one can still be
					// imported. A later row with no rowno throws here and fails this row too.
					for(int j=i+1;j<array.size();j++) {
						 
						JSONObject item0 = new JSONObject(array.getJSONObject(j));
						
						int row0 = item0.getInteger("rowno");
						
						// Supplier comparison here is exact and untrimmed, unlike the trimmed,
						// case-insensitive match against existing details above. Only this row's
						// ALL matches any store; a later ALL row does not flag an earlier specific
						// store.
						if(!(Objects.equals(item.get("supid"), item0.get("supid"))&&
								(item.getString("mktid").trim().toUpperCase().equals(item0.getString("mktid").trim().toUpperCase())
										||item.getString("mktid").trim().equalsIgnoreCase("ALL")							
										))) {
							continue;
						}
						
						isrepeat="Y";
						repeatrow=row0;
						
						break;
					}
					
					if(isrepeat.equalsIgnoreCase("Y")) {
						
						item.put("errmsg", "门店和供应商与第["+repeatrow+"]行一致！");
						errarray.add(item);
						continue;
					}
					
					
					JSONObject jsonpara = new JSONObject();
				
					ServiceResponse response = null;
					JSONObject jobj = new JSONObject();
					PopEventDetailBean bsup = new PopEventDetailBean();
					
					boolean isallmkt = false;
					
					if(item.getString("mktid").trim().toUpperCase().equals("ALL")) {
						
						isallmkt=true;
					}
					
					// 门店
					
					if (!isallmkt) {
						
						jsonpara.clear();
						jsonpara.put("code", item.getString("mktid").trim());
						jsonpara.put("jygs", corpid);
						
						response = RestClientUtils.getRestUtils().sendRequest(session, "ocm.mdm.org.search", jsonpara.toJSONString());
						jobj = (JSONObject)response.getData();
						
						// total_results must be exactly 1; zero means unknown and more than one
						// means ambiguous, and both reject the row.
						if (Double.parseDouble(jobj.get("total_results").toString()) < 1) {
							item.put("errmsg", "门店[" + item.getString("mktid") + "]不存在！");
							
							errarray.add(item);
							continue;
						} else if (Double.parseDouble(jobj.get("total_results").toString()) > 1) {
							item.put("errmsg", "门店[" + item.getString("mktid") + "]在系统中有重复！");

							errarray.add(item);
							continue;
						}
						
						JSONObject orgdata = ((JSONArray) jobj.get("organization")).getJSONObject(0);
						
						bsup.setMktid(orgdata.get("code").toString());
						bsup.setMktid_name("[" + orgdata.get("code").toString() + "]" + orgdata.get("name").toString());
						
						// 判断门店是否在单据门店范围内
						
						if (!bh.getMktid().equalsIgnoreCase("")) {
							
							cri = Criteria.where("billno").is(billno).and("mktid").is(item.getString("mktid").trim());
							query = new Query(cri);

							if (fso.select(query, BillMktBean.class).size() <= 0) {
								item.put("errmsg", "门店[" + item.getString("mktid") + "]不在单据门店范围内！");

								errarray.add(item);
								continue;
							}
						}
					}
					else {
						// An ALL row skips store lookup and the bill store-range check.
						bsup.setMktid("ALL");
						bsup.setMktid_name("[ALL]所有");
					}
					
					// 供应商

					jsonpara.clear();
					jsonpara.put("code", item.getString("supid").trim());
					jsonpara.put("jygs", corpid);
					
					response = RestClientUtils.getRestUtils().sendRequest(session, "ocm.mdm.supplier.search", jsonpara.toJSONString());
					jobj = (JSONObject)response.getData();
					
					if (Double.parseDouble(jobj.get("total_results").toString()) < 1) {
						item.put("errmsg", "供应商[" + item.getString("supid") + "]不存在！");
						errarray.add(item);
						continue;
					} else if (Double.parseDouble(jobj.get("total_results").toString()) > 1) {
						item.put("errmsg", "供应商[" + item.getString("supid") + "]在系统中有重复！");
						errarray.add(item);
						continue;
					}
					
					JSONObject supdata = ((JSONArray) jobj.get("vendor")).getJSONObject(0);
					bsup.setSupid(supdata.get("code").toString());
					bsup.setSupid_name(supdata.get("name").toString());
					
					//是否参与联合促销
					
					if(item.get("popjoinmodel")!=null) {
						
						// Any value other than Y or N is stored as N instead of rejecting the row;
						// an absent value leaves popjoinmodel unset.
						if(!(item.getString("popjoinmodel").trim().equals("Y")) && !(item.getString("popjoinmodel").trim().equals("N"))){
			
							bsup.setPopjoinmodel("N");
						}
						else {
							
							bsup.setPopjoinmodel(item.getString("popjoinmodel").trim());
						}
					}

					//折扣形式判断
					
					if(item.get("prcmode")!=null){
						
						bsup.setPrcmode(item.getString("prcmode").trim());
						
						//折扣率
						
						if(item.getString("prcmode").trim().equals("2")) {
							if(item.get("disrate")==null||item.getString("disrate").trim().equals("")) {
								
								item.put("errmsg", "折扣率不能为空！");

								errarray.add(item);
								continue;
							}
							
							// Discount rate range is inclusive: 0 and 1 pass, 1.2 is rejected.
							if(item.getDouble("disrate")<0||item.getDouble("disrate")>1) {
								
								item.put("errmsg", "折扣率必须在0-1之间！");

								errarray.add(item);
								continue;
							}
							
							bsup.setDisrate(item.getDouble("disrate"));
						}
						else if(item.getString("prcmode").trim().equals("3")){
							
							if(item.get("disamt")==null||item.getString("disamt").trim().equals("")) {
								
								item.put("errmsg", "折扣金额不能为空！");

								errarray.add(item);
								continue;
							}
							
							// Discount amount must be strictly positive, unlike the fdmode 1 and 5
							// values, which accept 0.
							if(item.getDouble("disamt")<=0) {
								
								item.put("errmsg", "折扣金额不能小于或等于0！");

								errarray.add(item);
								continue;
							}
							
							bsup.setDisamt(item.getDouble("disamt"));
						}
						else {
							
							item.put("errmsg", "折扣形式["+item.getString("prcmode")+"]无效！");

							errarray.add(item);
							continue;
						}
						
						//促销承担
						
						if(item.get("fdmode")!=null) {
							
							if(item.get("popzkfd")==null||item.getString("popzkfd").trim().equals("")) {
								
								item.put("errmsg", "促销承担值不能为空！");

								errarray.add(item);
								continue;
							}
							
							// Modes 2, 3, 4 and 6 take a ratio in [0,1]; modes 1 and 5 take a
							// non-negative amount; any other mode rejects the row.
							if(item.getString("fdmode").trim().equals("2")||item.getString("fdmode").trim().equals("3")||item.getString("fdmode").trim().equals("4")||item.getString("fdmode").trim().equals("6")){
								
								if(item.getDouble("popzkfd")<0||item.getDouble("popzkfd")>1) {
									
									String columnname = "";
									
									if(item.getString("fdmode").trim().equals("2")) {
										columnname="新扣率";
									}else if(item.getString("fdmode").trim().equals("3")) {
										columnname="售价承担比例";
									}else if(item.getString("fdmode").trim().equals("4")) {
										columnname="进价承担比例";
									}else if(item.getString("fdmode").trim().equals("6")) {
										columnname="新毛利率";
									}
									
									item.put("errmsg", columnname+"必须在0-1之间！");

									errarray.add(item);
									continue;
								}								
							}
							else if(item.getString("fdmode").trim().equals("1")||item.getString("fdmode").trim().equals("5")){
								
								String columnname = "";
								
								if(item.getString("fdmode").trim().equals("1")) {
									columnname="新进价";
								}else if(item.getString("fdmode").trim().equals("5")) {
									columnname="承担金额";
								}
								
								if(item.getDouble("popzkfd")<0) {
									
									item.put("errmsg", columnname+item.getDouble("popzkfd")+"不能小于0！");

									errarray.add(item);
									continue;
								}	
							}
							else {
								item.put("errmsg", "促销承担方式"+item.getString("fdmode")+"无效！");

								errarray.add(item);
								continue;
							}
							
							bsup.setFdmode(item.getString("fdmode").trim());
							bsup.setPopzkfd(item.getDouble("popzkfd"));
							
							// 限制订货量

							if (item.get("orderlimit") != null && !item.getString("orderlimit").trim().equals("")) {

								// An orderlimit that is not numeric throws, and the row is
								// rejected with the parse message.
								bsup.setOrderlimit(item.getDouble("orderlimit"));
							}

							// 客户单日限量

							if (item.get("custdaylimit") != null && !item.getString("custdaylimit").trim().equals("")) {

								bsup.setCustdaylimit(Double.parseDouble(item.getString("custdaylimit").trim()));
							}
							
							//客户累计限量
							
							if (item.get("custtotlimit") != null && !item.getString("custtotlimit").trim().equals("")) {

								bsup.setCusttotlimit(Double.parseDouble(item.getString("custtotlimit").trim()));
							}
							//专题销售日累计限量
							
							if (item.get("topicdaylimit") != null && !item.getString("topicdaylimit").trim().equals("")) {

								bsup.setTopicdaylimit(Double.parseDouble(item.getString("topicdaylimit").trim()));
							}
							//专题销售累计限量
                            if (item.get("topictotlimit") != null && !item.getString("topictotlimit").trim().equals("")) {

                                bsup.setTopictotlimit(Double.parseDouble(item.getString("topictotlimit").trim()));
                            }

							// 导入行号
							bsup.setRowno(item.getInteger("rowno"));
							
							// 单据信息
							bsup.setPh_key(ids.get(i));
							bsup.setPh_timestamp(new Date());
 
							bsup.setEnt_id(session.getEnt_id());
							bsup.setBillno(billno);
							// Marks the detail as supplier-imported, the same value the duplicate
							// check against existing details looks for.
							bsup.setPopsetmodel("3");

							// 保存明细
							storage.insert(bsup, "PopEventDetail");
							
							// 成功
							successList.add(item);
						}
						else {
							item.put("errmsg", "促销承担方式不能为空！");
							errarray.add(item);
						}
					}
					else {
						item.put("errmsg", "折扣形式不能为空！");
						errarray.add(item);
					}
					
				} else {
					
					item.put("errmsg", "门店或供应商不能为空！");

					errarray.add(item);
				}
			} catch (Exception e) {

				// Every unexpected failure in a row, including null fields and number parsing,
				// becomes that row's error, and the loop goes on.
				item.put("errmsg", e.getMessage());

				errarray.add(item);
			}
		}
	}

	
	/**
	 * Validates imported supplier rows (popsetmodel "3") against bill billno and inserts each
	 * passing row as a PopEventDetail record. Rows that fail go to errarray with an errmsg and the
	 * loop moves on, so one bad row never stops the rest; passing rows go to successList after
	 * insertion.
	 */
	public void checkCommon_SupImport3(ServiceSession session, JSONArray array, String billno, String billmoduleid, JSONArray errarray, JSONArray successList, JSONObject impconfig) throws Exception{
		int row=0;
		JSONObject json=new JSONObject();
		json.put("billno", billno);
		PopEventHeadBean bh=doSearchOne(json, PopEventHeadBean.class);
		String corpid=bh.getCorpid();
		FStorageOperations fso = getStorageOperations();
		Criteria cri=new Criteria();
		Query query=new Query();
		JSONArray ja=new JSONArray();
		// One id is reserved per input row and picked by index i, so ids.get(i) stays aligned with
		// array even when rows are skipped.
		List<Long> ids=UniqueID.getUniqueIDArray(array.size());
		
		FMybatisTemplate storage=null;
	    storage = (FMybatisTemplate)getStorageOperations();
	    for(int i=0; i<array.size(); i++){
	    	JSONObject item =new JSONObject(array.getJSONObject(i));
	        // Provisional spreadsheet row number (row 0 of the array is sheet row 2 because row 1
	        // is the header); replaced by the row's own rowno once that is known.
	        row=i+2;//第一行为标题行
	    	try{
	            
	    		if(item.get("rowno")==null || (item.getString("rowno").trim().equalsIgnoreCase(""))){
	    			//判断行号不能为空
	    			item.put("errmsg", "导入行号不能为空或有空内容的行！");
	    			errarray.add(item);
	    			continue;
	    		}else{
	    			row=item.getInteger("rowno");
	    		}
	    		// trim() runs before the emptiness test, so a row missing supid or mktid entirely
	    		// throws here and is reported through the catch block with the exception message
	    		// instead of this text.
	    		if(StringUtils.isEmpty(item.getString("supid").trim()) || (StringUtils.isEmpty(item.getString("mktid").trim()))){
	    			//判断门店与供应商是否为空
	    			item.put("errmsg", "门店或供应商不能为空！");
	    			errarray.add(item);
	    			continue;
	    		}
	    		//检查导入单据内是否与已有单据门店和供应商有重复
	            String isrepeat="N";
	            int repeatrow=0;
	            String code="";
	            List<PopEventDetailBean> pdlist=bh.getPopeventdetail();
	            for(int j=0;j<pdlist.size();j++){
	            	// A clash with an existing detail line counts only for popsetmodel "3" lines
	            	// with the same supplier (a null supplier compares as "") and a matching
	            	// store, where "ALL" on either side matches every store.
	            	if(pdlist.get(j).getPopsetmodel().equals("3") && (item.getString("mktid").trim().equalsIgnoreCase(pdlist.get(j).getMktid()) || item.getString("mktid").trim().equalsIgnoreCase("ALL") || pdlist.get(j).getMktid().equalsIgnoreCase("ALL")) && item.getString("supid").trim().equalsIgnoreCase(pdlist.get(j).getSupid()==null?"":pdlist.get(j).getSupid())){
	            		repeatrow=pdlist.get(j).getRowno();
	            		code=pdlist.get(j).getSupid();
	            		isrepeat="Y";
	            		break;
	            	}
	            }
	            if(isrepeat.equalsIgnoreCase("Y")){
	            	//导入门店和供应商与单据已有行号行一致
	    			item.put("errmsg", "门店和供应商与单据导入行号["+repeatrow+"]行一致！");
	    			errarray.add(item);
	    			continue;
	            }
	    		//检查导入单据内是否与导入文件内门店和供应商有重复
	            isrepeat="N";
	            repeatrow=0;
	            // Only later rows are compared, so in a duplicate pair the earlier row is rejected
	            // and the later one can still be imported. supid is compared exactly, while mktid
	            // ignores case; "ALL" on the current row matches any later row with the same
	            // supplier.
	            for(int j=i+1;j<array.size();j++){
	            	JSONObject item0 =new JSONObject(array.getJSONObject(j));
	            	// getInteger on a later row's rowno can fail if that row has no rowno, which
	            	// makes the current row fail through the catch block.
	            	int row0=item0.getInteger("rowno");
	            	if(Objects.equals(item.get("supid"), item0.get("supid")) && (item.getString("mktid").trim().toUpperCase().equals(item0.getString("mktid").trim().toUpperCase()) || item.getString("mktid").trim().equalsIgnoreCase("ALL"))){
	            		isrepeat="Y";
	            		repeatrow=row0;
	            		break;
	            	}
	            }
	            if(isrepeat.equalsIgnoreCase("Y")){
	            	item.put("errmsg", "门店和供应商与第["+repeatrow+"]行一致！");
	    			errarray.add(item);
	    			continue;
	            }
	            
	            
	    		//判断门店
	            JSONObject jsonpara=new JSONObject();
	    		ServiceResponse response=null;
	    		JSONObject jobj=new JSONObject();
	    		PopEventDetailBean bsup=new PopEventDetailBean();
		    	boolean isallmkt=false;
		    	// "ALL" skips the store lookup and the bill-store check and is stored as the
		    	// literal "ALL".
		    	if(item.getString("mktid").trim().toUpperCase().equals("ALL")){
		    		isallmkt=true;
		    	}
		    	if(!isallmkt){
		    		jsonpara.clear();
		    		jsonpara.put("code", item.getString("mktid").trim());
		    		jsonpara.put("jygs", corpid);
		    		response=RestClientUtils.getRestUtils().sendRequest(session, "ocm.mdm.org.search", jsonpara.toJSONString());
		    		jobj=(JSONObject) response.getData();
		    		// The master-data search must return exactly one match: zero means unknown and
		    		// more than one means ambiguous. Either case rejects the row.
		    		if(Double.parseDouble(jobj.get("total_results").toString())<1){
		    			item.put("errmsg", "门店["+item.getString("mktid")+"]不存在！");
		    			errarray.add(item);
		    			continue;
		    		}else if(Double.parseDouble(jobj.get("total_results").toString())>1){
		    			item.put("errmsg", "门店["+item.getString("mktid")+"]在系统中有重复！");
		    			errarray.add(item);
		    			continue;
		    		}
			    	//获取门店
					JSONObject orgdata=((JSONArray)jobj.get("organization")).getJSONObject(0);
		    		bsup.setMktid(orgdata.get("code").toString());
		    		bsup.setMktid_name("["+orgdata.get("code").toString()+"]"+orgdata.get("name").toString());
		    		
		    		// A non-empty bill header mktid means the bill is limited to the stores in
		    		// BillMktBean, so the row's store must be listed there for this bill.
		    		if(!bh.getMktid().equalsIgnoreCase("")){
		    			//单据已有门店，则判断是否存在于单据门店中
			        	cri = Criteria.where("billno").is(billno).and("mktid").is(item.getString("mktid").trim());
			        	query = new Query(cri);
			        	if(fso.select(query, BillMktBean.class).size()<=0){
			        		item.put("errmsg", "门店["+item.getString("mktid")+"]不在单据门店范围内！");
			    			errarray.add(item);
			    			continue;
			        	}
		    		}
			    	
		    	}else{
		    		bsup.setMktid("ALL");
		    		bsup.setMktid_name("[ALL]所有");
		    	}
		    	
		    	//判断供应商
                jsonpara.clear();
	    		jsonpara.put("code", item.getString("supid").trim());
	    		jsonpara.put("jygs", corpid);
	    		response=RestClientUtils.getRestUtils().sendRequest(session, "ocm.mdm.supplier.search", jsonpara.toJSONString());
	    		jobj=(JSONObject) response.getData();
	    		if(Double.parseDouble(jobj.get("total_results").toString())<1){
	    			item.put("errmsg", "供应商["+item.getString("supid")+"]不存在！");
	    			errarray.add(item);
	    			continue;
	    		}else if(Double.parseDouble(jobj.get("total_results").toString())>1){
	    			item.put("errmsg", "供应商["+item.getString("supid")+"]在系统中有重复！");
	    			errarray.add(item);
	    			continue;
	    		}
                //获取供应商
	    		JSONObject supdata=((JSONArray)jobj.get("vendor")).getJSONObject(0);
	    		
	    		bsup.setSupid(supdata.get("code").toString());
	    		bsup.setSupid_name(supdata.get("name").toString());
	    		
	    		// popjoinmodel accepts only "Y" or "N"; any other value falls back to "N". When
	    		// the column is absent, nothing is set.
	    		if(item.get("popjoinmodel")!=null ){
        			if(item.getString("popjoinmodel").trim().equals("Y") || item.getString("popjoinmodel").trim().equals("N")){
        				bsup.setPopjoinmodel(item.getString("popjoinmodel").trim());
        			}else{
        				bsup.setPopjoinmodel("N");//默认为N
        			}
        		}
	    		
	    		if(item.get("fdmode")==null){
	    			item.put("errmsg", "促销承担方式不能为空！");
	    			errarray.add(item);
	    			continue;
	    		}else{
	    			if(item.get("popzkfd")==null || item.getString("popzkfd").trim().equals("")){
	    				item.put("errmsg", "促销承担值不能为空！");
		    			errarray.add(item);
		    			continue;
	    			}
	    			// Modes 2, 3, 4 and 6 hold ratios and must be in [0,1]. For example, 0.85
	    			// passes and 85 is rejected. Modes 1 and 5 hold amounts and only need to be >=
	    			// 0. Any other mode rejects the row.
	    			if(item.getString("fdmode").trim().equals("2") || item.getString("fdmode").trim().equals("3") ||
	    			   item.getString("fdmode").trim().equals("4") || item.getString("fdmode").trim().equals("6")){
	    				if(item.getDouble("popzkfd")<0 || item.getDouble("popzkfd")>1){
	    					String columnname="";
	    					if(item.getString("fdmode").trim().equals("2")){
	    						columnname="新扣率";
	    					}else if(item.getString("fdmode").trim().equals("3")){
	    						columnname="售价承担比例";
	    					}else if(item.getString("fdmode").trim().equals("4")){
	    						columnname="进价承担比例";
	    					}else if(item.getString("fdmode").trim().equals("6")){
	    						columnname="新毛利率";
	    					}
	    					item.put("errmsg", columnname+"必须在0-1之间！");
	    	    			errarray.add(item);
	    	    			continue;
	    				}
	    			}else if(item.getString("fdmode").trim().equals("1") || item.getString("fdmode").trim().equals("5")){
	    				String columnname="";
	    				if(item.getString("fdmode").trim().equals("1")){
    						columnname="新进价";
    					}else if(item.getString("fdmode").trim().equals("5")){
    						columnname="承担金额";
    					}
	    				if(item.getDouble("popzkfd")<0){
	    					item.put("errmsg", columnname+item.getDouble("popzkfd")+"不能小于0！");
	    	    			errarray.add(item);
	    	    			continue;
	    				}
	    			}else{
	    				item.put("errmsg", "促销承担方式"+item.getString("fdmode")+"无效！");
    					errarray.add(item);
    					continue;
	    			}
	    			
	    			
    				bsup.setFdmode(item.getString("fdmode").trim());
					bsup.setPopzkfd(item.getDouble("popzkfd"));
					//积分倍数
		    		if(item.get("jfmultiple")!=null ){
		    			if(!item.getString("jfmultiple").trim().equals("")){
		    				bsup.setJfmultiple(Double.parseDouble(item.getString("jfmultiple").trim()));
		    			}else{
		    				if(bh.getBillmoduleid().equalsIgnoreCase("6002201")){//取单据头的值
		    					bsup.setJfmultiple(bh.getJfmultiple());
		    				}else{
		    					bsup.setJfmultiple(0D);
		    				}
		    			}
		    		}
		    		//会员每日限购数量
					if(item.get("custdaylimit")!=null ){
						if(!item.getString("custdaylimit").trim().equals("")){
							bsup.setCustdaylimit(Double.parseDouble(item.getString("custdaylimit").trim()));
		    			}
					}
		    		//会员总限购数量
					if(item.get("custtotlimit")!=null ){
						if(!item.getString("custtotlimit").trim().equals("")){
							bsup.setCusttotlimit(Double.parseDouble(item.getString("custtotlimit").trim()));
		    			}
					}
					//每日限购数量
					if(item.get("topicdaylimit")!=null ){
						if(!item.getString("topicdaylimit").trim().equals("")){
							bsup.setTopicdaylimit(Double.parseDouble(item.getString("topicdaylimit").trim()));
		    			}
					}
					//总限购数量
					if(item.get("topictotlimit")!=null ){
						if(!item.getString("topictotlimit").trim().equals("")){
							bsup.setTopictotlimit(Double.parseDouble(item.getString("topictotlimit").trim()));
		    			}
					}
					
					// The stored row number is the one from the file, so later duplicate messages
					// refer to the user's own rows.
					bsup.setRowno(item.getInteger("rowno"));
					bsup.setPh_key(ids.get(i));
        			bsup.setPh_timestamp(new Date());
        			bsup.setEnt_id(session.getEnt_id());
        			bsup.setBillno(billno);
        			bsup.setPopsetmodel("3");
           			// Each row is inserted as soon as it passes. Rows already inserted stay when a
           			// later row fails.
           			storage.insert(bsup, "PopEventDetail");
    				
        			successList.add(item);
	    		}
	
	    	}catch(Exception e){
	    		item.put("errmsg", e.getMessage());
    			errarray.add(item);
    			continue;
	    	}
	    	
	    }
		
	}
	
	/**
	 * Sends the import to the validator for the given bill module. Any id not listed, including
	 * the explicit group just above the else, goes to checkCommon_CombImport5.
	 */
	public void checkCommon_CombImport(ServiceSession session, JSONArray array,String billno,String billmoduleid, JSONArray errarray,JSONArray successList,JSONObject impconfig) throws Exception{
		
		//按单据模块分派到对应的导入校验
		if(billmoduleid.equals("6002204_2")){
			checkCommon_CombImport1(session, array, billno, billmoduleid, errarray, successList,impconfig);
		}else if(billmoduleid.equals("6006004_2")
				|| billmoduleid.equals("6006005_2") ){
			checkCommon_CombImport1A(session, array, billno, billmoduleid, errarray, successList,impconfig);
		}else if(billmoduleid.equals("6002203_2") || billmoduleid.equals("6002233_2") || billmoduleid.equals("6002206_2")
				|| billmoduleid.equals("6002208_2") || billmoduleid.equals("6001230_2") || billmoduleid.equals("6001231_2")
				|| billmoduleid.equals("6001232_2") || billmoduleid.equals("6001233_2") || billmoduleid.equals("6001234_2")
				|| billmoduleid.equals("6001235_2") || billmoduleid.equals("6001236_2") || billmoduleid.equals("6001236_2")
				|| billmoduleid.equals("6001238_2")
				 ){ 
			checkCommon_CombImport2(session, array, billno, billmoduleid, errarray, successList,impconfig);
		}else if(billmoduleid.equals("6002201_2") || billmoduleid.equals("6002205_2")
				|| billmoduleid.equals("6002207_2") || billmoduleid.equals("6002214_2")
				 ){  
			checkCommon_CombImport3(session, array, billno, billmoduleid, errarray, successList,impconfig);
		}else if(billmoduleid.equals("6006004_2_huiGo")
				|| billmoduleid.equals("6006005_2_huiGo")
				|| billmoduleid.equals("6006002_2_huiGo")
				 ){  
			checkCommon_huiGo_Import(session, array, billno, billmoduleid, errarray, successList,impconfig);
		}else if(billmoduleid.equals("6002202_2")){  
			checkCommon_CombImport4(session, array, billno, billmoduleid, errarray, successList,impconfig);
		}else if(billmoduleid.equals("6001221_2") 
				|| (billmoduleid.equals("6001222_2") | billmoduleid.equals("6001223_2") 
				|| billmoduleid.equals("6001224_2") || billmoduleid.equals("6001225_2") | billmoduleid.equals("6001226_2") 
				|| billmoduleid.equals("6001227_2") || billmoduleid.equals("6001228_2") || billmoduleid.equals("6001229_2")
				|| billmoduleid.equals("6006106_2")) ){
			checkCommon_CombImport5(session, array, billno, billmoduleid, errarray, successList,impconfig);
		}else{
			checkCommon_CombImport5(session, array, billno, billmoduleid, errarray, successList,impconfig);
		}
	}
	
	

	
	/**
	 * 活动组合码抽象导入
	 */
	public void checkCommon_CombImport1(ServiceSession session, JSONArray detArray, String billno,
			String moduleid, JSONArray errarray, JSONArray successList, JSONObject paramjson) throws Exception {
		int len = detArray.size();
		JSONObject dwhere = new JSONObject();
        dwhere.put("billno", billno);
		// bh is not null-checked, so an unknown billno fails here with an exception and no row is
		// handled.
		PopEventHeadBean bh = doSearchOne(dwhere,PopEventHeadBean.class);
		
		String corpid = bh.getCorpid();		//集团ID		
		
        FStorageOperations mysqlstorage = getStorageOperations();
        
		Criteria where = new Criteria();
		Query dbquery = new Query();
		
		// One ID is reserved per input row and taken by the row's index i, so skipped rows leave
		// unused IDs rather than shifting later ones.
		List<Long> ids = UniqueID.getUniqueIDArray(len);				
		FMybatisTemplate inserttemplate = null;
		// This cast assumes the storage behind getStorageOperations is a MyBatis template; any
		// other storage fails here with ClassCastException.
		inserttemplate = (FMybatisTemplate) getStorageOperations();
		String mktidstr = "";
        // Both flags are false when paramjson is null or impfields lacks the name, which turns off
        // the prcmode and fdmode checks below.
        boolean ibhaveprcmode = ishavefield(paramjson==null?"":MapUtils.getString(paramjson, "impfields", ""),"prcmode");
        boolean ibhavefdmode = ishavefield(paramjson==null?"":MapUtils.getString(paramjson, "impfields", ""),"fdmode");
		
		// A non-null header mktid requires the bill's store list to exist, and its ids are joined
		// as the default store filter for the counter lookup, e.g. stores 1 and 2 give "1,2".
		if (bh.getMktid() != null) {
			//获取主单门店
			where = Criteria.where("billno").is(billno);
			dbquery = new Query(where);
			List<BillMktBean> listMkt = mysqlstorage.select(dbquery,BillMktBean.class);	
			if (listMkt.size() < 1) {
				throw new ServiceException("10000","导入组合范围前需要先建立门店范围列表！",new Object[0]);
			}
		
			for (int k = 0; k < listMkt.size(); k++) {
				mktidstr = mktidstr +","+listMkt.get(k).getMktid();	
			}
			
			// Removes the leading comma; the size check above guarantees the string is not empty
			// here.
			mktidstr = mktidstr.substring(1);					
		}
		for(int i = 0; i < detArray.size(); i++) {
		
			JSONObject detObj = new JSONObject(detArray.getJSONObject(i));
			// rowno is only a default; the row's own rowno replaces it once the row passes the
			// empty check.
			int rowno = i+2;
	 		try {
	 			if (detObj.get("rowno")==null || detObj.getString("rowno").trim().equalsIgnoreCase("")) {
	 				detObj.put("errmsg","导入行号不能为空或有空内容的行！");
	 				errarray.add(detObj);
	 				continue;
	 			}else if (MapUtils.getString(detObj,"popjoinmodel","N").equalsIgnoreCase("Y")) {
					// prcmode and fdmode are required only for rows that join the rights
					// calculation and only when the import declares those columns.
					if (ibhaveprcmode && StringUtils.isEmpty(detObj.get("prcmode"))) {
						detObj.put("errmsg","折扣形式不能为空！");
	 					errarray.add(detObj);
	 					continue;
					}
						
					if (ibhavefdmode && StringUtils.isEmpty(detObj.get("fdmode"))) {
						detObj.put("errmsg","促销承担方式不能为空！");
	 					errarray.add(detObj);
	 					continue;
					}
					
				}
	 			rowno = detObj.getInteger("rowno");
	 			//校验重复
				String validrepeat = "N";
				int repeatrow = 0;
				String repeatcode = "";
				List<PopEventDetailBean> detList = bh.getPopeventdetail();
	 			for (int j = 0; j < detList.size(); j++) {
					// Rows already on the bill count as duplicates only when their popsetmodel is
					// "2", the value this import writes, and all five keys match
					// case-insensitively, with null treated as empty.
					if (detList.get(j).getPopsetmodel().equals("2") &&
							MapUtils.getString(detObj,"supid","").equalsIgnoreCase(Utils.nvl(detList.get(j).getSupid(),"")) && 
							MapUtils.getString(detObj,"catcode","").equalsIgnoreCase(Utils.nvl(detList.get(j).getCatcode(),""))
							 && MapUtils.getString(detObj,"ppcode","").equalsIgnoreCase(Utils.nvl(detList.get(j).getPpcode(),""))
							 && MapUtils.getString(detObj,"mfid","").equalsIgnoreCase(Utils.nvl(detList.get(j).getMfid(),""))
							 && MapUtils.getString(detObj,"combcode","").equalsIgnoreCase(Utils.nvl(detList.get(j).getCombcode(),""))){
						repeatrow = detList.get(j).getRowno();
						repeatcode = detList.get(j).getSupid();
						validrepeat = "Y";
						break;
					}	
				}
	 			if (validrepeat.equalsIgnoreCase("Y")) {
	 				detObj.put("errmsg","供应商、柜组、品类、品牌、组合码与单据导入行号["+ repeatrow +"]行一致！");
	 				errarray.add(detObj);
	 				continue;
	 			}
	 			validrepeat = "N";
				repeatrow = 0;
 				// Only later rows are compared, so within a duplicate pair only the earlier row is
 				// rejected and the later one can still be inserted; this comparison is trimmed and
 				// case-sensitive.
 				for (int j = i+1; j < detArray.size();j++) {
 					JSONObject detObj1 = new JSONObject(detArray.getJSONObject(j));
 					// A later row with no rowno makes getInteger return null and unboxing throws,
 					// which rejects the current row through the catch.
 					int rowno1 = detObj1.getInteger("rowno");
 					if (MapUtils.getString(detObj,"supid","").trim().equals(MapUtils.getString(detObj1,"supid","").trim()) &&
 							MapUtils.getString(detObj,"catcode","").trim().equals(MapUtils.getString(detObj1,"catcode","").trim())&&
 							MapUtils.getString(detObj,"ppcode","").trim().equals(MapUtils.getString(detObj1,"ppcode","").trim())&&
 							MapUtils.getString(detObj,"mfid","").trim().equals(MapUtils.getString(detObj1,"mfid","").trim())&&
 							MapUtils.getString(detObj,"combcode","").trim().equals(MapUtils.getString(detObj1,"combcode","").trim())) {
 						
 						   	repeatrow = rowno1;
 							validrepeat = "Y";
 						   	break;
 					}
 				}
 				if (validrepeat.equalsIgnoreCase("Y")) {
 					detObj.put("errmsg","供应商、柜组、品类、品牌、组合码与第["+ repeatrow +"]行一致！");
	 				errarray.add(detObj);
	 				continue;
	 			}
	 			//校验具体档案 
 				JSONObject jsonpara  = new JSONObject();
				ServiceResponse rm = null;
 				JSONObject bill = new JSONObject(); 				
 				PopEventDetailBean pbill = new PopEventDetailBean();
 				
	 			//门店验证
				if (!StringUtils.isEmpty(detObj.get("mktid"))) {
					boolean billallmkt = false;
					// "ALL", in any case, skips the store lookup and the store-range check.
					if (detObj.getString("mktid").trim().toUpperCase().equals("ALL")) {//全门店促销单据
						billallmkt = true;
					}
					
					if (!billallmkt) {
						//根据门店编号查询门店信息
						jsonpara.clear();
						jsonpara.put("code", detObj.getString("mktid").trim());
						jsonpara.put("jygs", corpid);						
						rm = RestClientUtils.getRestUtils().sendRequest(session, "ocm.mdm.org.search", jsonpara.toJSONString());
			 			bill = (JSONObject) rm.getData();
						// total_results is parsed as a double, so both 1 and "1.0" mean exactly
						// one match; zero and many are each rejected.
						if (Double.parseDouble(bill.get("total_results").toString()) < 1) {
							detObj.put("errmsg","门店["+ detObj.getString("mktid") +"]不存在！");
			 				errarray.add(detObj);
			 				continue;
						}
						if (Double.parseDouble(bill.get("total_results").toString()) > 1) {
							detObj.put("errmsg","门店["+ detObj.getString("mktid") +"]在系统中有重复！");
			 				errarray.add(detObj);
			 				continue;
						}
						JSONObject bill0 = ((JSONArray) bill.get("organization")).getJSONObject(0);
		 				pbill.setMktid(bill0.get("code").toString());
		 				pbill.setMktid_name("["+bill0.get("code").toString()+"]"+bill0.get("name").toString());
		 				
						//判断改行门店是否存在于主单门店范围内
						if (!bh.getMktid().equalsIgnoreCase("")) {
							where = Criteria.where("billno").is(billno).and("mktid").is(detObj.getString("mktid").trim());
							dbquery = new Query(where);
							
							List<BillMktBean> supList = mysqlstorage.select(dbquery,BillMktBean.class);
							if (supList.size() <= 0) {
								detObj.put("errmsg","门店["+ detObj.getString("mktid") +"]不在单据门店范围内！");
				 				errarray.add(detObj);
				 				continue;
							}
						}
						
						// Overrides the joined store list, so the counter lookup for this row is
						// limited to its own store; the value stays for the rows that follow.
						mktidstr = detObj.getString("mktid");
					}
					else {
						pbill.setMktid("ALL");
						pbill.setMktid_name("[ALL]所有");
					}
					
				}				
 				
				if (!StringUtils.isEmpty(detObj.get("supid"))) {
					//供货商验证
					jsonpara.clear();
					jsonpara.put("code", detObj.getString("supid").trim());
					jsonpara.put("jygs", corpid);	
					
					rm = RestClientUtils.getRestUtils().sendRequest(session, "ocm.mdm.supplier.search", jsonpara.toJSONString());
		 			bill = (JSONObject) rm.getData();		 			
					if (Double.parseDouble(bill.get("total_results").toString()) < 1) {
						detObj.put("errmsg","供应商["+detObj.getString("supid")+"]不存在！");
						errarray.add(detObj);
						continue;
					}
					if (Double.parseDouble(bill.get("total_results").toString()) > 1) {
						detObj.put("errmsg","供应商["+detObj.getString("supid")+"]在系统中有重复！");
						errarray.add(detObj);
						continue;
					}
					
					JSONObject bill0 = ((JSONArray) bill.get("vendor")).getJSONObject(0);
	 				pbill.setSupid(MapUtils.getString(bill0, "code",""));
	 				pbill.setSupid_name("["+MapUtils.getString(bill0, "code","")+"]"+MapUtils.getString(bill0, "name",""));
				}								
 				
				if (!StringUtils.isEmpty(detObj.get("mfid")) && !detObj.getString("mfid").trim().equals("")) {
					//柜组验证				
					jsonpara.clear();
					jsonpara.put("code", detObj.getString("mfid").trim());
					// The counter code is resolved inside mktidstr, which can be the bill's store
					// list, this row's store or a store left by an earlier row.
					jsonpara.put("org_code", mktidstr);
					jsonpara.put("jygs", corpid);	
					
					rm = RestClientUtils.getRestUtils().sendRequest(session, "ocm.mdm.manaframe.search", jsonpara.toJSONString());
		 			bill = (JSONObject) rm.getData();
					if (Double.parseDouble(bill.get("total_results").toString()) < 1) {
						detObj.put("errmsg","柜组["+ detObj.getString("mfid") +"]不存在！");
						errarray.add(detObj);
						continue;
					}
					if (Double.parseDouble(bill.get("total_results").toString()) > 1) {
						detObj.put("errmsg","柜组["+ detObj.getString("mfid") +"]在系统中有重复！");
						errarray.add(detObj);
						continue;
					}
					JSONObject bill0 = ((JSONArray) bill.get("manaframe")).getJSONObject(0);
	 				pbill.setMfid(bill0.get("code").toString());
	 				pbill.setMfid_name("["+bill0.get("code").toString()+"]"+bill0.get("name").toString());
				}			
 				
				if (!StringUtils.isEmpty(detObj.get("catcode")) && !detObj.getString("catcode").trim().equals("")) {
					//品类验证
					jsonpara.clear();
					jsonpara.put("code", detObj.getString("catcode").trim());
					jsonpara.put("jygs", corpid);	
								
					rm = RestClientUtils.getRestUtils().sendRequest(session, "ocm.mdm.manacat.search", jsonpara.toJSONString());
		 			bill = (JSONObject) rm.getData();
					if (Double.parseDouble(bill.get("total_results").toString()) < 1) {
						detObj.put("errmsg","商品类别["+detObj.getString("catcode")+"]不存在！");
						errarray.add(detObj);
						continue;
					}
					if (Double.parseDouble(bill.get("total_results").toString()) > 1) {
						detObj.put("errmsg","商品类别["+detObj.getString("catcode")+"]在系统中有重复！");
						errarray.add(detObj);
						continue;
					}
					JSONObject bill0 = ((JSONArray) bill.get("category")).getJSONObject(0);
	 				pbill.setCatcode(bill0.get("code").toString());
	 				pbill.setCatcode_name("["+bill0.get("code").toString()+"]"+bill0.get("name").toString());
				}		
	 			
				if (!StringUtils.isEmpty(detObj.get("ppcode")) && !detObj.getString("ppcode").trim().equals("")) {
					//品牌验证				
					jsonpara.clear();
					jsonpara.put("code", detObj.getString("ppcode").trim());
					jsonpara.put("jygs", corpid);
					
					rm = RestClientUtils.getRestUtils().sendRequest(session, "ocm.mdm.brand.search", jsonpara.toJSONString());
		 			bill = (JSONObject) rm.getData();
					if (Double.parseDouble(bill.get("total_results").toString()) < 1) {
						detObj.put("errmsg","品牌["+detObj.getString("ppcode")+"]不存在！");
						errarray.add(detObj);
						continue;
					}
					if (Double.parseDouble(bill.get("total_results").toString()) > 1) {
						detObj.put("errmsg","品牌["+detObj.getString("ppcode")+"]在系统中有重复！");
						errarray.add(detObj);
						continue;
					}
					JSONObject bill0 = ((JSONArray) bill.get("brand")).getJSONObject(0);
	 				pbill.setPpcode(bill0.get("code").toString());
	 				pbill.setPpcode_name("["+bill0.get("code").toString()+"]"+bill0.get("name").toString());
				}
				
				if (!StringUtils.isEmpty(detObj.get("combcode"))) {
					//组合码验证				
					jsonpara.clear();
					jsonpara.put("billno", detObj.getString("combcode").trim());
					jsonpara.put("corpid", corpid);
					jsonpara.put("billstatus", "Y");
					// The combination code has to be an existing bill of module 6001102 in status
					// Y for the same corp.
					jsonpara.put("billmoduleid", "6001102");
					GroupCodeHeadBean bh_comb = doSearchOne(jsonpara,GroupCodeHeadBean.class);

					if (bh_comb==null) {
						detObj.put("errmsg","组合码["+detObj.getString("combcode")+"]不存在！");
						errarray.add(detObj);
						continue;
					}
					pbill.setCombcode(bh_comb.getBillno());
					pbill.setCombcode_name(bh_comb.getPopgroupname());
				}
				
				//是否接入权益计算
				if (!StringUtils.isEmpty(detObj.get("popjoinmodel"))) {
					// Values other than exactly "Y" or "N" after trimming are stored as "N"; the
					// earlier prcmode and fdmode check matched "y" as well.
					if (detObj.getString("popjoinmodel").trim().equals("Y")||
							detObj.getString("popjoinmodel").trim().equals("N")) {
						pbill.setPopjoinmodel(detObj.getString("popjoinmodel").trim());
					}
					else {
						pbill.setPopjoinmodel("N");
					}
				}
				else {
					pbill.setPopjoinmodel("N");
				}			
				
				if (detObj.get("custdaylimit") != null && !detObj.getString("custdaylimit").trim().equals("")) {
					// A non-numeric limit throws NumberFormatException, and the catch records it
					// as the row's error.
					pbill.setCustdaylimit(Double.parseDouble(detObj.getString("custdaylimit").trim()));
				}
				
				if (detObj.get("custtotlimit") != null && !detObj.getString("custtotlimit").trim().equals("")) {
					pbill.setCusttotlimit(Double.parseDouble(detObj.getString("custtotlimit").trim()));
				}
				if (detObj.get("topicdaylimit") != null && !detObj.getString("topicdaylimit").trim().equals("")) {
					pbill.setTopicdaylimit(Double.parseDouble(detObj.getString("topicdaylimit").trim()));
				}
				if (detObj.get("topictotlimit") != null && !detObj.getString("topictotlimit").trim().equals("")) {
					pbill.setTopictotlimit(Double.parseDouble(detObj.getString("topictotlimit").trim()));
				}

				pbill.setRowno(detObj.getInteger("rowno"));
				pbill.setPh_key(ids.get(i));
				pbill.setPh_timestamp(new Date());
				pbill.setEnt_id(session.getEnt_id());
				pbill.setBillno(billno);
				// The literal "2" is the popsetmodel the duplicate check above looks for, so the
				// two have to match.
				pbill.setPopsetmodel("2");
				
				// Each row is inserted on its own as soon as it passes, so earlier inserts stay in
				// place when later rows fail.
				inserttemplate.insert(pbill, "PopEventDetail");

				successList.add(detObj);
		 		
	 		} catch(Exception e) {
				// Any exception, including a null lookup response or a failed insert, rejects only
				// this row, using the exception message as the error text.
				detObj.put("errmsg",e.getMessage());
				errarray.add(detObj);
			}
		}

	}


	
	/**
	 * Imports combination rows into the bill's baccnttypegoodsdet table. Each row either gets
	 * inserted and added to successList, or gets an errmsg and is added to errarray; a failure on
	 * one row never stops the others. The bill header must exist, because a missing one makes bh
	 * null and the method fails before any row is read.
	 */
	public void checkCommon_CombImport1A(ServiceSession session,JSONArray array, String billno, String billmoduleid,
			JSONArray errarray, JSONArray successList, JSONObject impconfig) throws Exception{
		int row = 0;
		
		JSONObject json = new JSONObject();
		json.put("billno", billno);
		BillAccntTypeHeadBean bh= doSearchOne(json,BillAccntTypeHeadBean.class);
		
		String corpid = bh.getCorpid();
		FStorageOperations fso = this.getStorageOperations();		
		
		Criteria cri = new Criteria();
		Query query = new Query();
		JSONArray list = new JSONArray();
		// One key is reserved per input row, so row i always takes ids.get(i), even when earlier
		// rows were rejected.
		List<Long> ids = UniqueID.getUniqueIDArray(array.size());
		
		FMybatisTemplate storage = null;
		storage = (FMybatisTemplate) this.getStorageOperations();
		String mktStr ="";
		// A mktid of "%" or null means no store restriction. Otherwise the bill's store list is
		// joined into a comma list, e.g. stores 01 and 02 give "01,02", which later limits the
		// manaframe lookup.
		if(bh.getMktid()!=null && !bh.getMktid().equals("%")){
			cri = Criteria.where("billno").is(billno);
			query = new Query(cri);
			List<BillMktBean> mktlist = fso.select(query,BillMktBean.class);
			if(mktlist.size()<1){
				throw new ServiceException("10000","导入组合范围前需要先建立门店范围列表！");
			}
			for(int k=0;k<mktlist.size();k++){
				mktStr = mktStr +("," +mktlist.get(k).getMktid());
			}
			// Drops the leading comma. The size check above guarantees at least one entry, so
			// substring(1) is always safe here.
			mktStr = mktStr.substring(1);
		}
		
		
		for (int i = 0; i < array.size(); i++) {

			// Works on a copy, so errmsg is written onto the rows added to errarray and not onto
			// the caller's array.
			JSONObject item = new JSONObject(array.getJSONObject(i));

			// Before rowno is read, the error row is taken as the spreadsheet row, which is the
			// index plus 2 for the header line. After that, rowno replaces it.
			row = i + 2;
			try {
			// 检查导入行号是否为空
			if (item.get("rowno") == null || item.getString("rowno").trim().equalsIgnoreCase("")) {
				item.put("errmsg", "导入行号不能为空或有空内容的行！");
				errarray.add(item);
				continue;
			}
			
			row = item.getInteger("rowno");
			
			String isrepeat = "N";
			int repeatrow = 0;
			String code = "";
			List<BillAccntTypeGoodsBean> pdlist = bh.getBaccnttypegoodsdet();
			
			for(int j = 0;j<pdlist.size();j++){
				// A row counts as a duplicate only against existing popsetmodel "2" lines whose
				// supid, catcode, ppcode, mfid and combcode all match, ignoring case. Missing
				// values on either side compare as "". Only the import side is trimmed.
				if(pdlist.get(j).getPopsetmodel().equals("2") && (item.get("supid") == null ? "" : item.getString("supid").trim()).equalsIgnoreCase(pdlist.get(j).getSupid() == null ? "" : pdlist.get(j).getSupid())
						&&( item.get("catcode") == null ? "" : item.getString("catcode").trim()).equalsIgnoreCase(pdlist.get(j).getCatcode() == null ? "" :pdlist.get(j).getCatcode())
						&&(item.get("ppcode") == null ? "" : item.getString("ppcode").trim()).equalsIgnoreCase(pdlist.get(j).getPpcode() == null ? "" : pdlist.get(j).getPpcode())
						&&(item.get("mfid") == null ? "" : item.getString("mfid").trim()).equalsIgnoreCase(pdlist.get(j).getMfid() == null ?"" : pdlist.get(j).getMfid())
						&&(item.get("combcode") == null ? "" : item.get("combcode").toString()).equalsIgnoreCase(pdlist.get(j).getCombcode() == null ?"" : pdlist.get(j).getCombcode())){
					repeatrow = pdlist.get(j).getRowno();
					code = pdlist.get(j).getSupid();
					isrepeat = "Y";
					break;
				}
			}
			if(isrepeat.equalsIgnoreCase("Y")){
				item.put("errmsg", "供应商、柜组、品类、品牌与单据导入行号["+repeatrow+"]行一致！");
				errarray.add(item);
				continue;
			}
			
			
			// This second check can never fire, because isrepeat has just been reset to "N".
			isrepeat = "N";
			repeatrow = 0;
			if(isrepeat.equalsIgnoreCase("Y")){
				item.put("errmsg", "供应商、柜组、品类、品牌与第["+repeatrow+"]行一致！");
				errarray.add(item);
				continue;
			}
				
			JSONObject jsonpara = new JSONObject();
			ServiceResponse response = null;
			JSONObject jobj = new JSONObject();
			
			BillAccntTypeGoodsBean bcomb = new BillAccntTypeGoodsBean();
						
			if(! StringUtils.isEmpty(item.get("supid"))){
				jsonpara.clear();
				jsonpara.put("code", item.getString("supid").trim());
				jsonpara.put("jygs", corpid);
				response =RestClientUtils.getRestUtils().sendRequest(session, "ocm.mdm.supplier.search",
						jsonpara.toJSONString());
				jobj = (JSONObject) response.getData();
				// The supplier must match exactly one record. Zero matches and several matches are
				// both rejected, and only one exact hit is accepted.
				if (Double.parseDouble(jobj.get("total_results").toString()) < 1d) {
					item.put("errmsg", "供应商[" + item.getString("supid") + "]不存在！");
					errarray.add(item);
					continue;
				}else if (Double.parseDouble(jobj.get("total_results").toString()) > 1d) {
					item.put("errmsg", "供应商[" + item.getString("supid") + "]在系统中有重复！");
					errarray.add(item);
					continue;
				}
				JSONObject supdata = ((JSONArray)jobj.get("vendor")).getJSONObject(0);
				bcomb.setSupid(com.calnotor.ocp.common.util.MapUtils.getString(supdata, "code", ""));
				bcomb.setSupid_name("[" + com.calnotor.ocp.common.util.MapUtils.getString(supdata, "code", "") + "]" + com.calnotor.ocp.common.util.MapUtils.getString(supdata, "name", ""));
					
			}
			
			
						
			if(!StringUtils.isEmpty(item.get("mfid")) && !item.getString("mfid").trim().equals("")){
				jsonpara.clear();
				jsonpara.put("code", item.getString("mfid").trim());
				if(bh.getMktid()!=null && !bh.getMktid().equals("%"))
					jsonpara.put("org_code", mktStr);
				
				response =RestClientUtils.getRestUtils().sendRequest(session, "ocm.mdm.manaframe.search",
						jsonpara.toJSONString());
				jobj = (JSONObject) response.getData();
				// Brand, category and manaframe lookups reject only zero matches. When several
				// match, the first one returned is used.
				if (Double.parseDouble(jobj.get("total_results").toString()) < 1d) {
					item.put("errmsg", "柜组[" + item.getString("mfid") + "]不存在！");
					errarray.add(item);
					continue;
				}
				JSONObject mfdata = ((JSONArray)jobj.get("manaframe")).getJSONObject(0);
				bcomb.setMfid(mfdata.get("code").toString());
				bcomb.setMfid_name("[" + mfdata.get("code").toString() + "]" + mfdata.get("name").toString());
			}
		
			
						
			if(!StringUtils.isEmpty(item.get("catcode")) && !item.getString("catcode").trim().equals("")){
				jsonpara.clear();
				jsonpara.put("code", item.getString("catcode").trim());
				response =RestClientUtils.getRestUtils().sendRequest(session, "ocm.mdm.manacat.search",
						jsonpara.toJSONString());
				jobj = (JSONObject) response.getData();
				if (Double.parseDouble(jobj.get("total_results").toString()) < 1d) {
					item.put("errmsg", "商品类别[" + item.getString("catcode") + "]不存在！");
					errarray.add(item);
					continue;
				}
				JSONObject catdata = ((JSONArray)jobj.get("category")).getJSONObject(0);
				bcomb.setCatcode(catdata.get("code").toString());
				bcomb.setCatcode_name("[" + catdata.get("code").toString() + "]" + catdata.get("name").toString());
			}
						
						
			if(!StringUtils.isEmpty(item.get("ppcode")) && !item.getString("ppcode").trim().equals("")){
				jsonpara.clear();
				jsonpara.put("code", item.getString("ppcode").trim());
				response =RestClientUtils.getRestUtils().sendRequest(session, "ocm.mdm.brand.search",
						jsonpara.toJSONString());
				jobj = (JSONObject) response.getData();
				if (Double.parseDouble(jobj.get("total_results").toString()) < 1d) {
					item.put("errmsg", "品牌[" + item.getString("ppcode") + "]不存在！");
					errarray.add(item);
					continue;
				}
				JSONObject ppdata = ((JSONArray)jobj.get("brand")).getJSONObject(0);
				bcomb.setPpcode(ppdata.get("code").toString());
				bcomb.setPpcode_name("[" + ppdata.get("code").toString() + "]" + ppdata.get("name").toString());
			}			
			
								
													
			// Any value other than exactly "Y" or "N" after trimming falls back to "N".
			if (! StringUtils.isEmpty(item.get("popjoinmodel"))) {
				if (!item.getString("popjoinmodel").trim().equals("Y") && !item.getString("popjoinmodel").trim().equals("N")) {
					bcomb.setPopjoinmodel("N");
				}else
					bcomb.setPopjoinmodel(item.getString("popjoinmodel").trim());
			}else
				bcomb.setPopjoinmodel("N");
			
			
			
			// fdmode 2, 3, 4 and 6 are ratios, so popzkfd must lie in 0..1. Modes 1 and 5 are an
			// amount or price, so popzkfd only needs to be 0 or more. Any other mode throws. The
			// catch block below turns these exceptions into row errors and does not abort the
			// import. A missing popzkfd makes getDouble return null, and the comparison then
			// throws.
			if (!StringUtils.isEmpty(item.get("fdmode"))) {
				if (!item.getInteger("fdmode").toString().equals("2") && !item.getInteger("fdmode").toString().equals("3")
						&& !item.getInteger("fdmode").toString().equals("4") && !item.getInteger("fdmode").toString().equals("6")) {
					if(!item.getInteger("fdmode").toString().equals("1") && !item.getInteger("fdmode").toString().equals("5"))
						throw new ServiceException("10000", "第[{0}]行促销承担方式{1}无效！", row, item.getString("fdmode"));
					else{
						String columnname = "";
						if(item.getInteger("fdmode").toString().equals("1"))
							columnname = "新进价";
						else if(item.getInteger("fdmode").toString().equals("5"))
							columnname = "承担金额";
						if (item.getDouble("popzkfd") < 0)
							throw new ServiceException("10000", "第[{0}]行{1}{2}不能小于0！", row, columnname, item.getDouble("popzkfd"));
					}
				}else{
					if(item.getDouble("popzkfd") < 0 || item.getDouble("popzkfd") > 1)
					{
						String columnname = "";
						if(item.getInteger("fdmode").toString().equals("2"))
							columnname = "新扣率";
						else if(item.getInteger("fdmode").toString().equals("3"))
							columnname = "售价承担比例";
						else if(item.getInteger("fdmode").toString().equals("4"))
							columnname = "进价承担比例";
						else if(item.getInteger("fdmode").toString().equals("6"))
							columnname = "新毛利率";
						
						throw new ServiceException("10000", "第[{0}]行{1}必须在0-1之间！", row, columnname);
					}
				}
				// fdmode and popzkfd are set only when fdmode is given. Otherwise they keep the
				// bean's defaults.
				bcomb.setFdmode(item.getInteger("fdmode").toString());
				bcomb.setPopzkfd(item.getDouble("popzkfd"));
			}
			
			
			
			bcomb.setRowno(item.getInteger("rowno"));
			bcomb.setPh_key(ids.get(i));
			bcomb.setPh_timestamp(new Date());
			bcomb.setEnt_id(session.getEnt_id());
			bcomb.setBillno(billno);
			// Imported rows are always stored as popsetmodel "2", the same model the duplicate
			// check compares against.
			bcomb.setPopsetmodel("2");
			// Each row is inserted as soon as it passes, so a later failing row does not undo
			// earlier inserts. Rows inside this file are not checked against each other, because
			// pdlist comes from the header loaded once before the loop.
			storage.insert(bcomb, "baccnttypegoodsdet");
			successList.add(item);
			
			} catch (Exception e) {
				item.put("errmsg", e.getMessage());
				errarray.add(item);
				continue;
			}
		}
	}
			


    /**
     * Import check for combination rows: validates each imported row against the
     * header and the existing detail lines, resolves master data through remote
     * searches, and inserts the accepted rows.
     */
    public void checkCommon_CombImport2(ServiceSession session, JSONArray array, String billno, String billmoduleid, JSONArray errarray, JSONArray successList, JSONObject impconfig) throws Exception {

		//查询导入必要信息
		JSONObject json = new JSONObject();
		json.put("billno", billno);
		PopEventHeadBean bh = doSearchOne(json, PopEventHeadBean.class);
		int row = 0;	//行号

		String corpid = bh.getCorpid();

		FStorageOperations fso = this.getStorageOperations();
		Criteria cri = new Criteria();
		Query query = new Query();
		JSONArray data = new JSONArray();

		//为每行生成唯一ID
		List<Long> ids = UniqueID.getUniqueIDArray(array.size());

		/**
		 * 创建对象处理
		 */
		FMybatisTemplate storage = null;
		// Inserts go through the MyBatis template, so the storage operations must be an
		// FMybatisTemplate at runtime.
		storage = (FMybatisTemplate)this.getStorageOperations();

		String mktStr = "";

		if (bh.getMktid() != null) {
			cri = Criteria.where("billno").is(billno);
			query = new Query(cri);
			List<BillMktBean> mktlist = fso.select(query, BillMktBean.class);
			// This throw is outside the per-row try, so it aborts the whole import before any row
			// is processed.
			if (mktlist.size() < 1) {
				throw new ServiceException("10000", "导入组合范围前需要先建立门店范围列表！", new Object[0]);
			} else {
				for (int k = 0; k < mktlist.size(); k++) {
					mktStr += "," + mktlist.get(k).getMktid();
				}
				// Drops the leading comma of the joined list. For example, ",M1,M2" becomes
				// "M1,M2", which is then sent as org_code in the counter search.
				mktStr = mktStr.substring(1);
			}
		}

		// 导入模板中是否有折扣形式
		boolean ibhaveprcmode = ishavefield(impconfig == null ? "" : MapUtils.getString(impconfig, "impfields", ""), "prcmode");
		// 导入模板中是否有承担方式
		boolean ibhavefdmode = ishavefield(impconfig == null ? "" : MapUtils.getString(impconfig, "impfields", ""), "fdmode");

		for(int i = 0; i < array.size(); i++) {
			JSONObject item = new JSONObject(array.getJSONObject(i));
            // Placeholder row number (index plus 2, assuming a header line and 1-based rows) used
            // until the row's own rowno is read below.
            row = i+2;
            try {

                if(item.get("rowno")==null || item.getString("rowno").trim().equalsIgnoreCase("")) {
                    item.put("errmsg", "导入行号不能为空或有空内容的行!");
                    errarray.add(item);
                } else {

                    // The discount form and the sharing mode are mandatory only when the row joins
                    // (popjoinmodel Y) and the template actually has that column.
                    if (MapUtils.getString(item, "popjoinmodel", "N").equalsIgnoreCase("Y")) {
                        // 折扣形式
                        if (ibhaveprcmode && StringUtils.isEmpty(item.get("prcmode"))) {
                            item.put("errmsg", "折扣形式不能为空！");
                            errarray.add(item);
                            continue;
                        }

                        // 承担方式
                        if (ibhavefdmode && StringUtils.isEmpty(item.get("fdmode"))) {
                            item.put("errmsg", "促销承担方式不能为空！");
                            errarray.add(item);
                            continue;
                        }
                    }

					// From here on, row holds the row's own rowno. That is the number reported by
					// the ServiceException on an empty discount rate.
					row = item.getInteger("rowno");

                    //导入模板行是否重复检验
					//1.对比单据和导入数据是否有重复行
					String isrepeat = "N";//是否重复
					int repeatrow = 0; //重复行
					String code = "";//重复行供应商
					List<PopEventDetailBean> pdlist = bh.getPopeventdetail();
					// Only existing lines with popsetmodel "2" (combination lines) count as
					// duplicates. The detail list was loaded once before the loop, so rows
					// inserted in this run are not in it. Duplicates within the file are caught by
					// the second check instead.
					for (int j = 0; j < pdlist.size(); j++) {
						if(pdlist.get(j).getPopsetmodel().equals("2")) {
							if (MapUtils.getString(item, "supid", "").equalsIgnoreCase(Utils.nvl(pdlist.get(j).getSupid(), "")) && MapUtils.getString(item, "catcode", "").equalsIgnoreCase(Utils.nvl(pdlist.get(j).getCatcode(), "")) &&
									MapUtils.getString(item, "ppcode", "").equalsIgnoreCase(Utils.nvl(pdlist.get(j).getPpcode(), "")) && MapUtils.getString(item, "mfid", "").equalsIgnoreCase(Utils.nvl(pdlist.get(j).getMfid(), "")) &&
									MapUtils.getString(item, "combcode", "").equalsIgnoreCase(Utils.nvl(pdlist.get(j).getCombcode(), ""))) {
								repeatrow = pdlist.get(j).getRowno();
								code = pdlist.get(j).getSupid();
								isrepeat = "Y";
								break;
							}
						}
					}

					if(isrepeat.equalsIgnoreCase("Y")) {
						item.put("errmsg", "供应商、柜组、品类、品牌、组合码与单据导入行号[" + repeatrow + "]行一致！");
						errarray.add(item);
						continue;
					}

					//2.对比导入数据之间是否有重复行
					isrepeat = "N";//是否重复
					repeatrow = 0; //重复行
					// Compares only with later rows in the file. For a duplicated pair, the
					// earlier row is rejected and the later one is still checked on its own, so
					// the last occurrence can be inserted. This check trims and is case-sensitive,
					// unlike the comparison with existing bill lines above.
					for (int j = i+1; j < array.size(); j++) {
						JSONObject item0 = new JSONObject(array.getJSONObject(j));
						int row0 = item0.getInteger("rowno");
						if (MapUtils.getString(item, "supid", "").trim().equals(MapUtils.getString(item0, "supid", "").trim()) && MapUtils.getString(item, "catcode", "").trim().equals(MapUtils.getString(item0, "catcode", "").trim()) &&
								MapUtils.getString(item, "ppcode", "").trim().equals(MapUtils.getString(item0, "ppcode", "").trim()) && MapUtils.getString(item, "mfid", "").trim().equals(MapUtils.getString(item0, "mfid", "").trim()) &&
								MapUtils.getString(item, "combcode", "").trim().equals(MapUtils.getString(item0, "combcode", "").trim())) {
							isrepeat = "Y";
							repeatrow = row0;
							break;
						}
					}

					if(isrepeat.equalsIgnoreCase("Y")) {
						item.put("errmsg", "供应商、柜组、品类、品牌、组合码与第["+ repeatrow + "]行一致！");
						errarray.add(item);
						continue;
					}

					JSONObject jsonpara = new JSONObject();
					ServiceResponse response = null;
					JSONObject jobj = new JSONObject();
					PopEventDetailBean bcomb = new PopEventDetailBean();

					//2 判断门店、供应商、柜组、品类、品牌、组合吗是否为空
					// 2.1.门店
					if(!StringUtils.isEmpty(item.get("mktid"))){

						boolean isallmkt = false;
						// "ALL" is matched case-insensitively after trimming. It skips both the
						// remote lookup and the bill store-range check.
						if(item.getString("mktid").trim().toUpperCase().equals("ALL")) {
							isallmkt=true;
						}

						if(isallmkt==false) {
							jsonpara.clear();
							jsonpara.put("code", item.getString("mktid").trim());
							jsonpara.put("jygs", corpid);
							response = RestClientUtils.getRestUtils().sendRequest(session, "ocm.mdm.org.search", jsonpara.toJSONString());
							jobj = (JSONObject)response.getData();
							// total_results is read as a number. Only exactly one match is
							// accepted. Zero means not found, and more than one is reported as a
							// duplicate in master data.
							if(Double.parseDouble(jobj.get("total_results").toString())<1) {
								item.put("errmsg", "门店[" + item.getString("mktid") + "]不存在！");
								errarray.add(item);
								continue;
							} else if(Double.parseDouble(jobj.get("total_results").toString())>1) {
								item.put("errmsg", "门店[" + item.getString("mktid") + "]在系统中有重复！");
								errarray.add(item);
								continue;
							} else {
								JSONObject orgdata = (((JSONArray)jobj.get("organization")).getJSONObject(0));
								bcomb.setMktid(orgdata.get("code").toString());
								bcomb.setMktid_name("[" + orgdata.get("code").toString() + "]" + orgdata.get("name").toString());

                                // The store-range check applies only when the header carries a
                                // store. Otherwise any existing store is accepted.
                                if(bh.getMktid() != null && !bh.getMktid().equalsIgnoreCase("")){
                                    cri = Criteria.where("billno").is(billno).and("mktid").is(item.getString("mktid").trim());
                                    query = new Query(cri);
                                    if(fso.select(query, BillMktBean.class).size()<=0) {
                                        item.put("errmsg", "门店[" + item.getString("mktid") + "]不在单据门店范围内！");
                                        errarray.add(item);
                                        continue;
                                    }
                                }

								// mktStr is declared outside the loop and is overwritten here.
								// Every later row's counter lookup uses this store until another
								// row names a specific store. Rows with "ALL" or no store keep
								// whatever value came before.
								mktStr = item.getString("mktid");
							}
						} else {
							bcomb.setMktid("ALL");
							bcomb.setMktid_name("[ALL]所有");
						}
					}

					// 2.2.供应商
					if(!StringUtils.isEmpty(item.get("supid"))){
						jsonpara.clear();
						jsonpara.put("code", item.getString("supid").trim());
						jsonpara.put("jygs", corpid);
						response = RestClientUtils.getRestUtils().sendRequest(session, "ocm.mdm.supplier.search", jsonpara.toJSONString());
						jobj = (JSONObject)response.getData();
						if(Double.parseDouble(jobj.get("total_results").toString())<1) {
							item.put("errmsg", "供应商[" + item.getString("supid") + "]不存在！");
							errarray.add(item);
							continue;
						} else if(Double.parseDouble(jobj.get("total_results").toString())>1) {
							item.put("errmsg", "供应商[" + item.getString("supid") + "]在系统中有重复！");
							errarray.add(item);
							continue;
						} else {
							JSONObject supdata = (((JSONArray)jobj.get("vendor")).getJSONObject(0));
                            bcomb.setSupid(MapUtils.getString(supdata, "code", ""));
                            bcomb.setSupid_name("[" + MapUtils.getString(supdata, "code", "") + "]" + MapUtils.getString(supdata, "name", ""));
						}
					}

					// 2.3.柜组
					if(!StringUtils.isEmpty(item.get("mfid")) && !item.getString("mfid").trim().equals("")){
						jsonpara.clear();
						jsonpara.put("code", item.getString("mfid").trim());
						jsonpara.put("org_code", mktStr);
						jsonpara.put("jygs", corpid);
						response = RestClientUtils.getRestUtils().sendRequest(session, "ocm.mdm.manaframe.search", jsonpara.toJSONString());
						jobj = (JSONObject)response.getData();
						if(Double.parseDouble(jobj.get("total_results").toString())<1) {
							item.put("errmsg", "柜组[" + item.getString("mfid") + "]不存在！");
							errarray.add(item);
							continue;
						} else if(Double.parseDouble(jobj.get("total_results").toString())>1) {
							item.put("errmsg", "柜组[" + item.getString("mfid") + "]在系统中有重复！");
							errarray.add(item);
							continue;
						} else {

							JSONObject mfdata = (((JSONArray)jobj.get("manaframe")).getJSONObject(0));
							bcomb.setMfid(mfdata.get("code").toString());
							bcomb.setMfid_name("[" + mfdata.get("code").toString() + "]" + mfdata.get("name").toString());
						}
					}

					// 2.4.品类
					if(!StringUtils.isEmpty(item.get("catcode")) && !item.getString("catcode").trim().equals("")){
						jsonpara.clear();
						jsonpara.put("code", item.getString("catcode").trim());
						jsonpara.put("jygs", corpid);
						response = RestClientUtils.getRestUtils().sendRequest(session, "ocm.mdm.manacat.search", jsonpara.toJSONString());
						jobj = (JSONObject)response.getData();
						if(Double.parseDouble(jobj.get("total_results").toString())<1) {
							item.put("errmsg", "商品类别[" + item.getString("catcode") + "]不存在！");
							errarray.add(item);
							continue;
						} else if(Double.parseDouble(jobj.get("total_results").toString())>1) {
							item.put("errmsg", "商品类别[" + item.getString("catcode") + "]在系统中有重复！");
							errarray.add(item);
							continue;
						} else {
							JSONObject catdata = (((JSONArray)jobj.get("category")).getJSONObject(0));
							bcomb.setCatcode(catdata.get("code").toString());
							bcomb.setCatcode_name("[" + catdata.get("code").toString() + "]" + catdata.get("name").toString());
						}
					}

					// 2.5.品牌
					if(!StringUtils.isEmpty(item.get("ppcode")) && !item.getString("ppcode").trim().equals("")){
						jsonpara.clear();
						jsonpara.put("code", item.getString("ppcode").trim());
						jsonpara.put("jygs", corpid);
						response = RestClientUtils.getRestUtils().sendRequest(session, "ocm.mdm.brand.search", jsonpara.toJSONString());
						jobj = (JSONObject)response.getData();
						if(Double.parseDouble(jobj.get("total_results").toString())<1) {
							item.put("errmsg", "品牌[" + item.getString("ppcode") + "]不存在！");
							errarray.add(item);
							continue;
						} else if(Double.parseDouble(jobj.get("total_results").toString())>1) {
							item.put("errmsg", "品牌[" + item.getString("ppcode") + "]在系统中有重复！");
							errarray.add(item);
							continue;
						} else {
							JSONObject ppdata = (((JSONArray)jobj.get("brand")).getJSONObject(0));
							bcomb.setPpcode(ppdata.get("code").toString());
							bcomb.setPpcode_name("[" + ppdata.get("code").toString() + "]" + ppdata.get("name").toString());
						}
					}

					// 2.6.组合码
					if(!StringUtils.isEmpty(item.get("combcode"))) {
						jsonpara.clear();
						jsonpara.put("billno", item.getString("combcode").trim());
						jsonpara.put("corpid", corpid);
						jsonpara.put("billstatus", "Y");//已审核的
						jsonpara.put("billmoduleid", "6001102");
						GroupCodeHeadBean bh_comb = doSearchOne(jsonpara, GroupCodeHeadBean.class);
						if (bh_comb == null) {
							item.put("errmsg", "组合码[" + item.getString("combcode") + "]不存在！");
							errarray.add(item);
							continue;
						} else {
							bcomb.setCombcode(bh_comb.getBillno());
							bcomb.setCombcode_name(bh_comb.getPopgroupname());
						}
					}

					// 2.7.多供应商折扣分担
					if(!StringUtils.isEmpty(item.get("supzkfd"))){

						boolean ibchecksupzkfd = true;
						String supzkfd = item.getString("supzkfd");
						// The pattern "[|]" splits on a literal pipe. An expected value looks like
						// "S1#0.6|S2#0.4". Java's split drops trailing empty pieces, so "S1#0.6|"
						// passes, while a leading or inner empty piece is rejected.
						for(String sups : supzkfd.split("[|]")) {

							if(!ibchecksupzkfd) {
								break;
							}

							if(StringUtils.isEmpty(sups)) {
								item.put("errmsg", "多供应商折扣分担[" + supzkfd + "]格式不对！");
								errarray.add(item);
								ibchecksupzkfd = false;
								break;
							}

							// Each piece must have exactly a supplier and a rate. "S1#" splits to
							// one element and "S1#0.5#x" to three, and both are rejected. The
							// rates are not summed or range-checked here.
							if(sups.split("#").length != 2) {
								item.put("errmsg", "多供应商折扣分担[" + supzkfd + "]格式不对！");
								errarray.add(item);
								ibchecksupzkfd = false;
								break;
							}

							String supid_row = sups.split("#")[0];
							if(StringUtils.isEmpty(supid_row)) {
								item.put("errmsg", "多供应商折扣分担[" + supzkfd + "]格式不对！");
								errarray.add(item);
								ibchecksupzkfd = false;
								break;
							}

							String rate = sups.split("#")[1];
							if(!this.isNumber(rate)) {
								item.put("errmsg", "多供应商折扣分担[" + supzkfd + "]格式不对！");
								errarray.add(item);
								ibchecksupzkfd = false;
								break;
							}

                            jsonpara.clear();
                            jsonpara.put("code", supid_row);
                            jsonpara.put("jygs", corpid);
                            response = RestClientUtils.getRestUtils().sendRequest(session, "ocm.mdm.supplier.search", jsonpara.toJSONString());
                            jobj = (JSONObject)response.getData();
                            if(Double.parseDouble(jobj.get("total_results").toString())<1) {
                                item.put("errmsg", "供应商[" + supid_row + "]不存在！");
                                errarray.add(item);
                                ibchecksupzkfd = false;
                                break;
                            }
                        }

						// The inner loop can only break, so this skips the row once any piece
						// failed. Its error was already recorded inside the loop.
						if(!ibchecksupzkfd) {
							continue;
                        }

						bcomb.setSupzkfd(item.getString("supzkfd"));
					}

					// 2.7.参与容联判断
					if(!StringUtils.isEmpty(item.get("popjoinmodel"))) {
					    // Anything other than an exact "Y" or "N" after trimming is stored as "N".
					    if(item.getString("popjoinmodel").trim().equals("Y") || item.getString("popjoinmodel").trim().equals("N")) {
                            bcomb.setPopjoinmodel(item.getString("popjoinmodel").trim());
                        } else {
                            bcomb.setPopjoinmodel("N");
                        }
                    } else {
                        bcomb.setPopjoinmodel("N");
                    }

					// 2.8.折扣形式
                    if(!StringUtils.isEmpty(item.get("prcmode"))) {
					    bcomb.setPrcmode(item.getString("prcmode").trim());

					    // Each discount form requires its own value: 1 needs disprice above 0, 2
					    // needs disrate in 0..1 inclusive, and 3 needs disamt above 0. Any other
					    // code rejects the row.
					    if(MapUtils.getString(item, "prcmode", "").trim().equals("1")) {	// 促销价
                            if(StringUtils.isEmpty(item.get("disprice"))) {
                                item.put("errmsg", "折后价不能为空！");
                                errarray.add(item);
                                continue;
                            }

                            if(item.getDouble("disprice")<=0) {
                                item.put("errmsg", "折后价不能小于或等于0！");
                                errarray.add(item);
                                continue;
                            }
                            bcomb.setDisprice(item.getDouble("disprice"));
                        } else if(MapUtils.getString(item, "prcmode", "").trim().equals("2")) {	// 折扣率

                            if(StringUtils.isEmpty(item.get("disrate"))) {
                                throw new ServiceException("10000", "第[{0}]行折扣率不能为空！", new Object[]{row});
                            }

                            if(item.getDouble("disrate")<0 || item.getDouble("disrate")>1) {
                                item.put("errmsg", "折扣率必须在0-1之间！");
                                errarray.add(item);
                                continue;
                            }

                            bcomb.setDisrate(item.getDouble("disrate"));
                        } else if(MapUtils.getString(item, "prcmode", "").trim().equals("3")) {	// 折扣金额

                            if(StringUtils.isEmpty(item.get("disamt"))) {
                                item.put("errmsg", "折扣金额不能为空！");
                                errarray.add(item);
                                continue;
                            }

                            if(item.getDouble("disamt")<=0) {
                                item.put("errmsg", "折扣金额不能小于或等于0！");
                                errarray.add(item);
                                continue;
                            }

                            bcomb.setDisamt(item.getDouble("disamt"));
                        } else {
                            item.put("errmsg", "折扣形式[" + item.getString("prcmode") + "]无效！");
                            errarray.add(item);
                            continue;
                        }
                    }

                    // 2.9.承担方式
                    if(!StringUtils.isEmpty(item.get("fdmode"))) {

					    // 承担值
                        if(StringUtils.isEmpty(item.get("popzkfd"))) {
                            item.put("errmsg", "促销承担值不能为空！");
                            errarray.add(item);
                            continue;
                        }

                        // Codes 2, 3, 4 and 6 are ratios and must lie in 0..1 inclusive. Codes 1
                        // and 5 are amounts and must not be negative. popzkfd is required whenever
                        // a sharing mode is given.
                        if(item.getString("fdmode").trim().equals("2") || item.getString("fdmode").trim().equals("3") || item.getString("fdmode").trim().equals("4") || item.getString("fdmode").trim().equals("6")) {	// 新扣率，售价承担比例，进价承担比例，新毛利率

                            if(item.getDouble("popzkfd")<0 || item.getDouble("popzkfd")>1) {
                                String columnname = "";
                                if(item.getString("fdmode").trim().equals("2")) { columnname = "新扣率"; } else if(item.getString("fdmode").trim().equals("3")) { columnname = "售价承担比例"; } else if(item.getString("fdmode").trim().equals("4")) { columnname = "进价承担比例"; } else if(item.getString("fdmode").trim().equals("6")) { columnname = "新毛利率"; }

                                item.put("errmsg", columnname + "必须在0-1之间！");
                                errarray.add(item);
                                continue;
                            }

                        } else if(item.getString("fdmode").trim().equals("1") || item.getString("fdmode").trim().equals("5")) {	// 新进价，承担金额

                            String columnname = "";
                            if(item.getString("fdmode").trim().equals("1")) { columnname = "新进价"; } else if(item.getString("fdmode").trim().equals("5")) { columnname = "承担金额"; }

                            if(item.getDouble("popzkfd")<0) {
                                item.put("errmsg", columnname + item.getDouble("popzkfd") + "不能小于0！");
                                errarray.add(item);
                                continue;
                            }
                        } else {
                            item.put("errmsg", "促销承担方式" + item.getString("fdmode") + "无效！");
                            errarray.add(item);
                            continue;
                        }

                        bcomb.setFdmode(item.getString("fdmode").trim());
                        bcomb.setPopzkfd(item.getDouble("popzkfd"));
                    }

					//3 判断订货限量
					if(!StringUtils.isEmpty(item.get("orderlimit"))&&!item.getString("orderlimit").trim().equals("")) {
						bcomb.setOrderlimit(item.getDouble("orderlimit"));
					}

					//4 判断会员单日限量
					if(!StringUtils.isEmpty(item.get("custdaylimit"))&&!item.getString("custdaylimit").trim().equals("")) {
						// Limits are parsed as doubles. A non-numeric value throws and is recorded
						// by the catch below as that row's error.
						bcomb.setCustdaylimit(Double.parseDouble(item.getString("custdaylimit").trim()));
					}

					//4 判断会员累计限量
					if(!StringUtils.isEmpty(item.get("custtotlimit"))&&!item.getString("custtotlimit").trim().equals("")) {
						bcomb.setCusttotlimit(Double.parseDouble(item.getString("custtotlimit").trim()));
					}

					//5 判断单日限量(topicdaylimit)
					if(!StringUtils.isEmpty(item.get("topicdaylimit"))&&!item.getString("topicdaylimit").trim().equals("")) {
						bcomb.setTopicdaylimit(Double.parseDouble(item.getString("topicdaylimit").trim()));
					}

					//6 判断累计限量(topictotlimit)
					if(!StringUtils.isEmpty(item.get("topictotlimit"))&&!item.getString("topictotlimit").trim().equals("")) {
						bcomb.setTopictotlimit(Double.parseDouble(item.getString("topictotlimit").trim()));
					}

					//其他初始化
					//7 行号
					bcomb.setRowno(item.getInteger("rowno"));
					//8 key值
					bcomb.setPh_key(ids.get(i));
					//9 时间戳
					bcomb.setPh_timestamp(new Date());
					//10 租户id
					bcomb.setEnt_id(session.getEnt_id());
					// 11 设置单据号
					bcomb.setBillno(billno);
					//设置组合模式
					bcomb.setPopsetmodel("2");
					/**
					 * 插入
					 */
					storage.insert(bcomb, "PopEventDetail");

					//将成功的返回前台
					successList.add(item);
				}
			}
			catch (Exception e) {
                item.put("errmsg", e.getMessage());
                errarray.add(item);
			}
		}

	}



	/*
	 * 组合范围导入:校验每行并写入单据明细
	 */
	public void checkCommon_CombImport3(ServiceSession session, JSONArray array,String billno,String billmoduleid,JSONArray errarray,JSONArray successList,JSONObject impconfig) throws Exception{
		
		int row=0;
		
		JSONObject json = new JSONObject();
		
		json.put("billno", billno);
		// load the existing bill
		PopEventHeadBean bh = doSearchOne(json, PopEventHeadBean.class);
		
		String corpid = bh.getCorpid();
		
		FStorageOperations fso = getStorageOperations();
		
		Criteria cri = new Criteria();
		
		Query query = new Query();
		
		JSONArray bArr = new JSONArray();
		
		// One id is reserved per input row, so ids.get(i) matches row i even when earlier rows
		// were rejected; rejected rows leave their ids unused.
		List<Long> ids =UniqueID.getUniqueIDArray(array.size());
		
		FMybatisTemplate storage = null;
		storage = (FMybatisTemplate)getStorageOperations();
		
		String mktStr = "";
		// When the head has a store set, the bill's store list must exist. The store codes are
		// joined with commas, and the leading comma is dropped by substring(1). For example,
		// stores A and B give "A,B".
		if(bh.getMktid() != null){
			cri = Criteria.where("billno").is(billno);
			query = new Query(cri);
			List<BillMktBean> mktlist =fso.select(query,BillMktBean.class);
			// An empty store list aborts the whole import with an exception, not a row error,
			// because no row can be checked against the store range.
			if(mktlist.size() < 1){
				throw new ServiceException("10000", "导入组合范围前需要先建立门店范围列表！", new Object[0]);
			}
			for(int k=0;k<mktlist.size();k++){
				mktStr = mktStr+","+mktlist.get(k).getMktid();
			}	
			mktStr = mktStr.substring(1);
		}
		
		// The prcmode and fdmode checks below only apply when the import configuration lists those
		// fields. With no configuration, both flags come from an empty field list.
		boolean ibhaveprcmode=ishavefield((impconfig == null)?"":MapUtils.getString(impconfig, "impfields",""),"prcmode");
		
		boolean ibhavefdmode=ishavefield((impconfig == null)?"":MapUtils.getString(impconfig, "impfields",""),"fdmode");
		
		for (int i = 0; i < array.size(); i++) {
			JSONObject jsonObject=new JSONObject(array.getJSONObject(i));
			// Until rowno is read, errors refer to the spreadsheet line: the index plus 2, for one
			// header row and 1-based numbering. For example, index 0 is line 2.
			row = i + 2;
			try{
				// Rows without a row number are rejected before anything else, because later steps
				// use rowno as an integer.
				if(jsonObject.get("rowno") == null || jsonObject.getString("rowno").trim().equalsIgnoreCase("")){
					jsonObject.put("errmsg","导入行号不能为空或有空内容的行!");
					errarray.add(jsonObject);
					continue;
				}
				//组合明细与折扣所需字段非空校验
				if(MapUtils.getString(jsonObject, "popjoinmodel", "N").equalsIgnoreCase("Y")){
					if(ibhaveprcmode && StringUtils.isEmpty(jsonObject.get("prcmode"))){
						jsonObject.put("errmsg","折扣形式不能为空！");
						errarray.add(jsonObject);
						continue;
					}
					if(ibhavefdmode && StringUtils.isEmpty(jsonObject.get("fdmode"))){
						jsonObject.put("errmsg","促销承担方式不能为空！");
						errarray.add(jsonObject);
						continue;
					}
				}
				row  = jsonObject.getInteger("rowno");
				
				String isrepeat = "N";
				int repeatrow = 0;
				// Only existing details of popsetmodel "2" are compared. A match on all five keys,
				// ignoring case and treating null as empty, rejects the row and reports the
				// existing detail's row number.
				List<PopEventDetailBean> pdlist = bh.getPopeventdetail();
				for(int j=0;j<pdlist.size();j++){
					if(pdlist.get(j).getPopsetmodel().equals("2")){
						if(MapUtils.getString(jsonObject, "supid", "").equalsIgnoreCase(Utils.nvl(pdlist.get(j).getSupid(), ""))
						&& MapUtils.getString(jsonObject, "catcode", "").equalsIgnoreCase(Utils.nvl(pdlist.get(j).getCatcode(), ""))
						&& MapUtils.getString(jsonObject, "ppcode", "").equalsIgnoreCase(Utils.nvl(pdlist.get(j).getPpcode(), ""))
						&& MapUtils.getString(jsonObject, "mfid", "").equalsIgnoreCase(Utils.nvl(pdlist.get(j).getMfid(), ""))
						&& MapUtils.getString(jsonObject, "combcode", "").equalsIgnoreCase(Utils.nvl(pdlist.get(j).getCombcode(), ""))){
							repeatrow = pdlist.get(j).getRowno();
							isrepeat = "Y";
							break;
						}
					}
				}
				if(isrepeat.equalsIgnoreCase("Y")){
					jsonObject.put("errmsg","供应商、柜组、品类、品牌、组合码与单据行号["+repeatrow+"]行一致！");
					errarray.add(jsonObject);
					continue;
				}
				
				isrepeat = "N";
				repeatrow = 0;
				// Only rows after this one are compared, so of two equal rows the earlier one is
				// rejected and the later one can still be imported. Here the comparison trims
				// values but is case-sensitive.
				for(int j=i+1;j<array.size();j++){
					JSONObject jsonObject0=new JSONObject(array.getJSONObject(j));
					int row0 = jsonObject0.getInteger("rowno");
					if(MapUtils.getString(jsonObject, "supid", "").trim().equals(MapUtils.getString(jsonObject0, "supid", "").trim())
					&& MapUtils.getString(jsonObject, "catcode", "").trim().equals(MapUtils.getString(jsonObject0, "catcode", "").trim())
					&& MapUtils.getString(jsonObject, "ppcode", "").trim().equals(MapUtils.getString(jsonObject0, "ppcode", "").trim())
					&& MapUtils.getString(jsonObject, "mfid", "").trim().equals(MapUtils.getString(jsonObject0, "mfid", "").trim())
					&& MapUtils.getString(jsonObject, "combcode", "").trim().equals(MapUtils.getString(jsonObject0, "combcode", "").trim())){
						isrepeat = "Y";
						repeatrow = row0;
						break;
					}
				}
				if(isrepeat.equalsIgnoreCase("Y")){
					jsonObject.put("errmsg","供应商、柜组、品类、品牌、组合码与第["+repeatrow+"]行一致！");
					errarray.add(jsonObject);
					continue;
				}
				JSONObject jsonpara = new JSONObject();
				ServiceResponse response = null;
				JSONObject jobj = new JSONObject();
				
				PopEventDetailBean bcomb = new PopEventDetailBean();
				
				if(!StringUtils.isEmpty(jsonObject.get("mktid"))){
					boolean isallmkt = false;
					// "ALL" in any case skips the master-data lookup and stores the literal ALL
					// range.
					if(jsonObject.getString("mktid").trim().toUpperCase().equals("ALL")){
						isallmkt = true;
					}
					if(!isallmkt){
						jsonpara.clear();
						jsonpara.put("code", jsonObject.getString("mktid").trim());
						jsonpara.put("jygs", corpid);
						response = RestClientUtils.getRestUtils().sendRequest(session, "ocm.mdm.org.search", jsonpara.toJSONString());
						jobj = (JSONObject)response.getData();
						// The lookup services report total_results. Exactly one hit is accepted;
						// zero or several hits reject the row.
						if( Double.parseDouble(jobj.get("total_results").toString()) < 1){
							jsonObject.put("errmsg","门店["+jsonObject.getString("mktid")+"]不存在！");
							errarray.add(jsonObject);
							continue;
						}else if(Double.parseDouble(jobj.get("total_results").toString()) > 1){
							jsonObject.put("errmsg","门店["+jsonObject.getString("mktid")+"]在系统中有重复！");
							errarray.add(jsonObject);
							continue;
						}else{
							JSONObject orgdata= ((JSONArray)jobj.get("organization")).getJSONObject(0);
							bcomb.setMktid(orgdata.get("code").toString());
							bcomb.setMktid_name("["+orgdata.get("code").toString()+"]"+orgdata.get("name").toString());
							// When the head carries a store range, the row's store must also
							// appear in the bill's store list.
							if(!bh.getMktid().equalsIgnoreCase("")){
								cri = Criteria.where("billno").is(billno).and("mktid").is(jsonObject.getString("mktid").trim());
								query = new Query(cri);
								if(fso.select(query,BillMktBean.class).size()<=0){
									jsonObject.put("errmsg","门店["+jsonObject.getString("mktid")+"]不在单据门店范围内！");
									errarray.add(jsonObject);
									continue;
								}
							}
							// After this point mktStr holds this row's store instead of the bill's
							// list. It stays that way for later rows, and it is the org_code sent
							// with the manaframe lookup.
							mktStr = jsonObject.getString("mktid");
						}
					}else{
						bcomb.setMktid("ALL");
						bcomb.setMktid_name("[ALL]所有");
					}
				}
				
				if(!StringUtils.isEmpty(jsonObject.get("supid"))){
					jsonpara.clear();
					jsonpara.put("code", jsonObject.getString("supid").trim());
					jsonpara.put("jygs", corpid);
					response = RestClientUtils.getRestUtils().sendRequest(session, "ocm.mdm.supplier.search", jsonpara.toJSONString());
					jobj = (JSONObject)response.getData();
					if(Double.parseDouble(jobj.get("total_results").toString()) < 1 ){
						jsonObject.put("errmsg","供应商["+jsonObject.getString("supid")+"]不存在！");
						errarray.add(jsonObject);
						continue;
					}else if(Double.parseDouble(jobj.get("total_results").toString()) > 1){
						jsonObject.put("errmsg","供应商["+jsonObject.getString("supid")+"]在系统中有重复！");
						errarray.add(jsonObject);
						continue;
					}else{
						JSONObject supdata = ((JSONArray)jobj.get("vendor")).getJSONObject(0);
						bcomb.setSupid(MapUtils.getString(supdata, "code", ""));
						bcomb.setSupid_name("["+MapUtils.getString(supdata, "code", "")+"]" + MapUtils.getString(supdata, "name", ""));
					}
				}
				if(!StringUtils.isEmpty(jsonObject.get("mfid")) && !jsonObject.getString("mfid").trim().equals("")){
					jsonpara.clear();
					jsonpara.put("code", jsonObject.getString("mfid").trim());
					// The manaframe lookup is limited to the stores in mktStr.
					jsonpara.put("org_code", mktStr);
					jsonpara.put("jygs", corpid);
					response = RestClientUtils.getRestUtils().sendRequest(session, "ocm.mdm.manaframe.search", jsonpara.toJSONString());
					jobj = (JSONObject)response.getData();
					if(Double.parseDouble(jobj.get("total_results").toString()) < 1){
						jsonObject.put("errmsg","柜组["+jsonObject.getString("mfid")+"]不存在！");
						errarray.add(jsonObject);
						continue;
					}else if(Double.parseDouble(jobj.get("total_results").toString()) > 1){
						jsonObject.put("errmsg","柜组["+jsonObject.getString("mfid")+"]在系统中有重复！");
						errarray.add(jsonObject);
						continue;
					}else{
						JSONObject mfdata = ((JSONArray)jobj.get("manaframe")).getJSONObject(0);
						bcomb.setMfid(mfdata.get("code").toString());
						bcomb.setMfid_name("["+mfdata.get("code").toString()+"]"+mfdata.get("name").toString());
					}
				}
				if(!StringUtils.isEmpty(jsonObject.get("catcode")) && !jsonObject.getString("catcode").trim().equals("")){
					jsonpara.clear();
					jsonpara.put("code", jsonObject.getString("catcode").trim());
					jsonpara.put("jygs", corpid);
					response = RestClientUtils.getRestUtils().sendRequest(session, "ocm.mdm.manacat.search", jsonpara.toJSONString());
					jobj = (JSONObject)response.getData();
					if(Double.parseDouble(jobj.get("total_results").toString()) < 1){
						jsonObject.put("errmsg","商品类别["+jsonObject.getString("catcode")+"]不存在！");
						errarray.add(jsonObject);
						continue;
					}else if(Double.parseDouble(jobj.get("total_results").toString()) > 1){
						jsonObject.put("errmsg","商品类别["+jsonObject.getString("catcode")+"]在系统中有重复！");
						errarray.add(jsonObject);
						continue;
					}else{
						JSONObject catdata = ((JSONArray)jobj.get("category")).getJSONObject(0);
						bcomb.setCatcode(catdata.get("code").toString());
						bcomb.setCatcode_name("["+catdata.get("code").toString()+"]"+catdata.get("name").toString());
					}
				}
				if(!StringUtils.isEmpty(jsonObject.get("ppcode")) && !jsonObject.getString("ppcode").trim().equals("")){
					jsonpara.clear();
					jsonpara.put("code", jsonObject.getString("ppcode").trim());
					jsonpara.put("jygs", corpid);
					response = RestClientUtils.getRestUtils().sendRequest(session, "ocm.mdm.brand.search", jsonpara.toJSONString());
					jobj = (JSONObject)response.getData();
					if(Double.parseDouble(jobj.get("total_results").toString()) < 1){
						jsonObject.put("errmsg","品牌["+jsonObject.getString("ppcode")+"]不存在！");
						errarray.add(jsonObject);
						continue;
					}else if(Double.parseDouble(jobj.get("total_results").toString()) > 1){
						jsonObject.put("errmsg","品牌["+jsonObject.getString("ppcode")+"]在系统中有重复！");
						errarray.add(jsonObject);
						continue;
					}else{
						JSONObject ppdata = ((JSONArray)jobj.get("brand")).getJSONObject(0);
						bcomb.setPpcode(ppdata.get("code").toString());
						bcomb.setPpcode_name("["+ppdata.get("code").toString()+"]"+ppdata.get("name").toString());
					}
				}
				if(!StringUtils.isEmpty(jsonObject.get("combcode"))){
					jsonpara.clear();
					
					jsonpara.put("billno", jsonObject.getString("combcode").trim());
					jsonpara.put("corpid", corpid);
					jsonpara.put("billstatus", "Y");
					jsonpara.put("billmoduleid", "6001102");
					// A combination code must be an approved ("Y") group-code bill of module
					// 6001102 in the same corpid.
					GroupCodeHeadBean bh_comb = doSearchOne(jsonpara,GroupCodeHeadBean.class );// 检查组合码

					if (bh_comb == null) {
						jsonObject.put("errmsg","组合码["+jsonObject.getString("combcode")+"]不存在！");
						errarray.add(jsonObject);
						continue;
					}
					bcomb.setCombcode(bh_comb.getBillno());
					bcomb.setCombcode_name(bh_comb.getPopgroupname());
					
				}
				if(!StringUtils.isEmpty(jsonObject.get("popjoinmodel"))){
					// Only "Y" or "N" after trimming is kept. Any other value, or a missing value,
					// becomes "N".
					if(jsonObject.getString("popjoinmodel").trim().equals("Y")||jsonObject.getString("popjoinmodel").trim().equals("N")){
						bcomb.setPopjoinmodel(jsonObject.getString("popjoinmodel").trim());
					}else{
						bcomb.setPopjoinmodel("N");
					}
				}else{
					bcomb.setPopjoinmodel("N");
				}
				// A cost-sharing value is required whenever fdmode is given. Modes 2, 3, 4 and 6
				// are ratios that must fall within 0 to 1, for example 0.85. Modes 1 and 5 are
				// amounts that must not be negative. Any other mode is rejected.
				if(!StringUtils.isEmpty(jsonObject.get("fdmode"))){
					if(StringUtils.isEmpty(jsonObject.get("popzkfd"))){
						jsonObject.put("errmsg","促销承担值不能为空！");
						errarray.add(jsonObject);
						continue;
					}else{
						if(jsonObject.getString("fdmode").trim().equals("2") || jsonObject.getString("fdmode").trim().equals("3") ||
						   jsonObject.getString("fdmode").trim().equals("4") || jsonObject.getString("fdmode").trim().equals("6") ){
							if(jsonObject.getDouble("popzkfd")<0 || jsonObject.getDouble("popzkfd") > 1){
								String columnname = "";
								if(jsonObject.getString("fdmode").trim().equals("2")){
									columnname = "新扣率";
								}else if(jsonObject.getString("fdmode").trim().equals("3")){
									columnname = "售价承担比例";
								}else if(jsonObject.getString("fdmode").trim().equals("4")){
									columnname = "进价承担比例";
								}else if(jsonObject.getString("fdmode").trim().equals("6")){
									columnname = "新毛利率";
								}
								jsonObject.put("errmsg",columnname + "必须在0-1之间！");
								errarray.add(jsonObject);
								continue;
							}
						}else if(jsonObject.getString("fdmode").trim().equals("1") || jsonObject.getString("fdmode").trim().equals("5") ){
							String columnname = "";
							if(jsonObject.getString("fdmode").trim().equals("1")){
								columnname = "新进价";
							}else if(jsonObject.getString("fdmode").trim().equals("5")){
								columnname = "承担金额";
							}
							if(jsonObject.getDouble("popzkfd") < 0){
								jsonObject.put("errmsg",columnname + jsonObject.getDouble("popzkfd") + "不能小于0！");
								errarray.add(jsonObject);
								continue;
							}
						}else{
							jsonObject.put("errmsg","促销承担方式" + jsonObject.getString("fdmode") + "无效！");
							errarray.add(jsonObject);
							continue;
						}
					}
					bcomb.setFdmode(jsonObject.getString("fdmode").trim());			
					bcomb.setPopzkfd(jsonObject.getDouble("popzkfd"));
				}
				
				// A jfmultiple given as blank text falls back to the head's value for module
				// 6002201 and to 0.0 otherwise. A missing jfmultiple leaves the bean's default.
				if(!StringUtils.isEmpty(jsonObject.get("jfmultiple"))){
					if(!jsonObject.getString("jfmultiple").trim().equals("")){
						bcomb.setJfmultiple(Double.parseDouble(jsonObject.getString("jfmultiple").trim()));
					}else{
						if(bh.getBillmoduleid().equalsIgnoreCase("6002201")){
							bcomb.setJfmultiple(bh.getJfmultiple());
						}else{
							bcomb.setJfmultiple(0.0);
						}
					}
				}

				if(!StringUtils.isEmpty(jsonObject.get("orderlimit")) && !jsonObject.getString("orderlimit").trim().equals("")){
					bcomb.setOrderlimit(jsonObject.getDouble("orderlimit"));
				}

				if(!StringUtils.isEmpty(jsonObject.get("custdaylimit")) && !jsonObject.getString("custdaylimit").trim().equals("")){
					bcomb.setCustdaylimit(Double.parseDouble(jsonObject.getString("custdaylimit").trim()));
				}
				if(!StringUtils.isEmpty(jsonObject.get("custtotlimit")) && !jsonObject.getString("custtotlimit").trim().equals("")){
					bcomb.setCusttotlimit(Double.parseDouble(jsonObject.getString("custtotlimit").trim()));
				}
				
				if(!StringUtils.isEmpty(jsonObject.get("topicdaylimit")) && !jsonObject.getString("topicdaylimit").trim().equals("")){
					bcomb.setTopicdaylimit(Double.parseDouble(jsonObject.getString("topicdaylimit").trim()));
				}
				if(!StringUtils.isEmpty(jsonObject.get("topictotlimit")) && !jsonObject.getString("topictotlimit").trim().equals("")){
					bcomb.setTopictotlimit(Double.parseDouble(jsonObject.getString("topictotlimit").trim()));
				}
				
				
				// The detail keeps the row's own rowno, not its position in the input.
				bcomb.setRowno(jsonObject.getInteger("rowno"));
				
				bcomb.setPh_key(ids.get(i));
				bcomb.setPh_timestamp(new Date());		
				bcomb.setEnt_id(session.getEnt_id());
				bcomb.setBillno(billno);
				bcomb.setPopsetmodel("2");
				// Each valid row is inserted on its own as soon as it passes, so rows accepted
				// before a later failure stay stored.
				storage.insert(bcomb,"PopEventDetail");

				successList.add(jsonObject);
			}catch(Exception e){
				jsonObject.put("errmsg", e.getMessage());
				errarray.add(jsonObject);
			}
		}
	}


	/**
	 * Validates an imported batch of combination rows for a promotion bill and inserts each valid
	 * row as a detail with popsetmodel "2". A bad row is copied into errarray with an errmsg and
	 * the loop moves on, so one bad row never stops the rest. Rows that pass go to successList.
	 */
	public void checkCommon_CombImport4(ServiceSession session, JSONArray array, String billno, String billmoduleid,
			JSONArray errarray, JSONArray successList, JSONObject impconfig) throws Exception {
		int row = 0;
		// 查询单头
		JSONObject json = new JSONObject();
		json.put("billno", billno);
		PopEventHeadBean bh = doSearchOne(json, PopEventHeadBean.class);
		String corpid = bh.getCorpid();
		FStorageOperations fso = getStorageOperations();
		// 定义查询数据
		Criteria cri = new Criteria();
		Query query = new Query();
		JSONArray jb = new JSONArray();
		// One key is taken per input row, and a row uses the key at its own index i. Skipped rows
		// leave their key unused, and the list must be at least as long as array.
		List<Long> ids = UniqueID.getUniqueIDArray(array.size());
		FMybatisTemplate storage = null;
		storage = (FMybatisTemplate) getStorageOperations();

		String mktStr = "";
		// 获取单据门店范围
		if (bh.getMktid() != null) {
			cri = Criteria.where("billno").is(billno);
			query = new Query(cri);
			List<BillMktBean> mktlist = fso.select(query, BillMktBean.class);
			if (mktlist.size() < 1) {
				throw new ServiceException("10000", "导入组合范围前需要先建立门店范围列表！", new Object[0]);
			}

			for (int k = 0; k < mktlist.size(); k++) {
				mktStr = mktStr + "," + mktlist.get(k).getMktid();
			}
			// This drops the leading comma. For bill stores 001 and 002 the loop builds
			// ",001,002", and the result here is "001,002".
			mktStr = mktStr.substring(1);
		}

		// 折扣形式对应列
		String prccoulm = "prcmode";
		// 判断是否包含列
		boolean ibhaveprcmode = this.ishavefield(
				impconfig == null ? "" : MapUtils.getString(impconfig, "impfields", ""), prccoulm);

		// 促销承担方式对应列
		String fdcoulm = "fdmode";
		// 判断是否包含列
		boolean ibhavefdmode = this.ishavefield(
				impconfig == null ? "" : MapUtils.getString(impconfig, "impfields", ""), fdcoulm);
		// Every exception inside the try ends up as the row's errmsg. The only things that abort
		// the whole import are the checks before this loop and the failures outside the try.
		for (int i = 0; i < array.size(); i++) {
			JSONObject item = new JSONObject(array.getJSONObject(i));
			// Until rowno is parsed, row holds the spreadsheet row, counting the header as row 1.
			// For example, index 0 gives row 2.
			row = i + 2;
			try {
				if ((item.get("rowno") == null) || (item.getString("rowno").trim().equalsIgnoreCase(""))) {
					item.put("errmsg", "导入行号不能为空或有空内容的行!");
					errarray.add(item);
					continue;
				}
				// prcmode is required only when the row's popjoinmodel is "Y" and impfields in
				// impconfig lists the prcmode column. A missing popjoinmodel counts as "N".
				if(MapUtils.getString(item, "popjoinmodel", "N").equalsIgnoreCase("Y") && ibhaveprcmode) { 
					if(StringUtils.isEmpty(item.get("prcmode"))) {
						item.put("errmsg", "折扣形式不能为空！");
						errarray.add(item);
						continue;
					}
				}
				
				if(MapUtils.getString(item, "popjoinmodel", "N").equalsIgnoreCase("Y") && ibhavefdmode) {
					if(StringUtils.isEmpty(item.get("fdmode"))) {
						item.put("errmsg", "促销承担方式不能为空！");
						errarray.add(item);
						continue;
					}
				}
				
				// row is used by the disrate exception message further down.
				row = item.getInteger("rowno");
				String isrepeat = "N";
				int repeatrow = 0;
				String supid="";
				List<PopEventDetailBean> pdlist = bh.getPopeventdetail();
				// This compares the row with the bill's existing combination details (popsetmodel
				// "2") on all five keys, ignoring case. A blank on either side only matches a
				// blank or null on the other side.
				for (int j = 0; j < pdlist.size(); j++) {
				if (pdlist.get(j).getPopsetmodel().equals("2")) {
					if (MapUtils.getString(item, "supid", "")
							.equalsIgnoreCase(Utils.nvl(pdlist.get(j).getSupid(), ""))
							&& MapUtils.getString(item, "catcode", "")
									.equalsIgnoreCase(Utils.nvl(pdlist.get(j).getCatcode(), ""))
							&& MapUtils.getString(item, "ppcode", "")
									.equalsIgnoreCase(Utils.nvl(pdlist.get(j).getPpcode(), ""))
							&& MapUtils.getString(item, "mfid", "")
									.equalsIgnoreCase(Utils.nvl(pdlist.get(j).getMfid(), ""))
							&& MapUtils.getString(item, "combcode", "")
									.equalsIgnoreCase(Utils.nvl(pdlist.get(j).getCombcode(), ""))) {
						repeatrow = pdlist.get(j).getRowno();
						supid=pdlist.get(j).getSupid();
						isrepeat = "Y";
						break;
					}
				}
			    }
				if (isrepeat.equalsIgnoreCase("Y")) {
					item.put("errmsg", "供应商、柜组、品类、品牌、组合码与单据导入行号[" + repeatrow + "]行一致！");
					errarray.add(item);
					continue;
				}
				isrepeat = "N";
				repeatrow = 0;
				// Duplicates inside the batch are checked only against later rows, using trimmed,
				// case-sensitive comparison. The earlier row of a pair is rejected and the last
				// one can still be imported. Every later row must have a numeric rowno, or this
				// row fails.
				for (int j = i + 1; j < array.size(); j++) {
					JSONObject item0 = new JSONObject(array.getJSONObject(j));
					int row0 = item0.getInteger("rowno");
					if (MapUtils.getString(item, "supid", "").trim()
							.equals(MapUtils.getString(item0, "supid", "").trim())
							&& MapUtils.getString(item, "catcode", "").trim()
									.equals(MapUtils.getString(item0, "catcode", "").trim())
							&& MapUtils.getString(item, "ppcode", "").trim()
									.equals(MapUtils.getString(item0, "ppcode", "").trim())
							&& MapUtils.getString(item, "mfid", "").trim()
									.equals(MapUtils.getString(item0, "mfid", "").trim())
							&& MapUtils.getString(item, "combcode", "").trim()
									.equals(MapUtils.getString(item0, "combcode", "").trim())) {
						isrepeat = "Y";
						repeatrow = row0;
						break;
					}
				}
				if (isrepeat.equalsIgnoreCase("Y")) {
					item.put("errmsg", "供应商、柜组、品类、品牌、组合码与第[" + repeatrow + "]行一致！");
					errarray.add(item);
					continue;
				}
				JSONObject jsonpara = new JSONObject();
				ServiceResponse response = null;
				JSONObject jobj = new JSONObject();
				// 写入明细表
				PopEventDetailBean bcomb = new PopEventDetailBean();
				if (!StringUtils.isEmpty(item.get("mktid"))) {
					boolean isallmkt = false;
					// Anything other than "ALL" in any case is looked up as a real store under the
					// bill's corpid.
					if (item.getString("mktid").trim().toUpperCase().equals("ALL")) {
						isallmkt = true;
					}
					if (!isallmkt) {
						jsonpara.clear();
						jsonpara.put("code", item.getString("mktid").trim());
						jsonpara.put("jygs", corpid);
						response = RestClientUtils.getRestUtils().sendRequest(session, "ocm.mdm.org.search",
								jsonpara.toJSONString());
						jobj = (JSONObject) response.getData();
						// Master-data lookups must return exactly one match. Zero or more than one
						// rejects the row.
						if (Double.parseDouble(jobj.get("total_results").toString()) < 1) {
							item.put("errmsg", "门店[" + item.getString("mktid") + "]不存在！");
							errarray.add(item);
							continue;
						}
						if (Double.parseDouble(jobj.get("total_results").toString()) > 1) {
							item.put("errmsg", "门店[" + item.getString("mktid") + "]在系统中有重复！");
							errarray.add(item);
							continue;
						}

						JSONObject orgdata = ((JSONArray) jobj.get("organization")).getJSONObject(0);
						bcomb.setMktid(orgdata.get("code").toString());
						bcomb.setMktid_name("[" + orgdata.get("code").toString() + "]" + orgdata.get("name").toString());

						// When the bill header has a store, the row's store must also appear in
						// the bill's store list.
						if (bh.getMktid() != null && !bh.getMktid().equalsIgnoreCase("")) {
							cri = Criteria.where("billno").is(billno).and("mktid")
									.is(item.getString("mktid").trim());
							query = new Query(cri);
							if (fso.select(query, BillMktBean.class).size() <= 0) {
								item.put("errmsg", "门店[" + item.getString("mktid") + "]不在单据门店范围内！");
								errarray.add(item);
								continue;
							}
						}
						// This narrows the counter-group lookup below to this row's store. mktStr
						// is not reset between rows, so a later row without mktid uses the last
						// value set here.
						mktStr = item.getString("mktid");
					} else {
						bcomb.setMktid("ALL");
						bcomb.setMktid_name("[ALL]所有");
					}
				}

				// 供应商
				if (!StringUtils.isEmpty(item.get("supid"))) {
					jsonpara.clear();
					jsonpara.put("code", item.getString("supid").trim());
					jsonpara.put("jygs", corpid);
					response = RestClientUtils.getRestUtils().sendRequest(session, "ocm.mdm.supplier.search",
							jsonpara.toJSONString());
					jobj = (JSONObject) response.getData();
					if (Double.parseDouble(jobj.get("total_results").toString()) < 1) {
						item.put("errmsg", "供应商[" + item.getString("supid") + "]不存在！");
						errarray.add(item);
						continue;
					}
					if (Double.parseDouble(jobj.get("total_results").toString()) > 1) {
						item.put("errmsg", "供应商[" + item.getString("supid") + "]在系统中有重复！");
						errarray.add(item);
						continue;
					}
					JSONObject supdata = ((JSONArray) jobj.get("vendor")).getJSONObject(0);
					// 供应商编码
					bcomb.setSupid(MapUtils.getString(supdata, "code", ""));
					bcomb.setSupid_name(
							"[" + MapUtils.getString(supdata, "code", "") + "]" + MapUtils.getString(supdata, "name", ""));

				}

				// 柜组
				if (!(StringUtils.isEmpty(item.get("mfid"))) && !(item.getString("mfid").trim().equals(""))) {
					jsonpara.clear();
					jsonpara.put("code", item.getString("mfid").trim());
					jsonpara.put("org_code", mktStr);
					jsonpara.put("jygs", corpid);
					response = RestClientUtils.getRestUtils().sendRequest(session, "ocm.mdm.manaframe.search",
							jsonpara.toJSONString());
					jobj = (JSONObject) response.getData();
					if (Double.parseDouble(jobj.get("total_results").toString()) < 1) {
						item.put("errmsg", "柜组[" + item.getString("mfid") + "]不存在！");
						errarray.add(item);
						continue;
					}
					if (Double.parseDouble(jobj.get("total_results").toString()) > 1) {
						item.put("errmsg", "柜组[" + item.getString("mfid") + "]在系统中有重复！");
						errarray.add(item);
						continue;
					}
					JSONObject mfdata = ((JSONArray) jobj.get("manaframe")).getJSONObject(0);
					bcomb.setMfid(mfdata.get("code").toString());
					bcomb.setMfid_name("[" + mfdata.get("code").toString() + "]" + mfdata.get("name").toString());
				}

				// 品类
				if (!(StringUtils.isEmpty(item.get("catcode"))) && !(item.getString("catcode").trim().equals(""))) {
					jsonpara.clear();
					jsonpara.put("code", item.getString("catcode").trim());
					jsonpara.put("jygs", corpid);
					response = RestClientUtils.getRestUtils().sendRequest(session, "ocm.mdm.manacat.search",
							jsonpara.toJSONString());
					jobj = (JSONObject) response.getData();
					if (Double.parseDouble(jobj.get("total_results").toString()) < 1) {
						item.put("errmsg", "商品类别[" + item.getString("catcode") + "]不存在！");
						errarray.add(item);
						continue;
					}
					if (Double.parseDouble(jobj.get("total_results").toString()) > 1) {
						item.put("errmsg", "商品类别[" + item.getString("catcode") + "]在系统中有重复！");
						errarray.add(item);
						continue;
					}
					JSONObject catdata = ((JSONArray) jobj.get("category")).getJSONObject(0);
					bcomb.setCatcode(catdata.get("code").toString());
					bcomb.setCatcode_name("[" + catdata.get("code").toString() + "]" + catdata.get("name").toString());
				}

				// 品牌
				if (!(StringUtils.isEmpty(item.get("ppcode"))) && !(item.getString("ppcode").trim().equals(""))) {
					jsonpara.clear();
					jsonpara.put("code", item.getString("ppcode").trim());
					jsonpara.put("jygs", corpid);
					response = RestClientUtils.getRestUtils().sendRequest(session, "ocm.mdm.brand.search",
							jsonpara.toJSONString());
					jobj = (JSONObject) response.getData();
					if (Double.parseDouble(jobj.get("total_results").toString()) < 1) {
						item.put("errmsg", "品牌[" + item.getString("ppcode") + "]不存在！");
						errarray.add(item);
						continue;
					}
					if (Double.parseDouble(jobj.get("total_results").toString()) > 1) {
						item.put("errmsg", "品牌[" + item.getString("ppcode") + "]在系统中有重复！");
						errarray.add(item);
						continue;
					}

					JSONObject ppdata = ((JSONArray) jobj.get("brand")).getJSONObject(0);
					bcomb.setPpcode(ppdata.get("code").toString());
					bcomb.setPpcode_name("[" + ppdata.get("code").toString() + "]" + ppdata.get("name").toString());
				}
				
				//组合码
				if (!StringUtils.isEmpty(item.get("combcode"))) {
					jsonpara.clear();
					// The combination code is searched as the bill number of an approved
					// (billstatus "Y") bill of module 6001102 in the same corpid.
					jsonpara.put("billno", item.getString("combcode").trim());
					jsonpara.put("corpid", corpid);
					jsonpara.put("billstatus", "Y");
					jsonpara.put("billmoduleid", "6001102");
					GroupCodeHeadBean bh_comb = doSearchOne(jsonpara, GroupCodeHeadBean.class);
					if (bh_comb == null) {
						item.put("errmsg", "组合码[" + item.getString("combcode") + "]不存在！");
						errarray.add(item);
						continue;
					}
					// 组合码信息
					bcomb.setCombcode(bh_comb.getBillno());
					bcomb.setCombcode_name(bh_comb.getPopgroupname());
				}

				// A value other than "Y" or "N" is stored as "N". An empty value leaves the field
				// unset.
				if (!StringUtils.isEmpty(item.get("popjoinmodel"))) {
					if (item.getString("popjoinmodel").trim().equals("Y")
							|| item.getString("popjoinmodel").trim().equals("N")) {
						bcomb.setPopjoinmodel(item.getString("popjoinmodel").trim());
					} else {
						bcomb.setPopjoinmodel("N");
					}
				}

				if (!StringUtils.isEmpty(item.get("prcmode"))) {
					bcomb.setPrcmode(item.getString("prcmode").trim());
					// prcmode "1" needs a disprice above 0. "2" needs a disrate from 0 to 1
					// inclusive. "3" needs a disamt above 0. Any other value rejects the row.
					if (item.getString("prcmode").trim().equals("1")) {
						if (StringUtils.isEmpty(item.get("disprice"))) {
							item.put("errmsg", "折后价不能为空！");
							errarray.add(item);
							continue;
						} else if (item.getDouble("disprice") <= 0) {
							item.put("errmsg", "折后价不能小于或等于0！");
							errarray.add(item);
							continue;
						} else {
							bcomb.setDisprice(item.getDouble("disprice"));
						}
					} else {
						if (item.getString("prcmode").trim().equals("2")) {
							if (StringUtils.isEmpty(item.get("disrate"))) {
								// The message includes the row number. Because this exception is
								// caught below, it still only rejects this row.
								throw new ServiceException("10000", "第[{0}]行折扣率不能为空！", row);
							}
							if (item.getDouble("disrate") < 0 || item.getDouble("disrate") > 1) {
								item.put("errmsg", "折扣率必须在0-1之间！");
								errarray.add(item);
								continue;
							} else {
								bcomb.setDisrate(item.getDouble("disrate"));
							}
						} else {
							if (item.getString("prcmode").trim().equals("3")) {
								if (StringUtils.isEmpty(item.get("disamt"))) {
									item.put("errmsg", "折扣金额不能为空！");
									errarray.add(item);
									continue;
								} else if (item.getDouble("disamt") <= 0) {
									item.put("errmsg", "折扣金额不能小于或等于0！");
									errarray.add(item);
									continue;
								} else {
									bcomb.setDisamt(item.getDouble("disamt"));
								}
							} else {
								item.put("errmsg", "折扣形式[" + item.getString("prcmode") + "]无效！");
								errarray.add(item);
								continue;
							}
						}
					}
				}

				// Each limit is set only when it is present and not blank. A value that is not a
				// number throws, and the catch below records the row as an error.
				if (!StringUtils.isEmpty(item.get("orderlimit"))
						&& !(item.getString("orderlimit").trim().equals(""))) {
					bcomb.setOrderlimit(item.getDouble("orderlimit"));
				}
				if (!StringUtils.isEmpty(item.get("custdaylimit"))
						&& !(item.getString("custdaylimit").trim().equals(""))) {
					bcomb.setCustdaylimit(Double.parseDouble(item.getString("custdaylimit").trim()));
				}
				if (!StringUtils.isEmpty(item.get("custtotlimit"))
						&& !(item.getString("custtotlimit").trim().equals(""))) {
					bcomb.setCusttotlimit(Double.parseDouble(item.getString("custtotlimit").trim()));
				}
				if (!StringUtils.isEmpty(item.get("topicdaylimit"))
						&& !(item.getString("topicdaylimit").trim().equals(""))) {
					bcomb.setTopicdaylimit(Double.parseDouble(item.getString("topicdaylimit").trim()));
				}
				if (!StringUtils.isEmpty(item.get("topictotlimit"))
						&& !(item.getString("topictotlimit").trim().equals(""))) {
					bcomb.setTopictotlimit(Double.parseDouble(item.getString("topictotlimit").trim()));
				}

				// 行号
				bcomb.setRowno(item.getInteger("rowno"));

				bcomb.setPh_key(ids.get(i));
				bcomb.setPh_timestamp(new Date());
				bcomb.setEnt_id(session.getEnt_id());
				bcomb.setBillno(billno);
				bcomb.setPopsetmodel("2");
				// The row is counted as a success only after the insert succeeds. A failed insert
				// goes to errarray through the catch.
				storage.insert(bcomb, "PopEventDetail");
				successList.add(item);
			} catch (Exception e) {
				item.put("errmsg", e.getMessage());
				errarray.add(item);
				continue;
			}

		}
	}
	



	/*
	 * 校验组合范围导入数据：合格的行写入促销明细并记入successList，不合格的行记入errarray。
	 */
	public void checkCommon_CombImport5(ServiceSession session, JSONArray array, String billno, String billmoduleid,
			JSONArray errarray, JSONArray successList,JSONObject impconfig) throws Exception {
		int row = 0;
		JSONObject json = new JSONObject();
		json.put("billno", billno);
		
		PopEventHeadBean bh = doSearchOne(json, PopEventHeadBean.class);
		String corpid = bh.getCorpid();

		FStorageOperations fso = getStorageOperations();
	
		Criteria cri = new Criteria();
		Query query = new Query();
		// One key is taken for every input row, including rows that are rejected later. Each
		// inserted detail uses the key at its own input index, so keys stay unique within the call
		// even though some go unused.
		List<Long> ids = UniqueID.getUniqueIDArray(array.size());
		FMybatisTemplate storage =null;
		
		storage = (FMybatisTemplate)getStorageOperations();
		
		String mktStr = "";
		//若定义了活动门店范围，则取出单据的门店范围列表
		if(bh.getMktid() != null){ 
			cri = Criteria.where("billno").is(billno);
			query = new Query(cri);		
			List<BillMktBean> mktlist = fso.select(query, BillMktBean.class);
			
			if(mktlist.size() < 1){
				throw new ServiceException("10000","导入组合范围前需要先建立门店范围列表！");
			}
			
			for(int k=0; k<mktlist.size();k++){
				mktStr = mktStr + "," + mktlist.get(k).getMktid();
			}
			// This strips the leading comma. For stores A and B, ",A,B" becomes "A,B", which is
			// the org_code used to scope the manaframe search.
			mktStr = mktStr.substring(1);
		}
		
		boolean ibhaveprcmode = false;
		// prcmode and fdmode are required for a general-activity row only when the import's field
		// list includes them.
		ibhaveprcmode =ishavefield(impconfig==null?"":MapUtils.getString(impconfig, "impfields",""),"prcmode");
		boolean ibhavefdmode = false;
		ibhavefdmode =ishavefield(impconfig==null?"":MapUtils.getString(impconfig, "impfields",""),"fdmode");
		for(int i = 0; i < array.size(); i++){
			
			// The row is copied, so errmsg and any other changes go into the copy that is added to
			// errarray or successList, not into the input array.
			JSONObject item = new JSONObject(array.getJSONObject(i));
			// Spreadsheet row 1 is the header, so input index 0 is row 2 until rowno is read. The
			// row-number message at line 366 uses whatever value row holds at that point.
			row = i + 2;
			
			try {
				if(item.get("rowno") == null || item.getString("rowno").trim().equalsIgnoreCase("")){
					item.put("errmsg", "导入行号不能为空或有空内容的行!");
					errarray.add(item);
					continue;
				}
				/*判断是否通用活动*/
				if(MapUtils.getString(item, "popjoinmodel","N").equalsIgnoreCase("Y")) {
					if(ibhaveprcmode && StringUtils.isEmpty(item.get("prcmode"))) {
						item.put("errmsg", "折扣形式不能为空！");
						errarray.add(item);
						continue;
					}
					if(ibhavefdmode && StringUtils.isEmpty(item.get("fdmode"))) {
						item.put("errmsg", "促销承担方式不能为空！");
						errarray.add(item);
						continue;
					}
				}
				// From here on row is the rowno written in the file. A rowno that is not an
				// integer throws and is reported through the catch below.
				row = item.getInteger("rowno");	

				String isrepeat = "N";
				int repeatrow = 0;
				String code = "";
				
				//判断导入的数据是否与原有数据重复
				List<PopEventDetailBean> pdlist = bh.getPopeventdetail();
				// Only existing details with popsetmodel "2", which are the combination-range
				// rows, count as duplicates. A detail whose popsetmodel is null throws here.
				for(int j=0; j<pdlist.size();j++) {
					if(pdlist.get(j).getPopsetmodel().equals("2")) {
						if(MapUtils.getString(item, "supid","").equalsIgnoreCase(Utils.nvl(pdlist.get(j).getSupid(),""))
								&& MapUtils.getString(item, "catcode","").equalsIgnoreCase(Utils.nvl(pdlist.get(j).getCatcode(),""))
								&& MapUtils.getString(item, "ppcode","").equalsIgnoreCase(Utils.nvl(pdlist.get(j).getPpcode(),""))
								&& MapUtils.getString(item, "mfid","").equalsIgnoreCase(Utils.nvl(pdlist.get(j).getMfid(),""))
								&& MapUtils.getString(item, "combcode","").equalsIgnoreCase(Utils.nvl(pdlist.get(j).getCombcode(),""))) {
							//供应商、柜组、品类、品牌、组合码相同，则判定为重复数据。
							repeatrow = pdlist.get(j).getRowno();
							code = pdlist.get(j).getSupid();
							isrepeat = "Y";
							break;
						}
					}
				}
				
				if(isrepeat.equalsIgnoreCase("Y")){					
					item.put("errmsg", "供应商、柜组、品类、品牌、组合码与单据导入行号["+repeatrow+"]行一致！");
					errarray.add(item);
					continue;
				}
				
				//判断导入的数据是否与导入后面的数据重复
				isrepeat = "N";
				repeatrow = 0;
				// A row is compared only with the rows after it, so of two equal rows the earlier
				// one is rejected, naming the later one, and the last copy passes through. For
				// example, if rows 5 and 9 match, row 5 fails with "第[9]行" and row 9 goes on.
				// Values here are trimmed and case-sensitive, unlike the case-insensitive check
				// against existing details above.
				for(int j=i+1; j<array.size();j++){
					JSONObject item0 = new JSONObject(array.getJSONObject(j));
					// getInteger is called on every later row, even one whose own rowno is blank.
					// An error thrown here is charged to the current row.
					int row0 = item0.getInteger("rowno");	
					if(MapUtils.getString(item, "supid","").trim().equals(MapUtils.getString(item0, "supid","").trim())
							&& MapUtils.getString(item, "catcode","").trim().equals(MapUtils.getString(item0, "catcode","").trim())
							&& MapUtils.getString(item, "ppcode","").trim().equals(MapUtils.getString(item0, "ppcode","").trim())
							&& MapUtils.getString(item, "mfid","").trim().equals(MapUtils.getString(item0, "mfid","").trim())
							&& MapUtils.getString(item, "combcode","").trim().equals(MapUtils.getString(item0, "combcode","").trim())) {
						//供应商、柜组、品类、品牌、组合码相同，则判定为重复数据。
						isrepeat = "Y";
						repeatrow = row0;
						break;
					}
				}
				if(isrepeat.equalsIgnoreCase("Y")){
					item.put("errmsg", "供应商、柜组、品类、品牌、组合码与第["+repeatrow+"]行一致！");
					errarray.add(item);
					continue;
				}
//fill in data				
				JSONObject jsonpara = new JSONObject();
				ServiceResponse response = null;
				JSONObject jobj = new JSONObject();
				PopEventDetailBean bcomb = new PopEventDetailBean();
				
					if (!StringUtils.isEmpty(item.get("mktid"))) {
						boolean isallmkt = false;
						// "ALL", in any case and with spaces around it, skips the store lookup and
						// stores the literal ALL.
						if (item.getString("mktid").trim().toUpperCase().equals("ALL")) {
							isallmkt = true;
						}
						if (!isallmkt) {
							jsonpara.clear();
							jsonpara.put("code", item.getString("mktid").trim());
							jsonpara.put("jygs", corpid);

							response = RestClientUtils.getRestUtils().sendRequest(session,
									"ocm.mdm.org.search", jsonpara.toJSONString());
							jobj = (JSONObject) response.getData();
							// total_results arrives as a string or number. Zero matches and more
							// than one match are both rejected, so each code must resolve to
							// exactly one master record. The same rule holds for the lookups
							// below.
							if (Double.parseDouble(jobj.get("total_results").toString()) < 1) {
								item.put("errmsg", "门店[" + item.getString("mktid") + "]不存在！");
								errarray.add(item);
								continue;
							}
							if (Double.parseDouble(jobj.get("total_results").toString()) > 1) {
								item.put("errmsg", "门店[" + item.getString("mktid") + "]在系统中有重复！");
								errarray.add(item);
								continue;
							}
							JSONObject orgdata = ((JSONArray) jobj.get("organization")).getJSONObject(0);
							bcomb.setMktid(orgdata.get("code").toString());
							bcomb.setMktid_name("[" + orgdata.get("code").toString() + "]" + orgdata.get("name").toString());
							//单据定义了门店范围时，导入的门店必须在范围内
							if (bh.getMktid() != null && !bh.getMktid().equalsIgnoreCase("")) {
								cri = Criteria.where("billno").is(billno).and("mktid").is(item.getString("mktid").trim());
								query = new Query(cri);
								if (fso.select(query, BillMktBean.class).size() <= 0) {
									item.put("errmsg", "门店[" + item.getString("mktid") + "]不在单据门店范围内！");
									errarray.add(item);
									continue;
								}
							}
							// mktStr now holds this row's store and is not reset for the rows that
							// follow. A later row with no mktid sends this store, not the bill's
							// store list, to the manaframe search.
							mktStr = item.getString("mktid");
						} else {
							bcomb.setMktid("ALL");
							bcomb.setMktid_name("[ALL]所有");
						}
					}
				
					if (!StringUtils.isEmpty(item.get("supid"))) {
						jsonpara.clear();
						jsonpara.put("code", item.getString("supid").trim());
						jsonpara.put("jygs", corpid);

						response = RestClientUtils.getRestUtils().sendRequest(session,
								"ocm.mdm.supplier.search", jsonpara.toJSONString());
						jobj = (JSONObject) response.getData();
						if (Double.parseDouble(jobj.get("total_results").toString()) < 1) {
							item.put("errmsg", "供应商[" + item.getString("supid") + "]不存在！");
							errarray.add(item);
							continue;
						} else {
							if (Double.parseDouble(jobj.get("total_results").toString()) > 1) {
								item.put("errmsg", "供应商[" + item.getString("supid") + "]在系统中有重复！");
								errarray.add(item);
								continue;
							} else {
								JSONObject supdata = ((JSONArray) jobj.get("vendor")).getJSONObject(0);
								bcomb.setSupid(MapUtils.getString(supdata, "code", ""));
								bcomb.setSupid_name("[" + MapUtils.getString(supdata, "code", "") + "]"
										+ MapUtils.getString(supdata, "name", ""));
							}
						}
					}
					
					// mfid, catcode and ppcode skip blank strings made only of spaces; mktid,
					// supid, combcode and ptcode only skip empty values.
					if (!StringUtils.isEmpty(item.get("mfid")) && !item.getString("mfid").trim().equals("")) {
						jsonpara.clear();
						jsonpara.put("code", item.getString("mfid").trim());
						jsonpara.put("org_code", mktStr);
						jsonpara.put("jygs", corpid);

						response = RestClientUtils.getRestUtils().sendRequest(session,
								"ocm.mdm.manaframe.search", jsonpara.toJSONString());
						jobj = (JSONObject) response.getData();
						if (Double.parseDouble(jobj.get("total_results").toString()) < 1) {
							item.put("errmsg", "柜组[" + item.getString("mfid") + "]不存在！");
							errarray.add(item);
							continue;
						} else {
							if (Double.parseDouble(jobj.get("total_results").toString()) > 1) {
								item.put("errmsg", "柜组[" + item.getString("mfid") + "]在系统中有重复！");
								errarray.add(item);
								continue;
							} else {
								JSONObject mfdata = ((JSONArray) jobj.get("manaframe")).getJSONObject(0);
								bcomb.setMfid(mfdata.get("code").toString());
								bcomb.setMfid_name("[" + mfdata.get("code").toString() + "]" + mfdata.get("name").toString());
							}
						}
					}
					if (!StringUtils.isEmpty(item.get("catcode")) && !item.getString("catcode").trim().equals("")) {
						jsonpara.clear();
						jsonpara.put("code", item.getString("catcode").trim());
						jsonpara.put("jygs", corpid);

						response = RestClientUtils.getRestUtils().sendRequest(session,
								"ocm.mdm.manacat.search", jsonpara.toJSONString());
						jobj = (JSONObject) response.getData();
						if (Double.parseDouble(jobj.get("total_results").toString()) < 1) {
							item.put("errmsg", "商品类别[" + item.getString("catcode") + "]不存在！");
							errarray.add(item);
							continue;
						} else {
							if (Double.parseDouble(jobj.get("total_results").toString()) > 1) {
								item.put("errmsg", "商品类别[" + item.getString("catcode") + "]在系统中有重复！");
								errarray.add(item);
								continue;
							} else {
								JSONObject catdata = ((JSONArray) jobj.get("category")).getJSONObject(0);
								bcomb.setCatcode(catdata.get("code").toString());
								bcomb.setCatcode_name("[" + catdata.get("code").toString() + "]" + catdata.get("name").toString());
							}
						}
					}
					if (!StringUtils.isEmpty(item.get("ppcode")) && !item.getString("ppcode").trim().equals("")) {
						jsonpara.clear();
						jsonpara.put("code", item.getString("ppcode").trim());
						jsonpara.put("jygs", corpid);

						response = RestClientUtils.getRestUtils().sendRequest(session,
								"ocm.mdm.brand.search", jsonpara.toJSONString());
						jobj = (JSONObject) response.getData();
						if (Double.parseDouble(jobj.get("total_results").toString()) < 1) {
							item.put("errmsg", "品牌[" + item.getString("ppcode") + "]不存在！");
							errarray.add(item);
							continue;
						} else {
							if (Double.parseDouble(jobj.get("total_results").toString()) > 1) {
								item.put("errmsg", "品牌[" + item.getString("ppcode") + "]在系统中有重复！");
								errarray.add(item);
								continue;
							} else {
								JSONObject ppdata = ((JSONArray) jobj.get("brand")).getJSONObject(0);
								bcomb.setPpcode(ppdata.get("code").toString());
								bcomb.setPpcode_name("[" + ppdata.get("code").toString() + "]" + ppdata.get("name").toString());
							}
						}
					}
					if (!StringUtils.isEmpty(item.get("combcode"))) {
						jsonpara.clear();
						jsonpara.put("billno", item.getString("combcode").trim());
						jsonpara.put("corpid", corpid);
						jsonpara.put("billstatus", "Y");
						// A combination code must be an approved bill (billstatus Y) of this
						// module belonging to the same corp.
						jsonpara.put("billmoduleid", "6001102");

						GroupCodeHeadBean bh_comb = doSearchOne(jsonpara, GroupCodeHeadBean.class);
						if (bh_comb == null) {
							item.put("errmsg", "组合码[" + item.getString("combcode") + "]不存在！");
							errarray.add(item);
							continue;
						} else {
							bcomb.setCombcode(bh_comb.getBillno());
							bcomb.setCombcode_name(bh_comb.getPopgroupname());
						}
					}					
					if (!StringUtils.isEmpty(item.get("ptcode"))) {
						jsonpara.clear();
						jsonpara.put("code", item.getString("ptcode").trim());
						jsonpara.put("jygs", corpid);

						response = RestClientUtils.getRestUtils().sendRequest(session,
								"ocm.mdm.pricetype.search", jsonpara.toJSONString());
						jobj = (JSONObject) response.getData();
						if (Double.parseDouble(jobj.get("total_results").toString()) < 1) {
							item.put("errmsg", "活动码[" + item.getString("ptcode") + "]不存在！");
							errarray.add(item);
							continue;
						} else {
							if (Double.parseDouble(jobj.get("total_results").toString()) > 1) {
								item.put("errmsg", "活动码[" + item.getString("ptcode") + "]在系统中有重复！");
								errarray.add(item);
								continue;
							} else {
								JSONObject ptdata = ((JSONArray) jobj.get("ptcode")).getJSONObject(0);
								bcomb.setPtcode(ptdata.get("code").toString());
								bcomb.setPtcode_name("[" + ptdata.get("code").toString() + "]" + ptdata.get("name").toString());
							}
						}
					}
					// Any popjoinmodel other than exactly "Y" or "N" after trimming is saved as
					// "N".
					if (!StringUtils.isEmpty(item.get("popjoinmodel"))) {
						if (item.getString("popjoinmodel").trim().equals("Y")
								|| item.getString("popjoinmodel").trim().equals("N")) {
							bcomb.setPopjoinmodel(item.getString("popjoinmodel").trim());
						} else {
							bcomb.setPopjoinmodel("N");
						}
					} else {
						bcomb.setPopjoinmodel("N");
					}
					
					if (!StringUtils.isEmpty(item.get("prcmode"))) {
						bcomb.setPrcmode(item.getString("prcmode").trim());
						if (item.getString("prcmode").trim().equals("1")) {
							if(StringUtils.isEmpty(item.get("disprice"))) {
								item.put("errmsg", "折后价不能为空！");
								errarray.add(item);
								continue;
							}
							// A value that cannot be read as a number throws, and the catch
							// reports it as a row error.
							if(item.getDouble("disprice") <= 0d) {
								item.put("errmsg", "折后价不能小于或等于0！");
								errarray.add(item);
								continue;
							}else {
								bcomb.setDisprice(item.getDouble("disprice"));
							}
						} else if (item.getString("prcmode").trim().equals("2")) {
							if(StringUtils.isEmpty(item.get("disrate"))) {
								// An empty disrate under prcmode 2 throws instead of filling
								// errmsg; the catch below turns that message into this row's error
								// and the import goes on.
								throw new ServiceException("10000","第[{0}]行折扣率不能为空！",new Object[] {row});
							}
							if(item.getDouble("disrate") < 0 || item.getDouble("disrate") > 1) {
								item.put("errmsg", "折扣率必须在0-1之间！");
								errarray.add(item);
								continue;
							}else {
								bcomb.setDisrate(item.getDouble("disrate"));
							}
						} else if (item.getString("prcmode").trim().equals("3")) {
							if(StringUtils.isEmpty(item.get("disamt"))) {
								item.put("errmsg", "折扣金额不能为空！");
								errarray.add(item);
								continue;
							}
							if(item.getDouble("disamt") <= 0d) {
								item.put("errmsg", "折扣金额不能小于或等于0！");
								errarray.add(item);
								continue;
							}else {
								bcomb.setDisamt(item.getDouble("disamt"));
							}
						} else {
							item.put("errmsg", "折扣形式[" + item.getString("prcmode") + "]无效！");
							errarray.add(item);
							continue;
						}
					}
					if (!StringUtils.isEmpty(item.get("jfrate"))) {
						// An item value of exactly "" has already been excluded by isEmpty, so the
						// 1.0 default only covers whatever isEmpty lets through.
						if (!item.get("jfrate").equals("")) {
							bcomb.setJfrate(Double.parseDouble(item.getString("jfrate").trim()));
						} else {
							bcomb.setJfrate(1.0);
						}
					}
					if (!StringUtils.isEmpty(item.get("fdmode"))) {
						
						if(StringUtils.isEmpty(item.get("popzkfd"))) {
							item.put("errmsg", "促销承担值不能为空！");
							errarray.add(item);
							continue;
						}
						// Modes 2, 3, 4 and 6 are ratios bounded to [0,1]. Modes 1 and 5 are
						// amounts that only need to be at least 0. Every other mode is rejected.
						if(!item.getString("fdmode").trim().equals("2")
								&& !item.getString("fdmode").trim().equals("3")
								&& !item.getString("fdmode").trim().equals("4")
								&& !item.getString("fdmode").trim().equals("6")
								) {
							if(!item.getString("fdmode").trim().equals("1")
								&& !item.getString("fdmode").trim().equals("5")) {
								
								item.put("errmsg", "促销承担方式"+item.getString("fdmode")+"无效！");
								errarray.add(item);
								continue;
							}
							String columnname = "";
							if(item.getString("fdmode").trim().equals("1")) {
								columnname = "新进价";
							}else if(item.getString("fdmode").trim().equals("5")) {
								columnname = "承担金额";
							}
							if(item.getDouble("popzkfd") < 0) {
								item.put("errmsg", columnname+item.getDouble("popzkfd") +"不能小于0！");
								errarray.add(item);
								continue;
							}
						}else if(item.getDouble("popzkfd") < 0 || item.getDouble("popzkfd") > 1) {
							String columnname = "";
							if(item.getString("fdmode").trim().equals("2")) {
								columnname = "新扣率";
							}else if(item.getString("fdmode").trim().equals("3")) {
								columnname = "售价承担比例";
							}else if(item.getString("fdmode").trim().equals("4")) {
								columnname = "进价承担比例";
							}else if(item.getString("fdmode").trim().equals("6")) {
								columnname = "新毛利率";
							}
							item.put("errmsg", columnname+"必须在0-1之间！");
							errarray.add(item);
							continue;
						}
						bcomb.setFdmode(item.getString("fdmode").trim());
						bcomb.setPopzkfd(item.getDouble("popzkfd"));
					}
					//可售上下限
					if (!StringUtils.isEmpty(item.get("orderlimit")) && !item.getString("orderlimit").trim().equals("")) 
						bcomb.setOrderlimit(item.getDouble("orderlimit"));
					
					
					if (!StringUtils.isEmpty(item.get("custdaylimit")) && !item.getString("custdaylimit").trim().equals("")) 
						bcomb.setCustdaylimit(Double.parseDouble(item.getString("custdaylimit").trim()));
					
					if (!StringUtils.isEmpty(item.get("custtotlimit")) && !item.getString("custtotlimit").trim().equals("")) 
						bcomb.setCusttotlimit(Double.parseDouble(item.getString("custtotlimit").trim()));
					if (!StringUtils.isEmpty(item.get("topicdaylimit")) && !item.getString("topicdaylimit").trim().equals("")) 
						bcomb.setTopicdaylimit(Double.parseDouble(item.getString("topicdaylimit").trim()));
					if (!StringUtils.isEmpty(item.get("topictotlimit")) && !item.getString("topictotlimit").trim().equals("")) 
						bcomb.setTopictotlimit(Double.parseDouble(item.getString("topictotlimit").trim()));
					// rowno is copied from the file, so the inserted detail keeps the spreadsheet
					// row number. The duplicate check uses it to point back at this row.
					bcomb.setRowno(item.getInteger("rowno"));
					bcomb.setPh_key(ids.get(i));
					bcomb.setPh_timestamp(new Date());
					bcomb.setEnt_id(session.getEnt_id());
					bcomb.setBillno(billno);
					// popsetmodel "2" marks the row as a combination-range detail, the same value
					// the duplicate check filters on.
					bcomb.setPopsetmodel("2");
					
					storage.insert(bcomb, "PopEventDetail");
					
					// A row goes into successList only after its insert succeeds.
					successList.add(item);
				
			} catch (Exception e) {
				item.put("errmsg", e.getMessage());
				errarray.add(item);
				continue;
			}
		}	
	}



	@Override
	@Transactional(propagation = Propagation.REQUIRED)
	public Object importexcel(ServiceSession session, String param, List<FileImportObject> list) throws Exception {
		long starttime = System.currentTimeMillis();// 记录导入开始时间
		getLogger().info("import start: " + starttime);// 导入开始
		Date impdate = new Date();
		JSONObject jsonparam = JSON.parseObject(param);
		// 从参数里取要导入的类型 setmode
		/* 参数格式
		 * {"billno":"xxxxx",
		 *  "setmode":"xxx",
		 *  "billmoduleid":"xxx"
		 * }
		 */
		String setmode = "";
		String billno = "";
		String billmoduleid = "";
		// 导入哪类:goods:商品;sup:供应商;comb:组合商品
		if (!StringUtils.isEmpty(jsonparam.get("setmode"))) {
			setmode = jsonparam.getString("setmode");
		}
		// 从参数里取要实施单据号
		if (!StringUtils.isEmpty(jsonparam.get("billno"))) {
			billno = jsonparam.getString("billno");
		}
		if (!StringUtils.isEmpty(jsonparam.get("billmoduleid"))) {
			billmoduleid = jsonparam.getString("billmoduleid");
		}
		getLogger().info("import start: " + starttime + " billno:" + billno + " billtype:popevent");

		JSONArray errarray = null;
		JSONArray successList = null;

		// 1.Excel导入,获取数据集并校验字段
		// 2.通过校验则数据入库,未通过校验返回错误数据
		// 3.当设置值为Y时,有错误数据则整个导入事物回滚
		// 获取配置文件的导入字段
		FileImportSrvl fileimport = this.createFileimportObject();

		// beforeFileImport supplies impconfig, the parsed rows (imparray), rows already rejected
		// (errList), and the file name and path used in the log.
		JSONObject beforeimp = fileimport.beforeFileImport(session, jsonparam, list);
		// 获取导入的权限设置值日志设置值
		JSONObject impconfig = beforeimp.getJSONObject("impconfig");
		// 导入的错误数据时设置是否回滚
		String esubmit = StringUtils.isEmpty(impconfig.get("esubmit")) ? "N" : impconfig.getString("esubmit");
		// 首先获取导入的数据
		JSONArray ary = StringUtils.isEmpty(beforeimp.get("imparray")) ? new JSONArray() : beforeimp.getJSONArray("imparray");
		// 定义返回数组
		errarray = StringUtils.isEmpty(beforeimp.get("errList")) ? new JSONArray() : beforeimp.getJSONArray("errList");
		successList = new JSONArray();
		// 获取事务
		DataSourceTransactionManager tran = SpringBeanFactory.getBean("transactionManager", DataSourceTransactionManager.class);
		DefaultTransactionDefinition def = new DefaultTransactionDefinition();
		// Propagation code 3 is REQUIRES_NEW, so the import writes run in their own transaction,
		// apart from the one @Transactional opens; the commit or rollback below affects only these
		// writes.
		def.setPropagationBehavior(3);
		TransactionStatus status = tran.getTransaction(def);
		// 定义返回的成功条数
		Integer total_success = 0;
		// 定义返回的失败条数
		Integer total_failed = 0;

		try {
		// 按商品导入
		if (setmode.equals("goods")) {
			// 先校验商品是否存在
			total_success = checkCommon_GoodsImport(session, ary, billno, billmoduleid, errarray, successList, impconfig);
		} else if (setmode.equals("sup")) {
			checkCommon_SupImport(session, ary, billno, billmoduleid, errarray, successList, impconfig);
				

		} else if (setmode.equals("comb")) {
			// 组合商品
			checkCommon_CombImport(session, ary, billno, billmoduleid, errarray, successList, impconfig);

		} 
		} catch (Exception e) {
			tran.rollback(status);
			throw e;
		}
		long xlstime = System.currentTimeMillis() - starttime;
		getLogger().info("import end  : " + starttime + " excel: " + xlstime + " ms");

		// Only the goods branch returns a count; for sup and comb, or when it returns 0, the
		// success count falls back to the size of successList.
		if (successList != null && total_success == 0) {
			total_success = successList.size();
		}

		// Rows rejected by beforeFileImport are already in errarray, so they count as failures
		// along with the rows the check methods add.
		if (errarray != null) {
			total_failed = errarray.size();
		}

		if (total_success > 0) {
		}

		// The import is rolled back only when there are failed rows and esubmit is "Y"; otherwise
		// the valid rows are committed even if some rows failed.
		if (total_failed > 0) {
			if (esubmit.equals("Y")) {
				tran.rollback(status);
			} else {
				tran.commit(status);
			}
		} else {
			tran.commit(status);
		}

		long endtime = System.currentTimeMillis() - starttime;
		getLogger().info("import end  : " + starttime + " elapsed: " + endtime + " ms");

		StringBuffer sb = new StringBuffer();
		sb.append("导入数据合计" + (total_success + total_failed) + "条,正确" + total_success + "条，错误的" + total_failed + "条,<br>");
		// endtime minus xlstime is the time after the check stage, mostly the commit or rollback.
		// For example, 2500 ms total and 2000 ms for checks gives 0.5 s.
		sb.append("主档查询耗时: " + PrecisionUtils.doubleConvert((endtime - xlstime) / 1000.0, 3) + " s  ");
		sb.append("总耗时: " + PrecisionUtils.doubleConvert((endtime / 1000.0), 3) + " s");
		double import_tot = PrecisionUtils.doubleConvert((endtime - xlstime) / 1000.0, 3);
		// 导入日志
		JSONObject importlog = new JSONObject();
		// Only the part before the first underscore is logged, so "6002288_x" becomes "6002288".
		// An empty billmoduleid logs an empty string.
		importlog.put("billmoduleid", billmoduleid.split("_")[0]);
		importlog.put("billno", billno);
		importlog.put("impdate", impdate);
		importlog.put("filename", beforeimp.getString("filename"));
		importlog.put("times", import_tot);
		importlog.put("errcount", total_failed);
		importlog.put("fields", impconfig.getString("impfields"));
		importlog.put("filepath", beforeimp.get("filepath"));
		savelog(session, importlog);

		JSONObject json = new JSONObject();
		json.put("elapsed", sb.toString());
		json.put("billno", billno);
		json.put("errtotal", total_failed);
		json.put("errarray", errarray);
		json.put("fields", impconfig.getString("impfields"));
		json.put("fields_name", impconfig.getString("impfields_name"));
		json.put("fields_datatype", impconfig.getString("impfields_datatype"));
		json.put("returncode", 0);
		return json;
	}

	public FileImportSrvl createFileimportObject() {
		FileImportSrvl fileimport = null;
		String objname = "omp.work.fileimport";
		if (SpringBeanFactory.containsBean(objname)) {
			fileimport = SpringBeanFactory.getBean(objname, FileImportSrvl.class);
		} else {
			fileimport = SpringBeanFactory.getBean(objname, FileImportSrvl.class);
		}
		return fileimport;
	}

	public void savelog(ServiceSession session, JSONObject json) throws Exception {
		FileImportSrvl fileimport = this.createFileimportObject();

		// Each address falls back from the task server value, to the local network value, to a
		// fixed default.
		json.put("ip", Utils.nvl(TaskUtils.getHostAddress(), Utils.nvl(NetworkUtils.getLocalIP(), "127.0.0.1")));
		json.put("port", Utils.nvl(TaskUtils.getServerPort(false), Utils.nvl(NetworkUtils.getLocalPort(), "80")));
		json.put("client", json.getString("ip") + ":" + json.getString("port"));
		json.put("url", "/omp-work-webin/rest?method=omp.work.fileimport.downFile");
		json.put("oper", session.getUser_id());
		json.put("oper_name", session.getUser_name());
		fileimport.savelog(session, json);
	}

	// Recomputes the benefit flags from the detail rows and writes them back to the head. It
	// returns only the names of the head flags that were empty or changed, so unchanged flags are
	// left out.
	public Set<String> checkBillBenifit(PopEventHeadBean head) {
		Map<String, String> result = new HashMap<String, String>();

		result.put("is_newkl", "N");
		result.put("is_fml", "N");
		result.put("is_jc30", "N");

		Set<String> keys = new HashSet();

		for (PopEventDetailBean det : head.getPopeventdetail()) {
			if (det.getFdmode().equals("2")) {
				result.put("is_newkl", "Y");
				// A new discount that is more than 30% below the old one sets is_jc30. For
				// example, oldkl 10 and popzkfd 6 gives (10-6)/10 = 0.4. The zero check keeps an
				// oldkl of 0 from being divided by.
				if (det.getOldkl() != 0 && (det.getOldkl() - det.getPopzkfd()) / det.getOldkl() > 0.3) {
					result.put("is_jc30", "Y");
					det.setIs_jc30("Y");
				}
			}
			// Mode "1" sets is_fml when popzkfd is above disprice.
			if (det.getFdmode().equals("1") && det.getPopzkfd() - det.getDisprice() > 0) {
				result.put("is_fml", "Y");
				det.setIs_fml("Y");
			}
		}

		if (StringUtils.isEmpty(head.getIs_newkl()) || !head.getIs_newkl().equals(result.get("is_newkl"))) {
			head.setIs_newkl(result.get("is_newkl"));
			keys.add("is_newkl");
		}

		if (StringUtils.isEmpty(head.getIs_fml()) || !head.getIs_fml().equals(result.get("is_fml"))) {
			head.setIs_fml(result.get("is_fml"));
			keys.add("is_fml");
		}

		if (StringUtils.isEmpty(head.getIs_jc30()) || !head.getIs_jc30().equals(result.get("is_jc30")) ) {
			head.setIs_jc30(result.get("is_jc30"));
			keys.add("is_jc30");
		}

		return keys;
	}

	@Override
	public Set<String> beforeBillsubmit(ServiceSession session, BillAbstractHeadBean bill) {
		return checkBillBenifit((PopEventHeadBean) bill);
	}
	
	// Naive substring search that returns the start index of the first match, or -1 if there is
	// none. For example, "ab:c" with ":" gives 2. An empty query gives -1.
	private int getFirstMatchingIndex(String input, String query) {
        char[] inputChars = input.toCharArray();
        char[] queryChars = query.toCharArray();
        int inputLength = input.length();
        int queryLength = query.length();
        int inputIndex = 0;
        int queryIndex = 0;
        while (inputIndex < inputLength && queryIndex < queryLength) {
            if (inputChars[inputIndex] == queryChars[queryIndex]) {
                queryIndex++;
                inputIndex++;
            } else {
                // On a mismatch, the search restarts one character after where the current partial
                // match began.
                inputIndex = inputIndex - queryIndex + 1;
                queryIndex = 0;
            }
        }
        // For a one-character query, inputIndex - 1 and inputIndex - queryLength are the same
        // value.
        return queryIndex == queryLength ? (queryLength > 1 ? inputIndex - queryLength : inputIndex - 1) : -1;
    }
	
	@Override
	@Transactional(propagation = Propagation.REQUIRED)
	public ServiceResponse copy(ServiceSession session, JSONObject jsonparam) throws Exception {
		JSONArray returnarray = new JSONArray();
		ServiceResponse response =this.get(session, jsonparam);
		JSONObject data = (JSONObject) response.getData();
		String datas=data.toJSONString();
		// The text after the first colon, minus the final brace, is the value of the first
		// top-level key. For example, {"k":{"a":1}} gives {"a":1}. This expects the response data
		// to wrap the bill under a single key.
		int s=getFirstMatchingIndex(datas,  ":");
		String subst = datas.substring( s + 1,datas.length() - 1);
		String pass_tables=null;
		JSONObject json=JSON.parseObject(subst);
		JSONObject newjson = new JSONObject();
		JSONArray newJsonArray=null;
		// Identity, status, audit, cancel and inputer fields are removed so the copy is saved as a
		// new draft bill.
		json.remove("billno");	
		// For these three modules, billsgno is carried over to the copy.
		if(!MapUtils.getString(json,"billmoduleid","").equals("6002288")&& !MapUtils.getString(json,"billmoduleid","").equals("6002289")&& !MapUtils.getString(json,"billmoduleid","").equals("6002290")){
			json.remove("billsgno");	
		}
		json.remove("ph_key");	
		json.remove("billstatus");	
		json.remove("ph_timestamp");	
		json.remove("auditor");	
		json.remove("auditor_name");	
		json.remove("auditdate");	
		json.remove("canceler");	
		json.remove("canceler_name");	
		json.remove("canceldate");	
		// 录入人改为当前用户
		json.remove("inputer");
		json.remove("inputer_name");
		// 如果是券定义，那么需要重新生成活动编号
		if(json.containsKey("tid")) {
			json.remove("tid");
			String moduleid = json.getString("billmoduleid");
			String ruleid = null;
			if(moduleid.equals("6006002")) {
				// 满金赠券
				ruleid = "mztid";
			}else if(moduleid.equals("6006003")) {
				// 领劵
				ruleid = "lptid";
			}else if(moduleid.equals("6006004")) {
				// 折扣券
				ruleid = "zktid";
			}else if(moduleid.equals("6006005")) {
				// 满减券
				ruleid = "mjtid";
			}else if(moduleid.equals("6006006")) {
				// 购买商品送券
				ruleid = "gmtid";
			}else if(moduleid.equals("6006007")) {
				// 任意券
				ruleid = "qytid";
			}else if(moduleid.equals("6006008")) {
				// 提货券
				ruleid = "thtid";
			}else if(moduleid.equals("6006020")) {
				// 群辉券
				ruleid = "qbtid";
			}else if(moduleid.equals("6006009")) {
				// 团采券
				ruleid = "tctid";
			}else if(moduleid.equals("6003101")) {
				// 团采礼券晚明细
				pass_tables = "coupontdetail";
			}else if(moduleid.equals("6006020")) {
				// 群辉券晚明细
				pass_tables = "baccnttypedet";
			}
			if(ruleid!=null) {
				BillCommonServiceImpl billCommon = new BillCommonServiceImpl();
				String tid = billCommon.doApplyBillNo(session.getEnt_id(), ruleid, moduleid, null, null);
				json.put("tid", tid);
			}
			
		}
		json.put("inputer", session.getUser_code());
		json.put("inputer_name", "[" + session.getUser_code() + "]" + session.getUser_name());
		// 单据状态
		json.put("billstatus", "N");					
		Set<String> keySet = json.keySet();
		// Removing a key from the key set also drops that entry from json, so the table named in
		// pass_tables is not copied.
		if(!StringUtils.isEmpty(pass_tables)) keySet.remove(pass_tables);
		for (String key : keySet) {
			String detailjson=json.get(key).toString();
			// Any value whose text contains "[{" is treated as a detail array. Each row loses its
			// keys and end date, and cancelflag is reset to "N" when the row has one.
			if(detailjson.contains("[{")) {
				JSONArray jsonArray = JSON.parseArray(detailjson);
				newJsonArray=new JSONArray();
				for (int i = 0; i < jsonArray.size(); i++) {
	                JSONObject parseObject = JSON.parseObject(jsonArray.get(i).toString());
	                parseObject.remove("ph_key");
	                parseObject.remove("billno");
					parseObject.remove("ph_timestamp");
					parseObject.remove("newend_date");
					
					if(parseObject.containsKey("cancelflag")) {
						if(key.equals("popeventdetail")) {
							parseObject.put("cancelflag", "N");
						}else {
							parseObject.put("cancelflag", "N");
						}
					}
					newJsonArray.add(parseObject);
	            }
				// newjson starts empty and json keys are unique, so each key is put exactly once.
				if(!newjson.containsKey(key)) newjson.put(key, newJsonArray);
			}else {
				if(!newjson.containsKey(key)) newjson.put(key, json.get(key));
			}
		}
		PopEventHeadBean bean = StorageUtils.parseBeanObject(newjson, PopEventHeadBean.class);
		String idkey = this.getIdKey();
		Field fld = this.getIdField();
		// The copy gets a fresh unique id before insert, so it never takes the source bill's id.
		fld.set(bean, UniqueID.getUniqueID());
		bean.initInsertMember(session);
		JSONObject jsn = new JSONObject();
		jsn.put(idkey, this.doAdd(bean, idkey, getUniqueKeys()));
		String[] rtnfields = this.getReturnFields();
		
		// Only the fields listed in getReturnFields are read back from the saved bean and returned
		// with the id.
		if (!StringUtils.isEmpty(rtnfields)) {
			for (String rtnfield : rtnfields) {
				fld = bean.fetchDeclaredField(rtnfield);
				Object obj = fld.get(bean);
				jsn.put(rtnfield, obj);
			}
		}
		returnarray.add(jsn);
		return ServiceResponse.buildSuccess(returnarray);
	}
}
