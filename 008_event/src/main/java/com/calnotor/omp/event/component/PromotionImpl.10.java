package com.calnotor.omp.event.component;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.calnotor.ocp.common.entity.ServiceResponse;
import com.calnotor.ocp.common.entity.ServiceSession;
import com.calnotor.ocp.common.exception.ServiceException;
import com.calnotor.ocp.common.language.MessageSourceHelper;
import com.calnotor.ocp.common.rest.ServiceLogs;
import com.calnotor.ocp.common.util.DataUtils;
import com.calnotor.ocp.common.util.PrecisionUtils;
import com.calnotor.ocp.common.util.SpringBeanFactory;
import com.calnotor.ocp.common.util.StorageUtils;
import com.calnotor.ocp.common.util.UniqueID;
import com.calnotor.ocp.common.util.Utils;
import com.calnotor.omd.storage.FMybatisTemplate;
import com.calnotor.omd.storage.mybatis.HashMapCase;
import com.calnotor.omd.storage.parser.QueryExtractor;
import com.calnotor.omp.event.calc.CommonCalc;
import com.calnotor.omp.event.calc.EventRuleUtils;
import com.calnotor.omp.event.calc.PromotionObjectIntf;
import com.calnotor.omp.event.config.PropertiesEvent;
import com.calnotor.omp.event.entity.calc.CalcOutputBean;
import com.calnotor.omp.event.entity.calc.EventCalcRule;
import com.calnotor.omp.event.entity.calc.EventConstant;
import com.calnotor.omp.event.entity.order.OrderMainBean;
import com.calnotor.omp.event.entity.order.OrderSellDetailBean;
import com.calnotor.omp.event.entity.order.OrderSellPopBean;
import com.calnotor.omp.event.intf.PromotionService;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.mybatis.spring.SqlSessionTemplate;
import org.springframework.util.StringUtils;

public class PromotionImpl extends PromotionBatch implements PromotionService {
	/*
	 * 电子秤商品：实际售价大于重算金额时，生成电子秤条码优惠
	 */
	protected void buildDzcmGrantPA(OrderMainBean calc_order) {
		for (int i = 0; i < calc_order.getSell_details().size(); i++) {
			OrderSellDetailBean sell = calc_order.getSell_details().get(i);
			/* 非电子秤商品\没有数量重算金额 */
			if (!"5".equals(sell.getFlag())
					|| PrecisionUtils.doubleCompare(sell.getQtyrecalc_amount(), 0d, 2) <= 0) {
				continue;
			}

			int popidx = -1;
			List<OrderSellPopBean> pops = sell.getPop_details();
			/* 查找参与数量重算的促销规则，记录最后一个的位置 */
			if (pops != null) {
				// The loop keeps scanning after a match, so popidx and qtyrecalc_evtid end up
				// pointing at the last qualifying promotion, not the first.
				for (int j = 0; j < pops.size(); j++) {
					OrderSellPopBean poprule = pops.get(j);
					if (poprule == null
							|| !CommonCalc.isQtyrecalc(calcConfig.getItemflag_qtyrecalc(), poprule.getPop_event_type(),
									poprule.getPop_policy_type())
							|| PrecisionUtils.doubleCompare(poprule.getDiscount_amount(), 0d, 2) <= 0) {
						continue;
					}
					sell.setQtyrecalc(1);
					sell.setQtyrecalc_evtid(poprule.getPop_event_id());
					popidx = j;
				}
			}
			/* 实际成交金额 > 重算金额 */
			if (PrecisionUtils.doubleCompare(sell.getSale_amount(), sell.getQtyrecalc_amount(), 2) > 0) {
				double je = PrecisionUtils.doubleConvert(sell.getSale_amount() - sell.getQtyrecalc_amount());
				if (pops == null) {
					pops = new ArrayList<>();
					sell.setPop_details(pops);
				}
				OrderSellPopBean pop = new OrderSellPopBean();
				pop.setPop_policy_group("DZCMGRANTPA");
				pop.setPop_policy_type("DZCMGRANTPA");
				pop.setPop_event_type("DZCMGRANTPA");
				pop.setPop_describe("电子秤条码优惠");
				pop.setPop_event_billid("0");
				pop.setDiscount_amount(je); // 实际售价-重算金额
				pop.setPop_mode("0");
				// The scale-barcode discount goes right after the last quantity-recalc promotion,
				// or at the front when there is none, so later discounts are applied on top of it.
				// Example: sale 12.50, recalc 12.00 gives je 0.50.
				if (popidx < 0) {
					pops.add(0, pop);
				} else {
					pops.add(popidx + 1, pop);
				}
				// countDiscount must run after every change to pop_details or amounts, otherwise
				// the line totals no longer match its promotions.
				sell.countDiscount();
				continue;
			}

			/* 未参与数量重算促销且售价小于重算金额时，把原价调整为重算金额 */
			if (popidx < 0 && PrecisionUtils.doubleCompare(sell.getSale_amount(), sell.getQtyrecalc_amount(), 2) < 0) {
				double fix = Math.abs(PrecisionUtils.doubleConvert(sell.getQtyrecalc_amount() - sell.getList_amount()));
				if (PrecisionUtils.doubleCompare(fix, 0.03d, 2) <= 0) /* 0.03元内才可以调整 */ {
					sell.setList_amount(sell.getQtyrecalc_amount());
					sell.countDiscount();
				}
				continue;
			}
		}
	}
	
