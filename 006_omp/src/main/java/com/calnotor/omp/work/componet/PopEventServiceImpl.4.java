package com.calnotor.omp.work.componet;

import com.alibaba.fastjson.JSONObject;
import com.calnotor.ocp.common.billservice.BillAbstractHeadBean;
import com.calnotor.ocp.common.billservice.BillCommonServiceImpl;
import com.calnotor.ocp.common.entity.ServiceSession;
import com.calnotor.ocp.common.exception.ServiceException;
import com.calnotor.ocp.common.util.SpringBeanFactory;
import com.calnotor.ocp.common.util.UniqueID;
import com.calnotor.ocp.common.util.Utils;
import com.calnotor.omd.storage.FMybatisTemplate;
import com.calnotor.omd.storage.FStorageOperations;
import com.calnotor.omp.work.componet.popmodel.PopEventConvertModel;
import com.calnotor.omp.work.entity.common.BillChannelBean;
import com.calnotor.omp.work.entity.common.BillMktBean;
import com.calnotor.omp.work.entity.event.ErppricepopdataBean;
import com.calnotor.omp.work.entity.event.PopEventBankBean;
import com.calnotor.omp.work.entity.event.PopEventCustBean;
import com.calnotor.omp.work.entity.event.PopEventDateBean;
import com.calnotor.omp.work.entity.event.PopEventDetailBean;
import com.calnotor.omp.work.entity.event.PopEventHeadBean;
import com.calnotor.omp.work.entity.event.PopEventPayBean;
import com.calnotor.omp.work.entity.event.PopEventRandomBean;
import com.calnotor.omp.work.entity.event.PopEventRuleBean;
import com.calnotor.omp.work.entity.event.PopEventZkqDetailBean;
import com.calnotor.omp.work.entity.event.PopResultCouponBean;
import com.calnotor.omp.work.entity.event.PriceTagBean;
import com.calnotor.omp.work.entity.rule.PopRuleDetailBean;
import com.calnotor.omp.work.entity.rule.PopRuleGiftBean;
import com.calnotor.omp.work.service.PopEventService;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.data.mongodb.core.query.Update;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.StringUtils;

@Component(value = "omp.work.event")
public class PopEventServiceImpl extends BillCommonServiceImpl<PopEventHeadBean> implements PopEventService, Runnable {

