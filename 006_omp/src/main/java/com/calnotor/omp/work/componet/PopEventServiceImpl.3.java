package com.calnotor.omp.work.componet;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.calnotor.ocp.common.billservice.BillAbstractHeadBean;
import com.calnotor.ocp.common.billservice.BillCommonServiceImpl;
import com.calnotor.ocp.common.entity.ServiceSession;
import com.calnotor.ocp.common.util.BatchInsService;
import com.calnotor.ocp.common.util.BeanField;
import com.calnotor.ocp.common.util.SpringBeanFactory;
import com.calnotor.ocp.common.util.Utils;
import com.calnotor.ocp.taskcore.service.TaskProducer;
import com.calnotor.omd.storage.FMybatisTemplate;
import com.calnotor.omd.storage.FStorageOperations;
import com.calnotor.omp.work.entity.common.BillChannelBean;
import com.calnotor.omp.work.entity.common.BillMktBean;
import com.calnotor.omp.work.entity.common.DictDetailBean;
import com.calnotor.omp.work.entity.event.ErppricepopdataBean;
import com.calnotor.omp.work.entity.event.PopEventCustBean;
import com.calnotor.omp.work.entity.event.PopEventDateBean;
import com.calnotor.omp.work.entity.event.PopEventDetailBean;
import com.calnotor.omp.work.entity.event.PopEventHeadBean;
import com.calnotor.omp.work.entity.event.PriceTagBean;
import com.calnotor.omp.work.entity.popmodel.EvtScopeItemBean;
import com.calnotor.omp.work.service.PopEventService;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.data.mongodb.core.query.Update;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.StringUtils;

@Component("omp.work.event")
public class PopEventServiceImpl extends BillCommonServiceImpl<PopEventHeadBean> implements PopEventService, Runnable {

	private String HYJ = null;

	private BatchInsService batchInsService = new BatchInsService();

	private JSONArray formatSetPop(PopEventHeadBean oribill) {

		JSONArray setPopArr = new JSONArray();
		JSONObject setpopJson = new JSONObject();
		setpopJson.put("billid", oribill.getBillno());
		setpopJson.put("billtype", oribill.getBillmoduleid());
		setpopJson.put("corp_id", oribill.getCorpid());
		setpopJson.put("elevel", oribill.getPoplevel());
		setpopJson.put("ent_id", oribill.getEnt_id());
		setpopJson.put("evt_scd", oribill.getTpid());
		setpopJson.put("memo", oribill.getMemo());

		JSONArray policyArr = new JSONArray();
		JSONObject policy = new JSONObject();
		policy.put("prcprecision", 0);
		policyArr.add(policy);
		setpopJson.put("policy", policyArr);

		oribill.getPopeventcustdet();

		setPopArr.add(setpopJson);

		return setPopArr;
	}