	/*
	 * 商品标签组团购改价
	 */
	protected void buildZbTagGrantPA(OrderMainBean calc_order) {

		/* 是否匹配配置的经营单位 */
		boolean matchcorp = false;

		/* 处理经营单位 */
		if (!StringUtils.isEmpty(getCalcConfig().getZbcover_corp())) {
			String[] ss = getCalcConfig().getZbcover_corp().split(",");
			String corp = calc_order.getMana_unit();
			// An empty order-level business unit falls back to the first detail line's unit.
			if (StringUtils.isEmpty(corp) && calc_order.getSell_details().size() > 0) {
				corp = calc_order.getSell_details().get(0).getMana_unit();
			}
			if (!StringUtils.isEmpty(corp) && Utils.stringArrayContainsKey(ss, corp, true)) {
				matchcorp = true;
			}
		}

		// Group-buy repricing only applies when zbcover_corp is set and contains the order's
		// business unit, matched ignoring case. Otherwise nothing is changed.
		if (!matchcorp) {
			return;
		}

		/* 处理明细行 */
		for (int i = 0; i < calc_order.getSell_details().size(); i++) {

			OrderSellDetailBean sell = calc_order.getSell_details().get(i);
			/* 没有商品标签或没有重算金额 */
			if (StringUtils.isEmpty(sell.getPoptag())
					|| PrecisionUtils.doubleCompare(sell.getQtyrecalc_amount(), 0d, 2) <= 0) {
				continue;
			}

			/* 售价大于重算金额，则生成改价优惠并放到正确位置 */
			if (PrecisionUtils.doubleCompare(sell.getSale_amount(), sell.getQtyrecalc_amount(), 2) > 0) {
				double je = PrecisionUtils.doubleConvert(sell.getSale_amount() - sell.getQtyrecalc_amount());
				OrderSellPopBean pop = new OrderSellPopBean();
				pop.setPop_policy_group("TAGSGRANTPA");
				pop.setPop_policy_type("TAGSGRANTPA");
				pop.setPop_event_type("TAGSGRANTPA");
				pop.setPop_describe("团购改价优惠");
				pop.setPop_event_billid("0");
				pop.setDiscount_amount(je); // 实际售价-重算金额
				pop.setPop_mode("0");

				/* 查找位置 */
				int popidx = -1;
				List<OrderSellPopBean> pops = sell.getPop_details();

				if (pops == null) {
					pops = new ArrayList<>();
					sell.setPop_details(pops);
				}

				/* 倒序查找 */
				for (int j = pops.size() - 1; j >= 0; j--) {
					OrderSellPopBean poprule = pops.get(j);

					/* 原规则有会员规则或预约规则，则放它的后面 */
					if (poprule != null && !StringUtils.isEmpty(poprule.getPop_event_type())
							&& (EventConstant.POLICY_PREFE.containsKey(poprule.getPop_policy_group())
									|| EventConstant.POLICY_VIP.containsKey(poprule.getPop_policy_group()))) {
						popidx = j;
						break;
					}
				}

				if (popidx < 0) {
					pops.add(0, pop);
				} else {
					pops.add(popidx + 1, pop);
				}
				sell.countDiscount();
				continue;
			}

			/* 售价小于重算金额，则从已有折扣中冲减差额 */
			if (PrecisionUtils.doubleCompare(sell.getSale_amount(), sell.getQtyrecalc_amount(), 2) < 0) {
				double je = PrecisionUtils.doubleConvert(sell.getQtyrecalc_amount() - sell.getSale_amount());
				List<OrderSellPopBean> pops = sell.getPop_details();
				if (pops != null) {
					// The shortfall is taken from existing discounts in list order until it
					// reaches zero. Example: je 3.00 against discounts 2.00 and 5.00 leaves 0.00
					// and 4.00. If the discounts sum to less than je, the rest is left as is.
					for (int j = 0; j < pops.size() && PrecisionUtils.doubleCompare(je, 0d, 2) > 0; j++) {
						OrderSellPopBean poprule = pops.get(j);
						if (poprule != null && PrecisionUtils.doubleCompare(poprule.getDiscount_amount(), 0d, 2) > 0) {
							double fix = Math.min(poprule.getDiscount_amount(), je);
							poprule.setDiscount_amount(poprule.getDiscount_amount() - fix);
							poprule.setPop_describe(
									poprule.getPop_describe() + ";团购改价减少折扣:" + PrecisionUtils.doubleConvert(fix) + "元");
							je = PrecisionUtils.doubleConvert(je - fix);
						}
					}
				}
				sell.countDiscount();
				continue;
			}
		}
	}
		