	/**
	 * 调用回传，拼接主类参数，模拟出一张新单据
	 * 
	 * @param eventhead_new
	 *            新单据
	 * @param eventhead
	 *            原单据
	 * @return eventhead
	 */
	public PopEventHeadBean getAnalogBill(PopEventHeadBean eventhead_new, PopEventHeadBean eventhead) throws Exception {
		// Rewrites the original bill in place with the new bill's number and resets its status to
		// "N". Both the bill number and the source bill number become the new number, and every
		// child list below is restamped with it.
		eventhead.setBillno(eventhead_new.getBillno());
		eventhead.setBillsgno(eventhead_new.getBillno());
		eventhead.setBillstatus("N");
		// This list is always created empty, so the block below never runs and the detail list is
		// not filtered here. Callers set the detail list again after this method returns.
		List<PopEventDetailBean> popeventdetail = new ArrayList<PopEventDetailBean>();
		if (popeventdetail != null && popeventdetail.size() > 0) {
			List<PopEventDetailBean> popeventdetail_new = new ArrayList<PopEventDetailBean>();
			for (PopEventDetailBean row : popeventdetail) {
				if (!StringUtils.isEmpty(row.getCancelflag()) && row.getCancelflag().equals("Y")) {
					continue;
				}
				row.setBillno(eventhead_new.getBillno());
				popeventdetail_new.add(row);
			}
			eventhead.setPopeventdetail(popeventdetail_new);
		}
		// Rows whose cancel flag is "Y" are dropped and the rest are restamped. A null or empty
		// list is left as it is.
		List<PopEventRuleBean> popeventruledet = eventhead.getPopeventruledet();
		if (popeventruledet != null && popeventruledet.size() > 0) {
			List<PopEventRuleBean> popeventruledet_new = new ArrayList<PopEventRuleBean>();
			for (PopEventRuleBean row : popeventruledet) {
				if (!StringUtils.isEmpty(row.getCancelflag()) && row.getCancelflag().equals("Y")) {
					continue;
				}
				row.setBillno(eventhead_new.getBillno());
				popeventruledet_new.add(row);
			}
			eventhead.setPopeventruledet(popeventruledet_new);
		}
		List<PopEventPayBean> popeventpaydet = eventhead.getPopeventpaydet();
		if (popeventpaydet != null && popeventpaydet.size() > 0) {
			List<PopEventPayBean> popeventpaydet_new = new ArrayList<PopEventPayBean>();
			for (PopEventPayBean row : popeventpaydet) {
				if (!StringUtils.isEmpty(row.getCancelflag()) && row.getCancelflag().equals("Y")) {
					continue;
				}
				row.setBillno(eventhead_new.getBillno());
				popeventpaydet_new.add(row);
			}
			eventhead.setPopeventpaydet(popeventpaydet_new);
		}
		List<PopEventCustBean> popeventcustdet = eventhead.getPopeventcustdet();
		if (popeventcustdet != null && popeventcustdet.size() > 0) {
			List<PopEventCustBean> popeventcustdet_new = new ArrayList<PopEventCustBean>();
			for (PopEventCustBean row : popeventcustdet) {
				if (!StringUtils.isEmpty(row.getCancelflag()) && row.getCancelflag().equals("Y")) {
					continue;
				}
				row.setBillno(eventhead_new.getBillno());
				popeventcustdet_new.add(row);
			}
			eventhead.setPopeventcustdet(popeventcustdet_new);
		}
		List<PopEventDateBean> popeventdatedet = eventhead.getPopeventdatedet();
		if (popeventdatedet != null && popeventdatedet.size() > 0) {
			List<PopEventDateBean> popeventdatedet_new = new ArrayList<PopEventDateBean>();
			for (PopEventDateBean row : popeventdatedet) {
				if (!StringUtils.isEmpty(row.getCancelflag()) && row.getCancelflag().equals("Y")) {
					continue;
				}
				row.setBillno(eventhead_new.getBillno());
				popeventdatedet_new.add(row);
			}
			eventhead.setPopeventdatedet(popeventdatedet_new);
		}
		List<BillMktBean> billmktdetail = eventhead.getBillmktdetail();
		if (billmktdetail != null && billmktdetail.size() > 0) {
			List<BillMktBean> billmktdetail_new = new ArrayList<BillMktBean>();
			for (BillMktBean row : billmktdetail) {
				if (!StringUtils.isEmpty(row.getCancelflag()) && row.getCancelflag().equals("Y")) {
					continue;
				}
				row.setBillno(eventhead_new.getBillno());
				billmktdetail_new.add(row);
			}
			eventhead.setBillmktdetail(billmktdetail_new);
		}
		List<BillChannelBean> billchanneldetail = eventhead.getBillchanneldetail();
		if (billchanneldetail != null && billchanneldetail.size() > 0) {
			List<BillChannelBean> billchanneldetail_new = new ArrayList<BillChannelBean>();
			for (BillChannelBean row : billchanneldetail) {
				if (!StringUtils.isEmpty(row.getCancelflag()) && row.getCancelflag().equals("Y")) {
					continue;
				}
				row.setBillno(eventhead_new.getBillno());
				billchanneldetail_new.add(row);
			}
			eventhead.setBillchanneldetail(billchanneldetail_new);
		}
		// These lists keep all their rows, cancelled or not, and only get the new bill number.
		List<PopEventZkqDetailBean> popeventzkqdet = eventhead.getPopeventzkqdet();
		if (popeventzkqdet != null && popeventzkqdet.size() > 0) {
			for (PopEventZkqDetailBean row : popeventzkqdet) {
				row.setBillno(eventhead_new.getBillno());
			}
		}
		List<PopEventRandomBean> popeventrandom = eventhead.getPopeventrandom();
		if (popeventrandom != null && popeventrandom.size() > 0) {
			for (PopEventRandomBean row : popeventrandom) {
				row.setBillno(eventhead_new.getBillno());
			}
		}
		List<PopResultCouponBean> resultcoupon = eventhead.getResultcoupon();
		if (resultcoupon != null && resultcoupon.size() > 0) {
			for (PopResultCouponBean row : resultcoupon) {
				row.setBillno(eventhead_new.getBillno());
			}
		}
		List<PopRuleGiftBean> poprulezpdet = eventhead.getPoprulezpdet();
		if (poprulezpdet != null && poprulezpdet.size() > 0) {
			for (PopRuleGiftBean row : poprulezpdet) {
				row.setBillno(eventhead_new.getBillno());
			}
		}
		List<PopRuleDetailBean> popruledetail = eventhead.getPopruledetail();
		if (popruledetail != null && popruledetail.size() > 0) {
			for (PopRuleDetailBean row : popruledetail) {
				row.setBillno(eventhead_new.getBillno());
			}
		}
		List<PopEventBankBean> bankdetails = eventhead.getBankdetails();
		if (bankdetails != null && bankdetails.size() > 0) {
			for (PopEventBankBean row : bankdetails) {
				row.setBillno(eventhead_new.getBillno());
			}
		}
		return eventhead;
	}