	/**
	 * 新增更新
	 *
	 * @param bill
	 * @throws Exception
	 */
	@SuppressWarnings("unused")
	private void savePriceTagAndErppricepopdata(PopEventHeadBean bill) throws Exception {

		// 存储pricetag erppricepopdata
		List<Map<String, Object>> insertList = new ArrayList();
		List<Map<String, Object>> erpinsertList = new ArrayList();
		Map<String, Object> insPub = new HashMap();
		// All rows share one timestamp in epoch seconds.
		long tmdd = System.currentTimeMillis() / 1000;
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		insPub.put("ent_id", bill.getEnt_id());
		insPub.put("billid", bill.getBillno());

		insPub.put("sta_date", bill.getSdate());
		insPub.put("end_date", bill.getEdate());
		insPub.put("tmdd", tmdd);

		// 2021 marks the row as active. The cancel path only matches rows where nsta is 2021.
		insPub.put("nsta", "2021");

		List<PopEventDetailBean> detList = bill.getPopeventdetail();
		List<BillMktBean> mktList = bill.getBillmktdetail();
		List<BillChannelBean> chlList = bill.getBillchanneldetail();
		List<PopEventDateBean> dataList = bill.getPopeventdatedet();
		List<PopEventCustBean> custlist = bill.getPopeventcustdet();

		// With no date rows, every weekday is active. Otherwise only the first date row is read,
		// and the day flags must not be null.
		if (dataList.size() == 0) {

			insPub.put("weeklist", "1,2,3,4,5,6,7");

		} else {

			PopEventDateBean data = dataList.get(0);
			JSONArray weeklist = new JSONArray();
			// Chars are added, so the stored list is the JSON text of the array, not the plain
			// "1,...,7" form used above.
			if (data.getPopmon().equals("Y")) {
				weeklist.add('1');
			}
			if (data.getPoptue().equals("Y")) {
				weeklist.add('2');
			}
			if (data.getPopwed().equals("Y")) {
				weeklist.add('3');
			}
			if (data.getPopthu().equals("Y")) {
				weeklist.add('4');
			}
			if (data.getPopfri().equals("Y")) {
				weeklist.add('5');
			}
			if (data.getPopsat().equals("Y")) {
				weeklist.add('6');
			}
			if (data.getPopsun().equals("Y")) {
				weeklist.add('7');
			}
			insPub.put("weeklist", weeklist.toString());

		}

		String prcmode = "";
		for (int i = 0; i < detList.size(); i++) {

			PopEventDetailBean det = detList.get(i);
			// Only details whose join flag is "Y" produce rows. A null flag counts as "N".
			if (Utils.nvl(det.getPopjoinmodel(), "N").equalsIgnoreCase("Y")) {
				Map<String, Object> insert = new HashMap();
				insert.putAll(insPub);
				insert.put("popsetmodel", det.getPopsetmodel());
				insert.put("popjj", det.getPopzkfd());
				insert.put("stockadj", bill.getIsadjstock());
				insert.put("goods_code", det.getGbid());
				insert.put("bar_code", det.getGbbarcode());
				insert.put("evt_id", det.getPh_key());
				insert.put("x", bill.getX());
				insert.put("y", bill.getY());
				// prcmode decides which price field fills poplsj: 1 takes the price, 2 the rate, 3
				// the amount. Any other value leaves poplsj unset.
				prcmode = det.getPrcmode();
				insert.put("prcmode", prcmode);
				if ("1".equals(prcmode)) {
					insert.put("poplsj", det.getDisprice());
				}
				if ("2".equals(prcmode)) {
					insert.put("poplsj", det.getDisrate());
				}
				if ("3".equals(prcmode)) {
					insert.put("poplsj", det.getDisamt());
				}
				insert.put("catcode", det.getCatcode());
				insert.put("ppcode", det.getPpcode());
				insert.put("mfid", det.getMfid());
				insert.put("supid", det.getSupid());

				// 会员类型按约200字符分段, 每段一行
				ArrayList<String> consraks = new ArrayList<String>();
				String consrak = "";
				for (int k = 0; k < custlist.size(); k++) {
					if (!StringUtils.isEmpty(custlist.get(k)) && !StringUtils.isEmpty(custlist.get(k).getTags())
							&& custlist.get(k).getTags().equals("T")) {
						consrak = consrak + "," + custlist.get(k).getCusttype();
					}
					// A group is flushed once it passes 200 characters or at the last customer
					// entry, so each stored segment may exceed 200 by one type code. substring(1)
					// drops the leading comma, e.g. ",A,B" becomes "A,B". An empty group is never
					// flushed, so no blank segment is added.
					if (consrak.length() != 0 && (consrak.length() > 200 || k == (custlist.size() - 1))) {
						consraks.add(consrak.substring(1));
						consrak = "";
					}
				}
				// "ALL" fans the detail out to every store on the bill. Any other value is taken
				// as a single store code. A null mktid throws here.
				if (det.getMktid().equals("ALL")) {

					for (int j = 0; j < mktList.size(); j++) {

						Map<String, Object> insertMkt = new HashMap();
						insertMkt.putAll(insert);

						insertMkt.put("org_code", mktList.get(j).getMktid());

						for (int k = 0; k < chlList.size(); k++) {

							Map<String, Object> insertChl = new HashMap();
							insertChl.putAll(insertMkt);
							insertChl.put("chl_code", chlList.get(k).getChid());

							if ("1".equals(bill.getFdmode()) && !"2".equals(det.getPopsetmodel())) {
								// The ERP row shares the same map object as the first pricetag
								// row, so putting cons_rak afterwards also writes it into the ERP
								// row.
								erpinsertList.add(insertChl);
							}
							// Each segment gets its own copied row, because insertChl is reused
							// and changed on each pass. Adding insertChl itself would leave every
							// row holding the last segment.
							if (consraks.size() > 0) {
								for (String cons_rak : consraks) {
									insertChl.put("cons_rak", cons_rak);
									insertList.add(new HashMap<String, Object>(insertChl));
								}
							} else {
								insertList.add(insertChl);
							}
						}
					}

				} else {

					Map<String, Object> insertMkt = new HashMap();
					insertMkt.putAll(insert);
					insertMkt.put("org_code", det.getMktid());

					for (int k = 0; k < chlList.size(); k++) {

						Map<String, Object> insertChl = new HashMap();
						insertChl.putAll(insertMkt);

						insertChl.put("chl_code", chlList.get(k).getChid());

						if ("1".equals(bill.getFdmode()) && !"2".equals(det.getPopsetmodel())) {
							// The ERP row shares the same map object as the pricetag rows built
							// below, so cons_rak written after this point ends up in it too.
							erpinsertList.add(insertChl);
						}
						if (consraks.size() > 0) {
							for (String cons_rak : consraks) {
								insertChl.put("cons_rak", cons_rak);
								insertList.add(new HashMap<String, Object>(insertChl));
							}
						} else {
							insertList.add(insertChl);
						}

					}
				}

			}
		}

		// batch Insert
		if (insertList.size() > 0) {
			insPriceTag(insertList);
		}

		if (erpinsertList.size() > 0) {
			insErppricepopdata(erpinsertList);
		}
	}

