package com.calnotor.omp.work.componet.popmodel;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.calnotor.ocp.common.component.BasicComponent;
import com.calnotor.ocp.common.entity.AbstractEntityBean;
import com.calnotor.ocp.common.entity.ServiceResponse;
import com.calnotor.ocp.common.entity.ServiceSession;
import com.calnotor.ocp.common.util.RestClientUtils;
import com.calnotor.ocp.common.util.UniqueID;
import com.calnotor.omd.storage.FMybatisTemplate;
import com.calnotor.omd.storage.FStorageOperations;
import com.calnotor.omp.work.entity.event.PopEventBankBean;
import com.calnotor.omp.work.entity.event.PopEventDetailBean;
import com.calnotor.omp.work.entity.event.PopEventHeadBean;
import com.calnotor.omp.work.entity.event.PopEventPayBean;
import com.calnotor.omp.work.entity.event.PopEventRuleBean;
import com.calnotor.omp.work.entity.event.PopEventZkqDetailBean;
import com.calnotor.omp.work.entity.popmodel.EvtMainBean;
import com.calnotor.omp.work.entity.popmodel.EvtResultGiftBean;
import com.calnotor.omp.work.entity.popmodel.EvtScopeItemBean;
import com.calnotor.omp.work.entity.popmodel.EvtScopePayBean;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.data.mongodb.core.query.Update;
import org.springframework.util.StringUtils;

public class PopEventConvertModel extends BasicComponent {

	/**
	 * 组合变结果-礼品表
	 */
	protected void convertResultGift(FStorageOperations storage,
			PopEventHeadBean eventhead, List<String> dimens,
			Map<String, Map<String, Long>> evtids) throws Exception {

		// 单据的规则
		List<PopEventRuleBean> rules = getEventRuleList(eventhead);
		List<PopEventDetailBean> eventdetails = eventhead.getPopeventdetail();
		// 赠送券信息
		List<PopEventZkqDetailBean> zkqdetails = eventhead.getPopeventzkqdet();

		for (String dim : dimens) {
			for (int z = 0; z < rules.size(); z++) {
				PopEventRuleBean eventrule = rules.get(z);

				// A rule whose bill number is "NOPOP" is keyed by its module id instead; the key
				// "<ruleno>_<dim>" must already exist in evtids, otherwise get(...) returns null
				// and unboxing throws.
				String ruleno = "NOPOP".equalsIgnoreCase(eventrule.getPoprulebillno()) ? eventrule.getPoprulemoduleid() : eventrule.getPoprulebillno();
				String ekey = ruleno + "_" + dim;

				long eid = evtids.get(ekey).get("evt_id");
				long pid = evtids.get(ekey).get("policy_id");

				for (int i = 0; i < eventdetails.size(); i++) {

					PopEventDetailBean eventdetail = eventdetails.get(i);
					// giftgroup is reset to 1 for every detail row, so each gift row gets group
					// 11.
					int giftgroup = 1;

					EvtResultGiftBean gift = new EvtResultGiftBean();
					gift.setEnt_id(eventhead.getEnt_id());
					gift.setTcrd(new Date().getTime() / 1000);
					gift.setSeqno(UniqueID.getUniqueID());
					gift.setLadder_id(0L);
					gift.setPolicy_id(pid);
					gift.setEvt_id(eid);
					gift.setCorp_id(eventhead.getCorpid());
					gift.setEvt_scd(StringUtils.isEmpty(eventhead.getTpid()) ? 0 : Long
							.parseLong(eventhead.getTpid()));
					gift.setBillid(eventhead.getBillno());
					gift.setCstr1(eventhead.getIsjf());
					gift.setGifttype("6");
					gift.setRelation(eventhead.getZkqno());

					double zkqsl = 0.0;
					// Takes the coupon quantity of the first coupon row with the same row number;
					// it stays 0.0 when none matches.
					for (int j = 0; j < zkqdetails.size(); j++) {
						PopEventZkqDetailBean zkqdetail = zkqdetails.get(j);
						// 赠券明细行号和赠品行号相等
						if (zkqdetail.getRowno() == eventdetail.getRowno()) {
							zkqsl = zkqdetail.getZkqsl();
							break;
						}
					}
					gift.setPoppfj(zkqsl);
					gift.setGiftgroup(10 + giftgroup);
					gift.setGrouprow(0);

					giftgroup++;

					int gbsl = eventdetail.getGbsl();
					gift.setGiftsl(gbsl);
					gift.setGiftmaxsl(eventdetail.getOrderlimit());
					// RPOPHYJ:倍数
					if (gbsl == 1) {
						gift.setPophyj(0.0);
					} else {
						gift.setPophyj(gbsl);
					}

					PopEventDetailBean goodsdet = new PopEventDetailBean();

					goodsdet.setPopsetmodel("1");
					goodsdet.setGbid(eventdetail.getGbid());
					goodsdet.setGbbarcode(eventdetail.getGbbarcode());
					goodsdet.setGbname(eventdetail.getGbname());

					EvtScopeItemBean itemscope = new EvtScopeItemBean();
					String codemode = getDetailCodeMode(goodsdet, itemscope,
							eventhead.getBillmoduleid());
					// The gift row is inserted only when a code mode could be derived from the
					// detail's goods fields; otherwise the detail is skipped silently.
					if (!StringUtils.isEmpty(codemode)) {
						gift.setCodemode(codemode);
						// 商品
						gift.setGoods_code(itemscope.getGoods_code());
						// 标签编码
						gift.setTag_code1(itemscope.getTag_code1());
						gift.setTag_code2(itemscope.getTag_code2());
						gift.setTag_code3(itemscope.getTag_code3());
						gift.setTag_code4(itemscope.getTag_code4());
						gift.setTag_code5(itemscope.getTag_code5());

						gift.setOrg_code(itemscope.getOrg_code());
                        gift.setUnit_code(itemscope.getUnit_code());

						gift.setGiftname(eventdetail.getGbname());
						gift.setJoinmode("Y");
						// 固定价格
						gift.setPrcmode("1");
						// 礼品定价
						gift.setPoplsj(eventdetail.getDisprice());
						gift.setPopmemo("fdmode:"
								+ eventdetail.getFdmode()
								+ ",popzkfd:"
								+ eventdetail.getPopzkfd()
								+ ",fdresult:"
								+ eventhead.getFdresult()
								+ ",modifytype:"
								+ eventhead.getModifytype()
								+ (!StringUtils.isEmpty(goodsdet.getSupzkfd()) ? ",supzkfd:"
										+ goodsdet.getSupzkfd()
										: ""));

						storage.insert(gift);
					}
				}

			}
		}
		return;
	}

