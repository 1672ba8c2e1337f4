/*
 * Turns a promotion event bill (a head with its rules, payment rows and detail rows) into
 * rule-engine records, written through the storage operations passed in: event main rows,
 * policies, ladders, gift and coupon results, and limit rows. The main-row step runs first. It
 * returns a map from keys of the form rule number, underscore, dimension to the generated event
 * id. The policy step reads each rule's event id from that map and writes a "policy_id" back into
 * it. Both steps use the inherited mappopdefine and lstdictdata tables, and every dimension gets
 * the same fixed priority suffix.
 */
package com.calnotor.omp.work.componet.popmodel;

import com.alibaba.fastjson.JSONObject;
import com.calnotor.ocp.common.exception.ServiceException;
import com.calnotor.ocp.common.util.PrecisionUtils;
import com.calnotor.ocp.common.util.UniqueID;
import com.calnotor.omd.storage.FMybatisTemplate;
import com.calnotor.omd.storage.FStorageOperations;
import com.calnotor.omp.work.entity.event.PopEventDetailBean;
import com.calnotor.omp.work.entity.event.PopEventHeadBean;
import com.calnotor.omp.work.entity.event.PopEventPayBean;
import com.calnotor.omp.work.entity.event.PopEventRuleBean;
import com.calnotor.omp.work.entity.popmodel.EvtMainBean;
import com.calnotor.omp.work.entity.popmodel.EvtPolicyBean;
import com.calnotor.omp.work.entity.popmodel.EvtPolicyLadderBean;
import com.calnotor.omp.work.entity.popmodel.EvtPolicyLimitBean;
import com.calnotor.omp.work.entity.popmodel.EvtResultCouponBean;
import com.calnotor.omp.work.entity.popmodel.EvtResultGiftBean;
import com.calnotor.omp.work.entity.popmodel.EvtScopeItemBean;
import com.calnotor.omp.work.entity.rule.PopRuleAccntBean;
import com.calnotor.omp.work.entity.rule.PopRuleAccntLimitBean;
import com.calnotor.omp.work.entity.rule.PopRuleDetailBean;
import com.calnotor.omp.work.entity.rule.PopRuleGiftBean;
import com.calnotor.omp.work.entity.rule.PopRuleHeadBean;
import com.calnotor.omp.work.entity.topic.TopicAccntBean;
import com.calnotor.omp.work.entity.topic.TopicPriorityBean;

import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.data.domain.Sort;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.data.mongodb.core.query.Update;
import org.springframework.stereotype.Component;
import org.springframework.util.StringUtils;

/**
 * 营销模型
 */
@Component("omp.work.eventcxevt")
public class EventCXEVTModel extends PopEventConvertModel{

