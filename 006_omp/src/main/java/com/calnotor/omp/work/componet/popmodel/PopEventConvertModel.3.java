package com.calnotor.omp.work.componet.popmodel;

import com.calnotor.ocp.common.component.BasicComponent;
import com.calnotor.ocp.common.exception.ServiceException;
import com.calnotor.ocp.common.util.Utils;
import com.calnotor.omd.storage.FStorageOperations;
import com.calnotor.omp.work.entity.event.PopEventDetailBean;
import com.calnotor.omp.work.entity.event.PopEventHeadBean;
import com.calnotor.omp.work.entity.event.PopEventRuleBean;
import com.calnotor.omp.work.entity.popmodel.EvtScopeItemBean;
import com.calnotor.omp.work.entity.rule.PopRuleAccntBean;
import com.calnotor.omp.work.entity.rule.PopRuleAccntLimitBean;
import com.calnotor.omp.work.entity.rule.PopRuleDetailBean;
import com.calnotor.omp.work.entity.rule.PopRuleGiftBean;
import com.calnotor.omp.work.entity.rule.PopRuleHeadBean;
import com.calnotor.omp.work.entity.topic.TopicPriorityBean;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.springframework.data.domain.Sort;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.util.StringUtils;

public class PopEventConvertModel extends BasicComponent {
	/**
	 * 字典(主数据字典)：字典值-促销维度代码表
	 */
	private static Map<String, String> dictdetailVal = new HashMap<String, String>();
	
	/**
	 * 字典(主数据字典)：字典代码-促销模型优先维度代码合表
	 */
	private static Map<String, Integer> dictdetailCode = new HashMap<String, Integer>();
	
	/**
	 * 字典(跨表字典)：单位编号-促销模型优先维度
	 */
	protected static Map<String, String> dictdetailUnif = new HashMap<String, String>();
	
	/**
	 * 根据当前值，得到dim_mode值
	 * @param codemode
	 * @return
	 */
	protected String getEventDimenMode(String codemode,String moduleid) { 
		//捆绑促销
		if(!StringUtils.isEmpty(moduleid) && moduleid.equals("6001252")) { 
			return "COMBO";
		}
		
		//主数据字典：字典值-促销维度代码表
		if(dictdetailVal == null || dictdetailVal.size() < 1) { 
			this.initDict();
		}
		
		//所有商品
		if("0".equalsIgnoreCase(codemode)) { 
			return "ALL";
		}
		
		//字典与数据库值转换
		String val  = dictdetailVal.get(codemode);
		// Codes not found in the dictionary are treated as COMBO.
		if(val == null) { 
			val = "COMBO";
		}
		return val;
	}
	
	/**
	 * 得到促销维度使用优先级别
	 * @param dim
	 * @param topicprilist
	 * @return
	 */
	protected int getEventDimenPri(String dim,List<TopicPriorityBean> topicprilist) { 
		//有下发促销维度优先值，且传入的优先级别不为空值
		if(topicprilist != null && topicprilist.size() > 0) { 
			for(TopicPriorityBean pri : topicprilist) {
				if(dim.equalsIgnoreCase(pri.getPopdimension())) { 
					return pri.getRowno();
				}
			}
			return 0;
		}

		//主数据字典：字典代码-促销模型优先维度代码合表
		Integer val  = dictdetailCode.get(dim);
		if(val == null) { 
			val = 1;
		}
		return val;
	}