	protected void updateTimestamp(long ent_id,
			FStorageOperations storage, Map<String, Map<String, Long>> evtids)
			throws Exception {

		// The timestamp comes from the database, not the local clock, so every event gets the same
		// tmdd value.
		Map<String, Object> map = (Map) ((FMybatisTemplate) storage)
				.getSqlSessionTemplate().selectOne(
						"mybatis.sql.select_UNIX_TIMESTAMP");
		long utctime = Long.parseLong(map.get("utctime").toString());

		Update upt = new Update();
		upt.set("tmdd", utctime);

		// Updates each event main row by enterprise and event id; multiple keys sharing one evt_id
		// update the same row.
		for (String key : evtids.keySet()) {
			long evtid = evtids.get(key).get("evt_id");
			Criteria criteria = Criteria.where("ent_id").is(ent_id).and("eid")
					.is(evtid);
			Query query = new Query(criteria);
			storage.update(query, upt, EvtMainBean.class);
		}

	}

	/**
	 * 查询付款编码类型
	 */
	public Map<String, Object> getAccnttype(long ent_id, String tid)
			throws Exception {

		JSONObject json = new JSONObject();
		json.put("tid", tid);
		String param = JSON.toJSONString(json);
		ServiceResponse response = null;
		ServiceSession session = new ServiceSession();
		session.setEnt_id(ent_id);

		response = RestClientUtils.getRestUtils().sendRequest(session,
				"calnotor.ocm.accnttype.getAccnttypeByTid", param);

		Map<String, Object> data = (Map<String, Object>) response.getData();

		// accnt_type may come back as a list, of which only the first entry is used, or as a
		// single map; an empty list or a missing key yields null.
		if (data.containsKey("accnt_type")) {
			Object rtn = data.get("accnt_type");
			if (rtn instanceof List) {
				if (((List) rtn).size() <= 0) {
					return null;
				}

				return ((List<Map<String, Object>>) rtn).get(0);
			} else {
				return (Map<String, Object>) data.get("accnt_type");
			}
		} else {
			return null;
		}
	}

	public boolean isdefinemarket(String mktid) {
		// "ALL", "%", "0" and "00" (any case) mean no particular market; null also counts as
		// undefined.
		if (mktid != null && !mktid.toUpperCase().equals("ALL")
				&& !mktid.toUpperCase().equals("%")
				&& !mktid.toUpperCase().equals("0")
				&& !mktid.toUpperCase().equals("00")) {
			return true;
		}

		return false;
	}

