package com.calnotor.omp.work.componet.popmodel;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.calnotor.ocp.common.component.BasicComponent;
import com.calnotor.ocp.common.entity.ConfigBean;
import com.calnotor.ocp.common.util.UniqueID;
import com.calnotor.omd.storage.FStorageOperations;
import com.calnotor.omp.work.entity.common.BillChannelBean;
import com.calnotor.omp.work.entity.common.BillMktBean;
import com.calnotor.omp.work.entity.event.PopEventCustBean;
import com.calnotor.omp.work.entity.event.PopEventHeadBean;
import com.calnotor.omp.work.entity.event.PopEventPayBean;
import com.calnotor.omp.work.entity.event.PopEventRuleBean;
import com.calnotor.omp.work.entity.popmodel.EvtScopeConsBean;
import com.calnotor.omp.work.entity.popmodel.EvtScopeItemBean;
import com.calnotor.omp.work.entity.popmodel.EvtScopeOrgBean;
import com.calnotor.omp.work.entity.popmodel.EvtScopePayBean;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.springframework.util.StringUtils;

public class PopEventConvertModel extends BasicComponent {

	protected ConfigBean cfg;
	
	JSONObject modelJson = new JSONObject();
	
	/**
	 * Builds a match key from the code mode and the item's dimension fields; a mode of "0" means
	 * no dimension and always gives "0".
	 */
	protected String createDimenKey(String codemode,EvtScopeItemBean itemscope)throws Exception{
		
		if("0".equals(codemode)) {
			return "0";
		}
		
		// When matching dimensions are configured, a mode outside that list gives the wildcard "%"
		// instead of a key.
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
		JSONObject json = (JSONObject)JSON.toJSON(itemscope);
		// The mode may be at most ten characters long, one per entry in mapdimension; a longer
		// mode throws ArrayIndexOutOfBoundsException. For mode "0000010000" with cate_code "C1"
		// the key is "0000010000-C1".
		for(int i =0;i < codemode.length();i++) {
			char flag = codemode.charAt(i);
			if(flag == '0') continue;
			String key = mapdimension[i];
			Object obj = json.get(key);
			// An empty field becomes "%", so a selected dimension with no value matches anything.
			if(StringUtils.isEmpty(obj)) {
				obj = "%";
			}
			dimenkey += "-"+obj;
		}
		
		if(dimenkey.equalsIgnoreCase(dimenkey + "-%")) {
			dimenkey="0";
		}
		return dimenkey;
	}
	
	/**
	 * Same as the five-argument form with insrt true, so every row is also written to storage.
	 */
	protected void convertOrgScope(FStorageOperations storage,
								   PopEventHeadBean eventhead,
								   List<String> dimens,
								   Map<String,Map<String,Long>> evtids)throws Exception{
		
		convertOrgScope(storage,eventhead,dimens,evtids,true);
								   
	}
	
