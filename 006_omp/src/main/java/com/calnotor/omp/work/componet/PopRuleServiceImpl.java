/*
 * Services rule bills. Cancelling is refused once a topic rule refers to the bill. Auditing a bill
 * of module 6001203 gives its gift rows coupon numbers and, when the rule names an account type,
 * opens one coupon account per number. search sends modules whose id does not contain 6001 to a
 * search over event heads. getMaxGiftInfo adds up the largest gift value an amount allows, level
 * by level, and getGiftList returns gift rows for given bills. Storage handles opened in cancel,
 * audit and getGiftList are destroyed in finally blocks, even when a step throws.
 */
package com.calnotor.omp.work.componet;

import com.alibaba.fastjson.JSONObject;
import com.calnotor.ocp.common.billservice.BillAbstractHeadBean;
import com.calnotor.ocp.common.billservice.BillCommonServiceImpl;
import com.calnotor.ocp.common.entity.ServiceResponse;
import com.calnotor.ocp.common.entity.ServiceSession;
import com.calnotor.ocp.common.exception.ServiceException;
import com.calnotor.ocp.common.util.SpringBeanFactory;
import com.calnotor.omd.storage.FMybatisTemplate;
import com.calnotor.omd.storage.FStorageOperations;
import com.calnotor.omp.work.entity.event.PopEventHeadBean;
import com.calnotor.omp.work.entity.rule.PopRuleGiftBean;
import com.calnotor.omp.work.entity.rule.PopRuleHeadBean;
import com.calnotor.omp.work.entity.topic.TopicRuleBean;
import com.calnotor.omp.work.service.PopRuleService;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.mybatis.spring.SqlSessionTemplate;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.data.mongodb.core.query.Update;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.StringUtils;

@Component(value = "omp.work.rule")
public class PopRuleServiceImpl extends BillCommonServiceImpl<PopRuleHeadBean> implements PopRuleService {
	
	@Override
    @Transactional(propagation = Propagation.REQUIRED)
    public Object doBillCancel(BillAbstractHeadBean bill, ServiceSession session, boolean force) throws Exception {
		
		// The inherited cancel runs first; the usage check afterwards refuses by throwing, so the
		// caller gets the error instead of canceldata.
		Object canceldata=super.doBillCancel(bill, session, force);
		FStorageOperations storage=null;
		try {
			
			storage = this.getStorageOperations();
			Criteria criteria = Criteria.where("ent_id").is(bill.getEnt_id()).and("poprulebillno").is(bill.getBillno());
			Query query=new Query(criteria);
			// One matching topic rule is enough to refuse, and its billno fills the message.
			query.limit(1);
			
			TopicRuleBean topicrule=storage.selectOne(query, TopicRuleBean.class);
			
			if(topicrule!=null)
				throw new ServiceException("10000","[{0}]规则已被[{1}]档期使用,不能取消!",new Object[]{bill.getBillno(),topicrule.getBillno()});
			
		}finally
		{
			if(storage!=null)
			{
				storage.destroy();
			}
		}
		
		return canceldata;
    }
	
	@Override
    @Transactional(propagation = Propagation.REQUIRED)
	public Object doBillAudit(BillAbstractHeadBean bill, ServiceSession session, boolean force)
			throws Exception {
		
		Object auditdata=super.doBillAudit(bill, session, force);
		
		// Only module 6001203 gets coupon numbers; every other module returns the inherited audit
		// result unchanged.
		if(!"6001203".equals(bill.getBillmoduleid()))
			return auditdata;
		
		FStorageOperations storage = null;
		try {
			
			storage = this.getStorageOperations();

			Criteria criteria = Criteria.where("ent_id").is(bill.getEnt_id()).and("billno").is(bill.getBillno());
			Query query = new Query(criteria);

			List<PopRuleGiftBean> zplist = (List) storage.select(query, PopRuleGiftBean.class);

			if (zplist != null && zplist.size() > 0) {
				
				criteria = Criteria.where("ent_id").is(bill.getEnt_id()).and("billno").is(bill.getBillno());
				query = new Query(criteria);
				PopRuleHeadBean head = storage.selectOne(query, PopRuleHeadBean.class);

				// With zkqissame "Y", all gifts share one number. Otherwise each gift gets its
				// own. For three gift rows, "Y" requests one number and writes it to all three;
				// any other value requests three and gives row i the number list.get(i).
				boolean issame = "Y".equalsIgnoreCase(head.getZkqissame());

				int num = issame ? 1 : zplist.size();
				
				// Numbers come in one batch from the "bill.common" service under the "signid" key,
				// for this bill's module.
				@SuppressWarnings("rawtypes")
				List<String> list = SpringBeanFactory.getBean("bill.common", BillCommonServiceImpl.class)
						.doApplyBillNoBatch(bill.getEnt_id(), "signid", bill.getBillmoduleid(), null, null, num);

				for (int i = 0; i < zplist.size(); i++) {
					
					criteria = Criteria.where("ent_id").is(bill.getEnt_id()).and("ph_key").is(zplist.get(i).getPh_key());
					query = new Query(criteria);
					
					Update upt = new Update();
					upt.set("zkqno", issame ? list.get(0) : list.get(i));
					storage.update(query, upt, PopRuleGiftBean.class);
				}

				// Accounts are opened only when the head names a zkqtype; there is one account per
				// requested number, so just one when numbers are shared.
				if (!StringUtils.isEmpty(head.getZkqtype())) {
					createAccountCoupon(storage, head, list);
				}
				
			}
		} finally {
			if (storage != null) {
				storage.destroy();
			}
		}
		
		return auditdata;
	}
	
