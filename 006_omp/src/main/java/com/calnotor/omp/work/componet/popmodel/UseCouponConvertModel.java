/*
 * Turns one coupon-type head (the typehead field, which has to be set before any call here) into
 * promotion policy records for a set of event dimensions. getEtype and getItemPolicyGroup build
 * keys by appending the type's tid, or its group_id and tid, to values read from the promotion
 * definition map. convertEvtPolicy crosses every dimension with every event rule. It writes one
 * EvtPolicyBean per distinct event id, then one EvtPolicyLadderBean and one EvtResultCouponBean
 * per dimension-rule pair, all through the given storage. The policy id it generates is written
 * back into the caller's evtids map under policy_id, so the caller can read it after the call.
 */
package com.calnotor.omp.work.componet.popmodel;

import com.calnotor.ocp.common.util.UniqueID;
import com.calnotor.omd.storage.FStorageOperations;
import com.calnotor.omp.work.entity.couponactivity.BillAccntTypeHeadBean;
import com.calnotor.omp.work.entity.event.PopEventHeadBean;
import com.calnotor.omp.work.entity.event.PopEventRuleBean;
import com.calnotor.omp.work.entity.popmodel.EvtPolicyBean;
import com.calnotor.omp.work.entity.popmodel.EvtPolicyLadderBean;
import com.calnotor.omp.work.entity.popmodel.EvtResultCouponBean;

import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.util.StringUtils;

public class UseCouponConvertModel extends PopEventConvertModel {

	/**
	 * Coupon type being converted; every override below dereferences it, so it must be set through
	 * setTypehead before conversion starts.
	 */
	private BillAccntTypeHeadBean typehead;

	public BillAccntTypeHeadBean getTypehead() {

		return typehead;
	}

	public void setTypehead(BillAccntTypeHeadBean typehead) {

		this.typehead = typehead;
	}

	@Override
	public String getEtype(PopEventHeadBean eventhead, Map<String, Object> popdefine, String[] evtids) {

		String etype = getPopDefineData(popdefine, "etype");

		// Each coupon type gets its own event type: etype X with tid 12 gives X_12.
		etype = etype + "_" + typehead.getTid();

		return etype;
	}

	@Override
	public String getItemPolicyGroup(PopEventHeadBean eventhead, Map<String, Object> popdefine) {
		// 商品筛选组：typegroup_组_类型

		String grp = getPopDefineData(popdefine, "typegroup");

		// Example: typegroup G, group_id 01 and tid 12 give G_01_12.
		grp = grp + "_" + typehead.getGroup_id() + "_" + typehead.getTid();

		return grp;
	}