	/**
	 * Updates the rows built for the source bill: matched by the source bill number and the source
	 * detail keys, limited to the new bill's stores. Nothing is done when the new bill has no
	 * details or no stores.
	 */
	public void cancelPriceTagAndErppricepopdata(PopEventHeadBean bill, PopEventHeadBean bill_old) throws Exception {

		List<PopEventDetailBean> detList = bill.getPopeventdetail();
		List<BillMktBean> mktList = bill.getBillmktdetail();
		List<PopEventDetailBean> oldList = bill_old.getPopeventdetail();
		if (StringUtils.isEmpty(detList) || StringUtils.isEmpty(mktList)) {
			return;
		}
		FStorageOperations storage = null;
		try {
			storage = getStorageOperations();
			long utctime = 0;
			// The timestamp is taken from the database clock rather than the JVM, so tmdd stays
			// consistent with values written there.
			Map<String, Object> utcmap = (Map<String, Object>) ((FMybatisTemplate) storage).getSqlSessionTemplate()
					.selectOne("mybatis.sql.select_UNIX_TIMESTAMP");
			utctime = Long.parseLong(utcmap.get("utctime").toString());

			// 整合参数
			Criteria criteria = null;
			List<String> phkeys = new ArrayList();
			List<String> mktids = new ArrayList();
			for (PopEventDetailBean eventdet : detList) {
				phkeys.add(String.valueOf(eventdet.getSourcephkey()));
			}
			for (BillMktBean mktdet : mktList) {
				mktids.add(mktdet.getMktid());
			}

			if (phkeys.size() > 0 && mktids.size() > 0) {
				// Only active rows (nsta 2021) are touched, so a row already cancelled is never
				// updated again.
				criteria = Criteria.where("ent_id").is(bill.getEnt_id()).and("billid").is(bill.getBillsgno())
						.and("evt_id").in(phkeys).and("org_code").in(mktids).and("nsta").is(2021L);
				Query query = new Query(criteria);
				Update upt = new Update();
				upt.set("tmdd", utctime);
				// Module 6002289 cancels (nsta 2022). 6002290 only moves the start and end dates.
				// Every other module rewrites nsta as 2021, so in effect it only refreshes tmdd.
				if (bill.getBillmoduleid().equals("6002289")) {
					upt.set("nsta", 2022L);
				} else if (bill.getBillmoduleid().equals("6002290")) {
					// 只更新起止日期
					upt.set("sta_date", bill.getSdate());
					upt.set("end_date", bill.getEdate());
				} else {
					upt.set("nsta", 2021L);
				}
				// The same query and update are applied to both tables, so they are kept in step.
				storage.update(query, upt, PriceTagBean.class);
				storage.update(query, upt, ErppricepopdataBean.class);
			}

		} finally {

			// The storage handle is released on every path, including when an exception is thrown.
			if (storage != null) {
				storage.destroy();
				storage = null;
			}
		}
	}