	@SuppressWarnings({ "unchecked", "rawtypes" })
	protected void createAccountCoupon(FStorageOperations storage, PopRuleHeadBean head, List<String> list) throws Exception
	{
		// The account type row is read from accnt_type by tid equal to the rule's zkqtype; if no
		// row is found, nothing is inserted.
		Criteria criteria = Criteria.where("ent_id").is(head.getEnt_id()).and("tid").is(head.getZkqtype());
		Query query = new Query(criteria);
		Map<String,Object> accnttype = storage.selectOne(query, "accnt_type");
		
		if(accnttype==null)
		{
			throw new ServiceException("10000", "[{0}]账户类型不存在!", new Object[]{head.getZkqtype()});
		}
		
		Map<String, Object> map=new HashMap<String, Object>();
		for(String zkqno:list)
		{
	        // The map is cleared and refilled with the same keys on each pass, so values of the
	        // previous number do not carry over.
	        map.clear();
	        
	        map.put("ent_id", head.getEnt_id());
	        map.put("group_id", accnttype.get("group_id"));
	        map.put("type_id", head.getZkqtype());
	        // The coupon number serves as both account number and batch id.
	        map.put("accnt_no", zkqno);
	        map.put("batch_id", zkqno);
	        
	        map.put("billno", head.getBillno());
	        map.put("billmoduleid", head.getBillmoduleid());
	        
	        map.put("media", accnttype.get("media"));
	        // Column names differ between the tables: face_val is stored as face_value and
	        // validity_mode as date_mode.
	        map.put("face_value", accnttype.get("face_val"));
	        map.put("face_mode", accnttype.get("face_mode"));
	        
	        map.put("date_mode", accnttype.get("validity_mode"));
	        map.put("expire_mode", accnttype.get("expire_mode"));
	        
	        map.put("coupon_usage", "0203");
	        map.put("memo", head.getRulememo());
	        
	        storage.insert(map, "accnt_coupon");
		}
	}
	
	/**
	 * Billmoduleids containing "6001", or none, go to the default search; all others are searched as
	 * PopEventHeadBean rows.
	 */
	@Override
	public ServiceResponse search(ServiceSession session, JSONObject jsonparam)
			throws Exception {
		
		// indexOf matches 6001 anywhere in the id, so both "6001203" and "16001" go to the
		// inherited search.
		if (StringUtils.isEmpty(jsonparam.get("billmoduleid")) || jsonparam.getString("billmoduleid").indexOf("6001") != -1)
		{
			return super.search(session, jsonparam);
		}

		try {
			
			if (session == null) {
				return ServiceResponse.buildFailure(session, "50001");
			}

			if (StringUtils.isEmpty(jsonparam)) {
				return ServiceResponse.buildFailure(session, "50003");
			}
			
			// Replaces any ent_id the caller sent with the session's enterprise, converted to
			// Long.
			jsonparam.put("ent_id", Long.valueOf(session.getEnt_id()));

			StringBuffer total = new StringBuffer();
			List<?> list=null;
			
			// Without "fields", whole event head beans are returned; with "fields", the rows come
			// back as maps.
			if (StringUtils.isEmpty(jsonparam.get("fields")))
			{
				list = this.doSearch(jsonparam, PopEventHeadBean.class, total);
			} else {
				
				list = this.doSearchForMap(jsonparam, PopEventHeadBean.class, total);
			}

			JSONObject respdata = new JSONObject();
			// doSearch fills total with the row count as digits, which is parsed to a Long here.
			respdata.put("total_results", Long.valueOf(Long.parseLong(total.toString())));
			respdata.put(getBeanTable(), list);
			return ServiceResponse.buildSuccess(respdata);
			
		} catch (ServiceException ex) {
			super.getLogger().error(ex.getMessage(), ex);
			return ServiceResponse.buildFailure(session, ex.getErrorCode(), ex.getMessage(), ex.getErrorArgs());
		}
	}

