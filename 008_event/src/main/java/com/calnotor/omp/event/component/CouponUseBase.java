package com.calnotor.omp.event.component;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.calnotor.ocp.common.entity.ServiceResponse;
import com.calnotor.ocp.common.entity.ServiceSession;
import com.calnotor.ocp.common.exception.ServiceException;
import com.calnotor.ocp.common.util.DataUtils;
import com.calnotor.ocp.common.util.StorageUtils;
import com.calnotor.omp.event.entity.calc.CalcOutputBean;
import com.calnotor.omp.event.entity.calc.CalcOutputCouponUsesBean;
import com.calnotor.omp.event.entity.calc.EventCalcRule;
import com.calnotor.omp.event.entity.order.OrderMainBean;
import com.calnotor.omp.event.entity.order.OrderSellDetailBean;
import com.calnotor.omp.event.entity.order.OrderSellPayBean;
import java.util.ArrayList;
import java.util.List;

import org.springframework.util.StringUtils;

import com.calnotor.ocp.common.cache.CacheUtils;
import com.calnotor.ocp.common.entity.AbstractEntityBean;
import com.calnotor.ocp.common.language.MessageSourceHelper;
import com.calnotor.ocp.common.util.PrecisionUtils;
import com.calnotor.ocp.common.util.UniqueID;
import com.calnotor.omp.event.entity.order.OrderSellPopBean;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import com.calnotor.omp.event.entity.calc.EventCalcAllotGroup;
import com.calnotor.omp.event.entity.calc.EventCalcItemGroup;
import com.calnotor.omp.event.entity.order.OrderCopUsesAllotBean;
import com.calnotor.omp.event.calc.CommonCalc;
import com.calnotor.ocp.common.util.MapUtils;
import com.calnotor.ocp.common.util.SpringBeanFactory;
import com.calnotor.omp.event.calc.OrderSceneUtils;
import com.calnotor.omp.event.component.ext.ExtPointService;
import com.calnotor.omp.event.entity.calc.EventConstant;
import com.calnotor.omp.event.intf.OrderSaveService;
import com.alibaba.fastjson.JSON;
import com.calnotor.ocp.common.util.Utils;
import com.calnotor.omp.event.entity.calc.CalcConfig;
import java.text.SimpleDateFormat;
import java.util.Date;
import com.calnotor.ocp.common.SerializeUtil.SerializeUtil;
import java.util.Collections;
import java.util.Comparator;
import com.calnotor.omp.event.config.PropertiesEvent;
import com.calnotor.omp.event.entity.calc.CalcOutputCouponGainBean;
/**
 * Coupon and account logic built on PromotionImpl. It relies on inherited members such as
 * calcPromotion, isUseRule, isJoinPromotion, isSpecialItem, the rule searches, the order cache
 * accessors and getCalcConfig, and adds the account query, allocation, posting and reversal steps
 * on top of them.
 */
public class CouponUseBase extends PromotionImpl {

	/**
	 * Paycode that doInitCalcOut copies into a coupon use when the account JSON has no paycode of
	 * its own. It stays null unless the setter below is called.
	 */
	String default_paycode;

	public String getDefault_paycode() {
		return default_paycode;
	}

	public void setDefault_paycode(String default_paycode) {
		this.default_paycode = default_paycode;
	}

	/*
	 * 获取所有优惠券对当前虚拟订单的使用规则
	 */
	public ServiceResponse getonline(ServiceSession session, JSONObject jsonparam) throws Exception {

		// 缺省返回优惠券最小面额
		jsonparam.put("includeBenefits", "Y");
		// includeBenefits is forced to Y, but distinct is defaulted to Y only when the caller
		// omitted it, so an explicit distinct=N from the caller is kept.
		if (!jsonparam.containsKey("distinct")) {
			// 默认返回合并优惠券使用规则
			jsonparam.put("distinct", "Y");
		}
		// 结算模式缺省为按面额(likeface)
		jsonparam.put("balanceMode", DataUtils.getJsonData(jsonparam, "balanceMode", false, "likeface"));

		// Delegates with the enriched parameters. balanceMode defaults to likeface here, which
		// makes doGet replace the numbers of open-balance accounts with OMP:USE: cache keys.
		return get(session, jsonparam);
	}

	/**
	 * Shared entry for getonline and direct callers. It validates the session and request, turns
	 * bill_detail and sell_payments into beans and hands everything to doGet. A ServiceException
	 * becomes a failure response with its code, message and arguments; other exceptions reach the
	 * caller.
	 */
	public ServiceResponse get(ServiceSession session, JSONObject jsonparam) throws Exception {

		try {
			// 输入参数检查
			if (session == null) {
				// buildFailure is given the null session itself, so the response carries only the
				// code 50001.
				return ServiceResponse.buildFailure(session, "50001");
			}
			// Spring's StringUtils.isEmpty(Object) is true for null or the empty string, so for a
			// JSON object this works as a null check.
			if (StringUtils.isEmpty(jsonparam)) {
				return ServiceResponse.buildFailure(session, "50003");
			}

			// 提取参数
			String calc_billid = jsonparam.getString("calc_billid");
			String channel_id = jsonparam.getString("channel_id");
			String consumers_id = jsonparam.getString("consumers_id");
			String coupon_group = jsonparam.getString("coupon_group");
			String coupon_type = jsonparam.getString("coupon_type");
			String accnt_no = jsonparam.getString("accnt_no");
			String paycode = jsonparam.getString("paycode");
			String status = jsonparam.getString("status");
			String mana_unit = jsonparam.getString("mana_unit");
			String market = jsonparam.getString("market");

			// 可选参数：返回使用规则包含最小面额信息、是否合并、是否按面额结算
			Boolean includeBenefits = DataUtils.getJsonData(jsonparam, "includeBenefits", false, "N").equalsIgnoreCase("Y");
			Boolean isDistinct = DataUtils.getJsonData(jsonparam, "distinct", false, "N").equalsIgnoreCase("Y");
			Boolean balanceFaceMode = DataUtils.getJsonData(jsonparam, "balanceMode", false, "").equalsIgnoreCase("likeface");

			OrderMainBean ordermain = null;
			List<OrderSellPayBean> sell_payments = null;

			// 提取购买订单头信息
			if (jsonparam.containsKey("bill_detail")) {
				// The ent_id sent by the client is overwritten with the session's, so the cache
				// lookups and rule searches that follow run under the caller's enterprise.
				ordermain = StorageUtils.parseBeanObject((JSONObject) jsonparam.get("bill_detail"), OrderMainBean.class);
				ordermain.setEnt_id(session.getEnt_id()); // 立刻强制同步
			}

			// 提取付款列表
			JSONArray array = jsonparam.containsKey("sell_payments") ? (JSONArray) jsonparam.get("sell_payments") : null;

			// An explicit sell_payments array wins. Without one, the order's own payments are
			// used. An explicit but empty array leaves sell_payments null, so doGet then sees no
			// incoming payments.
			if (array == null && !StringUtils.isEmpty(ordermain)) {// 未传付款列表时,采用订单中的付款方式
				sell_payments = ordermain.getSell_payments();
			} else if (array != null && array.size() > 0) {
				sell_payments = new ArrayList<OrderSellPayBean>();
				for (int i = 0; i < array.size(); i++) {
					sell_payments.add(StorageUtils.parseBeanObject(array.getJSONObject(i), OrderSellPayBean.class));
				}
			}

			// 调试模式下未传付款方式时使用默认付款方式(方便测试用)
			if ("Y".equalsIgnoreCase(session.getDebug_status()) && StringUtils.isEmpty(paycode)) {
				// A debug session without a paycode passes the DEBUG marker. doGet turns it back
				// into a null paycode and then skips clearInvalidUseRule, so invalid use rules
				// stay visible.
				paycode = "DEBUG";
			}

			// The response is built before the calculation because pushPopLose is given this
			// response before its result becomes the data.
			ServiceResponse response = ServiceResponse.buildSuccess(null);

			// Runs the full query-and-calculate path. See doGet for how the cached order, the
			// incoming payments and the account list are combined.
			CalcOutputBean out = doGet(calc_billid, session.getEnt_id(), channel_id, consumers_id, coupon_group, coupon_type, accnt_no, paycode, status, sell_payments, ordermain, includeBenefits, isDistinct, balanceFaceMode,
					mana_unit, market);

			// 压缩结果
			response.setData(out.pushPopLose(response));
			return response;

		} catch (ServiceException ex) {
			getLogger().error(ex.getMessage(), ex);
			return ServiceResponse.buildFailure(session, ex.getErrorCode(), ex.getMessage(), ex.getErrorArgs());
		}
	}

	/**
	 * Keeps only COUPONUSE_03 use rules on an item. Use rules whose item policy group does not
	 * start with that prefix are removed; non-use rules are left untouched. Callers apply it to
	 * items whose flag is 7 after the use-rule search.
	 */
	protected void filterJJGHItemUseRule(OrderSellDetailBean sellitem) {
		// 过滤掉非COUPONUSE_03组的使用规则
		List<EventCalcRule> rules = sellitem.getPop_rules();
		for (int j = 0; rules != null && j < rules.size(); j++) {
			EventCalcRule rule = rules.get(j);
			if (this.isUseRule(rule.getPolicy().getPgroup()) && !rule.getItem().getPolicy_group().startsWith("COUPONUSE_03")) {
				// Removing shifts later rules one slot down, so the index steps back to re-read
				// the same position.
				rules.remove(j);
				j--;
			}
		}
	}

	/*************************************************************
	 * 
	 * 合并规则信息,若存在相同规则类型则替换
	 * 
	 * @param sellitem
	 * @param itemrules
	 */
	protected void attachNewUseRule(OrderSellDetailBean sellitem, List<EventCalcRule> itemrules, boolean clearall) {
		// Merges newly found use rules into an item. If the item has no rule list yet, the new
		// list object itself becomes the item's list. Otherwise clearall first drops every
		// existing use rule, while the default drops only the use rules whose item policy group
		// equals that of some new rule; then all new rules are appended. Example: existing
		// COUPONUSE_02_A and POINTUSE plus a new POINTUSE rule leave COUPONUSE_02_A and the new
		// POINTUSE.
		List<EventCalcRule> rules = sellitem.getPop_rules();
		if (rules == null) {
			sellitem.setPop_rules(itemrules);
		} else {

			// 清除原有属于同类规则后再继续赋值
			if (clearall) {
				// Only rules that isUseRule accepts are removed here, so promotion and gain rules
				// on the item survive a full clear.
				for (int j = 0; j < rules.size(); j++) {
					EventCalcRule rule = rules.get(j);
					if (this.isUseRule(rule.getPolicy().getPgroup())) {
						rules.remove(j);
						j--;
					}
				}
			} else {
				// 只去除与新规则同一策略组的使用规则
				for (EventCalcRule r : itemrules) {
					// Nested loop: for each new rule, any old use rule with the same item policy
					// group is removed, so a group does not keep old use rules next to the new
					// ones.
					for (int j = 0; j < rules.size(); j++) {
						EventCalcRule rule = rules.get(j);
						if (this.isUseRule(rule.getPolicy().getPgroup()) && r.getItem().getPolicy_group().equals(rule.getItem().getPolicy_group())) {
							rules.remove(j);
							j--;
						}
					}
				}
			}

			// New rules are appended after the removals, so they end up at the tail of the item's
			// rule list.
			rules.addAll(itemrules);
		}

	}

	/***********************************************************
	 * 
	 * 参照使用列表，建立优惠券和点券的使用规则组
	 * 
	 * @param use_list
	 */
	protected String[] buildUseRulePolicyGroup(List<CalcOutputCouponUsesBean> use_list, String... attach) {
		// Builds the policy groups to search for coupon use rules. With calcnofinduserule=Y it
		// derives one group per coupon held, deduplicated: group 02 gives COUPONUSE_02_<type>,
		// group 07 gives POINTUSE_07_<type>, and anything else gives POINTUSE. Any other setting
		// yields COUPONUSE and POINTUSE. Extra attach keys are appended as given. Example with
		// config Y: uses 02/A, 02/A and 01/X give [COUPONUSE_02_A, POINTUSE].
		List<String> userule_list = new ArrayList<String>();

		// Config Y narrows the search to the coupon types actually present. Other values search
		// the broad COUPONUSE and POINTUSE groups whatever is held.
		if ("Y".equalsIgnoreCase(this.getCalcConfig().getCalcnofinduserule())) {
			if (use_list != null) {
				for (CalcOutputCouponUsesBean use : use_list) {
					// 优惠券类型作为策略组一部分
					String prefix = "POINTUSE";

					// 券组02按券类型建立COUPONUSE规则组
					if ("02".equals(use.getCoupon_group())) {
						// The 02 check runs before the 07 check, and the two are exclusive, so a
						// coupon gets exactly one prefix.
						prefix = "COUPONUSE_02_" + use.getCoupon_type();
					}

					// 券组07按券类型建立POINTUSE规则组
					if ("07".equals(use.getCoupon_group())) {
						prefix = "POINTUSE_07_" + use.getCoupon_type();
					}

					// Duplicates are filtered for derived prefixes only; attach keys below are
					// added even if already present.
					if (!userule_list.contains(prefix)) {
						userule_list.add(prefix);
					}
				}

			}
		} else {
			userule_list.add("COUPONUSE");
			userule_list.add("POINTUSE");
		}

		// 增加附加的使用规则
		if (attach != null) {
			// attach is the varargs array. A call without extra keys passes an empty array, so
			// this loop then adds nothing.
			for (String key : attach) {
				userule_list.add(key);
			}
		}

		// 兼容合并规则时空规则集合加入所有规则组
		if (userule_list.size() <= 0) {
			// Fallback when nothing was collected, for example config Y with a null use list and
			// no attach keys. The search then still covers both broad groups.
			userule_list.add("COUPONUSE");
			userule_list.add("POINTUSE");
		}
		return userule_list.toArray(new String[0]);
	}

    /**
     * Core of the coupon query. Steps: normalise the incoming payments; pick the order to
     * calculate (input order, cached calculation, or a mix); query the member's accounts into
     * coupon uses; search item use rules; run a benefit trial when a 05 coupon is usable; allocate
     * account payments and run promotion; reduce availability; drop invalid use rules; cache a
     * clone; and in balance mode, hide open-balance accounts behind cache keys.
     */
    public CalcOutputBean doGet(String calc_billid,long ent_id,String channel_id,String consumers_id, String coupon_group, String coupon_type, String accnt_no,
                                String paycode, String status, List<OrderSellPayBean> sell_payments, OrderMainBean ordermain, boolean includeBenefits, boolean isDistinct, boolean balanceFaceMode,String mana_unit,String market) throws Exception {

        // Normalises incoming payments: rowno runs 1..n in list order, a generated rownoid fills
        // empty ones, and a rate is derived where none is set.
        if (sell_payments!=null && sell_payments.size()>0) {
            int rowno = 1;
            for(OrderSellPayBean sellpay : sell_payments) {
                sellpay.setRowno(rowno++);
                if(StringUtils.isEmpty(sellpay.getRownoid())) {
                    sellpay.setRownoid(String.valueOf(UniqueID.getUniqueID()));
                }
                // The rate is money per unit of amount, rounded to six places. Amount 100 with
                // money 50 gives 0.5. A zero amount or negative money falls back to 1.0.
                if(sellpay.getRate()<=0.0) {
                    if(sellpay.getAmount()>0.0 && sellpay.getMoney()>=0.0) {
                        sellpay.setRate(PrecisionUtils.doubleConvert((sellpay.getMoney()/sellpay.getAmount()),6));
                    }else {
                        sellpay.setRate(1.0);
                    }
                }

                //05券组：金额与实付金额均大于零时,金额清零
                if ("05".equals(sellpay.getCoupon_group())) {
                    // Group 05 rows whose money and paymoney are both above zero (compared to two
                    // places) have money set to 0. Paymoney is left as is.
                    if(PrecisionUtils.doubleCompare(sellpay.getMoney(), 0,2)>0 && PrecisionUtils.doubleCompare(sellpay.getPaymoney(),0,2)>0){
                        sellpay.setMoney(0.0);
                    }
                }

                // Validation runs after the normalisation above, so a generated rownoid and a
                // derived rate are already filled in when the bean is checked.
                AbstractEntityBean.validateBean(sellpay);
            }
        }

        CalcOutputBean output = new CalcOutputBean();

        //查找缓存的订单停留数据
        OrderMainBean calc_order = null;
        // The same buffer is passed to each getOrderCacheData call in this method and to its final
        // setOrderCacheData.
        StringBuffer cache_timestamp = new StringBuffer();

        if (!StringUtils.isEmpty(ordermain)) {
            // The input order is used as given when there is no calc_billid or when its invoice
            // type is not 1. Only a type-1 order with a calc_billid reuses the cached calculation.
            if (StringUtils.isEmpty(calc_billid) || !"1".equalsIgnoreCase(ordermain.getInvoice_type())) {
                //未发起计算,以输入的订单结构为基础
                calc_order = ordermain;
            } else {
                //使用已经缓存的订单计算数据
                Object obj = null;
                // A calc_billid that no longer resolves in the cache is an error (88888) rather
                // than a fallback to the input order.
                obj = getOrderCacheData(calc_billid, cache_timestamp);
                if (obj == null) {
                    throw new ServiceException("88888", "[{0}] 订单计算数据不存在!", new Object[]{calc_billid});
                } else {
                    //参数中过滤掉商品明细结构，只使用付款方式
                    calc_order = (OrderMainBean) obj;
                    // From the input only the payments and the per-item coupon uses are taken; the
                    // cached items, amounts and rules stay.
                    calc_order.setSell_payments(ordermain.getSell_payments());

                    //附加使用电子券信息到关联商品上
                    for (int i = 0; i < calc_order.getSell_details().size(); i++) {
                        // Items are paired by position. An input item contributes its coupon_uses
                        // only when that list is non-empty; otherwise the cached item keeps its
                        // own.
                        if (ordermain.getSell_details().size() > i
                                && ordermain.getSell_details().get(i).getCoupon_uses() != null
                                && ordermain.getSell_details().get(i).getCoupon_uses().size() > 0) {
                            calc_order.getSell_details().get(i)
                                    .setCoupon_uses(ordermain.getSell_details().get(i).getCoupon_uses());
                        }
                    }
                }
            }
        } else {
            // Without an input order, a calc_billid must resolve in the cache. With neither,
            // calc_order stays null and the method produces only the account listing.
            if (!StringUtils.isEmpty(calc_billid)) {
                Object obj = null;
                obj = getOrderCacheData(calc_billid, cache_timestamp);
                if (obj == null) {
                    throw new ServiceException("88888", "[{0}] 订单计算数据不存在!", new Object[]{calc_billid});
                } else {
                    calc_order = (OrderMainBean) obj;
                }
            }
        }

        boolean debug_status = false;
        // DEBUG marker from get or cpfget. It is remembered as debug_status and replaced by null,
        // so the account query and the pre-check see no paycode.
        if ("DEBUG".equalsIgnoreCase(paycode)) {
            debug_status = true;
            paycode = null;
        }

        // A missing consumer id is taken from the order, so a cached calculation can be re-queried
        // with only its calc_billid.
        if (StringUtils.isEmpty(consumers_id) && calc_order != null) {
            consumers_id = calc_order.getConsumers_id();
        }

        //寻找会员账户数据
        if (!StringUtils.isEmpty(consumers_id)) {
            try {
                boolean isReturnBack = false;
                // A non-sale order that names an original bill is a return of that bill. For it
                // the account status defaults to 5, which getAccountUseDetail pairs with the
                // original bill number and market.
                if (calc_order != null && !"1".equals(calc_order.getInvoice_type())
                        && !StringUtils.isEmpty(calc_order.getOriginal_billno())) {
                    isReturnBack = true;
                    if (StringUtils.isEmpty(status)) {
                        status = "5";
                    }
                }

                // Channel, managing unit and market fall back to the order's values only when the
                // request left them empty.
                if (StringUtils.isEmpty(channel_id) && calc_order != null) {
                    channel_id = calc_order.getChannel();
                }

                if (StringUtils.isEmpty(mana_unit) && calc_order != null) {
                    mana_unit = calc_order.getMana_unit();
                }

                if (StringUtils.isEmpty(market) && calc_order != null) {
                    market = calc_order.getMarket();
                }

                // Queries the member's accounts through getAccountUseDetail, which also covers the
                // no-account mode and the extra point row.
                JSONArray array = getAccountUseDetail(calc_order,ent_id,channel_id, consumers_id, coupon_group, coupon_type, accnt_no,
                        paycode, null, status,mana_unit,market);
                // A null account list ends the call with an empty output; the rule search,
                // calculation and cache save below do not run.
                if (array == null) {
                    return output;
                }

                List<CalcOutputCouponUsesBean> use_list = output.getCoupon_uses();
                if (use_list == null) {
                    use_list = new ArrayList<CalcOutputCouponUsesBean>();
                    output.setCoupon_uses(use_list);
                }

                for (int i = 0; i < array.size(); i++) {
                    JSONObject json = array.getJSONObject(i);
                    //预检查账户信息,是否可以进行后续初始化
                    if (!doPreCheckAccnt(json, coupon_group, coupon_type, paycode, accnt_no,
                            !StringUtils.isEmpty(accnt_no) && !"0".equals(accnt_no))) {
                        continue;
                    }

                    //初始化优惠券输出数据包
                    CalcOutputCouponUsesBean copuse = doInitCalcOut(calc_order, json, false, null, includeBenefits,
                            isReturnBack);
                    if (copuse == null) {
                        continue;
                    }

                    //补冲优惠券/预付卡冲销信息
                    setSellpayForCouponDepaet(copuse,sell_payments,json);

                    boolean exist = false;
                    for (CalcOutputCouponUsesBean use : use_list) {
                        // Two entries of the same group, type, mode, scope and event with face
                        // value 0 or less are merged: the listed entry's balance grows by the new
                        // one's, e.g. 30 and 20 become 50, and the new entry is not added.
                        if (use.getCoupon_group().equals(copuse.getCoupon_group())
                                && use.getCoupon_type().equals(copuse.getCoupon_type())
                                && use.getMode().equals(copuse.getMode())
                                && use.getUse_scope().equals(copuse.getUse_scope())
                                && use.getFace_value() <= 0 && copuse.getFace_value() <= 0
                                && use.getCoupon_event_scd()== copuse.getCoupon_event_scd()
                                && use.getCoupon_event_id() == copuse.getCoupon_event_id()) {
                            exist = true;
                            use.setBalance(PrecisionUtils.doubleConvert(use.getBalance() + copuse.getBalance()));
                            break;
                        } else if (isDistinct && use.getCoupon_group().equals(copuse.getCoupon_group())
                                && use.getCoupon_type().equals(copuse.getCoupon_type())
                                && use.getMode().equals(copuse.getMode())) {
                            // In distinct mode a further coupon of an already listed group, type
                            // and mode is dropped, so the first one found stands for the type.
                            exist = true;
                            break;
                        }
                    }

                    //检查已经支付的付款方式是否已经存在该优惠账户
                    if (sell_payments != null && sell_payments.size() > 0 && !copuse.getAccount().equals("0") &&
                            copuse.getCoupon_group() != null && copuse.getCoupon_type() != null) {
                        // A specific account (number not 0) that already appears among the
                        // incoming payments with the same group, type and payno is not offered
                        // again.
                        for (OrderSellPayBean pay : sell_payments) {
                            if (pay.getCoupon_group() != null && pay.getCoptype() != null && pay.getPayno() != null &&
                                    pay.getCoupon_group().equals(copuse.getCoupon_group()) &&
                                    pay.getCoptype().equals(copuse.getCoupon_type()) &&
                                    pay.getPayno().equals(copuse.getAccount())) {
                                exist = true;
                            }
                        }
                    }

                    if (!exist) {
                        use_list.add(copuse);
                    }
                }

            } catch (Exception ex) {
                // Any failure in this block, including a ServiceException from the strict
                // pre-check, is rethrown as code 10000 with the original message.
                getLogger().error(ex.getMessage(), ex);
                throw new ServiceException("10000", "查找会员账户失败:{0}", new Object[]{ex.getMessage()});
            }
        }

        // Without an order there is nothing to calculate; the output only lists accounts.
        if (calc_order == null) {
            return output;
        }

        //检查当前使用的会员账户是否有符合条件的权益券
        boolean haveBenefit = false;
        // A usable (mode 0) group 05 coupon switches on the benefit trial calculation below, but
        // only when benefits were requested.
        if (includeBenefits && output.getCoupon_uses()!=null && output.getCoupon_uses().size()>0) {
            for(CalcOutputCouponUsesBean use : output.getCoupon_uses()) {
                if("0".equals(use.getMode()) && "05".equals(use.getCoupon_group())) {
                    haveBenefit = true;
                    break;
                }
            }
        }

        //查询最大优惠额度和可用电子券数据包
        if ("1".equals(calc_order.getInvoice_type()) || isOnlyUseItem(calc_order, null)) {
            // The use-rule search runs for type-1 orders, or when the inherited isOnlyUseItem
            // accepts the order as a whole. Items that isJoinPromotion rejects are skipped.
            for (int i = 0; i < calc_order.getSell_details().size(); i++) {
                OrderSellDetailBean sellitem = calc_order.getSell_details().get(i);

                if (!isJoinPromotion(sellitem)) {
                    continue;
                }

                String[] policygroups = null;

                //当前单据存在专区活动不能再使用PROMOTION活动
                if (!isOnlyUseItem(calc_order, sellitem) && isSpecialItem(calc_order, sellitem)) {
                    // Special items that isOnlyUseItem does not cover search COUPONUSE_03. When
                    // calcnofinduserule is not Y, the broad COUPONUSE and POINTUSE groups are
                    // searched as well.
                    policygroups = buildUseRulePolicyGroup(null, "COUPONUSE_03");
                } else {
                    // With a benefit coupon and no earlier calc_billid, PROMOTION rules are
                    // searched alongside the coupon groups.
                    if (haveBenefit && StringUtils.isEmpty(calc_billid)) {
                        //计算权益后,使用权益可以同享PROMOTION;
                        policygroups = buildUseRulePolicyGroup(output.getCoupon_uses(),
                                "PROMOTION");
                    } else {
                        policygroups = buildUseRulePolicyGroup(output.getCoupon_uses());
                    }
                }

                //优惠电子券的使用规则存在,则不需要查询规则
                if (needFindUseRule(sellitem, policygroups)) {
                    //查询中可用电子券信息
                    List<EventCalcRule> itemrules = doSearchSpecifiedItemPopRule("0", calc_order,
                            sellitem, calc_order.getSell_payments(), output, null, policygroups);

                    //已经查找过使用规则
                    sellitem.setFinduserule(true);
                    if (itemrules != null) {
                        //优惠电子券使用规则附着到订单
                        attachNewUseRule(sellitem, itemrules, false);
                    }
                }

                //标记为7的商品过滤其使用规则
                if ("7".equals(sellitem.getFlag())) {
                    // Items with flag 7 keep only their COUPONUSE_03 use rules after the search.
                    filterJJGHItemUseRule(sellitem);
                }
            }
        }

        //计算得见消费者账户-权益信息
        if (haveBenefit) {
            //校验联营权益电子券是否满足其他规则
            calc_order.calcRemainderPay();

            OrderMainBean order_cache = null;
            if (!StringUtils.isEmpty(calc_billid)) {
                //使用已经缓存的订单计算数据
                Object obj = getOrderCacheData(calc_billid, cache_timestamp);
                // A second read of the cached order. After the trial, its items receive the rules
                // found on calc_order, and it replaces calc_order for the rest of the method.
                order_cache = (OrderMainBean) obj;
            }

            //构筑联营权益使用计算场景
            output.setCalc_scene("COLLECT");

            // calcPromotion sees mode B and scene COLLECT during this trial. USERULE is set once
            // the trial ends.
            String calc_mode = "B";
            output.setCalc_result(calc_mode);
            output.setCalc_mode(calc_mode);

            //保存规则内的付款方式
            List<OrderSellPayBean> oldpays = calc_order.getSell_payments();

            //附加虚拟使用信息
            calc_order.setSell_payments(new ArrayList<OrderSellPayBean>());

            // Each usable benefit coupon becomes a flag-1 payment carrying only group, type and
            // account number; no amount or money is set on it.
            for (CalcOutputCouponUsesBean use : output.getCoupon_uses()) {
                if ("0".equals(use.getMode()) && "05".equals(use.getCoupon_group())) {
                    OrderSellPayBean sellpay = new OrderSellPayBean();
                    sellpay.setCoupon_group(use.getCoupon_group());
                    sellpay.setCoptype(use.getCoupon_type());
                    sellpay.setFlag("1");
                    sellpay.setPayno(use.getAccount());
                    calc_order.getSell_payments().add(sellpay);
                }
            }

            //校验权益券使用情况
            boolean allowyh = checkBenefitsCouponAllow(oldpays);
            //权益抵扣试算
            calcPromotion(calc_order, output);

            //遍历支付并补充不支持提示信息
            for (CalcOutputCouponUsesBean use : output.getCoupon_uses()) {
                // A benefit coupon gets mode 2 when no item has a mode-0 discount of its type.
                // Otherwise it gets mode 0 or 1 depending on whether the real payments still allow
                // a benefit coupon (checkBenefitsCouponAllow on the payments saved before the
                // swap).
                if ("0".equals(use.getMode()) && "05".equals(use.getCoupon_group())) {
                    boolean have = false;
                    for (int i = 0; i < calc_order.getSell_details().size(); i++) {
                        OrderSellDetailBean sg = calc_order.getSell_details().get(i);

                        List<OrderSellPopBean> pops = sg.getPop_details();
                        if (pops == null) {
                            continue;
                        }

                        for (OrderSellPopBean pop : pops) {
                            // isYHMEtype gives the coupon type behind a pop's event type. Empty
                            // results never match, so ordinary promotion pops are ignored.
                            String cop_type = isYHMEtype(pop.getPop_event_type());
                            if ("0".equals(pop.getPop_mode()) && !StringUtils.isEmpty(cop_type)
                                    && cop_type.equals(use.getCoupon_type())) {
                                have = true;
                                break;
                            }
                        }
                    }

                    if (!have) {
                        //不存在优惠项目需要提示该权益卷不适用本单
                        use.setMode("2");
                        use.setDescribe(MessageSourceHelper.formatMessage("权益券不符合使用条件", new Object[0]));
                        continue;
                    }

                    // allowyh comes from the original payments, so a coupon payment entered after
                    // a benefit coupon turns later benefit coupons to mode 1.
                    if (allowyh) {
                        use.setMode("0");
                        use.setDescribe(MessageSourceHelper.formatMessage("本单可使用该权益券", new Object[0]));
                    } else {
                        use.setMode("1");
                        use.setDescribe(MessageSourceHelper.formatMessage("本单不能再使用权益券", new Object[0]));
                    }
                }
            }

            //回收虚拟使用信息
            calc_order.setSell_payments(oldpays);

            // 将使用规则回写到缓存订单,并以缓存订单继续计算
            if (order_cache != null) {
                // Rules are copied by item position, so the cached order needs at least as many
                // items as calc_order.
                for (int i = 0; i < calc_order.getSell_details().size(); i++) {
                    OrderSellDetailBean sellitem = calc_order.getSell_details().get(i);
                    order_cache.getSell_details().get(i).setPop_rules(sellitem.getPop_rules());
                }
                calc_order = order_cache;
            }
        }

        //整理可用的优惠券,并进行电子券策略匹配
        output.setCalc_scene("USERULE");

        // Return invoices (type 4) are flagged BACK in the output before the promotion pass runs.
        if ("4".equalsIgnoreCase(calc_order.getInvoice_type())) {
            //退单重新触发分摊
            output.setBack_recalc("BACK");
        }

        //保留原会员消费者扣款
        List<OrderSellPayBean> old_pays = calc_order.getSell_payments();

        // DK payments on the calculated order that the caller did not resend (matched by rownoid)
        // are appended to the incoming list, so they survive the payment replacement below.
        // Example: cached [cash, DK r9] with incoming [cash] gives [cash, DK r9].
        if (old_pays != null && old_pays.size() > 0) {
            for (OrderSellPayBean p : old_pays) {
                //补充扣款(给没有扣信息的付款补充上去,回递给计算)
                if (!"DK".equals(p.getCoptype())) {
                    continue;
                }

                boolean exist = false;
                for (int i = 0; sell_payments != null && i < sell_payments.size(); i++) {
                    if (p.getRownoid().equalsIgnoreCase(sell_payments.get(i).getRownoid())) {
                        exist = true;
                    }
                }

                if (!exist) {
                    if (sell_payments == null) {
                        sell_payments = new ArrayList<OrderSellPayBean>();
                    }

                    sell_payments.add(p);
                }
            }
        }

        // From here the calculated order carries the incoming payments, which may be null.
        calc_order.setSell_payments(sell_payments);
        // Only sales run the account allocation here. old_pays is the payment list from before the
        // replacement, which allotAccountPay compares row by row.
        if ("1".equalsIgnoreCase(calc_order.getInvoice_type())) {
            //分摊会员账户付款信息
            allotAccountPay(old_pays, calc_order, output, false);
        }

        //计算促销
        calcPromotion(calc_order, output);

        //计算会员电子券的剩余可用额度
        calcRemainAvailable(calc_order, output.getCoupon_uses());

        //清除不可用的使用规则
        if (!debug_status) {
            // In debug mode the use-rule pops stay on the items even when no payment or account
            // holds them.
            clearInvalidUseRule(calc_order, output.getCoupon_uses(), accnt_no);
        }

        //保存计算缓存数据
        calc_billid = setOrderCacheData(calc_billid, calc_order.clone(), cache_timestamp);
        // A clone is cached so later changes to calc_order do not alter the cached copy. An empty
        // key back from setOrderCacheData counts as a failed save.
        if (StringUtils.isEmpty(calc_billid)) {
            throw new ServiceException("10000", "订单用券数据缓存失败!", new Object[0]);
        }

        output.setCalc_billid(calc_billid);
        // bill_detail receives the order after clearCalcCacheData.
        output.setBill_detail(calc_order.clearCalcCacheData());

        //预付卡账户以缓存键替代卡号
        if (balanceFaceMode && !StringUtils.isEmpty(output.getCoupon_uses())) {
            // Balance-mode handling for open-balance accounts (account 0). A non-DK payment of the
            // same group and type sets available to 0. DK amounts of that type are subtracted from
            // the balance. Otherwise the entry is cached for 1800 seconds under an OMP:USE: key,
            // which replaces the account number and is what couponpay later reads back.
            for (CalcOutputCouponUsesBean copuse : output.getCoupon_uses()) {
                if (!"0".equals(copuse.getAccount())) {
                    continue;
                }

                boolean found = false;
                double dkje = 0.0;
                if (calc_order.getSell_payments() != null) {
                    for (int i = 0; i < calc_order.getSell_payments().size(); i++) {
                        if (StringUtils.isEmpty(calc_order.getSell_payments().get(i).getCoupon_group())
                                || StringUtils.isEmpty(calc_order.getSell_payments().get(i).getCoptype())) {
                            continue;
                        }

                        if (calc_order.getSell_payments().get(i).getCoupon_group().equalsIgnoreCase(copuse
                                .getCoupon_group()) && calc_order.getSell_payments().get(i).getCoptype()
                                .equalsIgnoreCase(copuse.getCoupon_type())) {
                            if (!"DK".equalsIgnoreCase(calc_order.getSell_payments().get(i).getPaytype())) {
                                found = true;
                                break;
                            } else {
                                dkje = PrecisionUtils.doubleConvert(
                                        dkje + calc_order.getSell_payments().get(i).getAmount());
                            }
                        }
                    }
                }

                //修正预付卡可用面值
                if (dkje > 0.0) {
                    // Example: balance 100 with DK rows of 20 and 10 gives dkje 30, then 100 − 30
                    // = 70, and available becomes min(70, available). A negative result is raised
                    // to 0.
                    dkje = PrecisionUtils.doubleConvert(copuse.getBalance() - dkje, 2);
                    if (dkje < 0.0) {
                        //预计最大可用金额小于零,重置为零处理
                        dkje = 0.0;
                    }

                    //重新修正获取可用预付卡账户最大额度
                    copuse.setAvailable(Math.min(dkje, copuse.getAvailable()));
                }

                if (found) {
                    // Found and DK can both apply; found wins and leaves nothing available.
                    copuse.setAvailable(0.0);
                } else {
                    // The key is built by putDataPrefix from the OMP:USE: prefix. couponpay
                    // recognises the prefix and loads the cached entry to fill in group, type,
                    // consumer and rate.
                    String cache_key = CacheUtils.getCacheUtils().putDataPrefix("OMP:USE:", copuse,
                            1800);
                    copuse.setAccount(cache_key);
                }
            }
        }
        return output;
    }

    /**
     * Decides whether a benefit coupon (group 05) may still be used given the existing payments.
     * Scanning from the last payment back, once a non-05 coupon payment has been seen, an earlier
     * 05 payment makes the answer false. Example: [05, 02] gives false; [02, 05] gives true.
     * Payments without a coupon group are ignored, and a null or empty list gives true.
     */
    private boolean checkBenefitsCouponAllow(List<OrderSellPayBean> pays) {
        if (pays != null && pays.size() > 0) {
            boolean allow = true;
            boolean exist = false;

            //从最后一个元素倒着检查
            for (int i = pays.size() - 1; i >= 0; i--) {
                OrderSellPayBean p = pays.get(i);

                // Plain payments without a coupon group neither set exist nor block the answer.
                if (StringUtils.isEmpty(p.getCoupon_group())) {
                    continue;
                }

                // Checked before the exist update, so a 05 row counts as blocked only when a
                // non-05 coupon row comes after it in the list.
                if (exist && "05".equalsIgnoreCase(p.getCoupon_group())) {
                    //存在优惠券不允许使用权益券
                    allow = false;
                    break;
                }

                if (!"05".equalsIgnoreCase(p.getCoupon_group())) {
                    exist = true;
                }
            }
            return allow;
        }
        return true;
    }