	/**
	 * 自动生成出相关的单据
	 * 
	 * @param eventhead
	 * @param session
	 * @return
	 * @throws Exception
	 */
	public PopEventHeadBean genBillHeadModel(PopEventHeadBean eventhead, ServiceSession session) throws Exception {
		// Picks a generator by bill module id. The module id must be non-null here, because most
		// branches call equals on it. Two module ids return null, so callers must expect a null
		// result.
		PopEventHeadBean new_bill = null;
		if (eventhead.getBillmoduleid().equals("6002214")) {// 如果满足条件则根据主规格生成单据
			new_bill = genBillByRuletype(eventhead, session);
		} else if (eventhead.getBillmoduleid().equals("6001222") || eventhead.getBillmoduleid().equals("6001223")
				|| eventhead.getBillmoduleid().equals("6001221") || eventhead.getBillmoduleid().equals("6001225")
				|| eventhead.getBillmoduleid().equals("6001226") || eventhead.getBillmoduleid().equals("6001224")) {// 买A送B
			new_bill = genBillByBuyAforB(eventhead, session);
		} else if (eventhead.getBillmoduleid().equals("6001230") || eventhead.getBillmoduleid().equals("6001231")
				|| eventhead.getBillmoduleid().equals("6001232") || eventhead.getBillmoduleid().equals("6001233")
				|| eventhead.getBillmoduleid().equals("6001234") || eventhead.getBillmoduleid().equals("6001235")
				|| eventhead.getBillmoduleid().equals("6001236") || eventhead.getBillmoduleid().equals("6001237")
				|| eventhead.getBillmoduleid().equals("6001238") || eventhead.getBillmoduleid().equals("6001249")
				|| eventhead.getBillmoduleid().equals("6001243") || eventhead.getBillmoduleid().equals("6001239")
				|| eventhead.getBillmoduleid().equals("6001242") || eventhead.getBillmoduleid().equals("6001241")) {
			// 第N件优惠；第N件特价；第N件折扣；第N件提价；第N件减价：
			new_bill = genBillBuyNth(eventhead, session);
		} else if (eventhead.getBillmoduleid().equals("6001229") || eventhead.getBillmoduleid().equals("6001227")
				|| eventhead.getBillmoduleid().equals("6001228")) {
			// 买N件特价,买N件折扣,买N件优惠
			new_bill = doUpdateDetailPaydet(eventhead, session);
		} else if (eventhead.getBillmoduleid().equals("6002235")) {
			new_bill = genBillRandCut(eventhead, session);// 随机减
		} else if ("6001244".equals(eventhead.getBillmoduleid())) {// 每N件优惠
			new_bill = genBillBuyNth(eventhead, session);
		} else if ("6001240".equals(eventhead.getBillmoduleid())) {// 区域分割阶梯折扣优惠
			new_bill = genBillBuyNth(eventhead, session);
		} else if ("6001250".equals(eventhead.getBillmoduleid()) || "6001251".equals(eventhead.getBillmoduleid())) {
			// 阶梯买赠、叠加买赠
			new_bill = eventhead;
		} else if (eventhead.getBillmoduleid().equals("6002288")) {// +电商分销营销价
			// No bill is generated for this module, and the null is passed back to the caller.
			new_bill = null;
		} else if (eventhead.getBillmoduleid().equals("6002289")) {// +电商分销虚拟禮券
			new_bill = null;
		} else {
			// Any unlisted module id returns the input bill unchanged.
			new_bill = eventhead;
		}
		return new_bill;
	}

