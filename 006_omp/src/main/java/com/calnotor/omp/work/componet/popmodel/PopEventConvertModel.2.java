package com.calnotor.omp.work.componet.popmodel;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.calnotor.ocp.common.component.BasicComponent;
import com.calnotor.ocp.common.exception.ServiceException;
import com.calnotor.ocp.common.util.Utils;
import com.calnotor.omd.storage.FMybatisTemplate;
import com.calnotor.omd.storage.FStorageOperations;
import com.calnotor.omd.storage.mybatis.HashMapCase;
import com.calnotor.omp.work.entity.event.PopEventDetailBean;
import com.calnotor.omp.work.entity.event.PopEventHeadBean;
import com.calnotor.omp.work.entity.event.PopEventPayBean;
import com.calnotor.omp.work.entity.event.PopEventRuleBean;
import com.calnotor.omp.work.entity.popmodel.EvtMainBean;
import com.calnotor.omp.work.entity.topic.TopicPriorityBean;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.util.StringUtils;

public class PopEventConvertModel extends BasicComponent {

	JSONObject modelJson = new JSONObject();

	protected Map<String, Map<String, Object>> mappopdefine = null;

	protected List<Map<String, Object>> lstdictdata = null;

	private static Map<String, String> dictdetailPro1 = new HashMap<String, String>();

	protected PopEventPayBean findEventPay(List<PopEventPayBean> pays, String paycode) {

		if (pays == null) {
			return null;
		}
		for (PopEventPayBean pay : pays) {
			if (paycode.equals(pay.getPaycode())) {
				return pay;
			}
		}
		return null;
	}

	/**
	 * Looks up in order "eventid_ruleid", then ruleid alone, then eventid alone, and returns the
	 * first hit. When the map is not null and nothing matches, throws with the last key tried; a
	 * null map yields null without error.
	 */
	protected Map<String, Object> findPopDefine(Map<String, Map<String, Object>> mappopdefine, String eventid, String ruleid) throws Exception {
		Map<String, Object> popdefine = null;
		if (mappopdefine != null) {
			String moduleid = null;
			if (popdefine == null && !StringUtils.isEmpty(eventid) && !StringUtils.isEmpty(ruleid)) {
				moduleid = eventid + "_" + ruleid;
				if (mappopdefine.containsKey(moduleid)) {
					popdefine = mappopdefine.get(moduleid);
				}
			}
			if (popdefine == null && !StringUtils.isEmpty(ruleid)) {
				moduleid = ruleid;
				if (mappopdefine.containsKey(moduleid)) {
					popdefine = mappopdefine.get(moduleid);
				}
			}
			if (popdefine == null && !StringUtils.isEmpty(eventid)) {
				moduleid = eventid;
				if (mappopdefine.containsKey(moduleid)) {
					popdefine = mappopdefine.get(moduleid);
				}
			}
			if (popdefine == null) {
				throw new ServiceException("10003", "{0} {1} [{2}] does not exist", new Object[] { "popdefine", "moduleid", moduleid });
			}
		}
		return popdefine;
	}

	protected String getPopDefineData(Map<String, Object> popdefine, String key) {

		return StringUtils.isEmpty(popdefine.get(key)) ? null : popdefine.get(key).toString();
	}