	@Transactional(propagation = Propagation.REQUIRED)
	public void insPriceTag(List<Map<String, Object>> implist) throws Exception {
		FMybatisTemplate fso = (FMybatisTemplate) getStorageOperations(FMybatisTemplate.class);
		String tablename = "pricetag";

		Set<BeanField> fields = getTableFields(tablename);
		// Rows are written in batches of 1000. Columns are taken from the table's field set, so
		// map keys with no matching column are not written.
		batchInsService.batchInsert(fso, fields, implist, tablename, 1000);
	}

	@Transactional(propagation = Propagation.REQUIRED)
	public void insErppricepopdata(List<Map<String, Object>> implist) throws Exception {
		FMybatisTemplate fso = (FMybatisTemplate) getStorageOperations(FMybatisTemplate.class);
		String tablename = "erppricepopdata";

		Set<BeanField> fields = getTableFields(tablename);
		batchInsService.batchInsert(fso, fields, implist, tablename, 1000);
	}

	public List<EvtScopeItemBean> selScopeItems(long entid, String billno) {
		List<EvtScopeItemBean> listEvt = null;
		FStorageOperations storage = null;
		try {
			storage = this.getStorageOperations();
			Criteria criteria = Criteria.where("ent_id").is(entid).and("billid").is(billno);
			Query query = new Query(criteria);
			// On failure the error is only printed and null is returned, so callers must handle a
			// null result as well as an empty list.
			listEvt = storage.select(query, EvtScopeItemBean.class);

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (storage != null) {
				storage.destroy();
				storage = null;
			}
		}

		return listEvt;
	}

	/**
	 * For each source row, gathers the rows of dArr whose eid field equals the row's sid field and
	 * stores them under sname. When pid is non-empty, every comma-separated key in it must also be
	 * equal. With a null or empty dArr the source rows are left unchanged, and no empty list is
	 * set.
	 */
	private JSONArray trans(JSONArray sArr, JSONArray dArr, String sid, String eid, String pid, String sname) {
		if (sArr == null) {
			return sArr;
		}
		for (int i = 0; i < sArr.size(); i++) {
			JSONObject s = sArr.getJSONObject(i);
			if (dArr != null && dArr.size() > 0) {
				JSONArray tArr = new JSONArray();
				for (int j = 0; j < dArr.size(); j++) {
					JSONObject d = dArr.getJSONObject(j);
					// A source row missing the sid field throws NullPointerException here.
					if (s.get(sid).equals(d.get(eid))) {
						if (!pid.equals("")) {
							String pids[] = pid.split(",");
							boolean isrepeat = true;
							for (String p : pids) {
								if (!s.get(p).equals(d.get(p))) {
									isrepeat = false;
									break;
								}
							}
							if (isrepeat) {
								tArr.add(d);
							}
						} else {
							tArr.add(d);
						}
					}
				}
				s.put(sname, tArr);
			}
		}

		return sArr;
	}

