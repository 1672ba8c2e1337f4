/*
 * Answers event searches and single-event detail reads for the session's ent_id, on top of the
 * generic BasicComponentService for EvtMainBean. search turns request keys into a parameter object
 * for the base class search. That object carries either a billid pattern or an event id list, plus
 * paging. The id list is narrowed through the store, item and customer scope collections in that
 * order. queryDetail reads the detail collections of one event directly through the storage layer
 * and pages each requested one. get hands the request to the base class get.
 */
package com.calnotor.omp.event.model.component;

import com.alibaba.fastjson.JSONObject;
import com.calnotor.ocp.common.component.BasicComponentService;
import com.calnotor.ocp.common.entity.ServiceResponse;
import com.calnotor.ocp.common.entity.ServiceSession;
import com.calnotor.ocp.common.util.SpringBeanFactory;
import com.calnotor.omd.storage.FMybatisTemplate;
import com.calnotor.omd.storage.FStorageOperations;
import com.calnotor.omp.event.model.entity.EvtMainBean;
import com.calnotor.omp.event.model.entity.EvtPolicyBean;
import com.calnotor.omp.event.model.entity.EvtPolicyLadderBean;
import com.calnotor.omp.event.model.entity.EvtResultCouponBean;
import com.calnotor.omp.event.model.entity.EvtResultGiftBean;
import com.calnotor.omp.event.model.entity.EvtScopeConsBean;
import com.calnotor.omp.event.model.entity.EvtScopeItemBean;
import com.calnotor.omp.event.model.entity.EvtScopeOrgBean;
import com.calnotor.omp.event.model.entity.EvtScopePayBean;
import com.calnotor.omp.event.model.intf.ModelSearchService;

import java.util.List;

import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.stereotype.Component;

@Component("calnotor.omp.event.model.search")
public class ModelSearchServiceImpl extends BasicComponentService<EvtMainBean> implements ModelSearchService {
	
	/**
	 * Name returned to the base class as the table for this bean type.
	 */
	@Override
	protected String  getBeanTable() {
		return "m$events";
	}
	
	public static ModelSearchServiceImpl getInstance() {
		return SpringBeanFactory.getBean("calnotor.omp.event.model.search",ModelSearchServiceImpl.class);
		}
	