	/**
	 * Same fallback order as findPopDefine, but each key carries a corp suffix: the exact corp
	 * first, then the "_%" wildcard. With an empty corpid only the wildcard key is tried. Returns
	 * null instead of throwing when nothing matches.
	 */
	protected Map<String, Object> findPopExtend(Map<String, Map<String, Object>> mappopdefine, String eventid, String ruleid, String corpid) throws Exception {
		Map<String, Object> popdefine = null;
		if (mappopdefine != null) {
			String moduleid = null;
			if (popdefine == null && !StringUtils.isEmpty(eventid) && !StringUtils.isEmpty(ruleid)) {
				moduleid = eventid + "_" + ruleid;
				if (!StringUtils.isEmpty(corpid)) {
					moduleid += "_" + corpid;
				} else {
					moduleid += "_%";
				}
				if (mappopdefine.containsKey(moduleid)) {
					popdefine = mappopdefine.get(moduleid);
				}
				if (popdefine == null && !StringUtils.isEmpty(corpid)) {
					moduleid = eventid + "_" + ruleid + "_%";
					if (mappopdefine.containsKey(moduleid)) {
						popdefine = mappopdefine.get(moduleid);
					}
				}
			}
			if (popdefine == null && !StringUtils.isEmpty(ruleid)) {
				moduleid = ruleid;
				if (!StringUtils.isEmpty(corpid)) {
					moduleid += "_" + corpid;
				} else {
					moduleid += "_%";
				}
				if (mappopdefine.containsKey(moduleid)) {
					popdefine = mappopdefine.get(moduleid);
				}
				if (popdefine == null && !StringUtils.isEmpty(corpid)) {
					moduleid = ruleid + "_%";
					if (mappopdefine.containsKey(moduleid)) {
						popdefine = mappopdefine.get(moduleid);
					}
				}
			}
			if (popdefine == null && !StringUtils.isEmpty(eventid)) {
				moduleid = eventid;
				if (!StringUtils.isEmpty(corpid)) {
					moduleid += "_" + corpid;
				} else {
					moduleid += "_%";
				}
				if (mappopdefine.containsKey(moduleid)) {
					popdefine = mappopdefine.get(moduleid);
				}
				if (popdefine == null && !StringUtils.isEmpty(corpid)) {
					moduleid = eventid + "_%";
					if (mappopdefine.containsKey(moduleid)) {
						popdefine = mappopdefine.get(moduleid);
					}
				}
			}
		}

		return popdefine;
	}

	protected String findDictDataValue(List<Map<String, Object>> lstdictdata, String dtcode, String ddcode) {
		if (lstdictdata == null) {
			return null;
		}
		for (Map<String, Object> map : lstdictdata) {
			// Match on dtcode and ddcode ignores case; a row missing either field throws. A found
			// row with an empty ddvalue returns "" so that it can be told apart from "not found",
			// which returns null.
			if (dtcode.equalsIgnoreCase(map.get("dtcode").toString()) && map.get("ddcode").toString().equalsIgnoreCase(ddcode)) {
				return StringUtils.isEmpty(map.get("ddvalue")) ? "" : map.get("ddvalue").toString();
			}
		}
		return null;
	}

	/**
	 * Builds the event type from the popdefine etype, or typeid when etype is empty, then appends
	 * each parsed key field that is not a wildcard. Example: etype "T", evtids {r, d, "01", "%",
	 * "0"} gives "T_01".
	 */
	public String getEtype(PopEventHeadBean eventhead, Map<String, Object> popdefine, String[] evtids) {
		// 01 获取typeid
		String etype = getPopDefineData(popdefine, "etype");
		if (StringUtils.isEmpty(etype)) {
			etype = getPopDefineData(popdefine, "typeid");
		}

		if ("6002214".equals(eventhead.getBillmoduleid()) && !StringUtils.isEmpty(eventhead.getRuletype())) {
			etype = etype + "_" + eventhead.getRuletype();
		}
		// evtids must hold at least three elements; index 2 is read without a length check.
		String paycode = evtids[2];
		String zkqno = evtids.length > 3 ? evtids[3] : "";
		String grouno = evtids.length > 4 ? evtids[4] : "";
		String condsl = evtids.length > 5 ? evtids[5] : "";
		if (!StringUtils.isEmpty(paycode) && !"%".equals(paycode)) {
			etype += "_" + paycode;
		}
		if (!StringUtils.isEmpty(zkqno) && !"%".equals(zkqno)) {
			etype += "_" + zkqno;
		}
		// Group number and condition count use "0" as their wildcard, while pay code and coupon
		// number use "%".
		if (!StringUtils.isEmpty(grouno) && !"0".equals(grouno)) {
			etype += "_" + grouno;
		}
		if (!StringUtils.isEmpty(condsl) && !"0".equals(condsl)) {
			etype += "_" + condsl;
		}

		if (!StringUtils.isEmpty(eventhead.getZkqno())) {
			etype += "_" + eventhead.getZkqno();
		}
		return etype;
	}