	/**
	 * Assigns event ids per dimension and inserts one EvtMainBean per distinct id. Within a
	 * dimension, rules whose taketype is Y or A share one id, and every other rule gets its own id
	 * from getEventId. With no rules at all, a single key "EVT" + bill number is used. When two or
	 * more rules share the id, the entry is flagged "combo", so the main row is built without any
	 * one rule's define.
	 */
	@Override
	protected Map<String, Map<String, Long>> convertEvtMain(FStorageOperations storage, PopEventHeadBean eventhead,
			List<String> dimens) throws Exception {
		// Each value holds "evt_id" and, for an id shared by several Y/A rules, "combo" = 1.
		Map<String, Map<String, Long>> evtids = new HashMap<String, Map<String, Long>>();
		List<PopEventRuleBean> rules = null;
		for(String dim: dimens){
			// Drawn once per dimension, before the rule loop, so Y/A rules of the same dimension
			// share it while each other dimension gets its own.
			long eid =  getEventId(eventhead.getEnt_id());
			rules = eventhead.getPopeventruledet();
			if(rules != null && rules.size() > 0){
				// n counts the Y/A rules; "combo" is only set when more than one of them shares
				// eid, so a single Y/A rule keeps its own define.
				int n = 0;
				for(PopEventRuleBean rule:rules){
					if("Y".equalsIgnoreCase(rule.getTaketype()) || "A".equalsIgnoreCase(rule.getTaketype()))n++;
				}
				for(PopEventRuleBean rule: rules){
					Map<String, Long> map = new HashMap<String, Long>();
					if ("Y".equalsIgnoreCase(rule.getTaketype()) || "A".equalsIgnoreCase(rule.getTaketype())){
						map.put("evt_id", eid);
						if(n > 1)map.put("combo", 1l);
					}else map.put("evt_id", getEventId(eventhead.getEnt_id()));
					// Rules whose bill number is NOPOP are keyed by their module id instead of the
					// bill number.
					String ruleno = "NOPOP".equalsIgnoreCase(rule.getPoprulebillno()) ? rule.getPoprulemoduleid() : rule.getPoprulebillno();
					evtids.put(ruleno + '_' + dim,map);
				}
			}else{
				Map<String, Long> map = new HashMap<String, Long>();
				map.put("evt_id", eid);
				// With no rules the key is "EVT" + bill number; convertEvtPolicy must build the
				// same key from its rule list, or its lookup finds nothing.
				evtids.put("EVT" + eventhead.getBillno() + '_' + dim,map);
			}
		}
		List<TopicPriorityBean> topicprilist = null;
		// Topic priorities are only loaded when the head names a topic; otherwise the list stays
		// null.
		if(!StringUtils.isEmpty(eventhead.getTpid())){
			Criteria criteria = Criteria.where("ent_id").is(eventhead.getEnt_id()).and("billno").is(eventhead.getTpid());
			Query query = new Query(criteria);
			topicprilist = storage.select(query, TopicPriorityBean.class);
		}
		// The timestamp comes from the database through a MyBatis statement, so storage must be an
		// FMybatisTemplate or the cast throws ClassCastException; every main row of one call gets
		// the same value.
		Map<String,Object> map = FMybatisTemplate.class.cast(storage).getSqlSessionTemplate().selectOne("mybatis.sql.select_UNIX_TIMESTAMP");
		long utctime = Long.parseLong(map.get("utctime").toString());
		// Keyed by the event id as text: rules sharing an id map to several keys, but only the
		// first key met inserts a main row.
		Map<String,Long> alreadyinsert = new HashMap<String,Long>();
		SimpleDateFormat datefmt = new SimpleDateFormat("yyyy-MM-dd");
		for(String key: evtids.keySet()){
			long eid = evtids.get(key).get("evt_id");
			boolean combo = evtids.get(key).containsKey("combo");
			if(alreadyinsert.containsKey(String.valueOf(eid)))continue;
			alreadyinsert.put(String.valueOf(eid), eid);
			// Each key splits on '_': "1001_S_03_Z9" gives ruleno 1001, dim S, paycode 03 and
			// zkqno Z9. A key with fewer than three parts fails at index 2, so dimension strings
			// need at least one underscore.
			String ruleno = key;
			String dim = ruleno.split("_", -1)[1];
			String paycode = ruleno.split("_", -1)[2];
			String zkqno = ruleno.split("_", -1).length > 3 ? ruleno.split("_", -1)[3] : "";
			ruleno = ruleno.split("_", -1)[0];
			// A combo row stands for several rules, so no rule is looked up and the define lookup
			// gets a null rule module id.
			PopEventRuleBean rule = combo ? null : findEventRule(rules,ruleno);
			Map<String,Object> popdefine = findPopDefine(mappopdefine,eventhead.getBillmoduleid(),rule!=null ? rule.getPoprulemoduleid() : null);
			EvtMainBean evtmain = new EvtMainBean();
			evtmain.setEnt_id(eventhead.getEnt_id());
			evtmain.setEid(eid);
			evtmain.setEname(eventhead.getMemo());
			// A head without a memo takes the define's typename as the event name.
			if(StringUtils.isEmpty(evtmain.getEname()))evtmain.setEname(getPopDefineData(popdefine,"typename"));
			// etype starts from the define's etype, or typeid when that is empty. Then come
			// paycode and zkqno, each only when set and not "%"; then the rule bill number for
			// 6001201/6001203, or the head's zkqno for 6001205; and always the head rule number.
			// Example: E1, paycode 03, zkqno %, module 6001201 with bill 77, head rule R gives
			// E1_03_77_R.
			String etype = getPopDefineData(popdefine,"etype");
			if(StringUtils.isEmpty(etype))etype = getPopDefineData(popdefine,"typeid");
			if(!StringUtils.isEmpty(paycode) && !"%".equals(paycode))etype = etype + '_' + paycode;
			if(!StringUtils.isEmpty(zkqno) && !"%".equals(zkqno))etype = etype + '_' + zkqno;
			int prifit = 0;
			if(rule != null && ("6001201".equals(rule.getPoprulemoduleid()) || "6001203".equals(rule.getPoprulemoduleid()) || "6001205".equals(rule.getPoprulemoduleid()))){
				if("6001201".equals(rule.getPoprulemoduleid()) || "6001203".equals(rule.getPoprulemoduleid()))etype = etype + '_' + rule.getPoprulebillno();
				else if(!StringUtils.isEmpty(eventhead.getZkqno()))etype = etype + '_' + eventhead.getZkqno();
			}
			etype = etype + '_' + eventhead.getRuleno();
			evtmain.setEtype(etype);
			evtmain.setEgroup(getPopDefineData(popdefine,"typegroup"));
			evtmain.setCorp_id(eventhead.getCorpid());
			// A non-empty tpid must be numeric because it is parsed with Long.parseLong, and the
			// same holds for poplevel below; empty values give 0.
			evtmain.setEvt_scd(StringUtils.isEmpty(eventhead.getTpid()) ? 0 : Long.parseLong(eventhead.getTpid()));
			evtmain.setEvt_scd_name(eventhead.getTpid_name());
			evtmain.setBillid(eventhead.getBillno());
			evtmain.setBilltype(eventhead.getBillmoduleid());
			evtmain.setDimension(dim);
			evtmain.setElevel(StringUtils.isEmpty(eventhead.getPoplevel())? 0 : Integer.parseInt(eventhead.getPoplevel()));
			evtmain.setSta_date(eventhead.getSdate()==null?"": datefmt.format(eventhead.getSdate()));
			evtmain.setEnd_date(eventhead.getEdate()==null?"": datefmt.format(eventhead.getEdate()));
			evtmain.setMemo(eventhead.getMemo());
			evtmain.setIspoint(getPopDefineData(popdefine,"ispoint"));
			// Only the last two digits of the define's pri survive, shifted up by 100, plus the
			// dimension priority. Example: pri 305 gives 5*100 + 12 = 512. A missing pri defaults
			// to 10, giving 1012.
			int pri = StringUtils.isEmpty(popdefine.get("pri")) ? 10 : Integer.parseInt(popdefine.get("pri").toString()) + prifit;
			pri = ((pri%100)*100) + getEventDimenPri(dim, topicprilist);
			evtmain.setPri(pri);
			StringBuffer sb = new StringBuffer();
			// For bill modules 6002203/6002207 the exclusions come from the head's isexclusive
			// text only. Other modules build them from the isjf and isvipzk flags, where N
			// excludes the point groups or VIP. The define's own isexclusive is appended in both
			// cases.
			if("6002203".equals(eventhead.getBillmoduleid()) || "6002207".equals(eventhead.getBillmoduleid())){
				if(!StringUtils.isEmpty(eventhead.getIsexclusive()))sb.append(eventhead.getIsexclusive() + ",");
			}else {
				if("N".equalsIgnoreCase(eventhead.getIsjf()))sb.append("POINTGAIN,POINTGAINBASE,");
				if("N".equalsIgnoreCase(eventhead.getIsvipzk()))sb.append("VIP,");
			}
			if(!StringUtils.isEmpty(popdefine.get("isexclusive")))sb.append(popdefine.get("isexclusive") + ",");
			// Drops the trailing comma from the exclusion list, e.g. "VIP," becomes "VIP". For
			// bill modules 6002203/6002207 the head's own text is also followed by a comma, so it
			// stays whole and separated.
			if(sb.length() > 0)sb.setLength(sb.length()-1);
			evtmain.setIsexclusive(sb.toString());
			// Coupon code, coupon name and region are only set when the head has them and are left
			// unset otherwise.
			if(!StringUtils.isEmpty(eventhead.getZkqno()))evtmain.setYhcode(eventhead.getZkqno());
			if(!StringUtils.isEmpty(eventhead.getZkqname()))evtmain.setYhname(eventhead.getZkqname());
			if(!StringUtils.isEmpty(eventhead.getSalesarea()))evtmain.setRegion(eventhead.getSalesarea());
			evtmain.setTmdd(utctime);
			storage.insert(evtmain);
		}
		// convertEvtPolicy reads "evt_id" from this map and writes "policy_id" into the same inner
		// maps.
		return evtids;
	}