	private JSONObject formatGbsl(JSONObject smodel, PopEventHeadBean head) {

		JSONArray items = smodel.getJSONArray("items");
		JSONArray pc = smodel.getJSONArray("policy");

		// Runs before the gift loop so that every gift reads condsl as 1.
		for (int i = 0; i < items.size(); i++) {
			JSONObject item = items.getJSONObject(i);
			item.put("condsl", 1);
			item.put("relation", 1);
		}

		// 每个规则生成一个阶梯, 每个商品一个赠品组
		for (int i = 0; i < pc.size(); i++) {
			JSONArray ladders = new JSONArray();
			JSONArray gifts = new JSONArray();
			JSONObject item = pc.getJSONObject(i);
			item.put("pid", head.getBillno());
			JSONObject ladder = new JSONObject();
			ladder.put("prcmode", 1);
			for (int j = 0; j < items.size(); j++) {
				JSONObject scopitem = items.getJSONObject(j);
				JSONObject gift = new JSONObject();
				gift.put("relation", 1);
				gift.put("giftgroup", j + 1);
				gift.put("grouprow", 1);
				gift.put("gifttype", "5");
				gift.put("codemode", "000000001");
				gift.put("goods_code", scopitem.get("goods_code"));
				gift.put("giftsl", scopitem.get("condsl"));
				gift.put("prcmode", scopitem.get("prcmode"));
				gift.put("poplsj", scopitem.get("poplsj"));
				gifts.add(gift);
			}
			ladder.put("gifts", gifts);
			ladders.add(ladder);
			item.put("ladder", ladders);
		}

		return smodel;
	}

	private JSONArray formatModel(JSONObject smodel) {
		return formatModel(smodel, null);
	}

	private JSONArray formatModel(JSONObject smodel, PopEventHeadBean head) {
		JSONArray events = smodel.getJSONArray("event");
		events = removeNsta(events);
		JSONArray policys = smodel.getJSONArray("policy");
		policys = removeNsta(policys);
		JSONArray ladders = smodel.getJSONArray("ladder");
		ladders = removeNsta(ladders);
		JSONArray gifts = smodel.getJSONArray("gifts");
		gifts = removeNsta(gifts);
		JSONArray limits = smodel.getJSONArray("limits");
		limits = removeNsta(limits);
		JSONArray results = smodel.getJSONArray("coupon");
		results = removeNsta(results);
		JSONArray items = smodel.getJSONArray("items");
		items = removeNsta(items);
		JSONArray pays = smodel.getJSONArray("pays");
		pays = removeNsta(pays);
		JSONArray orgs = smodel.getJSONArray("orgs");
		orgs = removeNsta(orgs);
		JSONArray cons = smodel.getJSONArray("cons");
		cons = removeNsta(cons);

		// The order matters: ladders take their children first, then go into policies, and
		// policies then go into events, so each level is complete before it is nested.
		ladders = trans(ladders, gifts, "lid", "ladder_id", "evt_id,policy_id", "gifts");
		ladders = trans(ladders, limits, "lid", "ladder_id", "evt_id,policy_id", "limits");
		ladders = trans(ladders, results, "lid", "ladder_id", "evt_id,policy_id", "results");

		policys = trans(policys, ladders, "pid", "policy_id", "evt_id", "ladder");

		events = trans(events, policys, "eid", "evt_id", "", "policy");
		events = trans(events, items, "eid", "evt_id", "", "items");
		events = trans(events, pays, "eid", "evt_id", "", "pays");

		events = trans(events, orgs, "eid", "evt_id", "", "orgs");
		events = trans(events, cons, "eid", "evt_id", "", "cons");

		return events;
	}

	/**
	 * Strips nsta in place and returns the same array. A null or empty input is returned
	 * unchanged.
	 */
	private JSONArray removeNsta(JSONArray jsonArr) {
		if (jsonArr == null || jsonArr.size() <= 0) {
			return jsonArr;
		}
		for (int i = 0; i < jsonArr.size(); i++) {
			jsonArr.getJSONObject(i).remove("nsta");
		}

		return jsonArr;
	}

	private void sendPostAuditMsg(long ent_id, String billno) {
		JSONObject data = new JSONObject();
		data.put("popeventbillno", billno);
		TaskProducer.produce(ent_id, "POST_POPEVENT_AUDIT", "SEND", billno, data.toJSONString());
	}