	/**
	 * 参与付款方式表
	 */
	protected void convertBankPayScope(FStorageOperations storage,
			PopEventHeadBean eventhead, List<String> dimens,
			Map<String, Map<String, Long>> evtids) throws Exception {

		// 单据的规则
		List<PopEventBankBean> rules = getBankList(eventhead);
		Map<String, String> paycodes = new HashMap<String, String>();
		for (String dim : dimens) {
			int i = 1;

			for (PopEventBankBean eventrule : rules) {
				String ruleno = eventhead.getBillno();
				// Prefers the "EVT"-prefixed event key and falls back to "<billno>_<dim>"; if
				// neither exists, get(...) throws.
				String ekey = "EVT" + ruleno + "_" + dim;
				ekey = evtids.get(ekey) == null ? ruleno + "_" + dim : ekey;

				long eid = evtids.get(ekey).get("evt_id");

				// 寻找付款方式
				PopEventPayBean eventpay = null;
				// The dimension is expected as "<x>_<paycode>"; a dimension without '_' throws
				// ArrayIndexOutOfBoundsException.
				String[] ss = dim.split("_");
				String paycode = ss[1];
				if (!StringUtils.isEmpty(paycode) && !"%".equals(paycode)) {

					eventpay = findEventPay(eventhead.getPopeventpaydet(),
							paycode);
				}
				// Dimensions with no pay code, "%", or no matching pay detail produce no pay scope
				// row.
				if (eventpay == null) {
					continue;
				}

				EvtScopePayBean payscope = new EvtScopePayBean();
				payscope.setEnt_id(eventhead.getEnt_id());
				payscope.setTcrd(new Date().getTime() / 1000);
				payscope.setSeqno(UniqueID.getUniqueID());
				payscope.setEvt_id(eid);
				payscope.setCorp_id(eventhead.getCorpid());
				payscope.setEvt_scd(StringUtils.isEmpty(eventhead.getTpid()) ? 0
						: Long.parseLong(eventhead.getTpid()));
				payscope.setBillid(eventhead.getBillno());
				payscope.setMemo(eventrule.getBankId() + "#"
						+ eventrule.getCardType());

				// Position 1 of pay_mode flags a specific pay code; the all-zero "000" is
				// collapsed to "0" below.
				StringBuffer pay_mode = new StringBuffer("000");
				payscope.setPay_type("%");
				payscope.setPay_code(eventpay.getPaycode());
				if (!"%".equals(payscope.getPay_code())) {
					pay_mode.setCharAt(1, '1');
				}
				// cop_type numbers the bank rows within each dimension starting at 1, counting
				// only rows that are inserted.
				payscope.setCop_type(i + "");
				i++;

				payscope.setPay_name(eventpay.getPaycode_name());
				payscope.setCrd_location(0);
				payscope.setCrd_length(eventrule.getChecklen());
				// 获取卡号段
				payscope.setCrd_begin(eventrule.getScardNum());
				payscope.setCrd_end(eventrule.getEcardNum());
				long time = new Date().getTime();
				payscope.setTmdd(time / 1000);
				payscope.setPay_mode(pay_mode.toString());
				if ("000".equals(payscope.getPay_mode())) {
					payscope.setPay_mode("0");
				}
				payscope.setJoinmode("Y");
				payscope.setNsta(2021L);
				// Status 2022 is used when the bill status is "C" or the pay detail is flagged as
				// cancelled; otherwise 2021.
				if ("C".equalsIgnoreCase(eventhead.getBillstatus())) {
					payscope.setNsta(2022L);
				}
				if (eventpay != null
						&& "Y".equalsIgnoreCase(eventpay.getCancelflag())) {
					payscope.setNsta(2022L);
				}
				storage.insert(payscope);

			}
		}
		return;
	}

	protected List<PopEventBankBean> getBankList(PopEventHeadBean eventhead) {
		List<PopEventBankBean> rules = eventhead.getBankdetails();
		// With no bank details a single empty bank entry is used, so one pay scope row per
		// dimension is still produced.
		if (rules == null || rules.size() <= 0) {
			rules = new ArrayList<PopEventBankBean>();
			PopEventBankBean eventrule = new PopEventBankBean();
			rules.add(eventrule);
		}
		return rules;
	}

	/**
	 * 根据codemode拼出商品范围的去重键，无值时返回"F"
	 */
	public String getItemDupKey(EvtScopeItemBean item) {

		String[] colarray = new String[] { "tag_code5", "tag_code4",
				"tag_code3", "tag_code2", "tag_code1", "cate_code",
				"brand_code", "gz_code", "counter_code", "goods_code" };
		StringBuilder keyBuilder = new StringBuilder();
		// Scans codemode from its last character to its first, so position i selects colarray[i];
		// goods_code sits at the highest index and is reached first when the codemode is ten
		// characters long. A codemode longer than colarray makes colarray[i] throw before the try
		// block.
		int len = item.getCodemode().length() - 1;
		for (int i = len; i >= 0; i--) {
			char flag = item.getCodemode().charAt(i);
			if (flag == '0') {
				continue;
			}
			// Only positions whose flag is not '0' contribute; each contributes "index-value",
			// joined by '-'. Example: codemode "0000000011" with goods_code "A1" and tag_code1 "T"
			// gives "9-A1-0-T".
			String sky = colarray[i];
			try {
				Field itemfld = AbstractEntityBean.fetchDeclaredField(
						EvtScopeItemBean.class, sky);
				Object value = itemfld.get(item);
				if (value != null) {
					if (!StringUtils.isEmpty(keyBuilder.toString())) {
						keyBuilder.append('-');
					}
					keyBuilder.append(i);
					keyBuilder.append('-');
					keyBuilder.append(value);
				}

			} catch (Exception ex) {
				break;
			}
			// Reaching goods_code ends the scan, so lower positions are never added once
			// goods_code is selected.
			if (sky.equalsIgnoreCase("goods_code")) {
				break;
			}
		}
		String DimKey = keyBuilder.toString();
		// An empty key, from all flags '0' or all selected values null, is returned as "F" so
		// callers always get a non-empty key.
		if (StringUtils.isEmpty(DimKey)) {
			DimKey = "F";
		}
		return DimKey;
	}

}