	/*
	 * 根据index,重新生成key
	 */
	public String genDimkey(String oldkey, int index, String separator, String value) {

		String key = "";
		// Example: genDimkey("a_b_", 5, "_", "3") splits to [a, b], pads with empty parts to
		// length 5 and gives "a_b___3". An index inside the key replaces that part instead. Index
		// must be at least 1 when the key has parts.
		if (separator.length() > oldkey.length()) {
			return oldkey;
		}
		if (StringUtils.isEmpty(oldkey)) {
			key = "";
		} else {
			// split treats the separator as a regular expression and drops trailing empty parts,
			// so "a_b_" yields two parts, not three.
			String[] oldkeys = oldkey.split(separator);
			if (oldkeys.length >= index) {
				oldkeys[index - 1] = value;
			}
			int _index = 0;
			List<String> newkeys = new ArrayList<String>();
			if (oldkeys.length >= index) {
				for (String ele : oldkeys) {
					if (_index == index - 1) {
						newkeys.add(_index, value);
					} else {
						newkeys.add(_index, ele);
					}
					_index++;
				}
			} else {
				for (String ele : oldkeys) {
					newkeys.add(_index, ele);
					_index++;
				}
				for (; _index < index; _index++) {
					if (_index == index - 1) {
						newkeys.add(_index, value);
					} else {
						newkeys.add(_index, "");
					}
				}
			}
			for (String ele : newkeys) {
				key += separator + ele;
			}
			// Removes the leading separator added by the join loop above.
			if (separator.length() < key.length()) {
				key = key.substring(separator.length());
			}
		}

		return key;
	}

	public String getItemPolicyGroup(PopEventHeadBean eventhead, Map<String, Object> popdefine) {
		return getPopDefineData(popdefine, "typegroup");
	}

	protected Map<String, Map<String, Long>> convertEvtMain(FStorageOperations storage, PopEventHeadBean eventhead, List<String> dimens) throws Exception {
		return convertEvtMain(storage, eventhead, dimens, true);
	}

