package com.calnotor.omp.work.componet;

import com.alibaba.fastjson.JSONObject;
import com.calnotor.ocp.common.billservice.BillCommonServiceImpl;
import com.calnotor.ocp.common.billservice.BillOperLogService;
import com.calnotor.ocp.common.entity.AbstractEntityBean;
import com.calnotor.ocp.common.entity.ServiceResponse;
import com.calnotor.ocp.common.entity.ServiceSession;
import com.calnotor.ocp.common.exception.ServiceException;
import com.calnotor.omd.storage.FStorageOperations;
import com.calnotor.omp.work.entity.event.PopEventHeadBean;
import com.calnotor.omp.work.entity.event.PopEventRuleBean;
import com.calnotor.omp.work.entity.event.PopGoldHeadBean;
import com.calnotor.omp.work.service.PopGoldService;
import java.text.SimpleDateFormat;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.StringUtils;

@Component("omp.work.goldpro")
public class PopGoldServiceImpl extends BillCommonServiceImpl<PopGoldHeadBean> implements PopGoldService{

	@Autowired
	private BillOperLogService operlog;
	
	@Override
	public	BillOperLogService getOperlog() {
		return operlog;
	}

	public void setOperlog(BillOperLogService operlog) {
		this.operlog = operlog;
	}
	
	private String HYJ = null;
	
	public String getHYJ() {
		return HYJ;
	}

	public void setHYJ(String hYJ) {
		HYJ = hYJ;
	}


	@Override
	public ServiceResponse search(ServiceSession session, JSONObject jsonparam) throws Exception {
		return super.search(session, jsonparam);
	}


	/**
	 * SimpleDateFormat is not thread-safe and this instance is shared by every call on the bean.
	 */
	SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");

	/**
	 * Sets the rule module id of an event head and rejects a stamp rule (module 6001203)
	 * that is already used by another event which is not cancelled.
	 */
	@Override
	@Transactional(propagation = Propagation.REQUIRED)
	public long doAdd(AbstractEntityBean bean, String id, String... uniques) throws Exception {
		if(bean instanceof PopEventHeadBean) {
			PopEventHeadBean head=(PopEventHeadBean) bean;
			// A head with exactly one rule takes that rule's module id; with none or several it
			// falls back to the bill module id.
			if(head.getPopeventruledet()!=null&&head.getPopeventruledet().size()==1) {
				head.setRulemoduleid(head.getPopeventruledet().get(0).getPoprulemoduleid());
			}else {
				head.setRulemoduleid(head.getBillmoduleid());
			}
			if(head.getPopeventruledet()!=null&&head.getPopeventruledet().size()>0) {
				String zkqbillno=null;
				for(PopEventRuleBean rule:head.getPopeventruledet()) {
					if("6001203".equalsIgnoreCase(rule.getPoprulemoduleid())) {
						zkqbillno=rule.getPoprulebillno();
						break;
					}
				}
				// A null or empty bill number on the 6001203 rule skips the duplicate check.
				if(!StringUtils.isEmpty(zkqbillno)) {
					FStorageOperations storage=null;
					try {
						storage = getStorageOperations();
						// Only the first rule with module 6001203 is checked; any later one in the
						// same list is not.
						Criteria criteria = Criteria.where("ent_id").is(head.getEnt_id()).and("poprulebillno").is(zkqbillno);
						Query query=new Query(criteria);
						query.limit(1);
						// Takes one rule row already stored with this bill number, so a match may
						// belong to any event, including this one if it was saved before.
						PopEventRuleBean rule=storage.selectOne(query,PopEventRuleBean.class);
						if(rule!=null) {
							// Events with status "C" are skipped, so a stamp rule from a cancelled
							// event can be reused.
							criteria=Criteria.where("ent_id").is(rule.getEnt_id()).and("billno").is(rule.getBillno()).and("billstatus").ne("C");
							query=new Query(criteria);
							PopEventHeadBean evthead=storage.selectOne(query,PopEventHeadBean.class);
							if(evthead!=null) {
								// Thrown before super.doAdd, so the head is never saved when the
								// rule is taken.
								throw new ServiceException("10000", "[{0}]印花规则已被[{1}]活动使用,不能再使用!", new Object[] {zkqbillno,evthead.getBillno()});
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
	

}
