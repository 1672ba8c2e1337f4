package com.calnotor.omp.work.componet;
import com.alibaba.fastjson.JSONObject;
import com.calnotor.ocp.common.billservice.BillAbstractHeadBean;
import com.calnotor.ocp.common.billservice.BillCommonServiceImpl;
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
import com.calnotor.omp.work.entity.common.BillChannelBean;
import com.calnotor.omp.work.entity.common.BillMktBean;
import com.calnotor.omp.work.entity.event.PopEventCustBean;
import com.calnotor.omp.work.entity.event.PopEventDateBean;
import com.calnotor.omp.work.entity.event.PopEventDetailBean;
import com.calnotor.omp.work.entity.event.PopEventHeadBean;
import com.calnotor.omp.work.entity.event.PopEventPayBean;
import com.calnotor.omp.work.entity.event.PopEventRuleBean;
import com.calnotor.omp.work.entity.event.PopEventZkqDetailBean;
import com.calnotor.omp.work.entity.event.PopGoldHeadBean;
import com.calnotor.omp.work.service.PopGoldService;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.jdbc.datasource.DataSourceTransactionManager;
import org.springframework.stereotype.Component;
import org.springframework.transaction.TransactionDefinition;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.transaction.support.DefaultTransactionDefinition;
import org.springframework.util.StringUtils;

@Component("omp.work.goldpro")
public class PopGoldServiceImpl extends BillCommonServiceImpl<PopGoldHeadBean> implements PopGoldService {

	private String HYJ = null;  //判断是否有会员价

	//判断当前单据是否有会员活动
	public Boolean IsHyj(Long ent_id,String billno) throws Exception{
		Boolean ishyj = false;
		// HYJ starts as null and nothing shown assigns it, so this call throws a
		// NullPointerException unless HYJ is set first. Any value other than "Y" returns false at
		// once without a lookup.
		if(!HYJ.equals("Y")) {
			return ishyj;
		}
		JSONObject json = new JSONObject();
		json.put("ent_id", ent_id);
		json.put("billno", billno);
		// The head is looked up through the "omp.work.event" bean by ent_id and billno. A null
		// result means no member activity.
		PopEventHeadBean eventhead = ((PopGoldServiceImpl) SpringBeanFactory.getBean("omp.work.event",PopGoldServiceImpl.class)).doSearchOne(json, PopEventHeadBean.class);
		if(eventhead != null) {
			// Only heads with custtype "ALL" are checked. A missing custtype throws here, and any
			// other type returns false even when its details carry member prices.
			if(eventhead.getCusttype().equals("ALL")) { //所有会员享受
				List<PopEventDetailBean> eventdetail = eventhead.getPopeventdetail(); 
				for(int i = 0 ; i < eventdetail.size() ; i++) {  //循环判断当前活动单中是否存在会员价不为0且与促销价不同的商品
					PopEventDetailBean eventdetail_row = eventdetail.get(i);
					if(eventdetail_row.getPopsetmodel().equals("1")) {
						// Boxed or double getters are compared with != here, not by value; a
						// detail row counts as having a member price only when its hyj is non-zero
						// and differs from disprice under that comparison.
						if(eventdetail_row.getHyj() != eventdetail_row.getDisprice() && eventdetail_row.getHyj() != 0.0) {  
							ishyj = true;
							return ishyj;
						}
					}
				}
			}
		}
		return ishyj;
	}
	