	/**
	 * 要审核的单子 回传单据
	 * 
	 * @param bill
	 *            调用回传方法的当前单据（原单 to 新单）
	 * @param session
	 * @return
	 * @throws Exception
	 */
	public PopEventHeadBean genBillReplenish(BillAbstractHeadBean bill, ServiceSession session) throws Exception {
		// 通过billno在MongoDB中查询出新单据
		JSONObject json = new JSONObject();
		json.put("ent_id", bill.getEnt_id());
		json.put("billno", bill.getBillno());
		// The bean is looked up from the Spring context instead of calling this, so the search
		// goes through the container-managed instance.
		PopEventHeadBean eventhead_new = ((PopEventServiceImpl) SpringBeanFactory.getBean("omp.work.event",
				PopEventServiceImpl.class)).doSearchOne(json, PopEventHeadBean.class);
		PopEventHeadBean eventhead = null;
		// 通过eventhead_new(原单据对象)的原单号在MongoDB中查询被新单据覆盖的原正式单据,回传则从原正式单据中获取参数
		json.put("billno", eventhead_new.getBillsgno());
		eventhead = ((PopEventServiceImpl) SpringBeanFactory.getBean("omp.work.event", PopEventServiceImpl.class))
				.doSearchOne(json, PopEventHeadBean.class);
		// 调用回传，作相关的转换
		PopEventHeadBean new_bill = getAnalogBill(eventhead_new, eventhead);
		// Must come after getAnalogBill. That method does not carry over the new bill's detail
		// rows, so they are copied in here before the module-specific generation runs.
		new_bill.setPopeventdetail(eventhead_new.getPopeventdetail());// eventhead_new对象中有新单据的促销明细，取出来使用
		// The result can be null for some module ids, and the rule-detail pass below would then
		// throw.
		new_bill = genBillHeadModel(new_bill, session);
		// 规格明细中规格单号与单号相同时，替换为原单号
		List<PopEventRuleBean> popeventruledet = new_bill.getPopeventruledet();
		if (popeventruledet != null && popeventruledet.size() > 0) {
			List<PopEventRuleBean> popeventruledet_new = new ArrayList<PopEventRuleBean>();
			for (PopEventRuleBean row : popeventruledet) {
				if (!StringUtils.isEmpty(row.getCancelflag()) && row.getCancelflag().equals("Y")) {
					continue;
				}
				// Rule rows that reference this bill's own number are pointed back at the original
				// bill number, so the rule link survives the renumbering.
				if (!StringUtils.isEmpty(row.getPoprulebillno())
						&& !StringUtils.isEmpty(row.getBillno())
						&& row.getPoprulebillno().equals(row.getBillno())) {
					row.setPoprulebillno(eventhead_new.getBillsgno());
				}
				popeventruledet_new.add(row);
			}
			new_bill.setPopeventruledet(popeventruledet_new);
		}
		return new_bill;
	}

	/**
	 * 非要审核的 基于原始单据的 升级单据 处理
	 * 
	 * @param bill
	 *            调用回传方法的当前单据
	 * @param session
	 * @return
	 * @throws Exception
	 */
	public PopEventHeadBean genBillitem(BillAbstractHeadBean bill, ServiceSession session) throws Exception {
		// 通过billno在MongoDB中查询出当前单据
		JSONObject json = new JSONObject();
		json.put("ent_id", bill.getEnt_id());
		json.put("billno", bill.getBillno());
		PopEventHeadBean eventhead_new = ((PopEventServiceImpl) SpringBeanFactory.getBean("omp.work.event",
				PopEventServiceImpl.class)).doSearchOne(json, PopEventHeadBean.class);

		// 通过eventhead_new的原单号在MongoDB中查询原正式单据,回传则从原正式单据中获取参数
		json.put("billno", eventhead_new.getBillsgno());
		PopEventHeadBean eventhead = ((PopEventServiceImpl) SpringBeanFactory.getBean("omp.work.event",
				PopEventServiceImpl.class)).doSearchOne(json, PopEventHeadBean.class);

		// 调用回传，作相关的转换
		PopEventHeadBean new_bill = getAnalogBill(eventhead_new, eventhead);
		// The memo records which original bill this one cancels.
		new_bill.setMemo("CANCEL:" + eventhead_new.getBillsgno());
		new_bill.setMktid(eventhead_new.getMktid());
		new_bill.setMktid_name(eventhead_new.getMktid_name());
		// For this module only, the validity window is shifted to cover the remainder of the
		// original bill's period.
		if (eventhead_new.getBillmoduleid().equals("6002290")) {
			// Adds exactly one day in milliseconds to the new bill's end date, so the rebuilt bill
			// starts the day after the new bill ends and runs to the original bill's end date.
			// Example: a new bill ending at 2,000,000,000 ms gives a start of 2,086,400,000 ms.
			// The arithmetic stays within int range (86,400,000).
			new_bill.setSdate(new Date(eventhead_new.getEdate().getTime() + (1 * 24 * 60 * 60 * 1000)));
			new_bill.setEdate(eventhead.getEdate());
		}
		// eventhead_new对象中有新单据的促销明细，取出来使用
		new_bill.setPopeventdetail(eventhead_new.getPopeventdetail());
		// eventhead_new对象中有新单据的适用门店，取出来使用
		new_bill.setBillmktdetail(eventhead_new.getBillmktdetail());
		new_bill = genBillHeadModel(new_bill, session);
		return new_bill;
	}

