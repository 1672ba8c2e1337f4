package com.calnotor.omp.work.componet.popmodel;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.calnotor.ocp.common.component.BasicComponent;
import com.calnotor.ocp.common.util.PrecisionUtils;
import com.calnotor.ocp.common.util.UniqueID;
import com.calnotor.ocp.common.util.Utils;
import com.calnotor.omd.storage.FStorageOperations;
import com.calnotor.omp.work.entity.event.PopEventDetailBean;
import com.calnotor.omp.work.entity.event.PopEventHeadBean;
import com.calnotor.omp.work.entity.event.PopEventPayBean;
import com.calnotor.omp.work.entity.event.PopEventRandomBean;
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
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.data.mongodb.core.query.Update;
import org.springframework.util.StringUtils;

/**
 * Builds event policy records (policy, ladder, gift, limit and coupon rows) from a promotion event
 * and collects them as JSON in modelJson. Output keys are only added when their array is
 * non-empty.
 */
public class PopEventConvertModel extends BasicComponent {

	JSONObject modelJson = new JSONObject();

	protected Map<String, Map<String, Object>> mappopdefine = null;

	protected List<Map<String, Object>> lstdictdata = null;
	
	private static Map<String,String> dictdetailPro1 = new HashMap();

        /**
         * Produces one policy per rule for every dimension, so the output is dimens.size() times
         * rules.size() policies, minus iterations cut short by continue. evtids must already hold
         * an entry keyed ruleno + "_" + dim carrying "evt_id", or the lookup throws a
         * NullPointerException. When insrt is false nothing is inserted, but the coupon-attribute
         * update and the topic account select still hit storage.
         */
        protected void convertEvtPolicy(FStorageOperations storage, PopEventHeadBean eventhead, List<String> dimens,Map<String, Map<String, Long>> evtids, boolean insrt) throws Exception {
                JSONArray policyArr = new JSONArray();
		JSONArray laddersArr = new JSONArray();
		JSONArray giftsArr = new JSONArray();
		JSONArray limitsArr = new JSONArray();
		JSONArray resultArr = new JSONArray();

		// Each dimension walks the full rule list in this order, which sets the order of the
		// arrays written to modelJson.
		List<PopEventRuleBean> rules = getEventRuleList(eventhead);
                String bmid=eventhead.getBillmoduleid();
		SimpleDateFormat datefmt = new SimpleDateFormat("yyyy-MM-dd");
		SimpleDateFormat datetimefmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

		List<TopicAccntBean> topicaccntlst = null;

		// 多个维度只存在一次政策,且相同的维度只存在一次政策例如:0_%,0_010001(门店),0_120001(微信支付)
		Map<String, Long> alreadyinsert = new HashMap<String, Long>();

		for (String dim : dimens) {
		 for (PopEventRuleBean eventrule : rules) {
			int pri = 0;

			long eid = 0;
			long pid = 0;

			// A "NOPOP" bill number names no real rule, so the rule module id stands in as the
			// key. This key must match the one used to fill evtids.
			String ruleno = "NOPOP".equalsIgnoreCase(eventrule.getPoprulebillno()) ? eventrule.getPoprulemoduleid()
					: eventrule.getPoprulebillno();

			String ekey = ruleno + "_" + dim;

			// Unboxing into a long throws if the "evt_id" entry is missing.
			eid = evtids.get(ekey).get("evt_id");

			// 处理维度
			PopEventPayBean eventpay = null;
			// A dimension must contain an underscore. With no underscore, ss[1] throws
			// ArrayIndexOutOfBoundsException. With a trailing underscore such as "0_", split drops
			// the empty tail and ss[1] throws as well.
			String ss[] = dim.split("_");
			String paycode = ss[1];
			// A "%" pay code stands for every payment method, so no event pay row is looked up.
			// eventpay therefore stays null for wildcard dimensions, and the PAYDISCOUNT branch is
			// skipped for them.
			if (!StringUtils.isEmpty(paycode) && !"%".equals(paycode))
				eventpay = findEventPay(eventhead.getPopeventpaydet(), paycode);

			PopRuleHeadBean rule = null;

			// A numeric bill number is taken to be a stored rule, and parseLong throws on any
			// other text. Bill numbers starting with "EVT" and "NOPOP" get a generated policy id
			// instead, and rule stays null.
			if (!eventrule.getPoprulebillno().startsWith("EVT") && !"NOPOP".equalsIgnoreCase(eventrule.getPoprulebillno())) {
				pid = Long.parseLong(eventrule.getPoprulebillno());
				rule = getPopRule(storage, eventhead, eventrule);
			} else {
				// 处理非政策的票据
				if (alreadyinsert.containsKey(ekey)) {
					pid = alreadyinsert.get(ekey);
				} else {
					pid = UniqueID.getUniqueID();

					alreadyinsert.put(ekey, pid);
				}
			}
			
			//把相同的维度赋上pid  应该是只有维度名 **_paycode
			evtids.get(ekey).put("policy_id", pid);

			Map<String, Object> popdefine = new HashMap<String, Object>();
			// Module 6002214 first maps its rule type through dictdetailPro1 to another bill
			// module for the definition lookup. When the rule type has no mapping it falls back to
			// its own module id.
			if(eventhead.getBillmoduleid().equals("6002214")){
				String billmoduleid_tmp = dictdetailPro1.get(eventhead.getRuletype());
				if(billmoduleid_tmp==null){
					billmoduleid_tmp = eventhead.getBillmoduleid();
				}
				popdefine = findPopDefine(mappopdefine, billmoduleid_tmp, eventrule.getPoprulemoduleid());
				}else{
				popdefine = findPopDefine(mappopdefine, eventhead.getBillmoduleid(), eventrule.getPoprulemoduleid());
			}
			/* 开始生成政策 */
			EvtPolicyBean evtpolicy = new EvtPolicyBean();
			evtpolicy.setEnt_id(eventhead.getEnt_id());
			// Creation time is stored in whole seconds since the epoch.
			evtpolicy.setTcrd(new Date().getTime() / 1000);
			evtpolicy.setPid(pid);
			evtpolicy.setPname(eventrule.getPoprulebillno_name());

			// The name falls back in order: rule bill name, event memo, then the definition's
			// typename.
			if (StringUtils.isEmpty(evtpolicy.getPname()))
				evtpolicy.setPname(eventhead.getMemo());
			if (StringUtils.isEmpty(evtpolicy.getPname()))
				evtpolicy.setPname(getPopDefineData(popdefine, "typename"));
			//超量折扣类 按方案的循环类型确定命名
			if(("6001237").equalsIgnoreCase(eventhead.getBillmoduleid())){
				if(eventhead.getCycletype().equals("4")){
					evtpolicy.setPname("超量折扣（多阶梯不循环）");
				}else if(eventhead.getCycletype().equals("5")){
					evtpolicy.setPname("超量折扣（多阶梯循环）");
				}
			}
			
			evtpolicy.setEvt_id(eid);
			evtpolicy.setCorp_id(eventhead.getCorpid());
			// An empty tpid maps to 0. Any non-numeric tpid throws NumberFormatException, and the
			// same applies everywhere evt_scd is set.
			evtpolicy.setEvt_scd(StringUtils.isEmpty(eventhead.getTpid()) ? 0 : Long.parseLong(eventhead.getTpid()));
			// 方案优先级*100 - ((品牌，门店,小时)+1)
			pri = StringUtils.isEmpty(popdefine.get("pri")) ? 10 :  Integer.parseInt(popdefine.get("pri").toString());
			// Only the last two digits of the definition priority are kept, then scaled by 100,
			// and the dimension adds a smaller offset. For example, pri 1203 gives 3 * 100 = 300,
			// plus the dimension value.
			pri = pri % 100 * 100 + getEventDimenPri(dim, null);
			evtpolicy.setPri(pri);
			evtpolicy.setPtype(getPopDefineData(popdefine, "typeid"));
			evtpolicy.setPgroup(getPopDefineData(popdefine, "typegroup"));
			evtpolicy.setBillid(eventhead.getBillno());
			evtpolicy.setPsymbol(rule != null ? rule.getPopsymbol() : getPopDefineData(popdefine, "psymbol"));
			//4拼赠单独处理
			if (!"6002201".equalsIgnoreCase(eventhead.getBillmoduleid()) || rule==null) {
				if (StringUtils.isEmpty(evtpolicy.getPsymbol()))
					evtpolicy.setPsymbol(eventhead.getPopsymbol());
			}
			evtpolicy.setPopmode(getPopDefineData(popdefine, "popmode"));

			evtpolicy.setPrcprecision(!StringUtils.isEmpty(eventhead.getPrcprecision()) ? eventhead.getPrcprecision()
					: getPopDefineData(popdefine, "prcprecision"));

			// The take type maps to a selection mode: "Y" gives 0, "A" gives 1, and anything else,
			// including null, gives 2.
			if ("Y".equalsIgnoreCase(eventrule.getTaketype()))
				evtpolicy.setSelmode("0");
			else if ("A".equalsIgnoreCase(eventrule.getTaketype()))
				evtpolicy.setSelmode("1");
			else
				evtpolicy.setSelmode("2");

			// Module 6002211 always uses sum mode 1, whatever the rule or definition says.
			if( "6002211".equals(eventhead.getBillmoduleid()))
			{
				evtpolicy.setSummode("1");
			}else {
				// With a rule, an empty group mode falls back to the definition and then to "0".
				// Without a rule, the definition value is used as-is and may be null.
				evtpolicy.setSummode(rule != null
					? StringUtils.isEmpty(rule.getRulegroupmode()) ? Utils.nvl(getPopDefineData(popdefine, "summode"), "0")
							: rule.getRulegroupmode()
					: getPopDefineData(popdefine, "summode"));
			}

			// Dictionary-translated rule values win. The definition value is used only when the
			// dictionary lookup returns null.
			evtpolicy.setSumflag(rule != null
					? Utils.nvl(findDictDataValue(lstdictdata, "rulegrouptype", rule.getRulegrouptype()),
							getPopDefineData(popdefine, "sumflag"))
					: getPopDefineData(popdefine, "sumflag"));

			evtpolicy.setCondtype(rule != null
					? Utils.nvl(findDictDataValue(lstdictdata, "rulecyclictype", rule.getRulecyclictype()),
							getPopDefineData(popdefine, "condtype"))
					: getPopDefineData(popdefine, "condtype"));
			// 如果规则类型为多阶梯循环,则默认为阶梯循环
			if (rule  != null&& "6001209".equals(rule.getBillmoduleid()) && rule.getRulecyclictype().equals("7")) {
				evtpolicy.setCondtype("5");
			}
			evtpolicy.setCondmode(rule != null
					? Utils.nvl(findDictDataValue(lstdictdata, "rulecondtype", rule.getRulecondtype()),
							getPopDefineData(popdefine, "condmode"))
					: getPopDefineData(popdefine, "condmode"));
			
			evtpolicy.setCalcmaxje(0);

			evtpolicy.setIslowrule(rule != null
					? Utils.nvl(findDictDataValue(lstdictdata, "ruledisprotype", rule.getRuledisprotype()),
							getPopDefineData(popdefine, "islowrule"))
					: getPopDefineData(popdefine, "islowrule"));
                  
			evtpolicy.setPayexcpispop(rule != null ? Utils.nvl(findDictDataValue(lstdictdata, "rulepaytype", rule.getRulepaytype()),
					getPopDefineData(popdefine, "payexcpispop")) : getPopDefineData(popdefine, "payexcpispop"));

			// 设置一个应该指定的支付列表检查,用来确认是否包括指定的支付方式
			evtpolicy.setPaypopcheck("N");
			// This depends only on the dimension's pay code, which split makes non-empty for any
			// usable dimension. So "%" also sets the check to "Y".
			if (!StringUtils.isEmpty(paycode)) {
				evtpolicy.setPaypopcheck("Y");
			}

			// Result caps apply only when the rule sets a quantity or money upper limit. For
			// modules 6001201, 6001202, 6001206, 6001204 and 6001210 the quantity limit goes to
			// calcmaxje instead of the max fields.
			if (rule != null && (rule.getUpperlimit() > 0 || rule.getUpperlimitmoney() > 0)) {
				/**
				 * 1 折扣为负数,超过limit则按买单的limit-gift_money,gift_money>limit则按0(2加价买单)
				 * 2 排除折扣
				 * 3 最高返利
				 * 4 加价购
				 * 5 价格拆分发券(6001204)
				 */
				
				if (!("6001201".equals(rule.getBillmoduleid()) || "6001202".equals(rule.getBillmoduleid())|| "6001206".equals(rule.getBillmoduleid()) || "6001204".equals(rule.getBillmoduleid()) || "6001210".equals(rule.getBillmoduleid())))  {
					// 6001209 caps quantity and money separately, each only when it is positive.
					if ("6001209".equals(rule.getBillmoduleid())) {
						if (rule.getUpperlimit() > 0)
							evtpolicy.setMaxpopsl(rule.getUpperlimit());
						if (rule.getUpperlimitmoney() > 0)
							evtpolicy.setMaxpopje(rule.getUpperlimitmoney());
					}
					//免单增加结果限制
					else if (!(rule.getBillmoduleid().equals("6001230") ||rule.getBillmoduleid().equals("6001231") ||rule.getBillmoduleid().equals("6001232") ||rule.getBillmoduleid().equals("6001233")||rule.getBillmoduleid().equals("6001234")||rule.getBillmoduleid().equals("6001235")||rule.getBillmoduleid().equals("6001236")||rule.getBillmoduleid().equals("6001237")||rule.getBillmoduleid().equals("6001238")||rule.getBillmoduleid().equals("6001249")) )
						evtpolicy.setMaxpopje(rule.getUpperlimit());
					else {
						
						evtpolicy.setMaxpopsl(eventhead.getUpperlimit());
						evtpolicy.setMaxpopje(eventhead.getUpperlimitmoney());
					}
				
				} else
					evtpolicy.setCalcmaxje(rule.getUpperlimit());
			}
			// 免单结果限制
			if(("6001227").equalsIgnoreCase(eventhead.getBillmoduleid())) {
				evtpolicy.setMaxpopje(eventhead.getUpperlimit());
				}
			evtpolicy.setMemo("");

			// The cstr1 sources are applied in order: the zkq number for 6002201, otherwise the
			// rule's excluded account code. A non-empty event-head excluded code then overrides
			// both.
			if ("6002201".equals(eventhead.getBillmoduleid())&&!StringUtils.isEmpty(eventhead.getZkqno())) {
				evtpolicy.setCstr1(eventhead.getZkqno());
			}else {
				evtpolicy.setCstr1(rule != null ? rule.getExcetaccntcode() : null);
			}
			if (!StringUtils.isEmpty(eventhead.getExcetaccntcode()))
				evtpolicy.setCstr1(eventhead.getExcetaccntcode());

			// 调拨单默认为允许跨组调拨
			evtpolicy.setCstr2(getPopDefineData(popdefine, "excppay"));

			// 设置价格拆分的配货率 和配货要求
			if (rule != null && "6001204".equalsIgnoreCase(rule.getBillmoduleid()) && "J".equalsIgnoreCase(rule.getRulecondtype())) {
				double condje = 0;
				if (rule.getPopruledetail() != null && rule.getPopruledetail().size() > 0)
					condje = rule.getPopruledetail().get(0).getRulecondition();

				double ld = 0d;
				if (rule.getPopruleaccnttypedet() != null && rule.getPopruleaccnttypedet().size() > 0) {
					for (PopRuleAccntBean accnt : rule.getPopruleaccnttypedet()) {
						// Calc mode 1 adds amt / condje for each account. For example, accounts
						// with amt 50 and 30 and condje 100 give 0.5 + 0.3 = 0.8. When condje is
						// 0, each account adds 1 instead. Mode 2 uses face value times count, and
						// any other mode adds the ratio.
						if ("1".equals(rule.getRulecalcmode())) // 实际支付
							ld = PrecisionUtils.doubleConvert(ld + (condje > 0 ? accnt.getAmt() / condje : 1));
						else if ("2".equals(rule.getRulecalcmode()))// 面值
							ld = PrecisionUtils.doubleConvert(ld + (condje > 0 ? accnt.getFace_val() * accnt.getZs() / condje : 1));
						else
							// 折扣比例
							ld = PrecisionUtils.doubleConvert(ld + accnt.getRatio());
					}
				}

				evtpolicy.setNnum1(ld);
			}




			// 生成阶梯
			boolean havelimit = false;
			boolean haveladder = false;
			if (rule != null && rule.getPopruledetail() != null && rule.getPopruledetail().size() > 0) {
				haveladder = true;

				// Ladder ids are 1-based in detail order. Gifts and coupons refer back to them
				// through ladder_id, and gift groups use lid * 10.
				int lid = 0;
				for (PopRuleDetailBean det : rule.getPopruledetail()) {
					lid++;
					EvtPolicyLadderBean ladder = new EvtPolicyLadderBean();
					ladder.setEnt_id(eventhead.getEnt_id());
					ladder.setTcrd(new Date().getTime() / 1000);
					ladder.setPolicy_id(pid);
					ladder.setPri(lid);
					ladder.setLid(ladder.getPri());
					//免单增加阶梯名称
					ladder.setLname(det.getRulememo());
					ladder.setEvt_id(eid);
					ladder.setCorp_id(eventhead.getCorpid());
					ladder.setEvt_scd(StringUtils.isEmpty(eventhead.getTpid()) ? 0 : Long.parseLong(eventhead.getTpid()));
					ladder.setBillid(eventhead.getBillno());

					// An amount condition ("J") fills the money fields. Any other condition type
					// fills the quantity fields.
					if ("J".equalsIgnoreCase(rule.getRulecondtype())) {
						ladder.setLevelje(det.getRulethresholds());
						ladder.setCondje(det.getRulecondition());
						ladder.setMaxje(det.getRulelimit());
					} else {
						ladder.setLevelsl(det.getRulethresholds());
						ladder.setCondsl(det.getRulecondition());
						ladder.setMaxsl(det.getRulelimit());
						// 6001209 replaces each ladder's quantity cap with the rule's overall
						// upper limit.
						if ("6001209".equals(rule.getBillmoduleid())) {
							//阶梯上限使用结果上限
							ladder.setMaxsl(rule.getUpperlimit());
						}
					}

					ladder.setLevelminus(getPopDefineData(popdefine, "levelminus"));
					// 优惠方式
					if (!StringUtils.isEmpty(det.getPrcmode()))// 如果阶梯优惠方式不为空，则为阶梯优惠方式
						ladder.setPrcmode(det.getPrcmode());
					else if (StringUtils.isEmpty(rule.getRuleprcmode()))
					{
						// 多阶梯不循环结果方式默认为指定价  rulecyclictype 存储的是设置的阶梯优惠方式
						if ("6001209".equals(rule.getBillmoduleid()) && rule.getRulecyclictype().equals("3")) {
							ladder.setPrcmode("2");
						} else
							ladder.setPrcmode(getPopDefineData(popdefine, "prcmode"));
					} else
						ladder.setPrcmode(rule.getRuleprcmode());
					// 阶梯循环
					// 如果规则类型为阶梯循环,则默认数量类型中的循环类型
					//循环按阶梯优惠方式
				    if ("6001209".equals(rule.getBillmoduleid()) &&  rule.getRulecyclictype().equals("7"))
				    { 
				    	//多阶梯循环结果方式默认;
						ladder.setPrcmode("4");
					}
					ladder.setPopje(det.getRuleresult());
					//阶梯循环修改fb为不封顶
					if (rule !=null && "2".equals(rule.getRulecyclictype()))
						ladder.setMaxfb(1);
					else
						ladder.setMaxfb(0);

					if (!StringUtils.isEmpty(eventhead.getZkqno())) {
						ladder.setCstr1(eventhead.getZkqno());
					}
					//手信赠券mfid
					if("6001209".equals(rule.getBillmoduleid())&&!StringUtils.isEmpty(rule.getRulesharetype())) {
						ladder.setCstr2(rule.getRulesharetype());
					}
					// 集团发券（冒泡券），部门没有专柜的厂商赠送优惠券时，无论什么结果方式，小程序都可以领取多张 
					if(("6001230".equals(eventhead.getBillmoduleid())||"6001231".equals(eventhead.getBillmoduleid())||"6001232".equals(rule.getBillmoduleid()))&&!StringUtils.isEmpty(eventhead.getRulesharetype())) {
						ladder.setCstr2(eventhead.getRulesharetype());
					}
					if(("6001233".equals(rule.getBillmoduleid())||"6001234".equals(rule.getBillmoduleid())||"6001235".equals(rule.getBillmoduleid()))&& eventhead.getCycletype()!=null) {
						ladder.setCstr2(eventhead.getCycletype());
					} 
					//查看是否需要自定义阶梯属性,没有时跳过
					custEvtPolicyLadder(dim, eventrule, det, ladder);
					ladder.setNsta(2020L);
                                        
					if (insrt)
						storage.insert(ladder);
					
					laddersArr.add(beanToJson(ladder));

					// 处理阶梯额度
					if (rule.getCustdaylimit() > 0 || rule.getCusttotlimit() > 0) {
						EvtPolicyLimitBean policylimit = new EvtPolicyLimitBean();
						policylimit.setEnt_id(eventhead.getEnt_id());
						policylimit.setTcrd(new Date().getTime() / 1000);
						policylimit.setSeqno(UniqueID.getUniqueID());
						policylimit.setEvt_id(eid);
						policylimit.setPolicy_id(pid);
						policylimit.setLadder_id(0);
						policylimit.setCorp_id(eventhead.getCorpid());
						policylimit.setEvt_scd(StringUtils.isEmpty(eventhead.getTpid()) ? 0 : Long.parseLong(eventhead.getTpid()));
						policylimit.setBillid(eventhead.getBillno());
						policylimit.setLimit_mode("POLY");
						policylimit.setCop_type("%");
						if (rule.getCustdaylimit() > 0) {
							// Day and total customer limits are counted in times (popcs). The
							// quantity and money fields stay 0.
							policylimit.setCons_day_popcs((int) rule.getCustdaylimit());
							policylimit.setCons_day_popsl(0);
							policylimit.setCons_day_popje(0);
						}

						if (rule.getCusttotlimit() > 0) {
							policylimit.setCons_popcs((int) rule.getCusttotlimit());
							policylimit.setCons_popsl(0);
							policylimit.setCons_popje(0);
						}

						policylimit.setNsta(2020L);
						if (insrt)
							storage.insert(policylimit);
						
						limitsArr.add(beanToJson(policylimit));
						havelimit = true;
					}

					// 处理赠品 rulesharetype(0单品 1专卖 2品类 4专柜 5品牌) 最大购买数量按结果来
					if (rule.getPoprulezpdet() != null && rule.getPoprulezpdet().size() > 0) {

						// Gift grouping restarts for each ladder.
						int giftgroup = 1;
						int lastgroup = -1;
						int giftrow = 0;

						for (PopRuleGiftBean zp : rule.getPoprulezpdet()) {

							// Only gifts whose row number matches the current ladder's row belong
							// to it.
							if (zp.getRowno() != det.getRowno())
								continue;

							EvtResultGiftBean gift = new EvtResultGiftBean();
							gift.setEnt_id(eventhead.getEnt_id());
							gift.setTcrd(new Date().getTime() / 1000);
							gift.setSeqno(UniqueID.getUniqueID());
							gift.setLadder_id(lid);
							gift.setPolicy_id(pid);
							gift.setEvt_id(eid);
							gift.setCorp_id(eventhead.getCorpid());
							gift.setEvt_scd(StringUtils.isEmpty(eventhead.getTpid()) ? 0 : Long.parseLong(eventhead.getTpid()));
							gift.setBillid(eventhead.getBillno());

							// The is_mz flag is carried only for 6001206 and 6001201. null and any
							// value other than "Y" both give "N".
							if ("6001206".equals(rule.getBillmoduleid()) || "6001201".equals(rule.getBillmoduleid())) {
								if (rule.getIs_mz() != null) {
									if (rule.getIs_mz().equals("Y"))
										gift.setCstr1("Y");
									else
										gift.setCstr1("N");
								} else {
									gift.setCstr1("N");
								}
							}
							// 赠品类型 1单品 2专卖 3品类 4柜组 5品牌 6 券
							if ("6001206".equals(rule.getBillmoduleid()))
								gift.setGifttype(rule.getRulesharetype());
							else if ("6001201".equals(rule.getBillmoduleid())) {
								//买满折赠品默认按柜组
								gift.setGifttype("4");
							} else if ("6001203".equals(rule.getBillmoduleid())) {
								gift.setGifttype("6");
							} else if (!StringUtils.isEmpty(rule.getRulesharetype())) {
								gift.setGifttype(rule.getRulesharetype());
							} else {
								// 默认为品牌类型
								gift.setGifttype("5");
							}

							// 赠品组别 买满赠为多条组,买满折为1条组
							/**
							 * 赠送优惠券同一个规则结果组别一样（可以一次领取多张相同规则的），不同规则结果组别不一样
							 * */
							if ("6001203".equals(rule.getBillmoduleid())) {
								gift.setRelation(zp.getZkqno());
								gift.setGiftgroup(lid * 10 + giftgroup);
								gift.setGrouprow(0);//	券的限制为0 
								giftgroup++;
								
								//插入本次活动导入的券号到券属性表
								if(!StringUtils.isEmpty(rule.getZkqtype())) {
									 // This writes the event's start and end dates onto the
									 // imported coupon account. It runs even when insrt is false.
									 Criteria criteria = Criteria.where("ent_id").is(eventhead.getEnt_id()).and("type_id").is(rule.getZkqtype()).and("accnt_no").is(zp.getZkqno());
									 Query query = new Query(criteria);
									 Update upt = new Update();
									 upt.set("eff_date",eventhead.getSdate());
									 upt.set("exp_date",eventhead.getEdate());
									 upt.set("act_before",eventhead.getEdate());
									 storage.update(query, upt,"accnt_coupon");
								}
							} else {
								// A change of group number moves to the next group and restarts
								// the row count. Gifts are assumed to be ordered by group number,
								// because a group that reappears later gets a new group id.
								if (lastgroup >= 0 && zp.getGroupno() != lastgroup) {
									giftgroup++;
									giftrow = 0;
								}
								lastgroup = zp.getGroupno();

								gift.setRelation("1");
								gift.setGiftgroup(lid * 10 + giftgroup);
								giftrow++;
								//此处为快速的次数。
								gift.setGrouprow(giftrow);
							}

							gift.setGiftsl(zp.getZsnum());
							gift.setGiftmaxsl(zp.getDjlimit());

							// 获取详情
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
							if (!StringUtils.isEmpty(zp.getGoodstype())) {
								goodsdet.setGoodstype(zp.getGoodstype());
							}

							// 解析范围
							EvtScopeItemBean itemscope = new EvtScopeItemBean();
							// A gift whose scope cannot be resolved to a code mode is skipped
							// entirely, and so is its limit row.
							String codemode = getDetailCodeMode(goodsdet, itemscope, eventhead.getBillmoduleid());
							if (StringUtils.isEmpty(codemode))
								continue;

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

							// The code mode pattern selects the display suffix (counter, group,
							// brand or category). Any other pattern uses the gift's own name.
							if ("0000000010".equals(codemode))
								gift.setGiftname(zp.getShopid_name() + " 专柜");
							else if ("0000000100".equals(codemode))
								gift.setGiftname(zp.getMfid_name() + " 柜组");
							else if ("0000001000".equals(codemode))
								gift.setGiftname(zp.getPpcode_name() + " 品牌");
							else if ("0000010000".equals(codemode))
								gift.setGiftname(zp.getCatcode_name() + " 品类");
							else
								gift.setGiftname(zp.getZpname());

							gift.setJoinmode("Y"); // 满足条件参与结果

							// 赠券暂时未赠品优惠价一模一样
							if ("6001206".equals(rule.getBillmoduleid())) {
								gift.setPrcmode("6");
								gift.setPoplsj(zp.getPrice());
							} else {
								String prcmode=zp.getPrcmode();
								if(StringUtils.isEmpty(prcmode))
								{//结果方式为空时取默认单体价
								  prcmode =ladder.getPrcmode();
								}
								gift.setPrcmode(prcmode);//这里取得是默认。具体赠品价格取zp.getPopprice()表里的赠品价格永远都是固定价
								gift.setPoplsj(zp.getPopprice());
							}
							if ("6001201".equals(rule.getBillmoduleid()) 
									|| "6001202".equals(rule.getBillmoduleid()) 
									|| "6001206".equals(rule.getBillmoduleid())) {
								// The fd settings are packed into a comma-separated key:value
								// memo. The optional keys are appended only when present.
								String popmemo = "fdmode:"+ zp.getFdmode() +",popzkfd:"+zp.getPopzkfd();
								if (zp.getFdresult() != null && ! zp.getFdresult().equals("")) {
									popmemo += ",fdresult:" + zp.getFdresult();
								}
								if( eventhead.getModifytype() != null && ! eventhead.getModifytype().equals("")) {
									popmemo += ",modifytype:" + eventhead.getModifytype();
								}
								if (rule.getRulesharetype() != null && ! rule.getRulesharetype().equals("") && rule.getRulesharetype().equals("2")) {
									popmemo += ",zppopzkfd:" + zp.getZppopzkfd();
								}
								// goodsdet is built above without setting supzkfd, so this key
								// depends on whatever getSupzkfd returns for a fresh bean.
								if(! StringUtils.isEmpty(goodsdet.getSupzkfd())) {
									popmemo += ",supzkfd:"+goodsdet.getSupzkfd();
								}
								gift.setPopmemo(popmemo);
							}
							gift.setNsta(2020L);

							if (insrt)
								storage.insert(gift);
							
							giftsArr.add(beanToJson(gift));

							// 处理赠品的额度
							if ((zp.getCustdaylimit() > 0 || zp.getCusttotlimit() > 0) || (zp.getTopicdaylimit() > 0 || zp.getTopictotlimit() > 0)) {
								havelimit = true;
								
								EvtPolicyLimitBean policylimit = new EvtPolicyLimitBean();
								policylimit.setEnt_id(eventhead.getEnt_id());
								policylimit.setTcrd(new Date().getTime() / 1000);
								policylimit.setSeqno(UniqueID.getUniqueID());
								policylimit.setEvt_id(eid);
								policylimit.setPolicy_id(pid);
								policylimit.setLadder_id(0);
								policylimit.setCorp_id(eventhead.getCorpid());
								policylimit.setEvt_scd(StringUtils.isEmpty(eventhead.getTpid()) ? 0 : Long.parseLong(eventhead.getTpid()));
								policylimit.setBillid(eventhead.getBillno());
								policylimit.setLimit_mode("POLY");
								// A gift-specific limit is tied to its gift through the gift's
								// seqno stored as cop_type. Rule-wide limits use "%" instead.
								policylimit.setCop_type(String.valueOf(gift.getSeqno()));
									if (zp.getCustdaylimit() > 0) {
										policylimit.setCons_day_popcs(0);
										// Gift limits are counted in quantity (popsl).
										policylimit.setCons_day_popsl(zp.getCustdaylimit());
										policylimit.setCons_day_popje(0);
									}
									if (zp.getCusttotlimit() > 0) {
										policylimit.setCons_popcs(0);
										policylimit.setCons_popsl(zp.getCusttotlimit());
										policylimit.setCons_popje(0);
									}
									if (zp.getTopicdaylimit() > 0) {
										policylimit.setDay_popcs(0);
										policylimit.setDay_popsl(zp.getTopicdaylimit());
										policylimit.setDay_popje(0);
									}
									if (zp.getTopictotlimit() > 0) {
										policylimit.setTot_popcs(0);
										policylimit.setTot_popsl(zp.getTopictotlimit());
										policylimit.setTot_popje(0);
									}

								policylimit.setNsta(2020L);

								if(insrt)
									storage.insert(policylimit);

								limitsArr.add(beanToJson(policylimit));
								
							}

						}
					}

					// 处理凭证
					// POLY 政策额度 LADDER 阶梯额度 TOPIC 检查专题活动额度 GIFT 检查赠品活动额度 DETAIL 详情额度
					// AccntCopTypesBean
					Map<String, Map<String, Object>> accntmaplist = new HashMap<String, Map<String, Object>>();
					if (rule.getPopruleaccnttypedet() != null && rule.getPopruleaccnttypedet().size() > 0) {
						// The topic account list is loaded once per call, on the first rule that
						// has accounts, and then reused for every dimension and rule.
						if (topicaccntlst == null) {

							Criteria criteria = Criteria.where("ent_id").is(eventhead.getEnt_id()).and("billno").is(eventhead.getTpid());
							Query query = new Query(criteria);
							// storage.select is called here.
							topicaccntlst = storage.select(query, TopicAccntBean.class);
						}

						for (PopRuleAccntBean accnt : rule.getPopruleaccnttypedet()) {
							// Accounts are matched to the current ladder by row number, the same
							// way gifts are.
							if (accnt.getRowno() != det.getRowno())
								continue;

							Map<String, Object> accntmap = null;
							if (accntmaplist.containsKey(accnt.getAccnttype())) {
								accntmap = accntmaplist.get(accnt.getAccnttype());
							} else {
								// Account type definitions are cached per ladder. An unknown type
								// makes getAccnttype return null, and the account is skipped.
								// Skipped types are then also left out of the account limits
								// below.
								accntmap = getAccnttype(eventhead.getEnt_id(), accnt.getAccnttype());
								if (accntmap == null)
									continue;
								accntmaplist.put(accnt.getAccnttype(), accntmap);
							}

							EvtResultCouponBean result = new EvtResultCouponBean();
							result.setEnt_id(eventhead.getEnt_id());
							result.setTcrd(new Date().getTime() / 1000);
							result.setSeqno(UniqueID.getUniqueID());
							result.setLadder_id(lid);
							result.setPolicy_id(pid);
							result.setEvt_id(eid);
							result.setCorp_id(eventhead.getCorpid());
							result.setEvt_scd(StringUtils.isEmpty(eventhead.getTpid()) ? 0 : Long.parseLong(eventhead.getTpid()));
							result.setBillid(eventhead.getBillno());

							// 金额类型 1 全局 2 单品 3 电子券 4 优惠券
							if ("6001204".equalsIgnoreCase(rule.getBillmoduleid()))
								result.setResulttype("1");
							else
								result.setResulttype("2");

							// "JFXF" accounts take their pay fields from the definition. Every
							// other type takes them from the account type record.
							if ("JFXF".equals(accnt.getAccnttype())) {
								result.setPay_type(getPopDefineData(popdefine, "paytype"));
								result.setPay_name(getPopDefineData(popdefine, "payname"));
								result.setCop_type(getPopDefineData(popdefine, "coptype"));
							} else {
								result.setPay_type((String) accntmap.get("group_id"));
								result.setPay_code((String) accntmap.get("usertype"));
								result.setPay_name((String) accntmap.get("name"));
								result.setCop_type(accnt.getAccnttype());
							}
							/* 注册送赠券,payType为注册送赠券属性，paycode存放微信支付对应的券类型*/
							if(bmid.equals("6001239")||bmid.equals("6001243")) {
								result.setPay_code(getPopDefineData(popdefine, "paycode"));
								result.setResulttype("3");//券的方式				
								if(bmid.equals("6001239"))					
									result.setResulttype("4");//券的方式   变成通用抵扣券
							}
							// 方式 1 实际支付*折扣 2面值*数量
                                                        String mode = findDictDataValue(lstdictdata, "rulecalcmode", rule.getRulecalcmode());//1 实际支付*折扣 2面值*数量 4直接优惠金额 5直接优惠折扣
							// This throws if the account type record has no face_mode.
							accnt.setFace_mode(accntmap.get("face_mode").toString());
                                                        //由于不存在以上两种规则，故单独处理
                                                        if("6001229".equals(eventhead.getBillmoduleid()))
                                                        {
                                                        	result.setCop_gain_hall(eventhead.getCopgainhall());
                                                            result.setCop_gain_nall(eventhead.getCopgainnall());
                                                            // For 6001229 the account's face mode is used
                                                            // directly as the calculation mode.
                                                            mode=accnt.getFace_mode();
                                                              System.out.println("---------------------------"+accnt.getFace_mode());
                                                        }
                                                         
							if (!StringUtils.isEmpty(accnt.getFace_mode())) {
								
								if (accnt.getFace_mode().equals("1")) {
									result.setCop_faceval_mode("1");
									if ("6001210".equalsIgnoreCase(rule.getBillmoduleid()))//会员次数规则
										{
										// For 6001210, calc mode 4 keeps the ratio as the amount.
										// Calc mode 5 stores amt under calc mode 1.
										if(rule.getRulecalcmode().equals("4"))//直接优惠金额
	                                                                        {
	                                                                           result.setCalc_mode(rule.getRulecalcmode());
	                                                                           result.setCop_je(accnt.getRatio());
	                                                                        }
										else if(rule.getRulecalcmode().equals("5"))//直接优惠折扣
										{
										   result.setCalc_mode("1");
											result.setCop_je(accnt.getAmt());
										}
										}
									else {
									// Face mode 1: calc mode 1 takes a fixed amount, and 3 takes a
									// ratio.
									if (mode.equals("1")) {
										result.setCalc_mode("1");
										result.setCop_faceval(0);
										result.setCop_je(accnt.getAmt());
									} else if (mode.equals("3")) {
										result.setCalc_mode("3");
										result.setCop_je(accnt.getRatio());
									}
								}
								} else if (accnt.getFace_mode().equals("2")) {
									// Face mode 2 is face value times count.
									result.setCalc_mode("2");
									result.setCop_faceval_mode("2");
									result.setCop_zs((int) accnt.getZs());
									result.setCop_faceval(accnt.getFace_val());
								} else if (accnt.getFace_mode().equals("3")) {
									// Face mode 3 always uses calc mode 2. The face-value mode
									// follows the calculation mode.
									result.setCalc_mode("2");
									if (mode.equals("1")) {
										result.setCop_faceval_mode("2");
										result.setCop_faceval(accnt.getAmt());
										result.setCop_je(accnt.getAmt());
									} else if (mode.equals("3")) {
										result.setCop_faceval_mode("3");
										result.setCop_je(accnt.getRatio());
									}
								}
							}

							// 寻找指定的凭证
							TopicAccntBean topicaccnt = null;
							// The first topic account with a matching type, ignoring case,
							// supplies the validity settings.
							for (int i = 0; topicaccntlst != null && i < topicaccntlst.size(); i++) {
								if (accnt.getAccnttype().equalsIgnoreCase(topicaccntlst.get(i).getAccnttype())) {
									topicaccnt = topicaccntlst.get(i);
									break;
								}
							}
							
							// These modules take usage limits from the rule.
							if (eventhead.getBillmoduleid().equals("6002201") || eventhead.getBillmoduleid().equals("6002213") ||eventhead.getBillmoduleid().equals("6002204") 
									||eventhead.getBillmoduleid().equals("6006106") ) {
								result.setCop_gain_nall(rule.getCopgainnall());//结果使用限制
								result.setCop_gain_hall(rule.getCopgainhall());//客户使用限制
							}
                                                        // 获取结果使用限制
                                                        if ("6001229".equals(eventhead.getBillmodulecode())) 
                                                        {
                                                        	result.setCop_gain_hall(eventhead.getCopgainhall());
                                                            result.setCop_gain_nall(eventhead.getCopgainnall());
                                                        }
							String memo = "";
							// The memo is formatted as "qname[description]", and missing parts
							// become empty. For example, "Cash[10 off]".
							memo = accntmap.get("qname") != null ? accntmap.get("qname").toString() : "";
							memo += "[" + (accntmap.get("description") != null ? accntmap.get("description").toString() : "") + "]";
							result.setMemo(memo);

							result.setGain_time_type(eventhead.getGain_mode());
							result.setGain_days(eventhead.getGain_days());

							if (topicaccnt != null) {
								result.setGain_use_scope(topicaccnt.getUsescope());
								result.setValidity_mode(topicaccnt.getValidity_mode());
								result.setValidity_days(topicaccnt.getValidity_days());
								// Topic account dates are formatted as yyyy-MM-dd.
								result.setValidity_sdate(topicaccnt.getValidity_sdate() != null ? datefmt.format(topicaccnt.getValidity_sdate()) : "");
								result.setValidity_edate(topicaccnt.getValidity_edate() != null ? datefmt.format(topicaccnt.getValidity_edate()) : "");
								result.setValidity_exttime(topicaccnt.getExptime());
							} else {
								result.setGain_use_scope((String) accntmap.get("usescope"));
								result.setValidity_mode((String) accntmap.get("validity_mode"));
								result.setValidity_days(accntmap.get("validity_days") != null ? Integer.parseInt(accntmap.get("validity_days").toString()) : 0);
								// Fallback dates keep only the part before the first space, so a
								// datetime string becomes a date.
								result.setValidity_sdate(accntmap.get("validity_sdate") != null ? accntmap.get("validity_sdate").toString().split(" ")[0].trim() : "");
								result.setValidity_edate(accntmap.get("validity_edate") != null ? accntmap.get("validity_edate").toString().split(" ")[0].trim() : "");
							}
							result.setNsta(2020L);

							if (insrt)
								storage.insert(result);
							
							resultArr.add(beanToJson(result));

						}
						// 插入凭证限制
						if (rule.getPopruleaccntlimit() != null && rule.getPopruleaccntlimit().size() > 0) {
							// Only account types that produced a coupon in this ladder get a limit
							// row.
							for (PopRuleAccntLimitBean limit : rule.getPopruleaccntlimit()) {
								if (!accntmaplist.containsKey(limit.getAccnttype()))
									continue;

								if ((limit.getOrderlimit() > 0 || limit.getCustdaylimit() > 0 || limit.getCusttotlimit() > 0) || (limit.getTopicdaylimit() > 0 || limit.getTopictotlimit() > 0)) {
									havelimit = true;

									// The cast throws ClassCastException if face_mode is stored as
									// a non-string.
									String face_mode = (String) accntmaplist.get(limit.getAccnttype()).get("face_mode");

									EvtPolicyLimitBean policylimit = new EvtPolicyLimitBean();
									policylimit.setEnt_id(eventhead.getEnt_id());
									policylimit.setTcrd(new Date().getTime() / 1000);
									policylimit.setSeqno(UniqueID.getUniqueID());
									policylimit.setEvt_id(eid);
									policylimit.setPolicy_id(pid);
									policylimit.setLadder_id(0);
									policylimit.setCorp_id(eventhead.getCorpid());
									policylimit.setEvt_scd(StringUtils.isEmpty(eventhead.getTpid()) ? 0 : Long.parseLong(eventhead.getTpid()));
									policylimit.setBillid(eventhead.getBillno());
									policylimit.setLimit_mode("POLY");

									if("JFXF".equals(limit.getAccnttype())) {
										policylimit.setCop_type(getPopDefineData(popdefine, "coptype"));
									}else {
										policylimit.setCop_type(limit.getAccnttype());
									}

									if (limit.getOrderlimit() > 0) {
										policylimit.setCons_day_popcs(0);
										//小票折扣面值剩余/比例 使用数量 数量满足条件
										if ("2".equals(face_mode) || "S".equals(Utils.nvl(rule.getRulecondtype(),""))) {
											policylimit.setMaxpopsl(limit.getOrderlimit());
										} else {
											policylimit.setMaxpopje(limit.getOrderlimit());
										}
									}

									if (limit.getCustdaylimit() > 0) {
										policylimit.setCons_day_popcs(0);
										if ("2".equals(face_mode) || "S".equals(Utils.nvl(rule.getRulecondtype(),""))) {
											policylimit.setCons_day_popsl(limit.getCustdaylimit());
										} else {
											policylimit.setCons_day_popje(limit.getCustdaylimit());
										}
									}

									if (limit.getCusttotlimit() > 0) {
										policylimit.setCons_popcs(0);
										if ("2".equals(face_mode) || "S".equals(Utils.nvl(rule.getRulecondtype(),""))) {
											policylimit.setCons_popsl(limit.getCusttotlimit());
										} else {
											policylimit.setCons_popje(limit.getCusttotlimit());
										}
									}

									if (limit.getTopicdaylimit() > 0) {
										policylimit.setDay_popcs(0);
										if ("2".equals(face_mode) || "S".equals(Utils.nvl(rule.getRulecondtype(),""))) {
											policylimit.setDay_popsl(limit.getTopicdaylimit());
										} else {
											policylimit.setDay_popje(limit.getTopicdaylimit());
										}
									}

									if (limit.getTopictotlimit() > 0) {
										policylimit.setTot_popcs(0);
										if ("2".equals(face_mode) || "S".equals(Utils.nvl(rule.getRulecondtype(),""))) {
											policylimit.setTot_popsl(limit.getTopictotlimit());
										} else {
											policylimit.setTot_popje(limit.getTopictotlimit());
										}
									}

									policylimit.setNsta(2020L);

									if (insrt)
										storage.insert(policylimit);
									
									limitsArr.add(beanToJson(policylimit));

								}

							}
						}
					}

				}
			}

			// A promotion in pop mode 1 with no ladders gets one zero-threshold ladder that uses
			// the definition's price mode. Only the first matching group branch below runs.
			if ("PROMOTION".equalsIgnoreCase(evtpolicy.getPgroup()) && "1".equals(evtpolicy.getPopmode()) && !haveladder) {
				// 如果是汇总查询,并且阶梯不存在时,生成结果为单体价的阶梯政策
				EvtPolicyLadderBean ladder = new EvtPolicyLadderBean();
				ladder.setEnt_id(eventhead.getEnt_id());
				ladder.setTcrd(new Date().getTime() / 1000);
				ladder.setPolicy_id(pid);
				ladder.setPri(0);
				ladder.setLid(ladder.getPri());
				ladder.setLname(null);
				ladder.setEvt_id(eid);
				ladder.setCorp_id(eventhead.getCorpid());
				ladder.setEvt_scd(StringUtils.isEmpty(eventhead.getTpid()) ? 0 : Long.parseLong(eventhead.getTpid()));
				ladder.setBillid(eventhead.getBillno());
				ladder.setLevelje(0);
				ladder.setCondje(0);
				ladder.setMaxje(0);

				ladder.setLevelminus(getPopDefineData(popdefine, "levelminus"));
				ladder.setMaxfb(0);

				ladder.setLevelminus(getPopDefineData(popdefine, "levelminus"));
				ladder.setPrcmode(getPopDefineData(popdefine, "prcmode"));
				ladder.setPopje(0);

				ladder.setNsta(2020L);

				if (insrt)
					storage.insert(ladder);
				
				laddersArr.add(beanToJson(ladder));

			}else if ("PAYGAIN".equalsIgnoreCase(evtpolicy.getPgroup())) {
				// 如果是支付即送,需要生成一个凭证
				EvtResultCouponBean result = new EvtResultCouponBean();
				result.setEnt_id(eventhead.getEnt_id());
				result.setTcrd(new Date().getTime() / 1000);
				result.setSeqno(UniqueID.getUniqueID());
				result.setLadder_id(0);
				result.setPolicy_id(pid);
				result.setEvt_id(eid);
				result.setCorp_id(eventhead.getCorpid());
				result.setEvt_scd(StringUtils.isEmpty(eventhead.getTpid()) ? 0 : Long.parseLong(eventhead.getTpid()));
				result.setBillid(eventhead.getBillno());

				// 如果是优惠券步进活动则是优惠券步进类型
                                 if("6001207".equals(rule.getBillmoduleid())||"6001243".equals(rule.getBillmoduleid())) {
					result.setResulttype("3");
				}else {
					result.setResulttype("4");
				}

				result.setPay_type(getPopDefineData(popdefine, "paytype"));
				result.setPay_code(getPopDefineData(popdefine, "paycode"));
				result.setPay_name(getPopDefineData(popdefine, "payname"));
				result.setCop_type(getPopDefineData(popdefine, "coptype"));

				result.setNsta(2020L);

				if (insrt)
					storage.insert(result);
				
				resultArr.add(beanToJson(result));
			
			}else if (rule != null && rule.getBillmoduleid().equalsIgnoreCase("6001212")) {
				// 如果是注册会员 则生成一个会员券
				EvtResultCouponBean result = new EvtResultCouponBean();
				result.setEnt_id(eventhead.getEnt_id());
				result.setTcrd(new Date().getTime() / 1000);
				result.setSeqno(UniqueID.getUniqueID());
				result.setLadder_id(0);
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
				result.setCalc_mode("3");
				result.setCop_je(1);
				
				// A missing gain mode defaults to 2.
				result.setGain_time_type(eventhead.getGain_mode() == null ?  "2" : eventhead.getGain_mode());
				result.setGain_use_scope("0");
				// 凭证有效期： 4 有效期截至会员卡有效期
				result.setValidity_mode("4");
				result.setCop_gain_nall("1");
				result.setNsta(2020L);

				if (insrt)
					storage.insert(result);
				
				resultArr.add(beanToJson(result));

			}else if (("POINTGAINBASE".equalsIgnoreCase(evtpolicy.getPgroup()) || "POINTGAIN".equalsIgnoreCase(evtpolicy.getPgroup())) && (rule == null || (rule.getPopruleaccnttypedet() == null || rule.getPopruleaccnttypedet().size() <= 0))) {
				// 如果是积分返还且未指定结果凭证
				EvtResultCouponBean result = new EvtResultCouponBean();
				result.setEnt_id(eventhead.getEnt_id());
				result.setTcrd(new Date().getTime() / 1000);
				result.setSeqno(UniqueID.getUniqueID());
				result.setLadder_id(0);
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

					String calc_mode = getPopDefineData(popdefine, "calc_mode");
					/**
					 * 积分返还后台无返还规则，故默认为消费实际支付 对于微商城订单积分赠送规则高阶积分赠送规则，老版本默认为积分比例，
					 * 修改为 按实收赠送
					 * */
					if (StringUtils.isEmpty(calc_mode)) {
						result.setCalc_mode("3");
						if(eventrule.getPoprulemoduleid().equalsIgnoreCase("6001212")) {
							result.setCop_je(1);
						}
					}
					else if(calc_mode.equalsIgnoreCase("4"))
					{
						 result.setCalc_mode(calc_mode);
						 result.setCop_je(eventhead.getJfbs());
					} 
					else
					{
						result.setCalc_mode(calc_mode);
					}
					

				}else {
					// 如果是老版本积分赠送则方式为按积分比例
					result.setCalc_mode("4");
					result.setCop_je(eventhead.getJfbs());
				}
				
				result.setGain_time_type(eventhead.getGain_mode() == null ?  "2" : eventhead.getGain_mode());
				result.setGain_use_scope("0");
				// 凭证有效期： 4 有效期截至会员卡有效期
				result.setValidity_mode("4");
				result.setNsta(2020L);

				if (insrt)
					storage.insert(result);
				
				resultArr.add(beanToJson(result));

			}else if ("POINTEXCH".equalsIgnoreCase(evtpolicy.getPgroup())) {
				// 积分兑换
				EvtResultCouponBean result = new EvtResultCouponBean();
				result.setEnt_id(eventhead.getEnt_id());
				result.setTcrd(new Date().getTime() / 1000);
				result.setSeqno(UniqueID.getUniqueID());
				result.setLadder_id(0);
				result.setPolicy_id(pid);
				result.setEvt_id(eid);
				result.setCorp_id(eventhead.getCorpid());
				result.setEvt_scd(StringUtils.isEmpty(eventhead.getTpid()) ? 0 : Long.parseLong(eventhead.getTpid()));
				result.setBillid(eventhead.getBillno());

				result.setPay_type(getPopDefineData(popdefine, "paytype"));
				result.setPay_code(getPopDefineData(popdefine, "paycode"));
				result.setPay_name(getPopDefineData(popdefine, "payname"));
				result.setCop_type(getPopDefineData(popdefine, "coptype"));


				result.setNsta(2020L);

				if (insrt)
					storage.insert(result);
				
				resultArr.add(beanToJson(result));
			
			}else if ("PAYDISCOUNT".equalsIgnoreCase(evtpolicy.getPgroup()) && eventpay != null) {
				// 如果是支付折扣,则生成一个全局支付优惠的优惠规则
                                if("6001229".equals(eventhead.getBillmodulecode()))
				{
					continue;
				}
				EvtPolicyLadderBean ladder = new EvtPolicyLadderBean();
				ladder.setEnt_id(eventhead.getEnt_id());
				ladder.setTcrd(new Date().getTime() / 1000);
				ladder.setPolicy_id(pid);
				ladder.setPri(0);
				ladder.setLid(ladder.getPri());
				ladder.setLname(eventpay.getPaycode() + "-" + eventpay.getPaycode_name() + " 支付折扣");
				ladder.setEvt_id(eid);
				ladder.setCorp_id(eventhead.getCorpid());
				ladder.setEvt_scd(StringUtils.isEmpty(eventhead.getTpid()) ? 0 : Long.parseLong(eventhead.getTpid()));
				ladder.setBillid(eventhead.getBillno());

				ladder.setLevelje(0);
				ladder.setCondje(0);
				ladder.setMaxje(eventpay.getOrderlimit());
				ladder.setLevelminus(getPopDefineData(popdefine, "levelminus"));
				ladder.setMaxfb(1);

				if ("6001227".equalsIgnoreCase(eventhead.getBillmoduleid()))
				{
					ladder.setCondje(eventhead.getFullmt());
					ladder.setMaxfb(0);
				}
				else
				{
					ladder.setCondje(0);
					ladder.setMaxfb(1);
				}

				// The price mode comes from the pay row. Otherwise it is chosen from the first
				// positive value among price (1), rate (2) and amount (3).
				String prcmode = null;
				if (!StringUtils.isEmpty(eventpay.getPrcmode()))
					prcmode = eventpay.getPrcmode();
				else if (eventpay.getDisprice() > 0)
					prcmode = "1";
				else if (eventpay.getDisrate() > 0)
					prcmode = "2";
				else if (eventpay.getDisamt() > 0)
					prcmode = "3";

				if (!StringUtils.isEmpty(prcmode)) {
					ladder.setPrcmode(prcmode);
					if ("1".equals(prcmode) || "4".equals(prcmode)) {
						ladder.setPopje(eventpay.getDisprice());
					} else if ("2".equals(prcmode) || "5".equals(prcmode)) {
						ladder.setPopje(eventpay.getDisrate());
					} else if ("3".equals(prcmode) || "6".equals(prcmode)) {
						ladder.setPopje(eventpay.getDisamt());
						// For amount-off modes the threshold sits one cent above the discount. For
						// example, 5.00 off needs a purchase of 5.01.
						ladder.setCondje(eventpay.getDisamt() + 0.01);
						if ("6001227".equalsIgnoreCase(eventhead.getBillmoduleid())) {
							ladder.setCondje(eventhead.getFullmt());
							ladder.setMaxfb(0);
						}
					}
				}

				// 6001227 单据的折扣
				if ("6001227".equalsIgnoreCase(eventhead.getBillmoduleid())) {

					// For 6001227 this overrides the ladder value. Mode 2 turns a percentage into
					// a fraction, so a rate of 85 becomes 0.85, and other modes use the head
					// amount. The result is rounded half-up to 2 decimals.
					double abs = eventhead.getDisrate();
					// getPrcmode must be non-null for 6001227.
					BigDecimal dg = new BigDecimal(eventhead.getPrcmode().equals("2") ? abs / 100 : eventhead.getDisamt());
					double d3 = dg.setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
					ladder.setPopje(d3);
				}

				ladder.setNsta(2020L);

				if (insrt)
					storage.insert(ladder);
				
				laddersArr.add(beanToJson(ladder));

				// 如果是支付折扣的额度,则生成全局的额度限制
				if ((eventpay.getCustdaylimit() > 0 || eventpay.getCusttotlimit() > 0) || (eventpay.getTopicdaylimit() > 0 || eventpay.getTopictotlimit() > 0)) {

					havelimit = true;

					EvtPolicyLimitBean policylimit = new EvtPolicyLimitBean();
					policylimit.setEnt_id(eventhead.getEnt_id());
					policylimit.setTcrd(new Date().getTime() / 1000);
					policylimit.setSeqno(UniqueID.getUniqueID());
					policylimit.setEvt_id(eid);
					policylimit.setPolicy_id(pid);
					policylimit.setLadder_id(0);
					policylimit.setCorp_id(eventhead.getCorpid());
					policylimit.setEvt_scd(StringUtils.isEmpty(eventhead.getTpid()) ? 0 : Long.parseLong(eventhead.getTpid()));
					policylimit.setBillid(eventhead.getBillno());
					policylimit.setLimit_mode("POLY");
					policylimit.setCop_type("%");

					if (eventpay.getCustdaylimit() > 0) {
						policylimit.setCons_day_popcs(0);
						policylimit.setCons_day_popsl(0);
						// Pay-discount limits are counted in money.
						policylimit.setCons_day_popje(eventpay.getCustdaylimit());
					}

					if (eventpay.getCusttotlimit() > 0) {
						policylimit.setCons_popcs(0);
						policylimit.setCons_popsl(0);
						policylimit.setCons_popje(eventpay.getCusttotlimit());
					}


					if (eventpay.getTopicdaylimit() > 0) {
						policylimit.setDay_popcs(0);
						policylimit.setDay_popsl(0);
						policylimit.setDay_popje(eventpay.getTopicdaylimit());
					}

					if (eventpay.getTopictotlimit() > 0) {
						policylimit.setTot_popcs(0);
						policylimit.setTot_popsl(0);
						policylimit.setTot_popje(eventpay.getTopictotlimit());
					}

					policylimit.setNsta(2020L);

					if (insrt)
						storage.insert(policylimit);
					
					limitsArr.add(beanToJson(policylimit));

				}
				// 结束支付折扣
			}else if ("RANDOM".equalsIgnoreCase(evtpolicy.getPgroup())) {
				// 随机优惠
				havelimit = true;
				List<PopEventRandomBean> randomlist = eventhead.getPopeventrandom();
				if (randomlist != null && randomlist.size() > 0) {
					// 随机优惠的订单汇总结果限制取第一行的
					evtpolicy.setMaxpopje(eventhead.getUpperlimit());
				}
				EvtPolicyLimitBean policylimit = new EvtPolicyLimitBean();
				policylimit.setEnt_id(eventhead.getEnt_id());
				policylimit.setTcrd(new Date().getTime() / 1000);
				policylimit.setSeqno(UniqueID.getUniqueID());
				policylimit.setEvt_id(eid);
				policylimit.setPolicy_id(pid);
				policylimit.setLadder_id(0);
				policylimit.setCorp_id(eventhead.getCorpid());
				policylimit.setEvt_scd(StringUtils.isEmpty(eventhead.getTpid()) ? 0 : Long.parseLong(eventhead.getTpid()));
				policylimit.setBillid(eventhead.getBillno());
				policylimit.setLimit_mode("POLY");
				policylimit.setCop_type("%");

				if (eventhead.getTopictotlimit() > 0) {
					policylimit.setTot_popje(eventhead.getTopictotlimit());
				}

				policylimit.setNsta(2020L);

				if (insrt)
					storage.insert(policylimit);
				
				limitsArr.add(beanToJson(policylimit));

				int i = 0;
				// This loop throws if getPopeventrandom is null, even though the null check above
				// only guards maxpopje.
				for (PopEventRandomBean random : eventhead.getPopeventrandom()) {
					i++;
					EvtPolicyLadderBean ladder = new EvtPolicyLadderBean();
					ladder.setEnt_id(eventhead.getEnt_id());
					ladder.setTcrd(new Date().getTime() / 1000);
					ladder.setPolicy_id(pid);
					ladder.setPri(0);
					// pri is 0, so the ladder ids run 1, 2, 3 in list order. The probability is
					// stored in cstr3.
					ladder.setLid(ladder.getPri() * 100 + i);
					ladder.setLname(null);
					ladder.setEvt_id(eid);
					ladder.setCorp_id(eventhead.getCorpid());
					ladder.setEvt_scd(StringUtils.isEmpty(eventhead.getTpid()) ? 0 : Long.parseLong(eventhead.getTpid()));
					ladder.setBillid(eventhead.getBillno());

					ladder.setLevelminus(getPopDefineData(popdefine, "levelminus"));
					ladder.setLevelsl(0);
					ladder.setLevelje(eventhead.getCondamount());
					ladder.setCondsl(0);
					ladder.setCondje(0);

					ladder.setPrcmode(eventhead.getPrcmode());
					ladder.setPopje(random.getProamount());
					ladder.setMaxfb(0);

					ladder.setMaxsl(0);
					ladder.setMaxje(eventhead.getUpperlimit());
					ladder.setCstr3(String.valueOf(random.getProprobability()));

					ladder.setNsta(2020L);

					if (insrt)
						storage.insert(ladder);
					
					laddersArr.add(beanToJson(ladder));
				}

				// Pro mode "2" also issues a coupon result. getPromode must be non-null.
				if (eventhead.getPromode().equals("2"))
				{
					// 创建对应的凭证
					EvtResultCouponBean result = new EvtResultCouponBean();
					result.setEnt_id(eventhead.getEnt_id());
					result.setTcrd(new Date().getTime() / 1000);
					result.setSeqno(UniqueID.getUniqueID());
					result.setLadder_id(0);
					result.setPolicy_id(pid);
					result.setEvt_id(eid);
					result.setCorp_id(eventhead.getCorpid());
					result.setEvt_scd(StringUtils.isEmpty(eventhead.getTpid()) ? 0 : Long.parseLong(eventhead.getTpid()));
					result.setBillid(eventhead.getBillno());

					result.setPay_type(getPopDefineData(popdefine, "paytype"));
					result.setPay_code(getPopDefineData(popdefine, "paycode"));
					result.setPay_name(getPopDefineData(popdefine, "payname"));
					result.setCop_type(getPopDefineData(popdefine, "coptype"));

					result.setResulttype("1");
					if (eventhead.getPrcmode().equals("2")) {
						result.setCalc_mode("3");
						result.setCop_faceval_mode("3");
					} else if (eventhead.getPrcmode().equals("3")) {
						result.setCalc_mode("1");
						result.setCop_faceval_mode("2");
					} else {
						result.setCalc_mode("1");
						result.setCop_faceval_mode("2");
					}

					result.setCop_zs(1);
					result.setCop_je(0);
					result.setCop_maxzs(0);
					result.setCop_maxje(eventhead.getTopictotlimit());

					result.setNsta(2020L);

					if (insrt)
						storage.insert(result);
					
					resultArr.add(beanToJson(result));

				}
			}

			// 如果存在额度则生成一个全局的额度限制
			if (!havelimit) {
				// Without other limits, any per-detail limit still marks the policy as limited.
				// This loop throws if getPopeventdetail is null.
				for (PopEventDetailBean det : eventhead.getPopeventdetail()) {
					if ((det.getCustdaylimit() > 0 || det.getCusttotlimit() > 0) || (det.getTopicdaylimit() > 0 || det.getTopictotlimit() > 0)) {
						havelimit = true;
						break;
					}
				}
			}

			if (havelimit) {
				// A limited policy is marked "Y" for market-level limits and "G" otherwise. cstr3
				// stays unset when there is no limit.
				if ("Y".equalsIgnoreCase(eventhead.getIsmarketlimit()))
					evtpolicy.setCstr3("Y");
				else
					evtpolicy.setCstr3("G");
			}

			evtpolicy.setNsta(2020L);

			// The policy is stored after all its ladders, gifts, limits and coupons.
			if (insrt)
				storage.insert(evtpolicy);
			
			policyArr.add(beanToJson(evtpolicy));

		   }
		}

		// Each key is overwritten on every call, so modelJson holds only the last call's output
		// for that key.
		if (policyArr.size() > 0)
			modelJson.put("policy", policyArr);
		if (giftsArr.size() > 0)
			modelJson.put("gifts", giftsArr);
		if (laddersArr.size() > 0)
			modelJson.put("ladder", laddersArr);

		if (limitsArr.size() > 0)
			modelJson.put("limits", limitsArr);

		if (resultArr.size() > 0)
			modelJson.put("coupon", resultArr);
	}
	
}
