/*
 * Maintains group-sale combination bills. Adding a head bill gives it a combination code with an
 * appended check digit and a promotion number before the inherited save. Two lookups resolve a
 * combination code to its head bill and then to its detail rows. searchgoods also checks every
 * detail item against a remote goods service for the requested organization and sales area; when
 * any item is unknown, it logs an import error for one bill module and returns an empty plan list.
 * searchgood returns the detail rows without that check.
 */
package com.calnotor.omp.work.componet;

import com.alibaba.fastjson.JSONObject;
import com.calnotor.ocp.common.billservice.BillAbstractHeadBean;
import com.calnotor.ocp.common.billservice.BillCommonServiceImpl;
import com.calnotor.ocp.common.component.GlobRuleSrv;
import com.calnotor.ocp.common.entity.AbstractEntityBean;
import com.calnotor.ocp.common.entity.ServiceResponse;
import com.calnotor.ocp.common.entity.ServiceSession;
import com.calnotor.ocp.common.exception.ServiceException;
import com.calnotor.ocp.common.util.KeyGen;
import com.calnotor.ocp.common.util.RestClientUtils;
import com.calnotor.ocp.common.util.SpringBeanFactory;
import com.calnotor.omd.storage.FStorageOperations;
import com.calnotor.omp.work.componet.popmodel.EventIdSrv;
import com.calnotor.omp.work.entity.common.CombGoodsDetailBean;
import com.calnotor.omp.work.entity.common.CombGoodsHeadBean;
import com.calnotor.omp.work.entity.common.ImpErrLogBean;
import com.calnotor.omp.work.service.CombGoodsService;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.StringUtils;

@Component("omp.work.combgoods")
/**
 * @ClassName: 团购套餐维护 @Description: 用于维护系统中团购套餐的基础信息
 */
@SuppressWarnings({ "unchecked", "rawtypes" })
public class CombGoodsServiceImpl extends BillCommonServiceImpl<CombGoodsHeadBean> implements CombGoodsService {
	
	// Cache size handed to KeyGen when the generator is first built.
	private long cachenum = 20;

	// Created lazily by either getkeygen overload and then reused, so whichever overload runs
	// first fixes the rule the cached generator uses.
	private KeyGen key;

	private String ruleid = "groupsale";
	private String rule = "procode";

	@Autowired
	private GlobRuleSrv globrulesrv;
	@Autowired
	private EventIdSrv eventidsrv;


	public GlobRuleSrv getGlobrulesrv() {
		return globrulesrv;
	}

	public void setGlobrulesrv(GlobRuleSrv globrulesrv) {
		this.globrulesrv = globrulesrv;
	}

	
	public EventIdSrv getEventidsrv() {
		return eventidsrv;
	}

	public void setEventidsrv(EventIdSrv eventidsrv) {
		this.eventidsrv = eventidsrv;
	}
	
	// Delegates to the event id service for a promotion number scoped to the enterprise.
	public long getEventId(long ent_id){
		return eventidsrv.getEventId(ent_id);
	}
	private KeyGen getkeygen() {
		if (null == key)
			key = new KeyGen(ruleid, cachenum, globrulesrv);

		return key;
	}
	private KeyGen getkeygen(String rule) {
		if (null == key)
			key = new KeyGen(rule, cachenum, globrulesrv);

		return key;
	}