	//生成大众活动
	public PopEventHeadBean genHYJbill(BillAbstractHeadBean bill, ServiceSession session) throws Exception {
		PopEventHeadBean eventhead = new PopEventHeadBean();
		JSONObject json = new JSONObject();
		json.put("ent_id", bill.getEnt_id());
		json.put("billno", bill.getBillno());
		// The search result replaces the empty head made above. If no head matches ent_id and
		// billno, the calls below throw a NullPointerException.
		eventhead = ((PopGoldServiceImpl) SpringBeanFactory.getBean("omp.work.event",PopGoldServiceImpl.class)).doSearchOne(json, PopEventHeadBean.class);
		// The copy gets level "97" and a fresh ph_key, so it is stored as a separate activity from
		// the source bill.
		eventhead.setPoplevel("97");
		List<Long> ids = UniqueID.getUniqueIDArray(1);	
		eventhead.setPh_key(ids.get(0));
		// "ALL" becomes "HALL" on the head and on each customer row, so the copy applies to
		// members only. Other customer types are left unchanged.
		if(eventhead.getCusttype().equals("ALL")){
			eventhead.setCusttype("HALL");
		}
		for(int i = 0 ; i < eventhead.getPopeventdetail().size() ; i++) {
			if(eventhead.getPopeventdetail().get(i).getPopsetmodel().equals("1")) {
				// This uses the same row test as IsHyj, so the rows repriced here are those that
				// made IsHyj return true. disprice takes the member price.
				if(eventhead.getPopeventdetail().get(i).getHyj() != eventhead.getPopeventdetail().get(i).getDisprice() && eventhead.getPopeventdetail().get(i).getHyj() != 0.0) {
					eventhead.getPopeventdetail().get(i).setDisprice(eventhead.getPopeventdetail().get(i).getHyj());
				}
			}
		}
		for(int i = 0 ; i < eventhead.getPopeventcustdet().size() ; i++) {
			// Each customer row is given the source bill number even though the head gets a new
			// ph_key.
			eventhead.getPopeventcustdet().get(i).setBillno(bill.getBillno());
			if(eventhead.getPopeventcustdet().get(i).getCusttype().equals("ALL")){
				eventhead.getPopeventcustdet().get(i).setCusttype("HALL");
			}
		}
		return eventhead;
	}
	
	//删除创建的大众活动
	public void delHYJbill(String billno,Long ent_id) throws Exception {
		DataSourceTransactionManager tran = (DataSourceTransactionManager) SpringBeanFactory.getBean("transactionManager", DataSourceTransactionManager.class);
        DefaultTransactionDefinition def = new DefaultTransactionDefinition();
        // REQUIRES_NEW runs the delete in its own transaction, so the caller's transaction is
        // suspended and does not decide whether it commits. Once committed, a later caller
        // rollback does not restore the deleted rows.
        def.setPropagationBehavior(TransactionDefinition.PROPAGATION_REQUIRES_NEW);
        TransactionStatus status = (TransactionStatus) tran.getTransaction(def);
        try {
            FMybatisTemplate storage = null ;
            storage = (FMybatisTemplate) this.getStorageOperations();
            // A single billno and ent_id query clears the head, detail, rule, pay, customer, date,
            // market, channel and zkq detail tables. Any table left out would keep orphan rows for
            // the bill.
            Criteria criteria = Criteria.where("billno").is(billno).and("ent_id").is(ent_id);
            Query query = new Query(criteria);
            storage.delete(query, PopEventHeadBean.class);
            storage.delete(query, PopEventDetailBean.class);
            storage.delete(query, PopEventRuleBean.class);
            storage.delete(query, PopEventPayBean.class);
            storage.delete(query, PopEventCustBean.class);
            storage.delete(query, PopEventDateBean.class);
            storage.delete(query, BillMktBean.class);
            storage.delete(query, BillChannelBean.class);
            storage.delete(query, PopEventZkqDetailBean.class);
            tran.commit(status);
        }catch (Exception e)  {
        	// Rolls back all nine deletes together and rethrows, so a partial delete is never
        	// committed.
        	tran.rollback(status);
        	throw e ;
        }
	}
	
	/*
	 * 根据pop_event_head表中的zkqtype在accnt_type中的配置信息，批量生成账户券
	 */
	@Transactional(propagation = Propagation.REQUIRED)
	protected void createAccountCoupon(FStorageOperations storage, PopEventHeadBean head, List<String> list) throws Exception {
		Criteria criteria = Criteria.where("ent_id").is(head.getEnt_id()).and("tid").is(head.getZkqtype());
		Query query = new Query(criteria);
		Map<String, Object> accnttype = storage.selectOne(query, "accnt_type");

		// Fails before any insert when zkqtype has no accnt_type row for this ent_id.
		if (accnttype == null) {
			throw new ServiceException("10000", "[{0}]账户类型不存在!", new Object[] { head.getZkqtype() });
		}
		Map<String, Object> map = new HashMap<>();
		for (String zkqno : list) {
			// One map is reused for every coupon, so it is cleared and fully refilled before each
			// insert.
			map.clear();
			map.put("ent_id", head.getEnt_id());
			map.put("group_id", accnttype.get("group_id"));
			map.put("type_id", head.getZkqtype());
			map.put("accnt_no", zkqno);
			// accnt_no and batch_id are both the coupon number. Every coupon takes its validity
			// from the head sdate and edate, and act_before is also edate.
			map.put("batch_id", zkqno);
			map.put("billno", head.getBillno());
			map.put("billmoduleid", head.getBillmoduleid());
			map.put("media", accnttype.get("media"));
			map.put("face_value", accnttype.get("face_val"));
			map.put("face_mode", accnttype.get("face_mode"));
			map.put("date_mode", accnttype.get("validity_mode"));
			map.put("expire_mode", accnttype.get("expire_mode"));
			map.put("coupon_usage", "0203");
			map.put("memo", head.getMemo());
			map.put("eff_date", head.getSdate());
			map.put("exp_date", head.getEdate());
			map.put("act_before", head.getEdate());
			storage.insert(map, "accnt_coupon");
		}
	}
	
