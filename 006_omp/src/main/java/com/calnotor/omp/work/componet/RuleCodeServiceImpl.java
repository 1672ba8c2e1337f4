/*
 * Keeps rule-code bills in step with account types held by a remote service under group "05". When
 * a bill with rule type "1" is audited, the remote service is asked to create an account type
 * whose tid is the rule id. When such a bill is cancelled, the remote service is asked to cancel
 * that same tid. checkrulecode rejects a rule id already used by another non-cancelled bill of the
 * same enterprise. It then calls doCheckAccnttype, which rejects the id if the remote account type
 * with that tid belongs to a different bill.
 */
package com.calnotor.omp.work.componet;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.calnotor.ocp.common.billservice.BillAbstractHeadBean;
import com.calnotor.ocp.common.billservice.BillCommonServiceImpl;
import com.calnotor.ocp.common.entity.ServiceResponse;
import com.calnotor.ocp.common.entity.ServiceSession;
import com.calnotor.ocp.common.exception.ServiceException;
import com.calnotor.ocp.common.util.RestClientUtils;
import com.calnotor.omd.storage.FStorageOperations;
import com.calnotor.omp.work.entity.common.RuleCodeBean;
import com.calnotor.omp.work.service.RuleCodeService;

import java.util.HashMap;
import java.util.Map;

import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.StringUtils;

/*
 * 规则码信息
 */
@Component("omp.work.rulecode")
public class RuleCodeServiceImpl extends BillCommonServiceImpl<RuleCodeBean> implements RuleCodeService {

	/*
	 * 作废单据，规则类型为1时同时作废对应的账号类别
	 */
	@Override
	@Transactional(propagation = Propagation.REQUIRED)
	public Object doBillCancel(BillAbstractHeadBean bill, ServiceSession session, boolean force) throws Exception {
		// The base cancel runs first. The rule is then looked up by enterprise id and bill number,
		// so its rule type and rule id come from that search result.
		Object canceldata=super.doBillCancel(bill,session,force);
		FStorageOperations storage = null;
		try {
			storage = getStorageOperations();
			JSONObject json = new JSONObject();
			json.put("ent_id", bill.getEnt_id());
			json.put("billno", bill.getBillno());
			RuleCodeBean rule = doSearchOne(json, getBeanClass());
			// Only rule type "1" has a linked account type. The cancel call identifies it by tid
			// equal to the rule id within group "05", the same pair the audit uses to create it.
			if (rule.getRuletype().equals("1")) {
				JSONObject param = new JSONObject();
				param.put("tid", rule.getRuleid());
				param.put("group_id", "05");
				String paramstr = JSON.toJSONString(param);
				RestClientUtils.getRestUtils().sendRequest(session, "calnotor.ocm.accnttype.cancel", paramstr);
			}
		} finally {
			// The storage handle is released in finally, so it is freed whether the lookup or the
			// remote call succeeds or throws.
			if (storage != null) {
				storage.destroy();
			}
		}
		return canceldata;
	}

	/** 
	* @describe 验证规则编码是否已经存在
	* @param ent_id
	* @param tid
	* @param group_id
	* @param billno
	*/ 
	public void doCheckAccnttype(long ent_id, String tid, String group_id, String billno) throws Exception {
		JSONObject json = new JSONObject();
		json.put("tid", tid);
		json.put("group_id", group_id);
		json.put("fields", "billno");
		String param = JSON.toJSONString(json);
		ServiceResponse response = null;
		// The request goes out under a new session that holds only the given enterprise id.
		ServiceSession session = new ServiceSession();
		session.setEnt_id(ent_id);
		response = RestClientUtils.getRestUtils().sendRequest(session, "calnotor.ocm.accnttype.get", param);
		JSONObject rtn = (JSONObject) response.getData();
		// No accnt_type in the reply means the code is free. If one exists, the check passes only
		// when its billno equals ours. For example, re-checking bill B1 against an account type
		// saved by B1 passes, while one saved by B2 throws error 10000.
		if (rtn.get("accnt_type") != null) {
			JSONObject accnttype = (JSONObject) rtn.get("accnt_type");
			String rtnbillno = accnttype.getString("billno");
			if (!billno.equals(rtnbillno)) {
				throw new ServiceException("10000", "[{0}]编码已经存在", tid);
			}
		}
	}