	/**
	 * 从事件单据明细行得到事件行作用范围维度编码,宽度固定为10
	 * @param det 事件单据明细记录
	 * @param itemscope 范围字段对象
	 * @return
	 */
	public String getDetailCodeMode(PopEventDetailBean det, EvtScopeItemBean itemscope,String moduleid) {
		// A combination code overrides every other scope field.
		if(!StringUtils.isEmpty(det.getCombcode())) { 
			return "COMBO";
		}

		// The ten positions form a fixed-width dimension mask; each detail field sets one slot,
		// e.g. goods code alone gives "0000000001", goods plus brand gives "0000001001".
		StringBuffer codemode = new StringBuffer("0000000000");
		//使用排除法判断作用范围层级
		if ("1".equalsIgnoreCase(det.getPopsetmodel()) || "7".equalsIgnoreCase(det.getPopsetmodel()) || StringUtils.isEmpty(det.getPopsetmodel())) {
			//排除作用范围为%,ALL的情况
			if (("%".equalsIgnoreCase(det.getGbid()) || "ALL".equalsIgnoreCase(det.getGbid())||
					"%".equalsIgnoreCase(det.getGbbarcode()) || "ALL".equalsIgnoreCase(det.getGbbarcode()) )&& ("%".equalsIgnoreCase(det.getMktid()) || "ALL".equalsIgnoreCase(det.getMktid()))) {
				if(itemscope != null) itemscope.setGoods_code("%");
				// Goods and market both at "%" or "ALL" mean the whole range, signalled by the
				// one-character mode "0" rather than a ten-character mask.
				return new StringBuffer("0").toString();
			}
			
			//优先寻找商品编码
			String code = det.getGbid();
			if (StringUtils.isEmpty(code)) {
				code = det.getGbbarcode();
			}
			if (!StringUtils.isEmpty(code)) {
				if(itemscope != null) {
					itemscope.setGoods_code(code);
					itemscope.setTag_code5(det.getGbbarcode());
					itemscope.setCounter_code(det.getShopid());
					if(this.isdefinemarket(det.getMktid())) { 
						itemscope.setOrg_code(det.getMktid());
					}
					itemscope.setBrand_code(det.getPpcode());
					itemscope.setCate_code(det.getCatcode());
					itemscope.setTag_code4(det.getPtcode());
					if("S".equalsIgnoreCase(det.getGoodstype())) { 
						itemscope.setUnit_code(code);
					}
				}
				//判定是指定商品，还是未定义单位编码的商品促销
				if (!code.equalsIgnoreCase("%") && !code.equalsIgnoreCase("ALL")) {
					//主数据字典：字典值-促销模型优先维度代码合表
					String dimvalue = "";
					String dimindex = "";
					
					//跨表字典，取dic_unif表中参数信息	
					if(!StringUtils.isEmpty(det.getGoodstype()) && !StringUtils.isEmpty(dictdetailUnif.get(det.getGoodstype()))) {
						String unifvalue = dictdetailUnif.get(det.getGoodstype());
						// The cross-table value is read as "kind,index": the first part picks gbid
						// ("G"), barcode ("B") or the resolved code, and the second is the 1-based
						// slot to set, e.g. "B,1" puts the barcode into tag_code5 and sets slot 0.
						String[] su = unifvalue.split(",");
						// A value without a comma leaves dimvalue and dimindex empty, so the
						// fallback branch below sets the slot.
						if(su.length>=2) {
							if(su[0].equals("G")) {
								dimvalue = StringUtils.isEmpty(det.getGbid()) ? code : det.getGbid();
							}else if(su[0].equals("B")){
								dimvalue = StringUtils.isEmpty(det.getGbbarcode()) ? code : det.getGbbarcode();
							}else {
								dimvalue = code;
							}
							dimindex = su[1];
						}
					}
					
					if("".equals(dimvalue) == false && "".equals(dimindex)==false) {
						if(dimindex.equals("1")) { 
							if(itemscope != null) itemscope.setTag_code5(dimvalue);
							codemode.setCharAt(0, '1');
						}else if(dimindex.equals("2")) { 
							if(itemscope != null) itemscope.setTag_code4(dimvalue);
							codemode.setCharAt(1, '1');
						}else if(dimindex.equals("3")) { 
							if(itemscope != null) itemscope.setTag_code3(dimvalue);
							codemode.setCharAt(2, '1');
						}else if(dimindex.equals("4")) { 
							// Index 4 only fills the org code and never sets slot 3, so a
							// market-only match can still end with an all-zero mask and a null
							// result.
							if(this.isdefinemarket(dimvalue)) { 
								if(itemscope != null) itemscope.setOrg_code(dimvalue);
							}
						}else if(dimindex.equals("5")) { 
							if(itemscope != null) itemscope.setTag_code1(dimvalue);
							codemode.setCharAt(4, '1');
						}else if(dimindex.equals("6")) { 
							if(itemscope != null) itemscope.setCate_code(dimvalue);
							codemode.setCharAt(5, '1');
						}else if(dimindex.equals("7")) { 
							if(itemscope != null) itemscope.setBrand_code(dimvalue);
							codemode.setCharAt(6, '1');
						}else if(dimindex.equals("8")) { 
							if(itemscope != null) itemscope.setGz_code(dimvalue);
							codemode.setCharAt(7, '1');
						}else if(dimindex.equals("9")) { 
							if(itemscope != null) itemscope.setCounter_code(dimvalue);
							codemode.setCharAt(8, '1');
						}else if(dimindex.equals("10")) { 
							if(itemscope != null) itemscope.setGoods_code(dimvalue);
							codemode.setCharAt(9, '1');
						}
					}else{
						// With no cross-table mapping, model 7 marks the first slot and all other
						// models mark the goods slot, the last one.
						if ("7".equals(det.getPopsetmodel())) {
							codemode.setCharAt(0, '1');
						} else {
							codemode.setCharAt(9, '1');
						}
						
					}
				}
			}
			
			//取商家编码
			if(!StringUtils.isEmpty(det.getMktid()) && this.isdefinemarket(det.getMktid())){ 
				if(itemscope != null) itemscope.setOrg_code(det.getMktid());
			}
			if (!StringUtils.isEmpty(det.getSupid())) {
				if(itemscope != null) itemscope.setTag_code1(det.getSupid());
				if (!det.getSupid().equalsIgnoreCase("%") && !det.getSupid().equalsIgnoreCase("ALL")) {
					codemode.setCharAt(4, '1');
				}
			}
			if (!StringUtils.isEmpty(det.getPtcode())) {
				if (!det.getPtcode().equalsIgnoreCase("%") && !det.getPtcode().equalsIgnoreCase("ALL")) {
					codemode.setCharAt(2, '1');
				}
			}
			// The unit code is copied only for model 1 with join model "Y"; a null join model
			// counts as "N".
			if ("1".equalsIgnoreCase(det.getPopsetmodel()) && !StringUtils.isEmpty(det.getUnitcode()) && Utils.nvl(det.getPopjoinmodel(),"N").equalsIgnoreCase("Y") && !StringUtils.isEmpty(itemscope)) {
				itemscope.setUnit_code(det.getUnitcode());
			}
			
			//特购模型(6002236)下使用固定的维度编码
			if("6002236".equalsIgnoreCase(moduleid)){
				StringBuffer  tgcodemode = new StringBuffer("0100000001");
				if("7".equals(det.getPopsetmodel())) {
					tgcodemode.setCharAt(0, '1');
					tgcodemode.setCharAt(9, '0');
					codemode = tgcodemode;
				}else if("1".equals(det.getPopsetmodel())){
					codemode = tgcodemode;
				}
				if(itemscope != null) itemscope.setTag_code4("G");
			}
			
		} else {
			// Any model other than 1, 7 or empty reaches here, and getPopsetmodel() cannot be null
			// in this branch, because an empty value took the first branch.
			if (det.getPopsetmodel().equalsIgnoreCase("6")) {
				// Model 6 returns the single-character whole-scope mode "0" and fills no scope
				// fields.
				codemode = new StringBuffer("0");
			} else {
				if (!StringUtils.isEmpty(det.getPtcode())) {
					if(itemscope != null) itemscope.setTag_code4(det.getPtcode());
					codemode.setCharAt(1, '1');
				}
				if (!StringUtils.isEmpty(det.getGbid())) {
					if(itemscope != null) itemscope.setGoods_code(det.getGbid());
					codemode.setCharAt(9, '1');
				}
				if (!StringUtils.isEmpty(det.getShopid())) {
					if(itemscope != null) itemscope.setCounter_code(det.getShopid());
					codemode.setCharAt(8, '1');
				}
				if(!StringUtils.isEmpty(det.getMktid()) && this.isdefinemarket(det.getMktid())) { 
					if(itemscope != null) itemscope.setOrg_code(det.getMktid());
				}
				if (!StringUtils.isEmpty(det.getMfid())) {
					if(itemscope != null) itemscope.setGz_code(det.getMfid());
					if (!det.getMfid().equalsIgnoreCase("%") && !det.getMfid().equalsIgnoreCase("ALL")) {
						codemode.setCharAt(7, '1');
					}
				}
				if (!StringUtils.isEmpty(det.getPpcode())) {
					if(itemscope != null) itemscope.setBrand_code(det.getPpcode());
					codemode.setCharAt(6, '1');
				}
				if (!StringUtils.isEmpty(det.getCatcode())) {
					if(itemscope != null) itemscope.setCate_code(det.getCatcode());
					codemode.setCharAt(5, '1');
				}
				if (!StringUtils.isEmpty(det.getSupid())) {
					if(itemscope != null) itemscope.setTag_code1(det.getSupid());
					codemode.setCharAt(4, '1');
				}
				if (!StringUtils.isEmpty(det.getGbbarcode())) {
					if(itemscope != null) itemscope.setTag_code5(det.getGbbarcode());
				}
			}
		}
		// An untouched mask means no dimension was recognised, so callers receive null rather than
		// ten zeros; the whole-scope case instead returns the single-character "0".
		if("0000000000".equalsIgnoreCase(codemode.toString())) { 
			return null;
		}  
		return codemode.toString();
	}
	