	/**
	 * For each dimension and each event rule, builds one EvtPolicyBean and its children. Ladders
	 * come from the rule's detail rows, gift and coupon results hang off each ladder, and limit
	 * rows are added where set. For some policy groups there is a single default ladder or result
	 * instead. Children are inserted as they are built and the policy itself last, because its
	 * cstr3 flag depends on whether any limit was written. Every key looked up must already be in
	 * evtids, or the chained get throws.
	 */
	@Override
	protected void convertEvtPolicy(FStorageOperations storage, PopEventHeadBean eventhead,
			List<String> dimens, Map<String, Map<String, Long>> evtids) throws Exception {
		// Rules come from getEventRuleList rather than from the head's list directly; each rule's
		// key must match one that convertEvtMain produced.
		List<PopEventRuleBean> rules = getEventRuleList(eventhead);
		SimpleDateFormat datefmt = new SimpleDateFormat("yyyy-MM-dd");
		// Topic coupon settings are loaded on the first coupon row and then reused for every later
		// rule and dimension of this call.
		List<TopicAccntBean> topicaccntlst = null;
		// Holds the ids generated for EVT and NOPOP rules per key, so a key seen again reuses its
		// id.
		Map<String,Long> alreadyinsert = new HashMap<String,Long>();
		for(String dim:dimens){
			for(PopEventRuleBean eventrule: rules){
				long eid = 0,pid = 0;
				String ruleno = "NOPOP".equalsIgnoreCase(eventrule.getPoprulebillno()) ? eventrule.getPoprulemoduleid() : eventrule.getPoprulebillno();
				String ekey = ruleno + '_' + dim;
				eid = evtids.get(ekey).get("evt_id");
				PopEventPayBean eventpay = null;
				// The payment code is the second '_' part of the dimension; when it is empty or
				// "%", no payment row is looked up and eventpay stays null.
				String paycode = dim.split("_", -1)[1];
				if(!StringUtils.isEmpty(paycode) && !"%".equals(paycode)){
					eventpay = findEventPay(eventhead.getPopeventpaydet(), paycode);
				}
				PopRuleHeadBean rule = null;
				// Only rules with a real bill number load a rule head; EVT and NOPOP rules keep
				// rule null and take their settings from the define. The bill number must parse as
				// a long, and a head not found raises ServiceException 10003.
				if(!eventrule.getPoprulebillno().startsWith("EVT") && !"NOPOP".equalsIgnoreCase(eventrule.getPoprulebillno())){
					pid = Long.parseLong(eventrule.getPoprulebillno());
					Criteria criteria = Criteria.where("ent_id").is(eventhead.getEnt_id()).and("billno").is(eventrule.getPoprulebillno());
					Query query = new Query(criteria);
					rule = storage.selectOne(query, PopRuleHeadBean.class);
					if(rule == null)throw new ServiceException("10003", "{0} {1} [{2}] does not exist", new Object[]{"poprulehead","billno",eventrule.getPoprulebillno()});
					// Details sort ascending by rulecondition, so ladder ids follow the thresholds
					// and the first detail has the lowest condition. Gifts sort by row and then
					// group, which the group numbering below depends on.
					query.with(new Sort("rulecondition"));
					rule.setPopruledetail(storage.select(query, PopRuleDetailBean.class));
					query = new Query(criteria);
					query.with(new Sort("rowno","groupno"));
					rule.setPoprulezpdet(storage.select(query, PopRuleGiftBean.class));
					query = new Query(criteria);
					query.with(new Sort("rowno"));
					rule.setPopruleaccnttypedet(storage.select(query, PopRuleAccntBean.class));
					query = new Query(criteria);
					query.with(new Sort("rowno"));
					rule.setPopruleaccntlimit(storage.select(query, PopRuleAccntLimitBean.class));
				}else if(alreadyinsert.containsKey(ekey))pid = alreadyinsert.get(ekey);
				else{
					pid = UniqueID.getUniqueID();
					alreadyinsert.put(ekey, pid);
				}
				// Whatever the branches above chose, the stored policy id is the head's bill
				// number parsed as a long. Every policy, ladder, result and limit row of this head
				// therefore carries that value.
				pid = Long.parseLong(eventhead.getBillno());
				evtids.get(ekey).put("policy_id", pid);
				Map<String, Object> popdefine = findPopDefine(mappopdefine,eventhead.getBillmoduleid(),eventrule.getPoprulemoduleid());
				EvtPolicyBean evtpolicy = new EvtPolicyBean();
				evtpolicy.setEnt_id(eventhead.getEnt_id());
				evtpolicy.setPid(pid);
				evtpolicy.setPname(eventrule.getPoprulebillno_name());
				// The policy name falls back from the rule's name to the head memo, then to the
				// define's typename.
				if(StringUtils.isEmpty(evtpolicy.getPname()))evtpolicy.setPname(eventhead.getMemo());
				if(StringUtils.isEmpty(evtpolicy.getPname()))evtpolicy.setPname(getPopDefineData(popdefine,"typename"));
				evtpolicy.setEvt_id(eid);
				evtpolicy.setCorp_id(eventhead.getCorpid());
				evtpolicy.setEvt_scd(StringUtils.isEmpty(eventhead.getTpid()) ? 0 : Long.parseLong(eventhead.getTpid()));
				// Same priority formula as the main row, but with no topic list; with this class's
				// getEventDimenPri the suffix is 12 either way.
				int pri = StringUtils.isEmpty(popdefine.get("pri")) ? 10 : Integer.parseInt(popdefine.get("pri").toString());
				pri = ((pri%100)*100) + getEventDimenPri(dim, null);
				evtpolicy.setPri(pri);
				evtpolicy.setPtype(getPopDefineData(popdefine,"typeid"));
				evtpolicy.setPgroup(getPopDefineData(popdefine,"typegroup"));
				evtpolicy.setBillid(eventhead.getBillno());
				// A loaded rule's symbol is used first, otherwise the define's; if that is still
				// empty, the head's symbol is used.
				evtpolicy.setPsymbol(rule != null ? rule.getPopsymbol() : getPopDefineData(popdefine,"psymbol"));
				if(StringUtils.isEmpty(evtpolicy.getPsymbol()))evtpolicy.setPsymbol(eventhead.getPopsymbol());
				evtpolicy.setPopmode(getPopDefineData(popdefine,"popmode"));
				evtpolicy.setPrcprecision(!StringUtils.isEmpty(eventhead.getPrcprecision()) ? eventhead.getPrcprecision() : getPopDefineData(popdefine,"prcprecision"));
				// Take type Y maps to select mode 0, A to 1, and anything else to 2.
				if("Y".equalsIgnoreCase(eventrule.getTaketype()))evtpolicy.setSelmode("0");
				else if("A".equalsIgnoreCase(eventrule.getTaketype()))evtpolicy.setSelmode("1");
				else evtpolicy.setSelmode("2");
				// With a loaded rule these settings come from its own fields, mostly translated
				// through the dictionary list; without one they come straight from the define.
				evtpolicy.setSummode(rule != null ? (StringUtils.isEmpty(rule.getRulegroupmode()) ? "0" : rule.getRulegroupmode()):  getPopDefineData(popdefine, "summode"));
				evtpolicy.setSumflag(rule != null ? findDictDataValue(lstdictdata,"rulegrouptype", rule.getRulegrouptype()) : getPopDefineData(popdefine,"sumflag"));
				evtpolicy.setCondtype(rule != null ? findDictDataValue(lstdictdata,"rulecyclictype", rule.getRulecyclictype()) : getPopDefineData(popdefine,"condtype"));
				evtpolicy.setCondmode(rule != null ? findDictDataValue(lstdictdata,"rulecondtype", rule.getRulecondtype()) : getPopDefineData(popdefine,"condmode"));
				evtpolicy.setCalcmaxje(0d);
				evtpolicy.setIslowrule(rule != null ? findDictDataValue(lstdictdata,"ruledisprotype", rule.getRuledisprotype()) : getPopDefineData(popdefine,"islowrule"));
				evtpolicy.setPayexcpispop(rule != null ? findDictDataValue(lstdictdata,"rulepaytype", rule.getRulepaytype()) : getPopDefineData(popdefine, "payexcpispop"));
				evtpolicy.setPaypopcheck("N");
				// Any non-empty paycode sets Y, including "%", even though "%" loads no payment
				// row.
				if(!StringUtils.isEmpty(paycode))evtpolicy.setPaypopcheck("Y");
				// A positive upper limit goes to a different cap by module. Modules 6001201,
				// 6001202, 6001204, 6001206 and 6001210 use calcmaxje, 6001209 uses the quantity
				// cap maxpopsl, and the rest use maxpopje.
				if(rule != null && rule.getUpperlimit() > 0){
					if("6001201".equals(rule.getBillmoduleid()) || "6001202".equals(rule.getBillmoduleid()) || "6001206".equals(rule.getBillmoduleid()) || "6001204".equals(rule.getBillmoduleid()) || "6001210".equals(rule.getBillmoduleid()))evtpolicy.setCalcmaxje(rule.getUpperlimit());//赠品上限
					else if("6001209".equals(rule.getBillmoduleid()))evtpolicy.setMaxpopsl(rule.getUpperlimit());//买1送1
					else evtpolicy.setMaxpopje(rule.getUpperlimit());
				}
				evtpolicy.setMemo("");
				evtpolicy.setCstr1(rule != null ? rule.getExcetaccntcode() : null);
				evtpolicy.setCstr2(getPopDefineData(popdefine,"excppay"));
				// For 6001204 with amount conditions, nnum1 sums a ratio over the rule's coupon
				// rows against the first (lowest) condition. Calc mode 1 adds amt/condje, mode 2
				// adds face_val*zs/condje, and other modes add ratio; a zero condje adds 1 per row
				// in modes 1 and 2. Example: condje 100 with amts 20 and 30 in mode 1 gives 0.2 +
				// 0.3 = 0.5.
				if(rule != null && "6001204".equalsIgnoreCase(rule.getBillmoduleid())){
					if("J".equalsIgnoreCase(rule.getRulecondtype())){
						double condje = 0d,ld = 0d;
						if(rule.getPopruledetail() != null && rule.getPopruledetail().size() > 0)condje = rule.getPopruledetail().get(0).getRulecondition();
						if(rule.getPopruleaccnttypedet() != null && rule.getPopruleaccnttypedet().size() > 0){
							for(PopRuleAccntBean accnt: rule.getPopruleaccnttypedet()){
								if("1".equals(rule.getRulecalcmode()))ld = PrecisionUtils.doubleConvert(ld + (condje > 0 ? accnt.getAmt()/condje: 1));
								else if("2".equals(rule.getRulecalcmode()))ld = PrecisionUtils.doubleConvert(ld + (condje > 0 ? (accnt.getFace_val()*accnt.getZs()/condje) : 1));
								else ld = PrecisionUtils.doubleConvert(ld + accnt.getRatio());
							}
						}
						evtpolicy.setNnum1(ld);
					}
				}
				// havelimit records whether any limit row was written for this policy; haveladder
				// records whether the rule's details produced ladders.
				boolean havelimit = false,haveladder = false;
				if(rule != null && rule.getPopruledetail() != null && rule.getPopruledetail().size() > 0){
					haveladder = true;
					// Ladder ids count up from 1 in detail order and restart for each rule; pri
					// and lid always hold the same number.
					int lid = 0;
					for(PopRuleDetailBean det: rule.getPopruledetail()){
						lid++;
						EvtPolicyLadderBean ladder = new EvtPolicyLadderBean();
						ladder.setEnt_id(eventhead.getEnt_id());
						ladder.setPolicy_id(pid);
						ladder.setPri(lid);
						ladder.setLid(ladder.getPri());
						ladder.setLname(det.getRulememo());
						ladder.setEvt_id(eid);
						ladder.setCorp_id(eventhead.getCorpid());
						ladder.setEvt_scd(StringUtils.isEmpty(eventhead.getTpid()) ? 0 : Long.parseLong(eventhead.getTpid()));
						ladder.setBillid(eventhead.getBillno());
						// J means amount conditions and fills the je fields; any other condition
						// type fills the quantity (sl) fields, and 6001209 replaces the quantity
						// cap with the rule's upper limit.
						if("J".equalsIgnoreCase(rule.getRulecondtype())){
							ladder.setLevelje(det.getRulethresholds());
							ladder.setCondje(det.getRulecondition());
							ladder.setMaxje(det.getRulelimit());
						}else{
							ladder.setLevelsl(det.getRulethresholds());
							ladder.setCondsl(det.getRulecondition());
							ladder.setMaxsl(det.getRulelimit());
							if("6001209".equals(rule.getBillmoduleid()))ladder.setMaxsl(rule.getUpperlimit());//买1送1
						}
						ladder.setLevelminus(getPopDefineData(popdefine,"levelminus"));
						// The rule's own price mode wins; otherwise the define's prcmode is used.
						// maxfb is 1 only for cyclic type 2.
						if(StringUtils.isEmpty(rule.getRuleprcmode()))ladder.setPrcmode(getPopDefineData(popdefine,"prcmode"));
						else ladder.setPrcmode(rule.getRuleprcmode());
						ladder.setPopje(det.getRuleresult());
						if(rule != null && "2".equals(rule.getRulecyclictype()))ladder.setMaxfb(1);
						else ladder.setMaxfb(0);
						if(!StringUtils.isEmpty(rule.getZkqno()))ladder.setCstr1(rule.getZkqno());
						if("6001209".equals(rule.getBillmoduleid()) && !StringUtils.isEmpty(rule.getRulesharetype()))ladder.setCstr2(rule.getRulesharetype());
						// The ladder is inserted before its gifts and coupons, which refer to it
						// by lid.
						storage.insert(ladder);
						//促销-赠品
						if(rule.getPoprulezpdet() != null && rule.getPoprulezpdet().size() > 0){
							// The group and row counters restart for every ladder, and group
							// numbers are lid*10 plus a running index.
							int giftgroup = 1,lastgroup = -1,giftrow = 0;
							for(PopRuleGiftBean zp:rule.getPoprulezpdet()){
								// Only gift rows whose rowno matches this detail's rowno belong to
								// this ladder.
								if(zp.getRowno() != det.getRowno())continue;
								EvtResultGiftBean gift = new EvtResultGiftBean();
								gift.setEnt_id(eventhead.getEnt_id());
								gift.setSeqno(UniqueID.getUniqueID());
								gift.setLadder_id(lid);
								gift.setPolicy_id(pid);
								gift.setEvt_id(eid);
								gift.setCorp_id(eventhead.getCorpid());
								gift.setEvt_scd(StringUtils.isEmpty(eventhead.getTpid()) ? 0 : Long.parseLong(eventhead.getTpid()));
								gift.setBillid(eventhead.getBillno());
								gift.setCstr1(eventhead.getIsjf());
								if("6001206".equals(rule.getBillmoduleid()))gift.setGifttype(rule.getRulesharetype());
								else if("6001201".equals(rule.getBillmoduleid()))gift.setGifttype("4");// 返券
								else if("6001203".equals(rule.getBillmoduleid()))gift.setGifttype("6");// 送券
								else gift.setGifttype("5");
								// For 6001203 every gift row is its own group, with grouprow 0 and
								// the coupon number as relation. When the rule has a coupon type,
								// the matching accnt_coupon document is also updated to run from
								// the head's start date to its end date.
								if("6001203".equals(rule.getBillmoduleid())){
									gift.setRelation(zp.getZkqno());
									gift.setGiftgroup(lid*10 + giftgroup);
									gift.setGrouprow(0);
									giftgroup++;
									if(!StringUtils.isEmpty(rule.getZkqtype())){
										Criteria criteria = Criteria.where("ent_id").is(eventhead.getEnt_id()).and("type_id").is(rule.getZkqtype()).and("accnt_no").is(zp.getZkqno());
										Query query = new Query(criteria);
										Update upt = new Update();
										upt.set("eff_date", eventhead.getSdate());
										upt.set("exp_date", eventhead.getEdate());
										upt.set("act_before", eventhead.getEdate());
										storage.update(query, upt, "accnt_coupon");
									}
								}else{
									// Other modules start a new group whenever groupno changes
									// from the previous row, restarting the row count. Example:
									// lid 2 with groupnos 1, 1, 3 gives giftgroup 21, 21, 22 and
									// grouprow 1, 2, 1.
									if(lastgroup >= 0 && zp.getGroupno()!=lastgroup){
										giftgroup++;
										giftrow = 0;
									}
									lastgroup = zp.getGroupno();
									gift.setRelation("1");
									gift.setGiftgroup(lid*10+giftgroup);
									giftrow ++;
									gift.setGrouprow(giftrow);
								}
								gift.setGiftsl(zp.getZsnum());
								gift.setGiftmaxsl(zp.getDjlimit());
								// goodsdet only carries the gift row's scope fields into
								// getDetailCodeMode; the gift's scope codes are then read back
								// from itemscope.
								PopEventDetailBean goodsdet = new PopEventDetailBean();
								goodsdet.setPopsetmodel(zp.getGroupsetmodel());
								goodsdet.setGbid(zp.getZpcode());
								goodsdet.setGbbarcode(zp.getZpbarcode());
								goodsdet.setGbname(zp.getZpname());
								goodsdet.setCatcode(zp.getCatcode());
								goodsdet.setCatcode_name(zp.getCatcode_name());
								goodsdet.setPpcode(zp.getPpcode());
								goodsdet.setPpcode_name(zp.getPpcode_name());
								goodsdet.setMfid(zp.getMfid());
								goodsdet.setMfid_name(zp.getMfid_name());
								goodsdet.setShopid(zp.getShopid());
								goodsdet.setShopid_name(zp.getShopid_name());
								EvtScopeItemBean itemscope = new EvtScopeItemBean();
								String codemode = getDetailCodeMode(goodsdet, itemscope,eventhead.getBillmoduleid());
								// A gift row with no code mode is skipped without an insert; by
								// then the group counters and, for 6001203, the coupon update have
								// already run.
								if(StringUtils.isEmpty(codemode))continue;
								gift.setCodemode(codemode);
								gift.setGoods_code(itemscope.getGoods_code());
								gift.setCounter_code(itemscope.getCounter_code());
								gift.setGz_code(itemscope.getGz_code());
								gift.setBrand_code(itemscope.getBrand_code());
								gift.setCate_code(itemscope.getCate_code());
								gift.setTag_code1(itemscope.getTag_code1());
								gift.setTag_code2(itemscope.getTag_code2());
								gift.setTag_code3(itemscope.getTag_code3());
								gift.setTag_code4(itemscope.getTag_code4());
								gift.setTag_code5(itemscope.getTag_code5());
								gift.setOrg_code(itemscope.getOrg_code());
								gift.setUnit_code(itemscope.getUnit_code());
								// Rows with one of the listed code modes are named after that
								// scope level's name; all others use the gift's own name.
								if("0000000010".equals(codemode))gift.setGiftname(zp.getShopid_name() + " 专柜");//可能有多个专柜
								else if("0000000100".equals(codemode))gift.setGiftname(zp.getMfid_name() + " 柜组");//柜组组
								else if("0000001000".equals(codemode))gift.setGiftname(zp.getPpcode_name() + " 品牌");//品牌组
								else if("0000010000".equals(codemode))gift.setGiftname(zp.getCatcode_name() + " 品类");//品类组
								else gift.setGiftname(zp.getZpname());
								gift.setJoinmode("Y");
								if("6001206".equals(rule.getBillmoduleid()))gift.setPrcmode("6");//换购优惠
								else {
									// Without its own price mode, a gift takes the ladder's, which
									// may itself have come from the define.
									String prcmode = zp.getPrcmode();
									if(StringUtils.isEmpty(prcmode))prcmode = ladder.getPrcmode();
									gift.setPrcmode(prcmode);
								}
								if("6001206".equals(rule.getBillmoduleid()))gift.setPoplsj(zp.getPrice());
								else gift.setPoplsj(zp.getPopprice());
								// Modules 6001201 and 6001202 keep popjj, popkk and kksupid as
								// JSON text in popmemo.
								if("6001201".equals(rule.getBillmoduleid()) || "6001202".equals(rule.getBillmoduleid())){
									JSONObject json = new JSONObject();
									json.put("popjj", (Double)zp.getPopjj());
									json.put("popkk", (Double)zp.getPopkk());
									json.put("kksupid", zp.getKksupid());
									if(!StringUtils.isEmpty(goodsdet.getSupzkfd()))json.put("supzkfd", goodsdet.getSupzkfd());
									gift.setPopmemo(json.toString());
								}
								storage.insert(gift);
								//赠品限制
								if(zp.getCustdaylimit() > 0 || zp.getCusttotlimit() > 0 || zp.getTopicdaylimit() > 0 || zp.getTopictotlimit() > 0){
									havelimit = true;
									EvtPolicyLimitBean policylimit = new EvtPolicyLimitBean();
									policylimit.setEnt_id(eventhead.getEnt_id());
									policylimit.setSeqno(UniqueID.getUniqueID());
									policylimit.setEvt_id(eid);
									policylimit.setPolicy_id(pid);
									policylimit.setLadder_id(0);
									policylimit.setCorp_id(eventhead.getCorpid());
									policylimit.setEvt_scd(StringUtils.isEmpty(eventhead.getTpid()) ? 0 : Long.parseLong(eventhead.getTpid()));
									policylimit.setBillid(eventhead.getBillno());
									policylimit.setLimit_mode("POLY");
									policylimit.setCop_type(String.valueOf(gift.getSeqno()));
									if(zp.getCustdaylimit() > 0){
										policylimit.setCons_day_popcs(0);
										policylimit.setCons_day_popsl(zp.getCustdaylimit());
										policylimit.setCons_day_popje(0d);
									}
									if(zp.getCusttotlimit() > 0){
										policylimit.setCons_popcs(0);
										policylimit.setCons_popsl(zp.getCusttotlimit());
										policylimit.setCons_popje(0d);
									}
									if(zp.getTopicdaylimit() > 0){
										policylimit.setDay_popcs(0);
										policylimit.setDay_popsl(zp.getTopicdaylimit());
										policylimit.setDay_popje(0d);
									}
									if(zp.getTopictotlimit() > 0){
										policylimit.setTot_popcs(0);
										policylimit.setTot_popsl(zp.getTopictotlimit());
										policylimit.setTot_popje(0d);
									}
									storage.insert(policylimit);
								}
							}
						}
						// Account types are cached per ladder, so each accnt_type document is read
						// once per detail. Types that are not found are skipped and therefore get
						// no limit rows below.
						Map<String,Map<String,Object>> accntmaplist = new HashMap<String,Map<String,Object>>();
						//促销-券
						if(rule.getPopruleaccnttypedet() != null && rule.getPopruleaccnttypedet().size() > 0){
							if(topicaccntlst == null){
								Criteria criteria = Criteria.where("ent_id").is(eventhead.getEnt_id()).and("billno").is(eventhead.getTpid());
								Query query = new Query(criteria);
								topicaccntlst = storage.select(query, TopicAccntBean.class);
							}
							for(PopRuleAccntBean accnt: rule.getPopruleaccnttypedet()){
								// Same rowno match as for gifts: only this detail's coupon rows
								// count.
								if(accnt.getRowno() != det.getRowno())continue;
								Map<String,Object> accntmap = null;
								if(accntmaplist.containsKey(accnt.getAccnttype()))accntmap = accntmaplist.get(accnt.getAccnttype());
								else {
									Criteria criteria = Criteria.where("ent_id").is(eventhead.getEnt_id()).and("tid").is(accnt.getAccnttype());
									Query query = new Query(criteria);
									accntmap = storage.selectOne(query, "accnt_type");
									if(accntmap == null)continue;
									accntmaplist.put(accnt.getAccnttype(), accntmap);
								}
								EvtResultCouponBean result = new EvtResultCouponBean();
								result.setEnt_id(eventhead.getEnt_id());
								result.setSeqno(UniqueID.getUniqueID());
								result.setLadder_id(lid);
								result.setPolicy_id(pid);
								result.setEvt_id(eid);
								result.setCorp_id(eventhead.getCorpid());
								result.setEvt_scd(StringUtils.isEmpty(eventhead.getTpid()) ? 0 : Long.parseLong(eventhead.getTpid()));
								result.setBillid(eventhead.getBillno());
								// Module 6001204 writes result type 1; every other module writes
								// 2.
								if("6001204".equalsIgnoreCase(rule.getBillmoduleid()))result.setResulttype("1");//赠券
								else result.setResulttype("2");//礼品
								result.setPay_type((String)accntmap.get("group_id"));
								result.setPay_code((String)accntmap.get("usertype"));
								result.setPay_name((String)accntmap.get("name"));
								result.setCop_type(accnt.getAccnttype());
								// calc_mode is the dictionary value for the rule's calc mode.
								// Modes 3 and 4 carry the ratio in cop_je and all others the
								// amount. cop_zs is the count truncated to an int.
								result.setCalc_mode(findDictDataValue(lstdictdata, "rulecalcmode", rule.getRulecalcmode()));
								result.setCop_faceval_mode(accnt.getFace_mode());
								result.setCop_faceval(accnt.getFace_val());
								result.setCop_zs((int)accnt.getZs());
								if("3".equals(result.getCalc_mode()) || "4".equals(result.getCalc_mode()))result.setCop_je(accnt.getRatio());
								else result.setCop_je(accnt.getAmt());
								TopicAccntBean topicaccnt = null;
								// The first topic account with the same type, compared without
								// case, supplies the validity settings in place of the type's own.
								for(int i = 0;topicaccntlst != null && i < topicaccntlst.size(); i++){
									if(accnt.getAccnttype().equalsIgnoreCase(topicaccntlst.get(i).getAccnttype())){
										topicaccnt = topicaccntlst.get(i);
										break;
									}
								}
								// The accnt_type document must hold custfqmode and nocustfqmode,
								// and validity_days when no topic entry matches, since these are
								// read without null checks.
								result.setCop_gain_hall(accntmap.get("custfqmode").toString());//会员获取次数
								result.setCop_gain_nall(accntmap.get("nocustfqmode").toString());//非会员获取次数
								result.setMemo(accntmap.get("description")!=null?accntmap.get("description").toString():"");
								result.setGain_time_type(eventhead.getGain_mode());
								result.setGain_days(eventhead.getGain_days());
								if(topicaccnt != null){
									result.setGain_use_scope(topicaccnt.getUsescope());
									result.setValidity_mode(topicaccnt.getValidity_mode());
									result.setValidity_days(topicaccnt.getValidity_days());
									result.setValidity_sdate(topicaccnt.getValidity_sdate()!=null ? datefmt.format(topicaccnt.getValidity_sdate()) : "");
									result.setValidity_edate(topicaccnt.getValidity_edate()!=null ? datefmt.format(topicaccnt.getValidity_edate()) : "");
									result.setValidity_exttime(topicaccnt.getExptime());
								}else{
									result.setGain_use_scope((String)accntmap.get("usescope"));
									result.setValidity_mode((String)accntmap.get("validity_mode"));
									result.setValidity_days(Integer.parseInt(accntmap.get("validity_days").toString()));
									// SimpleDateFormat.format accepts a stored Date or Number
									// here; any other value type throws IllegalArgumentException.
									result.setValidity_sdate(accntmap.get("validity_sdate")!=null ? datefmt.format(accntmap.get("validity_sdate")) : "");
									result.setValidity_edate(accntmap.get("validity_edate")!=null ? datefmt.format(accntmap.get("validity_edate")) : "");
								}
								storage.insert(result);
							}
							//促销-卷限制
							if(rule.getPopruleaccntlimit() != null && rule.getPopruleaccntlimit().size() > 0){
								// Only types resolved for this ladder and with at least one
								// positive limit produce a limit row.
								for(PopRuleAccntLimitBean limit:rule.getPopruleaccntlimit()){
									if(!accntmaplist.containsKey(limit.getAccnttype()))continue;
									if(!(limit.getOrderlimit() > 0) && !(limit.getCustdaylimit() > 0) && !(limit.getCusttotlimit() > 0) && !(limit.getTopicdaylimit() > 0) && !(limit.getTopictotlimit() > 0))continue;
									havelimit = true;
									// Face mode 2 stores each limit as a quantity (sl) and any
									// other mode as an amount (je); orderlimit goes to maxpopsl or
									// maxpopje.
									String face_mode = (String)accntmaplist.get(limit.getAccnttype()).get("face_mode");
									EvtPolicyLimitBean policylimit = new EvtPolicyLimitBean();
									policylimit.setEnt_id(eventhead.getEnt_id());
									policylimit.setSeqno(UniqueID.getUniqueID());
									policylimit.setEvt_id(eid);
									policylimit.setPolicy_id(pid);
									policylimit.setLadder_id(0);
									policylimit.setCorp_id(eventhead.getCorpid());
									policylimit.setEvt_scd(StringUtils.isEmpty(eventhead.getTpid()) ? 0 : Long.parseLong(eventhead.getTpid()));
									policylimit.setBillid(eventhead.getBillno());
									policylimit.setLimit_mode("POLY");
									policylimit.setCop_type(limit.getAccnttype());
									if(limit.getOrderlimit() > 0){
										policylimit.setCons_day_popcs(0);
										if("2".equals(face_mode))policylimit.setMaxpopsl(limit.getOrderlimit());
										else policylimit.setMaxpopje(limit.getOrderlimit());
									}
									if(limit.getCustdaylimit() > 0){
										policylimit.setCons_day_popcs(0);
										if("2".equals(face_mode))policylimit.setCons_day_popsl(limit.getCustdaylimit());
										else policylimit.setCons_day_popje(limit.getCustdaylimit());
									}
									if(limit.getCusttotlimit() > 0){
										policylimit.setCons_popcs(0);
										if("2".equals(face_mode))policylimit.setCons_popsl(limit.getCusttotlimit());
										else policylimit.setCons_popje(limit.getCusttotlimit());
									}
									if(limit.getTopicdaylimit() > 0){
										policylimit.setDay_popcs(0);
										if("2".equals(face_mode))policylimit.setDay_popsl(limit.getTopicdaylimit());
										else policylimit.setDay_popje(limit.getTopicdaylimit());
									}
									if(limit.getTopictotlimit() > 0){
										policylimit.setTot_popcs(0);
										if("2".equals(face_mode))policylimit.setTot_popsl(limit.getTopictotlimit());
										else policylimit.setTot_popje(limit.getTopictotlimit());
									}
									storage.insert(policylimit);
								}
							}
						}
					}
				}
				// Only one of these group branches runs, chosen by the define's group. A PROMOTION
				// policy with popmode 1 and no ladders from details gets a single zero ladder with
				// lid 0.
				if("PROMOTION".equalsIgnoreCase(evtpolicy.getPgroup()) && "1".equals(evtpolicy.getPopmode()) && !haveladder){//促销需要有档次
					EvtPolicyLadderBean ladder = new EvtPolicyLadderBean();
					ladder.setEnt_id(eventhead.getEnt_id());
					ladder.setPolicy_id(pid);
					ladder.setPri(0);
					ladder.setLid(ladder.getPri());
					ladder.setLname(null);
					ladder.setEvt_id(eid);
					ladder.setCorp_id(eventhead.getCorpid());
					ladder.setEvt_scd(StringUtils.isEmpty(eventhead.getTpid()) ? 0 : Long.parseLong(eventhead.getTpid()));
					ladder.setBillid(eventhead.getBillno());
					ladder.setLevelje(0d);
					ladder.setCondje(0d);
					ladder.setMaxje(0d);
					ladder.setLevelminus(getPopDefineData(popdefine,"levelminus"));
					ladder.setMaxfb(0);
					ladder.setLevelminus(getPopDefineData(popdefine,"levelminus"));
					ladder.setPrcmode(getPopDefineData(popdefine,"prcmode"));
					ladder.setPopje(0d);
					storage.insert(ladder);
				}else if("PAYGAIN".equalsIgnoreCase(evtpolicy.getPgroup())){//购买赠券则主规则即为赠券
					// PAYGAIN adds one ladder-0 coupon result whose payment and coupon fields come
					// from the define.
					EvtResultCouponBean result = new EvtResultCouponBean();
					result.setEnt_id(eventhead.getEnt_id());
					result.setSeqno(UniqueID.getUniqueID());
					result.setLadder_id(0);
					result.setPolicy_id(pid);
					result.setEvt_id(eid);
					result.setCorp_id(eventhead.getCorpid());
					result.setEvt_scd(StringUtils.isEmpty(eventhead.getTpid()) ? 0 : Long.parseLong(eventhead.getTpid()));
					result.setBillid(eventhead.getBillno());
					// rule is null for "EVT"/"NOPOP" rules, so the event rule's module id is
					// used for them instead.
					if("6001207".equals(ruleModuleId(rule, eventrule)))result.setResulttype("3");//购物买券
					else result.setResulttype("4");//购物反券
					result.setPay_type(getPopDefineData(popdefine,"paytype"));
					result.setPay_code(getPopDefineData(popdefine,"paycode"));
					result.setPay_name(getPopDefineData(popdefine,"payname"));
					result.setCop_type(getPopDefineData(popdefine,"coptype"));
					storage.insert(result);
				}else if ( ("POINTGAINBASE".equalsIgnoreCase(evtpolicy.getPgroup()) || "POINTGAIN".equalsIgnoreCase(evtpolicy.getPgroup())) && (rule == null || rule.getPopruleaccnttypedet() == null || rule.getPopruleaccnttypedet().size() <= 0)) {//基本积分和赠送积分,需要主记录
					EvtResultCouponBean result = new EvtResultCouponBean();
					result.setEnt_id(eventhead.getEnt_id());
					result.setSeqno(UniqueID.getUniqueID());
					result.setLadder_id(0);
					result.setPolicy_id(pid);
					result.setEvt_id(eid);
					result.setCorp_id(eventhead.getCorpid());
					result.setEvt_scd(StringUtils.isEmpty(eventhead.getTpid()) ? 0 : Long.parseLong(eventhead.getTpid()));
					result.setBillid(eventhead.getBillno());
					result.setResulttype("2");
					result.setPay_type(getPopDefineData(popdefine,"paytype"));
					result.setPay_code(getPopDefineData(popdefine,"paycode"));
					result.setPay_name(getPopDefineData(popdefine,"payname"));
					result.setCop_type(getPopDefineData(popdefine,"coptype"));
					if("POINTGAINBASE".equalsIgnoreCase(evtpolicy.getPgroup()))result.setCalc_mode("3");
					else {//积分赠送
						result.setCalc_mode("4");
						result.setCop_je(eventhead.getJfbs());
					}
					result.setGain_time_type(eventhead.getGain_mode()==null ? "2" : eventhead.getGain_mode());
					result.setGain_use_scope("0");
					result.setValidity_mode("4");
					storage.insert(result);
				}else if("POINTEXCH".equalsIgnoreCase(evtpolicy.getPgroup())){//积分兑换必须有主规则
					// POINTEXCH always adds a ladder-0 result filled from the define, with no
					// result type set.
					EvtResultCouponBean result = new EvtResultCouponBean();
					result.setEnt_id(eventhead.getEnt_id());
					result.setSeqno(UniqueID.getUniqueID());
					result.setLadder_id(0);
					result.setPolicy_id(pid);
					result.setEvt_id(eid);
					result.setCorp_id(eventhead.getCorpid());
					result.setEvt_scd(StringUtils.isEmpty(eventhead.getTpid()) ? 0 : Long.parseLong(eventhead.getTpid()));
					result.setBillid(eventhead.getBillno());
					result.setPay_type(getPopDefineData(popdefine,"paytype"));
					result.setPay_code(getPopDefineData(popdefine,"paycode"));
					result.setPay_name(getPopDefineData(popdefine,"payname"));
					result.setCop_type(getPopDefineData(popdefine,"coptype"));
					storage.insert(result);
				}else if("PAYDISCOUNT".equalsIgnoreCase(evtpolicy.getPgroup()) && eventpay != null){//付款方式折扣
					// Reached only with a payment row matched from the dimension's paycode; its
					// order limit becomes the amount cap, and maxfb is 1.
					EvtPolicyLadderBean ladder = new EvtPolicyLadderBean();
					ladder.setEnt_id(eventhead.getEnt_id());
					ladder.setPolicy_id(pid);
					ladder.setPri(0);
					ladder.setLid(ladder.getPri());
					ladder.setLname(eventpay.getPaycode()+'-'+eventpay.getPaycode_name()+" 支付折扣");
					ladder.setEvt_id(eid);
					ladder.setCorp_id(eventhead.getCorpid());
					ladder.setEvt_scd(StringUtils.isEmpty(eventhead.getTpid()) ? 0 : Long.parseLong(eventhead.getTpid()));
					ladder.setBillid(eventhead.getBillno());
					ladder.setLevelje(0d);
					ladder.setCondje(0d);
					ladder.setMaxje(eventpay.getOrderlimit());
					ladder.setLevelminus(getPopDefineData(popdefine,"levelminus"));
					ladder.setMaxfb(1);
					// An explicit price mode on the payment row wins. Otherwise the first positive
					// value among disprice, disrate and disamt picks mode 1, 2 or 3. With none of
					// them, the ladder is inserted without a price mode or popje.
					String prcmode = null;
					if(!StringUtils.isEmpty(eventpay.getPrcmode()))prcmode = eventpay.getPrcmode();
					else if(eventpay.getDisprice() > 0)prcmode = "1";
					else if(eventpay.getDisrate() > 0)prcmode = "2";
					else if(eventpay.getDisamt() > 0)prcmode = "3";
					if(!StringUtils.isEmpty(prcmode)){
						ladder.setPrcmode(prcmode);
						if("1".equals(prcmode) || "4".equals(prcmode))ladder.setPopje(eventpay.getDisprice());
						else if("2".equals(prcmode) || "5".equals(prcmode))ladder.setPopje(eventpay.getDisrate());
						else if("3".equals(prcmode) || "6".equals(prcmode)){
							// Amount-off modes also set the condition one cent above the discount:
							// disamt 10 gives popje 10 and condje 10.01.
							ladder.setPopje(eventpay.getDisamt());
							ladder.setCondje(eventpay.getDisamt() + 0.01);
						}
					}
					storage.insert(ladder);
					//支付方式限制
					if(eventpay.getCustdaylimit() > 0 || eventpay.getCusttotlimit() > 0 || eventpay.getTopicdaylimit() > 0 || eventpay.getTopictotlimit() > 0){
						havelimit = true;
						EvtPolicyLimitBean policylimit = new EvtPolicyLimitBean();
						policylimit.setEnt_id(eventhead.getEnt_id());
						policylimit.setSeqno(UniqueID.getUniqueID());
						policylimit.setEvt_id(eid);
						policylimit.setPolicy_id(pid);
						policylimit.setLadder_id(0);
						policylimit.setCorp_id(eventhead.getCorpid());
						policylimit.setEvt_scd(StringUtils.isEmpty(eventhead.getTpid()) ? 0 : Long.parseLong(eventhead.getTpid()));
						policylimit.setBillid(eventhead.getBillno());
						policylimit.setLimit_mode("POLY");
						policylimit.setCop_type("%");
						if(eventpay.getCustdaylimit() > 0){
							policylimit.setCons_day_popcs(0);
							policylimit.setCons_day_popsl(0d);
							policylimit.setCons_day_popje(eventpay.getCustdaylimit());
						}
						if(eventpay.getCusttotlimit() > 0){
							policylimit.setCons_popcs(0);
							policylimit.setCons_popsl(0d);
							policylimit.setCons_popje(eventpay.getCusttotlimit());
						}
						if(eventpay.getTopicdaylimit() > 0){
							policylimit.setDay_popcs(0);
							policylimit.setDay_popsl(0d);
							policylimit.setDay_popje(eventpay.getTopicdaylimit());
						}
						if(eventpay.getTopictotlimit() > 0){
							policylimit.setTot_popcs(0);
							policylimit.setTot_popsl(0d);
							policylimit.setTot_popje(eventpay.getTopictotlimit());
						}
						storage.insert(policylimit);
					}
				}
				// When no limit row was written, any positive limit on the head's detail rows
				// still marks the policy as limited; the head's detail list must not be null at
				// this point.
				if(!havelimit){
					for(PopEventDetailBean det:eventhead.getPopeventdetail()){
						if(det.getCustdaylimit() > 0 || det.getCusttotlimit() > 0 || det.getTopicdaylimit() > 0 || det.getTopictotlimit() > 0){
							havelimit = true;
							break;
						}
					}
				}
				// Only limited policies get cstr3; unlimited ones leave it unset.
				if(havelimit){
					if("Y".equalsIgnoreCase(eventhead.getIsmarketlimit()))evtpolicy.setCstr3("Y");//营销中心处理限制
					else evtpolicy.setCstr3("G");//营销网关处理限制
				}
				// Inserted after all its children, so cstr3 reflects every limit found above.
				storage.insert(evtpolicy);
			}
		}
	}

	/**
	 * Returns 12 for every dimension and ignores the topic list, so every main and policy priority
	 * built here ends in 12, e.g. 512.
	 */
	@Override
	protected int getEventDimenPri(String dim, List<TopicPriorityBean> topicprilist) {
		return 12;
	}

}