	/**
	 * 根据明细中的赠券占位生成计算规则，并为赠券明细补全seqno
	 */
	private List<EventCalcRule> genGrantPopRule(List<OrderSellPopBean> pop_details, List<EventCalcRule> rules,
			String pop_flag) {
		List<EventCalcRule> result = new ArrayList<>();
		if (pop_details != null && pop_details.size() > 0) {
			for (int i = 0; i < pop_details.size(); i++) {
				// A grant placeholder whose non-zero seqno already matches an existing rule is
				// skipped, so each placeholder produces at most one rule.
				if (EventRuleUtils.getGrantGroups().contains(pop_details.get(i).getPop_policy_group())) {
					boolean isexsit = false;
					for (EventCalcRule rule : rules) {
						/* seqno非0且已存在于规则中的，不再生成 */
						if (pop_details.get(i).getPop_seqno() != 0
								&& pop_details.get(i).getPop_seqno() == rule.getItem().getSeqno()) {
							isexsit = true;
							break;
						}
					}
					
					if (!isexsit) {
						// seqno is only filled when empty, so a placeholder keeps the same id
						// across repeated calculations.
						pop_details.get(i).setPop_seqno(
								DataUtils.nvl(pop_details.get(i).getPop_seqno(), UniqueID.getUniqueID()));
						result.add(new EventCalcRule(pop_details.get(i)));

						// The flag is set to the opposite of pop_flag for generated rules.
						pop_details.get(i).setPop_flag(pop_flag.equalsIgnoreCase("Y") ? "N" : "Y");
					}
				} else if ("GRANT".equalsIgnoreCase(pop_details.get(i).getPop_policy_group())
						|| "AEONGRANTYH".equalsIgnoreCase(pop_details.get(i).getPop_policy_group())) {

					/* 都存入seqno-用来生成赠券 */
					pop_details.get(i).setPop_seqno(
							DataUtils.nvl(pop_details.get(i).getPop_seqno(), UniqueID.getUniqueID()));
				}
			}
			// The result list is always non-null, and it is empty when there are no details.
			return result;
		}
		return result;
	}

	/* 赠券折扣还原 */
	private void genGrantRestore(List<OrderSellPopBean> pop_details) {
		if (pop_details != null && pop_details.size() > 0) {
			for (int i = 0; i < pop_details.size(); i++) {
				if (EventRuleUtils.getGrantGroups().contains(pop_details.get(i).getPop_policy_group())) {
					OrderSellPopBean pop = pop_details.get(i);
					// A grant discount parked in discount_rate is moved back into discount_amount
					// only when no amount is set and prcmode is not "5".
					if (PrecisionUtils.doubleCompare(pop.getDiscount_rate(), 0d, 2) > 0
							&& PrecisionUtils.doubleCompare(pop.getDiscount_amount(), 0d, 2) <= 0
							&& !"5".equals(pop.getPrcmode())) {
						pop.setDiscount_amount(pop.getDiscount_rate());
						pop.setDiscount_rate(0d);
					}
				}
			}
		}
	}
	