	/**
	 * Writes one org scope row per event id, market and channel, and stores all rows under "orgs"
	 * in modelJson; with insrt false the rows only go to modelJson.
	 */
	protected void convertOrgScope(FStorageOperations storage, 
								   PopEventHeadBean eventhead, 
			                       List<String> dimens, 
			                       Map<String,Map<String,Long>> evtids,
			                       boolean insrt)throws Exception {
		
		JSONArray orgArr = new JSONArray();
		
		List<PopEventRuleBean> rules = getEventRuleList(eventhead);
		
		// With no markets or channels, a single "%" entry stands in so each event still gets one
		// row covering all of them.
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
				
				// Rules whose bill number is "NOPOP" are keyed by their module id instead, so both
				// kinds of rule resolve to an event id through the same lookup.
				String ruleno = "NOPOP".equalsIgnoreCase(eventrule.getPoprulebillno())?
						         eventrule.getPoprulemoduleid():eventrule.getPoprulebillno();
				String ekey = ruleno+"_"+dim;
				// Each rule and dimension must have an entry in evtids keyed "ruleno_dim" with an
				// "evt_id" value; a missing key ends the call with a NullPointerException.
				long eid = evtids.get(ekey).get("evt_id");
				
				// Several rule and dimension pairs can map to the same event id; only the first
				// pair seen writes scope rows, so each event gets one set of rows.
				if(alreadyinsert.containsKey(String.valueOf(eid))) {
					continue;
				}
				alreadyinsert.put(String.valueOf(eid), eid);
				
				PopEventPayBean eventpay = null;
				
				// The dimension must contain at least one underscore, with the payment code
				// second; for "A_%" the code is "%" and no payment is looked up, while a dimension
				// with no underscore throws ArrayIndexOutOfBoundsException.
				String[] ss = dim.split("_");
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
					// Each row gets its own sequence number, so rows for the same event stay
					// distinct.
					orgscope.setSeqno(UniqueID.getUniqueID());
					orgscope.setEvt_id(eid);
					orgscope.setCorp_id(eventhead.getCorpid());
					// An empty tpid gives 0; a non-numeric tpid throws NumberFormatException.
					orgscope.setEvt_scd(StringUtils.isEmpty(eventhead.getTpid())?
					                    0L:Long.parseLong(eventhead.getTpid()));
					orgscope.setBillid(eventhead.getBillno());
					
					// Position 3 of the mode marks a specific market and position 2 a specific
					// channel; "0000" means neither and is stored as "0".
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
					orgscope.setNsta(2020L);
					
					if(insrt) {
					   storage.insert(orgscope);
					}
					orgArr.add(beanToJson(orgscope));
				  }
				}
			}
		}
		
		// The key is only set when rows were built, so an earlier "orgs" value stays when nothing
		// is produced.
		if(orgArr.size() > 0) {
			modelJson.put("orgs", orgArr);
		}
	
	}
	
	/**
	 * Same as the five-argument form with insrt true.
	 */
	protected void convertConsScope(FStorageOperations storage,
									PopEventHeadBean eventhead,
									List<String> dimens,
									Map<String,Map<String,Long>> evtids)throws Exception{
	
		 convertConsScope(storage,eventhead,dimens,evtids,true);
		
	}

	/**
	 * Writes member scope rows per event id and stores them under "cons" in modelJson; with no
	 * member entries a single "%" type stands in.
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
				
				String[] ss = dim.split("_");
				String paycode = ss[1];
				if(!StringUtils.isEmpty(paycode) && 
				   !"%".equals(paycode)) {
					
					eventpay = findEventPay(eventhead.getPopeventpaydet(),paycode);
				}
				
				List<PopEventCustBean> custtypes = new ArrayList<PopEventCustBean>();
				List<PopEventCustBean> custgrps = new ArrayList<PopEventCustBean>();
				
				// Entries tagged "G" are member groups; every other entry is a member type.
				for(PopEventCustBean custeach : custs) {
					if("G".equalsIgnoreCase(custeach.getTags())) {
						custgrps.add(custeach);
					} else {
						custtypes.add(custeach);
					}
				}
				
				boolean flag1 = false;
				boolean flag2 = false;
				
				List<PopEventCustBean> custfirst;
				List<PopEventCustBean> custsecond;
				
				// Types are written first with the group column set to "%", then groups with the
				// type column set to "%". With no types, the first pass is skipped and only groups
				// are written.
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
						
						custscope.setCons_rak(custone.getCusttype());
						custscope.setCons_grp("%");
						// Position 0 of the mode marks a specific member type and position 1 a
						// specific group; "000" is stored as "0".
						if(!"%".equals(custscope.getCons_rak())) {
							cons_mode.setCharAt(0, '1');
						}
						if(!"%".equals(custscope.getCons_grp())) {
							cons_mode.setCharAt(1, '1');
						}
						custscope.setCons_id("%");
						// The sequence number is drawn again here, replacing the one set when the
						// row was created.
						custscope.setSeqno(UniqueID.getUniqueID());
						custscope.setCons_mode(cons_mode.toString());
						if("000".equals(custscope.getCons_mode())) {
							custscope.setCons_mode("0");
						}
						custscope.setNsta(2020L);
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
						custscope.setNsta(2020L);
						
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

	/**
	 * Same as the five-argument form with insrt true.
	 */
	protected void convertPayScope(FStorageOperations storage,
								PopEventHeadBean eventhead,
								List<String> dimens,
								Map<String,Map<String,Long>> evtids)throws Exception{
		
		convertPayScope(storage,eventhead,dimens,evtids,true);
								
	}
	
	/**
	 * Writes one payment scope row per event id whose dimension names a payment found in the
	 * head's payment details, and stores them under "pays" in modelJson.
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
					
					String[] ss = dim.split("_");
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
					
					StringBuffer pay_mode = new StringBuffer("000");
					
					// Payment type and coupon type stay "%"; only position 1 of the mode, the
					// payment code, can be set.
					payscope.setPay_type("%");
					payscope.setPay_code(eventpay.getPaycode());
					if(!"%".equals(payscope.getPay_code())) {
						pay_mode.setCharAt(1, '1');
					}
					payscope.setCop_type("%");
					
					payscope.setPay_name(eventpay.getPaycode_name());
					
					// The stored card location is one less than schecknum, so a check starting at
					// digit 1 is stored as 0.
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
					payscope.setNsta(2020L);
					if(insrt) {
					   storage.insert(payscope);
					}
					paysArr.add(beanToJson(payscope));
				}
		}
		
		// The key is only set when at least one payment row was built.
		if(paysArr.size() > 0) {
			modelJson.put("pays", paysArr);
		}
		
	}
	
}
