/*
 * Handles promotion event bills by extending the common bill service with checks for save, audit,
 * cancel, partial cancel, end-date extension and receipt. Each lifecycle step also drives a
 * PopEventConvertModel, picked by module id, that converts, effects, cancels or deletes the model
 * data derived from the bill. A non-forced audit queries conflicting promotions, narrows them by
 * organization, channel and customer scope, and stores the rows that remain as repeat rows for the
 * bill. The import paths validate rows from spreadsheets or upstream services, resolve codes
 * through master-data REST calls, and write detail and error-log rows. Batch writes go through the
 * bean fetched as omp.work.event, and storage handles are taken per call and released with destroy
 * in finally blocks.
 */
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

import com.alibaba.fastjson.JSONArray;
import com.calnotor.ocp.common.billservice.BillAbstractHeadBean;
import com.calnotor.ocp.common.user.UserDataRangeSrv;
import com.calnotor.ocp.common.util.Utils;
import com.calnotor.omd.storage.FMybatisTemplate;
import com.calnotor.omd.storage.mybatis.HashMapCase;
import com.calnotor.omp.work.componet.popmodel.PopEventConvertModel;
import com.calnotor.omp.work.entity.common.BillChannelBean;
import com.calnotor.omp.work.entity.common.BillMktBean;
import com.calnotor.omp.work.entity.event.PopEventCustBean;
import com.calnotor.omp.work.entity.popmodel.EvtMainBean;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import org.mybatis.spring.SqlSessionTemplate;
import org.springframework.data.domain.Sort;
import org.springframework.data.mongodb.core.query.Update;
import com.calnotor.ocp.common.util.SpringBeanFactory;
import com.calnotor.ocp.common.util.StorageUtils;
import com.calnotor.ocp.common.util.UniqueID;
import com.calnotor.omp.work.entity.event.PopEventDateBean;
import com.calnotor.omp.work.entity.event.PopEventDetailBean;
import com.calnotor.omp.work.entity.event.PopEventPayBean;
import com.calnotor.omp.work.entity.event.PopEventZkqDetailBean;
import java.util.Date;
import java.util.HashMap;
import org.springframework.jdbc.datasource.DataSourceTransactionManager;
import org.springframework.transaction.TransactionDefinition;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.support.DefaultTransactionDefinition;
import com.calnotor.omp.work.entity.popmodel.EvtPolicyBean;
import com.calnotor.omp.work.entity.popmodel.EvtScopeConsBean;
import com.calnotor.omp.work.entity.popmodel.EvtScopeItemBean;
import com.calnotor.omp.work.entity.popmodel.EvtScopeOrgBean;
import com.calnotor.omp.work.entity.popmodel.EvtScopePayBean;
import java.util.regex.Pattern;
import com.calnotor.ocp.common.util.PrecisionUtils;
import com.calnotor.omp.work.entity.common.ImpErrLogBean;
import java.text.DecimalFormat;
import com.calnotor.omp.work.entity.event.ModifyEventDetailBean;
import com.calnotor.omp.work.entity.rule.PopRuleHeadBean;
import com.calnotor.ocp.common.util.RestClientUtils;
import com.calnotor.omp.work.entity.event.PopEventDetailRepeatBean;
import org.springframework.jdbc.core.JdbcTemplate;
import java.util.Collections;
import java.util.Comparator;
import java.util.Objects;
import com.alibaba.fastjson.JSON;
import com.calnotor.ocp.common.entity.FileImportObject;
import com.calnotor.ocp.common.util.ExcelUtils;
import com.calnotor.omp.work.entity.common.GroupCodeHeadBean;
/**
 * Registered as omp.work.goldpro. Several methods instead fetch a container bean named
 * omp.work.event, cast it to this class and call through it, so those calls reach that bean rather
 * than this instance. This applies to the header lookups, error-log writes and batch detail
 * inserts.
 */
@Component("omp.work.goldpro")
public class PopGoldServiceImpl extends BillCommonServiceImpl<PopGoldHeadBean> implements PopGoldService{

	/**
	 * Injected operation-log service. getOperlog hands it to the base class, and doDelay writes
	 * the old and new end dates of an extension through it.
	 */
	@Autowired
	private BillOperLogService operlog;
	
	@Override
	public	BillOperLogService getOperlog() {
		return operlog;
	}

	public void setOperlog(BillOperLogService operlog) {
		this.operlog = operlog;
	}
	
	/**
	 * Switch read by IsHyj. Any value other than Y makes IsHyj return false at once, and audit
	 * then skips building the member-price copy. IsHyj calls HYJ.equals, so the setter must have
	 * run before an audit reaches that check.
	 */
	private String HYJ = null;
	
	public String getHYJ() {
		return HYJ;
	}

	public void setHYJ(String hYJ) {
		HYJ = hYJ;
	}


	/**
	 * Adds nothing to the base search; the query and paging are whatever the base class builds
	 * from jsonparam.
	 */
	@Override
	public ServiceResponse search(ServiceSession session, JSONObject jsonparam) throws Exception {
		return super.search(session, jsonparam);
	}


	/**
	 * Shared yyyy-MM-dd formatter. doBillAudit declares a local formatter with the same pattern,
	 * which hides this field inside that method.
	 */
	SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");

	/**
	 * Sets the rule module id of an event head and rejects a stamp rule (module 6001203)
	 * that is already used by another event which is not cancelled.
	 */
	@Override
	@Transactional(propagation = Propagation.REQUIRED)
	public long doAdd(AbstractEntityBean bean, String id, String... uniques) throws Exception {
		// Beans that are not event heads skip the rule-module handling and go straight to the base
		// insert at the end.
		if(bean instanceof PopEventHeadBean) {
			PopEventHeadBean head=(PopEventHeadBean) bean;
			// When there is exactly one rule row, rulemoduleid becomes that row's module id. A
			// null list, an empty list, or two or more rows fall back to the bill's own module id.
			// Example: rules [6001203] give 6001203, while rules [6001203, 6001101] give
			// billmoduleid.
			if(head.getPopeventruledet()!=null&&head.getPopeventruledet().size()==1) {
				head.setRulemoduleid(head.getPopeventruledet().get(0).getPoprulemoduleid());
			}else {
				head.setRulemoduleid(head.getBillmoduleid());
			}
			if(head.getPopeventruledet()!=null&&head.getPopeventruledet().size()>0) {
				String zkqbillno=null;
				// Only the first rule row with module 6001203 is checked, compared ignoring case.
				// Later rows with that module are not looked at.
				for(PopEventRuleBean rule:head.getPopeventruledet()) {
					if("6001203".equalsIgnoreCase(rule.getPoprulemoduleid())) {
						zkqbillno=rule.getPoprulebillno();
						break;
					}
				}
				// If the matching rule row has an empty bill number, there is nothing to check and
				// the save goes ahead.
				if(!StringUtils.isEmpty(zkqbillno)) {
					FStorageOperations storage=null;
					try {
						storage = getStorageOperations();
						// Rule rows are matched across the tenant by ent_id and rule bill number.
						// Each hit carries the billno of the event that holds the rule, and the
						// loop looks up that event's head.
						Criteria criteria = Criteria.where("ent_id").is(head.getEnt_id()).and("poprulebillno").is(zkqbillno);
						Query query=new Query(criteria);
						// Takes every rule row already stored with this bill number, so a match may
						// belong to any event, including this one if it was saved before.
						List<PopEventRuleBean> rules=storage.select(query,PopEventRuleBean.class);
						for(int k=0;rules!=null&&k<rules.size();k++) {
							PopEventRuleBean rule=rules.get(k);
							// An event head counts as using the rule when its status is anything
							// but C. The first such head stops the save with error 10000, naming
							// the rule bill and that event's bill number.
							criteria=Criteria.where("ent_id").is(rule.getEnt_id()).and("billno").is(rule.getBillno()).and("billstatus").ne("C");
							query=new Query(criteria);
							PopEventHeadBean evthead=storage.selectOne(query,PopEventHeadBean.class);
							if(evthead!=null) {
								throw new ServiceException("10000", "[{0}]印花规则已被[{1}]活动使用,不能再使用!", new Object[] {zkqbillno,evthead.getBillno()});
							}
						}
					}finally {
						// Also runs on the thrown path, so the storage handle is released when the
						// conflict exception leaves the method.
						if(storage!=null) {
							storage.destroy();
						}
					}
				}
			}
		}
		// The base insert is reached only after the stamp-rule check has passed. A conflict
		// therefore throws before anything is inserted, although rulemoduleid has already been
		// changed on the bean in memory.
		return super.doAdd(bean, id, uniques);
	}
	
	/**
	 * Audits an event bill in these steps: base audit, model conversion (plus a member-price copy
	 * when IsHyj holds), then, for a non-forced audit, lookup of conflicting promotions. Conflicts
	 * are recorded as repeat rows before the model is effected or deleted. With force set, the
	 * conflict search is skipped and the model is effected right after conversion.
	 */
	@Override
	@Transactional(propagation = Propagation.REQUIRED)
	public Object doBillAudit(BillAbstractHeadBean bill, ServiceSession ss,boolean force) throws Exception {

		// The per-thread data-range flag is switched off for the whole audit so that the base
		// audit, the model conversion and the conflict queries are not limited to the user's data
		// range. It is switched back on when the audit ends, whether it returns or throws.
		boolean isRange = UserDataRangeSrv.getlocalisrange();
		if(isRange) {
			UserDataRangeSrv.setlocalisrange(false);
		}
		try {
		// A non-null result from the base audit is returned unchanged and no model conversion
		// runs. The data-range flag is switched back on first, and the finally block at the end
		// does the same again.
		Object auditdata = super.doBillAudit(bill, ss, force);
		if(auditdata != null) {
			if(isRange) {
				UserDataRangeSrv.setlocalisrange(true);
			}
			return auditdata;
		}
		PopEventConvertModel model=null;
		try {
			// The model class is chosen from the bill's module id. preConvertModel runs before
			// doConvertModel on the same instance, both keyed by ent_id and bill number, with
			// force passed through.
			model = PopEventConvertModel.createConvertModel(bill.getBillmoduleid());
			model.preConvertModel(bill.getEnt_id(), bill.getBillno());
			model.doConvertModel(bill.getEnt_id(), bill.getBillno(), force);
			
			// When IsHyj finds a member price that differs from the promotion price, genHYJbill
			// returns an in-memory copy of the head priced at member prices. A fresh model for the
			// copy's module id converts it from the bean itself rather than from stored rows.
			if(IsHyj(bill.getEnt_id(), bill.getBillno())) {
				PopEventHeadBean new_bill = genHYJbill(bill, ss);
				model = null;
				model = PopEventConvertModel.createConvertModel(new_bill.getBillmoduleid());
				model.doConvertModel(new_bill, force);
			}
		} catch (ServiceException ex) {
			// Error code 99999 from conversion becomes a message saying the bill contains a
			// store-wide event and needs a forced audit by an administrator. Any other
			// ServiceException, and below any other exception, becomes error 10000 carrying the
			// bill number and the last exception message.
			if(ex.getErrorCode().equals("99999")){
				throw new ServiceException("10000", "[{0}] 单据存在全场活动，需要系统管理员进行强制审核！", new Object[] { ex.getMessage() });
			}else{
				throw new ServiceException("10000", "[{0}]单据转换模型数据异常:{1}",
						new Object[] { bill.getBillno(), Utils.getLastExceptionMessage(ex) });
			}
		} catch(Exception ex){		
			throw new ServiceException("10000", "[{0}]单据转换模型数据异常:{1}",
					new Object[] { bill.getBillno(), Utils.getLastExceptionMessage(ex) });
		}
		
		// Conflict detection runs only for a non-forced audit. A forced audit goes straight to
		// doEffectModel in the else branch at the bottom.
		if(!force) {
			FMybatisTemplate storage = null;
			try {
				// The MyBatis-backed storage is needed because the conflict query is a mapper
				// statement run on its SqlSessionTemplate, while scope rows are read through the
				// same handle.
				storage = getStorageOperations(FMybatisTemplate.class);
				SqlSessionTemplate db = storage.getSqlSessionTemplate();
				JSONObject selhead = new JSONObject();
				selhead.put("ent_id", bill.getEnt_id());
				selhead.put("billno", bill.getBillno());
				// The stored head is reloaded for its sales area, which goes to the mapper as
				// saleregion together with ent_id and billno.
				PopEventHeadBean head = this.doSearchOne(selhead, PopEventHeadBean.class);//查询活动单据头实体
				Map<String,Object> map = new HashMapCase();
				map.put("ent_id", bill.getEnt_id());
				map.put("billno", bill.getBillno());
				map.put("saleregion", head.getSalesarea());
				// Each returned row describes one conflicting promotion item. The code below reads
				// policy_group, unit_code, evt_id, billid, the bill_-prefixed and unprefixed code
				// columns, policy_type, dates and names from these rows.
				List<Map<String,Object>> list = db.selectList("bill.work.select_getconflictpop",map);//查询所有促销单据的冲突活动
				if(list != null && list.size()>0) {
					for(int i=0;i<list.size();i++) {
						String group = (String) list.get(i).get("policy_group");
						// Rows whose policy group is VIP or POINTGAINBASE, or starts with
						// COUPONUSE (ignoring case), are not treated as conflicts. Removing at i
						// and then decrementing i makes the loop read the element that shifted
						// into slot i. For [A(VIP), B], i=0 removes A, i becomes -1, and the next
						// pass reads B at index 0.
						if("VIP".equalsIgnoreCase(group) || "POINTGAINBASE".equalsIgnoreCase(group) || group.toUpperCase().startsWith("COUPONUSE")) {
							list.remove(i);
							i--;
							continue;
						}
						// A missing unit_code is read as an empty string, so only rows whose unit
						// code is exactly YHM are dropped here.
						String unitcode = list.get(i).get("unit_code")==null?"":(String) list.get(i).get("unit_code");
						if("YHM".equals(unitcode)) {
							list.remove(i);
							i--;
							continue;
						}
					}
					
					//校验适用范围1.适用机构，2.渠道，3.客群
					if(list.size() > 0) {
						// Fetches the current bill's own organization, channel and customer scope
						// rows, all with the same ent_id and billno query.
						Criteria criteria = Criteria.where("ent_id").is(bill.getEnt_id()).and("billno").is(bill.getBillno());
						Query query = new Query(criteria);
						List<BillMktBean> mktlist = storage.select(query, BillMktBean.class);//当前单据适用机构
						List<BillChannelBean> chllist = storage.select(query, BillChannelBean.class);//当前单据适用渠道
						List<PopEventCustBean> custlist= storage.select(query, PopEventCustBean.class);//当前单据适用客群
						List<Long> evtlist = new ArrayList<Long>();
						List<String> billlist = new ArrayList<String>();
						// billlist gathers the distinct conflicting bill numbers for the in-query
						// below. Duplicates are skipped with contains, so three rows from bill X
						// and one from bill Y give [X, Y].
						for(Map<String,Object> mp : list) {
							long evtid = Long.parseLong(mp.get("evt_id").toString());
							String billno = mp.get("billid").toString();
							if(!evtlist.contains(evtid))evtlist.add(evtid);
							if(!billlist.contains(billno))billlist.add(billno);
						}
						criteria = Criteria.where("ent_id").is(bill.getEnt_id()).and("billno").in(billlist);
						query = new Query(criteria);
						// Scope rows of all conflicting bills come back together, sorted by bill
						// number. The matching loops below scan the whole list and compare billno
						// on each row, so they do not depend on that order.
						query.with(new Sort(new String[] { "billno" }));
						List<BillMktBean> orglist = storage.select(query, BillMktBean.class);//冲突单据适用机构
						List<BillChannelBean> chalist = storage.select(query, BillChannelBean.class);//冲突单据适用渠道
						List<PopEventCustBean> conslist  = storage.select(query, PopEventCustBean.class);//冲突单据适用客群
						
						// Organization filter. match starts true only when none of the conflicting
						// bills has any organization row. Otherwise a conflict row survives when a
						// non-wildcard store of the current bill (not %, ALL or empty) equals a
						// store row of that conflicting bill ignoring case, or that bill has a %
						// row. Example: current stores [S01]; bill X with [S02, %] is kept, bill Y
						// with [S02] is removed.
						if(orglist != null) {
							List<Map<String,Object>> removeList = new ArrayList<Map<String,Object>>();
							for(int i=0;i < list.size();i++) {
								String billno = list.get(i).get("billid").toString();
								boolean match = ( orglist == null || orglist.size() <= 0 ) ? true : false;
								for(BillMktBean billmkt : mktlist) {
									if(match) {
										break;
									}
									String mktid = billmkt.getMktid();
									if("%".equals(mktid) || "ALL".equalsIgnoreCase(mktid) || StringUtils.isEmpty(mktid)) {
										continue;
									}
									for(int j=0;orglist != null && j<orglist.size();j++) {
										BillMktBean scopeorg = orglist.get(j);
										if(billno.equals(scopeorg.getBillno())) {
											if(mktid.equalsIgnoreCase(scopeorg.getMktid()) || "%".equalsIgnoreCase(scopeorg.getMktid())) {
												match = true;
												break;
											}
										}
									}
								}
								if(!match) {
									removeList.add(list.get(i));
								}
							}
							// Rows to drop are collected first and removed afterwards, so the
							// index loop above walks a list that does not change under it.
							// remove(Object) drops the first map equal to each collected one.
							if(!StringUtils.isEmpty(removeList) && removeList.size() >0 ) {
								for(int i=0;i< removeList.size();i++) {
									list.remove(removeList.get(i));
								}
							}
						}
						// Channel filter, using the same rule as the organization filter but on
						// chid. The current bill's wildcard channels (%, ALL, empty) are skipped,
						// and a % channel on the conflicting bill matches any channel.
						if(chllist != null) {
							List<Map<String,Object>> removeList = new ArrayList<Map<String,Object>>();
							for(int i=0;i < list.size();i++) {
								String billno = list.get(i).get("billid").toString();
								// chalist holds channel rows of all conflicting bills together. A
								// single conflicting bill with channel rows therefore makes match
								// start false for every conflict row, each of which then needs its
								// own bill's channel to match.
								boolean match = ( chalist == null || chalist.size() <= 0 ) ? true : false;
								for(BillChannelBean billchl : chllist) {
									if(match) {
										break;
									}
									String chlid = billchl.getChid();
									if("%".equals(chlid) || "ALL".equalsIgnoreCase(chlid) || StringUtils.isEmpty(chlid)) {
										continue;
									}
									
									for(int j=0;chalist != null && j<chalist.size();j++) {
										BillChannelBean scopecha = chalist.get(j);
										if(billno.equals(scopecha.getBillno())) {
											if(chlid.equalsIgnoreCase(scopecha.getChid()) || "%".equalsIgnoreCase(scopecha.getChid())) {
												match = true;
												break;
											}
										}
									}
								}
								if(!match) {
									removeList.add(list.get(i));
								}
							}
							if(!StringUtils.isEmpty(removeList) && removeList.size() >0 ) {
								for(int i=0;i< removeList.size();i++) {
									list.remove(removeList.get(i));
								}
							}
						}
						// Customer filter. For a current type c and a conflicting type s on the
						// same bill, any of these counts as a match: either side ALL; c not NALL
						// with s HALL; c HALL with s not NALL; c equal to s. Examples: c=NALL with
						// s=HALL does not match, c=T1 with s=HALL matches, and c=HALL with s=NALL
						// does not match.
						if(custlist != null) {
							List<Map<String,Object>> removeList = new ArrayList<Map<String,Object>>();
							//客群类型相同或可相互覆盖（ALL/HALL/NALL）时视为冲突
							for(int i=0;i < list.size();i++) {
								String billno = list.get(i).get("billid").toString();
								boolean match = ( conslist == null || conslist.size() <= 0 ) ? true : false;
								for(PopEventCustBean billcust : custlist) {
									if(match) {
										break;
									}
									String custype = billcust.getCusttype();
									for(int j=0;conslist != null && j<conslist.size();j++) {
										PopEventCustBean scopecust = conslist.get(j);
										if(billno.equals(scopecust.getBillno())) {
											if(custype.equals("ALL") || scopecust.getCusttype().equals("ALL")){
												match = true;
												break;
											}else if(!custype.equals("NALL") && scopecust.getCusttype().equals("HALL")){
												match = true;
												break;
											}else if(custype.equals("HALL") && !scopecust.getCusttype().equals("NALL")){
												match = true;
												break;
											}else if(custype.equals(scopecust.getCusttype())) {
												match = true;
												break;
											}
										}
									}
								}
								if(!match) {
									removeList.add(list.get(i));
								}
							}
							if(!StringUtils.isEmpty(removeList) && removeList.size() >0 ) {
								for(int i=0;i< removeList.size();i++) {
									list.remove(removeList.get(i));
								}
							}
						}
					}
					// Conflict rows that survived the three filters become repeat rows. namelist
					// loads the main record of each event involved, so each row can carry its
					// event type.
					if(list.size() > 0) {
						List<Long> evtlist = new ArrayList<Long>();
						for(Map<String,Object> mp : list) {
							long evtid = Long.parseLong(mp.get("evt_id").toString());
							if(!evtlist.contains(evtid))evtlist.add(evtid);
						}
						Criteria criteria = Criteria.where("ent_id").is(bill.getEnt_id()).and("eid").in(evtlist);
						Query query = new Query(criteria);
						List<EvtMainBean> namelist  = storage.select(query, EvtMainBean.class);//查询冲突活动的主档
						JSONArray array = new JSONArray();
						JSONArray repeatarray = new JSONArray();
						int i = 0;
						// The description is built in two halves. The first half comes from the
						// bill_-prefixed columns and ends with the phrase for "in another event
						// bill there is". The second half comes from the unprefixed columns and
						// ends with the phrase for "promotion".
						for(Map<String,Object> mp : list) {
							StringBuffer sb = new StringBuffer();
                            // Code mode picks the fields. 0000000001 and 0000000101 name goods by
                            // bill_goods_code; 0010000000 and 0010000100 name goods by
                            // bill_tag_code3. 0000000101 and 0010000100 also prefix the store when
                            // it is not ALL. Any other mode lists brand, category, counter, store
                            // and supplier where present. The four goods modes append a non-empty
                            // barcode.
                            if("0000000001".equals(mp.get("bill_codemode"))){
                            	sb.append("商品[" + mp.get("bill_goods_code") + "]");
                            	//添加条码
                            	if(mp.get("bill_goods_barcode")!=null&&!mp.get("bill_goods_barcode").equals("")){
                            		sb.append("条码["+mp.get("bill_goods_barcode")+"]");
                            	}
                            	sb.append("在其他活动单有");
                            }else if("0010000000".equals(mp.get("bill_codemode"))){
                            	sb.append("商品[" + mp.get("bill_tag_code3") + "]");
                            	//添加条码
                            	if(mp.get("bill_goods_barcode")!=null&&!mp.get("bill_goods_barcode").equals("")){
                            		sb.append("条码["+mp.get("bill_goods_barcode")+"]");
                            	}
                            	sb.append("在其他活动单有");
                            }else if("0000000101".equals(mp.get("bill_codemode"))){
                            	if(!StringUtils.isEmpty(mp.get("bill_gz_code")) && !mp.get("bill_gz_code").equals("ALL")){
                    				sb.append("门店[" + mp.get("bill_gz_code") + "]");
                    			}
                            	sb.append("商品[" + mp.get("bill_goods_code") + "]");
                            	//添加条码
                            	if(mp.get("bill_goods_barcode")!=null&&!mp.get("bill_goods_barcode").equals("")){
                            		sb.append("条码["+mp.get("bill_goods_barcode")+"]");
                            	}
                            	sb.append("在其他活动单有");
                            }else if("0010000100".equals(mp.get("bill_codemode"))){
                            	if(!StringUtils.isEmpty(mp.get("bill_gz_code")) && !mp.get("bill_gz_code").equals("ALL")){
                    				sb.append("门店[" + mp.get("bill_gz_code") + "]");
                    			}
                            	sb.append("商品[" + mp.get("bill_tag_code3") + "]");
                            	//添加条码
                            	if(mp.get("bill_goods_barcode")!=null&&!mp.get("bill_goods_barcode").equals("")){
                            		sb.append("条码["+mp.get("bill_goods_barcode")+"]");
                            	}
                            	sb.append("在其他活动单有");
                            }else{
                            	if(!StringUtils.isEmpty(mp.get("bill_brand_code"))){
                    				sb.append("品牌[" + mp.get("bill_brand_code") + "]");
                    			}
                            	if(!StringUtils.isEmpty(mp.get("bill_cate_code"))){
									sb.append("品类[" + mp.get("bill_cate_code") + "]");
								}
                            	if(!StringUtils.isEmpty(mp.get("bill_counter_code"))){
                    				sb.append("专柜[" + mp.get("bill_counter_code") + "]");
                    			}
                            	if(!StringUtils.isEmpty(mp.get("bill_gz_code")) && !mp.get("bill_gz_code").equals("ALL")){
                    				sb.append("门店[" + mp.get("bill_gz_code") + "]");
                    			}
                            	if(!StringUtils.isEmpty(mp.get("bill_tag_code1"))){
                    				sb.append("供应商[" + mp.get("bill_tag_code1") + "]");
                    			}
                            	sb.append("在其他活动单有");
                            }
                            //创建掣肘描述
                            if("0000000001".equals(mp.get("codemode"))){
                            	// The second half applies the same mode rules to codemode, reading
                            	// goods_code, tag_code3, tag_code5 as the barcode, gz_code,
                            	// brand_code, cate_code, counter_code and tag_code1 instead of the
                            	// bill_-prefixed names.
                            	sb.append("商品[" + mp.get("goods_code") + "]");
                            	//添加条码
                            	if(mp.get("tag_code5") != null && !mp.get("tag_code5").equals("")){
                            		sb.append("条码["+mp.get("tag_code5")+"]");
                            	}
                            	sb.append("的促销");
                            }else if("0010000000".equals(mp.get("codemode"))){
                            	sb.append("商品[" + mp.get("tag_code3") + "]");
                            	//添加条码
                            	if(mp.get("tag_code5") != null && !mp.get("tag_code5").equals("")){
                            		sb.append("条码["+mp.get("tag_code5")+"]");
                            	}
                            	sb.append("的促销");
                            }else if("0000000101".equals(mp.get("codemode"))){
                            	if(!StringUtils.isEmpty(mp.get("gz_code")) && !mp.get("gz_code").equals("ALL")){
                    				sb.append("门店[" + mp.get("gz_code") + "]");
                    			}
                    			sb.append("商品[" + mp.get("goods_code") + "]");
                    			//添加条码
                            	if(mp.get("tag_code5") != null && !mp.get("tag_code5").equals("")){
                            		sb.append("条码["+mp.get("tag_code5")+"]");
                            	}
                            	sb.append("的促销");
                            }else if("0010000100".equals(mp.get("codemode"))){
                            	if(!StringUtils.isEmpty(mp.get("gz_code")) && !mp.get("gz_code").equals("ALL")){
                    				sb.append("门店[" + mp.get("gz_code") + "]");
                    			}
                    			sb.append("商品[" + mp.get("tag_code3") + "]");
                    			//添加条码
                            	if(mp.get("tag_code5") != null && !mp.get("tag_code5").equals("")){
                            		sb.append("条码["+mp.get("tag_code5")+"]");
                            	}
                            	sb.append("的促销");
                            }else{
                            	if(!StringUtils.isEmpty(mp.get("brand_code"))){
                    				sb.append("品牌[" + mp.get("brand_code") + "]");
                    			}
                            	if(!StringUtils.isEmpty(mp.get("cate_code"))){
									sb.append("品类[" + mp.get("cate_code") + "]");
								}
                            	if(!StringUtils.isEmpty(mp.get("counter_code"))){
                    				sb.append("专柜[" + mp.get("counter_code") + "]");
                    			}
                            	if(!StringUtils.isEmpty(mp.get("gz_code")) && !mp.get("gz_code").equals("ALL")){
                    				sb.append("门店[" + mp.get("gz_code") + "]");
                    			}
                            	if(!StringUtils.isEmpty(mp.get("tag_code1"))){
                    				sb.append("供应商[" + mp.get("tag_code1") + "]");
                    			}
                            	sb.append("的促销");
                            }
                            JSONObject repeatjson = new JSONObject();
                            // For policy types 90138 and 90137, the memo comes from the
                            // conflicting bill's baccnttypehead row: description for 90137, memo
                            // for 90138. When no such row exists, policy_memo is left unset. Other
                            // types copy policy_memo from the conflict row.
                            if(mp.get("policy_type").equals("90138") || mp.get("policy_type").equals("90137")){
                            	Criteria cri = Criteria.where("ent_id").is(bill.getEnt_id())
                            			.and("billno").is(mp.get("billid"));
                            	Query que = new Query(cri);
                            	Map<String,Object> baccnttypehead = storage.selectOne(que, "baccnttypehead");
                            	if(baccnttypehead!=null && !baccnttypehead.equals("")){
                            		if(mp.get("policy_type").equals("90137")){
                                		//取描述
                                		repeatjson.put("policy_memo",baccnttypehead.get("description"));
                                	}else{
                                		//取备注
                                		repeatjson.put("policy_memo",baccnttypehead.get("memo"));
                                	}
                            	}
                            }else{
                            	repeatjson.put("policy_memo", mp.get("policy_memo"));
                            }
                            // rowno numbers the repeat rows from 1 in list order. delpopdetail
                            // later receives these numbers in its array parameter to pick rows.
                            i++;
                            repeatjson.put("rowno", i);//行号
							// Source fields come from the current head. Mode and code fields take
							// the bill_-prefixed values, while billno, evt_name, level and dates
							// describe the conflicting bill.
							repeatjson.put("ent_id", head.getEnt_id());//企业号
							repeatjson.put("sourcebillno", head.getBillno());//来源单据
							repeatjson.put("billmoduleid", mp.get("moduleid"));//单据模块
							repeatjson.put("popsetmode", mp.get("bill_codemode"));//设置模式
							repeatjson.put("mfid", mp.get("bill_gz_code"));//门店code
							repeatjson.put("gbid", mp.get("bill_goods_code"));//商品code
							repeatjson.put("supid", mp.get("bill_tag_code1"));//供应商
							repeatjson.put("ppcode", mp.get("bill_brand_code"));//品牌code
							repeatjson.put("catcode", mp.get("bill_cate_code"));//品类
							repeatjson.put("tag_code3", mp.get("bill_tag_code3"));//商品编码
							repeatjson.put("tag_code5", mp.get("bill_goods_barcode"));//条码
							// checkflag starts at 0 on each repeat row written here.
							repeatjson.put("checkflag", "0");//是否处理
							//描述
							repeatjson.put("popdescribe", sb.toString());
							repeatjson.put("billno", mp.get("billid"));//其他单号
							repeatjson.put("evt_name", mp.get("evt_name"));//活动名称
							repeatjson.put("poplevel", mp.get("poplevelname"));//优先级
							// Dates are parsed from the string form of the column with pattern
							// yyyy-MM-dd. parse reads only the leading part, so a value followed
							// by a time of day still yields the date.
							SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
							repeatjson.put("sta_date", sdf.parse(mp.get("sta_date").toString()));//开始时间
							repeatjson.put("end_date", sdf.parse(mp.get("end_date").toString()));//结束时间
							// evt_id is replaced by the first five characters of the matching
							// event's etype, found by comparing eid. If no main record matches,
							// evt_id is not set on the row.
							long evtid = Long.parseLong(mp.get("evt_id").toString());
							for(EvtMainBean evt : namelist) {
								if(evt.getEid() == evtid) {
									repeatjson.put("evt_id", evt.getEtype().substring(0, 5));//活动类型
									break;
								}
							}
							repeatarray.add(repeatjson);
						}
						if(array.size() > 0) {
							auditdata = array;
						}
						// repeatarray is never null here, so genPopDetailRepeat runs whenever
						// conflicts remain after filtering. It replaces the stored repeat rows for
						// this source bill with the new set.
						if(repeatarray!=null){
							genPopDetailRepeat(repeatarray);
						}
					}
				}
				// A non-null auditdata sends the head back to status N and clears the auditor name
				// and audit date, so the bill reads as unaudited again.
				if(auditdata != null) {
					Criteria criteria = Criteria.where("ent_id").is(bill.getEnt_id()).and("billno").is(bill.getBillno());
					Query query = new Query(criteria);
					Update upt = new Update();
					upt.set("billstatus", "N");
					upt.set("auditor_name", null);
					upt.set("auditdate", null);
					storage.update(query, upt, PopEventHeadBean.class);
				}
			}finally {
				if(storage != null) {
					storage.destroy();
				}
			}
			// The model decision comes after the storage is released. With auditdata set, the
			// converted model rows are deleted; otherwise they are effected with true.
			if(auditdata != null) {
				model.doDeleteModel(bill.getEnt_id(), bill.getBillno());
			}else {
				model.doEffectModel(bill.getEnt_id(), bill.getBillno(),true);
			}
		}else {
			// A forced audit effects the model right after conversion, without any conflict check.
			model.doEffectModel(bill.getEnt_id(), bill.getBillno(),true);
		}
		// The finally block below switches the flag on again on every exit path, including this
		// normal return.
		if(isRange) {
			UserDataRangeSrv.setlocalisrange(true);
		}
		return auditdata;
		} finally {
			if(isRange) {
				UserDataRangeSrv.setlocalisrange(true);
			}
		}
	}
	