	/**
	 * 自动生成出主规则的单据，通过客商单生成主规格的单据
	 *
	 * @param bill
	 * @param session
	 * @return
	 * @throws Exception
	 */
	public PopEventHeadBean geteventrule(BillAbstractHeadBean bill, ServiceSession session) throws Exception {
		return this.geteventrule(this.geteventhead(bill, session), session);
	}

	/**
	 * 自动生成出主规则的单据，通过客商单生成主规格的单据
	 *
	 * @param eventhead
	 * @param session
	 * @return
	 * @throws Exception
	 */
	public PopEventHeadBean geteventrule(PopEventHeadBean eventhead, ServiceSession session) throws Exception {
		// The rule list must already be non-null, because no list is created here. A rule row
		// pointing at the bill itself is appended, and its validity and type are copied from the
		// head.
		List<PopEventRuleBean> rules = eventhead.getPopeventruledet();
		PopEventRuleBean eventrule = new PopEventRuleBean();
		eventrule.setBillno(eventhead.getBillno());
		eventrule.setEnt_id(eventhead.getEnt_id());
		eventrule.setPoprulebillno(eventhead.getBillno());// (规格单号)
		eventrule.setPoprulesdate(eventhead.getSdate()); // (规格有效期自)
		eventrule.setPopruleedate(eventhead.getEdate()); // (规格有效期至)
		eventrule.setPoprulemoduleid(eventhead.getBillmoduleid()); // (规则类型)(对应促销主题)

		rules.add(eventrule);
		eventhead.setPopeventruledet(rules);
		return eventhead;
	}

	/**
	 * 生成orp的合营价信息
	 * 
	 * @param bill
	 * @param session
	 * @return
	 * @throws Exception
	 */
	public PopEventHeadBean genHYJbill(BillAbstractHeadBean bill, ServiceSession session) throws Exception {
		return genHYJbill(this.geteventhead(bill, session), session);
	}

	/**
	 * 生成orp的合营价信息
	 * 
	 * @param eventhead
	 * @param session
	 * @return
	 * @throws Exception
	 */
	public PopEventHeadBean genHYJbill(PopEventHeadBean eventhead, ServiceSession session) throws Exception {
		String billno = eventhead.getBillno();
		// Each call takes a fresh unique id for the head key, so repeated calls give different
		// keys.
		List<Long> ids = UniqueID.getUniqueIDArray(1);
		eventhead.setPh_key(ids.get(0));
		// Only bills whose customer type is "ALL" are converted. Everything else returns null. The
		// custtype must be non-null.
		if (eventhead.getCusttype().equals("ALL")) {
			eventhead.setCusttype("HALL");
			for (int i = 0; i < eventhead.getPopeventdetail().size(); i++) {// 如果是合营价，则使用合营价给出价，其余的不管
				// Only rows with setting model "1" and a nonzero joint-operation price that
				// differs from the current discount price are overridden. The comparison with !=
				// is on whatever type the getters return.
				if (eventhead.getPopeventdetail().get(i).getPopsetmodel().equals("1")
						&& eventhead.getPopeventdetail().get(i).getHyj() != eventhead.getPopeventdetail().get(i)
								.getDisprice()
						&& eventhead.getPopeventdetail().get(i).getHyj() != 0) {
					eventhead.getPopeventdetail().get(i).setDisprice(eventhead.getPopeventdetail().get(i).getHyj());
				}
			}
			for (int i = 0; i < eventhead.getPopeventcustdet().size(); i++) {
				// Every customer row is stamped with the head's bill number before custtype "ALL"
				// is remapped to "HALL".
				eventhead.getPopeventcustdet().get(i).setBillno(billno);// 修改所有客商单号，确保单号唯一
				if (eventhead.getPopeventcustdet().get(i).getCusttype().equals("ALL")) {
					eventhead.getPopeventcustdet().get(i).setCusttype("HALL");
				}
			}
			return eventhead;
		} else {
			return null;
		}
	}