	protected Map<String, Map<String, Long>> convertEvtMain(FStorageOperations storage, PopEventHeadBean eventhead, List<String> dimens, boolean insrt) throws Exception {
		JSONArray eventArr = new JSONArray();
		Map<String, Map<String, Long>> evtids = new HashMap<String, Map<String, Long>>();
		List<PopEventRuleBean> rules = null;
		// Each dimension gets a fresh event id, except that within one dimension all rules whose
		// taketype is Y or A share it; rules of any other taketype get their own id.
		for (String dim : dimens) {
			long eid = getEventId(eventhead.getEnt_id());
			rules = eventhead.getPopeventruledet();
			if (rules == null || rules.size() <= 0) {
				Map<String, Long> map = new HashMap<String, Long>();
				map.put("evt_id", eid);
				evtids.put("EVT" + eventhead.getBillno() + "_" + dim, map);
			} else {
				int n = 0;
				for (PopEventRuleBean rule : rules) {
					if ("Y".equalsIgnoreCase(rule.getTaketype()) || "A".equalsIgnoreCase(rule.getTaketype())) {
						n++;
					}
				}
				for (PopEventRuleBean rule : rules) {
					Map<String, Long> map = new HashMap<String, Long>();
					if ("Y".equalsIgnoreCase(rule.getTaketype()) || "A".equalsIgnoreCase(rule.getTaketype())) {
						map.put("evt_id", eid);
						// Two or more Y/A rules in a dimension share one id and are marked
						// "combo", so the record built later has no single rule and its popdefine
						// is looked up by event module only.
						if (n > 1) {
							map.put("combo", 1L);
						}
					} else {
						map.put("evt_id", getEventId(eventhead.getEnt_id()));
					}
					String ruleno = "NOPOP".equalsIgnoreCase(rule.getPoprulebillno()) ? rule.getPoprulemoduleid() : rule.getPoprulebillno();
					evtids.put(ruleno + "_" + dim, map);
				}
			}
		}

		// 获取事件流程
		List<TopicPriorityBean> topicprilist = null;
		if (!StringUtils.isEmpty(eventhead.getTpid())) {
			Criteria criteria = Criteria.where("ent_id").is(eventhead.getEnt_id()).and("billno").is(eventhead.getTpid());
			Query query = new Query(criteria);
			topicprilist = storage.select(query, TopicPriorityBean.class);
		}

		// The update timestamp comes from the database clock through this query, while tcrd below
		// uses the local clock in seconds; this cast requires the storage to be an
		// FMybatisTemplate.
		Map<String, Object> map = ((FMybatisTemplate) storage).getSqlSessionTemplate().selectOne("mybatis.sql.select_UNIX_TIMESTAMP");

		long utctime = Long.parseLong(map.get("utctime").toString());

		Map<String, Long> alreadyinsert = new HashMap<String, Long>();
		SimpleDateFormat datefmt = new SimpleDateFormat("yyyy-MM-dd");
		for (String key : evtids.keySet()) {

			// This cast unboxes a Long, so every entry must hold "evt_id"; all maps built above
			// do.
			long eid = (long) evtids.get(key).get("evt_id");
			boolean combo = evtids.get(key).containsKey("combo");
			// 同一evt_id只处理一次
			if (alreadyinsert.containsKey(String.valueOf(eid))) {
				continue;
			}
			alreadyinsert.put(String.valueOf(eid), eid);

			String[] ss = key.split("_");
			String ruleno = (String) ss[0];
			String dim = (String) ss[1];
			String paycode = (String) ss[2];
			String zkqno = (String) (ss.length > 3 ? ss[3] : "");
			String grouno = (String) (ss.length > 4 ? ss[4] : "");
			String condsl = (String) (ss.length > 5 ? ss[5] : "");
			PopEventRuleBean rule = combo ? null : findEventRule(rules, ruleno);

			Map<String, Object> popdefine = new HashMap<String, Object>();

			// For this module the popdefine lookup uses a module id mapped from the rule type when
			// a mapping exists, falling back to the bill module id.
			if (eventhead.getBillmoduleid().equals("6002214")) {
				String billmoduleid_tmp = dictdetailPro1.get(eventhead.getRuletype());
				if (billmoduleid_tmp == null) {
					billmoduleid_tmp = eventhead.getBillmoduleid();
				}
				popdefine = findPopDefine(mappopdefine, billmoduleid_tmp, rule != null ? rule.getPoprulemoduleid() : null);
			} else {
				popdefine = findPopDefine(mappopdefine, eventhead.getBillmoduleid(), rule != null ? rule.getPoprulemoduleid() : null);
			}

			EvtMainBean evtmain = new EvtMainBean();
			evtmain.setEnt_id(eventhead.getEnt_id());
			evtmain.setTcrd(new Date().getTime() / 1000);
			evtmain.setEid(eid);
			evtmain.setEname(eventhead.getMemo());
			if (StringUtils.isEmpty(evtmain.getEname())) {
				evtmain.setEname(getPopDefineData(popdefine, "typename"));
			}
			String etype = getEtype(eventhead, popdefine, ss);
			int prifit = 0;

			evtmain.setEtype(etype);
			evtmain.setEgroup(getPopDefineData(popdefine, "typegroup"));
			evtmain.setCorp_id(eventhead.getCorpid());
			// tpid must be numeric when present, and poplevel likewise, or parsing throws.
			evtmain.setEvt_scd((StringUtils.isEmpty(eventhead.getTpid()) ? 0 : Long.parseLong(eventhead.getTpid())));
			evtmain.setEvt_scd_name(eventhead.getTpid_name());
			evtmain.setBillid(eventhead.getBillno());
			evtmain.setBilltype(eventhead.getBillmoduleid());
			evtmain.setDimension(dim);
			evtmain.setElevel(StringUtils.isEmpty(eventhead.getPoplevel()) ? 0 : Integer.parseInt(eventhead.getPoplevel()));
			evtmain.setSta_date(eventhead.getSdate() == null ? "" : datefmt.format(eventhead.getSdate()));
			evtmain.setEnd_date(eventhead.getEdate() == null ? "" : datefmt.format(eventhead.getEdate()));
			evtmain.setMemo(eventhead.getMemo());
			evtmain.setIspoint(getPopDefineData(popdefine, "ispoint"));
			// Worked example: pri 37 with dimension priority 5 gives 37 % 100 * 100 + 5 = 3705; a
			// pri of 137 also gives 3705 because only the last two digits are kept. Missing pri
			// defaults to 10.
			int pri = StringUtils.isEmpty(popdefine.get("pri")) ? 10 : (Integer.parseInt(popdefine.get("pri").toString()) + prifit);
			pri = pri % 100 * 100 + getEventDimenPri(dim, topicprilist);

			evtmain.setPri(pri);
			StringBuffer sb = new StringBuffer();
			if ("6002201".equals(eventhead.getBillmoduleid()) || "6002202".equals(eventhead.getBillmoduleid()) 
					|| "6002206".equals(eventhead.getBillmoduleid()) || "6002203".equals(eventhead.getBillmoduleid())
					|| "6002207".equals(eventhead.getBillmoduleid()) || "6002204".equals(eventhead.getBillmoduleid())
					|| "6001213".equals(eventhead.getBillmoduleid()) 
					|| "6001230".equals(eventhead.getBillmoduleid()) || "6001231".equals(eventhead.getBillmoduleid())
					|| "6001232".equals(eventhead.getBillmoduleid()) || "6001233".equals(eventhead.getBillmoduleid())
					|| "6001234".equals(eventhead.getBillmoduleid()) || "6001235".equals(eventhead.getBillmoduleid())
					|| "6001236".equals(eventhead.getBillmoduleid()) || "6001237".equals(eventhead.getBillmoduleid())
					|| "6001238".equals(eventhead.getBillmoduleid())) {

				if (!StringUtils.isEmpty(eventhead.getIsexclusive())) {
					sb.append(eventhead.getIsexclusive() + ",");
				}
			} else {
				if (!StringUtils.isEmpty(eventhead.getIsexclusive())) {
					sb.append(eventhead.getIsexclusive() + ",");
				} else {
					if ("N".equalsIgnoreCase(eventhead.getIsjf())) {
						sb.append("POINTGAIN,POINTGAINBASE,");
					}
					if ("N".equalsIgnoreCase(eventhead.getIsvipzk())) {
						sb.append("VIP,");
					}
				}
			}

			if (!StringUtils.isEmpty(popdefine.get("isexclusive"))) {
				sb.append(popdefine.get("isexclusive") + ",");
			}
			// Every appended part ends with a comma, so dropping the last character removes the
			// trailing one; an empty buffer is left as the empty string.
			if (sb.length() > 0) {
				sb.setLength(sb.length() - 1);
			}

			evtmain.setIsexclusive(sb.toString());

			if (!StringUtils.isEmpty(eventhead.getZkqno())) {
				evtmain.setYhcode(eventhead.getZkqno());
				evtmain.setYhname(eventhead.getZkqname());
			}
			
			// The name is set again here so a name given without a coupon number is still kept.
			if (!StringUtils.isEmpty(eventhead.getZkqname())) {
				evtmain.setYhname(eventhead.getZkqname());
			}
			
			if (!StringUtils.isEmpty(eventhead.getSalesarea())) {
				evtmain.setRegion(eventhead.getSalesarea());
			}
			evtmain.setTmdd(utctime);
			evtmain.setNsta(2020L);
			if (insrt) {
				storage.insert(evtmain);
			}
			eventArr.add(beanToJson(evtmain));
		}
		// Overwrites any previous "event" entry, so modelJson holds only the records of the latest
		// call, including those built with insrt false.
		modelJson.put("event", eventArr);
		return evtids;
	}