	public ServiceResponse getMaxGiftInfo(ServiceSession session, JSONObject jsonparam) throws Exception {
		if (session == null) {
			return ServiceResponse.buildFailure(session, "50001");
		}
		if (StringUtils.isEmpty(jsonparam)) {
			return ServiceResponse.buildFailure(session, "50003");
		}

		List<Map<String, Object>> list = null; 
		JSONObject respdata = new JSONObject();

		// A missing maxamount reads as 0.0, so no level qualifies and allowje stays 0.
		double maxamt = jsonparam.getDoubleValue("maxamount");

		Map<String, Object> paramap = new HashMap<String, Object>();
		paramap.put("ent_id", session.getEnt_id());
		if (!StringUtils.isEmpty(jsonparam.get("bills"))) {
			paramap.put("bills", jsonparam.get("bills"));
		}
		if (!StringUtils.isEmpty(jsonparam.get("maxamount"))) {
			paramap.put("maxamount", jsonparam.get("maxamount"));
		}

		SqlSessionTemplate db = this.getStorageOperations(FMybatisTemplate.class).getSqlSessionTemplate();
		// Each condition row carries rowno, rulecondition and billno. The casts below need
		// rulecondition, price and zsnum to come back as Strings holding numbers.
		list = db.selectList("bill.work.select_conditionlist", paramap);
		if (list.size() > 0) {
			int num = 0,zlcount=0;
			double abandon = maxamt, price = 0.0, zlje = 0.0;
			double cond = 0.0,temp=0.0,allowje=0.0;
			Object rowno=null;
			List<Map<String, Object>> maxlevel = null;
			// spend the remaining amount level by level and sum up the allowed gift value
			for(int i=0;i<list.size();i++) {
				rowno = list.get(i).get("rowno");
				cond = Double.parseDouble((String) list.get(i).get("rulecondition"));
				paramap.put("rowno", rowno);
				// Every level is looked up against its own row's billno.
				paramap.put("billno", list.get(i).get("billno"));
				// Levels whose condition exceeds the remaining amount are skipped, so a later,
				// smaller level can still use what is left.
				if (abandon - cond < 0) {
					continue;
				}
				else {
					// The first row of select_maxzldet, queried with this level's rowno and
					// billno, gives the gift price and count; a level without rows is skipped.
					maxlevel = db.selectList("bill.work.select_maxzldet", paramap);
					if (maxlevel == null || maxlevel.isEmpty()) {
						continue;
					}
					price = Double.parseDouble((String) maxlevel.get(0).get("price"));
					num = Integer.parseInt((String) maxlevel.get(0).get("zsnum"));
					zlje = price * num;
				    // For maxamount 250: a level with condition 100 and gift 5 × 2 = 10 fits
				    // twice, adds 20 and leaves 50. A next level with condition 30 fits once, adds
				    // its gift value and leaves 20.
				    zlcount = (int) (abandon/cond);
				    temp = zlcount*zlje;
				    allowje+=temp;
				    abandon-=cond*zlcount;
				}
			}
			respdata.put("maxallowzpje", allowje);
			// maxrowno is the rowno of the first condition row, whichever levels contributed.
			respdata.put("maxrowno", list.get(0).get("rowno"));
		}
		// total_results and zplist are set even when no condition row was found; maxallowzpje is
		// then absent.
		respdata.put("total_results", list.size());
		respdata.put("zplist", list);
		return ServiceResponse.buildSuccess(respdata);
	}

	@Override
	public ServiceResponse getGiftList(ServiceSession session, JSONObject jsonparam) throws Exception {
		if (session == null) {
			return ServiceResponse.buildFailure(session, "50001");
		}
		if (StringUtils.isEmpty(jsonparam)) {
			return ServiceResponse.buildFailure(session, "50003");
		}
		// billno is required and is passed to the statement under the key "billlist"; maxrowno is
		// optional.
		if (StringUtils.isEmpty(jsonparam.get("billno"))) {
			return ServiceResponse.buildFailure(session, "50000", "{0} {1} is empty", new Object[] { "", "billno" });
		}

		FMybatisTemplate storage = null;
		SqlSessionTemplate db = this.getStorageOperations(FMybatisTemplate.class).getSqlSessionTemplate();
		List<Map<String, Object>> list = null;
		JSONObject respdata = new JSONObject();
		Map<String, Object> paramap = new HashMap<String, Object>();
		paramap.put("ent_id", session.getEnt_id());
		if (!StringUtils.isEmpty(jsonparam.get("billno"))) {
			paramap.put("billlist", jsonparam.get("billno"));
		}
		if (!StringUtils.isEmpty(jsonparam.get("maxrowno"))) {
			paramap.put("maxrowno", jsonparam.get("maxrowno"));
		}

		try {
			// The handle opened here is destroyed in the finally block once the query on db has
			// finished or thrown.
			storage = (FMybatisTemplate) this.getStorageOperations();
			list = db.selectList("bill.work.select_zplist", paramap);
			
			respdata.put("total_results", list.size());
			respdata.put("zplist", list);
		} finally {
			if (storage != null) {
				storage.destroy();
			}
		}
		return ServiceResponse.buildSuccess(respdata);
	}
}
