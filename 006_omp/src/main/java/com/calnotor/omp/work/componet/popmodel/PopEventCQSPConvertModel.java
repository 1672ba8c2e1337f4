/*
 * Converts a promotion event bill (a PopEventHeadBean with its rules, goods details, payment lines
 * and time slots) into runtime records written through FStorageOperations: policies, ladders, gift
 * and coupon results, limits and item scopes. getDetailCodeMode turns one goods detail into a
 * dimension mask and, when it is given an EvtScopeItemBean, copies the matching codes into it;
 * both converters reuse it, for gifts and for scope rows. convertEvtPolicy walks every dimension
 * and rule, works out or generates a policy id, and writes that id back into the shared evtids map
 * under "policy_id". convertItemScope reads that id from the same map, so for the same dimensions
 * it must run after convertEvtPolicy. Keys into evtids are the rule number (or the module id for
 * NOPOP rules) joined to the dimension string with an underscore.
 */
package com.calnotor.omp.work.componet.popmodel;

import com.alibaba.fastjson.JSONObject;
import com.calnotor.ocp.common.exception.ServiceException;
import com.calnotor.ocp.common.util.PrecisionUtils;
import com.calnotor.ocp.common.util.UniqueID;
import com.calnotor.ocp.common.util.Utils;
import com.calnotor.omd.storage.FStorageOperations;
import com.calnotor.omp.work.componet.ManaparaServiceImpl;
import com.calnotor.omp.work.entity.common.GroupCodeDetailBean;
import com.calnotor.omp.work.entity.common.GroupCodeHeadBean;
import com.calnotor.omp.work.entity.dict.ManaparaBean;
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
 * Spring component registered as omp.work.popmodelcqsp. It overrides three hooks of
 * PopEventConvertModel and uses the inherited fields mappopdefine, lstdictdata, dictdetailUnif and
 * mappopextend.
 */
@Component("omp.work.popmodelcqsp")
public class PopEventCQSPConvertModel extends PopEventConvertModel{
	
	/**
	 * 生成商品维度码，格式如下：
	 *    0000000000
	 * 组合码返回 COMBO，没有任何维度时返回 null
	 * @param det
	 * @param itemscope
	 * @param moduleid
	 * @return
	 */
	@Override
	public String getDetailCodeMode(PopEventDetailBean det,EvtScopeItemBean itemscope,String moduleid) {
		// A detail with a combination code returns COMBO before any itemscope field is filled, so
		// callers must expand combos row by row; convertItemScope clears combcode on its per-row
		// clones before calling back in here.
		if (!StringUtils.isEmpty(det.getCombcode())) return "COMBO";
		
		// Mask positions set below: 0 is the split code (tag_code5), 1 is ptcode/tag_code4, 2 is
		// tag_code3, 4 is the supplier (tag_code1), 5 is category, 6 is brand, 7 is mfid
		// (gz_code), 8 is shopid (counter_code) and 9 is the goods code. Position 3 is not set
		// anywhere in this method.
		StringBuffer codemode = new StringBuffer("0000000000");

		// Taken when popsetmodel is non-empty and is neither 1 nor 7, so the detail is matched by
		// whichever classification fields it carries; model 6 instead yields the one-character
		// mask "0".
		if (!"1".equalsIgnoreCase(det.getPopsetmodel()) && !"7".equalsIgnoreCase(det.getPopsetmodel()) && !StringUtils.isEmpty(det.getPopsetmodel())) {
			if (det.getPopsetmodel().equalsIgnoreCase("6")) {
				codemode = new StringBuffer("0");
			} else {
				// Each non-empty dimension sets its own bit. For example, model 2 with gbid G1 and
				// ppcode B1 sets positions 9 and 6, giving 0000001001, and the position-2 step
				// after the branches turns that into 0010001001.
				if (!StringUtils.isEmpty(det.getPtcode())) {
					if (itemscope != null) {
						itemscope.setTag_code4(det.getPtcode());
					}
					codemode.setCharAt(1,'1');
				}
				if (!StringUtils.isEmpty(det.getGbid())) {
					if (itemscope != null) {
						itemscope.setGoods_code(det.getGbid()); 
					}
					codemode.setCharAt(9,'1');	
				}
				if (!StringUtils.isEmpty(det.getShopid())) {
					if (itemscope != null) {
						itemscope.setCounter_code(det.getShopid());
					}
					codemode.setCharAt(8,'1');
				}
				// A market id only fills org_code, and only when isdefinemarket accepts it; it
				// never adds a mask bit.
				if (!StringUtils.isEmpty(det.getMktid()) && isdefinemarket(det.getMktid())){
					if (itemscope != null) {
						itemscope.setOrg_code(det.getMktid());
					}
				}
				if (!StringUtils.isEmpty(det.getMfid())) {
					if (itemscope != null) {
						itemscope.setGz_code(det.getMfid());
					}
					// A wildcard counter group (% or ALL) still fills gz_code but leaves position
					// 7 at 0, so it does not narrow the match.
					if (!det.getMfid().equalsIgnoreCase("%") && !det.getMfid().equalsIgnoreCase("ALL")) codemode.setCharAt(7,'1');
				}
				if (!StringUtils.isEmpty(det.getPpcode())) {
					if (itemscope != null) {
						itemscope.setBrand_code(det.getPpcode());
					}
					codemode.setCharAt(6,'1');
				}
				if (!StringUtils.isEmpty(det.getCatcode())) {
					if (itemscope != null) {
						itemscope.setCate_code(det.getCatcode());
					}
					codemode.setCharAt(5,'1');
				}
				if (!StringUtils.isEmpty(det.getSupid())) {
					if (itemscope != null) {
						itemscope.setTag_code1(det.getSupid());
					}
					codemode.setCharAt(4,'1');
				}
				// The barcode is copied as tag_code5 only; in this branch it adds no bit.
				if (!StringUtils.isEmpty(det.getGbbarcode())){
					if (itemscope != null) {
						itemscope.setTag_code5(det.getGbbarcode());
					}
				}
			}
		} else if (!"%".equalsIgnoreCase(det.getGbid()) && !"ALL".equalsIgnoreCase(det.getGbid()) && !"%".equalsIgnoreCase(det.getGbbarcode()) && !"ALL".equalsIgnoreCase(det.getGbbarcode())
				|| !"%".equalsIgnoreCase(det.getMktid()) && !"ALL".equalsIgnoreCase(det.getMktid())) {
			//商品是必填项
			String code = det.getGbid();
			// The goods code falls back to the barcode. If both are empty the goods block is
			// skipped, and only the market, supplier, ptcode and unit steps further down apply.
			if (StringUtils.isEmpty(code)) code = det.getGbbarcode();
			if (!StringUtils.isEmpty(code)) {
				if (itemscope != null) {
					itemscope.setGoods_code(code);
					itemscope.setTag_code5(det.getGbbarcode());
					itemscope.setCounter_code(det.getShopid());
					if (isdefinemarket(det.getMktid()))itemscope.setOrg_code(det.getMktid());
					itemscope.setBrand_code(det.getPpcode());
					itemscope.setCate_code(det.getCatcode());
					itemscope.setTag_code4(det.getPtcode());
					// For goodstype S the goods code is also written as unit_code.
					if ("S".equalsIgnoreCase(det.getGoodstype())) itemscope.setUnit_code(code); 
				}
				// A wildcard goods code fills the scope fields above but sets no bit.
				if (!code.equalsIgnoreCase("%") && !code.equalsIgnoreCase("ALL")) {
					String dimvalue = "";
					String dimindex = "";
					// dictdetailUnif maps goodstype to a "letter,index" pair. The letter chooses
					// whether gbid (G) or gbbarcode (B) supplies the value, falling back to code
					// when that field is empty. The index is 1-based, so index n sets mask
					// position n-1.
					if (!StringUtils.isEmpty(det.getGoodstype()) && !StringUtils.isEmpty(dictdetailUnif.get(det.getGoodstype()))) {
						String unifvalue = dictdetailUnif.get(det.getGoodstype());
						String su[] = unifvalue.split(",");
						// A mapping with fewer than two comma parts leaves dimvalue and dimindex
						// empty, so the default bit in the else branch below is used.
						if (su.length >= 2) {
							//拆分件项  G,1 goodstype为G，并且编码为1（商品编码）  B,1 goodstype为B，并且编码为1（商品条码）
							if (su[0].equals("G")) {
								dimvalue = StringUtils.isEmpty(det.getGbid()) ? code : det.getGbid();
							} else if (su[0].equals("B")) {
								dimvalue = StringUtils.isEmpty(det.getGbbarcode()) ? code : det.getGbbarcode();
							}
							dimindex = su[1];
						}
					}
					// Example: goodstype B mapped to B,1 with barcode 6901 puts 6901 in tag_code5
					// and sets position 0. Index 4 sets no bit at all and only feeds org_code when
					// isdefinemarket accepts the value.
					if (!dimvalue.equals("") && !dimindex.equals("")) {
						if (dimindex.equals("1")) {
							if (itemscope != null) {
								itemscope.setTag_code5(dimvalue);
							}
							codemode.setCharAt(0,'1');
						} else if (dimindex.equals("2")) {
							if (itemscope != null) {
								itemscope.setTag_code4(dimvalue);
							}
							codemode.setCharAt(1,'1');
						} else if (dimindex.equals("3")) {
							if (itemscope != null) {
								itemscope.setTag_code3(dimvalue);
							}
							codemode.setCharAt(2,'1');
						} else if (dimindex.equals("4")) {
							if (isdefinemarket(dimvalue) && itemscope != null) {
								itemscope.setOrg_code(dimvalue);
							}
						} else if (dimindex.equals("5")) {
							if (itemscope != null) {
								itemscope.setTag_code1(dimvalue);
							}
							codemode.setCharAt(4,'1');
						} else if (dimindex.equals("6")) {
							if (itemscope != null) {
								itemscope.setCate_code(dimvalue);
							}
							codemode.setCharAt(5,'1');
						} else if (dimindex.equals("7")) {
							if (itemscope != null) {
								itemscope.setBrand_code(dimvalue);
							}
							codemode.setCharAt(6,'1');
						} else if (dimindex.equals("8")) {
							if (itemscope != null) {
								itemscope.setGz_code(dimvalue);
							}
							codemode.setCharAt(7,'1');
						} else if (dimindex.equals("9")) {
							if (itemscope != null) {
								itemscope.setCounter_code(dimvalue);
							}
							codemode.setCharAt(8,'1');
						} else if (dimindex.equals("10")) {
							if (itemscope != null) {
								itemscope.setGoods_code(dimvalue);
							}
							codemode.setCharAt(9,'1');
						}
					} else {
						// With no usable split mapping, model 7 marks position 0 and every other
						// model marks the goods-code position 9.
						if("7".equals(det.getPopsetmodel())) {
							codemode.setCharAt(0,'1');
						} else {
							//没有其他维度限定时，默认按商品编码
							codemode.setCharAt(9,'1');
						}
					}
				}
			}
			// Market, supplier and ptcode are applied after the goods block, so they add to its
			// bit. For example, a goods line that also has a supplier sets both positions 9 and 4.
			if (!StringUtils.isEmpty(det.getMktid()) && isdefinemarket(det.getMktid())) {
				if (itemscope != null) {
					itemscope.setOrg_code(det.getMktid());
				}
			}
			// Supplier is skipped entirely when the caller's moduleid is 6002203. A wildcard
			// supplier still fills tag_code1 but adds no bit.
			if (!StringUtils.isEmpty(det.getSupid())  && !moduleid.equals("6002203")) {
				if (itemscope != null) {
					itemscope.setTag_code1(det.getSupid());
				}
				if (!det.getSupid().equalsIgnoreCase("%") && !det.getSupid().equalsIgnoreCase("ALL")) codemode.setCharAt(4,'1');
			}
			if (!StringUtils.isEmpty(det.getPtcode())) {
				// In this branch a non-wildcard ptcode sets position 2, not position 1, and copies
				// no tag.
				if (!det.getPtcode().equalsIgnoreCase("%") && !det.getPtcode().equalsIgnoreCase("ALL")) codemode.setCharAt(2,'1');
			}
			// unit_code comes from the detail only for model 1 lines whose popjoinmodel is Y; a
			// null popjoinmodel counts as N.
			if ("1".equalsIgnoreCase(det.getPopsetmodel()) && !StringUtils.isEmpty(det.getUnitcode())) {
				if (Utils.nvl(det.getPopjoinmodel(),"N").equalsIgnoreCase("Y") && !StringUtils.isEmpty(itemscope)) itemscope.setUnit_code(det.getUnitcode());
			}
		} else {
			//全场
			if (itemscope != null) {
				// Whole-store scope: goods_code becomes % and the mask collapses to the single
				// character "0".
				itemscope.setGoods_code("%");
			}
			codemode = new StringBuffer("0");
		}
		
		// Every ten-character mask gets position 2 set here. The one-character "0" masks from
		// model 6 and from the whole-store case pass through unchanged.
		if (codemode.length() > 2) codemode.setCharAt(2,'1');
		
		//按参数CG设置tag_code3
		if (itemscope != null) {
			// Runs last, so it replaces any tag_code3 set above. If there is no CG parameter the
			// value is "", if the parameter value is empty the detail's goodstype is used, and
			// otherwise the parameter value is used. convertItemScope later splits a
			// comma-separated tag_code3 into one scope row per value.
			ManaparaServiceImpl manaparasrv = new ManaparaServiceImpl();
			ManaparaBean manapara = manaparasrv.fgetmanapara("CG", det.getEnt_id());
			itemscope.setTag_code3(StringUtils.isEmpty(manapara) ? "" : (StringUtils.isEmpty(
					manapara.getMpvalue()) ? det.getGoodstype() : manapara.getMpvalue()));
		}
		if ("0000000000".equalsIgnoreCase(codemode.toString())) return null;
		return codemode.toString();
	}