	/**
	 * 从规则赠品或者换购商品 得到规则行作用范围维度编码,宽度固定为10
	 * @param zp 规则赠品记录
	 * @param itemscope 范围字段对象
	 * @return 
	 */
	protected String getRuleGiftCodeMode(PopRuleGiftBean zp, EvtScopeItemBean itemscope,String moduleid) {
		// Same ten-slot mask as the detail version, but gift models 1 and 6 (not 1 and 7) take the
		// dictionary path, and model 6 sets the first slot in the fallback.
		StringBuffer codemode = new StringBuffer("0000000000");
		//使用排除法判断作用范围层级
		if ("1".equalsIgnoreCase(zp.getGroupsetmodel()) || "6".equalsIgnoreCase(zp.getGroupsetmodel()) || StringUtils.isEmpty(zp.getGroupsetmodel())) {
			//排除作用范围为%,ALL的情况
			if ("%".equalsIgnoreCase(zp.getZpcode()) || "ALL".equalsIgnoreCase(zp.getZpcode())
					||"%".equalsIgnoreCase(zp.getZpbarcode()) || "ALL".equalsIgnoreCase(zp.getZpbarcode()) ) {
				if(itemscope != null) itemscope.setGoods_code("%");
				return new StringBuffer("0").toString();
			}
			
			//优先寻找商品编码
			String code = zp.getZpcode();
			if (StringUtils.isEmpty(code)) {
				code = zp.getZpbarcode();
			}
			if (!StringUtils.isEmpty(code)) {
				if(itemscope != null) {
					itemscope.setGoods_code(code);
					itemscope.setTag_code5(zp.getZpbarcode());
					itemscope.setBrand_code(zp.getPpcode());
					itemscope.setCate_code(zp.getCatcode());
					if("S".equalsIgnoreCase(zp.getGoodstype())) { 
						itemscope.setUnit_code(code);
					}
				}
				//判定是指定商品，还是未定义单位编码的商品促销
				if (!code.equalsIgnoreCase("%") && !code.equalsIgnoreCase("ALL")) {
					//主数据字典：字典值-促销模型优先维度代码合表
					String dimvalue = "";
					String dimindex = "";
					
					//跨表字典，取dic_unif表中参数信息	
					if(!StringUtils.isEmpty(zp.getGoodstype()) && !StringUtils.isEmpty(dictdetailUnif.get(zp.getGoodstype()))) {
						String unifvalue = dictdetailUnif.get(zp.getGoodstype());
						String[] su = unifvalue.split(",");
						if(su.length>=2) {
							if(su[0].equals("G")) {
								dimvalue = StringUtils.isEmpty(zp.getZpcode()) ? code : zp.getZpcode();
							}else if(su[0].equals("B")){
								dimvalue = StringUtils.isEmpty(zp.getZpbarcode()) ? code : zp.getZpbarcode();
							}else {
								dimvalue = code;
							}
							dimindex = su[1];
						}
					}
					
					if("".equals(dimvalue) == false && "".equals(dimindex)==false) {
						if(dimindex.equals("1")) { 
							if(itemscope != null) itemscope.setTag_code5(dimvalue);
							codemode.setCharAt(0, '1');
						}else if(dimindex.equals("2")) { 
							if(itemscope != null) itemscope.setTag_code4(dimvalue);
							codemode.setCharAt(1, '1');
						}else if(dimindex.equals("3")) { 
							if(itemscope != null) itemscope.setTag_code3(dimvalue);
							codemode.setCharAt(2, '1');
						}else if(dimindex.equals("4")) { 
							if(this.isdefinemarket(dimvalue)) { 
								if(itemscope != null) itemscope.setOrg_code(dimvalue);
							}
						}else if(dimindex.equals("5")) { 
							if(itemscope != null) itemscope.setTag_code1(dimvalue);
							codemode.setCharAt(4, '1');
						}else if(dimindex.equals("6")) { 
							if(itemscope != null) itemscope.setCate_code(dimvalue);
							codemode.setCharAt(5, '1');
						}else if(dimindex.equals("7")) { 
							if(itemscope != null) itemscope.setBrand_code(dimvalue);
							codemode.setCharAt(6, '1');
						}else if(dimindex.equals("8")) { 
							if(itemscope != null) itemscope.setGz_code(dimvalue);
							codemode.setCharAt(7, '1');
						}else if(dimindex.equals("9")) { 
							if(itemscope != null) itemscope.setCounter_code(dimvalue);
							codemode.setCharAt(8, '1');
						}else if(dimindex.equals("10")) { 
							if(itemscope != null) itemscope.setGoods_code(dimvalue);
							codemode.setCharAt(9, '1');
						}
					}else{
						if ("6".equals(zp.getGroupsetmodel())) {
							codemode.setCharAt(0, '1');
						} else {
							codemode.setCharAt(9, '1');
						}
						
					}
				}
			}
		} else {
			if (!StringUtils.isEmpty(zp.getZpcode())) {
				if(itemscope != null) itemscope.setGoods_code(zp.getZpcode());
				codemode.setCharAt(9, '1');
			}
			if (!StringUtils.isEmpty(zp.getPpcode())) {
				if(itemscope != null) itemscope.setBrand_code(zp.getPpcode());
				codemode.setCharAt(6, '1');
			}
			if (!StringUtils.isEmpty(zp.getCatcode())) {
				if(itemscope != null) itemscope.setCate_code(zp.getCatcode());
				codemode.setCharAt(5, '1');
			}
			if (!StringUtils.isEmpty(zp.getZpbarcode())) {
				if(itemscope != null) itemscope.setTag_code5(zp.getZpbarcode());
			}
		}
		if("0000000000".equalsIgnoreCase(codemode.toString())) { 
			return null;
		}  
		return codemode.toString();
	}
	