	protected boolean calcPromotion(EventCalcRule rule, OrderMainBean order, int sellindex, int ruleindex,
			CalcOutputBean calc_out) throws Exception {
		/* 获取器件对象 */
		String objname = "PromotionObject";
		PromotionObjectIntf popobject = null;

		/* 先查找策略组别 */
		String group = rule.getPolicy().getPgroup();

		/* 没有组别，则用策略类型 */
		if (StringUtils.isEmpty(group)) {
			group = rule.getPolicy().getPtype();
		}

		/* 先根据组别找对应的器件 */
		String beanname = objname + "_" + group.toLowerCase();
		if (SpringBeanFactory.containsBean(beanname)) {
			popobject = SpringBeanFactory.getBean(beanname, PromotionObjectIntf.class);
		} else {
			group = rule.getPolicy().getPtype();
			beanname = objname + "_" + group.toLowerCase();
			if (SpringBeanFactory.containsBean(beanname)) {
				popobject = SpringBeanFactory.getBean(beanname, PromotionObjectIntf.class);
			} else {
				popobject = SpringBeanFactory.getBean(objname, PromotionObjectIntf.class);
			}
		}

		if (popobject == null) {
			throw new ServiceException("10000", "找不到策略计算对象:{0}", rule.getPolicy().getPtype());
		}

		// Beans come from the Spring factory, so the config is set again on each call before use.
		popobject.setCalcConfig(getCalcConfig());

		// Only events with priority below 3600 restore the parked AEON grant and coupon discounts
		// from temp_amount before calculating. Remaining pay is then recomputed so the totals
		// include them.
		if (rule.getEvent().getPri() < 3600) {
			/* 恢复暂存的折扣金额 */
			for (OrderSellDetailBean sellitem : order.getSell_details()) {
				List<OrderSellPopBean> pops = sellitem.getPop_details();
				for (int i = 0; pops != null && i < pops.size(); i++) {
					OrderSellPopBean pop = pops.get(i);
					if (("AEONGRANTZK".equalsIgnoreCase(pop.getPop_policy_group())
							|| "AEONCOUPONZK".equalsIgnoreCase(pop.getPop_policy_group()))
							&& PrecisionUtils.doubleCompare(pop.getTemp_amount(), 0d, 2) > 0) {
						pop.setDiscount_amount(pop.getTemp_amount());
						pop.setTemp_amount(0d);
					}
				}
				sellitem.countDiscount();
			}
			order.calcRemainderPay();
		}

		return popobject.calcPromotion(order, rule, sellindex, ruleindex, calc_out);
	}

