/*
 * Turns one promotion event into stored policy records: for every dimension string and every event
 * rule it writes a policy with its ladders, gift and coupon results and limits (convertEvtPolicy),
 * then the item scope rows and item-level limits (convertItemScope). Both overrides key the shared
 * evtids map by rule number plus "_" plus dimension: convertEvtPolicy reads evt_id there and puts
 * policy_id back, and convertItemScope reads both, so convertEvtPolicy must run first for the same
 * map. Reads and writes go through FStorageOperations with Spring Data MongoDB criteria, and
 * defaults come from the inherited mappopdefine, lstdictdata and mappopextend data via base-class
 * helpers. Each dimension string is split on "_" into an item mode, a payment code and,
 * optionally, a zkqno.
 */
package com.calnotor.omp.work.componet.popmodel;

import com.calnotor.ocp.common.exception.ServiceException;
import com.calnotor.ocp.common.util.PrecisionUtils;
import com.calnotor.ocp.common.util.UniqueID;
import com.calnotor.omd.storage.FStorageOperations;
import com.calnotor.omp.work.entity.common.GroupCodeDetailBean;
import com.calnotor.omp.work.entity.common.GroupCodeHeadBean;
import com.calnotor.omp.work.entity.event.PopEventDateBean;
import com.calnotor.omp.work.entity.event.PopEventDetailBean;
import com.calnotor.omp.work.entity.event.PopEventHeadBean;
import com.calnotor.omp.work.entity.event.PopEventPayBean;
import com.calnotor.omp.work.entity.event.PopEventRuleBean;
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

import java.text.SimpleDateFormat;
import java.util.ArrayList;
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
 * Registered as a Spring bean under the name "omp.work.popmodeljfhg"; everything else is inherited
 * from PopEventConvertModel, and only the policy and item scope conversions are replaced here.
 */
@Component("omp.work.popmodeljfhg")
public class PopEventJFHGConvertModel extends PopEventConvertModel {