	@Override
	@Transactional(propagation = Propagation.REQUIRED)
	public Object doBillCancel(BillAbstractHeadBean bill, ServiceSession session, boolean force) throws Exception {
		// The base cancel runs first and its result is returned unchanged. Any failure in the
		// model steps below is rethrown as a ServiceException, which rolls back the surrounding
		// transaction.
		Object canceldata = super.doBillCancel(bill, session, force);
		FStorageOperations storage = null;
		try {
			// 执行单据取消的模型处理
			PopEventConvertModel model = PopEventConvertModel.createConvertModel(bill.getBillmoduleid());
			model.doCancelModel(bill.getEnt_id(), bill.getBillno());
			// 删除券商品类型关联
			storage = getStorageOperations();
			// Coupon type links are cleaned up only for these three module ids, and only when the
			// bill has a coupon type.
			Criteria criteria = Criteria.where("ent_id").is(bill.getEnt_id()).and("billno").is(bill.getBillno())
					.and("billmoduleid").in(new Object[] { "6002201", "6002206", "6002208" });
			Query query = new Query(criteria);
			PopEventHeadBean head = storage.selectOne(query, PopEventHeadBean.class);
			if (head != null && !StringUtils.isEmpty(head.getZkqtype())) {
				criteria = Criteria.where("ent_id").is(head.getEnt_id()).and("billno").is(head.getBillno())
						.and("type_id").is(head.getZkqtype());
				query = new Query(criteria);
				List<Map<String, Object>> list = storage.select(query, "accnt_coupon");
				if (list != null && list.size() > 0) {
					// The matching rows were read before the delete, so they can be archived
					// afterwards with a shared archive timestamp.
					storage.delete(query, "accnt_coupon");
					Date dt = new Date();
					for (Map<String, Object> map : list) {
						map.put("arc_date", dt);
						storage.insert(map, "accnt_coupon_arc");
					}
				}
			}
			// 修改价格标签为已失效
			criteria = Criteria.where("billid").is(bill.getBillno());
			query = new Query(criteria);
			Update upt = new Update();
			// The cast assumes the storage is the MyBatis implementation. The timestamp comes from
			// the database, so the tags get the database's clock rather than this server's.
			Map<String, Object> map = ((FMybatisTemplate) storage).getSqlSessionTemplate()
					.selectOne("mybatis.sql.select_UNIX_TIMESTAMP");
			long utctime = Long.parseLong(map.get("utctime").toString());
			upt.set("tmdd", utctime);
			// The same query and update are applied to both price tag tables, marking every tag
			// for this bill with status 2022.
			upt.set("nsta", 2022L);
			storage.update(query, upt, PriceTagBean.class);
			//同时修改cp对应的价格标签为已失效
			storage.update(query, upt, ErppricepopdataBean.class);

			// 记录单据操作日志
			JSONObject json = new JSONObject();
			json.put("ent_id", session.getEnt_id());
			json.put("billno", bill.getBillno());
			// Looked up with the session's ent_id rather than the bill's. If nothing is found, the
			// getPh_key call throws, and the throw is wrapped into the cancel error.
			PopEventHeadBean evenhead = ((PopEventServiceImpl) SpringBeanFactory.getBean("omp.work.event",
					PopEventServiceImpl.class)).doSearchOne(json, PopEventHeadBean.class);
			PopOperLogServiceImpl.getInstance().insertlog(session, bill.getBillno(), "C", "B",
					String.valueOf(evenhead.getPh_key()), null);
		} catch (Exception ex) {
			throw new ServiceException("10000", "[{0}]单据取消模型数据异常:{1}",
					new Object[] { bill.getBillno(), Utils.getLastExceptionMessage(ex) });
		} finally {
			if (storage != null) {
				// The storage handle is always released, even when an exception is thrown above.
				storage.destroy();
			}
		}
		return canceldata;
	}
}