	//判断当前单据是否有会员活动
	public Boolean IsHyj(Long ent_id,String billno) throws Exception{
		// Returns false without any lookup unless HYJ is Y.
		Boolean ishyj = false;
		if(!HYJ.equals("Y")) {
			return ishyj;
		}
		JSONObject json = new JSONObject();
		json.put("ent_id", ent_id);
		json.put("billno", billno);
		// The head is loaded through the omp.work.event bean by ent_id and bill number. A missing
		// head yields false.
		PopEventHeadBean eventhead = SpringBeanFactory.getBean("omp.work.event",PopGoldServiceImpl.class).doSearchOne(json, PopEventHeadBean.class);
		if(eventhead != null) {
			// Only a head whose customer type is ALL is scanned. The first popsetmodel 1 detail
			// row whose member price hyj is non-zero and differs from disprice makes the result
			// true. Example: hyj 8.5 with disprice 9.9 gives true, while a row with hyj 0 is
			// skipped.
			if(eventhead.getCusttype().equals("ALL")) { //所有会员享受
				List<PopEventDetailBean> eventdetail = eventhead.getPopeventdetail(); 
				for(int i = 0 ; i < eventdetail.size() ; i++) {  //循环判断当前活动单中是否存在会员价不为0且与促销价不同的商品
					PopEventDetailBean eventdetail_row = eventdetail.get(i);
					if(eventdetail_row.getPopsetmodel().equals("1")) {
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
		// The head is reloaded through the omp.work.event bean and then changed in memory only;
		// nothing in this method saves it.
		eventhead = SpringBeanFactory.getBean("omp.work.event",PopGoldServiceImpl.class).doSearchOne(json, PopEventHeadBean.class);
		// The copy gets poplevel 97 and a new ph_key from UniqueID but keeps the original bill
		// number. Model rows built from it therefore carry the same billno as the source bill.
		eventhead.setPoplevel("97");
		List<Long> ids = UniqueID.getUniqueIDArray(1);	
		eventhead.setPh_key(ids.get(0));
		// Customer type ALL, on the head and on each customer row below, becomes HALL. Other
		// customer types are kept.
		if(eventhead.getCusttype().equals("ALL")){
			eventhead.setCusttype("HALL");
		}
		// Uses the same row test as IsHyj: on popsetmodel 1 rows with a non-zero hyj different
		// from disprice, disprice takes the hyj value. Example: disprice 10 with hyj 8 becomes
		// disprice 8, while a row with hyj 0 keeps 10.
		for(int i = 0 ; i < eventhead.getPopeventdetail().size() ; i++) {
			if(eventhead.getPopeventdetail().get(i).getPopsetmodel().equals("1")) {
				if(eventhead.getPopeventdetail().get(i).getHyj() != eventhead.getPopeventdetail().get(i).getDisprice() && eventhead.getPopeventdetail().get(i).getHyj() != 0.0) {
					eventhead.getPopeventdetail().get(i).setDisprice(eventhead.getPopeventdetail().get(i).getHyj());
				}
			}
		}
		for(int i = 0 ; i < eventhead.getPopeventcustdet().size() ; i++) {
			// Each customer row is stamped with the source bill number, keeping it tied to the
			// copy that shares that number.
			eventhead.getPopeventcustdet().get(i).setBillno(bill.getBillno());
			if(eventhead.getPopeventcustdet().get(i).getCusttype().equals("ALL")){
				eventhead.getPopeventcustdet().get(i).setCusttype("HALL");
			}
		}
		return eventhead;
	}
	
	//删除创建的大众活动
	public void delHYJbill(String billno,Long ent_id) throws Exception {
		// Runs in its own transaction. REQUIRES_NEW on the transactionManager bean suspends any
		// caller transaction, so these deletes commit or roll back independently of what the
		// caller does afterwards.
		DataSourceTransactionManager tran = SpringBeanFactory.getBean("transactionManager", DataSourceTransactionManager.class);
        DefaultTransactionDefinition def = new DefaultTransactionDefinition();
        def.setPropagationBehavior(TransactionDefinition.PROPAGATION_REQUIRES_NEW);
        TransactionStatus status = tran.getTransaction(def);
        try {
            FMybatisTemplate storage = null ;
            storage = (FMybatisTemplate) this.getStorageOperations();
            // Deletes the bill's head, details, rules, payments, customers, dates, stores,
            // channels and coupon-rule details by bill number and ent_id, in that order.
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
            // Commits only after all nine deletes succeed. Any exception rolls back this inner
            // transaction and is rethrown to the caller.
            tran.commit(status);
        }catch (Exception e)  {
        	tran.rollback(status);
        	throw e ;
        }
	}
	
	/*
	 * 根据pop_event_head表中的zkqtype在accnt_type中的配置信息，批量生成账户券
	 */
	@Transactional(propagation = Propagation.REQUIRED)
	protected void createAccountCoupon(FStorageOperations storage, PopEventHeadBean head, List<String> list) throws Exception {
		// The coupon account type is looked up in accnt_type by ent_id and a tid equal to the
		// head's zkqtype. A missing type stops the call with error 10000 before any coupon is
		// written.
		Criteria criteria = Criteria.where("ent_id").is(head.getEnt_id()).and("tid").is(head.getZkqtype());
		Query query = new Query(criteria);
		Map<String, Object> accnttype = storage.selectOne(query, "accnt_type");

		if (accnttype == null) {
			throw new ServiceException("10000", "[{0}]账户类型不存在!", new Object[] { head.getZkqtype() });
		}
		// One map is cleared and refilled per coupon number, so storage.insert must finish with it
		// before the next pass. accnt_no and batch_id both take the coupon number. Value, face,
		// media and date modes come from the account type, and validity runs from the head's sdate
		// to its edate.
		Map<String, Object> map = new HashMap<>();
		for (String zkqno : list) {
			map.clear();
			map.put("ent_id", head.getEnt_id());
			map.put("group_id", accnttype.get("group_id"));
			map.put("type_id", head.getZkqtype());
			map.put("accnt_no", zkqno);
			map.put("batch_id", zkqno);
			map.put("billno", head.getBillno());
			map.put("billmoduleid", head.getBillmoduleid());
			map.put("media", accnttype.get("media"));
			map.put("face_value", accnttype.get("face_val"));
			map.put("face_mode", accnttype.get("face_mode"));
			map.put("date_mode", accnttype.get("validity_mode"));
			map.put("expire_mode", accnttype.get("expire_mode"));
			// coupon_usage is fixed at 0203 for the rows inserted here, and act_before repeats the
			// head's end date.
			map.put("coupon_usage", "0203");
			map.put("memo", head.getMemo());
			map.put("eff_date", head.getSdate());
			map.put("exp_date", head.getEdate());
			map.put("act_before", head.getEdate());
			storage.insert(map, "accnt_coupon");
		}
	}
	
	/**
	 * Cancels through the base class first, then cancels the model and archives account coupons.
	 * Any failure after the base cancel is rethrown as error 10000 carrying the bill number and
	 * the last exception message.
	 */
	@Override
	@Transactional(propagation = Propagation.REQUIRED)
	public Object doBillCancel(BillAbstractHeadBean bill, ServiceSession session, boolean force) throws Exception {
		Object canceldata = super.doBillCancel(bill, session, force);
		FStorageOperations storage = null;
		try {
			PopEventConvertModel model = PopEventConvertModel.createConvertModel(bill.getBillmoduleid());
			model.doCancelModel(bill.getEnt_id(), bill.getBillno());
			storage = this.getStorageOperations();

			// 如果存在账户券，删除生成的账户券并转入归档表
			Criteria criteria = Criteria.where("ent_id").is(bill.getEnt_id()).and("billno").is(bill.getBillno()).and("billmoduleid").in(new Object[] {"6002201","6002206","6002208"});
			Query query = new Query(criteria);
			PopEventHeadBean head = storage.selectOne(query, PopEventHeadBean.class);
			// Coupons are selected before the delete so their rows can then be copied into
			// accnt_coupon_arc. Every archived row gets the same arc_date, taken once before the
			// loop.
			if (head != null && !StringUtils.isEmpty(head.getZkqtype())) {
				criteria = Criteria.where("ent_id").is(head.getEnt_id()).and("billno").is(head.getBillno()).and("type_id").is(head.getZkqtype());
				query = new Query(criteria);
				List<Map<String, Object>> list = storage.select(query, "accnt_coupon");
				if (list != null && list.size() > 0) {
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
			if (storage != null)
				storage.destroy();
		}
		return canceldata;
	}
	
	@Transactional(propagation = Propagation.REQUIRED)
	@Override
	public ServiceResponse partcancel(ServiceSession session, JSONObject jsonparam) throws Exception {
		// Session, parameters and billno must be present. Otherwise a failure response with code
		// 50001, 50003 or 50000 is returned without touching storage.
		if(session == null) {
			return ServiceResponse.buildFailure(session, "50001");
		}
		if(StringUtils.isEmpty(jsonparam)) {
			return ServiceResponse.buildFailure(session, "50003");
		}
		if(StringUtils.isEmpty(jsonparam.get("billno"))) {
			return ServiceResponse.buildFailure(session, "50000", "{0} {1} is empty", new Object[] { "", "billno" });
		}
		// The request body is parsed into a full event head, including its detail lists.
		// initUpdateMember is applied with the session before doPartCancel reads lastmodby and
		// lastmodby_name from the bean.
		PopEventHeadBean bean = StorageUtils.parseBeanObject(jsonparam, PopEventHeadBean.class);
		bean.initUpdateMember(session);
		doPartCancel(bean,session);
		JSONObject json = new JSONObject();
		json.put("msg", "["+jsonparam.get("billno")+"] 单据取消成功!");
		return ServiceResponse.buildSuccess(json);
	}


    /**
     * 多动促销单中间部分取消
     *
     * @param bill    单据
     * @param session 会话
     */
    @Transactional(propagation = Propagation.REQUIRED)
    public void doPartCancel(PopEventHeadBean bill, ServiceSession session) throws Exception {

        /* 取原件 */
        BillAbstractHeadBean oribill = checkBillStatus(bill);
        // 判断原单状态
        if ("C".equalsIgnoreCase(oribill.getBillstatus())) {
            // checkBillStatus supplies the stored bill. A bill already cancelled (C) and any bill
            // not in status Y are both rejected before storage is opened, each with its own
            // message.
            throw new ServiceException("10000", "[{0}]单据已取消,不能重复取消!", new Object[]{oribill.getBillno()});
        }
        if (!"Y".equalsIgnoreCase(oribill.getBillstatus())) {
            throw new ServiceException("10000", "[{0}]单据不是已审核单据,不能取消!", new Object[]{oribill.getBillno()});
        }

        FStorageOperations storage = null;
        try {
            storage = getStorageOperations();

            boolean updatestatus = false;
            // 更新主表数据
            Criteria criteria = Criteria.where("ent_id").is(bill.getEnt_id()).and("billno").is(bill.getBillno());
            Query query = new Query(criteria);
            Update upt = new Update();
            // The head keeps its status. It records canceler, cancel date and modifier from the
            // incoming bean and takes the incoming ph_timestamp.
            upt.set("ph_timestamp", bill.getPh_timestamp());
            upt.set("canceler", bill.getLastmodby());
            upt.set("canceler_name", bill.getLastmodby_name());
            upt.set("canceldate", new Date());
            upt.set("lastmodby", bill.getLastmodby());
            upt.set("lastmodby_name", bill.getLastmodby_name());
            storage.update(query, upt, PopEventHeadBean.class);

            //处理detail里面的数据
            // 商品明细
            if (bill.getPopeventdetail() != null && bill.getPopeventdetail().size() > 0) {
                // For each goods row sent, its cancelflag is copied by ph_key. Matching
                // EvtScopeItemBean rows (tcrd equal to that ph_key) get nsta 2022 when the flag is
                // Y and 2021 otherwise, so a row resent with another flag is put back. The other
                // detail lists below follow the same pattern.
                for (PopEventDetailBean det : bill.getPopeventdetail()) {
                    criteria = Criteria.where("ent_id").is(bill.getEnt_id()).and("billno").is(bill.getBillno()).and("ph_key").is(det.getPh_key());
                    query = new Query(criteria);
                    upt = new Update();
                    upt.set("cancelflag", det.getCancelflag());
                    storage.update(query, upt, PopEventDetailBean.class);

                    //优惠券取消逻辑
                    if ("6002201".equals(oribill.getBillmoduleid()) || "6002206".equals(oribill.getBillmoduleid()) || "6002208".equals(oribill.getBillmoduleid())) {
                        // For coupon modules 6002201, 6002206 and 6002208, a goods row with a
                        // coupon number moves that coupon. Flag Y moves it from accnt_coupon to
                        // accnt_coupon_arc with an arc_date. Any other flag moves it back and
                        // strips arc_date and arc_cid to fit the live table. Example: coupon C1 on
                        // a row flagged Y is archived; resending that row with N restores C1.
                        if (!StringUtils.isEmpty(det.getZkqno())) {
                            PopEventHeadBean head = (PopEventHeadBean) oribill;
                            if (!StringUtils.isEmpty(head.getZkqtype())) {
                                String srctable = "accnt_coupon", arctable = "accnt_coupon_arc";
                                if (!"Y".equalsIgnoreCase(det.getCancelflag())) {
                                    srctable = "accnt_coupon_arc";
                                    arctable = "accnt_coupon";
                                }
                                criteria = Criteria.where("ent_id").is(head.getEnt_id()).and("billno").is(head.getBillno()).and("type_id").is(head.getZkqtype()).and("accnt_no").is(det.getZkqno());
                                query = new Query(criteria);
                                List<Map<String, Object>> list = storage.select(query, srctable);
                                if (list != null && list.size() > 0) {
                                    storage.delete(query, srctable);
                                    Date dt = new Date();
                                    for (Map<String, Object> map : list) {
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
                    }

                    //更新筛选范围商品明细数据
                    criteria = Criteria.where("ent_id").is(bill.getEnt_id()).and("billid").is(bill.getBillno()).and("tcrd").is(det.getPh_key());
                    query = new Query(criteria);
                    upt = new Update();
                    upt.set("nsta", "Y".equalsIgnoreCase(det.getCancelflag()) ? 2022L : 2021L);
                    storage.update(query, upt, EvtScopeItemBean.class);
                    updatestatus = true;
                }
            }

            // 内部政策数据
            if (bill.getPopeventruledet() != null && bill.getPopeventruledet().size() > 0) {
                // Rule rows match EvtPolicyBean by pid and EvtScopeItemBean by policy_id, both
                // equal to the rule's bill number.
                for (PopEventRuleBean det : bill.getPopeventruledet()) {
                    criteria = Criteria.where("ent_id").is(bill.getEnt_id()).and("billno").is(bill.getBillno()).and("ph_key").is(det.getPh_key());
                    query = new Query(criteria);
                    upt = new Update();
                    upt.set("cancelflag", det.getCancelflag());
                    storage.update(query, upt, PopEventRuleBean.class);

                    //更新规则满足条件数据
                    criteria = Criteria.where("ent_id").is(bill.getEnt_id()).and("billid").is(bill.getBillno()).and("pid").is(det.getPoprulebillno());
                    query = new Query(criteria);
                    upt = new Update();
                    upt.set("nsta", "Y".equalsIgnoreCase(det.getCancelflag()) ? 2022L : 2021L);
                    storage.update(query, upt, EvtPolicyBean.class);

                    //更新筛选范围规则明细数据
                    criteria = Criteria.where("ent_id").is(bill.getEnt_id()).and("billid").is(bill.getBillno()).and("policy_id").is(det.getPoprulebillno());
                    query = new Query(criteria);
                    upt = new Update();
                    upt.set("nsta", "Y".equalsIgnoreCase(det.getCancelflag()) ? 2022L : 2021L);
                    storage.update(query, upt, EvtScopeItemBean.class);
                    updatestatus = true;
                }
            }

            // 支付明细
            if (bill.getPopeventpaydet() != null && bill.getPopeventpaydet().size() > 0) {
                // Payment rows match EvtScopePayBean by pay_code and EvtScopeItemBean by cstr3,
                // both equal to the payment code.
                for (PopEventPayBean det : bill.getPopeventpaydet()) {
                    criteria = Criteria.where("ent_id").is(bill.getEnt_id()).and("billno").is(bill.getBillno()).and("ph_key").is(det.getPh_key());
                    query = new Query(criteria);
                    upt = new Update();
                    upt.set("cancelflag", det.getCancelflag());
                    storage.update(query, upt, PopEventPayBean.class);

                    //更新筛选范围支付明细数据
                    criteria = Criteria.where("ent_id").is(bill.getEnt_id()).and("billid").is(bill.getBillno()).and("pay_code").is(det.getPaycode());
                    query = new Query(criteria);
                    upt = new Update();
                    upt.set("nsta", "Y".equalsIgnoreCase(det.getCancelflag()) ? 2022L : 2021L);
                    storage.update(query, upt, EvtScopePayBean.class);

                    criteria = Criteria.where("ent_id").is(bill.getEnt_id()).and("billid").is(bill.getBillno()).and("cstr3").is(det.getPaycode());
                    query = new Query(criteria);
                    upt = new Update();
                    upt.set("nsta", "Y".equalsIgnoreCase(det.getCancelflag()) ? 2022L : 2021L);
                    storage.update(query, upt, EvtScopeItemBean.class);
                    updatestatus = true;
                }
            }

            // 用户卡等级明细
            if (bill.getPopeventcustdet() != null && bill.getPopeventcustdet().size() > 0) {
                // Customer rows match EvtScopeConsBean by cons_rak equal to the customer type.
                for (PopEventCustBean det : bill.getPopeventcustdet()) {
                    criteria = Criteria.where("ent_id").is(bill.getEnt_id()).and("billno").is(bill.getBillno()).and("ph_key").is(det.getPh_key());
                    query = new Query(criteria);
                    upt = new Update();
                    upt.set("cancelflag", det.getCancelflag());
                    storage.update(query, upt, PopEventCustBean.class);

                    //更新筛选范围用户卡明细数据
                    criteria = Criteria.where("ent_id").is(bill.getEnt_id()).and("billid").is(bill.getBillno()).and("cons_rak").is(det.getCusttype());
                    query = new Query(criteria);
                    upt = new Update();
                    upt.set("nsta", "Y".equalsIgnoreCase(det.getCancelflag()) ? 2022L : 2021L);
                    storage.update(query, upt, EvtScopeConsBean.class);
                    updatestatus = true;
                }
            }

            // 时效 促销时间
            if (bill.getPopeventdatedet() != null && bill.getPopeventdatedet().size() > 0) {
                // Date rows match EvtScopeItemBean by both the start and end time of the promotion
                // period.
                for (PopEventDateBean det : bill.getPopeventdatedet()) {
                    criteria = Criteria.where("ent_id").is(bill.getEnt_id()).and("billno").is(bill.getBillno()).and("ph_key").is(det.getPh_key());
                    query = new Query(criteria);
                    upt = new Update();
                    upt.set("cancelflag", det.getCancelflag());
                    storage.update(query, upt, PopEventDateBean.class);

                    //更新筛选范围时间明细数据
                    criteria = Criteria.where("ent_id").is(bill.getEnt_id()).and("billid").is(bill.getBillno()).and("sta_time").is(det.getPopstime()).and("end_time").is(det.getPopetime());
                    query = new Query(criteria);
                    upt = new Update();
                    upt.set("nsta", "Y".equalsIgnoreCase(det.getCancelflag()) ? 2022L : 2021L);
                    storage.update(query, upt, EvtScopeItemBean.class);
                    updatestatus = true;
                }
            }

            // 组织机构
            if (bill.getBillmktdetail() != null && bill.getBillmktdetail().size() > 0) {
                // Store rows match EvtScopeOrgBean by org_code equal to mktid.
                for (BillMktBean det : bill.getBillmktdetail()) {
                    criteria = Criteria.where("ent_id").is(bill.getEnt_id()).and("billno").is(bill.getBillno()).and("ph_key").is(det.getPh_key());
                    query = new Query(criteria);
                    upt = new Update();
                    upt.set("cancelflag", det.getCancelflag());
                    storage.update(query, upt, BillMktBean.class);

                    //更新筛选范围组织明细数据
                    criteria = Criteria.where("ent_id").is(bill.getEnt_id()).and("billid").is(bill.getBillno()).and("org_code").is(det.getMktid());
                    query = new Query(criteria);
                    upt = new Update();
                    upt.set("nsta", "Y".equalsIgnoreCase(det.getCancelflag()) ? 2022L : 2021L);
                    storage.update(query, upt, EvtScopeOrgBean.class);
                    updatestatus = true;
                }
            }

            // 渠道
            if (bill.getBillchanneldetail() != null && bill.getBillchanneldetail().size() > 0) {
                // Channel rows also update EvtScopeOrgBean, matched by chl_code equal to the
                // channel id.
                for (BillChannelBean det : bill.getBillchanneldetail()) {
                    criteria = Criteria.where("ent_id").is(bill.getEnt_id()).and("billno").is(bill.getBillno()).and("ph_key").is(det.getPh_key());
                    query = new Query(criteria);
                    upt = new Update();
                    upt.set("cancelflag", det.getCancelflag());
                    storage.update(query, upt, BillChannelBean.class);

                    //更新筛选范围渠道明细数据
                    criteria = Criteria.where("ent_id").is(bill.getEnt_id()).and("billid").is(bill.getBillno()).and("chl_code").is(det.getChid());
                    query = new Query(criteria);
                    upt = new Update();
                    upt.set("nsta", "Y".equalsIgnoreCase(det.getCancelflag()) ? 2022L : 2021L);
                    storage.update(query, upt, EvtScopeOrgBean.class);
                    updatestatus = true;
                }
            }

            // When at least one row was processed, the bill's event main rows get tmdd set to the
            // database's current UNIX timestamp from the select_UNIX_TIMESTAMP statement. The cast
            // requires the storage to be the MyBatis-backed implementation.
            if (updatestatus) {
                //更新筛选范围主表
                Map<String, Object> map = ((FMybatisTemplate) storage).getSqlSessionTemplate().selectOne("mybatis.sql.select_UNIX_TIMESTAMP");
                long utctime = Long.parseLong(map.get("utctime").toString());
                criteria = Criteria.where("ent_id").is(bill.getEnt_id()).and("billid").is(bill.getBillno());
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

    /**
     * Rounds a price according to a code. 0 rounds half-up to 2 decimals, 1 half-up to 1 decimal,
     * 2 floors to 1 decimal, 3 rounds half-up to a whole number, 4 floors to a whole number, 5
     * ceils to 1 decimal, 6 ceils to a whole number. Any other code returns the price unchanged.
     * Examples: 12.345 with 0 gives 12.35, 12.37 with 2 gives 12.3, 12.31 with 5 gives 12.4, 12.9
     * with 4 gives 12.0.
     */
    private float priceConvert(float price, String type) {
        float value;
        if (type.equals("0")) {
            value = Math.round(price * 100) / 100.0F;
        } else if (type.equals("1")) {
            value = Math.round(price * 10) / 10.0F;
        } else if (type.equals("2")) {
            value = (float) (Math.floor(price * 10) / 10.0);
        } else if (type.equals("3")) {
            value = (float) Math.round(price);
        } else if (type.equals("4")) {
            value = (int) Math.floor(price);
        } else if (type.equals("5")) {
            value = (float) (Math.ceil(price * 10) / 10.0);
        } else if (type.equals("6")) {
            value = (int) Math.ceil(price);
        } else {
            value = price;
        }
        return value;
    }

    /**
     * True only for one or more ASCII digits with nothing else. 12 passes, while -1 and 1.5 fail.
     * Null and empty return false before the pattern runs.
     */
    private boolean isInteger(String str) {
        if (str == null || "".equals(str)) {
            return false;
        }
        Pattern pattern = Pattern.compile("[0-9]+");
        return pattern.matcher(str).matches();
    }

    /**
     * Accepts digits with at most one dot and optional digits on either side, such as 5, 1.5 or
     * .5. A sign is not accepted, so -1 fails. Null and empty return false first.
     */
    private boolean isDecimal(String str) {
        if (str == null || "".equals(str)) {
            return false;
        }
        Pattern pattern = Pattern.compile("[0-9]*(\\.?)[0-9]*");
        return pattern.matcher(str).matches();
    }

    /**
     * Checks a new purchase price against each loaded row and sorts the rows into successList or
     * errarray. For modifytype 3 or 4 no row is examined. Otherwise a row fails when its disprice
     * is below the value, and then when the value exceeds its old purchase price oldjj. Example
     * with disprice 8 and oldjj 6: 5 passes, 7 fails the oldjj test, 9 fails the disprice test.
     */
    public void checkNewjj(String modifytype, List<PopEventDetailBean> list, String editvalue, JSONArray successList, JSONArray errarray) {
        // A non-numeric value records an error entry with no rowno. Such entries still count as
        // failures in allEdit.
        if (!isInteger(editvalue) && !isDecimal(editvalue)) {
            JSONObject errItem = new JSONObject();
            errItem.put("retmsg", "新近价必须为整型或者浮点型！");
            errarray.add(errItem);
        }
        if (!modifytype.equals("3") && !modifytype.equals("4")) {
            for (int i = 0; (list != null) && (i < list.size()); i++) {
                PopEventDetailBean item = list.get(i);
                double shoujia = list.get(i).getDisprice();
                if (shoujia < Double.parseDouble(editvalue)) {
                    int rowno = list.get(i).getRowno();
                    JSONObject errItem = new JSONObject();
                    errItem.put("rowno", rowno);
                    errItem.put("retmsg", "行号为" + rowno + "的折后价小于商品新进价！");
                    errarray.add(errItem);
                } else {
                    double oldjj = list.get(i).getOldjj();
                    if (Double.parseDouble(editvalue) > oldjj) {
                        int rowno = list.get(i).getRowno();
                        JSONObject errItem = new JSONObject();
                        errItem.put("rowno", rowno);
                        errItem.put("retmsg", "行号为" + rowno + "的新进价高于原进价！");
                        errarray.add(errItem);
                    } else {
                        // Passing rows are added as beans. allEdit reads them back with
                        // getJSONObject and takes gbid and oldprice from them.
                        successList.add(item);
                    }
                }
            }
        }
    }

    /**
     * Rounds the value once with priceConvert and then checks each row. Unless modifytype is 3 or
     * 4, a row fails when the rounded price is below newjj. Otherwise a popsetmodel 1 row, whose
     * store is not ALL or whose bill has exactly one store, fails above oldprice and passes
     * otherwise. Rows outside that condition go to neither list. Example: 9.996 with code 0 gives
     * 10.0, which passes with newjj 8 and oldprice 12.
     */
    public void checkDisprice(String prcprecision, int billmktlength, String modifytype, List<PopEventDetailBean> list, String editvalue, JSONArray successList, JSONArray errarray) {
        if (!isInteger(editvalue) && !isDecimal(editvalue)) {
            JSONObject errItem = new JSONObject();
            errItem.put("retmsg", "折后价必须为整型或者浮点型！");
            errarray.add(errItem);
        }
        // A value of zero or below is recorded once without a rowno, and the row checks below
        // still run.
        if (Double.parseDouble(editvalue) <= 0.0D) {
            JSONObject errItem = new JSONObject();
            errItem.put("retmsg", "折后价不允许小于等于0！");
            errarray.add(errItem);
        }
        float disprice = priceConvert(Float.parseFloat(editvalue), prcprecision);
        for (int i = 0; (list != null) && (i < list.size()); i++) {
            PopEventDetailBean item = list.get(i);
            String mfid = list.get(i).getMfid();
            String popsetmodel = list.get(i).getPopsetmodel();
            double newjj = list.get(i).getNewjj();
            double oldprice = list.get(i).getOldprice();
            if ((!modifytype.equals("3")) && (!modifytype.equals("4")) && (disprice < newjj)) {
                int rowno = list.get(i).getRowno();
                JSONObject errItem = new JSONObject();
                errItem.put("rowno", rowno);
                errItem.put("retmsg", "行号为" + rowno + "的折后价小于商品新进价！");
                errarray.add(errItem);
            } else {
                if ((popsetmodel.equals("1")) && ((!"ALL".equals(mfid.toUpperCase())) || (billmktlength == 1))) {
                    if (disprice > oldprice) {
                        int rowno = list.get(i).getRowno();
                        JSONObject errItem = new JSONObject();
                        errItem.put("rowno", rowno);
                        errItem.put("retmsg", "行号为" + rowno + "的新售价高于原售价！");
                        errarray.add(errItem);
                    } else {
                        successList.add(item);
                    }
                }
            }
        }
    }


	/**
	 * Each row's new price is oldprice times the rate, rounded by prcprecision, then checked in
	 * order: below newjj (skipped for modifytype 3 or 4), above oldprice (for popsetmodel 1 rows
	 * with a specific store or a one-store bill), then zero or below. The first failure records
	 * the row and moves on; a row passing all three succeeds. Example: oldprice 20, rate 0.85,
	 * code 1 gives 17.0, which fails against newjj 18.
	 */
	public void checkDisrate(String prcprecision, int billmktlength, String modifytype, List<PopEventDetailBean> list,
			String editvalue, JSONArray successList, JSONArray errarray) {
		// 折扣率为整型或者浮点型
		if (!isInteger(editvalue) && !isDecimal(editvalue)) {
			JSONObject errItem = new JSONObject();
			errItem.put("retmsg", "折扣率必须为整型或者浮点型！");
			errarray.add(errItem);
			// Unlike checkDisprice, a non-numeric rate ends the check here with that single error
			// entry.
			return;
		}
		for (int i = 0; list != null && i < list.size(); i++) {
			PopEventDetailBean item = list.get(i);
			String mfid = list.get(i).getMfid();
			String popsetmodel = list.get(i).getPopsetmodel();
			double newjj = list.get(i).getNewjj();
			double oldprice = list.get(i).getOldprice();
			// 根据扩展小数位数来优惠价格
			float disprice = (float) (oldprice * Double.parseDouble(editvalue));
			disprice = priceConvert(disprice, prcprecision);
			if (!modifytype.equals("3") && !modifytype.equals("4") && disprice < newjj) {
				int rowno = list.get(i).getRowno();
				JSONObject errItem = new JSONObject();
				errItem.put("rowno", rowno);
				errItem.put("retmsg", "行号为" + rowno + "的折后价小于商品新进价！");
				errarray.add(errItem);
				continue;
			}
			if (popsetmodel.equals("1") && (!mfid.toUpperCase().equals("ALL") || billmktlength == 1)
					&& disprice > oldprice) {
				int rowno = list.get(i).getRowno();
				JSONObject errItem = new JSONObject();
				errItem.put("rowno", rowno);
				errItem.put("retmsg", "行号为" + rowno + "的新售价高于原售价！");
				errarray.add(errItem);
				continue;
			}
			if (disprice <= 0) {
				int rowno = list.get(i).getRowno();
				JSONObject errItem = new JSONObject();
				errItem.put("rowno", rowno);
				errItem.put("retmsg", "行号为" + rowno + "的新售价不允许小于等于0！");
				errarray.add(errItem);
				continue;
			} else {
				successList.add(item);
			}

		}
	}

	/**
	 * Uses the same checks, in the same order, as checkDisrate, but the new price is oldprice
	 * minus the amount. Example: oldprice 20 with amount 3.456 and code 0 gives 16.544, rounded to
	 * 16.54. An amount of 25 gives -5, which with modifytype 3 fails the zero-or-below check.
	 */
	public void checkDisamt(String prcprecision, int billmktlength, String modifytype, List<PopEventDetailBean> list,
			String editvalue, JSONArray successList, JSONArray errarray) {
		// 折扣金额为整型或者浮点型
		if (!isInteger(editvalue) && !isDecimal(editvalue)) {
			JSONObject errItem = new JSONObject();
			errItem.put("retmsg", "折扣金额必须为整型或者浮点型！");
			errarray.add(errItem);
			return;
		}
		for (int i = 0; list != null && i < list.size(); i++) {
			PopEventDetailBean item = list.get(i);
			String mfid = list.get(i).getMfid();
			String popsetmodel = list.get(i).getPopsetmodel();
			double newjj = list.get(i).getNewjj();
			double oldprice = list.get(i).getOldprice();
			// 根据扩展小数位数来优惠价格
			float disprice = (float) (oldprice - Double.parseDouble(editvalue));
			disprice = priceConvert(disprice, prcprecision);
			if (!modifytype.equals("3") && !modifytype.equals("4") && disprice < newjj) {
				int rowno = list.get(i).getRowno();
				JSONObject errItem = new JSONObject();
				errItem.put("rowno", rowno);
				errItem.put("retmsg", "行号为" + rowno + "的折后价小于商品新进价！");
				errarray.add(errItem);
				continue;
			}
			if (popsetmodel.equals("1") && (!mfid.toUpperCase().equals("ALL") || billmktlength == 1)
					&& disprice > oldprice) {
				int rowno = list.get(i).getRowno();
				JSONObject errItem = new JSONObject();
				errItem.put("rowno", rowno);
				errItem.put("retmsg", "行号为" + rowno + "的新售价高于原售价！");
				errarray.add(errItem);
				continue;
			}
			if (disprice <= 0) {
				int rowno = list.get(i).getRowno();
				JSONObject errItem = new JSONObject();
				errItem.put("rowno", rowno);
				errItem.put("retmsg", "行号为" + rowno + "的新售价不允许小于等于0！");
				errarray.add(errItem);
				continue;
			} else {
				successList.add(item);
			}

		}
	}

	/**
	 * Bulk-edits one field of a bill's detail rows within one grid, where grid is matched against
	 * popsetmodel. It validates the request, loads the rows, runs the matching check method and
	 * writes the new value to the rows that passed. It then logs failures through insertErrlog and
	 * returns counts with the elapsed time.
	 */
	public Object allEdit(ServiceSession session, JSONObject jsonparam) throws Exception {
		long starttime = System.currentTimeMillis();
		getLogger().info("edit start: " + starttime);

		// if session is null
		if (session == null) {
			// The session and the parameter object are checked first, then the eight named
			// parameters in order. The first one missing gives a 50000 failure naming it, and
			// nothing is loaded until all are present.
			return ServiceResponse.buildFailure(session, "50001");
		}
		// param required check
		if (StringUtils.isEmpty(jsonparam)) {
			return ServiceResponse.buildFailure(session, "50003");
		}
		if (StringUtils.isEmpty(jsonparam.get("billno"))) {
			return ServiceResponse.buildFailure(session, "50000", "{0} {1} is empty", new Object[] { "", "billno" });
		}
		if (StringUtils.isEmpty(jsonparam.get("billmoduleid"))) {
			return ServiceResponse.buildFailure(session, "50000", "{0} {1} is empty",
					new Object[] { "", "billmoduleid" });
		}
		if (StringUtils.isEmpty(jsonparam.get("grid"))) {
			return ServiceResponse.buildFailure(session, "50000", "{0} {1} is empty", new Object[] { "", "grid" });
		}
		if (StringUtils.isEmpty(jsonparam.get("editobject"))) {
			return ServiceResponse.buildFailure(session, "50000", "{0} {1} is empty",
					new Object[] { "", "editobject" });
		}
		if (StringUtils.isEmpty(jsonparam.get("editvalue"))) {
			return ServiceResponse.buildFailure(session, "50000", "{0} {1} is empty", new Object[] { "", "editvalue" });
		}
		if (StringUtils.isEmpty(jsonparam.get("modifytype"))) {
			return ServiceResponse.buildFailure(session, "50000", "{0} {1} is empty",
					new Object[] { "", "modifytype" });
		}
		if (StringUtils.isEmpty(jsonparam.get("prcprecision"))) {
			return ServiceResponse.buildFailure(session, "50000", "{0} {1} is empty",
					new Object[] { "", "prcprecision" });
		}
		if (StringUtils.isEmpty(jsonparam.get("billmktlength"))) {
			return ServiceResponse.buildFailure(session, "50000", "{0} {1} is empty",
					new Object[] { "", "billmktlength" });
		}
		String grid = jsonparam.get("grid").toString();
		String billno = jsonparam.get("billno").toString();
		String billmoduleid = jsonparam.get("billmoduleid").toString();
		String editobject = jsonparam.get("editobject").toString();
		String editvalue = jsonparam.get("editvalue").toString();
		String modifytype = jsonparam.get("modifytype").toString();
		String prcprecision = jsonparam.get("prcprecision").toString(); // 扩展小数位数
		// Parsed as an int. A value of 1 lets rows whose store is ALL go through the
		// above-oldprice test in the price check methods.
		int billmktlength = Integer.parseInt(jsonparam.get("billmktlength").toString()); // 单据指定门店数量
		FStorageOperations storage = null;
		Criteria criteria = null;
		JSONArray successList = new JSONArray();
		JSONArray errarray = new JSONArray();
		JSONObject errItem = null;
		Integer total_success = 0;
		Integer total_failed = 0;

		try {

			storage = getStorageOperations();
			// 这几项不按价格模式过滤
			boolean clc_rate = (editobject.equals("newjj") || editobject.equals("popjj")
					|| editobject.equals("popzkfd")) ? true : false;
			// 加载要更改的商品
			if (clc_rate == true) {
				// newjj, popjj and popzkfd load every row of the grid. disprice, disrate and
				// disamt load only rows whose prcmode is 1, 2 or 3 respectively, so a price edit
				// only touches rows priced that way.
				criteria = Criteria.where("ent_id").is(session.getEnt_id()).and("billno").is(billno).and("popsetmodel")
						.is(grid);
			} else {
				if (editobject.equals("disprice")) {
					criteria = Criteria.where("ent_id").is(session.getEnt_id()).and("billno").is(billno).and("popsetmodel")
							.is(grid).and("prcmode").is("1");
				} else if (editobject.equals("disrate")) {
					criteria = Criteria.where("ent_id").is(session.getEnt_id()).and("billno").is(billno).and("popsetmodel")
							.is(grid).and("prcmode").is("2");
				} else if (editobject.equals("disamt")) {
					criteria = Criteria.where("ent_id").is(session.getEnt_id()).and("billno").is(billno).and("popsetmodel")
							.is(grid).and("prcmode").is("3");
				}
			}
			Query query = new Query(criteria);
			List<PopEventDetailBean> detlist = storage.select(query, PopEventDetailBean.class);
			// 判断修改的项目
			if (editobject.equals("newjj")) {
				checkNewjj(modifytype, detlist, editvalue, successList, errarray);
			} else if (editobject.equals("disprice")) {
				checkDisprice(prcprecision, billmktlength, modifytype, detlist, editvalue, successList, errarray);
			} else if (editobject.equals("popjj")) {
				// 指定的特殊的补贴金额是否为整型或者浮点型
				if (!isInteger(editvalue) && !isDecimal(editvalue)) {
					errItem = new JSONObject();
					errItem.put("retmsg", "促销基金必须为整型或者浮点型！");
					errarray.add(errItem);
				} else {
					// popjj and popzkfd have no per-row check. A numeric value counts every loaded
					// row as a success, and the save below updates them all with the load query.
					total_success = detlist.size();
				}
			} else if (editobject.equals("popzkfd")) {
				if (!isInteger(editvalue) && !isDecimal(editvalue)) {
					errItem = new JSONObject();
					errItem.put("retmsg", "供应商折扣分担必须为整型或者浮点型！");
					errarray.add(errItem);
				} else {
					total_success = detlist.size();
				}
			} else if (editobject.equals("disrate")) {
				checkDisrate(prcprecision, billmktlength, modifytype, detlist, editvalue, successList, errarray);
			} else if (editobject.equals("disamt")) {
				checkDisamt(prcprecision, billmktlength, modifytype, detlist, editvalue, successList, errarray);
			}
			// 成功数量
			if (successList.size() > 0) {
				// A non-empty successList replaces the count, so for the per-row checks
				// total_success is the number of rows that passed. Errors without a rowno still
				// add to total_failed.
				total_success = successList.size();
			}
			// 失败数量
			if (errarray != null) {
				total_failed = errarray.size();
			}
			// 保存更改
			if (total_success > 0) {
				// Derived numbers are written as strings formatted by DecimalFormat 0.00. One
				// Update object is reused, and each set replaces the earlier value for the same
				// key before the next update runs.
				DecimalFormat df = new DecimalFormat("0.00");
				double disamt = 0.0;
				double disrate = 0.0;
				Update upt = new Update();
				if (editobject.equals("newjj")) {
					for (int i = 0; successList != null && i < successList.size(); i++) {
						JSONObject successlt = successList.getJSONObject(i);
						String gbid = successlt.getString("gbid");
						// Rows are matched by gbid within the bill and grid, so one passing item
						// updates every row of that goods code in the grid.
						criteria = Criteria.where("ent_id").is(session.getEnt_id()).and("billno").is(billno)
								.and("popsetmodel").is(grid).and("gbid").is(gbid);
						query = new Query(criteria);
						upt.set("newjj", editvalue);
						storage.update(query, upt, PopEventDetailBean.class);
					}
				} else if (editobject.equals("disprice")) {
					// Example: value 15 with code 0 and oldprice 20 gives disamt 5.00 and disrate
					// 0.75. The rate is only divided out when oldprice is non-zero.
					float disprice = priceConvert(Float.parseFloat(editvalue), prcprecision);
					for (int i = 0; successList != null && i < successList.size(); i++) {
						JSONObject successlt = successList.getJSONObject(i);
						String gbid = successlt.getString("gbid");
						criteria = Criteria.where("ent_id").is(session.getEnt_id()).and("billno").is(billno)
								.and("popsetmodel").is(grid).and("prcmode").is("1").and("gbid").is(gbid);
						query = new Query(criteria);
						double oldprice = successlt.getDoubleValue("oldprice");
						disamt = oldprice - disprice;
						if (oldprice != 0) {
							disrate = disprice / oldprice;
						}
						upt.set("disprice", disprice);
						upt.set("disamt", df.format(disamt));
						upt.set("disrate", df.format(disrate));
						storage.update(query, upt, PopEventDetailBean.class);
					}
				} else if (editobject.equals("popjj")) {
					// popjj and popzkfd reuse the load query, so a single update sets the raw
					// editvalue string on all rows of the grid.
					upt.set("popjj", editvalue);
					storage.update(query, upt, PopEventDetailBean.class);
				} else if (editobject.equals("popzkfd")) {
					upt.set("popzkfd", editvalue);
					storage.update(query, upt, PopEventDetailBean.class);
				} else if (editobject.equals("disrate")) {
					for (int i = 0; successList != null && i < successList.size(); i++) {
						JSONObject successlt = successList.getJSONObject(i);
						String gbid = successlt.getString("gbid");
						criteria = Criteria.where("ent_id").is(session.getEnt_id()).and("billno").is(billno)
								.and("popsetmodel").is(grid).and("prcmode").is("2").and("gbid").is(gbid);
						query = new Query(criteria);
						double oldprice = successlt.getDoubleValue("oldprice");
						// The new price is recomputed from each item's oldprice exactly as in
						// checkDisrate, while the rate itself is stored as the raw editvalue.
						float disprice = (float) (oldprice * Double.parseDouble(editvalue));
						// 根据扩展小数位数来优惠价格
						disprice = priceConvert(disprice, prcprecision);
						disamt = oldprice - disprice;
						upt.set("disprice", df.format(disprice));
						upt.set("disamt", df.format(disamt));
						upt.set("disrate", editvalue);
						storage.update(query, upt, PopEventDetailBean.class);
					}
				} else if (editobject.equals("disamt")) {
					for (int i = 0; successList != null && i < successList.size(); i++) {
						JSONObject successlt = successList.getJSONObject(i);
						String gbid = successlt.getString("gbid");
						criteria = Criteria.where("ent_id").is(session.getEnt_id()).and("billno").is(billno)
								.and("popsetmodel").is(grid).and("prcmode").is("3").and("gbid").is(gbid);
						query = new Query(criteria);
						double oldprice = successlt.getDoubleValue("oldprice");
						// 根据扩展小数位数来优惠价格
						float disprice = (float) (oldprice - Double.parseDouble(editvalue));
						disprice = priceConvert(disprice, prcprecision);
						if (oldprice != 0) {
							disrate = disprice / oldprice;
						}
						upt.set("disprice", df.format(disprice));
						// The amount is stored as the raw editvalue, while disprice and disrate
						// are derived per row as in checkDisamt.
						upt.set("disamt", editvalue);
						upt.set("disrate", df.format(disrate));
						storage.update(query, upt, PopEventDetailBean.class);
					}
				}
			}
			// 数据增加到错误日志表中
			if (total_failed > 0) {
				// Failures are written through the omp.work.event bean, which first deletes the
				// bill's earlier error-log rows.
				SpringBeanFactory.getBean("omp.work.event", PopGoldServiceImpl.class)
						.insertErrlog(session, errarray, billno, billmoduleid, grid);
			}

			long endtime = System.currentTimeMillis() - starttime;
			getLogger().info("edit end  : " + starttime + " elapsed: " + endtime + " ms");
			StringBuffer sb = new StringBuffer();
			// The summary gives the total, success and failure counts and the elapsed seconds
			// rounded to three decimals. errtotal repeats the failure count as a separate field.
			sb.append("修改数据合计" + (total_success + total_failed) + "条," + "成功" + total_success + "条，" + "失败"
					+ total_failed + "条," + "<br>");
			sb.append("总耗时: " + PrecisionUtils.doubleConvert((double) endtime / 1000, 3) + " s");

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

	/**
	 * 数据增加到错误日志表中
	 * 
	 * @param session
	 * @param errarray  错误信息JSON集合
	 * @param billno    单据编码
	 * @param grid
	 */
	@Transactional(propagation = Propagation.REQUIRED)
	public void insertErrlog(ServiceSession session, JSONArray errarray, String billno, String billmoduleid,
			String grid) {
		Criteria criteria = Criteria.where("ent_id").is(session.getEnt_id()).and("billno").is(billno);
		// This query also drives the delete below. Earlier log rows for the bill are removed
		// regardless of grid, since only ent_id and billno are filtered.
		Query query = new Query(criteria);
		// 删除历史错误日志
		getStorageOperations().delete(query, ImpErrLogBean.class);
		int errcnts = 0;
		List<Map<String, Object>> errList = new ArrayList<Map<String, Object>>();
		// One id is drawn per error up front, so ids.get(i) lines up with errarray index i.
		List<Long> ids = UniqueID.getUniqueIDArray(errarray.size());
		// 将错误数据存到List集合中
		for (int i = 0; i < errarray.size(); i++) {
			JSONObject errtemp = errarray.getJSONObject(i);
			Map<String, Object> det_err = new HashMap<String, Object>();
			det_err.put("ph_key", ids.get(i));
			det_err.put("ent_id", session.getEnt_id());
			det_err.put("billno", billno);
			// billmoduleid is cut to its first seven characters; for example, 6002203_1 becomes
			// 6002203.
			det_err.put("billmoduleid", billmoduleid.substring(0, 7));
			det_err.put("inputer", session.getUser_id());
			det_err.put("inputer_name", session.getUser_id());
			// rowno is null for entries recorded without a row number, such as the one for a
			// non-numeric edit value.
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
			errcnts++;
			// Rows are flushed in batches. The counter passes 1999 on the 2000th row, so 4500
			// errors go out as 2000 and 2000, with the final 500 after the loop.
			if (errcnts > 1999) {
				errcnts = 0;
				SpringBeanFactory.getBean("omp.work.event", PopGoldServiceImpl.class)
						.inserrlog(errList);
				errList.clear();
			}
		}
		if (errList.size() > 0) {
			SpringBeanFactory.getBean("omp.work.event", PopGoldServiceImpl.class)
					.inserrlog(errList);
		}
	}

	/**
	 * Extends an audited bill's end date. billno, edate, adjdatememo and yedate are all required.
	 * yedate is kept as text for the log, while the new edate travels inside the parsed bean.
	 */
	@Override
	@Transactional(propagation = Propagation.REQUIRED)
	public ServiceResponse delay(ServiceSession session, JSONObject jsonparam) throws Exception {
		// if session is null
		if (session == null) {
			return ServiceResponse.buildFailure(session, "50001");
		}
		// param required check
		if (StringUtils.isEmpty(jsonparam)) {
			return ServiceResponse.buildFailure(session, "50003");
		}
		if (StringUtils.isEmpty(jsonparam.get("billno"))) {
			return ServiceResponse.buildFailure(session, "50000", "{0} {1} is empty", new Object[] { "", "billno" });
		}
		if (StringUtils.isEmpty(jsonparam.get("edate"))) {
			return ServiceResponse.buildFailure(session, "50000", "{0} {1} is empty", new Object[] { "", "edate" });
		}
		if (StringUtils.isEmpty(jsonparam.get("adjdatememo"))) {
			return ServiceResponse.buildFailure(session, "50000", "{0} {1} is empty", new Object[] { "", "adjdatememo" });
		}
		if (StringUtils.isEmpty(jsonparam.get("yedate"))) {
			return ServiceResponse.buildFailure(session, "50000", "{0} {1} is empty", new Object[] { "", "yedate" });
		}

		// This local holds yedate, the end date before the change, which doDelay only writes into
		// the operation log text.
		String edate = jsonparam.get("yedate").toString();
		PopEventHeadBean bean = StorageUtils.parseBeanObject(jsonparam, PopEventHeadBean.class);

		bean.initUpdateMember(session);

		doDelay(bean, session, edate, (String) jsonparam.get("adjdatememo"));

		JSONObject json = new JSONObject();
		json.put("msg", "[" + jsonparam.get("billno") + "] 单据延期成功!");

		return ServiceResponse.buildSuccess(json);
	}

	
	/**
	 * Pushes a new end date through the head, the model tables and, for coupon modules, the
	 * coupons and coupon batches, then logs the change. The stored bill must be in status Y.
	 */
	@Transactional(propagation = Propagation.REQUIRED)
	public void doDelay(PopEventHeadBean bill , ServiceSession session , String edate , String adjmemo) throws Exception{
		BillAbstractHeadBean oribill = checkBillStatus(bill);
		if(!"Y".equalsIgnoreCase(oribill.getBillstatus())){
			throw new ServiceException("10000", "[{0}]单据不是已审核单据,不能延期!",new Object[]{oribill.getBillno()}) ;
		}
		FStorageOperations storage = null ;
		try{
			storage = this.getStorageOperations();
			// The database time, as a UNIX timestamp, is taken once and written to tmdd on the
			// scope and main model rows below.
			Map<String, Object> utcmap=((FMybatisTemplate)storage).getSqlSessionTemplate().selectOne("mybatis.sql.select_UNIX_TIMESTAMP");
			long utctime = Long.parseLong(utcmap.get("utctime").toString());
			
			//单据头表
			Criteria criteria = Criteria.where("ent_id").is(bill.getEnt_id())
					.and("billno").is(bill.getBillno()) ;
			
			Query query = new Query(criteria) ;
			
			Update upt = new Update() ;
			
			// The head takes the bean's edate together with the incoming ph_timestamp and modifier
			// fields.
			upt.set("edate",bill.getEdate()) ;
			upt.set("ph_timestamp", bill.getPh_timestamp()) ;
			upt.set("lastmodby", bill.getLastmodby()) ;
			upt.set("lastmodby_name", bill.getLastmodby_name()) ;
			
			storage.update(query, upt , PopEventHeadBean.class) ;
			
			//作用范围表
			SimpleDateFormat datefmt = new SimpleDateFormat("yyyy-MM-dd") ;
			
			criteria = Criteria.where("ent_id").is(bill.getEnt_id())
					.and("billid").is(bill.getBillno()) ;
			
			query = new Query(criteria) ;
			
			upt = new Update() ;
			
			upt.set("tmdd", utctime) ;
			// end_date goes to the model rows as yyyy-MM-dd text. The same Update is applied to
			// both the EvtScopeItemBean and EvtMainBean rows of the bill.
			upt.set("end_date", datefmt.format(bill.getEdate())) ;
			
			storage.update(query, upt , EvtScopeItemBean.class) ;
			
			storage.update(query, upt , EvtMainBean.class) ;
			
			// For coupon modules with a coupon type, the bill's live coupons get the new exp_date
			// and act_before. Batches keyed by src_workno get the new exp_date only while their
			// balance is above zero, so used-up batches keep their old date.
			if("6002201".equals(oribill.getBillmoduleid()) || 
				"6002206".equals(oribill.getBillmoduleid()) || 
				"6002208".equals(oribill.getBillmoduleid())){
				
				PopEventHeadBean head = (PopEventHeadBean) oribill ;
				
				//优惠券
				if(!StringUtils.isEmpty(head.getZkqtype())){
					criteria = Criteria.where("ent_id").is(head.getEnt_id())
							.and("billno").is(head.getBillno())
							.and("type_id").is(head.getZkqtype()) ;
					
					query = new Query(criteria) ;
					
					upt = new Update() ;
					
					upt.set("exp_date", bill.getEdate()) ;
					upt.set("act_before", bill.getEdate()) ;
					
					storage.update(query, upt , "accnt_coupon") ;
					
					criteria = Criteria.where("ent_id").is(head.getEnt_id())
							.and("src_workno").is(head.getBillno())
							.and("type_id").is(head.getZkqtype())
							.and("balance").gt(0) ;
					
					query = new Query(criteria) ;
					
					upt = new Update() ;
					
					upt.set("exp_date", bill.getEdate()) ;
					
					storage.update(query, upt , "accnt_batch") ;
				}
			}
			
			// Module 6002201 also extends coupons owned by its stamp rules. For each rule row with
			// module 6001203, the rule head is loaded by the rule bill number, and its own coupon
			// type and bill number drive the same two updates.
			if("6002201".equals(oribill.getBillmoduleid())){
				
				criteria = Criteria.where("ent_id").is(bill.getEnt_id())
						.and("billno").is(bill.getBillno())
						.and("poprulemoduleid").is("6001203") ;
				
				query = new Query(criteria) ;
				
				List<PopEventRuleBean> list = storage.select(query, PopEventRuleBean.class);
				
				if(list != null){
					for(PopEventRuleBean rule : list){
						criteria = Criteria.where("ent_id").is(bill.getEnt_id())
								.and("billno").is(rule.getPoprulebillno()) ;
						
						query = new Query(criteria) ;
						
						PopRuleHeadBean head = storage.selectOne(query, PopRuleHeadBean.class);
						
						if(!StringUtils.isEmpty(head.getZkqtype())){
							criteria = Criteria.where("ent_id").is(head.getEnt_id())
									.and("billno").is(head.getBillno())
									.and("type_id").is(head.getZkqtype()) ;
							
							query = new Query(criteria) ;
							
							upt = new Update() ;
							
							upt.set("exp_date", bill.getEdate()) ;
							upt.set("act_before", bill.getEdate()) ;
							
							storage.update(query, upt , "accnt_coupon") ;
							
							criteria = Criteria.where("ent_id").is(head.getEnt_id())
									.and("src_workno").is(head.getBillno())
									.and("type_id").is(head.getZkqtype())
									.and("balance").gt(0) ;
							
							query = new Query(criteria) ;
							
							upt = new Update() ;
							
							upt.set("exp_date", bill.getEdate()) ;
							
							storage.update(query, upt , "accnt_batch") ;
						}
					}
				}
			}
			
			// The log entry states the old end date, the new one formatted as yyyy-MM-dd, and the
			// reason from adjdatememo.
			operlog.log(session.getEnt_id(), oribill.getLastmodby() ,oribill.getLastmodby_name(), oribill.getBillmoduleid(), oribill.getBillno(), 
					"活动有效期调整", "单据原有效期:"+edate+"，调整后有效期:"+datefmt.format(bill.getEdate())+"，调整原因:"+adjmemo+"");
		}finally{
			if(storage != null){
				storage.destroy();
			}
		}
	}
	
	/**
	 * Accepts popeventhead as a single object or an array and returns one result per bill, as
	 * built by doReceive.
	 */
	@Override
	@Transactional(propagation = Propagation.REQUIRED)
	public ServiceResponse receive(ServiceSession session , JSONObject jsonparam) throws Exception {
		
		if(null == session){
			return ServiceResponse.buildFailure(session, "50001");
		}
		if(StringUtils.isEmpty(jsonparam)){
			return ServiceResponse.buildFailure(session, "50003");
		}
		//获取事件单据头
		if(jsonparam.get("popeventhead") == null){
			return ServiceResponse.buildFailure(session, "50000","{0} {1} is empty",new Object[]{"","popeventhead"}) ;
		}
		
		return ServiceResponse.buildSuccess(doReceive(session, jsonparam.get("popeventhead"))) ;
	}
	
	/**
	 * Rebuilds model data for bills sent from elsewhere. A flag of D only cancels the model.
	 * Otherwise the old model data is cancelled for sync-mode models or deleted for the rest, and
	 * then converted afresh from the bean with force true.
	 */
	@Transactional(propagation = Propagation.REQUIRED)
	public JSONArray doReceive(ServiceSession session , Object obj) throws Exception {
		
		JSONArray array = null ;
		
		if(obj instanceof JSONArray){
			array = (JSONArray) obj ;
		}else if(obj instanceof JSONObject){
			array = new JSONArray() ;
			array.add(obj) ;
		}
		
		JSONArray returnarray = new JSONArray() ;
		
		for(int i = 0 ; i < array.size() ; i ++){
			
			JSONObject json = array.getJSONObject(i) ;
			
			PopEventHeadBean bill = StorageUtils.parseBeanObject(json, PopEventHeadBean.class) ;
			
			bill.initUpdateMember(session);
			
			JSONObject retjson = new JSONObject() ;
			retjson.put("billno", bill.getBillno()) ;
			
			// Exceptions are caught per bill. A failing bill gets a result with error 10000 and a
			// message while the remaining bills still run, and a successful bill gets success 0.
			try {
				
				PopEventConvertModel model = PopEventConvertModel.createConvertModel(bill.getBillmoduleid()) ;
				
				if(json.containsKey("flag") && "D".equalsIgnoreCase(json.getString("flag"))){
					//销毁
					model.doCancelModel(bill.getEnt_id() , bill.getBillno());
				}else{
					if(model.isSyncmode()){
						//更新数据
						model.doCancelModel(bill.getEnt_id() , bill.getBillno());
					}else{
						//更新数据
						model.doDeleteModel(bill.getEnt_id() , bill.getBillno()) ;
					}
					model.doConvertModel(bill, true  );
				}
				
				retjson.put("success", "0") ;
				
			} catch (Exception ex) {
				retjson.put("error", "10000") ;
				retjson.put("msg", "转换模型数据异常:" + Utils.getLastExceptionMessage(ex)) ;
			}
			
			returnarray.add(retjson) ;
		}
		
		return returnarray ;
	}
	
	/**
	 * 导入时写入整个设置值
	 * @param array
	 * @param popsetmode
	 * @throws Exception
	 */
	@Transactional(propagation = Propagation.REQUIRED)
	public void importInsertDetail(JSONArray array , String popsetmode ) throws Exception {
		if ( array != null && array.size() > 0 ) {
			FStorageOperations storage = null ;
			try{
				storage = this.getStorageOperations();
				// 根据源单号、设置模式删除明细数据
				Criteria criteria_det = Criteria.where("ent_id").is(array.getJSONObject(0).get("ent_id"))
						.and("billno").is(array.getJSONObject(0).get("billno"))
						.and("popsetmodel").is(popsetmode) ;
				
				// Tenant and bill come from the first element, so the array is expected to hold
				// rows of one bill. Existing rows of that set mode are deleted and the array is
				// inserted in their place.
				Query query_det = new Query(criteria_det) ;
				
				storage.delete(query_det , PopEventDetailBean.class);
				
				storage.insert(array, AbstractEntityBean.fetchAnnotationTableName(PopEventDetailBean.class));
			}finally{
				if(storage != null){
					storage.destroy();
				}
			}
		}
	}
	
	
	/**
	 * 导入时写入整个设置值
	 * @param array
	 * @throws Exception
	 */
	@Transactional(propagation = Propagation.REQUIRED)
	public void importInsertDetail(JSONArray array ) throws Exception {
		if ( array != null && array.size() > 0 ) {
			FStorageOperations storage = null ;
			try{
				storage = this.getStorageOperations();
				// 根据源单号删除明细数据
				Criteria criteria_det = Criteria.where("ent_id").is(array.getJSONObject(0).get("ent_id"))
						.and("billno").is(array.getJSONObject(0).get("billno")) ;
				
				// Unlike the overload above, this delete has no set-mode filter, so it clears
				// every detail row of the bill before the insert.
				Query query_det = new Query(criteria_det) ;
				
				storage.delete(query_det , PopEventDetailBean.class);
				
				storage.insert(array, AbstractEntityBean.fetchAnnotationTableName(PopEventDetailBean.class));
			}finally{
				if(storage != null){
					storage.destroy();
				}
			}
		}
	}

	
	/**
	 * @Title: Verifyeffect 
	 * @description 验证返回的接口如果是异常返回则写入错误日志表,否则存入明细表
	 * @param billmoudleid
	 * @param billno
	 * @param popsetmode
	 * @param ent_id
	 * @param userid
	 * @param searchParam
	 * @param array
	 * @param errarray
	 * @return JSONObject
	 */
	@Transactional(propagation = Propagation.REQUIRED)
	public JSONObject Verifyeffect(String billmoudleid,String billno,String popsetmode,Long ent_id,String userid,String searchParam,JSONArray array,JSONArray errarray) {
		
		List<Map<String, Object>> implist = new ArrayList<Map<String, Object>>();
		
		List<Map<String, Object>> errlist = new ArrayList<Map<String, Object>>();
		
		Map<String, Object> det = new HashMap<String, Object>();
		
		// success_count and failed_count are returned to the caller, and errcnts counts error rows
		// since the last error-log flush.
		int success_count =0,failed_count=0,errcnts = 0;
		
		//清除错误日志
		Criteria criteria_log = Criteria.where("billno").is(billno)
				.and("popsetmode").is(popsetmode);
		
		Query query_log = new Query(criteria_log) ;
		// Earlier import errors are cleared by bill number and set mode, without an ent_id filter.
		getStorageOperations().delete(query_log, ImpErrLogBean.class) ;
		
		//将请求接口失败的信息也追加上
		array.addAll(errarray);
		
		if(array != null && array.size() > 0){
			
			for(int i = 0 ; i < array.size() ; i++){
				
                JSONObject item = array.getJSONObject(i) ;
                
                // A row arriving with a non-zero retcode already failed upstream. It is turned
                // into an error-log row from its own fields, and no detail check runs for it.
                if(item.getString("retcode") != null && !item.getString("retcode").equals("0")){
                	Map<String, Object> det_err = new HashMap<String, Object>();
            		det_err.put("ent_id", ent_id) ;
            		det_err.put("billno", billno) ;
            		det_err.put("popsetmodel", popsetmode) ;
            		// billmoduleid is cut to seven characters; for example, 6002201_1 becomes
            		// 6002201.
            		det_err.put("billmoduleid", billmoudleid.substring(0, 7)) ;
            		det_err.put("inputer", userid) ;
            		det_err.put("inputer_name", userid) ;
            		det_err.put("rowno", item.getInteger("rowno")) ;
            		det_err.put("retcode", item.getString("retcode")) ;
            		det_err.put("retmsg", "第"+item.getInteger("rowno")+"行"+item.get("retmsg")) ;
            					
            		det_err.put("gbid", item.get("item_code") == null ? "" : item.getString("item_code")) ;
            		det_err.put("barcode", item.get("barcode") == null ? "" : item.getString("barcode")) ;
            		det_err.put("mfid", item.get("mfid") == null ? "" : item.getString("mfid")) ;
            		det_err.put("mfid_name", item.get("mfid") == null ? "" : item.getString("mfid")) ;
            		det_err.put("supid", item.get("vendor_id") == null ? "" : item.getString("vendor_id")) ;
            		det_err.put("supid_name",item.get("vendor_name") == null ? "" : item.getString("vendor_name")) ;
            		det_err.put("ppcode", item.get("brand_code") == null ? "" : item.getString("brand_code")) ;
            		det_err.put("ppcode_name", item.get("brand_name") == null ? "" : item.getString("brand_name")) ;
            		det_err.put("catcode", item.get("cat_code") == null ? "" : item.getString("cat_code")) ;
            		det_err.put("catcode_name", item.get("cat_name") == null ? "" : item.getString("cat_name")) ;
            		
                    if((det.get("gbid") == null || det.get("gbid").equals(""))&& det.get("gbid") != null && !det.get("gbid").equals("")){
                		det.put("gbid", item.get("gbid")) ;
                	}
            		
            		errlist.add(det_err) ;
            		
            		failed_count++ ;
            		
            		errcnts++ ;
            		
            		// Error rows are flushed through the omp.work.event bean in batches of 2000,
            		// and whatever is left goes out after the loop.
            		if(errcnts > 1999){
            			errcnts = 0 ;
            			//批量写入错误日志
            	    	PopGoldServiceImpl bean = SpringBeanFactory.getBean("omp.work.event", PopGoldServiceImpl.class);
            			bean.inserrlog(errlist);
            			errlist.clear();
            		} 
                }else{
                	
                	// searchParam is parsed for each row and passed as para. It supplies defaults
                	// such as popzkfd, org_code, modifytype, fdmode and precision to the checkers.
                	JSONObject para = JSONObject.parseObject(searchParam);
                	
                	//查询系统明细商品
                	if(billmoudleid.equals("6002203_1") || billmoudleid.equals("6002201_1") ||
                			billmoudleid.equals("6002206_1") || billmoudleid.equals("6002207_1") ||billmoudleid.equals("6002214_1")){
                		// Module ids ending in _1, _2 and _3 select the goods, combination and
                		// supplier checkers, and 6002210 and 6002212 have their own. A checker
                		// returns the detail map, with retcode -1 and retmsg when it rejected the
                		// row.
                		det = Verifyeffect6002203_1(item,para,billmoudleid,billno,ent_id) ;
                    	
					}else if(billmoudleid.equals("6002203_2") || billmoudleid.equals("6002201_2") ||
                			billmoudleid.equals("6002206_2") || billmoudleid.equals("6002207_2") ||billmoudleid.equals("6002214_2")){
						det = Verifyeffect6002203_2(item,para,billmoudleid,billno,ent_id) ;
                	}else if(billmoudleid.equals("6002203_3") || billmoudleid.equals("6002201_3") ||
                			billmoudleid.equals("6002206_3") || billmoudleid.equals("6002207_3") ||billmoudleid.equals("6002214_3")){
						det = Verifyeffect6002203_3(item,para,billmoudleid,billno,ent_id) ;
                	}else if(billmoudleid.equals("6002210")){
						det = Verifyeffect6002210(item,para,billmoudleid,billno,ent_id) ;
                	}else if(billmoudleid.equals("6002212")){
						det = Verifyeffect6002212(item,para,billmoudleid,billno,ent_id) ;
                	}
                	
                	// Accepted rows get a fresh ph_key and wait in implist until the bulk insert
                	// at the end.
                	if(det.get("retcode") == null || det.get("retcode").toString().equals("0")){
                		//存入临时表
                		
                		det.put("ph_key", UniqueID.getUniqueID()) ;
                		
                		implist.add(det) ;
                		
                		success_count++ ;
                	}else{
                		
                		// The rejection message is prefixed with the row number and the fields
                		// that identify the row for its module. Example: in 6002201_1,
                		// indexOf("_1") is 7, so the store and goods are named.
                		StringBuffer msg = new StringBuffer() ;
                		msg.append("第"+item.getInteger("rowno")+"行") ; 
                		if( (billmoudleid.indexOf("_1") > 0)
                				|| (billmoudleid.equals("6002210") ) || (billmoudleid.equals("6002212") )  ){
                			msg.append("门店["+item.get("mfid")+"]") ; 
	                		if(det.get("barcode") != null && !det.get("barcode").toString().equals("")){
	                			msg.append("商品编码["+item.get("item_code")+"]") ;
	                			msg.append("商品条码["+item.get("barcode")+"]") ;
	                		}else{
	                			msg.append("商品["+item.get("gbid")+"]") ;
	                		}
						}else if(billmoudleid.indexOf("_2") > 0){
							if(item.get("mfid") != null && !item.get("mfid").equals("")) msg.append("门店["+item.get("mfid")+"]") ; 
							if(item.get("catcode") != null && !item.get("catcode").equals("")) msg.append("商品类别["+item.get("catcode")+"]") ; 
							if(item.get("ppcode") != null && !item.get("ppcode").equals("")) msg.append("商品品牌["+item.get("ppcode")+"]") ; 
						}else if(billmoudleid.indexOf("_3") > 0){
							if(item.get("mfid") != null && !item.get("mfid").equals("")) msg.append("门店["+item.get("mfid")+"]") ; 
							if(item.get("supid") != null && !item.get("supid").equals("")) msg.append("供应商编码["+item.get("supid")+"]") ; 
						}
                		
                    	msg.append(det.get("retmsg")) ;
                    	
                    	// The rejected detail map itself becomes the error-log row. Identifying
                    	// fields that are missing are filled with empty strings.
                    	det.put("retcode", det.get("retcode")) ;
                    	det.put("retmsg", msg.toString()) ;
                    	
                        det.put("billmoduleid", billmoudleid.substring(0, 7)) ;
                		det.put("inputer", userid) ;
                		det.put("inputer_name", userid) ;
                		
                		det.put("gbid", det.get("gbid") == null ? "" : det.get("gbid")) ;
                		det.put("barcode", det.get("gbbarcode") == null ? "" : det.get("gbbarcode")) ;
                		det.put("mfid", det.get("mfid") == null ? "" : det.get("mfid")) ;
                		det.put("mfid_name", det.get("mfid") == null ? "" : det.get("mfid")) ;
                		det.put("supid", det.get("supid") == null ? "" : det.get("supid")) ;
                		det.put("supid_name",det.get("supid_name") == null ? "" : det.get("supid_name")) ;
                		det.put("ppcode", det.get("ppcode") == null ? "" : det.get("ppcode")) ;
                		det.put("ppcode_name", det.get("ppcode_name") == null ? "" : det.get("ppcode_name")) ;
                		det.put("catcode", det.get("catcode") == null ? "" : det.get("catcode")) ;
                		det.put("catcode_name", det.get("catcode_name") == null ? "" : det.get("catcode_name")) ;
                		
                		errlist.add(det) ;
                		
                		failed_count++ ;
                		
                		errcnts++ ;
                		
                		if(errcnts > 1999){
                			errcnts = 0 ;
                			//批量写入错误日志
                	    	PopGoldServiceImpl bean = SpringBeanFactory.getBean("omp.work.event", PopGoldServiceImpl.class);
                			bean.inserrlog(errlist);
                			errlist.clear();
                		}
                	}
				}
			}
		}
		
		//最后一批数据
		if(errcnts > 0){
			//批量写入错误日志
	    	PopGoldServiceImpl bean = SpringBeanFactory.getBean("omp.work.event", PopGoldServiceImpl.class);
				
			bean.inserrlog(errlist);
		}
		
		//将有效数据存入明细表
		List<Map<String, Object>> intemp = new ArrayList<Map<String, Object>>();
		
		// Detail rows are replaced only when at least one row passed. 6002210 clears the
		// ModifyEventDetailBean rows of the set mode, and other modules clear PopEventDetailBean
		// rows.
		if(success_count > 0){
			if(billmoudleid.equals("6002210")){
				//清空单据明细
				Criteria criteria_det = Criteria.where("ent_id").is(ent_id)
						.and("billno").is(billno)
						.and("popsetmodel").is(popsetmode) ;
				
				Query query_det = new Query(criteria_det) ;
				
				getStorageOperations().delete(query_det , ModifyEventDetailBean.class);
				
			}else{
				//清空单据明细
				Criteria criteria_det = Criteria.where("ent_id").is(ent_id)
						.and("billno").is(billno)
						.and("popsetmodel").is(popsetmode) ;
				
				Query query_det = new Query(criteria_det) ;
				
				getStorageOperations().delete(query_det , PopEventDetailBean.class);
			}
			
	    	// Inserts go out in chunks of 2000 through insdet. With 4500 rows, a chunk is sent
	    	// when i is 1999 and when it is 3999, and the last 500 go after the loop.
	    	for(int i = 0 ; i < implist.size(); i++){
	    		
	    		intemp.add(implist.get(i)) ;
	    		
	    		if ((i+1) % 2000 == 0){
	    			PopGoldServiceImpl bean = SpringBeanFactory.getBean("omp.work.event", PopGoldServiceImpl.class);
	    			bean.insdet(intemp,billmoudleid);
	    			intemp.clear();
	    		}
	    	}
	    	if (intemp.size() > 0){
	    		PopGoldServiceImpl bean = SpringBeanFactory.getBean("omp.work.event", PopGoldServiceImpl.class);
        		bean.insdet(intemp,billmoudleid);
	    	}
		}
		
		// The caller gets only the two counts; accepted rows are already stored and failures are
		// in the error log.
		JSONObject rtnjson = new JSONObject();
		rtnjson.put("total_success", success_count);
		rtnjson.put("total_failed", failed_count);
		return rtnjson ;
	}

	

	/**
	 * 校验导入的商品行并生成明细数据，校验失败时返回的map中带有retcode=-1和retmsg
	 */
	@Transactional(propagation = Propagation.REQUIRED)
	public Map<String,Object> Verifyeffect6002203_1(JSONObject item,JSONObject para,String billmoudleid,String billno,Long ent_id){

		final Map<String, Object> impdet = new HashMap<String, Object>();
		// multeorg marks a row whose store is ALL when org_code in para lists several stores,
		// detected by a comma after the first character. ALL with S01,S02 gives true; ALL with S01
		// gives false.
		boolean multeorg=false;
		if(item.getString("mfid").toUpperCase().equals("ALL")&&para.getString("org_code").indexOf(",")>0) multeorg=true;
		impdet.put("rowno",item.getInteger("rowno")); //单据序号
		impdet.put("billno",billno);
		impdet.put("ent_id",ent_id);
		impdet.put("billmoudleid",billmoudleid.substring(0,7));
		// Codes are trimmed, and names are stored as the code in brackets followed by the name,
		// for example [S01] then the store name.
		impdet.put("mfid",item.getString("mfid").trim());
		impdet.put("mfid_name","["+item.getString("mfid").trim()+"]"+item.getString("mfid_name"));
		impdet.put("gbbarcode",item.getString("barcode").trim()); //商品条码
		impdet.put("gbid",item.getString("item_code").trim()); //商品编码
		impdet.put("gbname",item.getString("item_name").trim());
		impdet.put("oldjj",item.getDouble("purchase_price"));
		impdet.put("oldprice",item.getDouble("sale_price"));
		impdet.put("wmid",item.getString("trading_term")); //贸易代码
		impdet.put("status",item.getString("status"));
		impdet.put("goodstype",item.getString("mattype"));
		impdet.put("catcode",item.getString("cat_code").trim()); //商品类別
		impdet.put("catcode_name","["+item.getString("cat_code").trim()+"]"+item.getString("cat_name")); //商品类別名称
		impdet.put("ppcode",item.getString("brand_code").trim()); //商品品牌
		impdet.put("ppcode_name","["+item.getString("brand_code").trim()+"]"+item.getString("brand_name")); //商品品牌名称
		impdet.put("popjoinmodel",item.get("popjoinmodel")!=null&&!item.get("popjoinmodel").equals("")?
                                  item.get("popjoinmodel"):"N");  //进入模式
		// Goods rows are stored with popsetmodel 1.
		impdet.put("popsetmodel","1");  //设置模式
		// 6002214_1 skips all pricing and only sets the deduction supplier, in the else branch at
		// the end.
		if (!billmoudleid.equals("6002214_1")){
			//6002207_1 只允许异常出清状态的商品
			if (billmoudleid.equals("6002207_1")) {

				// Status must be exactly 7; otherwise the row is rejected before any price field
				// is read.
				if (!item.getString("status").equals("7")){
					impdet.put("retcode", "-1");
					impdet.put("retmsg", "不属于异常出清状态");
					return impdet;
				}
				// gbactiveflag is set only for 6002207_1, trimmed from activeflag, or empty when
				// that field is blank.
				if(!StringUtils.isEmpty(item.get("activeflag"))) {
					impdet.put("gbactiveflag",item.getString("activeflag").trim()); //商品主活动
				}else {
					impdet.put("gbactiveflag","");
				}
			}

			//多门店(ALL)时不带扣款供应商
			if(multeorg){
				// A multi-store row gets no deduction flag or deduction supplier. Its supplier
				// discount share comes from the row, or from para when the row's value is blank.
				impdet.put("ispopkk","");
				impdet.put("kksupid","");
				impdet.put("kksupid_name","");
				//供应商折扣承担
				if(item.get("popzkfd")!=null&&!item.get("popzkfd").equals("")){
					impdet.put("popzkfd",item.getDouble("popzkfd"));
				}else {
					impdet.put("popzkfd",para.getDouble("popzkfd"));
				}
			}else{
				if(item.get("ispopkk")!=null&&!item.get("ispopkk").equals("")){
					impdet.put("ispopkk",item.getString("ispopkk").toString());

					// ispopkk 2 forces the supplier discount share to 0 whatever the row says.
					// Other values take popzkfd from the row or from para.
					if(impdet.get("ispopkk").toString().equals("2")) {
						impdet.put("popzkfd", 0);
					}else {

						//供应商折扣承担
						if(item.get("popzkfd")!=null&&!item.get("popzkfd").equals("")){
							impdet.put("popzkfd",item.getDouble("popzkfd"));
						}else {
							impdet.put("popzkfd",para.getDouble("popzkfd"));
						}
					}
				}else {
					impdet.put("ispopkk","");

					//供应商折扣承担
					if(item.get("popzkfd")!=null&&!item.get("popzkfd").equals("")){
						impdet.put("popzkfd",item.getDouble("popzkfd"));
					}else {
						impdet.put("popzkfd",para.getDouble("popzkfd"));
					}
				}
			}

			// The deduction supplier comes from kksupid, or from vendor_id when kksupid is blank.
			// The name is stored as the bracketed code followed by the name.
			if(item.get("kksupid")!=null&&!item.get("kksupid").equals("")){
				impdet.put("kksupid",item.getString("kksupid"));
				impdet.put("kksupid_name","["+item.getString("kksupid")+"]"+item.getString("kksupid_name"));
			}else {
				if(item.getString("vendor_id")!=null&&!item.getString("vendor_id").equals("")){
					impdet.put("kksupid",item.getString("vendor_id"));
					impdet.put("kksupid_name","["+item.getString("vendor_id")+"]"+item.getString("vendor_name"));
				}
			}

			// Blank numeric fields default to 0 for popjj, orderlimit and the four per-customer
			// and per-event limits.
			if(item.get("popjj")!=null&&!item.get("popjj").equals("")){
				impdet.put("popjj",Double.parseDouble(item.get("popjj").toString())); //活动进价
			}else{
				impdet.put("popjj",0); //活动进价
			}


			if(item.get("orderlimit")!=null&&!item.get("orderlimit").equals("")){
				impdet.put("orderlimit",Double.parseDouble(item.get("orderlimit").toString())); //限购数量
			}else{
				impdet.put("orderlimit",0); //限购数量
			}

			if(item.get("custdaylimit")!=null&&!item.get("custdaylimit").equals("")){
				impdet.put("custdaylimit",Double.parseDouble(item.get("custdaylimit").toString())); //每人每天
			}else{
				impdet.put("custdaylimit",0); //每人每天
			}

			if(item.get("custtotlimit")!=null&&!item.get("custtotlimit").equals("")){
				impdet.put("custtotlimit",Double.parseDouble(item.get("custtotlimit").toString())); //每人总量
			}else{
				impdet.put("custtotlimit",0); //每人总量
			}

			if(item.get("topicdaylimit")!=null&&!item.get("topicdaylimit").equals("")){
				impdet.put("topicdaylimit",Double.parseDouble(item.get("topicdaylimit").toString())); //活动每天
			}else{
				impdet.put("topicdaylimit",0); //活动每天
			}

			if(item.get("topictotlimit")!=null&&!item.get("topictotlimit").equals("")){
				impdet.put("topictotlimit",Double.parseDouble(item.get("topictotlimit").toString())); //活动总量
			}else{
				impdet.put("topictotlimit",0); //活动总量
			}

			// popzkmk must lie between 0 and 1 inclusive. 1.2 or -0.1 rejects the row, and a blank
			// field stores 0.
			if (!StringUtils.isEmpty(item.get("popzkmk"))){ //商品折扣门槛
	           if(Double.parseDouble(item.get("popzkmk").toString())>1||Double.parseDouble(item.get("popzkmk").toString())<0){
				  impdet.put("retcode", "-1");
	              impdet.put("retmsg", "折扣门槛不在0-1范围内");
	              return impdet;
	           }else{
				   impdet.put("popzkmk",Double.parseDouble(item.get("popzkmk").toString())); //商品折扣门槛
			   }
			}else{
				impdet.put("popzkmk",0); //商品折扣门槛
			}

			
			String modifytype = para.get("modifytype").toString();
			String fdmode=para.get("fdmode").toString();

			// popzkfd is still null when neither the row nor para supplies it, and then the row is
			// rejected. Otherwise it must lie between 0 and 1 inclusive.
			if(impdet.get("popzkfd")==null || impdet.get("popzkfd").equals("")){
				impdet.put("retcode", "-1");
				impdet.put("retmsg", "请输入供应商折扣承担");
				return impdet;
			}
			
			double popzkfd=Double.parseDouble(impdet.get("popzkfd").toString());
			
			if(popzkfd<0||popzkfd>1){
				impdet.put("retcode", "-1");
				impdet.put("retmsg", "供应商折扣承担只能0-1之间");
				return impdet;
			}
			
			boolean flag=true;
			// 6002201_1 neither sets newjj nor checks the sale price against it.
			if (billmoudleid.equals("6002201_1")) flag=false; //6002201_1不取新进价也不校验
			if(flag){
				// With fdmode 1, newjj comes from the row or, when blank, from purchase_price, and
				// a negative value rejects the row; other fdmode values take purchase_price.
				// Unless modifytype is 3 or 4, a sale price below newjj rejects the row.
				if(fdmode.equals("1")){
					if(item.get("newjj")!=null && !item.get("newjj").equals("")){
						impdet.put("newjj",Double.parseDouble(item.get("newjj").toString())); //新进价
					}else{
						impdet.put("newjj",item.getDouble("purchase_price")); //商品进价
					}
					if(Double.parseDouble(impdet.get("newjj").toString())<0){
						impdet.put("retcode", "-1");
						impdet.put("retmsg", "新进价不能小于0");
						return impdet;
					}
				}else {
					impdet.put("newjj",item.getDouble("purchase_price")); //商品进价
				}

				if(!modifytype.equals("3") && !modifytype.equals("4")){ //modifytype为3、4时不校验售价低于新进价
					if(item.getDouble("sale_price")<Double.parseDouble(impdet.get("newjj").toString())){
						impdet.put("retcode", "-1");
						impdet.put("retmsg", "售价不允许小于商品新进价");
						return impdet;
					}
				}
			}
			// Only 6002203_1 and 6002206_1 compute prices. prcmode 1 takes a target price, 2 a
			// rate and 3 an amount off, and the other two values are derived from sale_price.
			// precision defaults to 0, which skips doubleConvert; any other code rounds the new
			// price through it.
			if(billmoudleid.equals("6002203_1") || billmoudleid.equals("6002206_1")) { //按折扣形式计算折后价、折扣率和减价金额
				if(item.getString("prcmode")==null || item.getString("prcmode").equals("")){
					impdet.put("retcode", "-1");
					impdet.put("retmsg", "请输入折扣形式");
					return impdet;
				}
				impdet.put("prcmode", item.getString("prcmode"));

				String Precision=para.get("precision")==null?"0":para.get("precision").toString();
				
				
				// A target price needs a non-zero sale price, because disrate divides by it.
				if(impdet.get("prcmode").toString().equals("1")&&item.getDouble("sale_price")==0){
					impdet.put("retcode", "-1");
					impdet.put("retmsg", "售价为0的商品不允许设置成指定成交价");
					return impdet;
				}
					
				if(impdet.get("prcmode").toString().equals("1")){
					if(item.get("disprice")==null || item.get("disprice").equals("")){
						impdet.put("retcode", "-1");
						impdet.put("retmsg", "请输入折后价");
						return impdet;
					}
					if(Double.parseDouble(item.get("disprice").toString())<=0){
						impdet.put("retcode", "-1");
						impdet.put("retmsg", "折后价不能小于等于0");
						return impdet;
					}
					// The raw target price is stored first and used for the checks, and the
					// rounded one replaces it at the end. Example with precision 0: sale price 20
					// and target 15 give disamt 5 and disrate 0.75.
					double disprice=item.getDouble("disprice");
					
					impdet.put("disprice", disprice);
					
					
					if(!Precision.equals("0")) disprice=doubleConvert(disprice,Precision);
					
					double disrate=0;
					double disamt=0;
					
					disamt=item.getDouble("sale_price")-disprice;
					disrate=disprice/item.getDouble("sale_price");
					// A multi-store row skips the not-above-sale-price check but still needs newjj
					// at or below oldjj.
					if(!multeorg){
						if(Double.parseDouble(impdet.get("disprice").toString())>item.getDouble("sale_price"))
						{
							impdet.put("retcode", "-1");
							impdet.put("retmsg", "新售价不允许高于原售价");
							return impdet;
						}
						if(Double.parseDouble(impdet.get("newjj").toString())>Double.parseDouble(impdet.get("oldjj").toString()))
						{
							impdet.put("retcode", "-1");
							impdet.put("retmsg", "新进价不允许高于原进价");
							return impdet;
						}
					}else{
						if(Double.parseDouble(impdet.get("newjj").toString())>Double.parseDouble(impdet.get("oldjj").toString()))
						{
							impdet.put("retcode", "-1");
							impdet.put("retmsg", "新进价不允许高于原进价");
							return impdet;
						}
					}
					
					// Unless modifytype is 3 or 4, a new price below newjj rejects the row.
					if(!modifytype.equals("3") && !modifytype.equals("4")){ //modifytype为3、4时不校验新售价低于新进价
						if(Double.parseDouble(impdet.get("disprice").toString())<Double.parseDouble(impdet.get("newjj").toString()))
						{
							impdet.put("retcode", "-1");
							impdet.put("retmsg", "新售价不允许低于新进价");
							return impdet;
						}
					}
					impdet.put("disprice", disprice);
					impdet.put("disrate", disrate);
					impdet.put("disamt",disamt);
					
				}else if(item.getString("prcmode").equals("2")){
					if(item.get("disrate")==null || item.get("disrate").equals("")){
						impdet.put("retcode", "-1");
						impdet.put("retmsg", "请输入折扣率");
						return impdet;
					}
					if(Double.parseDouble(item.get("disrate").toString())>1 || Double.parseDouble(item.get("disrate").toString())<0){
						impdet.put("retcode", "-1");
						impdet.put("retmsg", "折扣率只能在0-1之间");
						return impdet;
					}
					
					double disprice=0;
					double disamt=0;
					
					// Example: sale price 20 and rate 0.8 give disprice 16 and disamt 4. The rate
					// is stored as given in the row.
					disprice=item.getDouble("sale_price")*item.getDouble("disrate");
					if(!Precision.equals("0")) disprice=doubleConvert(disprice,Precision);
					
					disamt=item.getDouble("sale_price")-disprice;
					if(!multeorg){
					if(disprice>item.getDouble("sale_price"))
					{
						impdet.put("retcode", "-1");
						impdet.put("retmsg", "新售价不允许高于原售价");
						return impdet;
					}
					if(Double.parseDouble(impdet.get("newjj").toString())>Double.parseDouble(impdet.get("oldjj").toString()))
					{
						impdet.put("retcode", "-1");
						impdet.put("retmsg", "新进价不允许高于原进价");
						return impdet;
					}
					}else{
						if(Double.parseDouble(impdet.get("newjj").toString())>Double.parseDouble(impdet.get("oldjj").toString()))
						{
							impdet.put("retcode", "-1");
							impdet.put("retmsg", "新进价不允许高于原进价");
							return impdet;
						}
					}
					
					if(!modifytype.equals("3") && !modifytype.equals("4")){ //modifytype为3、4时不校验新售价低于新进价
						if(disprice<Double.parseDouble(impdet.get("newjj").toString()))
						{
							impdet.put("retcode", "-1");
							impdet.put("retmsg", "新售价不允许低于新进价");
							return impdet;
						}
					}
					impdet.put("disprice", disprice);
					impdet.put("disrate", item.get("disrate"));
					impdet.put("disamt",disamt);
				}else if(item.getString("prcmode").equals("3")){
					if(item.get("disamt")==null || item.get("disamt").equals("")){
						impdet.put("retcode", "-1");
						impdet.put("retmsg", "请输入减价金额");
						return impdet;
					}
					if(Double.parseDouble(item.get("disamt").toString())<0){
						impdet.put("retcode", "-1");
						impdet.put("retmsg", "减价金额不能小于0");
						return impdet;
					}
				
					double disprice=0;
					double disrate=0;
					// Example: sale price 20 and amount 5 give disprice 15 and disrate 0.75. The
					// amount is stored as given in the row.
					disprice=item.getDouble("sale_price")-item.getDouble("disamt");
					if(!Precision.equals("0")) disprice=doubleConvert(disprice,Precision);
					
					disrate=disprice/item.getDouble("sale_price");
					if(!multeorg){
					if(disprice>item.getDouble("sale_price"))
					{
						impdet.put("retcode", "-1");
						impdet.put("retmsg", "新售价不允许高于原售价");
						return impdet;
					}
					if(Double.parseDouble(impdet.get("newjj").toString())>Double.parseDouble(impdet.get("oldjj").toString()))
					{
						impdet.put("retcode", "-1");
						impdet.put("retmsg", "新进价不允许高于原进价");
						return impdet;
					}
					}else{
						if(Double.parseDouble(impdet.get("newjj").toString())>Double.parseDouble(impdet.get("oldjj").toString()))
						{
							impdet.put("retcode", "-1");
							impdet.put("retmsg", "新进价不允许高于原进价");
							return impdet;
						}
					}
					
					if(!modifytype.equals("3") && !modifytype.equals("4")){ //modifytype为3、4时不校验新售价低于新进价
						if(disprice<Double.parseDouble(impdet.get("newjj").toString()))
						{
							impdet.put("retcode", "-1");
							impdet.put("retmsg", "新售价不允许低于新进价");
							return impdet;
						}
					}
					impdet.put("disprice", disprice); 
					impdet.put("disrate", disrate);
					impdet.put("disamt", item.get("disamt"));
				}else {
					impdet.put("retcode", "-1");
					impdet.put("retmsg", "折扣方式不正确");
					return impdet;
				}
			}
		}else { //6002214_1 只处理扣款供应商
			// For 6002214_1, a multi-store row clears the deduction supplier. Otherwise kksupid is
			// taken first, and vendor_id, when present, overwrites it.
			if(multeorg){
				impdet.put("ispopkk","");
				impdet.put("kksupid","");
				impdet.put("kksupid_name","");
			}else {
				if(item.get("kksupid")!=null&&!item.get("kksupid").equals("")){
					impdet.put("kksupid",item.getString("kksupid"));
					impdet.put("kksupid_name","["+item.getString("kksupid")+"]"+item.getString("kksupid_name"));
				}
				
				if(item.getString("vendor_id")!=null&&!item.getString("vendor_id").equals("")){
					impdet.put("kksupid",item.getString("vendor_id"));
					impdet.put("kksupid_name","["+item.getString("vendor_id")+"]"+item.getString("vendor_name"));
				}
				
			}
			
		}
			
				
		return impdet;
	
  }



    //checks an import row and builds its detail map (popsetmodel 2); sets retcode/retmsg on failure
    @Transactional(propagation = Propagation.REQUIRED)
    public Map<String,Object> Verifyeffect6002203_2(JSONObject item ,JSONObject para,String billmoudleid,String billno,Long ent_id) {

        // Identifying fields are optional here. A blank store, brand or category is stored as an
        // empty string, so a row can name any mix of them.
        Map<String,Object>impdet=new HashMap<String,Object>();
        
        impdet.put("rowno",item.getInteger("rowno"));
        impdet.put("billno",billno);
        impdet.put("ent_id", ent_id);
        impdet.put("billmoudleid",billmoudleid.substring(0,7));        
        if (item.getString("mfid")!= null&&!item.getString("mfid").equals("")){

            impdet.put("mfid",item.getString("mfid").trim());
            impdet.put("mfid_name","["+item.getString("mfid").trim()+"]"+item.getString("mfid_name"));  
        }
        else {
            impdet.put("mfid","");
            impdet.put("mfid_name","");              
        }
        if (item.getString("ppcode")!= null&&!item.getString("ppcode").equals("")){

            impdet.put("ppcode",item.getString("ppcode").trim());
            impdet.put("ppcode_name","["+item.getString("ppcode").trim()+"]"+item.getString("ppcode_name"));  
        }
        else {
            impdet.put("ppcode","");
            impdet.put("ppcode_name","");                
        }
        if (item.getString("catcode")!= null&&!item.getString("catcode").equals("")){

            impdet.put("catcode",item.getString("catcode").trim());
            impdet.put("catcode_name","["+item.getString("catcode").trim()+"]"+item.getString("catcode_name"));  
        }
        else {
            impdet.put("catcode","");
            impdet.put("catcode_name","");                
        }
        // Combination rows use popsetmodel 2.
        impdet.put("popsetmodel","2");
        impdet.put("popjoinmodel",(item.get("popjoinmodel")!=null&&!item.get("popjoinmodel").equals(""))?item.get("popjoinmodel"):"N");
        // 6002214_2 stores only the identifying fields. Other modules add purchase fund, supplier
        // share and limits, with the same defaults and 0-to-1 ranges as the goods checker.
        if (!billmoudleid.equals("6002214_2")){
            if (item.get("popjj")!= null&&!item.get("popjj").equals("")){
                impdet.put("popjj",Double.parseDouble(item.get("popjj").toString()));
            }
            else{
                impdet.put("popjj",0);
            } 
            // ispopkk is set empty for these rows, and popzkfd comes from the row or from para.
            impdet.put("ispopkk","");
            if (item.get("popzkfd")!= null&&!item.get("popzkfd").equals("")){
                impdet.put("popzkfd",item.getDouble("popzkfd"));
            }
            else{
                impdet.put("popzkfd",para.getDouble("popzkfd"));
            }
            if (item.get("orderlimit")!= null&&!item.get("orderlimit").equals("")){
                impdet.put("orderlimit",Double.parseDouble(item.get("orderlimit").toString()));
            }
            else{
                impdet.put("orderlimit",0);
            } 
            if (item.get("custdaylimit")!= null&&!item.get("custdaylimit").equals("")){
                impdet.put("custdaylimit",Double.parseDouble(item.get("custdaylimit").toString()));
            }
            else{
                impdet.put("custdaylimit",0);
            } 
            if (item.get("custtotlimit")!= null&&!item.get("custtotlimit").equals("")){
                impdet.put("custtotlimit",Double.parseDouble(item.get("custtotlimit").toString()));
            }
            else{
                impdet.put("custtotlimit",0);
            }
            if (item.get("topicdaylimit")!= null&&!item.get("topicdaylimit").equals("")){
                impdet.put("topicdaylimit",Double.parseDouble(item.get("topicdaylimit").toString()));
            }
            else{
                impdet.put("topicdaylimit",0);
            } 
            if (item.get("topictotlimit")!= null&&!item.get("topictotlimit").equals("")){
                impdet.put("topictotlimit",Double.parseDouble(item.get("topictotlimit").toString()));
            }
            else{
                impdet.put("topictotlimit",0);
            }
            
            if ( !StringUtils.isEmpty(item.get("popzkmk"))){
            	if(Double.parseDouble(item.get("popzkmk").toString()) > 1.00 || 
            			Double.parseDouble(item.get("popzkmk").toString()) < 0){
            		
            		impdet.put("retcode", "-1");
            		impdet.put("retmsg", "折扣门槛不在0-1范围内");
            		return impdet;
            	}
                impdet.put("popzkmk",Double.parseDouble(item.get("popzkmk").toString()));
            }
            else{
                impdet.put("popzkmk",0);
            }            
            if (impdet.get("popzkfd")== null||impdet.get("popzkfd").equals("")){
                impdet.put("retcode","-1");
                impdet.put("retmsg","请输入供应商折扣承担");
                return impdet;
            }  
            double popzkfd=Double.parseDouble(impdet.get("popzkfd").toString());
            if (popzkfd<0||popzkfd>1){
                impdet.put("retcode","-1");
                impdet.put("retmsg","供应商折扣承担只能0-1之间");
                return impdet;
            }             
            // Only 6002203_2 and 6002206_2 need a price mode, and only 2 or 3 are accepted; mode 1
            // is rejected as incorrect. Mode 2 stores the rate with disamt and disprice at 0. Mode
            // 3 stores the amount with disrate and disprice at 0.
            if (billmoudleid.equals("6002203_2")||billmoudleid.equals("6002206_2")){
                if (item.getString("prcmode")== null||item.getString("prcmode").equals("")){
                    impdet.put("retcode","-1");
                    impdet.put("retmsg","请输入折扣形式");
                    return impdet;
                }
                impdet.put("prcmode",item.getString("prcmode"));
                if (impdet.get("prcmode").toString().equals("2")){
                    if (item.get("disrate")== null||item.get("disrate").equals("")){
                        impdet.put("retcode","-1");
                        impdet.put("retmsg","请输入折扣率");
                        return impdet;
                    }    
                    if (Double.parseDouble(item.get("disrate").toString())>1||Double.parseDouble(item.get("disrate").toString())<0){
                        impdet.put("retcode","-1");
                        impdet.put("retmsg","折扣率只能在0-1之间");
                        return impdet;    
                    }     
                    impdet.put("disamt",0);
                    impdet.put("disprice",0);
                    impdet.put("disrate",Double.parseDouble(item.get("disrate").toString()));                     
                }
                else{
                    if (impdet.get("prcmode").toString().equals("3")){
                        if (item.get("disamt")== null||item.get("disamt").equals("")){
                            impdet.put("retcode","-1");
                            impdet.put("retmsg","请输入减价金额");
                            return impdet;
                        } 
                        if (Double.parseDouble(item.get("disamt").toString())<0){
                            impdet.put("retcode","-1");
                            impdet.put("retmsg","减价金额不能小于0");
                            return impdet;    
                        }      
                        impdet.put("disrate",0);
                        impdet.put("disamt",Double.parseDouble(item.get("disamt").toString()));
                        impdet.put("disprice",0);  
                    }
                    else{
                        impdet.put("retcode","-1");
                        impdet.put("retmsg","折扣方式不正确");
                        return impdet;
                    }
                }
            }            
        }
        return impdet;
    }
   
  //checks an import row and builds its detail map (popsetmodel 3, supplier from code/name)
    @Transactional(propagation = Propagation.REQUIRED)
    public Map<String,Object> Verifyeffect6002203_3(JSONObject item ,JSONObject para,String billmoudleid,String billno,Long ent_id) {

        // Follows the same flow as the combination checker, for supplier rows stored with
        // popsetmodel 3.
        Map<String,Object>impdet=new HashMap<String,Object>();
        
        impdet.put("rowno",item.getInteger("rowno"));
        impdet.put("billno",billno);
        impdet.put("ent_id", ent_id);
        impdet.put("billmoudleid",billmoudleid.substring(0,7));  
        if (item.getString("mfid")!= null&&!item.getString("mfid").equals("")){
            impdet.put("mfid",item.getString("mfid").trim());
            impdet.put("mfid_name","["+item.getString("mfid").trim()+"]"+item.getString("mfid_name"));  
        }
        else {
            impdet.put("mfid","");
            impdet.put("mfid_name","");              
        }
        // Supplier code and name come from the row's code and name fields as given, without
        // trimming.
        impdet.put("supid",item.getString("code"));
        impdet.put("supid_name",item.getString("name")); 
        impdet.put("popsetmodel","3");
        impdet.put("popjoinmodel",(item.get("popjoinmodel")!=null&&!item.get("popjoinmodel").equals(""))?item.get("popjoinmodel"):"N");
        // 6002214_3 keeps only the identifying fields. Other modules apply the defaults and 0-to-1
        // ranges of the combination checker, and 6002203_3 and 6002206_3 also apply its price-mode
        // rules.
        if (!billmoudleid.equals("6002214_3")){
            if (item.get("popjj")!= null&&!item.get("popjj").equals("")){
                impdet.put("popjj",Double.parseDouble(item.get("popjj").toString()));
            }
            else{
                impdet.put("popjj",0);
            } 
            impdet.put("ispopkk","");
            if (item.get("popzkfd")!= null&&!item.get("popzkfd").equals("")){
                impdet.put("popzkfd",item.getDouble("popzkfd"));
            }
            else{
                impdet.put("popzkfd",para.getDouble("popzkfd"));
            }
            if (item.get("orderlimit")!= null&&!item.get("orderlimit").equals("")){
                impdet.put("orderlimit",Double.parseDouble(item.get("orderlimit").toString()));
            }
            else{
                impdet.put("orderlimit",0);
            } 
            if (item.get("custdaylimit")!= null&&!item.get("custdaylimit").equals("")){
                impdet.put("custdaylimit",Double.parseDouble(item.get("custdaylimit").toString()));
            }
            else{
                impdet.put("custdaylimit",0);
            } 
            if (item.get("custtotlimit")!= null&&!item.get("custtotlimit").equals("")){
                impdet.put("custtotlimit",Double.parseDouble(item.get("custtotlimit").toString()));
            }
            else{
                impdet.put("custtotlimit",0);
            }
            if (item.get("topicdaylimit")!= null&&!item.get("topicdaylimit").equals("")){
                impdet.put("topicdaylimit",Double.parseDouble(item.get("topicdaylimit").toString()));
            }
            else{
                impdet.put("topicdaylimit",0);
            } 
            if (item.get("topictotlimit")!= null&&!item.get("topictotlimit").equals("")){
                impdet.put("topictotlimit",Double.parseDouble(item.get("topictotlimit").toString()));
            }
            else{
                impdet.put("topictotlimit",0);
            }
            
            if ( !StringUtils.isEmpty(item.get("popzkmk"))){
                if(Double.parseDouble(item.get("popzkmk").toString()) > 1.00 || 
                			Double.parseDouble(item.get("popzkmk").toString()) < 0){
                		
                		impdet.put("retcode", "-1");
                		impdet.put("retmsg", "折扣门槛不在0-1范围内");
                		return impdet;
                }
                impdet.put("popzkmk",Double.parseDouble(item.get("popzkmk").toString()));
            }
            else{
                impdet.put("popzkmk",0);
            }            
            if (impdet.get("popzkfd")== null||impdet.get("popzkfd").equals("")){
                impdet.put("retcode","-1");
                impdet.put("retmsg","请输入供应商折扣承担");
                return impdet;
            }  
            double popzkfd=Double.parseDouble(impdet.get("popzkfd").toString());
            if (popzkfd<0||popzkfd>1){
                impdet.put("retcode","-1");
                impdet.put("retmsg","供应商折扣承担只能0-1之间");
                return impdet;
            }             
            if (billmoudleid.equals("6002203_3")||billmoudleid.equals("6002206_3")){
                if (item.getString("prcmode")== null||item.getString("prcmode").equals("")){
                    impdet.put("retcode","-1");
                    impdet.put("retmsg","请输入折扣形式");
                    return impdet;
                }
                impdet.put("prcmode",item.getString("prcmode"));
                if (impdet.get("prcmode").toString().equals("2")){
                    if (item.get("disrate")== null||item.get("disrate").equals("")){
                        impdet.put("retcode","-1");
                        impdet.put("retmsg","请输入折扣率");
                        return impdet;
                    }    
                    if (Double.parseDouble(item.get("disrate").toString())>1||Double.parseDouble(item.get("disrate").toString())<0){
                        impdet.put("retcode","-1");
                        impdet.put("retmsg","折扣率只能在0-1之间");
                        return impdet;    
                    }     
                    impdet.put("disamt",0);
                    impdet.put("disprice",0);
                    impdet.put("disrate",Double.parseDouble(item.get("disrate").toString()));                     
                }
                else{
                    if (impdet.get("prcmode").toString().equals("3")){
                        if (item.get("disamt")== null||item.get("disamt").equals("")){
                            impdet.put("retcode","-1");
                            impdet.put("retmsg","请输入减价金额");
                            return impdet;
                        } 
                        if (Double.parseDouble(item.get("disamt").toString())<0){
                            impdet.put("retcode","-1");
                            impdet.put("retmsg","减价金额不能小于0");
                            return impdet;    
                        }      
                        impdet.put("disrate",0);
                        impdet.put("disamt",Double.parseDouble(item.get("disamt").toString()));
                        impdet.put("disprice",0);  
                    }
                    else{
                        impdet.put("retcode","-1");
                        impdet.put("retmsg","折扣方式不正确");
                        return impdet;
                    }
                }
            }            
        }
        return impdet;
    }  

  //checks a goods row with a new purchase price and builds its detail map (popsetmodel 1)
    @Transactional(propagation = Propagation.REQUIRED)
    public Map<String,Object> Verifyeffect6002210(JSONObject item ,JSONObject para,String billmoudleid,String billno,Long ent_id) {
        Map<String,Object>impdet=new HashMap<String,Object>();
		boolean multeorg  = false;
	       
		// A store of ALL is rejected before anything else is copied, so the returned map holds
		// only retcode and retmsg.
		if(item.getString("mfid").toUpperCase().equals("ALL")) {
	       	impdet.put("retcode","-1");
	       	impdet.put("retmsg","门店不允许为ALL");
	           return impdet;
	     }
	       		     
	    impdet.put("billmoudleid",billmoudleid.substring(0,7));
	    impdet.put("rowno",item.getInteger("rowno"));
	    impdet.put("billno",billno);
	    impdet.put("ent_id", ent_id);
	    impdet.put("mfid",item.getString("mfid").trim());
	    impdet.put("mfid_name","["+item.getString("mfid").trim()+"]"+item.getString("mfid_name"));
	    impdet.put("gbbarcode", item.getString("barcode").trim());
	    impdet.put("gbid", item.getString("item_code").trim());
	    impdet.put("gbname", item.getString("item_name").trim());
	    impdet.put("oldjj", item.getDouble("purchase_price"));
	    impdet.put("oldprice", item.getDouble("sale_price"));
	    impdet.put("wmid", item.getString("trading_term"));
	    impdet.put("status", item.getString("status"));
	    impdet.put("goodstype", item.getString("mattype"));
	    impdet.put("catcode", item.getString("cat_code").trim());
	    impdet.put("catcode_name","["+item.getString("cat_code").trim()+"]"+item.getString("cat_name"));
	    impdet.put("ppcode", item.getString("brand_code").trim());
	    impdet.put("ppcode_name","["+item.getString("brand_code").trim()+"]"+item.getString("brand_name"));
	    impdet.put("popsetmodel","1");
	    // popjoinmodel is fixed to Y, and purchase, normal_price and original_price copy the
	    // master purchase, normal purchase and sale prices.
	    impdet.put("popjoinmodel","Y");
	    impdet.put("purchase", item.getDouble("purchase_price"));
	    impdet.put("normal_price", item.getDouble("n_purchase_price"));
	    impdet.put("original_price", item.getDouble("sale_price"));
	    impdet.put("company", item.getString("unit"));
	    impdet.put("sales", item.getString("spec"));
	    
	    String modifytype = para.get("modifytype").toString();
	    
		// now_purchase is required and must not be negative. Example: purchase_price 10 with
		// now_purchase 11 is rejected for modifytype 1 and kept for modifytype 3.
		if ((item.get("now_purchase")!= null&&!item.get("now_purchase").equals(""))){
			if(Double.parseDouble(item.get("now_purchase").toString())< 0){
	    		impdet.put("retcode","-1");
		        impdet.put("retmsg","新进价不能小于0");
		    	return impdet;
			}	    	
			impdet.put("now_purchase",Double.parseDouble(item.get("now_purchase").toString()));
            //modifytype 3 and 4 allow the new purchase price to exceed the old one
            if((!modifytype.equals("3") && !modifytype.equals("4")) && Double.parseDouble(impdet.get("now_purchase").toString())>Double.parseDouble(impdet.get("purchase").toString())){
                impdet.put("retcode","-1");
                impdet.put("retmsg","商品新进价不允许大于原进价");
                return impdet;                        
            } 
            // is_makeup is filled only when ispopbc is present. An is_makeup of Y or N becomes 1
            // or 2, any other non-blank value leaves it unset, and a blank is_makeup copies
            // ispopbc. Without ispopbc it is stored empty.
            if ((item.get("ispopbc")!= null&&!item.get("ispopbc").equals(""))){
                if ((item.get("is_makeup")!= null&&!item.get("is_makeup").equals(""))){
                    if (item.get("is_makeup").toString().trim().toUpperCase().equals("Y")){ 
                        impdet.put("is_makeup","1");
                    }
                    else{
                        if (item.get("is_makeup").toString().trim().toUpperCase().equals("N")){ 
                            impdet.put("is_makeup","2");
                        }
                    }                     
                }
                else{
                    impdet.put("is_makeup",item.getString("ispopbc"));               
                }
            }
            else{
                impdet.put("is_makeup","");  
            }
            // supid takes kksupid when given, otherwise vendor_id when present; with neither it is
            // not set.
            if ((item.get("kksupid")!= null&&!item.get("kksupid").equals(""))){
                impdet.put("supid",item.getString("kksupid"));
                impdet.put("supid_name","["+item.getString("kksupid")+"]"+item.getString("kksupid_name")); 
            }
            else{
                if (multeorg)
                {
                    impdet.put("supid","");
                    impdet.put("supid_name","");   
                }
                else
                {
                	if ((item.getString("vendor_id")!= null&&!item.getString("vendor_id").equals(""))){
                       impdet.put("supid",item.getString("vendor_id"));
                	   impdet.put("supid_name","["+item.getString("vendor_id")+"]"+item.getString("vendor_name"));
                	   
                	}               
                } 
            }
            // popjj is copied as given, without parsing it as a number, or set to 0 when blank.
            if (item.get("popjj")!= null&&!item.get("popjj").equals("")){
                impdet.put("popjj",item.get("popjj"));
            }
            else{
                impdet.put("popjj",0);
            }            
		}
	        
		else{
		    impdet.put("retcode","-1");
		    impdet.put("retmsg","请输入新进价");
		    return impdet;
		}
		
	    return impdet;
	    
    }


	/**
	 * Checks a goods row for module 6002212 and builds its detail map. Most fields are copied, a
	 * few Y/N flags are coded, and the DM fields become mandatory when buyygl is above zero.
	 */
	@Transactional(propagation = Propagation.REQUIRED)
	public Map<String, Object> Verifyeffect6002212(JSONObject item,JSONObject para,String billmoudleid,String billno,Long ent_id) {
		Map<String, Object> impdet = new HashMap<String,Object>();
		
		impdet.put("billmoudleid", billmoudleid.substring(0, 7));
		impdet.put("billno", billno);
		impdet.put("ent_id",ent_id);
		impdet.put("rowno", item.getInteger("rowno"));
		impdet.put("mfid", item.getString("mfid").trim());
		impdet.put("mfid_name", "[" + item.getString("mfid").trim() + "]" + item.getString("mfid_name"));
		impdet.put("gbbarcode", item.getString("barcode").trim());
		impdet.put("gbid", item.getString("item_code").trim());
		impdet.put("gbname", item.getString("item_name").trim());
		impdet.put("oldjj", item.getDouble("purchase_price"));
		impdet.put("oldprice", item.getDouble("sale_price"));
		impdet.put("wmid", item.getString("trading_term"));
		impdet.put("status", item.getString("status"));
		impdet.put("goodstype", item.getString("mattype"));
		impdet.put("catcode", item.getString("cat_code"));
		impdet.put("catcode_name", "[" + item.getString("cat_code") + "]" + item.getString("cat_name"));
		impdet.put("ppcode", item.getString("brand_code"));
		impdet.put("ppcode_name", "[" + item.getString("brand_code") + "]" + item.getString("brand_name"));
		impdet.put("popjoinmodel", "Y");
		impdet.put("unit", item.getString("unit"));
		impdet.put("spec", item.getString("spec"));
		impdet.put("logisticsmode", item.getString("dist_mode"));
		// With fdmode 1, a newjj value is required and parsed. Other fdmode values leave newjj
		// unset.
		String fdmode = para.get("fdmode").toString();
        if (fdmode.equals("1"))
       {
            if (item.get("newjj") == null || item.get("newjj").equals(""))
            {
            	impdet.put("retcode","-1");
           	    impdet.put("retmsg","请输入新进价");
           	    return  impdet;
            }
            impdet.put("newjj", Double.parseDouble(item.get("newjj").toString()));
      }
        // The Y/N flags qtdcost, islimitmkt, isretgoods, isgift and isxchd are coded as 1 and 2.
        // Any other value leaves the key unset.
        if(item.get("qtdcost")!=null && !item.get("qtdcost").equals(""))
        {
        	if(item.getString("qtdcost").equals("Y"))
        		impdet.put("qtdcost", "1");
        	else if(item.getString("qtdcost").equals("N"))
        		impdet.put("qtdcost", "2");
        }
           
         if(item.get("islimitmkt")!=null && !item.get("islimitmkt").equals(""))
         {
        	  if(item.getString("islimitmkt").equals("Y"))
        		  impdet.put("islimitmkt", "1");
        	  else if(item.getString("islimitmkt").equals("N"))
        		  impdet.put("islimitmkt", "2");
         }
          
         if(item.get("isretgoods")!=null && !item.get("isretgoods").equals(""))
         {
        	  if(item.getString("isretgoods").equals("Y"))
        		  impdet.put("isretgoods", "1");
        	  else if(item.getString("isretgoods").equals("N"))
        		  impdet.put("isretgoods", "2");
          }
            
        if(item.get("isgift")!=null && !item.get("isgift").equals(""))
        {
        	   if(item.getString("isgift").equals("Y"))
        		   impdet.put("isgift", "1");
        	    else if(item.getString("isgift").equals("N"))
        		   impdet.put("isgift", "2");
         }
        
	    if(item.get("isxchd")!=null && !item.get("isxchd").equals(""))
	    {
	           if(item.getString("isxchd").equals("Y"))
	        	   impdet.put("isxchd", "1");
	    		else if(item.getString("isxchd").equals("N"))
	    			impdet.put("isxchd", "2");
	     }
	 
	   		// When ispopbc is present, an ispopbc of 2 wins; otherwise a non-blank isbc is kept
	   		// and a blank one copies ispopbc. Without ispopbc, isbc is empty.
	   		if(item.get("ispopbc")!=null && !item.get("ispopbc").equals(""))
	   		{
	             if(item.get("isbc")!=null && !item.get("isbc").equals(""))
	             {
	            	 if(item.getString("ispopbc").equals("2"))
	            		 impdet.put("isbc", item.getString("ispopbc"));
	            	 else
	            		 impdet.put("isbc", item.getString("isbc"));
	             }
	             else
	            	 impdet.put("isbc", item.getString("ispopbc"));
	         }
	         else
	        	 impdet.put("isbc", "");
	   		
	   		// supid and its plain name come from vendor_id. kksupid prefers the row's kksupid and
	   		// falls back to vendor_id, with the name stored as the bracketed code followed by the
	   		// name.
	   		if(item.getString("vendor_id")!=null && !item.getString("vendor_id").equals(""))
	        {
	        	impdet.put("supid", item.getString("vendor_id"));
		    	impdet.put("supid_name", item.getString("vendor_name"));
	        }
	        if(item.get("kksupid")!=null && !item.get("kksupid").equals(""))
	        {
		    	impdet.put("kksupid", item.getString("kksupid"));
		    	impdet.put("kksupid_name", "["+item.getString("kksupid")+"]"+item.getString("kksupid_name"));
	        }
		    else if(item.getString("vendor_id")!=null && !item.getString("vendor_id").equals(""))
		    {
		    	impdet.put("kksupid", item.getString("vendor_id"));
		    	impdet.put("kksupid_name", "["+item.getString("vendor_id")+"]"+item.getString("vendor_name"));
		    }
	        if(item.get("popjj")!=null && !item.get("popjj").equals(""))
	        	impdet.put("popjj", item.get("popjj"));
	        else
	        	impdet.put("popjj", 0);
	        
	        // A positive buyygl makes eight fields mandatory, checked in this order: dmshow,
	        // xcstyle, issdm, adshowstyle, propolicy, ygfirstdate, ygprosdate and ygproedate. The
	        // first missing one rejects the row with its own message.
	        if(item.get("buyygl")!=null && !item.get("buyygl").equals("") && item.getDouble("buyygl")>0)
	        {
	            if(item.get("dmshow")==null || item.get("dmshow").equals(""))
	            {
	            	impdet.put("retcode","-1");
	           	impdet.put("retmsg","请输入DM表现形式");
	           	return  impdet;
	            }
	            else
	            	impdet.put("dmshow", item.get("dmshow"));
	               
	            if(item.get("xcstyle")==null || item.get("xcstyle").equals(""))
	            {
	            	impdet.put("retcode","-1");
	           	impdet.put("retmsg","请输入宣传方式");
	               return  impdet;
	           }
	           else
	       	impdet.put("xcstyle", item.get("xcstyle"));
	               
	           if(item.get("issdm")==null || item.get("issdm").equals(""))
	           {
	           	impdet.put("retcode","-1");
	           	impdet.put("retmsg","请输入是否上DM");
	               return  impdet;
	           }
	           else
	       	impdet.put("issdm", item.get("issdm"));
	               
	           if(item.get("adshowstyle")==null || item.get("adshowstyle").equals(""))
	           {
	           	impdet.put("retcode","-1");
	           	impdet.put("retmsg","请输入建议陈列方式");
	               return  impdet;
	           }
	           else
	       	impdet.put("adshowstyle", item.get("adshowstyle"));
	               
	           if(item.get("propolicy")==null || item.get("propolicy").equals(""))
	           {
	           	impdet.put("retcode","-1");
	           	impdet.put("retmsg","请输入促销政策");
	               return  impdet;
	           }
	           else
	       	impdet.put("propolicy", item.get("propolicy"));
	               
	           if(item.get("ygfirstdate")==null || item.get("ygfirstdate").equals(""))
	           {
	           	impdet.put("retcode","-1");
	           	impdet.put("retmsg","请输入预估第一批到货日期");
	               return  impdet;
	           }
	           else
	       	impdet.put("ygfirstdate", item.get("ygfirstdate"));
	               
	           if(item.get("ygprosdate")==null || item.get("ygprosdate").equals(""))
	           {
	           	impdet.put("retcode","-1");
	           	impdet.put("retmsg","请输入估促销开始日期");
	               return  impdet;
	           }
	           else
	       	impdet.put("ygprosdate", item.get("ygprosdate"));
	               
	           if(item.get("ygproedate")==null || item.get("ygproedate").equals(""))
	           {
	           	impdet.put("retcode","-1");
	           	impdet.put("retmsg","请输入预估促销结束日期");
	               return  impdet;
	           }
	           else
	       	impdet.put("ygproedate", item.get("ygproedate"));
	      }
    return impdet;
	}
	
    /**
     * Returns popsymbol from billmain for the given module id, or an empty string when there is no
     * row or no value.
     */
    @Override
    public ServiceResponse getdefaultsymbol(ServiceSession session,JSONObject jsonparam) throws Exception 
    {
        if (session == null) {
            return ServiceResponse.buildFailure(session, "50001");
        }

        if (StringUtils.isEmpty(jsonparam)) {
            return ServiceResponse.buildFailure(session, "50003");
        }

        if (StringUtils.isEmpty(jsonparam.get("billmoduleid"))) {
            return ServiceResponse.buildFailure(session, "50000", "{0} {1} 为空", new Object[] {"", "billmoduleid"});
        }
        
        SqlSessionTemplate db = this.getStorageOperations(FMybatisTemplate.class).getSqlSessionTemplate();
        Map<String,Object> newmap = new HashMap<String,Object>();
        // 单据模块号以参数方式传入查询
        String newsql = "Select popsymbol from billmain where billid=?";
        // A JdbcTemplate on the MyBatis data source runs the query with a bound parameter, and
        // only the first returned row is read.
        JdbcTemplate jdbc = new JdbcTemplate(db.getSqlSessionFactory().getConfiguration().getEnvironment().getDataSource());
        List<Map<String,Object>> rows = jdbc.queryForList(newsql, String.valueOf(jsonparam.get("billmoduleid")));
        Map<String,Object> map = (rows == null || rows.isEmpty()) ? null : rows.get(0);
        JSONObject json = new JSONObject();
        if(map!=null && map.get("popsymbol")!=null)
        	json.put("popsymbol",map.get("popsymbol"));
        else
        	json.put("popsymbol","");
         return ServiceResponse.buildSuccess(json);
    }
   

   /**
    * Fetches management categories with mcclass 1 from the master-data service and returns its
    * data object as the response body.
    */
   public ServiceResponse getdl(ServiceSession session,JSONObject jsonparam) throws Exception 
   {
        if (session == null) {
            return ServiceResponse.buildFailure(session, "50001");
        }

        ServiceResponse response = null;
        JSONObject jsonpara = new JSONObject();
        jsonpara.put("mcclass", 1);
        response = RestClientUtils.getRestUtils().sendRequest(session, "ocm.mdm.manacat.search", jsonpara.toJSONString());
        JSONObject jobj = new JSONObject();
        jobj = (JSONObject) response.getData();
       
        return ServiceResponse.buildSuccess(jobj);
	}
    
    /**
     * Joins the codes of last-level organizations in a sales region into one comma-separated
     * string, such as S01,S02 for two stores. A failed call prints the stack trace and returns
     * whatever was collected so far, which may be empty.
     */
    public String getmktsBySaleregion(ServiceSession session,String saleregion) 
    {
		JSONObject jsonpara = new JSONObject();
		jsonpara.put("saleregion",saleregion);
		jsonpara.put("lastflag", "Y");
		StringBuffer sb = new StringBuffer();
		try 
		{
			ServiceResponse response = RestClientUtils.getRestUtils().sendRequest(session,"ocm.mdm.org.search", jsonpara.toJSONString());
			JSONObject json = (JSONObject)response.getData();
			if(json!=null && json.containsKey("organization"))
			{
				JSONArray array  = json.getJSONArray("organization");
				if(array!=null && array.size()>0)
				{
					for(int i=0;i<array.size();i++)
					{
						JSONObject org = array.getJSONObject(i);
						sb.append(org.get("code")).append(",");
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		if(sb.length()>0)
		{
			// Drops the trailing comma left by the loop.
			sb.delete(sb.length() - 1, sb.length());
		}
    	return sb.toString();
	}
    
    
    //精度转换参数
		public double doubleConvert(double f, String precision) 
		{
 		// Precision codes map to PrecisionUtils arguments. 0 returns the value unchanged, and 1 to
 		// 4 pass the pairs (1,1), (1,0), (0,1) and (0,0) as decimals and flag.
 		int dec = 0;
 		int flag = 0;
	        double rtnvalue = 0.0;
 
 		if (precision.equals("0")) 
				rtnvalue = f;  // 不进行四舍五入
 		else if (precision.equals("1") || precision.equals("2") || precision.equals("3") || precision.equals("4")) 
 		{ 
 			if (precision.equals("1"))
 			{
 				dec = 1; 
 				flag = 1;
 			} 
 			else if (precision.equals("2"))
 			{
 				dec = 1; 
 				flag = 0;
 			} 
 			else if (precision.equals("3"))
 			{
 				dec = 0; flag = 1;
 			} 
 			else if (precision.equals("4"))
 			{
 				dec = 0; 
 				flag = 0;
 			} 
 			rtnvalue = PrecisionUtils.doubleConvert(f, dec, flag);
 		} 
 		else if (precision.equals("5")) 
 		{ 
 			// For code 5, a value that differs from its one-decimal flag-0 form is converted again
 			// after adding 0.1. Code 6 does the same with no decimals, after adding 1. A value
 			// already in that form is returned as is.
 			if (f != PrecisionUtils.doubleConvert(f, 1, 0))
 				rtnvalue =PrecisionUtils.doubleConvert(f + 0.1, 1,0);
 			else
 				rtnvalue = f;
 		} 
 		else if (precision.equals("6")) 
 		{ 
 			if (f != PrecisionUtils.doubleConvert(f, 0, 0))
 				rtnvalue =PrecisionUtils.doubleConvert(f + 1, 0, 0);
 			else
 				rtnvalue = f;
 		}
 		return rtnvalue;
		}
   
    /**
     * Replaces the repeat rows of one source bill. Rows matching ent_id and sourcebillno of the
     * first element are deleted, then the whole array is inserted. A null or empty array leaves
     * storage untouched.
     */
    @Transactional(propagation=Propagation.REQUIRED) public void genPopDetailRepeat(JSONArray array)  throws Exception
	  	{
	  		if(array != null && array.size() > 0)
	  		{
		        FStorageOperations storage = null;
		        try 
		        {
		            storage = this.getStorageOperations();
		            Criteria criteria  = Criteria.where("ent_id").is(array.getJSONObject(0).get("ent_id")).and("sourcebillno").is(array.getJSONObject(0).get("sourcebillno"));
		            Query query        = new Query(criteria);
		            storage.delete(query, PopEventDetailRepeatBean.class);
		            storage.insert(array, AbstractEntityBean.fetchAnnotationTableName(PopEventDetailRepeatBean.class));
		        } 
		        finally
		        {
		            if (storage != null) 
		                storage.destroy();
		        }
	  		}
	  	}
    
    /**
     * Deletes the bill's detail rows behind selected repeat rows. array is a comma-separated list
     * of repeat row numbers, and each repeat row found decides which detail field the delete
     * matches on.
     */
    @SuppressWarnings("unused")
	@Transactional(propagation = Propagation.REQUIRED)
    @Override
    public ServiceResponse delpopdetail(ServiceSession session, JSONObject jsonparam) throws Exception {
        if (session == null) {
            return ServiceResponse.buildFailure(session, "50001");
        }

        if (StringUtils.isEmpty(jsonparam)) {
            return ServiceResponse.buildFailure(session, "50003");
        }

        if (StringUtils.isEmpty(jsonparam.get("billno"))) {
            return ServiceResponse.buildFailure(session, "50000", "{0} {1} 为空", new Object[] {"", "billno"});
        }
        
        FStorageOperations storage = null;
        try 
        {
            storage = this.getStorageOperations();
            // The row numbers remain strings after the split and are matched with an in-filter on
            // rowno.
            Object[] inlist = jsonparam.get("array").toString().split(",");
            Criteria criteria  = Criteria.where("ent_id").is(session.getEnt_id()).and("sourcebillno").is(jsonparam.get("billno")).and("rowno").in(inlist);
            Query query        = new Query(criteria);
            query.with(new Sort(new String[]{"popsetmode"}));
            List<PopEventDetailRepeatBean> detlist =   storage.select(query, PopEventDetailRepeatBean.class);
            //首先得到相同重复商品所有的popsetmode值
            
            for(PopEventDetailRepeatBean repeat : detlist)
            {
                Criteria criteria_del     = Criteria.where("ent_id").is(session.getEnt_id());
                criteria_del.and("billno").is(jsonparam.get("billno"));//不能为空
                // Goods modes delete by gbid, supplier modes by supid, brand modes by ppcode, and
                // category modes by catcode. Mode 0 deletes by store, category and brand together.
                if(repeat.getPopsetmode().equals("0000000001") || repeat.getPopsetmode().equals("0010000000") || repeat.getPopsetmode().equals("0000000101") || repeat.getPopsetmode().equals("0010000100"))
                    criteria_del.and("gbid").is(repeat.getGbid());
                else if(repeat.getPopsetmode().equals("0000100000") || repeat.getPopsetmode().equals("0000100100"))
                    criteria_del.and("supid").is(repeat.getSupid());
                else if(repeat.getPopsetmode().equals("0000001000") || repeat.getPopsetmode().equals("0000001100"))   
                    criteria_del.and("ppcode").is(repeat.getPpcode());
                else if(repeat.getPopsetmode().equals("0000010000") || repeat.getPopsetmode().equals("0000010100"))
                    criteria_del.and("catcode").is(repeat.getCatcode());
                else if(repeat.getPopsetmode().equals("0"))
                {
                	criteria_del.and("mfid").is(repeat.getMfid());
                    criteria_del.and("catcode").is(repeat.getCatcode());
                    criteria_del.and("ppcode").is(repeat.getPpcode());
                }
                // 第8位标志为1时，限定产地为本行产地或ALL
                if(repeat.getPopsetmode().length() > 7 && repeat.getPopsetmode().substring(7, 8).equals("1") && !repeat.getMfid().equalsIgnoreCase("all"))
                    criteria_del.and("mfid").in(repeat.getMfid(), "ALL");      
                // Example: mode 0000000101 has 1 at index 7, so a row with store S01 deletes
                // details with store S01 or ALL. Mode 0000000001 has 0 there and does not filter
                // by store.
                Query querydel = new Query(criteria_del);
                storage.delete(querydel, PopEventDetailBean.class);
            }
        } 
        finally
        {
            if (storage != null) {
                storage.destroy();
            }
        }
        return ServiceResponse.buildSuccess("");
    }
 
    /**
     * Writes one record into commonlog from the request, adding ent_id and the current time. An
     * empty request returns flag 0 without writing, and a completed insert returns flag 2.
     */
    @Transactional(propagation=Propagation.REQUIRED) public ServiceResponse importcommonlog(ServiceSession session, JSONObject jsonparam) throws Exception
  	{     
	  		JSONObject returnjson = new JSONObject();
	  		if(StringUtils.isEmpty(jsonparam))
	  		{
	  			  returnjson.put("flag", "0");
    	    		  returnjson.put("msg", "没有插入数据!"); 
    	    		  return ServiceResponse.buildSuccess(returnjson);
	  		}
	  		boolean flag = false;
	  		jsonparam.put("ent_id", session.getEnt_id());
	  		jsonparam.put("operatingdate", new Date());
	        FStorageOperations storage = null;
	        try 
	        {
	            storage = this.getStorageOperations();
	            storage.insert(jsonparam, "commonlog");
	            flag = true;
	        } 
	        finally
	        {
	            if (storage != null) 
	                storage.destroy();
	        }
	        if(flag)
	        {
	        		returnjson.put("flag", "2");
	      		returnjson.put("msg", "插入日志成功!");
	        }
	        else
	        {
	        		returnjson.put("flag", "1");
	        	    	returnjson.put("msg", "插入日志失败!"); 	        		
	        }
	        return ServiceResponse.buildSuccess(returnjson);  		
  	}
    


	/**
	 * 插入错误日志
	 * @throws Exception
	 */
	@Transactional(propagation = Propagation.REQUIRED)
	public void genImperrlog(JSONArray array,long ent_id,String billno,String popsetmode,String person,String inputername,String billmoduleid) throws Exception{
		if(array != null && array.size()>0)
		{
			FStorageOperations storage = null;
			try
			{
				storage = getStorageOperations();
				
				// Earlier errors of the bill and set mode are deleted first, without an ent_id
				// filter.
				Criteria criteria = Criteria.where("billno").is(billno).and("popsetmode").is(popsetmode);
				Query query = new Query(criteria);
				storage.delete(query, ImpErrLogBean.class);
				
				JSONObject errjson ;
				JSONObject json ;
				JSONArray errarray = new JSONArray();
				for(Object obj:array){
					errjson = new JSONObject();
					json = (JSONObject)obj;
					errjson.put("ent_id",ent_id);
					errjson.put("ent_id",ent_id);
					errjson.put("billno",billno);
					errjson.put("popsetmode",popsetmode);
					// billmoduleid is cut to seven characters, as in the other error-log writers.
					errjson.put("billmoduleid",billmoduleid.substring(0,7));
					errjson.put("inputer",person);
					errjson.put("inputer_name",person);
					errjson.put("inputdate",new Date());
					
					errjson.put("rowno",json.get("rowno"));
					errjson.put("retcode",json.get("retcode"));
					errjson.put("retmsg",json.get("retmsg"));		
					
					// Identifying fields are renamed from the service names (item_code, barcode,
					// mfid, vendor_id, brand_code, cat_code and their names) and copied only when
					// non-empty. gbid falls back to the row's own gbid when item_code gave none.
					if(json.get("item_code") != null && !json.get("item_code").equals(""))
					errjson.put("gbid",json.get("item_code"));
					
					if(json.get("barcode") != null && !json.get("barcode").equals(""))
					errjson.put("barcode",json.get("barcode"));
					
					if(json.get("mfid") != null && !json.get("mfid").equals(""))
					errjson.put("mfid",json.get("mfid"));
					
					if(json.get("mfid_name") != null && !json.get("mfid_name").equals(""))
					errjson.put("mfid_name",json.get("mfid_name"));
								
					if(json.get("vendor_id") != null && !json.get("vendor_id").equals(""))
					errjson.put("supid",json.get("vendor_id"));
					
					if(json.get("vendor_name") != null && !json.get("vendor_name").equals(""))
					errjson.put("supid_name",json.get("vendor_name"));
									
					if(json.get("brand_code") != null && !json.get("brand_code").equals(""))
					errjson.put("ppcode",json.get("brand_code"));
					
					if(json.get("brand_name") != null && !json.get("brand_name").equals(""))
					errjson.put("ppcode_name",json.get("brand_name"));
					
					if(json.get("cat_code") != null && !json.get("cat_code").equals(""))
					errjson.put("catcode",json.get("cat_code"));
					
					if(json.get("cat_name") != null && !json.get("cat_name").equals(""))
					errjson.put("catcode_name",json.get("cat_name"));
					
					if((errjson.get("gbid") == null || errjson.get("gbid").equals("")) && json.get("gbid") != null && !json.get("gbid").equals(""))
					errjson.put("gbid",json.get("gbid"));
									
					errarray.add(errjson);
				}
				
				// All rows go in one insert, with no batching.
				storage.insert(errarray, AbstractEntityBean.fetchAnnotationTableName(ImpErrLogBean.class));
				
				
			}
			finally
			{
				if (storage != null)
				{
					storage.destroy();
				}
			}
		}
				
	}
	
	
	/**
	 * 插入原始明细
	 * @param implist
	 * @param billmoudleid
	 */
	@Transactional(propagation = Propagation.REQUIRED)
	public void insdet(List<Map<String,Object>> implist,String billmoudleid)
	{
		SqlSessionTemplate sst = ((FMybatisTemplate)getStorageOperations()).getSqlSessionTemplate();
		// The mapper statement name ends with the full module id, for example
		// batch_insert_popdet_6002203_1, so each module id needs its own statement.
		sst.insert("batch_insert_popdet_"+billmoudleid,implist);
	}
	/**
	 * 插入错误信息
	 * @param errlist
	 */	
	@Transactional(propagation = Propagation.REQUIRED)
	public void inserrlog(List<Map<String,Object>> errlist)
	{
		SqlSessionTemplate sst = ((FMybatisTemplate)getStorageOperations()).getSqlSessionTemplate();
		// One mapper call inserts the whole list. The callers in this class keep each list to at
		// most 2000 rows.
		sst.insert("batch_insert_errlog",errlist);
	}
	
	/**
	 * 定义排序规则
	 * @param ja
	 * @param field
	 * @param isAsc	true为升序，false为降序
	 */
	private static void sortArray(List<JSONObject> ja, final String field, boolean isAsc) {
	     Collections.sort(ja,new Comparator<JSONObject>(){
	          @Override
	          public int compare(JSONObject o1, JSONObject o2) {
	               Object f1 = o1.get(field);
	               Object f2 = o2.get(field);
	               
	               // Null or empty values sort as 0. rowno compares as integers and other fields
	               // as strings, so values 2 and 10 order as 2, 10 by rowno but as 10, 2 in a
	               // string field.
	               if(f1 == null || f1.equals(""))
	            	   f1 = "0";
	               if(f2 == null || f2.equals(""))
	            	   f2 = "0";
	               
	               if(field.equals("rowno"))
	            	   return Integer.parseInt(f1.toString()) - Integer.parseInt(f2.toString());
	               else
	            	   return f1.toString().compareTo(f2.toString());
	          }
	     });
	     // Descending order comes from reversing the ascending sort.
	     if(!isAsc){
	          Collections.reverse(ja);
	     } 
	}
	
	/**
	 * 导入数据校验
	 * @param session
	 * @param array
	 * @param billno
	 * @param billmoduleid
	 * @param errarray
	 * @param successList
	 * @throws Exception
	 */
	public void checkCommon_GoodsImport(ServiceSession session, JSONArray array, String billno, String billmoduleid,JSONArray errarray,JSONArray successList) throws Exception{
		
		// 6002201_1 and 6002204_1 use the check with goods lookup by organization, and 6002203_1
		// uses the check with a category filter. Any other module id imports nothing.
		if (billmoduleid.equals("6002201_1") || billmoduleid.equals("6002204_1"))
			checkCommon_GoodsImport1(session, array, billno, billmoduleid, errarray, successList);
		else if(billmoduleid.equals("6002203_1"))
			checkCommon_GoodsImport2(session, array, billno, billmoduleid, errarray, successList);
	}
	
	/**
	 * 导入数据校验,门店商品范围校验
	 * @param session
	 * @param array
	 * @param billno
	 * @param billmoduleid
	 * @param errarray
	 * @param successList
	 * @throws Exception
	 */
	public void checkCommon_GoodsImport1(ServiceSession session, JSONArray array, String billno, String billmoduleid,JSONArray errarray,JSONArray successList) throws Exception{
		int row=0;
		
		JSONObject json = new JSONObject();
		json.put("billno", billno);
		// The head is found by bill number alone. Its corpid scopes every master-data lookup, and
		// its mktid decides whether stores are checked against the bill's store list.
		PopEventHeadBean bh = doSearchOne(json,PopEventHeadBean.class);
		String corpid = bh.getCorpid();
		FStorageOperations fso = getStorageOperations();
		Criteria cri = Criteria.where("billno").is(billno).and("popsetmodel").is("1");
		Query query = new Query(cri);
		// Existing goods rows (popsetmodel 1) are deleted before validation. A row error then
		// throws and ends the import at that row.
		fso.delete(query, PopEventDetailBean.class);
		
		JSONArray errlist = new JSONArray();
		
		// One id per input row is drawn up front, so ph_key follows the row index.
		List<Long> ids = UniqueID.getUniqueIDArray(array.size());
		
		//数据校验
		FMybatisTemplate storage = null;
		storage = (FMybatisTemplate)this.getStorageOperations();
		for (int i = 0; i < array.size(); i++)
		{
			JSONObject item = new JSONObject(array.getJSONObject(i));
			
			//基础数据检查
			row = i+2;
			if(StringUtils.isEmpty(item.getString("gbbarcode")) || StringUtils.isEmpty(item.getString("mktid")))
				throw new ServiceException("10000", "第[{0}]行的门店或商品条码不能为空，请输入！", new Object[]{row});
			
			// Each later row is compared with this one. The same barcode and store on two rows
			// stops the import, naming both rows; identical rows at index 0 and 3 report rows 2
			// and 5.
			for (int j=i+1;j < array.size();j++)
			{
				JSONObject item0 = new JSONObject(array.getJSONObject(j));
				int row0 = j+2;
				if(Objects.equals(item.get("gbbarcode"), item0.get("gbbarcode")) && Objects.equals(item.get("mktid"), item0.get("mktid")))
					throw new ServiceException("10000", "第[{0}]行的门店和商品条码与第[{1}]行一致！", new Object[]{row,row0});
			}
			
			JSONObject jsonpara = new JSONObject();
			ServiceResponse response = null;
			JSONObject jobj = new JSONObject();
			PopEventDetailBean bgoods = new PopEventDetailBean();
			//查询门店是否存在，并转换成编号名称格式
		    jsonpara.put("code", item.get("mktid"));
		    jsonpara.put("jygs",corpid);
		    response = RestClientUtils.getRestUtils().sendRequest(session, "ocm.mdm.org.search", jsonpara.toJSONString());
		    
		    jobj = (JSONObject)response.getData();
		    // The store lookup must find exactly one organization. None and several each have
		    // their own error.
		    if(Double.parseDouble(jobj.get("total_results").toString()) < 1)
		    {
		    	throw new ServiceException("10000", "第[{0}]行门店[{1}]不存在！", new Object[]{row,item.get("mktid")});	
		    }
		    else if(Double.parseDouble(jobj.get("total_results").toString()) > 1)
		    {
		    	throw new ServiceException("10000", "第[{0}]行门店[{1}]在系统中有重复！", new Object[]{row,item.get("mktid")});	
		    }
		    JSONObject orgdata = ((JSONArray)jobj.get("organization")).getJSONObject(0);
		    bgoods.setMktid(orgdata.get("code").toString());
		    bgoods.setMktid_name("["+orgdata.get("code").toString()+"]"+orgdata.get("name").toString());			    
			    
			// When the head names specific stores (not empty and not %), the row's store must
			// appear among the bill's store rows.
			if(bh.getMktid() != null && !bh.getMktid().equals("") && !bh.getMktid().equals("%"))
			{
				cri = Criteria.where("billno").is(billno).and("mktid").is(item.get("mktid"));
				query = new Query(cri);
				List<BillMktBean> bmlist = fso.select(query,BillMktBean.class);
				if(bmlist.size() <= 0)
				{
					throw new ServiceException("10000", "第[{0}]行门店[{1}]不在单据门店范围内！", new Object[]{row,item.get("mktid")});
				}
			}				    
			
			//查询商品是否存在，并转换成编号名称格式
		    jsonpara.clear();
		    jsonpara.put("barcode", item.get("gbbarcode"));
		    jsonpara.put("org_code",item.get("mktid"));
		    jsonpara.put("jygs",corpid);
		    response = RestClientUtils.getRestUtils().sendRequest(session, "ocm.mdm.goods.searchbyorg", jsonpara.toJSONString());
		    jobj = (JSONObject)response.getData();
		    // Goods are searched by barcode at that store and, when nothing is found, by goods
		    // code. The final result must be a single item.
		    if(Double.parseDouble(jobj.get("total_results").toString()) < 1)
		    {
			    jsonpara.clear();
			    jsonpara.put("code", item.get("gbbarcode"));
			    jsonpara.put("org_code",item.get("mktid"));
			    jsonpara.put("jygs",corpid);
			    response = RestClientUtils.getRestUtils().sendRequest(session, "ocm.mdm.goods.searchbyorg", jsonpara.toJSONString());
			    jobj = (JSONObject)response.getData();
			    if(Double.parseDouble(jobj.get("total_results").toString()) < 1) 
			    	throw new ServiceException("10000", "第[{0}]行商品[{1}]不存在！", new Object[]{row,item.get("gbbarcode")});
		    }
		    if(Double.parseDouble(jobj.get("total_results").toString()) > 1) 
		    	throw new ServiceException("10000", "第[{0}]行商品[{1}]在系统中有重复的条码！", new Object[]{row,item.get("gbbarcode")});
		    
		    JSONObject goodsdata = ((JSONArray)jobj.get("item_business")).getJSONObject(0);
		    bgoods.setGbid(goodsdata.get("item_code").toString());
		    bgoods.setGbbarcode(goodsdata.get("barcode").toString());
		    bgoods.setGbname(goodsdata.get("item_name").toString());
		    bgoods.setGoodstype(goodsdata.get("typeid").toString());
		    bgoods.setWmid(goodsdata.get("trading_term").toString());
		    bgoods.setStatus(goodsdata.get("status").toString());
		    bgoods.setCatcode(goodsdata.get("cat_code").toString());
		    bgoods.setCatcode_name("["+goodsdata.get("cat_code").toString()+"]"+goodsdata.get("cat_name").toString());
		    bgoods.setPpcode(goodsdata.get("brand_code").toString());
		    bgoods.setPpcode_name("["+goodsdata.get("brand_code").toString()+"]"+goodsdata.get("brand_name").toString());	

		    //活动叠加类型只允许Y/N，其他值按N处理
		    if(item.get("popjoinmodel") != null)
		    {
				if(!item.get("popjoinmodel").equals("Y") && !item.get("popjoinmodel").equals("N"))
				{
					bgoods.setPopjoinmodel("N");
				}
				else
				{
					bgoods.setPopjoinmodel(item.get("popjoinmodel").toString());	
				}
		    }    
			
			// A present but blank jfrate, popzkfd or jfmultiple becomes 1.0, and a blank disrate
			// becomes 0.0. Absent keys leave the bean's own defaults.
			if(item.get("jfrate") != null)
			{
				if(!item.get("jfrate").equals(""))
					bgoods.setJfrate(Double.parseDouble(item.get("jfrate").toString()));
				else
					bgoods.setJfrate(1.0);
			}
			
			if(item.get("popzkfd") != null)
			{
				if(!item.get("popzkfd").equals(""))
					bgoods.setPopzkfd(Double.parseDouble(item.get("popzkfd").toString()));
				else
					bgoods.setPopzkfd(1.0);
			}
			if(item.get("jfmultiple") != null)
			{
				if(!item.get("jfmultiple").equals(""))
					bgoods.setJfmultiple(Double.parseDouble(item.get("jfmultiple").toString()));
				else
					bgoods.setJfmultiple(1.0);
			}
			if(item.get("disrate") != null)
			{
				if(!item.get("disrate").equals(""))
					bgoods.setDisrate(Double.parseDouble(item.get("disrate").toString()));
				else
					bgoods.setDisrate(0.0);
			}
			
			if(item.get("custdaylimit") != null  && !item.get("custdaylimit").equals(""))
				bgoods.setCustdaylimit(Double.parseDouble(item.get("custdaylimit").toString()));
			
			if(item.get("custtotlimit") != null && !item.get("custtotlimit").equals(""))
				bgoods.setCusttotlimit(Double.parseDouble(item.get("custtotlimit").toString()));
			
			if(item.get("topicdaylimit") !=null && !item.get("topicdaylimit").equals(""))
				bgoods.setTopicdaylimit(Double.parseDouble(item.get("topicdaylimit").toString()));
			
			if(item.get("topictotlimit") !=null && !item.get("topictotlimit").equals(""))
				bgoods.setTopictotlimit(Double.parseDouble(item.get("topictotlimit").toString()));
						
			bgoods.setPh_key(ids.get(i));
			bgoods.setPh_timestamp(new Date());
			bgoods.setEnt_id(session.getEnt_id());
			bgoods.setBillno(billno);
			bgoods.setPopsetmodel("1");
			// Each row is inserted as soon as it passes, so rows before a failing one have already
			// been written when the exception is thrown.
			storage.insert(bgoods, "PopEventDetail");
			
			successList.add(item);
		} 
	}


	/**
	 * Follows the flow of checkCommon_GoodsImport1, with these differences: goods come from the
	 * searchbyall service, filtered by the head's category when set; there is no fallback lookup
	 * by goods code; sale_cprice is copied; and popzkfd is not read.
	 */
	public void checkCommon_GoodsImport2(ServiceSession session, JSONArray array, String billno, String billmoduleid,
			JSONArray errarray, JSONArray successList) throws Exception {
		int row = 0;
		int i, j;
		
		//根据单据号获取单头
		JSONObject json = new JSONObject();
		json.put("billno", billno);
		PopEventHeadBean bh = doSearchOne(json,PopEventHeadBean.class);
		
		String corpid = bh.getCorpid();
		FStorageOperations fso = getStorageOperations();
		Criteria cri =Criteria.where("billno").is(billno).and("popsetmodel").is("1");
		Query query= new Query(cri);
		fso.delete(query, PopEventDetailBean.class);
		
		JSONArray inlist = new JSONArray();
		List<Long> ids = UniqueID.getUniqueIDArray(array.size());
		FMybatisTemplate  storage =null;
		storage = (FMybatisTemplate) getStorageOperations();
        
		for(i=0;i<array.size();i++)
		{
			JSONObject item = new JSONObject(array.getJSONObject(i));
			row = i+2;
			if(StringUtils.isEmpty(item.getString("gbbarcode"))
					||StringUtils.isEmpty(item.getString("mktid")) )
			{
				throw new ServiceException("10000","第[{0}]行的门店或商品条码不能为空，请输入！", new Object[] {row});
			}
			
			for(j = i+1;j<array.size();j++)
			{
				JSONObject item0 = new JSONObject(array.getJSONObject(j));
				int row0 = j+2;
				if(Objects.equals(item.get("gbbarcode"), item0.get("gbbarcode"))
						&&Objects.equals(item.get("mktid"), item0.get("mktid")))
				{
					throw new ServiceException("10000","第[{0}]行的门店和商品条码与第[{1}]行一致！", new Object[] {row,row0});
				}	
			}
			
			JSONObject jsonpara = new JSONObject();
			ServiceResponse response = null;
			JSONObject jobj = new JSONObject();
			PopEventDetailBean bgoods = new PopEventDetailBean();
			
			jsonpara.put("code", item.get("mktid"));
			jsonpara.put("jygs", corpid);
			response = RestClientUtils.getRestUtils().sendRequest(session,"ocm.mdm.org.search", jsonpara.toJSONString());
			jobj = (JSONObject)response.getData();
			if(Double.parseDouble(jobj.get("total_results").toString()) < 1)
			{
				throw new ServiceException("10000","第[{0}]行门店[{1}]不存在！", new Object[] {row,item.get("mktid")});
			}
			if(Double.parseDouble(jobj.get("total_results").toString()) > 1)
			{
				throw new ServiceException("10000","第[{0}]行门店[{1}]在系统中有重复！", new Object[] {row,item.get("mktid")});
			}
			JSONObject orgdata = ((JSONArray) jobj.get("organization")).getJSONObject(0);
			bgoods.setMktid(orgdata.get("code").toString());
			bgoods.setMktid_name("["+orgdata.get("code").toString()+"]"+orgdata.get("name").toString());
			
			//判断该门店是否在该单据有效范围
			if(bh.getMktid() != null && !bh.getMktid().equals("") && !bh.getMktid().equals("%"))
			{
				cri =Criteria.where("billno").is(billno).and("mktid").is(item.get("mktid"));
				query= new Query(cri);
				if(fso.select(query, BillMktBean.class).size() <= 0)
				{
					throw new ServiceException("10000","第[{0}]行门店[{1}]不在单据门店范围内！", new Object[] {row,item.get("mktid")});
				}
			}
			
			jsonpara.clear();
			jsonpara.put("barcode", item.get("gbbarcode"));
			jsonpara.put("org_code", item.get("mktid"));
			jsonpara.put("jygs", corpid);
			// majorid is sent only when the head's category is non-empty.
			if(!bh.getCategory().equals(""))
				jsonpara.put("majorid", bh.getCategory());
			
			response = RestClientUtils.getRestUtils().sendRequest(session,"ocm.mdm.goods.searchbyall", jsonpara.toJSONString());
			jobj = (JSONObject)response.getData();
			if(Double.parseDouble(jobj.get("total_results").toString()) < 1)
			{
				throw new ServiceException("10000","第[{0}]行商品[{1}]不存在！", new Object[] {row,item.get("gbbarcode")});
			}
			if(Double.parseDouble(jobj.get("total_results").toString()) > 1)
			{
				throw new ServiceException("10000","第[{0}]行商品[{1}]在系统中有重复的条码！", new Object[] {row,item.get("gbbarcode")});				
			}
			JSONObject goodsdata = ((JSONArray) jobj.get("item_business")).getJSONObject(0);
			bgoods.setGbid(goodsdata.get("item_code").toString());        
			bgoods.setGbbarcode(goodsdata.get("barcode").toString());       
			bgoods.setGbname(goodsdata.get("item_name").toString());         
			bgoods.setGoodstype(goodsdata.get("typeid").toString());        
			bgoods.setWmid(goodsdata.get("trading_term").toString()); 
			bgoods.setStatus(goodsdata.get("status").toString());    

			bgoods.setCatcode(goodsdata.get("cat_code").toString());      
			bgoods.setCatcode_name("["+goodsdata.get("cat_code").toString()+"]"+goodsdata.get("cat_name").toString());
			bgoods.setPpcode(goodsdata.get("brand_code").toString());        
			bgoods.setPpcode_name("["+goodsdata.get("brand_code").toString()+"]"+goodsdata.get("brand_name").toString());
			
			bgoods.setSale_cprice(goodsdata.getDouble("sale_cprice"));
			
			if(item.get("popjoinmodel") != null )         
			{
				if((item.get("popjoinmodel").equals("Y") || item.get("popjoinmodel").equals("N")))
					bgoods.setPopjoinmodel(item.get("popjoinmodel").toString());
				else
					bgoods.setPopjoinmodel("N");
			}
			if(item.get("jfrate") != null)              
			{
				if(!item.get("jfrate").equals(""))
					bgoods.setJfrate(Double.parseDouble(item.get("jfrate").toString()));
				else
					bgoods.setJfrate(1.0);
			}
			if(item.get("jfmultiple") != null)          
			{
				if(!item.get("jfmultiple").equals(""))
					bgoods.setJfmultiple(Double.parseDouble(item.get("jfmultiple").toString()));
				else
					bgoods.setJfmultiple(1.0);
			}
			if(item.get("disrate") != null)             
			{
				if(!item.get("disrate").equals(""))
					bgoods.setDisrate(Double.parseDouble(item.get("disrate").toString()));
				else
					bgoods.setDisrate(0.0);
			}
			if(item.get("custdaylimit") != null &&!item.get("custdaylimit").equals(""))      
				bgoods.setCustdaylimit(Double.parseDouble(item.get("custdaylimit").toString())); 
			if(item.get("custtotlimit") != null&&!item.get("custtotlimit").equals(""))       
				bgoods.setCusttotlimit(Double.parseDouble(item.get("custtotlimit").toString()));
			if(item.get("topicdaylimit") != null&&!item.get("topicdaylimit").equals(""))     
				bgoods.setTopicdaylimit(Double.parseDouble(item.get("topicdaylimit").toString())); 
			if(item.get("topictotlimit") != null&&!item.get("topictotlimit").equals(""))     
				bgoods.setTopictotlimit(Double.parseDouble(item.get("topictotlimit").toString()));

			
			bgoods.setPh_key(ids.get(i));     
			bgoods.setPh_timestamp(new Date());
			bgoods.setEnt_id(session.getEnt_id());
			bgoods.setBillno(billno);
			bgoods.setPopsetmodel("1");

			storage.insert(bgoods,"PopEventDetail");	
			successList.add(item);
		}
	}
	
	public void checkCommon_SupImport(ServiceSession session, JSONArray array, String billno, String billmoduleid,
			JSONArray errarray, JSONArray successList) throws Exception {
		// Only 6002201_3 and 6002204_3 have a supplier import. Other module ids import nothing.
		if (billmoduleid.equals("6002201_3") || billmoduleid.equals("6002204_3"))
			checkCommon_SupImport1(session, array, billno, billmoduleid, errarray, successList);
			
	}
	
	
	/**
	 * Imports supplier rows (popsetmodel 3) with the same store checks as the goods import. The
	 * supplier code must then resolve to exactly one vendor, whose code and name are stored.
	 */
	public void checkCommon_SupImport1(ServiceSession session, JSONArray array, String billno, String billmoduleid,
			JSONArray errarray, JSONArray successList) throws Exception {
		int row = 0;
		int i, j;
		
		//根据单据号获取单头
		JSONObject json = new JSONObject();
		json.put("billno", billno);
		PopEventHeadBean bh = doSearchOne(json,PopEventHeadBean.class);
		
		String corpid = bh.getCorpid();
		FStorageOperations fso = getStorageOperations();
		Criteria cri =Criteria.where("billno").is(billno).and("popsetmodel").is("3");
		Query query= new Query(cri);
		fso.delete(query, PopEventDetailBean.class);
		
		JSONArray inlist = new JSONArray();
		List<Long> ids = UniqueID.getUniqueIDArray(array.size());
		FMybatisTemplate  storage =null;
		storage = (FMybatisTemplate) getStorageOperations();
		
		for(i=0;i<array.size();i++)
		{
			JSONObject item = new JSONObject(array.getJSONObject(i));
			row = i+2;
			
			if(StringUtils.isEmpty(item.getString("supid"))
					||StringUtils.isEmpty(item.getString("mktid")) )
			{
				throw new ServiceException("10000","第[{0}]行的门店[{1}]或供应商[{2}]不能为空，请输入！", new Object[] {row,item.getString("mktid"),item.getString("supid")});
			}
			
			for(j = i+1;j<array.size();j++)
			{
				JSONObject item0 = new JSONObject(array.getJSONObject(j));
				int row0 = j+2;
				// A duplicate here is a repeated pair of supplier and store.
				if(Objects.equals(item.get("supid"), item0.get("supid"))
						&&Objects.equals(item.get("mktid"), item0.get("mktid")))
				{
					throw new ServiceException("10000","第[{0}]行的门店和供应商与第[{1}]行一致！", new Object[] {row,row0});
				}	
			}
			
			ServiceResponse response = null;
			JSONObject jsonpara = new JSONObject();
				
			//校验门店是否在基础资料中，并检验是否在单据范围内
			JSONObject jobj = new JSONObject();
			PopEventDetailBean bsup = new PopEventDetailBean();
			
			jsonpara.clear();
			jsonpara.put("code", item.get("mktid"));
			jsonpara.put("jygs", corpid);
			response = RestClientUtils.getRestUtils().sendRequest(session,"ocm.mdm.org.search", jsonpara.toJSONString());
			
			jobj = (JSONObject)response.getData();
			if(Double.parseDouble(jobj.get("total_results").toString()) < 1)
			{
				throw new ServiceException("10000","第[{0}]行门店[{1}]不存在！", new Object[] {row,item.get("mktid")});
			}
			if(Double.parseDouble(jobj.get("total_results").toString()) > 1)
			{
				throw new ServiceException("10000","第[{0}]行门店[{1}]在系统中有重复！", new Object[] {row,item.get("mktid")});
			}
			JSONObject orgdata = ((JSONArray) jobj.get("organization")).getJSONObject(0);
			bsup.setMktid(orgdata.get("code").toString());
			bsup.setMktid_name("["+orgdata.get("code").toString()+"]"+orgdata.get("name").toString());
			
			//判断该门店是否在该单据有效范围
			if(bh.getMktid() != null && !bh.getMktid().equals("") && !bh.getMktid().equals("%"))
			{
				cri =Criteria.where("billno").is(billno).and("mktid").is(item.get("mktid"));
				query= new Query(cri);
				if(fso.select(query, BillMktBean.class).size() <= 0)
				{
					throw new ServiceException("10000","第[{0}]行门店[{1}]不在单据门店范围内！", new Object[] {row,item.get("mktid")});
				}
			}

			jsonpara.clear();
			jsonpara.put("code", item.get("supid"));           
			jsonpara.put("jygs", corpid);
			
			response = RestClientUtils.getRestUtils().sendRequest(session,"ocm.mdm.supplier.search", jsonpara.toJSONString());
			jobj = (JSONObject)response.getData();
			if(Double.parseDouble(jobj.get("total_results").toString()) < 1)
			{
				throw new ServiceException("10000","第[{0}]行供应商[{1}]不存在！", new Object[] {row,item.get("supid")});
			}
			if(Double.parseDouble(jobj.get("total_results").toString()) > 1)
			{
				throw new ServiceException("10000","第[{0}]行供应商[{1}]在系统中有重复！", new Object[] {row,item.get("supid")});
			}
			JSONObject supdata = ((JSONArray) jobj.get("vendor")).getJSONObject(0);
			
			bsup.setSupid(supdata.get("code").toString());
			bsup.setSupid_name(supdata.get("name").toString());

			if(item.get("popjoinmodel") != null )         
			{
				if((item.get("popjoinmodel").equals("Y") || item.get("popjoinmodel").equals("N")))
					bsup.setPopjoinmodel(item.get("popjoinmodel").toString());
				else
					bsup.setPopjoinmodel("N");
			}
			if(item.get("jfrate") != null)              
			{
				if(!item.get("jfrate").equals(""))
					bsup.setJfrate(Double.parseDouble(item.get("jfrate").toString()));
				else
					bsup.setJfrate(1.0);
			}
			if(item.get("popzkfd") != null)
			{
				if(!item.get("popzkfd").equals(""))
					bsup.setPopzkfd(Double.parseDouble(item.get("popzkfd").toString()));
				else
					bsup.setPopzkfd(1.0);
		
			}
			if(item.get("jfmultiple") != null)          
			{
				if(!item.get("jfmultiple").equals(""))
					bsup.setJfmultiple(Double.parseDouble(item.get("jfmultiple").toString()));
				else
					bsup.setJfmultiple(1.0);
			}
			if(item.get("disrate") != null)             
			{
				if(!item.get("disrate").equals(""))
					bsup.setDisrate(Double.parseDouble(item.get("disrate").toString()));
				else
					bsup.setDisrate(0.0);
			}
			if(item.get("custdaylimit") != null &&!item.get("custdaylimit").equals(""))      
				bsup.setCustdaylimit(Double.parseDouble(item.get("custdaylimit").toString())); 
			if(item.get("custtotlimit") != null&&!item.get("custtotlimit").equals(""))       
				bsup.setCusttotlimit(Double.parseDouble(item.get("custtotlimit").toString()));
			if(item.get("topicdaylimit") != null&&!item.get("topicdaylimit").equals(""))     
				bsup.setTopicdaylimit(Double.parseDouble(item.get("topicdaylimit").toString())); 
			if(item.get("topictotlimit") != null&&!item.get("topictotlimit").equals(""))     
				bsup.setTopictotlimit(Double.parseDouble(item.get("topictotlimit").toString()));
			
			bsup.setPh_key(ids.get(i));     
			bsup.setPh_timestamp(new Date());
			bsup.setEnt_id(session.getEnt_id());
			bsup.setBillno(billno);
			bsup.setPopsetmodel("3");

			storage.insert(bsup,"PopEventDetail");	
				
			successList.add(item);
		
		}
	}

	public void checkCommon_CombImport(ServiceSession session, JSONArray array, String billno, String billmoduleid,
			JSONArray errarray, JSONArray successList) throws Exception {
		// Only 6002201_2 and 6002204_2 have a combination import.
		if (billmoduleid.equals("6002201_2") || billmoduleid.equals("6002204_2"))
			checkCommon_CombImport1(session, array, billno, billmoduleid, errarray, successList);
			
	}
	

	
    // 促销金生效组合范围导入
   	public void checkCommon_CombImport1(ServiceSession session,JSONArray array,String billno,String billmoduleid,JSONArray errarray,JSONArray successList) throws Exception {
   	    int row=0;
   	        
   	    JSONObject json=new JSONObject();
   	    json.put("billno", billno);
   	    PopEventHeadBean bh=doSearchOne(json,PopEventHeadBean.class);  
   	    String corpid=bh.getCorpid();
	    FStorageOperations fso = getStorageOperations();	
	    // 清空导入表数据
	    Criteria cri = Criteria.where("billno").is(billno).and("popsetmodel").is("2");
		Query query = new Query(cri);
		fso.delete(query, PopEventDetailBean.class);
		
		// 批量导入
	    JSONArray array_comb = new JSONArray();	
	    List<Long> ids=UniqueID.getUniqueIDArray(array.size()) ; 
	    FMybatisTemplate storage = null;
	    storage=(FMybatisTemplate) getStorageOperations();	
	    
	    // 获取门店范围字符串
	    String mktStr="";
	    // When the head has a mktid, the bill must already have store rows, and their ids are
	    // joined for the counter lookup. Stores S01 and S02 give ,S01,S02, which becomes S01,S02
	    // after the leading comma is cut.
	    if(bh.getMktid()!=null) {
	    	cri = Criteria.where("billno").is(billno);
			query = new Query(cri);
			List<BillMktBean> mktlist = fso.select(query, BillMktBean.class);
			if(mktlist.size()<1) 
				throw new ServiceException("10000","导入组合范围前需要先建立门店范围列表！");
			for(int k=0;k<mktlist.size();k++) {
				mktStr=mktStr+","+mktlist.get(k).getMktid();
			}
			mktStr=mktStr.substring(1);
	    }
				
		for(int i=0;i<array.size();i++) {
		    JSONObject item=new JSONObject(array.getJSONObject(i));	
		    row=i+2;
            JSONObject jsonpara=new JSONObject();	 
			//新建促销金组合对象
			ServiceResponse response = null;
			JSONObject jobj =new JSONObject();
			PopEventDetailBean bcomb = new PopEventDetailBean();
			
			//处理促销金柜组编码
			if (!item.get("mfid").equals("")) {
					// Each non-empty code among counter, category, brand, combination code and
					// price type must resolve to exactly one record. Blank codes are simply left
					// unset.
					jsonpara.clear();
					jsonpara.put("code", item.get("mfid"));
					jsonpara.put("org_code",mktStr);
					jsonpara.put("jygs",corpid);
					response = RestClientUtils.getRestUtils().sendRequest(session, "ocm.mdm.manaframe.search", jsonpara.toJSONString());
					jobj=(JSONObject) response.getData(); 

					if(Double.parseDouble(jobj.get("total_results").toString())<1f)
						throw new ServiceException("10000", "第[{0}]行柜组[{1}]不存在！", new Object[] {row,item.get("mfid")});

					if(Double.parseDouble(jobj.get("total_results").toString())>1f)
						throw new ServiceException("10000", "第[{0}]行柜组[{1}]在系统中有重复！", new Object[] {row,item.get("mfid")});

					//柜组不为空做格式化
					JSONObject mfdata = ((JSONArray) jobj.get("manaframe")).getJSONObject(0);	
					bcomb.setMfid(mfdata.get("code").toString());
					bcomb.setMfid_name("["+mfdata.get("code").toString()+"]"+mfdata.get("name").toString());
			}
			
			//处理商品类别编码
			if (!item.get("catcode").equals("")) {
					jsonpara.clear();
					jsonpara.put("code", item.get("catcode"));
					jsonpara.put("jygs",corpid);
					response = RestClientUtils.getRestUtils().sendRequest(session, "ocm.mdm.manacat.search", jsonpara.toJSONString());
					jobj=(JSONObject) response.getData(); 

					if(Double.parseDouble(jobj.get("total_results").toString())<1f)
						throw new ServiceException("10000", "第[{0}]行商品类别[{1}]不存在！", new Object[] {row,item.get("catcode")});

					if(Double.parseDouble(jobj.get("total_results").toString())>1f)
						throw new ServiceException("10000", "第[{0}]行商品类别[{1}]在系统中有重复！", new Object[] {row,item.get("catcode")});

					JSONObject catdata = ((JSONArray) jobj.get("category")).getJSONObject(0);	
					bcomb.setCatcode(catdata.get("code").toString());
					bcomb.setCatcode_name("["+catdata.get("code").toString()+"]"+catdata.get("name").toString());
			}

			//处理品牌编码
			if (!item.get("ppcode").equals("")) {
					jsonpara.clear();
					jsonpara.put("code", item.get("ppcode"));
					jsonpara.put("jygs",corpid);
					response = RestClientUtils.getRestUtils().sendRequest(session, "ocm.mdm.brand.search", jsonpara.toJSONString());
					jobj=(JSONObject) response.getData(); 

					if(Double.parseDouble(jobj.get("total_results").toString())<1f)
						throw new ServiceException("10000", "第[{0}]行品牌[{1}]不存在！", new Object[] {row,item.get("ppcode")});

					if(Double.parseDouble(jobj.get("total_results").toString())>1f)
						throw new ServiceException("10000", "第[{0}]行品牌[{1}]在系统中有重复！", new Object[] {row,item.get("ppcode")});

					JSONObject ppdata = ((JSONArray) jobj.get("brand")).getJSONObject(0);	
					bcomb.setPpcode(ppdata.get("code").toString());
					bcomb.setPpcode_name("["+ppdata.get("code").toString()+"]"+ppdata.get("name").toString());
			}
			
			//处理组合码编码
			if (!item.get("combcode").equals("")) {
				jsonpara.clear();
				jsonpara.put("billno", item.get("combcode"));
				jsonpara.put("corpid",corpid);
				jsonpara.put("billstatus","Y");
				jsonpara.put("billmoduleid","6001102");
				// A combination code must be an audited bill (status Y) of module 6001102 under
				// the same corpid.
				GroupCodeHeadBean bh_comb=doSearchOne(jsonpara,GroupCodeHeadBean.class);
												
				if(bh_comb==null) 
					throw new ServiceException("10000", "第[{0}]行组合码[{1}]不存在！", new Object[] {row,item.get("combcode")});
						
				bcomb.setCombcode(bh_comb.getBillno());
				bcomb.setCombcode_name(bh_comb.getPopgroupname());
			}
			
			//处理价格类型编码
			if (!item.get("pricetype").equals("")) {
				jsonpara.clear();
				jsonpara.put("code", item.get("pricetype"));
				jsonpara.put("jygs",corpid);
				response = RestClientUtils.getRestUtils().sendRequest(session, "ocm.mdm.pricetype.search", jsonpara.toJSONString());
				jobj=(JSONObject) response.getData(); 

				if(Double.parseDouble(jobj.get("total_results").toString())<1f)
					throw new ServiceException("10000", "第[{0}]行价格类型[{1}]不存在！", new Object[] {row,item.get("pricetype")});

				if(Double.parseDouble(jobj.get("total_results").toString())>1f)
					throw new ServiceException("10000", "第[{0}]行价格类型[{1}]在系统中有重复！", new Object[] {row,item.get("pricetype")});

				JSONObject ptdata = ((JSONArray) jobj.get("pricetype")).getJSONObject(0);	
				bcomb.setPtcode(ptdata.get("code").toString());
				bcomb.setPtcode_name("["+ptdata.get("code").toString()+"]"+ptdata.get("name").toString());
			}	
				
				
			if (item.get("popjoinmodel")!=null) {
				if(item.get("popjoinmodel").equals("Y")||item.get("popjoinmodel").equals("N")) {
					bcomb.setPopjoinmodel(item.get("popjoinmodel").toString());
				}
				else {
					bcomb.setPopjoinmodel("N");
				}
			}
				
			//处理jfrate，为空默认1
			if (item.get("jfrate")!=null) {
				if(!item.get("jfrate").equals("")) {
					bcomb.setJfrate(Double.parseDouble(item.get("jfrate").toString()));
				}
				else {
					bcomb.setJfrate(1d);
				}
			}
				
			//处理popzkfd，为空默认1
			if (item.get("popzkfd")!=null) {
				if(!item.get("popzkfd").equals("")) {
					bcomb.setPopzkfd(Double.parseDouble(item.get("popzkfd").toString()));
				}
				else {
					bcomb.setPopzkfd(1d);
				}
			}
				
			//处理jfmultiple，为空默认1
			if (item.get("jfmultiple")!=null) {
				if(!item.get("jfmultiple").equals("")) {
					bcomb.setJfmultiple(Double.parseDouble(item.get("jfmultiple").toString()));
				}
				else {
					bcomb.setJfmultiple(1d);
				}
			}
			//处理disrate，为空默认0
			if (item.get("disrate")!=null) {
				if(!item.get("disrate").equals("")) {
					bcomb.setDisrate(Double.parseDouble(item.get("disrate").toString()));
				}
				else {
					bcomb.setDisrate(0d);
				}
			}
			//处理客户日限额
			if (item.get("custdaylimit")!=null) {
				// Limits are set only when present and non-blank; no default is applied.
				if(!item.get("custdaylimit").equals("")) {
					bcomb.setCustdaylimit(Double.parseDouble(item.get("custdaylimit").toString()));
				}
			}
				
			//处理客户累计限额
			if (item.get("custtotlimit")!=null) {
				if(!item.get("custtotlimit").equals("")) {
					bcomb.setCusttotlimit(Double.parseDouble(item.get("custtotlimit").toString()));
				}
			}
				
			//处理topicdaylimit
			if (item.get("topicdaylimit")!=null) {
				if(!item.get("topicdaylimit").equals("")) {
					bcomb.setTopicdaylimit(Double.parseDouble(item.get("topicdaylimit").toString()));
				}
			}
				
			//处理topictotlimit
			if (item.get("topictotlimit")!=null) {
				if(!item.get("topictotlimit").equals("")) {
					bcomb.setTopictotlimit(Double.parseDouble(item.get("topictotlimit").toString()));
				}
			}
				
			// Combination rows are stored with popsetmodel 2 and inserted one by one as they pass.
			bcomb.setPh_key(ids.get(i).longValue());
			bcomb.setPh_timestamp(new Date());
			bcomb.setEnt_id(session.getEnt_id());
			bcomb.setBillno(billno);
			bcomb.setPopsetmodel("2");
			storage.insert(bcomb, "PopEventDetail");	
					
			successList.add(item);
		}
	}
	
	// excel导入入口
	@Transactional(propagation=Propagation.REQUIRED)
	public Object importexcel(ServiceSession session,String param, List<FileImportObject> list) throws Exception {
		// Reads the uploaded sheets into one JSON array and hands it to the goods, supplier or
		// combination import chosen by setmode. It then reports counts and timings.
		long starttime=System.currentTimeMillis();
		
		getLogger().info("import start: "+starttime);
	
        String outkey="exceldata";
        String fields=null;
        String setmode="";
        String billno="";
        String billmoduleid="";
        long maxrow=-1;
        
		// Each setting replaces its default only when non-empty. The defaults are outkey
		// exceldata, fields null, maxrow -1, and empty setmode, billno and billmoduleid.
		if(!StringUtils.isEmpty(param)) {
			JSONObject json=JSON.parseObject(param);
			//设置输入数据数组key
			if(!StringUtils.isEmpty(json.get("outkey").toString())) {
				outkey=json.getString("outkey");
			}
			// 设置读取字段
			if(!StringUtils.isEmpty(json.get("fields").toString())) {
				fields=json.getString("fields");
			}
			// 设置读取最大行
			if(!StringUtils.isEmpty(json.get("maxrow").toString())) {
				maxrow=Long.parseLong(json.get("maxrow").toString());
			}
			// 设置导入模式(goods/sup/comb)
			if(!StringUtils.isEmpty(json.get("setmode").toString())) {
				setmode=json.getString("setmode");
			}
			// 设置单号
			if(!StringUtils.isEmpty(json.get("billno").toString())) {
				billno=json.getString("billno");
			}
			// 设置模块ID
			if(!StringUtils.isEmpty(json.get("billmoduleid").toString())) {
				billmoduleid=json.getString("billmoduleid");
			}		
		}

		JSONArray errarray=new JSONArray();   // 错误数据
		JSONArray successList =new JSONArray();  // 成功数据

		JSONArray ary = null;
		JSONArray array = null;
		
        // 读取数据
		for(FileImportObject fio:list) {
			// Files ending in .xlsx, in any letter case, go to the XLSX reader and all others to
			// the XLS reader. Rows of later files are appended to the first file's array.
			if(fio.getFilename().toLowerCase().endsWith(".xlsx")) {
				ary=ExcelUtils.XLSXtoJSONArray(fio.getStream(),fields,maxrow);
			}
			else {
				ary=ExcelUtils.XLStoJSONArray(fio.getStream(),fields,maxrow);
			}
			
			if(array!=null) {
				array.addAll(ary);
			}
			else {
				array=ary;
			}
		}
		
		// An unknown setmode runs no import, so both counts stay 0.
		if(setmode.equals("goods")) {
			checkCommon_GoodsImport(session,array,billno,billmoduleid,errarray,successList);
		}
		else if(setmode.equals("sup")) {
			checkCommon_SupImport(session,array,billno,billmoduleid,errarray,successList);
		}
		else if(setmode.equals("comb")) {
			checkCommon_CombImport(session,array,billno,billmoduleid,errarray,successList);
		}
		
		// 解析结束时间戳
		long xlstime=System.currentTimeMillis()-starttime;
		// xlstime is taken after the import call, so it covers both reading and checking. The
		// query time reported below is the remaining difference up to endtime.
		getLogger().info("import end  : "+starttime+" excel: "+xlstime+" ms");
		
		Integer total_success=0;
		Integer total_failed=0;
				
		if(successList!=null) {
			total_success=successList.size();
		}

		if(errarray!=null) {
			total_failed=errarray.size();
		}

		if(total_success>0) {
		}
		
		if(total_failed>0) {		
		}
		
		long endtime=System.currentTimeMillis()-starttime;
		getLogger().info("import end  : "+starttime+" elapsed: "+endtime+" ms");
			
		StringBuffer sb=new StringBuffer();
		sb.append("导入数据合计"+(total_success+total_failed)+"条,成功"+total_success+"条，失败"+total_failed+"条,<br>");
		sb.append("主档查询耗时: "+PrecisionUtils.doubleConvert((double)(endtime-xlstime)/1000d,3)+" s  ");
		sb.append("总耗时: "+PrecisionUtils.doubleConvert((double)(endtime)/1000d,3)+" s");
		
		JSONObject json=new JSONObject();
		json.put("elapsed", sb.toString());
		json.put("billno", billno);
		json.put("errtotal", total_failed);
        // returncode 0 and errtotal are returned with the summary text.
        json.put("returncode",0);
        
		return json;
	}
}