	@Override
	public ServiceResponse calcsingle(ServiceSession session, JSONObject jsonparam) throws Exception {
		try {
			/* 输入验证 */
			if (session == null) {
				return ServiceResponse.buildFailure(session, "50001");
			}
			if (StringUtils.isEmpty(jsonparam)) {
				return ServiceResponse.buildFailure(session, "50003");
			}

			/* 设置默认语言信息 */
			if (!StringUtils.isEmpty(session.getLocale())) {
				// The default message locale is changed only for a SQLite store.
				FMybatisTemplate storage = (FMybatisTemplate) getStorageOperations(FMybatisTemplate.class);
				if (storage.getDBType() == QueryExtractor.DBTYPE.SQLITE) {
					/* 仅仅在sqlite才需要设置 */
					MessageSourceHelper.getDefault().setDefaultLocale(session.getLocale());
					ServiceLogs.debuglog("sqlite", "set default language is: " + session.getLocale(),
							System.currentTimeMillis());
				}
			}

			/* 获取数据 */
			String calc_mode = jsonparam.getString("calc_mode");
			// An empty calc_mode defaults to "0".
			if (StringUtils.isEmpty(calc_mode)) {
				calc_mode = "0";
			}
			String calc_billid = DataUtils.getJsonData(jsonparam, "calc_billid", false, null);
			String promotion_type = DataUtils.getJsonData(jsonparam, "promotion_type", false, "1111");
			OrderMainBean ordermain = (OrderMainBean) StorageUtils
					.parseBeanObject((JSONObject) jsonparam.get("bill_detail"), OrderMainBean.class);
			ServiceResponse response = ServiceResponse.buildSuccess(null);

			setEntId(session.getEnt_id(), ordermain);

			CalcOutputBean out = doCalc(calc_mode, calc_billid, promotion_type, ordermain, "SINGLE", response);
			if (out.getBill_detail() != null) {

				/* 如果非调试，则剔除调试参数 */
				if (!"Y".equalsIgnoreCase(session.getDebug_status())) {
					List<OrderSellDetailBean> sells = out.getBill_detail().getSell_details();
					for (OrderSellDetailBean sell : sells) {
						if (sell.getPop_details() == null) {
							continue;
						}
						int n = 0;
						for (int i = 0; i < sell.getPop_details().size(); i++) {
							OrderSellPopBean pop = sell.getPop_details().get(i);
							// In non-debug mode, rule lines with an empty policy symbol are
							// removed. i-- compensates for the shift after remove so no element is
							// skipped.
							if (isUseRule(pop.getPop_policy_group()) && !"Y".equalsIgnoreCase(session.getDebug_status())
									&& StringUtils.isEmpty(pop.getPop_policy_symbol())) {
								sell.getPop_details().remove(i);
								i--;
								n++;
							}
						}

						// A count is recorded for every sell line, including zero.
						out.addPopLose("返回忽略收券规则:{0} 个", n);
					}
				}
			}

			// This runs after filtering, so the debug setting does not affect the current
			// response's filtering.
			if ("Y".equalsIgnoreCase(PropertiesEvent.CALCLOG_DEBUG.getVal(session.getEnt_id()))) {
				session.setDebug_status("Y");
			}

			response.setData(out.pushPopLose(response));

			return response;
		} catch (ServiceException ex) {
			getLogger().error(ex.getMessage(), ex);
			return ServiceResponse.buildFailure(session, ex.getErrorCode(), ex.getMessage(), ex.getErrorArgs());
		}
	}

	@Override
	public ServiceResponse calcsinglecombo(ServiceSession session, JSONObject jsonparam) throws Exception {

		if (jsonparam != null) {
			// These entry points overwrite any caller-supplied calc_mode: "1" combo, "0" overall,
			// "2" limit pay, "3" final. A null jsonparam is passed on unchanged.
			jsonparam.put("calc_mode", "1");
		}

		return calcsingle(session, jsonparam);
	}

	@Override
	public ServiceResponse calcoverall(ServiceSession session, JSONObject jsonparam) throws Exception {

		if (jsonparam != null) {
			jsonparam.put("calc_mode", "0");
		}

		return calc(session, jsonparam);
	}

	@Override
	public ServiceResponse calcovercombo(ServiceSession session, JSONObject jsonparam) throws Exception {

		if (jsonparam != null) {
			jsonparam.put("calc_mode", "1");
		}

		return calc(session, jsonparam);
	}

	@Override
	public ServiceResponse calclimitpay(ServiceSession session, JSONObject jsonparam) throws Exception {

		if (jsonparam != null) {
			jsonparam.put("calc_mode", "2");
		}

		return calc(session, jsonparam);
	}

	@Override
	public ServiceResponse calcfinal(ServiceSession session, JSONObject jsonparam) throws Exception {

		if (jsonparam != null) {
			jsonparam.put("calc_mode", "3");
		}

		return calc(session, jsonparam);
	}

	/*
	 * 将返回字段转换为明细优惠字段
	 */
	@Override
	public ServiceResponse calcsimpletag(ServiceSession session, JSONObject jsonparam) throws Exception {
		if (jsonparam != null) {
			String fields = jsonparam.getString("fields");
			// Each field is prefixed as "pop_details:<field>" after a leading "itemcode,". A
			// trailing comma is always left.
			String[] flds = !StringUtils.isEmpty(fields) ? fields.split(",")
					: new String[] { "pop_policy_type", "pop_describe", "pop_policy_memo", "pop_policy_tag",
							"discount_amount", "sta_date", "end_date", "pop_policy_group" };
			StringBuffer sb = new StringBuffer();
			sb.append("itemcode,");
			for (String s : flds) {
				sb.append("pop_details:" + s + ",");
			}
			jsonparam.put("fields", sb.toString());
		}
		return calcsimple(session, jsonparam);
	}
	