    /**
     * Drops coupon and point use pops that no current payment or selected account supports. It
     * first collects the group-type keys of member account payments and, through each item's
     * use_maxje, the rule keys those payments used. A COUPONUSE or POINTUSE pop then stays if its
     * event-policy key was used, if it is mode 0 and shares a used policy id, or if a
     * cashier-entered account's coupon use has the same event and policy. All other such pops are
     * removed.
     */
    public void clearInvalidUseRule(OrderMainBean order, List<CalcOutputCouponUsesBean> coupon_uses, String accnt_no) {
        Map<String, Double> keepcop = null;

        if (order.getSell_payments() != null) {
            // keepcop stays null when the order has no payment list, and then only the accnt_no
            // rule below can keep a pop.
            keepcop = new HashMap<String, Double>();

            for (OrderSellPayBean pay : order.getSell_payments()) {
                if (StringUtils.isEmpty(pay.getConsumers_id()) ||
                        StringUtils.isEmpty(pay.getCoupon_group()) || StringUtils.isEmpty(pay.getCoptype())) {
                    continue;
                }
                // Key format group-type, the same one used for use_maxje. A later payment with the
                // same key overwrites the stored money; only the key set is consulted below.
                String key = pay.getCoupon_group() + "-" + pay.getCoptype();
                keepcop.put(key, pay.getMoney());
            }
        }

        for (OrderSellDetailBean sellitem : order.getSell_details()) {
            //原来已经存在的规则,如果需要可以继续保持
            Map<String, String> userulemap = null;
            if (keepcop != null) {
                for (String key : keepcop.keySet()) {
                    if (sellitem.getUse_maxje() != null && sellitem.getUse_maxje().containsKey(key)) {
                        if (userulemap == null) {
                            userulemap = new HashMap<String, String>();
                        }

                        // A use_maxje value is a comma list whose second field is the rule key
                        // (event id, dash, policy id). It is mapped here to the first field.
                        String[] ss = sellitem.getUse_maxje().get(key).split(",");
                        //取得规则ID;
                        String rulekey = ss[1];
                        userulemap.put(rulekey, ss[0]);
                    }
                }
            }

            // use_maxje is cleared on every item once its rule keys have been read.
            sellitem.setUse_maxje(null);

            List<OrderSellPopBean> pops = sellitem.getPop_details();
            if (pops == null) {
                continue;
            }

            for (int i = 0; i < pops.size(); i++) {
                String group = pops.get(i).getPop_policy_group();
                // Only pops whose policy group is exactly COUPONUSE or POINTUSE can be removed;
                // other pops are left as they are.
                if (!"COUPONUSE".equalsIgnoreCase(group) && !"POINTUSE".equalsIgnoreCase(group)) {
                    continue;
                }

                //需要保留的使用规则-
                boolean keep = false;
                // Rule key of a pop: event id and policy id joined by a dash, e.g. 12-34, the same
                // shape as the second use_maxje field.
                String rulekey = pops.get(i).getPop_event_id() + "-" + pops.get(i).getPop_policy_id();
                if (userulemap != null && userulemap.containsKey(rulekey)) {
                    //匹配原电子券-规则策略
                    keep = true;
                }

                // A mode-0 pop is also kept when its policy id equals the policy part of a used
                // rule key, whatever its event id.
                if (!keep && "0".equals(pops.get(i).getPop_mode()) && userulemap != null) {
                    String polykey = String.valueOf(pops.get(i).getPop_policy_id());
                    //非可用标记的匹配规则策略
                    for (String key : userulemap.keySet()) {
                        rulekey = key.split("-")[1];
                        if (polykey.equals(rulekey)) {
                            keep = true;
                            break;
                        }
                    }
                }

                // With a cashier-entered account number, a pop survives if one of the listed
                // coupon uses has the same event and policy ids.
                if (!keep && !StringUtils.isEmpty(accnt_no) && coupon_uses != null && coupon_uses.size() > 0) {
                    //收银指定账户,取消其他会员账户锁定的规则策略
                    for (CalcOutputCouponUsesBean copuse : coupon_uses) {
                        if (copuse.getCoupon_event_id() == pops.get(i).getPop_event_id()
                                && copuse.getCoupon_policy_id() == pops.get(i).getPop_policy_id()) {
                            keep = true;
                            break;
                        }
                    }
                }

                //检查使用规则合法性
                if (!keep) {
                    // The index steps back after removal so the next pop is not skipped.
                    pops.remove(i);
                    i--;
                }
            }
        }
    }


	/**
	 * 为支付分摊金额优惠金额
	 * @param old_pays
	 * @param calc_order
	 * @param calc_out
	 * @param allotye
	 * @throws Exception
	 */
	public void allotAccountPay(List<OrderSellPayBean> old_pays,OrderMainBean calc_order,CalcOutputBean calc_out,boolean allotye) throws Exception
	{
		// Allocates account payments over order items and sets each payment's overage. Payments
		// unchanged since old_pays keep their earlier allocation and are recorded here by rowno
		// and rownoid. Coupon uses of changed payments are deleted. Each remaining member account
		// payment is then spread over the items through addCalcAllotGroup and calcAllotGroup,
		// limited by what is still owed.
		List<Map<String,String>> keeps = new ArrayList<Map<String,String>>();
		
		//生成每个支付账号唯一key
		if (calc_order.getSell_payments() != null)
		{
			for (int i = 0; i < calc_order.getSell_payments().size();i++)
			{
				// A missing rownoid is filled with a generated id first, so the comparison and the
				// later coupon uses have a key.
				if (StringUtils.isEmpty(calc_order.getSell_payments().get(i).getRownoid()))calc_order.getSell_payments().get(i).setRownoid(String.valueOf(UniqueID.getUniqueID()));
				
				OrderSellPayBean pay = calc_order.getSell_payments().get(i);				
				
				// Group 05 rows and rows past the end of old_pays are not compared and so never
				// join keeps.
				if (!"05".equals(pay.getCoupon_group()) && old_pays != null && i < old_pays.size())
				{
					OrderSellPayBean oldpay = old_pays.get(i);
					
					// A row counts as unchanged only if rownoid, paycode, coupon group, type,
					// consumer and payno agree (empty on both sides counts as equal) and amount
					// and money agree to two places. Its overage and overpay are then copied from
					// the old row.
					if (pay.getRownoid().equals(oldpay.getRownoid()) &&
						pay.getPaycode().equals(oldpay.getPaycode()) &&
						(!StringUtils.isEmpty(pay.getCoupon_group()) && pay.getCoupon_group().equals(oldpay.getCoupon_group()) || StringUtils.isEmpty(pay.getCoupon_group()) && StringUtils.isEmpty(oldpay.getCoupon_group()))&&
						(!StringUtils.isEmpty(pay.getCoptype()) && pay.getCoptype().equals(oldpay.getCoptype())|| StringUtils.isEmpty(pay.getCoptype()) && StringUtils.isEmpty(oldpay.getCoptype())) &&
						(!StringUtils.isEmpty(pay.getConsumers_id()) && pay.getConsumers_id().equals(oldpay.getConsumers_id()) || StringUtils.isEmpty(pay.getConsumers_id()) && StringUtils.isEmpty(oldpay.getConsumers_id()))&&
						(!StringUtils.isEmpty(pay.getPayno()) && pay.getPayno().equals(oldpay.getPayno()) || StringUtils.isEmpty(pay.getPayno()) && StringUtils.isEmpty(oldpay.getPayno())) &&
						PrecisionUtils.doubleCompare(pay.getAmount(), oldpay.getAmount(),2) ==0 && PrecisionUtils.doubleCompare(pay.getMoney(), oldpay.getMoney(),2) == 0)
					{
						pay.setOverage(oldpay.getOverage());
						pay.setOverpay(oldpay.getOverpay());
						
						Map<String,String> map = new HashMap<String,String>();
						
						map.put("pay_rowno", String.valueOf(pay.getRowno()));
						map.put("rownoid", pay.getRownoid());
						
						keeps.add(map);
					} else
					{
						// On the first changed row a sale stops comparing, so every later row is
						// reallocated; return invoices (type 4) keep comparing.
						if (!calc_order.getInvoice_type().equals("4"))
							break;
					}
				}
			}
		}
		
	    //剔除已经不存在的使用优惠券记录
	    for (OrderSellDetailBean sellitem : calc_order.getSell_details())
	    {
	    	//对于空的使用优惠券,无需处理
	    	List<OrderCopUsesAllotBean> uses = sellitem.getCoupon_uses(); 
	    	// Items without coupon uses have nothing to prune.
	    	if (uses == null)
	    		continue;
	    	
	    	for (int i = 0; i < uses.size(); i++)
	    	{
	    		OrderCopUsesAllotBean allot = uses.get(i);
	    		
	    		//没有优惠券类别的指定账户/券不处理
	    		if (StringUtils.isEmpty(allot.getCoupon_group()) || StringUtils.isEmpty(allot.getCoupon_type())
	    				|| "05".equals(allot.getCoupon_group()))
	    			continue;
	    		
	    		//新原始支付行对应老原始支付行如果支持找赠,则跳过
	    		if (old_pays != null)
	    		{
		    		// Uses tied to a gain payment are kept. The old row is found by rownoid, or by
		    		// rowno when the old row has no rownoid, and isGainPayDetail is asked about
		    		// it.
		    		OrderSellPayBean lastpay = null;
		    		
		    		for (OrderSellPayBean pay : old_pays)
		    		{
		    			if (StringUtils.isEmpty(pay.getRownoid()))
		    			{
		    				//老支付行没有唯一key
		    				if (allot.getPay_rowno() == pay.getRowno())lastpay = pay;
		    			} else
		    			{
		    				if (allot.getRownoid().equals(pay.getRownoid()))
		    				{
		    					lastpay = pay;
		    				}
		    			}
		    			
		    			if (lastpay != null)
							break;							    			
		    		}
		    		
		    		//老原始支付行赠送金额等于原始支付行本身的金额
		    		if (lastpay != null)
		    		{
		    			if (PromotionImpl.isGainPayDetail(lastpay))
		    				continue;
		    		}
	    		}
	    		
	    		boolean exist = false;
	    		
	    		//找不到老支付行
	    		for (Map<String,String> map : keeps)
	    		{
    				if (StringUtils.isEmpty(allot.getRownoid()))
    				{
    					if (allot.getPay_rowno() == Integer.parseInt(map.get("pay_rowno")))exist = true;
    				}
    				else
    				{
    					if (allot.getRownoid().equals(map.get("rownoid")))
    					{
    						exist = true;
    					}
    				}
    				
    				if (exist)
    					break;		    			
	    		}
	    		
	    		//直接删除
	    		if (!exist)
	    		{
	    			// The index steps back after removal so no use is skipped.
	    			uses.remove(i);
	    			i--;
	    		}
	    	}
	    }
	    
	    //原账户中不需要分摊的,标记已分摊
	    if (calc_order.getSell_payments() != null)
	    {
	    	// already_allot is set true for kept payments and false for all others; the loop below
	    	// reallocates only the false ones.
	    	for (OrderSellPayBean pay : calc_order.getSell_payments())
	    	{
	    		boolean exist = false;
	    		
	    		//找不到老支付行
	    		for (Map<String,String> map : keeps)
	    		{
    				if (StringUtils.isEmpty(pay.getRownoid()))
    				{
    					if (pay.getRowno() == Integer.parseInt(map.get("pay_rowno")))exist = true;
    				}
    				else
    				{
    					if (pay.getRownoid().equals(map.get("rownoid")))
    					{
    						exist = true;
    					}
    				}
    				
    				if (exist)
    					break;		    			
	    		}
	    		
	    		if (exist)
	    		{
	    			pay.setAlready_allot(true);
	    		} else
	    		{
	    			pay.setAlready_allot(false);
	    		}
	    	}
	    }
	    
		//计算分摊到支付账户的优惠金额(一个账户的支付金额可能同时参加多种优惠类别，所以得按优惠类别分别处理)
	    if (calc_order.getSell_payments() != null)
	    {
	    	// Running total of money less overage over the payments handled so far, used to work
	    	// out how much of the order is still owed when a payment is reached.
	    	double alreadypay = 0;
	    	
	    	List<CalcOutputCouponUsesBean> use_list =  calc_out.getCoupon_uses();
	    	
	    	//每种coupontype逐个子调用calcpromotion构造虚拟期望的支付账户及应付金额分摊到商品项,也要考虑之前是否已经分摊了金额
	    	for (OrderSellPayBean pay : calc_order.getSell_payments())
	    	{
	    		//累计已支付金额
		    	alreadypay = PrecisionUtils.doubleConvert(alreadypay + (pay.getMoney() - pay.getOverage()));
		    	
	    		// Skipped rows are already allocated, not member account payments, gain rows or
	    		// group 05. Their net amount has been added to alreadypay just before this check.
	    		// Rows with money 0 or less are skipped next, and so are group 03 rows unless
	    		// allotye is true.
	    		if (pay.isAlready_allot() ||		//对于以前就已经分摊的账户不需要再分配	     
	    			StringUtils.isEmpty(pay.getConsumers_id()) || StringUtils.isEmpty(pay.getCoupon_group())
	    			|| StringUtils.isEmpty(pay.getCoptype()) || PromotionImpl.isGainPayDetail(pay)
	    			|| "05".equals(pay.getCoupon_group()))	//预售补款的不需要重新分配
	    			continue;
	    		
	    		//对于金额账户赠送的支付行(初始支付金额无关金额账户无关)
	    		if (pay.getMoney() <= 0)
	    			continue;	    		
	    		
	    		//永久优惠券的计算已经分摊到商品上，不用再参与计算
	    		if (!allotye && "03".equalsIgnoreCase(pay.getCoupon_group()))
	    			continue;
	    		
	    		// calcmax tells whether any item already has use_maxje. If none does, a promotion
	    		// pass with coupon_uses_only_max set to ONLYMAX fills each item's per-key maximums
	    		// before allocating.
	    		boolean calcmax = false;
	    		
	    		//如果原始商品项之前已经分摊过金额了,则不需重新计算其可抵金额
		    	for (OrderSellDetailBean sg : calc_order.getSell_details())
		    	{
		    		if (sg.getUse_maxje() != null && sg.getUse_maxje().size() > 0)
		    		{
		    			calcmax = true;
		    			break;
		    		}
		    	}
	    		
		    	if (!calcmax)
		    	{
			    	//为模拟分摊到商品的金额,根据商品应付金额配比使用VIP券，得先计算商品项可抵扣的VIP券
			    	calc_out.setCoupon_uses_only_max("ONLYMAX");
			    	
			    	//调用优惠计算(只算其最大可抵)
		            calcPromotion(calc_order,calc_out);
		            
		            calc_out.setCoupon_uses_only_max(null);
		    	}
	    			    	
		    	// key group-type matches the keys the promotion pass writes into use_maxje.
		    	String copgrp = pay.getCoupon_group().trim();
		    	String coptyp = pay.getCoptype().trim();
		        String key = copgrp+"-"+coptyp;
		        
		        String paygroup = null;
		        
		        // For flag-1 rows, the first item holding this key contributes the policy group of
		        // its first rule with a payexcpispop that is non-empty and not 0. That group is
		        // passed on to addCalcAllotGroup as pgroup.
		        if ("1".equals(pay.getFlag()))
		        {
			        for (int i = 0; i < calc_order.getSell_details().size(); i++)
			        {			        		
			            OrderSellDetailBean sg = calc_order.getSell_details().get(i);
			            
			            if(sg.getUse_maxje()!=null&&sg.getUse_maxje().containsKey(key))
			            {			            		
			            	List<EventCalcRule> rules = sg.getPop_rules();
			            	
			            	if (rules == null)
			            		continue;
			            	
			            	for (EventCalcRule rule : rules)
			            	{
				            	//已收券的积分规则标记为不累计积分
				            	if(!StringUtils.isEmpty(rule.getPolicy().getPayexcpispop()) && !"0".equals(rule.getPolicy().getPayexcpispop()))
				            	{
				            		paygroup = rule.getPolicy().getPgroup();
			            			break;
				            	}
			            	}
			            }
			            
			            if (!StringUtils.isEmpty(paygroup))
		            		break;
			        }
		        }
		    	
	        	//分摊回写商品项前,清除组合商品头
	        	List<EventCalcAllotGroup> calcallots = new ArrayList<EventCalcAllotGroup>();
		        
	        	//对于电商等其它积分抵现的商品项不应该参与分摊(尤其是配方奶)
	        	for (int i = 0; i < calc_order.getSell_details().size(); i++)
	        	{
		            OrderSellDetailBean sg = calc_order.getSell_details().get(i);
		            
		    		//金额小于0的不需要分摊
		    		if (sg.getSale_amount() <= 0)
		    			continue;		            
		            
		            // Only items with a positive sale amount are grouped; the rest take no share
		            // of this payment.
		            addCalcAllotGroup(pay,calc_order,sg,calcallots,paygroup);
	            }
	        	
		    	//存在由分组生成的临时商品项,需删除掉. 也是需要考虑的
		    	for (int i = 0; i < calcallots.size(); i++)
		    	{
		    		EventCalcAllotGroup existgroup = calcallots.get(i);
		    		
		    		//只对组合分摊生成的组合临时对象
		    		EventCalcItemGroup calcitems = existgroup.getItems();
		    		
		    		for (int j = 0; j < calcitems.getItemsCount(); j++)
		    		{
		    			OrderSellDetailBean sg = calcitems.getItemsSellBean(j);
		    			
		    			//原始商品项,如果其已经有了分摊抵扣的，那不需要重新分摊抵扣
		    			if (sg.getUse_maxje() == null || !sg.getUse_maxje().containsKey(key))
		    			{
		    				// Group members without this payment's key in use_maxje are removed,
		    				// so the payment is spread only over items whose rules accepted this
		    				// coupon type.
		    				calcitems.getItems().remove(j);
		    				j--;
		    			}
		    		}
		    	}
		    	
		    	//为了参与计算实付金额
		    	alreadypay = PrecisionUtils.doubleConvert(alreadypay - (pay.getMoney() - pay.getOverage()));
		    	
		    	//对不同折扣类型的账户与可抵金额比较
		    	double ftje = -1;
		    	
	      		//原始账户参与折扣的金额没有超出剩余应付金额的,全部金额分摊到商品. 按原始账户金额比较,前面的alreadypay需要处理
		    	//只要原始账户金额不等于剩余应付金额的都需要分摊，而使用优惠已经计算了可抵金额，如果计算出来的可抵金额存在大于剩余应付金额的，则还是能处理
		    	if(PrecisionUtils.doubleCompare(calc_order.getOught_pay() - alreadypay, pay.getMoney(),2) < 0)
	      		{
			    	// This payment's own net amount was taken back out of alreadypay. If what is
			    	// still owed is less than its money, the allocation is capped there. Example:
			    	// ought_pay 80, earlier payments net 50, money 40 → remaining 30 < 40, so ftje
			    	// = 30. A cap of 0 or less counts as no cap in calcAllotGroup.
			    	ftje = PrecisionUtils.doubleConvert(calc_order.getOught_pay() - alreadypay);
	      		}
	        	
		        // calcAllotGroup returns what it could not place. When a cap applied, the money
		        // above the cap is added. Example: money 40, cap 30, 5 unplaced → syje = 5 + 10 =
		        // 15.
		        double syje = calcAllotGroup(pay,ftje,calcallots,calc_order);
		        if(ftje>0)
		        	syje = PrecisionUtils.doubleConvert(syje + (pay.getMoney() - ftje));
		        
	        	//设置当前分摊金额到原始支付账户
	        	if (syje > 0)
	        	{
			        //计算抵扣是否可找赠零: 如果券可找,同步到原始支付账户上
			        boolean outpay = false;
			        
			    	//根据用券计算出的按优惠券类别告知V3的列表判断是否允许找赠现金
			    	if (use_list != null)
			    	{
			    		// The first coupon use with the same group decides whether the remainder
			    		// may be paid out (outpay). The loop breaks after that use even when it
			    		// says N.
			    		for (CalcOutputCouponUsesBean copuse : use_list)
			    		{
			    			//优惠类别一致的才进行判断找赠现金规则
			    			if (copuse.getCoupon_group().equalsIgnoreCase(pay.getCoupon_group()))
			    			{
			    				//如果只要有一个优惠类别允许找赠现金，则原始支付行也允许找赠现金
					    		if ("Y".equalsIgnoreCase(copuse.getCoupon_allow_outpay()))
					    			outpay = true;
					    		
					    		break;
			    			}
			    		}
			    	}
	        		
	        		if (!outpay)
	        		{
	        			// Overage records the unplaced part. Overpay is set to the same value only
	        			// when payout is allowed, and is otherwise left as it was.
	        			pay.setOverage(syje);
	        		} else
	        		{
	        			pay.setOverage(syje);
	        			pay.setOverpay(syje);
	        		}
	        		
	        		//找零后原始支付行成本折扣金额
	        		if (PrecisionUtils.doubleCompare(pay.getCash_cost(),0,2) > 0 && 
	        			PrecisionUtils.doubleCompare(pay.getAmount(),0,2) > 0)
	        		{
		        		// Cost overage prorates cash cost by the overage. Example: overage 10,
		        		// cash_cost 30, amount 100 → 3.
		        		pay.setCost_overage(PrecisionUtils.doubleConvert(
		        				pay.getOverage() * pay.getCash_cost() / pay.getAmount()));
	        		}
	        	} else
	        	{
	        		//清除原始支付账户已计算的抵扣
	        		pay.setOverage(0);
	        		// Everything placed: earlier overage and overpay are cleared.
	        		pay.setOverpay(0);
	        	}
	        	
		    	//为了循环下一次正确地获取实付金额,需要重新加上本次抵扣后的支付账户实付金额
		    	alreadypay = PrecisionUtils.doubleConvert(alreadypay + (pay.getMoney() - pay.getOverage()));		    	
	    	}
	    }
	    
		// Remaining pay is recalculated after allocation so the next steps see the new overages.
		calc_order.calcRemainderPay();
	}	
	
	/**
	 * 计算券的可用金额
	 * @param calc_order
	 * @param use_list
	 */
	protected void calcRemainAvailable(OrderMainBean calc_order,List<CalcOutputCouponUsesBean> use_list)
	{
    	// Reduces each usable coupon's available amount by what the order's member account
    	// payments already take from it, then applies the per-order count and amount limits. It
    	// mutates coupon_balance on the payments as a scratch counter.
    	if (use_list != null && use_list.size() > 0)
    	{
            // zsmap counts member account payments per group-type key and jemap sums their
            // amounts; both feed the limits below.
            Map<String,Integer> zsmap=new HashMap<String,Integer>();
            Map<String,Double> jemap = new HashMap<String,Double>();
            
        	//原始支付行账户支付了哪些账户的哪些券
        	if (calc_order.getSell_payments() != null)
        	{
	        	for (OrderSellPayBean pay : calc_order.getSell_payments())
	        	{
	        		//不是账户支付的无需计算可用余额
	        		if (StringUtils.isEmpty(pay.getConsumers_id()) || StringUtils.isEmpty(pay.getCoupon_group())
	        				|| StringUtils.isEmpty(pay.getCoptype()) || PromotionImpl.isGainPayDetail(pay))
	        			continue;
	        		
	        		// coupon_balance starts at the payment amount and is drawn down as coupons
	        		// consume it.
	        		pay.setCoupon_balance(pay.getAmount());
	        		
			    	String copgrp = pay.getCoupon_group().trim();
			    	String coptyp = pay.getCoptype().trim();
			        String key = copgrp+"-"+coptyp;
	        		
		            if(zsmap.containsKey(key))
		            	zsmap.put(key, zsmap.get(key)+1);
		            else
		            	zsmap.put(key, 1);
		            
		            if(jemap.containsKey(key))
		            	jemap.put(key, PrecisionUtils.doubleConvert(jemap.get(key)+pay.getAmount()));
		            else
		            	jemap.put(key, pay.getAmount());
	        	}
        	}
        	
            for(CalcOutputCouponUsesBean copuse:use_list)
            {
            	//清空积分限制
            	copuse.setLastpolicyid(null);
                // Limit tracking and point-cash fields are reset on every coupon use before its
                // mode is checked.
                copuse.setLastuseje(null);
                copuse.setLastusezs(null);
            	
            	//初始化虚拟积分抵现数据
			    copuse.setPoint_maxexch(null);
			    copuse.setPoint_maxcash(null);
			    copuse.setPoint_maxexch_last(null);
			    copuse.setPoint_maxcash_last(null);
			    
		    	//不可用券
		    	if (!"0".equals(copuse.getMode()))
		    		continue;
			    
			    // Same group-type key as zsmap and jemap.
			    String key = copuse.getCoupon_group()+"-"+copuse.getCoupon_type();
                
            	//有多少账户支付用了此券? 用过多少账户金额
            	boolean again = false;
            	boolean loop;
            	
            	// The loop repeats while a payment was found and the coupon still has something
            	// available, so one coupon can draw on several payments. Example: available 100
            	// against payment balances 30 and 50 → 70, then 20.
            	do
            	{
            		loop = false;
	            	OrderSellPayBean yfpay = null;
	            	
	            	if (calc_order.getSell_payments() != null)
	            	{
		            	//查找除本次账户外已支付有余额的账户必须充值才能用
		                for (OrderSellPayBean pay : calc_order.getSell_payments())
		                {
		                    // A payment matches when consumer, group and type agree, it still has
		                    // balance, and either the coupon has no face value, or it is a
		                    // face-value coupon that is not reusable and has the same account
		                    // number. Coupons of class G never match.
		                    if(copuse.getConsumers_id().equalsIgnoreCase(pay.getConsumers_id()) && 
	                    		copuse.getCoupon_group().equalsIgnoreCase(pay.getCoupon_group()) && 
	                    		copuse.getCoupon_type().equalsIgnoreCase(pay.getCoptype()) && pay.getCoupon_balance() > 0 &&
	                    		(
	                	    		//非现金卡账户
	                	    		PrecisionUtils.doubleCompare(copuse.getFace_value(), 0,2) <= 0 || 
	                			
				                	//现金卡不允许一卡多用且是同一个卡号
				                	PrecisionUtils.doubleCompare(copuse.getFace_value(), 0,2) > 0 && !"Y".equalsIgnoreCase(copuse.getCoupon_repeat_use()) && 
		                			!StringUtils.isEmpty(copuse.getAccount()) && copuse.getAccount().equals(pay.getPayno())
	                		)
	                		//找赠账户不冲减账户余额
		                    && !copuse.getCoupon_is_cash().equals("G"))
		                    {
		                    	yfpay = pay;
		                    	break;
		                    }
		                }
	            	}
	                	
	                if(yfpay!=null)
	                {
	                	//现金卡支付后,面值归零
	                	if (PrecisionUtils.doubleCompare(copuse.getFace_value(), 0,2) > 0)
	                	{
	                		//支付账户插入以后,支付金额不足面值的，则面值变0
	                		copuse.setAvailable(0);
	                        // A face-value coupon that was paid with is consumed completely:
	                        // available 0, and the payment's remaining balance is cleared.
	                        copuse.setDescribe(MessageSourceHelper.formatMessage("已使用", new Object[0]));
	                        yfpay.setCoupon_balance(0);
	                	} else
	                	{
		                	//调整可用优惠券金额(账户支付金额可能不足)
			                double je = PrecisionUtils.doubleConvert(copuse.getAvailable() - yfpay.getCoupon_balance());
			                
			                // When je is zero or more the payment is fully absorbed and its
			                // balance becomes 0. When je is negative the coupon is exhausted and
			                // the payment keeps the shortfall, e.g. available 20 against a balance
			                // of 50 leaves 30 on the payment.
			                if(je>=0)
			                {
			                	//判断是否是付款账户优惠券，如果是则只以付款账户用过的没为依据，减去多次选择相同的
			                    copuse.setAvailable(Math.min(copuse.getAvailable(), je));
			                    
			                    //仍有可用金额则继续查找下一个支付账户
		                        if(copuse.getAvailable()>0)
		                        {
		                        	loop = true;
		                        	again = true;
		                        }
			                	
		                        yfpay.setCoupon_balance(0);
			                }
			                else
			                {
			                	//账户支付后可用金额不足,置余额0，账户支付点清零
			                    copuse.setAvailable(0);
			                    copuse.setDescribe(MessageSourceHelper.formatMessage("账户可用金额全部支付完", new Object[0]));
			                    yfpay.setCoupon_balance(PrecisionUtils.doubleConvert(Math.abs(je)));
			                }
	                	}
	                }else
	                {
	                	// The limits apply only when no payment matched at all. After at least one
	                	// match, the loop ends here without checking them.
	                	if (again)
	                		break;
	                	
	                	//是否达到配置的单据收券张数上限
	                    if(zsmap.containsKey(key) && copuse.getLimit()>0)
	                    {
	                        // Count limit. Example: limit 3 with 3 payments of this key turns the
	                        // coupon to mode 1 with nothing available. With 1 payment, the limit
	                        // becomes 2.
	                        if (copuse.getLimit()-zsmap.get(key) <= 0)
	                        {
	                        	//券可用金额为0
	                            copuse.setAvailable(0);
	                            
	                            //券不能再继续选择
	                            copuse.setMode("1");
	                            
	                            copuse.setDescribe(copuse.getDescribe()+
		                        		MessageSourceHelper.formatMessage(",订单可收券商品金额为{0}元,本笔订单最多可收{1}张,已达上限",
		                        				new Object[]{copuse.getLimitje(),copuse.getLimit()}));
	                        }
	                        else
	                        {
	                            copuse.setLimit(copuse.getLimit()-zsmap.get(key));
	                        }
	                    }
	                    else if (jemap.containsKey(key) && copuse.getLimitje() > 0)
	                    {
                            // Amount limit, used only when no count limit applied. Example:
                            // limitje 200 with 150 already paid gives available min(available,
                            // 50). With 200 paid, the coupon turns to mode 1.
                            if(PrecisionUtils.doubleCompare(copuse.getLimitje(), jemap.get(key),2)<=0)
                            {	
    		                    //券可用金额为0
    		                    copuse.setAvailable(0);
    		                    
    		                    //券不能再继续选择
    		                    copuse.setMode("1");
    		                    
    		                    copuse.setDescribe(copuse.getDescribe()+
    	                        		MessageSourceHelper.formatMessage(",订单可收券商品金额为{0}元,本笔订单最多可收{1}张,已达上限",
    	                        				new Object[]{copuse.getLimitje(),copuse.getLimit()}));
                            }
                            else
                            {
                            	//赠券限制其可用金额
    		                    double je = PrecisionUtils.doubleConvert(copuse.getLimitje()-jemap.get(key));
    		                    	                    			
    		                    copuse.setAvailable(Math.min(copuse.getAvailable(), je));	                    				                    				
                            }
	                    }
	                }
            	} while (loop);
            }
    	}
	}


    /**
     * 按配置的分摊分组计算
     * @param payftje 支付方式平摊金额
     * @param calc_order 订单上下文
     * @param pay 订单支付行
     * @param calcallots 券明细
     */
    public double calcAllotGroup(OrderSellPayBean pay, double payftje, List<EventCalcAllotGroup> calcallots, OrderMainBean calc_order)
    {

        // Uses the configured allocation group as pgroup.
        return calcAllotGroup(pay, payftje, calcallots, calc_order, getCalcConfig().getAllotGroup());
    }

    /**
     * Places an item into an allocation group for one payment. When the payment's paycode is
     * listed in gainnopays, items are keyed by their best gain rule of pgroup (rate, event, level,
     * policy); otherwise every item falls into a NOGAIN group. The item is inserted at its
     * sortCalcItemGroup position, the group's counted amount and leftover (cxje, cxye) are
     * updated, and a new group is inserted into calcallots in ascending rate order.
     */
    public EventCalcAllotGroup addCalcAllotGroup(OrderSellPayBean pay, OrderMainBean calc_order, OrderSellDetailBean sg,
                                           List<EventCalcAllotGroup> calcallots, String pgroup)
    {
        boolean nopay = isCouponGainNoPay(calc_order.getGainnopays(), pay.getPaycode(), pay.getCoptype());
        //首先寻找匹配的组
        String sgsumkey = "NOGAIN";
        double sgpri = -1;
        double sgpopbase = -1;
        double sgjfbs = -1;

        if(nopay){
            if(StringUtils.isEmpty(pgroup)){
                // An empty pgroup falls back to COUPONGAIN for the rule lookup.
                pgroup = "COUPONGAIN";
            }
            List<EventCalcRule> rules = sg.getPop_rules();
            for (int k = 0; rules != null && k < rules.size(); k++)
            {
                EventCalcRule sgrule = rules.get(k);

                if(pgroup.equalsIgnoreCase(sgrule.getPolicy().getPgroup())){
                    double crpri = 0;
                    // Rule rate source: for POINTGAINBASE the item's poplsj, otherwise the
                    // policy's nnum1.
                    if("POINTGAINBASE".equalsIgnoreCase(pgroup)){
                        crpri = sgrule.getItem().getPoplsj();
                    }else{
                        crpri = sgrule.getPolicy().getNnum1();
                    }

                    // 规则没有比例，则取首档的比例
                    if(crpri <=0 && sgrule.getLadders()!= null && sgrule.getLadders().size()>0 && sgrule.getLadders().get(0).getCondje() >0){
                        // If the rule has no rate, the first ladder's popje/condje is used, e.g.
                        // popje 10 over condje 100 gives 0.1.
                        crpri = PrecisionUtils.doubleConvert(sgrule.getLadders().get(0).getPopje()/sgrule.getLadders().get(0).getCondje());
                    }
                    if(crpri > sgpri){
                        sgpri = crpri;
                        // The highest rate wins, and its event scd, level and policy id form the
                        // group key; the first ladder's condje becomes the group's base.
                        sgsumkey = sgrule.getEvent().getEvt_scd() + "_" + sgrule.getEvent().getElevel() + "_" + sgrule.getPolicy().getPid();
                        if(sgrule.getLadders()!= null && sgrule.getLadders().size()>0 ){
                            sgpopbase = sgrule.getLadders().get(0).getCondje();
                        }
                    }
                }else if(pgroup.equals("POINTGAINBASE") && "POINTGAIN".equals(sgrule.getPolicy().getPgroup())&& sgjfbs <0 && sgpri >0 && sgrule.getItem().getPoplsj()>0){
                    // For POINTGAINBASE, the first POINTGAIN rule seen after a positive base rate
                    // sets the multiple to its poplsj times that rate.
                    sgjfbs = sgrule.getItem().getPoplsj()*sgpri;
                }
            }
            // The key ends with the multiple when one was found, else with the rate, so items with
            // equal rules share a group.
            if(sgjfbs >0){
                sgsumkey += "_"+String.valueOf(sgjfbs);
            }else{
                sgsumkey += "_"+String.valueOf(sgpri);
            }
        }

        boolean exist = true;
        EventCalcAllotGroup existgroup = null;
        for (int i = 0; i < calcallots.size(); i++)
        {
            // With couponAllot 2 every item joins the first existing group whatever its key, so
            // the payment is spread over one combined group.
            if (sgsumkey.equals(calcallots.get(i).getSumkey()) || getCalcConfig().getCouponAllot() == 2)
            {
                existgroup = calcallots.get(i);
                break;
            }
        }
        if (existgroup == null)
        {
            exist = false;
            // A new group records rate, base and multiple from the first item and attaches the
            // order to its item group.
            existgroup = new EventCalcAllotGroup();

            existgroup.setSumkey(sgsumkey);
            existgroup.setPoppri(sgpri);
            existgroup.setPopbase(sgpopbase);
            existgroup.setItems(new EventCalcItemGroup());
            existgroup.getItems().setOrder(calc_order);
            existgroup.setJfbs(sgjfbs);
        }
        // 加入均摊行，并且需要加入到正确的优先级
        int x = sortCalcItemGroup(sg, sg.getPop_rules(), existgroup.getItems());
        // A position at or past the end appends the item; otherwise it is inserted there, keeping
        // items ordered by sortCalcItemGroup's price.
        if (x >= existgroup.getItems().getItemsCount())
        {
            existgroup.getItems().addItems(-1, calc_order.getSell_details().indexOf(sg), 0);
        }
        else
        {
            existgroup.getItems().addItems(-1, -1, calc_order.getSell_details().indexOf(sg), 0, x);
        }

        // 重新计算优惠券可获得消费金额
        double ye = 0;
        // With a base, cxje sums sale amount less gain-no-pay usage, and cxye is cxje less base
        // times integerDiv(cxje, base). Example: base 100 and cxje 250 give 250 − 100·2 = 50 when
        // integerDiv yields 2.
        if (existgroup.getPopbase() > 0)
        {
            existgroup.setCxje(PrecisionUtils.doubleConvert(existgroup.getCxje() + (sg.getSale_amount() - getAllotGainNoPay(sg, calc_order))));
            ye = PrecisionUtils.doubleConvert(existgroup.getPopbase()
                    * PrecisionUtils.integerDiv(existgroup.getCxje(), existgroup.getPopbase()));
            ye = PrecisionUtils.doubleConvert(existgroup.getCxje() - ye);
        }
        else if ("POINTGAINBASE".equalsIgnoreCase(pgroup))
        {
            // For POINTGAINBASE without a base, cxje sums the still unpaid amount and cxye equals
            // cxje.
            existgroup.setCxje(PrecisionUtils.doubleConvert(existgroup.getCxje() + (sg.getSale_amount() - sg.calcAllotPay())));
            ye = existgroup.getCxje();
        }
        else
        {
            ye = 0;
        }
        existgroup.setCxye(ye);

        // 该分组已经添加，不需要再重新排序
        if (exist)
            return existgroup;

        // 添加新的分组，按照比例排序
        int n = 0;
        // New groups go before the first group with a higher rate, so calcallots stays in
        // ascending rate order. For POINTGAINBASE, a higher multiple also places the new group
        // earlier.
        if(pgroup != null && pgroup.equals("POINTGAINBASE")){
            while (n < calcallots.size())
            {
                EventCalcAllotGroup allotgroup = calcallots.get(n);

                double rgpri = allotgroup.getPoppri();
                double rgjfbs = allotgroup.getJfbs();

                if (sgjfbs < rgjfbs || sgpri < rgpri)
                {
                    break;
                }
                n++;
            }
        }else{
            while (n < calcallots.size())
            {
                EventCalcAllotGroup allotgroup = calcallots.get(n);

                double rgpri = allotgroup.getPoppri();

                if (sgpri < rgpri)
                {
                    break;
                }
                n++;
            }
        }
        if (n >= calcallots.size())
        {
            calcallots.add(existgroup);
        }
        else
        {
            calcallots.add(n, existgroup);
        }
        return existgroup;
    }
    /**
     * Sums the coupon-use amounts on an item whose payment is a gain-no-pay payment. The payment
     * is found by rownoid, or by rowno when the payment has none. Returns 0 when the order has no
     * gainnopays or the item has no uses.
     */
    protected double getAllotGainNoPay(OrderSellDetailBean item, OrderMainBean calc_order)
    {

        if(calc_order.getGainnopays() == null)
            return 0;
        // 优惠券未使用
        List<OrderCopUsesAllotBean> uses = item.getCoupon_uses();
        if (uses == null)
            return 0;
        double payje = 0;
        for (OrderCopUsesAllotBean use : uses)
        {
            for (OrderSellPayBean pay : calc_order.getSell_payments())
            {
                // The first matching gain-no-pay payment adds the use's amount, then the search
                // moves to the next use.
                if (StringUtils.isEmpty(pay.getRownoid())){
                    if (use.getPay_rowno() == pay.getRowno())
                    {
                        if (isCouponGainNoPay(calc_order.getGainnopays(), pay.getPaycode(), pay.getCoptype()))
                        {
                            payje = PrecisionUtils.doubleConvert(payje + use.getAmount());
                            break;
                        }
                    }
                }else{
                    if (use.getRownoid().equals(pay.getRownoid()))
                    {
                        if (isCouponGainNoPay(calc_order.getGainnopays(), pay.getPaycode(), pay.getCoptype()))
                        {
                            payje = PrecisionUtils.doubleConvert(payje + use.getAmount());
                            break;
                        }
                    }
                }
            }
        }
        return payje;
    }