	@Override
	@Transactional(propagation = Propagation.REQUIRED)
	public Object doBillCancel(BillAbstractHeadBean bill, ServiceSession session, boolean force) throws Exception {
		// The base cancel runs first. The model cancel and coupon archiving then run in the same
		// REQUIRED transaction, so an exception below rolls back the base cancel too.
		Object canceldata = super.doBillCancel(bill, session, force);
		FStorageOperations storage = null;
		try {
			PopEventConvertModel model = PopEventConvertModel.createConvertModel(bill.getBillmoduleid());
			model.doCancelModel(bill.getEnt_id(), bill.getBillno());
			storage = this.getStorageOperations();

			// 如果存在账户券，删除生成的账户券并转入归档表
			Criteria criteria = Criteria.where("ent_id").is(bill.getEnt_id()).and("billno").is(bill.getBillno()).and("billmoduleid").in(new Object[] {"6002201","6002206","6002208"});
			Query query = new Query(criteria);
			PopEventHeadBean head = (PopEventHeadBean) storage.selectOne(query, PopEventHeadBean.class);
			if (head != null && !StringUtils.isEmpty(head.getZkqtype())) {
				criteria = Criteria.where("ent_id").is(head.getEnt_id()).and("billno").is(head.getBillno()).and("type_id").is(head.getZkqtype());
				query = new Query(criteria);
				List<Map<String, Object>> list = storage.select(query, "accnt_coupon");
				if (list != null && list.size() > 0) {
					// Rows are read before deletion so they can be copied to accnt_coupon_arc,
					// each stamped with the same arc_date.
					storage.delete(query, "accnt_coupon");
					Date dt = new java.util.Date();
					for (Map<String, Object> map : list) {
						map.put("arc_date", dt);
						storage.insert(map, "accnt_coupon_arc");
					}
				}
			}
		} catch (Exception ex) {
			throw new ServiceException("10000", "[{0}]单据取消模型数据异常:{1}",
					new Object[] { bill.getBillno(), Utils.getLastExceptionMessage(ex) });
		} finally {
			// Storage is released on success and on failure, and only if it was obtained.
			if (storage != null)
				storage.destroy();
		}
		return canceldata;
	}
	
	@Transactional(propagation = Propagation.REQUIRED)
	@Override
	public ServiceResponse partcancel(ServiceSession session, JSONObject jsonparam) throws Exception {
		if(session == null) {
			return ServiceResponse.buildFailure(session, "50001");
		}
		// Rejects a null or empty parameter before billno is checked. An empty billno returns
		// 50000 without touching storage.
		if(StringUtils.isEmpty(jsonparam)) {
			return ServiceResponse.buildFailure(session, "50003");
		}
		if(StringUtils.isEmpty(jsonparam.get("billno"))) {
			return ServiceResponse.buildFailure(session, "50000", "{0} {1} is empty", new Object[] { "", "billno" });
		}
		PopEventHeadBean bean = (PopEventHeadBean) StorageUtils.parseBeanObject(jsonparam, PopEventHeadBean.class);
		bean.initUpdateMember(session);
		doPartCancel(bean,session);
		JSONObject json = new JSONObject();
		json.put("msg", "["+jsonparam.get("billno")+"] 单据取消成功!");
		return ServiceResponse.buildSuccess(json);
	}
}