	     @Override
		public ServiceResponse search(ServiceSession session, JSONObject jsonparam) throws Exception {
			FStorageOperations storage = getStorageOperations();
		    // The event ids matching every scope filter given, as one comma-separated string, each id
		    // followed by a trailing comma; for example ids 5 and 7 become "5,7,".
		    String eids="";
		    // Set once a scope filter is given: a later filter keeps only the ids found so far.
		    boolean scoped=false;
		    JSONObject parm=new JSONObject();
			JSONObject searchParm = new JSONObject();
			// A billid key wins: the scope filters below are then skipped, and billid is matched
			// as a substring through a like pattern, so 12 becomes %12%.
			if(jsonparam.containsKey("billid")){
				JSONObject key = new JSONObject();
				key.put("like", "%"+jsonparam.get("billid")+"%");
				searchParm.put("billid", key);
			}else{		
				// The store filter runs first, so its ids are taken whole with no intersection.
				// Each scope lookup requires the session's ent_id and an nsta of "2021".
				if(jsonparam.containsKey("mktid")) {  //门店
					Criteria cr = Criteria.where("ent_id").is(session.getEnt_id()).and("org_code").is(jsonparam.get("mktid")).and("nsta").is("2021");
					Query query=new Query(cr);
					List<EvtScopeOrgBean> scoporg=storage.select(query, EvtScopeOrgBean.class);
					for(EvtScopeOrgBean org:scoporg) {
						eids+=org.getEvt_id()+",";
						
					}
					scoped=true;
				} 
			   if(jsonparam.containsKey("barcode")) { //货号
				   Criteria cr = Criteria.where("ent_id").is(session.getEnt_id()).and("goods_code").is(jsonparam.get("barcode")).and("nsta").is("2021");
				   Query query =new Query(cr);
				   List<EvtScopeItemBean> item=storage.select(query, EvtScopeItemBean.class);
				   String ids="";
				   for(EvtScopeItemBean si:item) {
					   // Keeps only ids already found. The leading comma makes the match exact:
					   // with eids "15," the test looks for ",5," in ",15," and fails, where a
					   // plain contains("5,") would match. Store ids "5,7," and item ids 7 and 9
					   // leave "7,".
					   if(!scoped || (","+eids).contains(","+si.getEvt_id()+",")) {
						   ids+=si.getEvt_id()+",";
					   }
				   }
				   // eids is replaced even when empty, so a filter that matched nothing leaves no
				   // id for later filters to keep.
				   eids=ids;
				   scoped=true;
			   }
			   
			   if(jsonparam.containsKey("custtype")) { //客户
				   Criteria cr=Criteria.where("ent_id").is(session.getEnt_id()).and("cons_rak").is(jsonparam.get("custtype")).and("nsta").is("2021");
				   Query query=new Query(cr);
				   List<EvtScopeConsBean> cons=storage.select(query, EvtScopeConsBean.class);
				   String ids="";
				   for(EvtScopeConsBean cs:cons) {
					   // Same intersection as for items, against the ids left after the store and
					   // item filters.
					   if(!scoped || (","+eids).contains(","+cs.getEvt_id()+",")) {
						   ids+=cs.getEvt_id()+",";
					   }
				   }
				   eids=ids;
				   scoped=true;
			   }
			   
				// Without a scope filter no eid condition is added; a filter that matched nothing
				// finds no event.
				if(scoped) {
					// The id list goes in as the single comma-joined string, trailing comma
					// included, under an $in key.
					parm.put("$in",eids);
					searchParm.put("eid", parm);
				}
			}
			// Paging keys are copied unchanged in both branches.
			if(jsonparam.containsKey("page_size")){
				searchParm.put("page_size", jsonparam.get("page_size"));
			}
			if(jsonparam.containsKey("page_no")){
				searchParm.put("page_no", jsonparam.get("page_no"));
			}
			
			// Set in both branches, so every search is limited to nsta 2021.
			searchParm.put("nsta", 2021);
			return super.search(session, searchParm);
		}
	     
	    /**
	     * Returns the base class get result for the same session and parameters.
	     */
	    public ServiceResponse get(ServiceSession session, JSONObject jsonparam) throws Exception {
	    	 FMybatisTemplate storage = getStorageOperations(FMybatisTemplate.class);
			 storage.getSqlSessionTemplate();
		return super.get(session, jsonparam);
	}
	    