	private JSONObject beanToJson(Object obj) {
		return JSONObject.parseObject(JSONObject.toJSON(obj).toString());
	}

	/**
	 * 获取事件支付信息，如果不存在，制造默认
	 */
	protected List<PopEventPayBean> getEventPayList(PopEventHeadBean eventhead) {

		// A missing or empty pay list is replaced by one "%" wildcard pay so every detail still
		// yields at least one dimension key.
		List<PopEventPayBean> pays = eventhead.getPopeventpaydet();
		if (pays == null || pays.size() <= 0) {
			pays = new ArrayList<PopEventPayBean>();
			PopEventPayBean pay = new PopEventPayBean();
			pay.setPaycode("%");
			pays.add(pay);
		}
		return pays;
	}

	protected List<Map<String, Object>> getEventGroupList(String combcode) {

		Map<String, Object> map = new HashMapCase();
		map.put("combcode", combcode);
		List<Map<String, Object>> list = ((FMybatisTemplate) getStorageOperations(FMybatisTemplate.class)).getSqlSessionTemplate().selectList("bill.work.select_groupcodegroupno", map);

		return list;
	}

	/**
	 * 获取事件规则信息，如果不存在，制造默认
	 */
	protected List<PopEventRuleBean> getEventRuleList(PopEventHeadBean eventhead) {

		// With no rules, a single default rule numbered "EVT" plus the bill number stands in;
		// convertEvtMain builds the same key prefix in that case.
		List<PopEventRuleBean> rules = eventhead.getPopeventruledet();
		if (rules == null || rules.size() <= 0) {
			rules = new ArrayList<PopEventRuleBean>();
			PopEventRuleBean eventrule = new PopEventRuleBean();
			eventrule.setPoprulemoduleid(null);
			eventrule.setPoprulebillno("EVT" + eventhead.getBillno());
			rules.add(eventrule);
		}
		return rules;
	}