	/*
	 * 审核的时候，让账号类别也自动新增
	 * 
	 * @see com.calnotor.ocp.common.billservice.BillCommonServiceImpl#doBillAudit(com.
	 * calnotor.ocp.common.billservice.BillAbstractHeadBean,
	 * com.calnotor.ocp.common.entity.ServiceSession, boolean)
	 */
	@Override
	@Transactional(propagation = Propagation.REQUIRED)
	public Object doBillAudit(BillAbstractHeadBean bill, ServiceSession session, boolean force) throws Exception {
		// A non-null result from the base audit is returned at once, so the account type is
		// created only when the base audit returns null.
		Object auditdata = super.doBillAudit(bill, session, force);
		if (auditdata != null) {
			return auditdata;
		}
		JSONObject json = new JSONObject();
		json.put("ent_id", bill.getEnt_id());
		json.put("billno", bill.getBillno());
		RuleCodeBean rule = doSearchOne(json, getBeanClass());
		// For rule type "1", the account type is built from fixed defaults (group "05", parent
		// "0501", status "Y") plus the rule's id, name, description and validity dates. The rule
		// name and description are reused as the simple usage texts.
		if (rule.getRuletype().equals("1")) {
			Map<String,Object> map = new HashMap<String,Object>();
			map.put("face_mode", "2");
			map.put("expire_mode", "1");
			map.put("usescope", "5");
			map.put("face_val ", "0");
			map.put("validity_mode", "1");
			map.put("media", "1");
			map.put("group_id", "05");
			map.put("pid", "0501");
			map.put("status", "Y");
			map.put("ent_id", rule.getEnt_id());
			map.put("billno", rule.getBillno());
			map.put("tid", rule.getRuleid());
			map.put("name", rule.getRulename());
			map.put("qtname", rule.getRuledesc());
			map.put("validity_sdate", rule.getSdate());
			map.put("validity_edate", rule.getEdate());
			map.put("usertype", "99");
			map.put("simple_usage_desc", rule.getRulename());
			map.put("simple_usage_rule", rule.getRuledesc());
			String param = JSON.toJSONString(map);
			RestClientUtils.getRestUtils().sendRequest(session, "calnotor.ocm.accnttype.create", param);
		}
		return auditdata;
	}

    /*
     * 查重规则码是否存在，需要规则编码，单号可选
     */
    @Override
    public ServiceResponse checkrulecode(ServiceSession session, JSONObject jsonparam) throws Exception {
        if (session == null) {
            return ServiceResponse.buildFailure(session, "50001");
        } else if (StringUtils.isEmpty(jsonparam)) {
            return ServiceResponse.buildFailure(session, "50003");
        } else if (StringUtils.isEmpty(jsonparam.get("ruleid"))) {
            return ServiceResponse.buildFailure(session, "50003");
        }
        // billno stays null when absent, and the duplicate query then counts every bill with this
        // rule id. When billno is present, that bill itself is excluded, so re-checking a saved
        // bill does not clash with its own record.
        String billno = null;
        Criteria criteria;
        if (!StringUtils.isEmpty(jsonparam.get("billno"))) {
            billno = jsonparam.getString("billno");
        }
        StringBuffer total = new StringBuffer();
        JSONObject jsonpara = new JSONObject();
        jsonpara.put("ent_id", session.getEnt_id());
        jsonpara.put("ruleid", jsonparam.getString("ruleid"));
        if (StringUtils.isEmpty(billno)) {
            // Bills with status "C" are never counted as duplicates.
            criteria = Criteria.where("ent_id").is(session.getEnt_id())
                    .and("ruleid").is(jsonparam.getString("ruleid"))
                    .and("billstatus").ne("C");
        }else{
            criteria= Criteria.where("ent_id").is(session.getEnt_id())
                    .and("ruleid").is(jsonparam.getString("ruleid"))
                    .and("billstatus").ne("C").and("billno").ne(billno);
        }
        Query query = new Query(criteria);
        FStorageOperations storage=null;
        try {
            storage=getStorageOperations();
            // A local duplicate fails with 50000 before the remote check runs. A remote clash
            // instead surfaces as the ServiceException thrown by doCheckAccnttype, not as a
            // failure response.
            if (storage.count(query,RuleCodeBean.class)>0) {
                return ServiceResponse.buildFailure(session, "50000", "规则码编码{0}重复", jsonparam.getString("ruleid"));
            }
            this.doCheckAccnttype(session.getEnt_id(), jsonparam.getString("ruleid"), "05", billno);
        }catch (Exception e){
            // 异常向上抛出，校验不通过
            throw e;
        } finally {
            if (storage!=null)  storage.destroy();
        }
        return ServiceResponse.buildSuccess(null);
    }
}