		/**
		 * Returns one page of each requested detail collection for a single event. Every requested
		 * key counts on a fresh Query and pages with the same shared one.
		 */
		public ServiceResponse queryDetail(ServiceSession session, JSONObject jsonparam) throws Exception{
		
			FStorageOperations storage = getStorageOperations();	
		
			
			JSONObject quedata=new JSONObject();
			// Every detail read shares this filter: the session's ent_id, the requested evt_id and
			// nsta "2021".
			Criteria  cr=Criteria.where("ent_id").is(session.getEnt_id()).and("evt_id").is(jsonparam.get("evt_id")).and("nsta").is("2021");
			Query query = new Query(cr);
			// Request page numbers start at 1 and become a zero-based index; without page_no the
			// first page is read. page_no 3 with page_size 20 skips 40 rows and returns at most
			// 20.
			int page_no = 0;
			if (jsonparam.containsKey("page_no")) 
			{
				page_no = jsonparam.getIntValue("page_no") -1;
			}
			
			// total_results is counted on a fresh query without skip and limit, so counts are not
			// paged. Each block also overwrites total_results.
			if(jsonparam.containsKey("eventscopeitem"))	{
				// This first block counts on the shared query itself, which matches a fresh one
				// here because skip and limit have not been set yet.
				List<EvtScopeItemBean> data=storage.select(query, EvtScopeItemBean.class);
				quedata.put("total_results",data.size());
				query.skip(page_no * jsonparam.getIntValue("page_size"));
				query.limit(jsonparam.getIntValue("page_size"));
				data=storage.select(query, EvtScopeItemBean.class);	
				quedata.put("eventscopeitem", data);
			}
			if(jsonparam.containsKey("eventscopecons")) {
				List<EvtScopeConsBean> data=storage.select(new Query(cr), EvtScopeConsBean.class);
				quedata.put("total_results", data.size());
				// Setting skip and limit again replaces the earlier block's values with the same
				// numbers, so every collection is paged alike.
				query.skip(page_no * jsonparam.getIntValue("page_size"));
				query.limit(jsonparam.getIntValue("page_size"));
				data=storage.select(query, EvtScopeConsBean.class);
			
				quedata.put("eventscopecons", data);
			}
			if(jsonparam.containsKey("eventscopeorg")) {
				List<EvtScopeOrgBean> data=storage.select(new Query(cr), EvtScopeOrgBean.class);
				quedata.put("total_results", data.size());
				query.skip(page_no * jsonparam.getIntValue("page_size"));
				query.limit(jsonparam.getIntValue("page_size"));
				data=storage.select(query, EvtScopeOrgBean.class);
			
				quedata.put("eventscopeorg", data);
			}
			if(jsonparam.containsKey("eventresultgift")) {
				List<EvtResultGiftBean> data=storage.select(new Query(cr), EvtResultGiftBean.class);
				quedata.put("total_results", data.size());
				query.skip(page_no * jsonparam.getIntValue("page_size"));
				query.limit(jsonparam.getIntValue("page_size"));
				data=storage.select(query, EvtResultGiftBean.class);
			
				quedata.put("eventresultgift", data);
			}
			if(jsonparam.containsKey("eventpolicy")) {
				List<EvtPolicyBean> data=storage.select(new Query(cr), EvtPolicyBean.class);
				quedata.put("total_results", data.size());
				query.skip(page_no * jsonparam.getIntValue("page_size"));
				query.limit(jsonparam.getIntValue("page_size"));
				data=storage.select(query, EvtPolicyBean.class);
			
				quedata.put("eventpolicy", data);
			}
			if(jsonparam.containsKey("eventpolicyladder")) {
				List<EvtPolicyLadderBean> data=storage.select(new Query(cr), EvtPolicyLadderBean.class);
				quedata.put("total_results", data.size());
				query.skip(page_no * jsonparam.getIntValue("page_size"));
				query.limit(jsonparam.getIntValue("page_size"));
				data=storage.select(query, EvtPolicyLadderBean.class);
			
				quedata.put("eventpolicyladder", data);
			}
			// Payment scopes and coupon results use the same count-then-page steps; a key only
			// needs to be present in the request, its value is ignored.
			if (jsonparam.containsKey("eventscopepay"))
			{
				List<EvtScopePayBean> data = storage.select(new Query(cr), EvtScopePayBean.class);
				quedata.put("total_results", data.size());
				query.skip(page_no*jsonparam.getIntValue("page_size"));
				query.limit(jsonparam.getIntValue("page_size"));
				data = storage.select(query, EvtScopePayBean.class);
				quedata.put("eventscopepay", data);
			}
			if (jsonparam.containsKey("eventresultcoupon"))
			{
				List<EvtResultCouponBean> data = storage.select(new Query(cr),EvtResultCouponBean.class);
				quedata.put("total_results", data.size());
				query.skip(page_no*jsonparam.getIntValue("page_size"));
				query.limit(jsonparam.getIntValue("page_size"));
				data = storage.select(query, EvtResultCouponBean.class);
				quedata.put("eventresultcoupon", data);
			}
			// Collections that were not requested are absent from the data; with no key requested
			// it holds nothing.
			return ServiceResponse.buildSuccess(quedata);
		}
}
