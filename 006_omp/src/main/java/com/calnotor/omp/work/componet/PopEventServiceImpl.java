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
        FMybatisTemplate fso = (FMybatisTemplate) getStorageOperations(FMybatisTemplate.class);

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
						storage=(FStorageOperations) getStorageOperations();
						Criteria criteria=Criteria.where("ent_id").is(head.getEnt_id())
								.and("poprulebillno").is(zkqbillno);
						Query query=new Query(criteria);
						query.limit(1);
						// Any stored rule row with this rule bill number is taken. The add is
						// refused only if the event owning it is not cancelled ("C"), so rules of
						// cancelled events can be reused.
						PopEventRuleBean rule=storage.selectOne(query, PopEventRuleBean.class);
						if(rule!=null) {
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
			storage=(FMybatisTemplate) getStorageOperations(FMybatisTemplate.class);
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
			PopEventHeadBean bh=((PopEventServiceImpl)SpringBeanFactory.getBean("omp.work.event", PopEventServiceImpl.class)).doSearchOne(json, PopEventHeadBean.class);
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
			storage=(FMybatisTemplate) getStorageOperations(FMybatisTemplate.class);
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
}