	@Override
	protected void convertEvtPolicy(FStorageOperations storage, PopEventHeadBean eventhead, List<String> dimens,
			Map<String, Map<String, Long>> evtids) throws Exception {

		// Each rule in this list yields one ladder and one result for every dimension.
		List<PopEventRuleBean> rules = getEventRuleList(eventhead);

		// Local to the call, so this stateful formatter is not shared between threads.
		SimpleDateFormat sdfymd = new SimpleDateFormat("yyyy-MM-dd");

		BillAccntTypeHeadBean type = getTypehead();

		// The definition is looked up once, by the type's bill module id, and reused for every
		// policy, ladder and result below.
		Map<String, Object> popdefine = findPopDefine(mappopdefine, typehead.getBillmoduleid(), null);

		// Maps each event id, as a string, to the last ladder number handed out; its presence also
		// marks that the event's policy row has already been written in this call.
		Map<String, Integer> alreadyinsert = new HashMap<String, Integer>();
		for (String dim : dimens) {
			for (PopEventRuleBean det : rules) {
				int lid = 0;
				long eid = 0L;
				long pid = 0L;

				// The key ignores the rule, so all rules of one dimension land on the same event
				// entry; evtids must hold an entry for every billno_dim key, since the result of
				// get is dereferenced at once.
				String ekey = getTypehead().getBillno() + "_" + dim;

				eid = evtids.get(ekey).get("evt_id");

				// Trace with one dimension and three rules: the first rule takes the else branch
				// and creates policy P with ladder 1; the second and third reuse P from evtids and
				// get ladders 2 and 3. A second dimension whose key maps to the same event id
				// carries on at ladder 4.
				if (alreadyinsert.containsKey(String.valueOf(eid))) {

					// 取上一条用来当pid
					pid = evtids.get(ekey).get("policy_id");

					lid = alreadyinsert.get(String.valueOf(eid));
					lid = lid + 1;
					alreadyinsert.put(String.valueOf(eid), lid);

				}
				else {
					// The new id is stored in the caller's map, so later rules in this call and
					// the caller itself reuse it.
					pid = UniqueID.getUniqueID();
					evtids.get(ekey).put("policy_id", pid);

					lid = 1;
					alreadyinsert.put(String.valueOf(eid), lid);

					// 生成活动策略filter
					EvtPolicyBean evtpolicy = new EvtPolicyBean();

					evtpolicy.setEnt_id(typehead.getEnt_id());
					evtpolicy.setPid(pid);
					// The name is the type name followed by the definition's typename, or typename
					// alone when there is no type.
					evtpolicy.setPname(type != null ? type.getName() + getPopDefineData(popdefine, "typename") : getPopDefineData(popdefine, "typename"));
					evtpolicy.setEvt_id(eid);
					evtpolicy.setCorp_id(typehead.getCorpid());
					// A null or empty tpid gives 0; any other value has to parse as a long, or
					// Long.parseLong throws NumberFormatException. The same rule applies to the
					// ladder and the result below.
					evtpolicy.setEvt_scd(StringUtils.isEmpty(typehead.getTpid()) ? 0L : Long.parseLong(typehead.getTpid()));
					evtpolicy.setPri(0); // 从0开始计算优先级
					evtpolicy.setPtype(getPopDefineData(popdefine, "typeid"));
					evtpolicy.setPgroup(getPopDefineData(popdefine, "typegroup"));

					evtpolicy.setBillid(typehead.getBillno());
					evtpolicy.setPsymbol(typehead.getPopsymbol());

					evtpolicy.setPopmode(getPopDefineData(popdefine, "popmode"));
					evtpolicy.setPrcprecision(getPopDefineData(popdefine, "prcprecision"));
					evtpolicy.setSelmode("2");// 阶梯间互斥
					evtpolicy.setSummode(getPopDefineData(popdefine, "summode"));
					evtpolicy.setSumflag(getPopDefineData(popdefine, "sumflag"));

					evtpolicy.setCondtype(getPopDefineData(popdefine, "condtype"));
					evtpolicy.setCondmode(getPopDefineData(popdefine, "condmode"));

					evtpolicy.setCalcmaxje(0.00D);

					evtpolicy.setIslowrule(getPopDefineData(popdefine, "islowrule"));

					evtpolicy.setPayexcpispop(getPopDefineData(popdefine, "payexcpispop"));

					evtpolicy.setPaypopcheck("N");

					// The policy header is inserted only once per event id, and always before that
					// event's first ladder.
					storage.insert(evtpolicy);
				}

				// 生成活动策略阶梯表
				EvtPolicyLadderBean ladder = new EvtPolicyLadderBean();

				ladder.setEnt_id(typehead.getEnt_id());
				ladder.setPolicy_id(pid);
				// Priority and ladder id both take the running count, so the ladders of one policy
				// are numbered 1, 2, 3 in rule order.
				ladder.setPri(lid);
				ladder.setLid(ladder.getPri());
				ladder.setLname("收券规则");
				ladder.setEvt_id(eid);

				ladder.setCorp_id(typehead.getCorpid());
				ladder.setEvt_scd(StringUtils.isEmpty(typehead.getTpid()) ? 0L : Long.parseLong(typehead.getTpid()));

				ladder.setBillid(typehead.getBillno());

				// Both thresholds come from the type head's mje; the cap comes from useamtimit.
				ladder.setLevelje(typehead.getMje());
				ladder.setCondje(typehead.getMje());
				ladder.setMaxje(typehead.getUseamtimit());
				ladder.setPrcmode(getPopDefineData(popdefine, "prcmode"));

				storage.insert(ladder);

				// 生成收券结果表
				EvtResultCouponBean result = new EvtResultCouponBean();

				result.setEnt_id(typehead.getEnt_id());
				result.setSeqno(UniqueID.getUniqueID());
				// The result is tied to its ladder and policy through the same lid and pid used
				// above.
				result.setLadder_id(lid);
				result.setPolicy_id(pid);
				result.setEvt_id(eid);

				result.setCorp_id(typehead.getCorpid());
				result.setEvt_scd(StringUtils.isEmpty(typehead.getTpid()) ? 0L : Long.parseLong(typehead.getTpid()));
				result.setBillid(typehead.getBillno());

				result.setValidity_days((int) typehead.getValidity_days());
				// A null or empty date becomes an empty string; otherwise it is formatted as
				// yyyy-MM-dd.
				result.setValidity_edate(StringUtils.isEmpty(typehead.getValidity_edate()) ? "" : sdfymd.format(typehead.getValidity_edate()));
				result.setValidity_sdate(StringUtils.isEmpty(typehead.getValidity_sdate()) ? "" : sdfymd.format(typehead.getValidity_sdate()));
				result.setValidity_mode(typehead.getValidity_mode());

				// Group ids 01 and 07 give result type 6; every other group id, null included,
				// gives 5.
				if ("01".equals(type.getGroup_id()) || "07".equals(type.getGroup_id())) {
					// 优惠组
					result.setResulttype("6");
				}
				else {
					// 代金券组
					result.setResulttype("5");
				}

				result.setPay_type(type.getGroup_id());
				result.setPay_code(type.getPid());
				result.setPay_name(type.getName());
				result.setCop_type(type.getTid());
				// usertype is checked before face_mode: usertype 2 gives calc mode 3 whatever the
				// face mode is. Otherwise face_mode 1 gives 5, and any other value gives 6.
				if ("2".equals(type.getUsertype())) {
					// 储值卡
					result.setCalc_mode("3");
				}
				else if ("1".equals(type.getFace_mode())) {
					// 金额券
					result.setCalc_mode("5");
				}
				else {
					// 折扣券
					result.setCalc_mode("6");
				}

				result.setUse_levelje(typehead.getMje());
				// This is the only value read from the current rule; everything else comes from
				// the type head or the loop counters.
				result.setUse_condje(det.getRulecondition());
				result.setUse_prclimit(0D);
				result.setUse_mutex(typehead.getExcetaccntcode());

				result.setCop_faceval_mode(typehead.getFace_mode());
				result.setCop_faceval(typehead.getFace_val());

				// The count is fixed at 1 and both amounts at 0; only the maximum count varies,
				// taken from usenumlimit.
				result.setCop_zs(1);
				result.setCop_je(0.00);
				result.setCop_maxzs(typehead.getUsenumlimit());
				result.setCop_maxje(0.00);

				storage.insert(result);

			}
		}
	}
}