    /**
     * Checks the paycode against gainnopays entries of the form paycode or paycode,coptype,
     * ignoring case. Example: P01 matches any coupon type paid with P01; P01,A matches only type
     * A.
     */
    protected boolean isCouponGainNoPay(List<String> nopaylist, String paycode, String coptype)
    {

        boolean nopay = false;
        if (nopaylist != null)
        {
            for (String s : nopaylist)
            {
                // 格式: 支付方式编码[,券类型]
                String[] ss = s.split(",");
                if (ss[0].equalsIgnoreCase(paycode) && (ss.length <= 1 || ss.length > 1 && ss[1].equalsIgnoreCase(coptype)))
                {
                    nopay = true;
                    break;
                }
            }
        }
        return nopay;
    }



	/**
	 * Spreads one payment (or its capped part payftje) over the grouped items and records an
	 * OrderCopUsesAllotBean per item, returning the unplaced remainder. A first pass sums each
	 * group's allowed maximum and the amount beyond the groups' leftovers; the allocation passes
	 * then walk the groups (three passes for gain-no-pay payments, one otherwise). Within a group,
	 * each item's share comes from couponAllot mode 0 (proportional), 1 (greedy) or 2 (by unpaid
	 * amount), limited by use_maxje, rule caps kept in original currency, the item's unpaid amount
	 * and the group total.
	 */
	public double calcAllotGroup(OrderSellPayBean pay,double payftje,List<EventCalcAllotGroup> calcallots,OrderMainBean calc_order,String pgroup) {
		boolean nopay = isCouponGainNoPay(calc_order.getGainnopays(),pay.getPaycode(),pay.getCoptype());
		// A payftje of 0 or less means no cap, so the full money is spread.
		double payje = payftje<=0 ? pay.getMoney() : payftje;
		double ftje = 0;
		String copkey = null;
		
		// copkey group-type selects the payment's entry in each item's use_maxje; without group
		// and type there is no per-item limit.
		if(!StringUtils.isEmpty(pay.getCoupon_group()) && !StringUtils.isEmpty(pay.getCoptype())) {
			copkey = pay.getCoupon_group().trim() + "-" + pay.getCoptype().trim();
		}
		
		// The payment is marked allocated up front, even if nothing ends up placed.
		pay.setAlready_allot(true);
		
		// rulemap holds, per rule key, the original-currency amount already used on the items; the
		// rule caps compare against it.
		Map<String,Double> rulemap = new HashMap();
		
		double condscale = 0d , syje = 0d;
		//计算总的允许码洋最大构成
		for(int j=0;j<calcallots.size();j++) {
			EventCalcAllotGroup allotgroup = calcallots.get(j);
			
			EventCalcItemGroup calcitems = allotgroup.getItems();
			// Per-group totals are rebuilt for this payment: hjcxje sums capped amounts and hjcjj
			// sums unpaid amounts.
			calcitems.setHjcxje(0d);
			calcitems.setHjcjj(0d); //计算码洋合计
			//计算结余余款总的最大分摊金额
			double maxallotje = 0d;
			for(int i=0; i<calcitems.getItemsCount();i++) {
				OrderSellDetailBean sg = calcitems.getItemsSellBean(i);
				double maxje = 0;	
				double yxcjje = 0;//计算按码洋分摊
				
				//硬编码
				if(!StringUtils.isEmpty(copkey) && !"03".equalsIgnoreCase(pay.getCoupon_group()) ) {
					if(sg.getUse_maxje()!=null && sg.getUse_maxje().containsKey(copkey)) {
						maxje = PrecisionUtils.doubleConvert(sg.getSale_amount() - sg.calcAllotPay());
						// A use_maxje value's fields, as used here: [0] maximum amount in the
						// coupon's own units, [1] rule key event-policy, [2] rule maximum in
						// original currency, [3] scale, and an optional [4] policy symbol.
						String[] ss = sg.getUse_maxje().get(copkey).split(","); //最大金额，规则ID，最大用劵明，折价率
						// The maximum is converted with the payment rate and capped by the unpaid
						// amount. Example: maximum 50 at rate 0.8 gives 40.
						double maxuse = PrecisionUtils.doubleConvert(Double.parseDouble(ss[0]) * pay.getRate());
						maxje = PrecisionUtils.doubleConvert(Math.min(maxje ,maxuse));
						CommonCalc.printCalcLog(getLogger(), calc_order.getBillno(), "itemcode,goodsmax,coptype,rulemax,scale,maxje",
									sg.getItemcode(),ss[0],ss[1],ss[2],ss[3],maxje);	
						//如果有劵组规则,折扣率取第一条规则折扣率
						if(condscale <= 0) {
							// The first scale met becomes the default scale for items without
							// their own entry.
							condscale = Double.parseDouble(ss[3]);
						}
						//劵支付按规则校验使用额度
						String rulekey = ss[1];
						//循环计算当前行明细已分摊过的券按规则作为最大可用额度
						if(sg.getCoupon_uses()!=null && sg.getCoupon_uses().size() > 0) {
							for(OrderCopUsesAllotBean use : sg.getCoupon_uses()) {
								double rate = 1;
								String maprulekey = use.getEvent_id() + "-" + use.getPolicy_id();
								//找到使用这种劵类的配置,获取汇率
								for(OrderSellPayBean paylist : calc_order.getSell_payments()) {
									if(!StringUtils.isEmpty(use.getRownoid()) && !StringUtils.isEmpty(paylist.getRownoid()) && use.getRownoid().equals(paylist.getRownoid())) {
										// The rate of the payment that created the use, found by
										// rownoid; uses without a matching rownoid keep rate 1.
										rate = paylist.getRate();
										break;
									}
								}
								// Converted back to original currency, e.g. 40 at rate 0.8 gives
								// 50, and accumulated per rule.
								double ybje = PrecisionUtils.doubleConvert(use.getAmount()/rate);
								//要按原币金额来校验
								if(ybje > 0) {
									//相同规则累计优惠原币
									if(rulemap.containsKey(maprulekey)) {
										rulemap.put(maprulekey, PrecisionUtils.doubleConvert(rulemap.get(maprulekey)+ybje));
									} else {
										rulemap.put(maprulekey, ybje);
									}    				
								}
							}
						}
					}else {
						// Items without this key, and group 03 payments, are limited only by their
						// unpaid amount.
						maxje = sg.getSale_amount() - sg.calcAllotPay();
					}
				}else {
					maxje = sg.getSale_amount() - sg.calcAllotPay();
				}	
				maxallotje = PrecisionUtils.doubleConvert(maxallotje + maxje);		
				yxcjje = sg.getSale_amount() - sg.calcAllotPay();//增加码洋合计
				// hjcxje is the base for proportional mode 0 and hjcjj the base for mode 2.
				calcitems.setHjcxje(PrecisionUtils.doubleConvert(calcitems.getHjcxje()+ Math.min(sg.getSale_amount() - sg.calcAllotPay(),maxje)));
				calcitems.setHjcjj(PrecisionUtils.doubleConvert(calcitems.getHjcjj()+yxcjje));//增加码洋合计
			}
			
			
			// maxallotje caps how much of this payment the group can take.
			allotgroup.setMaxallotje(maxallotje);
			
			//非尽量扣减模式时对商品排序
			if(getCalcConfig().getCouponAllot()!= 1)
				CommonCalc.allotSortItems(calcitems);
			
			//累计最大的可分摊剩余金额
			if(allotgroup.getCxye()> 0)
				syje = PrecisionUtils.doubleConvert(syje + Math.min(allotgroup.getCxye(), maxallotje));
		}
		
		//应付款减去劵的金额即为促销要分摊金额
		syje = PrecisionUtils.doubleConvert(payje - syje);
		// syje is the part of the payment beyond what the groups' leftovers absorb, floored at 0.
		// For NOGAIN groups the leftover is 0, so syje equals the whole payment, e.g. 50.
		syje = syje > 0 ? syje : 0;
		//处理按指定顺序来回分摊
	 	for(int yelt = 0 ; yelt < (nopay ? 3 : 1); yelt++) { 
			// syft tracks how much of syje has been handed out in this pass.
			double syft = 0;
			for(int n =0;n<calcallots.size();n++) {
				int j =0;			
				if(nopay) {
					// Gain-no-pay order: POINTGAINBASE walks groups in ascending order in passes 0
					// and 1 and in reverse in pass 2; other groups do the opposite.
					if("POINTGAINBASE".equalsIgnoreCase(pgroup)) { //小票积分前两次按正序分摊,最后一次按倒序
						if(yelt ==0 || yelt == 1) {
							j = n;
						}else {
							j = calcallots.size() - 1 - n;
						}
					}else {//前两次按倒序分摊,最后一次按正序
						if(yelt ==0 || yelt == 1) {
							j = calcallots.size() - 1 - n;
						}else {
							j = n;
						}
					}
				}else {
		    		// Single pass from the last group back, i.e. highest rate first given the
		    		// ascending order.
		    		j = calcallots.size() - 1 - n;
		    	}
		    	
				EventCalcAllotGroup allotgroup = calcallots.get(j);
				//分摊每个组的总金额
				double popje = 0;
				//不同支付方式处理
				if(nopay) {
					//不能使用积分按劵组剩余金额抵现，按劵组最大可抵现金额分摊
					if(yelt == 0 || yelt ==1) {
						// Gain-no-pay passes 0 and 1 place the leftover amount (pass 1 less what
						// is already placed); pass 2 places the rest up to the group maximum.
						popje = allotgroup.getCxye();
						if(yelt == 1) {
							popje = PrecisionUtils.doubleConvert(allotgroup.getCxye()-ftje);
						}
					}else {
						popje = PrecisionUtils.doubleConvert(allotgroup.getMaxallotje()-allotgroup.getCxye());
					}
				}else {
					// Group amount = the unhanded part of syje plus the group leftover, capped by
					// the group maximum. Example: payment 50, NOGAIN group max 80 → 50; with max
					// 30 → 30, leaving 20 for the next group.
					double sy = PrecisionUtils.doubleConvert(syje - syft);
					//计算组应该分摊的比例
					popje = PrecisionUtils.doubleConvert(sy + allotgroup.getCxye());
					//最大金额由组和规则控制
					popje = Math.min(popje, allotgroup.getMaxallotje());
					if(popje>0) {
						sy =  popje - allotgroup.getCxye();
						sy = sy < 0 ? 0 : sy;
						syft = PrecisionUtils.doubleConvert(syft + sy);
					}
				}
				//当前支付的劵不能超过剩余金额
				popje =  Math.min(popje, PrecisionUtils.doubleConvert(payje - ftje));	
				// The group amount was capped just above by what is left of the payment, so
				// nothing is done once the payment is used up.
				if(popje >0) {
	    			double bzje = 0 , bzft = 0 , je = 0; 
	    			EventCalcItemGroup calcitems = allotgroup.getItems();
		    		for(int i=0;i<calcitems.getItemsCount();i++) {
		    			OrderSellDetailBean sg = calcitems.getItemsSellBean(i);
		    			// Stops when the group amount is placed.
		    			if(popje - bzft <= 0)
		    				break;
		    			
		    			double preje = 0 ,yb = 0;
		    			//第一次重新开始，清理之前已分摊的劵
		    			List<OrderCopUsesAllotBean> coupon_uses = sg.getCoupon_uses();
		    			// Earlier uses of this payment on the item are removed and summed into
		    			// preje (allocated amount) and yb (original currency), so a rerun replaces
		    			// rather than doubles them.
		    			if(coupon_uses !=null) {
		    				for(int k=0;k<coupon_uses.size();k++) {
		    					OrderCopUsesAllotBean use = coupon_uses.get(k);
		    					if(!StringUtils.isEmpty(pay.getRownoid()) && !StringUtils.isEmpty(use.getRownoid())) {
		    						if(use.getRownoid().equals(pay.getRownoid())){
		    							preje = PrecisionUtils.doubleConvert(preje + use.getAmount());
		    							yb = PrecisionUtils.doubleConvert(yb + use.getOriamount());
		    							coupon_uses.remove(k);
		    							k--;
		    						}
		    					}else {
		    						if(use.getPay_rowno()==pay.getRowno()) {
		    							preje = PrecisionUtils.doubleConvert(preje + use.getAmount());
		    							yb = PrecisionUtils.doubleConvert(yb + use.getOriamount());
		    							coupon_uses.remove(k);
		    							k--;
		    						}
		    					}
		    				}
		    				//清理使用过的优免
			    			if (yb  > 0 && !StringUtils.isEmpty(copkey) 
			    					&& sg.getUse_maxje()!=null && sg.getUse_maxje().containsKey(copkey)) {
								// The removed original-currency amount is given back to its rule
								// before the new share is checked.
								String[] ss  = sg.getUse_maxje().get(copkey).split(",");
								String rulekey = ss[1];
								if(rulemap.containsKey(rulekey)) {
									rulemap.put(rulekey, PrecisionUtils.doubleConvert(rulemap.get(rulekey)-yb));
								}
							}
		    			}else {
		    				// Items without a use list get a fresh one, so the new use below has
		    				// somewhere to go.
		    				coupon_uses = new ArrayList<OrderCopUsesAllotBean>();
		    				sg.setCoupon_uses(coupon_uses);
		    			}
		    			
		    			//最大金额由组和规则控制
						double maxje = 0;
						//硬编码
						if(!StringUtils.isEmpty(copkey) && !"03".equalsIgnoreCase(pay.getCoupon_group()) ) {
							if(sg.getUse_maxje()!=null && sg.getUse_maxje().containsKey(copkey)) {
								maxje = PrecisionUtils.doubleConvert(sg.getSale_amount() - sg.calcAllotPay());
								String[] ss = sg.getUse_maxje().get(copkey).split(","); //最大金额，规则ID，最大用劵明，折价率
								double maxuse = PrecisionUtils.doubleConvert(Double.parseDouble(ss[0]) * pay.getRate());
								maxje = PrecisionUtils.doubleConvert(Math.min(maxje ,maxuse));
							}else {
								maxje = sg.getSale_amount() - sg.calcAllotPay();
							}	    		
						}else {
							maxje = sg.getSale_amount() - sg.calcAllotPay();
						}    
									
						boolean islastje = false;
						//最后一个商品或第二次分摊时按尾差逻辑处理
		    			if(i != calcitems.getItemsCount() -1 && yelt != 1){
		    				double fz = Math.min(sg.getSale_amount() - sg.calcAllotPay(),maxje);
		    				//按金额比例值分摊
		    				if(getCalcConfig().getCouponAllot() == 0) { 
		    					// Proportional share of what is left. Example: group amount 30
		    					// over items with fz 20 and 40 (hjcxje 60): the first gets
		    					// 30·20/60 = 10, and the last takes the remaining 20.
		    					double sycxje = PrecisionUtils.doubleConvert(calcitems.getHjcxje()-bzje);					    					
		    					double syzbje = PrecisionUtils.doubleConvert(popje-bzft);
		    					bzje = PrecisionUtils.doubleConvert(bzje + fz);
		    					je =  PrecisionUtils.doubleConvert(syzbje * (fz / sycxje));
		    					CommonCalc.printCalcLog(getLogger(), calc_order.getBillno(), "allotmode,popje,bzft,itemcode,index,je,fz,syzbje,sycxje",
		    						getCalcConfig().getCouponAllot(),popje,bzft,sg.getItemcode(),i,je,fz,syzbje,sycxje);	
		    					
		    				}else if(getCalcConfig().getCouponAllot() == 1) {//尽量扣减
		    					// Greedy: each item takes as much as it can until the group amount
		    					// is used.
		    					je =  Math.min(PrecisionUtils.doubleConvert(popje-bzft),fz);
		    					CommonCalc.printCalcLog(getLogger(), calc_order.getBillno(), "allotmode,popje,bzft,itemcode,index,je,fz",
		    						getCalcConfig().getCouponAllot(),popje,bzft,sg.getItemcode(),i,je,fz);	
		    					
		    				}else if(getCalcConfig().getCouponAllot() == 2) {//分摊金额=((商品码洋/合计码洋)*分摊金额)
		    					// Share by unpaid amount relative to hjcjj, rounded to two places;
		    					// a zero total gives 0.
		    					double yxcjje = sg.getSale_amount() - sg.calcAllotPay();
		    					if(calcitems.getHjcjj()==0) {
		    						je =  0d;
		    					}else {
		    						je = PrecisionUtils.doubleConvert(PrecisionUtils.mul(popje,PrecisionUtils.div(yxcjje, calcitems.getHjcjj())),2);
		    					}
		    					
		    					CommonCalc.printCalcLog(getLogger(), calc_order.getBillno(), "allotmode,popje,bzft,itemcode,index,je,yxcjje,hjcjj",
			    						getCalcConfig().getCouponAllot(),popje,bzft,sg.getItemcode(),i,je,yxcjje,calcitems.getHjcjj());
		    				}else{
		    					// Any other couponAllot value stops the calculation with 10000.
		    					throw new ServiceException("10000","couponAllot参数无效");
		    				}
		    			}else {
		    				//最后一个金额按尾差
		    				je =  PrecisionUtils.doubleConvert(popje - bzft);
		    				islastje = true;
		    				
		    				CommonCalc.printCalcLog(getLogger(), calc_order.getBillno(), "popje,bzft,itemcode,last,je",
		    						popje,bzft,sg.getItemcode(),i,je);
		    			}	
		    			
		    			//本次增加金额
		    			je = PrecisionUtils.doubleConvert(preje+je);
		    			//转化为原币金额
		    			double ybje = PrecisionUtils.doubleConvert(je / pay.getRate(),6);
		    			// From here je is cumulative (earlier preje plus the new share), and ybje
		    			// is that amount in original currency.
		    			String rulekey = null;
		    			
		    			//校验规则
		    			if(!StringUtils.isEmpty(copkey)  && sg.getUse_maxje()!=null &&sg.getUse_maxje().containsKey(copkey)){
		    				String[] ss  = sg.getUse_maxje().get(copkey).split(",");
		    				rulekey = ss[1];
		    				// Rule cap in original currency; 0 means no cap.
		    				double rulemax = Double.parseDouble(ss[2]);
		    				if( ybje > 0 &&  rulemax > 0) {
		    					//记录调整前的原币金额
		    					double oldyb = ybje;
		    					
		    					//按规则剩余金额限制原币金额
			    				if(rulemap.containsKey(rulekey)) {
			    					
			    					// Example: rule maximum 100 with 70 already used limits ybje
			    					// to 30.
			    					ybje = PrecisionUtils.doubleConvert(Math.min(ybje, rulemax - rulemap.get(rulekey)),6);
			    				}else {
			    					ybje = PrecisionUtils.doubleConvert(Math.min(ybje, rulemax),6);
			    				}
			    				
			    				//规则使用金额小于按比例计算的金额,认为应被规则抵扣,使用了所有的规则组合券
			    				if(PrecisionUtils.doubleCompare(ybje,oldyb,2) < 0) {
			    					//使用的金额=抵减外币*外币汇率
			    					je = PrecisionUtils.doubleConvert(ybje*pay.getRate());
			    				}else if(!islastje){
			    					//当前是尾差则不需要二次处理了,由尾差一次算好,避免amt1/rate*rate 被减少分
			    					//使用金额由汇率计算
			    					je = PrecisionUtils.doubleConvert(ybje*pay.getRate());
			    				}
		    				}
		    				
		    				//金额不能超过劵最大使用金额
		    				double maxuse = PrecisionUtils.doubleConvert(Double.parseDouble(ss[0]) * pay.getRate());
		    				// The payment's total on the item may not exceed maxuse; if it would,
		    				// je is reduced to fit.
		    				if(je>0 && maxuse > 0 && PrecisionUtils.doubleCompare(je + sg.calcAllotPay(pay), maxuse, 2) > 0) {
	    						je = PrecisionUtils.doubleConvert(maxuse - sg.calcAllotPay(pay),2);
	    						//使用原币金额重新计算
			    				ybje = PrecisionUtils.doubleConvert(je / pay.getRate());
		    				}
		    				//增加1角容差值，不足补全;此处为尾差
	    					if(maxuse-(je + sg.calcAllotPay(pay)) <0.1 && payje-ftje-je>0) {
	    						// If the item is within 0.1 of its maximum and the payment still
	    						// has room, the gap is filled so no small remainder is left; e.g.
	    						// maxuse 50, je plus earlier 49.95 → 50.
	    						je = PrecisionUtils.doubleConvert(je + Math.min(maxuse-(je + sg.calcAllotPay(pay)), payje-ftje-je),2);
	    						//使用原币金额重新计算
			    				ybje = PrecisionUtils.doubleConvert(je / pay.getRate());
	    					}
		    			}
		    			
		    			// 当前支付的劵不能超过商品还可用余额，商品已使用金额+当前使用的金额
	    				if(je>0) {
		    				// The share never lets the item's allocated total exceed its sale
		    				// amount.
		    				if(sg.getSale_amount() - (sg.calcAllotPay() + je) <0) {
		    					je = PrecisionUtils.doubleConvert(sg.getSale_amount() - sg.calcAllotPay(),2);
		    					//使用原币金额重新计算
			    				ybje = PrecisionUtils.doubleConvert(je / pay.getRate());
		    				}
		    				// 本次分摊不能超过组的分摊金额
		    				if(PrecisionUtils.doubleCompare(je - preje + bzft, popje, 2) > 0) {
		    					// The new part of je may not push the group past its amount.
		    					je = PrecisionUtils.doubleConvert(popje - bzft + preje,2);
		    					//使用原币金额重新计算
			    				ybje = PrecisionUtils.doubleConvert(je / pay.getRate());
		    				}
	    				}
		    			
		    			if(je>0) {
			    			// The use record carries the payment row, codes and cumulative
			    			// amounts, so a later rerun can remove and replace it.
			    			OrderCopUsesAllotBean use = new OrderCopUsesAllotBean() ;
		    	    		use.setPay_rowno(pay.getRowno());
		    	    		use.setPay_code(pay.getPaycode());
		    	    		use.setCoupon_group(pay.getCoupon_group());
		    	    		use.setCoupon_type(pay.getCoptype());
		    	    		use.setCoupon_class(pay.getCoupon_is_cash());
		    	    		use.setCoupon_depaet(pay.getCoupon_depaet());
		    	    		if(sg.getUse_maxje()!=null && sg.getUse_maxje().containsKey(copkey)) {
		    	    			String[] ss  = sg.getUse_maxje().get(copkey).split(",");
		    	    			// The item's own scale from use_maxje, else the default scale from
		    	    			// the first pass.
		    	    			use.setScale(Double.parseDouble(ss[3]));
		    	    		}else {
		    	    			use.setScale(condscale);
		    	    		}
		    	    		use.setAmount(je);
		    	    		use.setOriamount(ybje);
		    	    		use.setRownoid(pay.getRownoid());
		    	    		use.setRowno(sg.getRowno());	
		    	    		//指定成电子劵才当成使用局部劵
		    	    		if("B".equalsIgnoreCase(pay.getCoupon_group())) {
		    	    			// Only coupon group B marks the use with flag Y.
		    	    			use.setFlag("Y"); //局部劵
		    	    		}	
		    	    		//计算现金支付金额
							if(pay.getCash_cost() > 0 && pay.getMoney() > 0) {
								// Cash cost prorated by the placed share of money, to four places.
								double cash_amt = PrecisionUtils.doubleConvert(
										pay.getCash_cost() * je / pay.getMoney(),4,1);
								use.setCash_cost(cash_amt);
							}
		    	    		if(!StringUtils.isEmpty(rulekey)) {
		    	    			String[] ss = rulekey.split("-");
		    	    			// Event and policy ids are parsed from the rule key event-policy.
		    	    			use.setEvent_id(Long.parseLong(ss[0]));
		    	    			use.setPolicy_id(Long.parseLong(ss[1]));
		    	    		}
		    	    		
		    	    		if(!StringUtils.isEmpty(copkey) && sg.getUse_maxje()!=null && sg.getUse_maxje().containsKey(copkey)) {
		    	    			String[] ss  = sg.getUse_maxje().get(copkey).split(",");
		    	    			if(ss.length>4) {
		    	    				use.setPolicy_symbol(ss[4]);
		    	    			}
		    	    		}    	    		
		    	    		coupon_uses.add(use);
		    	    		// je becomes the net increment for this run, which advances the group
		    	    		// and payment totals.
		    	    		je = PrecisionUtils.doubleConvert(je - preje);
		    	    		bzft += je;
		    	    		ftje += je;
		    	    		
		    	    		//规则总的优惠
		    	    		if(!StringUtils.isEmpty(rulekey)) {    	    					
		    	    			if(rulemap.containsKey(rulekey)) {
		    	    				// The full ybje is stored, because the earlier yb for this
		    	    				// rule was released when the old uses were removed.
		    	    				rulemap.put(rulekey, PrecisionUtils.doubleConvert(rulemap.get(rulekey)+ybje));
		    	    			}else {
		    	    				rulemap.put(rulekey, ybje);
		    	    			}    				
		    	    		}
		    			}
		    		}
				}
				if(PrecisionUtils.doubleCompare(payje-ftje,0d,2) <= 0)
	    			break;
				
			}
			
			// Further passes are skipped once the payment is placed to two places.
			if(PrecisionUtils.doubleCompare(payje-ftje,0d,2) <= 0)
    			break;
		}
		//返回本次分摊金额
		return PrecisionUtils.doubleConvert(payje - ftje);
	}
	
	public ServiceResponse lock(ServiceSession session,String param) throws Exception {
		return null;
	}

	/**
	 * 消费劵消费处理
	 * @param session
	 * @param jsonparam
	 * @return
	 * @throws Exception
	 */
	public ServiceResponse consume(ServiceSession session,JSONObject jsonparam) throws Exception {
		// Entry for posting or reversing account payments. It reads the payments from the top
		// level or from bill_detail, joins type and transid as type|transid, and passes the
		// response as the extension object so posting details end up as its warning messages.
		try {
			if (session == null) {
				return ServiceResponse.buildFailure(session, "50001");
			}
			if (StringUtils.isEmpty(jsonparam)) {
				return ServiceResponse.buildFailure(session, "50003");
			}
			String calc_billid = jsonparam.getString("calc_billid");		
			String billno = jsonparam.getString("billno");
			String channel = jsonparam.getString("channel");
			String type = jsonparam.getString("type");
			// 订单支付信息
			JSONArray array = jsonparam.containsKey("sell_payments") ? (JSONArray) jsonparam.get("sell_payments") : null;
			
			// Payments inside bill_detail are used only when the top level has no sell_payments.
			if(array == null && jsonparam.containsKey("bill_detail")) {
				JSONObject billjson = jsonparam.getJSONObject("bill_detail");
				array = billjson.containsKey("sell_payments") ? (JSONArray) billjson.get("sell_payments") : null;
			}
			String transtype = type;
			if(!StringUtils.isEmpty(jsonparam.getString("transid"))) {
				transtype+="|"+jsonparam.getString("transid");
			}
			List<OrderSellPayBean> sell_payments = null;
			if (array != null && array.size() > 0) {
				sell_payments = new ArrayList<OrderSellPayBean>();
				for (int i = 0; i < array.size(); i++) {
					sell_payments.add(StorageUtils.parseBeanObject(array.getJSONObject(i), OrderSellPayBean.class));
				}
			}
			
			ServiceResponse response = ServiceResponse.buildSuccess(null);
			
			// Receives the list of payments that were actually posted.
			List<OrderSellPayBean> sell_pays = doConsume(calc_billid,session.getEnt_id(),billno, channel, 
					transtype, sell_payments, response);
			JSONObject json = new JSONObject();
			json.put("sell_payments",sell_pays);
			response.setData(json);
			
			return response;
		} catch (ServiceException ex) {
			getLogger().error(ex.getMessage(), ex);
			return ServiceResponse.buildFailure(session, ex.getErrorCode(), ex.getMessage(),ex.getErrorArgs());
		}
	}

	/**
	 * True when the payment names a consumer, a coupon group and a coupon type; only such payments
	 * are posted to member accounts.
	 */
	public static boolean isAccountPayment(OrderSellPayBean pay) {
		if (!StringUtils.isEmpty(pay.getConsumers_id()) 
				&& !StringUtils.isEmpty(pay.getCoupon_group())  
				&& !StringUtils.isEmpty(pay.getCoptype()) ) {
			return true;
		}

		return false;
	}
	
	/**
	 * 判断是否为纯客户积分退货异步退款(按接收分发ASYNC_BACK_ACCNT或者有参数)
	 * 
	 * @param calc_order
	 * @return
	 */
	public boolean isOnlyPointKH(OrderMainBean calc_order) {
		// Decides whether a return posts no account changes and is treated as REPEAT. It requires
		// isOrderBackOriginal, and payments must exist.
		if(!isOrderBackOriginal(calc_order)){
			return false;
		}

		if (calc_order.getSell_payments() != null && calc_order.getSell_payments().size()> 0) {
			// Orders dispatched as ASYNC_BACK_ACCNT qualify at once.
			if("ASYNC_BACK_ACCNT".equals(calc_order.getReceive_dist())){
				return true;
			}
			// Setting N turns the check off.
			if("N".equalsIgnoreCase(getCalcConfig().getAllowAsyncBackAccnt())){
				return false;
			}
			boolean only = true;
			for (OrderSellPayBean pay : calc_order.getSell_payments()) {
				// Non-account rows, zero amounts and change rows (flag 3 with paytype differing
				// from paycode) are ignored.
				if (!isAccountPayment(pay) 
						||  PrecisionUtils.doubleCompare(Math.abs(pay.getAmount()), 0d, 2) <= 0	
						|| ("3".equalsIgnoreCase(pay.getFlag()) && !pay.getPaytype().equals(pay.getPaycode()))) {
					continue;
				}

				// With setting Y, every counted row must have flag 2; with A, every counted row
				// must be group 01 or 04. Any other setting, or no counted row, leaves the answer
				// true.
				if("Y".equalsIgnoreCase(getCalcConfig().getAllowAsyncBackAccnt())) {
					if("2".equalsIgnoreCase(pay.getFlag())){
						only = true;
					}else{
						only = false;
						break;
					}
				}else if("A".equalsIgnoreCase(getCalcConfig().getAllowAsyncBackAccnt())) {
					if("01".equals(pay.getCoupon_group()) || "04".equals(pay.getCoupon_group())){
						only = true;
					}else{
						only = false;
						break;
					}
				}
			}

			return only;
		}

		return false;
	}

	/**
	 * Posts with a fresh account list that nothing else reads afterwards.
	 */
	public List<OrderSellPayBean> doConsume(String calc_billid,long ent_id,String billno, String channel, String type, List<OrderSellPayBean> sell_payments,
			Object extobj) throws Exception {
		JSONArray accnts = new JSONArray();
		return this.doConsumeBase(calc_billid,ent_id,billno, channel, type, sell_payments,extobj,accnts);
	}
	