	/**
	 * 根据单据明细得到单据头
	 * @param storage 数据操作接口
	 * @param eventhead 单据头记录
	 * @param eventrule 明细记录
	 * @return
	 */
	protected PopRuleHeadBean getPopRule(FStorageOperations storage, PopEventHeadBean eventhead, PopEventRuleBean eventrule) { 
		//得到规则单据头
		PopRuleHeadBean rule = null;
		Criteria criteria = Criteria.where("ent_id").is(eventhead.getEnt_id())
				.and("billno").is(eventrule.getPoprulebillno());
						
		Query query = new Query(criteria);
		rule = storage.selectOne(query, PopRuleHeadBean.class);
		//规则单据头不存在，但存在规则明细或随机规则时，按事件单据生成规则单据头
		if (rule == null && (eventhead.getPopruledetail().size() > 0 || eventhead.getPopeventrandom().size() > 0 || eventhead.getBillmoduleid().equals("6001227"))) {
			String bmid = eventhead.getBillmoduleid();
			rule = new PopRuleHeadBean();
			rule.setEnt_id(eventhead.getEnt_id());
			rule.setBillno(eventhead.getBillno());
			rule.setBillmoduleid("6001202");
			rule.setBillstatus("Y");
			rule.setRulegroupmode("1");
			rule.setRulegrouptype("0");  
			String sharemode = "";
			if (!StringUtils.isEmpty(eventhead.getRulesharetype())) {
				sharemode = eventhead.getRulesharetype();
			}
			// The raw value is set here, not sharemode, so an empty share type stays empty.
			rule.setRulesharetype(eventhead.getRulesharetype());
			String cycletype = "0";
			//如果循环类型不为空，使用单据头的循环类型
			if (!StringUtils.isEmpty(eventhead.getCycletype())) {
				cycletype = eventhead.getCycletype();
			}
			rule.setRulecyclictype(cycletype); 
			if (eventhead.getBillmoduleid().equals("6001222")|| eventhead.getBillmoduleid().equals("6001223")|| eventhead.getBillmoduleid().equals("6001221")) {
				rule.setRulecondtype("J");
			}else if(eventhead.getBillmoduleid().equals("6001225")|| eventhead.getBillmoduleid().equals("6001226")|| eventhead.getBillmoduleid().equals("6001224")){ 
				rule.setRulecondtype("S");
			}else if(bmid.equals("6001230")
					||bmid.equals("6001231")
					||bmid.equals("6001232")
					||bmid.equals("6001233")
					||bmid.equals("6001234")
					||bmid.equals("6001235")
					||bmid.equals("6001236")
					||bmid.equals("6001237")
					||bmid.equals("6001238")
					||bmid.equals("6001249")
					){ 
				rule.setRulecondtype("S");
				// Unlike the other modules, this group keeps the default group type "0" unless the
				// event says "4", and copies the event cycle type even when it is empty.
				if(eventhead.getRulegrouptype().equals("4")) { 
					rule.setRulegrouptype(eventhead.getRulegrouptype());
				}
				rule.setRulecyclictype(eventhead.getCycletype());
				rule.setBillmoduleid(eventhead.getBillmoduleid());
			}else if(bmid.equals("6001244")||bmid.equals("6001243") 
					 ||bmid.equals("6001242") ||bmid.equals("6001241")
					 ||bmid.equals("6001240") ||bmid.equals("6001239")){ 
				rule.setRulecondtype("J");
				if(!StringUtils.isEmpty(eventhead.getUpperlimit())) { 
					rule.setUpperlimit(eventhead.getUpperlimit());
				}
				// These two modules take the condition type from the event, overriding the "J" set
				// just above.
				if(bmid.equals("6001244") || bmid.equals("6001240")) { 
					rule.setRulecondtype(eventhead.getRulecondtype());
				}
				rule.setRulegrouptype(eventhead.getRulegrouptype());
				rule.setRulecyclictype(eventhead.getCycletype()); 
				rule.setBillmoduleid(eventhead.getBillmoduleid());
			}
			//默认为0
			String paytype = "0";
			if (!StringUtils.isEmpty(eventhead.getRulepaytype())) {
				paytype = eventhead.getRulepaytype();
			}
			rule.setRulepaytype(paytype);
			rule.setRuleprcmode(eventhead.getPrcmode());
			rule.setSdate(eventhead.getSdate());
			rule.setEdate(eventhead.getEdate());
			// This runs after the module branches, so it overwrites any upper limit set above with
			// the event's value, even when that value is empty.
			rule.setUpperlimit(eventhead.getUpperlimit());
			rule.setUpperlimitmoney(eventhead.getUpperlimitmoney());
			rule.setCustdaylimit(0D);
			rule.setCusttotlimit(0D);
		}
		//判定规则单据头是否存在
		if(rule == null) { 
			throw new ServiceException("10003",
					"{0} {1} [{2}] does not exist", new Object[] { "poprulehead", "billno", eventrule.getPoprulebillno() });
		}
		//6001212 模块的规则只返回单据头
		if(eventrule.getPoprulemoduleid().equalsIgnoreCase("6001212")) { 
			return rule;
		}
		//设置规则单据头明细
		query.with(new Sort("rulecondition","rulethresholds"));
		rule.setPopruledetail(storage.select(query, PopRuleDetailBean.class));
		//规则单据赠品
		query = new Query(criteria);
		query.with(new Sort("rowno","groupno"));
		rule.setPoprulezpdet(storage.select(query, PopRuleGiftBean.class));
		//规则单据客户名单
		query = new Query(criteria);
		query.with(new Sort("rowno"));
		rule.setPopruleaccnttypedet(storage.select(query, PopRuleAccntBean.class));
		//规则单据客户名单限制
		query = new Query(criteria);
		query.with(new Sort("rowno"));
		rule.setPopruleaccntlimit(storage.select(query, PopRuleAccntLimitBean.class));
		return rule;
	}

	/**
	 * 根据事件单据得到对应的数据策略
	 * @param storage 数据操作接口
	 * @param eventhead 事件单据头记录
	 * @param dimens 事件单据对应的维度
	 * @param evtids 当前维度事件单据ID
	 */
	protected void convertEvtPolicy(FStorageOperations storage, PopEventHeadBean eventhead, List<String> dimens,Map<String, Map<String, Long>> evtids)
			throws Exception { 
		// The single-argument form always passes true as the final flag.
		this.convertEvtPolicy(storage, eventhead, dimens, evtids, true);
	}
	
}