	/**
	 * Writes one EvtPolicyBean for each (dimension, rule) pair, together with its ladders, gift
	 * results, coupon results and limits. The evt_id for each pair must already be in evtids under
	 * ruleno_dim. Child rows are inserted while the policy is being built, and the policy row is
	 * inserted last, once havelimit is settled.
	 */
	@Override
	protected void convertEvtPolicy(FStorageOperations storage,PopEventHeadBean eventhead,List<String> dimens,Map<String,Map<String,Long>> evtids) throws Exception {
		List<PopEventRuleBean> rules = getEventRuleList(eventhead);
		
		// Formats coupon validity dates as yyyy-MM-dd; the formatter is local to this call.
		SimpleDateFormat datefmt = new SimpleDateFormat("yyyy-MM-dd");
		
		// Topic coupon settings are loaded only the first time a rule has coupon types, then
		// reused for every later dimension and rule in this call.
		List<TopicAccntBean> topicaccntlst = null;
		
		// Remembers the policy ids generated for EVT and NOPOP rules per key, so a repeated key
		// reuses its id instead of drawing a new UniqueID.
		Map<String,Long> alreadyinsert = new HashMap<>();
		
		for (String dim : dimens) {
			for (PopEventRuleBean eventrule : rules) {
				long eid = 0;
				long pid = 0;
				
				// NOPOP rules are keyed by their module id rather than their bill number, matching
				// how the evtids keys are built.
				String ruleno = "NOPOP".equalsIgnoreCase(eventrule.getPoprulebillno()) ? eventrule.getPoprulemoduleid() : eventrule.getPoprulebillno();

				String ekey = ruleno + "_" + dim;
				
				eid = evtids.get(ekey).get("evt_id").longValue();
				
				PopEventPayBean eventpay = null;
				//维度拆分
				String ss[] = dim.split("_", -1);
				// The -1 limit keeps empty trailing fields, so "X_" still yields an empty paycode
				// at index 1. Each dimension must contain at least one underscore.
				String paycode = ss[1];
				// A payment line is looked up only for a concrete pay code; an empty code or %
				// leaves eventpay null, which later disables the PAYDISCOUNT branch.
				if (!StringUtils.isEmpty(paycode) && !"%".equals(paycode)) {
					eventpay = findEventPay(eventhead.getPopeventpaydet(), paycode);
				}

				PopRuleHeadBean rule = null;
				// Bill numbers that do not start with EVT and are not NOPOP are numeric rule
				// bills. The number itself becomes the policy id, and the rule is loaded with its
				// details, gifts, coupon types and coupon limits. A non-numeric billno makes
				// Long.parseLong throw.
				if (!eventrule.getPoprulebillno().startsWith("EVT") && !"NOPOP".equalsIgnoreCase(eventrule.getPoprulebillno())) {
					pid = Long.parseLong(eventrule.getPoprulebillno());

					//查询规则信息
					Criteria criteria = Criteria.where("ent_id").is(eventhead.getEnt_id()).and("billno").is(eventrule.getPoprulebillno());
					Query query = new Query(criteria);
					rule = storage.selectOne(query,PopRuleHeadBean.class);
					// A referenced rule bill that cannot be found aborts the whole conversion with
					// ServiceException 10003.
					if (rule == null) {
						throw new ServiceException("10003", "{0} {1} [{2}] does not exist", new Object[]{"poprulehead","billno",eventrule.getPoprulebillno()});
					}

					//规则内容
					query.with(new Sort("rulecondition"));
					// Details are sorted ascending by rulecondition, so ladder pri runs 1, 2, … in
					// threshold order and the first row holds the smallest condition. Each later
					// query is rebuilt from criteria so that sorts do not pile up on one Query.
					rule.setPopruledetail(storage.select(query,PopRuleDetailBean.class));

					//规则赠品
					query = new Query(criteria);
					query.with(new Sort("rowno","groupno"));	
					rule.setPoprulezpdet(storage.select(query,PopRuleGiftBean.class));
					
					//规则类型
					query = new Query(criteria);
					query.with(new Sort("rowno"));	
					rule.setPopruleaccnttypedet(storage.select(query,PopRuleAccntBean.class));
					
					//规则限制
					query = new Query(criteria);
					query.with(new Sort("rowno"));	
					rule.setPopruleaccntlimit(storage.select(query,PopRuleAccntLimitBean.class));
				} else if (alreadyinsert.containsKey(ekey)){
					pid = alreadyinsert.get(ekey).longValue();
				} else {
					//生成策略ID
					pid = UniqueID.getUniqueID();
					alreadyinsert.put(ekey, pid);
				}
				
				// Publishes the policy id for convertItemScope, which reads it from the same map
				// entry.
				evtids.get(ekey).put("policy_id",pid);
				
				Map<String,Object> popdefine = findPopDefine(mappopdefine,eventhead.getBillmoduleid(),eventrule.getPoprulemoduleid());
				
				EvtPolicyBean evtpolicy = new EvtPolicyBean();
				evtpolicy.setEnt_id(eventhead.getEnt_id());
				evtpolicy.setPid(pid);
				evtpolicy.setPname(eventrule.getPoprulebillno_name());
				// When the event rule has no name, the type name from the pop definition is used
				// instead.
				if (StringUtils.isEmpty(evtpolicy.getPname())) evtpolicy.setPname(getPopDefineData(popdefine,"typename"));
				evtpolicy.setEvt_id(eid);
				evtpolicy.setCorp_id(eventhead.getCorpid());
				// evt_scd is the numeric topic id, or 0 when the event has none; a non-numeric
				// tpid throws. The same expression is repeated for every child row below.
				evtpolicy.setEvt_scd(StringUtils.isEmpty(eventhead.getTpid()) ? 0L : Long.parseLong(eventhead.getTpid()));
				evtpolicy.setPri(0);
				evtpolicy.setPtype(getPopDefineData(popdefine,"typeid"));
				evtpolicy.setPgroup(getPopDefineData(popdefine,"typegroup"));
				evtpolicy.setBillid(eventhead.getBillno());

				// psymbol comes from the loaded rule, or else from popdefine; if that is empty it
				// falls back to the event head's symbol.
				evtpolicy.setPsymbol(rule != null ? rule.getPopsymbol() : getPopDefineData(popdefine,"psymbol"));
				if (StringUtils.isEmpty(evtpolicy.getPsymbol())) evtpolicy.setPsymbol(eventhead.getPopsymbol());
				evtpolicy.setPopmode(getPopDefineData(popdefine,"popmode"));
				evtpolicy.setPrcprecision(!StringUtils.isEmpty(eventhead.getPrcprecision()) ? 
						eventhead.getPrcprecision() : getPopDefineData(popdefine,"prcprecision"));
				
				// Take type Y maps to selmode 0, A to 1, and anything else, including null, to 2.
				if ("Y".equalsIgnoreCase(eventrule.getTaketype())) evtpolicy.setSelmode("0"); 
				else if ("A".equalsIgnoreCase(eventrule.getTaketype())) evtpolicy.setSelmode("1"); 
				else evtpolicy.setSelmode("2"); 

				// With a loaded rule, these mode flags come from the rule's codes translated
				// through the lstdictdata dictionary; without one they come straight from
				// popdefine.
				evtpolicy.setSummode(rule != null ? (StringUtils.isEmpty(rule.getRulegroupmode()) ? "0" : rule.getRulegroupmode()) 
						: getPopDefineData(popdefine,"summode"));

				evtpolicy.setSumflag(rule != null ? findDictDataValue(lstdictdata,"rulegrouptype",rule.getRulegrouptype()) 
						: getPopDefineData(popdefine,"sumflag"));
				evtpolicy.setCondtype(rule != null ? findDictDataValue(lstdictdata,"rulecyclictype",rule.getRulecyclictype()) 
						: getPopDefineData(popdefine,"condtype"));

				evtpolicy.setCondmode(rule != null ? findDictDataValue(lstdictdata,"rulecondtype",rule.getRulecondtype()) 
						: getPopDefineData(popdefine,"condmode"));
				evtpolicy.setCalcmaxje(0.);
				
				evtpolicy.setIslowrule(rule != null ? findDictDataValue(lstdictdata,"ruledisprotype",rule.getRuledisprotype()) 
						: getPopDefineData(popdefine,"islowrule"));
				evtpolicy.setPayexcpispop(rule != null ? findDictDataValue(lstdictdata,"rulepaytype",rule.getRulepaytype()) 
						: getPopDefineData(popdefine,"payexcpispop"));
				evtpolicy.setPaypopcheck("N");
				// Any non-empty pay code in the dimension, including %, turns on paypopcheck.
				if (!StringUtils.isEmpty(paycode)) evtpolicy.setPaypopcheck("Y");

				// A positive rule upper limit caps the calculation amount for modules 6001201,
				// 6001202, 6001204, 6001206 and 6001210, the executed quantity for 6001209, and
				// the executed amount for all other modules.
				if (rule != null && rule.getUpperlimit() > 0) {
					if ("6001201".equals(rule.getBillmoduleid()) || 
							"6001202".equals(rule.getBillmoduleid()) ||
							"6001206".equals(rule.getBillmoduleid()) || 
							"6001204".equals(rule.getBillmoduleid()) ||
							"6001210".equals(rule.getBillmoduleid())) {
						evtpolicy.setCalcmaxje(rule.getUpperlimit());
					} else if ("6001209".equals(rule.getBillmoduleid())) {
						//团购最大执行数量
						evtpolicy.setMaxpopsl(rule.getUpperlimit());
					} else {
						//最大执行金额
						evtpolicy.setMaxpopje(rule.getUpperlimit());
					}
				}
			
				evtpolicy.setMemo("");
				evtpolicy.setCstr1(rule != null ? rule.getExcetaccntcode() : null);
				evtpolicy.setCstr2(getPopDefineData(popdefine,"excppay"));
				
				// For module 6001204 with amount conditions, nnum1 adds one ratio per coupon type.
				// Mode 1 adds amt/condje, mode 2 adds face_val*zs/condje, and other modes add
				// ratio; when condje is 0, each type adds 1.0. Example: condje 100 with mode-1
				// amounts 10 and 20 gives 0.1 + 0.2 = 0.3, passed through
				// PrecisionUtils.doubleConvert after each step.
				if (rule != null && "6001204".equalsIgnoreCase(rule.getBillmoduleid()) 
						&& "J".equalsIgnoreCase(rule.getRulecondtype())) {
					double condje = 0;
					if (rule.getPopruledetail() != null && rule.getPopruledetail().size() > 0) {
						// Because details are sorted by rulecondition, this takes the smallest
						// condition amount.
						condje = rule.getPopruledetail().get(0).getRulecondition();
					}
					
					double ld = 0;
					if (rule.getPopruleaccnttypedet() != null && rule.getPopruleaccnttypedet().size() > 0) {
						for (PopRuleAccntBean accnt : rule.getPopruleaccnttypedet()) {
							if ("1".equals(rule.getRulecalcmode())) {
								ld = PrecisionUtils.doubleConvert(ld + (condje > 0 ? (accnt.getAmt() / condje) : 1.0));
							} else	if ("2".equals(rule.getRulecalcmode())) {
								ld = PrecisionUtils.doubleConvert(ld + (condje > 0 ? (accnt.getFace_val() * accnt.getZs() / condje) : 1.0));
							} else {
								ld = PrecisionUtils.doubleConvert(ld + accnt.getRatio());
							}
						}
					}
					evtpolicy.setNnum1(ld);
				}
				
				// havelimit decides whether the group limit flag cstr3 is set; haveladder decides
				// whether the PROMOTION fallback ladder is needed.
				boolean havelimit = false;
				boolean haveladder = false;
				if (rule != null && rule.getPopruledetail() != null && rule.getPopruledetail().size() > 0) {
					//规则中有档期信息
					haveladder = true;
					int lid = 0;
					for (PopRuleDetailBean det : rule.getPopruledetail()) {
						// Ladder ids start at 1 and follow the sorted detail order. Gift and
						// coupon results use the same number as ladder_id to point back at this
						// ladder.
						lid++;
						
						EvtPolicyLadderBean ladder = new EvtPolicyLadderBean();
						ladder.setEnt_id(eventhead.getEnt_id());
						ladder.setPolicy_id(pid);
						ladder.setPri(lid);
						ladder.setLid(ladder.getPri());
						ladder.setLname(det.getRulememo());
						ladder.setEvt_id(eid);
						ladder.setCorp_id(eventhead.getCorpid());
						ladder.setEvt_scd(StringUtils.isEmpty(eventhead.getTpid()) ? 0L : Long.parseLong(eventhead.getTpid()));
						ladder.setBillid(eventhead.getBillno());

						//档期信息
						if ("J".equalsIgnoreCase(rule.getRulecondtype())) {
							ladder.setLevelje(det.getRulethresholds());
							ladder.setCondje(det.getRulecondition());
							ladder.setMaxje(det.getRulelimit());
						} else {
							ladder.setLevelsl(det.getRulethresholds());
							ladder.setCondsl(det.getRulecondition());
							ladder.setMaxsl(det.getRulelimit());
							if ("6001209".equals(rule.getBillmoduleid())) {
								//团购
								ladder.setMaxsl(rule.getUpperlimit()); //限定优惠执行次数
							} 
						}
						
						ladder.setLevelminus(getPopDefineData(popdefine,"levelminus"));

						if (StringUtils.isEmpty(rule.getRuleprcmode())) ladder.setPrcmode(getPopDefineData(popdefine,"prcmode"));
						else ladder.setPrcmode(rule.getRuleprcmode());
						
						ladder.setPopje(det.getRuleresult());
						// Rules with cyclic type 2 get maxfb 1; all others get 0.
						if (rule != null && "2".equals(rule.getRulecyclictype())) ladder.setMaxfb(1);
						else ladder.setMaxfb(0);
						
						//赠送券号信息
						if (!StringUtils.isEmpty(rule.getZkqno())) {
							ladder.setCstr1(rule.getZkqno());
						}
						//团购分摊方式
						if ("6001209".equals(rule.getBillmoduleid()) && !StringUtils.isEmpty(rule.getRulesharetype())) {
							ladder.setCstr2(rule.getRulesharetype());
						}
						
						// The ladder is inserted before its gifts. Gifts that have no price mode
						// of their own copy ladder.getPrcmode() from this object.
						storage.insert(ladder);

						//返利、赠券
						if (rule.getPoprulezpdet() != null && rule.getPoprulezpdet().size() > 0) {
							// Gift group numbers are ladder id * 10 + a running group counter.
							// These counters reset for each ladder.
							int giftgroup = 1;
							int lastgroup = -1;
							int giftrow = 0;
							for (PopRuleGiftBean zp : rule.getPoprulezpdet()) {
								// Only gifts whose rowno equals this detail's rowno belong to this
								// ladder.
								if (zp.getRowno() != det.getRowno()) continue;
								
								//赠品、返利、赠券信息
								EvtResultGiftBean  gift = new EvtResultGiftBean();
								gift.setEnt_id(eventhead.getEnt_id());
								gift.setSeqno(UniqueID.getUniqueID());
								gift.setLadder_id(lid);
								gift.setPolicy_id(pid);
								gift.setEvt_id(eid);
								gift.setCorp_id(eventhead.getCorpid());
								gift.setEvt_scd(StringUtils.isEmpty(eventhead.getTpid()) ? 0L : Long.parseLong(eventhead.getTpid()));
								gift.setBillid(eventhead.getBillno());
								
								// Module 6001206 takes its gift type from rulesharetype, 6001201
								// uses 4, 6001203 uses 6, and every other module uses 5.
								if ("6001206".equals(rule.getBillmoduleid())) {
									//满额返利
									gift.setGifttype(rule.getRulesharetype());
								} else if ("6001201".equals(rule.getBillmoduleid())) {
									//满额返券
									gift.setGifttype("4");
								} else if ("6001203".equals(rule.getBillmoduleid())) {
									//赠券
									gift.setGifttype("6");
								} else {
									//满额赠
									gift.setGifttype("5");
								}
								
								// For module 6001203 each coupon gets its own group: on ladder 2,
								// three coupons get groups 21, 22 and 23, each with grouprow 0.
								if ("6001203".equals(rule.getBillmoduleid())) {
									//赠券号码
									gift.setRelation(zp.getZkqno());
									//规则号*10+赠送组
									gift.setGiftgroup(lid * 10 + giftgroup);
									gift.setGrouprow(0);
									giftgroup++;
									
									//定义赠券批次信息
									if (!StringUtils.isEmpty(rule.getZkqtype())) {
										//更新批次有效期
										Criteria criteria = Criteria.where("ent_id").is(eventhead.getEnt_id())
												.and("type_id").is(rule.getZkqtype())
												.and("accnt_no").is(zp.getZkqno());
										Query query = new Query(criteria);
										
										// Gives the coupon batch (matched by ent_id, type_id and
										// accnt_no in accnt_coupon) the event's dates: eff_date
										// becomes the start date, and both exp_date and act_before
										// become the end date.
										Update upt = new Update();
										upt.set("eff_date" ,eventhead.getSdate());
										upt.set("exp_date" ,eventhead.getEdate());
										upt.set("act_before" ,eventhead.getEdate());
										storage.update(query,upt,"accnt_coupon");
									}
								} else {
									// Other gifts share a group while groupno stays the same. On
									// ladder 1, groupnos 1, 1, 2 give group 11 with rows 1 and 2,
									// then group 12 with row 1.
									if (lastgroup >= 0 && zp.getGroupno() != lastgroup) {
										giftgroup++;
										giftrow = 0;
									}
									lastgroup = zp.getGroupno();
									//赠品、返利为1
									gift.setRelation("1");
									gift.setGiftgroup(lid * 10 + giftgroup);  
									giftrow++;
									gift.setGrouprow(giftrow);
								}
								
								//其他
								gift.setGiftsl(zp.getZsnum()); //赠送数量
								gift.setGiftmaxsl(zp.getDjlimit()); //单据包含数量
								
								// The gift's goods fields are packed into a throwaway detail so
								// that getDetailCodeMode can produce the mask and fill the scope
								// codes for the gift.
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
								
								String codemode = getDetailCodeMode(goodsdet,itemscope,eventhead.getBillmoduleid());
								// When no mask comes back, the gift is skipped: no gift row and no
								// gift limit are written.
								if (StringUtils.isEmpty(codemode)) continue;
								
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
								
								// Masks with only the counter, counter-group, brand or category
								// bit get a label built from that dimension's name plus a suffix;
								// any other mask uses the gift's own name.
								if ("0000000010".equals(codemode)) {
									gift.setGiftname(zp.getShopid_name() + " 专柜");
								} else if ("0000000100".equals(codemode)) {
									gift.setGiftname(zp.getMfid_name() + " 柜组");
								} else if ("0000001000".equals(codemode)) {
									gift.setGiftname(zp.getPpcode_name() + " 品牌");
								} else if ("0000010000".equals(codemode)) {
									gift.setGiftname(zp.getCatcode_name() + " 品类");
								} else {
									gift.setGiftname(zp.getZpname());
								}
								
								gift.setJoinmode("Y");
								
								// Module 6001206 forces price mode 6 and uses price. Other modules
								// use the gift's own price mode, falling back to the ladder's, and
								// use popprice.
								if ("6001206".equals(rule.getBillmoduleid())) {
									gift.setPrcmode("6");	//返租金
									gift.setPoplsj(zp.getPrice());
								} else {
									String prcmode = zp.getPrcmode(); 
									if (StringUtils.isEmpty(prcmode)) prcmode = ladder.getPrcmode();
									
									gift.setPrcmode(prcmode);	
									gift.setPoplsj(zp.getPopprice());
								}
								storage.insert(gift);
								
								//设置限制信息
								if (zp.getCustdaylimit() > 0 || zp.getCusttotlimit() > 0 || zp.getTopicdaylimit() > 0 || zp.getTopictotlimit() > 0) {
									// A POLY limit row tied to this gift through its seqno in
									// cop_type. Every gift limit is written as a quantity (popsl),
									// with the count and amount fields set to 0.
									havelimit = true;
									EvtPolicyLimitBean policylimit = new EvtPolicyLimitBean();
									policylimit.setEnt_id(eventhead.getEnt_id());
									policylimit.setSeqno(UniqueID.getUniqueID());
									policylimit.setEvt_id(eid);
									policylimit.setPolicy_id(pid);
									policylimit.setLadder_id(0); 
									policylimit.setCorp_id(eventhead.getCorpid());
									policylimit.setEvt_scd(StringUtils.isEmpty(eventhead.getTpid()) ? 0L : Long.parseLong(eventhead.getTpid()));
									policylimit.setBillid(eventhead.getBillno());

									policylimit.setLimit_mode("POLY");
									policylimit.setCop_type(String.valueOf(gift.getSeqno())); 
									
									if (zp.getCustdaylimit() > 0) {
										policylimit.setCons_day_popcs(0);
										policylimit.setCons_day_popsl(zp.getCustdaylimit());
										policylimit.setCons_day_popje(0.);
									}
									if (zp.getCusttotlimit() > 0) {
										policylimit.setCons_popcs(0);
										policylimit.setCons_popsl(zp.getCusttotlimit());
										policylimit.setCons_popje(0.);
									}
									if (zp.getTopicdaylimit() > 0) {
										policylimit.setDay_popcs(0);
										policylimit.setDay_popsl(zp.getTopicdaylimit());
										policylimit.setDay_popje(0.);
									}
									if (zp.getTopictotlimit() > 0) {
										policylimit.setTot_popcs(0);
										policylimit.setTot_popsl(zp.getTopictotlimit());
										policylimit.setTot_popje(0.);
									}
									storage.insert(policylimit);
								}
							}
						}
						
						// Caches accnt_type documents by type id, but only while this ladder is
						// processed.
						Map<String,Map<String,Object>> accntmaplist = new HashMap<>();
						
						//券明细信息
						if (rule.getPopruleaccnttypedet() != null && rule.getPopruleaccnttypedet().size() > 0) {
							// Loaded by the event's topic id on first need and kept for the rest
							// of the call.
							if (topicaccntlst == null) {
								//查询专题赋值券信息
								Criteria criteria = Criteria.where("ent_id").is(eventhead.getEnt_id()).and("billno").is(eventhead.getTpid());
								Query query = new Query(criteria);
								
								topicaccntlst  = storage.select(query, TopicAccntBean.class);
							}
							
							for (PopRuleAccntBean accnt : rule.getPopruleaccnttypedet()) {
								// Only coupon types whose rowno equals this detail's rowno belong
								// to this ladder.
								if (accnt.getRowno() != det.getRowno()) continue;
								
								Map<String,Object> accntmap = null;
								if (accntmaplist.containsKey(accnt.getAccnttype())) {
									accntmap = accntmaplist.get(accnt.getAccnttype());
								} else {
									Criteria criteria = Criteria.where("ent_id").is(eventhead.getEnt_id()).and("tid").is(accnt.getAccnttype());
									Query query = new Query(criteria);
									
									accntmap = storage.selectOne(query,"accnt_type");
									// A coupon type with no accnt_type document is skipped. It is
									// then absent from accntmaplist, so its limits below are
									// skipped as well.
									if (accntmap == null) continue;
									
									accntmaplist.put(accnt.getAccnttype(), accntmap);
								}
								
								EvtResultCouponBean result = new EvtResultCouponBean();
								
								result.setEnt_id(eventhead.getEnt_id());
								result.setSeqno(UniqueID.getUniqueID());
								result.setLadder_id(lid);
								result.setPolicy_id(pid);
								result.setEvt_id(eid);
								result.setCorp_id(eventhead.getCorpid());								
								result.setEvt_scd(StringUtils.isEmpty(eventhead.getTpid()) ? 0L : Long.parseLong(eventhead.getTpid()));
								result.setBillid(eventhead.getBillno());
								// Module 6001204 produces result type 1; every other module
								// produces result type 2.
								if ("6001204".equalsIgnoreCase(rule.getBillmoduleid())) 
									result.setResulttype("1");
								else
									result.setResulttype("2");
								//支付方式信息
								result.setPay_type((String)accntmap.get("group_id"));
								result.setPay_code((String)accntmap.get("usertype"));
								result.setPay_name((String)accntmap.get("name"));
								
								//赠送券
								result.setCop_type(accnt.getAccnttype());
								
								result.setCalc_mode(findDictDataValue(lstdictdata,"rulecalcmode",rule.getRulecalcmode()));
								
								result.setCop_faceval_mode(accnt.getFace_mode());
								result.setCop_faceval(accnt.getFace_val());
								result.setCop_zs((int)accnt.getZs());
								// Calculation modes 3 and 4 store the ratio as cop_je; all other
								// modes store the fixed amount.
								if ("3".equals(result.getCalc_mode()) || "4".equals(result.getCalc_mode())) result.setCop_je(accnt.getRatio());
								else result.setCop_je(accnt.getAmt());
								
								//设置有效期
								TopicAccntBean topicaccnt = null;
								// Uses the first topic coupon setting whose type matches, ignoring
								// case.
								for (int i = 0; topicaccntlst != null && i < topicaccntlst.size(); i++) {
									if (accnt.getAccnttype().equalsIgnoreCase(topicaccntlst.get(i).getAccnttype())) {
										topicaccnt = topicaccntlst.get(i);
										break;
									}
								}

								result.setGain_time_type(eventhead.getGain_mode());
								result.setGain_days(eventhead.getGain_days());
								

								// Validity settings come from the topic's coupon settings when one
								// matches; otherwise they come from the accnt_type document, whose
								// validity_days must be present and numeric.
								if (topicaccnt != null) {
									result.setGain_use_scope(topicaccnt.getUsescope());

									result.setValidity_mode(topicaccnt.getValidity_mode());
									result.setValidity_days(topicaccnt.getValidity_days());
									result.setValidity_sdate(topicaccnt.getValidity_sdate() != null ? datefmt.format(topicaccnt.getValidity_sdate()) : "");
									result.setValidity_edate(topicaccnt.getValidity_edate() != null ? datefmt.format(topicaccnt.getValidity_edate()) : "");						
									result.setValidity_exttime(topicaccnt.getExptime());						
								} else {
									result.setGain_use_scope((String)accntmap.get("usescope"));
									result.setValidity_mode((String)accntmap.get("validity_mode"));
									result.setValidity_days(Integer.parseInt(accntmap.get("validity_days").toString()));
									result.setValidity_sdate(accntmap.get("validity_sdate") != null ? datefmt.format(accntmap.get("validity_sdate")) : "");
									result.setValidity_edate(accntmap.get("validity_edate") != null ? datefmt.format(accntmap.get("validity_edate")) : "");
								}
								storage.insert(result);
							}
							
							//设置券限制
							if (rule.getPopruleaccntlimit() != null && rule.getPopruleaccntlimit().size() > 0) {
								for (PopRuleAccntLimitBean limit : rule.getPopruleaccntlimit()) {
									// Limits apply only to coupon types resolved for this ladder,
									// and a limit row is written only when at least one of its
									// five values is positive.
									if (!accntmaplist.containsKey(limit.getAccnttype())) continue; 
									
									if (limit.getOrderlimit() > 0 || limit.getCustdaylimit() > 0 || limit.getCusttotlimit() > 0 || 
										limit.getTopicdaylimit() > 0 || limit.getTopictotlimit() > 0 ) {
										havelimit = true;
										
										// face_mode 2 sends every limit to the quantity fields;
										// any other face mode sends them to the amount fields.
										String face_mode = (String)accntmaplist.get(limit.getAccnttype()).get("face_mode");
										
										EvtPolicyLimitBean policylimit = new EvtPolicyLimitBean();
										policylimit.setEnt_id(eventhead.getEnt_id());
										policylimit.setSeqno(UniqueID.getUniqueID());
										policylimit.setEvt_id(eid);
										policylimit.setPolicy_id(pid);
										policylimit.setLadder_id(0); 
										policylimit.setCorp_id(eventhead.getCorpid());
										policylimit.setEvt_scd(StringUtils.isEmpty(eventhead.getTpid()) ? 0L : Long.parseLong(eventhead.getTpid()));
										policylimit.setBillid(eventhead.getBillno());

										policylimit.setLimit_mode("POLY");
										policylimit.setCop_type(limit.getAccnttype()); 
										
										// The per-order limit becomes maxpopsl or maxpopje on the
										// limit row.
										if (limit.getOrderlimit() > 0) {
											policylimit.setCons_day_popcs(0);
											if ("2".equals(face_mode)) policylimit.setMaxpopsl(limit.getOrderlimit());
											else policylimit.setMaxpopje(limit.getOrderlimit());
										}
										
										if (limit.getCustdaylimit() > 0) {
											policylimit.setCons_day_popcs(0);
											
											if ("2".equals(face_mode)) policylimit.setCons_day_popsl(limit.getCustdaylimit());
											else policylimit.setCons_day_popje(limit.getCustdaylimit());
										}
										if (limit.getCusttotlimit() > 0) {
											policylimit.setCons_popcs(0);
											if ("2".equals(face_mode)) policylimit.setCons_popsl(limit.getCusttotlimit());
											else policylimit.setCons_popje(limit.getCusttotlimit());
										}
										if (limit.getTopicdaylimit() > 0) {
											policylimit.setDay_popcs(0);
											if ("2".equals(face_mode)) policylimit.setDay_popsl(limit.getTopicdaylimit());
											else policylimit.setDay_popje(limit.getTopicdaylimit());
										}
										if (limit.getTopictotlimit() > 0) {
											policylimit.setTot_popcs(0);
											if ("2".equals(face_mode)) policylimit.setTot_popsl(limit.getTopictotlimit());
											else policylimit.setTot_popje(limit.getTopictotlimit());
										}
										
										storage.insert(policylimit);
										
									}
								}
							}
						}
					}
				}
				
				//检查是否促销，并且没有ladder
				if ("PROMOTION".equalsIgnoreCase(evtpolicy.getPgroup()) && "1".equals(evtpolicy.getPopmode()) && !haveladder ) {
					// PROMOTION policies with popmode 1 that got no ladder from rule details
					// receive a single zero-threshold ladder with pri 0.
					EvtPolicyLadderBean ladder = new EvtPolicyLadderBean();
					ladder.setEnt_id(eventhead.getEnt_id());
					ladder.setPolicy_id(pid);
					ladder.setPri(0);
					ladder.setLid(ladder.getPri());
					ladder.setLname(null);
					ladder.setEvt_id(eid);
					ladder.setCorp_id(eventhead.getCorpid());
					ladder.setEvt_scd(StringUtils.isEmpty(eventhead.getTpid()) ? 0L : Long.parseLong(eventhead.getTpid()));
					ladder.setBillid(eventhead.getBillno());

					ladder.setLevelje(0.);
					ladder.setCondje(0.);
					ladder.setMaxje(0.);
					ladder.setLevelminus(getPopDefineData(popdefine,"levelminus"));

					ladder.setMaxfb(0);
					ladder.setLevelminus(getPopDefineData(popdefine,"levelminus"));
					ladder.setPrcmode(getPopDefineData(popdefine,"prcmode"));
					ladder.setPopje(0.);
					
					storage.insert(ladder);
				} else if ("PAYGAIN".equalsIgnoreCase(evtpolicy.getPgroup())) {
					// PAYGAIN writes one coupon result at ladder 0. Result type 3 is used when
					// ruleModuleId resolves to 6001207, and 4 otherwise.
					EvtResultCouponBean result = new EvtResultCouponBean();
					
					result.setEnt_id(eventhead.getEnt_id());
					result.setSeqno(UniqueID.getUniqueID());
					result.setLadder_id(0);
					result.setPolicy_id(pid);
					result.setEvt_id(eid);
					result.setCorp_id(eventhead.getCorpid());								
					result.setEvt_scd(StringUtils.isEmpty(eventhead.getTpid()) ? 0L : Long.parseLong(eventhead.getTpid()));
					result.setBillid(eventhead.getBillno());
					if ("6001207".equals(ruleModuleId(rule, eventrule))) result.setResulttype("3");
					else result.setResulttype("4");
					
					//支付方式信息
					result.setPay_type(getPopDefineData(popdefine,"paytype"));
					result.setPay_code(getPopDefineData(popdefine,"paycode"));
					result.setPay_name(getPopDefineData(popdefine,"payname"));
					result.setCop_type(getPopDefineData(popdefine,"coptype"));
					
					storage.insert(result);
				} else if (("POINTGAINBASE".equalsIgnoreCase(evtpolicy.getPgroup()) || "POINTGAIN".equalsIgnoreCase(evtpolicy.getPgroup())) 
					&& (rule == null || rule.getPopruleaccnttypedet() == null || rule.getPopruleaccnttypedet().size() <= 0)) {
					// A point-earning result is written only when the policy has no coupon types
					// from a loaded rule. Base points use calc mode 3; other point earning uses
					// calc mode 4 with the event's jfbs multiplier as cop_je.
					EvtResultCouponBean result = new EvtResultCouponBean();
					
					result.setEnt_id(eventhead.getEnt_id());
					result.setSeqno(UniqueID.getUniqueID());
					result.setLadder_id(0);
					result.setPolicy_id(pid);
					result.setEvt_id(eid);
					result.setCorp_id(eventhead.getCorpid());								
					result.setEvt_scd(StringUtils.isEmpty(eventhead.getTpid()) ? 0L : Long.parseLong(eventhead.getTpid()));
					result.setBillid(eventhead.getBillno());
					result.setResulttype("2");

					//支付方式信息
					result.setPay_type(getPopDefineData(popdefine,"paytype"));
					result.setPay_code(getPopDefineData(popdefine,"paycode"));
					result.setPay_name(getPopDefineData(popdefine,"payname"));
					result.setCop_type(getPopDefineData(popdefine,"coptype"));
					
					if ("POINTGAINBASE".equalsIgnoreCase(evtpolicy.getPgroup())) {
						result.setCalc_mode("3");
					} else {
						result.setCalc_mode("4");
						result.setCop_je(eventhead.getJfbs());	
					}

					//设置有效期
					result.setGain_time_type(eventhead.getGain_mode() == null ? "2" : eventhead.getGain_mode());
					result.setGain_use_scope("0");
					result.setValidity_mode("4");

					storage.insert(result);
				} else if ("POINTEXCH".equalsIgnoreCase(evtpolicy.getPgroup())) {
					//积分兑换信息
					eventhead.getPopeventdetail();

					// A point-exchange policy gets one result of type B, with the payment fields
					// taken from popdefine.
					EvtResultCouponBean result = new EvtResultCouponBean();

					result.setEnt_id(eventhead.getEnt_id());
					result.setSeqno(UniqueID.getUniqueID());
					result.setLadder_id(0);
					result.setPolicy_id(pid);
					result.setEvt_id(eid);
					result.setCorp_id(eventhead.getCorpid());								
					result.setEvt_scd(StringUtils.isEmpty(eventhead.getTpid()) ? 0L : Long.parseLong(eventhead.getTpid()));
					result.setBillid(eventhead.getBillno());

					//支付方式
					result.setPay_type(getPopDefineData(popdefine,"paytype"));
					result.setPay_code(getPopDefineData(popdefine,"paycode"));
					result.setPay_name(getPopDefineData(popdefine,"payname"));
					result.setCop_type(getPopDefineData(popdefine,"coptype"));

					//积分兑换
					result.setResulttype("B");

					storage.insert(result);
				} else if ("PAYDISCOUNT".equalsIgnoreCase(evtpolicy.getPgroup()) && eventpay != null) {
					//支付折扣
					EvtPolicyLadderBean ladder = new EvtPolicyLadderBean();
					// A pay discount applies only when the dimension named a pay line that was
					// found. It becomes one ladder at pri 0, capped by the pay line's orderlimit
					// and with maxfb 1.
					ladder.setEnt_id(eventhead.getEnt_id());
					ladder.setPolicy_id(pid);
					ladder.setPri(0);
					ladder.setLid(ladder.getPri());
					ladder.setLname(eventpay.getPaycode() + "-" + eventpay.getPaycode_name() + " 支付折扣");
					ladder.setEvt_id(eid);
					ladder.setCorp_id(eventhead.getCorpid());
					ladder.setEvt_scd(StringUtils.isEmpty(eventhead.getTpid()) ? 0L : Long.parseLong(eventhead.getTpid()));
					ladder.setBillid(eventhead.getBillno());

					//档期信息
					ladder.setLevelje(0.);
					ladder.setCondje(0.);
					ladder.setMaxje(eventpay.getOrderlimit());

					ladder.setLevelminus(getPopDefineData(popdefine,"levelminus"));
					ladder.setMaxfb(1);

					// An explicit price mode wins; otherwise the first positive value among
					// disprice, disrate and disamt picks 1, 2 or 3. Example: disprice 0 and
					// disrate 8.5 give mode 2 and popje 8.5. Modes 4 to 6 read the same three
					// values.
					String prcmode = null;
					if (!StringUtils.isEmpty(eventpay.getPrcmode())) prcmode = eventpay.getPrcmode();
					else if (eventpay.getDisprice() > 0) prcmode = "1";
					else if (eventpay.getDisrate() > 0) prcmode = "2";
					else if (eventpay.getDisamt() > 0) prcmode = "3";

					if (!StringUtils.isEmpty(prcmode)) {
						ladder.setPrcmode(prcmode);
						if ("1".equals(prcmode) || "4".equals(prcmode)) ladder.setPopje(eventpay.getDisprice());
						else if ("2".equals(prcmode) || "5".equals(prcmode)) ladder.setPopje(eventpay.getDisrate());
						else if ("3".equals(prcmode) || "6".equals(prcmode)) ladder.setPopje(eventpay.getDisamt());
					}

					storage.insert(ladder);

					// Pay-line limits are amounts (popje) and apply to all coupon types through
					// cop_type %.
					if (eventpay.getCustdaylimit() > 0 || eventpay.getCusttotlimit() > 0 || eventpay.getTopicdaylimit() > 0 || eventpay.getTopictotlimit() > 0) {
						havelimit = true;
						EvtPolicyLimitBean policylimit = new EvtPolicyLimitBean();
						policylimit.setEnt_id(eventhead.getEnt_id());
						policylimit.setSeqno(UniqueID.getUniqueID());
						policylimit.setEvt_id(eid);
						policylimit.setPolicy_id(pid);
						policylimit.setLadder_id(0); 
						policylimit.setCorp_id(eventhead.getCorpid());
						policylimit.setEvt_scd(StringUtils.isEmpty(eventhead.getTpid()) ? 0L : Long.parseLong(eventhead.getTpid()));
						policylimit.setBillid(eventhead.getBillno());

						policylimit.setLimit_mode("POLY");
						policylimit.setCop_type("%"); 

						if (eventpay.getCustdaylimit() > 0) {
							policylimit.setCons_day_popcs(0);
							policylimit.setCons_day_popsl(0.);
							policylimit.setCons_day_popje(eventpay.getCustdaylimit());
						}
						if (eventpay.getCusttotlimit() > 0) {
							policylimit.setCons_popcs(0);
							policylimit.setCons_popsl(0.);
							policylimit.setCons_popje(eventpay.getCusttotlimit());
						}
						if (eventpay.getTopicdaylimit() > 0) {
							policylimit.setDay_popcs(0);
							policylimit.setDay_popsl(0.);
							policylimit.setDay_popje(eventpay.getTopicdaylimit());
						}
						if (eventpay.getTopictotlimit() > 0) {
							policylimit.setTot_popcs(0);
							policylimit.setTot_popsl(0.);
							policylimit.setTot_popje(eventpay.getTopictotlimit());
						}
						storage.insert(policylimit);
					}
				}
				
				// With no limit found so far, any limit on any event detail line counts, whatever
				// dimension or rule is being converted.
				if (!havelimit) {
					//限制可能在detail中
					for (PopEventDetailBean det : eventhead.getPopeventdetail()) {
						if (det.getCustdaylimit() > 0 || det.getCusttotlimit() > 0 || det.getTopicdaylimit() > 0 || det.getTopictotlimit() > 0) {
							havelimit = true;
							break;
						}
					}
				}
				
				//设置集团限制方案
				if (havelimit) {
					if ("Y".equalsIgnoreCase(eventhead.getIsmarketlimit())) evtpolicy.setCstr3("Y"); else evtpolicy.setCstr3("G"); 
				}
				// Inserted last, so that cstr3 reflects every limit written above.
				storage.insert(evtpolicy);
			}
		}
	}

