/*
 * Builds one policy record for each pair of dimension and event rule and inserts it into storage.
 * It also writes the policy id back into the shared evtids map under "<ruleno>_<dim>", where later
 * conversion steps read it. Rules whose bill number is numeric are loaded from storage together
 * with their condition, gift, account-type and limit rows. "EVT"-prefixed and "NOPOP" rules get a
 * generated id instead, reused per key. Policy fields come from the loaded rule when there is one
 * and otherwise from the pop definition entry. When the head carries exactly one rule, a
 * points-consumption coupon result is inserted alongside each policy.
 */
package com.calnotor.omp.work.componet.popmodel;

import com.calnotor.ocp.common.exception.ServiceException;
import com.calnotor.ocp.common.util.PrecisionUtils;
import com.calnotor.ocp.common.util.UniqueID;
import com.calnotor.omd.storage.FStorageOperations;
import com.calnotor.omp.work.entity.event.PopEventHeadBean;
import com.calnotor.omp.work.entity.event.PopEventRuleBean;
import com.calnotor.omp.work.entity.popmodel.EvtPolicyBean;
import com.calnotor.omp.work.entity.popmodel.EvtResultCouponBean;
import com.calnotor.omp.work.entity.rule.PopRuleAccntBean;
import com.calnotor.omp.work.entity.rule.PopRuleAccntLimitBean;
import com.calnotor.omp.work.entity.rule.PopRuleDetailBean;
import com.calnotor.omp.work.entity.rule.PopRuleGiftBean;
import com.calnotor.omp.work.entity.rule.PopRuleHeadBean;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.data.domain.Sort;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.stereotype.Component;
import org.springframework.util.StringUtils;

/**
 * 积分消费换券单据转换
 *
 */
@Component("omp.work.popmodeljfxf")
public class PopEventJFXFConvertModel extends PopEventConvertModel {