	/**
	 * 根据明细和支付方式生成维度key列表
	 */
	protected List<String> getEventDimenList(PopEventHeadBean eventhead, boolean force) throws Exception {

		List<PopEventDetailBean> details = eventhead.getPopeventdetail();
		if (details == null || details.size() <= 0) {
			throw new ServiceException("50004", "{0} [{1}] is empty", new Object[] { "popeventdetail", eventhead.getBillno() });
		}

		List<PopEventPayBean> pays = getEventPayList(eventhead);

		List<String> list = new ArrayList<String>();

		// Details with an empty code mode add no key. Key layout is dim_paycode_groupno, and for
		// module 6001251 the fifth part holds the division number, default "0", padding the
		// missing fourth part with "".
		for (PopEventDetailBean det : details) {

			String mode = getDetailCodeMode(det, null, eventhead.getBillmoduleid());
			if (StringUtils.isEmpty(mode)) {
				continue;
			}
			// Mode "0" without force is allowed only when both the goods and the market are
			// wildcards ("%" or "ALL"); otherwise the bill is rejected.
			if ((!("%".equalsIgnoreCase(det.getGbid()) || "ALL".equalsIgnoreCase(det.getGbid()) || "%".equalsIgnoreCase(det.getGbbarcode()) || "ALL".equalsIgnoreCase(det.getGbbarcode())) || !("%".equalsIgnoreCase(det.getMktid()) || "ALL".equalsIgnoreCase(det.getMktid()))) && (!force && mode.equals("0"))) {
				throw new ServiceException("99999", "{0}", new Object[] { eventhead.getBillno() });
			}

			String dim = getEventDimenMode(mode, eventhead.getBillmoduleid());
			for (PopEventPayBean pay : pays) {
				if (!StringUtils.isEmpty(det.getCombcode())) {
					List<Map<String, Object>> groups = getEventGroupList(det.getCombcode());
					for (Map<String, Object> map : groups) {
						String key = dim + "_" + pay.getPaycode() + "_";
						key = key + map.get("groupno");
						if (eventhead.getBillmoduleid().equals("6001251")) {
							key = this.genDimkey(key, 5, "_", Utils.nvl(det.getPopdivdnum(), "0"));
						}

						// Keys are kept unique and in first-seen order; the contains check makes
						// this quadratic in the number of keys.
						if (!list.contains(key)) {
							list.add(key);
						}
					}
				} else {
					String key = dim + "_" + pay.getPaycode() + "_";
					if (eventhead.getBillmoduleid().equals("6001251")) {
						key = this.genDimkey(key, 5, "_", Utils.nvl(det.getPopdivdnum(), "0"));
					}
					if (!list.contains(key)) {
						list.add(key);
					}
				}
			}
		}

		return list;
	}

	protected String getEventDimenMode(String codemode) {

		return getEventDimenMode(codemode, null);
	}
}