	@Override
	public ServiceResponse calcaeontag(ServiceSession session, JSONObject jsonparam) throws Exception {
		if (jsonparam != null) {
			String fields = jsonparam.getString("fields");
			String[] flds = !StringUtils.isEmpty(fields) ? fields.split(",")
					: new String[] { "pop_policy_type", "pop_describe", "pop_policy_memo", "pop_policy_tag",
							"discount_amount", "sta_date", "end_date"};
			StringBuffer sb = new StringBuffer();
			sb.append("itemcode,");
			for (String s : flds) {
				sb.append("pop_details:" + s + ",");
			}
			jsonparam.put("fields", sb.toString());
		}
		return calcaeonsimple(session, jsonparam);
	}
	
	@Override
	public ServiceResponse getprefelist(ServiceSession session, JSONObject jsonparam) throws Exception {
		FMybatisTemplate storage = null;
		try {
			/* 输入验证 */
			if (session == null) {
				return ServiceResponse.buildFailure(session, "50001");
			}
			if (StringUtils.isEmpty(jsonparam)) {
				return ServiceResponse.buildFailure(session, "50003");
			}

			// market, channel, mana_unit and sale_date are all required. The first missing one is
			// reported as error 50004.
			if (StringUtils.isEmpty(jsonparam.getString("market"))) {
				return ServiceResponse.buildFailure(session, "50004", "{0} [{1}] is empty", "",
						"market");
			}

			if (StringUtils.isEmpty(jsonparam.getString("channel"))) {
				return ServiceResponse.buildFailure(session, "50004", "{0} [{1}] is empty", "",
						"channel");
			}

			if (StringUtils.isEmpty(jsonparam.getString("mana_unit"))) {
				return ServiceResponse.buildFailure(session, "50004", "{0} [{1}] is empty", "",
						"mana_unit");
			}

			if (StringUtils.isEmpty(jsonparam.getString("sale_date"))) {
				return ServiceResponse.buildFailure(session, "50004", "{0} [{1}] is empty", "",
						"sale_date");
			}

			storage = (FMybatisTemplate) getStorageOperations(FMybatisTemplate.class);
			SqlSessionTemplate db = storage.getSqlSessionTemplate();

			Map<String, Object> map = new HashMapCase();
			map.put("ent_id", session.getEnt_id());
			map.put("corp_id", jsonparam.get("mana_unit"));
			// Slashes in the date are turned into dashes, e.g. "2020/01/02" becomes "2020-01-02".
			map.put("saledate", ((String) jsonparam.get("sale_date")).replace("/", "-"));
			map.put("market", jsonparam.get("market"));
			map.put("channel", jsonparam.get("channel"));

			/* 获取活动范围内的商品 */
			List<Map<String, Object>> items = db.selectList(
					FMybatisTemplate.makeFullSqlStatement("event.calc", "select_PrefeEventScopeItem"), map);
			JSONArray array = new JSONArray();
			if (items != null && items.size() > 0) {
				for (Map<String, Object> item : items) {
					//同一商品只保留最后一条
					for (int i = 0; i < array.size(); i++) {
						JSONObject json = array.getJSONObject(i);
						if (json.getString("itemcode").equals(item.get("goods_code"))){
							array.remove(i);
							break;
						}
					}
					
					JSONObject sell = new JSONObject();
					sell.put("itemcode", item.get("goods_code"));
					sell.put("sta_date", item.get("sta_date"));
					sell.put("end_date", item.get("end_date"));
					// poplsj must be present and numeric, otherwise toString or parseDouble
					// throws. The value is rounded to 2 decimals.
					sell.put("sale_amount", PrecisionUtils.doubleConvert(Double.parseDouble(item.get("poplsj").toString()), 2));
					array.add(sell);
				}
			}

			ServiceResponse response = ServiceResponse.buildSuccess(null);
			JSONObject json = new JSONObject();
			json.put("sell_details", array);
			response.setData(json);

			return response;
		} finally {
			// The storage is released in finally even when validation returns early after it was
			// obtained or the query fails.
			if (storage != null) {
				storage.destroy();
			}
		}
	}
}