	/**
	 * Precondition: evtids must already hold an "evt_id" entry for every rule/dimension key; this
	 * step adds "policy_id" to each entry.
	 */
	@Override
	protected void convertEvtPolicy(
			FStorageOperations storage, 
			PopEventHeadBean eventhead, 
			List<String> dimens,
			Map<String, Map<String, Long>> evtids) throws Exception {
		
		List<PopEventRuleBean> rules = getEventRuleList(eventhead);
		
		// Caches generated policy ids per key within one call, so rules that resolve to the same
		// key (for example two NOPOP rules with the same module id) share one id.
		Map<String, Long> alreadyinsert=new HashMap<String, Long>();
		
		// 单据对应所有方案
		for(String dim : dimens) {
			// 循环当前单据所有规则
			for(PopEventRuleBean eventrule : rules) {
				// 找到当前维度组合对应evt_id
				long eid=0,pid=0;
				// NOPOP rules are keyed by module id, others by bill number; e.g. billno "NOPOP",
				// module "M1", dim "A_01" gives ekey "M1_A_01".
				String ruleno="NOPOP".equalsIgnoreCase(eventrule.getPoprulebillno())?eventrule.getPoprulemoduleid():eventrule.getPoprulebillno();
				String ekey=ruleno+"_"+dim;
				// A key absent from evtids throws NullPointerException here and aborts the
				// conversion.
				eid=evtids.get(ekey).get("evt_id");

				// 获取规则的支付限制
				PopRuleHeadBean rule=null;
				// The -1 limit keeps trailing empty fields, so a dim such as "A_" yields an empty
				// paycode rather than a one-element array; the dim still needs at least one
				// underscore.
				String[] ss=dim.split("_", -1);
				String paycode=ss[1];
				
				// 非最新方案需要关联规则
				if(!(eventrule.getPoprulebillno().startsWith("EVT")||"NOPOP".equalsIgnoreCase(eventrule.getPoprulebillno()))) {
					// For stored rules the numeric bill number itself becomes the policy id, so
					// the same rule always maps to the same pid.
					pid=Long.parseLong(eventrule.getPoprulebillno());

					// One ent_id/billno filter is reused for the head and for all four child
					// collections; each child query gets its own Sort.
					Criteria criteria = Criteria.where("ent_id").is(eventhead.getEnt_id())
				        							.and("billno").is(eventrule.getPoprulebillno());

					Query query =new Query(criteria);
					rule = storage.selectOne(query, PopRuleHeadBean.class);
			        // A referenced rule that is not in storage raises ServiceException 10003,
			        // which stops the whole conversion.
			        if(rule==null) {
			        	throw new ServiceException("10003", "{0} {1} [{2}] does not exist",
			        			new Object[] {"poprulehead","billno",eventrule.getPoprulebillno()});
			        }
					
					// 规则条件设置
					query.with(new Sort(new String[] { "rulecondition" }));
			        // Condition rows are sorted by rulecondition ascending, so index 0 later holds
			        // the lowest threshold.
			        rule.setPopruledetail(storage.select(query, PopRuleDetailBean.class));

					// 规则结果设置:结果商品
			        query = new Query(criteria);
					query.with(new Sort(new String[] { "rowno","groupno" }));
			        rule.setPoprulezpdet(storage.select(query, PopRuleGiftBean.class));

					// 规则结果设置:结果券种
			        query = new Query(criteria);
					query.with(new Sort(new String[] { "rowno" }));
					rule.setPopruleaccnttypedet(storage.select(query, PopRuleAccntBean.class));
					
					// 规则页签:限制设置
					query = new Query(criteria);
					query.with(new Sort(new String[] { "rowno" }));
					rule.setPopruleaccntlimit(storage.select(query, PopRuleAccntLimitBean.class));
				}else {
					// Generated ids are looked up before creating a new one, keeping pids stable
					// across rules that share a key.
					if(alreadyinsert.containsKey(ekey))
						pid=alreadyinsert.get(ekey);
					else {
						pid=UniqueID.getUniqueID();
						alreadyinsert.put(ekey, pid);
					}
				}
				// Publishes the pid so later steps, such as the gift conversion that reads
				// "policy_id", link their records to this policy.
				evtids.get(ekey).put("policy_id",pid);

				// 设置优惠方案
				Map<String,Object> popdefine=findPopDefine(mappopdefine,eventhead.getBillmoduleid(),eventrule.getPoprulemoduleid());
				
				EvtPolicyBean evtpolicy = new EvtPolicyBean();
				evtpolicy.setEnt_id(eventhead.getEnt_id());
				evtpolicy.setPid(pid);
				evtpolicy.setPname(eventrule.getPoprulebillno_name());
				// An empty rule name falls back to the definition's "typename".
				if(StringUtils.isEmpty(evtpolicy.getPname())) evtpolicy.setPname(getPopDefineData(popdefine,"typename"));
				evtpolicy.setEvt_id(eid);
				evtpolicy.setCorp_id(eventhead.getCorpid());
				// An empty tpid gives evt_scd 0; otherwise tpid must parse as a long.
				evtpolicy.setEvt_scd(StringUtils.isEmpty(eventhead.getTpid())?0:Long.parseLong(eventhead.getTpid()));
				evtpolicy.setPri(0);
				evtpolicy.setPtype(getPopDefineData(popdefine,"typeid"));
				evtpolicy.setPgroup(getPopDefineData(popdefine,"typegroup"));
				evtpolicy.setBillid(eventhead.getBillno());
				
				// 单据
				evtpolicy.setPsymbol(rule!=null?rule.getPopsymbol():getPopDefineData(popdefine,"psymbol"));
				// Symbol precedence is loaded rule, then pop definition, then event head when both
				// are empty.
				if(StringUtils.isEmpty(evtpolicy.getPsymbol())) evtpolicy.setPsymbol(eventhead.getPopsymbol());
				
				evtpolicy.setPopmode(getPopDefineData(popdefine,"popmode"));
				evtpolicy.setPrcprecision(!StringUtils.isEmpty(eventhead.getPrcprecision())?eventhead.getPrcprecision()
						:getPopDefineData(popdefine,"prcprecision"));
				
				// 优先级
				if("Y".equalsIgnoreCase(eventrule.getTaketype())) evtpolicy.setSelmode("0");
				else if("A".equalsIgnoreCase(eventrule.getTaketype())) evtpolicy.setSelmode("1");
				else evtpolicy.setSelmode("2");
				
				// 编码累加模式
				evtpolicy.setSummode(rule!=null?StringUtils.isEmpty(rule.getRulegroupmode())?"0":rule.getRulegroupmode()
						:getPopDefineData(popdefine,"summode"));
				// 触发方式
				evtpolicy.setSumflag(rule!=null?findDictDataValue(lstdictdata,"rulegrouptype",rule.getRulegrouptype()):getPopDefineData(popdefine,"sumflag"));
				// 触发类型
				evtpolicy.setCondtype(rule!=null?findDictDataValue(lstdictdata,"rulecyclictype",rule.getRulecyclictype()):getPopDefineData(popdefine,"condtype"));
				// 触发模式
				evtpolicy.setCondmode(rule!=null?findDictDataValue(lstdictdata,"rulecondtype",rule.getRulecondtype()):getPopDefineData(popdefine,"condmode"));
				
				// 去除特价商品
				evtpolicy.setCalcmaxje(0d);
				
				// 会员规则
				evtpolicy.setIslowrule(rule!=null?findDictDataValue(lstdictdata,"ruledisprotype",rule.getRuledisprotype()):getPopDefineData(popdefine,"islowrule"));
				
				// 支付规则
				evtpolicy.setPayexcpispop(rule!=null?findDictDataValue(lstdictdata,"rulepaytype",rule.getRulepaytype()):getPopDefineData(popdefine,"payexcpispop"));
				
				// Payment check is "Y" only when the dim's second segment (the pay code) is
				// non-empty.
				evtpolicy.setPaypopcheck("N");
				if(!StringUtils.isEmpty(paycode)) evtpolicy.setPaypopcheck("Y");
				
				// 优惠上限
				if(rule!=null&&rule.getUpperlimit()>0) {
					// Only a loaded rule with a positive limit sets a cap: these five module ids
					// cap calcmaxje, 6001209 caps maxpopsl, and any other module caps maxpopje.
					if("6001201".equals(rule.getBillmoduleid())||"6001202".equals(rule.getBillmoduleid())
							||"6001206".equals(rule.getBillmoduleid())||"6001204".equals(rule.getBillmoduleid())
							||"6001210".equals(rule.getBillmoduleid())) {
						evtpolicy.setCalcmaxje(rule.getUpperlimit());
					}else if("6001209".equals(rule.getBillmoduleid())){
						evtpolicy.setMaxpopsl(rule.getUpperlimit());
					}else {
						evtpolicy.setMaxpopje(rule.getUpperlimit());
					}
				}
				
				evtpolicy.setMemo("");
				
				// 支付例外优惠
				evtpolicy.setCstr1(rule!=null?rule.getExcetaccntcode():null);
				// 有优惠支付禁止优惠
				evtpolicy.setCstr2(getPopDefineData(popdefine,"excppay"));
				
				// 积分消费累计条件等于支付金额
				if(rule!=null&&"6001204".equalsIgnoreCase(rule.getBillmoduleid())
						&&"J".equalsIgnoreCase(rule.getRulecondtype())) {
	    	    	// For module 6001204 with condition type J, nnum1 sums one ratio per account
	    	    	// row. Calc mode 1 adds amt/condje, mode 2 adds face_val*zs/condje, and any
	    	    	// other mode adds ratio. Modes 1 and 2 add 1 per row when condje is 0.
	    	    	// Example: condje 100, mode 1, amts 10 and 20 give 0.1+0.2=0.3.
	    	    	double condje=0;
	    	    	if(rule.getPopruledetail() != null && rule.getPopruledetail().size()>0) 
	    	    		condje=rule.getPopruledetail().get(0).getRulecondition();
	    	    	
	    	    	double ld=0;
	    	    	if(rule.getPopruleaccnttypedet() != null && rule.getPopruleaccnttypedet().size()>0) {
	    	    		// 增加累计规则累计结果
	    	    		for(PopRuleAccntBean accnt : rule.getPopruleaccnttypedet()) {
	    	    			// 按照金额累计/礼券券面累计/按照固定数量累计
	    	    			if("1".equals(rule.getRulecalcmode()))
	    	        			ld=PrecisionUtils.doubleConvert(ld+(condje>0?accnt.getAmt()/condje:1));
	    	    			else if("2".equals(rule.getRulecalcmode()))
	    	        			ld=PrecisionUtils.doubleConvert(ld+(condje>0?accnt.getFace_val()*accnt.getZs()/condje:1));
	    	    			else
	    	        			ld=PrecisionUtils.doubleConvert(ld+accnt.getRatio());
	    	    		}
	    	    	}
					evtpolicy.setNnum1(ld);
				}
				
				// 保存策略换券结果
				List<PopEventRuleBean> eventrules=eventhead.getPopeventruledet();
				// Uses the head's single rule (not eventrule) for the points fields, and inserts
				// one coupon result per dimension, sharing this policy's pid and eid.
				if(eventrules!=null&&eventrules.size()==1) {
					PopEventRuleBean rulebean=eventrules.get(0);
					EvtResultCouponBean result = new EvtResultCouponBean();
					result.setEnt_id(eventhead.getEnt_id());
					result.setSeqno(UniqueID.getUniqueID());
					result.setLadder_id(0);
					result.setPolicy_id(pid);
					result.setEvt_id(eid);
					result.setCorp_id(eventhead.getCorpid());
					result.setEvt_scd(StringUtils.isEmpty(eventhead.getTpid())?0:Long.parseLong(eventhead.getTpid()));
					result.setBillid(eventhead.getBillno());
					// 换券结果
					result.setPay_name("积分消费");
					result.setCop_type("JFXF");
					result.setCalc_mode("5");	// 按金额累计
					result.setCop_je(rulebean.getJf());
					result.setUse_levelje(rulebean.getRulecondition());
					result.setPot_cashje(rulebean.getZsamt());
					result.setPot_cashrate(rulebean.getZsbl());
					result.setPot_maxje(rulebean.getMaxamt());
					// 换券
					result.setResulttype("6");
					storage.insert(result);
				}

				// 插入优惠方案
				storage.insert(evtpolicy);
			}
		}
	}
}