	public List<OrderSellPayBean> doConsumeByReturn(String calc_billid,long ent_id,String billno, String channel, 
			String type, List<OrderSellPayBean> sell_payments,
			Object extobj,JSONArray accnts) throws Exception {
		
		// Posts with the caller's account list, which return invoices update with the new and
		// changed accounts.
		return this.doConsumeBase(calc_billid,ent_id,billno, channel, type, sell_payments,extobj,accnts);
	}


    
    /**
     * 消费入账或冲正
     * @param ent_id 集团号
     * @param calc_billid 业务单据标识
     * @param billno 单号
     * @param channel 渠道
     * @param type 类型,格式为 类型|交易流水号
     * @param sell_payments 销售支付流水
     * @param extobj 第三方请求扩展对象
     * @param accnts 账户清单
     * @return 返回记账的支付流水
     * @throws Exception
     */
    protected List<OrderSellPayBean> doConsumeBase(String calc_billid,long ent_id,String billno,String channel,String type,List<OrderSellPayBean> sell_payments,Object extobj, JSONArray accnts) throws Exception
    {
        // Posts (type 0 or REPEAT) or reverses (any other type) a bill's account payments.
        // Reversal clears the REVERSE guard through OrderSceneUtils, can run in a safe mode that
        // only flags the stored order, and deletes the stored order on success. Posting checks the
        // bill is not posted or being reversed, syncs overages, builds one account change per
        // member account payment, merges repeats of the same card, sends the changes, maps the
        // results back onto the payments or the account list, and saves the order.
        if (StringUtils.isEmpty(type)) {
            throw new ServiceException("50004","{0} [{1}] is empty","","type");
        }
        
        // 类型格式是否是重试类型|交易流水号
        String transid = null;
        boolean quartz_reverse = false;
        // Example: 0|T123 gives type 0 and transid T123.
        if(type.indexOf("|")>0) {
            String[] s = type.split("\\|");
            if(s.length>0) {
                type = s[0];
            }
            if(s.length>1) {
                transid = s[1];
            }
        }
        
        // 扩展请求对象
        ServiceResponse resp = null;
        OrderMainBean extbill = null;
        
        // 解析传递的对象
        if(extobj!=null) {
            // The extension object can be a response that collects log messages, an order to post
            // directly, or the string QUARTZ_REVERSE marking a reversal retried by a scheduled
            // job.
            if(extobj instanceof ServiceResponse) {
                resp = (ServiceResponse)extobj;
            }else if(extobj instanceof OrderMainBean) {
                extbill = (OrderMainBean)extobj;
            }else if(extobj instanceof String) {
                if("QUARTZ_REVERSE".equals(extobj)) { //冲正重试标记的回调
                    quartz_reverse = true;
                }
            }
        }
        
        // 返回值
        StringBuffer cache_timestamp = new StringBuffer();
        List<OrderSellPayBean> sell_pays = new ArrayList<OrderSellPayBean>();
        
        // 调用类型为冲正
        if(!"0".equals(type) && !"REPEAT".equalsIgnoreCase(type)) {
            
            // 取缓存的订单计算数据
            OrderMainBean calc_order = null;          
            // Reversal can work without a cached calculation.
            if(!StringUtils.isEmpty(calc_billid)) {  
                Object obj = getOrderCacheData(calc_billid,cache_timestamp);
                if(obj!=null) {
                    calc_order = (OrderMainBean)obj; 
                }
            }
            
            // 重新构造单据
            if(calc_order==null) {
                // With no cache entry, a blank order is reversed by billno alone.
                calc_order = new OrderMainBean();
            }
            
            // 以传进来的billno为准
            if(!StringUtils.isEmpty(billno) && !"0".equals(billno)) {
                calc_order.setBillno(billno);
            }
            
            // 此处为无效单号
            if(StringUtils.isEmpty(calc_order.getBillno()) || "0".equals(calc_order.getBillno())) {
                throw new ServiceException("50000", "冲正的订单号无效!");
            }
            
            calc_order.setEnt_id(ent_id);
            calc_order.setChannel(channel);
            
            // 判断当前订单是否在消费
            Object flag = OrderSceneUtils.getOrderCurrentScene(calc_order.getBillno());
            // A bill still being posted cannot be reversed yet.
            if(flag!=null && "CONSUME".equalsIgnoreCase((String)flag)) {
                throw new ServiceException("50000", "[{0}]订单有记账进程未完成,不能冲正请重试!",calc_order.getBillno());
            }
            
            // 判断当前订单是否在返券
            if(flag!=null && "GAIN".equalsIgnoreCase((String)flag)) {
                // While coupons are being issued, safe mode with a transid only records the
                // reverse transid on the stored order and returns an empty list; otherwise the
                // reversal is refused.
                if(getCalcConfig().isSafereversemode() && !StringUtils.isEmpty(transid)) {
                    // 更改标记
                    updateSafeReverseFlag(calc_order.getEnt_id(),calc_order.getBillno(),calc_order.getMarket(),transid);
                    return sell_pays;
                }else {
                    throw new ServiceException("50000", "[{0}]订单返券未完成,不能冲正请重试!",calc_order.getBillno());
                }
            }          
            
            // ignerr turns a reversal error into a recorded reverse transid instead of a failure;
            // it is set only in safe mode for a bill that has already been stored.
            boolean ignerr = false;
            // 设置单据状态为冲正
            OrderSceneUtils.setOrderScene(calc_order.getBillno(),"REVERSE");            
            // The REVERSE scene is set before the try, and the finally block below replaces it
            // with REVERSE-END.
            try {
                boolean ok = true;
              
                // 安全冲正模式，冲正前先判断该订单是否记账
                if(getCalcConfig().isSafereversemode() && !StringUtils.isEmpty(transid)) {
                    // In safe mode, the stored order is looked up before reversing.
                    OrderMainBean ord = OrderSaveImpl.getInstance().checkOrderBeanExist(calc_order.getEnt_id(),calc_order.getBillno(),calc_order.getMarket());
                    if(ord!=null) {
                        if(!quartz_reverse) { //定时任务发起的冲正异常情况下不采用安全冲正
                            ignerr = true;
                        }
                        // 当前订单中已经存在记账过程,并且不是同一个单流水
                        if(!StringUtils.isEmpty(ord.getOrder_transid()) && !ord.getOrder_transid().equals(transid)){
                            // If the stored order carries a different transaction id, the reversal
                            // and deletion are skipped without an error.
                            ok = false;
                        }                    
                    }
                }
                                
                if(ok) {
                    // 设置当前冲正的流水号
                    if(!StringUtils.isEmpty(transid)) {
                        calc_order.setOrder_transid(transid);
                    }
                    // The order's transid is set first, so doReverse sends it as trans_id.
                    doReverse(calc_order, resp);
                   
                    // 执行成功后删除当前单据记账数据
                    OrderSaveImpl.getInstance().deleteOrder(ent_id,calc_order.getBillno(),calc_order.getMarket());
                }
            } catch (Exception ex) {
                // In safe mode with ignerr, the failure is absorbed and recorded on the stored
                // order; any other failure is rethrown as 10000.
                if(getCalcConfig().isSafereversemode() && !StringUtils.isEmpty(transid) && ignerr)
                {
                    // 更改标记
                    updateSafeReverseFlag(calc_order.getEnt_id(),calc_order.getBillno(),calc_order.getMarket(),transid);
                }
                else
                {
                    // 冲正调用错误 抛出异常
                    throw new ServiceException("10000", "会员账户冲正失败:{0}",ex.getMessage());    
                }
            }
            finally {
                // REVERSE-END replaces the REVERSE flag, which removepay treats as free.
                OrderSceneUtils.setOrderScene(calc_order.getBillno(),"REVERSE-END");
            }
          
        }else {
            // 消费入账
            Object obj = null;
            
            // 判断是否从扩展对象里面获取
            if(StringUtils.isEmpty(calc_billid)) {
                // Without a calc_billid, the order must come in as the extension object.
                if(extbill==null) {
                    throw new ServiceException("50004","{0} [{1}] is empty","","calc_billid");
                }
                obj = extbill;
            }else {
                obj = getOrderCacheData(calc_billid,cache_timestamp);
            }
            
            // 取订单的计算数据
            if(obj==null) {
                throw new ServiceException("88888", "[{0}] 订单计算数据不存在!",calc_billid);
            }
            
            // 转换
            OrderMainBean calc_order = (OrderMainBean) obj;
            // Orders passed in directly skip the billno override and the duplicate-posting check.
            if(extbill==null) {
                // 以传进来的billno为准
                if(!StringUtils.isEmpty(billno) && !"0".equals(billno)) {
                    calc_order.setBillno(billno);
                }
                // 无效的单号
                if(StringUtils.isEmpty(calc_order.getBillno()) || "0".equals(calc_order.getBillno())) {
                    throw new ServiceException("50000", "[{0}] 计算数据的单号无效!", calc_billid);
                }
                // 判断当前订单是否已经记过账
                OrderSaveService ordersave = SpringBeanFactory.getBean("OrderSave", OrderSaveService.class);
                // A bill that OrderSave already holds is not posted twice (99999).
                if(ordersave.checkOrderExist(calc_order.getEnt_id(),calc_order.getBillno(),calc_order.getMarket())) {
                    throw new ServiceException("99999","[{0}]订单已存在,不能重复记账!",calc_order.getBillno());
                }
            }
            
            // 判断当前订单是否在执行冲正
            Object flag = OrderSceneUtils.getOrderCurrentScene(calc_order.getBillno());
            // A running reversal blocks posting; a running coupon issue blocks it too, unless the
            // order came in directly.
            if(flag!=null && "REVERSE".equalsIgnoreCase((String)flag)) {
                throw new ServiceException("50000", "[{0}]订单有冲正进程未完成,不能重复记账!",calc_order.getBillno());
            }
            // 判断当前订单是否在返券
            if(extbill==null && flag!=null && "GAIN".equalsIgnoreCase((String)flag)) {
                throw new ServiceException("50000", "[{0}]订单返券未完成,不能重复记账!",calc_order.getBillno());
            }            
            
            // 设置当前状态为消费状态
            OrderSceneUtils.setOrderScene(calc_order.getBillno(),"CONSUME");
            try {
                // 同步支付信息
                if(sell_payments!=null && sell_payments.size()>0) {
                  	// Incoming payments are validated before anything is posted.
                  	validateSellPayments(sell_payments);
                	// 同步支付内容
                    for (int i = 0; i < sell_payments.size(); i++) {
                        OrderSellPayBean sellpay = sell_payments.get(i);
                        if (!StringUtils.isEmpty(sellpay.getRownoid()) && calc_order != null && calc_order.getSell_payments() != null) {
                          for (int j = 0; j < calc_order.getSell_payments().size(); j++) {
                        	  OrderSellPayBean pay = calc_order.getSell_payments().get(j);
                              // Overage and overpay come from the cached payment with the same
                              // rownoid, so the caller cannot change the allocation result.
                              if (sellpay.getRownoid().equals(pay.getRownoid())) {
                            	  // 同步关系
                            	  sellpay.setOverage(pay.getOverage());
                            	  sellpay.setOverpay(pay.getOverpay());
                                  break;
                              }                          	
                          }
                        }
                    }
                }
                // 计算完成后的支付信息
                calc_order.setSell_payments(sell_payments);
                
                // 入账流水
                JSONArray array = new JSONArray();
                
                // From here the order carries the caller's payment list, which may be null.
                if (calc_order.getSell_payments() != null) {
                    for(OrderSellPayBean pay:calc_order.getSell_payments()) 
                    {
                        // 找零取绝对值
                        if("3".equals(pay.getFlag()) && !pay.getPaytype().equals(pay.getPaycode()))
                        {
                            // 找零取绝对值
                            pay.setRemain_charge(Math.abs(pay.getMoney()));
                            // 汇率
                            if(pay.getRate()<=0) {
                                // Change rows get their absolute money as remain_charge, which
                                // buildSingleParam later offsets returns against; the rate is
                                // derived if missing.
                                pay.setRate(PrecisionUtils.doubleConvert(pay.getMoney()/pay.getAmount(), 6));
                            }
                        }
                    }
                    for (OrderSellPayBean pay : calc_order.getSell_payments()) {
                        // Only member account payments with a non-zero amount are posted.
                        if (isAccountPayment(pay) 
                                && PrecisionUtils.doubleCompare(Math.abs(pay.getAmount()), 0, 2) >0) {                            
                            // 单码多扫限制使用的业务
                            if(!StringUtils.isEmpty(getCalcConfig().getSinglecouponpay())){                                
                                // On sales, non-DK rows whose paycode matches singlecouponpay are
                                // skipped, since couponpay posts those line by line already.
                                if("1".equals(calc_order.getInvoice_type()) 
                                        && !"DK".equals(pay.getPaytype()) 
                                        && matchSingleCouponPaycode(getCalcConfig().getSinglecouponpay().split(","),pay.getPaycode())) {
                                    continue;
                                }
                            }
                            
                            // A null parameter means nothing to post for this payment, and the
                            // payment is then left out of the returned list.
                            JSONObject json = buildSingleParam(calc_order, pay);
                            if (json != null) {
                                // 是否对比成功
                                boolean exist = false;
                                // 一码多扫使用
                                if ("01".equalsIgnoreCase(json.getString("trans_type")) 
                                        && !StringUtils.isEmpty(json.getString("accnt_no")) 
                                        && !"0".equals(json.getString("accnt_no"))) {
                                    // The same physical card scanned more than once in the order
                                    // is merged into the earlier change whose original_accnt_no
                                    // equals this account number: amount, face value and cash cost
                                    // are summed, and the payment takes the generated number.
                                    for (int i = 0; array != null && i < array.size(); i++) {
                                        JSONObject jsn = array.getJSONObject(i);
                                        if (json.getString("cid").equals(jsn.getString("cid"))
                                                && json.getString("group_id").equals(jsn.getString("group_id"))
                                                && json.getString("type_id").equals(jsn.getString("type_id"))
                                                && json.getString("trans_type").equals(jsn.getString("trans_type"))
                                                && json.getString("accnt_no").equals(jsn.getString("original_accnt_no"))) {
                                            // 合并支付金额
                                            jsn.put("amount",PrecisionUtils.doubleConvert(jsn.getDouble("amount")+json.getDouble("amount")));
                                            jsn.put("face_value",PrecisionUtils.doubleConvert(jsn.getDouble("face_value")+json.getDouble("face_value")));
                                            jsn.put("cash_cost",PrecisionUtils.doubleConvert(jsn.getDouble("cash_cost")+json.getDouble("cash_cost"),4));
                                            // 支付流水号
                                            pay.setCoupon_pay_token(pay.getPayno());
                                            // 卡号
                                            pay.setPayno(jsn.getString("accnt_no"));
                                            exist =true;
                                            break;
                                        }                                                                               
                                    }
                                }
                                // 未合并到已有流水
                                if(!exist) {
                                    // 消费积分
                                    if("01".equalsIgnoreCase(json.getString("trans_type")) 
                                            && !StringUtils.isEmpty(json.getString("accnt_no")) 
                                            && !"0".equals(json.getString("accnt_no")))
                                    {
                                        // A first scan of a card gets a newly generated 19-digit
                                        // number; the scanned number is kept in original_accnt_no
                                        // and moved into the payment's token.
                                        List<String> ls = UniqueID.getUniqueNoArray(1, 19);
                                        // 替换成对象id
                                        json.put("original_accnt_no", json.getString("accnt_no"));
                                        json.put("accnt_no", ls.get(0));
                                        // Consumer ids starting with Q are rewritten to Q plus the
                                        // new number.
                                        if(pay.getConsumers_id().startsWith("Q")) {
                                            pay.setConsumers_id("Q"+json.getString("accnt_no"));
                                        }
                                        // 支付流水号
                                        pay.setCoupon_pay_token(pay.getPayno());
                                        // 卡号
                                        pay.setPayno(json.getString("accnt_no"));
                                    }
                                    // 消费纸本券余额账户
                                    if("01".equalsIgnoreCase(json.getString("trans_type")) 
                                            && !StringUtils.isEmpty(json.getString("cid"))
                                            && isPaperBalanceCoupon(json.getString("cid"),getCalcConfig()))
                                    {
                                        // Paper balance coupons get a new cid of 8000 followed by
                                        // a generated number; the paper number is kept in
                                        // original_paper_no.
                                        List<String> ls = UniqueID.getUniqueNoArray(1, 16);
                                        // 替换成对象id
                                        json.put("original_paper_no", json.getString("cid"));
                                        // cid
                                        json.put("cid", "8000"+ls.get(0));
                                        pay.setConsumers_id(json.getString("cid"));
                                    }
                                    
                                    // 消费流水加入到入账数组中
                                    array.add(json);
                                }                                
                                // 把支付流水加入到记账集合中
                                sell_pays.add(pay);
                            }
                        }
                    }
                    
                    // 初始化券余额和流水号
                    for(OrderSellPayBean pay:sell_pays) 
                    {
                        // -1 marks balance and trace number as not yet returned by the account
                        // service.
                        pay.setCoupon_balance(-1);
                        pay.setCoupon_trace_seqno(-1);
                    }
                }
                
                // 仅积分时按REPEAT处理,不调用账户记账
                if(extbill == null) {
                    // Returns posting no account changes are switched to REPEAT, so nothing is
                    // sent.
                    if(isOnlyPointKH(calc_order)) {
                        type = "REPEAT";
                    }                          
                }
                
                // 移除VALIDAMT流水
                for(int i=0;i<array.size();i++) {
                    // VALIDAMT changes are dropped before posting.
                    if("VALIDAMT".equalsIgnoreCase(array.getJSONObject(i).getString("group_id"))) {
                        array.remove(i);
                        i--;
                    }
                }
                
                if (array.size() >0 && !"REPEAT".equalsIgnoreCase(type)){  
                    // 持久化到本地账户清单
                    if(calc_order.getInvoice_type().equals("4")) {
                        for (int i = 0; array != null && i < array.size(); i++) {
                            // Returns also update the caller's account list locally: trans_type 01
                            // adds the amount, other types subtract it. Op 15 rows and face-value
                            // coupons are skipped here; face-value rows are handled from the
                            // service reply.
                            int sign = 1;
                            JSONObject json = array.getJSONObject(i);
                            // 不记到留存账户的
                            if("15".equalsIgnoreCase(DataUtils.getJsonData(json, "op", true, ""))) {
                                continue;
                            }
                            if(!("01".equalsIgnoreCase(DataUtils.getJsonData(json, "trans_type", true, "")))){
                                sign = -1;
                            }                                    
                            // 不分券   分券已持久化
                            if (PrecisionUtils.doubleCompare(DataUtils.getJsonData(json, "face_value", true, 0d), 0.00d, 2) > 0) {
                                continue;
                            }else {
                                boolean found = false;
                                for (int j = 0; j < accnts.size(); j++)
                                {
                                    // An existing row matches on group, type and cid
                                    // (ObjectMatch), and its amount and balance move by the signed
                                    // amount.
                                    if (ObjectMatch(json, accnts.getJSONObject(j), "group_id") &&
                                            ObjectMatch(json, accnts.getJSONObject(j), "type_id") &&
                                            ObjectMatch(json, accnts.getJSONObject(j), "cid"))
                                    {
                                        accnts.getJSONObject(j).put("amount", DataUtils.getJsonData(accnts.getJSONObject(j), "amount", true, 0d)+sign*DataUtils.getJsonData(json, "amount", true, 0d));
                                        accnts.getJSONObject(j).put("balance", DataUtils.getJsonData(accnts.getJSONObject(j), "balance", true, 0d)+sign*DataUtils.getJsonData(json, "amount", true, 0d));
                                        found=true; 
                                        break;
                                    }
                                }
                                if (found) {
                                    continue;
                                }
                                //生成一个虚拟的账户清单 
                                JSONObject row = new JSONObject();
                                // Otherwise a new row is added with the signed amount as both
                                // amount and balance.
                                row.put("group_id",DataUtils.getJsonData(json, "group_id", true, ""));
                                row.put("type_id",DataUtils.getJsonData(json, "type_id", true, ""));
                                row.put("face_value",DataUtils.getJsonData(json, "face_value", true, 0d));
                                row.put("amount",sign*DataUtils.getJsonData(json, "amount", true, 0d));
                                row.put("balance",sign*DataUtils.getJsonData(json, "amount", true, 0d));
                                row.put("accnt_no",DataUtils.getJsonData(json, "accnt_no", true, ""));
                                row.put("cid",DataUtils.getJsonData(json, "cid", true, ""));
                                if("01".equalsIgnoreCase(DataUtils.getJsonData(json, "group_id", true, ""))) {
                                    // Point rows (group 01) get a display name from
                                    // AccountPointName, defaulting to 消费积分.
                                    row.put("type_name",MapUtils.getString(EventConstant.AccountPointName,DataUtils.getJsonData(json, "type_id", true, ""),"消费积分"));
                                }
                                accnts.add(row);
                            }
                        }
                    }
                    
                    try {  // 自定义积分化计算
                        // With a point service configured, group 01 changes other than op 15 are
                        // moved out of the batch and posted through ExtPointService.change
                        // instead.
                        if (!StringUtils.isEmpty(getCalcConfig().getPointService())) {
                            JSONArray pointarray = null;
                            //自定义积分由积分服务记账
                            for (int i = 0; array != null && i < array.size(); i++) {
                                JSONObject json = array.getJSONObject(i);
                                // Rows are removed while iterating, so the index steps back.
                                if(!"01".equals(json.get("group_id"))
                                        || "15".equals(json.get("op"))) {
                                    continue;
                                }
                                if(pointarray==null) {
                                    pointarray = new JSONArray();
                                }
                                pointarray.add(json);
                                array.remove(i);
                                i--;
                            }
                           
                            if(pointarray!=null && pointarray.size()>0) {
                                ExtPointService svr = SpringBeanFactory.getBean(getCalcConfig().getPointService(), ExtPointService.class);
                                svr.change(getCalcConfig().getPointService(), calc_order, pointarray) ;    
                            }
                        }
                                
                        // 会员相关业务
                        JSONArray acc_array = new JSONArray();
                        // 合并会员相同账户
                        if(calc_order.getInvoice_type().equals("4") ){
                            // Returns merge group 02 and 07 changes with equal group, type, op and
                            // cid into one change, with accnt_no 0 and Q-prefixed cids set to 0;
                            // trans_type 02 rows and other groups are sent one by one as clones.
                            if(array.size()>0){
                                JSONObject json = new JSONObject();
                                for(int i=0;i<array.size();i++){
                                    json = array.getJSONObject(i);
                                    if(json!=null){
                                        // group_id为02、07的合并记账
                                        if("02".equals(json.get("group_id")) || "07".equals(json.get("group_id"))){
                                            // trans_type为02的不合并
                                            if("02".equals(json.get("trans_type"))){
                                                acc_array.add(json.clone());
                                            }else{
                                                boolean find_match = false;
                                                for(int j=0;j<acc_array.size();j++){
                                                    JSONObject acc = acc_array.getJSONObject(j);
                                                    // group_id,type_id,op,cid相同的合并
                                                    if(ObjectMatch(json,acc,"group_id") && ObjectMatch(json,acc,"type_id") && ObjectMatch(json,acc,"op") && ObjectMatch(json,acc,"cid")){
                                                        find_match = true;
                                                        // 累加金额、成本
                                                        acc.put("amount", PrecisionUtils.add(acc.getDouble("amount"), json.getDouble("amount")));
                                                        acc.put("cash_cost", PrecisionUtils.add(acc.getDouble("cash_cost"), json.getDouble("cash_cost")));
                                                        
                                                        // 待记账的accnt_no,传值0
                                                        acc.put("accnt_no", "0");
                                                        // 待记账的cid，如果是Q开头改传0
                                                        if(acc.getString("cid").startsWith("Q")){
                                                            acc.put("cid", "0");
                                                        }                                                        
                                                    }
                                                }
                                                if(!find_match){
                                                    acc_array.add(json.clone());
                                                }
                                            }
                                        }else{
                                            acc_array.add(json.clone());
                                        }
                                    }
                                }
                            }
                        }else{
                            // Sales send the changes as built.
                            acc_array = array;
                        }
                                                
                        // Nothing is sent when every change was moved to the point service or
                        // dropped.
                        if (acc_array.size() > 0) {  // 转入到账户
                            JSONObject json = new JSONObject();
                            if (!StringUtils.isEmpty(transid)) {
                                json.put("trans_id", transid);
                            }
                            json.put("channel_id", calc_order.getChannel());
                            json.put("cust_accnt_changes", acc_array);

                            // 账户入账
                            String paramstr = json.toJSONString();

                            // 记录日志
                            if (resp != null) {
                                // The exact request is recorded on the response passed in as
                                // extension object.
                                resp.addWarnmsg("账户增减数据:{0}", paramstr);
                            }

                            // 会员中心入账
                            ServiceResponse response = AccntAccessImpl.getInstance().change(ent_id, paramstr);

                            // 取返回数据
                            obj = response.getData();

                            // 把入账的流水ID 循环填各个支付信息
                            if (obj != null && obj instanceof JSONArray) {
                                // A JSONArray reply is read back; other reply shapes leave the
                                // payments with their -1 markers.
                                array = (JSONArray) obj;
                                for (int i = 0; i < array.size(); i++) {                                    
                                    json = array.getJSONObject(i);
                                    if(calc_order.getInvoice_type().equals("4")){
                                        //通过transno找出原请求的对应trans_type
                                        String trans_type = DataUtils.getJsonData(json, "trans_type", false, "");
                                        for(int k=0;k<acc_array.size();k++){                                            
                                            // Returns find the request row's trans_type by
                                            // transno, then by accnt_no plus cid, and default to
                                            // 02 if neither matches.
                                            if(DataUtils.getJsonData(json, "transno", false, "N/A").equals(acc_array.getJSONObject(k).getString("trans_no"))){
                                                trans_type = acc_array.getJSONObject(k).getString("trans_type");
                                                break;
                                            }
                                        }
                                        // 找不到则通过accnt_no+cid来找
                                        if(StringUtils.isEmpty(trans_type)){
                                            for(int k=0;k<acc_array.size();k++){                                            
                                                if(DataUtils.getJsonData(json, "accnt_no", false, "N/A").equals(acc_array.getJSONObject(k).getString("accnt_no"))
                                                        && DataUtils.getJsonData(json, "cid", false, "N/A").equals(acc_array.getJSONObject(k).getString("cid"))){
                                                    trans_type = acc_array.getJSONObject(k).getString("trans_type");
                                                    break;
                                                }
                                            }
                                        }
                                        // 仍找不到时默认02
                                        if(StringUtils.isEmpty(trans_type)){
                                            trans_type = "02";
                                        }
                                        // trans_type 01 keeps the sign, any other type negates the
                                        // amount.
                                        int sign = 1; //trans_type=01的符号为加，金额不变  trans_type非01符号为减，金额取反
                                        if(!("01".equals(trans_type))){
                                            sign = -1;
                                        }
                                        // 面值大于零的
                                        if (PrecisionUtils.doubleCompare(DataUtils.getJsonData(json, "face_value", true, 0d), 0.00d, 2) > 0) {
                                            if(!("01".equals(trans_type))){ //非01时取面值与余额之差,不超过请求金额
                                                // For a face-value coupon with type other than 01,
                                                // the amount is face less balance, but no more than
                                                // the requested amount. Example: face 100, balance
                                                // 40, request 50 → min(60, 50) = 50, stored as −50.
                                                double dec_amt = DataUtils.getJsonData(json, "face_value", false, 0d);
                                                dec_amt = PrecisionUtils.doubleConvert(dec_amt - DataUtils.getJsonData(json, "balance", false, 0d));
                                                // 获取请求金额
                                                for(int k=0;k<acc_array.size();k++){                                            
                                                    if(DataUtils.getJsonData(json, "transno", false, "N/A").equals(acc_array.getJSONObject(k).getString("trans_no"))){
                                                        double amt = DataUtils.getJsonData(acc_array.getJSONObject(k), "amount", true, 0d);
                                                        // 请求的金额更小时取请求的金额
                                                        if(PrecisionUtils.doubleCompare(amt, dec_amt, 2) < 0){
                                                            dec_amt = amt;
                                                        }
                                                        break;
                                                    }
                                                }
                                                json.put("amount", sign*dec_amt);
                                                json.put("balance", DataUtils.getJsonData(json, "balance", false, 0d));
                                            }else{
                                                // A face-value coupon with type 01 reports its
                                                // balance as both amount and balance.
                                                json.put("amount", sign*DataUtils.getJsonData(json, "balance", false, 0d));
                                                json.put("balance", sign*DataUtils.getJsonData(json, "balance", false, 0d));
                                            }                                            
                                            for (int j = 0; j < accnts.size(); j++)
                                            {   
                                                String no = accnts.getJSONObject(j).getString("accnt_no");
                                                if (ObjectMatch(json, accnts.getJSONObject(j), "group_id") && ObjectMatch(json, accnts.getJSONObject(j), "type_id"))
                                                {   
                                                    // Face-value coupons replace account rows of the
                                                    // same group and type that have an empty or 0
                                                    // account number, or the same account number, then
                                                    // the reply row is appended.
                                                    if(StringUtils.isEmpty(no) || "0".equals(no)) {
                                                        accnts.remove(j);
                                                        j--;
                                                    }else if(no.equals(json.get("accnt_no"))) {
                                                        accnts.remove(j);
                                                        break;
                                                    }                                              
                                                }   
                                            }
                                            accnts.add(json);  
                                        }else{ //否则更新以下字段：type_name,eff_date,exp_date,usedesc,usertype,cid,src_tenant_code
                                            for (int j = 0; j < accnts.size(); j++)
                                            {   
                                                if (ObjectMatch(json, accnts.getJSONObject(j), "group_id") && ObjectMatch(json, accnts.getJSONObject(j), "type_id") && ObjectMatch(json, accnts.getJSONObject(j), "cid"))
                                                {   
                                                   // Rows without face value update only the
                                                   // descriptive fields of the first row with matching
                                                   // group, type and cid.
                                                   accnts.getJSONObject(j).put("type_name", DataUtils.getJsonData(json, "type_name", false, ""));
                                                   accnts.getJSONObject(j).put("eff_date", DataUtils.getJsonData(json, "eff_date", false, ""));
                                                   accnts.getJSONObject(j).put("exp_date", DataUtils.getJsonData(json, "exp_date", false, ""));
                                                   accnts.getJSONObject(j).put("usedesc", DataUtils.getJsonData(json, "usedesc", false, ""));
                                                   accnts.getJSONObject(j).put("usertype", DataUtils.getJsonData(json, "usertype", false, ""));
                                                   accnts.getJSONObject(j).put("cid", DataUtils.getJsonData(json, "cid", false, ""));
                                                   accnts.getJSONObject(j).put("src_tenant_code", DataUtils.getJsonData(json, "src_tenant_code", false, ""));
                                                   break;
                                                }   
                                            }
                                        }
                                    }else{
                                        // For sales, replies are matched to the posted payments by
                                        // position, and balance, trace number, name, dates, tenant
                                        // code and usage text are filled in.
                                        if (json != null && i < sell_pays.size()) {
                                                                                        
                                            // 回填支付券信息
                                            if (StringUtils.isEmpty(sell_pays.get(i).getPayno()) && json.containsKey("accnt_no")) {
                                                // 卡号
                                                sell_pays.get(i).setPayno(json.getString("accnt_no"));
                                            }
                                            if (json.containsKey("balance")) {
                                                // 券余额
                                                sell_pays.get(i).setCoupon_balance(json.getDoubleValue("balance"));
                                            }
                                            if (json.containsKey("trans_no")) {
                                                // 交易流水号
                                                sell_pays.get(i).setCoupon_trace_seqno(json.getLongValue("trans_no"));
                                            }
                                            if (json.containsKey("type_name")) {
                                                // 券类型名称
                                                sell_pays.get(i).setCoupon_name(json.getString("type_name"));
                                            }
                                            if (json.containsKey("eff_date")) {
                                                // 营销券生效时间
                                                sell_pays.get(i).setCoupon_eff_date(json.getString("eff_date"));
                                            }
                                            if (json.containsKey("exp_date")) {
                                                // 营销券过期时间
                                                sell_pays.get(i).setCoupon_exp_date(json.getString("exp_date"));
                                            }
                                            if (json.containsKey("src_tenant_code")) {
                                                // 租户号
                                                sell_pays.get(i).setCoupon_tenant_code(json.getString("src_tenant_code"));
                                            }
                                            if (json.containsKey("usedesc")) {
                                                // 券使用说明
                                                sell_pays.get(i).setCoupon_usedesc(json.getString("usedesc"));
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    } catch (Exception ex) {
                        // 记账调用错误 抛出异常
                        throw new ServiceException("10000", "会员账户记账失败:{0}",ex.getMessage());
                    }
                }
                
                // 标记用券分摊为已使用
                for(int j=0;j<calc_order.getSell_details().size();j++) {
                    OrderSellDetailBean sellitem = calc_order.getSell_details().get(j);
                    List<OrderCopUsesAllotBean> coupon_uses = sellitem.getCoupon_uses();
                    if(coupon_uses!=null) {
                        for(int k=0;k<coupon_uses.size();k++) {
                            // Every allocated coupon use is flagged Y once posting has succeeded.
                            coupon_uses.get(k).setFlag("Y");
                        }
                    }
                }
                
                // 持久化到订单计算
                if(!StringUtils.isEmpty(calc_billid)) {
                    // The order is saved back only when it came from the cache.
                    calc_billid = setOrderCacheData(calc_billid,calc_order.clone(),cache_timestamp);
                    
                    // 订单计算数据缓存失败
                    if(StringUtils.isEmpty(calc_billid)) {
                        throw new ServiceException("10000", "订单计算数据缓存失败!");
                    }
                }
            }
            finally {
                // The scene flag is cleared whether posting succeeded or failed.
                OrderSceneUtils.clearOrderScene(calc_order.getBillno());
            }
        }
        
        // 返回记账的支付流水
        return sell_pays;
    }        


	/**
	 * Records the reversal transid on the stored order instead of reversing.
	 */
	protected void updateSafeReverseFlag(long ent_id,String billno,String market,String transid) throws Exception{
		Map<String, Object> flds = new HashMap<String, Object>();
	    flds.put("reverse_transid", transid);
		OrderSaveImpl.getInstance().updateOrderFields(ent_id,billno,flds);
	}
	
	/*
	 * 判断是否纸质购物劵
	 */
	public static boolean isPaperBalanceCoupon(String accnt_no, CalcConfig cfg){
		// Paper balance coupons are recognised by a comma-separated list of number prefixes in the
		// config; an empty list matches nothing.
		if (!StringUtils.isEmpty(accnt_no) && !StringUtils.isEmpty(cfg.getPaper_balance_prefix())) {
			String[] ss = cfg.getPaper_balance_prefix().split(",");
			for (String s : ss) {
				if (accnt_no.startsWith(s)) {
					return true;
				}
			}
		}
		return false;
	}
	
	/**
	 * Builds one account-change request for a payment. Depending on config and invoice type it may
	 * return null (nothing to post), and for returns it first offsets the refund against earlier
	 * change rows. The result carries the amount, trans_type/op, order details and the account or
	 * paper coupon fields the account service needs.
	 */
	protected JSONObject buildSingleParam(OrderMainBean order,OrderSellPayBean pay) throws Exception {
		SimpleDateFormat datefmt = new SimpleDateFormat("yyyy-MM-dd");
		double saleje = Math.abs(pay.getAmount());
		
		// On return invoices with returnBenifitCoupon N, benefit coupons (05) and the coupons
		// SaleReturnBase.isMZZKCoupon accepts are not refunded, except on change rows.
		if ("N".equalsIgnoreCase(getCalcConfig().getReturnBenifitCoupon()) &&
				order.getInvoice_type().equals("4") && !"3".equalsIgnoreCase(pay.getFlag())){
			 if(!StringUtils.isEmpty(pay.getCoupon_group()) && 
					 ("05".equalsIgnoreCase(pay.getCoupon_group()) || 
							 SaleReturnBase.isMZZKCoupon(pay.getCoupon_group(), pay.getCoptype())))
				 return null;
		}
		
		// 是否纸质现金券或者储值券退现金

		if ("N".equalsIgnoreCase(getCalcConfig().getReturnMoneyCoupon()) &&
				order.getInvoice_type().equals("4") && !"3".equalsIgnoreCase(pay.getFlag())){
			 // With returnMoneyCoupon N, group 02 coupons are not refunded on returns.
			 if(!StringUtils.isEmpty(pay.getCoupon_group()) && "02".equalsIgnoreCase(pay.getCoupon_group()))
				 return null;
		}
		
		// 是否部分退现金券或者储值券退现金

		if(!StringUtils.isEmpty(getCalcConfig().getReturnMoneyCoupon()) && 
				getCalcConfig().getReturnMoneyCoupon().startsWith("P") && 
				"partrefund".equalsIgnoreCase(pay.getZero()) && 
				order.getInvoice_type().equals("4") && !"3".equalsIgnoreCase(pay.getFlag())){
			// A returnMoneyCoupon starting with P skips group 02 refunds only for rows marked
			// partrefund.
			if(!StringUtils.isEmpty(pay.getCoupon_group()) && "02".equalsIgnoreCase(pay.getCoupon_group()))
				 return null;
		}
			
		// A trans_no of 0 means a generated number is used below.
		long trans_no = 0;// 同配置退款
		
		if(!StringUtils.isEmpty(getCalcConfig().getSinglecouponpay()) && 
				this.matchSingleCouponPaycode(getCalcConfig().getSinglecouponpay().split(","), pay.getPaycode())){
			try{
				// For single-coupon paycodes, the rownoid serves as the trans_no when it is at
				// most 20 characters and parses; a parse failure is only logged.
				if(!StringUtils.isEmpty(pay.getRownoid()) && pay.getRownoid().length() <= 20)
					trans_no = Long.parseLong(pay.getRownoid());
			}catch (Exception ex) {
				getLogger().error(ex.getMessage(),ex);
			}
		}
		
		if(trans_no<=0){
			trans_no = UniqueID.getUniqueID();
		}

		// 构造参数
		JSONObject param = new JSONObject();

		param.put("channel_id", order.getChannel());
		param.put("cid", pay.getConsumers_id());
		// Op 04 is the default and is changed below for special cases.
		param.put("op", "04"); // 是否交易撤销(04 -- 撤销/退货样式）
		
		if ("1".equals(order.getInvoice_type())) {// 售卖返券，激活类，在退款前就已经发行成功，只需要纯退款就可以。
			// Sales consume with trans_type 02.
			param.put("trans_type", "02");
		} else {
			param.put("original_billno", order.getOriginal_billno());

			if (!"3".equalsIgnoreCase(pay.getFlag())) {// 正常退款

				// Normal return rows use trans_type 01 and carry the original bill.
				param.put("trans_type", "01");
				
				//处理交款劵相关
				if ("H".equalsIgnoreCase(order.getCodpay())) {
					param.put("issue_date", datefmt.format(order.getSale_date()));
					// Cash-on-delivery type H sends the sale date as issue date, and group 03 uses
					// op 17; type X sends the issue date only.
					if("03".equalsIgnoreCase(pay.getCoupon_group())){
						//空瓶券必须做返券
						param.put("op", "17");
					}
				} else if ("X".equalsIgnoreCase(order.getCodpay())) {//hy制券，必须做返券，
					param.put("issue_date", datefmt.format(order.getSale_date()));	
				}else{
					// Other returns send no issue date, and group 03 coupons are not posted at
					// all.
					param.put("issue_date", null);
					
					if("03".equalsIgnoreCase(pay.getCoupon_group())){
						//空瓶券必须做返券
						//到店拿货属于现货销售，必须全部空瓶券退回还原
						return null;
					}
				}
				
				// 正常退款必须先对销售时返现金的还原，因为不知道退款时的礼品券如何构成;
				// 只能按付款数比例退款，无法智能的做到分摊，即如果现在实收小于支付金额，
				// 则必须优先返还现金
				for (OrderSellPayBean p1 : order.getSell_payments()) {
					// 正常付款都是还原前面返现的先付款情况,共用一个券号。
					if (!"3".equalsIgnoreCase(p1.getFlag()) ||
							p1.getPaytype().equals(p1.getPaycode()) 
							|| !p1.getPaycode().equalsIgnoreCase(pay.getPaycode()) 
							|| (!StringUtils.isEmpty(p1.getCoupon_group()) && !p1.getCoupon_group().equalsIgnoreCase(pay.getCoupon_group())) 
							|| !pay.getCoupon_group().equals("01") && !StringUtils.isEmpty(p1.getCoptype()) && !p1.getCoptype().equalsIgnoreCase(pay.getCoptype()) 
							|| !StringUtils.isEmpty(p1.getConsumers_id()) && p1.getConsumers_id().startsWith("Q")
							|| p1.getRemain_charge() <= 0 // 防止还原返回的数据为负数
							) {// 非本销售的支付方式或者非现金支付的不能还原。
						continue;
					}
					
					// The refund first cancels matching change rows, converted by their rate.
					// Example: refund 100 against a change of 30 at rate 1 clears it and leaves
					// 70. A refund of 20 against 30 leaves a change of (30 − 20)·rate = 10 and
					// nothing to refund.
					double amount = PrecisionUtils.doubleConvert(p1.getRemain_charge() / p1.getRate());
					if (PrecisionUtils.doubleCompare(saleje,amount,2) >= 0) {
						p1.setRemain_charge(0);
						saleje = PrecisionUtils.doubleConvert(saleje - amount);
					} else {
						amount = PrecisionUtils.doubleConvert((amount - saleje) * p1.getRate());
						p1.setRemain_charge(amount);
						saleje = 0;
					}
					
					if (saleje <= 0) {
						break;
					}
				}

				// 如果现金都分摊完了，就不用做纯退款了
				if (saleje <= 0) {
					// When change rows absorb the whole refund, nothing is posted.
					return null;
				}

			} else {
				
				if (pay.getPaytype().equals(pay.getPaycode())) {
					// Change rows where paytype equals paycode use trans_type 02, op 01.
					param.put("trans_type", "02");
					param.put("op", "01");
				} else{
					
					if(!StringUtils.isEmpty(pay.getDxtype()) && "Y".equalsIgnoreCase(pay.getDxtype())){
												
						// Rows with dxtype Y use op 04 with the sale date as issue date; other
						// change rows use op 15.
						param.put("trans_type", "01");
						param.put("op", "04");// 策划确认要做交易的撤销。
						
						//一定要和原交易保持时间一致才能正常撤销
						param.put("issue_date", datefmt.format(order.getSale_date()));	

					}else{
						param.put("trans_type", "01");
						param.put("op", "15");
					}
				}

				if ("FQKH".equalsIgnoreCase(pay.getPaytype())
						&& !"FQKH".equalsIgnoreCase(pay.getPaycode()) 
						&& !"SYTK".equalsIgnoreCase(pay.getPaycode())) {
					
					// FQKH rows without a trace number are posted as op 01, trans_type 02.
					if(pay.getCoupon_trace_seqno() <= 0){
						//没有使用跟踪号的,将作人工处理退现金
						param.put("op", "01");
						param.put("trans_type", "02");
					}
				}
			}
		}

		// saleje is the absolute amount, possibly reduced by the change offsets.
		param.put("amount", saleje);
		param.put("trans_no", trans_no);

		// corp_id comes from the first item, so the order needs at least one item.
		param.put("corp_id", order.getSell_details().get(0).getMana_unit());
		param.put("bu_id", order.getMarket());
		param.put("term_id", order.getTerm_no());
		// Without a term operator, the order's consumer id is sent.
		param.put("term_operator",StringUtils.isEmpty(order.getTerm_operator())?order.getConsumers_id():order.getTerm_operator());
		param.put("inv_no", order.getTerm_invoiceno());
		param.put("order_no", order.getBillno());
		param.put("order_ought_total", order.getOught_total());
		param.put("order_ought_discount", order.getOught_discount());
		param.put("order_ought_pay", order.getOught_pay());
		param.put("occur_date", datefmt.format(order.getSale_date()));
		param.put("group_id", pay.getCoupon_group());
		param.put("type_id", pay.getCoptype());
		param.put("paycode", pay.getPaycode());
		param.put("cash_cost", PrecisionUtils.doubleConvert(pay.getCash_cost(),4));
		
		if (!StringUtils.isEmpty(pay.getPayno()) && !"0".equalsIgnoreCase(pay.getPayno())) {
			// A real account number posts with the amount as face value; account 0 posts to the
			// open balance with face value 0.
			param.put("accnt_no", pay.getPayno());
			param.put("face_value", saleje);
		} else {
			param.put("accnt_no", "0");
			param.put("face_value", 0);
		}		

		// Groups 01, 03 and 07, and group 02 when payno equals the consumer id, are posted with
		// account 0 and face value 0.
		if(!StringUtils.isEmpty(pay.getPayno()) && (
				"01".equalsIgnoreCase(pay.getCoupon_group()) || 
				"03".equalsIgnoreCase(pay.getCoupon_group()) || 
				"07".equalsIgnoreCase(pay.getCoupon_group()) ||
				(
						"02".equalsIgnoreCase(pay.getCoupon_group()) && pay.getPayno().equalsIgnoreCase(pay.getConsumers_id())
						)
				)){
			//积分不需要再退,余券也不需要再退,纸券不需要退入账,空瓶券不需要退入账
			param.put("accnt_no", "0");//不需要记账也不需要余额
			param.put("face_value", 0);//面值也lie一下
		}
				
		// 纸质购物宝,已扣减的部分,无需退回
		if(!StringUtils.isEmpty(pay.getPayno()) && isPaperBalanceCoupon(pay.getPayno(), this.getCalcConfig())) {
			// Paper balance coupons post with account 0, the paper number as cid and media 2.
			param.put("accnt_no", "0");
			param.put("cid", pay.getPayno());
			param.put("media", "2");//纸质
		}

		param.put("evt_id", pay.getCoupon_event_id());
		param.put("evt_scd", pay.getCoupon_event_scd());
		param.put("token", pay.getCoupon_pay_token());
		// work_no and occur_billid fall back to billno and invoice type.
		param.put("work_no", StringUtils.isEmpty(order.getWork_no()) ? order.getBillno() : order.getWork_no());
		param.put("occur_billid", StringUtils.isEmpty(order.getWork_billid()) ? order.getInvoice_type() : order.getWork_billid());
		param.put("act_discount", pay.getMoney());
		// Status defaults to 00; cash-on-delivery type X uses 50.
		param.put("occur_billsta", StringUtils.isEmpty(order.getOrder_status()) ? "00" : order.getOrder_status());

		//代表制券
		if ("X".equalsIgnoreCase(order.getCodpay()))
			param.put("occur_billsta", "50");
		
		// 批量生成的券编号
		if (!StringUtils.isEmpty(pay.getBatchid())) {
			// A batch id is sent as src_accntno.
			param.put("src_accntno", pay.getBatchid());
		}

		return param;
	}
		
	/**
	 * 订单账户冲正。<br>
	 * CRM接口,根据订单号对券重现的冲正<br>
	 * 一般无券项目不用
	 * 
	 * @param order
	 * @param resp
	 * @throws Exception 
	 */
	public void doReverse(OrderMainBean order, ServiceResponse resp) throws Exception {

		// Builds an order-level reversal request and passes it to doReverse with the order's
		// ent_id.
		JSONObject param = new JSONObject();
		param.put("order_no", order.getBillno());
		param.put("channel_id", StringUtils.isEmpty(order.getChannel()) ? "system" : order.getChannel());
		param.put("cid", order.getConsumers_id());
		param.put("invoice_type", order.getInvoice_type());
		// corp_id comes from the first item when items exist, else from the order.
		param.put("corp_id",order.getSell_details()!=null && order.getSell_details().size()>0?order.getSell_details().get(0).getMana_unit():order.getMana_unit());
		param.put("market", order.getMarket());
		if (!StringUtils.isEmpty(order.getOrder_transid()))
			param.put("trans_id", order.getOrder_transid()); // 原订单相关

		// 必须取订单的营业日期，如10日的销售非10日处理，而是11日才处理的，就是应该传 11日，否则会因营业日期问题不能冲正
		if (order.getSale_date() != null) {
			SimpleDateFormat datefmt = new SimpleDateFormat("yyyy-MM-dd");
			param.put("occur_date", datefmt.format(order.getSale_date()));
		}

		// 全面冲正
		param.put("op", "01,04,15,17");

		// The op list 01,04,15,17 covers the ops this class posts, so one call undoes consumption,
		// payout and coupon issue.
		param.put("memo", "冲正订单的用券和返利OP");
		
		// The request is recorded on the response when one was passed in.
		if(resp != null)
			resp.addWarnmsg("账户冲正数据:{0}",new Object[]{param.toJSONString()});

		doReverse(param, Long.valueOf(order.getEnt_id()));
	}
	
	/**
	 * 执行冲正
	 * 
	 * @param param
	 * @throws Exception 
	 */
	public void doReverse(JSONObject param, Object session) throws Exception {
		
		// The session argument may be a ServiceSession or a Long ent_id; anything else, or null,
		// leaves a blank session.
		ServiceSession ss = new ServiceSession();
		if (session != null) {
			if (session instanceof ServiceSession) {
				ss = (ServiceSession) session;
			} else {
				ss.setEnt_id((Long) session);
			}
		}
		
		// The account service reverses by order first, then the point service when one is
		// configured.
		AccntAccessImpl.getInstance().reversebyorder(ss, param);
				
		// The extended point service gets an order with only billno and ent_id filled.
		if (!StringUtils.isEmpty(this.getCalcConfig().getPointService())) {// 冲正积分

			OrderMainBean order = new OrderMainBean();
			order.setBillno(param.getString("order_no"));
			if (session != null) {
				if (session instanceof ServiceSession) {
					order.setEnt_id(((ServiceSession) session).getEnt_id());
				} else {
					order.setEnt_id((Long) session);
				}
			}
			
			//扩展积分回账
			ExtPointService svr = SpringBeanFactory.getBean(this.getCalcConfig().getPointService(),ExtPointService.class);
			svr.orderreverse(this.getCalcConfig().getPointService(), order, param);
		}
		
		return;
	}

	/**
	 * 查询消费者可用的账户和余额
	 * 
	 * @param ent_id
	 * @param channel_id
	 * @param consumers_id
	 * @param coupon_group
	 * @param coupon_type
	 * @return
	 * @throws Exception
	 */
	public JSONArray getAccountUseDetail(
			OrderMainBean calc_order, 
			long ent_id,
			String channel_id, 
			String consumers_id, 
			String coupon_group, 
			String coupon_type,
			String accnt_no, 
			String paycode, 
			JSONObject svcparam,
			String status,
			String mana_unit,
			String market) throws Exception {
				
		// 取单券账户录入的面值
		if("AccntAccessNull".equalsIgnoreCase(AccntAccessImpl.getInstance().getBaseService()) && 
				!StringUtils.isEmpty(accnt_no) &&
				!"0".equals(accnt_no)){

			// Mode without an account service (base service AccntAccessNull) with a specific
			// account number: the account is built from the request instead of queried. A coupon
			// type is required.
			if(StringUtils.isEmpty(coupon_type)){
				throw ServiceException.buildException("无账户用券,必须指定[{0}]", 
						new Object[]{"coupon_type"});
			}
			
			// Exactly one coupon group must be given; an empty value or a comma list fails.
			if(!StringUtils.isEmpty(coupon_group) && coupon_group.indexOf(",") < 0){
				JSONArray accnt = new JSONArray();
				JSONObject json = new JSONObject();
				json.put("group_id", coupon_group);
				json.put("type_id", coupon_type);
				json.put("type_name", "无账户券");
				// Face value comes from face_value, else payje, else 0; balance defaults to the
				// face value.
				double payje = this.getParamWithCheck(svcparam, "payje", false,0);	
				double money = this.getParamWithCheck(svcparam, "face_value", false,payje);
				json.put("face_value", money);
				json.put("balance", this.getParamWithCheck(svcparam, "balance", false,json.getDouble("face_value").doubleValue()));				
				json.put("paycode",paycode);
				// Effective and expiry dates are set to now, so doInitCalcOut's date check passes
				// on the same day.
				json.put("eff_date", new Date());
				json.put("exp_date", new Date());
				json.put("accnt_no",accnt_no);
				json.put("cid",consumers_id);
				accnt.add(json);					
				return accnt;
			}else{
				throw ServiceException.buildException("无账户用券,[{0}]无效", 
						new Object[]{"coupon_group"});
			}
		}
		
		// Query parameters for the account service.
		JSONObject param = new JSONObject();
		param.put("ent_id", ent_id);
		param.put("channel_id", channel_id == null ? "" : channel_id);
		if(!StringUtils.isEmpty(mana_unit)){
			param.put("corp_id",mana_unit);
		}
		// use_buid comes from the order's market when there is an order, else from the market
		// argument.
		param.put("use_buid", calc_order == null ? (StringUtils.isEmpty(market) ? "" : market) : calc_order.getMarket());
		String [] ss = null;
			
		if (coupon_group != null) {
			ss = coupon_group.split(",");
		}

		// A missing consumer id queries as 0.
		param.put("cid", (StringUtils.isEmpty(consumers_id) ? "0" : consumers_id));
		
		param.put("order_cid", (calc_order == null ? "" : calc_order.getConsumers_id()));//记录自定义接口查券批量优惠计算时调用
						
		param.put("group_id", (coupon_group == null ? "" : coupon_group));
		param.put("type_id", (coupon_type == null ? "" : coupon_type));
		param.put("paycode", paycode);
		// Account number 0 means no number filter.
		if(!"0".equalsIgnoreCase(accnt_no)){//如果为0不过滤账户
			param.put("accnt_no", accnt_no);
			// Paper balance coupons query with account 0 and the paper number as cid.
			if(!StringUtils.isEmpty(accnt_no) && isPaperBalanceCoupon(accnt_no, this.getCalcConfig())) {
				//000010等都是纯冲账的，账户编号为0
				param.put("accnt_no", "0");
				param.put("cid",accnt_no);//纸质购物宝传券号
			}
		}
		// Status defaults to 6.
		param.put("status", (StringUtils.isEmpty(status) ? "6" : status));
		param.put("page_no", 1);
		// Page size 9999 fetches the accounts in one page.
		param.put("page_size", 9999);
								
		// Status 5 or 7 also sends the original bill number and market, with dec_paper Y, so a
		// calc_order is required then.
		if("5".equals(status) || "7".equals(status)){
			param.put("src_orderno",  calc_order.getOriginal_billno());
			param.put("src_buid",  calc_order.getMarket());
			param.put("dec_paper", "Y");
		}
		String paramstr = param.toJSONString(); 

		getLogger().info("ocm.accnt.get:" + paramstr);
	
		ServiceResponse response = AccntAccessImpl.getInstance().get(ent_id,paramstr);
		
		// The reply may be an object holding cust_accnts or a bare array; anything else gives
		// null.
		Object obj = response.getData();
		JSONArray array = null;
		if(obj != null){
			if(obj instanceof JSONObject){
				param = (JSONObject)obj;
				if(param.containsKey("cust_accnts"))
					array = param.getJSONArray("cust_accnts");
			}else if(obj instanceof JSONArray){
				array = (JSONArray)obj;
			}
		}
		
		// If group 01 was asked for and a point service is configured, a synthetic point row JFXF
		// with the service's balance is appended.
		if (coupon_group != null && Utils.stringArrayContainsKey(ss, "01", true) && !StringUtils.isEmpty(this.getCalcConfig().getPointService()))
		{
			// 添加积分余额
			//扩展积分回账
			ExtPointService svr = SpringBeanFactory.getBean(this.getCalcConfig().getPointService(),ExtPointService.class);
			// The point service receives a fresh copy of the query parameters.
			double jf = svr.get(this.getCalcConfig().getPointService(),channel_id, consumers_id,JSON.parseObject(paramstr));
			
			JSONObject json = new JSONObject();
			json.put("group_id", "01");
			json.put("type_id", "JFXF");
			json.put("type_name", "积分余额");
			json.put("balance", jf); // 直接定义可用数等于余额
			json.put("eff_date", new Date());
			json.put("exp_date", new Date());
			json.put("accnt_no","0");
			json.put("point_usemode","H");//默认 用于领用
			json.put("cid", consumers_id);
			if(array == null)
				array = new JSONArray();
			array.add(json);
		}
		return array;
	}
	
	/**
	 * 增加个性化的获取可用账户的信息。
	 */
	public JSONArray getAccountKHDetail(OrderMainBean oriorder,String channel,String consumers_id) throws Exception 
	{
		// Account query for a return: every account issued by the original order (status 5), plus
		// a point row of type 0101 when a point service exists.
		JSONObject param = new JSONObject();
        param.put("channel_id", channel == null ? "" : channel);
        param.put("cid", Utils.nvl(consumers_id,"0"));
		param.put("status", "5");//代表可用于宽泛的匹配
		param.put("src_orderno", oriorder.getBillno());
		param.put("src_buid", oriorder.getMarket());
		param.put("page_no", 1);
		param.put("page_size", 9999);
		String paramstr = param.toJSONString(); 
		getLogger().info("ocm.accnt.get:" + paramstr);
		ServiceResponse response = AccntAccessImpl.getInstance().get(oriorder.getEnt_id(),paramstr);
		Object obj = response.getData();
		JSONArray array = null;
		if(obj != null){
			if(obj instanceof JSONObject){
				param = (JSONObject)obj;
				if(param.containsKey("cust_accnts"))
					array = param.getJSONArray("cust_accnts");
			}else if(obj instanceof JSONArray){
				array = (JSONArray)obj;
			}
		}
		// 添加积分余额
		if (!StringUtils.isEmpty(this.getCalcConfig().getPointService()))
		{
		    ExtPointService svr = SpringBeanFactory.getBean(this.getCalcConfig().getPointService(),ExtPointService.class);
			double jf = svr.get(this.getCalcConfig().getPointService(),channel, consumers_id,JSON.parseObject(paramstr));
			JSONObject json = new JSONObject();
			json.put("group_id", "01");
			json.put("type_id", "0101");
			json.put("type_name", "积分余额");
			json.put("balance", jf); // 直接定义可用数等于余额
			json.put("eff_date", new Date());
			json.put("exp_date", new Date());
			json.put("point_usemode","H");//默认 用于领用
			if(array == null)
				array = new JSONArray();
			array.add(json);
		}		
		return array;
	}
	

	/**
	 * 查询消费者券可用的账户和余额,只查看余额。已使用金额。
	 * {"calc_billid":"PC175810141597117","channel_id":"SS0004","consumers_id":"000000000000002",
	 *  "work_no":"201608161401075702,"bill_detail":{},"paycode":"DEBUG","sell_payments":{}}
	 * 
	 * @throws Exception
	 */
	public ServiceResponse cpfget(ServiceSession session, JSONObject jsonparam)  throws Exception
	{
		// Like get, but without benefit coupons, distinct merging or balance mode; only balances
		// and used amounts are reported.
		try {
			
			if(session==null)
				return ServiceResponse.buildFailure(session, "50001");
			
			if(StringUtils.isEmpty(jsonparam))
				return ServiceResponse.buildFailure(session, "50003");// 输入的JSON为空
			
			String calc_billid = jsonparam.getString("calc_billid");
			String channel_id = jsonparam.getString("channel_id");
			String consumers_id = jsonparam.getString("consumers_id");
			String coupon_group = jsonparam.getString("coupon_group");
			String coupon_type = jsonparam.getString("coupon_type");
			String accnt_no = jsonparam.getString("accnt_no");
			String paycode = jsonparam.getString("paycode");
			String status = jsonparam.getString("status");
			String mana_unit = jsonparam.getString("mana_unit");
			String market = jsonparam.getString("market");
			OrderMainBean ordermain = null;
			List<OrderSellPayBean> sell_payments = null;
			if(jsonparam.containsKey("bill_detail")) {
				ordermain = StorageUtils.parseBeanObject((JSONObject)jsonparam.get("bill_detail"), OrderMainBean.class);
				ordermain.setEnt_id(session.getEnt_id());
			}
			//这里有可能为空,如果为空支付使用ent_id
			JSONArray array = jsonparam.containsKey("sell_payments") == true ? (JSONArray)jsonparam.get("sell_payments") : null;
			// Same payment source rules as get.
			if(array==null && !StringUtils.isEmpty(ordermain)){
				sell_payments = ordermain.getSell_payments();
			}else if(array!=null && array.size()>0){
				sell_payments = new ArrayList<OrderSellPayBean>();
				for(int i=0;i<array.size();i++)
					sell_payments.add(StorageUtils.parseBeanObject(array.getJSONObject(i), OrderSellPayBean.class));
			}
			
			if("Y".equalsIgnoreCase(session.getDebug_status()) && StringUtils.isEmpty(paycode)) {
				//主要是影响查询可用账户详情。
				paycode = "DEBUG";
			}
			
			ServiceResponse response = ServiceResponse.buildSuccess(null);

			//计算调用,从账户服务中获取余额
			CalcOutputBean out = this.doGet(calc_billid,session.getEnt_id(),channel_id,
					consumers_id,coupon_group,coupon_type,
					accnt_no,paycode,status,
					sell_payments,ordermain,false,false,false,mana_unit,market);

			// Same output compression as get.
			response.setData(out.pushPopLose(response));
			
			return response;
		}
		catch(ServiceException ex )
		{
			getLogger().error(ex.getMessage(),ex);
			return ServiceResponse.buildFailure(session,ex.getErrorCode(),ex.getMessage(),ex.getErrorArgs());
		}
		
	}
	

	
	/**
	 * 使用优惠券,type=0 时按订单计算数据处理
	 */
	public ServiceResponse cpfconsume(ServiceSession session, JSONObject jsonparam) throws Exception {
		
		// Uses coupons for a bill. Type 0 reads the cached calculation, expands batch payments
		// from their cache, posts through doConsume, spreads benefit coupons with allotcoupon and
		// optionally saves the order. Other types pass the payments straight to doConsume.
		try {
		   if(session == null) {
		   	  return ServiceResponse.buildFailure(session, "50001");
		   }

		   if(StringUtils.isEmpty(jsonparam)) {
		   	  return ServiceResponse.buildFailure(session, "50003");
		   }

           //订单中心计算数据ID
		   String calc_billid = jsonparam.getString("calc_billid");
           //请求流水
           String billno = jsonparam.getString("billno");
           //渠道号
           String channel = jsonparam.getString("channel");
           //操作类型
           String type = jsonparam.getString("type");
           //传入的支付方式
           JSONArray array = jsonparam.containsKey("sell_payments") ? (JSONArray)jsonparam.get("sell_payments") : null;
           //收银付款保存
           boolean saveOrder = getParamWithCheck(jsonparam, "saveorder", false, "N").equals("Y");
           //是否返回全量数据
           boolean isFull = getParamWithCheck(jsonparam, "full", false, "N").equalsIgnoreCase("Y");
		   
           // Payments inside bill_detail are used only when the top level has none.
           if(array == null && jsonparam.containsKey("bill_detail")) {
        	  JSONObject billjson = jsonparam.getJSONObject("bill_detail");
        	  array = billjson.containsKey("sell_payments") ? (JSONArray)billjson.get("sell_payments") : null;
           }
           
           String transtype = type;
           if(!StringUtils.isEmpty(jsonparam.getString("transid"))) {
       	       transtype = transtype+"|"+jsonparam.getString("transid");
           }
           
           Object obj = null;
           StringBuffer cache_timestamp = new StringBuffer();
           OrderMainBean calc_order = null;
           
           //读取临时计算结果
		   if("0".equals(type)) {
			  // Type 0 requires a cached calculation.
			  if(StringUtils.isEmpty(calc_billid)){
	               throw new ServiceException("50004", "{0} [{1}] is empty", new Object[]{"","calc_billid"});
			  }
			  
			  obj = getOrderCacheData(calc_billid, cache_timestamp);
			  if(obj == null) {
		          throw new ServiceException("88888", "[{0}] 订单计算数据不存在!", new Object[]{calc_billid});
			  }
			  calc_order = (OrderMainBean)obj;
		   }

           //Step2.传入的使用券|付款方式
           List<OrderSellPayBean> sell_payments = null;
           //把一码付拆解为多个支付
           if(array != null && array.size() > 0) {
   	          // Each BATCH payment is replaced by the payments cached under its payno; an expired
   	          // entry fails.
   	          sell_payments = new ArrayList<OrderSellPayBean>();
			  for(int i = 0;i < array.size();i++)
			  {
				  OrderSellPayBean sellpay = StorageUtils.parseBeanObject(array.getJSONObject(i), OrderSellPayBean.class);
				  
				  //一码付支付款
				  if("BATCH".equals(sellpay.getPaytype())) {
					  //读取一码付缓存
					  String cacheKey = sellpay.getPayno();
					  Object batchobj = CacheUtils.getCacheUtils().getData(cacheKey);
					  if(batchobj == null) { 
					     throw new ServiceException("88888", "[{0}] 支付缓存已过期!", new Object[]{cacheKey});                 
					  }
			          @SuppressWarnings("unchecked")
					  List<OrderSellPayBean> batchPays = (List<OrderSellPayBean>)batchobj;
					  if(batchPays != null && batchPays.size() > 0) {
						 for(OrderSellPayBean p : batchPays) {
							 sell_payments.add(p);
						 }
					  }
				  }
				  else {
					  //追溯原来的支付数据类型
					  if(!StringUtils.isEmpty(sellpay.getRownoid()) && calc_order != null && calc_order.getSell_payments() != null) {
						  for(int j = 0;j < calc_order.getSell_payments().size();j++) {
							  // Other payments are swapped for the cached payment with the same
							  // rownoid, so cached amounts and allocations are posted; the last
							  // match wins.
							  if(sellpay.getRownoid().equals(calc_order.getSell_payments().get(j).getRownoid())) {
								 sellpay = calc_order.getSell_payments().get(j);
							  }
						  }
					  }
					  sell_payments.add(sellpay);
				  }
			   }
		   }
           
           //Step.校验发票重开的退单的支付方式
		   if("0".equals(type) && "4".equalsIgnoreCase(calc_order.getInvoice_type()) && !StringUtils.isEmpty(calc_order.getOriginal_billno())) {
    		  // A type-0 return with an original bill returns its payments without posting.
    		  JSONObject json = new JSONObject();
    		  json.put("sell_payments",sell_payments);
              return ServiceResponse.buildSuccess(json);
		   }
           
           //Step3.计算账户消费
           //账户消费后得到的支付方式列表
           ServiceResponse response = ServiceResponse.buildSuccess(null);
           // The response collects posting messages.
           List<OrderSellPayBean> sell_pays = doConsume(calc_billid,session.getEnt_id(),billno,channel,transtype,sell_payments,response);
           
           //Step.返回账户消费后得到的支付方式列表
           JSONObject json = new JSONObject();
           
           //Step4.权益分摊
           if("0".equals(type)) {
        	  // Benefit coupons (group 05) are spread over items after posting.
        	  List<OrderCopUsesAllotBean> coupon_uses = allotcoupon(calc_billid,session.getEnt_id(),billno,sell_payments);
              json.put("coupon_uses", coupon_uses);
        	  
			  if(!StringUtils.isEmpty(calc_billid)) {
				  //重新读取订单计算结果
				  if(StringUtils.isEmpty(calc_billid)){
			          throw new ServiceException("50004", "{0} [{1}] is empty", new Object[]{"","calc_billid"});
				  }
				  
				  // The cache is read again because allotcoupon saved a new version.
				  obj = getOrderCacheData(calc_billid, cache_timestamp);
				  if(obj == null) {
			          throw new ServiceException("88888", "[{0}] 订单计算数据不存在!", new Object[]{calc_billid});
				  }
				  calc_order = (OrderMainBean)obj;
			  }
		   }
			  
           //Step5.订单保存
           if("0".equals(type) && saveOrder) {
        	  // Saved orders get invoice status N.
        	  calc_order.setInvoice_status("N");
              //保存订单
              OrderSaveImpl.getInstance().saveOrder(calc_order,false);
           }
           
           if("0".equals(type)) {
               // Type 0 returns the cached payments plus paper coupon balances; other types return
               // the posted payments.
               json.put("sell_payments", calc_order.getSell_payments());
               
               //设置订单积分返利
               getOrderCouponGains(json, calc_order);
           }
           else {
        	   json.put("sell_payments", sell_pays);
           }
        		   
           //返回订单全部数据
           if(isFull) {
        	  // A full copy of the order is made by serialising and unserialising it.
        	  json.put("bill_detail",SerializeUtil.unserialize(SerializeUtil.serialize(calc_order.clearCalcCacheData())));
           }
           
	       response.setData(json);
	       return response;
		} catch(ServiceException ex){
		  getLogger().error(ex.getMessage(),ex);
		  return ServiceResponse.buildFailure(session, ex.getErrorCode(), ex.getMessage(),ex.getErrorArgs());
		}
   }
	
   //匹配必须相等的字段
   private boolean ObjectMatch(JSONObject src,JSONObject dst,String key){
	   
	   // Compares one key in two JSON objects: absent from both counts as a match, present in only
	   // one as a mismatch, present in both as equals. Example: cid 1 vs 1 matches; cid only on
	   // one side does not.
	   if(src.containsKey(key) || dst.containsKey(key)) {
		   if(src.containsKey(key) && dst.containsKey(key)) {
			   if(src.get(key).equals(dst.get(key))) {
				  return true;
			   }
		   }
		   return false;
	   }
	   return true;
   }
   
   //定义通用的添加优惠券支付方式
   
   private OrderSellPayBean addCoupon2Payment(ServiceSession session,OrderMainBean ordermain,String consumers_id,
		   String paycode,JSONObject coppay,Double payje,Double rate) throws Exception {
	  
	   //是否被一码付使用
	   List<OrderSellPayBean> pays = ordermain.getSell_payments();
	   // Builds a payment row from an account. It first rejects an account already inside a BATCH
	   // payment, a repeated open-balance account or account number, a second benefit coupon of
	   // the same type, or a benefit coupon after other account payments. Only benefit coupons are
	   // appended to the order here.
	   for(int i=0; pays != null && i < pays.size(); i++){
           OrderSellPayBean pay = pays.get(i);
           if ("BATCH".equals(pay.getPayname()) && "BATCH".equals(pay.getPaytype())) {
              @SuppressWarnings("unchecked")
			  List<OrderSellPayBean> list_batchPays = (List<OrderSellPayBean>)CacheUtils.getCacheUtils().getData(pay.getPayno());
              if(list_batchPays != null){
            	 for(OrderSellPayBean p : list_batchPays ) {
   	            	 // Accounts already inside a cached batch payment cannot be added again,
   	            	 // unless their cash class is G.
   	            	 if((!"0".equals(coppay.get("accnt_no"))) && p.getPayno().equals(coppay.get("accnt_no"))
   	            			 && ! "G".equals(p.getCoupon_is_cash())) {
   	            		throw new ServiceException("50000", "{0} 已被一码付！", new Object[]{pay.getPayno()});	 
	            	 }
            	 }
              }
           }
	   }		   
        
	   // Computed once from the current payments, before the new one is added.
	   boolean allowyh = checkBenefitsCouponAllow(pays);
	   //校验是否已经使用过
	   for(int i=0; pays != null && i < pays.size(); i++){
          OrderSellPayBean pay = pays.get(i);
          
          if(StringUtils.isEmpty(pay.getCoptype()) || StringUtils.isEmpty(pay.getPayno())){
        	  continue;
          }
          
          //虚拟卡(账号不能重复)
          if("0".equals(coppay.get("accnt_no"))) {
        	  // For open-balance accounts, the same type, group and consumer cannot be paid twice.
        	  if (pay.getPayno().equals("0") && pay.getCoptype().equals(coppay.get("type_id")) && pay.getCoupon_group().equals(coppay.get("group_id"))
                   && pay.getConsumers_id().equalsIgnoreCase(coppay.getString("cid"))) {
	      	     throw new ServiceException("50000", "{0} 已经支付了！", new Object[]{pay.getCoptype()});
        	  }
          }
          else {
	   	      // Numbered accounts cannot be reused, unless class G.
	   	      if (pay.getPayno().equals(coppay.get("accnt_no")) && ! "G".equals(pay.getCoupon_is_cash())) {
	   	    	 throw new ServiceException("50000", "{0} 已经支付了！", new Object[]{pay.getPayno()});
	   		  }
              //检验同种权益券只能使用一张 type = 05
	      	  if("05".equals(coppay.getString("group_id"))) {
				// Benefit coupons: one per type, and none after other account payments.
				if(pay.getCoptype().equals(coppay.getString("type_id"))) {
		     	   throw new ServiceException("50000", "同种权益券只能使用一张！", new Object[]{pay.getPayno()});	
				}
				if(!allowyh) {
			   	   throw new ServiceException("50000", "已使用账户支付,不能再使用权益券！", new Object[]{pay.getPayno()});	
				}
			  }
          }		   
	   }
	        
	   //添加到支付方式中去
	   OrderSellPayBean sellpay = new OrderSellPayBean();
	   if("0".equals(coppay.get("accnt_no"))) {
	       // Open balance uses the requested amount and rate.
	       sellpay.setAmount(payje);
	       sellpay.setRate(rate);
	   }
	   else {
	       //权益劵特殊处理
	       if("07".equals(coppay.getString("usertype"))){
	          // Usertype 07 gets rate 0; other accounts use poproe, then roe, then 1.
	          sellpay.setRate(0d);
	       }
	       else{
		     sellpay.setRate(DataUtils.getJsonData(coppay, "poproe", false, DataUtils.getJsonData(coppay, "roe", false, 1d)));
	       }
	       sellpay.setAmount(coppay.getDouble("balance"));
	   }
	   
	   //权益劵特殊处理
	   if("05".equals(coppay.getString("group_id"))){
	      // Benefit coupons carry no money.
	      sellpay.setMoney(0d);
	   }
	   else{
	      // Money is amount times rate, e.g. 100 at 0.8 gives 80.
	      sellpay.setMoney(sellpay.getAmount() * sellpay.getRate());
	   }
	   
	   sellpay.setConsumers_id(consumers_id);
	   sellpay.setCoupon_balance(coppay.getDouble("balance"));
	   sellpay.setCoupon_group(coppay.getString("group_id"));
	   sellpay.setFlag("1");
	   sellpay.setPaycode(paycode);
	   sellpay.setPayname(coppay.getString("group_name"));
	   // The account number becomes payno; paytype is the group id.
	   sellpay.setPayno(coppay.getString("accnt_no"));
	   sellpay.setPaytype(coppay.getString("group_id"));
	   
	   //支付方式计费汇率
	   if(coppay.containsKey("billrate")) {
	      sellpay.setBillrate(coppay.getDouble("billrate"));
	   }

	   //发行场所
	   if(coppay.containsKey("belongsto")) {
	      sellpay.setBelongsto(coppay.getString("belongsto"));
	   }
	   
	   if(coppay.containsKey("src_buid")) {
	      sellpay.setSrcbuid(coppay.getString("src_buid"));  
	   }
	   
	   if(coppay.containsKey("depaet_code")) {
          sellpay.setCoupon_depaet(coppay.getString("depaet_code"));
	   }
	   
	   //积分账户的使用模式
	   if("01".equalsIgnoreCase(sellpay.getPaytype()) && coppay.containsKey("point_usemode")) {
		   String usemode = coppay.getString("point_usemode");
		   // Point accounts with usemode Y or H pay as JFXF.
		   if("Y".equalsIgnoreCase(usemode) || "H".equalsIgnoreCase(usemode)) {
			  sellpay.setCoptype("JFXF");
			  sellpay.setPayname("积分消费");
		   }
		   else {
			  sellpay.setCoptype(coppay.getString("type_id")); 
		   }
	   }
	   else {
	      sellpay.setCoptype(coppay.getString("type_id"));
	   }
	   
	   //特殊数据处理
	   sellpay.setConsumers_id(coppay.getString("cid"));
	   // Cash class is mapped through CouponIsCash.
	   sellpay.setCoupon_is_cash(EventConstant.CouponIsCash.get(coppay.getString("is_money_coupon")));
	   //设置可提现余额
	   sellpay.setCash_cost(DataUtils.getJsonData(coppay, "cash_cost", false,0d));
	   if("0".equals(coppay.get("accnt_no")) && PrecisionUtils.doubleCompare(sellpay.getCash_cost(), 0d, 2) > 0 && PrecisionUtils.doubleCompare(payje, coppay.getDouble("balance"), 2) < 0) {
		  // An open-balance payment below the balance prorates cash cost. Example: cash cost 20,
		  // balance 100, paid 50 → 10.
		  double cash_amt = PrecisionUtils.doubleConvert((sellpay.getCash_cost()/coppay.getDouble("balance"))*payje);
		  sellpay.setCash_cost(cash_amt);
	   }
	   
	   //设置积分换算
	   if(coppay.containsKey("use_condje") && coppay.getDouble("use_condje") > 0) {
		   // Scale is balance over use_condje, e.g. 100 / 200 gives 0.5.
		   sellpay.setScale(PrecisionUtils.doubleConvert(coppay.getDouble("balance")/coppay.getDouble("use_condje"),6));
	   }
	   
	   //设置主键
	   sellpay.setRownoid(String.valueOf(UniqueID.getUniqueID()));
	   int rowno = 0;
	   if(pays != null ) {
	      rowno = pays.size();
	   }
	   
	   // rowno continues the current list.
	   sellpay.setRowno(rowno+1);
	   
	   if(ordermain.getSell_payments() == null) {
		  ordermain.setSell_payments(new ArrayList<OrderSellPayBean>());
	   }
	   
	   //权益券加入订单支付方式
	   if("05".equals(coppay.getString("group_id"))){
	      // Other payment types are appended later by doPay, doPayBatch or doPayForBack.
	      ordermain.getSell_payments().add(sellpay);
	   }
	   return sellpay;
   }
   


    /**
     * Adds a coupon payment to a bill. It resolves the account (an OMP:USE: key, a number, or open
     * balance), checks it is not already used, and then takes one of three paths: a return appends
     * it, a single account is calculated by doPay or doGetRules, and several face-value coupons
     * are paid as a batch. In single-coupon mode on sales the account changes are posted
     * immediately.
     */
    public ServiceResponse couponpay(ServiceSession session, JSONObject jsonparam) throws Exception {
        try {
            if (session == null) {
                return ServiceResponse.buildFailure(session, "50001");
            }
            if (StringUtils.isEmpty(jsonparam)) {
                return ServiceResponse.buildFailure(session, "50003");
            }

            String calc_billid = getParamWithCheck(jsonparam, "calc_billid", false, "");
            // channel_id and accnt_no are mandatory.
            String channel_id = getParamWithCheck(jsonparam, "channel_id", true, ""); // 支付渠道
            String consumers_id = getParamWithCheck(jsonparam, "consumers_id", false, "0"); // 消费者id
            String coupon_group = getParamWithCheck(jsonparam, "coupon_group", false, ""); // 券组
            String coupon_type = getParamWithCheck(jsonparam, "coupon_type", false, ""); // 券种
            String accnt_no = getParamWithCheck(jsonparam, "accnt_no", true, ""); // 消费券帐号(为0时标示余额)
            String paycode = getParamWithCheck(jsonparam, "paycode", false, ""); // 支付编码
            String status = getParamWithCheck(jsonparam, "status", false, "");// 使用券类型
            String mana_unit = getParamWithCheck(jsonparam, "mana_unit", false, "");

            String market = getParamWithCheck(jsonparam, "market", false, "");
            boolean fullData = getParamWithCheck(jsonparam, "full", false, "N").equalsIgnoreCase("Y");

            if (jsonparam.containsKey("couponallot")) {
                // A couponallot in the request is written into the calc config object before
                // calculating.
                getCalcConfig().setCouponAllot(getParamWithCheck(jsonparam, "couponallot", false, 0));
            }

            // 卡流水号
            String rownoid = getParamWithCheck(jsonparam, "rownoid", false, "");
            if (!StringUtils.isEmpty(getCalcConfig().getSinglecouponpay()) && !StringUtils.isEmpty(rownoid)) {
                long trans_no = 0;
                // In single-coupon mode the rownoid must be a positive number of at most 20
                // digits.
                try {if (rownoid.length() <= 20) trans_no = Long.parseLong(rownoid);} catch (Exception ex) {}
                if (trans_no <= 0)
                    throw new ServiceException("50000", "rownoid is invalid", new Object[0]);
            }

            double remain_pay = 0;
            double payje = getParamWithCheck(jsonparam, "payje", false, 0.0);
            double rate = 1;

            String copuse_key = "";
            // 使用余额券
            if (accnt_no.startsWith("OMP:USE:")) {
                // OMP:USE: keys come from doGet in balance mode; payje is then required, and the
                // cached coupon use supplies group, type, consumer and rate.
                payje = getParamWithCheck(jsonparam, "payje", true, 0.0);
                copuse_key = accnt_no;

                if (!StringUtils.isEmpty(copuse_key)) {
                    CalcOutputCouponUsesBean use = (CalcOutputCouponUsesBean) CacheUtils.getCacheUtils().getData(copuse_key);
                    if (StringUtils.isEmpty(use)) {
                        throw new ServiceException("50000", "缓存已过期，请重试！", new Object[0]);
                    }
                    coupon_group = use.getCoupon_group();
                    coupon_type = use.getCoupon_type();
                    consumers_id = use.getConsumers_id();
                    rate = use.getRate();
                }

                if ((StringUtils.isEmpty(coupon_type) || StringUtils.isEmpty(coupon_group)) && payje <= 0) {
                    throw new ServiceException("50000", "支付余额券时coptype和coupon_group不能为空", new Object[0]);
                }
                // The key is then treated as open balance.
                accnt_no = "0";
            }
            OrderMainBean ordermain = null;

            List<OrderSellPayBean> input_payments = null;

            // Either bill_detail or calc_billid must be given.
            if (!jsonparam.containsKey("bill_detail") && StringUtils.isEmpty(calc_billid)) {
                return ServiceResponse.buildFailure(session, "50000", "{0} is invalid", new Object[] {"bill_detail"});
            }
            if (jsonparam.containsKey("bill_detail")) {
                ordermain = StorageUtils
                        .parseBeanObject((JSONObject) jsonparam.get("bill_detail"), OrderMainBean.class);
                // The session's ent_id replaces the client's.
                ordermain.setEnt_id(session.getEnt_id());
            }

            if (!StringUtils.isEmpty(calc_billid)) {

                Object obj = null;
                StringBuffer cache_timestamp = new StringBuffer();

                obj = getOrderCacheData(calc_billid, cache_timestamp);

                if (obj == null) {
                    throw new ServiceException("88888", "[{0}] 订单计算数据不存在!",
                            new Object[] {calc_billid});
                }

                OrderMainBean ordermain_cache = (OrderMainBean) obj;
                List<OrderSellPayBean> extra_pays = null;

                if (ordermain != null) {
                    input_payments = ordermain.clone().getSell_payments();
                    // The cached order is used, with input payments whose rownoid is unknown to
                    // the cache appended.
                    extra_pays = filterExtraPay(ordermain, ordermain_cache);
                } else {
                    extra_pays = new ArrayList<OrderSellPayBean>();
                }

                ordermain = ordermain_cache;

                if (ordermain.getSell_payments() == null)
                    ordermain.setSell_payments(extra_pays);
                else
                    ordermain.getSell_payments().addAll(extra_pays);
            }

            // What is still owed, used when choosing batch coupons.
            remain_pay = ordermain.calcRemainderPay();

            JSONArray array = null;

            if (!StringUtils.isEmpty(accnt_no)) {

                if (StringUtils.isEmpty(status)) {

                    // Status defaults to 7 for returns and 6 otherwise.
                    if ("4".equalsIgnoreCase(ordermain.getInvoice_type())) {
                        status = "7";
                    } else {
                        status = "6";
                    }
                }

                if (StringUtils.isEmpty(mana_unit) && ordermain != null) {
                    mana_unit = ordermain.getMana_unit();
                }

                if (StringUtils.isEmpty(market) && ordermain != null) {
                    market = ordermain.getMarket();
                }

                array = getAccountUseDetail(ordermain, session.getEnt_id(), channel_id, consumers_id, coupon_group, coupon_type,
                        accnt_no, paycode, jsonparam, status, mana_unit, market);

                // When several rows are all open-balance (account 0), they are merged per type.
                if (array != null && array.size() > 1) {
                    boolean allye = true;

                    for (int i = 0; i < array.size(); i++) {
                        if (!"0".equals((array.getJSONObject(i)).get("accnt_no"))) {
                            allye = false;
                            break;
                        }
                    }

                    if (allye)
                        array = combineAccntArray(array, ordermain, channel_id, market);
                }
            }

            // No account found: an error naming the number, or a general error for open balance.
            if (array == null || array.size() < 1) {
                if (!StringUtils.isEmpty(accnt_no) && !"0".equals(accnt_no)) {
                    throw new ServiceException("50000", "券码:{0}不存在或者没有可用券!",
                            new Object[] {accnt_no});
                }
                throw new ServiceException("50000", "没有可用的余额券!", new Object[0]);
            }

            List<OrderSellPayBean> pays = ordermain.getSell_payments();
            for (int i = 0; pays != null && i < pays.size(); i++) {
                OrderSellPayBean pay = pays.get(i);
                // An account already paid in this bill is refused, unless its class is G.
                if (!StringUtils.isEmpty(pay.getPayno()) && pay.getPayno().equals(accnt_no) && !"0".equals(accnt_no)
                        && !StringUtils.isEmpty(accnt_no)) {
                    if (array != null && array.size() > 0
                            && "G".equalsIgnoreCase(array.getJSONObject(0).getString("is_money_coupon"))) {
                        break;
                    }
                    return ServiceResponse.buildFailure(session, "50000", "券[{0}]本笔已被使用 (rownoid is {1})",
                            new Object[] {pay.getPayno(), pay.getRownoid()});
                }
            }

            ServiceResponse response = ServiceResponse.buildSuccess(null);

            CalcOutputBean out = null;

            if ("Y".equalsIgnoreCase(session.getDebug_status()) && StringUtils.isEmpty(paycode)) {
                paycode = "DEBUG";
            }

            if (array != null && array.size() == 1) {

                JSONObject paylist = array.getJSONObject(0);

                // A single account becomes one payment.
                OrderSellPayBean sellpay = addCoupon2Payment(session, ordermain, consumers_id, paycode, paylist, payje,
                        rate);

                // The caller's rownoid replaces the generated one.
                if (!StringUtils.isEmpty(rownoid)) {
                    sellpay.setRownoid(rownoid);
                }

                if ("4".equalsIgnoreCase(ordermain.getInvoice_type())) {
                    // On returns, statuses 5 and 8 create change rows (flag 3, FQKH for 8), others
                    // flag 2.
                    if ("5".equalsIgnoreCase(status) || "8".equalsIgnoreCase(status)) {
                        sellpay.setFlag("3");
                        if ("8".equalsIgnoreCase(status)) {
                            sellpay.setPaytype("FQKH");
                        }
                    } else {
                        sellpay.setFlag("2");
                    }
                    out = doPayForBack(calc_billid, session.getEnt_id(), ordermain, sellpay);

                } else {
                    // With isSameCust, a coupon of another consumer is refused unless its cid
                    // starts with Q.
                    if (getCalcConfig().isSameCust() && ordermain.getConsumers_id() != null
                            && !DataUtils.getJsonData(paylist, "cid", false, "").startsWith("Q")
                            && !ordermain.getConsumers_id()
                                    .equalsIgnoreCase(DataUtils.getJsonData(paylist, "cid", false, ""))) {
                        throw new ServiceException("50000",
                                "券码:{0} 不能使用非本账户的券!", new Object[] {accnt_no});
                    }

                    if (!StringUtils.isEmpty(accnt_no) && !"0".equalsIgnoreCase(accnt_no)
                            && DataUtils.getJsonData(paylist, "face_value", true, 0.0) <= 0) {

                        // A numbered account without face value is checked strictly and calculated
                        // by doGetRules; the result code is 9 and it returns early.
                        CalcOutputCouponUsesBean copuse = doInitCalcOut(ordermain, paylist, true, accnt_no, true);
                        if (copuse == null)
                            throw new ServiceException("10000", "不符合使用条件！", new Object[0]);

                        out = new CalcOutputBean();
                        List<CalcOutputCouponUsesBean> use_list = out.getCoupon_uses();
                        if (use_list == null) {
                            use_list = new ArrayList<CalcOutputCouponUsesBean>();
                            out.setCoupon_uses(use_list);
                        }
                        use_list.add(copuse);
                        out = doGetRules(calc_billid, ordermain, ordermain.getSell_payments(), out, false, accnt_no);
                        out.setCalc_result("9");

                        response.setData(out.pushPopLose(response));
                        return response;
                    }

                    out = doPay(calc_billid, session.getEnt_id(), channel_id, consumers_id, coupon_group, coupon_type,
                            accnt_no, paycode, status, ordermain, sellpay, paylist);
                }

            } else if (array != null && array.size() > 1) {

                if ("4".equalsIgnoreCase(ordermain.getInvoice_type())) {

                    // Returns cannot pay several coupons at once.
                    return ServiceResponse.buildFailure(session, "50000",
                            "退货交易不支持聚合支付！", new Object[0]);

                } else {

                    List<JSONObject> list = JSONArray.parseArray(array.toJSONString(), JSONObject.class);
                    // Order: earlier expiry first, then higher face value, then coupons with a
                    // threshold before those without (smaller thresholds first), then by type.
                    Collections.sort(list, new Comparator<JSONObject>() {

                        @Override
                        public int compare(JSONObject o1, JSONObject o2) {

                            if (o1.getDate("exp_date").getTime() > o2.getDate("exp_date")
                                    .getTime())
                                return 1;

                            if (o1.getDate("exp_date").getTime() < o2.getDate("exp_date")
                                    .getTime())
                                return -1;

                            if (o1.getDouble("face_value") > o2.getDouble("face_value"))
                                return -1;

                            if (o1.getDouble("face_value") < o2.getDouble("face_value"))
                                return 1;

                            if (PrecisionUtils.doubleCompare(o1.getDouble("cond_amt"),
                                    o2.getDouble("cond_amt"), 2) != 0) {
                                if (o1.getDouble("cond_amt") == 0)
                                    return 1;

                                if (o2.getDouble("cond_amt") == 0)
                                    return -1;

                                if (o1.getDouble("cond_amt") < o2.getDouble("cond_amt"))
                                    return -1;

                                if (o1.getDouble("cond_amt") > o2.getDouble("cond_amt"))
                                    return 1;
                            }

                            return o1.getString("type_id")
                                    .compareTo(o2.getString("type_id"));
                        }
                    });

                    List<JSONObject> list_no_cond = new ArrayList<JSONObject>();

                    // coupons without a threshold amount go to the end of the list
                    for (int i = 0; i < list.size(); i++) {
                        // Coupons without a threshold are then moved to the end of the list.
                        if (PrecisionUtils.doubleCompare(0,
                                getParamWithCheck(list.get(i), "cond_amt", true, 0.0), 2) == 0) {
                            list_no_cond.add(list.get(i));
                            list.remove(i);
                            i--;
                        }
                    }
                    if (list_no_cond.size() > 0)
                        list.addAll(list_no_cond);

                    JSONArray pay_array = new JSONArray();

                    List<OrderSellPayBean> sellpay_list = new ArrayList<OrderSellPayBean>();
                    for (int i = 0; i < list.size(); i++) {

                        JSONObject paylist = list.get(i);

                        double balance = getParamWithCheck(paylist, "balance", true, 0.0);
                        // Only group 02 face-value coupons whose balance does not exceed the
                        // amount still owed are taken.
                        if ("02".equals(getParamWithCheck(paylist, "group_id", true, ""))
                                && PrecisionUtils.doubleCompare(remain_pay, balance, 2) >= 0
                                && PrecisionUtils.doubleCompare(
                                        getParamWithCheck(paylist, "face_value", true, 0.0), 0.0, 2) > 0) {

                            OrderSellPayBean sellpay = addCoupon2Payment(session, ordermain, consumers_id, paycode,
                                    paylist, payje, rate);

                            sellpay_list.add(sellpay);
                            pay_array.add(paylist);
                        }
                    }

                    if (sellpay_list.size() <= 0) {
                        return ServiceResponse.buildFailure(session, "50000",
                                "没有符合条件的券！", new Object[0]);
                    }

                    out = doPayBatch(calc_billid, session.getEnt_id(), channel_id, consumers_id, coupon_group,
                            coupon_type, accnt_no, paycode, status, ordermain, sellpay_list, pay_array);

                    // The batch lines are folded into one BATCH payment.
                    out = doCombinePayment(out, ordermain, consumers_id, paycode);
                }
            }

            JSONArray pay = new JSONArray();

            // Only positive payments that were not in the request are returned, with internal
            // coupon fields removed.
            for (int i = 0; out.getSell_payments() != null && i < out.getSell_payments().size(); i++) {

                if (out.getSell_payments().get(i).getAmount() <= 0) {
                    continue;
                }

                JSONObject sell = (JSONObject) JSONObject.toJSON(out.getSell_payments().get(i));
                boolean isInputPay = false;
                for (int j = 0; input_payments != null && j < input_payments.size(); j++) {
                    if (input_payments.get(j).getRownoid().equals(sell.getString("rownoid"))) {
                        isInputPay = true;
                        break;
                    }
                }

                if (!isInputPay) {
                    sell.remove("coupon_event_scd");
                    sell.remove("coupon_event_id");
                    sell.remove("coupon_policy_id");
                    sell.remove("coupon_mutex");
                    sell.remove("coupon_trace_seqno");

                    pay.add(sell);

                    // Benefit payments report money over amount as rate, to four places.
                    if ("05".equalsIgnoreCase(sell.get("paytype").toString()) && sell.getDouble("amount") != 0) {
                        sell.put("rate", PrecisionUtils
                                .doubleConvert(sell.getDouble("money") / sell.getDouble("amount"), 4));
                    }

                }
            }

            // On sales in single-coupon mode, matching lines (batch lines expanded from cache) are
            // posted at once.
            if (!StringUtils.isEmpty(getCalcConfig().getSinglecouponpay())
                    && "1".equals(ordermain.getInvoice_type())) {
                String[] matchcodes = getCalcConfig().getSinglecouponpay().split(",");
                String delrownoid = "";
                JSONArray acc_array = new JSONArray();
                for (int i = 0; out.getSell_payments() != null && i < out.getSell_payments().size(); i++) {
                    OrderSellPayBean sellpay = out.getSell_payments().get(i);
                    if (matchSingleCouponPaycode(matchcodes, sellpay.getPaycode())) {
                        if ("BATCH".equals(sellpay.getPaytype())) {
                            String cacheKey = sellpay.getPayno();
                            Object batchobj = CacheUtils.getCacheUtils().getData(cacheKey);
                            if (batchobj != null) {
                                List<OrderSellPayBean> batchPays = (List<OrderSellPayBean>) batchobj;
                                for (OrderSellPayBean p : batchPays) {
                                    if (isAccountPayment(p) && PrecisionUtils
                                            .doubleCompare(Math.abs(p.getAmount()), 0, 2) > 0) {
                                        JSONObject json = buildSingleParam(ordermain, p);
                                        acc_array.add(json);
                                    }
                                }
                            }
                            delrownoid += "," + sellpay.getRownoid();
                        } else if (isAccountPayment(sellpay) && PrecisionUtils.doubleCompare(Math.abs(sellpay.getAmount()),
                                0, 2) > 0) {
                            JSONObject json = buildSingleParam(ordermain, sellpay);
                            acc_array.add(json);
                            delrownoid += "," + sellpay.getRownoid();
                        }
                    }
                }
                if (acc_array.size() > 0) {
                    try {
                        JSONObject json = new JSONObject();
                        json.put("channel_id", channel_id);
                        json.put("cust_accnt_changes", acc_array);
                        String paramstr = json.toJSONString();
                        AccntAccessImpl.getInstance().change(session.getEnt_id(), paramstr);
                    } catch (Exception ex) {
                        getLogger().error(ex.getMessage(), ex);
                        // 处理失败时自动删除支付记录
                        JSONObject json = new JSONObject();
                        json.put("calc_billid", out.getCalc_billid());
                        json.put("channel_id", channel_id);
                        json.put("rownoid", delrownoid.substring(1));
                        json.put("force", true);
                        // If posting fails, the lines are removed with force and the call fails.
                        removepay(session, json);
                        throw new ServiceException("50000", "逐行处理账户异常:{0}",
                                new Object[] {ex.getMessage()});
                    }
                }
            }

            ordermain.calcRemainderPay();

            JSONObject output = (JSONObject) JSONObject.toJSON(out);
            output.put("sell_payments", pay);
            // Outside debug, poplose and coupon_uses are dropped from the output.
            if (!"Y".equalsIgnoreCase(session.getDebug_status())) {
                output.remove("poplose");
                output.remove("coupon_uses");
            } else {
                output.put("ordermain", ordermain);
            }

            if (fullData)
                output.put("bill_detail", ordermain.clearCalcCacheData());

            response.setWarnmsg(null);
            response.setData(output);
            return response;

        } catch (ServiceException ex) {
            getLogger().error(ex.getMessage(), ex);
            return ServiceResponse.buildFailure(session, ex.getErrorCode(), ex.getMessage(), ex.getErrorArgs());
        }
    }

    /**
     * Returns the input payments the cache does not have: those without a rownoid, or with a
     * rownoid absent from the cache. If the cache has no payments, the input's own list object is
     * returned.
     */
    private List<OrderSellPayBean> filterExtraPay(OrderMainBean order_input, OrderMainBean ordermain_cache) {
        List<OrderSellPayBean> result = new ArrayList<OrderSellPayBean>();
        if (order_input.getSell_payments() != null && order_input.getSell_payments().size() > 0) {
            if (ordermain_cache.getSell_payments() != null && ordermain_cache.getSell_payments().size() > 0) {
                for (int i = 0; i < order_input.getSell_payments().size(); i++) {
                    if (!StringUtils.isEmpty(order_input.getSell_payments().get(i).getRownoid())) {
                        boolean found = false;
                        for (int j = 0; j < ordermain_cache.getSell_payments().size(); j++) {
                            if (order_input.getSell_payments().get(i).getRownoid()
                                    .equalsIgnoreCase(ordermain_cache.getSell_payments().get(j).getRownoid())) {
                                found = true;
                                break;
                            }
                        }
                        if (!found)
                            result.add(order_input.getSell_payments().get(i));
                    } else {
                        result.add(order_input.getSell_payments().get(i));
                    }
                }
            } else {
                return order_input.getSell_payments();
            }
        }
        return result;
    }

    /**
     * Matches a paycode against singlecouponpay entries: true or Y matches any paycode; otherwise
     * equality ignoring case.
     */
    protected boolean matchSingleCouponPaycode(String[] matchcodes, String paycode) {
        for (int n = 0; n < matchcodes.length; n++) {
            if ("true".equalsIgnoreCase(matchcodes[n])) {
                return true;
            } else if ("Y".equalsIgnoreCase(matchcodes[n])) {
                return true;
            } else if (matchcodes[n].equalsIgnoreCase(paycode)) {
                return true;
            }
        }
        return false;
    }


    /**
     * Removes payment lines by rownoid (comma list, with OMP:CBT: batch keys expanded from the
     * cache). It blocks while another scene runs, refuses gain rows, reverses single-coupon
     * postings on sales, removes the lines with their allocations, renumbers rows and saves the
     * order.
     */
    public ServiceResponse removepay(ServiceSession session, JSONObject jsonparam) throws Exception {
        // 检查参数
        checkPara(session, jsonparam);

        // 获取活动计算相关参数
        String calc_billid = getParamWithCheck(jsonparam, "calc_billid", true, "");
        String channel_id = getParamWithCheck(jsonparam, "channel_id", false, "");
        String rownoid = getParamWithCheck(jsonparam, "rownoid", true, "");
        String[] rownoids = rownoid.split(",");
        // force keeps going when the account reversal fails.
        boolean force = jsonparam.containsKey("force") ? jsonparam.getBoolean("force") : false;

        // 获取缓存中的订单数据
        StringBuffer cache_timestamp = new StringBuffer();
        Object obj = getOrderCacheData(calc_billid, cache_timestamp);
        if (obj == null) {
            throw new ServiceException("88888", "[{0}] 订单计算数据不存在!", calc_billid);
        }

        OrderMainBean calc_order = (OrderMainBean) obj;

        // 通过场景接口判断订单在哪个进程执行
        String flag = OrderSceneUtils.getOrderCurrentScene(calc_order.getBillno());
        // Any scene other than REVERSE-END blocks removal.
        if (!StringUtils.isEmpty(flag) && !flag.toString().equalsIgnoreCase("REVERSE-END")) {
            throw new ServiceException("10000", "[{0}]订单已有[{1}]进程执行中,请稍后重试!", calc_order.getBillno(), flag);
        }

        if (calc_order.getSell_payments() != null) {
            for (String rowno_id : rownoids) {
                for (int i = 0; i < calc_order.getSell_payments().size(); i++) {
                    OrderSellPayBean pay = calc_order.getSell_payments().get(i);
                    if (!rowno_id.equalsIgnoreCase(pay.getRownoid())) {
                        continue;
                    }
                    //DK赠送
                    if (PromotionImpl.isGainPayDetail(pay)) {
                        // Gain rows (DK) cannot be removed.
                        throw new ServiceException("50000", "[{0}]支付行的paytype为DK，不允许删除!", rowno_id);
                    }

                }
            }
        }

        //批量单卡单用处理
        if (!StringUtils.isEmpty(getCalcConfig().getSinglecouponpay()) && "1".equals(calc_order.getInvoice_type())) {
            String[] matchcodes = getCalcConfig().getSinglecouponpay().split(",");
            JSONArray acc_array = new JSONArray();
            for (String rowno_id : rownoids) {
                // Batch keys are expanded from the cache.
                if (rowno_id.startsWith("OMP:CBT:")) {
                    //需要查询缓存
                    Object object = CacheUtils.getCacheUtils().getData(rowno_id);

                    //从单卡缓存里面取出存入的支付方式
                    if (object != null) {
                        List<OrderSellPayBean> list_batchPays = (List<OrderSellPayBean>) object;
                        for (OrderSellPayBean sellpay : list_batchPays) {
                            //只针对单卡单用
                            if (!matchSingleCouponPaycode(matchcodes, sellpay.getPaycode())) {
                                continue;
                            }

                            for (int i = 0; i < calc_order.getSell_payments().size(); i++) {
                                OrderSellPayBean pay = calc_order.getSell_payments().get(i);
                                if (!sellpay.getRownoid().equalsIgnoreCase(pay.getRownoid())) {
                                    continue;
                                }

                                //需要解冻的单券卡券记录
                                if (isAccountPayment(pay)) {
                                    JSONObject json = buildSingleParam(calc_order, pay);
                                    acc_array.add(json);
                                }
                            }
                        }
                    }
                    // Batch keys skip the normal line lookup.
                    continue;
                }
                // 账户卡券逐行冲正
                if (!StringUtils.isEmpty(calc_order.getSell_payments())) {
                    for (int i = 0; i < calc_order.getSell_payments().size(); i++) {
                        OrderSellPayBean pay = calc_order.getSell_payments().get(i);
                        //只针对单卡单用
                        if (!matchSingleCouponPaycode(matchcodes, pay.getPaycode())) {
                            continue;
                        }
                        //需要解冻的单券卡券记录
                        if (rowno_id.equalsIgnoreCase(pay.getRownoid()) && isAccountPayment(pay)) {
                            JSONObject json = buildSingleParam(calc_order, pay);
                            acc_array.add(json);
                        }
                    }
                }
            }

            //冲正
            if (acc_array.size() > 0) {
                try {
                    JSONObject json = new JSONObject();
                    json.put("channel_id", StringUtils.isEmpty(channel_id) ? calc_order.getChannel() : channel_id);
                    json.put("cust_accnt_reverses", acc_array);
                    String paramstr = json.toJSONString();
                    AccntAccessImpl.getInstance().reverse(session.getEnt_id(), paramstr);
                } catch (Exception ex) {
                    getLogger().error(ex.getMessage(), ex);
                    // Without force, a failed reversal stops removal.
                    if (!force) {
                        throw new ServiceException("10000", "逐行处理账户异常:{0}", ex.getMessage());
                    }
                }
            }
        }

        for (String rowno_id : rownoids) {

            // Batch lines are removed and their cache entry deleted.
            if (rowno_id.startsWith("OMP:CBT:")) {
                //需要查询缓存
                Object object = CacheUtils.getCacheUtils().getData(rowno_id);

                //从单卡缓存里面取出存入的支付方式
                if (object != null) {
                    List<OrderSellPayBean> list_batchPays = (List<OrderSellPayBean>) object;
                    for (OrderSellPayBean sellpay : list_batchPays) {
                        for (int i = 0; i < calc_order.getSell_payments().size(); i++) {
                            OrderSellPayBean pay = calc_order.getSell_payments().get(i);
                            if (sellpay.getRownoid().equalsIgnoreCase(pay.getRownoid())) {

                                // 删除使用记录
                                removeUseAllot(calc_order, pay);
                                //删除推广补贴与删除是否费用规则的设置
                                removePopDetail(calc_order, pay);
                                resetRuleRecalc(calc_order, pay);

                                // 删除支付行
                                calc_order.getSell_payments().remove(i--);
                            }
                        }
                    }
                    // The batch cache entry is deleted once its lines are removed.
                    CacheUtils.getCacheUtils().deleteData(rowno_id);
                }
                continue;
            }

            if (!StringUtils.isEmpty(calc_order.getSell_payments())) {
                for (int i = 0; i < calc_order.getSell_payments().size(); i++) {
                    OrderSellPayBean pay = calc_order.getSell_payments().get(i);

                    // removeUseAllot, removePopDetail and resetRuleRecalc clean up the line's
                    // allocations, pops and rules before it goes.
                    if (rowno_id.equalsIgnoreCase(pay.getRownoid())) {

                        // 删除使用记录
                        removeUseAllot(calc_order, pay);
                        //删除推广补贴与删除是否费用规则的设置
                        removePopDetail(calc_order, pay);
                        resetRuleRecalc(calc_order, pay);

                        // 删除支付行
                        calc_order.getSell_payments().remove(i--);
                    }
                }
            }
        }

        // 重新设置支付行rowno值
        if (calc_order.getSell_payments() != null) {
            for (int i = 0; i < calc_order.getSell_payments().size(); i++) {
                // Rows are renumbered from 1, and coupon uses follow their payment by rownoid.
                calc_order.getSell_payments().get(i).setRowno(i + 1);

                // 更新商品支付明细的支付行记录
                if (!StringUtils.isEmpty(calc_order.getSell_payments().get(i).getRownoid())
                        && !StringUtils.isEmpty(calc_order.getSell_details())) {
                    for (OrderSellDetailBean detail : calc_order.getSell_details()) {
                        if (StringUtils.isEmpty(detail.getCoupon_uses())) {
                            continue;
                        }
                        for (int j = 0; j < detail.getCoupon_uses().size(); j++) {
                            if (calc_order.getSell_payments().get(i).getRownoid().equalsIgnoreCase(detail.getCoupon_uses().get(j).getRownoid())) {
                                detail.getCoupon_uses().get(j).setPay_rowno(i + 1);
                            }
                        }
                    }
                }
            }
        }

        // 重新计算应付/已付/找零/收款
        calc_order.calcRemainderPay();

        // 更新缓存订单数据
        calc_billid = setOrderCacheData(calc_billid, calc_order.clone(), cache_timestamp);
        // A failed cache save fails the call.
        if (StringUtils.isEmpty(calc_billid)) {
            throw new ServiceException("10000", "订单计算数据缓存失败!");
        }

        // 返回数据
        if ("Y".equalsIgnoreCase(session.getDebug_status())) {
            // Debug returns the order.
            return ServiceResponse.buildSuccess(calc_order);
        } else {
            return ServiceResponse.buildSuccess(null);
        }
    }

    // 账户查询返回卡券合并
    private JSONArray combineAccntArray(JSONArray array, OrderMainBean calc_order, String channel_id, String market) throws Exception {
        // Merges open-balance accounts of the same type and drops those outside the order's scope.
        // Face-value coupons pass unmerged.
        if (array == null || array.size() <= 1) {
            return array;
        }

        JSONArray result = new JSONArray();
        Map<String, JSONObject> map = new HashMap<>();

        // Market and channel fall back to the order's.
        String order_market = StringUtils.isEmpty(market) ? (calc_order == null ? "" : calc_order.getMarket()) : market;
        String order_channel_id = StringUtils.isEmpty(channel_id) ? (calc_order == null ? "" : calc_order.getChannel()) : channel_id;

        for (int i = 0; i < array.size(); i++) {

            // 金额券不合并
            if (DataUtils.getJsonData(array.getJSONObject(i), "face_value", true, 0D) != 0D) {
                // Face-value coupons stay separate.
                result.add(array.getJSONObject(i));
                continue;
            }

            // 券类型
            String coupon_type = DataUtils.getJsonData(array.getJSONObject(i), "type_id", true, "");

            // 根据适用范围判断
            String src_buid = DataUtils.getJsonData(array.getJSONObject(i), "src_buid", false, "");
            String src_channel = DataUtils.getJsonData(array.getJSONObject(i), "src_channel", false, "");
            String src_tenant_code = DataUtils.getJsonData(array.getJSONObject(i), "src_tenant_code", false, "");
            String use_scope = DataUtils.getJsonData(array.getJSONObject(i), "use_scope", false, "");

            // 适用范围为事业部则必须判断事业部
            if ("2".equals(use_scope) && !order_market.equalsIgnoreCase(src_buid)) {
                // Scopes 2, 3 and 4 require the market, channel, or both to match.
                continue;
            }

            // 适用范围为支付渠道则必须判断支付渠道
            if ("3".equals(use_scope) && !order_channel_id.equalsIgnoreCase(src_channel)) {
                continue;
            }

            // 适用范围为事业部和支付渠道则必须判断事业部和支付渠道
            if ("4".equals(use_scope) && !(order_market.equalsIgnoreCase(src_buid) && order_channel_id.equalsIgnoreCase(src_channel))) {
                continue;
            }

            // 根据租户编码判断适用租户
            if ("5".equals(use_scope) && calc_order != null && !StringUtils.isEmpty(src_tenant_code)) {
                // Scope 5 compares the tenant code with the first item only.
                List<OrderSellDetailBean> sells = calc_order.getSell_details();
                if (sells.size() > 0 && !src_tenant_code.equalsIgnoreCase(sells.get(0).getGz())) {
                    continue;
                }
            }

            // Merged balance and cash cost are summed into the first JSON of the type, e.g. 30 +
            // 20 = 50.
            if (map.containsKey(coupon_type)) {

                // 同类型合并
                double balance = DataUtils.getJsonData(map.get(coupon_type), "balance", true, 0D);
                double cash_cost = DataUtils.getJsonData(map.get(coupon_type), "cash_cost", true, 0D);

                balance = PrecisionUtils.doubleConvert(PrecisionUtils.add(balance, DataUtils.getJsonData(array.getJSONObject(i), "balance", true, 0D)), 2);
                cash_cost = PrecisionUtils.doubleConvert(PrecisionUtils.add(cash_cost, DataUtils.getJsonData(array.getJSONObject(i), "cash_cost", true, 0D)), 2);

                // 更新原有合并属性
                map.get(coupon_type).put("balance", balance);
                map.get(coupon_type).put("cash_cost", cash_cost);
            } else {

                // 第一次遇到同类型卡则设置其相关属性
                map.put(coupon_type, array.getJSONObject(i));
            }
        }

        // 合并后加入map中属性
        if (map.size() > 0) {
            // Merged rows follow the face-value coupons, in HashMap order.
            for (Map.Entry entry : map.entrySet()) {
                result.add(((JSONObject) entry.getValue()));
            }
        }
        return result;
    }

    /**
     * Return payments are appended, the order recalculated and cached without a timestamp.
     */
    public CalcOutputBean doPayForBack(String calc_billid, long ent_id, OrderMainBean ordermain,
                                       OrderSellPayBean sellpay) throws Exception {
        if (ordermain.getSell_payments() == null) {
            ordermain.setSell_payments(new ArrayList<>());
        }

        // 加入支付行并重新计算
        ordermain.getSell_payments().add(sellpay);
        ordermain.calcRemainderPay();
        CalcOutputBean out = new CalcOutputBean();

        // 更新缓存
        calc_billid = setOrderCacheData(calc_billid, ordermain.clone(), null);
        // A failed cache save fails the call.
        if (StringUtils.isEmpty(calc_billid)) {
            throw new ServiceException("10000", "订单用券数据缓存失败!");
        }
        out.setCalc_billid(calc_billid);
        out.setSell_payments(ordermain.getSell_payments());

        return out;
    }

    /**
     * 判断是否需要进行用券规则匹配
     *
     * @param policygroups 若商品已有这些规则组的用券规则,则无需重新匹配
     * @return 需要匹配返回true
     */
    protected boolean needFindUseRule(OrderSellDetailBean sellitem, String... policygroups) {
        // Decides whether an item needs a use-rule search. With calcnofinduserule Y, the search is
        // skipped only when the item already has use rules for every group. Example: groups
        // COUPONUSE_02_A and POINTUSE with only POINTUSE present → 1 < 2, so search. Otherwise, it
        // searches until the item is marked searched.
        boolean ret = false;
        if ("Y".equalsIgnoreCase(getCalcConfig().getCalcnofinduserule())) {
            ret = true;
            List<EventCalcRule> rules = sellitem.getPop_rules();
            if (rules != null && policygroups != null && policygroups.length > 0) {
                int n = 0;
                for (String grp : policygroups) {
                    for (int j = 0; j < rules.size(); j++) {
                        EventCalcRule rule = rules.get(j);
                        if (isUseRule(rule.getPolicy().getPgroup())
                                && grp.equals(rule.getItem().getPolicy_group())) {
                            n++;
                            break;
                        }
                    }
                }
                // A group counts once even if it has several rules.
                if (n >= policygroups.length) {
                    ret = false;
                }
            }
        } else if (!sellitem.isFinduserule()) {
            ret = true;
        }
        return ret;
    }

    public CalcOutputBean doPay(String calc_billid, long ent_id, String channel_id, String consumers_id, String coupon_group, String coupon_type, String accnt_no,
    String paycode, String status, OrderMainBean ordermain, OrderSellPayBean sellpay, JSONObject coupon)
            throws Exception
    {
        // Calculates a single coupon payment. It picks the order, finds item rules, checks benefit
        // coupons, caches, searches use rules, builds the coupon use, allocates and recalculates,
        // checks the coupon can pay, adds the payment, and returns only the last payment.
        CalcOutputBean output = new CalcOutputBean();

        // 订单数据
        OrderMainBean calc_order = null;

        // 订单版本
        StringBuffer cache_timestamp = new StringBuffer();

        // 记录原来订单中的支付明细
        List<OrderSellPayBean> old_pays = new ArrayList<OrderSellPayBean>();

        // Without an input order the cache is required, and its payments are cloned as old_pays.
        if (StringUtils.isEmpty(ordermain))
        {
            // 校验一次calcbillid是否存在
            if (StringUtils.isEmpty(calc_billid)) throw new ServiceException("88888", "[{0}] 订单计算数据不存在!", new Object[]{calc_billid});

            Object obj = null;

            obj = getOrderCacheData(calc_billid, cache_timestamp);
            if (obj == null) throw new ServiceException("88888", "[{0}] 订单计算数据不存在!", new Object[]{calc_billid});

            calc_order = (OrderMainBean) obj;
            for (OrderSellPayBean pays : calc_order.getSell_payments())
            {
                old_pays.add((OrderSellPayBean) pays.clone());
            }
        }
        else
        {
            // Without calc_billid the input order is used.
            if (StringUtils.isEmpty(calc_billid))
                calc_order = ordermain; // 如果calc_billid不存在，则采用订单数据
            else
            {
                Object obj = null;

                obj = getOrderCacheData(calc_billid, cache_timestamp);
                if (obj == null) throw new ServiceException("88888", "[{0}] 订单计算数据不存在!", new Object[]{calc_billid});
                calc_order = (OrderMainBean) obj;

                // 缓存中没有支付明细时采用订单数据
                if (calc_order.getSell_payments() == null || calc_order.getSell_payments().size() == 0)
                {
                    // If the cache has no payments, the input order is used.
                    calc_order = ordermain;
                }
                if (calc_order.getSell_payments() != null)
                {
                    for (OrderSellPayBean pays : calc_order.getSell_payments())
                    {
                        old_pays.add((OrderSellPayBean) pays.clone());
                    }
                }
            }

            if (StringUtils.isEmpty(ordermain.getSell_payments()))
            {
                ordermain.setSell_payments(new ArrayList<>());
            }
            // Input payments and coupon uses are grafted onto the chosen order by position.
            calc_order.setSell_payments(ordermain.getSell_payments()); // 采用订单中的支付明细
            for (int i = 0; i < calc_order.getSell_details().size(); i++)
            {
                if (ordermain.getSell_details().size() > i)
                {
                    if (StringUtils.isEmpty(ordermain.getSell_details().get(i).getCoupon_uses()))
                    {
                        ordermain.getSell_details().get(i).setCoupon_uses(new ArrayList<>());
                    }
                    calc_order.getSell_details().get(i).setCoupon_uses(ordermain.getSell_details().get(i).getCoupon_uses());
                }
            }
        }

        // 只展示用券结果
        output.setCalc_scene("COLLECT");
        // Mode A, scene COLLECT.
        String calc_mode = "A";
        output.setCalc_result(calc_mode);
        output.setCalc_mode(calc_mode);

        // 循环商品行
        for (int i = 0; i < calc_order.getSell_details().size(); i++)
        {
            // 订单商品
            OrderSellDetailBean sellitem = calc_order.getSell_details().get(i);
            // Items are renumbered from 1.
            sellitem.setRowno(i + 1);

            if ("9".equals(sellitem.getFlag()) && StringUtils.isEmpty(sellitem.getItemname())) // 取优惠码名称
            {
                // Flag 9 items without a name get it from doSearchYhmName.
                String name = doSearchYhmName(calc_order, sellitem);
                if (StringUtils.isEmpty(name))
                {
                    sellitem.setItemname(null);
                }
                else
                {
                    sellitem.setItemname(name);
                }
            }

            if (!isJoinPromotion(sellitem))
            {
                continue;
            }
            List<EventCalcRule> itemrules = null;

            // Items with rules reuse them.
            if (sellitem.getPop_rules() != null) itemrules = sellitem.getPop_rules();
            else
            {
                String[] policygroups = null;

                if (isSpecialItem(calc_order, sellitem)) // 特定商品
                {
                    // 增加积分价使用规则,否则退货计算不准了
                    // 增加会员日积分价/过期积分价格规则,否则退货计算不准了
                    if ("4".equalsIgnoreCase(calc_order.getInvoice_type())) policygroups = buildUseRulePolicyGroup(null, "COUPONUSE_03", "POINTGAINBASE",
                    "POINTGAIN");
                    else
                        policygroups = buildUseRulePolicyGroup(null, "COUPONUSE_03", "POINTGAINBASE");
                    // Special items search COUPONUSE_03 and POINTGAINBASE, plus POINTGAIN on
                    // returns.
                    itemrules = doSearchSpecifiedItemPopRule(calc_mode, calc_order, sellitem, ordermain.getSell_payments(), output, null, policygroups);
                    sellitem.setFinduserule(true); // 已经预先找过了;
                }
                else
                { // 全场商品
                    // Other items search by exclusion with COUPONUSE and POINTUSE.
                    policygroups = buildUseRulePolicyGroup(null, "COUPONUSE", "POINTUSE");
                    itemrules = doSearchAllItemPopRuleByExclude(calc_mode, calc_order, sellitem, ordermain.getSell_payments(), output, null, policygroups);
                    sellitem.setFinduserule(false);
                }

                sellitem.setPop_rules(itemrules);
            }

            // 如果不存在非用券规则,从订单商品行里删除该条
            if ("2".equals(sellitem.getFlag()))
            {
                boolean exist = false;

                if (itemrules != null)
                {
                    // 查找是否存在非用券规则
                    for (EventCalcRule rule : itemrules)
                    {
                        if (!isUseRule(rule.getPolicy().getPgroup()) && !("VIP".equalsIgnoreCase(rule.getPolicy().getPgroup()) || "POINTGAINBASE".equalsIgnoreCase(rule
                        .getPolicy().getPgroup())))
                        {
                            exist = true;

                            break;
                        }
                    }
                }

                if (!exist)
                {
                    // Flag 2 items without rules other than use rules, VIP or POINTGAINBASE are
                    // removed.
                    calc_order.getSell_details().remove(i);

                    i--;
                }
            }
        }

        // 只用指定券的算
        if (!StringUtils.isEmpty(calc_billid) && StringUtils.isEmpty(sellpay.getPaytype()) == false && sellpay.getPaytype().equals("05"))
        {

            // 1:清空订单可能存在的早期折扣券信息
            for (int i = 0; i < calc_order.getSell_details().size(); i++)
            {
                // For a benefit coupon with billid, earlier coupon discounts are turned into
                // spread discounts with zero amounts before recalculating.
                OrderSellDetailBean sg = calc_order.getSell_details().get(i);
                List<OrderSellPopBean> pops = sg.getPop_details();
                for (int j = 0; pops != null && j < pops.size(); j++)
                {
                    OrderSellPopBean pop = pops.get(j);
                    if ("0".equals(pop.getPop_mode()) && !StringUtils.isEmpty(isYHMEtype(pop.getPop_event_type())))
                    {
                        pop.setPop_mode("1"); //1:改成均摊
                        pop.setDiscount_amount(0.0);
                        pop.setDiscount_share(0.0);
                        pop.setPop_qty(0.0);
                    }
                }
                sg.countDiscount();
            }

            //2:计算该折扣券可以参加的活动
            this.calcPromotion(calc_order, output);
            if (StringUtils.isEmpty(sellpay.getPaytype()) == false && sellpay.getPaytype().equals("05"))
            {
                boolean have = false;
                for (int i = 0; i < calc_order.getSell_details().size(); i++)
                {
                    OrderSellDetailBean sg = calc_order.getSell_details().get(i);
                    List<OrderSellPopBean> pops = sg.getPop_details();

                    if (pops != null)
                    {
                        // 每个商品只标记第一条匹配的优惠
                        for (OrderSellPopBean pop : pops)
                        {
                            String cop_type = isYHMEtype(pop.getPop_event_type());

                            if (("0".equals(pop.getPop_mode()) && !StringUtils.isEmpty(cop_type) && cop_type.equals(sellpay.getCoptype())))
                            {
                                have = true;
                                // The first matching mode-0 discount on each item is marked as
                                // coupon-driven.
                                pop.setPop_yhm_flag("Y");
                                break;
                            }
                        }
                    }
                }

                if (have == false && sellpay.getPaytype().equals("05"))
                {
                    // Without a match, the last payment is removed and the call fails.
                    calc_order.getSell_payments().remove(calc_order.getSell_payments().size() - 1);
                    throw new ServiceException("50000", "券码:{0}不符合使用条件,", new Object[]{accnt_no});
                }
            }

        }

        // 订单不允许付款
        if (isExceptPay(output))
        {
            for (OrderSellDetailBean item : calc_order.getSell_details())
            {
                // An exception payment clears the items' coupon uses.
                item.setCoupon_uses(null); // 清空使用规则涉及的正常业务逻辑
            }
        }

        // NOCACHED bills are not cached.
        if (!"NOCACHED".equalsIgnoreCase(calc_order.getBillno())) // 防止流程过程中误存
        {
            // 保存最新订单计算数据
            if (StringUtils.isEmpty(calc_billid)) calc_billid = setOrderCacheData(null, calc_order.clone(), null);
            if (StringUtils.isEmpty(calc_billid)) throw new ServiceException("10000", "订单计算数据缓存失败!", new Object[0]);
            output.setCalc_billid(calc_billid);
        }

        // 订单异常直接返回
        if (isExceptPay(output))
        {
            // Exception payments return result 2.
            output.setCalc_result("2");
            return output;
        }

        // 清空订单上的活动描述
        calc_order.setPop_describe(null);

        // 销售单: 查找商品可用的券/积分使用规则
        if ("1".equals(calc_order.getInvoice_type()))
        {
            // On sales, use rules are searched as in doGet.
            for (int i = 0; i < calc_order.getSell_details().size(); i++)
            {
                // 订单商品
                OrderSellDetailBean sellitem = calc_order.getSell_details().get(i);

                // 不能参与任何活动
                if (!isJoinPromotion(sellitem))
                {
                    continue;
                }

                String[] policygroups = null;

                if (isSpecialItem(calc_order, sellitem)) // 特定商品
                {
                    policygroups = buildUseRulePolicyGroup(null, "COUPONUSE_03");
                }
                else
                { // 全场商品,区分积分/其他券使用
                    if ("Y".equalsIgnoreCase(getCalcConfig().getCalcnofinduserule()) && sellpay != null && !StringUtils.isEmpty(sellpay.getCoupon_group()) && !StringUtils
                    .isEmpty(sellpay.getCoptype()))
                    {
                        String prefix = "POINTUSE";
                        if ("02".equals(sellpay.getCoupon_group()))
                        {
                            // With config Y, the group is built from the payment's group and type.
                            prefix = "COUPONUSE_" + sellpay.getCoupon_group() + "_" + sellpay.getCoptype();
                        }
                        // 增加会员日积分价过期积分价规则的使用
                        if ("07".equals(sellpay.getCoupon_group()))
                            prefix = "POINTUSE_" + sellpay.getCoupon_group() + "_" + sellpay.getCoptype();
                        policygroups = buildUseRulePolicyGroup(null, prefix);
                    }
                    else
                    {
                        policygroups = buildUseRulePolicyGroup(null);
                    }
                }

                if (needFindUseRule(sellitem, policygroups))
                {
                    // Use rules are searched and attached.
                    List<EventCalcRule> itemrules = doSearchSpecifiedItemPopRule("0", calc_order, sellitem, calc_order.getSell_payments(), output,
                    null, policygroups);
                    sellitem.setFinduserule(true);

                    // 如果找到了数据,并且不为空,就加到商品列表
                    if (itemrules != null) attachNewUseRule(sellitem, itemrules, false);
                }

                // 积分加购规则
                if ("7".equals(sellitem.getFlag()))
                {
                    filterJJGHItemUseRule(sellitem);
                }
            }
        }

        // 计算平台传递过来的券
        boolean debug_status = false;
        // DEBUG marker.
        if ("DEBUG".equalsIgnoreCase(paycode))
        {
            debug_status = true;
            paycode = null;
        }

        if (StringUtils.isEmpty(consumers_id) && calc_order != null)
        {
            consumers_id = calc_order.getConsumers_id();
        }

        // 会员ID为空且未输入支付码时不查询会员权益
        if ((!StringUtils.isEmpty(consumers_id) && !"0".equals(consumers_id)) || !StringUtils.isEmpty(sellpay.getPayno()))
        {
            try
            {
                // 业务参数校验
                boolean isReturnBack = false;
                // Returns default status 5.
                if (calc_order != null && !"1".equals(calc_order.getInvoice_type()) && !StringUtils.isEmpty(calc_order.getOriginal_billno()))
                    isReturnBack = true;
                if (isReturnBack && StringUtils.isEmpty(status)) { status = "5"; } // 如果是普通退货只获取查询单据,用于会员权益退回

                if (StringUtils.isEmpty(channel_id))
                {
                    channel_id = calc_order != null ? calc_order.getChannel() : channel_id;
                }

                JSONArray array = new JSONArray();

                // The account JSON from couponpay is the only candidate.
                array.add(coupon);

                List<CalcOutputCouponUsesBean> use_list = output.getCoupon_uses();
                if (use_list == null)
                {
                    use_list = new ArrayList<>();
                    output.setCoupon_uses(use_list);
                }

                SimpleDateFormat datefmt = new SimpleDateFormat("yyyy-MM-dd");
                datefmt.format(new Date());

                // 以内部数据结构，处理返回结果
                for (int i = 0; i < array.size(); i++)
                {
                    JSONObject json = array.getJSONObject(i);
                    // Checked strictly.
                    if (doPreCheckAccnt(json, coupon_group, coupon_type, paycode, accnt_no, true))
                    {
                        CalcOutputCouponUsesBean copuse = doInitCalcOut(calc_order, json, true, accnt_no, true);
                        if (copuse == null) continue;

                        boolean exist = false;
                        for (CalcOutputCouponUsesBean use : use_list)
                        {

                            if (use.getCoupon_group().equals(copuse.getCoupon_group()) && use.getCoupon_type().equals(copuse.getCoupon_type()) && use.getMode().equals(
                            copuse.getMode()) && use.getUse_scope().equals(copuse.getUse_scope())
                                    // 有面值的券不合并
                                    && use.getFace_value() <= 0 && copuse.getFace_value() <= 0 && use.getCoupon_event_scd() == copuse.getCoupon_event_scd() && use
                                    .getCoupon_event_id() == copuse.getCoupon_event_id())
                            {

                                exist = true;

                                // 同一类型券累加
                                use.setBalance(PrecisionUtils.doubleConvert(use.getBalance() + copuse.getBalance()));

                                break;
                            }
                        }
                        use_list.add(copuse);
                    }
                }
            }
            catch (Exception ex)
            {
                getLogger().error(ex.getMessage(), ex);

                throw new ServiceException("10000", "查找会员账户失败:{0}", new Object[]{ex.getMessage()});
            }
        }

        // Scene USERULE.
        output.setCalc_scene("USERULE"); // 输出会员券/积分信息

        // 积分抵现/券分摊
        allotAccountPay(old_pays, calc_order, output, false);
        this.calcPromotion(calc_order, output);

        // 重新计算可用金额
        calcRemainAvailable(calc_order, output.getCoupon_uses());

        boolean exists = false;

        String coupon_desc = null;
        // 松散判定是否含有支付信息
        if (output.getCoupon_uses() != null)
        {
            for (CalcOutputCouponUsesBean use : output.getCoupon_uses())
            {
                // The coupon pays when a use of the same group, type and account has enough
                // available; its rate and money are refreshed.
                if (use.getCoupon_group().equals(sellpay.getCoupon_group()) && use.getCoupon_type().equals(sellpay.getCoptype()) && use.getAccount().equals(sellpay
                .getPayno()) && use.getAvailable() >= sellpay.getAmount())
                {
                    exists = true;
                    // 刷新支付比例
                    sellpay.setRate(use.getRate());

                    // 重新刷新回金额
                    sellpay.setMoney(PrecisionUtils.doubleConvert(sellpay.getAmount() * sellpay.getRate(), 2));

                    sellpay.setCoupon_tag(use.getCoupon_tag()); // 把优惠券标记刷新下
                }
                else
                {
                    coupon_desc = use.getDescribe();
                }
            }
        }

        // 如果输入支付码,但并未找到,则查券如果找到,则更新金额;否则形成错误提示
        if (!StringUtils.isEmpty(accnt_no) && !"0".equals(accnt_no))
        {
            if (!exists && !StringUtils.isEmpty(accnt_no))
            {
                // For numbered accounts that cannot pay, the call fails with the coupon's
                // description.
                if (!StringUtils.isEmpty(sellpay.getPayno()) && sellpay.getPaytype().equals("05") == false)
                {
                    // 统计对应券的描述
                    String describe = "";
                    if (output.getCoupon_uses() != null)
                    {
                        for (CalcOutputCouponUsesBean use : output.getCoupon_uses())
                        {
                            if (use.getCoupon_group().equals(sellpay.getCoupon_group()) && use.getCoupon_type().equals(sellpay.getCoptype()) && use.getAccount().equals(
                            sellpay.getPayno()))
                            {
                                describe = use.getDescribe() + ",";
                            }
                        }
                    }

                    if (!StringUtils.isEmpty(describe))
                    {
                        describe = describe.substring(0, describe.length() - 1);
                    }
                    throw new ServiceException("10000", "本笔交易不能使用该券,{0}", new Object[]{describe});
                }
            }
            else
            {
                // Otherwise the payment is appended and the order recalculated.
                if (StringUtils.isEmpty(accnt_no) || (!StringUtils.isEmpty(sellpay.getPayno()) && sellpay.getPaytype().equals("05") == false))
                {
                    List<OrderSellPayBean> sell_payments = new ArrayList<>();
                    sell_payments.addAll((calc_order.getSell_payments()));
                    old_pays = sell_payments;
                    if (!StringUtils.isEmpty(sellpay.getPayno())) calc_order.getSell_payments().add(sellpay);
                    allotAccountPay(old_pays, calc_order, output, false);
                    this.calcPromotion(calc_order, output);

                    // 重新计算可用金额
                    calcRemainAvailable(calc_order, output.getCoupon_uses());
                }
            }
        }
        else if ("0".equals(accnt_no))
        {
            // Open balance must match a coupon use.
            if (!exists)
            {
                // 统计对应券的描述
                String describe = "";
                if (output.getCoupon_uses() != null)
                {
                    for (CalcOutputCouponUsesBean use : output.getCoupon_uses())
                    {
                        if (use.getCoupon_group().equals(sellpay.getCoupon_group()) && use.getCoupon_type().equals(sellpay.getCoptype()) && use.getAccount().equals(
                        sellpay.getPayno()))
                        {
                            describe = "," + use.getDescribe();
                        }
                    }
                }
                // 输入了未知卡支付码0，但是未找到该券的优惠
                throw new ServiceException("10000", "券[{0}]未找到匹配的使用规则:{1}", new Object[]{accnt_no, describe});
            }

            List<OrderSellPayBean> sell_payments = new ArrayList<>();
            sell_payments.addAll((calc_order.getSell_payments()));
            old_pays = sell_payments;
            // The payment is appended and recalculated.
            calc_order.getSell_payments().add(sellpay);
            allotAccountPay(old_pays, calc_order, output, false);
            this.calcPromotion(calc_order, output);

            // 重新计算可用金额
            calcRemainAvailable(calc_order, output.getCoupon_uses());
        }

        // 调试模式不清除
        if (!debug_status)
        {
            // Debug skips clearing.
            clearInvalidUseRule(calc_order, output.getCoupon_uses(), accnt_no);
        }

        if (StringUtils.isEmpty(sellpay.getPayno()) == false && sellpay.getPaytype().equals("05")) //量折券处理
        {
            // For benefit coupons, the discount total of its type.
            double popzk = 0d; //单据优惠总额
            for (int i = 0; i < calc_order.getSell_details().size(); i++)
            {
                OrderSellDetailBean sellitem = calc_order.getSell_details().get(i);
                if (sellitem.getPop_details() != null)
                {
                    for (OrderSellPopBean pop : sellitem.getPop_details())
                    {
                        String cop_type = isYHMEtype(pop.getPop_event_type());
                        if (StringUtils.isEmpty(cop_type) == false && cop_type.equals(sellpay.getCoptype()))
                        {
                            popzk = PrecisionUtils.add(popzk, pop.getDiscount_amount());
                        }
                    }
                }
            }

            double paymoney = 0;
            for (int i = 0; calc_order.getSell_payments() != null && i < calc_order.getSell_payments().size(); i++)
            {
                OrderSellPayBean pay = calc_order.getSell_payments().get(i);
                if (StringUtils.isEmpty(pay.getCoptype()) == false)
                {
                    // Earlier payments of the same type are summed.
                    if (i < calc_order.getSell_payments().size() - 1 && pay.getCoptype().equals(sellpay.getCoptype())) //只统计非当前支付的同类券
                    {
                        paymoney = PrecisionUtils.add(paymoney, pay.getPaymoney());
                    }
                    else if (i == calc_order.getSell_payments().size() - 1 && sellpay.getPaytype().equals("05")) //补上这次未分摊的量折券
                    {
                        // If the discount is already paid, the payment is removed and the call
                        // fails.
                        if (PrecisionUtils.doubleCompare(popzk, 0d, 2) > 0 && PrecisionUtils.doubleCompare(popzk, paymoney, 2) == 0)
                        {
                            // 当前券已支付，抛异常取消本次支付
                            calc_order.getSell_payments().remove(calc_order.getSell_payments().size() - 1);
                            throw new ServiceException("50000", "券码:{0}已存在相同类型的券，不需再使用,", new Object[]{accnt_no});
                        }
                        // Paymoney is the rest, e.g. discount 30 with 10 paid gives 20.
                        pay.setPaymoney(PrecisionUtils.sub(popzk, paymoney));
                    }

                    // Benefit payments with amount equal to money get no overage.
                    if (pay.getPaytype().equals("05") && PrecisionUtils.doubleCompare(pay.getAmount(), pay.getMoney(), 2) == 0)
                    {
                        pay.setOverage(0d);
                    }
                }
            }
        }

        // 默认采用cache数据返回
        output.setSell_payments(calc_order.getSell_payments());

        // 只返回最后一笔支付
        if (output.getSell_payments() != null && output.getSell_payments().size() > 0)
        {
            // Only the last payment is returned.
            int size = output.getSell_payments().size();
            List<OrderSellPayBean> sellpayment = new ArrayList<OrderSellPayBean>();
            sellpayment.add(output.getSell_payments().get(size - 1));
            output.setSell_payments(sellpayment);
        }

        // 保存最新订单计算数据
        calc_billid = setOrderCacheData(calc_billid, calc_order.clone(), cache_timestamp);
        // A failed cache save fails the call.
        if (StringUtils.isEmpty(calc_billid)) throw new ServiceException("10000", "订单用券数据缓存失败!", new Object[0]);

        output.setCalc_billid(calc_billid);
        // bill_detail is cleared.
        output.setBill_detail(null);
        return output;
    }



    //分摊/摊销
    public List<OrderCopUsesAllotBean> allotcoupon(String calc_billid, long ent_id, String billno, List<OrderSellPayBean> sell_payments) throws Exception {
        // Spreads benefit coupon payments (group 05) over item discounts of their type and flags
        // all coupon uses.
        StringBuffer cache_timestamp = new StringBuffer();
        Object obj = null;
        if (StringUtils.isEmpty(calc_billid)) {
            throw new ServiceException("50004", "{0} [{1}] is empty", new Object[]{"", "calc_billid"});
        }
        {
            //获取缓存订单
            obj = getOrderCacheData(calc_billid, cache_timestamp);
            if (obj == null) {
                throw new ServiceException("88888", "[{0}] 订单计算数据不存在!", new Object[]{calc_billid});
            }
        }

        OrderMainBean calc_order = (OrderMainBean) obj;
        List<OrderCopUsesAllotBean> coupon_uses_all = new ArrayList<OrderCopUsesAllotBean>();

        try {
            for (int i = 0; i < calc_order.getSell_payments().size(); i++) {
                OrderSellPayBean pay = calc_order.getSell_payments().get(i);

                // 券组为 05 才处理
                if ("05".equals(pay.getCoupon_group())) {
                    // Money becomes paymoney and rate 1.
                    pay.setMoney(pay.getPaymoney());
                    pay.setRate(1.0);
                    //计算总分摊金额
                    double all_discount = 0;
                    for (int j = 0; j < calc_order.getSell_details().size(); j++) {
                        OrderSellDetailBean sellitem = calc_order.getSell_details().get(j);

                        List<OrderCopUsesAllotBean> coupon_uses = sellitem.getCoupon_uses();
                        if (coupon_uses == null) {
                            coupon_uses = new ArrayList<OrderCopUsesAllotBean>();
                        }

                        //累计同券类型的优惠金额
                        for (OrderSellPopBean pop : sellitem.getPop_details()) {
                            String cop_type = isYHMEtype(pop.getPop_event_type());
                            if (!StringUtils.isEmpty(cop_type) && cop_type.equals(pay.getCoptype())) {
                                // The discount total sums pops of the coupon's type.
                                all_discount = PrecisionUtils.add(all_discount, pop.getDiscount_amount());
                            }
                        }
                    }

                    //计算分摊金额
                    double all_ftje = 0;
                    for (int j = 0; j < calc_order.getSell_details().size(); j++) {
                        OrderSellDetailBean sellitem = calc_order.getSell_details().get(j);

                        List<OrderCopUsesAllotBean> coupon_uses = sellitem.getCoupon_uses();
                        if (coupon_uses == null) {
                            coupon_uses = new ArrayList<OrderCopUsesAllotBean>();
                        }
                        if (all_discount != 0) {
                            //按优惠金额比例分摊
                            for (OrderSellPopBean pop : sellitem.getPop_details()) {
                                String cop_type = isYHMEtype(pop.getPop_event_type());
                                //策略类型相等后 按比例
                                if (!StringUtils.isEmpty(cop_type) && cop_type.equals(pay.getCoptype())) {
                                    // GRANT pops get no share.
                                    if ("GRANT".equalsIgnoreCase(pop.getPop_policy_group()))
                                        continue;
                                    //券类型相等后 按比例
                                    if (cop_type.equals(pay.getCoptype()) && pop.getDiscount_amount() != 0) {
                                        // Example: money 20 over discounts 30 and 10 gives 15 and
                                        // 5.
                                        double zkft = PrecisionUtils.doubleConvert(pay.getMoney() * pop.getDiscount_amount() / all_discount, 2);
                                        all_ftje = PrecisionUtils.add(all_ftje, zkft);

                                        //处理尾差
                                        if (PrecisionUtils.sub(pay.getMoney(), all_ftje) < 0.03) {
                                            // A gap under 0.03 is added to the current share.
                                            zkft = PrecisionUtils.add(zkft, PrecisionUtils.sub(pay.getMoney(), all_ftje));
                                        }

                                        // 创建分摊
                                        OrderCopUsesAllotBean use = new OrderCopUsesAllotBean();
                                        use.setPay_rowno(pay.getRowno());
                                        use.setPay_code(pay.getPaycode());
                                        use.setCoupon_group(pay.getCoupon_group());
                                        use.setCoupon_type(pay.getCoptype());
                                        use.setCoupon_class(pay.getCoupon_is_cash());
                                        use.setAmount(zkft);
                                        use.setOriamount(zkft);
                                        use.setRownoid(pay.getRownoid());
                                        use.setRowno(sellitem.getRowno());

                                        int index = -1;
                                        for (int k = 0; k < coupon_uses.size(); k++) {
                                            //同实例ID(多种券类型) 同一行商品行
                                            if (coupon_uses.get(k).getRownoid().equals(use.getRownoid()) && coupon_uses.get(k).getGoodsrow() == use.getGoodsrow()) {
                                                // An existing use for the same rownoid and goods row
                                                // is updated.
                                                index = k;
                                            }
                                        }
                                        if (index >= 0) {
                                            coupon_uses.get(index).setAmount(PrecisionUtils.add(coupon_uses.get(index).getAmount(), zkft));
                                            coupon_uses.get(index).setOriamount(PrecisionUtils.add(coupon_uses.get(index).getOriamount(), zkft));
                                        } else {
                                            coupon_uses.add(use);
                                        }
                                    }
                                }
                            }
                        }
                        // The item gets its uses.
                        sellitem.setCoupon_uses(coupon_uses);
                    }
                }
            }

            //汇总各商品行的分摊
            for (int j = 0; j < calc_order.getSell_details().size(); j++) {
                OrderSellDetailBean sellitem = calc_order.getSell_details().get(j);

                List<OrderCopUsesAllotBean> coupon_uses = sellitem.getCoupon_uses();
                if (coupon_uses == null) {
                    coupon_uses = new ArrayList<OrderCopUsesAllotBean>();
                }
                // Uses are flagged Y.
                for (int k = 0; k < coupon_uses.size(); k++) {
                    //设置执行标志 分摊/摊销标志
                    coupon_uses.get(k).setFlag("Y");
                }

                coupon_uses_all.addAll(coupon_uses);
            }

            //抹去返券的优惠金额
            for (int k = 0; k < calc_order.getSell_payments().size(); k++) {
                OrderSellPayBean pay = calc_order.getSell_payments().get(k);
                for (int i = 0; i < calc_order.getSell_details().size(); i++) {
                    OrderSellDetailBean sellitem = calc_order.getSell_details().get(i);
                    if (sellitem.getPop_details() != null) {
                        for (OrderSellPopBean pop : sellitem.getPop_details()) {
                            String cop_type = isYHMEtype(pop.getPop_event_type());
                            if (!StringUtils.isEmpty(cop_type) && cop_type.equals(pay.getCoptype())) {
                                // Discounts of paid types are zeroed.
                                pop.setDiscount_amount(0.0);
                            }
                        }
                    }
                }
            }

            //重新计算剩余付款金额
            calc_order.calcRemainderPay();

            //更新缓存订单
            if (!StringUtils.isEmpty(calc_billid)) {
                // The order is saved.
                calc_billid = setOrderCacheData(calc_billid, calc_order.clone(), cache_timestamp);
                if (StringUtils.isEmpty(calc_billid)) {
                    throw new ServiceException("10000", "订单计算数据缓存失败!", new Object[0]);
                }
            }
        } finally {
            OrderSceneUtils.setOrderScene(calc_order.getBillno(), "REVERSE-END");
        }

        return coupon_uses_all;
    }

    /**
     * 清除订单商品的缓存
     */
    public ServiceResponse refreshmemcache(ServiceSession session, JSONObject jsonparam) {
        // Deletes item cache entries.
        if (session == null) {
            return ServiceResponse.buildFailure(session, "50001");
        }
        if (StringUtils.isEmpty(jsonparam)) {
            return ServiceResponse.buildFailure(session, "50003");
        }

        String calc_billid = jsonparam.getString("calc_billid");
        String channel_id = jsonparam.getString("channel_id");

        String consumers_id = jsonparam.getString("consumers_id");
        jsonparam.getString("coupon_group");
        jsonparam.getString("coupon_type");
        jsonparam.getString("accnt_no");
        jsonparam.getString("paycode");
        jsonparam.getString("status");

        new OrderSellPayBean();
        if (StringUtils.isEmpty(consumers_id)) {
            consumers_id = "0";
        }

        OrderMainBean ordermain = null;
        List<OrderSellPayBean> sell_payments = null;

        if (jsonparam.containsKey("bill_detail")) {
            ordermain = StorageUtils.parseBeanObject((JSONObject) jsonparam.get("bill_detail"), OrderMainBean.class);
            ordermain.setEnt_id(session.getEnt_id());

            if (!StringUtils.isEmpty(calc_billid)) {
                Object obj = null;
                StringBuffer cache_timestamp = new StringBuffer();
                {
                    //获取缓存订单
                    obj = getOrderCacheData(calc_billid, cache_timestamp);
                    if (obj == null) {
                        throw new ServiceException("88888", "[{0}] 订单计算数据不存在!", new Object[]{calc_billid});
                    }
                }
                //存在支付明细时 使用缓存订单
                if (ordermain.getSell_payments().size() > 0) {
                    ordermain = (OrderMainBean) obj;
                }
            }

            // 删除各商品行的缓存
            SimpleDateFormat datefmt = new SimpleDateFormat("yyyy-MM-dd");
            String saledate = datefmt.format(ordermain.getSale_date());
            for (int i = 0; i < ordermain.getSell_details().size(); i++) {
                OrderSellDetailBean sellitem = ordermain.getSell_details().get(i);
                // The key comes from buildItemMD5.
                String md5key = buildItemMD5(sellitem, String.valueOf(session.getEnt_id()), channel_id, saledate);

                CacheUtils.getCacheUtils().deleteData(md5key);
            }

            return ServiceResponse.buildSuccess("OK");
        }

        // bill_detail is required.
        return ServiceResponse.buildFailure(session, "50000", "{0} is invalid", new Object[]{"bill_detail"});
    }

    //cip接口的补偿接口
    public ServiceResponse cpfpayback(ServiceSession session, JSONObject jsonparam) throws Exception {
        // Posts payback.
        try {
            if (session == null) {
                return ServiceResponse.buildFailure(session, "50001");
            }
            if (StringUtils.isEmpty(jsonparam)) {
                return ServiceResponse.buildFailure(session, "50003");
            }

            String billno = jsonparam.getString("billno");
            String channel = jsonparam.getString("channel");
            // Type defaults to 0.
            String type = (jsonparam.containsKey("type") ? (String) jsonparam.get("type") : "0");
            String corp_id = jsonparam.getString("corp_id");
            String market = jsonparam.getString("market");
            String term_no = jsonparam.getString("term_no");
            String term_operator = jsonparam.getString("term_operator");
            String inv_no = jsonparam.getString("inv_no");

            JSONArray array = (jsonparam.containsKey("sell_payments") ? (JSONArray) jsonparam.get("sell_payments") : null);
            if (array == null && jsonparam.containsKey("bill_detail")) {
                JSONObject billjson = jsonparam.getJSONObject("bill_detail");
                array = (billjson.containsKey("sell_payments") ? (JSONArray) billjson.get("sell_payments") : null);
            }
            Object obj = null;
            StringBuffer cache_timestamp = new StringBuffer();

            List<OrderSellPayBean> sell_payments = null;
            if (array != null && array.size() > 0) {
                sell_payments = new ArrayList<OrderSellPayBean>();
                for (int i = 0; i < array.size(); i++) {
                    OrderSellPayBean sellpay = StorageUtils.parseBeanObject(array.getJSONObject(i), OrderSellPayBean.class);
                    sell_payments.add(sellpay);
                }
            }

            ServiceResponse response = ServiceResponse.buildSuccess(null);

            JSONArray accnts = new JSONArray();
            // doPayback posts.
            List<OrderSellPayBean> sell_pays = doPayback(session.getEnt_id(), billno, channel, type, corp_id, market, term_no, term_operator, inv_no, sell_payments, accnts);
            JSONObject json = new JSONObject();
            json.put("sell_payments", sell_pays);

            if (jsonparam.containsKey("bill_detail")) {
                OrderMainBean ordermain = StorageUtils.parseBeanObject((JSONObject) jsonparam.get("bill_detail"), OrderMainBean.class);
                ordermain.setEnt_id(session.getEnt_id());

                // The order is saved with status N.
                ordermain.setInvoice_status("N");
                OrderSaveImpl.getInstance().saveOrder(ordermain, false);
            }

            response.setData(json);

            return response;
        } catch (ServiceException ex) {
            getLogger().error(ex.getMessage(), ex);
            return ServiceResponse.buildFailure(session, ex.getErrorCode(), ex.getMessage(), ex.getErrorArgs());
        }
    }

    //处理返券数据
    public List<OrderSellPayBean> doPayback(long ent_id, String billno, String channel, String type, String corp_id, String market, String term_no, String term_operator, String inv_no, List<OrderSellPayBean> sell_payments, JSONArray accnts) throws Exception {
        // Posts payback for account payments; type 0 or REPEAT.
        if (StringUtils.isEmpty(type)) {
            throw new ServiceException("50004", "{0} [{1}] is empty", new Object[]{"", "type"});
        }

        ServiceResponse resp = null;
        Object obj = null;
        StringBuffer cache_timestamp = new StringBuffer();

        List<OrderSellPayBean> sell_pays = new ArrayList<OrderSellPayBean>();
        // 退货时返回原券
        if ("0".equals(type) || "REPEAT".equalsIgnoreCase(type)) {
            // Payments are validated.
            if (sell_payments != null && sell_payments.size() > 0) {
                // 校验支付明细
                validateSellPayments(sell_payments);
            }

            JSONArray array = new JSONArray();
            if (sell_payments != null) {
                //退货时 原路返回
                for (OrderSellPayBean pay : sell_payments) {
                    //只处理账户类支付
                    if (isAccountPayment(pay) && PrecisionUtils.doubleCompare(Math.abs(pay.getAmount()), 0, 2) > 0) {
                        // 创建回退的账户流水
                        JSONObject json = buildPaybackParam(pay, channel, type, corp_id, market, term_no, term_operator, inv_no, billno);
                        // Like doConsumeBase's merging.
                        if (json != null) {
                            // 同账户同类型 合并记账
                            boolean exist = false;
                            // Same-card merging.
                            if ("01".equalsIgnoreCase(json.getString("trans_type")) && !StringUtils.isEmpty(json.getString("accnt_no")) && !"0".equals(json.getString("accnt_no"))) {
                                for (int i = 0; array != null && i < array.size(); i++) {
                                    JSONObject jsn = array.getJSONObject(i);

                                    if (json.getString("cid").equals(jsn.getString("cid")) && json.getString("group_id").equals(jsn.getString("group_id")) && json.getString("type_id").equals(jsn.getString("type_id")) && json.getString("trans_type").equals(jsn.getString("trans_type")) && json.getString("accnt_no").equals(jsn.getString("original_accnt_no"))) {
                                        // 同类型
                                        jsn.put("amount", PrecisionUtils.doubleConvert(jsn.getDouble("amount") + json.getDouble("amount")));
                                        jsn.put("face_value", PrecisionUtils.doubleConvert(jsn.getDouble("face_value") + json.getDouble("face_value")));
                                        jsn.put("cash_cost", PrecisionUtils.doubleConvert(jsn.getDouble("cash_cost") + json.getDouble("cash_cost"), 4));

                                        pay.setCoupon_pay_token(pay.getPayno());
                                        pay.setPayno(jsn.getString("accnt_no"));
                                        exist = true;
                                        break;
                                    }
                                }
                            }

                            if (exist == false) {
                                // New number.
                                if ("01".equalsIgnoreCase(json.getString("trans_type")) && !StringUtils.isEmpty(json.getString("accnt_no")) && !"0".equals(json.getString("accnt_no"))) {
                                    // 返新券(重新生成卡号)
                                    List<String> ls = UniqueID.getUniqueNoArray(1, 19);
                                    // 原卡号
                                    json.put("original_accnt_no", json.getString("accnt_no"));
                                    // 新卡号
                                    json.put("accnt_no", ls.get(0));

                                    if (pay.getConsumers_id().startsWith("Q")) {
                                        // 以 Q 开头的会员号改为对应新卡号
                                        pay.setConsumers_id("Q".concat(json.getString("accnt_no")));
                                    }

                                    pay.setCoupon_pay_token(pay.getPayno());
                                    pay.setPayno(json.getString("accnt_no"));
                                }

                                array.add(json);
                            }

                            //退货原渠道返回
                            sell_pays.add(pay);
                        }
                    }
                }

                // -1 markers.
                for (OrderSellPayBean pay : sell_pays) {
                    //-1 表示尚未取得账户返回的余额和流水号
                    pay.setCoupon_balance(-1.0);
                    pay.setCoupon_trace_seqno(-1L);
                }
            }

            //去掉 VALIDAMT 类的记账数据
            for (int i = 0; i < array.size(); i++) {
                // VALIDAMT dropped.
                if ("VALIDAMT".equalsIgnoreCase(array.getJSONObject(i).getString("group_id"))) {
                    array.remove(i);
                    i--;
                    continue;
                }
            }

            // REPEAT skips posting.
            if (array.size() > 0 && !"REPEAT".equalsIgnoreCase(type)) {
                try {
                    JSONArray acc_array = new JSONArray();
                    if (type.equals("4")) { //如果是4：合并同券组、同类型、同操作的记账数据
                        if (array.size() > 0) {
                            //按券组,类型分组 累计
                            JSONObject json = new JSONObject();
                            for (int i = 0; i < array.size(); i++) {
                                json = array.getJSONObject(i);
                                if (json != null) {
                                    if ("02".equals(json.get("group_id")) || "07".equals(json.get("group_id"))) {
                                        if ("02".equals(json.get("trans_type"))) {
                                            acc_array.add(json.clone());
                                            continue;
                                        }

                                        boolean find_match = false;
                                        for (int j = 0; j < acc_array.size(); j++) {
                                            JSONObject acc = acc_array.getJSONObject(j);
                                            if (ObjectMatch(json, acc, "group_id") && ObjectMatch(json, acc, "type_id") && ObjectMatch(json, acc, "op")) {
                                                find_match = true;
                                                acc.put("amount", PrecisionUtils.add(acc.getDouble("amount"), json.getDouble("amount")));
                                                acc.put("cash_cost", PrecisionUtils.add(acc.getDouble("cash_cost"), json.getDouble("cash_cost")));
                                                acc.put("accnt_no", "0");

                                                // 合并后不再对应单个 Q 开头的会员号
                                                if (acc.getString("cid").startsWith("Q")) {
                                                    acc.put("cid", "0");
                                                }
                                            }
                                        }
                                        if (!find_match) {
                                            acc_array.add(json.clone());
                                        }
                                    } else {
                                        acc_array.add(json.clone());
                                    }
                                }
                            }
                        }
                    } else {
                        // Changes are sent as built.
                        acc_array = array;
                    }

                    if (acc_array.size() > 0) {
                        JSONObject json = new JSONObject();
                        json.put("channel_id", channel);
                        json.put("cust_accnt_changes", acc_array);
                        String paramstr = json.toJSONString();

                        if (resp != null) {
                            resp.addWarnmsg("账户增减数据:{0}", new Object[]{paramstr});
                        }

                        //调用账户服务
                        ServiceResponse response = AccntAccessImpl.getInstance().change(ent_id, paramstr);
                        // Reply read.
                        obj = response.getData();

                        if (obj != null && obj instanceof JSONArray) {
                            array = (JSONArray) obj;

                            for (int i = 0; i < array.size(); i++) {
                                json = array.getJSONObject(i);
                                if (type.equals("4")) {

                                    String trans_type = "02"; // 默认为02
                                    for (int k = 0; k < acc_array.size(); k++) {
                                        // 按流水号找回对应记账数据的交易类型
                                        if (json.containsKey("transno") && !StringUtils.isEmpty(json.get("transno")) && json.getString("transno").equals(acc_array.getJSONObject(k).getString("trans_no"))) {
                                            trans_type = acc_array.getJSONObject(k).getString("trans_type");
                                            break;
                                        }
                                    }

                                    if ("01".equals(trans_type)) { // 新增的账户返回给调用方
                                        accnts.add(json);
                                    }
                                    continue;
                                }

                                // Mapped by position.
                                if (json != null && i < sell_pays.size()) {
                                    if (StringUtils.isEmpty(sell_pays.get(i).getPayno()) && json.containsKey("accnt_no")) {
                                        sell_pays.get(i).setPayno(json.getString("accnt_no"));
                                    }
                                    if (json.containsKey("balance")) {
                                        sell_pays.get(i).setCoupon_balance(json.getDoubleValue("balance"));
                                    }
                                    if (json.containsKey("trans_no")) {
                                        sell_pays.get(i).setCoupon_trace_seqno(json.getLongValue("trans_no"));
                                    }
                                }
                            }
                        }
                    }
                } catch (Exception ex) {
                    throw new ServiceException("10000", "会员账户记账失败:{0}", new Object[]{ex.getMessage()});
                }
            }
        }

        return sell_pays;
    }

    /**
     * Builds a payback change request.
     */
    protected JSONObject buildPaybackParam(OrderSellPayBean pay, String channel_id, String type, String corp_id, String market, String term_no, String term_operator, String inv_no, String billno) throws Exception {
        SimpleDateFormat datefmt = new SimpleDateFormat("yyyy-MM-dd");

        double saleje = Math.abs(pay.getAmount());
        long trans_no = UniqueID.getUniqueID();

        JSONObject param = new JSONObject();
        param.put("channel_id", channel_id);
        param.put("cid", pay.getConsumers_id());
        param.put("op", "04");

        //类型为1时交易类型为02, 否则为01并带发券日期
        if ("1".equals(type)) {
            // Type 1 uses trans_type 02; others 01 with today's issue date.
            param.put("trans_type", "02");
        } else {
            param.put("trans_type", "01");
            param.put("issue_date", datefmt.format(new Date()));
        }

        param.put("amount", (saleje));
        param.put("trans_no", trans_no);

        param.put("corp_id", corp_id);
        param.put("bu_id", market);
        param.put("term_id", term_no);
        param.put("term_operator", term_operator);
        param.put("inv_no", inv_no);
        param.put("order_no", billno);
        param.put("occur_date", datefmt.format(new Date()));

        param.put("group_id", pay.getCoupon_group());
        param.put("type_id", pay.getCoptype());
        param.put("cash_cost", PrecisionUtils.doubleConvert(pay.getCash_cost(), 4));
        // No card number uses account 0.
        if (StringUtils.isEmpty(pay.getPayno())) {  // 没有卡号
            param.put("accnt_no", "0");
            param.put("face_value", 0);
        } else {
            param.put("accnt_no", pay.getPayno());
            param.put("face_value", saleje);
        }

        //券的事件信息
        param.put("evt_id", pay.getCoupon_event_id());
        param.put("evt_scd", pay.getCoupon_event_scd());
        param.put("token", pay.getCoupon_pay_token());
        param.put("work_no", billno);

        param.put("occur_billid", billno);
        param.put("act_discount", pay.getMoney());

        return param;
    }


	/**
	 * 批量用券支付
	 * @param ordermain 请求订单, 为空时从缓存取计算数据
	 * @param list_sellpay 本次要加入的券支付行
	 * @param array 账户查询结果
	 * @return 计算结果, 含批次号
	 * @throws Exception
	 */
	public CalcOutputBean doPayBatch(String calc_billid, long ent_id, String channel_id,
			String consumers_id, String coupon_group, String coupon_type,
			String accnt_no, String paycode, String status,
			OrderMainBean ordermain,List<OrderSellPayBean> list_sellpay, JSONArray array) throws Exception {

		// Calculates a batch payment.
		CalcOutputBean output = new CalcOutputBean();
		OrderMainBean calc_order=null;
		StringBuffer cache_timestamp = new StringBuffer();
		List<OrderSellPayBean> old_pays = new ArrayList<>();
		if(!StringUtils.isEmpty(ordermain)) {   
			if(!StringUtils.isEmpty(calc_billid)) {
				Object obj = null;
				obj = getOrderCacheData(calc_billid, cache_timestamp);
				if(obj == null) {
					throw new ServiceException("88888",
							"[{0}] 订单计算数据不存在!", new Object[] {calc_billid});
				}
				// With billid, the cache is used when the input has more than one payment.
				if (ordermain.getSell_payments().size() > 1) {
					calc_order=(OrderMainBean) obj;
				} else {
					calc_order=ordermain;
				}
				//老付款
				for (OrderSellPayBean pays : calc_order.getSell_payments()) {
					old_pays.add((OrderSellPayBean) pays.clone());
				}
			} else {
				calc_order=ordermain;
			}
			//用券请求的支付方式
			calc_order.setSell_payments(ordermain.getSell_payments());
			
			//将前面算出来的用券信息重新设置回去
	        for(int i=0;i<calc_order.getSell_details().size();i++) {
	        	// Input coupon uses are grafted.
	        	if (ordermain.getSell_details().size() > i){
		        	calc_order.getSell_details().get(i).setCoupon_uses(ordermain.getSell_details().get(i).getCoupon_uses());
	        	}
	        }
		} else {
			if(StringUtils.isEmpty(calc_billid)){
				throw new ServiceException("88888","[{0}] 订单计算数据不存在!",new Object[] {calc_billid});
			}
			Object obj = null;
			obj = getOrderCacheData(calc_billid, cache_timestamp);
			if(obj == null) {
				throw new ServiceException("88888","[{0}] 订单计算数据不存在!",new Object[] {calc_billid});
			}
			calc_order=(OrderMainBean) obj;
			//老付款
			for (OrderSellPayBean pays : calc_order.getSell_payments()) {
				old_pays.add((OrderSellPayBean) pays.clone());
			}
		}
        //计算场景: 采集
        output.setCalc_scene("COLLECT");
		//计算模式
        String calc_mode = "2";
		// Mode 2.
		output.setCalc_result(calc_mode);
		output.setCalc_mode(calc_mode);

        //找出可以参加的商品优惠计算规则
		for(int i=0;i<calc_order.getSell_details().size();i++) {
			OrderSellDetailBean sellitem = calc_order.getSell_details().get(i);
			
			//商品行号, 触发用券时强制从1开始
			sellitem.setRowno(i+1);
			
			//根据优惠码flag 赋值itemname
			if("9".equals(sellitem.getFlag()) && StringUtils.isEmpty(sellitem.getItemname())) {
			    // Flag 9 names.
			    String name = doSearchYhmName(calc_order, sellitem);
			    if(StringUtils.isEmpty(name))
			        sellitem.setItemname(null);
			    else
			        sellitem.setItemname(name);
			}
			
			//判断此条订单明细是否参与促销活动
			if(!isJoinPromotion(sellitem))
				continue;
			
			//找出针对此订单条目适用的促销规则(POP)
			List<EventCalcRule> itemrules = null;
			//之前计算过规则就直接复用
			if(sellitem.getPop_rules() != null) {
				itemrules = sellitem.getPop_rules();
			}
			else {
	           String[] policygroups = null;
                // Special items.
                if(isSpecialItem(calc_order,sellitem)) {
                    
                    //单据类型为4时同时查找积分奖励规则
                    if("4".equalsIgnoreCase(calc_order.getInvoice_type())) {
                        policygroups = buildUseRulePolicyGroup(null, "COUPONUSE_03","POINTGAINBASE","POINTGAIN");
                    } else {
                        policygroups = buildUseRulePolicyGroup(null, "COUPONUSE_03","POINTGAINBASE");
                    }
                    
                    itemrules = doSearchSpecifiedItemPopRule(
                            calc_mode,
                            calc_order, //订单信息
                            sellitem, //需要执行规则查找的商品
                            ordermain.getSell_payments(), //需要执行规则查找的商品该次关联的支付列表
                            output, 
                            null,
                            policygroups);
                    //标识是否查找过规则
                    sellitem.setFinduserule(true);
                    
                } else {
                    
                    // Exclusion search.
                    policygroups = buildUseRulePolicyGroup(null, "COUPONUSE", "POINTUSE");
                    
                    //按排除方式查找其余优惠规则
                    itemrules = doSearchAllItemPopRuleByExclude(
                            calc_mode,
                            calc_order,  //订单信息
                            sellitem,  //需要执行规则查找的商品
                            ordermain.getSell_payments(),   //需要执行规则查找的商品该次关联的支付列表
                            output, 
                            null,
                            policygroups);
                    //标识是否查找过规则
                    sellitem.setFinduserule(false);
                
                }
				//缓存商品本次计算的规则信息
				sellitem.setPop_rules(itemrules);
			}
		   
			/**
			 * flag为2的明细若除使用规则、VIP和POINTGAINBASE外没有其余优惠，则移除该明细
			 */
			if("2".equals(sellitem.getFlag())) {
				//是否存在其余优惠
				boolean exist = false;
				if(itemrules != null) {
					for(EventCalcRule rule : itemrules) {
						// Flag 2 removal.
						if(isUseRule(rule.getPolicy().getPgroup()) || ("VIP".equalsIgnoreCase(rule.getPolicy().getPgroup()) || "POINTGAINBASE".equalsIgnoreCase(rule.getPolicy().getPgroup())))
							continue;
						exist = true;
						break;
					}
				}
				if(!exist){
					//商品无任何优惠
					calc_order.getSell_details().remove(i);
					i--;
				}
			}
				
		}
		
		// 未参加前置计算
		if (StringUtils.isEmpty(calc_billid)) {
			//先清除采集类优惠
			clearCollectPromotion(calc_mode, calc_order);
	        //进行计算
	        calcPromotion(calc_order,output);
		}

		//存在例外支付时不返回用券信息
		if(isExceptPay(output)) {
			// Exception payment clears coupon uses.
			for(OrderSellDetailBean item : calc_order.getSell_details()) {
				item.setCoupon_uses(null);
			}
		}

		//是否真实单据，生成计算缓存数据，用于后继的其他操作
        if(!"NOCACHED".equalsIgnoreCase(calc_order.getBillno()) ) {
            
            // Caching without billid.
            if(StringUtils.isEmpty(calc_billid)) {
                calc_billid = setOrderCacheData(null, calc_order.clone(), null);
            }
            if(StringUtils.isEmpty(calc_billid)) {
                throw new ServiceException("10000","订单计算数据缓存失败!",new Object[0]);
            }
            
            //设置记录数据
            output.setCalc_billid(calc_billid);
        }
		
		//存在例外支付，直接返回
		if(isExceptPay(output) ) {
			// Exception returns result 2.
			output.setCalc_result("2");
			return output;
		}

		//清空规则描述, 用券后重新生成
		calc_order.setPop_describe(null);
			
		/** 单据类型为1时为需要的商品补找使用规则 **/
		if("1".equals(calc_order.getInvoice_type())) {
		    for(int i=0;i<calc_order.getSell_details().size();i++) {
	            OrderSellDetailBean sellitem = calc_order.getSell_details().get(i);
	            
	            //判断此条订单明细是否参与促销活动
	            if(!isJoinPromotion(sellitem))
	                continue;
	            
	            //确定要查找的规则组
                String[] policygroups = null;
                // Special items search COUPONUSE_03.
                if(isSpecialItem(calc_order,sellitem)) {
                    policygroups = buildUseRulePolicyGroup(null, "COUPONUSE_03");
                } else if("Y".equalsIgnoreCase(getCalcConfig().getCalcnofinduserule()) && list_sellpay!=null && list_sellpay.size()>0) {
                    //按本次支付的券组、券种组成规则组
                    List<String> lst = new ArrayList<String>();
                    // Groups from all batch payments.
                    for(OrderSellPayBean sellpay : list_sellpay) {
                        if(StringUtils.isEmpty(sellpay.getCoupon_group()) || StringUtils.isEmpty(sellpay.getCoptype()))
                            continue;
                        
                        String prefix = "POINTUSE";
                        if("02".equals(sellpay.getCoupon_group()))
                            prefix = "COUPONUSE_" + sellpay.getCoupon_group() + "_" + sellpay.getCoptype();
                        
                        if("07".equals(sellpay.getCoupon_group()))
                            prefix = "POINTUSE_" + sellpay.getCoupon_group() + "_" + sellpay.getCoptype();
                        
                        if(!lst.contains(prefix))
                            lst.add(prefix);
                    }
                    
                    // Group list.
                    policygroups = lst.toArray(new String[0]);
                } else {
                    policygroups = buildUseRulePolicyGroup(null);
                }
	                
	            //如果是需要重构的商品明细 则寻找规则
	            if(needFindUseRule(sellitem,policygroups)) {
	                // Use-rule search.
	                List<EventCalcRule> itemrules  = doSearchSpecifiedItemPopRule(
	                        "0",
	                        calc_order,     //订单信息
	                        sellitem,       //需要执行规则查找的商品
	                        calc_order.getSell_payments(),          //需要执行规则查找的商品该次关联的支付列表
	                        output, 
	                        null,
	                        policygroups);
	                
	                //标识是否查找过规则
	                sellitem.setFinduserule(true);
	                    
	                //附加新的使用规则
	                if(itemrules != null) {
	                    attachNewUseRule(sellitem,itemrules, false);
	                }

	            }
	            
	            //flag为7的商品过滤使用规则
                if("7".equals(sellitem.getFlag())) {
                    filterJJGHItemUseRule(sellitem);
                }
	           
	        }
		}

		/****************************************
		 * 采集前置结束.
		 *****************************************/
		// DEBUG 时不清除无效规则
		boolean debug_status = false;
		// DEBUG marker.
		if("DEBUG".equalsIgnoreCase(paycode)) {
            debug_status = true;
            paycode = null;
        }
	
		//未传会员号时取订单会员号
		if(StringUtils.isEmpty(consumers_id) && calc_order != null) {
			consumers_id = calc_order.getConsumers_id();
		}

		// Accounts become coupon uses.
		if(array != null && array.size() > 0) {//根据券组、券种、支付方式筛选账户并生成用券信息
			try {
		    boolean isReturnBack = false;
		    //退货单触发用券流程
			if(calc_order != null
					&& !"1".equals(calc_order.getInvoice_type())
					&& !StringUtils.isEmpty(calc_order.getOriginal_billno())) {
				isReturnBack = true;
				if(StringUtils.isEmpty(status)) {
					status = "5";
				}
			}
			if(StringUtils.isEmpty(channel_id) && calc_order != null) {
			  channel_id = calc_order.getChannel();
			}
			List<CalcOutputCouponUsesBean> use_list = output.getCoupon_uses();
			if(use_list == null) {
			  use_list = new ArrayList<>();
			  output.setCoupon_uses(use_list);
			}
			for(int i=0;i<array.size();i++) {
			  JSONObject json = array.getJSONObject(i);
				// Checked loosely.
				if(!doPreCheckAccnt(json, coupon_group, coupon_type, paycode, accnt_no,false)){
				  continue;
				}
				// Coupon use built.
				CalcOutputCouponUsesBean copuse = doInitCalcOut(calc_order, json, false, accnt_no,false);
				if(copuse != null) {
				  for(CalcOutputCouponUsesBean use : use_list) {
					if(
					  use.getCoupon_group().equals(copuse.getCoupon_group()) &&
					  use.getCoupon_type().equals(copuse.getCoupon_type()) &&
					  use.getMode().equals(copuse.getMode()) &&
					  use.getUse_scope().equals(copuse.getUse_scope()) &&
					  use.getFace_value() <= 0 &&
					  copuse.getFace_value() <= 0 &&
					  use.getCoupon_event_scd() == copuse.getCoupon_event_scd() &&
					  use.getCoupon_event_id() == copuse.getCoupon_event_id()) {
						 
						// Balances summed.
						use.setBalance(PrecisionUtils.doubleConvert(use.getBalance() + copuse.getBalance()));
						break;
					}
				  } 
				  use_list.add(copuse);
				}
			}
		  } catch (Exception ex) {
			getLogger().error(ex.getMessage(), ex);
			throw new ServiceException("10000","查找会员账户失败:{0}",new Object[] {ex.getMessage()});
		  }
		 }
		 
		 //计算场景: 使用
		 output.setCalc_scene("USERULE");
	
		// 分摊账户支付
		allotAccountPay(old_pays, calc_order, output, false);
		 
		 //计算金额
	    calcPromotion(calc_order,output);
		 
	    // Availability reduced.
	    calcRemainAvailable(calc_order,output.getCoupon_uses());
	 
		// 逐张加入券支付行并重算
		boolean exists = false;
		// Amount still owed on the input order.
		Double remain_pay = ordermain.calcRemainderPay();
		//生成批次号
		String batchId="OMP:CBT:" + String.valueOf(UniqueID.getUniqueID()) ; 
		//批次最大张数
		int batchMaxzs = getCalcConfig().getCouponusebatch_maxzs();
        
		// Batch adding.
		if(output.getCoupon_uses() != null) {
			for(CalcOutputCouponUsesBean use : output.getCoupon_uses()) {
				// Coupons with nothing available are skipped.
				if(use.getAvailable()<=0){
					continue;
				}

				for(int i=0;i<list_sellpay.size();i++) {
					
					OrderSellPayBean sellpay = list_sellpay.get(i);					
					// Maximum batch size.
					if(batchMaxzs <= 0){
						break;
					}
					if(!StringUtils.isEmpty(accnt_no) && !"0".equals(accnt_no)) {
						// Numbered accounts match.
						if(use.getCoupon_group().equals(sellpay.getCoupon_group()) && 
							use.getCoupon_type().equals(sellpay.getCoptype()) && 
							use.getAccount().equals(sellpay.getPayno()) && 
							use.getAvailable() >= sellpay.getAmount()) {
							exists = true;
							//券行非05类型, 订单剩余应付不小于券金额时加入批次
							if(exists && !sellpay.getPaytype().equals("05") && remain_pay >= sellpay.getAmount()
									&& !sellpay.getPayno().equals("0") && sellpay.getCoupon_group()!=null && sellpay.getCoptype()!=null) {
								// Batch id and row added.
								sellpay.setBatchid(batchId);
								sellpay.setRowno(calc_order.getSell_payments().size()+1);
								List<OrderSellPayBean> sell_payments = new ArrayList<OrderSellPayBean>();
								sell_payments.addAll(calc_order.getSell_payments());
								old_pays=sell_payments;
								calc_order.getSell_payments().add(sellpay);
								allotAccountPay(old_pays,calc_order,output, false);
								calcPromotion(calc_order,output);
								calcRemainAvailable(calc_order, output.getCoupon_uses());
								remain_pay = remain_pay - sellpay.getAmount();
								--batchMaxzs;
							}
							// First match.
							break;
						}
					} else if("0".equalsIgnoreCase(accnt_no)) {
						// Open balance adds.
						exists = true;
						if (!exists) {
							String describe = use.getDescribe();
							throw new ServiceException("10000","券[{0}]未找到匹配的使用规则:{1}",new Object[] {accnt_no, describe});
						}
						// Added.
						sellpay.setBatchid(batchId);
						sellpay.setRowno(calc_order.getSell_payments().size()+1);
						List<OrderSellPayBean> sell_payments = new ArrayList<OrderSellPayBean>();
						sell_payments.addAll(calc_order.getSell_payments());
						old_pays=sell_payments;
						calc_order.getSell_payments().add(sellpay);
						allotAccountPay(old_pays,calc_order,output, false);
						calcPromotion(calc_order,output);
						calcRemainAvailable(calc_order, output.getCoupon_uses());
						remain_pay = remain_pay - sellpay.getAmount();
						--batchMaxzs;
					}

				}
			}
		}
		
        /**
         * 清除无效的使用规则
         */
		if(!debug_status) {
            // Clearing.
            clearInvalidUseRule(calc_order, output.getCoupon_uses(),accnt_no);
		}
		
		output.setSell_payments(calc_order.getSell_payments());
		// 更新计算缓存数据
		calc_billid = setOrderCacheData(calc_billid, calc_order.clone(), cache_timestamp);
		if(StringUtils.isEmpty(calc_billid)) {
			throw new ServiceException("10000","订单用券数据缓存失败!",new Object[0]);
		}
		
		//设置记录数据
		output.setCalc_billid(calc_billid);

		// bill_detail cleared.
		output.setBill_detail(calc_order.clearCalcCacheData());
		//后台计算时，不需要分摊信息回传
		output.setBill_detail(null);
		
		//返回批次号
		output.setBatchid(batchId);
		// Batch id returned.
		return output;
	}
	
	//组合支付
	private CalcOutputBean doCombinePayment(CalcOutputBean out,OrderMainBean ordermain,String consumers_id,String paycode) {
		// Folds batch lines into one BATCH payment.
		String batchId = out.getBatchid();
		List<OrderSellPayBean> list_batchPays = new ArrayList<OrderSellPayBean>();
		double batchPayAmt=0;//批次支付实际金额
		double batchPayMoney=0;//批次支付抵现金额
		
		//倒序遍历，取出同批次的券支付行
		for (int i = out.getSell_payments().size()-1; i >=0; i--) {
			// Batch lines removed.
			OrderSellPayBean pay = out.getSell_payments().get(i);
			if(batchId.equals(pay.getBatchid())) {
				list_batchPays.add(pay);
				batchPayAmt =PrecisionUtils.doubleConvert(PrecisionUtils.add(batchPayAmt, pay.getAmount()),2) ;
				batchPayMoney = PrecisionUtils.doubleConvert(PrecisionUtils.add(batchPayMoney, pay.getMoney()),2) ;
				out.getSell_payments().remove(i);
			}
		}
		
		//生成整批券的合并支付行
		if(list_batchPays!=null && list_batchPays.size()>0) {
			// BATCH payment built.
			OrderSellPayBean sellpay = new OrderSellPayBean();
			sellpay.setAmount(batchPayAmt);
			sellpay.setConsumers_id(consumers_id);
			sellpay.setCoupon_balance(0d);
			sellpay.setFlag("1");
			sellpay.setMoney(batchPayMoney);
			sellpay.setPaycode(paycode);
			sellpay.setPayname("BATCH");
			sellpay.setPayno(batchId);
			sellpay.setPaytype("BATCH");
			sellpay.setRate(1d);
			// Rownoid is batch id.
			sellpay.setRownoid(batchId);
			out.getSell_payments().add(sellpay);
			//缓存批次内的券支付行
			CacheUtils.getCacheUtils().putData(batchId, list_batchPays,3600);// 过期时间为1小时
		}
		
		return out;
	}
	
	/**
	 * 校验账户是否与券组、券种、支付方式和券号匹配
	 * @param isSingle 为true时不匹配抛出异常, 否则返回false
	 * @return 是否匹配
	 * @throws Exception
	 */
	public boolean doPreCheckAccnt(JSONObject json,String coupon_group,String coupon_type,String paycode,String accnt_no,boolean isSingle) throws Exception {
        //账户类型判断
		if(!StringUtils.isEmpty(coupon_group)) {
			// Checks an account against group, type, paycode and number.
			String[] ss = coupon_group.split(",");
			if(!Utils.stringArrayContainsKey(ss, json.getString("group_id"),true)){
				if(isSingle){
					throw new ServiceException("10000","账户类型不匹配,[{0}]",new Object[]{coupon_group});
				}
				return false;
			}
		}
		//券种判断
		if(!StringUtils.isEmpty(coupon_type) && !"01".equalsIgnoreCase(coupon_group)) {
			// Type check skipped for group 01.
			String[] ss = coupon_type.split(",");
			if(!Utils.stringArrayContainsKey(ss, json.getString("type_id"),true)){
				if(isSingle) {
					throw new ServiceException("10000","券种不匹配,[{0}]",new Object[]{coupon_type});
				}
				return false;
			}
		}
		//支付方式判断
		if(!StringUtils.isEmpty(paycode) && !StringUtils.isEmpty(json.get("paycode"))) {
			// Paycode check.
			String[] ss = DataUtils.getJsonData(json, "paycode",false,"").split(",");
			if(!Utils.stringArrayContainsKey(ss, paycode,true)){
				if(isSingle){
					throw new ServiceException("10000","支付方式不匹配,[{0}]",new Object[]{paycode});
				}
				return false;
			}
		}
		//二维码/卡号匹配
		String barcode = "";
		// Barcode.
		if(json.containsKey("barcode") && !StringUtils.isEmpty(json.getString("barcode"))) {
			barcode = json.getString("barcode");
		}

		if(!StringUtils.isEmpty(accnt_no) && isPaperBalanceCoupon(accnt_no, getCalcConfig())) {//纸质抵扣券按cid或条码校验
			// Paper coupons match cid or barcode.
			if(!accnt_no.equalsIgnoreCase(json.getString("cid")) && !accnt_no.equalsIgnoreCase(barcode)) {
				if(isSingle) {
					throw new ServiceException("10000","二维码校验失败,[{0}]",new Object[]{accnt_no});
				}
				return false;
			}
		} else if(!StringUtils.isEmpty(accnt_no) && !accnt_no.equalsIgnoreCase(json.getString("accnt_no")) && !accnt_no.equalsIgnoreCase(barcode)) {
			// Number or barcode must match.
			if(isSingle) {
				throw new ServiceException("10000","二维码校验失败,[{0}]",new Object[]{barcode});
			}
			return false;
		}
		return true;
	}

    public CalcOutputCouponUsesBean doInitCalcOut(OrderMainBean calc_order,JSONObject json,boolean isSingle,String accnt_no,boolean includeBenefits) throws Exception {
        // isReturnBack false.
        return doInitCalcOut(calc_order,json,isSingle,accnt_no,includeBenefits,false);
    }


	// 构造可用券对象
	public CalcOutputCouponUsesBean doInitCalcOut(OrderMainBean calc_order, JSONObject json, boolean isSingle,
			String accnt_no, boolean includeBenefits, boolean isReturnBack) throws Exception {
		//获取当前日期
		SimpleDateFormat datefmt = new SimpleDateFormat("yyyy-MM-dd");
		// Builds a coupon use from account JSON.
		String cur_date = datefmt.format(new Date());
		CalcOutputCouponUsesBean copuse = new CalcOutputCouponUsesBean();
		copuse.setConsumers_id(json.getString("cid"));
		copuse.setCoupon_group(json.getString("group_id"));
		copuse.setCoupon_type(json.getString("type_id"));
		// Name adds memo.
		if (json.containsKey("memo"))
			copuse.setCoupon_name(
					DataUtils.getJsonData(json, "type_name", true, "").concat("-").concat(DataUtils.getJsonData(json, "memo", false, "")));
		else
			copuse.setCoupon_name(DataUtils.getJsonData(json, "type_name", true, ""));

		// Default paycode.
		copuse.setPaycode(DataUtils.getJsonData(json, "paycode", false, default_paycode));
		copuse.setCoupon_need_pwd("Y".equalsIgnoreCase(json.getString("needpwd")) ? "Y" : "N");
		copuse.setCoupon_allow_outpay("Y".equalsIgnoreCase(json.getString("outpay")) ? "Y" : "N");
		// Cash class defaults 2.
		copuse.setCoupon_is_cash(DataUtils.nvl(EventConstant.CouponIsCash.get(json.getString("is_money_coupon")), "2"));
		copuse.setCoupon_repeat_use("Y".equalsIgnoreCase(json.getString("repeatuse")) ? "Y" : "N");
		// Event ids.
		copuse.setCoupon_event_scd(json.containsKey("evt_scd") ? json.getLong("evt_scd"): 0 );
		copuse.setCoupon_event_id(json.containsKey("evt_id") ? json.getLong("evt_id"): 0 );		
		copuse.setAccount(json.getString("accnt_no"));
		copuse.setAvailable(0d);
		copuse.setBalance(PrecisionUtils.doubleConvert(json.getDouble("balance")));
		copuse.setFace_value(json.containsKey("face_value") ? json.getDouble("face_value") : 0D); 
		copuse.setLimit(0);
		// Rate.
		copuse.setRate(DataUtils.getJsonData(json, "poproe", false, DataUtils.getJsonData(json, "roe", false, (double) 1)));
		copuse.setCoupon_class(json.containsKey("usertype") ? json.getString("usertype") : "");
		// Usertype 07 rate 0.
		if ("07".equalsIgnoreCase(copuse.getCoupon_class())) {//券类别为07时抵扣比例置0
			copuse.setRate(0d);
		}
		copuse.setEff_date(json.getDate("eff_date"));
		copuse.setExp_date(json.getDate("exp_date"));
		copuse.setSrc_accntno(json.getString("getevtid"));
		copuse.setSimple_usage_desc(json.getString("simple_usage_desc"));
		copuse.setSimple_usage_rule(json.getString("simple_usage_rule"));
		copuse.setSimple_usage_tag(json.getString("simple_usage_tag"));	
		if(json.containsKey("issue_date"))
			copuse.setIssue_date(json.getDate("issue_date"));
		if(json.containsKey("cond_amt"))
			copuse.setCond_amt(PrecisionUtils.doubleConvert(json.getDouble("cond_amt")));
		if(json.containsKey("cash_cost")&&json.getDouble("cash_cost")>0)
			copuse.setCash_cost(json.getDouble("cash_cost"));
		else 
			copuse.setCash_cost(0d);
		if(json.containsKey("accnt_ext"))
			copuse.setAccnt_ext(json.getString("accnt_ext"));

		// Null order mode 2.
		if (calc_order == null) {//不存在订单
			//不计算,作为查询用
			copuse.setMode("2");
			copuse.setDescribe(MessageSourceHelper.formatMessage("查询用", new Object[0]));
		} else if ("1".equals(calc_order.getInvoice_type())) {//退货单据
			copuse.setMode("2");
			copuse.setDescribe(MessageSourceHelper.formatMessage("不可用", new Object[0]));
		} else {
			// Mode 0 full balance.
			copuse.setMode("0");
			copuse.setAvailable(copuse.getBalance());
			copuse.setDescribe(MessageSourceHelper.formatMessage("退货用", new Object[0]));
		}

		//余额为0，直接跳过不可用
		// isReturnBack为true时跳过此判断
		if ((!json.containsKey("balance") || json.getDouble("balance") <= 0) && !isReturnBack) {
			// Zero balance.
			if (StringUtils.isEmpty(accnt_no)) {
				return null;
			}
			copuse.setMode("1");
			copuse.setDescribe(MessageSourceHelper.formatMessage("余额为零", new Object[0]));
			if (isSingle) {
				throw new ServiceException("10000", "券[{0}]余额为0！", accnt_no);
			}
		}

		//判断券是否有效期内
		// isReturnBack为true时跳过此判断
		boolean ok = isReturnBack;
		if (copuse.getEff_date() != null && copuse.getExp_date() != null) {
			String eff_date = datefmt.format(copuse.getEff_date());
			String exp_date = datefmt.format(copuse.getExp_date());
			// Date string comparison.
			if (cur_date.compareTo(eff_date) >= 0 && cur_date.compareTo(exp_date) <= 0) {
				ok = true;
			}
		}
		if (!ok) {
			copuse.setMode("1");
			copuse.setDescribe(MessageSourceHelper.formatMessage("已过期或还未生效", new Object[0]));
			if (isSingle) {
				throw new ServiceException("10000", "券[{0}]已过期或还未生效！", accnt_no);
			}
		}

		//判断券的使用范围（门店、渠道、柜组）
		String use_scope = json.getString("use_scope");
		String src_buid = json.getString("src_buid");
		String src_channel = json.getString("src_channel");
		String src_tenant_code = json.getString("src_tenant_code");
		copuse.setUse_scope(use_scope);
		copuse.setSrc_buid(src_buid);
		copuse.setSrc_channel(src_channel);
		copuse.setSrc_tenant_code(src_tenant_code);

		// Scope checks.
		if (("2".equals(use_scope) && calc_order != null && !calc_order.getMarket().equalsIgnoreCase(src_buid))) {
			copuse.setMode("1");
			copuse.setDescribe(MessageSourceHelper.formatMessage("只能在返券门店使用", new Object[0]));
			if (isSingle) {
				throw new ServiceException("10000", "券[{0}]只能在返券门店[{1}]使用！", accnt_no, src_buid);
			}
		}else if (("3".equals(use_scope) && calc_order != null && !calc_order.getChannel().equalsIgnoreCase(src_channel))) {
			copuse.setMode("1");
			copuse.setDescribe(MessageSourceHelper.formatMessage("只能在返券渠道使用", new Object[0]));
			if (isSingle) {
				throw new ServiceException("10000", "券[{0}]只能在返券渠道[{1}]使用！", accnt_no,
				src_channel);
			}
		}else if (("4".equals(use_scope) && calc_order != null && (!calc_order.getMarket().equalsIgnoreCase(src_buid) || !calc_order.getChannel().equalsIgnoreCase(src_channel)))) {
			copuse.setMode("1");
			copuse.setDescribe(MessageSourceHelper.formatMessage("只能在返券渠道门店使用", new Object[0]));
			if (isSingle) {
				throw new ServiceException("10000", "券[{0}]只能在返券渠道[{1}]门店[{2}]使用！", accnt_no,
				src_channel,src_buid);
			}
		}else if (("5".equals(use_scope) && calc_order != null && !StringUtils.isEmpty(src_tenant_code))) {
			// Scope 5 all items.
			boolean match = true;
			List<OrderSellDetailBean> sells = calc_order.getSell_details();
			for (int i = 0; sells != null && i < sells.size(); i++) {
				if (!src_tenant_code.equalsIgnoreCase(sells.get(i).getGz())) {
					match = false;
					break;
				}
			}
			if(!match){
				copuse.setMode("1");
				copuse.setDescribe(MessageSourceHelper.formatMessage("只能在所属柜组使用", new Object[0]));
				if (isSingle) {
					throw new ServiceException("10000", "券[{0}]只能在所属柜组[{1}]使用！", accnt_no,
					src_tenant_code);
				}
			}
		}
		//如果为非全场券，清除活动信息
		if(!"1".equals(use_scope)){
			// Event cleared.
			copuse.setCoupon_event_scd(0);
			copuse.setCoupon_event_id(0);

		}

		//积分抵扣模式，模拟积分账户
		if (calc_order!=null&& "01".equalsIgnoreCase(copuse.getCoupon_group()) && !StringUtils.isEmpty(json.getString("point_usemode"))){
			// Point usemode.
			String usemode = json.getString("point_usemode");
			if ("N".equalsIgnoreCase(usemode))
				return null;
			// JFXF.
			if (!usemode.equalsIgnoreCase(json.getString("type_id"))){
				if ("Y".equalsIgnoreCase(usemode) || "H".equalsIgnoreCase(usemode)){
					copuse.setCoupon_type("JFXF");
					if("H".equalsIgnoreCase(usemode)){
						copuse.setCoupon_name("积分账户");
					}
				} else {
					copuse.setCoupon_type(usemode);
				}
			}

		}

		//同种权益券只能使用一张，不限金额
		if(includeBenefits && copuse.getCoupon_group().equalsIgnoreCase("05")){
			// Benefit coupons.
			copuse.setMode("0");
			copuse.setAvailable(copuse.getBalance());
			if(calc_order !=null && calc_order.getSell_payments()!=null)
				for( OrderSellPayBean pay: calc_order.getSell_payments()){
					// Same type paid.
					if(copuse.getCoupon_type().equals(pay.getCoptype())) {
						copuse.setMode("1");
						copuse.setAvailable(0d);
						copuse.setDescribe(MessageSourceHelper.formatMessage("同种权益券只能使用一张", new Object[0]));
					}
				}
		}

		return copuse;
	}

	public CalcOutputBean doGetRules(String calc_billid, OrderMainBean calc_order, List<OrderSellPayBean> sell_payments,
			CalcOutputBean output, boolean debug_status, String accnt_no) throws Exception {

		// Recalculates a prepared coupon use.
		if (calc_order == null)
			return output;

		//退货单，重新查询商品的使用规则
		if ("1".equals(calc_order.getInvoice_type())) {
			// Use rules searched.
			for (int i = 0; i < calc_order.getSell_details().size(); i++) {
				OrderSellDetailBean sellitem = calc_order.getSell_details().get(i);
				if (!isJoinPromotion(sellitem))
					continue;

				//特殊商品
				String policygroups[] = null;
				if (this.isSpecialItem(calc_order, sellitem)) {
					policygroups = buildUseRulePolicyGroup(null, "COUPONUSE_03");
				} else
					//普通商品
					policygroups = buildUseRulePolicyGroup(output.getCoupon_uses(), "PROMOTION");

				if (this.needFindUseRule(sellitem, policygroups)) {
					//查询单品使用规则
					List<EventCalcRule> itemrules = doSearchSpecifiedItemPopRule("0", calc_order, sellitem,
							calc_order.getSell_payments(), output, null, policygroups);
					sellitem.setFinduserule(true);
					if (itemrules != null)
						this.attachNewUseRule(sellitem, itemrules, false);
				}
				//标志为7的商品过滤使用规则
				if ("7".equals(sellitem.getFlag()))
					filterJJGHItemUseRule(sellitem);
			}
		}

		//标识使用规则计算结果
		output.setCalc_scene("USERULE");
		// Payments swapped.
		List<OrderSellPayBean> old_pays = calc_order.getSell_payments();
		calc_order.setSell_payments(sell_payments);

		//均摊账户
		this.allotAccountPay(old_pays, calc_order, output, false);

		//计算促销
		this.calcPromotion(calc_order, output);
		//重新更新券金额
		this.calcRemainAvailable(calc_order, output.getCoupon_uses());

		//清除无效的使用规则
		if (!debug_status) {
			this.clearInvalidUseRule(calc_order, output.getCoupon_uses(), accnt_no);
		}
		
		// Billid.
		output.setCalc_billid(calc_billid);
		output.setBill_detail(calc_order.clearCalcCacheData());

		//将券放入缓存
		if (!StringUtils.isEmpty(output.getCoupon_uses())) {
			for (CalcOutputCouponUsesBean copuse: output.getCoupon_uses()) {
				if ("0".equals(copuse.getAccount())) {
					// Cache key.
					String cache_key = "OMP:USE:".concat(String.valueOf(UniqueID.getUniqueID()));
					com.calnotor.ocp.common.util.CacheUtils.getCacheUtils().putData(cache_key, copuse, 1800);
					copuse.setAccount(cache_key);
				}
			}
		}

		return output;
	}

	//按积分规则的零售价比较，返回商品在分组中应插入的位置
	protected int sortCalcItemGroup(OrderSellDetailBean sg, List<EventCalcRule> rules, EventCalcItemGroup calcitemgroup) {
		// Insertion position by price.
		int n = 0;
		double sgpri = -1d;
		for (int k = 0; rules != null && k < rules.size(); k++) {
			EventCalcRule sggain = rules.get(k);
			// Price from rule.
			if (!"97114".equals(sggain.getPolicy().getPtype())
				&& "POINTGAINBASE".equalsIgnoreCase(sggain.getPolicy().getPgroup())) {
				if (sggain.getItem().getPoplsj() > sgpri) {
					sgpri = sggain.getItem().getPoplsj();
				}
				break;
			}
		}

		for (; n < calcitemgroup.getItemsCount(); n++) {
			OrderSellDetailBean rg = calcitemgroup.getItemsSellBean(n);
			List<EventCalcRule> rgrules = rg.getPop_rules();
			double rgpri = -1d;
			for (int k = 0; k < rgrules.size(); k++) {
				EventCalcRule rggain = rgrules.get(k);
				if (!"97114".equals(rggain.getPolicy().getPtype())
					&& "POINTGAINBASE".equalsIgnoreCase(rggain.getPolicy().getPgroup())) {
					if (rggain.getItem().getPoplsj() > rgpri) {
						rgpri = rggain.getItem().getPoplsj();
					}
					break;
				}
			}
			// Position.
			if (sgpri < rgpri)
				return n;
		}
		return n;
	}

	//按小票查询账户消费明细
	public ServiceResponse searchconsume(ServiceSession session, JSONObject jsonparam) throws Exception {
		// Queries consumption log.
		DataUtils.checkNull(jsonparam.get("billno"), "billno");
		DataUtils.checkNull(jsonparam.get("channel"), "channel");
		DataUtils.checkNull(jsonparam.get("market"), "market");
		DataUtils.checkNull(jsonparam.get("sale_date"), "sale_date");

		String saleDate = String.valueOf(jsonparam.get("sale_date"));
		// Date normalised.
		if (saleDate != null && saleDate.contains("/")) {
			jsonparam.put("sale_date", saleDate.replaceAll("/", "-"));
		}

		JSONObject param = new JSONObject();
		param.put("channel_id", jsonparam.get("channel"));
		param.put("occur_channel", jsonparam.get("channel"));
		param.put("occur_buid", jsonparam.get("market"));
		param.put("occur_workno", jsonparam.get("billno"));
		param.put("occur_op", "04");
		param.put("start_date", jsonparam.get("sale_date"));
		// Page size.
		param.put("page_size", DataUtils.nvl(PropertiesEvent.GETDETAIL_PAGE_NUM.getVal(session.getEnt_id()), "99"));
		param.put("page_no", 1);
		param.put("fields", "accnt_no,amount,batch_id,type_id,log_seq,occur_buid");

		getLogger().info("ocm.accnt.getdetail:" + param);
		ServiceResponse response = AccntAccessImpl.getInstance().getdetail(session, param);
		JSONObject getJson = (JSONObject) response.getData();
		// Reply.
		JSONArray accntsArr = getJson.getJSONArray("cust_accnt_logs");

		JSONArray rtnArr = new JSONArray();
		for (int i = 0; i < accntsArr.size(); i++) {
			JSONObject accntJson = accntsArr.getJSONObject(i);
			JSONObject rtnJson = new JSONObject();
			rtnJson.put("accntno", accntJson.get("accnt_no"));
			rtnJson.put("amount", accntJson.get("amount"));
			rtnJson.put("batchid", accntJson.get("batch_id"));
			rtnJson.put("typeid", accntJson.get("type_id"));
			rtnJson.put("logseq", accntJson.get("log_seq"));
			rtnArr.add(rtnJson);
		}

		return ServiceResponse.buildSuccess(rtnArr);
	}

	protected void getOrderCouponGains(JSONObject json, OrderMainBean calc_order) throws Exception {
		// Paper coupon balances.
		List<OrderSellPayBean> sellpay = calc_order.getSell_payments();
		List<OrderSellPayBean> paperSellpay = new ArrayList<OrderSellPayBean>();

		//获取有余额的纸券支付
		if (sellpay != null) {
			for (OrderSellPayBean pay: sellpay) {
				// Positive balance.
				if (!StringUtils.isEmpty(pay.getConsumers_id()) && isPaperBalanceCoupon(pay.getConsumers_id(), this.getCalcConfig())
					&& PrecisionUtils.doubleConvert(pay.getCoupon_balance(), 0, 2) > 0d) {
					paperSellpay.add(pay);
				}
			}
		}

		// None.
		if (paperSellpay.size() == 0)
			return;

		List<CalcOutputCouponGainBean> gain_out = new ArrayList<CalcOutputCouponGainBean>();
		for (OrderSellPayBean pay: paperSellpay) {
			CalcOutputCouponGainBean gain = new CalcOutputCouponGainBean();
			gain.setCoupon_group(pay.getCoupon_group());
			gain.setCoupon_type(pay.getCoptype());
			gain.setFace_value(0d);
			gain.setAmount(pay.getCoupon_balance());
			gain.setMedia("1");
			gain.setAccount(pay.getConsumers_id());
			gain.setCoupon_name(pay.getCoupon_name());
			if (!StringUtils.isEmpty(pay.getCoupon_eff_date()))
				gain.setEff_date(pay.getCoupon_eff_date().substring(0, 10));
			if (!StringUtils.isEmpty(pay.getCoupon_exp_date()))
				gain.setExp_date(pay.getCoupon_exp_date().substring(0, 10));
			gain.setTenant_code(pay.getCoupon_tenant_code());
			gain.setUsedesc(pay.getCoupon_usedesc());
			//支付明细中不再返回券信息
			pay.setCoupon_name(null);
			// Cleared.
			pay.setCoupon_eff_date(null);
			pay.setCoupon_exp_date(null);
			pay.setCoupon_tenant_code(null);
			pay.setCoupon_usedesc(null);
			gain_out.add(gain);
		}

		//返回纸券余额
		if (gain_out.size() > 0)
			json.put("coupon_gain", gain_out);
	}

	/**
	 * Copies depaet_code onto matching payments.
	 */
	protected void setSellpayForCouponDepaet(CalcOutputCouponUsesBean copuse, List<OrderSellPayBean> sell_payments,
			JSONObject json) throws Exception {
		if (!json.containsKey("depaet_code"))
			return;

		if (sell_payments == null || sell_payments.size() <= 0)
			return;

		if (copuse.getCoupon_group() == null || copuse.getCoupon_type() == null)
			return;

		for (OrderSellPayBean pay: sell_payments) {
			if (pay.getCoupon_group() == null || pay.getCoptype() == null)
				continue;

			if (pay.getCoupon_group().equals(copuse.getCoupon_group())
				&& pay.getCoptype().equals(copuse.getCoupon_type())) {
				pay.setCoupon_depaet(json.getString("depaet_code"));
			}
		}
	}
}