	/**
	 * Writes EvtScopeItemBean rows, plus item-level limits, for each (dimension, rule) pair, using
	 * the evt_id and policy_id that convertEvtPolicy stored in evtids. Rows come from every time
	 * slot × every matching detail × every entry the detail expands to.
	 */
	@Override
	protected void convertItemScope(FStorageOperations storage,PopEventHeadBean eventhead,List<String> dimens,Map<String,Map<String,Long>> evtids) throws Exception {
		SimpleDateFormat datefmt = new SimpleDateFormat("yyyy-MM-dd");
		// Combination code heads and their detail rows are loaded once per code and reused for the
		// whole call.
		Map<String,GroupCodeHeadBean> alreadygroupcode = new HashMap<>(); 
		
		//规则包含
		List<PopEventRuleBean> rules = getEventRuleList(eventhead);
		
		//商品明细信息
		List<PopEventDetailBean> details = eventhead.getPopeventdetail();
		
		// Several keys can resolve to the same event and policy ids. The eid-pid pair makes sure
		// each such pair's scope is written only once.
		Map<String,Long> alreadyinsert = new HashMap<>();
		
		for (String dim : dimens) {
			for (PopEventRuleBean eventrule : rules) {
				String ruleno = "NOPOP".equalsIgnoreCase(eventrule.getPoprulebillno()) ? eventrule.getPoprulemoduleid() : eventrule.getPoprulebillno();
	
				String ekey = ruleno + "_" + dim;
				
				long eid = evtids.get(ekey).get("evt_id").longValue();
				// Reading policy_id fails here if convertEvtPolicy has not yet run for this key.
				long pid = evtids.get(ekey).get("policy_id").longValue();
					
				String skey = eid + "-" + pid;
				if (alreadyinsert.containsKey(skey)) continue;
				else alreadyinsert.put(skey,eid);
					
				Map<String,Object> popdefine = findPopDefine(mappopdefine,eventhead.getBillmoduleid(),eventrule.getPoprulemoduleid());
				
				PopEventPayBean eventpay = null;
				
				//维度拆分
				String ss[] = dim.split("_", -1);
				// A dimension string has the form item_pay[_couponcode]; the third part is
				// optional and defaults to empty.
				String dimitem = ss[0];
				String paycode = ss[1];
				String zkqno = ss.length > 2 ? ss[2] : "";
				if (!StringUtils.isEmpty(paycode) && !"%".equals(paycode)) {
					eventpay = findEventPay(eventhead.getPopeventpaydet(), paycode);
				}

				//生成循环的明细
				List<PopEventDateBean> times = eventhead.getPopeventdatedet();				
				// An event with no time slots is treated as one slot that uses the head's start
				// and end times, and its dates fall back to the head below.
				if (times == null || times.size() <= 0) {
					times = new ArrayList<>();
					PopEventDateBean tm = new PopEventDateBean();
					tm.setPopstime(eventhead.getStime());
					tm.setPopetime(eventhead.getEtime());
					times.add(tm);
				}
				
				// The item group counter runs across all time slots and details of this policy, so
				// groups stay distinct between slots.
				int itemgroup = 0;
				
				//多组时间循环
				for(PopEventDateBean tm : times) {
					//生成具体促销对应的范围，及策略信息
					for (PopEventDetailBean eventdet : details) {
						// Called with a null itemscope only to get the mask; details that yield no
						// mask produce no rows.
						String codemode = getDetailCodeMode(eventdet,null,eventhead.getBillmoduleid());
						
						if (StringUtils.isEmpty(codemode)) continue;
						// Excluded lines (popjoinmodel N) bypass the dimension and coupon-code
						// filters and are written under every dimension. Other lines must match
						// the dimension item, and the coupon code when there is one.
						if (!"N".equalsIgnoreCase(eventdet.getPopjoinmodel())) {
							//匹配包含维度
							if (!dimitem.equalsIgnoreCase(getEventDimenMode(codemode))) continue;
							
							if (!StringUtils.isEmpty(zkqno)) {
								boolean match = false;  
								if (zkqno.equalsIgnoreCase(eventdet.getZkqno())) match = true;
								if (zkqno.equalsIgnoreCase(eventdet.getCombcode())) match = true;
								
								if (!match) continue;
							}
						}
						
						// Entries to emit: -1 stands for a coupon-code row, and other values are
						// indexes into the combo's group rows (0 for a plain detail). A plain
						// detail with a coupon code gives [-1, 0]. An OR combo with groupnos 1, 1,
						// 2 and a coupon code gives [-1, 0, 1, -1, 2].
						List<Integer> combitems = new ArrayList<>();
						
						itemgroup++;
						
						int combogroup = -1;
						int grouprow = 0;
						
						if (StringUtils.isEmpty(eventdet.getCombcode())) {
							if (!StringUtils.isEmpty(eventdet.getZkqno())) combitems.add(-1);
							combitems.add(0);
						} else {
							GroupCodeHeadBean grouphead = null; 
							
							if (alreadygroupcode.containsKey(eventdet.getCombcode())) {
								grouphead = alreadygroupcode.get(eventdet.getCombcode());
							} else {
								Criteria criteria = Criteria.where("ent_id").is(eventhead.getEnt_id())
										.and("corpid").is(eventhead.getCorpid())
										.and("billno").is(eventdet.getCombcode());
								Query query = new Query(criteria);
								grouphead = storage.selectOne(query,GroupCodeHeadBean.class);
								// An unknown combination code aborts the conversion with
								// ServiceException 50000.
								if (grouphead == null) {
									throw new ServiceException("50000", "[{0}]组合码无效!",new Object[]{eventdet.getCombcode()});
								}

								criteria = Criteria.where("ent_id").is(grouphead.getEnt_id())
										.and("billno").is(grouphead.getBillno());
								query = new Query(criteria);								
								// Group rows are sorted by groupno so that the group-change checks
								// below see each group as one contiguous run.
								query.with(new Sort("groupno"));
								
								grouphead.setGroupcodedetail(storage.select(query, GroupCodeDetailBean.class)); 
								alreadygroupcode.put(eventdet.getCombcode(), grouphead);								
							}
							
							List<GroupCodeDetailBean> grouplist = grouphead.getGroupcodedetail();
							
							if (!StringUtils.isEmpty(eventdet.getZkqno())) combitems.add(-1);
							
							for (int i = 0; grouplist != null && i < grouplist.size(); i++) {
								//检查组合关系
								if (!StringUtils.isEmpty(eventdet.getZkqno()) && 
										"OR".equalsIgnoreCase(grouphead.getGrouprelation())) {
									if (combogroup >= 0) {
										if (grouplist.get(i).getGroupno() != combogroup) {
											//每组前插入优惠码条目
											combitems.add(-1);
										}
									} 
									combogroup = grouplist.get(i).getGroupno();	
								}
								
								combitems.add(i);
							}
							// Reset so that the emission loop below can track group changes from
							// scratch.
							combogroup = -1;
						}
						
						// Remembers the last limit key written for this detail, so that repeated %
						// keys across its expanded entries produce a single limit row.
						String lastlimitkey = null; 
						
						for (Integer index : combitems) {
							JSONObject evtjson = new JSONObject();
							evtjson.put("popjj", eventdet.getPopjj());
							evtjson.put("popzkfd ", eventdet.getPopzkfd());
							if ("1".equals(eventdet.getPopsetmodel())) {
								evtjson.put("fdmode", eventhead.getFdmode());
								evtjson.put("oldjj", eventdet.getOldjj());
								evtjson.put("newjj", eventdet.getNewjj());
							} else
								evtjson.put("fdmode", "2");
							EvtScopeItemBean itemscope = new EvtScopeItemBean();
							itemscope.setEnt_id(eventhead.getEnt_id());
							itemscope.setSeqno(UniqueID.getUniqueID());
							itemscope.setEvt_id(eid);
							itemscope.setPolicy_id(pid);
							itemscope.setCorp_id(eventhead.getCorpid());
							itemscope.setEvt_scd(StringUtils.isEmpty(eventhead.getTpid()) ? 0L : Long.parseLong(eventhead.getTpid()));
							itemscope.setBillid(eventhead.getBillno());
							itemscope.setPolicy_type(getPopDefineData(popdefine,"typeid"));
							itemscope.setPolicy_group(getPopDefineData(popdefine,"typegroup"));
							
							// For policies whose popdefine etype is 90270, org_code is set to Y
							// here, and mask position 2 is forced on further down.
							if ("90270".equals(getPopDefineData(popdefine,"etype"))) {
								itemscope.setOrg_code("Y");
							}
							if (evtjson != null && !evtjson.equals("") && evtjson.toString().length()>2) {
								itemscope.setPopmemo("fdmode:"+eventdet.getFdmode()+","
										+ "popzkfd:"+eventdet.getPopzkfd()+","
										+ "fdresult:"+eventhead.getFdresult()+","
										+ "modifytype:"+eventhead.getModifytype()+""
										+(!StringUtils.isEmpty(eventdet.getSupzkfd())?",supzkfd:"+eventdet.getSupzkfd():""));
							}
							PopEventDetailBean det = null;
							// Coupon-code entries clone the detail as a model-1 goods line whose
							// goods code is the coupon code, with all other dimensions cleared.
							if (index < 0) {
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
								
								// For plain details and OR combos the coupon row joins the current
								// item group as the next row. For other combos it gets the combo
								// code as its relation, takes the current group number and then
								// advances the counter, with grouprow 1.
								if (StringUtils.isEmpty(eventdet.getCombcode())) {
									itemscope.setRelation("0");
									itemscope.setItemgroup(itemgroup);
									
									grouprow++;
									itemscope.setGrouprow(grouprow);
								} else {
									GroupCodeHeadBean grouphead = alreadygroupcode.get(eventdet.getCombcode());
									if ("OR".equalsIgnoreCase(grouphead.getGrouprelation())) {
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
								
								// The unit code YHM marks coupon-code rows; they carry no quantity
								// or amount condition.
								itemscope.setUnit_code("YHM");
								itemscope.setCondmode("0");
								itemscope.setCondsl(0.);
								itemscope.setCondje(0.);
							} else {
								if (StringUtils.isEmpty(eventdet.getCombcode())) {
									det = eventdet;
									itemscope.setRelation("0");
									itemscope.setItemgroup(itemgroup);
									
									// A plain detail emitted alone gets grouprow 0; with a coupon
									// row before it, rows are numbered 1, 2.
									if (combitems.size() > 1) {
										grouprow++;
										itemscope.setGrouprow(grouprow);
									} else {
										itemscope.setGrouprow(0);
									}

									//检查是否过滤
									if (!StringUtils.isEmpty(eventdet.getZkqno())) {
										// A plain detail that has a coupon code requires a
										// quantity of 1.
										itemscope.setCondmode("1");
										itemscope.setCondsl(1.);
										itemscope.setCondje(0.);
									} else {
										itemscope.setCondmode("0");
										itemscope.setCondsl(0.);
										itemscope.setCondje(0.);
									}
								} else {
									GroupCodeHeadBean grouphead = alreadygroupcode.get(eventdet.getCombcode());
									// index is the position in the sorted group rows, as collected
									// into combitems above.
									GroupCodeDetailBean groupdet = grouphead.getGroupcodedetail().get(index);
									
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
	
									// Group setting model 6 is converted to detail model 7. Model
									// 1 keeps the group row's unit code when there is one, and
									// other models are copied as they are.
									if (groupdet.getGroupsetmodel().equals("6")){
										det.setPopsetmodel ("7");
									} else if (groupdet.getGroupsetmodel().equals("1")) {
										det.setPopsetmodel ("1");
										if (!StringUtils.isEmpty(groupdet.getUnitcode())) det.setUnitcode(groupdet.getUnitcode());
									} else det.setPopsetmodel (groupdet.getGroupsetmodel());
									
									//组合详情中
									if (combogroup >= 0) {
										// A change of groupno starts a new item group and restarts
										// the row count.
										if (groupdet.getGroupno() != combogroup) {
											//重置组
											itemgroup++;
											grouprow = 0;
										}
									}
									
									combogroup = groupdet.getGroupno();
									//检查条件
									if ("OR".equalsIgnoreCase(grouphead.getGrouprelation())) {
										// OR combos take their condition from the group row's
										// row-level mode and threshold; AND-style combos (below)
										// use the group-level ones. A J or S mode applies its
										// dictionary condmode only when the threshold is positive.
										// Any other mode falls back to condmode 1 with a quantity
										// of 1.
										itemscope.setRelation("0");
										itemscope.setItemgroup(itemgroup);
										
										grouprow++;
										itemscope.setGrouprow(grouprow);
										itemscope.setCondmode("0");

										String condmode = findDictDataValue(lstdictdata,"rulecondtype",groupdet.getRowmode());
										if ("J".equalsIgnoreCase(groupdet.getRowmode())) {
											//金额
											itemscope.setCondje(groupdet.getRowamt());
											if (itemscope.getCondje() > 0) itemscope.setCondmode(condmode);
										} else if ("S".equalsIgnoreCase(groupdet.getRowmode())) {
											//数量
											itemscope.setCondsl(groupdet.getRownums());
											if (itemscope.getCondsl() > 0) itemscope.setCondmode(condmode);
										} else {
											itemscope.setCondmode("1");
											itemscope.setCondsl(1.);
										}
									}
									else {
										itemscope.setRelation(eventdet.getCombcode());
										itemscope.setItemgroup(itemgroup);
										
										grouprow++;
										itemscope.setGrouprow(grouprow);
										itemscope.setCondmode("0");

										String condmode = findDictDataValue(lstdictdata,"rulecondtype",groupdet.getGroupmode());
										if ("J".equalsIgnoreCase(groupdet.getGroupmode())) {
											//金额
											itemscope.setCondje(groupdet.getGroupamt());
											if (itemscope.getCondje() > 0) itemscope.setCondmode(condmode);
										} else if ("S".equalsIgnoreCase(groupdet.getGroupmode())) {
											//数量
											itemscope.setCondsl(groupdet.getGroupnum());
											if (itemscope.getCondsl() > 0) itemscope.setCondmode(condmode);
										} else {
											itemscope.setCondmode("1");
											itemscope.setCondsl(1.);
										}
									}
									
								}
							}
						
							// This call fills the scope row's codes from the chosen detail and
							// returns the final mask; rows with no mask are skipped and nothing is
							// written for them.
							codemode = getDetailCodeMode(det,itemscope,eventhead.getBillmoduleid());
							if (StringUtils.isEmpty(codemode)) continue;
							
							if ("90270".equals(getPopDefineData(popdefine,"etype"))) {
								StringBuffer buffer = new StringBuffer(codemode);
								buffer.setCharAt(2,'1');
								itemscope.setCodemode(buffer.toString());
								
							} else 	itemscope.setCodemode(codemode);

							//是否参与促销
							itemscope.setJoinmode("N".equalsIgnoreCase(det.getPopjoinmodel()) ? "N" : "Y");
							// Excluded rows may have their join mode replaced by the nojoin value
							// from the module's extension definition for this corp.
							if ("N".equalsIgnoreCase(itemscope.getJoinmode()) && mappopextend != null) {
								//是否有扩展定义
								Map<String,Object> def = findPopExtend(mappopextend,eventhead.getBillmoduleid(),null,eventhead.getCorpid());
								if (def != null) {
									String joinmode = getPopDefineData(def,"nojoin");
									if (!StringUtils.isEmpty(joinmode)) itemscope.setJoinmode(joinmode);
								}
							}
							
							//设置唯一约束
							itemscope.setCstr2(createDimenKey(codemode,itemscope));
							
													
							// Dates come from the time slot when it has them; otherwise they come
							// from the event head, formatted as yyyy-MM-dd.
							if (!StringUtils.isEmpty(tm.getPopsdate())) itemscope.setSta_date(datefmt.format(tm.getPopsdate()));
							else itemscope.setSta_date(datefmt.format(eventhead.getSdate()));
							
							if (!StringUtils.isEmpty(tm.getPopedate())) itemscope.setEnd_date(datefmt.format(tm.getPopedate()));
							else itemscope.setEnd_date(datefmt.format(eventhead.getEdate()));
							
							// Missing times default to the full day, 00:00 to 23:59.
							itemscope.setSta_time(tm.getPopstime());
							if (StringUtils.isEmpty(itemscope.getSta_time())) itemscope.setSta_time("00:00");
							itemscope.setEnd_time(tm.getPopetime());
							if (StringUtils.isEmpty(itemscope.getEnd_time())) itemscope.setEnd_time("23:59");
							
							// Weekdays are listed Sunday=0 to Saturday=6. Monday and Wednesday
							// give "1,3"; all seven days, or the popall flag, give %.
							if ("Y".equalsIgnoreCase(tm.getPopall())) {
								itemscope.setWeeklist("%");
							} else {
								StringBuffer sb = new StringBuffer();
								if ("Y".equalsIgnoreCase(tm.getPopsun())) sb.append("0,");  
								if ("Y".equalsIgnoreCase(tm.getPopmon())) sb.append("1,");  
								if ("Y".equalsIgnoreCase(tm.getPoptue())) sb.append("2,");  
								if ("Y".equalsIgnoreCase(tm.getPopwed())) sb.append("3,");  
								if ("Y".equalsIgnoreCase(tm.getPopthu())) sb.append("4,");  
								if ("Y".equalsIgnoreCase(tm.getPopfri())) sb.append("5,");  
								if ("Y".equalsIgnoreCase(tm.getPopsat())) sb.append("6,");  
								if (sb.length() > 0) sb.setLength(sb.length()-1);
								if ("0,1,2,3,4,5,6".equals(sb.toString())) 
									itemscope.setWeeklist("%");
								else
									itemscope.setWeeklist(sb.toString());
							}

							// Any isvipzk value other than empty or Y is copied to poszsz as it
							// is; otherwise poszsz is Y.
							if (!StringUtils.isEmpty(eventhead.getIsvipzk()) && !"Y".equalsIgnoreCase(eventhead.getIsvipzk())) {
								itemscope.setPoszsz(eventhead.getIsvipzk());
							} else itemscope.setPoszsz("Y");
							itemscope.setPopmax(det.getOrderlimit());
							itemscope.setLevelzkl(det.getPopmaxzk());
								
							// A time-slot price wins over a rate, and a rate over an amount,
							// giving price modes 4, 5 and 6 respectively. Without any of these the
							// row keeps no price mode.
							String prcmode = null;
							if (tm.getDisprice() > 0) prcmode = "4";
							else if (tm.getDisrate() > 0) prcmode = "5";
							else if (tm.getDisamt() > 0) prcmode = "6";
								
							if (!StringUtils.isEmpty(prcmode)) {
								itemscope.setPrcmode(prcmode);
								if ("1".equals(prcmode) || "4".equals(prcmode)) itemscope.setPoplsj(tm.getDisprice());
								else if ("2".equals(prcmode) || "5".equals(prcmode)) itemscope.setPoplsj(tm.getDisrate());
								else if ("3".equals(prcmode) || "6".equals(prcmode)) itemscope.setPoplsj(tm.getDisamt());
							}
								
							itemscope.setPoplsjzkfd(det.getPopzkfd());
							itemscope.setPophyjzkfd(det.getPophqfd());
							itemscope.setPoplsjfdff(det.getPoprestoretype());
							// If any of the detail, time slot, rule or pay line is flagged
							// cancelled, nsta is set to 2022.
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
							
							//批量生成数据
							if (StringUtils.isEmpty(itemscope.getTag_code3())) 
								storage.insert(itemscope);
							else {
								// A comma-separated tag_code3 produces one row per value. The
								// first row keeps the seqno and later rows get new ones, and each
								// row's unique key is rebuilt. Example: A,B gives two rows.
								String[] Popjx = itemscope.getTag_code3().split(",");
								if (Popjx.length < 1) {
									storage.insert(itemscope);
								}
								for(int j=0;j<Popjx.length;j++){
									itemscope.setTag_code3(Popjx[j]);
									itemscope.setCstr2(createDimenKey(codemode,itemscope));
									if (j>0) itemscope.setSeqno(UniqueID.getUniqueID());
									storage.insert(itemscope);
								}
							}
							//设置限量信息
							if (det.getCustdaylimit() > 0 || det.getCusttotlimit() > 0 || det.getTopicdaylimit() > 0 || det.getTopictotlimit() > 0) {
								// Coupon-code and combo entries share one POLY limit keyed %. A
								// plain detail gets an ITEM limit keyed by the scope row's seqno,
								// which after a tag_code3 split is the seqno of the last row
								// written.
								String limitmode = "POLY";
								String limitkey = null; 
								if (!StringUtils.isEmpty(eventdet.getZkqno())) {
									limitkey = "%"; 
								} else if (!StringUtils.isEmpty(eventdet.getCombcode())) {
									limitkey = "%"; 
								} else {
									limitmode = "ITEM";
									limitkey = String.valueOf(itemscope.getSeqno());
								}
								
								//生成限制
								if (lastlimitkey ==null || (lastlimitkey != null && !lastlimitkey.equalsIgnoreCase(limitkey))) {
									// A new limit row is written only when the key differs from
									// the previous one for this detail; all values are quantities
									// (popsl).
									lastlimitkey = limitkey; 
									EvtPolicyLimitBean policylimit2 = new EvtPolicyLimitBean();
									policylimit2.setEnt_id(eventhead.getEnt_id());
									policylimit2.setSeqno(UniqueID.getUniqueID());
									policylimit2.setEvt_id(eid);
									policylimit2.setPolicy_id(pid);
									policylimit2.setLadder_id(0); 
									policylimit2.setCorp_id(eventhead.getCorpid());
									policylimit2.setEvt_scd(StringUtils.isEmpty(eventhead.getTpid()) ? 0L : Long.parseLong(eventhead.getTpid()));
									policylimit2.setBillid(eventhead.getBillno());

									policylimit2.setLimit_mode(limitmode);
									policylimit2.setCop_type(limitkey); 

									if (det.getCustdaylimit() > 0) {
										policylimit2.setCons_day_popcs(0);
										policylimit2.setCons_day_popsl(det.getCustdaylimit());
										policylimit2.setCons_day_popje(0.);
									}
									if (det.getCusttotlimit() > 0) {
										policylimit2.setCons_popcs(0);
										policylimit2.setCons_popsl(det.getCusttotlimit());
										policylimit2.setCons_popje(0.);
									}
									if (det.getTopicdaylimit() > 0) {
										policylimit2.setDay_popcs(0);
										policylimit2.setDay_popsl(det.getTopicdaylimit());
										policylimit2.setDay_popje(0.);
									}
									if (det.getTopictotlimit() > 0) {
										policylimit2.setTot_popcs(0);
										policylimit2.setTot_popsl(det.getTopictotlimit());
										policylimit2.setTot_popje(0.);
									}
									
									storage.insert(policylimit2);
								}
							}
						}
					}
				}
			}
		}
	}
	
}