	public Boolean IsHyj(Long ent_id, String billno, String billmoduleid, BillAbstractHeadBean bill) throws Exception {

		Boolean ishyj = false;
		// HYJ starts as null and nothing shown here assigns it, so this line throws until HYJ is
		// set. Only module 6002203 counts as true.
		if (!HYJ.equals("Y")) {
			return ishyj;
		}

		if (billmoduleid.equalsIgnoreCase("6002203")) {
			return true;
		}
		
		return ishyj;
	}

	public PopEventHeadBean geteventhead(BillAbstractHeadBean bill, ServiceSession session) throws Exception {
		JSONObject json = new JSONObject();
		json.put("ent_id", bill.getEnt_id());
		json.put("billno", bill.getBillno());
		// The lookup goes through the Spring bean rather than this, so any proxy behaviour of that
		// bean applies to the search.
		PopEventHeadBean eventhead = (PopEventHeadBean) ((PopEventServiceImpl) SpringBeanFactory
				.getBean("omp.work.event", PopEventServiceImpl.class)).doSearchOne(json, PopEventHeadBean.class);
		return eventhead;
	}

	/**
	 * 按ruletype从字典取单据类型
	 *
	 * @param bill
	 * @param session
	 * @return
	 * @throws Exception
	 */
	public PopEventHeadBean genBillByRuletype(BillAbstractHeadBean bill, ServiceSession session) throws Exception {
		return genBillByRuletype(geteventhead(bill, session), session);
	}

	public PopEventHeadBean genBillByRuletype(PopEventHeadBean eventhead, ServiceSession session) throws Exception {
		String ruletype = eventhead.getRuletype();
		// When ruletype is empty or has no entry under the "pays" dictionary, the module id stays
		// as it was. A null ruletype throws.
		if (!ruletype.equals("")) {
			JSONObject json_mp = new JSONObject();
			json_mp.put("dtcode", "pays");
			json_mp.put("ddcode", ruletype);
			DictDetailBean mp = (DictDetailBean) doSearchOne(json_mp, DictDetailBean.class);
			if (mp != null) {
				eventhead.setBillmoduleid(mp.getDdvalue());
			}
		}
		return eventhead;
	}

	/**
	 * 按A送B查询
	 *
	 * @param bill
	 * @param session
	 * @return
	 * @throws Exception
	 */
	public PopEventHeadBean genBillByBuyAforB(BillAbstractHeadBean bill, ServiceSession session) throws Exception {
		return genBillByBuyAforB(geteventhead(bill, session), session);
	}

	public PopEventHeadBean genBillByBuyAforB(PopEventHeadBean eventhead, ServiceSession session) throws Exception {

		PopEventHeadBean new_bill = geteventrule(eventhead, session);

		new_bill.setRulesharetype("5");
		return new_bill;
	}

	/**
	 * 查询随机切规则
	 *
	 * @param bill
	 * @param session
	 * @return
	 * @throws Exception
	 */
	public PopEventHeadBean genBillRandCut(BillAbstractHeadBean bill, ServiceSession session) throws Exception {
		return genBillRandCut(geteventhead(bill, session), session);
	}

	public PopEventHeadBean genBillRandCut(PopEventHeadBean eventhead, ServiceSession session) throws Exception {

		PopEventHeadBean new_bill = geteventrule(eventhead, session);

		return new_bill;
	}

	/**
	 * 查询购买第N件规则
	 *
	 * @param bill
	 * @param session
	 * @return
	 * @throws Exception
	 */
	public PopEventHeadBean genBillBuyNth(BillAbstractHeadBean bill, ServiceSession session) throws Exception {
		return genBillBuyNth(geteventhead(bill, session), session);
	}

	public PopEventHeadBean genBillBuyNth(PopEventHeadBean eventhead, ServiceSession session) throws Exception {

		PopEventHeadBean new_bill = geteventrule(eventhead, session);

		return new_bill;
	}


}