	// Only head bills get generated codes; any other bean goes to the parent unchanged. The
	// combination code comes from the shared bill-number service under the groupsale rule and then
	// gains a check digit, and promno is an event id for the same enterprise, all set before the
	// parent saves the bean.
	@Override
	@Transactional(propagation = Propagation.REQUIRED)
	public long doAdd(AbstractEntityBean bean, String id, String... uniques) throws Exception {

		if (bean instanceof BillAbstractHeadBean) {
			CombGoodsHeadBean bill=(CombGoodsHeadBean) bean;
			String combcode=SpringBeanFactory.getBean("bill.common",BillCommonServiceImpl.class).doApplyBillNo(bill.getEnt_id(),
					"groupsale", bill.getBillmoduleid(), null, null);
			System.out.println("生成流水号："+combcode);
			combcode = ean13(combcode);
			long promno = getEventId(bill.getEnt_id());
			bill.setCombcode(combcode);
			bill.setPromno(String.valueOf(promno));
		}

		return super.doAdd(bean, id, uniques);

	}
	// Null session or parameters fail with 10000 and a missing combcode with 50000. The head bill
	// is matched by enterprise and combcode, and its details by the head's billno. When there are
	// no detail rows, the loop is skipped and an empty list is returned as success.
	public ServiceResponse searchgoods(ServiceSession session, JSONObject jsonparam) throws Exception{
		
		if(session==null)
			return ServiceResponse.buildFailure(session, "10000", "{0} is NULL ", "session");
		if(StringUtils.isEmpty(jsonparam))
			return ServiceResponse.buildFailure(session, "10000", "{0} is NULL ", "jsonparam");
		if(jsonparam.get("combcode")==null)
			return ServiceResponse.buildFailure(session, "50000", "{0} {1} is empty", "","combcode");
		String billmoduleid=jsonparam.getString("billmoduleid");
		String billno=jsonparam.getString("billno");
		FStorageOperations storage=null;
		List<CombGoodsDetailBean> list=null;
		JSONObject goodlist=new JSONObject();
		try{
			storage=this.getStorageOperations();
			//根据组合编码查询单据信息
			Criteria criteria=Criteria.where("ent_id").is(session.getEnt_id())
					.and("combcode").is(jsonparam.get("combcode"));
			Query query=new Query(criteria);
			// If no head matches the combcode, a failure response is returned.
			CombGoodsHeadBean combhead=storage.selectOne(query, CombGoodsHeadBean.class);
			if(combhead==null)
				return ServiceResponse.buildFailure(session, "50000", "{0} {1} is not exist", "combcode", jsonparam.getString("combcode"));
			//根据单据信息查询明细
			criteria=Criteria.where("ent_id").is(session.getEnt_id())
					.and("billno").is(combhead.getBillno());
			query=new Query(criteria);
			list=storage.select(query, CombGoodsDetailBean.class);
			//调取查询商品信息服务
			for(int i=0;i<list.size();i++){
				//根据所选门店、销售区域查询商品信息
				goodlist.put("item_code", list.get(i).getGbid());
				goodlist.put("org_code", jsonparam.get("orgcode"));
				goodlist.put("saleregion", jsonparam.get("salesarea"));
				ServiceResponse response=RestClientUtils.getRestUtils().sendRequest(session, "ocm.mdm.goods.searchbyorg", goodlist.toJSONString());
				JSONObject maptemp=(JSONObject) response.getData();
				// An item counts as missing when the response has no item_business or
				// total_results is "0". The first missing item ends the search with an empty
				// omp_dmplan list, still as a success.
				if(maptemp.getString("item_business")==null||maptemp.getString("total_results").equals("0")){
					//记录失败日志
					if("6005102".equals(billmoduleid)){//判断模式
						ImpErrLogBean imperr=new ImpErrLogBean();
						imperr.setTimestamp(new Date());//当前时间
						imperr.setBillmoduleid(billmoduleid);//单据类型
						imperr.setBillno(billno);
						imperr.setEnt_id(session.getEnt_id());
						imperr.setBarcode(list.get(i).getGbbarcode());
						imperr.setCatcode(list.get(i).getCatcode());
						imperr.setCatcode_name(list.get(i).getCatcode_name());
						imperr.setGbid(list.get(i).getGbid());
						imperr.setInputer(combhead.getInputer());
						imperr.setInputer_name(combhead.getInputer_name());
						// The input date is stored as text in yyyy-MM-dd HH:mm:ss form, while
						// timestamp keeps the Date.
						DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
						imperr.setInputdate(df.format(new Date()));
						imperr.setMfid((String) jsonparam.get("orgcode"));
						imperr.setMfid_name("");
						imperr.setPopsetmode("1");
						imperr.setPpcode(list.get(i).getPpcode());
						imperr.setPpcode_name(list.get(i).getPpcode_name());
						imperr.setRetcode(7L);
						imperr.setRetmsg("");
						imperr.setRowno(list.get(i).getRowno());
						imperr.setSupid("");
						imperr.setSupid_name("");
						storage.insert(imperr);
					}
					JSONObject jsonreturn=new JSONObject();
					jsonreturn.put("omp_dmplan", new ArrayList());
					return ServiceResponse.buildSuccess(jsonreturn);
				}
			}
			// Reached only when the goods service found every detail item.
			JSONObject jsonreturn=new JSONObject();
			jsonreturn.put("omp_dmplan", list);
			return ServiceResponse.buildSuccess(jsonreturn);
		}catch(ServiceException ex){
			getLogger().error(ex.getMessage(),ex);
			return ServiceResponse.buildFailure(session, ex.getErrorCode(), ex.getMessage(),ex.getErrorArgs());
		}

	}
	// Same head-then-detail lookup as searchgoods, but it returns the detail rows without checking
	// them against the goods service or writing error logs.
	public ServiceResponse searchgood(ServiceSession session, JSONObject jsonparam) throws Exception{
		
		if(session==null)
			return ServiceResponse.buildFailure(session, "10000", "{0} is NULL ", "session");
		if(StringUtils.isEmpty(jsonparam))
			return ServiceResponse.buildFailure(session, "10000", "{0} is NULL ", "jsonparam");
		if(jsonparam.get("combcode")==null)
			return ServiceResponse.buildFailure(session, "50000", "{0} {1} is empty", "","combcode");
		String billmoduleid=jsonparam.getString("billmoduleid");
		String billno=jsonparam.getString("billno");
		FStorageOperations storage=null;
		List<CombGoodsDetailBean> list=null;
		JSONObject goodlist=new JSONObject();
		try{
			storage=this.getStorageOperations();
			//根据组合编码查询单据信息
			Criteria criteria=Criteria.where("ent_id").is(session.getEnt_id())
					.and("combcode").is(jsonparam.get("combcode"));
			Query query=new Query(criteria);
			CombGoodsHeadBean combhead=storage.selectOne(query, CombGoodsHeadBean.class);
			if(combhead==null)
				return ServiceResponse.buildFailure(session, "50000", "{0} {1} is not exist", "combcode", jsonparam.getString("combcode"));
			//根据单据信息查询明细
			criteria=Criteria.where("ent_id").is(session.getEnt_id())
					.and("billno").is(combhead.getBillno());
			query=new Query(criteria);
			list=storage.select(query, CombGoodsDetailBean.class);
			JSONObject jsonreturn=new JSONObject();
			jsonreturn.put("omp_dmplan", list);
			return ServiceResponse.buildSuccess(jsonreturn);
		}catch(ServiceException ex){
			getLogger().error(ex.getMessage(),ex);
			return ServiceResponse.buildFailure(session, ex.getErrorCode(), ex.getMessage(),ex.getErrorArgs());
		}

	}
	
	// Appends a check digit to a digit string. Digits at even indexes weigh 1 and those at odd
	// indexes weigh 3, and the check digit is the amount that lifts the weighted sum to a multiple
	// of 10. For 123456789012, the even positions sum to 26 and the odd ones to 22; 26+66=92, 92
	// mod 10 is 2, so 8 is appended. Each character counts as its code minus '0', and with an odd
	// length the last character is not summed.
	public static String ean13(String code)
	{
		int sumj=0,sume=0,result=0;
		for(int i=0; i<code.length()-1; i+=2)
		{
		    sumj+=code.charAt(i)-48;
		    sume+=code.charAt(i+1)-48;
		}
		result=sumj+sume*3;
		// A remainder of 0 gives check digit 0 rather than 10.
		result%=10;
		if(result!=10&&result!=0)
		{
		    result=10-result;
		}else
			result=0;
		return code+result;
	}
}