	/**
	 * Walks every dimension × rule pair and writes the child rows (ladders, gift results, coupon
	 * results, limits) first and the EvtPolicyBean itself last, once havelimit is known. evtids
	 * must already hold an inner map with "evt_id" for every rule-number_dimension key; a missing
	 * key fails with a NullPointerException.
	 */
	@Override
	protected void convertEvtPolicy(FStorageOperations storage,PopEventHeadBean eventhead, List<String> dimens, Map<String, Map<String, Long>> evtids) throws Exception {

		// The event's rule list comes from the base class; an empty list writes nothing for any
		// dimension.
		List<PopEventRuleBean> rules = getEventRuleList(eventhead);

		// A new SimpleDateFormat per call, because that class keeps mutable state and must not be
		// shared between concurrent conversions.
		SimpleDateFormat datefmt = new SimpleDateFormat("yyyy-MM-dd");

		// Topic account rows are loaded lazily at the first ladder that has coupon types and then
		// reused for all later dimensions and rules of this call; null means not yet loaded.
		List<TopicAccntBean> topicaccntlst = null;
		
		// Holds generated policy ids for rules without a stored rule bill, so a key that comes up
		// twice (two rules resolving to the same rule number) gets the same id.
		Map<String,Long> alreadyinsert = new HashMap<String,Long>();
		
		// one policy per dimension and rule
		for (String dim : dimens) {
			for (PopEventRuleBean eventrule : rules) {

                long eid = 0;
                long pid = 0;
                // NOPOP rules have no rule bill, so their module id is the key part instead.
                // Example: billno "NOPOP", module id "M1", dimension "X_%" gives ekey "M1_X_%".
                String ruleno = "NOPOP".equalsIgnoreCase(eventrule.getPoprulebillno()) ? eventrule.getPoprulemoduleid() : eventrule.getPoprulebillno();
                String ekey = ruleno+"_"+dim;

				eid = evtids.get(ekey).get("evt_id");

				PopEventPayBean eventpay = null;
				// The -1 limit keeps trailing empty parts, so "X_" splits into ["X", ""] and ss[1]
				// exists; a dimension with no "_" at all throws ArrayIndexOutOfBoundsException
				// here.
				String[] ss = dim.split("_", -1);
				String paycode = ss[1];
				// Empty and "%" both mean no particular payment, so eventpay stays null and the
				// PAYDISCOUNT branch below is not taken.
				if (!StringUtils.isEmpty(paycode) && !"%".equals(paycode)) {
					eventpay = findEventPay(eventhead.getPopeventpaydet(), paycode);
				}

				PopRuleHeadBean rule = null;

                // Only bill numbers that neither start with "EVT" nor equal "NOPOP" are read from
                // storage, and they must be numeric because the bill number itself becomes the
                // policy id; otherwise Long.parseLong throws NumberFormatException.
                if (!eventrule.getPoprulebillno().startsWith("EVT") && !"NOPOP".equalsIgnoreCase(eventrule.getPoprulebillno())) {
                    pid = Long.parseLong(eventrule.getPoprulebillno());

                    // The same ent_id plus billno criteria selects the head and all four child
                    // collections of the rule.
                    Criteria criteria =  Criteria.where("ent_id").is(eventhead.getEnt_id()).and("billno").is(eventrule.getPoprulebillno());
                    
                    Query query = new Query(criteria);
                    rule = storage.selectOne(query, PopRuleHeadBean.class);
                    // A rule bill named by the event but absent from storage aborts the whole
                    // conversion with error 10003.
                    if (rule == null) {
                        throw new ServiceException("10003", "{0} {1} [{2}] does not exist",
                                new Object[] { "poprulehead", "billno", eventrule.getPoprulebillno() });
                    }

                    // Details are sorted by rulecondition ascending; that order fixes the ladder
                    // numbering below and makes the first detail the lowest threshold used for
                    // nnum1.
                    query.with(new Sort("rulecondition"));
                    rule.setPopruledetail(storage.select(query, PopRuleDetailBean.class));
                    	
                    // A fresh Query is built for each child collection so the previous sort is not
                    // carried into the next select.
                    query = new Query(criteria);
                    query.with(new Sort("rowno", "groupno"));
                    rule.setPoprulezpdet(storage.select(query, PopRuleGiftBean.class));

                    query = new Query(criteria);
                    query.with(new Sort("rowno"));
                    rule.setPopruleaccnttypedet(storage.select(query, PopRuleAccntBean.class));
                    
                    query = new Query(criteria);
                    query.with(new Sort("rowno"));
                    rule.setPopruleaccntlimit(storage.select(query, PopRuleAccntLimitBean.class));
                } else {
                    // Rules without a stored bill get a generated id, reused when the same ekey
                    // was seen earlier in this call.
                    if (alreadyinsert.containsKey(ekey)) {
                        pid = alreadyinsert.get(ekey);
                    } else {
                        pid =  UniqueID.getUniqueID();
                        alreadyinsert.put(ekey, pid);
                    }
                }

				// Stores the policy id in the caller's inner map so convertItemScope can read it
				// under the same key.
				evtids.get(ekey).put("policy_id", pid);

				// Popdefine is looked up by the event's module and the rule's module; it supplies
				// every policy field that has no stored rule to take it from.
				Map<String, Object> popdefine = findPopDefine(mappopdefine, eventhead.getBillmoduleid(), eventrule.getPoprulemoduleid());

				EvtPolicyBean evtpolicy = new EvtPolicyBean();
				
				evtpolicy.setEnt_id(eventhead.getEnt_id());
				evtpolicy.setPid(pid);
				evtpolicy.setPname(eventrule.getPoprulebillno_name());
				// Falls back to the popdefine type name when the rule carries no display name.
				if (StringUtils.isEmpty(evtpolicy.getPname())) {
					evtpolicy.setPname(getPopDefineData(popdefine, "typename"));
				}
				evtpolicy.setEvt_id(eid);
				evtpolicy.setCorp_id(eventhead.getCorpid());
				// evt_scd is the event's tpid as a number, 0 when tpid is empty; a non-numeric
				// tpid throws NumberFormatException, and the same expression repeats on every row
				// written below.
				evtpolicy.setEvt_scd(StringUtils.isEmpty(eventhead.getTpid()) ? 0 : Long.parseLong(eventhead.getTpid()));
				evtpolicy.setPri( 0 );
				evtpolicy.setPtype(getPopDefineData(popdefine,"typeid"));
				evtpolicy.setPgroup(getPopDefineData(popdefine,"typegroup"));
				evtpolicy.setBillid(eventhead.getBillno());
				// psymbol comes from the stored rule or popdefine, and from the event head only
				// when that gives nothing.
				evtpolicy.setPsymbol(rule != null ? rule.getPopsymbol() : getPopDefineData(popdefine, "psymbol"));
				if (StringUtils.isEmpty(evtpolicy.getPsymbol())) {
					evtpolicy.setPsymbol(eventhead.getPopsymbol());
				}
				evtpolicy.setPopmode(getPopDefineData(popdefine,"popmode"));
				// A precision set on the event head wins over the popdefine default.
				evtpolicy.setPrcprecision(!StringUtils.isEmpty(eventhead.getPrcprecision()) ? eventhead.getPrcprecision() : getPopDefineData(popdefine,"prcprecision"));
				// Taketype "Y" maps to selmode "0", "A" to "1", and anything else, including null,
				// to "2".
				if ("Y".equalsIgnoreCase(eventrule.getTaketype())) {
					evtpolicy.setSelmode("0");
				} else if ("A".equalsIgnoreCase(eventrule.getTaketype())) {
					evtpolicy.setSelmode("1");
				} else {
					evtpolicy.setSelmode("2");
				}
				// With a stored rule these fields are rule codes translated through the dictionary
				// data (findDictDataValue on the named dictionary type); without one they come
				// straight from popdefine. An empty group mode becomes "0".
				evtpolicy.setSummode(rule != null ? ( StringUtils.isEmpty(rule.getRulegroupmode()) ? "0" : rule.getRulegroupmode() ) : getPopDefineData(popdefine,"summode"));
				evtpolicy.setSumflag(rule != null ? findDictDataValue(lstdictdata, "rulegrouptype", rule.getRulegrouptype()) : getPopDefineData(popdefine,"sumflag"));
				evtpolicy.setCondtype(rule != null ? findDictDataValue(lstdictdata, "rulecyclictype", rule.getRulecyclictype()) : getPopDefineData(popdefine,"condtype"));
				evtpolicy.setCondmode(rule != null ? findDictDataValue(lstdictdata, "rulecondtype", rule.getRulecondtype()) : getPopDefineData(popdefine,"condmode"));
				evtpolicy.setCalcmaxje(0d);
				evtpolicy.setIslowrule(rule != null ? findDictDataValue(lstdictdata, "ruledisprotype", rule.getRuledisprotype()) : getPopDefineData(popdefine,"islowrule"));
				evtpolicy.setPayexcpispop(rule != null ? findDictDataValue(lstdictdata, "rulepaytype", rule.getRulepaytype()) : getPopDefineData(popdefine,"payexcpispop"));
				
				// Any non-empty payment code sets the check, including "%": dimension "X_%" gives
				// paypopcheck "Y" although eventpay stays null.
				evtpolicy.setPaypopcheck("N");
				if (!StringUtils.isEmpty(paycode)) {
					evtpolicy.setPaypopcheck("Y");
				}

				// A positive upper limit goes to calcmaxje for the five listed rule modules, to
				// maxpopsl for 6001209, and to maxpopje for every other module.
				if (rule != null && rule.getUpperlimit() > 0) {
					if ("6001201".equals(rule.getBillmoduleid()) ||
						"6001202".equals(rule.getBillmoduleid()) ||
						"6001206".equals(rule.getBillmoduleid()) ||
						"6001204".equals(rule.getBillmoduleid()) ||
						"6001210".equals(rule.getBillmoduleid())) {
						evtpolicy.setCalcmaxje(rule.getUpperlimit());
					} else if ("6001209".equals(rule.getBillmoduleid())) {
						evtpolicy.setMaxpopsl(rule.getUpperlimit());
					} else {
						evtpolicy.setMaxpopje(rule.getUpperlimit());
					}
				}
				
				evtpolicy.setMemo("");
				evtpolicy.setCstr1(rule != null ? rule.getExcetaccntcode() : null);
				evtpolicy.setCstr2(getPopDefineData(popdefine,"excppay"));
				evtpolicy.setCstr3(eventhead.getIsmarketlimit());
				
				// amount-based coupon rules: sum up the coupon ratio per condition amount into nnum1
				if (rule != null && "6001204".equalsIgnoreCase(rule.getBillmoduleid()) && "J".equalsIgnoreCase(rule.getRulecondtype())) {
					// condje is the lowest rule condition, since the details were sorted by
					// rulecondition; it stays 0 when the rule has no details.
					double condje = 0;
					if (rule.getPopruledetail() != null && rule.getPopruledetail().size() > 0) {
						condje = rule.getPopruledetail().get(0).getRulecondition();
					}

					double ld = 0;
					if (rule.getPopruleaccnttypedet() != null && rule.getPopruleaccnttypedet().size() > 0) {
						for (PopRuleAccntBean accnt : rule.getPopruleaccnttypedet()) {
                            // Calc mode "1" adds amt/condje per coupon type, "2" adds
                            // face_val*zs/condje, any other mode adds the ratio; with condje 0
                            // modes "1" and "2" add 1 per type. Example: condje 100, mode "1",
                            // amounts 10 and 20 give 0.1 + 0.2 = 0.3. Each partial sum passes
                            // through PrecisionUtils.doubleConvert.
                            if ("1".equals(rule.getRulecalcmode())) {
                                ld = PrecisionUtils.doubleConvert(ld + (condje > 0 ? (accnt.getAmt() / condje) : 1));
                            } else if ("2".equals(rule.getRulecalcmode())) {
                                ld = PrecisionUtils.doubleConvert(ld + (condje > 0 ? ((accnt.getFace_val() * accnt.getZs()) / condje) : 1));
                            } else {
                                ld = PrecisionUtils.doubleConvert(ld + accnt.getRatio());
                            }
                        }
					}

					evtpolicy.setNnum1(ld);
				}

				// havelimit records whether any limit applies to this policy and decides cstr3 at
				// the end; haveladder is set only when a stored rule has details and keeps the
				// PROMOTION default ladder from being written.
				boolean havelimit = false;
				boolean haveladder = false;
				if (rule != null && rule.getPopruledetail() != null && rule.getPopruledetail().size() > 0) {

					haveladder = true;
					
					// lid numbers the ladders 1, 2, ... in rulecondition order and is used as
					// ladder priority, ladder id and the ladder_id of this ladder's gifts and
					// coupons.
					int lid = 0;
					for (PopRuleDetailBean det : rule.getPopruledetail()) {
						lid++;
						
						EvtPolicyLadderBean ladder = new EvtPolicyLadderBean();
						
						ladder.setEnt_id(eventhead.getEnt_id());
						ladder.setPolicy_id(pid);
						ladder.setPri(Long.valueOf(lid).intValue());
						ladder.setLid(ladder.getPri());
						ladder.setLname(det.getRulememo());
                        ladder.setEvt_id(eid);
						ladder.setCorp_id(eventhead.getCorpid());
						ladder.setEvt_scd(StringUtils.isEmpty(eventhead.getTpid()) ? 0 : Long.parseLong(eventhead.getTpid()));
						ladder.setBillid(eventhead.getBillno());

						// Condition type "J" fills the amount fields (levelje, condje, maxje);
						// every other type fills the quantity fields, where module 6001209
						// replaces the detail limit with the rule's upper limit.
						if ("J".equalsIgnoreCase(rule.getRulecondtype()) ) {
							ladder.setLevelje(det.getRulethresholds());
							ladder.setCondje(det.getRulecondition());
							ladder.setMaxje(det.getRulelimit());
						} else {
							ladder.setLevelsl(det.getRulethresholds());
							ladder.setCondsl(det.getRulecondition());
							ladder.setMaxsl(det.getRulelimit());
							if ("6001209".equals(rule.getBillmoduleid())) {
								ladder.setMaxsl(rule.getUpperlimit());
							}
						}

						ladder.setLevelminus(getPopDefineData(popdefine,"levelminus"));
						// The rule's price mode wins over popdefine; gifts without their own price
						// mode inherit whichever the ladder got.
						if (StringUtils.isEmpty(rule.getRuleprcmode())) {
							ladder.setPrcmode(getPopDefineData(popdefine,"prcmode"));
						} else {
							ladder.setPrcmode(rule.getRuleprcmode());
						}
						ladder.setPopje(det.getRuleresult());
						// Cyclic type "2" sets maxfb to 1; every other type sets 0.
						if (rule != null && "2".equals(rule.getRulecyclictype())) {
							ladder.setMaxfb(1);
						} else {
							ladder.setMaxfb(0);
						}
                        if (!StringUtils.isEmpty(rule.getZkqno())) {
                        	ladder.setCstr1(rule.getZkqno());
                        }
                        if ("6001209".equals(rule.getBillmoduleid()) && !StringUtils.isEmpty(rule.getRulesharetype())) {
							ladder.setCstr2(rule.getRulesharetype());
						} 
						// The ladder is inserted before its gifts and coupons, all of which refer
						// to it through lid and pid.
						storage.insert(ladder);

						// gifts of this ladder
						if (rule.getPoprulezpdet() != null && rule.getPoprulezpdet().size() > 0) {
							// giftgroup restarts at 1 for each ladder and is stored as lid*10 +
							// giftgroup, so the third group of ladder 2 is 23.
							int giftgroup = 1;
							int lastgroup = -1;
							int giftrow = 0;
							for (PopRuleGiftBean zp : rule.getPoprulezpdet()) {

								// A gift belongs to the ladder whose detail has the same rowno;
								// gifts of other rows are skipped here and written under their own
								// ladder.
								if (zp.getRowno() != det.getRowno()) {
									continue;
								}

								EvtResultGiftBean gift = new EvtResultGiftBean();
								
								gift.setEnt_id(eventhead.getEnt_id());
								gift.setSeqno(UniqueID.getUniqueID());
								gift.setLadder_id(lid);
								gift.setPolicy_id(pid);
                                gift.setEvt_id(eid);
								gift.setCorp_id(eventhead.getCorpid());
						        gift.setEvt_scd(StringUtils.isEmpty(eventhead.getTpid()) ? 0 : Long.parseLong(eventhead.getTpid()));
								gift.setBillid(eventhead.getBillno());
								// Gift type is the rule's share type for 6001206, "4" for 6001201,
								// "6" for 6001203 and "5" for every other module.
								if ("6001206".equals(rule.getBillmoduleid())) {
									gift.setGifttype(rule.getRulesharetype());
								} else if ("6001201".equals(rule.getBillmoduleid())) {
									gift.setGifttype("4");
								} else if ("6001203".equals(rule.getBillmoduleid())) {
									gift.setGifttype("6");
								} else {
									gift.setGifttype("5");
								}
								// For 6001203 every gift is its own group with grouprow 0 and
								// carries its zkqno as relation.
								if ("6001203".equals(rule.getBillmoduleid())) {
									gift.setRelation(zp.getZkqno());
									gift.setGiftgroup((lid * 10) + giftgroup);
									gift.setGrouprow(0);
									giftgroup++;
									// align the coupon's validity with the event period
									if(!StringUtils.isEmpty(rule.getZkqtype())) {
										// Aligns the validity of the matching accnt_coupon record
										// with the event: eff_date and exp_date become the event
										// start and end date and act_before the end date. The
										// update runs before the code-mode check below, so it also
										// happens for gifts that are then skipped.
										Criteria criteria = Criteria.where("ent_id").is(eventhead.getEnt_id()).and("type_id").is(rule.getZkqtype()).and("accnt_no").is(zp.getZkqno());
                                        Query query = new Query(criteria);	
										Update upt = new Update();
										upt.set("eff_date", eventhead.getSdate());
										upt.set("exp_date", eventhead.getEdate());
										upt.set("act_before", eventhead.getEdate());	
										storage.update(query, upt, "accnt_coupon");
									}
								} else {
									// Other modules group gifts by groupno, which the rowno,
									// groupno sort keeps adjacent: a new groupno starts the next
									// group and restarts grouprow. Example in ladder 1: groupnos
									// 1, 1, 2 give giftgroup 11, 11, 12 with grouprow 1, 2, 1.
									if (lastgroup >= 0 && zp.getGroupno() != lastgroup) {
										giftgroup++;
										giftrow = 0;
									}
									lastgroup = zp.getGroupno();
									gift.setRelation("1");
									gift.setGiftgroup((lid * 10) + giftgroup);
	
									giftrow++;
									gift.setGrouprow(giftrow);
								}

								gift.setGiftsl(zp.getZsnum());
								gift.setGiftmaxsl(zp.getDjlimit());
								// map the gift onto an event detail to derive its code mode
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

								// getDetailCodeMode fills itemscope with the gift's codes as a
								// side effect; an empty code mode skips the gift after its group
								// counters have already advanced.
								EvtScopeItemBean itemscope = new EvtScopeItemBean();

								String codemode = getDetailCodeMode(goodsdet, itemscope, eventhead.getBillmoduleid());
								if (StringUtils.isEmpty(codemode)) {
									continue;
								}
								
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
								// For these four code modes the gift name is the matching counter,
								// group, brand or category name plus a fixed suffix; any other
								// mode uses the gift's own name.
								if ("0000000010".equals(codemode)) {
									gift.setGiftname(zp.getShopid_name() + " \u4e13\u67dc");
								} else if ("0000000100".equals(codemode)) {
									gift.setGiftname(zp.getMfid_name() + " \u67dc\u7ec4");
								} else if ("0000001000".equals(codemode)) {
									gift.setGiftname(zp.getPpcode_name() + " \u54c1\u724c");
								} else if ("0000010000".equals(codemode)) {
									gift.setGiftname(zp.getCatcode_name() + " \u54c1\u7c7b");
								} else {
									gift.setGiftname(zp.getZpname());
								}
								
								gift.setJoinmode("Y");
								// Module 6001206 always prices gifts with mode "6" and the gift's
								// price; others use the gift's mode, else the ladder's, with the
								// promotion price.
								if ("6001206".equals(rule.getBillmoduleid())) {
									gift.setPrcmode("6");
									gift.setPoplsj(zp.getPrice());
								} else {
									String prcmode = zp.getPrcmode();
									if (StringUtils.isEmpty(prcmode)) {
										prcmode = ladder.getPrcmode();
									}
									gift.setPrcmode(prcmode);
									gift.setPoplsj(zp.getPopprice());
								}
								
								storage.insert(gift);
								
								// Per-gift limits are quantities: only the sl fields get the
								// positive limit and the je fields are set to 0.
								if (zp.getCustdaylimit() > 0 || zp.getCusttotlimit() > 0
										|| zp.getTopicdaylimit() > 0 || zp.getTopictotlimit() > 0) {
									
									havelimit = true;
									
									EvtPolicyLimitBean policylimit = new EvtPolicyLimitBean();
									
									policylimit.setEnt_id(eventhead.getEnt_id());
									policylimit.setSeqno(UniqueID.getUniqueID());
									policylimit.setEvt_id(eid);
									policylimit.setPolicy_id(pid);
									policylimit.setLadder_id(0L);
									policylimit.setCorp_id(eventhead.getCorpid());
							        policylimit.setEvt_scd(StringUtils.isEmpty(eventhead.getTpid()) ? 0 : Long.parseLong(eventhead.getTpid()));
									policylimit.setBillid(eventhead.getBillno());
									policylimit.setLimit_mode("POLY");
									// cop_type holds the gift's seqno as text, which ties this
									// limit to exactly that gift; ladder_id 0 puts it at policy
									// level.
									policylimit.setCop_type(String.valueOf(gift.getSeqno()));
									if (zp.getCustdaylimit() > 0) {
										policylimit.setCons_day_popcs(0);
										policylimit.setCons_day_popsl(zp.getCustdaylimit());
										policylimit.setCons_day_popje(0.0);
									}
									if (zp.getCusttotlimit() > 0) {
										policylimit.setCons_popcs(0);
										policylimit.setCons_popsl(zp.getCusttotlimit());
										policylimit.setCons_popje(0.0);
									}
									if (zp.getTopicdaylimit() > 0) {
										policylimit.setDay_popcs(0);
										policylimit.setDay_popsl(zp.getTopicdaylimit());
										policylimit.setDay_popje(0.0);
									}
									if (zp.getTopictotlimit() > 0) {
										policylimit.setTot_popcs(0);
										policylimit.setTot_popsl(zp.getTopictotlimit());
										policylimit.setTot_popje(0.0);
									}
									
									storage.insert(policylimit);
								}
							}
						}

						// coupon results of this ladder
						Map<String, Map<String, Object>> accntmaplist = new HashMap<String, Map<String, Object>>();
						// accntmaplist is rebuilt for each ladder; it caches accnt_type documents
						// by type for this ladder and also decides which coupon limits are written
						// below.
						if (rule.getPopruleaccnttypedet() != null && rule.getPopruleaccnttypedet().size() > 0) {

							// The topic account list is read once, selected by the event's tpid as
							// billno.
							if (topicaccntlst == null) {
								
								Criteria criteria =  Criteria.where("ent_id").is(eventhead.getEnt_id()).and("billno").is(eventhead.getTpid());
                        		Query query = new Query(criteria);
								topicaccntlst = storage.select(query, TopicAccntBean.class);
                        	}
							
							for (PopRuleAccntBean accnt : rule.getPopruleaccnttypedet()) {

								// Coupon types pair with ladders by rowno, like gifts.
								if (accnt.getRowno() != det.getRowno()) {
									continue;
								}

								Map<String, Object> accntmap = null;
								if (accntmaplist.containsKey(accnt.getAccnttype())) {
									accntmap = accntmaplist.get(accnt.getAccnttype());
								} else {
									Criteria criteria =  Criteria.where("ent_id").is(eventhead.getEnt_id()).and("tid").is(accnt.getAccnttype());
	                                Query query = new Query(criteria);
	                                // An unknown coupon type is skipped and not cached, so it is
	                                // queried again at its next occurrence.
	                                accntmap = storage.selectOne(query,"accnt_type");
									if(accntmap == null) {
										continue;
									}
									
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
								// Module 6001204 writes result type "1"; every other module writes
								// "2".
								if ("6001204".equalsIgnoreCase(rule.getBillmoduleid())) {
									result.setResulttype("1");
								} else {
									result.setResulttype("2");
								}
								result.setPay_type((String)accntmap.get("group_id"));
								result.setPay_code((String)accntmap.get("usertype"));
								result.setPay_name((String)accntmap.get("name"));								
								result.setCop_type(accnt.getAccnttype());
								// The rule calc mode is translated through the dictionary first;
								// translated modes "3" and "4" store the ratio as cop_je, all
								// others the amount.
								result.setCalc_mode(findDictDataValue(lstdictdata, "rulecalcmode", rule.getRulecalcmode()));
								result.setCop_faceval_mode(accnt.getFace_mode());
								result.setCop_faceval(accnt.getFace_val());
								result.setCop_zs((int)accnt.getZs());
								if ("3".equals(result.getCalc_mode()) || "4".equals(result.getCalc_mode())) {
									result.setCop_je(accnt.getRatio());
								} else {
									result.setCop_je(accnt.getAmt());
								}
								TopicAccntBean topicaccnt = null;
								// The first topic account with the same type (case-insensitive)
								// supplies scope and validity; without one they come from the
								// accnt_type document, which then must hold a Validity_days value
								// because toString is called on it.
								for (int i = 0; topicaccntlst != null && i < topicaccntlst.size(); i++) {
									if (accnt.getAccnttype().equalsIgnoreCase(topicaccntlst.get(i).getAccnttype())) {
										topicaccnt = topicaccntlst.get(i);
										break;
									}
								}
								
								result.setGain_time_type(eventhead.getGain_mode());
								result.setGain_days(eventhead.getGain_days());
								if (topicaccnt != null) {
									result.setGain_use_scope(topicaccnt.getUsescope());
									result.setValidity_mode(topicaccnt.getValidity_mode());									
									result.setValidity_days(topicaccnt.getValidity_days());
									// Dates are written as yyyy-MM-dd, and a missing date becomes
									// an empty string.
									result.setValidity_sdate(topicaccnt.getValidity_sdate() != null ? datefmt.format(topicaccnt.getValidity_sdate()) : ""); 
									result.setValidity_edate(topicaccnt.getValidity_edate() != null ? datefmt.format(topicaccnt.getValidity_edate()) : ""); 
									result.setValidity_exttime(topicaccnt.getExptime());
								} else {
									result.setGain_use_scope((String)accntmap.get("usescope"));
									result.setValidity_mode((String)accntmap.get("validity_mode"));
									result.setValidity_days(Integer.parseInt(accntmap.get("Validity_days").toString()));
									result.setValidity_sdate(accntmap.get("validity_sdate") != null ? datefmt.format(accntmap.get("validity_sdate")) : ""); 
									result.setValidity_edate(accntmap.get("validity_edate") != null ? datefmt.format(accntmap.get("validity_edate")) : ""); 
								}
								
								storage.insert(result);
							}
						
							// Coupon limits are checked once per ladder, against the coupon types
							// cached for that ladder.
							if (rule.getPopruleaccntlimit() != null && rule.getPopruleaccntlimit().size() > 0) {
								
								for (PopRuleAccntLimitBean limit : rule.getPopruleaccntlimit()) {
									
									// Skips types not seen in this ladder and limits where every
									// figure is 0 or below.
									if (!accntmaplist.containsKey(limit.getAccnttype()) || 
											(!(limit.getOrderlimit() > 0) && 
											!(limit.getCustdaylimit() > 0) && !(limit.getCusttotlimit() > 0) && 
											!(limit.getTopicdaylimit() > 0) && !(limit.getTopictotlimit() > 0))) {
										continue;
									}
																	
									havelimit = true;
									
									// face_mode "2" puts the limits into quantity fields; any
									// other value, including a missing one, puts them into amount
									// fields. Example: face_mode "2" and customer daily limit 5
									// give cons_day_popsl 5.
									String face_mode = (String)accntmaplist.get(limit.getAccnttype()).get("face_mode");
									
									EvtPolicyLimitBean policylimit = new EvtPolicyLimitBean();
									
									policylimit.setEnt_id(eventhead.getEnt_id());
									policylimit.setSeqno(UniqueID.getUniqueID());
									policylimit.setEvt_id(eid);
									policylimit.setPolicy_id(pid);
									policylimit.setLadder_id(0L);
									policylimit.setCorp_id(eventhead.getCorpid());
							        policylimit.setEvt_scd(StringUtils.isEmpty(eventhead.getTpid()) ? 0 : Long.parseLong(eventhead.getTpid()));
									policylimit.setBillid(eventhead.getBillno());
									policylimit.setLimit_mode("POLY");
									policylimit.setCop_type(limit.getAccnttype());
									
									if (limit.getOrderlimit() > 0) {
										policylimit.setCons_day_popcs(0);
										if ("2".equals(face_mode)) {
											policylimit.setMaxpopsl(limit.getOrderlimit());
										} else {
											policylimit.setMaxpopje(limit.getOrderlimit());
										}
									}
									if (limit.getCustdaylimit() > 0) {
										policylimit.setCons_day_popcs(0);
										if ("2".equals(face_mode)) {
											policylimit.setCons_day_popsl(limit.getCustdaylimit());
										} else {
											policylimit.setCons_day_popje(limit.getCustdaylimit());
										}
									}
									if (limit.getCusttotlimit() > 0) {
										policylimit.setCons_popcs(0);
										if ("2".equals(face_mode)) {
											policylimit.setCons_popsl(limit.getCusttotlimit());
										} else {
											policylimit.setCons_popje(limit.getCusttotlimit());
										}
									}
									if (limit.getTopicdaylimit() > 0) {
										policylimit.setDay_popcs(0);
										if ("2".equals(face_mode)) {
											policylimit.setDay_popsl(limit.getTopicdaylimit());
										} else {
											policylimit.setDay_popje(limit.getTopicdaylimit());
										}
									}
									if (limit.getTopictotlimit() > 0) {
										policylimit.setTot_popcs(0);
										if ("2".equals(face_mode)) {
											policylimit.setTot_popsl(limit.getTopictotlimit());
										} else {
											policylimit.setTot_popje(limit.getTopictotlimit());
										}
									}
									
									storage.insert(policylimit);
								}
							}
						}
					}//end for det
				}// end if pop_rule_detail
				
				// These branches form one else-if chain on the policy group, so at most one
				// default ladder or result is added. PROMOTION with popmode "1" gets a single
				// all-zero ladder with priority 0 only when the rule supplied no ladders.
				if ("PROMOTION".equalsIgnoreCase(evtpolicy.getPgroup()) && "1".equals(evtpolicy.getPopmode()) && !haveladder) {
					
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
				
				} 
				else if ("PAYGAIN".equalsIgnoreCase(evtpolicy.getPgroup())) {
					
					EvtResultCouponBean result = new EvtResultCouponBean();
					
					result.setEnt_id(eventhead.getEnt_id());
					result.setSeqno(UniqueID.getUniqueID());
					// Default results use ladder_id 0, so they apply to the whole policy rather
					// than to a ladder.
					result.setLadder_id(0L);
					result.setPolicy_id(pid);
					result.setEvt_id(eid);
					result.setCorp_id(eventhead.getCorpid());
			        result.setEvt_scd(StringUtils.isEmpty(eventhead.getTpid()) ? 0 : Long.parseLong(eventhead.getTpid()));
					result.setBillid(eventhead.getBillno());
					// ruleModuleId from the base class picks the module to test; 6001207 gives
					// result type "3", anything else "4".
					if ("6001207".equals(ruleModuleId(rule, eventrule))) {
						result.setResulttype("3");
					} else {
						result.setResulttype("4");
					}
					result.setPay_type(getPopDefineData(popdefine, "paytype"));
					result.setPay_code(getPopDefineData(popdefine, "paycode"));
					result.setPay_name(getPopDefineData(popdefine, "payname"));
					result.setCop_type(getPopDefineData(popdefine, "coptype"));
					
					storage.insert(result);
				
				} 
                // point gain without coupon types on the rule
                else if (("POINTGAINBASE".equalsIgnoreCase(evtpolicy.getPgroup()) ||
                        "POINTGAIN".equalsIgnoreCase(evtpolicy.getPgroup())) && (
                                rule == null || 
                                (rule.getPopruleaccnttypedet() == null || rule.getPopruleaccnttypedet().size() <= 0))) {
				    
					// Point results for a policy whose rule has no coupon types: POINTGAINBASE
					// uses calc mode "3", POINTGAIN uses "4" with the event's jfbs as cop_je. A
					// missing gain mode defaults to "2", and scope "0" and validity mode "4" are
					// fixed.
					EvtResultCouponBean result = new EvtResultCouponBean();
					
					result.setEnt_id(eventhead.getEnt_id());
					result.setSeqno(UniqueID.getUniqueID());
					result.setLadder_id(0L);
					result.setPolicy_id(pid);
					result.setEvt_id(eid);
					result.setCorp_id(eventhead.getCorpid());
			        result.setEvt_scd(StringUtils.isEmpty(eventhead.getTpid()) ? 0 : Long.parseLong(eventhead.getTpid()));
					result.setBillid(eventhead.getBillno());
					result.setResulttype("2");
					result.setPay_type(getPopDefineData(popdefine, "paytype"));
					result.setPay_code(getPopDefineData(popdefine, "paycode"));
					result.setPay_name(getPopDefineData(popdefine, "payname"));
					result.setCop_type(getPopDefineData(popdefine, "coptype"));
					if ("POINTGAINBASE".equalsIgnoreCase(evtpolicy.getPgroup())) {
						result.setCalc_mode("3");
					} else {
						result.setCalc_mode("4");
						result.setCop_je(eventhead.getJfbs());
					}
					result.setGain_time_type(eventhead.getGain_mode() == null ? "2" : eventhead.getGain_mode());
					result.setGain_use_scope("0");
					result.setValidity_mode("4");
					
					storage.insert(result);
				} 
				else if ("POINTEXCH".equalsIgnoreCase(evtpolicy.getPgroup())) {
					
				    eventhead.getPopeventdetail();
                    
					EvtResultCouponBean result = new EvtResultCouponBean();
					result.setEnt_id(eventhead.getEnt_id());
					result.setSeqno(UniqueID.getUniqueID());
					result.setLadder_id(0L);
					result.setPolicy_id(pid);
					result.setEvt_id(eid);
					result.setCorp_id(eventhead.getCorpid());
			        result.setEvt_scd(StringUtils.isEmpty(eventhead.getTpid()) ? 0 : Long.parseLong(eventhead.getTpid()));
					result.setBillid(eventhead.getBillno());
					result.setPay_type(getPopDefineData(popdefine, "paytype"));
					result.setPay_code(getPopDefineData(popdefine, "paycode"));
					result.setPay_name(getPopDefineData(popdefine, "payname"));
					result.setCop_type(getPopDefineData(popdefine, "coptype"));
					// Point exchange policies get one result of type "B" whose payment fields all
					// come from popdefine.
					result.setResulttype("B");
					
					storage.insert(result);
				} 
				else if ("PAYDISCOUNT".equalsIgnoreCase(evtpolicy.getPgroup()) && eventpay != null) {
					
					// Written only when the dimension's payment code matched an event payment
					// line. The order limit becomes maxje and maxfb is 1.
					EvtPolicyLadderBean ladder = new EvtPolicyLadderBean();
					
					ladder.setEnt_id(eventhead.getEnt_id());
					ladder.setPolicy_id(pid);
					ladder.setPri( 0 );
					ladder.setLid(ladder.getPri());
					ladder.setLname(eventpay.getPaycode() + "-" + eventpay.getPaycode_name() + " \u652f\u4ed8\u6298\u6263");
					ladder.setEvt_id(eid);
					ladder.setCorp_id(eventhead.getCorpid());
			        ladder.setEvt_scd(StringUtils.isEmpty(eventhead.getTpid()) ? 0 : Long.parseLong(eventhead.getTpid()));
					ladder.setBillid(eventhead.getBillno());
					ladder.setLevelje(0d);
					ladder.setCondje(0d);
					ladder.setMaxje(eventpay.getOrderlimit());
					ladder.setLevelminus(getPopDefineData(popdefine,"levelminus"));
					ladder.setMaxfb(1);
                    // An explicit payment price mode wins; otherwise the first positive of
                    // disprice, disrate, disamt selects "1", "2" or "3". popje takes the figure
                    // that fits the mode ("1"/"4" price, "2"/"5" rate, "3"/"6" amount). Example:
                    // disprice 0, disrate 0.8 gives prcmode "2" and popje 0.8. When none is
                    // positive, neither field is set.
                    String prcmode = null;
                    if (!StringUtils.isEmpty(eventpay.getPrcmode())) {
                    	prcmode = eventpay.getPrcmode();
                    } else if (eventpay.getDisprice() > 0) {
                        prcmode = "1";
                    } else if (eventpay.getDisrate() > 0) {
                        prcmode = "2";
                    } else if (eventpay.getDisamt() > 0) {
                        prcmode = "3";
                    }
                    if (!StringUtils.isEmpty(prcmode)) {
                        ladder.setPrcmode(prcmode); 
                        if ("1".equals(prcmode) || "4".equals(prcmode)) {
                            ladder.setPopje(eventpay.getDisprice());
                        } else if ("2".equals(prcmode) || "5".equals(prcmode)) {
                            ladder.setPopje(eventpay.getDisrate());
                        } else if ("3".equals(prcmode) || "6".equals(prcmode)) {
                            ladder.setPopje(eventpay.getDisamt());
                        }
                    }

					storage.insert(ladder);
					
					// Payment limits are amounts: the je fields get the limit, the sl fields 0,
					// and cop_type "%" applies them to the whole policy.
					if (eventpay.getCustdaylimit() > 0 || eventpay.getCusttotlimit() > 0 ||
							eventpay.getTopicdaylimit() > 0 || eventpay.getTopictotlimit() > 0) {
						
						havelimit = true;
						
						EvtPolicyLimitBean policylimit = new EvtPolicyLimitBean();
						
						policylimit.setEnt_id(eventhead.getEnt_id());
						policylimit.setSeqno(UniqueID.getUniqueID());
						policylimit.setEvt_id(eid);
						policylimit.setPolicy_id(pid);
						policylimit.setLadder_id(0L);
						policylimit.setCorp_id(eventhead.getCorpid());
				        policylimit.setEvt_scd(StringUtils.isEmpty(eventhead.getTpid()) ? 0 : Long.parseLong(eventhead.getTpid()));
						policylimit.setBillid(eventhead.getBillno());
						policylimit.setLimit_mode("POLY");
						policylimit.setCop_type("%");
						
						if (eventpay.getCustdaylimit() > 0) {
							policylimit.setCons_day_popcs(0);
							policylimit.setCons_day_popsl(0d);
							policylimit.setCons_day_popje(eventpay.getCustdaylimit());
						}
						if (eventpay.getCusttotlimit() > 0) {
							policylimit.setCons_popcs(0);
							policylimit.setCons_popsl(0d);
							policylimit.setCons_popje(eventpay.getCusttotlimit());
						}
						if (eventpay.getTopicdaylimit() > 0) {
							policylimit.setDay_popcs(0);
							policylimit.setDay_popsl(0d);
							policylimit.setDay_popje(eventpay.getTopicdaylimit());
						}
						if (eventpay.getTopictotlimit() > 0) {
							policylimit.setTot_popcs(0);
							policylimit.setTot_popsl(0d);
							policylimit.setTot_popje(eventpay.getTopictotlimit());
						}
						
						storage.insert(policylimit);
					}
				}
				
				// limits on the event details also count as policy limits
				if (!havelimit) {
               
					// Only the presence of a positive limit on any event detail matters here; the
					// limit rows themselves are written by convertItemScope.
					for (PopEventDetailBean det : eventhead.getPopeventdetail()) {

						if (det.getCustdaylimit() > 0 || det.getCusttotlimit() > 0 || 
								det.getTopicdaylimit() > 0 || det.getTopictotlimit() > 0) {
							havelimit = true;
							break;
						}
					}
                }                
                
				// A policy with limits gets cstr3 "Y" when the event has the market limit flag set
				// and "G" otherwise; without limits cstr3 keeps the event's flag set earlier.
				if (havelimit) {
					if ("Y".equalsIgnoreCase(eventhead.getIsmarketlimit())) {
						evtpolicy.setCstr3("Y");
					} else {
						evtpolicy.setCstr3("G");
					}
				}
				
                // The policy is inserted last because havelimit is only final after all ladders,
                // results and detail limits were checked.
                storage.insert(evtpolicy);

			}
		}

	}

	/**
	 * For every dimension × rule pair, writes one scope row per time slot, event detail and
	 * combination item, plus item or policy limits taken from the details. The policy_id put into
	 * evtids by convertEvtPolicy must be present, otherwise unboxing the missing value throws a
	 * NullPointerException.
	 */
	@SuppressWarnings("unchecked")
	@Override
	protected void convertItemScope(FStorageOperations storage, PopEventHeadBean eventhead, List<String> dimens, Map<String, Map<String, Long>> evtids) throws Exception {

		SimpleDateFormat datefmt = new SimpleDateFormat("yyyy-MM-dd");

		// Group code heads with their sorted details are cached by combination code for the whole
		// call, because several details, dimensions and rules can name the same code.
		Map<String, GroupCodeHeadBean> alreadygroupcode = new HashMap<String, GroupCodeHeadBean>();

	    List<PopEventRuleBean> rules = getEventRuleList(eventhead);
		
		List<PopEventDetailBean> details = eventhead.getPopeventdetail();

        // Keyed by "eid-pid"; a pair that was already written is skipped, as happens when two
        // rules resolve to the same rule number and so share ids.
        Map<String,Long> alreadyinsert = new HashMap<String,Long>();
        
		for (String dim : dimens) {
			for(PopEventRuleBean eventrule : rules) {

                String ruleno = "NOPOP".equalsIgnoreCase(eventrule.getPoprulebillno()) ? eventrule.getPoprulemoduleid() : eventrule.getPoprulebillno();
                String ekey = ruleno+"_"+dim;

				long eid = evtids.get(ekey).get("evt_id");
				long pid = evtids.get(ekey).get("policy_id");

                String skey = eid+"-"+pid;
                if (alreadyinsert.containsKey(skey)) {
                    continue; // scope already written for this event and policy
                }
                alreadyinsert.put(skey, eid);

				Map<String, Object>  popdefine = findPopDefine(mappopdefine, eventhead.getBillmoduleid(), eventrule.getPoprulemoduleid());

				PopEventPayBean eventpay = null;
				// Example: "X_%_Q1" gives item mode X, payment "%" and zkqno Q1; "X_%" leaves
				// zkqno empty, which disables the zkqno filter below.
				String[] ss = dim.split("_", -1);
				String dimitem = ss[0];
				String paycode = ss[1];
				String zkqno = ss.length > 2 ? ss[2] : "";
				if (!StringUtils.isEmpty(paycode) && !"%".equals(paycode)) {
					eventpay = findEventPay(eventhead.getPopeventpaydet(), paycode);
				}
				// Without date rows the event's own start and end time form a single slot, so
				// every detail gets at least one scope row per matching pair.
				List<PopEventDateBean> times = eventhead.getPopeventdatedet();
				if (times == null || times.size() <= 0) {
					times = new ArrayList<PopEventDateBean>();
					PopEventDateBean tm = new PopEventDateBean();
					tm.setPopstime(eventhead.getStime());
					tm.setPopetime(eventhead.getEtime());
					times.add(tm);
				}
				
				// itemgroup keeps counting across all time slots and details of one pair; each
				// detail and some combination rows below raise it.
				int itemgroup = 0;

				for(PopEventDateBean tm : times) {

					for(PopEventDetailBean eventdet : details) {

						// A null scope makes this only a test; details without a code mode are
						// left out completely.
						String codemode = getDetailCodeMode(eventdet, null, eventhead.getBillmoduleid());
						if (StringUtils.isEmpty(codemode)) {
							continue;
						}

                        // Only joining details are filtered: they must match the dimension's item
                        // mode and, when the dimension carries a zkqno, the detail's zkqno or
                        // combination code. Details marked "N" are written for every dimension.
                        if (!"N".equalsIgnoreCase(eventdet.getPopjoinmodel()) ) {
                            if (!dimitem.equalsIgnoreCase(getEventDimenMode(codemode))) {
                                continue;
                            }
                            if (!StringUtils.isEmpty(zkqno)) {
                                boolean match = false;
                                if (zkqno.equalsIgnoreCase(eventdet.getZkqno())) {
                                    match = true;
                                }
                                if (zkqno.equalsIgnoreCase(eventdet.getCombcode())) {
                                    match = true;
                                }
                                if (!match) {
                                    continue;
                                }
                            }
                        }

						// indexes into the group code details; -1 stands for a coupon number row
						List<Integer> combitems = new ArrayList<Integer>();
						itemgroup++;
						
						int combogroup = -1;

						int grouprow = 0;

						// A detail without a combination code yields [0], or [-1, 0] when it
						// carries a zkqno; here 0 only means "the detail itself".
						if (StringUtils.isEmpty(eventdet.getCombcode())) {
	                        if (!StringUtils.isEmpty(eventdet.getZkqno())) {
	                            combitems.add(-1);
	                        }
							combitems.add(0);
						}
						else {
							GroupCodeHeadBean grouphead = null;
							if (alreadygroupcode.containsKey(eventdet.getCombcode())) {
								grouphead = alreadygroupcode.get(eventdet.getCombcode());
							} else {
								
								// The group head is matched by enterprise, corporation and bill
								// number; an unknown code aborts the conversion with error 50000.
								Criteria criteria =  Criteria.where("ent_id").is(eventhead.getEnt_id()).and("corpid").is(eventhead.getCorpid()).and("billno").is(eventdet.getCombcode());		
                    			Query query = new Query(criteria);	
								grouphead = storage.selectOne(query,GroupCodeHeadBean.class);
								if (grouphead == null) {
									throw new ServiceException("50000", "[{0}]\u7ec4\u5408\u7801\u65e0\u6548!", new Object[] { eventdet.getCombcode() });
								}

								criteria =  Criteria.where("ent_id").is(grouphead.getEnt_id()).and("billno").is(grouphead.getBillno());
                                query = new Query(criteria);
								// Group details are sorted by groupno so equal groups are adjacent
								// for the counting below.
								query.with(new Sort("groupno"));
                                grouphead.setGroupcodedetail(storage.select(query,GroupCodeDetailBean.class));

                                alreadygroupcode.put(eventdet.getCombcode(),grouphead);
							}

							List<GroupCodeDetailBean> grouplist = grouphead.getGroupcodedetail();
                            
							// A zkqno row always comes first in the combination list.
							if (!StringUtils.isEmpty(eventdet.getZkqno())) {
							    combitems.add(-1);
							}

							for (int i = 0; grouplist != null && i < grouplist.size(); i++) {
                                
							    // In an OR group with a zkqno, another zkqno row goes before each
							    // new groupno. Example: groupnos 1, 1, 2 give combitems [-1, 0, 1,
							    // -1, 2].
							    if (!StringUtils.isEmpty(eventdet.getZkqno()) && "OR".equalsIgnoreCase(grouphead.getGrouprelation())) {
                                    if (combogroup >= 0 && grouplist.get(i).getGroupno() != combogroup) {
                                        combitems.add(-1);
									}
									combogroup = grouplist.get(i).getGroupno();
								}
								combitems.add(i);
							}
							
							// Reset so the row loop below starts counting groups from scratch.
							combogroup = -1;
						}

                        // Tracks the last limit key written for this detail so one policy-wide
                        // limit is not repeated for every combination row.
                        String lastlimitkey = null;

						for (Integer index : combitems) {

							EvtScopeItemBean itemscope = new EvtScopeItemBean();

							itemscope.setEnt_id(eventhead.getEnt_id());
							itemscope.setSeqno(UniqueID.getUniqueID());
                            itemscope.setEvt_id(eid);
							itemscope.setPolicy_id(pid);
							itemscope.setCorp_id(eventhead.getCorpid());
					        itemscope.setEvt_scd(StringUtils.isEmpty(eventhead.getTpid()) ? 0 : Long.parseLong(eventhead.getTpid()));
							itemscope.setBillid(eventhead.getBillno());
							itemscope.setPolicy_type(getPopDefineData(popdefine,"typeid"));
							itemscope.setPolicy_group(getPopDefineData(popdefine,"typegroup"));
							
							// For event type 90270 every scope row gets org code "Y" and, further
							// below, a '1' at the fourth code-mode position.
							if ("90270".equals(getPopDefineData(popdefine,"etype"))) {
								itemscope.setOrg_code("Y");
							}
							
							PopEventDetailBean det = null;
							// A zkqno row copies the detail but replaces all goods data with the
							// zkqno as goods id and set model "1", with no condition and unit
							// "YHM".
							if (index < 0) {
								// coupon number row
							    det = eventdet.clone();
								det.setPopsetmodel("1");
								det.setGbid(eventdet.getZkqno());
								det.setGbbarcode(null);
								det.setGbname(null);
								det.setCatcode(null);
								det.setCatcode_name(null);
								det.setPpcode(null);
								det.setPpcode_name(null);
								det.setMfid(null);
								det.setMfid_name(null);
								det.setShopid(null);
								det.setShopid_name(null);
								det.setSupid(null);
								det.setSupid_name(null);
								det.setCombcode(null);
								det.setCombcode_name(null);
								if (StringUtils.isEmpty(eventdet.getCombcode())) {
									itemscope.setRelation("0");
									itemscope.setItemgroup(itemgroup);
									grouprow++;
									itemscope.setGrouprow(grouprow);
								} else {
									GroupCodeHeadBean grouphead = alreadygroupcode.get(eventdet.getCombcode());
									// In an OR group, or without a group, the zkqno row joins the
									// current item group; in any other group it gets its own item
									// group with row 1, and the post-increment moves the group
									// rows to the next number. Example: itemgroup 3 gives the
									// zkqno row 3 and the group rows 4.
									if ("OR".equalsIgnoreCase(grouphead.getGrouprelation()) ) {
										itemscope.setRelation("0");
										itemscope.setItemgroup(itemgroup);
										grouprow++;
										itemscope.setGrouprow(grouprow);
									} else {
										itemscope.setRelation(eventdet.getCombcode());
										itemscope.setItemgroup(itemgroup++);
										itemscope.setGrouprow(1);	
									}
								}
                                itemscope.setUnit_code("YHM");
								itemscope.setCondmode("0");
								itemscope.setCondsl(0d);
								itemscope.setCondje(0d);
							} else if (StringUtils.isEmpty(eventdet.getCombcode())) {
								// The detail itself is used unchanged; rows are numbered only when
								// a zkqno row precedes it, and then the goods row needs a quantity
								// of 1.
								det = eventdet;
								itemscope.setRelation("0");
								itemscope.setItemgroup(itemgroup);
								if (combitems.size() > 1) {
									grouprow++;
									itemscope.setGrouprow(grouprow);
								} else {
                                    itemscope.setGrouprow(0);
								}
                                if (!StringUtils.isEmpty(eventdet.getZkqno())) {
                                    itemscope.setCondmode("1");
                                    itemscope.setCondsl(1d);
                                    itemscope.setCondje(0d); 
                                } else {
                                    itemscope.setCondmode("0");
                                    itemscope.setCondsl(0d);
                                    itemscope.setCondje(0d);
                                }
							} else {
								GroupCodeHeadBean grouphead = alreadygroupcode.get(eventdet.getCombcode());
								// index is a position in the cached group detail list, which was
								// read in groupno order.
								GroupCodeDetailBean groupdet = grouphead.getGroupcodedetail().get(index);
								// copy the event detail and take the goods from the group code detail
                                det = eventdet.clone();
                                det.setPopsetmodel(groupdet.getGroupsetmodel());
                                det.setGbid(groupdet.getGbid());
                                det.setGbbarcode(groupdet.getGbbarcode());
                                det.setGbname(groupdet.getGbname());
                                det.setCatcode(groupdet.getCatcode());
                                det.setCatcode_name(groupdet.getCatcode_name());
                                det.setPpcode(groupdet.getPpcode());
                                det.setPpcode_name(groupdet.getPpcode_name());
                                det.setMfid(groupdet.getMfid());
                                det.setMfid_name(groupdet.getMfid_name());
                                det.setShopid(groupdet.getShopid());
                                det.setShopid_name(groupdet.getShopid_name());
                                det.setSupid(null);
                                det.setSupid_name(null);
                                det.setCombcode(null);
                                det.setCombcode_name(null);

                                // Set model "6" from the group becomes "7", and "1" also takes the
                                // group's unit code when one is set; other models are copied as
                                // they are.
                                if(groupdet.getGroupsetmodel().equals("6")) {
									det.setPopsetmodel("7");
								}else if(groupdet.getGroupsetmodel().equals("1")) {
									det.setPopsetmodel("1");									
									if (!StringUtils.isEmpty(groupdet.getUnitcode())) {
										det.setUnitcode(groupdet.getUnitcode());
									}	
								}else {
									det.setPopsetmodel(groupdet.getGroupsetmodel());
								}
								
								// a new groupno starts a new item group
								if (combogroup >= 0 && groupdet.getGroupno() != combogroup) {
									// Non-zkqno rows of a new groupno move to the next item group.
									// Example: groupnos 1, 1, 2 starting at itemgroup 5 give
									// (group, row) (5,1), (5,2), (6,1).
									itemgroup++;
									grouprow = 0;
								}
								combogroup = groupdet.getGroupno();

								// OR groups take the condition from the row fields, other groups
								// take it from the group fields and use the combination code as
								// relation. "J" sets an amount and "S" a quantity, each switching
								// condmode to the dictionary value only when above 0; any other
								// mode requires a quantity of 1 with condmode "1".
								if ("OR".equalsIgnoreCase(grouphead.getGrouprelation()) ) {
									itemscope.setRelation("0");
									itemscope.setItemgroup(itemgroup);
									grouprow++;
									itemscope.setGrouprow(grouprow);
									itemscope.setCondmode("0");
									String condmode = findDictDataValue(lstdictdata, "rulecondtype", groupdet.getRowmode());
									if ("J".equalsIgnoreCase(groupdet.getRowmode())) {
										itemscope.setCondje(groupdet.getRowamt());
										if (itemscope.getCondje() > 0) {
											itemscope.setCondmode(condmode);
										}
									} else if ("S".equalsIgnoreCase(groupdet.getRowmode())) {
										itemscope.setCondsl(groupdet.getRownums());
										if (itemscope.getCondsl() > 0) {
											itemscope.setCondmode(condmode);
										}
									} else {
										itemscope.setCondmode("1");
										itemscope.setCondsl(1d);
									}
								} else {
									itemscope.setRelation(eventdet.getCombcode());
									itemscope.setItemgroup(itemgroup);
									grouprow++;
									itemscope.setGrouprow(grouprow);
									itemscope.setCondmode("0");
									String condmode = findDictDataValue(lstdictdata, "rulecondtype", groupdet.getGroupmode());
									if ("J".equalsIgnoreCase(groupdet.getGroupmode())) {
										itemscope.setCondje(groupdet.getGroupamt());
										if (itemscope.getCondje() > 0 ) {
											itemscope.setCondmode(condmode);
										}
									} else if ("S".equalsIgnoreCase(groupdet.getGroupmode())) {
										itemscope.setCondsl(groupdet.getGroupnum());
										if (itemscope.getCondsl() > 0) {
											itemscope.setCondmode(condmode);
										}
									} else {
										itemscope.setCondmode("1");
										itemscope.setCondsl(1d);
									}
								}
							}

							// The real code mode is computed on the final row, which also fills
							// the scope's code fields; an empty result skips the row and its
							// limit.
							codemode = getDetailCodeMode(det, itemscope, eventhead.getBillmoduleid());
							if (StringUtils.isEmpty(codemode)) {
								continue;
							}
							if ("90270".equals(getPopDefineData(popdefine,"etype"))) {
								StringBuffer buffer = new StringBuffer(codemode);
								// The code mode must have at least four characters here, or
								// setCharAt throws StringIndexOutOfBoundsException.
								buffer.setCharAt(3, '1');
								itemscope.setCodemode(buffer.toString());
							} else {
								itemscope.setCodemode(codemode);
							}
							itemscope.setJoinmode("N".equalsIgnoreCase(det.getPopjoinmodel()) ? "N" : "Y");
							// An excluded row may take a different join mode from the "nojoin"
							// value of the matching popextend entry; an empty value keeps "N".
							if ("N".equalsIgnoreCase(itemscope.getJoinmode()) && mappopextend != null) {
								Map<String,Object> def = findPopExtend(mappopextend, eventhead.getBillmoduleid(), null, eventhead.getCorpid());
								if (def != null) {
									String joinmode = getPopDefineData(def, "nojoin");
									if (!StringUtils.isEmpty(joinmode)) {
										itemscope.setJoinmode(joinmode);
									}
								}
							}
							itemscope.setCstr2(createDimenKey(codemode, itemscope));
							// Start and end date come from the event head and are the same for
							// every time slot.
							itemscope.setSta_date(datefmt.format(eventhead.getSdate()));
							itemscope.setEnd_date(datefmt.format(eventhead.getEdate()));
							itemscope.setSta_time(tm.getPopstime());
							// Missing slot times widen to the whole day.
							if (StringUtils.isEmpty(itemscope.getSta_time())) {
								itemscope.setSta_time("00:00");
							}
							itemscope.setEnd_time(tm.getPopetime());
							if (StringUtils.isEmpty(itemscope.getEnd_time())) {
								itemscope.setEnd_time("23:59");
							}
							
							// weekdays as a comma list, 0 = Sunday; all days become "%"
							if ("Y".equalsIgnoreCase(tm.getPopall())) {
								itemscope.setWeeklist("%");
							} else {
								// Example: Sunday, Monday and Saturday give "0,1,6"; no day gives
								// an empty list, and all seven give "%".
								StringBuffer sb = new StringBuffer();
								if ("Y".equalsIgnoreCase(tm.getPopsun())) {
									sb.append("0,");
								}
								if ("Y".equalsIgnoreCase(tm.getPopmon())) {
									sb.append("1,");
								}
								if ("Y".equalsIgnoreCase(tm.getPoptue())) {
									sb.append("2,");
								}
								if ("Y".equalsIgnoreCase(tm.getPopwed())) {
									sb.append("3,");
								}
								if ("Y".equalsIgnoreCase(tm.getPopthu())) {
									sb.append("4,");
								}
								if ("Y".equalsIgnoreCase(tm.getPopfri())) {
									sb.append("5,");
								}
								if ("Y".equalsIgnoreCase(tm.getPopsat())) {
									sb.append("6,");
								}
								if (sb.length() > 0) {
									sb.setLength(sb.length() - 1);
								}
								if ("0,1,2,3,4,5,6".equals(sb.toString())) {
									itemscope.setWeeklist("%");
								} else {
									itemscope.setWeeklist(sb.toString());
								}
							}
							// An event value other than empty or "Y" is copied as it is, for
							// example "N"; empty and "Y" both become "Y".
							if (!StringUtils.isEmpty(eventhead.getIsvipzk()) && !"Y".equalsIgnoreCase(eventhead.getIsvipzk())) {
								itemscope.setPoszsz(eventhead.getIsvipzk());
							} else {
								itemscope.setPoszsz("Y");
							}
									
							itemscope.setPopmax(det.getOrderlimit());
							itemscope.setLevelzkl(det.getPopmaxzk());
							// Without any discount data the price mode stays "4". For module
							// 6002206 a detail without combination code adds 3 to its explicit
							// mode, so "1" becomes "4", and a non-numeric mode throws
							// NumberFormatException. Otherwise the first positive of price, rate,
							// amount, jfrate and jfmultiple picks "4", "5" or "6".
							String prcmode = "4";
							if (!StringUtils.isEmpty(det.getPrcmode())) {
							    if ("6002206".equalsIgnoreCase(eventhead.getBillmoduleid()) && StringUtils.isEmpty(eventdet.getCombcode())) {
	                                prcmode = String.valueOf(  Integer.parseInt(det.getPrcmode()) + 3);
							    } else {
	                                prcmode = det.getPrcmode();
							    }
							} else if (det.getDisprice() > 0) {
	                            prcmode = "4";
	                        } else if (det.getDisrate() > 0) {
	                            prcmode = "5";
	                        } else if (det.getDisamt() > 0) {
	                            prcmode = "6";
	                        } else if (det.getJfrate() > 0) {
	                        	// jfrate or jfmultiple is copied into disrate so poplsj below
	                        	// reads it as a rate. Example: jfmultiple 2 gives prcmode "5" and
	                        	// poplsj 2. For a detail without combination code det is the
	                        	// event's own detail object, so the copy stays on it for later
	                        	// slots and dimensions.
	                        	det.setDisrate(det.getJfrate());
	                            prcmode = "5";
	                        } else if (det.getJfmultiple() > 0) {
	                        	det.setDisrate(det.getJfmultiple());
	                            prcmode = "5";
	                        }
	                        if (!StringUtils.isEmpty(prcmode)) {
	                            itemscope.setPrcmode(prcmode); 
	                            // Same value choice as for payment discounts: "1"/"4" take the
	                            // price, "2"/"5" the rate, "3"/"6" the amount.
	                            if ("1".equals(prcmode) || "4".equals(prcmode)) {
	                                itemscope.setPoplsj(det.getDisprice());
	                            } else if ("2".equals(prcmode) || "5".equals(prcmode)) {
	                                itemscope.setPoplsj(det.getDisrate());
	                            } else if ("3".equals(prcmode) || "6".equals(prcmode)) {
	                                itemscope.setPoplsj(det.getDisamt());
	                            }
	                        }
							itemscope.setPophyj(det.getDkjf());
							itemscope.setPoppfj(det.getAccnt_cost());
							itemscope.setPoplsjzkfd(det.getPopzkfd());
							itemscope.setPophyjzkfd(det.getPophqfd());
							itemscope.setPoplsjfdff(det.getPoprestoretype());
							
							// Example: popzkfd 0.5 and supzkfd "0.3" give
							// "popzkfd:0.5,supzkfd:0.3"; an empty supzkfd leaves only the first
							// part.
							itemscope.setPopmemo("popzkfd:" + det.getPopzkfd() + (!StringUtils.isEmpty(det.getSupzkfd()) ? ",supzkfd:" + det.getSupzkfd() : ""));

							// any cancelled part marks the scope item as cancelled
	                        if ("Y".equalsIgnoreCase(eventdet.getCancelflag())) {
	                            itemscope.setNsta(2022L);
	                        }
	                        if ("Y".equalsIgnoreCase(tm.getCancelflag())) {
	                            itemscope.setNsta(2022L);
	                        }
	                        if ("Y".equalsIgnoreCase(eventrule.getCancelflag())) {
	                            itemscope.setNsta(2022L);
	                        }
	                        if (eventpay != null && "Y".equalsIgnoreCase(eventpay.getCancelflag())) {
	                            itemscope.setNsta(2022L);
	                        }
	    					
							storage.insert(itemscope);

							// Detail limits are quantities written after the scope row; only the
							// sl fields get the positive limit, the je fields 0.
							if (det.getCustdaylimit() > 0 || det.getCusttotlimit() > 0 || 
									det.getTopicdaylimit() > 0 || det.getTopictotlimit() > 0) {
								
								String limitmode = "POLY";
								String limitkey = null;
								// Details with a zkqno or combination code share one policy-wide
								// limit with key "%", so lastlimitkey writes it once for all their
								// rows; lastlimitkey restarts with each detail, so every time slot
								// writes it again.
								if (!StringUtils.isEmpty(eventdet.getZkqno())) {
								    limitkey = "%";
								} else if (!StringUtils.isEmpty(eventdet.getCombcode())) {
									limitkey = "%";
								} else {
									// single goods: limit per scope item
								    limitmode = "ITEM";
								    // A single goods row is limited per scope row, keyed by the
								    // seqno just inserted, so each such row gets its own ITEM
								    // limit.
								    limitkey = String.valueOf(itemscope.getSeqno());
								}
								
								// write each limit key only once in a row
								if (lastlimitkey == null || !lastlimitkey.equalsIgnoreCase(limitkey)) {
									
									lastlimitkey = limitkey; 
									
									EvtPolicyLimitBean policylimit = new EvtPolicyLimitBean();
									
									policylimit.setEnt_id(eventhead.getEnt_id());
									policylimit.setSeqno(UniqueID.getUniqueID());
									policylimit.setEvt_id(eid);
									policylimit.setPolicy_id(pid);
									policylimit.setLadder_id(0L);
									policylimit.setCorp_id(eventhead.getCorpid());
							        policylimit.setEvt_scd(StringUtils.isEmpty(eventhead.getTpid()) ? 0 : Long.parseLong(eventhead.getTpid()));
									policylimit.setBillid(eventhead.getBillno());
									policylimit.setLimit_mode(limitmode);
			                        policylimit.setCop_type( limitkey );

			                        if (det.getCustdaylimit() > 0) {
										policylimit.setCons_day_popcs(0);
										policylimit.setCons_day_popsl(det.getCustdaylimit());
										policylimit.setCons_day_popje(0.0);
									}
									if (det.getCusttotlimit() > 0) {
										policylimit.setCons_popcs(0);
										policylimit.setCons_popsl(det.getCusttotlimit());
										policylimit.setCons_popje(0.0);
									}
									if (det.getTopicdaylimit() > 0) {
										policylimit.setDay_popcs(0);
										policylimit.setDay_popsl(det.getTopicdaylimit());
										policylimit.setDay_popje(0.0);
									}
									if (det.getTopictotlimit() > 0) {
										policylimit.setTot_popcs(0);
										policylimit.setTot_popsl(det.getTopictotlimit());
										policylimit.setTot_popje(0.0);
									}
										
									storage.insert(policylimit);
								}
							}
						}
					}
				}
			}
		}
	}
}
